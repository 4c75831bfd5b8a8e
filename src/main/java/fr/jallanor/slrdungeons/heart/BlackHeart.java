package fr.jallanor.slrdungeons.heart;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.redgate.RedGateRuntime;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.story.StoryQuest;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player-side state of the Black Heart: whether it is held, the wake mark, the post-spawn
 * guard, the refusal cooldown and the death stash. All of it lives in the player's persisted tag.
 */
public final class BlackHeart {

    /** The quest that opens the gate. */
    public static final String GATE_QUEST = "the_system_has_no_author";

    private static final String TAG_HELD = "slrdungeons_black_heart";
    private static final String TAG_GUARD = "slrdungeons_black_heart_guard";
    private static final String TAG_REFUSAL = "slrdungeons_black_heart_refusal";
    private static final String TAG_WAKING = "slrdungeons_black_heart_waking";
    private static final String TAG_STASH = "slrdungeons_black_heart_stash";
    private static final String TAG_PLATE_MIGRATED = "slrdungeons_plate_migrated";

    /** Default post-spawn guard window, in seconds. */
    public static final int WAKE_GUARD_SECONDS = 30;

    /** Default refusal cooldown, in seconds. */
    public static final int REFUSAL_COOLDOWN_SECONDS = 120;

    /** The shortest refusal cooldown after the cut, in seconds. */
    public static final int REFUSAL_FLOOR_SECONDS = 5;

    /** The refusal-cooldown cut granted by a full set, in seconds. */
    public static final int REFUSAL_CUT_SECONDS = 45;

    /** Army bonus per step. */
    public static final double ARMY_STEP = 0.005;

    /** The army-bonus ceiling. */
    public static final double ARMY_CAP = 0.4;

    /** The army-bonus ceiling once plated. */
    public static final double ARMY_CAP_PLATED = 0.55;

    /** The portion left by a refusal (0.25 = a quarter). */
    public static final float REFUSAL_LEAVES = 0.25f;

    private BlackHeart() {
    }

