package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.GodDominionRules;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.feel.FeelDamageNumbers;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.DungeonBalance;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.DivineAltars;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.loot.upgrade.ItemUpgrades;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Damage rules between hunters and god-rank dungeon creatures: blows a god deals to a player are
 * floored or capped depending on whether the player is a complete Monarch, and blows a god takes
 * are refused, scaled or capped depending on who struck, with what, and whether its altar is open.
 */
public final class GodDominion {
    /**
     * Translation keys for the two action-bar messages; each takes the god's display name as its
     * one argument.
     */
    public static final String UNRECOGNISED_KEY = "message.slrdungeons.god.unrecognised";
    public static final String INVINCIBLE_KEY = "message.slrdungeons.god.invincible";

    /** Minimum ticks between two "unrecognised" warnings to the same player. */
    private static final int WARN_INTERVAL_TICKS = 600;

    /** Minimum ticks between two "invincible" answers to the same player. */
    private static final int REFUSAL_INTERVAL_TICKS = 100;

    /** Server tick of the last message per player; entries drop at logout. */
    private static final Map<UUID, Integer> LAST_WARNED = new HashMap<>();
    /**
     * Same as LAST_WARNED, for "invincible" answers. Both maps are keyed by player UUID and hold
     * server tick counts.
     */
    private static final Map<UUID, Integer> LAST_REFUSED = new HashMap<>();

    private GodDominion() {}

    /** True while the level's God Dominion gamerule is on (default on). */
    public static boolean active(@Nullable Level level) {
        // A null or missing level falls back to the default of on.
        return SlrGameRules.enabled(level, SlrGameRules.GOD_DOMINION, true);
    }

    /** True while the level's God Invincible gamerule is on (default on). */
    public static boolean invincibleRule(@Nullable Level level) {
        return SlrGameRules.enabled(level, SlrGameRules.GOD_INVINCIBLE, true);
    }

    /** A god-rank dungeon creature that is not a shadow. */
    public static boolean isGodCreature(@Nullable Entity entity) {
        if (!(entity instanceof DungeonMobEntity mob)) {
            return false;
        }
        // Shadows are excluded even at god rank, so a player's own god-rank shadow is never
        // floored, capped or refused here.
        return !(entity instanceof DungeonShadowEntity) && mob.dungeonRank() == DungeonRank.GOD;
    }

    /** A god that refuses ordinary damage: a boss-tier god inside a dungeon, with the invincible rule on. */
    public static boolean isDivine(@Nullable Entity entity) {
        // The dungeon lookup runs on every call; callers that already know the dungeon state use
        // divineIn instead.
        return entity instanceof DungeonMobEntity mob && divineIn(mob, SlrWorlds.inADungeon(mob));
    }

    /** {@link #isDivine} with the dungeon check already done by the caller. */
    private static boolean divineIn(DungeonMobEntity mob, boolean inDungeon) {
        // Ability adds are never divine.
        return inDungeon && mob.tier() == MobTier.BOSS && isGodCreature(mob) && !isAbilityAdd(mob)
                && invincibleRule(mob.level());
    }

    /**
     * The player a blow is credited to: the attacking player, or the owner of an attacking shadow.
     * Null when nobody is credited or the source is null.
     */
    @Nullable
    public static ServerPlayer creditedPlayer(DamageSource source, @Nullable MinecraftServer server) {
        // The credited entity, not the direct one, so a projectile credits whoever fired it.
        Entity entity = source == null ? null : source.getEntity();
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        if (entity == null || server == null) {
            return null;
        }
        // A dungeon shadow's own owner wins; the SoloCraft owner lookup is only the fallback.
        UUID owner = entity instanceof DungeonShadowEntity shadow ? shadow.ownerId() : null;
        if (owner == null) {
            owner = SoloCraftCompat.shadowOwnerOf(entity);
        }
        // An owner who is offline gives null, so the blow counts as uncredited.
        return owner == null ? null : server.getPlayerList().getPlayer(owner);
    }

