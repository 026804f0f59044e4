/* Stand-in for Play In-App Updates' AppUpdateInfo (see AppUpdateManagerFactory): no update. */
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
  /** UpdateAvailability.UPDATE_NOT_AVAILABLE. */
  public int updateAvailability() {
    return 1;
  }

  public boolean isUpdateTypeAllowed(int type) {
    return false;
  }
}
