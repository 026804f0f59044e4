/*
 * Runs speech-to-text sessions over SpeechRecognizer and reports them to an NsgoView. handle
 * starts, stops or aborts one static current Session. START checks that a recogniser exists, that
 * the manifest declares RECORD_AUDIO and that the permission is granted; if not granted, it asks
 * for it and parks the session until permissionResult. begin creates the recogniser and wires its
 * listener, which sends STARTED once, RESULT for interim and final text, and ENDED through finish
 * exactly once. teardown releases a session silently, and every callback checks done and current
 * so a replaced session can no longer reach its view.
 */
package dev.oneo.nsgo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dictation over {@code android.speech.SpeechRecognizer}. The recognizer must be
 * created, started and cancelled on the main thread, which is the only thread
 * this is called from. The microphone permission is requested when a session
 * starts without it.
 */
final class Speech {
    /**
     * This is the request code passed to requestPermissions.
     */
    static final int PERMISSION_REQUEST = 0x6E7D;
    static final String PERMISSION = Manifest.permission.RECORD_AUDIO;
    /**
     * START, STOP and ABORT are the operation codes for handle; STARTED, RESULT and ENDED are the
     * reply kinds passed to answerSpeech.
     */
    static final int START = 0;
    static final int STOP = 1;
    static final int ABORT = 2;
    static final int STARTED = 0;
    static final int RESULT = 1;
    static final int ENDED = 2;

    private Speech() {}

    /** The single in-flight session, if any. */
    private static Session current;

    /** One recognition session; {@code interim} asks for partial transcripts. */
    private static final class Session {
        /**
         * view and count identify the call. STOP and ABORT must match both; permissionResult
         * matches only the view.
         */
        final NsgoView view;
        final long count;
        final String lang;
        final boolean interim;
        /**
         * This is null until begin, and set back to null by teardown.
         */
        SpeechRecognizer recognizer;
        // Last partial, so a terminal reply can still deliver the text spoken.
        String text = "";
        /**
         * Ensures STARTED is sent at most once.
         */
        boolean started;
        /**
         * True from the permission request until permissionResult or teardown.
         */
        boolean waitingPermission;
        /**
         * Once true, nothing more from this session reaches the view.
         */
        boolean done;

        Session(NsgoView view, long count, String lang, boolean interim) {
            this.view = view;
            this.count = count;
            // An empty lang means no EXTRA_LANGUAGE is sent, so the recogniser uses its default.
            this.lang = lang == null ? "" : lang;
            this.interim = interim;
        }
    }

