/*
 * Receives the scheduled-notification alarm and shows the notification whose id is carried as the
 * scheme-specific part of the intent data. After boot or an app update it re-arms every stored
 * schedule, because alarms set earlier are not kept.
 */
package dev.oneo.nsgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Notifications.ALARM.equals(action)) {
			if (intent.getData() != null)
				Notifications.fire(context, intent.getData().getSchemeSpecificPart());
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
			Notifications.rearm(context);
	}
}
