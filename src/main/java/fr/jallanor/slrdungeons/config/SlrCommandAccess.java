package fr.jallanor.slrdungeons.config;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Permission check for the dungeon commands: operators (level 2) always pass, and the
 * world gamerule {@link SlrGameRules#PLAYER_COMMANDS} (default on) decides for everyone else.
 */
public final class SlrCommandAccess {

    private SlrCommandAccess() {}

    /** @return whether the source may run a gameplay command: an operator, or any source
     *      in a world where {@link SlrGameRules#PLAYER_COMMANDS} is on; false for a null source. */
    public static boolean playersMay(CommandSourceStack source) {
        // A null source is denied before any permission or gamerule lookup.
        if (source == null) return false;
        // operators pass before the gamerule is read
        if (source.hasPermission(Commands.LEVEL_GAMEMASTERS)) return true;
        // Below level 2 only the gamerule decides, and it is read from the source's own level.
        return SlrGameRules.enabled(source.getLevel(), SlrGameRules.PLAYER_COMMANDS, true);
    }
}
