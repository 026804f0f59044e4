/*
 * Resolves typefaces for families registered at runtime or installed on the system, decodes run
 * styles, spans, shadows and attachments from a DataInputStream, and builds StaticLayouts whose
 * geometry it reports back. Registering a face fills the shared family map and clears both the
 * FontFamily and Typeface caches, so later lookups see the new face. A Prepared paragraph turns
 * its decoded spans into Android spans once, then builds one StaticLayout per width and keeps only
 * the last one measured. The built layout then feeds drawLines, carets, lines and attachments,
 * which read Run, Hidden and Placeholder spans back out of its text; attachment positions use the
 * Placeholder ascents set while the layout measured them.
 */
package dev.oneo.nsgo;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.graphics.fonts.SystemFonts;
import android.graphics.text.LineBreakConfig;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.view.Gravity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Text support for TextNode: font registration and resolution, run-style
 * decoding, and StaticLayout-based layout and geometry queries.
 */
final class Text {
    // One registered font face. Faces are kept per lower-cased family name;
    // lookups pick the closest registered weight/style.
    private static final class Face {
        /**
         * The weight the face was registered with. legacyAppFace measures distance against it, and
         * only a face whose weight and italic both equal the request is returned without going
         * through Typeface.create.
         */
        final int weight;
        final boolean italic;
        final Typeface typeface;
        /**
         * Typed Object; appFamily uses it only when it is a Font instance, so a null value or any
         * other type is skipped there.
         */
        final Object font;
        // Font sources, kept so a face can be reloaded with variation
        // settings. Null when not supplied at registration.
        final AssetManager assets;
        /**
         * Asset sources take precedence over file when a face has both; see withVariations and
         * appFamily.
         */
        final String assetPath;
        final File file;

        Face(int weight, boolean italic, Typeface typeface, Object font,
                AssetManager assets, String assetPath, File file) {
            this.weight = weight;
            this.italic = italic;
            this.typeface = typeface;
            this.font = font;
            this.assets = assets;
            this.assetPath = assetPath;
            this.file = file;
        }
    }

    /**
     * Lower-cased family name mapped to its faces in registration order. Each list is a
     * CopyOnWriteArrayList, so legacyAppFace and appFamily iterate a stable snapshot while
     * register appends. Registering the same style twice keeps both entries.
     */
    private static final Map<String, List<Face>> fonts = new ConcurrentHashMap<>();
    // API 29+: cached FontFamilies per app family, keyed by lower-cased name.
    // An entry is dropped whenever a face is registered for that family.
    private static final Map<String, Object> appFamilies = new ConcurrentHashMap<>();

    // Resolved Typeface cache, keyed by family chain, weight, style and
    // variation settings. Cleared on font registration.
    private static final Map<String, Typeface> typefaceCache = new ConcurrentHashMap<>();
    /**
     * Once the cache holds this many entries, the next insert first clears it completely.
     */
    private static final int MAX_TYPEFACE_CACHE = 256;

    /** Registers a custom font face. */
    static void register(String name, int weight, boolean italic,
            Typeface typeface) {
        // Registers a face with no Font and no reloadable source: appFamily skips it on API 29+,
        // and variation settings cannot be applied to it, so only legacyAppFace can return it.
        register(name, weight, italic, typeface, null, null, null, null);
    }

    /** Registers a custom font face plus an optional Font object. */
    static void register(String name, int weight, boolean italic,
            Typeface typeface, Object font) {
        register(name, weight, italic, typeface, font, null, null, null);
    }

    /**
     * Registers a face keyed by family name. font, when non-null, is the
     * API 29+ Font used to build fallback families; assets/assetPath and file
     * are the face's sources, used to reload it with variation settings.
     */
    static void register(String name, int weight, boolean italic,
            Typeface typeface, Object font, AssetManager assets,
            String assetPath, File file) {
        // Null or empty names register nothing and leave every cache untouched.
        if (name == null || name.isEmpty()) {
            return;
        }
        // Lower-casing with Locale.ROOT keeps keys independent of the device locale; every lookup
        // lower-cases the same way, so family names match case-insensitively.
        String key = name.toLowerCase(Locale.ROOT);
        fonts.computeIfAbsent(key, unused -> new CopyOnWriteArrayList<>())
                .add(new Face(weight, italic, typeface, font, assets,
                        assetPath, file));
        // Both caches may hold results built from the old face list, so they are dropped here and
        // rebuilt by the next typeface call. The Typeface cache is cleared completely because its
        // keys are whole family chains that may name this family in any position.
        appFamilies.remove(key);
        typefaceCache.clear();
    }

    // Builds a Font from an asset path (API 29+); null below 29 or on
    // failure.
    static Object assetFont(AssetManager assets, String assetPath, int weight,
            boolean italic) {
        // The Font is built without variation settings; appFamily reloads from the asset or file
        // when settings are requested.
        return Build.VERSION.SDK_INT >= 29
                ? Api29.fontFromAsset(assets, assetPath, weight, italic, null)
                : null;
    }

    // Builds a Font from a file (API 29+); null below 29 or on failure.
    static Object fileFont(File file, int weight, boolean italic) {
        // Any IOException or runtime failure inside the builder yields null instead of
        // propagating.
        return Build.VERSION.SDK_INT >= 29
                ? Api29.fontFromFile(file, weight, italic, null)
                : null;
    }

    static Typeface typeface(String family, int weight, boolean italic) {
        // Same as the four-argument form with no variation settings, so it shares cache entries
        // with callers passing null or an empty string.
        return typeface(family, weight, italic, null);
    }

    static Typeface typeface(String family, int weight, boolean italic,
            String variations) {
        // Weights are clamped before keying the cache, so 0 and -5 both resolve as weight 1 and
        // 1200 as 1000, sharing one entry each.
        int clampedWeight = Math.max(1, Math.min(weight, 1000));
        String fam = family == null ? "" : family;
        // Empty variation settings read as none.
        String vars = (variations == null || variations.isEmpty())
                ? null : variations;
        // NUL separators keep the fields from running together: family "Inter", weight 700,
        // upright and no variations give "Inter", NUL, "700", NUL, "0", NUL. The family string is
        // used as given, so "Inter" and "inter" get separate entries.
        String key = fam + '\0' + clampedWeight + '\0'
                + (italic ? '1' : '0') + '\0'
                + (vars == null ? "" : vars);
        Typeface cached = typefaceCache.get(key);
        if (cached != null) {
            return cached;
        }
        // The family string becomes a fallback chain. An empty chain means the default face, and a
        // lone generic name maps straight to a system base without consulting registered faces.
        List<FontFallback.Entry> entries = FontFallback.parse(fam);
        Typeface out;
        if (entries.isEmpty()) {
            out = Typeface.create(Typeface.DEFAULT, clampedWeight, italic);
        } else if (entries.size() == 1 && entries.get(0).generic) {
            out = Typeface.create(genericBase(entries.get(0).name),
                    clampedWeight, italic);
        } else if (Build.VERSION.SDK_INT >= 29) {
            out = Api29.resolve(entries, clampedWeight, italic, vars);
        } else {
            out = resolveLegacy(entries, clampedWeight, italic, vars);
        }
        // The whole cache is dropped once it reaches the cap.
        if (typefaceCache.size() >= MAX_TYPEFACE_CACHE) {
            typefaceCache.clear();
        }
        typefaceCache.put(key, out);
        return out;
    }

    /**
     * Sans-serif, null and empty give DEFAULT, serif and monospace their constants; any other
     * generic name goes through Typeface.create by name with normal style.
     */
    private static Typeface genericBase(String generic) {
        if (generic == null || generic.isEmpty()
                || "sans-serif".equals(generic)) {
            return Typeface.DEFAULT;
        } else if ("serif".equals(generic)) {
            return Typeface.SERIF;
        } else if ("monospace".equals(generic)) {
            return Typeface.MONOSPACE;
        }
        return Typeface.create(generic, Typeface.NORMAL);
    }

    // Picks the registered face closest to the requested style (italic match
    // first, then weight distance); null when the family has no faces.
    private static Typeface legacyAppFace(String name, int weight,
            boolean italic, String variations) {
        // Uses the same Locale.ROOT lower-cased key register stored the faces under.
        List<Face> faces = fonts.get(name.toLowerCase(Locale.ROOT));
        if (faces == null || faces.isEmpty()) {
            return null;
        }
        // An italic match outranks any weight difference. For faces 400 upright, 700 upright and
        // 400 italic with a request for 600 italic, 700 replaces 400 (distance 100 against 200),
        // then 400 italic replaces it for matching slant. Ties keep the earlier-registered face.
        Face best = null;
        for (Face face : faces) {
            if (best == null) {
                best = face;
            } else if (face.italic == italic
                    && best.italic != italic) {
                best = face;
            } else if (face.italic == best.italic
                    && Math.abs(face.weight - weight)
                    < Math.abs(best.weight - weight)) {
                best = face;
            }
        }
        // Variation settings need a face with an asset or file source; when reloading is
        // impossible or fails, the unvaried face below is used and the settings are not applied.
        if (variations != null && Build.VERSION.SDK_INT >= 26) {
            Typeface varied = Api26.withVariations(best, variations);
            if (varied != null) {
                return varied;
            }
        }
        // An exact match returns the registered Typeface itself; otherwise Typeface.create
        // synthesizes the requested weight and slant from the closest face, for example 600 italic
        // from the 400 italic face above.
        return best.weight == weight && best.italic == italic
                ? best.typeface
                : Typeface.create(best.typeface, weight, italic);
    }

