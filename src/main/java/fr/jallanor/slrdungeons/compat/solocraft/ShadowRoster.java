package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Reads and writes dungeon shadows' entries in SoloCraft's shadow roster, which is kept
 * in the owner's persistent data.
 */
public final class ShadowRoster {
    /**
     * These keys must match the names SoloCraft uses in the owner's persistent data.
     */
    private static final String ROOT = "sololeveling_shadow_monarch";
    private static final String SHADOWS = "shadows";

    private static final String ENTRY_ID = "id";
    private static final String ENTRY_NAME = "name";
    private static final String ENTRY_TYPE = "type";
    private static final String ENTRY_RANK = "rank";
    private static final String ENTRY_LEVEL = "level";
    private static final String ENTRY_XP = "xp";
    private static final String ENTRY_STARTING_RANK = "starting_rank";
    private static final String ENTRY_SUMMONED = "summoned";
    private static final String RECORD_KILLS = "slrdungeons_shadow_kills";
    private static final String SHADOW_ID = "sl_shadow_id";
    private static final String BASE_HEALTH = "sl_shadow_base_health";
    private static final String BASE_ATTACK = "sl_shadow_base_attack";
    private static final String APPLIED_LEVEL = "sl_shadow_applied_level";
    private static final String APPLIED_RANK = "sl_shadow_applied_rank";

    /** Roster entry key naming the dungeon creature a shadow was raised from. */
    public static final String SOURCE_KEY = "slrdungeons_source";

    private ShadowRoster() {
    }

    /**
     * The owner's roster entry whose id matches {@code shadow}'s roster id, or
     * {@code null} when there is no owner, no roster id or no such entry.
     *
     * @return the live entry, not a copy - change it and the caller must re-put it.
     */
    public static CompoundTag entryFor(Player owner, Entity shadow) {
        String rosterId = ShadowMonarchManager.getShadowRosterId(shadow);
        if (owner == null || rosterId == null || rosterId.isEmpty()) {
            return null;
        }
        // A missing root or list yields a new empty tag that is not attached to the player, so
        // nothing written into it is kept.
        CompoundTag root = owner.getPersistentData().getCompound(ROOT);
        ListTag shadows = root.getList(SHADOWS, Tag.TAG_COMPOUND);
        for (int i = 0; i < shadows.size(); i++) {
            CompoundTag entry = shadows.getCompound(i);
            // When ids are duplicated, the first match in list order wins.
            if (rosterId.equals(entry.getString(ENTRY_ID))) {
                return entry;
            }
        }
        return null;
    }

    /** Records {@code entityId} as the entity summoned for {@code entry} and re-puts the roster. */
    public static void bindSummoned(Player owner, CompoundTag entry, UUID entityId) {
        if (entry == null) {
            return;
        }
        entry.putUUID(ENTRY_SUMMONED, entityId);
        // The entry was changed in place inside this root; the root is put back under the same
        // key.
        owner.getPersistentData().put(ROOT, owner.getPersistentData().getCompound(ROOT));
    }

