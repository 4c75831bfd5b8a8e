// Stand-in for Minecraft's net.minecraft.core.component.DataComponents (not served by any registry): only what slrdungeons calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.component.WrittenBookContent;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = make("custom_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = make("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = make("max_damage");
    public static final DataComponentType<Integer> DAMAGE = make("damage");
    public static final DataComponentType<Unbreakable> UNBREAKABLE = make("unbreakable");
    public static final DataComponentType<Component> CUSTOM_NAME = make("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = make("item_name");
    public static final DataComponentType<Rarity> RARITY = make("rarity");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = make("attribute_modifiers");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = make("enchantment_glint_override");
    public static final DataComponentType<FoodProperties> FOOD = make("food");
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = make("written_book_content");
    public static final DataComponentType<Boolean> FIRE_RESISTANT = make("fire_resistant");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = make("potion_contents");

    private DataComponents() {
    }

    /**
     * Unlike Minecraft, which registers each component type in the data component type registry
     * together with its codecs, this stub only builds an unregistered key whose name serves
     * toString.
     */
    private static <T> DataComponentType<T> make(String name) {
        return DataComponentType.<T>builder().name(name).build();
    }
}
