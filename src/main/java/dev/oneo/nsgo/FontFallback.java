/*
 * Turns a CSS font-family string into an ordered font plan, and reads family names from sfnt font
 * data or TrueType collections. parse splits the list into Entry values and maps generic keywords
 * to canonical names. plan then resolves each entry through a caller-supplied Lookup and builds a
 * Plan: a capped, duplicate-free list of families plus one system fallback keyword. The two
 * readFamilyNames variants find the 'name' table in a ByteBuffer or a file and hand its bytes to
 * parseNameTable, which yields the preferred family and then the legacy family. All members are
 * static, and no state is shared between calls.
 */
package dev.oneo.nsgo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Parsing and ordering helpers for CSS font-family fallback stacks.
final class FontFallback {

    /**
     * Canonical generic names: genericName returns them, genericCandidates switches on them, and
     * plan falls back to SANS_SERIF.
     */
    static final String SANS_SERIF = "sans-serif";
    static final String SERIF = "serif";
    static final String MONOSPACE = "monospace";
    static final String CURSIVE = "cursive";
    static final String FANTASY = "fantasy";

    // 'ttcf' header tag of a TrueType collection
    private static final int TTC_MAGIC = 0x74746366;
    // 'name' table tag
    private static final int NAME_TABLE_TAG = 0x6E616D65;

    /**
     * name holds a canonical generic when generic is true; otherwise it holds the trimmed family
     * name as written, without its quotes.
     */
    static final class Entry {
        final String name;
        final boolean generic;

        Entry(String name, boolean generic) {
            this.name = name;
            this.generic = generic;
        }
    }

    /**
     * Callbacks used by plan; the three family methods return null for "not available", and
     * isSystemAlias decides whether an unresolved concrete name survives as a keyword.
     */
    interface Lookup<F> {
        F appFamily(String name);
        F systemFamily(String name);
        F genericFamily(String canonicalGeneric);
        boolean isSystemAlias(String name);
    }

    /**
     * After plan, custom is ordered, duplicate-free and at most max long, and systemFallback is
     * never null.
     */
    static final class Plan<F> {
        final List<F> custom;
        final String systemFallback;

        Plan(List<F> custom, String systemFallback) {
            this.custom = custom;
            this.systemFallback = systemFallback;
        }
    }

    /**
     * As built by plan, exactly one of custom and generic is non-null.
     */
    private static final class Kept<F> {
        final F custom;
        final String generic;

        Kept(F custom, String generic) {
            this.custom = custom;
            this.generic = generic;
        }
    }

    private FontFallback() {}

    // Parses a CSS font-family list ("Roboto, sans-serif, 'Noto Sans CJK SC'") into entries. Unquoted generic
    // keywords become Entry(canonicalGeneric, true); quoted names and all other names are kept as
    // Entry(name, false) and resolved in plan().
    static List<Entry> parse(String list) {
        List<Entry> out = new ArrayList<>();
        if (list == null) return out;
        int n = list.length(), i = 0;
        while (i < n) {
            while (i < n && Character.isWhitespace(list.charAt(i))) i++;
            if (i >= n) break;
            char c = list.charAt(i);
            String name;
            // Only a leading quote starts a quoted name; a quote inside an unquoted name stays
            // part of that name.
            boolean quoted = c == '"' || c == '\'';
            if (quoted) {
                int end = list.indexOf(c, i + 1);
                if (end < 0) {
                    name = list.substring(i + 1).trim();
                    i = n;
                } else {
                    name = list.substring(i + 1, end).trim();
                    // Text between the closing quote and the next comma is skipped, so "'A' x, B"
                    // yields A and B.
                    int comma = list.indexOf(',', end + 1);
                    i = comma < 0 ? n : comma + 1;
                }
            } else {
                int comma = list.indexOf(',', i);
                if (comma < 0) {
                    name = list.substring(i).trim();
                    i = n;
                } else {
                    name = list.substring(i, comma).trim();
                    i = comma + 1;
                }
            }
            // Empty segments such as ", ," or "''" add no entry.
            if (name.isEmpty()) continue;
            // Quoted keywords stay concrete, so "'serif'" becomes Entry("serif", false) and is
            // resolved as an ordinary family name.
            String generic = quoted ? null : genericName(name);
            if (generic != null) out.add(new Entry(generic, true));
            else out.add(new Entry(name, false));
        }
        return out;
    }

