// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/** Keys of the vanilla point-of-interest types. */
public final class PoiTypes {

    public static final ResourceKey<PoiType> HOME = createKey("home");
    public static final ResourceKey<PoiType> MEETING = createKey("meeting");
    public static final ResourceKey<PoiType> NETHER_PORTAL = createKey("nether_portal");
    public static final ResourceKey<PoiType> LODESTONE = createKey("lodestone");

    /** The point-of-interest types of the blocks the stand-in knows: a bed's head is a HOME, a bell a MEETING. */
    private static final Holder<PoiType> HOME_TYPE = Holder.Reference.createStandAlone(HOME, new PoiType(1, 1));
    private static final Holder<PoiType> MEETING_TYPE = Holder.Reference.createStandAlone(MEETING, new PoiType(32, 6));

    private PoiTypes() {
    }

    /** The point-of-interest type a block state is, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        if (state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD) {
            return Optional.of(HOME_TYPE);
        }
        if (state.is(Blocks.BELL)) {
            return Optional.of(MEETING_TYPE);
        }
        return Optional.empty();
    }

    private static ResourceKey<PoiType> createKey(String name) {
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
