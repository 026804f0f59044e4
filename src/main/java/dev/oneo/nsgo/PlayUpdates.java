/*
 * Asks Google Play whether an update is available and launches its immediate update flow, and
 * reports each outcome as one boolean with a message. The SDK is reached through Client, and SDK
 * binds it by reflection, so load returns null when the classes are missing. request lazily
 * creates a cached manager, queries update info asynchronously, and launches only when an update
 * is offered and immediate updates are allowed. The reply is guarded so that it fires at most
 * once. checking suppresses overlapping queries, and started marks a launched flow until
 * activityResult sees REQUEST; resume queries again only while started is set.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Optional Google Play In-App Updates, reduced to closed Boolean answers.
 *  The Play Core classes are reached reflectively so a bundle that does not
 *  ship the SDK still starts. */
final class PlayUpdates {
    /**
     * Request code passed to startUpdateFlowForResult and matched again in activityResult.
     */
    static final int REQUEST = 20053;

    /* The SDK's integer constants, inlined so no SDK class has to be
     * resolved against a runtime that never ships the SDK. */
    static final int AVAILABLE = 2;
    static final int IN_PROGRESS = 3;
    static final int IMMEDIATE = 1;

    /** The Play SDK behind its reduced, typed surface. */
    interface Client {
        /** The update manager for this activity's application. */
        Object create(Activity activity) throws Exception;
        /** Asks Play for the install's availability. */
        void info(Object manager, Consumer<Info> done, Consumer<String> failed)
                throws Exception;
        /** Starts the immediate flow, whose own UI can still be refused. */
        boolean launch(Object manager, Info info, Activity activity) throws Exception;
    }

    /** One Play answer: the opaque record plus the two copied facts the
     *  bridge is allowed to speak of. */
    static final class Info {
        /**
         * The SDK's own info object, handed back unchanged to launch.
         */
        final Object value;
        final int availability;
        /**
         * Whether the immediate update type is allowed for this install.
         */
        final boolean allowed;

        Info(Object value, int availability, boolean allowed) {
            this.value = value;
            this.availability = availability;
            this.allowed = allowed;
        }
    }

    /**
     * ok tells whether the flow started; an empty message marks outcomes that need no explanation.
     */
    interface Reply { void done(boolean ok, String message); }

    private final Client client;
    /**
     * Created on the first request that gets past the guards, then reused for every later query.
     */
    private Object manager;
    /**
     * True while an info query is outstanding; overlapping calls reply at once without querying.
     */
    private boolean checking;
    /**
     * Set from launch's result and cleared only by activityResult with REQUEST.
     */
    private boolean started;

    PlayUpdates() {
        // A null client makes every request reply false instead of failing on first use.
        this(SDK.load());
    }

    PlayUpdates(Client client) {
        this.client = client;
    }

    /** Asks Play for an update and replies whether its flow started. */
    void check(Activity activity, Reply reply) {
        request(activity, false, reply);
    }

    /** Continues an immediate update after Play's UI returns to the activity. */
    void resume(Activity activity) {
        if (started) {
            // Resume has no caller waiting, so its reply is discarded.
            request(activity, true, (ok, message) -> {});
        }
    }

    /** Seals one Play Activity result. */
    void activityResult(int requestCode) {
        if (requestCode == REQUEST) {
            started = false;
        }
    }

