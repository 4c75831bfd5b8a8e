package fr.jallanor.slrdungeons.client.model;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * The GeckoLib model for a dungeon mob: geometry, animation and texture are resolved once from names
 * under the mod's asset layout ({@code geo/<name>.geo.json}, {@code animations/<name>.animation.json},
 * {@code textures/entity/<name>.png}) and handed out unchanged for every entity.
 *
 * @param <T> the entity type
 */
public class DungeonGeoModel<T extends DungeonMobEntity> extends GeoModel<T> {

    /**
     * All three locations are built once in the constructor, so every entity using this model
     * shares them.
     */
    private final ResourceLocation model;
    private final ResourceLocation animation;
    private final ResourceLocation texture;

    /** Resources under the common layout, all derived from {@code name} with the same texture base. */
    public DungeonGeoModel(String name) {
        // The texture takes the geometry name too, so "goblin" gives geo/goblin.geo.json,
        // animations/goblin.animation.json and textures/entity/goblin.png.
        this(name, name);
    }

    /**
     * Resources shaped from {@code geometryName} and animations, textured from {@code textureName};
     * a texture name containing {@code ':'} is taken as a full resource location.
     */
    public DungeonGeoModel(String geometryName, String textureName) {
        this.model = SlrDungeons.id("geo/" + geometryName + ".geo.json");
        this.animation = SlrDungeons.id("animations/" + geometryName + ".animation.json");
        // A name with a namespace, such as "other:textures/x.png", is parsed verbatim and can
        // point outside this mod's textures/entity folder.
        this.texture = textureName.indexOf(':') >= 0
            ? ResourceLocation.parse(textureName)
            : SlrDungeons.id("textures/entity/" + textureName + ".png");
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        // The entity is ignored, so the same model is handed out for every entity.
        return model;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animation;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }
}
