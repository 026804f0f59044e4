/*
 * Serves a binary request/reply protocol for text. request reads a generation and an operation
 * byte, then runs prepare, measure, layout, line or caret work. The reply echoes generation and
 * operation, adds an error flag and, on failure, the exception message. Prepared texts and layouts
 * are kept per surface id, and each surface has its own density. Surface 0 is registered at
 * construction and is the fallback for legacy requests that name no surface. show and hide mark
 * layouts as displayed or remove them, and release drops a prepared text and any unshown layout
 * with the same id.
 */
package dev.oneo.nsgo;

import android.text.StaticLayout;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

final class TextCache {
    /**
     * Changes to the map go through synchronized methods, so a registration cannot slip in after
     * close has cleared the map.
     */
    private final ConcurrentHashMap<Integer, Surface> surfaces = new ConcurrentHashMap<>();
    /**
     * The reply buffer is reused across calls; toByteArray hands each caller its own copy.
     */
    private ByteArrayOutputStream replyBytes = new ByteArrayOutputStream(256);
    private DataOutputStream replyOut = new DataOutputStream(replyBytes);
    private boolean closed;

    TextCache(float density) { registerSurface(0, density); }

    synchronized void registerSurface(int id, float density) {
        if (closed) return;
        // An existing surface keeps its prepared texts and layouts and only takes the new density.
        surfaces.computeIfAbsent(id, ignored -> new Surface(density)).density = density;
    }

    /**
     * Affects only texts prepared afterwards, because each Prepared keeps the density it was built
     * with.
     */
    void setDensity(int id, float density) {
        Surface surface = surfaces.get(id);
        if (surface != null) surface.density = density;
    }

    synchronized void removeSurface(int id) { surfaces.remove(id); }

    synchronized void close() {
        closed = true;
        surfaces.clear();
    }

    /**
     * A successful reply is the 8-byte generation, the operation byte, false, then the operation's
     * output. Any Throwable, including a too-short payload, rewrites the reply with true and a
     * message. Generation and operation stay 0 if they could not be read.
     */
    byte[] request(byte[] bytes) {
        long generation = 0;
        int operation = 0;
        ByteArrayOutputStream reply = replyBytes;
        reply.reset();
        DataOutputStream out = replyOut;
        try (DataInputStream in = input(bytes)) {
            generation = in.readLong();
            operation = in.readUnsignedByte();
            out.writeLong(generation);
            out.writeByte(operation);
            out.writeBoolean(false);
            operation(operation, in, out, bytes);
        } catch (Throwable e) {
            reply.reset();
            try {
                out.writeLong(generation);
                out.writeByte(operation);
                out.writeBoolean(true);
                Protocol.writeString(out, e.getClass().getSimpleName() + ": " + e.getMessage());
            } catch (IOException impossible) {
                throw new AssertionError(impossible);
            }
        }
        byte[] result = reply.toByteArray();
        // A buffer that grew past 4096 bytes is replaced, so one large reply does not keep its
        // memory for later calls.
        if (reply.size() > 4096) {
            replyBytes = new ByteArrayOutputStream(256);
            replyOut = new DataOutputStream(replyBytes);
        }
        return result;
    }

    /**
     * The payload is the prepared id, then an optional 4-byte surface id; without one, surface 0
     * is used. An unknown surface is ignored.
     */
    void release(byte[] payload) throws IOException {
        try (DataInputStream in = input(payload)) {
            int prepared = in.readInt();
            Surface surface = surfaces.get(trailingSurface(in, 0));
            if (surface != null) {
                surface.prepared.remove(prepared);
                surface.release(prepared);
            }
        }
    }

    /**
     * Tries the named surface first. If that fails and the surface is not 0, surface 0 is tried,
     * but only for legacy layouts. Returns null when both fail.
     */
    Layout show(int surfaceId, int layout) {
        Surface surface = surfaces.get(surfaceId);
        Layout result = surface == null ? null : surface.show(layout, false);
        if (result == null && surfaceId != 0) {
            surface = surfaces.get(0);
            if (surface != null) result = surface.show(layout, true);
        }
        return result;
    }

    /**
     * Layout 0 is ignored. A layout is removed only after it has been shown, using the same
     * fallback as show.
     */
    void hide(int surfaceId, int layout) {
        if (layout == 0) return;
        Surface surface = surfaces.get(surfaceId);
        if (surface != null && surface.hide(layout, false)) return;
        if (surfaceId != 0) {
            surface = surfaces.get(0);
            if (surface != null) surface.hide(layout, true);
        }
    }

