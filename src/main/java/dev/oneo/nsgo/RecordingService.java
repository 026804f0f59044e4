/*
 * Records the microphone into 16-bit PCM WAV files and sends each recording's progress and end as
 * JSON frames to the engine that asked for it. start checks the request and claims the single
 * running Recorder under the class monitor, then starts this foreground service. onStartCommand
 * calls Recorder.begin, which opens the microphone and a hidden partial file and hands reading to
 * a thread. Every report of a recording goes through its Sender thread in order; the last one
 * comes from report(), which clears current and posts idle so the service stops. The static state
 * and the journal are touched only under the RecordingService.class monitor.
 */
package dev.oneo.nsgo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/// Records the microphone to a WAV file in the owner's recordings directory, and reports
/// what happened in JSON frames written to the owner.
///
/// One recording runs at a time. When the owner's connection ends, its recording is
/// ended; the report is kept in the journal and sent to the connection that connected
/// last, and the journal is read back when an owner connects again.
public final class RecordingService extends Service {
    private static final String TAG = "nsgo";
    private static final String CHANNEL = "nsgo.recording";
    private static final int NOTIFICATION = 7238514;
    static final String PERMISSION = "android.permission.RECORD_AUDIO";
    static final int PERMISSION_REQUEST = 28283;
    /// The WAV header stores the length of the data in 32 bits.
    private static final long MAX_DATA = 0xFFFFFFFFL - 36;
    /**
     * Free space below which a recording is refused at start and ended while running: 8 * 1024 *
     * 1024 = 8388608 bytes. A failed write is reported as "space" rather than "failed" when usable
     * space is below this.
     */
    private static final long RESERVE = 8 * 1024 * 1024;
    /**
     * A recording named "a.wav" is written to ".a.wav.part" and gets the name "a.wav" only when it
     * ends or is repaired.
     */
    private static final String PART = ".part";

    /**
     * The single running recording: set by start, cleared only in Recorder.report, and read only
     * under the class monitor.
     */
    private static Recorder current;
    /**
     * The live service instance, so that report can post idle to it; null between onDestroy and
     * the next onCreate.
     */
    private static RecordingService service;
    /// The connection that connected last; it receives the reports of abandoned recordings.
    private static NsgoEngine heir;
    /// Owners with a Sender that has not returned, and how many each has.
    private static final IdentityHashMap<NsgoEngine, Integer> reporting = new IdentityHashMap<>();
    /**
     * The id of the latest onStartCommand, so that idle's stopSelf(id) leaves the service running
     * if a newer start arrived meanwhile.
     */
    private int lastStart;

