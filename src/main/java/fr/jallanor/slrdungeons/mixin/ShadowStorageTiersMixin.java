package fr.jallanor.slrdungeons.mixin;

import fr.jallanor.slrdungeons.compat.solocraft.ShadowStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Where Shadow Storage is actually counted.
 *
 * <p>Adds the places granted by {@link ShadowStorage} to the first double stored in Solo Leveling's
 * storage tier procedure, for players only.</p>
 */
@Mixin(targets = "net.solocraft.procedures.ShadowStorageTiersProcedure", remap = false)
public abstract class ShadowStorageTiersMixin {

    /**
     * Targets the first double local stored in execute (ordinal 0). With require = 0, the
     * procedure is left untouched if that store is not found.
     */
    @ModifyVariable(method = "execute", at = @At("STORE"), ordinal = 0, require = 0)
    private static double slrdungeons$withSystemPlaces(double step, Entity entity) {
        try {
            // Only players get extra places. Any other entity keeps the procedure's own value.
            return entity instanceof ServerPlayer hunter ? step + ShadowStorage.granted(hunter) : step;
        } catch (RuntimeException ignored) {
            // Falls back to Solo Leveling's own value.
            return step;
        }
    }
}
