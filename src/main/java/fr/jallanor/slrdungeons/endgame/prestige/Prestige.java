package fr.jallanor.slrdungeons.endgame.prestige;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.MonarchCourt;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.progress.system.SystemTier;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.story.StoryQuest;
import fr.jallanor.slrdungeons.util.HealthCeiling;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent.Post;

/**
 * The player's Prestiges. Prestiging resets the Campaign, the skills and the standing Monarchs in
 * exchange for a permanent bonus of {@link #PER_PRESTIGE} per count, up to {@link #MAX}, on max health
 * and attack damage.
 *
 * <p>Eligibility depends on the {@link SlrGameRules#PRESTIGE} gamerule, the finished Campaign and the
 * System tier required by {@link SlrGameRules#PRESTIGE_TIER}. The {@code /slrdungeons prestige} request
 * is two-step: the first call explains, a second call within the confirmation window performs it.
 *
 * <p>The bonus is one ADD_MULTIPLIED_TOTAL modifier per attribute, recomputed from the count and kept
 * under a ceiling (a share of {@link HealthCeiling#engineMax()} for health, {@link #DAMAGE_CEILING} for
 * damage). It is re-applied on login, on respawn and every {@link #POLL} ticks. The count persists in
 * {@code PlayerPersisted}.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Prestige {
    /** The count, in {@code PlayerPersisted}. */
    public static final String TAG_COUNT = "slrdungeons_prestige";

    /** Flat bonus per Prestige. */
    public static final double PER_PRESTIGE = 0.03;

    /** The highest Prestige count. */
    public static final int MAX = 5;

    /** The confirmation window, in ticks (30s). @see #request */
    public static final long CONFIRM_TICKS = 600;

    /** Modifiers id — one per attribute ; the magnitude is recomputed from {@link #TAG_COUNT}. */
    public static final ResourceLocation HEALTH_ID = SlrDungeons.id("prestige_health");
    /**
     * Fixed ids mean each re-apply replaces the same two modifiers instead of stacking new ones.
     */
    public static final ResourceLocation DAMAGE_ID = SlrDungeons.id("prestige_damage");

    /** The ceiling for the attack damage. */
    private static final double DAMAGE_CEILING = 1945.6;

    /** The health ceiling the bonus must stay under: 95% of the engine max. */
    private static double healthCeiling() {
        // Keeps the boosted max health strictly below the engine max, with a 5% margin.
        return HealthCeiling.engineMax() * 0.95;
    }

    /** The re-apply cadence, in ticks (10s). */
    private static final int POLL = 200;

    /** Pending confirmations: player to the server tick of the first request. @see #request */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    /**
     * Static holder for events and helpers; not instantiated.
     */
    private Prestige() {
    }

    /** Why a Prestige is not possible yet — the message says which condition is missing. */
    public enum Refusal {
        /**
         * Eligible. Both request and the dev check compare against this value.
         */
        NONE,
        /** The gamerule is off. */
        DISABLED,
        /** Already at {@link #MAX}. */
        MAXED,
        /** The Campaign isn't finished. */
        CAMPAIGN,
        /** The System is below the qualifying tier. */
        TIER;

        public String key() {
            // For example, TIER gives "message.slrdungeons.prestige.refused.tier". Locale.ROOT
            // keeps the lowercasing independent of the server locale.
            return "message.slrdungeons.prestige.refused." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** The player's current Prestige count. {@code null}-safe (0). */
    public static int count(@Nullable Player player) {
        // A missing tag reads as 0. Reading still creates the PlayerPersisted compound through
        // persisted.
        return player == null ? 0 : persisted(player).getInt(TAG_COUNT);
    }

    /** The bonus for a count — 0 for none, clamped to [0, {@link #MAX}]. */
    public static double bonus(int prestiges) {
        // bonus(3) = 0.09. bonus(8) is capped at 5 × 0.03 = 0.15, and a negative count gives 0.
        return Math.max(0, Math.min(prestiges, MAX)) * PER_PRESTIGE;
    }

    /**
     * The System tier a Prestige requires, from the gamerule (default Shadow Monarch). Clamped to a valid
     * ordinal.
     */
    public static int tierNeeded(@Nullable Level level) {
        int wanted = SlrGameRules.count(level, SlrGameRules.PRESTIGE_TIER, SystemTier.SHADOW_MONARCH.ordinal());
        // An out-of-range gamerule value is pinned to the first or last tier rather than failing
        // in byNumber.
        return Math.max(0, Math.min(SystemTier.values().length - 1, wanted));
    }

    /** Is the player eligible right now? */
    public static Refusal check(ServerPlayer player) {
        // The order decides which refusal is reported. Only the first failing condition is named,
        // so a maxed player on a disabled server sees DISABLED.
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.PRESTIGE, true)) {
            return Refusal.DISABLED;
        }
        if (count(player) >= MAX) {
            return Refusal.MAXED;
        }
        if (!StoryHandler.finished(player)) {
            return Refusal.CAMPAIGN;
        }
        if (SystemEvolution.tier(player).ordinal() < tierNeeded(player.level())) {
            return Refusal.TIER;
        }
        return Refusal.NONE;
    }

    /**
     * The two-step gate. Refusal → the System names the missing condition. First request → the System
     * explains what is reset and kept, and arms the confirmation window. Second request within 30s → the
     * rebirth ({@link #perform}). A request after the window restarts the asking.
     *
     * @return {@code 0} refused, {@code 1} asked, {@code 2} performed — the command maps it to its result.
     */
    public static int request(ServerPlayer player) {
        Refusal refusal = check(player);
        if (refusal != Refusal.NONE) {
            PENDING.remove(player.getUUID());
            // Every refusal key gets the same three arguments (quest count, needed tier name,
            // MAX). Each translation uses the ones it needs. Any armed confirmation is dropped, so
            // the next accepted request asks again.
            player.sendSystemMessage(Component.translatable(refusal.key(),
                            StoryQuest.count(), Component.translatable(SystemTier.byNumber(tierNeeded(player.level())).nameKey(
                                            MonarchIdentity.shadowMonarch(player))),
                            MAX)
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // The window is inclusive. Asked at tick 1000, requests through tick 1600 confirm, and
        // tick 1601 asks again. A stored tick later than now never confirms.
        int now = player.getServer().getTickCount();
        Integer asked = PENDING.get(player.getUUID());
        if (asked != null && now >= asked && now - asked <= CONFIRM_TICKS) {
            PENDING.remove(player.getUUID());
            perform(player);
            return 2;
        }

        // A first or expired request overwrites the stored tick, restarting the 30s window.
        PENDING.put(player.getUUID(), now);
        for (Component line : explanation(player)) {
            player.sendSystemMessage(line);
        }
        return 1;
    }

    /** The System's explanation — what it resets, what it keeps, what it grants, and how to commit. */
    private static List<Component> explanation(ServerPlayer player) {
        // check has already refused at MAX, so next is at most MAX here.
        int next = count(player) + 1;
        List<Component> lines = new ArrayList<>();
        lines.add(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.prestige.ask", next), ChatFormatting.LIGHT_PURPLE));
        lines.add(Component.translatable("message.slrdungeons.prestige.resets").withStyle(ChatFormatting.RED));
        lines.add(Component.translatable("message.slrdungeons.prestige.keeps").withStyle(ChatFormatting.GREEN));
        // Shown as a whole percent: the second Prestige gives round(0.06 × 100) = 6.
        lines.add(Component.translatable("message.slrdungeons.prestige.grants",
                        Math.round(bonus(next) * 100), next)
                .withStyle(ChatFormatting.GOLD));
        // The button runs the same command, so clicking it is the second step. 600 / 20 = 30
        // seconds at 20 ticks per second.
        lines.add(Component.translatable("message.slrdungeons.prestige.confirm",
                        Component.translatable("message.slrdungeons.prestige.confirm.button")
                                .withStyle(style -> style.withColor(ChatFormatting.LIGHT_PURPLE).withBold(true)
                                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                                "/slrdungeons prestige"))
                                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                                Component.translatable("message.slrdungeons.prestige.confirm.hover")))),
                        CONFIRM_TICKS / 20)
                .withStyle(ChatFormatting.GRAY));
        return lines;
    }

    /**
     * The confirmed rebirth. Resets the Campaign ({@link StoryHandler#resetCampaign}), the skills
     * ({@link SkillHandler#resetForPrestige}), the standing Monarchs ({@link MonarchCourt#forget}) and the
     * System peak ({@link SystemEvolution#forgetPeak}), then stores the new count, re-applies the bonus,
     * syncs the System, grants the title, emits the signal and shows the title, sound, message and
     * broadcast. The count caps at {@link #MAX}.
     *
     * @return the new count.
     */
    public static int perform(ServerPlayer player) {
        // perform can be reached without request (dev force), so the cap is applied again here.
        int next = Math.min(MAX, count(player) + 1);

        //The progression resets
        StoryHandler.resetCampaign(player);
        // All resets run before the new count is stored, so nothing below sees the old
        // progression.
        SkillHandler.resetForPrestige(player);
        MonarchCourt.forget(player);
        SystemEvolution.forgetPeak(player);

        //What persists — the count plus the re-apply
        persisted(player).putInt(TAG_COUNT, next);
        // apply reads the count back from the tag, so it must follow putInt.
        apply(player);
        SystemEvolution.onInvested(player);
        ModNetwork.sendSystemTo(player);

        // One title per level, for example "prestige_3".
        HunterTitles.grant(player, "prestige_" + next);
        QuestSignals.emit(player, "prestige", null, next);

        //Title, sound and messages
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("event.slrdungeons.prestige.title", next)
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("event.slrdungeons.prestige.subtitle", Math.round(bonus(next) * 100))
                        .withStyle(ChatFormatting.GOLD)));
        player.playNotifySound(ModSounds.FX_POWER_UP.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.prestige.done", next, Math.round(bonus(next) * 100)),
                ChatFormatting.LIGHT_PURPLE));

        // A null server skips only the broadcast. The player-facing effects above have already
        // been sent.
        if (player.getServer() != null) {
            player.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.slrdungeons.prestige.broadcast",
                                    player.getGameProfile().getName(), next)
                            .withStyle(ChatFormatting.DARK_PURPLE), false);
        }
        SlrLog.debug("{} prestiged to {}", player.getGameProfile().getName(), next);
        return next;
    }

    /** Sets the count and re-applies the bonus. Clamped to [0, {@link #MAX}]. */
    public static void setCount(ServerPlayer player, int prestiges) {
        // For example, 9 is stored as 5. setCount(player, 0) removes both modifiers through apply.
        persisted(player).putInt(TAG_COUNT, Math.max(0, Math.min(MAX, prestiges)));
        apply(player);
    }

    /** Re-apply the bonus on the two attributes. */
    public static void apply(ServerPlayer player) {
        // A count of 0 yields a bonus of 0, which makes underCeiling remove any existing modifier.
        double bonus = bonus(count(player));
        underCeiling(player, Attributes.MAX_HEALTH, HEALTH_ID, bonus, healthCeiling());
        underCeiling(player, Attributes.ATTACK_DAMAGE, DAMAGE_ID, bonus, DAMAGE_CEILING);
        // After the health bonus shrinks or is capped, current health can exceed the new max, so
        // it is pulled down.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth()); //if the bonus was just capped
        }
    }

    /**
     * Sets ONE ADD_MULTIPLIED_TOTAL modifier (ours) to the wanted share, reduced so the attribute's total
     * value stays at or under {@code ceiling}. The current amount is divided back out of the measured
     * value, so the result is computed from the value without our modifier.
     */
    private static void underCeiling(ServerPlayer player, Holder<Attribute> holder, ResourceLocation id,
                                     double wanted, double ceiling) {
        AttributeInstance instance = player.getAttribute(holder);
        // A player without the attribute is left untouched.
        if (instance == null) {
            return;
        }
        AttributeModifier had = instance.getModifier(id);
        double current = had == null ? 0.0 : had.amount();
        //A modifier with another operation under our id is dropped and rebuilt
        if (had != null && had.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
            instance.removeModifier(id);
            had = null;
            current = 0.0;
        }
        double amount = wanted;
        if (wanted > 0) {
            // Undoes only our factor. At 109 with our 0.09, without = 100. The 1.0e-6 floor avoids
            // dividing by zero on a zero value.
            double without = instance.getValue() / (1.0 + current);
            // Damage at without = 1900: 1945.6 / 1900 − 1 ≈ 0.024, so 0.024 is applied instead of
            // the wanted 0.09. Above the ceiling, the amount becomes 0.
            amount = Math.min(wanted, Math.max(0.0, (ceiling / Math.max(1.0e-6, without)) - 1.0));
        }
        // An unchanged amount skips the remove/add, so the 10s poll does not churn modifiers.
        if (had != null && Math.abs(current - amount) < 1.0e-4) {
            return;
        }
        instance.removeModifier(id);
        // A zero amount leaves no modifier at all rather than a zero-valued one.
        if (amount > 0) {
            instance.addPermanentModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** The {@code PlayerPersisted} compound, created if missing. */
    static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // getCompound returns a detached empty tag for a missing key, so the compound is stored
        // first for writes to persist.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Modifiers are recomputed from the stored count, so a changed ceiling or base takes
            // effect on login.
            apply(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            apply(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(Post event) {
        // Only players with a count are polled. Dropping to 0 goes through setCount, which applies
        // immediately.
        if (event.getEntity() instanceof ServerPlayer player
                && SlrPoll.due(player, POLL) && count(player) > 0) {
            apply(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A confirmation never survives a reconnect.
        PENDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Stored ticks belong to this server run's tick counter, so they are discarded with it.
        PENDING.clear();
    }
}
