/*
 * Tests the engine's HTTP fetches and background downloads against a local HttpServer, where each
 * test installs its handlers under its own path. Fetches are driven by FETCH frames and answered
 * by FETCHED frames. Downloads go through EXT_DOWNLOAD commands and BackgroundDownloadService,
 * which the test runs once the engine has queued work. That service keeps its journal and task map
 * in static fields, so each test clears them before it starts.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ServiceInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  private final File files = RuntimeEnvironment.getApplication().getFilesDir();
  private HttpServer server;

  @Before
  public void serve() throws Exception {
    // Port 0 lets the system pick a free port, which url reads back. The cached pool lets a
    // handler that sleeps run without holding up another request.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    // The download service's state is static: forget the journal and tasks of an earlier test.
    Field journal = BackgroundDownloadService.class.getDeclaredField("journal");
    journal.setAccessible(true);
    journal.set(null, null);
    Field tasks = BackgroundDownloadService.class.getDeclaredField("tasks");
    tasks.setAccessible(true);
    ((Map<?, ?>) tasks.get(null)).clear();
  }

  @After
  public void stopServing() {
    server.stop(0);
  }

  @Test
  public void fetchReturnsStatusHeadersAndBody() throws Exception {
    String url = url("/hello", exchange -> {
      exchange.getResponseHeaders().add("X-Echo", exchange.getRequestHeaders().getFirst("X-Ask"));
      reply(exchange, 201, "hello body");
    });
    EngineHarness engine = EngineHarness.start(
        "send FETCH i32:1 u8:FETCH_START str:\"" + url + "\" i32:1 str:\"X-Ask\" str:\"tea\"", "expect FETCHED", "exit");
    // Done: [i32 id][u8 1][str error][i32 status][i32 n][n × str name, str value][i32 length][body]
    String done = engine.await("^< FETCHED\\(14\\) len=\\d+ hex=00000001" + "01" + "00000000" + "000000c9\\w* (.*)").group(1);
    // (?i) lets the echoed header name match whatever case it arrives in.
    assertTrue(done, done.matches("(?i).*\"x-echo\" \"tea\".*\"hello body\""));
  }

  @Test
  public void fetchToFileWritesTheFile() throws Exception {
    String url = url("/hello", exchange -> reply(exchange, 200, "hello file"));
    File file = new File(files, "hello.txt");
    EngineHarness engine = EngineHarness.start(
        "send FETCH i32:2 u8:FETCH_TO_FILE str:\"" + url + "\" str:\"" + file + "\" i32:0", "expect FETCHED", "expect FETCHED", "exit");
    // Progress: [i32 id][u8 0][i64 received][i64 total]; then done, status 200, with no body.
    engine.await("^< FETCHED\\(14\\) len=21 hex=00000002" + "00" + "000000000000000a" + "000000000000000a$");
    engine.await("^< FETCHED\\(14\\) len=\\d+ hex=00000002" + "01" + "00000000" + "000000c8\\w*00000000 ");
    assertEquals("hello file", Files.readString(file.toPath()));
  }

  @Test
  public void cancelledFetchSendsNoDoneFrame() throws Exception {
    // The handler promises 20 bytes but sends only 10 before a one-second pause, so the cancel at
    // 300 ms lands while the fetch waits for the rest.
    String url = url("/slow", exchange -> {
      exchange.sendResponseHeaders(200, 20);
      OutputStream out = exchange.getResponseBody();
      out.write(new byte[10]);
      out.flush();
      nap(1000);
      out.write(new byte[10]);
      out.close();
    });
    // To a file: the JVM's HttpURLConnection holds a blocked read through disconnect, and the file
    // loop checks the cancel after each read.
    EngineHarness engine = EngineHarness.start(
        "send FETCH i32:3 u8:FETCH_TO_FILE str:\"" + url + "\" str:\"" + new File(files, "slow") + "\" i32:0", "sleep 300",
        "send FETCH i32:3 u8:FETCH_CANCEL",
        "sleep 1500", "exit");
    engine.await("^exit$");
    // No FETCHED line of any kind may appear, neither progress nor done.
    assertFalse(engine.transcript(), engine.transcript().contains("< FETCHED"));
  }

  @Test
  public void backgroundDownloadCompletesAndResumesAfterAPause() throws Exception {
    byte[] body = new byte[2000];
    // Each byte holds its index modulo 256, so reading from a wrong offset on resume would change
    // the file's contents.
    for (int i = 0; i < body.length; i++) body[i] = (byte) i;
    List<String> resumes = new CopyOnWriteArrayList<>();
    String url = url("/file", exchange -> {
      String range = exchange.getRequestHeaders().getFirst("Range");
      exchange.getResponseHeaders().set("ETag", "\"v1\"");
      OutputStream out = exchange.getResponseBody();
      if (range == null) {
        // Half at once, then a byte every 20 ms, so a pause lands mid-way.
        exchange.sendResponseHeaders(200, body.length);
        out.write(body, 0, 1000);
        for (int i = 1000; i < body.length; i++) {
          out.flush();
          nap(20);
          out.write(body, i, 1);
        }
      } else {
        resumes.add(range + " " + exchange.getRequestHeaders().getFirst("If-Range"));
        // Stripping non-digits turns "bytes=1234-" into 1234, the offset the resume asked for.
        int from = Integer.parseInt(range.replaceAll("\\D", ""));
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        exchange.sendResponseHeaders(206, body.length - from);
        out.write(body, from, body.length - from);
      }
      out.close();
    });
    File file = new File(files, "file.bin");
    // %s takes the op, while the ID, URL and Path stay the same for start, pause and resume.
    String command = "send EXTENDED u8:EXT_DOWNLOAD json:{\"Op\":\"%s\",\"ID\":\"d1\",\"URL\":\"" + url + "\",\"Path\":\"" + file + "\"}";
    EngineHarness engine = EngineHarness.start(
        String.format(command, "start"), "expect DOWNLOAD_REPORT", "expect DOWNLOAD_REPORT 20000",
        "sleep 300", String.format(command, "pause"), "sleep 1000", String.format(command, "resume"), "sleep 20000");
    engine.await("\"State\":\"queued\"");
    // The service is run once the download is queued, and run again after the pause, since the
    // resume queues the download anew as the expected states show.
    BackgroundDownloadService service = engine.runService(BackgroundDownloadService.class).get();
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
    engine.await("\"State\":\"paused\"");
    engine.runService(BackgroundDownloadService.class);
    engine.await("\"State\":\"completed\"");
    Matcher report = Pattern.compile("^< DOWNLOAD_REPORT.*\"State\":\"(\\w+)\"", Pattern.MULTILINE).matcher(engine.transcript());
    List<String> states = new ArrayList<>();
    while (report.find()) {
      // Consecutive reports with the same state are folded into one entry, so the list records
      // each change of state once.
      if (states.isEmpty() || !states.get(states.size() - 1).equals(report.group(1))) states.add(report.group(1));
    }
    assertEquals(List.of("queued", "running", "paused", "queued", "running", "completed"), states);
    // There must be exactly one ranged request, carrying the ETag as If-Range. Its start must fall
    // between 1000 and 1999, because the first 1000 bytes come at once and the rest trickle in.
    assertTrue(resumes.toString(), resumes.size() == 1 && resumes.get(0).matches("bytes=1\\d{3}- \"v1\""));
    assertArrayEquals(body, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void downloadWithABadIdIsIgnoredAndOneWithoutItsDirectoryFails() throws Exception {
    String command = "send EXTENDED u8:EXT_DOWNLOAD json:{\"Op\":\"start\",\"ID\":\"%s\",\"URL\":\"http://127.0.0.1:1/\",\"Path\":\"%s\"}";
    EngineHarness engine = EngineHarness.start(
        String.format(command, "d-1", files + "/a.bin"), String.format(command, "d2", files + "/missing/b.bin"),
        "expect DOWNLOAD_REPORT", "sleep 20000");
    engine.await("^< DOWNLOAD_REPORT.*\"ID\":\"d2\".*\"State\":\"failed\"");
    // Exactly one report is expected, d2's failure; d-1 is dropped without any report.
    assertEquals(engine.transcript(), 1, engine.transcript().split("< DOWNLOAD_REPORT", -1).length - 1);
    // Neither command left work for the download service, so none was started.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  private String url(String path, HttpHandler handler) {
    server.createContext(path, handler);
    // Registers the handler under path and returns its absolute url on the port the server picked.
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * Sleeps inside a handler. An interrupt is not swallowed but fails the test as an
   * AssertionError.
   */
  private static void nap(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
