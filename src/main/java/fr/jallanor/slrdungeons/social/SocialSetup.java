package fr.jallanor.slrdungeons.social;

import fr.jallanor.slrdungeons.social.board.Leaderboards;
import fr.jallanor.slrdungeons.social.bounty.Bounties;
import fr.jallanor.slrdungeons.social.title.TitleDisplay;

import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Accroche du sous-module au bus d'initialisation commune : installe les écouteurs des classements,
 * des primes et de l'affichage des titres, une seule fois.
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class SocialSetup {

    private static final AtomicBoolean INSTALLED = new AtomicBoolean();

    private SocialSetup() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        install();
    }

    /** Installe les écouteurs sociaux, une seule fois. */
    public static void install() {
        // The flag is set before the installs run, so a second call never reinstalls, even when it
        // races with the setup event or follows a failed install.
        if (!INSTALLED.compareAndSet(false, true)) {
            return;
        }
        Leaderboards.install();
        Bounties.install();
        TitleDisplay.install();
    }
}
