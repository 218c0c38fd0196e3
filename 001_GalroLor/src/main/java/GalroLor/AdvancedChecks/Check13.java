package GalroLor.AdvancedChecks;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 13: Heuristic Consonant–Vowel–Structure Evaluation
 * <p>
 * Evaluates a name segment along three structural axes to detect linguistically
 * synthetic or algorithmically generated player names:
 * <p>
 * 1. **Consonant Chain Integrity**
 * - Runs of 4+ consecutive consonants are rejected (e.g., "bgngbrt", "zxrmtk").
 * <p>
 * 2. **Vowel Distribution Density**
 * - Segments without vowels, or with more than 5 consonants and a single vowel, are rejected.
 * <p>
 * 3. **Character Repetition Patterns**
 * - 3 or more identical characters in a row are rejected (e.g., zzzq).
 * <p>
 * Additionally, Check14's pattern detection is applied to flag structured or symmetrical names.
 * <p>
 * Returns: true if the segment appears linguistically “human”, false if the segment triggers one or more anomaly thresholds.
 */

@UtilityClass
@SuppressWarnings("unused")
public final class Check13 {

    /**
     * @param name Minecraft username segment
     * @return true if the segment is likely human-generated based on structure/patterns
     */
    public static boolean isHumanLike(
            final String name) {

        // Null and out-of-range segments count as not human-like.
        if (name == null) return false;

        final int len = name.length();

        // Only segments of 3–12 characters are evaluated
        if (len < 3 || len > 12) return false;

        int vowels = 0;
        int consonants = 0;
        int maxConsRun = 0;
        int curConsRun = 0;
        int maxLetRepeat = 1;
        int curLetRepeat = 1;

        char prevChar = 0;

        for (int i = 0; i < len; i++) {
            final char rawC = name.charAt(i);
            // fast lowercase conversion only for A-Z
            final char c = (rawC >= 'A' && rawC <= 'Z') ? (char) (rawC + ('a' - 'A')) : rawC;

            if (isVowel(c)) {
                vowels++;
                curConsRun = 0;
            } else if (c >= 'a' && c <= 'z') {
                consonants++;
                curConsRun++;
                if (curConsRun > maxConsRun) {
                    maxConsRun = curConsRun;
                }
            } else {
                // Digits and symbols break a consonant run but still take part in the repeat count
                // below.
                curConsRun = 0;
            }

            // Repeat comparison uses the lowercased char, so "aAa" counts as three identical
            // characters.
            if (i > 0 && c == prevChar) {
                curLetRepeat++;
                if (curLetRepeat > maxLetRepeat) {
                    maxLetRepeat = curLetRepeat;
                }
            } else {
                curLetRepeat = 1;
            }

            prevChar = c;
        }

        // 1: Must contain at least one vowel
        if (vowels == 0) return false;

        // 2: Consonant run must be < 4
        if (maxConsRun >= 4) return false;

        // 3: Heavily imbalanced segments (e.g. lots of consonants, single vowel)
        if (consonants > 5 && vowels == 1) return false;

        // 4: Repeating letter trick (3 or more consecutive identical characters)
        if (maxLetRepeat >= 3) return false;

        // Uses the original-case name; Check14's vowel test handles both cases itself.
        if (Check14.looksSyntheticPattern(name)) return false;

        return true;
    }

    @SuppressWarnings("unused")
    private static boolean isVowel(final char c) {
        return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' ||
                c == 'A' || c == 'E' || c == 'I' || c == 'O' || c == 'U';
    }

}
