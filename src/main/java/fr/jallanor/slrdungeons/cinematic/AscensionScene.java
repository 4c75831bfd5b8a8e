package fr.jallanor.slrdungeons.cinematic;

import fr.jallanor.slrdungeons.progress.Ascension;
import fr.jallanor.slrdungeons.progress.system.SystemMoments;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The ascension card for a hunter reaching a new step.
 */
public final class AscensionScene {

    /** Length of the card, in ticks. */
    public static final int LENGTH = 72;

    private AscensionScene() {}

    /**
     * Shows the ascension card to the hunter who reached this step, followed by the system column.
     *
     * @return whether the hunter was shown the card
     */
    public static boolean play(ServerPlayer hunter, Ascension step) {
        if (!Cinematics.canShow(hunter)) return false;

        Integer tint = step.colour().getColor();
        // A colour without an RGB value shows as white.
        int colour = tint == null ? 0xFFFFFF : tint;
        // The top step swaps the subtitle and is passed on to the system column.
        boolean summit = step == Ascension.TRUE_MONARCH;
        // The card may hold the camera for up to 100 ticks.
        boolean takesCamera = Cinematics.mayTakeCamera(hunter, 100);

        Cinematics.send(hunter, Cinematics.Kind.ASCENSION, takesCamera, hunter.getId(), hunter.position(),
                Component.translatable("cinematic.slrdungeons.ascension.kicker"),
                Component.translatable(step.nameKey()),
                Component.translatable(summit ? "cinematic.slrdungeons.ascension.summit"
                        : "cinematic.slrdungeons.ascension.under"),
                colour, LENGTH, List.of());

        // The column runs only after the card has been sent, so a hunter who cannot be shown gets
        // neither.
        SystemMoments.column(hunter, colour, summit);
        return true;
    }
}
