/*
 * Runs one server-wide overworld invasion as a phase machine whose state lives in InvasionData, a
 * SavedData kept on the overworld. start opens a WARNING, either from the dev command or from the
 * natural roll in maybeStartNaturally. onLevelTick polls every 20 ticks and hands off by phase:
 * warningTick counts down and switches to FIGHT, and fightTick prunes the invader set, spawns
 * waves through spawnWave and invader, and settles the outcome. onDeath credits kills and wins on
 * the leader's death, and onJoin turns away tagged mobs from any other invasion id. Every return
 * to NONE goes through end, which discards the remaining band and resets the shared state.
 */
package fr.jallanor.slrdungeons.world.event;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateOffer;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchSummons;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.social.Deliveries;
import fr.jallanor.slrdungeons.social.raid.Raids;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Monster Invasions: a dungeon's creatures break out at a site in the overworld.
 *
 * <ul>
 *   <li><b>{@link Phase#WARNING}</b> - the site and the dungeon are announced and a countdown runs.
 *       When it runs out the fight begins if a hunter is near and the site is ticking; the invasion
 *       is called off if Jeju or Monarch Summons hold the world, and disperses if nobody comes in time.</li>
 *   <li><b>{@link Phase#FIGHT}</b> - waves of tagged invaders scaled by the dungeon's rank and the
 *       hunters present, then a leader with escorts. Killing the leader (or clearing a leaderless last
 *       wave) wins; an abandoned or overlong fight ends in withdrawal.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Invasions {
    /**
     * Used as the argument of the quest and event signals and as the prefix of the per-invasion
     * discovery key, which has the form "invasion:<id>".
     */
    public static final String EVENT_ID = "invasion";
    /** Entity tag marking invaders. */
    public static final String INVADER_TAG = "slrdungeons_invader";
    /**
     * Persistent-data key holding the invasion id stamped on each invader. onDeath and onJoin
     * compare it with data.id. Ids start at 1 because start pre-increments nextId, so a missing
     * key reads 0 and never matches a running invasion.
     */
    private static final String TAG_INVASION = "slrdungeons_invasion_id";
    /** Loot table of the reward chest. */
    static final ResourceLocation CHEST_TABLE = EventSupport.id("chests/event_invasion");
    /** Lifecycle poll. */
    private static final int POLL = 20;
    /**
     * Radius around the anchor within which eligible hunters form the group. That group chooses
     * the dungeon and sets the spawn level. It is compared squared to avoid a square root.
     */
    private static final double GROUP_RANGE = 128;
    /** Spawn-point search ring. */
    private static final int SITE_NEAREST = 40;
    /**
     * Outer bound of the ring passed to EventSupport.openGround, together with SITE_NEAREST, when
     * a site is picked around the anchor.
     */
    private static final int SITE_FARTHEST = 80;
    /** How close counts as being at the site. */
    private static final double PRESENCE = 160;
    /** Reach of the announcement horn. */
    private static final double WITNESS = 192;
    /** Discovery reach around the site. */
    private static final double DISCOVER = 48;
    /** Reach of the one-minute reminder. */
    private static final double REMIND = 256;
    /** Countdown reach. */
    private static final double CLOSE = 128;
    /** Reach within which present hunters count as winners. */
    private static final double WINNERS_NEAR = 96;
    /** Spawn scatter around the site. */
    private static final double SPREAD = 10;
    /** Waves before the leader. */
    static final int WAVES = 3;
    /** Largest wave. */
    static final int WAVE_CAP = 12;
    /** Smallest wave. */
    static final int WAVE_FLOOR = 3;
    /** No more alive than this. */
    private static final int ALIVE_CAP = 24;
    /** Ticks after which the next wave comes even if the last one still stands. */
    private static final long WAVE_PATIENCE = 3_600L;
    /** Ticks of an empty site before the band withdraws. */
    private static final long ABANDON = 6_000L;
    /** Safety belt for a fight nobody wins and nobody leaves - thirty minutes. */
    private static final long FIGHT_LIMIT = 36_000L;
    /** Arriving this far past a lapsed warning, nothing is left to join. */
    private static final long LATE_LIMIT = 6_000L;
    /** Default minutes between natural invasions. */
    private static final int DEFAULT_MINUTES = 150;
    /** Default warning length in minutes for natural starts. */
    private static final int DEFAULT_WARNING = 10;

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private Invasions() {}

    /** Outcome of {@link #start}, message shaped for the dev command. */
    public record Start(boolean started, Component message) {}

    /**
     * Opens a warning near {@code anchor} for a dungeon fit for the hunters around them,
     * starting after {@code warningTicks}.
     */
    public static Start start(ServerPlayer anchor, long warningTicks) {
        // The server null check comes before serverLevel and getPlayerList are used further down.
        if (anchor.level().dimension() != Level.OVERWORLD || anchor.getServer() == null) {
            return new Start(false, Component.translatable("message.slrdungeons.dev.event.invasion.not_overworld"));
        }
        ServerLevel level = anchor.serverLevel();
        // Both the invasions rule (default on) and the dungeons rule (default from config) must
        // allow it. maybeStartNaturally checks only the first, so this second check also gates
        // natural starts.
        if (!SlrGameRules.enabled(level, SlrGameRules.INVASIONS, true)
                || !SlrGameRules.enabled(level, SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) {
            return new Start(false, Component.translatable("message.slrdungeons.dev.event.invasion.off"));
        }
        // Only one invasion exists at a time; a WARNING or a FIGHT blocks a new one.
        InvasionData data = InvasionData.get(level);
        if (data.phase != Phase.NONE) {
            return new Start(false, Component.translatable("message.slrdungeons.dev.event.invasion.running"));
        }
        if (jejuUnderway(level)) {
            return new Start(false, Component.translatable("message.slrdungeons.dev.event.invasion.jeju"));
        }
        if (Raids.underway(level) || MonarchSummons.underway(level)) {
            return new Start(false, Component.translatable("message.slrdungeons.dev.event.invasion.busy"));
        }

        // The anchor itself must qualify. The group below takes every eligible hunter within
        // GROUP_RANGE of the anchor, which can include the anchor.
        if (!eligible(level, anchor)) {
            return new Start(false, Component.translatable("message.slrdungeons.dev.event.invasion.no_hunter"));
        }
        List<ServerPlayer> group = new ArrayList<>();
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            if (eligible(level, hunter) && hunter.distanceToSqr(anchor) <= GROUP_RANGE * GROUP_RANGE) {
                group.add(hunter);
            }
        }
        // pickDungeon sizes the choice to the group's strongest hunter and returns null when
        // nothing is offerable.
        DungeonEntry dungeon = pickDungeon(level, group);
        if (dungeon == null) {
            return new Start(false, Component.translatable("message.slrdungeons.dev.event.nothing_to_offer"));
        }

        // The site must be open ground found around the anchor, and it must not lie on the Jeju
        // island.
        BlockPos site = EventSupport.openGround(level, anchor.blockPosition(), SITE_NEAREST, SITE_FARTHEST, 24);
        if (site == null || JejuHandler.onIsland(level, site)) {
            return new Start(false, Component.translatable("message.slrdungeons.dev.event.no_ground"));
        }

        int total = 0;
        for (ServerPlayer hunter : group) {
            total += GateSeeding.hunterLevel(hunter);
        }
        // Spawn level starts from the group's average hunter level. If the group is empty, it
        // falls back to the dungeon's minimum level.
        int average = group.isEmpty() ? dungeon.minLevel() : total / group.size();
        // A fresh id makes every invader stamped by an earlier invasion stale, so onJoin and
        // onDeath ignore it.
        data.id = ++data.nextId;
        data.phase = Phase.WARNING;
        data.dungeonId = dungeon.id();
        data.rank = dungeon.rank().id();
        data.site = site;
        // The average is clamped into the dungeon's level range. For example, hunters at 12 and 20
        // average 16, and a 20 to 30 dungeon raises that to 20.
        data.spawnLevel = Math.max(dungeon.minLevel(), Math.min(dungeon.maxLevel(), average));
        // The warning lasts at least one poll, so the start always falls on a later tick than the
        // announcement.
        data.startsAt = level.getGameTime() + Math.max(POLL, warningTicks);
        // A warning of one minute (1,200 ticks) or less counts as already reminded, so the
        // one-minute reminder does not arrive right after the announcement. A 10-minute warning of
        // 12,000 ticks leaves it false.
        data.reminded = warningTicks <= 1_200L;
        // Clears leftovers so sets from a previous invasion never carry over into this one.
        data.discovered.clear();
        data.fighters.clear();
        data.invaders.clear();
        data.boss = null;
        data.wave = 0;
        data.setDirty();

        announce(level, dungeon, site, warningTicks);
        SlrLog.debug("invasions: {} (rank {}) at {} in {} tick(s), level {}, {} hunter(s) in the group",
                dungeon.id(), dungeon.rank().id(), site, warningTicks, data.spawnLevel, group.size());
        // Seconds shown are warningTicks / 20, with a floor of 1.
        return new Start(true, Component.translatable("message.slrdungeons.dev.event.invasion.started",
                EventSupport.dungeonName(dungeon), dungeon.rank().id(),
                site.getX(), site.getY(), site.getZ(), Math.max(1, warningTicks / 20)));
    }

    /**
     * Eligible means not a spectator, in this very level, not on the Jeju island and not inside an
     * Endless Tower run.
     */
    private static boolean eligible(ServerLevel level, ServerPlayer hunter) {
        return !hunter.isSpectator() && hunter.level() == level
                && !JejuHandler.onIsland(level, hunter.blockPosition())
                && !EndlessTower.inRun(hunter);
    }

    /** Whether a warning or fight is in progress on this server's overworld. */
    public static boolean underway(ServerLevel anyLevel) {
        // InvasionData.get always reads the overworld's storage, so a level from any dimension
        // gives the same answer.
        return anyLevel.getServer() != null && InvasionData.get(anyLevel).phase != Phase.NONE;
    }

    /**
     * A dungeon the group's strongest hunter may be offered, preferring ranks at most one below theirs.
     * {@code null} if none fits.
     */
    @Nullable
    public static DungeonEntry pickDungeon(ServerLevel level, List<ServerPlayer> group) {
        // No hunters means nothing to size a dungeon for.
        if (group.isEmpty()) {
            return null;
        }
        // The strongest is the highest hunterLevel. On a tie the earlier hunter in the list is
        // kept.
        ServerPlayer strongest = group.get(0);
        for (ServerPlayer hunter : group) {
            if (GateSeeding.hunterLevel(hunter) > GateSeeding.hunterLevel(strongest)) {
                strongest = hunter;
            }
        }
        // The rank comes from the SoloCraft hunter rank, defaulting to E when none is present.
        DungeonRank own = SoloCraftCompat.getHunterRank(strongest).orElse(DungeonRank.E);
        int hunterLevel = GateSeeding.hunterLevel(strongest);
        int margin = GateSeeding.levelMargin(level);
        List<DungeonEntry> able = new ArrayList<>();
        List<DungeonEntry> fitting = new ArrayList<>();
        for (DungeonEntry entry : ContentIndex.dungeonList()) {
            // Red gates, ranks beyond SoloCraft and dungeons without creatures are skipped. Waves
            // draw every henchman from creatureIds, so that list must not be empty.
            if (entry.redGate() || entry.rank().beyondSoloCraft() || entry.creatureIds().isEmpty()) {
                continue;
            }
            if (!GateOffer.offerable(entry, own, false, hunterLevel, margin)) {
                continue;
            }
            able.add(entry);
            // For a hunter of numeric rank n, entries of rank n - 1 or higher count as fitting.
            // Lower ones remain only as a fallback.
            if (entry.rank().numeric() >= own.numeric() - 1) {
                fitting.add(entry);
            }
        }
        // Picks uniformly at random from the fitting pool, or from every offerable entry when none
        // fits.
        List<DungeonEntry> pool = fitting.isEmpty() ? able : fitting;
        return pool.isEmpty() ? null : pool.get(level.getRandom().nextInt(pool.size()));
    }

    /** Whether the Jeju event holds the world. */
    static boolean jejuUnderway(ServerLevel overworld) {
        return JejuHandler.holdsTheWorld(overworld);
    }

    /**
     * Henchmen per wave: the rank's base size grown by the band and the wave number,
     * held inside {@link #WAVE_FLOOR}-{@link #WAVE_CAP}.
     */
    public static int waveSize(DungeonRank rank, int hunters, int wave) {
        // Base size by rank. The default branch covers every rank not listed, above A.
        int base = switch (rank) {
            case E -> 3;
            case D -> 4;
            case C -> 5;
            case B -> 6;
            case A -> 7;
            default -> 8;
        };
        // Each hunter beyond the first adds 2 and each wave beyond the first adds 1, and hunters
        // of 0 count as 1. For example, rank C with 3 hunters on wave 2 gives 5 + 4 + 1 = 10. With
        // 5 hunters on wave 3 it gives 15, capped to 12.
        return Math.max(WAVE_FLOOR, Math.min(WAVE_CAP, base + 2 * (Math.max(1, hunters) - 1) + Math.max(0, wave - 1)));
    }

    private static void announce(ServerLevel level, DungeonEntry dungeon, BlockPos site, long warningTicks) {
        // Minutes are rounded up. 1,300 ticks gives (1300 + 1199) / 1200 = 2, and 600 ticks gives
        // 0, raised to 1.
        long minutes = Math.max(1, (warningTicks + 1_199) / 1_200);
        // A warning under one minute uses the "soon" line, which counts seconds instead of
        // minutes.
        Component line = warningTicks >= 1_200
                ? Component.translatable("message.slrdungeons.event.invasion.announce",
                        EventSupport.dungeonName(dungeon), dungeon.rank().id(),
                        site.getX(), site.getZ(), minutes)
                : Component.translatable("message.slrdungeons.event.invasion.announce_soon",
                        EventSupport.dungeonName(dungeon), dungeon.rank().id(),
                        site.getX(), site.getZ(), Math.max(1, warningTicks / 20));
        // Sent to every online player, shown red, as a chat message rather than the action bar.
        level.getServer().getPlayerList().broadcastSystemMessage(line.copy().withStyle(ChatFormatting.RED), false);
        NewsFeed.invasionAnnounced(level, dungeon.id(), dungeon.rank(), site, (int) minutes);
        // Only hunters within WITNESS (192 blocks) of the site hear the horn and receive the
        // event_witnessed signal.
        List<ServerPlayer> witnesses = EventSupport.huntersNear(level, site, WITNESS);
        for (ServerPlayer hunter : witnesses) {
            hunter.playNotifySound(ModSounds.FX_HORN.value(), SoundSource.HOSTILE, 1.0F, 1.0F);
        }
        EventSupport.emit(witnesses, "event_witnessed", EVENT_ID);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only the server overworld acts, and only once every POLL ticks. All the timers below
        // therefore advance in 20-tick steps.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD || level.getGameTime() % POLL != 0) {
            return;
        }
        InvasionData data = InvasionData.get(level);
        switch (data.phase) {
            case NONE -> maybeStartNaturally(level, data);
            case WARNING -> warningTick(level, data);
            case FIGHT -> fightTick(level, data);
        }
    }

    /**
     * Rolls for a natural start while no invasion is running. It requires the invasions rule, no
     * raid and no Monarch Summons.
     */
    private static void maybeStartNaturally(ServerLevel level, InvasionData data) {
        if (!SlrGameRules.enabled(level, SlrGameRules.INVASIONS, true)) {
            return;
        }
        if (Raids.underway(level) || MonarchSummons.underway(level)) {
            return;
        }
        int minutes = SlrGameRules.count(level, SlrGameRules.INVASION_MINUTES, DEFAULT_MINUTES);
        // Zero or negative minutes turn natural starts off. Otherwise the cooldown since the last
        // end is minutes * 600 ticks. With 150 minutes that is 90,000 ticks, about 75 minutes at
        // 20 ticks per second.
        if (minutes <= 0 || level.getGameTime() - data.lastEnded < minutes * 600L) {
            return;
        }
        // This runs once per poll, so about once a second, with a chance of 1 in minutes * 60.
        // With 150 minutes that is 1 in 9,000, about 150 minutes on average after the cooldown.
        if (level.getRandom().nextInt(minutes * 60) != 0) {
            return;
        }
        List<ServerPlayer> hunters = new ArrayList<>();
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            if (eligible(level, hunter)) {
                hunters.add(hunter);
            }
        }
        if (hunters.isEmpty()) {
            return;
        }
        // The warning is at least one minute, converted at 1,200 ticks per minute.
        int warning = Math.max(1, SlrGameRules.count(level, SlrGameRules.INVASION_WARNING_MINUTES,
                DEFAULT_WARNING));
        // A random eligible hunter anchors the start. start can still refuse, and its result is
        // dropped here.
        start(hunters.get(level.getRandom().nextInt(hunters.size())), warning * 1_200L);
    }

    private static void warningTick(ServerLevel level, InvasionData data) {
        long now = level.getGameTime();
        long left = data.startsAt - now;
        // Discovery counts during the warning too, so hunters who arrive early are signalled.
        discover(level, data);

        if (left > 0) {
            // Every 200 ticks (10 seconds), hunters within CLOSE get the countdown in the action
            // bar. The value is left rounded up to seconds: 190 ticks gives (190 + 19) / 20 = 10.
            if (now % 200L == 0) {
                for (ServerPlayer hunter : EventSupport.huntersNear(level, data.site, CLOSE)) {
                    hunter.displayClientMessage(Component.translatable(
                            "message.slrdungeons.event.invasion.countdown",
                            Component.translatable("dungeon.slrdungeons." + data.dungeonId),
                            (left + POLL - 1) / POLL).withStyle(ChatFormatting.RED), true);
                }
            }
            // One reminder when the start is a minute away.
            if (!data.reminded && left <= 1_200L) {
                // The flag is saved, so the reminder goes out once even across a restart.
                data.reminded = true;
                data.setDirty();
                for (ServerPlayer hunter : EventSupport.huntersNear(level, data.site, REMIND)) {
                    hunter.sendSystemMessage(Component.translatable(
                            "message.slrdungeons.event.invasion.reminder",
                            Component.translatable("dungeon.slrdungeons." + data.dungeonId),
                            data.site.getX(), data.site.getZ()).withStyle(ChatFormatting.RED));
                }
            }
            return;
        }
        // At the deadline, Jeju or Monarch Summons cancel the invasion. Raids are not checked
        // here.
        if (jejuUnderway(level) || MonarchSummons.underway(level)) {
            end(level, data, "message.slrdungeons.event.invasion.called_off");
            return;
        }
        // The fight needs an entity-ticking site and a hunter within PRESENCE, 160 blocks. Until
        // then it waits. -left is how overdue the start is, and beyond LATE_LIMIT (6,000 ticks,
        // five minutes) the band disperses.
        if (!level.isPositionEntityTicking(data.site) || !EventSupport.anyHunterNear(level, data.site, PRESENCE)) {
            if (-left > LATE_LIMIT) {
                end(level, data, "message.slrdungeons.event.invasion.dispersed");
            }
            return;
        }

        // The fight begins.
        data.phase = Phase.FIGHT;
        // fightSince anchors FIGHT_LIMIT, and lastHunterSeen restarts the abandonment timer.
        data.fightSince = now;
        data.lastHunterSeen = now;
        data.setDirty();
        for (ServerPlayer hunter : EventSupport.huntersNear(level, data.site, CLOSE)) {
            EventSupport.title(hunter,
                    Component.translatable("event.slrdungeons.invasion.title")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    Component.translatable("event.slrdungeons.invasion.subtitle",
                            Component.translatable("dungeon.slrdungeons." + data.dungeonId))
                            .withStyle(ChatFormatting.RED));
        }
        // The first wave spawns on the same poll the fight begins.
        spawnWave(level, data, 1);
    }

    /**
     * Runs each poll during FIGHT. It refreshes the band, applies the abandonment and time limits,
     * then either settles the leader wave or decides whether to bring the next one.
     */
    private static void fightTick(ServerLevel level, InvasionData data) {
        long now = level.getGameTime();
        // Reconciling first keeps the invader count used below current.
        reconcile(level, data);
        // lastHunterSeen is not saved. After a reload it holds its far-future default, and this
        // clamp restarts the abandonment timer from now.
        if (data.lastHunterSeen > now) {
            data.lastHunterSeen = now;
        }
        // Hunter still fighting
        if (EventSupport.anyHunterNear(level, data.site, PRESENCE)) {
            data.lastHunterSeen = now;
        } else if (now - data.lastHunterSeen > ABANDON) {
            // With no hunter within PRESENCE for over ABANDON ticks (6,000, five minutes), the
            // band withdraws.
            end(level, data, "message.slrdungeons.event.invasion.withdrew");
            return;
        }
        // A hard limit of 36,000 ticks (thirty minutes) from the fight's start, applied whether or
        // not hunters are present.
        if (now - data.fightSince > FIGHT_LIMIT) {
            end(level, data, "message.slrdungeons.event.invasion.withdrew");
            return;
        }
        // Hunters who reach the site mid-fight are still signalled once each.
        discover(level, data);

        // After the leader wave, settle the outcome.
        if (data.wave > WAVES) {
            // wave > WAVES means the leader wave has spawned. With no leader, clearing every
            // invader wins. A leader that drops out of the set through reconcile (not found or not
            // alive) means withdrawal, whereas a leader killed normally wins in onDeath, which
            // ends the invasion first.
            if (data.boss == null ? data.invaders.isEmpty() : !data.invaders.contains(data.boss)) {
                if (data.boss == null) {
                    win(level, data);
                } else {
                    end(level, data, "message.slrdungeons.event.invasion.withdrew");
                }
            }
            // Once the leader wave is out, no more waves come.
            return;
        }
        // While Jeju or Monarch Summons run, the fight goes on but no new wave spawns.
        if (jejuUnderway(level) || MonarchSummons.underway(level)) {
            return; 
        }
        // New waves need an entity-ticking site and fewer than ALIVE_CAP (24) living invaders.
        if (!level.isPositionEntityTicking(data.site) || data.invaders.size() >= ALIVE_CAP) {
            return;
        }
        // A wave counts as thin when at most a quarter of the last wave remains, with a floor of
        // 1. After a wave of 10 that means 2 or fewer, and after a wave of 3 it means 1. Otherwise
        // a new wave comes after WAVE_PATIENCE (3,600 ticks, three minutes) anyway.
        boolean thin = data.invaders.size() <= Math.max(1, data.lastWaveSize / 4);
        if (thin || now - data.waveSince >= WAVE_PATIENCE) {
            // With WAVES at 3, the call for wave 4 brings the leader.
            spawnWave(level, data, data.wave + 1);
        }
    }

    /** Drops invaders that are gone or dead. */
    private static void reconcile(ServerLevel level, InvasionData data) {
        // Skips the sweep while the site chunk's entities are not loaded. Otherwise getEntity
        // would return null for every invader and empty the set.
        if (!level.areEntitiesLoaded(ChunkPos.asLong(data.site))) {
            return;
        }
        // The iterator's remove allows dropping entries while walking the set.
        for (Iterator<UUID> it = data.invaders.iterator(); it.hasNext(); ) {
            Entity invader = level.getEntity(it.next());
            if (invader == null || !invader.isAlive()) {
                it.remove();
                data.setDirty();
            }
        }
    }

    /** Brings the next wave, or the leader past the last. */
    private static void spawnWave(ServerLevel level, InvasionData data, int wave) {
        // If the content no longer has the dungeon, the invasion withdraws.
        Optional<DungeonEntry> found = ContentIndex.dungeon(data.dungeonId);
        if (found.isEmpty()) {
            end(level, data, "message.slrdungeons.event.invasion.withdrew");
            return;
        }
        DungeonEntry dungeon = found.get();
        // Scaling counts hunters within PRESENCE, at least 1.
        int hunters = Math.max(1, EventSupport.huntersNear(level, data.site, PRESENCE).size());
        // The wave number and waveSince are set before spawning, which restarts the WAVE_PATIENCE
        // timer.
        data.wave = wave;
        data.waveSince = level.getGameTime();
        data.setDirty();
        List<ServerPlayer> close = EventSupport.huntersNear(level, data.site, CLOSE);
        int placed = 0;

        if (wave <= WAVES) {
            // The wave is cut to the room left under ALIVE_CAP. For example, 20 alive and a
            // waveSize of 10 places at most 4.
            int size = Math.min(waveSize(dungeon.rank(), hunters, wave), ALIVE_CAP - data.invaders.size());
            for (int i = 0; i < size; i++) {
                // Each henchman is an independent random pick from creatureIds, so duplicates are
                // expected.
                String creature = dungeon.creatureIds().get(level.getRandom().nextInt(dungeon.creatureIds().size()));
                if (invader(level, data, creature, data.spawnLevel, DungeonMobLevelAdapter.MobRole.NORMAL) != null) {
                    placed++;
                }
            }
            // Only creatures actually placed count, and that number drives the thin check in
            // fightTick.
            data.lastWaveSize = placed;
            for (ServerPlayer hunter : close) {
                hunter.displayClientMessage(Component.translatable(
                        "message.slrdungeons.event.invasion.wave", wave, WAVES)
                        .withStyle(ChatFormatting.RED), true);
            }
        } else {
            // Leader wave: two elite escorts, then the boss.
            for (int i = 0; i < 2 && !dungeon.creatureIds().isEmpty(); i++) {
                String creature = dungeon.creatureIds().get(level.getRandom().nextInt(dungeon.creatureIds().size()));
                if (invader(level, data, creature, data.spawnLevel, DungeonMobLevelAdapter.MobRole.ELITE) != null) {
                    placed++;
                }
            }
            // Without a boss id there is no leader. Otherwise it spawns at spawnLevel + 5, capped
            // at maxLevel + 10, so level 20 gives 25.
            Mob boss = dungeon.bossId() == null || dungeon.bossId().isBlank() ? null
                    : invader(level, data, dungeon.bossId(),
                            Math.min(dungeon.maxLevel() + 10, data.spawnLevel + 5), DungeonMobLevelAdapter.MobRole.BOSS);
            // A null boss switches fightTick to winning once every invader is gone.
            data.boss = boss == null ? null : boss.getUUID();
            data.lastWaveSize = placed + (boss == null ? 0 : 1);
            if (boss != null) {
                // Seen from across the street
                boss.setGlowingTag(true);
                // A null player in playSound means no nearby listener is excluded.
                level.playSound(null, boss.blockPosition(), ModSounds.FX_DARK_RISE.get(),
                        SoundSource.HOSTILE, 1.5F, 0.8F);
                for (ServerPlayer hunter : close) {
                    EventSupport.title(hunter,
                            boss.getName().copy()
                                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                            Component.translatable("event.slrdungeons.invasion.leader")
                                    .withStyle(ChatFormatting.RED));
                }
            }
        }

        // Portal particles mark the site's centre, one block up, for every wave, the leader wave
        // included.
        EventSupport.particles(level, ParticleTypes.PORTAL,
                Vec3.atCenterOf(data.site).add(0, 1, 0), 80, SPREAD * 0.5, 1.0, 0.5, 128);
        SlrLog.debug("invasions: wave {} of {} brought {} creature(s)", wave, data.dungeonId, data.lastWaveSize);
    }

    @Nullable
    private static Mob invader(ServerLevel level, InvasionData data, String creature, int spawnLevel,
                               DungeonMobLevelAdapter.MobRole role) {
        long id = data.id; // captured for the spawn callback
        // Tag and id are written together in one callback, because onJoin cancels any entity that
        // carries the tag but stores a different id. The UUID joins the invader set there as well.
        Mob mob = EventSupport.spawnCreature(level, creature, data.site, SPREAD, spawnLevel, role, made -> {
            made.addTag(INVADER_TAG);
            made.getPersistentData().putLong(TAG_INVASION, id);
            data.invaders.add(made.getUUID());
        });
        if (mob == null) {
            return null;
        }
        // The new mob targets the nearest player within 32 blocks, unless that player is a
        // spectator or in creative mode.
        ServerPlayer target = SlrPlayers.nearest(level, mob.blockPosition(), 32);
        if (target != null && !target.isSpectator() && !target.isCreative()) {
            mob.setTarget(target);
        }
        return mob;
    }

    /** Signals a discovery for each hunter reaching the site, once per hunter. */
    private static void discover(ServerLevel level, InvasionData data) {
        // Set.add returns false for repeats, so each hunter is signalled once per invasion. The
        // set is capped at 64 entries, so hunters arriving after that get no signal.
        for (ServerPlayer hunter : EventSupport.huntersNear(level, data.site, DISCOVER)) {
            if (data.discovered.size() < 64 && data.discovered.add(hunter.getUUID())) {
                QuestSignals.emit(hunter, "place_discovered", EVENT_ID + ":" + data.id);
                data.setDirty();
            }
        }
    }

    /**
     * An invader of the current band died: credits the killer as a fighter and,
     * if it was the leader, wins the invasion.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Reacts only to tagged invaders dying in the server overworld.
        if (!(event.getEntity() instanceof Mob mob) || !mob.getTags().contains(INVADER_TAG)
                || !(mob.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
            return;
        }
        InvasionData data = InvasionData.get(level);
        // Deaths outside FIGHT, or of mobs stamped with another invasion's id, are ignored.
        if (data.phase != Phase.FIGHT
                || mob.getPersistentData().getLong(TAG_INVASION) != data.id) {
            return;
        }
        // The credited killer, if any, becomes a fighter who shares the win even when far away.
        // The set is capped at 64.
        ServerPlayer hunter = SlrKills.credit(event);
        if (hunter != null && data.fighters.size() < 64) {
            data.fighters.add(hunter.getUUID());
        }
        // Removing the mob now keeps fightTick's counts right without waiting for reconcile.
        data.invaders.remove(mob.getUUID());
        data.setDirty();
        // Only the leader's death wins here. equals against a null boss is false.
        if (mob.getUUID().equals(data.boss)) {
            win(level, data);
        }
    }

    /** Keeps invaders that do not belong to the running fight from joining the level. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Untagged entities and the client side pass untouched.
        if (event.getLevel().isClientSide() || !event.getEntity().getTags().contains(INVADER_TAG)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level) || level.getServer() == null) {
            return;
        }
        InvasionData data = InvasionData.get(level);
        // During a warning, with no invasion running, or with a stale id, a tagged mob is refused.
        // This covers invaders saved in chunks that reload after their invasion ended.
        if (data.phase != Phase.FIGHT
                || event.getEntity().getPersistentData().getLong(TAG_INVASION) != data.id) {
            // Left over from an earlier or finished invasion.
            event.setCanceled(true);
        }
    }

    /** Rewards the winners and ends the invasion. */
    private static void win(ServerLevel level, InvasionData data) {
        // The rank is restored from the stored id string, which sets the crystal tier.
        DungeonRank rank = EventSupport.rank(data.rank);
        List<ItemStack> extras = new ArrayList<>();
        // Guaranteed extras are 2 gate essence and 4 to 7 crystals, since nextInt(4) yields 0 to
        // 3. Empty stacks are skipped.
        ItemStack essence = EventSupport.stack("gate_essence", 2);
        if (!essence.isEmpty()) {
            extras.add(essence);
        }
        ItemStack crystals = EventSupport.crystals(rank, 4 + level.getRandom().nextInt(4));
        if (!crystals.isEmpty()) {
            extras.add(crystals);
        }
        // Optional extras, each passed to maybeAdd with its own chance: 0.70, 0.25, 0.20 and 0.15.
        EventSupport.maybeAdd(extras, level.getRandom(), 0.70, "mana_draught", 1);
        EventSupport.maybeAdd(extras, level.getRandom(), 0.25, "awakening_stone", 1);
        EventSupport.maybeAdd(extras, level.getRandom(), 0.20, "return_scroll", 1);
        EventSupport.maybeAdd(extras, level.getRandom(), 0.15, "map_fragment", 1);
        // One chest at the site holds the loot table's roll plus the extras.
        EventSupport.placeChest(level, data.site, CHEST_TABLE, extras);

        // Winners: hunters near the site and every credited fighter.
        Set<ServerPlayer> winners = new HashSet<>(EventSupport.huntersNear(level, data.site, WINNERS_NEAR));
        // Online credited fighters join the set wherever they are, and the set drops duplicates.
        // Offline ones are sent a delivery parcel carrying the won_away message and the event_won
        // signal.
        for (UUID id : data.fighters) {
            ServerPlayer fighter = level.getServer().getPlayerList().getPlayer(id);
            if (fighter != null) {
                winners.add(fighter);
            } else {
                // Offline fighters get a delivery instead
                Deliveries.deliver(level.getServer(), id, new Deliveries.Parcel(0, List.of(), null,
                        "message.slrdungeons.event.invasion.won_away",
                        List.of("#dungeon.slrdungeons." + data.dungeonId), "event_won", EVENT_ID));
            }
        }
        // Every winner, whether near or credited, gets the event_won signal and the victory title.
        EventSupport.emit(winners, "event_won", EVENT_ID);
        for (ServerPlayer hunter : winners) {
            EventSupport.title(hunter,
                    Component.translatable("event.slrdungeons.invasion.won.title")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    Component.translatable("event.slrdungeons.invasion.won.subtitle")
                            .withStyle(ChatFormatting.YELLOW));
        }
        level.playSound(null, data.site, ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        NewsFeed.invasionRepelled(level, data.dungeonId, rank, data.site);
        SlrLog.debug("invasions: {} repelled, {} winner(s)", data.dungeonId, winners.size());
        // The ".won" key makes end style the broadcast gold.
        end(level, data, "message.slrdungeons.event.invasion.won");
    }

    /** Winds the event down: band vanishes, spawn point clears. */
    private static void end(ServerLevel level, InvasionData data, String messageKey) {
        // Broadcasts the outcome to everyone, with the dungeon name and the site's x and z. It is
        // gold only for keys ending in ".won" and gray otherwise.
        if (level.getServer() != null) {
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable(messageKey,
                            Component.translatable("dungeon.slrdungeons." + data.dungeonId),
                            data.site.getX(), data.site.getZ())
                            .withStyle(messageKey.endsWith(".won") ? ChatFormatting.GOLD : ChatFormatting.GRAY),
                    false);
        }
        // Remaining invaders vanish in a puff of cloud, without drops.
        for (UUID id : data.invaders) {
            // Only loaded invaders can be discarded here. Unloaded ones stay in their chunks and
            // are refused by onJoin when they reload, since the phase is no longer FIGHT.
            Entity invader = level.getEntity(id);
            if (invader != null) {
                level.sendParticles(ParticleTypes.CLOUD, invader.getX(), invader.getY() + 0.8,
                        invader.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
                invader.discard();
            }
        }
        // id and nextId are kept, so leftovers still mismatch. lastEnded starts the natural
        // cooldown.
        data.phase = Phase.NONE;
        data.lastEnded = level.getGameTime();
        data.invaders.clear();
        data.fighters.clear();
        data.discovered.clear();
        data.boss = null;
        data.wave = 0;
        data.setDirty();
    }

    /** Dev stop: ends whatever is underway. */
    public static Component stop(ServerLevel anyLevel) {
        // Resolves the overworld from any level, so the dev command works from any dimension.
        ServerLevel overworld = anyLevel.getServer().overworld();
        InvasionData data = InvasionData.get(overworld);
        if (data.phase == Phase.NONE) {
            return Component.translatable("message.slrdungeons.dev.event.invasion.none");
        }
        end(overworld, data, "message.slrdungeons.event.invasion.withdrew");
        return Component.translatable("message.slrdungeons.dev.event.invasion.stopped");
    }

    /** Dev status. */
    public static Component describe(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.getServer().overworld();
        InvasionData data = InvasionData.get(overworld);
        return switch (data.phase) {
            case NONE -> Component.translatable("message.slrdungeons.dev.event.status.invasion_none");
            // Shows the seconds left before the fight, never below 0.
            case WARNING -> Component.translatable("message.slrdungeons.dev.event.status.invasion_warning",
                    data.dungeonId, data.site.getX(), data.site.getZ(),
                    Math.max(0, (data.startsAt - overworld.getGameTime()) / 20));
            case FIGHT -> Component.translatable("message.slrdungeons.dev.event.status.invasion_fight",
                    data.dungeonId, data.site.getX(), data.site.getZ(),
                    data.wave, data.invaders.size());
        };
    }

    /**
     * NONE is idle, WARNING is the announced countdown and FIGHT is the active band.
     */
    enum Phase { NONE, WARNING, FIGHT }

    /** Persisted state of the single server-wide invasion. */
    static final class InvasionData extends SavedData {
        /**
         * Key of the saved data file in the overworld's data storage.
         */
        private static final String NAME = "slrdungeons_invasion";

        Phase phase = Phase.NONE;
        long nextId;
        long id;
        long lastEnded;
        String dungeonId = "";
        String rank = "E";
        BlockPos site = BlockPos.ZERO;
        int spawnLevel;
        long startsAt;
        boolean reminded;
        long fightSince;
        /**
         * Starts far in the future and is never saved. fightTick clamps it to now, and halving
         * keeps the subtraction now - lastHunterSeen from overflowing.
         */
        long lastHunterSeen = Long.MAX_VALUE / 2;
        long waveSince;
        int wave;
        int lastWaveSize;
        /**
         * UUID of the leader, or null before the leader wave or when no leader spawned.
         */
        UUID boss;
        /**
         * UUIDs of the current band still believed alive. Kills, reconcile and end remove entries.
         */
        final Set<UUID> invaders = new HashSet<>();
        final Set<UUID> fighters = new HashSet<>();
        final Set<UUID> discovered = new HashSet<>();

        /**
         * Always reads the overworld's data storage, creating empty state when none is saved.
         */
        static InvasionData get(ServerLevel level) {
            return level.getServer().overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(InvasionData::new, InvasionData::load), NAME);
        }

        private static InvasionData load(CompoundTag tag, HolderLookup.Provider registries) {
            InvasionData data = new InvasionData();
            try {
                // An unknown or missing phase string throws from valueOf and falls back to NONE.
                data.phase = Phase.valueOf(tag.getString("phase"));
            } catch (IllegalArgumentException unknown) {
                data.phase = Phase.NONE;
            }
            data.nextId = tag.getLong("next_id");
            data.id = tag.getLong("id");
            data.lastEnded = tag.getLong("last_ended");
            data.dungeonId = tag.getString("dungeon");
            data.rank = tag.getString("rank");
            data.site = BlockPos.of(tag.getLong("site"));
            data.spawnLevel = tag.getInt("level");
            data.startsAt = tag.getLong("starts_at");
            data.reminded = tag.getBoolean("reminded");
            data.fightSince = tag.getLong("fight_since");
            data.waveSince = tag.getLong("wave_since");
            data.wave = tag.getInt("wave");
            data.lastWaveSize = tag.getInt("last_wave_size");
            // Without a saved boss, the field stays null.
            if (tag.hasUUID("boss")) {
                data.boss = tag.getUUID("boss");
            }
            // UUIDs are stored as int arrays, so the lists are read with the int-array element
            // type.
            read(tag.getList("invaders", Tag.TAG_INT_ARRAY), data.invaders);
            read(tag.getList("fighters", Tag.TAG_INT_ARRAY), data.fighters);
            read(tag.getList("discovered", Tag.TAG_INT_ARRAY), data.discovered);
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Mirrors the keys read by load. lastHunterSeen is the one field not written.
            tag.putString("phase", phase.name());
            tag.putLong("next_id", nextId);
            tag.putLong("id", id);
            tag.putLong("last_ended", lastEnded);
            tag.putString("dungeon", dungeonId);
            tag.putString("rank", rank);
            tag.putLong("site", site.asLong());
            tag.putInt("level", spawnLevel);
            tag.putLong("starts_at", startsAt);
            tag.putBoolean("reminded", reminded);
            tag.putLong("fight_since", fightSince);
            tag.putLong("wave_since", waveSince);
            tag.putInt("wave", wave);
            tag.putInt("last_wave_size", lastWaveSize);
            if (boss != null) {
                tag.putUUID("boss", boss);
            }
            tag.put("invaders", write(invaders));
            tag.put("fighters", write(fighters));
            tag.put("discovered", write(discovered));
            return tag;
        }

        /**
         * Appends each stored UUID to the given set.
         */
        private static void read(ListTag list, Set<UUID> into) {
            for (int i = 0; i < list.size(); i++) {
                into.add(NbtUtils.loadUUID(list.get(i)));
            }
        }

        /**
         * Encodes each UUID as an int array entry in a new list.
         */
        private static ListTag write(Set<UUID> ids) {
            ListTag list = new ListTag();
            for (UUID id : ids) {
                list.add(NbtUtils.createUUID(id));
            }
            return list;
        }
    }
}
