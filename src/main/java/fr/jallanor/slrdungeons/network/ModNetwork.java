package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.army.GrandMarshal;
import fr.jallanor.slrdungeons.army.ShadowTravel;
import fr.jallanor.slrdungeons.client.JournalScreen;
import fr.jallanor.slrdungeons.client.LegionHook;
import fr.jallanor.slrdungeons.client.QuestScreen;
import fr.jallanor.slrdungeons.client.TradeHook;
import fr.jallanor.slrdungeons.client.WorldQuestHook;
import fr.jallanor.slrdungeons.compat.solocraft.MonarchDoors;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowArise;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.economy.HunterGold;
import fr.jallanor.slrdungeons.economy.SystemShop;
import fr.jallanor.slrdungeons.news.NewsEntry;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.progress.AscensionHandler;
import fr.jallanor.slrdungeons.progress.DungeonCodex;
import fr.jallanor.slrdungeons.progress.MonarchCourt;
import fr.jallanor.slrdungeons.progress.MonarchPower;
import fr.jallanor.slrdungeons.progress.Skill;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.quest.world.ClientWorldQuestLog;
import fr.jallanor.slrdungeons.quest.world.WorldQuestEntry;
import fr.jallanor.slrdungeons.quest.world.WorldQuests;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.story.StoryQuest;
import fr.jallanor.slrdungeons.trade.TradeOffer;
import fr.jallanor.slrdungeons.trade.TraderHandler;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payloads and handlers for the mod's screens, both directions.
 *
 * <p>The server makes every change; clients only cache and show what they
 * are sent. Client-to-server packets carry ids as strings, which the server
 * resolves itself and drops when unknown.
 */
public final class ModNetwork {

    /**
     * The channel version both sides register under. Raise it whenever any payload's wire layout
     * below changes.
     */
    private static final String VERSION = "3";

    private ModNetwork() {}

    /** Cooldown for bulk orders, door presses and Arise, in server ticks. */
    private static final int ORDER_COOLDOWN_TICKS = 10;

    /**
     * 4 ticks is a fifth of a second at the normal 20 ticks per second. This is the limit for page
     * requests that only read state.
     */
    private static final int REQUEST_TICKS = 4;
    /**
     * Each ledger maps a player to the server tick of their last accepted packet. These are plain
     * HashMaps, so every reader and writer must stay on the server thread.
     */
    private static final Map<UUID, Integer> LAST_REQUEST_LEGION = new HashMap<>();
    private static final Map<UUID, Integer> LAST_REQUEST_CODEX = new HashMap<>();
    private static final Map<UUID, Integer> LAST_REQUEST_QUESTS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_REQUEST_NEWS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_REQUEST_WORLD_QUESTS = new HashMap<>();

    /**
     * 2 ticks, a tenth of a second, for single actions that change state.
     */
    private static final int ACTION_TICKS = 2;
    private static final Map<UUID, Integer> LAST_ACTION = new HashMap<>();
    private static final Map<UUID, Integer> LAST_TRADE = new HashMap<>();
    private static final Map<UUID, Integer> LAST_REQUEST_SHOP = new HashMap<>();
    private static final Map<UUID, Integer> LAST_REQUEST_POSTS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_POST_TRAVEL = new HashMap<>();
    private static final Map<UUID, Integer> LAST_SHOP_ACT = new HashMap<>();
    private static final Map<UUID, Integer> LAST_WORLD_QUEST_ACT = new HashMap<>();

    /**
     * 1 tick: at most one spend or purchase per server tick. A second one in the same tick is
     * dropped.
     */
    private static final int SPEND_TICKS = 1;
    private static final Map<UUID, Integer> LAST_SPEND_SKILL = new HashMap<>();
    private static final Map<UUID, Integer> LAST_TAKE_POWER = new HashMap<>();
    // Bulk orders: at most one per order cooldown.
    private static final Map<UUID, Integer> LAST_BULK = new HashMap<>();

    /** Door presses, on the order cooldown. */
    private static final Map<UUID, Integer> LAST_DOOR = new HashMap<>();

    /** Arise casts, on the order cooldown. */
    private static final Map<UUID, Integer> LAST_ARISE = new HashMap<>();

