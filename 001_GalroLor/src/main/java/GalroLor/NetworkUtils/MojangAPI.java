package GalroLor.NetworkUtils;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.UtilityClass;

/**
 * Looks up an account's UUID by name with Mojang's profile API (the mojang.api.url setting, Mojang's
 * own address by default). Answers, found or not, are cached for CACHE_TTL_MS; failures are not.
 */
@UtilityClass
public final class MojangAPI {

    private static final long CACHE_TTL_MS = 10 * 60_000L;
    private static final int TIMEOUT_MS = 5_000;

    private record CacheEntry(UUID uuid, long expiresAt) {}

    private static final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /** Returns null when no account has this name or Mojang cannot be reached. */
    public static UUID fetchUUID(String name) {
        // Names are case-insensitive at Mojang, so "Notch" and "notch" share one cache entry.
        String key = name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        CacheEntry cached = cache.get(key);
        if (cached != null && cached.expiresAt() > now) return cached.uuid();

        try {
            String base = System.getProperty("mojang.api.url", "https://api.mojang.com");
            HttpURLConnection connection = (HttpURLConnection) URI.create(base + "/users/profiles/minecraft/"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8)).toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            UUID uuid = null;
            if (code == 200) {
                try (InputStream in = connection.getInputStream()) {
                    // Mojang writes the id as 32 hex digits without dashes.
                    String id = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject().get("id").getAsString();
                    uuid = new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16), Long.parseUnsignedLong(id.substring(16), 16));
                }
            } else if (code != 204 && code != 404) {
                return null;
            }
            cache.put(key, new CacheEntry(uuid, now + CACHE_TTL_MS));
            return uuid;
        } catch (Exception e) {
            return null;
        }
    }

    public static void cleanup() {
        long now = System.currentTimeMillis();
        cache.entrySet().removeIf(e -> e.getValue().expiresAt() <= now);
    }
}
