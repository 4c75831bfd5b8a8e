package fr.jallanor.slrdungeons.dungeon;

import com.mojang.math.Transformation;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrProfiler;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The altars raised round a divine god boss, and what it costs to break them.
 * <p>
 * While any altar stands, the altars are what players strike; each one takes a number of hits
 * before it breaks. When the last one falls, the god can be wounded for a while, after which
 * a fresh set is raised. The altars are taken down when the god dies or is no longer divine.
 */
public final class DivineAltars {

    /** The tag on an altar entity, naming the god it belongs to. */
    public static final String ALTAR_TAG = "slrdungeons_divine_altar";
    /** The boss tag holding the game time until which it can be wounded. */
    public static final String OPEN_UNTIL_TAG = "slrdungeons_divine_open_until";
    /** Where this god's altars are, on the boss, as a compound with a list. */
    public static final String RECORD_TAG = "slrdungeons_divine_altars";
    /** How many altars a god raises round itself. */
    public static final int ALTARS = 4;

    /** One spot on each diagonal, seven blocks out from the boss. */
    private static final int[][] OFFSETS = {{7, 7}, {-7, 7}, {7, -7}, {-7, -7}};

    /** Look this far round a diagonal spot first. */
    private static final int SEARCH_SIDEWAYS = 3;
    /**
     * The search also goes this many blocks up and down.
     */
    private static final int SEARCH_VERTICAL = 4;
    /** Past the diagonal, the fallback ring round the boss starts this many blocks out. */
    private static final int FALLBACK_NEAREST = 2;
    /** How far out from the boss the fallback ring reaches. */
    private static final int FALLBACK_FARTHEST = 4;
    /**
     * The fallback search goes this many blocks up and down.
     */
    private static final int FALLBACK_VERTICAL = 3;
    /** How far apart the altars have to stand. */
    private static final double ALTAR_SPACING = 2.0;

    /** How close a player has to be to an altar for a strike on it to count. */
    private static final double HIT_REACH = 6.0;
    /** Players within this many blocks of the god are told about its altars. */
    private static final double TELL_RANGE = 64.0;

    /** How far round the boss stray altar pieces are looked for. */
    private static final double SWEEP_RANGE = 32.0;

    /** Hits are polled this often, in ticks. */
    private static final int HIT_POLL_TICKS = 2;
    /** The beams and the upkeep run this often; both notice something that changes slowly. */
    private static final int BEAM_POLL_TICKS = 20;
    /**
     * How often, in ticks, upkeep runs on a boss and on each altar piece.
     */
    private static final int UPKEEP_POLL_TICKS = 20;
    /** At most this many motes per beam. */
    private static final int BEAM_PARTICLES = 24;
    /** Roughly one mote per this many blocks of beam. */
    private static final double BEAM_SPACING = 0.6;

    private static final float DISPLAY_SCALE = 0.9F;
    private static final float INTERACTION_WIDTH = 1.3F;
    private static final float INTERACTION_HEIGHT = 2.2F;
    private static final int GLOW_COLOUR = 0xFFE9A8;

    /**
     * These are the keys inside the record and inside each altar's entry.
     */
    private static final String DIMENSION = "dim";
    private static final String LIST = "altars";
    private static final String DISPLAY = "display";
    private static final String INTERACTION = "interaction";
    private static final String HITS = "hits";
    /** The last hit this altar counted, by when it was made and who made it. Both have to come from the same strike. */
    private static final String SEEN_AT = "seen_at";
    private static final String SEEN_BY = "seen_by";

    /**
     * {@link Interaction}'s attack field, resolved once by reflection.
     * <p>
     * When it cannot be resolved, the hit is read off the saved tag instead. That is slower
     * than the field, but it is the same information, so the altars still break; the log
     * says so once.
     */
    @Nullable
    private static final Field ATTACK;
    @Nullable
    private static final Method ATTACK_PLAYER;
    @Nullable
    private static final Method ATTACK_TIMESTAMP;

    static {
        Field field = null;
        Method player = null;
        Method timestamp = null;
        try {
            field = Interaction.class.getDeclaredField("attack");
            field.setAccessible(true);
            player = field.getType().getDeclaredMethod("player");
            player.setAccessible(true);
            timestamp = field.getType().getDeclaredMethod("timestamp");
            timestamp.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException unreachable) {
            // The saved tag still has the hit, so fall back to reading that.
            field = null;
            player = null;
            timestamp = null;
            SlrLog.warn("divine altars: Interaction.attack cannot be read directly ({}); altar hits are read"
                    + " off the saved tag instead, which is slower but sees the same hits", unreachable.toString());
        }
        ATTACK = field;
        ATTACK_PLAYER = player;
        ATTACK_TIMESTAMP = timestamp;
    }

    /** What an interaction remembers of its last hit. */
    public record Attack(UUID player, long timestamp) {
    }

