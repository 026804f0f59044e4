/*
 * Builds an accessibility description for a node from a numeric role code and state flags, using a
 * caller-supplied array of localized spoken words looked up by fixed index. describe picks a
 * widget class name, a role-description word and heading/checkable flags from the role, then joins
 * the state words into one string through appendState. spokenWord is the single guarded lookup
 * every other method goes through, so a short or null words array yields null text or the default
 * separator instead of throwing.
 */
package dev.oneo.nsgo;

final class Accessibility {
    /**
     * Immutable result of describe; className, roleDescription and stateDescription may each be
     * null when the role or state supplied nothing to say.
     */
    static final class Description {
        final String className;
        final String roleDescription;
        final boolean heading;
        final boolean checkable;
        final boolean checked;
        final String stateDescription;

        Description(String className, String roleDescription, boolean heading,
                boolean checkable, boolean checked, String stateDescription) {
            this.className = className;
            this.roleDescription = roleDescription;
            this.heading = heading;
            this.checkable = checkable;
            this.checked = checked;
            this.stateDescription = stateDescription;
        }
    }

    private Accessibility() {
    }

    /**
     * Returns null rather than throwing for a null array, an out-of-range index (including the -1
     * that describe uses for no label) or a null or empty entry, so callers can treat any missing
     * word as absent.
     */
    static String spokenWord(String[] words, int index) {
        if (words == null || index < 0 || index >= words.length) {
            return null;
        }
        String word = words[index];
        return word == null || word.isEmpty() ? null : word;
    }

    /**
     * Skips null or empty values, so a missing word never leaves a stray separator; from the
     * second value on, the separator is words[16], or ", " when that entry is missing. Example:
     * appending "A" then "B" with no entry 16 gives "A, B".
     */
    static void appendState(StringBuilder state, String value, String[] words) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (state.length() > 0) {
            String separator = spokenWord(words, 16);
            state.append(separator != null ? separator : ", ");
        }
        state.append(value);
    }

    /**
     * Replaces every "{level}" placeholder in the chosen word with the decimal level; with level 2
     * and the word "x {level}" the result is "x 2". Returns null when the word is missing.
     */
    static String spokenLevel(String[] words, int labelIndex, int level) {
        String value = spokenWord(words, labelIndex);
        return value != null ? value.replace("{level}", Integer.toString(level)) : null;
    }

    /**
     * value is only compared against valueText, and words must follow the fixed index layout used
     * below.
     */
    static Description describe(
            int role, boolean text, String value, boolean enabled, boolean on,
            boolean mixed, boolean disabled, boolean expandable, boolean expanded,
            int level, String valueText, String[] words) {
        // Defaults are no class name, no label (-1 makes spokenWord return null), not a heading
        // and not checkable; role codes without a case, such as 21 or 37, keep all of them.
        String className = null;
        int label = -1;
        boolean heading = false;
        boolean checkable = false;

        // Maps the role code to a widget class and an index into the spoken words.
        switch (role) {
            case 1:
                className = "android.widget.Button";
                break;
            case 2:
                label = 0;
                break;
            case 3:
                heading = true;
                break;
            case 4:
                className = "android.widget.ImageView";
                break;
            case 5:
                className = "android.widget.CheckBox";
                checkable = true;
                break;
            case 6:
                className = "android.widget.Switch";
                checkable = true;
                break;
            case 7:
                className = "android.widget.RadioButton";
                checkable = true;
                break;
            case 8:
                label = 1;
                break;
            case 9:
                className = "android.widget.TextView";
                break;
            case 10:
                className = "android.widget.EditText";
                break;
            case 11:
                className = "android.widget.RadioGroup";
                break;
            case 12:
                className = "android.widget.TabWidget";
                break;
            case 13:
                label = 4;
                break;
            case 14:
                label = 5;
                break;
            case 15:
                label = 6;
                break;
            case 16:
                label = 7;
                break;
            case 17:
                className = "android.widget.SeekBar";
                break;
            case 18:
                className = "android.widget.ProgressBar";
                break;
            case 19:
                label = 8;
                break;
            case 20:
                label = 9;
                break;
            case 22:
                label = 10;
                break;
            case 23:
                label = 11;
                heading = true;
                break;
            case 24:
                label = 12;
                break;
            case 25:
                label = 20;
                break;
            case 26:
                label = 21;
                break;
            case 27:
                label = 23;
                break;
            case 28:
                label = 24;
                break;
            case 29:
                label = 25;
                break;
            case 30:
                label = 26;
                break;
            case 31:
                label = 27;
                break;
            case 32:
                label = 28;
                break;
            case 33:
                className = "android.widget.CheckBox";
                label = 5;
                checkable = true;
                break;
            case 34:
                className = "android.widget.RadioButton";
                label = 5;
                checkable = true;
                break;
            case 35:
                // For roles 35 and 36 the EditText class is given only when text is set; otherwise
                // className stays null while the label still applies.
                if (text) {
                    className = "android.widget.EditText";
                }
                label = 17;
                break;
            case 36:
                if (text) {
                    className = "android.widget.EditText";
                }
                label = 22;
                break;
            case 38:
                label = 3;
                break;
            case 39:
                className = "android.widget.EditText";
                label = 2;
                break;
            default:
                break;
        }

        // Role 3 with a positive level takes its role description from the level template at index
        // 18; role 3 sets no label, so with level 0 it gets spokenWord(words, -1), which is null.
        String roleDescription = role == 3 && level > 0
                ? spokenLevel(words, 18, level) : spokenWord(words, label);

        StringBuilder state = new StringBuilder();
        boolean checked = checkable && enabled && on;
        if (checkable && on) {
            appendState(state, spokenWord(words, 13), words);
        }
        if (mixed) {
            appendState(state, spokenWord(words, 29), words);
        }
        // The level goes into the state only when it was not already spoken as the role
        // description, so role 3 never repeats it; other roles use template 19.
        if (level > 0 && role != 3) {
            appendState(state, spokenLevel(words, 19, level), words);
        }
        if (expandable) {
            // Expandable nodes announce one of two words: index 14 when expanded, 15 when
            // collapsed.
            appendState(state, spokenWord(words, expanded ? 14 : 15), words);
        }
        if (disabled) {
            appendState(state, spokenWord(words, 30), words);
        }
        // valueText is appended last and skipped when it equals value, so the same text is not
        // announced twice.
        if (valueText != null && !valueText.isEmpty() && !valueText.equals(value)) {
            appendState(state, valueText, words);
        }
        // An empty state becomes null so callers can tell nothing to say from an empty string.
        return new Description(className, roleDescription, heading, checkable, checked,
                state.length() > 0 ? state.toString() : null);
    }
}
