package fr.jallanor.slrdungeons.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jallanor.slrdungeons.client.feel.HunterMoves;
import fr.jallanor.slrdungeons.client.model.PhaseFormGeoModel;
import fr.jallanor.slrdungeons.client.particle.SlrParticles;
import fr.jallanor.slrdungeons.client.renderer.DungeonMobRenderer;
import fr.jallanor.slrdungeons.client.renderer.DungeonShadowRenderer;
import fr.jallanor.slrdungeons.client.renderer.ShrineCoreRenderer;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowAppearance;
import fr.jallanor.slrdungeons.network.ClientCodexCache;
import fr.jallanor.slrdungeons.network.ClientLegionCache;
import fr.jallanor.slrdungeons.network.ClientNewsCache;
import fr.jallanor.slrdungeons.network.ClientPostsCache;
import fr.jallanor.slrdungeons.network.ClientQuestLog;
import fr.jallanor.slrdungeons.network.ClientSystemState;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * Client-only entry point. With dist CLIENT it is not constructed on a dedicated server, so the
 * client classes it references stay off that side.
 */
@Mod(value = "slrdungeons", dist = Dist.CLIENT)
public final class SlrDungeonsClient {

    /** Opens the System window (default <b>J</b>). Rebindable in Controls. */
    public static final KeyMapping OPEN_SYSTEM = new KeyMapping(
            "key.slrdungeons.system",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.slrdungeons");

    /** Casts Arise (default <b>Y</b>). Rebindable in Controls. */
    public static final KeyMapping ARISE = new KeyMapping(
            "key.slrdungeons.arise",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Y,
            "key.categories.slrdungeons");

    /** Wires the mod-bus listeners and the game-bus subscribers of the client side. */
    public SlrDungeonsClient(IEventBus modEventBus) {
        // Mod-bus listeners run during loading. Both this class and SlrKeybinds register keys, so
        // each mapping must be registered by exactly one of them.
        modEventBus.addListener(SlrDungeonsClient::onRegisterRenderers);
        modEventBus.addListener(SlrParticles::register);
        modEventBus.addListener(SlrDungeonsClient::onRegisterKeys);
        modEventBus.addListener(SlrDungeonsClient::onRegisterReloadListeners);
        modEventBus.addListener(SlrKeybinds::onRegisterKeys);
        modEventBus.addListener(HunterMoves::onClientSetup);

        // Registering the class object subscribes its static @SubscribeEvent methods. This is how
        // onLeaveWorld and onClientTick receive game-bus events.
        NeoForge.EVENT_BUS.register(QuestPanelHook.class);
        NeoForge.EVENT_BUS.register(SlrDungeonsClient.class);
    }

    /**
     * Registers only the two mappings declared here. The other four come from SlrKeybinds.
     */
    private static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_SYSTEM);
        event.register(ARISE);
    }

    /**
     * On each resource reload, lets shadow appearances check whether a resource is present in the
     * client's resource manager.
     */
    private static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Runs again on every resource reload, so the presence check always reads the newest
        // resource manager.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> ShadowAppearance.useAssets(
                id -> manager.getResource(id).isPresent()));
    }

    /** Clears the client-side caches on world exit. */
    @SubscribeEvent
    public static void onLeaveWorld(ClientPlayerNetworkEvent.LoggingOut event) {
        // Empties every cache on logout so the next world or server starts from empty state, not
        // from the previous one's data.
        ClientSystemState.forget();
        ClientNewsCache.forget();
        ClientQuestLog.forget();
        ClientLegionCache.forget();
        ClientPostsCache.forget();
        ClientCodexCache.forget();
    }

    /** Polls the mod's key mappings each client tick. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();

        // Only while in a world with no screen open.
        if (client.player == null || client.screen != null) {
            return;
        }

        // Each loop drains every press counted since the last tick, so two presses in one tick run
        // the action twice.
        while (OPEN_SYSTEM.consumeClick()) {
            SystemScreen.openSystem();
        }
        while (SlrKeybinds.OPEN_JOURNAL.consumeClick()) {
            // Request fresh news before opening the journal.
            ModNetwork.requestNews();
            JournalScreen.openJournal();
        }
        // Only sent when the server handles the legion request.
        while (SlrKeybinds.OPEN_LEGION.consumeClick()) {
            // The click is consumed even when the server does not listen, so the press is dropped
            // rather than kept for later.
            if (LegionHook.serverListens()) {
                ModNetwork.requestOpenLegion();
            }
        }
        // Only sent when the server has registered the Arise channel; otherwise the key does nothing.
        while (ARISE.consumeClick()) {
            ClientPacketListener connection = client.getConnection();
            // getConnection is null when not connected. Both checks keep the packet off a server
            // without the Arise channel.
            if (connection != null && connection.hasChannel(ModNetwork.CastArise.TYPE)) {
                ModNetwork.castArise();
            }
        }
    }

    /** Creatures with a second geometry, keyed by creature id, mapped to the second form's geometry. */
    private static final Map<String, String> TWO_FORM = Map.of(
            "the_architect", "the_architect_awakened");

    /** The first phase read as the second form. */
    private static final int AWAKEN_AT_PHASE = 4;

    /**
     * Factories run later, when the game builds its renderers, so each lambda captures its own
     * iteration's definition, skin and radius.
     */
    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CreatureRegistry.SHADOW_TYPE.get(), DungeonShadowRenderer::new);
        event.registerEntityRenderer(CreatureRegistry.SHRINE_CORE.get(), ShrineCoreRenderer::new);

        // One renderer per registered creature, built from its definition's model, scale and width.
        for (CreatureDefinition definition : CreatureRegistry.all()) {
            // Unchecked cast: assumes every creature's registered type produces a
            // DungeonMobEntity.
            EntityType<DungeonMobEntity> type = (EntityType<DungeonMobEntity>) CreatureRegistry.type(definition.id());
            if (type == null) {
                continue; // no entity type for this definition
            }
            // 0.55 of the width with a 0.25 floor. Width 1.0 gives 0.55; width 0.4 gives 0.22,
            // which is raised to 0.25.
            float shadowRadius = Math.max(0.25F, definition.width() * 0.55F);

            // A skin borrowed from an external resource pack (see {@link ExternalSkins}) replaces the
            // stock look. A two-form creature (see TWO_FORM) only uses the phase-switching model when
            // no such skin is present.
            String borrowed = ExternalSkins.forCreature(definition.id());
            String twoForm = TWO_FORM.get(definition.id());
            // A borrowed skin wins: the two-form model is used only when there is none.
            if (twoForm != null && borrowed == null) {
                String base = definition.geometry();
                event.registerEntityRenderer(type,
                        ctx -> new DungeonMobRenderer<>(ctx,
                                new PhaseFormGeoModel(base, twoForm, AWAKEN_AT_PHASE),
                                shadowRadius, definition.renderScale()));
                continue;
            }
            // borrowed is null here for creatures with no external skin.
            event.registerEntityRenderer(type,
                    ctx -> new DungeonMobRenderer<>(ctx, definition.geometry(),
                            shadowRadius, definition.renderScale(), borrowed));
        }
    }

}
