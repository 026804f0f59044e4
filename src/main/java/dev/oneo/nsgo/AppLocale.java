/*
 * Pins the app's per-app locale through LocaleManager on Android 13 and later and records the
 * pinned tags in private preferences. pin applies a requested locale or, given none, undoes only a
 * pin this class made; isOwnPin checks whether the current app locale still equals the stored pin;
 * userLocale uses that to report the system locale instead of the pin when asked. On older
 * releases the methods do nothing or fall back to the configuration locale.
 */
package dev.oneo.nsgo;

import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

final class AppLocale {
    static final String PREFS = "dev.oneo.nsgo.locale";
    static final String KEY_PINNED = "pinned";

    private AppLocale() {
    }

    /**
     * Trims and turns underscores into hyphens ("en_US" becomes "en-US"); null, blank and the two
     * pseudo-locales map to the empty string, which pin treats as no request.
     */
    static String normalize(String value) {
        if (value == null) {
            return "";
        }
        value = value.trim().replace('_', '-');
        if (value.isEmpty() || "en-XA".equalsIgnoreCase(value)
                || "ar-XB".equalsIgnoreCase(value)) {
            // Pseudo-locales are never pinned.
            return "";
        }
        return value;
    }

    static void pin(Context context, String value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context == null) {
            return;
        }
        LocaleManager manager = context.getSystemService(LocaleManager.class);
        if (manager == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pinned = prefs.getString(KEY_PINNED, "");
        if (pinned == null) {
            pinned = "";
        }
        LocaleList current = manager.getApplicationLocales();
        String normalized = normalize(value);
        LocaleList requested = normalized.isEmpty() ? null : LocaleList.forLanguageTags(normalized);
        // A nonempty request is applied only when it differs from the current list and stored only
        // when its tags differ from the stored pin, so repeated calls do no writes.
        if (requested != null && !requested.isEmpty()) {
            String tags = requested.toLanguageTags();
            if (!requested.equals(current)) {
                manager.setApplicationLocales(requested);
            }
            if (!tags.equals(pinned)) {
                prefs.edit().putString(KEY_PINNED, tags).apply();
            }
            return;
        }
        if (pinned.isEmpty()) {
            return;
        }
        // With no request, the app locale is reset only if it still equals the stored pin, so a
        // locale set some other way is kept; the stored pin is removed either way.
        LocaleList previous = LocaleList.forLanguageTags(pinned);
        if (current != null && !current.isEmpty() && current.equals(previous)) {
            manager.setApplicationLocales(LocaleList.getEmptyLocaleList());
        }
        prefs.edit().remove(KEY_PINNED).apply();
    }

    static boolean isOwnPin(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context == null) {
            return false;
        }
        String pinned = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PINNED, "");
        if (pinned == null || pinned.isEmpty()) {
            return false;
        }
        LocaleManager manager = context.getSystemService(LocaleManager.class);
        if (manager == null) {
            return false;
        }
        LocaleList current = manager.getApplicationLocales();
        return current != null && !current.isEmpty()
                && current.equals(LocaleList.forLanguageTags(pinned));
    }

    static Locale userLocale(Context context, Configuration configuration, boolean liveSystem) {
        // When liveSystem is set and the app locale is this class's own pin, the first system
        // locale is returned so the pin does not hide the system language; otherwise the
        // configuration's first locale is used.
        if (liveSystem && isOwnPin(context)) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager != null) {
                LocaleList system = manager.getSystemLocales();
                if (system != null && !system.isEmpty()) {
                    return system.get(0);
                }
            }
        }
        return configuration.getLocales().get(0);
    }
}
