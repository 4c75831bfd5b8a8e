// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** The clips loaded from resource packs (assets/<ns>/player_animation), by id; unknown ids give null. */
public final class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, KeyframeAnimation> ANIMATIONS = new ConcurrentHashMap<>();

    private PlayerAnimationRegistry() {
    }

    public static IPlayable getAnimation(ResourceLocation id) {
        return ANIMATIONS.get(id);
    }

    /** Adds a clip (what loading a resource pack's animation file does). */
    public static void register(ResourceLocation id, KeyframeAnimation animation) {
        ANIMATIONS.put(id, animation);
    }

    public static Map<ResourceLocation, KeyframeAnimation> getAnimations() {
        return Map.copyOf(ANIMATIONS);
    }
}
