/*
 * The foreground service that keeps the app's overlay windows, and the engine behind them, running
 * while the app's activity is away. Overlays sets owner and wanted before it starts the service and
 * stops it when its last window closes; a service that can't enter the foreground, or ends by
 * itself while still wanted, tells the owner, which closes its windows.
 */
package dev.oneo.nsgo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class OverlayService extends Service {
  private static final int NOTIFICATION = 7236976;
  /** The overlays the service keeps, set before each start. */
  static Overlays owner;
  /** True while the owner wants the service; cleared before any stop the owner asks for. */
  static boolean wanted;
  /** The started instance, until it is destroyed. */
  static OverlayService running;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (!wanted) {
      stopSelf();
      return START_NOT_STICKY;
    }
    running = this;
    CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel("nsgo.overlay", label, NotificationManager.IMPORTANCE_LOW));
    int icon = getApplicationInfo().icon;
    Notification notification = new Notification.Builder(this, "nsgo.overlay")
        .setSmallIcon(icon == 0 ? android.R.drawable.ic_dialog_info : icon)
        .setContentTitle(label).setOngoing(true).build();
    try {
      if (Build.VERSION.SDK_INT >= 34) {
        startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(NOTIFICATION, notification);
      }
    } catch (RuntimeException e) {
      if (owner != null) owner.serviceEnded(true);
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /** The owner closed its last window. */
  void stop() {
    stopSelf();
  }

  @Override
  public void onDestroy() {
    running = null;
    if (wanted && owner != null) owner.serviceEnded(false);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
