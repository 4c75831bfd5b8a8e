/*
 * Keeps server-wide leaderboards in one saved-data object tied to the overworld and shows them
 * through a /top command. Quest signals come in through hear once install has registered it, and
 * raidWon and bountyClaimed are called directly. Each of these writes into Standings, marks it
 * dirty, then calls leader, which grants the #1's title and announces a change of leader under an
 * in-memory rate limit. Standings holds first claims by key, per-dungeon top-ten clear lists (all
 * grades, and S only) and per-board counted rows; the FIRSTS and SPEED rankings are built on
 * demand from the first claims and the S lists. The stored leaders map lets leader detect a real
 * change and lets onLogin grant titles again, and a dev command injects records through the same
 * Standings methods.
 */
package fr.jallanor.slrdungeons.social.board;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Server-wide records, one save file per world -- never per player. Five boards,
 * fed by {@link QuestSignals} and by direct calls: firsts (first kill of a god
 * boss or of a monarch), fastest clears per dungeon, tower floors, raids won,
 * bounties claimed.
 *
 * <p>
 * The #1 of a board that carries a title takes it, and a <em>new</em> leader is
 * announced world-wide -- rate-limited so the chat is not spammed.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Leaderboards {
    /** Top rows shown per board, the hunter's own included even beyond. */
    public static final int TOP = 10;

    /** At most one announcement per board every ten minutes, and one per minute overall. */
    private static final long BOARD_GAP_MS = 10 * 60 * 1000L;
    /**
     * Both limits are checked together in leader, so an announcement needs its own board quiet for
     * ten minutes and every board quiet for one minute.
     */
    private static final long ANY_GAP_MS = 60 * 1000L;
    /**
     * Last announcement time per board, in memory only: it is not written by Standings, so a
     * restart clears it and the next leader change is announced at once.
     */
    private static final Map<Board, Long> LAST_ANNOUNCED = new EnumMap<>(Board.class);
    /**
     * Starts at zero, so now minus it is far beyond ANY_GAP_MS and the first announcement after
     * start-up is never held back by the global limit.
     */
    private static long lastAnyAnnounced;

    private Leaderboards() {}

    /** The five boards, by the id used in the command. */
    public enum Board {
        /**
         * The lowercase id is the command argument, the suffix of the board's translation keys and
         * the NBT key under "counted" and "leaders". RAIDS and BOUNTIES pass no title, so leader
         * and onLogin grant nothing for them.
         */
        FIRSTS("firsts", "first_blood_gods"),
        SPEED("speed", "speed_hunter"),
        TOWER("tower", "tower_champion"),
        RAIDS("raids", null),
        BOUNTIES("bounties", null);

        private final String id;
        /** The title the #1 takes, if the board carries one. */
        @Nullable
        private final String titleId;

        Board(String id, @Nullable String titleId) {
            this.id = id;
            this.titleId = titleId;
        }

        public String id() {
            return id;
        }

        @Nullable
        public String titleId() {
            return titleId;
        }

        @Nullable
        public static Board byId(String id) {
            // Matches ignoring case, so "Tower" finds TOWER. An unknown id yields null, which
            // print and fake turn into a failure message.
            for (Board board : values())
                if (board.id.equalsIgnoreCase(id))
                    return board;
            return null;
        }
    }

    /** One ranked hunter with the board's value. */
    public record Row(UUID hunter, String name, long value) {}

    /** A clear: who, how fast, with what grade (the speed board's raw value). */
    public record Clear(UUID hunter, String name, int seconds, String grade) {}

    /** Who cleared it first, under which name, and when. */
    public record First(UUID hunter, String name, long when) {}

    public static void install() {
        // Until this runs, hear is never called and quest signals feed no board; raidWon and
        // bountyClaimed work without it.
        QuestSignals.listen(Leaderboards::hear);
    }

    /** Whether the leaderboards rule is on in the hunter's world. */
    private static boolean on(ServerPlayer hunter) {
        // The rule is read in the hunter's own level, whereas raidWon and print read it in the
        // overworld.
        return SlrGameRules.enabled(hunter.level(), SlrGameRules.LEADERBOARDS, true);
    }

    /**
     * Feeds the boards from quest signals. A server that opted out of records
     * writes none while it plays.
     */
    private static void hear(ServerPlayer hunter, String signal, @Nullable String subject, int amount) {
        // Without a server there is no Standings to write, so the signal is dropped.
        MinecraftServer server = hunter.getServer();
        if (server == null || !on(hunter))
            return;
        String name = hunter.getGameProfile().getName();
        switch (signal) {
            // First blood on a god boss.
            case "boss_slain" -> {
                // Only creatures the registry knows as GOD rank and BOSS tier count; any other
                // boss kill leaves the firsts board untouched.
                if (subject != null && isGodBoss(subject))
                    first(server, "god:" + subject, hunter.getUUID(), name);
            }
            // One per monarch: key "monarch:<subject>".
            case "monarch_slain" -> {
                // A blank subject would make the bare key "monarch:", so it is rejected.
                if (subject != null && !subject.isBlank())
                    first(server, "monarch:" + subject, hunter.getUUID(), name);
            }
            // For this signal the amount is the clear time in seconds, passed through as the
            // seconds argument.
            case "dungeon_rated" -> rated(server, hunter, subject, amount);
            case "tower_floor" -> {
                Standings data = Standings.get(server);
                // best returns false unless the floor beats the hunter's stored one, so repeating
                // floor 5 after reaching floor 7 writes nothing and calls no leader check.
                if (amount > 0 && data.best(Board.TOWER, hunter.getUUID(), name, amount)) {
                    data.setDirty();
                    leader(server, data, Board.TOWER);
                }
            }
            default -> {}
        }
    }

    private static boolean isGodBoss(String creatureId) {
        // An id the registry does not find gives an empty Optional and so false.
        return CreatureRegistry.find(creatureId)
                .filter(def -> def.rank() == DungeonRank.GOD && def.tier() == MobTier.BOSS).isPresent();
    }

    /** First claim on a board key wins; a repeat is ignored (no churn). */
    private static void first(MinecraftServer server, String key, UUID hunter, String name) {
        // The current wall-clock time becomes the claim's "when". A key already held returns
        // false, so a second kill of the same god boss changes nothing.
        Standings data = Standings.get(server);
        if (data.first(key, hunter, name, System.currentTimeMillis())) {
            data.setDirty();
            leader(server, data, Board.FIRSTS);
        }
    }

    /** Rated subject is {@code "dungeon_id:grade"}, the amount is the clear time in seconds. */
    private static void rated(MinecraftServer server, ServerPlayer hunter,
            @Nullable String subject, int seconds) {
        if (subject == null || seconds <= 0)
            return;
        // lastIndexOf splits at the final colon, so a dungeon id that itself holds a colon stays
        // whole. For example, "ns:crypt:s" gives dungeon "ns:crypt" and grade "S".
        int colon = subject.lastIndexOf(':');
        // A colon at index 0 (empty dungeon id), none at all (-1) or at the end (empty grade) is
        // rejected before any write.
        if (colon <= 0 || colon == subject.length() - 1)
            return;
        String dungeonId = subject.substring(0, colon);
        String grade = subject.substring(colon + 1).toUpperCase(Locale.ROOT);
        Standings data = Standings.get(server);
        int[] places = data.clear(dungeonId, hunter.getUUID(), hunter.getGameProfile().getName(),
                seconds, grade);
        // places[0] is the new place in the fastest list and places[1] in the S list, each 0 when
        // the clear did not enter; both zero means nothing changed and nothing needs saving.
        if (places[0] == 0 && places[1] == 0)
            return;
        data.setDirty();
        // The hunter is told about a record when they take #1 in either list, even if it is not an
        // S clear.
        if (places[0] == 1 || places[1] == 1) {
            hunter.sendSystemMessage(Component
                    .translatable("message.slrdungeons.social.top.record",
                            Component.translatable("dungeon.slrdungeons." + dungeonId),
                            clock(seconds), grade)
                    .withStyle(ChatFormatting.GOLD));
        }
        // The SPEED board counts S-list #1s only, so only a new S #1 can change its leader.
        if (places[1] == 1)
            leader(server, data, Board.SPEED);
    }

    /** Counts one raid won for the hunter. */
    public static void raidWon(MinecraftServer server, UUID hunter, String name) {
        // Server-wide record -> the overworld rule governs the feed.
        if (!SlrGameRules.enabled(server.overworld(), SlrGameRules.LEADERBOARDS, true))
            return;
        Standings data = Standings.get(server);
        // Each call adds exactly one to the hunter's raid count, creating the row at 1 if absent.
        data.add(Board.RAIDS, hunter, name, 1);
        data.setDirty();
        leader(server, data, Board.RAIDS);
    }

    public static void bountyClaimed(ServerPlayer hunter) {
        MinecraftServer server = hunter.getServer();
        if (server == null || !on(hunter))
            return;
        Standings data = Standings.get(server);
        // The stored name is refreshed from the profile on each claim, since add rebuilds the row.
        data.add(Board.BOUNTIES, hunter.getUUID(), hunter.getGameProfile().getName(), 1);
        data.setDirty();
        leader(server, data, Board.BOUNTIES);
    }

    /**
     * Grants the board's title to its #1 if they are online; when the #1 changed,
     * stores the new leader and announces it, at most once per board every ten
     * minutes and once per minute overall.
     */
    static void leader(MinecraftServer server, Standings data, Board board) {
        // Only the #1 row is needed, so limit is 1. Ties on value are broken by name in top, so
        // the leader is stable.
        List<Row> top = data.top(board, 1);
        if (top.isEmpty())
            return;
        Row row = top.get(0);
        // The title is granted on every call while the #1 is online, not only when the leader
        // changes; an offline #1 gets it from onLogin through the stored leaders map.
        ServerPlayer online = server.getPlayerList().getPlayer(row.hunter());
        if (online != null && board.titleId() != null)
            HunterTitles.grant(online, board.titleId());
        // The same hunter still leading means no announcement and no extra save.
        if (row.hunter().equals(data.leaders.get(board)))
            return;
        // The new leader is stored even when the announcement is skipped.
        data.leaders.put(board, row.hunter());
        data.setDirty();
        long now = System.currentTimeMillis();
        Long last = LAST_ANNOUNCED.get(board);
        // For example, TOWER announced four minutes ago is skipped by the per-board gap, and RAIDS
        // announced thirty seconds ago after another board's announcement is skipped by the global
        // gap.
        if ((last != null && now - last < BOARD_GAP_MS) || now - lastAnyAnnounced < ANY_GAP_MS) {
            SlrLog.debug("leaderboards: {} leads {} (announcement skipped by the rate limit)",
                    row.name(), board.id());
            return;
        }
        // Both timers are stamped only when the broadcast really goes out, so skipped changes do
        // not extend the wait.
        LAST_ANNOUNCED.put(board, now);
        lastAnyAnnounced = now;
        // The false argument sends it to chat rather than the action bar.
        server.getPlayerList().broadcastSystemMessage(Component
                .translatable("message.slrdungeons.social.top.new_leader",
                        Component.literal(row.name())
                                .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD),
                        Component.translatable("message.slrdungeons.social.top.board." + board.id()),
                        value(board, row.value()))
                .withStyle(ChatFormatting.GOLD),
                false);
    }

    /** A stored leader gets the board's title again on login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who was stored as leader while offline receives each title of the boards they
        // lead. A board that has never had a leader stored leaves the map lookup null, which never
        // equals the player's UUID.
        if (event.getEntity() instanceof ServerPlayer player && player.getServer() != null) {
            Standings data = Standings.get(player.getServer());
            for (Board board : Board.values())
                if (board.titleId() != null && player.getUUID().equals(data.leaders.get(board)))
                    HunterTitles.grant(player, board.titleId());
        }
    }

    // ---- rendering -----------------------------------------------------------------

    static String clock(int seconds) {
        // Minutes and zero-padded seconds; 125 gives "2:05", and 3725 gives "62:05" because hours
        // are not split out.
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    static MutableComponent value(Board board, long value) {
        // Each board has its own value key, so the raw number can read as floors, raids, bounties
        // or firsts.
        return Component.translatable("message.slrdungeons.social.top.value." + board.id(), value);
    }

    // ---- command ---------------------------------------------------------------------

    /** {@code /top <board> [dungeon]}. */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("top")
                .executes(ctx -> {
                    // With no board argument the command only lists the board ids, joined by
                    // commas.
                    ctx.getSource().sendSuccess(() -> Component
                            .translatable("message.slrdungeons.social.top.usage",
                                    String.join(", ", java.util.Arrays.stream(Board.values())
                                            .map(Board::id).toList()))
                            .withStyle(ChatFormatting.GRAY), false);
                    return 1;
                })
                .then(Commands.argument("board", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                java.util.Arrays.stream(Board.values()).map(Board::id), b))
                        .executes(ctx -> print(ctx, null))
                        .then(Commands.argument("dungeon", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider
                                        .suggest(ContentIndex.dungeonIds(), b))
                                .executes(ctx -> print(ctx,
                                        StringArgumentType.getString(ctx, "dungeon")))));
    }

    /**
     * Shared by the one- and two-argument forms; dungeonId is null when no dungeon was given.
     */
    private static int print(CommandContext<CommandSourceStack> ctx, @Nullable String dungeonId) {
        CommandSourceStack source = ctx.getSource();
        Board board = Board.byId(StringArgumentType.getString(ctx, "board"));
        if (board == null) {
            source.sendFailure(Component.translatable("message.slrdungeons.social.top.unknown",
                    StringArgumentType.getString(ctx, "board")));
            return 0;
        }
        Standings data = Standings.get(source.getServer());
        // When the rule is off the notice is sent, but the stored standings are still printed
        // below it.
        if (!SlrGameRules.enabled(source.getServer().overworld(), SlrGameRules.LEADERBOARDS, true))
            source.sendSuccess(() -> Component.translatable("message.slrdungeons.social.top.off")
                    .withStyle(ChatFormatting.GRAY), false);
        // The dungeon argument is used only by SPEED; for any other board it is ignored and the
        // board ranking prints.
        if (board == Board.SPEED && dungeonId != null) {
            printDungeon(source, data, dungeonId);
            return 1;
        }
        source.sendSuccess(() -> Component.translatable("message.slrdungeons.social.top.header",
                Component.translatable("message.slrdungeons.social.top.board." + board.id()))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        // The whole ranking is fetched so that the caller's own rank can be found beyond the top
        // ten.
        List<Row> rows = data.top(board, Integer.MAX_VALUE);
        if (rows.isEmpty())
            source.sendSuccess(() -> Component.translatable("message.slrdungeons.social.top.empty")
                    .withStyle(ChatFormatting.GRAY), false);
        // From the console self stays null, so no row is highlighted and no own-rank line is
        // added.
        UUID self = source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
        // The hunter's own line always appears: inside the ten rows it marks
        // itself, beneath them it is appended -- restating a row already shown
        // would print that hunter twice.
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (i < TOP) {
                // The lambda cannot capture the loop counter i, which is not effectively final, so
                // the row's 1-based position is recovered with indexOf.
                source.sendSuccess(() -> line(rows.indexOf(row) + 1, row.name(),
                        value(board, row.value()), row.hunter().equals(self)), false);
            } else if (row.hunter().equals(self)) {
                int rank = i + 1;
                source.sendSuccess(() -> Component
                        .translatable("message.slrdungeons.social.top.you", rank,
                                value(board, row.value()))
                        .withStyle(ChatFormatting.GRAY), false);
            }
        }
        // Entries follow the LinkedHashMap's insertion order, so the oldest claims are shown
        // first.
        if (board == Board.FIRSTS) {
            // Up to twenty claimed firsts, with their finders, below the ranking.
            int shown = 0;
            for (Map.Entry<String, First> entry : data.firsts.entrySet()) {
                // The count is checked before the line is sent, so exactly the first twenty
                // entries print.
                if (shown++ >= 20)
                    break;
                source.sendSuccess(() -> Component.literal("  ")
                        .append(targetName(entry.getKey()))
                        .append(Component.literal(" - " + entry.getValue().name())
                                .withStyle(ChatFormatting.WHITE))
                        .withStyle(ChatFormatting.GRAY), false);
            }
        }
        if (board == Board.SPEED) {
            source.sendSuccess(() -> Component
                    .translatable("message.slrdungeons.social.top.speed_hint")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        }
        return 1;
    }

    /** Prints a pre-ranked list with its own value column. */
    public static void printRows(CommandSourceStack source, Component boardName, List<Row> rows,
            java.util.function.Function<Row, Component> value) {
        source.sendSuccess(() -> Component.translatable("message.slrdungeons.social.top.header",
                boardName).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        if (rows.isEmpty())
            source.sendSuccess(() -> Component.translatable("message.slrdungeons.social.top.empty")
                    .withStyle(ChatFormatting.GRAY), false);
        UUID self = source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int rank = i + 1;
            if (i < TOP) {
                source.sendSuccess(() -> line(rank, row.name(), value.apply(row),
                        row.hunter().equals(self)), false);
            } else if (row.hunter().equals(self)) {
                source.sendSuccess(() -> Component
                        .translatable("message.slrdungeons.social.top.you", rank, value.apply(row))
                        .withStyle(ChatFormatting.GRAY), false);
            }
        }
    }

    /**
     * Prints two sections for one dungeon, all grades first and then S only, each up to TOP rows
     * since the stored lists never hold more.
     */
    private static void printDungeon(CommandSourceStack source, Standings data, String dungeonId) {
        Component dungeon = Component.translatable("dungeon.slrdungeons." + dungeonId);
        UUID self = source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
        for (boolean onlyS : new boolean[] { false, true }) {
            // A dungeon with no recorded clears reads as an empty list, so only the header and the
            // empty notice appear.
            List<Clear> clears = (onlyS ? data.bestS : data.fastest).getOrDefault(dungeonId, List.of());
            source.sendSuccess(() -> Component.translatable(onlyS
                    ? "message.slrdungeons.social.top.best_s"
                    : "message.slrdungeons.social.top.fastest", dungeon)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
            if (clears.isEmpty())
                source.sendSuccess(() -> Component.translatable("message.slrdungeons.social.top.empty")
                        .withStyle(ChatFormatting.GRAY), false);
            for (int i = 0; i < clears.size(); i++) {
                Clear clear = clears.get(i);
                int rank = i + 1;
                source.sendSuccess(() -> line(rank, clear.name(),
                        Component.literal(clock(clear.seconds()) + " (" + clear.grade() + ")"),
                        clear.hunter().equals(self)), false);
            }
        }
    }

    /**
     * Rank 1 is gold, ranks 2 and 3 yellow, the rest gray; the caller's own name is green.
     */
    private static Component line(int rank, String name, Component value, boolean self) {
        ChatFormatting colour = rank == 1 ? ChatFormatting.GOLD
                : rank <= 3 ? ChatFormatting.YELLOW : ChatFormatting.GRAY;
        // The value is copied before styling, so the component the caller passed keeps its own
        // style.
        return Component.literal("#" + rank + " ").withStyle(colour, ChatFormatting.BOLD)
                .append(Component.literal(name).withStyle(self ? ChatFormatting.GREEN : ChatFormatting.WHITE))
                .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                .append(value.copy().withStyle(ChatFormatting.AQUA));
    }

    /** Renders a firsts-board key on its own (localized where the key allows). */
    private static Component targetName(String key) {
        // God-boss keys show the creature's own name when the registry resolves the id; if the
        // lookup throws, the bare id is shown instead.
        if (key.startsWith("god:")) {
            String id = key.substring("god:".length());
            try {
                return CreatureRegistry.type(id).getDescription().copy().withStyle(ChatFormatting.WHITE);
            } catch (RuntimeException unknown) {
                return Component.literal(id);
            }
        }
        // Monarch keys go through a translation with the monarch id as its argument.
        if (key.startsWith("monarch:"))
            return Component.translatable("message.slrdungeons.social.top.monarch",
                    key.substring("monarch:".length()));
        // Any other key, such as the dev command's "dev:" keys, is shown as stored.
        return Component.literal(key);
    }

    /** Dev only: inject fake records without playing. */
    public static LiteralArgumentBuilder<CommandSourceStack> devCommand() {
        // The value must be 1 to 1,000,000. It means seconds for SPEED, a floor for TOWER, an
        // added count for RAIDS and BOUNTIES, and a number of claims for FIRSTS.
        return Commands.literal("board")
                .then(Commands.argument("board", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                java.util.Arrays.stream(Board.values()).map(Board::id), b))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .then(Commands.argument("value",
                                        IntegerArgumentType.integer(1, 1_000_000))
                                        .executes(ctx -> fake(ctx, null))
                                        .then(Commands.argument("dungeon", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider
                                                        .suggest(ContentIndex.dungeonIds(), b))
                                                .executes(ctx -> fake(ctx,
                                                        StringArgumentType.getString(ctx, "dungeon")))))));
    }

    private static int fake(CommandContext<CommandSourceStack> ctx, @Nullable String dungeonId) {
        CommandSourceStack source = ctx.getSource();
        Board board = Board.byId(StringArgumentType.getString(ctx, "board"));
        String name = StringArgumentType.getString(ctx, "name");
        int value = IntegerArgumentType.getInteger(ctx, "value");
        // SPEED records belong to one dungeon, so without a dungeon the command fails before
        // anything is written.
        if (board == null || (board == Board.SPEED && dungeonId == null)) {
            source.sendFailure(Component.translatable("message.slrdungeons.dev.social.board.usage"));
            return 0;
        }
        MinecraftServer server = source.getServer();
        // Fake hunters get a stable id from their name, so repeats hit the same hunter.
        ServerPlayer real = server.getPlayerList().getPlayerByName(name);
        // An online player with that name gets their real UUID. Otherwise nameUUIDFromBytes hashes
        // the prefixed name into a name-based UUID, so the same name always maps to the same fake
        // hunter.
        UUID id = real != null ? real.getUUID()
                : UUID.nameUUIDFromBytes(("slrdungeons-dev:" + name).getBytes(StandardCharsets.UTF_8));
        Standings data = Standings.get(server);
        switch (board) {
            // Each pass claims "dev:<name>:<i>", capped at 50 keys. Repeating the same command for
            // the same name adds nothing, because those keys are already held and first refuses
            // them.
            case FIRSTS -> {
                for (int i = 0; i < Math.min(value, 50); i++) // N distinct targets, not one overwritten key
                    data.first("dev:" + name + ":" + i, id, name, System.currentTimeMillis());
            }
            // The grade is always "S", so the clear enters both the fastest and the S list and can
            // count on the SPEED board.
            case SPEED -> data.clear(dungeonId, id, name, value, "S");
            case TOWER -> data.best(Board.TOWER, id, name, value);
            case RAIDS, BOUNTIES -> data.add(board, id, name, value);
        }
        data.setDirty();
        // leader runs exactly as in play, so a fake #1 can take a title and trigger an
        // announcement.
        leader(server, data, board);
        source.sendSuccess(() -> Component.translatable("message.slrdungeons.dev.social.board.added",
                board.id(), name, value), true);
        return 1;
    }

    /** The server's standings, in one world-tied file. */
    public static final class Standings extends SavedData {
        /**
         * The key under which the data storage saves and finds this object.
         */
        private static final String NAME = "slrdungeons_leaderboards";
        /** Upper bound on hunters kept per counted board. */
        private static final int HUNTER_CAP = 2000;

        /**
         * Board key to its single first claim; insertion order is kept for printing and saving.
         */
        final Map<String, First> firsts = new LinkedHashMap<>();
        /**
         * Dungeon id to at most TOP clears ordered by ascending seconds, one per hunter, any
         * grade.
         */
        final Map<String, List<Clear>> fastest = new HashMap<>();
        /**
         * Same shape as fastest, but holding S-grade clears only; its #1 entries drive the SPEED
         * board.
         */
        final Map<String, List<Clear>> bestS = new HashMap<>();
        /** Per board: hunter -> value (summed for raids and bounties, best for the tower). */
        final Map<Board, Map<UUID, Row>> counted = new EnumMap<>(Board.class);
        /** Last known #1 per board (to announce only real changes). */
        final Map<Board, UUID> leaders = new EnumMap<>(Board.class);

        /**
         * Loads the saved file through load on first use, or creates an empty Standings, and
         * returns the same instance on later calls.
         */
        public static Standings get(MinecraftServer server) {
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Standings::new, Standings::load), NAME);
        }

        /** First clear on a key wins forever; returns whether it just was set. */
        public boolean first(String key, UUID hunter, String name, long when) {
            if (firsts.containsKey(key))
                return false;
            firsts.put(key, new First(hunter, name, when));
            return true;
        }

        /** Inserts the clear into the dungeon's fastest (and S) top ten; one place per hunter. Returns the new place (0 = none) per board. */
        public int[] clear(String dungeonId, UUID hunter, String name, int seconds, String grade) {
            // Each list is created on the first clear for its dungeon, so fastest and bestS only
            // hold dungeons that have been cleared.
            int fast = place(fastest.computeIfAbsent(dungeonId, id -> new ArrayList<>()),
                    new Clear(hunter, name, seconds, grade));
            // Only an exact "S" enters the S list. rated upper-cases the grade first, so "s" also
            // counts.
            int s = "S".equals(grade) ? place(bestS.computeIfAbsent(dungeonId, id -> new ArrayList<>()),
                    new Clear(hunter, name, seconds, grade)) : 0;
            return new int[] { fast, s };
        }

        /**
         * Returns the clear's 1-based place in the list, or 0 when it does not enter.
         */
        private static int place(List<Clear> list, Clear clear) {
            // A hunter keeps one slot: the faster clear replaces the slower.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).hunter().equals(clear.hunter())) {
                    // An equal or slower time than the hunter's stored one leaves the list
                    // untouched. A faster one removes the old entry first, which frees a slot, so
                    // an improvement always places.
                    if (list.get(i).seconds() <= clear.seconds())
                        return 0;
                    list.remove(i);
                    break;
                }
            }
            int at = 0;
            // Equal times go after existing ones, so the earlier holder keeps the better place.
            // With times [30, 45, 60], a new 50 stops at index 2 and returns place 3.
            while (at < list.size() && list.get(at).seconds() <= clear.seconds())
                at++;
            // The list already holds ten clears at least as fast, so this one is not recorded.
            if (at >= TOP)
                return 0;
            list.add(at, clear);
            // Inserting into a full list pushes it to eleven, and the slowest entry is dropped.
            while (list.size() > TOP)
                list.remove(list.size() - 1);
            return at + 1;
        }

        /** Keeps the highest value per hunter. Returns true when the hunter improved. */
        public boolean best(Board board, UUID hunter, String name, long value) {
            // The per-board map is created on first write; boards never written are absent and
            // read as empty in top.
            Map<UUID, Row> rows = counted.computeIfAbsent(board, b -> new HashMap<>());
            Row had = rows.get(hunter);
            // Equal values do not count as an improvement: stored 12 and new 12 returns false and
            // changes nothing.
            if (had != null && had.value() >= value)
                return false;
            rows.put(hunter, new Row(hunter, name, value));
            trim(rows);
            return true;
        }

        /** Adds {@code delta} to a hunter's counted value (raids, bounties). */
        public void add(Board board, UUID hunter, String name, long delta) {
            Map<UUID, Row> rows = counted.computeIfAbsent(board, b -> new HashMap<>());
            Row had = rows.get(hunter);
            // A missing row starts from zero, so a first raid gives 1 and a hunter at 4 goes to 5.
            // The name is taken from the latest call.
            rows.put(hunter, new Row(hunter, name, (had == null ? 0 : had.value()) + delta));
            trim(rows);
        }

        private static void trim(Map<UUID, Row> rows) {
            // Each write adds at most one hunter, so removing the single lowest-valued row brings
            // the map back to HUNTER_CAP.
            if (rows.size() <= HUNTER_CAP)
                return;
            rows.values().stream().min(Comparator.comparingLong(Row::value))
                    .ifPresent(lowest -> rows.remove(lowest.hunter()));
        }

        /** The board ranked, highest value first. */
        public List<Row> top(Board board, int limit) {
            Map<UUID, Row> rows;
            // Each hunter's value is the number of first keys they hold; for example, two god
            // bosses and one monarch give 3.
            if (board == Board.FIRSTS) { // counted from the unique list
                rows = new HashMap<>();
                for (First first : firsts.values()) {
                    Row had = rows.get(first.hunter());
                    rows.put(first.hunter(),
                            new Row(first.hunter(), first.name(), (had == null ? 0 : had.value()) + 1));
                }
            } else if (board == Board.SPEED) { // S-grade records held, not raw best times
                rows = new HashMap<>();
                for (List<Clear> list : bestS.values()) {
                    if (list.isEmpty())
                        continue;
                    Clear best = list.get(0);
                    Row had = rows.get(best.hunter());
                    rows.put(best.hunter(),
                            new Row(best.hunter(), best.name(), (had == null ? 0 : had.value()) + 1));
                }
            } else {
                // TOWER, RAIDS and BOUNTIES read their stored rows directly; a board never written
                // gives an empty map.
                rows = counted.getOrDefault(board, Map.of());
            }
            // Highest value first, and equal values fall back to alphabetical name, so the order
            // does not depend on map iteration.
            return rows.values().stream()
                    .sorted(Comparator.comparingLong(Row::value).reversed().thenComparing(Row::name))
                    .limit(limit).toList();
        }

        public List<Clear> fastest(String dungeonId) {
            // Returns an unmodifiable copy, so callers cannot change the stored list or its order.
            return List.copyOf(fastest.getOrDefault(dungeonId, List.of()));
        }

        public List<Clear> bestS(String dungeonId) {
            return List.copyOf(bestS.getOrDefault(dungeonId, List.of()));
        }

        private static Standings load(CompoundTag tag, HolderLookup.Provider registries) {
            Standings data = new Standings();
            // A missing "firsts" list reads as empty, so a fresh world loads with no claims; rows
            // lacking an "id" UUID are skipped.
            ListTag firsts = tag.getList("firsts", Tag.TAG_COMPOUND);
            for (int i = 0; i < firsts.size(); i++) {
                CompoundTag rowTag = firsts.getCompound(i);
                if (rowTag.hasUUID("id"))
                    data.firsts.put(rowTag.getString("key"),
                            new First(rowTag.getUUID("id"), rowTag.getString("name"), rowTag.getLong("when")));
            }
            // Both clear maps share one format under different keys.
            readClears(tag.getCompound("fastest"), data.fastest);
            readClears(tag.getCompound("best_s"), data.bestS);
            CompoundTag counted = tag.getCompound("counted");
            for (Board board : Board.values()) {
                // Every board id is read, but only boards that save wrote under "counted" have
                // rows.
                ListTag rows = counted.getList(board.id(), Tag.TAG_COMPOUND);
                for (int i = 0; i < rows.size(); i++) {
                    CompoundTag rowTag = rows.getCompound(i);
                    if (rowTag.hasUUID("id"))
                        data.counted.computeIfAbsent(board, b -> new HashMap<>()).put(rowTag.getUUID("id"),
                                new Row(rowTag.getUUID("id"), rowTag.getString("name"), rowTag.getLong("value")));
                }
            }
            // Boards with no stored UUID stay absent, so their next #1 counts as a change in
            // leader.
            CompoundTag leaders = tag.getCompound("leaders");
            for (Board board : Board.values())
                if (leaders.hasUUID(board.id()))
                    data.leaders.put(board, leaders.getUUID(board.id()));
            return data;
        }

        private static void readClears(CompoundTag from, Map<String, List<Clear>> into) {
            for (String dungeon : from.getAllKeys()) {
                ListTag list = from.getList(dungeon, Tag.TAG_COMPOUND);
                List<Clear> clears = new ArrayList<>();
                // At most TOP clears are kept per dungeon, in saved order, which place relies on
                // being ascending by seconds.
                for (int i = 0; i < list.size() && clears.size() < TOP; i++) {
                    CompoundTag rowTag = list.getCompound(i);
                    if (rowTag.hasUUID("id"))
                        clears.add(new Clear(rowTag.getUUID("id"), rowTag.getString("name"),
                                rowTag.getInt("seconds"), rowTag.getString("grade")));
                }
                into.put(dungeon, clears);
            }
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Claims are written in map order, so the oldest-first order survives a reload.
            ListTag firsts = new ListTag();
            for (Map.Entry<String, First> entry : this.firsts.entrySet()) {
                CompoundTag rowTag = new CompoundTag();
                rowTag.putString("key", entry.getKey());
                rowTag.putUUID("id", entry.getValue().hunter());
                rowTag.putString("name", entry.getValue().name());
                rowTag.putLong("when", entry.getValue().when());
                firsts.add(rowTag);
            }
            tag.put("firsts", firsts);
            tag.put("fastest", writeClears(fastest));
            tag.put("best_s", writeClears(bestS));
            CompoundTag counted = new CompoundTag();
            // Only boards with counted rows are written; load reads each under its board id.
            for (Map.Entry<Board, Map<UUID, Row>> entry : this.counted.entrySet()) {
                ListTag rows = new ListTag();
                for (Row row : entry.getValue().values()) {
                    CompoundTag rowTag = new CompoundTag();
                    rowTag.putUUID("id", row.hunter());
                    rowTag.putString("name", row.name());
                    rowTag.putLong("value", row.value());
                    rows.add(rowTag);
                }
                counted.put(entry.getKey().id(), rows);
            }
            tag.put("counted", counted);
            CompoundTag leaders = new CompoundTag();
            // Each leader is written as a UUID under its board id, matching the hasUUID check in
            // load.
            for (Map.Entry<Board, UUID> entry : this.leaders.entrySet())
                leaders.putUUID(entry.getKey().id(), entry.getValue());
            tag.put("leaders", leaders);
            return tag;
        }

        private static CompoundTag writeClears(Map<String, List<Clear>> clears) {
            CompoundTag out = new CompoundTag();
            // Each dungeon becomes a list under its id, holding its clears in stored order.
            for (Map.Entry<String, List<Clear>> entry : clears.entrySet()) {
                ListTag list = new ListTag();
                for (Clear clear : entry.getValue()) {
                    CompoundTag rowTag = new CompoundTag();
                    rowTag.putUUID("id", clear.hunter());
                    rowTag.putString("name", clear.name());
                    rowTag.putInt("seconds", clear.seconds());
                    rowTag.putString("grade", clear.grade());
                    list.add(rowTag);
                }
                out.put(entry.getKey(), list);
            }
            return out;
        }
    }
}
