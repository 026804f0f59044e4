/*
 * Tracks a text selection that can span many TextNode views under one area view. It shows the
 * selection as per-node highlights, two drag handles added to the host and a floating action mode.
 * Each entry point (selectWordAt, selectAll, moveHandle, refresh) first re-lists the visible text
 * nodes in document order with their boxes in host coordinates. It then maps points to (text
 * index, offset) positions through hit, and set stores the ends so show can push highlights,
 * notify the listener and move the handles. Positions index the current list, so they hold only
 * until the next list(); startText and endText let refresh find them again.
 */
package dev.oneo.nsgo;

import android.view.View;
import android.view.ViewGroup;

/** Text selection across one subtree. */
final class Selection {
    /**
     * Group id shared by every text-processing item, so onPrepareActionMode can drop them all with
     * removeGroup and onActionItemClicked can recognise them.
     */
    static final int PROCESS_TEXT_GROUP = 1;

    /**
     * Order of the first text-processing item, after copy (0) and select all (1); item i gets
     * order 100 + i, and a click maps back by subtracting, e.g. order 102 is the third activity.
     */
    static final int PROCESS_TEXT_ORDER_START = 100;

    /**
     * A point in text: (text, offset). Offset counts chars inside that text's
     * text, so offsets in two different texts are not comparable.
     */
    static final class Position {
        /**
         * Index into the current texts list, not a stable id; it changes meaning whenever list()
         * runs.
         */
        final int text;
        final int offset;

        Position(int text, int offset) {
            this.text = text;
            this.offset = offset;
        }

        /** Is this before pos? */
        boolean before(Position pos) {
            // Compares by text index first, then by offset, e.g. (1, 9) is before (2, 0); equal
            // positions are not before each other.
            return text < pos.text || text == pos.text && offset < pos.offset;
        }
    }

    interface Listener {
        /** Selection changed: text and its bounds in area coords. */
        void onSelectionChange(String text, int x, int y, int w, int h);
    }

    /**
     * Parent of the handle views and frame for all boxes and touch points; handles are placed by
     * FrameLayout margins.
     */
    private final ViewGroup host;

    /**
     * Root of the walked subtree; its window offset turns host-coordinate bounds into area
     * coordinates for the listener.
     */
    final View area;

    private final Listener listener;

    /** Every TextNode and its rect in host coords, in document order. */
    private final java.util.List<TextNode> texts = new java.util.ArrayList<>();

    /**
     * Parallel to texts: boxes.get(i) is the laid-out text of texts.get(i), sized by its layout's
     * width and height.
     */
    private final java.util.List<android.graphics.Rect> boxes = new java.util.ArrayList<>();

    /**
     * Null when nothing is selected; every caller of set passes the earlier position as start.
     */
    private Position start;

    private Position end;

    // The text nodes holding start and end, to find them again after a re-list.
    private TextNode startText;

    private TextNode endText;

    /**
     * True while the dragged handle's point sits at the other end after a swap in this gesture.
     */
    private boolean swapped;

    /**
     * Created on first placeHandles; index 0 is the start handle, 1 the end handle.
     */
    private final android.widget.ImageView[] handles = new android.widget.ImageView[2];

    /**
     * The floating action mode while shown, else null; showToolbar checks it so only one is open
     * at a time.
     */
    private android.view.ActionMode toolbar;

    /**
     * Scratch array for node locations in walk, reused rather than allocated per node.
     */
    private final int[] at = new int[2];

    /**
     * Host location, subtracted to turn window or screen coordinates into host coordinates.
     */
    private final int[] hostAt = new int[2];

    private final int[] areaAt = new int[2];

    /**
     * The last bounds and text sent to the listener; tell compares against them so the listener
     * hears only changes.
     */
    private int toldX;

    private int toldY;

    private int toldWidth;

    private int toldHeight;

    private String toldText = "";

