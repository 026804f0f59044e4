/*
 * Builds a horizontal navigation bar from a JSON array of items. Each item becomes an equal-width
 * vertical tab holding an icon pill with a hidden badge, then a title. setItems either rebuilds
 * the tabs or, when icons are unchanged, only rewrites titles. restyle, showBadges and
 * updateTitles then find views by fixed child positions, so they depend on the structure tab()
 * builds. A global layout listener measures how much of the bar overlaps the navigation bar, pads
 * the bottom by that amount and reports the total height in dp to the size listener.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TabBar extends LinearLayout {
    public interface OnChangeListener { void onChange(int index); }
    public interface OnSizeListener { void onSize(float dp); }

    private OnChangeListener listener;
    private OnSizeListener sizeListener;
    private final float density;
    /**
     * A zero in tint, background, inactive, indicator or activeContent means the day or night
     * default is used. selected is not range-checked, so an out-of-range index leaves every tab
     * inactive.
     */
    private int selected, tint, background, inactive, indicator, activeContent;
    private int badgeColor = 0xffb3261e;
    private JSONArray badges = new JSONArray();
    /**
     * Holds the last item array so setItems can tell a title-only change from one that needs new
     * views.
     */
    private JSONArray renderedItems = new JSONArray();
    private String label = "";
    /**
     * The bottom padding currently applied, remembered so updateNavigationInset acts only when the
     * value changes.
     */
    private int bottomInset;

    public TabBar(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setBackgroundColor(night() ? 0xff211f26 : 0xfff3edf7);
    }

    /**
     * Height is 80dp plus the inset unless the parent fixes it, and width is the parent's size or
     * 0 when unspecified. Both are forced to EXACTLY so the weighted tabs share the width. At
     * density 2 with a 48px inset the height is 208px.
     */
    @Override protected void onMeasure(int w, int h) {
        int mode = MeasureSpec.getMode(h);
        int height = mode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(h) : dp(80) + bottomInset;
        int width = MeasureSpec.getMode(w) == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(w);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setOnChangeListener(OnChangeListener listener) { this.listener = listener; }
    public void setOnSizeListener(OnSizeListener listener) { sizeListener = listener; }

    /**
     * Kept in a field so onDetachedFromWindow removes the same instance that was added, because a
     * new method reference would not match.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener placement = this::updateNavigationInset;

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(placement);
    }

    @Override protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(placement);
        super.onDetachedFromWindow();
    }

    /**
     * Malformed JSON leaves the current tabs untouched. Entries that are not objects are skipped.
     */
    public void setItems(String json) {
        JSONArray items;
        try { items = new JSONArray(json); }
        catch (JSONException ignored) { return; }
        // The fast path keeps the existing views and their click handlers. showBadges must run
        // after it because updateTitles resets content descriptions to bare titles.
        if (updateTitles(items)) {
            renderedItems = items;
            showBadges();
            return;
        }
        removeAllViews();
        renderedItems = items;
        for (int i = 0; i < items.length(); i++) {
            JSONObject t = items.optJSONObject(i);
            if (t == null) continue;
            // Width 0 with weight 1 gives every tab an equal share, and height -1 fills the bar.
            addView(tab(i, t.optString("title"), icon(t)), new LayoutParams(0, -1, 1));
        }
        restyle();
        showBadges();
    }

    /**
     * Returns false without touching anything if the count differs from the child count or from
     * the last array, or if any entry is missing or has a changed icon or drawing string. Every
     * entry is checked before any label is rewritten, so titles are never half updated.
     */
    private boolean updateTitles(JSONArray items) {
        if (items.length() != getChildCount() || items.length() != renderedItems.length()) return false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject previous = renderedItems.optJSONObject(i);
            JSONObject next = items.optJSONObject(i);
            if (previous == null || next == null || !previous.optString("icon").equals(next.optString("icon"))
                    || !previous.optString("drawing").equals(next.optString("drawing"))) return false;
        }
        for (int i = 0; i < items.length(); i++) {
            String title = items.optJSONObject(i).optString("title");
            LinearLayout item = (LinearLayout) getChildAt(i);
            TextView label = (TextView) item.getChildAt(1);
            if (!title.contentEquals(label.getText())) {
                label.setText(title);
                item.setContentDescription(title);
            }
        }
        return true;
    }

    public void setLabel(String value) {
        // A null value becomes empty, which leaves the pane title unset; the event makes
        // accessibility services read the node again.
        label = value == null ? "" : value;
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (!label.isEmpty()) info.setPaneTitle(label);
    }
    /**
     * Only restyles the tabs; unlike a tap, it does not call the change listener.
     */
    public void setSelectedIndex(int index) { selected = index; restyle(); }
    /**
     * Each colour setter keeps the low 32 bits of the long as ARGB, and 0 selects the default.
     */
    public void setTint(long argb) { tint = (int) argb; restyle(); }
    public void setBackground(long argb) {
        background = (int) argb;
        // Sets only the bar's own colour, so no restyle is needed; 0 restores the day or night
        // default.
        setBackgroundColor(background != 0 ? background : night() ? 0xff211f26 : 0xfff3edf7);
    }
    public void setInactive(long argb) { inactive = (int) argb; restyle(); }
    public void setIndicator(long argb) { indicator = (int) argb; restyle(); }
    public void setActiveContent(long argb) { activeContent = (int) argb; restyle(); }
    public void setBadgeColor(long argb) {
        // A zero colour restores the default badge colour instead of making badges transparent.
        badgeColor = argb == 0x00000000L ? 0xffb3261e : (int) argb;
        showBadges();
    }

    public void setBadges(String json) {
        try { badges = new JSONArray(json); }
        catch (JSONException e) { badges = new JSONArray(); }
        showBadges();
    }

    /**
     * Non-empty text shows a pill 16dp tall that fits the text. Empty text with dot true shows a
     * 6dp circle, and anything else hides the badge. An announcement is added to the spoken
     * description, so title Inbox with announcement 3 new is read as "Inbox, 3 new". Tabs beyond
     * the end of the badges array get no badge.
     */
    private void showBadges() {
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout item = (LinearLayout) getChildAt(i);
            TextView badge = (TextView) ((FrameLayout) item.getChildAt(0)).getChildAt(1);
            TextView label = (TextView) item.getChildAt(1);
            JSONObject value = badges.optJSONObject((Integer) item.getTag());
            String text = value == null ? "" : value.optString("text");
            boolean dot = text.isEmpty() && value != null && value.optBoolean("dot");
            String spoken = value == null ? "" : value.optString("announcement");
            item.setContentDescription(spoken.isEmpty() ? label.getText() : label.getText() + ", " + spoken);
            badge.setText(text);
            badge.setVisibility(dot || !text.isEmpty() ? VISIBLE : GONE);
            // Hidden badges keep their old sizing until they are shown again.
            if (badge.getVisibility() == GONE) continue;
            int side = dp(dot ? 6 : 16);
            badge.setMinWidth(side);
            badge.setPadding(dp(dot ? 0 : 4), 0, dp(dot ? 0 : 4), 0);
            GradientDrawable shape = (GradientDrawable) badge.getBackground();
            shape.setColor(badgeColor);
            // Half the side gives fully rounded ends, so a dot becomes a circle.
            shape.setCornerRadius(side / 2f);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge.getLayoutParams();
            params.width = dot ? side : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = side;
            params.setMarginEnd(dp(dot ? 16 : 10));
            badge.setLayoutParams(params);
        }
    }

    /**
     * Child order is fixed: the box holds the pill at index 0 (image at 0, badge at 1) and the
     * title at index 1. The other methods cast by these positions.
     */
    private View tab(int index, String title, Drawable icon) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(0, dp(12), 0, dp(16));

        FrameLayout pill = new FrameLayout(getContext());
        GradientDrawable pillShape = new GradientDrawable();
        pillShape.setCornerRadius(dp(16));
        pill.setBackground(pillShape);
        ImageView image = new ImageView(getContext());
        // mutate gives this tab its own drawable state, so tinting it does not change other users
        // of the same drawable.
        if (icon != null) image.setImageDrawable(icon.mutate());
        pill.addView(image, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        TextView badge = new TextView(getContext());
        badge.setBackground(new GradientDrawable());
        badge.setTextColor(0xffffffff);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        badge.setSingleLine(true);
        badge.setMaxWidth(dp(50));
        badge.setEllipsize(TextUtils.TruncateAt.END);
        // The badge is kept out of accessibility because showBadges adds its announcement to the
        // tab's description.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setVisibility(GONE);
        // Zero size until showBadges sets real dimensions.
        pill.addView(badge, new FrameLayout.LayoutParams(0, 0, Gravity.END | Gravity.TOP));
        box.addView(pill, new LayoutParams(dp(64), dp(32)));

        TextView text = new TextView(getContext());
        text.setText(title);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setSingleLine(true);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labels = new LayoutParams(-2, -2);
        labels.topMargin = dp(4);
        box.addView(text, labels);
        box.setContentDescription(title);
        box.setTag(index);
        box.setClickable(true);
        // A tap restyles first and then reports the array index captured when the tab was built.
        box.setOnClickListener(v -> {
            setSelectedIndex(index);
            if (listener != null) listener.onChange(index);
        });
        return box;
    }

    /**
     * A named resource wins. Otherwise the Base64 drawing bytes are replayed by CanvasNode onto a
     * 24dp bitmap whose canvas is scaled to a 24-unit space. Returns null when neither applies,
     * and the tab then has no image.
     */
    private Drawable icon(JSONObject item) {
        Drawable platform = drawable(item.optString("icon"));
        if (platform != null) return platform;
        String drawing = item.optString("drawing");
        if (drawing.isEmpty()) return null;
        byte[] commands = Base64.decode(drawing, Base64.DEFAULT);
        // At least 1px, because Bitmap.createBitmap rejects a size of zero.
        int size = Math.max(1, dp(24));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(size / 24f, size / 24f);
        CanvasNode.play(canvas, 24f, 24f, commands);
        return new BitmapDrawable(getResources(), bitmap);
    }

    private void restyle() {
        boolean night = night();
        int defaultInactive = night ? 0xffcac4d0 : 0xff49454f;
        int defaultIndicator = night ? 0xff4a4458 : 0xffe8def8;
        int defaultActive = night ? 0xffe8def8 : 0xff1d192b;
        int defaultLabel = night ? 0xffe6e0e9 : 0xff1d1b20;
        int resolvedInactive = inactive != 0 ? inactive : defaultInactive;
        // A tint-derived indicator keeps the tint's RGB and scales its alpha by 31/255, so tint
        // alpha 0xff becomes 31 (0x1f) and alpha 0x80 becomes 15. Explicit indicator and
        // activeContent colours override the tint-derived ones.
        int resolvedIndicator = tint != 0 ? tint & 0x00ffffff | ((tint >>> 24) * 31 / 255) << 24 : defaultIndicator;
        int resolvedActive = tint != 0 ? tint : defaultActive;
        int resolvedLabel = tint != 0 ? tint : defaultLabel;
        if (indicator != 0) resolvedIndicator = indicator;
        if (activeContent != 0) {
            resolvedActive = activeContent;
            resolvedLabel = activeContent;
        }
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) getChildAt(i);
            boolean active = Integer.valueOf(selected).equals(tab.getTag());
            tab.setSelected(active);
            FrameLayout pill = (FrameLayout) tab.getChildAt(0);
            ((GradientDrawable) pill.getBackground()).setColor(active ? resolvedIndicator : 0);
            ImageView icon = (ImageView) pill.getChildAt(0);
            icon.setImageTintList(ColorStateList.valueOf(active ? resolvedActive : resolvedInactive));
            ((TextView) tab.getChildAt(1)).setTextColor(active ? resolvedLabel : resolvedInactive);
        }
    }

    /**
     * A name starting with "android:" is looked up among platform drawables, and any other name in
     * the app package. An unknown name gives id 0 and returns null.
     */
    private Drawable drawable(String name) {
        if (name == null || name.isEmpty()) return null;
        Resources resources = getContext().getResources();
        int id;
        if (name.startsWith("android:")) {
            resources = Resources.getSystem();
            id = resources.getIdentifier(name.substring(8), "drawable", "android");
        } else {
            id = resources.getIdentifier(name, "drawable", getContext().getPackageName());
        }
        if (id == 0) return null;
        try { return resources.getDrawable(id, null); }
        catch (Resources.NotFoundException ignored) { return null; }
    }

    /**
     * Finds how many pixels of the bar lie inside the navigation band at the bottom of the root
     * view, clamped between 0 and the band height. With the root at y 0, height 2000 and a 100px
     * band, the band starts at 1900. A bar ending at 2000 gets 100, one ending at 1950 gets 50,
     * and one ending above 1900 gets 0.
     */
    private void updateNavigationInset() {
        if (!isAttachedToWindow()) return;
        View root = getRootView();
        WindowInsets insets = getRootWindowInsets();
        int target = 0;
        if (insets != null && root.getHeight() > 0) {
            int navigation = Build.VERSION.SDK_INT >= 30
                    ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT < 30)
                navigation = Math.min(navigation, insets.getStableInsetBottom());
            int[] tab = new int[2], window = new int[2];
            getLocationInWindow(tab);
            root.getLocationInWindow(window);
            int bottom = window[1] + root.getHeight(), top = bottom - navigation;
            target = Math.max(0, Math.min(navigation, tab[1] + getHeight() - top));
        }
        // Stops a loop: setPadding causes another layout, which calls this listener again.
        if (target == bottomInset) return;
        bottomInset = target;
        setPadding(0, 0, 0, target);
        // Reports the height in dp: at density 2 with a 96px target, (160 + 96) / 2 = 128.
        if (sizeListener != null) sizeListener.onSize((dp(80) + target) / density);
    }

    private boolean night() {
        return (getContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel.
     */
    private int dp(float value) { return Math.round(value * density); }
}
