/*
 * Turns a JSON node tree into a widget bitmap in two passes. measure builds a Box tree bottom-up
 * with sizes clamped to 0..2048, then draw walks it top-down, placing children by row, column or
 * overlay rules and painting leaf types. render makes a density-scaled bitmap, fills the optional
 * background over the whole area, then centres the root inside an inset. Drawing also fills a
 * Result with clipped link rectangles, live timers for the caller to show, a spoken-style text
 * description and the earliest time the output goes stale. The node counter and image cache are
 * shared by both trees within one render call.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.TypedValue;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each render call builds a new instance; its counter, cache, description and Result only
 * accumulate, so an instance serves exactly one render.
 */
final class WidgetRenderer {
   private final Context context;
   private final File directory;
   /**
    * Read once from the night-mode bits; it picks the canvas fill, the default foreground, the
    * named colors and whether a color's "dark" variant applies.
    */
   private final boolean dark;
   private final float fontScale;
   /**
    * The widget size in layout units, not pixels; link rectangles are clipped to it.
    */
   private final float maximumWidth;
   private final float maximumHeight;
   /**
    * Fixed epoch milliseconds so every date node in one render is formatted against the same
    * instant.
    */
   private final long now;
   /**
    * Keyed by file name; a null decode result is stored too, so a failed decode is not retried.
    */
   private final HashMap<String, Bitmap> images = new HashMap<>();
   /**
    * Text of each drawn text node, joined with ", ".
    */
   private final StringBuilder description = new StringBuilder();
   private final Result result = new Result();
   private Canvas canvas;
   /**
    * Counts measured nodes across the background and root trees together; past 4096 every further
    * node measures as an empty object.
    */
   private int nodes;

   private WidgetRenderer(Context context, File directory, int maximumWidth, int maximumHeight, long now) {
      this.context = context;
      this.directory = directory;
      this.now = now;
      dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
      fontScale = context.getResources().getConfiguration().fontScale;
      this.maximumWidth = maximumWidth;
      this.maximumHeight = maximumHeight;
   }

