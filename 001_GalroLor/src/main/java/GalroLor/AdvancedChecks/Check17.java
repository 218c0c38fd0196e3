package GalroLor.AdvancedChecks;

import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 17: Edit Distance Clustering
 * <p>
 * Scores a name by the share of recent names (other than itself, case-insensitive)
 * that are within a case-insensitive edit distance of 2.
 * <pre>
 * Example:
 *   "abcc1122" prev contains "abcc1123" -> similar variant
 * </pre>
 */
@UtilityClass
@SuppressWarnings("unused")
public final class Check17 {

    private static final int MAX_DISTANCE = 2;
    /**
     * Fixed 17x17 table fits names up to 16 characters; a longer name throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final ThreadLocal<int[][]> DP = ThreadLocal.withInitial(() -> new int[17][17]);

    public static int scoreEditDistanceClustering(
            final String name,
            final List<String> recentNameList) {

        if (name == null || recentNameList == null) return 0;

        final int size = recentNameList.size();
        // Fewer than 5 recent names give no score.
        if (size < 5) return 0;

        int closeCount = 0;

        for (int i = 0; i < size; i++) {
            final String prev = recentNameList.get(i);
            if (prev == null) continue;

            // Exact and case-only matches are skipped but still count in size, diluting pct.
            if (prev.equalsIgnoreCase(name)) continue; // ignore identical names

            final int dist = editDistance(name, prev);
            if (dist <= MAX_DISTANCE) {
                closeCount++;
            }
        }

        // Convert to percentage
        final int pct = (closeCount * 100) / size;

        if (pct >= 50) return 45;
        if (pct >= 30) return 30;
        if (pct >= 15) return 15;

        return 0;
    }

    private static int editDistance(String a, String b) {
        final int al = a.length();
        final int bl = b.length();

        // Length gap over 2 already implies distance over 2, so the table is skipped.
        if (Math.abs(al - bl) > MAX_DISTANCE) return MAX_DISTANCE + 1;

        final int[][] dp = DP.get();

        // Only rows and columns up to the current lengths are reset; stale cells beyond them are
        // never read.
        for (int i = 0; i <= al; i++) dp[i][0] = i;
        for (int j = 0; j <= bl; j++) dp[0][j] = j;

        for (int i = 1; i <= al; i++) {
            char ca = a.charAt(i - 1);
            // Adding 32 maps ASCII 'A'-'Z' to 'a'-'z', making the distance case-insensitive.
            if (ca >= 'A' && ca <= 'Z') ca += 32; // lowercase A-Z

            for (int j = 1; j <= bl; j++) {
                char cb = b.charAt(j - 1);
                if (cb >= 'A' && cb <= 'Z') cb += 32; // lowercase A-Z

                dp[i][j] = (ca == cb)
                        ? dp[i - 1][j - 1]
                        : 1 + Math.min(dp[i - 1][j - 1],
                        Math.min(dp[i - 1][j], dp[i][j - 1]));
            }
        }

        return dp[al][bl];
    }
}
