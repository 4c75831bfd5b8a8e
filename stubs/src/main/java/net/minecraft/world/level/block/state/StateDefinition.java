// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

/** The stand-in only needs the builder that collects a block's properties. */
public final class StateDefinition<O, S> {
    private StateDefinition() {
    }

    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }

        public O owner() {
            return owner;
        }

        public List<Property<?>> properties() {
            return List.copyOf(properties);
        }
    }
}
