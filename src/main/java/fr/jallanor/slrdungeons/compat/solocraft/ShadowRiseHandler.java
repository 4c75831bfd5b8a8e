package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.cinematic.AriseScene;
import fr.jallanor.slrdungeons.cinematic.SummonEffect;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.jeju.BeruScenes;
import fr.jallanor.slrdungeons.progress.PrivateScene;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.story.RunWatch;
import fr.jallanor.slrdungeons.story.StoryGoal;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.solocraft.entity.BeruShadowEntity;
import net.solocraft.entity.ShadowSoulEntity;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Replaces SoloCraft shadows that rise from the soul of one of our creatures, or that
 * are re-summoned from a roster entry branded with one, by that creature's own shadow
 * entity, and plays the summon effects for new shadows.
 */
public final class ShadowRiseHandler {
    /** How far from a new stock shadow a soul of ours may lie to count as its source. */
    private static final double MATCH_RADIUS = 2.0;
    /** Squared distance under which a soul counts as lying on the shadow's own spot. */
    private static final double EXACT_MATCH_SQR = 0.01;

    private ShadowRiseHandler() {
    }

    /**
     * HIGH priority lets the swap and the cancel happen before normal-priority listeners handle
     * the stock shadow.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Everything below needs a ServerLevel: ownership, player lookup and spawning only happen
        // on the server.
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity spawned = event.getEntity();

        // Our own shadows get the summon effect, except when swapped in by the tick
        // handler, loaded from disk, or rising on an arise spot.
        if (spawned instanceof DungeonShadowEntity ours) {
            // addFreshEntity in the tick handler fires this event while swapping is set. Without
            // the flag, a re-summoned shadow would get a second summon effect.
            if (!swapping && !event.loadedFromDisk() && !AriseScene.isRiseSpot(level, spawned.position())) {
                SummonEffect.play(level, spawned, ours.ownerId());
            }
            return;
        }

        // Past this point only SoloCraft shadows remain; other entities never reach the soul
        // lookup.
        if (!ShadowMonarchManager.isShadowEntity(spawned)) {
            return;
        }

        // Shadows reloaded from disk are skipped so the Beru scene fires only on a real rise.
        if (!event.loadedFromDisk() && spawned instanceof BeruShadowEntity) {
            BeruScenes.risenAsShadow(level, spawned);
        }

        // A shadow rising on an arise spot is noted for the scene; any other new one
        // gets the summon effect.
        if (!event.loadedFromDisk()) {
            if (AriseScene.isRiseSpot(level, spawned.position())) {
                AriseScene.noteRise(level, spawned);
            } else {
                SummonEffect.play(level, spawned, ShadowMonarchManager.getShadowOwnerUUID(spawned));
            }
        }

        ShadowSoulEntity soul = ourSoulAt(level, spawned);
        if (soul == null) {
            // Not risen from a soul of ours: leave SoloCraft's shadow alone.
            return;
        }
        // ourSoulAt only returns souls with a non-blank source, so creatureId is never blank here.
        String creatureId = soul.getPersistentData().getString("slrdungeons_shadow_source");
        if (CreatureRegistry.find(creatureId).isEmpty()) {
            SlrLog.warn("A shadow soul names creature '{}', which is not registered.", creatureId);
            return;
        }

        // The owner is read off the soul before it is used up by the raise.
        UUID owner = soul.getPersistentData().hasUUID("slr_arise_owner")
                ? soul.getPersistentData().getUUID("slr_arise_owner") : null;

        // The stock shadow never joins the level; our creature rises in its place.
        event.setCanceled(true);
        // The event is already cancelled, so if raise returns early, neither the stock shadow nor
        // ours stands.
        raise(level, soul, creatureId, spawned);

        // The private arise moment needs the owner online on this server, and is skipped while a
        // shared arise scene covers that hunter.
        if (owner != null) {
            ServerPlayer hunter = level.getServer().getPlayerList().getPlayer(owner);
            if (hunter != null && !AriseScene.covers(hunter)) {
                PrivateScene.playOnce(hunter, PrivateScene.Moment.ARISE);
            }
        }
    }

    /**
     * The live soul of ours that the stock shadow {@code spawned} rose from, or
     * {@code null} when there is none or when it cannot be told apart from SoloCraft's
     * own souls or dead bodies nearby.
     */
    private static ShadowSoulEntity ourSoulAt(ServerLevel level, Entity spawned) {
        Vec3 at = spawned.position();
        // Inflating a point by MATCH_RADIUS gives a 4×4×4 box. A soul in a corner can be about
        // 3.46 blocks away, not just 2.
        AABB spot = new AABB(at, at).inflate(MATCH_RADIUS);
        List<ShadowSoulEntity> souls = level.getEntitiesOfClass(ShadowSoulEntity.class, spot,
                soul -> soul.isAlive()
                        && !soul.getPersistentData().getString("slrdungeons_shadow_source").isBlank());
        if (souls.isEmpty()) {
            return null;
        }
        ShadowSoulEntity closest = null;
        // On equal distances the first soul in the list wins.
        double best = Double.MAX_VALUE;
        for (ShadowSoulEntity soul : souls) {
            double d = soul.distanceToSqr(at);
            if (d < best) {
                best = d;
                closest = soul;
            }
        }
        // 0.01 squared means within 0.1 blocks of the shadow.
        if (best <= EXACT_MATCH_SQR) {
            // The shadow stands exactly on this soul's spot.
            return closest;
        }
        if (souls.size() != 1) {
            // Several souls of ours nearby and none on the spot: too ambiguous to swap.
            SlrLog.debug("{} souls of ours near a stock shadow at {}, none on its spot; not swapping", souls.size(), at);
            return null;
        }
        // A single soul of ours off the spot: only take it when no unbranded soul or
        // dead body lies closer to the shadow.
        double ourDistance = best;
        // Only strictly closer rivals veto the match; one at the same distance as ours does not. A
        // dead body is recognised by "dead_body" in its type path, whatever its namespace.
        boolean theirsCloser = !level.getEntities((Entity) null, spot, other ->
                other.isAlive() && other != spawned && other.distanceToSqr(at) < ourDistance
                        && ((other instanceof ShadowSoulEntity soul
                        && soul.getPersistentData().getString("slrdungeons_shadow_source").isBlank())
                        || BuiltInRegistries.ENTITY_TYPE
                        .getKey(other.getType()).getPath().contains("dead_body"))).isEmpty();
        if (theirsCloser) {
            return null;
        }
        return closest;
    }

