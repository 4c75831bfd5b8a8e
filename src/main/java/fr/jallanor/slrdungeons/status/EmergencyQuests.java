package fr.jallanor.slrdungeons.status;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.army.GrandMarshal;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.combat.fx.SystemFx;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchSummons;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.exam.ArenaSupport;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.progress.HunterKillXp;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EventSupport;
import fr.jallanor.slrdungeons.world.event.HwangDongsoo;
import fr.jallanor.slrdungeons.world.event.Invasions;
import fr.jallanor.slrdungeons.world.event.RedMoon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;
import net.solocraft.util.UrgentQuestManager;

/**
 * The System's Emergency Quest: a task posted to a single hunter, with a
 * deadline shown on a boss bar. Meeting it pays Story Points and items;
 * letting it lapse or refusing it brings a penalty.
 *
 * Detection is a server player tick poll, once a second. The live quest is
 * kept in memory only; the next due time and the count of quests met live in
 * {@code PlayerPersisted}. Logging out ends the live quest, see {@link #onLogout}.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class EmergencyQuests {

    private EmergencyQuests() {
    }

    /** Entity tag on the mobs of an emergency pack and the Hunt target. */
    public static final String TAG = "slrdungeons_emergency";

    /** Persistent-data key holding the UUID of the hunter a quest creature was spawned for. */
    private static final String TAG_FOR = "slrdungeons_emergency_for";

    // Per-hunter record, in PlayerPersisted: the next due time and the number of
    // quests met.
    static final String TAG_NEXT = "slrdungeons_emergency_next";
    static final String TAG_MET = "slrdungeons_emergency_met";

    /** Hunter title granted once TITLE_AT quests have been met. */
    public static final String TITLE = "chosen_of_the_system";
    public static final int TITLE_AT = 10;

    /**
     * In ticks: one poll a second.
     */
    private static final int POLL = 20;
    private static final long FIRST = 12_000L;   // ten minutes of play before the first job
    private static final long RETRY = 1_200L;    // busy? Try again in a minute
    static final long BRIEFING = 200L;           // the countdown popup, then the clock
    private static final long WAVE_EVERY = 500L; // 25 s between packs
    private static final int PENALTY_TICKS = 6_000; // Weakness/Slowness/Mining Fatigue: 5 min

    /**
     * Distance band, in blocks, for placing a pack.
     */
    private static final int PACK_NEAR = 12;
    private static final int PACK_FAR = 22;

    // Distance band for placing the Hunt target.
    private static final int TARGET_NEAR = 30;
    private static final int TARGET_FAR = 45;
    /** Cap on quest creatures within NEAR blocks of the hunter when a pack is sent. */
    private static final int ALIVE_NEAR = 6;
    /**
     * Compared squared, so 1 600 against distanceToSqr.
     */
    private static final double NEAR = 40.0;

    public enum Kind {
        /**
         * Durations in ticks: 6 minutes, 3 minutes and 5 minutes.
         */
        EXTERMINATE("exterminate", 7_200L),
        SURVIVE("survive", 3_600L),
        HUNT("hunt", 6_000L);

        private final String id;
        private final long ticks;

        Kind(String id, long ticks) {
            this.id = id;
            this.ticks = ticks;
        }

        public String id() {
            return id;
        }

        public long ticks() {
            return ticks;
        }

        @Nullable
        public static Kind of(String id) {
            for (Kind kind : values()) {
                if (kind.id.equalsIgnoreCase(id)) {
                    return kind;
                }
            }
            return null;
        }
    }

    /** A live quest. Lives in {@link #ACTIVE}, never serialized. */
    static final class Active {
        final Kind kind;
        final UUID hunter;
        final long opened;
        /**
         * startsAt and endsAt are not final so the dev hooks can move them.
         */
        long startsAt;
        long endsAt;
        /** Exterminate kills. */
        int count;
        final int needed;
        /** Quest creatures (packs and the Hunt target): discarded when the quest ends. */
        final Set<UUID> creatures = new HashSet<>();
        /** The Hunt target. */
        @Nullable
        UUID target;
        long nextWave;
        final ServerBossEvent bar;
        boolean begun;
        /**
         * Dimension the quest was opened in: the sweep of the creatures still
         * standing must search the level where they live, not the one the hunter
         * happens to be in at the end.
         */
        @Nullable
        ResourceKey<Level> home;

        Active(Kind kind, UUID hunter, long now, int needed) {
            this.kind = kind;
            this.hunter = hunter;
            this.opened = now;
            this.startsAt = now + BRIEFING;
            this.endsAt = startsAt + kind.ticks();
            this.needed = needed;
            this.nextWave = startsAt;
            this.bar = new ServerBossEvent(Component.translatable("event.slrdungeons.emergency.bar.briefing"),
                    BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
        }
    }

    /**
     * At most one live quest per hunter, keyed by UUID.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();

    /** Diagnostic left behind by the last failed Hunt target placement. */
    static String lastRefusal = "";

    /** The rank as a 1..6 step: the quests and their rewards climb with it. */
    static int step(DungeonRank rank) {
        // Ranks whose numeric value falls outside 1..6 are pulled to the nearest end.
        return Mth.clamp(rank.numeric(), 1, 6);
    }

    /** Kills demanded by an Exterminate quest at that rank. */
    public static int needed(DungeonRank rank) {
        // Kills demanded: step 1 gives 11, step 4 gives 20, step 6 would give 26 but is capped at
        // 25.
        return Math.min(25, 8 + 3 * step(rank));
    }

    /** Story Points granted for a quest met. */
    public static int points(DungeonRank rank, Kind kind) {
        // Story Points: step 3 gives 180, and a Hunt gives 270. The integer halving rounds down.
        int base = 60 * step(rank);
        return kind == Kind.HUNT ? base * 3 / 2 : base;
    }

    public static boolean active(@Nullable Player player) {
        return player != null && ACTIVE.containsKey(player.getUUID());
    }

    @Nullable
    public static Kind kindOf(Player player) {
        Active quest = ACTIVE.get(player.getUUID());
        return quest == null ? null : quest.kind;
    }

    /** Exterminate kills so far. */
    public static int count(Player player) {
        Active quest = ACTIVE.get(player.getUUID());
        return quest == null ? 0 : quest.count;
    }

    /** Lifetime count of quests met. */
    public static int met(Player player) {
        return persisted(player).getInt(TAG_MET);
    }

    /** The Hunt target, if this hunter has one standing in the quest's dimension. */
    @Nullable
    public static Mob target(ServerPlayer hunter) {
        Active quest = ACTIVE.get(hunter.getUUID());
        if (quest == null || quest.target == null) {
            return null;
        }
        // This looks in the quest's home dimension. An unloaded entity or a non-Mob gives null.
        return home(hunter, quest).getEntity(quest.target) instanceof Mob mob ? mob : null;
    }

    /** The quest's own dimension, falling back to the hunter's. */
    private static ServerLevel home(ServerPlayer hunter, Active quest) {
        // This falls back to the hunter's level when home is unset or that level is not loaded on
        // the server.
        ServerLevel level = quest.home == null ? null : hunter.server.getLevel(quest.home);
        return level != null ? level : hunter.serverLevel();
    }

    /** Last targeting refusal. */
    public static String lastRefusal() {
        return lastRefusal;
    }

    /**
     * Why this hunter may not take a quest right now, or null when they may.
     * One reason back, not a boolean.
     */
    @Nullable
    static String refusal(ServerPlayer hunter) {
        ServerLevel level = hunter.serverLevel();
        if (!SlrGameRules.enabled(level, SlrGameRules.EMERGENCY_QUESTS, true)) {
            return "off";
        }
        if (active(hunter)) {
            return "already";
        }
        // A dead, creative, spectating or sleeping hunter gets "unable".
        if (!hunter.isAlive() || hunter.isCreative() || hunter.isSpectator() || hunter.isSleeping()) {
            return "unable";
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return "peaceful";
        }
        // Already caught up in another event or encounter.
        if (ArenaSupport.busy(hunter) || RedMoon.active(level)
                || HwangDongsoo.active(hunter) || GrandMarshal.active(hunter)
                || MonarchSummons.underway(level) || JejuHandler.onIsland(level, hunter.blockPosition())) {
            return "busy";
        }
        // An urgent quest from SoloCraft is already running.
        if (UrgentQuestManager.hasActiveQuest(hunter)) {
            return "busy";
        }
        return null;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter) || !SlrPoll.due(hunter, POLL)) {
            return;
        }
        long now = hunter.serverLevel().getGameTime();
        Active active = ACTIVE.get(hunter.getUUID());
        if (active != null) {
            tick(hunter, active, now);
            return;
        }
        CompoundTag data = persisted(hunter);
        // A hunter seen for the first time gets a due time FIRST ticks out, and nothing is posted
        // on this poll.
        if (!data.contains(TAG_NEXT)) {
            data.putLong(TAG_NEXT, now + FIRST);
            return;
        }
        if (now < data.getLong(TAG_NEXT)) {
            return;
        }
        // Due: post a job, or push the due time out a beat and retry.
        if (refusal(hunter) != null || start(hunter, pick(hunter), null, false) == null) {
            data.putLong(TAG_NEXT, now + RETRY);
        }
    }

    // ---- Opening -------------------------------------------------------------

    /**
     * The next kind to hand out. Survive and Hunt are only handed out in the
     * Overworld outside dungeons; elsewhere it is always Exterminate.
     */
    static Kind pick(ServerPlayer hunter) {
        if (SlrWorlds.inADungeon(hunter) || hunter.level().dimension() != Level.OVERWORLD) {
            return Kind.EXTERMINATE;
        }
        int roll = hunter.getRandom().nextInt(10);
        // 0–3 gives Exterminate (40 %), 4–6 Survive (30 %), 7–9 Hunt (30 %).
        return roll < 4 ? Kind.EXTERMINATE : roll < 7 ? Kind.SURVIVE : Kind.HUNT;
    }

    /**
     * Open a quest now: refusal test, filter, system popup, countdown, title,
     * bar and the summons. For the Hunt kind the target's spot may be given.
     *
     * @return the task line, or null when the quest came to nothing
     */
    @Nullable
    public static Component start(ServerPlayer hunter, Kind kind, @Nullable BlockPos site, boolean ignoreRefusal) {
        // && binds tighter than ||, so ignoreRefusal skips only the refusal test. A hunter who
        // already has a live quest is always turned away, even from the dev command.
        if (!ignoreRefusal && refusal(hunter) != null || active(hunter)) {
            return null;
        }
        // Survive and Hunt are turned down in dungeons and outside the Overworld, unless refusals
        // are ignored.
        if (!ignoreRefusal && kind != Kind.EXTERMINATE && (SlrWorlds.inADungeon(hunter) || hunter.level().dimension() != Level.OVERWORLD)) {
            return null;
        }
        ServerLevel level = hunter.serverLevel();
        long now = level.getGameTime();
        DungeonRank rank = SoloCraftCompat.getHunterRank(hunter).orElse(DungeonRank.E);
        // needed is 0 for Survive and Hunt; only Exterminate counts kills.
        Active quest = new Active(kind, hunter.getUUID(), now, kind == Kind.EXTERMINATE ? needed(rank) : 0);
        quest.home = level.dimension();
        // The target is placed before the quest is registered. A failed placement leaves nothing
        // in ACTIVE, no bar and no popup, and the reason is kept in lastRefusal.
        if (kind == Kind.HUNT && !placeTarget(level, hunter, quest, site)) {
            return null;
        }
        ACTIVE.put(hunter.getUUID(), quest);
        quest.bar.addPlayer(hunter);
        Component task = task(quest);
        // The warning popup doubles as the briefing countdown.
        SystemPopups.countdown(hunter, SystemPopups.Kind.WARNING,
                Component.translatable("status.slrdungeons.popup.emergency"), task, (int) (BRIEFING / 20));
        EventSupport.title(hunter,
                Component.translatable("event.slrdungeons.emergency.title").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                task.copy().withStyle(ChatFormatting.WHITE));
        hunter.sendSystemMessage(SystemAuthority.say(hunter, Component.translatable("message.slrdungeons.emergency.opened",
                task, ArenaSupport.clock(kind.ticks() / 20), refuseButton()), ChatFormatting.AQUA));
        hunter.playNotifySound(ModSounds.FX_SYSTEM_ALERT.get(), SoundSource.MASTER, 1.0F, 1.0F);
        ParticleBatch fx = CombatFx.audience(level, hunter.position());
        if (fx != null) {
            SystemFx.window(fx, hunter.position(), SystemFx.BLUE, hunter.getRandom());
            fx.send();
        }
        SlrLog.debug("emergency: {} opened for {}", kind.id(), hunter.getGameProfile().getName());
        return task;
    }

    /** The refusal button of the opening chat card. */
    private static Component refuseButton() {
        return Component.translatable("message.slrdungeons.emergency.refuse")
                .withStyle(c -> c.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/slrdungeons emergency refuse"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("message.slrdungeons.emergency.refuse.hover"))));
    }

    /** The task line of a quest (popup, title and chat). */
    static Component task(Active quest) {
        return switch (quest.kind) {
            case EXTERMINATE -> Component.translatable("event.slrdungeons.emergency.task.exterminate", quest.needed);
            case SURVIVE -> Component.translatable("event.slrdungeons.emergency.task.survive");
            case HUNT -> Component.translatable("event.slrdungeons.emergency.task.hunt");
        };
    }

    // ---- The run -------------------------------------------------------------

    private static void tick(ServerPlayer hunter, Active quest, long now) {
        ServerLevel level = hunter.serverLevel();
        // Nothing runs while the hunter is dead, and the deadline is not moved. onDeath has
        // already failed the quest by then.
        if (!hunter.isAlive()) {
            return;
        }
        // Survive and Hunt are bound to the Overworld: leaving it fails the quest.
        if (quest.kind != Kind.EXTERMINATE && level.dimension() != Level.OVERWORLD) {
            fail(hunter, quest, "fled", true);
            return;
        }
        if (now < quest.startsAt) {
            // The bar fills over the briefing. 100 ticks after opening it is at 0.5.
            quest.bar.setProgress(Mth.clamp((now - quest.opened) / (float) BRIEFING, 0.0F, 1.0F));
            return;
        }
        if (!quest.begun) {
            quest.begun = true;
            hunter.playNotifySound(ModSounds.FX_HORN.get(), SoundSource.HOSTILE, 0.7F, 1.15F);
            ParticleBatch fx = CombatFx.audience(level, hunter.position());
            if (fx != null) {
                SystemFx.ring(fx, hunter.position(), 5.0, SystemFx.BLUE, 30);
                CombatFx.shockwave(fx, hunter.position(), 5.5);
                fx.send();
            }
        }
        // Lookups use the quest's home level, and getEntity finds only loaded entities. A
        // creature in an unloaded chunk therefore leaves the set for good. Sweeps then miss it,
        // and onJoin refuses it when it is loaded back from disk.
        ServerLevel homeLevel = home(hunter, quest);
        quest.creatures.removeIf(id -> !(homeLevel.getEntity(id) instanceof Mob mob) || !mob.isAlive());
        switch (quest.kind) {
            case EXTERMINATE -> {
                // Success is tested before the deadline below, so a count reached on the last poll
                // still wins.
                if (quest.count >= quest.needed) {
                    succeed(hunter, quest);
                    return;
                }
                // Packs are only sent in the Overworld, outside dungeons.
                if (!SlrWorlds.inADungeon(hunter) && level.dimension() == Level.OVERWORLD && now >= quest.nextWave) {
                    pack(level, hunter, quest, 2);
                    quest.nextWave = now + WAVE_EVERY;
                }
            }
            case SURVIVE -> {
                if (now >= quest.endsAt) {
                    succeed(hunter, quest);
                    return;
                }
                if (now >= quest.nextWave) {
                    // The pack size grows with rank: step 1 gives 2, step 6 gives 5, before the
                    // near cap.
                    pack(level, hunter, quest, 2 + step(SoloCraftCompat.getHunterRank(hunter).orElse(DungeonRank.E)) / 2);
                    quest.nextWave = now + WAVE_EVERY;
                }
            }
            case HUNT -> {
                Mob target = target(hunter);
                // A missing target, whether killed by someone else, unloaded, discarded or not a
                // Mob, ends the quest through end rather than fail: no reward, no penalty.
                if (target == null) {
                    end(hunter, quest);
                    hunter.sendSystemMessage(SystemAuthority.say(hunter,
                            Component.translatable("message.slrdungeons.emergency.lost_sight"), ChatFormatting.GRAY));
                    return;
                }
                // 576 is 24 squared. A target with no target of its own only turns on the hunter
                // within 24 blocks.
                if (target.getTarget() == null && target.distanceToSqr(hunter) < 576.0) {
                    target.setTarget(hunter);
                }
                // A beam over the target, shown to the hunter only, so it can be found.
                ParticleBatch fx = ParticleBatch.to(level, hunter);
                SystemFx.pillar(fx, target.position().add(0, target.getBbHeight(), 0), 26.0, SystemFx.RED, 16, hunter.getRandom());
                // Polls come about every 20 ticks, so the ring shows on roughly every other poll.
                if ((now / 20) % 2 == 0) {
                    SystemFx.ring(fx, target.position(), 1.6, SystemFx.RED, 24);
                }
                fx.send();
            }
        }
        // Survive has already succeeded at this point if its time is up. Only Exterminate and Hunt
        // can reach the timeout.
        if (now >= quest.endsAt) {
            fail(hunter, quest, "timeout", true);
            return;
        }
        updateBar(hunter, quest, now);
    }

    private static void updateBar(ServerPlayer hunter, Active quest, long now) {
        // The clock is given in whole seconds and never negative.
        String clock = ArenaSupport.clock(Math.max(0, quest.endsAt - now) / 20);
        // left is the fraction of the run still to go. A Survive quest (3 600 ticks) with 900 left
        // gives 0.25, and its bar shows 0.75.
        float left = Mth.clamp((quest.endsAt - now) / (float) quest.kind.ticks(), 0.0F, 1.0F);
        switch (quest.kind) {
            case EXTERMINATE -> {
                quest.bar.setName(Component.translatable("event.slrdungeons.emergency.bar.exterminate",
                        quest.count, quest.needed, clock));
                // max(1, …) keeps a zero needed from dividing by zero.
                quest.bar.setProgress(Mth.clamp(quest.count / (float) Math.max(1, quest.needed), 0.0F, 1.0F));
            }
            case SURVIVE -> {
                quest.bar.setName(Component.translatable("event.slrdungeons.emergency.bar.survive", clock));
                quest.bar.setProgress(1.0F - left);
            }
            case HUNT -> {
                Mob target = target(hunter);
                int metres = target == null ? 0 : (int) Math.round(Math.sqrt(target.distanceToSqr(hunter)));
                quest.bar.setName(Component.translatable("event.slrdungeons.emergency.bar.hunt", metres, clock));
                quest.bar.setProgress(left);
            }
        }
    }

    /**
     * A pack of creatures from a dungeon picked for the hunter, sent at the
     * hunter; it shrinks by the quest creatures already near them.
     */
    private static void pack(ServerLevel level, ServerPlayer hunter, Active quest, int size) {
        // Entities not loaded come back null and are not counted.
        int near = (int) quest.creatures.stream().map(level::getEntity)
                .filter(e -> e != null && e.distanceToSqr(hunter) < NEAR * NEAR).count();
        // Quest creatures within NEAR blocks cap the pack. With 5 already near, a pack of 4
        // shrinks to 1; with 6 or more near, none is sent.
        size = Math.min(size, ALIVE_NEAR - near);
        if (size <= 0) {
            return;
        }
        DungeonEntry dungeon = Invasions.pickDungeon(level, List.of(hunter));
        if (dungeon == null || dungeon.creatureIds().isEmpty()) {
            return;
        }
        BlockPos site = EventSupport.openGround(level, hunter.blockPosition(), PACK_NEAR, PACK_FAR, 10);
        if (site == null) {
            return;
        }
        // The hunter's level is clamped into the dungeon's level range.
        int spawnLevel = Mth.clamp(GateSeeding.hunterLevel(hunter), dungeon.minLevel(), dungeon.maxLevel());
        for (int i = 0; i < size; i++) {
            // A creature is drawn for each spawn, so repeats are possible.
            String creature = dungeon.creatureIds().get(level.getRandom().nextInt(dungeon.creatureIds().size()));
            Mob mob = EventSupport.spawnCreature(level, creature, site, 3.0, spawnLevel,
                    DungeonMobLevelAdapter.MobRole.NORMAL, m -> mark(m, quest));
            if (mob != null) {
                // Only mobs that actually spawned are recorded and set on the hunter. Packs come
                // only in the Overworld, so home follows them there from a quest opened elsewhere.
                quest.home = level.dimension();
                quest.creatures.add(mob.getUUID());
                mob.setTarget(hunter);
            }
        }
        ParticleBatch fx = CombatFx.audience(level, Vec3.atBottomCenterOf(site));
        if (fx != null) {
            SystemFx.gate(fx, Vec3.atBottomCenterOf(site), SystemFx.INDIGO, level.getRandom());
            fx.send();
        }
        level.playSound(null, site, ModSounds.FX_TELEPORT.get(), SoundSource.HOSTILE, 0.6F, 0.9F);
    }

    /** The Hunt target: one elite creature of a picked dungeon, three levels above the hunter within the dungeon's range. */
    private static boolean placeTarget(ServerLevel level, ServerPlayer hunter, Active quest, @Nullable BlockPos forced) {
        DungeonEntry dungeon = Invasions.pickDungeon(level, List.of(hunter));
        if (dungeon == null || dungeon.creatureIds().isEmpty()) {
            lastRefusal = "no dungeon";
            return false;
        }
        // A forced site is used as given, with no open-ground search.
        BlockPos site = forced != null ? forced : EventSupport.openGround(level, hunter.blockPosition(), TARGET_NEAR, TARGET_FAR, 16);
        if (site == null) {
            lastRefusal = "no ground";
            return false;
        }
        // Three levels above the hunter, then clamped to the dungeon's range. The +3 can be lost
        // at the top of the range.
        int spawnLevel = Mth.clamp(GateSeeding.hunterLevel(hunter) + 3, dungeon.minLevel(), dungeon.maxLevel());
        String creature = dungeon.creatureIds().get(level.getRandom().nextInt(dungeon.creatureIds().size()));
        Mob mob = EventSupport.spawnCreature(level, creature, site, forced != null ? -1.0 : 1.5, spawnLevel,
                DungeonMobLevelAdapter.MobRole.ELITE, m -> mark(m, quest));
        if (mob == null) {
            // Probe the spot with a throwaway mob to tell why the spawn failed.
            String why = "";
            // The probe is created but never added to the level. A RuntimeException from looking
            // up or creating the type goes into the diagnostic instead of escaping.
            try {
                Mob probe = CreatureRegistry.mobType(creature).get().create(level);
                if (probe != null) {
                    probe.moveTo(site.getX() + 0.5, site.getY(), site.getZ() + 0.5, 0.0F, 0.0F);
                    why = level.noCollision(probe, probe.getBoundingBox())
                            ? " (no collision: the join was refused)"
                            : " (it collides with " + level.getBlockState(site) + " / box " + probe.getBoundingBox() + ")";
                    probe.discard();
                }
            } catch (RuntimeException e) {
                why = " (" + e + ")";
            }
            lastRefusal = creature + " could not be placed at " + site.toShortString() + why;
            return false;
        }
        // Glowing lasts 6 000 + 200 + 200 = 6 400 ticks. That outlasts the briefing plus the whole
        // Hunt window.
        mob.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                (int) Kind.HUNT.ticks() + (int) BRIEFING + 200, 0, false, false));
        // The target is also a quest creature, so it is swept at the end and passes onJoin while
        // the quest is live.
        quest.creatures.add(mob.getUUID());
        quest.target = mob.getUUID();
        ParticleBatch fx = CombatFx.audience(level, mob.position());
        if (fx != null) {
            SystemFx.gate(fx, mob.position(), SystemFx.RED, level.getRandom());
            SystemFx.pillar(fx, mob.position(), 18.0, SystemFx.RED, 14, level.getRandom());
            fx.send();
        }
        level.playSound(null, mob.blockPosition(), ModSounds.FX_DARK_RISE.get(), SoundSource.HOSTILE, 0.8F, 1.1F);
        hunter.sendSystemMessage(SystemAuthority.say(hunter, Component.translatable("message.slrdungeons.emergency.target",
                mob.getType().getDescription(), (int) Math.round(Math.sqrt(mob.distanceToSqr(hunter))),
                EventSupport.heading(hunter.blockPosition(), mob.blockPosition())), ChatFormatting.AQUA));
        return true;
    }

    private static void mark(Mob mob, Active quest) {
        mob.addTag(TAG);
        // The owner's UUID lets onJoin find the quest this creature belongs to after a reload.
        mob.getPersistentData().putUUID(TAG_FOR, quest.hunter);
    }

    // ---- Ending --------------------------------------------------------------

    private static void sweep(ServerLevel level, Active quest) {
        // Only creatures loaded in the given level are discarded. The rest are dropped from the
        // set anyway, and onJoin refuses them later.
        for (UUID id : quest.creatures) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                ParticleBatch fx = CombatFx.audience(level, entity.position());
                if (fx != null) {
                    SystemFx.burst(fx, entity.position().add(0, entity.getBbHeight() * 0.5, 0), SystemFx.BLUE, 10, entity.getBbWidth() * 0.6 + 0.3, level.getRandom());
                    SystemFx.ring(fx, entity.position(), 1.2, SystemFx.BLUE, 18);
                    fx.send();
                }
                entity.discard();
            }
        }
        quest.creatures.clear();
    }

    private static void end(ServerPlayer hunter, Active quest) {
        // The quest leaves ACTIVE before the sweep. From then on, onJoin refuses any of its
        // creatures loaded from disk. succeed and fail both call this first, so the next due time
        // is always rescheduled, whatever the outcome.
        ACTIVE.remove(hunter.getUUID());
        quest.bar.removeAllPlayers();
        // The sweep searches the quest's home level, since the hunter may be elsewhere when an
        // Exterminate quest ends.
        sweep(home(hunter, quest), quest);
        // The next job: about SlrGameRules.EMERGENCY_QUEST_MINUTES later, jittered
        // by ±40 %, the rule floored at one minute.
        long now = hunter.serverLevel().getGameTime();
        // A rule value of 0 or below is treated as one minute.
        int minutes = Math.max(1, SlrGameRules.count(hunter.serverLevel(),
                SlrGameRules.EMERGENCY_QUEST_MINUTES, 45));
        // The gap is minutes × 1200 ticks, scaled by a factor in [0.6, 1.4). At 45 minutes that is
        // 54 000 ticks, so 32 400 to 75 600 ticks, about 27 to 63 minutes.
        long gap = (long) (minutes * 60L * 20L * (0.6 + 0.8 * hunter.getRandom().nextDouble()));
        persisted(hunter).putLong(TAG_NEXT, now + gap);
    }

    private static void succeed(ServerPlayer hunter, Active quest) {
        // end runs before the rewards, so the quest is closed and its creatures gone before
        // anything is paid.
        end(hunter, quest);
        DungeonRank rank = SoloCraftCompat.getHunterRank(hunter).orElse(DungeonRank.E);
        int points = SlrGameRules.encounterPoints(hunter.serverLevel(), points(rank, quest.kind));
        StoryHandler.grantPoints(hunter, points);
        var random = hunter.getRandom();
        // Rewards: crystals, and a chance at a few rarer items.
        List<ItemStack> rewards = new ArrayList<>();
        // Crystal count: 2 at step 1, up to 5 at step 6.
        ItemStack crystals = EventSupport.crystals(rank, 2 + step(rank) / 2);
        if (!crystals.isEmpty()) {
            rewards.add(crystals);
        }
        EventSupport.maybeAdd(rewards, random, 0.60, "gate_essence", 1);
        // An awakening stone is likelier from a Hunt (15 %) than from the other kinds (8 %).
        EventSupport.maybeAdd(rewards, random, quest.kind == Kind.HUNT ? 0.15 : 0.08, "awakening_stone", 1);
        EventSupport.maybeAdd(rewards, random, 0.03, "golden_key", 1);
        for (ItemStack reward : rewards) {
            PendingRewards.give(hunter, reward);
        }
        CompoundTag data = persisted(hunter);
        // The lifetime count only rises here, on success.
        int met = data.getInt(TAG_MET) + 1;
        data.putInt(TAG_MET, met);
        SystemPopups.show(hunter, SystemPopups.Kind.SUCCESS, Component.translatable("status.slrdungeons.popup.emergency.done"),
                Component.translatable("status.slrdungeons.popup.emergency.done.body", points), 6);
        hunter.sendSystemMessage(SystemAuthority.say(hunter, Component.translatable("message.slrdungeons.emergency.done",
                task(quest), points), ChatFormatting.GOLD));
        hunter.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.8F, 1.2F);
        ParticleBatch fx = CombatFx.audience(hunter.serverLevel(), hunter.position());
        if (fx != null) {
            SystemFx.window(fx, hunter.position(), SystemFx.GOLD, random);
            SystemFx.burst(fx, hunter.position().add(0, 0.2, 0), SystemFx.GOLD, 16, 1.8, random);
            fx.send();
        }
        QuestSignals.emit(hunter, "event_won", "emergency_" + quest.kind.id());
        // The grant is called on every success from the tenth on, not only on the tenth.
        if (met >= TITLE_AT) {
            HunterTitles.grant(hunter, TITLE);
        }
        SlrLog.debug("emergency: {} met by {} ({} in all)", quest.kind.id(), hunter.getGameProfile().getName(), met);
    }

    /**
     * reason picks the translation keys: "fled", "timeout", "refused" or "fallen".
     */
    private static void fail(ServerPlayer hunter, Active quest, String reason, boolean penalize) {
        end(hunter, quest);
        SystemPopups.show(hunter, SystemPopups.Kind.WARNING, Component.translatable("status.slrdungeons.popup.emergency.failed"),
                Component.translatable("status.slrdungeons.popup.emergency.failed." + reason), 6);
        hunter.sendSystemMessage(SystemAuthority.say(hunter, Component.translatable("message.slrdungeons.emergency.failed." + reason),
                ChatFormatting.RED));
        // The penalty is skipped when penalize is false or the hunter is not alive.
        if (penalize && hunter.isAlive()) {
            // The penalty: five minutes of Weakness, Slowness and Mining Fatigue, and a chat line.
            hunter.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, PENALTY_TICKS, 0));
            hunter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, PENALTY_TICKS, 0));
            hunter.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, PENALTY_TICKS, 0));
            hunter.sendSystemMessage(SystemAuthority.say(hunter, Component.translatable("message.slrdungeons.emergency.penalty",
                    PENALTY_TICKS / 1_200), ChatFormatting.DARK_RED));
            hunter.playNotifySound(ModSounds.FX_PENALTY.get(), SoundSource.MASTER, 1.0F, 1.0F);
            ParticleBatch fx = CombatFx.audience(hunter.serverLevel(), hunter.position());
            if (fx != null) {
                SystemFx.ring(fx, hunter.position(), 2.4, SystemFx.RED, 40);
                SystemFx.burst(fx, hunter.position().add(0, 0.1, 0), SystemFx.RED, 14, 1.8, hunter.getRandom());
                fx.send();
            }
        }
        SlrLog.debug("emergency: {} failed by {} ({})", quest.kind.id(), hunter.getGameProfile().getName(), reason);
    }

    /** The refusal button: ends the live quest as refused. */
    public static boolean refuse(ServerPlayer hunter) {
        Active quest = ACTIVE.get(hunter.getUUID());
        if (quest == null) {
            return false;
        }
        // Refusing costs the same penalty as letting the quest lapse.
        fail(hunter, quest, "refused", true);
        return true;
    }

    /** Counts one Exterminate kill, once the quest has begun. */
    public static void noteKill(ServerPlayer hunter) {
        Active quest = ACTIVE.get(hunter.getUUID());
        // Kills before the briefing ends do not count.
        if (quest != null && quest.kind == Kind.EXTERMINATE && quest.begun) {
            quest.count++;
        }
    }

    // ---- Dev hooks -------------------------------------------------------------

    public static void beginNow(ServerPlayer hunter) {
        Active quest = ACTIVE.get(hunter.getUUID());
        if (quest != null && !quest.begun) {
            long now = hunter.serverLevel().getGameTime();
            // This cuts the briefing short and gives the full duration from now. nextWave = now
            // sends a pack on this very tick.
            quest.startsAt = now;
            quest.endsAt = now + quest.kind.ticks();
            quest.nextWave = now;
            tick(hunter, quest, now);
        }
    }

    /** Run one tick of the live quest now. */
    public static void pollNow(ServerPlayer hunter) {
        Active quest = ACTIVE.get(hunter.getUUID());
        if (quest != null) {
            tick(hunter, quest, hunter.serverLevel().getGameTime());
        }
    }

    public static void expireNow(ServerPlayer hunter) {
        Active quest = ACTIVE.get(hunter.getUUID());
        if (quest != null) {
            // Marking the quest begun skips the start fanfare. With endsAt set to now, Survive
            // succeeds, Hunt fails on timeout unless its target is missing, and Exterminate fails
            // unless the count is already met.
            quest.begun = true;
            // startsAt is pulled back so the briefing branch in tick cannot return early.
            quest.startsAt = Math.min(quest.startsAt, hunter.serverLevel().getGameTime());
            quest.endsAt = hunter.serverLevel().getGameTime();
            tick(hunter, quest, quest.endsAt);
        }
    }

    // ---- Events --------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        Entity dead = event.getEntity();
        if (dead.level().isClientSide()) {
            return;
        }
        if (dead instanceof ServerPlayer hunter) {
            // Dying fails the quest, without the penalty.
            Active quest = ACTIVE.get(hunter.getUUID());
            if (quest != null) {
                // Death fails the quest without the penalty, and reschedules the next one through
                // end.
                fail(hunter, quest, "fallen", false);
            }
            return;
        }
        // Kills with no credited player count for nobody.
        ServerPlayer killer = SlrKills.credit(event);
        if (killer == null) {
            return;
        }
        Active quest = ACTIVE.get(killer.getUUID());
        // Kills during the briefing are ignored, for Hunt as well.
        if (quest == null || !quest.begun) {
            return;
        }
        // Whether this is the target is checked against the credited killer's own quest. If
        // another player kills a hunter's target, that hunter's quest ends on the next poll as
        // "lost sight", with no reward and no penalty. The dying target leaves the set first so
        // the sweep inside succeed does not discard it.
        if (quest.kind == Kind.HUNT && dead.getUUID().equals(quest.target)) {
            quest.creatures.remove(dead.getUUID());
            succeed(killer, quest);
            return;
        }
        // Any Enemy killed by the hunter counts, not only quest creatures, except those
        // HunterKillXp calls worthless and shadow entities. This is why Exterminate still works in
        // other dimensions and in dungeons, where no packs are sent.
        if (quest.kind == Kind.EXTERMINATE && dead instanceof Enemy
                && !HunterKillXp.worthless(dead) && !(dead instanceof DungeonShadowEntity)) {
            quest.count++;
            ParticleBatch fx = CombatFx.audience(killer.serverLevel(), dead.position());
            if (fx != null) {
                SystemFx.burst(fx, dead.position().add(0, dead.getBbHeight() * 0.5, 0), SystemFx.BLUE, 7, 0.5, killer.getRandom());
                fx.send();
            }
        }
    }

    /** Quest creatures loaded from disk are refused unless their quest is still live. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are checked, so fresh pack spawns and targets join
        // normally.
        if (!event.getLevel().isClientSide() && event.loadedFromDisk()
                && event.getEntity().getTags().contains(TAG)) {
            CompoundTag data = event.getEntity().getPersistentData();
            Active quest = data.hasUUID(TAG_FOR) ? ACTIVE.get(data.getUUID(TAG_FOR)) : null;
            // The entity is refused when the quest is gone, and also when the quest is live but
            // the creature has been pruned from its set.
            if (quest == null || !quest.creatures.contains(event.getEntity().getUUID())) {
                event.setCanceled(true);
            }
        }
    }

    /** Logging out ends the live quest quietly, its creatures swept. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer hunter) {
            Active quest = ACTIVE.get(hunter.getUUID());
            if (quest != null) {
                // Logout reschedules the next job, with no penalty and no reward.
                end(hunter, quest);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Bars are cleared but creatures are not swept and TAG_NEXT is not moved. Creatures saved
        // with TAG are refused on the next load, because ACTIVE starts empty.
        ACTIVE.values().forEach(quest -> quest.bar.removeAllPlayers());
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("slrdungeons")
                // The refusal button, available to any hunter.
                .then(Commands.literal("emergency").then(Commands.literal("refuse").executes(ctx -> {
                    // Run by a non-player, this throws, and the command fails with the standard
                    // error.
                    ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                    if (!refuse(hunter)) {
                        ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.emergency.none"));
                        return 0;
                    }
                    return 1;
                })))
                .then(Commands.literal("dev").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("emergency")
                                .then(Commands.literal("start").then(Commands.argument("kind", StringArgumentType.word())
                                        .suggests((ctx, sb) -> {
                                            for (Kind kind : Kind.values()) {
                                                sb.suggest(kind.id());
                                            }
                                            return sb.buildFuture();
                                        })
                                        .executes(EmergencyQuests::devStart)))
                                .then(Commands.literal("begin").executes(ctx -> {
                                    beginNow(ctx.getSource().getPlayerOrException());
                                    return 1;
                                }))
                                .then(Commands.literal("expire").executes(ctx -> {
                                    expireNow(ctx.getSource().getPlayerOrException());
                                    return 1;
                                }))
                                // Make the next job due right away.
                                .then(Commands.literal("due").executes(ctx -> {
                                    ServerPlayer hunter = ctx.getSource().getPlayerOrException();
                                    // 0 is never above the game time, so the job is due on the
                                    // next poll.
                                    persisted(hunter).putLong(TAG_NEXT, 0L);
                                    ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.dev.emergency.due"), false);
                                    return 1;
                                })))));
    }

    private static int devStart(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        Kind kind = Kind.of(StringArgumentType.getString(ctx, "kind").toLowerCase(Locale.ROOT));
        if (kind == null) {
            ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.dev.emergency.kind"));
            return 0;
        }
        // Refusals are ignored here, but a live quest still blocks a new one.
        Component task = start(hunter, kind, null, true);
        if (task == null) {
            ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.dev.emergency.failed"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.dev.emergency.started", task), false);
        return 1;
    }

    /**
     * The subtag is created on first use. getCompound hands back the stored tag, so writes to it
     * persist. NeoForge carries this subtag over when the player entity is recreated.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }
}
