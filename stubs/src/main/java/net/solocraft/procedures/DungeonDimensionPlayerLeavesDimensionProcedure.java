// Stand-in for SoloCraft's net.solocraft.procedures.DungeonDimensionPlayerLeavesDimensionProcedure (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.procedures;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.solocraft.SololevelingMod;
import net.solocraft.dungeon.runtime.DungeonEncounterRuntime;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;
import net.solocraft.dungeon.runtime.DungeonRuns;
import net.solocraft.dungeon.runtime.SnowRedGateArenaManager;
import net.solocraft.network.SololevelingModVariables;

/**
 * Leaving a dungeon level: run when a player changes dimension out of one, or respawns after dying in one. The hunter
 * leaves their run's instance and is no longer bound to it (instance tag, gate tag and return point dropped,
 * {@code dungeoning} off). {@link #emergencyExit} is SoloCraft's way out: it sends the hunter back where they entered.
 */
@EventBusSubscriber(modid = SololevelingMod.MODID)
public final class DungeonDimensionPlayerLeavesDimensionProcedure {
    private DungeonDimensionPlayerLeavesDimensionProcedure() {}

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (DungeonRuns.isDungeonLevel(event.getFrom())) {
            execute(event.getEntity().level(), event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawned(PlayerEvent.Clone event) {
        if (event.isWasDeath() && DungeonRuns.isDungeonLevel(event.getOriginal().level())) {
            event.getEntity().getPersistentData().putString(DungeonRuns.PLAYER_INSTANCE,
                    event.getOriginal().getPersistentData().getString(DungeonRuns.PLAYER_INSTANCE));
            execute(event.getEntity().level(), event.getEntity());
        }
    }

    public static void execute(LevelAccessor world, Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag tags = player.getPersistentData();
        try {
            DungeonInstanceSavedData data = DungeonInstanceSavedData.get(player.server);
            data.getInstance(UUID.fromString(tags.getString(DungeonRuns.PLAYER_INSTANCE))).ifPresent(run -> {
                DungeonEncounterRuntime.clearHighlightsFor(player, run);
                run.removeParticipant(player.getUUID());
                SnowRedGateArenaManager.onParticipantExited(player.server, run);
                data.setDirty();
            });
        } catch (IllegalArgumentException noRun) {
            // not in a run
        }
        tags.remove(DungeonRuns.PLAYER_INSTANCE);
        tags.remove(DungeonRuns.PLAYER_GATE);
        tags.remove(DungeonRuns.PLAYER_RETURN);
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        vars.dungeoning = false;
        vars.syncPlayerVariables(player);
    }

    /**
     * Sends a hunter in a dungeon back where they entered it (the overworld spawn when that is not known); leaving the
     * level runs {@link #execute}. False when the player is not in a dungeon (nothing to leave) or the travel was
     * refused.
     */
    public static boolean emergencyExit(ServerPlayer player) {
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        if (!vars.dungeoning && !DungeonRuns.isDungeonLevel(player.level())) return false;
        CompoundTag back = player.getPersistentData().getCompound(DungeonRuns.PLAYER_RETURN);
        ResourceLocation dimension = ResourceLocation.tryParse(back.getString("dimension"));
        ServerLevel home = dimension == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (home == null) {
            home = player.server.getLevel(Level.OVERWORLD);
            BlockPos spawn = home.getSharedSpawnPos();
            back.putDouble("x", spawn.getX() + 0.5);
            back.putDouble("y", spawn.getY());
            back.putDouble("z", spawn.getZ() + 0.5);
        }
        ServerLevel from = player.serverLevel();
        player.teleportTo(home, back.getDouble("x"), back.getDouble("y"), back.getDouble("z"), player.getYRot(), player.getXRot());
        // A cancelled travel (EntityTravelToDimensionEvent) leaves the hunter in the dungeon.
        if (home != player.level()) return false;
        if (home == from) execute(home, player);
        return true;
    }
}
