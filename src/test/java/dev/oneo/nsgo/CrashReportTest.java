/*
 * Checks that the uncaught-exception handler set up at engine start writes a single crash report.
 * The report's first line is a JSON header with platform, kind, version and build, and the
 * exception follows it.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
  @Test
  public void uncaughtExceptionWritesOneReportWithTheBuild() throws Exception {
    // CrashReports installs once a process; an earlier test in this sandbox may have.
    Field installed = CrashReports.class.getDeclaredField("installed");
    installed.setAccessible(true);
    installed.setBoolean(null, false);
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // Cleared so that the handler read below can only be one the engine start installed; the
    // finally block restores the earlier handler for later tests.
    Thread.setDefaultUncaughtExceptionHandler(null);
    try {
      EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "sleep 100");
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
      // Reports go under the files directory in logs/crashes, and one uncaught exception must give
      // exactly one file.
      File[] reports = new File(engine.activity.getFilesDir(), "logs/crashes").listFiles();
      assertEquals(1, reports.length);
      String report = Files.readString(reports[0].toPath());
      assertTrue(report, report.startsWith("{\"platform\":\"android\",\"kind\":\"java\",\"version\":\"\",\"build\":\"local\"}\n"));
      assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }
}