    // True when Typeface.create resolves the name to something other than
    // the default face.
    private static boolean isSystemAlias(String name) {
        // Empty names never count as aliases, so Typeface.create is not called for them.
        if (name == null || name.isEmpty()) {
            return false;
        }
        // The check relies on names the system does not know resolving to Typeface.DEFAULT.
        Typeface alias = Typeface.create(name, Typeface.NORMAL);
        return alias != null && !alias.equals(Typeface.DEFAULT);
    }

    private static Typeface resolveLegacy(List<FontFallback.Entry> entries,
            int weight, boolean italic, String variations) {
        // No per-glyph fallback here: the first family in the chain that
        // resolves wins.
        for (FontFallback.Entry entry : entries) {
            // A generic entry ends the search even when later entries name registered families,
            // since a system base always resolves.
            if (entry.generic) {
                return Typeface.create(genericBase(entry.name),
                        weight, italic);
            }
            // Registered faces are tried before system aliases, so a registered family shadows a
            // system family of the same name.
            Typeface face = legacyAppFace(entry.name, weight, italic,
                    variations);
            if (face != null) {
                return face;
            }
            if (isSystemAlias(entry.name)) {
                return Typeface.create(Typeface.create(entry.name, Typeface.NORMAL),
                        weight, italic);
            }
        }
        // Reached only when no entry was generic, registered or a system alias.
        return Typeface.create(Typeface.DEFAULT, weight, italic);
    }

    // API 26+ calls, kept in their own class.
    private static final class Api26 {
        // Builds a copy of a registered face with variation settings; null
        // when the face has no source to reopen or the build fails.
        static Typeface withVariations(Face best, String variations) {
            try {
                Typeface.Builder builder;
                // An asset source is preferred over a file when a face has both.
                if (best.assets != null && best.assetPath != null) {
                    builder = new Typeface.Builder(best.assets,
                            best.assetPath);
                } else if (best.file != null) {
                    builder = new Typeface.Builder(best.file);
                } else {
                    return null;
                }
                // No weight or italic is set on this builder, so the requested style is not
                // applied to the varied face that legacyAppFace returns.
                return builder.setFontVariationSettings(variations)
                        .build();
            } catch (RuntimeException ignored) {
                // Builder failures come back as null so legacyAppFace falls back to the unvaried
                // face.
                return null;
            }
        }
    }

    // API 29+ calls, kept in their own class.
    private static final class Api29 {
        // Lower-cased system family name -> FontFamily, built lazily from
        // every available system font (see systemFamilies).
        private static volatile Map<String, FontFamily> systemIndex;

        static Object fontFromAsset(AssetManager assets, String assetPath,
                int weight, boolean italic, String variations) {
            try {
                // Weight is clamped to 1..1000 and the slant taken from italic, both set on the
                // builder, so the Font's FontStyle is what appFamily later keys on.
                Font.Builder builder = new Font.Builder(assets, assetPath)
                        .setWeight(clampWeight(weight))
                        .setSlant(italic ? FontStyle.FONT_SLANT_ITALIC
                                : FontStyle.FONT_SLANT_UPRIGHT);
                // Null settings leave the builder's default; only appFamily passes settings, when
                // reloading a face for variations.
                if (variations != null) {
                    builder.setFontVariationSettings(variations);
                }
                return builder.build();
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }

        static Object fontFromFile(File file, int weight, boolean italic,
                String variations) {
            try {
                Font.Builder builder = new Font.Builder(file)
                        .setWeight(clampWeight(weight))
                        .setSlant(italic ? FontStyle.FONT_SLANT_ITALIC
                                : FontStyle.FONT_SLANT_UPRIGHT);
                if (variations != null) {
                    builder.setFontVariationSettings(variations);
                }
                return builder.build();
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }

        // Clamps to the [1, 1000] weight range.
        private static int clampWeight(int weight) {
            return Math.max(1, Math.min(weight, 1000));
        }

        // Resolves the fallback chain with FontFallback.plan and builds one
        // custom-fallback Typeface; falls back to the legacy resolution when
        // the plan has no custom families.
        static Typeface resolve(List<FontFallback.Entry> entries, int weight,
                boolean italic, String variations) {
            // Adapts the registered-face map and the system index to FontFallback's callbacks.
            // appFamily closes over the variation settings, so each distinct settings string
            // builds its own family.
            FontFallback.Lookup<FontFamily> lookup =
                    new FontFallback.Lookup<FontFamily>() {
                        @Override
                        public FontFamily appFamily(String name) {
                            return Api29.appFamily(name, variations);
                        }

                        @Override
                        public FontFamily systemFamily(String name) {
                            // System names are matched lower-cased against the index
                            // systemFamilies builds from names read out of the fonts themselves.
                            return systemFamilies().get(
                                    name.toLowerCase(Locale.ROOT));
                        }

                        @Override
                        public FontFamily genericFamily(String name) {
                            // A generic name resolves to the first candidate from
                            // FontFallback.genericCandidates that the index contains; null when
                            // none is installed.
                            Map<String, FontFamily> index = systemFamilies();
                            for (String candidate
                                    : FontFallback.genericCandidates(name)) {
                                FontFamily family = index.get(candidate.toLowerCase(Locale.ROOT));
                                if (family != null) {
                                    return family;
                                }
                            }
                            return null;
                        }

                        @Override
                        public boolean isSystemAlias(String name) {
                            return Text.isSystemAlias(name);
                        }
                    };
            // The plan receives CustomFallbackBuilder's maximum custom fallback count as its
            // limit.
            FontFallback.Plan plan = FontFallback.plan(entries,
                    Typeface.CustomFallbackBuilder.getMaxCustomFallbackCount(),
                    lookup);
            if (plan.custom.isEmpty()) {
                // Registered faces of families before the first generic win;
                // otherwise the plan's system fallback is used.
                for (FontFallback.Entry entry : entries) {
                    if (entry.generic) {
                        break;
                    }
                    Typeface legacy = legacyAppFace(entry.name, weight,
                            italic, variations);
                    if (legacy != null) {
                        return legacy;
                    }
                }
                // genericBase turns a null or empty systemFallback into the default face.
                return Typeface.create(genericBase(plan.systemFallback),
                        weight, italic);
            }
            // The first custom family is the builder's primary family; the rest are added in plan
            // order, which is the order glyphs fall back through.
            Typeface.CustomFallbackBuilder builder =
                    new Typeface.CustomFallbackBuilder((FontFamily) plan.custom.get(0));
            for (int i = 1; i < plan.custom.size(); i++) {
                builder.addCustomFallback((FontFamily) plan.custom.get(i));
            }
            // Clamped like the Font weights, so the requested style and the registered faces share
            // the 1..1000 range.
            builder.setStyle(new FontStyle(clampWeight(weight),
                    italic ? FontStyle.FONT_SLANT_ITALIC
                            : FontStyle.FONT_SLANT_UPRIGHT));
            // Glyphs that no custom family covers come from the plan's named system family.
            builder.setSystemFallback(plan.systemFallback);
            return builder.build();
        }

        // Builds a FontFamily from a family's registered faces. With
        // variation settings, each face is reloaded from its source when it
        // has one; only families without variations are cached.
        private static FontFamily appFamily(String name,
                String variations) {
            // Variation requests bypass the cache both ways: they never read it and their families
            // are never stored, since each result depends on the settings.
            String key = name.toLowerCase(Locale.ROOT);
            if (variations == null) {
                Object cached = appFamilies.get(key);
                if (cached instanceof FontFamily) {
                    return (FontFamily) cached;
                }
            }
            // A family with no registered faces counts as absent and returns null to the lookup.
            List<Face> faces = fonts.get(key);
            if (faces == null || faces.isEmpty()) {
                return null;
            }
            // Keyed by (weight, slant); a later face of the same style
            // replaces an earlier one.
            Map<Long, Font> seen = new LinkedHashMap<>();
            for (Face face : faces) {
                // Faces registered without a Font keep a null source and are skipped below, unless
                // a variation reload succeeds.
                Object source = face.font;
                if (variations != null) {
                    Object varied = null;
                    if (face.assets != null && face.assetPath != null) {
                        varied = fontFromAsset(face.assets, face.assetPath,
                                face.weight, face.italic, variations);
                    } else if (face.file != null) {
                        varied = fontFromFile(face.file, face.weight,
                                face.italic, variations);
                    }
                    if (varied != null) {
                        source = varied;
                    }
                }
                if (!(source instanceof Font)) {
                    continue;
                }
                FontStyle style = ((Font) source).getStyle();
                // Weight goes in the high 32 bits and slant in the low 32, masked so a negative
                // slant cannot spill into the weight; weight 700 with slant 1 gives
                // 0x000002BC00000001.
                long styleKey = ((long) style.getWeight() << 32)
                        | (style.getSlant() & 0xffffffffL);
                seen.put(styleKey, (Font) source);
            }
            if (seen.isEmpty()) {
                return null;
            }
            // This local list shadows the static fonts map within the method; it holds one Font
            // per distinct style, in first-seen order.
            List<Font> fonts = new ArrayList<>(seen.values());
            FontFamily family = buildFamily(fonts);
            if (variations == null && family != null) {
                appFamilies.put(key, family);
            }
            return family;
        }

        // The system family index: lower-cased family name read from each
        // system font -> FontFamily of its styles. Built once, lazily.
        private static Map<String, FontFamily> systemFamilies() {
            // Double-checked lazy initialization: the volatile read skips the lock after the first
            // build, and the second check inside the lock stops two threads from both scanning
            // every system font.
            Map<String, FontFamily> index = systemIndex;
            if (index != null) {
                return index;
            }
            synchronized (Api29.class) {
                if (systemIndex != null) {
                    return systemIndex;
                }
                Map<String, Map<Long, Font>> styles = new HashMap<>();
                Set<Font> available = SystemFonts.getAvailableFonts();
                if (available != null) {
                    for (Font font : available) {
                        // Names come from the font buffer on API 31+, else
                        // from the font file.
                        List<String> names = Collections.emptyList();
                        if (Build.VERSION.SDK_INT >= 31) {
                            try {
                                // A runtime failure reading the buffer leaves names empty, so the
                                // file path is tried next.
                                names = FontFallback.readFamilyNames(
                                        Api31.buffer(font),
                                        font.getTtcIndex());
                            } catch (RuntimeException ignored) {
                            }
                        }
                        if (names.isEmpty() && font.getFile() != null) {
                            names = FontFallback.readFamilyNames(
                                    font.getFile(), font.getTtcIndex());
                        }
                        // Fonts whose family names cannot be read are left out of the index
                        // entirely.
                        if (names.isEmpty()) {
                            continue;
                        }
                        FontStyle style = font.getStyle();
                        // Same weight and slant packing as appFamily, so each style appears at
                        // most once per family name.
                        long styleKey = ((long) style.getWeight() << 32)
                                | (style.getSlant() & 0xffffffffL);
                        // The first font of each style per name wins.
                        for (String name : names) {
                            styles.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                                    unused -> new LinkedHashMap<>())
                                    .putIfAbsent(styleKey, font);
                        }
                    }
                }
                // A name whose fonts the builder rejects completely gets no entry, so lookups for
                // it return null.
                Map<String, FontFamily> built = new HashMap<>(styles.size());
                for (Map.Entry<String, Map<Long, Font>> entry
                        : styles.entrySet()) {
                    FontFamily family = buildFamily(
                            new ArrayList<>(entry.getValue().values()));
                    if (family != null) {
                        built.put(entry.getKey(), family);
                    }
                }
                // The map is published only after it is fully built, so readers of the volatile
                // field never see a partial index.
                systemIndex = built;
                return built;
            }
        }

        // Builds a FontFamily from the fonts, skipping any the builder
        // rejects; null when none are accepted.
        private static FontFamily buildFamily(List<Font> fonts) {
            // An empty list returns null without creating a builder.
            if (fonts.isEmpty()) {
                return null;
            }
            FontFamily.Builder builder = null;
            for (Font font : fonts) {
                try {
                    // The first font that does not throw seeds the builder; later fonts are added
                    // to it.
                    if (builder == null) {
                        builder = new FontFamily.Builder(font);
                    } else {
                        builder.addFont(font);
                    }
                } catch (IllegalArgumentException mismatch) {
                    // Rejected font (e.g. a duplicate style): skipped.
                }
            }
            return builder == null ? null : builder.build();
        }

        private static final class Api31 {
            /**
             * Font.getBuffer exists only from API 31, and this call is reached only behind that
             * SDK check in systemFamilies.
             */
            static ByteBuffer buffer(Font font) {
                return font.getBuffer();
            }
        }
    }

