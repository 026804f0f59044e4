/*
 * The launcher activity: shows one NsgoView running the engine program, and forwards to it what
 * only an activity receives.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NsgoActivity extends Activity {
  private NsgoView view;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    view = new NsgoView(this);
    setContentView(view);
    view.start();
    view.intent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    view.intent(intent);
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
}
