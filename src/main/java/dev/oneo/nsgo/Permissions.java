/*
 * Turns allowlisted permission names into Android runtime permissions, reports a status code
 * computed from the host's declared, granted and asked facts, and runs at most one system prompt
 * at a time. handle routes each frame: queries and settings are answered at once, and requests go
 * to ask. ask answers any status other than undetermined at once and otherwise queues the request.
 * pump starts the prompt for the head of the queue and sets requesting. permissionResult then
 * answers that head, clears the flag and pumps again. The pending queue and the requesting flag
 * are the only shared state, and clear resets both.
 */
package dev.oneo.nsgo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android permission bridge: one allowlisted permission request becomes at
 * most one system prompt at a time, and its answer is delivered only to the
 * permission's own id. The Android program supplies declaration/grant truth
 * as data.
 */
final class Permissions {
    static final int PERMISSION_REQUEST = 28285;
    static final String PREFS = "nsgo.permissions";

    static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    static final String CAMERA = "android.permission.CAMERA";
    static final String READ_CALENDAR = "android.permission.READ_CALENDAR";
    static final String WRITE_CALENDAR = "android.permission.WRITE_CALENDAR";
    static final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    static final String BLUETOOTH = "android.permission.BLUETOOTH";
    static final String READ_MEDIA_AUDIO = "android.permission.READ_MEDIA_AUDIO";
    static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    /** Host facts, supplied as data so the policy stays JVM-testable. */
    interface Host {
        int sdkInt();
        boolean granted(String androidPermission);
        boolean declared(String androidPermission);
        boolean asked(String androidPermission);
        void markAsked(String androidPermission);
        /** Requests the given permissions; false when it could not start. */
        boolean request(String[] androidPermissions);
        /** Opens this app's settings page; false when it could not start. */
        boolean openSettings();
        void warn(String line);
    }

    /** Delivers one answer to one id. */
    @FunctionalInterface
    interface Answer { void accept(long id, int status, boolean composer); }

    /**
     * One queued request: the frame id to answer, the allowlisted name whose status is reported,
     * and the callback that receives it.
     */
    private static final class Pending {
        final long id;
        final String permission;
        final Answer answer;
        Pending(long id, String permission, Answer answer) {
            this.id = id; this.permission = permission; this.answer = answer;
        }
    }

    private final Host host;
    /**
     * Requests in arrival order; while requesting is true, the head is the request whose system
     * prompt is open.
     */
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    /**
     * True from the moment pump hands permissions to host.request until permissionResult or clear;
     * pump never starts a second prompt while it is set.
     */
    private boolean requesting;

    Permissions(Host host) {
        this.host = host;
    }

    /**
     * The Android runtime permissions backing one allowlisted name, or null for
     * a permission this bridge cannot serve.
     */
    static String[] androidPermissions(String permission, int sdkInt) {
        if (permission == null) {
            return null;
        }
        switch (permission) {
            case "microphone":
                return new String[] {RECORD_AUDIO};
            case "camera":
                return new String[] {CAMERA};
            case "calendars":
                return new String[] {READ_CALENDAR, WRITE_CALENDAR};
            case "bluetooth":
                // Bluetooth maps by platform level: sdkInt 31 or higher asks for
                // BLUETOOTH_CONNECT, so sdkInt 30 yields BLUETOOTH.
                return new String[] {sdkInt >= 31 ? BLUETOOTH_CONNECT : BLUETOOTH};
            case "media-library":
                // Media follows the same pattern: sdkInt 33 or higher yields READ_MEDIA_AUDIO, and
                // anything lower yields READ_EXTERNAL_STORAGE.
                return new String[] {sdkInt >= 33 ? READ_MEDIA_AUDIO : READ_EXTERNAL_STORAGE};
            default:
                return null;
        }
    }

    /** True for the sensor permissions, whose settings page can always be opened. */
    static boolean isSensor(String permission) {
        return "location".equals(permission) || "background-location".equals(permission)
                || "motion".equals(permission) || "activity-recognition".equals(permission);
    }

    /**
     * The declared subset of {@link #androidPermissions}. Empty means the host
     * declares none of them, and null means the permission has no Android
     * permissions at all.
     */
    private List<String> required(String permission) {
        // Null here depends only on the name and never on sdkInt, so a name that maps in status
        // also maps here.
        String[] all = androidPermissions(permission, host.sdkInt());
        if (all == null) {
            return null;
        }
        List<String> declared = new ArrayList<>(all.length);
        for (String candidate : all) {
            if (host.declared(candidate)) {
                declared.add(candidate);
            }
        }
        return declared;
    }

    /** True when every one of the given permissions is granted. */
    private boolean allGranted(String[] android) {
        for (String candidate : android) {
            if (!host.granted(candidate)) {
                return false;
            }
        }
        return true;
    }

    private boolean allGranted(List<String> requirements) {
        for (String required : requirements) {
            if (!host.granted(required)) {
                return false;
            }
        }
        return true;
    }

