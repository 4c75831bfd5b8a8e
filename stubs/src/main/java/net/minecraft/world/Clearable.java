// Stand-in for Minecraft's net.minecraft.world.Clearable (not served by any registry): only what slrdungeons calls.
package net.minecraft.world;

import javax.annotation.Nullable;

public interface Clearable {
    void clearContent();

    static void tryClear(@Nullable Object object) {
        if (object instanceof Clearable clearable) {
            clearable.clearContent();
        }
    }
}
