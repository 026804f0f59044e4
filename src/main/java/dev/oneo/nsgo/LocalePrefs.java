/*
 * Resolves the locale preferences the engine needs and serialises them. read computes the region
 * once, then resolves first day of week, hour cycle, measurement system and temperature unit. Each
 * of these consults unicode extensions through extension, which uses the fallback locale only when
 * the primary lacks a key. write emits the five values in a fixed order.
 */
package dev.oneo.nsgo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

/** Locale preferences sent to the engine. Each value honours an explicit BCP-47 unicode extension
 *  (-u-fw / -u-hc / -u-ms / -u-mu) on the locale or its fallback; otherwise it is derived from the
 *  region, and "" or 0 means unknown. */
final class LocalePrefs {
    /** 1=Mon … 7=Sun, 0 = unknown. */
    final int firstDayOfWeek;
    /** "h11"/"h12"/"h23"/"h24". */
    final String hourCycle;
    /** "metric"/"us"/"uk", "" = unknown. */
    final String measurementSystem;
    /** "celsius"/"fahrenheit" from -u-mu, else "". */
    final String temperatureUnit;
    /** Upper-case ISO 3166-1 alpha-2 region, "" = none. */
    final String region;

    /**
     * Stores the values as given, with no validation.
     */
    LocalePrefs(int fw, String hc, String ms, String mu, String region) {
        firstDayOfWeek = fw; hourCycle = hc; measurementSystem = ms; temperatureUnit = mu; this.region = region;
    }

    /**
     * Same as the four-argument read with no fallback locale.
     */
    static LocalePrefs read(Locale locale, boolean is24h, String preferred) {
        return read(locale, null, is24h, preferred);
    }

    /** Reads from `locale`; `fallback` only supplies unicode extensions that `locale` lacks. */
    static LocalePrefs read(Locale locale, Locale fallback, boolean is24h, String preferred) {
        String region = regionOf(locale);
        return new LocalePrefs(firstDayOfWeek(locale, fallback, region), hourCycle(locale, fallback, is24h),
                measurementSystem(locale, fallback, preferred, region), temperatureUnit(locale, fallback), region);
    }

    void write(DataOutputStream out) throws IOException {
        // Written as one byte, 0 to 7.
        out.writeByte(firstDayOfWeek);
        Protocol.writeString(out, hourCycle);
        Protocol.writeString(out, measurementSystem);
        Protocol.writeString(out, temperatureUnit);
        Protocol.writeString(out, region);
    }

    /** -u-fw wins; else the locale's Calendar when it has a region; else 0. */
    private static int firstDayOfWeek(Locale locale, Locale fallback, String region) {
        // extension lowercases its result, so "MON" also matches here.
        switch (extension(locale, fallback, "fw")) {
            case "mon": return 1;
            case "tue": return 2;
            case "wed": return 3;
            case "thu": return 4;
            case "fri": return 5;
            case "sat": return 6;
            case "sun": return 7;
        }
        // A locale without a valid region yields 0 rather than a Calendar default.
        if (locale == null || region.isEmpty()) return 0;
        int cal = Calendar.getInstance(locale).getFirstDayOfWeek();
        if (cal < 1 || cal > 7) return 0;
        // Example: Calendar SUNDAY = 1 gives (1 + 5) % 7 + 1 = 7, and MONDAY = 2 gives 1.
        return (cal + 5) % 7 + 1;   // Calendar Sunday=1 … Saturday=7 → Monday=1 … Sunday=7
    }

    /** The 24-hour setting picks the clock; -u-hc only selects h24 over h23 or h11 over h12. */
    private static String hourCycle(Locale locale, Locale fallback, boolean is24h) {
        String hc = extension(locale, fallback, "hc");
        // Example: is24h false with -u-hc-h23 still gives "h12", because the system setting
        // decides between 12-hour and 24-hour.
        return is24h ? ("h24".equals(hc) ? "h24" : "h23") : ("h11".equals(hc) ? "h11" : "h12");
    }

    /** -u-ms wins; else a valid preferred value; else a map from the region. */
    private static String measurementSystem(Locale locale, Locale fallback, String preferred, String region) {
        switch (extension(locale, fallback, "ms")) {
            case "metric": return "metric";
            case "ussystem": return "us";
            case "uksystem": return "uk";
        }
        // Any other preferred value, including "", is ignored and the region decides.
        if ("metric".equals(preferred) || "us".equals(preferred) || "uk".equals(preferred)) return preferred;
        if (region.isEmpty()) return "";   // no region → unspecified
        // The listed regions map to "us", GB maps to "uk", and every other region maps to
        // "metric".
        switch (region) {
            case "US": case "LR": case "MM":
            case "PR": case "AS": case "GU": case "MP": case "VI": case "UM":
                return "us";
            case "GB":
                return "uk";
            default:
                return "metric";
        }
    }

    /** -u-mu only; anything else is "". */
    private static String temperatureUnit(Locale locale, Locale fallback) {
        switch (extension(locale, fallback, "mu")) {
            case "celsius":    return "celsius";
            case "fahrenhe":
            case "fahrenheit": return "fahrenheit";
            default:           return "";
        }
    }

    private static String regionOf(Locale locale) {
        if (locale == null) return "";
        String country = locale.getCountry();
        // Numeric regions such as "419" are three characters and give "".
        if (country == null || country.length() != 2) return "";
        char a = country.charAt(0), b = country.charAt(1);
        if (!isAsciiLetter(a) || !isAsciiLetter(b)) return "";
        return country.toUpperCase(Locale.ROOT);
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    private static String extension(Locale locale, Locale fallback, String key) {
        String v = locale == null ? null : locale.getUnicodeLocaleType(key);
        // An empty value on the primary locale also falls through to the fallback.
        if ((v == null || v.isEmpty()) && fallback != null) v = fallback.getUnicodeLocaleType(key);
        // A missing key becomes "", which matches no switch case in the callers.
        return v == null ? "" : v.toLowerCase(Locale.ROOT);
    }
}
