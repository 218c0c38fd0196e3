// Stand-in for npc-lib's metadata factories: the metadata key that a value is sent under.
package io.github.cytavik.dknpcs.libs.npclib.api.protocol.meta;

public final class EntityMetadataFactory<T> {
    private final String key;

    private EntityMetadataFactory(String key) {
        this.key = key;
    }

    public String key() { return key; }

    public static EntityMetadataFactory<Boolean> skinLayerMetaFactory() {
        return new EntityMetadataFactory<>("skin_layers");
    }
}
