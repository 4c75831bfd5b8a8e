// Stand-in for SoloCraft's net.solocraft.init.SololevelingModItems (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.solocraft.SololevelingMod;
import net.solocraft.item.HunterIDItem;

/** SoloCraft's items, registered under the "sololeveling" namespace (plain items). */
public final class SololevelingModItems {

    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(Registries.ITEM, SololevelingMod.MODID);

    public static final DeferredHolder<Item, Item> E_TIER_SWORD = REGISTRY.register("e_tier_sword", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> D_TIER_SWORD = REGISTRY.register("d_tier_sword", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> C_TIER_SWORD = REGISTRY.register("c_tier_sword", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> B_TIER_SWORD = REGISTRY.register("b_tier_sword", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> A_TIER_SWORD = REGISTRY.register("a_tier_sword", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> S_TIER_SWORD = REGISTRY.register("s_tier_sword", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> SMALL_HEALTH_POTION = REGISTRY.register("small_health_potion", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> SMALL_MANA_POTION = REGISTRY.register("small_mana_potion", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> SMALL_FATIGUE_POTION = REGISTRY.register("small_fatigue_potion", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MEDIUM_HEALTH_POTION = REGISTRY.register("medium_health_potion", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MEDIUM_MANA_POTION = REGISTRY.register("medium_mana_potion", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MEDIUM_FATIGUE_POTION = REGISTRY.register("medium_fatigue_potion", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> LARGE_HEALTH_POTION = REGISTRY.register("large_health_potion", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> LARGE_MANA_POTION = REGISTRY.register("large_mana_potion", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> LARGE_FATIGUE_POTION = REGISTRY.register("large_fatigue_potion", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MANA_CRYSTAL_E = REGISTRY.register("mana_crystal_e", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MANA_CRYSTAL_D = REGISTRY.register("mana_crystal_d", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MANA_CRYSTAL_C = REGISTRY.register("mana_crystal_c", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MANA_CRYSTAL_B = REGISTRY.register("mana_crystal_b", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MANA_CRYSTAL_A = REGISTRY.register("mana_crystal_a", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MANA_CRYSTAL_S = REGISTRY.register("mana_crystal_s", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> SHADOW_ARMOR_HELMET = REGISTRY.register("shadow_armor_helmet", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> SHADOW_ARMOR_CHESTPLATE = REGISTRY.register("shadow_armor_chestplate", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> SHADOW_ARMOR_LEGGINGS = REGISTRY.register("shadow_armor_leggings", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> SHADOW_ARMOR_BOOTS = REGISTRY.register("shadow_armor_boots", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> DATAPACK_GATE_SPAWN_EGG = REGISTRY.register("datapack_gate_spawn_egg", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MAGIC_READER = REGISTRY.register("magic_reader", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> HUNTER_ID = REGISTRY.register("hunter_id",
            () -> new HunterIDItem(new Item.Properties().stacksTo(1)));

    private SololevelingModItems() {}
}
