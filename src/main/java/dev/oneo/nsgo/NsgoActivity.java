/*
 * The launcher activity: shows one NsgoView running the engine program, and forwards to it what
 * only an activity receives. It installs crash reporting first, and in debuggable builds opens the
 * development socket, through which an attached host engine replaces the program.
 */
package dev.oneo.nsgo;
import android.app.Activity;
import android.app.PictureInPictureUiState;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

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
    view.requestFocus();
    // Back comes as callbacks where the manifest enables them: the predictive gesture from API 34.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          Build.VERSION.SDK_INT >= 34 ? new BackGesture(view) : (OnBackInvokedCallback) view::back);
    }
    // A test run's engine seed, and isolation of the window from real input during automation.
    view.inputGate.setIsolated(getIntent().getBooleanExtra(TestAgent.AUTOMATION_EXTRA, false));
    view.start(getIntent().getStringExtra(TestAgent.EXTRA));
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

  /** Back before API 33. */
  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    view.back();
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    view.pictureInPicture.userLeaving();
  }

  @Override
  public void onPictureInPictureUiStateChanged(PictureInPictureUiState state) {
    super.onPictureInPictureUiStateChanged(state);
    if (Build.VERSION.SDK_INT >= 35 && state.isTransitioningToPip()) view.pictureInPicture.transitioning();
  }

  @Override
  public void onPictureInPictureModeChanged(boolean active, Configuration configuration) {
    super.onPictureInPictureModeChanged(active, configuration);
    view.pictureInPicture.modeChanged(active);
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    view.pictureInPicture.windowChanged();
  }

  @Override
  protected void onDestroy() {
    if (development != null) development.close();
    super.onDestroy();
  }
}
