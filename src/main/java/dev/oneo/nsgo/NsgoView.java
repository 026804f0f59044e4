/*
 * The view that shows one engine surface. It owns or shares an NsgoEngine, sends the engine what it
 * needs to begin (START, then ENVIRONMENT with the surface's size, density and locale), and
 * dispatches every inbound message to the module that serves it. It is also the embedding app's
 * API: host functions by name, a URL handler and an error listener, all through Host.
 */
package dev.oneo.nsgo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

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
    /** ITEM_EVENTS: the EVENT_* codes the engine asked for, as bits. */
    long events;
    /** A shader's effect and the id of the element it acts on. */
    ShaderEffect effect;
    int owner;
    WebNode web;
    VideoNode video;
    /** A scroll element's pane, its config, the group its children go into and its sticky cells. */
    Scrolling.Scroller scroller;
    Scrolling.Config scroll;
    Group content;
    Sticky[] sticky = {};
    /** A native element's view, or null while its name builds none. */
    Embedded embedded;
    /** The native element's props that follow animated values, or null. */
    Embedded.Bound bound;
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
    /** ITEM_VIEW_PROPS: Protocol.POINTER_EVENTS_*, 0 for auto. */
    int pointerEvents;
    /** A style transition: the look it plays from, its TRANSITION_* bits, when it started, its length in ms and how far it is. */
    Look from;
    int mixes;
    long mixStart;
    float mixLength, mixed;

    Node(int kind, View view) {
      this.kind = kind;
      this.view = view;
      // A shader's TextureView takes no background.
      if (kind != Protocol.KIND_SHADER) view.setBackground(box);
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
    /** The shader effect attached over this group, which ShaderEffect sets. */
    ShaderEffect effect;
    /** While picture records, and whether it records what shows. */
    private boolean picturing, complete;
    /** The element's Protocol.POINTER_EVENTS_*: NONE and BOX_ONLY keep touches from its children. */
    int pointerEvents;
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
      // Box.clip alone decides what is cut, and draw runs for every group, background or not, so
      // that its clip, outline and children's backdrops are drawn.
      setClipChildren(false);
      setWillNotDraw(false);
    }

    /**
     * Records this group's drawing, leaving out the shader's output unless complete, when it is
     * what shows on screen.
     */
    void picture(Canvas canvas, boolean complete) {
      picturing = true;
      this.complete = complete;
      try {
        draw(canvas);
      } finally {
        picturing = false;
      }
    }

    /** Once the shader shows a frame of its effect, the frame takes the place of everything else. */
    private boolean shaderShown() {
      return effect != null && effect.shader.shown && (!picturing || complete);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
      return child instanceof ShaderNode == shaderShown() && super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public void draw(Canvas canvas) {
      if (shaderShown()) {
        super.dispatchDraw(canvas);
        return;
      }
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

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      return !Mouse.reachChildren(true, pointerEvents, false, event.getX(), event.getY(), getWidth(), getHeight())
          || super.onInterceptTouchEvent(event);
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
  /** This view's attaches to its engine and detaches from it; a replaced engine starts a new one. */
  private ViewAttachment attachment = new ViewAttachment();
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
  /** Shader effects whose transition starts in this batch; they run once it is applied. */
  private final List<ShaderEffect> transitions = new ArrayList<>();
  /** Drawn over the content once the engine sends PERF_PANEL. */
  private PerfPanel perfPanel;
  /** Lets real input through unless a test isolates the view; scripted input passes. */
  final TestInputGate inputGate = new TestInputGate();
  /** Runs the engine's TEST steps on this view. */
  private final TestAgent testAgent = new TestAgent(this);
  /** The alerts ITEM_ALERT shows, by element id, until they close. */
  final SparseArray<TestAgent.Alert> alerts = new SparseArray<>();
  /** The ids that asked with ITEM_KEEP_AWAKE to keep the screen on, until ITEM_RELEASE_AWAKE. */
  private final Set<Integer> displayHolds = new HashSet<>();
  /** The text selection across selectable texts, made by a long press on one. */
  private Selection selection;
  /** ITEM_KEYMAP: the key chords bound on each element (0 for the view), as key code << 4 | modifiers. */
  private final SparseArray<int[]> keymaps = new SparseArray<>();
  /** PHYSICAL_KEY frames sent and the last one EXT_KEY_REPLY answered; what waits for the answers. */
  private int keysSent, keysAnswered;
  private final ArrayList<Runnable> keysIdle = new ArrayList<>();
  /** Where the last touch event was, in this view's pixels, and its touch's modifiers and button when it went down. */
  private float touchX, touchY;
  private int touchMods, touchButton;
  private final Mouse mouse = new Mouse(new Mouse.Host() {
    @Override
    public boolean hasListeners() {
      for (int i = 0; i < nodes.size(); i++) {
        if (Mouse.follows(nodes.valueAt(i).events)) return true;
      }
      return false;
    }

    @Override
    public boolean contains(float x, float y) {
      return x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
    }

    @Override
    public void hitTest(float x, float y, List<Integer> out) {
      hit(root, x - root.getLeft(), y - root.getTop(), Mouse::follows, out);
    }

    @Override
    public void report(int id, int type, float x, float y, int mods, int button) {
      pointer(id, type, x, y, mods, button, out -> {});
    }
  });
  /** EVENT_WHEEL: [u8 phase][f32 local x, y][f32 page x, y][f32 delta x, y][f32 velocity x, y][u8 animation][u8 modifiers]. */
  private final WheelScroll wheel = new WheelScroll((node, phase, localX, localY, pageX, pageY, deltaX, deltaY, velocityX,
      velocityY, animation, mods) -> event(node, Protocol.EVENT_WHEEL, out -> {
        out.writeByte(phase);
        for (float value : new float[] {localX, localY, pageX, pageY, deltaX, deltaY, velocityX, velocityY}) out.writeFloat(value);
        out.writeBoolean(animation);
        out.writeByte(mods);
      }));
  private final Runnable wheelEnd = () -> wheel.end();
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
        if (within(nodes.valueAt(i).view, view)) return true;
      }
      return false;
    }

    @Override
    public void setInherited(View view, Object inherited) {
      if (view instanceof Group group) Backdrop.setInherited(group.backdropState, inherited);
      else if (view instanceof Scrolling.Scroller scroller) scroller.setInheritedBackdrop(inherited, this::setInherited);
    }
  };
  /** The camera scan running for this view, until it ends. */
  private Scanner scanner;
  /** Folder requests and picked-file copies run here, off the main thread. */
  private static final ExecutorService files = Executors.newCachedThreadPool();
  /** The picker or camera request waiting for an activity result, and the node it answers. */
  private int pickerNode;
  private Services.Pick pick;
  private File photo;
  private Services.Documents documents;
  /** The folder picked for a save preflight, until the engine answers it. */
  private Uri saveFolder;
  private Permissions permissions;
  /** The node whose ITEM_NOTIFICATION_PERMISSION waits for the permission prompt, or -1. */
  private int notificationAsker = -1;
  /** The one picture-in-picture owner among this activity's videos. */
  final VideoPictureInPicture pictureInPicture = new VideoPictureInPicture(this);
  /** Whether videos play on while the activity is in the background. */
  private boolean backgroundVideoPlayback;
  /** The last ITEM_APPEARANCE, [u8 dark][u8 explicit], which web views made later follow; null before one. */
  private boolean[] appearance;
  /** The request code of web pages' camera and microphone prompts. */
  static final int WEB_PERMISSION_REQUEST = 28282;
  /** Web pages' capture asks waiting for that prompt's answer. */
  private final List<Consumer<Boolean>> webAsks = new ArrayList<>();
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
      if (node.from != null) {
        node.mixed = Math.max(0, Math.min(1, (frameNanos - node.mixStart) / 1e6f / node.mixLength));
        if (node.mixed >= 1) node.from = null;
        show(node);
      }
    }
    showAnimations();
  };
  /** The keyboard's running animation, for transitions that follow it; times in nanoseconds. */
  private final LayoutTransition.Keyboard keyboard = new LayoutTransition.Keyboard();
  /** The window's folds, reported while this view is attached. */
  private Folds folds;
  private final Runnable foldReport = this::folds;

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
    // Holds the focus when no field has it, so that keys reach it.
    setFocusableInTouchMode(true);
    // Shader effects re-take their stale input pictures before each frame.
    getViewTreeObserver().addOnPreDrawListener(() -> {
      for (int i = 0; i < nodes.size(); i++) {
        if (nodes.valueAt(i).effect != null) nodes.valueAt(i).effect.capture();
      }
      return true;
    });
    if (first != null) {
      engine = first.engine;
      engine.text.registerSurface(surface, density());
    }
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
        keepClear(getRootView().getHeight() - insets.getInsets(WindowInsets.Type.ime()).bottom);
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

  /** Sends the engine the app's event by name, its payload made of maps, lists, strings, numbers, booleans or null. */
  public void sendEvent(String name, Object payload) {
    host.event(name, payload);
  }

  /** Sends the engine the app's design tokens for the light and the dark appearance, either null for none. */
  public void setTokens(Map<String, String> light, Map<String, String> dark) {
    host.tokens(light, dark);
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

  /** Starts the engine program for this view, which then owns it; test is TestAgent.EXTRA's seed or null. */
  void start(String test) {
    NsgoEngine started = new NsgoEngine(getContext());
    try {
      started.start(test);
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
    long generation = attachment.attach();
    sendStart();
    // A later attach waits for EXT_SURFACE_RESET of its generation: SURFACE [i32 surface]
    // [u8 SURFACE_RESYNC][i64 generation].
    if (attachment.waiting()) write(Protocol.SURFACE, frame(out -> {
      out.writeInt(surface);
      out.writeByte(Protocol.SURFACE_RESYNC);
      out.writeLong(generation);
    }));
    environment();
    write(Protocol.DATA_SYNC_REPORT, DataSyncService.state(getContext()));
    host.start();
    write(Protocol.LIVE_REPORT, LiveUpdates.state(getContext()));
    // The Play Games sign-in probe: {"type":"state","available"} on each of the two reports.
    GameServices.probeState(activity(), json -> write(Protocol.GAME_SERVICES_REPORT, json));
    CloudStorage.probeState(activity(), json -> write(Protocol.CLOUD_STORAGE_REPORT, json));
  }

  /**
   * START: [i32 surface][i32 CAP_EXTENDED_MESSAGES, CAP_AUDIO, CAP_GPU, CAP_SPEECH][i32 CAP_EXTENDED_SENSORS ...
   * CAP_DATA_SYNC][i32 CAP_HAPTIC_PATTERNS, CAP_DISCOVER_SERVICES, CAP_FETCH_TO_FILE, CAP_PLAY_UPDATES]: a bit is
   * set where the module serving it is here by its own check, or by the SDK level its code needs.
   * No module serves GPU frames or haptic patterns. An overlay view sends it once its window is added.
   */
  void sendStart() {
    Context context = getContext();
    write(Protocol.START, frame(out -> {
      out.writeInt(surface);
      out.writeInt(Protocol.CAP_EXTENDED_MESSAGES | Protocol.CAP_AUDIO
          | (Speaker.available(context) || Speech.available(context) ? Protocol.CAP_SPEECH : 0));
      out.writeInt(Protocol.CAP_EXTENDED_SENSORS | Protocol.CAP_AUTH_SESSION
          | (pictureInPicture.supported() ? Protocol.CAP_VIDEO_PIP : 0)
          // PixelCopy of a Window needs Android 8.
          | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Protocol.CAP_CAPTURE : 0)
          | Protocol.CAP_FOLDER_HANDLES | Protocol.CAP_FOLDER_PERSIST | Protocol.CAP_FETCH_NO_REDIRECT
          | (DataSyncService.declared(context) ? Protocol.CAP_DATA_SYNC : 0));
      out.writeInt((context.getSystemService(NsdManager.class) != null ? Protocol.CAP_DISCOVER_SERVICES : 0)
          | Protocol.CAP_FETCH_TO_FILE | (PlayUpdates.SDK.load() != null ? Protocol.CAP_PLAY_UPDATES : 0));
    }));
  }

  /** Shows replacement, a development host's engine, in place of the engine this view ran. */
  void showEngine(NsgoEngine replacement) {
    if (overlays != null) overlays.closeAll();
    clearElements();
    if (ownsEngine && engine != null) engine.release();
    root.removeAllViews();
    mouse.reset();
    ownsEngine = true;
    attachment = new ViewAttachment();
    attachToEngine(replacement);
    // The new engine hears of the app's handlers: HOST_HANDLE for each, HOST_URL_HANDLER for the URL handler.
    new HashMap<>(host.handlers).forEach(host::handle);
    if (host.openUrl != null) host.openUrl(host.openUrl);
  }

  /**
   * Deletes every element as ITEM_DELETE does (native views, web views and videos are destroyed)
   * and lets go of what the elements held: screen-on holds, key bindings, open alerts and the
   * canvases' images.
   */
  private void clearElements() {
    while (nodes.size() > 0) delete(nodes.keyAt(0), nodes.valueAt(0));
    displayHolds.clear();
    setKeepScreenOn(false);
    keymaps.clear();
    for (int i = 0; i < alerts.size(); i++) {
      alerts.valueAt(i).dialog.setOnDismissListener(null);
      alerts.valueAt(i).dialog.dismiss();
    }
    alerts.clear();
    canvasImages.clear();
  }

  /**
   * Lets the engine go without ending it, as SURFACE [i32 surface][u8 SURFACE_DETACH]; the engine
   * field keeps it for attachToEngine.
   */
  void detachFromEngine() {
    attachment.detach();
    write(Protocol.SURFACE, frame(out -> {
      out.writeInt(surface);
      out.writeByte(Protocol.SURFACE_DETACH);
    }));
  }

  /** TEST_REPLY: [i32 step id][str error, "" on success][str result]. */
  void testReply(int id, String error, String result) {
    write(Protocol.TEST_REPLY, frame(out -> {
      out.writeInt(id);
      Protocol.writeString(out, error);
      Protocol.writeString(out, result);
    }));
  }

  int surface() {
    return surface;
  }

  /** The activity this view shows in, or null in a window of its own. */
  Activity activity() {
    return getContext() instanceof Activity activity ? activity : null;
  }

  private Overlays overlays() {
    if (first != null) return first.overlays();
    if (overlays == null) overlays = new Overlays(this);
    return overlays;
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
    mouse.reset();
    if (engine != null && engine.discovery != null) engine.discovery.closeSurface(surface);
    // An engine that outlives the view (overlays, a recording) stops this surface's sounds.
    if (engine != null && engine.audio != null) engine.audio.closeSurface(surface);
  }

  /** The last overlay window closed: an engine that outlived its activity for them ends. */
  void keeperEnded() {
    if (ownsEngine && engine != null && !isAttachedToWindow()) engine.release();
  }

  /** The activity is in front again. */
  void resumed() {
    if (overlays != null) overlays.returned();
    if (playUpdates != null) playUpdates.resume(activity());
  }

  float density() {
    return getResources().getDisplayMetrics().density;
  }

  /** Sends one frame to this view's engine; safe from any thread. */
  void write(int kind, byte[] payload) {
    NsgoEngine current = engine;
    if (current != null) current.write(kind, payload);
  }

  /** Prompts when asked to and never asked before, else answers the status with EVENT_NOTIFICATION. */
  private void notificationPermission(int id, boolean ask) {
    Activity activity = activity();
    if (ask && activity != null && Notifications.needsPrompt(getContext())) {
      Notifications.markAsked(getContext());
      notificationAsker = id;
      activity.requestPermissions(new String[] {Notifications.PERMISSION}, Notifications.PERMISSION_REQUEST);
    } else {
      event(id, Protocol.EVENT_NOTIFICATION, out -> out.writeByte(Notifications.permission(getContext())));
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
    // The first view's environment goes out with its overlays' own.
    if (first == null && overlays != null) overlays.environment();
    if (first == null) return;
    // SURFACE_STATE: [i32 id][u8 SURFACE_STATE][f32 width, height, x, y in dp], an overlay's frame.
    byte[] state = first.overlays.state(this, new byte[0]);
    if (state != null) write(Protocol.SURFACE, state);
  }

  boolean dark() {
    return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    environment();
  }

  /** Elements laid out anew may have moved under a still pointer: it hovers in and out of them. */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    mouse.refresh();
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

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    folds = Folds.listen(activity(), foldReport);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    surfaceEnded();
    if (folds != null) folds.stop(foldReport);
    folds = null;
    if (scanner != null) scanner.stop();
    AuthSession.dispose(this);
    if (permissions != null) permissions.clear();
    Speech.releaseView(this);
    if (engine == null) return;
    // A view that owned its engine is done with its elements.
    if (ownsEngine) {
      clearElements();
      canvasImages.close();
    }
    // Open overlay windows keep the engine until the last one closes (keeperEnded).
    if (ownsEngine && (overlays == null || !overlays.any())) engine.release();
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
      // A BATCH whose first item is [u8 op 0][i32 surface N][i32 length 0] is surface N's: its view
      // (Overlays.view(N)) applies the items after that one, none once its window closed. Every
      // other BATCH is this view's. While detached, or reattached before EXT_SURFACE_RESET, the
      // old generation's batches are dropped.
      case Protocol.BATCH -> {
        if (attachment.token() < 0) return;
        ByteBuffer head = ByteBuffer.wrap(payload);
        if (payload.length >= 9 && head.get(0) == 0 && head.getInt(5) == 0) {
          NsgoView window = head.getInt(1) == surface ? this : overlays().view(head.getInt(1));
          if (window != null) window.batch(new DataInputStream(new ByteArrayInputStream(payload, 9, payload.length - 9)));
        } else {
          batch(in);
        }
      }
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
      case Protocol.FETCH -> engine.downloads().message(in);
      case Protocol.EXTENDED -> extended(in.readUnsignedByte(), in);
      // SCAN: [u8 SCAN_START or SCAN_STOP][i32 surface][i32 count]
      case Protocol.SCAN -> scan(in.readUnsignedByte(), in.readInt(), in.readInt());
      case Protocol.RECORDING -> recording(in.readAllBytes());
      // Secrets reads the request later, on its worker: it gets a copy of its own.
      case Protocol.SECRET -> Secrets.answer(getContext(), new DataInputStream(new ByteArrayInputStream(in.readAllBytes())),
          reply -> write(Protocol.SECRET_REPLY, reply));
      case Protocol.FOLDER -> folder(in);
      case Protocol.LIVE_UPDATE -> LiveUpdates.apply(getContext(), activity(), engine.id, in.readAllBytes());
      // SHADER_RELEASE: [i32 element id]; the shader leaves its host and the element is deleted.
      case Protocol.SHADER_RELEASE -> {
        int id = in.readInt();
        NsgoView holder = holder(id);
        if (holder.nodes.get(id) != null) holder.delete(id, holder.nodes.get(id));
      }
      case Protocol.COOKIES -> cookies(in);
      case Protocol.TEST -> testAgent.handle(in);
      // WANT_FRAME: [i32 surface]; the next frame's time goes back as FRAME [i32 surface][i64 frame time ns].
      case Protocol.WANT_FRAME -> {
        int wanted = in.readInt();
        Choreographer.getInstance().postFrameCallback(frameNanos -> write(Protocol.FRAME, frame(out -> {
          out.writeInt(wanted);
          out.writeLong(frameNanos);
        })));
      }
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
      case Protocol.EXT_DOWNLOAD -> BackgroundDownloadService.message(getContext(), engine, in.readAllBytes());
      case Protocol.EXT_DATA_SYNC -> DataSyncService.message(getContext(), engine, in.readAllBytes());
      // EXT_AUDIO_FILE: [i32 owner][i32 id][str source][str code][str message]
      case Protocol.EXT_AUDIO_FILE -> engine.audio().file(in.readInt(), in.readInt(), Protocol.readString(in),
          Protocol.readString(in), Protocol.readString(in));
      case Protocol.EXT_AUDIO_OUTPUT -> engine.audioOutput().message(in);
      // [i32 surface][i64 generation], the answer to SURFACE_RESYNC: the old elements go and the
      // engine's fresh tree follows. Another generation's reset leaves the view waiting.
      case Protocol.EXT_SURFACE_RESET -> {
        if (in.readInt() == surface && attachment.reset(in.readLong())) clearElements();
      }
      // [i32 sequence of the last PHYSICAL_KEY the engine handled]
      case Protocol.EXT_KEY_REPLY -> {
        keysAnswered = in.readInt();
        if (keysAnswered < keysSent) return;
        ArrayList<Runnable> idle = new ArrayList<>(keysIdle);
        keysIdle.clear();
        for (Runnable run : idle) run.run();
      }
      // [i32 surface][f32 frames per second]: an overlay's window, or this view's activity window
      case Protocol.EXT_FRAME_RATE -> {
        int id = in.readInt();
        float rate = in.readFloat();
        Activity activity = activity();
        if (id != surface) {
          overlays().preferFrameRate(id, rate);
        } else if (activity != null) {
          WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
          attributes.preferredRefreshRate = rate;
          activity.getWindow().setAttributes(attributes);
        }
      }
      default -> Log.w(TAG, "unhandled extended kind " + kind);
    }
  }

  /**
   * BATCH: a run of item ops, each [u8 op][i32 node id][i32 length][length bytes of body]. An op
   * that fails is dropped alone; the rest of the batch goes on.
   */
  private void batch(DataInputStream in) throws IOException {
    boolean texts = false;
    while (in.available() > 0) {
      int op = in.readUnsignedByte();
      int id = in.readInt();
      byte[] body = new byte[in.readInt()];
      in.readFully(body);
      texts |= op == Protocol.ITEM_TEXT;
      try {
        item(op, id, new DataInputStream(new ByteArrayInputStream(body)));
      } catch (IOException | RuntimeException e) {
        Log.w(TAG, "item op " + op + " on " + id + " dropped", e);
      }
    }
    for (ShaderEffect effect : transitions) effect.configure();
    transitions.clear();
    // A selection over texts laid out anew keeps its ends, or ends when they no longer fit.
    if (texts && selection != null && (!selection.refresh() || selection.isEmpty())) selection.clear();
  }

  private void item(int op, int id, DataInputStream in) throws IOException {
    if (op == Protocol.ITEM_CREATE) {
      // [u8 kind]
      create(id, in.readUnsignedByte());
      return;
    }
    // An op addresses an element the engine made, or the root as id 0; service ops only answer to
    // the id. An element op on an unknown id finds no view and is dropped.
    Node node = id == 0 ? null : nodes.get(id);
    View view = id == 0 ? root : node != null ? node.view : null;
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
        // The look shown now, which a transition plays from.
        Look shown = node.box.applied() != null ? node.box.applied().copy() : null;
        style(node.look, in);
        // [BackdropMath spec], when the flags say one follows
        node.backdrop = in.available() > 0 ? BackdropMath.read(in, density()) : null;
        decoration(node, shown, in);
        show(node);
        view.invalidate();
        root.invalidate();
      }
      case Protocol.ITEM_VIEW_PROPS -> {
        props(node.look, in);
        // [str testID]
        String testID = Protocol.readString(in);
        view.setTag(testID.isEmpty() ? null : testID);
        // ...then, optionally, Keyframes to play over the props (one with no steps stands for none);
        // the same ones sent again play on
        Keyframes keyframes = in.available() > 0 ? Keyframes.read(in) : null;
        if (keyframes != null && keyframes.steps.length == 0) keyframes = null;
        if (keyframes == null || !keyframes.equals(node.keyframes)) {
          node.keyframes = keyframes;
          node.keyframesStart = frameTime();
          node.progress = 0;
          node.iteration = 0;
          showAnimations();
        }
        int pointerEvents = node.pointerEvents;
        // [u8 POINTER_EVENTS_*]
        node.pointerEvents = in.available() > 0 ? in.readUnsignedByte() : 0;
        if (view instanceof Group group) group.pointerEvents = node.pointerEvents;
        if (node.pointerEvents != pointerEvents && node.field == null && node.web == null) listen(id, node);
        // ...then, optionally, [f32 camera distance][f32 child perspective][drop shadow: f32 dx, dy,
        // blur, spread, i32 colour, u8 inset], lengths in points
        boolean more = in.available() > 0;
        float density = density();
        node.look.cameraDistance = more ? in.readFloat() * density : 0;
        node.look.childPerspective = more ? in.readFloat() * density : 0;
        node.look.dropShadow = more ? shadow(in, density) : null;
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
        if (id == 0) {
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
      case Protocol.ITEM_CANVAS -> canvas(id, node.canvas, in);
      // [str image key]
      case Protocol.ITEM_KEEP_IMAGE -> (first != null ? first : this).canvasImages.keep(Protocol.readString(in));
      case Protocol.ITEM_RELEASE_IMAGE -> (first != null ? first : this).canvasImages.release(Protocol.readString(in));
      case Protocol.ITEM_IMAGE -> {
        // [i32 request][u8 resize mode][f32 blur][i32 fade ms][u8 nearest][f32 x fraction][f32 x]
        // [f32 y fraction][f32 y][i32 tint], lengths in points
        ImageNode image = (ImageNode) view;
        float density = density();
        image.configure(in.readInt(), in.readUnsignedByte(), in.readFloat() * density, in.readInt(), in.readUnsignedByte() != 0);
        image.position(in.readFloat(), in.readFloat() * density, in.readFloat(), in.readFloat() * density);
        image.setTint(Text.argb(in.readInt()));
      }
      case Protocol.ITEM_EVENTS -> {
        // [i64 bits by EVENT_* code]
        node.events = in.readLong();
        // A field and a web view keep their own touch handling.
        if (node.field == null && node.web == null) listen(id, node);
      }
      case Protocol.ITEM_KEYMAP -> {
        // [i32 n], n x [i32 Android key code][u8 modifiers: 1 ctrl, 2 alt, 4 shift, 8 meta]
        int[] keys = new int[in.readInt()];
        for (int i = 0; i < keys.length; i++) keys[i] = in.readInt() << 4 | in.readUnsignedByte();
        keymaps.put(id, keys);
      }
      case Protocol.ITEM_BACK_UNHANDLED -> {
        if (getContext() instanceof Activity activity) activity.finish();
      }
      case Protocol.ITEM_INPUT -> {
        // [u8 KEYBOARD_*][u8 secure][u8 read only][u8 disabled][the block InputField.configure reads]
        // [f32 line height, points][str placeholder][Text.Style, as TEXT_REQUEST's]
        InputField field = (InputField) node.field;
        float density = density();
        field.configure(in, in.readUnsignedByte(), in.readBoolean(), in.readBoolean(), in.readBoolean(), density);
        field.setLineHeights(Math.round(in.readFloat() * density), Protocol.readString(in));
        // The block's paddings, in points, and the style's font, size, colour and alignment.
        field.setPadding(Math.round(field.padLeft() * density), Math.round(field.padTop() * density),
            Math.round(field.padRight() * density), Math.round(field.padBottom() * density));
        Text.Style style = new Text.Style(in, density);
        field.setTypeface(style.typeface());
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.size);
        field.setTextColor(style.color);
        field.setGravity(style.gravity() | field.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
      }
      // [str value][i64 stamp]
      case Protocol.ITEM_INPUT_VALUE -> ((InputField) node.field).setValue(Protocol.readString(in), in.readLong());
      case Protocol.ITEM_FOCUS -> {
        node.field.requestFocus();
        keyboard(node.field, true);
      }
      case Protocol.ITEM_BLUR -> blur(node.field);
      case Protocol.ITEM_DISMISS_KEYBOARD -> keyboard(this, false);
      case Protocol.ITEM_EDIT_MENU -> {
        // [f32 x][f32 y][f32 width][f32 height], points in this view, [u8 EDIT_* actions, 0 closes the menu]
        float x = in.readFloat(), y = in.readFloat(), width = in.readFloat(), height = in.readFloat();
        int actions = in.readUnsignedByte();
        if (actions == 0) ((InputField) node.field).closeEditMenu();
        else ((InputField) node.field).openEditMenu(this, x, y, width, height, actions, density());
      }
      case Protocol.ITEM_SELECTION -> {
        if (node.field != null) {
          // On a text field: [i32 start][i32 end], UTF-16 offsets
          ((InputField) node.field).select(in.readInt(), in.readInt());
          return;
        }
        // On a text: [u8 SELECTABLE_ON or SELECTABLE_OFF][i32 selection colour RGBA, 0 for the theme's]
        ((TextNode) view).selectable(in.readUnsignedByte(), Text.argb(in.readInt()));
        listen(id, node);
      }
      case Protocol.ITEM_WEB -> node.web.configure(in);
      // [u8 WEB_*][str script, or the URL for WEB_LOAD][str html][str base URL]
      case Protocol.ITEM_WEB_COMMAND -> node.web.command(in.readUnsignedByte(), Protocol.readString(in), Protocol.readString(in), Protocol.readString(in));
      case Protocol.ITEM_VIDEO -> node.video.configure(in);
      // [i64 position ms]
      case Protocol.ITEM_VIDEO_SEEK -> node.video.seek(in.readLong());
      case Protocol.ITEM_APPEARANCE -> {
        // [u8 dark][u8 explicit: set by the app, not followed from the system]
        appearance = new boolean[] {in.readUnsignedByte() != 0, in.readUnsignedByte() != 0};
        for (int i = 0; i < nodes.size(); i++) {
          if (nodes.valueAt(i).web != null) nodes.valueAt(i).web.appearance(appearance[0], appearance[1]);
        }
      }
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
        if (window != null) overlays().command(window, in.readUnsignedByte(), in.readFloat(), in.readFloat(),
            in.readFloat(), in.readFloat(), in.readUnsignedByte() != 0, in.readUnsignedByte() != 0);
      }
      // ITEM_CAPTURE: no body; the reply is CAPTURE_REPLY [i32 node id][i32 length][PNG][str error].
      case Protocol.ITEM_CAPTURE -> {
        Activity activity = activity();
        SurfaceCapture.take(activity != null ? activity.getWindow() : null, this, id == 0 ? this : node.view, (png, error) ->
            write(Protocol.CAPTURE_REPLY, frame(out -> {
              out.writeInt(id);
              out.writeInt(png != null ? png.length : 0);
              if (png != null) out.write(png);
              Protocol.writeString(out, error);
            })));
      }
      case Protocol.ITEM_AUTH_SESSION -> AuthSession.read(this, in);
      // [str text]
      case Protocol.ITEM_SET_CLIPBOARD -> clipboard().setPrimaryClip(ClipData.newPlainText("", Protocol.readString(in)));
      // [u8 request, Services.CLIPBOARD_*], answered as EVENT_CLIPBOARD [str text][str detail][u8 present]
      case Protocol.ITEM_READ_CLIPBOARD -> {
        String[] text = {""};
        String[] detail = {""};
        boolean[] present = {false};
        Services.readClipboard(getContext(), clipboard(), in.readUnsignedByte(), text, detail, present);
        event(id, Protocol.EVENT_CLIPBOARD, out -> {
          Protocol.writeString(out, text[0]);
          Protocol.writeString(out, detail[0]);
          out.writeByte(present[0] ? 1 : 0);
        });
      }
      // [image bytes to the end]
      case Protocol.ITEM_SET_CLIPBOARD_IMAGE -> Services.setClipboardImage(getContext(), clipboard(), in.readAllBytes());
      // [str url]; the app's URL handler may take it first. Failures here and below answer EVENT_ERROR.
      case Protocol.ITEM_OPEN_URL -> {
        String url = Protocol.readString(in);
        if ((host.openUrl == null || !host.openUrl.openUrl(url)) && !Services.openURL(getContext(), url)) failed(id, "no app opens " + url);
      }
      // [str path][str file name][str type]
      case Protocol.ITEM_OPEN_FILE -> {
        String[] failure = {"no app opens the file"};
        if (!Services.openFile(getContext(), Protocol.readString(in), Protocol.readString(in), Protocol.readString(in), failure)) {
          failed(id, failure[0]);
        }
      }
      // [str text][i32 n][n x (str path, str name, str type)]
      case Protocol.ITEM_SHARE -> {
        String text = Protocol.readString(in);
        String[][] shared = new String[3][in.readInt()];
        for (int i = 0; i < shared[0].length; i++) {
          for (String[] column : shared) column[i] = Protocol.readString(in);
        }
        failed(id, Services.share(getContext(), text, shared[0], shared[1], shared[2]));
      }
      // [str path][str file name]
      case Protocol.ITEM_INSTALL_PACKAGE -> failed(id, Services.installPackage(getContext(), Protocol.readString(in), Protocol.readString(in)));
      case Protocol.ITEM_INSTALL_SETTINGS -> {
        if (!Services.installSettings(getContext())) failed(id, "no settings page lets the app install packages");
      }
      case Protocol.ITEM_REQUEST_REVIEW -> Services.requestReview(activity());
      // [i64 count][i32 limit][i32 max dimension][f32 quality][u8 current], answered as EVENT_PICK
      // [i64 count][str Services.prepare's lines]; ITEM_TAKE_PHOTO the same, with one photo.
      case Protocol.ITEM_PICK_IMAGES, Protocol.ITEM_TAKE_PHOTO -> {
        pickerNode = id;
        pick = new Services.Pick(in.readLong(), in.readInt(), in.readInt(), in.readFloat(), in.readUnsignedByte() != 0);
        if (op == Protocol.ITEM_PICK_IMAGES) {
          if (!Services.startPick(activity(), pick)) answer(Protocol.EVENT_PICK, pick.count, "");
        } else if (Services.needsCameraPermission(getContext())) {
          activity().requestPermissions(new String[] {Services.CAMERA_PERMISSION}, Services.CAMERA_PERMISSION_REQUEST);
        } else {
          takePhoto();
        }
      }
      // [i64 count][i32 limit][i32 n][n x str type], answered as EVENT_FILES [i64 count][str Services.copyPicked's lines]
      case Protocol.ITEM_PICK_FILES -> {
        documents = new Services.Documents(in.readLong(), in.readInt(), null, false);
        String[] types = new String[in.readInt()];
        for (int i = 0; i < types.length; i++) types[i] = Protocol.readString(in);
        pickerNode = id;
        if (!Services.startFiles(activity(), documents.limit, types)) answer(Protocol.EVENT_FILES, documents.count, "");
      }
      // [i64 count][str private file][str name][str type], answered as EVENT_FILES [i64 count][str saved URI]
      case Protocol.ITEM_SAVE_FILE -> {
        documents = new Services.Documents(in.readLong(), 1, Protocol.readString(in), false);
        pickerNode = id;
        if (!Services.startSave(activity(), Protocol.readString(in), Protocol.readString(in))) answer(Protocol.EVENT_FILES, documents.count, "");
      }
      // [i64 count][str private file][str name][str type]: the user picks a folder, the engine is asked with
      // EVENT_SAVE_PREFLIGHT [i64 count][str Services.pickedTree's line], and its answer saves.
      case Protocol.ITEM_SAVE_FILE_PREFLIGHT -> {
        documents = new Services.Documents(in.readLong(), 1, Protocol.readString(in), true, Protocol.readString(in), Protocol.readString(in));
        pickerNode = id;
        if (!Services.startFolder(activity())) answer(Protocol.EVENT_FILES, documents.count, "");
      }
      // [i64 count][u8 save], answered as EVENT_FILES [i64 count][str created URI]
      case Protocol.ITEM_SAVE_PREFLIGHT_ANSWER -> {
        Services.Documents request = documents;
        Uri folder = saveFolder;
        if (request == null || folder == null || request.count != in.readLong()) return;
        saveFolder = null;
        documents = null;
        boolean save = in.readUnsignedByte() != 0;
        Context context = getContext();
        int asker = pickerNode;
        files.execute(() -> {
          String created = "";
          try {
            if (save) created = Services.createSave(context, request, folder).toString();
          } catch (IOException e) {
            failed(id, e.getMessage());
          }
          answer(asker, Protocol.EVENT_FILES, request.count, created);
        });
      }
      // [i64 count][i32 flags, PICK_DIR_PERSIST], answered as EVENT_FILES [i64 count][str Services.pickedTree's line]
      case Protocol.ITEM_PICK_DIRECTORIES -> {
        documents = new Services.Documents(in.readLong(), 1, null, true, (in.readInt() & Protocol.PICK_DIR_PERSIST) != 0);
        pickerNode = id;
        if (!Services.startFolder(activity(), documents.persist)) answer(Protocol.EVENT_FILES, documents.count, "");
      }
      // ITEM_SENSOR: the request layout Sensors.handle reads.
      case Protocol.ITEM_SENSOR -> engine.sensors(this::activity).handle(in);
      // ITEM_PERMISSION: [i64 id][u8 PERMISSION_* action][str permission name]; answered as the
      // EVENT [i32 node id][u8 EVENT_PERMISSION][i64 id][u8 PERMISSION_* status][u8 settings opened].
      case Protocol.ITEM_PERMISSION -> permissions().handle(in.readLong(), in.readUnsignedByte(),
          Protocol.readString(in), (answered, status, opened) -> event(id, Protocol.EVENT_PERMISSION, out -> {
            out.writeLong(answered);
            out.writeByte(status);
            out.writeBoolean(opened);
          }));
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
      case Protocol.ITEM_AUDIO -> engine.audio().command(surface, isShown(), in);
      // ITEM_SPEAK: [i64 call id][u8 op][str text][str lang][str voice][f32 rate][f32 pitch]
      case Protocol.ITEM_SPEAK -> Speaker.handle(this, in.readLong(), in.readUnsignedByte(), Protocol.readString(in),
          Protocol.readString(in), Protocol.readString(in), in.readFloat(), in.readFloat());
      // ITEM_SPEECH: [i64 call id][u8 op][str lang][bool interim]
      case Protocol.ITEM_SPEECH -> Speech.handle(this, in.readLong(), in.readUnsignedByte(), Protocol.readString(in),
          in.readBoolean());
      case Protocol.ITEM_SHADER -> {
        // [i32 element the effect acts on, 0 for this view][u8 role][u8 reads][f32 margin][str fragment shader]
        int owner = in.readInt();
        ShaderNode shader = (ShaderNode) view;
        if (node.effect == null || node.owner != owner) {
          if (node.effect != null) node.effect.detach();
          node.effect = new ShaderEffect(owner == 0 ? root : nodes.get(owner).view, shader, () -> root);
          node.owner = owner;
        }
        shader.role = in.readUnsignedByte();
        shader.reads = in.readUnsignedByte();
        shader.margin = Math.round(in.readFloat() * density());
        shader.program(Protocol.readString(in));
        node.effect.configure();
      }
      case Protocol.ITEM_SHADER_TRANSITION -> {
        // [u8 running][u8 backwards]. A start snapshots the content before the rest of its batch
        // changes it and runs once the batch is applied; an end takes the shader off.
        ShaderNode shader = (ShaderNode) view;
        shader.running = in.readUnsignedByte() != 0;
        shader.backwards = in.readUnsignedByte() != 0;
        if (shader.running) {
          node.effect.start();
          transitions.add(node.effect);
        } else {
          node.effect.configure();
        }
      }
      // No body: the content the shader reads changed.
      case Protocol.ITEM_SHADER_INPUT -> node.effect.dirty();
      case Protocol.ITEM_SCROLL_CONFIG -> pane(id, node, Scrolling.Config.read(in));
      case Protocol.ITEM_SCROLL_CONTENT -> {
        // [f32 width][f32 height] in points
        float density = density();
        int width = Math.round(in.readFloat() * density), height = Math.round(in.readFloat() * density);
        node.content.setMinimumWidth(width);
        node.content.setMinimumHeight(height);
        node.content.setLayoutParams(new FrameLayout.LayoutParams(width, height));
      }
      // [f32 x][f32 y][u8 animated] in points; a multiline text field scrolls to y at once
      case Protocol.ITEM_SCROLL_TO -> {
        if (node.field != null) ((InputField) node.field).scrollToPoints(in.readFloat(), in.readFloat());
        else node.scroller.scrollToPoints(in.readFloat(), in.readFloat(), in.readUnsignedByte() != 0);
      }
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
        // ...then, optionally, [i32 n][n x (str prop, u8 colour)][i32 n][n x i32 animated value]:
        // props that follow animated values
        if (in.available() > 0) {
          node.bound = new Embedded.Bound(in.readInt());
          for (int i = 0; i < node.bound.names.length; i++) {
            node.bound.names[i] = Protocol.readString(in);
            node.bound.colors[i] = in.readUnsignedByte() != 0;
          }
          bind(id, in);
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
        // [str command][str arguments, JSON]; on a video, VideoPictureInPicture.EVENT's commands
        // go to picture-in-picture.
        String command = Protocol.readString(in);
        Object arguments = Embedded.parse(Protocol.readString(in));
        if (node.video != null && VideoPictureInPicture.EVENT.equals(command)) pictureInPicture.command(node.video, arguments);
        else if (node.embedded != null) node.embedded.command(command, arguments);
      }
      case Protocol.ITEM_ANIMATION -> {
        // Animator ops, each as Animator.readOp reads it, to the end of the body.
        while (in.available() > 0) animator.apply(Animator.readOp(in));
        showAnimations();
      }
      case Protocol.ITEM_SCREEN -> screen(id, node, in);
      case Protocol.ITEM_ALERT -> alert(id, in);
      // No body: the screen stays on while any id holds it.
      case Protocol.ITEM_KEEP_AWAKE -> {
        displayHolds.add(id);
        setKeepScreenOn(true);
      }
      case Protocol.ITEM_RELEASE_AWAKE -> {
        displayHolds.remove(id);
        setKeepScreenOn(!displayHolds.isEmpty());
      }
      default -> Log.w(TAG, "unhandled item op " + op);
    }
  }

  /**
   * ITEM_ALERT: [str title][str message][i32 n][n x (str label, u8 style: 0, ALERT_CANCEL or
   * ALERT_DESTRUCTIVE)]. Up to three actions are the dialog's buttons, more its list rows. The
   * choice goes back as EVENT_ALERT [i32 action index]; a dialog cancelled answers its cancel
   * action, or -1 without one.
   */
  private void alert(int id, DataInputStream in) throws IOException {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(Protocol.readString(in));
    String message = Protocol.readString(in);
    String[] labels = new String[in.readInt()];
    int[] styles = new int[labels.length];
    int[] chosen = {-1};
    for (int i = 0; i < labels.length; i++) {
      labels[i] = Protocol.readString(in);
      styles[i] = in.readUnsignedByte();
      if (styles[i] == Protocol.ALERT_CANCEL) chosen[0] = i;
    }
    boolean list = labels.length > 3;
    int[] buttons = Arrays.copyOf(new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
        DialogInterface.BUTTON_NEUTRAL}, list ? 0 : labels.length);
    int[] items = new int[list ? labels.length : 0];
    for (int i = 0; i < items.length; i++) items[i] = i;
    // A dialog shows either a message or list rows.
    if (list) builder.setItems(labels, (shown, row) -> chosen[0] = row);
    else builder.setMessage(message);
    AlertDialog dialog = builder.create();
    for (int i = 0; i < buttons.length; i++) {
      int index = i;
      dialog.setButton(buttons[i], labels[i], (shown, which) -> chosen[0] = index);
    }
    dialog.setOnDismissListener(closed -> {
      alerts.remove(id);
      event(id, Protocol.EVENT_ALERT, out -> out.writeInt(chosen[0]));
    });
    alerts.put(id, new TestAgent.Alert(dialog, buttons, items));
    dialog.show();
    for (int i = 0; i < buttons.length; i++) {
      if (styles[i] == Protocol.ALERT_DESTRUCTIVE) dialog.getButton(buttons[i]).setTextColor(Color.RED);
    }
  }

  private static boolean asked(long events, int code) {
    return (events >>> code & 1) != 0;
  }

  /**
   * Pointer EVENTs (presses, touches, hover): [f32 x][f32 y], points from this view's top left,
   * [u8 modifiers: 1 ctrl, 2 alt, 4 shift, 8 meta][u8 MOUSE_BUTTON_*], then what more follows.
   */
  private void pointer(int id, int code, float x, float y, int mods, int button, Protocol.Body more) {
    float density = density();
    event(id, code, out -> {
      out.writeFloat(x / density);
      out.writeFloat(y / density);
      out.writeByte(mods);
      out.writeByte(button);
      more.write(out);
    });
  }

  /**
   * Sets an element's touch handlers from the events it asked for: EVENT_PRESS (with [i32 UTF-8
   * offset of the pressed character in a text, -1 elsewhere]), EVENT_LONG_PRESS, EVENT_PRESS_DOWN,
   * EVENT_PRESS_UP and EVENT_TOUCH (with [u8 MotionEvent action]), and EVENT_PAN, EVENT_PINCH and
   * EVENT_ROTATION through Gestures. A long press on a selectable text starts a text selection instead.
   * An element whose pointer events pass touches on (NONE, BOX_NONE) takes none itself, so that
   * they reach what lies beneath.
   */
  private void listen(int id, Node node) {
    View view = node.view;
    // A canvas's parts take their actions to the engine when it asked for them, else they press.
    if (node.canvas != null) node.canvas.handlesActions = asked(node.events, Protocol.EVENT_ACCESSIBILITY_ACTION);
    boolean self = node.pointerEvents != Protocol.POINTER_EVENTS_NONE && node.pointerEvents != Protocol.POINTER_EVENTS_BOX_NONE;
    long events = self ? node.events : 0;
    boolean press = asked(events, Protocol.EVENT_PRESS), longPress = asked(events, Protocol.EVENT_LONG_PRESS);
    boolean touches = (events & (1L << Protocol.EVENT_PRESS_DOWN | 1L << Protocol.EVENT_PRESS_UP | 1L << Protocol.EVENT_TOUCH)) != 0;
    boolean selectable = self && view instanceof TextNode text && text.selectable == Protocol.SELECTABLE_ON;
    Gestures gestures = (events & (1L << Protocol.EVENT_PAN | 1L << Protocol.EVENT_PINCH | 1L << Protocol.EVENT_ROTATION)) != 0
        ? new Gestures(id, events) : null;
    view.setOnClickListener(!press ? null : v -> pointer(id, Protocol.EVENT_PRESS, touchX, touchY, touchMods, touchButton,
        out -> out.writeInt(v instanceof TextNode text ? text.pressedIndex() : -1)));
    view.setOnLongClickListener(selectable ? v -> selectWord() : !longPress ? null : v -> {
      pointer(id, Protocol.EVENT_LONG_PRESS, touchX, touchY, touchMods, touchButton, out -> {});
      return true;
    });
    view.setOnTouchListener(!touches && gestures == null ? null : (v, e) -> {
      if (gestures != null) gestures.touch(v, e);
      int action = e.getActionMasked();
      int mods = Mouse.modifiers(e.getMetaState()), button = Mouse.button(e.getButtonState());
      if (action == MotionEvent.ACTION_DOWN && asked(node.events, Protocol.EVENT_PRESS_DOWN)) {
        pointer(id, Protocol.EVENT_PRESS_DOWN, touchX, touchY, mods, button, out -> {});
      } else if (action == MotionEvent.ACTION_UP && asked(node.events, Protocol.EVENT_PRESS_UP)) {
        pointer(id, Protocol.EVENT_PRESS_UP, touchX, touchY, mods, button, out -> {});
      }
      if (asked(node.events, Protocol.EVENT_TOUCH)) pointer(id, Protocol.EVENT_TOUCH, touchX, touchY, mods, button, out -> out.writeByte(action));
      return false;
    });
    view.setClickable(press || touches || gestures != null);
    view.setLongClickable(selectable || longPress);
  }

  /**
   * Pan, pinch and rotation on one element, from its touches taken back through its own transform
   * (which the gestures may drive): a pan once the pointers' centre moves past the touch slop, a
   * pinch through ScaleGestureDetector, a rotation once two pointers turn past the touch slop along
   * their circle, each on an element that asked for it. Each feeds the element's Animator bindings
   * and goes to the engine.
   */
  private final class Gestures extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final int id;
    final long events;
    final ScaleGestureDetector pinch = new ScaleGestureDetector(getContext(), this);
    final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    /**
     * Pixels the pointers' centre moved and degrees their first two turned since the touch went
     * down, and the pinch's scale since it began; the last event's centre and angle.
     */
    float movedX, movedY, turned, scale;
    float lastX, lastY, lastAngle;
    boolean panning, rotating, cancelled;

    Gestures(int id, long events) {
      this.id = id;
      this.events = events;
      pinch.setQuickScaleEnabled(false);
    }

    void touch(View view, MotionEvent e) {
      MotionEvent at = MotionEvent.obtain(e);
      at.transform(view.getMatrix());
      int action = at.getActionMasked(), up = action == MotionEvent.ACTION_POINTER_UP ? at.getActionIndex() : -1;
      cancelled = action == MotionEvent.ACTION_CANCEL;
      // The centre of the pointers that stay, and the angle of the first two of them.
      float x = 0, y = 0;
      for (int i = 0; i < at.getPointerCount(); i++) {
        if (i != up) {
          x += at.getX(i);
          y += at.getY(i);
        }
      }
      int count = at.getPointerCount() - (up < 0 ? 0 : 1), a = up == 0 ? 1 : 0, b = up == 0 || up == 1 ? 2 : 1;
      x /= count;
      y /= count;
      float angle = count < 2 ? 0 : (float) Math.toDegrees(Math.atan2(at.getY(b) - at.getY(a), at.getX(b) - at.getX(a)));
      float radius = count < 2 ? 0 : (float) Math.hypot(at.getX(b) - at.getX(a), at.getY(b) - at.getY(a)) / 2;
      if (action == MotionEvent.ACTION_DOWN) {
        movedX = movedY = turned = 0;
      } else if (action == MotionEvent.ACTION_MOVE) {
        movedX += x - lastX;
        movedY += y - lastY;
        if (count >= 2) turned += (float) Math.IEEEremainder(angle - lastAngle, 360);
      }
      lastX = x;
      lastY = y;
      lastAngle = angle;
      boolean ends = action == MotionEvent.ACTION_UP || cancelled;
      if (asked(events, Protocol.EVENT_PAN) && (panning || action == MotionEvent.ACTION_MOVE && Math.hypot(movedX, movedY) > slop)) {
        send(Protocol.EVENT_PAN, phase(panning, ends), movedX, movedY, 0);
        panning = !ends;
      }
      if (asked(events, Protocol.EVENT_ROTATION)
          && (rotating || action == MotionEvent.ACTION_MOVE && count >= 2 && Math.abs(Math.toRadians(turned)) * radius > slop)) {
        send(Protocol.EVENT_ROTATION, phase(rotating, ends || count < 2), 0, 0, turned);
        rotating = !ends && count >= 2;
      }
      if (asked(events, Protocol.EVENT_PINCH)) pinch.onTouchEvent(at);
      at.recycle();
    }

    /** GESTURE_BEGAN, then CHANGED until it ends, or CANCELLED when the touch is taken away. */
    int phase(boolean going, boolean ends) {
      return !going ? Protocol.GESTURE_BEGAN : !ends ? Protocol.GESTURE_CHANGED
          : cancelled ? Protocol.GESTURE_CANCELLED : Protocol.GESTURE_ENDED;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      scale = 1;
      send(Protocol.EVENT_PINCH, Protocol.GESTURE_BEGAN, 0, 0, scale);
      return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      scale *= detector.getScaleFactor();
      send(Protocol.EVENT_PINCH, Protocol.GESTURE_CHANGED, 0, 0, scale);
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      send(Protocol.EVENT_PINCH, phase(true, true), 0, 0, scale);
    }

    /** Moves what the element's gesture bindings drive and tells the engine; x and y in pixels. */
    void send(int kind, int phase, float x, float y, float total) {
      float density = density();
      if (animator.gesture(kind, id, phase, x / density, y / density, total) != null) showAnimations();
      // EVENT_PAN: [u8 GESTURE_*][f32 x][f32 y], points moved; EVENT_PINCH: [u8 GESTURE_*][f32 scale];
      // EVENT_ROTATION: [u8 GESTURE_*][f32 degrees clockwise]; each a total over the gesture
      event(id, kind, out -> {
        out.writeByte(phase);
        if (kind == Protocol.EVENT_PAN) {
          out.writeFloat(x / density);
          out.writeFloat(y / density);
        } else {
          out.writeFloat(total);
        }
      });
    }
  }

  /** Presses at x, y in screen pixels as a finger would, through the window; true when it was taken. */
  private boolean pressAt(float x, float y) {
    View window = getRootView();
    int[] origin = new int[2];
    window.getLocationOnScreen(origin);
    long now = SystemClock.uptimeMillis();
    boolean taken = false;
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      MotionEvent event = MotionEvent.obtain(now, now, action, x - origin[0], y - origin[1], 0);
      taken |= window.dispatchTouchEvent(event);
      event.recycle();
    }
    return taken;
  }

  /**
   * Appends the ids of the elements under x, y (pixels in view) whose asked events pass, outermost
   * first, down the topmost child that takes the point; true when view or one inside it takes it.
   * An element's pointer events (Mouse.reachSelf, reachChildren) may pass the point on beneath.
   */
  private boolean hit(View view, float x, float y, LongPredicate events, List<Integer> out) {
    int index = indexOf(view);
    int mode = index >= 0 ? nodes.valueAt(index).pointerEvents : 0;
    boolean self = Mouse.reachSelf(true, mode, x, y, view.getWidth(), view.getHeight(), null, 1);
    if (self && index >= 0 && events.test(nodes.valueAt(index).events)) out.add(nodes.keyAt(index));
    if (!(view instanceof ViewGroup group) || !Mouse.reachChildren(true, mode, false, x, y, view.getWidth(), view.getHeight())) return self;
    for (int i = group.getChildCount() - 1; i >= 0; i--) {
      View child = group.getChildAt(i);
      float childX = x + group.getScrollX() - child.getLeft(), childY = y + group.getScrollY() - child.getTop();
      if (child.getVisibility() == VISIBLE && childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight()
          && hit(child, childX, childY, events, out)) {
        return true;
      }
    }
    return self;
  }

  /** Selects the word at the last touch across the selectable texts; EVENT_SELECTION_CHANGE follows. */
  private boolean selectWord() {
    if (selection == null) {
      // EVENT_SELECTION_CHANGE on node 0: [str text][f32 x][f32 y][f32 width][f32 height], points
      selection = new Selection(this, root, (text, x, y, width, height) -> {
        float density = density();
        event(0, Protocol.EVENT_SELECTION_CHANGE, out -> {
          Protocol.writeString(out, text);
          for (int value : new int[] {x, y, width, height}) out.writeFloat(value / density);
        });
      });
    }
    if (!selection.selectWordAt(touchX, touchY)) return false;
    selection.showToolbar();
    return true;
  }

  /** A text field whose reports go out as EVENTs on element id. */
  private InputField field(int id) {
    InputField field = new InputField(getContext(), new InputField.Listener() {
      @Override
      public boolean has(int event) {
        Node node = nodes.get(id);
        return node != null && asked(node.events, event);
      }

      @Override
      public boolean keyBinding(KeyEvent event) {
        return NsgoView.this.keyBinding(id, event);
      }

      @Override
      public void blur() {
        NsgoView.this.blur(nodes.get(id).field);
      }

      /** [i64 ix][i32 iy][str text][u8 replace]: see InputField for what each event puts there. */
      @Override
      public void send(int event, long ix, int iy, String text, boolean replace) {
        event(id, event, out -> {
          out.writeLong(ix);
          out.writeInt(iy);
          Protocol.writeString(out, text);
          out.writeBoolean(replace);
        });
      }

      /** EVENT_CARET_MOVE: [f32 x][f32 y][f32 width][f32 height], points in the parent. */
      @Override
      public void caret(float x, float y, float width, float height) {
        event(id, Protocol.EVENT_CARET_MOVE, out -> {
          for (float value : new float[] {x, y, width, height}) out.writeFloat(value);
        });
      }

      /** EVENT_SCROLL: [f32 x][f32 y][f32 max y], points. */
      @Override
      public void scroll(float x, float y, float max) {
        event(id, Protocol.EVENT_SCROLL, out -> {
          out.writeFloat(x);
          out.writeFloat(y);
          out.writeFloat(max);
        });
      }

      /** EVENT_PASTE: [str text][str Protocol.appendPaste* lines]. */
      @Override
      public void paste(String text, String files) {
        event(id, Protocol.EVENT_PASTE, out -> {
          Protocol.writeString(out, text);
          Protocol.writeString(out, files);
        });
      }

      /** EVENT_EDIT_ACTION: [u8 EDIT_* action]. */
      @Override
      public void editAction(int action) {
        event(id, Protocol.EVENT_EDIT_ACTION, out -> out.writeByte(action));
      }
    });
    // EVENT_FOCUS and EVENT_BLUR, with no body.
    field.setOnFocusChangeListener((v, focused) -> event(id, focused ? Protocol.EVENT_FOCUS : Protocol.EVENT_BLUR, out -> {}));
    return field;
  }

  private void blur(View field) {
    field.clearFocus();
    keyboard(field, false);
  }

  private void keyboard(View view, boolean show) {
    InputMethodManager keyboard = getContext().getSystemService(InputMethodManager.class);
    if (show) keyboard.showSoftInput(view, 0);
    else keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
  }

  /** Android input type class and variation of a Protocol.KEYBOARD_* code. */
  static int inputType(int keyboardType, boolean secure) {
    int type = switch (keyboardType) {
      case Protocol.KEYBOARD_EMAIL -> InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
      case Protocol.KEYBOARD_NUMBER -> InputType.TYPE_CLASS_NUMBER;
      case Protocol.KEYBOARD_DECIMAL -> InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
      case Protocol.KEYBOARD_PHONE -> InputType.TYPE_CLASS_PHONE;
      case Protocol.KEYBOARD_URL -> InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
      default -> InputType.TYPE_CLASS_TEXT;
    };
    if (!secure) return type;
    return (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER ? type | InputType.TYPE_NUMBER_VARIATION_PASSWORD
        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
  }

  /**
   * A key chord bound on element id (ITEM_KEYMAP) goes out as EVENT_KEY [i32 Android key code]
   * [u8 modifiers] when pressed, and is consumed; a null event is the keyboard's action key, Enter.
   */
  private boolean keyBinding(int id, KeyEvent event) {
    int code = event != null ? event.getKeyCode() : KeyEvent.KEYCODE_ENTER;
    int mods = event != null ? Mouse.modifiers(event.getMetaState()) : 0;
    int[] keys = keymaps.get(id, new int[0]);
    for (int key : keys) {
      if (key != (code << 4 | mods)) continue;
      if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
        event(id, Protocol.EVENT_KEY, out -> {
          out.writeInt(code);
          out.writeByte(mods);
        });
      }
      return true;
    }
    return false;
  }

  /** Shows a node's look, with its animated values and keyframes over it. */
  private void show(Node node) {
    Look look = node.animated != null ? node.look.animated(node.animated, density()) : node.look;
    if (node.keyframes != null) look = node.keyframes.apply(look, node.progress, node.iteration);
    if (node.from != null) look = Look.mix(node.from, look, node.mixed, node.mixes);
    // The parent's child perspective is the camera distance of a child that sets none.
    Node parent = look.cameraDistance == 0 && node.view.getParent() instanceof Group group ? nodeOf(group) : null;
    if (parent != null && parent.look.childPerspective > 0) {
      look = look.copy();
      look.cameraDistance = parent.look.childPerspective;
    }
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
    // Animated values bound to a canvas's patchable slots, or to a native element's props.
    animator.changedCanvases((id, values) -> {
      Node node = nodes.get(id);
      if (node != null && node.canvas != null) node.canvas.patch(values.nums, values.colors);
      else if (node != null && node.embedded != null && node.bound != null) node.embedded.animate(node.bound, values.nums, values.colors);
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

  /** Whether a node's frame, keyframes or style transition still move. */
  private boolean moving() {
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.valueAt(i);
      if (node.motion != null || node.keyframes != null && node.progress < 1 || node.from != null) return true;
    }
    return false;
  }

  /** The view's key bindings for a shortcut chord. */
  boolean keyBindingShortcut(KeyEvent event) {
    return keyBinding(0, event);
  }

  /** Runs r once the engine has answered every PHYSICAL_KEY sent so far. */
  void whenKeysIdle(Runnable r) {
    if (keysAnswered >= keysSent) r.run();
    else keysIdle.add(r);
  }

  /** EVENT_BACK_STARTED: [f32 progress 0..1], as the back gesture starts and as it moves. */
  void backStarted(float progress) {
    if (inputGate.allowInput()) event(0, Protocol.EVENT_BACK_STARTED, out -> out.writeFloat(progress));
  }

  void backProgressed(float progress) {
    backStarted(progress);
  }

  void backCancelled() {
    if (inputGate.allowInput()) event(0, Protocol.EVENT_BACK_CANCELLED, out -> {});
  }

  void backInvoked() {
    back();
  }

  /**
   * The system back as EVENT_BACK; the engine answers ITEM_BACK_UNHANDLED when nothing took it.
   * While a test isolates the view, only its scripted back goes through.
   */
  void back() {
    if (inputGate.allowInput()) event(0, Protocol.EVENT_BACK, out -> {});
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (!inputGate.allowInput()) return true;
    touchX = event.getX();
    touchY = event.getY();
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      touchMods = Mouse.modifiers(event.getMetaState());
      touchButton = Mouse.button(event.getButtonState());
    }
    // A touch outside the selection's handles ends it.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && selection != null && !selection.isEmpty()
        && !selection.onHandle(touchX, touchY)) {
      selection.clear();
    }
    boolean mouseTook = mouse.touch(event);
    return super.dispatchTouchEvent(event) || mouseTook;
  }

  @Override
  protected boolean dispatchHoverEvent(MotionEvent event) {
    boolean mouseTook = mouse.hover(event);
    return super.dispatchHoverEvent(event) || mouseTook;
  }

  /** Hover and wheel: the wheel goes to the innermost element under the pointer that asked for EVENT_WHEEL. */
  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    if (!inputGate.allowInput()) return true;
    if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) return super.dispatchGenericMotionEvent(event);
    ArrayList<Integer> under = new ArrayList<>();
    float x = event.getX(), y = event.getY(), density = density();
    hit(root, x - root.getLeft(), y - root.getTop(), events -> asked(events, Protocol.EVENT_WHEEL), under);
    if (under.isEmpty()) return super.dispatchGenericMotionEvent(event);
    int node = under.get(under.size() - 1);
    int[] at = new int[2], self = new int[2];
    nodes.get(node).view.getLocationInWindow(at);
    getLocationInWindow(self);
    wheel.scroll(node, event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER || event.isFromSource(InputDevice.SOURCE_TOUCHPAD),
        event.getAxisValue(MotionEvent.AXIS_HSCROLL), event.getAxisValue(MotionEvent.AXIS_VSCROLL), (x + self[0] - at[0]) / density,
        (y + self[1] - at[1]) / density, x / density, y / density, Mouse.modifiers(event.getMetaState()), event.getEventTime());
    removeCallbacks(wheelEnd);
    postDelayed(wheelEnd, WheelScroll.IDLE_MS);
    return true;
  }

  /**
   * Keys go to the engine as PHYSICAL_KEY: [i32 sequence][u8 action: 0 down, 1 up][i32 Android key
   * code][i32 character, 0 for none][u8 modifiers], and on to the focused view; a bound Ctrl chord
   * goes only to its binding.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (!inputGate.allowInput()) return true;
    mouse.keyEvent(event);
    if (event.isCtrlPressed() && keyBindingShortcut(event)) return true;
    int sequence = ++keysSent;
    write(Protocol.PHYSICAL_KEY, frame(out -> {
      out.writeInt(sequence);
      out.writeByte(event.getAction());
      out.writeInt(event.getKeyCode());
      out.writeInt(event.getUnicodeChar());
      out.writeByte(Mouse.modifiers(event.getMetaState()));
    }));
    return super.dispatchKeyEvent(event);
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

      /**
       * The canvases and texts in a zooming pane re-rasterise at the zoom's half step times their
       * own scale, so that they stay sharp; zoomed out, a canvas paints at the zoom's fraction.
       */
      @Override
      public void zoomChanged(float zoom) {
        float step = RasterScale.step(zoom);
        for (int i = 0; i < nodes.size(); i++) {
          View view = nodes.valueAt(i).view;
          if (!within(view, node.content)) continue;
          float scale = Math.max(RasterScale.combine(step, view.getScaleX()), RasterScale.combine(step, view.getScaleY()));
          if (view instanceof CanvasNode canvas) {
            canvas.setRasterScale(scale);
            canvas.setResolution(zoom, true);
          } else if (view instanceof TextNode text) text.setRasterScale(scale);
        }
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
    mouse.refresh();
    for (View up = node.view; up != null; up = up.getParent() instanceof View parent ? parent : null) {
      Node screen = nodeOf(up);
      if (screen != null && screen.header != null) {
        screen.header.follow(y);
        break;
      }
    }
    stick(node);
  }

  /** Keeps the focused view clear of the keyboard's top, in window pixels, in each vertical pane holding it. */
  private void keepClear(int keyboardTop) {
    View focused = findFocus();
    for (int i = 0; i < nodes.size(); i++) {
      if (!(nodes.valueAt(i).scroller instanceof Scrolling.VScroll pane)) continue;
      pane.d.keepClear(within(focused, pane) ? focused : null, keyboardTop);
    }
  }

  /** Whether view is outer or lies inside it. */
  private static boolean within(View view, View outer) {
    for (View up = view; up != null; up = up.getParent() instanceof View parent ? parent : null) {
      if (up == outer) return true;
    }
    return false;
  }

  /** Moves a scroll element's sticky cells to where they stick at its offset, raised over the later cells while stuck. */
  private void stick(Node node) {
    float at = node.scroller.offsetY() + node.scroll.headerInset, density = density();
    for (Sticky cell : node.sticky) {
      Node stuck = nodes.get(cell.id());
      if (stuck == null) continue;
      float shift = ScrollPhysics.stickyShift(cell.start(), cell.end(), at, Double.NaN, 0) * density;
      stuck.view.setTranslationY(shift);
      stuck.view.setTranslationZ(shift != 0 ? 1 : 0);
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
    WebNode web = null;
    VideoNode video = null;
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
        // An overlay's canvases share the first view's images, which CANVAS_IMAGE completes there.
        canvas.pictures = (first != null ? first : this).canvasImages;
        canvas.spoken = spoken;
        // A part's action: EVENT_ACCESSIBILITY_ACTION [str part id][str action][f32 value][u8 has value].
        canvas.actionListener = (part, action, value, hasValue) -> {
          event(id, Protocol.EVENT_ACCESSIBILITY_ACTION, out -> {
            Protocol.writeString(out, part);
            Protocol.writeString(out, action);
            out.writeFloat(value);
            out.writeBoolean(hasValue);
          });
          return true;
        };
        canvas.presser = this::pressAt;
        yield canvas;
      }
      case Protocol.KIND_IMAGE -> new ImageNode(getContext());
      // A text field, in the ScrollHost that scrolls it when it is multiline.
      case Protocol.KIND_INPUT -> {
        InputField field = field(id);
        InputField.ScrollHost host = new InputField.ScrollHost(getContext(), field);
        host.addView(field);
        field.setHost(host);
        yield host;
      }
      case Protocol.KIND_SHADER -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) yield null;
        ShaderNode shader = new ShaderNode(getContext());
        // EVENT_ERROR: [str why]
        shader.unavailable = why -> event(id, Protocol.EVENT_ERROR, out -> Protocol.writeString(out, why));
        yield shader;
      }
      case Protocol.KIND_WEB -> {
        web = new WebNode(getContext(), webReporter(id));
        if (appearance != null) web.appearance(appearance[0], appearance[1]);
        yield web.view;
      }
      // The video sits in a container: a TextureView takes no background, and picture-in-picture
      // moves it out of its parent and back.
      case Protocol.KIND_VIDEO -> {
        Group frame = new Group(getContext());
        frame.addView(video = new VideoNode(getContext(), new Handler(Looper.getMainLooper()), videoReporter(id)),
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        yield frame;
      }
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
    if (view instanceof InputField.ScrollHost host) node.field = (InputField) host.getChildAt(0);
    node.web = web;
    node.video = video;
    nodes.put(id, node);
    if (kind == Protocol.KIND_SCROLL) {
      node.content = new Group(getContext());
      node.content.backdropHost = backdrops;
      pane(id, node, new Scrolling.Config());
    }
  }

  /**
   * A web element's reports, as EVENTs on its id. A navigation travels as [str url][str title]
   * [u8 loading][u8 can go back][u8 can go forward].
   */
  private WebNode.Reporter webReporter(int id) {
    return new WebNode.Reporter() {
      // EVENT_LOAD_START, EVENT_LOAD or EVENT_NAVIGATION_STATE_CHANGE: [str data][navigation]
      @Override
      public void report(int what, String data, WebNode.Navigation navigation) {
        event(id, what, out -> {
          Protocol.writeString(out, data);
          navigation(out, navigation);
        });
      }

      // EVENT_ERROR: [str message][navigation][str domain][i32 code]
      @Override
      public void error(String message, WebNode.Navigation navigation, String domain, int code) {
        event(id, Protocol.EVENT_ERROR, out -> {
          Protocol.writeString(out, message);
          navigation(out, navigation);
          Protocol.writeString(out, domain);
          out.writeInt(code);
        });
      }

      // EVENT_MESSAGE: [str body][str page URL]
      @Override
      public void message(String body, String pageUrl) {
        event(id, Protocol.EVENT_MESSAGE, out -> {
          Protocol.writeString(out, body);
          Protocol.writeString(out, pageUrl);
        });
      }

      // EVENT_DOWNLOAD: [str JSON state]
      @Override
      public void download(String payload) {
        event(id, Protocol.EVENT_DOWNLOAD, out -> Protocol.writeString(out, payload));
      }

      @Override
      public void askPermissions(String[] permissions, Consumer<Boolean> granted) {
        Activity activity = activity();
        if (activity == null) {
          granted.accept(false);
          return;
        }
        webAsks.add(granted);
        activity.requestPermissions(permissions, WEB_PERMISSION_REQUEST);
      }
    };
  }

  private static void navigation(DataOutputStream out, WebNode.Navigation navigation) throws IOException {
    Protocol.writeString(out, navigation.url);
    Protocol.writeString(out, navigation.title);
    out.writeByte(navigation.loading ? 1 : 0);
    out.writeByte(navigation.canGoBack ? 1 : 0);
    out.writeByte(navigation.canGoForward ? 1 : 0);
  }

  /** The answer to web pages' capture prompt; each page checks the grants again itself. */
  void webPermissions(boolean granted) {
    List<Consumer<Boolean>> asks = new ArrayList<>(webAsks);
    webAsks.clear();
    for (Consumer<Boolean> ask : asks) ask.accept(granted);
  }

  /** A video element's reports, as EVENTs on its id, for the events it asked for. */
  private VideoNode.Reporter videoReporter(int id) {
    return new VideoNode.Reporter() {
      @Override
      public boolean wants(int type) {
        Node node = nodes.get(id);
        return node != null && asked(node.events, type);
      }

      // [str text][i64 position ms][i64 duration ms][i32 width][i32 height][u8 code][u8 flag]
      @Override
      public void report(int type, String text, long position, long duration, int width, int height, int code, boolean flag) {
        event(id, type, out -> {
          Protocol.writeString(out, text);
          out.writeLong(position);
          out.writeLong(duration);
          out.writeInt(width);
          out.writeInt(height);
          out.writeByte(code);
          out.writeByte(flag ? 1 : 0);
        });
      }

      @Override
      public void pictureInPictureChanged(VideoNode node) {
        pictureInPicture.changed(node);
      }

      // EVENT_NATIVE: [str VideoPictureInPicture.EVENT][str JSON state]
      @Override
      public void pictureInPictureState(String state) {
        if (wants(Protocol.EVENT_NATIVE)) event(id, Protocol.EVENT_NATIVE, out -> {
          Protocol.writeString(out, VideoPictureInPicture.EVENT);
          Protocol.writeString(out, state);
        });
      }
    };
  }

  /** Lets videos play on, or not, while the activity is in the background. */
  public void setBackgroundVideoPlaybackEnabled(boolean enabled) {
    backgroundVideoPlayback = enabled;
  }

  /**
   * The activity went to the background: this surface's streamed tracks pause, and so do videos,
   * unless they may play on or one is in picture-in-picture.
   */
  void background() {
    if (engine != null && engine.audio != null) engine.audio.pauseSurface(surface);
    if (backgroundVideoPlayback || pictureInPicture.isActive()) return;
    for (int i = 0; i < nodes.size(); i++) {
      if (nodes.valueAt(i).video != null) nodes.valueAt(i).video.backgroundPause();
    }
  }

  /**
   * COOKIES: [i32 serial][u8 COOKIES_*][str URL, for ADD and LIST][str Set-Cookie value, for ADD],
   * on the store web views use. The answer is COOKIES_SET [i32 serial][str the URL's cookies,
   * "name=value; ..."], empty after CLEAR.
   */
  private void cookies(DataInputStream in) throws IOException {
    int serial = in.readInt();
    int op = in.readUnsignedByte();
    CookieManager store = CookieManager.getInstance();
    String url = op == Protocol.COOKIES_CLEAR ? "" : Protocol.readString(in);
    if (op == Protocol.COOKIES_ADD) store.setCookie(url, Protocol.readString(in));
    if (op == Protocol.COOKIES_CLEAR) store.removeAllCookies(null);
    store.flush();
    String list = url.isEmpty() ? "" : Objects.toString(store.getCookie(url), "");
    write(Protocol.COOKIES_SET, frame(out -> {
      out.writeInt(serial);
      Protocol.writeString(out, list);
    }));
  }

  /** Redraws every canvas, as after an image it drew arrived. */
  void redrawCanvases() {
    for (int i = 0; i < nodes.size(); i++) {
      if (nodes.valueAt(i).canvas != null) nodes.valueAt(i).canvas.invalidate();
    }
    if (overlays != null) overlays.redrawCanvases();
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
    int id = in.readInt();
    Node node = holder(id).nodes.get(id);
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
    int id = in.readInt();
    Node node = holder(id).nodes.get(id);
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

  /**
   * The view whose elements hold id: this one, else the open overlay window's that holds it (one
   * engine's element ids are one space across its surfaces); this one when none does.
   */
  private NsgoView holder(int id) {
    NsgoView window = holds(id) || overlays == null ? null : overlays.holder(id);
    return window == null ? this : window;
  }

  boolean holds(int id) {
    return nodes.get(id) != null;
  }

  private void delete(int id, Node node) {
    if (node.effect != null) node.effect.detach();
    if (node.view instanceof ShaderNode shader) shader.release();
    if (node.web != null) node.web.destroy();
    if (node.video != null) node.video.destroy();
    detach(node.view);
    if (node.layout != 0) engine.text.hide(surface, node.layout);
    if (node.scroller != null) node.scroller.detach();
    if (node.embedded != null) node.embedded.destroy();
    animator.forget(id);
    nodes.remove(id);
    keymaps.remove(id);
    mouse.forget(id);
    wheel.cancel(id);
  }

  /** Removes view from its parent, if it has one. */
  static void detach(View view) {
    if (view.getParent() instanceof ViewGroup parent) parent.removeView(view);
  }

  private Node nodeOf(View view) {
    int index = indexOf(view);
    return index >= 0 ? nodes.valueAt(index) : null;
  }

  private int indexOf(View view) {
    for (int i = 0; i < nodes.size(); i++) {
      if (nodes.valueAt(i).view == view) return i;
    }
    return -1;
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
   * ITEM_VIEW_STYLE's optional fields after the BackdropMath spec (flags 0 and blur 0 for none):
   * [f32 outline width][f32 outline offset][i32 outline colour][u8 outline style][u8 n][n shadows:
   * f32 dx, dy, blur, spread, i32 colour, u8 inset][u8 TRANSITION_* bits][i32 duration ms]. Lengths
   * in points, colours RGBA. The change then plays from the look shown before it to the new one.
   */
  private void decoration(Node node, Look shown, DataInputStream in) throws IOException {
    Look look = node.look;
    look.outline = null;
    look.shadows = new Look.Shadow[0];
    node.from = null;
    if (in.available() == 0) return;
    float density = density();
    look.outline = new Look.Outline();
    look.outline.width = in.readFloat() * density;
    look.outline.offset = in.readFloat() * density;
    look.outline.color = Text.argb(in.readInt());
    look.outline.style = in.readUnsignedByte();
    look.shadows = new Look.Shadow[in.readUnsignedByte()];
    for (int i = 0; i < look.shadows.length; i++) look.shadows[i] = shadow(in, density);
    node.mixes = in.readUnsignedByte();
    node.mixLength = in.readInt();
    if (node.mixes == 0 || node.mixLength <= 0 || shown == null) return;
    node.from = shown;
    node.mixStart = frameTime();
    node.mixed = 0;
    showAnimations();
  }

  /** A shadow: [f32 dx][f32 dy][f32 blur][f32 spread][i32 colour][u8 inset], lengths in points. */
  private static Look.Shadow shadow(DataInputStream in, float density) throws IOException {
    Look.Shadow shadow = new Look.Shadow();
    shadow.dx = in.readFloat() * density;
    shadow.dy = in.readFloat() * density;
    shadow.blur = in.readFloat() * density;
    shadow.spread = in.readFloat() * density;
    shadow.color = Text.argb(in.readInt());
    shadow.inset = in.readUnsignedByte() != 0;
    return shadow;
  }

  /**
   * ITEM_VIEW_PROPS: [f32 opacity][f32 translate x][f32 translate y][f32 scale x][f32 scale y]
   * [f32 rotation][f32 rotation x][f32 rotation y][f32 origin x][f32 origin y][u8 backface hidden]
   * [f32 blur][u8 blend][u8 has colour matrix][20 x f32 colour matrix], then [str testID], then the
   * optional fields the case reads. Lengths in points, angles in degrees.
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
   * value, i32 RGBA colour)], one per slot. Bind: [i32 n][n x i32 animated value], one per slot,
   * whose values then patch the slots as they change; none unbinds.
   */
  private void canvas(int id, CanvasNode canvas, DataInputStream in) throws IOException {
    int mode = in.readUnsignedByte();
    if (mode == 2) {
      bind(id, in);
      return;
    }
    if (mode == 1) {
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

  /** Binds element id to the animated values [i32 n][n x i32 value id] read from in. */
  private void bind(int id, DataInputStream in) throws IOException {
    int[] values = new int[in.readInt()];
    for (int i = 0; i < values.length; i++) values[i] = in.readInt();
    animator.bindCanvas(id, values);
    showAnimations();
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
  private ClipboardManager clipboard() {
    return getContext().getSystemService(ClipboardManager.class);
  }

  /** EVENT_ERROR [str message] on the node whose op failed; an empty message is no failure. */
  private void failed(int node, String message) {
    if (message != null && !message.isEmpty()) event(node, Protocol.EVENT_ERROR, out -> Protocol.writeString(out, message));
  }

  /** A picker's answer: [i64 request count][str lines], on the node that asked. */
  private void answer(int event, long count, String lines) {
    answer(pickerNode, event, count, lines);
  }

  /** A picker's answer on the given node, which a worker takes from the main thread. */
  private void answer(int node, int event, long count, String lines) {
    event(node, event, out -> {
      out.writeLong(count);
      Protocol.writeString(out, lines);
    });
  }

  /** EVENT_AUTH_SESSION on node 0: [i32 session id][u8 AUTH_REDIRECT or AUTH_ENDED][str a][str b]. */
  void authSessionEvent(long id, int kind, String a, String b) {
    event(0, Protocol.EVENT_AUTH_SESSION, out -> {
      out.writeInt((int) id);
      out.writeByte(kind);
      Protocol.writeString(out, a);
      Protocol.writeString(out, b);
    });
  }

  /** EVENT_SHARED on node 0: [str JSON array of the shared texts and files]. */
  void receiveShare(String json) {
    event(0, Protocol.EVENT_SHARED, out -> Protocol.writeString(out, json));
  }

  /**
   * An intent that opened the activity: a sign-in redirect, a share, a notification tap (its id in
   * Notifications.EXTRA) or a widget or live-update tap (a URL as data).
   */
  void intent(Intent intent) {
    String action = intent.getAction();
    if (Intent.ACTION_VIEW.equals(action) && AuthSession.redirect(this, intent.getDataString())) return;
    String notification = intent.getStringExtra(Notifications.EXTRA);
    if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      IncomingShare.receive(getContext(), this, intent, intent.getType());
    } else if (notification != null) {
      event(0, Protocol.EVENT_NOTIFICATION_PRESS, out -> Protocol.writeString(out, notification));
    } else if (intent.getData() != null) {
      event(0, Protocol.EVENT_OPEN_URL, out -> Protocol.writeString(out, intent.getDataString()));
    }
  }

  private void takePhoto() {
    try {
      photo = Services.startPhoto(activity());
    } catch (IOException e) {
      failed(pickerNode, e.getMessage());
      answer(Protocol.EVENT_PICK, pick.count, "");
    }
  }

  /** A permission prompt's answer. Codes collide, so each module that may wait gets it and checks its own state. */
  void permissionResult(int request, String[] permissions, int[] grants) {
    boolean granted = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
    if (request == Scanner.PERMISSION_REQUEST) scanPermission(granted);
    if (request == Notifications.PERMISSION_REQUEST && notificationAsker >= 0) {
      notificationPermission(notificationAsker, false);
      notificationAsker = -1;
    }
    if (request == RecordingService.PERMISSION_REQUEST) write(Protocol.RECORDING_REPORT, RecordingService.state(getContext()));
    if (request == Services.CAMERA_PERMISSION_REQUEST && pick != null) {
      if (granted) takePhoto();
      else answer(Protocol.EVENT_PICK, pick.count, "");
    }
    if (request == Sensors.PERMISSION_REQUEST && engine != null) engine.sensors(this::activity).permissionResult();
    if (request == Permissions.PERMISSION_REQUEST && this.permissions != null) this.permissions.permissionResult(permissions, grants);
    if (request == WEB_PERMISSION_REQUEST) webPermissions(granted);
    if (request == Speech.PERMISSION_REQUEST) {
      Speech.permissionResult(this, getContext().checkSelfPermission(Speech.PERMISSION) == PackageManager.PERMISSION_GRANTED);
    }
  }

  /** The result of a picker or the camera (Services' request codes), answered off the main thread. */
  void activityResult(int request, int result, Intent data) {
    if (playUpdates != null) playUpdates.activityResult(request);
    Context context = getContext();
    boolean ok = result == Activity.RESULT_OK && data != null;
    if ((request == Services.PICK_REQUEST || request == Services.PHOTO_REQUEST) && pick != null) {
      Services.Pick asked = pick;
      File taken = photo;
      int asker = pickerNode;
      pick = null;
      photo = null;
      files.execute(() -> {
        List<Uri> uris = List.of();
        try {
          if (request == Services.PICK_REQUEST) uris = ok ? Services.picked(data, asked) : uris;
          else if (result == Activity.RESULT_OK) uris = List.of(Services.photoURI(context, taken));
        } catch (IOException e) {
          failed(asker, e.getMessage());
        }
        answer(asker, Protocol.EVENT_PICK, asked.count, Services.prepare(context, uris, asked));
      });
      return;
    }
    Services.Documents asked = documents;
    if (asked == null || request != asked.request()) return;
    documents = asked.saveName != null ? asked : null;
    Uri picked = ok ? data.getData() : null;
    saveFolder = asked.saveName != null ? picked : null;
    int asker = pickerNode;
    files.execute(() -> {
      String lines = "";
      try {
        if (request == Services.FILES_REQUEST && ok) {
          lines = Services.copyPicked(context, Services.picked(data, asked.limit));
        } else if (request == Services.SAVE_REQUEST && picked != null) {
          Services.save(context, asked.from, picked);
          lines = picked.toString();
        } else if (picked != null) {
          lines = Services.pickedTree(context, picked, asked.persist ? Services.persistTree(context, picked, data) : "");
        }
      } catch (IOException | RuntimeException e) {
        failed(asker, e.getMessage());
      }
      if (asked.saveName != null && !lines.isEmpty()) {
        answer(asker, Protocol.EVENT_SAVE_PREFLIGHT, asked.count, lines);
      } else {
        answer(asker, Protocol.EVENT_FILES, asked.count, lines);
      }
    });
  }

  /**
   * FOLDER: [i32 serial][u8 op][fields], answered as FOLDER_REPLY [i32 serial][str error][body]. By op:
   * LIST [str tree][str directory] -> Services.listFolder's records; READ [str tree][str document]
   * [i64 offset][i32 length] -> [i32 n][n bytes]; OPEN [str tree][str document] -> [i32 handle];
   * READ_HANDLE [i32 handle][i64 offset][i32 length] -> [i32 n][n bytes]; CLOSE [i32 handle];
   * REOPEN [str token] -> Services.reopenTree's fields; RELEASE [str token].
   */
  private void folder(DataInputStream in) throws IOException {
    int serial = in.readInt();
    int op = in.readUnsignedByte();
    Context context = getContext();
    FolderHandles handles = engine.folders();
    files.execute(() -> {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(body);
      String error = "";
      try {
        byte[] read = null;
        switch (op) {
          case Protocol.FOLDER_LIST -> Services.listFolder(context, Protocol.readString(in), Protocol.readString(in), out);
          case Protocol.FOLDER_READ -> read = Services.readDocument(context, Protocol.readString(in), Protocol.readString(in), in.readLong(), in.readInt());
          case Protocol.FOLDER_OPEN -> out.writeInt(handles.open(Protocol.readString(in), Protocol.readString(in)));
          case Protocol.FOLDER_READ_HANDLE -> read = handles.read(in.readInt(), in.readLong(), in.readInt());
          case Protocol.FOLDER_CLOSE -> handles.close(in.readInt());
          case Protocol.FOLDER_REOPEN -> Services.reopenTree(context, Protocol.readString(in), out);
          case Protocol.FOLDER_RELEASE -> Services.releaseTree(context, Protocol.readString(in));
          default -> error = "no folder request " + op;
        }
        if (read != null) {
          out.writeInt(read.length);
          out.write(read);
        }
      } catch (IOException | RuntimeException e) {
        error = String.valueOf(e.getMessage());
        body.reset();
      }
      String failure = error;
      write(Protocol.FOLDER_REPLY, frame(reply -> {
        reply.writeInt(serial);
        Protocol.writeString(reply, failure);
        body.writeTo(reply);
      }));
    });
  }

  /** This view's runtime-permission bridge, over the app's manifest, grants and prompts. */
  private Permissions permissions() {
    if (permissions == null) permissions = new Permissions(new Permissions.Host() {
      @Override public int sdkInt() {
        return Build.VERSION.SDK_INT;
      }

      @Override public boolean granted(String name) {
        return getContext().checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
      }

      @Override public boolean declared(String name) {
        try {
          String[] names = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
              PackageManager.GET_PERMISSIONS).requestedPermissions;
          return names != null && Arrays.asList(names).contains(name);
        } catch (PackageManager.NameNotFoundException e) {
          return false;
        }
      }

      @Override public boolean asked(String permission) {
        return getContext().getSharedPreferences(Permissions.PREFS, Context.MODE_PRIVATE).getBoolean(permission, false);
      }

      @Override public void markAsked(String permission) {
        getContext().getSharedPreferences(Permissions.PREFS, Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply();
      }

      @Override public boolean request(String[] names) {
        Activity activity = activity();
        if (activity == null) return false;
        activity.requestPermissions(names, Permissions.PERMISSION_REQUEST);
        return true;
      }

      @Override public boolean openSettings() {
        try {
          getContext().startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
              Uri.parse("package:" + getContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          return true;
        } catch (RuntimeException e) {
          return false;
        }
      }

      @Override public void warn(String line) {
        Log.w(TAG, line);
      }
    });
    return permissions;
  }
}
