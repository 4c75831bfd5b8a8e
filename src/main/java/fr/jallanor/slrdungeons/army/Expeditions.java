package fr.jallanor.slrdungeons.army;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowRoster;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Timed expeditions for raised shadows on top of {@link ShadowRoster}: send one on a trip, collect its
 * haul when it comes back.
 * <ul>
 *   <li><b>Return time</b> scales with the rank sent.</li>
 *   <li><b>The haul</b>, delivered through {@link PendingRewards}: SoloCraft mana crystals for the
 *       rank, some gate essence on the better runs, and a rare map fragment.</li>
 *   <li><b>The risk</b>: a shadow sent to a rank above its grade can come back wounded and unavailable
 *       for a while. It is never lost.</li>
 *   <li><b>The cap</b>: only {@link #cap} shadows can be out at once (+1 at System tier
 *       {@link #TIER_FOR_EXTRA}).</li>
 * </ul>
 * <p>
 * There is no scheduler. Returns are polled on the player's tick and settled when due, so a trip that
 * ends while its owner is offline is settled on the next login.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Expeditions {

    /** The rank the shadow was sent to, while out. */
    public static final String TAG_RANK = "slrdungeons_expedition_rank";

    /**
     * When the trip left (ms) -- a wound lasts as long as the trip did, so {@link #settle} needs the
     * start as well as the return time.
     */
    public static final String TAG_LEFT = "slrdungeons_expedition_left";

    /** Return time (ms) while out. */
    public static final String TAG_RETURNS = "slrdungeons_expedition_returns";

    /** Pinned unlock time (ms); absent or past = available. */
    public static final String TAG_WOUNDED = "slrdungeons_wounded_until";

    /** The roster's key in the player's persistent data. */
    private static final String ROOT = "sololeveling_shadow_monarch";
    private static final String ENTRY_ID = "id";
    private static final String ENTRY_NAME = "name";

    /** System tier that adds a slot to parallel expeditions. */
    public static final int TIER_FOR_EXTRA = 6;

    /** One wall-clock minute, in the tags' own unit (real wall-clock ms). */
    private static final long MINUTE = 60_000L;

    /** Ticks between return polls. */
    private static final int POLL = 100;

    /**
     * Why a send didn't happen. {@link #SENT} is the only success; every other value is a reason to
     * tell the monarch something.
     */
    public enum SendResult {
        SENT,
        /** No hunter, or {@code shadow_expeditions} is off. */
        DISABLED,
        /** The hunter is dead or spectating. */
        UNABLE,
        /** The hunter doesn't command the legion. */
        NOT_MONARCH,
        /** Not a raised roster entry id. */
        UNKNOWN,
        /** The shadow is currently out in the world. */
        OUT,
        /** Already on an expedition. */
        AWAY,
        /** Hurt and resting. Available in {@link #minutesLeft} minutes. */
        WOUNDED,
        /** Already {@link #cap} shadows out. */
        CAP,
        /** No return time for the rank. */
        BAD_RANK
    }

    /** What {@link #send} hands back: the return time only with {@link SendResult#SENT}, the wait only with AWAY or WOUNDED. */
    public record Sent(SendResult result, long returnsAt, long waitMillis, int cap) {
    }

    /** What came back: the rolled outcome, and the per-shadow facts the report line needs. */
    public record Returned(String rosterId, String creatureId, DungeonRank rank, boolean wounded,
                           List<ItemStack> loot, long woundedUntil) {
    }

    private Expeditions() { }

    /**
     * How long a trip to this rank takes, in real minutes. Returns 0 for a rank there is no return time
     * for, rather than throwing.
     */
    public static int minutesFor(DungeonRank rank) {
        return switch (rank) {
            case E -> 5;
            case D -> 10;
            case C -> 15;
            case B -> 25;
            case A -> 35;
            case S -> 45;
            default -> 0;
        };
    }

    /** Whether, and why, a shadow can't be sent: {@code AWAY} while on a trip, {@code WOUNDED} while resting, or null when it can be used. */
    @Nullable
    public static Away unavailable(@Nullable CompoundTag entry, long now) {
        if (entry == null) return null;
        if (entry.getLong(TAG_RETURNS) > 0L) return Away.AWAY;
        if (entry.getLong(TAG_WOUNDED) > now) return Away.WOUNDED;
        return null;
    }

    /**
     * Why a shadow can't be sent, told apart so the caller says the true thing: one that is on its way
     * back is not wounded, and one that is resting is not away.
     */
    public enum Away { AWAY, WOUNDED }

    /** Time left until the shadow is available again (ms). */
    public static long waitMillis(@Nullable CompoundTag entry, long now) {
        Away away = unavailable(entry, now);
        if (away == null) return 0L;
        long due = away == Away.AWAY ? entry.getLong(TAG_RETURNS) : entry.getLong(TAG_WOUNDED);
        return Math.max(0L, due - now);
    }

    /** Whole minutes left for the report, never showing "0" for a trip that is due in the next few seconds. */
    public static int minutesLeft(long millis) {
        // Ceiling division with a floor of 1 for any positive wait: 1 ms shows 1, 60,000 ms shows
        // 1, 61,000 ms shows 2. Zero or negative shows 0.
        return millis <= 0L ? 0 : (int) Math.max(1L, (millis + MINUTE - 1L) / MINUTE);
    }

    /** How many shadows can be out at once: the cap rule, plus one slot once {@link #TIER_FOR_EXTRA} is reached. 0 when the rule is 0 or less. */
    public static int cap(ServerPlayer hunter) {
        int base = SlrGameRules.count(hunter.level(), SlrGameRules.SHADOW_EXPEDITION_CAP, 3);
        if (base <= 0) return 0;
        return base + (SystemEvolution.activeTier(hunter).number() >= TIER_FOR_EXTRA ? 1 : 0);
    }

    /** How many raised shadows are currently out. */
    public static int awayCount(ServerPlayer hunter) {
        int out = 0;
        for (CompoundTag entry : ShadowLegion.raisedEntries(hunter)) {
            if (entry.getLong(TAG_RETURNS) > 0L) out++;
        }
        return out;
    }

    /** Chance of a wounded return, from how far the rank outranks the grade. */
    public static double woundChance(DungeonRank rank, ShadowGrade grade) {
        // The gap is the rank's numeric value (capped at 6), minus 1, minus the grade ordinal. The
        // chance is 0.10 + 0.15 per step of gap, clamped to [0.05, 0.80]. A gap of 0 gives 0.10, a
        // gap of 2 gives 0.40, a gap of -1 hits the 0.05 floor, and a gap of 5 or more hits the
        // 0.80 ceiling.
        int gap = Math.min(6, rank.numeric()) - 1 - grade.ordinal();
        return Math.max(0.05, Math.min(0.80, 0.10 + 0.15 * gap));
    }

    /** Sends one raised shadow out. */
    public static Sent send(@Nullable ServerPlayer hunter, String rosterId, DungeonRank rank, long now) {
        // The cap is worked out before the null check so every result carries it. With a null
        // hunter it is 0.
        int cap = hunter == null ? 0 : cap(hunter);
        if (hunter == null
                || !SlrGameRules.enabled(hunter.level(), SlrGameRules.SHADOW_EXPEDITIONS, true)) {
            return new Sent(SendResult.DISABLED, 0L, 0L, cap);
        }
        // A bad rank is rejected before any check on the hunter or the shadow, since nothing could
        // be scheduled for it.
        if (minutesFor(rank) <= 0) return new Sent(SendResult.BAD_RANK, 0L, 0L, cap);
        if (!hunter.isAlive() || hunter.isSpectator()) return new Sent(SendResult.UNABLE, 0L, 0L, cap);
        if (!MonarchIdentity.commandsTheLegion(hunter)) return new Sent(SendResult.NOT_MONARCH, 0L, 0L, cap);

        CompoundTag entry = ShadowLegion.raisedEntry(hunter, rosterId);
        if (entry == null) return new Sent(SendResult.UNKNOWN, 0L, 0L, cap);
        if (ShadowLegion.isOut(hunter, entry)) return new Sent(SendResult.OUT, 0L, 0L, cap);
        // The state is named, not collapsed to a bool, so the monarch is told which of the two is true
        // and how long it still lasts.
        Away away = unavailable(entry, now);
        if (away != null) {
            return new Sent(away == Away.AWAY ? SendResult.AWAY : SendResult.WOUNDED,
                    0L, waitMillis(entry, now), cap);
        }
        // With a cap of 0, every send ends here, because the away count is never below 0.
        if (awayCount(hunter) >= cap) return new Sent(SendResult.CAP, 0L, 0L, cap);

        // The minutes are multiplied by a long, so the sum is long arithmetic. A B-rank trip is 25
        // * 60,000 = 1,500,000 ms after now.
        long returns = now + minutesFor(rank) * MINUTE;
        // Only a lapsed wound stamp can still be here, since a future one returned WOUNDED above.
        // It is dropped so the entry holds trip tags only.
        entry.remove(TAG_WOUNDED);
        entry.putString(TAG_RANK, rank.id());
        entry.putLong(TAG_LEFT, now);
        entry.putLong(TAG_RETURNS, returns);
        rePutRoster(hunter);
        // Keeps the earliest pending return, so the poll wakes for whichever trip is due first.
        // Absent, this stores the new return time.
        NEXT_DUE.merge(hunter.getUUID(), returns, Math::min);
        SlrLog.debug("Army: {} sent {} on a {}-rank expedition, back in {} min",
                hunter.getGameProfile().getName(), rosterId, rank.id(), minutesFor(rank));
        return new Sent(SendResult.SENT, returns, 0L, cap);
    }

    /**
     * Settles every trip that has come due and clears wounds that have run out. Returns what came back,
     * for the caller's chat line; usually empty.
     */
    public static List<Returned> returnDue(@Nullable ServerPlayer hunter, long now) {
        List<Returned> settled = new ArrayList<>();
        if (hunter == null) return settled;

        // Stays at Long.MAX_VALUE when nothing is out, so the poll skips scans until a send lowers
        // it. Wound expiry is not tracked here. A stale wound stamp still does not block, because
        // unavailable() compares it against now.
        long next = Long.MAX_VALUE;
        boolean touched = false;
        for (CompoundTag entry : ShadowLegion.raisedEntries(hunter)) {
            long wounded = entry.getLong(TAG_WOUNDED);
            if (wounded > 0L && wounded <= now) {
                entry.remove(TAG_WOUNDED);
                touched = true;
            }
            long returns = entry.getLong(TAG_RETURNS);
            if (returns <= 0L) continue;
            if (returns > now) {
                next = Math.min(next, returns);
                continue;
            }
            settled.add(settle(hunter, entry, now));
            touched = true;
        }
        if (touched) rePutRoster(hunter);
        // Replaces, never merges: this scan saw every pending return.
        NEXT_DUE.put(hunter.getUUID(), next);
        return settled;
    }

    /** Rolls the outcome, banks the haul, and says so. Never loses the shadow. */
    private static Returned settle(ServerPlayer hunter, CompoundTag entry, long now) {
        // A missing or unparsable rank, or one with no return time, settles as an E-rank trip.
        DungeonRank rank = DungeonRank.tryParse(entry.getString(TAG_RANK))
                .filter(r -> minutesFor(r) > 0)
                .orElse(DungeonRank.E);
        ShadowGrade grade = ShadowPromotionHandler.carriedGrade(entry);
        long returns = entry.getLong(TAG_RETURNS);
        long left = entry.getLong(TAG_LEFT);
        // Trips without a usable send stamp fall back to the rank's schedule.
        long trip = left > 0L && left < returns ? returns - left : minutesFor(rank) * MINUTE;

        // Seeded by the entry and the return time, so one trip always rolls the same outcome.
        RandomSource roll = RandomSource.create(entry.getString(ENTRY_ID).hashCode() * 31L + returns);
        // The wound roll is drawn first and the loot draws follow from the same generator.
        // Reordering them changes every outcome for a given seed.
        boolean wounded = roll.nextDouble() < woundChance(rank, grade);
        List<ItemStack> loot = loot(rank, grade, wounded, roll);

        // The trip tags are removed before the wound is written, so the entry reads as WOUNDED or
        // available, never AWAY.
        entry.remove(TAG_RANK);
        entry.remove(TAG_LEFT);
        entry.remove(TAG_RETURNS);
        // The wound runs from the return time, not from now. Example: a 25-minute trip settled 30
        // minutes after its return writes no wound at all.
        long woundedUntil = wounded ? returns + trip : 0L;
        // A wound lasts as long as the trip did; one that already ran out is not written.
        if (woundedUntil > now) entry.putLong(TAG_WOUNDED, woundedUntil);
        else entry.remove(TAG_WOUNDED);

        // Each stack is handed over as a copy, so the list kept in Returned and used for the chat
        // line is a separate object.
        for (ItemStack stack : loot) PendingRewards.give(hunter, stack.copy());

        String creatureId = ShadowRoster.sourceOf(entry);
        Component name = ShadowLegion.nameComponent(entry);
        Component haul = lootLine(loot);
        Component message;
        if (wounded && woundedUntil > now) {
            message = Component.translatable("army.slrdungeons.expedition.returned_wounded",
                            name, rank.id(), minutesLeft(woundedUntil - now), haul)
                    .withStyle(ChatFormatting.GOLD);
        } else {
            // Unhurt, or the wound already ran out before the trip was settled.
            message = Component.translatable("army.slrdungeons.expedition.returned",
                            name, rank.id(), haul)
                    .withStyle(ChatFormatting.DARK_AQUA);
        }
        hunter.sendSystemMessage(message);
        // The signal reports the rolled outcome, so it says "wounded" even when the wound had
        // already run out and the chat line said unhurt.
        QuestSignals.emit(hunter, "expedition_returned", wounded ? "wounded" : "success");
        SlrLog.debug("Army: {}'s {} returned from {} ({}), {} stacks",
                hunter.getGameProfile().getName(), creatureId, rank.id(),
                wounded ? "wounded" : "success", loot.size());
        // The wounded flag is the raw roll. woundedUntil can be at or before now when the wound
        // already lapsed.
        return new Returned(entry.getString(ENTRY_ID), creatureId, rank, wounded, loot, woundedUntil);
    }

    /**
     * The haul: mana crystals ({@link SoloCraftItems#manaCrystal} resolves the item for the rank), gate
     * essence on unhurt returns, and a rare map fragment, scaled by rank and grade. Deterministic for a
     * seed. A wounded return pays about half.
     */
    public static List<ItemStack> loot(DungeonRank rank, ShadowGrade grade, boolean wounded, RandomSource roll) {
        List<ItemStack> loot = new ArrayList<>();
        // 1, plus half the grade ordinal, plus 0 or 1. Ordinal 3 gives 2 or 3. A wounded return
        // halves this with a floor of 1, so both 2 and 3 become 1.
        int crystals = 1 + grade.ordinal() / 2 + roll.nextInt(2);
        if (wounded) crystals = Math.max(1, crystals / 2);
        loot.add(new ItemStack(SoloCraftItems.manaCrystal(rank), crystals));

        // A wounded return skips this block and its coin-flip draw, so the fragment roll below
        // comes from a different position in the sequence.
        if (!wounded) {
            // C rank and up always gives 1. Below C a coin flip decides, and that draw only
            // happens below C. A rank of A or higher with a grade of GENERAL or higher adds 1
            // more, for at most 2.
            int essence = (rank.numeric() >= DungeonRank.C.numeric() ? 1 : (roll.nextBoolean() ? 1 : 0))
                    + (rank.numeric() >= DungeonRank.A.numeric() && grade.ordinal() >= ShadowGrade.GENERAL.ordinal() ? 1 : 0);
            if (essence > 0) loot.add(new ItemStack((ItemLike) ModItems.GATE_ESSENCE.get(), essence));
        }

        // 0.04 plus 0.01 per rank step, capped at 6 steps. At 6 this is 0.10, and a wounded return
        // halves it to 0.05.
        double fragment = 0.04 + 0.01 * Math.min(6, rank.numeric());
        if (wounded) fragment /= 2.0;
        if (roll.nextDouble() < fragment) loot.add(new ItemStack((ItemLike) ModItems.MAP_FRAGMENT.get(), 1));
        return loot;
    }

    private static Component lootLine(List<ItemStack> loot) {
        MutableComponent line = Component.empty();
        for (int i = 0; i < loot.size(); i++) {
            if (i > 0) line.append(Component.literal(", "));
            ItemStack stack = loot.get(i);
            line.append(Component.translatable("army.slrdungeons.expedition.loot_item",
                    stack.getCount(), stack.getHoverName()));
        }
        return line;
    }

    // =====================================================================
    // Bulk recall
    // =====================================================================

    /**
     * Brings every trip home now. Trips are settled, never cancelled: the outcome is still rolled and
     * the haul still paid. Returns what came back, for the caller's wrap-up line.
     */
    public static List<Returned> finishAll(ServerPlayer hunter, long now) {
        for (CompoundTag entry : ShadowLegion.raisedEntries(hunter)) {
            // Force "due now", without touching anything else about the trip (rank, left) -- which is
            // what makes it still settle rather than be treated as cancelled.
            if (entry.getLong(TAG_RETURNS) > now) entry.putLong(TAG_RETURNS, now);
        }
        return returnDue(hunter, now);
    }

    /**
     * Clears every wound.
     *
     * @return how many were cleared
     */
    public static int healAll(ServerPlayer hunter) {
        int healed = 0;
        for (CompoundTag entry : ShadowLegion.raisedEntries(hunter)) {
            // Any long stamp counts, including one that already lapsed but wasn't cleared yet.
            if (entry.contains(TAG_WOUNDED, Tag.TAG_LONG)) {
                entry.remove(TAG_WOUNDED);
                healed++;
            }
        }
        if (healed > 0) rePutRoster(hunter);
        return healed;
    }

    /**
     * Lists every shadow that is away or wounded, under a header with the away count and the cap.
     * A shadow is never lost, so this counts pending returns and wounds, never dead shadows.
     */
    public static List<Component> describe(ServerPlayer hunter, long now) {
        List<Component> lines = new ArrayList<>();
        int out = 0;
        List<Component> rows = new ArrayList<>();
        for (CompoundTag entry : ShadowLegion.raisedEntries(hunter)) {
            Away state = unavailable(entry, now);
            if (state == null) continue;
            Component name = ShadowLegion.nameComponent(entry);
            int minutes = minutesLeft(waitMillis(entry, now));
            if (state == Away.AWAY) {
                out++;
                rows.add(Component.translatable("army.slrdungeons.expedition.list_away",
                                name, entry.getString(TAG_RANK), minutes, entry.getString(ENTRY_ID))
                        .withStyle(ChatFormatting.GRAY));
            } else {
                rows.add(Component.translatable("army.slrdungeons.expedition.list_wounded",
                                name, minutes, entry.getString(ENTRY_ID))
                        .withStyle(ChatFormatting.RED));
            }
        }

        // The header counts away shadows only, not wounded ones. The cap can show 0 when the rule
        // is off.
        lines.add(Component.translatable("army.slrdungeons.expedition.list_header", out, cap(hunter))
                .withStyle(ChatFormatting.DARK_AQUA));
        if (rows.isEmpty()) {
            lines.add(Component.translatable("army.slrdungeons.expedition.list_empty")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            lines.addAll(rows);
        }
        return lines;
    }

    /** Puts the roster compound back under its own key, so the edited entries are written through. */
    private static void rePutRoster(ServerPlayer hunter) {
        CompoundTag data = hunter.getPersistentData();
        // No roster compound means nothing is written.
        if (data.contains(ROOT, Tag.TAG_COMPOUND)) data.put(ROOT, data.getCompound(ROOT));
    }

    // =====================================================================
    // Polling
    // =====================================================================

    /** Per player: the earliest return currently pending. */
    private static final Map<UUID, Long> NEXT_DUE = new HashMap<>();

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) return;
        // Drops a stale cached due time, so the call below rescans and stores a fresh one.
        NEXT_DUE.remove(hunter.getUUID());
        // Settle whatever came home while they were offline before they try to send the next lot.
        returnDue(hunter, System.currentTimeMillis());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Polls every 100 ticks, about 5 s at 20 TPS, so a return can be settled up to that much
        // late.
        if (!(event.getEntity() instanceof ServerPlayer hunter) || !SlrPoll.due(hunter, POLL)) return;
        long now = System.currentTimeMillis();
        Long due = NEXT_DUE.get(hunter.getUUID());
        // No cached time means a full scan. A future time skips the scan entirely.
        if (due == null || due <= now) returnDue(hunter, now);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        NEXT_DUE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        NEXT_DUE.clear();
    }
}
