// Stand-in for Minecraft's net.minecraft.network.Connection (not served by any registry): only what slrdungeons calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.Queue;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * One end of a game connection as a netty handler. Packets sent are written as objects to the channel (no
 * byte encoding in the stand-in), so an EmbeddedChannel's outbound queue holds them; packets arriving are handed
 * to the listener. Sends before the channel is active wait in a queue.
 */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private final Queue<Packet<?>> pending = new ArrayDeque<>();
    @Nullable
    private Channel channel;
    @Nullable
    private volatile PacketListener packetListener;
    @Nullable
    private Component disconnectedReason;
    private boolean disconnected;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        this.channel = context.channel();
        flushQueue();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext context) throws Exception {
        super.handlerAdded(context);
        if (channel == null) {
            channel = context.channel();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        disconnect(Component.translatable("disconnect.endOfStream"));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        PacketListener listener = packetListener;
        if (listener != null && listener.shouldHandleMessage(packet)) {
            ((Packet) packet).handle(listener);
        }
    }

    /**
     * Just stores the listener; Minecraft's version throws if a listener is already set or it is
     * not a serverbound handshake listener.
     */
    public void setListenerForServerboundHandshake(PacketListener listener) {
        this.packetListener = listener;
    }

    /** Stand-in helper: sets who handles incoming packets. */
    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    @Nullable
    public PacketListener getPacketListener() {
        return packetListener;
    }

    public void send(Packet<?> packet) {
        send(packet, true);
    }

    public void send(Packet<?> packet, boolean flush) {
        if (isConnected()) {
            flushQueue();
            write(packet, flush);
        } else {
            pending.add(packet);
        }
    }

    private void write(Packet<?> packet, boolean flush) {
        if (flush) {
            channel.writeAndFlush(packet);
        } else {
            channel.write(packet);
        }
    }

    public void flushChannel() {
        if (isConnected()) {
            flushQueue();
            channel.flush();
        }
    }

    private void flushQueue() {
        if (channel != null && channel.isOpen()) {
            Packet<?> queued;
            while ((queued = pending.poll()) != null) {
                write(queued, true);
            }
        }
    }

    /**
     * Only drains queued packets here; Minecraft's tick also ticks a tickable listener.
     */
    public void tick() {
        flushQueue();
    }

    public SocketAddress getRemoteAddress() {
        return channel == null ? null : channel.remoteAddress();
    }

    public String getLoggableAddress(boolean logIps) {
        SocketAddress address = getRemoteAddress();
        return address == null ? "local" : logIps ? address.toString() : "IP hidden";
    }

    public void disconnect(Component reason) {
        if (channel != null && channel.isOpen()) {
            channel.close();
        }
        disconnectedReason = reason;
        disconnected = true;
    }

    @Nullable
    public Component getDisconnectedReason() {
        return disconnectedReason;
    }

    public boolean isMemoryConnection() {
        // Fixed at true in this stub; Minecraft's checks whether the channel is a local one.
        return true;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public PacketFlow getSending() {
        return receiving.getOpposite();
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen() && !disconnected;
    }

    public boolean isConnecting() {
        return channel == null;
    }

    public Channel channel() {
        return channel;
    }

    public void setReadOnly() {
        if (channel != null) {
            channel.config().setAutoRead(false);
        }
    }

    public void handleDisconnection() {
        // Only sets the flag, unlike Minecraft's, which also tells the listener of the disconnect.
        disconnected = true;
    }
}
