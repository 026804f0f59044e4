package dev.oneo.nsgo;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Hands files from the app's storage to other apps as <code>content://</code> addresses.
 *
 * Files are readable; only files in the camera cache folder may also be written.
 */
public final class FileProvider extends ContentProvider {
    /**
     * The authority of this app's files.
     */
    static String authority(Context context) {
        // Derived from the package name, so each app gets its own authority.
        return context.getPackageName() + ".nsgo.files";
    }

    /** The folders files can be handed from: the data folder and the external app folder. */
    private static File[] roots(Context context) {
        // getExternalFilesDir can return null when external storage is unavailable; that root is
        // then null and skipped. Its parent is used so that sibling folders of the external files
        // folder are covered too.
        File external = context.getExternalFilesDir(null);
        return new File[] {
                context.getDataDir(),
                external != null ? external.getParentFile() : null};
    }

    /**
     * The <code>content://</code> address of a file: the root's index, the path below the root,
     * the name, and the MIME type as a query parameter.
     *
     * @param file The file.
     * @param name The name the file is shown under.
     * @throws IOException When the file lies outside the app's storage.
     */
    static Uri uri(Context context, File file, String name, String type) throws IOException {
        // Canonical paths resolve symbolic links and "..", so the prefix test checks where the
        // file really lies.
        String path = file.getCanonicalPath();

        File[] roots = roots(context);

        for (int i = 0; i < roots.length; i++) {
            if (roots[i] == null) continue;

            // The trailing separator keeps a root such as /a/b from matching /a/bc/file.
            String sub = roots[i].getCanonicalPath() + File.separator;

            if (path.startsWith(sub)) return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(authority(context))
                    .appendPath(String.valueOf(i))
                    .appendPath(path.substring(sub.length()))
                    .appendPath(name).appendQueryParameter("type", type).build();
        }

        throw new IOException(file + " is not in the app's storage, which other apps are handed files from");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The file an address names.
     *
     * @throws FileNotFoundException Unless the address names an existing file inside its root.
     */
    private File file(Uri uri) throws FileNotFoundException {
        // getPathSegments decodes each segment, so the encoded sub-path comes back with its
        // slashes.
        List<String> parts = uri.getPathSegments();
        File[] roots = roots(getContext());

        try {
            // A missing or non-numeric first segment throws a RuntimeException, which is caught
            // below and reported as not found.
            int index = Integer.parseInt(parts.get(0));

            // Requires exactly three segments. The third, the display name, plays no part in
            // locating the file.
            if (parts.size() == 3 && index >= 0 && index < roots.length && roots[index] != null) {
                String sub = roots[index].getCanonicalPath() + File.separator;
                // Canonicalized again so that a sub-path whose ".." escapes the root fails the
                // prefix check; folders and missing files fail isFile.
                File file = new File(sub, parts.get(1)).getCanonicalFile();

                if (file.getPath().startsWith(sub) && file.isFile()) return file;
            }
        } catch (IOException | RuntimeException ignored) {
        }

        throw new FileNotFoundException(String.valueOf(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);

        // Any mode containing "w", including "rw" and "wt", is opened write-only with truncation.
        if (mode.contains("w")) {
            if (!photo(file)) throw new FileNotFoundException(uri + " is not writable");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_TRUNCATE);
        }

        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Whether the file lies in the camera cache folder. */
    private boolean photo(File file) {
        try {
            // Both sides are canonicalized, so the prefix check compares real locations.
            File camera = new File(getContext().getCacheDir(), "nsgo-camera");
            String sub = camera.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(sub);
        } catch (IOException unavailable) {
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the address itself, as set by uri; without it the generic binary
        // type is reported.
        String type = uri.getQueryParameter("type");
        if (type != null && !type.isEmpty()) return type;
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        File file;

        try {
            file = file(uri);
        } catch (FileNotFoundException missing) {
            // An address that names no file yields a null cursor instead of an exception.
            return null;
        }

        // Without a requested projection, both supported columns are returned.
        if (columns == null) columns = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

        String[] names = new String[columns.length];
        Object[] values = new Object[columns.length];
        int found = 0;

        // Only the two known columns are kept, in the requested order; unknown ones are dropped,
        // so names and values are cut to found.
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                names[found] = column;
                // The display name is the address's last segment, the name given to uri, which
                // need not match the stored file's name.
                values[found++] = uri.getLastPathSegment();
            } else if (OpenableColumns.SIZE.equals(column)) {
                names[found] = column;
                values[found++] = file.length();
            }
        }

        MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(names, found), 1);
        cursor.addRow(Arrays.copyOf(values, found));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
