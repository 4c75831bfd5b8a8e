/*
 * Keeps all escapee state in one saved record per level and drives it from three event handlers.
 * Every POLL ticks, the level tick advances the remembered breakouts and then the standing camps.
 * The death handler reacts when escapees or camp members fall, and the join handler binds members
 * again as they reload. A breakout enters the record only through noteBreak and becomes a camp
 * through form, which forceCamp also calls directly. Membership lives on two sides that must
 * agree: the member tag and camp id in each mob's data, and the UUID sets of its Camp. A camp
 * leaves the record through cleared, which may leave a chest, or through dismantle, which never
 * does.
 */
package fr.jallanor.slrdungeons.world.event;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Escapee camps – creatures that fled a broken dungeon band together and make camp near the
 * place where they broke out.
 *
 * <p><b>Forming</b> (outside dungeons, behind a game rule that is on by default): every noted
 * breakout is remembered with its dungeon and the time of the escape. While a hunter is near
 * enough and the place is ticking, the breakout counts as watched; watched long enough, the
 * surviving escapees in range are gathered into a camp ({@code restrictTo}), the member with the
 * most health becomes the chief, and the camp is built. Killing an escapee before that breaks the
 * breakout up.</p>
 *
 * <p><b>While it stands</b> the camp grows slowly while watched – now and then a creature of the
 * same dungeon joins – and, once big enough and with the raid game rule on, sends raiders toward
 * the nearest villager or a hunter's respawn point. A camp nobody watches for long enough is let
 * go.</p>
 *
 * <p><b>Taking it down:</b> once the chief is down and the last member has fallen, the camp is
 * undone and, if hunters fought it, a chest is left for them. A camp emptied without a fight
 * gives no reward.</p>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class EscapeeCamps {

    /**
     * Sent with the witness and win signals, and prefixed with a colon to the dungeon id in the
     * place-discovered signal.
     */
    public static final String EVENT_ID = "escapee_camp";
    /** Every escapee camp member carries this tag. */
    public static final String MEMBER_TAG = "slrdungeons_camp_member";
    /**
     * Persistent-data key for the id of the dungeon an escapee fled. Together with TAG_ESCAPEE_AT,
     * it ties the mob to one remembered breakout.
     */
    private static final String TAG_ESCAPEE = "slrdungeons_escaped";
    /**
     * Persistent-data key for the game time of the breakout. It must equal Pending.escapedAt
     * exactly for gatherBreak and onDeath to match the mob.
     */
    private static final String TAG_ESCAPEE_AT = "slrdungeons_escaped_at";
    /**
     * An entity tag set with addTag, not a persistent-data key. It marks a mob as an escapee at
     * all, and onDeath ignores mobs that carry neither this nor the member tag.
     */
    private static final String TAG_FLED = "slrdungeons_escapee";
    /**
     * Persistent-data key for the Camp.id a member belongs to. onDeath and onJoin use it to find
     * the mob's camp.
     */
    private static final String TAG_CAMP_ID = "slrdungeons_camp_id";
    /**
     * Persistent-data flag set on members sent raiding, so that onJoin leaves them unleashed when
     * they reload.
     */
    private static final String TAG_RAIDER = "slrdungeons_camp_raider";
    /** Loot table of the chest left when a camp is cleared. */
    static final ResourceLocation CHEST_TABLE = EventSupport.id("chests/event_escapee_camp");
    /**
     * A fixed modifier id. addModifier checks for it, so promoting the same mob twice does not
     * stack the health bonus.
     */
    private static final ResourceLocation CHIEF_HEALTH = EventSupport.id("camp_chief_health");
    /**
     * A fixed modifier id, checked the same way, so the damage bonus cannot stack either.
     */
    private static final ResourceLocation CHIEF_DAMAGE = EventSupport.id("camp_chief_damage");

    /** Seconds-scale work polls once per five seconds. */
    private static final int POLL = 100;
    /**
     * A hunter within this radius makes a site count as watched. The check is shared by breakouts
     * and camps.
     */
    private static final double WATCH_RANGE = 160.0;
    /**
     * Half-width of the box searched around a breakout for its survivors. The box is a cube, so
     * its corners reach further than 40 blocks.
     */
    private static final double GATHER = 40.0;
    /**
     * The fewest gathered escapees that can make a camp. A smaller band ends the breakout for good
     * instead of waiting.
     */
    private static final int MIN_TO_CAMP = 3;
    /**
     * Upper bound on remembered breakouts. noteBreak drops the oldest entries to stay within it.
     */
    private static final int PENDING_CAP = 16;
    /**
     * Minimum distance between a new breakout site and the centre of any camp still in the record.
     */
    private static final double SPACING = 64.0;
    /**
     * A hunter this close to the site postpones the settling rather than cancelling it.
     */
    private static final double CLEAR_OF_HUNTERS = 20.0;
    /**
     * Growth stops once a camp lists this many members. The band enlisted at formation is not
     * limited by it.
     */
    private static final int MEMBER_CAP = 10;
    /** Growth cadence in ticks: three minutes of watching per joining creature. */
    private static final long GROW_TICKS = 3_600L;
    /**
     * Radius passed to restrictTo, which keeps members within reach of the camp centre.
     */
    private static final int HOME_RADIUS = 10;
    /**
     * Hunters this close to a standing camp are recorded as having discovered it.
     */
    private static final double DISCOVER = 48.0;
    /** Hunters this close count as witnesses of a camp forming. */
    private static final double WITNESS = 128.0;
    /** Hunters this close are told in chat that a camp formed. */
    private static final double ANNOUNCE = 192.0;
    /**
     * A camp must list at least this many members before it can send raiders.
     */
    private static final int RAID_MIN = 6;
    /**
     * Half-width of the cube searched for villagers to raid.
     */
    private static final double RAID_VILLAGE_REACH = 96.0;
    /**
     * Largest distance from the camp centre to a respawn point that can still be a raid target. It
     * is also the radius around the target for the raid warning.
     */
    private static final double RAID_BASE_REACH = 128.0;
    /**
     * Longest leg, in blocks, that one raid order sends a raider.
     */
    private static final double RAID_STEP = 20.0;
    /** A camp nobody has watched for this long lets go (and its flock with it). */
    private static final long ABANDON_TICKS = 72_000L * 2;
    /**
     * Applied as ADD_MULTIPLIED_BASE. A chief whose base max health is 20 gains 30, so it ends at
     * 50 before any other modifiers.
     */
    private static final double CHIEF_HEALTH_BONUS = 1.5;
    /**
     * Applied with the same operation to attack damage. A base of 4 gains 1.2, so it ends at 5.2.
     */
    private static final double CHIEF_DAMAGE_BONUS = 0.3;
    /**
     * Fallback for the game rule that sets how many minutes a breakout must be watched before it
     * settles.
     */
    private static final int DEFAULT_MINUTES = 10;
    /**
     * Fallback for the game rule that caps how many recently watched camps a level may hold.
     */
    private static final int DEFAULT_CAP = 3;

    /**
     * Static holder only; the class is never instantiated.
     */
    private EscapeeCamps() {
    }

    /** Remembers a broken gate's breakout: a camp may settle near the place once watched. */
    public static void noteBreak(ServerLevel level, BlockPos where, DungeonEntry dungeon,
            int spawnLevel, long escapedAt) {
        // Breakouts inside a dungeon level are not remembered at all.
        if (SlrWorlds.inADungeon(level)) {
            return; // escapees live in the open
        }
        CampData data = CampData.get(level);
        // Removes the oldest entries first, so after the add the list holds at most PENDING_CAP.
        // With 16 stored, one is dropped and the new entry becomes the sixteenth.
        while (data.pending.size() >= PENDING_CAP) {
            data.pending.remove(0);
        }
        // escapedAt must be the same value that was written into the escapees' persistent data;
        // otherwise none of them can be matched to this entry later.
        data.pending.add(new Pending(dungeon.id(), where, spawnLevel, escapedAt));
        // Marks the saved record so the new entry is written out.
        data.setDirty();
    }

    /**
     * Reads the entity tag only. It does not check whether any camp still lists the mob.
     */
    public static boolean isMember(Entity entity) {
        return entity.getTags().contains(MEMBER_TAG);
    }

    // --- The work -----------------------------------------------------------

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs once per POLL ticks, so every tick counter below moves in steps of 100. Dungeon
        // levels never host camps.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.getGameTime() % POLL != 0L || SlrWorlds.inADungeon(level)) {
            return;
        }
        CampData data = CampData.get(level);
        // Skips reading the game rules when there is nothing to do.
        if (data.pending.isEmpty() && data.camps.isEmpty()) {
            return;
        }
        // Read once per poll. When false, breakouts stop gaining watch time and camps stop
        // growing. Expiry, reconciling, clearing and abandonment still run.
        boolean allowed = SlrGameRules.enabled(level, SlrGameRules.ESCAPEE_CAMPS, true)
                && DungeonBreakHandler.breaksEnabled(level);
        // Removal goes through the iterator, because a true result from pendingTick means the
        // entry is finished.
        Iterator<Pending> it = data.pending.iterator();
        while (it.hasNext()) {
            if (pendingTick(level, data, it.next(), allowed)) {
                it.remove();
                data.setDirty();
            }
        }
        // Iterates over a copy, because campTick may remove the camp through cleared or dismantle.
        for (Camp camp : new ArrayList<>(data.camps)) {
            campTick(level, data, camp, allowed);
        }
    }

    /** Advances a remembered breakout; returns true once it is done with, camp made or not. */
    private static boolean pendingTick(ServerLevel level, CampData data, Pending pending,
            boolean allowed) {
        long now = level.getGameTime();
        // Age is measured from the escape, not from when watching began. A breakout older than
        // 144000 ticks (two hours at 20 ticks a second) is dropped. This is checked before the
        // game rules, so worlds with camps disabled still forget old breakouts.
        if (pending.hunted || now - pending.escapedAt > ABANDON_TICKS) {
            return true; // hunted down or beyond remembering
        }
        if (!allowed || !watched(level, pending.where)) {
            return false; // nobody has found the site: it only settles when watched
        }
        // Watch time grows by one poll for each watched poll. It is not reset when watching stops.
        pending.watched += POLL;
        data.setDirty();
        // Ticks of watching needed, at 1200 per configured minute. The default of 10 gives 12000
        // ticks, which is 120 watched polls. Settings below 1 count as 1.
        long needed = POLL * 12L * Math.max(1,
                SlrGameRules.count(level, SlrGameRules.ESCAPEE_CAMP_MINUTES, DEFAULT_MINUTES));
        if (pending.watched < needed) {
            return false;
        }
        // A dungeon id the content index no longer knows ends the breakout.
        Optional<DungeonEntry> dungeon = ContentIndex.dungeon(pending.dungeonId);
        // Only living escapees are gathered: tagged as fled, not yet in a camp, and carrying this
        // breakout's dungeon id and exact escape time.
        List<Mob> gathered = gatherBreak(level, pending);
        if (dungeon.isEmpty() || gathered.size() < MIN_TO_CAMP) {
            return true; // nothing left of the band to camp with
        }
        // Only camps watched within the abandon window count toward the cap. A cap of 0 or below
        // stops every new camp.
        if (data.camps.stream().filter(c -> now - c.lastWatched <= ABANDON_TICKS).count()
                >= Math.max(0, SlrGameRules.count(level, SlrGameRules.ESCAPEE_CAMP_CAP,
                        DEFAULT_CAP))) {
            SlrLog.debug("escapee camps: the break of {} at {} did not settle, the world's camps are full",
                    pending.dungeonId, pending.where);
            return true;
        }
        // Compares the breakout site with each camp centre. closerThan is strict, so sites exactly
        // 64 blocks apart are allowed.
        for (Camp other : data.camps) {
            if (other.centre.closerThan(pending.where, SPACING)) {
                return true; // too close to a standing camp
            }
        }
        if (JejuHandler.onIsland(level, pending.where)) {
            return true; // no camps on the island
        }
        // Returning false keeps the entry. Its watch time is already past the threshold, so it
        // settles on the first later poll with no hunter within 20 blocks, provided the earlier
        // checks still pass.
        if (EventSupport.anyHunterNear(level, pending.where, CLEAR_OF_HUNTERS)) {
            return false; // not now: postpone the settling while hunters stand on the site
        }
        // The returned camp is not needed here.
        form(level, data, dungeon.get(), pending, gathered);
        return true;
    }

    /** A place is watched when it is entity-ticking and a hunter is within range. */
    private static boolean watched(ServerLevel level, BlockPos where) {
        // Shared by breakouts and camps, so a site whose chunk is not entity-ticking never gains
        // watch time, and its camp is never reconciled or grown.
        return level.isPositionEntityTicking(where)
                && EventSupport.anyHunterNear(level, where, WATCH_RANGE);
    }

    /**
     * Returns the escapees of one breakout found near its site. Mobs that already carry the member
     * tag are excluded, so a camp never takes another camp's members.
     */
    private static List<Mob> gatherBreak(ServerLevel level, Pending pending) {
        return level.getEntitiesOfClass(Mob.class, new AABB(pending.where).inflate(GATHER),
                m -> m.isAlive()
                        && m.getTags().contains(TAG_FLED)
                        && !m.getTags().contains(MEMBER_TAG)
                        && pending.dungeonId.equals(m.getPersistentData().getString(TAG_ESCAPEE))
                        && m.getPersistentData().getLong(TAG_ESCAPEE_AT) == pending.escapedAt);
    }

    /**
     * Turns a breakout and its gathered escapees into a camp. gathered must hold at least one mob,
     * which both callers ensure: pendingTick needs three and forceCamp at least one.
     */
    private static Camp form(ServerLevel level, CampData data, DungeonEntry dungeon,
            Pending pending, List<Mob> gathered) {
        // The centre takes the surface height at the breakout's x and z, ignoring leaves, so the
        // camp stands on the ground rather than in a canopy.
        BlockPos centre = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pending.where);
        // nextId is post-incremented, so ids start at 1 and each camp in the level gets a new one.
        // Members carry this id in their data.
        Camp camp = new Camp(data.nextId++, dungeon.id(), dungeon.rank().id(), centre,
                pending.spawnLevel, pending.escapedAt);
        // Starts the abandon clock at formation.
        camp.lastWatched = level.getGameTime();
        // The placed blocks are recorded so that cleared and dismantle can undo them.
        camp.blocks.addAll(CampLayout.build(level, centre));
        // The chief is the member with the most max health.
        Mob chief = gathered.get(0);
        // The comparison is strict, so among mobs tied on max health the earliest in the list
        // stays chief.
        for (Mob mob : gathered) {
            if (mob.getMaxHealth() > chief.getMaxHealth()) {
                chief = mob;
            }
        }
        // Every gathered mob, the chief included, is enlisted before the promotion.
        for (Mob mob : gathered) {
            enlist(camp, mob);
        }
        camp.chief = chief.getUUID();
        promoteChief(chief);
        data.camps.add(camp);
        data.setDirty();

        // The horn and smoke mark the centre for anyone in range.
        level.playSound(null, centre, ModSounds.FX_HORN.value(), SoundSource.HOSTILE, 2.0F, 0.86F);
        EventSupport.particles(level, ParticleTypes.CAMPFIRE_COSY_SMOKE,
                Vec3.atCenterOf(centre).add(0, 1, 0), 12, 0.4, 1.5, 0.01, ANNOUNCE);
        NewsFeed.escapeeCampFormed(level, dungeon.id(), dungeon.rank(), centre, camp.members.size());

        // Every hunter within 192 blocks gets the chat notice, with a heading and a whole-block
        // distance (150.7 shows as 150). Only those within 128 blocks are also counted as
        // witnesses.
        List<ServerPlayer> witnesses = new ArrayList<>();
        for (ServerPlayer hunter : EventSupport.huntersNear(level, centre, ANNOUNCE)) {
            hunter.sendSystemMessage(Component.translatable(
                    "message.slrdungeons.event.camp.formed",
                    EventSupport.dungeonName(dungeon), dungeon.rank().id(),
                    EventSupport.heading(hunter.blockPosition(), centre),
                    (int) Math.sqrt(hunter.distanceToSqr(Vec3.atCenterOf(centre)))).withStyle(ChatFormatting.RED));
            if (hunter.distanceToSqr(Vec3.atCenterOf(centre)) <= WITNESS * WITNESS) {
                witnesses.add(hunter);
            }
        }
        // Witnesses receive the event_witnessed signal tagged with EVENT_ID.
        EventSupport.emit(witnesses, "event_witnessed", EVENT_ID);
        SlrLog.debug("escapee camps: {} creature(s) of {} made camp at {} ({} block(s))",
                camp.members.size(), dungeon.id(), centre, camp.blocks.size());
        return camp;
    }

    /**
     * Writes membership on both sides: the camp's UUID set, and the mob's tag and camp id. onDeath
     * and onJoin depend on the two agreeing.
     */
    private static void enlist(Camp camp, Mob mob) {
        camp.members.add(mob.getUUID());
        mob.addTag(MEMBER_TAG);
        mob.getPersistentData().putInt(TAG_CAMP_ID, camp.id);
        mob.restrictTo(camp.centre, HOME_RADIUS);
    }

    /** The chief: tougher and harder-hitting, named and glowing so it can be found. */
    private static void promoteChief(Mob chief) {
        // The modifiers go on before the health reset below, so setHealth fills the raised
        // maximum.
        addModifier(chief.getAttribute(Attributes.MAX_HEALTH), CHIEF_HEALTH, CHIEF_HEALTH_BONUS);
        addModifier(chief.getAttribute(Attributes.ATTACK_DAMAGE), CHIEF_DAMAGE, CHIEF_DAMAGE_BONUS);
        chief.setGlowingTag(true);
        // An existing custom name is kept inside the chief's title; otherwise the mob's default
        // name is used.
        Component was = chief.getCustomName() != null
                ? chief.getCustomName().copy() : chief.getName().copy();
        chief.setCustomName(Component.translatable("event.slrdungeons.camp.chief_name", was)
                .withStyle(ChatFormatting.GOLD));
        chief.setCustomNameVisible(true);
        // Without this, the chief would keep its old health under the larger maximum.
        chief.setHealth(chief.getMaxHealth());
    }

    /**
     * Adds a permanent multiplier only when no modifier with that id is present yet. A mob without
     * the attribute, where the instance is null, is left unchanged.
     */
    private static void addModifier(@Nullable AttributeInstance attribute, ResourceLocation id,
            double amount) {
        if (attribute != null && attribute.getModifier(id) == null) {
            attribute.addPermanentModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * One poll of a standing camp. An unwatched camp may be abandoned. A watched camp has its
     * members reconciled and is checked for clearing, and new discoverers are recorded. After each
     * GROW_TICKS of allowed watching, the camp grows and may raid.
     */
    private static void campTick(ServerLevel level, CampData data, Camp camp, boolean allowed) {
        long now = level.getGameTime();
        if (!watched(level, camp.centre)) {
            // A camp nobody watches goes cold – or simply isn't loaded presently: no chunk
            // loads are forced for it.
            if (now - camp.lastWatched > ABANDON_TICKS
                    && level.isLoaded(camp.centre)
                    && !EventSupport.anyHunterNear(level, camp.centre, WATCH_RANGE)) {
                // Dismantling needs three things at once: more than two hours unwatched, the
                // centre chunk loaded, and no hunter within watch range. A camp whose chunk is
                // unloaded stays in the record until it loads again.
                dismantle(level, data, camp);
                SlrLog.debug("escapee camps: camp {} of {} let go, unwatched", camp.id, camp.dungeonId);
            }
            return;
        }
        // Any watched poll restarts the abandon clock, whatever the game rules say.
        camp.lastWatched = now;
        data.setDirty();
        // Reconciling can mark the chief down and empty the register; the next check turns that
        // into a clear.
        reconcile(level, data, camp);
        if (camp.chiefDown && camp.members.isEmpty()) {
            cleared(level, data, camp);
            return;
        }
        for (ServerPlayer hunter : EventSupport.huntersNear(level, camp.centre, DISCOVER)) {
            // At most 64 discoverers are stored. add returns false for a hunter already recorded,
            // so each hunter sends the signal once per camp.
            if (camp.discovered.size() < 64 && camp.discovered.add(hunter.getUUID())) {
                QuestSignals.emit(hunter, "place_discovered", EVENT_ID + ":" + camp.dungeonId);
                data.setDirty();
            }
        }
        if (!allowed) {
            return;
        }
        // Growth time accrues only while the camp is watched and allowed. For example, 36 such
        // polls reach 3600 ticks.
        camp.grown += POLL;
        if (camp.grown < GROW_TICKS) {
            return;
        }
        // The counter resets before the chief check, so a camp without its chief keeps restarting
        // the cycle without acting.
        camp.grown = 0L;
        data.setDirty();
        Optional<DungeonEntry> dungeon = ContentIndex.dungeon(camp.dungeonId);
        if (dungeon.isEmpty() || camp.chiefDown) {
            return; // a camp without its chief neither grows nor raids
        }
        // A camp of 9 can still gain one member and reach the cap. grow may also fail to spawn
        // anything.
        if (camp.members.size() < MEMBER_CAP) {
            grow(level, camp, dungeon.get());
        }
        // Raiding is checked after growth, so a camp that has just reached 6 members can raid in
        // the same poll. The raid rule defaults to off.
        if (camp.members.size() >= RAID_MIN
                && SlrGameRules.enabled(level, SlrGameRules.ESCAPEE_CAMP_RAIDS, false)) {
            raid(level, camp);
        }
    }

    /** Drops dead members from the register; the chief among them is noted as down. */
    private static void reconcile(ServerLevel level, CampData data, Camp camp) {
        // Only with the camp's entities loaded, so unloaded members are not taken for dead.
        if (!level.areEntitiesLoaded(ChunkPos.asLong(camp.centre))) {
            return;
        }
        // Members that getEntity no longer finds, or that are dead, are removed here. Unlike
        // onDeath, these removals credit no fighter.
        Iterator<UUID> it = camp.members.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity member = level.getEntity(id);
            if (member == null || !member.isAlive()) {
                it.remove();
                // A chief removed this way still sets chiefDown, so the camp can be cleared
                // without a death event.
                if (id.equals(camp.chief)) {
                    camp.chiefDown = true;
                }
                data.setDirty();
            }
        }
    }

    // --- Growth and raids ---------------------------------------------------

    private static void grow(ServerLevel level, Camp camp, DungeonEntry dungeon) {
        // A dungeon with no creature ids cannot grow the camp.
        if (dungeon.creatureIds().isEmpty()) {
            return;
        }
        // Picks one creature id uniformly at random from the dungeon's list.
        String creature = dungeon.creatureIds().get(
                level.getRandom().nextInt(dungeon.creatureIds().size()));
        // The callback gives the newcomer the same dungeon id and escape time as the original
        // band, then enlists it.
        Mob joined = EventSupport.spawnCreature(level, creature, camp.centre, 6.0, camp.spawnLevel,
                DungeonMobLevelAdapter.MobRole.NORMAL, mob -> {
                    mob.getPersistentData().putString(TAG_ESCAPEE, camp.dungeonId);
                    mob.getPersistentData().putLong(TAG_ESCAPEE_AT, camp.escapedAt);
                    mob.addTag(TAG_FLED);
                    enlist(camp, mob);
                });
        // A null result means nothing joined, and no smoke is shown.
        if (joined == null) {
            return;
        }
        EventSupport.particles(level, ParticleTypes.LARGE_SMOKE, joined.position().add(0, 1, 0),
                10, 0.4, 0.6, 0.02, 64.0);
    }

    /**
     * Sends up to two members other than the chief a step toward the nearest villager around
     * the camp, else toward the nearest hunter's respawn point within reach of the camp.
     */
    private static void raid(ServerLevel level, Camp camp) {
        // best serves as the distance bar for both the villager search and the respawn-point
        // search.
        BlockPos target = null;
        double best = Double.MAX_VALUE;
        // Squared distances are measured from the camp centre, so the villager nearest the camp
        // wins, not the one nearest a raider.
        for (Villager v : level.getEntitiesOfClass(Villager.class,
                new AABB(camp.centre).inflate(RAID_VILLAGE_REACH))) {
            double d = v.distanceToSqr(Vec3.atCenterOf(camp.centre));
            if (d < best) {
                best = d;
                target = v.blockPosition();
            }
        }
        // Respawn points are considered only when no villager was found. Each must be in this
        // dimension, loaded, and within 128 blocks of the centre, compared as squares against
        // 16384.
        if (target == null) {
            for (ServerPlayer hunter : SlrPlayers.in(level)) {
                BlockPos bed = hunter.getRespawnPosition();
                if (bed != null && hunter.getRespawnDimension() == level.dimension()
                        && level.isLoaded(bed)) {
                    double d = bed.distSqr(camp.centre);
                    if (d <= RAID_BASE_REACH * RAID_BASE_REACH && d < best) {
                        best = d;
                        target = bed;
                    }
                }
            }
        }
        // Without a target there is no raid this cycle.
        if (target == null) {
            return;
        }
        int sent = 0;
        // Members are visited in the set's order, which is unspecified, so which two are sent is
        // not fixed. The chief and any member not currently loaded as a mob are skipped.
        for (UUID id : camp.members) {
            if (sent >= 2 || id.equals(camp.chief)) {
                continue;
            }
            if (!(level.getEntity(id) instanceof Mob raider)) {
                continue;
            }
            Vec3 from = raider.position();
            Vec3 way = Vec3.atCenterOf(target).subtract(from);
            double length = way.length();
            // A raider within 2 blocks of the target is not sent and does not use up a slot.
            if (length < 2.0) {
                continue;
            }
            // Moves at most RAID_STEP along the straight line. At 50 blocks away the scale is
            // 20/50 = 0.4, a 20-block leg. At 10 blocks the scale is capped at 1, and the target
            // itself becomes the destination.
            Vec3 step = from.add(way.scale(Math.min(1.0, RAID_STEP / length)));
            // The flag persists, so onJoin will not leash the raider again after a reload.
            raider.getPersistentData().putBoolean(TAG_RAIDER, true);
            raider.clearRestriction(); // the camp's leash must not hold the raider back
            raider.getNavigation().moveTo(step.x, step.y, step.z, 1.0);
            sent++;
        }
        // The warning goes once per camp to hunters within 128 blocks of the target. Nothing here
        // resets raidAnnounced, so later raids go unannounced.
        if (sent > 0 && !camp.raidAnnounced) {
            camp.raidAnnounced = true;
            for (ServerPlayer hunter : EventSupport.huntersNear(level, target, RAID_BASE_REACH)) {
                hunter.sendSystemMessage(Component.translatable("message.slrdungeons.event.camp.raid",
                        Component.translatable("dungeon.slrdungeons." + camp.dungeonId))
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    // --- Falls --------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Subscribed at lowest priority, so it runs after the other listeners of the death event.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        // Escapees not yet in a camp carry only the fled tag; camp members carry the member tag.
        boolean member = mob.getTags().contains(MEMBER_TAG);
        if (!member && !mob.getTags().contains(TAG_FLED)) {
            return;
        }
        // The credited hunter, or null. A kill with no credited hunter neither breaks up a
        // breakout nor counts as fighting the camp.
        ServerPlayer hunter = SlrKills.credit(event);
        CampData data = CampData.get(level);
        if (!member) {
            // An escapee hunted down before it could make camp: that gate's breakout is broken
            // up – no camp will settle around it.
            if (hunter == null) {
                return;
            }
            // The dead escapee's stamp picks out its breakout. Every matching unhunted entry is
            // marked, and pendingTick drops it on its next poll.
            String dungeonId = mob.getPersistentData().getString(TAG_ESCAPEE);
            long escapedAt = mob.getPersistentData().getLong(TAG_ESCAPEE_AT);
            for (Pending pending : data.pending) {
                if (!pending.hunted && pending.escapedAt == escapedAt
                        && pending.dungeonId.equals(dungeonId)) {
                    pending.hunted = true;
                    data.setDirty();
                }
            }
            return;
        }
        // getInt returns 0 for a missing key, and camp ids start at 1, so a mob without a camp id
        // matches no camp.
        Camp camp = data.camp(mob.getPersistentData().getInt(TAG_CAMP_ID));
        if (camp == null) {
            return;
        }
        // Removing the member here lets the clear happen at once, without waiting for a watched
        // poll.
        camp.members.remove(mob.getUUID());
        // Up to 32 distinct fighters are kept; adding the same hunter again changes nothing.
        if (hunter != null && camp.fighters.size() < 32) {
            camp.fighters.add(hunter.getUUID());
        }
        // The chief-down message fires once and reports how many members are still standing.
        if (mob.getUUID().equals(camp.chief) && !camp.chiefDown) {
            camp.chiefDown = true;
            for (ServerPlayer near : EventSupport.huntersNear(level, mob.blockPosition(), 64.0)) {
                near.sendSystemMessage(Component.translatable(
                        "message.slrdungeons.event.camp.chief_down", camp.members.size())
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        data.setDirty();
        // The clear happens on whichever comes last: the chief going down or the register
        // emptying.
        if (camp.chiefDown && camp.members.isEmpty()) {
            cleared(level, data, camp);
        }
    }

    /**
     * Re-restrains camp members as they enter a level, so members of a saved camp are bound to
     * its ground again when they reload; raiders stay unbound. A mob carrying the member tag
     * that its camp does not list is untagged and let go.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins and mobs without the member tag return early.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)
                || !mob.getTags().contains(MEMBER_TAG)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // A mob whose camp is gone, or no longer lists it, loses the tag and its leash.
        Camp camp = CampData.get(level).camp(mob.getPersistentData().getInt(TAG_CAMP_ID));
        if (camp == null || !camp.members.contains(mob.getUUID())) {
            mob.removeTag(MEMBER_TAG);
            mob.clearRestriction();
            return;
        }
        // Raiders keep their freedom; every other member is leashed to the centre again.
        if (!mob.getPersistentData().getBoolean(TAG_RAIDER)) {
            mob.restrictTo(camp.centre, HOME_RADIUS);
        }
    }

    /** The last blow of the camp is struck: spoils out, camp down. */
    private static void cleared(ServerLevel level, CampData data, Camp camp) {
        // Returning here leaves the camp in the record. The next poll that finds the camp watched,
        // and so its centre ticking, reaches this method again.
        if (!level.isLoaded(camp.centre)) {
            return; // we may undo only what we can see
        }
        // Blocks are undone and the camp removed before any reward, so one camp is cleared only
        // once.
        CampLayout.undo(level, camp.blocks);
        data.camps.remove(camp);
        data.setDirty();
        // Only a camp with at least one credited hunter kill pays out.
        if (camp.fighters.isEmpty()) {
            // The camp is gone but no one bloodied it here: nothing to claim, nothing
            // credited.
            SlrLog.debug("escapee camps: camp {} of {} emptied without a fight, no reward",
                    camp.id, camp.dungeonId);
            return;
        }

        // The rank is rebuilt from its saved id string.
        DungeonRank rank = EventSupport.rank(camp.rank);
        List<ItemStack> extras = new ArrayList<>();
        // The extras are one gate essence, 2 to 4 crystals of the camp's rank (nextInt(3) gives 0
        // to 2), and chances of 30, 20 and 10 percent for three more items. Empty stacks are
        // skipped.
        ItemStack essence = EventSupport.stack("gate_essence", 1);
        if (!essence.isEmpty()) {
            extras.add(essence);
        }
        ItemStack crystals = EventSupport.crystals(rank, 2 + level.getRandom().nextInt(3));
        if (!crystals.isEmpty()) {
            extras.add(crystals);
        }
        EventSupport.maybeAdd(extras, level.getRandom(), 0.3, "map_fragment", 1);
        EventSupport.maybeAdd(extras, level.getRandom(), 0.2, "mana_draught", 1);
        EventSupport.maybeAdd(extras, level.getRandom(), 0.1, "return_scroll", 1);
        // The chest goes at the camp centre, filled from CHEST_TABLE plus the extras.
        EventSupport.placeChest(level, camp.centre, CHEST_TABLE, extras);

        // Winners are fighters who are still online, in this level and within 160 blocks of the
        // centre. A fighter who has left gets no win signal, though the chest remains.
        Set<ServerPlayer> winners = new HashSet<>();
        for (UUID id : camp.fighters) {
            ServerPlayer fighter = level.getServer().getPlayerList().getPlayer(id);
            if (fighter != null && fighter.level() == level
                    && fighter.distanceToSqr(Vec3.atCenterOf(camp.centre)) <= 160.0 * 160.0) {
                winners.add(fighter);
            }
        }
        EventSupport.emit(winners, "event_won", EVENT_ID);
        level.playSound(null, camp.centre, ModSounds.FX_SUCCESS.get(), SoundSource.PLAYERS, 1.5F, 1.0F);
        // Every hunter within 128 blocks gets the notice, whether they fought or not.
        for (ServerPlayer hunter : EventSupport.huntersNear(level, camp.centre, 128.0)) {
            hunter.sendSystemMessage(Component.translatable("message.slrdungeons.event.camp.cleared",
                    Component.translatable("dungeon.slrdungeons." + camp.dungeonId))
                    .withStyle(ChatFormatting.GREEN));
        }
        NewsFeed.escapeeCampCleared(level, camp.dungeonId, rank, camp.centre);
        SlrLog.debug("escapee camps: camp {} of {} cleared by {} hunter(s)",
                camp.id, camp.dungeonId, winners.size());
    }

    /** Takes a camp down without a verdict – its blocks undone, its members discarded. */
    private static void dismantle(ServerLevel level, CampData data, Camp camp) {
        // Only members currently loaded are discarded. The others keep their tag until onJoin
        // finds their camp gone and releases them.
        CampLayout.undo(level, camp.blocks);
        for (UUID id : camp.members) {
            Entity member = level.getEntity(id);
            if (member != null) {
                member.discard();
            }
        }
        data.camps.remove(camp);
        data.setDirty();
    }

    // --- Dev commands ---------------------------------------------------------

    /**
     * Forces a camp <i>now</i>, without the watching: up to four creatures of a dungeon picked
     * for the hunter are released on open ground near them and made camp at once.
     */
    public static Component forceCamp(ServerPlayer hunter) {
        // Checks only that the level is not a dungeon and that camps are enabled. The breaks rule,
        // the camp cap, spacing, the island check and the watching are all skipped.
        ServerLevel level = hunter.serverLevel();
        if (SlrWorlds.inADungeon(level)) {
            return Component.translatable("message.slrdungeons.dev.event.camp.in_dungeon");
        }
        if (!SlrGameRules.enabled(level, SlrGameRules.ESCAPEE_CAMPS, true)) {
            return Component.translatable("message.slrdungeons.dev.event.camp.off");
        }
        // The dungeon comes from Invasions.pickDungeon for this one hunter; null means nothing is
        // on offer.
        DungeonEntry dungeon = Invasions.pickDungeon(level, List.of(hunter));
        if (dungeon == null) {
            return Component.translatable("message.slrdungeons.dev.event.nothing_to_offer");
        }
        // If no open ground is found, the command stops before anything spawns.
        BlockPos site = EventSupport.openGround(level, hunter.blockPosition(), 24, 40, 24);
        if (site == null) {
            return Component.translatable("message.slrdungeons.dev.event.no_ground");
        }
        // The current game time becomes the escape stamp shared by every released mob.
        long escapedAt = level.getGameTime();
        // Clamps the hunter's level into the dungeon's range. With a range of 10 to 30, level 45
        // gives 30 and level 5 gives 10.
        int spawnLevel = Math.max(dungeon.minLevel(),
                Math.min(dungeon.maxLevel(), GateSeeding.hunterLevel(hunter)));
        List<Mob> released = new ArrayList<>();
        // Four spawn attempts. A failed spawn is simply skipped, and an empty creature list makes
        // none.
        for (int i = 0; i < 4 && !dungeon.creatureIds().isEmpty(); i++) {
            String creature = dungeon.creatureIds().get(
                    level.getRandom().nextInt(dungeon.creatureIds().size()));
            Mob mob = EventSupport.spawnCreature(level, creature, site, 4.0, spawnLevel,
                    DungeonMobLevelAdapter.MobRole.NORMAL, made -> {
                        made.getPersistentData().putString(TAG_ESCAPEE, dungeon.id());
                        made.getPersistentData().putLong(TAG_ESCAPEE_AT, escapedAt);
                        made.addTag(TAG_FLED);
                    });
            if (mob != null) {
                released.add(mob);
            }
        }
        if (released.isEmpty()) {
            return Component.translatable("message.slrdungeons.dev.event.no_ground");
        }
        CampData data = CampData.get(level);
        // The Pending only carries the site and stamp into form; it is never added to the
        // remembered list.
        Camp camp = form(level, data, dungeon, new Pending(dungeon.id(), site, spawnLevel, escapedAt),
                released);
        return Component.translatable("message.slrdungeons.dev.event.camp.made",
                Component.translatable("dungeon.slrdungeons." + dungeon.id()), dungeon.rank().id(),
                camp.centre.getX(), camp.centre.getY(), camp.centre.getZ(), camp.members.size(),
                camp.blocks.size());
    }

    /**
     * Routs the nearest camp within 128 blocks: undone and let go, no verdict – the
     * cleared-reward path is reserved for a real fight.
     */
    public static Component dismantleNearest(ServerPlayer hunter) {
        ServerLevel level = hunter.serverLevel();
        CampData data = CampData.get(level);
        Camp nearest = null;
        // Starting at 128 squared means only camps within 128 blocks qualify. Because of the <=, a
        // camp at exactly 128 counts, and on a tie the later camp in the list wins.
        double best = 128.0 * 128.0;
        for (Camp camp : data.camps) {
            double d = hunter.distanceToSqr(Vec3.atCenterOf(camp.centre));
            if (d <= best) {
                best = d;
                nearest = camp;
            }
        }
        if (nearest == null) {
            return Component.translatable("message.slrdungeons.dev.event.camp.none");
        }
        dismantle(level, data, nearest);
        return Component.translatable("message.slrdungeons.dev.event.camp.dismantled",
                nearest.centre.getX(), nearest.centre.getY(), nearest.centre.getZ());
    }

    /** [camps standing, breakouts still remembered] — for the dev report. */
    public static int[] counts(ServerLevel level) {
        // Reads the hunter's current level record only.
        CampData data = CampData.get(level);
        return new int[] {data.camps.size(), data.pending.size()};
    }

    // --- Persistent state ----------------------------------------------------

    /** A remembered breakout not yet made camp. */
    static final class Pending {
        /**
         * A breakout is identified by dungeonId together with escapedAt; where is the site used
         * for gathering, spacing and watching.
         */
        final String dungeonId;
        final BlockPos where;
        final int spawnLevel;
        final long escapedAt;
        /**
         * Ticks watched so far, in POLL steps; saved with the entry.
         */
        long watched;
        /** A member of this breakout was slain by a hunter before it could make camp. */
        boolean hunted;

        Pending(String dungeonId, BlockPos where, int spawnLevel, long escapedAt) {
            this.dungeonId = dungeonId;
            this.where = where;
            this.spawnLevel = spawnLevel;
            this.escapedAt = escapedAt;
        }
    }

    /**
     * Saved state of one standing camp. members, fighters and discovered are UUID sets, so
     * repeated ids collapse.
     */
    static final class Camp {
        final int id;
        final String dungeonId;
        /**
         * The rank's id string, turned back into a rank when the camp is cleared.
         */
        final String rank;
        final BlockPos centre;
        final int spawnLevel;
        final long escapedAt;
        /**
         * Game time of the last watched poll, measured against ABANDON_TICKS.
         */
        long lastWatched;
        /**
         * Allowed watch ticks since the last growth cycle.
         */
        long grown;
        /**
         * form sets it. It stays null only for a loaded camp saved without a chief key.
         */
        @Nullable
        UUID chief;
        /**
         * Set once, by reconcile or onDeath; nothing shown resets it.
         */
        boolean chiefDown;
        boolean raidAnnounced;
        final Set<UUID> members = new HashSet<>();
        final Set<UUID> fighters = new HashSet<>();
        final Set<UUID> discovered = new HashSet<>();
        /**
         * Blocks placed by CampLayout.build, kept so they can be undone.
         */
        final List<CampLayout.Placed> blocks = new ArrayList<>();

        Camp(int id, String dungeonId, String rank, BlockPos centre, int spawnLevel, long escapedAt) {
            this.id = id;
            this.dungeonId = dungeonId;
            this.rank = rank;
            this.centre = centre;
            this.spawnLevel = spawnLevel;
            this.escapedAt = escapedAt;
        }
    }

    /**
     * One instance per level, held in that level's data storage under NAME. pending keeps arrival
     * order, oldest first.
     */
    static final class CampData extends SavedData {

        private static final String NAME = "slrdungeons_escapee_camps";

        final List<Pending> pending = new ArrayList<>();
        final List<Camp> camps = new ArrayList<>();
        int nextId = 1;

        /**
         * Returns the stored record, loading it or creating an empty one on first use.
         */
        static CampData get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(CampData::new, CampData::load), NAME);
        }

        /**
         * Linear search by id. Returns null for unknown ids, including 0.
         */
        @Nullable
        Camp camp(int id) {
            for (Camp camp : camps) {
                if (camp.id == id) {
                    return camp;
                }
            }
            return null;
        }

        private static CampData load(CompoundTag tag, HolderLookup.Provider registries) {
            CampData data = new CampData();
            // A record without next_id reads 0, which is raised to 1.
            data.nextId = Math.max(1, tag.getInt("next_id"));
            // getList returns an empty list when the key is missing or holds another element type,
            // so a partial record loads as empty lists.
            ListTag pendingList = tag.getList("pending", Tag.TAG_COMPOUND);
            for (int i = 0; i < pendingList.size(); i++) {
                CompoundTag entry = pendingList.getCompound(i);
                Pending pending = new Pending(entry.getString("dungeon"),
                        BlockPos.of(entry.getLong("where")), entry.getInt("level"),
                        entry.getLong("escaped_at"));
                pending.watched = entry.getLong("watched");
                pending.hunted = entry.getBoolean("hunted");
                data.pending.add(pending);
            }
            ListTag campList = tag.getList("camps", Tag.TAG_COMPOUND);
            for (int i = 0; i < campList.size(); i++) {
                CompoundTag entry = campList.getCompound(i);
                Camp camp = new Camp(entry.getInt("id"), entry.getString("dungeon"),
                        entry.getString("rank"), BlockPos.of(entry.getLong("centre")),
                        entry.getInt("level"), entry.getLong("escaped_at"));
                camp.lastWatched = entry.getLong("last_watched");
                camp.grown = entry.getLong("grown");
                if (entry.hasUUID("chief")) {
                    camp.chief = entry.getUUID("chief");
                }
                camp.chiefDown = entry.getBoolean("chief_down");
                camp.raidAnnounced = entry.getBoolean("raid_announced");
                // UUIDs are read back as int-array tags, the form writeUuids produces.
                readUuids(entry.getList("members", Tag.TAG_INT_ARRAY), camp.members);
                readUuids(entry.getList("fighters", Tag.TAG_INT_ARRAY), camp.fighters);
                readUuids(entry.getList("discovered", Tag.TAG_INT_ARRAY), camp.discovered);
                // Saved blocks are resolved through the block registry lookup.
                camp.blocks.addAll(CampLayout.load(entry.getList("blocks", Tag.TAG_COMPOUND),
                        registries.lookupOrThrow(Registries.BLOCK)));
                data.camps.add(camp);
            }
            return data;
        }

        /**
         * Mirrors load key for key. Positions are packed into longs with BlockPos.asLong.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("next_id", nextId);
            ListTag pendingList = new ListTag();
            for (Pending pending : this.pending) {
                CompoundTag entry = new CompoundTag();
                entry.putString("dungeon", pending.dungeonId);
                entry.putLong("where", pending.where.asLong());
                entry.putInt("level", pending.spawnLevel);
                entry.putLong("escaped_at", pending.escapedAt);
                entry.putLong("watched", pending.watched);
                entry.putBoolean("hunted", pending.hunted);
                pendingList.add(entry);
            }
            tag.put("pending", pendingList);
            ListTag campList = new ListTag();
            for (Camp camp : camps) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("id", camp.id);
                entry.putString("dungeon", camp.dungeonId);
                entry.putString("rank", camp.rank);
                entry.putLong("centre", camp.centre.asLong());
                entry.putInt("level", camp.spawnLevel);
                entry.putLong("escaped_at", camp.escapedAt);
                entry.putLong("last_watched", camp.lastWatched);
                entry.putLong("grown", camp.grown);
                // The chief key is left out when null, and load then leaves chief null.
                if (camp.chief != null) {
                    entry.putUUID("chief", camp.chief);
                }
                entry.putBoolean("chief_down", camp.chiefDown);
                entry.putBoolean("raid_announced", camp.raidAnnounced);
                entry.put("members", writeUuids(camp.members));
                entry.put("fighters", writeUuids(camp.fighters));
                entry.put("discovered", writeUuids(camp.discovered));
                entry.put("blocks", CampLayout.save(camp.blocks));
                campList.add(entry);
            }
            tag.put("camps", campList);
            return tag;
        }

        /**
         * Adds each int-array entry to the set as a UUID; repeated ids collapse.
         */
        private static void readUuids(ListTag list, Set<UUID> into) {
            for (int i = 0; i < list.size(); i++) {
                into.add(NbtUtils.loadUUID(list.get(i)));
            }
        }

        /**
         * Writes each UUID as an int-array tag, in the set's iteration order.
         */
        private static ListTag writeUuids(Set<UUID> ids) {
            ListTag list = new ListTag();
            for (UUID id : ids) {
                list.add(NbtUtils.createUUID(id));
            }
            return list;
        }
    }
}
