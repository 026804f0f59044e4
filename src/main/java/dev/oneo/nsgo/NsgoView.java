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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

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
    /** A canvas's named pixel frames. */
    final Map<String, PixelFrame> pixels = new HashMap<>();
    /** A scroll element's pane, its config, the group its children go into and its sticky cells. */
    Scrolling.Scroller scroller;
    Scrolling.Config scroll;
    Group content;
    Sticky[] sticky = {};
    /** A native element's view, or null while its name builds none. */
    Embedded embedded;
    /** The header a screen element shows. */
    Header header;
    /** The animated values shown over look, or null. */
    Animator.Values animated;
    /** The frame last set, in points, and the transition moving the element there, or null. */
    float[] frame;
    LayoutTransition.Motion motion;
    /** The keyframe animation shown over look, when it started, and where it is. */
    Keyframes keyframes;
    long keyframesStart;
    float progress;
    int iteration;

    Node(int kind, View view) {
      this.kind = kind;
      this.view = view;
      view.setBackground(box);
    }
  }

  /** A cell that sticks to its scroll element's top between start and end, in points. */
  record Sticky(int id, float start, float end) { }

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
  private final Host host = new Host(this);
  private final int surface;
  /** The engine's elements by id; id 0 is this view. */
  private final SparseArray<Node> nodes = new SparseArray<>();
  /** The engine's elements are laid out in here. */
  private final Group root;
  /** Localized words for accessibility descriptions, indexed by Protocol.SPOKEN_*. */
  private String[] spoken;
  /**
   * The images canvases draw, requested from the engine by key: CANVAS_REQUEST [str key]
   * [i32 generation][u8 cancel].
   */
  final CanvasImages<CanvasNode.Picture> canvasImages = new CanvasImages<>(
      (key, generation, cancel) -> write(Protocol.CANVAS_REQUEST, frame(out -> {
        Protocol.writeString(out, key);
        out.writeInt(generation);
        out.writeByte(cancel ? 1 : 0);
      })),
      picture -> picture.bitmap.recycle(),
      new Handler(Looper.getMainLooper())::post);
  /** Drawn over the content once the engine sends PERF_PANEL. */
  private PerfPanel perfPanel;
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
  /** The camera scan running for this view, until it ends. */
  private Scanner scanner;
  /**
   * The view's animations, stepped every frame while one runs. READ results and run endings go
   * out as EVENT_ANIMATION on this view (id 0): [i32 request or run id][f32 value][u8 finished].
   */
  private final Animator animator = new Animator((run, value, finished) -> event(0, Protocol.EVENT_ANIMATION, out -> {
    out.writeInt(run);
    out.writeFloat(value);
    out.writeByte(finished ? 1 : 0);
  }));
  private boolean stepping;
  private final Choreographer.FrameCallback step = frameNanos -> {
    stepping = false;
    animator.step(frameNanos);
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.valueAt(i);
      if (node.motion != null) {
        boolean done = node.motion.step(frameNanos);
        place(node, node.view, node.motion.shown);
        if (done) node.motion = null;
      }
      if (node.keyframes != null) keyframes(node, frameNanos);
    }
    showAnimations();
  };
  /** The keyboard's running animation, for transitions that follow it; times in nanoseconds. */
  private final LayoutTransition.Keyboard keyboard = new LayoutTransition.Keyboard();
  /** The window's folds, reported while this view is attached. */
  private Folds folds;
  private final Runnable foldReport = this::folds;

  public NsgoView(Context context) {
    super(context);
    surface = 0;
    root = new Group(context);
    root.backdropHost = backdrops;
    addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
      @Override
      public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation, WindowInsetsAnimation.Bounds bounds) {
        if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
          keyboard.start = frameTime();
          keyboard.duration = animation.getDurationMillis() * 1_000_000;
          keyboard.interpolator = animation.getInterpolator();
        }
        return bounds;
      }

      @Override
      public WindowInsets onProgress(WindowInsets insets, java.util.List<WindowInsetsAnimation> running) {
        return insets;
      }
    });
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

  /** Registers, or with null removes, the factory of the native components the engine places under name. */
  public void registerComponent(String name, NsgoComponent.Factory factory) {
    if (factory == null) {
      host.components.remove(name);
    } else {
      host.components.put(name, factory);
    }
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

  int surface() {
    return surface;
  }

  /** The activity that shows this view, or null. */
  Activity activity() {
    return getContext() instanceof Activity activity ? activity : null;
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
    boolean dark = dark();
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

  boolean dark() {
    return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
  }

  /** EVENT: [i32 node id][u8 event][fields]. */
  void event(int node, int event, Protocol.Body fields) {
    write(Protocol.EVENT, frame(out -> {
      out.writeInt(node);
      out.writeByte(event);
      fields.write(out);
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
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    folds = Folds.listen(activity(), foldReport);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (folds != null) folds.stop(foldReport);
    folds = null;
    if (scanner != null) scanner.stop();
    if (ownsEngine && engine != null) engine.release();
  }

  @Override
  public void message(NsgoEngine from, Protocol.Message message) {
    if (from != engine) return;
    try {
      dispatch(message.kind, new DataInputStream(new ByteArrayInputStream(message.payload)), message.payload);
    } catch (IOException | RuntimeException e) {
      // One bad message is dropped; the session goes on.
      Log.w(TAG, "message " + message.kind + " dropped", e);
    }
  }

  private void dispatch(int kind, DataInputStream in, byte[] payload) throws IOException {
    switch (kind) {
      case Protocol.BATCH -> batch(in);
      // TEXT_REQUEST and RELEASE carry TextCache's own layouts; the reply goes back as TEXT_REPLY.
      case Protocol.TEXT_REQUEST -> write(Protocol.TEXT_REPLY, engine.text.request(in.readAllBytes()));
      case Protocol.RELEASE -> engine.text.release(in.readAllBytes());
      case Protocol.FONTS -> fonts(in);
      case Protocol.FONT_DATA -> fontData(in);
      case Protocol.HOST_CALL -> host.message(in);
      case Protocol.CANVAS_IMAGE -> canvasImage(in);
      case Protocol.IMAGE -> image(in);
      case Protocol.PIXEL_FRAME -> pixelFrame(in, payload);
      case Protocol.PERF_PANEL -> {
        if (perfPanel == null) getOverlay().add(perfPanel = new PerfPanel());
        perfPanel.update(PerfPanel.read(in), getWidth(), 0, 0, 0, density());
        invalidate();
      }
      case Protocol.EXTENDED -> extended(in.readUnsignedByte(), in);
      // SCAN: [u8 SCAN_START or SCAN_STOP][i32 surface][i32 count]
      case Protocol.SCAN -> scan(in.readUnsignedByte(), in.readInt(), in.readInt());
      case Protocol.RECORDING -> recording(in.readAllBytes());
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
        // A scroll element's children go into its content.
        View into = node != null && node.content != null ? node.content : view;
        if (child == null || !(into instanceof ViewGroup parent)) return;
        detach(child.view);
        parent.addView(child.view, index < 0 || index > parent.getChildCount() ? -1 : index,
            child.view.getLayoutParams() != null ? child.view.getLayoutParams() : frame(0, 0, 0, 0));
      }
      case Protocol.ITEM_REMOVE -> detach(view);
      case Protocol.ITEM_DELETE -> delete(id, node);
      // [f32 x][f32 y][f32 width][f32 height], in points from the parent's top left
      case Protocol.ITEM_FRAME -> {
        // ...then, optionally, a LayoutTransition that moves the element there from its last frame
        float[] to = {in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()};
        LayoutTransition transition = in.available() > 0 ? LayoutTransition.read(in) : null;
        if (node == null || transition == null || node.frame == null) {
          if (node != null) node.motion = null;
          place(node, view, to);
        } else {
          long now = frameTime();
          transition.alignToKeyboard(keyboard, now);
          if (node.motion != null) {
            node.motion.retarget(to, transition, now);
          } else {
            node.motion = LayoutTransition.Motion.start(node.frame, to, transition, now);
          }
          showAnimations();
        }
        if (node != null) node.frame = to;
      }
      case Protocol.ITEM_VIEW_STYLE -> {
        style(node.look, in);
        // [BackdropMath spec], when the flags say one follows
        node.backdrop = in.available() > 0 ? BackdropMath.read(in, density()) : null;
        show(node);
        view.invalidate();
        root.invalidate();
      }
      case Protocol.ITEM_VIEW_PROPS -> {
        props(node.look, in);
        // [str testID]
        String testID = Protocol.readString(in);
        view.setTag(testID.isEmpty() ? null : testID);
        // ...then, optionally, Keyframes to play over the props; the same ones sent again play on
        Keyframes keyframes = in.available() > 0 ? Keyframes.read(in) : null;
        if (keyframes == null || !keyframes.equals(node.keyframes)) {
          node.keyframes = keyframes;
          node.keyframesStart = frameTime();
          node.progress = 0;
          node.iteration = 0;
          showAnimations();
        }
        show(node);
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
      case Protocol.ITEM_ACCESSIBILITY_FOCUS -> {
        // [str part id] on a canvas, nothing on other elements
        if (node != null && node.canvas != null) {
          node.canvas.focusPart(Protocol.readString(in));
        } else {
          view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
      }
      case Protocol.ITEM_CANVAS -> canvas(node.canvas, in);
      // [str image key]
      case Protocol.ITEM_KEEP_IMAGE -> canvasImages.keep(Protocol.readString(in));
      case Protocol.ITEM_RELEASE_IMAGE -> canvasImages.release(Protocol.readString(in));
      case Protocol.ITEM_IMAGE -> {
        // [i32 request][u8 resize mode][f32 blur][i32 fade ms][u8 nearest][f32 x fraction][f32 x]
        // [f32 y fraction][f32 y][i32 tint], lengths in points
        ImageNode image = (ImageNode) view;
        float density = density();
        image.configure(in.readInt(), in.readUnsignedByte(), in.readFloat() * density, in.readInt(), in.readUnsignedByte() != 0);
        image.position(in.readFloat(), in.readFloat() * density, in.readFloat(), in.readFloat() * density);
        image.setTint(Text.argb(in.readInt()));
      }
      // [str text]
      case Protocol.ITEM_ANNOUNCE -> announceForAccessibility(Protocol.readString(in));
      // ITEM_CAPTURE: no body; the reply is CAPTURE_REPLY [i32 node id][i32 length][PNG][str error].
      case Protocol.ITEM_CAPTURE -> {
        Activity activity = activity();
        SurfaceCapture.take(activity != null ? activity.getWindow() : null, this, node != null ? node.view : this, (png, error) ->
            write(Protocol.CAPTURE_REPLY, frame(out -> {
              out.writeInt(id);
              out.writeInt(png != null ? png.length : 0);
              if (png != null) out.write(png);
              Protocol.writeString(out, error);
            })));
      }
      case Protocol.ITEM_SCROLL_CONFIG -> pane(id, node, Scrolling.Config.read(in));
      case Protocol.ITEM_SCROLL_CONTENT -> {
        // [f32 width][f32 height] in points
        float density = density();
        int width = Math.round(in.readFloat() * density), height = Math.round(in.readFloat() * density);
        node.content.setMinimumWidth(width);
        node.content.setMinimumHeight(height);
        node.content.setLayoutParams(new FrameLayout.LayoutParams(width, height));
      }
      // [f32 x][f32 y][u8 animated] in points
      case Protocol.ITEM_SCROLL_TO -> node.scroller.scrollToPoints(in.readFloat(), in.readFloat(), in.readUnsignedByte() != 0);
      // [f32 dx][f32 dy] in points
      case Protocol.ITEM_SCROLL_BY -> node.scroller.scrollByPoints(in.readFloat(), in.readFloat());
      // [f32 zoom][u8 anchored][f32 focus x][f32 focus y][u8 animated]
      case Protocol.ITEM_ZOOM_TO -> ((Scrolling.ZoomScroll) node.scroller).zoomTo(in.readFloat(), in.readUnsignedByte() != 0,
          in.readFloat(), in.readFloat(), in.readUnsignedByte() != 0);
      case Protocol.ITEM_STICKY_CELLS -> {
        // [i32 n] n x [i32 cell id][f32 start][f32 end], in points down the content
        node.sticky = new Sticky[in.readInt()];
        for (int i = 0; i < node.sticky.length; i++) node.sticky[i] = new Sticky(in.readInt(), in.readFloat(), in.readFloat());
        stick(node);
      }
      case Protocol.ITEM_NATIVE -> {
        // [str class or registered component name][str props, a JSON object]
        String name = Protocol.readString(in);
        Object props = Embedded.parse(Protocol.readString(in));
        if (node.embedded == null) embed(id, node, name);
        // A name that builds nothing leaves an empty box.
        if (node.embedded == null) return;
        if (props instanceof JSONObject object) {
          for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            node.embedded.setProp(key, object.opt(key));
          }
        }
        // EVENT_NATIVE_SIZE: [f32 width][f32 height], the view's natural size in points
        int[] size = node.embedded.measure();
        float density = density();
        event(id, Protocol.EVENT_NATIVE_SIZE, out -> {
          out.writeFloat(size[0] / density);
          out.writeFloat(size[1] / density);
        });
      }
      case Protocol.ITEM_NATIVE_COMMAND -> {
        // [str command][str arguments, a JSON array]
        String command = Protocol.readString(in);
        Object arguments = Embedded.parse(Protocol.readString(in));
        if (node.embedded != null) node.embedded.command(command, arguments);
      }
      case Protocol.ITEM_ANIMATION -> {
        // Animator ops, each as Animator.readOp reads it, to the end of the body.
        while (in.available() > 0) animator.apply(Animator.readOp(in));
        showAnimations();
      }
      case Protocol.ITEM_SCREEN -> screen(id, node, in);
      default -> Log.w(TAG, "unhandled item op " + op);
    }
  }

  /** Shows a node's look, with its animated values and keyframes over it. */
  private void show(Node node) {
    Look look = node.animated != null ? node.look.animated(node.animated, density()) : node.look;
    if (node.keyframes != null) look = node.keyframes.apply(look, node.progress, node.iteration);
    look.apply(node.view, node.box);
  }

  /**
   * Moves a node's keyframes on to the frame's time: duration and delay in milliseconds, run
   * iterations times (0 or less: on and on), then held at their end.
   */
  private void keyframes(Node node, long frameNanos) {
    Keyframes keyframes = node.keyframes;
    double elapsed = (frameNanos - node.keyframesStart) / 1e6 - keyframes.delay;
    double runs = keyframes.duration > 0 ? Math.max(elapsed, 0) / keyframes.duration : Double.POSITIVE_INFINITY;
    boolean ended = keyframes.iterations > 0 && runs >= keyframes.iterations;
    node.iteration = ended ? keyframes.iterations - 1 : (int) Math.min(Math.floor(runs), Integer.MAX_VALUE);
    node.progress = ended ? 1 : (float) (runs - Math.floor(runs));
    show(node);
  }

  /** Places a node at a frame in points: by margins in a group, by size in a header's slot. */
  private void place(Node node, View view, float[] frame) {
    float density = density();
    int width = Math.round(frame[2] * density), height = Math.round(frame[3] * density);
    if (node != null && view.getParent() != null && !(view.getParent() instanceof Group)) {
      Header.size(view, width, height);
    } else {
      view.setLayoutParams(frame(Math.round(frame[0] * density), Math.round(frame[1] * density), width, height));
    }
    // The pivot follows the size.
    if (node != null) show(node);
  }

  /** Shows what the animations changed, and steps them on the next frame while one runs. */
  private void showAnimations() {
    animator.changed((id, values) -> {
      Node node = nodes.get(id);
      if (node == null) return;
      node.animated = values;
      show(node);
    });
    if (!stepping && (animator.running() || moving())) {
      stepping = true;
      Choreographer.getInstance().postFrameCallback(step);
    }
  }

  /** Now on the clock of Choreographer's frame times (the monotonic uptime), in nanoseconds. */
  private static long frameTime() {
    return SystemClock.uptimeMillis() * 1_000_000;
  }

  /** Whether a node's frame or keyframes still move. */
  private boolean moving() {
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.valueAt(i);
      if (node.motion != null || node.keyframes != null && node.progress < 1) return true;
    }
    return false;
  }

  /**
   * Puts a scroll element's content into the pane its config asks for (zooming, horizontal or
   * vertical), replacing a pane of another kind, and configures it and its edges.
   */
  private void pane(int id, Node node, Scrolling.Config config) {
    ScrollEdges edges = (ScrollEdges) node.view;
    Class<?> kind = config.zooms() ? Scrolling.ZoomScroll.class : config.horizontal ? Scrolling.HScroll.class : Scrolling.VScroll.class;
    if (node.scroller == null || node.scroller.getClass() != kind) {
      if (node.scroller != null) {
        node.scroller.detach();
        edges.removeView((View) node.scroller);
      }
      detach(node.content);
      Scrolling.Host host = scrollHost(id, node);
      ViewGroup pane = config.zooms() ? new Scrolling.ZoomScroll(getContext(), host, density(), node.content)
          : config.horizontal ? new Scrolling.HScroll(getContext(), host, density(), node.content, edges)
          : new Scrolling.VScroll(getContext(), host, density(), node.content, edges);
      pane.addView(node.content);
      // The zooming pane reports its own scrolling; the platform panes' scrolling is reported here.
      if (!config.zooms()) pane.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolled(id, node, 1));
      edges.addView(pane, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      node.scroller = (Scrolling.Scroller) pane;
    }
    node.scroll = config;
    node.scroller.configure(config);
    edges.setEdges(config.edges);
  }

  /**
   * A scroll element's callbacks. Its events go out as EVENT_SCROLL and the scroll event codes
   * (EVENT_SCROLL_DRAG_START ... EVENT_SCROLL_END), each with [f32 x][f32 y][f32 zoom], offsets in
   * points.
   */
  private Scrolling.Host scrollHost(int id, Node node) {
    return new Scrolling.Host() {
      @Override
      public void scrollEvent(int code, float x, float y, float zoom) {
        event(id, code, out -> {
          out.writeFloat(x);
          out.writeFloat(y);
          out.writeFloat(zoom);
        });
        if (code == Protocol.EVENT_SCROLL_END) {
          animator.settle(id);
          showAnimations();
        }
      }

      @Override
      public void scrolled(float x, float y, float zoom) {
        NsgoView.this.scrolled(id, node, zoom);
      }

      @Override
      public boolean dismissKeyboard() {
        return getContext().getSystemService(InputMethodManager.class).hideSoftInputFromWindow(getWindowToken(), 0);
      }

      // Taps are left to the pane: the engine's input gets its touches from the views themselves.
      @Override
      public boolean onInput(float x, float y) {
        return false;
      }

      @Override
      public boolean handlesTap(float x, float y) {
        return false;
      }
    };
  }

  /**
   * A scroll element moved: the engine gets its offset, scroll and pull bindings their values, the
   * header of the screen holding it follows, and its sticky cells keep their places.
   */
  private void scrolled(int id, Node node, float zoom) {
    float x = node.scroller.offsetX(), y = node.scroller.offsetY();
    event(id, Protocol.EVENT_SCROLL, out -> {
      out.writeFloat(x);
      out.writeFloat(y);
      out.writeFloat(zoom);
    });
    if (animator.scroll(id, x, y) | animator.pull(id, node.scroller.pulled())) showAnimations();
    for (View up = node.view; up != null; up = up.getParent() instanceof View parent ? parent : null) {
      Node screen = nodeOf(up);
      if (screen != null && screen.header != null) {
        screen.header.follow(y);
        break;
      }
    }
    stick(node);
  }

  /** Moves a scroll element's sticky cells to where they stick at its offset. */
  private void stick(Node node) {
    float at = node.scroller.offsetY() + node.scroll.headerInset, density = density();
    for (Sticky cell : node.sticky) {
      Node stuck = nodes.get(cell.id());
      if (stuck != null) stuck.view.setTranslationY(ScrollPhysics.stickyShift(cell.start(), cell.end(), at, Double.NaN, 0) * density);
    }
  }

  /**
   * Builds a native element's view: a component from the factory registered under name, or a view
   * of the class so named, whose listeners' callbacks go out as EVENT_NATIVE [str callback]
   * [str arguments, a JSON array].
   */
  private void embed(int id, Node node, String name) {
    NsgoComponent.Factory factory = host.components.get(name);
    node.embedded = factory != null ? Embedded.hosted(factory.create(getContext()))
        : Embedded.build(getContext(), name, (callback, arguments) -> event(id, Protocol.EVENT_NATIVE, out -> {
          Protocol.writeString(out, callback);
          Protocol.writeString(out, arguments);
        }));
    if (node.embedded != null) {
      ((ViewGroup) node.view).addView(node.embedded.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
  }

  /** Selects a tab of the TabBar that element id shows, as a tap on it would. */
  void selectTestTab(int id, int index) {
    Node node = nodes.get(id);
    if (node == null || node.embedded == null || !(node.embedded.view instanceof TabBar tabs)) {
      throw new IllegalArgumentException("element " + id + " shows no tab bar");
    }
    tabs.getChildAt(index).performClick();
  }

  /**
   * ITEM_SCREEN: Header.configure's layout, on the element whose top shows the header. Its
   * expanded height and title width go out when they change as EVENT_SCREEN_HEADER [f32 height]
   * [f32 title width], in points.
   */
  private void screen(int id, Node node, DataInputStream in) throws IOException {
    if (node.header == null) {
      node.header = new Header(getContext(), density(), () -> event(id, Protocol.EVENT_BACK, out -> { }));
      node.header.colors(dark());
      ((ViewGroup) node.view).addView(node.header.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    Header header = node.header;
    header.configure(in, slot -> nodes.get(slot) != null ? nodes.get(slot).view : null);
    ViewGroup.LayoutParams params = node.view.getLayoutParams();
    float height = header.measure(params != null && params.width > 0 ? params.width : node.view.getWidth());
    float titleWidth = header.titleWidth();
    if (height == header.reported && titleWidth == header.reportedTitleWidth) return;
    header.reported = height;
    header.reportedTitleWidth = titleWidth;
    event(id, Protocol.EVENT_SCREEN_HEADER, out -> {
      out.writeFloat(height);
      out.writeFloat(titleWidth);
    });
  }

  /**
   * GEOMETRY_REPORT: [i32 surface][i32 n] n x [i32 left, top, right, bottom in window pixels,
   * i32 type, i32 state], the window's folds as Folds reports them.
   */
  private void folds() {
    if (folds == null) return;
    int[] current = folds.current();
    write(Protocol.GEOMETRY_REPORT, frame(out -> {
      out.writeInt(surface);
      out.writeInt(current.length / 6);
      for (int value : current) out.writeInt(value);
    }));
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
      case Protocol.KIND_CANVAS -> {
        CanvasNode canvas = new CanvasNode(getContext());
        canvas.pictures = canvasImages;
        canvas.spoken = spoken;
        yield canvas;
      }
      case Protocol.KIND_IMAGE -> new ImageNode(getContext());
      // A scroll element is the frame of its pane, which holds its content; a native element
      // holds the view its ITEM_NATIVE builds.
      case Protocol.KIND_SCROLL -> {
        ScrollEdges edges = new ScrollEdges(getContext(), density());
        edges.backdropHost = backdrops;
        yield edges;
      }
      case Protocol.KIND_NATIVE -> new Group(getContext());
      default -> null;
    };
    if (view == null) {
      Log.w(TAG, "unknown element kind " + kind);
      return;
    }
    Node node = new Node(kind, view);
    if (view instanceof CanvasNode canvas) node.canvas = canvas;
    nodes.put(id, node);
    if (kind == Protocol.KIND_SCROLL) {
      node.content = new Group(getContext());
      node.content.backdropHost = backdrops;
      pane(id, node, new Scrolling.Config());
    }
  }

  /** Redraws every canvas, as after an image it drew arrived. */
  void redrawCanvases() {
    for (int i = 0; i < nodes.size(); i++) {
      if (nodes.valueAt(i).canvas != null) nodes.valueAt(i).canvas.invalidate();
    }
  }

  /**
   * CANVAS_IMAGE: [str key][i32 generation][f32 bitmap pixels per canvas unit][image bytes]; no
   * bytes, or bytes that don't decode, mark the image unavailable.
   */
  private void canvasImage(DataInputStream in) throws IOException {
    String key = Protocol.readString(in);
    int generation = in.readInt();
    float scale = in.readFloat();
    byte[] bytes = in.readAllBytes();
    if (!canvasImages.wants(key, generation)) return;
    Bitmap bitmap = ImageNode.decode(bytes, density(), Integer.MAX_VALUE, Integer.MAX_VALUE, new int[2]);
    if (bitmap == null) {
      canvasImages.unavailable(key, generation);
    } else if (canvasImages.complete(key, generation, new CanvasNode.Picture(bitmap, scale))) {
      redrawCanvases();
    }
  }

  /**
   * IMAGE: [i32 element id][i32 request][u8 0 placeholder, 1 source][f32 width][f32 height]
   * [image bytes], shown when the request is still the element's, decoded for that size in points;
   * bytes that don't decode leave it as it was.
   */
  private void image(DataInputStream in) throws IOException {
    Node node = nodes.get(in.readInt());
    int request = in.readInt();
    boolean source = in.readUnsignedByte() == 1;
    float density = density();
    int width = Math.round(in.readFloat() * density), height = Math.round(in.readFloat() * density);
    if (node == null || !(node.view instanceof ImageNode image) || image.request != request) return;
    ImageNode.Decoded decoded = ImageNode.decodeDrawable(getContext(), in.readAllBytes(), density, width, height);
    if (decoded == null || decoded.drawable == null) return;
    if (source) {
      image.showSource(decoded.drawable);
    } else {
      image.showPlaceholder(decoded.drawable);
    }
  }

  /**
   * PIXEL_FRAME: [i32 element id][str name, for a canvas: the frame its image ops draw by that name]
   * [PixelFrame]. An image element shows the frame itself.
   */
  private void pixelFrame(DataInputStream in, byte[] payload) throws IOException {
    Node node = nodes.get(in.readInt());
    String name = Protocol.readString(in);
    PixelFrame frame = PixelFrame.read(in, payload);
    if (node == null) return;
    if (node.view instanceof ImageNode image) {
      image.showPixels(frame);
    } else if (node.canvas != null) {
      node.pixels.put(name, frame);
      node.canvas.setPixels(node.pixels.keySet().toArray(new String[0]), node.pixels);
      node.canvas.invalidate();
    }
  }

  private void delete(int id, Node node) {
    detach(node.view);
    if (node.layout != 0) engine.text.hide(surface, node.layout);
    if (node.scroller != null) node.scroller.detach();
    if (node.embedded != null) node.embedded.destroy();
    animator.forget(id);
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
   * ITEM_CANVAS: [u8 0 ops, 1 patch]. Ops: [i32 n][n bytes of drawing ops][i32 slots][slots x
   * (i32 offset of the patchable value in the ops, u8 colour)][i32 parts][parts x (f32 x, y, width,
   * height, u8 role, str id, label, hint, testID, f32 value, min, max, step, str value text,
   * u8 selected, disabled, busy, expanded, checked, live, i32 actions)]. Patch: [i32 n][n x (f64
   * value, i32 RGBA colour)], one per slot.
   */
  private void canvas(CanvasNode canvas, DataInputStream in) throws IOException {
    if (in.readUnsignedByte() == 1) {
      int n = in.readInt();
      double[] values = new double[n];
      int[] colors = new int[n];
      for (int i = 0; i < n; i++) {
        values[i] = in.readDouble();
        colors[i] = in.readInt();
      }
      canvas.patch(values, colors);
      return;
    }
    byte[] ops = Protocol.readBytes(in);
    int[] offsets = new int[in.readInt()];
    boolean[] colors = new boolean[offsets.length];
    for (int i = 0; i < offsets.length; i++) {
      offsets[i] = in.readInt();
      colors[i] = in.readUnsignedByte() != 0;
    }
    CanvasNode.Part[] parts = new CanvasNode.Part[in.readInt()];
    for (int i = 0; i < parts.length; i++) {
      parts[i] = new CanvasNode.Part(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readUnsignedByte(),
          Protocol.readString(in), Protocol.readString(in), Protocol.readString(in), Protocol.readString(in),
          in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), Protocol.readString(in),
          in.readUnsignedByte() != 0, in.readUnsignedByte() != 0, in.readUnsignedByte() != 0,
          in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readInt());
    }
    canvas.spoken = spoken;
    canvas.setOps(ops, offsets, colors, parts);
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
  private void scan(int op, int surface, int count) {
    if (op == Protocol.SCAN_START) {
      if (scanner != null) scanner.stop();
      scanner = new Scanner(this, surface, count, () -> scanner = null);
      scanner.start(activity());
    } else if (op == Protocol.SCAN_STOP && scanner != null && scanner.answers(surface, count)) {
      scanner.stop();
    }
  }

  /** The answer to the scanner's camera permission request. */
  void scanPermission(boolean granted) {
    if (scanner != null) scanner.permissionResult(granted);
  }

  /** SCAN_REPORT: [i32 surface][i32 count][u8 status][body]; any thread (frames come from the camera's). */
  void scanReport(int surface, int count, int status, Protocol.Body body) {
    write(Protocol.SCAN_REPORT, frame(out -> {
      out.writeInt(surface);
      out.writeInt(count);
      out.writeByte(status);
      if (body != null) body.write(out);
    }));
  }

  /**
   * RECORDING: a JSON request, {"type":"start"} with RecordingService.start's keys, {"type":"stop",
   * "id"}, {"type":"taken","path"} or {"type":"state"}. A start without the microphone permission
   * asks for it and is refused as "denied".
   */
  private void recording(byte[] payload) throws IOException {
    JSONObject request;
    try {
      request = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    } catch (JSONException e) {
      throw new IOException(e);
    }
    switch (request.optString("type")) {
      case "start" -> {
        if (RecordingService.granted(getContext())) {
          RecordingService.start(getContext(), engine, request);
          return;
        }
        Activity activity = activity();
        if (activity != null) {
          activity.requestPermissions(new String[] {RecordingService.PERMISSION}, RecordingService.PERMISSION_REQUEST);
        }
        write(Protocol.RECORDING_REPORT, RecordingService.refusal("ended", request.optLong("id"), "denied", ""));
      }
      case "stop" -> RecordingService.stop(engine, request.optLong("id"));
      case "taken" -> RecordingService.taken(request.optString("path"));
      case "state" -> write(Protocol.RECORDING_REPORT, RecordingService.state(getContext()));
      default -> Log.w(TAG, "unhandled recording request " + request.optString("type"));
    }
  }
}
