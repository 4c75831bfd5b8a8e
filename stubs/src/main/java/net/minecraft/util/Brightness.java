// Stand-in for Minecraft's net.minecraft.util.Brightness (not served by any registry): only what slrdungeons calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

/** A block light and a sky light level, each 0..15. */
public record Brightness(int block, int sky) {
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);
    public static final Codec<Brightness> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Brightness input, DynamicOps<T> ops, T prefix) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("block"), ops.createInt(input.block()));
            map.put(ops.createString("sky"), ops.createInt(input.sky()));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Brightness> parse(DynamicOps<T> ops, T input) {
            return ops.get(input, "block").flatMap(ops::getNumberValue).flatMap(block ->
                    ops.get(input, "sky").flatMap(ops::getNumberValue).flatMap(sky -> checked(block.intValue(),
                            sky.intValue())));
        }
    };

    private static DataResult<Brightness> checked(int block, int sky) {
        if (block < 0 || block > 15 || sky < 0 || sky > 15) {
            return DataResult.error(() -> "Light values out of range 0..15: " + block + ", " + sky);
        }
        return DataResult.success(new Brightness(block, sky));
    }

    /** Packed as the renderer expects: block << 4 | sky << 20. */
    public int pack() {
        return block << 4 | sky << 20;
    }

    public static Brightness unpack(int packed) {
        return new Brightness(packed >> 4 & 0xFFFF, packed >> 20 & 0xFFFF);
    }
}
