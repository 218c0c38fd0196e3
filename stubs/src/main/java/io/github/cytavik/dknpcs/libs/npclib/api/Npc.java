// Stand-in for npc-lib's Npc: a tracked player-shaped NPC that exists only in packets.
package io.github.cytavik.dknpcs.libs.npclib.api;

import io.github.cytavik.dknpcs.libs.npclib.api.profile.Profile;
import io.github.cytavik.dknpcs.libs.npclib.api.protocol.meta.EntityMetadataFactory;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Npc<W, P, I, E> {
    private final int entityId;
    private final Position position;
    private final Profile.Resolved profile;
    private final Platform<W, P, I, E> platform;
    final Set<P> shownTo = ConcurrentHashMap.newKeySet();

    Npc(int entityId, Position position, Profile.Resolved profile, Platform<W, P, I, E> platform) {
        this.entityId = entityId;
        this.position = position;
        this.profile = profile;
        this.platform = platform;
    }

    public int entityId() { return entityId; }
    public Position position() { return position; }
    public Profile.Resolved profile() { return profile; }

    public <T> Scheduled<P> changeMetadata(EntityMetadataFactory<T> factory, T value) {
        return player -> platform.adapter().metadata(player, entityId, factory.key(), String.valueOf(value));
    }

    /** Removes the NPC from every player it was shown to and stops tracking it. */
    public void unlink() {
        platform.untrack(this);
    }

    public interface Scheduled<P> {
        void schedule(P player);
    }

    public static final class Builder<W, P, I, E> {
        private final Platform<W, P, I, E> platform;
        private Position position;
        private Profile.Resolved profile;

        Builder(Platform<W, P, I, E> platform) {
            this.platform = platform;
        }

        public Builder<W, P, I, E> position(Position position) {
            this.position = position;
            return this;
        }

        public Builder<W, P, I, E> profile(Profile.Resolved profile) {
            this.profile = profile;
            return this;
        }

        public Npc<W, P, I, E> buildAndTrack() {
            if (position == null || profile == null) throw new IllegalStateException("position and profile are required");
            return platform.track(new Npc<>(platform.nextEntityId(), position, profile, platform));
        }
    }
}
