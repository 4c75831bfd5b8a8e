package fr.jallanor.slrdungeons.quest.world;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.exam.ArenaSupport;
import fr.jallanor.slrdungeons.story.RunWatch;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.party.PartyService;

/**
 * Turns game events into the open-world quest signals: boss kills, dungeon
 * clears, rank and level rises, and quest choices.
 *
 * <p>While a signal is being emitted, the facts about the hunter it is for are
 * available through {@link #moment}.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class HunterSignals {
    /** How far from a boss a party member may stand and still be credited with the kill. */
    private static final double CREDIT_RANGE = 128.0;

    private static final int RISE_POLL = 200;
    /**
     * The peaks live in the player's persisted data under these keys. Renaming a key makes every
     * hunter's next reading a first sight, which emits nothing.
     */
    private static final String TAG_PEAK_RANK = "slrdungeons_world_peak_rank";
    private static final String TAG_PEAK_LEVEL = "slrdungeons_world_peak_level";

    /**
     * One signal for one hunter, with the facts of the fight that caused it.
     *
     * @param watched     a run was being timed for this hunter; the next four mean something only then
     * @param deaths      how many times they fell in that run
     * @param damageTaken how much damage they took in that run
     * @param shadows     whether they summoned a shadow in that run
     * @param seconds     how long the run had lasted
     * @param credited    how many hunters this kill was credited to
     */
    public record Moment(UUID hunter, String signal, String subject, DungeonRank rank,
                         boolean watched, int deaths, double damageTaken, boolean shadows,
                         long seconds, int credited) {
    }

    /**
     * The run facts of a Moment, without the hunter, signal and subject.
     */
    private record Facts(boolean watched, int deaths, double damageTaken, boolean shadows, long seconds) {
    }

    /** The credited hunters of a boss's death and their facts, read before the death was handled. */
    private record Before(Map<UUID, Facts> hunters) {
    }

    /**
     * Keyed by the event object itself, so beforeDeath and afterDeath pair up only on the very
     * same event.
     */
    private static final Map<LivingDeathEvent, Before> PENDING = new IdentityHashMap<>();

    /**
     * The moment of the emit in progress. say restores the previous value afterwards, so an emit
     * nested inside another leaves the outer moment in place.
     */
    private static Moment current;

    private HunterSignals() {
    }

    /**
     * The moment currently being delivered, if it is for this hunter, signal
     * and subject; otherwise null.
     */
    @Nullable
    public static Moment moment(ServerPlayer hunter, String signal, @Nullable String subject) {
        Moment now = current;
        // A null subject never matches, because it is compared with equals.
        if (now == null || !now.hunter().equals(hunter.getUUID())
                || !now.signal().equals(signal) || !now.subject().equals(subject)) {
            return null;
        }
        return now;
    }

    /** The hunter's rank as SoloCraft reports it, never below E. */
    public static int rankOf(ServerPlayer hunter) {
        // Takes the higher of the two SoloCraft readings, so a hunter with no rank reads as E.
        return Math.max(DungeonRank.E.numeric(), Math.max(
                SoloCraftCompat.getHunterRankNumber(hunter),
                SoloCraftCompat.getEarnedHunterRank(hunter)));
    }

    /** The hunter's level as SoloCraft reports it. */
    public static int levelOf(ServerPlayer hunter) {
        return SoloCraftCompat.getProgressLevel(hunter);
    }

    /**
     * Reads, at high priority, the facts of the killer and of the party
     * members near the boss before other handlers change them.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void beforeDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only non-shadow bosses dying on the server side are recorded.
        if (!isBoss(dead) || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // trial creatures don't count for open-world quests
        if (ArenaSupport.isTrialCreature(dead)) {
            return;
        }

        // A death credited to no player produces no signals.
        ServerPlayer killer = SlrKills.credit(event);
        if (killer == null) {
            return;
        }
        // Every hunter's run length is measured at this same game time.
        long now = level.getGameTime();
        Map<UUID, Facts> hunters = new LinkedHashMap<>();
        // The killer goes in first. The insertion order is kept, so the killer is signalled first,
        // and putIfAbsent keeps the killer's facts if the killer is also a party member.
        hunters.put(killer.getUUID(), facts(killer, now));
        for (ServerPlayer member : PartyService.onlineMembers(killer)) {
            // Compares squared distances: 128 * 128 = 16384.
            if (member.level() == dead.level() && member.distanceToSqr(dead) <= CREDIT_RANGE * CREDIT_RANGE) {
                hunters.putIfAbsent(member.getUUID(), facts(member, now));
            }
        }
        // Entries whose afterDeath never ran would otherwise pile up. Once there are more than 64,
        // the whole map is dropped.
        if (PENDING.size() > 64) {
            PENDING.clear();
        }
        PENDING.put(event, new Before(hunters));
    }

    private static Facts facts(ServerPlayer hunter, long now) {
        RunWatch.Run run = RunWatch.peek(hunter);
        return run == null
                ? new Facts(false, 0, 0, false, 0)
                : new Facts(true, run.deaths(), run.damageTaken(), run.summonedShadow(), run.seconds(now));
    }

    /**
     * Emits the signals once every other handler has run, and only if the
     * death was not cancelled. Hunters no longer online are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterDeath(LivingDeathEvent event) {
        // Removed before any check, so a cancelled or unmatched death still leaves nothing behind.
        Before before = PENDING.remove(event);
        // receiveCanceled lets cancelled deaths reach here to clear their entry, and this check
        // then drops them.
        if (before == null || event.isCanceled() || !(event.getEntity() instanceof DungeonMobEntity boss)
                || !(boss.level() instanceof ServerLevel level)) {
            return;
        }
        String dungeonId = boss.definition().dungeonId();
        String creatureId = boss.definition().id();
        DungeonRank rank = boss.dungeonRank();
        // a boss that escaped its dungeon gives no dungeon clear
        boolean escaped = DungeonBreakHandler.escaped(boss);
        // Counts everyone read before the death, including hunters who have since gone offline.
        int credited = before.hunters().size();
        for (Map.Entry<UUID, Facts> hunter : before.hunters().entrySet()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(hunter.getKey());
            if (player == null) {
                continue;
            }
            Facts facts = hunter.getValue();
            // For each hunter, dungeon_cleared is emitted before boss_slain.
            if (!escaped && SlrWorlds.inItsDungeon(boss)) {
                say(player, "dungeon_cleared", dungeonId, rank, facts, credited);
            }
            say(player, "boss_slain", creatureId, rank, facts, credited);
        }
    }

    private static void say(ServerPlayer hunter, String signal, String subject, DungeonRank rank,
                            Facts facts, int credited) {
        // Saves the outer moment so that a nested say does not leave current pointing at the inner
        // moment.
        Moment was = current;
        current = new Moment(hunter.getUUID(), signal, subject, rank,
                facts.watched(), facts.deaths(), facts.damageTaken(), facts.shadows(),
                facts.seconds(), credited);
        try {
            QuestSignals.emit(hunter, signal, subject, 1);
        } finally {
            // Restored even if the emit throws.
            current = was;
        }
    }

    /** A dungeon boss that is not a shadow. */
    private static boolean isBoss(LivingEntity entity) {
        return entity instanceof DungeonMobEntity creature
                && !(creature instanceof DungeonShadowEntity)
                && creature.tier() == MobTier.BOSS;
    }

    /** Polls rank and level now and then, since no event announces a rise. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SlrPoll.due(player, RISE_POLL)) {
            return;
        }
        noticeRise(player, rankOf(player), levelOf(player));
    }

    /**
     * Compares this reading with the best the hunter has had and keeps the
     * higher. The first reading only records the peak and emits nothing.
     *
     * @return whether this reading rose
     */
    public static boolean noticeRise(ServerPlayer player, int rank, int level) {
        CompoundTag persisted = persisted(player);
        // First sight depends on the rank tag alone. getInt gives 0 for a missing tag, so both
        // peaks start at 0.
        boolean firstSight = !persisted.contains(TAG_PEAK_RANK);
        int peakRank = persisted.getInt(TAG_PEAK_RANK);
        int peakLevel = persisted.getInt(TAG_PEAK_LEVEL);
        // A rise in either rank or level counts as a rise.
        if (!firstSight && rank <= peakRank && level <= peakLevel) {
            return false;
        }
        // Each peak keeps its own maximum, so a higher level with a lower rank never lowers the
        // stored rank.
        persisted.putInt(TAG_PEAK_RANK, Math.max(rank, peakRank));
        persisted.putInt(TAG_PEAK_LEVEL, Math.max(level, peakLevel));
        if (firstSight) {
            return false;
        }
        QuestSignals.emit(player, "hunter_rose",
                DungeonRank.fromNumeric(Math.max(rank, peakRank)).id(), Math.max(level, peakLevel));
        return true;
    }

    /** Signals that the player took the given choice of a quest. */
    static void choiceMade(ServerPlayer player, String questId, String choiceId) {
        // The subject joins the two ids, e.g. quest "q1" and choice "spare" give "q1:spare".
        QuestSignals.emit(player, "choice_made", questId + ":" + choiceId, 1);
    }

    /** The player's persisted data tag, created if missing. */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        // Returns the stored compound, so writes to it are kept in the player's data.
        return data.getCompound("PlayerPersisted");
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears the static state so none of it carries over to the next server started in the
        // same process.
        PENDING.clear();
        current = null;
    }
}
