package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class WebVideoTest {
  static final String PAGE = "data:text/html,<p>Hello</p>";

  @Test
  public void webPageLoadsReportsItsNavigationStateAndReloads() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // ITEM_WEB: source, html, base, scripts after and before load, user agents, flags, hosts,
        // schemes, download directory, no headers
        "send BATCH item:ITEM_CREATE:1{u8:KIND_WEB} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_WEB:1{str:\"" + PAGE
            + "\" str:\"\" str:\"\" str:\"\" str:\"\" str:\"\" str:\"\" u8:0 str:\"\" str:\"\" str:\"\" i32:0}",
        "expect EVENT 20000",
        "send BATCH item:ITEM_WEB_COMMAND:1{u8:WEB_RELOAD str:\"\" str:\"\" str:\"\"}",
        "sleep 300");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the page loading", () -> root.getChildAt(0) instanceof WebView web && PAGE.equals(shadowOf(web).getLastLoadedUrl()));
    WebView web = (WebView) root.getChildAt(0);
    // No page runs under Robolectric: the test plays the web view's part.
    shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
    shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
    // Node 1, EVENT_NAVIGATION_STATE_CHANGE, no data, the URL.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000011c00000000\\w* \"" + PAGE + "\"");
    engine.until("the reload", () -> shadowOf(web).getReloadInvocations() == 1);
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
    engine.await("^< COOKIES_SET\\(21\\) len=\\d+ hex=00000002\\w* \"k=v\"$");
  }

  @Test
  public void videoReportsLoadStartForAFileAndSeeksItsPlayer() throws Exception {
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // ITEM_EVENTS: EVENT_LOAD_START and EVENT_LOAD (1 << 12 | 1 << 14). ITEM_VIDEO: source, flags,
        // volume, rate 0 (the player's own), fit, progress ms, audio session, no headers.
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIDEO} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_EVENTS:1{i64:20480}"
            + " item:ITEM_VIDEO:1{str:\"file:///sdcard/clip.mp4\" u8:0 f32:1 f32:0 u8:1 i32:250 u8:0 i32:0}",
        "expect EVENT 20000",
        "expect EVENT 20000",
        "send BATCH item:ITEM_VIDEO_SEEK:1{i64:3000}",
        "sleep 300");
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000010c");
    // EVENT_LOAD with the duration, 5000 ms.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000010e0000000000000000000000000000000000001388");
    engine.until("the seek at the player", () -> players.get(0).getCurrentPosition() == 3000);
    assertEquals(1, players.size());
  }

  @Test
  public void pictureInPictureWithNoVideoPlayingIsRefused() throws Exception {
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
