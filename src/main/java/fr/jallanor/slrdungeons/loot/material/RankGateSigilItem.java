package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.GateOpener;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.ProceduralDungeonRank;

/**
 * Rank Gate Sigil — used on a block to open a dungeon of this sigil's {@link DungeonRank} through
 * {@link GateOpener}. A sigil may be bound to one dungeon, which it then always opens. The name and
 * tooltip are coloured by rank.
 */
public class RankGateSigilItem extends Item {

	/**
	 * Custom data key holding the dungeon id (the dungeon path with no namespace) the sigil is bound to.
	 */
	public static final String BOUND_DUNGEON = "slrdungeons_bound_dungeon";

	private final DungeonRank rank;

	public RankGateSigilItem(Properties properties, DungeonRank rank) {
		// Stack size is 16, but bindTo writes custom data, and stacks with different custom data
		// do not merge. So bound and unbound sigils, or sigils bound to different dungeons, fill
		// separate slots.
		super(properties.rarity(rarityFor(rank)).stacksTo(16));
		this.rank = rank;
	}

	/**
	 * E and D are uncommon, C and B rare, and every other rank, including any added later, falls
	 * to epic.
	 */
	private static Rarity rarityFor(DungeonRank rank) {
		return switch (rank) {
			case E, D -> Rarity.UNCOMMON;
			case C, B -> Rarity.RARE;
			default -> Rarity.EPIC;
		};
	}

	public DungeonRank rank() {
		return rank;
	}

	/**
	 * Server side: opens the bound dungeon, or a dungeon picked for this rank, and consumes one sigil
	 * unless the player is in creative mode. Fails with a message when nothing can be opened.
	 */
	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		// The client only reports success. Picking, opening and consuming happen on the server.
		if (!(level instanceof ServerLevel server)) {
			return InteractionResult.SUCCESS;
		}
		ProceduralDungeonRank gateRank = SoloCraftCompat.toSoloCraftRank(rank);
		// A bound sigil opens its dungeon; otherwise one is picked for the rank.
		ResourceLocation dungeon = boundDungeon(context.getItemInHand()).orElseGet(() -> pickDungeon(rank, gateRank,
				server.getRandom(), !GateSeeding.redGatesExclusive(server)));
		// Only pickDungeon can yield null here. A bound sigil never reaches this branch.
		if (dungeon == null) {
			tell(context, "message.slrdungeons.rank_sigil.none");
			return InteractionResult.FAIL;
		}
		// When opening fails the sigil is kept, since consumption below happens only after a
		// successful open.
		if (!GateOpener.open(context, server, dungeon, rank)) {
			tell(context, "message.slrdungeons.rank_sigil.none");
			return InteractionResult.FAIL;
		}
		// With no player in the context, nothing is consumed.
		if (context.getPlayer() != null && !context.getPlayer().getAbilities().instabuild) {
			context.getItemInHand().shrink(1);
		}
		return InteractionResult.CONSUME;
	}

	/** Stamp the sigil with the dungeon it must open. */
	public static ItemStack bindTo(ItemStack stack, String dungeonId) {
		// The existing custom data is copied first so other keys on the stack survive. Binding
		// again overwrites the earlier dungeon id.
		CompoundTag tag = new CompoundTag();
		CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
		if (existing != null) {
			tag = existing.copyTag();
		}
		tag.putString(BOUND_DUNGEON, dungeonId);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		return stack;
	}

	/** The dungeon id the sigil is bound to, or empty for an unbound sigil. */
	public static Optional<String> boundDungeonId(ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null) {
			return Optional.empty();
		}
		// A missing key reads as an empty string. A blank id therefore counts as unbound.
		String id = data.copyTag().getString(BOUND_DUNGEON);
		return id.isBlank() ? Optional.empty() : Optional.of(id);
	}

	private static Optional<ResourceLocation> boundDungeon(ItemStack stack) {
		return boundDungeonId(stack).map(id -> ResourceLocation.fromNamespaceAndPath("slrdungeons", id));
	}

	/**
	 * Pick a dungeon among the gate options of {@code gateRank}, preferring our own dungeons whose rank
	 * matches {@code ourRank}; when none match, any option from another namespace is used. Returns null if
	 * there is nothing to pick.
	 */
	static ResourceLocation pickDungeon(DungeonRank ourRank, ProceduralDungeonRank gateRank, RandomSource random, boolean allowRedGate) {
		List<ResourceLocation> ours = new ArrayList<>();
		List<ResourceLocation> others = new ArrayList<>();
		// Options from other namespaces are kept unfiltered. Our own options need a content-index
		// entry of the same rank, and ids the index does not know are dropped.
		for (DatapackDungeonGateHandler.DungeonOption option : DatapackDungeonGateHandler.optionsForRank(gateRank)) {
			if (!"slrdungeons".equals(option.id().getNamespace())) {
				others.add(option.id());
				continue;
			}
			// Red-gate dungeons only count when red gates are not exclusive.
			boolean sameRank = ContentIndex.dungeon(option.id().getPath())
					.map(entry -> entry.rank() == ourRank && (allowRedGate || !entry.redGate()))
					.orElse(false);
			if (sameRank) {
				ours.add(option.id());
			}
		}
		// Other namespaces are only a fallback. With 3 matching own dungeons and 5 foreign ones,
		// the pick is one of the 3.
		List<ResourceLocation> pool = ours.isEmpty() ? others : ours;
		if (pool.isEmpty()) {
			return null;
		}
		return pool.get(random.nextInt(pool.size()));
	}

	private static void tell(UseOnContext context, String key) {
		if (context.getPlayer() != null) {
			context.getPlayer().displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
		}
	}

	/** The item name, in the rank's colour. */
	@Override
	public Component getName(ItemStack stack) {
		return Component.translatable(getDescriptionId(stack)).copy().withStyle(rank.colour());
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltip, flag);
		Optional<String> bound = boundDungeonId(stack);
		if (bound.isPresent()) {
			// A bound sigil shows the translated name of its dungeon.
			tooltip.add(Component.translatable("tooltip.slrdungeons.rank_sigil.bound",
					Component.translatable("dungeon.slrdungeons." + bound.get()).withStyle(rank.colour()))
					.withStyle(ChatFormatting.GRAY));
		} else {
			// An unbound sigil lists the rank id and its level range.
			tooltip.add(Component.translatable("tooltip.slrdungeons.rank_sigil.summary",
					Component.literal(rank.id()).withStyle(rank.colour()), rank.minLevel(), rank.maxLevel())
					.withStyle(ChatFormatting.GRAY));
		}
		// The usage line is always added last, after either variant.
		tooltip.add(Component.translatable("tooltip.slrdungeons.rank_sigil.use")
				.withStyle(ChatFormatting.DARK_GRAY));
	}
}
