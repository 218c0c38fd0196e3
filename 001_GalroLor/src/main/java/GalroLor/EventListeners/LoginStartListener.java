/*
 * Filters LOGIN_START packets before the server handles them. Each packet is first limited
 * globally and per subnet, then cancelled and cloned, and its name and UUID are checked on a
 * worker executor. Logins that pass go into a bounded queue. Each second a scheduled task drains
 * up to ten queued logins and re-injects a fresh LOGIN_START for each one; a short-lived verified
 * mark on the connection id lets that packet pass back through onPacketReceive unchanged.
 * Concurrent maps shared across threads hold pending, verified, cooldown, per-subnet slot and
 * recent-name state, and three more scheduled tasks reset the global counter and expire old
 * entries.
 */
package GalroLor.EventListeners;

import GalroLor.AdvancedChecks.CheckCaller;
import GalroLor.NetworkUtils.AccountGuard;
import GalroLor.NetworkUtils.CRC;
import GalroLor.NetworkUtils.DisconnectHelper;
import GalroLor.NetworkUtils.FastPass;
import GalroLor.NetworkUtils.LSV;
import GalroLor.NetworkUtils.MojangAPI;
import GalroLor.NetworkUtils.SubnetUtils;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.login.client.WrapperLoginClientLoginStart;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

public class LoginStartListener extends PacketListenerAbstract {

    private final Logger logger;
    private final ScheduledExecutorService scheduledExecutor;
    private final ExecutorService executor;

    // -------------------
    // Queue state
    // -------------------
    private final LinkedBlockingQueue<QueuedLogin> loginQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
    /**
     * Capacity of loginQueue; once 50 logins are waiting, offer fails and the new login is closed.
     */
    private static final int MAX_QUEUE_SIZE = 50;
    /**
     * Most entries drained per processQueue run, which runs once a second, so a full queue of 50
     * takes about five runs to clear, well inside QUEUE_TTL.
     */
    private static final int LOGINS_PER_SECOND = 10;
    private static final int MAX_QUEUE_PER_SUBNET = 3;

    /**
     * How long after markConnectionVerified a LOGIN_START from the same connection id skips all
     * filtering; processQueue marks the id just before re-injecting, so the re-injected packet
     * arrives inside this window.
     */
    private static final long VERIFIED_TTL = 2_000L;
    /**
     * Entries that have waited longer than this when drained are closed instead of re-injected.
     */
    private static final long QUEUE_TTL = 10_000L;
    /**
     * Age limit for recentNames and the recent login lists; cleanupOldNames runs every 10 s, so an
     * entry can survive up to about 70 s.
     */
    private static final long NAME_TTL = 60_000L;

    /**
     * canUseMojangAPI allows this many calls in each WINDOW_MS window, shared by every listener
     * instance because the counters are static.
     */
    private static final int API_LIMIT = 100;
    private static final long WINDOW_MS = 60_000L;

    // -------------------
    // Rate limiting
    // -------------------
    private final Map<String, Long> loginCooldowns = new ConcurrentHashMap<>();
    /**
     * Counts LOGIN_START packets with a resolvable address in the current second, rejected ones
     * included; a scheduled task sets it back to zero every second.
     */
    private final AtomicInteger globalLoginsThisSecond = new AtomicInteger(0);
    private static final long LOGIN_COOLDOWN_MS = 1000L;
    /**
     * Both limits cancel and disconnect with the same message, so any count above 25 in a second
     * is rejected.
     */
    private static final int GLOBAL_SOFT_LIMIT = 25;
    private static final int GLOBAL_HARD_LIMIT = 50;

    /**
     * Queued logins per subnet: incremented when offer succeeds and decremented when processQueue
     * drains the entry, whatever then happens to it.
     */
    private final ConcurrentHashMap<String, AtomicInteger> queuedPerSubnet = new ConcurrentHashMap<>();
    private final Set<String> processingConnections = ConcurrentHashMap.newKeySet();
    /**
     * Connection id to the time it was marked verified; it is expired lazily by
     * isConnectionVerified and swept every 5 s.
     */
    private final ConcurrentHashMap<String, Long> verifiedConnections = new ConcurrentHashMap<>();
    /**
     * Connection ids whose original packet is cancelled and whose worker task has not yet queued
     * or rejected them; while an id is here, further LOGIN_STARTs from it are dropped.
     */
    private final Set<String> pendingVerifications = ConcurrentHashMap.newKeySet();

