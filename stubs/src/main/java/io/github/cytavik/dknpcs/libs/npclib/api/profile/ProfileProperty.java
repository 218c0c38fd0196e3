// Stand-in for npc-lib's ProfileProperty: a signed profile property such as the textures.
package io.github.cytavik.dknpcs.libs.npclib.api.profile;

public record ProfileProperty(String name, String value, String signature) {
    public static ProfileProperty property(String name, String value, String signature) {
        return new ProfileProperty(name, value, signature);
    }
}
