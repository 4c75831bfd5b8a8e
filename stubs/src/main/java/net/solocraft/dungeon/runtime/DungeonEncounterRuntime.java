// Stand-in for SoloCraft's net.solocraft.dungeon.runtime.DungeonEncounterRuntime (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.dungeon.runtime;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Encounter highlights: per instance and player, the encounter mobs shown to that player. */
public final class DungeonEncounterRuntime {

    private static final Map<UUID, Map<UUID, Set<UUID>>> HIGHLIGHTS = new ConcurrentHashMap<>();

    private DungeonEncounterRuntime() {}

    /** Shows {@code mob} to {@code player} as part of the instance's current encounter. */
    public static void highlight(ServerPlayer player, DungeonInstanceSavedData.Instance instance, UUID mob) {
        HIGHLIGHTS.computeIfAbsent(instance.id(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(player.getUUID(), k -> ConcurrentHashMap.newKeySet()).add(mob);
    }

    /** The mobs currently shown to the player in the instance (a copy). */
    public static Set<UUID> highlightsFor(ServerPlayer player, DungeonInstanceSavedData.Instance instance) {
        Map<UUID, Set<UUID>> perPlayer = HIGHLIGHTS.get(instance.id());
        Set<UUID> shown = perPlayer == null ? null : perPlayer.get(player.getUUID());
        return shown == null ? Set.of() : Set.copyOf(shown);
    }

    public static void clearHighlightsFor(ServerPlayer player, DungeonInstanceSavedData.Instance instance) {
        Map<UUID, Set<UUID>> perPlayer = HIGHLIGHTS.get(instance.id());
        if (perPlayer == null) return;
        perPlayer.remove(player.getUUID());
        if (perPlayer.isEmpty()) HIGHLIGHTS.remove(instance.id());
    }
}
