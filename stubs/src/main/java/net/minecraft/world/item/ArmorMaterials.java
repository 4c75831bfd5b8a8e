// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public final class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = of("leather", 1, 2, 3, 1, 3, 15, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> CHAIN = of("chainmail", 1, 4, 5, 2, 4, 12, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> IRON = of("iron", 2, 5, 6, 2, 5, 9, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> GOLD = of("gold", 1, 3, 5, 2, 7, 25, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> DIAMOND = of("diamond", 3, 6, 8, 3, 11, 10, 2.0F, 0.0F);
    public static final Holder<ArmorMaterial> TURTLE = of("turtle", 2, 5, 6, 2, 5, 9, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> NETHERITE = of("netherite", 3, 6, 8, 3, 11, 15, 3.0F, 0.1F);

    private ArmorMaterials() {
    }

    private static Holder<ArmorMaterial> of(String name, int boots, int leggings, int chestplate, int helmet, int body,
            int enchantability, float toughness, float knockbackResistance) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Holder<SoundEvent> sound = Holder.direct(SoundEvent.createVariableRangeEvent(
                ResourceLocation.withDefaultNamespace("item.armor.equip_" + name)));
        // Every material gets an empty repair ingredient and a directly held value here, whereas
        // Minecraft's materials name their own repair items and are registry references.
        return Holder.direct(new ArmorMaterial(
                Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, leggings, ArmorItem.Type.CHESTPLATE, chestplate,
                        ArmorItem.Type.HELMET, helmet, ArmorItem.Type.BODY, body),
                enchantability, sound, () -> Ingredient.EMPTY, List.of(new ArmorMaterial.Layer(id)), toughness,
                knockbackResistance));
    }
}
