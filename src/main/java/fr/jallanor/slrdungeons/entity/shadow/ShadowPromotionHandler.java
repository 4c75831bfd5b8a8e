package fr.jallanor.slrdungeons.entity.shadow;

import fr.jallanor.slrdungeons.army.Veterans;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowService;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.loot.artifact.ArtifactHandler;
import fr.jallanor.slrdungeons.loot.artifact.ArtifactSet;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryGoal;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Shadow grading and promotion.
 *
 * <p>A shadow rises through ranks as it kills. Each rank multiplies its health and
 * attack damage through permanent attribute modifiers derived from its grade.
 *
 * @see ShadowGrade
 */
public final class ShadowPromotionHandler {

    /**
     * Banked records use the same keys, so the gradeOf/killsOf pair and the carried pair read
     * either tag alike.
     */
    private static final String TAG_KILLS = "slrdungeons_shadow_kills";
    private static final String TAG_GRADE = "slrdungeons_shadow_grade";

    /**
     * Fixed ids make each reapplication replace its own modifier instead of stacking a second one.
     */
    private static final ResourceLocation HEALTH_ID = ResourceLocation.fromNamespaceAndPath("slrdungeons", "shadow_grade_health");
    private static final ResourceLocation DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("slrdungeons", "shadow_grade_damage");

    /**
     * Transient modifiers mirroring the owner's monarch artifact set. They are not
     * saved with the shadow and are removed once the set bonus no longer applies.
     */
    private static final ResourceLocation SET_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("slrdungeons", "shadow_set_health");
    private static final ResourceLocation SET_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("slrdungeons", "shadow_set_damage");

    /** Poll interval for refreshing the set bonus. */
    private static final int SET_BONUS_POLL = 10;

    private ShadowPromotionHandler() {
    }

    public static ShadowGrade gradeOf(DungeonShadowEntity shadow) {
        return ShadowGrade.byId(shadow.getPersistentData().getString(TAG_GRADE));
    }

    public static int killsOf(DungeonShadowEntity shadow) {
        return shadow.getPersistentData().getInt(TAG_KILLS);
    }

    /** The grade a banked shadow record was promoted to. */
    public static ShadowGrade carriedGrade(CompoundTag entry) {
        return ShadowGrade.byId(entry.getString(TAG_GRADE));
    }

    /** The kills behind a banked shadow record's rank. */
    public static int carriedKills(CompoundTag entry) {
        return entry.getInt(TAG_KILLS);
    }

    /**
     * Raise a shadow record to at least the given grade, with at least the kills
     * that grade needs. Never demotes: a record already at this rank or beyond
     * keeps its own.
     */
    public static void stamp(CompoundTag entry, ShadowGrade grade) {
        // Example: a record at a higher grade stamped with a lower one keeps its grade. Its kills
        // are raised to at least what the kept grade needs.
        ShadowGrade kept = carriedGrade(entry).atLeast(grade);
        entry.putString(TAG_GRADE, kept.id());
        entry.putInt(TAG_KILLS, Math.max(carriedKills(entry), kept.killsNeeded()));
    }

    // -- join ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof DungeonShadowEntity shadow)) return;

        CompoundTag entry = ShadowService.entryOf(shadow);
        if (entry == null) {
            // No banked record: apply the grade and veterancy the shadow itself carries.
            applyGrade(shadow, gradeOf(shadow));
            Veterans.apply(shadow);
            return;
        }
        // The record is merged onto the shadow first, then the merged state is written back. That
        // way the record also gains anything the shadow carried.
        ShadowService.restoreRecord(shadow, entry);
        ShadowService.writeRecord(shadow);

