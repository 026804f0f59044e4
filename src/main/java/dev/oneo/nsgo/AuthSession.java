/*
 * Runs an app-owned browser sign-in for an NsgoView: a command stream starts, opens or stops a
 * session, and results are sent back through view.authSessionEvent. begin checks that the callback
 * scheme is custom and resolves to this Activity, then stores one Watch in the static current,
 * replacing any earlier session. The Watch opens the page in a browser and follows the Activity
 * lifecycle to notice when the user comes back without a redirect. redirect is called with
 * incoming links, and a match ends the session with the URL.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

final class AuthSession {
    /**
     * When this Custom Tabs session extra is present, even with a null binder, browsers that
     * support it open the page as a custom tab.
     */
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_EPHEMERAL =
        "androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING";

    /**
     * Only one session is live at a time; it is cleared by Watch.stop when it ends.
     */
    private static Watch current;

    static void read(NsgoView view, DataInputStream in) throws IOException {
        // The session id is read as an unsigned 32-bit value by masking it into a long.
        handle(view,
            ((long)in.readInt()) & 0xffffffffL,
            in.readUnsignedByte(),
            Protocol.readString(in),
            Protocol.readString(in),
            Protocol.readString(in),
            Protocol.flag(in.readUnsignedByte(), 0),
            Protocol.readString(in));
    }

    /**
     * Command 0 begins, 1 opens the page once, and 2 stops the session. Commands 1 and 2 act only
     * for the current session's view and id, so stale commands are dropped.
     */
    static void handle(NsgoView view, long id, int command, String scheme, String host,
                       String path, boolean ephemeral, String url) {
        if (command == 0) {
            begin(view, id, scheme, host, path, ephemeral);
            return;
        }
        Watch active = current;
        if (active == null || active.view != view || active.id != id) return;
        if (command == 2) {
            // The app is brought back to the foreground only if the browser was opened and the
            // Activity was left, because otherwise it is still in front.
            boolean returnToApp = active.opened && active.left;
            active.stop();
            if (returnToApp) active.returnToApp();
        } else if (command == 1 && !active.opened) {
            active.open(url);
        }
    }

    private AuthSession() { }

    private static void begin(NsgoView view, long id, String scheme, String host,
                              String path, boolean ephemeral) {
        Activity activity = view.activity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            ended(view, id, "unavailable", "authentication needs a live Activity");
            return;
        }
        // Web schemes and any host are refused, because the callback must be a custom scheme with
        // only a path.
        if (scheme.isEmpty()
                || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                || !host.isEmpty()) {
            ended(view, id, "unavailable", "Android authentication needs an app-owned callback scheme");
            return;
        }
        URI redirect;
        try {
            // Builds scheme:/path with no authority and a normalized path; for example scheme
            // MyApp and path /auth/../cb give myapp:/cb.
            redirect = new URI(
                scheme.toLowerCase(Locale.ROOT), null, path, null, null).normalize();
            if (redirect.isOpaque() || redirect.getRawAuthority() != null
                    || redirect.getRawQuery() != null || redirect.getRawFragment() != null
                    || redirect.getRawPath() == null || !redirect.getRawPath().startsWith("/")) {
                ended(view, id, "unavailable", "Android authentication needs an app-owned callback scheme");
                return;
            }
            // Reparsing the ASCII form makes the stored URI compare equal to the candidates that
            // matches builds the same way.
            redirect = new URI(redirect.toASCIIString());
        } catch (URISyntaxException invalid) {
            ended(view, id, "failed", "invalid authentication callback");
            return;
        }
        // Checks that the callback link, limited to this package, resolves to the running Activity
        // class (or to an alias whose target is that class); otherwise redirects would never reach
        // this view.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.toString()))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(activity.getPackageName());
        List<ResolveInfo> matches = activity.getPackageManager()
            .queryIntentActivities(callback, PackageManager.MATCH_DEFAULT_ONLY);
        boolean owned = false;
        for (ResolveInfo match : matches) {
            if (match.activityInfo == null) continue;
            String target = match.activityInfo.targetActivity != null
                ? match.activityInfo.targetActivity : match.activityInfo.name;
            if (activity.getClass().getName().equals(target)) {
                owned = true;
                break;
            }
        }
        if (!owned) {
            ended(view, id, "unavailable",
                "declare the callback scheme in url_schemes and forward its links to NsgoView");
            return;
        }
        // A newer session cancels the older one, which receives a cancelled result before the new
        // one starts.
        if (current != null) current.end("cancelled", "");
        current = new Watch(view, activity, id, redirect, ephemeral);
        // Event 0 carries the normalized redirect so the caller can hand it to the sign-in page.
        view.authSessionEvent(id, 0, redirect.toString(), "");
    }

    static boolean redirect(NsgoView view, String url) {
        Watch active = current;
        // Only a link arriving at the same Activity after the page was opened, and matching the
        // redirect, ends the session; any other link returns false so the caller can treat it
        // normally.
        if (active == null || !active.opened || active.activity != view.activity()
                || !matches(active.redirect, url)) {
            return false;
        }
        active.stop();
        active.view.authSessionEvent(active.id, 1, "", url);
        return true;
    }

    /**
     * The query and fragment are dropped before comparing, so myapp:/cb?code=1#s matches a
     * redirect of myapp:/cb; malformed candidates simply do not match.
     */
    static boolean matches(URI redirect, String candidate) {
        if (candidate == null) return false;
        try {
            int end = candidate.length();
            int query = candidate.indexOf('?');
            int fragment = candidate.indexOf('#');
            if (query >= 0) end = Math.min(end, query);
            if (fragment >= 0) end = Math.min(end, fragment);
            return redirect.equals(new URI(new URI(candidate.substring(0, end))
                .normalize().toASCIIString()));
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Stops without sending an event, because the view is going away.
     */
    static void dispose(NsgoView view) {
        Watch active = current;
        if (active != null && active.view == view) active.stop();
    }

    /**
     * Event 1 also carries successful redirects, where the kind is empty and the message is the
     * URL.
     */
    private static void ended(NsgoView view, long id, String kind, String message) {
        view.authSessionEvent(id, 1, kind, message);
    }

    private static final class Watch implements Application.ActivityLifecycleCallbacks {
        final NsgoView view;
        final Activity activity;
        final long id;
        final URI redirect;
        final boolean ephemeral;
        /**
         * Bound to the main looper so the cancel check posted on resume runs after other work
         * already queued there.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * opened is set when the page is launched; left is set when the Activity pauses after
         * that; stopped makes stop and end run only once.
         */
        boolean opened;
        boolean left;
        boolean stopped;

        Watch(NsgoView view, Activity activity, long id, URI redirect, boolean ephemeral) {
            this.view = view;
            this.activity = activity;
            this.id = id;
            this.redirect = redirect;
            this.ephemeral = ephemeral;
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }

        void open(String target) {
            Uri uri = Uri.parse(target);
            // Only an http or https URL with a host may be opened.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    && !"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                end("failed", "the authentication page is not a web URL");
                return;
            }
            Intent web = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE);
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_SESSION, null);
            web.putExtras(extras);
            if (ephemeral) web.putExtra(EXTRA_EPHEMERAL, true);
            // Set before launching, so the pause the browser causes is recorded as leaving.
            opened = true;
            try {
                activity.startActivity(web);
            } catch (ActivityNotFoundException missing) {
                // Retries as a plain view intent without the extras when the first launch finds no
                // activity.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException | SecurityException unavailable) {
                    end("unavailable", "no browser can open the authentication page");
                }
            } catch (SecurityException denied) {
                end("failed", "the browser refused the authentication page");
            }
        }

        /**
         * Unregisters the lifecycle watch and clears current only if it still points here, so a
         * newer session is kept.
         */
        void stop() {
            if (stopped) return;
            stopped = true;
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            if (current == this) current = null;
        }

        void end(String kind, String message) {
            if (stopped) return;
            stop();
            AuthSession.ended(view, id, kind, message);
        }

        void returnToApp() {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // CLEAR_TOP with SINGLE_TOP brings the existing Activity instance back to the front
            // rather than stacking a new copy.
            Intent relaunch = new Intent(activity, activity.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                activity.startActivity(relaunch);
            } catch (ActivityNotFoundException | SecurityException unavailable) {
                // Bringing the app back to the foreground is best effort.
            }
        }

        @Override public void onActivityPaused(Activity paused) {
            if (paused == activity && opened) left = true;
        }

        /**
         * Coming back after leaving means the user closed the browser or switched back. The cancel
         * is posted so that a redirect handled earlier in that main-loop turn can stop this
         * session first, and the posted check then does nothing.
         */
        @Override public void onActivityResumed(Activity resumed) {
            if (resumed == activity && left && !stopped) {
                main.post(() -> {
                    if (current == this && !stopped) end("cancelled", "");
                });
            }
        }

        /**
         * Losing the Activity cancels the session, because results can no longer reach it.
         */
        @Override public void onActivityDestroyed(Activity destroyed) {
            if (destroyed == activity) end("cancelled", "");
        }

        @Override public void onActivityCreated(Activity created, Bundle saved) { }
        @Override public void onActivityStarted(Activity started) { }
        @Override public void onActivityStopped(Activity stopped) { }
        @Override public void onActivitySaveInstanceState(Activity saved, Bundle state) { }
    }
}
