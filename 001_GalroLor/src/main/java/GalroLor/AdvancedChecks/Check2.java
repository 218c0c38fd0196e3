package GalroLor.AdvancedChecks;

import java.util.HashMap;
import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 2: Independent Capitalization Swarm Detection
 * This check detects steady capitalization patterns that are being used multiple times in a unique username and will return the risk score
 * based on proportion. Essentially its just checking the highest amount of different usernames that used the same capitalization and how high the count against the
 * total count was.
 *
 * For example, usernames like "JohnDoe", "MarkWhite" share a pattern of uppercase/lowercase positions.
 * If these patterns appear frequently across names within the sample, flag as high probability.
 */

@UtilityClass
@SuppressWarnings({"unused", "StringBufferMayBeStringBuilder"})
public final class Check2 {

    public static String capitalizationPattern(final String u) {
        final StringBuilder p = new StringBuilder();

        // Unused by the swarm scorer below, which uses its own ASCII-only encoding.
        for (final char c : u.toCharArray()) {
            if (Character.isUpperCase(c)) p.append('U');
            else if (Character.isLowerCase(c)) p.append('l');
            else if (Character.isDigit(c)) p.append('D');
            else p.append('X');
        }

        return p.toString();
    }


    // Per-thread map, cleared on each call; it keeps its capacity between calls.
    private static final ThreadLocal<HashMap<Long, Integer>> CAP_FREQ = ThreadLocal.withInitial(HashMap::new);

    public static int scoreCapitalizationPatternSwarm(
            final List<String> usernames) {

        if (usernames == null) return 0;

        final int size = usernames.size();
        // Fewer than 10 names give no score.
        if (size < 10) return 0;

        final HashMap<Long, Integer> freq = CAP_FREQ.get();
        freq.clear();

        int maxFrequency = 0;

        for (int i = 0; i < size; i++) {
            final String u = usernames.get(i);
            if (u == null) continue;

            long pattern = 0L;
            final int len = u.length();

            // 2 bits per character: upper, lower, digit, other
            for (int j = 0; j < len; j++) {
                final char c = u.charAt(j);
                final long type = (c >= 'A' && c <= 'Z') ? 0L :
                        (c >= 'a' && c <= 'z') ? 1L :
                                (c >= '0' && c <= '9') ? 2L : 3L;
                // 2 bits per char at bit 2j; from the 17th character on, shifts reach bit 32 and
                // collide with the length field, and with shifts past 63 the bits wrap around.
                pattern |= type << (j << 1);
            }

            // include length to avoid overlapping collisions (same pattern different length)
            pattern |= ((long) len << 32);

            final int count = freq.getOrDefault(pattern, 0) + 1;
            freq.put(pattern, count);

            if (count > maxFrequency) {
                maxFrequency = count;
            }
        }

        // Integer percentage of the most common pattern
        final int pct = (maxFrequency * 100) / size;

        // Highest thresholds first
        if (pct >= 95) return 70;  // Almost identical swarm
        if (pct >= 90) return 65;
        if (pct >= 80) return 55;
        if (pct >= 70) return 45;
        if (pct >= 60) return 38;
        if (pct >= 50) return 30;
        if (pct >= 40) return 22;
        if (pct >= 30) return 15;
        if (pct >= 20) return 8;
        if (pct >= 10) return 3;

        return 0;
    }
}