    /**
     * Keeps {@code shadow} on its roster entry when that entry is still unused, and
     * otherwise moves it to an idle, unused entry of the same type, asking SoloCraft
     * for one more slot when none is left.
     */
    public static Binding bindToFreshEntry(Player owner, Entity shadow) {
        CompoundTag chosen = entryFor(owner, shadow);
        if (chosen == null) {
            return new Binding(Placement.UNFILED, null);
        }
        // Occupancy ignores the summoned UUID, so an entry still pointing at another entity counts
        // as unused.
        if (!occupied(chosen)) {
            return new Binding(Placement.PLACED, chosen);
        }
        String type = chosen.getString(ENTRY_TYPE);
        CompoundTag fresh = idleFreshEntry(owner, type, chosen);
        // At most one extra slot is asked for, followed by a single retry of the search.
        if (fresh == null && ShadowMonarchManager.modifyShadowAmount(owner, type, 1)) {
            fresh = idleFreshEntry(owner, type, chosen);
        }
        if (fresh == null) {
            // Release the occupied entry if it was pointed at this shadow.
            if (chosen.hasUUID(ENTRY_SUMMONED) && chosen.getUUID(ENTRY_SUMMONED).equals(shadow.getUUID())) {
                chosen.remove(ENTRY_SUMMONED);
                owner.getPersistentData().put(ROOT, owner.getPersistentData().getCompound(ROOT));
            }
            SlrLog.warn("No fresh '{}' roster entry for {}'s new shadow; entry {} belongs to '{}' and was left alone, so nothing rose",
                    type, owner.getName().getString(), chosen.getString(ENTRY_ID), chosen.getString(SOURCE_KEY));
            return new Binding(Placement.NO_SLOT, null);
        }
        CompoundTag data = shadow.getPersistentData();
        // Rewriting the entity's roster id is what makes later entryFor calls find the fresh
        // entry.
        data.putString(SHADOW_ID, fresh.getString(ENTRY_ID));
        if (chosen.hasUUID(ENTRY_SUMMONED) && chosen.getUUID(ENTRY_SUMMONED).equals(shadow.getUUID())) {
            chosen.remove(ENTRY_SUMMONED);
        }
        fresh.putUUID(ENTRY_SUMMONED, shadow.getUUID());
        // Undo what the occupied entry's level and rank applied to the entity.
        if (shadow instanceof LivingEntity living) {
            // A base value is restored only if one was captured as a number; otherwise the
            // attribute keeps its current base.
            resetBase(living, Attributes.MAX_HEALTH, data, BASE_HEALTH);
            resetBase(living, Attributes.ATTACK_DAMAGE, data, BASE_ATTACK);
            // Health is set to the restored maximum so it cannot exceed the new cap.
            living.setHealth(living.getMaxHealth());
        }
        // Dropping the markers stops the old entry's level and rank from being treated as already
        // applied to this entity.
        data.remove(APPLIED_LEVEL);
        data.remove(APPLIED_RANK);
        owner.getPersistentData().put(ROOT, owner.getPersistentData().getCompound(ROOT));
        SlrLog.debug("New shadow moved from occupied entry {} to fresh entry {}", chosen.getString(ENTRY_ID),
                fresh.getString(ENTRY_ID));
        return new Binding(Placement.PLACED, fresh);
    }

    /** How {@link #bindToFreshEntry} resolved. */
    public enum Placement {
        /** The shadow stands behind an unused roster entry. */
        PLACED,
        /** The shadow has no roster entry at all. */
        UNFILED,
        /** Its entry was already in use and no unused entry of its type could be found. */
        NO_SLOT,
    }

    /** The placement of a shadow, plus the entry it now stands behind when placed. */
    public record Binding(Placement placement, @Nullable CompoundTag entry) {
        /** {@code true} unless no slot could be found for the shadow. */
        public boolean standing() {
            // UNFILED counts as standing; only NO_SLOT does not.
            return placement != Placement.NO_SLOT;
        }
    }

    /** {@code true} when {@code entry} already carries a creature or any progress. */
    private static boolean occupied(CompoundTag entry) {
        // Missing keys read as 0, so a bare entry (level 0, xp 0, rank 0 vs starting rank 0)
        // counts as unoccupied.
        return !entry.getString(SOURCE_KEY).isBlank()
                || entry.getInt(ENTRY_LEVEL) > 1
                || entry.getInt(ENTRY_XP) > 0
                || entry.getInt(ENTRY_RANK) > entry.getInt(ENTRY_STARTING_RANK)
                || entry.getInt(RECORD_KILLS) > 0;
    }

    /** An unsummoned, unoccupied entry of {@code type} other than {@code except}. */
    private static CompoundTag idleFreshEntry(Player owner, String type, CompoundTag except) {
        ListTag shadows = owner.getPersistentData().getCompound(ROOT).getList(SHADOWS, Tag.TAG_COMPOUND);
        for (int i = 0; i < shadows.size(); i++) {
            CompoundTag entry = shadows.getCompound(i);
            // The entry is compared by identity, which works because entries come from the live
            // list.
            if (entry != except
                    && type.equals(entry.getString(ENTRY_TYPE))
                    && !entry.hasUUID(ENTRY_SUMMONED)
                    && !occupied(entry)) {
                return entry;
            }
        }
        return null;
    }

    private static void resetBase(LivingEntity living, Holder<Attribute> attribute,
                                  CompoundTag data, String capturedKey) {
        AttributeInstance instance = living.getAttribute(attribute);
        if (instance != null && data.contains(capturedKey, Tag.TAG_ANY_NUMERIC)) {
            instance.setBaseValue(data.getDouble(capturedKey));
        }
    }

