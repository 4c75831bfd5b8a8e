package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.duel.DuelState;
import fr.jallanor.slrdungeons.util.SlrLog;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * The Monarch power of the {@link SystemAuthority system}.
 *
 * <p>It is <b>opt-in</b>: the {@code slrMonarchPower} game rule decides whether a System bearer
 * owns it at all, and {@code slrMonarchMultiplier} sets his strength multiplier (at least 1).
 * While it is on:
 * <ul>
 *   <li>his attack damage is multiplied by the multiplier;</li>
 *   <li>he moves 60% faster and swings twice as fast;</li>
 *   <li>he carries a flat bonus of armour and armour toughness;</li>
 *   <li>fall damage never reaches him;</li>
 *   <li>incoming damage is divided by the multiplier, except in a duel, against willpower strain,
 *       and against a God blow while he is not the complete Monarch ({@link GodDominion}).</li>
 * </ul>
 *
 * <p>Everything about the player's feel is an attribute modifier, stripped the moment the power
 * is off.
 */
public final class Monarch {

    /**
     * Two seconds at the standard 20 ticks a second; handed out by poll() for whoever drives
     * refresh.
     */
    private static final int POLL = 40;

    private static final ResourceLocation HEALTH = id("monarch_health");
    private static final ResourceLocation DAMAGE = id("monarch_damage");
    private static final ResourceLocation ARMOUR = id("monarch_armour");
    private static final ResourceLocation TOUGHNESS = id("monarch_toughness");
    private static final ResourceLocation SPEED = id("monarch_speed");
    private static final ResourceLocation SWING = id("monarch_swing");

    /** +60 % move speed, +100 % attack speed. */
    private static final double SPEED_BONUS = 0.60D;
    private static final double SWING_BONUS = 1.00D;

    /*
     * Armour and toughness are FLAT, not multiplied, so an unarmoured player is protected too.
     */
    private static final double ARMOUR_POINTS = 20.0D;
    private static final double TOUGHNESS_POINTS = 12.0D;

