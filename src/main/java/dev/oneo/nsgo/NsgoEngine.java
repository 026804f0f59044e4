/*
 * One connection to the engine program. The program ships as an executable in the app's native
 * library directory and is started with a ProcessBuilder; a development host can hand in a
 * socket's streams instead. Frames are [u8 kind][i32 big-endian length][payload] both ways. A
 * reader thread splits the engine's output with Protocol.readMessage and posts each message to
 * the main looper, where the attached view dispatches it. write frames a message whole under a
 * lock, so any thread may call it, and it never throws: a failed write only logs.
 */
package dev.oneo.nsgo;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class NsgoEngine {
  private static final String TAG = "nsgo";
  /** The engine program's file name in the native library directory, as Android extracts it. */
  static final String PROGRAM = "libnsgo.so";

  /** Receives the engine's messages on the main thread. */
  interface Listener {
    void message(NsgoEngine engine, Protocol.Message message);
  }

  /** Connected engines by id, so a live update's button press finds the engine that posted it. */
  private static final Map<String, NsgoEngine> live = new ConcurrentHashMap<>();

  /** Names this engine in live-update button intents (LiveUpdates.EXTRA_ENGINE). */
  final String id = UUID.randomUUID().toString();

  /** Text layouts the engine prepares for its surfaces; it outlives destroy, closed. */
  final TextCache text;

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Object writing = new Object();
  private DataOutputStream out;
  private Closeable transport;
  private volatile boolean alive;
  private boolean destroyed;
  /** Set once the owning view let the engine go; a recording or dataSync session it owns keeps it running. */
  private volatile boolean released;
  private Sensors sensors;
  private Downloads downloads;
  Listener listener;
  /** DNS-SD requests of this engine's surfaces, made on the first; views close their surface's. */
  Discovery discovery;
  private FolderHandles folders;
  /** Sound effects and streamed tracks of every surface on this engine, made on first use. */
  Audio audio;
  private AudioOutput audioOutput;

  public NsgoEngine(Context context) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    text = new TextCache(context.getResources().getDisplayMetrics().density);
  }

  /** Starts the engine program, with a test's arguments and environment (TestAgent.EXTRA) when test is not null. */
  void start(String test) throws IOException {
    File program = new File(context.getApplicationInfo().nativeLibraryDir, PROGRAM);
    ProcessBuilder builder = new ProcessBuilder(program.getPath());
    AppWidgets.prepare(context, builder);
    if (test != null) TestAgent.apply(test, builder);
    builder.redirectError(ProcessBuilder.Redirect.INHERIT);
    Process process = builder.start();
    connect(process.getInputStream(), process.getOutputStream(), process::destroy);
  }

  /** Runs the connection over the given streams; end closes them when the engine goes. */
  void connect(InputStream input, OutputStream output, Closeable end) {
    synchronized (writing) {
      out = new DataOutputStream(new BufferedOutputStream(output));
      transport = end;
      alive = true;
    }
    live.put(id, this);
    Thread reader = new Thread(() -> read(input), "nsgo-engine");
    reader.setDaemon(true);
    reader.start();
    RecordingService.connected(this);
  }

  private void read(InputStream input) {
    DataInputStream in = new DataInputStream(new BufferedInputStream(input));
    Protocol.BulkReader bulk = new Protocol.BulkReader();
    try {
      for (Protocol.Message message; (message = Protocol.readMessage(in, bulk)) != null; ) {
        Protocol.Message received = message;
        main.post(() -> {
          if (listener != null) listener.message(this, received);
        });
      }
      bulk.end();
    } catch (IOException e) {
      if (alive) Log.w(TAG, "engine connection: " + e);
    }
    main.post(this::destroy);
  }

  /** Sends one frame; safe from any thread, and a closed or failed connection drops it. */
  void write(int kind, byte[] payload) {
    synchronized (writing) {
      if (out == null || !alive) return;
      try {
        out.writeByte(kind);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
      } catch (IOException e) {
        Log.w(TAG, "engine write: " + e);
      }
    }
  }

  Discovery discovery() {
    if (discovery == null) discovery = new Discovery(context, main, this::write);
    return discovery;
  }

  /**
   * This engine's open documents (FOLDER_OPEN), created on first use on the main thread. A handle's
   * uri is the folder's tree URI, and its mode the document id in that tree.
   */
  FolderHandles folders() {
    if (folders == null) folders = new FolderHandles((tree, document) -> Services.openDocument(context, tree, document));
    return folders;
  }

  /**
   * This engine's sensor runs, made on first use with the activity that prompts for them; the last
   * background run's end lets a released engine end.
   */
  Sensors sensors(Supplier<Activity> activity) {
    if (sensors == null) sensors = new Sensors(context, activity, this, this::sessionEnded);
    return sensors;
  }

  /** Sends a live-update button press (LiveUpdates.press) to the engine named engine, while it runs. */
  static void deliverLiveAction(String engine, byte[] press) {
    NsgoEngine target = engine == null ? null : live.get(engine);
    if (target != null && press != null) target.write(Protocol.LIVE_REPORT, press);
  }

  Audio audio() {
    if (audio == null) audio = new Audio(context, this::write);
    return audio;
  }

  AudioOutput audioOutput() {
    if (audioOutput == null) audioOutput = new AudioOutput(context, this::write);
    return audioOutput;
  }

  boolean isAlive() {
    return alive;
  }

  /** The app's recordings directory, where RecordingService writes this engine's recordings. */
  File recordings() {
    return new File(context.getFilesDir(), "recordings");
  }

  /** This engine's fetches (FETCH), made on first use. */
  Downloads downloads() {
    if (downloads == null) downloads = new Downloads(this::write);
    return downloads;
  }

  /**
   * No view wants the engine any more: it ends now, or once the recording, dataSync session or
   * background sensor run it owns has ended. On the main thread.
   */
  void release() {
    released = true;
    if (!RecordingService.active(this) && !DataSyncService.active(this) && (sensors == null || !sensors.hasBackground())) {
      destroy();
    }
  }

  /** A session this engine owned ended (any thread): a released engine may end now. */
  private void sessionEnded() {
    if (released) main.post(this::release);
  }

  /** A recording's last report went out (on its sender thread). */
  void recordingEnded() {
    sessionEnded();
  }

  /** The dataSync session this engine owned ended. */
  void dataSyncEnded() {
    sessionEnded();
  }

  /** Ends the connection and closes the text cache; repeatable. */
  void destroy() {
    Closeable end;
    synchronized (writing) {
      alive = false;
      end = transport;
      transport = null;
      if (destroyed) return;
      destroyed = true;
    }
    live.remove(id);
    text.close();
    RecordingService.ownerEnded(this);
    if (folders != null) folders.closeAll();
    if (sensors != null) sensors.close();
    BackgroundDownloadService.ownerEnded(this);
    DataSyncService.ownerEnded(this);
    if (audio != null) audio.close();
    if (audioOutput != null) audioOutput.closeAll();
    if (end != null) {
      try {
        end.close();
      } catch (IOException e) {
        Log.w(TAG, "engine close: " + e);
      }
    }
  }
}
