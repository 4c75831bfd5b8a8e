/*
 * Runs one licence exam per hunter on the server. start checks the prerequisites and records an
 * Exam in two static maps, one by exam id and one from hunter to exam id. The overworld tick then
 * moves each exam, every 10 ticks, from PREPARING through BREAK and WAVE turns to EXAMINER and
 * PASSED. Event hooks feed into it: an examiner's death sets examinerDown, which fight turns into
 * pass on its next pulse, while player death, logout and server stop lead into fail or end. end is
 * the single closer, and the retry cooldown is stored as an absolute game time in the player's
 * persistent data.
 */
package fr.jallanor.slrdungeons.exam;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrCommandAccess;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateOffer;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * The licence examination — how a hunter earns the next rank.
 *
 * <p>The hunter sits the exam of the rank they are about to reach (a rank-E
 * hunter sits the D exam): 3 escalating waves of the next rank's mobs, then
 * that rank's examiner — the Boss of the first dungeon of that rank. Leaving
 * the arena mid-run fails the exam and starts the retry cooldown.
 *
 * <p>Passing raises the licence through {@link SoloCraftCompat#raiseLicence}.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class LicenceExam {

    /**
     * Key in each exam mob's persistent data that holds its exam id. onJoin and onExaminerDeath
     * read it back with getLong to find the exam that owns the mob.
     */
    static final String TAG_RUN = "slrdungeons_exam_run";
    /**
     * Boolean flag written only by the examiner's spawn callback. onExaminerDeath ignores any exam
     * mob that lacks it.
     */
    static final String TAG_EXAMINER = "slrdungeons_examiner";

    /** Persistent key: game time before which a re-sit is refused. */
    public static final String TAG_RETRY = "slrdungeons_exam_retry_at";

    /** Maximum number of exams running at once. */
    public static final int MAX_EXAMS = 8;

    /**
     * wave() clamps its argument into 1..WAVES, and fight calls the examiner once the wave counter
     * reaches this count.
     */
    public static final int WAVES = 3;
    /**
     * Ticks of rest before each wave and before the examiner: 60 ticks is 3 seconds at 20 ticks
     * per second. The tick only runs every 10 ticks, so the gap is checked in 10-tick steps.
     */
    public static final long WAVE_GAP = 60L;
    /**
     * Measured from startedAt, which is set once the arena is raised, so the time spent loading
     * chunks is not counted.
     */
    public static final long TIME_LIMIT = 6000L;              // 5 min
    /** Retry cooldown's default, in game MINUTES; 0 removes the cooldown
     *  entirely. */
    public static final int DEFAULT_COOLDOWN_MINUTES = 30;
    /** Examiner power bump over the exam's band level, in levels. */
    public static final int EXAMINER_LEVELS = 5;

    /** How long the passed result is held before sending the hunter home. */
    private static final long RESULT_HOLD = 60L;

    /**
     * Keyed by exam id in insertion order, so the tick and shutdown loops visit exams in the order
     * they started.
     */
    private static final Map<Long, Exam> EXAMS = new LinkedHashMap<>();
    /**
     * Hunter UUID to exam id. end removes both entries together, but onLogout and onDeath also
     * clear this map on their own.
     */
    private static final Map<UUID, Long> EXAM_OF = new HashMap<>();
    /**
     * Seeded from the wall clock and pre-incremented at each start, so no exam id is 0, the value
     * getLong returns for a mob with no stored id.
     */
    private static long nextId = System.currentTimeMillis();

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private LicenceExam() {}

    /** The rank a hunter of {@code licence} is about to reach, or empty when
     *  there is no exam (below E, or already at S). */
    public static Optional<DungeonRank> nextLicence(int licence) {
        // Only E up to one below S has a next rank. For a licence equal to E's numeric n this
        // returns fromNumeric(n + 1), while S and anything below E return empty.
        if (licence >= DungeonRank.E.numeric() && licence < DungeonRank.S.numeric()) {
            return Optional.of(DungeonRank.fromNumeric(licence + 1));
        }
        return Optional.empty();
    }

    // ------------------------------------------------------------------
    //  Wave composition
    // ------------------------------------------------------------------

    /** One wave's composition: normal and elite mob counts. */
    public record Wave(int normals, int elites) {}

    /** The 3-wave curve: light, then mixed, then heavy. */
    public static Wave wave(int wave) {
        // Out-of-range waves are clamped: 0 or less plays as wave 1 (4 normals), and 5 plays as
        // wave 3 (3 normals, 2 elites). The waves hold 4, 4 and 5 mobs in all.
        return switch (Math.max(1, Math.min(WAVES, wave))) {
            case 1 -> new Wave(4, 0);
            case 2 -> new Wave(3, 1);
            default -> new Wave(3, 2);
        };
    }

    /** The title a hunter earns for passing the {@code rank} exam. */
    public static String titleFor(DungeonRank rank) {
        // The suffix comes from ArenaSupport.word, the same helper for every rank. pass grants
        // this title to the hunter.
        return "licence_" + ArenaSupport.word(rank);
    }

    // ------------------------------------------------------------------
    //  State
    // ------------------------------------------------------------------

    enum Phase { PREPARING, BREAK, WAVE, EXAMINER, PASSED }

    /** The retry cooldown, in game TICKS, for a value given in MINUTES. */
    public static long cooldownTicks(int minutes) {
        // 20 ticks per second times 60 seconds per minute, so the default 30 gives 36000 ticks.
        // Negative minutes give 0, and the long literals keep the product in long arithmetic.
        return Math.max(0, minutes) * 20L * 60L;
    }

    /**
     * Mutable state of one running exam, reached through the EXAMS map. Its phase decides which
     * step tick runs next.
     */
    static final class Exam {
        final long id;
        final int slot;
        final BlockPos centre;
        final UUID hunter;
        final DungeonRank rank;
        final String dungeonId;        // supplies the examiner and the fallback creatures
        final boolean dev;             // forced sit: no prerequisites, no cooldown
        /**
         * UUIDs of the mobs of the current wave, or of the examiner. fight treats an empty set as
         * a cleared wave, or as a vanished examiner.
         */
        final Set<UUID> creatures = new HashSet<>();
        Phase phase = Phase.PREPARING;
        int wave;
        int level;                     // the band mobs are scaled to
        /**
         * Game time the current phase began. It is reused for the PREPARING timeout, the BREAK gap
         * and the PASSED hold, and it is reset at every phase change.
         */
        long since;
        /**
         * Stays 0 until prepare raises the arena, which is why status prints no timer while
         * PREPARING.
         */
        long startedAt;
        boolean built;                 // the arena was raised and must be lowered
        boolean examinerDown;          // the examiner fell: the exam passes

        Exam(long id, int slot, UUID hunter, DungeonRank rank,
             String dungeonId, boolean dev) {
            this.id = id;
            this.slot = slot;
            // The centre depends only on the slot, so an exam given a freed slot takes the same
            // centre the earlier exam used.
            this.centre = ArenaSupport.centre(ArenaSupport.EXAM_ROW, slot);
            this.hunter = hunter;
            this.rank = rank;
            this.dungeonId = dungeonId;
            this.dev = dev;
        }
    }

    /** A player-facing outcome. */
    public record Outcome(boolean ok, Component message) {}

    /** A refusal, named by its translation key suffix. */
    private static Outcome no(String key, Object... args) {
        // For example, no("full", MAX_EXAMS) gives the translation
        // message.slrdungeons.exam.cannot.full with 8 as its argument.
        return new Outcome(false,
                Component.translatable("message.slrdungeons.exam.cannot." + key, args));
    }

    /** The rank's letter, in its colour and bold. */
    static MutableComponent rankName(DungeonRank rank) {
        return Component.literal(rank.id()).withStyle(rank.colour(), ChatFormatting.BOLD);
    }

    /**
     * Reads only the hunter map, so it still answers true for a mapping whose exam is already
     * gone. onDeath handles that stale case.
     */
    public static boolean inExam(@Nullable Player player) {
        return player != null && EXAM_OF.containsKey(player.getUUID());
    }

    /** Exams running, for the diagnostics. */
    public static int running() {
        return EXAMS.size();
    }

    @Nullable
    private static Exam examOf(Player player) {
        var id = EXAM_OF.get(player.getUUID());
        // Two lookups: it is null when either the hunter has no mapping or the mapped id is no
        // longer in EXAMS.
        return id == null ? null : EXAMS.get(id);
    }

    // ------------------------------------------------------------------
    //  Starting
    // ------------------------------------------------------------------

    /**
     * The {@code /slrdungeons exam} gate. When {@code forced} is present the
     * exam is a free sit of that rank: the game rule, the licence, the command
     * access, the cooldown and the level threshold are not checked, and a
     * failure sets no cooldown.
     */
    public static Outcome start(ServerPlayer hunter, @Nullable DungeonRank forced) {
        // Without a server no exam can be hosted, so this is reported the same way as exams being
        // switched off.
        MinecraftServer server = hunter.getServer();
        if (server == null) {
            return no("off");
        }
        ServerLevel overworld = server.overworld();
        // Any forced rank makes this a free sit, and that flag is carried into the Exam so fail
        // and onLogout skip the cooldown.
        boolean dev = forced != null;

        // --- Prerequisites: each names itself when refused ---
        if (!dev && !SlrGameRules.enabled(overworld, SlrGameRules.LICENCE_EXAMS, true)) {
            return no("off");
        }
        // Returns a refusal key suffix, or null when the hunter's current place allows an exam.
        String where = ArenaSupport.whereRefusal(hunter);
        if (where != null) {
            return no(where);
        }

        DungeonRank target;
        if (dev) {
            // A forced sit cannot go beyond SoloCraft's last licence.
            if (forced.beyondSoloCraft()) {
                return no("top");
            }
            target = forced;
        } else {
            // A licence of 0 or less means SoloCraft gives the hunter no rank, so there is no next
            // exam to sit.
            int licence = SoloCraftCompat.getHunterRankNumber(hunter);
            if (licence <= 0) {
                return no("unranked");
            }
            var next = nextLicence(licence);
            if (next.isEmpty()) {
                return no("top");
            }
            target = next.get();
        }

        // No dungeon of the target rank = no exam to offer.
        var dungeons = ContentIndex.dungeonList();
        // This one dungeon supplies the examiner, the fallback creatures, the minimum level and
        // the band level.
        DungeonEntry first = ArenaSupport.firstDungeon(dungeons, target);
        if (first == null) {
            return no("no_content", rankName(target));
        }

        // Read once. It feeds both the level gate below and the band level stored on the exam.
        int level = GateSeeding.hunterLevel(hunter);
        long now = overworld.getGameTime();
        if (!dev) {
            CommandSourceStack source = hunter.createCommandSourceStack();
            if (!SlrCommandAccess.playersMay(source)) {
                return no("closed");
            }

            CompoundTag persisted = ArenaSupport.persisted(hunter);
            // getLong returns 0 when the key is absent, so a hunter who never failed always passes
            // this check. For example, 1200 ticks remaining are shown as clock(60).
            long retryAt = persisted.getLong(TAG_RETRY);
            if (retryAt > now) {
                return no("cooldown", ArenaSupport.clock((retryAt - now) / 20));
            }
            int margin = GateSeeding.levelMargin(overworld);
            // The level gate applies only to ranks that GateOffer says ask for a level. The
            // refusal carries the required level, the dungeon, its minimum, the margin and the
            // hunter's own level.
            if (GateOffer.asksTheLevel(target)
                    && !GateOffer.hasTheLevel(level, first.minLevel(), margin)) {
                return no("level", rankName(target), ArenaSupport.requiredLevel(first.minLevel(), margin),
                        EventSupport.dungeonName(first), first.minLevel(), GateOffer.margin(margin), level);
            }
        }

        // Collects every slot in use. freeSlot returns a negative value when all MAX_EXAMS slots
        // are taken.
        Set<Integer> used = new HashSet<>();
        for (Exam exam : EXAMS.values()) {
            used.add(exam.slot);
        }
        int slot = ArenaSupport.freeSlot(used, MAX_EXAMS);
        if (slot < 0) {
            return no("full", MAX_EXAMS);
        }

        // The exam starts in PREPARING. Nothing is built or spawned until the next tick pulse
        // calls prepare.
        Exam exam = new Exam(++nextId, slot, hunter.getUUID(), target, first.id(), dev);
        // Mobs and the examiner are scaled from this band rather than directly from the hunter's
        // level.
        exam.level = ArenaSupport.bandLevel(first, level);
        exam.since = now;
        // Both maps are written before the hunter is told, so inExam is already true when the
        // messages arrive.
        EXAM_OF.put(hunter.getUUID(), exam.id);
        EXAMS.put(exam.id, exam);
        // Stores the return point that end uses through sendHome. hold on the centre is paired
        // with release at the end of end.
        ArenaSupport.rememberWayHome(hunter);
        ArenaSupport.hold(overworld, exam.centre);

        hunter.sendSystemMessage(SystemAuthority.say(hunter, Component.translatable(
                "message.slrdungeons.exam.preparing", rankName(target), examinerName(first)),
                ChatFormatting.AQUA));
        SlrLog.debug("exam: {} sits rank {} in slot {} (level {}, from {})",
                hunter.getGameProfile().getName(), target.id(), slot, exam.level, first.id());
        return new Outcome(true,
                Component.translatable("message.slrdungeons.exam.started", rankName(target)));
    }

    // ------------------------------------------------------------------
    //  Player controls
    // ------------------------------------------------------------------

    public static Outcome leave(ServerPlayer hunter) {
        // Leaving goes through fail, so it writes the retry cooldown unless the sit is forced or
        // the cooldown rule is 0.
        Exam exam = examOf(hunter);
        if (exam == null) {
            return no("not_in_exam");
        }
        fail(hunter.server.overworld(), exam, hunter, "left");
        return new Outcome(true, Component.translatable("message.slrdungeons.exam.left_done"));
    }

    public static Outcome stop(ServerPlayer hunter) {
        Exam exam = examOf(hunter);
        if (exam == null) {
            return no("not_in_exam");
        }
        // Stopping ends the exam without fail, so it sets no cooldown. The returned outcome is the
        // hunter's one notice, so end sends none of its own.
        end(hunter.server.overworld(), exam, null, true);
        return new Outcome(true, Component.translatable("message.slrdungeons.exam.stopped"));
    }

    /** {@code /slrdungeons dev exam skip}. */
    public static Outcome skip(ServerPlayer hunter) {
        // Only BREAK, WAVE and EXAMINER can be skipped. PREPARING and PASSED fall to the default
        // case and are refused.
        Exam exam = examOf(hunter);
        if (exam == null) {
            return no("not_in_exam");
        }
        ServerLevel level = hunter.server.overworld();
        switch (exam.phase) {
            // With since at 0, now - since is always at least WAVE_GAP, so the next pulse starts
            // the next wave or calls the examiner.
            case BREAK -> exam.since = 0;   // next tick summons what comes next
            // The WAVE case moves on only once exam.creatures is empty.
            case WAVE -> ArenaSupport.discardAll(level, exam.creatures);
            case EXAMINER -> {
                // Setting the flag before the discard means fight passes the exam rather than
                // taking the vanished-examiner failure path.
                exam.examinerDown = true;
                ArenaSupport.discardAll(level, exam.creatures);
            }
            default -> {
                return no("not_now");
            }
        }
        return new Outcome(true, Component.translatable("message.slrdungeons.dev.exam.skipped"));
    }

    /** {@code /slrdungeons dev exam cooldown clear}. */
    public static void clearCooldown(ServerPlayer hunter) {
        // Once the key is removed, getLong reads 0, which is never later than the current time, so
        // start and status see no cooldown.
        ArenaSupport.persisted(hunter).remove(TAG_RETRY);
    }

    /** {@code /slrdungeons exam status}: rank, wave, timer, retry countdown
     *  and — when the next exam is sittable — the button that starts it. */
    public static List<Component> status(ServerPlayer hunter) {
        List<Component> lines = new ArrayList<>();
        ServerLevel overworld = hunter.server.overworld();
        // Read once and used both for the licence line and for working out the next rank.
        int licence = SoloCraftCompat.getHunterRankNumber(hunter);

        lines.add(Component.translatable("message.slrdungeons.exam.status.header")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(Component.translatable("message.slrdungeons.exam.status.licence",
                        licence <= 0 ? Component.translatable("message.slrdungeons.exam.status.unranked")
                                : rankName(DungeonRank.fromNumeric(licence)))
                .withStyle(ChatFormatting.GRAY));

        Exam running = examOf(hunter);
        if (running != null) {
            // startedAt is still 0 while PREPARING, so the timer is replaced by "-" in that phase.
            // For example, 1200 elapsed ticks give (6000 - 1200) / 20 = 240 seconds left.
            long elapsed = overworld.getGameTime() - running.startedAt;
            long left = Math.max(0, TIME_LIMIT - elapsed) / 20;
            lines.add(Component.translatable("message.slrdungeons.exam.status.running",
                            rankName(running.rank), phaseName(running),
                            running.phase == Phase.PREPARING ? "-" : ArenaSupport.clock(left))
                    .withStyle(ChatFormatting.AQUA));
            // A running exam shows only its own line; the next-exam and cooldown lines are
            // skipped.
            return lines;
        }
        if (licence <= 0) {
            lines.add(Component.translatable("message.slrdungeons.exam.cannot.unranked")
                    .withStyle(ChatFormatting.GRAY));
            return lines;
        }
        // These refusals mirror the checks in start, but here they become grey status lines
        // instead of errors.
        var next = nextLicence(licence);
        if (next.isEmpty()) {
            lines.add(Component.translatable("message.slrdungeons.exam.cannot.top")
                    .withStyle(ChatFormatting.GRAY));
            return lines;
        }
        DungeonEntry first = ArenaSupport.firstDungeon(ContentIndex.dungeonList(), next.get());
        if (first == null) {
            lines.add(Component.translatable("message.slrdungeons.exam.cannot.no_content",
                            rankName(next.get()))
                    .withStyle(ChatFormatting.GRAY));
            return lines;
        }
        int margin = GateSeeding.levelMargin(overworld);
        int level = GateSeeding.hunterLevel(hunter);
        // Same test as start: ranks that ask for no level always count as met, and the result
        // colours the line green or red.
        boolean hasLevel = !GateOffer.asksTheLevel(next.get())
                || GateOffer.hasTheLevel(level, first.minLevel(), margin);
        lines.add(Component.translatable("message.slrdungeons.exam.status.next",
                        rankName(next.get()), ArenaSupport.requiredLevel(first.minLevel(), margin),
                        level, examinerName(first))
                .withStyle(hasLevel ? ChatFormatting.GREEN : ChatFormatting.RED));

        long retryAt = ArenaSupport.persisted(hunter).getLong(TAG_RETRY);
        long now = overworld.getGameTime();
        // An active cooldown hides the sit button. Otherwise the button appears only when the
        // level gate is met.
        if (retryAt > now) {
            lines.add(Component.translatable("message.slrdungeons.exam.status.cooldown",
                            ArenaSupport.clock((retryAt - now) / 20))
                    .withStyle(ChatFormatting.YELLOW));
        } else if (hasLevel) {
            lines.add(ArenaSupport.button("message.slrdungeons.exam.status.sit",
                    ChatFormatting.GREEN, "/slrdungeons exam",
                    Component.translatable("message.slrdungeons.exam.status.sit.hover",
                            WAVES, ArenaSupport.clock(TIME_LIMIT / 20))));
        }
        return lines;
    }

    private static Component phaseName(Exam exam) {
        return switch (exam.phase) {
            case PREPARING -> Component.translatable("message.slrdungeons.exam.phase.preparing");
            // BREAK shows the last wave started. Before the first wave the counter is 0, so max
            // shows 1.
            case BREAK, WAVE -> Component.translatable("message.slrdungeons.exam.phase.wave",
                    Math.max(1, exam.wave), WAVES);
            case EXAMINER -> Component.translatable("message.slrdungeons.exam.phase.examiner");
            case PASSED -> Component.translatable("message.slrdungeons.exam.phase.passed");
        };
    }

    private static Component examinerName(DungeonEntry dungeon) {
        // When the registry has no definition for the boss id, the raw id is shown as plain text.
        return CreatureRegistry.find(dungeon.bossId())
                .map(definition -> Component.translatable(
                        "entity.slrdungeons." + definition.id()).withStyle(dungeon.rank().colour()))
                .orElse(Component.literal(dungeon.bossId()));
    }

    // ------------------------------------------------------------------
    //  Running the exam
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Returns at once when no exam is running, so idle servers pay almost nothing on each
        // level tick.
        if (EXAMS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Exams run only from the overworld, on every tenth tick. All the timings above are
        // therefore checked in 10-tick steps.
        if (level.dimension() != Level.OVERWORLD || level.getGameTime() % 10 != 0) {
            return;
        }
        // Iterates over a copy because tick can reach end, which removes the exam from EXAMS
        // during the loop.
        for (Exam exam : new ArrayList<>(EXAMS.values())) {
            tick(level, exam);
        }
    }

    private static void tick(ServerLevel level, Exam exam) {
        long now = level.getGameTime();
        // Null when the hunter is offline. onLogout normally ends the exam first, and this closes
        // whatever remains without sending anyone home.
        ServerPlayer hunter = level.getServer().getPlayerList().getPlayer(exam.hunter);
        if (hunter == null) {
            // Offline: close the exam quietly.
            end(level, exam, null, false);
            return;
        }
        if (exam.phase == Phase.PREPARING) {
            prepare(level, exam, hunter, now);
            return;
        }
        if (exam.phase == Phase.PASSED) {
            // Holds the passed result for RESULT_HOLD ticks after pass before sending the hunter
            // home.
            if (now - exam.since >= RESULT_HOLD) {
                end(level, exam, "message.slrdungeons.exam.home", true);
            }
            return;
        }
        fight(level, exam, hunter, now);
    }

    private static void prepare(ServerLevel level, Exam exam, ServerPlayer hunter, long now) {
        // Waits for the arena chunks. After 30 * 20 = 600 ticks, 30 seconds after start, the exam
        // is given up with a failure message but no cooldown.
        if (!ArenaSupport.chunksReady(level, exam.centre)) {
            if (now - exam.since > 30 * 20L) {
                end(level, exam, "message.slrdungeons.exam.failed", true);
            }
            return;
        }
        // The hunter moved elsewhere while the arena was loading: call it off.
        if (ArenaSupport.goneElsewhere(hunter)) {
            ArenaSupport.forgetWayHome(hunter);
            end(level, exam, "message.slrdungeons.arena.called_off", false);
            return;
        }
        // If the arena cannot be raised, built stays false, so end does not try to lower it.
        if (!EndlessTower.raiseArena(level, exam.centre)) {
            end(level, exam, "message.slrdungeons.exam.failed", true);
            return;
        }
        // Must be set before any later end call so that end lowers the raised arena.
        exam.built = true;
        ArenaSupport.bringIn(level, exam.centre, List.of(hunter));
        exam.phase = Phase.BREAK;
        exam.since = now;
        // The time limit counts from here, not from start.
        exam.startedAt = now;
        EventSupport.title(hunter,
                Component.translatable("event.slrdungeons.exam.title", rankName(exam.rank))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.translatable("event.slrdungeons.exam.subtitle",
                        WAVES, ArenaSupport.clock(TIME_LIMIT / 20)));
        hunter.playNotifySound(ModSounds.FX_HORN.value(), SoundSource.HOSTILE, 0.8f, 1.0f);
    }

    private static void fight(ServerLevel level, Exam exam, ServerPlayer hunter, long now) {
        // Leaving the ring fails the exam and starts the retry cooldown.
        if (ArenaSupport.strayed(hunter, level, exam.centre)) {
            // Every fail path writes the cooldown unless the sit is forced or the cooldown rule is
            // 0.
            fail(level, exam, hunter, "strayed");
            return;
        }
        // Applied on every pulse, before the time check.
        ArenaSupport.leash(level, exam.centre, exam.creatures);
        long elapsed = now - exam.startedAt;
        // The test is strictly greater than: an exam is still running at exactly 6000 elapsed
        // ticks and fails on the first pulse after.
        if (elapsed > TIME_LIMIT) {
            fail(level, exam, hunter, "timeout");
            return;
        }
        switch (exam.phase) {
            case BREAK -> {
                // After each gap the wave counter decides: 0, 1 and 2 start waves 1 to 3, and 3
                // calls the examiner.
                if (now - exam.since >= WAVE_GAP) {
                    if (exam.wave < WAVES) {
                        startWave(level, exam, hunter, now);
                    } else {
                        callExaminer(level, exam, hunter, now);
                    }
                }
            }
            case WAVE -> {
                // An empty set ends the wave. The message says wave cleared for waves 1 and 2, and
                // waves done after the last.
                if (exam.creatures.isEmpty()) {
                    exam.phase = Phase.BREAK;
                    exam.since = now;
                    hunter.sendSystemMessage(Component.translatable(
                                    exam.wave < WAVES ? "message.slrdungeons.exam.wave_cleared"
                                            : "message.slrdungeons.exam.waves_done",
                                    exam.wave, WAVES)
                            .withStyle(ChatFormatting.GREEN));
                }
            }
            case EXAMINER -> {
                // Checked before the empty test, because the examiner-death hook discards the
                // examiner. A kill must pass rather than count as a vanished examiner.
                if (exam.examinerDown) {
                    pass(level, exam, hunter, now);
                    return;
                }
                if (exam.creatures.isEmpty()) {
                    // The examiner vanished without falling: the exam fails.
                    end(level, exam, "message.slrdungeons.exam.failed", true);
                    return;
                }
            }
            default -> {
            }
        }
        // The hunter's eyes on the clock: an action-bar countdown, quiet
        // and out of the chat.
        if (EXAMS.containsKey(exam.id) && now % 20 == 0) {
            hunter.displayClientMessage(Component.translatable(
                            "message.slrdungeons.exam.bar", phaseName(exam),
                            ArenaSupport.clock(Math.max(0, TIME_LIMIT - elapsed) / 20))
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    private static void startWave(ServerLevel level, Exam exam, ServerPlayer hunter, long now) {
        // Incremented before anything is spawned, so a wave that fails to fill still counts as
        // started when end logs the phase.
        exam.wave++;
        var dungeons = ContentIndex.dungeonList();
        // Pools of creature ids from every indexed dungeon of the exam's rank. If no elite ids
        // exist, elites are drawn from the normal pool.
        List<String> normals = ArenaSupport.creaturesOfRank(dungeons, exam.rank, MobTier.NORMAL);
        List<String> elites = ArenaSupport.creaturesOfRank(dungeons, exam.rank, MobTier.ELITE);
        // Ranked mobs fill the waves where they exist; the exam dungeon's
        // own creatures are only the fallback.
        List<String> normalPool = normals.isEmpty()
                ? ContentIndex.dungeon(exam.dungeonId)
                        .map(DungeonEntry::creatureIds).orElse(List.of()) : normals;
        // An empty pool would make pick fail, so the exam ends here with no cooldown.
        if (normalPool.isEmpty()) {
            end(level, exam, "message.slrdungeons.exam.failed", true);
            return;
        }

        RandomSource random = level.getRandom();
        Wave wave = wave(exam.wave);
        Set<UUID> hunters = Set.of(exam.hunter);
        // place may return null. add skips those, so a wave can hold fewer mobs than wave() asks
        // for.
        for (int i = 0; i < wave.normals(); i++) {
            add(exam, ArenaSupport.place(level, exam.centre, pick(normalPool, random), exam.level,
                    DungeonMobLevelAdapter.MobRole.NORMAL, "slrdungeons_exam", TAG_RUN,
                    exam.id, hunters, null));
        }
        for (int i = 0; i < wave.elites(); i++) {
            List<String> pool = elites.isEmpty() ? normalPool : elites;
            add(exam, ArenaSupport.place(level, exam.centre, pick(pool, random), exam.level,
                    DungeonMobLevelAdapter.MobRole.ELITE, "slrdungeons_exam", TAG_RUN,
                    exam.id, hunters, null));
        }
        // If not one mob spawned, the wave could never be cleared in a meaningful way, so the exam
        // ends.
        if (exam.creatures.isEmpty()) {
            end(level, exam, "message.slrdungeons.exam.failed", true);
            return;
        }
        exam.phase = Phase.WAVE;
        exam.since = now;
        EventSupport.title(hunter,
                Component.translatable("event.slrdungeons.exam.wave", exam.wave, WAVES)
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), null);
        hunter.playNotifySound(ModSounds.FX_HORN.value(), SoundSource.HOSTILE, 0.6f, 1.2f);
    }

    private static void callExaminer(ServerLevel level, Exam exam, ServerPlayer hunter, long now) {
        // The examiner is the Boss of the exam's dungeon, a few levels above the band.
        DungeonEntry first = ContentIndex.dungeon(exam.dungeonId).orElse(null);
        Mob examiner;
        if (first == null) {
            examiner = null;
        } else {
            // The boss is placed EXAMINER_LEVELS above the band, so a band of 20 gives a level-25
            // examiner.
            examiner = ArenaSupport.place(level, exam.centre, first.bossId(),
                    exam.level + EXAMINER_LEVELS, DungeonMobLevelAdapter.MobRole.BOSS,
                    "slrdungeons_exam", TAG_RUN, exam.id,
                    Set.of(exam.hunter), mob -> {
                        // Marks this mob as the examiner for onExaminerDeath, then wraps its
                        // existing name, or its type's name, in the gold examiner label.
                        mob.getPersistentData().putBoolean(TAG_EXAMINER, true);
                        Component name = mob.getCustomName() != null
                                ? mob.getCustomName() : mob.getType().getDescription();
                        mob.setCustomName(Component.translatable("entity.slrdungeons.exam.examiner",
                                name).withStyle(ChatFormatting.GOLD));
                        mob.setCustomNameVisible(true);
                    });
        }
        if (examiner == null) {
            end(level, exam, "message.slrdungeons.exam.failed", true);
            return;
        }
        // At this point the set only ever held the cleared waves, so it now tracks just the
        // examiner.
        exam.creatures.add(examiner.getUUID());
        exam.phase = Phase.EXAMINER;
        exam.since = now;
        EventSupport.title(hunter,
                Component.translatable("event.slrdungeons.exam.examiner")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                examiner.getCustomName());
        hunter.playNotifySound(ModSounds.FX_DARK_RISE.get(), SoundSource.HOSTILE, 0.8f, 1.0f);
    }

    private static void add(Exam exam, @Nullable Mob mob) {
        if (mob != null) {
            exam.creatures.add(mob.getUUID());
        }
    }

    private static String pick(List<String> pool, RandomSource random) {
        // Assumes a non-empty pool: startWave returns early on an empty normal pool, and the elite
        // pool falls back to it.
        return pool.get(random.nextInt(pool.size()));
    }

    private static void pass(ServerLevel level, Exam exam, ServerPlayer hunter, long now) {
        // Setting PASSED first means the following pulses only count down RESULT_HOLD. onDeath and
        // onLogout also treat this phase as no failure.
        exam.phase = Phase.PASSED;
        exam.since = now;
        ArenaSupport.discardAll(level, exam.creatures);

        // A false return still counts as success when the hunter's rank already reaches the exam
        // rank. The refusal branch runs only when the rank is still lower.
        boolean raised = SoloCraftCompat.raiseLicence(hunter, exam.rank);
        if (!raised && SoloCraftCompat.getHunterRankNumber(hunter)
                < SoloCraftCompat.licenceRank(exam.rank).numeric()) {
            // SoloCraft refused the licence write: no award, and no cooldown
            // either — the hunter just beat the exam.
            SlrLog.warn("exam: {} passed rank {} but the licence could not be written",
                    hunter.getGameProfile().getName(), exam.rank.id());
            hunter.sendSystemMessage(Component.translatable(
                    "message.slrdungeons.exam.not_written", rankName(exam.rank))
                    .withStyle(ChatFormatting.RED));
            // Ends without going through fail, so no cooldown is written.
            end(level, exam, null, true);
            return;
        }
        // A pass clears any outstanding cooldown (a dev sit may run under one).
        ArenaSupport.persisted(hunter).remove(TAG_RETRY);
        // The title, the quest signal, the announcements and the sync all happen only after the
        // licence check above succeeded.
        HunterTitles.grant(hunter, titleFor(exam.rank));
        // The promotion arrives as a quest signal.
        QuestSignals.emit(hunter, "licence_exam_passed", exam.rank.id(), 1);

        EventSupport.title(hunter,
                Component.translatable("event.slrdungeons.exam.passed")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.translatable("event.slrdungeons.exam.passed.subtitle", rankName(exam.rank)));
        hunter.sendSystemMessage(SystemAuthority.say(hunter, Component.translatable(
                "message.slrdungeons.exam.passed", rankName(exam.rank)), ChatFormatting.GOLD));
        // A promotion is announced to the whole server.
        level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
                        "message.slrdungeons.exam.announce",
                        Component.literal(hunter.getGameProfile().getName())
                                .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD),
                        rankName(exam.rank))
                .withStyle(ChatFormatting.GOLD), false);
        hunter.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        // Sent last, after the licence, title and cooldown changes.
        ModNetwork.sendSystemTo(hunter);
        SlrLog.debug("exam: {} passed rank {} (licence written: {})",
                hunter.getGameProfile().getName(), exam.rank.id(), raised);
    }

    private static void fail(ServerLevel level, Exam exam, @Nullable ServerPlayer hunter, String reason) {
        // The cooldown rule is read even when no hunter is online. In that case only end runs.
        int cooldown = SlrGameRules.count(level, SlrGameRules.EXAM_COOLDOWN_MINUTES,
                DEFAULT_COOLDOWN_MINUTES);
        if (hunter != null) {
            // The retry cooldown starts now. A 0 count writes no cooldown,
            // and a free sit never writes one.
            if (!exam.dev && cooldown > 0) {
                ArenaSupport.persisted(hunter).putLong(TAG_RETRY,
                        level.getGameTime() + cooldownTicks(cooldown));
            }
            hunter.sendSystemMessage(Component.translatable(
                            "message.slrdungeons.exam.failed." + reason, rankName(exam.rank))
                    .withStyle(ChatFormatting.RED));
            if (!exam.dev && cooldown > 0) {
                hunter.sendSystemMessage(Component.translatable(
                                "message.slrdungeons.exam.retry", cooldown)
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        // Always sends the hunter home and lowers the arena through end, whatever the failure
        // reason.
        end(level, exam, null, true);
    }

    /** Closes the exam. {@code sendHome} is false when the hunter must not be
     *  moved back (death, logout, shutdown, or a call-off before the arena). */
    private static void end(ServerLevel level, Exam exam, @Nullable String messageKey, boolean sendHome) {
        // The remove doubles as a guard. Any second call for the same exam, from the tick, an
        // event or shutdown, returns here and does nothing.
        if (EXAMS.remove(exam.id) == null) {
            return;
        }
        // The hunter lookup runs after the maps are cleared, so a message or a trip home goes only
        // to a player who is still online.
        EXAM_OF.remove(exam.hunter);
        ServerPlayer hunter = level.getServer().getPlayerList().getPlayer(exam.hunter);
        if (hunter != null) {
            if (messageKey != null) {
                hunter.sendSystemMessage(Component.translatable(messageKey, rankName(exam.rank))
                        .withStyle(ChatFormatting.GRAY));
            }
            if (sendHome) {
                ArenaSupport.sendHome(hunter);
            }
        }
        // Mobs are removed before the arena is lowered. release comes last and pairs with hold in
        // start.
        ArenaSupport.discardAll(level, exam.creatures);
        if (exam.built) {
            EndlessTower.lowerArena(level, exam.centre, "slrdungeons_exam");
        }
        ArenaSupport.release(level, exam.centre);
        SlrLog.debug("exam: {} ended in phase {}", exam.id, exam.phase);
    }

    // ------------------------------------------------------------------
    //  Creature hooks
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Only server-side entities carrying the exam tag are checked; all others join as normal.
        if (event.getLevel().isClientSide() || !entity.getTags().contains("slrdungeons_exam")) {
            return;
        }
        // Exam creatures whose exam is no longer running never rejoin the world.
        if (!EXAMS.containsKey(entity.getPersistentData().getLong(TAG_RUN))) {
            // Covers mobs saved in chunks that reload after their exam ended or the server
            // restarted. Their stored id is no longer in EXAMS.
            event.setCanceled(true);
        }
    }

    /** A fallen examiner passes the exam; it never drops loot, it is
     *  discarded in a burst of soul particles. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExaminerDeath(LivingDeathEvent event) {
        Entity dead = event.getEntity();
        if (dead.level().isClientSide() || !dead.getTags().contains("slrdungeons_exam")) {
            return;
        }
        CompoundTag data = dead.getPersistentData();
        if (!data.getBoolean(TAG_EXAMINER)) {
            return;
        }
        event.setCanceled(true);
        Exam exam = EXAMS.get(data.getLong(TAG_RUN));
        // The flag is set only while the exam is in its EXAMINER phase. An examiner whose exam is
        // gone or finished is still cancelled and discarded.
        if (exam != null && exam.phase == Phase.EXAMINER) {
            exam.examinerDown = true;
        }
        if (dead.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, dead.getX(), dead.getY() + dead.getBbHeight() / 2,
                    dead.getZ(), 40, dead.getBbWidth() / 2, dead.getBbHeight() / 2,
                    dead.getBbWidth() / 2, 0.02);
        }
        // discard removes the entity directly. The pass itself happens on the next fight pulse,
        // when it sees examinerDown.
        dead.discard();
    }

    // ------------------------------------------------------------------
    //  Death, logout, shutdown
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Lowest priority, so it runs after the other death listeners, including the examiner
        // hook.
        if (!(event.getEntity() instanceof ServerPlayer hunter) || !inExam(hunter)) {
            return;
        }
        Exam exam = examOf(hunter);
        if (exam == null) {
            // Stale mapping: the exam is already gone.
            ArenaSupport.fallen(hunter);
            EXAM_OF.remove(hunter.getUUID());
            return;
        }
        ServerLevel level = hunter.server.overworld();
        // No fight has started yet, so the way home is forgotten and the hunter is not moved.
        if (exam.phase == Phase.PREPARING) {
            // Dying before the arena is ready calls the exam off rather than
            // failing it.
            ArenaSupport.forgetWayHome(hunter);
            end(level, exam, "message.slrdungeons.arena.called_off", false);
            return;
        }
        ArenaSupport.fallen(hunter);
        // The licence was already written in pass, so the exam just closes with no cooldown.
        if (exam.phase == Phase.PASSED) {
            // Died after earning the rank: the licence stands.
            end(level, exam, null, false);
            return;
        }
        // Any fighting phase counts as a loss, with the usual cooldown unless the sit is forced.
        fail(level, exam, hunter, "fallen");
    }

    /** Left the world: the retry cooldown is set here and persists, so a
     *  reconnect does not reset it. A free sit sets none. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter) || !inExam(hunter)) {
            return;
        }
        Exam exam = examOf(hunter);
        // The mapping is dropped even when its exam is already gone.
        EXAM_OF.remove(hunter.getUUID());
        if (exam == null) {
            return;
        }
        ServerLevel level = hunter.server.overworld();
        int cooldown = SlrGameRules.count(level, SlrGameRules.EXAM_COOLDOWN_MINUTES,
                DEFAULT_COOLDOWN_MINUTES);
        // PASSED already wrote the licence — never punished; PREPARING never
        // fought anything.
        if (!exam.dev && cooldown > 0 && exam.phase != Phase.PASSED
                && exam.phase != Phase.PREPARING) {
            ArenaSupport.persisted(hunter).putLong(TAG_RETRY,
                    level.getGameTime() + cooldownTicks(cooldown));
        }
        // sendHome is false because the player is leaving the world.
        end(level, exam, null, false);
    }

    /** Server stopping: every running exam is closed explicitly. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ServerLevel overworld = event.getServer().overworld();
        // Closes each exam through end so its creatures are discarded and its arena lowered. No
        // cooldown is written on shutdown.
        for (Exam exam : new ArrayList<>(EXAMS.values())) {
            end(overworld, exam, null, false);
        }
        // Clears both maps after the loop, which also drops any stale hunter mappings that no exam
        // still matched.
        EXAMS.clear();
        EXAM_OF.clear();
    }
}
