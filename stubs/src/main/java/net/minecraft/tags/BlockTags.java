// Stand-in for Minecraft's net.minecraft.tags.BlockTags (not served by any registry): only what slrdungeons calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Tag names of the BLOCK registry. */
public final class BlockTags {
    /**
     * This stub names only these block tags, while Minecraft's BlockTags declares many more; which
     * blocks belong to a tag comes from data files, not from this class.
     */
    public static final TagKey<Block> ANVIL = create("anvil");
    public static final TagKey<Block> CAULDRONS = create("cauldrons");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> WOOL = create("wool");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> SIGNS = create("signs");
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> REPLACEABLE = create("replaceable");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> SHULKER_BOXES = create("shulker_boxes");
    public static final TagKey<Block> WITHER_IMMUNE = create("wither_immune");
    public static final TagKey<Block> DRAGON_IMMUNE = create("dragon_immune");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
