package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;

import android.net.LocalSocket;
import android.view.ViewGroup;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.IntSupplier;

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
    static Process peer;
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
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:1 i32:-1}",
        "sleep 20000");
    NsgoView view = program.view();
    IntSupplier boxes = () -> ((ViewGroup) view.getChildAt(0)).getChildCount();
    program.until("the program's box", () -> boxes.getAsInt() == 1);
    EngineHarness host = EngineHarness.install(
        "expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_CREATE:2{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:1 i32:-1}"
            + " item:ITEM_INSERT:0{i32:2 i32:-1}",
        "sleep 500",
        "exit");
    Socket.closed = false;
    Socket.peer = new ProcessBuilder(new File(program.activity.getApplicationInfo().nativeLibraryDir, NsgoEngine.PROGRAM).getPath()).start();
    program.activity.showHostEngine(new LocalSocket());
    host.await("^< START\\(1\\) len=4 hex=00000000$");
    host.until("the host's two boxes", () -> boxes.getAsInt() == 2);
    host.until("the socket's close", () -> Socket.closed);
    assertEquals(2, boxes.getAsInt());
  }
}
