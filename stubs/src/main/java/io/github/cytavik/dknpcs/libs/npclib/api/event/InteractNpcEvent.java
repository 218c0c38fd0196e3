// Stand-in for npc-lib's InteractNpcEvent: a player right-clicked an NPC.
package io.github.cytavik.dknpcs.libs.npclib.api.event;

import io.github.cytavik.dknpcs.libs.npclib.api.Npc;

public final class InteractNpcEvent extends NpcEvent {
    public InteractNpcEvent(Npc<?, ?, ?, ?> npc, Object player) {
        super(npc, player);
    }
}
