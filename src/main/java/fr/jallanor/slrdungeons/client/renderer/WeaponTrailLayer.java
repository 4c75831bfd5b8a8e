package fr.jallanor.slrdungeons.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jallanor.slrdungeons.client.feel.FeelClient;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Traces the striking bone's tip through the air while a dungeon creature attacks. Each frame the
 * striking bones' local-space matrices give the world position of each analytic tip (the farthest
 * vertex from the bone pivot, computed once per model), and the previous and current tip positions
 * are joined by a row of trail particle beads. Only {@code attack*}/{@code special*} actions are
 * traced, and only while the tip moves fast enough relative to the body. Client visuals only.
 */
public final class WeaponTrailLayer<T extends DungeonMobEntity> extends GeoRenderLayer<T> {

	/** Striker bone sets in preference order: weapon, lower arms, arms, front legs with head, head.
	 *  The first set with any usable bone on the model wins. */
	private static final String[][] STRIKERS = {
			{ "weapon" },
			{ "arm_right_lower", "arm_left_lower" },
			{ "arm_right", "arm_left" },
			{ "leg_front_right_lower", "leg_front_left_lower", "head" },
			{ "leg_front_right", "leg_front_left", "head" },
			{ "head" }
	};

	/** Shortest tip distance from the pivot that counts as a striker, in blocks. */
	private static final float SHORTEST = 0.2F;
	/** Beads laid at most per chord. */
	private static final int MOST_BEADS = 16;
	/** Fraction of the weapon length the second (blade rear) beaded strand rides at. */
	private static final float BLADE_BAND = 0.55F;

	/** Striking bones for one baked model: the bones and their analytic local-space tip points. */
	private record Rig(GeoBone[] bones, Vector3f[] tips, boolean blade) {}

	/**
	 * Rigs are keyed weakly by baked model, so each model is scanned once and its rig is dropped
	 * once the model is no longer referenced.
	 */
	private static final Map<BakedGeoModel, Rig> RIGS = new WeakHashMap<>();
	/**
	 * Traces are keyed weakly by entity, so a creature that is gone does not keep its
	 * previous-frame tips alive.
	 */
	private static final Map<Entity, Trace> TRACES = new WeakHashMap<>();

	private static final class Trace {
		/** Previous-frame world tip of each striker. */
		final Vec3[] tips;
		/** Previous-frame world blade-rear points (only for weapon rigs). */
		final Vec3[] bands;
		/** Entity position the last frame was painted at. */
		Vec3 origin;
		/** Render clock (tickCount+partial) of the last painted frame; negative = no baseline. */
		double time = -1.0;

		Trace(int weapons) {
			tips = new Vec3[weapons];
			bands = new Vec3[weapons];
		}
	}

	public WeaponTrailLayer(GeoRenderer<T> renderer) {
		super(renderer);
	}

	/** Is this creature inside a strike worth tracing? Trails must be enabled, the current action
	 *  must be an {@code attack*} or {@code special*} one, and the creature alive and visible. */
	public static boolean striking(DungeonMobEntity entity) {
		if (!FeelClient.trailsOn()) {
			return false;
		}
		String action = entity.currentAction();
		return !action.isEmpty() && (action.startsWith("attack") || action.startsWith("special"))
				&& entity.isAlive() && !entity.isInvisible();
	}

	/** Pre-render hook: switch matrix tracking on for the striking bones, so their local-space
	 *  matrices are available when this layer renders. */
	public static void prepare(DungeonMobEntity entity, BakedGeoModel model) {
		if (!striking(entity)) {
			return;
		}
		for (GeoBone bone : rig(model).bones()) {
			if (!bone.isTrackingMatrices()) {
				bone.setTrackingMatrices(true);
			}
		}
	}

