package GalroLor.NetworkUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import lombok.experimental.UtilityClass;

/**
 * AccountGuard — per-username behavioral anomaly detection with tiered results.
 *
 * ── Scoring model ────────────────────────────────────────────────────────────
 *
 *  Each evaluated connection attempt may add points to an account's suspicion score. Scores decay
 *  continuously over time (20-minute half-life) so accounts that stop misbehaving naturally
 *  return to CLEAN. Once HIGH_RISK is reached, the account is blocked for a fixed duration —
 *  decay does not shorten the block.
 *
 *  Points are awarded for these signal categories:
 *
 *  1. Reconnect timing     — the gaps between the most recent connections (last 10 minutes) are
 *                            inspected. Repeated gaps < 20 s add a heavy or medium bonus,
 *                            repeated gaps < 90 s add a light bonus.
 *
 *  2. Subnet volatility    — each subnet not seen within the last hour adds ADD_NEW_SUBNET.
 *                            More than SUBNET_MODERATE_THRESHOLD or SUBNET_HIGH_THRESHOLD distinct
 *                            subnets within the hour add ADD_SUBNET_MODERATE or ADD_SUBNET_HIGH.
 *
 *  3. Short session        — recordShortSession() adds ADD_SHORT_SESSION to an existing account.
 *
 * ── Tier thresholds ──────────────────────────────────────────────────────────
 *
 *   Score 0–24  CLEAN
 *   Score 25–59 CAUTION
 *   Score 60–99 SUSPICIOUS
 *   Score ≥100  HIGH_RISK  Block applied for BLOCK_DURATION_MS; evaluate() returns HIGH_RISK
 *                          with the remaining seconds until the block expires.
 *
 * ── Memory management ────────────────────────────────────────────────────────
 *
 *   Entries that have not connected for RECORD_IDLE_TTL_MS and have decayed below
 *   score 1 are pruned by cleanup().
 */
@UtilityClass
public final class AccountGuard {

    // ── Public types ──────────────────────────────────────────────────────────

    public enum Tier { CLEAN, CAUTION, SUSPICIOUS, HIGH_RISK }

    /**
     * secondsRemaining is nonzero only when an existing block refuses the attempt; a fresh
     * evaluation, even one that starts a block, reports 0.
     */
    public record EvaluationResult(Tier tier, int score, String reasons, long secondsRemaining) {}

    // ── Per-username state ────────────────────────────────────────────────────

    private static final class AccountRecord {
        /**
         * Kept sorted oldest first because entries are only appended with the current time, which
         * lets pruneConnections stop at the first timestamp still inside the window.
         */
        final ArrayDeque<Long> connectionTimes = new ArrayDeque<>();   // epoch ms, oldest first
        final Map<String, Long> subnetSeen = new HashMap<>();          // subnet → last seen epoch ms
        /**
         * Stored as of lastUpdate; every read must go through decayedScore so elapsed time is
         * applied before new points are added.
         */
        double suspicionScore = 0;
        long lastUpdate = System.currentTimeMillis();
        /**
         * Zero means the account has never connected, which disables the reconnect-timing signal
         * on the first evaluation.
         */
        long lastConnectionMs = 0;
        long blockedUntil = 0;
    }

    // ── State ─────────────────────────────────────────────────────────────────

    private static final ConcurrentHashMap<String, AccountRecord> records = new ConcurrentHashMap<>();

    // ── Scoring constants ─────────────────────────────────────────────────────

