// Stand-in for npc-lib's NPC events: the NPC and the player concerned.
package io.github.cytavik.dknpcs.libs.npclib.api.event;

import io.github.cytavik.dknpcs.libs.npclib.api.Npc;

public abstract class NpcEvent {
    private final Npc<?, ?, ?, ?> npc;
    private final Object player;

    protected NpcEvent(Npc<?, ?, ?, ?> npc, Object player) {
        this.npc = npc;
        this.player = player;
    }

    @SuppressWarnings("unchecked")
    public <W, P, I, E> Npc<W, P, I, E> npc() { return (Npc<W, P, I, E>) npc; }

    @SuppressWarnings("unchecked")
    public <P> P player() { return (P) player; }
}
