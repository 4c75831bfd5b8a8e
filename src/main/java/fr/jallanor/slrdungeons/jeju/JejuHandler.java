/*
 * Runs a server-side world event in which an island rises at sea, a colony of ant mobs holds it,
 * and a boss sleeps in its vault until a countdown wakes him. Methods marked as event subscribers
 * drive it. The overworld level tick turns a finished off-thread terrain survey into a site, then
 * steps a builder until the terrain is done, then seeds brood points and summons the sleeping
 * King. After that it runs, every 20 ticks, the invasion clock, the countdown, the wake, and the
 * sweeps, breeding and reinforcement. Lasting standing lives in JejuIslandData, while the builder,
 * the pending survey, the census cache and the chunk-holding errands sit in static fields that are
 * reset on server stop. Other handlers guard spawns, damage, deaths and new gates so that the
 * island holds only the colony and its King.
 */
package fr.jallanor.slrdungeons.jeju;

import fr.jallanor.slrdungeons.compat.huntersociety.GateClock;
import fr.jallanor.slrdungeons.compat.huntersociety.HunterSocietyCompat;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.SiteClaims;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchSummons;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.social.raid.Raids;
import fr.jallanor.slrdungeons.story.StoryGoal;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrProfiler;
import fr.jallanor.slrdungeons.world.event.Invasions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.entity.BeruBossEntity;
import net.solocraft.entity.PortalBeruEntity;
import net.solocraft.init.SololevelingModEntities;

/**
 * Jeju Island: an ant colony's island raised out at sea, with the Ant King asleep in its vault
 * until his countdown runs out.
 */
public final class JejuHandler {

    /**
     * Persistent-data flag put on a Beru gate once its life passes the break threshold;
     * onBeruGateTick checks it first, so a gate is marked and logged only once.
     */
    private static final String TAG_BROKEN = "slrdungeons_jeju_broken";
    /**
     * Marks ants bred, reinforced or drafted into the colony; colonyStanding counts only mobs
     * carrying it, and onDeath lowers the census only for them.
     */
    public static final String TAG_GARRISON = "slrdungeons_jeju_ant";

    /**
     * Serves as the y of every surveyed candidate, the height below which an interior sample
     * counts as under water, and the y at which kingConfirmedGone probes chunks.
     */
    private static final int SEA_LEVEL = 62;
    /** How far above the sea a candidate's coast may rise before the site counts as a cliff. */
    private static final int SHORE_TOLERANCE = 10;
    /** Nearest distance from the origin a candidate site is sought at. */
    private static final int SEARCH_MIN = 3000;
    /** Farthest distance from the origin a candidate site is sought at. */
    private static final int SEARCH_MAX = 7000;

    /** Ticks between full waves of sweeping, breeding and reinforcing. */
    private static final int WAVE_INTERVAL = 600;
    /** Default size the colony is topped up to. */
    private static final int LOOSE_TARGET = 40;
    /** Default sleep of the King, in ticks (five minutes). */
    private static final int WAKE_DELAY = 6000;

    /** Level every colony ant is raised to. */
    private static final int COLONY_LEVEL = 90;

    /** Radius around the nest that a hunter must be within for the brood to breed. */
    private static final double BROOD_RANGE = 48.0;
    /** Colony ants around the nest above which the brood stops breeding. */
    private static final int BROOD_CAP = 26;
    /**
     * Position within a wave at which breed runs between waves; the wave counter rises by 20 per
     * pass, so 60 makes breeding happen at 60, 120 and so on up to 540, and again at the wave
     * itself.
     */
    private static final int BROOD_INTERVAL = 60;

    /**
     * Same rhythm as BROOD_INTERVAL, but for sweepIsland; with both at 60, sweeping and breeding
     * fall on the same passes.
     */
    private static final int SWEEP_INTERVAL = 60;

    /** Marks the King while he sleeps with his AI off. */
    private static final String TAG_DORMANT = "slrdungeons_jeju_dormant";

    /** Entity ids of the castes bred in the nest; repeats weight nothing, they only set the brood point count. */
    private static final String[] NEST_CASTES = {"sololeveling:red_ants", "sololeveling:red_ants",
            "sololeveling:red_ants", "slrdungeons:white_ant", "slrdungeons:white_ant", "slrdungeons:white_ant",
            "slrdungeons:winged_ant", "slrdungeons:winged_ant"};

    /** Distinct castes in the nest - {@link #castes()} only caches once every ID resolves. */
    private static final int CASTE_COUNT = (int) Arrays.stream(NEST_CASTES).distinct().count();

    /**
     * Resolved caste types, filled by castes() only once all distinct ids resolve; volatile so a
     * set published on one thread is seen whole on another, and null until then.
     */
    @Nullable
    private static volatile Set<EntityType<?>> casteTypes;

    /** How long a colony census stays valid, in ticks. */
    private static final int CENSUS_INTERVAL = 60;

    /**
     * Game time of the last full colony count; Long.MIN_VALUE means no census has been taken,
     * which both colonyStandingCached and noteColony read as having no count to trust.
     */
    private static long censusAt = Long.MIN_VALUE;

    /** Colony ants counted at the last census, adjusted as ants are bred and die. */
    private static int census;

    /**
     * The builder raising the island; while it is non-null, fall and land refuse to start another,
     * invasionUnderway reports true, and onLevelTick steps it instead of running the rest of the
     * tick.
     */
    @Nullable
    private static JejuIslandBuilder building;

    /** How long an errand holds the King's chunk open before giving up. */
    private static final int ERRAND_TICKS = 200;
    /**
     * Ticket type for holding the King's chunk; each errand passes its own serial as the ticket
     * value so its ticket can be removed alone, and the 220-tick lifespan is 20 more than
     * ERRAND_TICKS, so the hold outlasts the errand's give-up time.
     */
    private static final TicketType<Long> KING_TICKET = TicketType.create("slrdungeons_jeju_king", Long::compare, 220);

    /**
     * What to do with the King once his entity is found: WAKE runs wake on him, DISMISS discards
     * him.
     */
    private enum Errand {
        WAKE,
        DISMISS
    }

    /**
     * One pending trip to the King's chunk; ticket is the serial used both to add and to remove
     * the region ticket, and giveUpAt is the game time after which runErrand stops waiting.
     */
    private record KingErrand(Errand what, UUID king, ChunkPos chunk, long ticket, long giveUpAt) {}

    /**
     * Pending errands, worked through once per overworld tick by runKingErrands; held only in
     * memory and cleared in onServerStopping.
     */
    private static final List<KingErrand> errands = new ArrayList<>();
    /**
     * Rising counter giving each errand a distinct ticket value; sendForKing pre-increments it, so
     * the first ticket is 1.
     */
    private static long errandSerial;

    /** Default minutes between invasions. */
    private static final int EVENT_MINUTES = 180;

    /**
     * Future of the off-thread site survey; non-null while one is pending, which makes fall
     * refuse, and onLevelTick joins it once done and clears it.
     */
    @Nullable
    private static CompletableFuture<List<SiteSurvey>> surveying;

    /** Candidate sites surveyed, and bearings sampled around each coast ring. */
    private static final int COAST_SAMPLES = 24;

    /**
     * Set by raiseToColonyLevel; onColonyJoin skips any mob already carrying it, so an ant is
     * drafted and counted once rather than on every load.
     */
    private static final String TAG_COLONY = "slrdungeons_jeju_colony";

    /**
     * Holds only static members and event handlers, so no instance is made.
     */
    private JejuHandler() {}

    // -------------------------------------------------------------------------------------------
    // Fall timing.
    // -------------------------------------------------------------------------------------------

    private static double breakAt() {
        // Threshold that a gate's PortalLife must reach to count as broken, derived by GateClock
        // from the gate lifetime that HunterSocietyCompat reports.
        return GateClock.breakAt(HunterSocietyCompat.gateLifetimeTicks());
    }

