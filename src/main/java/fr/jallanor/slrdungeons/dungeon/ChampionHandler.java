package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.content.LandmarkHandler;
import fr.jallanor.slrdungeons.dungeon.redgate.RedGateModifier;
import fr.jallanor.slrdungeons.dungeon.redgate.RedGateRuntime;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.trade.TraderHandler;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * A rare <b>CHAMPION</b>: with a configured chance a spawned grunt ({@link MobTier#NORMAL}) is
 * promoted into a tougher named foe — more HP, harder hits, a gold glow and nameplate, and a few
 * {@link RedGateModifier} traits — that drops every item stack twice.
 *
 * <p><b>Gating.</b> Only plain NORMAL grunts promote. Red Gate mobs, mimics, shadows and the
 * furnishings (trader/instructor/quartermaster) stay untouched.
 */
public final class ChampionHandler {

    /** NBT flag marking a promoted champion. */
    public static final String TAG_CHAMPION = "slrdungeons_champion";
    /** Set once a mob's roll has been made (NBT persists on the mob, so no re-roll on reload). */
    private static final String TAG_JUDGED = "slrdungeons_champion_judged";

    /** Stable modifier ids — guard against re-adding the same modifier. */
    private static final ResourceLocation HEALTH_ID = id("champion_health");
    /**
     * demote removes these modifiers through literal paths. Renaming either id means updating that
     * list too.
     */
    private static final ResourceLocation DAMAGE_ID = id("champion_damage");

    /** Added max-health multiplier (0.5 = +50%). */
    private static final double HEALTH_BONUS = 0.5;
    /** Added attack-damage multiplier (0.25 = +25%). */
    private static final double DAMAGE_BONUS = 0.25;
    /** Traits rolled per champion. */
    private static final int MODIFIER_COUNT = 2;

    private ChampionHandler() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", path);
    }

    // --- Promotion: the first-touch roll ---------------------------------------------------

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Nothing is rolled on the client or while custom dungeons are off.
        if (event.getLevel().isClientSide() || !SlrConfig.customDungeonsEnabled()) return;
        // Shadows are DungeonMobEntity too, but they are never judged or promoted.
        if (!(event.getEntity() instanceof DungeonMobEntity commoner) || commoner instanceof DungeonShadowEntity) return;
        CompoundTag customData = commoner.getPersistentData();
        // A furnishing carrying the champion mark is demoted.
        if (customData.getBoolean(TAG_CHAMPION) && furniture(commoner)) {
            demote(commoner);
            // Instructors get their name back. Every other furnishing has its custom name cleared.
            commoner.setCustomName(LandmarkHandler.isInstructor(commoner) ? LandmarkHandler.instructorName() : null);
            commoner.setCustomNameVisible(false);
            return;
        }
        // An existing champion rejoining the level gets its modifiers and traits re-applied.
        if (customData.getBoolean(TAG_CHAMPION)) {
            // announceNow is false, so there is no sound, name, glow or full heal. The modifier
            // guards keep the health and damage bonuses from stacking.
            promote(commoner, customData, false);
            return;
        }
        // Eligibility is checked before the judged flag, so an ineligible mob is never marked. It
        // would still roll if it later became eligible.
        if (!eligible(commoner)) return;
        if (customData.getBoolean(TAG_JUDGED)) return;
        // First touch: mark the decision forever, then roll once.
        customData.putBoolean(TAG_JUDGED, true);
        // nextFloat lies in [0, 1), so a chance of 0 never promotes and a chance of 1 always does.
        if (commoner.getRandom().nextFloat() >= chance(commoner.level())) return;
        customData.putBoolean(TAG_CHAMPION, true);
        promote(commoner, customData, true);
        SlrLog.debug("champion: {} promoted", commoner.definition().id());
    }

    private static boolean eligible(DungeonMobEntity commoner) {
        return commoner.tier() == MobTier.NORMAL
                && !RedGateRuntime.isRedGateDungeon(commoner)
                && !furniture(commoner)
                && !commoner.getPersistentData().getBoolean("slrdungeons_mimic");
    }

    /** Trader / instructor / quartermaster — furnishings never promote. */
    private static boolean furniture(DungeonMobEntity commoner) {
        return TraderHandler.isTrader(commoner) || LandmarkHandler.isInstructor(commoner)
                || LandmarkHandler.isQuartermaster(commoner);
    }

    /**
     * Reverses {@link #promote}: removes the champion flag, the cached traits, the champion and
     * trait attribute modifiers, regeneration and glow, and marks the mob as judged so it never
     * rolls again.
     */
    public static void demote(DungeonMobEntity champion) {
        CompoundTag customData = champion.getPersistentData();
        customData.remove(TAG_CHAMPION);
        customData.remove(TAG_CHAMPION + "_traits");
        // Marked judged so a demoted mob never gets a new roll.
        customData.putBoolean(TAG_JUDGED, true);
        // Each id is removed from each of the listed attributes. A modifier under any other id or
        // attribute is left in place.
        for (String path : new String[] {"champion_health", "champion_damage",
                "red_gate_frenzy", "red_gate_relentless", "red_gate_ironskin"}) {
            ResourceLocation rl = id(path);
            for (Holder<Attribute> attribute : List.of(
                    Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED,
                    Attributes.ATTACK_SPEED, Attributes.FOLLOW_RANGE, Attributes.ARMOR)) {
                AttributeInstance inst = champion.getAttribute(attribute);
                if (inst != null) inst.removeModifier(rl);
            }
        }
        // Removes regeneration whatever its source.
        champion.removeEffect(MobEffects.REGENERATION);
        champion.setGlowingTag(false);
        // Health is clamped after the health bonus is gone so it does not exceed the lowered
        // maximum.
        champion.setHealth(Math.min(champion.getHealth(), champion.getMaxHealth()));
    }

    /** The champion chance for {@code level}, clamped to [0, 1]. */
    private static float chance(Level level) {
        double chance = SlrGameRules.scale(level, SlrGameRules.CHAMPION_CHANCE, SlrConfig.championChance());
        // Example: a scaled chance of 1.5 becomes 1, and -0.2 becomes 0.
        return (float) Math.max(0.0, Math.min(1.0, chance));
    }

    private static void promote(DungeonMobEntity commoner, CompoundTag customData, boolean announceNow) {
        // ADD_MULTIPLIED_BASE with 0.5 turns a base max health of 40 into 60. Damage works the
        // same way at +25%.
        addMultiplier(commoner, HEALTH_ID, HEALTH_BONUS);
        addDamage(commoner, DAMAGE_ID, DAMAGE_BONUS);
        // Traits are rolled once and cached, so a re-promote applies the same ones.
        for (RedGateModifier trait : rolledModifiers(commoner, customData)) {
            trait.apply(commoner);
        }
        if (!announceNow) return;
        if (commoner.level() instanceof ServerLevel serverLevel) {
            serverLevel.playSound(null, commoner.blockPosition(), ModSounds.CHAMPION_SPAWN.get(), SoundSource.HOSTILE, 0.7f, 1.0f);
        }
        commoner.setGlowingTag(true);
        commoner.setCustomName(Component.translatable("entity.slrdungeons.champion",
                        commoner.displayName())
                .withStyle(ChatFormatting.GOLD));
        commoner.setCustomNameVisible(true);
        // Only on first promotion. A rejoining champion keeps whatever health it had.
        commoner.setHealth(commoner.getMaxHealth()); // start the fight at the new ceiling
    }

    /**
     * The traits this champion carries: read back from the cached NBT list if present, otherwise
     * {@link #MODIFIER_COUNT} distinct ones are drawn at random and cached.
     */
    private static Set<RedGateModifier> rolledModifiers(DungeonMobEntity commoner, CompoundTag customData) {
        String cached = customData.getString(TAG_CHAMPION + "_traits");
        // A blank cache leads to a fresh roll. Unknown names are skipped. If none of the names
        // match, a new roll overwrites the cache.
        if (!cached.isBlank()) {
            Set<RedGateModifier> restored = EnumSet.noneOf(RedGateModifier.class);
            for (String name : cached.split(",")) {
                for (RedGateModifier trait : RedGateModifier.values()) {
                    if (trait.name().equals(name)) restored.add(trait);
                }
            }
            if (!restored.isEmpty()) return restored;
        }
        RandomSource random = commoner.getRandom();
        List<RedGateModifier> pool = new ArrayList<>(List.of(RedGateModifier.values()));
        Set<RedGateModifier> chosen = EnumSet.noneOf(RedGateModifier.class);
        // Drawing out of the pool keeps the traits distinct. If the enum has fewer than
        // MODIFIER_COUNT values, all of them are taken.
        for (int picks = 0; picks < MODIFIER_COUNT && !pool.isEmpty(); picks++) {
            chosen.add(pool.remove(random.nextInt(pool.size())));
        }
        // The cache holds comma-joined enum constant names. A renamed constant is silently dropped
        // on restore.
        customData.putString(TAG_CHAMPION + "_traits",
                String.join(",", chosen.stream().map(RedGateModifier::name).toList()));
        return chosen;
    }

    /** Adds a multiplicative max-health bonus, idempotent on {@code id}. */
    private static void addMultiplier(DungeonMobEntity commoner, ResourceLocation id, double amount) {
        AttributeInstance maxHealth = commoner.getAttribute(Attributes.MAX_HEALTH);
        // The id check keeps a rejoin from stacking a second bonus.
        if (maxHealth == null || maxHealth.getModifier(id) != null) return;
        maxHealth.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /** Adds a multiplicative attack-damage bonus, idempotent on {@code id}. */
    private static void addDamage(DungeonMobEntity commoner, ResourceLocation id, double amount) {
        AttributeInstance attackDamage = commoner.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage == null || attackDamage.getModifier(id) != null) return;
        attackDamage.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    // --- Reward ---------------------------------------------------------------------------------

    /** True iff {@code commoner} is a promoted champion. */
    public static boolean isChampion(DungeonMobEntity commoner) {
        return commoner.getPersistentData().getBoolean(TAG_CHAMPION);
    }

    /**
     * A champion doubles its drops: every drop stack present is duplicated. Runs at
     * {@link EventPriority#LOWEST} so it sees the drops other listeners added first; the
     * snapshot keeps the copies from being copied again.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChampionDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof DungeonMobEntity commoner) || !isChampion(commoner)) return;
        // Iterating over a copy keeps the added stacks from being visited and copied again.
        List<ItemEntity> snapshot = List.copyOf(event.getDrops());
        for (ItemEntity drop : snapshot) {
            // Each duplicate is a copied stack spawned 0.5 above the mob, so the two drops never
            // share one ItemStack.
            event.getDrops().add(new ItemEntity(commoner.level(), commoner.getX(),
                    commoner.getY() + 0.5, commoner.getZ(), drop.getItem().copy()));
        }
        SlrLog.debug("champion {} dropped {} extra stack(s)", commoner.definition().id(), snapshot.size());
    }
}
