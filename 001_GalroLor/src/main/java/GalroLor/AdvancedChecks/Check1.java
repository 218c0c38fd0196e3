package GalroLor.AdvancedChecks;

import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 1: Username Length Pattern Detection
 * This check analyzes the distribution of username lengths to detect bot or cracked client patterns.
 */
@UtilityClass
public final class Check1 {

    /**
     * Analyzes username length patterns to detect bot or cracked client behavior
     *
     * @param usernames List of usernames to analyze
     * @return Risk score from 0-50 based on the percentage of usernames with the same length
     */
    public static int scoreLengthPattern(final List<String> usernames) {
        if (usernames == null) return 0;

        final int size = usernames.size();
        // Fewer than 10 names is too small a sample for a length distribution to mean anything.
        if (size < 10) return 0;

        // MC username length range: 3-16 chars
        final int MIN_LEN = 3;
        final int MAX_LEN = 16;

        // Single pass: build histogram and find max in one loop
        final int[] lenFreq = new int[MAX_LEN + 1];
        int maxFrequency = 0;

        for (int i = 0; i < size; i++) {
            final String u = usernames.get(i);
            if (u == null) continue;
            final int len = u.length();
            // Out-of-range and null names still count in size, so they lower the percentage.
            if (len < MIN_LEN || len > MAX_LEN) continue;

            final int count = ++lenFreq[len];
            if (count > maxFrequency) {
                maxFrequency = count;
            }
        }

        // Calculate percentage once
        final int percentage = (maxFrequency * 100) / size;

        // Threshold checks, highest first
        if (percentage >= 95) return 50; // Fully Automated
        if (percentage >= 90) return 45; // Scripted
        if (percentage >= 80) return 40; // Stronger Bot Probability
        if (percentage >= 70) return 35;
        if (percentage >= 60) return 30;
        if (percentage >= 50) return 25;
        if (percentage >= 40) return 20;
        if (percentage >= 30) return 15;
        if (percentage >= 20) return 10;
        return percentage >= 10 ? 5 : 0;
    }
}
