/* Stand-in for Play In-App Review's ReviewManager (see ReviewManagerFactory): no review is due. */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public final class ReviewManager {
  /** Review flows launched in this process; a test may read it. */
  public static volatile int launched;

  public Task<ReviewInfo> requestReviewFlow() {
    return Task.done(new ReviewInfo());
  }

  /** Shows nothing and completes, as the store does when no review is due. */
  public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
    launched++;
    return Task.done(null);
  }
}
