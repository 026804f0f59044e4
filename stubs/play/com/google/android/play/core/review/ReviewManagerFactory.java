/*
 * Stand-in for Play In-App Review (com.google.android.play:review), an app-store service that
 * can't be had here: no review is due, so the flow completes showing nothing. Public, with only
 * the members the host's reflection calls.
 */
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
  public static ReviewManager create(Context context) {
    return new ReviewManager();
  }
}
