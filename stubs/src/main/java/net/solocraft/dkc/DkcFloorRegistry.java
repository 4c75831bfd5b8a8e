// Stand-in for SoloCraft's net.solocraft.dkc.DkcFloorRegistry (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.dkc;

import net.minecraft.world.level.Level;

/** The Demon Castle floors: SoloCraft dimensions whose path starts with {@code demon_castle}. */
public final class DkcFloorRegistry {
    private DkcFloorRegistry() {}

    public static boolean isDkc(Level level) {
        if (level == null) return false;
        var id = level.dimension().location();
        return "sololeveling".equals(id.getNamespace()) && id.getPath().startsWith("demon_castle");
    }
}
