package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

  private static String title(Notification notification) {
    return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  /** With the permission granted, the engine sends show, then asks node 1's status, then plays the lines in then. */
  private static EngineHarness show(String show, String... then) throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Notifications.PERMISSION);
    String[] lines = {"expect ENVIRONMENT", "send BATCH " + show + " item:ITEM_NOTIFICATION_PERMISSION:1{u8:0}", "expect EVENT"};
    EngineHarness engine = EngineHarness.start(Stream.concat(Stream.of(lines), Stream.of(then)).toArray(String[]::new));
    // EVENT_NOTIFICATION (0x4c) for node 1: granted.
    engine.await("^< EVENT\\(3\\) len=6 hex=000000014c01$");
    return engine;
  }

  @Test
  public void shownNotificationIsPressedAndClosed() throws Exception {
    EngineHarness engine = show("item:ITEM_SHOW_NOTIFICATION:0{str:\"a\" str:\"Title\" str:\"Body\" bool:false i64:0 u8:0}",
        "expect EVENT 20000",
        "send BATCH item:ITEM_CLOSE_NOTIFICATION:0{str:\"a\"} item:ITEM_NOTIFICATION_PERMISSION:2{u8:0}",
        "expect EVENT");
    Notification shown = shadowOf(notifications).getNotification("a", 0);
    assertEquals("Title", title(shown));
    assertEquals("Body", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    engine.controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
    // EVENT_NOTIFICATION_PRESS (0x4d) with the notification's id.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000004d\\w* \"a\"$");
    engine.await("^< EVENT\\(3\\) len=6 hex=000000024c01$");
    assertNull(shadowOf(notifications).getNotification("a", 0));
  }

  @Test
  public void scheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
    EngineHarness engine = show("item:ITEM_SHOW_NOTIFICATION:0{str:\"r\" str:\"Later\" str:\"\" bool:false i64:4102444800000 u8:1}");
    assertNull(shadowOf(notifications).getNotification("r", 0));
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(4102444800000L, alarm.getTriggerAtMs());
    alarms.fireAlarm(alarm);
    engine.until("posted r", () -> shadowOf(notifications).getNotification("r", 0) != null);
    assertEquals("Later", title(shadowOf(notifications).getNotification("r", 0)));
  }

  @Test
  public void permissionPromptAnswersWithTheGrant() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH item:ITEM_NOTIFICATION_PERMISSION:7{u8:PERMISSION_ASK}",
        "expect EVENT 20000");
    engine.until("asked", () -> shadowOf(engine.activity).getLastRequestedPermission() != null);
    assertEquals(Notifications.PERMISSION_REQUEST, shadowOf(engine.activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Notifications.PERMISSION);
    engine.activity.onRequestPermissionsResult(Notifications.PERMISSION_REQUEST,
        new String[] {Notifications.PERMISSION}, new int[] {PackageManager.PERMISSION_GRANTED});
    engine.await("^< EVENT\\(3\\) len=6 hex=000000074c01$");
  }

  @Test
  public void liveUpdateButtonPressReachesTheEngine() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send LIVE_UPDATE json:{\"id\":\"a1\",\"op\":\"start\",\"kind\":\"timer\",\"title\":\"Run\",\"progress\":0.5,"
            + "\"actions\":[{\"id\":\"stop\",\"title\":\"Stop\"}]}",
        "send BATCH item:ITEM_NOTIFICATION_PERMISSION:0{u8:0}",
        "expect LIVE_REPORT",
        "expect LIVE_REPORT 20000");
    engine.await("^< LIVE_REPORT\\(15\\) .*\"type\":\"state\"");
    engine.await("^< EVENT\\(3\\)");
    Notification live = shadowOf(notifications).getNotification("nsgo.live:a1", 0);
    assertEquals("Run", title(live));
    assertEquals("Stop", live.actions[0].title.toString());
    live.actions[0].actionIntent.send();
    engine.await("^< LIVE_REPORT\\(15\\) .* \\{\"type\":\"press\",\"id\":\"a1\",\"action\":\"stop\"\\}$");
  }
}
