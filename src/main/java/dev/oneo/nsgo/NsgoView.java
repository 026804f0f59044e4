/*
 * The view that shows one engine surface. It owns or shares an NsgoEngine, sends the engine what it
 * needs to begin (START, then ENVIRONMENT with the surface's size, density and locale), and
 * dispatches every inbound message to the module that serves it. It is also the embedding app's
 * API: host functions by name, a URL handler and an error listener, all through Host.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
  /** The node whose ITEM_NOTIFICATION_PERMISSION waits for the permission prompt, or -1. */
  private int notificationAsker = -1;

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
    write(Protocol.LIVE_REPORT, LiveUpdates.state(getContext()));
  }

  int surface() {
    return surface;
  }

  float density() {
    return getResources().getDisplayMetrics().density;
  }

  /** Sends one frame to this view's engine; safe from any thread. */
  void write(int kind, byte[] payload) {
    NsgoEngine current = engine;
    if (current != null) current.write(kind, payload);
  }

  /** EVENT: [u8 event code][i32 node id, 0 for none][body]. */
  void event(int code, int id, Protocol.Body body) {
    write(Protocol.EVENT, frame(out -> {
      out.writeByte(code);
      out.writeInt(id);
      body.write(out);
    }));
  }

  /** The activity showing this view, or null. */
  Activity activity() {
    return getContext() instanceof Activity activity ? activity : null;
  }

  /**
   * An intent that opened the activity: a notification tap (its id in Notifications.EXTRA) or a
   * widget or live-update tap (a URL as data).
   */
  void intent(Intent intent) {
    String notification = intent.getStringExtra(Notifications.EXTRA);
    if (notification != null) {
      event(Protocol.EVENT_NOTIFICATION_PRESS, 0, out -> Protocol.writeString(out, notification));
    } else if (intent.getData() != null) {
      event(Protocol.EVENT_OPEN_URL, 0, out -> Protocol.writeString(out, intent.getDataString()));
    }
  }

  /** A permission prompt's answer; the request code may belong to another module. */
  void permissionResult(int requestCode) {
    if (requestCode == Notifications.PERMISSION_REQUEST && notificationAsker >= 0) {
      notificationPermission(notificationAsker, false);
      notificationAsker = -1;
    }
  }

  /** Prompts when asked to and never asked before, else answers the status with EVENT_NOTIFICATION. */
  private void notificationPermission(int id, boolean ask) {
    Activity activity = activity();
    if (ask && activity != null && Notifications.needsPrompt(getContext())) {
      Notifications.markAsked(getContext());
      notificationAsker = id;
      activity.requestPermissions(new String[] {Notifications.PERMISSION}, Notifications.PERMISSION_REQUEST);
    } else {
      event(Protocol.EVENT_NOTIFICATION, id, out -> out.writeByte(Notifications.permission(getContext())));
    }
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

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (ownsEngine && engine != null) engine.destroy();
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
      case Protocol.LIVE_UPDATE -> LiveUpdates.apply(getContext(), activity(), engine.id, in.readAllBytes());
      default -> Log.w(TAG, "unhandled message kind " + kind);
    }
  }

  /** EXTENDED: [u8 extended kind][body]. */
  private void extended(int kind, DataInputStream in) throws IOException {
    switch (kind) {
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
      // [u8 PERMISSION_ASK to prompt, else only the status]
      case Protocol.ITEM_NOTIFICATION_PERMISSION -> notificationPermission(id, in.readUnsignedByte() == Protocol.PERMISSION_ASK);
      // [str id][str title][str body][u8 silent][i64 epoch ms, 0 = now][u8 repeat: 0 once, 1 daily, 2 weekly]
      case Protocol.ITEM_SHOW_NOTIFICATION -> {
        String tag = Protocol.readString(in), title = Protocol.readString(in), body = Protocol.readString(in);
        boolean silent = in.readBoolean();
        long at = in.readLong();
        if (at == 0) Notifications.showNow(getContext(), activity(), tag, title, body, silent);
        else Notifications.schedule(getContext(), tag, title, body, silent, at, in.readUnsignedByte());
      }
      // [str id, "" for all]
      case Protocol.ITEM_CLOSE_NOTIFICATION -> Notifications.close(getContext(), Protocol.readString(in));
      // [i32 number shown on notifications built from now on]
      case Protocol.ITEM_BADGE -> Notifications.badge = in.readInt();
      default -> Log.w(TAG, "unhandled item op " + op);
    }
  }
}
