// Stand-in for npc-lib's Profile: a resolved profile has a name, a UUID and its properties.
package io.github.cytavik.dknpcs.libs.npclib.api.profile;

import java.util.Set;
import java.util.UUID;

public interface Profile {
    static Resolved resolved(String name, UUID uniqueId, Set<ProfileProperty> properties) {
        return new Resolved(name, uniqueId, properties);
    }

    record Resolved(String name, UUID uniqueId, Set<ProfileProperty> properties) implements Profile {
    }
}
