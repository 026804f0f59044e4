/*
 * The launcher activity: shows one NsgoView running the engine program, and forwards to it what
 * only an activity receives.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.app.PictureInPictureUiState;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

public class NsgoActivity extends Activity {
  private NsgoView view;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    view = new NsgoView(this);
    setContentView(view);
    view.start();
  }

  @Override
  protected void onStop() {
    super.onStop();
    view.background();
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
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
    switch (request) {
      // Notifications asks under the same code; each module waiting on it checks its own state.
      case Scanner.PERMISSION_REQUEST -> view.scanPermission(granted);
      case RecordingService.PERMISSION_REQUEST -> view.write(Protocol.RECORDING_REPORT, RecordingService.state(this));
      case NsgoView.WEB_PERMISSION_REQUEST -> view.webPermissions(granted);
      default -> { }
    }
  }
}
