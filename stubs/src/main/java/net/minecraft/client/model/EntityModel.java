// Stand-in for Minecraft's net.minecraft.client.model.EntityModel (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** An entity's model (no geometry in the stand-in). */
public abstract class EntityModel<T extends Entity> {
    public float attackTime;
    public boolean riding;
    public boolean young = true;
}
