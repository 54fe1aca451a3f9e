/*
 * Builds a text input with a rounded outline and a hint label that floats up and shrinks while the
 * field has focus or contains text. Focus and text-change events call sync, which recomputes the
 * floating state and animates the label. setText and layout passes apply the position immediately
 * instead. apply depends on the view's height, so the resting position is recomputed after each
 * layout.
 */
package com.valletro.whalepet;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Material 3 风格输入框：描边背景 + 浮动标签；聚焦或有内容时标签上浮缩小。
 */
public class M3Field extends FrameLayout {
  private final EditText input;
  private final TextView label;
  private boolean floated;

  public M3Field(Context ctx, String hint, boolean singleLine) {
    super(ctx);
    setBackground(Ui.stroke(ctx, 0xFFFFFFFF, 16, 0xFFDCE2E8, 1));
    int p = Ui.dp(ctx, 14);

    input = new EditText(ctx);
    input.setBackground(null);
    input.setTextSize(15);
    input.setTextColor(0xFF1C2833);
    input.setHintTextColor(0xFF7A8798);
    input.setTypeface(Ui.typeface(ctx));
    input.setSingleLine(singleLine);
    if (!singleLine) input.setMaxLines(3);
    input.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    // The large top padding leaves room for the floated label above the typed text.
    input.setPadding(p, Ui.dp(ctx, 21), p, Ui.dp(ctx, 10));
    addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    label = new TextView(ctx);
    label.setText(hint);
    label.setTextSize(15);
    label.setTextColor(0xFF7A8798);
    label.setTypeface(Ui.typeface(ctx));
    label.setPadding(p, 0, p, 0);
    // Scaling from the top-left corner keeps the shrunken label aligned with the input's left
    // padding.
    label.setPivotX(0);
    label.setPivotY(0);
    addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    input.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean has) { sync(true); }
    });
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void afterTextChanged(Editable s) { sync(true); }
    });
  }

  public EditText input() { return input; }

  public String text() { return input.getText() == null ? "" : input.getText().toString(); }

  public void setText(String s) {
    input.setText(s == null ? "" : s);
    // Snaps the label without animation, since this is a programmatic change.
    sync(false);
  }

  public void setInputType(int type) { input.setInputType(type); }

  /** 聚焦或有内容=上浮；否则居中。 */
  private void sync(boolean animate) {
    // True while the field is focused or non-empty, so a filled field keeps its label up after
    // losing focus.
    floated = input.hasFocus() || input.getText().length() > 0;
    apply(animate);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // The resting position depends on getHeight, which is known only after layout, so it is
    // reapplied here without animation.
    apply(false);
  }

  private void apply(boolean animate) {
    float ty;
    if (floated) {
      ty = Ui.dp(getContext(), 7);
    } else {
      // Centers the label vertically, e.g. a height of 150px and a label of 50px give 50. Clamped
      // at 0 if the label is taller than the field.
      ty = Math.max(0, (getHeight() - label.getMeasuredHeight()) / 2f);
    }
    float s = floated ? 0.72f : 1f;

    if (animate) {
      label.animate().translationY(ty).scaleX(s).scaleY(s).setDuration(180).start();
    } else {
      // Cancels any running animation so it cannot overwrite the values set directly below.
      label.animate().cancel();
      label.setTranslationY(ty);
      label.setScaleX(s);
      label.setScaleY(s);
    }
  }
}
