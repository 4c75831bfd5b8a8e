// Stand-in for SoloCraft's dungeon runs (mod "sololeveling", not served by any registry): what its portals do when a
// hunter goes through and what a run's creatures do when they die, written from what slrdungeons reads of them.
package net.solocraft.dungeon.runtime;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.solocraft.SololevelingMod;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.entity.Portal1Entity;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.procedures.ShadowKillCreditHelper;
import net.solocraft.procedures.XPGainProcedure;
import net.solocraft.util.DungeonArrival;
import net.solocraft.util.LevelCapRules;

/**
 * Dungeon runs. The first hunter through a portal generates its run: an instance in
 * {@link DungeonInstanceSavedData} at the portal's booked site ({@code tpx}/{@code tpz}) in the level
 * {@code sololeveling:dungeon_dimension_<rank>} (E and D share {@code _d}), built as two plain rooms of stone-brick
 * walls on the level's flat floor (an entry room round the start, and a hall behind a doorway), with an exit portal at
 * the start. The dungeon's creatures (one of each type its datapack definition names) stand in the hall and its boss at
 * the far end, at the entering hunter's level, tagged with the instance. The portal then points at the instance
 * ({@value #GATE_INSTANCE}); later hunters join it. A hunter who goes in carries the instance id
 * ({@value #PLAYER_INSTANCE}), the portal's UUID ({@value #PLAYER_GATE}), where they came from ({@value #PLAYER_RETURN})
 * and the {@code dungeoning} flag. A run creature's death pays its base XP to the credited hunter; the boss's death
 * completes the instance.
 */
@EventBusSubscriber(modid = SololevelingMod.MODID)
public final class DungeonRuns {

    public static final String PLAYER_INSTANCE = "slr_dungeon_instance";
    public static final String PLAYER_GATE = "dungeon_tag";
    public static final String PLAYER_RETURN = "sololeveling_dungeon_return";
    public static final String GATE_INSTANCE = "slr_datapack_gate_instance";
    public static final String MOB_SPAWNED = "slr_dungeon_spawned";
    public static final String MOB_BASE_XP = "slr_dungeon_base_xp";
    /** The pool SoloCraft's portals book their sites in. */
    public static final String SITE_POOL = "sololeveling:gates";
    private static final int WALL_HEIGHT = 4;
    /** Clears a hunter needs for a level. */
    private static final double CLEARS_PER_LEVEL = 4.0;

    private DungeonRuns() {}

    /** A dungeon level: its path starts with {@code dungeon_dimension}. */
    public static boolean isDungeonLevel(Level level) {
        return isDungeonLevel(level.dimension());
    }

    /** A dungeon level's key: its path starts with {@code dungeon_dimension}. */
    public static boolean isDungeonLevel(ResourceKey<Level> dimension) {
        return dimension.location().getPath().startsWith("dungeon_dimension");
    }

    /**
     * Takes the hunter through the portal into its run (generated on the first entry, or again when the instance it
     * pointed at is gone). False when the portal leads nowhere: a datapack gate bound to no loaded dungeon, or no site.
     */
    public static boolean enter(ServerPlayer hunter, Portal1Entity portal) {
        ServerLevel here = hunter.serverLevel();
        DungeonInstanceSavedData data = DungeonInstanceSavedData.get(hunter.server);
        CompoundTag gate = portal.getPersistentData();
        DungeonInstanceSavedData.Instance run = null;
        try {
            run = data.getInstance(UUID.fromString(gate.getString(GATE_INSTANCE))).orElse(null);
        } catch (IllegalArgumentException none) {
            // no run yet
        }
        if (run == null) {
            DatapackDungeonGateHandler.DungeonOption dungeon = dungeonOf(portal, here);
            run = dungeon == null ? null : generate(hunter, portal, dungeon);
            if (run == null) return false;
        }
        run.addParticipant(hunter.getUUID());
        data.setDirty();
        CompoundTag tags = hunter.getPersistentData();
        tags.putString(PLAYER_INSTANCE, run.id().toString());
        tags.putString(PLAYER_GATE, portal.getStringUUID());
        CompoundTag back = new CompoundTag();
        back.putString("dimension", here.dimension().location().toString());
        back.putDouble("x", hunter.getX());
        back.putDouble("y", hunter.getY());
        back.putDouble("z", hunter.getZ());
        tags.put(PLAYER_RETURN, back);
        portal.getEntityData().set(Portal1Entity.DATA_usedbefore, true);
        BlockPos start = run.playerStart().orElseThrow();
        DungeonArrival.arrive(hunter, hunter.server.addLevel(run.dimension()), start.getX() + 0.5, start.getY(),
                start.getZ() + 0.5);
        return true;
    }