    /**
     * Swaps a stock shadow that SoloCraft has just summoned from a roster entry branded
     * with one of our creatures for that creature's own shadow entity.
     */
    @SubscribeEvent
    public static void onShadowTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // Only a shadow's first few ticks are looked at, so a stock shadow that has lived longer
        // is never swapped. Our own shadows are skipped so a swapped-in shadow is not swapped
        // again.
        if (entity instanceof DungeonShadowEntity || entity.tickCount > 2) {
            return;
        }
        if (!(entity.level() instanceof ServerLevel level) || !ShadowMonarchManager.isShadowEntity(entity)) {
            return;
        }
        UUID ownerId = ShadowMonarchManager.getShadowOwnerUUID(entity);
        // getPlayerByUUID on a level only finds players in that level. An owner who is offline or
        // in another dimension leaves the stock shadow untouched.
        Player player = ownerId == null ? null : level.getPlayerByUUID(ownerId);
        if (!(player instanceof ServerPlayer owner)) {
            return;
        }
        // Every new stock shadow of an online owner is counted, whether or not it turns out to be
        // ours.
        RunWatch.noteShadowSummoned(owner);

        // A shadow with no roster id gives a null entry, and sourceOf turns that into "".
        CompoundTag stockEntry = ShadowRoster.entryFor(owner, entity);
        String creatureId = ShadowRoster.sourceOf(stockEntry);
        if (creatureId.isEmpty() || CreatureRegistry.find(creatureId).isEmpty()) {
            // Not one of our creatures: leave it untouched.
            return;
        }

