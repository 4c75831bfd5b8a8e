// Stand-in for Minecraft's net.minecraft.nbt.TagType (not served by any registry): only what slrdungeons calls.
package net.minecraft.nbt;

/** Names one tag kind; the binary reading itself lives in {@link NbtIo}. */
public interface TagType<T extends Tag> {
    String getName();

    String getPrettyName();

    static <T extends Tag> TagType<T> of(String name, String prettyName) {
        return new TagType<>() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getPrettyName() {
                return prettyName;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
