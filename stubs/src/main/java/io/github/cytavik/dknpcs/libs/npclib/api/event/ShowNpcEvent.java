// Stand-in for npc-lib's ShowNpcEvent: Post is fired after an NPC was shown to a player.
package io.github.cytavik.dknpcs.libs.npclib.api.event;

import io.github.cytavik.dknpcs.libs.npclib.api.Npc;

public final class ShowNpcEvent {
    private ShowNpcEvent() {
    }

    public static final class Post extends NpcEvent {
        public Post(Npc<?, ?, ?, ?> npc, Object player) {
            super(npc, player);
        }
    }
}
