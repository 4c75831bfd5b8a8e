/*
 * Builds the /slrdungeons command tree when commands are registered. The public branch takes each
 * social module's command node. A "dev social" branch, open from permission level 2, takes their
 * dev nodes.
 */
package fr.jallanor.slrdungeons.social;

import com.mojang.brigadier.CommandDispatcher;

import fr.jallanor.slrdungeons.social.board.Leaderboards;
import fr.jallanor.slrdungeons.social.bounty.Bounties;
import fr.jallanor.slrdungeons.social.raid.Raids;
import fr.jallanor.slrdungeons.social.title.TitleDisplay;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commandes sociales : enregistre {@code /slrdungeons} avec les sous-commandes des raids, primes,
 * classements et titres, ainsi que leur sous-arbre {@code dev social} réservé aux opérateurs.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class SocialCommands {

    private SocialCommands() {}

    /**
     * LOWEST priority makes this listener run after higher-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the "dev" literal, so it guards every social dev node below
        // it without each module checking again.
        var dev = Commands.literal("dev")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("social")
                        .then(Raids.devCommand())
                        .then(Bounties.devCommand())
                        .then(Leaderboards.devCommand())
                        .then(TitleDisplay.devCommand()));
        dispatcher.register(Commands.literal("slrdungeons")
                .then(Raids.command())
                .then(Bounties.command())
                .then(Leaderboards.command())
                .then(TitleDisplay.command())
                .then(dev));
    }
}
