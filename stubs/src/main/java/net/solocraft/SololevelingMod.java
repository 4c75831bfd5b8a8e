// Stand-in for SoloCraft's net.solocraft.SololevelingMod (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.solocraft.dungeon.DatapackDungeonLoader;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.init.SololevelingModGameRules;
import net.solocraft.init.SololevelingModItems;
import net.solocraft.network.AbilityCastMessage;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.procedures.ShadowStorageTiersProcedure;

/**
 * The mod's entry point ({@code @Mod("sololeveling")}): registers the entity types and items on the mod bus, and on
 * the game bus drains the delayed work queue every server tick, carries a player's variables over to the new
 * player object on respawn and sends them to the player's client on login and respawn. Keeps a queue of delayed
 * server work (drained by {@link #tickServerWork()}, one call per server tick) and the legacy packet table
 * {@link #PACKET_HANDLER} that slrdungeons renumbers by reflection.
 */
@Mod(SololevelingMod.MODID)
public class SololevelingMod {

    public static final String MODID = "sololeveling";

    /** Legacy packet table: {@code byId} and {@code byType} hold one {@link Registration} per message class. */
    public static final LegacyChannel PACKET_HANDLER = new LegacyChannel();

    private static final Queue<Work> WORK_QUEUE = new ArrayDeque<>();

    static {
        PACKET_HANDLER.register(SololevelingModVariables.PlayerVariablesSyncMessage.class,
                SololevelingModVariables.PlayerVariablesSyncMessage::encode,
                SololevelingModVariables.PlayerVariablesSyncMessage::decode,
                SololevelingModVariables.PlayerVariablesSyncMessage::apply, Direction.TO_CLIENT);
        PACKET_HANDLER.register(SololevelingModVariables.SavedDataSyncMessage.class,
                SololevelingModVariables.SavedDataSyncMessage::encode,
                SololevelingModVariables.SavedDataSyncMessage::decode,
                SololevelingModVariables.SavedDataSyncMessage::apply, Direction.TO_CLIENT);
        PACKET_HANDLER.register(AbilityCastMessage.class, AbilityCastMessage::encode, AbilityCastMessage::decode,
                AbilityCastMessage::apply, Direction.TO_SERVER);
    }

    public SololevelingMod(IEventBus modEventBus) {
        SololevelingModEntities.REGISTRY.register(modEventBus);
        SololevelingModItems.REGISTRY.register(modEventBus);
        // Its game rules are declared at load, as the game's are, so a world's saved values for them are read back.
        java.util.Objects.requireNonNull(SololevelingModGameRules.SOLO_LEVELING_LEVEL_CAP);
        Registry.register(NeoForgeRegistries.ATTACHMENT_TYPES, ResourceLocation.fromNamespaceAndPath(MODID,
                "player_variables"), SololevelingModVariables.PLAYER_VARIABLES_ATTACHMENT.get());
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> tickServerWork());
        // The server's data packs are installed before it starts: offer the dungeons they define to datapack gates.
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class,
                event -> DatapackDungeonLoader.load(event.getServer().getResourceManager()));
        // Keeps each player's shadow storage at the tier of their level (SoloCraft's ShadowStorageTiersProcedure).
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, event -> {
            if (!event.getEntity().level().isClientSide()) ShadowStorageTiersProcedure.execute(event.getEntity());
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.Clone.class, event -> SololevelingModVariables.of(event.getEntity())
                .readNBT(SololevelingModVariables.of(event.getOriginal()).writeNBT()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> SololevelingModVariables
                .of(event.getEntity()).syncPlayerVariables(event.getEntity()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerRespawnEvent.class, event -> SololevelingModVariables
                .of(event.getEntity()).syncPlayerVariables(event.getEntity()));
    }

    /** Runs {@code action} once {@code tick} server ticks have passed. */
    public static void queueServerWork(int tick, Runnable action) {
        synchronized (WORK_QUEUE) {
            WORK_QUEUE.add(new Work(Math.max(0, tick), action));
        }
    }

    /** Counts one server tick down on every queued task and runs those that are due. */
    public static void tickServerWork() {
        List<Runnable> due = new ArrayList<>();
        synchronized (WORK_QUEUE) {
            for (var it = WORK_QUEUE.iterator(); it.hasNext();) {
                Work work = it.next();
                work.remaining--;
                if (work.remaining <= 0) {
                    due.add(work.action);
                    it.remove();
                }
            }
        }
        due.forEach(Runnable::run);
    }

    private static final class Work {
        int remaining;
        final Runnable action;

        Work(int remaining, Runnable action) {
            this.remaining = remaining;
            this.action = action;
        }
    }

    /** Direction a legacy message travels. */
    public enum Direction { TO_CLIENT, TO_SERVER }

    /** One legacy message registration; the six components are what slrdungeons rebuilds by reflection. */
    public record Registration(int id, Class<?> type, BiConsumer<?, ?> encoder, Function<?, ?> decoder,
                               BiConsumer<?, ?> consumer, Direction direction) {
    }

    /** The legacy packet table: ids handed out in registration order; a message travels as its id and its encoding. */
    public static final class LegacyChannel {
        private final Map<Integer, Registration> byId = new HashMap<>();
        private final Map<Class<?>, Registration> byType = new HashMap<>();

        <M> void register(Class<M> type, BiConsumer<M, CompoundTag> encoder, Function<CompoundTag, M> decoder,
                          BiConsumer<M, Object> consumer, Direction direction) {
            Registration registration = new Registration(byId.size(), type, encoder, decoder, consumer, direction);
            byId.put(registration.id(), registration);
            byType.put(type, registration);
        }

        /** The id a message class currently has, or -1 when it is not registered. */
        public int idOf(Class<?> type) {
            Registration registration = byType.get(type);
            return registration == null ? -1 : registration.id();
        }

        /** Sends a message down a player's connection to their client (nowhere for a player without one). */
        public void sendToPlayer(ServerPlayer player, Object message) {
            if (player.connection != null) {
                player.connection.send(packet(message));
            }
        }

        /** The packet carrying a message: the id its class has now, and the message encoded. */
        @SuppressWarnings("unchecked")
        public LegacyPacket packet(Object message) {
            Registration registration = byType.get(message.getClass());
            if (registration == null) {
                throw new IllegalArgumentException("unregistered message " + message.getClass().getName());
            }
            CompoundTag data = new CompoundTag();
            ((BiConsumer<Object, CompoundTag>) registration.encoder()).accept(message, data);
            return new LegacyPacket(registration.id(), data);
        }

        /**
         * Decodes a received message by its id and hands it to its consumer with the receiving side: the client's
         * level, or the server player who sent it. A message arriving on the side it is not meant for is dropped.
         */
        @SuppressWarnings("unchecked")
        void receive(int id, CompoundTag data, Object context) {
            Registration registration = byId.get(id);
            if (registration == null || (registration.direction() == Direction.TO_SERVER) != (context instanceof ServerPlayer)) {
                return;
            }
            Object message = ((Function<CompoundTag, Object>) registration.decoder()).apply(data);
            ((BiConsumer<Object, Object>) registration.consumer()).accept(message, context);
        }
    }

    /** A legacy message on the connection: its id and encoding. */
    public record LegacyPacket(int id, CompoundTag data) implements Packet<PacketListener> {
        @Override
        public void handle(PacketListener listener) {
            if (listener instanceof ServerGamePacketListenerImpl server) {
                PACKET_HANDLER.receive(id, data, server.player);
            } else if (listener instanceof ClientPacketListener client && client.getLevel() != null) {
                PACKET_HANDLER.receive(id, data, client.getLevel());
            }
        }
    }
}
