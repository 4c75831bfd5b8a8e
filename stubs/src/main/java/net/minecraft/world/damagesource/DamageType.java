// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.damagesource;

/** A kind of damage: its death-message id and the hunger it costs. */
public record DamageType(String msgId, float exhaustion) {

    public DamageType(String msgId) {
        this(msgId, 0.1F);
    }
}
