package fr.jallanor.slrdungeons.dungeon.variety;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;

/**
 * Shared helpers for the variety mechanics: instance lookup, the dungeon behind
 * an instance, the hunters in it, and reward items.
 */
final class Variety {

    /** The instance a player is running, on the player. */
    static final String PLAYER_INSTANCE = "slr_dungeon_instance";

    /** The instance a creature born of the mechanics serves, on the creature. */
    static final String TAG_INSTANCE_HINT = "slrdungeons_variety_instance";

    private Variety() {
    }

    /** The instance the hunter is inside, or {@code ""}. */
    static String instanceOf(Player player) {
        // An absent tag reads as "", which callers treat as no instance.
        return player.getPersistentData().getString(PLAYER_INSTANCE);
    }

    /** The instance a thing belongs to — SoloCraft's tag first, then the mechanics' hint. */
    static String instanceOf(Entity entity) {
        // Players are resolved only through their own tag, never SoloCraft's entity tag.
        if (entity instanceof Player player) return instanceOf(player);
        String tagged = SoloCraftCompat.getDungeonInstanceId(entity);
        // A blank SoloCraft id falls through to the hint written when the mechanics spawn a
        // creature.
        if (!tagged.isBlank()) return tagged;
        return entity.getPersistentData().getString(TAG_INSTANCE_HINT);
    }

    /** The saved instance record, or {@code null} on any read failure, including a {@code LinkageError}. */
    @Nullable
    static DungeonInstanceSavedData.Instance instance(MinecraftServer server, String instanceId) {
        // Blank ids return before parsing, so "" never reaches the lookup.
        if (server == null || instanceId == null || instanceId.isBlank()) return null;
        try {
            // A malformed id throws here and yields null; LinkageError also covers the SoloCraft
            // classes failing to load.
            UUID id = UUID.fromString(instanceId);
            return DungeonInstanceSavedData.get(server).getInstance(id).orElse(null);
        } catch (RuntimeException | LinkageError unreadable) {
            return null;
        }
    }

    /** The catalogue definition of the dungeon behind a running instance, if it is one of this mod's. */
    static Optional<DungeonEntry> dungeonOf(@Nullable DungeonInstanceSavedData.Instance instance) {
        if (instance == null || instance.dungeonId() == null) return Optional.empty();
        // Only ids in the "slrdungeons" namespace are looked up, by their path alone.
        if (!"slrdungeons".equals(instance.dungeonId().getNamespace())) return Optional.empty();
        return ContentIndex.dungeon(instance.dungeonId().getPath());
    }

    /** Every non-spectator player this instance tag names — and only them. */
    static List<ServerPlayer> huntersOf(ServerLevel level, String instanceId) {
        List<ServerPlayer> hunters = new ArrayList<>();
        if (instanceId == null || instanceId.isBlank()) return hunters;
        for (ServerPlayer player : SlrPlayers.in(level)) {
            // Exact string match on the player's tag; spectators are left out even when tagged.
            if (!player.isSpectator() && instanceId.equals(instanceOf(player))) hunters.add(player);
        }
        return hunters;
    }

    /** Hands the stack over as a pending reward; null or empty stacks are ignored. */
    static void give(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        PendingRewards.give(player, stack);
    }

    /** Gate essence of the given amount, or an empty stack when it is not positive. */
    static ItemStack essence(int amount) {
        // Zero or negative amounts give an empty stack, which give and drop loops skip.
        if (amount <= 0) return ItemStack.EMPTY;
        return new ItemStack(ModItems.GATE_ESSENCE.get(), amount);
    }

    /** {@code m:ss} for a length of run. */
    static String clock(long seconds) {
        long s = Math.max(0, seconds);
        // Minutes don't wrap into hours: 125 gives "2:05", 3725 gives "62:05", and negative input
        // gives "0:00".
        return s / 60L + ":" + String.format(Locale.ROOT, "%02d", s % 60L);
    }
}
