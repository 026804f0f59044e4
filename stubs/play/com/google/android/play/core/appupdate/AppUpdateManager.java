/* Stand-in for Play In-App Updates' AppUpdateManager (see AppUpdateManagerFactory): no update. */
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public final class AppUpdateManager {
  public Task<AppUpdateInfo> getAppUpdateInfo() {
    return Task.done(new AppUpdateInfo());
  }

  /** There is no update to install, so no flow starts. */
  public boolean startUpdateFlowForResult(AppUpdateInfo info, Activity activity, AppUpdateOptions options, int request) {
    return false;
  }
}
