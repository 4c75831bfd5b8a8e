// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

/** Makes the damage sources of the vanilla damage types. */
public class DamageSources {

    private final DamageSource inFire;
    private final DamageSource onFire;
    private final DamageSource lava;
    private final DamageSource hotFloor;
    private final DamageSource inWall;
    private final DamageSource drown;
    private final DamageSource starve;
    private final DamageSource cactus;
    private final DamageSource fall;
    private final DamageSource fellOutOfWorld;
    private final DamageSource generic;
    private final DamageSource magic;
    private final DamageSource wither;
    private final DamageSource freeze;
    private final DamageSource lightningBolt;
    private final DamageSource genericKill;

    /**
     * Vanilla looks every damage type up in this registry; the stub ignores the argument and
     * builds each source from DamageTypes.Known.
     */
    public DamageSources(RegistryAccess registry) {
        this();
    }

    public DamageSources() {
        inFire = source(DamageTypes.IN_FIRE);
        onFire = source(DamageTypes.ON_FIRE);
        lava = source(DamageTypes.LAVA);
        hotFloor = source(DamageTypes.HOT_FLOOR);
        inWall = source(DamageTypes.IN_WALL);
        drown = source(DamageTypes.DROWN);
        starve = source(DamageTypes.STARVE);
        cactus = source(DamageTypes.CACTUS);
        fall = source(DamageTypes.FALL);
        fellOutOfWorld = source(DamageTypes.FELL_OUT_OF_WORLD);
        generic = source(DamageTypes.GENERIC);
        magic = source(DamageTypes.MAGIC);
        wither = source(DamageTypes.WITHER);
        freeze = source(DamageTypes.FREEZE);
        lightningBolt = source(DamageTypes.LIGHTNING_BOLT);
        genericKill = source(DamageTypes.GENERIC_KILL);
    }

    /**
     * Any key gets a holder here, made on demand, whereas vanilla's registry lookup throws for a
     * key the registry does not contain.
     */
    private static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return DamageTypes.Known.holder(key);
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(holder(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    public DamageSource inFire() {
        return inFire;
    }

    public DamageSource campfire() {
        return source(DamageTypes.CAMPFIRE);
    }

    public DamageSource lightningBolt() {
        return lightningBolt;
    }

    public DamageSource onFire() {
        return onFire;
    }

    public DamageSource lava() {
        return lava;
    }

    public DamageSource hotFloor() {
        return hotFloor;
    }

    public DamageSource inWall() {
        return inWall;
    }

    public DamageSource cramming() {
        return source(DamageTypes.CRAMMING);
    }

    public DamageSource drown() {
        return drown;
    }

    public DamageSource starve() {
        return starve;
    }

    public DamageSource cactus() {
        return cactus;
    }

    public DamageSource fall() {
        return fall;
    }

    public DamageSource flyIntoWall() {
        return source(DamageTypes.FLY_INTO_WALL);
    }

    public DamageSource fellOutOfWorld() {
        return fellOutOfWorld;
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource wither() {
        return wither;
    }

    public DamageSource dragonBreath() {
        return source(DamageTypes.DRAGON_BREATH);
    }

    public DamageSource freeze() {
        return freeze;
    }

    public DamageSource stalagmite() {
        return source(DamageTypes.STALAGMITE);
    }

    public DamageSource outOfBorder() {
        return source(DamageTypes.OUTSIDE_BORDER);
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource sting(LivingEntity attacker) {
        return source(DamageTypes.STING, attacker);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return source(DamageTypes.MOB_ATTACK, attacker);
    }

    public DamageSource noAggroMobAttack(LivingEntity attacker) {
        return source(DamageTypes.MOB_ATTACK_NO_AGGRO, attacker);
    }

    public DamageSource playerAttack(Player attacker) {
        return source(DamageTypes.PLAYER_ATTACK, attacker);
    }

    public DamageSource arrow(AbstractArrow arrow, @Nullable Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }

    public DamageSource trident(Entity trident, @Nullable Entity owner) {
        return source(DamageTypes.TRIDENT, trident, owner);
    }

    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity owner) {
        return source(DamageTypes.MOB_PROJECTILE, projectile, owner);
    }

    public DamageSource thrown(Entity projectile, @Nullable Entity owner) {
        return source(DamageTypes.THROWN, projectile, owner);
    }

    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) {
        return source(DamageTypes.INDIRECT_MAGIC, direct, causing);
    }

    public DamageSource thorns(Entity entity) {
        return source(DamageTypes.THORNS, entity);
    }

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION,
                direct, causing);
    }

    public DamageSource sonicBoom(Entity entity) {
        return source(DamageTypes.SONIC_BOOM, entity);
    }

    public DamageSource badRespawnPointExplosion(Vec3 position) {
        return new DamageSource(holder(DamageTypes.BAD_RESPAWN_POINT), position);
    }
}
