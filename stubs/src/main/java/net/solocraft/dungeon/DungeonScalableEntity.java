// Stand-in for SoloCraft's net.solocraft.dungeon.DungeonScalableEntity (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.dungeon;

/** An entity whose body is scaled in dungeons (1.0 = normal size). */
public interface DungeonScalableEntity {
    float getDungeonScale();
}
