/*
 * Tracks how many distinct pieces of each artifact set a player carries anywhere in the inventory,
 * and turns those counts into bonuses. recount fills a per-player cache. The player-tick poll
 * rebuilds that cache, and the damage, kill and description paths read it through carried. Logout
 * drops the player's entry. Lasting stat bonuses are transient attribute modifiers that each poll
 * re-derives, while conditional effects are applied inside the damage, death and drop events. Boss
 * drops roll a chance, then pick a random eligible set and a random piece.
 */
package fr.jallanor.slrdungeons.loot.artifact;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The bookkeeping and the six/four/two bonuses. Cheap checks run on events;
 * anything that has to constantly hold its own is re-applied on a poll.
 */
public final class ArtifactHandler {

    private ArtifactHandler() {
    }

    /**
     * Cache of per-player piece counts keyed by UUID, written from ticks, events and logout. An
     * entry holds only sets with at least one piece, so an empty map means none are carried.
     * Values can lag the inventory until the next recount.
     */
    private static final Map<UUID, Map<ArtifactSet, Integer>> COUNTS = new ConcurrentHashMap<>();

    /** Damage multiplier for the first strike on a mob that is not targeting the player. */
    private static final float ASSASSIN_OPENING = 2.5f;

    /** Persistent-data flag on a mob that has already taken the assassin opening strike. */
    private static final String OPENED_ON = "slrdungeons_opened_on";

    /** What one carries, counted from the inventory. */
    public static Map<ArtifactSet, Integer> carried(Player player) {
        // Returns the cached map whenever one exists, even if the inventory has changed since.
        // Only a missing entry, as after logout, forces a fresh scan.
        Map<ArtifactSet, Integer> cached = COUNTS.get(player.getUUID());
        return cached != null ? cached : recount(player);
    }

