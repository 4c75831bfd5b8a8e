package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class MonarchPowerHandler {

    /** How much of the damage a shadow deals flows back to its monarch, as a fraction. */
    private static final float TITHE = 0.1F;

    /** What the follow range gains, as a multiple of its base value. */
    public static final double REACH_BONUS = 0.75D;

    /** What the return leaves the player with, as a fraction of max health. */
    private static final float RETURN_LEFT_ON = 0.25F;

    /** Whether the return has been spent since the last new dungeon. */
    private static final String RETURN_SPENT = "slrdungeons_return_spent";

    /** The dungeon the return was last recharged for. */
    private static final String RETURN_DUNGEON = "slrdungeons_return_instance";

    /** How often, in ticks, the tick handler looks for a new dungeon. */
    private static final int DUNGEON_POLL = 40;

    private MonarchPowerHandler() {
    }

    /**
     * The factor wounds to a hunter are scaled by. 0.5 to the holder of {@link
     * MonarchPower#UNBROKEN_WILL}, 1.0 to everyone else.
     */
    public static double woundScale(Player player) {
        return MonarchCourt.holds(player, MonarchPower.UNBROKEN_WILL) ? 0.5D : 1.0D;
    }

    @SubscribeEvent
    public static void onShadowDeals(LivingDamageEvent.Post event) {
        if (!(event.getSource().getEntity() instanceof DungeonShadowEntity shadow)) {
            return;
        }

        // Null when the shadow is not on a server level, has no owner id, or the owner is offline.
        ServerPlayer master = ownerOf(shadow);

        if (master == null || !MonarchCourt.holds(master, MonarchPower.SHADOW_TITHE)) {
            return;
        }

        // Uses the damage left after reductions. A 12-point hit heals the monarch 1.2.
        float back = event.getNewDamage() * TITHE;

        // Zero or negative tithes and masters already at full health stop here.
        if (back <= 0.0F || master.getHealth() >= master.getMaxHealth()) {
            return;
        }

        master.heal(back);
    }

    @SubscribeEvent
    public static void onFatalBlow(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        // damage that bypasses invulnerability can not be caught.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }

        // only a blow that would kill, absorption included.
        if (event.getNewDamage() < player.getHealth() + player.getAbsorptionAmount()) {
            return;
        }

        // Checked only after the blow is known to be lethal, so ordinary hits never read the flag.
        if (!MonarchCourt.holds(player, MonarchPower.SOVEREIGN_RETURN) || returnSpent(player)) {
            return;
        }

        // spent until the next new dungeon.
        markSpent(player, true);

        // Never below 1. With 20 max health this leaves 5; with 2 max health the 0.5 is raised to
        // 1.
        float left = Math.max(1.0F, player.getMaxHealth() * RETURN_LEFT_ON);

        // cut the blow so the player keeps at least what is left.
        event.setNewDamage(Math.max(0.0F, player.getHealth() - left));

        // a short resistance against follow-up hits.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1, false, true, true));

        level.playSound(
            null, player.blockPosition(), ModSounds.FX_POWER_UP.get(), SoundSource.PLAYERS, 0.9F, 1.4F
        );

        player.sendSystemMessage(
            SystemAuthority.say(player, Component.translatable("message.slrdungeons.power.return"), ChatFormatting.GOLD)
        );

        SystemNotices.activated(player, Component.translatable(MonarchPower.SOVEREIGN_RETURN.nameKey()));

        SlrLog.debug("sovereign's return spent by {}", player.getGameProfile().getName());
    }

    /**
     * Recharges the return when the holder enters a new dungeon.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only holders are recorded. A hunter who gains the power later is first recorded on their
        // next change or poll.
        if (event.getEntity() instanceof ServerPlayer player
            && MonarchCourt.holds(player, MonarchPower.SOVEREIGN_RETURN)) {
            noteDungeon(player);
        }
    }

    /**
     * SoloCraft may bind the hunter to a dungeon after the dimension change, and no event marks
     * it, so this polls.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The cheap poll check runs first, so the power and SoloCraft lookups happen at most once
        // every 40 ticks.
        if (!(event.getEntity() instanceof ServerPlayer player)
            || !SlrPoll.due(player, DUNGEON_POLL)
            || !MonarchCourt.holds(player, MonarchPower.SOVEREIGN_RETURN)
            || !SoloCraftCompat.isDungeonBound(player)) {
            return;
        }

        noteDungeon(player);
    }

    /**
     * Records the dungeon the hunter is in and recharges the return if it is a new one.
     *
     * @param player The hunter
     * @return Whether a new dungeon was recorded
     */
    public static boolean noteDungeon(ServerPlayer player) {
        String here = dungeonKey(player);
        // Outside a dungeon nothing is recorded and the charge is left as it is.
        if (here.isEmpty()) {
            return false;
        }

        CompoundTag data = persisted(player);
        // Re-entering the dungeon already on record keeps a spent return spent.
        if (here.equals(data.getString(RETURN_DUNGEON))) {
            return false;
        }

        // Read before it is cleared, only so the log can say whether this was a recharge.
        boolean wasSpent = data.getBoolean(RETURN_SPENT);

        data.putString(RETURN_DUNGEON, here);
        markSpent(player, false);

        SlrLog.debug(
            "sovereign's return: {} entered dungeon {}{}",
            player.getGameProfile().getName(),
            here,
            wasSpent ? ", recharged" : ""
        );

        return true;
    }

    /**
     * The key of the dungeon the hunter is in, or "" outside one. Our own instance stamp wins;
     * otherwise, inside a bound dungeon world, the gate's tag stands in for it.
     */
    private static String dungeonKey(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        String instance = data.getString("slr_dungeon_instance");

        // A blank stamp falls through to the gate tag.
        if (!instance.isBlank()) {
            return instance;
        }

        String gate = data.getString("dungeon_tag");
        // The gate tag only counts inside a bound dungeon world. A stale tag outside one yields
        // "".
        if (gate.isBlank() || !SlrWorlds.inADungeon(player) || !SoloCraftCompat.isDungeonBound(player)) {
            return "";
        }

        // The prefix keeps a gate key from equalling an instance stamp with the same text.
        return "gate:" + gate;
    }

    @SubscribeEvent
    public static void onBossDies(LivingDeathEvent event) {
        // Shadows are turned away even when they pass as a DungeonMobEntity, so a raised boss
        // never pays the toll.
        if (!(event.getEntity() instanceof DungeonMobEntity boss) || boss instanceof DungeonShadowEntity) {
            return;
        }

        if (boss.tier() != MobTier.BOSS) {
            return;
        }

        // only dungeon bosses: not tower, enemy monarch, raid or escaped ones
        if (!SlrWorlds.inADungeon(boss) || boss.getTags().contains("slrdungeons_tower")
            || boss.getTags().contains("slrdungeons_enemy_monarch")
            || boss.getTags().contains("slrdungeons_raid_boss")
            || DungeonBreakHandler.escaped(boss)) {
            return;
        }

        ServerPlayer player = killerOf(event);
        if (player == null || !MonarchCourt.holds(player, MonarchPower.CROWN_TOLL)) {
            return;
        }

        // One skill point per qualifying boss, and only to the player credited with the kill.
        SkillHandler.award(player, 1);
        player.sendSystemMessage(
            SystemAuthority.say(player, Component.translatable("message.slrdungeons.power.toll"), ChatFormatting.YELLOW)
        );
    }

    /**
     * @param shadow The shadow
     * @return The monarch it answers to, or null
     */
    private static ServerPlayer ownerOf(LivingEntity shadow) {
        if (!(shadow.level() instanceof ServerLevel level)) {
            return null;
        }

        // Only DungeonShadowEntity carries an owner. Any other entity has none.
        UUID owner = shadow instanceof DungeonShadowEntity ours ? ours.ownerId() : null;
        if (owner == null) {
            return null;
        }

        return level.getServer().getPlayerList().getPlayer(owner);
    }

    /**
     * The "PlayerPersisted" sub-tag of the persistent data, created on first use.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();

        // NeoForge keeps this sub-tag across respawn, so the spent flag and the recorded dungeon
        // survive death.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }

        return data.getCompound("PlayerPersisted");
    }

    public static boolean returnSpent(Player player) {
        return persisted(player).getBoolean(RETURN_SPENT);
    }

    private static void markSpent(Player player, boolean spent) {
        persisted(player).putBoolean(RETURN_SPENT, spent);
    }

    /**
     * Applies the "Legion Reach" power to a freshly raised shadow.
     *
     * @param master The hunter
     * @param shadow The shadow just raised
     */
    public static void onShadowRaised(ServerPlayer master, LivingEntity shadow) {
        if (!MonarchCourt.holds(master, MonarchPower.LEGION_REACH)) {
            return;
        }

        AttributeInstance range = shadow.getAttribute(Attributes.FOLLOW_RANGE);
        if (range == null) {
            return;
        }

        // A fixed id is what lets the check below see an earlier application.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("slrdungeons", "legion_reach");

        // Applied once per shadow; repeat calls do not stack. A base follow range of 32 gains 24
        // and reaches 56.
        if (range.getModifier(id) == null) {
            range.addPermanentModifier(
                new AttributeModifier(id, REACH_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
            );
        }
    }

    /**
     * @param event The death
     * @return The player behind the kill, or null
     */
    private static ServerPlayer killerOf(LivingDeathEvent event) {
        return SlrKills.credit(event);
    }
}
