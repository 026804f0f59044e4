/*
 * The launcher activity: shows one NsgoView running the engine program, and forwards to it what
 * only an activity receives.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.content.pm.PackageManager;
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
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    // Speech shares its request code with Permissions; each checks whether it was waiting.
    if (code == Speech.PERMISSION_REQUEST) {
      Speech.permissionResult(view, checkSelfPermission(Speech.PERMISSION) == PackageManager.PERMISSION_GRANTED);
    }
  }
}
