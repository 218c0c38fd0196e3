// Stand-in for npc-lib's PacketEvents adapter: sends the NPC packets of the stand-in protocol.
package io.github.cytavik.dknpcs.libs.npclib.bukkit.protocol;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import io.github.cytavik.dknpcs.libs.npclib.api.Npc;
import io.github.cytavik.dknpcs.libs.npclib.api.Position;
import io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class BukkitProtocolAdapter {
    private BukkitProtocolAdapter() {
    }

    public static BukkitProtocolAdapter packetEvents() {
        return new BukkitProtocolAdapter();
    }

    /** Uses the PacketEvents instance already set, or makes one. */
    public static void ensurePacketEvents(Plugin plugin) {
        if (PacketEvents.getAPI() != null) return;
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(plugin));
        PacketEvents.getAPI().load();
        PacketEvents.getAPI().init();
    }

    public void spawn(Player player, Npc<?, ?, ?, ?> npc) {
        Position p = npc.position();
        player.show(npc.entityId(), npc.profile().uniqueId(), "player", npc.profile().name(), p.x(), p.y(), p.z());
    }

    public void metadata(Object player, int entityId, String key, String value) {
        ((Player) player).getUser().sendPacket(new PacketWrapper(0x03).writeVarInt(entityId).writeString(key).writeString(value));
    }

    public void remove(Player player, int entityId) {
        player.hide(entityId);
    }
}