    private static final double ADD_RECONNECT_PATTERN_HEAVY = 45.0;
    private static final double ADD_RECONNECT_PATTERN_MEDIUM = 20.0;
    private static final double ADD_RECONNECT_PATTERN_LIGHT = 8.0;
    /**
     * Gaps are measured between consecutive timestamps, so three gaps under this limit need at
     * least three earlier connections within the last ten minutes.
     */
    private static final long RECONNECT_RAPID_MS = 20_000L; // ~20s
    private static final long RECONNECT_MODERATE_MS = 90_000L; // ~90s
    private static final double ADD_NEW_SUBNET = 5.0; // score for each new subnet
    private static final double ADD_SUBNET_MODERATE = 25.0; // score for exceeding 5 unique subnets in window
    private static final double ADD_SUBNET_HIGH = 50.0; // subnet hopping within one hour
    private static final double ADD_SHORT_SESSION = 20.0;
    private static final double CAUTION_THRESHOLD = 25.0;
    private static final double SUSPICIOUS_THRESHOLD = 60.0;
    private static final double HIGH_RISK_THRESHOLD = 100.0;
    /**
     * Example: a score of 100 left alone for 20 minutes reads as 50, and after 40 minutes as 25,
     * which is the CAUTION boundary.
     */
    private static final double DECAY_HALF_LIFE_MS = 20.0 * 60_000; // 20-minute half-life

    // ── Enforcement constants ─────────────────────────────────────────────────

    private static final long BLOCK_DURATION_MS = 60_000L;
    /**
     * Covers a longer span than CONNECTION_TTL_MS, so the distinct-subnet count can include
     * subnets whose connections no longer count toward timing.
     */
    private static final long SUBNET_TTL_MS = 60 * 60_000L; // how long a subnet stays in the "seen" set
    private static final long CONNECTION_TTL_MS = 10 * 60_000L; // how long a connection timestamp stays in the deque
    private static final long RECORD_IDLE_TTL_MS = 2 * 60 * 60_000L; // 2 hours without a connection
    private static final int SUBNET_MODERATE_THRESHOLD = 5; // unique subnets per hour
    /**
     * Both thresholds are strict, so 6 distinct subnets trigger the moderate bonus and 16 trigger
     * the high one.
     */
    private static final int SUBNET_HIGH_THRESHOLD = 15; // unique subnets per hour

    // ── Core evaluation ───────────────────────────────────────────────────────

