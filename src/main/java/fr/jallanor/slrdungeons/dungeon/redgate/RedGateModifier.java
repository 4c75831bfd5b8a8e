/*
 * Defines the Red Gate modifiers, each of which applies one extra effect to a dungeon mob when its
 * apply method is called. The attribute-based modifiers use fixed namespaced ids and first check
 * whether that id is already present, so applying one twice does not stack. Each constant's short
 * id also builds its translation key.
 */
package fr.jallanor.slrdungeons.dungeon.redgate;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Red Gate modifiers: extra effects layered onto a Red Gate dungeon's mobs on top of the stat boost.
 */
public enum RedGateModifier {
    /**
     * ADD_MULTIPLIED_BASE adds base times amount, so a base movement speed of 0.3 becomes 0.3 +
     * 0.3 × 0.35 = 0.405.
     */
    FRENZY("frenzy") {
        @Override
        public void apply(DungeonMobEntity creature) {
            // Both attributes reuse ID_FRENZY, which works because each attribute instance holds
            // its own modifiers.
            addMultiplier(creature, Attributes.MOVEMENT_SPEED, ID_FRENZY, 0.35D);
            addMultiplier(creature, Attributes.ATTACK_SPEED, ID_FRENZY, 0.25D);
        }
    },
    RELENTLESS("relentless") {
        @Override
        public void apply(DungeonMobEntity creature) {
            addMultiplier(creature, Attributes.FOLLOW_RANGE, ID_RELENTLESS, 0.60D);
        }
    },
    IRONSKIN("ironskin") {
        @Override
        public void apply(DungeonMobEntity creature) {
            AttributeInstance armour = creature.getAttribute(Attributes.ARMOR);
            // A flat +6 is used rather than a multiplier, so mobs whose base armour is zero still
            // gain armour. Mobs without an armour attribute are skipped.
            if (armour != null && armour.getModifier(ID_IRONSKIN) == null) {
                armour.addPermanentModifier(new AttributeModifier(ID_IRONSKIN, 6.0D,
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }
    },
    UNDYING("undying") {
        @Override
        public void apply(DungeonMobEntity creature) {
            // Endless, hidden regeneration.
            creature.addEffect(new MobEffectInstance(MobEffects.REGENERATION, -1, 0, true, false, false));
        }
    },
    MARKED("marked") {
        @Override
        public void apply(DungeonMobEntity creature) {
            // Glow on anything that isn't a normal mob.
            if (creature.tier() != MobTier.NORMAL) {
                // Only the glowing flag is set here, with no stat change, and NORMAL-tier mobs
                // never get it.
                creature.setGlowingTag(true);
            }
        }
    };

    /**
     * The duplicate checks look these ids up, so each id must stay unique per attribute.
     */
    private static final ResourceLocation ID_FRENZY = id("red_gate_frenzy");
    private static final ResourceLocation ID_RELENTLESS = id("red_gate_relentless");
    private static final ResourceLocation ID_IRONSKIN = id("red_gate_ironskin");

    private final String id;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", path);
    }

    RedGateModifier(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** The translation key of the modifier's banner line. */
    public String descriptionKey() {
        // For example, IRONSKIN gives "redgate.slrdungeons.ironskin".
        return "redgate.slrdungeons." + id;
    }

    /** Layer this modifier onto a mob that's already been scaled. */
    public abstract void apply(DungeonMobEntity creature);

    private static void addMultiplier(DungeonMobEntity creature, Holder<Attribute> attribute,
            ResourceLocation modifierId, double amount) {
        AttributeInstance instance = creature.getAttribute(attribute);
        // A mob without the attribute is left unchanged, and an id that is already present blocks
        // a second application.
        if (instance != null && instance.getModifier(modifierId) == null) {
            instance.addPermanentModifier(new AttributeModifier(modifierId, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }
}
