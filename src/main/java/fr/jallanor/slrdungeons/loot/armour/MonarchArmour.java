package fr.jallanor.slrdungeons.loot.armour;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Monarch plate: four pieces that can be bound to a player.
 *
 * <p>Every bound piece carries its owner and the generation of that player it was bound at.
 * Advancing the player's generation makes every piece bound before it count as no longer
 * bound to them.</p>
 */
public final class MonarchArmour {

    /**
     * These keys live in the item's custom data. Renaming them leaves existing pieces unbound.
     */
    public static final String TAG_OWNER = "slrdungeons_owner";
    public static final String TAG_GENERATION = "slrdungeons_plate_gen";
    /** Lives under the player's {@code PlayerPersisted} compound. */
    public static final String PLAYER_GENERATION = "slrdungeons_plate_generation";

    public static final DeferredRegister<ArmorMaterial> MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "slrdungeons");

    /**
     * Defence per piece, then enchantability 22, the equip sound, void shard as the repair
     * ingredient, toughness 6.0 and knockback resistance 0.4.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MONARCH = MATERIALS.register("monarch",
            () -> new ArmorMaterial(
                    Map.of(
                            ArmorItem.Type.BOOTS, 7,
                            ArmorItem.Type.LEGGINGS, 15,
                            ArmorItem.Type.CHESTPLATE, 19,
                            ArmorItem.Type.HELMET, 7,
                            ArmorItem.Type.BODY, 15),
                    22,
                    ModSounds.FX_CLANG,
                    () -> Ingredient.of((ItemLike) ModItems.VOID_SHARD.get()),
                    List.of(new ArmorMaterial.Layer(SlrDungeons.id("monarch"))),
                    6.0f, 0.4f));

    /* Durability per piece. */
    public static final int HELMET_USES = 1155;
    public static final int CHESTPLATE_USES = 1680;
    public static final int LEGGINGS_USES = 1575;
    public static final int BOOTS_USES = 1365;

    private MonarchArmour() {}

    public static void register(IEventBus modEventBus) {
        MATERIALS.register(modEventBus);
    }

    public static boolean isPiece(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof ArmorItem armour && armour.getMaterial() == MONARCH;
    }

    /** All four pieces worn, each on its own slot and each bound to this player. */
    public static boolean fullSet(Player player) {
        return wornAndBound(player, EquipmentSlot.HEAD)
                && wornAndBound(player, EquipmentSlot.CHEST)
                && wornAndBound(player, EquipmentSlot.LEGS)
                && wornAndBound(player, EquipmentSlot.FEET);
    }

    private static boolean wornAndBound(Player player, EquipmentSlot slot) {
        ItemStack worn = player.getItemBySlot(slot);
        // A bound piece on the wrong slot does not count.
        return isPiece(worn) && slotOf(worn) == slot && isBoundTo(worn, player);
    }

    /** The slot the piece itself is authored for, not merely where it currently sits. */
    @Nullable
    public static EquipmentSlot slotOf(ItemStack stack) {
        // Null for anything that is not a Monarch piece.
        return isPiece(stack) && stack.getItem() instanceof ArmorItem armour ? armour.getEquipmentSlot() : null;
    }

    /** Binds the stack to the player at the given generation and makes it unbreakable if it can break. */
    public static ItemStack bindTo(ItemStack stack, Player player, int generation) {
        // An empty stack is returned unchanged and nothing is written to it.
        if (stack.isEmpty()) return stack;
        UUID owner = player.getUUID();
        // Rebinding overwrites both owner and generation, so a piece belongs to at most one player
        // at a time.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putUUID(TAG_OWNER, owner);
            tag.putInt(TAG_GENERATION, generation);
        });
        // Non-damageable items get no unbreakable component.
        if (stack.isDamageableItem()) stack.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
        return stack;
    }

    /**
     * Is this piece bound to this player, on the player's current generation?
     *
     * <p>Both conditions must hold: the owner matches, and the generation the piece carries
     * is the one its owner is now on.</p>
     */
    public static boolean isBoundTo(ItemStack stack, Player player) {
        if (stack.isEmpty() || player == null) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(TAG_OWNER)) return false;
        CompoundTag tag = data.copyTag();
        return tag.hasUUID(TAG_OWNER)
                && player.getUUID().equals(tag.getUUID(TAG_OWNER))
                && tag.getInt(TAG_GENERATION) == generation(player);
    }

    /** True for a non-empty stack that carries no owner. */
    public static boolean isUnbound(ItemStack stack) {
        // An empty stack is neither bound nor unbound.
        if (stack.isEmpty()) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null || !data.contains(TAG_OWNER);
    }

    public static int generation(Player player) {
        // A missing compound or key reads as 0.
        return player.getPersistentData().getCompound("PlayerPersisted").getInt(PLAYER_GENERATION);
    }

    /** Advances the player's generation: everything bound until now no longer counts as bound. */
    public static int nextGeneration(Player player) {
        CompoundTag data = player.getPersistentData();
        // The compound is put into the player's data first. A tag fetched while missing is not
        // attached, so writes to it would be lost.
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        // Example: the first call moves a player from 0 to 1, unbinding every piece bound at 0.
        int next = persisted.getInt(PLAYER_GENERATION) + 1;
        persisted.putInt(PLAYER_GENERATION, next);
        return next;
    }

    /** A fresh, unbound four-piece set. */
    public static List<ItemStack> set() {
        // Same order as slots(): helmet, chestplate, leggings, boots.
        return List.of(
                new ItemStack((ItemLike) ModItems.MONARCH_HELMET.get()),
                new ItemStack((ItemLike) ModItems.MONARCH_CHESTPLATE.get()),
                new ItemStack((ItemLike) ModItems.MONARCH_LEGGINGS.get()),
                new ItemStack((ItemLike) ModItems.MONARCH_BOOTS.get()));
    }

    public static List<EquipmentSlot> slots() {
        // Same order as set(), so the two lists can be paired by index.
        return List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
    }
}
