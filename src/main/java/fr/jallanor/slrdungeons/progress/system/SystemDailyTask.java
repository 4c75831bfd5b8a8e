package fr.jallanor.slrdungeons.progress.system;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicClock;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.network.SystemEvolutionNetwork;
import fr.jallanor.slrdungeons.progress.HunterKillXp;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrKills;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * The <strong>daily System task</strong>. Once the player's System tier unlocks it, the player is
 * set a goal of enemy kills each day; finishing it pays points, and tiers with the daily tribute
 * also award a skill point. Progress resets when the day rolls over.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class SystemDailyTask {

    private static final String TAG_DAY = "slrdungeons_system_daily_day";
    private static final String TAG_COUNT = "slrdungeons_system_daily_count";
    private static final String TAG_DONE = "slrdungeons_system_daily_done";

    private SystemDailyTask() {}

    // ===== Daily roll-over (player persisted data) =====

    static long today() {
        return PeriodicClock.today();
    }

    /** The player's data, with today's progress reset if the stored day is not today. */
    private static CompoundTag rolled(Player player) {
        // Reading through here also writes the reset, so even a progress or done query on a new
        // day clears yesterday's count.
        CompoundTag data = SystemEvolution.persisted(player);
        long today = today();
        if (data.getLong(TAG_DAY) != today) {
            data.putLong(TAG_DAY, today);
            data.putInt(TAG_COUNT, 0);
            data.putBoolean(TAG_DONE, false);
        }
        return data;
    }

    public static int progress(Player player) {
        return rolled(player).getInt(TAG_COUNT);
    }

    public static boolean done(Player player) {
        return rolled(player).getBoolean(TAG_DONE);
    }

    /** Counts one kill toward the task for the player credited with an enemy's death. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only entities implementing Enemy count toward the task.
        if (!(event.getEntity() instanceof Enemy)) return;
        // Shadows, players and worthless kills don't count.
        if (event.getEntity() instanceof DungeonShadowEntity) return;
        if (event.getEntity() instanceof Player) return;
        if (event.getEntity().level().isClientSide()
                || HunterKillXp.worthless(event.getEntity())) return;
        // No kill is counted when no player is credited.
        ServerPlayer hunter = SlrKills.credit(event);
        if (hunter != null) note(hunter, 1);
    }

    // ===== Progress =====

    /**
     * Counts {@code creatures} kills toward today's task; on completion grants points, and a skill
     * point at tiers that unlock the daily tribute. Returns whether this call completed the task.
     */
    public static boolean note(ServerPlayer player, int creatures) {
        // Zero or negative counts are ignored and never complete the task.
        if (creatures <= 0) return false;
        SystemTier tier = SystemEvolution.activeTier(player);
        // Below the unlocking tier, kills are not recorded at all, so nothing banks toward later.
        if (!tier.unlocks(SystemFeature.DAILY_TASK)) return false;
        CompoundTag data = rolled(player);
        if (data.getBoolean(TAG_DONE)) return false; // today's task is already done

        int goal = tier.dailyGoal();
        // Progress is capped at the goal, so kills past it in one batch are discarded.
        int now = Math.min(goal, data.getInt(TAG_COUNT) + creatures);
        data.putInt(TAG_COUNT, now);

        if (now < goal) {
            // The half-way notice fires only when the count lands exactly on goal / 2 (7 of 15). A
            // batch that jumps past it shows nothing.
            if (now == goal / 2) {
                player.displayClientMessage(Component.translatable("message.slrdungeons.system.daily_half", now, goal)
                        .withStyle(ChatFormatting.AQUA), true);
            }
            // Keep the client's view of the progress current.
            SystemEvolutionNetwork.sendTo(player, tier);
            return false;
        }

        // Completed: pay the reward and mark it done for the day.
        data.putBoolean(TAG_DONE, true);
        int reward = tier.dailyReward();
        StoryHandler.grantPoints(player, reward);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.system.daily_done", goal, reward), ChatFormatting.AQUA));
        player.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.7f, 1.2f);
        SystemMoments.burst(player, tier.accent() & 0xffffff);
        // Tiers with the daily tribute also award a skill point.
        if (tier.unlocks(SystemFeature.DAILY_TRIBUTE)) SkillHandler.award(player, 1);
        // Both client views are resent, since points, possibly a skill point, and task state all
        // changed.
        ModNetwork.sendSystemTo(player);
        SystemEvolutionNetwork.sendTo(player, tier);
        QuestSignals.emit(player, "periodic_quest_done", "daily:system_task", 1);
        return true;
    }
}
