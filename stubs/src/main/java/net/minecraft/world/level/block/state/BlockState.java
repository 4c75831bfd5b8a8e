// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * A block plus the values of its properties. States are interned by their block, so two equal
 * states are also the same object.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return Block.isInTag(tag, block);
    }

    public boolean is(Holder<Block> holder) {
        return holder.value() == block;
    }

    public boolean isAir() {
        return block.properties().isAir();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>> java.util.Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        return value == null ? java.util.Optional.empty() : java.util.Optional.of(property.getValueClass().cast(value));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.intern(new BlockState(block, changed));
    }

    public <T extends Comparable<T>> BlockState trySetValue(Property<T> property, T value) {
        return hasProperty(property) ? setValue(property, value) : this;
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        java.util.List<T> possible = property.getPossibleValues();
        int index = possible.indexOf(getValue(property));
        return setValue(property, possible.get((index + 1) % possible.size()));
    }

    public boolean hasBlockEntity() {
        return block instanceof net.minecraft.world.level.block.EntityBlock;
    }

    public boolean canBeReplaced() {
        return block.properties().isReplaceable();
    }

    /**
     * Minecraft works out solidity from the block's shape; here any colliding, non-replaceable
     * block counts, and blocksMotion gives the same answer.
     */
    public boolean isSolid() {
        return block.properties().hasCollision() && !block.properties().isReplaceable();
    }

    public boolean blocksMotion() {
        return isSolid();
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollision() && block.properties().isOcclusion();
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollision();
    }

    /**
     * The face, level and position are ignored: every face of a colliding, occluding block counts
     * as sturdy, unlike Minecraft's per-face shape test.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
        return block.properties().hasCollision() && block.properties().isOcclusion();
    }

    /**
     * Only a full cube or empty, where Minecraft uses each block's own shape, such as a slab's
     * half cube.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollision() ? Shapes.block() : Shapes.empty();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isAir() ? Shapes.empty() : Shapes.block();
    }

    /**
     * Always empty, even when WATERLOGGED is true; Minecraft returns water for a waterlogged
     * state.
     */
    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }

    public int getLightEmission() {
        return block.properties().lightEmission(this);
    }

    public RenderShape getRenderShape() {
        return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime();
    }

    @Override
    public String toString() {
        if (values.isEmpty()) {
            return "Block{" + block + "}";
        }
        return "Block{" + block + "}[" + values.entrySet().stream()
                .map(entry -> entry.getKey().getName() + "=" + entry.getValue())
                .collect(Collectors.joining(",")) + "]";
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(block) * 31 + values.hashCode();
    }
}
