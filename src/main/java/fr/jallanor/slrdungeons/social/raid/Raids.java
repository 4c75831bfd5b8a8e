package fr.jallanor.slrdungeons.social.raid;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.cinematic.BossArrival;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchSummons;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.social.Deliveries;
import fr.jallanor.slrdungeons.social.board.Leaderboards;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.world.event.EventSupport;
import fr.jallanor.slrdungeons.world.event.Invasions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Server-wide raids.
 *
 * <p>On a game-rule clock, or by command, a God or National dungeon boss is announced at open
 * ground near a group of qualified hunters. After a warning it spawns if enough of them are
 * present, otherwise the raid is postponed and eventually called off. The boss's health scales
 * with the party, its hits on a hunter are shared with the hunters standing close, and every
 * participant who dealt enough damage is paid through {@link Deliveries}.</p>
 *
 * <p>All state lives in one {@link RaidData} record on the overworld, so a fight survives a
 * restart.</p>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Raids {

    /** Tag the raid boss carries. */
    public static final String RAID_TAG = "slrdungeons_raid_boss";

    /**
     * Persistent-data key holding the id of the fight the boss belongs to, so a boss left over
     * from an earlier fight is not taken for the current one.
     */
    private static final String TAG_RAID_ID = "slrdungeons_raid_id";

    /** The title a win is delivered under. */
    public static final String TITLE_RAIDER = "raider";

    /** Attribute modifier id for the health scaling, removed and re-applied as the party grows. */
    private static final ResourceLocation HEALTH_ID =
        ResourceLocation.fromNamespaceAndPath("slrdungeons", "raid_health");

    /** The smallest qualified group a raid starts with, unless forced. */
    public static final int MIN_HUNTERS = 3;

    /** The hunter level needed to count towards a raid: the minimum level of rank SS. */
    public static final int QUALIFYING_LEVEL = DungeonRank.SS.minLevel();

    /** Extra maximum health per participant, as a fraction of the base. */
    public static final double HEALTH_PER_PARTICIPANT = 0.6;

    /** Distance from a struck hunter within which other hunters share the boss's hit. */
    public static final double BURDEN_RADIUS = 4.0;

    /** Share of the maximum health a player must have dealt to claim the raid's rewards. */
    public static final double REWARD_SHARE = 0.005;

    /**
     * Ticks between steps of the state machine: once a second at 20 ticks per second. The "now %
     * (POLL * 10)" tests rely on now already being a multiple of POLL.
     */
    private static final int POLL = 20;

    /** How long a scheduled raid is announced before the boss arrives. */
    private static final long WARNING_TICKS = 10 * 60 * 20;

    /** A second, shorter notice just before the warning ends, for anyone who missed the first. */
    private static final long REMIND_TICKS = 60 * 20;

    /** How long a raid is put off when it cannot start at its time. */
    private static final long POSTPONE_TICKS = 5 * 60 * 20;

    /** How many times a raid may be postponed before it is called off. */
    private static final int MAX_POSTPONES = 2;

    /** The longest a fight may run before the boss withdraws. */
    static final long FIGHT_LIMIT = 20 * 60 * 20;

    /** How long a fight may go without a hunter near the site before the boss withdraws. */
    static final long ABANDON = 3 * 60 * 20;

    /** How close to the site a hunter must be when the boss arrives. */
    private static final double RANGE = 64.0;

    /** Radius of the group a raid is called for. */
    private static final double GATHER = 96.0;

    private static final double PRESENCE = 96.0;

    private static final double CLOSE = 128.0;

    /** Distance from the site beyond which the boss is pulled back. */
    private static final double LEASH = 40.0;
    /** Radius the boss is restricted to around the site. */
    private static final int HOME = 24;
    /** Most hunters credited in one fight. */
    private static final int PARTICIPANT_CAP = 32;
    /**
     * Party size beyond which the boss's health stops growing: 1 + 0.6 × 20 = 13 times the base.
     */
    private static final int SCALE_CAP = 20;

    /**
     * Raid interval in minutes, passed as the default for the raid-minutes game rule.
     */
    private static final int DEFAULT_MINUTES = 120;

    /**
     * True while the boss's hit is being relayed to the rest of the party, so the relayed
     * damage is not shared again.
     */
    private static boolean sharing;

    private Raids() {}

    // ------------------------------------------------------------------ Scaling

    /**
     * The maximum-health multiplier for a party of participants, capped at {@value #SCALE_CAP}.
     *
     * @param participants the size of the party
     * @return the multiplier to apply over the base maximum
     */
    public static double healthMultiplier(int participants) {
        // Even a party of one, or of zero raised to one, adds 60%: 1 gives 1.6, 3 gives 2.8, and
        // 25 is capped at 20 for 13.0.
        return 1.0 + HEALTH_PER_PARTICIPANT * Math.max(1, Math.min(SCALE_CAP, participants));
    }

    /**
     * One hunter's share of a strike, once it has fanned out across the party.
     *
     * @param amount  The incoming damage.
     * @param hunters The party standing where it landed, struck player included.
     * @return The share in which {@code amount} is spread.
     */
    public static float burdenShare(float amount, int hunters) {
        // Example: 12 damage across 3 hunters is 4 each. One hunter or fewer takes the whole
        // amount, which also avoids dividing by zero.
        return hunters <= 1 ? amount : amount / hunters;
    }

    /** What one player is paid on a win, given the boss's rank. */
    public record Payout(int points, int essence, double keyChance, double stoneChance) {}

    /** The reward for a win, by the boss's rank. */
    public static Payout payout(DungeonRank rank) {
        // Any rank other than GOD is paid at the National rate.
        return rank == DungeonRank.GOD
            ? new Payout(900, 5, 0.35, 0.40)
            : new Payout(400, 3, 0.20, 0.25);
    }

    /** Whether a raid is being announced or fought on the server. */
    public static boolean underway(ServerLevel anyLevel) {
        MinecraftServer server = anyLevel.getServer();
        return server != null && RaidData.get(server).phase != Phase.NONE;
    }

    /** True when a raid boss of this dungeon died on the current server tick -- see {@link #suppressDungeon}. */
    public static boolean suppressesClear(ServerPlayer hunter, String dungeonId) {
        // suppressTick starts at -1, which no tick count equals, so nothing is suppressed before
        // the first raid boss death. After that the mark holds for that single tick.
        return hunter.getServer() != null
            && hunter.getServer().getTickCount() == suppressTick
            && suppressDungeon.equals(dungeonId);
    }

    /** Whether a raid was started, and the message to show the caller. */
    public record Start(boolean started, Component message) {}

    // ------------------------------------------------------------------ The ring

    /**
     * Whether a hunter counts towards a raid: in this level, not spectating, off Jeju Island, at
     * {@link #QUALIFYING_LEVEL} or above, and not in a tower run.
     */
    private static boolean qualified(ServerLevel level, ServerPlayer hunter) {
        return !hunter.isSpectator()
            && hunter.level() == level
            && !JejuHandler.onIsland(level, hunter.blockPosition())
            && GateSeeding.hunterLevel(hunter) >= QUALIFYING_LEVEL
            && !EndlessTower.inRun(hunter);
    }

    // ------------------------------------------------------------------ Schedule

    /**
     * Why a raid cannot run now, as the suffix of the refusal message -- or {@code null} when it can.
     */
    @Nullable
    static String blocked(ServerLevel overworld) {
        if (JejuHandler.holdsTheWorld(overworld)) {
            return "jeju";
        }
        Component invasion = Invasions.describe(overworld);
        // An invasion is ruled out only by a translatable description whose key ends in
        // "invasion_none". Any other description, including a non-translatable one, counts as an
        // invasion. A Monarch summoning is checked only when there is no invasion, so an invasion
        // wins the refusal message.
        if (invasion.getContents() instanceof TranslatableContents words
            && words.getKey().endsWith("invasion_none")) {
            if (MonarchSummons.underway(overworld)) {
                return "monarch";
            }
            return null;
        }
        return "invasion";
    }

    // ------------------------------------------------------------------ Call

    /**
     * Announce a raid at open ground near the anchor, for the qualified hunters around them.
     *
     * @param anchor  The player the raid is called around.
     * @param warning How long until the boss comes, in ticks.
     * @param force   Start without a full group; the anchor counts even if not qualified.
     * @return What happened.
     */
    public static Start begin(ServerPlayer anchor, long warning, boolean force) {
        MinecraftServer server = anchor.getServer();
        if (server == null || anchor.level().dimension() != Level.OVERWORLD) {
            return new Start(false, Component.translatable("message.slrdungeons.social.raid.refused.not_overworld"));
        }
        ServerLevel level = anchor.serverLevel();
        if (!SlrGameRules.enabled(level, SlrGameRules.RAIDS, true)) {
            return new Start(false, Component.translatable("message.slrdungeons.social.raid.refused.off"));
        }
        // One raid at a time.
        RaidData data = RaidData.get(server);
        if (data.phase != Phase.NONE) {
            return new Start(false, Component.translatable("message.slrdungeons.social.raid.refused.running"));
        }
        String block = blocked(level);
        if (block != null) {
            return new Start(false, Component.translatable("message.slrdungeons.social.raid.refused." + block));
        }

        List<ServerPlayer> group = new ArrayList<>();
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            if (hunter.distanceToSqr(anchor) <= GATHER * GATHER
                && (qualified(level, hunter) || (force && hunter == anchor))) {
                group.add(hunter);
            }
        }
        // When forced, the anchor is at distance zero from itself and always joins, so only an
        // unforced call can end up empty.
        if (group.isEmpty() || (!force && group.size() < MIN_HUNTERS)) {
            return new Start(false, Component.translatable("message.slrdungeons.social.raid.refused.too_few",
                MIN_HUNTERS, QUALIFYING_LEVEL));
        }

        DungeonEntry dungeon = pickBoss(level, group, force);
        if (dungeon == null) {
            return new Start(false, Component.translatable("message.slrdungeons.social.raid.refused.no_boss"));
        }
        BlockPos site = EventSupport.openGround(level, anchor.blockPosition(), 16, 36, 24);
        // The site is refused on Jeju even when the anchor stands off the island.
        if (site == null || JejuHandler.onIsland(level, site)) {
            return new Start(false, Component.translatable("message.slrdungeons.social.raid.refused.no_ground"));
        }

        // The boss's level follows the group's average, within the dungeon's range.
        int total = 0;
        for (ServerPlayer hunter : group) {
            total += GateSeeding.hunterLevel(hunter);
        }
        // Integer division rounds the average down. The group is never empty here.
        int average = total / group.size();

        // Ids only grow and nextId is saved, so a boss tagged by an earlier raid never matches the
        // current id, even across restarts.
        data.id = ++data.nextId;
        data.phase = Phase.WARNING;
        data.bossId = dungeon.bossId();
        data.dungeonId = dungeon.id();
        data.rank = dungeon.rank().id();
        data.site = site;
        // Example: a dungeon of levels 100 to 120 with a group average of 90 gives max(100, 90) +
        // 5 = 105. An average of 130 gives min(130, 135) = 130. The boss is always 5 to 10 levels
        // above the relevant bound.
        data.spawnLevel = Math.min(dungeon.maxLevel() + 10, Math.max(dungeon.minLevel(), average) + 5);
        // At least one poll (20 ticks) of warning, so the boss is never due before the first
        // warningTick.
        data.startsAt = level.getGameTime() + Math.max(20, warning);
        // A warning no longer than the reminder period would only repeat itself, so the reminder
        // counts as already given.
        data.reminded = warning <= REMIND_TICKS;
        data.postpones = 0;
        data.forced = force;
        data.participants.clear();
        data.names.clear();
        data.boss = null;
        data.setDirty();

        // Ceiling, not floor: a sub-minute warning must not read as zero when it is not.
        long minutes = Math.max(1L, (warning + 20L * 60L - 1L) / (20L * 60L));
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
            "message.slrdungeons.social.raid.announce",
            bossName(data), dungeon.rank().id(), site.getX(), site.getZ(),
            minutes,
            MIN_HUNTERS, QUALIFYING_LEVEL)
            .withStyle(ChatFormatting.DARK_PURPLE), false);
        for (ServerPlayer hunter : EventSupport.huntersNear(level, site, 256.0)) {
            hunter.playNotifySound(ModSounds.FX_HORN.value(), SoundSource.HOSTILE, 1.0F, 0.8F);
        }
        SlrLog.debug("raids: {} ({}) at {} in {} tick(s), level {}, group of {}",
            data.bossId, data.rank, site, warning, data.spawnLevel, group.size());
        return new Start(true, Component.translatable("message.slrdungeons.social.raid.started",
            bossName(data), site.getX(), site.getY(), site.getZ(), Math.max(1, warning / 20)));
    }

    /**
     * Picks a God dungeon boss when enough of the group is near the lowest God level, otherwise
     * a National one; {@code null} when there is none.
     */
    @Nullable
    private static DungeonEntry pickBoss(ServerLevel level, List<ServerPlayer> group, boolean force) {
        int margin = GateSeeding.levelMargin(level);
        List<DungeonEntry> gods = new ArrayList<>();
        List<DungeonEntry> nationals = new ArrayList<>();
        // With no God dungeon, godFloor stays at Integer.MAX_VALUE and nobody counts as ready. god
        // is false anyway because gods is empty.
        int godFloor = Integer.MAX_VALUE;
        for (DungeonEntry entry : ContentIndex.dungeonList()) {
            if (entry.redGate() || entry.bossId() == null || entry.bossId().isBlank()) {
                continue;
            }
            if (CreatureRegistry.find(entry.bossId()).isEmpty()) {
                continue;
            }
            if (entry.rank() == DungeonRank.GOD) {
                gods.add(entry);
                godFloor = Math.min(godFloor, entry.minLevel());
            } else if (entry.rank() == DungeonRank.NATIONAL) {
                nationals.add(entry);
            }
        }
        int ready = 0;
        for (ServerPlayer hunter : group) {
            // The margin lets hunters somewhat below the lowest God level count as ready.
            if (GateSeeding.hunterLevel(hunter) >= godFloor - margin) {
                ready++;
            }
        }
        boolean god = !gods.isEmpty() && ready >= (force ? 1 : MIN_HUNTERS);
        // With no National dungeon, a God boss is picked even for a group that is not ready. null
        // comes back only when neither kind exists.
        List<DungeonEntry> pool = god ? gods : (nationals.isEmpty() ? gods : nationals);
        if (pool.isEmpty()) {
            return null;
        }
        return pool.get(level.getRandom().nextInt(pool.size()));
    }

    private static MutableComponent bossName(RaidData data) {
        // An unknown boss id throws from the registry lookup. The raw id is shown instead, so
        // announcements still go out.
        try {
            return CreatureRegistry.type(data.bossId).getDescription().copy()
                .withStyle(EventSupport.rank(data.rank).colour(), ChatFormatting.BOLD);
        } catch (RuntimeException unknown) {
            return Component.literal(data.bossId);
        }
    }

    // ------------------------------------------------------------------ State machine

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only the overworld runs the state machine, once every POLL ticks. Every timing below
        // therefore resolves to 20 ticks.
        if (!(event.getLevel() instanceof ServerLevel level)
            || level.dimension() != Level.OVERWORLD
            || level.getGameTime() % POLL != 0L
            || level.getServer() == null) {
            return;
        }
        RaidData data = RaidData.get(level.getServer());
        switch (data.phase) {
            case NONE -> schedule(level, data);
            case WARNING -> warningTick(level, data);
            case FIGHT -> fightTick(level, data);
        }
    }

    /** Arms the clock and, once the warning time is reached, tries to call a raid around the busiest hunter. */
    private static void schedule(ServerLevel level, RaidData data) {
        if (!SlrGameRules.enabled(level, SlrGameRules.RAIDS, true)) {
            return;
        }
        // Zero or less turns the clock off.
        int minutes = SlrGameRules.count(level, SlrGameRules.RAID_MINUTES, DEFAULT_MINUTES);
        long now = level.getGameTime();
        // Turning the clock off forgets the target, so turning it back on waits a full interval.
        if (minutes <= 0) {
            if (data.nextAt != 0L) {
                data.nextAt = 0L;
                data.setDirty();
            }
            return;
        }
        if (data.nextAt == 0L) {
            // Freshly on: the first raid is one interval away.
            data.nextAt = now + minutes * 60L * 20L;
            data.setDirty();
            return;
        }
        // nextAt is when the boss should arrive, so the raid is called WARNING_TICKS (12000 ticks)
        // earlier. With the default 120 minutes, nextAt is 144000 ticks away and the call comes
        // after 132000.
        if (now < data.nextAt - WARNING_TICKS) {
            return;
        }
        List<ServerPlayer> qualified = new ArrayList<>();
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            if (qualified(level, hunter)) {
                qualified.add(hunter);
            }
        }
        Start start = null;
        if (blocked(level) == null && qualified.size() >= MIN_HUNTERS) {
            // begin gathers its own group within GATHER of the anchor. Three qualified hunters far
            // apart pass this check, begin refuses, and the clock retries later.
            start = begin(busiest(qualified), WARNING_TICKS, false);
        }
        if (start == null || !start.started()) {
            // Try again later rather than on every poll.
            data.nextAt = now + WARNING_TICKS + POSTPONE_TICKS;
            data.setDirty();
        }
    }

    /** The qualified hunter with the most others within reach, so the raid lands on the crowd. */
    private static ServerPlayer busiest(List<ServerPlayer> hunters) {
        ServerPlayer best = hunters.get(0);
        int bestCount = -1;
        for (ServerPlayer hunter : hunters) {
            int count = 0;
            for (ServerPlayer other : hunters) {
                if (other.distanceToSqr(hunter) <= GATHER * GATHER) {
                    count++;
                }
            }
            if (count > bestCount) {
                best = hunter;
                bestCount = count;
            }
        }
        return best;
    }

    /**
     * Counts the warning down, then spawns the boss if enough hunters are at the site, or
     * postpones the raid.
     */
    private static void warningTick(ServerLevel level, RaidData data) {
        if (!SlrGameRules.enabled(level, SlrGameRules.RAIDS, true)) {
            // Disabling raids during the warning calls the raid off at the next poll.
            end(level, data, "called_off");
            return;
        }
        long now = level.getGameTime();
        long left = data.startsAt - now;
        if (left > 0L) {
            // Every 200 ticks (ten seconds). (left + 19) / 20 rounds the seconds up, so the bar
            // never shows 0 while the boss is still due.
            if (now % (POLL * 10L) == 0L) {
                for (ServerPlayer hunter : EventSupport.huntersNear(level, data.site, CLOSE)) {
                    hunter.displayClientMessage(Component.translatable("message.slrdungeons.social.raid.countdown",
                        bossName(data), (left + 19L) / 20L).withStyle(ChatFormatting.DARK_PURPLE), true);
                }
            }
            if (!data.reminded && left <= REMIND_TICKS) {
                data.reminded = true;
                data.setDirty();
                level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
                    "message.slrdungeons.social.raid.reminder",
                    bossName(data), data.site.getX(), data.site.getZ())
                    .withStyle(ChatFormatting.DARK_PURPLE), false);
            }
            return;
        }

        // A block at arrival time counts as a postponement with nobody present.
        if (blocked(level) != null) {
            postpone(level, data, 0);
            return;
        }
        // Only the hunters standing at the site count.
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer hunter : EventSupport.huntersNear(level, data.site, 64.0)) {
            // A forced raid counts every hunter near the site, qualified or not.
            if (data.forced || qualified(level, hunter)) {
                near.add(hunter);
            }
        }

        int need = data.forced ? 1 : MIN_HUNTERS;
        // The boss only spawns into a chunk that is ticking entities. An idle site postpones
        // instead.
        if (near.size() >= need && level.isPositionEntityTicking(data.site)) {
            spawn(level, data, near);
        } else {
            postpone(level, data, near.size());
        }
    }

    /**
     * Puts the raid off by {@link #POSTPONE_TICKS}, or calls it off once it has been postponed
     * {@value #MAX_POSTPONES} times.
     *
     * @param present How many hunters were at the site, for the message.
     */
    private static void postpone(ServerLevel level, RaidData data, int present) {
        data.postpones++;
        // The count rises before the check, so with MAX_POSTPONES of 2 the third failure calls the
        // raid off: three arrival attempts in all.
        if (data.postpones > MAX_POSTPONES) {
            end(level, data, "called_off");
            return;
        }
        data.startsAt = level.getGameTime() + POSTPONE_TICKS;
        // The postponement message already says where and when.
        data.reminded = true;
        data.setDirty();
        level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
            "message.slrdungeons.social.raid.postponed",
            bossName(data), present, MIN_HUNTERS, data.site.getX(), data.site.getZ(), POSTPONE_TICKS / (20L * 60L))
            .withStyle(ChatFormatting.GRAY), false);
    }

    private static void spawn(ServerLevel level, RaidData data, List<ServerPlayer> near) {
        // A final local, so the creation callback can stamp the mob with this raid's id.
        final long id = data.id;
        Mob boss = EventSupport.spawnCreature(level, data.bossId, data.site, 2.0, data.spawnLevel,
            DungeonMobLevelAdapter.MobRole.BOSS, made -> {
                made.addTag(RAID_TAG);
                made.getPersistentData().putLong(TAG_RAID_ID, id);
            });
        if (boss == null) {
            end(level, data, "no_ground");
            return;
        }
        long now = level.getGameTime();
        data.phase = Phase.FIGHT;
        data.boss = boss.getUUID();
        data.fightSince = now;
        data.lastSeen = now;
        // Scaled for the hunters at the site on arrival. participants is still empty until someone
        // deals damage.
        data.scaledFor = near.size();
        data.setDirty();
        scale(boss, data.scaledFor);

        // Outlined, kept near the site, and aimed at the nearest hunter.
        boss.setGlowingTag(true);
        boss.restrictTo(data.site, HOME);
        ServerPlayer target = SlrPlayers.nearest(level, boss.blockPosition(), 32.0);
        // Creative and spectating players are never made the target.
        if (target != null && !target.isCreative() && !target.isSpectator()) {
            boss.setTarget(target);
        }

        level.playSound(null, boss.blockPosition(), ModSounds.FX_DARK_RISE.get(), SoundSource.HOSTILE, 2.0F, 0.86F);
        List<ServerPlayer> close = EventSupport.huntersNear(level, data.site, CLOSE);
        // Whoever did not get the boss's entrance gets a title instead.
        Set<UUID> shown = BossArrival.force(boss);
        for (ServerPlayer hunter : close) {
            if (!shown.contains(hunter.getUUID())) {
                EventSupport.title(hunter, Component.translatable("event.slrdungeons.social.raid.title")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), bossName(data));
            }
            hunter.sendSystemMessage(Component.translatable(
                "message.slrdungeons.social.raid.burden_hint", (int) BURDEN_RADIUS)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        ParticleBatch batch = ParticleBatch.to(level, close);
        Vec3 at = boss.position();
        batch.particles(ParticleTypes.REVERSE_PORTAL, true, at.x, at.y + 3.0, at.z, 120, 0.4, 3.0, 0.4, 0.02);
        batch.particles(ParticleTypes.SOUL_FIRE_FLAME, true, at.x, at.y + 0.2, at.z, 60, 3.0, 0.1, 3.0, 0.01);
        batch.send();

        level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
            "message.slrdungeons.social.raid.began",
            bossName(data), data.site.getX(), data.site.getZ(), near.size())
            .withStyle(ChatFormatting.DARK_PURPLE), false);
    }

    /** Set the health to suit the party, preserving the fraction of it that is left. */
    static void scale(LivingEntity boss, int participants) {
        AttributeInstance health = boss.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return;
        }
        // Example: at 700 of 1400 the share is 0.5; after rescaling to 1700, health is set to 850.
        // A maximum of 0 counts as full health.
        float share = boss.getMaxHealth() > 0.0F
            ? Math.min(1.0F, boss.getHealth() / boss.getMaxHealth()) : 1.0F;
        // Removed first, so re-scaling replaces the modifier rather than adding another.
        health.removeModifier(HEALTH_ID);
        health.addPermanentModifier(new AttributeModifier(HEALTH_ID,
            healthMultiplier(participants) - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        boss.setHealth(boss.getMaxHealth() * share);
    }

    private static void fightTick(ServerLevel level, RaidData data) {
        long now = level.getGameTime();
        Entity boss = data.boss == null ? null : level.getEntity(data.boss);
        boolean loaded = level.areEntitiesLoaded(ChunkPos.asLong(data.site));
        // A time ahead of the game clock cannot be trusted, e.g. after the time was set back.
        if (data.lastSeen > now) {
            data.lastSeen = now;
        }

        // The fight goes on while the boss lives, or while its chunk is not loaded to tell.
        if (boss != null && boss.isAlive() || !loaded) {
            // With no hunter within 96 blocks, the fight withdraws once ABANDON (3600 ticks) has
            // passed since one was last seen.
            if (EventSupport.anyHunterNear(level, data.site, PRESENCE)) {
                data.lastSeen = now;
            } else if (now - data.lastSeen > ABANDON) {
                end(level, data, "withdrew");
                return;
            }
            if (now - data.fightSince > FIGHT_LIMIT) {
                end(level, data, "withdrew");
                return;
            }
            if (boss instanceof LivingEntity living) {
                // Pulled back when it strays too far from the site.
                if (boss.distanceToSqr(Vec3.atCenterOf(data.site)) > LEASH * LEASH) {
                    boss.teleportTo(data.site.getX() + 0.5, data.site.getY(), data.site.getZ() + 0.5);
                }
                if (now % (POLL * 10L) == 0L) {
                    // A maximum under 1 is treated as 1, so the percentage never divides by zero.
                    int percent = Math.round(100.0F * living.getHealth() / Math.max(1.0F, living.getMaxHealth()));
                    for (ServerPlayer hunter : EventSupport.huntersNear(level, data.site, 64.0)) {
                        hunter.displayClientMessage(Component.translatable("message.slrdungeons.social.raid.status_bar",
                            bossName(data), percent, data.participants.size())
                            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
                    }
                }
            }
            return;
        }
        end(level, data, "withdrew");
    }

    // ------------------------------------------------------------------ Claims

    /** True iff the entity carries the raid boss tag. */
    private static boolean isRaidBoss(@Nullable Entity entity) {
        return entity instanceof Mob mob && mob.getTags().contains(RAID_TAG);
    }

    /**
     * Shares a raid boss's hit on a hunter with the other hunters within {@link #BURDEN_RADIUS}:
     * each of them, the struck one included, takes an equal part.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHunterHit(LivingDamageEvent.Pre event) {
        // LOWEST priority, so what gets shared is the amount left after other handlers have
        // adjusted it. The sharing flag stops the relayed hurt calls below from being shared again
        // if they come back through this handler.
        if (sharing
            || !(event.getEntity() instanceof ServerPlayer victim)
            || !isRaidBoss(event.getSource().getEntity())
            || !(victim.level() instanceof ServerLevel level)) {
            return;
        }
        float amount = event.getNewDamage();
        // The negated test also turns away NaN.
        if (!(amount > 0.0F)) {
            return;
        }
        List<ServerPlayer> others = new ArrayList<>();
        SlrPlayers.each(level, hunter -> {
            // Everyone but the struck hunter, and only living players who are neither spectating
            // nor creative.
            if (hunter != victim && hunter.isAlive()
                && !hunter.isSpectator() && !hunter.isCreative()
                && hunter.distanceToSqr(victim) <= BURDEN_RADIUS * BURDEN_RADIUS) {
                others.add(hunter);
            }
        });
        if (others.isEmpty()) {
            return;
        }

        float share = burdenShare(amount, others.size() + 1);
        // The struck hunter keeps only its own share. Each other hunter takes the same share as
        // magic damage with no attacker.
        event.setNewDamage(share);
        List<ServerPlayer> viewers = EventSupport.huntersNear(level, victim.blockPosition(), 32.0);
        ParticleBatch batch = ParticleBatch.to(level, viewers);
        // Cleared in finally, so an exception from hurt cannot leave the flag set and stop all
        // later sharing.
        sharing = true;
        try {
            for (ServerPlayer other : others) {
                other.hurt(level.damageSources().magic(), share);
                Vec3 from = victim.position().add(0.0, 1.0, 0.0);
                Vec3 step = other.position().add(0.0, 1.0, 0.0).subtract(from).scale(0.25);
                for (int i = 1; i <= 3; i++) {
                    Vec3 at = from.add(step.scale(i));
                    batch.particles(ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z, 2, 0.05, 0.05, 0.05, 0.0);
                }
            }
        } finally {
            sharing = false;
        }
        batch.send();
        // Told at most once every three seconds rather than on every strike.
        long now = level.getGameTime();
        // Added after the damage loop, so the victim is not hurt twice but is counted in the party
        // size shown.
        others.add(victim);
        for (ServerPlayer hunter : others) {
            Long told = BURDEN_TOLD.get(hunter.getUUID());
            // 60 ticks is three seconds. "now < told" re-arms the message after the game clock has
            // been set back.
            if (told == null || now - told >= 60 || now < told) {
                BURDEN_TOLD.put(hunter.getUUID(), now);
                hunter.displayClientMessage(Component.translatable("message.slrdungeons.social.raid.burden",
                    others.size()).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
        // Clearing keeps the map small. Afterwards a hunter may be told again within three
        // seconds.
        if (BURDEN_TOLD.size() > 128) {
            BURDEN_TOLD.clear();
        }
    }


    /** Game time each hunter was last told about the shared damage. See {@link #onHunterHit}. */
    private static final Map<UUID, Long> BURDEN_TOLD = new HashMap<>();

    /**
     * Credits damage dealt to the current raid boss to the hunter behind it, and scales the
     * boss's health as new participants join.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBossHurt(LivingDamageEvent.Post event) {
        LivingEntity boss = event.getEntity();
        if (!isRaidBoss(boss) || !(boss.level() instanceof ServerLevel level) || level.getServer() == null) {
            return;
        }
        RaidData data = RaidData.get(level.getServer());
        // Damage to a raid-tagged mob outside a fight, or from another raid, is never credited.
        if (data.phase != Phase.FIGHT
            || boss.getPersistentData().getLong(TAG_RAID_ID) != data.id) {
            return;
        }
        float dealt = event.getNewDamage();
        ServerPlayer hunter = GodDominion.creditedPlayer(event.getSource(), level.getServer());
        if (hunter != null && dealt > 0.0F) {
            // Already in this party, or still room.
            if (!data.participants.containsKey(hunter.getUUID()) && data.participants.size() >= PARTICIPANT_CAP) {
                return;
            }
            data.participants.merge(hunter.getUUID(), dealt, Float::sum);
            data.names.put(hunter.getUUID(), hunter.getGameProfile().getName());
            data.setDirty();
            // scaledFor only grows, so the boss is rescaled only when the party outgrows the count
            // it was last scaled for, and its health never scales down mid-fight.
            if (data.participants.size() > data.scaledFor) {
                data.scaledFor = data.participants.size();
                scale(boss, data.scaledFor);
            }
        }
    }

    /**
     * The dungeon of the raid boss that died, and the server tick it died on, so that the
     * death is not also counted as a clear of that dungeon.
     */
    private static String suppressDungeon = "";
    private static int suppressTick = -1;

    /** Marks the dying raid boss's dungeon, read through {@link #suppressesClear}. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeathEarly(LivingDeathEvent event) {
        // HIGHEST priority, so the mark is set before lower-priority handlers of the same death
        // run and can ask suppressesClear.
        if (isRaidBoss(event.getEntity()) && event.getEntity().getServer() != null
            && event.getEntity() instanceof DungeonMobEntity entity) {
            suppressDungeon = entity.definition().dungeonId();
            suppressTick = event.getEntity().getServer().getTickCount();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity boss = event.getEntity();
        // LOWEST priority with the cancel check: a death another handler cancelled is not paid.
        if (!event.isCanceled() && isRaidBoss(boss) && boss.level() instanceof ServerLevel level
            && level.getServer() != null) {
            RaidData data = RaidData.get(level.getServer());
            if (data.phase != Phase.FIGHT
                || boss.getPersistentData().getLong(TAG_RAID_ID) != data.id) {
                // A boss from another fight.
                return;
            }
            // The scaled maximum, so the reward threshold grows with the party.
            win(level, data, boss.getMaxHealth());
        }
    }

    /** Keeps a raid boss out of the world unless it belongs to the fight in progress. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity().getTags().contains(RAID_TAG)
            && event.getLevel().getServer() != null) {
            RaidData data = RaidData.get(event.getLevel().getServer());
            // The boss joins while the raid is still in WARNING (spawn() moves it to FIGHT after).
            if (data.phase == Phase.NONE
                || event.getEntity().getPersistentData().getLong(TAG_RAID_ID) != data.id) {
                // This keeps out a raid boss loaded back after its fight ended, or one carrying an
                // earlier raid's id. The id sits in the entity's persistent data, so it is saved
                // with the entity.
                event.setCanceled(true);
            }
        }
    }

    /**
     * Pays every participant who dealt at least {@link #REWARD_SHARE} of the boss's maximum
     * health, then closes the raid.
     */
    private static void win(ServerLevel level, RaidData data, float maxHealth) {
        MinecraftServer server = level.getServer();
        DungeonRank rank = EventSupport.rank(data.rank);
        Payout pay = payout(rank);
        // Example: a maximum of 1400 gives 7 damage. Below a maximum of 200, the threshold is 1.
        float threshold = (float) Math.max(1.0, maxHealth * REWARD_SHARE);

        String bossArg = "#" + CreatureRegistry.type(data.bossId).getDescriptionId();
        int paid = 0;
        List<ServerPlayer> online = new ArrayList<>();
        for (Map.Entry<UUID, Float> entry : data.participants.entrySet()) {
            // Participants under the threshold get nothing, including no leaderboard entry.
            if (entry.getValue() < threshold) {
                continue;
            }
            List<ItemStack> items = new ArrayList<>();
            ItemStack essence = EventSupport.stack("gate_essence", pay.essence());
            if (!essence.isEmpty()) {
                items.add(essence);
            }
            EventSupport.maybeAdd(items, level.getRandom(), pay.keyChance(), "golden_key", 1);
            EventSupport.maybeAdd(items, level.getRandom(), pay.stoneChance(), "awakening_stone", 1);
            // Delivered by UUID whether or not the hunter is online. Only online hunters get the
            // quest signal and the news.
            Deliveries.deliver(server, entry.getKey(), new Deliveries.Parcel(
                pay.points(), items, TITLE_RAIDER, "message.slrdungeons.social.raid.reward",
                List.of(bossArg, String.valueOf(pay.points()))));
            String name = data.names.getOrDefault(entry.getKey(), "?");
            Leaderboards.raidWon(server, entry.getKey(), name);
            ServerPlayer hunter = server.getPlayerList().getPlayer(entry.getKey());
            if (hunter != null) {
                online.add(hunter);
                QuestSignals.emit(hunter, "raid_won", data.bossId);
                // Only a God's death makes the news.
                if (rank == DungeonRank.GOD) {
                    NewsFeed.godSlain(hunter, data.bossId, data.dungeonId, rank);
                }
            }
            paid++;
        }

        // Everyone near the site gets the title; the subtitle says whether they were paid.
        List<ServerPlayer> close = EventSupport.huntersNear(level, data.site, CLOSE);
        for (ServerPlayer hunter : close) {
            EventSupport.title(hunter, Component.translatable("event.slrdungeons.social.raid.won.title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.translatable(online.contains(hunter)
                    ? "event.slrdungeons.social.raid.won.subtitle"
                    : "event.slrdungeons.social.raid.won.unpaid")
                    .withStyle(ChatFormatting.YELLOW));
        }
        ParticleBatch batch = ParticleBatch.to(level, close);
        Vec3 at = Vec3.atCenterOf(data.site);
        batch.particles(ParticleTypes.TOTEM_OF_UNDYING, true, at.x, at.y + 1.5, at.z, 150, 2.0, 2.0, 2.0, 0.4);
        batch.send();
        level.playSound(null, data.site, ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 2.0F, 1.0F);

        server.getPlayerList().broadcastSystemMessage(Component.translatable(
            "message.slrdungeons.social.raid.won",
            bossName(data), data.site.getX(), data.site.getZ(), paid)
            .withStyle(ChatFormatting.GOLD), false);
        SlrLog.debug("raids: {} fell, {} participant(s), {} paid",
            data.bossId, data.participants.size(), paid);
        // A win closes silently; the reward message already told the party.
        end(level, data, null);
    }

    /**
     * @param reason The i18n suffix of the reason or {@code null} for a silent close (a win,
     *               whose answer is the reward).
     */
    private static void end(ServerLevel level, RaidData data, @Nullable String reason) {
        MinecraftServer server = level.getServer();
        if (reason != null) {
            server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.slrdungeons.social.raid." + reason,
                bossName(data), data.site.getX(), data.site.getZ())
                .withStyle(ChatFormatting.GRAY), false);
        }
        if (data.boss != null) {
            Entity boss = level.getEntity(data.boss);
            // A boss in an unloaded chunk is not found here and is not discarded. When its chunk
            // loads again, onJoin refuses it because the phase is no longer FIGHT.
            if (boss != null && boss.isAlive()) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    boss.getX(), boss.getY() + 1.0, boss.getZ(), 40, 0.5, 1.0, 0.5, 0.05);
                boss.discard();
            }
        }
        // Read again, so the next raid follows the current setting.
        int minutes = SlrGameRules.count(level, SlrGameRules.RAID_MINUTES, DEFAULT_MINUTES);
        data.phase = Phase.NONE;
        // nextAt is the next arrival target, so the next raid is called one interval minus the
        // warning after this end.
        data.nextAt = minutes > 0 ? level.getGameTime() + minutes * 60L * 20L : 0L;
        data.boss = null;
        data.participants.clear();
        data.names.clear();
        data.postpones = 0;
        data.forced = false;
        data.setDirty();
    }

    // ------------------------------------------------------------------ Commands

    /** The {@code raid} status command. */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("raid").executes(ctx -> {
            for (var line : describe(ctx.getSource().getServer())) {
                ctx.getSource().sendSuccess(() -> line, false);
            }
            return 1;
        });
    }

    /** The raid status, as chat lines. */
    public static List<Component> describe(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        RaidData data = RaidData.get(server);
        long now = overworld.getGameTime();
        List<Component> lines = new ArrayList<>();
        if (!SlrGameRules.enabled(overworld, SlrGameRules.RAIDS, true)) {
            lines.add(Component.translatable("message.slrdungeons.social.raid.status.off")
                .withStyle(ChatFormatting.GRAY));
            return lines;
        }
        switch (data.phase) {
            case NONE -> {
                if (data.nextAt <= 0L) {
                    lines.add(Component.translatable("message.slrdungeons.social.raid.status.no_clock").withStyle(ChatFormatting.GRAY));
                } else {
                    // Both figures round up to whole minutes. The second is the time until the
                    // raid is called, WARNING_TICKS before arrival.
                    long minutes = Math.max(0L, (data.nextAt - now + 1199L) / 1200L);
                    lines.add(Component.translatable("message.slrdungeons.social.raid.status.next",
                        minutes, Math.max(0L, (data.nextAt - WARNING_TICKS - now + 1199L) / 1200L))
                        .withStyle(ChatFormatting.DARK_PURPLE));
                }
                lines.add(Component.translatable("message.slrdungeons.social.raid.status.rules",
                    MIN_HUNTERS, QUALIFYING_LEVEL, (int) RANGE).withStyle(ChatFormatting.GRAY));
            }
            case WARNING -> lines.add(Component.translatable("message.slrdungeons.social.raid.status.warning",
                bossName(data), data.site.getX(), data.site.getZ(),
                Math.max(0L, (data.startsAt - now) / 20L), MIN_HUNTERS)
                .withStyle(ChatFormatting.DARK_PURPLE));
            case FIGHT -> {
                Entity boss = data.boss == null ? null : overworld.getEntity(data.boss);
                // -1 when the boss entity is not loaded, shown as "?".
                int percent = boss instanceof LivingEntity living
                    ? Math.round(100.0F * living.getHealth() / Math.max(1.0F, living.getMaxHealth())) : -1;
                lines.add(Component.translatable("message.slrdungeons.social.raid.status.fight",
                    bossName(data), data.site.getX(), data.site.getZ(),
                    percent < 0 ? "?" : percent + "%", data.participants.size())
                    .withStyle(ChatFormatting.DARK_PURPLE));
            }
        }
        return lines;
    }

    /**
     * Start a raid now, optionally forced so that it needs no group, or stop the running one.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> devCommand() {
        return Commands.literal("raid")
            .then(Commands.literal("start")
                .executes(ctx -> devStart(ctx, 60, false))
                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                    .executes(ctx -> devStart(ctx, IntegerArgumentType.getInteger(ctx, "seconds"), false))
                    .then(Commands.literal("force")
                        .executes(ctx -> devStart(ctx, IntegerArgumentType.getInteger(ctx, "seconds"), true)))))
            .then(Commands.literal("stop").executes(ctx -> {
                MinecraftServer server = ctx.getSource().getServer();
                RaidData data = RaidData.get(server);
                if (data.phase == Phase.NONE) {
                    ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.dev.social.raid.none"));
                    return 0;
                }
                // Stopping uses the withdrawal message and removes a loaded boss.
                end(server.overworld(), data, "withdrew");
                ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.dev.social.raid.stopped"), true);
                return 1;
            }));
    }

    private static int devStart(CommandContext<CommandSourceStack> ctx, int seconds, boolean force)
        throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // 20L makes the product a long before it is passed on.
        Start start = begin(player, seconds * 20L, force);
        if (start.started()) {
            ctx.getSource().sendSuccess(start::message, true);
            return 1;
        }
        ctx.getSource().sendFailure(start.message());
        return 0;
    }

    // ------------------------------------------------------------------ Members

    enum Phase { NONE, WARNING, FIGHT }


    // ------------------------------------------------------------------ Persistence

    /** Phase, site and contributions in one saved record. */
    static final class RaidData extends SavedData {
        private static final String NAME = "slrdungeons_raid";

        Phase phase = Phase.NONE;
        /** Id of the last raid called. */
        long nextId;
        /**
         * Id of the current raid, matched against the boss's persistent data.
         */
        long id;
        /** Game time the clock aims the next raid at, or 0 while the clock is off. */
        long nextAt;
        String bossId = "";
        String dungeonId = "";
        String rank = "National";
        BlockPos site = BlockPos.ZERO;
        int spawnLevel;
        long startsAt;
        boolean reminded;
        int postpones;
        boolean forced;
        long fightSince;
        /**
         * lastSeen is neither saved nor loaded, so after a restart it starts far ahead of the game
         * clock. fightTick then pulls it back to the current time, which restarts the abandonment
         * count from the first poll after loading.
         */
        long lastSeen = Long.MAX_VALUE / 2;
        int scaledFor;
        UUID boss;
        /** How much each hunter has dealt. */
        final Map<UUID, Float> participants = new LinkedHashMap<>();
        /**
         * Names are saved inside participant entries, so a name survives a restart only together
         * with its participant.
         */
        final Map<UUID, String> names = new HashMap<>();

        static RaidData get(MinecraftServer server) {
            // Created empty the first time it is asked for.
            return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(RaidData::new, RaidData::load), NAME);
        }

        private static RaidData load(CompoundTag tag, HolderLookup.Provider registries) {
            RaidData data = new RaidData();
            try {
                // A phase name that matches no constant falls back to NONE.
                data.phase = Phase.valueOf(tag.getString("phase"));
            } catch (IllegalArgumentException unknown) {
                data.phase = Phase.NONE;
            }
            data.nextId = tag.getLong("next_id");
            data.id = tag.getLong("id");
            data.nextAt = tag.getLong("next_at");
            data.bossId = tag.getString("boss_id");
            data.dungeonId = tag.getString("dungeon");
            data.rank = tag.getString("rank");
            data.site = BlockPos.of(tag.getLong("site"));
            data.spawnLevel = tag.getInt("level");
            data.startsAt = tag.getLong("starts_at");
            data.reminded = tag.getBoolean("reminded");
            data.postpones = tag.getInt("postpones");
            data.forced = tag.getBoolean("forced");
            data.fightSince = tag.getLong("fight_since");
            data.scaledFor = tag.getInt("scaled_for");
            if (tag.hasUUID("boss")) {
                data.boss = tag.getUUID("boss");
            }
            ListTag list = tag.getList("participants", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // Entries without an id are dropped.
                if (entry.hasUUID("id")) {
                    data.participants.put(entry.getUUID("id"), entry.getFloat("dealt"));
                    data.names.put(entry.getUUID("id"), entry.getString("name"));
                }
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putString("phase", phase.name());
            tag.putLong("next_id", nextId);
            tag.putLong("id", id);
            tag.putLong("next_at", nextAt);
            tag.putString("boss_id", bossId);
            tag.putString("dungeon", dungeonId);
            tag.putString("rank", rank);
            tag.putLong("site", site.asLong());
            tag.putInt("level", spawnLevel);
            tag.putLong("starts_at", startsAt);
            tag.putBoolean("reminded", reminded);
            tag.putInt("postpones", postpones);
            tag.putBoolean("forced", forced);
            tag.putLong("fight_since", fightSince);
            tag.putInt("scaled_for", scaledFor);
            if (boss != null) {
                tag.putUUID("boss", boss);
            }
            ListTag list = new ListTag();
            // participants is a LinkedHashMap, so first-hit order is written to the list and
            // restored on load.
            for (Map.Entry<UUID, Float> entry : participants.entrySet()) {
                CompoundTag stored = new CompoundTag();
                stored.putUUID("id", entry.getKey());
                stored.putFloat("dealt", entry.getValue());
                stored.putString("name", names.getOrDefault(entry.getKey(), ""));
                list.add(stored);
            }
            tag.put("participants", list);
            return tag;
        }
    }
}
