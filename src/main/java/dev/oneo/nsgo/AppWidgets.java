/*
 * Drives home-screen widgets from JSON timelines that the process started from the given
 * ProcessBuilder writes into per-kind folders under the app's files directory. prepare finds the
 * widget receivers in the manifest, creates a folder for each kind, watches each folder for
 * timeline.json, and passes the root folder and the kind list to the process through its
 * environment. A file change, a system broadcast or a scheduled advance each lead to refresh on
 * one shared worker thread. refresh picks the entry in effect now, has WidgetRenderer draw it for
 * each widget size, and pushes RemoteViews to the launcher. It then calls schedule with the next
 * entry date or renderer deadline, which arms both an alarm and a main-thread timer.
 */
package dev.oneo.nsgo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RemoteViews;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppWidgets extends AppWidgetProvider {
    private static final String TAG = "nsgo";

    /**
     * Manifest meta-data key on each widget receiver that names its kind; the kind is also the
     * folder name under NSGoWidgets.
     */
    private static final String KIND = "dev.oneo.nsgo.widget.kind";

    /**
     * Optional receiver meta-data listing the supported size families, comma-separated; refresh
     * assumes small,medium,large when it is absent.
     */
    private static final String FAMILIES = "dev.oneo.nsgo.widget.families";

    /**
     * Action used only by the alarm that schedule sets, so onReceive refreshes when the next
     * timeline entry is due.
     */
    private static final String ADVANCE = "dev.oneo.nsgo.widget.ADVANCE";

    /**
     * A single thread runs every refresh in order, so two renders never overlap and events are
     * handled in the order they were queued.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * One observer per kind, kept here so it stays referenced and watching; prepare skips kinds
     * already present, so repeated calls don't stack observers. Guarded by its own monitor.
     */
    private static final Map<String, FileObserver> observers = new LinkedHashMap<>();

    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The pending main-thread timer for each component, so schedule can cancel the previous one
     * before arming a new one; guarded by its own monitor.
     */
    private static final Map<ComponentName, Runnable> advances = new LinkedHashMap<>();

    /**
     * Has to run before the process is started for the variables to reach it. It returns without
     * setting either variable when there is no widget receiver or the root folder can't be
     * created. A kind whose folder can't be made is left out of NSGO_WIDGET_KINDS and gets no
     * observer.
     */
    static void prepare(Context context, ProcessBuilder builder) {
        Context app = context.getApplicationContext();
        File root = new File(app.getFilesDir(), "NSGoWidgets");
        Map<String, ComponentName> components = providers(app);
        if (components.isEmpty()) return;
        if (!root.isDirectory() && !root.mkdirs()) return;
        List<String> kinds = new ArrayList<>();
        synchronized (observers) {
            for (Map.Entry<String, ComponentName> provider : components.entrySet()) {
                String kind = provider.getKey();
                File dir = new File(root, kind);
                if (!dir.isDirectory() && !dir.mkdirs()) continue;
                kinds.add(kind);
                if (observers.containsKey(kind)) continue;
                ComponentName component = provider.getValue();
                // Re-render whenever the timeline file is written or moved into place.
                FileObserver observer = new FileObserver(
                        dir.getAbsolutePath(),
                        FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                    @Override
                    public void onEvent(int event, String path) {
                        // Only the timeline name triggers a render; a file written under another
                        // name and then renamed to timeline.json is caught through MOVED_TO.
                        if ("timeline.json".equals(path))
                            worker.execute(() -> refresh(app, component));
                    }
                };
                observers.put(kind, observer);
                observer.startWatching();
            }
        }
        builder.environment().put("NSGO_WIDGETS_DIR", root.getAbsolutePath());
        // The kinds are joined with commas, e.g. "clock,weather" when both folders exist.
        builder.environment().put("NSGO_WIDGET_KINDS", String.join(",", kinds));
    }

    /**
     * Maps each kind to a receiver of this package whose class name starts with the widgets.K
     * prefix and whose kind meta-data passes validKind. Manifest order is kept, and when two
     * receivers share a kind the later one wins. If the own package is missing, this is logged and
     * the map is empty.
     */
    private static Map<String, ComponentName> providers(Context context) {
        Map<String, ComponentName> result = new LinkedHashMap<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA);
            if (info.receivers == null) return result;
            for (ActivityInfo receiver : info.receivers) {
                String kind = receiver.metaData == null ? null : receiver.metaData.getString(KIND);
                if (receiver.name.startsWith("dev.oneo.nsgo.widgets.K") && validKind(kind))
                    result.put(kind, new ComponentName(context.getPackageName(), receiver.name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "widgets: missing own package", e);
        }
        return result;
    }

    /**
     * Asks the launcher to add a widget of this kind, with no success callback. It returns false
     * when pinning isn't supported or the request is refused, and throws IllegalArgumentException
     * for an unknown kind.
     */
    static boolean pin(Context context, String kind) {
        ComponentName component = providers(context).get(kind);
        if (component == null) throw new IllegalArgumentException("unknown widget kind " + kind);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager.isRequestPinAppWidgetSupported() && manager.requestPinAppWidget(component, null, null);
    }

    /**
     * Reports the component, the ids of its placed instances and the entry current now, read from
     * the same file that refresh uses; the current key is left out when there is no entry.
     */
    static JSONObject probe(Context context, String kind) throws Exception {
        ComponentName component = providers(context).get(kind);
        if (component == null) throw new IllegalArgumentException("unknown widget kind " + kind);
        JSONArray ids = new JSONArray();
        for (int id : AppWidgetManager.getInstance(context).getAppWidgetIds(component)) ids.put(id);
        JSONObject timeline = readTimeline(new File(
                new File(new File(context.getFilesDir(), "NSGoWidgets"), kind), "timeline.json"));
        return new JSONObject()
                .put("component", component.flattenToString())
                .put("ids", ids)
                .put("current", current(timeline, System.currentTimeMillis()));
    }

    /**
     * Accepts 1 to 64 characters: first a letter or digit, then letters, digits, dot, underscore
     * or dash. For example "weather.v2" passes while "a/b" and ".x" fail, so a kind never carries
     * a path separator into its folder name.
     */
    private static boolean validKind(String kind) {
        return kind != null && kind.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,63}");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        ComponentName component = intent.getComponent();
        // Only intents addressed to a receiver of this package go further, because the component
        // decides which widget is refreshed.
        if (component == null || !component.getPackageName().equals(context.getPackageName())) return;
        String action = intent.getAction();
        // Each listed action, including the ADVANCE alarm, ends in a full refresh of the receiving
        // component; any other action is ignored.
        if (ADVANCE.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_RESTORED.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            Context app = context.getApplicationContext();
            // goAsync keeps the broadcast alive while the worker renders; finish sits in finally
            // so it runs even when refresh throws.
            PendingResult pending = goAsync();
            worker.execute(() -> {
                try {
                    refresh(app, component);
                } finally {
                    pending.finish();
                }
            });
        }
    }

    /**
     * Renders every placed instance of one component and then reschedules its next update. Any
     * exception is logged and leaves the earlier schedule in place.
     */
    private static void refresh(Context context, ComponentName component) {
        try {
            ActivityInfo receiver = context.getPackageManager().getReceiverInfo(
                    component, PackageManager.GET_META_DATA);
            String kind = receiver.metaData == null ? null : receiver.metaData.getString(KIND);
            // An invalid kind also means metaData could be null, so returning here keeps the
            // metaData reads below from failing.
            if (!validKind(kind)) return;
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(component);
            // With no placed instances, scheduling at 0 cancels both the alarm and the main-thread
            // timer, so nothing keeps waking up for this component.
            if (ids.length == 0) {
                schedule(context, component, 0);
                return;
            }
            File root = new File(new File(context.getFilesDir(), "NSGoWidgets"), kind);
            JSONObject timeline = readTimeline(new File(root, "timeline.json"));
            long now = System.currentTimeMillis();
            JSONObject current = current(timeline, now);
            long next = nextDate(timeline, now);
            for (int id : ids) {
                AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
                if (info == null || !info.provider.equals(component)) continue;
                Bundle options = manager.getAppWidgetOptions(id);
                // Portrait uses the narrow width and tall height, landscape the wide width and
                // short height. 158 dp is assumed when the launcher gave no size, and both sides
                // are clamped to 1..2048.
                boolean portrait = context.getResources().getConfiguration().orientation
                        != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                int dpWidth = options.getInt(
                        portrait ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
                                : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 158);
                int dpHeight = options.getInt(
                        portrait ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
                                : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 158);
                int width = Math.max(1, Math.min(dpWidth, 2048));
                int height = Math.max(1, Math.min(dpHeight, 2048));
                // For example, 300x200 dp gives medium when the receiver lists that family.
                String family = family(receiver.metaData.getString(
                        FAMILIES, "small,medium,large"), width, height);
                // A family-specific view in the entry replaces its generic view. When there is
                // neither, a two-line column with the receiver label and its description is drawn.
                JSONObject view = current == null ? null : current.optJSONObject("view");
                JSONObject families = current == null ? null : current.optJSONObject("families");
                if (families != null && families.optJSONObject(family) != null)
                    view = families.optJSONObject(family);
                if (view == null) view = new JSONObject()
                        .put("t", "column").put("gap", 4)
                        .put("children", new JSONArray()
                                .put(new JSONObject().put("t", "text")
                                        .put("text", receiver.loadLabel(context.getPackageManager())))
                                .put(new JSONObject().put("t", "text")
                                        .put("text", context.getText(
                                                receiver.metaData.getInt("dev.oneo.nsgo.widget.description")))));
                WidgetRenderer.Result render = WidgetRenderer.render(
                        context, root, view, current == null ? null : current.optJSONObject("bg"), width, height, now);
                manager.updateAppWidget(id, remote(context, id, current, render, width, height));
                // next becomes the earliest future time from either the timeline or any instance's
                // renderer; e.g. with now 1000, timeline 5000 and a render deadline of 3000, it is
                // 3000.
                if (render.nextRefresh > now && (next == 0 || render.nextRefresh < next))
                    next = render.nextRefresh;
            }
            schedule(context, component, next);
        } catch (Exception e) {
            Log.w(TAG, "widgets: refresh " + component, e);
        }
    }

    /**
     * Never throws. It returns null for a missing file, a file over 8 MiB, invalid JSON or a v
     * other than 1, and callers treat null as no content.
     */
    static JSONObject readTimeline(File file) {
        try {
            if (file.length() > 8 * 1024 * 1024) return null;
            JSONObject timeline = new JSONObject(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return timeline.optInt("v", 0) == 1 ? timeline : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Entry dates are in seconds and now is in milliseconds. It picks the entry with the latest
     * date not after now, and a later index wins a tie; an entry without a date counts as far
     * future. With no past entry it falls back to the first element. E.g. dates 100, 200, 300 with
     * now 250000 give the 200 entry, and with now 50000 the 100 entry.
     */
    static JSONObject current(JSONObject timeline, long now) {
        JSONArray entries = timeline == null ? null : timeline.optJSONArray("entries");
        if (entries == null || entries.length() == 0) return null;
        JSONObject current = entries.optJSONObject(0);
        double current_date = -Double.MAX_VALUE;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) continue;
            double date = entry.optDouble("date", Double.MAX_VALUE);
            if (date * 1000 <= now && date >= current_date) {
                current = entry;
                current_date = date;
            }
        }
        return current;
    }

    /**
     * Returns the earliest entry date strictly after now, in milliseconds and rounded up, e.g.
     * 2.0625 s becomes 2063; 0 means there is none. An entry without a date reads as 0 and is
     * skipped, as are non-finite values and values too large for a long.
     */
    static long nextDate(JSONObject timeline, long now) {
        JSONArray entries = timeline == null ? null : timeline.optJSONArray("entries");
        long next = 0;
        if (entries == null) return 0;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) continue;
            double exact = entry.optDouble("date", 0) * 1000;
            if (!Double.isFinite(exact) || exact <= now || exact >= Long.MAX_VALUE) continue;
            long date = (long) Math.ceil(exact);
            if (next == 0 || date < next) next = date;
        }
        return next;
    }

    /**
     * Maps a size in dp to a family: width 500 or more is extra_large, otherwise height 240 or
     * more is large, otherwise width 240 or more is medium, otherwise small. If that family isn't
     * listed, the first listed one is used, e.g. 600x100 with "small,medium" gives small. An empty
     * first item falls back to small.
     */
    static String family(String supported, int width, int height) {
        String coarse = width >= 500 ? "extra_large" : height >= 240 ? "large"
                : width >= 240 ? "medium" : "small";
        for (String item : supported.split(",")) if (item.equals(coarse)) return coarse;
        String[] parts = supported.split(",");
        return parts.length == 0 || parts[0].isEmpty() ? "small" : parts[0];
    }

    /**
     * Replaces any earlier schedule for the component. The alarm PendingIntent is identified by
     * action, component and request 0, so cancel removes the previous alarm. An at of 0 or less
     * only cancels. Without an alarm service nothing changes at all, not even the timer.
     */
    private static void schedule(Context context, ComponentName component, long at) {
        Intent intent = new Intent(ADVANCE).setComponent(component);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        alarms.cancel(pending);
        synchronized (advances) {
            Runnable previous = advances.remove(component);
            if (previous != null) main.removeCallbacks(previous);
            if (at > 0) {
                // In-process timer alongside the alarm, so updates arrive promptly while the app is alive.
                Runnable callback = () -> worker.execute(() -> refresh(context.getApplicationContext(), component));
                advances.put(component, callback);
                // The delay is at least 1 s, so a date already past still brings a prompt refresh
                // instead of a tight loop.
                main.postDelayed(callback, Math.max(1000, at - System.currentTimeMillis()));
            }
        }
        // The RTC alarm does not wake the device; like the timer, it is set at least 1 s in the
        // future.
        if (at > 0) alarms.set(AlarmManager.RTC, Math.max(at, System.currentTimeMillis() + 1000), pending);
    }

    /**
     * Each widget and link gets its own request code, id*257 plus the link index, so their
     * PendingIntents don't overwrite one another; e.g. widget 5 and link 2 give 1287. An empty
     * link opens the activity without data.
     */
    private static PendingIntent open(Context context, int id, String link, int request) {
        Intent intent = new Intent(context, NsgoActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (link != null && !link.isEmpty()) intent.setData(Uri.parse(link));
        return PendingIntent.getActivity(context, id * 257 + request, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the widget from the nsgo_widget layout, looked up by name. It shows the rendered
     * bitmap, opens the entry's url on a tap anywhere, and adds overlays to the android.R.id.empty
     * container for link hit areas and live timers.
     */
    private static RemoteViews remote(Context context, int id, JSONObject current,
            WidgetRenderer.Result render, int width, int height) {
        int layout = context.getResources().getIdentifier(
                "nsgo_widget", "layout", context.getPackageName());
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.removeAllViews(android.R.id.empty);
        views.setImageViewBitmap(android.R.id.icon, render.bitmap);
        views.setContentDescription(android.R.id.icon, render.description);
        views.setOnClickPendingIntent(android.R.id.content,
                open(context, id, current == null ? "" : current.optString("url", ""), 0));
        // Renderer bounds are in dp, so padding and text sizes are multiplied by density. Link
        // request codes start at 1 because 0 belongs to the whole-widget tap.
        float density = context.getResources().getDisplayMetrics().density;
        int request = 1;
        // Each link becomes a padded copy of the layout whose clickable area covers the link bounds.
        for (WidgetRenderer.Link link : render.links) {
            RemoteViews target = new RemoteViews(context.getPackageName(), layout);
            // The padding shrinks the copy so its icon covers just the link rectangle, e.g. width
            // 200, right edge 150 and density 2 give 100 px of right padding; negative values
            // clamp to 0.
            target.setViewPadding(android.R.id.content,
                    Math.round(link.bounds.left * density),
                    Math.round(link.bounds.top * density),
                    Math.max(0, Math.round((width - link.bounds.right) * density)),
                    Math.max(0, Math.round((height - link.bounds.bottom) * density)));
            target.setContentDescription(android.R.id.icon, link.label);
            target.setOnClickPendingIntent(android.R.id.icon,
                    open(context, id, link.url, request++));
            views.addView(android.R.id.empty, target);
        }
        for (WidgetRenderer.Timer timer : render.timers) {
            int timerLayout = context.getResources().getIdentifier(
                    "nsgo_widget_timer", "layout", context.getPackageName());
            RemoteViews time = new RemoteViews(context.getPackageName(), timerLayout);
            // Only left, top and right are inset; the timer text gets no bottom padding.
            time.setViewPadding(android.R.id.content,
                    Math.round(timer.bounds.left * density),
                    Math.round(timer.bounds.top * density),
                    Math.max(0, Math.round((width - timer.bounds.right) * density)), 0);
            time.setTextViewTextSize(android.R.id.text1, TypedValue.COMPLEX_UNIT_PX,
                    timer.size * density);
            time.setTextColor(android.R.id.text1, timer.color);
            time.setInt(android.R.id.text1, "setGravity", timer.gravity | Gravity.CENTER_VERTICAL);
            // The base is the elapsedRealtime moment that matches the wall-clock target, so the
            // chronometer counts down to a future date and up from a past one.
            time.setChronometer(android.R.id.text1, SystemClock.elapsedRealtime()
                    + timer.date - System.currentTimeMillis(), null, true);
            time.setChronometerCountDown(android.R.id.text1,
                    timer.date > System.currentTimeMillis());
            views.addView(android.R.id.empty, time);
        }
        return views;
    }
}
