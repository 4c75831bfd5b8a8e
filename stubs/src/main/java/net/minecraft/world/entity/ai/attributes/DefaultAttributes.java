// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * The attribute suppliers of living entity types: the vanilla types the stand-in knows, then
 * those mods gave through NeoForge's EntityAttributeCreationEvent (read from CommonHooks).
 */
public final class DefaultAttributes {

    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    private static synchronized void ensureVanilla() {
        if (!SUPPLIERS.isEmpty()) {
            return;
        }
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        SUPPLIERS.put(EntityType.ZOMBIE, Monster.createMonsterAttributes()
                .add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23F)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0).build());
        SUPPLIERS.put(EntityType.PIG, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25).build());
        SUPPLIERS.put(EntityType.CHICKEN, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25).build());
        SUPPLIERS.put(EntityType.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build());
        SUPPLIERS.put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
    }

    public static synchronized AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        ensureVanilla();
        AttributeSupplier supplier = net.neoforged.neoforge.common.CommonHooks.getAttributesView().get(type);
        if (supplier == null) {
            supplier = SUPPLIERS.get(type);
        }
        if (supplier == null) {
            // The real game refuses such an entity; here it gets the plain living attributes.
            return LivingEntity.createLivingAttributes().build();
        }
        return supplier;
    }

    public static synchronized boolean hasSupplier(EntityType<?> type) {
        ensureVanilla();
        return SUPPLIERS.containsKey(type)
                || net.neoforged.neoforge.common.CommonHooks.getAttributesView().containsKey(type);
    }
}
