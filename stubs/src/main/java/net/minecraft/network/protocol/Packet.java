// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.protocol;

import java.util.Locale;
import net.minecraft.network.PacketListener;
import net.minecraft.resources.ResourceLocation;

/** A message handled by a listener of type T. */
public interface Packet<T extends PacketListener> {
    /** The packet's kind; the stand-in default derives an id from the class name. */
    default PacketType<? extends Packet<T>> type() {
        String name = getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        PacketFlow flow = name.startsWith("serverbound") ? PacketFlow.SERVERBOUND : PacketFlow.CLIENTBOUND;
        return new PacketType<>(flow, ResourceLocation.withDefaultNamespace(name.isEmpty() ? "packet" : name));
    }

    void handle(T listener);

    default boolean isSkippable() {
        return false;
    }

    default boolean isTerminal() {
        return false;
    }
}
