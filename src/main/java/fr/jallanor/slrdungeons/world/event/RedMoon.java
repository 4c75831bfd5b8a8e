package fr.jallanor.slrdungeons.world.event;

import com.mojang.brigadier.context.CommandContext;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.network.RedMoonNetwork;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.status.SystemPopups;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * The Red Moon: a rare overworld night during which packs of dungeon creatures hunt the hunters
 * outside. It is rolled shortly after dusk, at most once every {@link #MIN_DAYS_APART} days, and ends
 * at dawn or after {@link #LONGEST_NIGHT} ticks. Hunters who survive it with at least one kill are
 * rewarded; those who died or killed nothing are told they failed.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class RedMoon {

    public static final String EVENT_ID = "red_moon";
    /** Tag marking a red moon invader. */
    public static final String TAG = "slrdungeons_red_moon";
    /** Night the invader was born in, so an entity from a previous night cannot haunt this one. */
    public static final String TAG_NIGHT = "slrdungeons_red_moon_night";

    /** Day-time ticks at which the night starts and ends. */
    static final long DUSK = 13_000L;
    static final long DAWN = 23_000L;
    /** Ticks after {@link #DUSK} during which the nightly roll may happen. */
    private static final long RISE_WINDOW = 400L;
    /** The longest a night may run, in game-time ticks since it rose. */
    static final long LONGEST_NIGHT = 12_600L;

    /**
     * Everything here is checked only every POLL ticks, so a night started off the 20-tick grid
     * (by command or idol) has its packs and its end up to 19 ticks late.
     */
    private static final int POLL = 20;
    /** Game-time ticks between packs. */
    static final int PACK_EVERY = 900;
    /**
     * The first pack comes 200 ticks, ten seconds, after the rise.
     */
    private static final int FIRST_PACK = 200;
    /** No pack is sent to a hunter who already has this many invaders nearby. */
    static final int ALIVE_NEAR = 8;
    /**
     * The box reaches this many blocks from the hunter's box on every side, so it is a cube, not a
     * sphere.
     */
    private static final double NEAR = 48.0;
    private static final int PACK_NEAREST = 14;
    private static final int PACK_FARTHEST = 28;
    /** Minimum days between two nights of the moon. */
    static final int MIN_DAYS_APART = 5;
    /**
     * Percent chance per eligible night when the game rule gives none.
     */
    private static final int DEFAULT_CHANCE = 8;
    /** Kills counted towards the reward; more earn nothing extra. */
    static final int KILLS_PAID = 20;
    /** Chance an invader killed by a hunter drops a shard. */
    static final float SHARD_CHANCE = 0.25F;
    /**
     * End of the window in which the idol can summon the moon.
     */
    static final long MIDNIGHT = 18_000L;
    private RedMoon() {
    }

    /** Saved state of the red moon, kept on the overworld. */
    static final class RedMoonData extends SavedData {
        /**
         * Storage name of the saved state; renaming it starts from empty state.
         */
        private static final String NAME = "slrdungeons_red_moon";

        boolean active;
        /**
         * A forced night ignores the clock's dawn.
         */
        boolean forced;
        /** The day the red moon is raised over (or last rose on). */
        long night;
        /** Game time the night was raised, used to cap its length. */
        long startedAt;
        /** Game time of the next pack of this night. */
        long nextPack;
        /** Day of the last red moon, for the minimum interval between two. */
        long lastDay = -1000L;
        /** Last day the nightly roll was made — so a restart cannot roll twice for one night. */
        long checkedDay = -1L;
        /** Hunters the night counts: eligible when the moon rose or when a pack was sent. */
        final Set<UUID> watchers = new HashSet<>();
        /** Hunters who died during the night. */
        final Set<UUID> fallen = new HashSet<>();
        /** Kills on this night, set down when an invader dies. */
        final Map<UUID, Integer> kills = new HashMap<>();

        /**
         * State always lives on the overworld, so every dimension reads and writes the same night.
         */
        static RedMoonData get(ServerLevel level) {
            ServerLevel overworld = level.getServer() == null ? level : level.getServer().overworld();
            return overworld.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(RedMoonData::new, RedMoonData::load), NAME);
        }

        private static RedMoonData load(CompoundTag tag, HolderLookup.Provider registries) {
            RedMoonData data = new RedMoonData();
            data.active = tag.getBoolean("active");
            data.forced = tag.getBoolean("forced");
            data.night = tag.getLong("night");
            data.startedAt = tag.getLong("started_at");
            data.nextPack = tag.getLong("next_pack");
            // Missing values fall back to the field defaults, so an old save can roll at once:
            // -1000 clears MIN_DAYS_APART, and -1 lets day 0 roll.
            data.lastDay = tag.contains("last_day") ? tag.getLong("last_day") : -1000L;
            data.checkedDay = tag.contains("checked_day") ? tag.getLong("checked_day") : -1L;
            readUuids(tag.getList("watchers", Tag.TAG_INT_ARRAY), data.watchers);
            readUuids(tag.getList("fallen", Tag.TAG_INT_ARRAY), data.fallen);
            for (Tag entry : tag.getList("kills", Tag.TAG_COMPOUND)) {
                CompoundTag kill = (CompoundTag) entry;
                // Entries without a hunter id are skipped.
                if (kill.hasUUID("hunter")) {
                    data.kills.put(kill.getUUID("hunter"), kill.getInt("count"));
                }
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("active", active);
            tag.putBoolean("forced", forced);
            tag.putLong("night", night);
            tag.putLong("started_at", startedAt);
            tag.putLong("next_pack", nextPack);
            tag.putLong("last_day", lastDay);
            tag.putLong("checked_day", checkedDay);
            tag.put("watchers", writeUuids(watchers));
            tag.put("fallen", writeUuids(fallen));
            ListTag killList = new ListTag();
            kills.forEach((hunter, count) -> {
                CompoundTag kill = new CompoundTag();
                kill.putUUID("hunter", hunter);
                kill.putInt("count", count);
                killList.add(kill);
            });
            tag.put("kills", killList);
            return tag;
        }

        private static ListTag writeUuids(Set<UUID> ids) {
            ListTag list = new ListTag();
            for (UUID id : ids) {
                list.add(NbtUtils.createUUID(id));
            }
            return list;
        }

        private static void readUuids(ListTag list, Set<UUID> into) {
            for (Tag entry : list) {
                into.add(NbtUtils.loadUUID(entry));
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD || level.getGameTime() % POLL != 0) {
            return;
        }
        RedMoonData data = RedMoonData.get(level);
        long dayTime = level.getDayTime();
        // For example, dayTime 133,500 gives day 5 and time 13,500, which falls inside the rise
        // window.
        long day = dayTime / 24000L;
        long time = dayTime % 24000L;

        if (data.active) {
            // Nights raised by the clock end at dawn; every night ends after LONGEST_NIGHT game ticks.
            boolean clockDawn = !data.forced && (time >= DAWN || time < DUSK);
            // The cap runs on game time, so it still ends the night when the day clock does not
            // advance. Forced nights end only through this cap or a command.
            if (clockDawn || level.getGameTime() - data.startedAt >= LONGEST_NIGHT) {
                end(level, data, true);
            } else if (level.getGameTime() >= data.nextPack) {
                hunt(level, data);
                // Scheduled from now rather than from the previous nextPack, so a late poll also
                // delays every later pack.
                data.nextPack = level.getGameTime() + PACK_EVERY;
                data.setDirty();
            }
            return;
        }

        // Roll once per day, only just after dusk.
        if (time < DUSK || time >= DUSK + RISE_WINDOW || data.checkedDay == day) {
            return;
        }
        data.checkedDay = day;
        data.setDirty();
        // With lastDay 10, days 11 to 14 are refused and day 15 may roll.
        if (refusal(level) != null || day - data.lastDay < MIN_DAYS_APART) {
            return;
        }
        // The game rule is clamped to 0–100.
        int chance = Mth.clamp(SlrGameRules.count(level, SlrGameRules.RED_MOON_CHANCE, DEFAULT_CHANCE), 0, 100);
        // nextInt(100) < chance makes chance a percentage: the default of 8 rises on about 8% of
        // eligible nights, 0 never and 100 always.
        if (level.getRandom().nextInt(100) < chance) {
            start(level, data, day, false);
        }
    }

    /** Why the moon cannot rise tonight, or null when it can. */
    @Nullable
    static String refusal(ServerLevel level) {
        if (!SlrGameRules.enabled(level, SlrGameRules.RED_MOON, true)) {
            return "message.slrdungeons.dev.red_moon.off";
        }
        // Custom dungeons off also keeps the moon from rising.
        if (!SlrGameRules.enabled(level, SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) {
            return "message.slrdungeons.dev.red_moon.off";
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return "message.slrdungeons.dev.red_moon.peaceful";
        }
        if (Invasions.underway(level) || Invasions.jejuUnderway(level)) {
            return "message.slrdungeons.dev.red_moon.busy";
        }
        // The moon needs at least one eligible hunter in the level.
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            if (eligible(level, hunter)) {
                return null;
            }
        }
        return "message.slrdungeons.dev.red_moon.nobody";
    }

    /** A hunter the moon answers to: alive, in this level, in survival, not on Jeju and not in a tower run. */
    static boolean eligible(ServerLevel level, ServerPlayer hunter) {
        // A player in another dimension is never eligible here.
        return hunter.level() == level
                && hunter.isAlive()
                && !hunter.isSpectator()
                && !hunter.isCreative()
                && !JejuHandler.onIsland(level, hunter.blockPosition())
                && !EndlessTower.inRun(hunter);
    }

    private static void start(ServerLevel level, RedMoonData data, long day, boolean forced) {
        data.active = true;
        data.forced = forced;
        data.night = day;
        // Forced and summoned nights set lastDay too, so they also push back the next natural roll
        // by MIN_DAYS_APART days.
        data.lastDay = day;
        data.startedAt = level.getGameTime();
        data.nextPack = level.getGameTime() + FIRST_PACK;
        data.watchers.clear();
        data.fallen.clear();
        data.kills.clear();

        List<ServerPlayer> watching = new ArrayList<>();
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            // Every player in the level gets the shader and the warning, but only eligible ones
            // become watchers.
            if (hunter.isSleeping()) {
                // Nobody sleeps through the red moon.
                hunter.stopSleepInBed(true, true);
            }
            RedMoonNetwork.send(hunter, true);
            hunter.sendSystemMessage(Component.translatable("message.slrdungeons.event.red_moon.rise")
                    .withStyle(ChatFormatting.RED));
            EventSupport.title(hunter,
                    Component.translatable("event.slrdungeons.red_moon.rise.title")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    Component.translatable("event.slrdungeons.red_moon.rise.subtitle")
                            .withStyle(ChatFormatting.RED));
            level.playSound(null, hunter.blockPosition(), ModSounds.FX_DARK_RISE.get(),
                    SoundSource.AMBIENT, 0.6F, 0.78F);
            if (eligible(level, hunter)) {
                data.watchers.add(hunter.getUUID());
                watching.add(hunter);
                SystemPopups.show(hunter, SystemPopups.Kind.WARNING,
                        Component.translatable("status.slrdungeons.popup.red_moon"),
                        Component.translatable("status.slrdungeons.popup.red_moon.body"), 8);
            }
        }
        data.setDirty();
        // Only watchers see the witnessed signal.
        EventSupport.emit(watching, "event_witnessed", EVENT_ID);
        SlrLog.debug("red moon: rose on day {} over {} hunter(s){}",
                day, watching.size(), forced ? " (forced)" : "");
    }

    /**
     * Another pack, sent at each eligible hunter who has fewer than {@link #ALIVE_NEAR} invaders
     * nearby and spawned on open ground around them.
     */
    private static void hunt(ServerLevel level, RedMoonData data) {
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            if (!eligible(level, hunter)) {
                continue;
            }
            // A hunter who comes out during the night counts for it too.
            data.watchers.add(hunter.getUUID());
            // Feed only the deficit of invaders near this hunter.
            int near = level.getEntitiesOfClass(Mob.class, hunter.getBoundingBox().inflate(NEAR),
                    candidate -> candidate.isAlive() && candidate.getTags().contains(TAG)).size();
            if (near >= ALIVE_NEAR) {
                continue;
            }
            // The dungeon is picked per hunter; a hunter with no usable dungeon or no open ground
            // gets no pack.
            DungeonEntry dungeon = Invasions.pickDungeon(level, List.of(hunter));
            if (dungeon == null || dungeon.creatureIds().isEmpty()) {
                continue;
            }
            BlockPos site = EventSupport.openGround(level, hunter.blockPosition(), PACK_NEAREST, PACK_FARTHEST, 10);
            if (site == null) {
                continue;
            }
            // For example, a hunter at level 40 facing a dungeon spanning 10–30 meets level-30
            // creatures.
            int spawnLevel = Mth.clamp(GateSeeding.hunterLevel(hunter), dungeon.minLevel(), dungeon.maxLevel());
            // Two or three creatures, never more than the deficit. With 7 invaders near, only one
            // is sent.
            int size = Math.min(ALIVE_NEAR - near, 2 + level.getRandom().nextInt(2));
            // One pack in five is led by an elite as its first creature.
            boolean led = level.getRandom().nextInt(5) == 0;
            // Copied for the callback. The stamp must equal data.night or onJoin refuses the
            // creature.
            long night = data.night;
            for (int index = 0; index < size; index++) {
                String creature = dungeon.creatureIds().get(level.getRandom().nextInt(dungeon.creatureIds().size()));
                DungeonMobLevelAdapter.MobRole role = led && index == 0
                        ? DungeonMobLevelAdapter.MobRole.ELITE : DungeonMobLevelAdapter.MobRole.NORMAL;
                Mob mob = EventSupport.spawnCreature(level, creature, site, 3.0, spawnLevel, role, made -> {
                    made.addTag(TAG);
                    made.getPersistentData().putLong(TAG_NIGHT, night);
                });
                // A failed spawn simply leaves the pack one short.
                if (mob != null) {
                    mob.setTarget(hunter);
                }
            }
            EventSupport.particles(level, ParticleTypes.CRIMSON_SPORE,
                    Vec3.atCenterOf(site).add(0, 1, 0), 40, 2.0, 1.0, 0.05, 64.0);
            level.playSound(null, site, ModSounds.FX_TELEPORT.get(), SoundSource.HOSTILE, 0.5F, 0.82F);
        }
        data.setDirty();
    }

    /**
     * The morning, or a stop. At dawn a watcher who survived with kills is paid; one who died or
     * killed nothing is told the night was failed. Everyone else is told the moon has set.
     */
    private static void end(ServerLevel level, RedMoonData data, boolean dawn) {
        data.active = false;
        data.forced = false;
        // Only loaded entities are found here; invaders in unloaded chunks are refused by onJoin
        // when they next load.
        for (Mob mob : level.getEntities(EntityTypeTest.forClass(Mob.class), candidate -> candidate.getTags().contains(TAG))) {
            mob.discard();
        }
        // The shader goes off for everyone.
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            RedMoonNetwork.send(hunter, false);
            // A stop pays no one and tells no one they failed.
            if (!dawn) {
                hunter.sendSystemMessage(Component.translatable("message.slrdungeons.event.red_moon.set")
                        .withStyle(ChatFormatting.GRAY));
                continue;
            }
            // Players who never counted for the night are only told it set.
            if (!data.watchers.contains(hunter.getUUID())) {
                hunter.sendSystemMessage(Component.translatable("message.slrdungeons.event.red_moon.set")
                        .withStyle(ChatFormatting.GRAY));
                continue;
            }
            // Having died at any point during the night fails it.
            if (data.fallen.contains(hunter.getUUID()) || !hunter.isAlive()) {
                hunter.sendSystemMessage(Component.translatable("message.slrdungeons.event.red_moon.fallen")
                        .withStyle(ChatFormatting.GRAY));
                SystemPopups.show(hunter, SystemPopups.Kind.WARNING,
                        Component.translatable("status.slrdungeons.popup.red_moon.failed"),
                        Component.translatable("status.slrdungeons.popup.red_moon.failed.fallen"), 6);
                continue;
            }
            // Surviving without a single kill fails it too.
            if (data.kills.getOrDefault(hunter.getUUID(), 0) <= 0) {
                hunter.sendSystemMessage(Component.translatable("message.slrdungeons.event.red_moon.idle")
                        .withStyle(ChatFormatting.GRAY));
                SystemPopups.show(hunter, SystemPopups.Kind.WARNING,
                        Component.translatable("status.slrdungeons.popup.red_moon.failed"),
                        Component.translatable("status.slrdungeons.popup.red_moon.failed.idle"), 6);
                continue;
            }
            // The get is safe from null here because the check above guarantees a positive count.
            reward(level, hunter, data.kills.get(hunter.getUUID()));
        }
        // night and lastDay are kept, so night() still reports the last moon and the interval
        // still holds.
        data.watchers.clear();
        data.fallen.clear();
        data.kills.clear();
        data.setDirty();
        SlrLog.debug("red moon: set on day {}{}", data.night, dawn ? " at dawn" : ", stopped");
    }

    /** Points for a night fought to the end, scaled to the hunter's standing and the counted kills. */
    public static int points(DungeonRank rank, int kills) {
        // The rank step is limited to 1–6 and kills to 0–KILLS_PAID. For example, step 3 with 25
        // kills gives 40*3 + 4*3*20 = 360. The top value is 720, and step 1 with one kill gives
        // 44.
        int step = Math.max(1, Math.min(6, rank.numeric()));
        return 40 * step + 4 * step * Mth.clamp(kills, 0, KILLS_PAID);
    }

    private static void reward(ServerLevel level, ServerPlayer hunter, int kills) {
        // A hunter with no known rank is paid as rank E.
        DungeonRank rank = SoloCraftCompat.getHunterRank(hunter).orElse(DungeonRank.E);
        int points = points(rank, kills);
        StoryHandler.grantPoints(hunter, points);
        List<ItemStack> goods = new ArrayList<>();
        // Crystals may come back empty and are then left out.
        ItemStack crystals = EventSupport.crystals(rank, 3);
        if (!crystals.isEmpty()) {
            goods.add(crystals);
        }
        // Gate essence drops at a 60% chance.
        EventSupport.maybeAdd(goods, level.getRandom(), 0.6, "gate_essence", 1);
        for (ItemStack stack : goods) {
            PendingRewards.give(hunter, stack);
        }
        EventSupport.title(hunter,
                Component.translatable("event.slrdungeons.red_moon.survived.title")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.translatable("event.slrdungeons.red_moon.survived.subtitle", kills, points)
                        .withStyle(ChatFormatting.YELLOW));
        level.playSound(null, hunter.blockPosition(), ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 0.8F, 0.8F);
        SystemPopups.show(hunter, SystemPopups.Kind.SUCCESS,
                Component.translatable("status.slrdungeons.popup.red_moon.done"),
                Component.translatable("status.slrdungeons.popup.red_moon.done.body", kills, points), 6);
        QuestSignals.emit(hunter, "red_moon_survived", null);
        QuestSignals.emit(hunter, "event_won", EVENT_ID);
    }

    // -- Public entry points ----------------------------------------------

    /** Raise the red moon now, ignoring the roll; returns the outcome message. */
    public static Component forceStart(ServerLevel anyLevel) {
        // Forced: it ignores the rise window, the daily roll and MIN_DAYS_APART, and ignores dawn
        // once up. Refusal still applies.
        ServerLevel level = anyLevel.getServer() == null ? anyLevel : anyLevel.getServer().overworld();
        RedMoonData data = RedMoonData.get(level);
        if (data.active) {
            return Component.translatable("message.slrdungeons.dev.red_moon.running");
        }
        String refused = refusal(level);
        if (refused != null) {
            return Component.translatable(refused);
        }
        start(level, data, level.getDayTime() / 24000L, true);
        return Component.translatable("message.slrdungeons.dev.red_moon.started");
    }

    /**
     * Raise the red moon from the idol. Only works in the overworld between dusk and midnight and
     * under the same conditions as the nightly roll. Returns why it was refused, or null once it rose.
     */
    @Nullable
    public static Component summon(ServerPlayer hunter) {
        // Not forced, so a summoned night still ends at the clock's dawn. It bypasses
        // MIN_DAYS_APART and the daily roll but not refusal.
        ServerLevel level = hunter.serverLevel();
        if (level.dimension() != Level.OVERWORLD) {
            return Component.translatable("message.slrdungeons.red_moon_idol.overworld");
        }
        long time = level.getDayTime() % 24000L;
        // The window is day-time 13,000 to 17,999.
        if (time < DUSK || time >= MIDNIGHT) {
            // Only between dusk and midnight.
            return Component.translatable("message.slrdungeons.red_moon_idol.not_night");
        }
        RedMoonData data = RedMoonData.get(level);
        if (data.active) {
            return Component.translatable("message.slrdungeons.dev.red_moon.running");
        }
        String refused = refusal(level);
        if (refused != null) {
            return Component.translatable(refused);
        }
        start(level, data, level.getDayTime() / 24000L, false);
        return null;
    }

    /** End the night now: dawn pays it out as promised, stop calls it off. */
    public static Component finish(ServerLevel anyLevel, boolean dawn) {
        ServerLevel level = anyLevel.getServer() == null ? anyLevel : anyLevel.getServer().overworld();
        RedMoonData data = RedMoonData.get(level);
        if (!data.active) {
            return Component.translatable("message.slrdungeons.dev.red_moon.none");
        }
        end(level, data, dawn);
        return Component.translatable(dawn ? "message.slrdungeons.dev.red_moon.dawn"
                : "message.slrdungeons.dev.red_moon.stopped");
    }

    /** Whether the red moon is up. */
    public static boolean active(ServerLevel anyLevel) {
        // Any level works, because get resolves to the overworld.
        return RedMoonData.get(anyLevel).active;
    }

    /** The day the red moon is raised over (or last rose on). */
    public static long night(ServerLevel anyLevel) {
        return RedMoonData.get(anyLevel).night;
    }

    /** Kills claimed this night, without waiting for the morning to put them down. */
    public static int kills(ServerPlayer hunter) {
        return RedMoonData.get(hunter.serverLevel()).kills.getOrDefault(hunter.getUUID(), 0);
    }

    // -- Deaths -------------------------------------------------------------

    /** Records that a hunter died in the overworld while the red moon is up. */
    public static void markFallen(ServerPlayer hunter) {
        // Deaths in other dimensions are not recorded, so a watcher who dies elsewhere is judged
        // only by isAlive at dawn.
        if (!(hunter.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
            return;
        }
        RedMoonData data = RedMoonData.get(level);
        // add returns false on a repeat death, so only the first one marks the data dirty.
        if (data.active && data.fallen.add(hunter.getUUID())) {
            data.setDirty();
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Players are handled here and never counted as invaders.
        if (event.getEntity() instanceof ServerPlayer hunter) {
            markFallen(hunter);
            return;
        }
        if (!event.getEntity().getTags().contains(TAG)
                || !(event.getEntity().level() instanceof ServerLevel level) || level.getServer() == null) {
            return;
        }
        ServerPlayer killer = SlrKills.credit(event);
        RedMoonData data = RedMoonData.get(level);
        // Kills only count while the night is up.
        if (killer != null && data.active) {
            data.kills.merge(killer.getUUID(), 1, Integer::sum);
            data.setDirty();
            // A shard drops only with a credited kill, at SHARD_CHANCE.
            if (level.getRandom().nextFloat() < SHARD_CHANCE) {
                event.getEntity().spawnAtLocation(new ItemStack(ModItems.RED_MOON_SHARD.get()));
            }
        }
    }

    // -- Sleep --------------------------------------------------------------

    /** Sleep cannot be allowed to become the way out of the night. */
    @SubscribeEvent
    public static void onSleep(CanPlayerSleepEvent event) {
        ServerPlayer hunter = event.getEntity();
        // A reason the bed already refused is left as it is.
        if (event.getProblem() != null || !(hunter.level() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD || !RedMoonData.get(level).active) {
            return;
        }
        event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
        hunter.displayClientMessage(Component.translatable("message.slrdungeons.event.red_moon.no_sleep")
                .withStyle(ChatFormatting.RED), true);
    }

    /**
     * A beast from another night does not belong in this one: invaders joining the level while no
     * red moon is up, or stamped with another night, are refused.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !event.getEntity().getTags().contains(TAG)
                || !(event.getLevel() instanceof ServerLevel level) || level.getServer() == null) {
            return;
        }
        RedMoonData data = RedMoonData.get(level);
        // A missing night stamp reads as 0, so an invader without one is refused on any night
        // other than day 0. Invaders left in unloaded chunks when the moon set are refused here
        // once they load again.
        if (!data.active || event.getEntity().getPersistentData().getLong(TAG_NIGHT) != data.night) {
            event.setCanceled(true);
        }
    }

    // -- Networking -------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer hunter && hunter.level() instanceof ServerLevel level) {
            // The shader is shown only to overworld players while the moon is up.
            RedMoonNetwork.send(hunter, level.dimension() == Level.OVERWORLD && RedMoonData.get(level).active);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer hunter && hunter.level() instanceof ServerLevel level) {
            // The shader goes off when a player leaves the overworld and comes back on when they
            // return during the night.
            RedMoonNetwork.send(hunter, level.dimension() == Level.OVERWORLD && RedMoonData.get(level).active);
        }
    }

    // -- Commands -----------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("slrdungeons")
                .then(Commands.literal("dev").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("redmoon")
                                .then(Commands.literal("start")
                                        .executes(ctx -> reply(ctx, forceStart(ctx.getSource().getLevel()))))
                                .then(Commands.literal("dawn")
                                        .executes(ctx -> reply(ctx, finish(ctx.getSource().getLevel(), true))))
                                .then(Commands.literal("stop")
                                        .executes(ctx -> reply(ctx, finish(ctx.getSource().getLevel(), false))))
                                .then(Commands.literal("status").executes(RedMoon::status)))));
    }

    private static int reply(CommandContext<CommandSourceStack> ctx, Component message) {
        // The outcome is also broadcast to operators.
        ctx.getSource().sendSuccess(() -> message, true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Run from any dimension, this still reports the overworld's state.
        RedMoonData data = RedMoonData.get(ctx.getSource().getLevel());
        ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.dev.red_moon.status",
                Component.translatable(data.active ? "message.slrdungeons.dev.red_moon.up"
                        : "message.slrdungeons.dev.red_moon.down"),
                data.watchers.size(), data.fallen.size(), data.lastDay), false);
        return 1;
    }
}
