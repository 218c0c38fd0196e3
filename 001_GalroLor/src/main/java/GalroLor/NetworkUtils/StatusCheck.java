package GalroLor.NetworkUtils;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sliding window rate limiter keyed by subnet.
 * Each check() call records the new timestamp, prunes expired timestamps, and returns whether the limit was exceeded.
 *
 * The outer map uses ConcurrentHashMap; each subnet's deque is guarded by its own entry lock.
 * Timestamps are appended at the tail and pruned from the head.
 */
public class StatusCheck {
    private static final class SubnetEntry {
        final ArrayDeque<Long> timestamps;
        SubnetEntry() {
            // The current timestamp is added before pruning, so the call being checked always
            // counts toward the limit.
            this.timestamps = new ArrayDeque<>(8); // grows as needed
        }
    }

    private final Map<String, SubnetEntry> entries = new ConcurrentHashMap<>();

    public boolean check(String subnet, long now, long windowMs, int burstLimit) {
        SubnetEntry entry = entries.computeIfAbsent(subnet, k -> new SubnetEntry());
        synchronized (entry) {
            entry.timestamps.addLast(now);
            long cutoff = now - windowMs;
            while (!entry.timestamps.isEmpty() && entry.timestamps.peekFirst() < cutoff) {
                entry.timestamps.pollFirst();
            }
            // The check is strict: exactly burstLimit calls inside the window still pass. Denied
            // calls are recorded too, so continuous retries keep the subnet limited.
            return entry.timestamps.size() > burstLimit;
        }
    }

    public void cleanup(long cutoff) {
        entries.entrySet().removeIf(e -> {
            SubnetEntry entry = e.getValue();
            synchronized (entry) {
                // Unlike check(), this scans the whole deque, and it drops a subnet only once all
                // its timestamps are older than the cutoff.
                entry.timestamps.removeIf(t -> t < cutoff);
                return entry.timestamps.isEmpty();
            }
        });
    }
}
