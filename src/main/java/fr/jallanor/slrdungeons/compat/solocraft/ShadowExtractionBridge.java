package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.content.LandmarkHandler;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchDominion;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.solocraft.dungeon.runtime.DungeonLevelHelper;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.init.SololevelingModItems;
import net.solocraft.procedures.ShadowKillCreditHelper;
import net.solocraft.util.AriseExtractionRules;
import net.solocraft.util.ShadowMonarchManager;

/**
 * When one of OUR creatures falls to a Shadow Monarch, we release its essence:
 * a SoloCraft {@code shadow_soul} entity appears where it fell.
 *
 * <p>The soul inherits the creature's shadow archetype (stamped from our
 * authored data), so a soldier extracted from a real soldier returns as a
 * soldier.
 *
 * <p>Only the dungeon-native creatures ({@link DungeonMobEntity}) are eligible;
 * every other entity is left alone.</p>
 *
 * <p>Boss-like creatures are only eligible when boss extraction is allowed, and
 * an OVERWHELMING target is refused outright.</p>
 */
public final class ShadowExtractionBridge {
    private ShadowExtractionBridge() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof DungeonMobEntity creature) {
            // Both the extraction switch and the dungeons switch must be on; if either is off, no
            // soul appears.
            if (!SlrGameRules.enabled(creature.level(), SlrGameRules.SHADOW_EXTRACTION,
                    SlrConfig.allowDungeonMobExtraction())) return;
            if (!SlrGameRules.enabled(creature.level(), SlrGameRules.DUNGEONS,
                    SlrConfig.customDungeonsEnabled())) {
                return;
            }
            // Only a server level can host the soul, so deaths outside one are ignored.
            if (!(creature.level() instanceof ServerLevel level)) return;
            // The final boss is never extracted.
            if (isFinalBoss(creature)) return;
            // An already-risen shadow leaves NO soul.
            if (isShadow(creature)) {
                SlrLog.debug("No soul left by {}: it was already a shadow", creature.definition().id());
                return;
            }
            // Creatures listed as unraisable leave no soul.
            if (unraisable(creature)) return;
            // An Enemy Monarch leaves no soul to extract.
            if (MonarchDominion.deniesSoul(creature.definition().id())) return;
            // The opted-out roles: never thrown into the army.
            if (LandmarkHandler.isInstructor(creature) || LandmarkHandler.isQuartermaster(creature)) return;
            // A boss-like creature answers only when boss extraction is allowed;
            // every other creature of the realm raises at any tier.
            if (creature.tier().isBossLike() && !SlrConfig.allowBossExtraction()) return;

            // The attacker and the direct entity can differ, as with a projectile and its shooter,
            // so both go to the kill-credit helper.
            Entity source = event.getSource().getEntity();
            Entity directSource = event.getSource().getDirectEntity();
            // SoloCraft's kill-credit rules decide which player gets the kill.
            Player killer = ShadowKillCreditHelper.creditedPlayerForDeath(level, creature, source, directSource);
            // A death with no credited player, such as one from the environment, leaves no soul.
            if (killer == null) return;
            if (!SoloCraftCompat.isShadowMonarch(killer)) return;

            // A killer wearing any piece of shadow armour gets no soul.
            if (wearsShadowArmour(killer)) return;
            // A creature of the GOD rank answers only to a COMPLETE Shadow Monarch.
            if (godSoulWithheld(creature, killer)) {
                SlrLog.debug("{}'s soul withheld from {}: a God answers only to a complete Shadow Monarch",
                        creature.definition().id(), killer.getName().getString());
                return;
            }
            // An OVERWHELMING opponent refuses the bond: no soul.
            if (isOverwhelming(killer, creature)) return;
            // The archetype comes from OUR data; a missing or invalid value falls
            // back to `soldier`.
            String archetype = creature.shadowArchetype()
                    .flatMap(ShadowArchetypes::validate)
                    .orElse("soldier");

            dropSoul(level, creature, killer, archetype);
        }
    }

    private static void dropSoul(ServerLevel level, DungeonMobEntity creature, Player owner, String archetype) {
        // The factory may return null; that is logged and the death passes without a soul.
        Entity soul = SololevelingModEntities.SHADOW_SOUL.get().create(level);
        if (soul == null) {
            SlrLog.warn("Could not create a shadow soul for {} - SoloCraft's SHADOW_SOUL factory returned null.",
                    creature.getName().getString());
            return;
        }
        // The soul stands where the creature fell, facing a random yaw from 0 to 360 degrees with
        // level pitch.
        soul.moveTo(creature.getX(), creature.getY(), creature.getZ(), level.getRandom().nextFloat() * 360f, 0f);
        // Run the regular spawn setup when the soul is a mob.
        if (soul instanceof Mob mob) {
            // Spawn setup runs before the entity is added and before the tags below are written.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(creature.blockPosition()),
                    MobSpawnType.MOB_SUMMONED, null);
        }
        soul.getPersistentData().putString("soultype", archetype);
        // Provenance: which of OUR creatures left this soul.
        soul.getPersistentData().putString("slrdungeons_shadow_source", creature.definition().id());
        // The Arise ownership: the shadow belongs to the hunter who extracted it.
        soul.getPersistentData().putUUID("slr_arise_owner", owner.getUUID());
        // The creature's realm level, stored only when known.
        double targetLevel = DungeonLevelHelper.levelOf(creature);
        // A level of zero or below is treated as unknown and the key is left out, while the debug
        // log still prints the raw value.
        if (targetLevel > 0) {
            soul.getPersistentData().putDouble("slr_arise_target_level", targetLevel);
        }

        // The soul is added only after every persistent-data key is written, so it enters the
        // level already tagged.
        level.addFreshEntity(soul);
        SlrLog.debug("Shadow soul dropped by {} for {} at level {}", creature.definition().id(),
                owner.getName().getString(), targetLevel);
    }

    private static boolean wearsShadowArmour(LivingEntity entity) {
        // A single matching piece in any of the four armour slots is enough to block the soul.
        return entity.getItemBySlot(EquipmentSlot.HEAD).getItem() == SololevelingModItems.SHADOW_ARMOR_HELMET.get()
                || entity.getItemBySlot(EquipmentSlot.CHEST).getItem() == SololevelingModItems.SHADOW_ARMOR_CHESTPLATE.get()
                || entity.getItemBySlot(EquipmentSlot.LEGS).getItem() == SololevelingModItems.SHADOW_ARMOR_LEGGINGS.get()
                || entity.getItemBySlot(EquipmentSlot.FEET).getItem() == SololevelingModItems.SHADOW_ARMOR_BOOTS.get();
    }

    /** The final boss's creature id: never raisable. */
    private static final String FINAL_BOSS_CREATURE_ID = "the_architect";

    /**
     * Persistent-data keys that mark an entity as an existing shadow.
     */
    private static final String SHADOW_ROSTER_ID = "sl_shadow_id";
    private static final String WHITE_FLAME_SUMMON_OWNER = "mowf_summon_owner";

    /**
     * The final boss is recognised by its definition id alone.
     */
    public static boolean isFinalBoss(DungeonMobEntity creature) {
        return FINAL_BOSS_CREATURE_ID.equals(creature.definition().id());
    }

    /**
     * True when the entity is ALREADY a shadow and must not give birth to a
     * second one: our {@link DungeonShadowEntity}, a shadow ownership or roster
     * tag in its persistent data, or an entity SoloCraft's manager knows as a
     * shadow.
     */
    public static boolean isShadow(@Nullable Entity victim) {
        // A null entity is never a shadow.
        if (victim == null) return false;
        if (victim instanceof DungeonShadowEntity) return true;
        CompoundTag data = victim.getPersistentData();
        // A roster id counts only when non-empty, since getString returns an empty string for a
        // missing key; the owner and white-flame keys count by mere presence, whatever their
        // value.
        return data.contains("sl_shadow_owner")
                || !data.getString(SHADOW_ROSTER_ID).isEmpty()
                || data.contains(WHITE_FLAME_SUMMON_OWNER)
                || ShadowMonarchManager.isShadowEntity(victim)
                || ShadowMonarchManager.getShadowOwnerUUID(victim) != null;
    }

    /**
     * Chance that the player's extraction of this creature succeeds, from the
     * hunter level and the creature's realm level.
     */
    public static double successChanceFor(Player player, DungeonMobEntity creature) {
        double playerLevel = SoloCraftCompat.getHunterLevel(player);
        double targetLevel = DungeonLevelHelper.levelOf(creature);
        // The creative flag is handed to the rules alongside both levels.
        return AriseExtractionRules.successChance(playerLevel, targetLevel, player.isCreative());
    }

    /** True when the creature is too strong for the hunter: it refuses the bond. */
    public static boolean isOverwhelming(Player player, DungeonMobEntity creature) {
        return AriseExtractionRules.isOverwhelming(
                SoloCraftCompat.getHunterLevel(player),
                DungeonLevelHelper.levelOf(creature),
                player.isCreative());
    }

    /**
     * Boss-like tiers need boss extraction to be allowed; every other tier
     * always is.
     */
    public static boolean tierAllowed(MobTier tier) {
        // This is the same boss-like rule that onLivingDeath applies inline.
        return !tier.isBossLike() || SlrConfig.allowBossExtraction();
    }

    /**
     * True when this creature's soul must NOT be released: the GOD rank requires
     * a COMPLETE Shadow Monarch, so a killer that is not such a server player
     * never earns the bond of a God.
     */
    public static boolean godSoulWithheld(DungeonMobEntity creature, Player killer) {
        // A null creature or any rank other than GOD never withholds the soul.
        if (creature == null || creature.dungeonRank() != DungeonRank.GOD) return false;
        // For a GOD creature, a killer that is not a ServerPlayer is always refused, because
        // completeness can only be checked on a server player.
        return !(killer instanceof ServerPlayer hunter
                && MonarchIdentity.complete(hunter));
    }

    /**
     * Creature ids that never leave a shadow soul.
     */
    private static final Set<String> UNRAISABLE = Set.of(
            "harpy", "harpy_hunter", "wind_screecher", "aella_queen_of_talons", "stone_rat");

    public static boolean unraisable(DungeonMobEntity creature) {
        // The match is on the exact creature id, case included.
        return UNRAISABLE.contains(creature.definition().id());
    }
}