    private DivineAltars() {
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // Every entity tick passes through here. Bosses run the altar logic, and displays and
        // interactions are checked as possible stray pieces.
        if (entity instanceof DungeonMobEntity creature) {
            tickBoss(creature);
        } else if (entity instanceof Interaction || entity instanceof Display.BlockDisplay) {
            tickPiece(entity);
        }
    }

    /** A god that dies takes its altars with it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Only a god that still has a record is handled, and never on the client.
        if (event.getEntity() instanceof DungeonMobEntity creature && !creature.level().isClientSide()
                && creature.getPersistentData().contains(RECORD_TAG, Tag.TAG_COMPOUND)) {
            retire(creature);
            SlrLog.debug("divine altars: {} died, its altars fall with it", creature.definition().id());
        }
    }

    /** A strike on an altar's interaction, counted the moment it is made. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getTarget() instanceof Interaction touch) || !(touch.level() instanceof ServerLevel level)) {
            return;
        }
        // An interaction without an owner tag is not an altar, and the strike is ignored.
        String owner = touch.getPersistentData().getString(ALTAR_TAG);
        if (owner.isEmpty()) {
            return;
        }
        UUID ownerId;
        try {
            ownerId = UUID.fromString(owner);
        } catch (IllegalArgumentException malformed) {
            return;
        }
        // If the god is unloaded or dead, the strike is not counted.
        if (!(level.getEntity(ownerId) instanceof DungeonMobEntity boss) || !boss.isAlive()) {
            return;
        }
        ListTag altars = altars(boss);
        int index = indexOf(altars, touch.getUUID());
        if (index < 0) {
            return;
        }
        // Marked as seen, so the poll does not count the same strike again.
        Player player = event.getEntity();
        // The compound is edited in place inside the boss's record. The marks and the hit count
        // are kept there, not on the interaction.
        CompoundTag altar = altars.getCompound(index);
        altar.putLong(SEEN_AT, level.getGameTime());
        altar.putUUID(SEEN_BY, player.getUUID());
        // This may break the altar and, if it was the last one, open the window.
        if (countsFrom(level, player, touch)) {
            countHit(boss, level, altars, index);
        }
    }

    private static void tickBoss(DungeonMobEntity creature) {
        if (!(creature.level() instanceof ServerLevel level) || !creature.isAlive()) {
            return;
        }
        CompoundTag data = creature.getPersistentData();
        // Whether a record exists is read before the divinity check, so a god that stopped being
        // divine is still retired.
        boolean recorded = data.contains(RECORD_TAG, Tag.TAG_COMPOUND);
        // Only a god boss raises altars; one that already has a record is still looked at,
        // so its altars can be taken down once it stops being divine.
        if (!recorded && (creature.tier() != MobTier.BOSS || creature.dungeonRank() != DungeonRank.GOD)) {
            return;
        }
        // The upkeep and beam polls run inside this gate, so they are only tried on hit-poll
        // ticks.
        if (!SlrPoll.due(creature, HIT_POLL_TICKS)) {
            return;
        }
        long timer = SlrProfiler.start();
        try {
            if (!GodDominion.isDivine(creature)) {
                if (recorded) {
                    retire(creature);
                    SlrLog.debug("divine altars: {} is no longer divine, its altars are gone", creature.definition().id());
                }
                return;
            }
            if (SlrPoll.due(creature, UPKEEP_POLL_TICKS)) {
                upkeep(creature, level);
            }
            // The record is read again rather than trusting recorded, because the upkeep just
            // above may have raised the first set this tick. A new god with no record yet waits
            // here until its upkeep comes due.
            if (!data.contains(RECORD_TAG, Tag.TAG_COMPOUND)) {
                return;
            }
            pollHits(creature);
            if (SlrPoll.due(creature, BEAM_POLL_TICKS)) {
                beams(creature, level);
            }
        } finally {
            SlrProfiler.stop("divine_altars", timer);
        }
    }

    /** One of ours, by its entity tag or, failing that, by its persistent data. */
    private static boolean altarPiece(Entity piece) {
        if (piece.getTags().contains(ALTAR_TAG)) {
            return true;
        }
        // A piece whose entity tag was lost is still known by its persistent data; the tag is put back.
        if (SlrWorlds.inADungeon(piece.level()) && piece.getPersistentData().contains(ALTAR_TAG, Tag.TAG_STRING)) {
            piece.addTag(ALTAR_TAG);
            return true;
        }
        return false;
    }

    private static void tickPiece(Entity piece) {
        // An altar piece whose god is gone, or which its god no longer lists, is cleared.
        if (!(piece.level() instanceof ServerLevel level) || !SlrPoll.due(piece, UPKEEP_POLL_TICKS) || !altarPiece(piece)) {
            return;
        }
        CompoundTag data = piece.getPersistentData();
        // No owner recorded: nothing here to check it against.
        if (!data.contains(ALTAR_TAG, Tag.TAG_STRING)) {
            return;
        }
        UUID owner;
        try {
            owner = UUID.fromString(data.getString(ALTAR_TAG));
        } catch (IllegalArgumentException malformed) {
            piece.discard();
            return;
        }
        // Still its god's, and on its list.
        if (level.getEntity(owner) instanceof DungeonMobEntity boss && boss.isAlive() && lists(boss, piece.getUUID())) {
            return;
        }
        piece.discard();
        SlrLog.debug("divine altars: an altar piece at {} lost its god and was cleared", piece.blockPosition());
    }