	@Override
	public void render(
			PoseStack poseStack,
			T animatable,
			BakedGeoModel bakedModel,
			@Nullable RenderType renderType,
			MultiBufferSource bufferSource,
			@Nullable VertexConsumer buffer,
			float partialTick,
			int packedLight,
			int packedOverlay) {
		if (!striking(animatable)) {
			TRACES.remove(animatable);
			return;
		}
		Rig rig = rig(bakedModel);
		int weapons = rig.bones().length;
		if (weapons == 0) {
			return;
		}
		Trace trace = TRACES.get(animatable);
		// A differing striker count means the model changed, so the old per-index tips would no
		// longer line up and the trace starts over.
		if (trace == null || trace.tips.length != weapons) {
			trace = new Trace(weapons);
			TRACES.put(animatable, trace);
		}
		// The previous frame's tips only connect when that frame is recent: after a longer gap the
		// trace restarts instead of stretching one chord across it.
		double now = animatable.tickCount + partialTick;
		// A fresh trace gives elapsed 0, so this frame only stores a baseline and draws nothing.
		double elapsed = trace.time < 0.0 ? 0.0 : now - trace.time;
		Vec3 origin = animatable.getPosition(partialTick);
		// Whole-body motion since the last frame is subtracted from the tip motion, so walking
		// alone never reads as a fast swing.
		Vec3 bodyMoved = trace.origin == null ? Vec3.ZERO : origin.subtract(trace.origin);
		float height = animatable.getBbHeight();
		// Speed gate, bead spacing and bead size all scale with the creature's height.
		double minSpeed = 0.2 + 0.05 * height;
		double spacing = 0.07 + 0.02 * height;
		// For a creature 2 blocks tall: minSpeed 0.3 blocks per tick, spacing 0.11, size 0.12. At
		// 0.5 tall, size 0.075 is clamped up to 0.08.
		double size = Mth.clamp(0.06 + 0.03 * height, 0.08, 0.32);
		int colour = colour(animatable);
		Level level = animatable.level();
		for (int index = 0; index < weapons; index++) {
			Matrix4f local = rig.bones()[index].getLocalSpaceMatrix();
			Vector3f localTip = local.transformPosition(rig.tips()[index], new Vector3f());
			// The local-space matrix is taken as relative to the entity's position, so adding the
			// interpolated origin gives a world point.
			Vec3 tip = origin.add(localTip.x, localTip.y, localTip.z);
			Vec3 band = null;
			if (rig.blade()) {
				// A second strand at a point nearer the hilt, so a swung blade reads as a band.
				Vector3f localBand = local.transformPosition(new Vector3f(rig.tips()[index]).mul(BLADE_BAND), new Vector3f());
				band = origin.add(localBand.x, localBand.y, localBand.z);
			}
			Vec3 lastTip = trace.tips[index];
			Vec3 lastBand = trace.bands[index];
			// The new tips are stored before the gates below, so a skipped or slow frame still
			// becomes the next frame's baseline.
			trace.tips[index] = tip;
			trace.bands[index] = band;
			// Elapsed 0 also covers a second render at the same clock value. A gap over 1.5 ticks
			// restarts the trace instead of bridging it.
			if (lastTip == null || elapsed <= 0.0 || elapsed > 1.5) {
				continue;
			}
			// Speed is in blocks per tick of the render clock.
			double speed = tip.subtract(lastTip).subtract(bodyMoved).length() / elapsed;
			if (speed < minSpeed) {
				continue; // too slow: no trail this frame
			}
			beads(level, lastTip, tip, spacing, size, colour);
			if (band != null && lastBand != null) {
				// The rear strand is sparser and thinner.
				beads(level, lastBand, band, spacing * 1.3, size * 0.8, colour);
			}
		}
		trace.origin = origin;
		trace.time = now;
		// Stop tracking until the next prepare call.
		for (GeoBone bone : rig.bones()) {
			bone.setTrackingMatrices(false);
		}
	}

