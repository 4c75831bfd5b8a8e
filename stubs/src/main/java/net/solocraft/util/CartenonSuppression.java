// Stand-in for SoloCraft's net.solocraft.util.CartenonSuppression (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.server.level.ServerPlayer;

/** The Cartenon Temple suppresses the System's powers: true while the player is in its dimension. */
public final class CartenonSuppression {
    private CartenonSuppression() {}

    public static boolean isSuppressed(ServerPlayer player) {
        var id = player.level().dimension().location();
        return "sololeveling".equals(id.getNamespace()) && id.getPath().startsWith("cartenon");
    }
}
