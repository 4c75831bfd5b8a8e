package fr.jallanor.slrdungeons.cinematic;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The dungeon's clear beat: the rank letter in its colour, over the dungeon name and its clear
 * time.
 */
public final class ClearScene {
    public static final int LENGTH = 60;
    private static final int CALM_WINDOW = 40;

    private ClearScene() {
    }

    /**
     * Plays the beat, if the hunter may be shown it.
     *
     * @return whether a scene was actually sent
     */
    public static boolean play(ServerPlayer hunter, net.minecraft.network.chat.Component dungeonName,
                               String letter, net.minecraft.ChatFormatting colour, String clock) {
        if (!Cinematics.canShow(hunter)) {
            return false;
        }
        Integer rgb = colour.getColor();
        // A formatting code with no colour gives null and falls back to white.
        int accent = rgb == null ? 0xFFFFFF : rgb;
        // The beat is sent either way. Only the camera waits for 40 calm ticks, shorter than the
        // gate poster's 100.
        boolean camera = Cinematics.mayTakeCamera(hunter, CALM_WINDOW);
        Cinematics.send(hunter, Cinematics.Kind.CLEAR, camera, hunter.getId(), hunter.position(),
                Component.translatable("cinematic.slrdungeons.clear.kicker"),
                Component.literal(letter),
                Component.translatable("cinematic.slrdungeons.clear.under", dungeonName, clock),
                accent, LENGTH, List.of());
        return true;
    }
}
