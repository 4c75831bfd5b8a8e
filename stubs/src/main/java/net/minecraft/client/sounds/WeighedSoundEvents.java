// Stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

/** The sound files behind a sound event id; the stand-in knows only the id and its total weight. */
public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final int weight;

    public WeighedSoundEvents(ResourceLocation location, int weight) {
        this.location = location;
        this.weight = weight;
    }

    public ResourceLocation getResourceLocation() {
        return location;
    }

    public int getWeight() {
        return weight;
    }
}
