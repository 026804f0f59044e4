/*
 * Runs HTTP downloads inside a foreground data-sync service and keeps one JSON journal record per
 * task so that task states outlive the process. Commands arrive as JSON bytes and are parsed and
 * handled on one static single-thread executor, which owns all the static state (tasks, listeners,
 * service, running, starting). Worker threads only run transfers, and they post progress and
 * results back to that same queue. The first command restores the journal, start or resume asks
 * for the service, and onStartCommand then lets pump move queued tasks to running, at most
 * PARALLEL at a time. Every state change is saved and then reported to each listening engine.
 */
package dev.oneo.nsgo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Owns process-lifetime downloads during the system's bounded data transfer foreground job. */
public final class BackgroundDownloadService extends Service {

  private static final String TAG = "NsgoBackgroundDownload";
  private static final String CHANNEL = "nsgo.downloads";
  private static final int NOTIFICATION_ID = 0x4e534744;
  /**
   * Upper bound on tasks in the running state; pump compares running against it, and the worker
   * pool has exactly this many threads.
   */
  private static final int PARALLEL = 2;

  /**
   * Every change to the static maps, counters and service reference happens on this one thread,
   * which is why none of them is synchronized.
   */
  private static final ExecutorService commands = Executors.newSingleThreadExecutor();
  private static final ExecutorService workers = Executors.newFixedThreadPool(PARALLEL);
  private static final Reports reports = new Reports();
  /**
   * Insertion order drives both list replies and the order in which pump starts queued tasks.
   */
  private static final Map<String, Task> tasks = new LinkedHashMap<>();
  private static final Set<NsgoEngine> listeners = new LinkedHashSet<>();
  /**
   * Null until the first handled command calls restore, so it also marks that the journal has been
   * loaded.
   */
  private static File journal;
  /**
   * Set only after startForeground succeeded, and cleared when pump stops the service or the
   * system ends it; pump starts nothing while it is null.
   */
  private static BackgroundDownloadService service;
  /**
   * Volatile so that ownerEnded, called from any thread, can skip queuing work when this process
   * never received a download command.
   */
  private static volatile boolean used;
  /**
   * True from the service request until onStartCommand's queued step runs, so wake does not ask
   * twice and pump does not stop the service meanwhile.
   */
  private static boolean starting;
  /**
   * Tasks handed to workers and not yet through finish.
   */
  private static int running;

