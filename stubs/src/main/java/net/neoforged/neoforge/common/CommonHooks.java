// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks (not served by any registry): only the attribute
// view. ModLoader fills it from EntityAttributeCreationEvent; DefaultAttributes should consult it.
package net.neoforged.neoforge.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public final class CommonHooks {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_ATTRIBUTES = new LinkedHashMap<>();

    private CommonHooks() {
    }

    /** The default attributes mods gave their entity types (read-only). */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributesView() {
        return Collections.unmodifiableMap(FORGE_ATTRIBUTES);
    }

    /** Stand-in only: the live map EntityAttributeCreationEvent fills. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributesForCreation() {
        return FORGE_ATTRIBUTES;
    }
}