    /**
     * Raise the altars when there is no record, raise a fresh set in a new dimension or once the
     * window has closed, and replace any altar whose pieces are gone.
     * <p>
     * An altar whose chunk has its entities unloaded is neither looked up nor replaced.
     */
    private static void upkeep(DungeonMobEntity boss, ServerLevel level) {
        CompoundTag data = boss.getPersistentData();
        if (!data.contains(RECORD_TAG, Tag.TAG_COMPOUND)) {
            // No record yet: raise a fresh set.
            int made = spawnSet(boss, level);
            SlrLog.debug("divine altars: {} raised {} altars", boss.definition().id(), made);
            return;
        }
        CompoundTag record = data.getCompound(RECORD_TAG);
        // The old pieces in the other dimension are not touched here. Their own tickPiece no
        // longer finds this god in their level and discards them.
        if (!dimensionOf(level).equals(record.getString(DIMENSION))) {
            // Raised in another dimension: drop the record and raise a new set here.
            data.remove(RECORD_TAG);
            spawnSet(boss, level);
            return;
        }
        ListTag altars = record.getList(LIST, Tag.TAG_COMPOUND);
        // An empty list means the window is open or has just closed. Only a closed one brings the
        // altars back.
        if (altars.isEmpty()) {
            if (!isOpen(boss)) {
                restore(boss);
            }
            return;
        }
        for (int i = 0; i < altars.size(); i++) {
            CompoundTag altar = altars.getCompound(i);
            Vec3 at = anchor(altar);
            // Only what is loaded can be looked up.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(BlockPos.containing(at)))) {
                continue;
            }
            // piece() finds only loaded entities, so without the loaded check above an altar in an
            // unloaded chunk would read as lost and a duplicate would be raised over it.
            Entity look = piece(level, altar, DISPLAY);
            Entity touch = piece(level, altar, INTERACTION);
            if (look == null || touch == null) {
                // A half set is no set: take the survivor down too and raise the altar again.
                if (look != null) {
                    look.discard();
                }
                if (touch != null) {
                    touch.discard();
                }
                CompoundTag fresh = spawnAltar(level, boss, at);
                // If the altar cannot be raised again, the old entry stays with nothing behind it.
                // The next upkeep tries again.
                if (fresh != null) {
                    // Hits already landed carry over.
                    fresh.putInt(HITS, altar.getInt(HITS));
                    altars.set(i, fresh);
                    SlrLog.debug("divine altars: {} replaced a lost altar at {}", boss.definition().id(),
                            BlockPos.containing(at));
                }
            }
        }
    }

    /** Count any new hits on the altars' interactions; returns how many were counted. */
    public static int pollHits(DungeonMobEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) {
            return 0;
        }
        ListTag altars = altars(boss);
        if (altars == null) {
            return 0;
        }
        int counted = 0;
        // Backwards: a hit that finishes one removes it, and whatever is after shifts down.
        for (int i = altars.size() - 1; i >= 0; i--) {
            CompoundTag altar = altars.getCompound(i);
            if (!(piece(level, altar, INTERACTION) instanceof Interaction touch)) {
                continue;
            }
            Attack attack = lastAttack(touch);
            if (attack == null || alreadySeen(altar, attack)) {
                continue;
            }
            // Marked before anything else, so a strike that cannot count once is not tried again.
            altar.putLong(SEEN_AT, attack.timestamp());
            altar.putUUID(SEEN_BY, attack.player());

            if (countsFrom(level, level.getPlayerByUUID(attack.player()), touch)) {
                counted++;
                countHit(boss, level, altars, i);
            }
        }
        return counted;
    }

    /**
     * Whether a strike by this player counts: a server player in this level, not a spectator,
     * and within reach of the altar.
     */
    private static boolean countsFrom(ServerLevel level, @Nullable Player player, Entity touch) {
        // The reach is squared, so it is 36 against squared distances. A player who has logged off
        // comes in as null and does not count.
        return player instanceof ServerPlayer hunter && !hunter.isSpectator() && hunter.level() == level
                && hunter.distanceToSqr(touch) <= HIT_REACH * HIT_REACH;
    }

    /** One strike, straight to the hit counter, without swinging at the altar. */
    public static boolean strike(DungeonMobEntity boss, int index) {
        if (!(boss.level() instanceof ServerLevel level)) {
            return false;
        }
        ListTag altars = altars(boss);
        // This skips the reach check and does not write any seen marks.
        return altars != null && index >= 0 && index < altars.size() && countHit(boss, level, altars, index);
    }

    /** The last attack an interaction remembers, or {@code null} if nobody has hit it. */
    @Nullable
    public static Attack lastAttack(Interaction interaction) {
        // All three have to be present; otherwise the saved tag is read.
        if (ATTACK != null && ATTACK_PLAYER != null && ATTACK_TIMESTAMP != null) {
            try {
                Object attack = ATTACK.get(interaction);
                return attack == null ? null
                        : new Attack((UUID) ATTACK_PLAYER.invoke(attack), (Long) ATTACK_TIMESTAMP.invoke(attack));
            } catch (ReflectiveOperationException | RuntimeException unreadable) {
                // Fall through rather than miss the hit.
            }
        }
        return lastAttackFromTag(interaction);
    }

    @Nullable
    private static Attack lastAttackFromTag(Interaction interaction) {
        // This saves the whole entity on every poll of every altar.
        CompoundTag saved = interaction.saveWithoutId(new CompoundTag());
        if (!saved.contains("attack", Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag attack = saved.getCompound("attack");
        if (!attack.hasUUID("player")) {
            return null;
        }
        // A missing timestamp reads as 0.
        return new Attack(attack.getUUID("player"), attack.getLong("timestamp"));
    }

    private static boolean alreadySeen(CompoundTag altar, Attack attack) {
        // A strike counts as seen only when both the time and the player match the marks.
        return altar.hasUUID(SEEN_BY) && altar.getLong(SEEN_AT) == attack.timestamp()
                && altar.getUUID(SEEN_BY).equals(attack.player());
    }

    /** Count one, and tell of it; breaks the altar and returns {@code true} if that was the last of it. */
    private static boolean countHit(DungeonMobEntity boss, ServerLevel level, ListTag altars, int index) {
        CompoundTag altar = altars.getCompound(index);
        // The check below is "less than", so if the game rule is lowered under the hits already
        // landed, the next hit breaks the altar.
        int hits = altar.getInt(HITS) + 1;
        int needed = hitsNeeded(level);
        Vec3 at = anchor(altar);
        if (hits < needed) {
            altar.putInt(HITS, hits);
            level.sendParticles(ParticleTypes.ENCHANT, at.x, at.y + 1, at.z, 10, 0.4, 0.5, 0.4, 0.3);
            // It pitches up as it goes, so the player hears their own hits land.
            level.playSound(null, at.x, at.y + 1, at.z, ModSounds.FX_CHIME.get(), SoundSource.HOSTILE, 1.0F,
                    0.8F + 0.5F * hits / needed);
            return false;
        }
        breakAltar(boss, level, altars, index);
        return true;
    }

    private static void breakAltar(DungeonMobEntity boss, ServerLevel level, ListTag altars, int index) {
        CompoundTag altar = altars.getCompound(index);
        Vec3 at = anchor(altar);
        discardPieces(level, altar);
        // A short shower where the altar stood.
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 1, at.z, 30, 0.4, 0.6, 0.4, 0.12);
        level.sendParticles(ParticleTypes.ENCHANT, at.x, at.y + 1, at.z, 40, 0.6, 0.8, 0.6, 0.8);
        level.playSound(null, at.x, at.y + 1, at.z, ModSounds.FX_SHATTER.get(), SoundSource.HOSTILE, 1.5F, 0.8F);
        level.playSound(null, at.x, at.y + 1, at.z, ModSounds.FX_CHIME.get(), SoundSource.HOSTILE, 1.0F, 0.82F);
        // The pieces are discarded and the anchor is read before the entry is removed. Later
        // entries shift down one index.
        altars.remove(index);

        int left = altars.size();
        SlrLog.debug("divine altars: an altar of {} broke, {} left", boss.definition().id(), left);
        if (left > 0) {
            tell(boss, level, Component.translatable("message.slrdungeons.god.altar_broken", left)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            // openWindow clears this list and puts a new empty record in its place. Callers
            // looping over the old list find nothing left in it.
            openWindow(boss);
        }
    }

    // --- The tunables, read off the game rules ---------------------------------------------------

    private static int hitsNeeded(ServerLevel level) {
        // At least one hit is always needed, whatever the game rule holds.
        return Math.max(1, SlrGameRules.count(level, SlrGameRules.GOD_ALTAR_HITS, 5));
    }

    private static int vulnerableSeconds(ServerLevel level) {
        return Math.max(1, SlrGameRules.count(level, SlrGameRules.GOD_VULNERABLE_SECONDS, 20));
    }

    /** Whether the god can be wounded right now. */
    public static boolean isOpen(@Nullable Entity boss) {
        return windowTicksLeft(boss) > 0L;
    }

    public static long windowTicksLeft(@Nullable Entity boss) {
        if (boss == null) {
            return 0L;
        }
        CompoundTag data = boss.getPersistentData();
        if (!data.contains(OPEN_UNTIL_TAG, Tag.TAG_LONG)) {
            return 0L;
        }
        // {@code Long.MAX_VALUE} when there were no altars to raise: treat it as open forever.
        return Math.max(0L, data.getLong(OPEN_UNTIL_TAG) - boss.level().getGameTime());
    }

    // --- Lifecycle ------------------------------------------------------------------------------

    /** The altars fall: open the god to wounding for a while. */
    public static void openWindow(DungeonMobEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        discardAll(boss, level);
        // An empty record; {@link #restore} brings the altars back once the window closes.
        CompoundTag record = new CompoundTag();
        record.putString(DIMENSION, dimensionOf(level));
        record.put(LIST, new ListTag());
        CompoundTag data = boss.getPersistentData();
        data.put(RECORD_TAG, record);

        int seconds = vulnerableSeconds(level);
        // For example, 20 seconds gives 400 ticks from now.
        data.putLong(OPEN_UNTIL_TAG, level.getGameTime() + seconds * 20L);
        // Glowing lasts as long as the window, and its effect particles are hidden.
        boss.addEffect(new MobEffectInstance(MobEffects.GLOWING, seconds * 20, 0, false, false));
        // Down, not up: this is the power going out.
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), ModSounds.FX_POWER_DOWN.get(),
                SoundSource.HOSTILE, 2.0F, 0.86F);

        tell(boss, level, Component.translatable("message.slrdungeons.god.altars_fallen", boss.displayName(), seconds)
                .withStyle(ChatFormatting.GOLD));
        SlrLog.debug("divine altars: {} can be wounded for {} s", boss.definition().id(), seconds);
    }

    /**
     * Close the window and raise a fresh set of altars.
     *
     * @return how many were raised
     */
    public static int restore(DungeonMobEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) {
            return 0;
        }
        // This is read before the tag is removed, since isOpen reads that tag. Glowing is taken
        // off only when the window was actually open.
        boolean wasOpen = isOpen(boss);
        discardAll(boss, level);
        // The tag is removed before spawnSet, which sets it again to Long.MAX_VALUE if no altar
        // could be raised.
        boss.getPersistentData().remove(OPEN_UNTIL_TAG);
        if (wasOpen) {
            boss.removeEffect(MobEffects.GLOWING);
        }
        int made = spawnSet(boss, level);
        if (made > 0) {
            level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), ModSounds.FX_POWER_UP.get(),
                    SoundSource.HOSTILE, 2.0F, 0.8F);
            tell(boss, level, Component.translatable("message.slrdungeons.god.altars_return", boss.displayName())
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        SlrLog.debug("divine altars: {} raised {} fresh altars", boss.definition().id(), made);
        return made;
    }

    /** Take down whatever altars are left and forget the record and the window. */
    public static void retire(DungeonMobEntity boss) {
        if (boss.level() instanceof ServerLevel level) {
            discardAll(boss, level);
        }
        boss.getPersistentData().remove(RECORD_TAG);
        boss.getPersistentData().remove(OPEN_UNTIL_TAG);
    }

    // --- Reading the record ---------------------------------------------------------------------

    public static int altarCount(DungeonMobEntity boss) {
        ListTag altars = altars(boss);
        return altars == null ? 0 : altars.size();
    }

    public static int hitsOn(DungeonMobEntity boss, int index) {
        ListTag altars = altars(boss);
        // -1 means no such altar, which is kept apart from 0 hits.
        return altars == null || index < 0 || index >= altars.size() ? -1 : altars.getCompound(index).getInt(HITS);
    }

    @Nullable
    public static Interaction interaction(DungeonMobEntity boss, int index) {
        ListTag altars = altars(boss);
        if (!(boss.level() instanceof ServerLevel level) || altars == null || index < 0 || index >= altars.size()) {
            return null;
        }
        return piece(level, altars.getCompound(index), INTERACTION) instanceof Interaction touch ? touch : null;
    }

    @Nullable
    public static Vec3 anchorOf(DungeonMobEntity boss, int index) {
        ListTag altars = altars(boss);
        return altars == null || index < 0 || index >= altars.size() ? null : anchor(altars.getCompound(index));
    }

    private static int indexOf(@Nullable ListTag altars, UUID interactionId) {
        if (altars == null) {
            return -1;
        }
        for (int i = 0; i < altars.size(); i++) {
            CompoundTag altar = altars.getCompound(i);
            if (altar.hasUUID(INTERACTION) && altar.getUUID(INTERACTION).equals(interactionId)) {
                return i;
            }
        }
        return -1;
    }

    /** Every loaded entity of every altar on the record. */
    public static List<Entity> pieces(DungeonMobEntity boss) {
        List<Entity> found = new ArrayList<>();
        ListTag altars = altars(boss);
        if (!(boss.level() instanceof ServerLevel level) || altars == null) {
            return found;
        }
        for (int i = 0; i < altars.size(); i++) {
            for (String kind : new String[]{DISPLAY, INTERACTION}) {
                Entity piece = piece(level, altars.getCompound(i), kind);
                if (piece != null) {
                    found.add(piece);
                }
            }
        }
        return found;
    }

    // --- The record ------------------------------------------------------------------------------

    @Nullable
    private static ListTag altars(DungeonMobEntity boss) {
        CompoundTag data = boss.getPersistentData();
        if (!data.contains(RECORD_TAG, Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag record = data.getCompound(RECORD_TAG);
        // A record missing its list is given an empty one, so this read can change the boss's
        // data. Callers edit the returned list in place and expect the changes to stand in the
        // record.
        if (!record.contains(LIST, Tag.TAG_LIST)) {
            record.put(LIST, new ListTag());
        }
        return record.getList(LIST, Tag.TAG_COMPOUND);
    }

    private static boolean lists(DungeonMobEntity boss, UUID pieceId) {
        ListTag altars = altars(boss);
        if (altars == null) {
            return false;
        }
        for (int i = 0; i < altars.size(); i++) {
            CompoundTag altar = altars.getCompound(i);
            if ((altar.hasUUID(DISPLAY) && altar.getUUID(DISPLAY).equals(pieceId))
                    || (altar.hasUUID(INTERACTION) && altar.getUUID(INTERACTION).equals(pieceId))) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static Entity piece(ServerLevel level, CompoundTag altar, String kind) {
        return altar.hasUUID(kind) ? level.getEntity(altar.getUUID(kind)) : null;
    }

    private static Vec3 anchor(CompoundTag altar) {
        return new Vec3(altar.getDouble("x"), altar.getDouble("y"), altar.getDouble("z"));
    }

    private static String dimensionOf(ServerLevel level) {
        // The key is the dimension's id, such as minecraft:overworld.
        return level.dimension().location().toString();
    }

    // --- Raising them ----------------------------------------------------------------------------

    private static int spawnSet(DungeonMobEntity boss, ServerLevel level) {
        ListTag altars = new ListTag();
        List<Vec3> taken = new ArrayList<>(ALTARS);
        for (int[] offset : OFFSETS) {
            Vec3 at = findSpot(level, boss, offset[0], offset[1], taken);
            // The spot is taken even when its altar fails to be raised. Later altars still keep
            // their distance from it.
            taken.add(at);
            CompoundTag altar = spawnAltar(level, boss, at);
            if (altar != null) {
                altars.add(altar);
            }
        }
        CompoundTag record = new CompoundTag();
        record.putString(DIMENSION, dimensionOf(level));
        record.put(LIST, altars);

        CompoundTag data = boss.getPersistentData();
        data.put(RECORD_TAG, record);
        if (altars.isEmpty()) {
            // Nothing could be raised: the god is left open for good.
            data.putLong(OPEN_UNTIL_TAG, Long.MAX_VALUE);
            SlrLog.warn("divine altars: none could be raised around {} at {}; it is left unguarded",
                    boss.definition().id(), boss.blockPosition());
        }
        return altars.size();
    }

    /**
     * A spot round the diagonal that can be stood in, or one in a ring round the boss. There is
     * always a spot: failing both, the altar stands where the boss stands.
     */
    private static Vec3 findSpot(ServerLevel level, DungeonMobEntity boss, int dx, int dz, List<Vec3> taken) {
        BlockPos feet = boss.blockPosition();
        BlockPos diagonal = feet.offset(dx, 0, dz);

        // Nearest the diagonal first.
        List<BlockPos> near = new ArrayList<>();
        for (int ox = -SEARCH_SIDEWAYS; ox <= SEARCH_SIDEWAYS; ox++) {
            for (int oz = -SEARCH_SIDEWAYS; oz <= SEARCH_SIDEWAYS; oz++) {
                // A disc of radius 3 holds 29 columns, and with 9 heights each that makes 261
                // candidates.
                if (ox * ox + oz * oz <= SEARCH_SIDEWAYS * SEARCH_SIDEWAYS) {
                    for (int oy = -SEARCH_VERTICAL; oy <= SEARCH_VERTICAL; oy++) {
                        near.add(diagonal.offset(ox, oy, oz));
                    }
                }
            }
        }
        // Candidates are sorted by three-dimensional distance, so spots at the diagonal's own
        // height come before ones above or below it. Ties keep the order they were added in.
        near.sort(Comparator.comparingDouble(pos -> pos.distSqr(diagonal)));

        BlockPos found = firstReachable(level, boss, near, taken);
        if (found == null) {
            // No spot round the diagonal: try a ring round the boss itself, nearest the diagonal first.
            List<BlockPos> around = new ArrayList<>();
            int nearest = FALLBACK_NEAREST * FALLBACK_NEAREST;
            int farthest = FALLBACK_FARTHEST * FALLBACK_FARTHEST;
            for (int ox = -FALLBACK_FARTHEST; ox <= FALLBACK_FARTHEST; ox++) {
                for (int oz = -FALLBACK_FARTHEST; oz <= FALLBACK_FARTHEST; oz++) {
                    int ring = ox * ox + oz * oz;
                    // The columns from 2 to 4 blocks out form a ring of 40 columns, and with 7
                    // heights each that makes 280 candidates.
                    if (ring >= nearest && ring <= farthest) {
                        for (int oy = -FALLBACK_VERTICAL; oy <= FALLBACK_VERTICAL; oy++) {
                            around.add(feet.offset(ox, oy, oz));
                        }
                    }
                }
            }
            around.sort(Comparator.comparingDouble(pos -> pos.distSqr(diagonal)));
            found = firstReachable(level, boss, around, taken);
            if (found != null) {
                SlrLog.debug("divine altars: no ground on {}'s diagonal ({}, {}); an altar stands beside it at {}",
                        boss.definition().id(), dx, dz, found);
            }
        }
        if (found == null) {
            // Nowhere to stand round it: the altar goes on the boss's own spot.
            SlrLog.debug("divine altars: nowhere reachable round {} at {}; an altar stands where it stands",
                    boss.definition().id(), feet);
            // Only here can the altar's box overlap the boss; standable rules that out everywhere
            // else.
            return Vec3.atBottomCenterOf(feet);
        }
        return Vec3.atBottomCenterOf(found);
    }

    @Nullable
    private static BlockPos firstReachable(ServerLevel level, DungeonMobEntity boss, List<BlockPos> candidates,
            List<Vec3> taken) {
        // Squared, compared against squared distances.
        double spacing = ALTAR_SPACING * ALTAR_SPACING;
        for (BlockPos pos : candidates) {
            Vec3 at = Vec3.atBottomCenterOf(pos);
            // The check is strict, so altars exactly 2.0 blocks apart are allowed.
            if (taken.stream().anyMatch(other -> other.distanceToSqr(at) < spacing)) {
                continue;
            }
            if (reachableSpot(level, pos, boss)) {
                return pos;
            }
        }
        return null;
    }

    /** Whether an altar can stand at {@code pos}: room to stand there, and a clear line to the god. */
    public static boolean reachableSpot(ServerLevel level, BlockPos pos, DungeonMobEntity boss) {
        return standable(level, pos, boss.getBoundingBox()) && inSight(level, pos, boss);
    }

    /** Whether nothing solid stands between eye height at {@code pos} and the god. */
    private static boolean inSight(ServerLevel level, BlockPos pos, DungeonMobEntity boss) {
        // The line is cast from the block centre, one block up.
        Vec3 from = new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        return level.clip(new ClipContext(from, beamTarget(boss), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, boss)).getType() == HitResult.Type.MISS;
    }

    /** A point up the god's body, at sixty percent of its height. */
    private static Vec3 beamTarget(DungeonMobEntity boss) {
        // For a boss 3 blocks tall, this is 1.8 blocks above its feet.
        return new Vec3(boss.getX(), boss.getY() + boss.getBbHeight() * 0.6, boss.getZ());
    }

    /** Loaded, a sturdy face under, two open blocks, and the god's box not in them. */
    private static boolean standable(ServerLevel level, BlockPos pos, AABB bossBox) {
        if (!level.isLoaded(pos) || !level.isLoaded(pos.above())) {
            return false;
        }
        BlockPos below = pos.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            return false;
        }
        if (!open(level, pos) || !open(level, pos.above())) {
            return false;
        }
        // The altar takes a column two blocks high, and the boss has to stay out of it.
        return !new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1.0, pos.getY() + 2.0, pos.getZ() + 1.0)
                .intersects(bossBox);
    }

    /** No collision and no fluid. */
    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
    }

    /**
     * One altar: a beacon display, and an interaction hitbox over it that takes the hits.
     *
     * @return the altar's record, or {@code null} if it could not be raised
     */
    @Nullable
    private static CompoundTag spawnAltar(ServerLevel level, DungeonMobEntity boss, Vec3 at) {
        // place positions each entity before it is added to the level.
        Entity look = EntityType.loadEntityRecursive(displayTag(), level, entity -> place(entity, at));
        Entity touch = EntityType.loadEntityRecursive(interactionTag(), level, entity -> place(entity, at));
        if (look == null || touch == null) {
            SlrLog.warn("divine altars: could not build an altar for {} ({} / {})", boss.definition().id(), look, touch);
            return null;
        }
        String owner = boss.getUUID().toString();
        look.getPersistentData().putString(ALTAR_TAG, owner);
        touch.getPersistentData().putString(ALTAR_TAG, owner);
        look.addTag(ALTAR_TAG);
        touch.addTag(ALTAR_TAG);
        look.setGlowingTag(true);

        // If the display fails, nothing has been added yet, so there is nothing to undo.
        if (!level.addFreshEntity(look)) {
            return null;
        }
        if (!level.addFreshEntity(touch)) {
            // A half altar is no altar: the display that made it in is taken back out.
            look.discard();
            return null;
        }

        CompoundTag altar = new CompoundTag();
        altar.putDouble("x", at.x);
        altar.putDouble("y", at.y);
        altar.putDouble("z", at.z);
        altar.putUUID(DISPLAY, look.getUUID());
        altar.putUUID(INTERACTION, touch.getUUID());
        altar.putInt(HITS, 0);
        return altar;
    }

    private static Entity place(Entity entity, Vec3 at) {
        entity.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        return entity;
    }

    private static CompoundTag displayTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", EntityType.getKey(EntityType.BLOCK_DISPLAY).toString());
        tag.put("block_state", NbtUtils.writeBlockState(Blocks.BEACON.defaultBlockState()));

        // Scaled down and shifted so it stands centred on the anchor.
        float half = DISPLAY_SCALE / 2.0F;
        // A translation of -0.45 on x and z, with a scale of 0.9, spans the anchor plus or minus
        // 0.45.
        Transformation shape = new Transformation(
                new Vector3f(-half, 0.0F, -half),
                new Quaternionf(),
                new Vector3f(DISPLAY_SCALE, DISPLAY_SCALE, DISPLAY_SCALE),
                new Quaternionf());
        Transformation.EXTENDED_CODEC.encodeStart(NbtOps.INSTANCE, shape).result()
                .ifPresent(encoded -> tag.put("transformation", encoded));

        // Lit at full brightness whatever the light round it.
        Brightness.CODEC.encodeStart(NbtOps.INSTANCE, Brightness.FULL_BRIGHT).result()
                .ifPresent(encoded -> tag.put("brightness", encoded));
        // This sets the outline colour for the glowing set below in spawnAltar.
        tag.putInt("glow_color_override", GLOW_COLOUR);
        return tag;
    }

    private static CompoundTag interactionTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", EntityType.getKey(EntityType.INTERACTION).toString());
        tag.putFloat("width", INTERACTION_WIDTH);
        tag.putFloat("height", INTERACTION_HEIGHT);
        // The hit is the thing we count.
        tag.putBoolean("response", true);
        return tag;
    }

    /** Every altar of this god's, by the record first and then by the tag, in case the record is gone. */
    private static void discardAll(DungeonMobEntity boss, ServerLevel level) {
        ListTag altars = altars(boss);
        if (altars != null) {
            for (int i = 0; i < altars.size(); i++) {
                discardPieces(level, altars.getCompound(i));
            }
            // The list is cleared in place, so the boss's record is left with no altars.
            altars.clear();
        }
        // Then sweep round the boss for any piece the record no longer knows about.
        String owner = boss.getUUID().toString();
        // This matches on persistent data, not the entity tag, so pieces whose tag was lost are
        // caught too. Pieces farther out clear themselves in tickPiece, because the record no
        // longer lists them.
        for (Entity stray : level.getEntities((Entity) null, boss.getBoundingBox().inflate(SWEEP_RANGE),
                entity -> owner.equals(entity.getPersistentData().getString(ALTAR_TAG)))) {
            stray.discard();
        }
    }

    private static void discardPieces(ServerLevel level, CompoundTag altar) {
        Entity look = piece(level, altar, DISPLAY);
        if (look != null) {
            look.discard();
        }
        Entity touch = piece(level, altar, INTERACTION);
        if (touch != null) {
            touch.discard();
        }
    }

    // --- Feedback ---------------------------------------------------------------------------------

    /** A line of motes from each altar up to the god. */
    private static void beams(DungeonMobEntity boss, ServerLevel level) {
        ListTag altars = altars(boss);
        if (altars == null || altars.isEmpty()) {
            return;
        }
        Vec3 target = beamTarget(boss);
        // All beams go out together in one batch.
        ParticleBatch batch = ParticleBatch.broadcast(level);
        for (int i = 0; i < altars.size(); i++) {
            Vec3 from = anchor(altars.getCompound(i)).add(0.0, 1.0, 0.0);
            Vec3 path = target.subtract(from);
            double length = path.length();
            // A beam under one block long is skipped.
            if (length < 1.0) {
                continue;
            }
            // For example, a beam 9 blocks long gets 15 motes; there are always at least 2 and at
            // most 24.
            int motes = Math.min(BEAM_PARTICLES, Math.max(2, (int) (length / BEAM_SPACING)));
            for (int mote = 1; mote <= motes; mote++) {
                // The motes sit at 1/(motes+1) steps, so neither the altar nor the god is covered.
                Vec3 at = from.add(path.scale(mote / (double) (motes + 1)));
                batch.particles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        batch.send();
    }

    private static void tell(DungeonMobEntity boss, ServerLevel level, Component line) {
        // Squared, compared against squared distances.
        double range = TELL_RANGE * TELL_RANGE;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(boss) <= range) {
                // The message shows on the action bar, not in chat.
                player.displayClientMessage(line, true);
            }
        }
    }
}