    /**
     * No instances: every member is static.
     */
    private Text() {
    }

    // Font feature tags in feature-bit order, starting at bit 1.
    private static final String[] FEATURES = {"smcp", "onum", "lnum", "tnum", "pnum"};

    // Feature bitset as a font-feature-settings string; null when no bit is
    // set.
    static String features(int bits) {
        // Bit i+1 selects FEATURES[i], so bit 0 is ignored: bits 0b0110 give "'smcp', 'onum'" and
        // 0b0001 gives null.
        StringBuilder out = null;
        for (int i = 0; i < FEATURES.length; i++) {
            if ((bits & (2 << i)) != 0) {
                if (out == null) {
                    out = new StringBuilder();
                } else {
                    out.append(", ");
                }
                // Each tag is quoted and tags are comma-separated, the form
                // Paint.setFontFeatureSettings takes.
                out.append('\'').append(FEATURES[i]).append('\'');
            }
        }
        return out == null ? null : out.toString();
    }

    // True for Korean language tags (ko, ko-KR, ko_KR).
    static boolean isKorean(String langTag) {
        // Only the first two letters and the character after them are checked, case-insensitively:
        // "KO-kr" and "ko_KR" count, "kor" and "k" do not.
        if (langTag == null || langTag.length() < 2) {
            return false;
        }
        char a = langTag.charAt(0);
        char b = langTag.charAt(1);
        if ((a != 'k' && a != 'K') || (b != 'o' && b != 'O')) {
            return false;
        }
        return langTag.length() == 2 || langTag.charAt(2) == '-' || langTag.charAt(2) == '_';
    }

