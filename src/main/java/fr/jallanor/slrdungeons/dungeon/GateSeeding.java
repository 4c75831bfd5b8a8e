package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.GateOpener;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.dungeon.variety.GateAffixes;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrProfiler;
import fr.jallanor.slrdungeons.world.event.GoldenGates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.init.SololevelingModGameRules;

/**
 * Opens SLR dungeon gates near hunters in the overworld, holds natural SoloCraft gates to the
 * level of the nearest hunter, keeps Red Gates exclusive, and clears entered gates once their
 * lifetime is up.
 *
 * @see GateOpener
 */
public final class GateSeeding {

    /** Ticks between polls. */
    private static final int POLL = 200;
    /**
     * 20 ticks a second times 60 seconds.
     */
    private static final int TICKS_PER_MINUTE = 1200;

    /** Random spots tried per scan. */
    private static final int TRIES = 12;

    /** Minimum horizontal distance from the hunter, in blocks. */
    private static final int NEAREST = 48;

    /** Default reach a gate may open within, in blocks. */
    private static final int DEFAULT_RANGE = 256;

    /** Default number of gates around a hunter above which no gate is seeded. */
    private static final int DEFAULT_CAP = 3;

    /** How far to count gates around a hunter before putting one there. */
    private static final double CROWD = 256.0;

    /** Set on gates opened by this seeding. */
    public static final String TAG_SEEDED = "slrdungeons_seeded_gate";

    /** Set on a gate that won its Red Gate roll. */
    public static final String TAG_RED_GATE = "slrdungeons_red_gate";

    /** Game time at which an SLR gate's entrance was first seen generated. */
    private static final String TAG_ENTERED_AT = "slrdungeons_gate_entered_at";

    /** Radius around an entered gate within which a player keeps it from being cleared. */
    private static final double ENTERED_GUARD_RADIUS = 8.0;

    /** Fallback lifetime, in minutes, of an entered gate. */
    private static final int ENTERED_MINUTES_FALLBACK = 30;

    /** Set once a gate has been judged against a hunter's level, or left alone. */
    private static final String TAG_LEVEL_SETTLED = "slrdungeons_gate_level_settled";
    /** Set when a gate could not be judged yet; it is then re-asked every {@link #LEVEL_RETRY} ticks. */
    private static final String TAG_LEVEL_PENDING = "slrdungeons_gate_level_pending";
    /** Reach a hunter must be within for his level to moderate what a gate holds. */
    private static final double LEVEL_HUNTER_RADIUS = DEFAULT_RANGE;
    /** Ticks between retries on a pending gate. */
    private static final int LEVEL_RETRY = 20;
    /** Default number of levels a hunter may stand below a dungeon's minimum level and still be offered it. */
    private static final int DEFAULT_LEVEL_MARGIN = 15;

    /** Spots in unloaded chunks kept as estimated fallbacks. */
    private static final int COLD_CANDIDATES = 2;

    private GateSeeding() {}

