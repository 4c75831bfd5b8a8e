// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart();

    private StructureStart() {
    }

    public boolean isValid() {
        return this != INVALID_START;
    }
}
