package fr.jallanor.slrdungeons.endgame.tower;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.endgame.monarch.Spoils;
import fr.jallanor.slrdungeons.exam.ArenaSupport;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EventSupport;
import fr.jallanor.slrdungeons.world.event.SurpriseRedGates;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;
import net.solocraft.party.PartyService;

/**
 * The Endless Tower.
 *
 * <p>A party climbs a sealed arena one floor at a time: kill every creature to
 * clear the floor, then choose to push deeper or leave. Levels climb 3 per floor
 * and a boss guards every 10th floor.</p>
 *
 * <p>Each run gets its own far-out slot in the overworld, held loaded by a region
 * ticket. Runs live in memory only; on server stop every run is ended and its
 * runners are sent home.</p>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class EndlessTower {

    private EndlessTower() {}

    /** Tag on every tower creature. */
    public static final String TOWER_TAG = "slrdungeons_tower";
    /** Persisted on every tower creature: the id of the run it belongs to. */
    private static final String TAG_RUN = "slrdungeons_tower_run";

    /** PlayerPersisted key holding where the runner is sent back to. */
    static final String TAG_RETURN = "slrdungeons_tower_return";
    /** PlayerPersisted key holding drops stashed on a tower death. */
    static final String TAG_STASH = "slrdungeons_tower_stash";
    /** PlayerPersisted key: the player's best floor. */
    static final String TAG_BEST = "slrdungeons_tower_best";

    /** Arena origin, far out in the overworld. */
    public static final int ORIGIN_X = 6_000_008;
    public static final int ORIGIN_Z = 6_000_008;
    /** One slot per concurrent run, 512 blocks apart. */
    public static final int SLOT_SPACING = 512;
    public static final int FLOOR_Y = 200;

    /** Arena half-width and wall height. */
    public static final int HALF = 14;
    private static final int WALL_HEIGHT = 6;

    /** Simultaneous runs. */
    public static final int MAX_RUNS = 8;
    /** Levels added per floor. */
    public static final int LEVELS_PER_FLOOR = 3;
    /** Every 10th floor is a boss floor. */
    public static final int BOSS_EVERY = 10;
    /** Most creatures a single floor spawns. */
    public static final int CREATURE_CAP = 14;
    /** Tower floors have their own level ceiling. */
    public static final int MAX_LEVEL = 1000;
    /** Floors that grant a milestone title. */
    public static final int[] TITLE_FLOORS = {10, 25, 50};

    /** How often each live run is polled, in ticks. */
    private static final int POLL = 10;
    /** Ticket radius around the arena's chunk. */
    private static final int TICKET_RADIUS = 3;
    /** A PREPARING run whose chunks never load is cancelled and its party sent home. */
    private static final long PREPARE_LIMIT = 600L;
    /** A run left in CHOICE for a minute is ended rather than squatting on a slot. */
    private static final long CHOICE_LIMIT = 1_200L;
    /** A FIGHTING floor that has not cleared in twenty minutes is given up on. */
    private static final long FLOOR_LIMIT = 24_000L;
    /** Party members further than this from the leader are not taken along. */
    private static final double PARTY_RANGE = 16.0;
    /** Spawn spread radius around the arena centre. */
    private static final double SPREAD = 9.0;
    /** Default points per floor for the gamerule. */
    private static final int DEFAULT_POINTS = 40;
    /** AttributeModifier id of the depth scaling on health and damage. */
    public static final ResourceLocation DEPTH_ID = SlrDungeons.id("tower_depth");
    private static final double DEPTH_HEALTH_PER_LEVEL = 0.03;
    private static final double DEPTH_DAMAGE_PER_LEVEL = 0.02;
    /** Upper bound of either depth multiplier. */
    private static final double DEPTH_CEILING = 3.0;

    private static final TicketType<ChunkPos> TICKET =
        TicketType.create("slrdungeons_tower", Comparator.comparingLong(ChunkPos::toLong));

    /** Live runs by id; kept in memory only. */
    private static final Map<Long, Run> RUNS = new LinkedHashMap<>();
    /** member → run id. */
    private static final Map<UUID, Long> RUN_OF = new HashMap<>();
    /** Runners who died in a run: their drops are stashed and handed back on respawn. */
    private static final Set<UUID> STASHING = new HashSet<>();

    /** Run ids, seeded from the clock so ids differ across restarts. */
    private static long nextId = System.currentTimeMillis();

    enum Phase { PREPARING, FIGHTING, CHOICE }

    /** One live run. */
    static final class Run {
        final long id;
        final int slot;
        final BlockPos centre;
        final UUID leader;
        /** Insertion-ordered: arrival offsets follow join order. */
        final Set<UUID> members = new LinkedHashSet<>();
        /** Every creature of the current floor, by uuid; the poll checks
         *  {@code Entity.isAlive()} instead of relying on a death event. */
        final Set<UUID> creatures = new HashSet<>();
        Phase phase = Phase.PREPARING;
        int floor;
        int baseLevel;
        long since;
        boolean built;
        String dungeonId = "";

        Run(long id, int slot, UUID leader) {
            this.id = id;
            this.slot = slot;
            this.centre = centre(slot);
            this.leader = leader;
        }
    }

    /** What clearing a floor pays. */
    public record Reward(int points, int essence, int goldenKeys, double keyChance,
                         int awakeningStones, double stoneChance) {}

    /**
     * The floor's level: the party's highest hunter level as the baseline, plus three
     * per floor, clamped to 1..{@link #MAX_LEVEL}.
     */
    public static int floorLevel(int baseLevel, int floor) {
        // The sum is done in long so a huge base or floor cannot wrap before the clamp. For
        // example, base 20 on floor 5 gives 20 + 3 × 4 = 32, floor 1 gives the base itself, and
        // any result past 1000 reads as 1000.
        long level = Math.max(1, baseLevel) + (long) LEVELS_PER_FLOOR * (Math.max(1, floor) - 1L);
        return (int) Math.max(1, Math.min(MAX_LEVEL, level));
    }

    /** Every 10th floor is the boss floor; 10 is the first. */
    public static boolean bossFloor(int floor) {
        // Floor 0 and negative floors are never boss floors, although floor 0 is a multiple of
        // ten.
        return floor > 0 && floor % BOSS_EVERY == 0;
    }

    /** Four creatures, one more every third floor and two more per extra runner, capped. */
    public static int creatureCount(int floor, int runners) {
        // Floor and runner counts below 1 are read as 1. For example, floor 9 with two runners
        // gives 4 + 3 + 2 = 9, and floor 30 with four runners gives 4 + 10 + 6 = 20, which is cut
        // to 14.
        return Math.min(CREATURE_CAP, 4 + Math.max(1, floor) / 3 + 2 * (Math.max(1, runners) - 1));
    }

    /** The floor's reward: points scale with the floor, keys and stones fall on milestone floors. */
    public static Reward reward(int floor, int pointsPerFloor) {
        int at = Math.max(1, floor);
        // The fixed key falls on multiples of 25 and the fixed stone on multiples of 10. On other
        // floors the chance fields apply instead, so a floor never pays both the fixed item and
        // the chance.
        int keys = at % 25 == 0 ? 1 : 0;
        int stones = at % 10 == 0 ? 1 : 0;
        // With the default 40 points, floor 15 pays 600 points, 4 essence, a 0.25 key chance and a
        // 0.10 stone chance. Floor 25 pays 1000 points, 6 essence, one key and a 0.10 stone
        // chance. Floor 10 pays one stone and a 0.25 key chance. Floors up to 10 never get the
        // stone chance.
        return new Reward(Math.max(0, pointsPerFloor) * at, 1 + at / 5,
            keys, keys == 0 && at % 5 == 0 ? 0.25 : 0.0,
            stones, stones == 0 && at > 10 ? 0.10 : 0.0);
    }

    /** Milestone titles granted at this depth, lowest first — empty for most floors.
     *  They chain: reaching 50 holds 10, 25 and 50. */
    public static List<String> titlesFor(int floor) {
        // Every qualifying title is returned on every clear past its floor, not just on the floor
        // that first reaches it. Floor 30 gives tower_10 and tower_25.
        List<String> titles = new ArrayList<>();
        for (int cleared : TITLE_FLOORS) {
            if (floor >= cleared) titles.add("tower_" + cleared);
        }
        return titles;
    }

    /** HP multiplier for a creature {@code levelsAbove} its dungeon's max — at most
     *  {@code DEPTH_CEILING}. */
    public static double depthHealth(int levelsAbove) {
        // This is the amount of an ADD_MULTIPLIED_TOTAL modifier, so health is multiplied by one
        // plus this value. At 50 levels above, 1.5 means 2.5 times the health. The ceiling is
        // reached at 100 levels, for at most 4 times the health.
        return Math.min(DEPTH_CEILING, Math.max(0, levelsAbove) * DEPTH_HEALTH_PER_LEVEL);
    }

    /** Damage multiplier for a creature {@code levelsAbove} its dungeon's max. */
    public static double depthDamage(int levelsAbove) {
        // At 0.02 per level the 3.0 ceiling is reached at 150 levels above, for at most 4 times
        // the damage.
        return Math.min(DEPTH_CEILING, Math.max(0, levelsAbove) * DEPTH_DAMAGE_PER_LEVEL);
    }

    /**
     * Pick the dungeon a floor is themed on: an entry whose band contains the level,
     * else the below-level entries with the highest max, else the entries with the
     * lowest min. Red gates and dungeons without creatures or a boss are skipped;
     * null when none is usable.
     */
    @Nullable
    public static DungeonEntry pickDungeon(List<DungeonEntry> entries, int level, RandomSource random) {
        // A floor is cleared by killing creatures and a boss floor spawns the boss. An entry
        // missing either could never make a proper floor, so it is never picked.
        List<DungeonEntry> usable = entries.stream()
            .filter(e -> !e.redGate() && !e.creatureIds().isEmpty()
                && e.bossId() != null && !e.bossId().isBlank())
            .toList();
        if (usable.isEmpty()) return null;

        List<DungeonEntry> pool = usable.stream()
            .filter(e -> e.minLevel() <= level && level <= e.maxLevel())
            .toList();
        if (pool.isEmpty()) {
            // The level is above every band it fits under. Among those entries the one reaching
            // highest is the closest match.
            List<DungeonEntry> below = usable.stream().filter(e -> e.minLevel() <= level).toList();
            if (below.isEmpty()) {
                // The level is below every band, so the easiest dungeons are used. The orElse
                // values are never reached because usable is not empty here.
                int lowest = usable.stream().mapToInt(DungeonEntry::minLevel).min().orElse(0);
                pool = usable.stream().filter(e -> e.minLevel() == lowest).toList();
            } else {
                int top = below.stream().mapToInt(DungeonEntry::maxLevel).max().orElse(0);
                pool = below.stream().filter(e -> e.maxLevel() == top).toList();
            }
        }
        // The pool is never empty at this point, so nextInt always gets a positive bound.
        return pool.get(random.nextInt(pool.size()));
    }

    /** Arena centre for a slot. */
    public static BlockPos centre(int slot) {
        // Slots run only along x. Slot 3 sits at x 6,001,544. At 512 apart, the arenas of
        // neighbouring slots (29 blocks wide) and their 48-block aggro search never overlap.
        return new BlockPos(ORIGIN_X + slot * SLOT_SPACING, FLOOR_Y, ORIGIN_Z);
    }

    public record Outcome(boolean ok, Component message) {}

    private static Outcome no(String key, Object... args) {
        return new Outcome(false, Component.translatable("message.slrdungeons.tower." + key, args));
    }

    // ---------------------------------------------------------------- state API

    /** True while this player is in a run. */
    public static boolean inRun(@Nullable Player player) {
        return player != null && RUN_OF.containsKey(player.getUUID());
    }

    /** Live run count. */
    public static int running() {
        return RUNS.size();
    }

    // -------------------------------------------------------------- entry point

    /**
     * Start a run for the leader's party. {@code dev} skips the gamerule check.
     */
    public static Outcome start(ServerPlayer leader, int floor, boolean dev) {
        MinecraftServer server = leader.getServer();
        if (server == null) return no("cannot.off");
        ServerLevel overworld = server.overworld();

        // A dev start still refuses players in peaceful, in another arena or in a dungeon. Only
        // the gamerule check is skipped.
        if (!dev && !SlrGameRules.enabled(overworld, SlrGameRules.ENDLESS_TOWER, true)) {
            return no("cannot.off");
        }
        if (inRun(leader)) return no("cannot.already");
        if (overworld.getDifficulty() == Difficulty.PEACEFUL) return no("cannot.peaceful");
        if (ArenaSupport.busy(leader)) return no("cannot.elsewhere");
        if (SlrWorlds.inADungeon(leader) || leader.isSpectator()) return no("cannot.dungeon");

        // This is checked before the party is gathered, so a full tower changes no player state.
        int slot = freeSlot();
        if (slot < 0) return no("cannot.full", MAX_RUNS);

        List<ServerPlayer> party = new ArrayList<>();
        party.add(leader);
        // Members are only taken if they are alive, in the leader's dimension, within 16 blocks
        // (compared squared as 256) and not busy elsewhere. Anyone skipped is simply left out of
        // the run.
        for (ServerPlayer member : PartyService.onlineMembers(leader)) {
            if (member == leader) continue;
            if (!member.isAlive() || member.level() != leader.level() || member.isSpectator()) continue;
            if (member.distanceToSqr(leader) > PARTY_RANGE * PARTY_RANGE) continue;
            if (ArenaSupport.busy(member) || SlrWorlds.inADungeon(member)) continue;
            party.add(member);
        }

        // The id is pre-incremented, so the clock seed itself is never used as a run id.
        Run run = new Run(++nextId, slot, leader.getUUID());
        run.floor = Math.max(1, floor);
        for (ServerPlayer member : party) {
            // The run's baseline is the strongest member's hunter level, so weaker members face
            // that member's floors.
            run.baseLevel = Math.max(run.baseLevel, GateSeeding.hunterLevel(member));
            run.members.add(member.getUUID());
            RUN_OF.put(member.getUUID(), run.id);
            // The return point is written before any teleport, so sendHome and the next login can
            // always bring the runner back to where they stood.
            writeReturn(member);
            member.sendSystemMessage(SystemAuthority.say(member,
                Component.translatable("message.slrdungeons.tower.preparing", run.floor),
                ChatFormatting.AQUA));
        }
        // since marks when PREPARING began, and PREPARE_LIMIT is measured from it.
        run.since = overworld.getGameTime();

        ChunkPos chunk = new ChunkPos(run.centre);
        // The ticket and the RUNS entry must be added together. endRun removes the ticket with the
        // same chunk, radius and value, and it only does so for a run still in RUNS.
        overworld.getChunkSource().addRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
        RUNS.put(run.id, run);

        SlrLog.debug("tower: run {} in slot {} for {} runner(s), floor {}, base level {}",
            run.id, slot, party.size(), run.floor, run.baseLevel);
        return new Outcome(true,
            Component.translatable("message.slrdungeons.tower.started", run.floor, party.size()));
    }

    private static int freeSlot() {
        // The RUNS size check makes a full tower cheap to detect. The scan then returns the lowest
        // slot no live run holds.
        if (RUNS.size() >= MAX_RUNS) return -1;
        Set<Integer> used = new HashSet<>();
        for (Run run : RUNS.values()) used.add(run.slot);
        for (int i = 0; i < MAX_RUNS; i++) if (!used.contains(i)) return i;
        return -1;
    }

    /** Climb to the next floor; only allowed in the CHOICE between floors. */
    public static Outcome proceed(ServerPlayer runner) {
        Run run = runOf(runner);
        if (run == null) return no("cannot.not_in_run");
        if (run.phase != Phase.CHOICE) return no("cannot.not_now");
        ServerLevel overworld = runner.getServer().overworld();
        // The gamerule can be turned off mid-run: the run ends instead of starting a new floor.
        if (!SlrGameRules.enabled(overworld, SlrGameRules.ENDLESS_TOWER, true)) {
            endRun(overworld, run, "message.slrdungeons.tower.closed");
            return no("cannot.off");
        }
        // The floor advances before startFloor picks the next dungeon and level from it.
        run.floor++;
        startFloor(overworld, run);
        return new Outcome(true,
            Component.translatable("message.slrdungeons.tower.continuing", run.floor));
    }

    /** Leave the run alone and go home. */
    public static Outcome leave(ServerPlayer runner) {
        Run run = runOf(runner);
        if (run == null) return no("cannot.not_in_run");
        ServerLevel overworld = runner.getServer().overworld();
        removeMember(overworld, run, runner, "message.slrdungeons.tower.left");
        return new Outcome(true, Component.translatable("message.slrdungeons.tower.left_done"));
    }

    /** Abort the whole run: everyone goes home. */
    public static Outcome stop(ServerPlayer runner) {
        Run run = runOf(runner);
        if (run == null) return no("cannot.not_in_run");
        endRun(runner.getServer().overworld(), run, "message.slrdungeons.tower.stopped");
        return new Outcome(true, Component.translatable("message.slrdungeons.tower.stopped"));
    }

    @Nullable
    private static Run runOf(Player player) {
        Long id = RUN_OF.get(player.getUUID());
        return id == null ? null : RUNS.get(id);
    }

    // --------------------------------------------------------------- live loop

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs only exist in the overworld, so other levels and idle ticks return at once.
        if (RUNS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        // Runs are polled every 10 ticks, so the time limits are checked with up to 10 ticks of
        // lag.
        if (level.dimension() != Level.OVERWORLD || level.getGameTime() % POLL != 0L) return;
        // The values are copied because every phase handler may end the run and remove it from
        // RUNS during the loop.
        for (Run run : new ArrayList<>(RUNS.values())) {
            switch (run.phase) {
                case PREPARING -> prepareTick(level, run);
                case FIGHTING -> fightTick(level, run);
                case CHOICE -> choiceTick(level, run);
            }
        }
    }

    /** Wait for the arena's chunks, then build it, bring the party in and start the
     *  floor. A run whose chunks are not loaded within {@link #PREPARE_LIMIT} fails. */
    private static void prepareTick(ServerLevel level, Run run) {
        long now = level.getGameTime();

        // Members who logged out while the chunks load are dropped. An empty party ends the run
        // before anything is built.
        dropAbsent(level, run);
        if (run.members.isEmpty()) {
            endRun(level, run, null);
            return;
        }

        ChunkPos chunk = new ChunkPos(run.centre);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The arena reaches 14 blocks each way from the centre, beyond the centre chunk.
                // All nine chunks around it must be present before building.
                if (!level.hasChunk(chunk.x + dx, chunk.z + dz)) {
                    // PREPARE_LIMIT is 600 ticks, about 30 seconds. Until then a missing chunk
                    // only postpones the build to a later poll.
                    if (now - run.since > PREPARE_LIMIT) {
                        endRun(level, run, "message.slrdungeons.tower.failed");
                    }
                    return;
                }
            }
        }

        // The build is refused over foreign blocks. The run then ends, leaving built false so
        // nothing is cleared.
        if (!buildArena(level, run.centre)) {
            endRun(level, run, "message.slrdungeons.tower.failed");
            return;
        }
        // Set before anything else can end the run, so endRun tears the new arena down.
        run.built = true;

        // A member who went elsewhere during the wait is dropped before the teleport.
        for (UUID id : new ArrayList<>(run.members)) {
            ServerPlayer member = level.getServer().getPlayerList().getPlayer(id);
            if (member != null && ArenaSupport.goneElsewhere(member)) {
                run.members.remove(id);
                RUN_OF.remove(id);
                // The return point is removed without sendHome because this member never entered
                // the arena.
                persisted(member).remove(TAG_RETURN);
                member.sendSystemMessage(Component.translatable("message.slrdungeons.arena.called_off")
                    .withStyle(ChatFormatting.GRAY));
            }
        }
        if (run.members.isEmpty()) {
            endRun(level, run, null);
            return;
        }

        // Arrivals fan out side by side instead of landing on one block.
        int index = 0;
        for (UUID id : new ArrayList<>(run.members)) {
            ServerPlayer member = level.getServer().getPlayerList().getPlayer(id);
            if (member == null) continue;
            // Offsets are centred on the middle arrival, 1.5 blocks apart. Three members land at
            // -1.5, 0 and +1.5.
            double offset = (index++ - (run.members.size() - 1) / 2.0) * 1.5;
            SurpriseRedGates.allowTravel(member);
            // Arrivals land 10.5 blocks north of the centre. Yaw 0 faces south, toward the middle
            // of the room.
            member.teleportTo(level, run.centre.getX() + 0.5 + offset, FLOOR_Y + 0.0,
                run.centre.getZ() - HALF + 3.5, 0.0f, 0.0f);
            // Reset so nothing fallen before the teleport is counted when they land.
            member.fallDistance = 0.0f;
        }

        // Entry goes through startFloor, which switches the phase to FIGHTING.
        startFloor(level, run);
    }

    /** Leash the floor's creatures, drop strayed members, and detect a cleared floor. */
    private static void fightTick(ServerLevel level, Run run) {
        long now = level.getGameTime();

        // checkMembers may end the whole run, so the run is looked up again before touching its
        // creatures.
        checkMembers(level, run);
        if (RUNS.get(run.id) == null) return;

        double cx = run.centre.getX() + 0.5;
        double cz = run.centre.getZ() + 0.5;
        run.creatures.removeIf(id -> {
            Entity entity = level.getEntity(id);
            // A creature no longer found in the level, or dead, counts as killed. The floor clears
            // once none remain.
            if (entity == null || !entity.isAlive()) return true;
            // A creature more than 17 blocks from the centre, or 4 below the floor, is pulled back
            // to the centre so it cannot hide outside the room.
            if (Math.abs(entity.getX() - cx) > HALF + 3 || Math.abs(entity.getZ() - cz) > HALF + 3
                    || entity.getY() < FLOOR_Y - 4) {
                entity.teleportTo(cx, FLOOR_Y, cz);
                entity.fallDistance = 0.0f;
            }
            return false;
        });

        // A floor in peaceful can never be cleared, so the run ends.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            // Tested before the empty check, so a floor emptied while in peaceful ends the run
            // instead of being paid as cleared. FLOOR_LIMIT is 24,000 ticks, twenty minutes from
            // the floor's start.
            endRun(level, run, "message.slrdungeons.tower.cannot.peaceful");
        } else if (run.creatures.isEmpty()) {
            floorCleared(level, run);
        } else if (now - run.since > FLOOR_LIMIT) {
            endRun(level, run, "message.slrdungeons.tower.timeout");
        }
    }

    /** Waiting on the continue / leave choice; an expired choice closes the run. */
    private static void choiceTick(ServerLevel level, Run run) {
        checkMembers(level, run);
        if (RUNS.get(run.id) == null) return;
        // CHOICE_LIMIT is 1,200 ticks, one minute from the floor's clear.
        if (level.getGameTime() - run.since > CHOICE_LIMIT) {
            endRun(level, run, "message.slrdungeons.tower.choice_timeout");
        }
    }

    /**
     * Drop offline members, and send home any member who left the arena: another
     * dimension, beyond the walls, or fallen below the floor.
     */
    private static void checkMembers(ServerLevel level, Run run) {
        dropAbsent(level, run);

        double cx = run.centre.getX() + 0.5;
        double cz = run.centre.getZ() + 0.5;
        for (UUID id : new ArrayList<>(run.members)) {
            ServerPlayer member = level.getServer().getPlayerList().getPlayer(id);
            if (member == null) continue;
            // Players get a looser bound than creatures: 17 blocks sideways, as for creatures, but
            // 6 below the floor rather than 4.
            boolean outside = member.level() != level
                || Math.abs(member.getX() - cx) > HALF + 3
                || Math.abs(member.getZ() - cz) > HALF + 3
                || member.getY() < FLOOR_Y - 6;
            if (outside) {
                removeMember(level, run, member, "message.slrdungeons.tower.strayed");
                // removeMember ends the run when the last member goes. The loop stops then,
                // because the run's state is already torn down.
                if (RUNS.get(run.id) == null) return;
            }
        }
        if (run.members.isEmpty()) endRun(level, run, null);
    }

    private static void dropAbsent(ServerLevel level, Run run) {
        // Only RUN_OF is cleaned here. An offline member keeps the return point, so their next
        // login sends them home.
        run.members.removeIf(id -> {
            if (level.getServer().getPlayerList().getPlayer(id) == null) {
                RUN_OF.remove(id);
                return true;
            }
            return false;
        });
    }

    // ------------------------------------------------------------------ floors

    /** Spawn the floor: the dungeon's creatures at the floor's level, and on every
     *  10th floor its boss with a few elite guards. */
    private static void startFloor(ServerLevel level, Run run) {
        // Creatures of an earlier floor are no longer tracked. Any still alive are killed or
        // discarded before a new floor starts.
        run.creatures.clear();

        int floorLevel = floorLevel(run.baseLevel, run.floor);
        DungeonEntry dungeon = pickDungeon(ContentIndex.dungeonList(), floorLevel, level.getRandom());
        if (dungeon == null) {
            endRun(level, run, "message.slrdungeons.tower.failed");
            return;
        }
        run.dungeonId = dungeon.id();
        // The difference is measured against the chosen dungeon's max, not the floor level, so
        // only levels past the dungeon's band add depth scaling.
        int levelsAbove = Math.max(0, floorLevel - dungeon.maxLevel());

        // A party emptied by logouts still spawns a one-runner floor, not a zero count.
        int runners = Math.max(1, run.members.size());
        BlockPos at = run.centre;
        if (bossFloor(run.floor)) {
            // The boss is five levels above the floor, capped at 1000, but gets the same depth
            // scaling as its guards.
            place(level, run, dungeon.bossId(), Math.min(MAX_LEVEL, floorLevel + 5), levelsAbove,
                DungeonMobLevelAdapter.MobRole.BOSS);
            // Guards are a third of the normal count, at most four. Floor 10 solo gives 7 / 3 = 2.
            int guards = Math.min(4, creatureCount(run.floor, runners) / 3);
            for (int i = 0; i < guards; i++) {
                place(level, run, randomCreature(dungeon, level.getRandom()), floorLevel, levelsAbove,
                    DungeonMobLevelAdapter.MobRole.ELITE);
            }
        } else {
            int count = creatureCount(run.floor, runners);
            for (int i = 0; i < count; i++) {
                place(level, run, randomCreature(dungeon, level.getRandom()), floorLevel, levelsAbove,
                    DungeonMobLevelAdapter.MobRole.NORMAL);
            }
        }

        // Every spawn can fail, so an empty set here means nothing joined the floor.
        if (run.creatures.isEmpty()) {
            // Nothing spawned: end rather than leave the party waiting for the timeout.
            endRun(level, run, "message.slrdungeons.tower.failed");
            return;
        }

        run.phase = Phase.FIGHTING;
        // since now marks the floor's start for FLOOR_LIMIT.
        run.since = level.getGameTime();

        Component subtitle = Component.translatable(
            bossFloor(run.floor) ? "event.slrdungeons.tower.floor.boss"
                : "event.slrdungeons.tower.floor.subtitle",
            EventSupport.dungeonName(dungeon), floorLevel);
        for (UUID id : run.members) {
            ServerPlayer member = level.getServer().getPlayerList().getPlayer(id);
            if (member == null) continue;
            EventSupport.title(member,
                Component.translatable("event.slrdungeons.tower.floor", run.floor)
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                subtitle);
            member.playNotifySound(bossFloor(run.floor) ? ModSounds.FX_DARK_RISE.get() : ModSounds.FX_HORN.value(),
                SoundSource.HOSTILE, 0.8f, 1.0f);
        }
        SlrLog.debug("tower: run {} floor {} from {} at level {} ({} creature(s), {} above its band)",
            run.id, run.floor, dungeon.id(), floorLevel, run.creatures.size(), levelsAbove);
    }

    /**
     * creatureIds is never empty here, because pickDungeon skips entries without creatures.
     */
    private static String randomCreature(DungeonEntry dungeon, RandomSource random) {
        return dungeon.creatureIds().get(random.nextInt(dungeon.creatureIds().size()));
    }

    private static void place(ServerLevel level, Run run, String creatureId, int spawnLevel,
                              int levelsAbove, DungeonMobLevelAdapter.MobRole role) {
        long id = run.id;
        Mob mob = EventSupport.spawnCreature(level, creatureId, run.centre, SPREAD, spawnLevel, role,
            made -> {
                made.addTag(TOWER_TAG);
                made.getPersistentData().putLong(TAG_RUN, id);
                deepen(made, levelsAbove);
            });
        if (mob == null) return;
        // Start at the raised max health after the depth modifiers.
        mob.setHealth(mob.getMaxHealth());
        run.creatures.add(mob.getUUID());
        // Aggro the nearest runner.
        ServerPlayer target = SlrPlayers.nearest(level, mob.blockPosition(), 48.0);
        // Only a runner in some run is targeted. Slots are 512 blocks apart, so a runner within 48
        // blocks belongs to this arena.
        if (target != null && inRun(target) && !target.isCreative()) {
            mob.setTarget(target);
        }
    }

    /** More HP and harder hits for a creature past its dungeon's band. */
    private static void deepen(Mob mob, int levelsAbove) {
        // Creatures inside their dungeon's band keep their normal stats.
        if (levelsAbove <= 0) return;
        AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            // A modifier id already on an attribute cannot be added again, so any earlier depth
            // modifier is removed first.
            health.removeModifier(DEPTH_ID);
            health.addPermanentModifier(new AttributeModifier(DEPTH_ID, depthHealth(levelsAbove),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        AttributeInstance damage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            damage.removeModifier(DEPTH_ID);
            damage.addPermanentModifier(new AttributeModifier(DEPTH_ID, depthDamage(levelsAbove),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void floorCleared(ServerLevel level, Run run) {
        // The points-per-floor gamerule is read at each clear, so a change takes effect on the
        // next floor.
        Reward reward = reward(run.floor, SlrGameRules.count(level,
            SlrGameRules.TOWER_POINTS_PER_FLOOR, DEFAULT_POINTS));
        TowerData data = TowerData.get(level);
        for (UUID id : run.members) {
            ServerPlayer member = level.getServer().getPlayerList().getPlayer(id);
            if (member == null) continue;

            pay(member, reward, level.getRandom());
            // The world leaderboard and the player's own best are kept apart. The world record
            // drives the best message, and the persisted value drives bestOf.
            boolean best = data.record(member, run.floor);
            CompoundTag persisted = persisted(member);
            // A persisted best is only raised, never lowered, so a run started at a low floor
            // leaves it alone.
            if (run.floor > persisted.getInt(TAG_BEST)) persisted.putInt(TAG_BEST, run.floor);

            for (String title : titlesFor(run.floor)) HunterTitles.grant(member, title);
            QuestSignals.emit(member, "tower_floor", null, run.floor);

            member.sendSystemMessage(SystemAuthority.say(member,
                Component.translatable("message.slrdungeons.tower.cleared",
                    run.floor, reward.points(), reward.essence()),
                ChatFormatting.GOLD));
            if (best) {
                member.sendSystemMessage(Component.translatable("message.slrdungeons.tower.best", run.floor)
                    .withStyle(ChatFormatting.YELLOW));
            }
            // The prompt shows what continuing would face: the next floor and its level from the
            // same baseline.
            member.sendSystemMessage(choiceLine(run.floor + 1, floorLevel(run.baseLevel, run.floor + 1)));
            member.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 0.7f, 1.2f);
        }
        // CHOICE now times from the clear, so CHOICE_LIMIT gives the party one minute to answer.
        run.phase = Phase.CHOICE;
        run.since = level.getGameTime();
    }

    private static void pay(ServerPlayer member, Reward reward, RandomSource random) {
        StoryHandler.grantPoints(member, reward.points());
        List<ItemStack> spoils = new ArrayList<>();
        Spoils.add(spoils, EventSupport.stack("gate_essence", reward.essence()));
        // A fixed grant replaces the roll rather than adding to it, matching how reward sets the
        // chance to 0 when a fixed item is paid.
        if (reward.goldenKeys() > 0) {
            Spoils.add(spoils, EventSupport.stack("golden_key", reward.goldenKeys()));
        } else if (reward.keyChance() > 0) {
            EventSupport.maybeAdd(spoils, random, reward.keyChance(), "golden_key", 1);
        }
        if (reward.awakeningStones() > 0) {
            Spoils.add(spoils, EventSupport.stack("awakening_stone", reward.awakeningStones()));
        } else if (reward.stoneChance() > 0) {
            EventSupport.maybeAdd(spoils, random, reward.stoneChance(), "awakening_stone", 1);
        }
        Spoils.give(member, spoils);
        // Refresh the System window for the granted points.
        ModNetwork.sendSystemTo(member);
    }

    /** The continue / leave prompt; a click runs the matching command. */
    static Component choiceLine(int nextFloor, int nextLevel) {
        // The click runs the same commands a player could type, so proceed and leave still check
        // the phase and membership.
        Component proceed = Component.translatable("message.slrdungeons.tower.choice.continue")
            .withStyle(style -> style.withColor(ChatFormatting.GREEN).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/slrdungeons tower continue"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.translatable("message.slrdungeons.tower.choice.continue.hover",
                        nextFloor, nextLevel))));
        Component leave = Component.translatable("message.slrdungeons.tower.choice.leave")
            .withStyle(style -> style.withColor(ChatFormatting.RED).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/slrdungeons tower leave"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.translatable("message.slrdungeons.tower.choice.leave.hover"))));
        return Component.translatable("message.slrdungeons.tower.choice", proceed, leave);
    }

    // ------------------------------------------------------------------ arena

    /** True for the blocks an arena is built from. */
    private static boolean isArenaBlock(BlockState state) {
        return state.is(Blocks.POLISHED_DEEPSLATE) || state.is(Blocks.DEEPSLATE_BRICKS)
            || state.is(Blocks.SEA_LANTERN);
    }

    /** Build the arena room. Refuses, and returns false, when any block in the space
     *  is neither air nor an arena block, so foreign terrain is never replaced. */
    static boolean buildArena(ServerLevel level, BlockPos centre) {
        // Every block is checked before any is set, so a refused build leaves the world untouched.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                for (int dy = -1; dy <= WALL_HEIGHT; dy++) {
                    at.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    BlockState state = level.getBlockState(at);
                    // Blocks left by an earlier arena in this slot count as free, so a slot can be
                    // rebuilt over its own remains.
                    if (!state.isAir() && !isArenaBlock(state)) return false;
                }
            }
        }
        // Flag 2 sends the change to clients without neighbour updates.
        BlockState floor = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState lantern = Blocks.SEA_LANTERN.defaultBlockState();
        BlockState wall = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                boolean edge = Math.abs(dx) == HALF || Math.abs(dz) == HALF;
                at.set(centre.getX() + dx, centre.getY() - 1, centre.getZ() + dz);
                // Lanterns sit where dx and dz are both -7, 0 or 7. The edge rows at ±14 are
                // excluded, leaving nine lights.
                boolean lit = !edge && dx % 7 == 0 && dz % 7 == 0;
                level.setBlock(at, lit ? lantern : floor, 2);
                for (int dy = 0; dy <= WALL_HEIGHT; dy++) {
                    at.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    boolean ceiling = dy == WALL_HEIGHT;
                    // The top row is set to air everywhere, so walls rise six blocks from dy 0 to
                    // 5 and the room has no roof.
                    level.setBlock(at, edge && !ceiling ? wall : air, 2);
                }
            }
        }
        return true;
    }

    /** Remove the arena's blocks and discard loose items, experience orbs and tower
     *  creatures around it. */
    static void clearArena(ServerLevel level, BlockPos centre) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                for (int dy = -1; dy <= WALL_HEIGHT; dy++) {
                    at.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    // Only arena blocks are removed. Anything else placed in the space stays.
                    if (isArenaBlock(level.getBlockState(at))) level.setBlock(at, air, 2);
                }
            }
        }
        // The box reaches 16 blocks sideways and 10 up and down from the centre block, covering
        // the walls plus a margin for spilled items.
        double pad = HALF + 2.0;
        AABB box = new AABB(centre).inflate(pad, WALL_HEIGHT + 4.0, pad);
        for (Entity entity : level.getEntities((Entity) null, box,
                e -> e instanceof ItemEntity || e instanceof ExperienceOrb
                    || e.getTags().contains(TOWER_TAG))) {
            entity.discard();
        }
    }

    /** Public entry points to the same arena building and clearing. */
    public static boolean raiseArena(ServerLevel level, BlockPos centre) {
        return buildArena(level, centre);
    }

    /**
     * Same as clearArena, but also discards entities carrying the given tag inside the same box.
     */
    public static void lowerArena(ServerLevel level, BlockPos centre, String creatureTag) {
        clearArena(level, centre);
        AABB box = new AABB(centre).inflate(HALF + 2.0, WALL_HEIGHT + 4.0, HALF + 2.0);
        for (Entity entity : level.getEntities((Entity) null, box, e -> e.getTags().contains(creatureTag))) {
            entity.discard();
        }
    }

    // ------------------------------------------------------------- membership

    private static void removeMember(ServerLevel level, Run run, ServerPlayer member,
                                     @Nullable String messageKey) {
        run.members.remove(member.getUUID());
        RUN_OF.remove(member.getUUID());
        if (messageKey != null) {
            member.sendSystemMessage(Component.translatable(messageKey, run.floor)
                .withStyle(ChatFormatting.GRAY));
        }
        // The member is sent home before the run may end, so the leaver travels even when they
        // were the last one.
        sendHome(member);
        // An empty party ends the run, which releases the slot and its ticket.
        if (run.members.isEmpty()) endRun(level, run, null);
    }

    /** End a run: everyone left goes home, arena and floor are torn down, the ticket
     *  is released. Does nothing for a run that has already ended. */
    static void endRun(ServerLevel level, Run run, @Nullable String messageKey) {
        // Removing from RUNS first makes a second call a no-op, including calls made from inside
        // this method by way of sendHome or entity removal.
        if (RUNS.remove(run.id) == null) return;
        // A copy is iterated because members are cleared after the loop. Offline members lose
        // their RUN_OF entry and keep their return point.
        for (UUID id : new ArrayList<>(run.members)) {
            RUN_OF.remove(id);
            ServerPlayer member = level.getServer().getPlayerList().getPlayer(id);
            if (member != null && messageKey != null) {
                member.sendSystemMessage(Component.translatable(messageKey, run.floor)
                    .withStyle(ChatFormatting.GRAY));
            }
            if (member != null) sendHome(member);
        }
        run.members.clear();

        for (UUID id : run.creatures) {
            Entity entity = level.getEntity(id);
            if (entity != null) entity.discard();
        }
        run.creatures.clear();

        // A run that never got past PREPARING placed nothing, so there is nothing to clear.
        if (run.built) clearArena(level, run.centre);
        ChunkPos chunk = new ChunkPos(run.centre);
        // The arguments must match those given to addRegionTicket, or the ticket keeps the chunks
        // loaded.
        level.getChunkSource().removeRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
        SlrLog.debug("tower: run {} ended at floor {}", run.id, run.floor);
    }

    // --------------------------------------------------------------- the trip

    private static void writeReturn(ServerPlayer member) {
        CompoundTag back = new CompoundTag();
        back.putString("dim", member.level().dimension().location().toString());
        back.putDouble("x", member.getX());
        back.putDouble("y", member.getY());
        back.putDouble("z", member.getZ());
        back.putFloat("yaw", member.getYRot());
        back.putFloat("pitch", member.getXRot());
        persisted(member).put(TAG_RETURN, back);
    }

    /** Send the player back to where the climb started, or to world spawn when that
     *  dimension is gone. */
    static void sendHome(ServerPlayer member) {
        CompoundTag persisted = persisted(member);
        // No return point means nothing to do, so a second call, or a call for a player who died
        // in the run, does not teleport.
        if (!persisted.contains(TAG_RETURN, Tag.TAG_COMPOUND)) return;
        CompoundTag back = persisted.getCompound(TAG_RETURN);
        // The point is removed before the teleport, so it is used once even if the teleport fails.
        persisted.remove(TAG_RETURN);

        MinecraftServer server = member.getServer();
        if (server == null) return;
        // A stored name that does not parse, or a dimension that no longer exists, falls back to
        // the overworld spawn.
        ResourceLocation dim = ResourceLocation.tryParse(back.getString("dim"));
        ServerLevel target = dim == null ? null
            : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        SurpriseRedGates.allowTravel(member);
        if (target == null) {
            target = server.overworld();
            BlockPos spawn = target.getSharedSpawnPos();
            member.teleportTo(target, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
        } else {
            member.teleportTo(target, back.getDouble("x"), back.getDouble("y"), back.getDouble("z"),
                back.getFloat("yaw"), back.getFloat("pitch"));
        }
        // Reset so a long fall before the trip does not land as damage.
        member.fallDistance = 0.0f;
    }

    /**
     * Return point, stash and best floor live under the PlayerPersisted compound, which is created
     * on first use.
     */
    static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }

    // -------------------------------------------------------------- leaderboard

    /** The player's best floor; 0 for no player. */
    public static int bestOf(@Nullable Player player) {
        return player == null ? 0 : persisted(player).getInt(TAG_BEST);
    }

    /** Top ten plus the caller's own best floor. */
    public static List<Component> leaderboard(ServerPlayer caller) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("message.slrdungeons.tower.best.header")
            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        // The caller's line is highlighted by matching the entry's id, so a renamed player still
        // sees their own line.
        List<TowerData.Best> top = TowerData.get(caller.serverLevel()).top(10);
        if (top.isEmpty()) {
            lines.add(Component.translatable("message.slrdungeons.tower.best.empty")
                .withStyle(ChatFormatting.GRAY));
        }
        int rank = 1;
        for (TowerData.Best entry : top) {
            lines.add(Component.translatable("message.slrdungeons.tower.best.line",
                rank++, entry.name(), entry.floor()).withStyle(
                entry.id().equals(caller.getUUID()) ? ChatFormatting.YELLOW : ChatFormatting.WHITE));
        }
        lines.add(Component.translatable("message.slrdungeons.tower.best.yours", bestOf(caller))
            .withStyle(ChatFormatting.GRAY));
        return lines;
    }

    // ----------------------------------------------------------------- events

    /** A tower creature whose run is no longer live is not let into the world. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !event.getEntity().getTags().contains(TOWER_TAG)) return;
        // Runs live in memory only, so after a restart or the end of a run every saved tower
        // creature finds no run and is refused when it loads.
        if (RUNS.get(event.getEntity().getPersistentData().getLong(TAG_RUN)) == null) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority lets other death listeners run first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer runner) || !inRun(runner)) return;
        Run run = runOf(runner);
        RUN_OF.remove(runner.getUUID());
        // The return point is dropped so the fallen runner respawns normally instead of being
        // teleported back.
        persisted(runner).remove(TAG_RETURN);

        // PREPARING is not a fight yet: the runner is just dropped, drops are not stashed.
        if (run != null && run.phase == Phase.PREPARING) {
            run.members.remove(runner.getUUID());
            if (run.members.isEmpty()) endRun(runner.getServer().overworld(), run, null);
            return;
        }

        // Marked before the null check, so the drops event that follows the death stashes the
        // items.
        STASHING.add(runner.getUUID());
        if (run == null) return;
        run.members.remove(runner.getUUID());
        ServerLevel overworld = runner.getServer().overworld();
        for (UUID id : run.members) {
            ServerPlayer other = overworld.getServer().getPlayerList().getPlayer(id);
            if (other != null) {
                other.sendSystemMessage(Component.translatable("message.slrdungeons.tower.ally_fallen",
                    runner.getGameProfile().getName(), run.floor).withStyle(ChatFormatting.RED));
            }
        }
        runner.sendSystemMessage(Component.translatable("message.slrdungeons.tower.fallen", run.floor)
            .withStyle(ChatFormatting.DARK_RED));
        // The last runner down ends the run.
        if (run.members.isEmpty()) endRun(overworld, run, null);
    }

    /** Stash a fallen runner's drops instead of dropping them in the arena. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        // Removing the mark means a player's drops are stashed once per tower death and never on a
        // later death.
        if (!(event.getEntity() instanceof ServerPlayer runner)
                || !STASHING.remove(runner.getUUID())) return;
        CompoundTag persisted = persisted(runner);
        // Any older stash that was never handed back is added to, not replaced.
        ListTag stash = persisted.getList(TAG_STASH, Tag.TAG_COMPOUND);
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.getItem();
            if (!stack.isEmpty()) stash.add(stack.save(runner.registryAccess()));
        }
        persisted.put(TAG_STASH, stash);
        // Cancelling keeps the items out of the arena, which clearArena would otherwise discard.
        event.setCanceled(true);
    }

    /** Hand the stashed items back on respawn. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The mark is also cleared here for a death whose drops event never fired.
        STASHING.remove(player.getUUID());
        CompoundTag persisted = persisted(player);
        // Nothing stashed leaves a normal respawn alone.
        if (!persisted.contains(TAG_STASH, Tag.TAG_LIST)) return;

        ListTag stash = persisted.getList(TAG_STASH, Tag.TAG_COMPOUND);
        // Removed before the items are given, so they are handed back only once.
        persisted.remove(TAG_STASH);
        List<ItemStack> back = new ArrayList<>();
        for (int i = 0; i < stash.size(); i++) {
            // An entry that no longer parses is skipped, and the message counts only restored
            // stacks.
            ItemStack.parse(player.registryAccess(), stash.getCompound(i)).ifPresent(back::add);
        }
        Spoils.restore(player, back);
        if (!back.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.slrdungeons.tower.stash_returned",
                back.size()).withStyle(ChatFormatting.GRAY));
        }
    }

    /** Logging out leaves the run; the next login sends them home. The last member
     *  out ends the run. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The return point is kept, so onLogin brings this player home on their next login.
        if (!(event.getEntity() instanceof ServerPlayer runner) || !inRun(runner)) return;
        Run run = runOf(runner);
        RUN_OF.remove(runner.getUUID());
        if (run != null) {
            run.members.remove(runner.getUUID());
            if (run.members.isEmpty()) endRun(runner.getServer().overworld(), run, null);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || inRun(player)) return;
        // After a restart RUN_OF is empty, so a player saved mid-run is always sent home here.
        if (persisted(player).contains(TAG_RETURN, Tag.TAG_COMPOUND)) {
            sendHome(player);
            player.sendSystemMessage(Component.translatable("message.slrdungeons.tower.returned")
                .withStyle(ChatFormatting.GRAY));
        }
    }

    /** No run survives the server stopping: every arena is torn down. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ServerLevel overworld = event.getServer().overworld();
        for (Run run : new ArrayList<>(RUNS.values())) {
            // The party is cleared first, so endRun teleports no one during shutdown. Each runner
            // keeps their return point, and onLogin sends them home on their next login.
            run.members.clear();
            endRun(overworld, run, null);
        }
        // endRun already removed every run. These clears also drop ids of members who were no
        // longer in a run and any leftover stash marks.
        RUNS.clear();
        RUN_OF.clear();
        STASHING.clear();
    }
}
