// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.effect;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The vanilla effects, as holders. The ones with an obvious plain meaning act: speed/slowness,
 * strength/weakness and health boost change attributes; regeneration, poison and wither heal or
 * hurt periodically; instant health/damage act once; absorption fills absorption; resistance is
 * read by the damage path.
 */
public final class MobEffects {

    private static final Map<ResourceLocation, Holder<MobEffect>> BY_ID = new LinkedHashMap<>();
    private static final Map<MobEffect, ResourceLocation> IDS = new IdentityHashMap<>();

    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed",
            new Simple(MobEffectCategory.BENEFICIAL, 3402751).addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    ResourceLocation.withDefaultNamespace("effect.speed"), 0.2F,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness",
            new Simple(MobEffectCategory.HARMFUL, 9154528).addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    ResourceLocation.withDefaultNamespace("effect.slowness"), -0.15F,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DIG_SPEED = register("haste",
            new Simple(MobEffectCategory.BENEFICIAL, 14270531).addAttributeModifier(Attributes.ATTACK_SPEED,
                    ResourceLocation.withDefaultNamespace("effect.haste"), 0.1F,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue",
            new Simple(MobEffectCategory.HARMFUL, 4866583).addAttributeModifier(Attributes.ATTACK_SPEED,
                    ResourceLocation.withDefaultNamespace("effect.mining_fatigue"), -0.1F,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength",
            new Simple(MobEffectCategory.BENEFICIAL, 16762624).addAttributeModifier(Attributes.ATTACK_DAMAGE,
                    ResourceLocation.withDefaultNamespace("effect.strength"), 3.0,
                    AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> HEAL = register("instant_health", new Instant(MobEffectCategory.BENEFICIAL,
            16262179, true));
    public static final Holder<MobEffect> HARM = register("instant_damage", new Instant(MobEffectCategory.HARMFUL,
            11101546, false));
    public static final Holder<MobEffect> JUMP = register("jump_boost", new Simple(MobEffectCategory.BENEFICIAL, 16646020)
            .addAttributeModifier(Attributes.SAFE_FALL_DISTANCE,
                    ResourceLocation.withDefaultNamespace("effect.jump_boost"), 1.0,
                    AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> CONFUSION = register("nausea", new Simple(MobEffectCategory.HARMFUL, 5578058));
    public static final Holder<MobEffect> REGENERATION = register("regeneration",
            new Periodic(MobEffectCategory.BENEFICIAL, 13458603, 50, Periodic.Kind.REGENERATION));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance",
            new Simple(MobEffectCategory.BENEFICIAL, 9520880));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance",
            new Simple(MobEffectCategory.BENEFICIAL, 16750848));
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing",
            new Simple(MobEffectCategory.BENEFICIAL, 10017472));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility",
            new Simple(MobEffectCategory.BENEFICIAL, 16185078));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new Simple(MobEffectCategory.HARMFUL, 2039587));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision",
            new Simple(MobEffectCategory.BENEFICIAL, 12779366));
    /**
     * Minecraft's hunger adds food exhaustion to a player each tick, scaled by amplifier + 1; here
     * it is a Simple effect and does nothing.
     */
    public static final Holder<MobEffect> HUNGER = register("hunger", new Simple(MobEffectCategory.HARMFUL, 5797459));
    public static final Holder<MobEffect> WEAKNESS = register("weakness",
            new Simple(MobEffectCategory.HARMFUL, 4738376).addAttributeModifier(Attributes.ATTACK_DAMAGE,
                    ResourceLocation.withDefaultNamespace("effect.weakness"), -4.0,
                    AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> POISON = register("poison",
            new Periodic(MobEffectCategory.HARMFUL, 8889187, 25, Periodic.Kind.POISON));
    public static final Holder<MobEffect> WITHER = register("wither",
            new Periodic(MobEffectCategory.HARMFUL, 7561558, 40, Periodic.Kind.WITHER));
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost",
            new Simple(MobEffectCategory.BENEFICIAL, 16284963).addAttributeModifier(Attributes.MAX_HEALTH,
                    ResourceLocation.withDefaultNamespace("effect.health_boost"), 4.0,
                    AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new Absorption());
    /**
     * Minecraft's saturation feeds a player amplifier + 1 food when it acts; here it is a Simple
     * effect and does nothing.
     */
    public static final Holder<MobEffect> SATURATION = register("saturation", new Simple(MobEffectCategory.BENEFICIAL, 16262179));
    public static final Holder<MobEffect> GLOWING = register("glowing", new Simple(MobEffectCategory.NEUTRAL, 9740385));
    public static final Holder<MobEffect> LEVITATION = register("levitation", new Simple(MobEffectCategory.HARMFUL, 13565951));
    public static final Holder<MobEffect> LUCK = register("luck",
            new Simple(MobEffectCategory.BENEFICIAL, 5882118).addAttributeModifier(Attributes.LUCK,
                    ResourceLocation.withDefaultNamespace("effect.luck"), 1.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> UNLUCK = register("unluck",
            new Simple(MobEffectCategory.HARMFUL, 12624973).addAttributeModifier(Attributes.LUCK,
                    ResourceLocation.withDefaultNamespace("effect.unluck"), -1.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling",
            new Simple(MobEffectCategory.BENEFICIAL, 15978425));
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power",
            new Simple(MobEffectCategory.BENEFICIAL, 1950417));
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace",
            new Simple(MobEffectCategory.BENEFICIAL, 8954814));
    public static final Holder<MobEffect> BAD_OMEN = register("bad_omen", new Simple(MobEffectCategory.NEUTRAL, 745784));
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village",
            new Simple(MobEffectCategory.BENEFICIAL, 4521796));
    public static final Holder<MobEffect> DARKNESS = register("darkness", new Simple(MobEffectCategory.HARMFUL, 2696993));

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Holder<MobEffect> holder = Holder.direct(effect);
        BY_ID.put(id, holder);
        IDS.put(effect, id);
        return holder;
    }

    /** The registry id of a vanilla effect, or null for one the stand-in does not know. */
    @Nullable
    public static ResourceLocation idOf(MobEffect effect) {
        return IDS.get(effect);
    }

    /** The vanilla effect with the given id ("speed" or "minecraft:speed"), or null. */
    @Nullable
    public static Holder<MobEffect> byId(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null ? null : BY_ID.get(key);
    }

    /** Every vanilla effect, keyed by id. */
    public static Map<ResourceLocation, Holder<MobEffect>> all() {
        return java.util.Collections.unmodifiableMap(BY_ID);
    }

    /** An effect without a periodic action. */
    private static final class Simple extends MobEffect {
        Simple(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    /** Instant health or damage: acts once, on the tick it is applied. */
    private static final class Instant extends MobEffect {
        private final boolean heals;

        Instant(MobEffectCategory category, int color, boolean heals) {
            super(category, color);
            this.heals = heals;
        }

        @Override
        public boolean isInstantenous() {
            return true;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            return duration >= 1;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            // Minecraft swaps healing and harm for undead targets and, for a splash or lingering
            // hit, scales the amount by the health argument of applyInstantenousEffect; this stub
            // does neither, since Instant leaves applyInstantenousEffect to the base class, which
            // calls this method at full strength.
            if (heals) {
                entity.heal(Math.max(4 << amplifier, 0));
            } else {
                entity.hurt(entity.damageSources().magic(), (float) (6 << amplifier));
            }
            return true;
        }
    }

    /** Regeneration, poison and wither: act every {@code interval >> amplifier} ticks. */
    private static final class Periodic extends MobEffect {
        enum Kind { REGENERATION, POISON, WITHER }

        private final int interval;
        private final Kind kind;

        Periodic(MobEffectCategory category, int color, int interval, Kind kind) {
            super(category, color);
            this.interval = interval;
            this.kind = kind;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = interval >> amplifier;
            return every <= 0 || duration % every == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            switch (kind) {
                case REGENERATION -> {
                    if (entity.getHealth() < entity.getMaxHealth()) {
                        entity.heal(1.0F);
                    }
                }
                case POISON -> {
                    if (entity.getHealth() > 1.0F) {
                        entity.hurt(entity.damageSources().magic(), 1.0F);
                    }
                }
                case WITHER -> entity.hurt(entity.damageSources().wither(), 1.0F);
            }
            return true;
        }
    }

    /** Absorption: fills absorption hearts when it starts. */
    private static final class Absorption extends MobEffect {
        Absorption() {
            super(MobEffectCategory.BENEFICIAL, 2445989);
            addAttributeModifier(Attributes.MAX_ABSORPTION, ResourceLocation.withDefaultNamespace("effect.absorption"),
                    4.0, AttributeModifier.Operation.ADD_VALUE);
        }

        @Override
        public void onEffectStarted(LivingEntity entity, int amplifier) {
            entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), (float) (4 * (1 + amplifier))));
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            // Minecraft also keeps the effect on the client side whatever the absorption; this
            // stub ends it on either side once absorption is spent.
            return entity.getAbsorptionAmount() > 0.0F;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            return true;
        }
    }
}
