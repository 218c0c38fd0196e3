// Stand-in for a Bukkit player: a connected client of the stand-in server, at a place in its world.
package org.bukkit.entity;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final User user;

    public Player(String name, UUID uuid, User user, Location location) {
        super(EntityType.PLAYER, location, uuid);
        this.name = name;
        this.user = user;
    }

    @Override
    public String getName() { return name; }
    public User getUser() { return user; }
    public void setLocation(Location location) { this.location = location; }

    @Override
    public void sendMessage(String message) {
        user.sendPacket(new PacketWrapper(0x00).writeString(message));
    }

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    @Override
    public boolean isOp() { return Bukkit.getServer().isOp(name); }

    @Override
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().hasPermission(this, permission);
    }

    /** Sends a spawn-entity packet for this entity to this player. */
    public void show(Entity entity) {
        Location l = entity.getLocation();
        show(entity.getEntityId(), entity.getUniqueId(), entity.getType().name().toLowerCase(), entity.getName(), l.getX(), l.getY(), l.getZ());
    }

    /** Sends a spawn-entity packet, also for entities that exist only in packets. */
    public void show(int entityId, UUID uuid, String type, String name, double x, double y, double z) {
        user.sendPacket(new PacketWrapper(0x01).writeVarInt(entityId).writeUUID(uuid).writeString(type).writeString(name)
                .writeDouble(x).writeDouble(y).writeDouble(z));
    }

    public void hide(int entityId) {
        user.sendPacket(new PacketWrapper(0x02).writeVarInt(entityId));
    }
}
