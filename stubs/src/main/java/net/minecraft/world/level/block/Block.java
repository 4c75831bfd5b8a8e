// Stand-in for Minecraft's net.minecraft.world.level.block.Block (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/** A block kind: its properties, the states it can take and its default state. */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    /** Stand-in tag membership: which blocks each block tag holds. */
    private static final Map<TagKey<Block>, Set<Block>> TAGGED = new HashMap<>();

    private final List<Property<?>> stateProperties;
    private final Map<BlockState, BlockState> interned = new HashMap<>();
    private BlockState defaultState;
    @Nullable
    private String descriptionId;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateProperties = builder.properties();
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : stateProperties) {
            values.put(property, property.getPossibleValues().get(0));
        }
        this.defaultState = intern(new BlockState(this, values));
    }

    /** Subclasses add their state properties here. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = intern(state);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public List<Property<?>> getStateProperties() {
        return stateProperties;
    }

    /** Keeps one object per distinct state, so states can be compared with ==. */
    public BlockState intern(BlockState state) {
        return interned.computeIfAbsent(state, key -> key);
    }

    public static void bindTag(TagKey<Block> tag, Block block) {
        TAGGED.computeIfAbsent(tag, key -> new HashSet<>()).add(block);
    }

    /**
     * Membership comes only from bindTag calls, whereas Minecraft reads tags from loaded data; a
     * tag that was never bound holds no block and gives false.
     */
    public static boolean isInTag(TagKey<Block> tag, Block block) {
        Set<Block> blocks = TAGGED.get(tag);
        return blocks != null && blocks.contains(block);
    }

    /**
     * Returns the block's registry id, so every state of one block gives the same number, while
     * Minecraft numbers each state separately through its state registry; both give 0 for null.
     */
    public static int getId(@Nullable BlockState state) {
        return state == null ? 0 : BuiltInRegistries.BLOCK.getId(state.getBlock());
    }

    public static Block byItem(@Nullable Item item) {
        if (item instanceof net.minecraft.world.item.BlockItem blockItem) {
            return blockItem.getBlock();
        }
        return Blocks.AIR;
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
            descriptionId = id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    public float getExplosionResistance() {
        return properties.explosionResistance();
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

}
