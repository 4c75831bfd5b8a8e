package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.util.SystemAuthorityManager;
import net.solocraft.util.SystemPlayerAccess;

/**
 * Warns a player once, with a title and a chat line, when SoloCraft's finale becomes available
 * to them ({@link SoloCraftCompat#isFinaleAvailable}). A one-time heads-up arrives a few levels
 * before the level cap. A Shadow Monarch who doesn't own Beru gets an extra hint, plus a Jeju
 * hint when that content is enabled.
 */
public final class FinaleWarning
{
    private static final String TAG_WARNED = "slrdungeons_finale_warned";
    private static final String TAG_HEADS_UP = "slrdungeons_finale_heads_up";

    /** How many levels short of the cap the heads-up first arrives. */
    private static final int HEADS_UP_LEVELS = 5;

    private static final int POLL = 100;

    private FinaleWarning() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Everything below runs only on the ticks SlrPoll.due allows for POLL.
        if (!SlrPoll.due(player, POLL)) return;

        CompoundTag root = persisted(player);
        // Once warned, the player is never checked again, because the flag is kept in
        // PlayerPersisted.
        if (root.getBoolean(TAG_WARNED)) return;

        int cap = SoloCraftCompat.levelCap(player.level());
        if (cap <= 0) return; // no level cap — nothing to warn about

        // The heads-up is checked on its own, independently of the main warning.
        if (!root.getBoolean(TAG_HEADS_UP)) headsUp(player, root, cap);

        // Not available yet — quiet until it is.
        if (!SoloCraftCompat.isFinaleAvailable(player)) return;

        // Both flags are set before any message is sent, so the warning cannot repeat on a later
        // poll.
        root.putBoolean(TAG_WARNED, true);
        root.putBoolean(TAG_HEADS_UP, true); // the heads-up is moot once the warning is given

        boolean monarch = SoloCraftCompat.isShadowMonarch(player);
        boolean hasBeru = SoloCraftCompat.ownsBeruShadow(player);

        showTitle(player);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.finale.warning", cap), ChatFormatting.GOLD));

        // The Jeju hint is nested here, so it only ever comes along with the Beru hint.
        if (monarch && !hasBeru) {
            player.sendSystemMessage(SystemAuthority.say(player,
                    Component.translatable("message.slrdungeons.finale.beru"), ChatFormatting.LIGHT_PURPLE));
            // The game rule falls back to the config value when it is unset.
            if (SlrGameRules.enabled(player.level(), SlrGameRules.JEJU, SlrConfig.jejuEnabled()))
                player.sendSystemMessage(SystemAuthority.say(player,
                        Component.translatable("message.slrdungeons.finale.jeju"), ChatFormatting.GRAY));
        }
        SlrLog.debug("finale: warned {} at SoloCraft's level cap {} (Shadow Monarch: {}, owns Beru: {})",
                player.getGameProfile().getName(), cap, monarch, hasBeru);
    }

    /**
     * Gives a one-time heads-up once the player is within {@link #HEADS_UP_LEVELS} levels of the
     * cap. A player already at the cap or released by {@link SystemAuthorityManager} is marked
     * without a message; a player without a System is asked again later.
     */
    private static void headsUp(ServerPlayer player, CompoundTag root, int cap)
    {
        // Never below level 1, so a small cap still gets a heads-up window.
        int line = Math.max(1, cap - HEADS_UP_LEVELS);
        int level = SoloCraftCompat.getProgressLevel(player);
        if (level < line) return; // too early to warn yet
        // This marks the heads-up as done without a message, so it is never offered again.
        if (level >= cap || SystemAuthorityManager.isReleased(player))
        {
            // Past the ceiling, or already released: the heads-up no longer applies.
            root.putBoolean(TAG_HEADS_UP, true);
            return;
        }
        // The flag is not set here, so this is retried on a later poll.
        if (!SystemPlayerAccess.hasSystem(player)) return; // no System yet — ask again later

        root.putBoolean(TAG_HEADS_UP, true);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.finale.heads_up", cap - level, cap),
                ChatFormatting.YELLOW));
        SlrLog.debug("finale: gave {} the heads-up at level {} of SoloCraft's cap {}",
                player.getGameProfile().getName(), level, cap);
    }

    /** Gold title, yellow subtitle and the summon sound. */
    private static void showTitle(ServerPlayer player)
    {
        // The timings are in ticks: a 10 fade-in, 80 on screen and a 20 fade-out.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("message.slrdungeons.finale.title")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("message.slrdungeons.finale.subtitle")
                        .withStyle(ChatFormatting.YELLOW)));
        // playNotifySound is heard by this player only.
        player.playNotifySound(ModSounds.FX_SUMMON.get(), SoundSource.MASTER, 0.9F, 0.86F);
    }

    private static CompoundTag persisted(Player player)
    {
        CompoundTag data = player.getPersistentData();
        // Creating the tag when absent means getCompound returns the stored tag, so writes to it
        // are kept.
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }
}
