/* Stand-in for Play In-App Review's ReviewInfo (see ReviewManagerFactory): a granted request. */
package com.google.android.play.core.review;

public final class ReviewInfo {
}
