/*
 * Builds a screen with an M3Field above a BubbleView in a Robolectric activity. It feeds the
 * field's text into the bubble's title and body, then renders the screen to a PNG twice: once as
 * typed, and once after a synthetic tap has switched the bubble to GIF mode. Both renders go
 * through save(), which forces a fixed 480×400 layout.
 */
package com.valletro.whalepet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The example: mvn -q test -Dtest=BubbleExample [-Dtext=…] draws target/example*.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleExample {
  /**
   * Kept as a field rather than a local because the tap lambda assigns it, and locals captured by
   * a lambda must be effectively final.
   */
  private boolean gifOn;

  @Test public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LinearLayout screen = new LinearLayout(activity);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.setBackgroundColor(0xFFEEF2F6);
    M3Field field = new M3Field(activity, "余额", true);
    BubbleView bubble = new BubbleView(activity, null);
    screen.addView(field);
    screen.addView(bubble);
    activity.setContentView(screen);

    // Added before the setText call below, so the starting text (from the system property or the
    // default) also reaches the bubble.
    field.input().addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void afterTextChanged(Editable s) {
        bubble.setTitleText("DeepSeek余额", field.text());
      }
    });
    bubble.setOnTapListener(() -> bubble.setGifMode(gifOn = !gifOn));
    field.input().setText(System.getProperty("text", "¥ 12.50"));

    save(screen, "target/example.png");
    long t = SystemClock.uptimeMillis();
    // Read after the first save(), which lays the screen out; before that, the bubble's width and
    // height are zero.
    float x = bubble.getWidth() / 2f, y = bubble.getHeight() / 2f;
    bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    save(screen, "target/example-gif.png");
  }

  private static void save(View screen, String path) throws Exception {
    // The screen is measured and laid out on every call, so changes made since the last save are
    // drawn.
    screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 480, 400);
    Bitmap b = Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(b));
    try (FileOutputStream out = new FileOutputStream(path)) {
      b.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(path);
  }
}
