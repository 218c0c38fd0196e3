package GalroLor.NetworkUtils;

import com.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake.ConnectionIntention;

import java.util.logging.Logger;

import lombok.experimental.UtilityClass;

/**
 * HPV — Handshake Packet Validator. A handshake passes when its protocol version is plausible, it
 * names the port this server expects, and its intention is a known one.
 */
@UtilityClass
public final class HPV {

    // Release protocol numbers start at 4 (1.7.2) and stay far below the upper bound.
    private static final int MIN_PROTOCOL = 4;
    private static final int MAX_PROTOCOL = 2000;

    private static volatile int expectedPort = 25565;

    public static void init(String expectedHost, int port, Logger logger) {
        expectedPort = port;
        logger.info("HPV expects handshakes for " + expectedHost + ":" + port);
    }

    public static boolean validate(int protocolVersion, int serverPort, ConnectionIntention intention) {
        if (protocolVersion < MIN_PROTOCOL || protocolVersion > MAX_PROTOCOL) return false;
        // A client names the port it dialled, so any other port did not come through this server's
        // own address.
        if (serverPort != expectedPort) return false;
        // Null is what an unknown intention id reads as.
        return intention != null;
    }
}
