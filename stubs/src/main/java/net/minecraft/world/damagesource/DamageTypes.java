// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The vanilla damage type keys. The stand-in also keeps here the damage types themselves (one
 * holder per key) and the vanilla damage-type tags the game code asks about.
 */
public interface DamageTypes {

    ResourceKey<DamageType> IN_FIRE = Known.key("in_fire");
    ResourceKey<DamageType> CAMPFIRE = Known.key("campfire");
    ResourceKey<DamageType> LIGHTNING_BOLT = Known.key("lightning_bolt");
    ResourceKey<DamageType> ON_FIRE = Known.key("on_fire");
    ResourceKey<DamageType> LAVA = Known.key("lava");
    ResourceKey<DamageType> HOT_FLOOR = Known.key("hot_floor");
    ResourceKey<DamageType> IN_WALL = Known.key("in_wall");
    ResourceKey<DamageType> CRAMMING = Known.key("cramming");
    ResourceKey<DamageType> DROWN = Known.key("drown");
    ResourceKey<DamageType> STARVE = Known.key("starve");
    ResourceKey<DamageType> CACTUS = Known.key("cactus");
    ResourceKey<DamageType> FALL = Known.key("fall");
    ResourceKey<DamageType> FLY_INTO_WALL = Known.key("fly_into_wall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = Known.key("out_of_world");
    ResourceKey<DamageType> GENERIC = Known.key("generic");
    ResourceKey<DamageType> MAGIC = Known.key("magic");
    ResourceKey<DamageType> WITHER = Known.key("wither");
    ResourceKey<DamageType> DRAGON_BREATH = Known.key("dragon_breath");
    ResourceKey<DamageType> DRY_OUT = Known.key("dry_out");
    ResourceKey<DamageType> SWEET_BERRY_BUSH = Known.key("sweet_berry_bush");
    ResourceKey<DamageType> FREEZE = Known.key("freeze");
    ResourceKey<DamageType> STALAGMITE = Known.key("stalagmite");
    ResourceKey<DamageType> FALLING_BLOCK = Known.key("falling_block");
    ResourceKey<DamageType> FALLING_ANVIL = Known.key("falling_anvil");
    ResourceKey<DamageType> FALLING_STALACTITE = Known.key("falling_stalactite");
    ResourceKey<DamageType> STING = Known.key("sting");
    ResourceKey<DamageType> MOB_ATTACK = Known.key("mob_attack");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = Known.key("mob_attack_no_aggro");
    ResourceKey<DamageType> PLAYER_ATTACK = Known.key("player");
    ResourceKey<DamageType> ARROW = Known.key("arrow");
    ResourceKey<DamageType> TRIDENT = Known.key("trident");
    ResourceKey<DamageType> MOB_PROJECTILE = Known.key("mob_projectile");
    ResourceKey<DamageType> SPIT = Known.key("spit");
    ResourceKey<DamageType> WIND_CHARGE = Known.key("wind_charge");
    ResourceKey<DamageType> FIREWORKS = Known.key("fireworks");
    ResourceKey<DamageType> FIREBALL = Known.key("fireball");
    ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = Known.key("unattributed_fireball");
    ResourceKey<DamageType> WITHER_SKULL = Known.key("wither_skull");
    ResourceKey<DamageType> THROWN = Known.key("thrown");
    ResourceKey<DamageType> INDIRECT_MAGIC = Known.key("indirect_magic");
    ResourceKey<DamageType> THORNS = Known.key("thorns");
    ResourceKey<DamageType> EXPLOSION = Known.key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = Known.key("player_explosion");
    ResourceKey<DamageType> SONIC_BOOM = Known.key("sonic_boom");
    ResourceKey<DamageType> BAD_RESPAWN_POINT = Known.key("bad_respawn_point");
    ResourceKey<DamageType> OUTSIDE_BORDER = Known.key("outside_border");
    ResourceKey<DamageType> GENERIC_KILL = Known.key("generic_kill");

    /** The stand-in's table of damage types and vanilla damage-type tags. */
    final class Known {
        private static final Map<ResourceLocation, Holder<DamageType>> HOLDERS = new HashMap<>();
        private static final Map<DamageType, ResourceKey<DamageType>> KEYS = new IdentityHashMap<>();
        /**
         * Vanilla damage-type tags are loaded from data files, and data packs can change them.
         * Here membership is fixed by the sets below, and a tag missing from this map matches
         * nothing in the table.
         */
        private static final Map<String, Set<String>> TAGS = new HashMap<>();

        static {
            TAGS.put("bypasses_armor", Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic",
                    "wither", "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic",
                    "out_of_world", "generic_kill", "sonic_boom", "outside_border"));
            TAGS.put("bypasses_invulnerability", Set.of("out_of_world", "generic_kill"));
            TAGS.put("bypasses_resistance", Set.of("out_of_world", "generic_kill"));
            TAGS.put("bypasses_effects", Set.of("starve"));
            TAGS.put("bypasses_enchantments", Set.of("sonic_boom"));
            TAGS.put("bypasses_shield", Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic",
                    "wither", "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic",
                    "out_of_world", "generic_kill", "sonic_boom", "outside_border", "falling_anvil",
                    "falling_stalactite"));
            TAGS.put("is_fire", Set.of("in_fire", "campfire", "on_fire", "lava", "hot_floor", "unattributed_fireball",
                    "fireball"));
            TAGS.put("is_projectile", Set.of("arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball",
                    "wither_skull", "thrown", "wind_charge"));
            TAGS.put("is_explosion", Set.of("fireworks", "explosion", "player_explosion", "bad_respawn_point"));
            TAGS.put("is_fall", Set.of("fall", "stalagmite"));
            TAGS.put("is_drowning", Set.of("drown"));
            TAGS.put("is_freezing", Set.of("freeze"));
            TAGS.put("is_lightning", Set.of("lightning_bolt"));
            TAGS.put("witch_resistant_to", Set.of("magic", "indirect_magic", "sonic_boom", "thorns"));
            TAGS.put("no_knockback", Set.of("explosion", "player_explosion", "bad_respawn_point", "in_fire",
                    "lightning_bolt", "on_fire", "lava", "hot_floor", "in_wall", "cramming", "drown", "starve",
                    "cactus", "fall", "fly_into_wall", "out_of_world", "generic", "magic", "wither",
                    "dragon_breath", "dry_out", "sweet_berry_bush", "freeze", "stalagmite", "outside_border",
                    "generic_kill", "campfire"));
            TAGS.put("always_most_significant_fall", Set.of("out_of_world"));
            TAGS.put("is_player_attack", Set.of("player", "player_explosion"));
            TAGS.put("damages_helmet", Set.of("falling_anvil", "falling_block", "falling_stalactite"));
            TAGS.put("avoids_guardian_thorns", Set.of("magic", "thorns", "explosion", "player_explosion"));
            TAGS.put("always_triggers_silverfish", Set.of("magic"));
            TAGS.put("no_anger", Set.of("mob_attack_no_aggro"));
        }