    /**
     * Matched by key only, so if no damage type with this id is registered, no source ever matches
     * and the strain is softened like any other blow.
     */
    private static final ResourceKey<DamageType> WILLPOWER_STRAIN = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("sololeveling", "willpower_strain"));

    private Monarch() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", path);
    }

    /** The polling interval, in ticks. */
    public static int poll() {
        return POLL;
    }

    /**
     * Marks whether the one-time reset of the old Monarch defaults has already run in this world.
     * A world saved before has the mark and reads as not fresh.
     */
    private static final class DefaultsCarried extends SavedData {

        /**
         * Only the constructor leaves this true; a world that already has the file is read through
         * the loader below, which sets it false.
         */
        private boolean fresh = true;

        private DefaultsCarried() {
        }

        /**
         * Nothing is written: the file's existence alone is the mark.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            return tag;
        }
    }

    /**
     * Once per world: if the power is still on at x100, it is reset to off, x1 - see
     * {@link DefaultsCarried}.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // computeIfAbsent builds a fresh mark only when the world has no saved file; an existing
        // file goes through the loader and reads as not fresh.
        DefaultsCarried mark = server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(DefaultsCarried::new, (tag, registries) -> {
                    DefaultsCarried read = new DefaultsCarried();
                    read.fresh = false;
                    return read;
                }), "slrdungeons_monarch_defaults");
        if (!mark.fresh) {
            return;
        }
        // Marked before the rules are checked, so the reset is tried at most once per world, even
        // when the rules hold other values.
        mark.fresh = false;
        // Without this the empty mark is never saved and the next start would read as fresh again.
        mark.setDirty();

        GameRules rules = server.getGameRules();
        // Only the exact pair on and 100 is reset; any other combination is left as the player set
        // it.
        if (rules.getBoolean(SlrGameRules.MONARCH_POWER)
                && rules.getInt(SlrGameRules.MONARCH_MULTIPLIER) == 100) {
            rules.getRule(SlrGameRules.MONARCH_POWER).set(false, server);
            rules.getRule(SlrGameRules.MONARCH_MULTIPLIER).set(1, server);
            SlrLog.warn("slrMonarchPower was still at its old default (on, x100) in this world"
                    + " and has been reset to off, x1. Set the two game rules again to have it back.");
        }
    }

    /** Does this player wear the power? He must hold the System and the game rule must be on. */
    public static boolean is(ServerPlayer player) {
        // The power rule defaults to off when unset, unlike slrSystemAuthority, which defaults to
        // on.
        return SystemAuthority.held(player)
                && SlrGameRules.enabled(player.level(), SlrGameRules.MONARCH_POWER, false);
    }

    /**
     * The bearer's strength multiplier while the power is on, at least 1; 1 when it is off.
     */
    public static double multiplier(ServerPlayer player) {
        if (!is(player)) {
            return 1.0D;
        }
        // A rule of 0 or below is clamped to 1; a rule of 5 gives 5.0.
        int rank = Math.max(1, SlrGameRules.count(player.level(),
                SlrGameRules.MONARCH_MULTIPLIER, 1));
        return rank;
    }

    /** Recomputes - and is IDEMPOTENT: a modifier is replaced only if it changed. */
    public static void refresh(ServerPlayer player) {
        if (!is(player)) {
            strip(player);
            return;
        }
        double times = multiplier(player);
        // ADD_MULTIPLIED_BASE adds bonus times the base, so the multiplier is turned into a bonus:
        // x5 gives 4.0, base x5; x1 gives 0.0, a modifier that changes nothing.
        double bonus = times - 1.0D;
        // Max health is no longer raised; a leftover modifier from before is removed.
        clear(player, Attributes.MAX_HEALTH, HEALTH);
        multiply(player, Attributes.ATTACK_DAMAGE, DAMAGE, bonus);

        multiply(player, Attributes.MOVEMENT_SPEED, SPEED, SPEED_BONUS);

        multiply(player, Attributes.ATTACK_SPEED, SWING, SWING_BONUS);

        flat(player, Attributes.ARMOR, ARMOUR, ARMOUR_POINTS);

        flat(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS, TOUGHNESS_POINTS);
    }

    /** The power is off: he carries none of it. */
    public static void strip(ServerPlayer player) {
        // Every id refresh or clear may add must be listed here, or it stays on the player after
        // the power is off.
        Object[][] holders = {
                {Attributes.MAX_HEALTH, HEALTH},
                {Attributes.ATTACK_DAMAGE, DAMAGE},
                {Attributes.MOVEMENT_SPEED, SPEED},
                {Attributes.ATTACK_SPEED, SWING},
                {Attributes.ARMOR, ARMOUR},
                {Attributes.ARMOR_TOUGHNESS, TOUGHNESS}
        };
        for (Object[] entry : holders) {
            @SuppressWarnings("unchecked")
            AttributeInstance attribute = player.getAttribute((Holder<Attribute>) entry[0]);
            if (attribute != null) {
                attribute.removeModifier((ResourceLocation) entry[1]);
            }
        }
        // Dropping a max-health modifier can leave health above the new maximum.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /** Softens the blows a Monarch takes, and cancels his fall damage. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !is(player)) {
            return;
        }
        DamageSource source = event.getSource();

        // Fall damage means nothing to a Monarch.
        if (source.is(DamageTypeTags.IS_FALL)) {
            event.setCanceled(true);
            return;
        }

        // A duel goes by its own rules, not by his strength.
        if (DuelState.inDuel(player)) {
            return;
        }

        // Willpower strain wears a Monarch down like anyone else.
        if (source.is(WILLPOWER_STRAIN)) {
            return;
        }

        // A God blow is not softened unless he is the complete Monarch.
        if (godRefusesSoftening(player, source)) {
            SlrLog.debug("monarch: {} is not softened against a God blow", player.getGameProfile().getName());
            return;
        }

        float currentAmount = event.getAmount();
        float softened = soften(player, currentAmount);

        // soften never raises a blow; the amount is only written when it actually went down.
        if (softened < currentAmount) {
            event.setAmount(softened);
        }
    }

    /**
     * True when the blow comes from a God creature, the {@link GodDominion} is active, and the
     * player is not the complete Monarch ({@link MonarchIdentity#complete}).
     */
    private static boolean godRefusesSoftening(ServerPlayer player, DamageSource source) {
        return GodDominion.isGodCreature(source.getEntity())
                && GodDominion.active(player.level())
                && !MonarchIdentity.complete(player);
    }

    private static float soften(ServerPlayer player, float amount) {
        double times = multiplier(player);
        if (times <= 1.0D) {
            return amount;
        }
        // Example: 30 damage at x5 arrives as 6.
        return (float) (amount / times);
    }

    /** {@code bonus} added on top of the base value ({@code ADD_MULTIPLIED_BASE}), idempotent. */
    private static void multiply(ServerPlayer player, Holder<Attribute> attribute,
                                 ResourceLocation modifierId, double bonus) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier had = instance.getModifier(modifierId);
        // Same amount within 1e-6: the modifier and the debug line are left alone, so repeated
        // polls change nothing.
        if (had != null && Math.abs(had.amount() - bonus) < 1.0e-6) {
            return;
        }
        // An id can sit only once on an attribute, so the old modifier goes before the new one is
        // added.
        instance.removeModifier(modifierId);
        instance.addPermanentModifier(new AttributeModifier(modifierId, bonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        SlrLog.debug("monarch: {} now carries {} x{}", player.getGameProfile().getName(),
                modifierId.getPath(), bonus + 1.0D);
    }

    /** A flat {@code amount} added, whatever the base already is - added only once. */
    private static void flat(ServerPlayer player, Holder<Attribute> attribute,
                             ResourceLocation modifierId, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier had = instance.getModifier(modifierId);
        // Any modifier with this id is kept whatever its amount; a new amount is applied only
        // after strip has removed the old one.
        if (had != null) {
            return;
        }
        instance.addPermanentModifier(new AttributeModifier(modifierId, amount,
                AttributeModifier.Operation.ADD_VALUE));
    }

    /** Removes an obsolete modifier only IF present - without creating anything. */
    private static void clear(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation modifierId) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null || instance.getModifier(modifierId) == null) {
            return;
        }
        instance.removeModifier(modifierId);
        // Same clamp as in strip: a removed max-health modifier can leave health above the
        // maximum.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        SlrLog.debug("monarch: cleared a stale {} from {}", modifierId.getPath(),
                player.getGameProfile().getName());
    }

}
