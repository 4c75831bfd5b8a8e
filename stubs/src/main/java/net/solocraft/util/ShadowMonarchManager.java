// Stand-in for SoloCraft's net.solocraft.util.ShadowMonarchManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.solocraft.dungeon.runtime.DungeonLevelHelper;
import net.solocraft.entity.BeruShadowEntity;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.network.SololevelingModVariables;

/**
 * The Shadow Monarch's army. The roster lives in the owner's persistent data ({@value #ROOT} / {@value #SHADOWS}: one
 * compound per stored shadow with id, name, type, rank, starting_rank, level, xp and, while out, the summoned body's
 * UUID). A shadow body carries {@value #SHADOW_OWNER}, {@value #SHADOW_ID} and {@value #SHADOW_TYPE} in its own
 * persistent data.
 */
public final class ShadowMonarchManager {

    public static final String ROOT = "sololeveling_shadow_monarch";
    public static final String SHADOWS = "shadows";
    public static final String ENTRY_ID = "id";
    public static final String ENTRY_NAME = "name";
    public static final String ENTRY_TYPE = "type";
    public static final String ENTRY_RANK = "rank";
    public static final String ENTRY_STARTING_RANK = "starting_rank";
    public static final String ENTRY_LEVEL = "level";
    public static final String ENTRY_XP = "xp";
    public static final String ENTRY_SUMMONED = "summoned";
    public static final String ENTRY_LEVEL_FLOOR = "admin_level_floor";
    public static final String SHADOW_OWNER = "sl_shadow_owner";
    public static final String SHADOW_ID = "sl_shadow_id";
    public static final String SHADOW_TYPE = "sl_shadow_type";
    public static final String SHADOW_INVENTORY = "sl_shadow_inventory";
    public static final String SHADOW_APPLIED_LEVEL = "sl_shadow_applied_level";

    private static final String[] RANK_NAMES = {
        "Normal", "Elite", "Knight", "Elite Knight", "Commander", "Marshal", "Grand Marshal"};

    private ShadowMonarchManager() {}

    /** A shadow: a body whose type is in minecraft:shadows, any body stamped with an owner, or Beru's shadow. */
    public static boolean isShadowEntity(Entity entity) {
        return entity != null && (entity instanceof BeruShadowEntity || entity.getType().is(SololevelingModEntities.SHADOWS)
                || entity.getPersistentData().hasUUID(SHADOW_OWNER));
    }

    /** A shadow the roster knows: stamped with both an owner and a roster id. */
    public static boolean isTrackedShadowEntity(Entity entity) {
        return entity != null && entity.getPersistentData().hasUUID(SHADOW_OWNER)
                && !entity.getPersistentData().getString(SHADOW_ID).isBlank();
    }

    @Nullable
    public static UUID getShadowOwnerUUID(Entity entity) {
        if (entity == null) return null;
        CompoundTag data = entity.getPersistentData();
        return data.hasUUID(SHADOW_OWNER) ? data.getUUID(SHADOW_OWNER) : null;
    }

    @Nullable
    public static String getShadowRosterId(Entity entity) {
        if (entity == null) return null;
        String id = entity.getPersistentData().getString(SHADOW_ID);
        return id.isBlank() ? null : id;
    }

    /** The owner's roster list (live: changes need {@link #saveRoster}). */
    public static ListTag roster(Player owner) {
        return owner.getPersistentData().getCompound(ROOT).getList(SHADOWS, Tag.TAG_COMPOUND);
    }

    /** Puts a changed roster list back into the owner's data. */
    public static void saveRoster(Player owner, ListTag shadows) {
        CompoundTag root = owner.getPersistentData().getCompound(ROOT);
        root.put(SHADOWS, shadows);
        owner.getPersistentData().put(ROOT, root);
    }

    @Nullable
    static CompoundTag entry(ListTag shadows, String rosterId) {
        for (int i = 0; i < shadows.size(); i++) {
            CompoundTag entry = shadows.getCompound(i);
            if (rosterId.equals(entry.getString(ENTRY_ID))) return entry;
        }
        return null;
    }

