// Stand-in for Minecraft's net.minecraft.nbt.CollectionTag (not served by any registry): only what slrdungeons calls.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    protected CollectionTag() {
    }

    /** The id of the element kind (0 while an empty list has none). */
    public abstract byte getElementType();

    public abstract boolean setTag(int index, Tag tag);

    public abstract boolean addTag(int index, Tag tag);
}
