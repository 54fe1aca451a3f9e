package com.valletro.whalepet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the platform's GIF decoder behind android.graphics.Movie, which Robolectric lacks.
 * It decodes the stream with BitmapFactory and draws that image; only BubbleView's calls are here.
 */
@Implements(Movie.class)
public class ShadowMovie {
  private Bitmap image;

  @Implementation
  protected static Movie decodeStream(InputStream is) {
    Bitmap b = BitmapFactory.decodeStream(is);
    if (b == null) return null;
    Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
    ((ShadowMovie) Shadow.extract(movie)).image = b;
    return movie;
  }

  @Implementation protected int width() { return image.getWidth(); }

  @Implementation protected int height() { return image.getHeight(); }

  /** BitmapFactory gives one frame and no frame times: a still image, as the platform reports. */
  @Implementation protected int duration() { return 0; }

  /**
   * Ignores the time, so draw always shows one image, unlike the platform Movie.
   */
  @Implementation protected boolean setTime(int relativeMilliseconds) { return true; }

  @Implementation
  protected void draw(Canvas canvas, float x, float y) { canvas.drawBitmap(image, x, y, null); }
}