    /**
     * Adds {@code delta} fresh shadows of {@code type} to the owner's roster, or (negative) removes that many idle ones
     * of the type, newest first. Shadow storage usage follows. False when nothing could be done (a type SoloCraft has
     * no shadow of, zero, or not enough idle shadows to remove).
     */
    public static boolean modifyShadowAmount(Player owner, String type, int delta) {
        if (owner == null || type == null || !SHADOW_TYPES.containsKey(type) || delta == 0) return false;
        ListTag shadows = roster(owner);
        if (delta > 0) {
            for (int i = 0; i < delta; i++) {
                CompoundTag entry = new CompoundTag();
                entry.putString(ENTRY_ID, UUID.randomUUID().toString());
                entry.putString(ENTRY_NAME, displayType(type));
                entry.putString(ENTRY_TYPE, type);
                entry.putInt(ENTRY_RANK, 0);
                entry.putInt(ENTRY_STARTING_RANK, 0);
                entry.putInt(ENTRY_LEVEL, 1);
                entry.putInt(ENTRY_XP, 0);
                shadows.add(entry);
            }
        } else {
            List<Integer> idle = new ArrayList<>();
            for (int i = shadows.size() - 1; i >= 0 && idle.size() < -delta; i--) {
                CompoundTag entry = shadows.getCompound(i);
                if (type.equals(entry.getString(ENTRY_TYPE)) && !entry.hasUUID(ENTRY_SUMMONED)) idle.add(i);
            }
            if (idle.size() < -delta) return false;
            for (int index : idle) shadows.remove(index);
        }
        saveRoster(owner, shadows);
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(owner);
        vars.shadowstorageusage = Math.max(0, vars.shadowstorageusage + delta);
        vars.syncPlayerVariables(owner);
        return true;
    }

