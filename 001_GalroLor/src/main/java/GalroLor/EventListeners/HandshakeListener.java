/*
 * Rate-limits incoming handshakes by source before login continues. Each handshake is parsed and
 * checked by HPV, and malformed or rejected ones are cancelled, recorded in CRC as "invalid" and
 * closed. Loopback clients then skip every limit. StatusCheck limits status pings per subnet,
 * while login and transfer handshakes pass a server-wide per-second counter and then a per-subnet
 * cooldown. Tasks scheduled in the constructor reset that counter every second and prune idle
 * state every 30 seconds.
 */
package GalroLor.EventListeners;

import GalroLor.NetworkUtils.CRC;
import GalroLor.NetworkUtils.DisconnectHelper;
import GalroLor.NetworkUtils.HPV;
import GalroLor.NetworkUtils.StatusCheck;
import GalroLor.NetworkUtils.SubnetUtils;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HandshakeListener extends PacketListenerAbstract {

    /**
     * Maps each subnet to the time in ms before which further logins from it are refused. The
     * handshake path and the scheduled cleanup both touch it, so it is a concurrent map.
     */
    private final Map<String, Long> loginCooldowns = new ConcurrentHashMap<>();
    private final StatusCheck statusCheck = new StatusCheck();

    // Global login cap — counts all LOGIN/TRANSFER handshakes server-wide, regardless of subnet
    private final AtomicInteger globalLoginsThisSecond = new AtomicInteger(0);

    private static final long LOGIN_COOLDOWN_MS        = 1000L;
    private static final long STATUS_WINDOW_SHORT_MS   = 2000L; // 3 STATUS per 2s per subnet
    private static final int  STATUS_BURST_LIMIT        = 3;
    private static final long IDLE_TTL_MS              = 60_000L;
    private static final long CLEANUP_INTERVAL_S       = 30L;
    private static final int  GLOBAL_SOFT_LIMIT        = 25;    // server-wide logins/s
    private static final int  GLOBAL_HARD_LIMIT        = 50;

    public HandshakeListener(ExecutorService taskExecutor, ScheduledExecutorService scheduledExecutor) {
        super(PacketListenerPriority.LOW);
        // The first cleanup runs 30 s after construction and then every 30 s.
        scheduledExecutor.scheduleAtFixedRate(this::cleanupMaps, CLEANUP_INTERVAL_S, CLEANUP_INTERVAL_S, TimeUnit.SECONDS);
        // Reset global counter every second
        scheduledExecutor.scheduleAtFixedRate(
                () -> globalLoginsThisSecond.set(0), 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        if (event.getPacketType() == PacketType.Handshaking.Client.HANDSHAKE) {
            processHandshake(event);
        }
    }

    private void processHandshake(PacketReceiveEvent event) {
        WrapperHandshakingClientHandshake handshake;
        try {
            handshake = new WrapperHandshakingClientHandshake(event);
        } catch (Exception ex) {
            event.setCancelled(true);
            CRC.recordCancellation("invalid");
            DisconnectHelper.sendAndClose(event);
            return;
        }

        int protocolVersion = handshake.getProtocolVersion();
        int serverPort      = handshake.getServerPort();
        WrapperHandshakingClientHandshake.ConnectionIntention intention = handshake.getIntention();

        // HPV validation — runs before any subnet tracking
        if (!HPV.validate(protocolVersion, serverPort, intention)) {
            event.setCancelled(true);
            CRC.recordCancellation("invalid");
            DisconnectHelper.sendAndClose(event);
            return;
        }

        InetSocketAddress address = event.getUser().getAddress();
        // Uses the numeric address when it resolves, otherwise the host string, and "unknown" when
        // the user has no address at all.
        String ip = address != null && address.getAddress() != null
                ? address.getAddress().getHostAddress()
                : (address != null ? address.getHostString() : "unknown");

        // Returning here, before any counter is touched, means local connections never use global
        // or per-subnet quota.
        if (isLocalhost(ip)) return;

        long now    = System.currentTimeMillis();
        String subnet = SubnetUtils.extractSubnet(ip);

        if (intention == WrapperHandshakingClientHandshake.ConnectionIntention.STATUS) {
            // A true result means the subnet is over its burst limit of 3 pings per 2 s; status
            // pings under the limit pass without action.
            if (statusCheck.check(subnet, now, STATUS_WINDOW_SHORT_MS, STATUS_BURST_LIMIT)) {
                event.setCancelled(true);
                CRC.recordCancellation(subnet);
                DisconnectHelper.sendAndClose(event);
            }

        } else if (intention == WrapperHandshakingClientHandshake.ConnectionIntention.LOGIN
                || intention == WrapperHandshakingClientHandshake.ConnectionIntention.TRANSFER) {

            // Global cap: applies before any per-subnet tracking
            int globalCount = globalLoginsThisSecond.incrementAndGet();
            if (globalCount > GLOBAL_HARD_LIMIT) {
                event.setCancelled(true);
                CRC.recordCancellation(subnet);
                DisconnectHelper.sendAndClose(event, DisconnectHelper.RATE_LIMIT_1S);
                return;
            }
            // Because the hard limit is tested first with the same response, this test rejects
            // every count from 26 to 50. For example, the 26th login in a second is refused.
            if (globalCount > GLOBAL_SOFT_LIMIT) {
                event.setCancelled(true);
                CRC.recordCancellation(subnet);
                DisconnectHelper.sendAndClose(event, DisconnectHelper.RATE_LIMIT_1S);
                return;
            }

            // Per-subnet cooldown; each blocked attempt extends it
            long[] cooldownRemaining = {1L};
            boolean[] blocked = {false};

            // compute runs atomically per key, so two logins from one subnet cannot both see an
            // expired entry. For example, if the entry expires 400 ms from now, the attempt is
            // blocked, waits (400+999)/1000 = 1 s, and the expiry moves to now+1400. If the entry
            // is absent or expired, the attempt passes and the expiry is set to now+1000.
            loginCooldowns.compute(subnet, (k, existing) -> {
                if (existing != null && now < existing) {
                    blocked[0] = true;
                    // The remaining time is rounded up to whole seconds and is never below 1.
                    cooldownRemaining[0] = Math.max(1L, (existing - now + 999L) / 1000L);
                    return existing + LOGIN_COOLDOWN_MS;
                }
                return now + LOGIN_COOLDOWN_MS;
            });

            if (blocked[0]) {
                event.setCancelled(true);
                CRC.recordCancellation(subnet);
                DisconnectHelper.sendAndClose(event, DisconnectHelper.rateLimitMessage(cooldownRemaining[0]));
            }
        }
    }

    private void cleanupMaps() {
        long cutoff = System.currentTimeMillis() - IDLE_TTL_MS;
        // Removes cooldowns that ended more than 60 s ago. Active or recently ended ones stay, so
        // an ongoing block is not lost.
        loginCooldowns.entrySet().removeIf(e -> e.getValue() < cutoff);
        statusCheck.cleanup(cutoff);
        CRC.cleanup();
    }

    private boolean isLocalhost(String ip) {
        return "127.0.0.1".equals(ip) || "::1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip);
    }
}
