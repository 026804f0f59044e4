/*
 * Lets at most one NsgoEngine at a time own a dataSync foreground service. Engines send JSON
 * messages whose op field selects start, update or stop, and results go back as JSON reports
 * written to the owning engine on one background thread. All shared state, the current Session and
 * the live service instance, is static and guarded by the class lock, while work on the service
 * itself (refresh, idle, timeout stops) is posted to the main thread. A start either reuses a
 * foreground service already running for the same owner or calls startForegroundService, after
 * which onStartCommand promotes the service, marks the session started and reports it. Every path
 * that ends a session clears it under the lock and tells the owner, and idle stops the service
 * once no session remains.
 */
package dev.oneo.nsgo;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Platform owner of Android's single `dataSync` foreground-service slot. */
public final class DataSyncService extends Service {
  private static final String TAG = "nsgo";
  private static final String CHANNEL = "nsgo.datasync";
  /**
   * Shared by startForeground and refresh's notify, so each update replaces the foreground
   * notification instead of adding one.
   */
  private static final int NOTIFICATION_ID = 7238500;
  private static final String WAKE_LOCK_PERMISSION = "android.permission.WAKE_LOCK";
  // Upper bound on how long a wake lock stays held.
  private static final long WAKE_LOCK_TIMEOUT_MS = 6L * 60L * 60L * 1_000L;

  /**
   * One thread runs reports in submission order and keeps engine writes off the caller and main
   * threads.
   */
  private static final ExecutorService reports = Executors.newSingleThreadExecutor();
  private static final Handler main = new Handler(Looper.getMainLooper());

  /**
   * The instance between onCreate and onDestroy, or null; read under the class lock so static
   * methods can post refresh or idle to it.
   */
  private static DataSyncService service;
  /**
   * The one active session across all engines; null means the slot is free. It is replaced or
   * cleared only under the class lock.
   */
  private static Session session;

  private PowerManager.WakeLock wakeLock;
  /**
   * Delayed stop scheduled by handleTimeout; it is touched only from lifecycle callbacks and
   * main-thread posts, so it needs no lock.
   */
  private Runnable pendingTimeoutStop;
  /**
   * startId of the latest start or timeout callback, passed to stopSelf so a stop based on an
   * older command does not end a service started again since.
   */
  private int lastStart;

  // Delay between a platform timeout and the forced stop of the timed-out session.
  static long timeoutGraceMs = 3_000L;

  /**
   * Builds the state report that tells the app whether its manifest declares this service.
   */
  static byte[] state(final Context context) {
    return json(
        new Json()
            .put("type", "state")
            // Resolved from the installed package's manifest.
            .put("supported", declared(context)));
  }

  static synchronized boolean active(final NsgoEngine engine) {
    return engine != null && session != null && session.owner == engine;
  }

  /**
   * Malformed JSON is logged and dropped; a missing op reads as an empty string and, like any
   * unknown op, matches no case and does nothing.
   */
  static void message(
      final Context context,
      final NsgoEngine engine,
      final byte[] payload) {
    final JSONObject request;
    try {
      request = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    } catch (final JSONException exception) {
      Log.w(TAG, "invalid dataSync message from app");
      return;
    }
    switch (request.optString("op")) {
      case "start":
        start(context, engine, request);
        break;
      case "update":
        update(engine, request);
        break;
      case "stop":
        stop(engine, request.optLong("id"));
        break;
    }
  }

  /**
   * Checks the manifest, then claims the slot under the lock: another owner gets a busy report,
   * while the same owner's new session replaces its old one. A failure is reported through
   * failStart; success is reported here when the running service is reused, otherwise by
   * onStartCommand.
   */
  private static void start(
      final Context context,
      final NsgoEngine engine,
      final JSONObject request) {
    final long id = request.optLong("id");
    if (!declared(context)) {
      sendReport(
          engine,
          endedJson(
              id, "unavailable", "the app declares no dataSync service (nsgo.yaml's android.data_sync)"));
      return;
    }

    final Session next;
    final DataSyncService live;
    synchronized (DataSyncService.class) {
      if (session != null && session.owner != engine) {
        sendReport(engine, endedJson(id, "busy", "another engine owns the dataSync service"));
        return;
      }
      // A start from the owning engine replaces its previous session.
      next =
          new Session(
              engine,
              id,
              request.optString("title"),
              request.optString("body"),
              request.optLong("current"),
              request.optLong("total"),
              request.optBoolean("indeterminate"),
              request.optBoolean("wakeLock"));
      // Reuse needs the previous session to have reached the foreground without timing out; for
      // example, after a timeout the service is started again so that onStartCommand calls
      // startForeground afresh.
      final boolean reuseLive =
          session != null
              && session.owner == engine
              && !session.timedOut
              && service != null
              && session.started;
      live = reuseLive ? service : null;
      if (live != null) {
        // The service is already in the foreground, so no lifecycle callback confirms this start.
        next.started = true;
      }
      session = next;
    }
    if (live != null) {
      // The refresh on the main thread redraws the notification with the new session's fields and
      // applies its wake-lock setting.
      main.post(live::refresh);
      sendReport(engine, json(new Json().put("type", "started").put("id", id)));
      return;
    }
    try {
      final ComponentName component = context.startForegroundService(new Intent(context, DataSyncService.class));
      // A null component means the platform found no such service to start.
      if (component == null) {
        failStart(
            next,
            "unavailable",
            "the app declares no dataSync service (nsgo.yaml's android.data_sync)");
      }
    } catch (final RuntimeException exception) {
      // Maps the exception to not_allowed, unavailable or failed and passes its message, or its
      // class name when the message is null, as the detail.
      failStart(next, startFailureCode(exception), detailOf(exception));
    }
  }

