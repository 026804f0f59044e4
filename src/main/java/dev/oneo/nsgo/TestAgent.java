/*
 * Runs test steps sent over a stream against the live view. handle reads a step id and a JSON
 * request, then posts the step to the main thread, where run dispatches on the request's op. The
 * helpers synthesize touches, pinches, wheel scrolls, keys and text; probe the view tree, window
 * insets, notifications and the engine; or capture the window. Each step ends in one
 * view.testReply carrying the id, an error string and a result string: synchronous steps reply
 * before run returns, and timed ones reply from their last posted callback. Scripted input is
 * bracketed by inputGate.enterScripted and leaveScripted, and modifiers held through heldKeys
 * carry over between steps.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs test steps against the live view: synthetic touches, keys and text, probes of the view
 * tree and window, and screenshots. Every step gets one reply through the view.
 */
final class TestAgent {

    /**
     * Nothing in this class reads either constant; they are names shared with the code that starts
     * or configures tests.
     */
    static final String EXTRA = "nsgo.test";
    static final String AUTOMATION_EXTRA = "nsgo.automation";

    /**
     * Adds the arguments and environment of a base64-encoded {@code {args, env}} object to the
     * process to be started. Unreadable input is logged and ignored.
     */
    static void apply(String encoded, ProcessBuilder builder) {
        // Decoding and parsing share one try. A bad base64 payload throws IllegalArgumentException
        // from Base64.decode, and bad JSON or a bad value throws JSONException. Either one stops
        // the rest of the seed after the warning is logged, and whatever was added to the builder
        // before the failure stays there.
        try {
            JSONObject seed =
                    new JSONObject(new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
            // A missing args array or env object is skipped, so a seed of {} leaves the builder
            // unchanged. Arguments are appended after the command already in the builder, in array
            // order.
            JSONArray args = seed.optJSONArray("args");
            for (int i = 0; args != null && i < args.length(); i++) {
                builder.command().add(args.getString(i));
            }
            JSONObject env = seed.optJSONObject("env");
            if (env != null) {
                Iterator<String> keys = env.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Map.put replaces an existing entry, so a seed key overrides an inherited
                    // environment variable of the same name.
                    builder.environment().put(key, env.getString(key));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.w("nsgo", "unreadable test: " + e);
        }
    }

    private final NsgoView view;
    /**
     * Main-thread handler. Every step, timed move, poll and retry in this class goes through it,
     * so all view access happens on the UI thread and in posting order.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Keeps keys pressed by key-down steps until their key-up steps. key() starts its meta state
     * from these modifiers, so a chord combines with keys that are still held.
     */
    private final HeldKeyAgent heldKeys = new HeldKeyAgent();
    /**
     * Holds the last blur dialog so the next blur step can dismiss it before showing its own;
     * nothing here clears the field.
     */
    private AlertDialog blurDialog;
    /** The parent the view was removed from, until it is returned. */
    private ViewGroup viewParent;

    TestAgent(NsgoView view) {
        this.view = view;
    }

    /** A shown dialog with the button and item ids a test can answer. */
    static final class Alert {
        final AlertDialog dialog;
        /**
         * answer() maps an answer index below buttons.length to the dialog button id at that
         * position. items holds, for each list row in row order, the answer index that selects
         * that row.
         */
        final int[] buttons;
        final int[] items;

        Alert(AlertDialog dialog, int[] buttons, int[] items) {
            this.dialog = dialog;
            this.buttons = buttons;
            this.items = items;
        }
    }

    /** Reads one step and runs it. */
    void handle(DataInputStream data) throws IOException {
        // The id and request are read here, on the caller's thread, before anything is posted, so
        // the stream is consumed in order. Only running the step moves to the main thread.
        int id = data.readInt();
        String request = Protocol.readString(data);
        // Steps run on the main thread. Every failure is replied so that no step goes unanswered.
        ui.post(() -> {
            try {
                // A malformed request already fails in the JSONObject constructor and is replied
                // like any other error. Exceptions thrown by callbacks that run posts later are
                // not inside this try, which is why those callbacks reply on their own.
                run(id, new JSONObject(request));
            } catch (Exception e) {
                view.testReply(id, e.toString(), "");
            }
        });
    }

    /**
     * Unwraps ContextWrapper layers from the view's context until an Activity appears, so a view
     * created with a wrapped context still finds its activity.
     */
    private Activity activity() {
        Context context = view.getContext();
        while ((context instanceof ContextWrapper) && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // The chain ends either at a non-wrapper or at a wrapper with no Activity beneath it, for
        // example an application context. This throws, and handle turns it into the step's error
        // reply.
        if (!(context instanceof Activity)) {
            throw new IllegalStateException("no activity shows the app");
        }
        return (Activity) context;
    }

    /**
     * Runs onMatch once the window focus equals expected, or onTimeout if it does not within
     * the timeout. Only one of them runs.
     */
    private void waitForWindowFocus(
            boolean expected, long timeoutMillis,
            Runnable onMatch, Runnable onTimeout) {
        // When focus already matches, onMatch runs synchronously and no listener or timeout is
        // installed at all.
        if (view.hasWindowFocus() == expected) {
            onMatch.run();
            return;
        }
        // Single-element arrays let the lambdas share and clear state that they cannot reassign.
        // settled makes sure that whichever comes first, the focus callback or the timeout, is the
        // only one that runs.
        boolean[] settled = {false};
        android.view.ViewTreeObserver audienceRef =
                view.getViewTreeObserver();
        android.view.ViewTreeObserver.OnWindowFocusChangeListener[] listenerRef =
                new android.view.ViewTreeObserver.OnWindowFocusChangeListener[1];
        Runnable[] timeoutRef = new Runnable[1];
        // Cleanup removes the listener through the view's current observer, and only when that
        // observer is alive, because removing from a dead ViewTreeObserver throws. It also cancels
        // the pending timeout, so nothing fires after a match.
        Runnable cleanup = () -> {
            if (listenerRef[0] != null) {
                android.view.ViewTreeObserver current = view.getViewTreeObserver();
                if (current.isAlive()) current.removeOnWindowFocusChangeListener(listenerRef[0]);
                listenerRef[0] = null;
            }
            if (timeoutRef[0] != null) {
                ui.removeCallbacks(timeoutRef[0]);
                timeoutRef[0] = null;
            }
        };
        Runnable onMatchOnce = () -> {
            if (settled[0]) return;
            settled[0] = true;
            cleanup.run();
            onMatch.run();
        };
        // The listener only posts. onMatch therefore runs after the focus dispatch has finished
        // rather than inside the observer callback, and onMatchOnce ignores a late or repeated
        // post once settled is set.
        listenerRef[0] = hasFocus -> {
            if (hasFocus == expected) ui.post(onMatchOnce);
        };
        // On timeout the focus is checked once more before giving up.
        timeoutRef[0] = () -> {
            if (settled[0]) return;
            settled[0] = true;
            cleanup.run();
            if (view.hasWindowFocus() == expected) onMatch.run();
            else onTimeout.run();
        };
        // If the captured observer is already dead, the listener is never added, and only the
        // final check in the timeout can still match.
        if (audienceRef.isAlive()) {
            audienceRef.addOnWindowFocusChangeListener(listenerRef[0]);
        }
        // Example: with 5_000 and no focus change, the timeout fires after five seconds, checks
        // hasWindowFocus once more, and calls onTimeout only if focus still differs from expected.
        ui.postDelayed(timeoutRef[0], timeoutMillis);
    }

    // Takes window focus away from the view with a real dialog, once the window has focus.
    private void blurWindow(int id) {
        // The step first waits up to five seconds for the window to hold focus, so the focus loss
        // that follows can be attributed to the dialog. If focus never arrives, the step replies
        // with the attached and focus state.
        waitForWindowFocus(true, 5_000,
                () -> {
                    try {
                        // A repeated blur step dismisses the previous blur dialog before showing
                        // the new one, so blur dialogs do not stack.
                        if (blurDialog != null) blurDialog.dismiss();
                        AlertDialog dialog =
                                new AlertDialog.Builder(activity()).setMessage("blur").create();
                        blurDialog = dialog;
                        dialog.show();
                        // The second wait has its own five-second limit. Success is replied
                        // through view.whenKeysIdle, the same way the key steps reply, rather than
                        // at once.
                        waitForWindowFocus(false, 5_000,
                                () -> view.whenKeysIdle(() -> view.testReply(id, "", "")),
                                () -> view.testReply(
                                        id,
                                        "blur dialog did not take window focus (showing="
                                                + dialog.isShowing() + ", hasFocus="
                                                + view.hasWindowFocus() + ")",
                                        ""));
                    } catch (Exception e) {
                        // This body runs from a callback outside handle's try. Failures here,
                        // including a missing activity from activity(), must be replied directly
                        // or the step would go unanswered.
                        view.testReply(id, e.toString(), "");
                    }
                },
                () -> view.testReply(
                        id,
                        "window never gained focus before blur (attached="
                                + view.isAttachedToWindow() + ", hasFocus="
                                + view.hasWindowFocus() + ")",
                        ""));
    }

    /**
     * Adds the layout and font metrics of every view in the subtree whose testID or text matches
     * the query, in density-independent pixels relative to the root view.
     */
    private void viewMetrics(View child, JSONObject query, int[] windowOrigin,
            JSONArray results) throws JSONException {
        // getTag must be a String equal to testID for a match. For TextViews an equal text also
        // matches, and either test is enough. A query with neither key matches nothing but still
        // walks the whole tree.
        boolean match = query.has("testID") && query.getString("testID").equals(child.getTag());
        if (query.has("text") && child instanceof TextView) {
            // contentEquals compares characters only, so a styled or spanned text matches its
            // plain string.
            match |= query.getString("text").contentEquals(((TextView) child).getText());
        }
        if (match) {
            int[] location = new int[2];
            child.getLocationInWindow(location);
            float density = view.density();
            // The effective alpha is the product of the view's alpha and every ancestor's. For
            // example, 0.5 inside a 0.5 parent reports 0.25.
            float alpha = child.getAlpha();
            Object ancestor = child.getParent();
            while (ancestor instanceof View) {
                alpha *= ((View) ancestor).getAlpha();
                ancestor = ((View) ancestor).getParent();
            }
            Rect clip = new Rect();
            child.getGlobalVisibleRect(clip);
            // Positions come from window coordinates minus the root view's windowOrigin, divided
            // by density. For example, a child at window x 300 under a root at x 60 with density 2
            // reports x 120. Sizes and paddings are divided the same way.
            JSONObject metrics =
                    new JSONObject()
                            .put("direction", child.getLayoutDirection())
                            .put("rootDirection", view.getLayoutDirection())
                            .put(
                                    "rtlSupported",
                                    (view.getContext().getApplicationInfo().flags
                                                    & android.content.pm.ApplicationInfo
                                                            .FLAG_SUPPORTS_RTL)
                                            != 0)
                            // How much of the box's height is visible on screen.
                            .put("visibleHeight", clip.height() / density)
                            .put("x", (location[0] - windowOrigin[0]) / density)
                            .put("y", (location[1] - windowOrigin[1]) / density)
                            .put("width", child.getWidth() / density)
                            .put("height", child.getHeight() / density)
                            .put("alpha", alpha)
                            .put("visible", child.isShown())
                            .put("paddingBottom", child.getPaddingBottom() / density)
                            .put("paddingTop", child.getPaddingTop() / density);
            if (child instanceof TextView) {
                // Text size is converted from pixels to scaled pixels through scaledDensity, so it
                // follows the user's font scale. For example, 42 px at scaledDensity 2.625 reports
                // 16.
                TextView text = (TextView) child;
                android.graphics.Typeface typeface = text.getTypeface();
                // In scaled pixels.
                metrics.put(
                                "size",
                                text.getTextSize() / child.getResources().getDisplayMetrics().scaledDensity)
                        .put("weight", typeface.getWeight())
                        .put("italic", typeface.isItalic());
                if (query.has("family")) {
                    // Whether the typeface is the requested family at the same weight and style.
                    android.graphics.Typeface expected =
                            android.graphics.Typeface.create(
                                    android.graphics.Typeface.create(
                                            query.getString("family"), android.graphics.Typeface.NORMAL),
                                    typeface.getWeight(),
                                    typeface.isItalic());
                    // expected is the requested family rebuilt with the actual weight and italic
                    // flag. A false familyMatches therefore points at the family, not at weight or
                    // style.
                    metrics.put("familyMatches", typeface.equals(expected));
                }
            }
            results.put(metrics);
        }
        // The recursion continues below a match, so nested matches are all reported, in
        // depth-first pre-order.
        if (child instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) child;
            for (int i = 0; i < group.getChildCount(); i++) {
                viewMetrics(group.getChildAt(i), query, windowOrigin, results);
            }
        }
    }

    /** A point in density-independent pixels relative to the view, in window pixels. */
    private float[] window(double x, double y) {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        float density = view.density();
        // Converts dp relative to the view into window pixels. Example: at density 3 with the view
        // at window (0, 200), the point (10, 20) becomes (30, 260).
        return new float[] {
            origin[0] + (float) x * density, origin[1] + (float) y * density
        };
    }

    private void run(int id, JSONObject request) throws Exception {
        // Each case either replies before it returns, or schedules callbacks that reply later. An
        // exception thrown directly in a case reaches handle and becomes the error reply, so a
        // case must not reply and then throw.
        switch (request.getString("op")) {
            case "live-action-intents":
                // Whether two live-update actions resolve to the same broadcast PendingIntent.
                Context liveActionContext = view.getContext();
                PendingIntent liveActionFirst =
                        LiveUpdates.press(
                                liveActionContext,
                                activity(),
                                request.getString("owner"),
                                request.getString("first"),
                                request.getString("action"),
                                null);
                PendingIntent liveActionSecond =
                        LiveUpdates.press(
                                liveActionContext,
                                activity(),
                                request.getString("otherOwner"),
                                request.getString("second"),
                                request.getString("otherAction"),
                                null);
                // Both intents have to be broadcasts before their equality means anything.
                // PendingIntent.equals is true when both stand for the same operation from the
                // same package, so true means the system treats the two actions as one intent.
                if (!liveActionFirst.isBroadcast() || !liveActionSecond.isBroadcast()) {
                    throw new IllegalStateException("action is not a broadcast");
                }
                view.testReply(
                        id,
                        "",
                        Boolean.toString(liveActionFirst.equals(liveActionSecond)));
                break;
            case "notification-intents":
                // Whether two notification presses resolve to the same PendingIntent; a launcher
                // press has no activity.
                Context applicationContext = view.getContext();
                // activity() is called only for a non-launcher press, so the launcher case works
                // even when no activity shows the view.
                Activity pressActivity =
                        request.optBoolean("launcher") ? null : activity();
                PendingIntent first =
                        Notifications.pressIntent(
                                applicationContext, pressActivity, request.getString("first"));
                PendingIntent second =
                        Notifications.pressIntent(
                                applicationContext, pressActivity, request.getString("second"));
                view.testReply(id, "", Boolean.toString(first.equals(second)));
                break;
            case "press":
                {
                    // A tap held for `hold` ms plus 50, with optional modifier keys.
                    float[] press = window(request.getDouble("x"), request.getDouble("y"));
                    // Example: a hold of 200 keeps the finger down for 250 ms. A missing or
                    // negative hold gives the 50 ms minimum.
                    long hold = Math.max(request.optLong("hold"), 0) + 50;
                    long downAt = SystemClock.uptimeMillis();
                    JSONObject modifiers = request.optJSONObject("modifiers");
                    // Each modifier sets both the generic flag and the left-side flag, while
                    // Platform sets only META_META_ON. The mapping matches metaOf.
                    int metaState = 0;
                    if (modifiers != null) {
                        if (modifiers.optBoolean("Control")) metaState |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
                        if (modifiers.optBoolean("Shift")) metaState |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
                        if (modifiers.optBoolean("Alt")) metaState |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
                        if (modifiers.optBoolean("Platform")) metaState |= KeyEvent.META_META_ON;
                    }
                    final int meta = metaState;
                    // DOWN goes out at once. UP reuses downAt, so the pair forms one gesture whose
                    // length is the posted delay.
                    touch(downAt, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, press, meta);
                    ui.postDelayed(
                            () -> {
                                touch(
                                        downAt,
                                        SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_UP,
                                        press,
                                        meta);
                                // The reply is posted one more turn, so it comes after any work
                                // the UP queued on the main thread without a delay.
                                ui.post(() -> view.testReply(id, "", ""));
                            },
                            hold);
                }
                break;
            case "drag":
            case "swipe":
                {
                    // One finger along the whole path; a drag rests at the end before lifting.
                    JSONArray pathSpec = request.getJSONArray("path");
                    List<float[]> path = new ArrayList<>();
                    for (int i = 0; i < pathSpec.length(); i++) {
                        JSONObject point = pathSpec.getJSONObject(i);
                        // Path points use capital X and Y keys, unlike the lowercase x and y of
                        // the other steps.
                        path.add(window(point.getDouble("X"), point.getDouble("Y")));
                    }
                    // Only drag passes pressure, which adds a rest at the end. A swipe lifts right
                    // after its last move, while the finger is still moving.
                    finger(id, path, request.getString("op").equals("drag"));
                    break;
                }
            case "scroll-ready":
                {
                    // Whether the scroll view under the point can still scroll forward.
                    View under = scrollAt(view, window(request.getDouble("x"), request.getDouble("y")));
                    // scrollAt takes window pixels, hence the conversion. Only the forward
                    // direction is checked on each axis, so no scroller, or one already at its end
                    // on both axes, gives false.
                    view.testReply(
                            id,
                            "",
                            Boolean.toString(
                                    under != null
                                            && (under.canScrollHorizontally(1)
                                                    || under.canScrollVertically(1))));
                    break;
                }
            case "hold-scroll":
                {
                    // Holds a finger still for 20 frames and replies how far the scroll view
                    // under it drifted meanwhile.
                    float[] point = window(request.getDouble("x"), request.getDouble("y"));
                    // The point has to land on a Scrolling.Scroller. Otherwise the step fails
                    // before any touch is sent.
                    View scroller = scrollAt(view, point);
                    if (scroller == null) {
                        throw new IllegalArgumentException("no scroll view under the finger");
                    }
                    long downAt = SystemClock.uptimeMillis();
                    touch(downAt, MotionEvent.ACTION_DOWN, point);
                    // The offsets are read right after DOWN, so drift measures only movement while
                    // the finger rests.
                    int startX = scroller.getScrollX();
                    int startY = scroller.getScrollY();
                    scroller.postOnAnimation(
                            new Runnable() {
                                int frames;
                                int drift;

                                @Override
                                public void run() {
                                    // drift keeps the largest distance from the start seen on any
                                    // frame, taking the larger of the x and y distances. For
                                    // example, offsets that move 3 px and then back to 1 px report
                                    // 3.
                                    drift =
                                            Math.max(
                                                    drift,
                                                    Math.max(
                                                            Math.abs(scroller.getScrollX() - startX),
                                                            Math.abs(scroller.getScrollY() - startY)));
                                    // Each frame posts itself again until 20 checks are done, and
                                    // only then lifts the finger. The reply therefore comes about
                                    // 20 frames after DOWN.
                                    if (++frames < 20) scroller.postOnAnimation(this);
                                    else {
                                        touch(downAt, MotionEvent.ACTION_UP, point);
                                        int result = drift;
                                        // Replies after the UP has been handled.
                                        scroller.post(() -> view.testReply(id, "", Integer.toString(result)));
                                    }
                                }
                            });
                }
                break;
            case "scroll":
                {
                    // A finger drag that moves the content by dx, dy.
                    float[] from = window(request.getDouble("x"), request.getDouble("y"));
                    // deltaPx holds the density, because dx and dy are in dp. The finger moves
                    // opposite to the delta, as dragging content up scrolls it down. For example,
                    // dy 100 at density 2 moves the finger from y to y minus 200 px.
                    float deltaPx = view.density();
                    float[] to = {
                        from[0] - (float) request.getDouble("dx") * deltaPx,
                        from[1] - (float) request.getDouble("dy") * deltaPx
                    };
                    List<float[]> path = new ArrayList<>();
                    path.add(from);
                    path.add(to);
                    // This runs as a drag, so the finger rests at the target before lifting, like
                    // the drag step.
                    finger(id, path, true);
                    break;
                }
            case "wheel":
                // A mouse wheel or touchpad scroll, optionally as a timed series of steps.
                wheel(id, request);
                break;
            case "pinch":
                // Given scales pinch through them; otherwise from one span to another.
                if (request.optJSONArray("scales") != null) {
                    // A present scales array, even an empty one, selects pinchScales with a centre
                    // taken from x and y. Without it, pinch reads its centre, spans and step count
                    // from the request itself.
                    float[] scales =
                            new float[request.getJSONArray("scales").length()];
                    for (int i = 0; i < scales.length; i++) {
                        scales[i] = (float) request.getJSONArray("scales").getDouble(i);
                    }
                    pinchScales(
                            id,
                            window(request.getDouble("x"), request.getDouble("y")),
                            scales);
                    break;
                }
                pinch(id, request);
                break;
            case "type":
                // type dispatches every event inline, so the reply can follow immediately.
                type(request.getString("text"));
                view.testReply(id, "", "");
                break;
            case "compose":
            case "commit":
                // Composing text, or committed text, through the focused input connection.
                compose(request.getString("text"), request.getString("op").equals("commit"));
                view.testReply(id, "", "");
                break;
            case "key":
                key(request.getString("key"));
                // The reply is deferred to view.whenKeysIdle instead of being sent at once.
                view.whenKeysIdle(() -> view.testReply(id, "", ""));
                break;
            case "key-down":
            case "key-up":
                // Held keys stay down between steps.
                heldKeys.key(
                        activity(),
                        view.inputGate,
                        request.getString("key"),
                        request.getString("op").equals("key-down"));
                view.whenKeysIdle(() -> view.testReply(id, "", ""));
                break;
            case "key-code-down":
            case "key-code-up":
                // A raw key code and scan code; without a key code the key's name gives one.
                String logicalKey = request.getString("key");
                // A keycode of 0, or no keycode, makes the lowercase key name go through keyCode,
                // which throws for names it does not know. The scan code is always required.
                int key = request.optInt("keycode", 0);
                if (key == 0) {
                    key = keyCode(logicalKey.toLowerCase());
                }
                heldKeys.key(
                        activity(),
                        view.inputGate,
                        key,
                        request.getInt("scan"),
                        logicalKey,
                        request.getString("op").equals("key-code-down"));
                view.whenKeysIdle(() -> view.testReply(id, "", ""));
                break;
            case "blur-window":
                blurWindow(id);
                break;
            case "select-range":
                {
                    // Sets the selection through the focused field's own input connection.
                    if (!(activity().getCurrentFocus() instanceof InputField)) {
                        throw new IllegalStateException("no text field has the keyboard focus");
                    }
                    // Only an InputField counts as focused. Any other focused view, or none, fails
                    // the step before a connection is made.
                    InputField field = (InputField) activity().getCurrentFocus();
                    // The connection comes fresh from the field itself, with an empty EditorInfo.
                    // A null connection fails the step, and so does setSelection returning false.
                    android.view.inputmethod.InputConnection connection =
                            field.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
                    if (connection == null
                            || !connection.setSelection(
                                    request.getInt("start"), request.getInt("end"))) {
                        throw new IllegalStateException("the focused field refused its native selection");
                    }
                    // Start and End are read back from the field after the change, not echoed from
                    // the request.
                    view.testReply(
                            id,
                            "",
                            new JSONObject()
                                    .put("Start", field.getSelectionStart())
                                    .put("End", field.getSelectionEnd())
                                    .toString());
                    break;
                }
            case "copy-selection":
                {
                    // Copies the view's native text selection.
                    Selection selection = (Selection) field(view, "selection");
                    // selection is a private field of the view, read by reflection through
                    // field(). A missing field throws NoSuchFieldException, and a null or empty
                    // selection fails the step.
                    if (selection == null || selection.isEmpty()) {
                        throw new IllegalStateException("no native text selection");
                    }
                    selection.copy();
                    view.testReply(id, "", "");
                    break;
                }
            case "editor-action":
                {
                    // The focused field's editor action, or a hardware Enter when asked for.
                    View focus = activity().getCurrentFocus();
                    android.view.inputmethod.EditorInfo info =
                            new android.view.inputmethod.EditorInfo();
                    // onCreateInputConnection fills info. Its imeOptions then choose which editor
                    // action runs, and a connection is required even when a hardware Enter is
                    // requested.
                    android.view.inputmethod.InputConnection connection =
                            focus == null ? null : focus.onCreateInputConnection(info);
                    if (connection == null) throw new IllegalStateException("no focused input connection");
                    // Scripted input is bracketed so the view can tell it from user input.
                    // leaveScripted sits in finally, so a throwing dispatch still closes the
                    // bracket.
                    view.inputGate.enterScripted();
                    try {
                        if (request.optBoolean("hardware")) {
                            long t = SystemClock.uptimeMillis();
                            int hardwareMeta = request.optBoolean("shift") ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0;
                            // The hardware Enter goes straight to the focused view, not through
                            // the activity, as a down and an up sharing one timestamp. Shift adds
                            // both shift flags.
                            focus.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, hardwareMeta));
                            focus.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, hardwareMeta));
                        } else {
                            // IME_MASK_ACTION keeps only the action bits of imeOptions and drops
                            // any flags set alongside them.
                            connection.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
                        }
                    } finally {
                        view.inputGate.leaveScripted();
                    }
                    view.testReply(id, "", "");
                    break;
                }
            case "back":
                // The system back, through the view's own handling.
                view.inputGate.enterScripted();
                try {
                    // view.back runs inside the same scripted bracket as the other synthetic
                    // input; the reply follows once it returns.
                    view.back();
                } finally {
                    view.inputGate.leaveScripted();
                }
                view.testReply(id, "", "");
                break;
            case "answer":
                // Answers an alert as its user would press it; a negative index cancels it.
                int alertId = request.getInt("id");
                view.inputGate.enterScripted();
                try {
                    // answer throws for an unknown alert id or for an index with no action, and
                    // the finally still closes the bracket.
                    answer(alertId, request.getInt("index"));
                } finally {
                    view.inputGate.leaveScripted();
                }
                // Waits up to two seconds for the alert to close before replying.
                long answerDeadline = SystemClock.uptimeMillis() + 2_000;
                // poll keeps itself in an array so the lambda can post itself again every 16 ms.
                // Example: an alert that closes after 50 ms gets its reply on the first check at
                // or after 50 ms. One that never closes still gets a success reply after two
                // seconds.
                Runnable[] poll = new Runnable[1];
                poll[0] =
                        () -> {
                            if (view.alerts.get(alertId) == null || SystemClock.uptimeMillis() >= answerDeadline) {
                                view.testReply(id, "", "");
                            } else {
                                ui.postDelayed(poll[0], 16);
                            }
                        };
                ui.post(poll[0]);
                break;
            case "select-tab":
                view.inputGate.enterScripted();
                try {
                    view.selectTestTab(request.getInt("id"), request.getInt("index"));
                } finally {
                    view.inputGate.leaveScripted();
                }
                view.testReply(id, "", "");
                break;
            case "recreate-activity":
                // recreate rebuilds the activity after this call returns, so the reply goes out
                // before the new activity exists.
                activity().recreate();
                view.testReply(id, "", "");
                break;
            case "recording-probe":
                {
                    // Open recording files, the recording notification, memory use and visibility.
                    int recordingLeaks = 0;
                    // getCanonicalPath resolves symlinks, so the prefix compares against what the
                    // descriptor links resolve to. The trailing slash keeps a sibling directory
                    // whose name starts with recordings from matching.
                    String prefix =
                            new File(view.getContext().getFilesDir(), "recordings")
                                            .getCanonicalPath()
                                    + "/";
                    // Each entry of /proc/self/fd is a link to one open file of this process.
                    // listFiles returns null when the directory cannot be read, which leaves the
                    // count at 0.
                    File[] descriptors = new File("/proc/self/fd").listFiles();
                    if (descriptors != null) {
                        for (File descriptor : descriptors) {
                            // A descriptor that closes during the loop, or cannot be resolved,
                            // throws IOException and is skipped rather than failing the step.
                            try {
                                if (descriptor.getCanonicalPath().startsWith(prefix)) recordingLeaks++;
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    boolean foregroundServiceNotification = false;
                    for (android.service.notification.StatusBarNotification notification :
                            ((android.app.NotificationManager)
                                            view.getContext().getSystemService(
                                                    android.app.NotificationManager.class))
                                    .getActiveNotifications()) {
                        // Only the channel id of each active notification is compared; which
                        // notification it is does not matter.
                        if ("nsgo.recording".equals(notification.getNotification().getChannelId())) {
                            foregroundServiceNotification = true;
                        }
                    }
                    // Debug.getPss reports the process's proportional set size in kilobytes.
                    // visible tests the decor view's window visibility, not the view itself.
                    view.testReply(
                            id,
                            "",
                            new JSONObject()
                                    .put("notification", foregroundServiceNotification)
                                    .put("descriptors", recordingLeaks)
                                    .put("pssKB", android.os.Debug.getPss())
                                    .put("visible", activity().getWindow().getDecorView().getWindowVisibility()
                                            == View.VISIBLE)
                                    .toString());
                    break;
                }
            case "system-bars":
                // systemBars returns an empty string before API 30 and {} while insets or the
                // controller are missing, so the reply is not always a full object.
                view.testReply(id, "", systemBars());
                break;
            case "view-metrics":
                // Every view whose testID or text matches, as Android laid it out.
                JSONArray results = new JSONArray();
                int[] windowOrigin = new int[2];
                view.getLocationInWindow(windowOrigin);
                // The search starts at the view itself, so the root can match too. Coordinates are
                // relative to the root's own window position.
                viewMetrics(view, request, windowOrigin, results);
                view.testReply(id, "", results.toString());
                break;
            case "tab-badge":
                view.testReply(id, "", tabBadge(request.getInt("index")));
                break;
            case "text-cache-surface":
                {
                    // engine is a private field of the view, read by reflection. Its text object
                    // registers a surface id with a density, or removes it.
                    Object engine = field(view, "engine");
                    if (request.optBoolean("remove")) {
                        ((NsgoEngine) engine).text.removeSurface(request.getInt("surface"));
                    } else {
                        ((NsgoEngine) engine)
                                .text.registerSurface(
                                        request.getInt("surface"), (float) request.getDouble("density"));
                    }
                    view.testReply(id, "", "");
                    break;
                }
            case "text-cache-engine-close":
                {
                    // A separate engine on the application context is used, so destroying it
                    // leaves the view's engine untouched.
                    NsgoEngine engine = new NsgoEngine(view.getContext().getApplicationContext());
                    // The same prepared request is sent twice: once to a live engine and once
                    // after it is destroyed.
                    byte[] prepare = Base64.decode(request.getString("request"), Base64.DEFAULT);
                    try {
                        byte[] reply = engine.text.request(prepare);
                        // The first reply must have at least ten bytes with 0 at index 9, and the
                        // reply after destruction must have 1 there. A shorter reply fails either
                        // check.
                        if (reply.length < 10 || reply[9] != 0) {
                            throw new IllegalStateException("isolated prepare failed");
                        }
                        // A destroyed engine, even destroyed twice, must keep no text.
                        engine.destroy();
                        engine.destroy();
                        // Surface 0 is registered on the destroyed engine before the second
                        // request is sent.
                        engine.text.registerSurface(0, view.density());
                        reply = engine.text.request(prepare);
                        if (reply.length < 10 || reply[9] != 1) {
                            throw new IllegalStateException("destroyed engine retained text");
                        }
                    } finally {
                        // The finally destroys the engine once more, so a failed check still
                        // releases it. Repeated destroy calls are exercised above.
                        engine.destroy();
                    }
                    view.testReply(id, "", "");
                    break;
                }
            case "screenshot":
                // Three retries after the first attempt, so at most four copies are requested.
                screenshot(id, 3);
                break;
            case "signature":
                // A hash of focus and layout: it changes while something still moves.
                view.testReply(id, "", signature());
                break;
            case "canvas-images":
                view.testReply(
                        id,
                        "",
                        new JSONObject()
                                .put("count", view.canvasImages.size())
                                .put("ready", view.canvasImages.ready(request.getString("key")))
                                .toString());
                break;
            case "detach-view":
                view.detachFromEngine();
                // The reply is the state just after detaching, gathered by reflection in
                // viewState.
                view.testReply(id, "", viewState().toString());
                break;
            case "reattach-view":
                // Reattaches to the engine that the view's private engine field still holds.
                view.attachToEngine((NsgoEngine) field(view, "engine"));
                view.testReply(id, "", "");
                break;
            case "background-video-playback":
                {
                    boolean enabled = request.getBoolean("enabled");
                    // With hostOwned set, ownsEngine is cleared only for this call and restored
                    // afterwards.
                    if (request.optBoolean("hostOwned")) {
                        asHostOwned(() -> view.setBackgroundVideoPlaybackEnabled(enabled));
                    } else {
                        view.setBackgroundVideoPlaybackEnabled(enabled);
                    }
                    view.testReply(id, "", "");
                    break;
                }
            case "view-visibility":
                view.setVisibility(request.getBoolean("visible") ? View.VISIBLE : View.INVISIBLE);
                view.testReply(id, "", "");
                break;
            case "remove-view-from-window":
                // Removes the view from its window as its host would.
                if (!view.isAttachedToWindow()) throw new IllegalStateException("view has no window");
                // The parent is kept for return-view-to-window. The cast throws if the parent is
                // not a ViewGroup.
                viewParent = (ViewGroup) view.getParent();
                // The removal runs with ownsEngine cleared. The check after it requires removeView
                // to detach the view synchronously.
                asHostOwned(() -> viewParent.removeView(view));
                if (view.isAttachedToWindow()) throw new IllegalStateException("view still has a window");
                view.testReply(id, "", "");
                break;
            // Needs a preceding remove-view-from-window. Otherwise viewParent is null, the step
            // throws, and handle replies the exception. Clearing viewParent afterwards makes a
            // second return fail the same way.
            case "return-view-to-window":
                // Puts a removed view back into its parent.
                viewParent.addView(view);
                viewParent = null;
                view.testReply(id, "", "");
                break;
            case "widget-pin":
                // Whether the system accepted the request to pin a widget.
                view.testReply(
                        id, "", Boolean.toString(AppWidgets.pin(activity(), request.getString("kind"))));
                break;
            case "widget-probe":
                view.testReply(
                        id,
                        "",
                        AppWidgets.probe(activity(), request.getString("kind")).toString());
                break;
            case "view-state":
                view.testReply(id, "", viewState().toString());
                break;
            default:
                // An unknown op throws, and handle replies it with the whole request in the
                // message.
                throw new IllegalArgumentException("unknown step " + request);
        }
    }

    /**
     * Walks from the runtime class up through its superclasses, so a private field declared in a
     * base class is found. The most derived declaration of the name wins, and a null value is
     * returned as null, which callers treat as absent.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field found = type.getDeclaredField(name);
                found.setAccessible(true);
                return found.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name + " in " + owner.getClass().getName());
    }

    /** Runs an operation with the view's ownsEngine flag cleared, as if its host owned the engine. */
    private void asHostOwned(Runnable operation) throws Exception {
        // setAccessible opens the private flag for reading and writing. The previous value is
        // restored in finally, even when the operation throws.
        java.lang.reflect.Field owner = NsgoView.class.getDeclaredField("ownsEngine");
        owner.setAccessible(true);
        boolean previous = owner.getBoolean(view);
        owner.setBoolean(view, false);
        try {
            operation.run();
        } finally {
            owner.setBoolean(view, previous);
        }
    }

    private JSONObject viewState() throws Exception {
        // Each entry of the private nodes map must declare text, field and canvas fields, or
        // field() throws. Only String texts and EditText contents are collected, and a node counts
        // as a drawing when its canvas has non-null ops.
        SparseArray<?> nodes = (SparseArray<?>) field(view, "nodes");
        JSONArray texts = new JSONArray();
        JSONArray inputs = new JSONArray();
        int drawings = 0;
        for (int index = 0; index < nodes.size(); index++) {
            Object node = nodes.valueAt(index);
            Object text = field(node, "text");
            if (text instanceof String) texts.put(text);
            Object input = field(node, "field");
            if (input instanceof EditText) inputs.put(((EditText) input).getText().toString());
            Object canvas = field(node, "canvas");
            if (canvas != null && field(canvas, "ops") != null) drawings++;
        }
        Object engine = field(view, "engine");
        // alive is false when the view has no engine. displayHolds is reported as the size of the
        // view's private set.
        return new JSONObject()
                .put("nodes", nodes.size())
                .put("children", view.getChildCount())
                .put("alive", engine != null && ((NsgoEngine) engine).isAlive())
                .put("text", texts)
                .put("inputs", inputs)
                .put("drawings", drawings)
                .put("awake", view.getKeepScreenOn())
                .put("displayHolds", ((java.util.Set<?>) field(view, "displayHolds")).size());
    }

    /**
     * Shorthand for a single-finger event at the current time with no meta state.
     */
    private void touch(long downAt, int action, float[] point) {
        touch(downAt, SystemClock.uptimeMillis(), action, point, 0);
    }

    /**
     * Shorthand with an explicit event time, used when moves are scheduled ahead and their times
     * must follow the schedule.
     */
    private void touch(long downAt, long eventAt, int action, float[] point) {
        touch(downAt, eventAt, action, point, 0);
    }

    /**
     * Every synthetic touch is dispatched through the activity, so the whole window's dispatch
     * runs as it would for real input, inside the scripted bracket.
     */
    private void touch(long downAt, long eventAt, int action, float[] point, int metaState) {
        view.inputGate.enterScripted();
        try {
            MotionEvent event =
                    MotionEvent.obtain(
                            downAt, eventAt, action, point[0], point[1], metaState);
            // Marks the event as coming from a touchscreen, the way a finger's event would.
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            activity().dispatchTouchEvent(event);
            event.recycle();
        } finally {
            view.inputGate.leaveScripted();
        }
    }

    /**
     * One finger along the path, moving about every 10 px at 16 ms intervals; with pressure it
     * rests on the last point for six more moves before lifting.
     */
    private void finger(int id, List<float[]> path, boolean pressure) {
        // An empty path is refused with an error reply. A single point gives a tap there, because
        // no legs add waypoints; with pressure it rests for six moves first.
        if (path.isEmpty()) {
            view.testReply(id, "an empty drag", "");
            return;
        }
        long downAt = SystemClock.uptimeMillis();
        // Each leg is split into steps of at most 10 px rather than crossed in one move.
        List<float[]> waypoints = new ArrayList<>();
        // step is 10 dp in pixels. Example: a leg of 45 px at density 2 (step 20) gives 45 / 20 =
        // 2, plus 1, so 3 moves of 15 px. A zero-length leg still gets one move.
        float step = 10f * view.density();
        for (int leg = 1; leg < path.size(); leg++) {
            float[] from = path.get(leg - 1);
            float[] to = path.get(leg);
            int stepsPerLeg =
                    (int)
                                    (Math.max(
                                                    Math.abs(to[0] - from[0]),
                                                    Math.abs(to[1] - from[1]))
                                            / step)
                            + 1;
            // s starts at 1 because each leg's start is already the DOWN point or the end of the
            // previous leg. Only the end of each step is added.
            for (int s = 1; s <= stepsPerLeg; s++) {
                float fraction = (float) s / stepsPerLeg;
                waypoints.add(
                        new float[] {
                            from[0] + (to[0] - from[0]) * fraction,
                            from[1] + (to[1] - from[1]) * fraction
                        });
            }
        }
        float[] release = path.get(path.size() - 1);
        // The same release array is added six times; the scheduled moves only read it.
        if (pressure) for (int i = 0; i < 6; i++) waypoints.add(release);
        touch(downAt, MotionEvent.ACTION_DOWN, path.get(0));
        // The first move comes 100 ms after DOWN and then one every 16 ms, with event times
        // matching the delays so the gesture's speed follows the schedule. Example: three
        // waypoints move at 100, 116 and 132 ms, and the finger lifts at 148.
        long at = 100;
        for (float[] point : waypoints) {
            long eventAt = downAt + at;
            ui.postDelayed(
                    () -> touch(downAt, eventAt, MotionEvent.ACTION_MOVE, point), at);
            at += 16;
        }
        // UP comes 16 ms after the last move, at the last path point, and the reply follows it in
        // the same callback.
        long upAt = downAt + at;
        ui.postDelayed(
                () -> {
                    touch(downAt, upAt, MotionEvent.ACTION_UP, release);
                    view.testReply(id, "", "");
                },
                at);
    }

    /**
     * A wheel scroll: ACTION_SCROLL with AXIS_HSCROLL = h and AXIS_VSCROLL = v, from a mouse, or
     * from a touchpad when `touchpad` is set. `modifiers` sets the meta state. `steps` sends a
     * series of such events, each with its own deltas and its gap `dt` to the next one.
     */
    private void wheel(int id, JSONObject request) throws Exception {
        // The point is converted once and shared by every event. Touchpad replaces the mouse
        // source only when the flag is set.
        float[] at = window(request.getDouble("x"), request.getDouble("y"));
        int source =
                request.optBoolean("touchpad")
                        ? InputDevice.SOURCE_TOUCHPAD
                        : InputDevice.SOURCE_MOUSE;
        int metaState = metaOf(request.optJSONObject("modifiers"));
        JSONArray steps = request.optJSONArray("steps");
        // Without steps, one event with h and v, each defaulting to 0, is sent at once and the
        // step replies synchronously.
        if (steps == null) {
            dispatchScroll(
                    SystemClock.uptimeMillis(),
                    at,
                    source,
                    (float) request.optDouble("h", 0),
                    (float) request.optDouble("v", 0),
                    metaState);
            view.testReply(id, "", "");
            return;
        }
        long base = SystemClock.uptimeMillis();
        long at0 = 0;
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            float h = (float) step.optDouble("h", 0);
            float v = (float) step.optDouble("v", 0);
            // Each event's time is base plus its scheduled delay, so event times and dispatch
            // delays agree.
            long eventAt = base + at0;
            boolean last = i == steps.length() - 1;
            ui.postDelayed(
                    () -> {
                        dispatchScroll(eventAt, at, source, h, v, metaState);
                        if (last) view.testReply(id, "", "");
                    },
                    at0);
            // Each step fires at the sum of the earlier steps' dt values, where dt defaults to 16
            // and is at least 1. Example: dts of 10, 0 and 40 schedule events at 0, 10 and 11 ms.
            // The reply goes out with the last event.
            at0 += Math.max(step.optLong("dt", 16), 1);
        }
        // An empty series sends nothing and replies at once.
        if (steps.length() == 0) view.testReply(id, "", "");
    }