    /**
     * After each server-side entity tick, flags a Beru gate whose PortalLife has reached breakAt,
     * provided the Jeju game rule (defaulting to the config) is on.
     */
    @SubscribeEvent
    public static void onBeruGateTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof PortalBeruEntity gate) || !(gate.level() instanceof ServerLevel level)) return;
        CompoundTag data = gate.getPersistentData();
        // The broken flag is tested before the life value, so a gate already flagged costs nothing
        // further.
        if (data.getBoolean(TAG_BROKEN) || data.getDouble("PortalLife") < breakAt()) return;
        if (!SlrGameRules.enabled(level, SlrGameRules.JEJU, SlrConfig.jejuEnabled())) return;
        data.putBoolean(TAG_BROKEN, true);
        SlrLog.debug("jeju: a Beru gate broke; the island is on its own schedule now");
    }

    /**
     * Called every 20 ticks from onLevelTick. It gives up if the clock is off (minutes at or below
     * zero), if this or any other raid, invasion or summons is underway, or if the next invasion
     * is not yet due.
     */
    private static void maybeInvade(ServerLevel level) {
        if (SlrGameRules.count(level, SlrGameRules.JEJU_EVENT_MINUTES, EVENT_MINUTES) <= 0) return;
        JejuIslandData island = JejuIslandData.get(level);
        if (invasionUnderway(island)) return;
        if (Raids.underway(level)) return;
        if (Invasions.underway(level) || MonarchSummons.underway(level)) return;
        // With the default 180 minutes, an island last invaded at tick 0 is next due at tick
        // 216000.
        if (level.getGameTime() < nextInvasionAt(level, island)) return;
        // Stamped before either branch, so whether the colony returns or a new island is sought,
        // the next attempt waits a full interval even if fall declines.
        island.setLastInvasion(level.getGameTime());
        BlockPos centre = island.centre();
        // A finished island is re-occupied in place instead of being raised again;
        // invasionUnderway was false above, so no King is recorded here.
        if (centre != null && island.terrainBuilt()) {
            SlrLog.debug("jeju: the colony returns to the island at {}", centre);
            occupy(level, island, centre);
            announceReturn(level, centre);
            return;
        }
        // No built island yet: start a survey for a new site, which lands on a later tick.
        fall(level);
    }

    // -------------------------------------------------------------------------------------------
    // The island's standing.
    // -------------------------------------------------------------------------------------------

    static boolean invasionUnderway(JejuIslandData island) {
        // True while a King is recorded (asleep or awake), a builder is running, or the island
        // exists with its terrain unfinished; maybeInvade and onBeruGateSpawn both wait on it.
        return island.kingId() != null || building != null || (island.exists() && !island.terrainBuilt());
    }

    /**
     * Whether the island is holding the world: while it is half-built, while the King sleeps, or
     * while a hunter stands on it.
     */
    public static boolean holdsTheWorld(ServerLevel overworld) {
        // Checks run from the strongest hold to the weakest: an unfinished island, then a sleeping
        // King before his wake time, then any non-spectator hunter inside the ellipse.
        JejuIslandData island = JejuIslandData.get(overworld);
        if (island.exists() && !island.terrainBuilt()) return true;
        // No King and not awake means the island is dead or never occupied, so it holds nothing.
        if (island.kingId() == null && !island.awake()) return false;
        // While the King sleeps and his wake time is still ahead, the island holds regardless of
        // who is near; once that time has passed it holds only while a hunter stands on it.
        if (!island.awake() && overworld.getGameTime() < island.wakeAt()) return true;
        BlockPos centre = island.centre();
        if (centre == null) return false;
        for (ServerPlayer hunter : overworld.players())
            if (!hunter.isSpectator() && withinIsland(centre, hunter.blockPosition())) return true;
        return false;
    }

    /**
     * Broadcasts the colony's return with the centre's x and z as message arguments; without a
     * server there is no one to tell.
     */
    private static void announceReturn(ServerLevel level, BlockPos centre) {
        if (level.getServer() == null) return;
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("message.slrdungeons.jeju.returns", centre.getX(),
                        centre.getZ()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    // -------------------------------------------------------------------------------------------
    // Site selection.
    // -------------------------------------------------------------------------------------------

    /**
     * Raise Jeju now, if it is not already up; {@code false} if it already stands or is already
     * being surveyed or built.
     */
    public static boolean fall(ServerLevel overworld) {
        // Starts an asynchronous survey and returns at once; the island is placed later by land,
        // on the tick when the survey finishes.
        JejuIslandData island = JejuIslandData.get(overworld);
        // A standing island, a running builder or a pending survey each block a second start, so
        // at most one island is ever surveyed or built at a time.
        if (island.exists() || building != null || surveying != null) {
            SlrLog.debug("jeju: asked to raise the island, but it already stands");
            return false;
        }
        // The terrain survey runs off-thread from the generator alone; the seed is drawn here.
        long seed = overworld.getRandom().nextLong();
        // Generator, random state and the level as a bare height accessor are captured on the
        // server thread; the background task touches only these and its own seeded RandomSource.
        ChunkGenerator generator = overworld.getChunkSource().getGenerator();
        RandomState state = overworld.getChunkSource().randomState();
        LevelHeightAccessor heights = overworld;
        // The survey runs on the shared background executor; onLevelTick polls isDone and calls
        // land on the server thread.
        surveying = CompletableFuture.supplyAsync(
                () -> survey(generator, state, heights, RandomSource.create(seed)),
                Util.backgroundExecutor());
        SlrLog.debug("jeju: surveying the sea for the island");
        // True means the survey has started, not that the island exists.
        return true;
    }

    /** One survey per candidate origin: submerged interior samples, highest interior and highest coast. */
    record SiteSurvey(BlockPos candidate, int water, int inland, int coast) {}

    /** Put the island down at the best surveyed site and start building it. */
    private static void land(ServerLevel overworld, List<SiteSurvey> surveyed) {
        // Runs on the server thread with the finished survey and re-checks the island, since it
        // may have been raised or a builder started while the survey ran.
        JejuIslandData island = JejuIslandData.get(overworld);
        if (island.exists() || building != null) return;
        boolean firstTime = !island.exists();
        // pick always returns a position; if every candidate is claimed it falls back to a fixed
        // spot.
        island.setCentre(pick(overworld, surveyed));
        BlockPos centre = island.centre();
        if (centre == null) return;
        // The invasion clock starts when the island rises.
        island.setLastInvasion(overworld.getGameTime());
        // The builder starts only for unfinished terrain; onLevelTick then steps it until done and
        // occupies the island.
        if (!island.terrainBuilt() && building == null) {
            building = new JejuIslandBuilder(overworld, centre);
            SlrLog.debug("jeju: raising the island at {}", centre);
        }
        announce(overworld, centre, firstTime);
        // Break sound at volume 4 and pitch 0.7, heard across a wide area around the centre.
        overworld.playSound(null, centre, ModSounds.DUNGEON_BREAK.get(), SoundSource.HOSTILE, 4F, 0.7F);
        BeruScenes.risen(overworld);
    }

    /** Samples candidate sites from the generator alone, so it is safe off the server thread. */
    private static List<SiteSurvey> survey(ChunkGenerator generator, RandomState state, LevelHeightAccessor heights,
                                           RandomSource random) {
        // Each of the COAST_SAMPLES (24) candidates sits on a random bearing at a random distance
        // between 3000 and 7000 from the origin; for example bearing 0 at distance 5000 gives
        // (5000, 5000·sin 0) = (5000, 0).
        List<SiteSurvey> out = new ArrayList<>();
        for (int attempt = 0; attempt < COAST_SAMPLES; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            int distance = Mth.nextInt(random, SEARCH_MIN, SEARCH_MAX);
            int x = (int) Math.round(Math.cos(angle) * distance);
            int z = (int) Math.round(Math.sin(angle) * distance);
            int water = 0;
            int inland = Integer.MIN_VALUE;
            // Interior samples inside the 190 x 135 ellipse of the island.
            for (int dx = -190; dx <= 190; dx += 50) {
                for (int dz = -135; dz <= 135; dz += 50) {
                    // 36100 is 190 squared and 18225 is 135 squared, so this is the ellipse
                    // equation; dx -40, dz 15 gives 0.044 + 0.012, inside, while any dx of -190
                    // gives at least 1.0 and is skipped.
                    double across = dx * dx / 36100.0 + dz * dz / 18225.0;
                    if (across >= 1.0) continue;
                    int height = groundAt(generator, state, heights, x + dx, z + dz);
                    // water counts interior samples whose floor lies below sea level; inland keeps
                    // the highest floor seen, and stays at Integer.MIN_VALUE only if no sample
                    // fell inside.
                    if (height < SEA_LEVEL) water++;
                    inland = Math.max(inland, height);
                }
            }
            // Coast height is the highest floor on two rings of 24 bearings each, one on the
            // ellipse edge and one 16% beyond it; bearing step 6 is a quarter turn, landing at z +
            // 135 and z + 157.
            int coast = Integer.MIN_VALUE;
            for (double reach : new double[] {1.0, 1.16}) {
                for (int step = 0; step < COAST_SAMPLES; step++) {
                    double bearing = step * Math.PI * 2.0 / COAST_SAMPLES;
                    int sx = x + (int) Math.round(Math.cos(bearing) * 190.0 * reach);
                    int sz = z + (int) Math.round(Math.sin(bearing) * 135.0 * reach);
                    coast = Math.max(coast, groundAt(generator, state, heights, sx, sz));
                }
            }
            // The candidate is stored at sea level, not at its ground height; callers read its x
            // and z.
            out.add(new SiteSurvey(new BlockPos(x, SEA_LEVEL, z), water, inland, coast));
        }
        return out;
    }

    /**
     * The unclaimed site with the most submerged interior among those whose coast stays near the sea;
     * failing that, the one with the lowest coast.
     */
    private static BlockPos pick(ServerLevel level, List<SiteSurvey> surveyed) {
        // Two picks are tracked in one pass: best is the preferred site, lowest the fallback used
        // when no site has a low enough coast.
        BlockPos best = null;
        int bestWater = -1;
        int bestCoast = Integer.MIN_VALUE;
        BlockPos lowest = null;
        int lowestWater = -1;
        int lowestCoast = Integer.MAX_VALUE;
        boolean lowestClears = false;
        for (SiteSurvey site : surveyed) {
            BlockPos candidate = site.candidate();
            int water = site.water();
            int inland = site.inland();
            int coast = site.coast();
            // Claimed sites are skipped; the box spans 190 blocks on x and z and 160 on y around
            // the candidate, so on z it reaches past the 135-block ellipse.
            if (!SiteClaims.isFree(level, new AABB(candidate).inflate(190.0, 160.0, 190.0)))
                continue;
            // A site clears when its highest interior floor is at or below y152; a site with no
            // interior sample keeps MIN_VALUE and clears.
            boolean clears = inland <= 152;
            // Fallback order: a clearing site beats any non-clearing one, then a lower coast wins,
            // then more water; a clearing site with coast 80 beats a non-clearing one with coast
            // 65.
            if (lowest == null || (clears && !lowestClears)
                    || (clears == lowestClears && (coast < lowestCoast
                            || (coast == lowestCoast && water > lowestWater)))) {
                lowestClears = clears;
                lowestCoast = coast;
                lowestWater = water;
                lowest = candidate;
            }
            // The preferred site must clear and have its coast at or below y72 (62 + 10); among
            // those the most submerged wins, and the strict comparison keeps the earlier site on a
            // tie.
            if (clears && coast <= SEA_LEVEL + SHORE_TOLERANCE && water > bestWater) {
                bestWater = water;
                bestCoast = coast;
                best = candidate;
            }
        }
        if (best != null) {
            SlrLog.debug("jeju: site {} - coast at most y{}, {} inland samples under water",
                    best, bestCoast, bestWater);
            return best;
        }
        if (lowest != null) {
            SlrLog.warn("jeju: no candidate had a coast within {} blocks of the sea; the lowest on offer"
                            + " tops out at y{} at {}, and the island will meet it as a cliff",
                    SHORE_TOLERANCE, lowestCoast, lowest);
            return lowest;
        }
        // Reached only when every candidate was claimed, for example with an empty survey after a
        // failure; this spot is not itself checked against claims.
        return new BlockPos(SEARCH_MIN, SEA_LEVEL, SEARCH_MIN);
    }

    private static int groundAt(ChunkGenerator generator, RandomState state, LevelHeightAccessor heights,
                                int x, int z) {
        // Asks the generator for the worldgen ocean-floor height, the top of solid ground beneath
        // any water, without loading chunks, which is why the survey can run off-thread.
        return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, state);
    }

    // -------------------------------------------------------------------------------------------
    // The sleep.
    // -------------------------------------------------------------------------------------------

    /** Seed the nest and put the King to sleep in it. */
    private static void occupy(ServerLevel level, JejuIslandData island, BlockPos centre) {
        // Brood points are cut before the King is summoned; both use positions that
        // JejuIslandBuilder derives from the centre.
        placeNestSpawners(level, island, centre);
        summonKing(level, island, centre);

        if (level.getServer() != null) {
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.slrdungeons.jeju.fell_asleep")
                            .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
        NewsFeed.jejuRose(level, centre);
        // Wake time is now plus the wake rule's minutes at 1200 ticks each; the default 5 gives
        // 6000 ticks.
        island.setWakeAt(level.getGameTime()
                + SlrGameRules.count(level, SlrGameRules.JEJU_WAKE_MINUTES, 5) * 1_200L);
        island.setAwake(false);
    }

    /** Mark brood points in the nest with magma and remember where they are. */
    private static void placeNestSpawners(ServerLevel level, JejuIslandData island, BlockPos centre) {
        // The seed is the centre's packed long XORed with a fixed constant, so a given centre
        // always yields the same sequence of candidate nest spots.
        RandomSource random = RandomSource.create(centre.asLong() ^ 0x4E57L);
        List<BlockPos> placed = new ArrayList<>();
        // One attempt per NEST_CASTES entry gives at most eight brood points; a spot that cannot
        // be found is skipped, so fewer may be placed.
        for (int made = 0; made < NEST_CASTES.length; made++) {
            BlockPos spot = freeNestSpot(level, centre, random, placed);
            if (spot == null) continue;
            // The magma goes in the block beneath the chosen spot, and that lower position is what
            // is stored and later checked.
            BlockPos marker = spot.below();
            level.setBlock(marker, Blocks.MAGMA_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            placed.add(marker);
        }
        // The stored markers are what breed, wake, forget and onKingKilled test for magma.
        island.setSpawners(placed);
        SlrLog.debug("jeju: {} brood points in the nest", placed.size());
    }

    /** Breed one ant at a living brood point while a hunter is near the nest and the colony is under its caps. */
    private static void breed(ServerLevel level, JejuIslandData island) {
        // Breeds at most one ant per call. A hunter must be within BROOD_RANGE of the nest, and
        // the local colony must be under BROOD_CAP; once the King is awake, the level-wide census
        // must also be under the swarm rule.
        List<BlockPos> points = island.spawners();
        BlockPos centre = island.centre();
        if (centre == null) return;
        BlockPos nest = JejuIslandBuilder.nestCentre(centre);
        if (nearestHunter(level, nest, BROOD_RANGE) == null) return;
        // Local count takes any live mob of a colony caste in a 48-block box around the nest,
        // garrison flag or not.
        int standing = level.getEntitiesOfClass(Mob.class, new AABB(nest).inflate(BROOD_RANGE),
                mob -> mob.isAlive() && isColony(mob)).size();
        if (standing >= BROOD_CAP) return;
        // While the King sleeps only the local cap applies; once awake the cached census is
        // weighed against the swarm target, 40 by default.
        if (island.awake() && colonyStandingCached(level)
                >= SlrGameRules.count(level, SlrGameRules.JEJU_SWARM, LOOSE_TARGET)) return;

        RandomSource random = level.getRandom();
        // A brood point whose magma is gone is dead.
        List<BlockPos> alive = new ArrayList<>();
        for (BlockPos point : points) {
            if (!level.getBlockState(point).is(Blocks.MAGMA_BLOCK)) continue;
            alive.add(point);
        }
        // Pruned points are written back only when some were lost, so the saved list is not
        // rewritten on every call.
        if (alive.size() != points.size()) island.setSpawners(alive);
        // An island with no points at all and a sleeping King gets its points cut now; an island
        // whose points existed but lost their magma stops breeding for good.
        if (alive.isEmpty()) {
            if (points.isEmpty() && !island.awake()) {
                SlrLog.debug("jeju: this island never had brood points; cutting them now");
                placeNestSpawners(level, island, centre);
            }
            return;
        }
        // One random live point is chosen, then up to six spots are tried in a 9×9 patch one block
        // above it; nextInt(9) returning 0 gives an offset of -4, and 8 gives +4.
        BlockPos from = alive.get(random.nextInt(alive.size()));
        for (int attempt = 0; attempt < 6; attempt++) {
            BlockPos where = from.offset(random.nextInt(9) - 4, 1, random.nextInt(9) - 4);
            // Only air spots are tried, and a failed try moves straight on to the next random
            // offset.
            if (!level.getBlockState(where).isAir()) continue;
            Mob ant = looseCaste(level, random);
            // No creatable caste type means nothing can be bred this call.
            if (ant == null) break;
            ant.moveTo(where.getX() + 0.5D, where.getY(), where.getZ() + 0.5D,
                    random.nextFloat() * 360.0F, 0.0F);
            // An ant whose box collides at the spot is discarded before it ever joins the level,
            // and another spot is tried.
            if (!level.noCollision(ant, ant.getBoundingBox())) {
                ant.discard();
                continue;
            }
            // Spawning with type EVENT means onNaturalSpawn, which acts only on natural,
            // chunk-generation, structure and patrol spawns, leaves it alone.
            ant.finalizeSpawn(level, level.getCurrentDifficultyAt(where), MobSpawnType.EVENT, null);
            // raiseToColonyLevel also sets TAG_COLONY before the ant is added, so onColonyJoin
            // skips it and the census is not raised twice.
            raiseToColonyLevel(ant);
            ant.getPersistentData().putBoolean(TAG_GARRISON, true);
            ant.setPersistenceRequired();
            level.addFreshEntity(ant);
            // Keeps the census in step with the new ant without a full rescan.
            noteColony(+1);

            level.sendParticles(ParticleTypes.LARGE_SMOKE, where.getX() + 0.5D, where.getY() + 0.2D,
                    where.getZ() + 0.5D, 8, 0.3D, 0.1D, 0.3D, 0.01D);
            // One ant per call; the return ends the remaining tries as soon as one spawns.
            return;
        }
    }

    /** A nest spot with two blocks of air above it and no other point within 6 blocks. */
    @Nullable
    private static BlockPos freeNestSpot(ServerLevel level, BlockPos centre, RandomSource random,
                                         List<BlockPos> taken) {
        // Up to 32 random spots within the nest radius; a spot is rejected if it lies within 6
        // blocks (distance squared under 36) of a marker already placed, or if either of the two
        // blocks above it is not air.
        for (int attempt = 0; attempt < 32; attempt++) {
            BlockPos spot = JejuIslandBuilder.nestSpot(centre, random, JejuIslandBuilder.nestRadius());
            if (taken.stream().anyMatch(other -> other.distSqr(spot) < 36.0D)) continue;
            if (!level.getBlockState(spot.above()).isAir()) continue;
            if (!level.getBlockState(spot.above(2)).isAir()) continue;
            return spot;
        }
        return null;
    }

    /**
     * Creates the boss sleeping on the vault's centre block; if the entity cannot be created or
     * added, no King is recorded.
     */
    private static void summonKing(ServerLevel level, JejuIslandData island, BlockPos centre) {
        Mob king = SololevelingModEntities.BERU_BOSS.get().create(level);
        if (king == null) return;
        BlockPos throne = JejuIslandBuilder.vaultCentre(centre);
        king.moveTo(throne.getX() + 0.5D, throne.getY(), throne.getZ() + 0.5D, 0.0F, 0.0F);
        king.finalizeSpawn(level, level.getCurrentDifficultyAt(throne), MobSpawnType.EVENT, null);
        king.setPersistenceRequired();
        king.setNoAi(true); // asleep until woken
        // The dormant tag marks him while his AI is off; wake removes it along with the no-AI
        // flag.
        king.getPersistentData().putBoolean(TAG_DORMANT, true);

        // The King's id and position are recorded only once the level accepts him.
        if (level.addFreshEntity(king)) {
            island.setKing(king.getUUID());
            island.setKingSeen(throne); // so it is findable again later too
            SlrLog.debug("jeju: the king sleeps in the nest");
        }
    }

    // -------------------------------------------------------------------------------------------
    // Waking.
    // -------------------------------------------------------------------------------------------

    /** Announces the countdown five minutes, one minute and ten seconds before the King wakes. */
    private static void countdown(ServerLevel level, long remaining) {
        // Called every 20 ticks with the ticks left. Each window in crossed is 20 ticks wide, so
        // exactly one call lands in each window and each message is sent once. Remaining 6000
        // sends "stirs", 1190 sends "soon" and 195 sends "imminent".
        String key = crossed(remaining, 1_200L * 5) ? "message.slrdungeons.jeju.stirs"
                : crossed(remaining, 1_200L) ? "message.slrdungeons.jeju.soon"
                : crossed(remaining, 200L) ? "message.slrdungeons.jeju.imminent" : null;
        if (key == null || level.getServer() == null) return;
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /** Whether {@code threshold} was crossed within the last second of ticks. */
    public static boolean crossed(long remaining, long threshold) {
        // For threshold 200, remaining values 181 through 200 are true; 180 and 201 are not.
        return remaining <= threshold && remaining > threshold - 20L;
    }

    /** Open the vault, give the King his AI back and break the brood points. */
    private static void wake(ServerLevel level, JejuIslandData island, Entity king) {
        // The awake flag goes first, so later checks such as requestWake and runErrand see the
        // King as awake even while the rest of the wake runs.
        island.setAwake(true);
        island.setKingSeen(king.blockPosition());
        JejuCountdownBar.hide();

        BlockPos centre = island.centre();
        // The vault is opened only when a centre is recorded.
        if (centre != null) JejuIslandBuilder.openTheVault(level, centre);

        // AI and the dormant tag are changed only on a Mob; the King summoned by summonKing is
        // one.
        if (king instanceof Mob mob) {
            mob.setNoAi(false);
            mob.getPersistentData().remove(TAG_DORMANT);
        }
        // Remaining magma is broken without drops, and the stored list is emptied, so breed has
        // nothing left to use.
        for (BlockPos point : island.spawners()) {
            if (level.getBlockState(point).is(Blocks.MAGMA_BLOCK)) level.destroyBlock(point, false);
        }
        island.setSpawners(List.of());

        level.playSound(null, king.blockPosition(), ModSounds.DUNGEON_BREAK.get(), SoundSource.HOSTILE, 4F, 0.6F);
        if (level.getServer() != null) level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("message.slrdungeons.jeju.awake").withStyle(ChatFormatting.LIGHT_PURPLE), false);
        if (centre != null) NewsFeed.jejuKingWoke(level, centre);
        BeruScenes.woke(level, king);
        SlrLog.debug("jeju: the king is awake and the nest is broken open");
    }

    /** Forget the island: let the builder go, dismiss the King and break the brood points. */
    public static void forget(ServerLevel overworld) {
        // Hides both bars first, then clears the King, brood points, builder, survey and recorded
        // centre, leaving no King, a sleeping state and no centre.
        BeruScenes.hideBar();
        JejuCountdownBar.hide();
        JejuIslandData island = JejuIslandData.get(overworld);

        // A loaded King is discarded at once; an unloaded one gets a DISMISS errand on his last
        // known chunk, or on the vault's chunk when that is unknown.
        if (island.kingId() != null) {
            Entity king = overworld.getEntity(island.kingId());
            if (king != null) {
                king.discard();
            } else if (island.centre() != null) {
                // Not loaded: hold his chunk open and dismiss him once he turns up.
                ChunkPos home = kingChunk(island, island.centre());
                sendForKing(overworld, Errand.DISMISS, island.kingId(),
                        home != null ? home : new ChunkPos(JejuIslandBuilder.vaultCentre(island.centre())));
            }
        }
        for (BlockPos point : island.spawners()) {
            if (overworld.getBlockState(point).is(Blocks.MAGMA_BLOCK))
                overworld.destroyBlock(point, false);
        }
        // The builder is released before being dropped, so whatever it holds is let go.
        if (building != null) building.release();
        building = null;
        // A running survey keeps going but its result is never read, since onLevelTick only looks
        // at this field.
        surveying = null;
        island.setSpawners(List.of());
        island.setKing(null);
        island.setAwake(false);
        // With no centre, onIsland and withinIsland-based checks report nothing on the island.
        island.setCentre(null);
        SlrLog.debug("jeju: forgotten");
    }

    /** The answer to a request to wake the King. */
    public enum WakeOutcome {
        WOKEN("The Ant King is awake."),
        WAKING("The Ant King sleeps far from anyone. His vault is being loaded; he wakes the moment he is found."),
        ALREADY_AWAKE("The Ant King is already awake."),
        DEAD("The Ant King is dead. There is nobody on Jeju to wake."),
        RISING("Jeju is still rising; the Ant King is not in his vault yet."),
        NO_ISLAND("Jeju has not fallen in this world."),
        MISSING("The Ant King is not in his vault, and nothing loaded can see him.");

        private final String reply;

        WakeOutcome(String reply) {
            this.reply = reply;
        }

        public String reply() {
            return reply;
        }

        /** Whether the King is awake now or is being woken. */
        public boolean underway() {
            // Only WOKEN and WAKING count as underway; every other outcome means nothing will
            // wake.
            return this == WOKEN || this == WAKING;
        }
    }

    /** Wake the King if he is loaded, or hold his chunk open and wake him once he is. */
    public static WakeOutcome requestWake(ServerLevel overworld) {
        // Checks run in order: no island, no King, already awake, King loaded, King's chunk
        // already loaded, then send an errand.
        JejuIslandData island = JejuIslandData.get(overworld);
        BlockPos centre = island.centre();
        if (centre == null) return WakeOutcome.NO_ISLAND;

        UUID kingId = island.kingId();
        if (kingId == null) {
            // With no King, a finished island with no builder means he died; otherwise the island
            // is still rising and he has not been summoned.
            return island.terrainBuilt() && building == null ? WakeOutcome.DEAD : WakeOutcome.RISING;
        }
        if (island.awake()) return WakeOutcome.ALREADY_AWAKE;

        Entity king = overworld.getEntity(kingId);
        if (king != null) {
            // A loaded but dead King cannot be woken.
            if (!king.isAlive()) return WakeOutcome.DEAD;
            wake(overworld, island, king);
            return WakeOutcome.WOKEN;
        }

        // The chunk searched is where the King was last seen, falling back to the vault's chunk.
        ChunkPos home = kingChunk(island, centre);
        ChunkPos vault = home != null ? home : new ChunkPos(JejuIslandBuilder.vaultCentre(centre));
        // If that chunk's entities are already loaded and he was not found, waiting on it would
        // change nothing.
        if (overworld.areEntitiesLoaded(vault.toLong())) {
            return WakeOutcome.MISSING; // the chunk is live and he is not in it
        }
        // A WAKE errand already pending for this King is not duplicated, so repeated requests add
        // no extra tickets.
        boolean pending = errands.stream().anyMatch(errand ->
            errand.what() == Errand.WAKE && errand.king().equals(kingId));
        if (!pending) sendForKing(overworld, Errand.WAKE, kingId, vault);
        return WakeOutcome.WAKING;
    }

    /**
     * Boolean form of requestWake: true when the King is woken now or an errand has been sent.
     */
    public static boolean wakeNow(ServerLevel overworld) {
        return requestWake(overworld).underway();
    }

    /**
     * Holds the single chunk open with a region ticket of radius 0 and records the errand with a
     * deadline ERRAND_TICKS (200) ahead.
     */
    private static void sendForKing(ServerLevel level, Errand what, UUID king, ChunkPos chunk) {
        long ticket = errandSerial += 1;
        level.getChunkSource().addRegionTicket(KING_TICKET, chunk, 0, ticket);
        errands.add(new KingErrand(what, king, chunk, ticket, level.getGameTime() + ERRAND_TICKS));
        SlrLog.debug("jeju: sent for the King at {} to {} him; holding his chunk open", chunk,
                what == Errand.WAKE ? "wake" : "dismiss");
    }

    /**
     * Iterates over a copy so finished errands can be removed from the live list inside the loop;
     * each finished errand has its ticket removed before it is dropped.
     */
    private static void runKingErrands(ServerLevel level) {
        if (errands.isEmpty()) return;
        for (KingErrand errand : List.copyOf(errands)) {
            if (!runErrand(level, errand)) continue;
            level.getChunkSource().removeRegionTicket(KING_TICKET, errand.chunk(), 0, errand.ticket());
            errands.remove(errand);
        }
    }

    /** Carries out an errand; {@code true} once it is done or given up. */
    private static boolean runErrand(ServerLevel level, KingErrand errand) {
        // A WAKE errand is finished at once if the island now records a different King, or none,
        // or he is already awake.
        JejuIslandData island = JejuIslandData.get(level);
        if (errand.what() == Errand.WAKE
                && (!errand.king().equals(island.kingId()) || island.awake())) return true;

        // Once the King's entity is reachable the errand ends either way: DISMISS discards him,
        // and WAKE wakes him only if he is still alive.
        Entity king = level.getEntity(errand.king());
        if (king != null) {
            if (errand.what() == Errand.DISMISS) {
                king.discard();
                SlrLog.debug("jeju: the forgotten island's King is dismissed");
            } else if (king.isAlive()) {
                wake(level, island, king);
            }
            return true;
        }
        // A loaded chunk without the King means he is elsewhere; the errand is abandoned with a
        // warning rather than held until timeout.
        if (level.areEntitiesLoaded(errand.chunk().toLong())) {
            SlrLog.warn("jeju: the Ant King's chunk at {} is loaded and he is not in it; "
                    + "could not {} him", errand.chunk(),
                    errand.what() == Errand.WAKE ? "wake" : "dismiss");
            return true;
        }
        // Past the deadline the errand is abandoned even though the chunk never loaded.
        if (level.getGameTime() >= errand.giveUpAt()) {
            SlrLog.warn("jeju: the Ant King's chunk at {} did not load within {} ticks; "
                    + "could not {} him", errand.chunk(), ERRAND_TICKS,
                    errand.what() == Errand.WAKE ? "wake" : "dismiss");
            return true;
        }
        return false;
    }

    /**
     * Chooses the first-rising or the again message; with the centre's x and z as arguments.
     */
    private static void announce(ServerLevel level, BlockPos centre, boolean firstTime) {
        if (level.getServer() == null) return;
        String key = firstTime ? "message.slrdungeons.jeju.fallen" : "message.slrdungeons.jeju.again";
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable(key, centre.getX(), centre.getZ())
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /** Status lines for the island. */
    public static List<Component> describe(ServerLevel overworld) {
        // Builds one status line for the island's stage, then always ends with the Beru line; when
        // the rule is off, only the off line is returned.
        List<Component> lines = new ArrayList<>();
        if (!SlrGameRules.enabled(overworld, SlrGameRules.JEJU, SlrConfig.jejuEnabled())) {
            lines.add(Component.translatable("message.slrdungeons.jeju.info.off")
                    .withStyle(ChatFormatting.GRAY));
            return lines;
        }

        JejuIslandData island = JejuIslandData.get(overworld);
        long now = overworld.getGameTime();
        long due = nextInvasionAt(overworld, island);
        BlockPos centre = island.centre();

        // Not yet risen: reports whether the clock is off, when the first invasion is due, or that
        // it is already due.
        if (centre == null) {
            lines.add(Component.translatable("message.slrdungeons.jeju.info.not_risen")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            if (due == Long.MAX_VALUE) {
                lines.add(Component.translatable("message.slrdungeons.jeju.info.no_clock")
                        .withStyle(ChatFormatting.GRAY));
            } else if (due > now) {
                lines.add(Component.translatable("message.slrdungeons.jeju.info.first_in",
                        minutesUntil(due - now)).withStyle(ChatFormatting.GRAY));
            } else {
                lines.add(Component.translatable("message.slrdungeons.jeju.info.first_due")
                        .withStyle(ChatFormatting.GRAY));
            }
        } else if (!island.terrainBuilt()) {
            lines.add(Component.translatable("message.slrdungeons.jeju.info.rising",
                    centre.getX(), centre.getZ()).withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            lines.add(Component.translatable("message.slrdungeons.jeju.info.where",
                    centre.getX(), centre.getZ()).withStyle(ChatFormatting.LIGHT_PURPLE));

            // Risen and built but no King: same three clock cases as above, worded for a dead
            // King.
            if (island.kingId() == null) {
                if (due == Long.MAX_VALUE) {
                    lines.add(Component.translatable("message.slrdungeons.jeju.info.dead_no_clock")
                            .withStyle(ChatFormatting.GRAY));
                } else if (due > now) {
                    lines.add(Component.translatable("message.slrdungeons.jeju.info.dead_in",
                            minutesUntil(due - now)).withStyle(ChatFormatting.GRAY));
                } else {
                    lines.add(Component.translatable("message.slrdungeons.jeju.info.dead_due")
                            .withStyle(ChatFormatting.GRAY));
                }
            } else if (island.awake()) {
                lines.add(Component.translatable("message.slrdungeons.jeju.info.awake")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else if (island.wakeAt() > now) {
                lines.add(Component.translatable("message.slrdungeons.jeju.info.asleep",
                        minutesUntil(island.wakeAt() - now)).withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                lines.add(Component.translatable("message.slrdungeons.jeju.info.asleep_late")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }

        lines.add(Component.translatable("message.slrdungeons.jeju.info.beru")
                .withStyle(ChatFormatting.GRAY));
        return lines;
    }

    /** Whole minutes, rounded up and never below one. */
    private static long minutesUntil(long ticks) {
        // Rounds up to whole minutes: 1 tick and 1200 ticks both give 1, 1201 gives 2, and 0 gives
        // 1 through the floor.
        return Math.max(1L, (ticks + 1_199L) / 1_200L);
    }

    /** Game time of the next invasion, or {@link Long#MAX_VALUE} when the clock is off. */
    static long nextInvasionAt(ServerLevel level, JejuIslandData island) {
        // The multiplication is done in long because 1_200L is long; the default 180 minutes adds
        // 216000 ticks to the last invasion time.
        int minutes = SlrGameRules.count(level, SlrGameRules.JEJU_EVENT_MINUTES, EVENT_MINUTES);
        return minutes <= 0 ? Long.MAX_VALUE : island.lastInvasion() + minutes * 1_200L;
    }

    // -------------------------------------------------------------------------------------------
    // Events and ticking.
    // -------------------------------------------------------------------------------------------

    /** Holds back new Beru gates while the island's invasion is underway. */
    @SubscribeEvent
    public static void onBeruGateSpawn(EntityJoinLevelEvent event) {
        // Only newly created gates are held back; gates loaded from disk pass. Both rules here
        // default to on rather than to the config.
        if (!(event.getEntity() instanceof PortalBeruEntity) || event.loadedFromDisk()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!SlrGameRules.enabled(level, SlrGameRules.JEJU, true)
                || !SlrGameRules.enabled(level, SlrGameRules.JEJU_ONE_AT_A_TIME, true)) return;
        // Cancelling the join keeps the gate out of the level while the island's invasion is
        // underway.
        if (invasionUnderway(JejuIslandData.get(level))) {
            event.setCanceled(true);
            SlrLog.debug("jeju: held back a Beru gate; the island's Ant King is alive or on his way");
        }
    }

    /**
     * Static fields outlive a single server run within one process, so the builder, survey, bars,
     * census and errands are reset here to keep one world's state out of the next.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        building = null;
        surveying = null;
        JejuCountdownBar.hide();
        BeruScenes.hideBar();
        censusAt = Long.MIN_VALUE;
        census = 0;
        errands.clear();
        errandSerial = 0L;
        SlrLog.debug("jeju: let go of the builder, the bar, the census and the errands");
    }

    /**
     * Each overworld tick, in this order: run errands, land a finished survey, honour the rule,
     * step any builder, and then, every 20 ticks, run the invasion, countdown, wake and wave
     * logic. All of it is timed by the profiler in the finally block.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        long slrTimer = SlrProfiler.start();
        try {
            if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
            // Errands run before the rule check, so pending wakes and dismissals still complete
            // while Jeju is turned off.
            runKingErrands(level);
            if (surveying != null && surveying.isDone()) {
                List<SiteSurvey> surveyed;
                try {
                    // join wraps a survey failure in an unchecked exception; it is logged and an
                    // empty list is landed, which makes pick fall back to its fixed spot.
                    surveyed = surveying.join();
                } catch (RuntimeException failed) {
                    SlrLog.warn("jeju: the survey for the island failed: {}", failed.toString());
                    surveyed = List.of();
                }
                surveying = null;
                land(level, surveyed);
            }
            // With the rule off, the builder is released but kept, and nothing further runs.
            if (!SlrGameRules.enabled(level, SlrGameRules.JEJU, SlrConfig.jejuEnabled())) {
                if (building != null) building.release();
                return;
            }
            // With no players and no builder there is nothing to do; a builder keeps working even
            // with no one online.
            if (SlrPlayers.none(level) && building == null) {
                BeruScenes.hideBar();
                return;
            }
            // The builder lives only in memory, so after a restart a recorded but unfinished
            // island gets a new builder here.
            if (building == null) {
                JejuIslandData half = JejuIslandData.get(level);
                BlockPos where = half.centre();
                if (where != null && !half.terrainBuilt()) {
                    SlrLog.debug("jeju: the island was left half-built; raising it again");
                    building = new JejuIslandBuilder(level, where);
                }
            }
            // One builder step per tick; on finishing, the terrain is marked built and, if no King
            // is recorded, the nest is seeded and the King summoned. The return keeps everything
            // below from running while building.
            if (building != null) {
                building.step();
                if (building.finished()) {
                    building.release();
                    JejuIslandData island = JejuIslandData.get(level);
                    island.markTerrainBuilt();
                    building = null;
                    SlrLog.debug("jeju: the island is finished");
                    BlockPos centre = island.centre();
                    if (centre != null && island.kingId() == null) occupy(level, island, centre);
                }
                return;
            }
            // Everything below runs once per 20 ticks, which the countdown windows and the wave
            // counter both rely on.
            if (level.getGameTime() % 20L != 0L) return;
            maybeInvade(level);
            JejuIslandData island = JejuIslandData.get(level);
            if (!island.exists()) return;
            if (island.kingId() == null) return;
            Entity king = level.getEntity(island.kingId());
            // While the King is loaded and alive his position is recorded, so kingChunk and
            // kingConfirmedGone look in the right place after he unloads.
            if (king != null && king.isAlive()) island.setKingSeen(king.blockPosition());
            BeruScenes.tick(level, island, king != null && king.isAlive() ? king : null);
            if (!island.awake()) {
                long remaining = island.wakeAt() - level.getGameTime();
                countdown(level, remaining);
                if (level.getGameTime() % 20L == 0L) {
                    // The bar's full span is the wake rule's minutes in ticks, 6000 by default,
                    // with remaining measured against it.
                    JejuCountdownBar.update(level, island, remaining,
                            SlrGameRules.count(level, SlrGameRules.JEJU_WAKE_MINUTES, 5) * 1_200L);
                }
            }
            // The wake needs the King loaded and alive; if he is not loaded, the late state lasts
            // until he is, or until requestWake sends for him.
            if (!island.awake() && level.getGameTime() >= island.wakeAt() && king != null && king.isAlive()) {
                wake(level, island, king);
            }
            // The wave counter, saved in the island data, rises 20 per pass; for example a stored
            // 580 becomes 600, which reaches WAVE_INTERVAL, so it resets to 0 and a full wave of
            // sweep, breed and reinforce runs.
            int since = island.sinceLastWave() + 20;
            if (since < WAVE_INTERVAL) {
                island.setSinceLastWave(since);
                if (since % SWEEP_INTERVAL == 0) sweepIsland(level, island);
                if (since % BROOD_INTERVAL == 0) breed(level, island);
                return;
            }
            island.setSinceLastWave(0);
            sweepIsland(level, island);
            breed(level, island);
            reinforce(level, island);
        } finally {
            SlrProfiler.stop("jeju", slrTimer);
        }
    }

    // -------------------------------------------------------------------------------------------
    // The colony.
    // -------------------------------------------------------------------------------------------

    /** Counts every living garrison ant in the level and refreshes the census. */
    private static int colonyStanding(ServerLevel level) {
        // Full scan of every entity in the level, counting live mobs of a caste type that carry
        // the garrison flag; the result and its time become the new census.
        Set<EntityType<?>> castes = castes();
        int found = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && castes.contains(mob.getType()) && mob.isAlive()
                    && mob.getPersistentData().getBoolean(TAG_GARRISON)) {
                found++;
            }
        }
        census = found;
        censusAt = level.getGameTime();
        return found;
    }

    /**
     * A census is reused for under 60 ticks; one stamped after the current game time is treated as
     * stale and recounted.
     */
    private static int colonyStandingCached(ServerLevel level) {
        long now = level.getGameTime();
        if (censusAt != Long.MIN_VALUE && censusAt <= now && now - censusAt < CENSUS_INTERVAL) return census;
        return colonyStanding(level);
    }

    /**
     * Adjustments apply only once a census exists, and the count never drops below zero.
     */
    private static void noteColony(int delta) {
        if (censusAt != Long.MIN_VALUE) census = Math.max(0, census + delta);
    }

    /**
     * Builds an identity set of the caste types that resolve in the registry; it is cached only
     * when all CASTE_COUNT distinct ids resolved, so a partial set is rebuilt and returned on each
     * call.
     */
    private static Set<EntityType<?>> castes() {
        Set<EntityType<?>> known = casteTypes;
        if (known != null) return known;
        Set<EntityType<?>> built = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String caste : NEST_CASTES) {
            BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(caste)).ifPresent(built::add);
        }
        if (built.size() == CASTE_COUNT) casteTypes = built;
        return built;
    }

    /** The chunk the King was last seen in, or his vault while he sleeps; {@code null} if unknown. */
    @Nullable
    private static ChunkPos kingChunk(JejuIslandData island, BlockPos centre) {
        // The recorded position wins; without one, a sleeping King is assumed to be in his vault,
        // and an awake one is unknown.
        BlockPos seen = island.kingSeen();
        if (seen != null) return new ChunkPos(seen);
        return island.awake() ? null : new ChunkPos(JejuIslandBuilder.vaultCentre(centre));
    }

    /** Whether every chunk the King could be in is entity-ticking and loaded, so his absence is real. */
    private static boolean kingConfirmedGone(ServerLevel level, JejuIslandData island, BlockPos centre) {
        // Checks a 3×3 block of chunks around the King's chunk, or, when that is unknown, every
        // chunk the island's reach touches. Each probed chunk must be entity-ticking and have its
        // entities loaded, and one that is not makes the answer false.
        ChunkPos home = kingChunk(island, centre);
        int minX;
        int maxX;
        int minZ;
        int maxZ;
        if (home != null) {
            minX = home.x - 1;
            maxX = home.x + 1;
            minZ = home.z - 1;
            maxZ = home.z + 1;
        } else {
            // 254 by 199 blocks from the centre; shifting by 4 floors to chunk coordinates, so a
            // centre x of 5000 spans chunks 296 (4746 >> 4) to 328 (5254 >> 4).
            int reachX = 254;
            int reachZ = 199;
            minX = (centre.getX() - reachX) >> 4;
            maxX = (centre.getX() + reachX) >> 4;
            minZ = (centre.getZ() - reachZ) >> 4;
            maxZ = (centre.getZ() + reachZ) >> 4;
        }
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // The probe sits at the middle of the chunk, at sea level.
                probe.set((x << 4) + 8, SEA_LEVEL, (z << 4) + 8);
                if (!level.isPositionEntityTicking(probe) || !level.areEntitiesLoaded(ChunkPos.asLong(x, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * When the island's King leaves the overworld's tracked entities, for example by unloading,
     * his last block is recorded so later errands and checks look in his chunk.
     */
    @SubscribeEvent
    public static void onKingUntracked(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof BeruBossEntity king) || !(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) return;
        JejuIslandData island = JejuIslandData.get(level);
        if (king.getUUID().equals(island.kingId())) {
            island.setKingSeen(king.blockPosition());
            SlrLog.debug("jeju: the Ant King stopped being tracked at {}; the island remembers where",
                    king.blockPosition());
        }
    }

    /** Tops the colony up around the island once the King is awake, or frees the island if he is gone. */
    private static void reinforce(ServerLevel level, JejuIslandData island) {
        // Acts only once the King is recorded and a centre exists. A loaded living King who is
        // awake, with someone near, gets the colony topped up to the swarm target. An unloaded
        // King whose possible chunks are all live is treated as killed.
        UUID kingId = island.kingId();
        BlockPos centre = island.centre();
        if (kingId == null || centre == null) return;
        Entity king = level.getEntity(kingId);
        if (king != null && king.isAlive()) {
            if (!island.awake()) return;
            if (!anybodyNearTheIsland(level, centre)) return;
            int standing = colonyStandingCached(level);
            RandomSource random = level.getRandom();
            int target = SlrGameRules.count(level, SlrGameRules.JEJU_SWARM, LOOSE_TARGET);
            // From the cached count up to the target, one spawn try per missing ant; 34 standing
            // against a target of 40 gives six tries, and a try that collides is skipped without a
            // retry, so fewer may spawn.
            for (int wanted = standing; wanted < target; wanted++) {
                BlockPos spot = JejuIslandBuilder.surfaceSpot(level, centre, random);
                Mob ant = looseCaste(level, random);
                // No creatable caste type ends the top-up for this wave.
                if (ant == null) return;
                ant.moveTo(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D, random.nextFloat() * 360.0F, 0.0F);
                if (!level.noCollision(ant, ant.getBoundingBox())) {
                    ant.discard();
                    continue;
                }
                ant.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.EVENT, null);
                ant.getPersistentData().putBoolean(TAG_GARRISON, true);
                ant.setPersistenceRequired();
                raiseToColonyLevel(ant);
                level.addFreshEntity(ant);
                noteColony(+1);
            }
            return;
        }
        // A King who is loaded but not alive matches neither branch and is handled by onDeath
        // instead.
        if (king == null && kingConfirmedGone(level, island, centre)) {
            SlrLog.debug("jeju: the Ant King is not where he was last seen ({}) and those chunks are live; the island is not his any more",
                    island.kingSeen());
            onKingKilled(level, kingId);
        }
    }

    /**
     * Sets the colony level through SoloCraftCompat and tags the ant so onColonyJoin will not
     * draft it again.
     */
    private static void raiseToColonyLevel(Mob ant) {
        SoloCraftCompat.setEntityLevel(ant, COLONY_LEVEL);
        ant.getPersistentData().putBoolean(TAG_COLONY, true);
    }

    /** Ants of a colony caste that turn up on the island are drafted into the colony. */
    @SubscribeEvent
    public static void onColonyJoin(EntityJoinLevelEvent event) {
        // Catches caste mobs joining the level on the island that are not yet tagged as colony,
        // including ones from outside the island's own spawning, and drafts them into the
        // garrison.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob ant)) return;
        if (!isColony(ant) || ant.getPersistentData().getBoolean(TAG_COLONY)) return;
        // onIsland needs a recorded centre and finished terrain, so nothing is drafted while the
        // island is still rising.
        if (event.getLevel() instanceof ServerLevel level && onIsland(level, ant.blockPosition())) {
            raiseToColonyLevel(ant);
            ant.getPersistentData().putBoolean(TAG_GARRISON, true);
            ant.setPersistenceRequired();
            noteColony(+1);
        }
    }

    /**
     * Passes each hit on a Beru boss by a living attacker to ColonyAI, with the attacker and the
     * level.
     */
    @SubscribeEvent
    public static void onKingAttacked(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof BeruBossEntity king && king.level() instanceof ServerLevel level
                && event.getSource().getEntity() instanceof LivingEntity attacker) {
            ColonyAI.kingStruck(level, king, attacker);
        }
    }

    /** A fresh ant of a random caste: six in ten red, three in ten white, one in ten winged. */
    @Nullable
    private static Mob looseCaste(ServerLevel level, RandomSource random) {
        // A roll from 0 to 9 gives red for 0 to 5, white for 6 to 8 and winged for 9; an id
        // missing from the registry falls back to the red ant type.
        int roll = random.nextInt(10);
        String caste = roll < 6 ? "sololeveling:red_ants"
                : roll < 9 ? "slrdungeons:white_ant" : "slrdungeons:winged_ant";
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(caste)).orElse(null);
        if (type == null) type = SololevelingModEntities.RED_ANTS.get();
        // A type that does not create a Mob yields null, which the callers treat as having nothing
        // to spawn.
        return type.create(level) instanceof Mob mob ? mob : null;
    }

    /** Keeps natural spawns other than the colony off the island. */
    @SubscribeEvent
    public static void onNaturalSpawn(FinalizeSpawnEvent event) {
        // Only natural, chunk-generation, structure and patrol spawns are filtered; EVENT spawns
        // such as the colony and the King pass untouched.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        MobSpawnType how = event.getSpawnType();
        if (how != MobSpawnType.NATURAL && how != MobSpawnType.CHUNK_GENERATION && how != MobSpawnType.STRUCTURE
                && how != MobSpawnType.PATROL) return;
        if (onIsland(level, event.getEntity().blockPosition()) && !belongsHere(event.getEntity())) {
            event.setSpawnCancelled(true);
        }
    }

    /** Removes vanilla monsters that wandered onto the island. */
    private static void sweepIsland(ServerLevel level, JejuIslandData island) {
        // Runs only on a built island whose centre is loaded and with someone within the island's
        // reach. It searches a box of 190 by 160 by 135 blocks around the centre, then keeps
        // strict to the ellipse before discarding.
        BlockPos centre = island.centre();
        if (centre == null || !island.terrainBuilt() || !level.isLoaded(centre)) return;
        if (!anybodyNearTheIsland(level, centre)) return;
        AABB area = new AABB(centre).inflate(190.0, 160.0, 135.0);
        for (Monster stray : level.getEntitiesOfClass(Monster.class, area, JejuHandler::trespasser)) {
            if (withinIsland(centre, stray.blockPosition())) stray.discard();
        }
    }

    /** A one-line report on the brood, for diagnosing why the nest is or is not breeding. */
    public static String broodDiagnosis(ServerLevel level) {
        // Also calls colonyStanding, so asking for a diagnosis refreshes the census as a side
        // effect.
        JejuIslandData island = JejuIslandData.get(level);
        BlockPos centre = island.centre();
        if (centre == null) return "no island";
        BlockPos nest = JejuIslandBuilder.nestCentre(centre);
        List<BlockPos> points = island.spawners();
        int magma = 0;
        StringBuilder where = new StringBuilder();
        for (BlockPos point : points) {
            if (level.getBlockState(point).is(Blocks.MAGMA_BLOCK)) {
                magma++;
                continue;
            }
            // The length is tested before appending, so the list of non-magma points can run
            // somewhat past 60 characters.
            if (where.length() < 60) {
                where.append(point.toShortString()).append('=')
                        .append(level.getBlockState(point).getBlock().getName().getString()).append(' ');
            }
        }
        ServerPlayer near = nearestHunter(level, nest, BROOD_RANGE);
        int standing = level.getEntitiesOfClass(Mob.class, new AABB(nest).inflate(BROOD_RANGE),
                mob -> mob.isAlive() && isColony(mob)).size();
        int colony = colonyStanding(level);
        StringBuilder who = new StringBuilder();
        for (ServerPlayer player : SlrPlayers.in(level)) {
            who.append(player.getGameProfile().getName()).append('@').append((int) player.getX()).append(',')
                    .append((int) player.getY()).append(',').append((int) player.getZ())
                    .append(player.isSpectator() ? "(spec)" : "").append(' ');
        }
        // Reports the awake flag, nest position, point and magma counts, the nearest hunter's
        // distance, the local and level-wide counts against their caps, the wave counter, and the
        // players with their positions.
        return String.format("awake=%s nest=%s points=%d magma=%d player=%s standing=%d/%d colony=%d/%d since=%d inLevel=%d[%s] notMagma=[%s]",
                island.awake(), nest.toShortString(), points.size(), magma,
                near == null ? "none"
                        : String.format("%.1f away",
                        Math.sqrt(near.distanceToSqr(nest.getX() + 0.5, nest.getY() + 0.5, nest.getZ() + 0.5))),
                standing, BROOD_CAP, colony,
                SlrGameRules.count(level, SlrGameRules.JEJU_SWARM, LOOSE_TARGET),
                island.sinceLastWave(), SlrPlayers.in(level).size(),
                who.toString().trim(), where.toString().trim());
    }

    /**
     * Squared distances are compared, so with a range of 48 any non-spectator at 2304 or less
     * qualifies; a later player at an equal distance replaces an earlier one.
     */
    @Nullable
    private static ServerPlayer nearestHunter(ServerLevel level, BlockPos spot, double range) {
        ServerPlayer closest = null;
        double best = range * range;
        for (ServerPlayer player : SlrPlayers.in(level)) {
            if (player.isSpectator()) continue;
            double gap = player.distanceToSqr(spot.getX() + 0.5, spot.getY() + 0.5, spot.getZ() + 0.5);
            if (gap <= best) {
                best = gap;
                closest = player;
            }
        }
        return closest;
    }

    /**
     * Horizontal distance only, within 254 blocks of the centre, and spectators count.
     */
    private static boolean anybodyNearTheIsland(ServerLevel level, BlockPos centre) {
        double reach = 254.0;
        double squared = reach * reach;
        for (ServerPlayer player : SlrPlayers.in(level)) {
            double dx = player.getX() - centre.getX();
            double dz = player.getZ() - centre.getZ();
            if (dx * dx + dz * dz <= squared) return true;
        }
        return false;
    }

    /** A living, unnamed, unmounted vanilla monster that is not part of the colony. */
    private static boolean trespasser(Monster monster) {
        if (!monster.isAlive() || monster.hasCustomName() || monster.isPassenger()) return false;
        if (belongsHere(monster)) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(monster.getType());
        return id != null && "minecraft".equals(id.getNamespace());
    }

    /** The colony and its King take no damage from the nest's magma. */
    @SubscribeEvent
    public static void onHotFloor(LivingIncomingDamageEvent event) {
        if (event.getSource().is(DamageTypes.HOT_FLOOR) && belongsHere(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Matches any Beru boss, not only the island's King, and any mob of a colony caste.
     */
    public static boolean belongsHere(Entity entity) {
        return entity instanceof BeruBossEntity || isColony(entity);
    }

    /**
     * Goes by type alone, so an ant of a caste counts whether or not it carries the garrison flag.
     */
    public static boolean isColony(Entity entity) {
        return castes().contains(entity.getType());
    }

    /** Whether the player stands on the island while the King is awake. */
    public static boolean besieged(ServerPlayer player) {
        return player.level() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD
                && JejuIslandData.get(level).awake() && onIsland(level, player.blockPosition());
    }

    /**
     * False until the island has a centre and its terrain is finished.
     */
    public static boolean onIsland(ServerLevel level, BlockPos where) {
        JejuIslandData island = JejuIslandData.get(level);
        BlockPos centre = island.centre();
        if (centre == null || !island.terrainBuilt()) return false;
        return withinIsland(centre, where);
    }

    /** Whether {@code where} lies inside the island's 190 x 135 ellipse. */
    static boolean withinIsland(BlockPos centre, BlockPos where) {
        double dx = (where.getX() - centre.getX()) / 190.0;
        double dz = (where.getZ() - centre.getZ()) / 135.0;
        return dx * dx + dz * dz <= 1.0;
    }

    /**
     * A garrison ant's death lowers the census. Any Beru boss's death credits the slayer and plays
     * the fall scene; onKingKilled then acts only if it was the island's King.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.getEntity() instanceof Mob dead
                && isColony(dead) && dead.getPersistentData().getBoolean(TAG_GARRISON)) {
            noteColony(-1);
        }
        if (event.getEntity() instanceof BeruBossEntity king && king.level() instanceof ServerLevel level
                && !level.isClientSide()) {
            ServerPlayer slayer = SlrKills.credit(event);
            // The story goal is credited only when a player is credited with the kill.
            if (slayer != null) StoryHandler.note(slayer, StoryGoal.REGICIDE, 1);
            BeruScenes.fell(level, king, slayer);
            onKingKilled(level.getServer().overworld(), king.getUUID());
        }
    }

    /** The island's King is dead: break the brood points and announce the island retaken. */
    public static void onKingKilled(ServerLevel level, UUID kingId) {
        JejuIslandData island = JejuIslandData.get(level);
        if (!kingId.equals(island.kingId())) return;
        for (BlockPos point : island.spawners()) {
            if (level.getBlockState(point).is(Blocks.MAGMA_BLOCK)) level.destroyBlock(point, false);
        }
        // Clearing the King leaves invasionUnderway false, so maybeInvade may bring the colony
        // back when its clock is due.
        island.setSpawners(List.of());
        island.setKing(null);
        island.setAwake(false);
        JejuCountdownBar.hide();
        announceFreed(level);
    }

    private static void announceFreed(ServerLevel level) {
        if (level.getServer() == null) return;
        // A full count, not the cached one, decides between the retaken message and the remnant
        // message, which carries how many ants are left.
        int left = colonyStanding(level);
        level.getServer().getPlayerList().broadcastSystemMessage(
                (left == 0 ? Component.translatable("message.slrdungeons.jeju.retaken")
                        : Component.translatable("message.slrdungeons.jeju.retaken_remnant", left))
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        SlrLog.debug("jeju: the island is retaken, with {} of the colony still standing", left);
    }
}
