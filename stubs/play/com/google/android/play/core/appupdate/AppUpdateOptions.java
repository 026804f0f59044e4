/* Stand-in for Play In-App Updates' AppUpdateOptions (see AppUpdateManagerFactory). */
package com.google.android.play.core.appupdate;

public final class AppUpdateOptions {
  public static Builder newBuilder(int type) {
    return new Builder();
  }

  public static final class Builder {
    public AppUpdateOptions build() {
      return new AppUpdateOptions();
    }
  }
}
