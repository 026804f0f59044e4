/*
 * Plays a single sound through one MediaPlayer for one owner/id pair and reports every state
 * change back to Audio, using numbered states (1 after a successful prepare, 2 when playback
 * begins, 3 on pause, 4 after position changes, 5 for buffering, 6 at the end). A caller asks for
 * work through file, preload, play, seek, set and close. The MediaPlayer answers asynchronously
 * through its listeners, which re-enter this object. All flags assume one thread: the media
 * Handler runs the timeout, progress polling, the noisy-output receiver and focus changes. Any
 * failure closes the player and passes a code to Audio.failure.
 */
package dev.oneo.nsgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.IOException;

final class AudioPlayer {
    /**
     * Only a session value equal to this requests audio focus in holdFocus; session 0 also picks
     * the music content type over speech.
     */
    private static final int PLAYBACK = 1;
    private static final long LOAD_TIMEOUT = 60_000;

    private final Audio audio;
    private final Context context;
    private final Handler media;
    /**
     * Both the owner and the id are passed with every report and failure so Audio can route them.
     */
    final int owner;
    final int id;
    private final AudioAttributes attributes;
    private final int session;
    private final long interval;
    private final long loopStart;
    private final Runnable progress = this::progress;
    /**
     * Posted for LOAD_TIMEOUT after prepareAsync and removed in prepared or close, so it fires
     * only if preparation stalls for 60 seconds.
     */
    private final Runnable timeout = () ->
        fail(AudioSource.remote(this.source) ? "network" : "failed", "audio preparation timed out");
    /**
     * Becoming noisy while playing is treated as a failure rather than a pause, so the player is
     * closed and the position is kept for a retry.
     */
    private final BroadcastReceiver route = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (playing
                    && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                fail("failed", "the audio output went away");
        }
    };

    private MediaPlayer player;
    private AudioFocusRequest focus;
    private boolean listeningForRoute;

    private String source;
    private String sourceError = "";
    private String sourceMessage = "";
    private float volume;
    private float rate;
    private boolean loop;
    private boolean prepareWanted;
    private boolean prepared;
    private boolean wanted;
    private boolean playing;
    private boolean ended;
    private boolean pendingSeek;
    private boolean seeking;
    private long position;
    private long duration;
    /**
     * seeks counts seek requests; seekingNumber is the request now running in MediaPlayer;
     * appliedSeeks is the last one completed and is reported. For example, seek(5000) followed by
     * seek(9000) before the first finishes gives seeks=2, and the first completion sets
     * appliedSeeks=1 and then starts request 2.
     */
    private int seeks;
    private int seekingNumber;
    private int appliedSeeks;
    private int laps;

    AudioPlayer(Audio audio, Context context, Handler media, int owner, int id, String source,
                float volume, float rate, boolean loop, long loopStart, int session,
                long interval, long startPosition) {
        this.audio = audio;
        this.context = context;
        this.media = media;
        this.owner = owner;
        this.id = id;
        this.source = source;
        this.volume = volume;
        this.rate = rate;
        this.loop = loop;
        // A negative loop start is clamped to 0, and the polling interval is held to at least 16
        // ms so progress cannot spin.
        this.loopStart = Math.max(0, loopStart);
        this.session = session;
        this.interval = Math.max(16, interval);
        this.position = startPosition;
        // A nonzero start position becomes a pending seek that prepared applies before anything
        // starts.
        this.pendingSeek = startPosition > 0;
        attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(session == 0
                ? AudioAttributes.CONTENT_TYPE_MUSIC : AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    }

    /**
     * A source can arrive after preload or play asked for it; prepare returns early while source
     * is null and leaves prepareWanted set, so the call here completes that deferred request.
     */
    void file(String path, String error, String message) {
        source = path;
        sourceError = error;
        sourceMessage = message;
        if (prepareWanted) prepare();
    }
    void preload() {
        prepareWanted = true;
        prepare();
    }
    /**
     * A stop request on an idle player still reports state 3, so the caller always gets an answer.
     */
    void play(boolean start) {
        if (!start) {
            if (wanted || playing) pause();
            else report(3, false);
            return;
        }
        wanted = true;
        preload();
        if (prepared) start();
    }

    private void prepare() {
        // A second prepare while a player exists does nothing, which lets play call preload
        // repeatedly.
        if (player != null || source == null) return;
        prepareWanted = false;
        // A source error recorded by file is reported here instead of building a player.
        if (!sourceError.isEmpty()) {
            fail(sourceError, sourceMessage);
            return;
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(attributes);
            player.setOnPreparedListener(this::prepared);
            player.setOnCompletionListener(this::completed);
            player.setOnSeekCompleteListener(this::sought);
            player.setOnInfoListener((sender, what, extra) -> {
                // Callbacks are matched against the current player because close clears the field
                // before releasing, so late events from a released instance are ignored.
                if (sender != player) return false;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START
                        || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    report(5, what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
                    return true;
                }
                return false;
            });
            player.setOnErrorListener((sender, what, extra) -> {
                if (sender == player) fail(
                    mediaError(what, extra), "media error " + what + " (" + extra + ")");
                return true;
            });
            AudioSource.player(context, player, source);
            player.prepareAsync();
            media.postDelayed(timeout, LOAD_TIMEOUT);
        } catch (FileNotFoundException | SecurityException notFound) {
            // Each exception class maps to a failure code, and any failure on an http or https
            // source is reported as network.
            fail(AudioSource.remote(source) ? "network" : "not-supported", notFound.toString());
        } catch (IOException | IllegalArgumentException bad) {
            fail(AudioSource.remote(source) ? "network" : "decode", bad.toString());
        } catch (RuntimeException bad) {
            fail("failed", bad.toString());
        }
    }
    /**
     * Maps a MediaPlayer error to a failure code. A dead media server is always failed, and an
     * unsupported or malformed extra is decode. IO or timeout extras are network only for remote
     * sources. Anything else is decode before prepare finished and failed after it.
     */
    private String mediaError(int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) return "failed";
        if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                || extra == MediaPlayer.MEDIA_ERROR_MALFORMED) return "decode";
        if (AudioSource.remote(source)
                && (extra == MediaPlayer.MEDIA_ERROR_IO
                    || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT))
            return "network";
        return prepared ? "failed" : "decode";
    }
    private void prepared(MediaPlayer ready) {
        if (ready != player) return;
        media.removeCallbacks(timeout);
        try {
            // Containers that prepare with only video or no tracks are rejected, because only an
            // audio track counts.
            boolean audioTrack = false;
            for (MediaPlayer.TrackInfo track : ready.getTrackInfo())
                audioTrack = audioTrack || track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
            if (!audioTrack) {
                fail("decode", "the source has no audio track");
                return;
            }
            prepared = true;
            duration = Math.max(0, ready.getDuration());
            ready.setVolume(volume, volume);
            report(1, false);
            // The initial seek runs first; sought calls start once it lands, so playback never
            // begins at 0 and then jumps.
            if (pendingSeek) applySeek();
            else start();
        } catch (RuntimeException denied) {
            fail("failed", denied.toString());
        }
    }

    private void start() {
        // Playing waits until play was requested, prepare has finished and no seek is running or
        // queued; each of those paths calls start again when its condition clears.
        if (!wanted || !prepared || seeking || pendingSeek) return;
        try {
            if (!holdFocus()) {
                fail("not-allowed", "Android refused audio focus");
                return;
            }
            // After a completion, position is set back to 0 to match MediaPlayer, which restarts
            // from the beginning when started after it completes.
            if (ended) position = 0;
            ended = false;
            if (!player.isPlaying()) player.start();
            applyRate();
            // The noisy-output receiver, state 2 and polling are set up only on the change to
            // playing, so repeated start calls do not register twice.
            if (!playing) {
                playing = true;
                watchRoute();
                report(2, false);
                scheduleProgress();
            }
        } catch (RuntimeException denied) {
            fail("failed", denied.toString());
        }
    }
    void pause() {
        if (!wanted && !playing) return;
        wanted = false;
        if (playing) {
            try {
                player.pause();
                // While a seek is running or queued, position keeps the seek target, because
                // getCurrentPosition would still show the old point.
                if (!seeking && !pendingSeek) position = Math.max(0, player.getCurrentPosition());
            } catch (RuntimeException denied) {
                fail("failed", denied.toString());
                return;
            }
        }
        playing = false;
        releaseOutput();
        report(3, false);
    }

    /**
     * Records the target and queues it; if the player is not prepared yet or another seek is
     * running, applySeek returns and the queue is served by prepared or sought.
     */
    void seek(long target) {
        position = Math.max(0, target);
        pendingSeek = true;
        ++seeks;
        applySeek();
    }
    private void applySeek() {
        if (!prepared || seeking) return;
        try {
            if (ended) player.pause();
            ended = false;
            pendingSeek = false;
            seeking = true;
            seekingNumber = seeks;
            // The target is clamped to a known duration; a duration of 0 means unknown, and the
            // target is then passed as given.
            player.seekTo(duration > 0 ? Math.min(position, duration) : position,
                MediaPlayer.SEEK_CLOSEST);
        } catch (RuntimeException denied) {
            fail("failed", denied.toString());
        }
    }
    private void sought(MediaPlayer ready) {
        if (ready != player || !seeking) return;
        seeking = false;
        appliedSeeks = seekingNumber;
        // A seek requested while this one ran replaces it before any report, so only the latest
        // target is reported and playing resumes from there.
        if (pendingSeek) {
            applySeek();
            return;
        }
        try {
            position = Math.max(0, ready.getCurrentPosition());
            report(4, false);
            start();
        } catch (RuntimeException denied) {
            fail("failed", denied.toString());
        }
    }

    /**
     * New values are stored even before prepare, so prepared and start pick them up later; the
     * rate is pushed only while playing because applyRate runs on start.
     */
    void set(float nextVolume, float nextRate, boolean nextLoop) {
        volume = nextVolume;
        rate = nextRate;
        loop = nextLoop;
        if (!prepared) return;
        try {
            player.setVolume(volume, volume);
            if (playing) applyRate();
        } catch (RuntimeException denied) {
            fail("failed", denied.toString());
        }
    }
    private void applyRate() {
        PlaybackParams parameters = player.getPlaybackParams();
        // The parameters are only reset when the speed differs, which avoids needless calls during
        // each start and loop.
        if (parameters.getSpeed() != rate) player.setPlaybackParams(parameters.setSpeed(rate));
    }

    private void completed(MediaPlayer ready) {
        // A completion that arrives while paused or during a seek is ignored.
        if (ready != player || !playing || seeking || pendingSeek) return;
        if (loop) {
            try {
                // Restarts from loopStart when it lies inside the sound, else from 0; with
                // duration 10000, a loopStart of 2000 seeks to 2000, while 12000 restarts at 0.
                // laps counts each pass and is reported.
                position = loopStart < duration ? loopStart : 0;
                ++laps;
                if (position > 0) player.seekTo((int)position);
                player.start();
                applyRate();
                report(4, false);
                scheduleProgress();
            } catch (RuntimeException denied) {
                fail("failed", denied.toString());
            }
            return;
        }
        // End of a non-looping sound: ended makes the next start or seek reset position from
        // duration, and focus and the receiver are released.
        ended = true;
        playing = false;
        wanted = false;
        position = duration;
        releaseOutput();
        report(6, false);
    }

    private void scheduleProgress() {
        media.removeCallbacks(progress);
        media.postDelayed(progress, interval);
    }
    /**
     * Polls the player position every interval while playing and reports it as state 4; during a
     * seek it skips the read so the target is not overwritten, but keeps rescheduling.
     */
    private void progress() {
        if (!playing) return;
        try {
            if (!seeking && !pendingSeek) {
                position = Math.max(0, player.getCurrentPosition());
                report(4, false);
            }
            scheduleProgress();
        } catch (RuntimeException denied) {
            fail("failed", denied.toString());
        }
    }

    private boolean holdFocus() {
        // Only sessions equal to PLAYBACK request focus, and a focus already held is reused.
        if (session != PLAYBACK || focus != null) return true;
        AudioManager manager = context.getSystemService(AudioManager.class);
        if (manager == null) return false;
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(change -> {
                // Any loss of focus (a negative change) pauses; the focus check drops events that
                // arrive after releaseOutput abandoned the request.
                if (change < 0 && focus != null) pause();
            }, media)
            .build();
        if (manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }
        focus = request;
        return true;
    }
    private void watchRoute() {
        if (listeningForRoute) return;
        IntentFilter noisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From API 33 the receiver must declare whether it is exported; both branches deliver on
        // the media Handler.
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(route, noisy, null, media, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(route, noisy, null, media);
        listeningForRoute = true;
    }
    /**
     * Undoes what start and holdFocus acquired: polling, audio focus and the receiver. Pause,
     * completion and close all share it, and it is safe to call twice.
     */
    private void releaseOutput() {
        media.removeCallbacks(progress);
        if (focus != null) {
            AudioManager manager = context.getSystemService(AudioManager.class);
            if (manager != null) manager.abandonAudioFocusRequest(focus);
            focus = null;
        }
        if (listeningForRoute) {
            context.unregisterReceiver(route);
            listeningForRoute = false;
        }
    }
    void close() {
        media.removeCallbacks(timeout);
        releaseOutput();
        if (player != null) {
            // The field is cleared before release so listener callbacks from the dying player fail
            // their sender check.
            MediaPlayer dying = player;
            player = null;
            dying.release();
        }
        prepareWanted = false;
        playing = wanted = prepared = seeking = false;
    }
    /**
     * Keeps the position for a retry: a running or queued seek, or any nonzero position, becomes a
     * pending seek, so the next prepare seeks back to it. A failure at 30000 ms therefore resumes
     * at 30000 ms, while an ended sound resumes from 0.
     */
    private void fail(String code, String message) {
        if (ended) position = 0;
        ended = false;
        pendingSeek = pendingSeek || seeking || position > 0;
        close();
        audio.failure(owner, id, code, message);
    }

    private void report(int state, boolean buffering) {
        // Duration and position are kept in milliseconds and multiplied by 1000 for the report.
        long top = duration * 1000L;
        audio.report(owner, id, state, top, position * 1000L, 0, appliedSeeks, laps,
            buffering, "", "");
    }
}
