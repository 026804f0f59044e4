/*
 * Keeps an ordered map from absolute path to bytes in one file. Every operation reads the whole
 * journal, changes the map, and writes it back through a synced draft file that is then renamed
 * over the live one. An empty map deletes the file instead. The format is a version int and an
 * entry count, then a UTF path, a length and the bytes for each entry.
 */
package dev.oneo.nsgo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small journal of byte records keyed by absolute file path, kept in one
 * file in the given directory and replaced atomically on every change.
 */
final class RecordingJournal {

    /**
     * The live journal's file name inside the directory; the draft is the same name plus ".next".
     */
    static final String NAME = ".earlier";

    /**
     * The first int of the file; any other value reads as an empty journal.
     */
    private static final int VERSION = 1;

    private RecordingJournal() {
    }

    /** Records the bytes under a file's absolute path, replacing any
     *  earlier entry and moving it to the end. */
    static void put(File directory, String absolutePath, byte[] digest) throws IOException {
        Map<String, byte[]> entries = read(directory);
        // Removing first moves the key to the end, because LinkedHashMap keeps a replaced key in
        // its old position.
        entries.remove(absolutePath);
        entries.put(absolutePath, digest);
        write(directory, entries);
    }

    /** Forgets a path. */
    static void remove(File directory, String absolutePath) throws IOException {
        Map<String, byte[]> entries = read(directory);
        // The file is rewritten only when the path was actually present.
        if (entries.remove(absolutePath) != null) {
            write(directory, entries);
        }
    }

    /** The records whose files still exist, pruning the rest in one write. */
    static List<byte[]> pending(File directory) throws IOException {
        Map<String, byte[]> entries = read(directory);
        // Removing through keySet drops the whole entry; the journal is rewritten only if at least
        // one path was pruned.
        if (entries.keySet().removeIf(path -> !new File(path).exists())) {
            write(directory, entries);
        }
        // The list is in journal order, oldest put first.
        return new ArrayList<>(entries.values());
    }

    private static Map<String, byte[]> read(File directory) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(new FileInputStream(new File(directory, NAME))))) {
            /* A version this build does not know reads as an empty journal. */
            if (input.readInt() != VERSION) {
                return entries;
            }
            // A count of zero or less reads no entries.
            for (int count = input.readInt(); count > 0; count--) {
                String absolutePath = input.readUTF();
                byte[] digest = new byte[input.readInt()];
                input.readFully(digest);
                entries.put(absolutePath, digest);
            }
        } catch (FileNotFoundException absent) {
            /* No journal yet is an empty journal. */
        } catch (EOFException torn) {
            /* A torn journal keeps the entries read before the tear. */
        }
        return entries;
    }

    private static void write(File directory, Map<String, byte[]> entries) throws IOException {
        File live = new File(directory, NAME);
        File draft = new File(directory, NAME + ".next");
        // An empty journal is stored as no file, which read already treats as empty.
        if (entries.isEmpty()) {
            if (live.exists() && !live.delete()) {
                throw new IOException("cannot delete " + live);
            }
            return;
        }
        try (FileOutputStream stream = new FileOutputStream(draft);
                DataOutputStream output = new DataOutputStream(
                        new BufferedOutputStream(stream))) {
            output.writeInt(VERSION);
            output.writeInt(entries.size());
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                output.writeUTF(entry.getKey());
                output.writeInt(entry.getValue().length);
                output.write(entry.getValue());
            }
            output.flush();
            // Syncing before the rename puts the new contents on disk before they replace the live
            // journal.
            stream.getFD().sync();
        }
        // If the rename fails, this throws, and the draft is left in place next to the live
        // journal.
        if (!draft.renameTo(live)) {
            throw new IOException("cannot replace " + live);
        }
    }
}
