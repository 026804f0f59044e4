/*
 * Receives Live Activity button broadcasts and passes the engine name and a JSON press payload, or
 * null when the extras are missing, to NsgoEngine.
 */
package dev.oneo.nsgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Pending-intent receiver for Live Activity buttons. */
public final class LiveUpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        NsgoEngine.deliverLiveAction(intent.getStringExtra(LiveUpdates.EXTRA_ENGINE), LiveUpdates.press(intent));
    }
}