   /**
    * width and height are in layout units; the canvas is scaled so all later drawing uses those
    * units. For example, 400x200 on a density-3 screen gives min(3, 1024/400) = 2.56, so the
    * bitmap is 1024x512.
    */
   static Result render(Context context, File directory, JSONObject root, JSONObject background, int width, int height, long now) {
      WidgetRenderer renderer = new WidgetRenderer(context, directory, width, height, now);
      // Pixel density, capped so the bitmap's longer side stays within 1024 pixels
      float density = Math.min(context.getResources().getDisplayMetrics().density, 1024f / Math.max(width, height));
      // Math.max(1, ...) keeps createBitmap from getting a zero dimension when a side rounds to 0.
      renderer.result.bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * density)),
         Math.max(1, Math.round(height * density)), Bitmap.Config.ARGB_8888);
      renderer.canvas = new Canvas(renderer.result.bitmap);
      renderer.canvas.scale(density, density);
      renderer.canvas.clipRect(0, 0, width, height);
      // Base fill so transparent background or root areas show the theme color.
      renderer.canvas.drawColor(renderer.dark ? 0xff1e1e1e : 0xffffffff);
      int foreground = renderer.dark ? Color.WHITE : Color.BLACK;
      // The background is measured first, so it uses the shared node budget before the root does,
      // and it is always drawn over the full area whatever size it measured.
      if (background != null) renderer.draw(renderer.measure(background, width, height, 0), 0, 0, width, height, foreground);
      // The inset is 16 unless the shorter side is under 64, then a quarter of it; a 40x100 widget
      // gets 10.
      float inset = Math.min(16f, Math.min(width, height) / 4f);
      Box box = renderer.measure(root, width - 2 * inset, height - 2 * inset, 0);
      // The root takes the full inset width if it asks to fill or is a row with a flexible child;
      // otherwise it keeps its measured width. In a 300-wide widget a root measuring 120 gets 120
      // and is placed at (300 - 120) / 2 = 90.
      float boxWidth = box.node.optBoolean("fillW") || expands(box, true) ? width - 2 * inset : Math.min(box.width, width - 2 * inset);
      float boxHeight = box.node.optBoolean("fillH") || expands(box, false)
         ? height - 2 * inset : Math.min(box.height, height - 2 * inset);
      renderer.draw(box, (width - boxWidth) / 2, (height - boxHeight) / 2, Math.max(0, boxWidth),
         Math.max(0, boxHeight), foreground);
      renderer.result.description = renderer.description.toString();
      return renderer.result;
   }

   /**
    * Checks only the main axis: a row expands horizontally and a column vertically when a child is
    * flexible on that axis, so spacers get room to grow.
    */
   private static boolean expands(Box box, boolean horizontal) {
      if (!(horizontal ? "row" : "column").equals(box.type())) return false;
      for (Box child : box.children) if (child.flexible(horizontal)) return true;
      return false;
   }

   /**
    * A node paired with its measured children; width and height are outer sizes that include
    * padding.
    */
   private static final class Box {
      final JSONObject node;
      final ArrayList<Box> children = new ArrayList<>();
      float width;
      float height;

      Box(JSONObject node) { this.node = node; }

      String type() { return node.optString("t", ""); }

      /**
       * Operator precedence makes this spacer OR (no positive explicit size AND fill flag), so a
       * node with fillW and width 50 stays fixed.
       */
      boolean flexible(boolean row) {
         return "spacer".equals(type()) || node.optDouble(row ? "width" : "height", 0) <= 0
            && node.optBoolean(row ? "fillW" : "fillH");
      }
   }

   /**
    * Returns insets in the order top, right, bottom, left, as draw and measure index them. Missing
    * entries are 0 and values are clamped to 0..2048; if "padding" is not an array, all four are
    * 0.
    */
   private float[] padding(JSONObject node) {
      float[] result = new float[4];
      JSONArray source = node.optJSONArray("padding");
      if (source != null) for (int index = 0; index < 4; index++)
         result[index] = Math.max(0, Math.min(2048, (float) source.optDouble(index, 0)));
      return result;
   }

   /**
    * Children are measured first against this node's content area, and their sizes feed the
    * container sums below.
    */
   private Box measure(JSONObject node, float availableWidth, float availableHeight, int depth) {
      // A null child, depth beyond 64 or an exhausted budget becomes an empty object with no type,
      // which measures 0x0 and later draws nothing. Short-circuiting means the counter only rises
      // for nodes that pass the first two checks.
      if (node == null || depth > 64 || ++nodes > 4096) node = new JSONObject();
      Box box = new Box(node);
      float[] insets = padding(node);
      // An explicit width replaces the available width before padding is removed. For example, 268
      // available with left and right padding 10 leaves 248; the result never drops below 1.
      float contentWidth = Math.max(1, (float) node.optDouble("width", availableWidth) - insets[1] - insets[3]);
      float contentHeight = Math.max(1, (float) node.optDouble("height", availableHeight) - insets[0] - insets[2]);
      JSONArray children = node.optJSONArray("children");
      if (children != null) {
         // Also caps the number of children per node, independently of the shared budget.
         for (int index = 0; index < Math.min(children.length(), 4096); index++)
            box.children.add(measure(children.optJSONObject(index), contentWidth, contentHeight, depth + 1));
      }
      float intrinsicWidth = 0;
      float intrinsicHeight = 0;
      switch (box.type()) {
         case "text":
         case "date":
         case "symbol":
            // Measuring uses the default foreground, since color does not change text size.
            TextPaint paint = textPaint(node, dark ? Color.WHITE : Color.BLACK);
            String text = text(node);
            // Width is the single-line desired width capped at the content width. Height comes
            // from a layout wrapped at that width, so text longer than the content wraps and grows
            // taller.
            intrinsicWidth = Math.min(contentWidth, Math.max(1,
               (float) Math.ceil(android.text.Layout.getDesiredWidth(text, paint))));
            intrinsicHeight = textLayout(node, text, paint, Math.max(1, intrinsicWidth)).getHeight();
            break;
         case "image":
            Bitmap image = image(node.optString("image"));
            if (image != null) {
               // Fits the image into the content area, keeping aspect ratio: a 200x100 image in a
               // 100x100 area gets scale 0.5 and measures 100x50.
               float scale = Math.min(contentWidth / image.getWidth(), contentHeight / image.getHeight());
               intrinsicWidth = image.getWidth() * scale;
               intrinsicHeight = image.getHeight() * scale;
            }
            break;
         case "rectangle":
            intrinsicWidth = contentWidth;
            intrinsicHeight = contentHeight;
            break;
         case "progress":
            intrinsicWidth = Math.min(120, contentWidth);
            intrinsicHeight = 4;
            break;
         case "gauge":
            // Gauges are square, at most 44 per side.
            intrinsicWidth = intrinsicHeight = Math.min(44, Math.min(contentWidth, contentHeight));
            break;
         case "divider":
            intrinsicWidth = contentWidth;
            intrinsicHeight = 1;
            break;
         case "row":
         case "column":
         case "stack":
         case "button":
            // Rows add widths and columns add heights; stacks and buttons overlay, taking the
            // largest child on both axes. Flexible children count at their measured size here,
            // which is 0 for a spacer.
            boolean row = "row".equals(box.type());
            boolean column = "column".equals(box.type());
            float gap = (float) node.optDouble("gap", 0);
            for (Box child : box.children) {
               if (row) {
                  intrinsicWidth += child.width;
                  intrinsicHeight = Math.max(intrinsicHeight, child.height);
               } else if (column) {
                  intrinsicWidth = Math.max(intrinsicWidth, child.width);
                  intrinsicHeight += child.height;
               } else {
                  intrinsicWidth = Math.max(intrinsicWidth, child.width);
                  intrinsicHeight = Math.max(intrinsicHeight, child.height);
               }
            }
            // n children add n - 1 gaps along the main axis only.
            if (row) intrinsicWidth += Math.max(0, box.children.size() - 1) * gap;
            if (column) intrinsicHeight += Math.max(0, box.children.size() - 1) * gap;
            break;
      }
      // An explicit width is the outer size, so padding sits inside it; without one, intrinsic
      // size plus padding is used.
      box.width = Math.max(0, Math.min(2048, (float) node.optDouble("width", intrinsicWidth + insets[1] + insets[3])));
      box.height = Math.max(0, Math.min(2048, (float) node.optDouble("height", intrinsicHeight + insets[0] + insets[2])));
      return box;
   }

   /**
    * The parent supplies the final rectangle; the foreground passes down unless this node sets its
    * own "color". save/restore keep this node's rounded clip from reaching its siblings.
    */
   private void draw(Box box, float left, float top, float width, float height, int inherited) {
      // Zero-size boxes are skipped whole, so their links, text and timers are not recorded
      // either.
      if (width <= 0 || height <= 0) return;
      JSONObject node = box.node;
      int foreground = color(node.optJSONObject("color"), inherited);
      float radius = Math.max(0, (float) node.optDouble("radius", 0));
      canvas.save();
      RectF bounds = new RectF(left, top, left + width, top + height);
      String link = node.optString("link", "");
      // At most 64 links, each cut to the part inside the widget and dropped if none is visible.
      // The label is the text of this node and its descendants, or the URL itself when that is
      // empty.
      if (!link.isEmpty() && result.links.size() < 64) {
         RectF visible = new RectF(bounds);
         if (visible.intersect(0, 0, maximumWidth, maximumHeight))
            result.links.add(new Link(visible, link, collectText(node).isEmpty() ? link : collectText(node)));
      }
      // The rounded clip covers the background and all content of this subtree.
      if (radius > 0) {
         Path clip = new Path();
         clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
         canvas.clipPath(clip);
      }
      // With no usable color inside "bg", the fallback is transparent; the background shares the
      // corner radius.
      if (node.optJSONObject("bg") != null)
         canvas.drawRoundRect(bounds, radius, radius, paint(color(node.optJSONObject("bg"), Color.TRANSPARENT)));
      float[] insets = padding(node);
      float innerLeft = left + insets[3];
      float innerTop = top + insets[0];
      float innerWidth = Math.max(0, width - insets[1] - insets[3]);
      float innerHeight = Math.max(0, height - insets[0] - insets[2]);
      switch (box.type()) {
         case "text":
         case "date":
         case "symbol":
            drawText(node, innerLeft, innerTop, innerWidth, innerHeight, foreground);
            break;
         case "image":
            drawImage(node, innerLeft, innerTop, innerWidth, innerHeight);
            break;
         case "rectangle":
            // A rectangle fills its full bounds, padding included, in the foreground color.
            canvas.drawRoundRect(bounds, radius, radius, paint(foreground));
            break;
         case "divider":
            // A one-unit line across the vertical middle at 25% of the foreground's alpha.
            canvas.drawRect(innerLeft, innerTop + innerHeight / 2,
               innerLeft + innerWidth, innerTop + innerHeight / 2 + 1, paint(withAlpha(foreground, .25f)));
            break;
         case "progress": {
            // A track at 20% alpha, then a fill proportional to "value": 120 wide at value 0.25
            // fills 30.
            float barHeight = Math.min(4, innerHeight);
            float barTop = innerTop + (innerHeight - barHeight) / 2;
            canvas.drawRoundRect(new RectF(innerLeft, barTop, innerLeft + innerWidth, barTop + barHeight),
               barHeight / 2, barHeight / 2, paint(withAlpha(foreground, .2f)));
            canvas.drawRoundRect(new RectF(innerLeft, barTop, innerLeft + innerWidth * fraction(node), barTop + barHeight),
               barHeight / 2, barHeight / 2, paint(foreground));
            break;
         }
         case "gauge": {
            // The ring rectangle is pulled in by half the stroke so the stroke stays inside the
            // diameter square; diameter 44 gives stroke 4.4. The arc starts at the top (-90
            // degrees) and sweeps clockwise.
            float diameter = Math.min(innerWidth, innerHeight);
            float stroke = Math.max(2, diameter / 10);
            RectF ring = new RectF(innerLeft + (innerWidth - diameter + stroke) / 2,
               innerTop + (innerHeight - diameter + stroke) / 2,
               innerLeft + (innerWidth + diameter - stroke) / 2,
               innerTop + (innerHeight + diameter - stroke) / 2);
            Paint track = paint(withAlpha(foreground, .2f));
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(stroke);
            track.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawOval(ring, track);
            track.setColor(foreground);
            canvas.drawArc(ring, -90, 360 * fraction(node), false, track);
            break;
         }
         // Any other type, unknown ones included, is laid out as a container.
         default:
            drawChildren(box, innerLeft, innerTop, innerWidth, innerHeight, foreground);
            break;
      }
      canvas.restore();
   }

   /**
    * Overlay containers place each child at its own size clamped to the area, or at full size on
    * an axis whose fill flag is set, aligned on both axes by "items".
    */
   private void drawChildren(Box box, float left, float top, float width, float height, int inherited) {
      boolean row = "row".equals(box.type());
      boolean column = "column".equals(box.type());
      String align = box.node.optString("items", "");
      String justify = box.node.optString("justify", "");
      float gap = (float) box.node.optDouble("gap", 0);
      if (!row && !column) {
         for (Box child : box.children) {
            float childWidth = child.node.optBoolean("fillW") ? width : Math.min(width, child.width);
            float childHeight = child.node.optBoolean("fillH") ? height : Math.min(height, child.height);
            draw(child, left + align(width - childWidth, align), top + align(height - childHeight, align),
               childWidth, childHeight, inherited);
         }
         return;
      }
      // Flexible children share the space left over after the fixed children and gaps
      float sum = Math.max(0, box.children.size() - 1) * gap;
      int flexible = 0;
      for (Box child : box.children) if (child.flexible(row)) flexible++;
      else sum += row ? child.width : child.height;
      float main = row ? width : height;
      // For example, a 200-wide row with fixed children of 50 and 30, one spacer and gap 10 has
      // sum 20 + 80 = 100, so the spacer gets 100. Fixed children never shrink when sum exceeds
      // the available length.
      float flexExtent = flexible == 0 ? 0 : Math.max(0, main - sum) / flexible;
      // "justify" applies only when no child is flexible, since flexible children already take all
      // leftover space.
      float cursor = flexible > 0 ? 0 : align(Math.max(0, main - sum), justify);
      for (Box child : box.children) {
         float extent = child.flexible(row) ? flexExtent : (row ? child.width : child.height);
         float crossExtent = row ? height : width;
         float childCross = child.node.optBoolean(row ? "fillH" : "fillW")
            ? crossExtent : Math.min(crossExtent, row ? child.height : child.width);
         // The cross axis is aligned by "items", as in overlays.
         float cross = align(crossExtent - childCross, align);
         draw(child, left + (row ? cursor : cross), top + (row ? cross : cursor),
            row ? extent : childCross, row ? childCross : extent, inherited);
         // The gap follows every child, but nothing is placed after the last one, so the trailing
         // gap has no effect.
         cursor += extent + gap;
      }
   }

   /**
    * "start" gives 0 and "end" the full free space; any other value, empty included, centres.
    * Negative free space becomes 0 unless "start" is given, so overflowing children begin at the
    * leading edge.
    */
   private static float align(float free, String value) {
      return "start".equals(value) ? 0 : "end".equals(value) ? Math.max(0, free) : Math.max(0, free) / 2;
   }

   /**
    * Clamps "value" to 0..1; a missing value draws an empty bar or ring.
    */
   private static float fraction(JSONObject node) {
      return Math.max(0, Math.min(1, (float) node.optDouble("value", 0)));
   }

   private static Paint paint(int color) {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(color);
      return paint;
   }

   /**
    * Scales the existing alpha rather than replacing it: opaque black at .25 gets alpha round(255
    * * .25) = 64, giving 0x40000000.
    */
   private static int withAlpha(int color, float fraction) {
      return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * fraction) << 24);
   }

   /**
    * A null spec keeps the fallback. In dark mode a nested "dark" object replaces the whole spec.
    * Otherwise a known name wins, or else components from 0 to 1 are read, with "a" defaulting to
    * 1 and the others to 0, so {} is opaque black. "accent" uses a fixed color when the theme
    * lacks the attribute.
    */
   private int color(JSONObject node, int fallback) {
      if (node == null) return fallback;
      if (dark && node.optJSONObject("dark") != null) node = node.optJSONObject("dark");
      switch (node.optString("name", "")) {
         case "primary": return dark ? Color.WHITE : Color.BLACK;
         case "secondary": return dark ? 0xff999999 : 0xff737373;
         case "clear": return Color.TRANSPARENT;
         case "accent":
            TypedValue value = new TypedValue();
            return context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
               ? value.data : 0xff007aff;
      }
      return Color.argb(channel(node.optDouble("a", 1)), channel(node.optDouble("r", 0)),
         channel(node.optDouble("g", 0)), channel(node.optDouble("b", 0)));
   }

   /**
    * Maps 0..1 to 0..255 with rounding: 0.5 gives 128.
    */
   private static int channel(double value) {
      return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
   }

   /**
    * A style sets the base size (17 by default); "headline" only raises the default weight to 600.
    * An explicit size is used as given, while style sizes are multiplied by the system font scale,
    * so "footnote" at scale 1.3 becomes 16.9. The final size is clamped to 1..512 and the weight
    * to 100..900.
    */
   private TextPaint textPaint(JSONObject node, int color) {
      JSONObject font = node.optJSONObject("font");
      TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
      String style = "";
      String design = "";
      int weight = 400;
      boolean italic = false;
      float size = 17;
      if (font != null) {
         style = font.optString("style", "");
         design = font.optString("design", "");
         weight = font.optInt("weight", 400);
         italic = font.optBoolean("italic");
         switch (style) {
            case "largeTitle": size = 34; break;
            case "title": size = 28; break;
            case "title2": size = 22; break;
            case "title3": size = 20; break;
            case "headline": weight = font.optInt("weight", 600); break;
            case "subheadline": size = 15; break;
            case "callout": size = 16; break;
            case "footnote": size = 13; break;
            case "caption": size = 12; break;
            case "caption2": size = 11; break;
         }
         if (font.has("size")) size = (float) font.optDouble("size", size);
         else size *= fontScale;
         // OpenType tags for tabular digits and small caps, comma-separated when both are set.
         String features = font.optBoolean("digits") ? "tnum" : "";
         if (font.optBoolean("smallCaps")) features += features.isEmpty() ? "smcp" : ",smcp";
         if (!features.isEmpty()) paint.setFontFeatureSettings(features);
      } else size *= fontScale;
      // Unknown designs fall back to sans-serif.
      android.graphics.Typeface base = android.graphics.Typeface.create("serif".equals(design) ? "serif"
         : "monospaced".equals(design) ? "monospace" : "rounded".equals(design) ? "sans-serif-rounded"
         : "sans-serif", android.graphics.Typeface.NORMAL);
      paint.setTypeface(android.graphics.Typeface.create(base, Math.max(100, Math.min(weight, 900)), italic));
      paint.setTextSize(Math.max(1, Math.min(size, 512)));
      paint.setColor(color);
      return paint;
   }

   /**
    * Text end-aligns, centres or start-aligns from "textAlign". maxLines defaults to 128 and is
    * capped there; truncated text ends in an ellipsis.
    */
   private android.text.StaticLayout textLayout(JSONObject node, String text, TextPaint paint, float width) {
      android.text.Layout.Alignment alignment = "end".equals(node.optString("textAlign"))
         ? android.text.Layout.Alignment.ALIGN_OPPOSITE
         : "center".equals(node.optString("textAlign")) ? android.text.Layout.Alignment.ALIGN_CENTER
         : android.text.Layout.Alignment.ALIGN_NORMAL;
      int maxLines = Math.max(1, node.optInt("maxLines", 128));
      float minScale = (float) node.optDouble("minScale", 1);
      // Single-line text may shrink down to minScale to fit the width
      if (maxLines == 1 && minScale > 0 && minScale < 1) {
         float needed = android.text.Layout.getDesiredWidth(text, paint);
         // This changes the size on the passed paint itself, so the layout and any later use of
         // this paint get the smaller size. For example, needing 200 with width 150 and minScale
         // 0.5 scales by 0.75.
         if (needed > width) paint.setTextSize(paint.getTextSize() * Math.max(minScale, width / needed));
      }
      return android.text.StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, (int) Math.ceil(width)))
         .setAlignment(alignment).setIncludePad(false).setMaxLines(Math.min(128, maxLines))
         .setEllipsize(android.text.TextUtils.TruncateAt.END).build();
   }

   /**
    * Text joins the description before the timer check, so timer text is described too.
    */
   private void drawText(JSONObject node, float left, float top, float width, float height, int color) {
      if (width <= 0 || height <= 0) return;
      TextPaint paint = textPaint(node, color);
      String text = text(node);
      if (description.length() > 0) description.append(", ");
      description.append(text);
      if ("date".equals(node.optString("t")) && "timer".equals(node.optString("dateStyle"))
         && result.timers.size() < 16) {
         Timer timer = new Timer();
         timer.bounds = new RectF(left, top, left + width, top + height);
         // "date" is in seconds; this converts it to epoch milliseconds.
         timer.date = (long) (node.optDouble("date", 0) * 1000);
         timer.size = paint.getTextSize();
         timer.color = color;
         timer.gravity = "end".equals(node.optString("textAlign")) ? android.view.Gravity.END
            : "center".equals(node.optString("textAlign")) ? android.view.Gravity.CENTER_HORIZONTAL
            : android.view.Gravity.START;
         result.timers.add(timer);
         return;
      }
      android.text.StaticLayout layout = textLayout(node, text, paint, width);
      canvas.save();
      canvas.clipRect(left, top, left + width, top + height);
      // Centres the layout vertically, clipped to the area; text taller than the area starts at
      // the top.
      canvas.translate(left, top + Math.max(0, (height - layout.getHeight()) / 2));
      layout.draw(canvas);
      canvas.restore();
   }

   /**
    * A symbol maps its name to a glyph; non-date types use "text"; a date formats "date" by
    * "dateStyle", with time style as the default.
    */
   private String text(JSONObject node) {
      if ("symbol".equals(node.optString("t"))) return symbol(node.optString("symbol", ""));
      if (!"date".equals(node.optString("t"))) return node.optString("text", "");
      long date = (long) (node.optDouble("date", 0) * 1000);
      switch (node.optString("dateStyle", "time")) {
         case "date": return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(date));
         case "relative":
            // Relative text changes each minute, so a refresh is asked for at the next minute
            // boundary: now 125000 gives 180000.
            refreshAt((now / 60000 + 1) * 60000);
            return android.text.format.DateUtils.getRelativeTimeSpanString(date, now,
               60000, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString();
         case "offset":
            refreshAt((now / 60000 + 1) * 60000);
            long seconds = Math.abs(date - now) / 1000;
            // The largest whole unit that fits, truncated: 5400 seconds gives unit 3600 and "1
            // hour".
            long unit = seconds >= 86400 ? 86400 : seconds >= 3600 ? 3600 : seconds >= 60 ? 60 : 1;
            android.icu.util.TimeUnit units = unit == 86400 ? android.icu.util.MeasureUnit.DAY
               : unit == 3600 ? android.icu.util.MeasureUnit.HOUR : unit == 60
               ? android.icu.util.MeasureUnit.MINUTE : android.icu.util.MeasureUnit.SECOND;
            return (date >= now ? "+" : "−") + android.icu.text.MeasureFormat.getInstance(
               java.util.Locale.getDefault(), android.icu.text.MeasureFormat.FormatWidth.WIDE)
               .format(new android.icu.util.Measure(seconds / unit, units));
         case "timer":
            // Only a future target sets a refresh; a past target keeps counting up from its
            // absolute distance. For example, 3725 seconds shows "1:02:05" and 125 shows "02:05".
            if (date > now) refreshAt(date);
            long remaining = Math.abs(date - now) / 1000;
            return remaining >= 3600 ? String.format(java.util.Locale.getDefault(), "%d:%02d:%02d",
               remaining / 3600, remaining / 60 % 60, remaining % 60)
               : String.format(java.util.Locale.getDefault(), "%02d:%02d", remaining / 60, remaining % 60);
         default: return android.text.format.DateFormat.getTimeFormat(context).format(new Date(date));
      }
   }

   /**
    * Keeps the earliest requested time; 0 means none has been set.
    */
   private void refreshAt(long date) {
      if (result.nextRefresh == 0 || date < result.nextRefresh) result.nextRefresh = date;
   }

   /**
    * Unknown names give an empty string, which measures at the 1-unit minimum width.
    */
   private static String symbol(String name) {
      switch (name) {
         case "number": return "#"; case "plus": return "+"; case "minus": return "−";
         case "checkmark": return "✓"; case "xmark": return "×"; case "star": return "☆";
         case "star.fill": return "★"; case "heart": return "♡"; case "heart.fill": return "♥";
         case "circle": return "○"; case "circle.fill": return "●"; case "square": return "□";
         case "square.fill": return "■"; case "chevron.left": return "‹";
         case "chevron.right": return "›"; case "arrow.left": return "←";
         case "arrow.right": return "→"; case "arrow.up": return "↑"; case "arrow.down": return "↓";
      }
      return "";
   }

   private Bitmap image(String name) {
      // The strict name pattern allows no path separators, so only plain files in the directory
      // are read.
      if (!name.matches("img-[a-f0-9]{32}")) return null;
      if (images.containsKey(name)) return images.get(name);
      File file = new File(directory, name);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
      // A file with no readable bounds returns null without caching, so it is tried again next
      // time.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
      // Downsample by powers of two until the longer side is at most 1024 pixels
      BitmapFactory.Options sampled = new BitmapFactory.Options();
      sampled.inSampleSize = 1;
      int largest = Math.max(bounds.outWidth, bounds.outHeight);
      while (largest / sampled.inSampleSize > 1024) sampled.inSampleSize *= 2;
      Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), sampled);
      images.put(name, bitmap);
      return bitmap;
   }

   /**
    * "cover" fills the area and crops; otherwise the image fits inside it. Either way it is
    * centred and clipped to the area.
    */
   private void drawImage(JSONObject node, float left, float top, float width, float height) {
      Bitmap bitmap = image(node.optString("image", ""));
      if (bitmap == null || width <= 0 || height <= 0) return;
      float scale = node.optBoolean("cover") ? Math.max(width / bitmap.getWidth(), height / bitmap.getHeight())
         : Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
      float scaledWidth = bitmap.getWidth() * scale;
      float scaledHeight = bitmap.getHeight() * scale;
      canvas.save();
      canvas.clipRect(left, top, left + width, top + height);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      canvas.drawBitmap(bitmap, null,
         new RectF(left + (width - scaledWidth) / 2, top + (height - scaledHeight) / 2,
            left + (width + scaledWidth) / 2, top + (height + scaledHeight) / 2), paint);
      canvas.restore();
   }

   /**
    * Joins the "text" fields of the node and all its descendants, depth-first and space-separated;
    * symbol and date nodes contribute only if they also carry "text".
    */
   private static String collectText(JSONObject node) {
      StringBuilder result = new StringBuilder(node.optString("text", ""));
      JSONArray children = node.optJSONArray("children");
      if (children != null) for (int index = 0; index < children.length(); index++) {
         JSONObject child = children.optJSONObject(index);
         if (child != null) {
            if (result.length() > 0) result.append(' ');
            result.append(collectText(child));
         }
      }
      return result.toString();
   }

   /**
    * Output of one render: the bitmap, the joined description, the earliest refresh time in epoch
    * milliseconds (0 if none), and the link and timer lists.
    */
   static final class Result {
      Bitmap bitmap;
      String description;
      long nextRefresh;
      final ArrayList<Link> links = new ArrayList<>();
      final ArrayList<Timer> timers = new ArrayList<>();
   }

   /**
    * bounds are in layout units, already clipped to the widget.
    */
   static final class Link {
      final RectF bounds;
      final String url;
      final String label;
      Link(RectF bounds, String url, String label) { this.bounds = bounds; this.url = url; this.label = label; }
   }

   /**
    * bounds are in layout units and not clipped; date is epoch milliseconds; size is the text size
    * in layout units; gravity comes from "textAlign".
    */
   static final class Timer {
      RectF bounds;
      long date;
      float size;
      int color;
      int gravity;
   }
}
