package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.cinematic.SystemScenes;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.heart.BlackHeart;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.story.CartenonLink;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The System Authority: a per-player flag, granted once, that colours the
 * System's messages and gives a small max-health and attack-damage bonus while
 * the game rule allows it.
 */
public final class SystemAuthority {

    /**
     * Key of the persisted flag. An absent key reads as false through getBoolean, the same as a
     * revoked one.
     */
    private static final String TAG = "slrdungeons_system_authority";

    /** How often, in ticks, the System state and bonuses are re-sent and re-applied. */
    private static final int POLL = 40;

    private static final ResourceLocation HEALTH_ID = id("authority_health");
    private static final ResourceLocation DAMAGE_ID = id("authority_damage");
    /**
     * These are fractions of the base value (ADD_MULTIPLIED_BASE): at a base max health of 20 the
     * health bonus adds 4. Base multipliers count before total multipliers, so SkillHandler's
     * ceiling checks see these bonuses and shrink the skill bonus to make room.
     */
    private static final double HEALTH_BONUS = 0.2;
    private static final double DAMAGE_BONUS = 0.15;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", path);
    }

    private SystemAuthority() {}

    /** Whether the player holds the System Authority. */
    public static boolean held(Player player) {
        // Read straight off the player's persisted data.
        return persisted(player).getBoolean(TAG);
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(Player.PERSISTED_NBT_TAG)) {
            data.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return data.getCompound(Player.PERSISTED_NBT_TAG);
    }

    /**
     * Grants it, unless the game rule is off or the player already holds it.
     */
    public static void grant(ServerPlayer player) {
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.SYSTEM_AUTHORITY, true)) return;
        if (held(player)) return;  // said once
        // The flag is written before the scene and messages, so with the held() check above they
        // play only on the first grant. No bonus is applied here; the next poll, login or respawn
        // adds it.
        persisted(player).putBoolean(TAG, true);

        // Play the awakening scene; fall back to the private scene when it does
        // not play.
        if (!SystemScenes.awaken(player)) {
            PrivateScene.play(player, PrivateScene.Moment.AUTHORITY);
        }

        // The wording differs once the Cartenon story is done.
        player.sendSystemMessage(Component.translatable(
                CartenonLink.done(player)
                        ? "message.slrdungeons.authority.taken_after_cartenon"
                        : "message.slrdungeons.authority.taken")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(Component.translatable("message.slrdungeons.authority.same")
                .withStyle(ChatFormatting.DARK_PURPLE));
        player.sendSystemMessage(Component.translatable("message.slrdungeons.authority.next")
                .withStyle(ChatFormatting.GRAY));
        ModNetwork.sendSystemTo(player);
        SlrLog.debug("{} took the System", player.getGameProfile().getName());
    }

    /**
     * The other direction - clears the flag and lifts the bonuses.
     */
    public static void revoke(ServerPlayer player) {
        // This strips the bonuses even while the game rule is off, whereas grant does nothing
        // then.
        persisted(player).putBoolean(TAG, false);
        strip(player);
    }

    // --- keeping the client and the bonuses in step --------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // This player's sent record is cleared first, so the send below goes out for this
            // session.
            ModNetwork.forgetSystemSent(player.getUUID());
            ModNetwork.sendSystemTo(player);
            // Re-apply on login as well as on respawn.
            applyBonuses(player);
        }
    }

    // Without this the record of who was already sent the System grows for the
    // whole session.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ModNetwork.forgetSystemSent(event.getEntity().getUUID());
    }

    // Forget every player who was sent the System, so the next session on the
    // same server starts clean.
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ModNetwork.forgetAllSystemSent();
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) applyBonuses(player);
    }

    /**
     * A low-rate rebroadcast: every {@link #POLL} ticks the System state is re-sent
     * and the bonuses re-applied.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // SlrPoll.due spaces the work to once every POLL ticks, and 40 ticks is two seconds at the
        // normal 20 ticks per second.
        if (player.level().isClientSide() || !SlrPoll.due(player, POLL)) return;
        ModNetwork.sendSystemTo(player);
        applyBonuses(player);
    }

    /** See {@link SkillHandler#apply} - recalculated, never added to. */
    private static void applyBonuses(ServerPlayer player) {
        // Two conditions: the player holds it AND the game rule allows it.
        boolean owed = held(player)
                && SlrGameRules.enabled(player.level(), SlrGameRules.SYSTEM_AUTHORITY, true);
        // Turning the game rule off lifts the bonuses at the next pass but keeps the flag, so
        // turning the rule back on restores them.
        if (owed) {
            modifier(player, Attributes.MAX_HEALTH, HEALTH_ID, HEALTH_BONUS);
            modifier(player, Attributes.ATTACK_DAMAGE, DAMAGE_ID, DAMAGE_BONUS);
        } else {
            strip(player);
        }
        // Runs on every pass, whether the bonuses are owed or not.
        Monarch.refresh(player);
    }

    /** Lifts both bonuses. */
    private static void strip(ServerPlayer player) {
        modifier(player, Attributes.MAX_HEALTH, HEALTH_ID, 0.0);
        modifier(player, Attributes.ATTACK_DAMAGE, DAMAGE_ID, 0.0);
    }

    /** Sets ONE modifier to exactly this amount, leaving it alone when it already is. */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute,
                                 ResourceLocation modifierId, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        // Compare BEFORE touching, so an unchanged bonus is not removed and
        // re-added on every pass.
        AttributeModifier existing = instance.getModifier(modifierId);
        // The tolerance absorbs floating-point drift. Only the amount is compared, not the
        // operation.
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001) return;
        instance.removeModifier(modifierId);
        // An amount of 0 removes the modifier and adds nothing, which is how strip() lifts both
        // bonuses.
        if (amount > 0) {
            instance.addPermanentModifier(new AttributeModifier(modifierId, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * The colour every System-voiced line is written in: dark purple when silent,
     * light purple for a holder, {@code otherwise} for everyone else.
     */
    public static ChatFormatting voice(Player player, ChatFormatting otherwise) {
        // Silence wins over holding. title() tests in the same order, so the colour and the title
        // never disagree.
        if (silent(player)) return ChatFormatting.DARK_PURPLE;
        return held(player) ? ChatFormatting.LIGHT_PURPLE : otherwise;
    }

    private static boolean silent(Player player) {
        // && binds tighter than ||, so the Black Heart alone silences, while the SoloCraft check
        // counts only for a holder.
        return BlackHeart.held(player)
                || held(player) && SoloCraftCompat.hasTrueMonarchBlackHeart(player);
    }

    /**
     * The System is talking - colours {@code message} with {@link #voice}, whatever
     * it was written in.
     */
    public static Component say(Player player, Component message, ChatFormatting otherwise) {
        // The message is copied before styling, so the caller's component keeps its own style.
        return message.copy().withStyle(voice(player, otherwise));
    }

    /**
     * The title line for this player, derived from the same test as the colour.
     */
    public static Component title(Player player) {
        if (silent(player)) {
            return Component.translatable("message.slrdungeons.authority.silent")
                    .withStyle(ChatFormatting.DARK_PURPLE);
        }
        return held(player)
                ? Component.translatable("message.slrdungeons.authority.mine")
                          .withStyle(ChatFormatting.LIGHT_PURPLE)
                : Component.translatable("message.slrdungeons.authority.theirs")
                          .withStyle(ChatFormatting.GRAY);
    }
}
