/*
 * Passes JSON requests, sent as UTF-8 bytes, to the Google Play Games SDK and sends JSON replies
 * back through a Reporter. Every SDK class is reached only by reflection, so the code still runs
 * when the SDK is absent and then answers "unavailable". handle parses a request, initializes the
 * SDK once and dispatches on "op". Each operation gets a client from a PlayGames static factory,
 * calls a method that returns a Task, and attaches a proxy listener whose callback builds the
 * reply. The static flags initialized and signedIn are the only shared state; signedIn follows
 * each "state" message and each unauthenticated error.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Never instantiated; every member is static, so the two static flags are shared by all callers in
 * the process.
 */
final class GameServices {
    /**
     * Receives every outgoing message as UTF-8 JSON bytes. Most calls come from Task completion
     * callbacks rather than from the thread that called handle or probeState.
     */
    interface Reporter {
        void report(byte[] payload);
    }

    /**
     * Gets the completed Task as a plain Object, because the Task type is only reachable by
     * reflection.
     */
    private interface TaskCallback {
        void onComplete(Object task);
    }

    /**
     * Class names resolved with Class.forName; if PlayGames cannot be loaded, isSdkPresent reports
     * the SDK as absent.
     */
    private static final String PLAY_GAMES_CLASS = "com.google.android.gms.games.PlayGames";
    private static final String PLAY_GAMES_SDK_CLASS = "com.google.android.gms.games.PlayGamesSdk";
    private static final String LEADERBOARD_VARIANT_CLASS = "com.google.android.gms.games.leaderboard.LeaderboardVariant";
    private static final String ON_COMPLETE_LISTENER_CLASS = "com.google.android.gms.tasks.OnCompleteListener";

    /**
     * Upper bound on the rows a loadScores reply returns, and the limit used when the request
     * gives none or a non-positive one.
     */
    private static final int MAX_SCORES_PER_PAGE = 25;
    /**
     * Compared against an exception's getStatusCode in errorCodeFor: the first and third map to
     * "unauthenticated", STATUS_CANCELED to "cancelled".
     */
    private static final int STATUS_SIGN_IN_REQUIRED = 4;
    private static final int STATUS_CANCELED = 16;
    private static final int STATUS_CLIENT_RECONNECT_REQUIRED = 26502;

    /**
     * Local fallbacks used by variantConst only when the matching LeaderboardVariant field cannot
     * be read.
     */
    private static final int TIME_SPAN_DAILY = 0;
    private static final int TIME_SPAN_WEEKLY = 1;
    private static final int TIME_SPAN_ALL_TIME = 2;
    private static final int COLLECTION_PUBLIC = 0;
    private static final int COLLECTION_FRIENDS = 3;

    /**
     * Set before PlayGamesSdk.initialize is called, so initialization is tried at most once per
     * process, even when that call throws.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Package-visible last known sign-in state. This class only writes it: reportState sets it,
     * and an unauthenticated outcome clears it.
     */
    static volatile boolean signedIn;

    /**
     * Request codes for startActivityForResult, so the achievements UI and the leaderboard UI can
     * be told apart when they return.
     */
    static final int ACHIEVEMENTS_REQUEST = 20039;
    static final int LEADERBOARD_REQUEST = 20040;

    private GameServices() {
    }