    /**
     * True when dictation can plausibly start: a recognition service (or an
     * on-device recognizer) is installed. No permission check here.
     */
    static boolean available(Context c) {
        // An exception from the availability queries counts as unavailable.
        try {
            if (SpeechRecognizer.isRecognitionAvailable(c)) {
                return true;
            }
            // The on-device query exists only from API 31.
            return Build.VERSION.SDK_INT >= 31
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(c);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * True when the app manifest declares RECORD_AUDIO (nsgo.yaml's
     * android.permissions).
     */
    private static boolean declaresRecordAudio(Context c) {
        try {
            PackageInfo pi = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] perms = pi.requestedPermissions;
            // A package that requests no permissions yields null, which counts as not declared.
            return perms != null && Arrays.asList(perms).contains(PERMISSION);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Entry point for a speech channel invocation; runs on the main thread. */
    static void handle(NsgoView view, long count, int op, String lang, boolean interim) {
        switch (op) {
            case START: {
                if (current != null) {
                    // The replaced session is torn down without an ENDED reply.
                    teardown(current); // a fresh start pre-empts the previous
                }
                Session s = new Session(view, count, lang, interim);
                // The session becomes current before any check, so finish's teardown clears it and
                // the ENDED reply still reaches the caller.
                current = s;
                Context c = view.getContext();
                if (!available(c)) {
                    finish(s, "unavailable");
                    return;
                }
                // A permission missing from the manifest cannot be granted at runtime, so this
                // fails early with a log instead of prompting.
                if (!declaresRecordAudio(c)) {
                    Log.w("NSGo", "nsgo: speech needs android.permission.RECORD_AUDIO in the"
                            + " app's manifest (nsgo.yaml's android.permissions)");
                    finish(s, "not-allowed");
                    return;
                }
                if (c.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                    // Asking for the permission needs an Activity; without one the session ends as
                    // not-allowed.
                    Activity a = view.activity();
                    if (a == null) {
                        finish(s, "not-allowed");
                        return;
                    }
                    s.waitingPermission = true;
                    a.requestPermissions(new String[] { PERMISSION }, PERMISSION_REQUEST);
                    return; // begin() runs only after the prompt resolves
                }
                begin(s);
                break;
            }
            case STOP: {
                Session s = current;
                // STOP is ignored unless it matches the live session of the same view and call.
                if (s == null || s.view != view || s.count != count || s.done) {
                    return; // nothing of this call is running
                }
                if (s.waitingPermission || s.recognizer == null) {
                    // The ENDED reply carries whatever partial text exists, which here is normally
                    // empty.
                    finish(s, ""); // not listening yet, so end it here
                    return;
                }
                try {
                    // Ends listening; the final result still arrives via onResults.
                    s.recognizer.stopListening();
                } catch (RuntimeException e) {
                    // If stopListening throws, the session ends with its last partial text.
                    finish(s, "");
                }
                break;
            }
            case ABORT: {
                Session s = current;
                // ABORT needs no done check, because a session that is still current has not been
                // torn down.
                if (s != null && s.view == view && s.count == count) {
                    teardown(s); // fires no further callbacks
                }
                break;
            }
            default:
                break;
        }
    }

    /** Permission-request result hook. */
    static void permissionResult(NsgoView view, boolean granted) {
        Session s = current;
        // Only a session of this view that is waiting for the prompt takes the result; late or
        // duplicate results are dropped.
        if (s == null || s.view != view || !s.waitingPermission || s.done) {
            return;
        }
        s.waitingPermission = false;
        if (!granted) {
            finish(s, "not-allowed");
            return;
        }
        begin(s);
    }

    /** A view went away: cancel its recognizer so no callback lands on a stale view. */
    static void releaseView(NsgoView view) {
        // Torn down silently, since the view can no longer take replies.
        if (current != null && current.view == view) {
            teardown(current);
        }
    }

    // --- internals; all on the main thread -------------------------------------

    private static void begin(Session s) {
        if (s.done || current != s) {
            return; // a stop/abort arrived while permission was being resolved
        }
        // Recogniser creation follows the same preference as available.
        SpeechRecognizer r = createRecognizer(s.view.getContext());
        if (r == null) {
            finish(s, "unavailable");
            return;
        }
        s.recognizer = r;
        r.setRecognitionListener(new RecognitionListener() {
            // Either ready or beginning of speech may come first; markStarted sends STARTED only
            // for the first.
            @Override public void onReadyForSpeech(Bundle p) { markStarted(s); }

            @Override public void onBeginningOfSpeech() { markStarted(s); }

            @Override public void onRmsChanged(float rmsdB) {}

            @Override public void onBufferReceived(byte[] buffer) {}

            @Override public void onEndOfSpeech() {}

            @Override public void onError(int error) {
                // Errors after the session ended or was replaced are ignored.
                if (!s.done && current == s) {
                    finish(s, mapError(error));
                }
            }

            @Override public void onResults(Bundle results) {
                if (s.done || current != s) {
                    return;
                }
                // A non-empty final transcript is sent as a final RESULT, then ENDED with the same
                // text.
                String best = bestResult(results);
                if (!best.isEmpty()) {
                    s.text = best;
                    s.view.answerSpeech(s.count, RESULT, best, true, "");
                    finish(s, "");
                } else if (!s.text.isEmpty()) {
                    s.view.answerSpeech(s.count, RESULT, s.text, true, "");
                    finish(s, "");
                } else {
                    // With no final or partial text, the session ends as no-speech.
                    finish(s, "no-speech");
                }
            }

            @Override public void onPartialResults(Bundle partialResults) {
                // Partials are forwarded only when interim text was asked for.
                if (s.done || current != s || !s.interim) {
                    return;
                }
                String best = bestResult(partialResults);
                if (best.isEmpty()) {
                    return;
                }
                s.text = best;
                // Interim text goes out as a RESULT that is not final, and is kept for finish.
                s.view.answerSpeech(s.count, RESULT, best, false, "");
            }

            @Override public void onEvent(int eventType, Bundle params) {}
        });
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); // free_form, not web_search
        // Partial results are requested only when interim is set.
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, s.interim);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1); // single best transcript
        // The language extra is sent only when a language was given.
        if (!s.lang.isEmpty()) {
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, s.lang);
        }
        try {
            r.startListening(i);
        } catch (SecurityException e) {
            finish(s, "not-allowed");
        } catch (RuntimeException e) {
            finish(s, "failed");
        }
    }

    private static SpeechRecognizer createRecognizer(Context c) {
        try {
            // The standard recognition service is preferred; the on-device recogniser is the
            // fallback on API 31 and later.
            if (SpeechRecognizer.isRecognitionAvailable(c)) {
                return SpeechRecognizer.createSpeechRecognizer(c);
            }
            if (Build.VERSION.SDK_INT >= 31
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(c)) {
                return SpeechRecognizer.createOnDeviceSpeechRecognizer(c);
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void markStarted(Session s) {
        // Skipped for ended or replaced sessions, and after the first STARTED.
        if (s.done || current != s || s.started) {
            return;
        }
        s.started = true;
        s.view.answerSpeech(s.count, STARTED, "", false, "");
    }

    /** Settles a session exactly once; error is "" on success. */
    private static void finish(Session s, String error) {
        if (s.done) {
            return;
        }
        // The text is read before teardown so that ENDED carries the last transcript even when an
        // error ends the session.
        String text = s.text;
        teardown(s);
        s.view.answerSpeech(s.count, ENDED, text, false, error);
    }

    /** Releases the recognizer and marks the session done. Fires no callback. */
    private static void teardown(Session s) {
        // done is set first, so any finish reached again for this session returns at once.
        s.done = true;
        s.waitingPermission = false;
        if (current == s) {
            current = null;
        }
        if (s.recognizer != null) {
            SpeechRecognizer r = s.recognizer;
            s.recognizer = null;
            try {
                // The listener is detached before cancel and destroy, so the session receives
                // nothing more; a recogniser that throws while being released is ignored, since
                // the session is already done.
                r.setRecognitionListener(null);
                r.cancel();
                r.destroy();
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * The first non-empty alternative, or "" when the service returned none. The
     * recognizer orders results best-first.
     */
    static String bestResult(Bundle b) {
        // For example, results ["", "hello"] give "hello", and a missing bundle or list gives "".
        if (b == null) {
            return "";
        }
        ArrayList<String> results = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (results == null) {
            return "";
        }
        for (String r : results) {
            if (r != null && !r.isEmpty()) {
                return r;
            }
        }
        return "";
    }

    /**
     * SpeechRecognizer.ERROR_* → the error tokens reported to the caller.
     * Unknown codes collapse to "failed".
     */
    static String mapError(int code) {
        // Network and server failures map to network, timeouts and no match to no-speech, both
        // language errors to language-not-supported, and the rest to failed.
        switch (code) {
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return "network";
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio-capture";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "no-speech";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "not-allowed";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "language-not-supported";
            case SpeechRecognizer.ERROR_CLIENT:
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
            default:
                return "failed";
        }
    }
}
