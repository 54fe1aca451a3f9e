/*
 * Checks how BubbleView renders, lays out and handles touch under Robolectric with native
 * graphics. It draws the view to a bitmap at its own measured size and counts pixels of exact
 * colours. For wrapping and font sizes, it reads the view's private lines and lineSizePx fields.
 * JUnit creates a fresh instance for each test, so every test starts with a new activity and
 * bubble.
 */
package com.valletro.whalepet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleViewTest {
  private static final int NAVY = 0xFF2A3B6E;
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final BubbleView bubble = new BubbleView(activity, null);
  /**
   * Pixels per sp, used to turn expected sp sizes into the pixel values held in lineSizePx.
   */
  private final float sp = activity.getResources().getDisplayMetrics().scaledDensity;

  private Bitmap draw() {
    // Unspecified specs let the bubble pick its own size, so the bitmap matches whatever the
    // current text and transforms need.
    bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    bubble.layout(0, 0, bubble.getMeasuredWidth(), bubble.getMeasuredHeight());
    Bitmap b = Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888);
    bubble.draw(new Canvas(b));
    return b;
  }

  /** Pixels of exactly this colour in the body's middle, where the text sits, clear of the stroke. */
  private static int middle(Bitmap b, int color) {
    int n = 0;
    // Scans rows from a quarter to half the height and the middle third of the columns; on a
    // 300×200 bitmap that is y 50–99 and x 100–199. Exact equality ignores antialiased edge
    // pixels.
    for (int y = b.getHeight() / 4; y < b.getHeight() / 2; y++) {
      for (int x = b.getWidth() / 3; x < b.getWidth() * 2 / 3; x++) if (b.getPixel(x, y) == color) n++;
    }
    return n;
  }

  /**
   * These read private state by reflection, so the names must match BubbleView's fields.
   */
  private String[] lines() { return ReflectionHelpers.getField(bubble, "lines"); }
  private float[] sizes() { return ReflectionHelpers.getField(bubble, "lineSizePx"); }

  @Test public void textWrapsAndShrinksToFit() {
    // The trailing newline yields no empty last line, and a single line stays at the full 15sp.
    bubble.setText("HELLO\n");
    assertTrue(middle(draw(), NAVY) > 0);
    assertArrayEquals(new String[]{"HELLO"}, lines());
    assertEquals(15 * sp, sizes()[0], 0.01f);
    bubble.setText("HELLO\n\nWORLD");
    draw();
    assertArrayEquals(new String[]{"HELLO", "", "WORLD"}, lines());
    assertEquals("a blank line takes height too", 15 * 0.93f * sp, sizes()[0], 0.01f);

    String longText = "The quick brown fox jumps over the lazy dog. ".repeat(4);
    bubble.setText(longText);
    draw();
    // Joining the lines with nothing between them must give back the text, so wrapping drops no
    // characters, spaces included.
    assertEquals(longText, String.join("", lines()));
    float size = sizes()[0];
    assertTrue("shrunk from 15sp: " + size, size < 15 * sp && size >= 9 * 0.93f * sp);

    bubble.setText("W".repeat(2000));
    draw();
    assertEquals("stops near 9sp when nothing fits", 9 * 0.93f * sp, sizes()[0], 0.7f * sp);
  }

  @Test public void titleIsLargerThanBody() {
    bubble.setTitleText("Title", "body");
    draw();
    assertEquals(15 * 1.22f * sp, sizes()[0], 0.01f);
    assertEquals(15 * 0.95f * sp, sizes()[1], 0.01f);
  }

  @Test public void peakLabelIsRedAndIdleGreen() {
    bubble.setPeakText(false);
    Bitmap b = draw();
    assertTrue(middle(b, 0xFFD9483B) > 0);
    assertEquals(0, middle(b, 0xFF2E9E5B));
    assertEquals("当前时间段为", lines()[0]);
    bubble.setPeakText(true);
    assertTrue(middle(draw(), 0xFF2E9E5B) > 0);
  }

  @Test public void themeColourRecoloursDefaultTextButNotPeakColours() {
    bubble.setText("HELLO");
    draw();
    bubble.setThemeColors(0xFF00A000);
    Bitmap b = draw();
    assertTrue(middle(b, 0xFF00A000) > 0);
    assertEquals(0, middle(b, NAVY));
    bubble.setPeakText(false);
    assertTrue(middle(draw(), 0xFFD9483B) > 0);
  }

  @Test public void gifModeDrawsTheGifInsteadOfText() {
    int orange = 0xFFF38C12;
    bubble.setText("HELLO");
    assertTrue(bubble.hasGif());
    bubble.setGifMode(true);
    Bitmap b = draw();
    assertTrue(middle(b, orange) > 0);
    assertEquals(0, middle(b, NAVY));
    bubble.setGifMode(false);
    b = draw();
    assertEquals(0, middle(b, orange));
    assertTrue(middle(b, NAVY) > 0);
  }

  @Test public void transformsResizeTheViewAndMirrorTheTail() {
    float d = activity.getResources().getDisplayMetrics().density;
    bubble.setScale(5f);
    draw();
    // The factors in the expected sizes show that setScale(5f) is expected to be held to 1.8 and
    // setScale(0.1f) to 0.6.
    assertEquals(Math.round((Math.ceil(150 * d * 1.8f) + 2) * 1.35f), bubble.getWidth());
    bubble.setScale(0.1f);
    bubble.setTilt(90f);
    draw();
    // At a 90° tilt the width follows the 120 base and the height the 150 base; the delta of 1
    // allows for rounding after rotation.
    assertEquals(Math.round((Math.ceil(120 * d * 0.6f) + 2) * 1.35f), bubble.getWidth(), 1);
    assertEquals(Math.round((Math.ceil(150 * d * 0.6f) + 2) * 1.35f), bubble.getHeight(), 1);
    bubble.setTilt(0f);
    bubble.setSquash(1.5f, 1f, 10f, 10f);
    draw();
    assertEquals(Math.round((Math.ceil(150 * d * 0.6f) + 2) * 1.56f), bubble.getWidth());

    bubble.setSquash(1f, 1f, 10f, 10f);
    // Empty text leaves only the bubble's shape, so tailSide counts the outline and tail rather
    // than glyphs.
    bubble.setText("");
    assertTrue("tail on the right", tailSide(draw()) > 0);
    bubble.setMirrored(true);
    assertTrue("tail on the left", tailSide(draw()) < 0);
  }

  /** Drawn pixels in the bottom third, right half less left half. */
  private static int tailSide(Bitmap b) {
    int n = 0;
    for (int y = b.getHeight() * 2 / 3; y < b.getHeight(); y++) {
      for (int x = 0; x < b.getWidth(); x++) {
        // Any non-transparent pixel counts; a positive total means more ink on the right.
        if (b.getPixel(x, y) != 0) n += x < b.getWidth() / 2 ? -1 : 1;
      }
    }
    return n;
  }

  private boolean touch(int action, float x, float y) {
    // Calls onTouchEvent directly, skipping dispatch, and returns whether the bubble took the
    // event.
    return bubble.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
  }

  @Test public void tapInsideTheRotatedBubbleOnly() {
    int[] taps = {0};
    bubble.setOnTapListener(() -> taps[0]++);
    bubble.setTilt(30f);
    draw();
    float cx = bubble.getWidth() / 2f, cy = bubble.getHeight() / 2f;
    // A point near the corner lies in the padding and is refused.
    assertFalse("padding", touch(MotionEvent.ACTION_DOWN, 2, 2));
    // 64,37 from the centre lies 74dp along the bubble's tilted long axis; 64,-37 lies outside.
    assertFalse(touch(MotionEvent.ACTION_DOWN, cx + 64, cy - 37));
    assertTrue(touch(MotionEvent.ACTION_DOWN, cx + 64, cy + 37));
    // Only a down and an up that are both inside the rotated shape make one tap; the later up
    // outside adds none.
    assertTrue(touch(MotionEvent.ACTION_UP, cx + 64, cy + 37));
    assertEquals(1, taps[0]);
    touch(MotionEvent.ACTION_UP, cx + 64, cy - 37);
    assertEquals(1, taps[0]);
  }

  @Test public void sizeListenerHearsEachChange() {
    int[] heard = new int[2];
    bubble.setOnSizeListener((w, h) -> { heard[0] = w; heard[1] = h; });
    Bitmap b = draw();
    assertArrayEquals(new int[]{b.getWidth(), b.getHeight()}, heard);
    // A bare layout call, with no measure, must still report the new size.
    bubble.layout(0, 0, 40, 30);
    assertArrayEquals(new int[]{40, 30}, heard);
  }
}
