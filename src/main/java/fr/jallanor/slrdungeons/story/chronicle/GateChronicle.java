package fr.jallanor.slrdungeons.story.chronicle;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.network.ChronicleNetwork;
import fr.jallanor.slrdungeons.story.chronicle.ChronicleScript.Chapter;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Watches the Hunter's play and tells them the story as they earn it - one chapter at a time.
 *
 * <p>This class is traffic control, not presentation. Quest chapters arrive on {@link QuestSignals}
 * (the same bus quests and Dailies already consume), the opening is a timer started at login until
 * it has been heard, and every chapter already heard is remembered on the player. Playback itself
 * belongs to the client.
 *
 * <p>Chapters are told once each and never repeat for this character (the Recap can replay them).
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class GateChronicle {

    /** Mod data lives under a mod's own key in the player data, never loose on the vanilla root. */
    private static final String TAG = "slrdungeons_chronicle";

    /** The overture waits this long after login, so the Hunter has landed before it plays. */
    private static final long OPENING_DELAY = 600L;

    /**
     * Flips to true once, in listen(), and nothing here sets it back, so the quest bus is hooked
     * at most once per process.
     */
    private static final AtomicBoolean LISTENING = new AtomicBoolean();
    /** Game time at which each waiting player's opening is due. */
    private static final Map<UUID, Long> OPENING_DUE = new HashMap<>();

    private GateChronicle() {}

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Hooked as the server starts so quest signals reach the chronicle from the first tick.
        listen();
    }

    /** Hooks the quest signal bus, once. Idempotent so an early safety-net call can't double-hook. */
    public static void listen() {
        // compareAndSet lets exactly one caller register, even when listen() runs twice or from
        // two threads.
        if (LISTENING.compareAndSet(false, true)) QuestSignals.listen(GateChronicle::hear);
    }

    /** One signal from a quest, told as the chapter it becomes - if it is owed. */
    static void hear(ServerPlayer hunter, String kind, @Nullable String subject, int count) {
        // Signals of any other kind are ignored.
        if ("dungeon_cleared".equals(kind)) {
            cleared(hunter, subject);
        } else if ("event_witnessed".equals(kind)) {
            witnessed(hunter, subject);
        } else if ("monarch_slain".equals(kind)) {
            // The only way to owe MONARCH_FALLS, because nextMain() never offers it.
            unlock(hunter, Chapter.MONARCH_FALLS);
        }
    }

    /** A clear is a promotion: the next main chapter whose weight the Hunter has just reached. */
    private static void cleared(ServerPlayer hunter, @Nullable String dungeon) {
        Optional<DungeonEntry> entry = ContentIndex.dungeon(dungeon == null ? "" : dungeon);
        // A dungeon with no index entry counts as rank E and not a red gate.
        DungeonRank rank = entry.map(DungeonEntry::rank).orElse(DungeonRank.E);
        // Only the earliest unheard main chapter is weighed, so one clear tells at most one of
        // them. With RANK_D unheard, an S clear tells RANK_D, and RANK_C waits for the next clear.
        Chapter due = nextMain(heard(hunter));
        if (due != null && reached(due, rank)) unlock(hunter, due);
        // Checked apart from the promotion, so one clear can tell both chapters.
        if (entry.map(DungeonEntry::redGate).orElse(false)) unlock(hunter, Chapter.RED_GATE);
    }

    /** A live event told as its chapter. */
    private static void witnessed(ServerPlayer hunter, @Nullable String event) {
        // A null event is dropped, and unknown names fall to the empty default.
        if (event == null) return;
        switch (event) {
            case "invasion" -> unlock(hunter, Chapter.INVASION);
            case "red_moon" -> unlock(hunter, Chapter.RED_MOON);
            // Shares RED_GATE with a red gate clear; whichever comes first tells it, since
            // unlock() refuses chapters already heard.
            case "surprise_red_gate" -> unlock(hunter, Chapter.RED_GATE);
            case "escapee_camp" -> unlock(hunter, Chapter.CAMP);
            case "golden_gate" -> unlock(hunter, Chapter.GOLDEN_GATE);
            default -> {}
        }
    }

    /** The earliest main chapter still unheard, in story order - or {@code null} once all are told. */
    @Nullable
    static Chapter nextMain(Set<Chapter> heard) {
        // Story order is Chapter's declaration order.
        for (Chapter chapter : Chapter.values()) {
            // Without this skip, MONARCH_FALLS would be owed at E by reached()'s default, so any
            // plain clear could tell it.
            if (!chapter.main() || chapter == Chapter.MONARCH_FALLS) continue;
            if (!heard.contains(chapter)) return chapter;
        }
        return null;
    }

    /** Whether a clear at {@code cleared} is enough to owe {@code chapter}. E begins the story. */
    static boolean reached(Chapter chapter, DungeonRank cleared) {
        // Chapters not listed here, OPENING included, are owed at E, so any clear reaches them.
        DungeonRank owed = switch (chapter) {
            case RANK_D -> DungeonRank.D;
            case RANK_C -> DungeonRank.C;
            case RANK_B -> DungeonRank.B;
            case RANK_A -> DungeonRank.A;
            case RANK_S -> DungeonRank.S;
            case BEYOND_S -> DungeonRank.SS;
            case GOD -> DungeonRank.GOD;
            default -> DungeonRank.E;
        };
        // Relies on DungeonRank being declared from E upward. An A clear reaches RANK_C because
        // A's ordinal is the higher.
        return cleared.ordinal() >= owed.ordinal();
    }

    // --- the opening ------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !heard(player).contains(Chapter.OPENING)) {
            // Due 600 ticks after login, 30 s at 20 ticks per second. Logging in again replaces
            // the pending time.
            OPENING_DUE.put(player.getUUID(), player.level().getGameTime() + OPENING_DELAY);
        }
    }

    /** Checks the pending openings once a second. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Returns early while nothing is pending; the modulo runs the scan only every 20th tick.
        if (OPENING_DUE.isEmpty() || event.getServer().getTickCount() % 20 != 0) return;
        MinecraftServer server = event.getServer();
        // Due times are checked against the overworld's game time.
        long now = server.overworld().getGameTime();

        Iterator<Map.Entry<UUID, Long>> it = OPENING_DUE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> pending = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(pending.getKey());
            if (player == null) {
                // The opening stays unheard, so the next login schedules it again.
                it.remove(); // logged out - try again next session
                continue;
            }
            // Not due yet, or dead: stays pending and is checked again a second later.
            if (now < pending.getValue() || !player.isAlive()) continue;
            // Removed before telling, so it is never retried this session, even when unlock()
            // refuses because the chronicle is off.
            it.remove();
            unlock(player, Chapter.OPENING);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        OPENING_DUE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The map is static and outlives the server, so it is cleared before the next start in the
        // same process.
        OPENING_DUE.clear();
    }

    // --- unlocking --------------------------------------------------------------------------

    public static boolean enabled(ServerPlayer player) {
        // When this is off, unlock() and tell() send nothing; replay() does not check it.
        return SlrGameRules.enabled(player.level(), SlrGameRules.GATE_CHRONICLE, true);
    }

    /**
     * Tells a chapter once for this character, and never again. Returns whether it was newly told.
     * Nothing is told while the chronicle is off.
     */
    public static boolean unlock(ServerPlayer player, Chapter chapter) {
        // Refuses null players, a chronicle that is off, and repeats. This heard check is what
        // makes each chapter tell once.
        if (player == null || !enabled(player) || heard(player).contains(chapter)) return false;
        // Marked before anything is sent, so the chapter counts as told once this line runs,
        // whatever the send does.
        markHeard(player, chapter);
        // false for a first telling; tell() and replay() pass true for chapters already heard.
        ChronicleNetwork.send(player, chapter.id(), false);
        player.sendSystemMessage(Component.translatable(
                "message.slrdungeons.chronicle.unlocked", replayLink(chapter)).withStyle(ChatFormatting.GOLD));
        SlrLog.debug("chronicle: told '{}' to {}", chapter.id(), player.getGameProfile().getName());
        return true;
    }

    /** Fires a chapter the player never misses, even if it was already heard - no duplicate prose. */
    public static void tell(ServerPlayer player, Chapter chapter) {
        if (player == null || !enabled(player)) return;
        // The player is known here and the chronicle on, so false means already heard: send it
        // again as a replay, with no new chat line.
        if (!unlock(player, chapter)) {
            ChronicleNetwork.send(player, chapter.id(), true);
        }
    }

    /** Replays a heard chapter from the Recap. Returns false if the Hunter had not heard it. */
    public static boolean replay(ServerPlayer player, Chapter chapter) {
        // Only chapters already heard can be replayed, with or without the chronicle on.
        if (!heard(player).contains(chapter)) return false;
        return ChronicleNetwork.send(player, chapter.id(), true);
    }

    /** A chapter's name as a link that replays it - how the Recap looks back at the story. */
    static MutableComponent replayLink(Chapter chapter) {
        // Clicking runs the play command with the chapter's id.
        return Component.translatable(chapter.titleKey()).withStyle(style -> style
                .withColor(ChatFormatting.YELLOW)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/slrdungeons chronicle play " + chapter.id()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.translatable("message.slrdungeons.chronicle.replay_hover"))));
    }

    /**
     * The Recap's view of the chronicle: chapters heard (each spoken by name) and the ones still in
     * the dark - hinted, never shown, because a full table of contents would spoil the story.
     */
    public static void showContents(ServerPlayer player) {
        // The total counts every chapter, MONARCH_FALLS and the opening included.
        Set<Chapter> heard = heard(player);
        player.sendSystemMessage(Component.translatable("message.slrdungeons.chronicle.contents",
                heard.size(), Chapter.values().length).withStyle(ChatFormatting.GOLD));
        for (Chapter chapter : Chapter.values()) {
            if (heard.contains(chapter)) {
                player.sendSystemMessage(Component.translatable("message.slrdungeons.chronicle.heard",
                        replayLink(chapter)).withStyle(ChatFormatting.GRAY));
            } else {
                player.sendSystemMessage(Component.translatable("message.slrdungeons.chronicle.locked",
                        Component.translatable(chapter.hintKey())).withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        // The contents are still listed while off; this only adds a note after them.
        if (!enabled(player)) {
            player.sendSystemMessage(Component.translatable("message.slrdungeons.chronicle.off")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    // --- per-character memory ---------------------------------------------------------------

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // getCompound hands back a new detached tag when the key is missing, so the compound is
        // stored first, or writes to it would be lost.
        if (!data.contains(Player.PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) {
            data.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return data.getCompound(Player.PERSISTED_NBT_TAG);
    }

    /** The chapters this character has heard. Survives death; wiped with the character. */
    public static Set<Chapter> heard(Player player) {
        // Ids that match no chapter are skipped, and duplicate entries collapse into one.
        Set<Chapter> heard = EnumSet.noneOf(Chapter.class);
        // A missing key, or a list of another type, reads as empty.
        ListTag list = persisted(player).getList(TAG, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            Chapter.byId(list.getString(i)).ifPresent(heard::add);
        }
        return heard;
    }

    /**
     * Appends without a duplicate check; unlock() checks heard() first.
     */
    private static void markHeard(Player player, Chapter chapter) {
        CompoundTag data = persisted(player);
        ListTag list = data.getList(TAG, Tag.TAG_STRING);
        list.add(StringTag.valueOf(chapter.id()));
        // Put back because getList returns a new unattached list when the key is absent.
        data.put(TAG, list);
    }

    /** Clears the memory. The next telling starts the story again. */
    public static void forget(Player player) {
        // Removes the whole list. A pending opening is only scheduled at the next login.
        persisted(player).remove(TAG);
    }
}
