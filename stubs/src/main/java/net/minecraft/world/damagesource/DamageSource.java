// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** One instance of damage: its type, the entity that dealt it directly and the one credited. */
public class DamageSource {

    private final Holder<DamageType> type;
    @Nullable
    private final Entity causingEntity;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity,
            @Nullable Vec3 damageSourcePosition) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = damageSourcePosition;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 damageSourcePosition) {
        this(type, null, null, damageSourcePosition);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    @Override
    public String toString() {
        return "DamageSource (" + type().msgId() + ")";
    }

    public float getFoodExhaustion() {
        return type().exhaustion();
    }

    public boolean isDirect() {
        return causingEntity == directEntity;
    }

    @Nullable
    public Entity getDirectEntity() {
        return directEntity;
    }

    @Nullable
    public Entity getEntity() {
        return causingEntity;
    }

    @Nullable
    public net.minecraft.world.item.ItemStack getWeaponItem() {
        return directEntity != null ? directEntity.getWeaponItem() : null;
    }

    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String base = "death.attack." + type().msgId();
        if (causingEntity == null && directEntity == null) {
            LivingEntity credit = killed.getKillCredit();
            return credit != null
                    ? Component.translatable(base + ".player", killed.getDisplayName(), credit.getDisplayName())
                    : Component.translatable(base, killed.getDisplayName());
        }
        // When a living causing entity holds a custom-named main-hand item, vanilla switches to
        // the ".item" message key and adds that item's name; this stub never does.
        Component name = causingEntity == null ? directEntity.getDisplayName() : causingEntity.getDisplayName();
        return Component.translatable(base, killed.getDisplayName(), name);
    }

    public String getMsgId() {
        return type().msgId();
    }

    /**
     * Vanilla first checks the damage type's scaling setting, which can make this always true or
     * always false; this stub applies only the living non-player rule.
     */
    public boolean scalesWithDifficulty() {
        return causingEntity instanceof LivingEntity && !(causingEntity instanceof Player);
    }

    public boolean isCreativePlayer() {
        return causingEntity instanceof Player player && player.getAbilities().instabuild;
    }

    @Nullable
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) {
            return damageSourcePosition;
        }
        return directEntity != null ? directEntity.position() : null;
    }

    @Nullable
    public Vec3 sourcePositionRaw() {
        return damageSourcePosition;
    }

    /** The key of this source's type, when known. */
    @Nullable
    public ResourceKey<DamageType> typeKey() {
        ResourceKey<DamageType> key = DamageTypes.Known.keyOf(type.value());
        if (key == null) {
            key = type.unwrapKey().orElse(null);
        }
        return key;
    }

    public boolean is(TagKey<DamageType> tag) {
        // Vanilla asks only the holder; this stub also checks the fixed table in
        // DamageTypes.Known, and is(ResourceKey) compares typeKey first.
        return DamageTypes.Known.inTag(typeKey(), tag.location()) || type.is(tag);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return key.equals(typeKey()) || type.is(key);
    }

    public DamageType type() {
        return type.value();
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }
}
