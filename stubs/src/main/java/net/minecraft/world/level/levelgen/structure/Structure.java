// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.GenerationStep;

public abstract class Structure {
    public abstract GenerationStep.Decoration step();
}