    /**
     * Every operation starts with a handle. Widths arrive in dp, are multiplied by the prepared
     * density, and results are divided back: width 100 at density 2.5 is measured at 250px, and a
     * 250px result is sent as 100.
     */
    private void operation(int operation, DataInputStream in, DataOutputStream out, byte[] payload) throws IOException {
        int handle = in.readInt();
        switch (operation) {
            case 1:
                prepare(handle, in, payload);
                break;
            case 2: {
                // A 4-byte width is still unread, so any surface id follows it.
                Surface surface = surface(trailingSurface(in, 4));
                Prepared prepared = surface.text(handle);
                float[] size = prepared.value.measure(in.readFloat() * prepared.density);
                out.writeFloat(size[0] / prepared.density);
                out.writeFloat(size[1] / prepared.density);
                break;
            }
            case 3: {
                int id = in.readInt();
                Surface surface = surface(trailingSurface(in, 4));
                Prepared prepared = surface.text(handle);
                StaticLayout layout = prepared.value.layout(in.readFloat() * prepared.density);
                if (prepared.value.hasAttachments()) {
                    float[] attachments = Text.attachments(layout);
                    // Sends the count of value pairs, then every value converted to dp.
                    out.writeInt(attachments.length / 2);
                    for (float value : attachments) out.writeFloat(value / prepared.density);
                } else out.writeInt(0);
                // Stored under the request's id, not the prepared handle, and replaces any earlier
                // layout with that id.
                surface.addLayout(id, new Layout(layout, prepared));
                break;
            }
            case 4: {
                Layout layout = surface(trailingSurface(in, 0)).layout(handle);
                float[][] lines = Text.lines(layout.value);
                out.writeInt(lines.length);
                for (float[] caret : lines) {
                    // The first two values of each line go out as ints and the rest as floats in
                    // dp.
                    out.writeInt((int) caret[0]);
                    out.writeInt((int) caret[1]);
                    for (int i = 2; i < caret.length; i++) out.writeFloat(caret[i] / layout.density);
                }
                break;
            }
            case 5: {
                Layout layout = surface(trailingSurface(in, 0)).layout(handle);
                out.write(Text.carets(layout.value, layout.density));
                break;
            }
            default: throw new IOException("unknown text operation " + operation);
        }
    }

    /**
     * Reads text, style, max lines, spans, attachments, clipping byte, shadow and decorations in
     * this order. The surface's density at this moment is baked into the result.
     */
    private void prepare(int id, DataInputStream in, byte[] payload) throws IOException {
        boolean explicitSurface = hasPrepareSurface(in);
        // The surface id, when present, is the payload's last four bytes (big-endian).
        int surfaceId = explicitSurface
                ? (payload[payload.length - 4] & 0xff) << 24 |
                        (payload[payload.length - 3] & 0xff) << 16 |
                        (payload[payload.length - 2] & 0xff) << 8 |
                        payload[payload.length - 1] & 0xff
                : 0;
        Surface surface = surface(surfaceId);
        float density = surface.density;
        String value = Protocol.readString(in);
        Text.Style style = new Text.Style(in, density);
        int maxLines = in.readInt();
        int spanCount = in.readInt();
        List<Text.Span> spans = spanCount == 0 ? Collections.emptyList()
                : new ArrayList<>(spanCount);
        for (int i = 0; i < spanCount; i++) spans.add(new Text.Span(in, density));
        int attachmentCount = in.readInt();
        List<Text.Attachment> attachments = attachmentCount == 0 ? Collections.emptyList()
                : new ArrayList<>(attachmentCount);
        for (int i = 0; i < attachmentCount; i++) attachments.add(new Text.Attachment(in, density));
        int clipping = in.readUnsignedByte();
        Text.Shadow shadow = new Text.Shadow(in, density);
        style.readDecoration(in, density);
        for (int i = 0; i < spanCount; i++) spans.get(i).style.readDecoration(in, density);
        // versionFive is the trailer length: 4 when a surface id follows, otherwise 0.
        int versionFive = explicitSurface ? 4 : 0;
        for (int i = 0; i < spanCount; i++) {
            // A hidden flag is read only while bytes remain beyond the trailer, so shorter
            // payloads leave the later spans at their default.
            if (in.available() > versionFive) {
                spans.get(i).hidden = Protocol.flag(in.readUnsignedByte(), 0);
            }
        }
        if (in.available() != versionFive) throw new IOException("invalid text prepare surface");
        // A prepare with an id already present replaces the earlier entry on that surface. Texts
        // prepared without an explicit surface are marked legacy.
        surface.prepared.put(id, new Prepared(new Text.Prepared(value, style, maxLines, clipping, shadow, spans,
                attachments), density, !explicitSurface));
    }

