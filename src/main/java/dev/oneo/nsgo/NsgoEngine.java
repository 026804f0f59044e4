/*
 * One connection to the engine program. The program ships as an executable in the app's native
 * library directory and is started with a ProcessBuilder; a development host can hand in a
 * socket's streams instead. Frames are [u8 kind][i32 big-endian length][payload] both ways. A
 * reader thread splits the engine's output with Protocol.readMessage and posts each message to
 * the main looper, where the attached view dispatches it. write frames a message whole under a
 * lock, so any thread may call it, and it never throws: a failed write only logs.
 */
package dev.oneo.nsgo;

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

public final class NsgoEngine {
  private static final String TAG = "nsgo";
  /** The engine program's file name in the native library directory, as Android extracts it. */
  static final String PROGRAM = "libnsgo.so";

  /** Receives the engine's messages on the main thread. */
  interface Listener {
    void message(NsgoEngine engine, Protocol.Message message);
  }

  /** Text layouts the engine prepares for its surfaces; it outlives destroy, closed. */
  final TextCache text;

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Object writing = new Object();
  private DataOutputStream out;
  private Closeable transport;
  private volatile boolean alive;
  private boolean destroyed;
  Listener listener;
  /** DNS-SD requests of this engine's surfaces, made on the first; views close their surface's. */
  Discovery discovery;

  public NsgoEngine(Context context) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    text = new TextCache(context.getResources().getDisplayMetrics().density);
  }

  /** Starts the engine program. */
  void start() throws IOException {
    File program = new File(context.getApplicationInfo().nativeLibraryDir, PROGRAM);
    ProcessBuilder builder = new ProcessBuilder(program.getPath());
    AppWidgets.prepare(context, builder);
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
    Thread reader = new Thread(() -> read(input), "nsgo-engine");
    reader.setDaemon(true);
    reader.start();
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

  boolean isAlive() {
    return alive;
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
    text.close();
    if (end != null) {
      try {
        end.close();
      } catch (IOException e) {
        Log.w(TAG, "engine close: " + e);
      }
    }
  }
}
