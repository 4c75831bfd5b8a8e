package fr.jallanor.slrdungeons.entity.shadow;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Decides which body a shadow wears: the source creature's own shape when its geometry and animation are really present, the generic fallback body otherwise.
 *
 * <p>The verdict is cached per source and dropped by {@link #forget}. The asset probe is injectable so the rules can be checked without installed assets.
 */
public final class ShadowAppearance {

	/**
	 * One shadow's body: the renderable triplet plus whether it is the generic fallback body rather than the mob's own shape.
	 *
	 * @param geometry  the geometry name from the creature definition
	 * @param model     the {@code .geo.json} that is rendered
	 * @param animation the {@code .animation.json} driving the controllers
	 * @param texture   the shadow texture
	 * @param generic   {@code true} when the shape is the fallback body rather than the mob's own
	 */
	public record Look(String geometry, ResourceLocation model, ResourceLocation animation,
			ResourceLocation texture, boolean generic) {}

	/**
	 * "Is there something to load at this asset path?" - the only thing the decision needs to ask of the resource side.
	 */
	@FunctionalInterface
	public interface Assets {

		/**
		 * @param location a full asset location ({@code modid:path})
		 * @return {@code true} when a resource exists there
		 */
		boolean has(ResourceLocation location);

	}

	/** Looks the asset up on the classpath. */
	public static final Assets ON_CLASSPATH = location ->
			ShadowAppearance.class.getResource("/assets/" + location.getNamespace() + "/" + location.getPath()) != null;

	/** Assume everything exists. */
	public static final Assets EVERYTHING = location -> true;

	/**
	 * Asset paths are built as dir + geometry + extension; for geometry "g" the model is
	 * geo/g.geo.json and the shadow texture is textures/entity/g_shadow.png.
	 */
	private static final String MODEL_DIR = "geo/";
	private static final String MODEL_EXTENSION = ".geo.json";
	private static final String ANIMATION_DIR = "animations/";
	private static final String ANIMATION_EXTENSION = ".animation.json";
	private static final String TEXTURE_DIR = "textures/entity/";
	private static final String TEXTURE_EXTENSION = ".png";
	private static final String SHADOW_SUFFIX = "_shadow";

	/**
	 * Only a source's own resolved shape is stored here. Unknown or undrawable sources are not
	 * stored, so they are looked up again on every call; the generic body is cached separately.
	 */
	private static final Map<String, Look> BY_SOURCE = new ConcurrentHashMap<>();

	/**
	 * Built lazily from the current probe and cleared by forget. Two threads may both build it;
	 * the last write wins.
	 */
	private static volatile Look generic;

	/**
	 * Stays the classpath probe until useAssets installs another.
	 */
	private static volatile Assets assets = ON_CLASSPATH;

	private ShadowAppearance() {
	}

	/**
	 * The shape a shadow of {@code sourceId} wears, checked against the installed assets and cached.
	 *
	 * @param sourceId resource key in {@link CreatureRegistry}
	 * @return its body, or the generic body when it is unknown or cannot be drawn
	 */
	public static Look of(String sourceId) {
		// Null becomes "" because ConcurrentHashMap rejects null keys.
		String source = sourceId == null ? "" : sourceId;
		Look known = BY_SOURCE.get(source);
		if (known != null) {
			return known;
		}
		CreatureDefinition definition = CreatureRegistry.find(source).orElse(null);
		if (definition == null) {
			return generic();
		}
		Look resolved = shapeOf(definition.geometry(), assets, false);
		if (resolved == null) {
			return generic();
		}
		BY_SOURCE.put(source, resolved);
		return resolved;
	}

	/**
	 * Uncached resolution against the given probe. An unknown source falls back to the generic body.
	 *
	 * @param sourceId resource key in {@link CreatureRegistry}
	 * @param probe    the asset check to use
	 * @return its body, checked against {@code probe}
	 */
	public static Look resolve(String sourceId, Assets probe) {
		// This path never reads or writes the caches, so a test probe leaves the live verdicts
		// untouched.
		CreatureDefinition definition = CreatureRegistry.find(sourceId == null ? "" : sourceId).orElse(null);
		if (definition != null) {
			Look look = shapeOf(definition.geometry(), probe, false);
			if (look != null) {
				return look;
			}
		}
		return genericShape(probe);
	}

	/**
	 * Installs the asset probe and drops the cached verdicts. A probe that cannot see the fallback body's model, or that fails while being checked, is replaced by {@link #EVERYTHING}.
	 *
	 * @param probe the authority on what is installed
	 */
	public static void useAssets(Assets probe) {
		Assets installed = probe;
		// EVERYTHING is not checked because it would always pass.
		if (probe != EVERYTHING) {
			try {
				// The fallback body's model is the test of the probe. If the probe cannot see that
				// model, every source would come out generic, so the probe is treated as blind.
				String proof = CreatureRegistry.fallbackDefinition().geometry();
				if (!probe.has(SlrDungeons.id(MODEL_DIR + proof + MODEL_EXTENSION))) {
					SlrLog.warn("Shadow asset probe cannot see {}{}{} - falling back to assuming every shadow asset is present",
							MODEL_DIR, proof, MODEL_EXTENSION);
					installed = EVERYTHING;
				}
			} catch (RuntimeException exception) {
				SlrLog.warn("Shadow asset probe could not be checked ({}) - falling back to assuming every shadow asset is present",
						exception);
				installed = EVERYTHING;
			}
		}
		assets = installed;
		// Verdicts made under the old probe are dropped so none outlive it.
		forget();
	}

	/**
	 * Drops the cached verdicts so the next {@link #of} re-resolves.
	 */
	public static void forget() {
		BY_SOURCE.clear();
		generic = null;
	}

	/**
	 * @return the assets currently trusted
	 */
	public static Assets assets() {
		return assets;
	}

	private static Look generic() {
		Look known = generic;
		if (known == null) {
			known = genericShape(assets);
			generic = known;
		}
		return known;
	}

	private static Look genericShape(Assets probe) {
		String geometry = CreatureRegistry.fallbackDefinition().geometry();
		Look look = shapeOf(geometry, probe, true);
		if (look != null) {
			return look;
		}
		// even the fallback body is missing: hand back its paths anyway
		return new Look(geometry, SlrDungeons.id(MODEL_DIR + geometry + MODEL_EXTENSION),
				SlrDungeons.id(ANIMATION_DIR + geometry + ANIMATION_EXTENSION),
				SlrDungeons.id(TEXTURE_DIR + geometry + SHADOW_SUFFIX + TEXTURE_EXTENSION), true);
	}

	/**
	 * The shape for a geometry name, or {@code null} when its model or animation is missing. The texture prefers the darkened variant, then the plain one.
	 */
	private static Look shapeOf(String geometry, Assets probe, boolean isFallbackBody) {
		if (geometry == null || geometry.isBlank()) {
			return null;
		}
		ResourceLocation model = SlrDungeons.id(MODEL_DIR + geometry + MODEL_EXTENSION);
		ResourceLocation animation = SlrDungeons.id(ANIMATION_DIR + geometry + ANIMATION_EXTENSION);
		// A shape needs both its model and its animation; a model without an animation gives null,
		// and the caller falls back to the generic body.
		if (!probe.has(model) || !probe.has(animation)) {
			return null;
		}

		ResourceLocation darkened = SlrDungeons.id(TEXTURE_DIR + geometry + SHADOW_SUFFIX + TEXTURE_EXTENSION);
		ResourceLocation plain = SlrDungeons.id(TEXTURE_DIR + geometry + TEXTURE_EXTENSION);
		// The texture is not required. When neither file is found, the darkened path is used
		// anyway.
		ResourceLocation texture = probe.has(darkened) ? darkened : probe.has(plain) ? plain : darkened;
		return new Look(geometry, model, animation, texture, isFallbackBody);
	}

}
