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
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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

  /** One element the engine made: its view and what the item ops keep of it. */
  static final class Node {
    final int kind;
    final View view;
    final Look look = new Look();
    final Box box = new Box();
    BackdropMath.Spec backdrop;
    /** What a text node shows. */
    String text;
    EditText field;
    CanvasNode canvas;
    /** The TextCache layout a text node shows, 0 for none. */
    int layout;

    Node(int kind, View view) {
      this.kind = kind;
      this.view = view;
      view.setBackground(box);
    }
  }

  /**
   * The container of views and modals: it clips to its Box, draws blurred backdrops for children
   * that ask for them, and lays children out at their frames (margins, negative ones included).
   */
  static class Group extends FrameLayout {
    final Object backdropState = Backdrop.createState();
    Backdrop.Host backdropHost;
    private final Backdrop.Callbacks callbacks = new Backdrop.Callbacks() {
      @Override
      public void superDraw(Canvas canvas) {
        Group.super.draw(canvas);
      }

      @Override
      public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return Group.this.drawChild(canvas, child, drawingTime);
      }

      @Override
      public void superOnDrawForeground(Canvas canvas) {
        Group.super.onDrawForeground(canvas);
      }
    };

    Group(Context context) {
      super(context);
    }

    @Override
    public void draw(Canvas canvas) {
      int count = Box.begin(canvas, this);
      Backdrop.drawContainer(this, canvas, backdropHost, callbacks, backdropState);
      Box.end(canvas, this, count);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
      int count = Box.children(canvas, this);
      super.dispatchDraw(canvas);
      if (count >= 0) canvas.restoreToCount(count);
    }

    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      Backdrop.release(backdropState);
    }
  }

  private NsgoEngine engine;
  /** Set when this view started its engine and so ends it when it leaves its window. */
  private boolean ownsEngine;
  /** The view that opened this overlay window's view; null for a first view. */
  private final NsgoView first;
  /** A first view's overlay windows, made on the first request. */
  private Overlays overlays;
  private PlayUpdates playUpdates;
  private final Host host = new Host(this);
  private final int surface;
  /** The engine's elements by id; id 0 is this view. */
  private final SparseArray<Node> nodes = new SparseArray<>();
  /** The engine's elements are laid out in here. */
  private final Group root;
  /** Localized words for accessibility descriptions, indexed by Protocol.SPOKEN_*. */
  private String[] spoken;
  private final Backdrop.Host backdrops = new Backdrop.Host() {
    @Override
    public BackdropMath.Spec backdrop(View view) {
      Node node = nodeOf(view);
      return node != null ? node.backdrop : null;
    }

    @Override
    public Box backdropBox(View view) {
      Node node = nodeOf(view);
      return node != null ? node.box : null;
    }

    @Override
    public boolean hasBackdropDescendant(View view) {
      for (int i = 0; i < nodes.size(); i++) {
        if (nodes.valueAt(i).backdrop == null) continue;
        for (View up = nodes.valueAt(i).view; up != null; up = up.getParent() instanceof View parent ? parent : null) {
          if (up == view) return true;
        }
      }
      return false;
    }

    @Override
    public void setInherited(View view, Object inherited) {
      if (view instanceof Group group) Backdrop.setInherited(group.backdropState, inherited);
    }
  };

  public NsgoView(Context context) {
    this(context, null, 0);
  }

  /** An overlay window's view: surface id of the first view's engine. */
  NsgoView(Context context, NsgoView first, int id) {
    super(context);
    this.first = first;
    surface = id;
    root = new Group(context);
    root.backdropHost = backdrops;
    addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    if (first != null) {
      engine = first.engine;
      engine.text.registerSurface(surface, density());
    }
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
    engine.text.registerSurface(surface, density());
    write(Protocol.START, frame(out -> out.writeInt(surface)));
    environment();
    host.start();
  }

  /** Shows replacement, a development host's engine, in place of the engine this view ran. */
  void showEngine(NsgoEngine replacement) {
    if (overlays != null) overlays.closeAll();
    if (ownsEngine && engine != null) engine.destroy();
    root.removeAllViews();
    nodes.clear();
    ownsEngine = true;
    attachToEngine(replacement);
  }

  int surface() {
    return surface;
  }

  Activity activity() {
    return getContext() instanceof Activity activity ? activity : null;
  }

  private Overlays overlays() {
    if (overlays == null) overlays = new Overlays(this);
    return overlays;
  }

  /** EVENT: [i32 node id][u8 event code][body]; node 0 when the event belongs to no node. */
  void event(int node, int code, Protocol.Body body) {
    write(Protocol.EVENT, frame(out -> {
      out.writeInt(node);
      out.writeByte(code);
      body.write(out);
    }));
  }

  /** EVENT_OVERLAY_PERMISSION: [i64 sequence][u8 OVERLAY_GRANTED, _DENIED or _UNAVAILABLE]. */
  void answerOverlayPermission(long sequence, int permission) {
    event(0, Protocol.EVENT_OVERLAY_PERMISSION, out -> {
      out.writeLong(sequence);
      out.writeByte(permission);
    });
  }

  /** This overlay window closed: its surface ends. */
  void releaseOverlay() {
    engine.text.removeSurface(surface);
    surfaceEnded();
  }

  private void surfaceEnded() {
    if (engine != null && engine.discovery != null) engine.discovery.closeSurface(surface);
  }

  /** The last overlay window closed: an engine that outlived its activity for them ends. */
  void keeperEnded() {
    if (ownsEngine && engine != null && !isAttachedToWindow()) engine.destroy();
  }

  void redrawCanvases() {
    for (int i = 0; i < nodes.size(); i++) {
      if (nodes.valueAt(i).canvas != null) nodes.valueAt(i).canvas.invalidate();
    }
  }

  /** The activity is in front again. */
  void resumed() {
    if (overlays != null) overlays.returned();
    if (playUpdates != null) playUpdates.resume(activity());
  }

  void activityResult(int request, int result, Intent data) {
    if (playUpdates != null) playUpdates.activityResult(request);
  }

  float density() {
    return getResources().getDisplayMetrics().density;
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
    if (first == null) return;
    // SURFACE_STATE: [i32 id][u8 SURFACE_STATE][f32 width, height, x, y in dp], an overlay's frame.
    byte[] state = first.overlays.state(this, new byte[0]);
    if (state != null) write(Protocol.SURFACE, state);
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
    if (first != null) first.overlays.fit(this);
  }

  @Override
  protected void onVisibilityChanged(View changed, int visibility) {
    super.onVisibilityChanged(changed, visibility);
    if (first != null && changed == this) first.overlays.visibility(this, visibility);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    surfaceEnded();
    // Open overlay windows keep the engine until the last one closes (keeperEnded).
    if (ownsEngine && engine != null && (overlays == null || !overlays.any())) engine.destroy();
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
      // TEXT_REQUEST and RELEASE carry TextCache's own layouts; the reply goes back as TEXT_REPLY.
      case Protocol.TEXT_REQUEST -> write(Protocol.TEXT_REPLY, engine.text.request(in.readAllBytes()));
      case Protocol.RELEASE -> engine.text.release(in.readAllBytes());
      case Protocol.FONTS -> fonts(in);
      case Protocol.FONT_DATA -> fontData(in);
      case Protocol.HOST_CALL -> host.message(in);
      case Protocol.EXTENDED -> extended(in.readUnsignedByte(), in);
      default -> Log.w(TAG, "unhandled message kind " + kind);
    }
  }

  /** EXTENDED: [u8 extended kind][body]. */
  private void extended(int kind, DataInputStream in) throws IOException {
    switch (kind) {
      // [i32 count][u8 DISCOVERY_*][operation's fields], answered as DISCOVERY_REPLY
      case Protocol.EXT_DISCOVERY -> engine.discovery().request(surface, in);
      // [UTF-8 JSON request], reported as CLOUD_STORAGE_REPORT and GAME_SERVICES_REPORT, JSON too
      case Protocol.EXT_CLOUD_STORAGE -> CloudStorage.handle(activity(), in.readAllBytes(),
          json -> write(Protocol.CLOUD_STORAGE_REPORT, json));
      case Protocol.EXT_GAME_SERVICES -> GameServices.handle(activity(), in.readAllBytes(),
          json -> write(Protocol.GAME_SERVICES_REPORT, json));
      // no body; answered as PLAY_UPDATE_REPLY [u8 flow started][str message]
      case Protocol.EXT_PLAY_UPDATE -> {
        if (playUpdates == null) playUpdates = new PlayUpdates();
        playUpdates.check(activity(), (started, message) -> write(Protocol.PLAY_UPDATE_REPLY, frame(out -> {
          out.writeBoolean(started);
          Protocol.writeString(out, message);
        })));
      }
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
    if (op == Protocol.ITEM_CREATE) {
      // [u8 kind]
      create(id, in.readUnsignedByte());
      return;
    }
    // Every other op addresses an element the engine made, or this view as id 0.
    Node node = id == 0 ? null : nodes.get(id);
    if (id != 0 && node == null) {
      Log.w(TAG, "item op " + op + " on unknown element " + id);
      return;
    }
    View view = node != null ? node.view : root;
    switch (op) {
      case Protocol.ITEM_INSERT -> {
        // [i32 child id][i32 index, -1 for the end]; the op's id is the parent, 0 for the root.
        Node child = nodes.get(in.readInt());
        int index = in.readInt();
        if (child == null || !(view instanceof ViewGroup parent)) return;
        detach(child.view);
        parent.addView(child.view, index < 0 || index > parent.getChildCount() ? -1 : index,
            child.view.getLayoutParams() != null ? child.view.getLayoutParams() : frame(0, 0, 0, 0));
      }
      case Protocol.ITEM_REMOVE -> detach(view);
      case Protocol.ITEM_DELETE -> delete(id, node);
      // [f32 x][f32 y][f32 width][f32 height], in points from the parent's top left
      case Protocol.ITEM_FRAME -> {
        float density = density();
        view.setLayoutParams(frame(Math.round(in.readFloat() * density), Math.round(in.readFloat() * density),
            Math.round(in.readFloat() * density), Math.round(in.readFloat() * density)));
        // The pivot follows the size.
        if (node != null) node.look.apply(view, node.box);
      }
      case Protocol.ITEM_VIEW_STYLE -> {
        style(node.look, in);
        // [BackdropMath spec], when the flags say one follows
        node.backdrop = in.available() > 0 ? BackdropMath.read(in, density()) : null;
        node.look.apply(view, node.box);
        view.invalidate();
        root.invalidate();
      }
      case Protocol.ITEM_VIEW_PROPS -> {
        props(node.look, in);
        // [str testID]
        String testID = Protocol.readString(in);
        view.setTag(testID.isEmpty() ? null : testID);
        node.look.apply(view, node.box);
      }
      case Protocol.ITEM_OVERFLOW -> {
        // [u8 clip]
        node.box.clip = in.readUnsignedByte() != 0;
        view.invalidate();
      }
      // [u8 rtl]
      case Protocol.ITEM_DIRECTION -> view.setLayoutDirection(in.readUnsignedByte() != 0 ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
      case Protocol.ITEM_TEXT -> {
        // [i32 layout id][f32 x][f32 y]: shows a layout TEXT_REQUEST made, at x, y in points
        int layout = in.readInt();
        float density = density();
        int x = Math.round(in.readFloat() * density), y = Math.round(in.readFloat() * density);
        TextCache.Layout shown = engine.text.show(surface, layout);
        if (shown == null) return;
        if (node.layout != layout) engine.text.hide(surface, node.layout);
        node.layout = layout;
        node.text = shown.value.getText().toString();
        ((TextNode) view).setLayout(shown.value, x, y, shown.clip, shown.shadow);
      }
      case Protocol.ITEM_ACCESSIBILITY_LABEL -> {
        if (node == null) {
          // On this view: [i32 n][n str], the spoken words by Protocol.SPOKEN_* index.
          spoken = new String[in.readInt()];
          for (int i = 0; i < spoken.length; i++) spoken[i] = Protocol.readString(in);
          return;
        }
        // [str label][u8 role][u8 checked: 2 checked, 3 mixed][u8 busy][u8 expanded: 1 no, 2 yes]
        // [i32 level][str value text]
        String label = Protocol.readString(in);
        int role = in.readUnsignedByte(), checked = in.readUnsignedByte();
        boolean busy = in.readUnsignedByte() != 0;
        int expanded = in.readUnsignedByte(), level = in.readInt();
        String valueText = Protocol.readString(in);
        view.setContentDescription(label.isEmpty() ? null : label);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setAccessibilityDelegate(new AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            Accessibility.Description d = Accessibility.describe(role, node.kind == Protocol.KIND_TEXT, null,
                checked == 2, checked == 3, false, busy, expanded != 0, expanded == 2, level, valueText, spoken);
            if (d.className != null) info.setClassName(d.className);
            info.setHeading(d.heading);
            if (d.roleDescription != null) info.getExtras().putCharSequence("AccessibilityNodeInfo.roleDescription", d.roleDescription);
            if (d.checkable || checked != 0) {
              info.setCheckable(true);
              info.setChecked(checked == 2);
            }
            if (d.stateDescription != null) info.setStateDescription(d.stateDescription);
          }
        });
      }
      case Protocol.ITEM_ACCESSIBILITY_FOCUS -> view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
      // [str text]
      case Protocol.ITEM_ANNOUNCE -> announceForAccessibility(Protocol.readString(in));
      // [i64 sequence][u8 open the settings page], answered by answerOverlayPermission
      case Protocol.ITEM_OVERLAY_PERMISSION -> overlays().permission(this, in.readLong(), in.readUnsignedByte() != 0);
      // [i32 surface id][f32 width][f32 height][f32 x][f32 y][i32 behavior bits], in dp
      case Protocol.ITEM_OPEN_SURFACE -> overlays().open(in.readInt(), in.readFloat(), in.readFloat(), in.readFloat(),
          in.readFloat(), in.readInt());
      // [i32 surface id][u8 WINDOW_*][f32 x][f32 y][f32 width][f32 height][u8 has position][u8 has size]
      case Protocol.ITEM_WINDOW -> {
        NsgoView window = overlays().view(in.readInt());
        if (window != null) overlays.command(window, in.readUnsignedByte(), in.readFloat(), in.readFloat(),
            in.readFloat(), in.readFloat(), in.readUnsignedByte() != 0, in.readUnsignedByte() != 0);
      }
      default -> Log.w(TAG, "unhandled item op " + op);
    }
  }

  private void create(int id, int kind) {
    if (id == 0 || nodes.get(id) != null) return;
    View view = switch (kind) {
      // A modal is a container the engine lays out above the others.
      case Protocol.KIND_VIEW, Protocol.KIND_MODAL -> {
        Group group = new Group(getContext());
        group.backdropHost = backdrops;
        yield group;
      }
      case Protocol.KIND_TEXT -> new TextNode(getContext());
      default -> null;
    };
    if (view == null) {
      Log.w(TAG, "unknown element kind " + kind);
      return;
    }
    nodes.put(id, new Node(kind, view));
  }

  private void delete(int id, Node node) {
    detach(node.view);
    if (node.layout != 0) engine.text.hide(surface, node.layout);
    nodes.remove(id);
  }

  /** Removes view from its parent, if it has one. */
  static void detach(View view) {
    if (view.getParent() instanceof ViewGroup parent) parent.removeView(view);
  }

  private Node nodeOf(View view) {
    for (int i = 0; i < nodes.size(); i++) {
      if (nodes.valueAt(i).view == view) return nodes.valueAt(i);
    }
    return null;
  }

  private static FrameLayout.LayoutParams frame(int x, int y, int width, int height) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
    params.leftMargin = x;
    params.topMargin = y;
    return params;
  }

  /**
   * ITEM_VIEW_STYLE: [i32 background][i32 border colour][f32 border][f32 radius][u8 border style]
   * [i32 shadow colour][f32 shadow radius][u8 flags: b0 per side, b1 per corner, b2 continuous
   * corners][per side: 4 x (f32 width, i32 colour), top right bottom left][per corner: 4 x f32]
   * [u8 n][n gradients: u8 kind, f32 x0 y0 x1 y1 cx cy rx ry angle, u8 m, m x (f32 offset, i32 colour)],
   * then an optional BackdropMath spec. Colours are RGBA, lengths in points.
   */
  private void style(Look look, DataInputStream in) throws IOException {
    float density = density();
    look.background = Text.argb(in.readInt());
    look.borderColor = Text.argb(in.readInt());
    look.border = in.readFloat() * density;
    look.radius = in.readFloat() * density;
    look.borderStyle = in.readUnsignedByte();
    look.shadowColor = Text.argb(in.readInt());
    look.shadowRadius = in.readFloat() * density;
    int flags = in.readUnsignedByte();
    look.sides = Protocol.flag(flags, 0);
    if (look.sides) {
      for (int i = 0; i < 4; i++) {
        look.borders[i] = in.readFloat() * density;
        look.borderColors[i] = Text.argb(in.readInt());
      }
    }
    look.corners = Protocol.flag(flags, 1) ? new float[4] : null;
    if (look.corners != null) {
      for (int i = 0; i < 4; i++) look.corners[i] = in.readFloat() * density;
    }
    look.continuous = Protocol.flag(flags, 2);
    look.gradients = new Box.Gradient[in.readUnsignedByte()];
    for (int i = 0; i < look.gradients.length; i++) {
      Box.Gradient gradient = look.gradients[i] = new Box.Gradient();
      gradient.kind = in.readUnsignedByte();
      gradient.x0 = in.readFloat();
      gradient.y0 = in.readFloat();
      gradient.x1 = in.readFloat();
      gradient.y1 = in.readFloat();
      gradient.cx = in.readFloat();
      gradient.cy = in.readFloat();
      gradient.rx = in.readFloat();
      gradient.ry = in.readFloat();
      gradient.angle = in.readFloat();
      int stops = in.readUnsignedByte();
      gradient.offsets = new float[stops];
      gradient.colors = new int[stops];
      for (int j = 0; j < stops; j++) {
        gradient.offsets[j] = in.readFloat();
        gradient.colors[j] = Text.argb(in.readInt());
      }
    }
  }

  /**
   * ITEM_VIEW_PROPS: [f32 opacity][f32 translate x][f32 translate y][f32 scale x][f32 scale y]
   * [f32 rotation][f32 rotation x][f32 rotation y][f32 origin x][f32 origin y][u8 backface hidden]
   * [f32 blur][u8 blend][u8 has colour matrix][20 x f32 colour matrix], then [str testID]. Lengths in
   * points, angles in degrees.
   */
  private void props(Look look, DataInputStream in) throws IOException {
    float density = density();
    look.opacity = in.readFloat();
    look.translateX = in.readFloat() * density;
    look.translateY = in.readFloat() * density;
    look.scaleX = in.readFloat();
    look.scaleY = in.readFloat();
    look.rotation = in.readFloat();
    look.rotationX = in.readFloat();
    look.rotationY = in.readFloat();
    look.originX = in.readFloat() * density;
    look.originY = in.readFloat() * density;
    look.backfaceHidden = in.readUnsignedByte() != 0;
    look.blur = in.readFloat() * density;
    look.blend = in.readUnsignedByte();
    look.colorMatrix = in.readUnsignedByte() != 0 ? new float[20] : null;
    if (look.colorMatrix != null) {
      for (int i = 0; i < 20; i++) look.colorMatrix[i] = in.readFloat();
    }
  }

  /**
   * FONTS: [i32 n], n x [str family][u16 weight][u8 italic][str asset path]: faces shipped in
   * the app's assets.
   */
  private void fonts(DataInputStream in) throws IOException {
    for (int n = in.readInt(); n > 0; n--) {
      String family = Protocol.readString(in);
      int weight = in.readUnsignedShort();
      boolean italic = in.readUnsignedByte() != 0;
      String path = Protocol.readString(in);
      Typeface typeface = new Typeface.Builder(getContext().getAssets(), path).setWeight(weight).setItalic(italic).build();
      Text.register(family, weight, italic, typeface, Text.assetFont(getContext().getAssets(), path, weight, italic),
          getContext().getAssets(), path, null);
    }
  }

  /** FONT_DATA: [str family][u16 weight][u8 italic][the font file's bytes]. */
  private void fontData(DataInputStream in) throws IOException {
    String family = Protocol.readString(in);
    int weight = in.readUnsignedShort();
    boolean italic = in.readUnsignedByte() != 0;
    File file = File.createTempFile("font", ".ttf", getContext().getCacheDir());
    try (FileOutputStream out = new FileOutputStream(file)) {
      in.transferTo(out);
    }
    Typeface typeface = new Typeface.Builder(file).setWeight(weight).setItalic(italic).build();
    Text.register(family, weight, italic, typeface, Text.fileFont(file, weight, italic), null, null, file);
  }
}
