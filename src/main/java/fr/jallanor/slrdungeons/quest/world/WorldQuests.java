package fr.jallanor.slrdungeons.quest.world;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.content.LandmarkHandler;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.quest.world.HunterSignals.Moment;
import fr.jallanor.slrdungeons.quest.world.WorldQuest.Choice;
import fr.jallanor.slrdungeons.quest.world.WorldQuest.Deed;
import fr.jallanor.slrdungeons.quest.world.WorldQuest.Reward;
import fr.jallanor.slrdungeons.quest.world.WorldQuest.Stack;
import fr.jallanor.slrdungeons.quest.world.WorldQuestState.Status;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.trade.TraderHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.world.shrine.Shrines;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side handling of world quests: hearing signals, offering, accepting, turning in,
 * choosing and abandoning.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class WorldQuests {

    /** Accept an offered quest at its giver. */
    public static final int ACCEPT = 0;

    /** Hand in a finished quest to its giver. */
    public static final int TURN_IN = 1;

    /** Pick one of the choices of a quest that is waiting for a decision. */
    public static final int CHOOSE = 2;

    /** Drop an active or ready quest, returning the items it handed out. */
    public static final int ABANDON = 3;

    /** How close an in-person giver has to be. */
    static final double REACH = 6.0D;

    /** Up to this many new offers are named one by one; more get a single summary line. */
    private static final int NAMED_OFFERS = 3;

    /**
     * Static, so it outlives one server. A second server start in the same process does not add a
     * second signal hook.
     */
    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    private WorldQuests() {
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        listen();
    }

    /** Subscribe to quest signals. Idempotent. */
    public static void listen() {
        // compareAndSet lets only the first caller subscribe, even if two threads call at once.
        if (LISTENING.compareAndSet(false, true)) {
            QuestSignals.listen(WorldQuests::hear);
        }
    }

    /** Whether world quests are enabled by game rule. */
    static boolean running(ServerPlayer player) {
        return SlrGameRules.enabled(player.serverLevel(), SlrGameRules.WORLD_QUESTS, true);
    }

    /* ===================================================================================
     * Signals: one hook hears every signal and feeds the quests it serves.
     * =================================================================================== */

    /** One signal: advance the active deeds it serves and discover the hidden quests it triggers. */
    public static void hear(ServerPlayer player, String signal, @Nullable String type, int amount) {
        // Zero or negative amounts are ignored, as is every signal while the game rule is off.
        if (amount <= 0 || !running(player)) {
            return;
        }
        // A rank rise re-offers quests; it counts toward no deed.
        if ("hunter_rose".equals(signal)) {
            refresh(player, true);
            return;
        }
        // A reported choice is never counted as a deed.
        if ("choice_made".equals(signal)) {
            return;
        }
        WorldQuestState state = WorldQuestState.of(player);
        List<WorldQuest> counted = new ArrayList<>();
        List<WorldQuest> revealed = new ArrayList<>();
        boolean refound = false;
        for (WorldQuest quest : WorldQuestBook.all()) {
            Status status = state.status(quest.id());
            // The branches are exclusive: an active quest whose deed counts this signal is not
            // retargeted by the same signal, and only quests still at NONE can be revealed.
            if (status == Status.ACTIVE && heard(player, state, quest.deed(), signal, type)) {
                counted.add(quest);
            } else if (status == Status.ACTIVE && followsItsFind(quest)
                    && heard(player, state, quest.trigger(), signal, type)
                    && !Shrines.stillWaiting(player.server, state.target(quest.id()))) {
                // Its shrine is gone: the quest follows the newly found one.
                refound |= refind(player, state, quest, type);
            } else if (status == Status.NONE && quest.hidden()
                    && heard(player, state, quest.trigger(), signal, type)) {
                revealed.add(quest);
            }
        }
        // Signals that touch nothing send no page unless a quest was retargeted, so ordinary
        // signals cost no packet.
        if (counted.isEmpty() && revealed.isEmpty()) {
            if (refound) {
                sync(player);
            }
            return;
        }
        for (WorldQuest quest : counted) {
            // Progress is stored clamped to the deed's requirement, but the unclamped sum decides
            // completion. With 5 required, 4 done and an amount of 3, the sum is 7, 5 is stored
            // and the deed is done.
            int now = state.progress(quest.id()) + amount;
            state.progress(quest.id(), Math.min(now, quest.deed().required()));
            if (now >= quest.deed().required()) {
                deedDone(player, state, quest);
            } else {
                tell(player, Component.translatable("message.slrdungeons.worldquest.progress",
                        Component.translatable(quest.nameKey()), now, quest.deed().required()),
                        ChatFormatting.GRAY);
            }
        }
        // Rank and level are read once, before any discovery in this signal.
        int rank = HunterSignals.rankOf(player);
        int level = HunterSignals.levelOf(player);
        for (WorldQuest quest : revealed) {
            // The find count grows even while the gates stay shut. With a trigger of 3 reached
            // below the minimum rank, the quest stays NONE until a later refresh sees the count
            // and discovers it.
            int found = state.found(quest.id()) + amount;
            state.found(quest.id(), found);
            if (found >= quest.trigger().required() && state.status(quest.id()) == Status.NONE
                    && gates(state, quest, rank, level)) {
                discover(player, state, quest, type);
            }
        }
        sync(player);
    }

    /**
     * Whether a hidden quest is found at a shrine and its deed points back at its own
     * remembered target.
     */
    private static boolean followsItsFind(WorldQuest quest) {
        // The trigger must name a shrine, and the deed must point at this quest's own remembered
        // target as "@" plus its id.
        return quest.hidden() && quest.trigger() != null && quest.trigger().subject() != null
                && quest.trigger().subject().startsWith("shrine_")
                && ("@" + quest.id()).equals(quest.deed().subject());
    }

    /** Move the quest's target to the place named after the colon in the payload. */
    private static boolean refind(ServerPlayer player, WorldQuestState state, WorldQuest quest,
            @Nullable String payload) {
        // Everything after the first colon becomes the new target, so "a:b:c" gives "b:c". A
        // payload with no colon leaves the target as it was and reports no change.
        if (payload != null && payload.indexOf(':') >= 0) {
            state.target(quest.id(), payload.substring(payload.indexOf(':') + 1));
            tell(player, Component.translatable("message.slrdungeons.worldquest.retarget",
                    Component.translatable(quest.nameKey())), ChatFormatting.GOLD);
            return true;
        }
        return false;
    }

    /**
     * Whether {@code signal} (with its payload) completes one unit of the deed: the signal and
     * subject must match, the minimum rank must be met, and the deed's condition must hold.
     */
    static boolean heard(ServerPlayer player, WorldQuestState state, Deed deed,
            String signal, @Nullable String payload) {
        // Delivery deeds are never advanced by signals; they are settled only by turnIn, which
        // counts the items held.
        if (deed.delivery() || !deed.signal().equals(signal)) {
            return false;
        }
        // A subject of the form "@id" compares the payload with the target remembered for that
        // quest id, not with a fixed subject.
        String target = deed.subject() != null && deed.subject().startsWith("@")
                ? state.target(deed.subject().substring(1)) : null;
        if (!deed.matches(payload, target)) {
            return false;
        }
        Moment moment = HunterSignals.moment(player, signal, payload);
        // A deed with a minimum rank fails whenever no moment is known for the signal.
        if (deed.minRank() != null
                && (moment == null || moment.rank().numeric() < deed.minRank().numeric())) {
            return false;
        }
        return switch (deed.condition()) {
            case NONE -> true;
            case HOLDING -> deed.item() != null && WorldRewards.count(player, deed.item()) > 0;
            // FLAWLESS, UNTOUCHED and SWIFT all need a watched moment; an unwatched run fails them
            // even with no deaths or damage.
            case FLAWLESS -> moment != null && moment.watched() && moment.deaths() == 0;
            case SOLO -> moment != null && moment.credited() <= 1 && !moment.shadows();
            case UNTOUCHED -> moment != null && moment.watched() && moment.damageTaken() <= 0D;
            // A time of zero seconds fails, so a run with no measured time never counts as swift.
            case SWIFT -> moment != null && moment.watched()
                    && moment.seconds() > 0 && moment.seconds() <= deed.param();
        };
    }

    /* ===================================================================================
     * The board.
     * =================================================================================== */

    /** Recompute which quests are on offer for the player's current rank and level. */
    public static List<WorldQuest> refresh(ServerPlayer player, boolean announce) {
        return refresh(player, HunterSignals.rankOf(player), HunterSignals.levelOf(player), announce);
    }

    /**
     * Recompute which quests are on offer, discover hidden quests whose trigger is already met,
     * start giverless quests, and return the newly offered ones, announcing them if asked.
     */
    public static List<WorldQuest> refresh(ServerPlayer player, int rank, int level, boolean announce) {
        List<WorldQuest> offered = new ArrayList<>();
        if (!running(player)) {
            return offered;
        }
        WorldQuestState state = WorldQuestState.of(player);
        for (WorldQuest quest : WorldQuestBook.all()) {
            // Only quests still at NONE are considered, so an offer already on the board is never
            // offered or announced twice.
            if (state.status(quest.id()) != Status.NONE) {
                continue;
            }
            if (!gates(state, quest, rank, level)) {
                continue;
            }
            if (quest.hidden()) {
                // Discovery here passes no payload, so no target is remembered for a quest found
                // this way.
                if (state.found(quest.id()) >= quest.trigger().required()) {
                    discover(player, state, quest, null);
                }
            } else if (quest.giver() == WorldGiver.HIDDEN) {
                // Quests without a giver start on their own once their gates open.
                start(player, state, quest);
                tell(player, Component.translatable("message.slrdungeons.worldquest.continues",
                        Component.translatable(quest.nameKey())), ChatFormatting.LIGHT_PURPLE);
                tell(player, Component.translatable(quest.tellKey()), ChatFormatting.GRAY);
            } else {
                state.status(quest.id(), Status.AVAILABLE);
                offered.add(quest);
            }
        }
        if (announce && !offered.isEmpty()) {
            // The summary line is used on the first refresh ever and for more than NAMED_OFFERS
            // new offers. With 4 offers the player gets one count line, not 4 names.
            if (state.seen() && offered.size() <= NAMED_OFFERS) {
                for (WorldQuest quest : offered) {
                    tell(player, Component.translatable("message.slrdungeons.worldquest.offered",
                            Component.translatable(quest.giver().nameKey()),
                            Component.translatable(quest.nameKey())), ChatFormatting.YELLOW);
                }
            } else {
                // The first sight, or a large batch, gets one summary line instead of a list.
                tell(player, Component.translatable("message.slrdungeons.worldquest.board", offered.size()),
                        ChatFormatting.YELLOW);
            }
        }
        // The board is marked as seen even when nothing was offered or announce was false. A
        // silent first refresh therefore uses up the first-sight summary.
        state.seen(true);
        return offered;
    }

    /** Whether the hunter meets a quest's rank, level, standing and prior quests. */
    static boolean gates(WorldQuestState state, WorldQuest quest, int rank, int level) {
        if (rank < quest.minRank().numeric() || level < quest.minLevel()) {
            return false;
        }
        if (quest.famous() != null && state.famous() < quest.famous().numeric()) {
            return false;
        }
        for (String requirement : quest.requires()) {
            if (!state.satisfied(requirement)) {
                return false;
            }
        }
        return true;
    }

    /** Mark the quest active, reset its progress and hand over its starting items. */
    private static void start(ServerPlayer player, WorldQuestState state, WorldQuest quest) {
        // Progress is reset so a quest accepted again after being abandoned starts from nothing.
        state.status(quest.id(), Status.ACTIVE);
        state.progress(quest.id(), 0);
        for (Stack stack : quest.gives()) {
            WorldRewards.give(player, stack.item(), stack.count());
        }
    }

    /** Start a hidden quest and announce the find to the player. */
    static void discover(ServerPlayer player, WorldQuestState state, WorldQuest quest, @Nullable String payload) {
        start(player, state, quest);
        // Remember the place the payload names, unless it is one of the mod's own ids.
        if (payload != null && payload.indexOf(':') >= 0 && !payload.startsWith("slrdungeons:")) {
            state.target(quest.id(), payload.substring(payload.indexOf(':') + 1));
        }
        // Title timings are in ticks: half a second fade-in, three seconds shown, one second
        // fade-out.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(
                "message.slrdungeons.worldquest.hidden.title").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable(quest.nameKey()).withStyle(ChatFormatting.WHITE)));
        player.level().playSound(null, player.blockPosition(), ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.6F, 1.3F);
        tell(player, Component.translatable("message.slrdungeons.worldquest.found",
                Component.translatable(quest.nameKey())), ChatFormatting.GOLD);
        tell(player, Component.translatable(quest.tellKey()), ChatFormatting.GRAY);
        WorldQuestJournal.write(player, "found", quest.id());
        SlrLog.debug("{} found world quest {}", player.getGameProfile().getName(), quest.id());
    }

    /** The deed is complete: ask for the choice, bring it to its giver, or settle it then and there. */
    private static void deedDone(ServerPlayer player, WorldQuestState state, WorldQuest quest) {
        if (!quest.choices().isEmpty()) {
            // Open the decision screen as soon as the deed is done.
            state.status(quest.id(), Status.DECIDING);
            tell(player, Component.translatable("message.slrdungeons.worldquest.deciding",
                    Component.translatable(quest.nameKey())), ChatFormatting.LIGHT_PURPLE);
            // The page goes out first so the client already holds the DECIDING entry when the
            // choice screen opens.
            sync(player);
            send(player, new ModNetwork.OpenWorldChoice(quest.id()));
        } else if (quest.giver().inPerson()) {
            state.status(quest.id(), Status.READY);
            tell(player, Component.translatable("message.slrdungeons.worldquest.ready",
                    Component.translatable(quest.nameKey()),
                    Component.translatable(quest.giver().nameKey())), ChatFormatting.GREEN);
        } else {
            // Quests from givers that are not in person are settled as soon as the deed is done.
            complete(player, state, quest, null);
        }
    }

    /** Finish a quest: take its items, pay its rewards, record it and re-offer the board. */
    private static void complete(ServerPlayer player, WorldQuestState state, WorldQuest quest, @Nullable Choice choice) {
        // The status and choice are recorded before the closing refresh, so that refresh sees this
        // quest as DONE. A quest finished without a choice stores an empty choice id.
        state.status(quest.id(), Status.DONE);
        state.choice(quest.id(), choice == null ? "" : choice.id());
        // Copies, so adding the choice's items and rewards leaves the quest's own lists unchanged.
        List<Stack> takes = new ArrayList<>(quest.takes());
        List<Reward> rewards = new ArrayList<>(quest.rewards());
        if (choice != null) {
            takes.addAll(choice.takes());
            rewards.addAll(choice.rewards());
        }
        for (Stack stack : takes) {
            WorldRewards.take(player, stack.item(), stack.count());
        }
        List<Component> paid = WorldRewards.pay(player, state, quest.band(), rewards);
        player.level().playSound(null, player.blockPosition(), ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.7F, 1.2F);
        tell(player, paid.isEmpty()
                ? Component.translatable("message.slrdungeons.worldquest.done_plain", Component.translatable(quest.nameKey()))
                : Component.translatable("message.slrdungeons.worldquest.done",
                        Component.translatable(quest.nameKey()), WorldRewards.join(paid)), ChatFormatting.GOLD);
        WorldQuestJournal.write(player, choice == null ? "done" : "chose:" + choice.id(), quest.id());
        SlrLog.debug("{} finished world quest {}{}", player.getGameProfile().getName(), quest.id(),
                choice == null ? "" : " choosing " + choice.id());
        // Report the choice so that other systems can react to it.
        if (choice != null) {
            HunterSignals.choiceMade(player, quest.id(), choice.id());
        }
        // Finishing can open gates for other quests, so the board is re-offered with an
        // announcement.
        refresh(player, true);
    }

    /* ===================================================================================
     * Actions from the client.
     * =================================================================================== */

    /**
     * One action from the quest screen. Unknown quests and unknown actions are ignored;
     * every handled action is followed by a sync.
     */
    public static void act(ServerPlayer player, String id, int action, String choice) {
        // An unknown quest id is dropped silently, with no message and no sync.
        WorldQuest quest = WorldQuestBook.byId(id).orElse(null);
        if (quest == null) {
            return;
        }
        if (!running(player)) {
            tell(player, Component.translatable("message.slrdungeons.worldquest.off"), ChatFormatting.GRAY);
            return;
        }
        WorldQuestState state = WorldQuestState.of(player);
        switch (action) {
            case ACCEPT -> accept(player, state, quest);
            case TURN_IN -> turnIn(player, state, quest);
            case CHOOSE -> choose(player, state, quest, choice);
            case ABANDON -> abandon(player, state, quest);
            // An unknown action returns without a sync. Every known action syncs, even when it was
            // refused.
            default -> {
                return;
            }
        }
        sync(player);
    }

    /** Accept a quest at its giver, receiving its starting items. */
    public static boolean accept(ServerPlayer player, WorldQuestState state, WorldQuest quest) {
        if (state.status(quest.id()) != Status.AVAILABLE) {
            return false;
        }
        if (!present(player, quest.giver())) {
            notHere(player, quest.giver());
            return false;
        }
        start(player, state, quest);
        tell(player, Component.translatable("message.slrdungeons.worldquest.accepted",
                Component.translatable(quest.nameKey())), ChatFormatting.YELLOW);
        tell(player, Component.translatable(quest.tellKey()), ChatFormatting.GRAY);
        return true;
    }

    /**
     * Hand a quest to its giver: a ready quest completes, and an active delivery quest takes
     * the required items first.
     */
    public static boolean turnIn(ServerPlayer player, WorldQuestState state, WorldQuest quest) {
        Status status = state.status(quest.id());
        // Only an ACTIVE delivery quest is handed in this way; other quests must already be READY.
        boolean delivery = quest.deed().delivery() && status == Status.ACTIVE;
        if (status != Status.READY && !delivery) {
            return false;
        }
        if (!present(player, quest.giver())) {
            notHere(player, quest.giver());
            return false;
        }
        if (delivery) {
            Deed deed = quest.deed();
            int held = WorldRewards.count(player, deed.item());
            if (held < deed.required()) {
                tell(player, Component.translatable("message.slrdungeons.worldquest.short",
                        deed.required(), itemName(deed.item()), held), ChatFormatting.GRAY);
                return false;
            }
            WorldRewards.take(player, deed.item(), deed.required());
            // Progress is set to the full requirement so the page shows the delivery as complete.
            state.progress(quest.id(), deed.required());
            // A delivery quest with choices stops at DECIDING after its items are taken; the
            // choice later completes it.
            if (!quest.choices().isEmpty()) {
                // Quests with choices go to the decision instead of completing here.
                deedDone(player, state, quest);
                return true;
            }
        }
        complete(player, state, quest, null);
        return true;
    }

    /** Complete a deciding quest with the picked choice, if the player stands where it must be made. */
    public static boolean choose(ServerPlayer player, WorldQuestState state, WorldQuest quest, String bid) {
        if (state.status(quest.id()) != Status.DECIDING) {
            return false;
        }
        Choice picked = quest.choice(bid);
        if (picked == null) {
            return false;
        }
        // A choice with no place can be made anywhere; a choice with a place needs the player at
        // that giver.
        if (picked.at() != null && !present(player, picked.at())) {
            notHere(player, picked.at());
            return false;
        }
        complete(player, state, quest, picked);
        return true;
    }

    /**
     * Drop an active or ready quest from a giver: the items it handed out go back and it is
     * offered again. Hidden and giverless quests cannot be dropped.
     */
    public static boolean abandon(ServerPlayer player, WorldQuestState state, WorldQuest quest) {
        Status status = state.status(quest.id());
        // Hidden and giverless quests cannot be dropped; only ACTIVE and READY ones can.
        if ((status != Status.ACTIVE && status != Status.READY) || quest.hidden()
                || quest.giver() == WorldGiver.HIDDEN) {
            return false;
        }
        // Gifts of the same item are merged, and unknown items or empty counts are skipped. Two
        // gifts of 2 and 3 of one item owe 5.
        Map<String, Integer> owed = new LinkedHashMap<>();
        for (Stack stack : quest.gives()) {
            if (WorldRewards.item(stack.item()).isPresent() && stack.count() > 0) {
                owed.merge(stack.item(), stack.count(), Integer::sum);
            }
        }
        // Every owed item is checked before any is taken, so a short inventory leaves both the
        // inventory and the quest unchanged.
        for (Map.Entry<String, Integer> item : owed.entrySet()) {
            int held = WorldRewards.count(player, item.getKey());
            if (held < item.getValue()) {
                tell(player, Component.translatable("message.slrdungeons.worldquest.abandon_short",
                        Component.translatable(quest.nameKey()), item.getValue(),
                        itemName(item.getKey()), held), ChatFormatting.GRAY);
                return false;
            }
        }
        for (Map.Entry<String, Integer> item : owed.entrySet()) {
            WorldRewards.take(player, item.getKey(), item.getValue());
        }
        // Abandoning returns the quest to AVAILABLE with no progress; the find count and
        // remembered target stay as they were.
        state.status(quest.id(), Status.AVAILABLE);
        state.progress(quest.id(), 0);
        tell(player, Component.translatable("message.slrdungeons.worldquest.abandoned",
                Component.translatable(quest.nameKey())), ChatFormatting.GRAY);
        return true;
    }

    /**
     * Whether the hunter stands with a giver: instructors and traders must be within reach,
     * famous and hidden givers always count as present.
     */
    public static boolean present(ServerPlayer player, WorldGiver giver) {
        return switch (giver) {
            // The search box is the player's box grown by REACH blocks on every side.
            case INSTRUCTOR -> !player.level().getEntitiesOfClass(Mob.class,
                    player.getBoundingBox().inflate(REACH), LandmarkHandler::isInstructor).isEmpty();
            case QUARTERMASTER -> !player.level().getEntitiesOfClass(Mob.class,
                    player.getBoundingBox().inflate(REACH), TraderHandler::isTrader).isEmpty();
            case FAMOUS, HIDDEN -> true;
        };
    }

    /** The in-person giver the hunter stands with, if any. */
    @Nullable
    static WorldGiver standingAt(ServerPlayer player) {
        // When both givers are near, the instructor is reported.
        if (present(player, WorldGiver.INSTRUCTOR)) {
            return WorldGiver.INSTRUCTOR;
        }
        if (present(player, WorldGiver.QUARTERMASTER)) {
            return WorldGiver.QUARTERMASTER;
        }
        return null;
    }

    private static void notHere(ServerPlayer player, WorldGiver giver) {
        tell(player, Component.translatable("message.slrdungeons.worldquest.not_here",
                Component.translatable(giver.nameKey())), ChatFormatting.GRAY);
    }

    /** Refresh and sync the board, then open the quest screen for this giver. */
    public static void openFor(ServerPlayer player, @Nullable WorldGiver giver) {
        if (!running(player)) {
            tell(player, Component.translatable("message.slrdungeons.worldquest.off"), ChatFormatting.GRAY);
            return;
        }
        refresh(player, true);
        sync(player);
        // An empty id opens the screen without a giver.
        send(player, new ModNetwork.OpenWorldQuests(giver == null ? "" : giver.id()));
    }

    /** A famous hunter helped the player with a break: raise the standing and announce new offers. */
    public static void famousHunterHelped(ServerPlayer player, Component hunterName, DungeonRank broke) {
        if (!running(player)) {
            return;
        }
        WorldQuestState state = WorldQuestState.of(player);
        // The standing becomes the numeric value of the rank just broken.
        state.famous(broke.numeric());
        // The refresh is silent because every new offer is named below, however many there are.
        for (WorldQuest quest : refresh(player, false)) {
            if (quest.giver() == WorldGiver.FAMOUS) {
                tell(player, Component.translatable("message.slrdungeons.worldquest.famous",
                        hunterName, Component.translatable(quest.nameKey())), ChatFormatting.AQUA);
            } else {
                tell(player, Component.translatable("message.slrdungeons.worldquest.offered",
                        Component.translatable(quest.giver().nameKey()),
                        Component.translatable(quest.nameKey())), ChatFormatting.YELLOW);
            }
        }
    }

    /** Speaking to a famous hunter opens his board while one of his quests is offered or deciding. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        var target = event.getTarget();
        // Famous hunters are recognised only by the boolean flag in their persistent data.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !target.getPersistentData().getBoolean("slrdungeons_famous_hunter")
                || !running(player)) {
            return;
        }
        WorldQuestState state = WorldQuestState.of(player);
        for (WorldQuest quest : WorldQuestBook.all()) {
            Status status = state.status(quest.id());
            // The interaction is cancelled only when there is something to show; otherwise the
            // entity's normal interaction goes ahead.
            if (quest.giver() == WorldGiver.FAMOUS && (status == Status.AVAILABLE || status == Status.DECIDING)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                openFor(player, WorldGiver.FAMOUS);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && running(player)) {
            refresh(player, true);
        }
    }

    /* ===================================================================================
     * The client's view.
     * =================================================================================== */

    /** One entry per quest the player knows of; quests still at NONE are left out. */
    public static List<WorldQuestEntry> entries(ServerPlayer player) {
        WorldQuestState state = WorldQuestState.of(player);
        WorldGiver at = standingAt(player);
        List<WorldQuestEntry> out = new ArrayList<>();
        for (WorldQuest quest : WorldQuestBook.all()) {
            Status status = state.status(quest.id());
            if (status == Status.NONE) {
                continue;
            }
            Deed deed = quest.deed();
            boolean delivering = deed.delivery() && status == Status.ACTIVE;
            // An active delivery shows the items held now, not the stored progress.
            int progress = delivering ? WorldRewards.count(player, deed.item()) : state.progress(quest.id());
            // Single-step deeds send 0 as the requirement, while deliveries always send their
            // count. A kill deed of 1 sends 0; a delivery of 1 sends 1.
            int required = deed.delivery() || deed.required() > 1 ? deed.required() : 0;
            boolean needsGiver = status == Status.AVAILABLE || status == Status.READY || delivering;
            // The entry counts as here unless it needs an in-person giver that the player is not
            // standing with.
            boolean here = !needsGiver || !quest.giver().inPerson() || quest.giver() == at;
            out.add(new WorldQuestEntry(quest.id(), status.code(), progress, required, state.choice(quest.id()), here));
        }
        return out;
    }

    /** Send the hunter his whole current quest page. */
    public static void sync(ServerPlayer player) {
        WorldGiver at = standingAt(player);
        send(player, new ModNetwork.WorldQuestPage(running(player),
                at == null ? "" : at.id(),
                WorldBand.of(HunterSignals.rankOf(player), HunterSignals.levelOf(player)).id(),
                entries(player)));
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Any runtime failure while sending is logged and dropped, so a packet that cannot be sent
        // never interrupts quest handling.
        try {
            PacketDistributor.sendToPlayer(player, payload);
        } catch (RuntimeException noChannel) {
            SlrLog.debug("world quests: could not send {} to {}: {}",
                    payload.type().id(), player.getGameProfile().getName(), noChannel.toString());
        }
    }

    private static void tell(ServerPlayer player, Component line, ChatFormatting colour) {
        player.sendSystemMessage(SystemAuthority.say(player, line, colour));
    }

    private static Component itemName(String id) {
        // An item id that cannot be resolved is shown as the raw id text.
        return WorldRewards.item(id).<Component>map(item -> item.getDescription())
                .orElseGet(() -> Component.literal(id));
    }
}
