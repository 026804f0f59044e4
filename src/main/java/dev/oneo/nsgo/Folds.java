/*
 * Reports the fold areas of a foldable screen to an activity by loading the window extensions
 * library reflectively and registering one layout listener per activity. listen shares that
 * listener among callbacks through a static map, and register builds the listener that matches the
 * vendor API level. take flattens each report on the UI thread into groups of six ints, and then
 * every callback runs. current hands out the last features only while the window bounds are
 * unchanged, and stop unregisters the listener once its last callback is removed.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * The fold features of a foldable device, read by reflection from the device's window extensions.
 *
 * Each fold is reported as six ints: left, top, right, bottom, type and state.
 */
final class Folds {
    private static final String TAG = "nsgo";

    /**
     * The listener of each activity, shared by all its callbacks.
     */
    private static final HashMap<Activity, Folds> listening = new HashMap<>();

    /**
     * The activity whose window is observed.
     */
    private final Activity activity;

    /**
     * The layout component and the listener registered with it, kept for removing the listener.
     */
    private final Object component, consumer;

    /**
     * The removal method that matches the add method used; stop invokes it on component with
     * consumer.
     */
    private final Method remove;

    /**
     * The fold features of the last report.
     */
    private int[] features = new int[0];

    /**
     * The window bounds at the last report.
     */
    private Rect measured;

    /** Callbacks run after each report. */
    private final ArrayList<Runnable> views = new ArrayList<>();

    /**
     * Whether the device can fold.
     */
    private final boolean folding;

    /**
     * Whether a report has arrived.
     */
    private boolean reported;

    private Folds(Activity activity, Object component, Object consumer, Method remove, boolean folding) {
        this.activity = activity;
        this.component = component;
        this.consumer = consumer;
        this.remove = remove;
        this.folding = folding;
    }

    /**
     * Adds a callback run after each layout report of the activity's window.
     *
     * @return The listener, or null where window extensions are unavailable.
     */
    static Folds listen(Activity activity, Runnable fold) {
        // Reports rely on getCurrentWindowMetrics, which exists from API level 30, so older
        // devices get no listener.
        if (activity == null || Build.VERSION.SDK_INT < 30) return null;
        Folds running = listening.get(activity);

        if (running == null) {
            // A failed registration is not stored, so the next listen call tries again.
            if ((running = register(activity)) == null) return null;
            listening.put(activity, running);
        }

        // A Runnable added twice is kept twice and needs two stop calls.
        running.views.add(fold);
        return running;
    }

    /** Registers a layout listener with the window extensions, or returns null where they are missing. */
    private static Folds register(Activity activity) {
        try {
            ClassLoader loader = Folds.class.getClassLoader();
            // Loaded without initialization. If the library is absent, ClassNotFoundException
            // yields null without a warning.
            Object extensions = Class.forName("androidx.window.extensions.WindowExtensionsProvider", false, loader)
                    .getMethod("getWindowExtensions").invoke(null);

            if (extensions == null) return null;
            Class<?> xt = Class.forName("androidx.window.extensions.WindowExtensions", false, loader);
            int api = (int) xt.getMethod("getVendorApiLevel").invoke(extensions);
            Object comp = xt.getMethod("getWindowLayoutComponent").invoke(extensions);
            // Vendor levels below 1, or a missing layout component, mean no fold reports.
            if (api < 1 || comp == null) return null;
            Class<?> component = Class.forName("androidx.window.extensions.layout.WindowLayoutComponent", false, loader);
            // The callback must reach a Folds object that is created after it, so it reads the
            // object through this one-element array.
            Folds[] holder = new Folds[1];
            // Reports are moved onto the UI thread. The callback list is copied first, so a
            // callback may call stop and remove itself while the list is walked.
            Consumer callback = info -> activity.runOnUiThread(() -> {
                // A report that arrives before the instance is stored is dropped.
                if (holder[0] == null) return;
                holder[0].take(info);
                for (Runnable view : new ArrayList<>(holder[0].views)) view.run();
            });

            Object registered;
            Method listen;
            Method unlisten;

            // From vendor level 2, the add method takes the library's own Consumer type and a
            // Context, so a proxy forwards accept to the java.util.function callback.
            if (api >= 2) {
                Class<?> consumer = Class.forName(
                        "androidx.window.extensions.core.util.function.Consumer", false, loader);
                // The Object methods are answered on the proxy so the library can store and
                // compare it; any other method returns null.
                InvocationHandler bridge = (self, method, args) -> switch (method.getName()) {
                    case "accept" -> {
                        callback.accept(args[0]);
                        yield null;
                    }

                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    case "toString" -> "nsgo folds";
                    default -> null;
                };

                registered = Proxy.newProxyInstance(loader, new Class<?>[] {consumer}, bridge);
                listen = component.getMethod("addWindowLayoutInfoListener", Context.class, consumer);
                unlisten = component.getMethod("removeWindowLayoutInfoListener", consumer);
            } else {
                // Level 1 takes an Activity and a java.util.function.Consumer, so the callback
                // itself is registered.
                registered = callback;
                listen = component.getMethod("addWindowLayoutInfoListener", Activity.class, Consumer.class);
                unlisten = component.getMethod("removeWindowLayoutInfoListener", Consumer.class);
            }

            // Stored before registering, so even the first report finds the instance.
            holder[0] = new Folds(activity, comp, registered, unlisten,
                    folding(activity, component, comp, api));
            listen.invoke(comp, activity, registered);
            return holder[0];
        } catch (ClassNotFoundException | NoSuchMethodException nothing) {
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            Log.w(TAG, "the device's window extensions failed", failure);
            return null;
        }
    }

