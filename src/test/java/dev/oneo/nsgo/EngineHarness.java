package dev.oneo.nsgo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts NsgoActivity with the stand-in engine (stubs/engine) playing a script. */
final class EngineHarness {
  final File transcript;
  ActivityController<NsgoActivity> controller;
  NsgoActivity activity;

  private EngineHarness(File transcript) {
    this.transcript = transcript;
  }

  /** Installs the stand-in as the engine program for the script's lines. */
  static EngineHarness install(String... lines) throws IOException {
    File dir = Files.createTempDirectory("nsgo-engine").toFile();
    File script = new File(dir, "script");
    Files.writeString(script.toPath(), String.join("\n", lines) + "\n");
    EngineHarness harness = new EngineHarness(new File(dir, "transcript"));
    Files.writeString(harness.transcript.toPath(), "");
    // Where Android extracts the app's native libraries, the engine program among them.
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
    File program = new File(dir, NsgoEngine.PROGRAM);
    String java = System.getProperty("java.home") + "/bin/java";
    Files.writeString(program.toPath(), "#!/bin/sh\nexec '" + java + "' '" + new File("stubs/engine/Engine.java").getAbsolutePath()
        + "' '" + script + "' '" + harness.transcript + "' \"$@\"\n");
    program.setExecutable(true);
    return harness;
  }

  /** Starts NsgoActivity on the script. */
  static EngineHarness start(String... lines) throws IOException {
    EngineHarness harness = install(lines);
    harness.controller = Robolectric.buildActivity(NsgoActivity.class).setup();
    harness.activity = harness.controller.get();
    return harness;
  }

  NsgoView view() {
    return (NsgoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  String transcript() {
    try {
      return Files.readString(transcript.toPath(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the main looper until condition holds (20 s); for work done off the engine's frames. */
  static void until(String what, BooleanSupplier condition) {
    long until = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("never " + what);
  }

  /** Runs the main looper until the transcript has a line matching regex; returns the match. */
  Matcher await(String regex) {
    Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
    long until = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idle();
      Matcher matcher = pattern.matcher(transcript());
      if (matcher.find()) return matcher;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("no line /" + regex + "/ in the engine's transcript:\n" + transcript());
    return null;
  }
}
