// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** The animation layers of each client player, made by the registered factories on first access. */
public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    public static synchronized PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        return DATA.computeIfAbsent(player, PlayerAssociatedAnimationData::new);
    }

    /** A player's layers by id. */
    public static final class PlayerAssociatedAnimationData {
        private final Map<ResourceLocation, IAnimation> layers = new HashMap<>();

        PlayerAssociatedAnimationData(AbstractClientPlayer player) {
            for (PlayerAnimationFactory.FactoryHolder.Entry entry : PlayerAnimationFactory.ANIMATION_DATA_FACTORY
                    .entries()) {
                IAnimation layer = entry.factory().invoke(player);
                if (layer != null) {
                    layers.put(entry.id(), layer);
                }
            }
        }

        public IAnimation get(ResourceLocation id) {
            return layers.get(id);
        }

        public void set(ResourceLocation id, IAnimation animation) {
            if (animation == null) {
                layers.remove(id);
            } else {
                layers.put(id, animation);
            }
        }

        /** Ticks every layer (the game does this each client tick). */
        public void tick() {
            layers.values().forEach(IAnimation::tick);
        }
    }
}
