package fr.jallanor.slrdungeons.loot.upgrade;

import fr.jallanor.slrdungeons.loot.hunter.RelicItem;
import fr.jallanor.slrdungeons.loot.material.DivineBladeItem;
import fr.jallanor.slrdungeons.registry.ModItems;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * The readable surface of the upgrade system: storage, colour, tooltips and the
 * costs charged at the forge.
 *
 * <p>The level lives in the item's own CUSTOM_DATA.
 */
public final class ItemUpgrades {

	private static final String PIP_ON = "\u25A0";
	private static final String PIP_OFF = "\u25A1";

	private ItemUpgrades() {
	}

	/** Whether an item can be forged at all — only gate relics and the blade. */
	public static boolean upgradable(@Nullable final ItemStack stack) {
		return stack != null && !stack.isEmpty()
				&& (stack.getItem() instanceof RelicItem || stack.getItem() instanceof DivineBladeItem);
	}

	/** The weight of an item's upgrades. The blade counts for half. */
	public static double weight(final ItemStack stack) {
		// The half weight is passed to UpgradeRules.power with the level.
		return stack.getItem() instanceof DivineBladeItem ? 0.5 : 1.0;
	}

	/** The level a stack carries, 0 when it was never forged. */
	public static int level(@Nullable final ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return 0;
		}
		final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null || !data.contains("slrdungeons_upgrade")) {
			return 0;
		}
		// Clamped on read as well as on write, so a tag set by other means still reads inside the
		// rule's range.
		return UpgradeRules.clampLevel(data.copyTag().getInt("slrdungeons_upgrade"));
	}

	/** Writes the level. 0 strips the tag rather than store an inert number. */
	public static void setLevel(final ItemStack stack, final int level) {
		if (stack.isEmpty()) {
			return;
		}
		final int clamped = UpgradeRules.clampLevel(level);
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			if (clamped == 0) {
				tag.remove("slrdungeons_upgrade");
			} else {
				tag.putInt("slrdungeons_upgrade", clamped);
			}
		});
	}

	/** The multiplier of a stack's own level and weight. */
	public static double power(final ItemStack stack) {
		return UpgradeRules.power(level(stack), weight(stack));
	}

	/**
	 * The damage factor of the blade in the direct attacker's main hand, or 1 when
	 * there is none.
	 */
	public static float bladePower(@Nullable final DamageSource source) {
		// Uses the direct entity, so damage dealt through a projectile has the projectile there
		// and gets a factor of 1.
		final Entity attacker = source == null ? null : source.getDirectEntity();
		if (!(attacker instanceof final Player player)) {
			return 1.0F;
		}
		final ItemStack held = player.getMainHandItem();
		if (!(held.getItem() instanceof DivineBladeItem)) {
			return 1.0F;
		}
		return (float) UpgradeRules.power(level(held), weight(held));
	}

	/** The colour of a level band. */
	public static ChatFormatting colour(final int level) {
		// Bands: 10 and above gold, 8-9 light purple, 6-7 blue, 4-5 green. Anything lower is grey,
		// including 0 and negatives.
		if (level >= 10) {
			return ChatFormatting.GOLD;
		}
		if (level >= 8) {
			return ChatFormatting.LIGHT_PURPLE;
		}
		if (level >= 6) {
			return ChatFormatting.BLUE;
		}
		if (level >= 4) {
			return ChatFormatting.GREEN;
		}
		return ChatFormatting.GRAY;
	}

	/** Appends the level mark to a display name, keeping the name's own decoration. */
	public static Component decorateName(final ItemStack stack, final Component name) {
		final int level = level(stack);
		if (level <= 0) {
			return name;
		}
		return name.copy().append(Component.literal(" +" + level).withStyle(colour(level)));
	}

	/** The tooltip line of an upgraded stack. */
	public static void appendTooltip(final ItemStack stack, final List<Component> tooltip) {
		final int level = level(stack);
		if (level <= 0) {
			return;
		}
		final double multiplier = power(stack);
		// For example, a multiplier of 1.25 shows as "+25%", rounded half up to a whole percent.
		final int percent = (int) Math.round((multiplier - 1.0) * 100.0);
		tooltip.add(Component
				.translatable("tooltip.slrdungeons.upgrade.line",
						Component.literal("+" + level).withStyle(colour(level)),
						Component.literal("+" + percent + "%").withStyle(ChatFormatting.WHITE))
				.withStyle(ChatFormatting.DARK_AQUA)
				.append(Component.literal("  ")).append(pips(level)));
	}

	/** Ten pips, coloured by the level they stand for, the rest left hollow. */
	public static MutableComponent pips(final int level) {
		final int clamped = UpgradeRules.clampLevel(level);
		// Always ten pips in all: level 3 gives three filled in grey and seven hollow. The clamp
		// must keep the level within 0..10, or repeat receives a negative count and throws.
		return Component.literal(PIP_ON.repeat(clamped)).withStyle(colour(clamped))
				.append(Component.literal(PIP_OFF.repeat(10 - clamped))
						.withStyle(ChatFormatting.DARK_GRAY));
	}

	/** The stats line the forge shows for an item at a given level. */
	public static Component statLine(final ItemStack stack, final int level) {
		// Takes the level as an argument rather than reading the stack, so the forge can preview
		// the stats of the target level.
		final double multiplier = UpgradeRules.power(level, weight(stack));

		if (stack.getItem() instanceof DivineBladeItem) {
			final double low = 2.0 * multiplier;
			final double high = 5.0 * multiplier;
			return Component.translatable("forge.slrdungeons.stat.divine_blade",
					number(low) + "-" + number(high) + "%");
		}

		if (stack.getItem() instanceof RelicItem relicItem) {
			// A switch expression over the enum with no default, so adding a relic constant will
			// not compile until it has a stat line here.
			return switch (relicItem.relic()) {
				case EMBER_HEART -> Component.translatable("forge.slrdungeons.stat.relic_ember_heart",
						"+" + number(7.999999821186066 * multiplier) + "%");
				case FROST_EYE -> Component.translatable("forge.slrdungeons.stat.relic_frost_eye",
						number(15.0 * multiplier) + "%");
				case IRON_WILL -> Component.translatable("forge.slrdungeons.stat.relic_iron_will",
						"+" + number(4.0 * multiplier),
						number(25.0 * multiplier) + "%");
				case HUNTERS_EYE -> Component.translatable("forge.slrdungeons.stat.relic_hunters_eye",
						number(32.0 * multiplier));
			};
		}

		return Component.empty();
	}

	/** A number to one decimal, or none at all when it has no decimal to show. */
	private static String number(final double value) {
		// Rounds to one decimal half up, then drops a trailing ".0": 7.25 gives "7.3" and 4.0
		// gives "4". Locale.ROOT keeps the decimal mark a dot whatever the server's locale.
		final double rounded = Math.round(value * 10) / 10.0;
		return rounded == Math.rint(rounded)
				? Long.toString(Math.round(rounded))
				: String.format(Locale.ROOT, "%.1f", rounded);
	}

	/** The ingredient item behind a material. */
	public static Item item(final UpgradeRules.Material material) {
		return switch (material) {
			case GATE_ESSENCE -> ModItems.GATE_ESSENCE.get();
			case VOID_SHARD -> ModItems.VOID_SHARD.get();
			case DIVINE_SHARD -> ModItems.DIVINE_SHARD.get();
			case MONARCH_SIGIL -> ModItems.MONARCH_SIGIL.get();
		};
	}

	/** What the player carries of a material, across the whole inventory. */
	public static int count(final Player player, final Item item) {
		int total = 0;
		// Walks every slot of the inventory container, so materials in any slot count.
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			final ItemStack stack = player.getInventory().getItem(slot);
			if (!stack.isEmpty() && stack.is(item)) {
				total += stack.getCount();
			}
		}
		return total;
	}

	/** Whether a cost can be paid. A creative player forges without shards. */
	public static boolean canPay(final Player player, final UpgradeRules.Cost cost) {
		// A creative player skips both the experience check and the material check.
		if (player.getAbilities().instabuild) {
			return true;
		}
		if (player.experienceLevel < cost.xpLevels()) {
			return false;
		}
		for (final UpgradeRules.Material material : UpgradeRules.Material.values()) {
			if (count(player, item(material)) < cost.count(material)) {
				return false;
			}
		}
		return true;
	}

	/** Takes a cost from the inventory and experience levels. Creative players pay nothing. */
	static void pay(final Player player, final UpgradeRules.Cost cost) {
		if (player.getAbilities().instabuild) {
			return;
		}
		for (final UpgradeRules.Material material : UpgradeRules.Material.values()) {
			int owed = cost.count(material);
			final Item item = item(material);
			// Takes from the lowest slots first and stops once the material is paid off. It takes
			// only what it finds, so callers check canPay first.
			for (int slot = 0; slot < player.getInventory().getContainerSize() && owed > 0; slot++) {
				final ItemStack stack = player.getInventory().getItem(slot);
				if (!stack.isEmpty() && stack.is(item)) {
					final int taken = Math.min(owed, stack.getCount());
					stack.shrink(taken);
					owed -= taken;
				}
			}
		}
		if (cost.xpLevels() > 0) {
			// A negative amount lowers the player's level.
			player.giveExperienceLevels(-cost.xpLevels());
		}
		// Marks the inventory changed after the stacks were shrunk in place.
		player.getInventory().setChanged();
	}
}