    // Maps a CSS generic or system-ui style keyword (case-insensitive) to its canonical generic family,
    // or null when the name is not such a keyword.
    static String genericName(String name) {
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        switch (name.toLowerCase(Locale.ROOT)) {
            case "sans-serif": case "system-ui": case "ui-sans-serif":
            case "-apple-system": case "blinkmacsystemfont": case "ui-rounded":
                return SANS_SERIF;
            case "serif": case "ui-serif":
                return SERIF;
            case "monospace": case "ui-monospace":
                return MONOSPACE;
            case "cursive":
                return CURSIVE;
            case "fantasy":
                return FANTASY;
            default:
                return null;
        }
    }

    // Concrete family names to try for a canonical generic family; empty for null or unknown generics.
    static String[] genericCandidates(String generic) {
        if (generic == null) return new String[0];
        // Matches only the exact canonical lowercase constants; the result of genericName is
        // already in that form.
        switch (generic) {
            case SANS_SERIF:
                return new String[]{"Roboto", "Noto Sans", "Droid Sans"};
            case SERIF:
                return new String[]{"Noto Serif", "Droid Serif", "Roboto Serif"};
            case MONOSPACE:
                return new String[]{"Droid Sans Mono", "Roboto Mono", "Cutive Mono", "Noto Sans Mono"};
            case CURSIVE:
                return new String[]{"Dancing Script", "Carrois Gothic SC"};
            case FANTASY:
                return new String[]{"Noto Serif", "Roboto"};
            default:
                return new String[0];
        }
    }

    // Orders the fallback stack
    // - a concrete name resolves to an app-bundled family first, else to a system family
    // - a concrete name with no family is kept as a keyword only if it is a system alias, else dropped
    // - keywords before the last position add their resolvable generic family to the custom list
    // - the first unresolved keyword, or the last one, becomes the system fallback (sans-serif by default)
    // - the custom list holds at most max distinct families
    static <F> Plan<F> plan(List<Entry> entries, int max, Lookup<F> lookup) {
        // First pass: keywords pass through, concrete names become families, and unresolvable
        // non-alias names vanish before positions are judged.
        List<Kept<F>> kept = new ArrayList<>();
        for (Entry e : entries) {
            if (e.generic) {
                kept.add(new Kept<>(null, e.name));
                continue;
            }
            F f = lookup.appFamily(e.name);
            if (f == null) f = lookup.systemFamily(e.name);
            if (f != null) kept.add(new Kept<>(f, null));
            else if (lookup.isSystemAlias(e.name)) kept.add(new Kept<>(null, e.name));
            // else absent concrete family: drop it.
        }
        List<F> custom = new ArrayList<>();
        String systemFallback = null;
        // A negative max acts as zero, which leaves custom empty while a fallback is still chosen.
        int cap = Math.max(0, max);
        for (int i = 0; i < kept.size(); i++) {
            Kept<F> k = kept.get(i);
            if (k.custom != null) {
                addUnique(custom, k.custom, cap);
                continue;
            }
            // The last kept keyword is never resolved to a family. For [Roboto, serif, monospace],
            // Roboto and serif's family (if any) are added, and monospace becomes the fallback.
            if (i == kept.size() - 1) {
                if (systemFallback == null) systemFallback = k.generic;
                continue;
            }
            // A keyword with no family fixes the fallback only the first time; later keywords can
            // still add their families.
            F family = lookup.genericFamily(k.generic);
            if (family != null) addUnique(custom, family, cap);
            else if (systemFallback == null) systemFallback = k.generic;
        }
        // For example, a single unknown name that is not an alias leaves kept empty, so the plan
        // is empty custom with sans-serif.
        if (systemFallback == null) systemFallback = SANS_SERIF;
        return new Plan<>(custom, systemFallback);
    }

    private static <F> void addUnique(List<F> list, F f, int cap) {
        // The cap is checked first, so once the list is full, later distinct families are dropped
        // silently.
        if (list.size() >= cap) return;
        for (F e : list) if (e == f || e.equals(f)) return;
        list.add(f);
    }

