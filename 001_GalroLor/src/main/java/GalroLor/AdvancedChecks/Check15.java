package GalroLor.AdvancedChecks;

import java.util.UUID;

import lombok.experimental.UtilityClass;

/**
 * Advanced Check 15: UUID Version
 * <p>
 * Online-mode accounts carry random (version 4) UUIDs, while offline-mode clients send the
 * name-based (version 3) UUID of "OfflinePlayer:name". Any other version is one no client makes.
 * No UUID (older clients send none) scores 0, and so does one that does not parse, which LSV
 * already refuses.
 */
@UtilityClass
public final class Check15 {

    public static int scoreUUIDVersion(final String uuidOrNull) {
        if (uuidOrNull == null) return 0;

        final int version;
        try {
            version = UUID.fromString(uuidOrNull).version();
        } catch (IllegalArgumentException e) {
            return 0;
        }
        if (version == 4) return 0;
        return version == 3 ? 20 : 30;
    }
}
