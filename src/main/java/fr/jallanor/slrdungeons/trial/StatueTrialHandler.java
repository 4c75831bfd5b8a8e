package fr.jallanor.slrdungeons.trial;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.duel.Duels;
import fr.jallanor.slrdungeons.dungeon.SiteClaims;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.entity.ai.MobState;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.exam.ArenaSupport;
import fr.jallanor.slrdungeons.exam.BossRush;
import fr.jallanor.slrdungeons.exam.LicenceExam;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.status.PenaltyZone;
import fr.jallanor.slrdungeons.story.CartenonLink;
import fr.jallanor.slrdungeons.story.StoryGoal;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrProfiler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;
import net.solocraft.entity.StatueOfGodEntity;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.procedures.XPGainProcedure;
import net.solocraft.util.DungeonArrival;

/**
 * Runs the statue trial: a hall cut far out in the overworld, where one hunter at a time fights
 * five waves of single statues at level 60, the last wave being the Architect at level 75.
 */
public final class StatueTrialHandler {

    /** How often occupancy is policed, in ticks (2 s). */
    private static final int POLL = 40;

    /** The hall is cut this far from the world origin. */
    private static final int SITE_MIN = 12000;
    /**
     * Both bounds are inclusive when a site distance is drawn.
     */
    private static final int SITE_MAX = 16000;

    private static final String TAG_TRIAL = "slrdungeons_statue_trial";
    private static final String TAG_PREVIEW = "slrdungeons_statue_trial_preview";
    /**
     * The return point is stored as this prefix plus _x, _y, _z and _dim.
     */
    private static final String TAG_RETURN = "slrdungeons_trial_return";
    private static final String TAG_UNLOCKED = "slrdungeons_trial_unlocked";
    private static final String TAG_TABLET = "slrdungeons_trial_tablet_given";
    private static final String KEY_CUTTING = "message.slrdungeons.trial.cutting";

    /** Five waves of one statue each; the last is the Architect. */
    private static final int WAVES = 5;
    private static final int STATUE_LEVEL = 60;
    private static final int ARCHITECT_LEVEL = 75;

    /** Length of the erasure scene, in ticks. */
    private static final int ERASURE = 100;
    /**
     * This counts down from ERASURE. While it is above 0 the scene plays and polls are held back.
     */
    private static int erasing;

    /** The occupant whose opening scene has not been staged yet. */
    @Nullable
    private static UUID awaitingOpening;
    /** Ticks spent waiting for the hall to start ticking entities, before staging without it. */
    private static int awaitedTicks;
    /**
     * 200 ticks is 10 s.
     */
    private static final int OPENING_PATIENCE = 200;

    @Nullable
    private static BlockPos erasingAt;
    @Nullable
    private static UUID erasingWho;

    /** The hall being cut, if any; it is cut a step per tick. */
    @Nullable
    private static StatueHallBuilder cutting;
    /** The hunter waiting to be taken in once the hall is cut. */
    @Nullable
    private static UUID awaitingEntry;
    /** Whether a half-cut hall left by a previous run has been looked for. */
    private static boolean cutChecked;

    private static final String TAG_CLEARED = "slrdungeons_trial_cleared";
    private static final double STATUE_BITE = 1.5;

    /** How many of the Architect's phases have already been answered with a called-back statue. */
    private static final String TAG_ANSWERED = "slrdungeons_trial_answered";

    /** The Architect calls a statue back only while fewer than this many other statues stand. */
    private static final int MOST_HELP = 3;
    /**
     * The class is static-only.
     */
    private StatueTrialHandler() {}

