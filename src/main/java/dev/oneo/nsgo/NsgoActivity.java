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
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    view.permissionResult(requestCode);
  }
}
