// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/** The attributes of one living entity, created on demand from its type's supplier. */
public class AttributeMap {

    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> attributesToSync = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    private void onAttributeModified(AttributeInstance instance) {
        // Every change queues the instance here, whether or not its attribute is client-syncable;
        // the real map puts only syncable attributes in this set.
        attributesToSync.add(instance);
    }

    public Set<AttributeInstance> getAttributesToSync() {
        return attributesToSync;
    }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return attributes.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance existing = attributes.get(attribute.value());
        if (existing != null) {
            return existing;
        }
        AttributeInstance created = supplier.createInstance(this::onAttributeModified, attribute);
        if (created != null) {
            attributes.put(attribute.value(), created);
        }
        return created;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute.value()) != null || supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute.value());
        return instance != null ? instance.getModifier(id) != null : supplier.hasModifier(attribute, id);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute.value());
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute.value());
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }

    public double getModifierValue(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute.value());
        return instance != null ? instance.getModifier(id).amount() : supplier.getModifierValue(attribute, id);
    }

    public void assignAllValues(AttributeMap other) {
        other.attributes.values().forEach(instance -> {
            AttributeInstance mine = getInstance(instance.getAttribute());
            if (mine != null) {
                mine.replaceFrom(instance);
            }
        });
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) {
            list.add(instance.save());
        }
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            // Resolves the id only among the attributes declared in Attributes; the real map looks
            // it up in the attribute registry and logs a warning for an unknown id, which here is
            // skipped with no message.
            Holder<Attribute> attribute = Attributes.byDescriptionId(tag.getString("id"));
            if (attribute != null) {
                AttributeInstance instance = getInstance(attribute);
                if (instance != null) {
                    instance.load(tag);
                }
            }
        }
    }
}
