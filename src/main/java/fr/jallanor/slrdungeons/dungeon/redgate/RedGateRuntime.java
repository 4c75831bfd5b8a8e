package fr.jallanor.slrdungeons.dungeon.redgate;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.loot.star.StarDropHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.SurpriseRedGates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * The Red Gate runtime: boosts the stats of Red Gate mobs and layers a seeded draw of
 * {@linkplain RedGateModifier modifiers} onto them.
 */
public final class RedGateRuntime {
    private RedGateRuntime() {
    }

    /** Applies the Red Gate to dungeon mobs as they join a dungeon level. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Attributes and effects are changed on the server only.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof DungeonMobEntity creature) {
            if (!SlrConfig.customDungeonsEnabled() || !SlrWorlds.inADungeon(event.getLevel())) {
                return;
            }
            // A Red Gate dungeon makes every one of its mobs fair game. Any other dungeon catches only
            // the mobs the surprise Red Gates claim.
            if (isRedGateDungeon(creature) || SurpriseRedGates.claimsForRedGate(creature)) {
                applyRedGate(creature);
            }
        }
    }

    /** Marks the mob as a Red Gate mob, boosts its stats and layers the modifiers on. */
    public static void applyRedGate(DungeonMobEntity creature) {
        StarDropHandler.markRedGate(creature);
        applyStatMultipliers(creature);
        // The game rule (defaulting to the config) can switch the modifiers off; the stat boost above
        // always applies.
        if (!SlrGameRules.enabled(creature.level(), SlrGameRules.RED_GATE_MODIFIERS,
                SlrConfig.redGateModifiersEnabled())) {
            return;
        }
        // Applied in enum order, because the set is an EnumSet.
        for (RedGateModifier modifier : modifiersFor(creature)) {
            modifier.apply(creature);
        }
    }

    /** Red Gate active here: a Red Gate dungeon, or one the surprise event flipped. */
    public static boolean isInsideRedGate(DungeonMobEntity creature) {
        return SlrWorlds.inADungeon(creature.level())
                && (isRedGateDungeon(creature) || SurpriseRedGates.isSurprise(creature));
    }

    public static boolean isRedGateDungeon(DungeonMobEntity creature) {
        return ContentIndex.dungeon(creature.definition().dungeonId())
                .map(DungeonEntry::redGate)
                .orElse(false);
    }

    /**
     * The modifiers rolled for this mob's run, seeded by its dungeon instance id, or by its dungeon id
     * when there is none.
     */
    public static Set<RedGateModifier> modifiersFor(DungeonMobEntity creature) {
        String instance = SoloCraftCompat.getDungeonInstanceId(creature);
        // Every mob of one instance hashes the same string, so all of them roll the same
        // modifiers. String.hashCode is fixed by the language, so the roll also holds across
        // restarts.
        String seedSource = instance == null || instance.isBlank() ? creature.definition().dungeonId() : instance;
        return modifiersForSeed(seedSource.hashCode(),
                SlrConfig.redGateMinModifiers(), SlrConfig.redGateMaxModifiers());
    }

    /** Draws between minimum and maximum distinct modifiers, the same ones for the same seed. */
    public static Set<RedGateModifier> modifiersForSeed(int seed, int minimum, int maximum) {
        RedGateModifier[] all = RedGateModifier.values();
        // Clamps to the modifier count. With 5 modifiers: min 2 and max 9 give 2..5; min 4 and max
        // 1 give exactly 4; negative values give 0.
        int low = Math.max(0, Math.min(minimum, all.length));
        int high = Math.max(low, Math.min(maximum, all.length));
        if (high == 0) {
            return EnumSet.noneOf(RedGateModifier.class);
        }
        Random random = new Random(seed);
        // With low 2 and high 5, nextInt(4) gives 0..3, so the count is 2..5. This draw comes
        // before the shuffle, so both use the same sequence.
        int count = low + (high > low ? random.nextInt(high - low + 1) : 0);
        List<RedGateModifier> pool = new ArrayList<>(List.of(all));
        Collections.shuffle(pool, random);
        Set<RedGateModifier> chosen = EnumSet.noneOf(RedGateModifier.class);
        // The EnumSet iterates in declaration order, not draw order, so the banner lists modifiers
        // in enum order.
        chosen.addAll(pool.subList(0, Math.min(count, pool.size())));
        return chosen;
    }

    private static final ResourceLocation HEALTH_ID = ResourceLocation.fromNamespaceAndPath(
            "slrdungeons", "red_gate_health");
    private static final ResourceLocation DAMAGE_ID = ResourceLocation.fromNamespaceAndPath(
            "slrdungeons", "red_gate_damage");

    /** Red Gate multipliers on top of the scaling. ADD_MULTIPLIED_BASE means base x (1 + extra). */
    private static void applyStatMultipliers(DungeonMobEntity creature) {
        boolean boss = creature.tier() == MobTier.BOSS;
        double health = boss ? SlrConfig.redGateBossHealth() : SlrConfig.redGateMobHealth();
        double damage = boss ? SlrConfig.redGateBossDamage() : SlrConfig.redGateMobDamage();
        // A configured x1.5 becomes an extra 0.5. Values of 1.0 or less give an amount of 0 or
        // less, which addMultiplier skips, so the config can never weaken a mob.
        boolean healthChanged = addMultiplier(creature, Attributes.MAX_HEALTH, HEALTH_ID, health - 1.0D);
        addMultiplier(creature, Attributes.ATTACK_DAMAGE, DAMAGE_ID, damage - 1.0D);
        // Raising max health leaves current health unchanged, so the mob is refilled. This happens
        // only when the modifier is new, so a reload does not heal a wounded mob.
        if (healthChanged) {
            creature.setHealth(creature.getMaxHealth());
        }
        SlrLog.debug("Red Gate: {} at x{} health, x{} damage", creature.definition().id(), health, damage);
    }

    private static boolean addMultiplier(DungeonMobEntity creature, Holder<Attribute> attribute,
            ResourceLocation modifierId, double amount) {
        // Non-positive extras are ignored, not applied as reductions.
        if (amount <= 0.0D) {
            return false;
        }
        AttributeInstance instance = creature.getAttribute(attribute);
        if (instance != null && instance.getModifier(modifierId) == null) {
            instance.addPermanentModifier(new AttributeModifier(modifierId, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            return true;
        }
        return false;
    }

    /** The chat banner: the entered title, then each modifier's description. */
    public static Component banner(Set<RedGateModifier> modifiers) {
        Component title = Component.translatable("redgate.slrdungeons.entered")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        if (modifiers.isEmpty()) {
            return title;
        }
        Component body = Component.literal(" ");
        for (RedGateModifier modifier : modifiers) {
            // The body is retyped as Component, so copy() is needed to get a mutable component to
            // append to.
            body = body.copy()
                    .append(Component.translatable(modifier.descriptionKey()).withStyle(ChatFormatting.RED))
                    .append(Component.literal("  "));
        }
        // The appended parts inherit the title's style. The modifier lines override the colour to
        // red but stay bold.
        return title.copy().append(body);
    }
}