  /**
   * getServiceInfo with flags 0 throws NameNotFoundException when the installed manifest has no
   * entry for this class.
   */
  static boolean declared(final Context context) {
    try {
      context
          .getPackageManager()
          .getServiceInfo(new ComponentName(context, DataSyncService.class), 0);
      return true;
    } catch (final PackageManager.NameNotFoundException missingService) {
      return false;
    }
  }

  /**
   * Ignores updates whose owner or id do not match the current session, such as late updates for a
   * session already replaced. All six fields are overwritten, so a field missing from the request
   * becomes empty, 0 or false through the opt defaults.
   */
  private static void update(
      final NsgoEngine engine, final JSONObject request) {
    final long id = request.optLong("id");
    final DataSyncService live;
    synchronized (DataSyncService.class) {
      if (session == null || session.owner != engine || session.id != id) {
        return;
      }
      session.title = request.optString("title");
      session.body = request.optString("body");
      session.current = request.optLong("current");
      session.total = request.optLong("total");
      session.indeterminate = request.optBoolean("indeterminate");
      session.wakeLock = request.optBoolean("wakeLock");
      // While the service is still being created this is null; onStartCommand then notices the
      // change by comparing snapshots and refreshes itself.
      live = service;
    }
    if (live != null) {
      main.post(live::refresh);
    }
  }

  private static void stop(final NsgoEngine engine, final long requestedId) {
    final Session ended;
    final DataSyncService live;
    synchronized (DataSyncService.class) {
      if (session == null
          || session.owner != engine
          // Zero stops whatever session the engine owns; a nonzero id only the matching one.
          || requestedId != 0L && session.id != requestedId) {
        return;
      }
      ended = session;
      session = null;
      live = service;
    }
    // Releasing the owner's slot is synchronous; the service stops afterwards on the main thread.
    sendReport(ended.owner, endedJson(ended.id, "stopped", ""));
    ended.owner.dataSyncEnded();
    if (live != null) {
      main.post(live::idle);
    }
  }

  /**
   * Clears the engine's session without sending a report and without calling dataSyncEnded on the
   * owner, unlike stop.
   */
  static void ownerEnded(final NsgoEngine engine) {
    final DataSyncService live;
    synchronized (DataSyncService.class) {
      if (session == null || session.owner != engine) {
        return;
      }
      session = null;
      live = service;
    }
    if (live != null) {
      // The running service still stops through its normal stopForeground()/stopSelf() path.
      main.post(live::idle);
    }
  }

  /**
   * Always reports the failure to the session's owner, but clears the slot, calls dataSyncEnded
   * and idles the service only if the failed session is still current; a newer session that
   * already replaced it is left alone.
   */
  private static void failStart(
      final Session failed, final String error, final String detail) {
    final boolean changedSession;
    final DataSyncService live;
    synchronized (DataSyncService.class) {
      changedSession = session == failed;
      if (changedSession) {
        session = null;
      }
      live = service;
    }
    sendReport(failed.owner, endedJson(failed.id, error, detail));
    if (changedSession) {
      failed.owner.dataSyncEnded();
      if (live != null) {
        main.post(live::idle);
      }
    }
  }

  private static String startFailureCode(final RuntimeException exception) {
    if (isStartNotAllowed(exception)) {
      return "not_allowed";
    }
    // Any other SecurityException is reported as unavailable; everything else as failed.
    if (exception instanceof SecurityException) {
      return "unavailable";
    }
    return "failed";
  }

