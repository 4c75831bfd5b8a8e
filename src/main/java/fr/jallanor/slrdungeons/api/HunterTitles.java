package fr.jallanor.slrdungeons.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Accessory hunter titles — a display concept with no mechanical effect.
 *
 * The store is the player's {@code PlayerPersisted} tag: the owned title ids and the one currently worn.
 */
public final class HunterTitles {
    /** {@code PlayerPersisted} key holding the ListTag of owned title ids. */
    public static final String OWNED_KEY = "slrdungeons_hunter_titles";

    /** {@code PlayerPersisted} key naming the title the hunter chose to wear (absent or not-owned -> none). */
    public static final String SHOWN_KEY = "slrdungeons_title_shown";

    /** Listeners told about new grants. Copy-on-write: grants are rare. */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private HunterTitles() {
    }

    /** @see #grant — fired once per newly-owned title. */
    @FunctionalInterface
    public interface Listener {
        void granted(ServerPlayer hunter, String titleId);
    }

    /**
     * There is no removal, so a listener stays for the life of the process.
     */
    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    /**
     * Grant {@code titleId} if not already owned. Returns whether it was news — a repeat is a silent no-op.
     */
    public static boolean grant(@Nullable ServerPlayer hunter, String titleId) {
        // A null hunter, null id or blank id returns false and notifies no listener.
        if (hunter == null || titleId == null || titleId.isBlank()) {
            return false;
        }
        if (has(hunter, titleId)) {
            return false;
        }
        CompoundTag persisted = persisted(hunter);
        // getList hands back a fresh empty list when the key is absent, so the put below is what
        // stores the first title.
        ListTag owned = persisted.getList(OWNED_KEY, Tag.TAG_STRING);
        owned.add(StringTag.valueOf(titleId));
        persisted.put(OWNED_KEY, owned);
        // Listeners run only after the title is stored. A RuntimeException is swallowed, but an
        // Error still propagates.
        for (Listener listener : LISTENERS) {
            try {
                listener.granted(hunter, titleId);
            } catch (RuntimeException ignored) {
                // A faulty listener must not cost the hunter their title.
            }
        }
        return true;
    }

    public static boolean has(@Nullable Player hunter, String titleId) {
        return hunter != null && owned(hunter).contains(titleId);
    }

    /** Owned title ids in grant order. Empty for plain hunters and for null. */
    public static List<String> owned(@Nullable Player hunter) {
        List<String> out = new ArrayList<>();
        if (hunter == null) {
            return out;
        }
        ListTag owned = persisted(hunter).getList(OWNED_KEY, Tag.TAG_STRING);
        for (int i = 0; i < owned.size(); i++) {
            out.add(owned.getString(i));
        }
        return out;
    }

    /** The title the hunter currently wears, or null for none (unset, explicitly hidden, or no longer owned). */
    @Nullable
    public static String shown(@Nullable Player hunter) {
        if (hunter == null) {
            return null;
        }
        String shown = persisted(hunter).getString(SHOWN_KEY);
        // An absent key reads as empty. A worn title the hunter no longer owns also yields null,
        // without clearing the key.
        return shown.isEmpty() || !has(hunter, shown) ? null : shown;
    }

    /**
     * Choose the worn title. {@code null} hides it. Returns whether the displayed title changed; a title
     * the hunter does not own is refused with {@code false}.
     */
    public static boolean show(ServerPlayer hunter, @Nullable String titleId) {
        CompoundTag persisted = persisted(hunter);
        if (titleId == null) {
            boolean changed = persisted.contains(SHOWN_KEY);
            persisted.remove(SHOWN_KEY);
            return changed;
        }
        if (!has(hunter, titleId)) {
            return false;
        }
        // Re-showing the title already worn reports no change.
        if (titleId.equals(persisted.getString(SHOWN_KEY))) {
            return false;
        }
        persisted.putString(SHOWN_KEY, titleId);
        return true;
    }

    private static CompoundTag persisted(Player hunter) {
        // Creates the sub-compound when missing, so every caller writes into the same stored tag.
        CompoundTag root = hunter.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        return root.getCompound("PlayerPersisted");
    }
}
