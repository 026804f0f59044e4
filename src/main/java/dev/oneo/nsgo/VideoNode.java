/*
 * Plays one media source into a TextureView through an Android MediaPlayer and reports playback
 * events to a Reporter. configure reads a binary settings record and either reapplies it to the
 * current player or, when the source, headers or audio session change, releases the player and
 * opens a new one. apply, platformPause and platformPlay reconcile the requested state (paused,
 * muted, rate) with interruptions from audio focus, headphone unplugging and the on-screen
 * MediaController, using the held and resumable flags. Progress reports come from a
 * self-rescheduling Runnable on the ui Handler, and every change in playing state passes through
 * followPlaying, which keeps the noisy receiver and audio focus in step.
 */
package dev.oneo.nsgo;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@SuppressLint("ViewConstructor")
final class VideoNode
        extends TextureView
        implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
    /**
     * Receives events from the node; wants is checked before every report, so a type the reporter
     * declines costs no call to report.
     */
    interface Reporter {
        boolean wants(int type);

        void report(
                int type,
                String text,
                long position,
                long duration,
                int width,
                int height,
                int code,
                boolean flag);

        default void pictureInPictureChanged(VideoNode node) {
        }

        default void pictureInPictureState(String state) {
        }
    }

    private final Context context;
    private final Handler ui;
    private final Reporter reporter;
    private MediaPlayer player;
    private Surface surface;
    private String source;
    private Map<String, String> headers = Collections.emptyMap();
    private boolean prepared;
    private boolean surfacePlaying;
    private boolean completed;
    private boolean replaying;
    private boolean paused;
    private boolean muted;
    private boolean repeat;
    private boolean pictureInPicture;
    private boolean automaticPictureInPicture;
    private boolean disposed;
    /**
     * Incremented on every open, so a caller can tell that the picture-in-picture state belongs to
     * a newer source.
     */
    private long pictureInPictureGeneration;
    /**
     * True when the platform (focus loss, noisy audio, the controller) paused playback against the
     * configured state; while set, apply neither starts nor pauses the player.
     */
    private boolean held;
    /**
     * True only together with held, when the interruption suggests playback may come back once
     * focus returns.
     */
    private boolean resumable;
    private float volume = 1, rate = 1;
    private int resizeMode = 1;
    private long progressInterval = 250;
    private int videoWidth, videoHeight;
    private MediaController controller;
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context current, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                platformPause(1, false);
            }
        }
    };
    private boolean hearsNoisy;
    private final Runnable progress = this::progress;

    /**
     * Keeps the application context so the noisy receiver can be registered and unregistered on
     * one stable context.
     */
    VideoNode(Context context, Handler ui, Reporter reporter) {
        super(context);
        this.context = context.getApplicationContext();
        this.ui = ui;
        this.reporter = reporter;
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    /**
     * The fields are read in a fixed order, so the sender must write them in exactly this order.
     * Flag bits 0 to 5 are paused, muted, repeat, controls, picture-in-picture and automatic
     * picture-in-picture. The progress interval is read as an unsigned 32-bit value, so a raw int
     * of -1 becomes 4294967295 ms rather than a negative delay.
     */
    void configure(DataInputStream in) throws IOException {
        var source = Protocol.readString(in);
        var flags = in.readUnsignedByte();
        var nextVolume = in.readFloat();
        var nextRate = in.readFloat();
        var nextFit = in.readUnsignedByte();
        var nextProgress = in.readInt() & 0xffff_ffffL;
        var nextAudioSession = in.readUnsignedByte();
        var headerCount = in.readInt();
        var nextHeaders = headerCount == 0 ? Collections.<String, String>emptyMap() : new HashMap<String, String>();
        for (var i = 0; i < headerCount; i++)
            nextHeaders.put(Protocol.readString(in), Protocol.readString(in));
        var wasPaused = paused;
        paused = Protocol.flag(flags, 0);
        // Any change to the requested pause state clears platform holds, so the new request wins
        // over an earlier interruption; unpausing also clears completed so apply may start
        // playback again.
        if (paused != wasPaused) {
            surfacePlaying = false;
            held = false;
            resumable = false;
            if (!paused) completed = false;
        }
        muted = Protocol.flag(flags, 1);
        repeat = Protocol.flag(flags, 2);
        var controls = Protocol.flag(flags, 3);
        pictureInPicture = Protocol.flag(flags, 4);
        automaticPictureInPicture = Protocol.flag(flags, 5);
        volume = nextVolume;
        rate = nextRate;
        progressInterval = nextProgress;
        // A session change only forces a reopen when a player exists, because the audio attributes
        // are set only once, inside open.
        var audioSessionChanged = nextAudioSession != audioSession && player != null;
        if (nextAudioSession != audioSession) {
            audioSession = nextAudioSession;
            // The cached focus request carries the old session's attributes, so it is abandoned
            // and dropped to be rebuilt on the next request.
            if (focusRequest != null) {
                abandonFocus();
                focusRequest = null;
            }
        }
        if (nextFit != resizeMode) {
            resizeMode = nextFit;
            fit();
        }
        if (controls && controller == null) {
            controller = new MediaController(getContext());
            controller.setMediaPlayer(this);
            controller.setAnchorView(this);
        } else if (!controls && controller != null) {
            controller.hide();
            controller = null;
        }
        // An empty source means no media; open then releases the player and creates none.
        if (source.isEmpty()) source = null;
        if (Objects.equals(source, this.source) && nextHeaders.equals(headers) && !audioSessionChanged) apply();
        else {
            this.source = source;
            headers = nextHeaders;
            open();
        }
        reporter.pictureInPictureChanged(this);
    }

    /**
     * The generation is bumped and the old player released before anything else, so no state from
     * the previous source survives. Each listener checks current against player so callbacks from
     * a released player are ignored.
     */
    private void open() {
        pictureInPictureGeneration++;
        release();
        if (source == null) return;
        var next = new MediaPlayer();
        player = next;
        next.setOnPreparedListener(current -> {
            if (current != player) return;
            prepared = true;
            // A player configured as paused is still prepared; it is moved to position 0 and apply
            // keeps it paused.
            if (paused) current.seekTo(0);
            report(Protocol.EVENT_LOAD, "", 0, current.getDuration(), current.getVideoWidth(),
                    current.getVideoHeight(), false);
            apply();
        });
        next.setOnVideoSizeChangedListener((current, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            fit();
            reporter.pictureInPictureChanged(this);
        });
        next.setOnCompletionListener(current -> {
            if (current != player) return;
            // Without repeat the player stays completed, and apply will not restart it until seek
            // or an unpause clears the flag.
            if (!repeat) {
                completed = true;
                held = false;
                resumable = false;
            }
            report(Protocol.EVENT_END, "", 0, 0, 0, 0, false);
            if (repeat) {
                current.seekTo(0);
                current.start();
            }
            // Progress only keeps ticking when the clip loops; otherwise the pending tick is
            // cancelled.
            scheduleProgress(repeat, progressInterval);
            followPlaying();
        });
        next.setOnSeekCompleteListener(current -> {
            if (current != player) return;
            // Set by seek when a completed clip was sought back into range; once the seek lands,
            // apply restarts playback unless the node is paused.
            if (replaying) {
                replaying = false;
                apply();
                return;
            }
        });
        next.setOnInfoListener((current, what, code) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START
                    || what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                report(Protocol.EVENT_BUFFER, "", 0, 0, 0, 0, what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
            // Returning false leaves the player's default handling of info events in place.
            return false;
        });
        next.setOnErrorListener((current, what, code) -> {
            if (current == player) {
                prepared = false;
                report(Protocol.EVENT_ERROR, "media error " + what + " (" + code + ")", 0, 0, 0, 0, false);
                followPlaying();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        if (surface != null) next.setSurface(surface);
        var attributes = audioAttributes();
        if (attributes != null) next.setAudioAttributes(attributes);
        // Reported before preparation starts; failures in setting the source or starting
        // preparation are reported as type 15 instead of thrown.
        report(Protocol.EVENT_LOAD_START, "", 0, 0, 0, 0, false);
        try {
            setMediaSource(next, source);
            next.prepareAsync();
        } catch (Exception problem) {
            report(Protocol.EVENT_ERROR, String.valueOf(problem.getMessage()), 0, 0, 0, 0, false);
        }
    }

    private void report(
            int type, String text, long position, long duration, int width, int height, boolean flag) {
        report(type, text, position, duration, width, height, 0, flag);
    }

    /**
     * Negative position and duration are clamped to 0, since MediaPlayer can return -1 for a
     * duration it does not know.
     */
    private void report(
            int type,
            String text,
            long position,
            long duration,
            int width,
            int height,
            int code,
            boolean flag) {
        if (reporter.wants(type))
            reporter.report(
                    type,
                    text,
                    Math.max(0, position),
                    Math.max(0, duration),
                    width,
                    height,
                    code,
                    flag);
    }

    private void setMediaSource(MediaPlayer next, String source) throws IOException {
        var current = getContext();
        // An "asset:" source names a file in the app's assets, with any leading slashes removed,
        // so "asset:/clips/a.mp4" opens "clips/a.mp4".
        if (source.startsWith("asset:")) {
            var path = source.substring("asset:".length()).replaceFirst("^/+", "");
            // openFd throws FileNotFoundException for assets stored compressed in the package,
            // which is what sends control to the cache copy below.
            try (var descriptor = current.getAssets().openFd(path)) {
                next.setDataSource(descriptor);
            } catch (FileNotFoundException ignored) {
                // The asset has no file descriptor of its own; play a copy from the cache instead.
                var cached = new File(current.getCacheDir(), "nsgo-media/" + path);
                // An existing cached file is reused as is, so later opens skip the copy.
                if (!cached.exists()) {
                    cached.getParentFile().mkdirs();
                    // The copy goes to a .tmp file and is renamed only after it completes, so an
                    // interrupted copy never leaves a partial file under the cached name that the
                    // exists check would accept.
                    var temporary = new File(cached.getPath() + ".tmp");
                    try (var input = current.getAssets().open(path);
                         var output = new FileOutputStream(temporary)) {
                        var bytes = new byte[65536];
                        for (int length; (length = input.read(bytes)) > 0; ) {
                            output.write(bytes, 0, length);
                        }
                    }
                    temporary.renameTo(cached);
                }
                next.setDataSource(cached.getPath());
            }
            return;
        }
        var uri = Uri.parse(source);
        var scheme = uri.getScheme();
        // Headers are passed only for http and https URIs and only when there are any; every other
        // scheme uses the header-less call.
        if (headers.isEmpty() || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)))
            next.setDataSource(current, uri);
        else
            next.setDataSource(current, uri, headers);
    }

    /**
     * Does nothing until the player is prepared; the prepared listener calls it again then. Volume
     * is clamped to 0..1 and muting sets gain 0, so volume 1.5 plays at 1.0.
     */
    private void apply() {
        var media = player;
        if (media == null || !prepared) return;
        var gain = muted ? 0 : Math.max(0F, Math.min(1F, volume));
        media.setVolume(gain, gain);
        if (!held) {
            if (paused) {
                if (media.isPlaying()) media.pause();
            } else if (!completed && !replaying && !media.isPlaying()) media.start();
        }
        // Speed is only pushed while playing and for a positive rate, and only when it differs
        // from the current speed.
        if (media.isPlaying() && rate > 0 && media.getPlaybackParams().getSpeed() != rate)
            media.setPlaybackParams(media.getPlaybackParams().setSpeed(rate));
        scheduleProgress(media.isPlaying(), progressInterval);
        followPlaying();
    }

    private int audioSession;
    private AudioFocusRequest focusRequest;
    private boolean hasFocus;

    /**
     * Session 0 means no explicit attributes; any other value gets media usage with speech
     * content, applied both to the player and to the focus request.
     */
    private AudioAttributes audioAttributes() {
        if (audioSession == 0) return null;
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    /**
     * The noisy receiver is registered only while audible playback is running; hearsNoisy mirrors
     * the registration, so unregisterReceiver is only called after a matching register.
     */
    private void followPlaying() {
        var media = player;
        var wanted = media != null && prepared && media.isPlaying() && !muted;
        if (wanted != hearsNoisy) {
            hearsNoisy = wanted;
            if (wanted) {
                var filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                // API 33 and later needs an export flag on dynamic receivers; this broadcast comes
                // from the system, so a non-exported receiver still gets it.
                if (Build.VERSION.SDK_INT >= 33)
                    context.registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
                else
                    context.registerReceiver(noisy, filter);
            } else context.unregisterReceiver(noisy);
        }
        updateFocus();
        reporter.pictureInPictureChanged(this);
    }

    private void updateFocus() {
        var media = player;
        // Only audio session 1 requests focus. Focus is kept while playing and also while
        // resumable, so a transient loss does not make the node give up its request before focus
        // returns.
        var wanted = audioSession == 1 && media != null && prepared && (media.isPlaying() || resumable);
        if (wanted == hasFocus) return;
        if (!wanted) abandonFocus();
        else {
            var manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (manager == null) return;
            // The request is built once per session and reused, so abandoning later passes the
            // same object that was requested.
            if (focusRequest == null)
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes())
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this::focusChanged)
                        .build();
            hasFocus = manager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /**
     * Full loss pauses without a resume hint; any other loss, transient or ducking, pauses with
     * one. On regain, playback restarts only if it was both held and resumable.
     */
    private void focusChanged(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            hasFocus = true;
            var resume = resumable && held;
            resumable = false;
            if (resume) platformPlay();
            updateFocus();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
            hasFocus = false;
            platformPause(0, false);
        } else platformPause(0, true);
    }

    /**
     * The cause is passed through in report 42; the noisy receiver sends 1, the controller 2,
     * focus and background pauses 0. surfacePlaying is cleared even when nothing is playing.
     */
    private void platformPause(int cause, boolean suggestedResume) {
        surfacePlaying = false;
        var media = player;
        if (media == null || !prepared || !media.isPlaying()) return;
        media.pause();
        // A pause that matches an already requested pause is not a hold, so a node configured as
        // paused never resumes on focus gain.
        held = !paused;
        resumable = held && suggestedResume;
        ui.removeCallbacks(progress);
        report(Protocol.EVENT_VIDEO_PAUSE, "", 0, 0, 0, 0, cause, false);
        followPlaying();
    }

    /**
     * Used by the controller and by focus regain. held is set to paused, so starting from the
     * controller while configured as paused is kept by apply rather than undone.
     */
    private void platformPlay() {
        var media = player;
        if (media == null || !prepared || media.isPlaying()) return;
        replaying = false;
        completed = false;
        media.start();
        held = paused;
        resumable = false;
        if (rate > 0 && media.getPlaybackParams().getSpeed() != rate)
            media.setPlaybackParams(media.getPlaybackParams().setSpeed(rate));
        // A zero delay reports the position at once, then progress keeps its own interval.
        scheduleProgress(true, 0);
        report(Protocol.EVENT_VIDEO_PLAY, "", 0, 0, 0, 0, false);
        followPlaying();
    }

    private void abandonFocus() {
        if (focusRequest == null || !hasFocus) return;
        hasFocus = false;
        var manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (manager != null)
            manager.abandonAudioFocusRequest(focusRequest);
    }

    /**
     * Removing first ensures at most one tick is pending, however often this is called.
     */
    private void scheduleProgress(boolean active, long delay) {
        ui.removeCallbacks(progress);
        if (active) ui.postDelayed(progress, delay);
    }

    /**
     * Stops rescheduling as soon as the player is not playing; the next start or apply schedules
     * it again. Intervals below 16 ms are raised to 16, so an interval of 0 ticks about every
     * frame.
     */
    private void progress() {
        var media = player;
        if (media == null
                || !prepared
                || !media.isPlaying()) return;
        report(
                13,
                "",
                media.getCurrentPosition(),
                media.getDuration(),
                0,
                0,
                false);
        ui.postDelayed(progress, Math.max(16, progressInterval));
        reporter.pictureInPictureChanged(this);
    }

    /**
     * Seeking a completed clip back into range pauses it and sets replaying, so the seek-complete
     * listener restarts it. With duration 10000, seek(3000) after completion restarts, while
     * seek(10000) leaves it completed; negative positions become 0.
     */
    void seek(long position) {
        var media = player;
        if (media == null || !prepared) return;
        var target = Math.max(0, position);
        var restarting = completed && target < media.getDuration();
        if (restarting) {
            media.pause();
            completed = false;
            replaying = true;
        }
        media.seekTo(target, MediaPlayer.SEEK_CLOSEST);
    }

    /**
     * TextureView first stretches the video to the view, so the matrix scales it back to the
     * video's proportions times a fit factor. For a 1000x500 view and 1920x1080 video, mode 1 uses
     * min(0.521, 0.463) and gives 889x500, letterboxed; mode 0 uses max and gives 1000x563,
     * cropped; mode 2 keeps the stretch.
     */
    private void fit() {
        var width = getWidth();
        var height = getHeight();
        // Without both view and video sizes there is nothing to fit; onSizeChanged and the
        // size-change listener call this again later.
        if (width == 0 || height == 0 || videoWidth == 0 || videoHeight == 0)
            return;
        var transform = new Matrix();
        if (resizeMode == 2) {
            setTransform(transform);
            invalidate();
            return;
        }
        var widthFactor = (float) videoWidth / width;
        var heightFactor = (float) videoHeight / height;
        float scale;
        if (resizeMode == 0)
            scale = Math.max(
                    (float) width / videoWidth,
                    (float) height / videoHeight
            );
        else
            scale = Math.min(
                    (float) width / videoWidth,
                    (float) height / videoHeight
            );
        transform.setScale(widthFactor * scale, heightFactor * scale, width / 2F, height / 2F);
        setTransform(transform);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fit();
    }

    /**
     * Returns true for ACTION_DOWN when controls exist, because a view that declines the down
     * event does not receive the matching up.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controller != null
                && event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (controller.isShowing()) controller.hide();
            else controller.show();
            return true;
        }
        return controller != null && event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /**
     * The player is nulled before followPlaying, so the receiver is unregistered and the focus
     * request is dropped for the released player.
     */
    private void release() {
        ui.removeCallbacks(progress);
        surfacePlaying = false;
        prepared = false;
        replaying = false;
        completed = false;
        if (player != null) {
            player.release();
            player = null;
        }
        held = false;
        resumable = false;
        followPlaying();
        abandonFocus();
    }

    /**
     * disposed is set first, so a surface that arrives after destruction is ignored by
     * onSurfaceTextureAvailable.
     */
    void destroy() {
        disposed = true;
        automaticPictureInPicture = false;
        pictureInPicture = false;
        reporter.pictureInPictureChanged(this);
        if (controller != null) controller.hide();
        release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    long pictureInPictureGeneration() {
        return pictureInPictureGeneration;
    }

    boolean pictureInPictureEnabled() {
        return pictureInPicture && !disposed;
    }

    boolean automaticPictureInPicture() {
        return automaticPictureInPicture;
    }

    /**
     * Picture-in-picture needs a prepared player, a live surface and a known video size.
     */
    boolean pictureInPictureReady() {
        return prepared && surface != null && videoWidth > 0 && videoHeight > 0;
    }

    boolean disposed() {
        return disposed;
    }

    int pictureWidth() {
        return videoWidth;
    }

    int pictureHeight() {
        return videoHeight;
    }

    void hideControls() {
        if (controller != null) controller.hide();
    }

    void backgroundPause() {
        platformPause(0, false);
    }

    void pictureInPictureState(String detail) {
        reporter.pictureInPictureState(detail);
    }

    /**
     * Reattaches the new surface and restarts playback that was running when the previous surface
     * was destroyed, then lets apply settle the requested state.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture current, int width, int height) {
        if (disposed) return;
        surface = new Surface(current);
        if (player != null) {
            player.setSurface(surface);
            if (surfacePlaying
                    && prepared
                    && !completed
                    && !replaying
                    && !player.isPlaying()) player.start();
        }
        surfacePlaying = false;
        apply();
        fit();
        reporter.pictureInPictureChanged(this);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture current, int width, int height) {
        fit();
    }

    /**
     * Records whether playback was running so it can resume on the next surface. Returning true
     * lets the view release the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture current) {
        surfacePlaying = player != null && prepared && player.isPlaying();
        if (player != null) player.setSurface(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        reporter.pictureInPictureChanged(this);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture current) {
    }

    @Override
    public void start() {
        platformPlay();
    }

    @Override
    public void pause() {
        platformPause(2, false);
    }

    @Override
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int position) {
        seek(position);
    }

    @Override
    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /**
     * Buffering progress is not tracked, so the controller always shows 0.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return player != null ? player.getAudioSessionId() : 0;
    }
}