    private void dispatchScroll(
            long time, float[] at, int source, float h, float v, int metaState) {
        // The single pointer always has the mouse tool type; the source argument alone tells mouse
        // from touchpad. The scroll deltas travel in the HSCROLL and VSCROLL axis values of this
        // pointer.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = at[0];
        coords[0].y = at[1];
        coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, h);
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, v);
        // Down time and event time are both time, a single moment with no gesture start. The
        // remaining arguments give one pointer, no buttons, precisions of 1, device 0, no edge
        // flags, the chosen source and no flags.
        MotionEvent event =
                MotionEvent.obtain(
                        time,
                        time,
                        MotionEvent.ACTION_SCROLL,
                        1,
                        properties,
                        coords,
                        metaState,
                        0,
                        1,
                        1,
                        0,
                        0,
                        source,
                        0);
        // Scroll events take the generic motion path rather than dispatchTouchEvent.
        activity().dispatchGenericMotionEvent(event);
        event.recycle();
    }

    /**
     * Two fingers on a horizontal line through the point, their span going from `from` to `to`
     * density-independent pixels in `steps` moves.
     */
    private void pinch(int id, JSONObject request) throws Exception {
        float[] centre = window(request.getDouble("x"), request.getDouble("y"));
        float density = view.density();
        // from defaults to 40 dp and to to 120 dp, so by default the fingers spread apart. At
        // density 2 the half span grows from 40 to 120 px.
        float fromHalf = (float) request.optDouble("from", 40) * density / 2f;
        float toHalf = (float) request.optDouble("to", 120) * density / 2f;
        // steps defaults to 6 and is at least 2.
        int moves = Math.max(request.optInt("steps", 6), 2);
        long downAt = SystemClock.uptimeMillis();
        // The first finger goes down alone with pointer count 1. Both coordinates are passed, but
        // touchTwo uses only the first.
        touchTwo(
                downAt,
                downAt,
                MotionEvent.ACTION_DOWN,
                1,
                centre[0] - fromHalf,
                centre[1],
                centre[0] + fromHalf,
                centre[1]);
        // Pointer index 1 is packed into the action's pointer-index bits, so the second finger
        // joins 16 ms after the first at the starting span.
        touchTwo(
                downAt,
                downAt + 16,
                MotionEvent.ACTION_POINTER_DOWN
                        | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2,
                centre[0] - fromHalf,
                centre[1],
                centre[0] + fromHalf,
                centre[1]);
        long at = 32;
        for (int step = 1; step <= moves; step++) {
            // Linear interpolation between the half spans. With 6 moves from 40 to 120, the half
            // spans are about 53.3, 66.7, 80, 93.3, 106.7 and 120.
            final float half = fromHalf + (toHalf - fromHalf) * step / moves;
            long moveAt = downAt + at;
            ui.postDelayed(
                    () ->
                            touchTwo(
                                    downAt,
                                    moveAt,
                                    MotionEvent.ACTION_MOVE,
                                    2,
                                    centre[0] - half,
                                    centre[1],
                                    centre[0] + half,
                                    centre[1]),
                    at);
            at += 16;
        }
        // The second finger lifts at the final span, then the first 16 ms later, and the reply
        // follows both in the same callback.
        long upAt = downAt + at;
        ui.postDelayed(
                () -> {
                    touchTwo(
                            downAt,
                            upAt,
                            MotionEvent.ACTION_POINTER_UP
                                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                            2,
                            centre[0] - toHalf,
                            centre[1],
                            centre[0] + toHalf,
                            centre[1]);
                    touchTwo(
                            downAt,
                            upAt + 16,
                            MotionEvent.ACTION_UP,
                            1,
                            centre[0] - toHalf,
                            centre[1],
                            centre[0] + toHalf,
                            centre[1]);
                    view.testReply(id, "", "");
                },
                at);
    }

    private void touchTwo(
            long downAt,
            long eventAt,
            int action,
            int pointers,
            float x,
            float y,
            float x2,
            float y2) {
        // Pointer ids equal their indexes, and every pointer gets pressure and size 1.
        MotionEvent.PointerProperties[] properties =
                new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        coords[0].x = x;
        coords[0].y = y;
        // With one pointer, x2 and y2 are ignored.
        if (pointers > 1) {
            coords[1].x = x2;
            coords[1].y = y2;
        }
        MotionEvent event =
                MotionEvent.obtain(
                        downAt,
                        eventAt,
                        action,
                        pointers,
                        properties,
                        coords,
                        0,
                        0,
                        1,
                        1,
                        0,
                        0,
                        InputDevice.SOURCE_TOUCHSCREEN,
                        0);
        // Unlike the single-finger touch, this recycles the event in finally, after dispatch,
        // whether or not dispatch throws.
        view.inputGate.enterScripted();
        try {
            activity().dispatchTouchEvent(event);
        } finally {
            view.inputGate.leaveScripted();
            event.recycle();
        }
    }

    /**
     * Turns Control, Shift, Alt and Platform flags into meta state, setting the generic flag and
     * the left-side flag for each, except Platform. A null object gives 0.
     */
    private static int metaOf(JSONObject modifiers) {
        int metaState = 0;
        if (modifiers != null) {
            if (modifiers.optBoolean("Control")) metaState |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
            if (modifiers.optBoolean("Shift")) metaState |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
            if (modifiers.optBoolean("Alt")) metaState |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
            if (modifiers.optBoolean("Platform")) metaState |= KeyEvent.META_META_ON;
        }
        return metaState;
    }

    /**
     * A pinch through the given scales. The fingers first spread to a span wide enough, at the
     * smallest scale, to pass the minimum scaling span and the touch slop; each scale is then
     * relative to that span.
     */
    private void pinchScales(int id, float[] centre, float[] scales) {
        // An empty list replies success without sending any touch.
        if (scales.length == 0) {
            view.testReply(id, "", "");
            return;
        }
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = centre[1];
            coords[i].size = 1;
            coords[i].pressure = 1;
        }
        // minimum starts at 1, so only scales below 1 widen the base span. Any non-positive or
        // non-finite scale rejects the whole step before a finger goes down.
        float minimum = 1;
        for (float scale : scales) {
            if (!Float.isFinite(scale) || scale <= 0) {
                view.testReply(id, "pinch scales must be positive and finite", "");
                return;
            }
            minimum = Math.min(minimum, scale);
        }
        float density = view.density();
        // minimumHalf is 16 dp, the half span at which both fingers go down.
        float minimumHalf = 16f * density;
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        int minimumSpan;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            minimumSpan = configuration.getScaledMinimumScalingSpan();
        } else {
            // Before API 29 the minimum span comes from a framework dimension looked up by name.
            // When that dimension does not exist, the span is taken as 0.
            int resource = view.getResources().getIdentifier("config_minScalingSpan", "dimen", "android");
            minimumSpan = resource == 0 ? 0 : view.getResources().getDimensionPixelSize(resource);
        }
        // half is the span that scale 1 stands for. Example: minimum span 54, minimumHalf 48,
        // touch slop 24 and smallest scale 0.5 give max(27, 48) + 48 = 96, divided by 0.5 is 192.
        // Scale 0.5 then still leaves a 96 px half span.
        float half = (Math.max(minimumSpan / 2f, minimumHalf) + 2 * configuration.getScaledTouchSlop())
                / minimum;
        long downAt = SystemClock.uptimeMillis();
        // A local class lets step close over ids, coords, centre and downAt. Each call places the
        // two fingers symmetrically about the centre and stamps the current time.
        class Towards {
            void step(int action, int fingers, float halfSpan) {
                // The shared coords are rewritten on every step. This works because all steps run
                // one at a time on the main thread.
                coords[0].x = centre[0] - halfSpan;
                coords[1].x = centre[0] + halfSpan;
                MotionEvent event =
                        MotionEvent.obtain(
                                downAt,
                                SystemClock.uptimeMillis(),
                                action,
                                fingers,
                                ids,
                                coords,
                                0,
                                0,
                                1,
                                1,
                                0,
                                0,
                                InputDevice.SOURCE_TOUCHSCREEN,
                                0);
                view.inputGate.enterScripted();
                try {
                    activity().dispatchTouchEvent(event);
                } finally {
                    view.inputGate.leaveScripted();
                    event.recycle();
                }
            }
        }
        Towards pinch = new Towards();
        // Both fingers go down together at minimumHalf. The first move 32 ms later jumps to half,
        // passing the slop before any scale is applied.
        pinch.step(MotionEvent.ACTION_DOWN, 1, minimumHalf);
        pinch.step(
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2,
                minimumHalf);
        ui.postDelayed(() -> pinch.step(MotionEvent.ACTION_MOVE, 2, half), 32);
        // Scales follow every 32 ms from 64 ms. Example: three scales move at 64, 96 and 128 ms,
        // and the fingers lift at 160 ms.
        long at = 64;
        for (float scale : scales) {
            ui.postDelayed(() -> pinch.step(MotionEvent.ACTION_MOVE, 2, half * scale), at);
            at += 32;
        }
        ui.postDelayed(
                () -> {
                    // Both fingers lift at the last scale's span, the second finger first, and the
                    // reply follows.
                    float finalHalf = half * scales[scales.length - 1];
                    pinch.step(
                            MotionEvent.ACTION_POINTER_UP
                                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                            2,
                            finalHalf);
                    pinch.step(MotionEvent.ACTION_UP, 1, finalHalf);
                    view.testReply(id, "", "");
                },
                at);
    }

    /**
     * The deepest visible scroll view whose box contains the point, trying the topmost children
     * first.
     */
    private static View scrollAt(View subtree, float[] point) {
        // A subtree that is not VISIBLE hides all its children, so a GONE or INVISIBLE container
        // blocks the search.
        if (subtree.getVisibility() != View.VISIBLE) return null;
        int[] origin = new int[2];
        subtree.getLocationInWindow(origin);
        // Bounds are half-open: a point on the right or bottom edge lies outside.
        if (point[0] < origin[0]
                || point[1] < origin[1]
                || point[0] >= origin[0] + subtree.getWidth()
                || point[1] >= origin[1] + subtree.getHeight()) {
            return null;
        }
        if (subtree instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) subtree;
            // Children are tried from the last, the one drawn on top in default order, so
            // overlapping views resolve to the topmost.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View deeper = scrollAt(group.getChildAt(i), point);
                if (deeper != null) return deeper;
            }
        }
        // A view that contains the point but is not a scroller, with no scroller below it, returns
        // null, and the search continues with earlier siblings and then the parent.
        return subtree instanceof Scrolling.Scroller ? subtree : null;
    }

    /**
     * Types text as the virtual keyboard's key events. A newline is an Enter key; a character no
     * key produces is committed through the focused input connection.
     */
    private void type(String text) {
        Activity activity = activity();
        // The virtual keyboard map turns a character into the key events that produce it,
        // including any shift presses. getEvents returns null when no key sequence can produce the
        // character.
        KeyCharacterMap characters = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        view.inputGate.enterScripted();
        try {
            int i = 0;
            while (i < text.length()) {
                // Iteration is by code point, so a surrogate pair is handled as one character and
                // committed together.
                int cp = text.codePointAt(i);
                String character = new String(Character.toChars(cp));
                i += character.length();
                KeyEvent[] events = (cp == '\n')
                        ? null
                        : characters.getEvents(character.toCharArray());
                // A newline goes through key("enter"), which also applies any modifiers held by
                // earlier steps.
                if (cp == '\n') {
                    key("enter");
                } else if (events != null) {
                    for (KeyEvent event : events) activity.dispatchKeyEvent(event);
                } else {
                    // For each such character, a connection is created afresh from whatever is
                    // focused. With no focus or no connection, the character is not entered.
                    View focus = activity.getCurrentFocus();
                    android.view.inputmethod.InputConnection connection =
                            focus == null
                                    ? null
                                    : focus.onCreateInputConnection(
                                            new android.view.inputmethod.EditorInfo());
                    if (connection != null) connection.commitText(character, 1);
                }
            }
        } finally {
            view.inputGate.leaveScripted();
        }
    }

    private void compose(String text, boolean commit) {
        // The focus and its connection are checked before the scripted bracket opens, so a failure
        // here leaves the gate untouched.
        View focus = activity().getCurrentFocus();
        android.view.inputmethod.InputConnection connection =
                focus == null
                        ? null
                        : focus.onCreateInputConnection(
                                new android.view.inputmethod.EditorInfo());
        if (connection == null) throw new IllegalStateException("no field has the keyboard");
        view.inputGate.enterScripted();
        try {
            // beginBatchEdit and endBatchEdit wrap the change so the field applies it as one edit.
            connection.beginBatchEdit();
            if (commit) connection.commitText(text, 1);
            else if (text.isEmpty()) {
                // Empty text clears the composition.
                connection.setComposingText("", 1);
                connection.finishComposingText();
            } else {
                // A new cursor position of 1 puts the cursor after the text, replacing any current
                // composition.
                connection.setComposingText(text, 1);
            }
            connection.endBatchEdit();
        } finally {
            view.inputGate.leaveScripted();
        }
    }

    /**
     * The visibility and behaviour of the system bars and the insets they and the display cutout
     * take, in density-independent pixels. Empty below API 30; "{}" while the window has no
     * insets or controller.
     */
    private String systemBars() throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";
        // Both the root insets and the controller belong to the attached window, so a detached
        // view gives {}.
        android.view.WindowInsets insets = view.getRootWindowInsets();
        android.view.WindowInsetsController controller = view.getWindowInsetsController();
        if (insets == null || controller == null) return "{}";
        // Asking for the bar and cutout types together combines them per side, so the safe area
        // covers whichever takes more.
        android.graphics.Insets system =
                insets.getInsets(
                        android.view.WindowInsets.Type.systemBars()
                                | android.view.WindowInsets.Type.displayCutout());
        float density = view.density();
        // transient is true only when the bars are set to show temporarily after a swipe.
        return new JSONObject()
                .put("ready", true)
                .put(
                        "status",
                        insets.isVisible(android.view.WindowInsets.Type.statusBars()))
                .put(
                        "navigation",
                        insets.isVisible(android.view.WindowInsets.Type.navigationBars()))
                .put(
                        "transient",
                        controller.getSystemBarsBehavior()
                                == android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
                .put(
                        "safe",
                        new JSONObject()
                                .put("Top", system.top / density)
                                .put("Right", system.right / density)
                                .put("Bottom", system.bottom / density)
                                .put("Left", system.left / density))
                .toString();
    }

    /**
     * Depth-first: the view itself is checked first, then children in order, and the first TabBar
     * found wins.
     */
    private static TabBar findTabBar(View view) {
        if (view instanceof TabBar) return (TabBar) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TabBar found = findTabBar(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private String tabBadge(int index) throws JSONException {
        TabBar bar = findTabBar(view);
        // A missing bar or an index outside the bar's children gives {} rather than an error.
        if (bar == null || index < 0 || index >= bar.getChildCount()) return "{}";
        // Each tab item is expected to be a LinearLayout whose first child is a FrameLayout
        // holding the badge TextView as its second child. Any other layout fails the step with a
        // ClassCastException.
        LinearLayout item = (LinearLayout) bar.getChildAt(index);
        FrameLayout icon = (FrameLayout) item.getChildAt(0);
        TextView badge = (TextView) icon.getChildAt(1);
        // item is the identity hash, so two replies show whether the same item object was kept.
        return new JSONObject()
                .put("item", System.identityHashCode(item))
                .put("shown", badge.getVisibility() == View.VISIBLE)
                .put("text", badge.getText().toString())
                .put("description", item.getContentDescription().toString())
                .toString();
    }

    /** The Android key code for a key name. */
    static int keyCode(String key) {
        // Names must already be lowercase. Modifier aliases map to the left-side key of each
        // modifier.
        switch (key) {
            case "mod":
            case "ctrl":
            case "control":
                return KeyEvent.KEYCODE_CTRL_LEFT;
            case "alt":
            case "option":
                return KeyEvent.KEYCODE_ALT_LEFT;
            case "shift":
                return KeyEvent.KEYCODE_SHIFT_LEFT;
            case "meta":
            case "super":
            case "cmd":
            case "command":
                return KeyEvent.KEYCODE_META_LEFT;
            case "backspace":
                return KeyEvent.KEYCODE_DEL;
            case "delete":
                return KeyEvent.KEYCODE_FORWARD_DEL;
            case "enter":
            case "return":
                return KeyEvent.KEYCODE_ENTER;
            case "tab":
                return KeyEvent.KEYCODE_TAB;
            case "space":
                return KeyEvent.KEYCODE_SPACE;
            case "escape":
                return KeyEvent.KEYCODE_ESCAPE;
            case "left":
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right":
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "up":
                return KeyEvent.KEYCODE_DPAD_UP;
            case "down":
                return KeyEvent.KEYCODE_DPAD_DOWN;
            case "home":
                return KeyEvent.KEYCODE_MOVE_HOME;
            case "end":
                return KeyEvent.KEYCODE_MOVE_END;
            default:
                break;
        }
        // f1 to f12 map by offset from KEYCODE_F1, which works because the F key codes are
        // consecutive. For example, f10 gives KEYCODE_F1 + 9.
        if (key.matches("f([1-9]|1[0-2])")) {
            return KeyEvent.KEYCODE_F1 + Integer.parseInt(key.substring(1)) - 1;
        }
        if (key.length() == 1) {
            char c = key.charAt(0);
            // Letters and digits rely on KEYCODE_A to Z and KEYCODE_0 to 9 being consecutive. For
            // example, "c" gives KEYCODE_A + 2.
            if (c >= 'a' && c <= 'z') return KeyEvent.KEYCODE_A + (c - 'a');
            if (c >= '0' && c <= '9') return KeyEvent.KEYCODE_0 + (c - '0');
        }
        throw new IllegalArgumentException("unknown key " + key);
    }

    private void key(String combo) {
        // A chord is lowercased and split at plus signs, such as "Ctrl+Shift+Z". Every part but
        // the last must be a modifier, and the last part is the key.
        String[] parts = combo.toLowerCase().split("\\+");
        // Starts from the modifiers still held by earlier steps.
        int metaState = heldKeys.modifiers();
        // Here "mod" means control. A modifier name that keyCode accepts but this switch does not,
        // such as cmd, throws.
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i]) {
                case "mod":
                case "ctrl":
                case "control":
                    metaState |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
                    break;
                case "shift":
                    metaState |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
                    break;
                case "alt":
                case "option":
                    metaState |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
                    break;
                case "meta":
                case "super":
                    metaState |= KeyEvent.META_META_ON;
                    break;
                default:
                    throw new IllegalArgumentException("unknown modifier " + parts[i]);
            }
        }
        // keyCode throws for an unknown key name, before any event is built.
        int code = keyCode(parts[parts.length - 1]);
        long now = SystemClock.uptimeMillis();
        Activity activity = activity();
        // Down and up share one timestamp and the virtual keyboard device, with a keyboard source.
        KeyEvent down =
                new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
        down.setSource(InputDevice.SOURCE_KEYBOARD);
        KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
        up.setSource(InputDevice.SOURCE_KEYBOARD);
        view.inputGate.enterScripted();
        try {
            // Control chords go first to the view's key bindings, then to the activity's
            // shortcuts; only when neither takes them are they plain key events.
            if ((metaState & KeyEvent.META_CTRL_ON) != 0 && view.keyBindingShortcut(down)) {
                view.keyBindingShortcut(up);
            } else if ((metaState & KeyEvent.META_CTRL_ON) != 0
                    && activity.dispatchKeyShortcutEvent(down)) {
            } else {
                activity.dispatchKeyEvent(down);
                activity.dispatchKeyEvent(up);
            }
        } finally {
            view.inputGate.leaveScripted();
        }
    }

    /** Answers a shown alert the way its user would press it. */
    private void answer(int id, int index) {
        // Precedence: a negative index cancels, then button positions, then list rows by their
        // stored answer index. Example: with two buttons, index 1 presses buttons[1], and index 2
        // can only be a list item.
        Alert alert = (Alert) view.alerts.get(id);
        if (alert == null) throw new IllegalStateException("no alert " + id + " shows");
        if (index < 0) {
            alert.dialog.cancel();
            return;
        }
        if (alert.buttons != null && index < alert.buttons.length) {
            alert.dialog.getButton(alert.buttons[index]).performClick();
            return;
        }
        // List items are clicked through the dialog's list view.
        for (int i = 0; i < alert.items.length; i++) {
            if (alert.items[i] == index) {
                // performItemClick takes the row's view, found as the child at i minus the first
                // visible position, together with the row's position and item id.
                ListView list = alert.dialog.getListView();
                list.performItemClick(
                        list.getChildAt(i - list.getFirstVisiblePosition()),
                        i,
                        list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new IllegalArgumentException("the alert has no action " + index);
    }

    /**
     * The whole window through PixelCopy, replied as base64 PNG. While the source has no data
     * yet, the copy is retried on later frames up to the given number of attempts.
     */
    private void screenshot(int id, int attempts) {
        Window window = activity().getWindow();
        View decor = window.getDecorView();
        // The bitmap matches the decor view, at least 1 by 1, because createBitmap rejects zero
        // sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        try {
            // The callback runs on the ui handler, the main thread. Every path recycles the bitmap
            // exactly once, and on success only after compressing it.
            PixelCopy.request(
                    window,
                    bitmap,
                    result -> {
                        if (result == PixelCopy.SUCCESS) {
                            ByteArrayOutputStream png = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                            bitmap.recycle();
                            view.testReply(id, "", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                        } else {
                            bitmap.recycle();
                            // Only a source without data is retried; any other failure is replied.
                            if (result == PixelCopy.ERROR_SOURCE_NO_DATA && attempts > 0) {
                                // A retry waits for the decor view's next animation frame and
                                // creates a fresh bitmap, with one attempt fewer.
                                decor.postOnAnimation(() -> screenshot(id, attempts - 1));
                            } else {
                                view.testReply(id, "window screenshot failed: PixelCopy " + result, "");
                            }
                        }
                    },
                    ui);
        } catch (IllegalArgumentException e) {
            // PixelCopy rejected the window outright, so the bitmap is released and the failure
            // replied.
            bitmap.recycle();
            view.testReply(id, "window screenshot failed: " + e.getMessage(), "");
        }
    }

    /**
     * Two calls give the same value when the focused view and every visible view's position,
     * translation, scroll, alpha and x scale are unchanged. A test can poll until the value
     * repeats, though equal hashes do not prove that nothing changed.
     */
    private String signature() {
        Activity activity = activity();
        StringBuilder out = new StringBuilder();
        View focus = activity.getCurrentFocus();
        // Focus enters as an identity hash, or 0 when nothing has focus, so moving focus changes
        // the value even without any layout change.
        out.append("f=").append(focus == null ? 0 : System.identityHashCode(focus)).append(';');
        walk(activity.getWindow().getDecorView(), out);
        return Integer.toHexString(out.toString().hashCode());
    }

    private static void walk(View view, StringBuilder out) {
        // Views that are not VISIBLE add nothing, and neither does anything below them. Hiding a
        // view therefore changes the signature by removing its entries.
        if (view.getVisibility() != View.VISIBLE) return;
        out.append(view.getLeft())
                .append(',')
                .append(view.getTop())
                .append(',')
                .append(view.getTranslationX())
                .append(',')
                .append(view.getTranslationY())
                .append(',')
                .append(view.getScrollX())
                .append(',')
                .append(view.getScrollY())
                .append(',')
                .append(view.getAlpha())
                .append(',')
                .append(view.getScaleX())
                .append(';');
        // Children are visited in child order, so reordering siblings changes the string even when
        // their positions stay the same.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), out);
        }
    }
}
