/*
 * Counts refused connections in total and per subnet, keeps the drop times from the last ten
 * seconds, and logs a rate alert at most once per ten-second cooldown. recordCancellation updates
 * every counter, trims the window and then rates it. cleanup() prunes per-subnet counters that
 * have been idle for five minutes, while the total keeps growing.
 */
package GalroLor.NetworkUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class CRC {
    private static final AtomicInteger totalCancelled = new AtomicInteger(0);
    private static final Map<String, AtomicInteger> subnetCancelled = new ConcurrentHashMap<>();
    private static final Map<String, Long> subnetLastSeen = new ConcurrentHashMap<>();
    /**
     * cleanup() drops a subnet's counter once its last drop is older than this, and
     * getSubnetCancelled then returns 0 for that subnet.
     */
    private static final long SUBNET_TTL_MS = 5 * 60_000L;

    private static final ConcurrentLinkedDeque<Long> recent= new ConcurrentLinkedDeque<>();
    /**
     * Mirrors the size of recent, so evaluateRate can read a count without walking the deque;
     * trimWindow keeps the two in step.
     */
    private static final AtomicInteger windowCount= new AtomicInteger(0);
    private static volatile long lastAlert = 0;

    private static final long WINDOW_MS= 10_000L;
    private static final long ALERT_COOLDOWN_MS= 10_000L;

    private static Logger logger;

    /**
     * Until this is called, alertAdmin logs to a logger looked up by name.
     */
    public static void init(Logger log) { logger = log; }

    public static void recordCancellation(String subnet) {
        long now = System.currentTimeMillis();
        totalCancelled.incrementAndGet();
        subnetCancelled.computeIfAbsent(subnet, s -> new AtomicInteger()).incrementAndGet();
        subnetLastSeen.put(subnet, now);

        recent.addLast(now);
        windowCount.incrementAndGet();

        // Trimming before rating makes the rate cover only drops from the last WINDOW_MS,
        // including this one.
        trimWindow(now);
        evaluateRate(now);
    }

    private static void trimWindow(long now) {
        long cutoff = now - WINDOW_MS;
        while (true) {
            Long first = recent.peekFirst();
            if (first == null || first >= cutoff) break;
            // Removes the expired value itself rather than whatever is now at the head, and
            // decrements only when this thread removed it, so concurrent trimmers neither drop a
            // newer timestamp nor subtract the same element twice.
            if (recent.removeFirstOccurrence(first)) windowCount.decrementAndGet();
        }
    }

    private static void evaluateRate(long now) {
        if (now - lastAlert < ALERT_COOLDOWN_MS) return;

        int count = windowCount.get();
        if (count == 0) return;

        // Drops per second over the whole window. For example, 60 drops in ten seconds gives 6.0
        // and the middle message, and 101 or more drops gives the top message.
        double rate = count / (WINDOW_MS / 1000.0);
        String msg;
        if (rate > 10) {
            msg = "⚠️ Extremely Malicious Traffic Nullified";
        } else if (rate > 5) {
            msg = "⚠️ Malicious Traffic Nullified";
        } else {
            msg = "⚠️ Potentially Malicious Traffic Nullified";
        }

        // Set before logging, so drops in the next ten seconds are still counted but not reported
        // again.
        lastAlert = now;
        alertAdmin(String.format("%s (%.2f drops/sec)", msg, rate));
    }

    private static void alertAdmin(String msg) {
        if (logger != null) {
            logger.warning(msg);
        } else {
            Logger.getLogger("DDOSDefender").warning(msg);
        }
    }

    public static int getTotalCancelled() { return totalCancelled.get(); }

    public static int getSubnetCancelled(String subnet) {
        AtomicInteger c = subnetCancelled.get(subnet);
        return c != null ? c.get() : 0;
    }

    public static void cleanup() {
        long cutoff = System.currentTimeMillis() - SUBNET_TTL_MS;
        subnetLastSeen.entrySet().removeIf(e -> {
            if (e.getValue() < cutoff) {
                subnetCancelled.remove(e.getKey());
                return true;
            }
            return false;
        });
    }
}
