package io.github.cytavik.dknpcs;

/**
 * The signed textures property of a skin, as Mojang's session service gives it.
 */
final class SkinData {
    final String value;
    final String signature;

    SkinData(String value, String signature) {
        this.value = value;
        this.signature = signature;
    }
}
