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
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongPredicate;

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
    /** ITEM_EVENTS: the EVENT_* codes the engine asked for, as bits. */
    long events;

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
  private final Host host = new Host(this);
  private final int surface;
  /** The engine's elements by id; id 0 is this view. */
  private final SparseArray<Node> nodes = new SparseArray<>();
  /** The engine's elements are laid out in here. */
  private final Group root;
  /** Localized words for accessibility descriptions, indexed by Protocol.SPOKEN_*. */
  private String[] spoken;
  /** Lets real input through unless a test isolates the view; scripted input passes. */
  final TestInputGate inputGate = new TestInputGate();
  /** The text selection across selectable texts, made by a long press on one. */
  private Selection selection;
  /** ITEM_KEYMAP: the key chords bound on each element (0 for the view), as key code << 4 | modifiers. */
  private final SparseArray<int[]> keymaps = new SparseArray<>();
  /** PHYSICAL_KEY frames sent and the last one EXT_KEY_REPLY answered; what waits for the answers. */
  private int keysSent, keysAnswered;
  private final ArrayList<Runnable> keysIdle = new ArrayList<>();
  /** Where the last touch event was, in this view's pixels. */
  private float touchX, touchY;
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
    super(context);
    surface = 0;
    root = new Group(context);
    root.backdropHost = backdrops;
    addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // Holds the focus when no field has it, so that keys reach it.
    setFocusableInTouchMode(true);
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
      // [i32 sequence of the last PHYSICAL_KEY the engine handled]
      case Protocol.EXT_KEY_REPLY -> {
        keysAnswered = in.readInt();
        if (keysAnswered < keysSent) return;
        ArrayList<Runnable> idle = new ArrayList<>(keysIdle);
        keysIdle.clear();
        for (Runnable run : idle) run.run();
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
      case Protocol.ITEM_EVENTS -> {
        // [i64 bits by EVENT_* code]
        node.events = in.readLong();
        if (node.field == null) listen(id, node);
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
        // [f32 line height, points][str placeholder]
        InputField field = (InputField) node.field;
        float density = density();
        field.configure(in, in.readUnsignedByte(), in.readBoolean(), in.readBoolean(), in.readBoolean(), density);
        field.setLineHeights(Math.round(in.readFloat() * density), Protocol.readString(in));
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
      case Protocol.ITEM_ACCESSIBILITY_FOCUS -> view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
      // [str text]
      case Protocol.ITEM_ANNOUNCE -> announceForAccessibility(Protocol.readString(in));
      default -> Log.w(TAG, "unhandled item op " + op);
    }
  }

  /** EVENT: [i32 node id][u8 event code][body]; node 0 when the event belongs to no node. */
  void event(int node, int code, Protocol.Body body) {
    write(Protocol.EVENT, frame(out -> {
      out.writeInt(node);
      out.writeByte(code);
      body.write(out);
    }));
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
   * EVENT_PRESS_UP and EVENT_TOUCH (with [u8 MotionEvent action]). A long press on a selectable
   * text starts a text selection instead.
   */
  private void listen(int id, Node node) {
    View view = node.view;
    boolean press = asked(node.events, Protocol.EVENT_PRESS), longPress = asked(node.events, Protocol.EVENT_LONG_PRESS);
    boolean touches = (node.events & (1L << Protocol.EVENT_PRESS_DOWN | 1L << Protocol.EVENT_PRESS_UP | 1L << Protocol.EVENT_TOUCH)) != 0;
    boolean selectable = view instanceof TextNode text && text.selectable == Protocol.SELECTABLE_ON;
    view.setOnClickListener(!press ? null : v -> pointer(id, Protocol.EVENT_PRESS, touchX, touchY, 0, 0,
        out -> out.writeInt(v instanceof TextNode text ? text.pressedIndex() : -1)));
    view.setOnLongClickListener(selectable ? v -> selectWord() : !longPress ? null : v -> {
      pointer(id, Protocol.EVENT_LONG_PRESS, touchX, touchY, 0, 0, out -> {});
      return true;
    });
    view.setOnTouchListener(!touches ? null : (v, e) -> {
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
    view.setClickable(press || touches);
    view.setLongClickable(selectable || longPress);
  }

  /**
   * Appends the ids of the elements under x, y (pixels in view) whose asked events pass, outermost
   * first, down the topmost child under the point.
   */
  private void hit(View view, float x, float y, LongPredicate events, List<Integer> out) {
    int index = indexOf(view);
    if (index >= 0 && events.test(nodes.valueAt(index).events)) out.add(nodes.keyAt(index));
    if (!(view instanceof ViewGroup group)) return;
    for (int i = group.getChildCount() - 1; i >= 0; i--) {
      View child = group.getChildAt(i);
      float childX = x + group.getScrollX() - child.getLeft(), childY = y + group.getScrollY() - child.getTop();
      if (child.getVisibility() == VISIBLE && childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight()) {
        hit(child, childX, childY, events, out);
        return;
      }
    }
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
    event(0, Protocol.EVENT_BACK_STARTED, out -> out.writeFloat(progress));
  }

  void backProgressed(float progress) {
    backStarted(progress);
  }

  void backCancelled() {
    event(0, Protocol.EVENT_BACK_CANCELLED, out -> {});
  }

  void backInvoked() {
    back();
  }

  /** The system back as EVENT_BACK; the engine answers ITEM_BACK_UNHANDLED when nothing took it. */
  void back() {
    event(0, Protocol.EVENT_BACK, out -> {});
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (!inputGate.allowInput()) return true;
    touchX = event.getX();
    touchY = event.getY();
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
    wheel.scroll(node, event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER, event.getAxisValue(MotionEvent.AXIS_HSCROLL),
        event.getAxisValue(MotionEvent.AXIS_VSCROLL), (x + self[0] - at[0]) / density, (y + self[1] - at[1]) / density,
        x / density, y / density, Mouse.modifiers(event.getMetaState()), event.getEventTime());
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
      // A text field, in the ScrollHost that scrolls it when it is multiline.
      case Protocol.KIND_INPUT -> {
        InputField field = field(id);
        InputField.ScrollHost host = new InputField.ScrollHost(getContext(), field);
        host.addView(field);
        field.setHost(host);
        yield host;
      }
      default -> null;
    };
    if (view == null) {
      Log.w(TAG, "unknown element kind " + kind);
      return;
    }
    Node node = new Node(kind, view);
    if (view instanceof InputField.ScrollHost host) node.field = (InputField) host.getChildAt(0);
    nodes.put(id, node);
  }

  private void delete(int id, Node node) {
    detach(node.view);
    if (node.layout != 0) engine.text.hide(surface, node.layout);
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
