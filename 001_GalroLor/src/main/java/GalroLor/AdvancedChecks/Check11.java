package GalroLor.AdvancedChecks;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 11: Synthetic Word Score
 * <p>
 * Builds one score from the structural checks beside it:
 * - Check12 capitalization anomaly over the whole name: 10
 * - Check14 synthetic pattern over the whole name: 15
 * - the name's letter segments (split at digits, underscores and lower-to-upper changes) of 3–12
 *   letters that fail Check13's human-likeness test: 20 when all fail, 10 when only some do
 */
@UtilityClass
public final class Check11 {

    public static int scoreSyntheticWord(final String name) {
        if (name == null) return 0;

        int score = 0;
        if (Check12.hasCapitalizationAnomaly(name)) score += 10;
        if (Check14.looksSyntheticPattern(name)) score += 15;

        int segments = 0;
        int synthetic = 0;
        int start = -1;
        final int len = name.length();
        // One pass past the end (i == len) closes the last segment.
        for (int i = 0; i <= len; i++) {
            final char c = i < len ? name.charAt(i) : '_';
            final boolean upper = c >= 'A' && c <= 'Z';
            final boolean letter = upper || (c >= 'a' && c <= 'z');
            final boolean camelBreak = upper && i > 0 && name.charAt(i - 1) >= 'a' && name.charAt(i - 1) <= 'z';

            if (start >= 0 && (!letter || camelBreak)) {
                final int segLen = i - start;
                // Check13 only judges 3–12 characters, so shorter or longer segments are not counted.
                if (segLen >= 3 && segLen <= 12) {
                    segments++;
                    if (!Check13.isHumanLike(name.substring(start, i))) synthetic++;
                }
                start = -1;
            }
            if (letter && start < 0) start = i;
        }

        if (segments > 0 && synthetic == segments) score += 20;
        else if (synthetic > 0) score += 10;
        return score;
    }
}
