/*
 * Forwards the system predictive back gesture to the NsgoView: start and progress pass the gesture
 * progress value, then the gesture ends as cancelled or invoked.
 */
package dev.oneo.nsgo;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

final class BackGesture implements OnBackAnimationCallback {
    private final NsgoView view;

    BackGesture(NsgoView view) {
        this.view = view;
    }

    /**
     * The view receives only the progress fraction, not the swipe edge or touch position.
     */
    @Override public void onBackStarted(BackEvent event) {
        view.backStarted(event.getProgress());
    }

    @Override public void onBackProgressed(BackEvent event) {
        view.backProgressed(event.getProgress());
    }

    @Override public void onBackCancelled() {
        view.backCancelled();
    }

    @Override public void onBackInvoked() {
        view.backInvoked();
    }
}
