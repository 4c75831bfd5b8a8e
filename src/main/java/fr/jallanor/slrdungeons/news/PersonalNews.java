package fr.jallanor.slrdungeons.news;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.quest.ContractManager;
import fr.jallanor.slrdungeons.quest.DungeonContract;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.story.RunWatch;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.party.PartyService;

/**
 * Personal news for individual players: dungeon clears, god kills, shadow
 * promotions, finished contracts, cleared dungeon breaks and Monarch tier climbs.
 *
 * <h3>The kill events</h3>
 * Death handling is split in two. At HIGH priority the killer is credited and
 * the state the death may change is recorded: run times of the credited
 * hunters, the grade of the shadow that struck, and the slots of open
 * contracts. At LOWEST (receiving canceled events) the recorded state is
 * compared with the result and reported, unless the death was canceled.
 *
 * <h3>Breaks</h3>
 * An escaped mob's death is reported once per break, and only when no other
 * living escapee of the same break remains nearby. Players near the last
 * escapee receive the report.
 *
 * <h3>God kills</h3>
 * Every player credited with damage to a god-rank boss, plus the credited
 * hunters at the kill, receives the god kill.
 *
 * <h3>Poll</h3>
 * The Monarch tier is polled periodically and compared against the highest
 * tier stored for the player.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class PersonalNews {

    /** Distance from the boss within which party members share the kill. */
    private static final double CREDIT_RANGE = 128.0;

    /** Distance from the last escapee within which players hear of the cleared break. */
    private static final double NEAR = 128.0;

    /** Search radius for other living escapees of the same break. */
    private static final double BREAK_REACH = 96.0;

    /** How long, in ticks, a reported break is remembered. */
    private static final long BREAK_MEMORY = 24_000L;

    /**
     * Ten seconds at 20 ticks per second.
     */
    private static final int TIER_POLL = 10 * 20;

    /**
     * Stored in the player's "PlayerPersisted" compound as a tier name.
     */
    private static final String TAG_TIER_PEAK = "slrdungeons_news_monarch_peak";

    /** State recorded at HIGH priority, before the death is resolved. */
    private record Before(Map<UUID, Long> runSeconds, ShadowGrade grade,
                          ServerPlayer killer, BitSet openContracts) {

    }

    /**
     * Keyed by identity because the same event object reaches both handlers. Entries are removed
     * at LOWEST, so a death whose LOWEST handler never runs would otherwise stay here.
     */
    private static final Map<LivingDeathEvent, Before> PENDING = new IdentityHashMap<>();

    /** Players credited with damage to a god-rank boss, keyed by the boss's UUID. */
    private static final Map<UUID, Set<UUID>> GOD_HELPERS = new HashMap<>();

    /** Breaks already reported, keyed by dimension, dungeon and escape time,
     *  mapped to the game time of the report. */
    private static final Map<String, Long> BREAKS_REPORTED = new HashMap<>();

    private PersonalNews() {

    }

    // ===== deaths =============================================================

    /** Records what the death may change, before other handlers act on it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void beforeDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel)) {
            return;
        }
        ServerPlayer killer = SlrKills.credit(event);
        Map<UUID, Long> runs = null;
        if (killer != null && isBoss(dead)) {
            runs = new HashMap<>();
            long now = ((ServerLevel) dead.level()).getGameTime();
            // The cast holds because isBoss has checked the type.
            for (ServerPlayer hunter : credited(killer, (DungeonMobEntity) dead)) {
                RunWatch.Run run = RunWatch.peek(hunter);
                // A hunter with no running watch is reported with a time of 0 seconds.
                runs.put(hunter.getUUID(), run == null ? 0L : run.seconds(now));
            }
        }
        ShadowGrade grade = event.getSource().getEntity() instanceof DungeonShadowEntity shadow
                ? ShadowPromotionHandler.gradeOf(shadow) : null;
        BitSet open = killer == null ? null : openContracts(killer);
        // With nothing to compare, no snapshot is kept. The LOWEST handler then sees null and
        // still reports god helpers and breaks.
        if (runs == null && grade == null && open == null) {
            return;
        }
        // Clearing once more than 64 entries are waiting keeps the map bounded. Any death whose
        // snapshot is lost here reports no clears, promotion or contracts, but god helpers and
        // breaks still report.
        if (PENDING.size() > 64) {
            PENDING.clear();
        }
        PENDING.put(event, new Before(runs, grade, killer, open));
    }

    /** On a canceled death the kill did not happen: no reports, the snapshot is
     *  simply dropped. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterDeath(LivingDeathEvent event) {
        // Removed before the cancel check, so a canceled death still drops its snapshot.
        Before before = PENDING.remove(event);
        LivingEntity dead = event.getEntity();
        if (event.isCanceled() || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // Taken only after the cancel check, so a canceled god kill keeps its helpers for the next
        // real death.
        Set<UUID> helpers = GOD_HELPERS.remove(dead.getUUID());
        if (isBoss(dead)) {
            bossFell(level, (DungeonMobEntity) dead, before, helpers);
        }
        if (before != null && before.grade() != null
                && event.getSource().getEntity() instanceof DungeonShadowEntity shadow) {
            promoted(level, shadow, before.grade());
        }
        if (before != null && before.openContracts() != null && before.killer() != null) {
            contractsFinished(before.killer(), before.openContracts());
        }
        if (DungeonBreakHandler.escaped(dead)) {
            escapeeFell(level, dead);
        }
    }

    /** A boss-tier dungeon mob that is not a shadow. */
    private static boolean isBoss(LivingEntity entity) {
        return entity instanceof DungeonMobEntity creature
                && !(creature instanceof DungeonShadowEntity)
                && creature.tier() == MobTier.BOSS;
    }

    private static void bossFell(ServerLevel level, DungeonMobEntity boss, Before before,
            Set<UUID> helpers) {
        String dungeonId = boss.definition().dungeonId();
        DungeonRank rank = boss.definition().rank();
        // Without a snapshot no one gets a dungeon clear, but god helpers still get the god kill.
        Map<UUID, Long> runs = before == null || before.runSeconds() == null
                ? Map.of() : before.runSeconds();
        for (Map.Entry<UUID, Long> run : runs.entrySet()) {
            ServerPlayer hunter = level.getServer().getPlayerList().getPlayer(run.getKey());
            if (hunter != null) {
                NewsFeed.dungeonCleared(hunter, dungeonId, rank, run.getValue());
            }
        }
        if (boss.dungeonRank() != DungeonRank.GOD) {
            return;
        }
        // A set, so a player who is both a credited hunter and a damage helper gets one god
        // report.
        Set<UUID> everyone = new HashSet<>(runs.keySet());
        if (helpers != null) {
            everyone.addAll(helpers);
        }
        for (UUID id : everyone) {
            ServerPlayer hunter = level.getServer().getPlayerList().getPlayer(id);
            if (hunter != null) {
                NewsFeed.godSlain(hunter, boss.definition().id(), dungeonId, DungeonRank.GOD);
            }
        }
    }

    /** Killer plus online party members in the boss's level within credit range. */
    private static Set<ServerPlayer> credited(ServerPlayer killer, DungeonMobEntity boss) {
        Set<ServerPlayer> hunters = new HashSet<>();
        hunters.add(killer);
        // Members in another level or beyond 128 blocks are left out. Comparing squared distances
        // avoids a square root.
        for (ServerPlayer member : PartyService.onlineMembers(killer)) {
            if (member.level() == boss.level()
                    && member.distanceToSqr(boss) <= CREDIT_RANGE * CREDIT_RANGE) {
                hunters.add(member);
            }
        }
        return hunters;
    }

    /**
     * Reports a shadow whose grade changed with the kill to its online owner.
     */
    private static void promoted(ServerLevel level, DungeonShadowEntity shadow, ShadowGrade was) {
        ShadowGrade now = ShadowPromotionHandler.gradeOf(shadow);
        // Any change of grade is reported, not only a rise. Shadows without an owner are skipped.
        if (now == was || shadow.ownerId() == null) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(shadow.ownerId());
        if (owner == null) {
            return;
        }
        String creature = shadow.sourceId();
        // Falls back to the definition id when the shadow has no source id.
        if (creature == null || creature.isEmpty()) {
            creature = shadow.definition().id();
        }
        NewsFeed.shadowPromoted(owner, now.id(), creature);
    }

    /** Inventory slots holding incomplete contracts, or null if there are none. */
    private static BitSet openContracts(ServerPlayer player) {
        BitSet open = null;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(ModItems.DUNGEON_CONTRACT.get())) {
                continue;
            }
            DungeonContract contract = ContractManager.read(stack);
            if (contract != null && !contract.complete()) {
                if (open == null) {
                    open = new BitSet();
                }
                open.set(slot);
            }
        }
        return open;
    }

    /**
     * Reports contracts that were open before the kill and are complete now.
     */
    private static void contractsFinished(ServerPlayer player, BitSet wasOpen) {
        // Only slots that held open contracts before the kill are checked. A contract moved to
        // another slot meanwhile is not reported.
        for (int slot = wasOpen.nextSetBit(0); slot >= 0; slot = wasOpen.nextSetBit(slot + 1)) {
            ItemStack stack = player.getInventory().getItem(slot);
            // The slot may no longer hold a contract after the kill.
            if (!stack.is(ModItems.DUNGEON_CONTRACT.get())) {
                continue;
            }
            DungeonContract contract = ContractManager.read(stack);
            if (contract != null && contract.complete()) {
                NewsFeed.contractCompleted(player, contract.objective().id(),
                        contract.dungeonId(),
                        contract.rank() == null ? "" : contract.rank().id(),
                        contract.required());
            }
        }
    }

    private static void escapeeFell(ServerLevel level, LivingEntity dead) {
        CompoundTag data = dead.getPersistentData();
        String dungeonId = data.getString("slrdungeons_escaped");
        long escapedAt = data.getLong("slrdungeons_escaped_at");
        // one report per break: dimension, dungeon and escape time identify it
        String key = level.dimension().location() + "|" + dungeonId + "@" + escapedAt;
        long now = level.getGameTime();
        // Entries older than 24000 ticks are purged before the lookup. A break still dying after
        // that can be reported a second time.
        BREAKS_REPORTED.values().removeIf(at -> now - at > BREAK_MEMORY);
        if (BREAKS_REPORTED.containsKey(key)) {
            return;
        }
        // The search box is the dead mob's box widened by 96 blocks on every side. Escapees
        // farther away do not count, so the report can come while some still live.
        boolean standing = !level.getEntitiesOfClass(Mob.class,
                dead.getBoundingBox().inflate(BREAK_REACH),
                mob -> mob != dead && mob.isAlive()
                        && mob.getTags().contains("slrdungeons_escapee")
                        && dungeonId.equals(mob.getPersistentData().getString("slrdungeons_escaped"))
                        && mob.getPersistentData().getLong("slrdungeons_escaped_at") == escapedAt)
                .isEmpty();
        if (standing) {
            return;
        }
        BREAKS_REPORTED.put(key, now);
        // Escapees that are not dungeon mobs are reported as rank E.
        DungeonRank rank = dead instanceof DungeonMobEntity creature
                ? creature.dungeonRank() : DungeonRank.E;
        BlockPos where = dead.blockPosition();
        for (ServerPlayer player : SlrPlayers.in(level)) {
            // only players near the last escapee receive the report
            if (player.blockPosition().closerThan(where, NEAR)) {
                NewsFeed.breakCleared(player, dungeonId, rank, where);
            }
        }
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Zero-damage hits earn no credit, and only god-rank bosses on the server are tracked.
        if (event.getNewDamage() <= 0f
                || !(event.getEntity() instanceof DungeonMobEntity creature)
                || creature.level().isClientSide()
                || !isBoss(creature) || creature.dungeonRank() != DungeonRank.GOD) {
            return;
        }
        ServerPlayer hunter = SlrKills.credit(event.getSource(), creature);
        if (hunter == null) {
            return;
        }
        // The map is cleared only when a new boss would become the 33rd entry. Hits on a boss
        // already tracked are always added.
        if (GOD_HELPERS.size() >= 32 && !GOD_HELPERS.containsKey(creature.getUUID())) {
            GOD_HELPERS.clear(); // keeps the map bounded when bosses vanish without dying
        }
        GOD_HELPERS.computeIfAbsent(creature.getUUID(), id -> new HashSet<>())
                .add(hunter.getUUID());
    }

    // ===== the Monarch ladder (poll) =========================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Polled every 200 ticks, which is 10 seconds at 20 ticks per second.
        if (!(event.getEntity() instanceof ServerPlayer player) || !SlrPoll.due(player, TIER_POLL)) {
            return;
        }
        MonarchIdentity.Tier tier = MonarchIdentity.tier(player);
        CompoundTag persisted = persisted(player);
        String seen = persisted.getString(TAG_TIER_PEAK);
        MonarchIdentity.Tier peak = parse(seen);
        // Only a strictly higher tier moves the peak. Falling back to a lower tier leaves the
        // stored peak and reports nothing.
        if (peak != null && tier.ordinal() <= peak.ordinal()) {
            return;
        }
        persisted.putString(TAG_TIER_PEAK, tier.name()); // record the new peak
        // A missing or unknown stored name parses to null and is treated as a first read. The peak
        // is then set again without a report. Reaching NONE is never reported.
        if (peak != null && tier != MonarchIdentity.Tier.NONE) {
            NewsFeed.monarchTierReached(player, tier.name().toLowerCase(Locale.ROOT));
        }
        // first read (no stamp yet): baseline only, no report
    }

    /** Resolve a persisted tier by name, not ordinal: inserting a tier into
     *  the enum must not rewrite history. */
    private static MonarchIdentity.Tier parse(String name) {
        for (MonarchIdentity.Tier tier : MonarchIdentity.Tier.values()) {
            if (tier.name().equals(name)) {
                return tier;
            }
        }
        return null; // missing or unknown name
    }

    // ===== shared helpers ====================================================

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // Created on first use, so writes to the returned tag land in the player's data.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The maps are static, so they are emptied here. This keeps entries from carrying over to
        // a later server in the same process.
        PENDING.clear();
        GOD_HELPERS.clear();
        BREAKS_REPORTED.clear();
    }
}
