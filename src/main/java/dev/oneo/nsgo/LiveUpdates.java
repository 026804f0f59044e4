/*
 * Renders Live Activity updates from JSON payloads as Android notifications and reports their
 * state back. apply parses a payload, then either cancels the notification or builds and posts one
 * tagged with a prefixed id. builder creates the channel on first use and maps the JSON fields
 * onto the notification, using ProgressStyle and promotion on API 36 and plain progress below it.
 * press creates the PendingIntents for taps and buttons, and press(Intent) turns a button
 * broadcast back into JSON. state lists ongoing tagged notifications so the engine can see which
 * activities are running.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Live Activity renderer: Live Activities item => Android promoted ongoing notification with optional ProgressStyle. */
final class LiveUpdates {
    /**
     * TAG is prefixed to the activity id to form the notification tag, and state strips it back
     * off. KIND is the extras key that stores the kind so state can report it.
     */
    private static final String CHANNEL = "nsgo.live", TAG = "nsgo.live:", KIND = "dev.oneo.nsgo.live.kind";
    /**
     * Extras key that requests promoted ongoing display; it is set only on API 36 and above.
     */
    private static final String PROMOTE = "android.requestPromotedOngoing";
    /**
     * Extras carried by button intents and read back by press(Intent).
     */
    static final String EXTRA_ENGINE = "dev.oneo.nsgo.live.engine", EXTRA_ID = "dev.oneo.nsgo.live.id",
            EXTRA_ACTION = "dev.oneo.nsgo.live.action";

    private LiveUpdates() {}