    /** Copies the owner's current reset generation onto {@code shadow}. */
    public static void stampGeneration(Player owner, Entity shadow) {
        // An owner with no reset generation stamps 0.
        shadow.getPersistentData().putLong("sl_shadow_generation",
                owner.getPersistentData().getLong("sl_shadow_reset_generation"));
    }

    /** The creature id a roster entry was branded with, or {@code ""} when it has none. */
    public static String sourceOf(CompoundTag entry) {
        return entry == null ? "" : entry.getString(SOURCE_KEY);
    }

    /**
     * Brands {@code shadow}'s roster entry with {@code creatureId} and its display name.
     * An entry already branded with another creature is left alone.
     *
     * @return whether the entry now carries {@code creatureId}.
     */
    public static boolean brand(Player owner, Entity shadow, String creatureId) {
        CompoundTag entry = entryFor(owner, shadow);
        if (entry == null) {
            return false;
        }
        String previousSource = entry.getString(SOURCE_KEY);
        // Branding again with the same creature is allowed and just rewrites the name.
        if (!previousSource.isBlank() && !previousSource.equals(creatureId)) {
            SlrLog.warn("Not branding {}'s roster entry {} as '{}': it already belongs to '{}'",
                    owner.getName().getString(), entry.getString(ENTRY_ID), creatureId,
                    previousSource);
            return false;
        }
        String name = displayName(creatureId);
        entry.putString(SOURCE_KEY, creatureId);
        entry.putString(ENTRY_NAME, name);

        owner.getPersistentData().put(ROOT, owner.getPersistentData().getCompound(ROOT));
        refreshDisplayedName(shadow, entry, name);
        return true;
    }

    /**
     * Writes the name, rank and level into {@code entry} and shows them as the
     * entity's "name [Rank] Lv.N" display name.
     */
    public static void name(Player owner, Entity shadow, CompoundTag entry, String name, int rank, int level) {
        entry.putString(ENTRY_NAME, name);
        // Rank is clamped to 0..6 and level to at least 1, e.g. rank 9 becomes 6 and level 0
        // becomes 1.
        entry.putInt(ENTRY_RANK, Math.max(0, Math.min(6, rank)));
        entry.putInt(ENTRY_LEVEL, Math.max(1, level));

        owner.getPersistentData().put(ROOT, owner.getPersistentData().getCompound(ROOT));
        refreshDisplayedName(shadow, entry, name);
    }

    private static void refreshDisplayedName(Entity shadow, CompoundTag entry, String name) {
        if (!(shadow instanceof LivingEntity living)) {
            return;
        }
        // The display applies the same floors, so an entry without these keys shows rank 0 and
        // Lv.1.
        int rank = Math.max(0, entry.getInt(ENTRY_RANK));
        int level = Math.max(1, entry.getInt(ENTRY_LEVEL));
        living.setCustomName(Component.literal(name + " [" + ShadowMonarchManager.rankDisplayName(rank) + "] Lv." + level));
    }

    /** The current locale's name for {@code creatureId}, e.g. {@code "Polar Bear"}. */
    public static String displayName(String creatureId) {
        String key = "entity.slrdungeons." + creatureId;
        // prettify is only the fallback for a key with no translation.
        String translated = Language.getInstance().getOrDefault(key, prettify(creatureId));
        // Never show the raw translation key.
        return translated.equals(key) ? prettify(creatureId) : translated;
    }

    /**
     * "polar_bear" becomes "Polar Bear", and "BIG_cat" becomes "Big Cat". Each underscore becomes
     * a space, so leading ones stay in the result.
     */
    private static String prettify(String creatureId) {
        StringBuilder out = new StringBuilder(creatureId.length());
        boolean capitalise = true;
        for (char c : creatureId.toCharArray()) {
            if (c == '_') {
                out.append(' ');
                capitalise = true;
            } else if (capitalise) {
                out.append(Character.toUpperCase(c));
                capitalise = false;
            } else {
                out.append(Character.toLowerCase(c));
            }
        }
        // An empty id, or one made only of underscores, yields "Shadow".
        return out.toString().trim().isEmpty() ? "Shadow" : out.toString();
    }

    public static String normalise(String creatureId) {
        // Locale.ROOT keeps lower-casing the same on every system locale. A null id becomes "".
        return creatureId == null ? "" : creatureId.toLowerCase(Locale.ROOT);
    }
}
