// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks the mod names, registered under minecraft ids. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().noCollission().replaceable().strength(0.0F, 0.0F)));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F).lightLevel(state -> 5)));
    public static final Block ANDESITE = register("andesite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BARREL = register("barrel", new BarrelBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(-1.0F, 3600000.8F)));
    public static final Block BASALT = register("basalt", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BEACON = register("beacon", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).lightLevel(state -> 15)));
    public static final Block BELL = register("bell", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block BLACKSTONE = register("blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * Slabs, walls and the bell are plain blocks here with only a default state and no state
     * properties, unlike Minecraft's SlabBlock, WallBlock and BellBlock, which carry type,
     * connection, facing or waterlogged properties.
     */
    public static final Block BLACKSTONE_SLAB = register("blackstone_slab", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block BONE_BLOCK = register("bone_block", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BROWN_WOOL = register("brown_wool", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F).lightLevel(state -> state.getValue(CampfireBlock.LIT) ? 15 : 0)));
    public static final Block CAULDRON = register("cauldron", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLED_DEEPSLATE_WALL = register("cobbled_deepslate_wall", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block COBWEB = register("cobweb", new Block(BlockBehaviour.Properties.of().noCollission().strength(1.5F, 6.0F)));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRACKED_NETHER_BRICKS = register("cracked_nether_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F).lightLevel(state -> 10)));
    public static final Block CUT_SANDSTONE = register("cut_sandstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEAD_BUSH = register("dead_bush", new Block(BlockBehaviour.Properties.of().noCollission().replaceable().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * Dirt gets the 1.5 hardness and 6.0 resistance that most blocks here share, while Minecraft
     * gives dirt 0.5 for both. Minecraft likewise gives sand 0.5, glass and glowstone 0.3 and wool
     * 0.8, so resistance and hardness checks here can differ from the game.
     */
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block GLOWSTONE = register("glowstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).lightLevel(state -> 15)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRAVEL = register("gravel", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block GREEN_STAINED_GLASS = register("green_stained_glass", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block GRINDSTONE = register("grindstone", new GrindstoneBlock(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block HAY_BLOCK = register("hay_block", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * The ladder is set noCollission here, whereas Minecraft's ladder keeps a collision shape and
     * is only noOcclusion.
     */
    public static final Block LADDER = register("ladder", new LadderBlock(BlockBehaviour.Properties.of().noCollission().strength(1.5F, 6.0F)));
    public static final Block LANTERN = register("lantern", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F).lightLevel(state -> 15)));
    public static final Block LARGE_AMETHYST_BUD = register("large_amethyst_bud", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F).lightLevel(state -> 4)));
    public static final Block LECTERN = register("lectern", new LecternBlock(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block LIGHT = register("light", new LightBlock(BlockBehaviour.Properties.of().noCollission().replaceable().strength(-1.0F, 3600000.8F).lightLevel(state -> state.getValue(LightBlock.LEVEL))));
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block LIGHT_GRAY_CARPET = register("light_gray_carpet", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).lightLevel(state -> 3)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICK_SLAB = register("mossy_stone_brick_slab", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block NETHERRACK = register("netherrack", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block NETHER_BRICKS = register("nether_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * Fences and fence gates have no state properties here, whereas Minecraft's FenceBlock and
     * FenceGateBlock track connections, facing and open state.
     */
    public static final Block OAK_FENCE = register("oak_fence", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BASALT = register("polished_basalt", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICK_SLAB = register("polished_blackstone_brick_slab", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_SLAB = register("polished_blackstone_slab", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_WALL = register("polished_blackstone_wall", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_DIORITE = register("polished_diorite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_DIORITE_SLAB = register("polished_diorite_slab", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block POTTED_POPPY = register("potted_poppy", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block PURPLE_STAINED_GLASS = register("purple_stained_glass", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block PURPUR_BLOCK = register("purpur_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block PURPUR_PILLAR = register("purpur_pillar", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_BED = register("red_bed", new BedBlock(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block RED_CARPET = register("red_carpet", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_NETHER_BRICK_SLAB = register("red_nether_brick_slab", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block RED_STAINED_GLASS = register("red_stained_glass", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SANDSTONE = register("sandstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F).lightLevel(state -> 15)));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).lightLevel(state -> 15)));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new SkullBlock(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_QUARTZ_SLAB = register("smooth_quartz_slab", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F).lightLevel(state -> state.getValue(CampfireBlock.LIT) ? 10 : 0)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F).lightLevel(state -> 10)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block TARGET = register("target", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block TUFF = register("tuff", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block WAXED_OXIDIZED_COPPER = register("waxed_oxidized_copper", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block WHITE_STAINED_GLASS = register("white_stained_glass", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    public static final Block WHITE_WOOL = register("white_wool", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block YELLOW_STAINED_GLASS = register("yellow_stained_glass", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(1.5F, 6.0F)));
    /**
     * Water and lava are plain blocks here with no level property, whereas Minecraft uses
     * LiquidBlock with a LEVEL state and fluid behaviour.
     */
    public static final Block WATER = register("water", new Block(BlockBehaviour.Properties.of().noCollission().replaceable().strength(1.5F, 6.0F)));
    public static final Block LAVA = register("lava", new Block(BlockBehaviour.Properties.of().noCollission().replaceable().strength(1.5F, 6.0F).lightLevel(state -> 15)));
    /**
     * Bedrock is marked noOcclusion here, which Minecraft's bedrock is not.
     */
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(-1.0F, 3600000.0F)));
    public static final Block TORCH = register("torch", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.0F, 0.0F).lightLevel(state -> 14)));
    public static final Block VOID_AIR = register("void_air", new Block(BlockBehaviour.Properties.of().air().noCollission().replaceable()));
    public static final Block ANVIL = register("anvil", new Block(BlockBehaviour.Properties.of().noOcclusion().strength(5.0F, 1200.0F)));

    static {
        // Each tag gets only the one block named here. In Minecraft the cauldrons tag also holds
        // the water, lava and powder snow cauldrons, and the anvil tag also holds the chipped and
        // damaged anvils.
        Block.bindTag(BlockTags.CAULDRONS, CAULDRON);
        Block.bindTag(BlockTags.ANVIL, ANVIL);
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
