// Stand-in for npc-lib's Position: where an NPC stands, with its world's name.
package io.github.cytavik.dknpcs.libs.npclib.api;

public record Position(double x, double y, double z, float yaw, float pitch, String worldId) {
}
