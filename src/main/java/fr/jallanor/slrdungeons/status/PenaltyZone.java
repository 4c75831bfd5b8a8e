package fr.jallanor.slrdungeons.status;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.duel.Duels;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.endgame.monarch.BlockUndo;
import fr.jallanor.slrdungeons.endgame.monarch.Spoils;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.exam.BossRush;
import fr.jallanor.slrdungeons.exam.LicenceExam;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicBoard;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicClock;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicQuests;
import fr.jallanor.slrdungeons.heart.MonarchRebirthScene;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.network.StatusNetwork;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.trial.ArchitectCinematic;
import fr.jallanor.slrdungeons.trial.StatueTrialHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * The penalty zone: a day missed in full means a personal punishment arena.
 *
 * <p>After a warning countdown the hunter is taken to an arena of their own,
 * far outside the world, and must survive the waves until the clock runs out.
 * Dying there ends the zone; the items dropped are given back on respawn.</p>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class PenaltyZone {

    /** Tag on every creature the zone summons, so it never counts elsewhere. */
    public static final String CREATURE_TAG = "slrdungeons_penalty";
    /**
     * Holds the zone id on each creature; onJoin compares it with the live zones.
     */
    private static final String TAG_ZONE = CREATURE_TAG + "_zone";
    /** Root of the per-player state inside the persistent data. */
    static final String TAG = CREATURE_TAG;
    private static final String FIRST = "first";
    private static final String SERVED = "served";
    private static final String RETURN = "ret";
    private static final String STASH = "stash";

    // ----- the zone layout -------------------------------------------------

    /** Where the zones are placed. */
    public static final int ORIGIN_X = -6_000_024;
    public static final int ORIGIN_Z = 6_000_024;
    /** Horizontal gap between two zones. */
    public static final int SLOT_SPACING = 512;
    /** Floor height of every zone. */
    public static final int FLOOR_Y = 230;
    /** Hard cap on simultaneous zones. */
    public static final int MAX_ZONES = 8;

    /** The warning before the zone opens. */
    public static final int COUNTDOWN_SECONDS = 10;
    /** Default penalty duration, server tunable through a game rule. */
    public static final int DEFAULT_SECONDS = 180;
    public static final int MIN_SECONDS = 60;
    public static final int MAX_SECONDS = 600;
    /** A wave every time this much is served. */
    public static final int WAVE_SECONDS = 40;
    /** Concurrent hostiles per zone; the last wave tops up by one. */
    public static final int CREATURE_CAP = 10;

    /** The reward for standing in a zone until the clock runs out. */
    public static final int REWARD_POINTS = 60;
    public static final int REWARD_ESSENCE = 2;
    /** The dungeon preferred for the zone's creatures. */
    static final String DESERT = "cursed_desert";
    /** Level window in which the curated desert is preferred over the endless pool. */
    static final int DESERT_REACH = 25;

    /** Spawn spread of the creatures around the centre. */
    private static final double SPREAD = 12.0;
    /** Ticks between two phase checks, half a second. */
    private static final int POLL = 10;
    /** How often an idle player is sized up at all, in ticks. */
    private static final int CHECK_POLL = 40;
    /** Grace after arriving, so the fall out of the sky is not lethal. */
    private static final int GRACE_TICKS = 60;
    /** How long a zone may fail to load before it is abandoned, ticks. */
    private static final long PREPARE_LIMIT = 20 * 30;
    /**
     * A zone that could not open is not retried before this much time has
     * passed.
     */
    private static final long RETRY_TICKS = 20 * 60;
    /** Radius of the region ticket that keeps the zone loaded. */
    private static final int TICKET_RADIUS = 3;
    /** Ticket that keeps a zone's chunks loaded while it runs. */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("slrdungeons_penalty",
            Comparator.comparingLong(ChunkPos::toLong));

    enum Phase {
        /** The warning before the zone opens. */
        COUNTDOWN,
        /** Waiting for the zone's chunks to load before building. */
        PREPARING,
        /** On the floor; waves are landing. */
        FIGHTING
    }

    /** One player's punishment, live for the minutes it may take. */
    static final class Zone {
        final long id;
        final UUID hunter;
        final boolean dev;
        final int seconds;
        Phase phase = Phase.COUNTDOWN;
        /**
         * Start of the countdown, then reused as the start of the wait for chunks.
         */
        long since;
        /**
         * Starts at -1 so the first countdown second always counts as new.
         */
        int lastSecond = -1;
        /**
         * Stays -1 until the countdown ends and freeSlot() assigns one.
         */
        int slot = -1;
        BlockPos centre;
        BlockUndo undo;
        boolean ticketed;
        long arrived;
        long graceUntil;
        int wave;
        int waves;
        int level;
        DungeonEntry dungeon;
        final Set<UUID> creatures = new HashSet<>();

        Zone(long id, UUID hunter, boolean dev, int seconds) {
            this.id = id;
            this.hunter = hunter;
            this.dev = dev;
            this.seconds = seconds;
        }
    }

    /** Result handed back to a console command. */
    public record Outcome(boolean ok, Component message) {}

    private static final Map<UUID, Zone> ZONES = new LinkedHashMap<>();
    /**
     * Per-player back-off after a zone failed to open, as a game time. See
     * {@link #RETRY_TICKS}.
     */
    private static final Map<UUID, Long> RETRY = new HashMap<>();
    /** Deaths inside a zone that must not drop anything in the open world. */
    private static final Set<UUID> STASHING = new HashSet<>();
    /** Integrations ask this before a zone steps in, see {@link #excuse}. */
    private static final List<Predicate<ServerPlayer>> EXCUSES = new CopyOnWriteArrayList<>();
    /**
     * Seeded from the clock so zone ids differ between server runs; onJoin relies on that to
     * refuse creatures left over from a previous run.
     */
    private static long nextId = System.currentTimeMillis();

    private PenaltyZone() {
    }

    // ----- decisions -------------------------------------------------------

    /**
     * Whether the rule is met: the missed day is the one BEFORE today, it was
     * missed in full, it has not been served today, and the player was already
     * seen before that day.
     */
    public static boolean owed(long today, long firstSeen, long endedDay, boolean endedDone, long served) {
        // A missing record reads as Long.MIN_VALUE; without this guard a never-seen player would
        // pass the first-seen comparison.
        if (endedDay == Long.MIN_VALUE || firstSeen == Long.MIN_VALUE) {
            return false;
        }
        // Example: today 10, ended day 9 not done, served 8, first seen 8, so it is owed. First
        // seen 9 is not: a player is never punished for the day they were first seen.
        return endedDay == today - 1 && !endedDone && served != today && firstSeen < endedDay;
    }

    /** Clamps the asked duration to the allowed range. */
    public static int seconds(int asked) {
        // Example: 30 becomes 60 and 900 becomes 600.
        return Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, asked));
    }

    public static int waves(int seconds) {
        // Ceiling of the clamped time over 40, held to 2 to 8. Example: 180 gives 219 / 40 = 5
        // waves, 60 gives 2, 600 gives 15 and is held to 8.
        return Math.max(2, Math.min(8, (seconds(seconds) + WAVE_SECONDS - 1) / WAVE_SECONDS));
    }

    /** Hostiles in one wave; the last wave carries one more body to beat. */
    public static int creaturesInWave(int wave, int waves) {
        int at = Math.max(1, wave);
        // Example: wave 1 of 5 brings 3, wave 5 of 5 brings 2 + 5 + 1 = 8, wave 8 of 8 would bring
        // 11 and is held to 10.
        return Math.min(CREATURE_CAP, 2 + at + (at >= waves ? 1 : 0));
    }

    /** Ticks after the arrival at which wave number {@code wave} lands. */
    public static long waveOffset(int wave, int waves, int seconds) {
        int count = Math.max(1, waves);
        // The first wave lands 40 ticks in, the rest evenly spaced. Example: 180 seconds and 5
        // waves put wave 2 at 40 + 3600 / 5 = 760 ticks.
        return 40L + (long) (Math.max(1, wave) - 1) * seconds(seconds) * 20L / count;
    }

    /** Where a slot's centre sits. */
    public static BlockPos centre(int slot) {
        // Slots run west along X, 512 blocks apart; slot 7 sits at X -6,003,608.
        return new BlockPos(ORIGIN_X - slot * SLOT_SPACING, FLOOR_Y, ORIGIN_Z);
    }

    /** Whether the penalty zone game rule is on. */
    public static boolean enabled(Level level) {
        return SlrGameRules.enabled(level, SlrGameRules.PENALTY_ZONE, true);
    }

    /** Whether this player is standing in a zone right now. */
    public static boolean inZone(Player player) {
        return player != null && ZONES.containsKey(player.getUUID());
    }

    /** Zones currently open; MAX_ZONES is the ceiling. */
    public static int running() {
        return ZONES.size();
    }

    /** Register a check that can keep a zone from starting for a player. */
    public static void excuse(Predicate<ServerPlayer> busy) {
        if (busy != null) {
            EXCUSES.add(busy);
        }
    }

    /**
     * Whether the player is in the middle of something a zone must never
     * interrupt: a dungeon, the tower, an exam, a duel, a trial, a cinematic,
     * or any registered integration.
     */
    public static boolean busy(ServerPlayer hunter) {
        if (hunter.isSpectator() || hunter.isCreative() || !hunter.isAlive() || hunter.isSleeping()) {
            return true;
        }
        if (SlrWorlds.inADungeon(hunter)
                || EndlessTower.inRun(hunter)
                || LicenceExam.inExam(hunter)
                || BossRush.inRush(hunter)
                || Duels.engaged(hunter)
                || StatueTrialHandler.inTrial(hunter)
                || MonarchRebirthScene.playingFor(hunter)
                || ArchitectCinematic.isRunning(hunter.serverLevel())) {
            return true;
        }
        for (var excuse : EXCUSES) {
            try {
                if (excuse.test(hunter)) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // A broken integration must never start a punishment.
                return true;
            }
        }
        return false;
    }

    /** Where the player stands, for the status panel and for admins. */
    public static int standing(ServerPlayer hunter) {
        // 3 in a zone, 2 served today, 1 owed, 0 nothing pending or the rule is off.
        if (ZONES.containsKey(hunter.getUUID())) {
            return StatusNetwork.PENALTY_ACTIVE;
        }
        if (!enabled(hunter.serverLevel()) || !PeriodicQuests.dailyRunning(hunter)) {
            return StatusNetwork.PENALTY_NONE;
        }
        long today = PeriodicClock.today();
        var data = data(hunter);
        if (served(data) == today) {
            return StatusNetwork.PENALTY_SERVED;
        }
        var board = PeriodicBoard.of(hunter);
        return owed(today, first(data), board.endedDay(), board.endedDayDone(), served(data))
                ? StatusNetwork.PENALTY_OWED : StatusNetwork.PENALTY_NONE;
    }

    // ----- starting --------------------------------------------------------

    /**
     * Open a zone for the hunter: the warning first, the build behind it.
     *
     * <p>{@code dev} bypasses the rule so the zone can be tried without
     * waiting a day. The warning still shows.</p>
     */
    public static Outcome begin(ServerPlayer hunter, boolean dev, int seconds) {
        if (ZONES.containsKey(hunter.getUUID())) {
            return no("already");
        }
        // A dev zone only refuses spectators, dungeons and the tower; a
        // rule-driven one refuses anything busy.
        boolean blocked = dev
                ? (hunter.isSpectator() || SlrWorlds.inADungeon(hunter) || EndlessTower.inRun(hunter))
                : busy(hunter);
        if (blocked) {
            return no("busy");
        }
        var overworld = hunter.getServer().overworld();
        Zone zone = new Zone(nextId += 1, hunter.getUUID(), dev, seconds(seconds));
        zone.since = overworld.getGameTime();
        ZONES.put(hunter.getUUID(), zone);
        RETRY.remove(hunter.getUUID());

        // The warning counts down as a popup.
        SystemPopups.countdown(hunter, SystemPopups.Kind.WARNING,
                Component.translatable("status.slrdungeons.penalty.warning.title"),
                Component.translatable("status.slrdungeons.penalty.warning.body"),
                COUNTDOWN_SECONDS);
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
                Component.translatable("message.slrdungeons.penalty.warning", COUNTDOWN_SECONDS),
                net.minecraft.ChatFormatting.RED));
        hunter.playNotifySound(ModSounds.FX_POWER_DOWN.get(), SoundSource.MASTER, 1.0F, 0.82F);
        StatusReader.changed(hunter);
        SlrLog.debug("penalty: zone {} counting down for {}", zone.id, hunter.getGameProfile().getName());
        return new Outcome(true, Component.translatable("message.slrdungeons.penalty.dev.started", zone.seconds));
    }

    private static Outcome no(String reason) {
        return new Outcome(false, Component.translatable("message.slrdungeons.penalty.cannot." + reason));
    }

    /** End the hunter's zone and send them home. */
    public static Outcome end(ServerPlayer hunter) {
        Zone zone = ZONES.get(hunter.getUUID());
        if (zone == null) {
            return no("none");
        }
        close(hunter.getServer().overworld(), zone, hunter, true);
        return new Outcome(true, Component.translatable("message.slrdungeons.penalty.dev.ended"));
    }

    /** Reset the hunter's penalty state so yesterday counts as missed again. */
    public static Outcome reset(ServerPlayer hunter) {
        long today = PeriodicClock.today();
        var data = data(hunter);
        data.remove(SERVED);
        // Two days back keeps first seen strictly before the ended day, today minus 1, so owed()
        // holds again.
        data.putLong(FIRST, today - 2);
        PeriodicBoard.of(hunter).endedDay(today - 1, false);
        RETRY.remove(hunter.getUUID());
        StatusReader.changed(hunter);
        return new Outcome(true, Component.translatable("message.slrdungeons.penalty.dev.reset"));
    }

    // ----- the tick --------------------------------------------------------

    /** Lowest free slot, or -1 when {@link #MAX_ZONES} are already running. */
    private static int freeSlot() {
        Set<Integer> used = new HashSet<>();
        for (Zone zone : ZONES.values()) {
            if (zone.slot >= 0) {
                used.add(zone.slot);
            }
        }
        for (int slot = 0; slot < MAX_ZONES; slot++) {
            if (!used.contains(slot)) {
                return slot;
            }
        }
        return -1;
    }

    /** Read the player's miss every two seconds, before any zone exists for them. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter) || !SlrPoll.due(hunter, CHECK_POLL)) {
            return;
        }
        if (ZONES.containsKey(hunter.getUUID())) {
            return;
        }
        long today = PeriodicClock.today();
        var data = data(hunter);
        // The first check only records the day; owed() then needs that day to lie before the
        // missed one.
        if (!data.contains(FIRST)) {
            data.putLong(FIRST, today);
            return;
        }
        if (served(data) == today || !enabled(hunter.serverLevel())
                || !PeriodicQuests.dailyRunning(hunter)) {
            return;
        }
        // In the daily punishment's own dimension the day counts as served.
        if (hunter.level().dimension() == net.solocraft.util.daily.DailyPunishmentManager.SURVIVAL_DIMENSION) {
            data.putLong(SERVED, today);
            return;
        }
        // A zone that failed to open is not retried before the back-off ends.
        Long retry = RETRY.get(hunter.getUUID());
        // Back-off measured in the hunter's own level game time.
        if (retry != null && hunter.serverLevel().getGameTime() < retry) {
            return;
        }
        var board = PeriodicBoard.of(hunter);
        if (owed(today, first(data), board.endedDay(), board.endedDayDone(), served(data)) && !busy(hunter)) {
            begin(hunter, false, SlrGameRules.count(hunter.serverLevel(),
                    SlrGameRules.PENALTY_ZONE_SECONDS, PenaltyZone.DEFAULT_SECONDS));
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (ZONES.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Zones live in the overworld; checked only every 10 ticks, so waves and the end can land
        // up to half a second late.
        if (level.dimension() != Level.OVERWORLD || level.getGameTime() % POLL != 0) {
            return;
        }
        // Copied first, because close() removes from ZONES while this loop runs.
        for (Zone zone : new java.util.ArrayList<>(ZONES.values())) {
            ServerPlayer hunter = level.getServer().getPlayerList().getPlayer(zone.hunter);
            if (hunter == null) {
                // The hunter is no longer online.
                close(level, zone, null, false);
                continue;
            }
            switch (zone.phase) {
                case COUNTDOWN -> countdownTick(level, zone, hunter);
                case PREPARING -> prepareTick(level, zone, hunter);
                case FIGHTING -> fightTick(level, zone, hunter);
            }
        }
    }

    private static void countdownTick(ServerLevel level, Zone zone, ServerPlayer hunter) {
        if (!hunter.isAlive() || (zone.dev
                ? (SlrWorlds.inADungeon(hunter) || EndlessTower.inRun(hunter)) : busy(hunter))) {
            letGo(level, zone, hunter, "postponed");
            return;
        }
        long elapsed = level.getGameTime() - zone.since;
        // Example: 140 ticks elapsed gives 10 - 7 = 3 seconds left; the chime pitch rises 0.8,
        // 0.95, 1.1 over the last three seconds.
        int left = COUNTDOWN_SECONDS - (int) (elapsed / 20);
        if (left != zone.lastSecond && left > 0) {
            zone.lastSecond = left;
            if (left <= 3) {
                hunter.playNotifySound(ModSounds.FX_CHIME.value(), SoundSource.MASTER, 0.9F, 0.8F + 0.15F * (3 - left));
            }
        }
        if (elapsed < COUNTDOWN_SECONDS * 20L) {
            return;
        }
        int slot = freeSlot();
        // Slots are taken only here, so zones still counting down hold none and running() can
        // exceed MAX_ZONES for a while.
        if (slot < 0) {
            // Every slot is taken.
            letGo(level, zone, hunter, "full");
            return;
        }
        zone.slot = slot;
        zone.centre = centre(slot);
        // Record the way home BEFORE anything moves.
        writeReturn(hunter);
        ChunkPos centre = new ChunkPos(zone.centre);
        level.getChunkSource().addRegionTicket(TICKET, centre, TICKET_RADIUS, centre);
        zone.ticketed = true;
        zone.phase = Phase.PREPARING;
        // Reused as the wait for the zone to load.
        zone.since = level.getGameTime();
    }

    private static void prepareTick(ServerLevel level, Zone zone, ServerPlayer hunter) {
        // Unlike the countdown, only a dungeon, the tower or death postpones now, for rule-driven
        // and dev zones alike.
        if (!hunter.isAlive() || SlrWorlds.inADungeon(hunter) || EndlessTower.inRun(hunter)) {
            letGo(level, zone, hunter, "postponed");
            return;
        }
        // Build only once the centre chunk and its neighbours are loaded.
        ChunkPos centre = new ChunkPos(zone.centre);
        // The 3 by 3 chunks around the centre lie inside the ticket's radius of 3, so they load
        // without the hunter nearby.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.hasChunk(centre.x + dx, centre.z + dz)) {
                    // 600 ticks, 30 seconds, counted from the end of the countdown, since that is
                    // when since is reset.
                    if (level.getGameTime() - zone.since > PREPARE_LIMIT) {
                        letGo(level, zone, hunter, "failed");
                    }
                    return;
                }
            }
        }
        // At least 1, so the level passed to the creatures is never zero or negative.
        zone.level = Math.max(1, GateSeeding.hunterLevel(hunter));
        zone.dungeon = pool(level, zone.level);
        zone.undo = new BlockUndo(13132);
        if (zone.dungeon == null || !PenaltyArena.build(level, zone.centre, zone.undo)) {
            letGo(level, zone, hunter, "failed");
            return;
        }
        arrive(level, zone, hunter);
    }

    /**
     * What the zone is built for.
     *
     * <p>The cursed desert is preferred whenever the hunter's level is within
     * reach of it; otherwise the dungeon comes from the endless tower's pool.</p>
     */
    @Nullable
    static DungeonEntry pool(ServerLevel level, int hunterLevel) {
        List<DungeonEntry> all = ContentIndex.dungeonList();
        for (DungeonEntry entry : all) {
            // Example: desert range 20 to 40 with reach 25 accepts hunter levels from 1, since the
            // level is at least 1, up to 65.
            if (DESERT.equals(entry.id()) && !entry.redGate() && !entry.creatureIds().isEmpty()
                    && hunterLevel >= entry.minLevel() - DESERT_REACH
                    && hunterLevel <= entry.maxLevel() + DESERT_REACH) {
                return entry;
            }
        }
        return EndlessTower.pickDungeon(all, hunterLevel, level.getRandom());
    }

    private static void arrive(ServerLevel level, Zone zone, ServerPlayer hunter) {
        hunter.stopRiding();
        hunter.teleportTo(level, zone.centre.getX() + 0.5, FLOOR_Y + 0.0D, zone.centre.getZ() + 0.5,
                hunter.getYRot(), 0.0F);
        hunter.fallDistance = 0.0F;
        long now = level.getGameTime();
        zone.phase = Phase.FIGHTING;
        zone.arrived = now;
        zone.graceUntil = now + GRACE_TICKS;
        zone.waves = waves(zone.seconds);
        zone.wave = 0;
        // The day counts as served once the hunter is in the zone.
        data(hunter).putLong(SERVED, PeriodicClock.today());
        RETRY.remove(hunter.getUUID());
        StatusNetwork.sendPenalty(hunter, new StatusNetwork.PenaltyHud(true, zone.seconds, 0, zone.waves));
        SystemPopups.show(hunter, SystemPopups.Kind.WARNING,
                Component.translatable("status.slrdungeons.penalty.zone.title"),
                Component.translatable("status.slrdungeons.penalty.zone.body", clock(zone.seconds)),
                6);
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
                Component.translatable("message.slrdungeons.penalty.arrived", clock(zone.seconds)),
                net.minecraft.ChatFormatting.RED));
        hunter.playNotifySound(ModSounds.FX_SOUL.get(), SoundSource.HOSTILE, 0.6F, 0.8F);
        StatusReader.changed(hunter);
        SlrLog.debug("penalty: zone {} in slot {} for {}, level {}, {} for {}s",
                zone.id, zone.slot, hunter.getGameProfile().getName(), zone.level, zone.dungeon.id(), zone.seconds);
    }

    private static void fightTick(ServerLevel level, Zone zone, ServerPlayer hunter) {
        long now = level.getGameTime();
        double cx = zone.centre.getX() + 0.5;
        double cz = zone.centre.getZ() + 0.5;
        // A tower run cannot go on while the zone runs.
        if (EndlessTower.inRun(hunter)) {
            // Leaving the tower happens on every check while the fight runs.
            EndlessTower.leave(hunter);
        }
        // Floor window: 18 blocks either way from the centre, height 224 to 278; creatures get one
        // block more, 19, and must stay above 226.
        if (hunter.level() != level
                || Math.abs(hunter.getX() - cx) > 18.0
                || Math.abs(hunter.getZ() - cz) > 18.0
                || hunter.getY() < 224.0
                || hunter.getY() > 278.0) {
            // Off the floor: pulled back to the centre.
            hunter.teleportTo(level, cx, FLOOR_Y + 0.0D, cz, hunter.getYRot(), hunter.getXRot());
            hunter.fallDistance = 0.0F;
            hunter.displayClientMessage(
                    Component.translatable("message.slrdungeons.penalty.no_escape").withStyle(net.minecraft.ChatFormatting.RED),
                    true);
        }

        // Forget the dead, and keep the living on the floor that exists.
        zone.creatures.removeIf(id -> {
            var entity = level.getEntity(id);
            if (entity == null || !entity.isAlive()) {
                return true;
            }
            if (Math.abs(entity.getX() - cx) > 19.0
                    || Math.abs(entity.getZ() - cz) > 19.0
                    || entity.getY() < 226.0) {
                entity.teleportTo(cx, FLOOR_Y + 0.0D, cz);
                entity.fallDistance = 0.0F;
            }
            return false;
        });

        // At most one wave per check, so a late wave never spawns two at once.
        if (zone.wave < zone.waves && now >= zone.arrived + waveOffset(zone.wave + 1, zone.waves, zone.seconds)) {
            zone.wave++;
            spawnWave(level, zone, hunter);
        }

        // Example: 180 seconds is 3600 ticks after arrival; the last wave lands at 40 + 4 * 3600 /
        // 5 = 2920 ticks.
        if (now >= zone.arrived + zone.seconds * 20L) {
            survive(level, zone, hunter);
        }
    }

    /** Spawns one wave around the zone's centre. */
    private static void spawnWave(ServerLevel level, Zone zone, ServerPlayer hunter) {
        // Every wave carries one more hostile than the last, within the cap.
        int count = Math.min(CREATURE_CAP - zone.creatures.size(), creaturesInWave(zone.wave, zone.waves));
        long id = zone.id;
        for (int i = 0; i < count; i++) {
            // Only the first creature of the last wave is elite.
            var role = zone.wave >= zone.waves && i == 0
                    ? DungeonMobLevelAdapter.MobRole.ELITE : DungeonMobLevelAdapter.MobRole.NORMAL;
            // Assumes a non-empty creature list; pool() only picks the desert when its list is
            // non-empty.
            String creatureId = zone.dungeon.creatureIds().get(level.getRandom().nextInt(zone.dungeon.creatureIds().size()));
            var mob = EventSupport.spawnCreature(level, creatureId, zone.centre, SPREAD, zone.level, role,
                    made -> {
                        // Marked as the zone's before it joins the world.
                        made.addTag(CREATURE_TAG);
                        made.getPersistentData().putLong(TAG_ZONE, id);
                    });
            if (mob != null) {
                // Spawned at full health.
                mob.setHealth(mob.getMaxHealth());
                zone.creatures.add(mob.getUUID());
                // Creative hunters are not targeted.
                if (!hunter.isCreative()) {
                    mob.setTarget(hunter);
                }
            }
        }
        int left = (int) Math.max(0, (zone.arrived + zone.seconds * 20L - level.getGameTime()) / 20);
        StatusNetwork.sendPenalty(hunter, new StatusNetwork.PenaltyHud(true, left, zone.wave, zone.waves));
        hunter.displayClientMessage(
                Component.translatable("message.slrdungeons.penalty.wave", zone.wave, zone.waves)
                        .withStyle(net.minecraft.ChatFormatting.RED),
                true);
        hunter.playNotifySound(ModSounds.FX_HORN.value(), SoundSource.HOSTILE, 0.5F, 1.2F);
    }

    /** The clock ran out with the hunter still standing. */
    private static void survive(ServerLevel level, Zone zone, ServerPlayer hunter) {
        // Closed first, so the hunter is home and the zone is gone before rewards are handed out.
        close(level, zone, hunter, true);
        StoryHandler.grantPoints(hunter, REWARD_POINTS);
        java.util.List<net.minecraft.world.item.ItemStack> spoils = new java.util.ArrayList<>();
        Spoils.add(spoils, EventSupport.stack("gate_essence", REWARD_ESSENCE));
        Spoils.give(hunter, spoils);
        ModNetwork.sendSystemTo(hunter);
        SystemPopups.show(hunter, SystemPopups.Kind.SUCCESS,
                Component.translatable("status.slrdungeons.penalty.survived.title"),
                Component.translatable("status.slrdungeons.penalty.survived.body", REWARD_POINTS, REWARD_ESSENCE),
                6);
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
                Component.translatable("message.slrdungeons.penalty.survived", REWARD_POINTS, REWARD_ESSENCE),
                net.minecraft.ChatFormatting.GOLD));
        hunter.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.7F, 1.0F);
        // Lets quests advance on a survived zone.
        QuestSignals.emit(hunter, "penalty_survived", null, 1);
        StatusReader.changed(hunter);
    }

    /**
     * The zone could not be opened or was postponed: close it, say why, and
     * retry only after the back-off.
     */
    private static void letGo(ServerLevel level, Zone zone, ServerPlayer hunter, String reason) {
        close(level, zone, hunter, false);
        // Back-off of 1200 ticks from now; beginning a zone or arriving clears it.
        RETRY.put(hunter.getUUID(), level.getGameTime() + RETRY_TICKS);
        // Drop the warning popup.
        SystemPopups.clear(hunter);
        hunter.displayClientMessage(
                Component.translatable("message.slrdungeons.penalty." + reason).withStyle(net.minecraft.ChatFormatting.GRAY),
                true);
    }

    // ----- teardown --------------------------------------------------------

    /**
     * Tear a zone down. Safe to call twice: the first call unregisters the
     * zone.
     */
    static void close(ServerLevel level, Zone zone, @Nullable ServerPlayer hunter, boolean sendHome) {
        // Identity check, not a key lookup: a second close, or a close for a zone already replaced
        // by a newer one for the same hunter, returns here and leaves the newer zone untouched.
        if (ZONES.get(zone.hunter) != zone) {
            return;
        }
        ZONES.remove(zone.hunter);
        if (hunter != null) {
            if (zone.phase == Phase.FIGHTING && sendHome) {
                sendHome(hunter);
            } else if (zone.phase != Phase.FIGHTING) {
                // Having not gone anywhere, there is nowhere to return from.
                data(hunter).remove(RETURN);
            }
            StatusNetwork.sendPenalty(hunter, new StatusNetwork.PenaltyHud(false, 0, 0, 0));
        }
        for (UUID id : zone.creatures) {
            var entity = level.getEntity(id);
            if (entity != null) {
                entity.discard();
            }
        }
        zone.creatures.clear();
        // Creatures were discarded above, before the arena is undone.
        if (zone.undo != null && zone.centre != null) {
            PenaltyArena.clear(level, zone.centre, zone.undo);
        }
        // Ticket removed only if the countdown added one, so a zone closed during its countdown
        // removes nothing.
        if (zone.ticketed) {
            ChunkPos centre = new ChunkPos(zone.centre);
            level.getChunkSource().removeRegionTicket(TICKET, centre, TICKET_RADIUS, centre);
            zone.ticketed = false;
        }
        if (hunter != null) {
            StatusReader.changed(hunter);
        }
        SlrLog.debug("penalty: zone {} closed ({})", zone.id, zone.phase);
    }

    // ----- the player's own ledger ----------------------------------------

    /**
     * The slice of persistent data this system owns, so unrelated keys written
     * by other systems are never wiped by accident.
     */
    static CompoundTag data(Player player) {
        var root = player.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        var persisted = root.getCompound("PlayerPersisted");
        if (!persisted.contains(TAG, Tag.TAG_COMPOUND)) {
            persisted.put(TAG, new CompoundTag());
        }
        return persisted.getCompound(TAG);
    }

    private static long first(CompoundTag data) {
        return data.contains(FIRST) ? data.getLong(FIRST) : Long.MIN_VALUE;
    }

    private static long served(CompoundTag data) {
        return data.contains(SERVED) ? data.getLong(SERVED) : Long.MIN_VALUE;
    }

    private static void writeReturn(ServerPlayer hunter) {
        CompoundTag ret = new CompoundTag();
        ret.putString("dim", hunter.level().dimension().location().toString());
        ret.putDouble("x", hunter.getX());
        ret.putDouble("y", hunter.getY());
        ret.putDouble("z", hunter.getZ());
        ret.putFloat("yaw", hunter.getYRot());
        ret.putFloat("pitch", hunter.getXRot());
        data(hunter).put(RETURN, ret);
    }

    /** Bring the hunter back to the recorded position, if there is one. */
    static void sendHome(ServerPlayer hunter) {
        var data = data(hunter);
        if (!data.contains(RETURN, Tag.TAG_COMPOUND)) {
            return;
        }
        var ret = data.getCompound(RETURN);
        // Removed before the teleport is tried, so a record is used at most once, even when there
        // is no server.
        data.remove(RETURN);
        MinecraftServer server = hunter.getServer();
        if (server == null) {
            return;
        }
        ResourceLocation dim = ResourceLocation.tryParse(ret.getString("dim"));
        ServerLevel target = dim == null ? null
                : server.getLevel(net.minecraft.resources.ResourceKey.create(Registries.DIMENSION, dim));
        if (target == null) {
            // The world it came from is gone: fall back to the shared spawn.
            target = server.overworld();
            BlockPos spawn = target.getSharedSpawnPos();
            hunter.teleportTo(target, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        } else {
            hunter.teleportTo(target, ret.getDouble("x"), ret.getDouble("y"), ret.getDouble("z"),
                    ret.getFloat("yaw"), ret.getFloat("pitch"));
        }
        hunter.fallDistance = 0.0F;
    }

    static String clock(int seconds) {
        int at = Math.max(0, seconds);
        // Example: 185 gives 3:05; a negative value shows 0:00.
        return (at / 60) + ":" + (at % 60 < 10 ? "0" : "") + (at % 60);
    }

    // ----- listeners -------------------------------------------------------

    /**
     * The hunter takes no damage before the fight starts or during the
     * arrival grace.
     */
    @SubscribeEvent
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (ZONES.isEmpty() || !(event.getEntity() instanceof ServerPlayer hunter)) {
            return;
        }
        if (event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        Zone zone = ZONES.get(hunter.getUUID());
        // Covers the countdown and preparing phases, then 60 ticks after arrival; damage types
        // that bypass invulnerability still apply.
        if (zone != null && (zone.phase != Phase.FIGHTING || hunter.level().getGameTime() < zone.graceUntil)) {
            event.setCanceled(true);
        }
    }

    /** A zone creature whose zone no longer runs is kept out of the world. */
    @SubscribeEvent
    public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !event.getEntity().getTags().contains(CREATURE_TAG)) {
            return;
        }
        // A missing id reads as 0. Ids start from the server's clock, so a creature saved by an
        // earlier run never matches a live zone and is refused.
        long id = event.getEntity().getPersistentData().getLong(TAG_ZONE);
        for (Zone zone : ZONES.values()) {
            if (zone.id == id) {
                return;
            }
        }
        event.setCanceled(true);
    }

    /** Death ends the zone; nobody is punished a second time for the day. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (ZONES.isEmpty() || !(event.getEntity() instanceof ServerPlayer hunter)) {
            return;
        }
        Zone zone = ZONES.get(hunter.getUUID());
        if (zone == null) {
            return;
        }
        if (zone.phase == Phase.FIGHTING) {
            // Fallen in the fight: no way home, and the drops are kept for the
            // respawn.
            data(hunter).remove(RETURN);
            // Consumed once by onDrops. Drops from a death in the countdown or the preparing phase
            // are not stashed and fall as usual.
            STASHING.add(hunter.getUUID());
            hunter.sendSystemMessage(
                    Component.translatable("message.slrdungeons.penalty.fallen").withStyle(net.minecraft.ChatFormatting.DARK_RED));
        }
        close(hunter.getServer().overworld(), zone, hunter, false);
    }

    /** Drops from a death in the zone are stashed and given back on respawn. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onDrops(net.neoforged.neoforge.event.entity.living.LivingDropsEvent event) {
        if (STASHING.isEmpty() || !(event.getEntity() instanceof ServerPlayer hunter)
                || !STASHING.remove(hunter.getUUID())) {
            return;
        }
        var data = data(hunter);
        // Appends to any stash still waiting from an earlier death rather than replacing it.
        var stash = data.getList(STASH, Tag.TAG_COMPOUND);
        for (var drop : event.getDrops()) {
            var stack = drop.getItem();
            if (!stack.isEmpty()) {
                stash.add(stack.save(hunter.registryAccess()));
            }
        }
        data.put(STASH, stash);
        // Cancelling means nothing lands in the arena, which is cleared on close anyway; the stash
        // is the only copy.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) {
            return;
        }
        // Cleared here as well, in case no drops event consumed the mark, so a later death
        // elsewhere is not stashed.
        STASHING.remove(hunter.getUUID());
        var data = data(hunter);
        if (!data.contains(STASH, Tag.TAG_LIST)) {
            return;
        }
        var stash = data.getList(STASH, Tag.TAG_COMPOUND);
        data.remove(STASH);
        List<ItemStack> back = new java.util.ArrayList<>();
        for (int i = 0; i < stash.size(); i++) {
            ItemStack.parse(hunter.registryAccess(), stash.getCompound(i)).ifPresent(back::add);
        }
        Spoils.restore(hunter, back);
        if (!back.isEmpty()) {
            hunter.sendSystemMessage(
                    Component.translatable("message.slrdungeons.penalty.stash_returned", back.size())
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) {
            return;
        }
        Zone zone = ZONES.get(hunter.getUUID());
        if (zone != null) {
            // Closing with no player skips close's own return-record handling, so it is done
            // below. A fighting zone keeps its record on purpose, so the next login brings the
            // hunter home.
            close(hunter.getServer().overworld(), zone, null, false);
            if (zone.phase != Phase.FIGHTING) {
                data(hunter).remove(RETURN);
            }
        }
        RETRY.remove(hunter.getUUID());
    }

    /**
     * A hunter who left mid-zone is brought home the next time they log in
     * without a zone running.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) {
            return;
        }
        if (ZONES.containsKey(hunter.getUUID())) {
            return;
        }
        if (data(hunter).contains(RETURN, Tag.TAG_COMPOUND)) {
            sendHome(hunter);
            hunter.sendSystemMessage(
                    Component.translatable("message.slrdungeons.penalty.returned").withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        ServerLevel overworld = event.getServer().overworld();
        for (Zone zone : new java.util.ArrayList<>(ZONES.values())) {
            // No player is passed, so return records of fighting hunters stay and onLogin sends
            // them home.
            close(overworld, zone, null, false);
        }
        ZONES.clear();
        RETRY.clear();
        STASHING.clear();
    }
}