    /** 0 undetermined | 1 granted | 2 denied | 5 unsupported. */
    int status(String permission) {
        String[] android = androidPermissions(permission, host.sdkInt());
        if (android == null) {
            return 5;
        }
        // Cannot be null, since the same name just mapped to a non-null array.
        List<String> requirements = required(permission);
        // With nothing declared, status is granted only if every mapped permission is granted
        // anyway; otherwise it is unsupported, for example camera undeclared and ungranted gives
        // 5.
        if (requirements.isEmpty()) {
            return allGranted(android) ? 1 : 5;
        }
        if (allGranted(requirements)) {
            return 1;
        }
        // A declared but missing grant reads as denied once markAsked has run for the name, and as
        // undetermined before that.
        return host.asked(permission) ? 2 : 0;
    }

    /**
     * Handles one permission frame: queries and settings are answered at once,
     * every request joins the queue so one prompt is in flight at a time.
     */
    void handle(long id, int action, String permission, Answer answer) {
        // Actions 0 and 3 share the query path, 1 requests, 2 opens settings, 4 is silent, and any
        // other value is answered with 5.
        switch (action) {
            case 0:
            case 3:
                answer.accept(id, status(permission), false);
                break;
            case 1:
                ask(id, permission, answer);
                break;
            case 2: {
                // Sensor names have no mapping in androidPermissions, so their status is always 5;
                // isSensor still lets their settings page open.
                boolean reachable = isSensor(permission) || status(permission) != 5;
                // Answer at once, whatever opening the page could or could not do.
                answer.accept(id, 0,
                        reachable && host.openSettings());
                break;
            }
            case 4:
                // Nothing to answer.
                break;
            default:
                answer.accept(id, 5, false);
                break;
        }
    }

    private void ask(long id, String permission, Answer answer) {
        // Only undetermined requests reach the queue; granted, denied and unsupported are answered
        // before any prompt.
        int status = status(permission);
        if (status != 0) {
            // Status 5 for a mapped name means none of its permissions is declared, so the host
            // gets a warning naming the missing manifest entries.
            if (status == 5) {
                String[] android = androidPermissions(permission, host.sdkInt());
                if (android != null) {
                    host.warn("nsgo: requesting " + permission + " needs "
                            + String.join(" or ", android)
                            + " in the app's manifest (nsgo.yaml's android.permissions)");
                }
            }
            answer.accept(id, status, false);
            return;
        }
        // The status is checked again in pump, because an earlier prompt may have settled it while
        // this request waited.
        pending.add(new Pending(id, permission, answer));
        if (!requesting) {
            pump();
        }
    }

    /** The system dialog's answer, to the request that started it. */
    void permissionResult(String[] permissions, int[] results) {
        // Cleared before the pump below, so that the next queued request can start its own prompt.
        requesting = false;
        // The head of the queue is the request whose host.request opened this dialog.
        Pending request = pending.poll();
        if (request != null) {
            // An empty result means the dialog was not shown: the permission
            // is then not marked as asked.
            if (permissions != null && results != null
                    && permissions.length > 0 && results.length > 0) {
                // Marking before the status is recomputed lets a refused prompt report 2 rather
                // than 0.
                host.markAsked(request.permission);
            }
            request.answer.accept(request.id, status(request.permission), false);
        }
        // Runs even when the queue is empty; the loop then exits at once.
        pump();
    }

    /** Starts the next queued request's system prompt, if any is due. */
    private void pump() {
        // Answers queue heads that need no prompt and drops them, and stops after starting exactly
        // one prompt.
        while (!requesting && !pending.isEmpty()) {
            Pending next = pending.peek();
            int status = status(next.permission);
            if (status != 0) {
                pending.poll();
                next.answer.accept(next.id, status, false);
                continue;
            }
            // Only the declared permissions that are still missing are requested, so a prompt
            // never asks again for a grant already held.
            List<String> requirements = required(next.permission);
            List<String> missing = new ArrayList<>(requirements.size());
            for (String required : requirements) {
                if (!host.granted(required)) {
                    missing.add(required);
                }
            }
            // Covers a grant that arrives between the status check and this loop; the request is
            // then answered granted without a prompt.
            if (missing.isEmpty()) {
                pending.poll();
                next.answer.accept(next.id, 1, false);
                continue;
            }
            // Set before the call, so the flag is already up while the request is running.
            requesting = true;
            // When no prompt could start, the flag is lowered, the head is answered with its
            // current status and dropped, and the loop moves on to the next request.
            if (!host.request(missing.toArray(new String[0]))) {
                requesting = false;
                pending.poll();
                next.answer.accept(next.id, status(next.permission), false);
            }
        }
    }

    /** Drops every queued request and forgets the one in flight. */
    void clear() {
        // Dropped requests are never answered; their callbacks receive nothing.
        pending.clear();
        requesting = false;
    }
}
