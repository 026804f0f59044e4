/*
 * Runs a short foreground service for registered owners, typed as a short service on API 34 and
 * later. It ends after three minutes or when the system timeout fires. add stores an owner's
 * title, body, failure and expiry callbacks in a static map, then requests a start. remove drops
 * an owner and stops the service or refreshes its notification. The first start arms a main-thread
 * timer. Expiry runs every owner's expired callback and stops the service; destruction runs failed
 * for whoever remains.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

// Short-lived foreground service; registered owners expire after RUN_LIMIT or a system timeout.
public final class MotionService extends Service {
  /**
   * In milliseconds; 180,000 is three minutes.
   */
  private static final long RUN_LIMIT = 180_000;
  private static final class Entry {
    final String title, body;
    final Runnable failed, expired;
    Entry(String title, String body, Runnable failed, Runnable expired) {
      this.title = title; this.body = body; this.failed = failed; this.expired = expired;
    }
  }

  /**
   * Insertion-ordered, so the notification names the oldest owner.
   */
  private static final LinkedHashMap<Object, Entry> entries = new LinkedHashMap<>();
  /**
   * Non-null while an instance is running; also shows whether the timer has been armed.
   */
  private static MotionService current;
  /**
   * Runs the run-limit timer on the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Held as one instance so onDestroy can cancel exactly the callback that was posted.
   */
  private final Runnable timeout = this::expire;

  static void add(Context context, Object owner, String title, String body, Runnable failed,
      Runnable expired) {
    // Registered before starting so onStartCommand sees the owner; undone if the start request
    // throws.
    entries.put(owner, new Entry(title, body, failed, expired));
    try {
      context.startForegroundService(new Intent(context, MotionService.class));
    } catch (RuntimeException e) {
      entries.remove(owner);
      throw e;
    }
  }

  static void remove(Context context, Object owner) {
    entries.remove(owner);
    // With owners left, the notification is redrawn so it names the new first owner.
    if (entries.isEmpty()) context.stopService(new Intent(context, MotionService.class));
    else if (current != null) current.show();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (entries.isEmpty()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Only the first start arms the timer, so later add calls do not extend the three-minute
    // limit.
    if (current == null) {
      current = this;
      ui.postDelayed(timeout, RUN_LIMIT);
    }
    show();
    return START_NOT_STICKY;
  }

  private void show() {
    if (entries.isEmpty()) return;
    Entry entry = entries.values().iterator().next();
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(
        "nsgo.motion", entry.title, NotificationManager.IMPORTANCE_LOW));
    int icon = getApplicationInfo().icon;
    Notification.Builder builder = new Notification.Builder(this, "nsgo.motion")
        .setSmallIcon(icon == 0 ? 17301561 : icon)
        .setContentTitle(entry.title).setContentText(entry.body).setOngoing(true);
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    try {
      // API 34 and later declare the short-service type, which the system limits with its own
      // timeout.
      if (Build.VERSION.SDK_INT >= 34)
        startForeground(NOTIFICATION, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
      else startForeground(NOTIFICATION, builder.build());
    } catch (RuntimeException e) {
      // Copies the values first, because a callback may remove its owner.
      for (Entry registered : new ArrayList<>(entries.values())) registered.failed.run();
      stopSelf();
    }
  }

  private void expire() {
    // Reached from the timer or a system timeout. Iterates a copy because callbacks may remove
    // owners.
    for (Entry registered : new ArrayList<>(entries.values())) registered.expired.run();
    stopSelf();
  }
  /**
   * The system calls onTimeout when a short service runs too long; both signatures route to
   * expire.
   */
  @Override public void onTimeout(int startId) { expire(); }
  @Override public void onTimeout(int startId, int fgsType) { expire(); }

  @Override public void onDestroy() {
    current = null;
    // Cancels the pending timer so expire cannot run against a destroyed instance.
    ui.removeCallbacks(timeout);
    for (Entry registered : new ArrayList<>(entries.values())) registered.failed.run();
    entries.clear();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
  @Override public IBinder onBind(Intent intent) { return null; }

  private static final int NOTIFICATION = 7236975;
}
