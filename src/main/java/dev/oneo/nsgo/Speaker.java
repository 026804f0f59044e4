/*
 * Speaks text through Android's TextToSpeech and answers each call back on its NsgoView. handle
 * takes START, STOP and VOICES requests: START first ends any utterance in flight and records
 * itself as pending, then withEngine runs the work at once or queues it until the one engine
 * finishes initialising. start picks a voice or language, checks the length, and speaks under a
 * fresh utterance id. Engine callbacks are posted to the main looper and go through end, which
 * answers once per utterance and drops callbacks for ids that are no longer current. All state is
 * static and shared by every view.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text to speech over Android TTS. Output needs no permission; an installed
 * engine is the availability predicate. One utterance is in flight at a time,
 * and the engine is created lazily on first use.
 */
final class Speaker {
    /**
     * These are the operation codes accepted by handle.
     */
    static final int START = 0;
    static final int STOP = 1;
    static final int VOICES = 2;

    private Speaker() {}

    /**
     * The engine is created once; ready and failed are set together in its initialisation
     * callback.
     */
    private static TextToSpeech tts;
    private static boolean ready;
    private static boolean failed;
    // Work that arrived while the engine was still binding.
    private static final ArrayList<Runnable> waiting = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static NsgoView owner; // view that owns the in-flight utterance
    private static long current; // its call id
    private static String utterance; // its TTS utterance id
    /**
     * The counter makes each utterance id unique, so late callbacks can be told apart.
     */
    private static int sequence;
    private static NsgoView pendingView; // speak requested before the engine answers
    private static long pending;

    /** True when a TTS engine package is installed. Queries the package manager
     *  (no engine bind), so it's cheap and permission-free. */
    static boolean available(Context c) {
        // Only looks for a service answering the TTS engine intent; whether that engine then
        // initialises is learned later, through failed.
        return !c.getPackageManager()
                .queryIntentServices(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
                .isEmpty();
    }

    static void handle(NsgoView v, long id, int op, String text, String lang,
            String voice, float rate, float pitch) {
        if (op == STOP) {
            // A STOP acts only when both the view and the call id match, so a stale STOP for an
            // ended or replaced call does nothing.
            if (owner == v && current == id) stop();
            // This also cancels a START that is still queued behind engine binding.
            if (pendingView == v && pending == id) {
                pendingView = null;
                v.answerSpeak(id, true, "", "");
            }
            return;
        }
        if (op == START) {
            // stop answers the previous owner as stopped before the new request becomes the
            // pending one.
            stop(); // one in flight; the previous one ends as stopped
            NsgoView pv = pendingView; // a START still queued behind binding also ends as stopped
            pendingView = null;
            if (pv != null) pv.answerSpeak(pending, true, "", "");
            pendingView = v;
            pending = id;
        }
        withEngine(v.getContext(), () -> {
            if (op == START) {
                // Only the latest START survives binding; a newer START or a matching STOP has
                // replaced or cleared pending, so this queued work does nothing.
                if (pendingView != v || pending != id) return; // stopped while binding
                pendingView = null;
            }
            if (failed) {
                // Once initialisation has failed, START and VOICES both answer
                // synthesis-unavailable.
                v.answerSpeak(id, false, "synthesis-unavailable", "");
            } else if (op == VOICES) {
                // The voice list travels as JSON in the last argument.
                v.answerSpeak(id, false, "", voices());
            } else {
                start(v, id, text, lang, voice, rate, pitch);
            }
        });
    }

    /** Runs {@code work} once the engine is bound (binds it first if needed). */
    private static void withEngine(Context c, Runnable work) {
        // After initialisation has resolved either way, work runs synchronously.
        if (ready || failed) {
            work.run();
            return;
        }
        waiting.add(work);
        // Only the first caller creates the engine; later callers just add to the queue.
        if (tts != null) return; // bind in flight
        // The status is handled on the main looper. The shown code never resets failed or tts, so
        // a failed initialisation stays failed.
        tts = new TextToSpeech(c.getApplicationContext(), status -> main.post(() -> {
            ready = status == TextToSpeech.SUCCESS;
            failed = !ready;
            if (ready) {
                tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                tts.setOnUtteranceProgressListener(listener);
            }
            // The queue is copied and cleared before running, so it is never iterated while being
            // changed.
            ArrayList<Runnable> w = new ArrayList<>(waiting);
            waiting.clear();
            for (Runnable r : w) r.run();
        }));
    }

    private static void start(NsgoView v, long id, String text, String lang,
            String voice, float rate, float pitch) {
        // Queued work can run long after handle's stop, so start stops again before speaking.
        stop(); // one utterance in flight
        if (!voice.isEmpty()) {
            Voice sel = null;
            if (tts.getVoices() != null) {
                // If several voices share the name, the last match wins.
                for (Voice x : tts.getVoices()) if (x.getName().equals(voice)) sel = x;
            }
            // On failure the reply goes out without any utterance being recorded, so nothing is
            // left in flight.
            if (sel == null || tts.setVoice(sel) != TextToSpeech.SUCCESS) {
                v.answerSpeak(id, false, "voice-unavailable", "");
                return;
            }
        } else {
            // Locale-tag form (BCP-47).
            int s = tts.setLanguage(Locale.forLanguageTag(lang));
            // Only these two results are refused; the other language results are accepted as
            // usable.
            if (s == TextToSpeech.LANG_MISSING_DATA || s == TextToSpeech.LANG_NOT_SUPPORTED) {
                v.answerSpeak(id, false, "language-unavailable", "");
                return;
            }
        }
        if (text.length() > TextToSpeech.getMaxSpeechInputLength()) {
            v.answerSpeak(id, false, "text-too-long", "");
            return;
        }
        tts.setSpeechRate(rate);
        tts.setPitch(pitch);
        String u = "nsgo-" + (++sequence);
        // Ownership is recorded before speak, so the failure path through end can find it.
        owner = v;
        current = id;
        utterance = u;
        // QUEUE_FLUSH discards anything the engine still had queued.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), u) != TextToSpeech.SUCCESS) {
            end(u, false, "synthesis-failed");
        }
    }