    // Reads the family name(s) of a raw sfnt font, or of the ttcIndex-th font of a TrueType collection. Returns
    // the typographic / preferred family first (name record id 16) followed by the legacy family (id 1) when it
    // differs.
    static List<String> readFamilyNames(ByteBuffer data, int ttcIndex) {
        List<String> out = new ArrayList<>(2);
        // 12 bytes cover both the sfnt offset-table header and the TTC tag, version and font
        // count.
        if (data == null || data.limit() < 12) return out;
        int sfntOffset = 0;
        // TTC layout: the font count is at 8 and a table of 4-byte sfnt offsets starts at 12.
        if (getInt(data, 0) == TTC_MAGIC) {
            if (ttcIndex < 0 || data.limit() < 12) return out;
            int count = getInt(data, 8);
            // Long arithmetic keeps a large ttcIndex from overflowing past the bounds check.
            if (ttcIndex >= count || 12L + (long) ttcIndex * 4 + 4 > data.limit()) return out;
            // A signed read makes offsets of 2^31 or more negative, and the check below rejects
            // them.
            sfntOffset = getInt(data, 12 + ttcIndex * 4);
        }
        if (sfntOffset < 0 || sfntOffset + 12L > data.limit()) return out;
        // numTables sits at offset 4 of the sfnt header; directory records of 16 bytes (tag,
        // checksum, offset, length) follow the 12-byte header.
        int numTables = getU16(data, sfntOffset + 4);
        if (sfntOffset + 12L + (long) numTables * 16 > data.limit()) return out;
        int nameOffset = -1, nameLength = 0;
        for (int i = 0; i < numTables; i++) {
            int r = sfntOffset + 12 + i * 16;
            if (getInt(data, r) == NAME_TABLE_TAG) {
                // Table offsets are absolute from the start of the data, not relative to
                // sfntOffset.
                nameOffset = getInt(data, r + 8);
                nameLength = getInt(data, r + 12);
                break;
            }
        }
        // A negative signed length fails the check for at least 6 bytes, the size of the
        // name-table header.
        if (nameOffset < 0 || nameLength < 6 || (long) nameOffset + nameLength > data.limit()) return out;
        byte[] table = new byte[nameLength];
        // A duplicate is used so the caller's buffer position stays unchanged.
        ByteBuffer dup = data.duplicate();
        dup.position(nameOffset);
        dup.get(table);
        parseNameTable(table, out);
        return out;
    }

