/*
 * Draws a white speech bubble with a theme-colored outline and a two-dot tail, showing either
 * wrapped text or a looping GIF in its center. Setters record state and call requestLayout or
 * invalidate: size-related changes go through onMeasure, which re-wraps the text in fitText and
 * sizes the view to the tilted bubble plus a margin. onDraw then squashes, rotates and paints the
 * bubble, its content and the tail. Taps are tested against the rotated bubble rectangle and
 * reported to an optional listener.
 */
package com.valletro.whalepet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 气泡视图：超椭圆气泡 + 描边 + 尾部圆点，显示文字或 GIF。
 * 高峰/空闲标签：第二行按时段着色——高峰期红、空闲绿。
 */
public class BubbleView extends View {
  /**
   * Full bubble size in dp, tail included. px() turns these into pixels using both screen density
   * and the current scale.
   */
  private static final float FIXED_W_DP = 150f;
  private static final float FIXED_H_DP = 120f;
  private static final float EDGE_W_DP = 3f;
  /**
   * Smallest factor by which the measured view exceeds the rotated bubble bounds, so squash and
   * tilt stay inside the view.
   */
  private static final float OVER_PAD = 1.35f;
  private static final float BASE_TEXT_SP = 15f; // 基础字号（按内容宽度自适应可缩小）
  /**
   * Floor for auto-shrinking text. fitText may end one 0.93 step below it.
   */
  private static final float MIN_TEXT_SP = 9f;
  private static final float SQUIRCLE_N = 2f;    // 1=菱形 2=圆 4≈方口
  // 行间留白 = 字号 × 0.22（下限 2dp）。
  private static final float TITLE_SCALE = 1.22f;   // 头部：大一圈
  private static final float BODY_SCALE = 0.95f;    // 正文字号

  // 背景纯白 + 主题色描边/文字。
  private static final int FILL = 0xFFFFFFFF;
  private static final int EDGE = 0xFF2A3B6E;  // 默认描边（setThemeColors 可改）
  private static final int TEXT = 0xFF2A3B6E;
  private static final int OFF_GREEN = 0xFF2E9E5B;
  private static final int PEAK_RED = 0xFFD9483B;
  /**
   * Current theme color. Lines without their own color are drawn in it.
   */
  private int edgeColor = EDGE;

  private final Paint fillP = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint edgeP = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textP = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF box = new RectF();
  private final Path bubblePath = new Path();

  /**
   * Default content. fitText rebuilds the line arrays from rawText on the first measure.
   */
  private String rawText = "DeepSeek余额\n--";
  private String[] lines = {"DeepSeek余额", "--"};
  /**
   * Stays null when no per-line colors were given. drawText then uses edgeColor.
   */
  private int[] lineColors;
  private boolean[] lineBolds;
  private float[] lineSizePx;        // 每行绝对字号(px)：头部大/正文小
  private float[] rawScales;         // 每个原始行的相对字号
  private float scale = 1f;        // 整体缩放
  /**
   * Squash factors and their pivot in view coordinates. Without a pivot, onDraw uses the bubble's
   * bottom center.
   */
  private float sqX = 1f, sqY = 1f, sqPivotX, sqPivotY;
  private boolean sqHasPivot;   // 是否已设置形变锚点
  private float tilt = 0f;         // 摇摆角（度）
  private boolean mirrored;        // 水平镜像
  private boolean gifMode;         // true=显示设置的 GIF 动画替代文字
  private Movie gif;
  /**
   * 0 means the animation clock has not started. drawGif sets it on the next frame.
   */
  private long gifStart;
  /**
   * Rotated bounding box of the bubble in pixels, computed in onMeasure.
   */
  private int contentW = 1, contentH = 1;

  public interface OnTapListener { void onTap(); }
  private OnTapListener tapListener;
  public void setOnTapListener(OnTapListener l) { tapListener = l; }

