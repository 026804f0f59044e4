/*
 * The launcher activity: shows one NsgoView running the engine program, and forwards to it what
 * only an activity receives. It installs crash reporting first, and in debuggable builds opens the
 * development socket, through which an attached host engine replaces the program.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.content.Intent;
import android.net.LocalSocket;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class NsgoActivity extends Activity {
  private NsgoView view;
  private AndroidHostDev development;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    CrashReports.install(this);
    view = new NsgoView(this);
    setContentView(view);
    view.start();
    view.intent(getIntent());
    development = AndroidHostDev.open(this);
  }

  /** AndroidHostDev hands in an attached host's socket: its engine runs in the view until it ends. */
  void showHostEngine(LocalSocket socket) {
    NsgoEngine engine = new NsgoEngine(this);
    try {
      engine.connect(socket.getInputStream(), socket.getOutputStream(), socket);
    } catch (IOException e) {
      Log.w("nsgo", "development host: " + e);
      AndroidHostDev.closeSocket(socket);
      return;
    }
    view.showEngine(engine);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    view.intent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    view.resumed();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    view.activityResult(request, result, data);
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] names, int[] results) {
    super.onRequestPermissionsResult(request, names, results);
    view.permissionResult(request, names, results);
  }

  @Override
  protected void onStop() {
    super.onStop();
    view.background();
  }

  @Override
  protected void onDestroy() {
    if (development != null) development.close();
    super.onDestroy();
  }
}
