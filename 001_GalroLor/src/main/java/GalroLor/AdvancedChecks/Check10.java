package GalroLor.AdvancedChecks;

import java.util.List;
import java.util.RandomAccess;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 10: Suspicious Timestamp Pattern Detection
 * This check analyzes the timing between username generations to detect bot behavior.
 * The closer the newest interval is to the average interval, the more likely it is to be botted.
 */

@UtilityClass
public final class Check10 {

    /**
     * Analyzes timestamp patterns to detect bot-like behavior
     *
     * @param recentTimestamps Recent generation timestamps, oldest first
     * @param newTimestamp The new generation timestamp that will be added to list
     * @return Risk score from 0-30 based on the suspiciousness of the timestamp pattern
     */
    public static int scoreSuspiciousTiming(final List<Long> recentTimestamps, final long newTimestamp) {
        // ------------- SECTION 1: VALIDATION -------------
        if (recentTimestamps == null) return 0;

        final int size = recentTimestamps.size();
        // Needs at least 5 timestamps, that is 4 intervals, for an average.
        if (size < 5) return 0;

        // ------------- SECTION 2: CALCULATE TIME DIFFERENCES -------------
        final long lastTimestamp = recentTimestamps.get(size - 1);
        long currentDifference = newTimestamp - lastTimestamp;

        // Same or earlier timestamps are treated as a 1 ms gap so the ratio stays positive.
        if (currentDifference <= 0) {
            currentDifference = 1;
        }

        // ------------- SECTION 3: CALCULATE AVERAGE DIFFERENCE -------------
        long totalDiff = 0;
        int diffCount = 0;

        // On non-RandomAccess lists (e.g. LinkedList) get(i) is linear, so each element is read
        // only once there.
        if (recentTimestamps instanceof RandomAccess) {
            for (int i = 1; i < size; i++) {
                final long diff = recentTimestamps.get(i) - recentTimestamps.get(i - 1);
                // Zero or negative gaps are excluded from the average.
                if (diff > 0) {
                    totalDiff += diff;
                    diffCount++;
                }
            }
        } else {
            long prev = recentTimestamps.get(0);
            for (int i = 1; i < size; i++) {
                final long curr = recentTimestamps.get(i);
                final long diff = curr - prev;
                if (diff > 0) {
                    totalDiff += diff;
                    diffCount++;
                }
                prev = curr;
            }
        }

        if (diffCount == 0) return 0;

        // ------------- SECTION 4: SCALED COMPARE (USING INTEGERS) -------------
        final long valueLong = currentDifference * 100L * diffCount / totalDiff;

        // Check ranges from most restrictive to least
        if (valueLong >= 98L && valueLong <= 102L) return 30;     // 98-102%
        if (valueLong >= 96L && valueLong <= 104L) return 25;     // 96-104%
        if (valueLong >= 94L && valueLong <= 106L) return 20;     // 94-106%
        if (valueLong >= 92L && valueLong <= 108L) return 15;     // 92-108%
        if (valueLong >= 90L && valueLong <= 110L) return 10;     // 90-110%

        return 0;
    }
}