    /** True when the blow's direct attacker is a player holding the divine blade in the main hand. */
    public static boolean wieldsDivineBlade(@Nullable DamageSource source) {
        // The direct entity must be the player, so a thrown or fired blow never counts as a blade
        // blow.
        return source != null && source.getDirectEntity() instanceof Player attacker
                && attacker.getMainHandItem().is(ModItems.DIVINE_BLADE.get());
    }

    /** How a divine god treats a blow. */
    public enum DivineKey {
        NOT_DIVINE, REFUSED, BYPASS, MONARCH, BLADE, WINDOW;

        /** True unless the blow is refused. */
        public boolean passes() {
            return this != REFUSED;
        }
    }

    /** Which key a god applies to a blow in the given state. */
    public static DivineKey refusalKey(DungeonMobEntity mob, DamageSource source, boolean inDungeon,
            boolean creditedComplete, boolean windowOpen) {
        // The checks run in order: bypass, then complete Monarch, then blade, then open altar. A
        // complete Monarch holding the blade gets MONARCH, not BLADE, and the altar only matters
        // when no earlier key applies.
        if (mob == null || source == null || !divineIn(mob, inDungeon)) {
            return DivineKey.NOT_DIVINE;
        }
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return DivineKey.BYPASS;
        }
        if (creditedComplete) {
            return DivineKey.MONARCH;
        }
        if (wieldsDivineBlade(source)) {
            return DivineKey.BLADE;
        }
        return windowOpen ? DivineKey.WINDOW : DivineKey.REFUSED;
    }

    /**
     * A god's blow on a player: capped and kept non-lethal for a complete Monarch, floored otherwise,
     * with a rate-limited warning to players who are not complete.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerPre(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getSource().getEntity() instanceof DungeonMobEntity attacker)) {
            return;
        }
        // The damage after earlier Pre handlers, not the raw source amount.
        float before = event.getNewDamage();
        if (!appliesToHunter(player, attacker, event.getSource(), before)) {
            return;
        }
        boolean complete = MonarchIdentity.complete(player);
        float after = adjustHunterBlow(player, attacker, before, complete);
        // The damage is written back only when the rules changed it, which keeps the debug log
        // quiet on untouched blows.
        if (after != before) {
            event.setNewDamage(after);
            if (SlrLog.isDebugEnabled()) {
                SlrLog.debug("god dominion: {} took {} from {} ({}), was {}",
                        player.getGameProfile().getName(), String.format("%.1f", after),
                        attacker.definition().id(), complete ? "complete" : "unrecognised",
                        String.format("%.1f", before));
            }
        }
        // The warning goes to every player who is not complete, even when the blow was left
        // unchanged, and due() limits it to once per 600 ticks.
        if (!complete) {
            warn(player, attacker);
        }
    }

    /** The same adjustment as {@link #onPlayerPre}, without the warning. */
    public static float playerBlow(ServerPlayer player, DungeonMobEntity attacker, DamageSource source, float amount) {
        if (!appliesToHunter(player, attacker, source, amount)) {
            return amount;
        }
        return adjustHunterBlow(player, attacker, amount, MonarchIdentity.complete(player));
    }

    /** Whether a god's blow on a player is adjusted at all; creative and spectators are left alone. */
    private static boolean appliesToHunter(ServerPlayer player, DungeonMobEntity attacker,
                                           DamageSource source, float amount) {
        // !(amount > 0) also rejects NaN. Bypassing damage, creative and spectator players, and
        // creatures that are not gods keep their blow untouched.
        if (player == null || attacker == null || source == null || !(amount > 0)
                || player.level().isClientSide() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || player.isCreative() || player.isSpectator() || !isGodCreature(attacker)) {
            return false;
        }
        return active(player.level());
    }

    /** The adjusted blow on a player, complete Monarch or not. */
    private static float adjustHunterBlow(ServerPlayer player, DungeonMobEntity attacker,
                                          float amount, boolean complete) {
        Level level = player.level();
        if (complete) {
            // The cap percentage defaults to 8. The lethal check runs on the already capped
            // amount, counting both health and absorption.
            float capped = GodDominionRules.completeCap(amount, player.getMaxHealth(),
                    SlrGameRules.count(level, SlrGameRules.GOD_MONARCH_CAP_PERCENT, 8));
            return GodDominionRules.refuseLethal(capped, player.getHealth(), player.getAbsorptionAmount());
        }
        // The floor percentage defaults to 45, and boss-like tiers are passed through separately.
        return GodDominionRules.floorFor(amount, player.getMaxHealth(),
                attacker.tier().isBossLike(),
                SlrGameRules.count(level, SlrGameRules.GOD_FLOOR_PERCENT, 45));
    }

    /** The rate-limited "unrecognised" action-bar warning. */
    private static void warn(ServerPlayer player, DungeonMobEntity attacker) {
        if (!due(player, LAST_WARNED, WARN_INTERVAL_TICKS)) {
            return;
        }
        player.displayClientMessage(
                Component.translatable(UNRECOGNISED_KEY, attacker.displayName())
                        .withStyle(ChatFormatting.DARK_RED),
                true);
    }

    /** True, and records the tick, when the player was not told within the last {@code interval} ticks. */
    private static boolean due(ServerPlayer player, Map<UUID, Integer> told, int interval) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            // Without a server nothing is recorded and the message is never due.
            return false;
        }
        int now = server.getTickCount();
        Integer last = told.get(player.getUUID());
        // A tick lower than the recorded one counts as due, so a restarted tick counter cannot
        // silence a player. Example: with an interval of 600 and a last tick of 1000, tick 1500 is
        // suppressed and tick 1600 is sent.
        if (last != null && now >= last && now - last < interval) {
            return false;
        }
        told.put(player.getUUID(), now);
        return true;
    }

    /** Cancels incoming damage a divine god refuses. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDivineIncoming(LivingIncomingDamageEvent event) {
        // Cancelling here stops the blow before any damage handler runs, so refused blows never
        // reach onGodPre.
        if (event.getEntity() instanceof DungeonMobEntity mob && refuses(mob, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * True when a divine god refuses the blow; also shows the refusal. Bypassing damage and an open
     * divine altar always pass.
     */
    public static boolean refuses(DungeonMobEntity mob, DamageSource source) {
        // Cheap checks and the open-altar check come first, so the credited player is only looked
        // up for blows that might be refused.
        if (mob == null || source == null || mob.level().isClientSide() || !isDivine(mob)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || DivineAltars.isOpen(mob)) {
            return false;
        }
        ServerPlayer credited = creditedPlayer(source, mob.getServer());
        boolean complete = credited != null && MonarchIdentity.complete(credited);
        // inDungeon is true because isDivine already checked the dungeon. windowOpen is false
        // because an open altar returned above.
        if (refusalKey(mob, source, true, complete, false).passes()) {
            return false;
        }
        // Particles, chime and damage word play on every refused blow; only the chat message is
        // rate-limited.
        showRefusal(mob, credited);
        if (SlrLog.isDebugEnabled()) {
            SlrLog.debug("god dominion: {} refused a {} blow from {}", mob.definition().id(),
                    source.getMsgId(), credited == null ? "nobody credited" : credited.getGameProfile().getName());
        }
        return true;
    }

    /** Particles, a chime, a damage word and a rate-limited "invincible" message. */
    private static void showRefusal(DungeonMobEntity mob, @Nullable ServerPlayer credited) {
        if (mob.level() instanceof ServerLevel level) {
            double w = mob.getBbWidth();
            double h = mob.getBbHeight();
            level.sendParticles(ParticleTypes.END_ROD, mob.getX(), mob.getY() + h * 0.6, mob.getZ(),
                    6, w * 0.4, h * 0.25, w * 0.4, 0.04);
            level.playSound(null, mob.getX(), mob.getY() + h * 0.5, mob.getZ(),
                    ModSounds.FX_CHIME.get(), SoundSource.HOSTILE, 0.6F, 1.23F);
        }
        FeelDamageNumbers.word(credited, mob, FeelDamageNumbers.KIND_IMMUNE);
        // Uncredited blows get no message; credited players get at most one every 100 ticks.
        if (credited != null && due(credited, LAST_REFUSED, REFUSAL_INTERVAL_TICKS)) {
            credited.displayClientMessage(
                    Component.translatable(INVINCIBLE_KEY, mob.displayName())
                            .withStyle(ChatFormatting.GOLD),
                    true);
        }
    }

    /** Scales the damage a god takes, after other modifiers have run. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onGodPre(LivingDamageEvent.Pre event) {
        // LOW priority lets the other damage modifiers run before the god's share is taken.
        if (!(event.getEntity() instanceof DungeonMobEntity mob)
                || mob.level().isClientSide() || !isGodCreature(mob)) {
            return;
        }
        DamageSource source = event.getSource();
        float before = event.getNewDamage();
        // !(before > 0) also skips NaN.
        if (!(before > 0) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        boolean inDungeon = SlrWorlds.inADungeon(mob);
        boolean creditedComplete = false;
        boolean windowOpen = false;
        // Credit and altar state only matter inside a dungeon and never for ability adds.
        if (inDungeon && !isAbilityAdd(mob)) {
            boolean divine = divineIn(mob, true);
            // When the god is not divine and the dominion rule is off, the credit cannot change
            // the result, so the lookup is skipped.
            if (divine || active(mob.level())) {
                ServerPlayer credited = creditedPlayer(event.getSource(), mob.getServer());
                creditedComplete = credited != null && MonarchIdentity.complete(credited);
            }
            windowOpen = divine && DivineAltars.isOpen(mob);
        }
        // The unwarded amount is passed in, because factor applies the boss ward itself.
        float after = factor(mob, source, before, inDungeon, creditedComplete, windowOpen);
        if (after != before) {
            event.setNewDamage(after);
            if (SlrLog.isDebugEnabled()) {
                SlrLog.debug("god dominion: {} kept {} of a {} blow ({}{}, key {})",
                        mob.definition().id(), String.format("%.2f", after), String.format("%.1f", before),
                        inDungeon ? "in a dungeon" : "outside",
                        creditedComplete ? ", complete Monarch" : "",
                        refusalKey(mob, source, inDungeon, creditedComplete, windowOpen));
            }
        }
    }

    /** {@link #factor(DungeonMobEntity, DamageSource, float, boolean, boolean, boolean)} with the altar state read live. */
    public static float factor(DungeonMobEntity mob, DamageSource source, float amount,
                               boolean inDungeon, boolean creditedComplete) {
        return factor(mob, source, amount, inDungeon, creditedComplete,
                mob != null && DivineAltars.isOpen(mob));
    }

    /**
     * The damage a god keeps from a blow. Outside a dungeon, or for an ability add, only the boss ward
     * applies; inside, the refusal key picks the rule, and undivine gods take an endurance share that
     * is capped for players who are not complete.
     */
    public static float factor(DungeonMobEntity mob, DamageSource source, float amount,
                               boolean inDungeon, boolean creditedComplete, boolean windowOpen) {
        if (mob == null || source == null || !(amount > 0) || mob.level().isClientSide()
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || !isGodCreature(mob)) {
            return amount;
        }
        // Only bosses carry a ward; every other god keeps the full amount here.
        double ward = mob instanceof DungeonBossEntity boss
                ? boss.wardAfterArmour(source) : 1.0;
        float warded = (float) (amount * ward);
        if (!inDungeon || isAbilityAdd(mob)) {
            return warded;
        }
        float maxHealth = mob.getMaxHealth();
        // inDungeon is passed as true because blows outside a dungeon returned above.
        return switch (refusalKey(mob, source, true, creditedComplete, windowOpen)) {
            // An uncredited or non-complete blow on a divine god with its altar closed keeps
            // nothing.
            case REFUSED -> 0f;
            // Monarch strikes take the unwarded amount, so the boss ward never reduces them.
            case MONARCH -> monarchStrike(mob, source, amount, maxHealth);
            case BLADE -> {
                float power = ItemUpgrades.bladePower(source);
                // Blade power scales both bounds. For example, a power of 1.5 gives 3.0 and 7.5.
                yield GodDominionRules.divineStrike(warded, maxHealth, 2.0F * power, 5.0F * power);
            }
            case WINDOW -> GodDominionRules.divineStrike(warded, maxHealth, 1.0F, 4.0F);
            case NOT_DIVINE, BYPASS -> {
                Level level = mob.level();
                boolean dominion = active(level);
                // With the dominion rule on, a complete Monarch skips the endurance share.
                // Boss-tier gods use the Monarch strike and other tiers take the full unwarded
                // blow.
                if (creditedComplete && dominion) {
                    yield mob.tier() == MobTier.BOSS
                            ? monarchStrike(mob, source, amount, maxHealth) : amount;
                }
                // Endurance defaults to 100. A god without a stored party scale reads 0.0 from its
                // persistent data.
                double share = DungeonBalance.godEnduranceShare(mob.tier(),
                        SlrGameRules.count(level, SlrGameRules.GOD_ENDURANCE, 100), partyScale(mob));
                float endured = (float) (warded * share);
                if (!creditedComplete && dominion) {
                    // Only players who are not complete are capped, with a default cap of 2
                    // percent.
                    yield GodDominionRules.nonCompleteCap(endured, maxHealth, mob.tier().isBossLike(),
                            SlrGameRules.count(level, SlrGameRules.GOD_HIT_CAP_PERCENT, 2));
                }
                // With the dominion rule off, every blow keeps just the endurance share.
                yield endured;
            }
        };
    }

    /** A complete Monarch's blow on a boss god; shadow blows use their own percentage when it is not 100. */
    private static float monarchStrike(DungeonMobEntity mob, DamageSource source,
                                       float afterArmour, float maxHealth) {
        int shadowStrikePercent = SlrGameRules.count(mob.level(),
                SlrGameRules.GOD_SHADOW_STRIKE_PERCENT, 100);
        // At the default of 100, shadow blows take the same divine strike as the Monarch's own
        // blows.
        if (shadowStrikePercent != 100 && isShadowBlow(source)) {
            return GodDominionRules.shadowStrike(afterArmour, maxHealth, shadowStrikePercent);
        }
        return GodDominionRules.divineStrike(afterArmour, maxHealth, 8.0F, 12.0F);
    }

    /** A blow from a dungeon shadow or another entity with a shadow owner. */
    public static boolean isShadowBlow(@Nullable DamageSource source) {
        Entity entity = source == null ? null : source.getEntity();
        // A player's own blow is never a shadow blow, whatever SoloCraft reports.
        if (entity == null || entity instanceof Player) {
            return false;
        }
        return entity instanceof DungeonShadowEntity
                || SoloCraftCompat.shadowOwnerOf(entity) != null;
    }

    /** True for an ability add. */
    private static boolean isAbilityAdd(DungeonMobEntity mob) {
        // A god without the flag reads false and is treated as an ordinary god.
        return mob.getPersistentData().getBoolean("slrdungeons_ability_add");
    }

    /** The party scale stored on the god. */
    private static double partyScale(DungeonMobEntity mob) {
        // A missing value reads 0.0.
        return mob.getPersistentData().getDouble("slrdungeons_god_party_scale");
    }

    /**
     * Drops both rate-limit entries, so the maps do not grow with every player seen, and a player
     * who reconnects can be told again at once.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_WARNED.remove(event.getEntity().getUUID());
        LAST_REFUSED.remove(event.getEntity().getUUID());
    }

    /** Clears the reminder caches when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Server tick counts start over on the next start, so entries kept from this run would be
        // meaningless.
        LAST_WARNED.clear();
        LAST_REFUSED.clear();
    }
}
