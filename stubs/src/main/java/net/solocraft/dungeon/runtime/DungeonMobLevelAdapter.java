// Stand-in for SoloCraft's net.solocraft.dungeon.runtime.DungeonMobLevelAdapter (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.dungeon.runtime;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Scales any mob to a dungeon level: stores the level and role in its persistent data and adds (replacing any earlier
 * one) a health and attack modifier that grows with the level and the role.
 */
public final class DungeonMobLevelAdapter {

    public static final String TAG_ROLE = "slr_dungeon_role";
    public static final ResourceLocation HEALTH_SCALING = ResourceLocation.fromNamespaceAndPath("sololeveling", "dungeon_level_health");
    public static final ResourceLocation DAMAGE_SCALING = ResourceLocation.fromNamespaceAndPath("sololeveling", "dungeon_level_damage");

    private DungeonMobLevelAdapter() {}

    /** A mob's part in an encounter, with how much it is scaled beyond its level. */
    public enum MobRole {
        NORMAL(1.0), ELITE(1.25), BOSS(1.5);

        private final double factor;

        MobRole(double factor) {
            this.factor = factor;
        }

        public double factor() {
            return factor;
        }

        /** The role named {@code value} (any case, "mini_boss" reads as ELITE); NORMAL when unknown. */
        public static MobRole fromString(String value) {
            if (value == null) return NORMAL;
            String norm = value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            if (norm.equals("MINI_BOSS")) return ELITE;
            for (MobRole role : values()) {
                if (role.name().equals(norm)) return role;
            }
            return NORMAL;
        }
    }

    public static void applyGenericScaling(Mob mob, int level, MobRole role) {
        if (mob == null) return;
        MobRole r = role == null ? MobRole.NORMAL : role;
        int lvl = Math.max(1, level);
        DungeonLevelHelper.setEntityLevel(mob, lvl);
        mob.getPersistentData().putString(TAG_ROLE, r.name().toLowerCase(Locale.ROOT));
        // +2% health and +1% damage per level above 1, times the role's factor.
        double healthBonus = (1.0 + 0.02 * (lvl - 1)) * r.factor() - 1.0;
        double damageBonus = (1.0 + 0.01 * (lvl - 1)) * r.factor() - 1.0;
        scale(mob, Attributes.MAX_HEALTH, HEALTH_SCALING, healthBonus);
        scale(mob, Attributes.ATTACK_DAMAGE, DAMAGE_SCALING, damageBonus);
        mob.setHealth(mob.getMaxHealth());
    }

    private static void scale(Mob mob, Holder<Attribute> attribute, ResourceLocation id, double bonus) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null) return;
        instance.removeModifier(id);
        if (bonus != 0.0) {
            instance.addPermanentModifier(new AttributeModifier(id, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }
}
