// Stand-in for Minecraft's net.minecraft.util.StringRepresentable (not served by any registry): only what slrdungeons calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;

/** Something with a stable lower-case name used when saving it. */
public interface StringRepresentable {
    String getSerializedName();

    /** A codec writing an enum constant as its serialized name. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] all = values.get();
        return Codec.STRING.xmap(name -> {
            for (E value : all) {
                if (value.getSerializedName().equals(name)) {
                    return value;
                }
            }
            return null;
        }, StringRepresentable::getSerializedName);
    }

    static String[] keys(StringRepresentable[] values) {
        String[] keys = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            keys[i] = values[i].getSerializedName();
        }
        return keys;
    }
}