    /**
     * No caching: the class lookup runs on every call, and any Throwable, including linkage
     * errors, counts as absent.
     */
    static boolean isSdkPresent() {
        try {
            Class.forName(PLAY_GAMES_CLASS);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Sends exactly one "state" message with no request id. It sends false at once when there is
     * no activity, SDK or sign-in client; otherwise it sends the isAuthenticated outcome later,
     * when the Task completes.
     */
    static void probeState(final Activity activity, final Reporter reporter) {
        if (activity == null || !isSdkPresent()) {
            reportState(reporter, false);
            return;
        }
        // The SDK must be initialized before any PlayGames client is requested.
        ensureInitialized(activity);
        try {
            Object client = getClient("getGamesSignInClient", activity);
            if (client == null) {
                reportState(reporter, false);
                return;
            }
            Object task = client.getClass().getMethod("isAuthenticated").invoke(client);
            addCompleteListener(task, completedTask -> {
                try {
                    // The && short-circuit means getResult is only called on a successful task;
                    // any reflection failure still yields a false state.
                    reportState(reporter, isTaskSuccessful(completedTask) && isAuthenticatedResult(taskResult(completedTask)));
                } catch (Throwable ignored) {
                    reportState(reporter, false);
                }
            });
        } catch (Throwable throwable) {
            reportState(reporter, false);
        }
    }

    /**
     * Example: {"id":7,"op":"submitScore","leaderboardId":"L","score":1200} ends in
     * {"type":"result","id":7} on success. A missing id becomes 0, which only stops the error
     * replies sent from this method; the op handlers still reply with id 0. Ops that throw
     * synchronously are answered by the catch below.
     */
    static void handle(final Activity activity, final byte[] payload, final Reporter reporter) {
        // Declared outside the try so the catch can use whatever was parsed before a failure; if
        // the JSON itself is malformed, id stays 0 and no reply is sent.
        long requestId = 0;
        String op = "";
        try {
            JSONObject request = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            requestId = request.optLong("id");
            op = request.optString("op");
            if (activity == null || !isSdkPresent()) {
                // replyTypeFor picks the reply type the caller is waiting for, e.g. "loadScores"
                // gives "scores".
                if (requestId != 0) replyError(reporter, requestId, replyTypeFor(op), "unavailable", "");
                return;
            }
            ensureInitialized(activity);
            switch (op) {
                case "authenticate":
                    authenticate(activity, requestId, reporter);
                    break;
                case "reportAchievement":
                    // A missing percent defaults to 0, which reportAchievement treats as a sign-in
                    // check only.
                    reportAchievement(activity, requestId, request.optString("achievementId"), request.optDouble("percent", 0), reporter);
                    break;
                case "submitScore":
                    submitScore(activity, requestId, request.optString("leaderboardId"), request.optLong("score"), reporter);
                    break;
                case "loadScores":
                    // A missing limit defaults to the page maximum; loadScores clamps it again.
                    loadScores(activity, requestId, request.optString("leaderboardId"), request.optString("playerScope"), request.optString("timeScope"), request.optInt("limit", MAX_SCORES_PER_PAGE), reporter);
                    break;
                // The two show ops never send a reply; any failure, including a null client, is
                // silent.
                case "showAchievements":
                    showAchievements(activity);
                    break;
                case "showLeaderboard":
                    showLeaderboard(activity, request.optString("leaderboardId"));
                    break;
                default:
                    // Unknown ops always answer with type "result", whatever the op name was.
                    if (requestId != 0) replyError(reporter, requestId, "result", "unavailable", "unsupported op: " + op);
                    break;
            }
        } catch (Throwable throwable) {
            // Synchronous reflection failures arrive wrapped in InvocationTargetException;
            // errorCodeFor and messageOf unwrap them first.
            if (requestId != 0) replyError(reporter, requestId, replyTypeFor(op), errorCodeFor(throwable), messageOf(throwable));
        }
    }

    /**
     * Uses the application context when there is one, falling back to the activity. Errors are
     * swallowed and the flag is not reset, so a failed initialize is not retried.
     */
    private static void ensureInitialized(Activity activity) {
        if (activity == null || !initialized.compareAndSet(false, true)) return;
        try {
            Context context = activity.getApplicationContext();
            if (context == null) context = activity;
            Class.forName(PLAY_GAMES_SDK_CLASS).getMethod("initialize", Context.class).invoke(null, context);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls a static PlayGames factory that takes an Activity. Any failure returns null, and
     * callers answer that with "unavailable".
     */
    private static Object getClient(String factoryName, Activity activity) {
        try {
            return Class.forName(PLAY_GAMES_CLASS).getMethod(factoryName, Activity.class).invoke(null, activity);
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Chains two tasks, signIn and then getCurrentPlayer. A "state" message goes out before the
     * reply: false followed by an error, or true followed later by
     * {"type":"authenticate","id":N,"player":{"id":…,"displayName":…,"authenticated":true}}.
     */
    private static void authenticate(Activity activity, long requestId, Reporter reporter) throws Exception {
        Object signInClient = getClient("getGamesSignInClient", activity);
        if (signInClient == null) {
            replyError(reporter, requestId, "authenticate", "unavailable", "");
            return;
        }
        Object task = signInClient.getClass().getMethod("signIn").invoke(signInClient);
        addCompleteListener(task, completedTask -> {
            try {
                if (!isTaskSuccessful(completedTask)) {
                    reportState(reporter, false);
                    replyTaskError(reporter, requestId, "authenticate", completedTask);
                    return;
                }
                Object signInResult = taskResult(completedTask);
                if (!isAuthenticatedResult(signInResult)) {
                    reportState(reporter, false);
                    replyError(reporter, requestId, "authenticate", "unauthenticated", "");
                    return;
                }
                // State is reported true as soon as sign-in succeeds, even if the player lookup
                // below fails afterwards.
                reportState(reporter, true);
                Object playersClient = getClient("getPlayersClient", activity);
                if (playersClient == null) {
                    replyError(reporter, requestId, "authenticate", "unavailable", "");
                    return;
                }
                Object playerTask = playersClient.getClass().getMethod("getCurrentPlayer").invoke(playersClient);
                addCompleteListener(playerTask, completedPlayerTask -> {
                    try {
                        if (!isTaskSuccessful(completedPlayerTask)) {
                            replyTaskError(reporter, requestId, "authenticate", completedPlayerTask);
                            return;
                        }
                        Object player = taskResult(completedPlayerTask);
                        if (player == null) {
                            replyError(reporter, requestId, "authenticate", "unauthenticated", "");
                            return;
                        }
                        // Null player fields become empty strings below, so the reply always
                        // carries both keys.
                        String playerId = (String) player.getClass().getMethod("getPlayerId").invoke(player);
                        String displayName = (String) player.getClass().getMethod("getDisplayName").invoke(player);
                        JSONObject playerJson = new JSONObject();
                        playerJson.put("id", playerId != null ? playerId : "");
                        playerJson.put("displayName", displayName != null ? displayName : "");
                        playerJson.put("authenticated", true);
                        JSONObject responseJson = new JSONObject();
                        responseJson.put("type", "authenticate");
                        responseJson.put("id", requestId);
                        responseJson.put("player", playerJson);
                        reporter.report(responseJson.toString().getBytes(StandardCharsets.UTF_8));
                    } catch (Throwable throwable) {
                        replyError(reporter, requestId, "authenticate", errorCodeFor(throwable), messageOf(throwable));
                    }
                });
            } catch (Throwable throwable) {
                replyError(reporter, requestId, "authenticate", errorCodeFor(throwable), messageOf(throwable));
            }
        });
    }

    /**
     * Clamps percent to 0–100, with NaN counting as 0. 0 only checks sign-in, 100 unlocks, and
     * anything else sets a step count from the rounded percent kept within 1–99. For example 42.6
     * gives 43 steps, 0.3 rounds to 0 and is raised to 1, and 99.7 rounds to 100 and is lowered to
     * 99.
     */
    private static void reportAchievement(Activity activity, long requestId, String achievementId, double percent, Reporter reporter) throws Exception {
        if (achievementId == null || achievementId.isEmpty()) {
            replyError(reporter, requestId, "result", "failed", "achievement ID is required");
            return;
        }
        // NaN fails every comparison, so it needs its own test before the range checks.
        if (Double.isNaN(percent) || percent < 0) percent = 0;
        if (percent > 100) percent = 100;
        // No achievement call is made here; the reply is ok only when the player is currently
        // authenticated.
        if (percent <= 0) {
            Object signInClient = getClient("getGamesSignInClient", activity);
            if (signInClient == null) {
                replyError(reporter, requestId, "result", "unavailable", "");
                return;
            }
            Object task = signInClient.getClass().getMethod("isAuthenticated").invoke(signInClient);
            addCompleteListener(task, completedTask -> {
                try {
                    if (!isTaskSuccessful(completedTask)) {
                        replyTaskError(reporter, requestId, "result", completedTask);
                        return;
                    }
                    if (!isAuthenticatedResult(taskResult(completedTask))) {
                        // Clears the flag directly, without sending a "state" message.
                        signedIn = false;
                        replyError(reporter, requestId, "result", "unauthenticated", "");
                        return;
                    }
                    replyOk(reporter, requestId);
                } catch (Throwable throwable) {
                    replyError(reporter, requestId, "result", errorCodeFor(throwable), messageOf(throwable));
                }
            });
            return;
        }
        Object achievementsClient = getClient("getAchievementsClient", activity);
        if (achievementsClient == null) {
            replyError(reporter, requestId, "result", "unavailable", "");
            return;
        }
        Object task;
        // Only percent values that were at least 100 before clamping reach this branch.
        if (percent >= 100) {
            task = achievementsClient.getClass().getMethod("unlockImmediate", String.class).invoke(achievementsClient, achievementId);
        } else {
            int steps = (int) Math.round(percent);
            steps = Math.max(1, Math.min(99, steps));
            task = achievementsClient.getClass().getMethod("setStepsImmediate", String.class, int.class).invoke(achievementsClient, achievementId, steps);
        }
        addCompleteListener(task, completedTask -> {
            try {
                if (!isTaskSuccessful(completedTask)) {
                    replyTaskError(reporter, requestId, "result", completedTask);
                    return;
                }
                replyOk(reporter, requestId);
            } catch (Throwable throwable) {
                replyError(reporter, requestId, "result", errorCodeFor(throwable), messageOf(throwable));
            }
        });
    }

    /**
     * Rejects an empty leaderboard ID before touching the SDK. Otherwise it replies with type
     * "result" once the Task returned by submitScoreImmediate completes.
     */
    private static void submitScore(Activity activity, long requestId, String leaderboardId, long score, Reporter reporter) throws Exception {
        if (leaderboardId == null || leaderboardId.isEmpty()) {
            replyError(reporter, requestId, "result", "failed", "leaderboard ID is required");
            return;
        }
        Object leaderboardsClient = getClient("getLeaderboardsClient", activity);
        if (leaderboardsClient == null) {
            replyError(reporter, requestId, "result", "unavailable", "");
            return;
        }
        Object task = leaderboardsClient.getClass().getMethod("submitScoreImmediate", String.class, long.class).invoke(leaderboardsClient, leaderboardId, score);
        addCompleteListener(task, completedTask -> {
            try {
                if (!isTaskSuccessful(completedTask)) {
                    replyTaskError(reporter, requestId, "result", completedTask);
                    return;
                }
                replyOk(reporter, requestId);
            } catch (Throwable throwable) {
                replyError(reporter, requestId, "result", errorCodeFor(throwable), messageOf(throwable));
            }
        });
    }

    /**
     * Replies {"type":"scores","id":N,"scores":[…]}, where each row has leaderboardId, playerId,
     * displayName, score and rank. An empty ID is rejected before any SDK call.
     */
    private static void loadScores(Activity activity, long requestId, String leaderboardId, String playerScope, String timeScope, int requestedLimit, Reporter reporter) throws Exception {
        if (leaderboardId == null || leaderboardId.isEmpty()) {
            replyError(reporter, requestId, "scores", "failed", "leaderboard ID is required");
            return;
        }
        Object leaderboardsClient = getClient("getLeaderboardsClient", activity);
        if (leaderboardsClient == null) {
            replyError(reporter, requestId, "scores", "unavailable", "");
            return;
        }
        // Examples: 0 or -5 gives 25, 10 gives 10, 100 gives 25.
        int limit = requestedLimit <= 0 ? MAX_SCORES_PER_PAGE : Math.min(requestedLimit, MAX_SCORES_PER_PAGE);
        int timeSpan = timeSpanFor(timeScope);
        int collection = collectionFor(playerScope);
        // The arguments are leaderboard ID, time span, collection and maximum results, matching
        // the int constants resolved just above.
        Object task = leaderboardsClient.getClass()
                .getMethod("loadTopScores", String.class, int.class, int.class, int.class)
                .invoke(leaderboardsClient, leaderboardId, timeSpan, collection, limit);
        addCompleteListener(task, completedTask -> {
            try {
                if (!isTaskSuccessful(completedTask)) {
                    replyTaskError(reporter, requestId, "scores", completedTask);
                    return;
                }
                Object annotatedData = taskResult(completedTask);
                // The task result wraps the scores object, and get unwraps it; a null result
                // leaves an empty score list.
                Object leaderboardScores = annotatedData != null
                        ? annotatedData.getClass().getMethod("get").invoke(annotatedData)
                        : null;
                JSONArray scores = new JSONArray();
                // The finally block releases the scores object even when reading a row throws;
                // that exception then reaches the outer catch and becomes an error reply.
                try {
                    if (leaderboardScores != null) {
                        Object buffer = leaderboardScores.getClass().getMethod("getScores").invoke(leaderboardScores);
                        if (buffer != null) {
                            int count = ((Number) buffer.getClass().getMethod("getCount").invoke(buffer)).intValue();
                            Method getAtMethod = buffer.getClass().getMethod("get", int.class);
                            // The buffer may hold more rows than asked for, so the loop stops at
                            // the smaller of its count and the limit; null entries are skipped,
                            // not counted.
                            for (int i = 0, limited = Math.min(count, limit); i < limited; i++) {
                                Object score = getAtMethod.invoke(buffer, i);
                                if (score == null) continue;
                                long rawScore = ((Number) score.getClass().getMethod("getRawScore").invoke(score)).longValue();
                                long rank = ((Number) score.getClass().getMethod("getRank").invoke(score)).longValue();
                                // When this name is null or empty, the score holder's own display
                                // name is used instead, if the holder exists and has one.
                                String displayName = (String) score.getClass().getMethod("getScoreHolderDisplayName").invoke(score);
                                String playerId = "";
                                Object scoreHolder = score.getClass().getMethod("getScoreHolder").invoke(score);
                                if (scoreHolder != null) {
                                    String holderPlayerId = (String) scoreHolder.getClass().getMethod("getPlayerId").invoke(scoreHolder);
                                    if (holderPlayerId != null) playerId = holderPlayerId;
                                    if (displayName == null || displayName.isEmpty()) {
                                        String holderDisplayName = (String) scoreHolder.getClass().getMethod("getDisplayName").invoke(scoreHolder);
                                        if (holderDisplayName != null) displayName = holderDisplayName;
                                    }
                                }
                                JSONObject scoreJson = new JSONObject();
                                scoreJson.put("leaderboardId", leaderboardId);
                                scoreJson.put("playerId", playerId);
                                scoreJson.put("displayName", displayName != null ? displayName : "");
                                scoreJson.put("score", rawScore);
                                // Non-positive ranks are sent as 0.
                                scoreJson.put("rank", rank > 0 ? rank : 0);
                                scores.put(scoreJson);
                            }
                        }
                    }
                } finally {
                    releaseQuietly(leaderboardScores);
                }
                JSONObject responseJson = new JSONObject();
                responseJson.put("type", "scores");
                responseJson.put("id", requestId);
                responseJson.put("scores", scores);
                reporter.report(responseJson.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable throwable) {
                replyError(reporter, requestId, "scores", errorCodeFor(throwable), messageOf(throwable));
            }
        });
    }

    /**
     * Sends no reply; on success the intent is launched on the UI thread by launchIntentTask.
     */
    private static void showAchievements(Activity activity) throws Exception {
        Object achievementsClient = getClient("getAchievementsClient", activity);
        if (achievementsClient == null) return;
        Object task = achievementsClient.getClass().getMethod("getAchievementsIntent").invoke(achievementsClient);
        addCompleteListener(task, completedTask -> launchIntentTask(activity, completedTask, ACHIEVEMENTS_REQUEST));
    }

    private static void showLeaderboard(Activity activity, String leaderboardId) throws Exception {
        // An empty leaderboard ID quietly does nothing.
        if (leaderboardId == null || leaderboardId.isEmpty()) return;
        Object leaderboardsClient = getClient("getLeaderboardsClient", activity);
        if (leaderboardsClient == null) return;
        Object task = leaderboardsClient.getClass().getMethod("getLeaderboardIntent", String.class).invoke(leaderboardsClient, leaderboardId);
        addCompleteListener(task, completedTask -> launchIntentTask(activity, completedTask, LEADERBOARD_REQUEST));
    }

    /**
     * Gives up without a word on a failed task or a result that is not an Intent. The launch is
     * posted to the UI thread and the activity is checked again there, because it may have
     * finished while the task was pending.
     */
    private static void launchIntentTask(Activity activity, Object completedTask, int requestCode) {
        try {
            if (!isTaskSuccessful(completedTask)) return;
            Object result = taskResult(completedTask);
            if (!(result instanceof Intent)) return;
            Intent intent = (Intent) result;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * "today" gives daily, "week" gives weekly, and anything else, including an empty or missing
     * scope, gives all time.
     */
    private static int timeSpanFor(String timeScope) {
        if ("today".equals(timeScope)) return variantConst("TIME_SPAN_DAILY", TIME_SPAN_DAILY);
        if ("week".equals(timeScope)) return variantConst("TIME_SPAN_WEEKLY", TIME_SPAN_WEEKLY);
        return variantConst("TIME_SPAN_ALL_TIME", TIME_SPAN_ALL_TIME);
    }

    /**
     * Only "friends" selects the friends collection; every other value, including empty, is
     * public.
     */
    private static int collectionFor(String playerScope) {
        if ("friends".equals(playerScope)) return variantConst("COLLECTION_FRIENDS", COLLECTION_FRIENDS);
        return variantConst("COLLECTION_PUBLIC", COLLECTION_PUBLIC);
    }

    /**
     * Reads the SDK's public static int field by name, returning the given local value on any
     * failure.
     */
    private static int variantConst(String name, int fallback) {
        try {
            return Class.forName(LEADERBOARD_VARIANT_CLASS).getField(name).getInt(null);
        } catch (Throwable throwable) {
            return fallback;
        }
    }

    /**
     * A null task counts as unsuccessful; a task without isSuccessful throws to the caller.
     */
    private static boolean isTaskSuccessful(Object task) throws Exception {
        return task != null && Boolean.TRUE.equals(task.getClass().getMethod("isSuccessful").invoke(task));
    }

    /**
     * Unlike isTaskSuccessful, this swallows reflection errors and returns false.
     */
    private static boolean isTaskCanceled(Object task) {
        if (task == null) return false;
        try {
            return Boolean.TRUE.equals(task.getClass().getMethod("isCanceled").invoke(task));
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Callers only use this after isTaskSuccessful returned true, since getResult on a failed Task
     * throws.
     */
    private static Object taskResult(Object task) throws Exception {
        return task.getClass().getMethod("getResult").invoke(task);
    }

    /**
     * Returns null when the task has no Throwable; errorCodeFor then gives "unavailable" and
     * messageOf gives "".
     */
    private static Throwable taskException(Object task) {
        if (task == null) return null;
        try {
            Object exception = task.getClass().getMethod("getException").invoke(task);
            return exception instanceof Throwable ? (Throwable) exception : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True only for a non-null result whose isAuthenticated returns Boolean.TRUE.
     */
    private static boolean isAuthenticatedResult(Object signInResult) throws Exception {
        return signInResult != null
                && Boolean.TRUE.equals(signInResult.getClass().getMethod("isAuthenticated").invoke(signInResult));
    }

    /**
     * Calls release on whatever object it is given, ignoring null and every error.
     */
    private static void releaseQuietly(Object annotatedData) {
        if (annotatedData == null) return;
        try {
            annotatedData.getClass().getMethod("release").invoke(annotatedData);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps an op to the reply type callers wait on, defaulting to "result".
     */
    private static String replyTypeFor(String op) {
        if ("authenticate".equals(op)) return "authenticate";
        if ("loadScores".equals(op)) return "scores";
        return "result";
    }

    /**
     * Cancellation is checked first and reported as "cancelled" with no detail. Otherwise the
     * task's exception is mapped, and an "unauthenticated" code also clears signedIn without
     * sending a "state" message.
     */
    private static void replyTaskError(Reporter reporter, long requestId, String replyType, Object task) {
        if (isTaskCanceled(task)) {
            replyError(reporter, requestId, replyType, "cancelled", "");
            return;
        }
        Throwable exception = taskException(task);
        String errorCode = errorCodeFor(exception);
        if ("unauthenticated".equals(errorCode)) signedIn = false;
        replyError(reporter, requestId, replyType, errorCode, messageOf(exception));
    }

    /**
     * Example: status 4 or 26502 gives "unauthenticated", 16 gives "cancelled", and any other
     * status, no status, or a null exception gives "unavailable".
     */
    private static String errorCodeFor(Throwable throwable) {
        Throwable exception = unwrap(throwable);
        if (exception == null) return "unavailable";
        Integer statusCode = statusCodeOf(exception);
        if (statusCode != null) {
            if (statusCode == STATUS_SIGN_IN_REQUIRED || statusCode == STATUS_CLIENT_RECONNECT_REQUIRED) {
                return "unauthenticated";
            }
            if (statusCode == STATUS_CANCELED) return "cancelled";
        }
        return "unavailable";
    }

    /**
     * Works with any exception type that exposes a getStatusCode method returning a number, and
     * returns null for everything else.
     */
    private static Integer statusCodeOf(Throwable exception) {
        try {
            Object statusCode = exception.getClass().getMethod("getStatusCode").invoke(exception);
            if (!(statusCode instanceof Number)) return null;
            return ((Number) statusCode).intValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Strips the InvocationTargetException layers added by Method.invoke so the real exception is
     * examined; it stops at a layer whose cause is null.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable exception = throwable;
        while (exception instanceof InvocationTargetException && exception.getCause() != null) {
            exception = exception.getCause();
        }
        return exception;
    }

    /**
     * Falls back to toString when the message is null or empty, so detail text is never blank for
     * a non-null exception.
     */
    private static String messageOf(Throwable throwable) {
        Throwable exception = unwrap(throwable);
        if (exception == null) return "";
        String message = exception.getMessage();
        return message != null && !message.isEmpty() ? message : exception.toString();
    }

    // The Tasks listener interface is only reachable by reflection, so it is implemented with a dynamic proxy.
    private static void addCompleteListener(Object task, TaskCallback callback) throws Exception {
        // Loaded by the listener interface's own class loader, so the proxy implements the exact
        // interface the Task method expects.
        Class<?> listenerType = Class.forName(ON_COMPLETE_LISTENER_CLASS);
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class[]{listenerType}, (proxy, method, args) -> {
            // Only onComplete forwards to the callback. equals, hashCode and toString are
            // identity-based so the listener behaves normally when stored, and other methods
            // return null.
            switch (method.getName()) {
                case "onComplete":
                    if (args != null && args.length == 1) {
                        callback.onComplete(args[0]);
                    }
                    return null;
                case "equals":
                    return args != null && args.length == 1 && proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "NsgoGameServicesListener";
                default:
                    return null;
            }
        });
        // Uses the overload without an Executor, which the Tasks library runs on the main thread.
        task.getClass().getMethod("addOnCompleteListener", listenerType).invoke(task, listener);
    }

    /**
     * Updates signedIn before building the message, so the flag changes even if reporting fails.
     */
    private static void reportState(Reporter reporter, boolean available) {
        signedIn = available;
        try {
            JSONObject responseJson = new JSONObject();
            responseJson.put("type", "state");
            responseJson.put("available", available);
            reporter.report(responseJson.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A success reply has no "error" key; that absence is what marks success.
     */
    private static void replyOk(Reporter reporter, long requestId) {
        try {
            JSONObject responseJson = new JSONObject();
            responseJson.put("type", "result");
            responseJson.put("id", requestId);
            reporter.report(responseJson.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The "detail" key is left out when the detail text is null or empty; reporting errors are
     * swallowed, so this never throws.
     */
    private static void replyError(Reporter reporter, long requestId, String replyType, String errorCode, String detail) {
        try {
            JSONObject responseJson = new JSONObject();
            responseJson.put("type", replyType);
            responseJson.put("id", requestId);
            responseJson.put("error", errorCode);
            if (detail != null && !detail.isEmpty()) responseJson.put("detail", detail);
            reporter.report(responseJson.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }
}
