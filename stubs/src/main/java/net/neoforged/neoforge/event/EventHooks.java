// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks (not served by any registry): only what slrdungeons
// calls.
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /**
     * Posts FinalizeSpawnEvent, then, unless a listener cancelled it, runs the mob's finalizeSpawn with the
     * (possibly changed) difficulty, spawn type and group data. Returns the group data finalizeSpawn gave, or
     * the event's when it was cancelled.
     */
    @Nullable
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        FinalizeSpawnEvent event = new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), difficulty,
                spawnType, spawnData);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return event.getSpawnData();
        }
        return mob.finalizeSpawn(level, event.getDifficulty(), event.getSpawnType(), event.getSpawnData());
    }
}
