package GalroLor.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class SubnetUtils {

    /**
     * Upper bound for cached IPv6 subnet keys; the cache is cleared when it is full.
     */
    private static final int IP6_CACHE_MAX = 2048;
    private static final ConcurrentHashMap<String, String> ip6Cache = new ConcurrentHashMap<>();

    /**
     * Returns a subnet key: the first three octets for IPv4, the first 48 bits (hex) for IPv6.
     * Single-pass IPv4 scan, no logging.
     */
    public static String extractSubnet(String ip) {
        // Every null or empty address maps to the same "unknown" key, so all of them share one
        // bucket.
        if (ip == null || ip.isEmpty()) return "unknown";

        // presence of ':' indicates IPv6
        if (ip.indexOf(':') >= 0) return extractIPv6Subnet(ip);

        // IPv4 single forward pass: find the third dot and slice before it
        int len = ip.length();
        int dots = 0;
        for (int i = 0; i < len; i++) {
            if (ip.charAt(i) == '.') {
                if (++dots == 3) return ip.substring(0, i);
            }
        }

        // No third dot => malformed address
        return ip;
    }

    private static String extractIPv6Subnet(String ip) {
        String cached = ip6Cache.get(ip);
        if (cached != null) return cached;

        try {
            // For a literal address getByName does no lookup. A non-literal string may trigger a
            // DNS query, and a failed lookup falls back to the raw string.
            byte[] b = InetAddress.getByName(ip).getAddress();
            // An IPv4-mapped address written with colons comes back as 4 bytes and is returned
            // unchanged.
            if (b.length != 16) return ip;

            // Formatting a negative byte with %02x prints two hex digits, because the Formatter
            // uses the byte's unsigned value.
            String result = String.format("%02x%02x:%02x%02x:%02x%02x", b[0], b[1], b[2], b[3], b[4], b[5]);
            if (ip6Cache.size() < IP6_CACHE_MAX) {
                ip6Cache.put(ip, result);

            } else {
                // cache full: clear it and start over
                ip6Cache.clear();
                ip6Cache.put(ip, result);
            }

            return result;
        } catch (UnknownHostException ignored) {
            return ip;
        }
    }
}