    private static int sinceLastPoll;

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static fields outlive a single-player world in the same process, so they are reset here
        // to keep the next server from inheriting a scene, an entry queue or a cutter. cutChecked
        // goes back to false so the next server looks for a half-cut hall again.
        erasing = 0;
        erasingAt = null;
        erasingWho = null;
        awaitingOpening = null;
        awaitedTicks = 0;
        if (cutting != null) {
            cutting.abandon();
            cutting = null;
        }
        awaitingEntry = null;
        cutChecked = false;
    }

    /** Unlocks the trial once the hunter reaches the required level, and hands out the tablet. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide() || !SlrPoll.due(player, 100)) return;
        CompoundTag persisted = persisted(player);
        // The tablet is handed out once per unlock. relock() clears TAG_TABLET, so a later unlock
        // gives another one. unlockNow() sets only the flag, and this check then hands out the
        // tablet.
        if (persisted.getBoolean(TAG_UNLOCKED)) {
            if (!persisted.getBoolean(TAG_TABLET)) {
                giveTablet(player, persisted);
            }
            return;
        }
        int needed = requiredLevel(player.level());
        if (SoloCraftCompat.getHunterLevel(player) < needed) return;
        persisted.putBoolean(TAG_UNLOCKED, true);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.trial.unlocked"), ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.trial.how", enterButton()), ChatFormatting.GRAY));
        giveTablet(player, persisted);
        player.level().playSound(null, player.blockPosition(), ModSounds.DUNGEON_BREAK.get(),
                SoundSource.PLAYERS, 1.0F, 1.4F);
        SlrLog.debug("{} unlocked the statue trial", player.getGameProfile().getName());
    }

    private static String erasedKey(ServerPlayer player) {
        // Hunters who have finished the Cartenon link see a different erasure line.
        return CartenonLink.done(player) ? "message.slrdungeons.trial.erased_after_cartenon"
                : "message.slrdungeons.trial.erased";
    }

    /** A clickable chat button that runs the trial's enter command. */
    public static Component enterButton() {
        return Component.translatable("message.slrdungeons.trial.enter_button")
                .withStyle(style -> style.withColor(ChatFormatting.LIGHT_PURPLE).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/slrdungeons trial enter"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("message.slrdungeons.trial.enter_button.hover"))));
    }

    private static void giveTablet(ServerPlayer player, CompoundTag persisted) {
        // The flag is set before the item is queued, so the tablet is not given twice.
        persisted.putBoolean(TAG_TABLET, true);
        PendingRewards.give(player, new ItemStack((ItemLike) ModItems.DOUBLE_DUNGEON_TABLET.get()));
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.trial.tablet_given", enterButton()),
                ChatFormatting.LIGHT_PURPLE));
    }

    public static void relock(Player player) {
        persisted(player).putBoolean(TAG_UNLOCKED, false);
        persisted(player).remove(TAG_TABLET);
    }

    public static boolean cleared(Player player) {
        return persisted(player).getBoolean(TAG_CLEARED);
    }

    private static void markCleared(Player player) {
        persisted(player).putBoolean(TAG_CLEARED, true);
    }

    public static void unlockNow(Player player) {
        persisted(player).putBoolean(TAG_UNLOCKED, true);
    }

    public static boolean unlocked(Player player) {
        return persisted(player).getBoolean(TAG_UNLOCKED);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        long slrTimer = SlrProfiler.start();
        try {
            // Only the overworld drives the trial. Everything below runs once per server tick,
            // from that level's tick only.
            if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != net.minecraft.world.level.Level.OVERWORLD)
                return;

            // The hall is cut a step per tick.
            if (cutting != null || !cutChecked) cutTick(level);

            // The erasure plays out before anything else is looked at.
            if (erasing > 0) {
                // The erasure holds back the opening and the polls but not the cut, which has
                // already advanced above.
                erasureFrame(level);
                return;
            }
            // The opening is checked every tick rather than every POLL, so it can start on the
            // first tick the throne's chunk ticks entities.
            if (awaitingOpening != null) stageOpening(level);

            if (SlrPlayers.none(level)) return;
            // The counter advances only while players are present and no erasure is playing, so
            // occupancy is checked every 40 such ticks.
            if (++sinceLastPoll < POLL) return;
            sinceLastPoll = 0;

            StatueTrialData trial = StatueTrialData.get(level);
            UUID occupant = trial.occupant();
            BlockPos centre = trial.centre();
            if (occupant == null || centre == null) return;

            ServerPlayer player = level.getServer().getPlayerList().getPlayer(occupant);
            if (player == null) {
                // Gone mid-trial: the hall is emptied for the next hunter.
                clearHall(level, centre);
                // Because the occupant is reset here, a hunter who returns from a disconnect after
                // this poll no longer holds the hall.
                trial.setOccupant(null);
                trial.setWave(0);
                return;
            }
            if (!inHall(player, centre)) {
                // Stepping outside the hall box counts as withdrawing, and leave() sends the
                // hunter to their return point.
                leave(player, false);
                return;
            }

            // Strays and stuck mobs are handled on every poll, including while the opening is
            // still pending.
            evict(level, centre);
            releaseStuckTrialEntities(level, centre);

            if (trial.wave() == 0) {
                // Wait for the opening scene to be staged and to finish before the first wave.
                if (awaitingOpening != null) return;
                if (ArchitectCinematic.isRunning(level)) return;
                clearPreview(level, centre);
                nextWave(level, trial, player);
                return;
            }

            // Peaceful is checked only once waves have begun; enter() refuses it before admission.
            if (level.getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) {
                player.sendSystemMessage(Component.translatable("message.slrdungeons.trial.peaceful")
                        .withStyle(ChatFormatting.GRAY));
                leave(player, false);
                return;
            }

            // While any trial mob stands, no new wave comes. This is also the only place the
            // Architect's call-backs happen.
            if (standing(level, centre) > 0) {
                callBackStatues(level, centre);
                return;
            }
            // This is reached only when nothing stands and the fifth wave has been called.
            if (trial.wave() >= WAVES) {
                // The last wave is down: play the erasure, which rewards the hunter and sends them back.
                beginErasure(level, player, trial);
                return;
            }
            nextWave(level, trial, player);
        } finally {
            SlrProfiler.stop("trial", slrTimer);
        }
    }

    private static void beginErasure(ServerLevel level, ServerPlayer player, StatueTrialData trial) {
        BlockPos throne = StatueTrialArena.throne(trial.centre());
        erasing = ERASURE;
        erasingAt = throne;
        erasingWho = player.getUUID();
        level.playSound(null, throne, ModSounds.FX_POWER_DOWN.get(), SoundSource.HOSTILE, 4.0F, 0.78F);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.trial.erasing"), ChatFormatting.WHITE));
    }

    /** One tick of the erasure scene at the throne; on its last tick the hunter is rewarded. */
    private static void erasureFrame(ServerLevel level) {
        BlockPos at = erasingAt;
        if (at == null) { erasing = 0; return; }
        // The counter is decremented before use, so the first frame has done = 1 and the last has
        // left = 0 and done = 100. Frames 81 to 99 draw nothing and act as a pause before the
        // reward.
        int left = --erasing;
        int done = ERASURE - left;
        double x = at.getX() + 0.5;
        double z = at.getZ() + 0.5;
        if (done < 40) {
            // A ring closing in on the throne.
            double radius = 6.0 * (1.0 - done / 40.0) + 0.5;
            for (int step = 0; step < 12; step++) {
                double angle = step * Math.PI / 6 + done * 0.15;
                level.sendParticles(ParticleTypes.END_ROD,
                        x + Math.cos(angle) * radius, at.getY() + 0.4, z + Math.sin(angle) * radius,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
            // The chime plays at done 8, 16, 24 and 32, and its pitch climbs from 0.848 to 0.992.
            if (done % 8 == 0) {
                level.playSound(null, at, ModSounds.FX_CHIME.get(), SoundSource.HOSTILE, 2.0F, 0.8F + done * 0.006F);
            }
        } else if (done < 80) {
            // Then a rising spiral of light.
            double height = (done - 40) * 0.45;
            // The spiral climbs 0.45 blocks a tick above the throne, reaching 17.55 at done 79.
            // Its six points sit 60 degrees apart and turn 0.4 radians a tick.
            for (int step = 0; step < 6; step++) {
                double angle = step * Math.PI / 3 + done * 0.4;
                level.sendParticles(ParticleTypes.END_ROD,
                        x + Math.cos(angle) * 0.8, at.getY() + height, z + Math.sin(angle) * 0.8,
                        1, 0.0, 0.05, 0.0, 0.01);
            }
            // done 40 is the first frame of this branch, so the summon sound plays once.
            if (done == 40) {
                level.playSound(null, at, ModSounds.FX_SUMMON.get(), SoundSource.HOSTILE, 3.0F, 1.4F);
            }
        } else if (done == 80) {
            // And a final flash.
            level.sendParticles(ParticleTypes.FLASH, x, at.getY() + 2.0, z, 6, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, x, at.getY() + 2.0, z,
                    120, 0.3, 0.3, 0.3, 0.35);
            level.playSound(null, at, ModSounds.DOUBLE_DUNGEON.get(), SoundSource.HOSTILE, 3.0F, 1.2F);
        }
        if (left > 0) return;

        // The scene state is cleared before the hunter is looked up, so the reward path runs once
        // whatever happens next.
        UUID who = erasingWho;
        erasing = 0;
        erasingAt = null;
        erasingWho = null;
        if (who == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(who);
        if (player == null) {
            // Gone during the erasure: the reward is owed and settled at the next login.
            StatueTrialData trial = StatueTrialData.get(level);
            trial.owe(who);
            trial.setOccupant(null);
            trial.setWave(0);
            return;
        }
        player.sendSystemMessage(SystemAuthority.say(player, Component.translatable(erasedKey(player)),
                ChatFormatting.LIGHT_PURPLE));
        SystemAuthority.grant(player);
        reward(player, level);
        leave(player, true);
    }

    private static void nextWave(ServerLevel level, StatueTrialData trial, ServerPlayer player) {
        int wave = trial.wave() + 1;
        // The wave counter advances before the spawn. If the statue cannot be created or added,
        // nothing stands, so the next poll treats the wave as passed and moves on; after the
        // fifth, that means the erasure.
        trial.setWave(wave);
        BlockPos throne = StatueTrialArena.throne(trial.centre());

        boolean last = wave >= WAVES;
        // Each wave is one statue; the last wave is the Architect.
        Mob spawn = switch (wave) {
            case 1 -> SololevelingModEntities.STATUESWORD.get().create(level);
            case 2 -> SololevelingModEntities.STATUEAXE.get().create(level);
            case 3 -> SololevelingModEntities.STATUEHAMMER.get().create(level);
            case 4 -> SololevelingModEntities.STATUE_OF_GOD.get().create(level);
            // Wave 5, and any wave past it, takes this branch.
            default -> {
                EntityType<?> arch = CreatureRegistry.type("the_architect");
                yield arch != null && arch.create(level) instanceof Mob architect ? architect : null;
            }
        };
        if (spawn == null) return;
        spawn.moveTo(throne.getX() + 0.5, throne.getY(), throne.getZ() + 0.5, 0.0F, 0.0F);
        spawn.finalizeSpawn(level, level.getCurrentDifficultyAt(throne), MobSpawnType.EVENT, null);
        armStatue(spawn);
        // Waves 1 to 4 are level 60 ELITE statues; wave 5 is a level 75 BOSS.
        int at = last ? ARCHITECT_LEVEL : STATUE_LEVEL;
        SoloCraftCompat.setEntityLevel((net.minecraft.world.entity.LivingEntity) spawn, at);
        DungeonMobLevelAdapter.applyGenericScaling(spawn, at,
                last ? DungeonMobLevelAdapter.MobRole.BOSS : DungeonMobLevelAdapter.MobRole.ELITE);
        if (!level.addFreshEntity(spawn)) {
            spawn.discard();
            return;
        }
        level.playSound(null, throne, ModSounds.DUNGEON_BREAK.get(), SoundSource.HOSTILE, 3.0F, last ? 0.6F : 1.0F);
        StoryHandler.reached(player, StoryGoal.TRIAL, wave);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable(last ? "message.slrdungeons.trial.architect" : "message.slrdungeons.trial.wave",
                        wave, WAVES),
                last ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED));
    }

    /** Every trial mob still alive in the hall, previews excluded. */
    private static int standing(ServerLevel level, BlockPos centre) {
        // Only living, non-preview trial mobs count, so the opening's statues never hold back a
        // wave.
        return level.getEntitiesOfClass(Mob.class, hall(centre), mob -> mob.isAlive()
                && mob.getPersistentData().getBoolean(TAG_TRIAL)
                && !mob.getPersistentData().getBoolean(TAG_PREVIEW)).size();
    }

    /** Removes vanilla creatures that wandered into the hall; players and trial mobs stay. */
    private static void evict(ServerLevel level, BlockPos centre) {
        for (net.minecraft.world.entity.LivingEntity intruder
                : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, hall(centre))) {
            if (intruder instanceof ServerPlayer) continue;
            if (intruder.getPersistentData().getBoolean(TAG_TRIAL)) continue;
            // Only vanilla-namespace creatures are removed; modded creatures that wander in stay.
            if (vanillaStray(intruder)) intruder.discard();
        }
    }

    /** Only creatures from the vanilla namespace are cleared. */
    private static boolean vanillaStray(net.minecraft.world.entity.LivingEntity intruder) {
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(intruder.getType());
        return id != null && "minecraft".equals(id.getNamespace());
    }

    /**
     * While the Architect stands, each new phase it reaches calls one statue back into the hall,
     * as long as fewer than {@link #MOST_HELP} other statues are standing.
     */
    private static void callBackStatues(ServerLevel level, BlockPos centre) {
        int others = 0;
        DungeonBossEntity architect = null;
        for (Mob standing : level.getEntitiesOfClass(Mob.class, hall(centre), mob ->
                mob.getPersistentData().getBoolean(TAG_TRIAL)
                        && !mob.getPersistentData().getBoolean(TAG_PREVIEW))) {
            if (standing instanceof DungeonMobEntity dm && "the_architect".equals(dm.definition().id())
                    && dm instanceof DungeonBossEntity arch) architect = arch;
            else others++;
        }
        // Statues are called back only while the Architect is in the hall. Every other trial mob
        // there, previews excluded, counts towards MOST_HELP.
        if (architect == null || others >= MOST_HELP) return;
        int answered = architect.getPersistentData().getInt(TAG_ANSWERED);
        int phase = architect.phase();
        // Phases are answered one at a time. If the phase jumps from 0 to 2, one statue comes now
        // and another on a later poll, 40 ticks on at the soonest, provided fewer than MOST_HELP
        // others still stand. The count lives on the Architect's own data, so a new Architect
        // starts again from 0.
        if (phase <= answered) return;
        architect.getPersistentData().putInt(TAG_ANSWERED, answered + 1);

        // The type cycles sword, axe, hammer, god by the number already answered, so the fifth
        // call-back is a sword again.
        Mob spawn = switch (answered % 4) {
            case 0 -> SololevelingModEntities.STATUESWORD.get().create(level);
            case 1 -> SololevelingModEntities.STATUEAXE.get().create(level);
            case 2 -> SololevelingModEntities.STATUEHAMMER.get().create(level);
            default -> SololevelingModEntities.STATUE_OF_GOD.get().create(level);
        };
        if (spawn == null) return;
        // Called-back statues come in from alternating far corners of the hall.
        BlockPos door = centre.offset(26, 0, answered % 2 == 0 ? 26 : -26);
        // Both doors lie 26 blocks along +x, within the hall box's 38-block reach, so called-back
        // statues count in standing().
        spawn.moveTo(door.getX() + 0.5, centre.getY(), door.getZ() + 0.5, 0.0F, 0.0F);
        spawn.finalizeSpawn(level, level.getCurrentDifficultyAt(door), MobSpawnType.EVENT, null);
        armStatue(spawn);
        SoloCraftCompat.setEntityLevel((net.minecraft.world.entity.LivingEntity) spawn, STATUE_LEVEL);
        DungeonMobLevelAdapter.applyGenericScaling(spawn, STATUE_LEVEL, DungeonMobLevelAdapter.MobRole.ELITE);
        if (!level.addFreshEntity(spawn)) {
            spawn.discard();
            return;
        }
        level.playSound(null, door, ModSounds.DUNGEON_BREAK.get(), SoundSource.HOSTILE, 2.0F, 1.2F);
        SlrLog.debug("architect: called back a statue at phase {}", phase);
    }

    /** Discards every trial mob in the hall, previews included. */
    private static void clearHall(ServerLevel level, BlockPos centre) {
        for (Mob statue : level.getEntitiesOfClass(Mob.class, hall(centre),
                mob -> mob.getPersistentData().getBoolean(TAG_TRIAL))) {
            statue.discard();
        }
    }

    private static net.minecraft.world.phys.AABB hall(BlockPos centre) {
        // AABB(centre) spans one block; inflating it gives a box 77 × 61 × 77 blocks, from centre
        // x − 38 to x + 39.
        return new net.minecraft.world.phys.AABB(centre).inflate(38.0, 30.0, 38.0);
    }

    private static boolean inHall(ServerPlayer player, BlockPos centre) {
        // A hunter at the same coordinates in another dimension is not in the hall.
        return player.level().dimension() == net.minecraft.world.level.Level.OVERWORLD
                && hall(centre).contains(player.position());
    }

    /**
     * Whether the hunter is part of the trial: waiting for the hall to be cut, being erased, or
     * occupying the hall.
     */
    public static boolean inTrial(@Nullable Player player) {
        // This reads the overworld's trial data whatever level the hunter is in.
        if (player instanceof ServerPlayer hunter && hunter.getServer() != null) {
            UUID id = hunter.getUUID();
            if (id.equals(awaitingEntry)) return true;
            if (erasing > 0 && id.equals(erasingWho)) return true;
            return id.equals(StatueTrialData.get(hunter.getServer().overworld()).occupant());
        }
        return false;
    }

    /** The hunter level that unlocks the trial, taken from the game rule. */
    public static int requiredLevel(net.minecraft.world.level.Level level) {
        return SlrGameRules.count(level, SlrGameRules.STATUE_TRIAL_LEVEL, STATUE_LEVEL);
    }

    // =========================================================================
    // Entry
    // =========================================================================

    /** Whether the erasure scene is still playing for this hunter. */
    @Nullable
    private static boolean stillFinishing(ServerPlayer player) {
        return erasing > 0 && player.getUUID().equals(erasingWho);
    }

    /**
     * Tries to take the hunter into the trial. Returns the message to show, or null when the
     * hunter was admitted.
     */
    public static Component enter(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        // The erasure check comes first, so a hunter mid-erasure is told the trial is finishing
        // rather than that the hall is occupied.
        if (stillFinishing(player)) {
            return Component.translatable("message.slrdungeons.trial.finishing");
        }
        if (!unlocked(player)) {
            return Component.translatable("message.slrdungeons.trial.locked", requiredLevel(player.level()));
        }
        if (overworld.getDifficulty() == Difficulty.PEACEFUL) {
            return Component.translatable("message.slrdungeons.trial.peaceful");
        }
        if (EndlessTower.inRun(player) || LicenceExam.inExam(player) || BossRush.inRush(player)
                || Duels.engaged(player) || PenaltyZone.inZone(player)) {
            return Component.translatable("message.slrdungeons.trial.elsewhere");
        }

        // One hunter at a time: an online occupant or an online hunter waiting for the cut holds the hall.
        StatueTrialData trial = StatueTrialData.get(overworld);
        UUID occupant = trial.occupant();
        // An offline occupant does not hold the hall. The occupant can enter again; admit() then
        // keeps their earlier return point.
        if (occupant != null && !occupant.equals(player.getUUID())
                && overworld.getServer().getPlayerList().getPlayer(occupant) != null) {
            return Component.translatable("message.slrdungeons.trial.occupied");
        }
        // Only one hunter can wait for the cut. An offline waiter is replaced by whoever asks
        // next.
        if (awaitingEntry != null && !awaitingEntry.equals(player.getUUID())
                && overworld.getServer().getPlayerList().getPlayer(awaitingEntry) != null) {
            return Component.translatable("message.slrdungeons.trial.occupied");
        }

        if (!trial.built()) {
            // Not cut yet: pick a site if needed, start cutting, and take the hunter in once it is done.
            if (trial.centre() == null) {
                BlockPos site = chooseSite(overworld);
                trial.setCentre(site);
                trial.setCut(false);
                SlrLog.debug("the statue hall is sited at {}; cutting begins", site);
            }
            BlockPos site = trial.centre();
            // When no site can be picked, centre stays null, so the next request tries again.
            if (site == null) {
                return Component.translatable("message.slrdungeons.trial.failed");
            }
            // A single cutter is shared. A request made while cutting only takes the waiting slot.
            if (cutting == null) {
                cutting = new StatueHallBuilder(overworld, site);
            }
            awaitingEntry = player.getUUID();
            return Component.translatableWithFallback(KEY_CUTTING,
                    "The stone is still being cut. Wait where you are - you will be taken in the moment the hall is whole.");
        }
        BlockPos centre = trial.centre();
        if (centre == null) {
            return Component.translatable("message.slrdungeons.trial.failed");
        }
        admit(overworld, trial, player, centre);
        return null;
    }

    /**
     * Takes the hunter into the cut hall: saves their return point, empties and prepares the hall,
     * sets them at the entrance and queues the opening scene.
     */
    private static void admit(ServerLevel overworld, StatueTrialData trial,
                              ServerPlayer player, BlockPos centre) {
        // The return point is saved only when the hunter comes from outside the hall.
        if (!inHall(player, centre)) {
            // The return point is stored under four keys: _x, _y, _z and _dim.
            BlockPos home = player.blockPosition();
            CompoundTag persisted = persisted(player);
            persisted.putInt(TAG_RETURN + "_x", home.getX());
            persisted.putInt(TAG_RETURN + "_y", home.getY());
            persisted.putInt(TAG_RETURN + "_z", home.getZ());
            persisted.putString(TAG_RETURN + "_dim", player.level().dimension().location().toString());
        }
        // The hall is emptied before the tablet and lights are set, so nothing from an earlier run
        // carries over.
        clearHall(overworld, centre);
        StatueTrialArena.raiseTablet(overworld, centre);
        StatueTrialArena.lightTheScene(overworld, centre);

        BlockPos door = StatueTrialArena.entrance(centre);
        // Yaw 180 faces north (−Z). It is set before the move.
        player.setYRot(180.0F);
        player.setXRot(0.0F);
        player.setYHeadRot(180.0F);
        DungeonArrival.arrive(player, overworld, door.getX() + 0.5, door.getY(), door.getZ() + 0.5);

        trial.setOccupant(player.getUUID());
        trial.setWave(0);
        // Wave 0 together with a pending opening makes the poll wait instead of calling the first
        // wave.
        awaitingOpening = player.getUUID();
        awaitedTicks = 0;

        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.trial.entered"), ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Takes this hunter out of the trial: withdraws a pending entry, or empties the hall, frees it
     * for the next hunter and sends them back to their return point.
     */
    public static void leave(ServerPlayer player, boolean finished) {
        // A hunter cannot walk out in the middle of their own erasure.
        if (!finished && stillFinishing(player)) {
            player.displayClientMessage(Component.translatable("message.slrdungeons.trial.finishing"), true);
            return;
        }
        ServerLevel overworld = player.server.overworld();
        StatueTrialData trial = StatueTrialData.get(overworld);

        // Still waiting for the cut: just withdraw the request.
        if (player.getUUID().equals(awaitingEntry)) {
            awaitingEntry = null;
            if (!finished) {
                player.sendSystemMessage(SystemAuthority.say(player,
                        Component.translatable("message.slrdungeons.trial.withdrew"), ChatFormatting.GRAY));
            }
            return;
        }

        if (!player.getUUID().equals(trial.occupant())) {
            if (!finished) {
                player.sendSystemMessage(SystemAuthority.say(player,
                        Component.translatable("message.slrdungeons.trial.not_yours"), ChatFormatting.GRAY));
            }
            return;
        }

        // A pending opening for this hunter is dropped so it is not staged for an empty hall.
        if (player.getUUID().equals(awaitingOpening)) {
            awaitingOpening = null;
            awaitedTicks = 0;
        }
        BlockPos centre = trial.centre();
        if (centre != null) clearHall(overworld, centre);
        trial.setOccupant(null);
        trial.setWave(0);

        // The return point is kept after use. With none saved, the hunter is not moved.
        sendToReturnPoint(player, overworld);
        if (!finished) {
            player.sendSystemMessage(SystemAuthority.say(player,
                    Component.translatable("message.slrdungeons.trial.withdrew"), ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel overworld = player.server.overworld();
        StatueTrialData trial = StatueTrialData.get(overworld);

        // A reward owed from an erasure that finished while the hunter was offline.
        if (trial.settle(player.getUUID())) {
            player.sendSystemMessage(SystemAuthority.say(player,
                    Component.translatable(erasedKey(player)), ChatFormatting.LIGHT_PURPLE));
            SystemAuthority.grant(player);
            reward(player, overworld);
        }

        // A hunter logging in inside the hall without occupying it is sent back out.
        BlockPos centre = trial.centre();
        // The occupant keeps their place on login; the next poll decides whether they are still in
        // the hall. A hunter whose occupancy was already reset is sent out like anyone else.
        if (centre == null || player.getUUID().equals(trial.occupant()) || !inHall(player, centre)) return;

        if (!sendToReturnPoint(player, overworld)) {
            // No return point saved: fall back to the world spawn.
            net.minecraft.core.BlockPos spawn = overworld.getSharedSpawnPos();
            DungeonArrival.arrive(player, overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
    }

    /**
     * Sends the hunter to their saved return point, in its saved dimension when that still
     * exists and otherwise in the overworld. True when a point was saved.
     */
    private static boolean sendToReturnPoint(ServerPlayer player, ServerLevel overworld) {
        CompoundTag persisted = persisted(player);
        if (!persisted.contains(TAG_RETURN + "_x")) return false;
        ServerLevel destination = overworld;
        if (persisted.contains(TAG_RETURN + "_dim")) {
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> key = net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION,
                    net.minecraft.resources.ResourceLocation.parse(persisted.getString(TAG_RETURN + "_dim")));
            ServerLevel found = player.server.getLevel(key);
            // A saved dimension that no longer exists falls back to the overworld.
            if (found != null) destination = found;
        }
        DungeonArrival.arrive(player, destination,
                persisted.getInt(TAG_RETURN + "_x") + 0.5,
                persisted.getInt(TAG_RETURN + "_y"),
                persisted.getInt(TAG_RETURN + "_z") + 0.5);
        return true;
    }

    // =========================================================================
    // Cutting the hall
    // =========================================================================

    /**
     * Advances the hall's cutting by one step. The first call also resumes a hall left half-cut by
     * a previous run. When the cut finishes, the waiting hunter is admitted if the hall is free.
     */
    private static void cutTick(ServerLevel level) {
        if (cutting == null) {
            // This is set on the first call, so the saved data is checked for a half-cut hall once
            // per server.
            cutChecked = true;
            StatueTrialData trial = StatueTrialData.get(level);
            BlockPos site = trial.centre();
            if (site == null || trial.cut()) return;
            SlrLog.debug("trial: the hall at {} was left half-cut; cutting it again", site);
            cutting = new StatueHallBuilder(level, site);
        }
        // The cutter steps only in the level it was made for.
        if (cutting.level() != level) return;
        cutting.step();
        if (!cutting.finished()) return;

        BlockPos centre = cutting.centre();
        // The cutter is dropped before admission, so the finished hall is not cut again.
        cutting = null;
        StatueTrialData trial = StatueTrialData.get(level);
        trial.setCut(true);
        UUID waiting = awaitingEntry;
        awaitingEntry = null;
        if (waiting == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(waiting);
        if (player == null) {
            SlrLog.debug("trial: the hall is cut, but the hunter who asked for it has gone");
            return;
        }
        // If the hall is held, or the waiter is mid-erasure, they are not admitted and must ask
        // again.
        if (trial.occupant() == null && !stillFinishing(player)) {
            admit(level, trial, player, centre);
        }
    }

    // =========================================================================
    // The opening scene
    // =========================================================================

    /**
     * Stages the opening scene once the hall around the throne ticks entities, or after
     * {@link #OPENING_PATIENCE} ticks regardless. Drops the request if the occupant is gone or the
     * trial has moved on.
     */
    private static void stageOpening(ServerLevel level) {
        StatueTrialData trial = StatueTrialData.get(level);
        BlockPos centre = trial.centre();
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(awaitingOpening);
        // The request is dropped if the hall has no centre, the occupant is offline or has
        // changed, or waves have begun.
        if (centre == null || player == null || !awaitingOpening.equals(trial.occupant()) || trial.wave() != 0) {
            awaitingOpening = null;
            awaitedTicks = 0;
            return;
        }
        BlockPos throne = StatueTrialArena.throne(centre);
        boolean ready = level.isPositionEntityTicking(throne) && level.areEntitiesLoaded(ChunkPos.asLong(throne));
        if (!ready) {
            // At the limit of 200 ticks (10 s), the opening is staged even if the throne's chunk
            // is not ticking entities.
            if (++awaitedTicks < OPENING_PATIENCE) return;
            SlrLog.debug("trial: the hall at {} never started ticking entities in {} ticks; staging the opening anyway",
                    centre, OPENING_PATIENCE);
        } else if (awaitedTicks > 0) {
            SlrLog.debug("trial: the hall took {} ticks to start ticking entities", awaitedTicks);
        }
        awaitingOpening = null;
        awaitedTicks = 0;
        // Leftovers are cleared before the previews are set out, so only this scene's mobs stand.
        clearHall(level, centre);
        beginOpening(level, trial, player);
    }

    /**
     * Sets out the preview statues and the god on the throne, then hands over to the Architect's
     * cinematic. With private scenes off, or when the cinematic cannot start, the first wave is
     * called at once.
     */
    private static void beginOpening(ServerLevel level, StatueTrialData trial, ServerPlayer player) {
        BlockPos centre = trial.centre();
        // With private scenes off, no previews are set out and the first wave comes at once.
        if (!SlrGameRules.enabled(level, SlrGameRules.PRIVATE_SCENES, true)) {
            nextWave(level, trial, player);
            return;
        }
        BlockPos[] spots = StatueTrialArena.previewSpots(centre);
        EntityType<?>[] types = {
                SololevelingModEntities.STATUESWORD.get(),
                SololevelingModEntities.STATUEAXE.get(),
                SololevelingModEntities.STATUEHAMMER.get()
        };
        for (int i = 0; i < types.length; i++) {
            if (!(types[i].create(level) instanceof Mob statue)) continue;
            // previewSpots must give at least three spots, one per statue type.
            BlockPos spot = spots[i];
            statue.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0.0F, 0.0F);
            statue.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.EVENT, null);
            markPreview(statue);
            if (!level.addFreshEntity(statue)) statue.discard();
        }

        BlockPos throne = StatueTrialArena.throne(centre);
        Mob god = null;
        if (SololevelingModEntities.STATUE_OF_GOD.get().create(level) instanceof Mob statue) {
            statue.moveTo(throne.getX() + 0.5, throne.getY(), throne.getZ() + 0.5, 0.0F, 0.0F);
            statue.finalizeSpawn(level, level.getCurrentDifficultyAt(throne), MobSpawnType.EVENT, null);
            markPreview(statue);
            SoloCraftCompat.setEntityLevel(statue, STATUE_LEVEL);
            god = level.addFreshEntity(statue) ? statue : null;
            if (god == null) statue.discard();
        }
        // This returns without calling a wave. The next poll sees wave 0 with no opening pending
        // and no cinematic running, clears the previews, and calls wave 1 up to 40 ticks later.
        if (god == null || CreatureRegistry.type("the_architect") == null) {
            SlrLog.debug("trial: no opening scene - god={} architect={}",
                    god != null, CreatureRegistry.type("the_architect") != null);
            return;
        }
        level.playSound(null, throne, ModSounds.DUNGEON_BREAK.get(), SoundSource.HOSTILE, 3.0F, 1.3F);
        // If the cinematic cannot start, drop the previews and go straight to the first wave.
        if (!ArchitectCinematic.begin(level, god, centre, () -> summonArchitect(level, centre))) {
            clearPreview(level, centre);
            nextWave(level, trial, player);
        }
    }

    /** Spawns the Architect for the opening scene; null when it is not available or fails to spawn. */
    @Nullable
    private static Mob summonArchitect(ServerLevel level, BlockPos centre) {
        var type = CreatureRegistry.type("the_architect");
        if (type == null || !(type.create(level) instanceof Mob architect)) return null;
        BlockPos spot = StatueTrialArena.arrival(centre);
        // Yaw 90 faces west (−X). Head and body are set too, so all three agree from the first
        // tick.
        architect.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 90.0F, 0.0F);
        architect.setYHeadRot(90.0F);
        architect.setYBodyRot(90.0F);
        architect.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.EVENT, null);
        markPreview(architect);
        SoloCraftCompat.setEntityLevel(architect, ARCHITECT_LEVEL);
        if (!level.addFreshEntity(architect)) { architect.discard(); return null; }
        return architect;
    }

    /** Tags a mob as part of the opening scene and hands it to the cinematic to hold. */
    private static void markPreview(Mob mob) {
        // TAG_TRIAL lets clearHall and evict treat the mob as the trial's. TAG_PREVIEW keeps it
        // out of standing() and lets clearPreview take it alone. Persistence keeps it from
        // despawning.
        mob.getPersistentData().putBoolean(TAG_TRIAL, true);
        mob.getPersistentData().putBoolean(TAG_PREVIEW, true);
        mob.setPersistenceRequired();
        ArchitectCinematic.hold(mob);
    }

    /** Tags a wave statue as the trial's and lets it fight. */
    private static void armStatue(Mob statue) {
        statue.getPersistentData().putBoolean(TAG_TRIAL, true);
        statue.setPersistenceRequired();
        // These are cleared explicitly, so a wave statue always starts able to act and be hurt.
        statue.setNoAi(false);
        statue.setInvulnerable(false);
        if (statue instanceof StatueOfGodEntity) {
            statue.getPersistentData().putBoolean("slr_temple_finale_god", true);
        }
        bite(statue);
    }

    /** Raises the statue's attack damage by half of its base value. */
    private static void bite(Mob statue) {
        AttributeInstance damage = statue.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "slrdungeons", "trial_statue_bite");
        // addPermanentModifier rejects an id that is already present, so the old modifier is
        // removed first. This also keeps a statue that is armed twice at plus half rather than
        // plus one. Example: base damage 10 becomes 10 + 10 × 0.5 = 15.
        damage.removeModifier(id);
        damage.addPermanentModifier(new AttributeModifier(id, 0.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        SlrLog.debug("trial: {} now hits for {}", statue.getType().toShortString(), damage.getValue());
    }

    /** Discards only the opening scene's mobs. */
    private static void clearPreview(ServerLevel level, BlockPos centre) {
        for (Mob guest : level.getEntitiesOfClass(Mob.class, hall(centre),
                mob -> mob.getPersistentData().getBoolean(TAG_PREVIEW))) {
            guest.discard();
        }
    }

    /**
     * Makes trial mobs that were left invulnerable or without AI act again when no scene is
     * running. Mobs in a phase transition are left alone.
     */
    private static void releaseStuckTrialEntities(ServerLevel level, BlockPos centre) {
        // A running scene may hold mobs still on purpose, so nothing is undone while it plays.
        if (ArchitectCinematic.isRunning(level)) return;
        for (Mob guest : level.getEntitiesOfClass(Mob.class, hall(centre),
                mob -> mob.getPersistentData().getBoolean(TAG_TRIAL))) {
            // Mobs in a phase transition are skipped, so the transition keeps its own
            // invulnerability and AI state.
            if (guest instanceof DungeonMobEntity dm
                    && dm.state() == MobState.PHASE_TRANSITION) continue;
            if (guest.isInvulnerable()) {
                guest.setInvulnerable(false);
                SlrLog.debug("trial: {} was left invulnerable with no scene running; cleared it",
                        guest.getName().getString());
            }
            if (guest.isNoAi()) {
                guest.setNoAi(false);
                SlrLog.debug("trial: {} was left unable to act with no scene running; cleared it",
                        guest.getName().getString());
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHunterDeath(LivingDeathEvent event) {
        // At the lowest priority this runs after other handlers. Cancelled deaths are not
        // delivered here, since this handler does not ask for them.
        if (event.getEntity() instanceof ServerPlayer hunter && inTrial(hunter)) {
            ArenaSupport.fallen(hunter);
        }
    }

    @SubscribeEvent
    public static void onStatueDeath(LivingDeathEvent event) {
        net.minecraft.world.entity.Entity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        if (!dead.getPersistentData().getBoolean(TAG_TRIAL)) return;

        // Only the Architect's death is announced.
        boolean theEnd = dead instanceof DungeonMobEntity dme
                && "the_architect".equals(dme.definition().id());
        // Other trial deaths pass silently. No reward is given here; the erasure pays out.
        if (!theEnd) return;
        ServerPlayer player = SlrKills.credit(event);
        if (player != null) {
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.slrdungeons.trial.cleared",
                            player.getGameProfile().getName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
    }

    /** Marks the trial cleared and pays out: S and A stars and reward XP. */
    private static void reward(ServerPlayer player, ServerLevel level) {
        // The payout is 12 S stars, 24 A stars and 20000 reward XP, all sent through
        // PendingRewards.
        markCleared(player);
        StoryHandler.cleared(player, DungeonRank.S, "architect");
        give(player, new ItemStack(ModItems.starFor(DungeonRank.S), 12));
        give(player, new ItemStack(ModItems.starFor(DungeonRank.A), 24));
        XPGainProcedure.awardRewardXp(player, 20000);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.trial.paid"), ChatFormatting.GOLD));
        SlrLog.debug("{} cleared the statue trial", player.getGameProfile().getName());
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        PendingRewards.give(player, stack);
    }

    /** Picks a site for the hall from random candidates at {@link #SITE_MIN}-{@link #SITE_MAX} blocks out. */
    private static BlockPos chooseSite(ServerLevel level) {
        RandomSource random = level.getRandom();
        List<BlockPos> candidates = new ArrayList<>();
        // Twelve candidates, each at a uniform angle and a distance from 12000 to 16000 inclusive,
        // at y 24. Example: angle 0 and distance 12000 give (12000, 24, 0).
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int distance = Mth.nextInt(random, SITE_MIN, SITE_MAX);
            candidates.add(new BlockPos(
                    (int) Math.round(Math.cos(angle) * distance),
                    24,
                    (int) Math.round(Math.sin(angle) * distance)));
        }
        return SiteClaims.pick(level, candidates, 34.0, 26.0, 34.0);
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // getCompound returns a new, unattached tag when the key is missing, so the nested tag is
        // stored first; otherwise writes to the returned tag would be lost.
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }

    /** The hall's state for operators: where it stands, who holds it, and the wave. */
    public static List<String> describe(ServerLevel level) {
        StatueTrialData trial = StatueTrialData.get(level);
        // The first line reports the hall: its centre once built, "not cut" with no site,
        // otherwise the site being cut. The other lines give occupancy and the wave, as in "3/5".
        String where = trial.built() ? String.valueOf(trial.centre())
                : trial.centre() == null ? "not cut" : "being cut at " + trial.centre();
        return List.of(where,
                trial.occupant() != null ? "occupied"
                        : awaitingEntry != null ? "somebody is waiting for the cut" : "empty",
                trial.wave() + "/" + WAVES);
    }
}
