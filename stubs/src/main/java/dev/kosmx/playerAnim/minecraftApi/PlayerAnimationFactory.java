// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Makes a player's animation layer when the player is first animated. */
@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    /** The registered factories, by id and priority. */
    final class FactoryHolder {
        private final List<Entry> factories = new ArrayList<>();

        private FactoryHolder() {
        }

        public synchronized void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.add(new Entry(id, priority, factory));
            factories.sort(Comparator.comparingInt(Entry::priority));
        }

        synchronized List<Entry> entries() {
            return List.copyOf(factories);
        }

        record Entry(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
        }
    }
}
