package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.loot.upgrade.ItemUpgrades;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.entity.DatapackGateEntity;

/**
 * The whole of the relic system's live behaviour, in one class.
 * <p>
 * A relic is carried; every passive it has depends on whether the carrier has it and
 * on its power. The loop here counts the relics each player carries, keeps a
 * per-player cache so the event handlers do not count inventories on every hit, and
 * grants the passives.
 */
public final class RelicHandler {

    /** How often the carried set is recounted, ticks. */
    private static final int POLL = 20;
    /** How often {@code HUNTERS_EYE} actually fires, ticks. */
    private static final int EYE_POLL = 60;

    /** The attribute modifiers a relic grants, namespaced and removable. */
    static final ResourceLocation IRON_WILL_HEALTH_ID = ResourceLocation.fromNamespaceAndPath(
            "slrdungeons", "relic_iron_will_health");
    static final ResourceLocation IRON_WILL_KNOCKBACK_ID = ResourceLocation.fromNamespaceAndPath(
            "slrdungeons", "relic_iron_will_knockback");

    /** What every hunter is carrying, refreshed on the poll. */
    private static final Map<UUID, Map<Relic, Double>> CARRIED = new ConcurrentHashMap<>();

    private RelicHandler() {}

    /** Recount the carried relics and apply what that grants. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The recount happens only on poll ticks. Between polls, carries() and power() return the
        // last count.
        if (!(event.getEntity() instanceof ServerPlayer player) || !SlrPoll.due(player, POLL)) {
            return;
        }

        Set<Relic> carried = refresh(player);

        // Sensing runs less often than the recount.
        if (carried.contains(Relic.HUNTERS_EYE) && SlrPoll.due(player, EYE_POLL)) {
            sense(player);
        }
    }

    /**
     * Recount what the player carries, cache it and apply the passives.
     *
     * @return the carried relics
     */
    public static Set<Relic> refresh(ServerPlayer player) {
        Map<Relic, Double> relics = recount(player);
        // The whole map is replaced, so a relic that was dropped stops counting at the next
        // recount.
        CARRIED.put(player.getUUID(), relics);

        // Ember Heart: innate fire resistance. The effect runs out in two seconds, so it
        // simply goes away when the relic does.
        if (relics.containsKey(Relic.EMBER_HEART)) {
            // The 40 ticks outlast the 20-tick poll, so the effect never lapses while the relic is
            // carried. It is ambient and hidden.
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, true, false));
        }

        // Iron Will: health and knockback resistance, scaled by power.
        double will = relics.getOrDefault(Relic.IRON_WILL, 0.0);
        // This is called even when the relic is not carried: an amount of 0 removes the modifier.
        // At power 1.5 it gives +6 health and +0.375 knockback resistance.
        modifier(player, Attributes.MAX_HEALTH, IRON_WILL_HEALTH_ID, 4.0 * will);
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, IRON_WILL_KNOCKBACK_ID, 0.25 * will);
        // When the relic leaves, max health drops, so current health is clamped down to match.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the explicit
        // empty case.
        return relics.isEmpty() ? EnumSet.noneOf(Relic.class) : EnumSet.copyOf(relics.keySet());
    }

    /** Walk the inventory and collect what is carried. */
    static Map<Relic, Double> recount(Player player) {
        EnumMap<Relic, Double> found = new EnumMap<>(Relic.class);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty() || !(stack.getItem() instanceof RelicItem relic)) {
                continue;
            }
            // Copies of one relic do not stack; the strongest one counts.
            found.merge(relic.relic(), ItemUpgrades.power(stack), Math::max);
        }
        return found;
    }

    /** Whether the player carries this relic. Cheap: the cache is maintained by {@link #refresh}. */
    public static boolean carries(Player player, Relic relic) {
        // No cache yet, as before the first recount, means not carried.
        Map<Relic, Double> cached = CARRIED.get(player.getUUID());
        return cached != null && cached.containsKey(relic);
    }

    /** The relic's power multiplier, 0 when it is not carried. */
    public static double power(Player player, Relic relic) {
        Map<Relic, Double> cached = CARRIED.get(player.getUUID());
        return cached == null ? 0.0 : cached.getOrDefault(relic, 0.0);
    }

    /**
     * Add or update a relic's flat attribute modifier. Removing first keeps the call
     * idempotent, so the repeated recount does not stack the same change twice.
     */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }

        AttributeModifier existing = instance.getModifier(id);
        // The tolerance skips the remove and re-add every poll while the power is unchanged.
        if (existing != null && Math.abs(existing.amount() - amount) < 1.0E-4) {
            return;
        }
        instance.removeModifier(id);
        // Transient modifiers are not saved. The recount puts them back. An amount of zero or less
        // leaves none.
        if (amount > 0.0) {
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    // ---- outgoing damage: Ember Heart -----------------------------------

    /** Ember Heart adds damage to the carrier's hits while they are in a dungeon. */
    @SubscribeEvent
    public static void onDeal(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        // Self-inflicted damage is excluded.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || victim == player) {
            return;
        }
        if (!carries(player, Relic.EMBER_HEART) || !SlrWorlds.inADungeon(player)) {
            return;
        }
        // 8% per point of power. Power 1 gives ×1.08, and power 2.5 gives ×1.2.
        float bonus = (float) (0.08F * power(player, Relic.EMBER_HEART));
        event.setNewDamage(event.getNewDamage() * (1.0F + bonus));
    }

    // ---- on-hit: Frost Eye ------------------------------------------------

    /** Frost Eye has a chance, scaled by power, to slow what it hits. */
    @SubscribeEvent
    public static void onHit(LivingDamageEvent.Post event) {
        // Only hits that actually dealt damage can trigger.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || event.getNewDamage() <= 0.0F) {
            return;
        }
        if (!carries(player, Relic.FROST_EYE)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // A victim that is already slowed is skipped, so its slowness is not restarted.
        if (victim == player || !victim.isAlive() || victim.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
            return;
        }

        // 15% per point of power. Power 2 gives 30%, and from about 6.67 every hit slows.
        double chance = 0.15 * power(player, Relic.FROST_EYE);
        if (player.getRandom().nextDouble() < chance) {
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0), player);
        }
    }

    // ---- Hunter's Eye -----------------------------------------------------

    /**
     * Reports the nearest living gate within range, or else the pinned hidden place
     * when it is close.
     */
    static void sense(ServerPlayer player) {
        // The search box grows by 32 blocks times power on each side, never less than 32. Power 2
        // reaches 64.
        DatapackGateEntity gate = player.serverLevel().getEntitiesOfClass(DatapackGateEntity.class,
                        player.getBoundingBox().inflate(32.0 * Math.max(1.0, power(player, Relic.HUNTERS_EYE))),
                        Entity::isAlive)
                .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        // A nearby gate takes precedence over the hidden place.
        if (gate != null) {
            say(player, "message.slrdungeons.relic_hunters_eye.gate", gate.getX(), gate.getZ());
            return;
        }

        HiddenPlaces.Place place = MapFragmentItem.pinned(player);
        if (place != null && player.level().dimension() == Level.OVERWORLD) {
            double dx = place.x() + 0.5 - player.getX();
            double dz = place.z() + 0.5 - player.getZ();
            // The place is reported only within 64 blocks horizontally. Squares are compared so no
            // root is needed.
            if (dx * dx + dz * dz <= 64.0 * 64.0) {
                say(player, "message.slrdungeons.relic_hunters_eye.place", place.x() + 0.5, place.z() + 0.5);
            }
        }
    }

    private static void say(ServerPlayer player, String key, double x, double z) {
        double dx = x - player.getX();
        double dz = z - player.getZ();
        player.displayClientMessage(Component.translatable(key,
                HiddenPlaces.compassPoint(dx, dz), Math.round(Math.sqrt(dx * dx + dz * dz)))
                .withStyle(ChatFormatting.GREEN), true);
    }

    /** Forget a player when they leave. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry keeps the cache bounded to online players.
        CARRIED.remove(event.getEntity().getUUID());
    }
}
