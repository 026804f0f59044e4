/*
 * Drives the host's web and video elements under Robolectric through EngineHarness scripts: each
 * test sends batches that create an element, plays the platform's part through shadows, and checks
 * what the host reports back as transcript lines. The web and video helpers build the common
 * create-and-configure batch and append a test's own script lines, so those lines run only once
 * the element exists. Script waits (expect, sleep) keep the engine session open while the test
 * acts; an expected HOST frame is used as a gate that the test opens by registering a host
 * function.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class WebVideoTest {
  /**
   * A data URL needs no network; loaded() matches it against the shadow's last loaded URL, and the
   * navigation event must report it verbatim.
   */
  static final String PAGE = "data:text/html,<p>Hello</p>";

  @Test
  public void webPageLoadsReportsItsNavigationStateAndReloads() throws Exception {
    // The delete batch waits behind "expect HOST", which is released only when the test registers
    // "reloaded", so the reload is checked before the element goes away.
    EngineHarness engine = web(0, "",
        "expect EVENT 20000",
        "send BATCH item:ITEM_WEB_COMMAND:1{u8:WEB_RELOAD str:\"\" str:\"\" str:\"\"}",
        "expect HOST 20000",
        "send BATCH item:ITEM_DELETE:1{}",
        "sleep 300");
    WebView web = loaded(engine);
    // No page runs under Robolectric: the test plays the web view's part.
    shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
    shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
    // Node 1, EVENT_NAVIGATION_STATE_CHANGE, no data, the URL.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000011c00000000\\w* \"" + PAGE + "\"");
    // Registering the handler only after the reload is seen keeps the delete from racing the
    // reload check.
    engine.until("the reload", () -> shadowOf(web).getReloadInvocations() == 1);
    engine.view().handle("reloaded", (args, reply) -> reply.resolve(null));
    engine.until("the web view destroyed on delete", () -> shadowOf(web).wasDestroyCalled() && web.getParent() == null);
  }

  @Test
  public void theViewsLastDetachDestroysItsWebViews() throws Exception {
    // The long sleep keeps the scripted engine from finishing while the test runs, so only the
    // activity teardown below detaches the view.
    EngineHarness engine = web(0, "", "sleep 20000");
    WebView web = loaded(engine);
    // Taking the activity through pause, stop and destroy detaches the view for the last time; by
    // then the web view must have been destroyed.
    engine.controller.pause().stop().destroy();
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  @Test
  public void aWebViewAskedForEventsKeepsSwallowingItsMovesWithScrollingOff() throws Exception {
    // Scrolling off (flags b0), then the engine asks for presses; the batch after it waits on a host call.
    EngineHarness engine = web(1, "", "send BATCH item:ITEM_EVENTS:1{i64:2}", "send HOST_CALL u8:1 i32:5 str:\"missing\" str:\"null\" u8:0",
        "sleep 20000");
    WebView web = loaded(engine);
    // Awaiting the reply to the host call ensures the ITEM_EVENTS batch sent before it is in place
    // before a touch is dispatched.
    engine.await("^< HOST\\(10\\) len=\\d+ hex=0300000005");
    long now = android.os.SystemClock.uptimeMillis();
    // With scrolling off, a move must still be consumed: dispatchTouchEvent returns true.
    assertTrue(web.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, 10, 10, 0)));
  }

  /**
   * Starts a web element showing PAGE with the flags and download directory given. ITEM_WEB: source,
   * html, base, scripts after and before load, user agents, flags, hosts, schemes, download
   * directory, no headers.
   */
  static EngineHarness web(int flags, String downloads, String... more) throws Exception {
    // ENVIRONMENT is expected before the batch, and the flags and download directory are spliced
    // into the ITEM_WEB body as given.
    List<String> lines = new ArrayList<>(List.of("expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:1{u8:KIND_WEB} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_WEB:1{str:\"" + PAGE
            + "\" str:\"\" str:\"\" str:\"\" str:\"\" str:\"\" str:\"\" u8:" + flags + " str:\"\" str:\"\" str:\"" + downloads + "\" i32:0}"));
    lines.addAll(List.of(more));
    return EngineHarness.start(lines.toArray(new String[0]));
  }

  /**
   * Keeps polling until child 0 of the root is a WebView whose shadow last loaded PAGE; any other
   * child there, or another URL, means waiting on.
   */
  static WebView loaded(EngineHarness engine) {
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the page loading", () -> root.getChildAt(0) instanceof WebView web && PAGE.equals(shadowOf(web).getLastLoadedUrl()));
    // The pattern variable lives only inside the lambda, so the child is read and cast again here.
    return (WebView) root.getChildAt(0);
  }

  @Test
  public void aPageAsksForTheMicrophoneThroughTheActivity() throws Exception {
    // Flag bit 4: the page may capture audio.
    EngineHarness engine = web(16, "", "sleep 100");
    WebView web = loaded(engine);
    boolean[] granted = new boolean[1];
    shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override
      public Uri getOrigin() {
        return Uri.parse(PAGE);
      }

      @Override
      public String[] getResources() {
        return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
      }

      @Override
      public void grant(String[] resources) {
        granted[0] = true;
      }

      // Only grant is recorded; a deny leaves granted false and fails the assertion below.
      @Override
      public void deny() {
      }
    });
    // An audio-capture request must make the activity ask for a runtime permission under
    // NsgoView.WEB_PERMISSION_REQUEST.
    assertEquals(NsgoView.WEB_PERMISSION_REQUEST, shadowOf(engine.activity).getLastRequestedPermission().requestCode);
    // Both the application's grant and the result callback are given, as after a user allows the
    // request.
    shadowOf(engine.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    engine.activity.onRequestPermissionsResult(NsgoView.WEB_PERMISSION_REQUEST,
        new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(granted[0]);
  }

  @Test
  public void aDataDownloadIsSavedAndReported() throws Exception {
    // A fresh temporary directory is passed as the download directory, so the saved file can be
    // read back from the reported path.
    File downloads = Files.createTempDirectory("downloads").toFile();
    // Flag bit 1: no JavaScript, so the file is named from its type alone.
    EngineHarness engine = web(2, downloads.getPath(), "expect EVENT 20000", "expect EVENT 20000", "sleep 100");
    WebView web = loaded(engine);
    // The content length of 2 given here is what the regex expects as "bytes":2.
    shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;base64,aGk=", "", "", "text/plain", 2);
    // Node 1, EVENT_DOWNLOAD, done.
    Matcher done = engine.await("^< EVENT\\(3\\) len=\\d+ hex=0000000132\\w* \\{\"state\":1,.*\"path\":\"([^\"]+)\",\"bytes\":2");
    // The path comes from JSON text, where slashes may be escaped as \/, so those are unescaped
    // before reading.
    assertEquals("hi", Files.readString(Path.of(done.group(1).replace("\\/", "/"))));
  }

  @Test
  public void cookiesAddedAreListed() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send COOKIES i32:1 u8:COOKIES_ADD str:\"https://a.test/\" str:\"k=v; Path=/\"",
        "send COOKIES i32:2 u8:COOKIES_LIST str:\"https://a.test/\"",
        "expect COOKIES_SET 20000",
        "expect COOKIES_SET 20000",
        "sleep 100");
    // The request id i32:2 is written big-endian as 00000002, so this matches the reply to the
    // list request and checks it carries "k=v".
    engine.await("^< COOKIES_SET\\(21\\) len=\\d+ hex=00000002\\w* \"k=v\"$");
  }

  /** The players videos make; Robolectric's takes any source as a 5 s clip. */
  final List<MediaPlayer> players = new ArrayList<>();

  /**
   * Starts a video element playing a file, asking for the events given as bits. ITEM_VIDEO: source,
   * flags, volume, rate 0 (the player's own), fit, progress ms, audio session, no headers.
   */
  EngineHarness video(long events, String... more) throws Exception {
    // Every source gets a 5000 ms duration and no preparation delay, so load events and seeks
    // behave the same on each run.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    // Records each player the host creates; the field is per test instance, so the list starts
    // empty in every test.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // ITEM_EVENTS precedes ITEM_VIDEO in the batch, so the events are asked for before the source
    // is set.
    List<String> lines = new ArrayList<>(List.of("expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIDEO} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_EVENTS:1{i64:" + events + "}"
            + " item:ITEM_VIDEO:1{str:\"file:///sdcard/clip.mp4\" u8:0 f32:1 f32:0 u8:1 i32:250 u8:0 i32:0}"));
    lines.addAll(List.of(more));
    return EngineHarness.start(lines.toArray(new String[0]));
  }

  @Test
  public void videoReportsLoadStartForAFileAndSeeksItsPlayer() throws Exception {
    // The shifts use 1L because event bits can pass 31, as the EVENT_NATIVE bit at 34 does below.
    EngineHarness engine = video(1L << Protocol.EVENT_LOAD_START | 1L << Protocol.EVENT_LOAD,
        "expect EVENT 20000",
        "expect EVENT 20000",
        "send BATCH item:ITEM_VIDEO_SEEK:1{i64:3000}",
        "sleep 300");
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000010c");
    // EVENT_LOAD with the duration, 5000 ms.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000010e0000000000000000000000000000000000001388");
    // The 3000 ms seek must reach the player the host made, which is the first one recorded.
    engine.until("the seek at the player", () -> players.get(0).getCurrentPosition() == 3000);
    // A single player shows the seek reused it instead of creating another.
    assertEquals(1, players.size());
  }

  @Test
  public void videosPauseInTheBackgroundUnlessAllowedToPlayOn() throws Exception {
    EngineHarness engine = video(1L << Protocol.EVENT_LOAD | 1L << Protocol.EVENT_VIDEO_PAUSE,
        "expect EVENT 20000",
        "expect EVENT 20000",
        "sleep 100");
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000010e");
    engine.view().setBackgroundVideoPlaybackEnabled(true);
    // With background playback on, pausing and stopping the activity leaves the video playing.
    engine.controller.pause().stop();
    assertTrue(players.get(0).isPlaying());
    engine.view().setBackgroundVideoPlaybackEnabled(false);
    // The activity is brought back through restart and resume before a second pause and stop, now
    // with background playback off.
    engine.controller.restart().resume().pause().stop();
    assertFalse(players.get(0).isPlaying());
    // Node 1, EVENT_VIDEO_PAUSE, cause VIDEO_PAUSE_INTERRUPTION.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000012a" + "0".repeat(8 + 16 + 16 + 8 + 8) + "0000 ");
  }

  @Test
  public void pictureInPictureWithNoVideoPlayingIsRefused() throws Exception {
    // The device reports the picture-in-picture feature, so the reply says supported and the
    // refusal must come from the video not being ready.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // A video that may go picture-in-picture (flag bit 4), with no source and EVENT_NATIVE asked
        // for (1 << 34), asked to start it.
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIDEO} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_EVENTS:1{i64:17179869184}"
            + " item:ITEM_VIDEO:1{str:\"\" u8:16 f32:1 f32:0 u8:1 i32:250 u8:0 i32:0}"
            + " item:ITEM_NATIVE_COMMAND:1{str:\"nsgo:picture-in-picture\" str:\"{\\\"command\\\":1}\"}",
        "expect EVENT 20000",
        "expect EVENT 20000",
        "sleep 100");
    // Node 1, EVENT_NATIVE.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=0000000122\\w* \\{\"state\":\\{\"supported\":true,\"possible\":false,\"active\":false,"
        + "\"error\":\"the video is not ready for Picture in Picture\"}}$");
  }
}
