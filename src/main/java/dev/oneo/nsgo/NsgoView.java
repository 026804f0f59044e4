/*
 * The view that shows one engine surface. It owns or shares an NsgoEngine, sends the engine what it
 * needs to begin (START, then ENVIRONMENT with the surface's size, density and locale), and
 * dispatches every inbound message to the module that serves it. It is also the embedding app's
 * API: host functions by name, a URL handler and an error listener, all through Host.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

public class NsgoView extends FrameLayout implements NsgoEngine.Listener {
  private static final String TAG = "nsgo";

  /** An app function the engine can call by name. */
  public interface HostHandler {
    void call(Object args, HostReply reply);
  }

  /** Settles one host call, once, from any thread. */
  public interface HostReply {
    void resolve(Object value);

    void reject(String stack);
  }

  /** Offered every URL the engine opens; true when the app consumed it. */
  public interface OpenUrlHandler {
    boolean openUrl(String url);
  }

  /** Receives the engine's error reports. */
  public interface ErrorListener {
    void onError(String stack);
  }

  private NsgoEngine engine;
  /** Set when this view started its engine and so ends it when it leaves its window. */
  private boolean ownsEngine;
  private final Host host = new Host(this);
  private final int surface;

  public NsgoView(Context context) {
    super(context);
    surface = 0;
  }

  /** Registers, or with null removes, the app function the engine calls under name. */
  public void handle(String name, HostHandler handler) {
    host.handle(name, handler);
  }

  public void openUrl(OpenUrlHandler handler) {
    host.openUrl(handler);
  }

  public void setErrorListener(ErrorListener listener) {
    host.errors = listener;
  }

  /** Starts the engine program for this view, which then owns it. */
  void start() {
    NsgoEngine started = new NsgoEngine(getContext());
    try {
      started.start();
    } catch (IOException e) {
      Log.e(TAG, "cannot start the engine", e);
      return;
    }
    ownsEngine = true;
    attachToEngine(started);
  }

  void attachToEngine(NsgoEngine engine) {
    this.engine = engine;
    engine.listener = this;
    write(Protocol.START, frame(out -> out.writeInt(surface)));
    environment();
    host.start();
  }

  int surface() {
    return surface;
  }

  float density() {
    return getResources().getDisplayMetrics().density;
  }

  /** The activity showing this view, or null. */
  Activity activity() {
    return getContext() instanceof Activity activity ? activity : null;
  }

  /** Sends one frame to this view's engine; safe from any thread. */
  void write(int kind, byte[] payload) {
    NsgoEngine current = engine;
    if (current != null) current.write(kind, payload);
  }

  static byte[] frame(Protocol.Body body) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      body.write(new DataOutputStream(buffer));
    } catch (IOException e) {
      throw new AssertionError(e); // writing to memory cannot fail
    }
    return buffer.toByteArray();
  }

  /**
   * ENVIRONMENT: [i32 surface][f32 width dp][f32 height dp][f32 density][u8 dark]
   * [str locale tag][LocalePrefs]. Sent at start and whenever one of them changes.
   */
  void environment() {
    Configuration configuration = getResources().getConfiguration();
    float density = density();
    Locale locale = AppLocale.userLocale(getContext(), configuration, true);
    boolean dark = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    LocalePrefs prefs = LocalePrefs.read(locale, DateFormat.is24HourFormat(getContext()), "");
    write(Protocol.ENVIRONMENT, frame(out -> {
      out.writeInt(surface);
      out.writeFloat(getWidth() / density);
      out.writeFloat(getHeight() / density);
      out.writeFloat(density);
      out.writeByte(dark ? 1 : 0);
      Protocol.writeString(out, locale.toLanguageTag());
      prefs.write(out);
    }));
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    environment();
  }

  @Override
  protected void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    environment();
  }

  /** EVENT: [i32 node id][u8 event code][body]; node 0 when the event belongs to no node. */
  void event(int node, int code, Protocol.Body body) {
    write(Protocol.EVENT, frame(out -> {
      out.writeInt(node);
      out.writeByte(code);
      body.write(out);
    }));
  }

  /** EVENT_SPEAK: [i64 call id][bool stopped][str error][str voices JSON], a speak call's one answer. */
  void answerSpeak(long id, boolean stopped, String error, String voices) {
    event(0, Protocol.EVENT_SPEAK, out -> {
      out.writeLong(id);
      out.writeBoolean(stopped);
      Protocol.writeString(out, error);
      Protocol.writeString(out, voices);
    });
  }

  /** EVENT_SPEECH: [i64 call id][u8 kind][str text][bool final][str error]. */
  void answerSpeech(long count, int kind, String text, boolean isFinal, String error) {
    event(0, Protocol.EVENT_SPEECH, out -> {
      out.writeLong(count);
      out.writeByte(kind);
      Protocol.writeString(out, text);
      out.writeBoolean(isFinal);
      Protocol.writeString(out, error);
    });
  }

  /** The activity went to the background: this surface's streamed tracks pause. */
  void background() {
    if (engine != null && engine.audio != null) engine.audio.pauseSurface(surface);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Speech.releaseView(this);
    if (engine == null) return;
    if (ownsEngine) engine.destroy();
    else if (engine.audio != null) engine.audio.closeSurface(surface);
  }

  @Override
  public void message(NsgoEngine from, Protocol.Message message) {
    if (from != engine) return;
    try {
      dispatch(message.kind, new DataInputStream(new ByteArrayInputStream(message.payload)));
    } catch (IOException | RuntimeException e) {
      // One bad message is dropped; the session goes on.
      Log.w(TAG, "message " + message.kind + " dropped", e);
    }
  }

  private void dispatch(int kind, DataInputStream in) throws IOException {
    switch (kind) {
      case Protocol.BATCH -> batch(in);
      case Protocol.HOST_CALL -> host.message(in);
      case Protocol.EXTENDED -> extended(in.readUnsignedByte(), in);
      default -> Log.w(TAG, "unhandled message kind " + kind);
    }
  }

  /** EXTENDED: [u8 extended kind][body]. */
  private void extended(int kind, DataInputStream in) throws IOException {
    switch (kind) {
      // EXT_AUDIO_FILE: [i32 owner][i32 id][str source][str code][str message]
      case Protocol.EXT_AUDIO_FILE -> engine.audio().file(in.readInt(), in.readInt(), Protocol.readString(in),
          Protocol.readString(in), Protocol.readString(in));
      case Protocol.EXT_AUDIO_OUTPUT -> engine.audioOutput().message(in);
      default -> Log.w(TAG, "unhandled extended kind " + kind);
    }
  }

  /**
   * BATCH: a run of item ops, each [u8 op][i32 node id][i32 length][length bytes of body]. An op
   * that fails is dropped alone; the rest of the batch goes on.
   */
  private void batch(DataInputStream in) throws IOException {
    while (in.available() > 0) {
      int op = in.readUnsignedByte();
      int id = in.readInt();
      byte[] body = new byte[in.readInt()];
      in.readFully(body);
      try {
        item(op, id, new DataInputStream(new ByteArrayInputStream(body)));
      } catch (IOException | RuntimeException e) {
        Log.w(TAG, "item op " + op + " on " + id + " dropped", e);
      }
    }
  }

  private void item(int op, int id, DataInputStream in) throws IOException {
    switch (op) {
      case Protocol.ITEM_AUDIO -> engine.audio().command(surface, isShown(), in);
      // ITEM_SPEAK: [i64 call id][u8 op][str text][str lang][str voice][f32 rate][f32 pitch]
      case Protocol.ITEM_SPEAK -> Speaker.handle(this, in.readLong(), in.readUnsignedByte(), Protocol.readString(in),
          Protocol.readString(in), Protocol.readString(in), in.readFloat(), in.readFloat());
      // ITEM_SPEECH: [i64 call id][u8 op][str lang][bool interim]
      case Protocol.ITEM_SPEECH -> Speech.handle(this, in.readLong(), in.readUnsignedByte(), Protocol.readString(in),
          in.readBoolean());
      default -> Log.w(TAG, "unhandled item op " + op);
    }
  }
}