        // A restored record may carry veterancy that is already earned.
        Veterans.promoteIfEarned(shadow);
    }

    // -- kill ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof DungeonShadowEntity shadow)) return;
        if (!(shadow.level() instanceof ServerLevel level)) return;
        if (!SlrGameRules.enabled(level, SlrGameRules.SHADOW_PROMOTION, true)) return;
        if (!counts(level, shadow, event.getEntity())) return;

        CompoundTag data = shadow.getPersistentData();
        int kills = data.getInt(TAG_KILLS) + 1;
        data.putInt(TAG_KILLS, kills);

        ShadowGrade was = gradeOf(shadow);
        // The grade earned from kills never drops below the stored one, so a shadow is never
        // demoted.
        ShadowGrade now = ShadowGrade.forKills(kills).atLeast(was);

        if (now != was) {
            data.putString(TAG_GRADE, now.id());
            // The grade is stored and applied before writeRecord so the persisted record already
            // holds the new rank.
            applyGrade(shadow, now);
        }

        // Persist on every kill, not only on promotion.
        ShadowService.writeRecord(shadow);

        if (now != was) {
            // The announcement only comes after the record is saved.
            celebrate(level, shadow, now);
        }

        // Land any veterancy this kill pushed the shadow past.
        Veterans.promoteIfEarned(shadow);
    }

    /**
     * Only kills of hostile mobs count: never players, other shadows or
     * non-hostile mobs, and only while the shadow's owner is a player in this level.
     */
    private static boolean counts(ServerLevel level, DungeonShadowEntity shadow, LivingEntity victim) {
        if (victim instanceof Player) return false;
        if (victim instanceof DungeonShadowEntity) return false;
        // Shadows of other kinds are excluded as well as this mod's own.
        if (ShadowMonarchManager.isShadowEntity(victim)) return false;

        // Neutral mobs never count.
        if (!(victim instanceof Enemy)) return false;

        UUID owner = shadow.ownerId();
        // Kills made while the owner is offline or in another level do not count.
        return owner != null && level.getPlayerByUUID(owner) instanceof ServerPlayer;
    }

    // -- ambient: the set bonus follows the owner's equipment ---------------------

    @SubscribeEvent
    public static void onShadowTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof DungeonShadowEntity shadow)) return;
        if (shadow.level().isClientSide()) return;
        // The owner's equipment is checked every SET_BONUS_POLL ticks rather than every tick.
        if (!SlrPoll.due(shadow, SET_BONUS_POLL)) return;
        applySetBonus(shadow);
    }

    /** Mirrors the owner's monarch artifact set onto one shadow. */
    private static void applySetBonus(DungeonShadowEntity shadow) {
        if (!(shadow.level() instanceof ServerLevel level)) return;
        if (shadow.ownerId() == null) return;
        if (!(level.getPlayerByUUID(shadow.ownerId()) instanceof ServerPlayer hunter)) return;

        double health = 0.0, damage = 0.0;
        int pieces = ArtifactHandler.piecesOf(hunter, ArtifactSet.MONARCH);
        // Four or more pieces give +15% health and damage, two or three give +10% health only.
        // Fewer pieces give 0, which removes both modifiers.
        if (pieces >= 4) {
            health = 0.15;
            damage = 0.15;
        } else if (pieces >= 2) {
            health = 0.10;
        }

        transientModifier(shadow, Attributes.MAX_HEALTH, SET_HEALTH_ID, health);
        transientModifier(shadow, Attributes.ATTACK_DAMAGE, SET_DAMAGE_ID, damage);

        // When the bonus falls away, max health shrinks, so current health is clamped down to it.
        if (shadow.getHealth() > shadow.getMaxHealth()) {
            shadow.setHealth(shadow.getMaxHealth());
        }
    }

    // -- grade modifiers: permanent multiply-base reshaping of the vitals ---------

    private static void applyGrade(DungeonShadowEntity shadow, ShadowGrade grade) {
        // ADD_MULTIPLIED_BASE adds base × amount, hence the minus 1. Example: a health scale of
        // 1.5 gives 0.5, so a base of 20 becomes 30.
        double health = grade.healthScale() - 1.0;
        double damage = grade.damageScale() - 1.0;

        // The health fraction is taken before max health changes, so a promotion keeps the shadow
        // at the same proportion. A max of 0 counts as full.
        float share = shadow.getMaxHealth() > 0 ? shadow.getHealth() / shadow.getMaxHealth() : 1f;

        permanentModifier(shadow, Attributes.MAX_HEALTH, HEALTH_ID, health);
        permanentModifier(shadow, Attributes.ATTACK_DAMAGE, DAMAGE_ID, damage);

        if (shadow.isAlive()) {
            // Example: 10 of 20 health is a share of 0.5, which becomes 15 of 30 after a 1.5
            // scale. The share is capped at 1, and the result never drops below 1 health.
            shadow.setHealth(Math.max(1f, Math.min(1f, share) * shadow.getMaxHealth()));
        }
    }

    private static void permanentModifier(LivingEntity entity, Holder<Attribute> attribute,
                                          ResourceLocation id, double amount) {
        applyModifier(entity, attribute, id, amount, true);
    }

    private static void transientModifier(LivingEntity entity, Holder<Attribute> attribute,
                                          ResourceLocation id, double amount) {
        applyModifier(entity, attribute, id, amount, false);
    }

    private static void applyModifier(LivingEntity entity, Holder<Attribute> attribute,
                                      ResourceLocation id, double amount, boolean permanent) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;

        AttributeModifier existing = instance.getModifier(id);
        // An unchanged amount is left alone, so the poll does not remove and re-add the same
        // modifier every time.
        if (existing != null && Math.abs(existing.amount() - amount) < 1.0e-4) return;

        instance.removeModifier(id);
        // A zero or negative amount only removes the modifier, so grade 1.0 scales and absent set
        // bonuses leave no modifier behind.
        if (amount > 0.0) {
            AttributeModifier fresh = new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            if (permanent) instance.addPermanentModifier(fresh);
            else instance.addTransientModifier(fresh);
        }
    }

    private static void celebrate(ServerLevel level, DungeonShadowEntity shadow, ShadowGrade grade) {
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, shadow.getX(), shadow.getY() + shadow.getBbHeight() * 0.6, shadow.getZ(),
                24, 0.4, 0.6, 0.4, 0.03);
        level.playSound(null, shadow.blockPosition(), ModSounds.FX_SOUL.value(), SoundSource.HOSTILE, 0.8f, 1.4f);
        // The particles and sound play even without an owner; only the story note and the message
        // need one.
        if (shadow.ownerId() == null) return;
        if (level.getPlayerByUUID(shadow.ownerId()) instanceof ServerPlayer owner) {
            // A shadow reaching a rank counts toward PROMOTE story goals.
            StoryHandler.note(owner, StoryGoal.PROMOTE, 1, null, grade.id());
            owner.sendSystemMessage(SystemAuthority.say(owner, Component.translatable("message.slrdungeons.shadow.promoted",
                            shadow.getDisplayName(), Component.translatable(grade.nameKey()).withStyle(grade.colour())),
                    ChatFormatting.GRAY));
        }
        SlrLog.debug("a shadow reached {}", grade.id());
    }

    // -- carry a record to and from a shadow --------------------------------------

    /**
     * Merge the shadow's kills, grade and veterancy into its record, keeping the
     * higher of each.
     */
    public static void carry(DungeonShadowEntity shadow, CompoundTag entry) {
        if (shadow == null || entry == null) return;

        CompoundTag data = shadow.getPersistentData();
        // Negative stored counts are read as 0, and the larger of the record's and the shadow's
        // kills wins.
        int kills = Math.max(Math.max(0, entry.getInt(TAG_KILLS)), Math.max(0, data.getInt(TAG_KILLS)));
        ShadowGrade grade = ShadowGrade.forKills(kills)
                .atLeast(ShadowGrade.byId(entry.getString(TAG_GRADE)))
                .atLeast(ShadowGrade.byId(data.getString(TAG_GRADE)));

        entry.putInt(TAG_KILLS, kills);
        entry.putString(TAG_GRADE, grade.id());

        // Veterancy is merged into the record as well.
        Veterans.merge(entry, data);
    }

    /**
     * Merge a record's kills, grade and veterancy onto the shadow, keeping the
     * higher of each, then reapply the resulting grade and veterancy.
     */
    public static void restore(DungeonShadowEntity shadow, CompoundTag entry) {
        if (shadow == null || entry == null) return;

        CompoundTag data = shadow.getPersistentData();
        int kills = Math.max(Math.max(0, entry.getInt(TAG_KILLS)), Math.max(0, data.getInt(TAG_KILLS)));
        ShadowGrade grade = mergedGrade(kills, entry, data);

        data.putInt(TAG_KILLS, kills);
        data.putString(TAG_GRADE, grade.id());
        // The grade is reapplied after being stored so the attribute modifiers match the merged
        // rank, with the health share kept.
        applyGrade(shadow, grade);

        // Merge the record's veterancy into the shadow and apply it.
        Veterans.merge(data, entry);
        Veterans.apply(shadow);
    }

    /**
     * The highest of the grade the kills earn and the grades stamped on the record
     * and on the shadow.
     */
    private static ShadowGrade mergedGrade(int kills, CompoundTag entry, CompoundTag data) {
        return ShadowGrade.forKills(kills)
                .atLeast(ShadowGrade.byId(entry.getString(TAG_GRADE)))
                .atLeast(ShadowGrade.byId(data.getString(TAG_GRADE)));
    }
}
