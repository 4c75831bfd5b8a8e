package fr.jallanor.slrdungeons.heart;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.duel.DuelState;
import fr.jallanor.slrdungeons.loot.armour.MonarchArmour;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side events for the Black Heart: the death stash, the wake-up,
 * the Monarch plate, the refusal of a killing blow and the heart's bonuses.
 */
public final class BlackHeartHandler {

    /** Ticks between rescans of the player's heart. */
    private static final int POLL = 10;

    /**
     * Fixed ids let each call find and replace its own modifier instead of stacking a new one.
     */
    private static final ResourceLocation HEALTH_ID = id("black_heart_health");
    private static final ResourceLocation ANCHOR_ID = id("black_heart_anchor");

    /** Max-health bonus as a share of base health. */
    private static final double HEALTH_BONUS = 0.25;

    /** A vanilla knockback resistance is 0..1, so 1.0 is immovable. */
    private static final double ANCHOR = 1.0;

    private static final int REFUSAL_GRACE_SECONDS = 4;

    /** Shadow army size per player, refreshed on each poll. */
    private static final Map<UUID, Integer> ARMY = new HashMap<>();

    /** Minimum ticks between notices of a refusal that has no cooldown. */
    private static final int ALWAYS_NOTICE_TICKS = 100;

    /**
     * This holds the server tick of each player's last announced refusal, for the rate limit.
     */
    private static final Map<UUID, Integer> LAST_NOTICE = new HashMap<>();