    // -------------------
    // Recent activity
    // -------------------
    private static final ConcurrentHashMap<String, Long> recentNames = new ConcurrentHashMap<>();
    /**
     * Guards both lists together so they stay equal in length, index i of one matching index i of
     * the other.
     */
    private static final Object recentLoginLock = new Object();
    private static final List<String> recentNameList = new ArrayList<>();
    private static final List<Long> recentTimestamps = new ArrayList<>();

    // -------------------
    // Mojang API rate limit
    // -------------------
    private static final AtomicInteger apiCalls   = new AtomicInteger(0);
    /**
     * Start of the current Mojang API window; volatile so a reset by one thread is seen by others.
     */
    private static volatile long apiWindowStart   = System.currentTimeMillis();

    // -------------------
    // Inner class for queued login
    // -------------------
    private static class QueuedLogin {
        final String playerName;
        final UUID packetUUID;
        final InetSocketAddress address;
        /**
         * Owned by the queue entry; processQueue calls cleanUp on it on every path once the entry
         * is drained.
         */
        final PacketReceiveEvent clonedEvent;
        final long queuedTime;
        final String connectionId;
        final String subnet;

        QueuedLogin(String playerName, UUID packetUUID, InetSocketAddress address,
                    PacketReceiveEvent clonedEvent, String subnet) {
            this.playerName   = playerName;
            this.packetUUID   = packetUUID;
            this.address      = address;
            this.clonedEvent  = clonedEvent;
            this.queuedTime   = System.currentTimeMillis();
            // Same host:port format as getConnectionId, so it matches the keys of
            // pendingVerifications and verifiedConnections.
            this.connectionId = (address != null)
                    ? address.getAddress().getHostAddress() + ":" + address.getPort()
                    : null;
            this.subnet       = subnet;
        }
    }

    // -------------------
    // Constructor
    // -------------------
    public LoginStartListener(Logger logger, ScheduledExecutorService scheduledExecutor,
                              ExecutorService executor) {
        super(PacketListenerPriority.LOW);
        this.logger          = logger;
        this.scheduledExecutor = scheduledExecutor;
        this.executor        = executor;

        // Queue draining starts one second after construction and repeats every second.
        scheduledExecutor.scheduleAtFixedRate(this::processQueue,            1, 1, TimeUnit.SECONDS);
        scheduledExecutor.scheduleAtFixedRate(this::cleanupVerifiedConnections, 5, 5, TimeUnit.SECONDS);
        scheduledExecutor.scheduleAtFixedRate(this::cleanupOldNames,         10, 10, TimeUnit.SECONDS);
        // Reset that makes globalLoginsThisSecond a per-second count.
        scheduledExecutor.scheduleAtFixedRate(() -> globalLoginsThisSecond.set(0), 1, 1, TimeUnit.SECONDS);
    }

    // -------------------
    // Core event
    // -------------------
    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // Every other packet type passes through untouched.
        if (event.getPacketType() != PacketType.Login.Client.LOGIN_START) return;

        // Early exit for verified or pending connections
        InetSocketAddress earlyAddr = event.getUser().getAddress();
        String earlyCid = getConnectionId(earlyAddr);
        // A re-injected packet from processQueue passes through this listener again; the verified
        // mark (valid VERIFIED_TTL ms) lets it through instead of queueing it a second time. A
        // further LOGIN_START while the first is still being verified is dropped.
        if (earlyCid != null && isConnectionVerified(earlyCid)) return;
        if (earlyCid != null && pendingVerifications.contains(earlyCid)) {
            event.setCancelled(true);
            return;
        }

