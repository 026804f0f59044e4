/*
 * Plays short sound effects and streamed tracks in response to binary commands, and sends status
 * events back through a writer. For an effect, a worker thread inspects the file and checks its
 * duration and decoded size. The main looper then loads it into a shared SoundPool, and each play
 * is tracked as a voice with an estimated end time. Streamed players are created, driven and
 * closed only by tasks posted to a dedicated player thread, so the players map is touched only
 * there. Every outcome, including failures and ended playbacks, is reported as a record through
 * report.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

final class Audio {
    /**
     * Command type codes read from the incoming stream; the gap between CLOSE and PLAYBACK_SET
     * means the value 11 falls to the unknown-command error.
     */
    private static final int LOAD = 0;
    private static final int PLAY = 1;
    private static final int STOP = 2;
    private static final int UNLOAD = 3;
    private static final int OPEN = 4;
    private static final int PRELOAD = 5;
    private static final int RESUME = 6;
    private static final int PAUSE = 7;
    private static final int SEEK = 8;
    private static final int SET = 9;
    private static final int CLOSE = 10;
    private static final int PLAYBACK_SET = 12;
    private static final int PLAYBACK_STOP = 13;

    /**
     * Event type codes written into outgoing report records.
     */
    static final int LOADED = 0;
    static final int OPENED = 1;
    static final int PLAYING = 2;
    static final int PAUSED = 3;
    static final int PROGRESS = 4;
    static final int BUFFER = 5;
    static final int ENDED = 6;
    static final int FAILURE = 7;
    static final int PLAYBACK_ENDED = 9;

    /**
     * Caps both the SoundPool stream count and the voices list; a play at this size first steals
     * the oldest voice.
     */
    private static final int MAX_VOICES = 32;

    // Largest decoded sample SoundPool accepts (1 MiB).
    private static final long MAX_SAMPLE_BYTES = 1024L * 1024L;

    /**
     * One loaded or loading effect: limit is handed to AudioSource.soundFile, and maxDuration is
     * compared against the track duration in microseconds. sample stays 0 until SoundPool accepts
     * the file, and loaded turns true only in the load-complete callback.
     */
    private static final class Sound {
        final int owner;
        final int id;
        final long limit;
        final long maxDuration;
        Future<?> inspecting;
        int sample;
        long duration;
        long bytes;
        boolean loaded;

        Sound(int owner, int id, long limit, long maxDuration) {
            this.owner = owner;
            this.id = id;
            this.limit = limit;
            this.maxDuration = maxDuration;
        }
    }

    /**
     * One started stream of an effect. remaining is the time still to play, in nanoseconds of
     * media time, and changed is the elapsedRealtimeNanos stamp it was last brought up to date.
     */
    private static final class Voice {
        final Sound sound;
        final boolean loop;
        final int playback;
        final int stream;
        float left;
        float right;
        float rate;
        long changed;
        double remaining;
        Runnable completion;

        Voice(Sound sound, int playback, int stream, float left, float right, float rate,
                boolean loop, long changed) {
            this.sound = sound;
            this.loop = loop;
            this.playback = playback;
            this.stream = stream;
            this.left = left;
            this.right = right;
            this.rate = rate;
            this.changed = changed;
            // duration is in microseconds, so times 1000 gives nanoseconds: a 2,000,000 µs sound
            // starts with 2e9.
            remaining = sound.duration * 1000.0;
        }

        /**
         * Charges the wall time since changed at the current rate and clamps at zero. For example,
         * 1e9 remaining at rate 1.5 after 2e8 ns leaves 7e8. Looping voices never run down; only
         * their stamp moves.
         */
        void advance(long now) {
            if (!loop) {
                remaining = Math.max(
                    0,
                    remaining - Math.max(0, now - changed) * (double) rate
                );
            }
            changed = now;
        }
    }

    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Downloads.Writer out;
    /**
     * sounds is keyed by command id, loading by SoundPool sample id until its load-complete
     * callback, and voices is kept in start order so index 0 is the oldest.
     */
    private final SparseArray<Sound> sounds = new SparseArray<>();
    private final SparseArray<Sound> loading = new SparseArray<>();
    private final ArrayList<Voice> voices = new ArrayList<>();
    private final SparseArray<AudioPlayer> players = new SparseArray<>();
    /**
     * pool, inspectors and the player thread are all created on first need; close releases them
     * and sets pool and media back to null.
     */
    private SoundPool pool;
    private ExecutorService inspectors;
    private Handler media;
    private HandlerThread playerThread;

    Audio(Context context, Downloads.Writer out) {
        this.context = context.getApplicationContext();
        this.out = out;
    }

    /**
     * Each command starts with id, type and playback. Then come fields that depend on the type,
     * and they must be read here in exactly the order the sender wrote them. A type that matches
     * no case throws after the header is consumed.
     */
    void command(
        int owner,
        boolean active,
        DataInputStream input
    ) throws IOException {
        int id = input.readInt();
        int type = input.readUnsignedByte();
        int playback = input.readInt();
        switch (type) {
            case LOAD -> {
                String source = source(input);
                Sound sound = new Sound(
                    owner,
                    id,
                    input.readLong(),
                    input.readLong()
                );
                // put replaces any earlier sound with this id; checks of the form sounds.get(id)
                // != sound later discard work still running for the replaced one.
                unload(id);
                sounds.put(id, sound);
                // A null source registers the sound without loading it; a later call to file
                // supplies the source or a failure.
                if (source != null) load(sound, source);
            }
            case PLAY -> play(
                sounds.get(id),
                playback,
                input.readFloat(),
                input.readFloat(),
                input.readFloat(),
                input.readFloat(),
                input.readBoolean()
            );
            case STOP -> stop(sounds.get(id));
            case UNLOAD -> unload(id);
            case OPEN -> {
                // All fields are read here, before posting, because the stream can only be
                // consumed in order on this thread.
                String source = source(input);
                float volume = input.readFloat();
                float rate = input.readFloat();
                boolean loop = input.readBoolean();
                int mode = input.readUnsignedByte();
                long start = input.readLong();
                long crossfade = input.readLong();
                long prebuffer = input.readLong();
                if (media == null) {
                    playerThread = new HandlerThread("nsgo-audio-player");
                    playerThread.start();
                    media = new Handler(playerThread.getLooper());
                }
                // The handler is captured so the new player keeps the thread it was created on,
                // even if close later clears media.
                Handler handler = media;
                handler.post(() -> players.put(
                    id,
                    new AudioPlayer(
                        this,
                        context,
                        handler,
                        owner,
                        id,
                        source,
                        volume,
                        rate,
                        loop,
                        prebuffer,
                        mode,
                        start,
                        crossfade
                    )
                ));
            }
            case PRELOAD -> player(id, AudioPlayer::preload);
            case RESUME -> player(
                id,
                player -> player.play(active)
            );
            case PAUSE -> player(id, AudioPlayer::pause);
            // The seek target is read now; the lambda only carries the value to the player thread.
            case SEEK -> {
                long to = input.readLong();
                player(id, player -> player.seek(to));
            }
            case SET -> {
                float volume = input.readFloat();
                float rate = input.readFloat();
                boolean loop = input.readBoolean();
                player(id, player -> player.set(volume, rate, loop));
            }
            case CLOSE -> player(
                id,
                player -> {
                    // The entry is removed before close, so a later command for this id finds no
                    // player and is dropped.
                    players.remove(id);
                    player.close();
                }
            );
            case PLAYBACK_SET -> setPlayback(
                id,
                playback,
                input.readFloat(),
                input.readFloat(),
                input.readFloat(),
                input.readFloat()
            );
            case PLAYBACK_STOP -> stopPlayback(id, playback);
            default -> throw new IOException("unknown audio command " + type);
        }
    }

    /**
     * A true flag means no source follows.
     */
    private static String source(DataInputStream input) throws IOException {
        return input.readBoolean() ? null : Protocol.readString(input);
    }

    /**
     * Runs the command on the player thread only if a player with that id still exists there;
     * before the first OPEN or after close, the command is dropped silently.
     */
    private void player(int id, Consumer<AudioPlayer> command) {
        if (media != null) media.post(() -> {
            AudioPlayer player = players.get(id);
            if (player != null) command.accept(player);
        });
    }

    /**
     * Delivers the result of a source request: a sound with this id takes priority over a player
     * with the same id. An empty code means success and starts loading. A different owner is
     * ignored in both branches.
     */
    void file(int owner, int id, String source, String code, String message) {
        Sound sound = sounds.get(id);
        if (sound != null) {
            if (sound.owner != owner) return;
            if (code.isEmpty()) load(sound, source);
            else soundFailed(sound, code, message);
            return;
        }
        player(
            id,
            player -> {
                if (player.owner == owner) player.file(source, code, message);
            }
        );
    }

    /**
     * Inspections run on a two-thread pool; the Future is kept so unload can cancel them.
     */
    private void load(Sound sound, String source) {
        if (inspectors == null) {
            inspectors = Executors.newFixedThreadPool(
                2,
                task -> new Thread(task, "nsgo-sound-load")
            );
        }
        sound.inspecting = inspectors.submit(() -> inspect(sound, source));
    }

    /**
     * Runs off the main looper: it fetches the file, checks its first audio track, and hands the
     * file to loadSample on the main looper. A failure at any step is reported and the file is not
     * passed on.
     */
    private void inspect(Sound sound, String source) {
        File file;
        try {
            file = AudioSource.soundFile(context, source, sound.limit);
        } catch (AudioSource.Limit error) {
            reportSoundFailure(sound, "quota-exceeded", error.getMessage());
            return;
        } catch (IOException | RuntimeException error) {
            reportSoundFailure(
                sound,
                AudioSource.remote(source) ? "network" : "not-supported",
                error.toString()
            );
            return;
        }
        MediaExtractor extractor = new MediaExtractor();
        boolean posted = false;
        try {
            extractor.setDataSource(file.getPath());
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Tracks that are not audio are skipped. The first audio track missing duration,
                // rate or channels, or holding invalid values, breaks to the no-audio-track
                // failure below.
                if (mime == null || !mime.startsWith("audio/")) continue;
                if (
                    !format.containsKey(MediaFormat.KEY_DURATION) ||
                    !format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ||
                    !format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ) break;
                long microseconds = format.getLong(MediaFormat.KEY_DURATION);
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                if (microseconds < 0 || rate <= 0 || channels <= 0) break;
                if (microseconds > sound.maxDuration) {
                    reportSoundFailure(
                        sound,
                        "quota-exceeded",
                        "the sound is longer than its limit of " +
                            sound.maxDuration / 1000L + " ms"
                    );
                    return;
                }
                // Estimates 16-bit PCM size: 5,000,000 µs at 44100 Hz stereo gives 220500 frames ×
                // 2 × 2 = 882000 bytes, which is allowed. At 6 s it gives 1,058,400 bytes, which
                // is rejected.
                double frames = Math.ceil(microseconds * (double) rate / 1_000_000.0);
                double bytes = frames * channels * Short.BYTES;
                if (bytes > MAX_SAMPLE_BYTES) {
                    reportSoundFailure(
                        sound,
                        "quota-exceeded",
                        "decoded audio exceeds Android's 1 MiB SoundPool limit"
                    );
                    return;
                }
                // posted records whether the main looper took ownership of the file; loadSample
                // deletes it in that case, and the finally block below deletes it otherwise.
                posted = ui.post(
                    () -> loadSample(
                        sound,
                        file,
                        microseconds,
                        (long) bytes
                    )
                );
                return;
            }
            reportSoundFailure(sound, "decode", "the source has no audio track with a duration");
        } catch (IOException | RuntimeException error) {
            reportSoundFailure(sound, "decode", error.toString());
        } finally {
            extractor.release();
            if (!posted) file.delete();
        }
    }

    /**
     * Runs on the main looper. The identity check drops results for a sound that was unloaded or
     * replaced while it was being inspected, and the finally block always deletes the file.
     */
    private void loadSample(
        Sound sound,
        File file,
        long duration,
        long bytes
    ) {
        try {
            if (sounds.get(sound.id) != sound) return;
            sound.inspecting = null;
            if (pool == null) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                pool = new SoundPool.Builder()
                    .setMaxStreams(MAX_VOICES)
                    .setAudioAttributes(attributes)
                    .build();
                // The listener looks the sample up in loading. A sample that was unloaded first,
                // or a callback from a pool that has since been released, is ignored. A status of
                // 0 means success.
                pool.setOnLoadCompleteListener(
                    (source, id, status) -> {
                        Sound loaded = loading.get(id);
                        loading.remove(id);
                        if (source != pool || loaded == null) return;
                        if (status != 0) {
                            soundFailed(
                                loaded,
                                "decode",
                                "SoundPool load failed (" + status + ")"
                            );
                        } else {
                            loaded.loaded = true;
                            report(
                                loaded.owner,
                                loaded.id,
                                LOADED,
                                loaded.duration,
                                0,
                                loaded.bytes,
                                0,
                                0,
                                false,
                                "",
                                ""
                            );
                        }
                    }
                );
            }
            // SoundPool returns 0 when it cannot take the file.
            sound.sample = pool.load(file.getPath(), 1);
            if (sound.sample == 0) {
                soundFailed(sound, "decode", "SoundPool could not load the source");
                return;
            }
            // duration and bytes are stored before the sample goes into loading, because the
            // callback only reports sounds it finds there.
            sound.duration = duration;
            sound.bytes = bytes;
            loading.put(sound.sample, sound);
        } catch (RuntimeException error) {
            soundFailed(sound, "failed", error.toString());
        } finally {
            file.delete();
        }
    }

    /**
     * Moves failure handling from the worker threads onto the main looper, where sounds is read
     * and changed.
     */
    private void reportSoundFailure(Sound sound, String code, String message) {
        ui.post(() -> soundFailed(sound, code, message));
    }

    /**
     * The identity check makes a stale or repeated failure a no-op; otherwise the sound is
     * unloaded before the failure is sent.
     */
    private void soundFailed(Sound sound, String code, String message) {
        if (sounds.get(sound.id) != sound) return;
        unload(sound.id);
        failure(sound.owner, sound.id, code, message);
    }

    private void play(
        Sound sound,
        int playback,
        float volume,
        float left,
        float right,
        float rate,
        boolean loop
    ) {
        // A sound that is still loading, failed or unknown is ignored without any report.
        if (sound == null || !sound.loaded) return;
        long now = SystemClock.elapsedRealtimeNanos();
        // Goes backwards because finishVoice removes entries; non-looping voices whose estimated
        // time has run out are retired before their completion callbacks fire.
        for (int index = voices.size() - 1; index >= 0; index--) {
            Voice voice = voices.get(index);
            voice.advance(now);
            if (voice.remaining == 0) finishVoice(voice, false);
        }
        // Steals the oldest voice, stopping its stream, so the voice count never exceeds the
        // pool's stream limit.
        if (voices.size() == MAX_VOICES) finishVoice(voices.get(0), true);
        // A loop argument of -1 repeats until stopped and 0 plays once; the volume is split into
        // left and right gains.
        int stream = pool.play(
            sound.sample,
            volume * left,
            volume * right,
            1,
            loop ? -1 : 0,
            rate
        );
        // Stream 0 means SoundPool did not start playback; a tracked playback still gets its ended
        // event so the sender is not left waiting.
        if (stream == 0) {
            if (playback != 0) {
                report(
                    sound.owner,
                    sound.id,
                    PLAYBACK_ENDED,
                    0,
                    0,
                    0,
                    0,
                    0,
                    false,
                    "",
                    "",
                    playback
                );
            }
            return;
        }
        Voice voice = new Voice(
            sound,
            playback,
            stream,
            left,
            right,
            rate,
            loop,
            now
        );
        voice.completion = () -> finishVoice(voice, false);
        voices.add(voice);
        scheduleVoice(voice);
    }

    /**
     * Drops any earlier completion so that a rate change reschedules it. Example: 2e9 ns remaining
     * at rate 2.0 gives ceil(2e9 / 2 / 1e6) = 1000 ms. Looping voices get no completion and end
     * only when stopped.
     */
    private void scheduleVoice(Voice voice) {
        ui.removeCallbacks(voice.completion);
        if (voice.loop) return;
        long delay = (long) Math.ceil(voice.remaining / voice.rate / 1_000_000.0);
        ui.postDelayed(voice.completion, delay);
    }

    /**
     * The removal check makes this idempotent, so a completion that races a stop reports only
     * once. Natural ends skip pool.stop, and only tracked playbacks (non-zero) are reported.
     */
    private void finishVoice(Voice voice, boolean stop) {
        if (!voices.remove(voice)) return;
        ui.removeCallbacks(voice.completion);
        if (stop) pool.stop(voice.stream);
        if (voice.playback != 0) {
            report(
                voice.sound.owner,
                voice.sound.id,
                PLAYBACK_ENDED,
                voice.sound.duration,
                0,
                0,
                0,
                0,
                false,
                "",
                "",
                voice.playback
            );
        }
    }

    /**
     * Acts on the first voice that matches both sound id and playback. It brings the voice up to
     * date at its old rate before the new rate applies, so the time already played is charged
     * correctly.
     */
    private void setPlayback(
        int sound,
        int playback,
        float volume,
        float left,
        float right,
        float rate
    ) {
        for (Voice voice : voices) {
            if (voice.sound.id != sound || voice.playback != playback) continue;
            voice.advance(SystemClock.elapsedRealtimeNanos());
            // A voice found already finished is retired instead of being changed; returning
            // straight away also avoids iterating further after the list was modified.
            if (voice.remaining == 0) {
                finishVoice(voice, false);
                return;
            }
            voice.left = left;
            voice.right = right;
            pool.setVolume(voice.stream, volume * left, volume * right);
            pool.setRate(voice.stream, rate);
            voice.rate = rate;
            scheduleVoice(voice);
            return;
        }
    }

    /**
     * Stops only the first voice that matches sound id and playback; returning straight after the
     * removal keeps the for-each loop from touching the changed list.
     */
    private void stopPlayback(int sound, int playback) {
        for (Voice voice : voices) {
            if (voice.sound.id != sound || voice.playback != playback) continue;
            finishVoice(voice, true);
            return;
        }
    }

    /**
     * Goes backwards because each finishVoice call removes the voice from the list.
     */
    private void stop(Sound sound) {
        if (sound == null) return;
        for (int index = voices.size() - 1; index >= 0; index--) {
            Voice voice = voices.get(index);
            if (voice.sound == sound) finishVoice(voice, true);
        }
    }

    /**
     * Interrupts any running inspection, stops its voices, and drops it from loading so that a
     * late load-complete callback is ignored. A non-zero sample implies the pool was already
     * created.
     */
    private void unload(int id) {
        Sound sound = sounds.get(id);
        if (sound == null) return;
        sounds.remove(id);
        if (sound.inspecting != null) sound.inspecting.cancel(true);
        stop(sound);
        if (sound.sample != 0) {
            loading.remove(sound.sample);
            pool.unload(sound.sample);
        }
    }

    void pauseSurface(int owner) {
        eachPlayer(owner, AudioPlayer::pause);
    }

    /**
     * Posts one pass over the players on the player thread, going backwards so the command may
     * remove entries.
     */
    private void eachPlayer(int owner, Consumer<AudioPlayer> command) {
        if (media != null) media.post(
            () -> {
                for (int index = players.size() - 1; index >= 0; index--) {
                    AudioPlayer player = players.valueAt(index);
                    if (player.owner == owner) command.accept(player);
                }
            }
        );
    }

    /**
     * Sounds are unloaded right away, while players for the same owner are closed later on the
     * player thread.
     */
    void closeSurface(int owner) {
        for (int index = sounds.size() - 1; index >= 0; index--) {
            Sound sound = sounds.valueAt(index);
            if (sound.owner == owner) unload(sound.id);
        }
        eachPlayer(
            owner,
            player -> {
                players.remove(player.id);
                player.close();
            }
        );
    }

    /**
     * The close task is posted before quitSafely, which still runs messages already queued, so
     * every player gets closed. Clearing media makes later player commands no-ops, and a new OPEN
     * starts a fresh thread.
     */
    void close() {
        for (int index = sounds.size() - 1; index >= 0; index--) {
            unload(sounds.keyAt(index));
        }
        if (pool != null) {
            pool.release();
            pool = null;
        }
        if (inspectors != null) inspectors.shutdownNow();
        inspectors = null;
        if (media != null) {
            media.post(
                () -> {
                    for (int index = 0; index < players.size(); index++) {
                        players.valueAt(index).close();
                    }
                    players.clear();
                }
            );
            playerThread.quitSafely();
            media = null;
        }
    }

    /**
     * Failures carry only the code and message; every numeric field is zero.
     */
    void failure(int owner, int id, String code, String message) {
        report(owner, id, FAILURE, 0, 0, 0, 0, 0, false, code, message);
    }

    /**
     * Shorthand for the full report with nested set to 0.
     */
    void report(
        int owner,
        int id,
        int type,
        long duration,
        long position,
        long bytes,
        int ranges,
        int width,
        boolean height,
        String code,
        String message
    ) {
        report(
            owner,
            id,
            type,
            duration,
            position,
            bytes,
            ranges,
            width,
            height,
            code,
            message,
            0
        );
    }

    /**
     * Writes one fixed-order record (owner, id, nested, type, then the numeric fields and two
     * strings) and passes it to the writer under type 33. Receivers depend on this field order.
     */
    void report(
        int owner,
        int id,
        int type,
        long duration,
        long position,
        long bytes,
        int ranges,
        int width,
        boolean height,
        String code,
        String message,
        int nested
    ) {
        ByteArrayOutputStream bytes_out = new ByteArrayOutputStream(64);
        DataOutputStream data = new DataOutputStream(bytes_out);
        try {
            data.writeInt(owner);
            data.writeInt(id);
            data.writeInt(nested);
            data.writeByte(type);
            data.writeLong(duration);
            data.writeLong(position);
            data.writeLong(bytes);
            data.writeInt(ranges);
            data.writeInt(width);
            data.writeBoolean(height);
            Protocol.writeString(data, code);
            Protocol.writeString(data, message);
        } catch (IOException ignored) {
            throw new AssertionError(ignored);
        }
        out.write(Protocol.AUDIO_REPORT, bytes_out.toByteArray());
    }
}
