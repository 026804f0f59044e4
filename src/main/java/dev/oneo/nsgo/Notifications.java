/*
 * Posts, cancels and schedules status-bar notifications on two lazily created channels, one normal
 * and one silent. A schedule is stored as JSON (title, body, silent, at, repeat) in the pending
 * preferences under its id. arm then sets a wake-up alarm whose broadcast reaches
 * NotificationReceiver, which calls fire. fire shows the stored notification and next either
 * deletes a one-shot entry or advances a repeating one and arms it again. rearm replays the store
 * after boot, and the ASKED flag lets permission tell a fresh install from a refusal.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Notifications {
	static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
	static final int PERMISSION_REQUEST = 28281;
	static final String EXTRA = "dev.oneo.nsgo.notification";

	private static final String CHANNEL = "nsgo";
	private static final String SILENT = "nsgo.silent";
	private static final String PREFS = "nsgo.notifications";
	/**
	 * Preference key set once a permission prompt has been shown, or found impossible because the
	 * manifest does not declare it.
	 */
	private static final String ASKED = "asked";
	private static final String PENDING = "nsgo.notifications.pending";
	static final String ALARM = "dev.oneo.nsgo.NOTIFICATION_ALARM";

	/**
	 * Values stored under "repeat"; any value other than ONCE and WEEKLY steps by days.
	 */
	private static final int ONCE = 0;
	private static final int DAILY = 1;
	private static final int WEEKLY = 2;

	/**
	 * When positive, it is applied as the notification number at the moment each notification is
	 * built.
	 */
	static int badge;

	private Notifications() {
	}

	/**
	 * Returns 3 with no notification service and 0 when API 33+ permission is not granted and was
	 * never asked for. It returns 2 when that permission was refused after asking or notifications
	 * are switched off, and 1 when posting is allowed.
	 */
	static int permission(Context context) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (nm == null)
			return 3;
		if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED)
			return asked(context) ? 2 : 0;
		return nm.areNotificationsEnabled() ? 1 : 2;
	}

	/**
	 * When the manifest lacks the permission, it records asked so that permission reports 2 from
	 * then on and the prompt is not offered again.
	 */
	static boolean needsPrompt(Context context) {
		if (permission(context) != 0)
			return false;
		if (!declares(context)) {
			markAsked(context);
			return false;
		}
		return true;
	}

	static void markAsked(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ASKED, true).apply();
	}

	private static boolean asked(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ASKED, false);
	}

	private static boolean declares(Context context) {
		return declares(context, PERMISSION);
	}

	/**
	 * Checks the permissions this package requests in its manifest; a lookup failure counts as not
	 * declared.
	 */
	private static boolean declares(Context context, String permission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			String[] perms = info.requestedPermissions;
			return perms != null && Arrays.asList(perms).contains(permission);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Drops any stored schedule and alarm for the same id first, so it cannot fire again later.
	 */
	static boolean showNow(Context context, Activity activity, String id, String title, String body, boolean silent) {
		unschedule(context, id);
		return show(context, activity, id, title, body, silent);
	}

	/**
	 * Posts only in state 1. Each notification is tagged with its id under number 0, so posting
	 * the same id again replaces it. body must be non-null.
	 */
	static boolean show(Context context, Activity activity, String id, String title, String body, boolean silent) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (nm == null || permission(context) != 1)
			return false;
		String channel = silent ? SILENT : CHANNEL;
		if (nm.getNotificationChannel(channel) == null) {
			nm.createNotificationChannel(new NotificationChannel(channel,
					silent ? "Silent notifications" : "Notifications",
					silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Falls back to a fixed resource id when the application declares no icon.
		int icon = context.getApplicationInfo().icon;
		Notification.Builder notification = new Notification.Builder(context, channel)
				.setSmallIcon(icon != 0 ? icon : 17301659)
				.setContentTitle(title)
				.setAutoCancel(true)
				.setContentIntent(pressIntent(context, activity, id));
		if (!body.isEmpty())
			notification.setContentText(body);
		if (badge > 0)
			notification.setNumber(badge);
		try {
			nm.notify(id, 0, notification.build());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * An empty id means everything: every stored schedule is removed and every active notification
	 * on either channel is cancelled. Otherwise only the notification tagged id is affected.
	 */
	static void close(Context context, String id) {
		if (id.isEmpty())
			for (String scheduled : pending(context).getAll().keySet())
				unschedule(context, scheduled);
		else
			unschedule(context, id);
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (nm == null)
			return;
		if (!id.isEmpty()) {
			nm.cancel(id, 0);
			return;
		}
		for (StatusBarNotification notification : nm.getActiveNotifications()) {
			String channel = notification.getNotification().getChannelId();
			if (CHANNEL.equals(channel) || SILENT.equals(channel))
				nm.cancel(notification.getTag(), notification.getId());
		}
	}

	/**
	 * time is wall-clock epoch milliseconds and interval is ONCE, DAILY or WEEKLY. The entry is
	 * committed synchronously before the alarm is set, so the receiver can always read it back.
	 */
	static boolean schedule(Context context, String id, String title, String body, boolean silent, long time,
			int interval) {
		if (permission(context) != 1)
			return false;
		JSONObject data = new JSONObject();
		try {
			data.put("title", title).put("body", body).put("silent", silent).put("at", time).put("repeat", interval);
		} catch (JSONException e) {
			return false;
		}
		pending(context).edit().putString(id, data.toString()).commit();
		return arm(context, id, time);
	}

	/**
	 * Does nothing unless id is stored. FLAG_NO_CREATE only looks up the existing alarm intent,
	 * which matches on its data URI because the request code is always 0.
	 */
	private static void unschedule(Context context, String id) {
		SharedPreferences prefs = pending(context);
		if (!prefs.contains(id))
			return;
		prefs.edit().remove(id).commit();
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		PendingIntent intent = PendingIntent.getBroadcast(context, 0, alarmIntent(context, id),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (alarms != null && intent != null) {
			alarms.cancel(intent);
			intent.cancel();
		}
	}

	/**
	 * Unknown or already closed ids do nothing; with no activity, a press opens the package's
	 * launch intent.
	 */
	static void fire(Context context, String id) {
		JSONObject data = scheduled(context, id);
		if (data == null)
			return;
		show(context, null, id, data.optString("title"), data.optString("body"), data.optBoolean("silent"));
		next(context, id, data, System.currentTimeMillis());
	}

	/**
	 * Future times are re-armed and a past one-shot is shown now. A past repeating entry is
	 * advanced to its next time without being shown.
	 */
	static void rearm(Context context) {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, ?> entry : pending(context).getAll().entrySet()) {
			JSONObject data = scheduled(context, entry.getKey());
			if (data == null)
				continue;
			long time = data.optLong("at");
			if (time > now)
				arm(context, entry.getKey(), time);
			else if (data.optInt("repeat") == ONCE)
				fire(context, entry.getKey());
			else
				next(context, entry.getKey(), data, now);
		}
	}

	/**
	 * Steps the stored time forward in local calendar days or weeks until it is strictly after
	 * now. Daily at Monday 09:00 with now Wednesday 10:00 gives Thursday 09:00, keeping the
	 * wall-clock hour across time-zone offset changes.
	 */
	private static void next(Context context, String id, JSONObject data, long now) {
		int interval = data.optInt("repeat");
		if (interval == ONCE) {
			pending(context).edit().remove(id).commit();
			return;
		}
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(data.optLong("at"));
		while (time.getTimeInMillis() <= now)
			time.add(interval == WEEKLY ? Calendar.WEEK_OF_YEAR : Calendar.DAY_OF_YEAR, 1);
		try {
			data.put("at", time.getTimeInMillis());
		} catch (JSONException e) {
			return;
		}
		pending(context).edit().putString(id, data.toString()).commit();
		arm(context, id, time.getTimeInMillis());
	}

	/**
	 * FLAG_UPDATE_CURRENT reuses the alarm for the same id, so re-arming replaces the earlier
	 * time. A refused exact alarm falls back to an inexact one, and false is returned only when
	 * there is no alarm service.
	 */
	private static boolean arm(Context context, String id, long at) {
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		if (alarms == null)
			return false;
		PendingIntent intent = PendingIntent.getBroadcast(context, 0, alarmIntent(context, id),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try {
			if (exact(context, alarms)) {
				alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
				return true;
			}
		} catch (SecurityException ignored) {
		}
		alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
		return true;
	}

	/**
	 * Exact alarms need one of the two permissions in the manifest, and from API 31 also the
	 * runtime grant.
	 */
	private static boolean exact(Context context, AlarmManager alarms) {
		if (!(declares(context, "android.permission.SCHEDULE_EXACT_ALARM")
				|| declares(context, "android.permission.USE_EXACT_ALARM")))
			return false;
		return Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms();
	}

	private static Intent alarmIntent(Context context, String id) {
		return new Intent(ALARM, Uri.fromParts("nsgo-notification", id, null), context,
				NotificationReceiver.class);
	}

	private static SharedPreferences pending(Context context) {
		return context.getSharedPreferences(PENDING, Context.MODE_PRIVATE);
	}

	private static JSONObject scheduled(Context context, String id) {
		String text = pending(context).getString(id, null);
		if (text == null)
			return null;
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The id travels both in the data URI and in the EXTRA extra, and id.hashCode is the request
	 * code. Pressing brings the given activity class, or else the launch activity, to the top with
	 * the id attached.
	 */
	static PendingIntent pressIntent(Context context, Activity activity, String id) {
		Intent intent = activity != null ? new Intent(context, activity.getClass())
				: context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null)
			intent = new Intent();
		intent.setPackage(context.getPackageName());
		intent.setData(Uri.fromParts("nsgo-notification", id, null));
		intent.putExtra(EXTRA, id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return PendingIntent.getActivity(context, id.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