    /** The dungeon a portal leads to: a datapack gate's bound dungeon; a plain portal's, any E-rank dungeon. */
    @Nullable
    private static DatapackDungeonGateHandler.DungeonOption dungeonOf(Portal1Entity portal, ServerLevel here) {
        if (portal instanceof DatapackGateEntity gate) {
            return DatapackDungeonGateHandler.binding(gate).flatMap(DatapackDungeonGateHandler::option).orElse(null);
        }
        List<DatapackDungeonGateHandler.DungeonOption> any = DatapackDungeonGateHandler.optionsForRank(ProceduralDungeonRank.E);
        return any.isEmpty() ? null : any.get(here.getRandom().nextInt(any.size()));
    }

    @Nullable
    private static DungeonInstanceSavedData.Instance generate(ServerPlayer hunter, Portal1Entity portal,
                                                              DatapackDungeonGateHandler.DungeonOption dungeon) {
        CompoundTag gate = portal.getPersistentData();
        if (!gate.contains("tpy")) {
            BlockPos site = DungeonSiteAllocator.claim(hunter.serverLevel(), SITE_POOL, portal.getUUID());
            if (site == null) return null;
            gate.putDouble("tpx", site.getX());
            gate.putDouble("tpy", site.getY());
            gate.putDouble("tpz", site.getZ());
        }
        ProceduralDungeonRank rank = portal instanceof DatapackGateEntity datapack
                ? DatapackDungeonGateHandler.rank(datapack).orElse(dungeon.rank()) : dungeon.rank();
        String suffix = rank == ProceduralDungeonRank.E ? "d" : rank.name().toLowerCase(Locale.ROOT);
        ServerLevel level = hunter.server.addLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath(SololevelingMod.MODID, "dungeon_dimension_" + suffix)));
        int x = (int) Math.floor(gate.getDouble("tpx"));
        int z = (int) Math.floor(gate.getDouble("tpz"));
        BlockPos start = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
        int effective = Math.max(1, (int) SololevelingModVariables.of(hunter).Level);
        DungeonInstanceSavedData.Instance run = new DungeonInstanceSavedData.Instance(UUID.randomUUID(), dungeon.id(),
                level.dimension(), hunter.server.overworld().getGameTime(), effective, false);
        run.setPlayerStart(start);
        DungeonInstanceSavedData.Bounds entry = room(level, start.offset(-4, -1, -4), start.offset(4, WALL_HEIGHT, 4));
        DungeonInstanceSavedData.Bounds hall = room(level, start.offset(-10, -1, 4), start.offset(10, WALL_HEIGHT, 46));
        DungeonInstanceSavedData.Bounds door = new DungeonInstanceSavedData.Bounds(start.offset(-1, 0, 4), start.offset(1, 2, 4));
        BlockPos.betweenClosed(door.min(), door.max()).forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
        run.addRoom(new DungeonInstanceSavedData.PlacedRoom(entry, "entry"));
        run.addRoom(new DungeonInstanceSavedData.PlacedRoom(hall, "hall"));
        run.carvedConnections().add(door);
        DungeonInstanceSavedData.get(hunter.server).add(run);

        List<ResourceLocation> mobs = dungeon.mobs();
        // A run's creatures together pay a quarter of the hunter's next level (a level every four clears),
        // shared by role factor.
        double shares = mobs.size() * DungeonMobLevelAdapter.MobRole.NORMAL.factor()
                + (dungeon.boss() != null ? DungeonMobLevelAdapter.MobRole.BOSS.factor() : 0.0);
        double share = LevelCapRules.requiredXpFor(effective) / CLEARS_PER_LEVEL / shares;
        for (int i = 0; i < mobs.size(); i++) {
            spawn(level, run, mobs.get(i), start.offset(3 * i - 3 * (mobs.size() - 1) / 2, 0, 12),
                    DungeonMobLevelAdapter.MobRole.NORMAL, share);
        }
        if (dungeon.boss() != null) {
            spawn(level, run, dungeon.boss(), start.offset(0, 0, 40), DungeonMobLevelAdapter.MobRole.BOSS, share);
        }
        Portal1Entity exit = SololevelingModEntities.PORTAL_1.get().create(level);
        if (exit != null) {
            exit.moveTo(start.getX() + 0.5, start.getY(), start.getZ() - 2.5, 0.0F, 0.0F);
            level.addFreshEntity(exit);
        }
        gate.putString(GATE_INSTANCE, run.id().toString());
        gate.putBoolean(DatapackDungeonGateHandler.TAG_GENERATED, true);
        return run;
    }

    /** Walls a room in stone bricks round its box's edge, on the floor below it; returns the box. */
    private static DungeonInstanceSavedData.Bounds room(ServerLevel level, BlockPos min, BlockPos max) {
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                if (x != min.getX() && x != max.getX() && z != min.getZ() && z != max.getZ()) continue;
                for (int y = min.getY() + 1; y <= min.getY() + WALL_HEIGHT; y++) {
                    level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE_BRICKS.defaultBlockState());
                }
            }
        }
        return new DungeonInstanceSavedData.Bounds(min, max);
    }

    /**
     * Spawns a run creature: tagged with the instance and its base XP ({@code share} times its role's factor), scaled
     * to the run's level, then finalized and added.
     */
    private static void spawn(ServerLevel level, DungeonInstanceSavedData.Instance run, ResourceLocation type, BlockPos at,
                              DungeonMobLevelAdapter.MobRole role, double share) {
        if (!(BuiltInRegistries.ENTITY_TYPE.getOptional(type).map(t -> t.create(level)).orElse(null) instanceof Mob mob)) {
            return;
        }
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        CompoundTag tags = mob.getPersistentData();
        tags.putString(PLAYER_INSTANCE, run.id().toString());
        tags.putBoolean(MOB_SPAWNED, true);
        tags.putInt(MOB_BASE_XP, (int) Math.ceil(share * role.factor()));
        DungeonMobLevelAdapter.applyGenericScaling(mob, run.effectiveLevel(), role);
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
        mob.setPersistenceRequired();
        level.addFreshEntity(mob);
    }

    /** A run creature's death pays its base XP; the boss's completes its instance. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || !mob.getPersistentData().getBoolean(MOB_SPAWNED)) return;
        CompoundTag tags = mob.getPersistentData();
        Player credited = ShadowKillCreditHelper.creditedPlayerForDeath(level, mob, event.getSource().getEntity(),
                event.getSource().getDirectEntity());
        if (credited instanceof ServerPlayer hunter) XPGainProcedure.awardBaseXp(level, hunter, tags.getInt(MOB_BASE_XP));
        if (!"boss".equals(tags.getString(DungeonMobLevelAdapter.TAG_ROLE))) return;
        try {
            DungeonInstanceSavedData data = DungeonInstanceSavedData.get(level);
            data.getInstance(UUID.fromString(tags.getString(PLAYER_INSTANCE))).ifPresent(run -> run.setCompleted(true));
            data.setDirty();
        } catch (IllegalArgumentException noRun) {
            // a boss without a run
        }
    }
}
