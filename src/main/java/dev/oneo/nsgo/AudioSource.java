/*
 * Resolves a source string for MediaPlayer and copies sources into temporary cache files. Strings
 * starting with asset: name an asset with leading slashes ignored, http or https strings are
 * remote, a string without a scheme is a file path, and other URIs go through the ContentResolver.
 * player picks the fastest way to hand a source to MediaPlayer, while soundFile copies or
 * downloads it under a byte limit, throwing Limit when it is exceeded.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class AudioSource {
    /**
     * Only an http or https scheme counts as remote, in any letter case, so AudioPlayer can
     * classify errors as network.
     */
    static boolean remote(String source) {
        String scheme = Uri.parse(source).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * asset:/sounds/a.ogg and asset:sounds/a.ogg both resolve to sounds/a.ogg.
     */
    private static String asset(String source) {
        return source.substring("asset:".length()).replaceFirst("^/+", "");
    }
    static void player(Context context, MediaPlayer target, String source) throws IOException {
        // Everything but assets, including remote URLs, is handed to MediaPlayer as a Uri.
        if (!source.startsWith("asset:")) {
            target.setDataSource(context, Uri.parse(source));
            return;
        }
        String name = asset(source);
        AssetFileDescriptor opened;
        try {
            opened = context.getAssets().openFd(name);
        } catch (FileNotFoundException notCompressed) {
            // Compressed assets cannot be opened through a file descriptor; copy once for MediaPlayer.
            File sound = soundFile(context, source, Long.MAX_VALUE);
            try (FileInputStream input = new FileInputStream(sound)) {
                target.setDataSource(input.getFD());
            } finally {
                // The copy is deleted once setDataSource has returned and the stream is closed, so
                // it does not stay in the cache.
                sound.delete();
            }
            return;
        }
        // Closes the asset descriptor after setDataSource has taken it.
        try (AssetFileDescriptor descriptor = opened) {
            target.setDataSource(descriptor);
        }
    }

    /**
     * The temp file is returned only after a full copy; any exception, including Limit, deletes
     * the partial file in the finally block.
     */
    static File soundFile(Context context, String source, long limit) throws IOException {
        File target = File.createTempFile("nsgo-sound-", null, context.getCacheDir());
        boolean complete = false;
        try {
            if (remote(source)) {
                download(source, target, limit);
            } else {
                try (InputStream input = open(context, source)) {
                    copy(input, target, limit);
                }
            }
            complete = true;
            return target;
        } finally {
            if (!complete) target.delete();
        }
    }
    private static InputStream open(Context context, String source) throws IOException {
        if (source.startsWith("asset:")) return context.getAssets().open(asset(source));
        Uri uri = Uri.parse(source);
        if (uri.getScheme() == null) return new FileInputStream(source);
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) throw new FileNotFoundException("cannot open the audio source");
        return input;
    }
    private static void download(String source, File target, long limit) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection)new URL(source).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            // A declared length over the limit fails before reading; an unknown length reports -1
            // and passes, so copy enforces the limit as well.
            if (connection.getContentLengthLong() > limit) throw new Limit();
            try (InputStream input = connection.getInputStream()) {
                copy(input, target, limit);
            }
        } finally {
            connection.disconnect();
        }
    }
    private static void copy(InputStream input, File target, long limit) throws IOException {
        try (FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[1 << 16];
            long readTotal = 0;
            while (true) {
                // A thread interrupt stops the copy between chunks.
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("audio load cancelled");
                int read = input.read(buffer, 0, (int)Math.min(buffer.length,
                    limit == Long.MAX_VALUE ? limit : limit - readTotal + 1));
                if (read < 0) return;
                readTotal += read;
                // Reject one byte over limit without overflowing a maximum-size local sound.
                if (readTotal > limit) throw new Limit();
                output.write(buffer, 0, read);
            }
        }
    }
    /**
     * Thrown when a declared or copied size passes the limit.
     */
    static final class Limit extends IOException {
        Limit() {
            super("the sound has more than 8 MiB");
        }
    }
}
