/*
 * Keeps each player's ascension rung in their persisted data and advances it one rung per periodic
 * check when the next rung's requirement holds. The player tick first records whether the Jeju
 * island stands free, then tests only the rung directly above the current one, so a player who
 * qualifies for several rungs climbs one per check. Each rise stores the new id, rewrites the
 * health and damage multipliers, and announces the rise. Login and respawn re-apply the
 * multipliers for the stored rung.
 */
package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.cinematic.AscensionScene;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.heart.BlackHeart;
import fr.jallanor.slrdungeons.jeju.JejuIslandData;
import fr.jallanor.slrdungeons.trial.StatueTrialHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.List;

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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Moves each player up the ascension rungs, one at a time, and only ever up.
 *
 * <p>Each rung reads the player's own record ({@link DungeonCodex} and related state).
 *
 * @see Ascension
 */
public final class AscensionHandler {

    /**
     * Holds the rung's id string rather than its ordinal, read back through Ascension.byId, which
     * matches ids ignoring case.
     */
    private static final String TAG_STEP = "slrdungeons_ascension";
    /**
     * Remembers that the player has seen Jeju free, so the Awakened Vessel requirement keeps
     * holding after the island's state changes.
     */
    private static final String TAG_JEJU_SEEN = "slrdungeons_jeju_freed_seen";
    /**
     * Interval handed to SlrPoll.due, so the requirement checks run only at spaced ticks instead
     * of every tick.
     */
    private static final int POLL = 100;

    /**
     * Fixed ids let modifier find and remove the previous bonus before adding the new one, so at
     * most one ascension modifier per attribute exists.
     */
    private static final ResourceLocation HEALTH_ID = ResourceLocation.fromNamespaceAndPath("slrdungeons", "ascension_health");
    private static final ResourceLocation DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("slrdungeons", "ascension_damage");

    private AscensionHandler() {
    }

    /** The rung this character stands on; the hunter where nothing is stored. */
    public static Ascension of(Player player) {
        return Ascension.byId(persisted(player).getString(TAG_STEP));
    }

    private static void set(ServerPlayer player, Ascension step) {
        persisted(player).putString(TAG_STEP, step.id());
        // Bonuses are applied right after the id is stored, so the attributes always follow the
        // stored rung.
        applyBonuses(player, step);
    }

    /**
     * Works inside the PlayerPersisted sub-tag, which NeoForge carries over to the new player
     * entity on death and respawn, so the rung and the Jeju flag survive dying.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted")) {
            // Creates the sub-tag on first use so that getCompound returns the stored tag itself
            // and writes through it are kept.
            root.put("PlayerPersisted", new CompoundTag());
        }
        return root.getCompound("PlayerPersisted");
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()
                || !SlrPoll.due(player, POLL)) {
            return;
        }
        Ascension current = of(player);
        // Runs before earned so a Jeju sighting made in this very check already counts toward
        // Awakened Vessel.
        rememberJeju(player, current);
        Ascension next = current.next();
        // At TRUE_MONARCH next returns the same rung, which stops any further climbing.
        if (next == current || !earned(player, next)) {
            return;
        }
        set(player, next);
        announce(player, next);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Re-applying is harmless because modifier removes the old bonus by id before adding
            // it again.
            applyBonuses(player, of(player));
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            applyBonuses(player, of(player));
        }
    }

    /** Whether the record carries this rung's weight. */
    public static boolean earned(ServerPlayer player, Ascension step) {
        // Three or more cleared S-rank dungeons give NATIONAL; holding the Black Heart skips the
        // record checks for the three highest rungs.
        return switch (step) {
            case HUNTER -> true;
            case S_RANK -> SoloCraftCompat.getHunterRank(player)
                    .map(rank -> rank == DungeonRank.S).orElse(false);
            case NATIONAL -> clearedAtRank(player, DungeonRank.S) >= 3;
            case VESSEL -> SoloCraftCompat.isShadowMonarch(player) || StatueTrialHandler.unlocked(player);
            case AWAKENED_VESSEL -> (DungeonCodex.totalClears(player) >= 30 && jejuFreed(player))
                    || BlackHeart.held(player);
            // With five S-rank dungeons in the index, all five must be cleared; sRankCount never
            // drops below one, so an index without S-rank dungeons does not hand this rung out for
            // zero clears.
            case RULER_CANDIDATE -> clearedAtRank(player, DungeonRank.S) >= sRankCount()
                    || BlackHeart.held(player);
            // Compares distinct dungeons cleared at or below S with how many dungeons exist at or
            // below S, so every one of them must be cleared.
            case TRUE_MONARCH -> DungeonCodex.distinctClearedUpTo(player, DungeonRank.S)
                    >= DungeonCodex.countUpTo(DungeonRank.S)
                    || BlackHeart.held(player);
        };
    }

