package fr.jallanor.slrdungeons.content;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Construit les quatre monuments : PROVING_YARD (terrain d'entrainement), UNRETURNED_CAIRN
 * (cairn commemoratif), UNCLOSED_SCAR (cratere) et FARWATCH (tour de guet).
 */
public final class Landmarks {

    private Landmarks() {}

    public enum Kind {
        PROVING_YARD("proving_yard", "the Proving Yard", 10, 6, 8, false),
        UNRETURNED_CAIRN("unreturned_cairn", "the Unreturned Cairn", 8, 8, 10, false),
        UNCLOSED_SCAR("unclosed_scar", "the Unclosed Scar", 9, 9, 8, false),
        FARWATCH("farwatch", "the Farwatch", 3, 3, 30, true);

        private final String id;
        private final String displayName;
        /** Demi-largeur (X), demi-profondeur (Z) et marge de hauteur au-dessus de la base. */
        private final int halfX;
        private final int halfZ;
        /**
         * Each pad exceeds what its builder places above the base: FARWATCH reaches base + 23
         * under 30, and the cairn reaches base + 6 under 10.
         */
        private final int heightPad;
        /** Vrai si le monument cherche un emplacement eleve (seul FARWATCH). */
        private final boolean preferHigh;

        Kind(String id, String displayName, int halfX, int halfZ, int heightPad, boolean preferHigh) {
            this.id = id;
            this.displayName = displayName;
            this.halfX = halfX;
            this.halfZ = halfZ;
            this.heightPad = heightPad;
            this.preferHigh = preferHigh;
        }

        public String id() { return id; }
        public String displayName() { return displayName; }
        public int halfX() { return halfX; }
        public int halfZ() { return halfZ; }
        public int heightPad() { return heightPad; }
        public boolean preferHigh() { return preferHigh; }

        @Nullable
        public static Kind byId(String id) {
            for (Kind kind : values()) {
                // A null or unknown id matches nothing and yields null.
                if (kind.id.equals(id)) {
                    return kind;
                }
            }
            return null;
        }
    }

    public static final int CLAIM_MARGIN = 8;

    public static void build(ServerLevel level, BlockPos base, Kind kind) {
        // Graine combinant la position de base et le kind : le tirage differe d'un monument a l'autre.
        RandomSource random = RandomSource.create(base.asLong() ^ (7109137L + kind.ordinal()));
        switch (kind) {
            case PROVING_YARD -> buildProvingYard(level, base, random);
            case UNRETURNED_CAIRN -> buildCairn(level, base, random);
            case UNCLOSED_SCAR -> buildScar(level, base, random);
            case FARWATCH -> buildFarwatch(level, base, random);
        }
    }

    public static final float PROVING_YARD_QUARTERMASTER_YAW = 90f;

    public static BlockPos provingYardInstructorSpot(BlockPos base) {
        // halfZ - 2 = 4 for PROVING_YARD. This is one block up on the path, two blocks in from the
        // gate side at z = +6.
        return base.offset(0, 1, Kind.PROVING_YARD.halfZ() - 2);
    }

    public static BlockPos provingYardQuartermasterSpot(BlockPos base) {
        // Three blocks along +X from the instructor, at (3, 1, 4) from the base.
        return provingYardInstructorSpot(base).offset(3, 0, 0);
    }

    /**
     * Emplacements des mannequins d'entrainement du PROVING_YARD.
     */
    public static List<BlockPos> provingYardDummySpots(BlockPos base) {
        // Hors de la grille de cibles (x de -3 a +3, y 1-2, z = -halfZ + 1).
        return List.of(
                base.offset(-2, 1, -1),
                base.offset(2, 1, -1));
    }

    /**
     * Plain blocks are only sent to clients (UPDATE_CLIENTS), with no neighbour updates.
     */
    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Bloc fonctionnel (coffre, lutrin) pose avec {@link Block#UPDATE_ALL} plutot qu'avec
     * {@link Block#UPDATE_CLIENTS}.
     */
    private static void setFunctional(ServerLevel level, BlockPos pos, BlockState state) {
        // Chests and lecterns use UPDATE_ALL, which adds neighbour updates to the client sync that
        // set() sends.
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Vide {@code airHeight} blocs d'air au-dessus de {@code base} sur toute l'emprise, et remplit
     * avec {@code fillState} les blocs d'air sur {@code fillDepth} blocs sous celle-ci.
     */
    private static void levelGround(ServerLevel level, BlockPos base, int halfX, int halfZ,
                                    int airHeight, int fillDepth, BlockState fillState) {
        // The footprint is 2 * half + 1 blocks per axis, e.g. 21 x 13 for PROVING_YARD (halfX 10,
        // halfZ 6).
        for (int dx = -halfX; dx <= halfX; dx++) {
            for (int dz = -halfZ; dz <= halfZ; dz++) {
                for (int dy = 1; dy <= airHeight; dy++) {
                    set(level, base.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
                }
                // Only air is filled, so existing ground under the footprint is kept. With
                // fillDepth 1, only the layer directly below the base is touched.
                for (int dy = -1; dy >= -fillDepth; dy--) {
                    BlockPos below = base.offset(dx, dy, dz);
                    if (level.getBlockState(below).isAir()) {
                        set(level, below, fillState);
                    }
                }
            }
        }
    }

    /** Poteau + source de lumiere posee dessus. */
    private static void postLight(ServerLevel level, BlockPos postBase, BlockState post, BlockState light) {
        set(level, postBase, post);
        set(level, postBase.above(), light);
    }

    private static void chest(ServerLevel level, BlockPos pos, Direction facing, String lootPath, RandomSource random) {
        setFunctional(level, pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing));
        // The chest is placed first so its block entity exists here. If that entity is not a
        // RandomizableContainer, the chest stays without a loot table.
        if (level.getBlockEntity(pos) instanceof RandomizableContainer container) {
            container.setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.fromNamespaceAndPath("slrdungeons", lootPath)));
            // The seed comes from the builder's random source, so a given base and kind always
            // roll the same loot.
            container.setLootTableSeed(random.nextLong());
        }
    }

    /**
     * Pose un lutrin oriente vers {@code facing} et y place le livre.
     */
    private static void book(ServerLevel level, BlockPos pos, Direction facing, ItemStack content) {
        setFunctional(level, pos, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, facing));
        // This runs after the lectern is placed so the block entity that holds the book exists. No
        // player is passed.
        LecternBlock.tryPlaceBook(null, level, pos, level.getBlockState(pos), content);
    }

    // === UNRETURNED_CAIRN ====================================================================

    private static void buildCairn(ServerLevel level, BlockPos base, RandomSource random) {
        Kind kind = Kind.UNRETURNED_CAIRN;
        levelGround(level, base, kind.halfX(), kind.halfZ(), 4, 1, Blocks.DIRT.defaultBlockState());

        // Dalle circulaire en deepslate, bordee d'un anneau de blackstone poli.
        for (int dx = -kind.halfX(); dx <= kind.halfX(); dx++) {
            for (int dz = -kind.halfZ(); dz <= kind.halfZ(); dz++) {
                int d2 = dx * dx + dz * dz;
                // Tiles fill radius 7 and the ring reaches radius 8. Since halfX = halfZ = 8, the
                // ring touches the footprint edge, and the square's corners (d2 > 64) keep their
                // blocks.
                if (d2 <= 7 * 7) {
                    set(level, base.offset(dx, 0, dz), Blocks.DEEPSLATE_TILES.defaultBlockState());
                } else if (d2 <= 8 * 8) {
                    set(level, base.offset(dx, 0, dz), Blocks.POLISHED_BLACKSTONE.defaultBlockState());
                }
            }
        }

        // Cairn central : colonne 3x3 de briques de deepslate, coiffee de deepslate cisele.
        for (int dy = 1; dy <= 6; dy++) {
            // Only the top layer at height 6 is chiseled; heights 1 to 5 are bricks.
            BlockState pillar = dy == 6
                    ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                    : Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    set(level, base.offset(dx, dy, dz), pillar);
                }
            }
        }

        // Huit poteaux de cloture surmontes de lanternes d'ame, en cercle de rayon 6.
        for (int i = 0; i < 8; i++) {
            double angle = i * (Math.PI / 4.0);
            // Math.round returns a long, hence the cast. Diagonal posts land at (4, 4) because 6 *
            // cos 45 degrees is about 4.24, so all eight posts stand on the radius-7 slab.
            int mx = (int) Math.round(Math.cos(angle) * 6);
            int mz = (int) Math.round(Math.sin(angle) * 6);
            postLight(level, base.offset(mx, 1, mz), Blocks.OAK_FENCE.defaultBlockState(), Blocks.SOUL_LANTERN.defaultBlockState());
        }

        // Coquelicots en pots aux quatre coins autour du cairn.
        int[][] offrandes = {{3, 3}, {-3, 3}, {3, -3}, {-3, -3}};
        // At (+-3, +-3), outside the 3x3 pillar and inside the ring of posts.
        for (int[] o : offrandes) {
            set(level, base.offset(o[0], 1, o[1]), Blocks.POTTED_POPPY.defaultBlockState());
        }

        // Cloche posee sur un muret de deepslate.
        set(level, base.offset(2, 1, 0), Blocks.COBBLED_DEEPSLATE_WALL.defaultBlockState());
        set(level, base.offset(2, 2, 0), Blocks.BELL.defaultBlockState());

        // Livre commemoratif sur un lutrin, face au cairn.
        book(level, base.offset(0, 1, 3), Direction.NORTH, rollOfTheUnreturned());
    }

    /**
     * Livre ecrit "The Unreturned" : trois pages traduisibles, avec texte de repli.
     */
    private static ItemStack rollOfTheUnreturned() {
        List<Filterable<Component>> pages = List.of(
                Filterable.passThrough(Component.translatableWithFallback(KEY_MEMORIAL_PAGE_1,
                        "Not every hunter who goes into a gate comes back out of it. Most of the time, nobody finds out why.")),
                Filterable.passThrough(Component.translatableWithFallback(KEY_MEMORIAL_PAGE_2,
                        "The stone went up because somebody refused to let that be the end of the sentence. There is no roll of names on it - there was never an agreed list of who belonged on one, and arguing about it felt worse than leaving it blank.")),
                Filterable.passThrough(Component.translatableWithFallback(KEY_MEMORIAL_PAGE_3,
                        "So it just stands here, blank, a short walk from wherever the next gate opens. Hunters leave flowers. Nobody has ever explained why that helps, and everybody keeps doing it anyway."))
        );

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // Only the pages use translation keys, falling back to the English text when a key is
        // missing. The title and author are literal. Generation 0 marks an original copy.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("The Unreturned"), "Unknown", 0, pages, true));
        return book;
    }

    // === UNCLOSED_SCAR =======================================================================

    private static void buildScar(ServerLevel level, BlockPos base, RandomSource random) {
        Kind kind = Kind.UNCLOSED_SCAR;
        // Each floor cell takes one of these with equal odds, so the floor pattern depends on the
        // shared random sequence.
        BlockState[] scarMaterials = {Blocks.BLACKSTONE.defaultBlockState(), Blocks.COARSE_DIRT.defaultBlockState(),
                Blocks.GRAVEL.defaultBlockState()};

        // Cratere : deux blocs d'air au-dessus du sol dans un rayon de 9, fond calcine sur deux
        // couches dans un rayon de 6.
        for (int dx = -kind.halfX(); dx <= kind.halfX(); dx++) {
            for (int dz = -kind.halfZ(); dz <= kind.halfZ(); dz++) {
                int d2 = dx * dx + dz * dz;
                // Cells beyond radius 9, the footprint corners, are not touched at all.
                if (d2 > 9 * 9) {
                    continue;
                }
                set(level, base.offset(dx, 1, dz), Blocks.AIR.defaultBlockState());
                set(level, base.offset(dx, 2, dz), Blocks.AIR.defaultBlockState());
                // The inner floor replaces the base layer and the layer below with two independent
                // draws. The rim only replaces the base layer.
                if (d2 <= 6 * 6) {
                    set(level, base.offset(dx, 0, dz), scarMaterials[random.nextInt(scarMaterials.length)]);
                    set(level, base.offset(dx, -1, dz), scarMaterials[random.nextInt(scarMaterials.length)]);
                } else {
                    // Bord du cratere : une seule couche de materiaux melanges.
                    set(level, base.offset(dx, 0, dz), rim(random));
                }
            }
        }

        // Restes de murs en briques de pierre fissurees.
        for (int dy = 1; dy <= 4; dy++) {
            set(level, base.offset(-3, dy, 0), Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        }
        set(level, base.offset(3, 1, 0), Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        set(level, base.offset(3, 2, 0), Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        set(level, base.offset(-2, 4, 0), Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        set(level, base.offset(-1, 4, 0), Blocks.CRACKED_STONE_BRICKS.defaultBlockState());

        // Gravats au pied du mur casse.
        for (int[] g : new int[][]{{2, 1}, {3, 1}, {2, 0}, {3, -1}, {4, 1}}) {
            set(level, base.offset(g[0], 1, g[1]),
                    new BlockState[]{Blocks.COBBLESTONE.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(),
                            Blocks.GRAVEL.defaultBlockState()}[random.nextInt(3)]);
        }

        // Ossements et toiles d'araignee.
        set(level, base.offset(-5, 1, -3), Blocks.BONE_BLOCK.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        set(level, base.offset(-4, 1, -3), Blocks.BONE_BLOCK.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        set(level, base.offset(-5, 1, -4), Blocks.BONE_BLOCK.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Z));
        set(level, base.offset(4, 1, 3), Blocks.BONE_BLOCK.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Z));
        set(level, base.offset(5, 1, 3), Blocks.BONE_BLOCK.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        set(level, base.offset(5, 1, 4), Blocks.COBWEB.defaultBlockState());
        set(level, base.offset(-4, 1, -4), Blocks.COBWEB.defaultBlockState());

        // Coffre abandonne avec la table de butin du monument.
        chest(level, base.offset(4, 1, -1), Direction.SOUTH, "chests/landmark_unclosed_scar", random);
    }

    private static BlockState rim(RandomSource random) {
        // The rim swaps the floor's blackstone for cobblestone, with three equally likely picks.
        return new BlockState[]{Blocks.COBBLESTONE.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(),
                Blocks.COARSE_DIRT.defaultBlockState()}[random.nextInt(3)];
    }

    // === PROVING_YARD ========================================================================

    private static void buildProvingYard(ServerLevel level, BlockPos base, RandomSource random) {
        Kind kind = Kind.PROVING_YARD;
        // Sol : chemin de terre sur toute l'emprise.
        levelGround(level, base, kind.halfX(), kind.halfZ(), 3, 1, Blocks.DIRT.defaultBlockState());
        for (int dx = -kind.halfX(); dx <= kind.halfX(); dx++) {
            for (int dz = -kind.halfZ(); dz <= kind.halfZ(); dz++) {
                set(level, base.offset(dx, 0, dz), Blocks.DIRT_PATH.defaultBlockState());
            }
        }

        // Enclos : cloture sur tout le pourtour, portillon au milieu du cote sud.
        for (int dx = -kind.halfX(); dx <= kind.halfX(); dx++) {
            for (int dz = -kind.halfZ(); dz <= kind.halfZ(); dz++) {
                // Only border cells get fences, i.e. where |dx| = 10 or |dz| = 6.
                if (Math.abs(dx) != kind.halfX() && Math.abs(dz) != kind.halfZ()) {
                    continue;
                }
                // The gate sits at (0, 1, +6), on the side opposite the target wall at z = -5.
                boolean middle = dx == 0 && dz == kind.halfZ();
                set(level, base.offset(dx, 1, dz),
                        middle ? Blocks.OAK_FENCE_GATE.defaultBlockState() : Blocks.OAK_FENCE.defaultBlockState());
            }
        }

        // Mur de cibles au fond de l'enclos : deux rangees de bottes de paille, deux cibles sur la
        // rangee du haut.
        for (int dx = -3; dx <= 3; dx++) {
            for (int layer = 0; layer <= 1; layer++) {
                // Targets are only on the upper row at dx = +-1. The rest of the seven-wide wall
                // is hay.
                boolean target = layer == 1 && (dx == -1 || dx == 1);
                BlockState face = target ? Blocks.TARGET.defaultBlockState() : Blocks.HAY_BLOCK.defaultBlockState();
                set(level, base.offset(dx, 1 + layer, -kind.halfZ() + 1), face);
            }
        }

        // Quatre poteaux a lanterne aux angles.
        postLight(level, base.offset(-kind.halfX() + 1, 1, -kind.halfZ() + 1), Blocks.OAK_FENCE.defaultBlockState(), Blocks.LANTERN.defaultBlockState());
        // Posts are inset one block from each fence corner, so they stand inside the enclosure at
        // (+-9, +-5).
        postLight(level, base.offset(kind.halfX() - 1, 1, -kind.halfZ() + 1), Blocks.OAK_FENCE.defaultBlockState(), Blocks.LANTERN.defaultBlockState());
        postLight(level, base.offset(-kind.halfX() + 1, 1, kind.halfZ() - 1), Blocks.OAK_FENCE.defaultBlockState(), Blocks.LANTERN.defaultBlockState());
        postLight(level, base.offset(kind.halfX() - 1, 1, kind.halfZ() - 1), Blocks.OAK_FENCE.defaultBlockState(), Blocks.LANTERN.defaultBlockState());
    }

    // === FARWATCH ============================================================================

    private static void buildFarwatch(ServerLevel level, BlockPos base, RandomSource random) {
        // Tour de guet : fut creux 5x5 haut de 20 blocs, planchers intermediaires, plateforme au sommet.
        int shaftHalf = 2;
        int platformHalf = 3;
        int height = 20;

        // Socle en pierre ; on bouche le vide jusqu'a deux blocs sous la base.
        for (int dx = -shaftHalf; dx <= shaftHalf; dx++) {
            for (int dz = -shaftHalf; dz <= shaftHalf; dz++) {
                set(level, base.offset(dx, 0, dz), Blocks.COBBLESTONE.defaultBlockState());
                // Only air is filled, at depths 1 and 2 under the 5x5 plinth; solid blocks stay as
                // they are.
                for (int dy = -1; dy >= -2; dy--) {
                    BlockPos below = base.offset(dx, dy, dz);
                    if (level.getBlockState(below).isAir()) {
                        set(level, below, Blocks.COBBLESTONE.defaultBlockState());
                    }
                }
            }
        }
        // Murs du fut : troncs aux angles, porte de deux blocs au milieu de la face sud.
        for (int dy = 1; dy <= height; dy++) {
            for (int dx = -shaftHalf; dx <= shaftHalf; dx++) {
                for (int dz = -shaftHalf; dz <= shaftHalf; dz++) {
                    boolean wall = Math.abs(dx) == shaftHalf || Math.abs(dz) == shaftHalf;
                    // This skips the shaft interior and leaves a two-high doorway in the middle of
                    // the south face (dz = +2, heights 1 and 2).
                    if (!wall || (dz == shaftHalf && dx == 0 && dy <= 2)) {
                        continue;
                    }
                    boolean corner = Math.abs(dx) == shaftHalf && Math.abs(dz) == shaftHalf;
                    BlockState material = corner
                            ? Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                            : (random.nextInt(4) == 0 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState());
                    set(level, base.offset(dx, dy, dz), material);
                }
            }
        }
        // Planchers intermediaires aux hauteurs 7 et 14, perces au passage de l'echelle.
        for (int floor : new int[]{7, 14}) {
            for (int dx = -shaftHalf; dx <= shaftHalf; dx++) {
                for (int dz = -shaftHalf; dz <= shaftHalf; dz++) {
                    // This leaves the ladder cell (0, -1) open in each floor. The ladder loop runs
                    // after the floors and covers every height from 1 to 20.
                    if (dx == 0 && dz == -shaftHalf + 1) {
                        continue;
                    }
                    set(level, base.offset(dx, floor, dz), Blocks.SPRUCE_PLANKS.defaultBlockState());
                }
            }
        }

        // Echelle contre la face nord interieure, sur toute la hauteur.
        for (int dy = 1; dy <= height; dy++) {
            set(level, base.offset(0, dy, -shaftHalf + 1),
                    Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));
        }

        // Plateforme sommitale en planches de sapin, percee au-dessus de l'echelle.
        int platformY = height + 1;
        for (int dx = -platformHalf; dx <= platformHalf; dx++) {
            for (int dz = -platformHalf; dz <= platformHalf; dz++) {
                // The same hole above the top of the ladder at height 20 gives access to the
                // platform at height 21. The platform is 7x7 and overhangs the 5x5 shaft by one
                // block on each side.
                if (dx == 0 && dz == -shaftHalf + 1) {
                    continue;
                }
                set(level, base.offset(dx, platformY, dz), Blocks.SPRUCE_PLANKS.defaultBlockState());
            }
        }
        // Parapet : muret de pierre sur le pourtour, troncs surmontes de lanternes aux angles.
        for (int dx = -platformHalf; dx <= platformHalf; dx++) {
            for (int dz = -platformHalf; dz <= platformHalf; dz++) {
                if (Math.abs(dx) != platformHalf && Math.abs(dz) != platformHalf) {
                    continue;
                }
                boolean corner = Math.abs(dx) == platformHalf && Math.abs(dz) == platformHalf;
                // Corners take a log at platformY + 1 with a lantern on top, so the tower tops out
                // at base + 23.
                if (corner) {
                    set(level, base.offset(dx, platformY + 1, dz), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
                    set(level, base.offset(dx, platformY + 2, dz), Blocks.LANTERN.defaultBlockState());
                } else {
                    set(level, base.offset(dx, platformY + 1, dz), Blocks.COBBLESTONE_WALL.defaultBlockState());
                }
            }
        }
    }

    // === Texte =================================================================================

    private static final String SCAR_LOOT_TABLE = "chests/landmark_unclosed_scar";
    private static final String KEY_MEMORIAL_PAGE_1 = "message.slrdungeons.landmark.memorial.page1";
    private static final String KEY_MEMORIAL_PAGE_2 = "message.slrdungeons.landmark.memorial.page2";
    private static final String KEY_MEMORIAL_PAGE_3 = "message.slrdungeons.landmark.memorial.page3";
}
