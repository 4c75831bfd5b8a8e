package fr.jallanor.slrdungeons.dungeon.variety;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.loot.hunter.HunterItemRules;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Mimic — a loot chest in a dungeon that turns out to be a creature.
 *
 * <p>When a hunter opens a loot-table chest in a dungeon, a roll (or a dev arm)
 * may replace the chest with a normal- or elite-tier creature from the running
 * dungeon's pool. The chest's loot is stored on the creature and dropped on its
 * death, together with essence and gate crystals.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Mimics {

    /** Marks entities that burst out of a chest. */
    public static final String TAG_MIMIC = "slrdungeons_mimic";

    /** NBT list saved at burst time and paid out unscaled on death. */
    static final String TAG_LOOT = "slrdungeons_mimic_loot";

    /** The dungeon's rank, saved so the payout survives a reload between the two. */
    private static final String TAG_RANK = "slrdungeons_mimic_rank";

    /** Event identity used in quest signals. */
    public static final String EVENT_ID = "mimic";

    /** Default chance the opened chest turns out to be a mimic, in percent. */
    static final int DEFAULT_PERCENT = 4;

    /** Most mimics rolled per instance. */
    private static final int PER_INSTANCE = 2;

    /**
     * Chest positions already judged on their first opening. Without it, closing
     * the inventory would be a free reroll. The oldest entries are evicted past the cap.
     */
    private static final int JUDGED_CAP = 4_096;

    /**
     * Insertion order matters here: the iterator below walks from the oldest key, so trimming
     * drops the longest-judged chests first.
     */
    private static final LinkedHashSet<String> JUDGED = new LinkedHashSet<>();

    /** Mimics per instance; cleared whole once it grows past the cap. */
    private static final Map<String, Integer> COUNTS = new HashMap<>();
    /**
     * Clearing the whole map resets every instance's count to zero, so an instance that already
     * had its mimics can roll more afterwards.
     */
    private static final int COUNT_CAP = 512;

    /** Players the dev command has armed: their next chest is a mimic. */
    private static final Set<UUID> ARMED = new HashSet<>();

    private Mimics() {
    }

    /** Only loot-table chests opened with the main hand in a dungeon are judged. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChestUse(PlayerInteractEvent.RightClickBlock event) {
        // Only the main-hand event is handled, so the two hand events of one click can't judge the
        // same chest twice.
        if (event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer hunter) || hunter.isSpectator()) return;
        if (!(event.getLevel() instanceof ServerLevel level) || !SlrWorlds.inADungeon(level)) return;

        BlockPos pos = event.getPos();
        // Only chests that still hold an unrolled loot table are judged; a chest already unpacked,
        // by a burst or a normal opening, is skipped.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest) || chest.getLootTable() == null) return;

        // A sneak-click that only uses the held item doesn't open the chest, so it must not use up
        // the chest's one judgement.
        if (!opensTheChest(event, hunter, pos)) return;

        // The key joins the dimension id and the packed position, so the same coordinates in two
        // dimensions are judged separately.
        String key = level.dimension().location() + "|" + pos.asLong();
        // The position counts as judged before the roll, so a failed roll or a failed burst still
        // spends it; reopening later is never rerolled.
        if (!JUDGED.add(key)) return;
        Iterator<String> oldest = JUDGED.iterator();
        // Only one key is added per call, so at most one entry is evicted here.
        while (JUDGED.size() > JUDGED_CAP && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }

        String instance = Variety.instanceOf(hunter);
        // The arm is spent on the first judged chest, even when the burst then fails.
        boolean armed = ARMED.remove(hunter.getUUID());
        // An armed hunter skips the roll, and with it the game rules and the per-instance limit.
        if ((armed || roll(level, instance)) && burst(hunter, level, pos, chest, instance)) {
            // Cancelling stops the normal chest opening on a block that is now air; SUCCESS still
            // counts as a handled click.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // No mimic: the chest opens normally, with any gate bonus. A refused burst puts a new
        // chest in place, so the block entity is looked up again.
        if (level.getBlockEntity(pos) instanceof ChestBlockEntity current) {
            GateAffixes.chestBonus(hunter, current, instance);
        }
    }

    /**
     * Whether this right-click actually opens the chest.
     *
     * <p>An explicit use-block decision wins; otherwise a sneaking hunter holding
     * an item only opens it when both held items let the sneak bypass.
     */
    private static boolean opensTheChest(PlayerInteractEvent.RightClickBlock event,
                                         ServerPlayer hunter, BlockPos pos) {
        TriState use = event.getUseBlock();
        // A decision another handler has already set wins over the sneak logic below.
        if (!use.isDefault()) return use.isTrue();
        boolean holding = !hunter.getMainHandItem().isEmpty() || !hunter.getOffhandItem().isEmpty();
        boolean bypass = hunter.getMainHandItem().doesSneakBypassUse(hunter.level(), pos, hunter)
                && hunter.getOffhandItem().doesSneakBypassUse(hunter.level(), pos, hunter);
        // The only case that does not open the chest is sneaking while holding something that does
        // not let both hands bypass.
        return !hunter.isSecondaryUseActive() || !holding || bypass;
    }

    private static boolean roll(ServerLevel level, String instance) {
        if (!SlrGameRules.enabled(level, SlrGameRules.MIMICS, true)) return false;
        if (!SlrGameRules.enabled(level, SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) return false;
        // A hunter with no instance has the id "", so all such hunters share one count.
        if (COUNTS.getOrDefault(instance, 0) >= PER_INSTANCE) return false;
        int percent = SlrGameRules.count(level, SlrGameRules.MIMIC_PERCENT, DEFAULT_PERCENT);
        // Percent out of 100: with 4, draws 0 to 3 succeed out of 0 to 99. Zero or less never
        // draws, and 100 or more always succeeds.
        return percent > 0 && level.getRandom().nextInt(100) < percent;
    }

    /** Arm the hunter's next chest as a mimic, whatever the roll says. */
    public static Component arm(ServerPlayer hunter) {
        ARMED.add(hunter.getUUID());
        return Component.translatable("message.slrdungeons.dev.variety.mimic.armed");
    }

    /**
     * Replaces the chest with a creature.
     *
     * @return whether the burst happened — when it did not, the chest opens normally
     */
    private static boolean burst(ServerPlayer hunter, ServerLevel level, BlockPos pos,
                                 ChestBlockEntity chest, String instance) {
        DungeonInstanceSavedData.Instance state = Variety.instance(level.getServer(), instance);
        Optional<DungeonEntry> dungeon = Variety.dungeonOf(state);
        // With no record the level starts at 0; the rank floor below lifts it.
        int spawnLevel = state == null ? 0 : state.effectiveLevel();
        if (dungeon.isEmpty()) {
            // No instance record: the nearest creature names the dungeon.
            DungeonMobEntity near = nearestCreature(level, pos);
            if (near != null) {
                dungeon = ContentIndex.dungeon(near.definition().dungeonId());
                // The nearest creature's level replaces the record's level, rounded to the nearest
                // whole number.
                spawnLevel = (int) Math.round(SoloCraftCompat.getEntityLevel(near));
            }
        }
        if (dungeon.isEmpty()) return false;

        String creatureId = pick(dungeon.get(), level);
        if (creatureId == null) return false;

        Mob mob;
        try {
            // An unknown id throws here, and the chest then opens normally.
            mob = CreatureRegistry.mobType(creatureId).get().create(level);
        } catch (RuntimeException unknown) {
            return false;
        }
        // Only dungeon creatures carry the definition and scaling used below; any other result
        // cancels the burst.
        if (!(mob instanceof DungeonMobEntity creature)) return false;

        DungeonRank rank = dungeon.get().rank();

        // Pull the loot out before the block is gone.
        chest.unpackLootTable(hunter);
        List<ItemStack> loot = new ArrayList<>();
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            if (!stack.isEmpty()) loot.add(stack.copy());
        }
        // The contents are cleared before the block is removed so the chest doesn't also spill
        // them; the stored copy is the only payout.
        chest.clearContent();
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        Vec3 at = Vec3.atBottomCenterOf(pos);
        // Adding 180 to the hunter's yaw makes the creature face the hunter.
        creature.moveTo(at.x, at.y, at.z, hunter.getYRot() + 180.0F, 0.0F);
        // If the creature doesn't fit in the chest's space it is tried one block higher; that spot
        // is not checked again.
        if (!level.noCollision(creature, creature.getBoundingBox())) {
            creature.moveTo(at.x, at.y + 1.0, at.z, hunter.getYRot() + 180.0F, 0.0F);
        }
        creature.setCustomName(Component.translatable("entity.slrdungeons.variety.mimic")
                .withStyle(ChatFormatting.GOLD));
        creature.setCustomNameVisible(true);
        creature.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
        // Scaled as an elite at the dungeon's level, never below its rank's floor.
        DungeonMobLevelAdapter.applyGenericScaling(creature,
                Math.max(Math.max(1, rank.minLevel()), spawnLevel), DungeonMobLevelAdapter.MobRole.ELITE);
        // Keeps the creature, and the loot saved on it, from despawning.
        creature.setPersistenceRequired();

        CompoundTag data = creature.getPersistentData();
        data.putBoolean(TAG_MIMIC, true);
        data.putString(TAG_RANK, rank.id());
        data.putString(Variety.TAG_INSTANCE_HINT, instance);
        writeLoot(data, loot, level.registryAccess());

        // The tags are already written, but a refused creature never enters the world, so they
        // need no undoing.
        if (!level.addFreshEntity(creature)) {
            // Refused the spawn: put the chest back with its loot.
            level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            if (level.getBlockEntity(pos) instanceof ChestBlockEntity again) {
                // The returned stacks fill the fresh chest's first slots in order, up to its size;
                // the loot table is not restored.
                for (int i = 0; i < loot.size() && i < again.getContainerSize(); i++) {
                    again.setItem(i, loot.get(i));
                }
            }
            return false;
        }
        creature.setTarget(hunter);

        // Counted only after a successful spawn, so refused bursts don't use up the instance's
        // limit.
        COUNTS.merge(instance, 1, Integer::sum);
        if (COUNTS.size() > COUNT_CAP) COUNTS.clear();

        level.playSound(null, pos, ModSounds.FX_CLANG.get(), SoundSource.BLOCKS, 1.4F, 0.78F);
        level.playSound(null, pos, ModSounds.FX_HEAVY_HIT.get(), SoundSource.HOSTILE, 1.0F, 0.8F);
        ParticleBatch batch = ParticleBatch.broadcast(level);
        batch.particles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.6, at.z, 18, 0.4, 0.4, 0.4, 0.02);
        batch.particles(ParticleTypes.CRIT, at.x, at.y + 0.8, at.z, 20, 0.5, 0.5, 0.5, 0.3);
        batch.send();
        EventSupport.title(hunter, Component.empty(),
                Component.translatable("title.slrdungeons.mimic").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        hunter.sendSystemMessage(Component.translatable("message.slrdungeons.mimic.burst").withStyle(ChatFormatting.GOLD));
        QuestSignals.emit(hunter, "event_witnessed", EVENT_ID);
        SlrLog.debug("mimics: a {} burst out of a chest at {} for {}",
                creatureId, pos, hunter.getGameProfile().getName());
        return true;
    }

    /** A random normal- or elite-tier creature from the dungeon's own pool, or {@code null}. */
    @Nullable
    private static String pick(DungeonEntry dungeon, ServerLevel level) {
        List<String> pool = new ArrayList<>();
        for (String id : dungeon.creatureIds()) {
            Optional<CreatureDefinition> definition = CreatureRegistry.find(id);
            if (definition.isPresent()
                    && (definition.get().tier() == MobTier.NORMAL || definition.get().tier() == MobTier.ELITE)) {
                pool.add(id);
            }
        }
        // Uniform pick; null when the dungeon has no normal or elite creature.
        return pool.isEmpty() ? null : pool.get(level.getRandom().nextInt(pool.size()));
    }

    /** The nearest living dungeon creature within 48 blocks; shadows, rescues and mimics excluded. */
    @Nullable
    private static DungeonMobEntity nearestCreature(ServerLevel level, BlockPos pos) {
        DungeonMobEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The search box is a cube 48 blocks out on each side, not a sphere; other mimics are
        // excluded so one can't name the dungeon for another.
        for (DungeonMobEntity candidate : level.getEntitiesOfClass(DungeonMobEntity.class,
                new AABB(pos).inflate(48.0), entity -> entity.isAlive()
                        && !(entity instanceof DungeonShadowEntity)
                        && !Rescues.isRescue(entity)
                        && !entity.getPersistentData().getBoolean(TAG_MIMIC))) {
            // Squared distance from the chest's center is enough for comparing.
            double d = candidate.distanceToSqr(Vec3.atCenterOf(pos));
            if (d < bestDistance) {
                bestDistance = d;
                best = candidate;
            }
        }
        return best;
    }

    /** A dying mimic drops the chest's loot plus essence and crystals for its rank. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof DungeonMobEntity creature)) return;
        if (!(creature.level() instanceof ServerLevel level)) return;
        if (!creature.getPersistentData().getBoolean(TAG_MIMIC)) return;

        CompoundTag data = creature.getPersistentData();
        List<ItemStack> drops = readLoot(data, level.registryAccess());
        // A missing or unreadable rank tag falls back to the creature's own rank.
        DungeonRank rank = DungeonRank.tryParse(data.getString(TAG_RANK)).orElse(creature.dungeonRank());
        // The essence may be an empty stack; the loop below skips it.
        drops.add(Variety.essence(HunterItemRules.essenceFor(rank)));
        // Crystal count is 2 plus half the rank's number, rounded down: numeric 3 gives 3, numeric
        // 0 gives 2.
        drops.add(EventSupport.crystals(rank, 2 + rank.numeric() / 2));

        for (ItemStack stack : drops) {
            if (stack != null && !stack.isEmpty()) {
                event.getDrops().add(new ItemEntity(level,
                        creature.getX(), creature.getY() + 0.5, creature.getZ(), stack));
            }
        }
        // Removing the loot means a second drops event for the same creature pays only essence and
        // crystals.
        data.remove(TAG_LOOT);

        ServerPlayer credited = SlrKills.credit(event.getSource(), creature);
        if (credited != null) QuestSignals.emit(credited, "event_won", EVENT_ID);
    }

    /** Saves the non-empty stacks under the loot tag. */
    public static void writeLoot(CompoundTag data, List<ItemStack> loot, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : loot) {
            // Empty stacks are skipped, because saving an empty stack is not accepted.
            if (!stack.isEmpty()) list.add(stack.save(registries));
        }
        data.put(TAG_LOOT, list);
    }

    public static List<ItemStack> readLoot(CompoundTag data, HolderLookup.Provider registries) {
        List<ItemStack> loot = new ArrayList<>();
        // 10 is the NBT compound type; entries of any other type are ignored.
        ListTag list = data.getList(TAG_LOOT, 10);
        for (int i = 0; i < list.size(); i++) {
            // Entries that can't be parsed come back empty and are dropped.
            ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!stack.isEmpty()) loot.add(stack);
        }
        return loot;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // These sets are static and outlive one world, so they are emptied when the server stops,
        // before another world loads in the same process.
        JUDGED.clear();
        COUNTS.clear();
        ARMED.clear();
    }
}
