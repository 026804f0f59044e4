/*
 * Decodes inbound PCM-output messages, runs open, start, pause and close one at a time on a single
 * control thread, and sends replies, pull credits and interruption notices back through a Writer
 * as type 37 messages. Each open creates a Stream that owns one float AudioTrack. Each start tags
 * the stream with a new generation and launches a writer thread. That thread drains queued chunks
 * into the track and returns one credit with timing after each chunk. Data for a stopped stream or
 * an older generation is dropped. Focus loss, becoming-noisy broadcasts, route changes and write
 * errors are all routed back to the control thread as interrupts.
 */
package dev.oneo.nsgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Android-host side of the remote PCM output protocol.
 *
 * PCM chunks are played through AudioTrack; after each chunk is written a pull
 * credit is returned together with playback timing taken from
 * AudioTrack.getTimestamp()/getPlaybackHeadPosition().
 */
final class AudioOutput {
    private static final String TAG = "nsgo";
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    /**
     * Negative because readTiming compares it with ts.nanoTime minus now: a timestamp taken more
     * than 0.5 s before it is read counts as stale and is ignored.
     */
    private static final long STALE_TIMESTAMP_NANOS = -500_000_000L;

    /**
     * Sink for every outbound message; this class always passes type AUDIO_OUTPUT_REPORT, with a
     * body whose first byte is 1 for a reply, 2 for a pull or 3 for an interruption.
     */
    interface Writer {
        void write(int type, byte[] payload);
    }

    /**
     * Snapshot sent to the peer: frames of the current generation played so far, an offset that is
     * zero or the negative age of the timestamp the count came from, and an estimated output
     * latency.
     */
    private static final class Timing {
        final long played;
        final long offsetNanos;
        final long latencyNanos;

        Timing(long played, long offsetNanos, long latencyNanos) {
            this.played = played;
            this.offsetNanos = offsetNanos;
            this.latencyNanos = latencyNanos;
        }
    }

    /**
     * One queued unit of interleaved little-endian float PCM, stamped with the generation it was
     * sent for; STOP is compared by identity, has no bytes, and only wakes a writer blocked in
     * take.
     */
    private static final class Chunk {
        static final Chunk STOP = new Chunk(0, 0, null);
        final int generation;
        final int frames;
        final byte[] bytes;
        Chunk(int generation, int frames, byte[] bytes) {
            this.generation = generation;
            this.frames = frames;
            this.bytes = bytes;
        }
    }

