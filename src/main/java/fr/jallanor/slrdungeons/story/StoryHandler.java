/*
 * Keeps each player's story campaign in the "PlayerPersisted" compound of their persistent data:
 * the active quest index, progress on it, the game time the index last moved, and a banked shard
 * count. Progress comes in by two routes. Game events (kills, pickups, a throttled player tick,
 * login) and outside callers through note, reached and cleared feed it, with note adding amounts
 * and reach comparing an absolute value against the target. cleared also judges run-based trials
 * against the RunWatch record before ending that watch. Every completing path goes through
 * complete, which advances the index, clears progress, stamps the time, grants shards and
 * announces the next quest or chapter.
 */
package fr.jallanor.slrdungeons.story;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.Attrition;
import fr.jallanor.slrdungeons.dungeon.ChampionHandler;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.dungeon.redgate.RedGateRuntime;
import fr.jallanor.slrdungeons.dungeon.redgate.StormWeatherHandler;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.guild.GuildDirective;
import fr.jallanor.slrdungeons.guild.GuildDirectiveHandler;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.loot.artifact.ArtifactHandler;
import fr.jallanor.slrdungeons.progress.AscensionHandler;
import fr.jallanor.slrdungeons.progress.DungeonCodex;
import fr.jallanor.slrdungeons.progress.HunterKillXp;
import fr.jallanor.slrdungeons.progress.MonarchCourt;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.progress.TitleHandler;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-authoritative story state and its live goal tracking.
 *
 * <p>Hook points cover each goal's trigger (kill, pickup, clear, and
 * possession/level reads). Completing a quest advances the step and grants its shards.
 */
public final class StoryHandler {

    /**
     * The NBT keys inside the persisted compound. TAG_STEP_SINCE holds the game time of the last
     * step advance, and cleared compares it with the current time.
     */
    private static final String TAG_STEP = "slrdungeons_story_step";
    private static final String TAG_PROGRESS = "slrdungeons_story_progress";
    private static final String TAG_STEP_SINCE = "slrdungeons_story_step_since";

    /** Level-break shards currency. */
    private static final String TAG_POINTS = "slrdungeons_story_points";

    /** Tick interval for polled goals. */
    private static final int POLL = 40;

    private StoryHandler() {}

    /**
     * Creates the nested compound on first access so callers always get a live tag to write into.
     * Absent int keys read as 0, so a new player starts at step 0 with no progress and no shards.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }

    /** Index of the active quest, or {@code StoryQuest.count()} when the story is complete. */
    public static int step(Player player) {
        return persisted(player).getInt(TAG_STEP);
    }

    /** Progress accumulated on the active quest. */
    public static int progress(Player player) {
        return persisted(player).getInt(TAG_PROGRESS);
    }

    /** Banked shards. */
    public static int points(Player player) {
        return persisted(player).getInt(TAG_POINTS);
    }

    /* ------------------------------------------------------------------ */
    /*  Level-break shards                                                  */
    /* ------------------------------------------------------------------ */

    /** Adds shards, saturating rather than overflowing. */
    public static void grantPoints(Player player, int amount) {
        // Widening to long keeps the sum from wrapping. With Integer.MAX_VALUE - 5 banked, adding
        // 10 stores Integer.MAX_VALUE. A negative amount can also pass through: 3 plus -10 stores
        // 0.
        long total = (long) points(player) + amount;
        persisted(player).putInt(TAG_POINTS, (int) Math.max(0, Math.min(Integer.MAX_VALUE, total)));
    }

    /** Takes shards, never below zero. */
    public static void spendPoints(Player player, int amount) {
        // With 5 banked, spending 8 stores 0 rather than -3.
        persisted(player).putInt(TAG_POINTS, Math.max(0, points(player) - amount));
    }

    /** Clears the whole story state, shards included. */
    public static void restart(Player player) {
        // TAG_STEP_SINCE is left untouched here, as it is in resetCampaign.
        persisted(player).putInt(TAG_STEP, 0);
        persisted(player).putInt(TAG_PROGRESS, 0);
        persisted(player).putInt(TAG_POINTS, 0);
    }

    /** Clears quest progress without granting completion rewards. */
    public static void resetCampaign(Player player) {
        // Unlike restart, banked shards survive.
        persisted(player).putInt(TAG_STEP, 0);
        persisted(player).putInt(TAG_PROGRESS, 0);
    }

