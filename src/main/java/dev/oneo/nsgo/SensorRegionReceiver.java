/*
 * Receives proximity-alert broadcasts and routes the entering flag to the callback registered
 * under the intent's data string by SensorExtras. When no callback exists but the data carries the
 * region prefix, the alert is left over from an earlier process. The receiver then finds its
 * PendingIntent without creating one, and removes and cancels it so it stops firing. Callbacks
 * live in a static map for the life of the process.
 */
package dev.oneo.nsgo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import java.util.HashMap;
import java.util.function.Consumer;

public final class SensorRegionReceiver extends BroadcastReceiver {
  private static final HashMap<String, Consumer<Boolean>> listeners = new HashMap<>();

  static void add(String id, Consumer<Boolean> listener) {
    listeners.put(id, listener);
  }

  static void remove(String id) {
    listeners.remove(id);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Only intents with a data URI and the proximity-entering extra are handled; anything else is
    // ignored.
    if (intent == null || intent.getData() == null || !intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
      return;
    }
    var listener = listeners.get(intent.getData().toString());
    if (listener != null) {
      listener.accept(intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
      return;
    }
    // Unknown data without the prefix is left alone; it was not registered by SensorExtras.
    if (!intent.getData().toString().startsWith("nsgo-sensor-region:")) return;
    // Stale alert left from an earlier process: look it up without creating one and remove it.
    var flags = PendingIntent.FLAG_NO_CREATE;
    // The request code 0, target class and data match what SensorExtras used, so the lookup finds
    // that exact PendingIntent. The mutability flag is needed on S and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
    var exact = PendingIntent.getBroadcast(
        context, 0, new Intent(context, SensorRegionReceiver.class).setData(intent.getData()), flags);
    // null means no such PendingIntent exists any more, so there is nothing to remove.
    if (exact == null) return;
    try {
      context.getSystemService(LocationManager.class).removeProximityAlert(exact);
    } catch (SecurityException ignored) {
    } finally {
      exact.cancel();
    }
  }
}
