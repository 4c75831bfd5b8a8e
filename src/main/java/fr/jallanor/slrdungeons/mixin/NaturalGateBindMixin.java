/*
 * Hooks the end of Solo Leveling's datapack gate spawner and hands the new gate's level and
 * position to GateSeeding.holdNaturalGateNow. The target is named by string with remapping off,
 * and require = 0 lets loading go on if that method is absent; natural gates are then not held
 * here.
 */
package fr.jallanor.slrdungeons.mixin;

import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.solocraft.dungeon.ProceduralDungeonRank;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds a natural gate to the level rule through {@link GateSeeding} as soon as Solo Leveling has
 * spawned it.
 */
@Mixin(targets = "net.solocraft.util.GateSpawnerUtil", remap = false)
public abstract class NaturalGateBindMixin {

    /**
     * TAIL puts the call before the method's final return, so paths that return early are not
     * hooked. Only level and pos are used; the other parameters match the target signature.
     */
    @Inject(
            method = "spawnDatapackGate",
            at = @At("TAIL"),
            require = 0
    )
    private static void slrdungeons$holdToLevelOnBind(ServerLevel level, BlockPos pos,
                                                      RandomSource random, boolean isAllRanks,
                                                      ProceduralDungeonRank dungeonRank,
                                                      List<ResourceLocation> allowedDungeons,
                                                      CallbackInfo ci) {
        // A runtime failure is logged and swallowed, so it never reaches the spawner.
        try {
            GateSeeding.holdNaturalGateNow(level, pos);
        } catch (RuntimeException ex) {
            SlrLog.warn("could not hold a natural gate to the level rule as it was bound: {}", ex.toString());
        }
    }
}
