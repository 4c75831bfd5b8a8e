package fr.jallanor.slrdungeons.endgame.monarch;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.army.GrandMarshal;
import fr.jallanor.slrdungeons.cinematic.BossArrival;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.DungeonCodex;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.social.raid.Raids;
import fr.jallanor.slrdungeons.status.EmergencyQuests;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.world.event.EventSupport;
import fr.jallanor.slrdungeons.world.event.HwangDongsoo;
import fr.jallanor.slrdungeons.world.event.Invasions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Enemy Monarch summons: a world event that calls an {@link EnemyMonarch} boss against a
 * hunter who has cleared every god dungeon. A timed warning, an arena built through
 * {@link BlockUndo} and put back afterwards, a fight the national hunters join, and
 * rewards for everyone who took part.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class MonarchSummons {

    /** This event's id. */
    public static final String EVENT_ID = "enemy_monarch";
    /** Entity tag carried by every summoned Monarch. */
    public static final String MONARCH_TAG = "slrdungeons_enemy_monarch";
    /** Persistent-data key holding the id of the event the boss belongs to. */
    private static final String TAG_EVENT = "slrdungeons_enemy_monarch_event";

    /** The god dungeons a hunter must have cleared to be summoned against. */
    public static final List<String> GOD_DUNGEONS = List.of(
            "the_brilliant_fragment", "the_rulers_vigil", "the_absolute_being");

    /** Checked once a second — nothing here needs per-tick resolution. */
    private static final int POLL = 20;
    /** Arena radius. */
    public static final int ARENA_RADIUS = 11;
    /** Headroom cleared above the site. */
    private static final int CLEAR_HEIGHT = 6;
    /** Height of the ring's wall. */
    private static final int WALL_HEIGHT = 3;
    /** Pillars standing around the ring. */
    private static final int PILLAR_HEIGHT = 6;
    private static final int PILLARS = 6;
    /** Radius of the inlay ring in the arena floor. */
    private static final int INLAY_RADIUS = 6;

    private static final int UNDO_LIMIT = 6000;
    /** Distance range from the hunter for the arena site, and how many sites to try. */
    private static final int SITE_NEAREST = 18;
    private static final int SITE_FARTHEST = 34;
    private static final int SITE_TRIES = 6;

    /** How close a hunter must be for the boss to arrive and for the fight to count as
     *  attended. */
    private static final double PRESENCE = 64.0;
    /** Range of the hunters who witness the summons. */
    private static final double WITNESS = 192.0;
    /** Hunters this close to the site when the boss dies share the reward. */
    private static final double WINNERS_NEAR = 64.0;
    /** Hunters this close to the boss are credited as fighters. */
    private static final double FIGHTER_NEAR = 32.0;
    /** Range within which the wall particles are drawn. */
    private static final double AMBIENCE_RANGE = 96.0;
    /** The boss is pulled back to the site once it strays farther than this. */
    private static final double LEASH = 17.0;

    /** Warning length for a natural summons. */
    static final long WARNING_TICKS = 1200L;
    /** How long past the warning the summons waits for a hunter before it passes. */
    private static final long LATE_LIMIT = 3600L;
    /** How long the fight survives with no hunter near. */
    private static final long ABANDON = 2400L;
    /** Hard ceiling on a single fight: thirty minutes. */
    private static final long FIGHT_LIMIT = 36000L;
    /** Pause after a kill before the arena is put back. */
    private static final long AFTERMATH = 100L;

    /** Default of the game rule spacing natural summons, in minutes. */
    private static final int DEFAULT_MINUTES = 240;

    /** Most hunters credited as fighters in one fight. */
    private static final int FIGHTERS_CAP = 32;

    /** Default of the game rule for the points a first slaying pays. */
    private static final int DEFAULT_POINTS = 2500;

    private MonarchSummons() {
    }

    /** The outcome of a start request, with the message to show. */
    public record Start(boolean started, Component message) {
    }

    /**
     * Starts a summons against {@code hunter}: finds a site, records the warning and
     * announces it.
     *
     * @param hunter       the hunter the Monarch is summoned against
     * @param chosen       the Monarch to summon, or {@code null} for the hunter's next one
     * @param warningTicks warning length; at least 20 ticks are used
     * @param dev          {@code true} skips the worthiness check
     */
    public static Start start(ServerPlayer hunter, @Nullable EnemyMonarch chosen,
                              long warningTicks, boolean dev) {
        // All event state and ticking live in the overworld, so summons elsewhere are refused.
        if (hunter.level().dimension() != Level.OVERWORLD || hunter.getServer() == null) {
            return refuse("not_overworld");
        }
        ServerLevel level = hunter.serverLevel();
        if (!SlrGameRules.enabled(level, SlrGameRules.ENEMY_MONARCHS, true)) {
            return refuse("off");
        }
        MonarchData data = MonarchData.get(level);
        if (data.phase != Phase.NONE) {
            return refuse("running");
        }
        // Not on the Jeju island, and not anywhere while Jeju holds the world.
        if (jejuUnderway(level) || JejuHandler.onIsland(level, hunter.blockPosition())) {
            return refuse("jeju");
        }
        if (invasionUnderway(level)) {
            return refuse("invasion");
        }
        if (Raids.underway(level)) {
            return refuse("raid");
        }
        // dev skips only the worthiness check; the exclusivity checks above still apply.
        if (!dev && !summonable(hunter)) {
            return refuse("unworthy");
        }
        BlockPos site = findSite(level, hunter.blockPosition());
        if (site == null) {
            return refuse("no_ground");
        }
        EnemyMonarch monarch = chosen != null ? chosen : EnemyMonarch.nextFor(hunter, level.getRandom());
        // At least POLL ticks, so the boss arrives in a later warningTick, never during this call.
        warn(data, level, hunter, monarch, site, level.getGameTime() + Math.max(POLL, warningTicks));
        announce(level, data, monarch, hunter, warningTicks);
        SlrLog.debug("enemy monarchs: {} summons {} to {} in {} tick(s)",
                monarch.id(), data.hunterName, site, warningTicks);
        // Seconds shown round down and never drop below 1: warningTicks 30 shows 1.
        return new Start(true, Component.translatable("message.slrdungeons.monarch.dev.started",
                monarch.displayName(), data.hunterName, site.getX(), site.getY(), site.getZ(),
                Math.max(1, warningTicks / 20)));
    }

    private static Start refuse(String key) {
        return new Start(false, Component.translatable("message.slrdungeons.monarch.cannot." + key));
    }

    /** Records a new warning-phase event in the saved data. */
    private static void warn(MonarchData data, ServerLevel level, ServerPlayer hunter,
                             EnemyMonarch monarch, BlockPos site, long startsAt) {
        // Pre-increment makes the first id 1, so 0 stays free to mean idle in runningId. nextId is
        // saved, so ids are not reused after a restart.
        data.id = ++data.nextId;
        data.phase = Phase.WARNING;
        data.monarchId = monarch.id();
        data.hunter = hunter.getUUID();
        data.hunterName = hunter.getGameProfile().getName();
        data.site = site;
        data.startsAt = startsAt;
        data.boss = null;
        data.fighters.clear();
        data.undo = null;
        data.setDirty();
    }

    /** Lands the boss at once, arena and all, skipping the warning. */
    @Nullable
    public static Mob arriveNow(ServerPlayer hunter, EnemyMonarch monarch, BlockPos site) {
        ServerLevel level = hunter.serverLevel();
        MonarchData data = MonarchData.get(level);
        if (data.phase != Phase.NONE) {
            return null;
        }
        warn(data, level, hunter, monarch, site, level.getGameTime());
        arrive(level, data, monarch);
        // arrive may already have ended the event, so only a FIGHT phase yields a boss.
        Entity boss = data.phase == Phase.FIGHT && data.boss != null ? level.getEntity(data.boss) : null;
        return boss instanceof Mob mob ? mob : null;
    }

    /** The running event's id, 0 when idle. */
    public static long runningId(ServerLevel anyLevel) {
        MonarchData data = MonarchData.get(anyLevel.getServer().overworld());
        return data.phase == Phase.NONE ? 0 : data.id;
    }

    // Eligibility and exclusivity checks.

    /** Whether {@code hunter} may be summoned against right now: in the overworld, not
     *  spectating, identity complete, every god dungeon cleared, off the Jeju island and
     *  not busy with the tower, the Grand Marshal, Hwang Dongsoo or an emergency quest. */
    public static boolean summonable(ServerPlayer hunter) {
        return hunter != null && !hunter.isSpectator() && hunter.level().dimension() == Level.OVERWORLD
                && MonarchIdentity.complete(hunter) && slewTheGods(hunter)
                && !JejuHandler.onIsland(hunter.serverLevel(), hunter.blockPosition())
                && !EndlessTower.inRun(hunter) && !GrandMarshal.active(hunter)
                && !HwangDongsoo.active(hunter) && !EmergencyQuests.active(hunter);
    }

    /** Whether a Monarch event is in any phase. */
    public static boolean underway(ServerLevel anyLevel) {
        return anyLevel.getServer() != null && MonarchData.get(anyLevel).phase != Phase.NONE;
    }

    /** How many of {@link #GOD_DUNGEONS} {@code hunter} has cleared. */
    public static int godsSlain(ServerPlayer hunter) {
        int slain = 0;
        for (String god : GOD_DUNGEONS) {
            if (DungeonCodex.hasCleared(hunter, god)) {
                slain++;
            }
        }
        return slain;
    }

    /** Whether {@code hunter} has cleared every god dungeon. */
    public static boolean slewTheGods(ServerPlayer hunter) {
        return godsSlain(hunter) == GOD_DUNGEONS.size();
    }

    /** Whether Jeju holds the world. */
    static boolean jejuUnderway(ServerLevel anyLevel) {
        return JejuHandler.holdsTheWorld(anyLevel.getServer().overworld());
    }

    /** Whether an invasion is running, read from its status line. */
    static boolean invasionUnderway(ServerLevel anyLevel) {
        Component status = Invasions.describe(anyLevel);
        // Any status other than a translatable key ending in invasion_none counts as an invasion
        // underway, plain literal text included.
        return !(status.getContents() instanceof TranslatableContents translatable
                && translatable.getKey().endsWith("invasion_none"));
    }

    // Site & deployment.

    @Nullable
    private static BlockPos findSite(ServerLevel level, BlockPos from) {
        for (int attempt = 0; attempt < SITE_TRIES; attempt++) {
            BlockPos site = EventSupport.openGround(level, from, SITE_NEAREST, SITE_FARTHEST, 24);
            if (site != null && !JejuHandler.onIsland(level, site) && arenaTouchable(level, site)) {
                return site;
            }
        }
        return null;
    }

    /** Every block the arena would touch must be loaded and {@link BlockUndo#touchable}. */
    private static boolean arenaTouchable(ServerLevel level, BlockPos site) {
        // One past ARENA_RADIUS takes in the wall ring. The height runs from the floor layer one
        // below the site to the highest layer buildArena touches, which is 6 for both clearing and
        // pillars.
        int r = ARENA_RADIUS + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r * r) {
                    continue;
                }
                for (int dy = -1; dy <= Math.max(CLEAR_HEIGHT, PILLAR_HEIGHT); dy++) {
                    pos.set(site.getX() + dx, site.getY() + dy, site.getZ() + dz);
                    if (!level.isLoaded(pos) || !BlockUndo.touchable(level, pos)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static void announce(ServerLevel level, MonarchData data, EnemyMonarch monarch,
                                 ServerPlayer hunter, long warningTicks) {
        MinecraftServer server = level.getServer();
        // The summons is announced server-wide.
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.slrdungeons.monarch.announce", monarch.displayName(), data.hunterName,
                data.site.getX(), data.site.getZ(), Math.max(1, warningTicks / 20))
                .withStyle(ChatFormatting.DARK_PURPLE), false);
        EventSupport.title(hunter,
                Component.translatable("event.slrdungeons.monarch.summons.title")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                monarch.displayName());
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.monarch." + monarch.id() + ".summons")
                .withStyle(monarch.colour(), ChatFormatting.ITALIC));
        hunter.playNotifySound(ModSounds.FX_SOUL.get(), SoundSource.HOSTILE, 1.0F, 0.86F);
        EventSupport.emit(EventSupport.huntersNear(level, data.site, WITNESS),
                "event_witnessed", "enemy_monarch");
    }

    // The tick: warning → fight → aftermath.

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only the overworld runs the event, once every POLL ticks. Every duration is therefore
        // checked to the nearest second.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD
                || level.getGameTime() % POLL != 0) {
            return;
        }
        MonarchData data = MonarchData.get(level);
        switch (data.phase) {
            case NONE -> maybeStartNaturally(level, data);
            case WARNING -> warningTick(level, data);
            case FIGHT -> fightTick(level, data);
            case AFTERMATH -> {
                NationalHunters.aftermathTick(level, data.id);
                if (level.getGameTime() >= data.aftermathUntil) {
                    finish(level, data, null);
                }
            }
        }
    }

    private static void maybeStartNaturally(ServerLevel level, MonarchData data) {
        if (!SlrGameRules.enabled(level, SlrGameRules.ENEMY_MONARCHS, true)) {
            return;
        }
        int minutes = SlrGameRules.count(level, SlrGameRules.ENEMY_MONARCH_MINUTES, DEFAULT_MINUTES);
        // The cooldown is minutes * 600 ticks since the last event ended. After it, each
        // once-a-second poll has a 1 in minutes * 60 chance. With the default 240 that is 144,000
        // ticks, then a 1 in 14,400 chance per poll. Zero or negative minutes turns natural
        // summons off.
        if (minutes <= 0 || level.getGameTime() - data.lastEnded < minutes * 600L
                || level.getRandom().nextInt(minutes * 60) != 0) {
            return;
        }
        // Summon against a random worthy hunter.
        List<ServerPlayer> worthy = new ArrayList<>();
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            if (summonable(hunter)) {
                worthy.add(hunter);
            }
        }
        if (!worthy.isEmpty()) {
            start(worthy.get(level.getRandom().nextInt(worthy.size())), null, WARNING_TICKS, false);
        }
    }

    private static void warningTick(ServerLevel level, MonarchData data) {
        EnemyMonarch monarch = data.monarch();
        // The same conditions that refuse a start also call off a pending summons.
        if (monarch == null || !SlrGameRules.enabled(level, SlrGameRules.ENEMY_MONARCHS, true)
                || jejuUnderway(level) || invasionUnderway(level) || Raids.underway(level)) {
            finish(level, data, "message.slrdungeons.monarch.called_off");
            return;
        }
        long now = level.getGameTime();
        long left = data.startsAt - now;
        if (left > 0) {
            // A countdown on the summoned hunter's action bar, every ten seconds.
            if (now % 200 == 0) {
                ServerPlayer hunter = level.getServer().getPlayerList().getPlayer(data.hunter);
                if (hunter != null) {
                    hunter.displayClientMessage(Component.translatable(
                            "message.slrdungeons.monarch.countdown",
                            monarch.displayName(), (left + 19) / 20)
                            .withStyle(ChatFormatting.DARK_PURPLE), true);
                }
            }
            return;
        }
        // Arrival needs the site to be entity-ticking and a hunter within PRESENCE. Otherwise the
        // summons waits until LATE_LIMIT (3600 ticks, three minutes) past its start, then passes.
        if (level.isPositionEntityTicking(data.site) && EventSupport.anyHunterNear(level, data.site, PRESENCE)) {
            arrive(level, data, monarch);
        } else if (-left > LATE_LIMIT) {
            finish(level, data, "message.slrdungeons.monarch.passed");
        }
        // Otherwise wait for the site to load with a hunter near it.
    }

    /** Builds the arena (finding a new site once if the old one can't take it), spawns
     *  the boss in the BOSS role and opens the fight; withdraws if either step fails. */
    private static void arrive(ServerLevel level, MonarchData data, EnemyMonarch monarch) {
        BlockUndo undo = null;
        // The old site is checked again first because blocks may have changed during the warning.
        // A new site is searched only once, around the old one.
        if (arenaTouchable(level, data.site)) {
            undo = buildArena(level, data.site, monarch);
        }
        if (undo == null) {
            BlockPos relocated = findSite(level, data.site);
            if (relocated != null) {
                data.site = relocated;
                undo = buildArena(level, data.site, monarch);
            }
        }
        if (undo == null) {
            // Nothing stays placed at this point, because buildArena puts back its own partial
            // work before returning null.
            finish(level, data, "message.slrdungeons.monarch.passed");
            return;
        }
        data.undo = undo;
        long id = data.id;
        Mob boss = EventSupport.spawnCreature(level, monarch.creatureId(), data.site, 0,
                monarch.level(), DungeonMobLevelAdapter.MobRole.BOSS, made -> {
                    made.addTag(MONARCH_TAG);
                    made.getPersistentData().putLong(TAG_EVENT, id);
                });
        // The arena is already held in data.undo, so finish puts it back.
        if (boss == null) {
            finish(level, data, "message.slrdungeons.monarch.withdrew");
            return;
        }
        // Give the boss a target at once, unless the nearest hunter is creative or
        // spectating.
        ServerPlayer target = SlrPlayers.nearest(level, data.site, PRESENCE);
        if (target != null && !target.isCreative() && !target.isSpectator()) {
            boss.setTarget(target);
        }
        long now = level.getGameTime();
        data.boss = boss.getUUID();
        data.phase = Phase.FIGHT;
        data.fightSince = now;
        data.lastHunterSeen = now;
        data.setDirty();
        level.playSound(null, data.site, ModSounds.FX_DARK_RISE.get(), SoundSource.HOSTILE, 2.0F, 0.82F);
        // Hunters already shown the arrival skip the title, but everyone near still gets the chat
        // line.
        Set<UUID> shown = BossArrival.force(boss);
        for (ServerPlayer hunter : EventSupport.huntersNear(level, data.site, PRESENCE)) {
            if (!shown.contains(hunter.getUUID())) {
                EventSupport.title(hunter, monarch.displayName().copy().withStyle(ChatFormatting.BOLD),
                        Component.translatable("event.slrdungeons.monarch.arrives")
                                .withStyle(ChatFormatting.DARK_PURPLE));
            }
            hunter.sendSystemMessage(Component.translatable("message.slrdungeons.monarch." + monarch.id() + ".arrives")
                    .withStyle(monarch.colour(), ChatFormatting.ITALIC));
        }
        SlrLog.debug("enemy monarchs: {} arrived at {}, {} block(s) recorded",
                monarch.id(), data.site, undo.size());
    }

    /** Builds the ring, recording every change. Returns {@code null} after putting back
     *  whatever was placed when any block refuses. */
    @Nullable
    static BlockUndo buildArena(ServerLevel level, BlockPos site, EnemyMonarch monarch) {
        BlockUndo undo = new BlockUndo(UNDO_LIMIT);
        BlockState floor = monarch.floor();
        BlockState wall = monarch.wall();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Squared radii let the rings be tested without square roots. With radius 11 the wall ring
        // is 121 < d2 <= 144 and the inlay is 25 < d2 <= 36. For example, dx 11, dz 3 gives 130, a
        // wall column.
        int wallInner2 = ARENA_RADIUS * ARENA_RADIUS;
        int wallOuter2 = (ARENA_RADIUS + 1) * (ARENA_RADIUS + 1);
        int inlayInner2 = (INLAY_RADIUS - 1) * (INLAY_RADIUS - 1);
        int inlayOuter2 = INLAY_RADIUS * INLAY_RADIUS;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -(ARENA_RADIUS + 1); dx <= ARENA_RADIUS + 1; dx++) {
            for (int dz = -(ARENA_RADIUS + 1); dz <= ARENA_RADIUS + 1; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 > wallOuter2) {
                    continue;
                }
                boolean isWall = d2 > wallInner2;
                boolean isInlay = d2 > inlayInner2 && d2 <= inlayOuter2;
                // The floor under every column; the wall and inlay rings use the wall
                // block.
                pos.set(site.getX() + dx, site.getY() - 1, site.getZ() + dz);
                // pos.immutable() copies the reused mutable position before it is recorded. Any
                // refused placement rolls back everything placed so far, so a half-built arena is
                // never left standing.
                if (!undo.place(level, pos.immutable(), isWall || isInlay ? wall : floor)) {
                    undo.undo(level);
                    return null;
                }
                for (int dy = 0; dy <= CLEAR_HEIGHT; dy++) {
                    pos.set(site.getX() + dx, site.getY() + dy, site.getZ() + dz);
                    BlockState existing = level.getBlockState(pos);
                    BlockState state;
                    // Wall columns get wall blocks only below WALL_HEIGHT and are left as they are
                    // above it. Inside the ring only non-air is replaced, so existing air adds
                    // nothing to the undo record.
                    if (isWall && dy < WALL_HEIGHT) {
                        state = wall;
                    } else if (!isWall && !existing.isAir()) {
                        // Inside the ring, clear anything that isn't air.
                        state = air;
                    } else {
                        continue;
                    }
                    if (!undo.place(level, pos.immutable(), state)) {
                        undo.undo(level);
                        return null;
                    }
                }
            }
        }
        for (int p = 0; p < PILLARS; p++) {
            // Six pillars, 60 degrees apart, at radius 11.5 rounded. Pillar 0 lands at dx 12, dz 0
            // (d2 144) and pillar 1 at dx 6, dz 10 (d2 136), both inside the wall ring.
            double angle = 2.0 * Math.PI * p / PILLARS;
            int px = site.getX() + (int) Math.round(Math.cos(angle) * (ARENA_RADIUS + 0.5));
            int pz = site.getZ() + (int) Math.round(Math.sin(angle) * (ARENA_RADIUS + 0.5));
            for (int dy = 0; dy < PILLAR_HEIGHT; dy++) {
                pos.set(px, site.getY() + dy, pz);
                if (!undo.place(level, pos.immutable(), wall)) {
                    undo.undo(level);
                    return null;
                }
            }
        }
        return undo;
    }

    private static void fightTick(ServerLevel level, MonarchData data) {
        EnemyMonarch monarch = data.monarch();
        long now = level.getGameTime();
        if (monarch == null) {
            finish(level, data, "message.slrdungeons.monarch.withdrew");
            return;
        }
        // Guards against a game clock that went backwards.
        if (data.lastHunterSeen > now) {
            // This also fires on the first fight poll after a load, because lastHunterSeen is
            // never saved and loads as Long.MAX_VALUE / 2.
            data.lastHunterSeen = now;
        }
        List<ServerPlayer> near = EventSupport.huntersNear(level, data.site, PRESENCE);
        if (!near.isEmpty()) {
            data.lastHunterSeen = now;
        } else if (now - data.lastHunterSeen > ABANDON) {
            // Everyone gone for too long.
            finish(level, data, "message.slrdungeons.monarch.withdrew");
            return;
        }
        // These limits are checked before the entity-ticking test below, so a fight whose site has
        // unloaded still times out.
        if (now - data.fightSince > FIGHT_LIMIT) {
            finish(level, data, "message.slrdungeons.monarch.withdrew");
            return;
        }
        // Another world event took over before anyone engaged the Monarch.
        if (data.fighters.isEmpty()
                && (jejuUnderway(level) || invasionUnderway(level) || Raids.underway(level))) {
            finish(level, data, "message.slrdungeons.monarch.withdrew");
            return;
        }
        // Nothing to do while the site isn't entity-ticking.
        if (!level.isPositionEntityTicking(data.site)) {
            return;
        }
        Entity boss = data.boss == null ? null : level.getEntity(data.boss);
        if (boss == null || !boss.isAlive()) {
            // A dead boss is handled by onDeath; a boss missing from loaded chunks is gone.
            if (boss == null && level.areEntitiesLoaded(ChunkPos.asLong(data.site))) {
                finish(level, data, "message.slrdungeons.monarch.withdrew");
            }
            return;
        }
        double cx = data.site.getX() + 0.5;
        double cz = data.site.getZ() + 0.5;
        // Distance is measured in three dimensions from the site centre at floor height. LEASH 17
        // lets the boss stray about six blocks past the radius-11 wall before it is teleported
        // back.
        if (boss.distanceToSqr(cx, data.site.getY(), cz) > LEASH * LEASH) {
            boss.teleportTo(cx, data.site.getY(), cz);
        }
        // Credit sweep: hunters close to the boss become fighters, first come, capped.
        for (ServerPlayer hunter : near) {
            // The cap is checked before adding, and add returns false for a hunter already
            // credited, so the data is marked dirty only for a new fighter.
            if (data.fighters.size() < FIGHTERS_CAP && hunter.distanceToSqr(boss) <= FIGHTER_NEAR * FIGHTER_NEAR
                    && data.fighters.add(hunter.getUUID())) {
                data.setDirty();
            }
        }
        // Every second poll, so every two seconds.
        if (now % 40 == 0) {
            drawWall(level, data.site, monarch);
        }
        NationalHunters.fightTick(level, data.id, data.site, boss, near, now - data.fightSince);
    }

    /** Draws a ring of particles at the arena wall, sent only to hunters within
     *  {@link #AMBIENCE_RANGE}. */
    private static void drawWall(ServerLevel level, BlockPos site, EnemyMonarch monarch) {
        List<ServerPlayer> viewers = EventSupport.huntersNear(level, site, AMBIENCE_RANGE);
        if (viewers.isEmpty()) {
            return;
        }
        ParticleBatch batch = ParticleBatch.to(level, viewers);
        int points = 24;
        for (int i = 0; i < points; i++) {
            double angle = 2.0 * Math.PI * i / points;
            double x = site.getX() + 0.5 + Math.cos(angle) * (ARENA_RADIUS + 0.5);
            double z = site.getZ() + 0.5 + Math.sin(angle) * (ARENA_RADIUS + 0.5);
            batch.particles(monarch.particle(), x, site.getY() + WALL_HEIGHT + 0.2,
                    z, 2, 0.2, 0.4, 0.2, 0.01);
        }
        batch.send();
    }

    // Death: the hunt ends in a reward.

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Lowest priority and no receiveCanceled, so this runs only if no earlier handler
        // cancelled the death. Rewards are paid only for a death that stands.
        if (!(event.getEntity() instanceof Mob mob) || !mob.getTags().contains(MONARCH_TAG)
                || !(mob.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
            return;
        }
        MonarchData data = MonarchData.get(level);
        EnemyMonarch monarch = data.monarch();
        // Matching the event id stops a Monarch tagged by an earlier event from paying out or
        // ending this one. TAG_EVENT reads 0 when absent, and ids start at 1.
        if (data.phase != Phase.FIGHT || monarch == null
                || mob.getPersistentData().getLong(TAG_EVENT) != data.id) {
            return;
        }
        // The killer, everyone credited as a fighter, and anyone still close.
        Set<ServerPlayer> winners = new LinkedHashSet<>();
        ServerPlayer killer = SlrKills.credit(event);
        if (killer != null) {
            winners.add(killer);
        }
        for (UUID id : data.fighters) {
            ServerPlayer fighter = level.getServer().getPlayerList().getPlayer(id);
            if (fighter != null) {
                winners.add(fighter);
            }
        }
        winners.addAll(EventSupport.huntersNear(level, data.site, WINNERS_NEAR));
        for (ServerPlayer winner : winners) {
            // Spectators get no reward but stay in the set handed to NationalHunters.victory.
            if (!winner.isSpectator()) {
                reward(level, winner, monarch);
            }
        }
        NationalHunters.victory(level, data.id, winners);
        // A kill with no player credited is announced under the summoned hunter's name.
        String name = killer != null ? killer.getGameProfile().getName() : data.hunterName;
        level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.slrdungeons.monarch.slain", monarch.displayName(), name)
                .withStyle(ChatFormatting.GOLD), false);
        level.playSound(null, data.site, ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 2.0F, 0.8F);
        // A short aftermath before the arena is put back.
        data.phase = Phase.AFTERMATH;
        data.aftermathUntil = level.getGameTime() + AFTERMATH;
        // Cleared so the finish at the end of the aftermath does not discard the body.
        data.boss = null;
        data.setDirty();
        SlrLog.debug("enemy monarchs: {} slain, {} winner(s)", monarch.id(), winners.size());
    }

    /** Rewards one winner: a first slaying pays full points, more spoils and the
     *  Monarch's title; a repeat pays a quarter of the points and fewer spoils. */
    public static void reward(ServerLevel level, ServerPlayer hunter, EnemyMonarch monarch) {
        // Each winner is paid by their own slaying record, so one kill can pay some hunters in
        // full and others the repeat rate.
        boolean first = EnemyMonarch.recordSlain(hunter, monarch);
        // A negative game-rule value pays nothing rather than taking points away.
        int points = Math.max(0, SlrGameRules.count(level, SlrGameRules.ENEMY_MONARCH_POINTS, DEFAULT_POINTS));
        if (!first) {
            // Integer division: the default 2500 becomes 625 for a repeat.
            points /= 4;
        }
        StoryHandler.grantPoints(hunter, points);
        List<ItemStack> spoils = new ArrayList<>();
        Spoils.add(spoils, EventSupport.stack("gate_essence", first ? 8 : 3));
        Spoils.add(spoils, EventSupport.stack("awakening_stone", first ? 2 : 1));
        if (first) {
            Spoils.add(spoils, EventSupport.stack("golden_key", 1));
        }
        Spoils.add(spoils, EventSupport.crystals(DungeonRank.GOD, first ? 12 : 4));
        Spoils.give(hunter, spoils);
        if (first) {
            HunterTitles.grant(hunter, monarch.titleId());
        }
        QuestSignals.emit(hunter, "monarch_slain", monarch.creatureId());
        EventSupport.title(hunter,
                Component.translatable("event.slrdungeons.monarch.slain.title")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                monarch.displayName());
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.monarch."
                + monarch.id() + ".death").withStyle(monarch.colour(), ChatFormatting.ITALIC));
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
                Component.translatable(first ? "message.slrdungeons.monarch.reward"
                        : "message.slrdungeons.monarch.reward_again",
                        monarch.displayName(), points), ChatFormatting.GOLD));
        // Slaying every Monarch earns the sovereign title, once.
        if (EnemyMonarch.slainBy(hunter).size() == EnemyMonarch.values().length
                && HunterTitles.grant(hunter, "sovereign_of_shadows")) {
            hunter.sendSystemMessage(SystemAuthority.say(hunter,
                    Component.translatable("message.slrdungeons.monarch.sovereign"),
                    ChatFormatting.DARK_PURPLE));
            hunter.playNotifySound(ModSounds.FX_SUMMON.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        }
        ModNetwork.sendSystemTo(hunter);
    }

    // Only the running fight's own boss may come back from disk; any other tagged
    // Monarch is dropped.
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities read back from disk are checked. A boss spawned by arrive joins while the
        // phase is still WARNING, since FIGHT is set only after spawnCreature returns.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()
                || !event.getEntity().getTags().contains(MONARCH_TAG)
                || !(event.getLevel() instanceof ServerLevel level) || level.getServer() == null) {
            return;
        }
        MonarchData data = MonarchData.get(level);
        if (data.phase != Phase.FIGHT
                || event.getEntity().getPersistentData().getLong(TAG_EVENT) != data.id) {
            // Cancelling the join keeps the entity out of the level, so a Monarch from an ended or
            // earlier event never comes back.
            event.setCanceled(true);
        }
    }

    // Teardown and dev commands.

    /** Ends whatever's running: broadcasts the message if one is given, discards the
     *  boss, dismisses the national hunters, puts the arena back and starts the cooldown
     *  for the next natural summons. */
    private static void finish(ServerLevel level, MonarchData data, @Nullable String messageKey) {
        EnemyMonarch monarch = data.monarch();
        // Silent when no key is given, as at the end of the aftermath, or when the monarch id no
        // longer resolves.
        if (messageKey != null && monarch != null) {
            level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
                    messageKey, monarch.displayName(), data.hunterName).withStyle(ChatFormatting.GRAY), false);
        }
        // A boss in an unloaded chunk is not found here and so is not discarded. onJoin drops it
        // when it loads, since the phase is no longer FIGHT by then.
        if (data.boss != null) {
            Entity boss = level.getEntity(data.boss);
            if (boss != null) {
                boss.discard();
            }
        }
        // The boss is removed before the arena is put back. monarchId, site and hunterName are
        // kept; only the phase, boss, hunter, undo and fighters are reset.
        NationalHunters.leave(level, data.id);
        if (data.undo != null) {
            int restored = data.undo.undo(level);
            SlrLog.debug("enemy monarchs: put back {} block(s) at {}", restored, data.site);
        }
        data.undo = null;
        data.phase = Phase.NONE;
        // Every ending restarts the cooldown that maybeStartNaturally measures from, whether the
        // event was called off, withdrew or was slain.
        data.lastEnded = level.getGameTime();
        data.boss = null;
        data.hunter = null;
        data.fighters.clear();
        data.setDirty();
    }

    /** Dev: calls the national hunters into the running fight at once. */
    public static Component callNationals(ServerLevel anyLevel) {
        // Dev commands resolve the overworld themselves, so they work from any level.
        ServerLevel level = anyLevel.getServer().overworld();
        MonarchData data = MonarchData.get(level);
        Entity boss = data.boss == null ? null : level.getEntity(data.boss);
        if (data.phase != Phase.FIGHT || boss == null) {
            return Component.translatable("message.slrdungeons.monarch.dev.none");
        }
        int came = NationalHunters.callNow(level, data.id, data.site, boss,
                EventSupport.huntersNear(level, data.site, PRESENCE), 8);
        return Component.translatable("message.slrdungeons.monarch.dev.nationals", came);
    }

    /** Dev: ends whatever's running as a withdrawal, with no reward. */
    public static Component stop(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.getServer().overworld();
        MonarchData data = MonarchData.get(overworld);
        if (data.phase == Phase.NONE) {
            return Component.translatable("message.slrdungeons.monarch.dev.none");
        }
        finish(overworld, data, "message.slrdungeons.monarch.withdrew");
        return Component.translatable("message.slrdungeons.monarch.dev.stopped");
    }

    public static Component describe(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.getServer().overworld();
        MonarchData data = MonarchData.get(overworld);
        EnemyMonarch monarch = data.monarch();
        Component name = monarch == null ? Component.literal("?") : monarch.displayName();
        return switch (data.phase) {
            case NONE -> Component.translatable("message.slrdungeons.monarch.dev.status.none");
            case WARNING -> Component.translatable("message.slrdungeons.monarch.dev.status.warning",
                    name, data.hunterName, data.site.getX(), data.site.getZ(),
                    Math.max(0, (data.startsAt - overworld.getGameTime()) / 20));
            case FIGHT -> Component.translatable("message.slrdungeons.monarch.dev.status.fight",
                    name, data.site.getX(), data.site.getY(), data.site.getZ(),
                    data.undo == null ? 0 : data.undo.size());
            case AFTERMATH -> Component.translatable("message.slrdungeons.monarch.dev.status.aftermath", name);
        };
    }

    /** Dev: the parts of {@code summonable} and the exclusivity checks, for one hunter. */
    public static Component check(ServerPlayer hunter) {
        ServerLevel level = hunter.serverLevel();
        return Component.translatable("message.slrdungeons.monarch.dev.check",
                MonarchIdentity.complete(hunter), godsSlain(hunter), GOD_DUNGEONS.size(),
                EnemyMonarch.slainBy(hunter).size(),
                EnemyMonarch.nextFor(hunter, level.getRandom()).displayName(),
                jejuUnderway(level), invasionUnderway(level));
    }

    /**
     * NONE to WARNING to FIGHT to AFTERMATH and back to NONE. finish returns to NONE from any
     * phase.
     */
    enum Phase { NONE, WARNING, FIGHT, AFTERMATH }

    /** The single running event, kept in the overworld's saved data. */
    static final class MonarchData extends SavedData {

        private static final String NAME = "slrdungeons_enemy_monarch";

        Phase phase = Phase.NONE;
        long nextId;
        long id;
        long lastEnded;
        String monarchId = "";
        @Nullable
        UUID hunter;
        String hunterName = "";
        BlockPos site = BlockPos.ZERO;
        long startsAt;
        long fightSince;
        /**
         * Not written by save, so after a load this default sits far above the game time. The
         * clamp in fightTick then resets it to the current tick, which restarts the abandon clock.
         * Half of Long.MAX_VALUE keeps now minus it from overflowing.
         */
        long lastHunterSeen = Long.MAX_VALUE / 2;
        long aftermathUntil;
        @Nullable
        UUID boss;
        @Nullable
        BlockUndo undo;
        /**
         * Credited hunters, capped at FIGHTERS_CAP. Cleared when a warning is recorded and when
         * the event finishes.
         */
        final Set<UUID> fighters = new HashSet<>();

        @Nullable
        EnemyMonarch monarch() {
            return EnemyMonarch.byId(monarchId).orElse(null);
        }

        /**
         * Always the overworld's storage, whichever level is passed, so every caller shares one
         * event.
         */
        static MonarchData get(ServerLevel level) {
            return level.getServer().overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(MonarchData::new, MonarchData::load), NAME);
        }

        private static MonarchData load(CompoundTag tag, HolderLookup.Provider registries) {
            MonarchData data = new MonarchData();
            try {
                // A missing key reads as an empty string, which valueOf rejects, so a fresh tag
                // also loads as NONE.
                data.phase = Phase.valueOf(tag.getString("phase"));
            } catch (IllegalArgumentException unknown) {
                // Unknown phase: treat the event as idle.
                data.phase = Phase.NONE;
            }
            data.nextId = tag.getLong("next_id");
            data.id = tag.getLong("id");
            data.lastEnded = tag.getLong("last_ended");
            data.monarchId = tag.getString("monarch");
            if (tag.hasUUID("hunter")) {
                data.hunter = tag.getUUID("hunter");
            }
            data.hunterName = tag.getString("hunter_name");
            // The site is stored as a packed long. A missing key reads 0, which unpacks to the
            // origin.
            data.site = BlockPos.of(tag.getLong("site"));
            data.startsAt = tag.getLong("starts_at");
            data.fightSince = tag.getLong("fight_since");
            data.aftermathUntil = tag.getLong("aftermath_until");
            if (tag.hasUUID("boss")) {
                data.boss = tag.getUUID("boss");
            }
            if (tag.contains("undo", Tag.TAG_COMPOUND)) {
                data.undo = BlockUndo.load(tag.getCompound("undo"));
            }
            // Fighters are stored as UUID int arrays, the form NbtUtils.createUUID writes.
            ListTag fighters = tag.getList("fighters", Tag.TAG_INT_ARRAY);
            for (int i = 0; i < fighters.size(); i++) {
                data.fighters.add(NbtUtils.loadUUID(fighters.get(i)));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putString("phase", phase.name());
            tag.putLong("next_id", nextId);
            tag.putLong("id", id);
            tag.putLong("last_ended", lastEnded);
            tag.putString("monarch", monarchId);
            if (hunter != null) {
                tag.putUUID("hunter", hunter);
            }
            tag.putString("hunter_name", hunterName);
            tag.putLong("site", site.asLong());
            tag.putLong("starts_at", startsAt);
            tag.putLong("fight_since", fightSince);
            tag.putLong("aftermath_until", aftermathUntil);
            if (boss != null) {
                tag.putUUID("boss", boss);
            }
            if (undo != null) {
                tag.put("undo", undo.save());
            }
            ListTag list = new ListTag();
            for (UUID fighter : fighters) {
                list.add(NbtUtils.createUUID(fighter));
            }
            tag.put("fighters", list);
            return tag;
        }
    }
}
