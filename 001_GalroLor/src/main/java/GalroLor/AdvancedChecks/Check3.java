package GalroLor.AdvancedChecks;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 3: Lowercase suffix repeating the start of the name.
 *
 * Detects names of 6+ characters ending in a run of 3+ lowercase letters
 * (that is not the whole name) where that run repeats the first characters of the name,
 * letter by letter. An uppercase letter at the start matches its lowercase form in the suffix.
 *   e.g. "Abc_abc" -> suffix "abc" repeats "Abc"
 */
@UtilityClass
public final class Check3 {

    public static int scoreLowercaseRepeatPattern(final String name) {
        if (name == null) return 0;

        final int len = name.length();
        if (len < 6) return 0;

        // 1. Detect trailing lowercase suffix
        int i = len - 1;
        // Scans back over trailing ASCII lowercase letters only.
        while (i >= 0) {
            char c = name.charAt(i);
            if (c < 'a' || c > 'z') break;
            i--;
        }

        // suffix invalid if none or entire string lowercase
        if (i == len - 1 || i == -1) return 0;

        int suffixStart = i + 1;
        int suffixLen = len - suffixStart;

        // A suffix of 3+ letters is required; a suffix cannot cover the whole name, so it starts
        // at index 1 or later.
        if (suffixLen < 3) return 0;

        // 2. The start of the name must repeat letter-by-letter in the suffix
        for (int j = 0; j < suffixLen; j++) {
            char startChar = name.charAt(j);
            char suffixChar = name.charAt(suffixStart + j);

            if (startChar != suffixChar) {
                // allow match like "A" vs "a"
                if (startChar >= 'A' && startChar <= 'Z' &&
                        suffixChar == (char)(startChar + 32)) {
                    continue; // valid upper/lower match
                }
                return 0; // pattern break
            }
        }

        return 15; // suspicious duplication detected
    }

}
