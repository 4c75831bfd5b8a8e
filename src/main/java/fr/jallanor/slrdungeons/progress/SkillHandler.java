package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.system.PurchaseReport;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.util.HealthCeiling;
import fr.jallanor.slrdungeons.util.SlrLog;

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
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Persists each player's skill investment - a point pool and a level per
 * {@link Skill} - on the player itself under their persisted-data compound,
 * which survives death and respawn.
 *
 * <p>The point pool, the levels, and every bonus below are strictly per player.
 *
 * <p>The bonuses land as attribute modifiers recalculated from scratch on
 * respawn and login, so they can never stack up by being applied twice.
 */
public final class SkillHandler {

    /**
     * Key for the point pool. Each skill's level is stored under LEVEL plus the skill id, so
     * renaming either prefix or an id leaves stored progress behind under the old key.
     */
    private static final String POINTS = "slrdungeons_skill_points";
    private static final String LEVEL = "slrdungeons_skill_";

    private SkillHandler() {}

    /**
     * Creates the persisted compound when it is absent, so the reads and writes below always find
     * a compound under that key.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(Player.PERSISTED_NBT_TAG)) {
            data.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return data.getCompound(Player.PERSISTED_NBT_TAG);
    }

    public static int points(Player player) {
        return persisted(player).getInt(POINTS);
    }

    public static int levelOf(Player player, Skill skill) {
        // Capped on READ, not just on spend: a value a command or another mod
        // wrote directly is clamped the same way, so every consumer sees a sane
        // level, whatever was stored.
        return Math.max(0, Math.min(100000, persisted(player).getInt(LEVEL + skill.id())));
    }

    /** Awards points and tells the player their new total. */
    public static void award(ServerPlayer player, int amount) {
        // Zero or negative awards are ignored, and so is every award while the skill-point game
        // rule is off.
        if (amount <= 0 || !SlrGameRules.enabled(player.level(), SlrGameRules.SKILL_POINTS, true)) return;
        persisted(player).putInt(POINTS, points(player) + amount);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.skill.awarded", amount, points(player)),
                ChatFormatting.LIGHT_PURPLE));
        ModNetwork.sendSystemTo(player);
    }

    /**
     * Takes {@code amount} points back. Taking MORE than the player holds simply
     * leaves a balance of zero.
     */
    public static void take(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        persisted(player).putInt(POINTS, Math.max(0, points(player) - amount));
    }

    /**
     * Wipes every skill level and empties the point pool - the other half of
     * prestiging.
     */
    public static void resetForPrestige(ServerPlayer player) {
        CompoundTag data = persisted(player);
        for (Skill skill : Skill.values()) {
            data.remove(LEVEL + skill.id());
        }
        data.putInt(POINTS, 0);
        apply(player); // the bonuses are attribute modifiers - they must be lifted now
        ModNetwork.sendSystemTo(player);
        SystemEvolution.onInvested(player);
        SlrLog.debug("{} gave every skill level back for a prestige", player.getGameProfile().getName());
    }

    /** Why a spend did or did not go through - the menu words each differently. */
    public enum Result { SPENT, AT_MAX, TOO_POOR, DISABLED }

    /** Spends points on one skill, if it is below the cap and the player can pay the cost. */
    public static Result spend(ServerPlayer player, Skill skill) {
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.SKILL_POINTS, true)) return Result.DISABLED;
        int current = levelOf(player, skill);
        // This 100000 must match the clamp in levelOf. A stored value above it reads back as
        // exactly 100000, so it lands here as AT_MAX.
        if (current >= 100000) return Result.AT_MAX;
        // The cost depends on the level being bought.
        int cost = skill.costOf(current + 1);
        // The checks run in this order. A maxed skill therefore reports AT_MAX even when the
        // player is also short of points, and no cost is ever asked for a level past the cap.
        if (points(player) < cost) return Result.TOO_POOR;

        // Read the bonus and the attribute before the level goes up, to put
        // "before -> after" in the purchase report. Skills that write no
        // attribute produce NaN here.
        double bonusBefore = bonus(player, skill);
        double valueBefore = attributeOf(player, skill);

        // Both writes come before apply(), which reads the new level through bonus(). The "after"
        // values in the report are read only once apply() has run.
        CompoundTag data = persisted(player);
        data.putInt(POINTS, points(player) - cost);
        data.putInt(LEVEL + skill.id(), current + 1);
        apply(player);

        PurchaseReport.skillRaised(player, skill, current + 1,
                bonusBefore, bonus(player, skill),
                valueBefore, attributeOf(player, skill));

        // The FIRST point in a skill announces it as acquired.
        if (current == 0) SystemNotices.acquired(player, Component.translatable(skill.nameKey()));

        ModNetwork.sendSystemTo(player);
        SystemEvolution.onInvested(player);
        SlrLog.debug("{} raised {} to {}", player.getGameProfile().getName(), skill.id(), current + 1);
        return Result.SPENT;
    }

    public static int invested(Player player) { return SystemEvolution.invested(player); }

    /**
     * The value a skill writes to, or NaN when it writes to none.
     *
     * <p>Only skills that drive an attribute produce a real before/after.
     */
    private static double attributeOf(ServerPlayer player, Skill skill) {
        // Only these three skills drive an attribute here. Dominion and Fortune are read as
        // multipliers through bonus() instead.
        return switch (skill) {
            case VITALITY -> player.getMaxHealth();
            case FEROCITY -> player.getAttributeValue(Attributes.ATTACK_DAMAGE);
            case HASTE -> player.getAttributeValue(Attributes.MOVEMENT_SPEED);
            default -> Double.NaN;
        };
    }

    // --- applying the investments -------------------------------------------
    //
    // Recalculated from scratch, never stacked - see the class comment.

    private static final ResourceLocation VITALITY_ID =
            ResourceLocation.fromNamespaceAndPath("slrdungeons", "skill_vitality");
    private static final ResourceLocation FEROCITY_ID =
            ResourceLocation.fromNamespaceAndPath("slrdungeons", "skill_ferocity");
    private static final ResourceLocation HASTE_ID =
            ResourceLocation.fromNamespaceAndPath("slrdungeons", "skill_haste");

    /** The highest attack damage Ferocity may lift the player to. */
    private static final double FEROCITY_CEILING = 1843.2;
    /** Vitality may lift max health to at most 90% of the engine's health cap. */
    private static double vitalityCeiling() { return HealthCeiling.engineMax() * 0.9; }
    /**
     * This caps Haste's modifier, not the speed itself. With the total-multiplied operation, 1.0
     * means at most double whatever the rest gives.
     */
    private static final double HASTE_CEILING = 1.0;  // +100% movement speed max

    /**
     * How many points of a skill count at full value before further ones start to
     * fall off - read from the game rule, never below 1.
     */
    public static int softCap(Level level) {
        // Never below 1, and the rule defaults to 5.
        return Math.max(1, SlrGameRules.count(level, SlrGameRules.SKILL_SOFT_CAP, Skill.DEFAULT_SOFT_CAP));
    }

    /**
     * The effective bonus a skill currently grants - its levels read through the
     * soft cap, times the skill's per-level value.
     *
     * <p>Every consumer reads skills through THIS, never through the level and
     * {@link Skill#perLevel()} by hand, so the soft cap cannot be bypassed.
     */
    public static double bonus(Player player, Skill skill) {
        // Example: with perLevel 0.02 and effectiveLevels returning 5, the bonus is 0.1, which
        // applies as +10% for the attribute skills.
        return Skill.effectiveLevels(levelOf(player, skill), softCap(player.level())) * skill.perLevel();
    }

    /** Re-applies the Vitality, Ferocity and Haste modifiers. */
    public static void apply(ServerPlayer player) {
        // Vitality and Ferocity are squeezed under ceilings that count every other modifier. Haste
        // is only capped on its own amount.
        underCeiling(player, Attributes.MAX_HEALTH, VITALITY_ID,
                bonus(player, Skill.VITALITY), vitalityCeiling());
        underCeiling(player, Attributes.ATTACK_DAMAGE, FEROCITY_ID,
                bonus(player, Skill.FEROCITY), FEROCITY_CEILING);
        modifier(player, Attributes.MOVEMENT_SPEED, HASTE_ID,
                Math.min(HASTE_CEILING, bonus(player, Skill.HASTE)));

        // A lower max health must not leave the player above it.
        if (player.getHealth() > player.getMaxHealth()) {
            // This runs after all three modifiers, so it compares against the final max health.
            player.setHealth(player.getMaxHealth());
        }
    }

    /** The Dominion multiplier - 1.0 plus the Dominion bonus. */
    public static double dominion(Player player) { return 1.0 + bonus(player, Skill.DOMINION); }

    /** The Fortune multiplier - 1.0 plus the Fortune bonus. */
    public static double fortune(Player player) { return 1.0 + bonus(player, Skill.FORTUNE); }

    /** Sets an attribute modifier to EXACTLY {@code amount} - never an add on top. */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        // Removed first so the amount replaces the old one instead of adding to it. A zero or
        // negative amount leaves no modifier at all.
        instance.removeModifier(id);
        if (amount > 0) {
            instance.addPermanentModifier(new AttributeModifier(
                    id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Sets a multiplicative modifier SO THAT THE FINAL VALUE CANNOT EXCEED
     * {@code ceiling} - counting whatever else already raises the attribute.
     */
    private static void underCeiling(ServerPlayer player, Holder<Attribute> attribute,
                                     ResourceLocation id, double wanted, double ceiling) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        instance.removeModifier(id);  // measure the rest, not ourselves

        // Floored at 1 so the division below cannot blow up on a zero or tiny value.
        double without = Math.max(1, instance.getValue());
        // Example: the rest gives 20 and the ceiling is 36. Room is 36 / 20 - 1 = 0.8, and a total
        // multiplier of 1 + 0.8 lifts 20 to exactly 36. If the rest already reaches the ceiling,
        // room is 0 and no modifier is added.
        double room = Math.max(0, ceiling / without - 1);
        double amount = Math.min(wanted, room);
        if (amount > 0) {
            instance.addPermanentModifier(new AttributeModifier(
                    id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    // --- recalculation -------------------------------------------------------
    //
    // The bonuses are re-asserted on login and on every respawn.

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Modifiers are recomputed only here, on respawn, on a spend and on a prestige reset. A
        // changed soft-cap rule or health cap reaches an online player only at one of those
        // points.
        if (event.getEntity() instanceof ServerPlayer player) apply(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) apply(player);
    }
}
