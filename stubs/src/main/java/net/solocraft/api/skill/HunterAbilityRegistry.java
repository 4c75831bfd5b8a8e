// Stand-in for SoloCraft's net.solocraft.api.skill.HunterAbilityRegistry (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api.skill;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.api.HunterMana;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.CooldownManager;

/**
 * Registered abilities and their executors, by ability id. A player learns abilities (their ids kept in the player's
 * persistent data under {@link #LEARNED}); the last one learnt is the one their ability key casts ({@link #SET}).
 */
public final class HunterAbilityRegistry {

    public static final String LEARNED = "sololeveling_abilities";
    public static final String SET = "sololeveling_ability";

    private static final Map<ResourceLocation, Entry> ABILITIES = new LinkedHashMap<>();

    private HunterAbilityRegistry() {}

    public record Entry(HunterAbility ability, AbilityExecutor executor) {}

    /** Registers (or replaces) an ability under its id. */
    public static synchronized void register(HunterAbility ability, AbilityExecutor executor) {
        ABILITIES.put(ability.id(), new Entry(ability, executor));
    }

    /** The registration under {@code id}, or null. */
    @Nullable
    public static synchronized Entry get(ResourceLocation id) {
        return ABILITIES.get(id);
    }

    /** The registration of the ability called {@code name}, or null. */
    @Nullable
    public static synchronized Entry byName(String name) {
        for (Entry entry : ABILITIES.values()) {
            if (entry.ability().name().equals(name)) return entry;
        }
        return null;
    }

    /** Teaches the player an ability and sets it on their ability key; false when they knew it already. */
    public static boolean learn(ServerPlayer player, HunterAbility ability) {
        CompoundTag data = player.getPersistentData();
        ListTag learned = data.getList(LEARNED, Tag.TAG_STRING);
        String id = ability.id().toString();
        for (int i = 0; i < learned.size(); i++) {
            if (learned.getString(i).equals(id)) return false;
        }
        learned.add(StringTag.valueOf(id));
        data.put(LEARNED, learned);
        data.putString(SET, id);
        return true;
    }

    /**
     * Casts the ability set on the player's key: refused, with a word on the action bar, when none is set, while it
     * cools down or when the mana falls short (LOW 10, MEDIUM 25, HIGH 50). Otherwise the mana is spent, the cooldown
     * started and the ability's executor run.
     */
    public static boolean cast(ServerPlayer player) {
        ResourceLocation id = ResourceLocation.tryParse(player.getPersistentData().getString(SET));
        Entry entry = id == null ? null : get(id);
        if (entry == null) {
            player.displayClientMessage(Component.literal("No ability learnt: use a runestone."), true);
            return false;
        }
        HunterAbility ability = entry.ability();
        String key = "ability:" + id;
        if (CooldownManager.isOnCooldown(player, key)) {
            player.displayClientMessage(Component.literal(ability.name() + " is ready in "
                    + CooldownManager.getRemainingSeconds(player, key) + " s."), true);
            return false;
        }
        double mana = switch (ability.cost()) {
            case LOW -> 10;
            case MEDIUM -> 25;
            case HIGH -> 50;
        };
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        if (!HunterMana.isFree(player)) {
            if (vars.MP < mana) {
                player.displayClientMessage(Component.literal("Not enough mana for " + ability.name() + "."), true);
                return false;
            }
            vars.MP -= mana;
            vars.syncPlayerVariables(player);
        }
        CooldownManager.set(player, key, ability.cooldownTicks());
        player.displayClientMessage(Component.literal(ability.name() + "!").withStyle(ability.accent()), true);
        entry.executor().execute(() -> player);
        return true;
    }
}
