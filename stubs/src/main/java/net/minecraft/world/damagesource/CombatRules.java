// Stand-in for Minecraft's net.minecraft.world.damagesource.CombatRules (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** Vanilla's armour and protection formulas. */
public class CombatRules {

    public static final float MAX_ARMOR = 20.0F;
    public static final float ARMOR_PROTECTION_DIVIDER = 25.0F;
    public static final float BASE_ARMOR_TOUGHNESS = 2.0F;
    public static final float MIN_ARMOR_RATIO = 0.2F;
    private static final int NUM_ARMOR_ITEMS = 4;

    private CombatRules() {
    }

    /** Damage left after armour: armour (reduced by strong blows, softened by toughness) takes up to 80%. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor,
            float toughness) {
        float toughnessFactor = BASE_ARMOR_TOUGHNESS + toughness / 4.0F;
        float effective = Math.max(armor * MIN_ARMOR_RATIO, Math.min(MAX_ARMOR, armor - damage / toughnessFactor));
        float reduction = effective / ARMOR_PROTECTION_DIVIDER;
        return damage * (1.0F - Math.max(0.0F, Math.min(1.0F, reduction)));
    }

    /** Damage left after protection enchantments worth {@code enchantModifiers} points (capped at 20). */
    public static float getDamageAfterMagicAbsorb(float damage, float enchantModifiers) {
        float points = Math.max(0.0F, Math.min(20.0F, enchantModifiers));
        return damage * (1.0F - points / ARMOR_PROTECTION_DIVIDER);
    }
}