    /**
     * Evaluates (and records) a connection attempt for the given username.
     * Mutates the account's internal state and returns the resulting tier.
     *
     * @param playerName plaintext username from the login start packet
     * @param ip full IP (currently unused)
     * @param subnet the subnet key derived from ip
     * @param logger server logger
     * @return result containing Tier, score, and human-readable reasons
     */
    public static EvaluationResult evaluate(String playerName, String ip, String subnet, Logger logger) {
        // computeIfAbsent keeps one record per name under concurrent logins, and every later
        // access locks on that instance.
        AccountRecord record = records.computeIfAbsent(playerName, k -> new AccountRecord());
        long now = System.currentTimeMillis();

        // A block refusal leaves connection times, subnets and score untouched, so repeated
        // retries during a block neither extend it nor add points.
        synchronized (record) {
            // cleanup() removes records under this lock, so a record dropped since the lookup is
            // looked up again and the attempt lands in the map.
            if (records.get(playerName) != record) return evaluate(playerName, ip, subnet, logger);

            // Already hard-blocked — refuse without adding more score.
            if (now < record.blockedUntil) {
                long remaining = (record.blockedUntil - now) / 1000;
                // Stored score and lastUpdate stay unchanged here; the value returned is only the
                // decayed view.
                int score = (int) decayedScore(record, now);
                return new EvaluationResult(Tier.HIGH_RISK, score, "blocked — " + remaining + "s remaining", remaining);
            }

            double decayed = decayedScore(record, now);
            List<String> reasons = new ArrayList<>();
            double added = 0;

            // ── Signal 1: reconnect timing ───────────────────────────────────
            pruneConnections(record, now);
            // The blockedUntil check always passes at this point because the early return above
            // handles active blocks.
            if (record.lastConnectionMs > 0 && record.blockedUntil <= now) {
                int rapidGaps = 0;
                int moderateGaps = 0;
                // The first gap is measured from now back to the newest stored timestamp, before
                // this connection is appended.
                long prev = now;
                Iterator<Long> it = record.connectionTimes.descendingIterator();
                int checked = 0;
                // At most five gaps are examined, so at most five recent timestamps count toward
                // the pattern.
                while (it.hasNext() && checked < 5) {
                    long t = it.next();
                    long g = prev - t;
                    if (g < RECONNECT_RAPID_MS)
                        rapidGaps++;
                    else if (g < RECONNECT_MODERATE_MS)
                        moderateGaps++;
                    prev = t;
                    checked++;
                }

                // Only the strongest matching reconnect bonus is applied; rapid and moderate
                // bonuses never stack.
                if (rapidGaps >= 3) {
                    added += ADD_RECONNECT_PATTERN_HEAVY;
                    reasons.add("persistent rapid reconnects: " + rapidGaps + " gaps <" + (RECONNECT_RAPID_MS / 1000) + "s (+" + (int) ADD_RECONNECT_PATTERN_HEAVY + ")");
                } else if (rapidGaps >= 2) {
                    added += ADD_RECONNECT_PATTERN_MEDIUM;
                    reasons.add("rapid reconnect pattern: " + rapidGaps + " gaps <" + (RECONNECT_RAPID_MS / 1000) + "s (+" + (int) ADD_RECONNECT_PATTERN_MEDIUM + ")");
                } else if (moderateGaps >= 3) {
                    added += ADD_RECONNECT_PATTERN_LIGHT;
                    reasons.add("repeated moderate reconnects: " + moderateGaps + " gaps <" + (RECONNECT_MODERATE_MS / 1000) + "s (+" + (int) ADD_RECONNECT_PATTERN_LIGHT + ")");
                }
            }
            record.lastConnectionMs = now;

            // ── Signal 2: subnet volatility ───────────────────────────────────
            pruneSubnets(record, now);
            
            // Subnet not seen within the last hour
            if (!record.subnetSeen.containsKey(subnet)) {
                added += ADD_NEW_SUBNET;
                reasons.add("new subnet " + subnet + " (+" + (int) ADD_NEW_SUBNET + ")");
            }
            // Refreshes the last-seen time on every visit, so a subnet used steadily never expires
            // and never counts as new again.
            record.subnetSeen.put(subnet, now);

            // The size already includes the current subnet. Example: five earlier subnets plus a
            // new one gives 6, adding 5 + 25 = 30 points.
            int distinct = record.subnetSeen.size();
            if (distinct > SUBNET_HIGH_THRESHOLD) {
                added += ADD_SUBNET_HIGH;
                reasons.add("extreme subnet volatility: " + distinct + "/hr (+" + (int) ADD_SUBNET_HIGH + ")");
            } else if (distinct > SUBNET_MODERATE_THRESHOLD) {
                added += ADD_SUBNET_MODERATE;
                reasons.add("moderate subnet volatility: " + distinct + "/hr (+" + (int) ADD_SUBNET_MODERATE + ")");
            }

            // Record this connection timestamp for future frequency checks
            record.connectionTimes.addLast(now);
            // Includes this connection, and counts only timestamps from the last ten minutes
            // because pruning happened first.
            int freqCount = record.connectionTimes.size();

            double newScore = decayed + added;
            record.suspicionScore = newScore;
            record.lastUpdate = now;

            Tier tier = getTier(newScore);

            // A block starts only when none is active, so the 60-second window is never extended
            // while it runs.
            if (tier == Tier.HIGH_RISK && record.blockedUntil <= now) {
                record.blockedUntil = now + BLOCK_DURATION_MS;
                reasons.add("→ BLOCKED for 1min");
            }

            String reasonStr = reasons.isEmpty() ? "clean"
                    : String.join(", ", reasons);

            // Formulate concise log message
            String logLine = "[AccountGuard] \"" + playerName + "\" | tier=" + tier
                    + " score=" + String.format("%.1f", newScore)
                    + " (+" + String.format("%.0f", added) + " decayed=" + String.format("%.1f", decayed) + ")"
                    + " | freq=" + freqCount + "/10min"
                    + " | subnets=" + distinct + "/hr"
                    + " | " + reasonStr;

            // CLEAN goes to INFO, CAUTION and above to WARNING.
            if (tier == Tier.CLEAN) {
                logger.info(logLine);
            } else {
                logger.warning(logLine);
            }

            // Truncated to an int, so a score of 99.9 is reported as 99 even though the tier is
            // computed from the full value.
            return new EvaluationResult(tier, (int) newScore, reasonStr, 0);
        }
    }

