// Stand-in for SoloCraft's net.solocraft.util.GateSpawnerUtil (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.init.SololevelingModEntities;

/** Spawns natural gates (a mixin target of slrdungeons, which holds each new gate to its level rule). */
public final class GateSpawnerUtil {
    private GateSpawnerUtil() {}

    /**
     * Spawns a datapack gate at {@code pos}: at a random rank when {@code isAllRanks}, else at {@code rank}, bound to a
     * random dungeon among {@code allowedDungeons} (or, when that is empty, among the rank's registered dungeons). A
     * gate with no dungeon to bind is still spawned and waits for a selection.
     */
    public static void spawnDatapackGate(ServerLevel level, BlockPos pos, RandomSource random, boolean isAllRanks,
                                         ProceduralDungeonRank rank, List<ResourceLocation> allowedDungeons) {
        ProceduralDungeonRank chosenRank = isAllRanks || rank == null
                ? ProceduralDungeonRank.values()[random.nextInt(ProceduralDungeonRank.values().length)]
                : rank;
        List<ResourceLocation> pool = new ArrayList<>();
        if (allowedDungeons != null && !allowedDungeons.isEmpty()) {
            pool.addAll(allowedDungeons);
        } else {
            DatapackDungeonGateHandler.optionsForRank(chosenRank).forEach(option -> pool.add(option.id()));
        }
        DatapackGateEntity gate = SololevelingModEntities.DATAPACK_GATE.get().create(level);
        if (gate == null) return;
        gate.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        DatapackDungeonGateHandler.initializeSpawn(gate, MobSpawnType.NATURAL);
        if (!pool.isEmpty()) {
            DatapackDungeonGateHandler.bind(gate, pool.get(random.nextInt(pool.size())), chosenRank);
        }
        level.addFreshEntity(gate);
    }
}
