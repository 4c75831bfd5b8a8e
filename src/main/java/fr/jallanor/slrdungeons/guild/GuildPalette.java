/*
 * Turns a chat colour into the eight block states of a guild lodge, in the record's order: wall,
 * trim, floor, roof, glass, slab, path and lamp. Colours are paired into five families, each with
 * its own fixed set, and any other colour falls through to a stone-brick default. Each call builds
 * a fresh record, and nothing is cached or shared between calls.
 */
package fr.jallanor.slrdungeons.guild;

import net.minecraft.ChatFormatting;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks a guild's lodge is built from, picked by the guild's colour.
 */
public record GuildPalette(
        BlockState wall,
        BlockState trim,
        BlockState floor,
        BlockState roof,
        BlockState glass,
        BlockState slab,
        BlockState path,
        BlockState lamp) {

    /**
     * The colour must not be null, because a switch on a null enum throws NullPointerException.
     * With the built-in guilds, Ahjin Guild (DARK_PURPLE) gets blackstone and purpur, and Hunter
     * Association (GOLD) gets quartz and copper. White Tiger Guild (WHITE) gets diorite and
     * Scavenger Guild (DARK_RED) gets nether brick. Hunters Guild (AQUA) has no case and takes the
     * default.
     */
    public static GuildPalette of(ChatFormatting colour) {
        return switch (colour) {
            // The arguments follow the record's component order, so reordering them here would
            // swap roles such as wall and roof.
            case DARK_PURPLE, LIGHT_PURPLE -> new GuildPalette(
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    Blocks.PURPUR_PILLAR.defaultBlockState(),
                    Blocks.POLISHED_BLACKSTONE.defaultBlockState(),
                    Blocks.PURPUR_BLOCK.defaultBlockState(),
                    Blocks.PURPLE_STAINED_GLASS.defaultBlockState(),
                    Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState(),
                    Blocks.POLISHED_ANDESITE.defaultBlockState(),
                    Blocks.SHROOMLIGHT.defaultBlockState());

            // This is the only set with a copper roof; the copper is waxed, so it keeps its
            // oxidized look.
            case GOLD, YELLOW -> new GuildPalette(
                    Blocks.SMOOTH_QUARTZ.defaultBlockState(),
                    Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(),
                    Blocks.SMOOTH_STONE.defaultBlockState(),
                    Blocks.WAXED_OXIDIZED_COPPER.defaultBlockState(),
                    Blocks.YELLOW_STAINED_GLASS.defaultBlockState(),
                    Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState(),
                    Blocks.STONE_BRICKS.defaultBlockState(),
                    Blocks.GLOWSTONE.defaultBlockState());

            // This set shares its deepslate-tile roof and sea-lantern lamp with the default set.
            case WHITE, GRAY -> new GuildPalette(
                    Blocks.POLISHED_DIORITE.defaultBlockState(),
                    Blocks.QUARTZ_PILLAR.defaultBlockState(),
                    Blocks.SMOOTH_STONE.defaultBlockState(),
                    Blocks.DEEPSLATE_TILES.defaultBlockState(),
                    Blocks.WHITE_STAINED_GLASS.defaultBlockState(),
                    Blocks.POLISHED_DIORITE_SLAB.defaultBlockState(),
                    Blocks.ANDESITE.defaultBlockState(),
                    Blocks.SEA_LANTERN.defaultBlockState());

            case RED, DARK_RED -> new GuildPalette(
                    Blocks.RED_NETHER_BRICKS.defaultBlockState(),
                    Blocks.NETHER_BRICKS.defaultBlockState(),
                    Blocks.POLISHED_BLACKSTONE.defaultBlockState(),
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                    Blocks.RED_STAINED_GLASS.defaultBlockState(),
                    Blocks.RED_NETHER_BRICK_SLAB.defaultBlockState(),
                    Blocks.POLISHED_BASALT.defaultBlockState(),
                    Blocks.SHROOMLIGHT.defaultBlockState());

            // This is the only wood-based set, with planks for floor and roof and coarse dirt for
            // paths.
            case GREEN, DARK_GREEN -> new GuildPalette(
                    Blocks.MOSSY_STONE_BRICKS.defaultBlockState(),
                    Blocks.STRIPPED_OAK_LOG.defaultBlockState(),
                    Blocks.OAK_PLANKS.defaultBlockState(),
                    Blocks.DARK_OAK_PLANKS.defaultBlockState(),
                    Blocks.GREEN_STAINED_GLASS.defaultBlockState(),
                    Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState(),
                    Blocks.COARSE_DIRT.defaultBlockState(),
                    Blocks.GLOWSTONE.defaultBlockState());

            // Every other value lands here, including AQUA, BLUE, BLACK and non-colour codes such
            // as BOLD or RESET. A new colour family needs its own case above to look different.
            default -> new GuildPalette(
                    Blocks.STONE_BRICKS.defaultBlockState(),
                    Blocks.CHISELED_STONE_BRICKS.defaultBlockState(),
                    Blocks.SMOOTH_STONE.defaultBlockState(),
                    Blocks.DEEPSLATE_TILES.defaultBlockState(),
                    Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(),
                    Blocks.STONE_BRICK_SLAB.defaultBlockState(),
                    Blocks.ANDESITE.defaultBlockState(),
                    Blocks.SEA_LANTERN.defaultBlockState());
        };
    }
}