    // Adds the "lw-keepall" Unicode extension to a Korean language tag,
    // joining an existing -u- extension or going before a -x- private-use
    // section. Tags that already carry an lw key are returned normalized.
    static String keepAllLanguage(String langTag) {
        if (!isKorean(langTag)) {
            return langTag;
        }
        // Underscores become hyphens, so every Korean tag comes back hyphenated even when nothing
        // is added.
        String norm = langTag.replace('_', '-');
        String[] parts = norm.split("-");
        int uIndex = -1;
        int afterU = parts.length; // Index where the -u- subtags end.
        int xIndex = -1;
        // The scan starts at index 1 so the language subtag is never taken for a singleton. The
        // first u singleton opens the extension, whose subtags run to the next singleton.
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].length() != 1) {
                continue;
            }
            char singleton = parts[i].charAt(0);
            if ((singleton == 'u' || singleton == 'U') && uIndex < 0) {
                uIndex = i;
                for (int j = i + 1; j < parts.length; j++) {
                    if (parts[j].length() == 1) {
                        afterU = j;
                        break;
                    }
                    if (parts[j].equalsIgnoreCase("lw")) {
                        // Any existing lw key, whatever its value, is kept: "ko-u-lw-normal" comes
                        // back as is.
                        return norm;
                    }
                }
            } else if (singleton == 'x' || singleton == 'X') {
                // A private-use x section ends the scan, since every subtag after it belongs to
                // that section.
                xIndex = i;
                break;
            }
        }
        // Examples: "ko-KR-u-ca-gregory" becomes "ko-KR-u-ca-gregory-lw-keepall"; "ko-u-ca-x-foo"
        // becomes "ko-u-ca-lw-keepall-x-foo"; "ko-x-foo" becomes "ko-u-lw-keepall-x-foo"; "ko_KR"
        // becomes "ko-KR-u-lw-keepall".
        if (uIndex >= 0) {
            return insertSubtags(parts, afterU, "lw", "keepall");
        }
        if (xIndex >= 0) {
            return insertSubtags(parts, xIndex, "u", "lw", "keepall");
        }
        return norm + "-u-lw-keepall";
    }

    /**
     * Rejoins parts before at with hyphens, then the new subtags, then the remaining parts; at
     * equal to parts.length appends the subtags at the end.
     */
    private static String insertSubtags(String[] parts, int at,
            String... subtags) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < at; k++) {
            if (k > 0) {
                b.append('-');
            }
            b.append(parts[k]);
        }
        for (String s : subtags) {
            b.append('-').append(s);
        }
        for (int k = at; k < parts.length; k++) {
            b.append('-').append(parts[k]);
        }
        return b.toString();
    }

    /** Paint attributes described by one run descriptor. */
    static final class Style {
        final String family;
        final Locale locale; // null when the language tag is empty.
        // Korean text keeps words together when breaking lines.
        final boolean keepAll;
        /**
         * In pixels: wire values are multiplied by dp on read, as are lineHeight, letterSpacing
         * and the decoration lengths.
         */
        final float size;
        final int weight;
        /**
         * Android ARGB, converted from the wire's RGBA by argb.
         */
        final int color;
        /**
         * Zero or negative keeps the font's own line height; a positive value makes Prepared add a
         * LineHeight span over the whole text.
         */
        final float lineHeight;
        final float letterSpacing;
        /**
         * Wire code: 2 center, 3 opposite, 4 justify; any other value is start-aligned. See
         * alignment and gravity.
         */
        final int align;
        final boolean italic;
        final boolean underline;
        final boolean lineThrough;
        final boolean rtl;
        final String features;
        final String variations;
        // Decoration fields, filled by readDecoration when present.
        int decorationStyle;
        int decorationColor;
        float thickness; // 0 = device default.
        float underlineOffset = Float.NaN; // NaN = device default.

        /**
         * Fields are read in stream order, so changing this order shifts every later field:
         * family, language tag, size, weight, color, line height, letter spacing, align, flags,
         * feature bits, then a variation string when flag 5 is set and a feature string when flag
         * 6 is set.
         */
        Style(DataInputStream in, float dp) throws IOException {
            family = Protocol.readString(in);
            String langTag = Protocol.readString(in);
            keepAll = isKorean(langTag);
            // For Korean the lw-keepall extension goes into the Locale too, so the paint's text
            // locale carries it; an empty tag leaves locale null and the paint's locale unchanged.
            locale = langTag.isEmpty() ? null : Locale.forLanguageTag(keepAllLanguage(langTag));
            size = in.readFloat() * dp;
            // Read unsigned, 0..65535; typeface clamps it to 1..1000 when resolving.
            weight = in.readUnsignedShort();
            color = argb(in.readInt());
            lineHeight = in.readFloat() * dp;
            letterSpacing = in.readFloat() * dp;
            align = in.readUnsignedByte();
            int flags = in.readUnsignedByte();
            italic = Protocol.flag(flags, 0);
            underline = Protocol.flag(flags, 1);
            lineThrough = Protocol.flag(flags, 2);
            rtl = Protocol.flag(flags, 3);
            boolean hasVariations = Protocol.flag(flags, 5);
            boolean hasFeatureString = Protocol.flag(flags, 6);
            int featureFlags = in.readUnsignedByte();
            String variationSettings = hasVariations
                    ? Protocol.readString(in) : null;
            variations = variationSettings == null || variationSettings.isEmpty()
                    ? null : variationSettings;
            // An explicit feature settings string replaces the feature bits;
            // an empty one means no features.
            if (hasFeatureString) {
                String featureSettings = Protocol.readString(in);
                features = featureSettings == null || featureSettings.isEmpty()
                        ? null : featureSettings;
            } else {
                // Without an explicit string the feature bits decide; with no bits set this is
                // null, which clears feature settings on the paint.
                features = Text.features(featureFlags);
            }
        }

        /**
         * Reads the decoration block following a style. Until it is called the style keeps its
         * defaults: style 0, transparent color, thickness 0 and a NaN offset, under which
         * drawsDecoration is false.
         */
        void readDecoration(DataInputStream in, float dp) throws IOException {
            decorationStyle = in.readUnsignedByte();
            decorationColor = argb(in.readInt());
            thickness = in.readFloat() * dp;
            underlineOffset = in.readFloat() * dp;
        }

        // True when the decoration needs a Decoration span instead of the
        // paint's underline/strike flags: a non-default line style, an
        // explicit color, an explicit thickness or an underline offset.
        boolean drawsDecoration() {
            // Example: an underline with style 1, transparent color, thickness 0 and a NaN offset
            // keeps the paint flag; giving the color a nonzero alpha switches to a Decoration
            // span. An offset only counts for underlines.
            return (underline || lineThrough) && (decorationStyle > 1 || decorationColor >>> 24 != 0 || thickness > 0 || (underline && !Float.isNaN(underlineOffset)));
        }

        Typeface typeface() {
            // Goes through the shared cache, so styles with the same family chain, weight, slant
            // and settings get the same Typeface.
            return Text.typeface(family, weight, italic, variations);
        }

        // Letter spacing in ems, as Paint expects.
        float letterSpacingEm() {
            // letterSpacing is in pixels: 2 px at size 16 gives 0.125 em. A zero or negative size
            // gives 0 instead of dividing by it.
            return size > 0 ? letterSpacing / size : 0;
        }

        // The paint flags with this style's underline/strike bits; both are
        // cleared when a Decoration span draws them instead.
        int paintFlags(int flags) {
            // Both bits are cleared first so underline or strike flags inherited from an outer
            // paint never carry into this run.
            flags &= ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            if (drawsDecoration()) {
                return flags;
            }
            if (underline) {
                flags |= Paint.UNDERLINE_TEXT_FLAG;
            }
            if (lineThrough) {
                flags |= Paint.STRIKE_THRU_TEXT_FLAG;
            }
            return flags;
        }

        // Paint state that affects measurement.
        void applyMetrics(TextPaint paint, Typeface typeface) {
            // Shared by Run, Hidden and BlankSpan, so hidden text measures exactly like visible
            // text in the same style.
            paint.setTextSize(size);
            paint.setTypeface(typeface);
            paint.setLetterSpacing(letterSpacingEm());
            paint.setFontFeatureSettings(features);
            // Paint.setFontVariationSettings exists from API 26; below that, settings are not set
            // on the paint.
            if (Build.VERSION.SDK_INT >= 26) {
                paint.setFontVariationSettings(variations);
            }
            // A null locale leaves whatever locale the paint already has.
            if (locale != null) {
                paint.setTextLocale(locale);
            }
        }

        // A fresh TextPaint that renders this style.
        TextPaint paint() {
            // Anti-aliased; color and decoration flags are applied after the measurement state so
            // this paint alone can render text outside any Run span.
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            applyMetrics(paint, typeface());
            paint.setColor(color);
            paint.setFlags(paintFlags(paint.getFlags()));
            return paint;
        }

        Layout.Alignment alignment() {
            switch (align) {
                case 2:
                    return Layout.Alignment.ALIGN_CENTER;
                case 3:
                    return Layout.Alignment.ALIGN_OPPOSITE;
                case 4:
                case 0:
                case 1:
                default:
                    // justify: ALIGN_NORMAL plus the layout's justification
                    // mode.
                    return Layout.Alignment.ALIGN_NORMAL;
            }
        }

        // Resolves this style's decoration geometry, using the probe paint
        // for the device's underline and strike metrics.
        Decoration decoration(TextPaint probe) {
            // Only typeface and size are set on the probe, which callers share across several
            // styles.
            probe.setTypeface(typeface());
            probe.setTextSize(size);
            // Size-relative defaults, replaced by the font's own metrics on
            // API 29+.
            float deviceThickness = size / 18;
            float underlineDefault = size / 9;
            // Offsets are relative to the baseline with y growing downward, so the strike line
            // sits above it. At size 18 the defaults are thickness 1, underline 2 and strike
            // -5.04.
            float strikeDefault = -size * 0.28f;
            if (Build.VERSION.SDK_INT >= 29) {
                deviceThickness = probe.getUnderlineThickness();
                underlineDefault = probe.getUnderlinePosition();
                strikeDefault = probe.getStrikeThruPosition();
            }
            // An explicit thickness wins; size 36 with none gives 2 px below API 29.
            float thick = thickness > 0 ? thickness : deviceThickness;
            // At least one pixel thick.
            thick = Math.max(thick, 1);
            // An explicit offset is shifted by half the thickness: an offset of 2 px with a 2 px
            // line gives 3.
            float under = !Float.isNaN(underlineOffset)
                    ? underlineOffset + thick / 2 : underlineDefault;
            // A transparent decoration color follows the text color.
            int decorColor = decorationColor >>> 24 != 0 ? decorationColor : color;
            return new Decoration(underline, lineThrough, decorationStyle,
                    decorColor, under, strikeDefault, thick);
        }

        /**
         * Opposite maps to RIGHT in LTR and LEFT in RTL; start and justify map to the start side.
         */
        int gravity() {
            switch (align) {
                case 2:
                    return Gravity.CENTER_HORIZONTAL;
                case 3:
                    return rtl ? Gravity.LEFT : Gravity.RIGHT;
                default:
                    return rtl ? Gravity.RIGHT : Gravity.LEFT;
            }
        }
    }

    // One styled UTF-8 byte range of a prepared node.
    static final class Span {
        /**
         * UTF-8 byte offsets; Prepared maps them to UTF-16 with Utf8 and skips spans whose mapped
         * range is empty.
         */
        final int start;
        final int end;
        final Style style;
        final int background; // zero alpha = none.
        final float radius;
        // Background insets from the font's ascent and descent.
        final BackgroundInset top;
        final BackgroundInset bottom;
        /**
         * Not read from the stream and false by default. When true, Prepared adds a Hidden span
         * instead of Run, decoration and background spans.
         */
        boolean hidden; // measured but not drawn.

        /**
         * Reads start, end, the style, background RGBA, corner radius and the top and bottom
         * insets in that order; the style's decoration block is not read here.
         */
        Span(DataInputStream in, float dp) throws IOException {
            start = in.readInt();
            end = in.readInt();
            style = new Style(in, dp);
            background = argb(in.readInt());
            radius = in.readFloat() * dp;
            top = new BackgroundInset(in, dp);
            bottom = new BackgroundInset(in, dp);
        }
    }

    // A background inset, either absolute or relative to the font height.
    private static final class BackgroundInset {
        final boolean relative; // true: a fraction of the font height.
        final float value;

        BackgroundInset(DataInputStream in, float dp) throws IOException {
            // Any nonzero byte means relative; relative values are unitless fractions and are not
            // scaled by dp.
            relative = in.readUnsignedByte() != 0;
            float raw = in.readFloat();
            value = relative ? raw : raw * dp;
        }

        // The inset in pixels, never more than the font height.
        float resolve(float emPx) {
            // Negative, zero and NaN all resolve to 0. With a 40 px font height, relative 0.25
            // gives 10 and absolute 50 px is capped at 40.
            if (!(value > 0)) {
                return 0;
            }
            return Math.min(relative ? value * emPx : value, emPx);
        }
    }

    /** Single-layer text shadow. */
    static final class Shadow {
        final int color;
        final float dx;
        final float dy;
        final float radius;

        Shadow(int color, float dx, float dy, float radius) {
            this.color = color;
            this.dx = dx;
            this.dy = dy;
            this.radius = radius;
        }

        /**
         * Color, offsets and blur radius in stream order, lengths scaled by dp.
         */
        Shadow(DataInputStream in, float dp) throws IOException {
            color = argb(in.readInt());
            dx = in.readFloat() * dp;
            dy = in.readFloat() * dp;
            radius = in.readFloat() * dp;
        }
    }

    /** Resolved decoration parameters for a text range. */
    static final class Decoration {
        final boolean underline;
        final boolean strike;
        /**
         * Line style code as sent; values above 1 are what drawsDecoration treats as non-default.
         */
        final int style;
        final int color;
        final float under; // underline position relative to the baseline.
        final float through; // strike position relative to the baseline.
        final float thickness;

        Decoration(boolean underline, boolean strike, int style, int color,
                float under, float through, float thickness) {
            this.underline = underline;
            this.strike = strike;
            this.style = style;
            this.color = color;
            this.under = under;
            this.through = through;
            this.thickness = thickness;
        }
    }

    /** An inline replacement object at a UTF-8 byte offset. */
    static final class Attachment {
        /**
         * UTF-8 byte offset of the character the box replaces.
         */
        final int offset;
        final int width;
        final int height;
        final int align;
        final int descent;

        Attachment(DataInputStream in, float dp) throws IOException {
            offset = in.readInt();
            // Rounded to whole pixels after dp scaling, since Placeholder reports an int width and
            // metrics.
            width = Math.round(in.readFloat() * dp);
            height = Math.round(in.readFloat() * dp);
            // Vertical alignment code, interpreted by Placeholder.getSize.
            align = in.readUnsignedByte();
            descent = Math.round(in.readFloat() * dp);
        }
    }

    /**
     * A prepared paragraph: the styled text and paint are built once, the
     * StaticLayout per width.
     */
    static final class Prepared {
        /**
         * Either the input String or a SpannableString carrying LineHeight, Run, Hidden,
         * Decoration, Background and Placeholder spans.
         */
        private final CharSequence text;
        /**
         * measure and layout build with a copy of this paint, never the paint itself.
         */
        private final TextPaint paint;
        private final Layout.Alignment align;
        private final int maxLines;
        /**
         * Overflow code: 2 start, 3 middle, 4 clip, anything else end; applied only when maxLines
         * is positive.
         */
        private final int ellipsize;
        private final boolean attached;
        private final boolean justify;
        private final boolean keepAll;
        private final TextDirectionHeuristic direction;
        private final Shadow shadow;

        Prepared(String input, Style style, int maxLines, int ellipsize,
                Shadow shadow, List<Span> spans, List<Attachment> attachments) {
            // Without runs, a custom decoration covers the whole text.
            boolean paintStyled = spans.isEmpty() && style.drawsDecoration();
            // The input String is kept as is when nothing needs a span.
            if (style.lineHeight > 0 || !spans.isEmpty()
                    || !attachments.isEmpty() || paintStyled) {
                SpannableString spanned = new SpannableString(input);
                if (style.lineHeight > 0) {
                    spanned.setSpan(new LineHeight(Math.round(style.lineHeight)), 0,
                            input.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                // One Utf8 map serves every span and attachment; it scans forward, so offsets in
                // increasing order cost a single pass, while a smaller offset restarts from the
                // beginning.
                Utf8 map = new Utf8(input);
                Paint.FontMetrics fm = new Paint.FontMetrics();
                // One probe paint serves every decoration and background measurement in this
                // constructor.
                TextPaint probe = new TextPaint();
                // Empty text gets no whole-text Decoration span.
                if (paintStyled && !input.isEmpty()) {
                    spanned.setSpan(style.decoration(probe), 0, input.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                for (Span span : spans) {
                    int spanStart = map.index(span.start);
                    int spanEnd = map.index(span.end);
                    // Spans whose mapped range is empty, including start at or after end and both
                    // offsets past the text end, are dropped.
                    if (spanStart >= spanEnd) {
                        continue;
                    }
                    // Hidden ranges get no color, Decoration or Background span here; drawLines
                    // later replaces their glyphs with BlankSpans.
                    if (span.hidden) {
                        spanned.setSpan(new Hidden(span.style), spanStart, spanEnd,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        continue;
                    }
                    spanned.setSpan(new Run(span.style), spanStart, spanEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (span.style.drawsDecoration()) {
                        spanned.setSpan(span.style.decoration(probe), spanStart, spanEnd,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Only backgrounds with nonzero alpha are added; argb already moved alpha into
                    // the top byte.
                    if ((span.background >>> 24) != 0) {
                        probe.setTypeface(span.style.typeface());
                        probe.setTextSize(span.style.size);
                        probe.getFontMetrics(fm);
                        float emHeight = fm.descent - fm.ascent;
                        // Background extent relative to the baseline, inset
                        // from the font's ascent and descent.
                        float extend = fm.ascent + span.top.resolve(emHeight);
                        float drop = fm.descent - span.bottom.resolve(emHeight);
                        // Insets that meet or cross leave nothing to fill: ascent -30 and descent
                        // 8 (height 38) with relative top and bottom of 0.5 give extend -11 and
                        // drop -11, so no Background is added.
                        if (drop > extend) {
                            spanned.setSpan(new Background(span.background,
                                    span.radius, extend, drop),
                                    spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                // Each attachment replaces the single character at its offset.
                for (Attachment attachment : attachments) {
                    int attachmentStart = map.index(attachment.offset);
                    // Offsets at or past the end of the text have no character to replace and are
                    // skipped.
                    if (attachmentStart >= input.length()) continue;
                    spanned.setSpan(new Placeholder(attachment.width,
                            attachment.height, attachment.align,
                            attachment.descent), attachmentStart, attachmentStart + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                text = spanned;
            } else {
                text = input;
            }
            // The base paint renders text outside any Run span, so it carries the paragraph style.
            paint = style.paint();
            if (shadow != null && (shadow.color >>> 24) != 0) {
                // The radius is floored at 0.01 because Paint removes the shadow layer when the
                // radius is 0.
                paint.setShadowLayer(Math.max(0.01f, shadow.radius),
                        shadow.dx, shadow.dy, shadow.color);
                // Kept only when applied, so shadow() returns null for a missing or transparent
                // shadow.
                this.shadow = shadow;
            } else {
                this.shadow = null;
            }
            align = style.alignment();
            justify = style.align == 4;
            keepAll = style.keepAll;
            direction = style.rtl ? TextDirectionHeuristics.RTL
                    : TextDirectionHeuristics.LTR;
            this.maxLines = maxLines;
            this.ellipsize = ellipsize;
            // True whenever attachments were supplied, including ones skipped for lying past the
            // end of the text.
            attached = !attachments.isEmpty();
        }

        // The shadow set on this node's paint, or null.
        Shadow shadow() {
            return shadow;
        }

        // The line limit for clip mode (ellipsize 4), else 0.
        int clipLines() {
            return ellipsize == 4 ? maxLines : 0;
        }

        /** True when the text has inline attachments. */
        boolean hasAttachments() {
            return attached;
        }

        // One-entry cache: the last layout built by measure, handed to
        // layout() when asked for the same width.
        private int cachedWidthPx = -1;
        /**
         * Holds only the layout built by the latest measure; layout() takes it and empties the
         * slot.
         */
        private StaticLayout cachedLayout;

        /** Width of the widest line and height of the laid-out lines. */
        float[] measure(float widthPx) {
            // The width is normalized first, so 100.3 and 100.9 both become 101 and share the
            // cached layout.
            int widthInt = widthPx(widthPx);
            StaticLayout measured;
            if (cachedLayout != null && cachedWidthPx == widthInt) {
                measured = cachedLayout;
            } else {
                // StaticLayout gets its own copy of the paint, so builds never share mutable paint
                // state with the base paint.
                measured = buildPx(widthInt, new TextPaint(paint));
            }
            // Stored even on a hit, so repeated measures at one width keep reusing the same
            // layout.
            cachedWidthPx = widthInt;
            cachedLayout = measured;
            int lines = measured.getLineCount();
            // Lines beyond maxLines are excluded from both the width and the height.
            if (maxLines > 0) {
                lines = Math.min(lines, maxLines);
            }
            float maxWidth = 0;
            for (int i = 0; i < lines; i++) {
                maxWidth = Math.max(maxWidth, measured.getLineWidth(i));
            }
            // Empty text reports zero width while keeping the height of its single empty line.
            if (text.length() == 0) {
                maxWidth = 0;
            }
            // Width rounds up to whole pixels; height is the top of the first excluded line, which
            // is the bottom of the last counted one.
            return new float[]{ (float) Math.ceil(maxWidth),
                    measured.getLineTop(lines) };
        }

        /** Takes the cached layout for this width, or builds a new one. */
        StaticLayout layout(float widthPx) {
            int widthInt = widthPx(widthPx);
            // A cached layout is handed out once: the slot is cleared, so a later measure at this
            // width builds a new layout instead of reusing the one the caller now holds.
            if (cachedLayout != null && cachedWidthPx == widthInt) {
                StaticLayout hit = cachedLayout;
                cachedLayout = null;
                cachedWidthPx = -1;
                return hit;
            }
            return buildPx(widthInt, new TextPaint(paint));
        }

        // The layout width in whole pixels, at least 1; NaN means the text's
        // desired width.
        private int widthPx(float widthPx) {
            // The 0.01 slack absorbs float noise: 100.005 gives 100 rather than 101, while 100.5
            // gives 101. Any result below 1 becomes 1.
            return Math.max(Float.isNaN(widthPx)
                    ? (int) Math.ceil(Layout.getDesiredWidth(text, paint))
                    : (int) Math.ceil(widthPx - 0.01f), 1);
        }

        private StaticLayout buildPx(int widthInt, TextPaint source) {
            StaticLayout.Builder builder = StaticLayout.Builder
                    .obtain(text, 0, text.length(), source, widthInt)
                    .setAlignment(align)
                    .setTextDirection(direction)
                    .setIncludePad(false);
            if (justify) {
                builder.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
            // LineBreakConfig needs API 33; on older devices Korean text breaks without the phrase
            // word style.
            if (keepAll && Build.VERSION.SDK_INT >= 33) {
                builder.setLineBreakConfig(new LineBreakConfig.Builder()
                        .setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE)
                        .build());
            }
            // An ellipsis is set only together with a line limit; clip mode limits lines without
            // adding one.
            if (maxLines > 0) {
                builder.setMaxLines(maxLines);
                switch (ellipsize) {
                    case 2:
                        builder.setEllipsize(TextUtils.TruncateAt.START);
                        break;
                    case 3:
                        builder.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                        break;
                    case 4: // clip: no ellipsis.
                        break;
                    default:
                        builder.setEllipsize(TextUtils.TruncateAt.END);
                        break;
                }
            }
            return builder.build();
        }
    }

    // Applies a run's style to measuring and drawing.
    private static final class Run extends MetricAffectingSpan {
        private final Style style;
        private final Typeface typeface;

        Run(Style style) {
            this.style = style;
            // Resolved once per span, so each measure and draw pass reuses this Typeface.
            typeface = style.typeface();
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            style.applyMetrics(paint, typeface);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // The measurement state is applied first, then color and flags, so drawing uses the
            // same font as measuring.
            updateMeasureState(paint);
            paint.setColor(style.color);
            paint.setFlags(style.paintFlags(paint.getFlags()));
        }
    }

    // A hidden range: measured with its style, without its color or
    // decoration. drawLines blanks these ranges out.
    static final class Hidden extends MetricAffectingSpan {
        final Style style;
        final Typeface typeface;

        Hidden(Style style) {
            this.style = style;
            // Resolved once per span, as in Run.
            typeface = style.typeface();
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            style.applyMetrics(paint, typeface);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            updateMeasureState(ds);
        }
    }

    // Takes the width a hidden range measures at and draws nothing.
    static final class BlankSpan extends ReplacementSpan {
        private final Style style;
        private final Typeface typeface;

        BlankSpan(Style style, Typeface typeface) {
            this.style = style;
            this.typeface = typeface;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt metrics) {
            // A copy of the incoming paint, so measuring here leaves the layout's paint unchanged
            // for the text that follows.
            TextPaint blordPaint = new TextPaint(paint);
            style.applyMetrics(blordPaint, typeface);
            // Filling metrics gives the line the hidden text's own ascent and descent.
            if (metrics != null) {
                blordPaint.getFontMetricsInt(metrics);
            }
            // Rounded to an int because ReplacementSpan sizes are whole pixels, so the width can
            // differ from the hidden text's float advance by up to half a pixel.
            return Math.round(blordPaint.measureText(text, start, end));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
        }
    }

    /** A single-line layout drawn at an offset. */
    static final class DrawnLine {
        final StaticLayout layout;
        final float dx;
        final float dy;

        DrawnLine(StaticLayout layout, float dx, float dy) {
            this.layout = layout;
            this.dx = dx;
            this.dy = dy;
        }
    }

    // True when the layout's text contains Hidden spans.
    static boolean hasHidden(Layout layout) {
        // A null layout has no hidden ranges.
        if (layout == null) {
            return false;
        }
        CharSequence text = layout.getText();
        return text instanceof Spanned
                && ((Spanned) text)
                        .getSpans(0, text.length(), Hidden.class).length > 0;
    }

    // For a layout with hidden ranges, builds one single-line layout per
    // drawn line (up to clippedMaxLines when positive) with the hidden
    // ranges blanked out and the ellipsis kept, offset onto the original
    // line. Null when the layout has no hidden ranges.
    static DrawnLine[] drawLines(StaticLayout layout, int clippedMaxLines) {
        // Layouts without hidden ranges return after one span query.
        if (!hasHidden(layout)) {
            return null;
        }
        CharSequence text = layout.getText();
        Spanned spanned = (Spanned) text;
        // A clippedMaxLines of zero or less keeps every line; clipLines() supplies maxLines only
        // in clip mode.
        int drawnLines = layout.getLineCount();
        if (clippedMaxLines > 0) {
            drawnLines = Math.min(drawnLines, clippedMaxLines);
        }
        java.util.List<DrawnLine> prepared = new java.util.ArrayList<>(drawnLines);
        TextPaint paint = layout.getPaint();
        for (int line = 0; line < drawnLines; line++) {
            int start = layout.getLineStart(line);
            // Trailing line terminators are dropped.
            int end = layout.getLineEnd(line);
            while (end > start) {
                char ch = text.charAt(end - 1);
                if (ch != '\n' && ch != '\r') {
                    break;
                }
                end--;
            }
            // Empty lines, including lines holding only a line break, produce no DrawnLine.
            if (end <= start) {
                continue;
            }
            // getEllipsisStart is relative to the line start, so it is shifted to a text offset;
            // the ellipsized range is then clamped to the line end.
            int ellipsisCount = layout.getEllipsisCount(line);
            int ellipsisStart = ellipsisCount > 0
                    ? start + layout.getEllipsisStart(line) : -1;
            int ellipsisEnd = ellipsisCount > 0
                    ? Math.min(end, ellipsisStart + ellipsisCount) : -1;
            SpannableStringBuilder visible = new SpannableStringBuilder();
            boolean hasVisible = false;
            // The ellipsized characters become a single U+2026, so the copy shows the same
            // truncation; the text on each side keeps its spans.
            if (ellipsisCount > 0
                    && ellipsisStart >= start && ellipsisStart <= end) {
                hasVisible |= appendLineSlice(visible, text, spanned, start,
                        ellipsisStart);
                visible.append('\u2026');
                // The ellipsis itself is visible.
                hasVisible = true;
                hasVisible |= appendLineSlice(visible, text, spanned, ellipsisEnd, end);
            } else {
                hasVisible = appendLineSlice(visible, text, spanned, start, end);
            }
            // A line whose text is entirely hidden has nothing to draw and is skipped.
            if (!hasVisible || visible.length() == 0) {
                continue;
            }
            // Wide enough that the copied line never wraps.
            int width = Math.max(layout.getWidth(),
                    (int) Math.ceil(Layout.getDesiredWidth(visible, paint)) + 16);
            // Direction comes from the original line, so bidi ordering matches it.
            boolean rtl = layout.getParagraphDirection(line) < 0;
            TextDirectionHeuristic direction = rtl
                    ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
            StaticLayout unwrapped = StaticLayout.Builder
                    .obtain(visible, 0, visible.length(), paint, Math.max(width, 1))
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setTextDirection(direction)
                    .setIncludePad(false)
                    .setMaxLines(1)
                    .build();
            // Moves the copy so its left edge and baseline land on the original line's: an
            // original left of 40 with a copy left of 0 gives dx 40.
            float dx = layout.getLineLeft(line) - unwrapped.getLineLeft(0);
            float dy = layout.getLineBaseline(line) - unwrapped.getLineBaseline(0);
            prepared.add(new DrawnLine(unwrapped, dx, dy));
        }
        return prepared.toArray(new DrawnLine[0]);
    }

    // Appends text[sliceStart, sliceEnd) with its Run and Placeholder spans,
    // covering hidden ranges (outside placeholders) with BlankSpans. Returns
    // true when part of the slice is not hidden.
    private static boolean appendLineSlice(SpannableStringBuilder visible,
            CharSequence text, Spanned spanned, int sliceStart, int sliceEnd) {
        if (sliceStart >= sliceEnd) {
            return false;
        }
        // Offsets shift by visibleStart - sliceStart because two slices of one line can go into
        // the same builder around the ellipsis.
        int visibleStart = visible.length();
        visible.append(text, sliceStart, sliceEnd);
        // The same Run span objects are reattached, so the copy measures and draws with identical
        // styles.
        for (Run span : spanned.getSpans(sliceStart, sliceEnd, Run.class)) {
            int start = Math.max(sliceStart, spanned.getSpanStart(span));
            int end = Math.min(sliceEnd, spanned.getSpanEnd(span));
            if (end > start) {
                visible.setSpan(span, visibleStart + start - sliceStart,
                        visibleStart + end - sliceStart,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        Placeholder[] placeholders =
                spanned.getSpans(sliceStart, sliceEnd, Placeholder.class);
        // Sorted by start so the blanking loop below carves placeholders out of each hidden range
        // from left to right.
        Arrays.sort(placeholders, (first, second) ->
                spanned.getSpanStart(first) - spanned.getSpanStart(second));
        for (Placeholder span : placeholders) {
            int start = Math.max(sliceStart, spanned.getSpanStart(span));
            int end = Math.min(sliceEnd, spanned.getSpanEnd(span));
            if (end > start) {
                visible.setSpan(span, visibleStart + start - sliceStart,
                        visibleStart + end - sliceStart,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        Hidden[] spans =
                spanned.getSpans(sliceStart, sliceEnd, Hidden.class);
        Arrays.sort(spans, (first, second) ->
                spanned.getSpanStart(first) - spanned.getSpanStart(second));
        boolean sliceHasVisibleRange = false;
        int cursor = sliceStart;
        for (Hidden span : spans) {
            int start = Math.max(sliceStart, spanned.getSpanStart(span));
            int end = Math.min(sliceEnd, spanned.getSpanEnd(span));
            if (end <= start) {
                continue;
            }
            // leafStart walks through the hidden range and each overlapping placeholder splits it:
            // hidden [2,8) with a placeholder at [4,5) gets BlankSpans on [2,4) and [5,8), leaving
            // the placeholder's box in place.
            int leafStart = start;
            for (Placeholder placeholder : placeholders) {
                int placedStart = Math.max(sliceStart,
                        spanned.getSpanStart(placeholder));
                int placedEnd = Math.min(sliceEnd,
                        spanned.getSpanEnd(placeholder));
                if (placedEnd <= leafStart || placedStart >= end) {
                    continue;
                }
                if (placedStart > leafStart) {
                    visible.setSpan(new BlankSpan(span.style, span.typeface),
                            visibleStart + leafStart - sliceStart,
                            visibleStart + placedStart - sliceStart,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                leafStart = Math.max(leafStart, placedEnd);
            }
            if (leafStart < end) {
                visible.setSpan(new BlankSpan(span.style, span.typeface),
                        visibleStart + leafStart - sliceStart,
                        visibleStart + end - sliceStart,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // cursor is the end of the hidden text seen so far, and a gap before a hidden range is
            // visible text. A slice [0,10) hidden over [0,10) ends with cursor 10 and returns
            // false; hidden only over [2,5) it returns true.
            if (start > cursor) {
                sliceHasVisibleRange = true;
                cursor = start;
            }
            if (end > cursor) {
                cursor = end;
            }
        }
        return sliceHasVisibleRange || sliceEnd > cursor;
    }

    // Caret geometry divided by scale: the line count, then per line its
    // start, end, left, top, width, height and RTL flag, followed by the
    // number of grapheme cells and each cell's start, end, left, right and
    // RTL flag. Ellipsized characters get no cells.
    static byte[] carets(Layout layout, float scale) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            // A null layout writes only a zero line count.
            int lines = layout == null ? 0 : layout.getLineCount();
            out.writeInt(lines);
            if (lines == 0) {
                return buffer.toByteArray();
            }
            CharSequence text = layout.getText();
            // One character BreakIterator over the whole text yields grapheme cluster boundaries,
            // so each cell covers a full cluster, such as a letter with its combining marks.
            BreakIterator iter = BreakIterator
                    .getCharacterInstance();
            iter.setText(text.toString());
            for (int line = 0; line < lines; line++) {
                int start = layout.getLineStart(line);
                int end = layout.getLineEnd(line);
                float lineTop = layout.getLineTop(line);
                float lineBottom = layout.getLineBottom(line);
                out.writeInt(start);
                out.writeInt(end);
                out.writeFloat(layout.getLineLeft(line) / scale);
                out.writeFloat(lineTop / scale);
                out.writeFloat(layout.getLineWidth(line) / scale);
                out.writeFloat((lineBottom - lineTop) / scale);
                boolean lineRtl = layout.getParagraphDirection(line) == Layout.DIR_RIGHT_TO_LEFT;
                out.writeByte(lineRtl ? 1 : 0);
                // Cells run from the line start to the offset TextNode.breakStart returns for the
                // line, not to getLineEnd.
                int visibleEnd = TextNode
                        .breakStart(layout, line);
                int ellipsisCount = layout.getEllipsisCount(line);
                int ellipsisStart = ellipsisCount > 0 ? start + layout.getEllipsisStart(line) : -1;
                int ellipsisEnd = ellipsisStart >= 0 ? ellipsisStart + layout.getEllipsisCount(line) : -1;
                List<float[]> cells = new ArrayList<>();
                int prev = start;
                while (prev < visibleEnd) {
                    // A boundary past visibleEnd is clamped, so no cell extends beyond it.
                    int next = iter.following(prev);
                    if (next == BreakIterator.DONE || next > visibleEnd) {
                        next = visibleEnd;
                    }
                    // Clusters that start inside the ellipsized range get no cell, but prev still
                    // advances past them.
                    if (ellipsisStart < 0 || prev < ellipsisStart || prev >= ellipsisEnd) {
                        // The narrowest positive-width span between the
                        // cluster's edges; when none exists, the narrowest
                        // among all its edges.
                        boolean clusterRtl = layout.isRtlCharAt(prev);
                        float[] startEdges = edges(layout, line, prev);
                        float[] endEdges = edges(layout, line, next);
                        // Start and end edges swap roles for RTL clusters, whose start lies on the
                        // right: an LTR cluster from x 10 to 18 gives (10, 18); an RTL cluster
                        // with its start at 30 and end at 22 gives (22, 30).
                        float[] span = clusterRtl
                                ? narrowest(endEdges, startEdges)
                                : narrowest(startEdges, endEdges);
                        if (span == null) {
                            span = narrowest(concat(startEdges, endEdges),
                                    concat(startEdges, endEdges));
                        }
                        if (span != null) {
                            // Offsets travel in the float array and are cast back when written;
                            // floats hold every int up to 16,777,216 exactly.
                            cells.add(new float[]{prev, next, span[0], span[1], clusterRtl ? 1 : 0});
                        }
                    }
                    prev = next;
                }
                out.writeInt(cells.size());
                for (float[] cell : cells) {
                    out.writeInt((int) cell[0]);
                    out.writeInt((int) cell[1]);
                    out.writeFloat(cell[2] / scale);
                    out.writeFloat(cell[3] / scale);
                    out.writeByte((int) cell[4]);
                }
            }
        } catch (IOException impossible) {
            // ByteArrayOutputStream does not throw on write, so this path is not expected to run.
            throw new AssertionError(impossible);
        }
        return buffer.toByteArray();
    }

    // The x where a wrapped line ends: its start position plus its width in
    // the paragraph direction.
    private static float wrappedEndX(Layout layout, int line) {
        float width = layout.getLineWidth(line);
        float paragraphStart = layout.getPrimaryHorizontal(layout.getLineStart(line));
        // An LTR line starting at x 0 with width 120 ends at 120; an RTL line starting at 300 with
        // width 120 ends at 180.
        return layout.getParagraphDirection(line) == Layout.DIR_RIGHT_TO_LEFT
                ? paragraphStart - width : paragraphStart + width;
    }

    // The x positions of an offset: primary and secondary when they differ.
    // The end of a wrapped line uses the wrapped end x.
    private static float[] edges(Layout layout, int line, int boundary) {
        // A non-final line's end offset is also the next line's start, so horizontal queries there
        // report the next line's position; the computed end x is used instead.
        if (boundary == layout.getLineEnd(line) && line < layout.getLineCount() - 1) {
            return new float[]{wrappedEndX(layout, line)};
        }
        float a = layout.getPrimaryHorizontal(boundary);
        float b = layout.getSecondaryHorizontal(boundary);
        // At bidi boundaries the primary and secondary positions differ, and narrowest gets both.
        return a == b ? new float[]{a} : new float[]{a, b};
    }

    // The narrowest (left, right) pair with right > left; null when there
    // is none.
    private static float[] narrowest(float[] lefts, float[] rights) {
        // Only strictly positive widths count; among equal widths the first pair found is kept.
        float[] best = null;
        for (float left : lefts) {
            for (float right : rights) {
                if (right > left
                        && (best == null
                        || right - left < best[1] - best[0])) {
                    best = new float[]{left, right};
                }
            }
        }
        return best;
    }

    private static float[] concat(float[] a, float[] b) {
        float[] out = new float[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // Per-line metrics: UTF-8 start, UTF-8 end, left, top, width, height,
    // ascent, descent, cap height and x-height.
    static float[][] lines(Layout layout) {
        if (layout == null) {
            return new float[0][];
        }
        CharSequence text = layout.getText();
        int lines = layout.getLineCount();
        float[][] out = new float[lines][];
        Rect bounds = new Rect();
        for (int i = 0; i < lines; i++) {
            int cssStart = layout.getLineStart(i);
            int cssEnd = layout.getLineEnd(i);
            // The paint in effect at the line's first character.
            TextPaint paint = new TextPaint(layout.getPaint());
            if (text instanceof Spanned) {
                for (MetricAffectingSpan span : ((Spanned) text)
                        .getSpans(cssStart, Math.min(cssStart + 1, text.length()),
                                MetricAffectingSpan.class)) {
                    // Applying every metric span that touches the first character yields that
                    // character's font, so cap and x heights reflect it.
                    span.updateMeasureState(paint);
                }
            }
            // Measured from the glyph bounds of "H" and "x", in whole pixels since Rect is
            // integer.
            paint.getTextBounds("H", 0, 1, bounds);
            float capHeight = bounds.height();
            paint.getTextBounds("x", 0, 1, bounds);
            float xHeight = bounds.height();
            float top = layout.getLineTop(i);
            // Ascent is negated so both ascent and descent are positive distances from the
            // baseline; offsets become UTF-8 byte counts through TextNode.utf8Length.
            out[i] = new float[]{TextNode.utf8Length(text, cssStart),
                    TextNode.utf8Length(text, cssEnd),
                    layout.getLineLeft(i), top, layout.getLineWidth(i),
                    layout.getLineBottom(i) - top, -layout.getLineAscent(i),
                    layout.getLineDescent(i), capHeight, xHeight};
        }
        return out;
    }

    // (left, top) of each placeholder in text order; NaN for placeholders
    // past the laid-out text or inside an ellipsis.
    static float[] attachments(Layout layout) {
        CharSequence text = layout.getText();
        // Text without spans carries no placeholders.
        if (!(text instanceof Spanned)) {
            return new float[0];
        }
        Spanned spanned = (Spanned) text;
        Placeholder[] placed = spanned.getSpans(0, text.length(), Placeholder.class);
        Arrays.sort(placed, (first, second) ->
                spanned.getSpanStart(first) - spanned.getSpanStart(second));
        // Two floats per placeholder: x, then y.
        float[] coordinates = new float[2 * placed.length];
        int lineCount = layout.getLineCount();
        for (int i = 0; i < placed.length; i++) {
            Placeholder object = placed[i];
            int cssStart = spanned.getSpanStart(object);
            int line = layout.getLineForOffset(cssStart);
            // A placeholder at or past the last line's end was cut off by the line limit.
            boolean visible = lineCount > 0
                    && cssStart < layout.getLineEnd(lineCount - 1);
            // On an ellipsized line, only placeholders before the ellipsis start are visible.
            if (visible && layout.getEllipsisCount(line) > 0) {
                visible = cssStart < layout.getLineStart(line)
                        + layout.getEllipsisStart(line);
            }
            if (!visible) {
                coordinates[2 * i] = Float.NaN;
                coordinates[2 * i + 1] = Float.NaN;
                continue;
            }
            // In RTL text the box extends left of the offset's position.
            float left = layout.getPrimaryHorizontal(cssStart);
            if (layout.isRtlCharAt(cssStart)) {
                left -= object.width;
            }
            coordinates[2 * i] = left;
            // y is the box top: the baseline minus the ascent getSize last stored, so the layout
            // must have measured the placeholder before this is read.
            coordinates[2 * i + 1] =
                    layout.getLineBaseline(line) - object.ascent;
        }
        return coordinates;
    }

    /**
     * A fixed-size inline box. Its ascent above the baseline depends on the
     * alignment and the surrounding font, and the line grows to fit it.
     */
    static final class Placeholder extends ReplacementSpan {
        final int width;
        final int height;
        final int align;
        final int descent;
        // Height above the baseline, resolved on each measure.
        int ascent;

        Placeholder(int width, int height, int align, int descent) {
            this.width = width;
            this.height = height;
            this.align = align;
            this.descent = descent;
            // Default for baseline alignment; getSize recomputes it for the font in effect.
            this.ascent = height - descent;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt metrics) {
            // With a 20 px box of descent 4 in a font with ascent -16 and descent 5: align 2 gives
            // ascent 16 (top on the font's ascent), align 3 gives 15 (bottom 5 below the
            // baseline), align 1 gives 16 from the box's own descent.
            Paint.FontMetrics font = paint.getFontMetrics();
            switch (align) {
                case 2: // top at the font's ascent.
                    ascent = Math.round(-font.ascent);
                    break;
                case 3: // bottom at the font's descent.
                    ascent = Math.round(height - font.descent);
                    break;
                case 4: { // centered on half the x-height.
                    Rect bounds = new Rect();
                    paint.getTextBounds("x", 0, 1, bounds);
                    // bounds.top is negative, above the baseline: a 20 px box with an x top of -10
                    // gets ascent 15, putting its center 5 px above the baseline, at half the
                    // x-height.
                    ascent = Math.round((height - bounds.top) / 2f);
                    break;
                }
                case 1:
                default:
                    ascent = height - descent;
                    break;
            }
            if (metrics != null) {
                // Grow the font's metrics to fit the box.
                Paint.FontMetricsInt natural = paint.getFontMetricsInt();
                // The line only grows: ascent takes the taller of the font and the box above the
                // baseline, descent the deeper below it, and a negative box ascent counts as 0.
                metrics.ascent = Math.min(natural.ascent, -Math.max(0, ascent));
                metrics.top = Math.min(natural.top, metrics.ascent);
                metrics.descent = Math.max(natural.descent, height - ascent);
                metrics.bottom = Math.max(natural.bottom, metrics.descent);
                metrics.leading = natural.leading;
            }
            // The advance is the box's fixed width, whatever character it replaces.
            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            // Nothing: the box's content is painted elsewhere.
        }
    }

    // A span background: color, corner radius and vertical extent relative
    // to the baseline. The radius is capped at half the height.
    static final class Background {
        final int color;
        final float radius;
        final float top;
        final float bottom;

        Background(int color, float radius, float top, float bottom) {
            this.color = color;
            // Top -20 and bottom 5 (height 25) with radius 30 give 12.5; a negative radius gives
            // 0.
            this.radius = Math.max(0.0F, Math.min(radius, (bottom - top) / 2.0F));
            this.top = top;
            this.bottom = bottom;
        }
    }

    /** Maps UTF-8 byte offsets to UTF-16 indices, scanning forward from the last lookup. */
    private static final class Utf8 {
        private final String text;
        private int index;
        private int bytes;

        Utf8(String text) {
            this.text = text;
        }

        /**
         * For "aé€", index(3) passes "a" (1 byte) and "é" (2) and returns 2. A target inside a
         * multi-byte character returns the index after it; a target below the last position
         * restarts from 0.
         */
        int index(int target) {
            if (target < bytes) {
                bytes = 0;
                index = 0;
            }
            while (index < text.length() && bytes < target) {
                int codePoint = text.codePointAt(index);
                bytes += codePoint < 0x80 ? 1
                        : codePoint < 0x800 ? 2
                        : codePoint < 0x10000 ? 3 : 4;
                // A surrogate pair advances two UTF-16 units for one 4-byte code point.
                index += Character.charCount(codePoint);
            }
            return index;
        }
    }

    // Fixed line height: the difference from the font height is split
    // between ascent and descent.
    static final class LineHeight implements LineHeightSpan {
        final int height;

        LineHeight(int height) {
            this.height = height;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end,
                int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            // A 30 px height over a 25 px font (ascent -20, descent 5) gives extra 5, ascent -22
            // and descent 8. A negative extra shrinks the line the same way, with integer division
            // rounding toward zero.
            int extra = height - (fm.descent - fm.ascent);
            fm.ascent -= extra / 2;
            fm.descent += extra - extra / 2;
            // top and bottom follow the new ascent and descent, so the font's extra top and bottom
            // cannot enlarge the line.
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
    }

    /** Converts an RGBA int to Android ARGB. */
    static int argb(int rgba) {
        // Rotates the low alpha byte to the top: 0x11223344 becomes 0x44112233.
        return (rgba >>> 8) | (rgba << 24);
    }
}