        // --- RATE LIMITING (before any async work) ---
        InetSocketAddress ra = event.getUser().getAddress();
        if (ra != null && ra.getAddress() != null) {
            String rSubnet = SubnetUtils.extractSubnet(ra.getAddress().getHostAddress());
            long rNow     = System.currentTimeMillis();

            // Incremented before the limits are tested, so the rejected packets also count toward
            // this second's total.
            int global = globalLoginsThisSecond.incrementAndGet();
            if (global > GLOBAL_HARD_LIMIT) {
                event.setCancelled(true);
                CRC.recordCancellation(rSubnet);
                DisconnectHelper.sendAndClose(event, DisconnectHelper.RATE_LIMIT_1S);
                return;
            }
            if (global > GLOBAL_SOFT_LIMIT) {
                event.setCancelled(true);
                CRC.recordCancellation(rSubnet);
                DisconnectHelper.sendAndClose(event, DisconnectHelper.RATE_LIMIT_1S);
                return;
            }

            // Single-element arrays let the compute lambda report results, since a lambda cannot
            // assign to local variables.
            final long[]    cooldownRemaining = { 1L };
            final boolean[] cooldownBlocked   = { false };
            // compute is atomic per subnet key. Example: a login at t=0 stores 1000; another at
            // t=400 is blocked with remaining max(1, (600+999)/1000) = 1 second, and the expiry
            // moves to 2000, so retrying during a cooldown keeps extending it.
            loginCooldowns.compute(rSubnet, (k, existing) -> {
                if (existing != null && rNow < existing) {
                    cooldownBlocked[0]   = true;
                    cooldownRemaining[0] = Math.max(1L, (existing - rNow + 999L) / 1000L);
                    return existing + LOGIN_COOLDOWN_MS;
                }
                return rNow + LOGIN_COOLDOWN_MS;
            });

            if (cooldownBlocked[0]) {
                event.setCancelled(true);
                CRC.recordCancellation(rSubnet);
                DisconnectHelper.sendAndClose(event, DisconnectHelper.rateLimitMessage(cooldownRemaining[0]));
                return;
            }
        }
        // ----------------------------------------------------------

        WrapperLoginClientLoginStart loginStart;
        try {
            // Parsing fails on a malformed packet; that counts as a cancellation for the sender's
            // subnet.
            loginStart = new WrapperLoginClientLoginStart(event);
        } catch (Exception ex) {
            // Malformed packet — count against subnet and close immediately
            recordSubnetCancellation(event);
            event.setCancelled(true);
            safelyClose(event, null);
            return;
        }

        InetSocketAddress address   = event.getUser().getAddress();
        String connectionId         = getConnectionId(address);

        PacketReceiveEvent clonedEvent;
        try {
            // The clone outlives this call: the worker and processQueue use it to reach the user,
            // to disconnect, and finally to clean up, after the original event has been cancelled.
            clonedEvent = event.clone();
        } catch (Exception ex) {
            event.setCancelled(true);
            safelyClose(event, connectionId);
            return;
        }

        // The original is always cancelled, so the server sees this login only when processQueue
        // re-injects it.
        event.setCancelled(true);

        if (connectionId != null) {
            // Marked before the async task starts, so a second LOGIN_START from the same
            // connection is dropped rather than verified twice.
            pendingVerifications.add(connectionId);
        }

        final String playerName          = loginStart.getUsername();
        // The packet's UUID is optional; a missing UUID becomes null and makes every Mojang UUID
        // comparison fail.
        final UUID packetUUID            = loginStart.getPlayerUUID().orElse(null);