    // Streaming variant that reads only the header, the table directory and the `name` table (at most 1 MiB)
    // straight from the file, instead of materialising the whole font into a ByteBuffer.
    static List<String> readFamilyNames(File file, int ttcIndex) {
        List<String> out = new ArrayList<>(2);
        if (file == null || !file.isFile()) return out;
        // Any IOException ends the read with an empty list, because out is only filled by the
        // final parseNameTable call.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long len = raf.length();
            if (len < 12) return out;
            long sfntOffset = 0;
            // After reading the tag, the file pointer is at 4, so skipping 4 bytes lands on the
            // font count at 8.
            if (raf.readInt() == TTC_MAGIC) {
                if (ttcIndex < 0) return out;
                raf.skipBytes(4); // version
                int count = raf.readInt();
                if (ttcIndex >= count || 12L + (long) ttcIndex * 4 + 4 > len) return out;
                raf.seek(12L + (long) ttcIndex * 4);
                // Unlike the ByteBuffer variant, the offset is masked to an unsigned long.
                sfntOffset = raf.readInt() & 0xFFFFFFFFL;
            }
            if (sfntOffset + 12L > len) return out;
            raf.seek(sfntOffset + 4);
            int numTables = raf.readUnsignedShort();
            if (sfntOffset + 12L + (long) numTables * 16 > len) return out;
            // numTables is at most 65535, so the directory buffer stays just under 1 MiB.
            byte[] dir = new byte[numTables * 16];
            raf.seek(sfntOffset + 12);
            raf.readFully(dir);
            long nameOffset = -1L;
            int nameLength = 0;
            for (int i = 0; i < numTables; i++) {
                int r = i * 16;
                if (readInt(dir, r) == NAME_TABLE_TAG) {
                    // The offset is unsigned, but nameLength is not masked, so lengths of 2^31 or
                    // more turn negative and are rejected below.
                    nameOffset = readInt(dir, r + 8) & 0xFFFFFFFFL;
                    nameLength = readInt(dir, r + 12);
                    break;
                }
            }
            if (nameOffset < 0 || nameLength < 6 || nameLength > (1 << 20) || nameOffset + nameLength > len) return out;
            byte[] table = new byte[nameLength];
            raf.seek(nameOffset);
            raf.readFully(table);
            parseNameTable(table, out);
        } catch (IOException ignored) {
        }
        return out;
    }

    // Parses the best family names from a 'name' table into out: a typographic / preferred name (record id 16)
    // then the legacy family (id 1), each preferring English records.
    private static void parseNameTable(byte[] table, List<String> out) {
        if (table.length < 6) return;
        // Header fields: format at 0, record count at 2 and string storage offset at 4, followed
        // by 12-byte records.
        int count = readU16(table, 2), stringOffset = readU16(table, 4);
        if (6 + (long) count * 12 > table.length || stringOffset > table.length) return;
        String bestPref = null, bestPrefAny = null, bestFamily = null, bestFamilyAny = null;
        for (int i = 0; i < count; i++) {
            int r = 6 + i * 12;
            int platform = readU16(table, r), encoding = readU16(table, r + 2), language = readU16(table, r + 4);
            int nameId = readU16(table, r + 6), length = readU16(table, r + 8), offset = readU16(table, r + 10);
            if (nameId != 1 && nameId != 16) continue;
            // String offsets are relative to stringOffset; records that run past the table are
            // skipped rather than ending the parse.
            if (length <= 0 || stringOffset + offset + length > table.length) continue;
            String value = decodeName(table, stringOffset + offset, length, platform, encoding);
            if (value == null || value.isEmpty()) continue;
            // Windows records with language 0x0409, Mac records with language 0, and every
            // Unicode-platform record count as English.
            boolean englishLang = (platform == 3 && language == 0x0409) || (platform == 1 && language == 0) || (platform == 0);
            if (nameId == 16) {
                // The first English record fills bestPref; any other record, including a second
                // English one, fills bestPrefAny only if it is still empty.
                if (englishLang && bestPref == null) bestPref = value;
                else if (bestPrefAny == null) bestPrefAny = value;
            } else {
                if (englishLang && bestFamily == null) bestFamily = value;
                else if (bestFamilyAny == null) bestFamilyAny = value;
            }
        }
        String pref = bestPref != null ? bestPref : bestPrefAny;
        String family = bestFamily != null ? bestFamily : bestFamilyAny;
        if (pref != null) out.add(pref);
        // The legacy name is dropped when it equals the preferred one ignoring case, so "Noto
        // Sans" and "noto sans" yield one entry.
        if (family != null && (pref == null || !family.equalsIgnoreCase(pref))) out.add(family);
    }

    private static String decodeName(byte[] table, int offset, int length, int platform, int encoding) {
        // Windows encodings 1 and 10 and the Unicode platform are read as UTF-16BE, Mac encoding 0
        // is read byte-per-char as ISO-8859-1, and anything else returns null so the record is
        // skipped.
        if ((platform == 3 && (encoding == 1 || encoding == 10)) || platform == 0) {
            return new String(table, offset, length, StandardCharsets.UTF_16BE).trim();
        }
        if (platform == 1 && encoding == 0) {
            return new String(table, offset, length, StandardCharsets.ISO_8859_1).trim();
        }
        return null;
    }

    /**
     * Absolute big-endian reads that leave the buffer position unchanged; callers bound-check
     * offsets first.
     */
    private static int getInt(ByteBuffer b, int off) {
        return ((b.get(off) & 0xFF) << 24) | ((b.get(off + 1) & 0xFF) << 16)
                | ((b.get(off + 2) & 0xFF) << 8) | (b.get(off + 3) & 0xFF);
    }

    private static int getU16(ByteBuffer b, int off) {
        return ((b.get(off) & 0xFF) << 8) | (b.get(off + 1) & 0xFF);
    }

    /**
     * Big-endian read from a byte array, used on the file directory and name-table bytes.
     */
    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static int readU16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }
}
