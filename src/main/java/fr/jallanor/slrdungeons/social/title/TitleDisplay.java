package fr.jallanor.slrdungeons.social.title;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.config.SlrGameRules;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Shows the title a hunter wears ({@link HunterTitles#shown}) above their head: each titled hunter
 * stands in a scoreboard team of their own whose prefix is the title.
 *
 * <ul>
 *   <li><b>One team per player</b> - the scoreboard holds a player in one team only, so a hunter
 *       already in somebody else's team keeps it, and the title rides on their chat lines
 *       instead.</li>
 *   <li><b>First title worn at once</b> - a hunter wearing nothing puts on the first title they
 *       are granted.</li>
 *   <li><b>Rule {@code slrTitlesShown}</b> - off, no team is made and chat is left alone; the
 *       titles themselves are kept.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class TitleDisplay {

    /** Prefix of the per-player team names. */
    private static final String TEAM_PREFIX = "slrt_";

    /** Titles shown in gold rather than grey, marked by the systems that grant them. */
    private static final Set<String> RARE = ConcurrentHashMap.newKeySet();

    private TitleDisplay() {}

    /** Hooks the display to {@link HunterTitles}: a hunter wearing nothing puts on a new title. */
    public static void install() {
        HunterTitles.listen(TitleDisplay::granted);
    }

    private static void granted(ServerPlayer hunter, String titleId) {
        if (HunterTitles.shown(hunter) == null) {
            HunterTitles.show(hunter, titleId);
        }
        sync(hunter);
    }

    /** Marks a title as rare: it shows in gold. */
    public static void markRare(String titleId) {
        if (titleId != null && !titleId.isBlank()) {
            RARE.add(titleId);
        }
    }

    /**
     * The name of the hunter's own team. Kept to 16 characters, the limit older clients and other
     * mods still assume, from the first 11 hex digits of the UUID.
     */
    public static String teamName(UUID hunter) {
        return TEAM_PREFIX + hunter.toString().replace("-", "").substring(0, 11);
    }

    /**
     * Puts the hunter's nameplate in line with the title they wear: into their own team with the
     * title as prefix, or out of it, the empty team removed, when they wear none. A hunter in a
     * foreign team is left there.
     */
    public static void sync(ServerPlayer hunter) {
        if (hunter.getServer() == null) return;
        Scoreboard board = hunter.getServer().getScoreboard();
        String player = hunter.getScoreboardName();
        String own = teamName(hunter.getUUID());
        PlayerTeam current = board.getPlayersTeam(player);
        PlayerTeam mine = board.getPlayerTeam(own);
        String title = on(hunter) ? HunterTitles.shown(hunter) : null;

        if (title == null || (current != null && current != mine)) {
            // No title, or somebody else's team: our team has no use, and it only ever holds this
            // hunter, so it goes whole.
            if (mine != null) board.removePlayerTeam(mine);
            return;
        }
        if (mine == null) {
            mine = board.addPlayerTeam(own);
        }
        mine.setPlayerPrefix(prefix(title));
        if (current != mine) {
            board.addPlayerToTeam(player, mine);
        }
    }

    /** Whether the hunter's title is carried by chat: they wear one but stand in a foreign team. */
    public static boolean chatFallback(ServerPlayer hunter) {
        if (hunter.getServer() == null || !on(hunter) || HunterTitles.shown(hunter) == null) return false;
        PlayerTeam current = hunter.getServer().getScoreboard().getPlayersTeam(hunter.getScoreboardName());
        return current != null && !current.getName().equals(teamName(hunter.getUUID()));
    }

    /**
     * {@code /slrdungeons title wear <id> | hide}: wear or hide one's titles. Bare {@code title} is
     * left to the node {@code DevCommands} already gives it, which brigadier's merge would replace.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("title")
                .then(Commands.literal("wear")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        HunterTitles.owned(ctx.getSource().getPlayer()), builder))
                                .executes(ctx -> wear(ctx, StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("hide").executes(ctx -> wear(ctx, null)));
    }

    /** Dev {@code title grant <player> <id>}: grants a title, as the game would. */
    public static LiteralArgumentBuilder<CommandSourceStack> devCommand() {
        return Commands.literal("title")
                .then(Commands.literal("grant")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            String id = StringArgumentType.getString(ctx, "id");
                                            boolean news = HunterTitles.grant(target, id);
                                            ctx.getSource().sendSuccess(() -> Component.translatable(news
                                                            ? "message.slrdungeons.dev.social.title.granted"
                                                            : "message.slrdungeons.dev.social.title.owned",
                                                    target.getDisplayName(), name(id)), true);
                                            return news ? 1 : 0;
                                        }))));
    }

    private static int wear(CommandContext<CommandSourceStack> ctx, @Nullable String titleId)
            throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        if (titleId != null && !HunterTitles.has(hunter, titleId)) {
            ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.social.title.not_owned", titleId));
            return 0;
        }
        HunterTitles.show(hunter, titleId);
        sync(hunter);
        ctx.getSource().sendSuccess(() -> titleId == null
                ? Component.translatable("message.slrdungeons.social.title.hidden").withStyle(ChatFormatting.GRAY)
                : Component.translatable("message.slrdungeons.social.title.worn", name(titleId)), false);
        return 1;
    }

    /** Chat carries the title for a hunter whose nameplate cannot; runs after the rank badge. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onChat(ServerChatEvent event) {
        ServerPlayer hunter = event.getPlayer();
        if (hunter == null || !chatFallback(hunter)) return;
        event.setMessage(prefix(HunterTitles.shown(hunter)).append(event.getMessage()));
    }

    /** The scoreboard is not told about titles while a hunter is away, so each login lays it out again. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer hunter) sync(hunter);
    }

    /** A team of one is dropped when its hunter leaves, so the saved scoreboard stays clean. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter) || hunter.getServer() == null) return;
        Scoreboard board = hunter.getServer().getScoreboard();
        PlayerTeam mine = board.getPlayerTeam(teamName(hunter.getUUID()));
        if (mine != null) board.removePlayerTeam(mine);
    }

    private static boolean on(ServerPlayer hunter) {
        return SlrGameRules.enabled(hunter.level(), SlrGameRules.TITLES_SHOWN, true);
    }

    /** The title's name, gold when rare. */
    private static MutableComponent name(String titleId) {
        return Component.translatable("title.slrdungeons." + titleId)
                .withStyle(RARE.contains(titleId) ? ChatFormatting.GOLD : ChatFormatting.AQUA);
    }

    /** {@code [Title] }, a fresh component on each call so appending never touches a shared one. */
    private static MutableComponent prefix(String titleId) {
        return Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(name(titleId))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
    }
}
