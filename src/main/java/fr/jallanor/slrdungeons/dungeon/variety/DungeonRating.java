package fr.jallanor.slrdungeons.dungeon.variety;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.cinematic.ClearScene;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.RunWatch;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.solocraft.party.PartyService;

/**
 * The Dungeon Rating — a graded report for every credited hunter when a dungeon
 * boss falls. The grade reads clear time against the rank's par, deaths and
 * damage taken; an S grade pays essence and crystals, and the grade is emitted
 * on the quest bus.
 *
 * <p>Damage dealt to dungeon mobs by a hunter's shadows is tallied per shadow so
 * the report can name the best one. All state is bounded and is dropped at
 * {@link ServerStoppingEvent}.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class DungeonRating {

    /** Radius within which party members share the kill credit. */
    private static final double CREDIT_RANGE = 128.0;

    /** A grade, best first. Colour only; the letter is the contract. */
    public enum Grade {
        S(ChatFormatting.GOLD), A(ChatFormatting.GREEN), B(ChatFormatting.AQUA), C(ChatFormatting.GRAY);

        private final ChatFormatting colour;

        Grade(ChatFormatting colour) { this.colour = colour; }

        public ChatFormatting colour() { return colour; }

        /** The unambiguous token on wire names and argument parsing. */
        public String letter() { return name(); }

        /** Parse a letter, case-insensitively; null when it names no grade. */
        public static Grade parse(String text) {
            try {
                return valueOf(text.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException | NullPointerException unknown) {
                return null;
            }
        }
    }

    /** The run facts captured when the boss falls. */
    private record Snapshot(UUID hunter, long seconds, int deaths, double damage) { }

    /** A boss kill waiting to be rated once the death event has run its course. */
    private record Pending(List<Snapshot> runs, String dungeonId, DungeonRank rank, int hunters) { }

    /**
     * Keyed by identity because the HIGH and LOWEST handlers receive the same event instance, so
     * the object itself is the link between the snapshot and the rating.
     */
    private static final Map<LivingDeathEvent, Pending> PENDING = new IdentityHashMap<>();

    /** Damage one shadow dealt to dungeon mobs. */
    private static final class Tally {
        Component name;
        double damage;
    }

    /**
     * Shadow owner's UUID to a map of shadow UUID to that shadow's tally. Both levels are capped,
     * and the tally is consumed when the owner is rated.
     */
    private static final Map<UUID, Map<UUID, Tally>> SHADOW_DAMAGE = new HashMap<>();

    /** Cap on tracked shadow owners; overflow clears the map. */
    private static final int SHADOW_OWNERS_CAP = 128;

    /** Cap on tracked shadows per owner. */
    private static final int SHADOWS_PER_OWNER_CAP = 64;

    /** The pause before the grade report is shown. */
    private static final int DELAY_TICKS = 60;

    /**
     * The due value is a server tick count, compared against getTickCount() in onServerTick.
     */
    private record Delayed(int due, Runnable action) { }

    private static final List<Delayed> DELAYED = new ArrayList<>();

    private DungeonRating() {
    }

    /** The par clear time per rank, in seconds. */
    public static long par(DungeonRank rank) {
        return switch (rank) {
            case E -> 480;
            case D -> 600;
            case C -> 720;
            case B -> 900;
            case A -> 1080;
            case S -> 1320;
            case SS -> 1560;
            case NATIONAL -> 1800;
            case GOD -> 2100;
        };
    }

    /** The party-scaled par: 6% shorter per extra hunter, down to a 70% floor. */
    public static long par(DungeonRank rank, int hunters) {
        // One hunter (or zero) keeps the full par. Three hunters give 1 - 0.12 = 0.88, so rank C's
        // 720 s becomes 634 s. The 0.7 floor is reached at six hunters.
        double factor = Math.max(0.7, 1.0 - 0.06 * Math.max(0, hunters - 1));
        return Math.round(par(rank) * factor);
    }

    /** The score the grade reads, 0-100, lowered by slow time, deaths and damage taken. */
    public static int score(DungeonRank rank, long seconds, int deaths,
            double damageTaken, double maxHealth, int hunters) {
        int score = 100;
        // The max(1) guard keeps the ratio finite. For example, 900 s against a 600 s par gives a
        // ratio of 1.5, which costs 12 because only a ratio above 1.5 costs 25.
        double ratio = seconds / (double) Math.max(1L, par(rank, hunters));
        if (ratio > 3.0) score -= 50;
        else if (ratio > 2.0) score -= 38;
        else if (ratio > 1.5) score -= 25;
        else if (ratio > 1.0) score -= 12;

        int deathsCounted = Math.max(0, deaths);
        // Each death costs 20, capped at 60, so three or more deaths cost the same. A negative
        // count costs nothing.
        score -= Math.min(60, 20 * deathsCounted);

        // damage taken, counted in multiples of the hunter's max health
        double bars = damageTaken / Math.max(1.0, maxHealth);
        if (bars >= 10.0) score -= 28;
        else if (bars >= 6.0) score -= 20;
        else if (bars >= 3.0) score -= 12;
        else if (bars >= 1.0) score -= 5;

        // The worst case is 100 - 50 - 60 - 28 = -38, clamped to 0.
        return Math.max(0, Math.min(100, score));
    }

    /** The letter for a score; S also needs a deathless run. */
    public static Grade grade(int score, int deaths) {
        // Any death rules out S even at a score of 100. A deathless run still needs 88, so a time
        // over par plus one bar of damage (100 - 12 - 5 = 83) gets A.
        if (score >= 88 && deaths == 0) return Grade.S;
        if (score >= 70) return Grade.A;
        return score >= 50 ? Grade.B : Grade.C;
    }

    public static Grade grade(DungeonRank rank, long seconds, int deaths,
            double damageTaken, double maxHealth, int hunters) {
        return grade(score(rank, seconds, deaths, damageTaken, maxHealth, hunters), deaths);
    }

    /** The quest-bus subject a grade emits: {@code <dungeon>:<GRADE>}. */
    public static String subject(String dungeonId, Grade grade) {
        // For example, dungeon "x" with grade S gives "x:S".
        return dungeonId + ":" + grade.letter();
    }

    /**
     * A dungeon boss falls — snapshot the run for every credited hunter (the
     * killer and their online party members within the credit range), so each
     * gets their own report.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void beforeDeath(LivingDeathEvent event) {
        // Shadows are dungeon mobs too, so they must be excluded explicitly here.
        if (!(event.getEntity() instanceof DungeonMobEntity boss) || boss instanceof DungeonShadowEntity) {
            return;
        }
        // Only a true boss, killed in a dungeon level with the rule on, is rated. Mobs flagged as
        // ability adds never are.
        if (boss.tier() != MobTier.BOSS || !(boss.level() instanceof ServerLevel level)
                || !SlrWorlds.inADungeon(level)
                || boss.getPersistentData().getBoolean("slrdungeons_ability_add")
                || !SlrGameRules.enabled(level, SlrGameRules.DUNGEON_RATINGS, true)) {
            return;
        }
        ServerPlayer killer = SlrKills.credit(event);
        if (killer == null) {
            return;
        }
        // the killer plus party members in the same level within the credit range
        Set<ServerPlayer> credited = new LinkedHashSet<>();
        // The killer goes first. The set also removes the killer if the party list includes them.
        credited.add(killer);
        for (ServerPlayer member : PartyService.onlineMembers(killer)) {
            // Squared distances are compared, so this is a 128-block sphere around the boss.
            if (member.level() == level && member.distanceToSqr(boss) <= CREDIT_RANGE * CREDIT_RANGE) {
                credited.add(member);
            }
        }
        // One timestamp for everyone, so all snapshots are measured at the same instant.
        long now = level.getGameTime();
        List<Snapshot> runs = new ArrayList<>();
        // A credited hunter without a tracked run gets no report but still counts in
        // credited.size(), which shortens everyone's par.
        for (ServerPlayer hunter : credited) {
            RunWatch.Run run = RunWatch.peek(hunter);
            if (run != null) {
                runs.add(new Snapshot(hunter.getUUID(), run.seconds(now),
                        run.deaths(), run.damageTaken()));
            }
        }
        if (runs.isEmpty()) {
            return; // nobody credited has a tracked run
        }
        // Entries whose LOWEST handler never ran would otherwise pile up. Clearing also drops any
        // pending kill still in flight.
        if (PENDING.size() > 64) PENDING.clear(); // safety valve
        PENDING.put(event, new Pending(runs, boss.definition().dungeonId(),
                boss.dungeonRank(), credited.size()));
    }

    /** The death went through uncancelled: rate each credited hunter who is still online. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterDeath(LivingDeathEvent event) {
        // The entry is removed before any check, so a cancelled or skipped death never leaves one
        // behind.
        Pending pending = PENDING.remove(event);
        if (pending == null || event.isCanceled()
                || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        for (Snapshot run : pending.runs()) {
            // Hunters are looked up again by UUID, since a snapshot may outlive the player's
            // session.
            ServerPlayer hunter = level.getServer().getPlayerList().getPlayer(run.hunter());
            if (hunter == null) {
                continue; // no longer online
            }
            rate(hunter, pending, run);
        }
    }

    private static void rate(ServerPlayer hunter, Pending pending, Snapshot run) {
        Grade grade = grade(pending.rank(), run.seconds(), run.deaths(), run.damage(),
                hunter.getMaxHealth(), pending.hunters());
        // Seconds are clamped so the cast to int cannot wrap negative.
        QuestSignals.emit(hunter, "dungeon_rated", subject(pending.dungeonId(), grade),
                (int) Math.min(Integer.MAX_VALUE, run.seconds()));
        // an S grade pays essence and crystals scaled to the rank
        if (grade == Grade.S) {
            // Integer division: a rank whose numeric() is 4 pays 1 + 4/3 = 2 essence and 2 + 4 = 6
            // crystals.
            Variety.give(hunter, Variety.essence(1 + pending.rank().numeric() / 3));
            Variety.give(hunter, EventSupport.crystals(pending.rank(), 2 + pending.rank().numeric()));
        }
        // take the shadow MVP now and start the next run with a fresh tally
        Mvp mvp = mvp(hunter.getUUID());
        SHADOW_DAMAGE.remove(hunter.getUUID());
        // the grade report is shown after a short delay
        UUID id = hunter.getUUID();
        MinecraftServer server = hunter.server;
        later(server, () -> {
            ServerPlayer still = server.getPlayerList().getPlayer(id);
            if (still != null) {
                show(still, pending.dungeonId(), pending.rank(), run.seconds(),
                        run.deaths(), run.damage(), pending.hunters(), grade, mvp);
            }
        });
    }

    /** The shadow that dealt the most damage. */
    public record Mvp(Component name, double damage) {
    }

    @Nullable
    private static Mvp mvp(UUID owner) {
        Map<UUID, Tally> tallies = SHADOW_DAMAGE.get(owner);
        if (tallies == null || tallies.isEmpty()) {
            return null;
        }
        Tally best = null;
        for (Tally tally : tallies.values()) {
            // A strict comparison keeps the first seen on ties, and HashMap order is unspecified,
            // so which tied shadow wins is not fixed.
            if (best == null || tally.damage > best.damage) {
                best = tally;
            }
        }
        // A best tally of zero damage names no MVP.
        return best == null || best.damage <= 0 ? null : new Mvp(best.name, best.damage);
    }

    /** The grade report: the clear cinematic (or a title and sound), then the rating lines in chat. */
    public static void show(ServerPlayer hunter, String dungeonId, DungeonRank rank,
            long seconds, int deaths, double damage, int hunters, Grade grade, @Nullable Mvp mvp) {
        Component letter = Component.literal(grade.letter()).withStyle(grade.colour(), ChatFormatting.BOLD);
        // A blank dungeon id, as in the preview, shows "?" instead of a translation key.
        Component name = dungeonId.isBlank() ? Component.literal("?")
                : Component.translatable("dungeon.slrdungeons." + dungeonId).withStyle(rank.colour());
        // when the cinematic plays it replaces the title and the sound
        boolean scene = ClearScene.play(hunter, name, grade.letter(), grade.colour(), Variety.clock(seconds));
        if (!scene) {
            EventSupport.title(hunter,
                    Component.translatable("title.slrdungeons.rating", letter)
                            .withStyle(grade.colour(), ChatFormatting.BOLD),
                    Component.translatable("title.slrdungeons.rating.subtitle").withStyle(ChatFormatting.GRAY));
        }

        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.rating.header", name)
                .withStyle(ChatFormatting.DARK_AQUA));
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.rating.time",
                Variety.clock(seconds), Variety.clock(par(rank, hunters))).withStyle(ChatFormatting.WHITE));
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.rating.deaths", deaths)
                .withStyle(deaths == 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.rating.damage",
                String.format(Locale.ROOT, "%.1f", damage / 2.0)).withStyle(ChatFormatting.WHITE));
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.rating.hunters", hunters)
                .withStyle(ChatFormatting.WHITE));
        if (mvp != null) {
            hunter.sendSystemMessage(Component.translatable("message.slrdungeons.rating.mvp",
                    mvp.name(), (int) Math.round(mvp.damage())).withStyle(ChatFormatting.DARK_PURPLE));
        }
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.rating.grade", letter)
                .withStyle(ChatFormatting.WHITE));
        if (grade == Grade.S) {
            hunter.sendSystemMessage(Component.translatable("message.slrdungeons.rating.bonus")
                    .withStyle(ChatFormatting.GOLD));
        }
        if (!scene) {
            hunter.playNotifySound(grade == Grade.S ? ModSounds.FX_SUCCESS.get() : ModSounds.FX_CHIME.value(),
                    SoundSource.PLAYERS, 0.7f, 1.0f);
        }
    }

    /** The dev preview: the run so far graded as it stands, or a forced grade. */
    public static Component preview(ServerPlayer hunter, @Nullable Grade forced) {
        RunWatch.Run run = RunWatch.peek(hunter);
        long seconds = run == null ? 0 : run.seconds(hunter.level().getGameTime());
        int deaths = run == null ? 0 : run.deaths();
        double damage = run == null ? 0.0 : run.damageTaken();
        // The preview grades against the hunter's rank (E when unknown) as a solo run. It reads
        // the shadow tally without clearing it.
        DungeonRank rank = SoloCraftCompat.getHunterRank(hunter).orElse(DungeonRank.E);
        Grade grade = forced != null ? forced
                : grade(rank, seconds, deaths, damage, hunter.getMaxHealth(), 1);
        show(hunter, "", rank, seconds, deaths, damage, 1, grade, mvp(hunter.getUUID()));
        return Component.translatable("message.slrdungeons.dev.variety.rating", grade.letter());
    }

    /** A hit taken by one of our mobs, tallied per shadow for the shadow's owner. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0) {
            return;
        }
        if (!(event.getEntity() instanceof DungeonMobEntity victim)
                || victim instanceof DungeonShadowEntity
                || victim.level().isClientSide() || !SlrWorlds.inADungeon(victim.level())) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        // Direct player hits never count. Only shadows, identified below, are tallied.
        if (attacker == null || attacker instanceof Player) {
            return;
        }
        // our own shadows name their owner; any other attacker is asked through SoloCraft
        UUID owner;
        // This must come before the DungeonMobEntity check, since a shadow is also a dungeon mob.
        if (attacker instanceof DungeonShadowEntity shadow) {
            owner = shadow.ownerId();
        } else if (attacker instanceof DungeonMobEntity) {
            return; // another dungeon mob, not a shadow
        } else {
            owner = SoloCraftCompat.shadowOwnerOf(attacker);
        }
        if (owner == null) {
            return;
        }
        Map<UUID, Tally> tallies = SHADOW_DAMAGE.get(owner);
        if (tallies == null) {
            // Overflow drops every owner's tally, not just the oldest.
            if (SHADOW_DAMAGE.size() >= SHADOW_OWNERS_CAP) SHADOW_DAMAGE.clear();
            tallies = new HashMap<>();
            SHADOW_DAMAGE.put(owner, tallies);
        }
        Tally tally = tallies.get(attacker.getUUID());
        if (tally == null) {
            // Past the cap, new shadows are ignored while already tracked ones keep accumulating.
            if (tallies.size() >= SHADOWS_PER_OWNER_CAP) {
                return;
            }
            tally = new Tally();
            tallies.put(attacker.getUUID(), tally);
        }
        // The name is refreshed on every hit, so the report shows the latest one.
        tally.name = attacker.getName();
        tally.damage += event.getNewDamage();
    }

    /** Arriving in a dungeon starts a fresh tally. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only arriving in a dungeon resets the tally. Leaving one keeps it.
        if (SlrWorlds.inADungeon(event.getEntity().level())) {
            SHADOW_DAMAGE.remove(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SHADOW_DAMAGE.remove(event.getEntity().getUUID());
    }

    /** Defers an action by {@link #DELAY_TICKS} server ticks; runs on the tick firing after the deadline. */
    private static void later(MinecraftServer server, Runnable action) {
        // When full, the oldest deferred action is dropped and never runs.
        if (DELAYED.size() >= 256) DELAYED.remove(0);
        DELAYED.add(new Delayed(server.getTickCount() + DELAY_TICKS, action));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (DELAYED.isEmpty()) return;
        int now = event.getServer().getTickCount();
        // Due actions are collected first and run after the loop, so an action that calls later()
        // cannot modify DELAYED mid-iteration.
        List<Runnable> due = new ArrayList<>();
        Iterator<Delayed> it = DELAYED.iterator();
        while (it.hasNext()) {
            Delayed d = it.next();
            if (d.due() <= now) { due.add(d.action()); it.remove(); }
        }
        due.forEach(Runnable::run);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // These maps are static and would otherwise carry over to the next server started in the
        // same process.
        PENDING.clear();
        SHADOW_DAMAGE.clear();
        DELAYED.clear();
    }
}