    /**
     * Whether the device can fold: from its supported window features from vendor API level 6 on,
     * otherwise from a hinge angle sensor.
     */
    private static boolean folding(Activity activity, Class<?> component, Object comp, int api) {
        // A failure at level 6 or above is logged and falls back to the sensor check below.
        if (api >= 6) try {
            ClassLoader loader = Folds.class.getClassLoader();
            Object supported = component.getMethod("getSupportedWindowFeatures").invoke(comp);

            return !((List<?>) Class.forName("androidx.window.extensions.layout.SupportedWindowFeatures",
                    false, loader).getMethod("getDisplayFoldFeatures").invoke(supported)).isEmpty();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            Log.w(TAG, "the device's window extensions failed", failure);
        }

        // Devices without the hinge angle sensor feature count as not folding, so waiting is
        // always false for them.
        return activity.getPackageManager().hasSystemFeature("android.hardware.sensor.hinge_angle");
    }

    /**
     * Whether a device that can fold has not reported its layout yet.
     */
    boolean waiting() {
        // Lets callers hold off until the first report, but only on devices that can fold.
        return folding && !reported;
    }

    /**
     * Removes a callback, and the listener with the last one.
     */
    void stop(Runnable view) {
        // Removes one occurrence of the callback.
        views.remove(view);
        if (!views.isEmpty()) return;
        // Dropping the map entry first means a later listen registers a fresh listener.
        listening.remove(activity);

        try {
            remove.invoke(component, consumer);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            Log.w(TAG, "the device's window extensions failed", failure);
        }
    }

    /**
     * Stores the fold features of a layout report and the window bounds they belong to.
     */
    private void take(Object info) {
        int[] shift = new int[0];

        try {
            ClassLoader loader = Folds.class.getClassLoader();
            List<?> features = (List<?>) Class.forName("androidx.window.extensions.layout.WindowLayoutInfo",
                    false, loader).getMethod("getDisplayFeatures").invoke(info);
            Class<?> fold = Class.forName("androidx.window.extensions.layout.FoldingFeature", false, loader);
            int written = 0;
            // Sized for every feature, then cut to the folds written: two features of which one is
            // a fold give 12 slots cut to 6.
            shift = new int[features.size() * 6];

            for (Object feature : features) {
                if (!fold.isInstance(feature)) continue;
                Rect bounds = (Rect) fold.getMethod("getBounds").invoke(feature);
                shift[written++] = bounds.left;
                shift[written++] = bounds.top;
                shift[written++] = bounds.right;
                shift[written++] = bounds.bottom;
                // Type and state are stored as the raw ints the library returns.
                shift[written++] = (int) fold.getMethod("getType").invoke(feature);
                shift[written++] = (int) fold.getMethod("getState").invoke(feature);
            }

            shift = Arrays.copyOf(shift, written);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // On failure, the features become empty but the report still counts, so waiting turns
            // false.
            Log.w(TAG, "the device's window extensions failed", failure);
            shift = new int[0];
        }

        features = shift;
        reported = true;
        // The bounds are recorded with the features so current can tell whether the window has
        // changed since.
        measured = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
    }

    /**
     * The fold features of the last report, or none where the window bounds have changed since.
     */
    int[] current() {
        Rect now = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        // After a rotation or resize that no report has described yet, this returns no features
        // rather than outdated ones.
        return now.equals(measured) ? features : new int[0];
    }
}
