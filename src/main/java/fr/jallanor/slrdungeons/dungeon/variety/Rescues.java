package fr.jallanor.slrdungeons.dungeon.variety;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.ChampionHandler;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Rescue markers: a lone hunter is found crouched inside the instance, and delivering
 * them out is worth points. Adds no combat at all — they never fight, and shadows pass
 * right through them.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Rescues {

    /** Persistent-data marker for rescue rookies. */
    public static final String TAG_RESCUE = "slrdungeons_rescue";

    /** The mob the rescue marker spawns. */
    public static final String CREATURE = "guild_rookie";

    /** Persistent-data flag marking the rookie as wounded. */
    private static final String TAG_WOUNDED = "slrdungeons_wounded";
    /** Percent chance on arriving in a dungeon that there is somebody to find. */
    static final int DEFAULT_PERCENT = 10;

    /** Ticks after arrival before the rookie is placed. */
    private static final int DELAY = 300;
    /**
     * Placement and upkeep run once per this many server ticks. A pending placement therefore
     * lands on the first poll at or after it is due.
     */
    private static final int POLL = 40;
    /** Most rescues tracked at once. */
    private static final int TRACK_CAP = 32;
    /**
     * Most instance ids remembered as already rolled. The oldest are dropped first.
     */
    private static final int DECIDED_CAP = 512;

    /**
     * The rookie stops walking within this many blocks of its rescuer.
     */
    private static final double STOP_DISTANCE = 3.0;
    /** Past this distance the rookie is teleported to its rescuer. */
    private static final double PULL_DISTANCE = 32.0;
    /** How close the rookie must be when its rescuer leaves the dungeon. */
    private static final double EXIT_RANGE = 16.0;
    /** How close the rookie must be to its rescuer when a dungeon boss dies. */
    private static final double BOSS_RANGE = 96.0;
    /**
     * Hunters this close to an unclaimed rookie get the action-bar hint.
     */
    private static final double HINT_RANGE = 6.0;
    /** How long a claimed rookie waits for its rescuer to come back. */
    private static final long ABANDON_TICKS = 6_000L;
    /** How long an unclaimed rookie lingers. */
    private static final long UNCLAIMED_TICKS = 36_000L;
    /** Share of max health the rookie spawns with. */
    private static final float WOUNDED_SHARE = 0.35F;

    /** The rescue marker and who has taken them, if anyone. */
    static final class Rescue {
        final UUID rookie;
        final ResourceKey<Level> dimension;
        final String instance;
        final String dungeonId;
        final DungeonRank rank;
        /**
         * Overworld game time at spawn. It starts both upkeep clocks.
         */
        final long spawnedAt;
        /** Set the first time somebody asks them to follow. */
        @Nullable UUID rescuer;
        /** Last tick the rescuer was seen in the rookie's level; paces the abandonment clock. */
        long rescuerSeen;

        Rescue(UUID rookie, ResourceKey<Level> dimension, String instance, String dungeonId,
               DungeonRank rank, long spawnedAt) {
            this.rookie = rookie;
            this.dimension = dimension;
            this.instance = instance;
            this.dungeonId = dungeonId;
            this.rank = rank;
            this.spawnedAt = spawnedAt;
            this.rescuerSeen = spawnedAt;
        }
    }

    /** A roll that came up yes but has no room placement yet. */
    private record Pending(ResourceKey<Level> dimension, long due) {}

    /**
     * Keyed by rookie UUID, in spawn order.
     */
    private static final Map<UUID, Rescue> TRACKED = new LinkedHashMap<>();
    /**
     * Keyed by instance id, so an instance has at most one placement waiting.
     */
    private static final Map<String, Pending> PENDING = new HashMap<>();
    /** One roll per dungeon instance. */
    private static final java.util.LinkedHashSet<String> DECIDED = new java.util.LinkedHashSet<>();
    /** Test affordance: player UUID -> "put me with a rescue in my next dungeon". */
    private static final java.util.Set<UUID> ARMED = new java.util.HashSet<>();

    private Rescues() {}

    public static boolean isRescue(net.minecraft.world.entity.Entity entity) {
        return entity instanceof DungeonMobEntity
                && entity.getPersistentData().getBoolean(TAG_RESCUE);
    }

    // --- The roll --------------------------------------------------------------------

    @SubscribeEvent
    public static void onArrive(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SlrWorlds.inADungeon(player.level())) return;
        String id = Variety.instanceOf(player);
        // Only real instances roll, and each only once.
        if (id.isBlank() || !DECIDED.add(id)) return;
        // DECIDED keeps insertion order, so this drops the oldest ids first. An evicted instance
        // entered again would roll a second time.
        Iterator<String> eldest = DECIDED.iterator();
        while (DECIDED.size() > DECIDED_CAP && eldest.hasNext()) {
            eldest.next();
            eldest.remove();
        }
        ServerLevel level = player.serverLevel();
        // An armed player skips the gamerules and the roll.
        if (!ARMED.remove(player.getUUID())) {
            if (!SlrGameRules.enabled(level, SlrGameRules.RESCUES, true)) return;
            if (!SlrGameRules.enabled(level, SlrGameRules.DUNGEONS,
                    fr.jallanor.slrdungeons.config.SlrConfig.customDungeonsEnabled())) return;
            int chance = SlrGameRules.count(level, SlrGameRules.RESCUE_PERCENT, DEFAULT_PERCENT);
            // nextInt(100) gives 0..99, so a chance of 10 passes on 0..9, ten percent. A chance of
            // 100 or more always passes.
            if (chance <= 0 || level.getRandom().nextInt(100) >= chance) return;
        }
        // This caps PENDING at 64 instances. Past it, the roll is lost.
        if (PENDING.size() >= 64) return;
        // Stamped in the level's game-time.
        PENDING.put(id, new Pending(level.dimension(), level.getGameTime() + DELAY));
    }

    /**
     * Test affordance: whatever the dice said before, this player gets somebody to find in
     * their next dungeon. A dungeon already entered cannot be re-rolled, so it is placed on
     * the spot. Returns what happened, for the chat line.
     */
    public static net.minecraft.network.chat.Component force(ServerPlayer player) {
        String id = Variety.instanceOf(player);
        // Inside a run this places a rookie at once. It bypasses the gamerules, the roll, DECIDED
        // and PENDING, but spawnAt still enforces TRACK_CAP. Without a known instance it falls
        // back to rank E and level 1.
        if (SlrWorlds.inADungeon(player.level()) && !id.isBlank()) {
            ServerLevel level = player.serverLevel();
            DungeonInstanceSavedData.Instance instance = Variety.instance(level.getServer(), id);
            Optional<DungeonEntry> entry = Variety.dungeonOf(instance);
            BlockPos spot = fr.jallanor.slrdungeons.world.event.EventSupport
                    .scatter(level, player.blockPosition(), STOP_DISTANCE, level.getRandom());
            Mob rookie = spawnAt(level, spot, id,
                    entry.map(DungeonEntry::id).orElse(""),
                    entry.map(DungeonEntry::rank).orElse(DungeonRank.E),
                    instance == null ? 1 : instance.effectiveLevel());
            return rookie == null
                    ? net.minecraft.network.chat.Component.translatable("message.slrdungeons.dev.variety.rescue.none")
                    : net.minecraft.network.chat.Component.translatable(
                        "message.slrdungeons.dev.variety.rescue.placed",
                        spot.getX(), spot.getY(), spot.getZ());
        }
        // Not inside a run yet: the next dungeon entered gets one.
        ARMED.add(player.getUUID());
        return net.minecraft.network.chat.Component.translatable(
                "message.slrdungeons.dev.variety.rescue.armed");
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % POLL != 0) return;
        // Nothing is pending or tracked, so there is no level lookup to do.
        if (PENDING.isEmpty() && TRACKED.isEmpty()) return;
        placePending(server);
        upkeep(server);
    }

    private static void placePending(MinecraftServer server) {
        var it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerLevel level = server.getLevel(entry.getValue().dimension());
            if (level == null) { it.remove(); continue; }
            if (level.getGameTime() < entry.getValue().due()) continue;
            // Removed before the checks below, so any failure after this point drops the roll for
            // good instead of retrying it.
            it.remove();
            String id = entry.getKey();
            DungeonInstanceSavedData.Instance instance = Variety.instance(server, id);
            if (instance == null || TRACKED.size() >= TRACK_CAP) continue;
            BlockPos spot = findSpot(level, instance);
            // No free spot anywhere: this roll is dropped.
            if (spot == null) continue;
            Optional<DungeonEntry> entryDef = Variety.dungeonOf(instance);
            Mob rookie = spawnAt(level, spot, id,
                    entryDef.map(DungeonEntry::id).orElse(""),
                    entryDef.map(DungeonEntry::rank).orElse(DungeonRank.E),
                    instance.effectiveLevel());
            // Hunters are only called when a rookie was actually placed.
            if (rookie == null) continue;
            // Only hunters in this run hear the call.
            for (ServerPlayer hunter : Variety.huntersOf(level, id)) {
                hunter.sendSystemMessage(
                        net.minecraft.network.chat.Component.translatable(
                                "message.slrdungeons.rescue.call")
                                .withStyle(net.minecraft.ChatFormatting.AQUA));
                hunter.playNotifySound(
                        ModSounds.creatureVoice("human").hurt().get(),
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.6F, 0.8F);
            }
        }
    }

    // --- Placement -------------------------------------------------------------------

    /**
     * A loaded stretch of air with floor under it, somewhere other than the spawn
     * room. {@code null} if no such spot turns up.
     */
    @Nullable
    private static BlockPos findSpot(ServerLevel level, DungeonInstanceSavedData.Instance instance) {
        List<DungeonInstanceSavedData.PlacedRoom> rooms = new ArrayList<>(instance.rooms());
        // The shuffle uses a Random seeded from the level's random, so the room order follows the
        // level's random stream.
        Collections.shuffle(rooms, new Random(level.getRandom().nextLong()));
        BlockPos start = instance.playerStart().orElse(null);
        for (DungeonInstanceSavedData.PlacedRoom room : rooms) {
            DungeonInstanceSavedData.Bounds bounds = room.bounds();
            // The spawn room is skipped, and so is any room not fully loaded, so the block checks
            // below never read unloaded chunks.
            if (start != null && bounds.contains(start)) continue;
            if (!level.hasChunksAt(bounds.min(), bounds.max())) continue;
            BlockPos min = bounds.min();
            BlockPos max = bounds.max();
            // Random columns away from the walls, scanned bottom-up for two air blocks
            // over a solid floor.
            for (int tries = 0; tries < 12; tries++) {
                int x = min.getX() + 2 + level.getRandom().nextInt(
                        (int) Math.max(1L, bounds.sizeX() - 4L));
                int z = min.getZ() + 2 + level.getRandom().nextInt(
                        (int) Math.max(1L, bounds.sizeZ() - 4L));
                // Feet start one above the bottom bound and stop two below the top. The floor
                // checked is at least min, and the head block stays under max.
                for (int y = min.getY() + 1; y <= max.getY() - 2; y++) {
                    BlockPos feet = new BlockPos(x, y, z);
                    if (!level.getBlockState(feet).isAir()) continue;
                    if (!level.getBlockState(feet.above()).isAir()) continue;
                    if (!level.getFluidState(feet).isEmpty()) continue;
                    if (!level.getBlockState(feet.below())
                            .isSolidRender(level, feet.below())) continue;
                    return feet;
                }
            }
        }
        return null;
    }

    /** Spawn the rookie for a rescue and start tracking them (the testing grounds use this). */
    @Nullable
    public static Mob spawnAt(ServerLevel level, BlockPos spot, String instanceId,
                              String dungeonId, fr.jallanor.slrdungeons.api.DungeonRank rank, int levelOn) {
        if (TRACKED.size() >= TRACK_CAP) return null;
        Mob rookie;
        try {
            rookie = (Mob) fr.jallanor.slrdungeons.registry.CreatureRegistry.mobType(CREATURE).get().create(level);
        } catch (RuntimeException unknown) {
            // Unknown creature: there is nobody to place.
            SlrLog.debug("rescues: no {} to place ({})", CREATURE, unknown.toString());
            return null;
        }
        // A created mob that is not a DungeonMobEntity is dropped without being added.
        if (!(rookie instanceof DungeonMobEntity mob)) return null;
        mob.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                level.getRandom().nextFloat() * 360F, 0F);
        mob.setCustomName(net.minecraft.network.chat.Component.translatable(
                "entity.slrdungeons.variety.wounded_hunter")
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        mob.setCustomNameVisible(true);
        // Populate equipment the way a vanilla spawn would. Their loot stays empty regardless.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spot),
                net.minecraft.world.entity.MobSpawnType.EVENT, null);
        DungeonMobLevelAdapter.applyGenericScaling(mob, Math.max(1, levelOn),
                DungeonMobLevelAdapter.MobRole.NORMAL);
        mob.setPersistenceRequired();
        mob.getPersistentData().putBoolean(TAG_RESCUE, true);
        mob.getPersistentData().putBoolean(TAG_WOUNDED, true);
        mob.getPersistentData().putString("slrdungeons_variety_instance", instanceId);
        // Rescue clocks run on overworld game time, the same clock upkeep and onInteract read.
        // Pending.due instead uses the dungeon level's own game time.
        long now = level.getServer().overworld().getGameTime();
        Rescue rescue = new Rescue(mob.getUUID(), level.dimension(), instanceId,
                dungeonId, rank, now);
        // Tracking has to happen before addFreshEntity: onJoin refuses any rescue rookie whose
        // UUID is not in TRACKED, so adding first would cancel the spawn. The persistent flags
        // above are set for the same reason, so isRescue already holds when the join event fires.
        // A failed add undoes the entry.
        TRACKED.put(mob.getUUID(), rescue);
        // Tracked before it exists in the world: the join event is what replaces its
        // brain, and it must not find the entity unknown and refuse it.
        if (!level.addFreshEntity(mob)) {
            TRACKED.remove(mob.getUUID());
            return null;
        }
        // Health is set after the level scaling and the add, so the share is taken of the scaled
        // maximum. With a max of 40, the rookie starts at 14.
        mob.setHealth(mob.getMaxHealth() * WOUNDED_SHARE);
        mob.setShiftKeyDown(true);
        return mob;
    }

    // --- Brain -----------------------------------------------------------------------

    /**
     * Every rescue rookie passes through here when it joins a level. One that is not
     * tracked (e.g. reloaded from disk) is refused; a tracked one is pacified.
     */
    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!isRescue(event.getEntity())) return;
        DungeonMobEntity mob = (DungeonMobEntity) event.getEntity();
        // TRACKED lives only in memory and is cleared when the server stops, so a rookie loaded
        // back from disk is never known here and is refused. Anything removed through forget is
        // refused the same way if it joins again.
        if (!TRACKED.containsKey(mob.getUUID())) {
            event.setCanceled(true);
            return;
        }
        pacify(mob);
    }

    /** Strip everything that might make it attack, then give it something to follow. */
    public static void pacify(DungeonMobEntity mob) {
        // Every goal is cleared, including ones the mob type added, before the three below are
        // given.
        mob.goalSelector.removeAllGoals(goal -> true);
        mob.targetSelector.removeAllGoals(goal -> true);
        mob.goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(mob));
        mob.goalSelector.addGoal(1, new FollowRescuerGoal(mob));
        mob.goalSelector.addGoal(8, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(
                mob, net.minecraft.world.entity.player.Player.class, 8F));
        mob.setTarget(null);
        mob.setAggressive(false);
        // The wounded-hunter name is set again after demote.
        if (mob.getPersistentData().getBoolean("slrdungeons_champion")) {
            ChampionHandler.demote(mob);
            mob.setCustomName(net.minecraft.network.chat.Component.translatable(
                    "entity.slrdungeons.variety.wounded_hunter")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
        }
    }

    /** Players and shadows cannot hurt a rescue rookie. */
    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // HIGHEST priority cancels before other handlers see the damage. Only player and shadow
        // damage is blocked, so mobs or the environment can still kill the rookie, and that fails
        // the rescue.
        if (!isRescue(event.getEntity())) return;
        net.minecraft.world.entity.Entity source = event.getSource().getEntity();
        if (source instanceof net.minecraft.world.entity.player.Player
                || isShadow(source)) {
            event.setCanceled(true);
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onTarget(net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event) {
        if (event.getNewAboutToBeSetTarget() == null) return;
        if (!isRescue(event.getNewAboutToBeSetTarget())) return;
        // Only shadows are stopped from targeting a rookie. Other mobs may still target it.
        if (isShadow(event.getEntity())) event.setCanceled(true);
    }

    private static boolean isShadow(@Nullable net.minecraft.world.entity.Entity entity) {
        if (entity == null) return false;
        // The type checks come before the compat lookup. Dungeon mobs and players are never
        // treated as shadows, even when the lookup would match them.
        if (entity instanceof fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity) return true;
        if (entity instanceof DungeonMobEntity || entity instanceof net.minecraft.world.entity.player.Player) return false;
        return fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat.shadowOwnerOf(entity) != null;
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onDrops(net.neoforged.neoforge.event.entity.living.LivingDropsEvent event) {
        if (isRescue(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Interacting with a rookie claims it: the first player to do so becomes the rescuer
     * it follows.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onInteract(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()) return;
        if (!isRescue(event.getTarget())) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Always consume the interaction, whatever the hand and state.
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        if (event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        Rescue rescue = TRACKED.get(event.getTarget().getUUID());
        if (rescue == null) return;
        // The first claim is final. Nothing here ever moves a rescue to another player.
        if (rescue.rescuer == null) {
            rescue.rescuer = player.getUUID();
            rescue.rescuerSeen = player.server.overworld().getGameTime();
            // Back on their feet.
            event.getTarget().setShiftKeyDown(false);
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.slrdungeons.rescue.follow")
                    .withStyle(net.minecraft.ChatFormatting.AQUA), true);
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "message.slrdungeons.rescue.follow.chat")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
            player.level().playSound(null, event.getTarget().blockPosition(),
                    ModSounds.FX_CLANG.value(), net.minecraft.sounds.SoundSource.NEUTRAL,
                    1.0F, 0.9F);
        } else if (!rescue.rescuer.equals(player.getUUID())) {
            ServerPlayer other = player.server.getPlayerList().getPlayer(rescue.rescuer);
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.slrdungeons.rescue.taken",
                    other == null ? "?" : other.getGameProfile().getName())
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        } else {
            // Already following this player.
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.slrdungeons.rescue.following")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        }
    }

    /**
     * Walks the rookie after its rescuer once they are more than {@link #STOP_DISTANCE}
     * apart, and teleports it to them past {@link #PULL_DISTANCE}.
     */
    static final class FollowRescuerGoal extends net.minecraft.world.entity.ai.goal.Goal {
        private final DungeonMobEntity rookie;
        private int repath;

        FollowRescuerGoal(DungeonMobEntity rookie) {
            this.rookie = rookie;
            setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Nullable
        private ServerPlayer rescuer() {
            Rescue rescue = TRACKED.get(rookie.getUUID());
            // Unclaimed: nobody to follow.
            if (rescue == null || rescue.rescuer == null) return null;
            if (rookie.getServer() == null) return null;
            ServerPlayer player = rookie.getServer().getPlayerList().getPlayer(rescue.rescuer);
            if (player == null || player.level() != rookie.level()) return null;
            // In spectator they are watching, not leading.
            if (player.isSpectator()) return null;
            return player;
        }

        @Override
        public boolean canUse() {
            ServerPlayer player = rescuer();
            return player != null
                    && rookie.distanceToSqr(player) > STOP_DISTANCE * STOP_DISTANCE;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal stops once the rookie is within STOP_DISTANCE (squared, 9) or the rescuer
            // can no longer be followed.
            return canUse();
        }

        @Override
        public void start() {
            // repath starts at 0, so the first tick decrements it below zero and paths at once.
            // After that it re-paths every 10 ticks.
            repath = 0;
        }

        @Override
        public void stop() {
            rookie.getNavigation().stop();
        }

        @Override
        public void tick() {
            ServerPlayer player = rescuer();
            if (player == null) return;
            rookie.getLookControl().setLookAt(player, 10F, rookie.getMaxHeadXRot());
            // Too far to walk: bring them over instead.
            if (rookie.distanceToSqr(player) > PULL_DISTANCE * PULL_DISTANCE) {
                rookie.teleportTo(player.getX(), player.getY(), player.getZ());
                rookie.getNavigation().stop();
                return;
            }
            if (--repath <= 0) {
                repath = 10;
                rookie.getNavigation().moveTo(player, 1.15);
            }
        }
    }

    // --- End -------------------------------------------------------------------------

    /**
     * Leaving the dungeon with the rookie close by completes the rescue; leaving it
     * behind only earns a warning.
     */
    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onLeave(net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent event) {
        // The travel event fires before the player leaves, so player.level() is still the dungeon
        // being left.
        if (TRACKED.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only departures from a dungeon count.
        if (!SlrWorlds.inADungeon(player.level())) return;
        ServerLevel from = player.serverLevel();
        // The loop runs over a copy because succeed removes entries from TRACKED.
        for (Rescue rescue : new java.util.ArrayList<>(TRACKED.values())) {
            if (!player.getUUID().equals(rescue.rescuer)) continue;
            if (rescue.dimension != from.dimension()) continue;
            net.minecraft.world.entity.Entity target = from.getEntity(rescue.rookie);
            if (target == null || !target.isAlive()) continue;
            // This is 16 blocks, the EXIT_RANGE value. A rookie left behind stays tracked and
            // falls under the abandonment clock in upkeep.
            if (target.distanceToSqr(player) > EXIT_RANGE * EXIT_RANGE) {
                // Left behind: be told about it, while it can still be walked back for.
                player.sendSystemMessage(
                        net.minecraft.network.chat.Component.translatable(
                                "message.slrdungeons.rescue.left_behind")
                                .withStyle(net.minecraft.ChatFormatting.YELLOW));
                continue;
            }
            // Close enough: they leave together.
            succeed(player, rescue, target);
        }
    }

    /**
     * A rescue rookie dying fails its rescue. A dungeon boss dying completes every claimed
     * rescue of its run whose rookie is alive and near its rescuer.
     */
    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        net.minecraft.world.entity.Entity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        if (TRACKED.isEmpty()) return;

        // The rookie going down fails the rescue — say so, so the quest is not dangling.
        if (isRescue(dead)) {
            // A rookie's death ends tracking whether or not it was claimed. Only a claimed one
            // sends a message.
            Rescue rescue = TRACKED.remove(dead.getUUID());
            if (rescue != null && rescue.rescuer != null) {
                ServerPlayer rescuer = level.getServer().getPlayerList().getPlayer(rescue.rescuer);
                if (rescuer != null) {
                    rescuer.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                            "message.slrdungeons.rescue.lost")
                            .withStyle(net.minecraft.ChatFormatting.RED));
                }
            }
            return;
        }

        if (!(dead instanceof DungeonMobEntity boss)) return;
        if (boss instanceof fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity) return;
        if (boss.tier() != MobTier.BOSS) return;
        if (!SlrWorlds.inADungeon(level)) return;
        // Scoped to the run: another group's boss dying on the same frame is not theirs.
        String run = Variety.instanceOf(boss);
        for (Rescue rescue : new java.util.ArrayList<>(TRACKED.values())) {
            if (rescue.rescuer == null) continue;
            if (rescue.dimension != level.dimension()) continue;
            // A boss with a blank instance id matches every claimed rescue in this dimension.
            if (!run.isBlank() && !run.equals(rescue.instance)) continue;
            ServerPlayer rescuer = level.getServer().getPlayerList().getPlayer(rescue.rescuer);
            net.minecraft.world.entity.Entity rookie = level.getEntity(rescue.rookie);
            if (rescuer == null || rookie == null || !rookie.isAlive()) continue;
            // The rookie has to be with their rescuer.
            if (rescuer.level() != level || rookie.distanceToSqr(rescuer) > BOSS_RANGE * BOSS_RANGE) continue;
            succeed(rescuer, rescue, rookie);
        }
    }

    /** Pays the rescuer, removes the rookie and announces the rescue. */
    private static void succeed(ServerPlayer rescuer, Rescue rescue,
                                net.minecraft.world.entity.Entity rookie) {
        // The entry is removed first, so later leave or boss events find nothing and cannot pay
        // the same rescue twice.
        TRACKED.remove(rescue.rookie);
        int points = pointsFor(rescue.rank);
        StoryHandler.grantPoints(rescuer, points);
        Variety.give(rescuer, Variety.essence(
                fr.jallanor.slrdungeons.loot.hunter.HunterItemRules.essenceFor(rescue.rank)));
        // Sometimes a map fragment as well.
        if (rescuer.getRandom().nextDouble() < 0.35) {
            Variety.give(rescuer, new ItemStack(ModItems.MAP_FRAGMENT.get()));
        }
        if (rookie.level() instanceof ServerLevel level) {
            ParticleBatch batch = ParticleBatch.broadcast(level);
            batch.particles(ParticleTypes.END_ROD, rookie.getX(), rookie.getY() + 1.0,
                    rookie.getZ(), 30, 0.3, 1.2, 0.3, 0.02);
            batch.send();
        }
        // The rookie is discarded after the particles, which are placed at its position.
        rookie.discard();
        EventSupport.title(rescuer,
                net.minecraft.network.chat.Component.translatable("title.slrdungeons.rescue.done")
                        .withStyle(net.minecraft.ChatFormatting.AQUA,
                                net.minecraft.ChatFormatting.BOLD),
                net.minecraft.network.chat.Component.translatable(
                        "title.slrdungeons.rescue.done.subtitle", points)
                        .withStyle(net.minecraft.ChatFormatting.WHITE));
        rescuer.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                "message.slrdungeons.rescue.done", points)
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        rescuer.playNotifySound(ModSounds.FX_SUCCESS.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.2F);
        QuestSignals.emit(rescuer, "hunter_rescued", rescue.dungeonId);
        SlrLog.debug("rescues: {} brought a hunter out of {}",
                rescuer.getGameProfile().getName(), rescue.dungeonId);
    }

    /** Higher dungeon ranks pay more. */
    public static int pointsFor(DungeonRank rank) {
        // A rank whose numeric() is 0 pays 5, and one at 3 pays 20.
        return 5 * (1 + rank.numeric());
    }

    // --- Upkeep ----------------------------------------------------------------------

    /**
     * Two clocks. An unclaimed rookie waits {@link #UNCLAIMED_TICKS}, and then only while
     * hunters remain in the run. A claimed one is dropped once its rescuer has been out of
     * its level for {@link #ABANDON_TICKS}.
     */
    private static void upkeep(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        var it = TRACKED.values().iterator();
        while (it.hasNext()) {
            Rescue rescue = it.next();
            ServerLevel level = server.getLevel(rescue.dimension);
            net.minecraft.world.entity.Entity rookie =
                    level == null ? null : level.getEntity(rescue.rookie);
            if (rookie == null) {
                // An entity that cannot be found (unloaded or gone) stays tracked until
                // UNCLAIMED_TICKS after spawn, claimed or not, so it can still join again when its
                // chunk reloads.
                if (now - rescue.spawnedAt > UNCLAIMED_TICKS) it.remove();
                continue;
            }
            if (rescue.rescuer != null) {
                ServerPlayer rescuer = server.getPlayerList().getPlayer(rescue.rescuer);
                if (rescuer == null || rescuer.level() != level) {
                    // rescuerSeen is refreshed on every poll while the rescuer shares the rookie's
                    // level. Counting from the last poll they were there, 6000 ticks away discards
                    // the rookie.
                    if (now - rescue.rescuerSeen > ABANDON_TICKS) {
                        rookie.discard();
                        it.remove();
                    }
                } else {
                    rescue.rescuerSeen = now;
                }
                continue;
            }
            // Unclaimed. Past its time it goes once nobody is left in the run.
            List<ServerPlayer> hunters = Variety.huntersOf(level, rescue.instance);
            // An unclaimed rookie past its time stays while any hunter remains in the run.
            if (now - rescue.spawnedAt > UNCLAIMED_TICKS && hunters.isEmpty()) {
                rookie.discard();
                it.remove();
                continue;
            }
            // Unclaimed rookies stay crouched.
            rookie.setShiftKeyDown(true);
            // Hunters nearby see them bleeding; the closest also get a hint.
            List<ServerPlayer> close = new ArrayList<>();
            for (ServerPlayer hunter : hunters) {
                double dist = hunter.distanceToSqr(rookie);
                // Bleeding particles reach only hunters within 24 blocks. The action-bar hint is
                // sent only within HINT_RANGE.
                if (dist <= 24 * 24) close.add(hunter);
                if (dist <= HINT_RANGE * HINT_RANGE) {
                    hunter.displayClientMessage(net.minecraft.network.chat.Component
                            .translatable("message.slrdungeons.rescue.hint")
                            .withStyle(net.minecraft.ChatFormatting.AQUA), true);
                }
            }
            if (!close.isEmpty()) {
                ParticleBatch near = ParticleBatch.to(level, close);
                near.particles(ParticleTypes.DAMAGE_INDICATOR, rookie.getX(), rookie.getY() + 1.2,
                        rookie.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
                near.send();
            }
        }
    }

    // --- Status ----------------------------------------------------------------------

    /** Number of tracked rescues and how many of them have been claimed. */
    static int[] counts() {
        int taken = 0;
        for (Rescue rescue : TRACKED.values()) if (rescue.rescuer != null) taken++;
        // Index 0 is the total tracked, index 1 how many have been claimed.
        return new int[] {TRACKED.size(), taken};
    }

    public static void forget(UUID uuid) {
        // This only ends tracking. The entity itself is left in the world.
        TRACKED.remove(uuid);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // The maps are static, so they are cleared here to keep nothing across a server restart in
        // the same process.
        TRACKED.clear();
        PENDING.clear();
        DECIDED.clear();
        ARMED.clear();
    }
}
