package GalroLor.AdvancedChecks;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 12: Anomalous Capitalization Pattern
 * <p>
 * This check detects unusual capitalization patterns that may indicate synthetically
 * generated or bot-created usernames, such as "tHis".
 *
 * Flagged patterns:
 * - Three or more uppercase letters in a row
 * - Uppercase letters at least as many as lowercase letters (with 4+ letters)
 * - Many transitions between uppercase and lowercase
 *
 */
@UtilityClass
public final class Check12 {

    /**
     * Detects anomalous capitalization patterns within a username
     *
     * @param username Username to check
     * @return true if the capitalization is anomalous
     */
    public static boolean hasCapitalizationAnomaly(
            final String username) {
        if (username == null) return false;

        final int len = username.length();
        // Names under 3 characters are never flagged.
        if (len < 3) return false;

        int uppers = 0;
        int lowers = 0;
        int contiguousUpper = 0;
        // Counts case changes between adjacent letters only; a digit or symbol between them breaks
        // the chain.
        int alnumSwitches = 0;
        boolean prevUpper = false;
        boolean prevWasAlnum = false;

        for (int i = 0; i < len; i++) {
            final char c = username.charAt(i);
            final boolean isUpper = c >= 'A' && c <= 'Z';
            final boolean isLower = c >= 'a' && c <= 'z';

            if (isUpper) {
                uppers++;
                contiguousUpper++;

                // Returns immediately; later rules are not evaluated.
                if (contiguousUpper >= 3) return true; // hard flag: 3+ uppers in a row

                if (prevWasAlnum && !prevUpper) alnumSwitches++; // lower->upper

                prevUpper = true;
                prevWasAlnum = true;

            } else if (isLower) {
                lowers++;
                contiguousUpper = 0;

                if (prevWasAlnum && prevUpper) alnumSwitches++; // upper->lower

                prevUpper = false;
                prevWasAlnum = true;

            } else {
                contiguousUpper = 0;
                prevWasAlnum = false;
            }
        }

        final int alnumCount = uppers + lowers;
        // Example: "aBcDeF" (len 6) has 5 switches, above 3, so it is flagged. Note "AbCd" is
        // already caught by the uppers >= lowers rule.
        final int halfLen = len >> 1;

        // If uppercase is dominant, this is likely anomalous
        if (uppers > 0 &&
                uppers >= lowers &&
                alnumCount >= 4) {
            return true;
        }

        // High number of transitions is usually weird in MC names
        return alnumSwitches > halfLen;
    }

}
