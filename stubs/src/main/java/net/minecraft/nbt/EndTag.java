// Stand-in for Minecraft's net.minecraft.nbt.EndTag (not served by any registry): only what slrdungeons calls.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final TagType<EndTag> TYPE = TagType.of("END", "TAG_End");
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public TagType<EndTag> getType() {
        return TYPE;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) {
    }

    @Override
    public String toString() {
        return "END";
    }
}
