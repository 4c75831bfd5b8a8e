package fr.jallanor.slrdungeons.goals.periodic;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.network.GoalsNetwork;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.HunterKillXp;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.progress.system.SystemMoments;
import fr.jallanor.slrdungeons.quest.world.HunterSignals;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/// The daily/weekly quests of the SYSTEM, over the shared [PeriodicBoard].
///
/// The board is rolled and progressed server-side. A board is re-drawn once its day (or
/// week) has passed, or when it is empty.
///
/// **Weighting**: every template has a weight that depends on whether its signal has already
/// been heard during this server session.
@EventBusSubscriber(modid = "slrdungeons")
public final class PeriodicQuests {
    /// The daily board's slot count.
    public static final int DAILY_SLOTS = 3;
    /// The weekly board's slot count.
    public static final int WEEKLY_SLOTS = 2;

    /// Poll interval of the period check.
    private static final int ROLL_POLL = 600;

    /// Chance that a finished weekly quest gives an extra item.
    static final float WEEKLY_ITEM_CHANCE = 0.3F;
    /// Share of the extra weekly items that are awakening stones.
    static final float STONE_SHARE = 0.6F;
    static final int DAILY_BONUS_ESSENCE = 2;
    static final int WEEKLY_BONUS_ESSENCE = 3;

    /// Signals that some template listens to.
    private static final Set<String> SIGNALS;

    /// Signals heard at least once during this server session; feeds the weighting of the
    /// draw. Cleared when the server stops.
    private static final Set<String> HEARD = ConcurrentHashMap.newKeySet();
    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    static {
        Set<String> signals = new HashSet<>();
        for (var template : PeriodicTemplate.values()) {
            // Templates without a signal add nothing here, and heard() always treats them as
            // unheard.
            if (template.trigger().signal() != null) {
                signals.add(template.trigger().signal());
            }
        }
        SIGNALS = Set.copyOf(signals);
    }