	/** Lay trail particles evenly along the chord from {@code from} to {@code to}: a coloured bead and
	 *  a smaller white core at each station, at most {@link #MOST_BEADS} stations per chord. */
	private static void beads(Level level, Vec3 from, Vec3 to, double spacing, double size, int colour) {
		double length = from.distanceTo(to);
		// Example: a 0.5-block chord at 0.11 spacing gives ceil(4.55) = 5 stations. A zero-length
		// chord still gets one, and long chords stop at 16.
		int count = Mth.clamp((int) Math.ceil(length / spacing), 1, MOST_BEADS);
		// Stations start at 1/count and end on {@code to}, so the chord start, already laid as
		// last frame's end, is not doubled.
		for (int bead = 1; bead <= count; bead++) {
			double along = bead / (double) count;
			double x = Mth.lerp(along, from.x, to.x);
			double y = Mth.lerp(along, from.y, to.y);
			double z = Mth.lerp(along, from.z, to.z);
			// Colour and size ride in the three speed arguments of addParticle, and the trail
			// particle takes them from there.
			level.addParticle(ModParticles.TRAIL.get(), x, y, z, colour, size, 0.0);
			level.addParticle(ModParticles.TRAIL.get(), x, y, z, 0xFFFFFF, size * 0.42, 0.0);
		}
	}

	/** Trail tint by role: purple for shadows, red for bosses, orange for mini-bosses, blue for
	 *  elites, pale grey otherwise. */
	static int colour(DungeonMobEntity entity) {
		if (entity instanceof DungeonShadowEntity) {
			return 0x9B5CFF;
		}
		return switch (entity.tier()) {
			case BOSS -> 0xFF4A1C;
			case MINI_BOSS -> 0xFFB22E;
			case ELITE -> 0x3FD8FF;
			default -> 0xDCE6F2;
		};
	}

	/** The cached rig for a baked model, built on first use. */
	private static Rig rig(BakedGeoModel model) {
		Rig rig = RIGS.get(model);
		if (rig == null) {
			rig = build(model);
			RIGS.put(model, rig);
		}
		return rig;
	}

	private static Rig build(BakedGeoModel model) {
		// Sets are tried in order, and a set counts if even one of its bones has a usable tip, so
		// a model with only one lower arm gets a one-bone rig.
		for (String[] set : STRIKERS) {
			List<GeoBone> bones = new ArrayList<>(set.length);
			List<Vector3f> tips = new ArrayList<>(set.length);
			for (String name : set) {
				model.getBone(name).ifPresent(bone -> {
					Vector3f tip = farthest(bone);
					if (tip != null) {
						bones.add(bone);
						tips.add(tip);
					}
				});
			}
			if (!bones.isEmpty()) {
				return new Rig(
						bones.toArray(GeoBone[]::new),
						tips.toArray(Vector3f[]::new),
						"weapon".equals(set[0]));
			}
		}
		// A model with no striker still caches an empty rig, so render returns early without
		// rescanning the model each frame.
		return new Rig(new GeoBone[0], new Vector3f[0], false);
	}

	/** The vertex farthest from the bone pivot across its geometry (its child bones' cubes when the
	 *  bone has none of its own), or null when nothing lies farther than {@value #SHORTEST} blocks. */
	private static @Nullable Vector3f farthest(GeoBone bone) {
		// Pivots are in model pixels, 16 per block, and are scaled to the block units the vertex
		// positions are compared in.
		Vector3f pivot = new Vector3f(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
		// A bone with no cubes of its own is measured through its direct children only, one level
		// deep.
		List<GeoBone> measured = bone.getCubes().isEmpty() ? bone.getChildBones() : List.of(bone);
		Vector3f best = null;
		// Starting from the minimum squared distance means only vertices beyond 0.2 blocks can
		// win. On equal distances the first vertex found is kept.
		float bestSquared = SHORTEST * SHORTEST;
		for (GeoBone next : measured) {
			for (GeoCube cube : next.getCubes()) {
				for (GeoQuad quad : cube.quads()) {
					// Quads may be null and are skipped.
					if (quad == null) {
						continue;
					}
					for (GeoVertex vertex : quad.vertices()) {
						Vector3f relative = new Vector3f(vertex.position()).sub(pivot);
						float squared = relative.lengthSquared();
						if (squared > bestSquared) {
							bestSquared = squared;
							best = relative;
						}
					}
				}
			}
		}
		return best;
	}
}