    /** Jumps to one quest index; does not grant skipped rewards. */
    public static void stepTo(Player player, int step) {
        // The index is clamped to the range 0 to count, and count is the finished state. Asking
        // for -3 gives 0 and asking for 999 gives count. Progress is zeroed so the new quest
        // starts empty.
        persisted(player).putInt(TAG_STEP, Math.max(0, Math.min(step, StoryQuest.count())));
        persisted(player).putInt(TAG_PROGRESS, 0);
    }

    /** The active quest, or empty once the whole story has been walked. */
    public static Optional<StoryQuest> current(Player player) {
        // The index lookup is delegated to StoryQuest.at, which is expected to give empty at index
        // count.
        return StoryQuest.at(step(player));
    }

    /** True once every quest is done. */
    public static boolean finished(Player player) {
        // Uses >= so that any index at or past count reads as finished.
        return step(player) >= StoryQuest.count();
    }

    /* ------------------------------------------------------------------ */
    /*  Progress                                                            */
    /* ------------------------------------------------------------------ */

    /**
     * Adds progress toward the active quest when its goal matches and its tier
     * qualifies, completing it when the target is met.
     */
    public static void note(ServerPlayer player, StoryGoal goal, int amount) {
        // Passes null rank and target. A quest that filters on either can therefore never advance
        // through this overload: a null rank fails the rank check, and equalsIgnoreCase(null) is
        // false.
        note(player, goal, amount, null, null);
    }

