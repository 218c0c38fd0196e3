package GalroLor.AdvancedChecks;

import java.util.Arrays;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 16: Shannon entropy of the username's characters
 * <p>
 * Names of 10+ characters with high entropy (randomness of the character
 * distribution) are scored as likely synthetic; longer names need less entropy
 * for a lower score tier.
 */
@UtilityClass
public final class Check16 {
    private static final double LN2 = 0.6931471805599453; // precompute ln(2)
    private static final ThreadLocal<int[]> FREQ_BUF = ThreadLocal.withInitial(() -> new int[128]);

    public static int scoreEntropy(final String u) {
        if (u == null) return 0;

        final int len = u.length();
        // Names under 8 characters return 0, and no tier scores below length 10 anyway.
        if (len < 8) return 0;

        // Per-thread buffer avoids allocation; it must be zeroed on every call since it is reused.
        final int[] freq = FREQ_BUF.get();
        Arrays.fill(freq, 0);

        // Character frequency (ASCII only)
        for (int i = 0; i < len; i++) {
            final char c = u.charAt(i);
            // Non-ASCII chars are skipped but still counted in len, lowering every p.
            if (c < 128) freq[c]++;
        }

        // Shannon entropy in bits
        double entropy = 0.0;
        for (int i = 0; i < 128; i++) {
            final int f = freq[i];
            if (f != 0) {
                final double p = (double) f / len;
                entropy -= p * (Math.log(p) / LN2);
            }
        }

        // Tiered penalties
        if (len >= 10 && entropy > 3.8) return 25;
        if (len >= 12 && entropy > 3.6) return 15;
        if (len >= 10 && entropy > 3.5) return 10;

        return 0;
    }
}
