/*
 * Bridges the embedding app and the other side of a binary frame channel. Each outgoing message is
 * one frame, a type byte followed by a body, written through view.write. Incoming frames are
 * decoded by message and their work is posted to the main looper. Frames built before start() are
 * held in queued under the object's lock and written in build order, so registrations made during
 * setup are not lost. Incoming calls find a handler by name and answer through a reply object that
 * settles at most once and echoes the caller's token.
 */
package dev.oneo.nsgo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// The embedding app's side of the host bridge. Application values cross
// here as JSON text, which is parsed into plain Java values
// (Map/List/scalars/null) on the way in and serialised on the way out.
final class Host {
  private static final String TAG = "nsgo";

  private final NsgoView view;
  /**
   * All work from incoming frames is posted here, so handlers, the URL handler and the error
   * listener always run on the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  final Map<String, NsgoView.HostHandler> handlers = new HashMap<>();
  final Map<String, NsgoComponent.Factory> components = new HashMap<>();
  NsgoView.OpenUrlHandler openUrl;
  NsgoView.ErrorListener errors;
  String params = "";

  // Frames built before start() queue up and flush in order then.
  private boolean started;
  /**
   * Holds complete frames, type byte included; cleared once start has written them.
   */
  private final List<byte[]> queued = new ArrayList<>();

  Host(NsgoView view) {
    this.view = view;
  }

  synchronized void start() {
    // Set while holding the lock that send checks, so a concurrent send waits until the flush is
    // done and its frame follows every queued one.
    started = true;
    for (byte[] frame : queued) {
      view.write(Protocol.HOST, frame);
    }
    queued.clear();
  }

  // Builds one frame: the type byte, then whatever body() writes.
  private void send(int type, Body body) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    try {
      out.writeByte(type);
      // The body is serialised before the lock is taken, so a large payload never blocks start or
      // other senders while it is encoded.
      body.write(out);
    } catch (IOException e) {
      throw new AssertionError(e); // writing to memory cannot fail
    }
    synchronized (this) {
      if (!started) {
        queued.add(buffer.toByteArray());
        return;
      }
    }
    view.write(Protocol.HOST, buffer.toByteArray());
  }

  private interface Body {
    void write(DataOutputStream out) throws IOException;
  }

  void event(String name, Object payload) {
    // Frame type 1 carries an event name and its payload as JSON text; a null payload travels as
    // the text null.
    send(1,
        out -> {
          Protocol.writeString(out, name);
          Protocol.writeString(out, json(payload));
        });
  }

  void handle(String name, NsgoView.HostHandler handler) {
    if (handler == null) {
      handlers.remove(name);
    } else {
      handlers.put(name, handler);
    }
    // Type 2 tells the other side whether a handler of this name now exists, sending 0 after a
    // removal; the map is updated before the frame is built.
    send(2,
        out -> {
          Protocol.writeString(out, name);
          out.writeByte(handler != null ? 1 : 0);
        });
  }

  void tokens(Map<String, String> light, Map<String, String> dark) {
    // Type 4 carries both token maps as JSON objects; a null map is sent as null.
    send(4,
        out -> {
          Protocol.writeString(out, json(light));
          Protocol.writeString(out, json(dark));
        });
  }

  void openUrl(NsgoView.OpenUrlHandler handler) {
    openUrl = handler;
    // Type 5 carries only whether a URL handler is installed.
    send(5, out -> out.writeByte(handler != null ? 1 : 0));
  }

  // Reads one host frame; unknown frame types are ignored.
  void message(DataInputStream in) throws IOException {
    switch (in.readUnsignedByte()) {
      case 1 -> {
        int token = in.readInt();
        String name = Protocol.readString(in);
        // Every field of the frame is read here, before posting, so the stream already sits at the
        // next frame when message returns; only the dispatch waits for the main thread.
        Object args = plain(Embedded.parse(Protocol.readString(in)));
        boolean oneway = in.readUnsignedByte() != 0;
        ui.post(() -> call(token, name, args, oneway));
      }
      case 2 -> {
        int token = in.readInt();
        String url = Protocol.readString(in);
        // A throwing handler counts as not having handled the URL.
        ui.post(() -> {
          boolean handled = false;
          try {
            handled = openUrl != null && openUrl.openUrl(url);
          } catch (RuntimeException e) {
            Log.w(TAG, "the host's URL handler failed", e);
          }
          final boolean consumed = handled;
          // The type 6 reply echoes the request token and whether the URL was consumed; it is sent
          // for every request, including when no handler is set.
          send(6,
              out -> {
                out.writeInt(token);
                out.writeByte(consumed ? 1 : 0);
              });
        });
      }
      case 3 -> {
        String stack = Protocol.readString(in);
        ui.post(
            () -> {
              if (errors != null) {
                errors.onError(stack);
              }
            });
      }
      default -> {}
    }
  }

  private void call(int token, String name, Object args, boolean oneway) {
    // The reply is built before the lookup, so a missing handler and a thrown exception both
    // settle through the same once-only path.
    NsgoView.HostReply reply =
        new NsgoView.HostReply() {
          private boolean answered;

          @Override
          public void resolve(Object value) {
            answer(true, json(value));
          }

          @Override
          public void reject(String stack) {
            answer(false, stack != null ? stack : "the host rejected the call");
          }

          private void answer(boolean ok, String stack) {
            // Locks the reply object itself, so a resolve and a reject racing on different threads
            // still produce at most one frame; any later settlement is dropped.
            synchronized (this) {
              // A oneway call awaits nothing; settling would reply into a void.
              if (answered || oneway) {
                return;
              }
              answered = true;
            }
            // Type 3 carries the token, an ok flag, and either the JSON result or the rejection
            // text in the same string field.
            send(3,
                out -> {
                  out.writeInt(token);
                  out.writeByte(ok ? 1 : 0);
                  Protocol.writeString(out, stack);
                });
          }
        };
    NsgoView.HostHandler handler = handlers.get(name);
    if (handler == null) {
      reply.reject("the host has no handler of " + name);
      return;
    }
    try {
      handler.call(args, reply);
    } catch (RuntimeException e) {
      // If the handler resolved before throwing, answered makes this rejection a no-op.
      reply.reject("the host's handler of " + name + " failed: " + e);
    }
  }

  // Converts org.json values into plain Maps, Lists and scalars; JSON null
  // becomes null.

  static Object plain(Object value) {
    if (value == null || value == JSONObject.NULL) {
      return null;
    }
    if (value instanceof JSONObject object) {
      Map<String, Object> map = new HashMap<>();
      // Keys go into a HashMap, so the JSON object's key order is not kept.
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(object.opt(key)));
      }
      return map;
    }
    if (value instanceof JSONArray array) {
      List<Object> list = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
        list.add(plain(array.opt(i)));
      }
      return list;
    }
    return value;
  }

  static String json(Object value) {
    if (value == null) {
      return "null";
    }
    // wrap turns Maps, collections and arrays into org.json containers; a null result also
    // serialises as null.
    Object wrapped = JSONObject.wrap(value);
    if (wrapped == null) {
      return "null";
    }
    if (wrapped instanceof String scalar) {
      // Quoting is needed because a wrapped String prints as bare text; for example the value hi
      // becomes "hi" with its quotes.
      return JSONObject.quote(scalar);
    }
    // Numbers, booleans and containers already print as valid JSON.
    return wrapped.toString();
  }
}