  /** Accepts a download command and handles it on the process-scoped command queue. */
  static void message(Context context, NsgoEngine engine, byte[] bytes) {
    used = true;
    commands.execute(
        () -> {
          try {
            // Malformed JSON is logged and dropped without any reply to the engine.
            handle(context, engine, new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
          } catch (JSONException exception) {
            Log.w(TAG, "invalid download command");
          }
        });
  }

  /** Stops reporting to an engine whose peer has ended. */
  static void ownerEnded(NsgoEngine engine) {
    if (!used) {
      return;
    }
    commands.execute(
        () -> {
          listeners.remove(engine);
          // Dropping the engine's pending reports as well means snapshots queued for it are
          // discarded rather than written.
          reports.remove(engine);
        });
  }

  /**
   * Any engine that sends a command becomes a listener for later updates of every task, not only
   * its own.
   */
  private static void handle(Context context, NsgoEngine engine, JSONObject command) {
    listeners.add(engine);
    if (journal == null) {
      restore(new File(context.getFilesDir(), "nsgo-downloads"));
    }
    String operation = command.optString("Op");
    // list needs no id, so it is answered before the id check, and only to the asking engine.
    if (operation.equals("list")) {
      for (Task task : tasks.values()) {
        reports.send(engine, task);
      }
      return;
    }
    String id = command.optString("ID");
    // The id becomes a journal file name and part of the partial file name, so only 1 to 64 ASCII
    // letters and digits pass; anything else is ignored silently.
    if (!id.matches("[0-9A-Za-z]{1,64}")) {
      return;
    }
    if (operation.equals("start")) {
      start(context, engine, id, command);
      return;
    }
    Task task = tasks.get(id);
    if (task == null) {
      return;
    }
    switch (operation) {
      case "pause":
        if ("queued".equals(task.state)) {
          update(task, "paused", "");
          // pump runs so the service can stop if no task is left running.
          pump();
        } else if ("running".equals(task.state) && task.stop == null) {
          stop(task, "paused", "");
        }
        break;
      case "resume":
        if ("paused".equals(task.state)) {
          update(task, "queued", "");
          // The resumed task needs the service, because pump starts work only while one is
          // running.
          wake(context);
        }
        break;
      case "cancel":
        if ("running".equals(task.state)) {
          // Cancelling a running task also waits for finish, so the partial file is deleted only
          // after the transfer has closed it.
          stop(task, "canceled", "");
        } else if (!task.terminal()) {
          end(task, "canceled", "");
          pump();
        }
        break;
      case "forget":
        if (task.terminal()) {
          // Deleting the record keeps restore from bringing the task back in a later process.
          record(task).delete();
          tasks.remove(id);
        }
        break;
      default:
        break;
    }
  }

  private static void start(
      Context context, NsgoEngine engine, String id, JSONObject command) {
    // A repeated start for a known id gets no reply at all.
    if (tasks.containsKey(id)) {
      return;
    }
    String rawDestination = command.optString("Path");
    Task failed = null;
    try {
      // Canonical paths make the shared-destination check compare resolved files, but the
      // absolute-path test still looks at the raw input, so a relative path is refused.
      File destination = new File(rawDestination).getCanonicalFile();
      if (!new File(rawDestination).isAbsolute()
          || destination.getParentFile() == null
          || !destination.getParentFile().isDirectory()
          || destination.isDirectory()) {
        throw new IOException("the destination needs an existing parent directory");
      }
      Task task = new Task(id, destination);
      failed = task;
      // A partial file left in that directory under this id is refused rather than overwritten.
      if (task.partial.exists()) {
        throw new IOException("the partial path is already in use");
      }
      for (Task active : tasks.values()) {
        // Only unfinished tasks reserve a destination, so a completed download's path can be used
        // again.
        if (!active.terminal() && destination.equals(active.destination)) {
          throw new IOException("a download already uses that destination");
        }
      }
      Map<String, String> headers = new LinkedHashMap<>();
      JSONObject rawHeaders = command.optJSONObject("Headers");
      if (rawHeaders != null) {
        rawHeaders.keys().forEachRemaining(key -> headers.put(key, rawHeaders.optString(key)));
      }
      // URL and certificate become empty strings when absent, and connect skips pinning for an
      // empty certificate.
      task.transfer =
          new BackgroundTransfer(
              task.partial,
              command.optString("URL"),
              headers,
              command.optString("CertificatePEM"));
      // The record is saved before the task enters the map, so a journal failure leaves no task
      // behind; the catch then reports failed to this engine alone, without journaling.
      save(task);
      tasks.put(id, task);
      publish(task);
      wake(context);
    } catch (IOException | RuntimeException exception) {
      Task task = failed != null ? failed : new Task(id, new File(rawDestination));
      task.state = "failed";
      task.error = "cannot prepare the download destination or journal";
      reports.send(engine, task);
    }
  }

  /**
   * A null component from startForegroundService, or a thrown refusal, interrupts every running
   * and queued task, since no service would ever run them.
   */
  private static void wake(Context context) {
    if (service != null) {
      pump();
    } else if (!starting) {
      starting = true;
      try {
        if (context.startForegroundService(new Intent(context, BackgroundDownloadService.class))
            == null) {
          starting = false;
          interrupt("the app declares no background download service");
        }
      } catch (RuntimeException exception) {
        starting = false;
        interrupt("cannot start the download service while the app is in the background or the service is undeclared");
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** Enters the foreground before any queued work runs. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A service started with startForegroundService must call startForeground promptly, so this
    // happens before any queued work is touched.
    try {
      Notification foreground = notification(null, 0);
      // API 29 added the overload that takes a foreground service type.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(
            NOTIFICATION_ID,
            foreground,
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(NOTIFICATION_ID, foreground);
      }
    } catch (RuntimeException exception) {
      // The failure is handled on the command queue, because starting and the tasks belong to that
      // thread.
      commands.execute(
          () -> {
            starting = false;
            interrupt("Android refused to start the download foreground service");
          });
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    commands.execute(
        () -> {
          starting = false;
          // The instance is published only on the command queue, so service and starting change
          // together.
          service = BackgroundDownloadService.this;
          pump();
        });
    return START_NOT_STICKY;
  }

  /**
   * Called when the system's time limit for this foreground service type runs out; running and
   * queued tasks are interrupted with that reason.
   */
  @Override
  public void onTimeout(int startId, int fgsType) {
    commands.execute(
        () -> serviceEnded(BackgroundDownloadService.this, "Android's foreground data transfer time limit expired"));
    stopSelf(startId);
  }

  @Override
  public void onDestroy() {
    commands.execute(
        () -> serviceEnded(BackgroundDownloadService.this, "Android stopped the download service"));
    super.onDestroy();
  }

  /**
   * The identity check ignores a late callback from an instance that pump already stopped itself
   * or that a newer one replaced, so no task is interrupted by mistake.
   */
  private static void serviceEnded(BackgroundDownloadService ended, String reason) {
    if (service != ended) {
      return;
    }
    service = null;
    interrupt(reason);
  }

  /**
   * Paused tasks are left alone, running ones stop through their workers, and queued ones end at
   * once.
   */
  private static void interrupt(String reason) {
    for (Task task : tasks.values()) {
      if ("running".equals(task.state) && task.stop == null) {
        stop(task, "interrupted", reason);
      } else if ("queued".equals(task.state)) {
        end(task, "interrupted", reason);
      }
    }
  }

  /**
   * Only flags the transfer; finish applies the requested state and error after the worker
   * returns.
   */
  private static void stop(Task task, String state, String error) {
    task.stop = state;
    task.stopError = error;
    task.transfer.stopped = true;
  }

  /**
   * With three queued tasks and nothing running, the first two start and the third waits until a
   * finish calls pump again.
   */
  private static void pump() {
    if (service == null) {
      return;
    }
    for (Task task : tasks.values()) {
      if (running == PARALLEL) {
        break;
      }
      if (!"queued".equals(task.state)) {
        continue;
      }
      running++;
      // A resumed task reuses its transfer object, whose stopped flag is still true from the
      // pause.
      task.transfer.stopped = false;
      update(task, "running", "");
      workers.execute(
          () -> {
            String error =
                task.transfer.run(
                    (loaded, total) ->
                        commands.execute(
                            () -> {
                              task.loaded = loaded;
                              task.total = total;
                              publish(task);
                              refreshNotification();
                            }));
            commands.execute(() -> finish(task, error));
          });
    }
    // Clearing service before stopSelf makes the later onDestroy fail the identity check in
    // serviceEnded.
    if (running == 0 && !starting) {
      BackgroundDownloadService ended = service;
      service = null;
      ended.stopForeground(STOP_FOREGROUND_REMOVE);
      ended.stopSelf();
    } else {
      refreshNotification();
    }
  }

  /**
   * A requested stop wins over any transfer error, so a pause or cancel holds even if the transfer
   * also failed.
   */
  private static void finish(Task task, String error) {
    running--;
    String stop = task.stop;
    task.stop = null;
    if ("paused".equals(stop)) {
      // The partial file is kept and its length recorded; the transfer keeps its validator, so the
      // next run resumes with a Range request.
      task.loaded = task.partial.length();
      update(task, "paused", "");
    } else if (stop != null) {
      end(task, stop, task.stopError);
    } else if (error != null) {
      end(task, "failed", error);
    } else {
      try {
        // Device and inode are recorded before the rename, which keeps them on the same
        // filesystem, so restore can tell whether the move happened.
        task.identity = identity(task.partial);
        if (task.identity == null) {
          throw new IOException("the partial download is missing");
        }
        // The publishing state is saved before the move, so a process that dies between the two
        // steps is recognised by restore.
        task.state = "publishing";
        save(task);
        Files.move(
            task.partial.toPath(),
            task.destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
        end(task, "completed", "");
      } catch (IOException | RuntimeException exception) {
        end(task, "failed", "cannot publish the downloaded file");
      }
    }
    pump();
  }

  /**
   * Partial-file deletion errors are only logged; the task still takes its final state, and its
   * transfer is dropped.
   */
  private static void end(Task task, String state, String error) {
    task.identity = null;
    try {
      Files.deleteIfExists(task.partial.toPath());
    } catch (IOException | RuntimeException exception) {
      Log.w(TAG, "cannot remove a partial download");
    }
    update(task, state, error);
    task.transfer = null;
  }

  /**
   * A failed save is logged, but listeners are still told of the new state.
   */
  private static void update(Task task, String state, String error) {
    task.state = state;
    task.error = error;
    try {
      save(task);
    } catch (IOException exception) {
      Log.w(TAG, "cannot save a download report");
    }
    publish(task);
  }

  private static void publish(Task task) {
    for (NsgoEngine listener : listeners) {
      reports.send(listener, task);
    }
  }

  /**
   * The notification shows the first queued or running task and counts both states; with none it
   * is left as it is, and notify errors are ignored.
   */
  private static void refreshNotification() {
    if (service == null) {
      return;
    }
    Task current = null;
    int active = 0;
    for (Task task : tasks.values()) {
      if ("queued".equals(task.state) || "running".equals(task.state)) {
        if (current == null) {
          current = task;
        }
        active++;
      }
    }
    if (current != null) {
      try {
        service.getSystemService(NotificationManager.class)
            .notify(NOTIFICATION_ID, service.notification(current, active));
      } catch (RuntimeException ignored) {
      }
    }
  }

  private Notification notification(Task task, int active) {
    getSystemService(NotificationManager.class)
        .createNotificationChannel(
            new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
    Notification.Builder builder =
        new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading files")
            .setOnlyAlertOnce(true)
            .setOngoing(true);
    if (task != null) {
      builder.setContentText(task.destination.getName());
      if (active > 1) {
        builder.setNumber(active);
      }
    }
    // The first foreground notification passes a null task with zero active, so the short-circuit
    // never reads it. With one task, 250 of 1000 bytes gives 250 on the 1000 scale, and min caps
    // overshoot; otherwise the bar is indeterminate.
    if (active == 1 && task.total > 0) {
      builder.setProgress(1000, (int) (1000.0 * Math.min(task.loaded, task.total) / task.total), false);
    } else {
      builder.setProgress(0, 0, true);
    }
    // Tapping opens the app's launcher activity when the package has one.
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      builder.setContentIntent(
          PendingIntent.getActivity(
              this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    return builder.build();
  }

  private static AtomicFile record(Task task) {
    return new AtomicFile(new File(journal, task.id + ".json"));
  }

  /**
   * AtomicFile writes then renames into place, and failWrite discards the attempt, so the previous
   * record stays readable; Identity is written only while it is set.
   */
  private static void save(Task task) throws IOException {
    AtomicFile record = record(task);
    FileOutputStream stream = record.startWrite();
    try {
      JSONObject value = task.snapshot();
      if (task.identity != null) {
        value.put("Identity", task.identity);
      }
      stream.write(value.toString().getBytes(StandardCharsets.UTF_8));
      record.finishWrite(stream);
    } catch (IOException | JSONException exception) {
      record.failWrite(stream);
      throw new IOException(exception);
    }
  }

  /**
   * Returns device and inode joined by a colon, or null when stat fails, such as for a missing
   * file.
   */
  private static String identity(File file) {
    try {
      StructStat status = Os.stat(file.getPath());
      return status.st_dev + ":" + status.st_ino;
    } catch (ErrnoException exception) {
      return null;
    }
  }

  private static void restore(File directory) {
    journal = directory;
    // A missing or unreadable directory gives null, so nothing is restored, but journal stays set
    // and restore never runs again.
    File[] records = journal.listFiles((ignored, name) -> name.matches("[0-9A-Za-z]{1,64}\\.json"));
    if (records == null) {
      return;
    }
    for (File record : records) {
      try {
        byte[] bytes = new AtomicFile(record).readFully();
        JSONObject value = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        Task task = new Task(value.getString("ID"), new File(value.getString("Path")));
        // A record whose stored ID disagrees with its file name is skipped.
        if (!record.getName().equals(task.id + ".json")) {
          continue;
        }
        task.state = value.getString("State");
        task.error = value.optString("Error");
        task.loaded = value.optLong("Loaded");
        task.total = value.optLong("Total", -1);
        tasks.put(task.id, task);
        String identity = value.optString("Identity");
        // A publishing task counts as completed only if the partial is gone and the destination
        // has the saved identity and length.
        if ("publishing".equals(task.state)
            && !task.partial.exists()
            && identity.equals(identity(task.destination))
            && task.destination.length() == task.loaded) {
          end(task, "completed", "");
        } else if (!task.terminal()) {
          task.loaded = task.partial.length();
          end(task, "interrupted", "Android ended the previous download process");
        }
      } catch (IOException | JSONException | RuntimeException exception) {
        Log.w(TAG, "cannot read a download journal entry");
      }
    }
  }

  /**
   * A download's state in memory; the command thread alone changes it.
   */
  private static final class Task {
    final String id;
    final File destination;
    final File partial;
    String state = "queued";
    String error = "";
    /**
     * Target state requested while the transfer is running; null means no stop is pending.
     */
    String stop;
    String stopError;
    String identity;
    long loaded;
    long total = -1;
    BackgroundTransfer transfer;

    Task(String id, File destination) {
      this.id = id;
      this.destination = destination;
      // The partial lives beside the destination, so the final move is a rename inside one
      // directory.
      partial = new File(destination.getParentFile(), ".nsgo-download-" + id + ".part");
    }

    /**
     * Queued, running, paused and publishing are the states that are not terminal.
     */
    boolean terminal() {
      return "completed".equals(state)
          || "failed".equals(state)
          || "canceled".equals(state)
          || "interrupted".equals(state);
    }

    /**
     * Stop requests and identity are left out; only save adds Identity.
     */
    JSONObject snapshot() {
      try {
        return new JSONObject()
            .put("ID", id)
            .put("Path", destination.getPath())
            .put("State", state)
            .put("Error", error)
            .put("Loaded", loaded)
            .put("Total", total);
      } catch (JSONException exception) {
        throw new AssertionError(exception);
      }
    }
  }

  /**
   * Per engine, only the newest snapshot of each task waits to be written, so three progress
   * updates for one task before the writer runs yield one report.
   */
  private static final class Reports {
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final Map<NsgoEngine, Map<String, byte[]>> pending = new LinkedHashMap<>();
    private boolean writing;

    synchronized void send(NsgoEngine listener, Task task) {
      pending
          .computeIfAbsent(listener, ignored -> new LinkedHashMap<>())
          .put(task.id, task.snapshot().toString().getBytes(StandardCharsets.UTF_8));
      if (!writing) {
        // At most one write loop runs; it clears the flag under the lock once the map is empty, so
        // a send racing with that exit starts a new loop.
        writing = true;
        writer.execute(this::write);
      }
    }

    synchronized void remove(NsgoEngine listener) {
      pending.remove(listener);
    }

    private void write() {
      while (true) {
        NsgoEngine listener;
        ArrayList<byte[]> reports;
        synchronized (this) {
          if (pending.isEmpty()) {
            writing = false;
            return;
          }
          listener = pending.keySet().iterator().next();
          // The engine's batch leaves the map under the lock, so new reports collect in a fresh
          // map, and the writes themselves happen outside the lock.
          reports = new ArrayList<>(pending.remove(listener).values());
        }
        for (byte[] report : reports) {
          listener.write(Protocol.DOWNLOAD_REPORT, report);
        }
      }
    }
  }
}
