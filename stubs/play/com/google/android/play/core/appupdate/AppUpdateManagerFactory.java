/*
 * Stand-in for Play In-App Updates (com.google.android.play:app-update), an app-store service that
 * can't be had here: the store has no update for this app, so no update flow starts. Public, with
 * only the members the host's reflection calls.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
  public static AppUpdateManager create(Context context) {
    return new AppUpdateManager();
  }
}