    /** Persisted player tag holding the Black Heart state. */
    static CompoundTag persisted(Player player) {
        // Creates the sub-tag on first access. CompoundTag.getCompound returns a detached empty
        // tag when the key is missing, so without this step every write through the result would
        // be lost.
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    /** Whether the player currently bears the heart. */
    public static boolean held(Player player) {
        return persisted(player).getBoolean(TAG_HELD);
    }

    /** Whether the heart is in play at all: both the Black Heart and System Authority rules are on. */
    public static boolean allowed(ServerPlayer player) {
        return SlrGameRules.enabled(player.level(), SlrGameRules.BLACK_HEART, true)
                && SlrGameRules.enabled(player.level(), SlrGameRules.SYSTEM_AUTHORITY, true);
    }

    /** Post-spawn safety window the heart grants its bearer, in seconds (rule). */
    public static int wakeGuardSeconds(ServerPlayer player) {
        // A negative rule value becomes 0, which disables the guard.
        return Math.max(0, SlrGameRules.count(player.level(), SlrGameRules.BLACK_HEART_GUARD_SECONDS, WAKE_GUARD_SECONDS));
    }

    /** Refusal-cooldown length in seconds (rule). */
    public static int refusalCooldownSeconds(ServerPlayer player) {
        // A negative rule value becomes 0, which cooldownSeconds treats as no cooldown.
        return Math.max(0, SlrGameRules.count(player.level(), SlrGameRules.BLACK_HEART_REFUSAL_SECONDS, REFUSAL_COOLDOWN_SECONDS));
    }

    /**
     * A refusal cooldown, cut by {@link #REFUSAL_CUT_SECONDS} with a full set and floored at
     * {@link #REFUSAL_FLOOR_SECONDS}. Returns 0 when the rule has no cooldown configured.
     *
     * @param rule    the rule's refusal cooldown
     * @param fullSet whether the full set is worn
     */
    public static int cooldownSeconds(int rule, boolean fullSet) {
        if (rule <= 0) {
            return 0;
        }
        // A configured rule is never cut below the floor, and short rules are raised to it. For
        // example, 120 with a full set gives 75, 30 with a full set gives 5, and 3 without a set
        // gives 5.
        return Math.max(REFUSAL_FLOOR_SECONDS, rule - (fullSet ? REFUSAL_CUT_SECONDS : 0));
    }

    /**
     * Whether the heart can be taken now: not already held, the rules allow it, the player bears
     * the {@link SystemAuthority System Authority}, and, when quests are enforced, the gate quest's
     * step is already completed.
     */
    public static boolean eligible(ServerPlayer player) {
        if (held(player) || !allowed(player) || !SystemAuthority.held(player)) {
            return false;
        }
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.QUESTS, true)) {
            return true;
        }
        // Passing means the gate quest's step is completed. When the gate quest is missing, the
        // gate step equals the quest count, so the player must be past the count.
        return StoryHandler.step(player) > gateStep();
    }

    /** Index of the gate quest in the quest list, or the quest count when it is absent. */
    private static int gateStep() {
        List<StoryQuest> all = StoryQuest.all();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(GATE_QUEST)) {
                return i;
            }
        }
        return StoryQuest.count();
    }

    /**
     * Whether {@code source} qualifies on the dying player: a BOSS-tier or Red Gate mob of a rank A+
     * dungeon, or a Jeju colony while the player is besieged. Shadows never qualify.
     */
    public static boolean qualifies(ServerPlayer player, DamageSource source) {
        // Prefers the causing entity, such as a projectile's owner, and falls back to the direct
        // entity. A source with neither never qualifies.
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (attacker == null) {
            return false;
        }
        // Checked before the mob branch so that shadows are refused whatever else they match.
        if (attacker instanceof DungeonShadowEntity) {
            return false;
        }
        if (attacker instanceof DungeonMobEntity mob) {
            // Any rank below A refuses the kill, even from a BOSS-tier mob.
            if (mob.dungeonRank().numeric() < DungeonRank.A.numeric()) {
                return false;
            }
            if (mob.tier() == MobTier.BOSS) {
                return true;
            }
            return RedGateRuntime.isRedGateDungeon(mob);
        }
        // Attackers outside the mob class qualify only as a Jeju colony during a siege of this
        // player.
        return JejuHandler.isColony(attacker) && JejuHandler.besieged(player);
    }

    /** Grants the heart, sets the wake mark and clears the refusal cooldown. */
    public static void grant(ServerPlayer player) {
        CompoundTag data = persisted(player);
        data.putBoolean(TAG_HELD, true);
        data.putBoolean(TAG_WAKING, true);
        // Taking the heart resets any pending refusal cooldown.
        data.putInt(TAG_REFUSAL, 0);
    }

    /** Consumes the wake mark: whether it was set. */
    public static boolean takeWaking(ServerPlayer player) {
        CompoundTag data = persisted(player);
        if (!data.getBoolean(TAG_WAKING)) {
            return false;
        }
        // The mark is consumed, so only the first call after grant returns true.
        data.putBoolean(TAG_WAKING, false);
        return true;
    }

    /** Strips the heart, the wake mark, the guard and the refusal cooldown, then reapplies bonuses. */
    public static void revoke(ServerPlayer player) {
        CompoundTag data = persisted(player);
        data.putBoolean(TAG_HELD, false);
        data.putBoolean(TAG_WAKING, false);
        data.putInt(TAG_GUARD, 0);
        data.putInt(TAG_REFUSAL, 0);
        // Runs after the flags are cleared, so the bonuses are recomputed for a player without the
        // heart.
        BlackHeartHandler.applyBonuses(player);
    }

    /** Clears all Black Heart state: revokes the heart, wipes the stash and cancels the rebirth scene. */
    public static void reset(ServerPlayer player) {
        // Revoking first also clears the guard and the refusal cooldown before the stash is wiped
        // and the scene is cancelled.
        revoke(player);
        clearStash(player);
        MonarchRebirthScene.cancel(player);
    }

    /** Saves a non-empty stack into the death stash. */
    public static void addToStash(Player player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        CompoundTag data = persisted(player);
        // 10 is the NBT compound type id. A missing or differently typed entry comes back as a new
        // empty list that is not attached to the tag.
        ListTag stash = data.getList(TAG_STASH, 10);
        stash.add(stack.save(player.registryAccess()));
        // Needed because the list may be that detached copy. Without the put, the first stashed
        // stack would never be stored.
        data.put(TAG_STASH, stash);
    }

    /** Removes the stash and returns the entries that still decode to a stack. */
    public static List<ItemStack> takeStash(Player player) {
        CompoundTag data = persisted(player);
        if (!data.contains(TAG_STASH)) {
            return List.of();
        }
        ListTag stash = data.getList(TAG_STASH, 10);
        // Removed before decoding, so a stash can be taken only once. Entries that fail to decode
        // are logged and dropped, not kept for a later try.
        data.remove(TAG_STASH);
        List<ItemStack> out = new ArrayList<>(stash.size());
        for (int i = 0; i < stash.size(); i++) {
            ItemStack.parse(player.registryAccess(), stash.getCompound(i))
                    .filter(stack -> !stack.isEmpty())
                    .ifPresentOrElse(
                            out::add,
                            () -> SlrLog.debug("black heart: dropped an unreadable stash entry for {}",
                                    player.getGameProfile().getName()));
        }
        return out;
    }

    /** Stash entries currently held. */
    public static int stashCount(Player player) {
        // Returns 0 when no stash exists.
        return persisted(player).getList(TAG_STASH, 10).size();
    }

    /** Wipes the stash. */
    public static void clearStash(Player player) {
        persisted(player).remove(TAG_STASH);
    }

    /** Whether the Plate migration already ran for this player. */
    public static boolean plateMigrated(Player player) {
        return persisted(player).getBoolean(TAG_PLATE_MIGRATED);
    }

    /** Marks the Plate migration done. */
    public static void markPlateMigrated(Player player) {
        persisted(player).putBoolean(TAG_PLATE_MIGRATED, true);
    }

    /** Post-spawn guard ticks remaining. */
    public static int guardTicks(Player player) {
        return persisted(player).getInt(TAG_GUARD);
    }

    public static void setGuardTicks(Player player, int ticks) {
        // Negative input is stored as 0.
        persisted(player).putInt(TAG_GUARD, Math.max(0, ticks));
    }

    /** Refusal cooldown ticks remaining. */
    public static int refusalTicks(Player player) {
        return persisted(player).getInt(TAG_REFUSAL);
    }

    public static void setRefusalTicks(Player player, int ticks) {
        // Negative input is stored as 0, so refusalReady sees the cooldown as finished.
        persisted(player).putInt(TAG_REFUSAL, Math.max(0, ticks));
    }

    /** Whether the refusal cooldown has run out. */
    public static boolean refusalReady(Player player) {
        return refusalTicks(player) <= 0;
    }
}
