// Stand-in for Minecraft's net.minecraft.world.level.Level (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A dimension: its blocks (a sparse map per chunk over a flat floor), block entities, entities and
 * clocks. Everything is plain state; there is no lighting, physics or generation.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public static final int MAX_LEVEL_SIZE = 30_000_000;
    public static final long TICKS_PER_DAY = 24000L;

    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(0.8F, true));

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    protected final LevelData levelData;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    /** Entities in the level by id, in the order they joined. */
    protected final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    @Nullable
    private DamageSources damageSources;

    protected Level(LevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    // --- identity, clocks, settings ---

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Nullable
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public LevelData getLevelData() {
        return levelData;
    }

    public GameRules getGameRules() {
        return levelData.getGameRules();
    }

    public long getGameTime() {
        return levelData.getGameTime();
    }

    public long getDayTime() {
        return levelData.getDayTime();
    }

    /**
     * Judged from the day time alone in this stub, unlike Minecraft, which reads the level's sky
     * darkening and gives false where the dimension has fixed time.
     */
    public boolean isDay() {
        long time = getDayTime() % TICKS_PER_DAY;
        return time < 12_542L || time > 23_460L;
    }

    public boolean isNight() {
        return !isDay();
    }

    public float getTimeOfDay(float partialTick) {
        double fraction = ((getDayTime() % TICKS_PER_DAY) / (double) TICKS_PER_DAY) - 0.25;
        fraction -= Math.floor(fraction);
        double angle = 0.5 - Math.cos(fraction * Math.PI) / 2.0;
        return (float) (fraction * 2.0 + angle) / 3.0F;
    }

    public int getMoonPhase() {
        return (int) (getDayTime() / TICKS_PER_DAY % 8L + 8L) % 8;
    }

    public boolean isRaining() {
        return levelData.isRaining();
    }

    public boolean isThundering() {
        return levelData.isThundering();
    }

    /**
     * Both weather levels jump between 0 and 1 here and ignore partialTick, unlike Minecraft,
     * which blends the previous and current level.
     */
    public float getRainLevel(float partialTick) {
        return isRaining() ? 1.0F : 0.0F;
    }

    public float getThunderLevel(float partialTick) {
        return isThundering() ? 1.0F : 0.0F;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Chunk inhabited time is always 0 and moon brightness always 1 here; Minecraft reads both
        // from the chunk and the moon phase.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 1.0F);
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess);
        }
        return damageSources;
    }

    public BlockPos getSharedSpawnPos() {
        return levelData.getSpawnPos();
    }

    public float getSharedSpawnAngle() {
        return levelData.getSpawnAngle();
    }

    @Override
    public int getSeaLevel() {
        return generator.getSeaLevel();
    }

    /**
     * Build height is fixed at -64 to 319 for every dimension here, unlike Minecraft, which reads
     * it from the dimension type.
     */
    @Override
    public int getMinBuildHeight() {
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    protected ChunkGenerator generator() {
        return generator;
    }

    // --- chunks and blocks ---

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Every chunk counts as present here; Minecraft reports only loaded ones.
     */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    /**
     * Only the height and the horizontal world limit are checked here, not whether the chunk is
     * loaded as in Minecraft.
     */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < MAX_LEVEL_SIZE && Math.abs(pos.getZ()) < MAX_LEVEL_SIZE;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return isLoaded(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        BlockState set = getChunkAt(pos).getSetState(pos);
        return set != null ? set : generator.getFloorState(pos.getY(), getMinBuildHeight());
    }

    /**
     * The flags are ignored here, so no neighbour updates, shape updates or client sync happen,
     * unlike Minecraft, which acts on each flag bit.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        BlockPos key = pos.immutable();
        chunk.setStates().put(key.asLong(), state);
        if (old.getBlock() != state.getBlock()) {
            BlockEntity previous = chunk.getBlockEntities().remove(key);
            if (previous != null) {
                previous.setRemoved();
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(key, state);
                if (created != null) {
                    created.setLevel(this);
                    chunk.getBlockEntities().put(key, created);
                }
            }
        } else {
            BlockEntity existing = chunk.getBlockEntities().get(key);
            if (existing != null) {
                existing.setBlockState(state);
            }
        }
        chunk.setUnsaved(true);
        onBlockStateChange(key, old, state);
        return true;
    }

    /** Called after a block changed (the server level keeps its points of interest up to date here). */
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return setBlock(pos, state, flags);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always air in this stub, with isMoving ignored; Minecraft puts the block's fluid in its
        // place, so a waterlogged block leaves water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        if (getBlockState(pos).isAir()) {
            return false;
        }
        // dropBlock and entity are ignored here: nothing drops, no break effect plays, and no
        // fluid is left behind as it would be in Minecraft.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        getChunkAt(blockEntity.getBlockPos()).getBlockEntities().put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = getChunkAt(pos).getBlockEntities().remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Read down the column from the build limit, so the cost does not grow with the blocks
        // set in the chunk (a chunk the mod fills holds tens of thousands).
        int top = getMaxBuildHeight();
        while (top > getMinBuildHeight() && !type.isOpaque().test(getBlockState(new BlockPos(x, top - 1, z)))) {
            top--;
        }
        return top;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position is the same plains biome in this stub.
        return PLAINS;
    }

    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length < 1.0E-7) {
            return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        }
        // Sampled every 0.05 blocks against whole cells, ignoring the fluid mode and the entity,
        // unlike Minecraft, which walks each block the ray crosses and tests its shape.
        int steps = (int) Math.ceil(length / 0.05);
        BlockPos previous = BlockPos.containing(from);
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(point);
            BlockState state = getBlockState(pos);
            boolean stops = context.block() == ClipContext.Block.COLLIDER ? state.blocksMotion() : !state.isAir();
            if (stops) {
                Direction face = faceBetween(previous, pos, delta);
                return new BlockHitResult(point, face, pos, i == 0);
            }
            previous = pos;
        }
        Vec3 direction = delta.normalize();
        return BlockHitResult.miss(to, Direction.getNearest(direction.x, direction.y, direction.z), BlockPos.containing(to));
    }

    private static Direction faceBetween(BlockPos previous, BlockPos pos, Vec3 delta) {
        int dx = previous.getX() - pos.getX();
        int dy = previous.getY() - pos.getY();
        int dz = previous.getZ() - pos.getZ();
        if (dx != 0 || dy != 0 || dz != 0) {
            return Direction.getNearest(dx, dy, dz);
        }
        return Direction.getNearest(-delta.x, -delta.y, -delta.z);
    }

    // --- entities ---

    /** The entities currently in the level (removed ones excluded). */
    public Iterable<Entity> getAllEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (!entity.isRemoved()) {
                live.add(entity);
            }
        }
        return live;
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && filter.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter,
            List<? super T> output) {
        getEntities(test, box, filter, output, Integer.MAX_VALUE);
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter,
            List<? super T> output, int limit) {
        for (Entity entity : getAllEntities()) {
            if (output.size() >= limit) {
                return;
            }
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && filter.test(cast)) {
                output.add(cast);
            }
        }
    }

    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.ceil(box.maxX) - 1;
        int maxY = (int) Math.ceil(box.maxY) - 1;
        int maxZ = (int) Math.ceil(box.maxZ) - 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Any block that blocks motion fills its whole cell here, and entities and the
                    // world border are never checked, unlike Minecraft's shape-based test.
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /** Whether {@code entity}'s box is free (added by helper C; real CollisionGetter method). */
    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean isUnobstructed(Entity entity) {
        // Always true in this stub; Minecraft checks the entity's box against other entities.
        return true;
    }

    // --- effects heard or seen by clients (the server level sends them; the base does nothing) ---

    @Override
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        playSeededSound(except, x, y, z, Holder.direct(sound), source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch) {
        playSeededSound(except, x, y, z, sound, source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
    }

    public void playSeededSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        addParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        addParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    /**
     * A plain explosion: living entities within twice the radius take damage falling off with
     * distance; blocks are left alone unless the interaction asks for block damage.
     */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        return explode(source, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, double x, double y, double z,
            float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, interaction);
        if (!isClientSide) {
            DamageSource damage = damageSource != null ? damageSource : damageSources().explosion(source, source);
            double reach = radius * 2.0;
            AABB box = new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
            for (LivingEntity living : getEntitiesOfClass(LivingEntity.class, box)) {
                // Exposure counts as 1 and no knockback is given here; Minecraft scales damage by
                // how much of the entity the blast reaches.
                double distance = Math.sqrt(living.distanceToSqr(x, y, z)) / reach;
                if (distance <= 1.0) {
                    double impact = 1.0 - distance;
                    living.hurt(damage, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
                }
            }
            if (interaction != ExplosionInteraction.NONE) {
                // Blocks under resistance 100 go in a plain sphere and drop nothing; fire and
                // mobGriefing are ignored, unlike Minecraft's rays that each block's resistance
                // weakens.
                int r = (int) Math.ceil(radius);
                BlockPos centre = BlockPos.containing(x, y, z);
                for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
                    if (pos.distSqr(centre) <= radius * radius && getBlockState(pos).getBlock().getExplosionResistance() < 100.0F) {
                        removeBlock(pos.immutable(), false);
                    }
                }
            }
        }
        return explosion;
    }

    @Override
    public void close() {
    }

    /** Unused by the stand-in beyond holding the kind of explosion asked for. */
    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }
}