    private void request(Activity activity, boolean resume, Reply reply) {
        if (checking) {
            // An overlapping call counts as success with no message, since a query is already
            // running.
            reply.done(true, "");
            return;
        }
        if (client == null) {
            reply.done(false, "the Android host has no Play In-App Updates SDK");
            return;
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            reply.done(false, "the app has no active activity for a Play update");
            return;
        }
        // Shared by the success callback, the failure callback and the catch block below, so only
        // the first of them replies.
        AtomicBoolean one = new AtomicBoolean();
        Consumer<String> failed = message -> {
            // Only the first answer, success or failure, replies.
            if (one.compareAndSet(false, true)) {
                checking = false;
                reply.done(false, message);
            }
        };
        try {
            if (manager == null) {
                manager = client.create(activity);
            }
            // Set just before the query, so a callback that completes synchronously still clears
            // it.
            checking = true;
            client.info(manager, info -> {
                if (!one.compareAndSet(false, true)) {
                    return;
                }
                checking = false;
                // A fresh check offers an update for IN_PROGRESS or AVAILABLE. A resume offers one
                // only while started is set and only for IN_PROGRESS, so a resume that sees
                // AVAILABLE replies false with an empty message.
                boolean offered = (!resume || started)
                        && (info.availability == IN_PROGRESS
                        || (!resume && info.availability == AVAILABLE));
                if (offered && info.allowed) {
                    // Focus is checked again here because the answer arrives asynchronously, after
                    // the activity may have lost the foreground.
                    if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) {
                        reply.done(false, "the app left the foreground before Play could offer its update");
                        return;
                    }
                    try {
                        // A launch that throws leaves started unchanged.
                        started = client.launch(manager, info, activity);
                        reply.done(started, started ? ""
                                : "Play declined to start its update flow");
                    } catch (Exception | LinkageError failure) {
                        reply.done(false, failure(failure));
                    }
                } else {
                    reply.done(false, "");
                }
            }, failed);
        } catch (Exception | LinkageError failure) {
            // Failures from creating the manager or starting the query both go through failed, so
            // they cannot reply after the callback already has.
            failed.accept(failure(failure));
        }
    }

    /** A short reason built from the SDK's exception. */
    private static String failure(Throwable error) {
        // Reflective calls wrap the SDK's exception in an InvocationTargetException, so its cause
        // is the more telling message.
        Throwable cause = error.getCause();
        return "Play update: " + (cause != null ? cause : error).toString();
    }

    /** The real Play Core client, bound reflectively. */
    static final class SDK implements Client {
        /**
         * Every reflective handle is resolved once, in the constructor.
         */
        final Method create;
        final Method request;
        final Method addListener;
        final Method successful;
        final Method result;
        final Method exception;
        final Method availability;
        final Method allowed;
        final Method options;
        final Method build;
        final Method launch;
        final Class<?> listener;

        SDK() throws ReflectiveOperationException {
            // Any missing class or method throws here, which makes load return null.
            Class<?> factory = Class.forName("com.google.android.play.core.appupdate.AppUpdateManagerFactory");
            Class<?> manager = Class.forName("com.google.android.play.core.appupdate.AppUpdateManager");
            Class<?> info = Class.forName("com.google.android.play.core.appupdate.AppUpdateInfo");
            Class<?> optionsType = Class.forName("com.google.android.play.core.appupdate.AppUpdateOptions");
            Class<?> builder = Class.forName("com.google.android.play.core.appupdate.AppUpdateOptions$Builder");
            Class<?> task = Class.forName("com.google.android.gms.tasks.Task");
            listener = Class.forName("com.google.android.gms.tasks.OnCompleteListener");
            create = factory.getMethod("create", Context.class);
            request = manager.getMethod("getAppUpdateInfo");
            addListener = task.getMethod("addOnCompleteListener", listener);
            successful = task.getMethod("isSuccessful");
            result = task.getMethod("getResult");
            exception = task.getMethod("getException");
            availability = info.getMethod("updateAvailability");
            allowed = info.getMethod("isUpdateTypeAllowed", int.class);
            options = optionsType.getMethod("newBuilder", int.class);
            build = builder.getMethod("build");
            launch = manager.getMethod("startUpdateFlowForResult",
                    info, Activity.class, optionsType, int.class);
        }

        static Client load() {
            try {
                return new SDK();
            } catch (ReflectiveOperationException | LinkageError absent) {
                return null;
            }
        }

        @Override
        public Object create(Activity activity) throws Exception {
            // The manager is created from the application context, so it does not hold the
            // activity itself.
            return create.invoke(null, activity.getApplicationContext());
        }

        @Override
        public void info(Object manager, Consumer<Info> done, Consumer<String> failed)
                throws Exception {
            Object task = request.invoke(manager);
            // A dynamic proxy stands in for the listener interface, which cannot be named at
            // compile time.
            Object callback = Proxy.newProxyInstance(listener.getClassLoader(),
                    new Class<?>[] { listener }, (proxy, method, arguments) -> {
                switch (method.getName()) {
                    case "onComplete":
                        try {
                            // arguments[0] is the completed task; its success, result and
                            // exception are read through the task's methods.
                            Object info = arguments[0];
                            if (!Boolean.TRUE.equals(successful.invoke(info))) {
                                failed.accept("Play update: " + exception.invoke(info));
                            } else {
                                Object value = result.invoke(info);
                                done.accept(new Info(value,
                                        (Integer) availability.invoke(value),
                                        Boolean.TRUE.equals(
                                                allowed.invoke(value, IMMEDIATE))));
                            }
                        } catch (ReflectiveOperationException | LinkageError failure) {
                            failed.accept(failure(failure));
                        }
                        return null;
                    // Object methods are answered on the proxy itself, so the task can store and
                    // compare the listener.
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == arguments[0];
                    case "toString":
                        return "NsgoPlayUpdateListener";
                    default:
                        return null;
                }
            });
            addListener.invoke(task, callback);
        }

        @Override
        public boolean launch(Object manager, Info info, Activity activity) throws Exception {
            // The flow options are built for the immediate update type only.
            Object flowOptions = build.invoke(options.invoke(null, IMMEDIATE));
            // Any return value other than Boolean TRUE counts as not started.
            return Boolean.TRUE.equals(
                    launch.invoke(manager, info.value, activity, flowOptions, REQUEST));
        }
    }
}
