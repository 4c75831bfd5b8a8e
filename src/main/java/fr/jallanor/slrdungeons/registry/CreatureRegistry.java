package fr.jallanor.slrdungeons.registry;

import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.world.shrine.ShrineCoreEntity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The single source of truth for every dungeon creature.
 *
 * <p>Each {@link CreatureDefinition} creates the EntityType backing its id, through
 * one type for ordinary mobs and another for bosses. The entities carry
 * no per-creature code.
 *
 * <p>Declare before {@link #register(IEventBus)} runs.
 * {@link #define(CreatureDefinition)} fails when called after registration
 * instead of losing the mob silently.
 */
public final class CreatureRegistry {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "slrdungeons");

    /**
     * Insertion order matters, because fallbackDefinition() takes the first creature declared.
     */
    private static final Map<String, CreatureDefinition> DEFINITIONS = new LinkedHashMap<>();
    private static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<?>>> HOLDERS = new LinkedHashMap<>();
    /**
     * Reverse lookups already resolved, keyed by the registered EntityType instance,
     * so that {@link #require(EntityType)} never walks the registries
     * twice for the same type.
     */
    private static final Map<EntityType<?>, CreatureDefinition> BY_TYPE = new ConcurrentHashMap<>();

    /**
     * The shadow creature, which no dungeon declares; its attributes come from
     * {@link #fallbackDefinition()}.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DungeonShadowEntity>> SHADOW_TYPE =
            ENTITY_TYPES.register("dungeon_shadow",
                    () -> EntityType.Builder.of(DungeonShadowEntity::new, MobCategory.CREATURE)
                            .sized(0.9F, 2.0F)
                            .clientTrackingRange(10)
                            .build("dungeon_shadow"));

    /** The Shrine's core: an entity outside the monster category. */
    public static final DeferredHolder<EntityType<?>, EntityType<ShrineCoreEntity>> SHRINE_CORE =
            ENTITY_TYPES.register("shrine_core",
                    () -> EntityType.Builder.of(ShrineCoreEntity::new, MobCategory.MISC)
                            .sized(0.9F, 1.0F)
                            .clientTrackingRange(10)
                            .updateInterval(20)
                            .fireImmune()
                            .build("shrine_core"));

    /**
     * Once {@link #register(IEventBus)} has run, the EntityTypes already exist,
     * so a definition added afterwards could never be attached to one.
     * Refusing at declaration makes the mistake visible where it is made.
     */
    private static boolean frozen;

    private CreatureRegistry() {}

    /**
     * Declares a creature and creates its EntityType.
     *
     * @throws IllegalStateException if the registry is already frozen or the id is taken.
     */
    public static CreatureDefinition define(CreatureDefinition definition) {
        // The frozen check runs before anything is stored, so a late declaration leaves both maps
        // untouched.
        if (frozen) {
            throw new IllegalStateException("Creature '" + definition.id()
                    + "' was declared after registration closed. "
                    + "Declare it from ModContent.bootstrap().");
        }
        // On a duplicate, the first definition stays and no second EntityType is registered.
        CreatureDefinition previous = DEFINITIONS.putIfAbsent(definition.id(), definition);
        if (previous != null) {
            throw new IllegalStateException("Duplicate creature id '" + definition.id()
                    + "' (already declared by dungeon '" + previous.dungeonId() + "')");
        }
        // Bosses differ from mobs in being fire immune and tracked from 16 chunks instead of 10.
        // Eye height is 85% of height for both, so a creature 2.0 high has its eyes at 1.7.
        if (definition.isBoss()) {
            HOLDERS.put(definition.id(), ENTITY_TYPES.register(definition.id(),
                    () -> EntityType.Builder.of(DungeonBossEntity::new, MobCategory.MONSTER)
                            .sized(definition.width(), definition.height())
                            .eyeHeight(definition.height() * 0.85F)
                            .clientTrackingRange(16)
                            .fireImmune()
                            .build(definition.id())));
        } else {
            HOLDERS.put(definition.id(), ENTITY_TYPES.register(definition.id(),
                    () -> EntityType.Builder.of(DungeonMobEntity::new, MobCategory.MONSTER)
                            .sized(definition.width(), definition.height())
                            .eyeHeight(definition.height() * 0.85F)
                            .clientTrackingRange(10)
                            .build(definition.id())));
        }
        return definition;
    }

    /**
     * Stops at the first definition that throws, and those declared before it stay declared.
     */
    public static void defineAll(CreatureDefinition... definitions) {
        for (CreatureDefinition definition : definitions) define(definition);
    }

    public static Optional<CreatureDefinition> find(String id) {
        return Optional.ofNullable(DEFINITIONS.get(id));
    }

    public static Collection<CreatureDefinition> all() {
        // Returns a snapshot, so callers cannot alter the registry through it.
        return List.copyOf(DEFINITIONS.values());
    }

    public static List<String> ids() {
        return List.copyOf(DEFINITIONS.keySet());
    }

    /**
     * The EntityType declared for a creature id, or null when no creature has that id.
     */
    public static EntityType<?> type(String id) {
        DeferredHolder<EntityType<?>, ? extends EntityType<?>> holder = HOLDERS.get(id);
        // The holder resolves only once entity types have been registered, so this should not be
        // called earlier.
        return holder == null ? null : holder.get();
    }

    /**
     * A supplier of the creature's EntityType, typed as a mob type.
     */
    public static Supplier<EntityType<? extends Mob>> mobType(String id) {
        // The lookup runs when the supplier is called, not when it is made, so it can be created
        // before registration. An unknown id supplies null.
        return () -> (EntityType<? extends Mob>) type(id);
    }

    /**
     * The definition behind a dungeon entity, resolved from its registered type.
     *
     * @throws IllegalStateException if the type maps to no definition.
     */
    public static CreatureDefinition require(EntityType<?> type) {
        CreatureDefinition cached = BY_TYPE.get(type);
        if (cached != null) {
            return cached;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Only the registry path is compared, because define() registers each type under its
        // creature id as the path.
        CreatureDefinition definition = key == null ? null : DEFINITIONS.get(key.getPath());
        if (definition == null) {
            throw new IllegalStateException("No creature definition registered for entity type "
                    + key + ". Every entity built by DungeonMobEntity must have one.");
        }
        // Only successful lookups are cached, so an unknown type throws on every call.
        BY_TYPE.put(type, definition);
        return definition;
    }

    public static void onAttributeCreation(EntityAttributeCreationEvent event) {
        for (CreatureDefinition definition : DEFINITIONS.values()) {
            EntityType<?> type = type(definition.id());
            if (type == null) {
                continue;
            }
            // The raw cast is needed because the event takes an EntityType of a LivingEntity.
            event.put((EntityType) type, DungeonMobEntity.attributes(definition).build());
        }
        // This throws when no creature has been declared, because the shadow needs a definition to
        // borrow from.
        event.put(SHADOW_TYPE.get(), DungeonMobEntity.attributes(fallbackDefinition()).build());
        // The count excludes the shadow.
        SlrLog.info("Registered attributes for {} creature(s).", DEFINITIONS.size());
    }

    /**
     * The first declared creature, whose tuning the shadow borrows.
     */
    public static CreatureDefinition fallbackDefinition() {
        // next() throws NoSuchElementException when no creature has been declared.
        return DEFINITIONS.values().iterator().next();
    }

    public static void register(IEventBus modEventBus) {
        // Freezing comes first, so any define() from here on fails. Nothing ever unfreezes the
        // registry.
        frozen = true;
        ENTITY_TYPES.register(modEventBus);
        modEventBus.addListener(CreatureRegistry::onAttributeCreation);
    }
}
