package dev.oneo.nsgo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/** Starts NsgoActivity with the stand-in engine (stubs/engine) playing a script. */
final class EngineHarness {
  final File transcript;
  ActivityController<NsgoActivity> controller;
  NsgoActivity activity;
  /** When set, until runs each service the app starts, as Android would. */
  boolean services;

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
    AndroidKeyStoreStandIn.register();
    return harness;
  }

  /** Starts NsgoActivity on the script. */
  static EngineHarness start(String... lines) throws IOException {
    return install(lines).launch();
  }

  EngineHarness launch() {
    controller = Robolectric.buildActivity(NsgoActivity.class).setup();
    activity = controller.get();
    return this;
  }

  /** Makes the microphone hear silence at its real pace (20 ms a read) instead of at once. */
  static void pacedMicrophone() {
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          return -1;
        }
        return size;
      }
    });
  }

  NsgoView view() {
    return (NsgoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Draws the window into a bitmap, as one frame on a display. */
  Bitmap draw() {
    View window = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    return bitmap;
  }

  String transcript() {
    try {
      return Files.readString(transcript.toPath(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the main looper until the transcript has a line matching regex; returns the match. */
  Matcher await(String regex) {
    Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
    Matcher[] found = new Matcher[1];
    until("a line /" + regex + "/ in the engine's transcript", () -> {
      Matcher matcher = pattern.matcher(transcript());
      return matcher.find() && (found[0] = matcher) != null;
    });
    return found[0];
  }

  /**
   * Runs the service the program asked to start, which Robolectric only records: waits for the
   * request, then creates the service and hands it the start command.
   */
  <T extends Service> ServiceController<T> runService(Class<T> type) {
    Intent[] started = new Intent[1];
    until("start of " + type.getSimpleName(),
        () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
    return Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
  }

  /** With services set, creates each service the program asked to start and hands it the start command. */
  void runStartedServices() {
    for (Intent started; services && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      try {
        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
            .create().startCommand(0, 1);
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Runs the main looper, drawing the window as a display would, until condition holds (20 s at most). */
  void until(String what, BooleanSupplier condition) {
    long until = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idle();
      runStartedServices();
      if (activity != null) draw();
      if (condition.getAsBoolean()) return;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("no " + what + "; the engine's transcript:\n" + transcript());
  }
}
