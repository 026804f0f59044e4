/*
 * A CompoundButton that draws its own switch track and thumb instead of a platform drawable. It
 * wraps the checked-change listener so that only user toggles reach the caller's listener, while
 * setChecked called from code changes the state silently. The size string ("small", "large" or
 * anything else for the default) drives both measuring and drawing. Colors follow night mode, the
 * theme accent and the enabled state, and accessibility reports the view as a switch.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;

public final class Switch extends CompoundButton {
  private final float density;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF track = new RectF();
  /**
   * True while setChecked runs outside a toggle; the internal listener then skips the caller's
   * listener.
   */
  private boolean updating;
  /**
   * True only during toggle, so the setChecked call it triggers counts as a user change.
   */
  private boolean toggling;
  private String size = "";
  private OnCheckedChangeListener listener;

  public Switch(Context context) {
    super(context);
    density = context.getResources().getDisplayMetrics().density;
    setGravity(Gravity.CENTER);
    setClickable(true);
    setFocusable(true);
    // This internal listener stays installed for good, because the overridden setter below only
    // stores the caller's listener.
    super.setOnCheckedChangeListener((button, checked) -> {
      invalidate();
      if (!updating && listener != null) listener.onCheckedChanged(button, checked);
    });
    // We draw the switch ourselves; keep the platform CheckBox stamp away.
    setButtonDrawable(null);
    setBackground(null);
  }

  @Override public void setOnCheckedChangeListener(OnCheckedChangeListener value) {
    listener = value;
  }

  /**
   * For a call from code, updating is true while the state changes, so the caller is not notified;
   * during a toggle it is false and the listener fires. The previous value is restored afterwards.
   */
  @Override public void setChecked(boolean value) {
    boolean old = updating;
    updating = !toggling;
    super.setChecked(value);
    updating = old;
    invalidate();
  }

  /**
   * Clicks reach this method through CompoundButton.performClick, so user taps notify the
   * listener.
   */
  @Override public void toggle() {
    toggling = true;
    try {
      super.toggle();
    } finally {
      toggling = false;
    }
    invalidate();
  }

  // Maps the disabled property to Android's enabled state.
  public void setDisabled(boolean value) {
    setEnabled(!value);
  }

  public void setSize(String value) {
    // Null is treated as the default size.
    size = value == null ? "" : value;
    requestLayout();
    invalidate();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The default is 52 by 32 dp, "small" gives 44 by 28 and "large" gives 60 by 36. resolveSize
    // lets an exact or smaller parent spec override these values.
    int width = dp(size.equals("small") ? 44f : size.equals("large") ? 60f : 52f);
    int height = dp(size.equals("small") ? 28f : size.equals("large") ? 36f : 32f);
    setMeasuredDimension(resolveSize(width, widthMeasureSpec),
        resolveSize(height, heightMeasureSpec));
  }

  @Override public void onRtlPropertiesChanged(int layoutDirection) {
    super.onRtlPropertiesChanged(layoutDirection);
    invalidate();
  }

  /**
   * Places the thumb at the far end of the track when checked, mirrored in
   * RTL layouts.
   */
  static float thumbCenterX(
      float left, float width, float padding, float thumbSize, boolean checked,
      boolean rtl) {
    // checked != rtl puts the thumb at the right end when checked in LTR or unchecked in RTL. For
    // example, with left 0, width 52, padding 8 and thumb 24, checked in LTR gives 0 + 52 - 8 - 12
    // = 32; unchecked with thumb 16 gives 0 + 8 + 8 = 16.
    return checked != rtl ? left + width - padding - thumbSize / 2f
        : left + padding + thumbSize / 2f;
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float w = getWidth();
    float h = getHeight();
    // The track uses the same dp sizes as onMeasure and is centred, so a larger view leaves even
    // margins around it.
    float trackW = dp(size.equals("small") ? 44f : size.equals("large") ? 60f : 52f);
    float trackH = dp(size.equals("small") ? 28f : size.equals("large") ? 36f : 32f);
    float left = (w - trackW) / 2f;
    float top = (h - trackH) / 2f;
    track.set(left, top, left + trackW, top + trackH);
    // Night mode is read from the configuration on each draw, so a mode change only needs a
    // redraw.
    boolean night = (getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    int accent = resolveAccent();
    int blue = night ? 0xFF49454F : 0xFF79747E;
    int off = night ? 0xFF938F99 : 0xFF79747E;
    int disabled = disabledColor(accent, night ? 0xFF4D4A50 : 0xFFD0BCFF);
    paint.setStyle(Paint.Style.FILL);
    // When checked, the track is filled with the accent, or a fixed color when disabled; when
    // unchecked, it gets a surface fill plus the outline below.
    paint.setColor(isChecked() ? disabled : night ? 0xFF1D1B20 : 0xFFFEF7FF);
    canvas.drawRoundRect(track, trackH / 2f, trackH / 2f, paint);
    if (!isChecked()) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(2f));
      paint.setColor(isEnabled() ? off : disabledColor(off, night ? 0xFF49454F : 0xFFE6E0E9));
      canvas.drawRoundRect(track, trackH / 2f, trackH / 2f, paint);
      paint.setStyle(Paint.Style.FILL);
    }
    float pad = dp(size.equals("small") ? 8f : 8f);
    float small = dp(size.equals("small") ? 16f : 16f);
    float large = dp(size.equals("large") ? 24f : 24f);
    // The thumb grows from 16 dp when off to 24 dp when on, and thumbCenterX insets it 8 dp from
    // the track end.
    float thumb = isChecked() ? large : small;
    boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    float cx = thumbCenterX(left, trackW, pad, thumb, isChecked(), rtl);
    paint.setColor(isChecked() ? 0xFFFFFFFF : night ? 0xFFCAC4D0 : 0xFF79747E);
    // The disabled state overrides the thumb color chosen above.
    if (!isEnabled()) {
      paint.setColor(disabledColor(paint.getColor(), night ? 0xFF49454F : 0xFFE6E0E9));
    }
    canvas.drawCircle(cx, top + trackH / 2f, thumb / 2f, paint);
  }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // Reporting the platform Switch class makes accessibility services announce a switch rather
    // than a check box.
    info.setClassName("android.widget.Switch");
    info.setCheckable(true);
    info.setChecked(isChecked());
  }

  /**
   * Tries colorControlActivated, then colorAccent, and falls back to a fixed color if the theme
   * defines neither.
   */
  private int resolveAccent() {
    TypedValue value = new TypedValue();
    if (getContext().getTheme().resolveAttribute(android.R.attr.colorControlActivated, value, true)) {
      return value.data;
    }
    if (getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
      return value.data;
    }
    return 0xFF6750A4;
  }

  /**
   * Returns the first color when enabled and the second otherwise.
   */
  private int disabledColor(int enabled, int disabled) {
    return isEnabled() ? enabled : disabled;
  }

  private int dp(float value) {
    // Rounds to whole pixels; at density 2.75, 52 dp becomes 143 pixels.
    return Math.round(value * density);
  }
}
