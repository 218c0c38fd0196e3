// Stand-in for Paper 26's Mannequin: a player-shaped entity that shows a profile's name and skin.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import org.bukkit.Location;

public class Mannequin extends Entity {
    private ResolvableProfile profile;

    public Mannequin(Location location) {
        super(EntityType.MANNEQUIN, location);
    }

    public ResolvableProfile getProfile() { return profile; }
    public void setProfile(ResolvableProfile profile) { this.profile = profile; }

    @Override
    public String getName() {
        return profile != null && getCustomName() == null ? profile.name() : super.getName();
    }
}
