/*
 * Registers the mod's army commands with Brigadier: player verbs under "slrdungeons legion" for
 * standing orders and expeditions, and op-only verbs under "slrdungeons dev army". Each handler
 * resolves the calling player, hands the work to ArmyOrders, Expeditions, Veterans or
 * ShadowLegion, then reports back in chat. The int each handler returns is the command result: a
 * count or duration on success, and 0 from fail on refusal. Handlers that change legion or
 * expedition state call ModNetwork.sendTo for the hunter afterwards.
 */
package fr.jallanor.slrdungeons.army;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * NeoForge finds onRegisterCommands through this annotation, and because the method is static no
 * instance is ever needed.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class ArmyCommands {

    /**
     * Holds only static members and is never instantiated.
     */
    private ArmyCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Runs every time the event fires, so the whole tree is rebuilt into whichever dispatcher
        // the event carries.
        register(event.getDispatcher());
    }

    /**
     * Package-private so the tree can be registered into any dispatcher directly. The three
     * subtrees are built first and attached only at the end, under "legion" and "dev".
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> order =
                Commands.literal("order")
                        .executes(ArmyCommands::orderShow);
        // One literal per ArmyOrder constant, named by its lowercase id, so ATTACK becomes "order
        // attack". Each lambda captures its own constant. A new enum constant gets a subcommand
        // with no change here, while a bare "order" only shows the current one.
        for (ArmyOrder each : ArmyOrder.values()) {
            order.then(Commands.literal(each.id())
                    .executes(ctx -> orderGive(ctx, each)));
        }

        // The rank is a free word: the six letters are only suggestions. An unparsable word still
        // reaches expeditionSend, which rejects it as BAD_RANK.
        LiteralArgumentBuilder<CommandSourceStack> expedition =
                Commands.literal("expedition")
                        .then(Commands.literal("send")
                                .then(Commands.argument("shadow", StringArgumentType.word())
                                        .suggests(resting())
                                        .then(Commands.argument("rank", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        List.of("E", "D", "C", "B", "A", "S"), b))
                                                .executes(ArmyCommands::expeditionSend))))
                        .then(Commands.literal("list")
                                .executes(ArmyCommands::expeditionList));

        // This subtree is not registered on its own; it only exists beneath the permission-guarded
        // "dev" literal.
        LiteralArgumentBuilder<CommandSourceStack> devArmy =
                Commands.literal("army")
                        .then(Commands.literal("veteran")
                                .then(Commands.argument("shadow", StringArgumentType.word())
                                        .suggests(raised())
                                        .executes(ArmyCommands::devVeteran)))
                        .then(Commands.literal("expedition")
                                .then(Commands.literal("finish")
                                        .executes(ArmyCommands::devFinish))
                                .then(Commands.literal("heal")
                                        .executes(ArmyCommands::devHeal)))
                        .then(Commands.literal("status")
                                .executes(ArmyCommands::devStatus));

        // The permission level 2 requirement on "dev" covers everything under it, including
        // devArmy. The "legion" branch has no requirement at all.
        dispatcher.register(Commands.literal("slrdungeons")
                .then(Commands.literal("legion").then(order).then(expedition))
                .then(Commands.literal("dev")
                        .requires(source -> source.hasPermission(2))
                        .then(devArmy)));
    }

    // ------------------------------------------------------------------
    // /slrdungeons legion order <order>
    // ------------------------------------------------------------------

    private static int orderShow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, such as the server
        // console, and Brigadier reports it as a command error.
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        ArmyOrder current = ArmyOrders.standing(hunter).order();
        ctx.getSource().sendSuccess(() -> Component
                .translatable("army.slrdungeons.order.current",
                        Component.translatable(current.nameKey()).withStyle(ChatFormatting.AQUA))
                , false);
        // Adding one keeps a successful result above zero. In declaration order ATTACK gives 1,
        // DEFEND 2, GUARD 3 and RETURN 4.
        return current.ordinal() + 1;
    }

    private static int orderGive(CommandContext<CommandSourceStack> ctx, ArmyOrder order)
            throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        ArmyOrders.Report report = ArmyOrders.give(hunter, order);
        // The switch has no default, so a new outcome must be given a case here before this
        // compiles.
        return switch (report.outcome()) {
            case GIVEN -> {
                // The count of obeying shadows can be zero; success still returns at least 1.
                yield Math.max(1, report.obeying());
            }
            case NO_TARGET -> fail(ctx, Component.translatable("army.slrdungeons.order.no_target"));
            case DISABLED -> fail(ctx, Component.translatable("army.slrdungeons.order.disabled"));
            // A refusal shows a message matched to its reason: NOT_MONARCH and SUPPRESSED each
            // have their own key, and any other reason falls back to the generic "unable" key.
            case REFUSED -> fail(ctx, Component.translatable(
                    report.refusal() == ShadowLegion.Result.NOT_MONARCH ? "commands.slrdungeons.legion_not_monarch"
                            : report.refusal() == ShadowLegion.Result.SUPPRESSED ? "commands.slrdungeons.legion_suppressed"
                                    : "commands.slrdungeons.legion_unable"));
        };
    }

    // ------------------------------------------------------------------
    // /slrdungeons legion expedition
    // ------------------------------------------------------------------

    private static int expeditionSend(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        String rosterId = StringArgumentType.getString(ctx, "shadow");
        Optional<DungeonRank> rank = DungeonRank.tryParse(StringArgumentType.getString(ctx, "rank"));
        // One wall-clock instant is taken and passed down, so every timing check in the send uses
        // the same now.
        long now = System.currentTimeMillis();

        // For an unparsable rank, Expeditions.send is never called. A BAD_RANK result is built
        // here with zero waits and the hunter's cap, so it flows through the same failure switch
        // as the results send can return.
        Expeditions.Sent sent = rank.isEmpty()
                ? new Expeditions.Sent(Expeditions.SendResult.BAD_RANK, 0L, 0L,
                        Expeditions.cap(hunter))
                : Expeditions.send(hunter, rosterId, rank.get(), now);

        // rank.get() is safe inside this branch, because SENT can only come from Expeditions.send,
        // which runs only when the rank parsed.
        if (sent.result() == Expeditions.SendResult.SENT) {
            var entry = ShadowLegion.raisedEntry(hunter, rosterId);
            // Falls back to "?" when the roster lookup finds no entry.
            Component name = entry == null ? Component.literal("?") : ShadowLegion.nameComponent(entry);
            int minutes = Expeditions.minutesFor(rank.get());
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "army.slrdungeons.expedition.sent", name, rank.get().id(), minutes)
                    .withStyle(ChatFormatting.DARK_AQUA), false);
            ModNetwork.sendTo(hunter);
            // On success the command result is the expedition's length in minutes.
            return minutes;
        }

        // Worked out once before the switch, but only the AWAY and WOUNDED messages use it.
        int minutes = Expeditions.minutesLeft(sent.waitMillis());
        Component why = switch (sent.result()) {
            case UNKNOWN -> Component.translatable("commands.slrdungeons.legion_unknown");
            case DISABLED -> Component.translatable("army.slrdungeons.expedition.disabled");
            case NOT_MONARCH -> Component.translatable("army.slrdungeons.expedition.not_monarch");
            // SENT was already handled above; it is listed so the switch stays exhaustive.
            case SENT -> Component.empty();
            case OUT -> Component.translatable("army.slrdungeons.expedition.out");
            case AWAY -> Component.translatable("army.slrdungeons.expedition.away", minutes);
            case WOUNDED -> Component.translatable("army.slrdungeons.expedition.wounded", minutes);
            case BAD_RANK -> Component.translatable("army.slrdungeons.expedition.bad_rank");
            case UNABLE -> Component.translatable("commands.slrdungeons.legion_unable");
            case CAP -> Component.translatable("army.slrdungeons.expedition.cap", sent.cap());
        };
        return fail(ctx, why);
    }

    private static int expeditionList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        long now = System.currentTimeMillis();
        // Expeditions that have come due by now are settled before describing, so the listing and
        // the away count are computed after those returns.
        Expeditions.returnDue(hunter, now);
        for (Component line : Expeditions.describe(hunter, now)) {
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return Expeditions.awayCount(hunter);
    }

    // ------------------------------------------------------------------
    // /slrdungeons dev army ... - op only, under the dev tree.
    // ------------------------------------------------------------------

    private static int devVeteran(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        String rosterId = StringArgumentType.getString(ctx, "shadow");
        var entry = ShadowLegion.raisedEntry(hunter, rosterId);
        // An unknown roster id fails before any search or state change.
        if (entry == null) {
            return fail(ctx, Component.translatable("commands.slrdungeons.legion_unknown"));
        }

        // Searches the shadows currently out for a body whose persistent "sl_shadow_id" matches.
        // There is no break, so the last match wins. live stays null when the shadow is not out,
        // or is out as some other kind of body.
        DungeonShadowEntity live = null;
        for (var body : ShadowLegion.outShadows(hunter)) {
            if (body instanceof DungeonShadowEntity soldier
                    && rosterId.equals(soldier.getPersistentData().getString("sl_shadow_id"))) {
                live = soldier;
            }
        }

        // Returns whether the shadow was newly made a veteran, and the result is 1 if so, 0 if it
        // already was one. live is passed so an out body can be updated too, which is what " (out,
        // applied)" reports.
        boolean fresh = Veterans.force(hunter, entry, live);
        ModNetwork.sendTo(hunter);
        String title = Veterans.titleOf(entry);
        VeteranPerk perk = Veterans.perkOf(entry);
        String where = live == null ? " (not out)" : " (out, applied)";
        // The true flag also sends this message to other operators, as with every dev verb here.
        ctx.getSource().sendSuccess(() -> Component.literal(
                (fresh ? "Veteran made: " : "Already a veteran: ") + rosterId + " - title " + title
                        + ", perk " + (perk == null ? "none" : perk.id()) + where)
                .withStyle(ChatFormatting.GOLD), true);
        return fresh ? 1 : 0;
    }

    private static int devFinish(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        // Forces every expedition to end at the current time. The returned list holds one entry
        // per shadow brought back.
        List<Expeditions.Returned> back = Expeditions.finishAll(hunter, System.currentTimeMillis());
        ModNetwork.sendTo(hunter);
        // Counts only the returned shadows flagged as wounded. For example, three back with one
        // hurt reads "3 returned, 1 wounded".
        long wounded = back.stream().filter(Expeditions.Returned::wounded).count();
        ctx.getSource().sendSuccess(() -> Component.literal("Expeditions finished: "
                + back.size() + " returned, " + wounded + " wounded").withStyle(ChatFormatting.GOLD), true);
        return back.size();
    }

    private static int devHeal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        // Returns how many shadows had their wounds closed, which is also the command result.
        int healed = Expeditions.healAll(hunter);
        ModNetwork.sendTo(hunter);
        ctx.getSource().sendSuccess(() -> Component.literal("Wounds closed: " + healed)
                .withStyle(ChatFormatting.GOLD), true);
        return healed;
    }

    private static int devStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        ArmyOrders.Standing standing = ArmyOrders.standing(hunter);
        List<Component> lines = new ArrayList<>();
        // The position suffix appears only when an anchor is set, with each coordinate rounded.
        // For example, an anchor at (10.4, 64.0, -3.6) prints "10 64 -4". The target suffix
        // appears only when there is a target.
        lines.add(Component.literal("Order: " + standing.order().id()
                + (standing.anchor() == null ? ""
                        : " at " + standing.dimension().location() + " "
                                + Math.round(standing.anchor().x) + " "
                                + Math.round(standing.anchor().y) + " "
                                + Math.round(standing.anchor().z))
                + (standing.target() == null ? "" : " target " + standing.target()))
                .withStyle(ChatFormatting.GOLD));

        // out counts every body that is out, of any kind, and is the command result.
        int out = 0;
        for (var body : ShadowLegion.outShadows(hunter)) {
            out++;
            if (body instanceof DungeonShadowEntity soldier) {
                // For a live soldier the perk is read from the entity's persistent data, not from
                // its roster entry.
                VeteranPerk perk = Veterans.perkOf(soldier.getPersistentData());
                // The aura fraction is shown as a rounded percentage, so 0.125 becomes "+13%". The
                // veteran part appears only when the title is non-empty, with "-" standing in for
                // a missing perk.
                lines.add(Component.literal(" - " + soldier.sourceId() + " "
                        + ShadowPromotionHandler.gradeOf(soldier).id()
                        + " kills " + ShadowPromotionHandler.killsOf(soldier)
                        + " aura +" + Math.round(GeneralAura.wearing(soldier) * 100.0) + "%"
                        + (soldier.veteranTitle().isEmpty() ? ""
                                : " veteran " + soldier.veteranTitle() + "/" + (perk == null ? "-" : perk.id()))
                        + " target " + (soldier.getTarget() == null ? "-"
                                : soldier.getTarget().getType().getDescriptionId()))
                        .withStyle(ChatFormatting.GRAY));
            } else {
                // Bodies that are not DungeonShadowEntity only show their type and aura, in a
                // dimmer colour.
                lines.add(Component.literal(" - SoloCraft " + body.getType().getDescriptionId()
                        + " aura +" + Math.round(GeneralAura.wearing((LivingEntity) body) * 100.0) + "%")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        lines.add(Component.literal("Out: " + out).withStyle(ChatFormatting.GOLD));
        lines.addAll(Expeditions.describe(hunter, System.currentTimeMillis()));
        for (Component line : lines) {
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return out;
    }

    // ------------------------------------------------------------------

    private static int fail(CommandContext<CommandSourceStack> ctx, Component why) {
        // Shows the reason in the failure style and returns 0 as the command result, which callers
        // use as their return value.
        ctx.getSource().sendFailure(why);
        return 0;
    }

    /** Only resting shadows: not out and not unavailable for an expedition. */
    private static SuggestionProvider<CommandSourceStack> resting() {
        // Runs while the player types. It offers nothing when the source is not a player, and
        // otherwise offers only shadows that are not out and for which Expeditions.unavailable
        // returns null at this moment.
        return (ctx, builder) -> {
            List<String> ids = new ArrayList<>();
            var entity = ctx.getSource().getEntity();
            if (entity instanceof ServerPlayer hunter) {
                long now = System.currentTimeMillis();
                for (var entry : ShadowLegion.raisedEntries(hunter)) {
                    if (!ShadowLegion.isOut(hunter, entry) && Expeditions.unavailable(entry, now) == null) {
                        ids.add(entry.getString("id"));
                    }
                }
            }
            return SharedSuggestionProvider.suggest(ids, builder);
        };
    }

    /** Every raised shadow - the dev verbs do not mind who is out. */
    private static SuggestionProvider<CommandSourceStack> raised() {
        // Offers every raised id with no filtering, whether out, away or wounded.
        return (ctx, builder) -> {
            List<String> ids = new ArrayList<>();
            var entity = ctx.getSource().getEntity();
            if (entity instanceof ServerPlayer hunter) {
                for (var entry : ShadowLegion.raisedEntries(hunter)) {
                    ids.add(entry.getString("id"));
                }
            }
            return SharedSuggestionProvider.suggest(ids, builder);
        };
    }
}
