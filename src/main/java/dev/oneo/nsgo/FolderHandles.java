/*
 * Gives out integer handles for documents opened through an Opener and reads byte ranges from
 * them, possibly from several threads. This object's monitor guards the handle map, the counter
 * and the closed flag. Opening and reading documents happen outside it, so a slow open or read
 * does not block other handles. A handle removed by close or closeAll is gone at once. Its
 * document is closed by whichever finds no read left: the closer, or the last read to finish.
 * After closeAll, open refuses new handles.
 */
package dev.oneo.nsgo;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbered handles to opened documents.
 *
 * A document stays open while a read on it runs: closing its handle, or all handles, closes the
 * document only once no read on it remains.
 */
final class FolderHandles {
    /** An opened document that can be read from an offset. */
    interface Document extends Closeable {
        byte[] read(long from, int count) throws IOException;
    }

    /** Opens a document. */
    interface Opener {
        Document open(String uri, String mode) throws IOException;
    }

    /** An open document with its count of running reads. */
    private static final class Entry {
        final Document doc;
        /**
         * refs counts reads running now; closing is set once the handle has been removed.
         */
        int refs;
        boolean closing;

        Entry(Document doc) {
            this.doc = doc;
        }
    }

    private final Map<Integer, Entry> open = new HashMap<>();
    private final Opener opener;
    private int next = 1;
    private boolean closed;

    FolderHandles(Opener opener) {
        this.opener = opener;
    }

    /** Opens a document and returns its new, nonzero handle. */
    int open(String uri, String mode) throws IOException {
        synchronized (this) {
            // Checked before opening so that no document is opened only to be closed again.
            if (closed) throw new IOException("folder handles closed");
        }

        Document document = opener.open(uri, mode);
        if (document == null) throw new IOException("no document handle");

        synchronized (this) {
            // Checked again because closeAll may have run while the opener worked outside the
            // lock; the new document is then closed instead of being left open.
            if (closed) {
                closeQuietly(document);
                throw new IOException("folder handles closed");
            }

            int id;
            // Skips 0 and any id still in use once next wraps past Integer.MAX_VALUE. When next
            // reaches -1, that id is handed out, and the following call skips 0 and returns 1.
            do {
                id = next++;
                if (id == 0) id = next++;
            } while (open.containsKey(id));

            open.put(id, new Entry(document));
            return id;
        }
    }

    /** Reads count bytes from an offset of a handle's document. */
    byte[] read(int id, long from, int count) throws IOException {
        // Negative offsets and counts are rejected before any lookup.
        if (from < 0 || count < 0) throw new IOException("invalid read range");

        // A zero-length read only confirms that the handle is open and never touches the document.
        if (count == 0) {
            synchronized (this) {
                if (!open.containsKey(id)) throw new IOException("document handle " + id + " is closed");
            }
            return new byte[0];
        }

        Entry entry;

        synchronized (this) {
            entry = open.get(id);
            if (entry == null) throw new IOException("document handle " + id + " is closed");
            // While this count is above zero, close and closeAll leave the document open.
            entry.refs++;
        }

        try {
            return entry.doc.read(from, count);
        } finally {
            boolean close;

            synchronized (this) {
                entry.refs--;
                // If the handle was closed during the read, the last read to finish closes the
                // document.
                close = entry.closing && entry.refs == 0;
            }

            if (close) closeQuietly(entry.doc);
        }
    }

    /** Closes a handle; its document is closed once no read runs on it. */
    void close(int id) {
        Entry entry;
        boolean now;

        synchronized (this) {
            // Removing the entry first makes later reads of this id fail at once, even while a
            // running read keeps the document open. A second close of the same id finds nothing
            // and returns.
            entry = open.remove(id);
            if (entry == null) return;
            entry.closing = true;
            now = entry.refs == 0;
        }

        if (now) closeQuietly(entry.doc);
    }

    /** Closes all handles and refuses new ones; documents still being read close after their last read. */
    void closeAll() {
        List<Document> ready = new ArrayList<>();

        synchronized (this) {
            // Set under the same lock that open checks again, so no handle can be added after
            // this.
            closed = true;

            for (Entry entry : open.values()) {
                entry.closing = true;
                if (entry.refs == 0) ready.add(entry.doc);
            }

            open.clear();
        }

        // Closed outside the lock. Documents still being read are closed by their last read
        // instead.
        for (Document document : ready) closeQuietly(document);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