    private static String displayType(String type) {
        String spaced = type.replace('_', ' ');
        return spaced.isEmpty() ? spaced : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    /** The shadow types SoloCraft has, with the highest rank each can reach (0 = Normal ... 6 = Grand Marshal). */
    private static final Map<String, Integer> SHADOW_TYPES = Map.ofEntries(
            Map.entry("goblin_club", 1), Map.entry("goblin_archer", 1), Map.entry("goblin_mage", 1),
            Map.entry("wolf", 2), Map.entry("orc", 2), Map.entry("polar_bear", 2),
            Map.entry("knight", 3), Map.entry("high_orc", 3),
            Map.entry("tusk", 4), Map.entry("kaisel", 4), Map.entry("iron", 4),
            Map.entry("igris", 5),
            Map.entry("beru", 6), Map.entry("kamish", 6));

    /** The highest rank a shadow of this type can reach (0 = Normal ... 6 = Grand Marshal); 2 for unknown types. */
    public static int maximumRankForType(String type) {
        if (type == null) return 2;
        return SHADOW_TYPES.getOrDefault(type.toLowerCase(Locale.ROOT), 2);
    }

    public static String rankDisplayName(int rank) {
        return RANK_NAMES[Math.max(0, Math.min(RANK_NAMES.length - 1, rank))];
    }

    /** The level SoloCraft itself lets an owner's shadows reach: half the owner's hunter level, at least 1. */
    public static int shadowLevelCap(Player owner) {
        return Math.max(1, (int) (SololevelingModVariables.of(owner).Level / 2));
    }

    /** XP a shadow needs to go from {@code level} to the next. */
    static int xpForNext(int level) {
        return 35 + 15 * Math.max(1, level);
    }

    /**
     * Files a shadow body that was summoned outside the roster: stamps it with the owner and type and binds it to an
     * idle entry of the type (a new one when none is idle).
     */
    public static void tagExistingSummon(Player owner, Entity shadow, String type) {
        if (owner == null || shadow == null || type == null) return;
        CompoundTag data = shadow.getPersistentData();
        data.putUUID(SHADOW_OWNER, owner.getUUID());
        data.putString(SHADOW_TYPE, type);
        ListTag shadows = roster(owner);
        CompoundTag chosen = null;
        for (int i = 0; i < shadows.size(); i++) {
            CompoundTag entry = shadows.getCompound(i);
            if (type.equals(entry.getString(ENTRY_TYPE)) && !entry.hasUUID(ENTRY_SUMMONED)) {
                chosen = entry;
                break;
            }
        }
        if (chosen == null) {
            if (!modifyShadowAmount(owner, type, 1)) return;
            shadows = roster(owner);
            chosen = shadows.getCompound(shadows.size() - 1);
        }
        chosen.putUUID(ENTRY_SUMMONED, shadow.getUUID());
        data.putString(SHADOW_ID, chosen.getString(ENTRY_ID));
        saveRoster(owner, shadows);
    }

    /**
     * Pays a roster shadow combat XP ({@code xp} times {@code multiplier}); it levels up while the XP covers the next
     * level and it is below the cap ({@link #shadowLevelCap}, or the entry's admin_level_floor if higher). The entry is
     * then normalised to that cap, and a living body gets the entry's level.
     */
    public static void grantCombatXp(ServerPlayer owner, String rosterId, @Nullable LivingEntity body, int xp,
                                     double damage, double multiplier) {
        if (owner == null || rosterId == null) return;
        ListTag shadows = roster(owner);
        CompoundTag entry = entry(shadows, rosterId);
        if (entry == null) return;
        int cap = Math.max(shadowLevelCap(owner), entry.getInt(ENTRY_LEVEL_FLOOR));
        int level = Math.max(1, entry.getInt(ENTRY_LEVEL));
        long earned = Math.max(0, Math.round(xp * (Double.isFinite(multiplier) ? multiplier : 0)));
        long pool = entry.getInt(ENTRY_XP) + earned;
        while (level < cap && pool >= xpForNext(level)) {
            pool -= xpForNext(level);
            level++;
        }
        if (level > cap) level = cap;
        entry.putInt(ENTRY_LEVEL, level);
        entry.putInt(ENTRY_XP, (int) Math.min(Integer.MAX_VALUE, pool));
        saveRoster(owner, shadows);
        if (body != null && body.isAlive() && rosterId.equals(getShadowRosterId(body))) {
            DungeonLevelHelper.setEntityLevel(body, level);
            body.getPersistentData().putInt(SHADOW_APPLIED_LEVEL, level);
        }
    }

    /** Sends back (discards) the owner's loaded shadows in that dimension, freeing their entries; returns how many. */
    public static int dismissLoadedOwnedShadows(ServerPlayer owner, ResourceKey<Level> dimension) {
        if (owner == null || owner.getServer() == null) return 0;
        ServerLevel level = owner.getServer().getLevel(dimension);
        if (level == null) return 0;
        return dismiss(owner, level, null);
    }

    /** Sends back the owner's loaded shadows of one type, in every dimension. */
    public static void dismissShadowType(ServerPlayer owner, String type) {
        if (owner == null || owner.getServer() == null || type == null) return;
        for (ServerLevel level : owner.getServer().getAllLevels()) dismiss(owner, level, type);
    }

    static int dismiss(ServerPlayer owner, ServerLevel level, @Nullable String type) {
        List<Entity> going = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity == null || entity.isRemoved() || !owner.getUUID().equals(getShadowOwnerUUID(entity))) continue;
            if (type != null && !type.equals(entity.getPersistentData().getString(SHADOW_TYPE))) continue;
            going.add(entity);
        }
        if (going.isEmpty()) return 0;
        ListTag shadows = roster(owner);
        for (Entity shadow : going) {
            String id = getShadowRosterId(shadow);
            CompoundTag entry = id == null ? null : entry(shadows, id);
            if (entry != null) entry.remove(ENTRY_SUMMONED);
            dropStoredShadowInventory(shadow);
            shadow.discard();
        }
        saveRoster(owner, shadows);
        return going.size();
    }

    /** Drops what the shadow carries ({@value #SHADOW_INVENTORY}) as items where it stands, and empties it. */
    public static void dropStoredShadowInventory(Entity shadow) {
        if (shadow == null || !(shadow.level() instanceof ServerLevel level)) return;
        CompoundTag data = shadow.getPersistentData();
        if (!data.contains(SHADOW_INVENTORY)) return;
        ListTag stored = data.getList(SHADOW_INVENTORY, Tag.TAG_COMPOUND);
        data.remove(SHADOW_INVENTORY);
        for (int i = 0; i < stored.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(level.registryAccess(), stored.getCompound(i));
            if (stack.isEmpty()) continue;
            level.addFreshEntity(new ItemEntity(level, shadow.getX(), shadow.getY(), shadow.getZ(), stack));
        }
    }
}
