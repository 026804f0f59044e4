package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TestAgentTest {
  /** The box of InputTest (1 at 10,10, 100x50 points) asking for EVENT_PRESS, then time to lay it out. */
  static final String[] BOX = {"expect ENVIRONMENT", String.format(InputTest.BOX, 1L << Protocol.EVENT_PRESS), "sleep 300"};
  /** EVENT_PRESS on 1 at 30,30 points, no modifiers or button, not on a text. */
  static final String PRESSED = "^< EVENT\\(3\\) len=19 hex=00000001" + "01" + "41f00000" + "41f00000" + "0000" + "ffffffff$";

  /** A TEST frame: [i32 step][str JSON step]. */
  static String step(int id, String json) {
    return "send TEST i32:" + id + " str:\"" + json.replace("\"", "\\\"") + "\"";
  }

  /** The TEST_REPLY of a step that succeeded with no result. */
  static String done(int id) {
    return String.format("^< TEST_REPLY\\(9\\) len=12 hex=%08x0000000000000000$", id);
  }

  static String[] script(String[] start, String... more) {
    String[] lines = Arrays.copyOf(start, start.length + more.length);
    System.arraycopy(more, 0, lines, start.length, more.length);
    return lines;
  }

  /** Runs the main looper with its clock going on, for the agent's timed steps, until a transcript line matches. */
  static Matcher await(EngineHarness engine, String regex) {
    Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
    Matcher[] found = new Matcher[1];
    engine.until("a line /" + regex + "/ in the engine's transcript", () -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Matcher matcher = pattern.matcher(engine.transcript());
      return matcher.find() && (found[0] = matcher) != null;
    });
    return found[0];
  }

  @Test
  public void aTapStepPressesTheNodeAndIsAnswered() throws Exception {
    EngineHarness engine = EngineHarness.start(script(BOX, step(1, "{\"op\":\"press\",\"x\":30,\"y\":30}"),
        "expect EVENT 20000", "expect TEST_REPLY 20000"));
    await(engine, PRESSED);
    await(engine, done(1));
  }

  @Test
  public void aScreenshotIsAPng() throws Exception {
    EngineHarness engine = EngineHarness.start(script(BOX, step(4, "{\"op\":\"screenshot\"}"), "expect TEST_REPLY 20000"));
    // [i32 4][str ""][str base64 PNG], whose text the transcript prints whole.
    String png = await(engine, "^< TEST_REPLY\\(9\\) len=\\d+ hex=0000000400000000\\S* \"([A-Za-z0-9+/=]+)\"$").group(1);
    byte[] bytes = Base64.decode(png, Base64.DEFAULT);
    assertEquals("\u0089PNG", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
  }

  @Test
  @Config(sdk = Config.OLDEST_SDK)
  public void onTheOldestSdkTheManifestAllowsAStyledBoxShowsAndLiveActionsCompare() throws Exception {
    // At the manifest's minSdkVersion: a styled box (Look's pivot), then two presses of one live
    // update's action, the same broadcast.
    String press = "\"owner\":\"e\",\"first\":\"n\",\"action\":\"stop\",\"otherOwner\":\"e\",\"second\":\"n\",\"otherAction\":\"stop\"";
    EngineHarness engine = EngineHarness.start(script(BOX,
        "send BATCH item:ITEM_VIEW_STYLE:1{i32:0xff0000ff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0}",
        step(1, "{\"op\":\"live-action-intents\"," + press + "}"), "expect TEST_REPLY 20000"));
    await(engine, "^< TEST_REPLY\\(9\\) len=\\d+ hex=0000000100000000.* \"true\"$");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    assertEquals(0xffff0000, ((Box) root.getChildAt(0).getBackground()).getColor().getDefaultColor());
  }

  @Test
  public void alertsAnsweredByTheAgentSendTheChoice() throws Exception {
    String alert = "send BATCH item:ITEM_ALERT:%d{str:\"Delete?\" str:\"\" i32:3 str:\"Keep\" u8:0 str:\"Cancel\" u8:ALERT_CANCEL"
        + " str:\"Delete\" u8:ALERT_DESTRUCTIVE}";
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", String.format(alert, 3), String.format(alert, 4), "sleep 300",
        step(1, "{\"op\":\"answer\",\"id\":3,\"index\":2}"), "expect TEST_REPLY 20000",
        step(2, "{\"op\":\"answer\",\"id\":4,\"index\":-1}"), "expect TEST_REPLY 20000");
    // A button press answers its action; a cancelled dialog its cancel action.
    await(engine, "^< EVENT\\(3\\) len=9 hex=00000003" + "13" + "00000002$");
    await(engine, done(1));
    await(engine, "^< EVENT\\(3\\) len=9 hex=00000004" + "13" + "00000001$");
    await(engine, done(2));
    assertEquals(0, engine.view().alerts.size());
  }

  @Test
  public void detachingAndReattachingKeepsTheSession() throws Exception {
    EngineHarness engine = EngineHarness.start(script(BOX, step(1, "{\"op\":\"detach-view\"}"), "expect TEST_REPLY 20000",
        step(2, "{\"op\":\"reattach-view\"}"), "expect TEST_REPLY 20000",
        step(3, "{\"op\":\"press\",\"x\":30,\"y\":30}"), "expect TEST_REPLY 20000"));
    // SURFACE [i32 0][u8 SURFACE_DETACH], then the state: the engine lives on and the element stays.
    await(engine, "^< SURFACE\\(16\\) len=5 hex=0000000003$");
    await(engine, "^< TEST_REPLY.* \\{\"nodes\":1,\"children\":1,\"alive\":true,");
    await(engine, done(2));
    assertEquals(2, Pattern.compile("^< START", Pattern.MULTILINE).matcher(engine.transcript()).results().count());
    await(engine, PRESSED);
    await(engine, done(3));
  }

  @Test
  public void everyStepIsAnsweredAndAnUnknownOneFails() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", step(1, "{\"op\":\"fly\"}"), "expect TEST_REPLY 20000",
        step(2, "{\"op\":\"wheel\",\"x\":10,\"y\":10,\"steps\":[]}"), "expect TEST_REPLY 20000");
    await(engine, "^< TEST_REPLY\\(9\\) len=\\d+ hex=00000001.* \"java.lang.IllegalArgumentException: unknown step \\{\"op\":\"fly\"\\}\"");
    await(engine, done(2));
  }

  @Test
  public void theScreenStaysOnUntilEveryHoldIsReleased() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT",
        "send BATCH item:ITEM_KEEP_AWAKE:1{} item:ITEM_KEEP_AWAKE:2{} item:ITEM_RELEASE_AWAKE:1{}", "sleep 300",
        step(1, "{\"op\":\"view-state\"}"), "expect TEST_REPLY 20000", "send BATCH item:ITEM_RELEASE_AWAKE:2{}", "sleep 300");
    await(engine, "\"awake\":true,\"displayHolds\":1\\}");
    engine.until("the last hold released", () -> !engine.view().getKeepScreenOn());
  }

  @Test
  public void aLaunchSeedsTheEngineAndAutomationDropsRealInput() throws Exception {
    // The seed's environment names the step the engine sends.
    String seed = Base64.encodeToString("{\"env\":{\"STEP\":\"press\"}}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    EngineHarness engine = EngineHarness.install(script(BOX, "sleep 1000", step(1, "{\"op\":\"${STEP}\",\"x\":30,\"y\":30}"),
        "expect TEST_REPLY 20000"));
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NsgoActivity.class)
        .putExtra(TestAgent.EXTRA, seed).putExtra(TestAgent.AUTOMATION_EXTRA, true);
    engine.controller = Robolectric.buildActivity(NsgoActivity.class, intent).setup();
    engine.activity = engine.controller.get();
    InputTest.element(engine, 0);
    InputTest.tap(engine.view(), 30 * engine.view().density(), 30 * engine.view().density());
    engine.activity.onBackPressed();
    await(engine, done(1));
    // Only the agent's press reached the box, and the real back sent no EVENT_BACK.
    assertEquals(1, Pattern.compile(PRESSED, Pattern.MULTILINE).matcher(engine.transcript()).results().count());
    assertFalse(engine.transcript().contains("hex=0000000012"));
  }
}
