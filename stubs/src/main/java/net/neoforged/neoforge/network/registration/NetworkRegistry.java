// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry (not served by any registry):
// only what slrdungeons calls, plus the in-process delivery the stand-in network needs. Holds every payload type
// registered through PayloadRegistrar, per direction. A payload sent is encoded with its StreamCodec into a
// RegistryFriendlyByteBuf, decoded again (the copy must consume every byte) and the copy handed to the handler
// registered for its type on the other side, in this process.
//
// Host hooks (all optional):
//  - setLocalServerPlayer: the ServerPlayer that stands for the local client; sendToServer delivers as it.
//  - setClientPlayer: the player a client-side handler sees as context.player() for a given target ServerPlayer
//    (default: the target itself).
//  - setRegistryAccess: the RegistryAccess given to the byte buffers (default: null).
//  - setClientPresent(false): no client in this process; client-bound payloads are still encoded/decoded and
//    observed, but no client handler runs. Payloads to players whose connection went through
//    configureMockConnection are treated the same way (nobody listens at the other end).
//  - addObserver: sees every payload delivered or dropped, after decoding, with its direction.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeoForge network (stand-in)");

    /** One registered payload type for one direction. */
    public record PayloadRegistration<T extends CustomPacketPayload>(PacketFlow flow, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional) {
        public ResourceLocation id() {
            return type.id();
        }
    }

    private static final Map<ResourceLocation, PayloadRegistration<?>> TO_CLIENT = new LinkedHashMap<>();
    private static final Map<ResourceLocation, PayloadRegistration<?>> TO_SERVER = new LinkedHashMap<>();
    private static final Set<Connection> MOCK_CONNECTIONS = Collections.newSetFromMap(new WeakHashMap<>());
    private static final List<BiConsumer<PacketFlow, CustomPacketPayload>> OBSERVERS = new CopyOnWriteArrayList<>();

    private static volatile Supplier<? extends ServerPlayer> localServerPlayer = () -> null;
    private static volatile Function<ServerPlayer, ? extends Player> clientPlayer = target -> target;
    private static volatile Supplier<? extends RegistryAccess> registryAccess = () -> null;
    private static volatile boolean clientPresent = true;

    private NetworkRegistry() {
    }

    // ---- registration (PayloadRegistrar) ----

    static synchronized <T extends CustomPacketPayload> void register(PacketFlow flow, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional) {
        Map<ResourceLocation, PayloadRegistration<?>> table = table(flow);
        ResourceLocation id = type.id();
        if (table.containsKey(id)) {
            throw new IllegalStateException("Payload " + id + " is already registered for " + flow);
        }
        table.put(id, new PayloadRegistration<>(flow, type, codec, handler, version, optional));
    }

    /** The registration for a payload id in one direction. */
    public static synchronized Optional<PayloadRegistration<?>> registration(PacketFlow flow, ResourceLocation id) {
        return Optional.ofNullable(table(flow).get(id));
    }

    /** Every registration in one direction, in registration order. */
    public static synchronized Collection<PayloadRegistration<?>> registrations(PacketFlow flow) {
        return List.copyOf(table(flow).values());
    }

    /** Stand-in only: forgets every registration (for a fresh start). */
    public static synchronized void clear() {
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }

    /** Marks a connection as a mock one (game tests): payloads sent to its player reach no client handler. */
    public static void configureMockConnection(Connection connection) {
        synchronized (MOCK_CONNECTIONS) {
            MOCK_CONNECTIONS.add(connection);
        }
    }

    // ---- host hooks ----

    public static void setLocalServerPlayer(Supplier<? extends ServerPlayer> player) {
        localServerPlayer = player;
    }

    public static void setClientPlayer(Function<ServerPlayer, ? extends Player> player) {
        clientPlayer = player;
    }

    public static void setRegistryAccess(Supplier<? extends RegistryAccess> access) {
        registryAccess = access;
    }

    public static void setClientPresent(boolean present) {
        clientPresent = present;
    }

    public static void addObserver(BiConsumer<PacketFlow, CustomPacketPayload> observer) {
        OBSERVERS.add(observer);
    }

    public static void removeObserver(BiConsumer<PacketFlow, CustomPacketPayload> observer) {
        OBSERVERS.remove(observer);
    }

    // ---- delivery (PacketDistributor) ----

    /** Encodes then decodes a payload with its registered codec; the decoded copy is what the handler gets. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T roundTrip(PayloadRegistration<T> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess.get());
        try {
            registration.codec().encode(buf, (T) payload);
            T decoded = registration.codec().decode(buf);
            int left = buf.readableBytes();
            if (left > 0) {
                throw new IllegalStateException("Payload " + registration.id() + " left " + left
                        + " byte(s) unread after decoding");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    /** Sends a payload from the local client to the server. */
    public static void deliverToServer(CustomPacketPayload payload) {
        PayloadRegistration<?> registration = require(PacketFlow.SERVERBOUND, payload);
        CustomPacketPayload decoded = roundTrip(registration, payload);
        notifyObservers(PacketFlow.SERVERBOUND, decoded);
        ServerPlayer sender = localServerPlayer.get();
        if (sender == null) {
            LOGGER.warn("Payload {} sent to the server with no local player set (NetworkRegistry.setLocalServerPlayer)",
                    registration.id());
        }
        handle(registration, decoded, new Context(sender, PacketFlow.SERVERBOUND, sender));
    }

    /** Sends a payload from the server to one player's client. */
    public static void deliverToClient(ServerPlayer target, CustomPacketPayload payload) {
        PayloadRegistration<?> registration = require(PacketFlow.CLIENTBOUND, payload);
        CustomPacketPayload decoded = roundTrip(registration, payload);
        notifyObservers(PacketFlow.CLIENTBOUND, decoded);
        if (!clientPresent || isMock(target)) {
            return;
        }
        handle(registration, decoded, new Context(clientPlayer.apply(target), PacketFlow.CLIENTBOUND, target));
    }

    private static boolean isMock(ServerPlayer target) {
        if (target == null || target.connection == null) {
            return false;
        }
        synchronized (MOCK_CONNECTIONS) {
            return !MOCK_CONNECTIONS.isEmpty() && MOCK_CONNECTIONS.contains(target.connection.getConnection());
        }
    }

    private static PayloadRegistration<?> require(PacketFlow flow, CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        return registration(flow, id).orElseThrow(() -> new IllegalStateException(
                "Attempted to send " + flow + " payload " + id + " that is not registered for that direction"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(PayloadRegistration<T> registration,
            CustomPacketPayload payload, IPayloadContext context) {
        try {
            registration.handler().handle((T) payload, context);
        } catch (RuntimeException e) {
            LOGGER.error("Handler of payload {} ({}) failed", registration.id(), registration.flow(), e);
        }
    }

    private static void notifyObservers(PacketFlow flow, CustomPacketPayload payload) {
        for (BiConsumer<PacketFlow, CustomPacketPayload> observer : OBSERVERS) {
            observer.accept(flow, payload);
        }
    }

    private static Map<ResourceLocation, PayloadRegistration<?>> table(PacketFlow flow) {
        return flow == PacketFlow.CLIENTBOUND ? TO_CLIENT : TO_SERVER;
    }

    /** The context a handler gets: who it is for, which way it came, and how to answer. */
    private record Context(@Nullable Player player, PacketFlow flow, @Nullable ServerPlayer serverSide)
            implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            if (flow == PacketFlow.SERVERBOUND) {
                if (serverSide != null) {
                    deliverToClient(serverSide, payload);
                }
            } else {
                deliverToServer(payload);
            }
        }

        @Override
        public void disconnect(Component reason) {
            LOGGER.warn("Payload handler asked to disconnect {}: {}", player, reason.getString());
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LOGGER.error("Enqueued payload work failed", e);
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                LOGGER.error("Enqueued payload work failed", e);
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