    /** Variant carrying the rank/target context some goals filter on. */
    public static void note(ServerPlayer player, StoryGoal goal, int amount,
                            DungeonRank rank, String target) {
        // Zero or negative amounts are ignored. The quests gamerule defaults to on when unset.
        if (amount <= 0 || !SlrGameRules.enabled(player.level(), SlrGameRules.QUESTS, true)) return;
        StoryQuest quest = current(player).orElse(null);
        // Only the active quest can gain progress. A note for any other goal is dropped, not
        // banked for later.
        if (quest == null || quest.goal() != goal) return;
        // The quest rank is a minimum. A lower rank or a missing rank is rejected, while an equal
        // or higher rank counts.
        if (quest.rank() != null && (rank == null || rank.numeric() < quest.rank().numeric())) return;
        // The target matches case-insensitively.
        if (quest.target() != null && !quest.target().equalsIgnoreCase(target)) return;

        int now = progress(player) + amount;
        // Any overshoot past required is discarded because complete resets progress to 0.
        if (now >= quest.required()) {
            complete(player, quest);
            return;
        }
        // Progress is written only while the target is still unmet.
        persisted(player).putInt(TAG_PROGRESS, now);
        // A progress message each time a quarter of the requirement is crossed.
        int was = now - amount;
        // Integer quarter of the target, at least 1. With required 10 the quarter is 2, so moving
        // from 3 to 4 crosses a boundary (1 to 2) and sends a message. With required 3 the quarter
        // is 1, so every gain reports.
        int quarter = Math.max(1, quest.required() / 4);
        if (was / quarter != now / quarter) {
            player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.story.progress",
                    Component.translatable(quest.nameKey()), now, quest.required()),
                    ChatFormatting.GRAY));
        }
    }

    /** Absolute-value variant, for goals read off current state. */
    public static void reached(ServerPlayer player, StoryGoal goal, int have) {
        // Same gamerule gate as note, then an absolute comparison with nothing stored.
        if (SlrGameRules.enabled(player.level(), SlrGameRules.QUESTS, true)) reach(player, goal, have);
    }

    /**
     * Records a dungeon clear, settles any trial wagered on the run now ending,
     * then ends the run watch.
     */
    public static void cleared(ServerPlayer player, DungeonRank rank, String dungeonId) {
        // The guild directive in force hears of the closed gate under its own rule, quests on or off.
        GuildDirectiveHandler.note(player, GuildDirective.StoryKind.CLOSE, rank);
        // The guild call above runs before this gate, so only the story part is switched off by
        // the gamerule. Returning here also skips RunWatch.end at the bottom.
        if (!SlrGameRules.enabled(player.serverLevel(), SlrGameRules.QUESTS, true)) return;
        // A clear counts toward CLEAR, filtered by rank, and toward EXPEDITION, filtered by
        // dungeon id as the target.
        note(player, StoryGoal.CLEAR, 1, rank, null);
        note(player, StoryGoal.EXPEDITION, 1, null, dungeonId);

        // This is read after the two notes. If one of them just completed a quest, current is
        // already the next quest and TAG_STEP_SINCE equals the current time, so that next quest is
        // not judged on this run.
        StoryQuest trial = current(player).orElse(null);
        // Without a run record nothing is settled, though the watch is still ended below.
        RunWatch.Run run = RunWatch.peek(player);
        // A quest reached on this very tick was not wagered on this run.
        boolean onThisRun = trial != null && run != null
                && persisted(player).getLong(TAG_STEP_SINCE) != player.level().getGameTime()
                && (trial.rank() == null || rank.numeric() >= trial.rank().numeric());
        // Besides the same-tick check, a ranked trial needs a clear at or above its rank.
        if (onThisRun) {
            // Elapsed run time at the current game time, as computed by the run record.
            long seconds = run.seconds(player.level().getGameTime());
            // The trial's required value means different things per goal. For SWIFT it is a time
            // limit: with required 300, a 280-second run passes. For UNTOUCHED it is a strict
            // damage ceiling. For HARVEST it is a minimum number of crystals cut. For SCARRED it
            // is a percentage. FLAWLESS, SHADOWS_ONLY and SOLO ignore it.
            boolean kept = switch (trial.goal()) {
                case FLAWLESS -> run.deaths() == 0;
                case SHADOWS_ONLY -> !run.struckAnything();
                case SWIFT -> seconds <= trial.required();
                case UNTOUCHED -> run.damageTaken() < trial.required();
                case SOLO -> !run.summonedShadow();
                case HARVEST -> run.crystalsCut() >= trial.required();
                case SCARRED -> scarred(player, trial.required());
                // A counting goal has no instant verdict; only the trials on this list settle here.
                default -> false;
            };
            // A kept trial completes at once. A failed trial among the seven judged goals only
            // sends the missed message; its index and progress stay, so it can be tried again on a
            // later run.
            if (kept) {
                complete(player, trial);
            } else if (trial.goal() == StoryGoal.FLAWLESS || trial.goal() == StoryGoal.SWIFT
                    || trial.goal() == StoryGoal.SHADOWS_ONLY
                    || trial.goal() == StoryGoal.UNTOUCHED
                    || trial.goal() == StoryGoal.SOLO
                    || trial.goal() == StoryGoal.HARVEST
                    || trial.goal() == StoryGoal.SCARRED) {
                // A wagered trial lost is said; a counting quest simply doesn't advance.
                player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.story.missed", Component.translatable(trial.nameKey())),
                        ChatFormatting.RED));
            }
        }
        // The watch is closed whether or not a trial was judged, so the next run starts with a
        // fresh record.
        RunWatch.end(player);
    }

    /** SCARRED reads the attrition the run that is ending accumulated. */
    private static boolean scarred(ServerPlayer player, int percentRequired) {
        // The threshold comes from the base max health, not the current maximum, so modifiers
        // don't move it.
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        // A missing attribute or a non-positive base cannot pass.
        if (health == null || health.getBaseValue() <= 0d) return false;
        // With base 20 and 25 percent required, an attrition depth of at least 5 passes.
        return Attrition.depth(player) >= health.getBaseValue() * (percentRequired / 100d);
    }

    /**
     * Nothing is written when the value falls short, so a partial value never shows as progress.
     */
    private static void reach(ServerPlayer player, StoryGoal goal, int have) {
        StoryQuest quest = current(player).orElse(null);
        if (quest != null && quest.goal() == goal && have >= quest.required()) complete(player, quest);
    }

    /**
     * Shared ending of every completing path. The step must already point at the next quest before
     * current is read again below, because that read decides the chapter and end messages.
     */
    private static void complete(ServerPlayer player, StoryQuest quest) {
        // Advance the step before rewarding and announcing.
        persisted(player).putInt(TAG_STEP, step(player) + 1);
        // This stamp lets cleared refuse to judge a quest that became active during the same tick.
        persisted(player).putLong(TAG_STEP_SINCE, player.level().getGameTime());
        // The next quest starts from zero.
        persisted(player).putInt(TAG_PROGRESS, 0);
        // Shards go through grantPoints, so they saturate at Integer.MAX_VALUE.
        grantPoints(player, quest.points());

        // Success sound at pitch 1.4. A chapter end adds a second, lower sound below.
        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.blockPosition(), ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.7f, 1.4f);
        }
        player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.story.done",
                        Component.translatable(quest.nameKey()), quest.points()),
                ChatFormatting.GOLD));
        // Each completed quest also passes 1 to SkillHandler.award.
        SkillHandler.award(player, 1);
        SlrLog.debug("{} finished story quest {}", player.getGameProfile().getName(), quest.id());

        // Read after the increment, so this is the quest now active, or empty once the last quest
        // is done.
        Optional<StoryQuest> next = current(player);
        // The chapter-done notice fires at a chapter boundary and also after the final quest.
        boolean titleDrop = next.isEmpty() || next.get().chapter() != quest.chapter();
        if (titleDrop) {
            if (player.level() instanceof ServerLevel level) {
                level.playSound(null, player.blockPosition(), ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.6f, 1.0f);
            }
            player.sendSystemMessage(SystemAuthority.say(player, Component.translatable(
                            "message.slrdungeons.story.chapter_done", Component.translatable(quest.chapter().nameKey())),
                    ChatFormatting.GREEN));
        }
        // Entering a new chapter shows its name before the next quest's name and its tell text.
        // When nothing follows, only the finished message is sent.
        next.ifPresentOrElse(q -> {
                    if (q.chapter() != quest.chapter()) {
                        player.sendSystemMessage(SystemAuthority.say(player, Component.translatable(q.chapter().nameKey()),
                                ChatFormatting.AQUA));
                    }
                    player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.story.next", Component.translatable(q.nameKey())),
                            ChatFormatting.YELLOW));
                    player.sendSystemMessage(SystemAuthority.say(player, Component.translatable(q.tellKey()),
                            ChatFormatting.GRAY));
                },
                // The whole story is done.
                () -> player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.story.finished"),
                        ChatFormatting.LIGHT_PURPLE)));
    }

    /* ------------------------------------------------------------------ */
    /*  Live goal hooks                                                     */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Kill goals advance on the server side only.
        if (event.getEntity().level().isClientSide()) return;
        // Kill credit is left to SlrKills.credit. A death with no credited server player advances
        // nothing.
        ServerPlayer player = killer(event);
        if (player == null) return;
        // Checked before the dungeon-mob filter, so a colony kill counts for SWARM even when the
        // victim isn't a DungeonMobEntity.
        if (JejuHandler.isColony(event.getEntity()))
            note(player, StoryGoal.SWARM, 1, null, null);
        if (!(event.getEntity() instanceof DungeonMobEntity mob) || mob instanceof DungeonShadowEntity
                // Shadows and worthless kills don't count.
                || HunterKillXp.worthless(mob)) return;

        DungeonRank rank = mob.dungeonRank();
        // The tier picks the goal: BOSS goes to HUNT, MINI_BOSS and ELITE go to CULL, and every
        // other tier goes to SLAY. Each carries the mob's rank for the rank filter.
        switch (mob.tier()) {
            case BOSS -> note(player, StoryGoal.HUNT, 1, rank, null);
            case MINI_BOSS, ELITE -> note(player, StoryGoal.CULL, 1, rank, null);
            default -> note(player, StoryGoal.SLAY, 1, rank, null);
        }
        // These notes stack on the tier note. Because note checks the active goal, a single kill
        // advances only whichever of them the current quest wants.
        if (RedGateRuntime.isRedGateDungeon(mob)) note(player, StoryGoal.CRIMSON, 1, rank, null);
        if (ChampionHandler.isChampion(mob)) note(player, StoryGoal.CHAMPION, 1, rank, null);
        if (DungeonBreakHandler.escaped(mob)) note(player, StoryGoal.PURGE, 1, rank, null);
    }

    private static ServerPlayer killer(LivingDeathEvent event) {
        return SlrKills.credit(event);
    }

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        // Pickups by non-server players are ignored.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getItemEntity().getItem().getItem());
        // Only items in the slrdungeons namespace whose path starts with "rune_" count. Each
        // pickup event adds 1, whatever the stack size.
        if (id != null && "slrdungeons".equals(id.getNamespace()) && id.getPath().startsWith("rune_")) {
            note(player, StoryGoal.LEARN, 1);
        }
    }

    /** Possession and level goals are read off current state, so they poll. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Server players only.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        // Throttled through SlrPoll with the 40-tick POLL interval, since these reads would be
        // wasteful every tick.
        if (!SlrPoll.due(player, POLL)) return;
        StoryQuest quest = current(player).orElse(null);
        // A finished story has nothing to poll.
        if (quest == null) return;
        if (!SlrGameRules.enabled(player.serverLevel(), SlrGameRules.QUESTS, true)) return;
        switch (quest.goal()) {
            // Each case feeds reach an absolute value read fresh from its system. ASCEND adds 1 to
            // the ordinal so that the first stage reads as 1. BEAR and AUTHORITY read as 0 or 1.
            case COLLECT -> reach(player, StoryGoal.COLLECT, distinctArtifacts(player));
            case COURT -> reach(player, StoryGoal.COURT, MonarchCourt.all(player).size());
            case CODEX -> reach(player, StoryGoal.CODEX, DungeonCodex.distinctCleared(player));
            case RANK -> reach(player, StoryGoal.RANK, SoloCraftCompat.getHunterRankNumber(player));
            case ASCEND -> reach(player, StoryGoal.ASCEND, AscensionHandler.of(player).ordinal() + 1);
            case BEAR -> reach(player, StoryGoal.BEAR, TitleHandler.worn(player) == null ? 0 : 1);
            case AUTHORITY -> reach(player, StoryGoal.AUTHORITY, SystemAuthority.held(player) ? 1 : 0);
            // Unlike the reads above, ENDURE and BESIEGED accumulate, adding 2 on each poll that
            // finds the condition true.
            case ENDURE -> {
                if (StormWeatherHandler.storming(player)) note(player, StoryGoal.ENDURE, 2);
            }
            case BESIEGED -> {
                if (JejuHandler.besieged(player)) note(player, StoryGoal.BESIEGED, 2);
            }
            default -> {
                // Kill- and event-driven goals advance where they happen, above.
            }
        }
    }

    /**
     * Returns the largest single count among the carried artifact map's values, not the number of
     * entries. For counts 2, 5 and 1 the result is 5, and an empty map gives 0.
     */
    private static int distinctArtifacts(Player player) {
        int max = 0;
        for (int count : ArtifactHandler.carried(player).values()) {
            max = Math.max(max, count);
        }
        return max;
    }

    /* ------------------------------------------------------------------ */
    /*  Reporting                                                           */
    /* ------------------------------------------------------------------ */

    public static List<Component> describe(Player player) {
        // Builds a header with step, quest count and shards. It returns two lines once the story
        // is finished; otherwise it adds the chapter name, the quest name with progress/required,
        // and the tell text, for four lines.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("message.slrdungeons.story.header",
                        step(player), StoryQuest.count(), points(player))
                .withStyle(SystemAuthority.voice(player, ChatFormatting.GOLD)));

        StoryQuest quest = current(player).orElse(null);
        if (quest == null) {
            lines.add(Component.translatable("message.slrdungeons.story.finished")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return lines;
        }
        lines.add(Component.translatable(quest.chapter().nameKey()).withStyle(ChatFormatting.AQUA));
        lines.add(Component.translatable(quest.nameKey())
                .withStyle(SystemAuthority.voice(player, ChatFormatting.YELLOW))
                .copy().append(Component.literal("  " + progress(player) + "/" + quest.required())
                        .withStyle(ChatFormatting.GRAY)));
        lines.add(Component.translatable(quest.tellKey()).withStyle(ChatFormatting.GRAY));
        return lines;
    }

    /** Reminds a returning hunter where she stands, and how the story begins. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players get the reminder.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SlrGameRules.enabled(player.serverLevel(), SlrGameRules.QUESTS, true)) return;
        // A finished story sends nothing on login.
        current(player).ifPresent(quest -> {
            player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.story.current", Component.translatable(quest.nameKey())),
                    ChatFormatting.YELLOW));
            player.sendSystemMessage(SystemAuthority.say(player, Component.translatable(quest.tellKey()),
                    ChatFormatting.GRAY));
            // A fresh hunter also gets the how-to hint.
            if (step(player) == 0) {
                player.sendSystemMessage(SystemAuthority.say(player, Component.translatable("message.slrdungeons.story.how"),
                        ChatFormatting.DARK_GRAY));
            }
        });
    }
}
