/*
 * Scores a player name by how many other recent names share its longest run of ASCII letters.
 * longestAlphaSeg packs that run's start and length into one int. scoreRepeatedBaseWord unpacks
 * it, skips null entries and entries equal to the player name ignoring case, and compares
 * same-length runs case-insensitively. The match count maps to 0, 25, 40 or 60.
 */
package GalroLor.AdvancedChecks;

import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Repeated Base Word Detection
 *
 * <p>
 * Detects if the base word (longest alphabetic segment, ≥4 chars) in the player's name
 * repeats as the base word of other recent names (names equal to this one are ignored).
 */
@UtilityClass
@SuppressWarnings("unused")
public final class Check19 {

    private static final int MIN_BASE_LENGTH = 4;

    public static int scoreRepeatedBaseWord(
            final String playerName,
            final List<String> recentNameList) {

        if (playerName == null || recentNameList == null) return 0;
        if (recentNameList.size() < 2) return 0;

        // Unpacking example: in "xx_Steve12" the run is "Steve", so packed = 3 << 8 | 5 = 773,
        // giving start 773 >> 8 = 3 and length 773 & 0xFF = 5.
        final int basePacked = longestAlphaSeg(playerName);
        final int baseStart = basePacked >> 8;
        final int baseLen = basePacked & 0xFF;

        if (baseLen < MIN_BASE_LENGTH) return 0;

        int matchCount = 0;
        for (int i = 0, size = recentNameList.size(); i < size; i++) {
            final String name = recentNameList.get(i);
            if (name == null || name.equalsIgnoreCase(playerName)) continue;

            final int packed = longestAlphaSeg(name);
            final int segLen = packed & 0xFF;
            // Checking the length first means regionMatches only runs on runs that could match in
            // full.
            if (segLen != baseLen) continue;

            final int segStart = packed >> 8;
            // Passing true ignores case, so the run "STEVE" in one name counts against "Steve" in
            // the player name.
            if (name.regionMatches(true, segStart, playerName, baseStart, baseLen)) {
                matchCount++;
            }
        }

        // Thresholds, highest risk first
        if (matchCount >= 7) return 60;
        if (matchCount >= 4) return 40;
        if (matchCount >= 2) return 25;

        return 0;
    }

    // Return (start << 8 | length)
    private static int longestAlphaSeg(final String name) {
        int len = name.length();
        int bestStart = 0, bestLen = 0, curStart = -1;

        // The loop goes one step past the end so a run that reaches the last character is still
        // closed and measured. The strict > keeps the earliest run when two runs are equally long.
        for (int i = 0; i <= len; i++) {
            boolean isAlpha = i < len && ((name.charAt(i) >= 'a' && name.charAt(i) <= 'z') || (name.charAt(i) >= 'A' && name.charAt(i) <= 'Z'));

            if (isAlpha) {
                if (curStart == -1) curStart = i;
            } else if (curStart != -1) {
                int curLen = i - curStart;
                if (curLen > bestLen) {
                    bestLen = curLen;
                    bestStart = curStart;
                }
                curStart = -1;
            }
        }

        // A name with no letters returns 0, whose length 0 makes the caller return 0.
        return (bestStart << 8) | bestLen;
    }
}