        DungeonShadowEntity shadow = CreatureRegistry.SHADOW_TYPE.get().create(level);
        if (shadow == null) {
            return;
        }
        shadow.setSourceId(creatureId);
        shadow.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), 0.0F);
        shadow.setOwner(owner);

        // Carry over everything SoloCraft stored on the stock shadow.
        shadow.getPersistentData().merge(entity.getPersistentData());
        shadow.finalizeSpawn(level, level.getCurrentDifficultyAt(shadow.blockPosition()),
                MobSpawnType.MOB_SUMMONED, null);

        // The stock shadow is only removed once ours has been accepted by the level.
        if (!addWithoutEffect(level, shadow)) {
            SlrLog.debug("Re-summoned {} for {} was refused by the level; stock shadow kept",
                    creatureId, owner.getGameProfile().getName());
            return;
        }
        // The stock shadow is discarded only after ours was added, so the owner is never left with
        // neither.
        entity.discard();

        // Point the roster entry at the entity that now stands in the world.
        CompoundTag entry = ShadowRoster.entryFor(owner, shadow);
        ShadowRoster.bindSummoned(owner, entry, shadow.getUUID());
        ShadowService.prepare(owner, shadow, entry, ShadowService.Origin.SWAP);
        SlrLog.debug("Re-summoned shadow restored to {} for {}", creatureId, owner.getName().getString());
    }

    /** Set while a swapped-in or risen shadow is added, so the join handler skips the summon effect. */
    private static boolean swapping;

    /** Adds one of our shadows with {@link #swapping} set: whether the level accepted it. */
    private static boolean addWithoutEffect(ServerLevel level, DungeonShadowEntity shadow) {
        swapping = true;
        try {
            return level.addFreshEntity(shadow);
        } finally {
            swapping = false;
        }
    }

    private static void raise(ServerLevel level, ShadowSoulEntity soul, String creatureId, Entity replaced) {
        // raise runs after the join event is cancelled, and every early return leaves nothing
        // standing in the stock shadow's place.
        DungeonShadowEntity shadow = CreatureRegistry.SHADOW_TYPE.get().create(level);
        if (shadow == null) {
            return;
        }
        shadow.setSourceId(creatureId);
        shadow.moveTo(replaced.getX(), replaced.getY(), replaced.getZ(), replaced.getYRot(), 0.0F);
        shadow.finalizeSpawn(level, level.getCurrentDifficultyAt(replaced.blockPosition()),
                MobSpawnType.MOB_SUMMONED, null);

        // Prefer the owner recorded on the soul; fall back to the stock shadow's owner.
        UUID ownerId = soul.getPersistentData().hasUUID("slr_arise_owner")
                ? soul.getPersistentData().getUUID("slr_arise_owner")
                : ShadowMonarchManager.getShadowOwnerUUID(replaced);
        // With no online owner in this level, the shadow still rises but stays unowned and is
        // never filed in a roster.
        Player owner = ownerId == null ? null : level.getPlayerByUUID(ownerId);
        if (owner != null) {
            shadow.setOwner(owner);
        }

        // A missing key reads as 0, which leaves the level untouched. Otherwise it is rounded,
        // e.g. 12.5 becomes 13.
        double targetLevel = soul.getPersistentData().getDouble("slr_arise_target_level");
        if (targetLevel > 0) {
            SoloCraftCompat.setEntityLevel(shadow, (int) Math.round(targetLevel));
        }
        // The stock shadow already had its summon effect, so ours joins with swapping set.
        if (!addWithoutEffect(level, shadow)) {
            SlrLog.warn("The level refused the risen {}; the soul's slot was already spent by SoloCraft", creatureId);
            return;
        }
        if (owner != null) {
            // File the risen shadow in SoloCraft's roster under the soul's archetype.
            String archetype = soul.getPersistentData().getString("soultype");
            // tagExistingSummon can remove the shadow, so isRemoved is checked before anything
            // else touches it.
            ShadowMonarchManager.tagExistingSummon(owner, shadow, ShadowArchetypes.rosterType(archetype));
            if (shadow.isRemoved()) {
                SlrLog.warn("SoloCraft refused to file a risen {} for {}",
                        creatureId, owner.getName().getString());
                return;
            }

            // Move the shadow onto a fresh roster entry when the one it was filed under
            // already belongs to another creature.
            ShadowRoster.Binding binding = ShadowRoster.bindToFreshEntry(owner, shadow);
            // Only NO_SLOT takes the body back. UNFILED still stands, with a null entry, and is
            // prepared without one.
            if (!binding.standing()) {
                shadow.discard();
                if (owner instanceof ServerPlayer told) {
                    told.displayClientMessage(Component.translatable(
                            "message.slrdungeons.shadow.no_roster_slot",
                            (int) SoloCraftCompat.shadowStorageCapacity(told))
                            .withStyle(ChatFormatting.RED), true);
                }
                SlrLog.warn("{} could not be filed for {}; the body was taken back rather than left"
                                + " on another creature's roster entry", creatureId, owner.getName().getString());
                return;
            }
            CompoundTag entry = binding.entry();
            // brand only runs when an entry exists, and it refuses an entry branded with another
            // creature.
            boolean booked = entry != null && ShadowRoster.brand(owner, shadow, creatureId);
            if (owner instanceof ServerPlayer hunter) {
                // The extract goal counts once per rise, even when the entry could not be branded.
                StoryHandler.note(hunter, StoryGoal.EXTRACT, 1);
                // Only a branded entry is handed on; otherwise the shadow is prepared without one.
                ShadowService.prepare(hunter, shadow, booked ? entry : null, ShadowService.Origin.RAISE);
            }
        }
        // targetLevel is logged as stored, so 0 means no level was set.
        SlrLog.debug("{} rose as itself for {} at level {}",
                creatureId, owner == null ? "an absent owner" : owner.getName().getString(), targetLevel);
    }
}