    /**
     * The minutes an entered gate has left before it is cleared.
     *
     * @return the whole minutes left (at least 1 while any time remains), {@code 0} once it is up,
     * or {@code -1} for a gate that has not been entered.
     */
    public static int minutesLeft(DatapackGateEntity gate) {
        if (!(gate.level() instanceof ServerLevel world)) return -1;

        CompoundTag tag = gate.getPersistentData();
        if (!tag.contains(TAG_ENTERED_AT)) return -1;

        // This must match the lifetime worked out in ageEnteredGate, or the minutes shown would
        // disagree with when the gate is cleared. The long multiply keeps a large gamerule from
        // overflowing int, and the max treats 0 or a negative gamerule as one minute.
        long totalTicks = (long) TICKS_PER_MINUTE
                * Math.max(1, SlrGameRules.count(world, SlrGameRules.GATE_ENTERED_MINUTES, ENTERED_MINUTES_FALLBACK));
        long left = totalTicks - (world.getGameTime() - tag.getLong(TAG_ENTERED_AT));

        // Integer division floors, so the max keeps a gate at 1 minute while any ticks remain.
        // With a 30 minute lifetime (36000 ticks) and 600 ticks left, 600 / 1200 is 0 but 1 is
        // reported.
        return left <= 0 ? 0 : (int) Math.max(1, left / TICKS_PER_MINUTE);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        final long timer = SlrProfiler.start();
        try {
            if (!(event.getLevel() instanceof ServerLevel world)) return;
            // The scan runs at most once every POLL ticks of game time.
            if (world.getGameTime() % POLL != 0) return;
            if (closedTo(world) != null) return;

            if (!world.getGameRules().getBoolean(SololevelingModGameRules.SOLO_GATE_SPAWNING)) return;

            // the interval is in minutes; on average one gate per interval across the polls in it
            int minutes = Math.max(1, SlrGameRules.count(world, SlrGameRules.GATE_INTERVAL, 8));
            // POLL is 200 and a minute is 1200 ticks, so this gives 6 polls a minute. With the
            // default interval of 8, each poll has a 1 in 48 chance, which averages one gate every
            // 48 polls, or 8 minutes.
            int polls = Math.max(1, TICKS_PER_MINUTE / POLL);
            // Both factors are at least 1, so the bound passed to nextInt is always positive.
            if (world.getRandom().nextInt(minutes * polls) != 0) return;

            List<ServerPlayer> hunters = SlrPlayers.in(world);
            if (hunters.isEmpty()) return;

            // a random hunter gets the gate
            ServerPlayer chosen = hunters.get(world.getRandom().nextInt(hunters.size()));

            seedNear(world, chosen);
        } finally {
            SlrProfiler.stop("gate-seeding", timer);
        }
    }

