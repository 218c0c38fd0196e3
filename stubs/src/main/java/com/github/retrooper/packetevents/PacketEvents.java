// Stand-in for PacketEvents' static holder of its API instance.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    public static void setAPI(PacketEventsAPI instance) { api = instance; }
    public static PacketEventsAPI getAPI() { return api; }
}
