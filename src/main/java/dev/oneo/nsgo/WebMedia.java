/*
 * Decides WebView camera and microphone capture requests using a bit mask of allowed media and the
 * app's runtime permissions. A request is granted at once when every needed permission is already
 * held. Otherwise it is parked in pending and handed to the ask callback, whose answer grants only
 * if the request is still parked and all checks still pass. configure, leave and close deny parked
 * requests, and cancellation just drops them.
 */
package dev.oneo.nsgo;

import android.Manifest;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class WebMedia extends WebChromeClient {
    static final int MICROPHONE = 1;
    static final int CAMERA = 2;

    private final Predicate<String> granted;
    private final BiConsumer<String[], Consumer<Boolean>> ask;
    /**
     * Keyed by identity, so each request object is tracked on its own; the value is that request's
     * MICROPHONE/CAMERA mask.
     */
    private final Map<PermissionRequest, Integer> pending = new IdentityHashMap<>();
    private int media;
    private boolean closed;

    WebMedia(Predicate<String> granted, BiConsumer<String[], Consumer<Boolean>> ask) {
        this.granted = granted;
        this.ask = ask;
    }

    // Denies waiting requests that the new media mask no longer allows.
    void configure(int value) {
        media = value;
        // Loops over a copy because entries are removed inside the loop.
        for (PermissionRequest request : new ArrayList<>(pending.keySet())) {
            Integer wanted = pending.get(request);
            // Example: a mask of 1 against a waiting value of 3 gives 1 != 3, so a request for
            // camera and microphone is denied.
            if (wanted != null && (media & wanted) != wanted) {
                pending.remove(request);
                request.deny();
            }
        }
    }

    void leave() {
        List<PermissionRequest> requests = new ArrayList<>(pending.keySet());
        // Cleared before denying, so a later ask answer finds nothing and returns early.
        pending.clear();
        for (PermissionRequest request : requests) request.deny();
    }

    void close() {
        // Set before leave, so later ask answers and new requests are denied.
        closed = true;
        leave();
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        pending.remove(request);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        int wanted = 0;
        List<String> resources = new ArrayList<>();
        List<String> required = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                wanted |= MICROPHONE;
                required.add(Manifest.permission.RECORD_AUDIO);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                wanted |= CAMERA;
                required.add(Manifest.permission.CAMERA);
            } else continue;
            resources.add(resource);
        }
        // A request with only other resource types has wanted 0 and is denied.
        if (wanted == 0 || (media & wanted) != wanted || closed) {
            request.deny();
            return;
        }
        String[] ways = resources.toArray(new String[0]);
        List<String> missing = new ArrayList<>();
        for (String permission : required) {
            if (!granted.test(permission)) missing.add(permission);
        }
        if (missing.isEmpty()) {
            request.grant(ways);
            return;
        }
        pending.put(request, wanted);
        ask.accept(missing.toArray(new String[0]), allow -> {
            Integer waiting = pending.remove(request);
            // Null means the request was already denied, cancelled or answered.
            if (waiting == null) return;
            // Checks every required permission, not just the missing ones, because permission
            // state may have changed while waiting.
            if (allow && !closed && (media & waiting) == waiting && required.stream().allMatch(granted)) {
                request.grant(ways);
            } else {
                request.deny();
            }
        });
    }
}
