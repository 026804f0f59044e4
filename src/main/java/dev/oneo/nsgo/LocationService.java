/*
 * Keeps one foreground location service running while at least one owner is registered in a shared
 * static map. add registers an owner's title, body and failure callback, then requests a start.
 * onStartCommand records the live instance and posts a notification for the first-registered
 * owner. remove drops an owner, then either stops the service or redraws the notification. If
 * going foreground fails, or the service is destroyed, every remaining owner's failure callback
 * runs.
 */
package dev.oneo.nsgo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;

// Foreground location service kept alive while any owner is registered.
public final class LocationService extends Service {
    private static final String CHANNEL = "nsgo.location";
    private static final int NOTIFICATION = 7236719;

    /**
     * Per-owner notification text, plus the callback run when the service cannot serve that owner.
     */
    private static final class Entry {
        String title, body;
        Runnable failed;
        Entry(String title, String body, Runnable failed) {
            this.title = title; this.body = body; this.failed = failed;
        }
    }

    /**
     * Keyed by owner in insertion order, so the first key is the oldest owner. Re-adding an owner
     * replaces its entry but keeps its position.
     */
    private static final LinkedHashMap<Object, Entry> entries = new LinkedHashMap<>();
    /**
     * The running instance, set on each start and cleared on destroy. remove uses it to redraw the
     * notification.
     */
    private static LocationService current;

    // One foreground service covers every registered owner; the notification names the first one.
    // If the service cannot go foreground, every registered owner's failure callback runs.
    static void add(Context context, Object owner, String title, String body, Runnable failed) {
        // The entry goes in before the start request so onStartCommand finds it. If the start
        // throws, the entry is taken back out so no stale owner is left to fail later.
        entries.put(owner, new Entry(title, body, failed));
        try {
            context.startForegroundService(new Intent(context, LocationService.class));
        } catch (RuntimeException e) {
            entries.remove(owner);
            throw e;
        }
    }

    static void remove(Context context, Object owner) {
        entries.remove(owner);
        // With owners left, the notification is redrawn in case the removed owner was the one it
        // named.
        if (entries.isEmpty()) context.stopService(new Intent(context, LocationService.class));
        else if (current != null) current.show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        current = this;
        // A start that finds no owners stops at once. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (entries.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        show();
        return START_NOT_STICKY;
    }

    private void show() {
        if (entries.isEmpty()) return;
        Entry entry = entries.values().iterator().next(); // first registered
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created on every show, so its name always follows the current first
        // owner's title.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, entry.title, NotificationManager.IMPORTANCE_LOW));
        // With no app icon, a platform drawable is used, because a notification needs a small
        // icon.
        int icon = getApplicationInfo().icon;
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(icon == 0 ? 17301575 : icon)
                .setContentTitle(entry.title).setContentText(entry.body).setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // When the app has a launcher activity, tapping the notification opens it.
        if (launch != null) builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        try {
            // API 29 and later declare the location foreground type explicitly.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIFICATION, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(NOTIFICATION, builder.build());
        } catch (RuntimeException e) {
            // Iterates a copy because a failure callback may call remove and change the map.
            for (Entry registered : new ArrayList<>(entries.values())) registered.failed.run();
            entries.clear();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        current = null;
        // Any destruction fails every still-registered owner so none waits forever.
        for (Entry entry : new ArrayList<>(entries.values())) entry.failed.run();
        entries.clear();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
