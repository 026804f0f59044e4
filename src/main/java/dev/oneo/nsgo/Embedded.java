/*
 * Puts a native Android view into the layout in one of two ways: it wraps a hosted component that
 * owns its view, or it loads a View subclass by name and drives it by reflection. For a built
 * view, listen wires a proxy into each listener setter so callbacks reach the Emitter as a name
 * plus a JSON array. setProp and command find a public method by name and argument count through
 * call, which converts each argument with coerce. animate forwards only values that changed, and
 * warnings are deduplicated in a static set shared by every instance.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A native view shown in the layout: either the view of a hosted {@link NsgoComponent}, which
 * creates and drives its view itself ({@link #hosted}), or a {@link View} built reflectively from a
 * class name ({@link #build}), whose setters and methods are called by name.
 */
final class Embedded {
    private static final String TAG = "nsgo";
    /**
     * Sentinel that coerce returns for an argument that cannot fit. It must differ from null,
     * because null is a valid converted value for a reference parameter.
     */
    private static final Object NO = new Object();

    /**
     * Receives the events of a built view's listeners: the callback's name and its arguments as JSON.
     */
    interface Emitter {
        void emit(String event, String json);
    }

    /** Messages already logged, so that each is logged once. */
    private static final Set<String> logged = new HashSet<>();
    /**
     * Null for a view built by name. Every dispatching method checks it first and hands hosted
     * calls straight to the component.
     */
    private final NsgoComponent hosted;

    /** The size given to the view, -1 until set. */
    int width = -1;
    int height = -1;

    /** The view to put into the layout. */
    final View view;

    private Embedded(View view, NsgoComponent hosted) {
        this.view = view;
        this.hosted = hosted;
    }

    /**
     * Wraps a component that creates and drives its own view.
     *
     * @param component The component.
     * @return The wrapper around its view.
     */
    static Embedded hosted(NsgoComponent component) {
        return new Embedded(component.view(), component);
    }

    /** Lets a hosted component release itself; a built view needs nothing. */
    void destroy() {
        if (hosted != null) hosted.destroy();
    }

    /**
     * Builds a view of the named class through its constructor taking a {@link Context}, and
     * forwards the callbacks of its listeners.
     *
     * @param context The context to build the view with.
     * @param name The fully-qualified class name.
     * @param emit Receives the listener callbacks.
     * @return The view, or null where the class cannot be loaded, is no View or cannot be built.
     */
    static Embedded build(Context context, String name, Emitter emit) {
        View view;
        try {
            // Initializing the class here means a failing static initializer surfaces as a
            // Throwable caught below, just like a missing class or constructor.
            Class<?> type = Class.forName(name, true, context.getClassLoader());
            // The explicit check turns a non-View class into a logged failure before any
            // constructor runs.
            if (!View.class.isAssignableFrom(type)) throw new ClassCastException(name + " is no android.view.View");
            view = (View) type.getConstructor(Context.class).newInstance(context);
        } catch (Throwable failed) {
            // Keyed by the class name only, so a later attempt with the same failing class returns
            // null without another warning.
            if (logged.add(name)) Log.w(TAG, "native component view " + name + " cannot be built: it shows an empty box", failed);
            return null;
        }
        listen(view, emit);
        return new Embedded(view, null);
    }

