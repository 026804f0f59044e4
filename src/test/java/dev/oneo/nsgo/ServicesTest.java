package dev.oneo.nsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
  /** Another app's documents: the folder "root" holds the folder "a" and the file "b.txt". */
  public static final class Documents extends ContentProvider {
    static final String TREE = "content://test.documents/tree/root";

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      if (uri.getPath().endsWith("/children")) {
        cursor.newRow().add(Document.COLUMN_DISPLAY_NAME, "a").add(Document.COLUMN_DOCUMENT_ID, "a")
            .add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        cursor.newRow().add(Document.COLUMN_DISPLAY_NAME, "b.txt").add(Document.COLUMN_DOCUMENT_ID, "b.txt")
            .add(Document.COLUMN_MIME_TYPE, "text/plain").add(Document.COLUMN_SIZE, 11L).add(Document.COLUMN_LAST_MODIFIED, 5L);
      } else {
        cursor.newRow().add(Document.COLUMN_DISPLAY_NAME, uri.getLastPathSegment());
      }
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      File file = new File(getContext().getFilesDir(), "documents/" + uri.getLastPathSegment());
      try {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "hello world");
      } catch (IOException e) {
        throw new FileNotFoundException(e.toString());
      }
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
      return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
      return 0;
    }
  }

  @Before
  public void documents() {
    Robolectric.setupContentProvider(Documents.class, "test.documents");
  }

  private static <T> T idleUntil(Supplier<T> value) {
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T found = value.get();
      if (found != null) return found;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("timed out");
  }

  @Test
  public void sharedTextAndFileReachTheEngine() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "sleep 20000");
    engine.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse(Documents.TREE + "/document/b.txt")));
    // EVENT_SHARED (0x66) on node 0: [str JSON]
    String path = engine.await("^< EVENT\\(3\\) len=\\d+ hex=0000000066\\w* \\{\"Text\":\"hi\",\"MIME\":\"text\\\\/plain\"\\},"
        + "\\{\"Path\":\"([^\"]+)\",\"Name\":\"b.txt\",\"MIME\":\"text\\\\/plain\"\\}$").group(1).replace("\\/", "/");
    assertEquals("hello world", Files.readString(new File(path).toPath()));
  }

  @Test
  public void clipboardTextSetThenRead() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT",
        "send BATCH item:ITEM_SET_CLIPBOARD:5{str:\"copied\"} item:ITEM_READ_CLIPBOARD:5{u8:0}", "sleep 20000");
    // EVENT_CLIPBOARD (0x14): [str text][str detail][u8 present]
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=0000000514\\w* \"copied\"$");
  }

  @Test
  public void openFileHandsAFileProviderUriAndRefusesOtherPaths() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.txt");
    Files.writeString(file.toPath(), "file bytes");
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT",
        "send BATCH item:ITEM_OPEN_FILE:5{str:\"" + file + "\" str:\"a.txt\" str:\"text/plain\"}"
            + " item:ITEM_OPEN_FILE:6{str:\"/etc/hostname\" str:\"hostname\" str:\"text/plain\"}",
        "sleep 20000");
    // EVENT_ERROR (0x0f): [str message]
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000060f\\w* \"/etc/hostname is not in the app's storage");
    Intent view = shadowOf(engine.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("dev.oneo.nsgo.nsgo.files", view.getData().getAuthority());
    try (InputStream in = engine.activity.getContentResolver().openInputStream(view.getData())) {
      assertArrayEquals("file bytes".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
    }
    assertNull(shadowOf(engine.activity).getNextStartedActivity());
  }

  @Test
  public void pickedFileIsCopiedAndListed() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT",
        "send BATCH item:ITEM_PICK_FILES:4{i64:9 i32:1 i32:1 str:\"text/plain\"}", "sleep 20000");
    ShadowActivity activity = shadowOf(engine.activity);
    ShadowActivity.IntentForResult started = idleUntil(activity::getNextStartedActivityForResult);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    activity.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(Documents.TREE + "/document/b.txt")));
    // EVENT_FILES (0x3e): [i64 count][str lines of name, type and path]
    String path = engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000043e0000000000000009\\w* \"b.txt\ttext/plain\t(.*)\n\"$").group(1);
    assertEquals("hello world", Files.readString(new File(path).toPath()));
  }

  @Test
  public void folderListingAndHandleReadThroughADocumentsProvider() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT",
        "send FOLDER i32:1 u8:FOLDER_LIST str:\"" + Documents.TREE + "\" str:\"root\"",
        "expect FOLDER_REPLY",
        "send FOLDER i32:2 u8:FOLDER_OPEN str:\"" + Documents.TREE + "\" str:\"b.txt\"",
        "expect FOLDER_REPLY",
        "send FOLDER i32:3 u8:FOLDER_READ_HANDLE i32:1 i64:6 i32:5",
        "sleep 20000");
    // FOLDER_REPLY: [i32 serial][str error][body]; a listing is [i32 n] n x [str name][str id][u8 dir][i64 size][i64 mtime]
    engine.await("^< FOLDER_REPLY\\(13\\) len=\\d+ hex=000000010000000000000002"
        + "00000001610000000161" + "01ffffffffffffffff0000000000000000"
        + "00000005622e74787400000005622e747874" + "00000000000000000b0000000000000005 \"a\" \"a\" \"b.txt\" \"b.txt\"$");
    engine.await("^< FOLDER_REPLY\\(13\\) len=12 hex=000000020000000000000001$");
    engine.await("^< FOLDER_REPLY\\(13\\) len=17 hex=000000030000000000000005776f726c64 \"world\"$");
  }
}
