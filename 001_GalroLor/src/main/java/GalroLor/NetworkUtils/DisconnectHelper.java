/*
 * Builds the kick messages shown to clients refused during login, each a bold red title above a
 * coloured warning line, and sends one before closing the connection. The fixed messages are
 * shared constants. The two factory methods build a new component on each call because the wait
 * time is part of the text.
 */
package GalroLor.NetworkUtils;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.login.server.WrapperLoginServerDisconnect;

import lombok.experimental.UtilityClass;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

@UtilityClass
public final class DisconnectHelper {

    public static final Component RATE_LIMIT_1S = Component.text()
            .append(Component.text("DDoSDefender", NamedTextColor.RED, TextDecoration.BOLD))
            .append(Component.newline())
            .append(Component.text("⚠ Too many requests. Try again in 1s. ⚠", NamedTextColor.YELLOW))
            .build();

    public static final Component DEFAULT_MESSAGE = Component.text()
            .append(Component.text("DDoSDefender", NamedTextColor.RED, TextDecoration.BOLD))
            .append(Component.newline())
            .append(Component.text("⚠ Suspicious activity detected. Connection blocked. ⚠", NamedTextColor.GOLD))
            .build();

    public static Component rateLimitMessage(long seconds) {
        return Component.text()
                .append(Component.text("DDoSDefender", NamedTextColor.RED, TextDecoration.BOLD))
                .append(Component.newline())
                .append(Component.text("⚠ Too many requests. Try again in " + seconds + "s. ⚠", NamedTextColor.YELLOW))
                .build();
    }

    public static Component accountGuardMessage(long seconds) {
        return Component.text()
                .append(Component.text("DDoSDefender", NamedTextColor.RED, TextDecoration.BOLD))
                .append(Component.newline())
                .append(Component.text("⚠ Account flagged. Blocked for " + seconds + "s. ⚠", NamedTextColor.GOLD))
                .build();
    }

    /**
     * Refuses with the generic suspicious-activity text when the caller has no more specific
     * reason.
     */
    public static void sendAndClose(PacketReceiveEvent event) {
        sendAndClose(event, DEFAULT_MESSAGE);
    }

    /**
     * The send and the close are in separate try blocks, so the connection is still closed when
     * the disconnect packet fails. Any exception from either step is discarded.
     */
    public static void sendAndClose(PacketReceiveEvent event, Component message) {
        try {
            // This is a login-phase disconnect packet, so it targets connections that are still
            // logging in.
            event.getUser().sendPacket(new WrapperLoginServerDisconnect(message));
        } catch (Exception ignored) {}
        try {
            event.getUser().closeConnection();
        } catch (Exception ignored) {}
    }
}
