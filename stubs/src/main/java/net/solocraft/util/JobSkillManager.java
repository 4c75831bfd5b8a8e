// Stand-in for SoloCraft's net.solocraft.util.JobSkillManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.solocraft.api.HunterMana;
import net.solocraft.entity.BeruDeadBodyEntity;
import net.solocraft.entity.IgrisDeadBodyEntity;
import net.solocraft.entity.ShadowSoulEntity;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.network.SololevelingModVariables;

/**
 * Job skills: each job teaches a set of skills (kept in the player's persistent data by {@link #syncJobSkills}); a
 * learned skill can be cast when off cooldown and paid for in mana. The Shadow Monarch's skills act on the shadow
 * army through {@link ShadowMonarchManager}.
 */
public final class JobSkillManager {

    public static final String LEARNED = "sololeveling_job_skills";
    public static final String ARISE = "Arise";
    public static final String SHADOW_SUMMON = "Shadow Summon";
    public static final String DISMISS_SHADOWS = "Dismiss Shadows";
    public static final String SHADOW_COMMAND = "Shadow Command";
    public static final String SHADOW_EXCHANGE = "Shadow Exchange";
    /** Where Arise reaches, in blocks each way. */
    public static final double ARISE_REACH = 18.0;

    private record Skill(String name, int cooldownTicks, double mana) {}

    private static final Map<Integer, List<Skill>> SKILLS_BY_JOB = Map.of(
            1, List.of(
                    new Skill(ARISE, 20 * 20, 0),
                    new Skill(SHADOW_SUMMON, 20 * 5, 10),
                    new Skill(DISMISS_SHADOWS, 20, 0),
                    new Skill(SHADOW_COMMAND, 20 * 2, 5),
                    new Skill(SHADOW_EXCHANGE, 20 * 30, 20)));

    private JobSkillManager() {}

