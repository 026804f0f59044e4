package dev.oneo.nsgo;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The bridge's platform services: the clipboard, opening URLs and files in other apps, sharing,
 * package installation, the photo and document pickers, folder access, camera capture, image
 * preparation and the Play review flow.
 */
final class Services {
    private Services() {}

    /** Read a content or file reference fully into memory. */
    static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) throw new IOException("no stream for " + uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    static final int CLIPBOARD_TEXT = 0;
    static final int CLIPBOARD_HAS_TEXT = 1;
    static final int CLIPBOARD_IMAGE = 2;
    static final int CLIPBOARD_HAS_IMAGE = 3;
    static final int CLIPBOARD_FILES = 4;
    private static final int MAX_CLIPBOARD_IMAGE = 48 << 20;
    static final String CLIP_DIR = "nsgo-clip";

    static void readClipboard(
        Context context,
        ClipboardManager clipboard,
        int request,
        String[] text,
        String[] detail,
        boolean[] present) {
        ClipDescription description =
            clipboard == null ? null : clipboard.getPrimaryClipDescription();
        if (request == CLIPBOARD_HAS_TEXT) {
            present[0] = description != null
                && (description.hasMimeType("text/*")
                || description.hasMimeType("text/uri-list"));
            return;
        }
        if (request == CLIPBOARD_HAS_IMAGE) {
            present[0] = description != null && description.hasMimeType("image/*");
            return;
        }
        ClipData data = clipboard == null ? null : clipboard.getPrimaryClip();
        if (data == null) return;
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < data.getItemCount(); i++) {
            ClipData.Item item = data.getItemAt(i);
            Uri uri = item.getUri();
            if (request == CLIPBOARD_TEXT) {
                CharSequence value = item.coerceToText(context);
                if (value != null) text[0] = value.toString();
                return;
            }
            if (request == CLIPBOARD_FILES && uri != null
                && (ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))) {
                files.append("uri\t").append(uri).append('\n');
            }
            if (request != CLIPBOARD_IMAGE || uri == null) continue;
            String type = context.getContentResolver().getType(uri);
            if (type == null || !type.startsWith("image/")) continue;
            try {
                byte[] bytes = read(context.getContentResolver(), uri);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) {
                    files.setLength(0);
                    files.append("error\tno decoder reads its ").append(type);
                    continue;
                }
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, encoded);
                files.setLength(0);
                if (encoded.size() > MAX_CLIPBOARD_IMAGE) {
                    files.append("toolarge\t").append(encoded.size());
                } else {
                    files.append("image\t").append(bitmap.getWidth()).append('\t')
                        .append(bitmap.getHeight()).append('\t')
                        .append(Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP));
                }
                break;
            } catch (IOException | SecurityException error) {
                files.setLength(0);
                files.append("error\t")
                    .append(String.valueOf(error.getMessage()).replace('\n', ' '));
            }
        }
        detail[0] = files.toString();
    }

    static void setClipboardImage(Context context, ClipboardManager clipboard, byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null || clipboard == null) return;
        File directory = new File(context.getCacheDir(), "nsgo-clip");
        directory.mkdirs();
        File[] previous = directory.listFiles();
        if (previous != null) for (File file : previous) file.delete();
        File file = new File(directory, "image-" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException error) {
            return;
        }
        Uri uri;
        try {
            uri = FileProvider.uri(context, file, file.getName(), "image/png");
        } catch (IOException error) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newUri(context.getContentResolver(), "Image", uri));
    }

    /** Open a URL in whichever app views it. False is failure. */
    static boolean openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException error) {
            return false;
        }
    }

    /**
     * Hand a file to another app as a read-only content grant. A content URI is passed on as it
     * is; a path goes through the app's FileProvider.
     */
    static boolean openFile(
        Context context,
        String path,
        String filename,
        String requestedType,
        String[] failure) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        String type;
        try {
            uri = path.startsWith("content://") ? contentURI(path)
                : FileProvider.uri(context, new File(path), filename, requestedType);
            type = requestedType.isEmpty() ? contentType(context, uri) : requestedType;
            intent.setDataAndType(uri, type);
        } catch (IOException error) {
            failure[0] = error.getMessage();
            return false;
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException error) {
            return false;
        } catch (RuntimeException error) {
            failure[0] = String.valueOf(error.getMessage());
            return false;
        }
    }

    /**
     * Share files (and optional text) through Android's chooser. Returns "" once the chooser is
     * up, or the failure text.
     */
    static String share(Context context, String text, String[] paths, String[] names,
        String[] types) {
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            for (int i = 0; i < paths.length; i++) {
                uris.add(paths[i].startsWith("content://") ? contentURI(paths[i])
                    : FileProvider.uri(context, new File(paths[i]), names[i], types[i]));
                if (types[i].isEmpty()) types[i] = contentType(context, uris.get(i));
            }
        } catch (IOException error) {
            return error.getMessage();
        }
        Intent intent = new Intent(uris.size() > 1
            ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(uris.isEmpty() ? "text/plain" : commonType(types));
        if (!text.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text);
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else if (uris.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (!uris.isEmpty()) {
            ClipData clip = new ClipData(names[0], types,
                new ClipData.Item(uris.get(0)));
            for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof android.app.Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
            return "";
        } catch (RuntimeException error) {
            return String.valueOf(error.getMessage());
        }
    }

    private static Uri contentURI(String uri) throws IOException {
        Uri parsed = Uri.parse(uri);
        if (!ContentResolver.SCHEME_CONTENT.equals(parsed.getScheme())
            || parsed.getAuthority() == null) throw new IOException("shared URI is not a content URI");
        return parsed;
    }

    private static String contentType(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        return type == null || type.isEmpty() ? "application/octet-stream" : type;
    }

    /**
     * Hand an APK to Android's package installer. Returns "" once the install activity is up, an
     * explanation when the manifest lacks the install permission, or the failure text.
     */
    static String installPackage(Context context, String path, String filename) {
        if (!asksFor(context, INSTALL_PERMISSION))
            return "the app's manifest does not ask for "
                + INSTALL_PERMISSION + ": add it to nsgo.yaml's android.permissions, or"
                + " an embedding app's manifest";
        String type = "application/vnd.android.package-archive";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try { intent.setDataAndType(FileProvider.uri(context, new File(path), filename, type), type); }
        catch (IOException error) { return error.getMessage(); }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { context.startActivity(intent); return ""; }
        catch (RuntimeException error) { return String.valueOf(error.getMessage()); }
    }

    private static final String INSTALL_PERMISSION = "android.permission.REQUEST_INSTALL_PACKAGES";

    /** Whether this app's own manifest asks for the named permission. */
    private static boolean asksFor(Context context, String permission) {
        try {
            String[] permissions = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions;
            return permissions != null && Arrays.asList(permissions).contains(permission);
        } catch (PackageManager.NameNotFoundException error) { return false; }
    }

    /**
     * Open the settings page where the user lets this app install packages. Returns whether the
     * settings UI came up.
     */
    static boolean installSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { context.startActivity(intent); return true; }
        catch (RuntimeException error) { return false; }
    }

    /** The narrowest MIME type covering all the given ones: the type, "major/*" or "*&#47;*". */
    private static String commonType(String[] types) {
        String type = types[0];
        for (String candidate : types) {
            if (candidate.equals(type)) continue;
            String prefix = type.substring(0, type.indexOf('/') + 1);
            if (prefix.isEmpty() || !candidate.startsWith(prefix)) return "*/*";
            type = prefix + "*";
        }
        return type;
    }

    /** A request to pick images. */
    static final class Pick {
        final long count;
        final int limit;
        final int maxDimension;
        final float quality;
        final boolean current;

        Pick(long count, int limit, int maxDimension, float quality, boolean current) {
            this.count = count;
            this.limit = Math.max(limit, 1);
            this.maxDimension = maxDimension;
            this.quality = quality;
            this.current = current;
        }
    }

    static final int PICK_REQUEST = 28275;

    /**
     * Start Android's image picker: the photo picker where the platform has it, OPEN_DOCUMENT
     * filtered to images otherwise. Returns whether an activity could come up.
     */
    static boolean startPick(android.app.Activity activity, Pick pick) {
        boolean visualPicker = Build.VERSION.SDK_INT >= 33
            || (Build.VERSION.SDK_INT >= 30
            && android.os.ext.SdkExtensions.getExtensionVersion(30) >= 2);
        Intent intent;
        if (visualPicker) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (pick.limit > 1) intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                Math.min(pick.limit, MediaStore.getPickImagesMaxLimit()));
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pick.limit > 1);
        }
        try { activity.startActivityForResult(intent, PICK_REQUEST); return true; }
        catch (ActivityNotFoundException error) { return false; }
    }

    /** Whether the device has any camera. */
    static boolean hasCamera(Context context) {
        return context.getPackageManager()
            .hasSystemFeature("android.hardware.camera.any");
    }

    static final int CAMERA_PERMISSION_REQUEST = 28280;

    static final String CAMERA_PERMISSION = "android.permission.CAMERA";

    /** Whether the manifest asks for the camera permission and it has not been granted yet. */
    static boolean needsCameraPermission(Context context) {
        if (context.checkSelfPermission(CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED)
            return false;
        try {
            String[] permissions = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions;
            return permissions != null && Arrays.asList(permissions).contains(CAMERA_PERMISSION);
        } catch (PackageManager.NameNotFoundException missing) {
            return false;
        }
    }

    static final String CAMERA_DIR = "nsgo-camera";

    static final int PHOTO_REQUEST = 28279;

    /**
     * Create an empty private JPEG and ask a camera app to write a photo into it through a
     * read/write URI grant. Returns the file the photo will land in.
     */
    static File startPhoto(android.app.Activity activity) throws IOException {
        File directory = new File(activity.getCacheDir(), CAMERA_DIR);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("cannot make " + directory);
        String stamp = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        File file = new File(directory, stamp + ".jpg");
        for (int copy = 2; !file.createNewFile(); copy++)
            file = new File(directory, stamp + "_" + copy + ".jpg");
        Uri output = photoURI(activity, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.setClipData(ClipData.newRawUri("", output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, PHOTO_REQUEST);
            return file;
        } catch (ActivityNotFoundException | SecurityException error) {
            file.delete();
            throw new IOException("no camera app takes photos", error);
        }
    }

    static Uri photoURI(Context context, File file) throws IOException {
        return FileProvider.uri(context, file, file.getName(), "image/jpeg");
    }

    /**
     * The picked items' URIs, at most limit of them: the clip items when there are any, else the
     * single data URI.
     */
    static List<Uri> picked(Intent intent, Pick pick) {
        return picked(intent, pick.limit);
    }

    static List<Uri> picked(Intent intent, int limit) {
        List<Uri> uris = new ArrayList<>();
        if (intent == null) return uris;
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && uris.size() < limit; i++)
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
        } else if (intent.getData() != null) uris.add(intent.getData());
        return uris;
    }

    static final String FILES_DIR = "nsgo-files";

    /** A request for the document UI: opening files, saving a file, or picking a folder. */
    static final class Documents {
        final long count;
        final int limit;
        final String from;
        final boolean folder;
        final boolean persist;
        final String saveName;
        final String saveMime;

        Documents(long count, int limit, String from, boolean folder) {
            this(count, limit, from, folder, false, null, null);
        }

        Documents(long count, int limit, String from, boolean folder, boolean persist) {
            this(count, limit, from, folder, persist, null, null);
        }

        Documents(long count, int limit, String from, boolean folder, String name, String mime) {
            this(count, limit, from, folder, false, name, mime);
        }

        Documents(long count, int limit, String from, boolean folder, boolean persist,
            String name, String mime) {
            this.count = count;
            this.limit = Math.max(limit, 1);
            this.from = from;
            this.folder = folder;
            this.persist = persist;
            saveName = name;
            saveMime = mime;
        }

        int request() {
            return folder || saveName != null ? FOLDER_REQUEST
                : from == null ? FILES_REQUEST : SAVE_REQUEST;
        }
    }

    static final int FILES_REQUEST = 28276;
    static final int SAVE_REQUEST = 28277;
    static final int FOLDER_REQUEST = 28278;

    /** Start the document UI to open files of the given types. Returns true once it is up. */
    static boolean startFiles(android.app.Activity activity, int limit, String[] types) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(types.length == 1 ? types[0] : "*/*");
        if (types.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        return start(activity, intent, FILES_REQUEST);
    }

    /** Pick a folder through the standard document-tree UI. */
    static boolean startFolder(android.app.Activity activity) { return startFolder(activity, false); }

    /** With persist, the picker is asked for a persistable read grant. */
    static boolean startFolder(android.app.Activity activity, boolean persist) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (persist) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return start(activity, intent, FOLDER_REQUEST);
    }

    /** Take the persistable read grant on a picked tree; returns its URI, or "" when refused. */
    static String persistTree(Context context, Uri uri, Intent data) {
        int granted = data == null ? 0 : (data.getFlags()
            & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (granted == 0) granted = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        try {
            context.getContentResolver().takePersistableUriPermission(uri, granted);
            return uri.toString();
        } catch (SecurityException error) { return ""; }
    }

    /** A picked folder as one line: its display name, tree URI and root document id. */
    static String pickedTree(Context context, Uri tree) {
        return pickedTree(context, tree, "");
    }

    /**
     * A picked folder as one line: its display name, the tree URI and its root document id, then
     * the grant text when one is given.
     */
    static String pickedTree(Context context, Uri tree, String grant) {
        String root = DocumentsContract.getTreeDocumentId(tree);
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, root);
        String name = displayName(context.getContentResolver(), document);
        String line = name.replace('\t', ' ').replace('\n', ' ') + "\t" + tree + "\t" + root;
        if (grant != null && !grant.isEmpty()) line += "\t" + grant.replace('\t', ' ').replace('\n', ' ');
        return line + "\n";
    }

    /** Reopen a folder from a token whose persisted read grant is still held. */
    static void reopenTree(Context context, String handle, java.io.DataOutputStream out)
        throws IOException {
        Uri tree = parseTreeToken(handle);
        final String root;
        try {
            root = DocumentsContract.getTreeDocumentId(tree);
        } catch (IllegalArgumentException error) {
            throw new IOException("invalid directory token", error);
        }
        ContentResolver resolver = context.getContentResolver();
        boolean granted = false;
        for (android.content.UriPermission permission : resolver.getPersistedUriPermissions())
            if (tree.equals(permission.getUri()) && permission.isReadPermission()) granted = true;
        if (!granted) throw new IOException("directory grant is no longer held");
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, root);
        String resolvedName;
        try (Cursor cursor = resolver.query(document, new String[] {
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
        }, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst())
                throw new IOException("directory is no longer accessible");
            resolvedName = cursor.isNull(0) ? null : cursor.getString(0);
        } catch (RuntimeException error) { throw new IOException(error.getMessage(), error); }
        String name = resolvedName;
        if (name == null) name = document.getLastPathSegment();
        if (name != null) name = name.replace('/', '_').replace('\u0000', '_').trim();
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) name = "file";
        Protocol.writeString(out, name);
        Protocol.writeString(out, tree.toString());
        Protocol.writeString(out, root);
    }

    static void releaseTree(Context context, String handle) throws IOException {
        Uri tree = parseTreeToken(handle);
        try {
            context.getContentResolver().releasePersistableUriPermission(
                    tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException unavailable) {}
    }

    private static Uri parseTreeToken(String token) throws IOException {
        if (token == null || token.isEmpty()) throw new IOException("directory token is empty");
        Uri tree = Uri.parse(token);
        if (!ContentResolver.SCHEME_CONTENT.equals(tree.getScheme()) || tree.getAuthority() == null)
            throw new IOException("directory token is not a content URI");
        return tree;
    }

    /**
     * The direct children of a folder: display name, document id, folder-or-not, size (-1 when
     * the provider does not say), and modification time (0 when unknown).
     */
    static void listFolder(Context context, String handle, String directory,
        java.io.DataOutputStream out) throws IOException {
        Uri tree = Uri.parse(handle);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, directory);
        String[] columns = {
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
        };
        try (Cursor cursor = context.getContentResolver().query(children, columns,
            null, null, null)) {
            if (cursor == null) throw new IOException("no listing for " + children);
            out.writeInt(cursor.getCount());
            while (cursor.moveToNext()) {
                Protocol.writeString(out, cursor.isNull(0) ? "" : cursor.getString(0));
                Protocol.writeString(out, cursor.getString(1));
                out.writeByte(DocumentsContract.Document.MIME_TYPE_DIR
                    .equals(cursor.getString(2)) ? 1 : 0);
                out.writeLong(cursor.isNull(3) ? -1L : cursor.getLong(3));
                out.writeLong(cursor.isNull(4) ? 0L : cursor.getLong(4));
            }
        } catch (RuntimeException error) { throw new IOException(error.getMessage(), error); }
    }

    /**
     * Read at most length bytes from one document at offset, falling back to a stream when the
     * descriptor cannot be read positionally.
     */
    static byte[] readDocument(Context context, String handle, String document,
        long offset, int length) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(handle), document);
        ByteBuffer output = ByteBuffer.allocate(length);
        try (android.os.ParcelFileDescriptor source = resolver.openFileDescriptor(uri, "r")) {
            if (source == null) throw new IOException("no file descriptor for " + uri);
            try (java.nio.channels.FileChannel channel =
                new java.io.FileInputStream(source.getFileDescriptor()).getChannel()) {
                while (output.hasRemaining()) {
                    int read = channel.read(output, offset + output.position());
                    if (read <= 0) break;
                }
            }
        } catch (IOException unseekable) {
            return readDocumentStream(context, uri, offset, length);
        } catch (RuntimeException error) { throw new IOException(error.getMessage(), error); }
        return java.util.Arrays.copyOf(output.array(), output.position());
    }

    /** Open one document and keep its descriptor for repeated reads until it is closed. */
    static FolderHandles.Document openDocument(Context context, String handle, String document)
        throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(handle), document);
        try {
            android.os.ParcelFileDescriptor source = resolver.openFileDescriptor(uri, "r");
            if (source == null) throw new IOException("no file descriptor for " + uri);
            return new OpenDocument(context.getApplicationContext(), uri, source);
        } catch (RuntimeException error) { throw new IOException(error.getMessage(), error); }
    }

    /**
     * Fallback for providers whose descriptors cannot be read positionally: every call opens a
     * fresh stream and skips to the offset.
     */
    private static byte[] readDocumentStream(Context context, Uri uri, long offset,
        int length) throws IOException {
        byte[] output = new byte[length];
        int total = 0;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("no stream for " + uri);
            for (long remaining = offset; remaining > 0;) {
                long skipped = input.skip(remaining);
                if (skipped <= 0) {
                    if (input.read() < 0) return new byte[0];
                    skipped = 1;
                }
                remaining -= skipped;
            }
            while (total < length) {
                int read = input.read(output, total, length - total);
                if (read <= 0) break;
                total += read;
            }
        } catch (RuntimeException error) { throw new IOException(error.getMessage(), error); }
        return java.util.Arrays.copyOf(output, total);
    }

    private static final class OpenDocument implements FolderHandles.Document {
        private final Context context;
        private final Uri uri;
        private android.os.ParcelFileDescriptor fd;
        private java.io.FileInputStream in;
        private java.nio.channels.FileChannel ch;
        private boolean streamOnly;
        private boolean closed;

        OpenDocument(Context context, Uri uri, android.os.ParcelFileDescriptor fd) {
            this.context = context;
            this.uri = uri;
            this.fd = fd;
            in = new java.io.FileInputStream(fd.getFileDescriptor());
            ch = in.getChannel();
        }

        @Override public byte[] read(long offset, int length) throws IOException {
            java.nio.channels.FileChannel channel;
            synchronized (this) {
                if (closed) throw new IOException("document closed");
                channel = streamOnly ? null : ch;
            }
            if (channel == null) return readDocumentStream(context, uri, offset, length);
            ByteBuffer output = ByteBuffer.allocate(length);
            try {
                while (output.hasRemaining()) {
                    // pread uses the offset as data and leaves the shared channel position alone.
                    int read = channel.read(output, offset + output.position());
                    if (read <= 0) break;
                }
                return java.util.Arrays.copyOf(output.array(), output.position());
            } catch (java.nio.channels.ClosedByInterruptException interrupted) {
                throw interrupted;
            } catch (IOException unseekable) {
                // From now on every read opens a fresh stream instead of using the descriptor.
                if (Thread.currentThread().isInterrupted()) throw unseekable;
                synchronized (this) {
                    if (closed) throw unseekable;
                    streamOnly = true;
                    closeDescriptorLocked();
                }
                return readDocumentStream(context, uri, offset, length);
            }
            catch (RuntimeException error) { throw new IOException(error.getMessage(), error); }
        }

        @Override public void close() {
            synchronized (this) {
                if (closed) return;
                closed = true;
                closeDescriptorLocked();
            }
        }

        private void closeDescriptorLocked() {
            java.io.FileInputStream input = in;
            android.os.ParcelFileDescriptor descriptor = fd;
            ch = null;
            in = null;
            fd = null;
            if (input != null) {
                try { input.close(); } catch (IOException ignored) {}
            }
            if (descriptor != null) {
                try { descriptor.close(); } catch (IOException ignored) {}
            }
        }
    }

    /** Ask Play for a review flow and launch it once the request completes. */
    static void requestReview(final android.app.Activity activity) {
        if (!canRequestReview(activity)) return;
        final PlayReview review = PlayReview.SDK;
        try {
            Object manager = review.create.invoke(null, activity);
            Object info = review.request.invoke(manager);
            Object listener = java.lang.reflect.Proxy.newProxyInstance(
                review.listener.getClassLoader(), new Class<?>[] { review.listener },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onComplete": launchReview(activity, review, manager, args[0]); return null;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "NsgoReviewListener";
                        default: return null;
                    }
                });
            review.addListener.invoke(info, listener);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            // Missing or incompatible Play libraries mean no review.
        }
    }

    /** Whether requestReview can reach Google Play on this device, looked up reflectively. */
    static boolean canRequestReview(android.app.Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
            || PlayReview.SDK == null) return false;
        android.content.pm.PackageManager packages = activity.getPackageManager();
        android.content.ComponentName wrapper = new android.content.ComponentName(activity,
            "com.google.android.play.core.common.PlayCoreDialogWrapperActivity");
        try {
            return packages.getApplicationInfo("com.android.vending", 0).enabled
                && packages.getActivityInfo(wrapper, 0).enabled;
        } catch (android.content.pm.PackageManager.NameNotFoundException unavailable) {
            return false;
        }
    }

    private static void launchReview(android.app.Activity activity, PlayReview review,
        Object manager, Object task) {
        boolean visible = !activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus();
        if (!visible) return;
        try {
            if (Boolean.TRUE.equals(review.successful.invoke(task)))
                review.launch.invoke(manager, activity, review.result.invoke(task));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            // Missing or incompatible Play libraries mean no review.
        }
    }

    /** The Play review API, looked up reflectively; SDK is null when it is not all present. */
    private static final class PlayReview {
        static final PlayReview SDK = load();
        final Class<?> listener;
        final Method create;
        final Method request;
        final Method addListener;
        final Method successful;
        final Method result;
        final Method launch;

        private PlayReview() throws ReflectiveOperationException {
            Class<?> factory = Class.forName("com.google.android.play.core.review.ReviewManagerFactory");
            Class<?> manager = Class.forName("com.google.android.play.core.review.ReviewManager");
            Class<?> info = Class.forName("com.google.android.play.core.review.ReviewInfo");
            Class<?> task = Class.forName("com.google.android.gms.tasks.Task");
            listener = Class.forName("com.google.android.gms.tasks.OnCompleteListener");
            create = factory.getMethod("create", Context.class);
            request = manager.getMethod("requestReviewFlow");
            addListener = task.getMethod("addOnCompleteListener", listener);
            successful = task.getMethod("isSuccessful");
            result = task.getMethod("getResult");
            launch = manager.getMethod("launchReviewFlow", android.app.Activity.class, info);
        }

        private static PlayReview load() {
            try { return new PlayReview(); }
            catch (ReflectiveOperationException | LinkageError absent) { return null; }
        }
    }

    /** Start the document UI to save a file under the given name and type. */
    static boolean startSave(android.app.Activity activity, String name, String type) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type.isEmpty() ? "application/octet-stream" : type);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        return start(activity, intent, SAVE_REQUEST);
    }

    private static boolean start(android.app.Activity activity, Intent intent, int request) {
        try { activity.startActivityForResult(intent, request); return true; }
        catch (ActivityNotFoundException error) { return false; }
    }

    /** Copy picked files into the cache and list them as lines of name, type and path. */
    static String copyPicked(Context context, List<Uri> uris) throws IOException {
        StringBuilder output = new StringBuilder();
        for (CachedFile file : copyToCache(context, uris, "pick")) {
            output.append(file.name.replace('\t', ' ').replace('\n', ' ')).append('\t')
                .append(file.mime).append('\t').append(file.path).append('\n');
        }
        return output.toString();
    }

    /** One selected source file, copied into private app storage. */
    static final class CachedFile {
        final String name;
        final String mime;
        final String path;
        CachedFile(String name, String mime, String path) {
            this.name = name;
            this.mime = mime;
            this.path = path;
        }
    }

    /**
     * Copy selected content references into one new private subdirectory. On failure the
     * subdirectory is removed again.
     */
    static List<CachedFile> copyToCache(Context context, List<Uri> uris, String prefix)
        throws IOException {
        ContentResolver resolver = context.getContentResolver();
        File root = new File(context.getCacheDir(), FILES_DIR);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("cannot make " + root);
        File directory = Files.createTempDirectory(root.toPath(), prefix).toFile();
        List<CachedFile> files = new ArrayList<>();
        try {
            for (Uri uri : uris) {
                String name = displayName(resolver, uri);
                File file = new File(directory, name);
                for (int copy = 2; file.exists(); copy++)
                    file = new File(directory, copy + " " + name);
                try (InputStream in = resolver.openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) throw new IOException("no stream for " + uri);
                    copy(in, out);
                }
                String type = resolver.getType(uri);
                files.add(new CachedFile(name, type == null ? "" : type.toLowerCase(Locale.ROOT),
                    file.getAbsolutePath()));
            }
            return files;
        } catch (IOException | RuntimeException error) {
            remove(directory);
            throw error instanceof IOException ? (IOException) error
                : new IOException(error.getMessage(), error);
        }
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        String name = null;
        try (Cursor cursor = resolver.query(uri,
            new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
            null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                name = cursor.getString(0);
        } catch (RuntimeException unavailable) {}
        if (name == null) name = uri.getLastPathSegment();
        if (name != null) name = name.replace('/', '_').replace('\u0000', '_').trim();
        return name == null || name.isEmpty() || name.equals(".") || name.equals("..")
            ? "file" : name;
    }

    /** Stream one private file into a created document; on failure the document is deleted. */
    static void save(Context context, String from, Uri to) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = new FileInputStream(from);
             OutputStream out = resolver.openOutputStream(to, "w")) {
            if (out == null) throw new IOException("no stream for " + to);
            copy(in, out);
        } catch (IOException | RuntimeException error) {
            deleteCreatedDocument(resolver, to);
            throw error instanceof IOException ? (IOException) error
                : new IOException(error.getMessage(), error);
        }
    }

    /**
     * Create the approved document under the tree's root and stream the private source into it.
     * The document is deleted again if the provider changed its name or the write fails.
     */
    static Uri createSave(Context context, Documents request, Uri tree) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree));
        Uri created = DocumentsContract.createDocument(
            resolver, parent, request.saveMime, request.saveName);
        if (created == null) throw new IOException("the document provider could not create "
            + request.saveName);
        try (Cursor cursor = resolver.query(created,
            new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
            null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()
                || !request.saveName.equals(cursor.getString(0)))
                throw new IOException("the document provider changed the approved file name");
        } catch (IOException | RuntimeException error) {
            deleteCreatedDocument(resolver, created);
            throw error instanceof IOException ? (IOException) error
                : new IOException(error.getMessage(), error);
        }
        save(context, request.from, created);
        return created;
    }

    private static void deleteCreatedDocument(ContentResolver resolver, Uri created) {
        try {
            DocumentsContract.deleteDocument(resolver, created);
        } catch (Exception ignored) {
            // Best effort cleanup must not replace the original write failure.
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        for (int read; (read = in.read(buffer)) > 0;) out.write(buffer, 0, read);
    }

    private static void remove(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) remove(child);
        file.delete();
    }

    /**
     * Read the picked images as lines of name, type, width, height, modification time and base64
     * bytes. Sizes account for EXIF quarter turns. An image is re-encoded only when it is larger
     * than the maximum dimension, in a format other than PNG, JPEG, GIF or WebP (unless current is
     * asked for), or a JPEG with a requested quality. Unreadable images are skipped.
     */
    static String prepare(Context context, List<Uri> uris, Pick pick) {
        ContentResolver resolver = context.getContentResolver();
        StringBuilder output = new StringBuilder();
        for (Uri uri : uris) {
            try {
                byte[] original = read(resolver, uri);
                String m = resolver.getType(uri);
                String mime = m == null ? "" : m.toLowerCase();
                String filename = "image";
                long modified = 0;
                try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int column = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if (column >= 0 && cursor.getString(column) != null)
                        filename = cursor.getString(column);
                        column = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                        if (column >= 0) modified = cursor.getLong(column) * 1000L;
                    }
                } catch (RuntimeException ignored) {}

                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
                int width = bounds.outWidth;
                int height = bounds.outHeight;
                if (exifQuarterTurn(original)) { int swap = width; width = height; height = swap; }
                final boolean png = mime.equals("image/png");
                final boolean jpeg = mime.equals("image/jpeg");
                boolean unsupported = !jpeg && !png && !mime.equals("image/gif")
                    && !mime.equals("image/webp");
                boolean scaled = pick.maxDimension > 0 && Math.max(width, height) > pick.maxDimension;
                boolean process = scaled || (!pick.current && unsupported)
                    || (pick.quality > 0 && jpeg);
                String outputMime = mime;

                if (process) {
                    final int target = pick.maxDimension;
                    Bitmap decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(
                        ByteBuffer.wrap(original)), (decoder, information, source) -> {
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        int decoderWidth = information.getSize().getWidth();
                        int decoderHeight = information.getSize().getHeight();
                        int largest = Math.max(decoderWidth, decoderHeight);
                        if (target > 0 && largest > target) decoder.setTargetSize(
                            Math.max(1, Math.round((float) decoderWidth * target / largest)),
                            Math.max(1, Math.round((float) decoderHeight * target / largest)));
                    });
                    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                    boolean keepPng = png && scaled;
                    float quality = pick.quality > 0 ? Math.min(pick.quality, 1f) : .9f;
                    decoded.compress(keepPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        Math.round(quality * 100f), encoded);
                    original = encoded.toByteArray();
                    outputMime = keepPng ? "image/png" : "image/jpeg";
                    width = decoded.getWidth();
                    height = decoded.getHeight();
                }

                output.append(filename.replace('\t', ' ').replace('\n', ' ')).append('\t')
                    .append(outputMime).append('\t').append(width).append('\t')
                    .append(height).append('\t').append(modified).append('\t')
                    .append(Base64.encodeToString(original, Base64.NO_WRAP)).append('\n');
            } catch (IOException | RuntimeException error) {}
        }
        return output.toString();
    }

    private static boolean exifQuarterTurn(byte[] image) {
        try {
            int orientation = new ExifInterface(new ByteArrayInputStream(image))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
            return orientation >= 5 && orientation <= 8;
        } catch (IOException | RuntimeException unavailable) { return false; }
    }
}