    /**
     * Counted from the inventory itself: distinct pieces per set. The result
     * replaces the cached count.
     */
    private static Map<ArtifactSet, Integer> recount(Player player) {
        // An EnumSet per set makes repeats of the same piece, or a stack of several, count once:
        // two crowns and a band of one set give 2.
        Map<ArtifactSet, EnumSet<ArtifactSet.Piece>> found = new EnumMap<>(ArtifactSet.class);
        int slots = player.getInventory().getContainerSize();
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && stack.getItem() instanceof ArtifactItem piece) {
                found.computeIfAbsent(piece.set(), ignored -> EnumSet.noneOf(ArtifactSet.Piece.class))
                        .add(piece.piece());
            }
        }
        Map<ArtifactSet, Integer> counts = new EnumMap<>(ArtifactSet.class);
        found.forEach((set, pieces) -> counts.put(set, pieces.size()));
        // Overwrites the cache, so every caller of recount also refreshes what carried returns.
        COUNTS.put(player.getUUID(), counts);
        return counts;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this the map keeps an entry for every player who ever joined. The next carried
        // call after a return rescans.
        COUNTS.remove(event.getEntity().getUUID());
    }

    public static int piecesOf(Player player, ArtifactSet set) {
        return carried(player).getOrDefault(set, 0);
    }

    /**
     * Fixed ids let modifier find and replace its own modifier on each poll instead of stacking
     * new ones.
     */
    private static final ResourceLocation HEALTH_ID = id("artifact_health");
    private static final ResourceLocation DAMAGE_ID = id("artifact_damage");
    private static final ResourceLocation SPEED_ID = id("artifact_speed");
    private static final ResourceLocation ARMOUR_ID = id("artifact_armour");

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", path);
    }

    private static final int POLL = 20;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Returns on the client, and unless the poll helper reports this player due for the POLL
        // interval.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()
                || !SlrPoll.due(player, POLL)) {
            return;
        }
        // This rescan is what keeps the cache current for the event handlers between polls.
        Map<ArtifactSet, Integer> counts = recount(player);

        // Re-derived every time, from what is actually being carried.
        double health = 0;
        double damage = 0;
        double speed = 0;
        double armour = 0;

        if (counts.getOrDefault(ArtifactSet.ASSASSIN, 0) >= 2) {
            speed += 0.12;
        }
        int demon = counts.getOrDefault(ArtifactSet.DEMON, 0);
        if (demon >= 2) {
            health += 0.15;
        }
        if (demon >= 4) {
            armour += 0.20;
        }
        int dragon = counts.getOrDefault(ArtifactSet.DRAGON, 0);
        if (dragon >= 4) {
            // The less of you remains, the harder you strike.
            double missing = 1.0 - player.getHealth() / Math.max(1f, player.getMaxHealth());
            // Example: 5 of 20 health gives missing 0.75 and a bonus of 0.2625, which modifier
            // adds as 26.25% of base attack damage. At full health the bonus is 0 and the modifier
            // is removed. Math.max keeps the divisor at 1 or more.
            damage += 0.35 * missing;
        }

        // Each amount is a fraction of the attribute's base value. A zero amount removes the
        // modifier, so a bonus ends once its pieces are no longer carried.
        modifier(player, Attributes.MAX_HEALTH, HEALTH_ID, health);
        modifier(player, Attributes.ATTACK_DAMAGE, DAMAGE_ID, damage);
        modifier(player, Attributes.MOVEMENT_SPEED, SPEED_ID, speed);
        modifier(player, Attributes.ARMOR, ARMOUR_ID, armour);

        // Short fire resistance, refreshed on every poll.
        if (dragon >= 2) {
            // Lasts 40 ticks, twice the POLL value, so it is renewed before it runs out while the
            // set is held. It is ambient, with particles hidden.
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, true, false));
        }

        // Clamp health once a max-health bonus has been taken away.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Brings one transient ADD_MULTIPLIED_BASE modifier, found by id, to the given amount, or
     * removes it.
     */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.getModifier(id);
        // Leaves an amount unchanged within 1e-4, so steady bonuses are not removed and re-added
        // on every poll. The dragon amount follows health, so it is replaced whenever health
        // changes.
        if (existing != null && Math.abs(existing.amount() - amount) < 1.0E-4) {
            return;
        }
        instance.removeModifier(id);
        // Amounts of zero or less leave the modifier removed rather than adding an empty one.
        if (amount > 0) {
            instance.addTransientModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // Kill credit comes from the kill helper. A null result means no bonus for this death.
        ServerPlayer player = killerOf(event.getSource(), event.getEntity());
        if (player == null) {
            return;
        }
        if (piecesOf(player, ArtifactSet.DEMON) >= 4) {
            // Heals 4% of max health with a floor of 1: with 20 max, 0.8 becomes 1; with 50 max it
            // is 2.
            player.heal(Math.max(1f, player.getMaxHealth() * 0.04f));
        }
        if (piecesOf(player, ArtifactSet.ASSASSIN) >= 6) {
            // Restores 6 mana through the compatibility layer on each credited kill.
            SoloCraftCompat.restoreMana(player, 6.0);
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Below a third of max health, incoming damage drops to 45%: a 10 hit at 6 of 20 health
        // becomes 4.5. This runs before the shadow check, which therefore sees the reduced amount.
        if (piecesOf(player, ArtifactSet.DEMON) >= 6
                && player.getHealth() < player.getMaxHealth() / 3f) {
            event.setAmount(event.getAmount() * 0.45f);
        }
        // Hits of at least 15% of max health (3 for 20 max) are split with one living shadow owned
        // by this player inside the bounding box grown 24 blocks each way. The shadow is picked at
        // random and takes 40% as magic damage, so a 10 hit leaves 6 for the player and 4 for the
        // shadow.
        if (piecesOf(player, ArtifactSet.MONARCH) >= 6
                && event.getAmount() >= player.getMaxHealth() * 0.15f) {
            List<DungeonShadowEntity> army = level.getEntitiesOfClass(
                    DungeonShadowEntity.class,
                    player.getBoundingBox().inflate(24),
                    shadow -> shadow.isAlive() && player.getUUID().equals(shadow.ownerId()));
            // With no owned shadow in range the hit passes unchanged.
            if (!army.isEmpty()) {
                DungeonShadowEntity taker = army.get(level.random.nextInt(army.size()));
                float shared = event.getAmount() * 0.40f;
                event.setAmount(event.getAmount() - shared);
                taker.hurt(level.damageSources().magic(), shared);
                level.sendParticles(ParticleTypes.SOUL,
                        taker.getX(), taker.getY() + taker.getBbHeight(), taker.getZ(),
                        10, 0.3, 0.3, 0.3, 0.02);
            }
        }
    }

    @SubscribeEvent
    public static void onDeal(LivingDamageEvent.Pre event) {
        // Applies only when the damage source's entity is a server player. Pre runs before the
        // damage lands, so the changes below alter what the target takes.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (piecesOf(player, ArtifactSet.DEMON) >= 6
                && player.getHealth() < player.getMaxHealth() / 3f) {
            // Same low-health condition as onHurt, but on outgoing damage, which drops to 75%: 8
            // becomes 6.
            event.setNewDamage(event.getNewDamage() * 0.75f);
        }
        // Checked after the demon cut, so the 15% threshold is tested on the reduced damage. A
        // qualifying hit ignites the target for 4 seconds.
        if (piecesOf(player, ArtifactSet.DRAGON) >= 6
                && event.getEntity() != null
                && event.getNewDamage() >= player.getMaxHealth() * 0.15f) {
            event.getEntity().igniteForSeconds(4f);
        }

        // Only mobs whose current target is not this player and that lack the OPENED_ON flag
        // qualify. The flag sits in the mob's persistent data, so each mob takes the boost at most
        // once in total, not once per player.
        if (piecesOf(player, ArtifactSet.ASSASSIN) >= 4
                && event.getEntity() instanceof Mob quarry
                && quarry.getTarget() != player
                && !quarry.getPersistentData().getBoolean(OPENED_ON)) {
            // The first blow on something that had not seen you is not a fight.
            quarry.getPersistentData().putBoolean(OPENED_ON, true);
            // Multiplies the damage left after the demon step, so 6 becomes 15.
            event.setNewDamage(event.getNewDamage() * (ASSASSIN_OPENING / 1f));
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.CRIT,
                        quarry.getX(), quarry.getY() + quarry.getBbHeight() * 0.6, quarry.getZ(),
                        12, 0.3, 0.3, 0.3, 0.1);
            }
        }
    }

    /** A dungeon boss killed by a player may drop one random artifact piece. */
    @SubscribeEvent
    public static void onBossDrops(LivingDropsEvent event) {
        // Returns unless the entity is a boss-tier dungeon mob that is not a shadow, on a server
        // level, and the source's entity is a server player.
        if (!(event.getEntity() instanceof DungeonMobEntity boss)
                || boss instanceof DungeonShadowEntity
                || boss.tier() != MobTier.BOSS
                || !(boss.level() instanceof ServerLevel level)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The ARTIFACT_DROPS game rule, true by default, can switch drops off.
        if (!SlrGameRules.enabled(level, SlrGameRules.ARTIFACT_DROPS, true)) {
            return;
        }

        DungeonRank rank = boss.dungeonRank();
        // Only sets whose minimum rank this dungeon reaches.
        List<ArtifactSet> eligible = new ArrayList<>();
        // A set is eligible when the boss rank's numeric value is at least that of the set's
        // fromRank.
        for (ArtifactSet set : ArtifactSet.values()) {
            if (rank.numeric() >= set.fromRank().numeric()) {
                eligible.add(set);
            }
        }
        if (eligible.isEmpty()) {
            return;
        }

        // Base 18% chance, scaled by the game rule.
        double chance = 0.18 * SlrGameRules.scale(level, SlrGameRules.ARTIFACT_PERCENT, 1.0);
        // A rule scale of 2.0 gives 0.36. A scale of 0 never drops, and any chance of 1 or more
        // always does.
        if (level.getRandom().nextDouble() >= chance) {
            return;
        }

        // Set and piece are drawn uniformly and independently, so a piece the player already holds
        // can drop again.
        ArtifactSet set = eligible.get(level.getRandom().nextInt(eligible.size()));
        ArtifactSet.Piece piece = ArtifactSet.Piece.values()[
                level.getRandom().nextInt(ArtifactSet.Piece.values().length)];

        ItemStack drop = new ItemStack(ModItems.artifact(set, piece));
        // Added to the event's drops half a block above the boss, so it falls with the rest of the
        // loot.
        event.getDrops().add(new ItemEntity(
                level, boss.getX(), boss.getY() + 0.5, boss.getZ(), drop));

        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.artifact.dropped",
                        Component.translatable(set.nameKey())), set.colour()));
        SlrLog.debug("{} dropped {} {}", boss.definition().id(), set.id(), piece.id());
    }

    public static List<Component> describe(Player player) {
        Map<ArtifactSet, Integer> counts = carried(player);
        List<Component> lines = new ArrayList<>();
        // Counts only hold sets with pieces, so empty means nothing is carried, as of the possibly
        // cached map.
        if (counts.isEmpty()) {
            lines.add(Component.translatable("message.slrdungeons.artifact.none")
                    .withStyle(ChatFormatting.GRAY));
            return lines;
        }
        // EnumMap iterates in declaration order, so held sets list as assassin, monarch, dragon,
        // demon. Each gets a heading with pieces out of six, then one line per tier: white once
        // reached, dark grey otherwise.
        for (Map.Entry<ArtifactSet, Integer> entry : counts.entrySet()) {
            ArtifactSet set = entry.getKey();
            int pieces = entry.getValue();
            lines.add(Component.translatable(set.nameKey()).withStyle(set.colour())
                    .copy().append(Component.literal(" " + pieces + "/6")
                            .withStyle(ChatFormatting.GRAY)));
            for (int tier : new int[]{2, 4, 6}) {
                boolean reached = pieces >= tier;
                lines.add(Component.literal("   " + tier + ": " + set.bonusText(tier))
                        .withStyle(reached ? ChatFormatting.WHITE
                                : ChatFormatting.DARK_GRAY));
            }
        }
        return lines;
    }

    /** Debug summary read from the inventory itself, not the cache. */
    public static String diagnose(Player player) {
        // Counts non-empty slots and artifact stacks, and records the item class of the first
        // non-empty slot.
        int size = player.getInventory().getContainerSize();
        int occupied = 0;
        int artifacts = 0;
        String anyClass = "none";
        for (int slot = 0; slot < size; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            occupied++;
            if (anyClass.equals("none")) {
                anyClass = stack.getItem().getClass().getSimpleName();
            }
            if (stack.getItem() instanceof ArtifactItem) {
                artifacts++;
            }
        }
        // Calling recount here also refreshes the cache.
        Map<ArtifactSet, Integer> counts = recount(player);
        StringBuilder sets = new StringBuilder();
        for (Map.Entry<ArtifactSet, Integer> entry : counts.entrySet()) {
            sets.append(entry.getKey().id()).append('=').append(entry.getValue()).append(' ');
        }
        return String.format("size=%d stacks=%d artifacts=%d firstClass=%s counts=[%s] ticks=%d",
                size, occupied, artifacts, anyClass, sets.toString().trim(), player.tickCount);
    }

    /**
     * True only when the source entity is the very same object as who.
     */
    static boolean fromPlayer(DamageSource source, LivingEntity who) {
        return source.getEntity() == who;
    }

    private static ServerPlayer killerOf(DamageSource source, LivingEntity victim) {
        // Delegates kill credit to the kill helper. onKill handles its null result.
        return SlrKills.credit(source, victim);
    }
}
