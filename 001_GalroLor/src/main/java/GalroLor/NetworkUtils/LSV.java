package GalroLor.NetworkUtils;

import java.util.UUID;

import lombok.experimental.UtilityClass;

/**
 * LSV — Login Start Validator. The name must be one a Minecraft account can have (3 to 16 of
 * A-Z, a-z, 0-9 and _), and a UUID, when the client sends one, must parse.
 */
@UtilityClass
public final class LSV {

    public static boolean validate(String playerName, String uuidOrNull) {
        if (playerName == null || playerName.length() < 3 || playerName.length() > 16) return false;
        for (int i = 0; i < playerName.length(); i++) {
            char c = playerName.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            if (!allowed) return false;
        }
        // Older clients send no UUID, which is allowed.
        if (uuidOrNull == null) return true;
        try {
            UUID.fromString(uuidOrNull);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
