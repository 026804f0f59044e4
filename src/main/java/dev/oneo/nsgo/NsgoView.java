/*
 * The view that shows one engine surface. It owns or shares an NsgoEngine, sends the engine what it
 * needs to begin (START, then ENVIRONMENT with the surface's size, density and locale), and
 * dispatches every inbound message to the module that serves it. It is also the embedding app's
 * API: host functions by name, a URL handler and an error listener, all through Host.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
  /** Folder requests and picked-file copies run here, off the main thread. */
  private static final ExecutorService files = Executors.newCachedThreadPool();
  /** The picker or camera request waiting for an activity result, and the node it answers. */
  private int pickerNode;
  private Services.Pick pick;
  private File photo;
  private Services.Documents documents;
  /** The folder picked for a save preflight, until the engine answers it. */
  private Uri saveFolder;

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

  Activity activity() {
    return getContext() instanceof Activity activity ? activity : null;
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
    AuthSession.dispose(this);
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
      // Secrets reads the request later, on its worker: it gets a copy of its own.
      case Protocol.SECRET -> Secrets.answer(getContext(), new DataInputStream(new ByteArrayInputStream(in.readAllBytes())),
          reply -> write(Protocol.SECRET_REPLY, reply));
      case Protocol.FOLDER -> folder(in);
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
        files.execute(() -> {
          String created = "";
          try {
            if (save) created = Services.createSave(context, request, folder).toString();
          } catch (IOException e) {
            failed(id, e.getMessage());
          }
          answer(Protocol.EVENT_FILES, request.count, created);
        });
      }
      // [i64 count][i32 flags, PICK_DIR_PERSIST], answered as EVENT_FILES [i64 count][str Services.pickedTree's line]
      case Protocol.ITEM_PICK_DIRECTORIES -> {
        documents = new Services.Documents(in.readLong(), 1, null, true, (in.readInt() & Protocol.PICK_DIR_PERSIST) != 0);
        pickerNode = id;
        if (!Services.startFolder(activity(), documents.persist)) answer(Protocol.EVENT_FILES, documents.count, "");
      }
      default -> Log.w(TAG, "unhandled item op " + op);
    }
  }

  private ClipboardManager clipboard() {
    return getContext().getSystemService(ClipboardManager.class);
  }

  /** EVENT: [i32 node id][u8 event][fields]. */
  void event(int node, int event, Protocol.Body fields) {
    write(Protocol.EVENT, frame(out -> {
      out.writeInt(node);
      out.writeByte(event);
      fields.write(out);
    }));
  }

  /** EVENT_ERROR [str message] on the node whose op failed; an empty message is no failure. */
  private void failed(int node, String message) {
    if (message != null && !message.isEmpty()) event(node, Protocol.EVENT_ERROR, out -> Protocol.writeString(out, message));
  }

  /** A picker's answer: [i64 request count][str lines], on the node that asked. */
  private void answer(int event, long count, String lines) {
    event(pickerNode, event, out -> {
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

  /** An intent the activity received: a sign-in redirect, or a share. */
  void intent(Intent intent) {
    String action = intent.getAction();
    if (Intent.ACTION_VIEW.equals(action) && AuthSession.redirect(this, intent.getDataString())) return;
    if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      IncomingShare.receive(getContext(), this, intent, intent.getType());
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

  void permissionResult(int request, String[] permissions, int[] grants) {
    if (request != Services.CAMERA_PERMISSION_REQUEST || pick == null) return;
    if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) takePhoto();
    else answer(Protocol.EVENT_PICK, pick.count, "");
  }

  /** The result of a picker or the camera (Services' request codes), answered off the main thread. */
  void activityResult(int request, int result, Intent data) {
    Context context = getContext();
    boolean ok = result == Activity.RESULT_OK && data != null;
    if ((request == Services.PICK_REQUEST || request == Services.PHOTO_REQUEST) && pick != null) {
      Services.Pick asked = pick;
      File taken = photo;
      pick = null;
      photo = null;
      files.execute(() -> {
        List<Uri> uris = List.of();
        try {
          if (request == Services.PICK_REQUEST) uris = ok ? Services.picked(data, asked) : uris;
          else if (result == Activity.RESULT_OK) uris = List.of(Services.photoURI(context, taken));
        } catch (IOException e) {
          failed(pickerNode, e.getMessage());
        }
        answer(Protocol.EVENT_PICK, asked.count, Services.prepare(context, uris, asked));
      });
      return;
    }
    Services.Documents asked = documents;
    if (asked == null || request != asked.request()) return;
    documents = asked.saveName != null ? asked : null;
    Uri picked = ok ? data.getData() : null;
    saveFolder = asked.saveName != null ? picked : null;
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
        failed(pickerNode, e.getMessage());
      }
      if (asked.saveName != null && !lines.isEmpty()) {
        answer(Protocol.EVENT_SAVE_PREFLIGHT, asked.count, lines);
      } else {
        answer(Protocol.EVENT_FILES, asked.count, lines);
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
}