    /**
     * Malformed JSON or a missing id, op or kind is logged and the update is dropped.
     */
    static void apply(Context context, Activity activity, String engine, byte[] payload) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        try {
            JSONObject object = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            String tag = TAG + object.getString("id");
            boolean end = object.getString("op").equals("end");
            long dismiss = object.optLong("dismiss");
            // An end whose dismiss time has passed, or is absent and reads as 0, or that has no
            // title, removes the notification at once.
            if (end && (dismiss <= System.currentTimeMillis() || !object.has("title"))) {
                manager.cancel(tag, 0);
                return;
            }
            Notification.Builder builder = builder(context, activity, engine, manager, object, !end);
            // An end with a future dismiss is posted as non-ongoing final content and removed
            // automatically after the remaining time; for example, dismiss 5 s ahead gives a
            // timeout of about 5000 ms.
            if (end) builder.setTimeoutAfter(dismiss - System.currentTimeMillis());
            // The same tag and id 0 make every update replace the activity's previous
            // notification.
            manager.notify(tag, 0, builder.build());
        } catch (JSONException | RuntimeException bad) {
            Log.w("nsgo", "Live Activity: " + bad);
        }
    }

    private static Notification.Builder builder(Context context, Activity activity, String engine,
            NotificationManager manager, JSONObject object, boolean ongoing) throws JSONException {
        // Android keeps a channel's settings once it is created, so silence and no vibration are
        // configured only here.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Live Activities", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        String id = object.getString("id"); int icon = context.getApplicationInfo().icon;
        if (icon == 0) icon = 17301659; // framework drawable used when the app has no icon
        Bundle extras = new Bundle(); extras.putString(KIND, object.getString("kind"));
        // Unless alert is true, updates after the first do not sound or vibrate again.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(icon).setContentTitle(object.optString("title")).setOngoing(ongoing)
                .setAutoCancel(false).setOnlyAlertOnce(!object.optBoolean("alert"))
                .setCategory(Notification.CATEGORY_PROGRESS).addExtras(extras)
                .setContentIntent(press(context, activity, engine, id, null, object.optString("url")));
        String body = object.optString("body"); if (!body.isEmpty()) builder.setContentText(body);
        // tint holds an ARGB colour; the cast keeps its low 32 bits.
        long tint = object.optLong("tint"); if (tint != 0) builder.setColor((int) tint);
        long timer = object.optLong("timer");
        // timer is epoch milliseconds; the chronometer counts down toward a future time and counts
        // up from a past one.
        if (timer != 0) builder.setWhen(timer).setShowWhen(true).setUsesChronometer(true)
                .setChronometerCountDown(timer > System.currentTimeMillis());
        // progress is a fraction where −1 means no bar; 0.42 shows as 42 of 100.
        double progress = object.optDouble("progress", -1); String status = object.optString("status");
        if (Build.VERSION.SDK_INT >= 36) {
            if (ongoing) extras.putBoolean(PROMOTE, true);
            if (!status.isEmpty()) builder.setShortCriticalText(status);
            if (progress >= 0) {
                // A single segment of length 100 makes the progress value read as a percentage.
                Notification.ProgressStyle.Segment segment = new Notification.ProgressStyle.Segment(100);
                if (tint != 0) segment.setColor((int) tint);
                builder.setStyle(new Notification.ProgressStyle()
                        .setProgressSegments(Collections.singletonList(segment))
                        .setProgress((int) Math.round(progress * 100)));
            }
        } else {
            if (progress >= 0) builder.setProgress(100, (int) Math.round(progress * 100), false);
            if (!status.isEmpty()) builder.setSubText(status);
        }
        // The bundle was added before PROMOTE was put into it, so it is merged again here to carry
        // that key.
        builder.addExtras(extras);
        JSONArray actions = object.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            // Each button reuses the app icon and gets its own broadcast PendingIntent keyed by
            // the action id.
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, icon),
                    action.getString("title"), press(context, activity, engine, id, action.getString("id"), null)).build());
        }
        return builder;
    }

    /**
     * With an action, this builds a broadcast to LiveUpdateReceiver; without one, it builds an
     * activity launch that may carry the url as data.
     */
    static PendingIntent press(Context context, Activity activity, String engine, String id, String action, String url) {
        if (action != null) {
            Intent intent = new Intent(context, LiveUpdateReceiver.class);
            intent.putExtra(EXTRA_ENGINE, engine).putExtra(EXTRA_ID, id).putExtra(EXTRA_ACTION, action);
            // A distinct data URI per engine, notification and action keeps Intent.filterEquals
            // from treating the PendingIntents of different buttons as the same one.
            intent.setData(new Uri.Builder().scheme("nsgo-live-action").authority(engine)
                    .appendPath(id).appendPath(action).build());
            // Every button shares request code 0; the distinct data URI is what keeps their
            // PendingIntents apart.
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // Without an activity, this falls back to the package's launch intent, and to an empty
        // Intent if there is none.
        Intent intent = activity == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(context, activity.getClass());
        if (intent == null) intent = new Intent();
        intent.setPackage(context.getPackageName());
        if (url != null && !url.isEmpty()) intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is derived from the id; FLAG_UPDATE_CURRENT lets a later update of the
        // same activity replace the url.
        return PendingIntent.getActivity(context, (id + "\0").hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Produces {type: "state", enabled, running: [{id, kind}]} as UTF-8 JSON.
     */
    static byte[] state(Context context) {
        JSONObject object = new JSONObject();
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            JSONArray running = new JSONArray();
            if (manager != null) for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                String tag = sbn.getTag();
                // Only ongoing notifications count, so an ended activity waiting for its dismiss
                // timeout is not reported as running.
                if (tag != null && tag.startsWith(TAG) && (sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    running.put(new JSONObject().put("id", tag.substring(TAG.length()))
                            .put("kind", sbn.getNotification().extras.getString(KIND, "")));
            }
            // enabled is true only when Notifications.permission returns 1.
            object.put("type", "state").put("enabled", Notifications.permission(context) == 1).put("running", running);
        } catch (JSONException exception) { throw new IllegalStateException(exception); }
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns null when either extra is missing, as for an Intent not built by press.
     */
    static byte[] press(Intent intent) {
        String id = intent.getStringExtra(EXTRA_ID), action = intent.getStringExtra(EXTRA_ACTION);
        if (id == null || action == null) return null;
        try { return new JSONObject().put("type", "press").put("id", id).put("action", action).toString().getBytes(StandardCharsets.UTF_8); }
        catch (JSONException exception) { throw new IllegalStateException(exception); }
    }
}
