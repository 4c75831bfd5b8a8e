package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.army.Expeditions;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.progress.MonarchPowerHandler;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.story.RunWatch;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Glue between dungeon shadows and SoloCraft's shadow roster. It keeps roster entries, dominion
 * bonuses and carried items in step when a shadow appears or leaves.
 */
public final class ShadowService {

    /** The dominion multiplier a shadow was raised with, stored on its roster entry. */
    public static final String DOMINION_KEY = "slrdungeons_dominion";

    /** How a shadow came to be materialised. */
    public enum Origin {
        /**
         * Freshly raised: it is never turned back, restores nothing and records the owner's
         * current dominion.
         */
        RAISE,
        SUMMON,
        SWAP
    }

    /**
     * A fixed id, so applying dominion again replaces the modifier instead of stacking a second
     * one.
     */
    public static final ResourceLocation DOMINION_ID =
                    ResourceLocation.fromNamespaceAndPath("slrdungeons", "shadow_dominion");

    // Root compound of the owner's shadow roster in their persistent data.
    private static final String ROOT = "sololeveling_shadow_monarch";

    /** Level-scaling keys stripped from a swapped-in shadow so they are not carried over. */
    private static final String[] STALE_LEVEL_KEYS = {"sl_shadow_base_health", "sl_shadow_base_attack",
                    "sl_shadow_applied_level", "sl_shadow_applied_rank"};

    // Upper bound for any dominion multiplier.
    private static final double DOMINION_CEILING = 10d;

    private ShadowService() {}

    /** Prepares a shadow that has just been materialised for its owner: stamps its generation,
     *  restores and carries its roster identity, and applies its dominion bonus.
     *
     *  <p>A non-raised shadow whose entry is still away or wounded is turned back instead.
     *
     * @param entry the shadow's roster entry, or {@code null} if it has none */
    public static void prepare(ServerPlayer owner, DungeonShadowEntity shadow,
                    @Nullable CompoundTag entry, Origin origin) {
        // The entry may be null and is checked at each use. The other three are required.
        if (owner == null || shadow == null || origin == null) return;
        // A shadow that is unavailable (away or wounded) cannot be summoned: send it back.
        if (origin != Origin.RAISE && entry != null
                        && Expeditions.unavailable(entry, System.currentTimeMillis()) != null) {
            // Returns at once, so a turned-back shadow gets no generation stamp, dominion or
            // summon notice.
            turnBack(owner, shadow, entry);
            return;
        }
        ShadowRoster.stampGeneration(owner, shadow);
        // A swapped-in shadow drops the level-scaling keys left on it.
        if (origin == Origin.SWAP) {
            CompoundTag data = shadow.getPersistentData();
            // A SWAP clears these keys before the dominion is applied.
            for (String key : STALE_LEVEL_KEYS) data.remove(key);
        }
        if (entry != null) {
            // Only a shadow that was not freshly raised has stored identity to take back.
            if (origin != Origin.RAISE) ShadowPromotionHandler.restore(shadow, entry);
            ShadowPromotionHandler.carry(shadow, entry);
        }
        // This may write DOMINION_KEY onto the entry, which is one reason the roster is put back
        // afterwards.
        double dominion = dominionFor(owner, entry, origin);
        applyDominion(shadow, dominion);
        MonarchPowerHandler.onShadowRaised(owner, shadow);
        RunWatch.noteShadowSummoned(owner);
        // Changes made to the entry only persist once the roster is put back.
        if (entry != null) rePutRoster(owner);
        SlrLog.debug("Shadow {} prepared for {} ({}, dominion x{})",
                        shadow.sourceId(), owner.getGameProfile().getName(), origin, dominion);
    }