    private BlackHeartHandler() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", path);
    }

    // death

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Only a server player's death on the server side is handled.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        if (!BlackHeart.eligible(player)) return;
        if (!BlackHeart.qualifies(player, event.getSource())) return;

        BlackHeart.grant(player);
        SlrLog.debug("black heart: {} was killed by {} and it counted",
                player.getGameProfile().getName(), event.getSource().getMsgId());
    }

    /**
     * Runs last, so it sees the drops that the other handlers have settled on.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        int taken = stashFromDrops(player, event.getDrops());
        if (taken > 0) {
            SlrLog.debug("black heart: kept {} piece(s) of {}'s plate out of the drops",
                    taken, player.getGameProfile().getName());
        }
    }

    /**
     * Takes the player's bound plate and heart out of the drops and stashes them.
     *
     * @return how many pieces were kept out of it
     */
    public static int stashFromDrops(ServerPlayer player, Collection<ItemEntity> drops) {
        int taken = 0;
        Iterator<ItemEntity> entities = drops.iterator();
        while (entities.hasNext()) {
            ItemEntity entity = entities.next();
            ItemStack stack = entity.getItem();
            if (!heartObject(stack) || !MonarchArmour.isBoundTo(stack, player)) continue;

            // Removed from the drops rather than given back, so no copy is left on the ground.
            BlackHeart.addToStash(player, stack.copy());
            // Removal goes through the iterator so the drops collection is not changed under the
            // loop. Discarding the entity keeps it out of the world.
            entities.remove();
            entity.discard();
            taken++;
        }
        return taken;
    }

    /**
     * Hands back whatever was kept at death.
     *
     * <p>A bound piece is skipped if a bound copy is already on the player,
     * and a bound piece whose slot is taken is given as an item instead.
     *
     * @return how many pieces came back
     */
    public static int restoreStash(ServerPlayer player) {
        List<ItemStack> stashed = BlackHeart.takeStash(player);
        int restored = 0;
        for (ItemStack stack : stashed) {
            boolean bound = MonarchArmour.isBoundTo(stack, player);
            // A stashed bound piece the player already carries is not handed back. Since the stash
            // has already been taken, that piece is gone.
            if (bound && carryingBound(player, stack.getItem())) continue;

            EquipmentSlot slot = MonarchArmour.slotOf(stack);
            // A piece with no slot, or whose slot is in use, goes to the inventory. An unbound
            // stashed item always goes there too.
            if (bound && slot != null && player.getItemBySlot(slot).isEmpty()) {
                player.setItemSlot(slot, stack);
            } else {
                give(player, stack);
            }
            restored++;
        }
        if (restored > 0) {
            SlrLog.debug("black heart: handed {} stashed piece(s) back to {}",
                    restored, player.getGameProfile().getName());
        }
        return restored;
    }

    /** The plate pieces and the heart itself. */
    private static boolean heartObject(ItemStack stack) {
        return MonarchArmour.isPiece(stack) || stack.is(ModItems.BLACK_HEART.get());
    }

    /**
     * A Monarch piece not bound to the wearer is taken back off and given to
     * them as an item.
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Fake players are left alone. A dying player is skipped so the plate stays on for the
        // death stash.
        if (player instanceof FakePlayer || player.isDeadOrDying()) return;

        EquipmentSlot slot = event.getSlot();
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return;

        ItemStack worn = player.getItemBySlot(slot);
        // If the change fires again for the cleared slot, the isPiece check ends it at once.
        if (!MonarchArmour.isPiece(worn) || MonarchArmour.isBoundTo(worn, player)) return;

        ItemStack moved = worn.copy();
        player.setItemSlot(slot, ItemStack.EMPTY);
        give(player, moved);
        player.sendSystemMessage(Component.translatable("message.slrdungeons.plate.not_yours")
                .withStyle(ChatFormatting.DARK_GRAY));
        SlrLog.debug("black heart: took an unbound Monarch piece off {}", player.getGameProfile().getName());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        applyBonuses(player);
        // The stash comes back before the wake or the migration runs. The bound pieces it returns
        // are then found as carried copies, and no duplicate is issued.
        restoreStash(player);

        if (!BlackHeart.held(player)) return;

        // The wake-up happens here, once, after the respawn.
        if (BlackHeart.takeWaking(player)) {
            wake(player);
            return;
        }

        // Saves from before the plate: bind what they already carry.
        if (!BlackHeart.plateMigrated(player)) migrate(player);
    }

    // the wake-up and the monarch's plate

    /**
     * Plays the rebirth scene, starts the guard and puts the bound plate on.
     *
     * @return whether the scene played
     */
    private static boolean wake(ServerPlayer player) {
        boolean scene = MonarchRebirthScene.begin(player);

        // Seconds become ticks at 20 per second, so 10 seconds become 200 guard ticks.
        BlackHeart.setGuardTicks(player, BlackHeart.wakeGuardSeconds(player) * 20);

        // The refusal starts ready.
        BlackHeart.setRefusalTicks(player, 0);

        int generation = MonarchArmour.generation(player);
        List<ItemStack> pieces = MonarchArmour.set();
        List<EquipmentSlot> slots = MonarchArmour.slots();
        for (int index = 0; index < pieces.size(); index++) {
            EquipmentSlot slot = slots.get(index);
            Item item = pieces.get(index).getItem();
            ItemStack worn = player.getItemBySlot(slot);
            // A slot that already holds its own bound piece is kept as it is.
            if (worn.is(item) && MonarchArmour.isBoundTo(worn, player)) continue;

            // A carried bound copy goes on before a fresh one is issued.
            ItemStack piece = takeBound(player, item);
            if (piece.isEmpty()) {
                piece = MonarchArmour.bindTo(pieces.get(index), player, generation);
            }
            // Whatever occupied the slot goes to the inventory before the piece replaces it.
            if (!worn.isEmpty()) {
                give(player, worn.copy());
            }
            player.setItemSlot(slot, piece);
        }
        Item heart = ModItems.BLACK_HEART.get();
        // The heart is given only if no bound heart is anywhere on the player, armour included.
        if (!carryingBound(player, heart)) {
            give(player, MonarchArmour.bindTo(new ItemStack(heart), player, generation));
        }
        BlackHeart.markPlateMigrated(player);

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(player, ParticleTypes.SOUL_FIRE_FLAME, false,
                    player.getX(), player.getY() + 1.0, player.getZ(), 60, 0.6, 1.0, 0.6, 0.04);
        }
        player.sendSystemMessage(Component.translatable("message.slrdungeons.heart.taken")
                .withStyle(ChatFormatting.DARK_PURPLE));
        player.sendSystemMessage(Component.translatable("message.slrdungeons.heart.given")
                .withStyle(ChatFormatting.DARK_GRAY));
        if (!scene) {
            // Without the scene, say in chat what changed.
            player.sendSystemMessage(Component.translatable("message.slrdungeons.heart.quiet")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        SlrLog.debug("black heart: {} woke up wearing it", player.getGameProfile().getName());
        return scene;
    }

    /**
     * The wake-up without the death.
     *
     * @return whether the scene played
     */
    public static boolean wakeNow(ServerPlayer player) {
        BlackHeart.grant(player);
        // The pending wake is consumed here so a later respawn does not play the scene a second
        // time.
        BlackHeart.takeWaking(player);
        boolean scene = wake(player);
        // The army and bonuses refresh now rather than on the next poll.
        ARMY.put(player.getUUID(), armySize(player));
        applyBonuses(player);
        return scene;
    }

    /**
     * Issues a fresh plate and heart under the next generation, giving back
     * whatever was worn.
     *
     * @return the new generation
     */
    public static int reissuePlate(ServerPlayer player) {
        int generation = MonarchArmour.nextGeneration(player);
        List<ItemStack> pieces = MonarchArmour.set();
        List<EquipmentSlot> slots = MonarchArmour.slots();
        for (int index = 0; index < pieces.size(); index++) {
            EquipmentSlot slot = slots.get(index);
            ItemStack worn = player.getItemBySlot(slot);
            if (!worn.isEmpty()) {
                give(player, worn.copy());
            }
            // Every slot is replaced, even one that already holds a bound piece. The old piece
            // goes into the inventory.
            player.setItemSlot(slot, MonarchArmour.bindTo(pieces.get(index), player, generation));
        }
        // A new heart is always given, whether or not the player still carries an older one.
        give(player, MonarchArmour.bindTo(new ItemStack(ModItems.BLACK_HEART.get()), player, generation));
        BlackHeart.markPlateMigrated(player);
        SlrLog.debug("black heart: re-issued {}'s plate under generation {}",
                player.getGameProfile().getName(), generation);
        return generation;
    }

    /** The saves that predate the plate: adopt what they already carry. */
    private static void migrate(ServerPlayer player) {
        int generation = MonarchArmour.generation(player);
        int adopted = 0;
        int issued = 0;

        List<ItemStack> pieces = MonarchArmour.set();
        List<EquipmentSlot> slots = MonarchArmour.slots();
        for (int index = 0; index < pieces.size(); index++) {
            EquipmentSlot slot = slots.get(index);
            Item item = pieces.get(index).getItem();
            // Armour counts too, so a bound piece worn in any slot is left alone.
            if (carryingBound(player, item)) continue;

            ItemStack worn = player.getItemBySlot(slot);
            if (worn.is(item) && MonarchArmour.isUnbound(worn)) {
                MonarchArmour.bindTo(worn, player, generation);
                adopted++;
                continue;
            }

            ItemStack loose = findUnbound(player, item);
            if (!loose.isEmpty()) {
                MonarchArmour.bindTo(loose, player, generation);
                adopted++;
                if (worn.isEmpty()) {
                    // A piece adopted from the bags moves into its slot only if the slot is empty.
                    // Otherwise it stays bound in the bags.
                    player.setItemSlot(slot, loose.copyAndClear());
                }
                continue;
            }

            // Never carried: issue a fresh piece, bound from the start.
            ItemStack fresh = MonarchArmour.bindTo(pieces.get(index), player, generation);
            issued++;
            if (worn.isEmpty()) {
                player.setItemSlot(slot, fresh);
            } else {
                // When the slot is taken, the fresh piece goes to the inventory rather than
                // displacing what is worn.
                give(player, fresh);
            }
        }

        Item heart = ModItems.BLACK_HEART.get();
        if (!carryingBound(player, heart)) {
            ItemStack keepsake = findUnbound(player, heart);
            if (!keepsake.isEmpty()) {
                MonarchArmour.bindTo(keepsake, player, generation);
                adopted++;
            } else {
                give(player, MonarchArmour.bindTo(new ItemStack(heart), player, generation));
                issued++;
            }
        }

        BlackHeart.markPlateMigrated(player);
        SlrLog.debug("black heart: bound {}'s plate ({} adopted, {} issued)",
                player.getGameProfile().getName(), adopted, issued);
    }

    /** Whether a copy of this item bound to the player is anywhere on them. */
    private static boolean carryingBound(ServerPlayer player, Item item) {
        for (List<ItemStack> compartment : compartments(player)) {
            for (ItemStack held : compartment) {
                if (held.is(item) && MonarchArmour.isBoundTo(held, player)) return true;
            }
        }
        return false;
    }

    /** Removes and returns a bound copy from the bags or the offhand. */
    private static ItemStack takeBound(ServerPlayer player, Item item) {
        for (List<ItemStack> compartment : List.of(
                player.getInventory().items,
                player.getInventory().offhand)) {
            for (int index = 0; index < compartment.size(); index++) {
                ItemStack held = compartment.get(index);
                if (held.is(item) && MonarchArmour.isBoundTo(held, player)) {
                    // The slot is emptied so the returned stack is the only copy.
                    compartment.set(index, ItemStack.EMPTY);
                    return held;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /** The first unbound copy in the bags or the offhand. */
    private static ItemStack findUnbound(ServerPlayer player, Item item) {
        for (List<ItemStack> compartment : List.of(
                player.getInventory().items,
                player.getInventory().offhand)) {
            for (ItemStack held : compartment) {
                if (held.is(item) && MonarchArmour.isUnbound(held)) return held;
            }
        }
        return ItemStack.EMPTY;
    }

    private static List<List<ItemStack>> compartments(ServerPlayer player) {
        return List.of(
                player.getInventory().items,
                player.getInventory().armor,
                player.getInventory().offhand);
    }

    /** Into the inventory, or queued as a pending reward when that fails. */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        // A stack that cannot stack needs an empty slot.
        boolean room = stack.isStackable() || player.getInventory().getFreeSlot() >= 0;
        // If the player is dead, or add fails, whatever is left in the stack is queued instead.
        if (room && player.isAlive() && player.getInventory().add(stack)) {
            return;
        }
        PendingRewards.queue(player, stack);
    }

    // damage

    /**
     * While the guard lasts, damage is cancelled; otherwise the army takes a
     * share of it.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!BlackHeart.held(player) || !BlackHeart.allowed(player)) return;

        // Damage that bypasses invulnerability is left alone, as are duels.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (DuelState.inDuel(player)) return;

        if (BlackHeart.guardTicks(player) > 0) {
            // Cancelling drops the whole hit, not just part of its amount.
            event.setCanceled(true);
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(player, ParticleTypes.SOUL_FIRE_FLAME, false,
                        player.getX(), player.getY() + 1.0, player.getZ(), 12, 0.4, 0.6, 0.4, 0.02);
            }
            return;
        }

        double share = armyShare(player);
        if (share > 0.0) {
            // A share of 0.3 turns 10 damage into 7. With no shadows the amount is left as it was.
            event.setAmount((float) (event.getAmount() * (1.0 - share)));
        }
    }

    /** Only ever for a blow that would kill — every other one costs nothing. */
    @SubscribeEvent
    public static void onFatalBlow(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!BlackHeart.held(player) || !BlackHeart.allowed(player)) return;

        // Damage that bypasses invulnerability is left alone, as are duels.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (DuelState.inDuel(player)) return;

        // Health and absorption together are what the blow must get through to kill.
        float survivable = (player.getHealth() + player.getAbsorptionAmount());
        // Absorption counts toward what the player can take. A blow below health plus absorption
        // passes untouched, and the refusal is not spent.
        if (event.getNewDamage() < survivable) return;
        // Readiness is checked only once the blow is known to be fatal, so a cooldown never
        // affects ordinary damage.
        if (!BlackHeart.refusalReady(player)) return;

        // The blow leaves a quarter of max health, not full health.
        float left = Math.max(1.0F, player.getMaxHealth() * 0.25F);
        // The damage is set so that health ends at the floor. With 20 max health the floor is 5,
        // so a player at 12 health takes 7. At or below the floor the damage is 0, so health is
        // kept but never raised. The floor is at least 1 even when max health is very low.
        event.setNewDamage(Math.max(0.0F, player.getHealth() - left));

        int cooldown = cooldownTicks(player);
        BlackHeart.setRefusalTicks(player, cooldown);

        // This gives 80 ticks, four seconds, of Resistance at amplifier 2, which is level III.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 80, 2, false, true, true));
        level.sendParticles(player, ParticleTypes.SOUL, false,
                player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.8, 0.5, 0.05);

        // Announced every time when there is a cooldown, rate-limited otherwise.
        if (cooldown > 0 || noticeDue(player)) {
            level.playSound(null, player.blockPosition(), ModSounds.FX_POWER_UP.get(),
                    SoundSource.PLAYERS, 0.9F, 0.82F);
            card(player);
            // The cooldown is shown in whole seconds, so 600 ticks read as 30.
            player.sendSystemMessage(cooldown > 0
                    ? Component.translatable("message.slrdungeons.heart.refused", cooldown / 20)
                    .withStyle(ChatFormatting.DARK_PURPLE)
                    : Component.translatable("message.slrdungeons.heart.refused_always")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        SlrLog.debug("black heart: {} refused a killing blow", player.getGameProfile().getName());
    }

    /**
     * Whether this refusal is worth announcing again: at most once every
     * {@link #ALWAYS_NOTICE_TICKS} ticks.
     */
    private static boolean noticeDue(ServerPlayer player) {
        // Kept in memory only; it resets on restart.
        int now = player.server.getTickCount();
        Integer last = LAST_NOTICE.get(player.getUUID());
        // A notice is held back only while the stored tick is 0 to 99 ticks behind now. A counter
        // behind the stored tick counts as due. With 1000 stored, tick 1050 stays quiet and tick
        // 1100 announces.
        if (last != null && now >= last && now - last < ALWAYS_NOTICE_TICKS) return false;

        LAST_NOTICE.put(player.getUUID(), now);
        return true;
    }

    /** Shows the refusal title card, unless private scenes are turned off. */
    private static void card(ServerPlayer player) {
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.PRIVATE_SCENES, true)) {
            return;  // a player who has turned the scenes off gets the chat line
        }
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("cinematic.slrdungeons.refusal.under")
                        .withStyle(ChatFormatting.DARK_GRAY)));
        // The title fades in over 4 ticks, stays 30 and fades out over 12. The subtitle is sent
        // first so it is in place when the title arrives.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(4, 30, 12));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("cinematic.slrdungeons.refusal")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)));
    }

    /** Refusal cooldown in ticks, depending on whether the full plate is worn. */
    private static int cooldownTicks(ServerPlayer player) {
        // Seconds become ticks, so 30 seconds become 600.
        return BlackHeart.cooldownSeconds(BlackHeart.refusalCooldownSeconds(player),
                MonarchArmour.fullSet(player)) * 20;
    }

    /**
     * The share of incoming damage the army takes: half a percent per shadow,
     * capped.
     */
    private static double armyShare(ServerPlayer player) {
        int shadows = ARMY.getOrDefault(player.getUUID(), 0);
        // Higher cap with the full plate.
        double cap = MonarchArmour.fullSet(player) ? BlackHeart.ARMY_CAP_PLATED : BlackHeart.ARMY_CAP;
        // Each shadow takes half a percent, so 60 shadows take 30%. The cap is reached at 80
        // shadows without the full plate and at 110 with it. So 100 shadows take 40% without the
        // plate and 50% with it.
        return Math.min(cap, shadows * BlackHeart.ARMY_STEP);
    }

    /** How many shadows the player's shadow monarch data lists. */
    private static int armySize(ServerPlayer player) {
        // A player with no such data reads as an empty list, which gives 0 shadows.
        return player.getPersistentData().getCompound("sololeveling_shadow_monarch")
                .getList("shadows", Tag.TAG_COMPOUND).size();
    }

    // bookkeeping

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        // All the work below runs once every POLL ticks, not every tick.
        if (!SlrPoll.due(player, POLL)) return;
        if (!BlackHeart.held(player)) return;

        ARMY.put(player.getUUID(), armySize(player));
        applyBonuses(player);

        int guard = BlackHeart.guardTicks(player);
        if (guard > 0) {
            // The guard counts down in steps of POLL, so it can land below zero, as 5 - 10 = -5.
            // Any value of 0 or less means the guard is over. The notice is sent only on the poll
            // that crosses zero.
            BlackHeart.setGuardTicks(player, guard - POLL);
            if (guard - POLL <= 0) {
                player.sendSystemMessage(Component.translatable("message.slrdungeons.heart.mortal")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }

        // Say so when the refusal is ready again.
        int refusal = BlackHeart.refusalTicks(player);
        if (refusal > 0) {
            // This uses the same step as the guard. The ready message fires once, on the poll
            // where the cooldown runs out. A refusal already at 0 or below is left alone.
            BlackHeart.setRefusalTicks(player, refusal - POLL);
            if (refusal - POLL <= 0) {
                player.sendSystemMessage(Component.translatable("message.slrdungeons.heart.ready")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ARMY.put(player.getUUID(), armySize(player));
        applyBonuses(player);

        // A player logging in dead gets nothing back until the respawn.
        if (player.isDeadOrDying()) return;
        restoreStash(player);
        if (BlackHeart.held(player) && !BlackHeart.plateMigrated(player)) migrate(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the cached entries, and login fills ARMY again.
        ARMY.remove(event.getEntity().getUUID());
        LAST_NOTICE.remove(event.getEntity().getUUID());
    }

    /** Clears the per-player caches. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ARMY.clear();
        LAST_NOTICE.clear();
    }

    /** The health bonus and the knockback anchor, while the heart is held and allowed. */
    static void applyBonuses(ServerPlayer player) {
        boolean owed = BlackHeart.held(player) && BlackHeart.allowed(player);
        // The bonus applies to the base value. A base of 20 with 0.25 gives 25 max health.
        modifier(player, Attributes.MAX_HEALTH, HEALTH_ID, owed ? HEALTH_BONUS : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, ANCHOR_ID, owed ? ANCHOR : 0.0,
                AttributeModifier.Operation.ADD_VALUE);

        // Clamp the health once the bonus is gone.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    private static void modifier(ServerPlayer player, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;

        AttributeModifier existing = instance.getModifier(id);
        // An unchanged modifier is left in place, which keeps this cheap on every poll. The 1e-6
        // tolerance absorbs floating-point rounding.
        if (existing != null && Math.abs(existing.amount() - amount) < 1.0e-6) return;
        instance.removeModifier(id);   // removing when already absent is a no-op

        // An amount of 0 only removes the modifier. This is how the bonuses come off when the
        // heart is no longer owed.
        if (amount > 0.0) {
            instance.addPermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    // the status

    public static List<Component> describe(ServerPlayer player) {
        List<Component> lines = new ArrayList<>();
        boolean cartenon = SoloCraftCompat.hasTrueMonarchBlackHeart(player);

        if (!BlackHeart.held(player)) {
            lines.add(cartenon ? cartenonLine()
                    : Component.translatable("message.slrdungeons.heart.none")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return lines;
        }

        int guard = BlackHeart.guardTicks(player);
        int refusal = BlackHeart.refusalTicks(player);

        lines.add(SystemAuthority.say(player, Component.translatable("message.slrdungeons.heart.title"),
                ChatFormatting.DARK_PURPLE));
        // A negative refusal count shows as 0 seconds. The share is shown as a whole percent, so
        // 0.4 reads as 40.
        lines.add(Component.translatable("message.slrdungeons.heart.state",
                        guard / 20,
                        refusal <= 0 ? 0 : refusal / 20,
                        (int) Math.round(armyShare(player) * 100))
                .withStyle(ChatFormatting.GRAY));

        // Say that the scene is still playing.
        if (MonarchRebirthScene.playingFor(player)) {
            lines.add(Component.translatable("message.slrdungeons.heart.waking",
                            (MonarchRebirthScene.ticksLeft(player) + 19) / 20)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }

        if (cartenon) {
            lines.add(cartenonLine());
        }
        return lines;
    }

    /** The line shown when SoloCraft's own Black Heart is present. */
    private static Component cartenonLine() {
        return Component.translatable("message.slrdungeons.heart.solocraft").withStyle(ChatFormatting.DARK_PURPLE);
    }
}