    private static final class Prepared {
        final Text.Prepared value;
        final float density;
        final boolean legacy;
        Prepared(Text.Prepared value, float density, boolean legacy) {
            this.value = value;
            this.density = density;
            this.legacy = legacy;
        }
    }

    /**
     * Copies density, clip, shadow and legacy from the prepared text, so the layout stays usable
     * after that text is released. shown decides whether release or hide removes it.
     */
    static final class Layout {
        final StaticLayout value;
        final float density;
        final int clip;
        final Text.Shadow shadow;
        final boolean legacy;
        boolean shown;
        Layout(StaticLayout value, Prepared prepared) {
            this.value = value;
            density = prepared.density;
            clip = prepared.value.clipLines();
            shadow = prepared.value.shadow();
            legacy = prepared.legacy;
        }
    }

    /**
     * Looks ahead without consuming: skips three length-prefixed blocks and 19 fixed bytes, tests
     * bit 0x10 of the next byte, then resets to the starting point.
     */
    private static boolean hasPrepareSurface(DataInputStream in) throws IOException {
        in.mark(in.available());
        skip(in, in.readInt());
        skip(in, in.readInt());
        skip(in, in.readInt());
        skip(in, 19);
        boolean explicit = (in.readUnsignedByte() & 0x10) != 0;
        in.reset();
        return explicit;
    }

    /**
     * With base bytes still to be read, nothing more means surface 0, exactly four more bytes are
     * the id, and any other count is an error. The stream is reset so the caller still reads its
     * own fields.
     */
    private static int trailingSurface(DataInputStream in, int base) throws IOException {
        int remaining = in.available();
        if (remaining <= base) return 0;
        if (remaining != base + 4) throw new IOException("invalid text request surface");
        in.mark(remaining);
        skip(in, base);
        int id = in.readInt();
        in.reset();
        return id;
    }

    private static DataInputStream input(byte[] bytes) { return new DataInputStream(new ByteArrayInputStream(bytes)); }
    private static void skip(DataInputStream in, int count) throws IOException {
        // A negative count or a short skip raises EOFException, which request turns into an error
        // reply.
        if (count < 0 || in.skipBytes(count) != count) throw new EOFException();
    }

    private Surface surface(int id) throws IOException {
        Surface surface = surfaces.get(id);
        if (surface == null) throw new IOException("unknown text surface " + Integer.toUnsignedString(id));
        return surface;
    }

    private static final class Surface {
        /**
         * volatile because setDensity writes it without holding a lock.
         */
        volatile float density;
        final SparseArray<Prepared> prepared = new SparseArray<>();
        private final HashMap<Integer, Layout> layouts = new HashMap<>();

        Surface(float density) { this.density = density; }

        Prepared text(int id) throws IOException {
            Prepared value = prepared.get(id);
            if (value == null) throw new IOException("unknown prepared text " + id);
            return value;
        }

        synchronized void addLayout(int id, Layout layout) { layouts.put(id, layout); }

        synchronized Layout layout(int id) throws IOException {
            Layout value = layouts.get(id);
            if (value == null) throw new IOException("unknown text layout " + id);
            return value;
        }

        /**
         * With legacyOnly set, layouts prepared for an explicit surface are not found, so the
         * fallback to surface 0 never reaches them.
         */
        synchronized Layout show(int id, boolean legacyOnly) {
            Layout layout = layouts.get(id);
            if (layout != null && (!legacyOnly || layout.legacy)) {
                layout.shown = true;
                return layout;
            }
            return null;
        }

        synchronized boolean hide(int id, boolean legacyOnly) {
            Layout layout = layouts.get(id);
            if (layout != null && layout.shown && (!legacyOnly || layout.legacy)) {
                layouts.remove(id);
                return true;
            }
            return false;
        }

        /**
         * Only unshown layouts are dropped; a shown one stays until hide removes it.
         */
        synchronized void release(int id) {
            Layout layout = layouts.get(id);
            if (layout != null && !layout.shown) layouts.remove(id);
        }
    }
}