    /**
     * Keeps an entered gate to the life its gamerule gives it, checked every {@link #POLL} ticks.
     */
    @SubscribeEvent
    public static void onGateTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof DatapackGateEntity gate) || gate.level().isClientSide()) return;
        if (SlrPoll.due(gate, POLL)) ageEnteredGate(gate);
    }

    /**
     * Stamps when an SLR gate's entrance was generated; once its lifetime is up and no player is
     * near, releases its site and removes it.
     */
    private static void ageEnteredGate(DatapackGateEntity gate) {
        if (!(gate.level() instanceof ServerLevel world)) return;
        if (!SlrGameRules.enabled(world, SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) return;

        Optional<ResourceLocation> bound = DatapackDungeonGateHandler.binding(gate);
        // Only gates bound to a dungeon in the slrdungeons namespace are aged and cleared.
        if (bound.isEmpty() || !"slrdungeons".equals(bound.get().getNamespace())) return; // only SLR's dungeons
        if (!DatapackDungeonGateHandler.isGenerated(gate)) return; // entrance not yet built; nothing to clear.

        CompoundTag tag = gate.getPersistentData();
        // The first poll that sees the entrance built starts the clock. The lifetime therefore
        // runs from that poll, which can be up to POLL ticks after the entrance was generated.
        if (!tag.contains(TAG_ENTERED_AT)) {
            tag.putLong(TAG_ENTERED_AT, world.getGameTime());
            return;
        }

        long totalTicks = (long) TICKS_PER_MINUTE
                * Math.max(1, SlrGameRules.count(world, SlrGameRules.GATE_ENTERED_MINUTES, ENTERED_MINUTES_FALLBACK));
        long age = world.getGameTime() - tag.getLong(TAG_ENTERED_AT);
        if (age < totalTicks) return;

        // With pruning off, an expired gate is kept indefinitely but stays expired, so it is
        // cleared on the first poll after pruning is turned back on.
        if (!SlrGameRules.enabled(world, SlrGameRules.PRUNE_INSTANCES, true)) return;

        // never clear a gate someone is standing at
        if (!world.getEntitiesOfClass(ServerPlayer.class, gate.getBoundingBox().inflate(ENTERED_GUARD_RADIUS))
                .isEmpty()) return;

        SlrLog.debug("clearing the entrance of a {} gate, {} tick(s) after it was entered", bound.get(), age);
        // The site is released while the gate is still in the level, and only then is the entity
        // removed.
        GateOpener.releaseSite(gate, world);
        gate.discard();
    }

    /**
     * Judges an unsettled gate before it ticks; a pending gate is re-asked every
     * {@link #LEVEL_RETRY} ticks.
     */
    @SubscribeEvent
    public static void onGateTickEarly(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof DatapackGateEntity gate) || gate.level().isClientSide()) return;

        CompoundTag tag = gate.getPersistentData();
        if (tag.getBoolean(TAG_LEVEL_SETTLED)) return;                              // judged once, settled
        // A pending gate is re-asked every LEVEL_RETRY ticks instead of on every tick.
        if (tag.getBoolean(TAG_LEVEL_PENDING) && !SlrPoll.due(gate, LEVEL_RETRY)) return; // nobody there last time; ask again, slowly.

        holdToLevel(gate);
    }

    /**
     * Judges one gate against who is near it, now. Idempotent: a settled gate is left be.
     */
    public static void holdToLevel(DatapackGateEntity gate) {
        // This is read before judging, so the golden and affix rolls run only on the call that
        // moves the gate to settled. A gate already settled never rolls again.
        final boolean wasSettled = gate.getPersistentData().getBoolean(TAG_LEVEL_SETTLED);
        judgeLevel(gate);

        // only a gate settled by this call gets its golden and affix rolls
        if (!wasSettled && gate.getPersistentData().getBoolean(TAG_LEVEL_SETTLED)) {
            GoldenGates.consider(gate);

            GateAffixes.consider(gate);
        }
    }

    private static void judgeLevel(DatapackGateEntity gate) {
        if (!(gate.level() instanceof ServerLevel world)) return;

        CompoundTag tag = gate.getPersistentData();
        if (tag.getBoolean(TAG_LEVEL_SETTLED)) return;

        // manual and seeded gates are left as they are
        if (DatapackDungeonGateHandler.isManual(gate) || tag.getBoolean(TAG_SEEDED)) {
            // Settling here still counts as this call's transition, so holdToLevel gives manual
            // and seeded gates their golden and affix rolls too.
            settle(tag);
            return;
        }

        Optional<ResourceLocation> bound = DatapackDungeonGateHandler.binding(gate);
        // A gate that is neither settled nor pending is asked again on the very next tick, with no
        // poll in between.
        if (bound.isEmpty()) return; // not bound yet; next tick.

        Optional<DungeonEntry> binding = "slrdungeons".equals(bound.get().getNamespace())
                ? ContentIndex.dungeon(bound.get().getPath()) : Optional.empty();

        // not an SLR dungeon, a rank that asks no level, outside the overworld, or already built or building
        if (binding.isEmpty() || !GateOffer.asksTheLevel(binding.get().rank())
                || world.dimension() != Level.OVERWORLD
                || DatapackDungeonGateHandler.isGenerated(gate)
                || tag.getBoolean("slr_datapack_gate_generating")) {
            settle(tag);
            return;
        }

        if (!SlrGameRules.enabled(world, SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) {
            // The gate is marked pending rather than settled, so it is judged once dungeons are
            // switched back on.
            tag.putBoolean(TAG_LEVEL_PENDING, true);
            return;
        }

        ServerPlayer hunter = nearestHunter(world, gate);
        if (hunter == null) { // nobody here yet; ask again later.
            tag.putBoolean(TAG_LEVEL_PENDING, true);
            return;
        }

        // The gate is settled before any roll or rebind. A gate with nothing to offer, or a failed
        // rebind, stays as it is and is never judged again.
        settle(tag);

        boolean wasRed = hasTheLevel(world, hunter, binding.get());
        // a hunter with the level keeps the gate, unless it is a Red Gate that loses its roll
        boolean kept = wasRed && (!binding.get().redGate() || keepsItsRed(world, gate));
        if (kept) return;

        // If the hunter had the level, the only way to get here is a Red Gate that lost its roll,
        // so it falls back to an ordinary dungeon. Otherwise the gate is too far above him and a
        // fresh pick is made for him.
        DungeonEntry instead = wasRed ? ordinaryInstead(world, hunter, binding.get()) : pick(world, hunter);
        if (instead == null) {
            SlrLog.debug("left a natural {} gate as it was: nothing to offer {} instead", bound.get(), hunter.getGameProfile().getName());
            return;
        }

        if (!rebind(gate, instead)) {
            SlrLog.debug("could not rebind a natural {} gate to {}; left it as it was", bound.get(), instead.id());
            return;
        }
        SlrLog.debug("rebound a natural gate from {} (min level {}{}) to {} (rank {}): {} is level {}, margin {}, {} blocks away",
                bound.get(), binding.get().minLevel(), wasRed ? ", a Red Gate that lost its roll" : "",
                instead.id(), instead.rank().id(), hunter.getGameProfile().getName(), hunterLevel(hunter), levelMargin(world),
                (int) Math.sqrt(hunter.distanceToSqr(gate)));
    }

    /**
     * Moves a gate from its dungeon to another. The stored dungeon binding is cleared before
     * binding and restored if the bind fails, so the gate is never left without a dungeon.
     *
     * @return whether {@code gate} now carries {@code instead}
     */
    private static boolean rebind(DatapackGateEntity gate, DungeonEntry instead) {
        CompoundTag tag = gate.getPersistentData();
        ResourceLocation target = ResourceLocation.fromNamespaceAndPath("slrdungeons", instead.id());
        String previousDungeon = tag.getString("slr_datapack_gate_dungeon");
        tag.remove("slr_datapack_gate_dungeon");

        if (DatapackDungeonGateHandler.bind(gate, target, SoloCraftCompat.toSoloCraftRank(instead.rank()))) {
            // Both pick and ordinaryInstead only ever return non-red entries, so the new dungeon
            // is never a Red Gate and the red tag has to go.
            tag.remove(TAG_RED_GATE);
            return true;
        }
        // If the bind fails, the previous binding is put back so the gate keeps its dungeon.
        tag.putString("slr_datapack_gate_dungeon", previousDungeon);
        return false;
    }

    /** Whether Red Gates are held to their chance gamerule. */
    public static boolean redGatesExclusive(ServerLevel level) {
        return SlrGameRules.enabled(level, SlrGameRules.RED_GATE_EXCLUSIVE, true);
    }

    /**
     * Rolls whether a Red Gate stays red; when exclusivity is off it always does. A kept gate is
     * tagged {@link #TAG_RED_GATE}.
     */
    private static boolean keepsItsRed(ServerLevel level, DatapackGateEntity gate) {
        if (redGatesExclusive(level)) {
            // nextInt(100) gives 0 to 99, so a chance of 10 keeps the red on 10 of the 100 values.
            // With 0 it is never kept and with 100 it always is.
            int chance = Mth.clamp(SlrGameRules.count(level, SlrGameRules.RED_GATE_CHANCE, 10), 0, 100);
            if (level.getRandom().nextInt(100) >= chance) return false;
        }
        gate.getPersistentData().putBoolean(TAG_RED_GATE, true);
        return true;
    }

    /**
     * What a Red Gate that lost its roll falls back on: an ordinary dungeon of the same rank the
     * hunter has the level for, or, if there is none, any dungeon {@link #pick} offers him.
     *
     * @return the replacement dungeon, or {@code null} if nothing can be offered.
     */
    @Nullable
    private static DungeonEntry ordinaryInstead(ServerLevel level, ServerPlayer hunter, DungeonEntry red) {
        List<DungeonEntry> same = new ArrayList<>();
        for (DungeonEntry entry : ContentIndex.dungeonList()) {
            if (entry.redGate() || entry.rank() != red.rank()) continue;
            if (hasTheLevel(level, hunter, entry)) same.add(entry);
        }
        // The fallback prefers the same rank. Only when no ordinary dungeon of that rank fits the
        // hunter does any rank from pick come in.
        return same.isEmpty() ? pick(level, hunter) : same.get(level.getRandom().nextInt(same.size()));
    }

    /**
     * Holds a clicked, not yet generated SLR Red Gate to its chance: if it loses the roll it is
     * rebound to an ordinary dungeon and the clicker is told.
     */
    public static void keepRedGatesExclusive(DatapackGateEntity gate, ServerPlayer clicker) {
        if (!(gate.level() instanceof ServerLevel world) || gate.isRemoved()) return;

        CompoundTag tag = gate.getPersistentData();
        // A gate that already won its roll, a manual gate, or one whose entrance is built or being
        // built is never re-rolled on a click.
        if (tag.getBoolean(TAG_RED_GATE)                     // already kept its red
                || DatapackDungeonGateHandler.isManual(gate)
                || DatapackDungeonGateHandler.isGenerated(gate)
                || tag.getBoolean("slr_datapack_gate_generating")) {
            return;
        }
        if (!redGatesExclusive(world)) return;

        Optional<ResourceLocation> bound = DatapackDungeonGateHandler.binding(gate);
        if (bound.isEmpty() || !"slrdungeons".equals(bound.get().getNamespace())) return;

        Optional<DungeonEntry> binding = ContentIndex.dungeon(bound.get().getPath());
        if (binding.isEmpty() || !binding.get().redGate()) return; // not red - nothing to hold.
        if (keepsItsRed(world, gate)) return;                       // won its roll

        DungeonEntry instead = ordinaryInstead(world, clicker, binding.get());
        if (instead == null || !rebind(gate, instead)) return;

        clicker.displayClientMessage(Component.translatable("message.slrdungeons.gate.red_faded",
                Component.translatable("dungeon.slrdungeons." + instead.id())), true);
        SlrLog.debug("held {} to red gates: a gate {} clicked was rebound to {}", bound.get(), clicker.getGameProfile().getName(), instead.id());
    }

    /**
     * Judges the gates within two blocks of where a natural gate just spawned, right away.
     */
    public static void holdNaturalGateNow(ServerLevel level, BlockPos spawnedAt) {
        if (level == null || spawnedAt == null) return;

        // Inflating a one-block box by 2 gives a 5 by 5 by 5 box centred on the spawn block.
        AABB around = new AABB(spawnedAt).inflate(2.0);
        for (DatapackGateEntity gate : level.getEntitiesOfClass(DatapackGateEntity.class, around)) {
            if (!gate.isRemoved()) holdToLevel(gate);
        }
    }

    private static void settle(CompoundTag tag) {
        tag.putBoolean(TAG_LEVEL_SETTLED, true);
        tag.remove(TAG_LEVEL_PENDING);
    }

    /** The closest non-spectator player within {@link #LEVEL_HUNTER_RADIUS}, or {@code null}. */
    @Nullable
    private static ServerPlayer nearestHunter(ServerLevel level, Entity gate) {
        ServerPlayer nearest = null;
        // Starting from the radius squared (256 squared is 65536) bounds the search. Using <=
        // means a player at exactly 256 blocks still counts.
        double nearestSq = LEVEL_HUNTER_RADIUS * LEVEL_HUNTER_RADIUS;
        for (ServerPlayer player : SlrPlayers.in(level)) {
            if (player.isSpectator()) continue;
            double distSq = player.distanceToSqr(gate);
            if (distSq <= nearestSq) {
                nearestSq = distSq;
                nearest = player;
            }
        }
        return nearest;
    }

    /** Why a scan did or didn't seed. */
    public enum Verdict {
        SEEDED, NOT_OVERWORLD, DUNGEONS_OFF, SEEDING_OFF, CROWDED, NOTHING_TO_OFFER, NO_GROUND, NOT_OPENED
    }

    /**
     * The result of one scan, with the numbers that produced it.
     *
     * @param dungeon the dungeon picked, if any
     * @param spot    the place found, if any
     * @param nearby  gates already around the hunter
     * @param cap     the configured cap
     * @param radius  the radius gates were counted within
     * @param reach   the range spots were sampled within
     */
    public record Outcome(Verdict verdict, @Nullable DungeonEntry dungeon, @Nullable BlockPos spot, int nearby, int cap, int radius, int reach) {
        public boolean seeded() {
            return verdict == Verdict.SEEDED;
        }
    }

    /**
     * Runs one scan for a hunter and reports how it went.
     *
     * @return the Outcome, with what was done and why.
     */
    public static Outcome seedNear(ServerLevel world, ServerPlayer hunter) {
        Verdict closed = closedTo(world);
        // A closed level reports zero for every count, since no scan took place.
        if (closed != null) return new Outcome(closed, null, null, 0, 0, 0, 0);

        int cap = SlrGameRules.count(world, SlrGameRules.GATE_CAP, DEFAULT_CAP);
        int nearby = gatesAround(world, hunter);
        // A cap of 0 never seeds. With the default of 3, a hunter who already has 3 gates within
        // CROWD gets none.
        if (nearby >= cap) return new Outcome(Verdict.CROWDED, null, null, nearby, cap, DEFAULT_RANGE, 0);

        // decide the dungeon before looking for ground
        DungeonEntry dungeon = pick(world, hunter);
        if (dungeon == null) return new Outcome(Verdict.NOTHING_TO_OFFER, null, null, nearby, cap, DEFAULT_RANGE, 0);

        int reach = reach(world);
        BlockPos spot = findGround(world, hunter, reach);
        if (spot == null) return new Outcome(Verdict.NO_GROUND, dungeon, null, nearby, cap, DEFAULT_RANGE, reach);

        float yaw = world.getRandom().nextFloat() * 360.0f;
        ResourceLocation datapack = ResourceLocation.fromNamespaceAndPath("slrdungeons", dungeon.id());
        if (!GateOpener.openAt(world, spot, yaw, datapack, dungeon.rank())) {
            return new Outcome(Verdict.NOT_OPENED, dungeon, spot, nearby, cap, DEFAULT_RANGE, reach);
        }

        // Tagging the gate as seeded makes judgeLevel settle it untouched instead of holding it to
        // the nearest hunter's level.
        markSeeded(world, spot);

        NewsFeed.gateAppeared(world, dungeon.id(), dungeon.rank(), spot);

        announce(world, dungeon, spot);

        SlrLog.debug("seeded a rank-{} gate ({}) {} blocks from {}", dungeon.rank().id(), dungeon.id(), (int) Math.sqrt(spot.distSqr(hunter.blockPosition())), hunter.getGameProfile().getName());

        return new Outcome(Verdict.SEEDED, dungeon, spot, nearby, cap, DEFAULT_RANGE, reach);
    }

    /**
     * Whether a scan may run in this level at all.
     *
     * @return why not, or {@code null} while all's clear.
     */
    @Nullable
    private static Verdict closedTo(ServerLevel world) {
        if (world.dimension() != Level.OVERWORLD) return Verdict.NOT_OVERWORLD;
        if (!SlrGameRules.enabled(world, SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) return Verdict.DUNGEONS_OFF;

        if (!SlrGameRules.enabled(world, SlrGameRules.GATE_SEEDING, true)) return Verdict.SEEDING_OFF;
        return null;
    }

    /**
     * Rolls one non-red dungeon for this hunter, weighted by rank rarity. A hunter who commands
     * the legion is offered every dungeon on the monarch weights; anyone else only what
     * {@link GateOffer#offerable} allows for his rank and level.
     *
     * @return the dungeon, or {@code null} if none can be offered.
     */
    @Nullable
    private static DungeonEntry pick(ServerLevel world, ServerPlayer hunter) {
        // A hunter with no rank is treated as rank E.
        DungeonRank rank = SoloCraftCompat.getHunterRank(hunter).orElse(DungeonRank.E);

        // one roll in five lets the offer reach above the hunter's rank
        boolean innerIres = world.getRandom().nextInt(5) == 0;

        int level = hunterLevel(hunter);
        int margin = levelMargin(world);
        boolean acolyte = MonarchIdentity.commandsTheLegion(hunter);

        List<DungeonEntry> able = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        for (DungeonEntry entry : ContentIndex.dungeonList()) {
            if (entry.redGate()) continue;

            // A hunter who commands the legion skips the rank and level filter entirely; only Red
            // Gates are still left out.
            if (!acolyte && !GateOffer.offerable(entry, rank, innerIres, level, margin)) continue;

            double weight = acolyte ? monarchRarity(entry.rank()) : rarity(entry.rank());
            able.add(entry);
            weights.add(weight);
            total += weight;
        }

        if (able.isEmpty()) return null;

        // weighted draw
        double roll = world.getRandom().nextDouble() * total;
        for (int i = 0; i < able.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0) return able.get(i);
        }
        // This is only reached if rounding leaves the roll just above 0 after the last weight.
        return able.get(able.size() - 1);
    }

    /** The hunter's progress level. */
    public static int hunterLevel(ServerPlayer hunter) {
        return SoloCraftCompat.getProgressLevel(hunter);
    }

    /** The level margin from its gamerule, passed through {@link GateOffer#margin}. */
    public static int levelMargin(ServerLevel world) {
        return GateOffer.margin(
                SlrGameRules.count(world, SlrGameRules.GATE_LEVEL_MARGIN, DEFAULT_LEVEL_MARGIN));
    }

    /**
     * Whether {@code hunter} may enter {@code dungeon}: always for one who commands the legion or
     * for a rank that asks no level, otherwise within the level margin.
     */
    public static boolean hasTheLevel(ServerLevel world, ServerPlayer hunter, DungeonEntry dungeon) {
        return MonarchIdentity.commandsTheLegion(hunter)
                || !GateOffer.asksTheLevel(dungeon.rank())
                || GateOffer.hasTheLevel(hunterLevel(hunter), dungeon.minLevel(), levelMargin(world));
    }

    /** Relative weight of a rank for an ordinary hunter. */
    private static double rarity(DungeonRank rank) {
        return switch (rank) {
            case E, D, C, B, A, S -> 1.0;
            case SS -> 0.5;
            case NATIONAL -> 0.25;
            case GOD -> 0.1;
        };
    }

    /** Relative weight of a rank for a hunter who commands the legion, favouring the high ranks. */
    private static double monarchRarity(DungeonRank rank) {
        return switch (rank) {
            // These weights favour A, S and SS over the low ranks for a hunter who commands the
            // legion.
            case E, D, C -> 0.25;
            case B -> 0.5;
            case A, S -> 1.0;
            case SS -> 1.5;
            case NATIONAL -> 0.6;
            case GOD -> 0.8;
        };
    }

    /**
     * Where a hunter's gates may fall.
     *
     * @return the range in blocks, never below 64.
     */
    private static int reach(ServerLevel world) {
        // The floor of 64 keeps the sampling square wider than NEAREST.
        return Math.max(64, SlrGameRules.count(world, SlrGameRules.GATE_RANGE, DEFAULT_RANGE));
    }

    /**
     * Draws random spots within {@code range} but past {@link #NEAREST} and takes the first in a
     * loaded chunk that is standable and unclaimed. Spots in unloaded chunks that look dry by the
     * generator's estimate are kept, up to {@link #COLD_CANDIDATES}, and tried afterwards.
     *
     * @return a surface block a gate can stand on, or {@code null} if none was found this time.
     */
    @Nullable
    private static BlockPos findGround(ServerLevel world, ServerPlayer hunter, int range) {
        RandomSource random = world.getRandom();
        BlockPos around = hunter.blockPosition();

        List<BlockPos> estimated = new ArrayList<>(COLD_CANDIDATES);

        for (int i = 0; i < TRIES; i++) {
            // The bounds are inclusive and the sampling is over a square, so corners reach about
            // range times 1.41. At the default range of 256, that is about 362 blocks.
            int x = Mth.nextInt(random, -range, range);
            int z = Mth.nextInt(random, -range, range);
            // This rejects the disc of radius 48 around the hunter. reach never goes below 64, so
            // some spots in the square always lie outside that disc.
            if (x * x + z * z < NEAREST * NEAREST) continue; // too close to the hunter
            int wx = around.getX() + x;
            int wz = around.getZ() + z;

            // The shift by 4 gives chunk coordinates, and it floors correctly for negative
            // positions. Unloaded chunks are not read here; they are only judged through the
            // generator's estimate.
            if (!world.hasChunk(wx >> 4, wz >> 4)) {
                // Estimates keep the hunter's Y; their real height is looked up later. At most
                // COLD_CANDIDATES columns are kept, which limits how many unloaded spots are
                // looked up afterwards.
                if (estimated.size() < COLD_CANDIDATES && plausible(world, wx, wz)) estimated.add(new BlockPos(wx, around.getY(), wz));
                continue;
            }

            // MOTION_BLOCKING_NO_LEAVES returns the position just above the top non-leaf blocking
            // block. That is why standable treats it as air over solid ground.
            BlockPos ground = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(wx, around.getY(), wz));

            if (!standable(world, ground)) continue;

            // Inflating by 8 means the whole 17 by 17 by 17 box around the spot must be unclaimed.
            if (!SiteClaims.isFree(world, new AABB(ground).inflate(8.0))) continue;

            return ground;
        }

        // fall back on the estimated spots in unloaded chunks
        for (BlockPos candidate : estimated) {
            BlockPos ground = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate);
            if (standable(world, ground) && SiteClaims.isFree(world, new AABB(ground).inflate(8.0))) {
                return ground;
            }
        }

        return null;
    }

    /**
     * Dry, solid ground below and three blocks of air from {@code ground} up.
     */
    private static boolean standable(ServerLevel world, BlockPos ground) {
        return world.getFluidState(ground).isEmpty()
                && world.getFluidState(ground.below()).isEmpty()
                && world.getBlockState(ground.below()).isSolidRender(world, ground.below())
                && world.getBlockState(ground).isAir()
                && world.getBlockState(ground.above()).isAir()
                && world.getBlockState(ground.above(2)).isAir();
    }

    /**
     * Whether an unloaded column looks like dry land, estimated from the chunk generator without
     * generating it: the surface is within build height and there is no fluid around it.
     */
    private static boolean plausible(ServerLevel world, int x, int z) {
        ChunkGenerator generator = world.getChunkSource().getGenerator();

        int surfaceY = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                world, world.getChunkSource().randomState());
        // Leaving 3 below max height keeps room for the three blocks of air that standable checks
        // for.
        if (surfaceY <= world.getMinBuildHeight() || surfaceY >= world.getMaxBuildHeight() - 3) return false;

        NoiseColumn column = generator.getBaseColumn(x, z, world, world.getChunkSource().randomState());
        // Only the three blocks from one below to one above the estimated surface are checked for
        // fluid.
        for (int y = surfaceY - 1; y <= surfaceY + 1; y++) {
            if (!column.getBlock(y).getFluidState().isEmpty()) return false;
        }

        return true;
    }

    /** How many datapack gates stand within {@link #CROWD} of the hunter. */
    private static int gatesAround(ServerLevel world, ServerPlayer hunter) {
        // The hunter's box is grown by 256 on every side, in all three axes.
        AABB area = hunter.getBoundingBox().inflate(CROWD);
        List<DatapackGateEntity> near = world.getEntitiesOfClass(DatapackGateEntity.class, area);
        return near.size();
    }

    /** Tags the gate the scan left behind. */
    private static void markSeeded(ServerLevel world, BlockPos spot) {
        AABB around = new AABB(spot).inflate(2.0);
        for (Entity gate : world.getEntitiesOfClass(DatapackGateEntity.class, around)) {
            gate.getPersistentData().putBoolean(TAG_SEEDED, true);
        }
    }

    /** Tells players within the gate range plus 64 blocks that a gate opened, and where. */
    private static void announce(ServerLevel world, DungeonEntry dungeon, BlockPos spot) {
        for (ServerPlayer player : SlrPlayers.in(world)) {
            double distance = Math.sqrt(spot.distSqr(player.blockPosition()));
            // The gamerule is used here without reach's floor of 64. At the default of 256,
            // players up to 320 blocks away are told.
            if (distance > SlrGameRules.count(world, SlrGameRules.GATE_RANGE, DEFAULT_RANGE) + 64) continue;

            player.sendSystemMessage(Component.translatable("message.slrdungeons.gate.opened",
                            Component.translatable("dungeon.slrdungeons." + dungeon.id()), dungeon.rank().id(),
                            heading(player.blockPosition(), spot), (int) distance)
                    .withStyle(dungeon.rank().colour()));
        }
    }

    /** Compass heading from {@code from} to {@code to}, or "nearby" when neither axis dominates. */
    private static String heading(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // An axis is named when it is more than half the other. For example, dx 10 and dz -4 gives
        // "east", while dx 10 and dz -8 gives "northeast".
        String ns = dz < -Math.abs(dx) / 2 ? "north" : dz > Math.abs(dx) / 2 ? "south" : "";
        String we = dx > Math.abs(dz) / 2 ? "east" : dx < -Math.abs(dz) / 2 ? "west" : "";
        String heading = ns + we;
        // Any nonzero offset names at least one direction, so "nearby" is only returned when dx
        // and dz are both 0.
        return heading.isEmpty() ? "nearby" : heading;
    }
}
