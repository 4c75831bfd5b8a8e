// Stand-in for Minecraft's net.minecraft.world.level.StructureManager (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The stand-in world generates no structures, so nothing is ever found. */
public class StructureManager {
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> filter) {
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        return StructureStart.INVALID_START;
    }
}