    private PeriodicQuests() {}

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        listen();
    }

    /// Subscribes to quest signals, once.
    public static void listen() {
        // Compare-and-set keeps repeated calls, such as one per server start, from registering a
        // second listener.
        if (LISTENING.compareAndSet(false, true)) {
            QuestSignals.listen(PeriodicQuests::hear);
        }
    }

    /// Are periodic quests on, with at least one scope enabled?
    public static boolean running(ServerPlayer player) {
        return SlrGameRules.enabled(player.serverLevel(), SlrGameRules.PERIODIC_QUESTS, true)
            && (scopeOn(player, PeriodicTemplate.Scope.DAILY) || scopeOn(player, PeriodicTemplate.Scope.WEEKLY));
    }

    /// Is the game rule of this scope on?
    public static boolean scopeOn(ServerPlayer player, PeriodicTemplate.Scope scope) {
        // Any scope other than DAILY reads the weekly rule.
        return SlrGameRules.enabled(player.serverLevel(),
            scope == PeriodicTemplate.Scope.DAILY ? SlrGameRules.DAILY_QUESTS : SlrGameRules.WEEKLY_QUESTS, true);
    }

    /// Are periodic quests and the daily board both on?
    public static boolean dailyRunning(ServerPlayer player) {
        return SlrGameRules.enabled(player.serverLevel(), SlrGameRules.PERIODIC_QUESTS, true)
            && scopeOn(player, PeriodicTemplate.Scope.DAILY);
    }

    /// Rolls whatever is due, then returns the player's board.
    public static PeriodicBoard board(ServerPlayer player) {
        PeriodicBoard board = PeriodicBoard.of(player);
        rollIfDue(player, board);
        return board;
    }

    /// Clears the scopes that are turned off, re-draws every scope whose period came around
    /// (or whose board is empty) and settles a day that ended on the way. Returns the scopes
    /// that changed.
    static java.util.Set<PeriodicTemplate.Scope> rollIfDue(ServerPlayer player, PeriodicBoard board) {
        java.util.Set<PeriodicTemplate.Scope> rolled = java.util.EnumSet.noneOf(PeriodicTemplate.Scope.class);
        // Indexed by Scope.ordinal(), so this array must hold one period per scope in the enum's
        // declaration order: today for DAILY, this week for WEEKLY.
        long[] now = { PeriodicClock.today(), PeriodicClock.thisWeek() };
        for (var scope : PeriodicTemplate.Scope.values()) {
            long period = now[scope.ordinal()];
            long was = board.period(scope);
            // A disabled scope is emptied but keeps its period, so turning it back on within the
            // same period re-draws without settling a day.
            if (!scopeOn(player, scope)) {
                if (!board.quests(scope).isEmpty()) {
                    board.put(scope, new ArrayList<>());
                    rolled.add(scope);
                }
                continue;
            }
            // The same period with an empty board still re-draws, for example after the scope's
            // rule was turned back on or a draw came back empty.
            if (was == period && !board.quests(scope).isEmpty()) {
                continue;
            }
            // Long.MIN_VALUE marks a board that was never rolled or was force-reset; such a board
            // starts fresh without settling a day. Only the daily scope settles.
            if (scope == PeriodicTemplate.Scope.DAILY && was != Long.MIN_VALUE && was != period) {
                // allMatch is true on an empty list, so a day whose board was empty counts as all
                // closed.
                boolean closedAll = board.quests(scope).stream().allMatch(PeriodicBoard.Quest::done);
                board.endedDay(was, closedAll);
            }
            board.period(scope, period);
            // A full new draw: nothing taken and no optional quest yet.
            board.put(scope, draw(player, scope, slots(scope), List.of(), false));
            // Each new period can earn its bonus again.
            board.bonusPaid(scope, false);
            rolled.add(scope);
        }
        return rolled;
    }

    static int slots(PeriodicTemplate.Scope scope) {
        return scope == PeriodicTemplate.Scope.DAILY ? DAILY_SLOTS : WEEKLY_SLOTS;
    }

    private static boolean heard(PeriodicTemplate template) {
        var signal = template.trigger().signal();
        return signal != null && HEARD.contains(signal);
    }

    /// Weighted draw among the templates of the scope that are offerable at the hunter's rank
    /// and not in `taken`. At most one optional quest per board (`optionalTaken` tells whether
    /// one is already there). Fewer than `count` come back when the pool runs dry.
    static List<PeriodicBoard.Quest> draw(ServerPlayer player, PeriodicTemplate.Scope scope,
                                          int count, List<PeriodicTemplate> taken, boolean optionalTaken) {
        // Rank and tier are read once, so every quest of this draw rolls at the same values.
        int rank = HunterSignals.rankOf(player);
        int tier = SystemEvolution.activeTier(player).number();
        List<PeriodicTemplate> pool = new ArrayList<>();
        for (var template : PeriodicTemplate.values()) {
            if (template.scope() == scope && !taken.contains(template) && template.offerable(player, rank)) {
                pool.add(template);
            }
        }
        var random = player.getRandom();
        List<PeriodicBoard.Quest> out = new ArrayList<>(count);
        for (boolean optional = optionalTaken; out.size() < count; ) {
            int total = 0;
            for (var template : pool) {
                // Once the board holds an optional quest, the other optional templates weigh
                // nothing for the rest of the draw.
                if (optional && template.optional()) continue; // at most one optional
                total += template.weight(heard(template));
            }
            // The pool is spent, or every remaining template weighs zero; the caller then gets
            // fewer than count.
            if (total <= 0) break;
            // nextInt(total) is in [0, total). Subtracting weights while walking the pool picks
            // each template in proportion to its weight. Weights 3 and 1 give total 4: picks 0..2
            // choose the first, pick 3 the second.
            int pick = random.nextInt(total);
            PeriodicTemplate chosen = null;
            for (var template : pool) {
                if (optional && template.optional()) continue;
                pick -= template.weight(heard(template));
                if (pick < 0) { chosen = template; break; }
            }
            if (chosen == null) break;
            // Removed so one draw never offers the same template twice.
            pool.remove(chosen);
            optional |= chosen.optional();
            out.add(chosen.roll(rank, tier));
        }
        return out;
    }

    /// Records a known signal and credits the hunter's board when quests are running.
    static void hear(ServerPlayer hunter, String signal, @Nullable String detail, int amount) {
        // Unknown signals and non-positive amounts are dropped, so HEARD only ever holds template
        // signals.
        if (!SIGNALS.contains(signal) || amount <= 0) return;
        // Recorded even when quests are off, so the weighting counts every template signal heard
        // this session.
        HEARD.add(signal);
        if (!running(hunter)) return;
        advance(hunter, quest -> quest.template().trigger().credit(quest.rank(), hunter, signal, detail, amount));
    }

    // ===== Kills ==========================================================================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at lowest priority, after the other death handlers. Shadows, client-side deaths and
        // creatures that HunterKillXp calls worthless earn no credit.
        if (!(event.getEntity() instanceof DungeonMobEntity creature)
            || creature instanceof DungeonShadowEntity
            || creature.level().isClientSide()
            || HunterKillXp.worthless(creature)) return;
        ServerPlayer hunter = SlrKills.credit(event);
        if (hunter == null || !running(hunter)) return;
        creditKill(hunter, creature.dungeonRank(), creature.tier());
    }

    /// Credits a kill of the given rank and tier to the hunter's board.
    public static void creditKill(ServerPlayer hunter, DungeonRank rank, MobTier tier) {
        advance(hunter, quest -> quest.template().trigger().creditKill(quest.rank(), rank, tier));
    }

    /// Applies a credit to every unfinished quest, stores only the scopes that moved, pays out
    /// what just finished and resyncs. Progress that does not finish a quest is shown on the
    /// action bar. Returns the finished quests.
    static List<PeriodicBoard.Quest> advance(ServerPlayer hunter,
                                             java.util.function.ToIntFunction<PeriodicBoard.Quest> credit) {
        // Going through board() rolls any due period first, so credit never lands on an expired
        // board.
        PeriodicBoard board = board(hunter);
        var done = new ArrayList<PeriodicBoard.Quest>();
        boolean dirty = false;
        for (var scope : PeriodicTemplate.Scope.values()) {
            var quests = board.quests(scope);
            boolean moved = false;
            for (int i = 0; i < quests.size(); i++) {
                var quest = quests.get(i);
                if (quest.done()) continue;
                int amount = credit.applyAsInt(quest);
                if (amount <= 0) continue;
                // Some triggers keep their highest value instead of summing.
                int next = quest.template().trigger().keepsHighest()
                    ? Math.max(quest.progress(), amount)
                    : quest.progress() + amount;
                var advanced = quest.at(next);
                // An unchanged value, such as a keep-highest trigger reporting less than the
                // current progress, is neither stored nor shown.
                if (advanced.progress() == quest.progress()) continue;
                quests.set(i, advanced);
                moved = true;
                if (advanced.done()) {
                    done.add(advanced);
                } else {
                    noteProgress(hunter, quest, advanced);
                }
            }
            if (moved) {
                board.put(scope, quests);
                dirty = true;
            }
        }
        // Nothing moved, so no quest finished and there is nothing to pay or resync.
        if (!dirty) return done;

        for (var quest : done) {
            pay(hunter, quest);
        }
        if (!done.isEmpty()) {
            // Runs after the loop has stored every scope, since it reads the finished states from
            // the board.
            payBonuses(hunter, board);
            ModNetwork.sendSystemTo(hunter);
        }
        GoalsNetwork.sendTo(hunter);

        // Signals go out only after the payouts.
        for (var q : done) {
            QuestSignals.emit(hunter, "periodic_quest_done",
                q.template().scope().id() + ":" + q.template().id(), 1);
        }
        return done;
    }

    /// Shows progress on the action bar; kill quests only show it once, when they cross half
    /// their goal.
    private static void noteProgress(ServerPlayer hunter,
                                     PeriodicBoard.Quest before, PeriodicBoard.Quest after) {
        var trigger = after.template().trigger();
        boolean ranked = trigger == PeriodicTemplate.Trigger.KILL_RANKED
            || trigger == PeriodicTemplate.Trigger.KILL_ELITE;
        int half = after.goal() / 2;
        // Kill quests speak only on the step that crosses half. With goal 10, half is 5, so 4→6
        // shows and 6→7 does not. With goal 1, half is 0 and nothing is shown.
        if (ranked && (before.progress() >= half || after.progress() < half)) return;
        hunter.displayClientMessage(Component.translatable("goals.slrdungeons.progress",
            text(after), after.progress(), after.goal()).withStyle(ChatFormatting.AQUA), true);
    }

    /// A quest's line: its goal and its rank, coloured by rank.
    public static MutableComponent text(PeriodicBoard.Quest quest) {
        var rank = DungeonRank.fromNumeric(quest.rank());
        return Component.translatable(quest.template().textKey(),
            quest.goal(), Component.literal(rank.id()).withStyle(rank.colour()));
    }

    // ===== Rewards ========================================================================

    private static void pay(ServerPlayer hunter, PeriodicBoard.Quest quest) {
        var scope = quest.template().scope();
        StoryHandler.grantPoints(hunter, quest.points());
        Item essence = ModItems.GATE_ESSENCE.get();
        give(hunter, essence, quest.essence());
        hunter.sendSystemMessage(SystemAuthority.say(hunter,
            Component.translatable("goals.slrdungeons.done." + scope.id(),
                text(quest), quest.points(), quest.essence(), essence.getDescription()),
            ChatFormatting.AQUA));

        if (scope == PeriodicTemplate.Scope.WEEKLY) {
            float roll = hunter.getRandom().nextFloat();
            if (roll < WEEKLY_ITEM_CHANCE) {
                // One roll decides both whether an item drops and which one. Below 0.18 (0.3 ×
                // 0.6) gives a stone, and 0.18 up to 0.3 gives a key. That makes 18% stone, 12%
                // key and 70% nothing.
                Item item = roll < WEEKLY_ITEM_CHANCE * STONE_SHARE
                    ? ModItems.AWAKENING_STONE.get()
                    : ModItems.GOLDEN_KEY.get();
                give(hunter, item, 1);
                hunter.sendSystemMessage(Component.translatable("goals.slrdungeons.done.item",
                    item.getDescription()).withStyle(ChatFormatting.GOLD));
            }
        }
        hunter.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.6f, 1.35f);
    }

    /// Pays the bonus of every full board whose quests are all done and whose bonus was not
    /// paid yet.
    private static void payBonuses(ServerPlayer hunter, PeriodicBoard board) {
        for (var scope : PeriodicTemplate.Scope.values()) {
            var quests = board.quests(scope);
            // A board drawn short of its slot count never earns a bonus.
            if (board.bonusPaid(scope) || quests.size() < slots(scope)
                || !quests.stream().allMatch(PeriodicBoard.Quest::done)) {
                continue;
            }
            // Marked before paying. Only rollIfDue clears the flag, when it draws a new period.
            board.bonusPaid(scope, true);
            Item essence = ModItems.GATE_ESSENCE.get();
            if (scope == PeriodicTemplate.Scope.DAILY) {
                int points = dailyBonus(quests);
                StoryHandler.grantPoints(hunter, points);
                give(hunter, essence, DAILY_BONUS_ESSENCE);
                hunter.sendSystemMessage(SystemAuthority.say(hunter,
                    Component.translatable("goals.slrdungeons.bonus.daily",
                        points, DAILY_BONUS_ESSENCE, essence.getDescription()),
                    ChatFormatting.GOLD));
            } else {
                give(hunter, essence, WEEKLY_BONUS_ESSENCE);
                // The message depends on whether skill points are enabled.
                boolean skill = SlrGameRules.enabled(hunter.level(), SlrGameRules.SKILL_POINTS, true);
                hunter.sendSystemMessage(SystemAuthority.say(hunter,
                    Component.translatable(skill ? "goals.slrdungeons.bonus.weekly" : "goals.slrdungeons.bonus.weekly_no_skill",
                        WEEKLY_BONUS_ESSENCE, essence.getDescription()),
                    ChatFormatting.GOLD));
                SkillHandler.award(hunter, 1);
            }
            // Masks the accent to its low 24 bits, the RGB part without alpha.
            SystemMoments.burst(hunter, SystemEvolution.activeTier(hunter).accent() & 0xffffff);
            hunter.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.7f, 1.0f);
        }
    }

    /// The daily bonus: half the points of the day's quests, at least 1.
    public static int dailyBonus(List<PeriodicBoard.Quest> quests) {
        int worth = 0;
        for (var quest : quests) worth += quest.points();
        // Halving uses integer division: points 4, 5 and 6 give 15 / 2 = 7. An empty board or zero
        // points still gives 1.
        return Math.max(1, worth / 2);
    }

    /// Hands out `amount` items in stacks no larger than the item's max stack size, through
    /// [PendingRewards].
    static void give(ServerPlayer hunter, Item item, int amount) {
        int remaining = amount;
        // At least 1 so the loop always ends. 70 essence with a stack size of 64 goes out as 64,
        // then 6. A non-positive amount gives nothing.
        int max = Math.max(1, new ItemStack(item).getMaxStackSize());
        while (remaining > 0) {
            ItemStack stack = new ItemStack(item, Math.min(remaining, max));
            remaining -= stack.getCount();
            PendingRewards.give(hunter, stack);
        }
    }

    // ===== Rerolls and admin ==============================================================

    /// Outcome of a reroll. One reroll per day is shared by all boards, and only an
    /// unfinished quest can be rerolled.
    public enum Reroll {
        REROLLED,
        /// Today's reroll was already used.
        USED,
        /// The quest in the slot is already finished.
        FINISHED,
        /// No such slot on the board.
        NO_SLOT,
        /// No other template could be drawn for this board.
        NOTHING_ELSE,
        /// Periodic quests are not running.
        OFF;

        public String key() {
            // Locale.ROOT keeps the lowercasing independent of the server's locale; NOTHING_ELSE
            // maps to "goals.slrdungeons.reroll.nothing_else".
            return "goals.slrdungeons.reroll." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    // ===== Slots ==========================================================================

    /// Scope of a status-menu slot: 1..3 daily, 4..5 weekly, anything else is not a quest row.
    @Nullable
    static PeriodicTemplate.Scope scopeOf(int slot) {
        if (slot >= 1 && slot <= DAILY_SLOTS) return PeriodicTemplate.Scope.DAILY;
        if (slot > DAILY_SLOTS && slot <= DAILY_SLOTS + WEEKLY_SLOTS) return PeriodicTemplate.Scope.WEEKLY;
        return null;
    }

    /// 0-based index of the slot inside its scope's board.
    static int indexOf(int slot) {
        // Only meaningful for slots that scopeOf accepts: 1→0, 3→2, 4→0, 5→1.
        return slot - (slot <= DAILY_SLOTS ? 1 : DAILY_SLOTS + 1);
    }

    /// Re-draws the quest in a slot, once per day across all boards. The new draw excludes the
    /// templates already on the board; the board is resynced on success.
    public static Reroll reroll(ServerPlayer player, int slot) {
        if (!running(player)) return Reroll.OFF;
        var scope = scopeOf(slot);
        var board = board(player);
        // The null check comes first, so indexOf only sees slots 1..5. NO_SLOT is checked before
        // USED, so a bad slot reports NO_SLOT even after today's reroll.
        if (scope == null || indexOf(slot) >= board.quests(scope).size()) return Reroll.NO_SLOT;
        // One reroll day is kept per board and shared by both scopes.
        if (board.rerollDay() == PeriodicClock.today()) return Reroll.USED;
        var quests = board.quests(scope);
        int index = indexOf(slot);
        if (quests.get(index).done()) return Reroll.FINISHED;
        // The quest being replaced is in taken too, so the reroll never brings back the same
        // template.
        var taken = new ArrayList<PeriodicTemplate>();
        boolean optionalTaken = false;
        for (int i = 0; i < quests.size(); i++) {
            taken.add(quests.get(i).template());
            // The slot being replaced does not count, so rerolling the board's optional quest may
            // draw another optional one.
            if (i != index && quests.get(i).template().optional()) optionalTaken = true;
        }
        var reroll = draw(player, scope, 1, taken, optionalTaken);
        if (reroll.isEmpty()) return Reroll.NOTHING_ELSE;
        quests.set(index, reroll.get(0));
        board.put(scope, quests);
        // The day's reroll is used up only once a new quest is in place.
        board.rerollDay(PeriodicClock.today());
        GoalsNetwork.sendTo(player);
        return Reroll.REROLLED;
    }

    /// Is today's reroll still unused?
    public static boolean rerollReady(PeriodicBoard board) {
        return board.rerollDay() != PeriodicClock.today();
    }

    /// Clears the period marker(s) and the reroll day, then re-draws right away through the
    /// normal draw. [only] narrows the reset to one scope; no day is settled and nothing is
    /// announced.
    public static void forceReset(ServerPlayer player, @Nullable PeriodicTemplate.Scope only) {
        var board = PeriodicBoard.of(player);
        for (var scope : PeriodicTemplate.Scope.values()) {
            if (only == null || only == scope) {
                // A period of Long.MIN_VALUE never equals the current one, so board() below
                // re-draws it and rollIfDue settles no day for it.
                board.period(scope, Long.MIN_VALUE);
            }
        }
        // Frees today's reroll as well.
        board.rerollDay(Long.MIN_VALUE);
        board(player); // re-draw now instead of waiting for the next poll
        GoalsNetwork.sendTo(player);
    }

    /// Finishes a slot's quest with its goal (the payout fires through [advance]). False when
    /// the slot is missing or its quest is already done.
    public static boolean complete(ServerPlayer player, int slot) {
        var scope = scopeOf(slot);
        if (scope == null) return false;
        var quests = board(player).quests(scope);
        if (indexOf(slot) >= quests.size() || quests.get(indexOf(slot)).done()) return false;
        var template = quests.get(indexOf(slot)).template();
        // Crediting the full goal reaches the goal under both summing and keep-highest triggers. A
        // template belongs to one scope and appears once per board, so only this slot's quest
        // matches.
        return !advance(player, quest -> quest.template() == template ? quest.goal() : 0).isEmpty();
    }

    /// Puts a given template in a slot, overriding the draw. False on a mismatched scope, a
    /// missing slot, or when the template is already in another slot of the board.
    public static boolean place(ServerPlayer player, int slot, PeriodicTemplate template) {
        var scope = scopeOf(slot);
        if (scope == null || template.scope() != scope) return false;
        var board = board(player);
        var quests = board.quests(scope);
        int index = indexOf(slot);
        if (index >= quests.size()) return false;
        for (int i = 0; i < quests.size(); i++) {
            if (i != index && quests.get(i).template() == template) return false; // no duplicates
        }
        // The quest is rolled fresh at the hunter's current rank and tier. Any progress in the
        // slot is dropped, and the reroll day is untouched.
        quests.set(index, template.roll(HunterSignals.rankOf(player), SystemEvolution.activeTier(player).number()));
        board.put(scope, quests);
        GoalsNetwork.sendTo(player);
        return true;
    }

    // ===== Lifecycle ======================================================================

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Clears what GoalsNetwork holds for this player before the first send of the session.
        GoalsNetwork.forget(player.getUUID());
        // Rolls due periods before the board is sent.
        if (running(player)) check(player);
        GoalsNetwork.sendTo(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // ROLL_POLL is 600 ticks, 30 seconds at 20 ticks per second.
        if (SlrPoll.due(player, ROLL_POLL) && running(player)) {
            check(player);
        }
    }

    /// Rolls what is due; announces new boards only when the player already had a daily
    /// board, and resyncs if anything rolled.
    private static void check(ServerPlayer player) {
        var board = PeriodicBoard.of(player);
        // Read before rollIfDue, which overwrites the period. A first-ever board still holds
        // Long.MIN_VALUE and is drawn without an announcement.
        boolean continuing = board.period(PeriodicTemplate.Scope.DAILY) != Long.MIN_VALUE;
        var rolled = rollIfDue(player, board);
        if (rolled.isEmpty()) return;
        if (continuing) {
            // A scope cleared because its rule is off also lands in rolled, hence the filter
            // below.
            for (var scope : rolled) {
                // Only announce scopes that are enabled.
                if (!scopeOn(player, scope)) continue;
                player.sendSystemMessage(SystemAuthority.say(player,
                    Component.translatable("goals.slrdungeons.new_board." + scope.id()), ChatFormatting.AQUA));
            }
        }
        GoalsNetwork.sendTo(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        GoalsNetwork.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        GoalsNetwork.forgetAll();
        // Static state outlives a server in the same JVM, so it is cleared here and the next
        // session starts with nothing heard. LISTENING stays set, so the listener is registered
        // only once per JVM.
        HEARD.clear();
    }
}