    /**
     * Records a short-session event.
     * Adds ADD_SHORT_SESSION to the account's score immediately. This does not apply a block by
     * itself; it raises the baseline used by subsequent evaluate() calls.
     *
     * @param playerName plaintext username
     * @param sessionMs the session duration in milliseconds (currently unused)
     * @param logger server logger
     */
    public static void recordShortSession(String playerName, long sessionMs, Logger logger) {
        // Uses get rather than computeIfAbsent, so a short session never creates a record and
        // never starts timing or subnet tracking.
        AccountRecord record = records.get(playerName);
        if (record == null)
            return; // no prior evaluate() call — ignore
        long now = System.currentTimeMillis();
        synchronized (record) {
            double decayed = decayedScore(record, now);
            // Points can reach HIGH_RISK without starting a block; the block is applied only
            // during the next evaluate() call.
            record.suspicionScore = decayed + ADD_SHORT_SESSION;
            record.lastUpdate = now;
        }
    }

    /**
     * Prunes in-memory state for accounts that have been idle long enough and decayed below 1.
     * Safe to call concurrently with evaluate() and recordShortSession().
     *
     * @param logger server logger
     */
    public static void cleanup(Logger logger) {
        long now = System.currentTimeMillis();
        records.forEach((name, rec) -> {
            synchronized (rec) {
                double score = decayedScore(rec, now);
                // lastConnectionMs is set on every non-blocked evaluate, so a record removed here
                // could not have been blocked within the idle window.
                boolean idle = (now - rec.lastConnectionMs) > RECORD_IDLE_TTL_MS;
                // Removed while the lock is held, so an evaluate() waiting on it sees the removal.
                if (idle && score < 1.0) records.remove(name, rec);
            }
        });
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /** Applies exponential decay to the stored score based on time elapsed since lastUpdate. */
    private static double decayedScore(AccountRecord record, long now) {
        double elapsed = now - record.lastUpdate;
        // A pure function of the stored state. Example: 40 points after 10 minutes gives 40 ×
        // 0.5^0.5 ≈ 28.3.
        return record.suspicionScore * Math.pow(0.5, elapsed / DECAY_HALF_LIFE_MS);
    }

    /** Evicts subnet entries whose last-seen timestamp is older than SUBNET_TTL_MS. */
    private static void pruneSubnets(AccountRecord record, long now) {
        long cutoff = now - SUBNET_TTL_MS;
        // The cutoff is strict, so an entry aged exactly SUBNET_TTL_MS is kept.
        record.subnetSeen.entrySet().removeIf(e -> e.getValue() < cutoff);
    }

    /** Removes connection timestamps older than CONNECTION_TTL_MS from the front of the deque. */
    private static void pruneConnections(AccountRecord record, long now) {
        long cutoff = now - CONNECTION_TTL_MS;
        while (!record.connectionTimes.isEmpty() && record.connectionTimes.peekFirst() < cutoff) {
            record.connectionTimes.pollFirst();
        }
    }

    private static Tier getTier(double score) {
        if (score >= HIGH_RISK_THRESHOLD)
            return Tier.HIGH_RISK;
        if (score >= SUSPICIOUS_THRESHOLD)
            return Tier.SUSPICIOUS;
        if (score >= CAUTION_THRESHOLD)
            return Tier.CAUTION;
        // Thresholds are inclusive lower bounds: 25.0 is CAUTION, 24.99 is CLEAN.
        return Tier.CLEAN;
    }
}
