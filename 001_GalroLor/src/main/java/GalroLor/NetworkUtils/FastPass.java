package GalroLor.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.UtilityClass;

/**
 * FastPass: Stores verified player/subnet combinations in-memory.
 * Entries can be persisted to disk with the subnet encrypted.
 */
@UtilityClass
public final class FastPass {
    private static File fastPassFile;
    private static final ConcurrentHashMap<String, String> verifiedPlayers = new ConcurrentHashMap<>(); // Player Name -> Subnet
    /**
     * Stored as the subnet value for names passed through prePass, so subnet comparisons must
     * treat it as distinct from any real subnet.
     */
    public static final String PENDING_KEY = "PENDING_VERIFICATION";

    public static void load(File dataFolder) throws IOException {
        fastPassFile = new File(dataFolder, "FastPass.txt");
        if (!fastPassFile.exists()) {
            fastPassFile.createNewFile();
            return;
        }
        // Entries already in memory are kept; names read from the file overwrite matching
        // in-memory entries.
        List<String> lines = Files.readAllLines(fastPassFile.toPath());
        int size = lines.size();
        
        for (int i = 0; i < size; i++) {
            String line = lines.get(i).trim();
            if (!line.isEmpty()) {
                // Split on a single space. Lines with any other number of fields, including double
                // spaces, are skipped.
                String[] parts = line.split(" ");
                if (parts.length == 2) {
                    String name = parts[0];
                    String encryptedPart = parts[1];

                    // Decrypt the stored subnet
                    try {
                        // If decryption fails, for example because the key differs, the entry is
                        // dropped and the next save() removes it from the file.
                        String decryptedSubnet = EncryptionUtils.decrypt(encryptedPart);
                        verifiedPlayers.put(name, decryptedSubnet);
                    } catch (Exception e) {
                        // Skip invalid entries (wrong key or corrupted)
                    }
                }
            }
        }
    }

    /**
     * Does nothing until load() has set the file. The whole file is rewritten from memory,
     * including PENDING_KEY markers.
     */
    public static void save() throws IOException {
        if (fastPassFile == null)
            return;

        List<String> linesToSave = new ArrayList<>();
        // Iterate and encrypt
        for (Map.Entry<String, String> entry : verifiedPlayers.entrySet()) {
            try {
                String name = entry.getKey();
                String subnet = entry.getValue();

                // Encrypt the subnet
                String encryptedSubnet = EncryptionUtils.encrypt(subnet);

                // Always save flat: "PlayerName EncryptedSubnet"
                linesToSave.add(name + " " + encryptedSubnet);

            } catch (Exception e) {

            }
        }

        // Entries that failed to encrypt are left out of linesToSave, so they disappear from disk.
        Files.write(fastPassFile.toPath(), linesToSave);
    }

    public static void verify(String playerName, String subnet) {
        if (playerName == null || playerName.isBlank() || subnet == null) return;

        verifiedPlayers.put(playerName.trim(), subnet);
    }

    /**
     * Returns the live map rather than a copy, so callers' changes affect verification state
     * directly.
     */
    public static ConcurrentHashMap<String, String> getVerified() {
        return verifiedPlayers;
    }

    public static void prePass(String playerName) {
        if (playerName == null || playerName.isBlank()) return;

        // Overwrites any verified subnet already stored for this name.
        verifiedPlayers.put(playerName.trim(), PENDING_KEY); // marks the player as pending verification
    }
}
