package fr.jallanor.slrdungeons.story;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.combat.fx.SystemFx;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.status.SystemPopups;
import fr.jallanor.slrdungeons.story.chronicle.ChronicleScript;
import fr.jallanor.slrdungeons.story.chronicle.GateChronicle;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** One-shot story beat that closes the Cartenon arc. It polls the {@code sololeveling:system/black_heart}
 *  and {@code sololeveling:system/true_vessel} advancements; once either is done, the beat is told once:
 *  a {@link GateChronicle} entry, a SystemPopups card, the architect title, particles and a sound. A
 *  persisted flag keeps it from being told again. */
@EventBusSubscriber(modid = "slrdungeons")
public final class CartenonLink {

    /** Persisted flag set once the beat has been told. */
    private static final String TAG_TOLD = "slrdungeons_cartenon_told";

    /** The hunter title granted when the arc closes. */
    public static final String TITLE = "architects_end";

    /** Ticks between advancement checks. */
    private static final int POLL = 100;

    private static final ResourceLocation BLACK_HEART = ResourceLocation.fromNamespaceAndPath("sololeveling", "system/black_heart");
    private static final ResourceLocation TRUE_VESSEL = ResourceLocation.fromNamespaceAndPath("sololeveling", "system/true_vessel");

    private CartenonLink() {}

    /** Whether either closing advancement is done. */
    public static boolean done(ServerPlayer hunter) {
        return achieved(hunter, BLACK_HEART) || achieved(hunter, TRUE_VESSEL);
    }

    private static boolean achieved(ServerPlayer hunter, ResourceLocation id) {
        // An advancement missing from this server's registry comes back null and counts as not
        // achieved.
        AdvancementHolder holder = hunter.server.getAdvancements().get(id);
        return holder != null && hunter.getAdvancements().getOrStartProgress(holder).isDone();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The cheap poll check runs first, so the persisted tag and advancements are read only
        // once every POLL ticks on the server side.
        if (!(event.getEntity() instanceof ServerPlayer hunter) || !SlrPoll.due(hunter, POLL)) return;
        if (persisted(hunter).getBoolean(TAG_TOLD)) return;
        if (done(hunter)) close(hunter);
    }

    /** Marks the beat as told and plays it: chronicle entry, popup, title, effects and sound. */
    static void close(ServerPlayer hunter) {
        // The flag is set before any of the beat plays, so if a later step throws, the next poll
        // still sees it as told and won't replay it.
        persisted(hunter).putBoolean(TAG_TOLD, true);
        GateChronicle.tell(hunter, ChronicleScript.Chapter.CARTENON_CLOSED);
        SystemPopups.show(hunter, SystemPopups.Kind.SUCCESS,
                Component.translatable("status.slrdungeons.popup.cartenon"),
                Component.translatable(SystemAuthority.held(hunter)
                        ? "status.slrdungeons.popup.cartenon.body"
                        : "status.slrdungeons.popup.cartenon.body_first"),
                8);
        HunterTitles.grant(hunter, TITLE);
        ParticleBatch batch = CombatFx.audience(hunter.serverLevel(), hunter.position());
        if (batch != null) {
            SystemFx.window(batch, hunter.position(), SystemFx.GOLD, hunter.getRandom());
            SystemFx.ring(batch, hunter.position().add(0, 0.1, 0), 3.0, SystemFx.INDIGO, 40);
            batch.send();
        }
        hunter.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.8f, 0.8f);
        // Without SystemAuthority, the hunter gets the first-time popup body plus this extra chat
        // line.
        if (!SystemAuthority.held(hunter)) {
            hunter.sendSystemMessage(Component.translatable("message.slrdungeons.cartenon.first_act")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        SlrLog.debug("cartenon: act two closed for {}", hunter.getGameProfile().getName());
    }

    /**
     * This skips both the told check and the advancement check, so each call replays the whole
     * beat and grants the title again.
     */
    public static void closeNow(ServerPlayer hunter) {
        close(hunter);
    }

    /**
     * Once the flag is cleared, the next poll retells the beat if either advancement is still
     * done.
     */
    public static void forget(ServerPlayer hunter) {
        persisted(hunter).remove(TAG_TOLD);
    }

    public static boolean told(ServerPlayer hunter) {
        return persisted(hunter).getBoolean(TAG_TOLD);
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // getCompound returns a new detached tag when the key is absent, so writes to it would be
        // lost; the sub-tag is put in first.
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }
}