    private final Context context;
    private final Writer out;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the peer's stream id; the control thread writes it while the thread calling message
     * reads it for data chunks, so it must tolerate concurrent access.
     */
    private final ConcurrentHashMap<Integer, Stream> streams = new ConcurrentHashMap<>();
    /**
     * All lifecycle work and interrupts run here, in arrival order, so open, start, pause, close
     * and interrupt handling never overlap one another.
     */
    private final ExecutorService control = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nsgo-pcm-ctl");
        t.setDaemon(true);
        return t;
    });

    /**
     * Once set it never resets: message ignores input, control tasks return early, and every send
     * method drops its output.
     */
    private volatile boolean closed;

    AudioOutput(Context context, Writer out) {
        // The application context is used for the audio-service lookups and the receiver
        // registrations done by each Stream.
        this.context = context.getApplicationContext();
        this.out = out;
    }

    /**
     * Fields are read big-endian, as DataInputStream does. Ops 1 to 4 are parsed on the caller's
     * thread and their work is deferred to the control executor. Op 5 skips the executor and is
     * queued on the stream at once. A chunk can therefore only reach a stream that an already-run
     * open task has put in the map. For an unknown op only a warning is logged, and none of its
     * body is read.
     */
    void message(DataInputStream in) throws IOException {
        if (closed) return;
        int op = in.readUnsignedByte();
        switch (op) {
            case 1: {
                int streamId = in.readInt();
                int reqId = in.readInt();
                int sampleRate = in.readInt();
                int channels = in.readUnsignedByte();
                long latencyHint = in.readLong();
                control.execute(() -> open(streamId, reqId, sampleRate, channels, latencyHint));
                break;
            }
            case 2: {
                int streamId = in.readInt();
                int reqId = in.readInt();
                int generation = in.readInt();
                control.execute(() -> start(streamId, reqId, generation));
                break;
            }
            case 3: {
                int streamId = in.readInt();
                int reqId = in.readInt();
                int generation = in.readInt();
                // Only the low bit of the flag byte counts; any other bits are ignored.
                boolean keepFocus = (in.readUnsignedByte() & 1) != 0;
                control.execute(() -> pause(streamId, reqId, generation, keepFocus));
                break;
            }
            case 4: {
                int streamId = in.readInt();
                int reqId = in.readInt();
                control.execute(() -> close(streamId, reqId));
                break;
            }
            case 5: {
                int streamId = in.readInt();
                int generation = in.readInt();
                int frames = in.readInt();
                int len = in.readInt();
                // Reject malformed lengths before allocating (limit: 64 MiB).
                if (len < 0 || len > (1 << 26)) return;
                byte[] data = new byte[len];
                in.readFully(data);
                // Chunks for an id that was never opened, is already closed, or whose open task
                // has not run yet are read fully and then dropped.
                Stream stream = streams.get(streamId);
                if (stream != null) stream.offerData(generation, frames, data);
                break;
            }
            default:
                Log.w(TAG, "unknown PCM output op: " + op);
                break;
        }
    }

    /**
     * Sets closed before queueing the teardown, so no reply or pull goes out from then on, and
     * tasks already queued return early. Each stream is destroyed, which stops its writer and
     * releases its track. shutdown is called from inside this last task, so the executor finishes
     * it before refusing work. A second call returns at once.
     */
    void closeAll() {
        if (closed) return;
        closed = true;
        control.execute(() -> {
            List<Stream> copy = new ArrayList<>(streams.values());
            streams.clear();
            for (Stream stream : copy) stream.destroy();
            control.shutdown();
        });
    }

    // ---------- control thread ----------

    private void open(int streamId, int reqId, int sampleRate, int channels, long latencyHint) {
        if (closed) return;
        try {
            Stream stream = new Stream(streamId, sampleRate, channels, latencyHint);
            stream.buildTrack();
            streams.put(streamId, stream);
            sendReply(streamId, reqId, "", stream.bufferFrames, stream.chunkFrames, 0L, 0L, stream.nominalLatencyNanos());
        } catch (Throwable t) {
            String msg = t.getMessage();
            // Falls back to the exception's simple class name so a failure reply is never the
            // empty string that every successful reply carries.
            if (msg == null || msg.isEmpty()) msg = t.getClass().getSimpleName();
            sendReply(streamId, reqId, msg, 0, 0, 0L, 0L, 0L);
        }
    }

    /**
     * The success reply is sent before the credits are primed, so the peer gets the reply ahead of
     * the first pulls. If start throws, the stream is rolled back but stays in the map, keeping
     * its built track for a later start.
     */
    private void start(int streamId, int reqId, int generation) {
        if (closed) return;
        Stream stream = streams.get(streamId);
        if (stream == null) {
            sendReply(streamId, reqId, "PCM output is closed", 0, 0, 0L, 0L, 0L);
            return;
        }
        try {
            stream.start(generation);
            sendReply(streamId, reqId, "", stream.bufferFrames, stream.chunkFrames, 0L, 0L, stream.nominalLatencyNanos());
            stream.primeCredits(generation);
        } catch (Throwable t) {
            stream.cleanupAfterFailedStart();
            String msg = t.getMessage();
            if (msg == null || msg.isEmpty()) msg = t.getClass().getSimpleName();
            sendReply(streamId, reqId, msg, 0, 0, 0L, 0L, 0L);
        }
    }

    /**
     * An unknown id still gets a reply with an empty error and zeroed fields rather than a
     * failure.
     */
    private void pause(int streamId, int reqId, int generation, boolean keepFocus) {
        if (closed) return;
        Stream stream = streams.get(streamId);
        if (stream == null) {
            sendReply(streamId, reqId, "", 0, 0, 0L, 0L, 0L);
            return;
        }
        // The returned timing is the position where playback stopped, or the last recorded one if
        // the stream was not running.
        Timing t = stream.pause(generation, keepFocus);
        sendReply(streamId, reqId, "", stream.bufferFrames, stream.chunkFrames, t.played, t.offsetNanos, t.latencyNanos);
    }

    /**
     * Replies even for an unknown id, so repeated closes all succeed. After closeAll the stream is
     * still torn down, but no reply is sent.
     */
    private void close(int streamId, int reqId) {
        Stream stream = streams.remove(streamId);
        if (stream != null) stream.destroy();
        if (!closed) sendReply(streamId, reqId, "", 0, 0, 0L, 0L, 0L);
    }

    // ---------- outbound protocol ----------

    private void sendReply(int streamId, int reqId, String err, int bufferFrames, int chunkFrames,
                           long played, long offsetNanos, long latencyNanos) {
        if (closed) return;
        ByteArrayOutputStream body = new ByteArrayOutputStream(64);
        DataOutputStream b = new DataOutputStream(body);
        try {
            b.writeByte(1);
            b.writeInt(streamId);
            b.writeInt(reqId);
            Protocol.writeString(b, err == null ? "" : err);
            b.writeInt(bufferFrames);
            b.writeInt(chunkFrames);
            b.writeLong(played);
            b.writeLong(offsetNanos);
            b.writeLong(latencyNanos);
        } catch (IOException e) {
            throw new AssertionError(e); // ByteArrayOutputStream cannot actually throw
        }
        out.write(Protocol.AUDIO_OUTPUT_REPORT, body.toByteArray());
    }

    /**
     * Each pull carries credits, which is always chunkFrames in this class, for the given
     * generation, plus the timing taken after the latest write.
     */
    private void sendPull(int streamId, int generation, int credits, Timing timing) {
        if (closed) return;
        ByteArrayOutputStream body = new ByteArrayOutputStream(40);
        DataOutputStream b = new DataOutputStream(body);
        try {
            b.writeByte(2);
            b.writeInt(streamId);
            b.writeInt(generation);
            b.writeInt(credits);
            b.writeLong(timing.played);
            b.writeLong(timing.offsetNanos);
            b.writeLong(timing.latencyNanos);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        out.write(Protocol.AUDIO_OUTPUT_REPORT, body.toByteArray());
    }

    /**
     * Unlike a pull, an interruption carries played and offset but no latency, followed by a
     * reason string.
     */
    private void sendInterrupted(int streamId, int generation, Timing timing, String reason) {
        if (closed) return;
        ByteArrayOutputStream body = new ByteArrayOutputStream(64);
        DataOutputStream b = new DataOutputStream(body);
        try {
            b.writeByte(3);
            b.writeInt(streamId);
            b.writeInt(generation);
            b.writeLong(timing.played);
            b.writeLong(timing.offsetNanos);
            Protocol.writeString(b, reason == null ? "" : reason);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        out.write(Protocol.AUDIO_OUTPUT_REPORT, body.toByteArray());
    }

    // ---------- one Android audio stream ----------

    private final class Stream {
        final int id;
        final int sampleRate;
        final int channels;
        final long latencyHintNanos;
        /**
         * The same attributes serve both the track and the focus request.
         */
        final AudioAttributes attrs;

        AudioTrack track;
        /**
         * bufferFrames and chunkFrames are set only by buildTrack and keep their values after the
         * track is released.
         */
        int bufferFrames;
        int chunkFrames;
        /**
         * running and generation are read across threads by offerData, the writer loop and the
         * listener callbacks. Clearing running or changing generation makes any stale work stop at
         * its next check.
         */
        volatile boolean running;
        volatile int generation;
        /**
         * offerData fills it from the message thread and the writer thread drains it; start and
         * every stop clear it.
         */
        final LinkedBlockingQueue<Chunk> queue = new LinkedBlockingQueue<>();
        Thread writer;

        AudioFocusRequest focusRequest;
        /**
         * True only after a granted request. A pause with keepFocus leaves it set so the next
         * requestFocus can skip asking again.
         */
        boolean hasFocus;
        BroadcastReceiver noisyReceiver;
        boolean hearsNoisy;
        AudioRouting.OnRoutingChangedListener routingListener;
        /**
         * -1 means no device has been seen yet; the first routed device only records its id, and a
         * later, different id triggers an interrupt.
         */
        volatile int routedDeviceId = -1;

        // AudioTrack frame positions are unsigned 32-bit and wrap.
        long writtenInGen;
        /**
         * lastRawHead and headWrap turn the wrapping 32-bit playback head into a 64-bit count;
         * start resets both.
         */
        long lastRawHead;
        long headWrap;
        /**
         * Keeps the reported played count from going backwards within one generation.
         */
        long lastPlayedInGen;
        /**
         * The last raw timestamp frame position that was accepted. start does not reset it, so it
         * links one generation to the next; only a new or released track clears it.
         */
        long lastRawTsFrames;
        /**
         * Subtracted from raw timestamp positions to make them relative to this generation; it is
         * chosen once per generation, as tsBaseDecided records.
         */
        long tsBase;
        boolean tsBaseDecided;
        Timing lastTiming = new Timing(0L, 0L, 0L);

        Stream(int id, int sampleRate, int channels, long latencyHintNanos) {
            this.id = id;
            this.sampleRate = sampleRate;
            this.channels = channels;
            // A negative hint is clamped to 0, which selects the minimum buffer and skips the
            // low-latency attempt.
            this.latencyHintNanos = Math.max(0L, latencyHintNanos);
            this.attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }

        /**
         * bufferFrames is promoted to long before the multiply. For example, 4800 frames at 48000
         * Hz gives 100,000,000 ns.
         */
        long nominalLatencyNanos() {
            return bufferFrames * NANOS_PER_SECOND / sampleRate;
        }

        /**
         * Example at 48000 Hz stereo with a 20 ms hint: bytesPerFrame is 8 and target is 960
         * frames, so targetBytes is 7680. bufferBytes is then the larger of minBytes and 7680,
         * rounded up to whole frames. With no hint, minBytes is used. The old track is released
         * only after the new one has initialized, so a failure leaves the previous track
         * untouched.
         */
        void buildTrack() {
            int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int bytesPerFrame = channels * Float.BYTES;
            int minBytes = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_FLOAT);
            if (minBytes <= 0 || (channels != 1 && channels != 2)) {
                throw new IllegalStateException("unsupported PCM format (" + sampleRate + " Hz, " + channels
                        + " ch): " + minBytes);
            }
            // The floor of 1 keeps a tiny hint from rounding to zero; a 1 ns hint at 48000 Hz
            // computes 0 and becomes 1 frame.
            long target = latencyHintNanos > 0
                    ? Math.max(1L, sampleRate * latencyHintNanos / NANOS_PER_SECOND)
                    : 0L;
            long targetBytes = target > 0 ? target * bytesPerFrame : minBytes;
            // The upper clamp keeps the int cast and the round-up below from overflowing.
            int bufferBytes = (int) Math.max(minBytes, Math.min(targetBytes, Integer.MAX_VALUE - bytesPerFrame));
            // Rounds up to a whole frame; for example, 7683 bytes with 8-byte frames becomes 7688.
            if (bufferBytes % bytesPerFrame != 0) bufferBytes += bytesPerFrame - (bufferBytes % bytesPerFrame);

            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setChannelMask(channelMask)
                    .build();

            AudioTrack next = null;
            // Low latency is tried only when a hint was given. A build exception or an
            // uninitialized track falls through to a plain stream track.
            if (latencyHintNanos > 0) {
                try {
                    next = new AudioTrack.Builder()
                            .setAudioAttributes(attrs)
                            .setAudioFormat(format)
                            .setBufferSizeInBytes(bufferBytes)
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                            .build();
                    if (next.getState() != AudioTrack.STATE_INITIALIZED) {
                        next.release();
                        next = null;
                    }
                } catch (UnsupportedOperationException | IllegalArgumentException e) {
                    // Low-latency mode is unsupported; fall back to a normal stream.
                    next = null;
                }
            }
            if (next == null) {
                next = new AudioTrack.Builder()
                        .setAudioAttributes(attrs)
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(bufferBytes)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            }
            if (next.getState() != AudioTrack.STATE_INITIALIZED) {
                next.release();
                throw new IllegalStateException("AudioTrack failed to initialize");
            }
            if (track != null) track.release();
            track = next;
            // The track may grant a different size than requested; chunk size and nominal latency
            // follow the granted value.
            bufferFrames = Math.max(1, next.getBufferSizeInFrames());
            chunkFrames = chooseChunkFrames(bufferFrames, target, sampleRate);
            // A new track's timestamp positions cannot be compared with the old track's, so the
            // cross-generation reference is dropped.
            lastRawTsFrames = 0L;
            lastTiming = new Timing(0L, 0L, nominalLatencyNanos());
        }

        /**
         * Buffers under 128 frames get half the buffer, at least 1. Otherwise the result lies
         * between 64 and the smaller of maxChunk and half. Example at 48000 Hz with buffer 1920
         * and target 960: half is 960, desired is 960, and the result is 960. With no hint and
         * buffer 3840, desired is 1024, which is the result.
         */
        private int chooseChunkFrames(int buffer, long targetFrames, int rate) {
            if (buffer < 128) return Math.max(1, buffer / 2);
            // ~40 ms upper bound.
            int maxChunk = Math.max(64, Math.min(2048, rate / 25));
            int half = Math.max(64, buffer / 2);
            int desired;
            if (targetFrames > 0) {
                int fromLatency = targetFrames > Integer.MAX_VALUE
                        ? Integer.MAX_VALUE : (int) targetFrames;
                desired = fromLatency;
            } else {
                desired = Math.min(1024, half);
            }
            return Math.max(64, Math.min(desired, Math.min(maxChunk, half)));
        }

        /**
         * Runs on the message thread. Chunks for a stopped stream or another generation are
         * dropped, so late data from an earlier start never plays.
         */
        void offerData(int generation, int frames, byte[] bytes) {
            if (!running || generation != this.generation) return;
            queue.offer(new Chunk(generation, frames, bytes));
        }

        /**
         * A running stream is stopped first, with focus kept. The track is rebuilt if a
         * dead-object interrupt released it. Per-generation counters are reset before the new
         * generation is published. running is set only after play succeeds, so offerData drops
         * data until the writer thread exists.
         */
        void start(int generation) {
            if (running) stopWriterAndFlush(true);
            if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) buildTrack();
            queue.clear();
            writtenInGen = 0L;
            lastRawHead = 0L;
            headWrap = 0L;
            lastPlayedInGen = 0L;
            tsBase = 0L;
            tsBaseDecided = false;
            lastTiming = new Timing(0L, 0L, nominalLatencyNanos());
            routedDeviceId = -1;
            this.generation = generation;

            // The focus result is not checked; playback starts whether or not focus was granted.
            requestFocus(generation);
            registerListeners(generation);
            track.play();
            // Throwing here sends the caller to cleanupAfterFailedStart.
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                throw new IllegalStateException("AudioTrack did not enter playing state");
            }
            // Seeding the id keeps the first routing callback for the current device from counting
            // as a change.
            AudioDeviceInfo routed = track.getRoutedDevice();
            if (routed != null) routedDeviceId = routed.getId();

            running = true;
            writer = new Thread(() -> writeLoop(generation), "nsgo-pcm-" + id);
            writer.setDaemon(true);
            writer.start();
        }

        /**
         * Sends between 2 and 4 pulls of chunkFrames each, based on how many chunks fit in the
         * buffer. For example, 1920 / 960 gives 2 pulls, and 4800 / 480 gives 4. Skipped if the
         * stream was stopped or restarted after start.
         */
        void primeCredits(int generation) {
            if (!running || this.generation != generation) return;
            int prime = Math.max(2, Math.min(4, bufferFrames / Math.max(1, chunkFrames)));
            Timing initial = new Timing(0L, 0L, nominalLatencyNanos());
            for (int i = 0; i < prime; i++) sendPull(id, generation, chunkFrames, initial);
        }

        /**
         * The track stays built, and is only paused and flushed, so the next start can reuse it.
         */
        void cleanupAfterFailedStart() {
            running = false;
            unregisterListeners();
            abandonFocus();
            if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    track.pause();
                    track.flush();
                } catch (IllegalStateException ignored) {
                }
            }
        }

        /**
         * When not running, this returns the last recorded timing, and drops focus and listeners
         * only if keepFocus is false.
         */
        Timing pause(int generation, boolean keepFocus) {
            if (!running) {
                if (!keepFocus) {
                    unregisterListeners();
                    abandonFocus();
                }
                return lastTiming;
            }
            return stopWriterAndFlush(keepFocus);
        }

        /**
         * Order matters. running is cleared first so the writer and offerData stop taking work.
         * Pausing the track lets a blocking write return. The writer is interrupted and joined for
         * up to 1 s. Only then is the position read, so it reflects what was played before flush
         * discards the unplayed remainder.
         */
        private Timing stopWriterAndFlush(boolean keepFocus) {
            running = false;
            // Discard the queued backlog instead of waiting for the sink to
            // drain it. The sentinel only wakes the writer and is never
            // counted as played audio.
            queue.clear();
            queue.offer(Chunk.STOP);

            AudioTrack current = track;
            if (current != null && current.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    current.pause();
                } catch (IllegalStateException ignored) {
                }
            }

            Thread w = writer;
            writer = null;
            // A thread never joins itself here; otherwise the caller is blocked until the writer
            // ends or the timeout passes.
            if (w != null && w != Thread.currentThread()) {
                w.interrupt();
                try {
                    w.join(1_000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt status swallowed by join.
                    Thread.currentThread().interrupt();
                }
            }

            Timing t = lastTiming;
            if (current != null && current.getState() == AudioTrack.STATE_INITIALIZED) {
                t = readTiming(current);
                lastTiming = t;
                try {
                    current.flush();
                } catch (IllegalStateException ignored) {
                }
            }
            // Clears again to drop the STOP sentinel, if the writer never took it, and any chunk
            // queued while stopping.
            queue.clear();

            if (!keepFocus) {
                unregisterListeners();
                abandonFocus();
            }
            return t;
        }

        /**
         * Called from the writer thread and main-looper callbacks. It hands the work to the
         * control thread so teardown is serialized with lifecycle operations. The generation is
         * captured when scheduled, so an interrupt that runs after a newer start is ignored.
         */
        void scheduleInterrupt(int generation, String reason, boolean invalidateTrack) {
            if (closed) return;
            control.execute(() -> handleInterrupt(generation, reason, invalidateTrack));
        }

        /**
         * Interrupts always drop focus and listeners. A dead-object error also releases and nulls
         * the track, so the next start rebuilds it, and clears the timestamp reference as
         * buildTrack does.
         */
        private void handleInterrupt(int generation, String reason, boolean invalidateTrack) {
            if (closed || !running || this.generation != generation) return;
            Timing t = stopWriterAndFlush(false);
            if (invalidateTrack && track != null) {
                try {
                    track.release();
                } catch (RuntimeException ignored) {
                }
                track = null;
                lastRawTsFrames = 0L;
            }
            sendInterrupted(id, generation, t, reason);
        }

        /**
         * Ends with no track, listeners or focus, whether or not the stream was running.
         */
        void destroy() {
            if (running) stopWriterAndFlush(false);
            else {
                unregisterListeners();
                abandonFocus();
            }
            if (track != null) {
                try { track.release(); } catch (RuntimeException ignored) {}
                track = null;
            }
        }

        /**
         * Converts each chunk to floats in a reusable scratch array and hands every sample to the
         * track with blocking writes, adding to writtenInGen. It then reads timing and sends one
         * credit of chunkFrames. Frames are counted from the samples written, not from the chunk's
         * frames field. The loop exits on STOP, an interrupt, a stop, a generation change or a
         * write error.
         */
        private void writeLoop(int generation) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            // Sized for one chunk and grown when a larger chunk arrives.
            float[] scratch = new float[Math.max(1, chunkFrames) * channels];

            while (running && this.generation == generation) {
                Chunk chunk;
                try {
                    chunk = queue.take();
                } catch (InterruptedException e) {
                    break;
                }
                if (chunk == Chunk.STOP || !running || this.generation != generation) break;
                if (chunk.generation != generation || chunk.bytes == null || chunk.bytes.length == 0) continue;
                // Trailing bytes shorter than a float are ignored; 10 bytes gives 2 samples.
                int samples = chunk.bytes.length / Float.BYTES;
                if (samples <= 0) continue;
                if (scratch.length < samples) scratch = new float[samples];
                ByteBuffer.wrap(chunk.bytes, 0, samples * Float.BYTES)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asFloatBuffer()
                        .get(scratch, 0, samples);

                AudioTrack current = track;
                // The track is null after a dead-object interrupt, so the writer exits.
                if (current == null) return;
                int pos = 0;
                while (pos < samples && running && this.generation == generation) {
                    // write counts samples, not frames. pos advances in samples and writtenInGen
                    // in frames: 960 stereo samples add 480 frames.
                    int written = current.write(scratch, pos, samples - pos, AudioTrack.WRITE_BLOCKING);
                    // A negative result is an error code. Only ERROR_DEAD_OBJECT asks the
                    // interrupt to release the track.
                    if (written < 0) {
                        if (running && this.generation == generation) {
                            scheduleInterrupt(generation, "audio output device error (" + written + ")",
                                    written == AudioTrack.ERROR_DEAD_OBJECT);
                        }
                        return;
                    }
                    if (written == 0) {
                        // No progress: stop if the stream was stopped, else retry.
                        if (!running || this.generation != generation) return;
                        continue;
                    }
                    pos += written;
                    writtenInGen += written / channels;
                }
                if (!running || this.generation != generation) return;

                // A credit goes back only after the whole chunk has been accepted by the track.
                Timing timing = readTiming(current);
                lastTiming = timing;
                sendPull(id, generation, chunkFrames, timing);
            }
        }

        /**
         * Example: lastRawHead 0xFFFF_FF00 then raw 0x100. The drop exceeds 2^31, so headWrap
         * grows by 2^32 and the result is 0x1_0000_0100. A smaller backward step is not treated as
         * a wrap.
         */
        private long readPlaybackHead(AudioTrack current) {
            long raw = current.getPlaybackHeadPosition() & 0xFFFF_FFFFL;
            if (raw < lastRawHead && (lastRawHead - raw) > 0x8000_0000L) {
                headWrap += 0x1_0000_0000L;
            }
            lastRawHead = raw;
            return headWrap + raw;
        }

        /**
         * played starts as the extended playback head and is replaced by a timestamp-based count
         * when the timestamp is fresh. It is then clamped between lastPlayedInGen and
         * writtenInGen. Latency is the larger of the nominal latency and the timestamp's future
         * age plus the time the unplayed backlog takes.
         */
        private Timing readTiming(AudioTrack current) {
            long nowNanos = System.nanoTime();
            long played = readPlaybackHead(current);
            long outputOffset = 0L;
            long outputLatency = 0L;
            AudioTimestamp ts = new AudioTimestamp();

            if (current.getTimestamp(ts) && ts.nanoTime > 0L && ts.framePosition >= 0L) {
                // Negative when the timestamp lies in the past, positive when it predicts a future
                // moment.
                long callbackAge = ts.nanoTime - nowNanos;
                if (callbackAge >= STALE_TIMESTAMP_NANOS) {
                    long absolute = ts.framePosition;
                    // Example: the previous generation left lastRawTsFrames at 96000, and the new
                    // timestamp reports 96480 with writtenInGen 960. The base becomes 96000, so
                    // ahead is 480. With no prior reference, absolute 50000, played 400 and
                    // written 960 give a base of 49600. A position not above writtenInGen is taken
                    // as already relative to this generation.
                    if (!tsBaseDecided) {
                        // Decide once per generation which timestamp frame
                        // position corresponds to the start of this generation.
                        if (lastRawTsFrames > 0L && absolute >= lastRawTsFrames
                                && absolute > writtenInGen) {
                            tsBase = lastRawTsFrames;
                        } else if (absolute > writtenInGen) {
                            long injectedAfterSafeReference =
                                    Math.min(played, writtenInGen);
                            tsBase = Math.max(0L, absolute - injectedAfterSafeReference);
                        } else {
                            tsBase = 0L;
                        }
                        tsBaseDecided = true;
                    }
                    long ahead = absolute - tsBase;
                    outputLatency = Math.max(0L, callbackAge);
                    if (callbackAge > 0L) {
                        // The timestamp lies in the future: back out the frames
                        // that have not been presented yet.
                        ahead = Math.max(0L, ahead - callbackAge * sampleRate / NANOS_PER_SECOND);
                        outputOffset = 0L;
                    } else {
                        outputOffset = callbackAge;
                    }
                    // A zero count keeps the playback-head value and does not move the reference.
                    if (ahead > 0L) {
                        played = ahead;
                        lastRawTsFrames = absolute;
                    }
                }
            }

            // Never report more than was written, and never go backwards.
            if (played > writtenInGen) played = writtenInGen;
            // The offset is zeroed because the count no longer matches the moment the timestamp
            // describes.
            if (played < lastPlayedInGen) {
                played = lastPlayedInGen;
                outputOffset = 0L;
            }
            lastPlayedInGen = played;

            long backlog = Math.max(0L, writtenInGen - played);
            // For example, a backlog of 960 frames at 48000 Hz adds 20 ms; the result is never
            // below the nominal latency.
            outputLatency = Math.max(nominalLatencyNanos(), outputLatency + backlog * NANOS_PER_SECOND / sampleRate);
            return new Timing(played, outputOffset, outputLatency);
        }

        /**
         * setWillPauseWhenDucked(true) has the system report a duck as a focus-loss callback
         * instead of lowering the volume itself. Every loss, transient or can-duck included, then
         * schedules an interrupt on the main looper.
         */
        private void requestFocus(int generation) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            if (hasFocus && focusRequest != null) return; // resume reuses the accepted focus
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(change -> {
                        if (change == AudioManager.AUDIOFOCUS_LOSS
                                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            // The generation is read when the callback fires, so a loss after a
                            // restart interrupts the newer generation.
                            scheduleInterrupt(this.generation, "audio focus lost", false);
                        }
                    }, mainHandler)
                    .build();
            hasFocus = am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Both fields are always cleared, even when focus was never granted.
         */
        private void abandonFocus() {
            if (!hasFocus || focusRequest == null) {
                hasFocus = false;
                focusRequest = null;
                return;
            }
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.abandonAudioFocusRequest(focusRequest);
            hasFocus = false;
            focusRequest = null;
        }

        /**
         * The noisy receiver is registered once and kept until unregisterListeners. The routing
         * listener is attached to the current track only if none is set. On TIRAMISU and later the
         * receiver is registered as not exported.
         */
        private void registerListeners(int generation) {
            if (!hearsNoisy) {
                noisyReceiver = new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent intent) {
                        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                            scheduleInterrupt(Stream.this.generation, "audio output route changed", false);
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(noisyReceiver, filter);
                }
                hearsNoisy = true;
            }
            if (track != null && routingListener == null) {
                routingListener = router -> {
                    AudioDeviceInfo device = router.getRoutedDevice();
                    if (device == null) return;
                    int id = device.getId();
                    if (routedDeviceId == -1) {
                        routedDeviceId = id;
                        return;
                    }
                    if (id != routedDeviceId) {
                        routedDeviceId = id;
                        scheduleInterrupt(this.generation, "audio output route changed", false);
                    }
                };
                track.addOnRoutingChangedListener(routingListener, mainHandler);
            }
        }

        /**
         * An IllegalArgumentException from unregistering a receiver that is not registered is
         * ignored. The flags and references are cleared either way, so a later registerListeners
         * registers again.
         */
        private void unregisterListeners() {
            if (hearsNoisy && noisyReceiver != null) {
                try {
                    context.unregisterReceiver(noisyReceiver);
                } catch (IllegalArgumentException ignored) {
                }
            }
            hearsNoisy = false;
            noisyReceiver = null;
            if (routingListener != null && track != null) {
                try {
                    track.removeOnRoutingChangedListener(routingListener);
                } catch (RuntimeException ignored) {
                }
            }
            routingListener = null;
        }
    }
}
