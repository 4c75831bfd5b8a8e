// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType (not served by any registry): only what slrdungeons calls.
package net.minecraft.core.component;

/** A key for one kind of data an item stack can carry. */
public interface DataComponentType<T> {
    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    final class Builder<T> {
        private String name = "custom";

        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public DataComponentType<T> build() {
            return new Simple<>(name);
        }
    }

    /** The plain key implementation: identity equality, a readable name. */
    record Simple<T>(String name) implements DataComponentType<T> {
        @Override
        public boolean equals(Object other) {
            return this == other;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
