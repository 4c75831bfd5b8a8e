// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** A named change to an attribute's value. */
public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {

    public boolean is(ResourceLocation other) {
        return other.equals(id);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        Operation operation = Operation.ADD_VALUE;
        for (Operation candidate : Operation.values()) {
            if (candidate.getSerializedName().equals(tag.getString("operation"))) {
                operation = candidate;
            }
        }
        return new AttributeModifier(ResourceLocation.parse(tag.getString("id")), tag.getDouble("amount"), operation);
    }

    /** How the amount is applied: added, added times the base, or multiplying the total. */
    public enum Operation {
        ADD_VALUE("add_value", 0),
        ADD_MULTIPLIED_BASE("add_multiplied_base", 1),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        private final String name;
        private final int id;

        Operation(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int id() {
            return id;
        }

        public String getSerializedName() {
            return name;
        }
    }
}