    private static void stop() {
        if (utterance == null) return;
        end(utterance, true, ""); // invalidate before Android's (late) stop callback
        tts.stop();
    }

    /** Exactly one terminal reply per utterance, whatever the engine reports. */
    private static void end(String u, boolean stopped, String error) {
        // A null utterance also fails this test, so callbacks arriving after stop are ignored.
        if (!u.equals(utterance)) return; // already ended (engine callback after stop)
        // The state is cleared before replying, so nothing is in flight while answerSpeak runs.
        NsgoView v = owner;
        long id = current;
        owner = null;
        utterance = null;
        v.answerSpeak(id, stopped, error, "");
    }

    // Engine callbacks arrive off the main thread; bounce everything to main.
    private static final UtteranceProgressListener listener = new UtteranceProgressListener() {
        @Override public void onStart(String u) {}
        @Override public void onDone(String u) { main.post(() -> end(u, false, "")); }
        @Override public void onStop(String u, boolean interrupted) {
            main.post(() -> end(u, true, ""));
        }
        @Deprecated @Override public void onError(String u) {
            main.post(() -> end(u, false, "synthesis-failed"));
        }
        @Override public void onError(String u, int code) {
            // ERROR_NOT_INSTALLED_YET maps to language-unavailable, ERROR_OUTPUT to audio-busy,
            // and any other code to synthesis-failed.
            String error;
            switch (code) {
                case TextToSpeech.ERROR_NOT_INSTALLED_YET: error = "language-unavailable"; break;
                case TextToSpeech.ERROR_OUTPUT: error = "audio-busy"; break;
                default: error = "synthesis-failed"; break;
            }
            main.post(() -> end(u, false, error));
        }
    };

    private static String voices() {
        JSONArray a = new JSONArray();
        // With no voice list from the engine, the reply is an empty JSON array.
        if (tts.getVoices() == null) return a.toString();
        try {
            for (Voice x : tts.getVoices()) {
                // Voices flagged notInstalled are left out, so every listed id can be passed back
                // to start.
                if (x.getFeatures() != null && x.getFeatures().contains("notInstalled")) continue;
                // Both id and name carry the engine's voice name, and lang is its locale as a
                // BCP-47 tag.
                a.put(new JSONObject().put("id", x.getName()).put("name", x.getName())
                        .put("lang", x.getLocale().toLanguageTag()));
            }
        } catch (JSONException e) {
            // A JSONException is treated as impossible here.
            throw new AssertionError(e);
        }
        return a.toString();
    }
}