    public static String cooldownKey(String skill) {
        return "job_skill:" + skill.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /** Makes the player's learned skills those of their current job. */
    public static void syncJobSkills(ServerPlayer player) {
        ListTag learned = new ListTag();
        for (Skill skill : SKILLS_BY_JOB.getOrDefault((int) SololevelingModVariables.of(player).JOB, List.of())) {
            learned.add(StringTag.valueOf(skill.name()));
        }
        player.getPersistentData().put(LEARNED, learned);
    }

    public static boolean hasLearnedSkill(ServerPlayer player, String skill) {
        ListTag learned = player.getPersistentData().getList(LEARNED, Tag.TAG_STRING);
        for (int i = 0; i < learned.size(); i++) {
            if (learned.getString(i).equals(skill)) return true;
        }
        return false;
    }

    private static Skill skill(String name) {
        for (List<Skill> skills : SKILLS_BY_JOB.values()) {
            for (Skill skill : skills) {
                if (skill.name().equals(name)) return skill;
            }
        }
        return null;
    }

    /**
     * Casts a skill from (x, y, z): refused (false) when the skill is unknown or unlearned, on cooldown, short of mana,
     * or (for Arise) with nothing to raise. Otherwise the mana is spent, the cooldown started and true returned.
     */
    public static boolean cast(Level level, double x, double y, double z, ServerPlayer player, String skillName) {
        Skill skill = skill(skillName);
        if (skill == null || !hasLearnedSkill(player, skillName)) return false;
        String key = cooldownKey(skillName);
        if (CooldownManager.isOnCooldown(player, key)) return false;
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        boolean free = HunterMana.isFree(player);
        if (!free && vars.MP < skill.mana()) return false;
        boolean done = switch (skill.name()) {
            case ARISE -> arise(level, x, y, z, player, free);
            case DISMISS_SHADOWS -> {
                ShadowMonarchManager.dismissLoadedOwnedShadows(player, player.level().dimension());
                yield true;
            }
            case SHADOW_COMMAND -> command(player);
            case SHADOW_EXCHANGE -> exchange(player);
            default -> true; // Shadow Summon opens the summon screen on the client: nothing to do here.
        };
        if (!done) return false;
        if (!free && skill.mana() > 0) vars.MP -= skill.mana();
        vars.syncPlayerVariables(player);
        CooldownManager.set(player, key, skill.cooldownTicks());
        return true;
    }

    /** Raises every soul and body in reach that the storage and mana allow; false when none rose. */
    private static boolean arise(Level level, double x, double y, double z, ServerPlayer player, boolean free) {
        if (!(level instanceof ServerLevel server)) return false;
        AABB box = new AABB(x - ARISE_REACH, y - ARISE_REACH, z - ARISE_REACH, x + ARISE_REACH, y + ARISE_REACH, z + ARISE_REACH);
        List<Entity> souls = new ArrayList<>();
        souls.addAll(server.getEntitiesOfClass(ShadowSoulEntity.class, box, e -> e.isAlive() && mayRaise(player, e)));
        souls.addAll(server.getEntitiesOfClass(IgrisDeadBodyEntity.class, box, e -> e.isAlive() && mayRaise(player, e)));
        souls.addAll(server.getEntitiesOfClass(BeruDeadBodyEntity.class, box, e -> e.isAlive() && mayRaise(player, e)));
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        int room = TrueMonarchRules.freeShadowStorage(vars.trueMonarchHeart, vars.shadowstorage, vars.shadowstorageusage);
        double basis = ManaRules.costBasis(player);
        int count = Math.min(room, souls.size());
        if (!free) count = AriseExtractionRules.affordableSouls(vars.MP, basis, count);
        if (count <= 0) return false;
        for (int i = 0; i < count; i++) {
            Entity soul = souls.get(i);
            String type = soul instanceof IgrisDeadBodyEntity ? "igris"
                    : soul instanceof BeruDeadBodyEntity ? "beru"
                    : typeOf(soul.getPersistentData().getString("soultype"));
            // Filing the risen body takes its storage place (a join listener may file its own body instead).
            rise(server, player, soul, type);
            soul.discard();
        }
        if (!free) vars.MP = Math.max(0, vars.MP - AriseExtractionRules.manaCostForSouls(basis, count));
        return true;
    }

    /**
     * The shadow rises where the soul lay: a body stamped with its owner and type (Beru's own shadow, else SoloCraft's
     * own soldier, shadow_sold_1), filed on an idle roster entry once it has joined the level.
     * A join listener may cancel it and raise its own body instead (slrdungeons does for its creatures' souls).
     */
    private static void rise(ServerLevel level, ServerPlayer owner, Entity soul, String type) {
        Entity body = ("beru".equals(type) ? SololevelingModEntities.BERU_SHADOW.get() : SololevelingModEntities.SHADOW_SOLD_1.get()).create(level);
        if (body == null) return;
        body.moveTo(soul.getX(), soul.getY(), soul.getZ(), soul.getYRot(), 0.0F);
        body.getPersistentData().putUUID(ShadowMonarchManager.SHADOW_OWNER, owner.getUUID());
        body.getPersistentData().putString(ShadowMonarchManager.SHADOW_TYPE, type);
        if (level.addFreshEntity(body)) ShadowMonarchManager.tagExistingSummon(owner, body, type);
    }

    private static boolean mayRaise(ServerPlayer player, Entity soul) {
        CompoundTag data = soul.getPersistentData();
        if (!data.hasUUID("slr_arise_owner")) return true;
        UUID owner = data.getUUID("slr_arise_owner");
        return owner.equals(player.getUUID());
    }

    private static String typeOf(String soulType) {
        return soulType == null || soulType.isBlank() || soulType.equals("soldier") ? "knight" : soulType;
    }

    /** Switches the player's loaded shadows between following and clearing the dungeon. */
    private static boolean command(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        boolean any = false;
        for (Entity entity : level.getAllEntities()) {
            if (!player.getUUID().equals(ShadowMonarchManager.getShadowOwnerUUID(entity))) continue;
            CompoundTag data = entity.getPersistentData();
            data.putString("sl_shadow_command", "clear_dungeon".equals(data.getString("sl_shadow_command")) ? "follow" : "clear_dungeon");
            any = true;
        }
        return any;
    }

    /** Swaps places with the player's nearest loaded shadow. */
    private static boolean exchange(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        Entity nearest = null;
        for (Entity entity : level.getAllEntities()) {
            if (!player.getUUID().equals(ShadowMonarchManager.getShadowOwnerUUID(entity)) || !entity.isAlive()) continue;
            if (nearest == null || player.distanceToSqr(entity) < player.distanceToSqr(nearest)) nearest = entity;
        }
        if (nearest == null) return false;
        double px = player.getX(), py = player.getY(), pz = player.getZ();
        player.teleportTo(nearest.getX(), nearest.getY(), nearest.getZ());
        nearest.teleportTo(px, py, pz);
        return true;
    }
}
