// Stand-in for npc-lib's world accessor: worlds are found by the name an NPC position holds.
package io.github.cytavik.dknpcs.libs.npclib.bukkit;

public final class BukkitWorldAccessor {
    private BukkitWorldAccessor() {
    }

    public static BukkitWorldAccessor nameBasedAccessor() {
        return new BukkitWorldAccessor();
    }
}
