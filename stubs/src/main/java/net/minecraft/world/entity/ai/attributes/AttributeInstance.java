// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * One attribute of one entity: a base value and the modifiers on it. The value is
 * {@code (base + sum(ADD_VALUE)) * (1 + sum(ADD_MULTIPLIED_BASE)) * product(1 + ADD_MULTIPLIED_TOTAL)},
 * then sanitized by the attribute (clamped for ranged ones).
 */
public class AttributeInstance {

    private final Holder<Attribute> attribute;
    private final Map<AttributeModifier.Operation, Map<ResourceLocation, AttributeModifier>> modifiersByOperation =
            new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<ResourceLocation, AttributeModifier> modifierById = new LinkedHashMap<>();
    private final Map<ResourceLocation, AttributeModifier> permanentModifiers = new HashMap<>();
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    protected void setDirty() {
        dirty = true;
        onDirty.accept(this);
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        if (value != baseValue) {
            baseValue = value;
            setDirty();
        }
    }

    Map<ResourceLocation, AttributeModifier> getModifiers(AttributeModifier.Operation operation) {
        return modifiersByOperation.computeIfAbsent(operation, op -> new LinkedHashMap<>());
    }

    public Set<AttributeModifier> getModifiers() {
        return new LinkedHashSet<>(modifierById.values());
    }

    public Set<AttributeModifier> getPermanentModifiers() {
        return new LinkedHashSet<>(permanentModifiers.values());
    }

    @Nullable
    public AttributeModifier getModifier(ResourceLocation id) {
        return modifierById.get(id);
    }

    public boolean hasModifier(ResourceLocation id) {
        return modifierById.containsKey(id);
    }

    private void addModifier(AttributeModifier modifier) {
        AttributeModifier old = modifierById.putIfAbsent(modifier.id(), modifier);
        if (old != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        getModifiers(modifier.operation()).put(modifier.id(), modifier);
        setDirty();
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        AttributeModifier old = modifierById.put(modifier.id(), modifier);
        if (modifier != old) {
            if (old != null) {
                getModifiers(old.operation()).remove(old.id());
            }
            getModifiers(modifier.operation()).put(modifier.id(), modifier);
            setDirty();
        }
    }

    public void addTransientModifier(AttributeModifier modifier) {
        addModifier(modifier);
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
        addModifier(modifier);
        permanentModifiers.put(modifier.id(), modifier);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addModifier(modifier);
        permanentModifiers.put(modifier.id(), modifier);
    }

    public void removeModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
    }

    public boolean removeModifier(ResourceLocation id) {
        AttributeModifier modifier = modifierById.remove(id);
        if (modifier == null) {
            return false;
        }
        getModifiers(modifier.operation()).remove(id);
        permanentModifiers.remove(id);
        setDirty();
        return true;
    }

    public void removeModifiers() {
        for (AttributeModifier modifier : getModifiers()) {
            removeModifier(modifier.id());
        }
    }

    public double getValue() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    private double calculateValue() {
        double base = getBaseValue();
        for (AttributeModifier modifier : getModifiers(AttributeModifier.Operation.ADD_VALUE).values()) {
            base += modifier.amount();
        }
        double result = base;
        for (AttributeModifier modifier : getModifiers(AttributeModifier.Operation.ADD_MULTIPLIED_BASE).values()) {
            result += base * modifier.amount();
        }
        for (AttributeModifier modifier : getModifiers(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL).values()) {
            result *= 1.0 + modifier.amount();
        }
        return attribute.value().sanitizeValue(result);
    }

    /** Copies base value and permanent modifiers from {@code other}. */
    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifierById.clear();
        modifiersByOperation.clear();
        permanentModifiers.clear();
        for (AttributeModifier modifier : other.getModifiers()) {
            addModifier(modifier);
        }
        permanentModifiers.putAll(other.permanentModifiers);
        setDirty();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Writes the attribute's description id (such as attribute.name.generic.armor) under "id",
        // where the real class writes the registry id; Attributes.byDescriptionId here accepts
        // either form when the tag is read back.
        tag.putString("id", attribute.value().getDescriptionId());
        tag.putDouble("base", baseValue);
        if (!permanentModifiers.isEmpty()) {
            ListTag list = new ListTag();
            for (AttributeModifier modifier : permanentModifiers.values()) {
                list.add(modifier.save());
            }
            tag.put("modifiers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        if (tag.contains("modifiers", Tag.TAG_LIST)) {
            ListTag list = tag.getList("modifiers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                AttributeModifier modifier = AttributeModifier.load(list.getCompound(i));
                // A saved modifier whose id is already on this instance is skipped, so the one
                // already present is kept; the real load overwrites it with the saved one.
                if (!modifierById.containsKey(modifier.id())) {
                    addPermanentModifier(modifier);
                }
            }
        }
        setDirty();
    }

    Collection<AttributeModifier> modifiersView() {
        return modifierById.values();
    }
}