    Selection(ViewGroup host, View area) {
        // Without a listener, tell still tracks the reported values but calls nothing.
        this(host, area, null);
    }

    Selection(ViewGroup host, View area, Listener listener) {
        this.host = host;
        this.area = area;
        this.listener = listener;
    }

    /**
     * Rebuilds texts and boxes from scratch, so any position held from before may now point at a
     * different node. The host and area locations are read first because walk and tell use them.
     */
    private void list() {
        texts.clear();
        boxes.clear();
        host.getLocationInWindow(hostAt);
        area.getLocationInWindow(areaAt);
        walk(area);
    }

    /**
     * Depth-first in child order, so list order is the tree's document order; a view that is not
     * visible hides its whole subtree.
     */
    private void walk(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextNode) {
            var text = (TextNode) view;
            // Such nodes are left out of the list, so they can't be hit, highlighted or copied.
            if (text.selectable == 2 || text.layout() == null) return;
            text.getLocationInWindow(at);
            // Left is the node's window x minus the host's plus the text inset, e.g. node at 120,
            // host at 20, textX 8 gives 108.
            var box = new android.graphics.Rect(
                at[0] - hostAt[0] + text.textX(), at[1] - hostAt[1] + text.textY(), 0, 0);
            box.right = box.left + text.layout().getWidth();
            box.bottom = box.top + text.layout().getHeight();
            texts.add(text);
            boxes.add(box);
        } else if (view instanceof ViewGroup) {
            var parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) walk(parent.getChildAt(i));
        }
    }

    /**
     * Offsets in positions count chars in this layout text.
     */
    private CharSequence content(int text) {
        return texts.get(text).layout().getText();
    }

    /**
     * Clamps the point into the box first, so a touch beside or past the text still picks the
     * nearest line and edge offset; y clamps to bottom - 1 because a Rect's bottom is exclusive.
     */
    private int offsetAt(int text, float x, float y) {
        var box = boxes.get(text);
        var layout = texts.get(text).layout();
        var lx = Math.min(Math.max(x, box.left), box.right) - box.left;
        var line = layout.getLineForVertical((int) (Math.min(Math.max(y, box.top), box.bottom - 1) - box.top));
        var offset = layout.getOffsetForHorizontal(line, lx);
        // Never split a surrogate pair: clamp to a code point boundary.
        var content = layout.getText();
        if (offset > 0 && offset < content.length() && Character.isLowSurrogate(content.charAt(offset)))
            offset--;
        return offset;
    }

    /** Document position at host coords (x, y); null when there is no text. */
    private Position hit(float x, float y) {
        var count = texts.size();
        if (count == 0) return null;
        // Search order: a box holding the point, then the nearest box whose row spans y, then the
        // end of the closest text above or the start of the closest text below.
        int text = -1;
        for (int i = 0; i < count; i++) {
            // Where boxes overlap, the first in document order wins.
            if (boxes.get(i).contains((int) x, (int) y)) {
                text = i;
                break;
            }
        }
        if (text < 0) {
            // No box contains the point: take the nearest box on the same row.
            float gap = 0;
            for (int i = 0; i < count; i++) {
                var box = boxes.get(i);
                if (y < box.top || y >= box.bottom) continue;
                // Horizontal distance only, e.g. x 50 to a box spanning 80..200 gives 30; a point
                // on the exclusive right edge gives 0.
                var d = x < box.left ? box.left - x : Math.max(x - box.right, 0f);
                if (text < 0 || d < gap) {
                    text = i;
                    gap = d;
                }
            }
        }
        if (text >= 0) return new Position(text, offsetAt(text, x, y));

        int above = -1;
        // Scans backward for the last box in document order that ends at or above y.
        for (int i = count - 1; i >= 0; i--) {
            if (boxes.get(i).bottom <= y) {
                above = i;
                break;
            }
        }
        int below = -1;
        for (int i = 0; i < count; i++) {
            if (boxes.get(i).top > y) {
                below = i;
                break;
            }
        }
        // Ties go to the text above, e.g. y 100 between a box ending at 90 and one starting at 110
        // gives the end of the upper text.
        if (above >= 0 && (below < 0 || y - boxes.get(above).bottom <= boxes.get(below).top - y))
            return new Position(above, content(above).length());
        if (below >= 0) return new Position(below, 0);
        return new Position(count - 1, content(count - 1).length());
    }

    /**
     * Select the word at host coords (x, y). Returns false when there is no
     * text.
     */
    boolean selectWordAt(float x, float y) {
        // Re-listing on every entry keeps indices and boxes matched to the current layout.
        list();
        var pos = hit(x, y);
        if (pos == null) return false;

        var content = content(pos.text);
        var words = java.text.BreakIterator.getWordInstance();
        words.setText(content.toString());
        var left = pos.offset;
        var right = pos.offset;
        // On empty text both ends stay at the hit offset, giving an empty selection.
        if (content.length() > 0) {
            // The break segment containing pos.
            right = words.following(Math.min(pos.offset, content.length() - 1));
            left = words.preceding(right);
            // BreakIterator returns DONE past either end; fall back to the text bounds.
            if (left == java.text.BreakIterator.DONE) left = 0;
            if (right == java.text.BreakIterator.DONE) right = content.length();
        }
        set(new Position(pos.text, left), new Position(pos.text, right));
        return true;
    }

    /** Select the whole view. */
    void selectAll() {
        list();
        if (texts.isEmpty()) {
            clear();
            return;
        }
        // Spans from the start of the first listed text to the end of the last.
        var last = texts.size() - 1;
        set(new Position(0, 0), new Position(last, content(last).length()));
    }

    /**
     * Move one handle (0: start, 1: end) to (x, y), in host coords.
     */
    void moveHandle(int handle, float x, float y) {
        // Needs an existing selection; handles only appear after one is made.
        if (start == null) return;
        list();
        var pos = hit(x, y);
        if (pos == null) return;
        // The other end stays fixed. Dragging past it swaps the order, so the dragged handle's
        // point becomes the other end and handle 0 still draws at start.
        var anchor = (handle == 0) != swapped ? end : start;
        swapped = (handle == 0) != pos.before(anchor);
        if (pos.before(anchor)) set(pos, anchor);
        else set(anchor, pos);
    }

    /**
     * Callers must have just run list(), since positions index the current texts; the node
     * references are kept for refresh.
     */
    private void set(Position start, Position end) {
        this.start = start;
        this.end = end;
        startText = texts.get(start.text);
        endText = texts.get(end.text);
        show();
    }

    /** Refresh highlights and handles from the current selection. */
    private void show() {
        for (int i = 0; i < texts.size(); i++) {
            int from;
            int to;
            // Texts strictly between the ends are fully selected and the end texts partly; all
            // others get (0, 0), which clears stale highlights.
            if (start != null && i >= start.text && i <= end.text) {
                from = i == start.text ? start.offset : 0;
                to = i == end.text ? end.offset : content(i).length();
            } else {
                from = 0;
                to = 0;
            }
            texts.get(i).select(from, to);
        }
        // After the highlights: notify the listener, move the handles, then let the toolbar
        // re-query its rect because the carets moved.
        tell();
        placeHandles();
        if (toolbar != null) toolbar.invalidateContentRect();
    }

    /**
     * Re-list after the layout changed and keep the selection by the text nodes
     * holding its ends. Returns false when either of them is gone.
     */
    boolean refresh() {
        // Nothing to keep when detached or when there is no selection.
        if (!area.isAttachedToWindow() || start == null) return false;
        // Copy of the old list, used to clear highlights on nodes that drop out of the new one.
        var texts2 = new java.util.ArrayList<>(texts);
        list();
        var start = this.texts.indexOf(startText);
        var end = this.texts.indexOf(endText);
        // Clear the old highlights of texts that left.
        for (var text : texts2) if (!this.texts.contains(text)) text.select(0, 0);
        // A vanished end node cannot be located again, so the caller is told the selection is
        // lost.
        if (start < 0 || end < 0) return false;
        // The text got shorter: stale offsets pin to the end.
        this.start = new Position(start, Math.min(this.start.offset, content(start).length()));
        this.end = new Position(end, Math.min(this.end.offset, content(end).length()));
        show();
        return true;
    }

    /** Drop highlights, handles and the action mode. */
    void clear() {
        for (var text : texts) text.select(0, 0);
        for (var handle : handles) if (handle != null) host.removeView(handle);
        if (toolbar != null) {
            var finish = toolbar;
            toolbar = null; // Clear first: finishing calls back into onDestroyActionMode.
            finish.finish();
        }
        // isEmpty is true after this, and tell reports the empty text with zero bounds if anything
        // else was reported before.
        start = end = null;
        startText = endText = null;
        tell();
    }

    /**
     * Report the selection bounds and text to the listener when they change.
     * The bounds are the merged boxes of the selected texts.
     */
    private void tell() {
        // b <= t means no box has been merged yet; the first box with height replaces the zeros,
        // and later boxes widen the union.
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;
        if (start != null) {
            for (int i = start.text; i <= end.text; i++) {
                var content = content(i);
                var from = i == start.text ? start.offset : 0;
                var to = i == end.text ? end.offset : content.length();
                // Texts where the range covers nothing, such as an end at offset 0 of the next
                // text, add no bounds.
                if (from >= to) continue;
                var box = boxes.get(i);
                if (b <= t) {
                    l = box.left;
                    t = box.top;
                    r = box.right;
                    b = box.bottom;
                } else {
                    l = Math.min(l, box.left);
                    t = Math.min(t, box.top);
                    r = Math.max(r, box.right);
                    b = Math.max(b, box.bottom);
                }
            }
        }
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        var text = "";
        if (b > t) {
            // Report in area coords.
            x = l - (areaAt[0] - hostAt[0]);
            y = t - (areaAt[1] - hostAt[1]);
            width = r - l;
            height = b - t;
            text = text();
        }
        // Both the bounds and the text gate the call.
        if (x == toldX && y == toldY && width == toldWidth && height == toldHeight && text.equals(toldText))
            return;
        toldX = x;
        toldY = y;
        toldWidth = width;
        toldHeight = height;
        toldText = text;
        if (listener != null) listener.onSelectionChange(text, x, y, width, height);
    }

    /** Selected text, with tab between columns and newline between rows. */
    String text() {
        // No selection copies as an empty string.
        if (start == null) return "";
        var builder = new StringBuilder();
        android.graphics.Rect box = null;
        for (int i = start.text; i <= end.text; i++) {
            var content = content(i);
            var from = i == start.text ? start.offset : 0;
            var to = i == end.text ? end.offset : content.length();
            // Empty ranges add no text and no separator.
            if (from >= to) continue;
            var next = boxes.get(i);
            // One tab between side by side texts, otherwise one newline.
            if (box != null)
                builder.append(box.top < next.bottom && next.top < box.bottom ? '\t' : '\n');
            box = next;
            // The node's copy field decides the string copied for the range.
            builder.append(texts.get(i).copy.text(content, from, to));
        }
        return builder.toString();
    }

    /** Caret for point p: x, top, bottom. */
    private float[] caret(Position p) {
        // Returns the caret x from the layout's primary horizontal position and the top and bottom
        // of the caret's line, all shifted into host coordinates.
        var box = boxes.get(p.text);
        var layout = texts.get(p.text).layout();
        var line = layout.getLineForOffset(p.offset);
        return new float[] {
            box.left + layout.getPrimaryHorizontal(p.offset),
            box.top + layout.getLineTop(line),
            box.top + layout.getLineBottom(line),
        };
    }

    private void placeHandles() {
        if (start == null) return;
        for (int i = 0; i < 2; i++) {
            if (handles[i] == null) handles[i] = handle(i);
            // clear removes the handles from the host; a later selection adds them back.
            if (handles[i].getParent() == null) host.addView(handles[i]);
            // Shift each handle so its tip meets the caret, below the line.
            var drawable = handles[i].getDrawable();
            var at = caret(i == 0 ? start : end);
            var width = drawable.getIntrinsicWidth();
            // The start handle shifts left by three quarters of its width and the end handle by
            // one quarter, e.g. width 40 gives caret - 30 and caret - 10; the top sits at the line
            // bottom.
            var lx = Math.round(at[0] - (i == 0 ? width * 3 / 4f : width / 4f));
            var params =
                new android.widget.FrameLayout.LayoutParams(
                    width, drawable.getIntrinsicHeight());
            params.leftMargin = lx;
            params.topMargin = Math.round(at[2]);
            handles[i].setLayoutParams(params);
            // Keeps the handles drawn above host children added after them.
            handles[i].bringToFront();
        }
    }

    private android.widget.ImageView handle(int i) {
        var context = host.getContext();
        // Uses the theme's selection handle drawables, left for start and right for end.
        var colored =
            context.obtainStyledAttributes(
                new int[] {
                    i == 0
                        ? android.R.attr.textSelectHandleLeft
                        : android.R.attr.textSelectHandleRight
                });
        var drawable = colored.getDrawable(0);
        colored.recycle();
        var view = new android.widget.ImageView(context);
        view.setImageDrawable(drawable);
        // One per handle, captured by the listener and kept from ACTION_DOWN through the moves
        // that follow.
        var grab = new float[2]; // Grab point relative to the caret
        view.setOnTouchListener(
            (v, event) -> {
                var x = event.getRawX();
                var y = event.getRawY();
                // Raw coordinates are screen-based, so the host's screen location is subtracted.
                host.getLocationOnScreen(hostAt);
                x -= hostAt[0];
                y -= hostAt[1];
                switch (event.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        var at = caret(i == 0 ? start : end);
                        grab[0] = x - at[0];
                        grab[1] = y - (at[1] + at[2]) / 2;
                        swapped = false;
                        // The toolbar is hidden while dragging and shown again on release or
                        // cancel.
                        hideToolbar();
                        break;
                    case android.view.MotionEvent.ACTION_MOVE:
                        moveHandle(i, x - grab[0], y - grab[1]);
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        showToolbar();
                        break;
                }
                // Consuming every event keeps the drag stream on this handle.
                return true;
            });
        return view;
    }

    /** Do host coords (x, y) hit a visible handle? */
    boolean onHandle(float x, float y) {
        // A handle with no parent has been removed by clear and does not count; bounds are in host
        // layout coordinates.
        for (var handle : handles)
            if (handle != null
                    && handle.getParent() != null
                    && x >= handle.getLeft()
                    && x < handle.getRight()
                    && y >= handle.getTop()
                    && y < handle.getBottom()) return true;
        return false;
    }

    /** Matches apps that handle PROCESS_TEXT for plain text. */
    static android.content.Intent processTextQueryIntent() {
        return new android.content.Intent(android.content.Intent.ACTION_PROCESS_TEXT)
            .setType("text/plain");
    }

    /** Open the chosen app as android.intent.action.PROCESS_TEXT. */
    static android.content.Intent processTextIntent(
            android.content.pm.ActivityInfo activity,
            String text,
            boolean newTask) {
        // Explicit class name targets the chosen activity directly; the read-only extra tells the
        // receiver the text will not be replaced.
        var intent =
            new android.content.Intent(android.content.Intent.ACTION_PROCESS_TEXT)
                .setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_PROCESS_TEXT, text)
                .putExtra(android.content.Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                .setClassName(activity.packageName, activity.name);
        // Needed when starting from a context that is not an activity.
        if (newTask)
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    static java.util.List<android.content.pm.ResolveInfo> processTextActivities(
            android.content.Context context) {
        var manager = context.getPackageManager();
        if (manager == null) return java.util.Collections.emptyList();
        java.util.List<android.content.pm.ResolveInfo> activities =
            manager.queryIntentActivities(processTextQueryIntent(), 0);
        if (activities == null || activities.isEmpty()) return java.util.Collections.emptyList();
        java.util.List<android.content.pm.ResolveInfo> result =
            new java.util.ArrayList<>(activities.size());
        // Own package, used to let through this app's own activities.
        var self = context.getPackageName();
        for (var activity : activities) {
            if (!isSupportedProcessTextActivity(context, self, activity)) continue;
            // Skip activities without a label to show in the menu.
            var label = activity.loadLabel(manager);
            if (label != null && label.length() != 0) result.add(activity);
        }
        return result;
    }

    private static boolean isSupportedProcessTextActivity(
            android.content.Context context,
            String self,
            android.content.pm.ResolveInfo activity) {
        if (activity == null || activity.activityInfo == null) return false;
        android.content.pm.ActivityInfo info = activity.activityInfo;
        if (info.packageName == null || info.name == null) return false;
        // This app's own activities are allowed even when not exported;
        // foreign non-exported activities are excluded.
        if (self != null && self.equals(info.packageName)) return true;
        if (!info.exported) return false;
        // An activity guarded by a permission needs this app to hold it.
        return info.permission == null
            || context.checkSelfPermission(info.permission)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isActivityContext(android.content.Context context) {
        var cur = context;
        // Unwraps ContextWrapper layers until an Activity is found, e.g. a theme wrapper around an
        // Activity counts.
        while (cur instanceof android.content.ContextWrapper) {
            if (cur instanceof android.app.Activity) return true;
            cur = ((android.content.ContextWrapper) cur).getBaseContext();
        }
        return cur instanceof android.app.Activity;
    }

    static boolean launchProcessText(
            android.content.Context context,
            android.content.pm.ActivityInfo activity,
            String text) {
        // Nothing to send for a missing target or empty text.
        if (activity == null || text == null || text.isEmpty()) return false;
        var intent =
            processTextIntent(
                activity,
                text,
                !isActivityContext(context));
        // A missing or forbidden activity yields false instead of throwing.
        try {
            context.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException
                | SecurityException exception) {
            return false;
        }
    }

    /** Copy the selection to the clipboard. */
    void copy() {
        ((android.content.ClipboardManager)
                        host.getContext()
                            .getSystemService(
                                android.content.ClipboardManager.class))
            .setPrimaryClip(
                android.content.ClipData.newPlainText(null, text()));
        // The toolbar closes once the copy is done.
        hideToolbar();
    }

    /**
     * Refills activities in the same order as the added items, so order - PROCESS_TEXT_ORDER_START
     * indexes it; clearing first keeps the two aligned across repeated prepares.
     */
    private void populateProcessTextMenu(
            android.view.Menu menu,
            java.util.List<android.content.pm.ResolveInfo> activities) {
        activities.clear();
        // No handlers are offered for an empty selection.
        if (isEmpty()) return;
        var context = host.getContext();
        var manager = context.getPackageManager();
        if (manager == null) return;
        var list = processTextActivities(context);
        for (int i = 0; i < list.size(); i++) {
            var item = list.get(i);
            menu.add(
                    PROCESS_TEXT_GROUP,
                    android.view.Menu.NONE,
                    PROCESS_TEXT_ORDER_START + i,
                    item.loadLabel(manager))
                .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
            activities.add(item);
        }
    }

    /** Show copy, select all and installed text handlers. */
    void showToolbar() {
        // Does nothing without a selection or while a toolbar is already shown.
        if (start == null || toolbar != null) return;
        // Shared by the callbacks below; refilled on every create and prepare.
        var processTextInfos = new java.util.ArrayList<android.content.pm.ResolveInfo>();
        toolbar =
            host.startActionMode(
                new android.view.ActionMode.Callback2() {
                    @Override
                    public boolean onCreateActionMode(
                            android.view.ActionMode mode,
                            android.view.Menu menu
                    ) {
                        // Copy and select all with the framework's labels,
                        // then the text-processing apps.
                        menu.add(
                            0,
                            android.R.id.copy,
                            0,
                            17039361);
                        menu.add(
                            0,
                            android.R.id.selectAll,
                            1,
                            17039373);
                        populateProcessTextMenu(menu, processTextInfos);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(
                            android.view.ActionMode mode,
                            android.view.Menu menu
                    ) {
                        // Drops the old handler items before re-adding them, since the selection
                        // or installed apps may have changed; copy and select all stay.
                        menu.removeGroup(PROCESS_TEXT_GROUP);
                        populateProcessTextMenu(menu, processTextInfos);
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(
                            android.view.ActionMode mode,
                            android.view.MenuItem item
                    ) {
                        if (item.getItemId() == android.R.id.copy) {
                            copy();
                            return true;
                        }
                        if (item.getItemId() == android.R.id.selectAll) {
                            selectAll();
                            // Re-runs onPrepareActionMode so the handler items match the new
                            // selection.
                            mode.invalidate();
                            return true;
                        }
                        if (item.getGroupId() == PROCESS_TEXT_GROUP) {
                            int index =
                                item.getOrder() - PROCESS_TEXT_ORDER_START;
                            // Guards against an item whose order no longer maps into the current
                            // list.
                            if (index >= 0 && index < processTextInfos.size()
                            ) {
                                launchProcessText(
                                    host.getContext(),
                                    processTextInfos.get(index).activityInfo,
                                    text());
                                // Finishing calls onDestroyActionMode, which nulls toolbar because
                                // it is this mode.
                                mode.finish();
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(
                            android.view.ActionMode mode
                    ) {
                        // Only the current mode clears the field; hideToolbar and clear null it
                        // before finishing, so the check fails then.
                        if (toolbar == mode) toolbar = null;
                    }

                    @Override
                    public void onGetContentRect(
                            android.view.ActionMode mode,
                            View view,
                            android.graphics.Rect rect
                    ) {
                        if (start == null) return;
                        var begin = caret(start);
                        var finish = caret(end);
                        // The rect spans both carets horizontally, from the start line's top to
                        // the end line's bottom; +1 keeps a zero-width caret rect non-empty.
                        rect.set(
                            (int) Math.min(begin[0], finish[0]),
                            (int) begin[1],
                            (int) Math.max(begin[0], finish[0]) + 1,
                            (int) finish[2]);
                        // Across lines or texts, widen to the start box's left and the end box's
                        // right, since the text in between can fill those edges.
                        if (start.text != end.text || begin[1] != finish[1]) {
                            var box = boxes.get(start.text);
                            rect.left = Math.min(rect.left, box.left);
                            rect.right =
                                Math.max(rect.right, boxes.get(end.text).right);
                        }
                    }
                },
                android.view.ActionMode.TYPE_FLOATING);
    }

    private void hideToolbar() {
        if (toolbar == null) return;
        var finish = toolbar;
        // Clearing first makes the onDestroyActionMode check fail, so the field is not touched
        // twice.
        toolbar = null; // Clear first: finishing calls back into onDestroyActionMode.
        finish.finish();
    }

    /**
     * Empty only when both ends are the same point; a range across texts that covers no chars
     * still counts as non-empty.
     */
    boolean isEmpty() {
        return start == null
            || start.text == end.text && start.offset == end.offset;
    }
}