  private static boolean isStartNotAllowed(final RuntimeException exception) {
    // The instanceof check is guarded by the SDK level because that exception class is only
    // checked from S on; the simple-name comparison also matches
    // BackgroundServiceStartNotAllowedException.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && exception instanceof ForegroundServiceStartNotAllowedException) {
      return true;
    }
    final String name = exception.getClass().getSimpleName();
    return "ForegroundServiceStartNotAllowedException".equals(name)
        || "BackgroundServiceStartNotAllowedException".equals(name);
  }

  private static String detailOf(final Throwable failure) {
    final String message = failure.getMessage();
    return message == null ? failure.getClass().getSimpleName() : message;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    synchronized (DataSyncService.class) {
      // Publishes this instance so static methods can post refresh and idle to it.
      service = this;
    }
  }

  @Override
  public int onStartCommand(
      final Intent intent, final int flags, final int startId) {
    // A new start command supersedes any timeout stop still waiting out its grace period.
    cancelPendingTimeoutStop();
    final Session observed;
    final Snapshot notification;
    synchronized (DataSyncService.class) {
      lastStart = startId;
      observed = session;
      // Without a session, a placeholder notification still satisfies the foreground contract.
      notification = observed == null ? new Snapshot("", "", 0, 0, true, false) : observed.snapshot();
    }
    try {
      final Notification built = buildNotification(notification);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
            NOTIFICATION_ID, built, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(NOTIFICATION_ID, built);
      }
    } catch (final RuntimeException exception) {
      // The platform rejected the foreground start; report it and stop.
      if (observed != null) {
        // The failure is reported against the session seen before startForeground, even if it has
        // since been replaced; failStart then clears the slot only if that session is still
        // current.
        failStart(observed, startFailureCode(exception), detailOf(exception));
      }
      idle();
      return START_NOT_STICKY;
    }
    boolean started = false;
    boolean abandoned = false;
    boolean changed = false;
    boolean holdWakeLock = false;
    synchronized (DataSyncService.class) {
      // The session must still be the one observed and not timed out; a stop, replacement or
      // timeout during startForeground falls to the else branch.
      if (observed != null && session == observed && !observed.timedOut) {
        observed.started = true;
        started = true;
        final Snapshot current = observed.snapshot();
        holdWakeLock = current.wakeLock;
        // The wake-lock flag is left out of this comparison because syncWakeLock applies it
        // directly below.
        changed = !current.sameNotification(notification);
      } else {
        // A replacing session was not yet started, so its own startForegroundService brings
        // another onStartCommand that reports it; only an empty slot stops the service here.
        abandoned = session == null;
      }
    }
    if (abandoned) {
      idle();
      return START_NOT_STICKY;
    }
    if (started) {
      syncWakeLock(holdWakeLock);
      // Show updates that arrived while the service was starting.
      if (changed) {
        refresh();
      }
      // The started report is sent only after startForeground has succeeded for a session that is
      // still current.
      sendReport(observed.owner, json(new Json().put("type", "started").put("id", observed.id)));
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(final int startId) {
    handleTimeout(startId);
  }

  @Override
  public void onTimeout(final int startId, final int fgsType) {
    handleTimeout(startId);
  }

  /**
   * The first timeout for a session marks it timedOut, reports timeout and schedules a stop after
   * timeoutGraceMs; a repeated timeout leaves that pending stop in place. Example: with the
   * default 3000 ms grace the owner gets a timeout report and, three seconds later, an ended
   * report with error timeout, unless it stopped or replaced the session first.
   */
  private void handleTimeout(final int startId) {
    final Session timedOut;
    final boolean unknownStart;
    synchronized (DataSyncService.class) {
      lastStart = startId;
      unknownStart = session == null;
      timedOut = session != null && !session.timedOut ? session : null;
      if (timedOut != null) {
        timedOut.timedOut = true;
      }
    }
    if (unknownStart) {
      // With no session to time out, the service is only stopped.
      idle();
      return;
    }
    if (timedOut == null) {
      // Already timed out; the pending stop handles it.
      return;
    }
    sendReport(timedOut.owner, json(new Json().put("type", "timeout").put("id", timedOut.id)));

    cancelPendingTimeoutStop();
    final Session expected = timedOut;
    pendingTimeoutStop =
        () -> {
          pendingTimeoutStop = null;
          final boolean recover;
          synchronized (DataSyncService.class) {
            // Only the same session is ended; if the owner stopped or replaced it during the grace
            // period, idle below returns at once while a newer session holds the slot.
            recover = session == expected;
            if (recover) {
              session = null;
            }
          }
          if (recover) {
            sendReport(expected.owner, endedJson(expected.id, "timeout", ""));
            expected.owner.dataSyncEnded();
          }
          idle();
        };
    main.postDelayed(pendingTimeoutStop, timeoutGraceMs);
  }

  @Override
  public void onDestroy() {
    // Ends any session still present, reporting timeout or stopped, so the owner learns when the
    // service is destroyed; service is cleared only if it still refers to this instance.
    cancelPendingTimeoutStop();
    releaseWakeLock();
    final Session ended;
    synchronized (DataSyncService.class) {
      if (service == this) {
        service = null;
      }
      ended = session;
      session = null;
    }
    if (ended != null) {
      final String error = ended.timedOut ? "timeout" : "stopped";
      sendReport(ended.owner, endedJson(ended.id, error, ""));
      ended.owner.dataSyncEnded();
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  /**
   * Also applies the session's wake-lock flag, so an update can acquire or release the lock as
   * well as redraw the notification.
   */
  private void refresh() {
    final Snapshot snapshot;
    synchronized (DataSyncService.class) {
      // A destroyed instance that still receives a posted refresh finds service changed and does
      // nothing.
      if (session == null || service != this) {
        return;
      }
      snapshot = session.snapshot();
    }
    syncWakeLock(snapshot.wakeLock);

    // Notification failures are ignored; the service keeps running.
    try {
      final NotificationManager manager = (NotificationManager) getSystemService(NotificationManager.class);
      if (manager != null) {
        manager.notify(NOTIFICATION_ID, buildNotification(snapshot));
      }
    } catch (final RuntimeException exception) {
      // Intentional no-op; see above.
    }
  }

  /**
   * Does nothing while a session exists, so an idle posted earlier cannot stop a service that a
   * newer start has claimed.
   */
  private void idle() {
    cancelPendingTimeoutStop();
    final int generation;
    synchronized (DataSyncService.class) {
      if (session != null) {
        return;
      }
      generation = lastStart;
    }
    releaseWakeLock();
    stopForeground(STOP_FOREGROUND_REMOVE);
    // Stops only if no newer start command has arrived.
    stopSelf(generation);
  }

  private void cancelPendingTimeoutStop() {
    if (pendingTimeoutStop != null) {
      main.removeCallbacks(pendingTimeoutStop);
      pendingTimeoutStop = null;
    }
  }

  /**
   * Acquires a new lock only when none is held, so repeated refreshes do not extend its timeout.
   * Example: after the 6 × 60 × 60 × 1000 = 21,600,000 ms limit, isHeld turns false and the next
   * refresh with wakeLock true acquires a new lock.
   */
  private void syncWakeLock(final boolean enabled) {
    if (enabled) {
      if (wakeLock != null && wakeLock.isHeld()) {
        return;
      }
      if (checkSelfPermission(WAKE_LOCK_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
        // The lock is optional; without the permission the service runs without it.
        Log.w(TAG, "dataSync: WakeLock requested without " + WAKE_LOCK_PERMISSION);
        return;
      }
      try {
        final PowerManager powerManager = (PowerManager) getSystemService(PowerManager.class);
        if (powerManager != null) {
          final PowerManager.WakeLock lock =
              powerManager.newWakeLock(
                  PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":nsgo-datasync");
          // Not reference-counted, so the single release in releaseWakeLock frees it whatever the
          // number of acquires.
          lock.setReferenceCounted(false);
          lock.acquire(WAKE_LOCK_TIMEOUT_MS);
          wakeLock = lock;
        }
      } catch (final RuntimeException exception) {
        // A failed lock must not stop the running foreground service.
        Log.w(TAG, "dataSync: cannot acquire PARTIAL_WAKE_LOCK", exception);
      }
    } else {
      releaseWakeLock();
    }
  }

  private void releaseWakeLock() {
    if (wakeLock != null) {
      try {
        if (wakeLock.isHeld()) {
          wakeLock.release();
        }
      } catch (final RuntimeException ignored) {
        // The lock may already have been released by its timeout.
      }
      // Cleared even when release throws, so the next syncWakeLock(true) creates a new lock.
      wakeLock = null;
    }
  }

  private Notification buildNotification(final Snapshot snapshot) {
    final NotificationManager manager =
        (NotificationManager) getSystemService(NotificationManager.class);
    // The channel is created on first use at low importance, before any notification is posted to
    // it.
    if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
      manager.createNotificationChannel(
          new NotificationChannel(CHANNEL, "Data sync", NotificationManager.IMPORTANCE_LOW));
    }
    // An app without an icon falls back to the platform download icon.
    final int smallIcon =
        getApplicationInfo().icon != 0
            ? getApplicationInfo().icon
            : android.R.drawable.stat_sys_download;
    // An empty title shows the app's label instead.
    final CharSequence title =
        snapshot.title.isEmpty() ? getApplicationInfo().loadLabel(getPackageManager()) : snapshot.title;
    final Notification.Builder builder =
        new Notification.Builder(this, CHANNEL)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setOnlyAlertOnce(true)
            .setOngoing(true);
    if (!snapshot.body.isEmpty()) {
      builder.setContentText(snapshot.body);
    }

    // A negative total is treated like indeterminate and shows a spinning bar.
    if (snapshot.indeterminate || snapshot.total < 0) {
      builder.setCategory(Notification.CATEGORY_PROGRESS);
      builder.setProgress(0, 0, true);
    } else if (snapshot.total > 0) {
      // Scale to a fixed range so long totals fit setProgress's int arguments.
      builder.setCategory(Notification.CATEGORY_PROGRESS);
      final int max = 1000;
      final long bounded = Math.max(0L, Math.min(snapshot.current, snapshot.total));
      // Example: current 250 of total 1000 gives 250/1000; current 3,000,000,000 of 6,000,000,000
      // gives 500; a current above the total clamps to 1000 and a negative one to 0.
      final int value = (int) ((bounded * (double) max) / (double) snapshot.total);
      builder.setProgress(max, value, false);
    } else {
      builder.setCategory(Notification.CATEGORY_SERVICE);
      // A total of zero shows no progress bar.
      builder.setProgress(0, 0, false);
    }

    // Tapping the notification opens the app's launcher activity when it has one; otherwise the
    // notification has no tap action.
    final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      builder.setContentIntent(
          PendingIntent.getActivity(
              this,
              0,
              launch,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Asks the platform to show the foreground notification at once instead of deferring it.
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
    return builder.build();
  }

  private static void sendReport(
      final NsgoEngine engine, final byte[] payload) {
    // Each write runs on the single reports thread, after any report queued before it.
    reports.execute(() -> engine.write(Protocol.DATA_SYNC_REPORT, payload));
  }

  private static byte[] endedJson(
      final long id, final String error, final String detail) {
    return json(
        new Json()
            .put("type", "ended")
            .put("id", id)
            .put("error", error)
            .put("detail", detail));
  }

  /**
   * State of one claim on the slot: owner and id stay fixed, the display fields are rewritten by
   * update under the class lock, started is set once the service is in the foreground, and
   * timedOut is set once by handleTimeout.
   */
  private static final class Session {
    final NsgoEngine owner;
    final long id;
    String title;
    String body;
    long current;
    long total;
    boolean indeterminate;
    boolean wakeLock;
    boolean started;
    boolean timedOut;

    Session(
        final NsgoEngine owner,
        final long id,
        final String title,
        final String body,
        final long current,
        final long total,
        final boolean indeterminate,
        final boolean wakeLock) {
      this.owner = owner;
      this.id = id;
      this.title = title == null ? "" : title;
      this.body = body == null ? "" : body;
      this.current = current;
      this.total = total;
      this.indeterminate = indeterminate;
      this.wakeLock = wakeLock;
    }

    /**
     * Called under the class lock, so notifications and wake-lock changes can be made outside it
     * from a consistent copy.
     */
    Snapshot snapshot() {
      return new Snapshot(title, body, current, total, indeterminate, wakeLock);
    }
  }

  /** Immutable copy of a session's notification and wake-lock state. */
  private static final class Snapshot {
    final String title;
    final String body;
    final long current;
    final long total;
    final boolean indeterminate;
    final boolean wakeLock;

    Snapshot(
        final String title,
        final String body,
        final long current,
        final long total,
        final boolean indeterminate,
        final boolean wakeLock) {
      this.title = title;
      this.body = body;
      this.current = current;
      this.total = total;
      this.indeterminate = indeterminate;
      this.wakeLock = wakeLock;
    }

    boolean sameNotification(final Snapshot other) {
      return title.equals(other.title)
          && body.equals(other.body)
          && current == other.current
          && total == other.total
          && indeterminate == other.indeterminate;
    }
  }

  /**
   * Turns JSONObject.put's checked JSONException into IllegalStateException so a report can be
   * built in one chained expression.
   */
  private static final class Json {
    final JSONObject object = new JSONObject();

    Json put(final String key, final Object value) {
      try {
        object.put(key, value);
        return this;
      } catch (final JSONException exception) {
        throw new IllegalStateException(exception);
      }
    }
  }

  private static byte[] json(final Json value) {
    // The reports are sent as UTF-8 bytes of the compact JSON text.
    return value.object.toString().getBytes(StandardCharsets.UTF_8);
  }
}