    /**
     * Attaches a proxy to every public setOn&lt;Event&gt;Listener method taking one interface,
     * declared in the view's classes below View and ViewGroup.
     *
     * Each callback of a proxy is emitted with its name and arguments, and returns the zero value
     * of its return type.
     */
    private static void listen(View view, Emitter emit) {
        // Stops before View and ViewGroup, so setters those two classes declare get no proxy. For
        // a class extending FrameLayout, the methods declared in FrameLayout and below are still
        // scanned.
        for (Class<?> type = view.getClass(); type != null && type != View.class && type != ViewGroup.class;
             type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                String name = method.getName();
                Class<?>[] params = method.getParameterTypes();

                // Accepts only public one-argument setOn…Listener setters whose parameter is an
                // interface, since Proxy can implement interfaces only.
                if (!Modifier.isPublic(method.getModifiers())
                        || !name.startsWith("setOn") || !name.endsWith("Listener")
                        || params.length != 1 || !params[0].isInterface()) continue;
                // One proxy per matching setter, implementing just that setter's parameter
                // interface, created in the view class's loader.
                Object proxy = Proxy.newProxyInstance(view.getClass().getClassLoader(), new Class<?>[] {params[0]},
                        (self, coerce, args) -> {
                            // Object's methods are answered locally, so equals, hashCode and
                            // toString calls made while the view stores the listener never reach
                            // the Emitter.
                            if (coerce.getDeclaringClass() == Object.class) {
                                return switch (coerce.getName()) {
                                    case "equals" -> self == args[0];
                                    case "hashCode" -> System.identityHashCode(self);
                                    default -> params[0].getName() + "@nsgo";
                                };
                            }

                            // Any other callback is reported by its method name. For example,
                            // onClick with a View argument emits ("onClick", "[null]"), because
                            // json has no form for a View.
                            emit.emit(coerce.getName(), json(args));
                            // The callback answers the zero of its return type, so a boolean
                            // callback returns false and an object-returning one returns null.
                            return zero(coerce.getReturnType());
                        });

                try {
                    method.invoke(view, proxy);
                } catch (Throwable setup) {
                    // A listener that cannot be set only leaves its events unreported.
                }
            }
        }
    }

    /**
     * Sets a property: hands it to a hosted component, or calls the view's public
     * set&lt;Name&gt; method with the value.
     *
     * @param name The property's name.
     * @param value The value.
     */
    void setProp(String name, Object value) {
        if (hosted != null) {
            hosted.setProp(name, Host.plain(value));
            return;
        }

        // An empty name would make substring(0, 1) throw, so it is ignored without a warning.
        if (name.isEmpty()) return;
        // Capitalizes only the first character: "textSize" becomes setTextSize.
        String method = "set" + name.substring(0, 1).toUpperCase(Locale.ROOT)
                + name.substring(1);

        // The value goes through call as a single argument, so only one-parameter setters can
        // match.
        if (!call(method, new Object[] {value})) log("no public method " + method + " takes " + value);
    }

    /** Animated properties and the values last sent for each. */
    static final class Bound {
        final String[] names;
        final boolean[] colors;
        final double[] nums;
        final int[] cols;
        final boolean[] sent;

        Bound(int count) {
            names = new String[count];
            colors = new boolean[count];
            nums = new double[count];
            cols = new int[count];
            sent = new boolean[count];
        }
    }

    /**
     * Sends each bound property whose value changed since it was last sent.
     *
     * @param bound Names and colorness of the properties.
     * @param nums Number values per property.
     * @param cols Color values per property.
     */
    void animate(Bound bound, double[] nums, int[] cols) {
        // Stops at the shorter of the names and the given numbers.
        for (int i = 0; i < bound.names.length && i < nums.length; i++) {
            // Once sent, a property is skipped unless its number or its color differs from the
            // last value sent; both are compared whatever the property's kind.
            if (bound.sent[i] && nums[i] == bound.nums[i] && cols[i] == bound.cols[i]) continue;
            bound.sent[i] = true;
            bound.nums[i] = nums[i];
            bound.cols[i] = cols[i];

            if (bound.colors[i]) {
                // A built view receives the converted color through setProp as an int, so a
                // set<Name>(int) setter can match.
                int color = Text.argb(cols[i]);
                if (hosted != null) hosted.setAnimatedColor(bound.names[i], color);
                else setProp(bound.names[i], color);
            } else {
                // A built view receives a double, which coerce rounds when the setter takes an
                // integral type.
                if (hosted != null) hosted.setAnimatedNumber(bound.names[i], nums[i]);
                else setProp(bound.names[i], nums[i]);
            }
        }
    }

    /**
     * Runs a command: hands it to a hosted component, or calls the view's public method of that
     * name, with a JSON array spread into its arguments.
     *
     * @param command The command's name.
     * @param claims The arguments.
     */
    void command(String command, Object claims) {
        if (hosted != null) {
            hosted.command(command, Host.plain(claims));
            return;
        }

        Object[] args;

        // Spreads the array: ["a", 2] becomes two arguments and can match a method taking (String,
        // int).
        if (claims instanceof JSONArray array) {
            args = new Object[array.length()];
            for (int i = 0; i < args.length; i++) args[i] = array.opt(i);
        } else if (claims == null || claims == JSONObject.NULL) args = new Object[0];
        else args = new Object[] {claims};

        if (!call(command, args)) log("no public method " + command + " takes " + args.length
                + " such arguments");
    }

    /** Logs a warning once per view class and message. */
    private void log(String detail) {
        // The key joins class and message, so the same message is logged again for a different
        // view class.
        if (logged.add(view.getClass().getName() + '.' + detail))
            Log.w(TAG, view.getClass().getName() + ": " + detail);
    }

    /**
     * Calls the first public method of that name whose parameters all accept the arguments.
     *
     * @return Whether such a method was found.
     */
    private boolean call(String name, Object[] args) {
        // getMethods includes inherited public methods in no defined order. If several overloads
        // accept the arguments, whichever comes first is used.
        for (Method method : view.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(name) || params.length != args.length) continue;
            Object[] coerced = new Object[args.length];
            boolean usable = true;

            // Conversion stops at the first argument that yields NO, and this candidate is
            // skipped.
            for (int i = 0; i < args.length && usable; i++) {
                coerced[i] = coerce(args[i], params[i]);
                usable = coerced[i] != NO;
            }

            if (!usable) continue;

            // An exception thrown by the invoked method is logged, but the method still counts as
            // found, so the caller logs no missing method.
            try {
                method.invoke(view, coerced);
            } catch (Throwable failed) {
                Log.w(TAG, view.getClass().getName() + '.' + name + " failed", failed);
            }
            return true;
        }

        return false;
    }

    /**
     * Converts an argument to a parameter type; numbers are rounded for integral types.
     *
     * @return The converted argument, or {@link #NO} where it does not fit.
     */
    private static Object coerce(Object arg, Class<?> type) {
        // Null fits any reference parameter but no primitive one.
        if (arg == null || arg == JSONObject.NULL) return type.isPrimitive() ? NO : null;

        // A boolean parameter takes only a Boolean; numbers and strings are never turned into
        // booleans.
        if (type == boolean.class || type == Boolean.class)
            return arg instanceof Boolean ? arg : NO;

        if (arg instanceof Number num) {
            // Integral targets round with Math.round, which rounds halves upward: 2.5 becomes 3
            // and -2.5 becomes -2.
            if (type == int.class || type == Integer.class) return (int) Math.round(num.doubleValue());
            if (type == long.class || type == Long.class) return Math.round(num.doubleValue());
            if (type == float.class || type == Float.class) return num.floatValue();
            if (type == double.class || type == Double.class) return num.doubleValue();
            if (type == short.class || type == Short.class) return (short) Math.round(num.doubleValue());
            if (type == byte.class || type == Byte.class) return (byte) Math.round(num.doubleValue());
        }

        // A String also fits CharSequence and Object parameters. A Number reaching a reference
        // type such as Number or Object arrives as a Double.
        if (arg instanceof String && type.isAssignableFrom(String.class)) return arg;
        if (arg instanceof Boolean && type.isAssignableFrom(Boolean.class)) return arg;
        if (arg instanceof Number && type.isAssignableFrom(Double.class)) return ((Number) arg).doubleValue();
        return NO;
    }

    /** The default return value of a listener callback. */
    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        // Any reference return type, boxed ones included, answers null.
        return null;
    }

    /** The callback arguments as a JSON array; values JSON cannot hold become null. */
    private static String json(Object[] args) {
        JSONArray out = new JSONArray();

        if (args != null) for (Object arg : args) {
            Object claim = JSONObject.NULL;

            // Strings and Booleans pass unchanged, and other CharSequences become their text.
            if (arg instanceof Boolean || arg instanceof String) claim = arg;
            else if (arg instanceof CharSequence) claim = arg.toString();
            else if (arg instanceof Number) {
                double numeric = ((Number) arg).doubleValue();
                // NaN and infinities have no JSON form and stay null. A Float is widened to a
                // double before it is stored.
                if (!Double.isNaN(numeric) && !Double.isInfinite(numeric))
                    claim = arg instanceof Float ? (Object) numeric : arg;
            }

            out.put(claim);
        }

        return out.toString();
    }

    /** Parses a JSON value, or returns null where it is malformed. */
    static Object parse(String json) {
        try {
            // Reads only the first value and ignores anything after it. The result is a
            // JSONObject, JSONArray, String, Boolean, Number or JSONObject.NULL.
            return new JSONTokener(json).nextValue();
        } catch (JSONException malformed) {
            return null;
        }
    }

    /** The view's natural size, measured without constraints. */
    int[] measure() {
        // UNSPECIFIED ignores the size 0 and lets the view report the size it wants in each
        // direction.
        int unlimited = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unlimited, unlimited);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }
}
