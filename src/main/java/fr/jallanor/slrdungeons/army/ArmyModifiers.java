package fr.jallanor.slrdungeons.army;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * The army's attribute modifiers, written and read by id: the aura a General or the Grand Marshal
 * lends, a veteran's perk. One helper, so every writer skips the same unchanged amounts and clears
 * the same way.
 */
public final class ArmyModifiers {

    private ArmyModifiers() {
    }

    /**
     * Puts modifier {@code id} on {@code entity} at {@code amount}, or takes it off when the amount
     * is 0 or less. Repeated calls with the same amount change nothing.
     *
     * @param permanent true to save the modifier with the entity, false for one that lasts until it
     *                  unloads (an aura the poll writes again)
     */
    public static void set(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                           double amount, AttributeModifier.Operation operation, boolean permanent) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;

        AttributeModifier existing = instance.getModifier(id);
        // An unchanged amount is left alone, so the poll does not remove and re-add the same
        // modifier every time.
        if (existing != null && existing.operation() == operation
                && Math.abs(existing.amount() - amount) < 1.0e-4) return;

        instance.removeModifier(id);
        // A zero or negative amount only removes the modifier, so a lapsed aura or a switched perk
        // leaves nothing behind.
        if (amount > 0.0) {
            AttributeModifier fresh = new AttributeModifier(id, amount, operation);
            if (permanent) instance.addPermanentModifier(fresh);
            else instance.addTransientModifier(fresh);
        }
    }

    /** The amount of modifier {@code id} on {@code entity}, or 0 when it wears none. */
    public static double amount(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        AttributeModifier existing = instance == null ? null : instance.getModifier(id);
        return existing == null ? 0.0 : existing.amount();
    }
}