  /** 视图尺寸变化时通知。 */
  public interface OnSizeListener { void onSize(int w, int h); }
  private OnSizeListener sizeListener;
  public void setOnSizeListener(OnSizeListener l) { sizeListener = l; }
  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    if (sizeListener != null) sizeListener.onSize(w, h);
  }

  public BubbleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    fillP.setStyle(Paint.Style.FILL);
    fillP.setColor(FILL);
    edgeP.setStyle(Paint.Style.STROKE);
    edgeP.setColor(EDGE);
    textP.setColor(TEXT);
    // Sets the initial stroke width and loads the font asset once.
    applyScale();
  }

  public void setScale(float s) {
    // Clamped to 0.6–1.8, e.g. setScale(2.5) becomes 1.8. Changes under 0.01 are ignored to avoid
    // needless relayouts.
    s = Math.max(0.6f, Math.min(1.8f, s));
    if (Math.abs(s - scale) < 0.01f) return;
    scale = s;
    // All sizes come from px(), which depends on scale, so the view must be re-measured as well as
    // redrawn.
    edgeP.setStrokeWidth(getResources().getDisplayMetrics().density * EDGE_W_DP * scale);
    requestLayout();
    invalidate();
  }

  /** 形变缩放及其锚点（视图坐标）。 */
  public void setSquash(float sx, float sy, float px, float py) {
    // Tiny changes are dropped, since this can be called every animation frame.
    if (Math.abs(sx - sqX) < 0.002f && Math.abs(sy - sqY) < 0.002f
        && Math.abs(px - sqPivotX) < 0.5f && Math.abs(py - sqPivotY) < 0.5f) return;
    // onMeasure pads the view by overPad(sqX), so a change of that padding re-measures.
    boolean padChanged = overPad(sx) != overPad(sqX);
    sqX = sx; sqY = sy; sqPivotX = px; sqPivotY = py;
    // 首次设置锚点或留边变化时重新布局，之后只重绘
    if (!sqHasPivot || padChanged) { sqHasPivot = true; requestLayout(); }
    else invalidate();
  }
  public void setTilt(float tiltDeg) {
    if (Math.abs(tiltDeg - tilt) < 0.01f) return;
    tilt = tiltDeg;
    requestLayout();  // 旋转后外接尺寸需重算
    invalidate();
  }

  /** 主题色 → 描边 + 文字。 */
  public void setThemeColors(int edge) {
    // Text shares the outline color, so both paints change together.
    if (edgeColor == edge) return;
    edgeColor = edge;
    edgeP.setColor(edge);
    textP.setColor(edge);
    invalidate();
  }

  /** 水平镜像尾巴与 GIF。 */
  public void setMirrored(boolean m) {
    if (m == mirrored) return;
    mirrored = m;
    invalidate();
  }

  public void setText(String text) {
    // Null becomes empty. Per-line colors, weights and sizes are cleared so every line uses the
    // defaults.
    rawText = text == null ? "" : text;
    rawColors = null; rawBolds = null; rawScales = null;
    requestLayout();
    invalidate();
  }

  private int[] rawColors;
  private boolean[] rawBolds;

  /** 头部 + 正文：头部大一号、正文小一号。 */
  public void setTitleText(String title, String body) {
    // With rawColors null, both lines are drawn in edgeColor. Only the sizes differ.
    rawText = title + "\n" + body;
    rawColors = null; rawBolds = null;
    rawScales = new float[]{TITLE_SCALE, BODY_SCALE};
    requestLayout();
    invalidate();
  }

  /** 第二行时段说明：高峰期红、空闲绿整行；第一行常规正文色。 */
  public void setPeakText(boolean idle) {
    // Explicit colors make lineColors non-null, so these lines keep their fixed colors even after
    // setThemeColors.
    rawText = "当前时间段为\n" + (idle ? "空闲时期" : "高峰期");
    // 第二行 高峰期红/空闲绿；第一行用常规 TEXT
    rawColors = new int[]{TEXT, idle ? OFF_GREEN : PEAK_RED};
    rawBolds  = new boolean[]{false, true};
    rawScales = new float[]{TITLE_SCALE, BODY_SCALE};
    requestLayout();
    invalidate();
  }

  // ===== GIF 形象（Movie 逐帧绘制）=====
  /** 开/关 GIF（关=文字）。切换后重测量重绘。 */
  public void setGifMode(boolean on) {
    if (gifMode == on) return;
    gifMode = on;
    // The GIF is decoded lazily on the first switch into GIF mode.
    if (on && gif == null) loadGif();
    // GIF 模式用软件层绘制
    setLayerType(on ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
    // Restarts the animation from its first frame on every toggle.
    gifStart = 0;
    requestLayout();
    invalidate();
  }
  /**
   * Retries decoding on each call while no GIF has loaded.
   */
  public boolean hasGif() { if (gif == null) loadGif(); return gif != null; }
  private void loadGif() {
    InputStream is = null;
    try {
      is = getResources().openRawResource(R.raw.rua);
      // On failure gif stays null, and onDraw falls back to drawing text.
      gif = Movie.decodeStream(is);
    } catch (Exception e) { gif = null; }
    finally { try { if (is != null) is.close(); } catch (Exception ignore) {} }
  }
  private void applyScale() {
    float d = getResources().getDisplayMetrics().density;
    edgeP.setStrokeWidth(d * EDGE_W_DP * scale);
    // Loaded once. If the asset fails, typeface stays null and the paint keeps its default font.
    if (typeface == null) {
      try {
        typeface = Typeface.createFromAsset(
            getContext().getAssets(), FONT_ASSET);
      } catch (Exception e) { typeface = null; }
    }
    if (typeface != null) textP.setTypeface(typeface);
  }

  /**
   * Converts dp to pixels including the view scale, e.g. density 2 and scale 1.5 turn 32dp into
   * 96px.
   */
  private float px(float dp) { return dp * getResources().getDisplayMetrics().density * scale; }
  private static final String FONT_ASSET = "ChillRoundM.ttf"; // 宠物字体（assets）
  private Typeface typeface;

  private float lineGap() { return Math.max(px(2f), textP.getTextSize() * 0.22f); }

  private float fullW() { return px(FIXED_W_DP); }
  private float fullH() { return px(FIXED_H_DP); }
  /**
   * Text and GIF area inside the bubble. E.g. at density 2 and scale 1, with a 6px stroke, width
   * is (300−12)×0.76 ≈ 219px and height is (240−64−12)×0.72 ≈ 118px, where 64px is the tail.
   */
  private float contentMaxW() { return (fullW() - edgeP.getStrokeWidth() * 2f) * 0.76f; }
  private float contentMaxH() { return (fullH() - px(32) - edgeP.getStrokeWidth() * 2f) * 0.72f; }

  /** 超椭圆路径：n 为指数，n=2 即椭圆。 */
  private void buildSquircle(RectF b, float n) {
    bubblePath.reset();
    // 145 points around the curve. The last equals the first, closing the loop smoothly.
    final int SEG = 144;
    float a = b.width() / 2f, bb = b.height() / 2f, cx = b.centerX(), cy = b.centerY();
    for (int i = 0; i <= SEG; i++) {
      double t = 2 * Math.PI * i / SEG;
      double ct = Math.cos(t), st = Math.sin(t);
      // Superellipse point: each cosine and sine is raised to 2/n while keeping its sign. With n=2
      // the power is 1 and the curve is a plain ellipse.
      float px = (float) (Math.signum(ct) * Math.pow(Math.abs(ct), 2.0 / n)) * a + cx;
      float py = cy + (float) (Math.signum(st) * Math.pow(Math.abs(st), 2.0 / n)) * bb;
      if (i == 0) bubblePath.moveTo(px, py); else bubblePath.lineTo(px, py);
    }
    bubblePath.close();
  }

  private void fitText() {
    // Text sizes are in sp, so scaledDensity is used so that the user's font scaling applies.
    float s = getResources().getDisplayMetrics().scaledDensity;
    float tsB = BASE_TEXT_SP * s * scale;
    float tsMin = s * MIN_TEXT_SP * scale;
    float maxW = contentMaxW(), maxH = contentMaxH();
    String[] rawLines = rawText.split("\n");
    // Each pass wraps all lines at size tsB and shrinks it by 7% if the total height overflows.
    // Since 15×0.93^8 ≈ 8.4 ≤ 9, the size floor ends the loop by the ninth pass, long before the
    // 60 cap.
    for (int attempt = 0; attempt < 60; attempt++) {
      List<String> outLines = new ArrayList<>();
      List<Integer> outColors = new ArrayList<>();
      List<Boolean> outBolds = new ArrayList<>();
      List<Float> outSizes = new ArrayList<>();
      float totalH = 0;
      for (int i = 0; i < rawLines.length; i++) {
        // The relative size for each raw line, e.g. the title at 1.22× and the body at 0.95×.
        // Lines without an entry use 1.
        float sz = tsB * (rawScales != null && i < rawScales.length ? rawScales[i] : 1f);
        textP.setTextSize(sz);
        Paint.FontMetrics fm = textP.getFontMetrics();
        float gap = Math.max(px(2f), sz * 0.22f);
        // The gap is counted after every line, including the last, so this total runs slightly
        // above what drawText centers.
        float lineH = fm.descent - fm.ascent + gap;
        int col = rawColors != null && i < rawColors.length ? rawColors[i] : TEXT;
        boolean bolded = rawBolds != null && i < rawBolds.length && rawBolds[i];
        String ln = rawLines[i];
        int len = ln.length();
        if (len == 0) {
          outLines.add(""); outColors.add(col); outBolds.add(bolded); outSizes.add(sz);
          totalH += lineH;
          continue;
        }
        int start = 0;
        while (start < len) {
          // Counts how many characters fit in the content width from start onward. Each piece
          // becomes its own output line with the raw line's style.
          int count = textP.breakText(ln, start, len, true, maxW, null);
          // Forces progress when even one character is wider than maxW, which would otherwise loop
          // forever.
          if (count <= 0) count = 1;
          String seg = ln.substring(start, start + count);
          outLines.add(seg); outColors.add(col); outBolds.add(bolded); outSizes.add(sz);
          totalH += lineH;
          start += count;
        }
      }
      lines = outLines.toArray(new String[0]);
      // Lines with no color of their own keep none, so drawText falls back to edgeColor.
      lineColors = rawColors == null ? null : new int[lines.length];
      lineBolds = new boolean[lines.length];
      lineSizePx = new float[lines.length];
      for (int k = 0; k < lines.length; k++) {
        if (lineColors != null) lineColors[k] = outColors.get(k);
        lineBolds[k] = outBolds.get(k);
        lineSizePx[k] = outSizes.get(k);
      }
      // Keeps the layout from this pass when it fits or the floor is reached.
      if (totalH <= maxH || tsB <= tsMin) break;
      tsB *= 0.93f;
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    fitText();

    float w = fullW(), h = fullH();
    // Bounding box of a w×h rectangle rotated by tilt. E.g. 300×240 at 10° gives
    // ceil(295.4+41.7)+2 = 340px wide.
    double ang = Math.toRadians(Math.abs(tilt));
    float cosA = (float) Math.abs(Math.cos(ang));
    float sinA = (float) Math.abs(Math.sin(ang));
    // 旋转后的外接尺寸
    contentW = (int) Math.ceil(w * cosA + h * sinA) + 2;
    contentH = (int) Math.ceil(w * sinA + h * cosA) + 2;
    // 视图按外接尺寸放大留边，横向拉伸时留足余量
    float os = OVER_PAD;
    // Only horizontal stretch past 1 enlarges the margin, to sx+0.06 when that exceeds 1.35.
    if (sqX > 1f) os = overPad(sqX);
    setMeasuredDimension(Math.round(contentW * os), Math.round(contentH * os));
  }

  /**
   * E.g. sx=1.5 gives max(1.35, 1.56) = 1.56, and sx=1.2 gives 1.35.
   */
  private static float overPad(float sx) { return Math.max(OVER_PAD, sx + 0.06f); }

  public int getContentW() { return contentW; }
  public int getContentH() { return contentH; }

  @Override protected void onDraw(Canvas canvas) {
    float w = fullW(), h = fullH();
    // Centers the full bubble, tail included, inside the padded view.
    float ox = (getWidth() - w) / 2f, oy = (getHeight() - h) / 2f;
    canvas.save();
    // 形变缩放：无锚点时以气泡底边中点为轴
    if (sqX != 1f || sqY != 1f) {
      float px = sqHasPivot ? sqPivotX : ox + w / 2f;
      float py = sqHasPivot ? sqPivotY : oy + h;
      // Applied first, so the squash acts on the already rotated bubble.
      canvas.scale(sqX, sqY, px, py);
    }
    // Rotates about the center of the full bubble, then moves the origin to its top-left corner.
    canvas.translate(ox + w / 2f, oy + h / 2f);
    canvas.rotate(tilt);
    canvas.translate(-w / 2f, -h / 2f);

    float sw = edgeP.getStrokeWidth();
    float tailH = px(32f);
    float bodyBot = h - tailH;
    // box = 气泡主体矩形（扣除描边与尾部区域）
    box.set(sw, sw, w - sw, bodyBot - sw);

    // The outline is drawn over the fill and centered on the path, which is why box is inset by
    // one stroke width.
    buildSquircle(box, SQUIRCLE_N);
    canvas.drawPath(bubblePath, fillP);
    canvas.drawPath(bubblePath, edgeP);
    // Draws text if GIF mode is on but nothing decoded or the GIF has zero width.
    if (gifMode && gif != null && gif.width() > 0) drawGif(canvas);
    else drawText(canvas);

    drawTail(canvas, tailH);
    canvas.restore();
  }

  /** 文字态：文字在 box 中央绘制 */
  private void drawText(Canvas canvas) {
    Paint.FontMetrics fm;
    float totalH = 0;
    for (int i = 0; i < lines.length; i++) {
      // Falls back to the paint's current size if fitText has not yet built sizes for this line.
      float sz = lineSizePx != null && i < lineSizePx.length ? lineSizePx[i] : textP.getTextSize();
      textP.setTextSize(sz);
      fm = textP.getFontMetrics();
      totalH += fm.descent - fm.ascent;
      if (i < lines.length - 1) totalH += Math.max(px(2f), sz * 0.22f);
    }
    // Centers the block, without a trailing gap, on the body box.
    float y = box.centerY() - totalH / 2f;
    for (int i = 0; i < lines.length; i++) {
      String ln = lines[i];
      float sz = lineSizePx != null && i < lineSizePx.length ? lineSizePx[i] : textP.getTextSize();
      textP.setTextSize(sz);
      textP.setFakeBoldText(true); // 所有行统一粗体
      textP.setColor(lineColors != null && i < lineColors.length ? lineColors[i] : edgeColor);
      fm = textP.getFontMetrics();
      float w = textP.measureText(ln);
      // Horizontally centered. Subtracting the negative ascent turns the top of the line into its
      // baseline.
      canvas.drawText(ln, box.centerX() - w / 2f, y - fm.ascent, textP);
      float gap = Math.max(px(2f), sz * 0.22f);
      y += fm.descent - fm.ascent + gap;
    }
    // Restores the paint defaults so the next pass starts from the theme color.
    textP.setFakeBoldText(false);
    textP.setColor(edgeColor);
  }

  /** GIF 缩放：等比放入内容框，最多放大 3 倍 */
  private float gifScale() {
    if (gif == null || gif.width() <= 0 || gif.height() <= 0) return 1f;
    // Fits the GIF proportionally in the content box, e.g. a 100×50 GIF in 219×118 gives min(2.19,
    // 2.36) = 2.19. Small GIFs grow at most 3×.
    float s = Math.min(contentMaxW() / gif.width(), contentMaxH() / gif.height());
    return Math.min(s, 3f);
  }

  /** GIF 态：画在 box 中央，镜像时水平翻转 */
  private void drawGif(Canvas canvas) {
    float s = gifScale();
    float gw = gif.width() * s, gh = gif.height() * s;
    float gx = box.centerX() - gw / 2f, gy = box.centerY() - gh / 2f;
    long now = SystemClock.uptimeMillis();
    // The frame time is measured from the first drawn frame.
    if (gifStart == 0) gifStart = now;
    int dur = gif.duration();
    // A zero duration would break the modulo, so one second is assumed.
    if (dur <= 0) dur = 1000;
    gif.setTime((int) ((now - gifStart) % dur));
    canvas.save();
    canvas.translate(gx, gy);
    canvas.scale(s, s);
    // Flips within the GIF's own width so it stays in place.
    if (mirrored) { canvas.translate(gif.width(), 0); canvas.scale(-1f, 1f); }
    gif.draw(canvas, 0, 0);
    canvas.restore();
    // Requests another frame, so the GIF keeps animating as long as it is drawn.
    postInvalidateOnAnimation();
  }

  /** 尾巴：气泡下缘偏一侧的一大一小两个圆点，镜像时左右对调。 */
  private void drawTail(Canvas canvas, float tailH) {
    float rBig = px(8.5f);
    float rSmall = px(5f);
    float halfW = box.width() / 2f, halfH = box.height() / 2f;
    float d = mirrored ? -1f : 1f;
    // The tail sits 30% of the half-width off center, on the right side, or the left when
    // mirrored.
    float off = halfW * 0.3f;
    float tx = box.centerX() + d * off;
    // 该横坐标处气泡下缘的纵坐标
    float ty = box.centerY() + halfH * (float) Math.pow(Math.max(0f,
        1f - (float) Math.pow(off / halfW, 2)), 0.5);
    // The large dot sits 30% of the way down the tail area, and the small one at 82%, shifted
    // 1.5dp further outward.
    canvas.drawCircle(tx, ty + tailH * 0.3f, rBig, fillP);
    canvas.drawCircle(tx, ty + tailH * 0.3f, rBig, edgeP);
    float cm = px(1.5f);
    float tipX = tx + d * cm, tipY = ty + tailH * 0.82f;
    canvas.drawCircle(tipX, tipY, rSmall, fillP);
    canvas.drawCircle(tipX, tipY, rSmall, edgeP);
  }

  private boolean hit(float x, float y) {
    float w = fullW(), h = fullH();
    float cx = getWidth() / 2f, cy = getHeight() / 2f;
    // Rotates the touch point by −tilt about the view center into the bubble's unrotated frame.
    // The squash is not taken into account.
    double a = Math.toRadians(-tilt);
    float dx = x - cx, dy = y - cy;
    float lx = (float) (dx * Math.cos(a) - dy * Math.sin(a));
    float ly = (float) (dx * Math.sin(a) + dy * Math.cos(a));
    // Tests the full w×h rectangle, which includes the tail area and the bubble's corners.
    return Math.abs(lx) <= w / 2f && Math.abs(ly) <= h / 2f;
  }

  @Override public boolean onTouchEvent(MotionEvent e) {
    switch (e.getActionMasked()) {
      // Returning false for a touch outside the bubble means this view gets no more events from
      // that gesture, so a tap needs both down and up inside.
      case MotionEvent.ACTION_DOWN: return hit(e.getX(), e.getY());
      case MotionEvent.ACTION_UP:
        if (hit(e.getX(), e.getY()) && tapListener != null) tapListener.onTap();
        return hit(e.getX(), e.getY());
    }
    return false;
  }
}
