// Stand-in for SoloCraft's net.solocraft.init.SololevelingModEntities (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.solocraft.SololevelingMod;
import net.solocraft.entity.*;

/** SoloCraft's entity types, registered under the "sololeveling" namespace. */
public final class SololevelingModEntities {

    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(Registries.ENTITY_TYPE, SololevelingMod.MODID);

    public static final DeferredHolder<EntityType<?>, EntityType<DatapackGateEntity>> DATAPACK_GATE = REGISTRY.register("datapack_gate",
            () -> EntityType.Builder.<DatapackGateEntity>of(DatapackGateEntity::new, MobCategory.MISC).sized(2.5F, 3.5F).build("datapack_gate"));
    public static final DeferredHolder<EntityType<?>, EntityType<Portal1Entity>> PORTAL_1 = REGISTRY.register("portal_1",
            () -> EntityType.Builder.<Portal1Entity>of(Portal1Entity::new, MobCategory.MISC).sized(2.5F, 3.5F).build("portal_1"));
    public static final DeferredHolder<EntityType<?>, EntityType<PortalBeruEntity>> PORTAL_BERU = REGISTRY.register("portal_beru",
            () -> EntityType.Builder.<PortalBeruEntity>of(PortalBeruEntity::new, MobCategory.MISC).sized(2.5F, 3.5F).build("portal_beru"));
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowSoulEntity>> SHADOW_SOUL = REGISTRY.register("shadow_soul",
            () -> EntityType.Builder.<ShadowSoulEntity>of(ShadowSoulEntity::new, MobCategory.MISC).sized(0.6F, 0.6F).build("shadow_soul"));
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowSold1Entity>> SHADOW_SOLD_1 = REGISTRY.register("shadow_sold_1",
            () -> EntityType.Builder.<ShadowSold1Entity>of(ShadowSold1Entity::new, MobCategory.CREATURE).sized(0.6F, 1.95F).build("shadow_sold_1"));
    public static final DeferredHolder<EntityType<?>, EntityType<BeruBossEntity>> BERU_BOSS = REGISTRY.register("beru_boss",
            () -> EntityType.Builder.<BeruBossEntity>of(BeruBossEntity::new, MobCategory.MONSTER).sized(1.2F, 2.8F).build("beru_boss"));
    public static final DeferredHolder<EntityType<?>, EntityType<BeruShadowEntity>> BERU_SHADOW = REGISTRY.register("beru_shadow",
            () -> EntityType.Builder.<BeruShadowEntity>of(BeruShadowEntity::new, MobCategory.CREATURE).sized(1.0F, 2.5F).build("beru_shadow"));
    public static final DeferredHolder<EntityType<?>, EntityType<BeruDeadBodyEntity>> BERU_DEAD_BODY = REGISTRY.register("beru_dead_body",
            () -> EntityType.Builder.<BeruDeadBodyEntity>of(BeruDeadBodyEntity::new, MobCategory.MISC).sized(1.2F, 0.8F).build("beru_dead_body"));
    public static final DeferredHolder<EntityType<?>, EntityType<IgrisDeadBodyEntity>> IGRIS_DEAD_BODY = REGISTRY.register("igris_dead_body",
            () -> EntityType.Builder.<IgrisDeadBodyEntity>of(IgrisDeadBodyEntity::new, MobCategory.MISC).sized(1.0F, 0.8F).build("igris_dead_body"));
    public static final DeferredHolder<EntityType<?>, EntityType<RedAntsEntity>> RED_ANTS = REGISTRY.register("red_ants",
            () -> EntityType.Builder.<RedAntsEntity>of(RedAntsEntity::new, MobCategory.MONSTER).sized(1.0F, 1.2F).build("red_ants"));
    public static final DeferredHolder<EntityType<?>, EntityType<StatueswordEntity>> STATUESWORD = REGISTRY.register("statuesword",
            () -> EntityType.Builder.<StatueswordEntity>of(StatueswordEntity::new, MobCategory.MONSTER).sized(1.0F, 2.6F).build("statuesword"));
    public static final DeferredHolder<EntityType<?>, EntityType<StatueaxeEntity>> STATUEAXE = REGISTRY.register("statueaxe",
            () -> EntityType.Builder.<StatueaxeEntity>of(StatueaxeEntity::new, MobCategory.MONSTER).sized(1.0F, 2.6F).build("statueaxe"));
    public static final DeferredHolder<EntityType<?>, EntityType<StatuehammerEntity>> STATUEHAMMER = REGISTRY.register("statuehammer",
            () -> EntityType.Builder.<StatuehammerEntity>of(StatuehammerEntity::new, MobCategory.MONSTER).sized(1.0F, 2.6F).build("statuehammer"));
    public static final DeferredHolder<EntityType<?>, EntityType<StatueOfGodEntity>> STATUE_OF_GOD = REGISTRY.register("statue_of_god",
            () -> EntityType.Builder.<StatueOfGodEntity>of(StatueOfGodEntity::new, MobCategory.MONSTER).sized(3.0F, 9.0F).build("statue_of_god"));

    /** The entity-type tag minecraft:shadows: the bodies SoloCraft counts as shadows (its data lists them). */
    public static final TagKey<EntityType<?>> SHADOWS = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("shadows"));

    private SololevelingModEntities() {}
}
