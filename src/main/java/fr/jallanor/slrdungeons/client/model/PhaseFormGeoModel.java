package fr.jallanor.slrdungeons.client.model;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;

import net.minecraft.resources.ResourceLocation;

/**
 * A boss that changes shape once it reaches a phase, without being another entity.
 *
 * <p>The base form and the awakened form are drawn from two models and two textures, but they play
 * <em>one</em> animation set, taken from the base name. The form is read from the boss's
 * {@code phase()}; anything that is not a {@link DungeonBossEntity} keeps the base form.
 *
 * @param <T> the entity type
 */
public class PhaseFormGeoModel<T extends DungeonMobEntity> extends DungeonGeoModel<T> {

    private final ResourceLocation baseModel;
    private final ResourceLocation awakenedModel;
    private final ResourceLocation baseTexture;
    private final ResourceLocation awakenedTexture;
    private final ResourceLocation sharedAnimation;
    /** The first phase drawn with the awakened form. */
    private final int awakenAtPhase;

    public PhaseFormGeoModel(String baseModelName, String awakenedModelName, int awakenAtPhase) {
        // The parent also builds locations from the base name, but all three getters are
        // overridden here, so those are never returned.
        super(baseModelName);
        this.baseModel = SlrDungeons.id("geo/" + baseModelName + ".geo.json");
        this.awakenedModel = SlrDungeons.id("geo/" + awakenedModelName + ".geo.json");
        this.baseTexture = SlrDungeons.id("textures/entity/" + baseModelName + ".png");
        this.awakenedTexture = SlrDungeons.id("textures/entity/" + awakenedModelName + ".png");
        // Both forms play this one animation file, so the awakened geometry has to carry the bones
        // those animations drive.
        this.sharedAnimation = SlrDungeons.id("animations/" + baseModelName + ".animation.json");
        this.awakenAtPhase = awakenAtPhase;
    }

    private boolean awakened(T animatable) {
        // Non-boss entities fail the instanceof and stay in the base form. With awakenAtPhase 2,
        // phase 1 draws the base form and phase 2 or later draws the awakened one.
        return animatable instanceof DungeonBossEntity boss && boss.phase() >= awakenAtPhase;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        // Model and texture use the same test, so both switch on the same frame.
        return awakened(animatable) ? awakenedModel : baseModel;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return awakened(animatable) ? awakenedTexture : baseTexture;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return sharedAnimation;
    }
}
