package fr.jallanor.slrdungeons.entity.shadow;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.solocraft.util.ShadowMonarchManager;

public final class RosterLookup {

    private static final String ROOT = "sololeveling_shadow_monarch";
    private static final String SHADOWS = "shadows";
    private static final String ENTRY_ID = "id";
    /** The whole cache is cleared once this many owners are indexed. */
    private static final int MAX_OWNERS = 64;
    /**
     * Keyed by owner UUID; entries are only replaced or cleared all at once, never expired one by
     * one.
     */
    private static final Map<UUID, Index> INDEXES = new HashMap<>();

    /** Id-to-position map for one roster list, tied to that list's identity and size. */
    private record Index(ListTag shadows, int size, Map<String, Integer> positions) {
    }

    private RosterLookup() {
    }

    /**
     * The roster entry behind a shadow's roster id. An id-to-position index is cached per
     * owner and rebuilt when the list's identity or size changes, or when a cached slot
     * misses or no longer holds the id.
     */
    @Nullable
    public static CompoundTag entryFor(@Nullable Player owner, Entity shadow) {
        // A shadow with no roster id, or no owner, has no entry.
        String id = ShadowMonarchManager.getShadowRosterId(shadow);
        if (owner == null || id == null || id.isEmpty()) {
            return null;
        }
        // Missing compounds or lists read as new empty tags, so an owner without a roster fails
        // the identity check and is re-indexed on each call.
        ListTag shadows = owner.getPersistentData()
                .getCompound(ROOT)
                .getList(SHADOWS, Tag.TAG_COMPOUND);
        Index index = INDEXES.get(owner.getUUID());
        // The list is compared by identity, not content; the size check also catches additions and
        // removals made in place.
        if (index != null && index.shadows() == shadows && index.size() == shadows.size()) {
            Integer at = index.positions().get(id);
            if (at != null) {
                CompoundTag entry = shadows.getCompound(at);
                // The id stored at the cached slot is checked again to catch reordering or
                // replacement at the same size.
                if (id.equals(entry.getString(ENTRY_ID))) {
                    return entry;
                }
            }
        }
        index = build(shadows);
        // The whole cache is cleared only when a new owner would exceed the cap; re-indexing a
        // known owner never clears it.
        if (INDEXES.size() >= MAX_OWNERS && !INDEXES.containsKey(owner.getUUID())) {
            INDEXES.clear();
        }
        INDEXES.put(owner.getUUID(), index);
        Integer at = index.positions().get(id);
        return at == null ? null : shadows.getCompound(at);
    }

    private static Index build(ListTag shadows) {
        // Sized at twice the list length, at least 16, so indexing does not resize the map.
        Map<String, Integer> positions = new HashMap<>(Math.max(16, shadows.size() * 2));
        for (int at = 0; at < shadows.size(); at++) {
            String id = shadows.getCompound(at).getString(ENTRY_ID);
            if (!id.isEmpty()) {
                // First occurrence of a duplicate id wins.
                positions.putIfAbsent(id, at);
            }
        }
        return new Index(shadows, shadows.size(), positions);
    }
}
