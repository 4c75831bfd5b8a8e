package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.client.ClientGoalsBoard;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicBoard;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicClock;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicQuests;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wire for the quest panel: the goals board, server to client only. A board is
 * pushed only to clients that opened the channel, and only when it differs from
 * the last one sent to that player.
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class GoalsNetwork {
    /**
     * Both sides register under this string. Change it whenever the GoalsBoard or Line layout
     * changes.
     */
    private static final String VERSION = "3";
    /** Most lines per scope; a frame announcing more is rejected. */
    private static final int MAX_LINES = 8;

    /** One quest row, flattened for the wire: template id, text key, progress,
     *  rewards and the rank id. */
    public record Line(String id, String text, int goal, int progress, boolean done, int points, int essence,
                       String rank) {
        static void write(RegistryFriendlyByteBuf buffer, Line line) {
            // These length caps must match the ones in read. writeUtf fails the encode on a longer
            // string rather than cutting it.
            buffer.writeUtf(line.id(), 64);
            buffer.writeUtf(line.text(), 128);
            // Negative numbers go out as 0, so the client never receives a negative goal, progress
            // or reward.
            buffer.writeVarInt(Math.max(0, line.goal()));
            buffer.writeVarInt(Math.max(0, line.progress()));
            buffer.writeBoolean(line.done());
            buffer.writeVarInt(Math.max(0, line.points()));
            buffer.writeVarInt(Math.max(0, line.essence()));
            buffer.writeUtf(line.rank(), 16);
        }

        static Line read(RegistryFriendlyByteBuf buffer) {
            // Arguments evaluate left to right, which follows the field order used in write.
            return new Line(buffer.readUtf(64), buffer.readUtf(128), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readUtf(16));
        }
    }

    /** The whole board: daily and weekly lines, when each series next resets,
     *  whether a reroll is ready, whether each scope's bonus was paid, and the
     *  daily bonus. {@code enabled} false means there is no board to show. */
    public record GoalsBoard(boolean enabled, List<Line> daily, List<Line> weekly,
                             long nextDaily, long nextWeekly, boolean rerollReady,
                             boolean dailyBonusPaid, boolean weeklyBonusPaid, int dailyBonus)
            implements CustomPacketPayload {
        public static final Type<GoalsBoard> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("slrdungeons", "goals_board"));
        public static final StreamCodec<RegistryFriendlyByteBuf, GoalsBoard> STREAM_CODEC = StreamCodec.of(
                (buffer, board) -> {
                    // The write order must match the constructor argument order in the decoder
                    // below, field for field.
                    buffer.writeBoolean(board.enabled());
                    writeLines(buffer, board.daily());
                    writeLines(buffer, board.weekly());
                    buffer.writeLong(board.nextDaily());
                    buffer.writeLong(board.nextWeekly());
                    buffer.writeBoolean(board.rerollReady());
                    buffer.writeBoolean(board.dailyBonusPaid());
                    buffer.writeBoolean(board.weeklyBonusPaid());
                    buffer.writeVarInt(Math.max(0, board.dailyBonus()));
                },
                buffer -> new GoalsBoard(buffer.readBoolean(), readLines(buffer), readLines(buffer),
                        buffer.readLong(), buffer.readLong(), buffer.readBoolean(),
                        buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private GoalsNetwork() {
    }

    private static void writeLines(RegistryFriendlyByteBuf buffer, List<Line> lines) {
        // A scope with more than MAX_LINES quests sends only its first MAX_LINES, which keeps the
        // frame within what readLines accepts.
        int count = Math.min(MAX_LINES, lines.size());
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Line.write(buffer, lines.get(i));
        }
    }

    private static List<Line> readLines(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The count is rejected before allocation, so a bad count cannot size the list.
        if (count < 0 || count > MAX_LINES) {
            throw new IllegalArgumentException("a goals board of " + count + " lines");
        }
        List<Line> lines = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            lines.add(Line.read(buffer));
        }
        // Lines are records, so boards built from equal quests compare equal. sendTo relies on
        // this to skip resends.
        return List.copyOf(lines);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION).optional();
        registrar.playToClient(GoalsBoard.TYPE, GoalsBoard.STREAM_CODEC,
                (payload, ctx) -> ClientGoalsBoard.accept(payload));
    }

    /** The last board sent to each player, so unchanged boards are not resent. */
    private static final Map<UUID, GoalsBoard> LAST = new HashMap<>();

    /** Pushes the current boards to one player if their client carries the
     *  channel; an empty, disabled board when quests are not running for them,
     *  and nothing at all when the board is unchanged since the last push. */
    public static void sendTo(ServerPlayer player) {
        if (player == null || player.connection == null
                || !player.connection.hasChannel(GoalsBoard.TYPE)) {
            return;
        }
        // Without a running card, the board goes out with enabled false, empty lists and zeroed
        // flags and bonus.
        boolean hasCard = PeriodicQuests.running(player);
        List<Line> daily = List.of();
        List<Line> weekly = List.of();
        boolean rerollReady = false;
        boolean dailyPaid = false;
        boolean weeklyPaid = false;
        int dailyBonus = 0;
        if (hasCard) {
            PeriodicBoard board = PeriodicQuests.board(player);
            List<PeriodicBoard.Quest> dailyQuests = board.quests(PeriodicTemplate.Scope.DAILY);
            daily = lines(dailyQuests);
            weekly = lines(board.quests(PeriodicTemplate.Scope.WEEKLY));
            rerollReady = PeriodicQuests.rerollReady(board);
            dailyPaid = board.bonusPaid(PeriodicTemplate.Scope.DAILY);
            weeklyPaid = board.bonusPaid(PeriodicTemplate.Scope.WEEKLY);
            // An empty daily list gives a bonus of 0 without calling dailyBonus.
            dailyBonus = dailyQuests.isEmpty() ? 0 : PeriodicQuests.dailyBonus(dailyQuests);
        }
        GoalsBoard board = new GoalsBoard(hasCard, daily, weekly,
                PeriodicClock.nextDaily(), PeriodicClock.nextWeekly(), rerollReady,
                dailyPaid, weeklyPaid, dailyBonus);
        // Record equality covers every field, including both reset times, so a moved reset time
        // also causes a resend. A player with no entry gets null here, so their first board is
        // always sent.
        if (board.equals(LAST.get(player.getUUID()))) {
            return;
        }
        // The board is recorded before it is sent, so an identical board on the next call is
        // skipped.
        LAST.put(player.getUUID(), board);
        PacketDistributor.sendToPlayer(player, board);
    }

    private static List<Line> lines(List<PeriodicBoard.Quest> quests) {
        List<Line> out = new ArrayList<>(quests.size());
        for (PeriodicBoard.Quest quest : quests) {
            // The numeric rank is sent as its DungeonRank id string. That id must fit the
            // 16-character cap in Line.write.
            out.add(new Line(quest.template().id(), quest.template().textKey(),
                    quest.goal(), quest.progress(), quest.done(), quest.points(),
                    quest.essence(), DungeonRank.fromNumeric(quest.rank()).id()));
        }
        return List.copyOf(out);
    }

    /** Forgets a player's last-sent board, so the next {@link #sendTo} sends it
     *  again even if nothing changed. */
    public static void forget(UUID player) {
        // Until this runs, the player's last board stays in LAST.
        LAST.remove(player);
    }

    public static void forgetAll() {
        // Clears every stored board, so the next sendTo for each player sends again.
        LAST.clear();
    }
}