    /** Drops a shadow's stored inventory and hands the freshly dropped items straight to its owner. */
    public static void dropCarriedToOwner(@Nullable ServerPlayer owner, Entity shadow) {
        // The drop happens even with no owner or off the server. Only the hand-off to the owner is
        // skipped then.
        ShadowMonarchManager.dropStoredShadowInventory(shadow);
        // The drop lands as item entities around the shadow; give the ones spawned this tick to the
        // owner and remove them from the world.
        if (owner == null || !(shadow.level() instanceof ServerLevel level)) return;
        // Only items aged 0 within 2 blocks are taken, so older items lying nearby stay in the
        // world.
        for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class,
                        shadow.getBoundingBox().inflate(2d), it -> it.isAlive() && it.getAge() == 0)) {
            // The copy goes to the owner before the entity is discarded.
            PendingRewards.give(owner, drop.getItem().copy());
            drop.discard();
        }
    }

    /** Sends back a shadow that is still away or wounded: tells the owner, returns its items,
     *  discards it and clears it as the summoned one on its entry. */
    private static void turnBack(ServerPlayer owner, DungeonShadowEntity shadow, CompoundTag entry) {
        Component name = ShadowLegion.nameComponent(entry);
        owner.displayClientMessage(Component.translatable(
                        "army.slrdungeons.expedition.turned_back", name).withStyle(ChatFormatting.RED), true);
        // Items are dropped while the shadow still exists, since the pickup search uses its
        // bounding box.
        dropCarriedToOwner(owner, shadow);
        shadow.discard();
        // The summoned id is cleared only if it still names this shadow. Another shadow's claim is
        // kept.
        if (entry.hasUUID("summoned") && entry.getUUID("summoned").equals(shadow.getUUID())) {
            entry.remove("summoned");
        }
        rePutRoster(owner);
        SlrLog.debug("Shadow {} of {} turned back: it is away or wounded",
                        shadow.sourceId(), owner.getGameProfile().getName());
    }

    /** Writes the shadow's current identity back onto its roster entry.
     *
     * @return whether the owner is online and the shadow has an entry */
    public static boolean writeRecord(DungeonShadowEntity shadow) {
        ServerPlayer owner = onlineOwner(shadow);
        if (owner == null) return false;
        CompoundTag entry = ShadowRoster.entryFor(owner, shadow);
        if (entry == null) return false;
        ShadowPromotionHandler.carry(shadow, entry);
        rePutRoster(owner);
        return true;
    }

    /** Re-applies a stored identity to a shadow. A no-op when there is no entry. */
    public static void restoreRecord(DungeonShadowEntity shadow, @Nullable CompoundTag entry) {
        if (shadow == null || entry == null) return;
        ShadowPromotionHandler.restore(shadow, entry);
    }

    /** The roster entry for a shadow, or {@code null} while its owner is not online. */
    @Nullable
    public static CompoundTag entryOf(DungeonShadowEntity shadow) {
        ServerPlayer owner = onlineOwner(shadow);
        return owner == null ? null : ShadowRoster.entryFor(owner, shadow);
    }

    @Nullable
    private static ServerPlayer onlineOwner(DungeonShadowEntity shadow) {
        // Off a ServerLevel, or with no owner id, a shadow counts as ownerless.
        if (shadow == null || !(shadow.level() instanceof ServerLevel level)) return null;
        UUID owner = shadow.ownerId();
        return owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
    }

    // ---- Rite dominion ----------------------------------------------------

    /** The dominion a shadow stands with: the one stored on its entry for a non-raised shadow,
     *  otherwise the owner's current one, which is then stored on the entry. */
    private static double dominionFor(ServerPlayer owner, @Nullable CompoundTag entry, Origin origin) {
        // With no entry, nothing is stored, so each call reads the owner's current dominion.
        if (entry == null) return clampDominion(SkillHandler.dominion(owner));
        // Any numeric tag type is accepted. A RAISE always overwrites the stored value.
        if (origin != Origin.RAISE && entry.contains(DOMINION_KEY, Tag.TAG_ANY_NUMERIC)) {
            return clampDominion(entry.getDouble(DOMINION_KEY));
        }
        double now = clampDominion(SkillHandler.dominion(owner));
        entry.putDouble(DOMINION_KEY, now);
        return now;
    }

    /** Bounds a dominion between 1 and {@link #DOMINION_CEILING}; NaN reads as 1. */
    private static double clampDominion(double multiplier) {
        // Math.max and Math.min pass NaN through, so NaN has to be caught first.
        if (Double.isNaN(multiplier)) return 1d;
        // For example, 0.4 becomes 1, 2.5 stays 2.5, 12 becomes 10 and +Infinity becomes 10.
        return Math.max(1d, Math.min(DOMINION_CEILING, multiplier));
    }

    /** Sets the dominion as an ADD_MULTIPLIED_BASE bonus on health and attack. */
    private static void applyDominion(LivingEntity shadow, double multiplier) {
        // For example, x2.5 gives 1.5, meaning +150% of base. A base health of 20 then gains 30.
        double amount = multiplier - 1d;
        // Only a change to health triggers the heal. Attack is applied silently.
        boolean grew = applyDominionModifier(shadow, Attributes.MAX_HEALTH, amount);
        applyDominionModifier(shadow, Attributes.ATTACK_DAMAGE, amount);
        // Heal up to the new maximum when the health bonus was just added.
        if (grew && shadow.getHealth() < shadow.getMaxHealth()) shadow.setHealth(shadow.getMaxHealth());
    }

    /** @return whether a new modifier was added */
    private static boolean applyDominionModifier(LivingEntity entity, Holder<Attribute> attribute,
                    double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return false;
        AttributeModifier existing = instance.getModifier(DOMINION_ID);
        // Within tolerance the modifier is left alone and reports no growth, so the shadow is not
        // healed again.
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001d) return false;
        instance.removeModifier(DOMINION_ID); // no-op if absent
        // At x1 the amount is 0, so any old modifier is removed and none is added.
        if (amount <= 0.0001d) return false;
        instance.addPermanentModifier(new AttributeModifier(DOMINION_ID, amount,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        return true;
    }

    /** Puts the roster compound back into the owner's persistent data so changes to it are kept. */
    private static void rePutRoster(ServerPlayer owner) {
        CompoundTag data = owner.getPersistentData();
        // With no roster root, nothing is written back.
        if (data.contains(ROOT, Tag.TAG_COMPOUND)) {
            data.put(ROOT, data.getCompound(ROOT));
        }
    }
}
