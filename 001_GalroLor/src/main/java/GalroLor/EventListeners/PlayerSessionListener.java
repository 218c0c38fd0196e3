package GalroLor.EventListeners;

import GalroLor.NetworkUtils.AccountGuard;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listens for player join + quit events and reports short sessions to
 * {@link AccountGuard}.
 */
public class PlayerSessionListener implements Listener {

    /** Sessions shorter than this (ms) are reported as short. */
    private static final long SHORT_SESSION_MS = 10_000L;

    /** Tracks login times in-memory so we can calculate durations on quit. */
    private final ConcurrentHashMap<String, Long> sessionStarts = new ConcurrentHashMap<>();

    private final Logger logger;

    public PlayerSessionListener(Logger logger) {
        this.logger = logger;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Keyed by name, so a rejoin before quit overwrites the start time.
        String name = event.getPlayer().getName();
        sessionStarts.put(name, System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        String name = event.getPlayer().getName();
        // Removing on quit keeps the map from growing, and returns null when no join was seen.
        Long joinTime = sessionStarts.remove(name);

        if (joinTime == null) return; // We missed the join somehow — ignore

        long duration = System.currentTimeMillis() - joinTime;
        // Only sessions under SHORT_SESSION_MS are reported, e.g. a 4 000 ms session is reported
        // but a 12 000 ms one is not.
        if (duration < SHORT_SESSION_MS) {
            AccountGuard.recordShortSession(name, duration, logger);
        }
    }
}
