/*
 * Checks that handing the activity a connected local socket swaps out the running engine program
 * for the engine on that socket. The first script builds a box that keeps the screen on and a web
 * view; the test then adds a handler, a URL handler and a held canvas image. The second script's
 * process serves as the socket's peer. After the swap, the program's web view, screen hold and
 * image are gone, the new engine hears of the app's handlers, its two boxes replace the old
 * content, and its exit closes the socket.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.LocalSocket;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEngineTest.Socket.class)
public class HostEngineTest {
  /** A connected LocalSocket, which Robolectric can't make: its streams are a process's. */
  @Implements(LocalSocket.class)
  public static class Socket {
    /**
     * The process whose stdout and stdin serve as the socket's streams; it must be set before the
     * socket reaches the activity.
     */
    static Process peer;
    /**
     * Static, so it carries over between runs and is reset before each use.
     */
    static boolean closed;

    @Implementation
    protected InputStream getInputStream() {
      return peer.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() {
      return peer.getOutputStream();
    }

    @Implementation
    protected void close() {
      closed = true;
    }
  }

  @Test
  public void socketEngineReplacesTheProgram() throws Exception {
    EngineHarness program = EngineHarness.start(
        "expect ENVIRONMENT",
        // A box holding the screen on, and a web view.
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_KEEP_AWAKE:1{}"
            + " item:ITEM_CREATE:3{u8:KIND_WEB} item:ITEM_INSERT:0{i32:3 i32:-1}",
        "sleep 20000");
    NsgoView view = program.view();
    ViewGroup root = (ViewGroup) view.getChildAt(0);
    // The program's batch has been applied once the root holds both children and the screen is
    // kept on.
    program.until("the program's box and web view", () -> root.getChildCount() == 2 && view.getKeepScreenOn());
    WebView web = (WebView) root.getChildAt(1);
    view.handle("greet", (args, reply) -> reply.resolve("hi"));
    // A URL handler and a held image, set on the program, let the swap be checked for what it
    // keeps and what it drops.
    view.openUrl(url -> false);
    view.canvasImages.acquire("logo");
    EngineHarness host = EngineHarness.install(
        "expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_CREATE:2{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:1 i32:-1}"
            + " item:ITEM_INSERT:0{i32:2 i32:-1}",
        "expect HOST 20000",
        "expect HOST 20000",
        "sleep 500",
        "exit");
    Socket.closed = false;
    // Runs the host script's program, since install pointed the native library directory at that
    // script's folder.
    Socket.peer = new ProcessBuilder(new File(program.activity.getApplicationInfo().nativeLibraryDir, NsgoEngine.PROGRAM).getPath()).start();
    program.activity.showHostEngine(new LocalSocket());
    // The program's web view is destroyed, and its hold and image are gone.
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertFalse(view.getKeepScreenOn());
    assertEquals(0, view.canvasImages.size());
    host.await("^< START\\(1\\) len=16 hex=00000000");
    // The host hears of the app's handlers: HOST_HANDLE [u8 2][str name][u8 1], HOST_URL_HANDLER [u8 5][u8 1].
    host.await("^< HOST\\(10\\) len=\\d+ hex=0200000005\\w*01 \"greet\"$");
    // len=2 is just op 5 and flag 1.
    host.await("^< HOST\\(10\\) len=2 hex=0501$");
    host.until("the host's two boxes", () -> root.getChildCount() == 2 && !(root.getChildAt(1) instanceof WebView));
    // The host script exits after its sleep, which ends the connection.
    host.until("the socket's close", () -> Socket.closed);
  }
}
