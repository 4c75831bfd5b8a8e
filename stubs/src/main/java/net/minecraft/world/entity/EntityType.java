// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/**
 * A kind of entity: how to make one, its size and category. Vanilla types the stand-in knows are
 * listed here by id; others (the mod's) are looked up in {@code BuiltInRegistries.ENTITY_TYPE}.
 */
public class EntityType<T extends Entity> {

    private static final Map<ResourceLocation, EntityType<?>> VANILLA = new LinkedHashMap<>();
    private static final Map<EntityType<?>, ResourceLocation> VANILLA_KEYS = new HashMap<>();
    private static final Map<ResourceLocation, Set<ResourceLocation>> TYPE_TAGS = new HashMap<>();

    /**
     * Each registration here keeps the builder defaults of tracking range 5 and update interval 3.
     * The game sets its own values for many of these types, such as items and arrows.
     */
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F));
    public static final EntityType<Arrow> ARROW = register("arrow",
            Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display",
            Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Chicken> CHICKEN = register("chicken",
            Builder.<Chicken>of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F).eyeHeight(0.644F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Interaction> INTERACTION = register("interaction",
            Builder.<Interaction>of(Interaction::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display",
            Builder.<Display.ItemDisplay>of(Display.ItemDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Marker> MARKER = register("marker",
            Builder.<Marker>of(Marker::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Pig> PIG = register("pig",
            Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display",
            Builder.<Display.TextDisplay>of(Display.TextDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Villager> VILLAGER = register("villager",
            Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).noSave().noSummon().sized(0.6F, 1.8F).eyeHeight(1.62F));

    static {
        // Tag contents are fixed here: undead and zombies hold only zombie, and arrows holds only
        // arrow. The game fills these tags from data packs with more types.
        TYPE_TAGS.put(ResourceLocation.withDefaultNamespace("undead"), Set.of(ResourceLocation.withDefaultNamespace("zombie")));
        TYPE_TAGS.put(ResourceLocation.withDefaultNamespace("arrows"), Set.of(ResourceLocation.withDefaultNamespace("arrow")));
        TYPE_TAGS.put(ResourceLocation.withDefaultNamespace("zombies"), Set.of(ResourceLocation.withDefaultNamespace("zombie")));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final boolean canSpawnFarFromPlayer;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final EntityDimensions dimensions;
    private final String builtId;
    @Nullable
    private String descriptionId;
    @Nullable
    private Component description;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon,
            boolean fireImmune, boolean canSpawnFarFromPlayer, EntityDimensions dimensions, int clientTrackingRange,
            int updateInterval, String builtId) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.canSpawnFarFromPlayer = canSpawnFarFromPlayer;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.builtId = builtId;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        EntityType<T> type = builder.build(name);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        VANILLA.put(id, type);
        VANILLA_KEYS.put(type, id);
        // Vanilla types sit in the built-in registry too, as in the game (mods look them up there).
        net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
        return type;
    }

    /** The registry id of {@code type}: vanilla ones from the stand-in's table, others from the registry. */
    @Nullable
    public static ResourceLocation getKey(EntityType<?> type) {
        ResourceLocation vanilla = VANILLA_KEYS.get(type);
        if (vanilla != null) {
            return vanilla;
        }
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String key) {
        ResourceLocation id = ResourceLocation.tryParse(key);
        if (id == null) {
            return Optional.empty();
        }
        EntityType<?> vanilla = VANILLA.get(id);
        if (vanilla != null) {
            return Optional.of(vanilla);
        }
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id);
    }

    /** Every vanilla type the stand-in knows, by id. */
    public static Map<ResourceLocation, EntityType<?>> vanillaTypes() {
        return java.util.Collections.unmodifiableMap(VANILLA);
    }

    /** Makes an entity from a saved tag (its "id" names the type), or empty. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString(Entity.ID_TAG)).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        return create(tag, level).map(onLoaded).map(entity -> {
            if (tag.contains(Entity.PASSENGERS_TAG, Tag.TAG_LIST)) {
                ListTag passengers = tag.getList(Entity.PASSENGERS_TAG, Tag.TAG_COMPOUND);
                for (int i = 0; i < passengers.size(); i++) {
                    Entity passenger = loadEntityRecursive(passengers.getCompound(i), level, onLoaded);
                    if (passenger != null) {
                        passenger.startRiding(entity, true);
                    }
                }
            }
            return entity;
        }).orElse(null);
    }

    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }

    /** Makes an entity of this type at {@code pos}; mobs get finalizeSpawn (and FinalizeSpawnEvent). */
    @Nullable
    public T create(ServerLevel level, @Nullable Consumer<T> configure, BlockPos pos, MobSpawnType spawnType,
            boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T entity = create(level);
        if (entity == null) {
            return null;
        }
        // With shouldOffsetY the entity is always raised by exactly one block, and
        // shouldOffsetYMore is ignored. The game instead measures the offset from the block
        // collisions at the spawn position.
        double offset = shouldOffsetY ? 1.0 : 0.0;
        entity.moveTo(pos.getX() + 0.5, pos.getY() + offset, pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, level,
                    level.getCurrentDifficultyAt(mob.blockPosition()), spawnType, null);
        }
        if (configure != null) {
            configure.accept(entity);
        }
        return entity;
    }

    @Nullable
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        return spawn(level, (Consumer<T>) null, pos, spawnType, false, false);
    }

    @Nullable
    public T spawn(ServerLevel level, @Nullable Consumer<T> configure, BlockPos pos, MobSpawnType spawnType,
            boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T entity = create(level, configure, pos, spawnType, shouldOffsetY, shouldOffsetYMore);
        if (entity != null) {
            level.addFreshEntity(entity);
        }
        return entity;
    }

    public boolean canSerialize() {
        return serialize;
    }

    public boolean canSummon() {
        return summon;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public boolean canSpawnFarFromPlayer() {
        return canSpawnFarFromPlayer;
    }

    public MobCategory getCategory() {
        return category;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            // A type with no registry key falls back to the id passed to build, under the
            // minecraft namespace. The game builds this string from the registry key alone.
            descriptionId = key == null ? "entity.minecraft." + builtId
                    : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        if (description == null) {
            description = Component.translatable(getDescriptionId());
        }
        return description;
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    public String toShortString() {
        int dot = getDescriptionId().lastIndexOf('.');
        return dot == -1 ? getDescriptionId() : getDescriptionId().substring(dot + 1);
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    /** Whether this type is in the entity-type tag (the stand-in knows a few vanilla ones). */
    public boolean is(TagKey<EntityType<?>> tag) {
        ResourceLocation key = getKey(this);
        // The fixed table is checked before the registry holder. The game asks only the type's
        // built-in registry holder, whose tags come from loaded data.
        Set<ResourceLocation> members = TYPE_TAGS.get(tag.location());
        if (key != null && members != null && members.contains(key)) {
            return true;
        }
        // Tags bound in the registry (mods' types).
        return key != null && BuiltInRegistries.ENTITY_TYPE.getHolder(key).map(holder -> holder.is(tag)).orElse(false);
    }

    /** Makes an entity of a given type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    /** Collects the settings of an entity type. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private boolean canSpawnFarFromPlayer;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean eyeHeightSet;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
            this.canSpawnFarFromPlayer = category == MobCategory.CREATURE || category == MobCategory.MISC;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            EntityDimensions sized = EntityDimensions.scalable(width, height);
            dimensions = eyeHeightSet ? sized.withEyeHeight(dimensions.eyeHeight()) : sized;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            eyeHeightSet = true;
            return this;
        }

        public Builder<T> noSummon() {
            summon = false;
            return this;
        }

        public Builder<T> noSave() {
            serialize = false;
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        public Builder<T> canSpawnFarFromPlayer() {
            canSpawnFarFromPlayer = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            updateInterval = interval;
            return this;
        }

        /**
         * The offset is ignored here. The game's builder stores it as the vehicle attachment point
         * of the type's dimensions.
         */
        public Builder<T> ridingOffset(float offset) {
            return this;
        }

        /**
         * Ignored here. The game's builder turns these heights into passenger attachment points.
         */
        public Builder<T> passengerAttachments(float... attachments) {
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, canSpawnFarFromPlayer,
                    dimensions, clientTrackingRange, updateInterval, id);
        }
    }
}
