package fr.jallanor.slrdungeons.cinematic;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.dungeon.variety.GateAffix;
import fr.jallanor.slrdungeons.dungeon.variety.GateAffixes;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.SurpriseRedGates;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;

/**
 * The gate-entry beat: a poster naming the dungeon above its rank, shown a short while after a
 * hunter arrives in a dungeon plane.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class GateEntryScene {
    public static final int LENGTH = 66;

    /** Ticks a hunter stands in the new plane before the poster fires. */
    static final int DELAY = 40;

    /**
     * Key in the player's persistent data holding the instance id as text. A missing key reads as
     * an empty string, which dungeonOf turns into no dungeon.
     */
    private static final String PLAYER_INSTANCE = "slr_dungeon_instance";
    private static final int RED = 0xB01818;

    /** A pending poster for the plane just arrived in. */
    private static final class Arrival {
        private final ResourceKey<Level> level;
        private final String instance;
        private final DungeonEntry dungeon;
        /**
         * Living ticks spent in the plane since arrival. It resets to 0 on death.
         */
        private int waited;
        /**
         * A sent arrival stays in the map, so covers stays true until the hunter leaves the plane,
         * logs out or the server stops.
         */
        private boolean sent;

        private Arrival(ResourceKey<Level> level,
                        String instance, DungeonEntry dungeon) {
            this.level = level;
            this.instance = instance;
            this.dungeon = dungeon;
        }
    }

    private static final Map<UUID, Arrival> ARRIVALS = new HashMap<>();

    private GateEntryScene() {
    }

    /**
     * An arrival resolves the dungeon now, while the instance still answers, and times the reveal
     * from there. An entry whose dungeon cannot be read draws nothing.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onArrive(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) {
            return;
        }
        // Any pending arrival is dropped first, so travelling to a plane that is not a dungeon
        // cancels the old poster.
        ARRIVALS.remove(hunter.getUUID());
        if (!SlrWorlds.inADungeon(hunter.level()) || !Cinematics.canShow(hunter)) {
            return;
        }
        String instance = hunter.getPersistentData().getString(PLAYER_INSTANCE);
        Optional<DungeonEntry> dungeon = dungeonOf(hunter.server, instance);
        if (dungeon.isEmpty()) {
            return;
        }
        ARRIVALS.put(hunter.getUUID(), new Arrival(hunter.level().dimension(), instance, dungeon.get()));
    }

    /** Whether this hunter's entry poster is still pending. */
    public static boolean covers(ServerPlayer hunter) {
        return ARRIVALS.containsKey(hunter.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ARRIVALS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, Arrival>> entries = ARRIVALS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<UUID, Arrival> entry = entries.next();
            Arrival arrival = entry.getValue();
            ServerPlayer hunter = server.getPlayerList().getPlayer(entry.getKey());
            // The plane is compared by dimension key. Dying or travelling elsewhere removes the
            // arrival for good.
            if (hunter == null || !hunter.level().dimension().equals(arrival.level)) {
                // Gone, or in another plane: drop the arrival.
                entries.remove();
                continue;
            }
            if (arrival.sent) {
                continue;
            }
            // A dead hunter restarts the wait.
            if (!hunter.isAlive()) {
                arrival.waited = 0;
                continue;
            }
            // With DELAY 40, the poster fires on the 40th consecutive living tick.
            if (++arrival.waited < DELAY) {
                continue;
            }
            // Marked sent before the checks, so a hunter who cannot be shown at that moment never
            // gets this poster later.
            arrival.sent = true;
            if (Cinematics.canShow(hunter) && SlrWorlds.inADungeon(hunter.level())) {
                play(hunter, arrival.dungeon, arrival.instance);
            }
        }
    }

    /**
     * Sends the poster for a resolved entry. A red gate takes the red colour and the red texts;
     * the gate's modifiers, when it has any, are listed under the title.
     */
    static boolean play(ServerPlayer hunter, DungeonEntry dungeon, String instance) {
        if (!Cinematics.canShow(hunter)) {
            return false;
        }
        DungeonRank rank = dungeon.rank();
        // A surprise red gate takes the red look even when the dungeon itself is not red.
        boolean red = dungeon.redGate() || SurpriseRedGates.holds(hunter);
        Integer rankColour = rank.colour().getColor();
        int colour = red ? RED : (rankColour == null ? 0xFFFFFF : rankColour);
        Component rankLabel = Component.literal(rank.id().toUpperCase(Locale.ROOT));
        var affixes = affixesOf(hunter, instance);
        Component subtitle;
        if (affixes.isEmpty()) {
            subtitle = Component.translatable(
                    red ? "cinematic.slrdungeons.gate.red.under" : "cinematic.slrdungeons.gate.under",
                    rankLabel);
        } else {
            subtitle = Component.translatable(
                    red ? "cinematic.slrdungeons.gate.red.under_affixes" : "cinematic.slrdungeons.gate.under_affixes",
                    rankLabel,
                    GateAffix.names(affixes));
        }
        // The poster shows either way; the camera is only taken when the hunter is calm.
        boolean camera = Cinematics.mayTakeCamera(hunter, 100);
        Cinematics.send(hunter, Cinematics.Kind.GATE, camera, hunter.getId(), hunter.position(),
                Component.translatable(red ? "cinematic.slrdungeons.gate.red.kicker" : "cinematic.slrdungeons.gate.kicker"),
                Component.translatable("dungeon.slrdungeons." + dungeon.id()),
                subtitle, colour, lengthFor(rank), List.of());
        return true;
    }

    /** Higher ranks hold the poster longer. */
    private static int lengthFor(DungeonRank rank) {
        // The switch covers every rank, so adding a rank will not compile until it is given a
        // length.
        return switch (rank) {
            case E -> 56;
            case D -> 56;
            case C -> 56;
            case B -> 66;
            case A -> 66;
            case S -> 66;
            case SS -> 78;
            case NATIONAL -> 84;
            case GOD -> 90;
        };
    }

    /** Plays the poster for the dungeon the hunter is standing in; false when there is none. */
    public static boolean devPlay(ServerPlayer hunter) {
        if (!SlrWorlds.inADungeon(hunter.level())) {
            return false;
        }
        String instance = hunter.getPersistentData().getString(PLAYER_INSTANCE);
        return dungeonOf(hunter.server, instance)
                .map(dungeon -> play(hunter, dungeon, instance))
                .orElse(false);
    }

    /** What the gate rolled — empty without an instance or with gate modifiers turned off. */
    private static Set<GateAffix> affixesOf(ServerPlayer hunter, String instance) {
        // With no instance, or with gate modifiers turned off, no modifiers are listed.
        if (instance == null || instance.isBlank()
                || !SlrGameRules.enabled(hunter.level(), SlrGameRules.GATE_MODIFIERS, true)) {
            return EnumSet.noneOf(GateAffix.class);
        }
        return GateAffixes.ofInstance(hunter.serverLevel(), instance);
    }

    /** This instance's dungeon, resolved now — while it still answers. */
    private static Optional<DungeonEntry> dungeonOf(MinecraftServer server, String instance) {
        if (server == null || instance == null || instance.isBlank()) {
            return Optional.empty();
        }
        DungeonInstanceSavedData.Instance found;
        try {
            // An id that is not a UUID makes UUID.fromString throw IllegalArgumentException, which
            // ends up as an empty result here.
            found = DungeonInstanceSavedData.get(server).getInstance(UUID.fromString(instance)).orElse(null);
        } catch (RuntimeException | LinkageError unreadable) {
            // An id that is not a UUID, or saved data that cannot be read.
            return Optional.empty();
        }
        // Only dungeons in the slrdungeons namespace are looked up in ContentIndex; any other
        // namespace gets no poster.
        if (found == null || found.dungeonId() == null
                || !"slrdungeons".equals(found.dungeonId().getNamespace())) {
            return Optional.empty();
        }
        return ContentIndex.dungeon(found.dungeonId().getPath());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ARRIVALS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ARRIVALS.clear();
    }
}