    /**
     * Each client-to-server packet gets its own ledger, so spamming one screen does not lock out
     * another. The exception is shop buy and toggle, which share one ledger.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Optional: the other side may run without this mod.
        PayloadRegistrar points = event.registrar(VERSION).optional();
        points.playToServer(RequestLegion.TYPE, RequestLegion.STREAM_CODEC,
                throttled(LAST_REQUEST_LEGION, REQUEST_TICKS, ModNetwork::onRequest));
        points.playToClient(LegionRoster.TYPE, LegionRoster.STREAM_CODEC,
                (payload, context) -> ClientLegionCache.accept(payload.entries()));

        points.playToServer(LegionAction.TYPE, LegionAction.STREAM_CODEC,
                throttled(LAST_ACTION, ACTION_TICKS, ModNetwork::onLegionAction));

        points.playToServer(LegionBulk.TYPE, LegionBulk.STREAM_CODEC, ModNetwork::onLegionBulk);

        points.playToServer(MonarchDoor.TYPE, MonarchDoor.STREAM_CODEC, ModNetwork::onMonarchDoor);
        points.playToServer(OpenLegion.TYPE, OpenLegion.STREAM_CODEC, ModNetwork::onOpenLegion);
        points.playToClient(OpenLegionScreen.TYPE, OpenLegionScreen.STREAM_CODEC,
                (payload, context) -> LegionHook.open());

        points.playToServer(CastArise.TYPE, CastArise.STREAM_CODEC, ModNetwork::onCastArise);

        points.playToServer(RequestPosts.TYPE, RequestPosts.STREAM_CODEC,
                throttled(LAST_REQUEST_POSTS, REQUEST_TICKS, ModNetwork::onPostsRequest));
        points.playToClient(PostsPage.TYPE, PostsPage.STREAM_CODEC,
                (payload, context) -> ClientPostsCache.accept(payload.posts()));
        points.playToServer(PostTravel.TYPE, PostTravel.STREAM_CODEC,
                throttled(LAST_POST_TRAVEL, ACTION_TICKS, ModNetwork::onPostTravel));

        points.playToServer(RequestCodex.TYPE, RequestCodex.STREAM_CODEC,
                throttled(LAST_REQUEST_CODEX, REQUEST_TICKS, ModNetwork::onCodexRequest));
        points.playToServer(RequestQuests.TYPE, RequestQuests.STREAM_CODEC,
                throttled(LAST_REQUEST_QUESTS, REQUEST_TICKS, ModNetwork::onQuestsRequest));
        points.playToClient(QuestLog.TYPE, QuestLog.STREAM_CODEC,
                (payload, context) -> ClientQuestLog.accept(payload.running(), payload.step(),
                        payload.total(), payload.entries()));
        points.playToServer(SpendSkill.TYPE, SpendSkill.STREAM_CODEC,
                throttled(LAST_SPEND_SKILL, SPEND_TICKS, ModNetwork::onSpendSkill));
        points.playToServer(TakePower.TYPE, TakePower.STREAM_CODEC,
                throttled(LAST_TAKE_POWER, SPEND_TICKS, ModNetwork::onTakePower));

        points.playToServer(RequestNews.TYPE, RequestNews.STREAM_CODEC,
                throttled(LAST_REQUEST_NEWS, REQUEST_TICKS, ModNetwork::onNewsRequest));
        points.playToClient(NewsPage.TYPE, NewsPage.STREAM_CODEC,
                (payload, context) -> ClientNewsCache.accept(payload.entries()));
        points.playToClient(OpenJournal.TYPE, OpenJournal.STREAM_CODEC,
                (payload, context) -> JournalScreen.openJournal());
        points.playToClient(OpenQuests.TYPE, OpenQuests.STREAM_CODEC,
                (payload, context) -> QuestScreen.openQuests());

        points.playToServer(Trade.TYPE, Trade.STREAM_CODEC,
                throttled(LAST_TRADE, ACTION_TICKS, ModNetwork::onTrade));
        points.playToClient(OpenTrade.TYPE, OpenTrade.STREAM_CODEC,
                (payload, context) -> TradeHook.open());
        points.playToClient(CodexPage.TYPE, CodexPage.STREAM_CODEC,
                (payload, context) -> ClientCodexCache.accept(payload.entries()));
        points.playToClient(SystemState.TYPE, SystemState.STREAM_CODEC,
                (payload, context) -> ClientSystemState.accept(payload.held(), payload.step(),
                        payload.total(), payload.points(), payload.quest(), payload.progress(),
                        payload.rank(), payload.skillPoints(), payload.skillLevels(), payload.powers()));

        points.playToServer(RequestWorldQuests.TYPE, RequestWorldQuests.STREAM_CODEC,
                throttled(LAST_REQUEST_WORLD_QUESTS, REQUEST_TICKS,
                        (payload, context) -> {
                            if (context.player() instanceof ServerPlayer player) {
                                WorldQuests.sync(player);
                            }
                        }));
        points.playToClient(WorldQuestPage.TYPE, WorldQuestPage.STREAM_CODEC,
                (payload, context) -> ClientWorldQuestLog.accept(payload.running(), payload.here(),
                        payload.band(), payload.entries()));
        points.playToServer(WorldQuestAct.TYPE, WorldQuestAct.STREAM_CODEC,
                throttled(LAST_WORLD_QUEST_ACT, ACTION_TICKS,
                        (payload, context) -> {
                            if (context.player() instanceof ServerPlayer player) {
                                WorldQuests.act(player, payload.quest(), payload.action(), payload.choice());
                            }
                        }));
        points.playToClient(OpenWorldQuests.TYPE, OpenWorldQuests.STREAM_CODEC,
                (payload, context) -> WorldQuestHook.open(payload.giver()));
        points.playToClient(OpenWorldChoice.TYPE, OpenWorldChoice.STREAM_CODEC,
                (payload, context) -> WorldQuestHook.openChoice(payload.quest()));

        points.playToServer(RequestShop.TYPE, RequestShop.STREAM_CODEC,
                throttled(LAST_REQUEST_SHOP, REQUEST_TICKS, ModNetwork::onShopRequest));
        // Buy and toggle share LAST_SHOP_ACT. A buy within two ticks of a toggle, or the other way
        // round, is dropped.
        points.playToServer(ShopBuy.TYPE, ShopBuy.STREAM_CODEC,
                throttled(LAST_SHOP_ACT, ACTION_TICKS, ModNetwork::onShopBuy));
        points.playToServer(ShopToggle.TYPE, ShopToggle.STREAM_CODEC,
                throttled(LAST_SHOP_ACT, ACTION_TICKS, ModNetwork::onShopToggle));
        points.playToClient(ShopState.TYPE, ShopState.STREAM_CODEC,
                (payload, context) -> ClientShopState.accept(payload.autoConvert(),
                        payload.ruleOn(), payload.rank(), payload.pricePercent()));
    }

    // === Hunter's shop ===

    /** Answers a shop request with the current shop state. */
    private static void onShopRequest(RequestShop payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            sendShopState(player);
        }
    }

    /** One purchase by catalogue id; the fresh shop state follows either way. */
    private static void onShopBuy(ShopBuy payload, IPayloadContext context) {
        // A blank id is dropped without sending a shop state back.
        if (context.player() instanceof ServerPlayer player
                && !payload.entry().isBlank()) {
            // The client sends only a catalogue id. SystemShop works out the price and checks
            // funds itself.
            SystemShop.Result result = SystemShop.buy(player, payload.entry());
            if (result == SystemShop.Result.UNKNOWN) {
                // An id this build's shop does not know: logged, not answered.
                SlrLog.debug("{} asked to buy {}, which this build's shop does not sell",
                        player.getGameProfile().getName(), payload.entry());
            }
            sendShopState(player);
        }
    }

    private static void onShopToggle(ShopToggle payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // The new setting is the reverse of the stored one, so the packet carries no value.
            // Two toggles that both pass the throttle return to the start.
            boolean now = !HunterGold.autoConvert(player);
            HunterGold.setAutoConvert(player, now);
            player.sendSystemMessage(Component.translatable(now
                    ? "message.slrdungeons.gold.autoconvert_on"
                    : "message.slrdungeons.gold.autoconvert_off")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
            sendShopState(player);
        }
    }

    /** Fresh shop facts to one player, everything decided right now. */
    public static void sendShopState(ServerPlayer player) {
        // Never below rank E's number, even when the compat layer reports nothing or less.
        int rank = Math.max(DungeonRank.E.numeric(), SoloCraftCompat.getHunterRankNumber(player));
        // The game rule defaults to 100 percent. Negative values are sent as 0, so the client
        // never shows a negative price.
        int percent = Math.max(0, SlrGameRules.count(player.level(),
                SlrGameRules.SHOP_PRICE_PERCENT, 100));
        // The mana-to-money rule counts as on unless the world turns it off.
        boolean rule = SlrGameRules.enabled(player.level(), SlrGameRules.MANA_TO_MONEY, true);
        PacketDistributor.sendToPlayer(player, new ShopState(
                HunterGold.autoConvert(player), rule, rank, percent));
    }

    /** Ask the server for shop facts (client to server). */
    public static void requestShop() {
        PacketDistributor.sendToServer(new RequestShop());
    }

    /** One purchase order (client to server). */
    public static void shopBuy(String entry) {
        PacketDistributor.sendToServer(new ShopBuy(entry));
    }

    /** The one-button auto-convert toggle (client to server). */
    public static void shopToggle() {
        PacketDistributor.sendToServer(new ShopToggle());
    }

    // === Phantom World Quests ===

    /** Ask the server for the world quest page (client to server). */
    public static void requestWorldQuests() {
        PacketDistributor.sendToServer(new RequestWorldQuests());
    }

    /** One button press (client to server). */
    public static void worldQuestAct(String quest, int action, String choice) {
        // A null choice is sent as an empty string, because the codec writes a string for every
        // field. The id is limited to 32 characters on the wire.
        PacketDistributor.sendToServer(new WorldQuestAct(quest, action,
                choice == null ? "" : choice));
    }

    private static void onRequest(RequestLegion payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            sendTo(player);
        }
    }

    private static void onPostsRequest(RequestPosts payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            sendPostsTo(player);
        }
    }

    /**
     * Travel to one post. Every refusal is reported to the player as a
     * reason on the action bar.
     */
    private static void onPostTravel(PostTravel payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
                || payload.rosterId().isBlank()) {
            return;
        }
        // Quoted before travelling, so the line shows the cost and cooldown as they stood.
        ShadowTravel.Quote quoted = ShadowTravel.quote(player, payload.rosterId());
        // The quote is taken first and is not re-read. The cost and cooldown in the refusal are
        // the ones in force before this attempt.
        ShadowTravel.Result result = ShadowTravel.travel(player, payload.rosterId());
        // The fresh page goes out even on refusal.
        sendPostsTo(player);
        Component message = travelLine(player, result, quoted);
        if (message != null) {
            player.displayClientMessage(message, true);
        }
        SlrLog.debug("Travel: {} asked to step to {} -> {}",
                player.getGameProfile().getName(), payload.rosterId(), result);
    }

    /**
     * The player-facing line for a travel answer. Null on success.
     */
    private static @Nullable Component travelLine(ServerPlayer player,
            ShadowTravel.Result result, ShadowTravel.Quote quoted) {
        // The switch has no default, so every ShadowTravel.Result must be listed. A new constant
        // stops the code compiling until it gets a line.
        MutableComponent base = switch (result) {
            case DONE -> null;
            case UNKNOWN -> Component.translatable("message.slrdungeons.posts.gone");
            case OTHER_WORLD -> Component.translatable("message.slrdungeons.posts.other_world");
            case TOO_FAR -> Component.translatable("message.slrdungeons.posts.too_far");
            case BOUND -> Component.translatable("message.slrdungeons.posts.bound");
            case SEALED -> Component.translatable("message.slrdungeons.posts.sealed");
            // At least 1, so a cooldown that rounds down to zero never reads "0 seconds".
            case RESTING -> Component.translatable("message.slrdungeons.posts.resting",
                    Math.max(1, quoted.cooldownSeconds()));
            case NO_MANA -> Component.translatable("message.slrdungeons.posts.no_mana",
                    quoted.cost(), (int) SoloCraftCompat.getCurrentMana(player));
            case UNABLE -> Component.translatable("message.slrdungeons.posts.unable");
        };
        // Only refusals are styled. Success returns null, and no line is shown.
        return base == null ? null : base.withStyle(net.minecraft.ChatFormatting.RED);
    }

    /** The posts page to one player. */
    public static void sendPostsTo(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new PostsPage(ShadowTravel.posts(player)));
    }

    /** Ask the server for the shadow posts (client to server). */
    public static void requestPosts() {
        PacketDistributor.sendToServer(new RequestPosts());
    }

    /** Step to one post (client to server). */
    public static void postTravel(String rosterId) {
        PacketDistributor.sendToServer(new PostTravel(rosterId));
    }

    /**
     * Throttles a client-to-server handler to one packet per
     * {@code cooldownTicks} server ticks for each server player; a throttled
     * packet is dropped silently. Packets without a server player pass through.
     */
    private static <T extends CustomPacketPayload> IPayloadHandler<T> throttled(
            Map<UUID, Integer> ledger, int cooldownTicks, IPayloadHandler<T> inner) {
        // The handler runs on the tick the packet passes the check. A dropped packet gets no reply
        // at all, so a screen waiting for a refresh must be able to ask again.
        return (payload, context) -> {
            // Without a server player there is no ledger key, so the packet goes straight to the
            // inner handler. Every inner handler here makes the same player check again and does
            // nothing without one.
            if (!(context.player() instanceof ServerPlayer player)
                    || cooled(ledger, player, cooldownTicks)) {
                inner.handle(payload, context);
            }
        };
    }

    /**
     * The half-second order cooldown, for handlers that check it themselves instead of going
     * through throttled.
     */
    private static boolean cooled(Map<UUID, Integer> ledger, ServerPlayer player) {
        return cooled(ledger, player, ORDER_COOLDOWN_TICKS);
    }

    /**
     * Records the attempt if the cooldown elapsed; false means drop the
     * packet. The ledger is swept when it grows large enough to matter.
     */
    private static boolean cooled(Map<UUID, Integer> ledger, ServerPlayer player, int cooldownTicks) {
        // The server's own tick counter is the clock, so a client cannot speed up its cooldown by
        // sending timestamps. The counter starts again from zero when a server starts, while these
        // maps are static and can outlive it.
        int now = player.server.getTickCount();
        Integer last = ledger.get(player.getUUID());
        // A packet is dropped only when the last accepted one is at or before now and fewer than
        // cooldownTicks have passed. With a cooldown of 10 and a last tick of 100, ticks 100 to
        // 109 are dropped and tick 110 passes. A recorded tick later than now can only be left
        // over from an earlier counter, so it is treated as stale and the packet passes.
        if (last != null && now >= last && now - last < cooldownTicks) {
            return false;
        }
        // The sweep runs only once more than 64 players are recorded, so small servers never pay
        // for it. It drops entries that are already cooled or lie in the future. The live entries
        // it keeps still decide the next packet from those players.
        if (ledger.size() > 64) {
            ledger.values().removeIf(tick -> now < tick || now - tick >= cooldownTicks);
        }
        // The tick is recorded only for a packet that passes, so spamming inside the window never
        // pushes the window further out.
        ledger.put(player.getUUID(), now);
        return true;
    }

    private static void onLegionAction(LegionAction payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
                || payload.rosterId().isBlank()) {
            return;
        }
        ShadowLegion.Result result = payload.summon()
                ? ShadowLegion.summon(player, payload.rosterId())
                : ShadowLegion.dismiss(player, payload.rosterId());
        // Always answer with the server's roster, refusal or not.
        List<LegionEntry> roster = ShadowLegion.entriesFor(player);
        // The roster goes out before the feedback line, so the screen is already current when the
        // message shows.
        PacketDistributor.sendToPlayer(player, new LegionRoster(roster));
        // The line is built from the same roster that was just sent, so the price in chat matches
        // the screen.
        Component feedback = actionLine(player, result, payload.rosterId(), roster);
        if (feedback != null) {
            player.displayClientMessage(feedback, true);
        }
        SlrLog.debug("Legion: {} asked to {} {} -> {}", player.getGameProfile().getName(),
                payload.summon() ? "summon" : "dismiss", payload.rosterId(), result);
    }

    /**
     * The player-facing line for a failed action, or null when there is
     * nothing to say. The mana shortfall line takes its price from the
     * server's roster.
     */
    private static @Nullable Component actionLine(ServerPlayer player, ShadowLegion.Result result,
            String rosterId, List<LegionEntry> roster) {
        // The price comes from the roster built after the attempt. If the id is missing from it,
        // the generic no-mana line below is used, without numbers.
        if (result == ShadowLegion.Result.NO_MANA) {
            for (LegionEntry entry : roster) {
                if (entry.rosterId().equals(rosterId)) {
                    return Component.translatable("commands.slrdungeons.legion_no_mana_detail",
                            entry.manaCost(), (int) SoloCraftCompat.getCurrentMana(player))
                            .withStyle(net.minecraft.ChatFormatting.RED);
                }
            }
        }
        // An expedition value other than 0 means the shadow is away. The refusal is then silent,
        // and the roster just sent shows why.
        if (result == ShadowLegion.Result.UNABLE) {
            for (LegionEntry entry : roster) {
                if (entry.rosterId().equals(rosterId) && entry.expedition() != 0) {
                    // The shadow is out on an expedition: no extra line.
                    return null;
                }
            }
        }
        String key = refusalKey(result);
        return key == null ? null
                : Component.translatable(key).withStyle(net.minecraft.ChatFormatting.RED);
    }

    /** The translation key for a refusal, or null when there is none. */
    private static @Nullable String refusalKey(ShadowLegion.Result result) {
        // Results not listed here, success among them, give no line. A new refusal kind stays
        // silent until it is added.
        return switch (result) {
            case NO_MANA -> "commands.slrdungeons.legion_no_mana";
            case UNKNOWN_ENTRY -> "commands.slrdungeons.legion_unknown";
            case NOT_MONARCH -> "commands.slrdungeons.legion_not_monarch";
            case SUPPRESSED -> "commands.slrdungeons.legion_suppressed";
            case UNABLE -> "commands.slrdungeons.legion_unable";
            default -> null;
        };
    }

    /**
     * Bulk order from the Shadow Legion screen: summon or dismiss the whole
     * legion, then answer with one roster and one summary line.
     */
    private static void onLegionBulk(LegionBulk payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // The cooldown is taken before the refusal check, so a refused bulk order also blocks
        // another one for ten ticks.
        if (!cooled(LAST_BULK, player)) {
            SlrLog.debug("Legion: {} sent a second bulk order inside {} ticks, dropped",
                    player.getGameProfile().getName(), ORDER_COOLDOWN_TICKS);
            return;
        }
        // A refused order changes nothing and sends no roster. Only the refusal line goes out, and
        // only when refusalKey has words for it.
        ShadowLegion.Result refused = ShadowLegion.refusal(player, payload.summon());
        if (refused != null) {
            String key = refusalKey(refused);
            if (key != null) {
                tell(player, Component.translatable(key).withStyle(net.minecraft.ChatFormatting.RED));
            }
            return;
        }
        ShadowLegion.BulkResult result = payload.summon()
                ? ShadowLegion.summonAll(player)
                : ShadowLegion.dismissAll(player);
        // One roster for the whole batch.
        sendTo(player);
        // The summary goes out after the roster, once per batch, not once per shadow.
        tell(player, bulkSummary(result, payload.summon()));
        SlrLog.debug("Legion: {} bulk {} -> {}", player.getGameProfile().getName(),
                payload.summon() ? "summon" : "dismiss", result);
    }

    /** The message sink: chat when chat is shown, action bar when it is hidden. */
    private static void tell(ServerPlayer player, Component line) {
        // The second argument picks the action bar. Players who hide chat still see the line
        // there, and everyone else gets it in chat history.
        player.displayClientMessage(line, player.getChatVisibility() == net.minecraft.world.entity.player.ChatVisiblity.HIDDEN);
    }

    /** The summary line for a bulk summon or dismiss. */
    public static Component bulkSummary(ShadowLegion.BulkResult result, boolean summon) {
        MutableComponent line = summon
                ? Component.translatable("commands.slrdungeons.legion_bulk_summary",
                        result.done(), result.manaSpent(),
                        result.skippedNoMana(), result.skippedOther())
                : Component.translatable("commands.slrdungeons.legion_bulk_dismissed", result.done());
        // Aqua when at least one shadow was moved, gray when the batch did nothing.
        return line.withStyle(result.done() > 0
                ? net.minecraft.ChatFormatting.AQUA : net.minecraft.ChatFormatting.GRAY);
    }

    /**
     * A door press from the throne, by index; {@link MonarchDoors} decides
     * what it does.
     */
    private static void onMonarchDoor(MonarchDoor payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // The index is checked before the cooldown. A press for an unknown door is dropped without
        // using up the player's half second.
        MonarchDoors.Door door = MonarchDoors.Door.byIndex(payload.door());
        // byIndex answering null is the only check on the index sent by the client.
        if (door == null || !cooled(LAST_DOOR, player)) {
            return;
        }
        MonarchDoors.open(player, door);
    }

    /** Opens the Shadow Legion book, if {@link MonarchDoors} allows it. */
    private static void onOpenLegion(OpenLegion payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        if (!MonarchDoors.mayOpenLegion(player)) {
            player.displayClientMessage(Component.translatable("message.slrdungeons.monarch.door_refused")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            return;
        }
        openLegionFor(player);
    }

    /** Hand the book to the client: current roster first, then the screen. */
    public static void openLegionFor(ServerPlayer player) {
        // The roster goes first so the screen opens on current data. Both packets go to one player
        // over one connection, so they arrive in this order.
        sendTo(player);
        PacketDistributor.sendToPlayer(player, new OpenLegionScreen());
    }

    /**
     * The Arise key. A kneeling {@link GrandMarshal} takes the cast first;
     * otherwise the reading decides whether to refuse or cast.
     */
    private static void onCastArise(CastArise payload, IPayloadContext context) {
        // Spectators and dead players are turned away before the cooldown, so they never use up an
        // Arise slot.
        if (!(context.player() instanceof ServerPlayer player)
                || player.isSpectator() || !player.isAlive()) {
            return;
        }
        // The cooldown is taken before the marshal and the reading are checked. A refused cast, or
        // one taken by the marshal, still blocks the key for ten ticks.
        if (!cooled(LAST_ARISE, player)) {
            return;
        }
        // When the marshal handles the cast, the reading, the refusal line and the log are all
        // skipped. If the marshal is kneeling but arise answers false, the normal cast follows.
        if (GrandMarshal.kneeling(player) && GrandMarshal.arise(player)) {
            return;
        }
        // The reading is taken once. Its refusal, cooldown and mana cost all come from that one
        // snapshot.
        Component refusal = ariseRefusal(player, ShadowArise.read(player));
        if (refusal != null) {
            player.displayClientMessage(refusal, true);
            return;
        }
        // The result line arrives once the cast has resolved.
        ShadowArise.cast(player, risen -> player.displayClientMessage(
                risen > 0
                        ? Component.translatable("commands.slrdungeons.arise_risen", risen)
                                .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE)
                        : Component.translatable("commands.slrdungeons.arise_resisted")
                                .withStyle(net.minecraft.ChatFormatting.GRAY),
                true));
        SlrLog.debug("Arise key: {} cast", player.getGameProfile().getName());
    }

    /**
     * The refusal's words, with the counts it needs: seconds of cooldown
     * left, the storage capacity, the mana cost and the mana in hand. Null
     * when nothing refuses.
     */
    private static @Nullable Component ariseRefusal(ServerPlayer player, ShadowArise.Reading reading) {
        // As with travel, there is no default here. A new refusal kind will not compile until it
        // is given words.
        MutableComponent base = switch (reading.refusal()) {
            case NONE -> null;
            case NOT_A_MONARCH -> Component.translatable("commands.slrdungeons.arise_not_monarch");
            case UNLEARNED -> Component.translatable("commands.slrdungeons.arise_unlearned");
            case COOLDOWN -> Component.translatable("commands.slrdungeons.arise_cooldown",
                    reading.cooldownSeconds());
            case STORAGE_FULL -> Component.translatable("message.slrdungeons.shadow.storage_full",
                    (int) SoloCraftCompat.shadowStorageCapacity(player));
            case NOTHING_IN_REACH -> Component.translatable("commands.slrdungeons.arise_nothing");
            case NO_MANA -> Component.translatable("commands.slrdungeons.arise_no_mana",
                    reading.manaCost(), (int) SoloCraftCompat.getCurrentMana(player));
        };
        return base == null ? null
                : base.withStyle(net.minecraft.ChatFormatting.RED);
    }

    private static void onCodexRequest(RequestCodex payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            sendCodexTo(player);
        }
    }

    private static void onQuestsRequest(RequestQuests payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            sendQuestsTo(player);
        }
    }

    /**
     * The stat book's plus button. The skill arrives by id; an unknown id or
     * a player without the system is ignored.
     */
    private static void onSpendSkill(SpendSkill payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // An unknown id is dropped before any state is read. Players without the system are also
        // dropped here, not inside SkillHandler.
        Skill skill = Skill.byId(payload.skill());
        if (skill == null || !SystemAuthority.held(player)) {
            return;
        }
        SkillHandler.spend(player, skill);
    }

    /**
     * A power bought by name. {@link MonarchCourt#buy} decides; a refusal
     * for poverty or a missing system is shown on the action bar.
     */
    private static void onTakePower(TakePower payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // An unknown power id is dropped without a reply.
        MonarchPower power = MonarchPower.byId(payload.power());
        if (power == null) {
            return;
        }
        MonarchCourt.Result result = MonarchCourt.buy(player, power);
        // Only poverty and a missing system get a line. Every other result, success included, is
        // silent here.
        String refusal = switch (result) {
            case TOO_POOR -> "message.slrdungeons.power.poor";
            case NO_SYSTEM -> "message.slrdungeons.power.nosystem";
            default -> null;
        };
        if (refusal != null) {
            player.displayClientMessage(Component.translatable(refusal)
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        }
    }

    private static void onNewsRequest(RequestNews payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            sendNewsTo(player);
        }
    }

    /** The current news page to one player. */
    public static void sendNewsTo(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new NewsPage(NewsFeed.pageFor(player)));
    }

    /** Sends the news page, then opens the journal on the client. */
    public static void openJournalFor(ServerPlayer player) {
        // The page goes first for the same reason, so the journal never opens on a stale cache.
        sendNewsTo(player);
        PacketDistributor.sendToPlayer(player, new OpenJournal());
    }

    /** Sends the quest book, then opens the quest screen on the client. */
    public static void openQuestsFor(ServerPlayer player) {
        // The quest book goes first, then the cue to open it.
        sendQuestsTo(player);
        PacketDistributor.sendToPlayer(player, new OpenQuests());
    }

    /** Opens the world quest screen on the client, with no giver. */
    public static void openWorldQuestsFor(ServerPlayer player) {
        // An empty giver opens the screen without a giver. The page itself comes from a separate
        // request.
        PacketDistributor.sendToPlayer(player, new OpenWorldQuests(""));
    }

    /** Ask the server for the news page (client to server). */
    public static void requestNews() {
        PacketDistributor.sendToServer(new RequestNews());
    }

    /**
     * Trade either way. The offer arrives by id; an id outside the
     * catalogue is dropped.
     */
    private static void onTrade(Trade payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // The offer is looked up from the catalogue on the server. The client never sends prices
        // or items.
        TradeOffer offer = TradeOffer.byId(payload.offer());
        if (offer == null) {
            return;
        }
        // No reply or roster follows a trade. The only sign of NO_TRADER is the debug log.
        TraderHandler.Result result = payload.buying()
                ? TraderHandler.buy(player, offer)
                : TraderHandler.sell(player, offer);
        // No trader in reach: logged only.
        if (result == TraderHandler.Result.NO_TRADER) {
            SlrLog.debug("{} tried to {} {} with no trader in reach",
                    player.getGameProfile().getName(), payload.buying() ? "buy" : "sell", offer.id());
        }
    }

    /** Opens the trading screen on the client; the packet carries no data. */
    public static void openTrade(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new OpenTrade());
    }

    /** A buy or sell pick from the trading screen (client to server). */
    public static void trade(String offer, boolean buying) {
        PacketDistributor.sendToServer(new Trade(offer, buying));
    }

    /** One plus-button press in the stat book (client to server). */
    public static void spendSkill(String skill) {
        PacketDistributor.sendToServer(new SpendSkill(skill));
    }

    /** Server side: the stat vector in {@link Skill#values()} order. */
    private static int[] skillLevels(ServerPlayer player) {
        // The client reads the levels by position. Both sides must agree on the order of
        // Skill.values(), or points land on the wrong skill.
        Skill[] skills = Skill.values();
        int[] out = new int[skills.length];
        for (int i = 0; i < skills.length; i++) {
            out[i] = SkillHandler.levelOf(player, skills[i]);
        }
        return out;
    }

    /** Ask the server for the legion roster (client to server). */
    public static void request() {
        PacketDistributor.sendToServer(new RequestLegion());
    }

    /**
     * Summon or dismiss one shadow by its roster id (client to server).
     */
    public static void legionAction(String rosterId, boolean summon) {
        PacketDistributor.sendToServer(new LegionAction(rosterId, summon));
    }

    /** One bulk order from the Shadow Legion screen (client to server). */
    public static void legionBulk(boolean summon) {
        PacketDistributor.sendToServer(new LegionBulk(summon));
    }

    /** One door press at the throne (client to server). */
    public static void monarchDoor(int door) {
        PacketDistributor.sendToServer(new MonarchDoor(door));
    }

    /** Ask to open the Shadow Legion book (client to server). */
    public static void requestOpenLegion() {
        PacketDistributor.sendToServer(new OpenLegion());
    }

    /** The Arise key (client to server): cast, or show why not. */
    public static void castArise() {
        PacketDistributor.sendToServer(new CastArise());
    }

    /**
     * Push the system's standing to one player, unless it is the same as
     * the last state sent to them.
     */
    public static void sendSystemTo(ServerPlayer player) {
        // An empty optional means no quest is running.
        StoryQuest quest = StoryHandler.current(player).orElse(null);
        // Progress is sent only for goals that count, as "done/required". For example, 3 kills of
        // 10 gives "3/10". Other goals and a missing quest send an empty string, and no quest also
        // sends an empty name key.
        SystemState state = new SystemState(
                SystemAuthority.held(player),
                StoryHandler.step(player),
                StoryQuest.count(),
                StoryHandler.points(player),
                quest == null ? "" : quest.nameKey(),
                quest != null && countedRequirement(quest) > 0
                        ? StoryHandler.progress(player) + "/" + quest.required() : "",
                AscensionHandler.of(player).id(),
                SkillHandler.points(player),
                skillLevels(player),
                heldPowers(player));

        // Only changes go over the wire.
        if (sameSystem(LAST_SYSTEM.get(player.getUUID()), state)) {
            return;
        }
        // The state is recorded before it is sent, so the map always holds exactly what the client
        // was last told.
        LAST_SYSTEM.put(player.getUUID(), state);
        PacketDistributor.sendToPlayer(player, state);
    }

    /**
     * Forgets what was last sent to one player, so the next
     * {@link #sendSystemTo} goes out even if nothing changed.
     */
    public static void forgetSystemSent(UUID player) {
        // Nothing is sent here; the next sendSystemTo for this player goes out in full.
        LAST_SYSTEM.remove(player);
    }

    /** Last state pushed per player, compared before anything ships. */
    private static final Map<UUID, SystemState> LAST_SYSTEM = new HashMap<>();

    /** Forgets every state sent to every player. */
    public static void forgetAllSystemSent() {
        // Every player's next sendSystemTo goes out, changed or not.
        LAST_SYSTEM.clear();
    }

    /**
     * Fields are compared one by one rather than with the record's equals. A record's equals
     * compares the int[] by reference, so a freshly built state would never match and every call
     * would send a packet. A null a means nothing has been sent to this player yet, so the state
     * always goes out.
     */
    private static boolean sameSystem(@Nullable SystemState a, SystemState b) {
        // Any field added to SystemState must be added here too. Otherwise a change to that field
        // alone is never sent.
        return a != null
                && a.held() == b.held()
                && a.step() == b.step()
                && a.total() == b.total()
                && a.points() == b.points()
                && a.quest().equals(b.quest())
                && a.progress().equals(b.progress())
                && a.rank().equals(b.rank())
                && a.skillPoints() == b.skillPoints()
                && Arrays.equals(a.skillLevels(), b.skillLevels())
                && a.powers() == b.powers();
    }

    /** The held powers, as a bitmask in {@link MonarchPower#ordinal()} order. */
    private static int heldPowers(ServerPlayer player) {
        // One bit per power, at its ordinal. Holding the powers at ordinals 0 and 2 gives 0b101,
        // which is 5. Java masks an int shift to five bits, so the mask only keeps powers apart
        // while there are at most 32 of them.
        int bits = 0;
        for (MonarchPower power : MonarchPower.values()) {
            if (MonarchCourt.holds(player, power)) {
                bits |= 1 << power.ordinal();
            }
        }
        return bits;
    }

    /** One purchase from the monarch's book (client to server). */
    public static void takePower(String power) {
        PacketDistributor.sendToServer(new TakePower(power));
    }

    /** Ask the server for the codex page (client to server). */
    public static void requestCodex() {
        PacketDistributor.sendToServer(new RequestCodex());
    }

    /**
     * Builds and ships the codex page. Dungeon names are resolved to text on
     * the server.
     */
    public static void sendCodexTo(ServerPlayer player) {
        // Names are turned into text on the server and sent as plain strings, so every client gets
        // the server's wording.
        List<CodexEntry> entries = DungeonCodex.page(player).stream()
                .map(entry -> new CodexEntry(
                        entry.id(),
                        net.minecraft.network.chat.Component.translatable(
                                "dungeon.slrdungeons." + entry.id()).getString(),
                        entry.rank().id(),
                        entry.clears()))
                .toList();
        PacketDistributor.sendToPlayer(player, new CodexPage(entries));
    }

    /** Ask the server for the quest book (client to server). */
    public static void requestQuests() {
        PacketDistributor.sendToServer(new RequestQuests());
    }

    /**
     * Ships the quest book: completed entries plus the running one.
     */
    public static void sendQuestsTo(ServerPlayer player) {
        // Completed quests are listed in StoryQuest.all() order. They are sent with running false
        // and zero counts, because the client shows nothing more for them.
        List<StoryQuest> all = StoryQuest.all();
        // The step is read once, so the completed list and the running entry agree.
        int step = StoryHandler.step(player);
        List<QuestEntry> entries = new java.util.ArrayList<>();
        // Every quest before the current step is done.
        for (int index = 0; index < Math.min(step, all.size()); index++) {
            StoryQuest quest = all.get(index);
            entries.add(new QuestEntry(quest.id(), quest.chapter().id(),
                    false, 0, 0));
        }
        // Once the step passes the last quest there is no running entry, and the book holds only
        // completed ones.
        StoryQuest current = StoryQuest.at(step).orElse(null);
        if (current != null) {
            entries.add(new QuestEntry(current.id(), current.chapter().id(), true,
                    StoryHandler.progress(player), countedRequirement(current)));
        }
        // running is the QUESTS game rule, on unless turned off. The book is still sent when the
        // rule is off.
        PacketDistributor.sendToPlayer(player, new QuestLog(
                SlrGameRules.enabled(player.serverLevel(), SlrGameRules.QUESTS, true),
                step, StoryQuest.count(), entries));
    }

    /** The requirement for goals that count progress; 0 for the rest. */
    private static int countedRequirement(StoryQuest quest) {
        // Only the goals listed here count progress. A new counting goal must be added, or both
        // the quest book and the system line show no count for it.
        return switch (quest.goal()) {
            case SLAY, HUNT, CULL, CHAMPION, CLEAR, EXPEDITION, CRIMSON, PURGE, EXTRACT,
                 PROMOTE, LEARN, SWARM, REGICIDE, TRADE, ENDURE, BESIEGED -> quest.required();
            default -> 0;
        };
    }

    /** Pushes the roster to one player. */
    public static void sendTo(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player,
                new LegionRoster(ShadowLegion.entriesFor(player)));
    }

    /** Roster request from client to server (no payload). */
    public record RequestLegion() implements CustomPacketPayload {
        public static final Type<RequestLegion> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "request_legion"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RequestLegion> STREAM_CODEC =
                StreamCodec.unit(new RequestLegion());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Full roster, server to owning client only. */
    public record LegionRoster(List<LegionEntry> entries) implements CustomPacketPayload {
        public static final Type<LegionRoster> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "legion_roster"));

        public static final StreamCodec<RegistryFriendlyByteBuf, LegionRoster> STREAM_CODEC =
                StreamCodec.composite(
                        LegionEntry.STREAM_CODEC.apply(ByteBufCodecs.list()),
                        LegionRoster::entries,
                        LegionRoster::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One summon/dismiss request by roster id (client to server). */
    public record LegionAction(String rosterId, boolean summon) implements CustomPacketPayload {
        private static final int MAX_ID_LENGTH = 128;

        public static final Type<LegionAction> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "legion_action"));

        public static final StreamCodec<RegistryFriendlyByteBuf, LegionAction> STREAM_CODEC =
                StreamCodec.of(
                        (buf, payload) -> {
                            // The same 128 limit is used on both sides. A longer roster id cannot
                            // be sent at all.
                            buf.writeUtf(payload.rosterId(), MAX_ID_LENGTH);
                            buf.writeBoolean(payload.summon());
                        },
                        (buf) -> new LegionAction(buf.readUtf(MAX_ID_LENGTH), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One bulk order: summon the whole legion, or dismiss it. */
    public record LegionBulk(boolean summon) implements CustomPacketPayload {
        public static final Type<LegionBulk> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "legion_bulk"));

        public static final StreamCodec<RegistryFriendlyByteBuf, LegionBulk> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL,
                        LegionBulk::summon,
                        LegionBulk::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One door press: the door index, resolved against {@code Door} server-side. */
    public record MonarchDoor(int door) implements CustomPacketPayload {
        public static final Type<MonarchDoor> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "monarch_door"));

        public static final StreamCodec<RegistryFriendlyByteBuf, MonarchDoor> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT,
                        MonarchDoor::door,
                        MonarchDoor::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Ask to open the Shadow Legion book (client to server, no payload). */
    public record OpenLegion() implements CustomPacketPayload {
        public static final Type<OpenLegion> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "open_legion"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenLegion> STREAM_CODEC =
                StreamCodec.unit(new OpenLegion());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Cue the client to open the Shadow Legion book (server to client). */
    public record OpenLegionScreen() implements CustomPacketPayload {
        public static final Type<OpenLegionScreen> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "open_legion_screen"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenLegionScreen> STREAM_CODEC =
                StreamCodec.unit(new OpenLegionScreen());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The Arise key, pressed (client to server, no payload). */
    public record CastArise() implements CustomPacketPayload {
        public static final Type<CastArise> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "cast_arise"));

        public static final StreamCodec<RegistryFriendlyByteBuf, CastArise> STREAM_CODEC =
                StreamCodec.unit(new CastArise());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One skill point to spend, by skill id (client to server). */
    public record SpendSkill(String skill) implements CustomPacketPayload {
        public static final Type<SpendSkill> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "spend_skill"));

        /**
         * Skill ids are limited to 32 characters. Any id that could be longer would need this
         * limit raised on both sides at once.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SpendSkill> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> buf.writeUtf(value.skill(), 32),
                        (buf) -> new SpendSkill(buf.readUtf(32)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One power to buy, by power id (client to server). */
    public record TakePower(String power) implements CustomPacketPayload {
        public static final Type<TakePower> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "take_power"));

        public static final StreamCodec<RegistryFriendlyByteBuf, TakePower> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> buf.writeUtf(value.power(), 32),
                        (buf) -> new TakePower(buf.readUtf(32)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Ask for the news page (client to server, no payload). */
    public record RequestNews() implements CustomPacketPayload {
        public static final Type<RequestNews> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "request_news"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RequestNews> STREAM_CODEC =
                StreamCodec.unit(new RequestNews());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The news page, server to client. */
    public record NewsPage(List<NewsEntry> entries) implements CustomPacketPayload {
        public static final Type<NewsPage> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "news_page"));

        public static final StreamCodec<RegistryFriendlyByteBuf, NewsPage> STREAM_CODEC =
                StreamCodec.composite(
                        NewsEntry.STREAM_CODEC.apply(ByteBufCodecs.list()),
                        NewsPage::entries,
                        NewsPage::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Cue the client to open the journal (server to client). */
    public record OpenJournal() implements CustomPacketPayload {
        public static final Type<OpenJournal> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "open_journal"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenJournal> STREAM_CODEC =
                StreamCodec.unit(new OpenJournal());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Cue the client to open the quest screen (server to client). */
    public record OpenQuests() implements CustomPacketPayload {
        public static final Type<OpenQuests> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "open_quests"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenQuests> STREAM_CODEC =
                StreamCodec.unit(new OpenQuests());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Cue the client to open the trading screen (server to client). */
    public record OpenTrade() implements CustomPacketPayload {
        public static final Type<OpenTrade> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "open_trade"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenTrade> STREAM_CODEC =
                StreamCodec.unit(new OpenTrade());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One buy or sell of an offer, by offer id (client to server). */
    public record Trade(String offer, boolean buying) implements CustomPacketPayload {
        public static final Type<Trade> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "trade"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Trade> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeUtf(value.offer(), 32);
                            buf.writeBoolean(value.buying());
                        },
                        (buf) -> new Trade(buf.readUtf(32), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Ask for the codex page (client to server, no payload). */
    public record RequestCodex() implements CustomPacketPayload {
        public static final Type<RequestCodex> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "request_codex"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RequestCodex> STREAM_CODEC =
                StreamCodec.unit(new RequestCodex());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Ask for the quest book (client to server, no payload). */
    public record RequestQuests() implements CustomPacketPayload {
        public static final Type<RequestQuests> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "request_quests"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RequestQuests> STREAM_CODEC =
                StreamCodec.unit(new RequestQuests());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The ordered codex page, server to the requesting client. */
    public record CodexPage(List<CodexEntry> entries) implements CustomPacketPayload {
        public static final Type<CodexPage> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "codex_page"));

        public static final StreamCodec<RegistryFriendlyByteBuf, CodexPage> STREAM_CODEC =
                StreamCodec.composite(
                        CodexEntry.STREAM_CODEC.apply(ByteBufCodecs.list()),
                        CodexPage::entries,
                        CodexPage::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The whole quest book: every completed quest plus the current one.
     * {@code running} is the quests game rule.
     */
    public record QuestLog(boolean running, int step, int total,
                           List<QuestEntry> entries) implements CustomPacketPayload {
        public static final Type<QuestLog> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "quest_log"));

        /**
         * The order of these pairs is the wire order. Reordering them changes the format, and
         * VERSION must change with it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestLog> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, QuestLog::running,
                        ByteBufCodecs.VAR_INT, QuestLog::step,
                        ByteBufCodecs.VAR_INT, QuestLog::total,
                        QuestEntry.STREAM_CODEC.apply(ByteBufCodecs.list()), QuestLog::entries,
                        QuestLog::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The system's standing, pushed server to client.
     */
    public record SystemState(boolean held, int step, int total, int points,
                              String quest, String progress, String rank,
                              int skillPoints, int[] skillLevels, int powers)
            implements CustomPacketPayload {
        public static final Type<SystemState> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "system_state"));

        /**
         * The writer and reader must list the same fields in the same order and with the same
         * string limits. The stream carries no field names, so a mismatch misreads every field
         * after it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SystemState> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeBoolean(value.held());
                            buf.writeVarInt(value.step());
                            buf.writeVarInt(value.total());
                            buf.writeVarInt(value.points());
                            buf.writeUtf(value.quest(), 128);
                            buf.writeUtf(value.progress(), 64);
                            buf.writeUtf(value.rank(), 64);
                            buf.writeVarInt(value.skillPoints());
                            // One level per Skill, in ordinal order; the
                            // reader caps the count at 64.
                            buf.writeVarInt(value.skillLevels().length);
                            for (int level : value.skillLevels()) {
                                // Negative levels go out as 0. A negative VarInt always takes five
                                // bytes, and the client has no use for levels below zero.
                                buf.writeVarInt(Math.max(0, level));
                            }
                            buf.writeVarInt(value.powers());
                        },
                        (buf) -> {
                            boolean held = buf.readBoolean();
                            int step = buf.readVarInt();
                            int total = buf.readVarInt();
                            int points = buf.readVarInt();
                            String quest = buf.readUtf(128);
                            String progress = buf.readUtf(64);
                            String rank = buf.readUtf(64);
                            int skillPoints = buf.readVarInt();
                            // The cap bounds the array a single packet can make the client
                            // allocate.
                            int[] levels = new int[Math.min(64, buf.readVarInt())];
                            for (int i = 0; i < levels.length; i++) {
                                levels[i] = buf.readVarInt();
                            }
                            int powers = buf.readVarInt();
                            return new SystemState(held, step, total, points, quest, progress,
                                    rank, skillPoints, levels, powers);
                        });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Ask for the world quest page (client to server, no payload). */
    public record RequestWorldQuests() implements CustomPacketPayload {
        public static final Type<RequestWorldQuests> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "request_world_quests"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RequestWorldQuests> STREAM_CODEC =
                StreamCodec.unit(new RequestWorldQuests());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The world quest page, server to client: whether world quests run,
     * where the player is, the band, and the entries.
     */
    public record WorldQuestPage(boolean running, String here, String band,
                                 List<WorldQuestEntry> entries) implements CustomPacketPayload {
        public static final Type<WorldQuestPage> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "world_quest_page"));

        /**
         * The page holds at most 256 entries, with short strings for place and band. Past that the
         * client fails to decode the whole page.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WorldQuestPage> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, WorldQuestPage::running,
                        ByteBufCodecs.stringUtf8(32), WorldQuestPage::here,
                        ByteBufCodecs.stringUtf8(16), WorldQuestPage::band,
                        WorldQuestEntry.STREAM_CODEC.apply(ByteBufCodecs.list(256)),
                        WorldQuestPage::entries,
                        WorldQuestPage::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One action on one offer (client to server). */
    public record WorldQuestAct(String quest, int action, String choice)
            implements CustomPacketPayload {
        public static final Type<WorldQuestAct> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "world_quest_act"));

        public static final StreamCodec<RegistryFriendlyByteBuf, WorldQuestAct> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeUtf(value.quest(), 64);
                            buf.writeVarInt(value.action());
                            // The limits here, 64 for the quest and 32 for the choice, must match
                            // the reader's. A longer string fails to encode on the client rather
                            // than being cut short.
                            buf.writeUtf(value.choice(), 32);
                        },
                        (buf) -> new WorldQuestAct(
                                buf.readUtf(64), buf.readVarInt(), buf.readUtf(32)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Opens the world quest screen on the client for one giver (server to
     * client); an empty giver opens it without one.
     */
    public record OpenWorldQuests(String giver) implements CustomPacketPayload {
        public static final Type<OpenWorldQuests> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "open_world_quests"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenWorldQuests> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(32), OpenWorldQuests::giver,
                        OpenWorldQuests::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Opens the choice screen for one quest on the client (server to client).
     */
    public record OpenWorldChoice(String quest) implements CustomPacketPayload {
        public static final Type<OpenWorldChoice> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "open_world_choice"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenWorldChoice> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(64), OpenWorldChoice::quest,
                        OpenWorldChoice::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Ask for the shop state (client to server). */
    public record RequestShop() implements CustomPacketPayload {
        public static final Type<RequestShop> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "request_shop"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RequestShop> STREAM_CODEC =
                StreamCodec.unit(new RequestShop());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The shop's state in one packet: the auto-convert setting, the
     * mana-to-money rule, the rank, and the world's price percent.
     */
    public record ShopState(boolean autoConvert, boolean ruleOn, int rank,
                            int pricePercent) implements CustomPacketPayload {
        public static final Type<ShopState> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "shop_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ShopState> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeBoolean(value.autoConvert());
                            buf.writeBoolean(value.ruleOn());
                            buf.writeVarInt(value.rank());
                            buf.writeVarInt(value.pricePercent());
                        },
                        (buf) -> new ShopState(
                                buf.readBoolean(), buf.readBoolean(),
                                buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One purchase order (client to server): a catalogue id, never a price. */
    public record ShopBuy(String entry) implements CustomPacketPayload {
        private static final int MAX_ID_LENGTH = 64;

        public static final Type<ShopBuy> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "shop_buy"));

        /**
         * The purchase carries only the id, limited to 64 characters. The server sets every price.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopBuy> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> buf.writeUtf(value.entry(), MAX_ID_LENGTH),
                        (buf) -> new ShopBuy(buf.readUtf(MAX_ID_LENGTH)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The one-button auto-convert toggle (client to server). */
    public record ShopToggle() implements CustomPacketPayload {
        public static final Type<ShopToggle> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "shop_toggle"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ShopToggle> STREAM_CODEC =
                StreamCodec.unit(new ShopToggle());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Ask the server for the shadow posts (client to server, no payload). */
    public record RequestPosts() implements CustomPacketPayload {
        public static final Type<RequestPosts> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "request_posts"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RequestPosts> STREAM_CODEC =
                StreamCodec.unit(new RequestPosts());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** All posts, server to owning client only. */
    public record PostsPage(List<ShadowPost> posts) implements CustomPacketPayload {
        public static final Type<PostsPage> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "posts_page"));

        public static final StreamCodec<RegistryFriendlyByteBuf, PostsPage> STREAM_CODEC =
                StreamCodec.composite(
                        ShadowPost.STREAM_CODEC.apply(ByteBufCodecs.list()),
                        PostsPage::posts,
                        PostsPage::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One step to one post, by roster id (client to server). */
    public record PostTravel(String rosterId) implements CustomPacketPayload {
        private static final int MAX_ID_LENGTH = 128;

        public static final Type<PostTravel> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "post_travel"));

        public static final StreamCodec<RegistryFriendlyByteBuf, PostTravel> STREAM_CODEC =
                StreamCodec.of(
                        (buf, payload) -> buf.writeUtf(payload.rosterId(), MAX_ID_LENGTH),
                        (buf) -> new PostTravel(buf.readUtf(MAX_ID_LENGTH)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
