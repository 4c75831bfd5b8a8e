package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.endgame.monarch.NationalHunters;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.quest.world.WorldQuests;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * The Famous Hunters: when a dungeon breaks, one of the named hunters of the world may answer at
 * the gate, hunt the creatures that came out, and leave again. The world's news records the
 * answer, and every hunter near the gate gets a line of their own.
 *
 * <p>Gated by the rule {@code slrFamousHunters}. The hunters are the three whose names the
 * {@linkplain NationalHunters national company} carries, worn by the {@code national_hunter}
 * creature.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class FamousHunters {

    /** The creature a famous hunter wears. */
    private static final String CREATURE = "national_hunter";
    /**
     * Marks a famous hunter in its persistent data, where world quests recognise him, and so a
     * save reloaded after they left does not bring them back.
     */
    public static final String TAG = "slrdungeons_famous_hunter";
    /** Landing spread around the gate. */
    private static final double SPREAD = 6.0;
    /** Reach around the gate within which escapees are hunted and hunters are told. */
    private static final double REACH = 64.0;
    /** Ticks a famous hunter stays at the gate: three minutes. */
    private static final long STAY = 3L * 60 * 20;

    /** Famous hunters standing, with the tick they leave at. Cleared at server stop. */
    private static final Map<UUID, Long> LEAVING = new ConcurrentHashMap<>();

    private FamousHunters() {}

    /**
     * Rolls whether a famous hunter answers a break of {@code rank} at {@code gate}, and brings
     * them down if so. The higher the rank, the likelier: 10% at E, 10 points more per rank, 80%
     * at most.
     */
    public static void maybeAnswer(ServerLevel level, BlockPos gate, DungeonRank rank) {
        if (!SlrGameRules.enabled(level, SlrGameRules.FAMOUS_HUNTERS, true)) return;
        double chance = Math.min(0.8, 0.1 + 0.1 * rank.ordinal());
        if (level.getRandom().nextDouble() >= chance) return;

        NationalHunters.Hunter[] names = NationalHunters.Hunter.values();
        NationalHunters.Hunter who = names[level.getRandom().nextInt(names.length)];
        // The hunter stands at the middle of the break's level band, like the guilds' hunters.
        int spawnLevel = (rank.minLevel() + rank.maxLevel()) / 2;
        Mob hunter = EventSupport.spawnCreature(level, CREATURE, gate, SPREAD, spawnLevel,
                DungeonMobLevelAdapter.MobRole.ELITE, mob -> {
                    mob.getPersistentData().putBoolean(TAG, true);
                    mob.setCustomName(Component.translatable(who.nameKey())
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                    mob.setCustomNameVisible(true);
                    // A famous hunter picks no quarrel of their own: they hunt what came out.
                    mob.targetSelector.removeAllGoals(goal -> true);
                });
        if (hunter == null) {
            SlrLog.debug("famous hunters: nobody could land at the rank-{} break at {}", rank.id(), gate);
            return;
        }
        LEAVING.put(hunter.getUUID(), level.getGameTime() + STAY);
        hunt(level, hunter);

        String typeId = EntityType.getKey(hunter.getType()).toString();
        NewsFeed.famousHunterAnswered(level, typeId, rank, gate);
        level.playSound(null, hunter.blockPosition(), ModSounds.FX_TELEPORT.get(), SoundSource.NEUTRAL, 1.2F, 0.9F);
        for (ServerPlayer near : EventSupport.huntersNear(level, gate, REACH)) {
            near.sendSystemMessage(Component.translatable("message.slrdungeons.famous_hunter.answered",
                    hunter.getDisplayName(), rank.id()).withStyle(ChatFormatting.AQUA));
            NewsFeed.famousHunterHelped(near, typeId, rank, gate);
            WorldQuests.famousHunterHelped(near, hunter.getDisplayName(), rank);
        }
        SlrLog.debug("famous hunters: {} answered the rank-{} break at {}", who.name(), rank.id(), gate);
    }

    /** Aims the hunter at the nearest escapee still standing near them. */
    private static void hunt(ServerLevel level, Mob hunter) {
        List<Mob> escapees = level.getEntitiesOfClass(Mob.class, hunter.getBoundingBox().inflate(REACH),
                mob -> mob.isAlive() && mob.getTags().contains(DungeonBreakHandler.ESCAPEE_TAG));
        escapees.stream().min(Comparator.comparingDouble(mob -> mob.distanceToSqr(hunter)))
                .ifPresent(hunter::setTarget);
    }

    /** Whether the entity {@code id} is loaded in any level of the server. */
    private static boolean standsAnywhere(ServerLevel level, UUID id) {
        for (ServerLevel other : level.getServer().getAllLevels()) {
            if (other.getEntity(id) != null) return true;
        }
        return false;
    }

    /** Once a second: a hunter whose quarry fell takes the next one, and one whose time is up leaves. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (LEAVING.isEmpty() || !(event.getLevel() instanceof ServerLevel level)
                || level.getGameTime() % 20L != 0L) {
            return;
        }
        Iterator<Map.Entry<UUID, Long>> it = LEAVING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            boolean due = level.getGameTime() >= entry.getValue();
            if (!(level.getEntity(entry.getKey()) instanceof Mob hunter)) {
                // Not here: in another level, or unloaded. Once due and in no level it is forgotten,
                // so a copy saved in an unloaded chunk is dropped when it loads.
                if (due && !standsAnywhere(level, entry.getKey())) it.remove();
                continue;
            }
            if (!hunter.isAlive() || due) {
                hunter.discard();
                it.remove();
                continue;
            }
            if (hunter.getTarget() == null || !hunter.getTarget().isAlive()) {
                hunt(level, hunter);
            }
        }
    }

    /** A famous hunter saved with the world has long gone home when it loads again. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (!event.getLevel().isClientSide() && event.loadedFromDisk()
                && entity.getPersistentData().getBoolean(TAG)
                && !LEAVING.containsKey(entity.getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LEAVING.clear();
    }
}
