// Stand-in for Paper 26's ResolvableProfile: a player profile named by its owner, which the server resolves.
package io.papermc.paper.datacomponent.item;

public final class ResolvableProfile {
    private final String name;

    private ResolvableProfile(String name) {
        this.name = name;
    }

    public String name() { return name; }

    public static Builder resolvableProfile() {
        return new Builder();
    }

    public static final class Builder {
        private String name;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public ResolvableProfile build() {
            return new ResolvableProfile(name);
        }
    }
}
