// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    private final Type type;
    private ItemAttributeModifiers defaultModifiers;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Holder<ArmorMaterial> getMaterial() {
        return material;
    }

    public Type getType() {
        return type;
    }

    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    public int getDefense() {
        return material.value().getDefense(type);
    }

    public float getToughness() {
        return material.value().toughness();
    }

    /** A right click wears the piece: it swaps with what its slot held (the game's Equipable.swapWithEquipmentSlot). */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        EquipmentSlot slot = player.getEquipmentSlotForItem(stack);
        ItemStack current = player.getItemBySlot(slot);
        // No curse-of-binding check is made on the worn piece outside creative, unlike Minecraft,
        // so any worn piece can be swapped off.
        if (ItemStack.matches(stack, current)) {
            return InteractionResultHolder.fail(stack);
        }
        ItemStack back = current.isEmpty() ? stack : current.copyAndClear();
        ItemStack worn = player.isCreative() ? stack.copy() : stack.copyAndClear();
        player.setItemSlot(slot, worn);
        return InteractionResultHolder.sidedSuccess(back, level.isClientSide());
    }

    /** Armour, toughness and knockback resistance while worn in this piece's slot (read once the material is bound). */
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        if (defaultModifiers == null) {
            defaultModifiers = buildModifiers();
        }
        return defaultModifiers;
    }

    private ItemAttributeModifiers buildModifiers() {
        ArmorMaterial value = material.value();
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, value.getDefense(type), AttributeModifier.Operation.ADD_VALUE), group)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, value.toughness(), AttributeModifier.Operation.ADD_VALUE), group);
        if (value.knockbackResistance() > 0) {
            builder.add(Attributes.KNOCKBACK_RESISTANCE,
                    new AttributeModifier(id, value.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), group);
        }
        return builder.build();
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        BOOTS(EquipmentSlot.FEET, 13, "boots"),
        BODY(EquipmentSlot.BODY, 16, "body");

        private final EquipmentSlot slot;
        private final int durabilityMultiplier;
        private final String name;

        Type(EquipmentSlot slot, int durabilityMultiplier, String name) {
            this.slot = slot;
            this.durabilityMultiplier = durabilityMultiplier;
            this.name = name;
        }

        public int getDurability(int multiplier) {
            return durabilityMultiplier * multiplier;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        public String getName() {
            return name;
        }
    }
}