        try {
            // Verification may call MojangAPI.fetchUUID, so it runs on the executor instead of
            // inside the packet listener call.
            executor.execute(() -> {
                try {
                    // ---------- VERIFICATION ----------
                    Component failMsg = verifyLogin(playerName, packetUUID, address);

                    if (failMsg != null) {
                        DisconnectHelper.sendAndClose(clonedEvent, failMsg);
                        if (connectionId != null) pendingVerifications.remove(connectionId);
                        try { clonedEvent.cleanUp(); } catch (Exception ignored) {}
                        return;
                    }

                    // ---------- QUEUE WITH PER-SUBNET CAP ----------
                    String ip   = resolveIp(address);
                    String subnet = SubnetUtils.extractSubnet(ip);

                    // Subnets with MAX_QUEUE_PER_SUBNET entries already waiting are closed instead
                    // of queued.
                    AtomicInteger slots = queuedPerSubnet.computeIfAbsent(subnet, s -> new AtomicInteger(0));
                    if (slots.get() >= MAX_QUEUE_PER_SUBNET) {
                        safelyClose(clonedEvent, connectionId);
                        return;
                    }

                    QueuedLogin queued = new QueuedLogin(playerName, packetUUID, address, clonedEvent, subnet);
                    // offer does not block and returns false once the queue holds MAX_QUEUE_SIZE
                    // entries.
                    if (loginQueue.offer(queued)) {
                        slots.incrementAndGet();
                        // Once queued, the id is neither pending nor verified until processQueue
                        // marks it.
                        if (connectionId != null) pendingVerifications.remove(connectionId);
                    } else {
                        safelyClose(clonedEvent, connectionId);
                    }
                } catch (Exception ex) {
                    safelyClose(clonedEvent, connectionId);
                    ex.printStackTrace();
                }
            });
        } catch (RejectedExecutionException ex) {
            // If the executor refuses the task, the connection is closed here so the cloned event
            // is still cleaned up.
            safelyClose(clonedEvent, connectionId);
        }
    }

    // -------------------
    // Queue processing
    // -------------------
    private void processQueue() {
        List<QueuedLogin> batch = new ArrayList<>(LOGINS_PER_SECOND);
        // Removes at most LOGINS_PER_SECOND entries; the rest wait for later runs, where QUEUE_TTL
        // may expire them.
        loginQueue.drainTo(batch, LOGINS_PER_SECOND);
        long now = System.currentTimeMillis();

        for (QueuedLogin queued : batch) {
            // Always decrement subnet counter — even for zombied slots
            if (queued.subnet != null) {
                AtomicInteger counter = queuedPerSubnet.get(queued.subnet);
                if (counter != null) counter.decrementAndGet();
            }

            // Zombied slot — cleanUp to prevent leak but never re-inject
            if (queued.address == null) {
                try { queued.clonedEvent.cleanUp(); } catch (Exception ignored) {}
                continue;
            }

            // Drop stale queue entries
            if (now - queued.queuedTime > QUEUE_TTL) {
                safelyClose(queued.clonedEvent, queued.connectionId);
                continue;
            }

            String cid = queued.connectionId;
            if (cid != null) processingConnections.add(cid);

            try {
                // Marked before receivePacket so the re-injected packet hits the verified early
                // exit in onPacketReceive instead of being queued again.
                if (cid != null) markConnectionVerified(cid);
                User user = queued.clonedEvent.getUser();
                // A new packet is built from the stored name and UUID and delivered as if the
                // client had sent it.
                WrapperLoginClientLoginStart reInject = new WrapperLoginClientLoginStart(
                        user.getClientVersion(), queued.playerName, null, queued.packetUUID);
                user.receivePacket(reInject);
            } catch (Exception ex) {
                try { queued.clonedEvent.getUser().closeConnection(); } catch (Exception ignored) {}
                ex.printStackTrace();
            } finally {
                if (cid != null) processingConnections.remove(cid);
                // Runs after success and after failure alike, so the cloned event is always
                // released.
                try { queued.clonedEvent.cleanUp(); } catch (Exception ignored) {}
            }
        }
    }

    // -------------------
    // Verification
    // -------------------
    /**
     * Returns null if the login should proceed to queue.
     * Returns a Component reason if the login should be rejected.
     */
    private Component verifyLogin(String playerName, UUID packetUUID, InetSocketAddress address) {
        // Checks run in a fixed order, and the first rejection returns a disconnect message; null
        // means the login may be queued.
        String ip     = resolveIp(address);
        String subnet = SubnetUtils.extractSubnet(ip);

        AccountGuard.EvaluationResult guard = AccountGuard.evaluate(playerName, ip, subnet, logger);
        // Compares enum ordinals, so SUSPICIOUS and every tier declared after it count as
        // suspicious.
        boolean suspiciousAccount = guard.tier().ordinal() >= AccountGuard.Tier.SUSPICIOUS.ordinal();

        String storedSubnet = FastPass.getVerified().get(playerName);
        // PENDING_KEY is a marker value, not a subnet, so it does not count as a
        // fast-pass entry.
        boolean inFastPass  = storedSubnet != null && !FastPass.PENDING_KEY.equals(storedSubnet);
        // A fast-pass name is still rejected when HIGH_RISK. From its stored subnet it is accepted
        // at once, skipping every later check; from any other subnet it goes through the full
        // checks.
        if (inFastPass) {
            if (guard.tier() == AccountGuard.Tier.HIGH_RISK) {
                CRC.recordCancellation(subnet);
                return DisconnectHelper.accountGuardMessage(guard.secondsRemaining());
            }
            if (storedSubnet.equals(subnet)) return null;
        } else if (guard.tier() == AccountGuard.Tier.HIGH_RISK) {
            CRC.recordCancellation(subnet);
            return DisconnectHelper.accountGuardMessage(guard.secondsRemaining());
        }

        // A pending entry is settled only by a Mojang UUID matching the packet UUID, which stores
        // this subnet and saves; save errors are ignored. A mismatch rejects without recording a
        // subnet cancellation.
        if (FastPass.PENDING_KEY.equals(storedSubnet)) {
            if (!canUseMojangAPI()) { CRC.recordCancellation(subnet); return DisconnectHelper.DEFAULT_MESSAGE; }
            UUID mojangUUID = MojangAPI.fetchUUID(playerName);
            if (mojangUUID != null && mojangUUID.equals(packetUUID)) {
                FastPass.verify(playerName, subnet);
                try { FastPass.save(); } catch (Exception ignored) {}
                return null;
            }
            return DisconnectHelper.DEFAULT_MESSAGE;
        }

        if (!LSV.validate(playerName, packetUUID != null ? packetUUID.toString() : null)) {
            CRC.recordCancellation(subnet);
            return DisconnectHelper.DEFAULT_MESSAGE;
        }

        // isLikelyBot also records this name's base in recentNames, so it runs for every login
        // that reaches this point.
        if (isLikelyBot(playerName)) {
            if (!canUseMojangAPI()) { CRC.recordCancellation(subnet); return DisconnectHelper.DEFAULT_MESSAGE; }
            UUID real = MojangAPI.fetchUUID(playerName);
            if (real == null || packetUUID == null || !packetUUID.equals(real)) {
                CRC.recordCancellation(subnet);
                return DisconnectHelper.DEFAULT_MESSAGE;
            }
        }

        long now = System.currentTimeMillis();
        List<String> nameSnapshot;
        List<Long>   timeSnapshot;
        // Appending and copying under one lock gives CheckCaller lists of equal length that
        // include this login.
        synchronized (recentLoginLock) {
            recentNameList.add(playerName);
            recentTimestamps.add(now);
            nameSnapshot = new ArrayList<>(recentNameList);
            timeSnapshot = new ArrayList<>(recentTimestamps);
        }

        int score = CheckCaller.evaluate(playerName,
                packetUUID != null ? packetUUID.toString() : null,
                ip, subnet, recentNames, nameSnapshot, timeSnapshot);

        // Score thresholds: 100 or more rejects; 25 to 99, or a suspicious account, needs a
        // matching Mojang UUID and then earns a fast-pass entry; below 25 and not suspicious is
        // accepted without a lookup. Example: score 40 with a matching UUID is stored in FastPass.
        if (score >= 100) { CRC.recordCancellation(subnet); return DisconnectHelper.DEFAULT_MESSAGE; }

        if (score >= 25 || suspiciousAccount) {
            if (!canUseMojangAPI()) { CRC.recordCancellation(subnet); return DisconnectHelper.DEFAULT_MESSAGE; }
            UUID real = MojangAPI.fetchUUID(playerName);
            if (real == null || packetUUID == null || !packetUUID.equals(real)) {
                CRC.recordCancellation(subnet);
                return DisconnectHelper.DEFAULT_MESSAGE;
            }
            FastPass.verify(playerName, subnet);
            try { FastPass.save(); } catch (Exception ignored) {}
        }

        return null;
    }

    // -------------------
    // Helpers
    // -------------------
    private void safelyClose(PacketReceiveEvent event, String connectionId) {
        // Closes the connection, clears the pending mark so later packets from the id are no
        // longer dropped, and releases the event.
        DisconnectHelper.sendAndClose(event);
        if (connectionId != null) pendingVerifications.remove(connectionId);
        try { event.cleanUp(); } catch (Exception ignored) {}
    }

    private String getConnectionId(InetSocketAddress address) {
        // Returns null for a missing or unresolved address; callers then skip every per-connection
        // map.
        if (address == null || address.getAddress() == null) return null;
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    private String resolveIp(InetSocketAddress address) {
        // Falls back to "unknown" for a missing address, and to the host string for an unresolved
        // one, so subnet extraction always gets a string.
        if (address == null) return "unknown";
        return address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString();
    }

    private boolean isConnectionVerified(String connectionId) {
        Long t = verifiedConnections.get(connectionId);
        if (t == null) return false;
        // Expired marks are removed on read, as well as by the periodic sweep.
        if (System.currentTimeMillis() - t > VERIFIED_TTL) {
            verifiedConnections.remove(connectionId);
            return false;
        }
        return true;
    }

    private void markConnectionVerified(String connectionId) {
        verifiedConnections.put(connectionId, System.currentTimeMillis());
    }

    private void cleanupVerifiedConnections() {
        long now = System.currentTimeMillis();
        verifiedConnections.entrySet().removeIf(e -> now - e.getValue() > VERIFIED_TTL);
    }

    /** Best-effort subnet extraction from a raw event — used for pre-verification cancellations */
    private void recordSubnetCancellation(PacketReceiveEvent event) {
        InetSocketAddress address = event.getUser().getAddress();
        if (address == null || address.getAddress() == null) return;
        CRC.recordCancellation(SubnetUtils.extractSubnet(address.getAddress().getHostAddress()));
    }

    private boolean isLikelyBot(String name) {
        String base      = extractBaseName(name);
        // Flags a name ending in a digit whose base was seen within NAME_TTL. Example: "Steve"
        // followed by "Steve12" flags the second login; "Steve12" followed by "Steve" flags
        // neither, since "Steve" has no trailing digit.
        boolean hasDigits = !name.isEmpty() && Character.isDigit(name.charAt(name.length() - 1));
        boolean result   = hasDigits && recentNames.containsKey(base);
        recentNames.put(base, System.currentTimeMillis());
        return result;
    }

    private String extractBaseName(String name) {
        if (name == null || name.isEmpty()) return name;
        int i = name.length() - 1;
        while (i >= 0 && Character.isDigit(name.charAt(i))) i--;
        // Strips only trailing digits: "Steve12" gives "Steve", "St3ve" stays "St3ve".
        return i < name.length() - 1 ? name.substring(0, i + 1) : name;
    }

    private void cleanupOldNames() {
        long now = System.currentTimeMillis();
        recentNames.entrySet().removeIf(e -> now - e.getValue() > NAME_TTL);
        synchronized (recentLoginLock) {
            long cutoff = now - NAME_TTL;
            // Entries are appended in arrival order, so expired ones are removed from the front,
            // stopping at the first timestamp inside the cutoff.
            while (!recentTimestamps.isEmpty() && recentTimestamps.getFirst() < cutoff) {
                recentTimestamps.removeFirst();
                recentNameList.removeFirst();
            }
        }
        // Purge expired cooldown entries
        loginCooldowns.entrySet().removeIf(e -> e.getValue() < now);
    }

    private boolean canUseMojangAPI() {
        long now = System.currentTimeMillis();
        // The first call after 60 s starts a new window. The counter rises even on denied calls,
        // so in a window the 101st and later calls return false until the reset.
        if (now - apiWindowStart > WINDOW_MS) {
            apiWindowStart = now;
            apiCalls.set(0);
        }
        return apiCalls.incrementAndGet() <= API_LIMIT;
    }
}