        private Known() {
        }

        static ResourceKey<DamageType> key(String name) {
            return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        }

        /** The one holder of the damage type under {@code key}, made on first use. */
        public static synchronized Holder<DamageType> holder(ResourceKey<DamageType> key) {
            // Each type made here has only a msgId and an exhaustion taken from the two switches
            // below. Vanilla's registered types also carry scaling, effects and a death-message
            // type, which this stub leaves out.
            return HOLDERS.computeIfAbsent(key.location(), location -> {
                DamageType type = new DamageType(msgIdOf(location.getPath()), exhaustionOf(location.getPath()));
                KEYS.put(type, key);
                return Holder.direct(type);
            });
        }

        /** The key a damage type was made for, or null for one made elsewhere. */
        @Nullable
        public static synchronized ResourceKey<DamageType> keyOf(DamageType type) {
            return KEYS.get(type);
        }

        /** Whether the damage type under {@code key} is in the vanilla tag named {@code tagPath}. */
        public static boolean inTag(@Nullable ResourceKey<DamageType> key, ResourceLocation tag) {
            if (key == null || !"minecraft".equals(tag.getNamespace())
                    || !"minecraft".equals(key.location().getNamespace())) {
                return false;
            }
            Set<String> members = TAGS.get(tag.getPath());
            return members != null && members.contains(key.location().getPath());
        }

        private static String msgIdOf(String path) {
            return switch (path) {
                case "in_fire" -> "inFire";
                case "on_fire" -> "onFire";
                case "hot_floor" -> "hotFloor";
                case "in_wall" -> "inWall";
                case "fly_into_wall" -> "flyIntoWall";
                case "out_of_world" -> "outOfWorld";
                case "dragon_breath" -> "dragonBreath";
                case "dry_out" -> "dryout";
                case "sweet_berry_bush" -> "sweetBerryBush";
                case "falling_block" -> "fallingBlock";
                case "falling_anvil" -> "anvil";
                case "falling_stalactite" -> "fallingStalactite";
                case "mob_attack", "mob_attack_no_aggro" -> "mob";
                case "mob_projectile" -> "mob";
                case "wither_skull" -> "witherSkull";
                case "unattributed_fireball" -> "onFire";
                case "indirect_magic" -> "indirectMagic";
                case "player_explosion" -> "explosion.player";
                case "sonic_boom" -> "sonic_boom";
                case "bad_respawn_point" -> "badRespawnPoint";
                case "outside_border" -> "outsideBorder";
                case "generic_kill" -> "genericKill";
                case "lightning_bolt" -> "lightningBolt";
                case "wind_charge" -> "mob";
                default -> path;
            };
        }

        private static float exhaustionOf(String path) {
            return switch (path) {
                case "in_wall", "cramming", "drown", "starve", "fall", "fly_into_wall", "out_of_world", "generic",
                     "magic", "wither", "dry_out", "freeze", "outside_border", "generic_kill", "indirect_magic",
                     "thorns", "sonic_boom", "dragon_breath", "stalagmite" -> 0.0F;
                default -> 0.1F;
            };
        }
    }
}
