/*
 * Installs, at most once per process, a default uncaught-exception handler that saves each
 * uncaught Java exception as a report file under the app's files directory and then passes the
 * exception on to the handler that was installed before it. install reads a build identifier from
 * the package's manifest metadata, builds a one-line JSON header from it once, and hands that
 * header, the thread and the throwable to record on every crash. record writes into a hidden
 * temporary file and renames it atomically to a .log name, so the directory never holds a
 * half-written report under that name.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/** Records uncaught Java exceptions as crash reports. */
final class CrashReports {
  /**
   * Set before the metadata lookup, so a disabled or failed install is never retried in this
   * process.
   */
  private static boolean installed;

  static synchronized void install(final Context context) {
    if (installed) {
      return;
    }
    installed = true;
    try {
      final PackageInfo packageInfo =
          context
              .getPackageManager()
              .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      final Bundle metadata = packageInfo.applicationInfo.metaData;
      final String build =
          metadata == null ? null : metadata.getString("dev.oneo.nsgo.crash_report_build");
      if (build == null) {
        // Crash reporting is only enabled for builds that carry a build identifier.
        return;
      }
      final JSONObject compacted = new JSONObject();
      compacted.put("platform", "android");
      compacted.put("kind", "java");
      compacted.put("version", packageInfo.versionName == null ? "" : packageInfo.versionName);
      compacted.put("build", build);
      final String json = compacted.toString();
      final File directory = new File(context.getFilesDir(), "logs/crashes");
      // Captured before the replacement; the finally block below chains to it even when recording
      // throws.
      final Thread.UncaughtExceptionHandler previous =
          Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(
          (thread, failure) -> {
            try {
              record(directory, json, thread, failure);
            } catch (final Exception error) {
              Log.e("nsgo", "cannot record uncaught Java exception", error);
            } finally {
              if (previous != null) {
                previous.uncaughtException(thread, failure);
              }
            }
          });
    } catch (final Exception error) {
      Log.e("nsgo", "cannot install Java crash reporting", error);
    }
  }

  private static void record(
      final File directory,
      final String json,
      final Thread thread,
      final Throwable failure)
      throws IOException {
    // The second isDirectory check covers mkdirs returning false because another thread created
    // the directory first.
    if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
      throw new IOException("cannot create crash directory");
    }
    final File temporary = File.createTempFile(".report-", ".tmp", directory);
    try {
      try (final PrintWriter writer =
          new PrintWriter(
              Files.newBufferedWriter(temporary.toPath(), StandardCharsets.UTF_8))) {
        writer.println(json);
        writer.println("Uncaught exception on " + thread.getName());
        failure.printStackTrace(writer);
        if (writer.checkError()) {
          throw new IOException("cannot write crash trace");
        }
      }
      // Atomically publish the finished trace under its final ".log" name.
      final String basename = temporary.getName();
      // For a temporary name such as .report-123.tmp, dropping the first character and the
      // four-character .tmp suffix gives report-123.log, which no longer starts with a dot.
      final File destination =
          new File(directory, basename.substring(1, basename.length() - 4) + ".log");
      Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
    } finally {
      // After a successful move there is no file left to delete; after any failure this removes
      // the partial temporary file.
      temporary.delete();
    }
  }
}