    private static int clearedAtRank(ServerPlayer player, DungeonRank rank) {
        int count = 0;
        for (DungeonEntry entry : ContentIndex.dungeonList()) {
            // Only dungeons listed in ContentIndex are counted, so clears recorded for ids absent
            // from the index add nothing.
            if (entry.rank() == rank && DungeonCodex.hasCleared(player, entry.id())) {
                count++;
            }
        }
        return count;
    }

    private static int sRankCount() {
        int count = 0;
        for (DungeonEntry entry : ContentIndex.dungeonList()) {
            if (entry.rank() == DungeonRank.S) {
                count++;
            }
        }
        return Math.max(1, count);
    }

    /** "Has been in a world where Jeju stands free" — recorded on sight, never recomputed down. */
    private static boolean jejuFreed(ServerPlayer player) {
        // When the Jeju game rule, defaulting to the config value, is off, the island condition
        // counts as met.
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.JEJU, SlrConfig.jejuEnabled())) {
            return true; // Jeju disabled: the requirement is waived
        }
        // Once set, the flag keeps this true even if the island later gains a king or is rebuilt.
        if (persisted(player).getBoolean(TAG_JEJU_SEEN)) {
            return true;
        }
        return islandFreeNow(player);
    }

    /** Remembers, from this hunter's own vantage, that the island is free in this world. */
    private static void rememberJeju(ServerPlayer player, Ascension current) {
        // From the Awakened Vessel rung on, the memory is no longer needed.
        if (current.ordinal() >= Ascension.AWAKENED_VESSEL.ordinal()) {
            // A player already at or past Awakened Vessel never reads the flag again, so it is no
            // longer written.
            return;
        }
        CompoundTag root = persisted(player);
        if (!root.getBoolean(TAG_JEJU_SEEN) && islandFreeNow(player)) {
            // The flag is only ever set to true here and never cleared.
            root.putBoolean(TAG_JEJU_SEEN, true);
            SlrLog.debug("{} was in the world while Jeju stood free", player.getGameProfile().getName());
        }
    }

    private static boolean islandFreeNow(ServerPlayer player) {
        JejuIslandData island = JejuIslandData.get(player.serverLevel());
        // Free means the island exists, its terrain has been built and no king id is recorded.
        return island.exists() && island.terrainBuilt() && island.kingId() == null;
    }

    private static void applyBonuses(ServerPlayer player, Ascension step) {
        modifier(player, Attributes.MAX_HEALTH, HEALTH_ID, step.healthBonus());
        modifier(player, Attributes.ATTACK_DAMAGE, DAMAGE_ID, step.damageBonus());
        // Clamps current health when the new maximum is lower, since lowering the maximum does not
        // lower health by itself.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    private static void modifier(ServerPlayer player, Holder<Attribute> attr, ResourceLocation id, double amount) {
        AttributeInstance instance = player.getAttribute(attr);
        if (instance == null) {
            return;
        }
        instance.removeModifier(id);
        // ADD_MULTIPLIED_BASE scales the base value: TRUE_MONARCH's 0.50 on a base of 20 max
        // health adds 10, giving 30; HUNTER's zero only removes the old modifier.
        if (amount > 0) {
            instance.addPermanentModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    private static void announce(ServerPlayer player, Ascension step) {
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable(step.riseKey()), step.colour()));
        // Falls back to the generic private scene when AscensionScene reports it did not play one
        // for this rung.
        if (!AscensionScene.play(player, step)) {
            PrivateScene.play(player, PrivateScene.Moment.ASCENSION);
        }
        // Only rungs from NATIONAL upward are broadcast to the whole server; HUNTER and S_RANK
        // rises stay private.
        if (player.getServer() != null && step.ordinal() >= Ascension.NATIONAL.ordinal()) {
            player.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.slrdungeons.ascension.broadcast",
                                    player.getGameProfile().getName(), Component.translatable(step.nameKey()))
                            .withStyle(step.colour()),
                    false);
        }
        SlrLog.debug("{} rose to {}", player.getGameProfile().getName(), step.id());
    }

    /** Lines for a status probe: where the player stands and what the next rung asks. */
    public static List<Component> describe(ServerPlayer player) {
        Ascension step = of(player);
        Ascension next = step.next();
        boolean top = next == step;
        // At the top rung the second line is the summit message instead of a requirement, since
        // there is no next rung to describe.
        return top
                ? List.of(
                        Component.translatable(step.nameKey()).withStyle(step.colour()),
                        Component.translatable("message.slrdungeons.ascension.summit").withStyle(ChatFormatting.GRAY))
                : List.of(
                        Component.translatable(step.nameKey()).withStyle(step.colour()),
                        Component.translatable(next.requirementKey()).withStyle(ChatFormatting.GRAY));
    }
}
