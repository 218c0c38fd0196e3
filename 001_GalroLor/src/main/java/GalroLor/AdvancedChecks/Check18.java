package GalroLor.AdvancedChecks;

import lombok.experimental.UtilityClass;

/**
 * Degenerate Character Patterns (Non-Linguistic Filler Usernames)
 *
 * <p>DESCRIPTION:<br>
 * This check detects usernames that contain no linguistic structure and instead
 * rely on repeated characters, symbols, digits, or underscore padding.</p>
 *
 * <p>Heuristic detections include:</p>
 * <ul>
 *     <li><b>Single-character repetition</b> (e.g., {@code _____}, {@code aaaa})</li>
 *     <li><b>No alphabetic characters</b> (only symbols or numbers)</li>
 *     <li>Two or more leading or trailing underscores</li>
 * </ul>
 */
@UtilityClass
@SuppressWarnings("unused")
public final class Check18 {

    /**
     * Analyzes a username for degenerate filler patterns.
     *
     * @param name Username to evaluate
     * @return Risk score for Check18
     */
    public static int scoreDegeneratePattern(final String name) {
        if (name == null) return 0;

        final int len = name.length();
        // An empty name scores 0.
        if (len == 0) return 0;

        // 1. All characters identical → "aaaaa", "_____", "1111"
        final char c0 = name.charAt(0);

        boolean allSame = true;
        for (int i = 1; i < len; i++) {
            if (name.charAt(i) != c0) {
                allSame = false;
                break;
            }
        }

        // One- and two-character identical names fall through to the later rules.
        if (allSame && len >= 3) {
            return 60;
        }

        // 2. No letters but has symbols/digits → weird filler
        boolean hasLetter = false;
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                hasLetter = true;
                break;
            }
        }
        // Also catches "__" and two-digit names that the repeat rule let through.
        if (!hasLetter) return 50;

        // 3. Underscore padding, from left side
        int i = 0;
        while (i < len && name.charAt(i) == '_') i++;

        // from right side
        int j = 0;
        while (j < len && name.charAt(len - 1 - j) == '_') j++;

        // two or more underscores on either side
        if (i >= 2 || j >= 2) return 25;

        return 0;
    }
}
