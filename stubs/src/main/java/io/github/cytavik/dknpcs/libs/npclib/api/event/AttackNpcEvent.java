// Stand-in for npc-lib's AttackNpcEvent: a player hit an NPC.
package io.github.cytavik.dknpcs.libs.npclib.api.event;

import io.github.cytavik.dknpcs.libs.npclib.api.Npc;

public final class AttackNpcEvent extends NpcEvent {
    public AttackNpcEvent(Npc<?, ?, ?, ?> npc, Object player) {
        super(npc, player);
    }
}
