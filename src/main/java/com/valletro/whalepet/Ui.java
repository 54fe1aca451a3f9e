package com.valletro.whalepet;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

/** 界面小工具：dp 换算、圆角描边背景、宠物字体。 */
final class Ui {
  private static final String FONT_ASSET = "ChillRoundM.ttf"; // 宠物字体（assets）
  private static Typeface typeface;

  private Ui() {}

  static int dp(Context ctx, float dp) {
    // Rounds to the nearest pixel: for example, 7dp at density 2.625 is 18.375, which becomes 18.
    return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
  }

  /** 圆角背景：填充色 + 圆角(dp) + 描边色/宽(dp)。 */
  static GradientDrawable stroke(Context ctx, int fill, float radiusDp, int edge, float edgeDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(ctx, radiusDp));
    d.setStroke(dp(ctx, edgeDp), edge);
    return d;
  }

  /** Loads the pet font once; the default typeface when the asset cannot be loaded. */
  static Typeface typeface(Context ctx) {
    // Cached for the whole process. A failed load caches DEFAULT too, so the asset is never read
    // again.
    if (typeface == null) {
      try {
        typeface = Typeface.createFromAsset(ctx.getAssets(), FONT_ASSET);
      } catch (Exception e) { typeface = Typeface.DEFAULT; }
    }
    return typeface;
  }
}
