/*
 * Checks M3Field's floating label. The label is centred while the field is empty and unfocused. It
 * rises to 7dp and scales to 0.72 when text is set or the input gains focus; a text change jumps
 * at once, while a focus change animates.
 */
package com.valletro.whalepet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M3FieldTest {
  @Test public void labelFloatsOnFocusOrTextAndCentresOtherwise() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    M3Field field = new M3Field(activity, "余额", true);
    activity.setContentView(field);
    // Runs the pending layout so the field and label have real heights.
    shadowOf(Looper.getMainLooper()).idle();
    TextView label = (TextView) field.getChildAt(1);
    float centred = (field.getHeight() - label.getMeasuredHeight()) / 2f;
    float floated = Ui.dp(activity, 7);
    // Ui.typeface falls back to Typeface.DEFAULT when the font asset fails to load, so this
    // assertion fails without the font.
    assertNotEquals(Typeface.DEFAULT, label.getTypeface());
    assertEquals(centred, label.getTranslationY(), 0.01f);
    assertEquals(1f, label.getScaleX(), 0.001f);

    field.setText("12.5");
    assertEquals("jumps without animation", floated, label.getTranslationY(), 0.01f);
    assertEquals(0.72f, label.getScaleY(), 0.001f);
    assertEquals("12.5", field.text());
    field.setText(null);
    assertEquals(centred, label.getTranslationY(), 0.01f);

    field.input().requestFocus();
    assertEquals("animates", centred, label.getTranslationY(), 0.01f);
    // Idling for 200 ms lets the focus animation finish, so the animation must take no longer than
    // that.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(floated, label.getTranslationY(), 0.01f);
    assertEquals(0.72f, label.getScaleX(), 0.001f);
  }
}