    /// Whether this service is declared in the manifest.
    static boolean declared(Context context) {
        try {
            context.getPackageManager().getServiceInfo(
                new ComponentName(context, RecordingService.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }

    /// Whether the user granted microphone access.
    static boolean granted(Context context) {
        return context.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    /// The report of whether recording is supported and allowed.
    static byte[] state(Context context) {
        return json(new Json().put("type", "state")
            .put("supported", declared(context)).put("allowed", granted(context)));
    }

    /// A connection is in place: it receives the kept reports of earlier recordings, and
    /// the reports of recordings whose owner goes away.
    static void connected(NsgoEngine owner) {
        // A null directory means there is no journal to read, but the owner still becomes heir.
        var directory = owner.recordings();
        List<byte[]> recorded = new ArrayList<>();
        synchronized (RecordingService.class) {
            if (directory != null) {
                try {
                    // The journal is read under the class monitor, the same one held around keep
                    // and taken, so reads and writes do not interleave.
                    recorded = RecordingJournal.pending(directory);
                } catch (IOException error) {
                    Log.w(TAG, "recording: the earlier recordings cannot be read");
                }
            }
            heir = owner;
        }
        // Reports are written after the monitor is released, so a slow write does not block other
        // recordings' use of the static state.
        for (var report : recorded) {
            owner.write(Protocol.RECORDING_REPORT, report);
        }
    }

    /// Keeps a report that no connection received, for a later connection.
    private static void keep(String path, byte[] report) {
        // Callers hold the class monitor (repair runs inside start's lock, report inside its own),
        // so the journal has one writer at a time. The report is filed with its absolute path,
        // which taken later passes to remove it.
        try {
            RecordingJournal.put(new File(path).getParentFile(), path, report);
        } catch (IOException error) {
            Log.w(TAG, "recording: an earlier recording cannot be kept for the next process");
        }
    }

    /// The owner came for the recording, so its kept report is let go of.
    static void taken(String path) {
        // An empty path names no recording, so nothing is removed.
        if (path.isEmpty()) return;
        synchronized (RecordingService.class) {
            try {
                RecordingJournal.remove(new File(path).getParentFile(), path);
            } catch (IOException error) {
                Log.w(TAG, "recording: a taken earlier recording cannot be let go of");
            }
        }
    }

    /// Builds a JSON payload.
    private static final class Json {
        /**
         * put returns the builder so calls chain, and turns JSONException into
         * IllegalStateException so callers need no checked handling.
         */
        final JSONObject object = new JSONObject();
        Json put(String name, Object value) {
            try { object.put(name, value); } catch (JSONException impossible) {
                throw new IllegalStateException(impossible); }
            return this;
        }
    }

    /**
     * Serializes to the UTF-8 bytes that owner.write takes.
     */
    private static byte[] json(Json message) {
        return message.object.toString().getBytes(StandardCharsets.UTF_8);
    }

    /// A report with an error and its detail.
    static byte[] refusal(String type, long id, String error, String detail) {
        // For example, refusal("ended", 3, "busy", "") gives
        // {"type":"ended","id":3,"error":"busy","detail":""}.
        return json(new Json().put("type", type).put("id", id).put("error", error)
            .put("detail", detail));
    }

    /// Repairs the partial files of earlier recordings, checks that the recording can
    /// happen, and starts the foreground service that begins it.
    static void start(Context context, NsgoEngine owner, JSONObject request) {
        // A request without an id reads as 0.
        long id = request.optLong("id");
        var directory = owner.recordings();
        // Set only when every check passes. It then already counts as current, so a second start
        // is answered "busy" even before the service begins the first.
        var recorder = (Recorder) null;
        var reports = new ArrayList<byte[]>();
        // All checks and the claim happen under the class monitor, so two concurrent starts cannot
        // both pass the current == null test.
        synchronized (RecordingService.class) {
            if (current != null) {
                // Only one recording runs at a time.
                reports.add(refusal("ended", id, "busy", ""));
            } else if (directory == null
                || !(directory.isDirectory() || directory.mkdirs())) {
                reports.add(refusal("ended", id, "failed", "cannot make the recordings directory"));
            } else {
                // Partial files from a process that died mid-recording are repaired first, so
                // their reports reach this owner ahead of the answer to this request.
                reports.addAll(repair(directory));
                var name = request.optString("name");
                var finished = new File(directory, name);
                // Checking both names keeps a new recording from colliding with a finished file or
                // with a partial one that repair left under its partial name.
                var partial = new File(directory, "." + name + PART);
                if (!fileName(name)) {
                    reports.add(refusal("ended", id, "failed",
                        "the recording's name is not a file name"));
                } else if (finished.exists() || partial.exists()) {
                    // Unlike the other refusals, this one carries the path of the file that is in
                    // the way.
                    reports.add(json(new Json().put("type", "ended").put("id", id)
                        .put("error", "exists").put("path", finished.getAbsolutePath())));
                } else if (directory.getUsableSpace() < RESERVE) {
                    reports.add(refusal("ended", id, "space", ""));
                } else {
                    // A missing rate reads as 0, which open skips in favour of the common rates;
                    // channels default to 1, and the constructor turns anything but 2 into mono.
                    recorder = new Recorder(owner, id, finished, partial,
                        request.optInt("rate"), request.optInt("channels", 1),
                        request.optInt("level"), request.optBoolean("pause"));
                    current = recorder;
                }
            }
        }
        // Refusals and repair reports go out after the monitor is released, in the order they were
        // gathered.
        for (var report : reports) owner.write(Protocol.RECORDING_REPORT, report);
        if (recorder == null) return;
        try {
            context.startForegroundService(new Intent(context, RecordingService.class));
        } catch (RuntimeException error) { // Background starts are restricted.
            // The recorder is not opening yet, so end reports at once and clears current.
            recorder.end("unavailable", String.valueOf(error.getMessage()));
        }
    }

    /// Whether the name names a file directly inside the recordings directory.
    private static boolean fileName(String name) {
        // Rejects separators and NUL so that the name cannot leave the directory, and rejects "",
        // "." and "..". For example, "take1.wav" passes, while "../x" and "a/b" do not.
        return !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
            && name.indexOf('\0') < 0 && !name.equals(".") && !name.equals("..");
    }

    /// Whether a recording of this owner is running, or its reports are still being sent.
    static synchronized boolean active(NsgoEngine owner) {
        // True from start until the recording's Sender has delivered its last report, because the
        // Sender is counted in reporting as soon as the Recorder is built.
        return (current != null && current.owner == owner) || reporting.containsKey(owner);
    }

    /// Asks the running recording to end, if it is this owner's and has this id.
    static void stop(NsgoEngine owner, long id) {
        Recorder recorder;
        // The recorder is read under the class monitor but ended after it is released, since end
        // takes the recorder's monitor and its report takes the class monitor again.
        synchronized (RecordingService.class) { recorder = current; }
        // A wrong owner or id leaves the recording running and sends nothing.
        if (recorder != null && recorder.owner == owner && recorder.id == id) {
            recorder.end("", "");
        }
    }

    /// The connection of an owner is going away. If it was recording, its recording is
    /// ended and reported as an earlier one.
    static void ownerEnded(NsgoEngine owner) {
        Recorder recorder;
        synchronized (RecordingService.class) {
            // A departing owner stops being heir, so abandoned reports are never sent to it.
            if (heir == owner) heir = null;
            recorder = current;
            if (recorder == null || recorder.owner != owner) return;
            // orphaned is set before end, so report, which reads it under this same monitor,
            // writes "earlier" and keeps the report in the journal.
            recorder.orphaned = true;
        }
        recorder.end("abandoned", "");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (RecordingService.class) { service = this; }
    }

    public int onStartCommand(Intent intent, int flags, int id) {
        Recorder recorder;
        synchronized (RecordingService.class) {
            // Each start records its id, which idle passes to stopSelf.
            lastStart = id;
            recorder = current;
        }
        try {
            // On API 30 and later, the service declares the microphone type when it goes to the
            // foreground.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(NOTIFICATION, notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION, notification());
            }
        } catch (RuntimeException error) {
            // If going to the foreground fails, the recording ends with the platform's message and
            // the service stops.
            if (recorder != null) recorder.end("unavailable", String.valueOf(error.getMessage()));
            idle();
            return START_NOT_STICKY;
        }
        // begin returns true while the recording runs, including when an earlier start already
        // opened it; only then does the service stay.
        if (recorder == null || !recorder.begin(this)) idle();
        return START_NOT_STICKY;
    }

    private Notification notification() {
        var manager = (NotificationManager) getSystemService(NotificationManager.class);
        // The channel is created on first use and reused afterwards.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Recording",
                NotificationManager.IMPORTANCE_LOW));
        }
        var builder = new Notification.Builder(this, CHANNEL);
        var icon = getApplicationInfo().icon;
        // Falls back to a platform icon when the application declares none, since a notification
        // needs a small icon.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
            .setContentText("Recording").setCategory(Notification.CATEGORY_SERVICE).setOngoing(true);
        // Tapping the notification opens the app's launch activity when there is one.
        var launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE));
        }
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and later, the notification is shown at once rather than after the
            // system's usual delay for foreground services.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    /// Stops the service and removes the notification once no recording runs.
    private void idle() {
        int id;
        synchronized (RecordingService.class) {
            // A recording started meanwhile keeps the service in the foreground.
            if (current != null) return;
            id = lastStart;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(id);
    }

    @Override
    public void onDestroy() {
        Recorder recorder;
        synchronized (RecordingService.class) {
            // The field is cleared only if no newer instance has replaced it.
            if (service == this) service = null;
            recorder = current;
        }
        // A running recording ends with the service, and its owner hears of the failure.
        if (recorder != null) recorder.end("failed", "the recording service stopped");
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) { return null; }

    /// Repairs the partial files left by earlier recordings: corrects their headers,
    /// gives them their final names where free, and keeps and returns their reports.
    private static List<byte[]> repair(File directory) {
        var reported = new ArrayList<byte[]>();
        var files = directory.listFiles();
        // listFiles gives null when the directory cannot be listed; nothing is repaired then.
        if (files == null) return reported;
        for (var file : files) {
            var name = file.getName();
            // Only hidden ".<name>.part" files with a non-empty name qualify; ".part" (5
            // characters) and "..part" (6) fail the length test, while ".a.part" (7) passes.
            if (!name.startsWith(".") || !name.endsWith(PART) || name.length() <= 1 + PART.length())
                continue;
            // Opening read-write lets the header be rewritten and the tail trimmed in place.
            try (var out = new RandomAccessFile(file, "rw")) {
                var header = new byte[44];
                if (out.read(header) != header.length) { // Not even a header was written.
                    out.close();
                    file.delete();
                    continue;
                }
                // Channels and rate are read back from the little-endian fields at offsets 22 and
                // 24 that begin wrote. A channel count of 0 becomes 1, so the frame size is never
                // zero.
                int channels = Math.max(1, (header[22] & 0xff) | ((header[23] & 0xff) << 8));
                int rate = (header[24] & 0xff) | ((header[25] & 0xff) << 8)
                    | ((header[26] & 0xff) << 16) | ((header[27] & 0xff) << 24);
                // Only complete frames are kept.
                long data = Math.min(out.length() - 44, MAX_DATA);
                // For example, a stereo file of 44 + 1003 bytes has data 1003 and frame 4; 1003 %
                // 4 = 3, so it is cut to 1000 bytes, 250 frames.
                data -= data % (2 * channels);
                // Trimming drops the half frame and anything past MAX_DATA, so the header's
                // lengths match the file.
                out.setLength(44 + data);
                out.seek(0);
                out.write(header(rate, channels, data));
                // The repaired header is synced before the file is renamed and reported.
                out.getFD().sync();
                // The final name strips the leading dot and ".part"; for example, ".take.wav.part"
                // becomes "take.wav".
                var finished = new File(directory, name.substring(1, name.length() - PART.length()));
                // If the final name is taken or the rename fails, the repaired file keeps its
                // partial name and is reported by that path.
                if (finished.exists() || !file.renameTo(finished)) finished = file;
                var report = json(new Json().put("type", "earlier")
                    .put("path", finished.getAbsolutePath()).put("rate", rate)
                    .put("channels", channels).put("frames", data / (2 * channels))
                    .put("error", "partial"));
                // Kept in the journal, so a later connection hears of it through connected if this
                // owner does not take it.
                keep(finished.getAbsolutePath(), report);
                reported.add(report);
            } catch (IOException error) {
                Log.w(TAG, "recording: a partial file cannot be repaired");
            }
        }
        return reported;
    }

    /// The 44-byte RIFF header for signed little-endian PCM.
    private static byte[] header(int rate, int channels, long data) {
        // For 44100 Hz stereo, the byte rate is 44100 * 2 * 2 = 176400 and the block align is 4,
        // with 16 bits, format 1 and an fmt size of 16. The RIFF size is 36 + data because it
        // counts the 44 + data bytes less its own first 8.
        var h = new byte[44];
        ascii(h, 0, "RIFF"); le(h, 4, 36 + data, 4); ascii(h, 8, "WAVEfmt ");
        le(h, 16, 16, 4); le(h, 20, 1, 2); le(h, 22, channels, 2);
        le(h, 24, rate, 4); le(h, 28, (long) rate * channels * 2L, 4); le(h, 32, channels * 2, 2);
        le(h, 34, 16, 2); ascii(h, 36, "data"); le(h, 40, data, 4);
        return h;
    }

    private static void ascii(byte[] h, int at, String text) {
        // Each char is stored as its low byte; only ASCII chunk ids are passed.
        for (int i = 0; i < text.length(); i++) h[at + i] = (byte) text.charAt(i);
    }

    private static void le(byte[] h, int at, long value, int width) {
        // Lowest byte first, and bits above width bytes are dropped; for example, 0x12345678 at
        // width 4 gives 78 56 34 12.
        for (int i = 0; i < width; i++) h[at + i] = (byte) (value >>> (8 * i));
    }

    /// One recording: its file, and the microphone behind it.
    private static final class Recorder {
        final NsgoEngine owner;
        final long id;
        private final File target;
        private final File part;
        private final int rate;
        private final int channels;
        /**
         * Milliseconds between level reports; 0 or less turns levels off, and read then sends
         * "written" reports about once a second instead.
         */
        private final int levelMillis;
        /**
         * Whether silencing pauses the recording instead of ending it.
         */
        private final boolean pause;
        /**
         * Created in the constructor, so the owner counts as active before the microphone opens.
         */
        private final Sender sender;
        /// Whether the microphone is being opened; an end() meanwhile is left to the
        /// opening thread.
        private boolean opening;
        /**
         * Set once by the first end or failure, and never cleared; code and detail hold that end's
         * values, with an empty code when stop ended it.
         */
        private boolean ending;
        private String code = "";
        private String detail = "";
        /**
         * The open microphone while reading runs: end stops it, and read clears it after the file
         * is closed.
         */
        private AudioRecord audio;
        /// Whether the owner's connection is gone, so that the recording is reported as
        /// an earlier one.
        private boolean orphaned;
        /// Whether Android silenced the recording; set from the recording callback.
        private volatile boolean silenced;

        Recorder(NsgoEngine owner, long id, File target,
            File part, int rate, int channels, int level, boolean pause) {
            this.owner = owner;
            this.id = id;
            this.target = target;
            this.part = part;
            this.rate = rate;
            // Any count but 2 becomes mono.
            this.channels = channels == 2 ? 2 : 1;
            this.levelMillis = level;
            this.pause = pause;
            sender = new Sender(owner);
        }

        /// Opens the microphone and the file on the caller's thread, says `started`,
        /// then hands reading to a thread. True while the recording goes on; false when
        /// it has ended.
        boolean begin(Context context) {
            synchronized (this) {
                // A start after the end changes nothing. A repeated onStartCommand while opening
                // or running reports success without opening again.
                if (ending) return false;
                if (opening || audio != null) return true;
                opening = true;
            }
            AudioRecord microphone;
            try {
                // The microphone is opened before the file, so a device refusal leaves no file
                // behind.
                microphone = open(rate, channels);
            } catch (SecurityException error) {
                // A SecurityException is reported as "denied", other runtime failures as
                // "unavailable" with their message.
                return failToOpen(null, null, null, "denied", "");
            } catch (RuntimeException error) {
                return failToOpen(null, null, null, "unavailable",
                    String.valueOf(error.getMessage()));
            }
            RandomAccessFile file = null;
            try {
                // The partial file must be new, so that no other file is overwritten.
                if (!part.createNewFile()) {
                    // The microphone has not been passed to failToOpen, so it is released here.
                    microphone.release();
                    return failToOpen(null, null, null, "failed",
                        "the recording's file exists");
                }
                file = new RandomAccessFile(part, "rw");
                // The header starts with zero lengths; read rewrites it with the real ones.
                file.write(header(microphone.getSampleRate(),
                    microphone.getChannelCount(), 0));
            } catch (IOException error) {
                // If the file could not be opened, the partial file is removed here; once it is
                // open, failToOpen deletes it.
                if (file == null) part.delete();
                return failToOpen(microphone, null, file, "failed",
                    String.valueOf(error.getMessage()));
            }
            AudioManager.AudioRecordingCallback callback = null;
            // From API 29, configuration changes are matched by this recording's session id, and
            // its silenced flag is passed to silence.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int session = microphone.getAudioSessionId();
                callback = new AudioManager.AudioRecordingCallback() {
                    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> active) {
                        for (var configuration : active) {
                            if (configuration.getClientAudioSessionId() == session) {
                                silence(configuration.isClientSilenced());
                            }
                        }
                    }
                };
                // Runnable::run runs the callback directly on the thread that calls the executor,
                // with no handoff.
                microphone.registerAudioRecordingCallback(Runnable::run, callback);
            }
            try {
                microphone.startRecording();
            } catch (IllegalStateException occupied) {
                // Only the recording state decides.
            }
            // Any state but recording, whether or not startRecording threw, is reported as "busy".
            if (microphone.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return failToOpen(microphone, callback, file, "busy", "");
            }
            boolean abandoned;
            // An end that arrived while opening left only its mark, so this thread must close
            // everything it opened and report with that end's code.
            synchronized (this) {
                abandoned = ending;
                if (!abandoned) { opening = false; audio = microphone; }
            }
            // A null code and note make failToOpen keep the code that end already set.
            if (abandoned) return failToOpen(microphone, callback, file, null, null);
            // `started` goes out once the microphone is open and the file exists.
            sender.post(json(new Json().put("type", "started").put("id", id)
                .put("path", target.getAbsolutePath())
                .put("rate", microphone.getSampleRate())
                .put("channels", microphone.getChannelCount())
                .put("frames", 0)));
            var registered = callback;
            var opened = file;
            // Reading runs on its own daemon thread so that onStartCommand returns. "started" is
            // already queued, so it precedes any level or end report from that thread.
            var readingThread = new Thread(() -> read(microphone, registered, opened),
                "nsgo-recording");
            readingThread.setDaemon(true);
            readingThread.start();
            return true;
        }

        /// Closes whatever was opened, deletes the partial file, and reports the end.
        /// The code and detail apply unless the recording was already ending.
        private boolean failToOpen(AudioRecord microphone,
            AudioManager.AudioRecordingCallback callback, RandomAccessFile file, String error, String note) {
            // close unregisters the callback, releases the microphone and closes the file.
            if (microphone != null) close(microphone, callback, file);
            // The partial file is deleted whenever it was opened, so a failed start leaves nothing
            // for repair to find.
            if (file != null) part.delete();
            synchronized (this) {
                opening = false;
                // A code set by an earlier end is kept; failToOpen's own code applies only when no
                // end came first.
                if (!ending) { ending = true; code = error; detail = note; }
            }
            // A rate of 0 makes the report carry no path, rate or frames.
            report(0, 0, 0, false);
            return false;
        }

        /// Builds the microphone at the requested rate or the first common one the
        /// device accepts; stereo falls back to mono.
        private static AudioRecord open(int requested, int channels) {
            // The requested rate is tried first, and a value of 0 or less is skipped. For example,
            // requested 22050 tries 22050, 48000, 44100 and 16000 in that order.
            var rates = new int[] { requested, 48000, 44100, 16000 };
            // Stereo tries every rate before falling back to mono.
            var positions = channels == 2 ? new int[] { AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.CHANNEL_IN_MONO } : new int[] { AudioFormat.CHANNEL_IN_MONO };
            // The error of the last attempt, so that a failure names what the device answered.
            var reason = "the microphone opens at no rate";
            for (var position : positions) {
                // Bytes per frame at 16 bits: 4 for stereo, 2 for mono.
                int width = position == AudioFormat.CHANNEL_IN_STEREO ? 4 : 2;
                for (var candidate : rates) {
                    if (candidate <= 0) continue;
                    int minimum = AudioRecord.getMinBufferSize(candidate, position,
                        AudioFormat.ENCODING_PCM_16BIT);
                    // A non-positive minimum means the device rejects this rate and layout, so no
                    // build is attempted.
                    if (minimum <= 0) continue;
                    try {
                        // The buffer holds at least half a second, for example 48000 / 2 * 4 =
                        // 96000 bytes for stereo, unless the device's minimum is larger.
                        return new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC)
                            .setAudioFormat(new AudioFormat.Builder().setSampleRate(candidate)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(position).build())
                            .setBufferSizeInBytes(Math.max(minimum, candidate / 2 * width)).build();
                    } catch (UnsupportedOperationException | IllegalArgumentException error) {
                        reason = String.valueOf(error.getMessage());
                    }
                }
            }
            // The message is the last builder error, or the default when no candidate reached the
            // builder.
            throw new IllegalStateException(reason);
        }

        /// Reacts to Android silencing or restoring the recording: reports it when the
        /// recording pauses, else ends the recording on silencing.
        private void silence(boolean now) {
            // Repeated callbacks with an unchanged state do nothing, so each change is handled
            // once.
            if (now == silenced) return;
            silenced = now;
            // With pause, read drops data while silenced and the owner hears of each change.
            // Without it, silencing ends the recording as "interrupted" and restoring does
            // nothing.
            if (pause) {
                sender.post(json(new Json().put("type", "interrupted").put("id", id)
                    .put("silenced", now)));
            } else if (now) {
                end("interrupted", "");
            }
        }

        /// Ends the recording with the given error code and detail; the first end wins.
        void end(String error, String note) {
            synchronized (this) {
                // Later ends are ignored, so the first code and detail are the ones reported.
                if (ending) return;
                ending = true;
                code = error;
                detail = note == null ? "" : note;
                // With the microphone running, end only stops it. The reading thread, which checks
                // the end mark between reads, then finishes the file and reports.
                if (audio != null) { audio.stop(); return; }
                // While opening, the opening thread finds the end mark, closes what it
                // opened and reports.
                if (opening) return;
            }
            // Neither opening nor running, so there is nothing to close and end reports directly,
            // for example when the service could not be started.
            report(0, 0, 0, false);
        }

        /**
         * Synchronized so that the reading thread sees an end set from another thread.
         */
        private synchronized boolean ending() { return ending; }

        /// Reads until the recording ends, writes the data, keeps the header's lengths
        /// true, and reports the file when the lengths are final.
        private void read(AudioRecord microphone,
            AudioManager.AudioRecordingCallback silenceReporter, RandomAccessFile file) {
            // Rate and channels come from the opened microphone, which may differ from the request
            // after open's fallbacks.
            int rate = microphone.getSampleRate();
            int channels = microphone.getChannelCount();
            int frame = 2 * channels;
            var directory = target.getParentFile();
            // For example, 48000 Hz mono gives max(256, 960) * 2 = 1920 bytes, while at 8000 Hz
            // the floor gives 256 * 2 = 512 bytes.
            int buffered = Math.max(256, rate / 50) * frame; // About twenty milliseconds.
            var buffer = new byte[buffered];
            long data = 0;
            // Frames between level reports: 48000 Hz and 100 ms give 4800 frames; 0 disables
            // levels.
            long levelEvery = levelMillis > 0
                ? Math.max(1, (long) rate * levelMillis / 1000) : 0;
            long heard = 0;
            long updated = 0;
            int peak = 0;
            double energy = 0;
            // The end mark is checked before each blocking read.
            while (!ending()) {
                int read = microphone.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                // A negative count is an AudioRecord error code, and it goes into the detail.
                if (read < 0) { end("failed", "AudioRecord.read: " + read); break; }
                // Only whole frames go to the file, so data stays a multiple of frame.
                read -= read % frame;
                if (read == 0) continue;
                // While paused by silencing, data is read and dropped, so the file resumes when
                // sound returns.
                if (pause && silenced) continue;
                // The cap is checked before writing, so the header's 32-bit fields never overflow;
                // the recording ends as "full".
                if (data + read > MAX_DATA) { end("full", ""); break; }
                try {
                    file.write(buffer, 0, read);
                } catch (IOException error) {
                    // A write failure is reported as "space" when little space is left, and
                    // otherwise as "failed".
                    end(directory.getUsableSpace() < RESERVE ? "space" : "failed",
                        String.valueOf(error.getMessage()));
                    break;
                }
                data += read;
                if (levelEvery > 0) {
                    int sample = 0;
                    while (sample + 1 < read) {
                        // The low byte is unsigned and the high byte signed, which gives a signed
                        // 16-bit sample; bytes 00 80 give -32768, whose absolute value maps to a
                        // peak of 1.0.
                        int value = (buffer[sample] & 0xff) | (buffer[sample + 1] << 8);
                        peak = Math.max(peak, Math.abs(value));
                        energy += (double) value * value;
                        sample += 2;
                    }
                    // heard counts frames, not bytes.
                    heard += read / frame;
                    if (heard >= levelEvery) {
                        // rms divides by samples, which is frames times channels; 4800 stereo
                        // frames are 9600 samples.
                        sender.level(json(new Json().put("type", "level").put("id", id)
                            .put("frames", data / frame).put("peak", Math.min(1, peak / 32768.0))
                            .put("rms", Math.sqrt(energy / (heard * (long) channels)) / 32768.0)));
                        // The window starts again after each level report.
                        heard = 0;
                        peak = 0;
                        energy = 0;
                    }
                }
                // The header's lengths are updated about once a second.
                if (data - updated < (long) rate * frame) continue;
                // At 48000 Hz stereo, the header is rewritten after every 192000 bytes. Between
                // rewrites it lags the data, and repair recomputes it from the file length if the
                // process dies.
                updated = data;
                try {
                    file.seek(0);
                    file.write(header(rate, channels, data));
                    // Seeking back to the end puts the next write after the data.
                    file.seek(44 + data);
                } catch (IOException error) {
                    end("failed", String.valueOf(error.getMessage()));
                    break;
                }
                // Free space is checked once per header update, not once per buffer.
                if (directory.getUsableSpace() < RESERVE) { end("space", ""); break; }
                // Without level reports, the owner gets a "written" report with the frame count at
                // each header update.
                if (levelEvery == 0) sender.level(json(new Json().put("type", "written")
                    .put("id", id).put("frames", data / frame)));
            }
            String flushError = "";
            try {
                // The length is set to 44 + data, which cuts off a buffer that was only partly
                // written before a write error.
                file.setLength(44 + data);
                file.seek(0);
                file.write(header(rate, channels, data));
                // The file is synced before it is reported.
                file.getFD().sync();
            } catch (IOException error) {
                flushError = String.valueOf(error.getMessage());
            }
            // The microphone is released and the file closed before the rename and the report.
            close(microphone, silenceReporter, file);
            synchronized (this) {
                audio = null;
                // A flush error becomes the code only when no earlier end set one.
                if (!flushError.isEmpty() && code.isEmpty()) {
                    code = "failed";
                    detail = flushError;
                }
            }
            // The rename comes last; if it fails, the report names the partial file.
            report(rate, channels, data / frame, part.renameTo(target));
        }

        private static void close(AudioRecord microphone,
            AudioManager.AudioRecordingCallback silenceReporter, RandomAccessFile file) {
            // The callback is unregistered before the microphone is released; a close failure is
            // ignored.
            if (silenceReporter != null) microphone.unregisterAudioRecordingCallback(silenceReporter);
            microphone.release();
            if (file == null) return;
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }

        /// Says how the recording ended, and detaches it from the running service.
        private void report(int rate, int channels, long frames, boolean finished) {
            String error;
            String note;
            // code and detail are copied under the recorder's monitor, then used under the class
            // monitor; this method never holds both at once.
            synchronized (this) {
                error = code;
                note = detail;
            }
            var path = (finished ? target : part).getAbsolutePath();
            String state;
            boolean abandoned;
            var retry = (NsgoEngine) null;
            byte[] report;
            RecordingService finishing;
            synchronized (RecordingService.class) {
                abandoned = orphaned;
                // An orphaned recording reports as "earlier", the type that repair also uses.
                state = abandoned ? "earlier" : "ended";
                var json = new Json().put("type", state).put("id", id)
                    .put("error", error).put("detail", note);
                // A recording that produced no data has no file, and must not say one does.
                if (rate > 0) {
                    json.put("path", path).put("rate", rate)
                        .put("channels", channels).put("frames", frames);
                }
                report = json(json);
                // Only reports with a file are kept; an abandoned recording that never opened is
                // dropped.
                if (abandoned && rate > 0) {
                    // The owner is gone: the report is kept, and goes to the connection
                    // that connected last, if another one is alive.
                    keep(path, report);
                    // The heir gets the report only if it is a different, live connection.
                    if (heir != null && heir != owner && heir.isAlive()) retry = heir;
                }
                // current is cleared only if it still points to this recorder.
                if (current == this) current = null;
                finishing = service;
            }
            // idle is posted to the main thread because report may run on the reading thread; idle
            // then stops the service unless a new recording has started.
            if (finishing != null) new Handler(Looper.getMainLooper()).post(finishing::idle);
            if (retry != null) retry.write(Protocol.RECORDING_REPORT, report);
            // An abandoned recording's owner is gone, so its sender only finishes.
            sender.finish(abandoned ? null : report);
        }
    }

    /// Delivers one recording's reports to its owner, in order, and counts the owner's
    /// running senders.
    private static final class Sender implements Runnable {
        private final NsgoEngine owner;
        /**
         * Reports are kept in posting order; level is a single slot, so a slow owner sees only the
         * latest level.
         */
        private final ArrayDeque<byte[]> reports = new ArrayDeque<>();
        private byte[] level;
        private boolean finished;

        Sender(NsgoEngine owner) {
            this.owner = owner;
            synchronized (RecordingService.class) {
                // The owner is counted before the thread starts, so active stays true until run's
                // finally lowers the count.
                reporting.put(owner, reporting.getOrDefault(owner, 0) + 1);
            }
            var thread = new Thread(this, "nsgo-recording-send");
            thread.setDaemon(true);
            thread.start();
        }

        /// Queues a report.
        synchronized void post(byte[] report) {
            // Reports posted after finish are dropped.
            if (finished) return;
            reports.add(report);
            notifyAll();
        }

        /// Levels replace one another where reports must not.
        synchronized void level(byte[] report) {
            if (finished) return;
            level = report;
            notifyAll();
        }

        /// Ends delivery with the recording's report, if any, after the queued ones.
        synchronized void finish(byte[] report) {
            // Only the first finish counts. A pending level is discarded, but queued reports are
            // still delivered before the final one.
            if (finished) return;
            finished = true;
            level = null;
            if (report != null) reports.add(report);
            notifyAll();
        }

        public void run() {
            try {
                for (;;) {
                    byte[] report;
                    synchronized (this) {
                        // Waits until a report is queued, a level is pending, or delivery is
                        // finished.
                        while (reports.isEmpty() && level == null && !finished) {
                            try {
                                wait();
                            } catch (InterruptedException interrupted) {
                                // An interrupt ends delivery without draining the queue; the
                                // finally still lowers the count.
                                return;
                            }
                        }
                        // Queued reports go before the pending level.
                        if (!reports.isEmpty()) {
                            report = reports.poll();
                        } else if (level != null) {
                            report = level;
                            level = null;
                        } else {
                            // Finished and drained, so the thread ends.
                            return;
                        }
                    }
                    // Written outside the sender's monitor, so post and level never wait on a slow
                    // write.
                    owner.write(Protocol.RECORDING_REPORT, report);
                }
            } finally {
                synchronized (RecordingService.class) {
                    // The owner's count falls by one and is removed at zero, so active turns false
                    // only when all of its senders are done.
                    int pending = reporting.get(owner) - 1;
                    if (pending == 0) reporting.remove(owner);
                    else reporting.put(owner, pending);
                }
                // The owner is told after the count is lowered, so active already reflects this
                // sender by then.
                owner.recordingEnded();
            }
        }
    }
}
