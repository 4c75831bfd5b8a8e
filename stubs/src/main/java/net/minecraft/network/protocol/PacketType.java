// Stand-in for Minecraft's net.minecraft.network.protocol.PacketType (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.protocol;

import net.minecraft.resources.ResourceLocation;

/** Which way a packet kind travels and its id. */
public record PacketType<T extends Packet<?>>(PacketFlow flow, ResourceLocation id) {
    @Override
    public String toString() {
        return flow.id() + "/" + id;
    }
}
