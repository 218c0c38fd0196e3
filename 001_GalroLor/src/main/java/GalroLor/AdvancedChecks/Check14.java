package GalroLor.AdvancedChecks;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 14: Synthetic Pattern Detection (6+ chars)
 * <p>
 * This check detects usernames that follow typical generated patterns:
 * - Perfect two-character repeating sequences (AIAIAIAI)
 * - Strongly alternating vowel-consonant sequences (more than 80% of positions switch)
 */

@UtilityClass
@SuppressWarnings("unused")
public final class Check14 {

    public static boolean looksSyntheticPattern(final CharSequence s) {
        final int len = s.length();
        // Needs 6+ characters; also guarantees charAt(1) in isRepeating is valid.
        if (len < 6) return false;

        // 1: perfect two-character repeat
        if (isRepeating(s, len)) return true;

        // 2: detect alternating consonant-vowel style
        int alternating = 0;

        for (int i = 1; i < len; i++) {
            boolean v0 = isVowel(s.charAt(i - 1));
            boolean v1 = isVowel(s.charAt(i));
            // Any non-vowel, including digits and symbols, counts as the consonant side.
            if (v0 != v1) alternating++;
        }

        // If more than 80% of the length alternates C-V-C-V → synthetic
        return alternating * 10 > len * 8;
    }

    private static boolean isRepeating(final CharSequence s, final int len) {
        // compare directly without substring allocation
        char c0 = s.charAt(0);
        char c1 = s.charAt(1);

        for (int i = 2; i < len; i++) {
            // Even positions must equal the first char and odd ones the second; "aaaaaa" also
            // counts as repeating.
            char target = (i % 2 == 0) ? c0 : c1;
            if (s.charAt(i) != target) {
                return false;
            }
        }
        return true;
    }

    private static boolean isVowel(final char c) {
        return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' ||
               c == 'A' || c == 'E' || c == 'I' || c == 'O' || c == 'U';
    }
}
