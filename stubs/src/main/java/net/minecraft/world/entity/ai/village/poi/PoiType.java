// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiType (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (a bed, a job site...). */
public record PoiType(int maxTickets, int validRange) {
}
