// Stand-in for npc-lib's Bukkit platform builder; build() refuses server versions it does not support.
package io.github.cytavik.dknpcs.libs.npclib.bukkit;

import io.github.cytavik.dknpcs.libs.npclib.api.Platform;
import io.github.cytavik.dknpcs.libs.npclib.bukkit.protocol.BukkitProtocolAdapter;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class BukkitPlatform {
    private BukkitPlatform() {
    }

    public static Builder bukkitNpcPlatformBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Plugin plugin;
        private BukkitProtocolAdapter adapter;

        public Builder extension(Plugin plugin) {
            this.plugin = plugin;
            return this;
        }

        public Builder packetFactory(BukkitProtocolAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * The accessor is ignored in this stub, whereas npc-lib's builder keeps it to resolve
         * worlds.
         */
        public Builder worldAccessor(BukkitWorldAccessor accessor) {
            return this;
        }

        /**
         * The controller is ignored here, so no action controller is configured.
         */
        public Builder actionController(Consumer<Object> controller) {
            return this;
        }

        /** Supports 1.8 up to the last 1.x release. */
        public Platform<World, Player, ItemStack, Plugin> build() {
            String version = Bukkit.getBukkitVersion();
            String[] parts = version.split("[.-]");
            if (!parts[0].equals("1") || Integer.parseInt(parts[1]) < 8) {
                throw new UnsupportedOperationException("Unsupported server version " + version);
            }
            BukkitProtocolAdapter.ensurePacketEvents(plugin);
            return new Platform<>(plugin, adapter);
        }
    }
}
