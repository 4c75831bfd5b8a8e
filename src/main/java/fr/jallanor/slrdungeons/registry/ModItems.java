/*
 * Declares the mod's items and its two creative tabs through two deferred registers. Every static
 * field is registered in textual order during class initialisation, so the full set is queued
 * before register(IEventBus) attaches ITEMS and TABS to the mod bus. Loops build the per-enum
 * families (rank sigils, relics, runes, artifact pieces) and the per-creature spawn eggs into
 * maps, and the lookup helpers resolve those maps' holders to items. The tab suppliers run later,
 * when the tabs are built, so they can read fields declared after them, such as RUNES and
 * ARTIFACTS.
 */
package fr.jallanor.slrdungeons.registry;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.heart.BlackHeartItem;
import fr.jallanor.slrdungeons.loot.armour.MonarchArmour;
import fr.jallanor.slrdungeons.loot.hunter.AwakeningStoneItem;
import fr.jallanor.slrdungeons.loot.hunter.GoldenKeyItem;
import fr.jallanor.slrdungeons.loot.hunter.HunterItemDrops;
import fr.jallanor.slrdungeons.loot.hunter.HunterItemSignals;
import fr.jallanor.slrdungeons.loot.hunter.LoreItem;
import fr.jallanor.slrdungeons.loot.hunter.ManaDraughtItem;
import fr.jallanor.slrdungeons.loot.hunter.MapFragmentItem;
import fr.jallanor.slrdungeons.loot.hunter.Relic;
import fr.jallanor.slrdungeons.loot.hunter.RelicHandler;
import fr.jallanor.slrdungeons.loot.hunter.RelicItem;
import fr.jallanor.slrdungeons.loot.hunter.ReturnScrollItem;
import fr.jallanor.slrdungeons.loot.material.DivineBladeItem;
import fr.jallanor.slrdungeons.loot.material.DungeonMaterialItem;
import fr.jallanor.slrdungeons.loot.material.GateCompassItem;
import fr.jallanor.slrdungeons.loot.material.GateSigilItem;
import fr.jallanor.slrdungeons.loot.material.GreaterHealingDraughtItem;
import fr.jallanor.slrdungeons.loot.material.GuildFlareItem;
import fr.jallanor.slrdungeons.loot.material.HealingDraughtItem;
import fr.jallanor.slrdungeons.loot.material.HunterInsightItem;
import fr.jallanor.slrdungeons.loot.material.HuntersWardItem;
import fr.jallanor.slrdungeons.loot.material.RankGateSigilItem;
import fr.jallanor.slrdungeons.loot.material.RedGateSigilItem;
import fr.jallanor.slrdungeons.loot.star.CrimsonStarItem;
import fr.jallanor.slrdungeons.quest.ContractItem;
import fr.jallanor.slrdungeons.story.chronicle.ArchivistNotebookItem;
import fr.jallanor.slrdungeons.trial.CommandmentsTabletItem;
import fr.jallanor.slrdungeons.world.call.HuntersHornItem;
import fr.jallanor.slrdungeons.world.call.RedMoonIdolItem;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Tous les items du mod + les onglets créatifs. */
public final class ModItems {

    private ModItems() {}

    /**
     * Item register for the "slrdungeons" namespace. Each name passed to ITEMS.register becomes an
     * item id, so names must be unique across this class, including the names generated in loops.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("slrdungeons");
    /**
     * Holds only the main tab and the creature tab declared further down.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "slrdungeons");

    // === Matériaux génériques ===
    public static final DeferredItem<Item> BEAST_FANG = material("beast_fang", Rarity.COMMON);
    /**
     * Plain materials all come from material(), which pairs the rarity with a source tooltip key
     * built from the item name.
     */
    public static final DeferredItem<Item> CHITIN_PLATE = material("chitin_plate", Rarity.COMMON);
    public static final DeferredItem<Item> GRAVE_MARROW = material("grave_marrow", Rarity.COMMON);
    public static final DeferredItem<Item> DEMON_HORN = material("demon_horn", Rarity.UNCOMMON);
    public static final DeferredItem<Item> BLIGHT_SPORE = material("blight_spore", Rarity.COMMON);
    public static final DeferredItem<Item> VOID_SHARD = material("void_shard", Rarity.RARE);
    public static final DeferredItem<Item> MONARCH_SIGIL = material("monarch_sigil", Rarity.EPIC);
    public static final DeferredItem<Item> DIVINE_SHARD = material("divine_shard", Rarity.EPIC);

    // === Items de chantier ===
    public static final DeferredItem<Item> GATE_SIGIL =
            ITEMS.register("gate_sigil", () -> new GateSigilItem(new Item.Properties()));

    /** Un sceau par rang. */
    public static final Map<DungeonRank, DeferredItem<Item>> RANK_SIGILS = rankSigils();

    /**
     * Registers one sigil per DungeonRank, named from the lowercased rank id: an id such as "B"
     * becomes gate_sigil_b. Locale.ROOT keeps the lowercasing independent of the machine locale.
     * Each supplier captures its own loop rank, so every item is bound to the rank its name
     * carries.
     */
    private static Map<DungeonRank, DeferredItem<Item>> rankSigils() {
        Map<DungeonRank, DeferredItem<Item>> registered = new EnumMap<>(DungeonRank.class);
        for (DungeonRank rank : DungeonRank.values()) {
            registered.put(rank, ITEMS.register(
                    "gate_sigil_" + rank.id().toLowerCase(Locale.ROOT),
                    () -> new RankGateSigilItem(new Item.Properties(), rank)));
        }
        // Map.copyOf returns an immutable map whose iteration order is unspecified. That is why
        // the main tab walks DungeonRank.values() and looks each rank up instead of iterating this
        // map.
        return Map.copyOf(registered);
    }

    public static final DeferredItem<Item> DUNGEON_CONTRACT =
            ITEMS.register("dungeon_contract", () -> new ContractItem(new Item.Properties()));

    public static final DeferredItem<Item> RED_GATE_SIGIL =
            ITEMS.register("red_gate_sigil", () -> new RedGateSigilItem(new Item.Properties()));

    public static final DeferredItem<Item> HEALING_DRAUGHT =
            ITEMS.register("healing_draught", () -> new HealingDraughtItem(new Item.Properties()));

    public static final DeferredItem<Item> HUNTERS_WARD =
            ITEMS.register("hunters_ward", () -> new HuntersWardItem(new Item.Properties()));

    public static final DeferredItem<Item> GATE_COMPASS =
            ITEMS.register("gate_compass", () -> new GateCompassItem(new Item.Properties()));

    public static final DeferredItem<Item> GREATER_HEALING_DRAUGHT =
            ITEMS.register("greater_healing_draught",
                    () -> new GreaterHealingDraughtItem(new Item.Properties()));

    public static final DeferredItem<Item> HUNTER_INSIGHT =
            ITEMS.register("hunter_insight", () -> new HunterInsightItem(new Item.Properties()));

    public static final DeferredItem<Item> GUILD_FLARE =
            ITEMS.register("guild_flare", () -> new GuildFlareItem(new Item.Properties()));

    /**
     * Capped at 16 per stack instead of the default 64.
     */
    public static final DeferredItem<Item> CRIMSON_STAR =
            ITEMS.register("crimson_star", () -> new CrimsonStarItem(
                    new Item.Properties().stacksTo(16)));

    public static final DeferredItem<Item> DIVINE_BLADE =
            ITEMS.register("divine_blade", () -> new DivineBladeItem(new Item.Properties()));

    /**
     * Registered as a plain material with an uncommon rarity, even though it sits among the
     * dedicated item classes.
     */
    public static final DeferredItem<Item> GATE_ESSENCE = material("gate_essence", Rarity.UNCOMMON);

    public static final DeferredItem<Item> MANA_DRAUGHT =
            ITEMS.register("mana_draught", () -> new ManaDraughtItem(new Item.Properties()));

    public static final DeferredItem<Item> RETURN_SCROLL =
            ITEMS.register("return_scroll", () -> new ReturnScrollItem(new Item.Properties()));

    public static final DeferredItem<Item> AWAKENING_STONE =
            ITEMS.register("awakening_stone", () -> new AwakeningStoneItem(new Item.Properties()));

    public static final DeferredItem<Item> GOLDEN_KEY =
            ITEMS.register("golden_key", () -> new GoldenKeyItem(new Item.Properties()));

    // === Arcs narratifs ===
    public static final DeferredItem<Item> ARCHIVIST_NOTEBOOK =
            ITEMS.register("archivist_notebook", () -> new ArchivistNotebookItem(new Item.Properties()));
    public static final DeferredItem<Item> HUNTERS_HORN =
            ITEMS.register("hunters_horn", () -> new HuntersHornItem(new Item.Properties()));
    public static final DeferredItem<Item> DOUBLE_DUNGEON_TABLET =
            ITEMS.register("double_dungeon_tablet",
                    () -> new CommandmentsTabletItem(new Item.Properties()));
    /**
     * Unlike its neighbours, this shard is a plain material with a source tooltip rather than a
     * dedicated item class.
     */
    public static final DeferredItem<Item> RED_MOON_SHARD =
            material("red_moon_shard", Rarity.UNCOMMON);
    public static final DeferredItem<Item> RED_MOON_IDOL =
            ITEMS.register("red_moon_idol", () -> new RedMoonIdolItem(new Item.Properties()));

    // === Reliques ===
    /** Une relique par entrée de l'énumération, dans l'ordre. */
    public static final Map<Relic, DeferredItem<Item>> RELICS = registerRelics();

    /**
     * Creates one RelicItem per Relic constant under relic.itemId(), each limited to a stack of 1,
     * fire resistant and epic. The EnumMap keeps enum order, and the unmodifiable wrapper blocks
     * later changes to the map.
     */
    private static Map<Relic, DeferredItem<Item>> registerRelics() {
        java.util.EnumMap<Relic, DeferredItem<Item>> made = new java.util.EnumMap<>(Relic.class);
        for (Relic relic : Relic.values()) {
            made.put(relic, ITEMS.register(relic.itemId(), () -> new RelicItem(
                    new Item.Properties().stacksTo(1).fireResistant()
                            .rarity(net.minecraft.world.item.Rarity.EPIC), relic)));
        }
        return Collections.unmodifiableMap(made);
    }

    /** L'item d'une relique. */
    public static Item relic(Relic relic) {
        // Resolves the holder, so this works only after item registration has run. Every Relic
        // constant has an entry, so any non-null constant finds one.
        return RELICS.get(relic).get();
    }

    // === Items narratifs ===
    public static final DeferredItem<Item> SEALED_LETTER =
            ITEMS.register("sealed_letter", () -> new LoreItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON),
                    "sealed_letter", net.minecraft.ChatFormatting.YELLOW, false));
    public static final DeferredItem<Item> MAP_FRAGMENT =
            ITEMS.register("map_fragment", () -> new MapFragmentItem(new Item.Properties()));
    public static final DeferredItem<Item> STRANGE_CRYSTAL =
            ITEMS.register("strange_crystal", () -> new LoreItem(
                    new Item.Properties().stacksTo(16).rarity(Rarity.RARE),
                    "strange_crystal", net.minecraft.ChatFormatting.LIGHT_PURPLE, true));
    /**
     * Single-stack, fire resistant and epic like the relics, but built from its own item class.
     */
    public static final DeferredItem<Item> BLACK_HEART =
            ITEMS.register("black_heart", () -> new BlackHeartItem(
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)));

    // Armure Monarque.
    public static final DeferredItem<Item> MONARCH_HELMET =
            ITEMS.register("monarch_helmet", () -> new ArmorItem(MonarchArmour.MONARCH,
                    ArmorItem.Type.HELMET, new Item.Properties().fireResistant()
                            .rarity(Rarity.EPIC).durability(MonarchArmour.HELMET_USES)));
    /**
     * Every Monarch piece shares the MONARCH material. Each takes its durability from its own
     * MonarchArmour constant and, like the helmet, is fire resistant and epic.
     */
    public static final DeferredItem<Item> MONARCH_CHESTPLATE =
            ITEMS.register("monarch_chestplate", () -> new ArmorItem(MonarchArmour.MONARCH,
                    ArmorItem.Type.CHESTPLATE, new Item.Properties().fireResistant()
                            .rarity(Rarity.EPIC).durability(MonarchArmour.CHESTPLATE_USES)));
    public static final DeferredItem<Item> MONARCH_LEGGINGS =
            ITEMS.register("monarch_leggings", () -> new ArmorItem(MonarchArmour.MONARCH,
                    ArmorItem.Type.LEGGINGS, new Item.Properties().fireResistant()
                            .rarity(Rarity.EPIC).durability(MonarchArmour.LEGGINGS_USES)));
    public static final DeferredItem<Item> MONARCH_BOOTS =
            ITEMS.register("monarch_boots", () -> new ArmorItem(MonarchArmour.MONARCH,
                    ArmorItem.Type.BOOTS, new Item.Properties().fireResistant()
                            .rarity(Rarity.EPIC).durability(MonarchArmour.BOOTS_USES)));

    // === Œufs d'apparition ===
    /** Un œuf par créature du catalogue. */
    public static final Map<String, DeferredItem<Item>> SPAWN_EGGS = registerSpawnEggs();

    /**
     * Registers an egg named "<id>_spawn_egg" for each catalogue creature, keyed by the bare
     * creature id; for example, id "wolf" gives wolf_spawn_egg. Ids must be unique, since each one
     * yields both a registry name and a map key. The LinkedHashMap keeps catalogue order, and
     * CREATURE_TAB takes its icon from the first entry. The entity type and both colours are read
     * inside the supplier, so they are evaluated when the item is constructed, not when this loop
     * runs.
     */
    private static Map<String, DeferredItem<Item>> registerSpawnEggs() {
        Map<String, DeferredItem<Item>> registered = new java.util.LinkedHashMap<>();
        for (CreatureDefinition definition : CreatureRegistry.all()) {
            String id = definition.id();
            registered.put(id, ITEMS.register(id + "_spawn_egg",
                    () -> new DeferredSpawnEggItem(CreatureRegistry.mobType(id),
                            eggPrimaryColor(definition), eggSecondaryColor(definition),
                            new Item.Properties())));
        }
        return Collections.unmodifiableMap(registered);
    }

    /** L'œuf d'une créature. */
    public static Item spawnEggFor(String creatureId) {
        // Only ids registered by registerSpawnEggs have an entry. Like the other lookups, this
        // resolves the holder and so needs item registration to have completed.
        return SPAWN_EGGS.get(creatureId).get();
    }

    /** Couleur de l'œuf : celle du rang, blanc par défaut. */
    private static int eggPrimaryColor(CreatureDefinition definition) {
        // Uses the RGB value of the rank colour. When getColor() returns null, the egg base falls
        // back to white 0xFFFFFF.
        return java.util.Objects.requireNonNullElse(
                definition.rank().colour().getColor(), 0xFFFFFF);
    }

    /**
     * Couleur d'accent : celle du tier, noire si elle manque ou si elle
     * se confond avec la couleur principale.
     */
    private static int eggSecondaryColor(CreatureDefinition definition) {
        // Recomputes the primary colour so the comparison below uses exactly the value the egg
        // receives.
        int primary = eggPrimaryColor(definition);
        int accent = java.util.Objects.requireNonNullElse(
                definition.tier().accent().getColor(), 0x000000);
        // Example: a primary of 0xFFAA00 with an accent of 0xFFAA00 gives black 0x000000, so the
        // spots stay distinct. An accent of 0x5555FF against that primary is kept as is. A missing
        // accent was already turned into black above.
        return accent == primary ? 0x000000 : accent;
    }

    /**
     * Main tab, with the plain gate sigil as its icon. Its contents are the explicit list below,
     * so a newly registered item appears here only once it is added to that list. The order of the
     * accept calls is the order players see.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.slrdungeons"))
                    .icon(() -> new ItemStack(GATE_SIGIL.get()))
                    .displayItems((parameters, output) -> {
                        output.accept(GATE_SIGIL.get());
                        // Walks the enum rather than iterating RANK_SIGILS, so the sigils appear
                        // in rank declaration order.
                        for (DungeonRank rank : DungeonRank.values()) {
                            output.accept(RANK_SIGILS.get(rank).get());
                        }
                        output.accept(RED_GATE_SIGIL.get());
                        output.accept(DUNGEON_CONTRACT.get());
                        output.accept(BEAST_FANG.get());
                        output.accept(CHITIN_PLATE.get());
                        output.accept(GRAVE_MARROW.get());
                        output.accept(DEMON_HORN.get());
                        output.accept(BLIGHT_SPORE.get());
                        output.accept(VOID_SHARD.get());
                        output.accept(MONARCH_SIGIL.get());
                        output.accept(DIVINE_SHARD.get());
                        output.accept(DIVINE_BLADE.get());
                        output.accept(HEALING_DRAUGHT.get());
                        output.accept(HUNTERS_WARD.get());
                        output.accept(GATE_COMPASS.get());
                        output.accept(GREATER_HEALING_DRAUGHT.get());
                        output.accept(HUNTER_INSIGHT.get());
                        output.accept(GUILD_FLARE.get());
                        output.accept(CRIMSON_STAR.get());
                        output.accept(GATE_ESSENCE.get());
                        output.accept(MANA_DRAUGHT.get());
                        output.accept(RETURN_SCROLL.get());
                        output.accept(AWAKENING_STONE.get());
                        output.accept(GOLDEN_KEY.get());
                        output.accept(ARCHIVIST_NOTEBOOK.get());
                        output.accept(HUNTERS_HORN.get());
                        output.accept(DOUBLE_DUNGEON_TABLET.get());
                        output.accept(RED_MOON_SHARD.get());
                        output.accept(RED_MOON_IDOL.get());
                        output.accept(MAP_FRAGMENT.get());
                        output.accept(STRANGE_CRYSTAL.get());
                        output.accept(SEALED_LETTER.get());
                        // Relics follow Relic declaration order through relic().
                        for (Relic relic : Relic.values()) {
                            output.accept(relic(relic));
                        }
                        output.accept(BLACK_HEART.get());
                        output.accept(MONARCH_HELMET.get());
                        output.accept(MONARCH_CHESTPLATE.get());
                        output.accept(MONARCH_LEGGINGS.get());
                        output.accept(MONARCH_BOOTS.get());
                        // L'œuf de Porte du datapack SoloCraft.
                        output.accept(
                                fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems
                                        .datapackGateSpawnEgg());
                        // Un cristal de mana par rang connu de SoloCraft.
                        for (DungeonRank rank : DungeonRank.values()) {
                            // Ranks flagged beyondSoloCraft get no crystal here. Every other rank
                            // gets the one returned by SoloCraftItems.manaCrystal.
                            if (!rank.beyondSoloCraft()) {
                            output.accept(
                                    fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems
                                            .manaCrystal(rank));
                            }
                        }
                        // Un runestone par compétence.
                        for (fr.jallanor.slrdungeons.loot.rune.RuneSkill skill
                                : fr.jallanor.slrdungeons.loot.rune.RuneSkill.values()) {
                            // RUNES is declared further down. This code runs only when the tab is
                            // filled, after class initialisation has set that field.
                            output.accept(runeFor(skill));
                        }
                        // Toutes les pièces de chaque set d'artefacts.
                        for (fr.jallanor.slrdungeons.loot.artifact.ArtifactSet set
                                : fr.jallanor.slrdungeons.loot.artifact.ArtifactSet.values()) {
                            // Lists every piece of every set: sets in enum order, and pieces in
                            // Piece order within each set.
                            for (fr.jallanor.slrdungeons.loot.artifact.ArtifactSet.Piece piece
                                    : fr.jallanor.slrdungeons.loot.artifact.ArtifactSet.Piece.values()) {
                                output.accept(artifact(set, piece));
                            }
                        }
                    }).build());

    /** Onglet dédié aux créatures, placé avant l'onglet des œufs d'apparition. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CREATURE_TAB =
            TABS.register("creatures", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.slrdungeons.creatures"))
                    .icon(() -> new ItemStack(SPAWN_EGGS.values().iterator().next().get()))
                    .withTabsAfter(net.minecraft.world.item.CreativeModeTabs.SPAWN_EGGS)
                    .displayItems((parameters, output) -> {
                        // The icon above takes the first SPAWN_EGGS value, so the catalogue must
                        // hold at least one creature. withTabsAfter places this tab before the
                        // vanilla spawn egg tab. Eggs are listed in CreatureRegistry.all() order
                        // and looked up by id.
                        for (CreatureDefinition definition : CreatureRegistry.all()) {
                            output.accept(spawnEggFor(definition.id()));
                        }
                    })
                    .build());

    /** Item « source de butin » simple. */
    private static DeferredItem<Item> material(String name, Rarity rarity) {
        // Builds a DungeonMaterialItem whose tooltip key comes from the name: "beast_fang" gives
        // tooltip.slrdungeons.beast_fang.source. The material fields call it during static
        // initialisation, and it only adds an entry to ITEMS.
        return ITEMS.register(name, () -> new DungeonMaterialItem(
                new Item.Properties(), rarity,
                "tooltip.slrdungeons." + name + ".source"));
    }

    /** Le cristal de mana SoloCraft d'un rang. */
    public static Item starFor(DungeonRank rank) {
        // Returns the SoloCraft mana crystal for the rank, through the same call the main tab uses
        // for its crystals.
        return fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems.manaCrystal(rank);
    }

    /** Les runestones SoloCraft, un par compétence. */
    public static final Map<fr.jallanor.slrdungeons.loot.rune.RuneSkill,
            DeferredItem<Item>> RUNES = registerRunes();

    /**
     * Creates one runestone per RuneSkill, named by skill.runeItemId() and labelled with
     * skill.displayName(). Its rarity follows the skill's tier, and each runestone is single-stack
     * and fire resistant. The EnumMap keeps skill declaration order.
     */
    private static Map<fr.jallanor.slrdungeons.loot.rune.RuneSkill, DeferredItem<Item>> registerRunes() {
        java.util.EnumMap<fr.jallanor.slrdungeons.loot.rune.RuneSkill,
                DeferredItem<Item>> runes = new java.util.EnumMap<>(
                fr.jallanor.slrdungeons.loot.rune.RuneSkill.class);
        for (fr.jallanor.slrdungeons.loot.rune.RuneSkill skill
                : fr.jallanor.slrdungeons.loot.rune.RuneSkill.values()) {
            runes.put(skill, ITEMS.register(skill.runeItemId(),
                    () -> new net.solocraft.api.skill.HunterRunestoneItem(
                            skill.displayName(),
                            new Item.Properties().stacksTo(1).fireResistant()
                                    .rarity(skill.tier().rarity()))));
        }
        return Collections.unmodifiableMap(runes);
    }

    /** Le runestone d'une compétence. */
    public static Item runeFor(
            fr.jallanor.slrdungeons.loot.rune.RuneSkill skill) {
        // Resolves the runestone holder, so this works only after item registration has run.
        return RUNES.get(skill).get();
    }

    /** Les pièces d'artefact, indexées par identifiant d'item. */
    public static final Map<String, DeferredItem<Item>> ARTIFACTS = registerArtifacts();

    /**
     * Registers every set and piece combination under set.itemId(piece). With distinct ids the map
     * holds sets × pieces entries; for example, 3 sets of 4 pieces give 12. The LinkedHashMap
     * keeps set-then-piece order.
     */
    private static Map<String, DeferredItem<Item>> registerArtifacts() {
        java.util.LinkedHashMap<String, DeferredItem<Item>> made = new java.util.LinkedHashMap<>();
        for (fr.jallanor.slrdungeons.loot.artifact.ArtifactSet set
                : fr.jallanor.slrdungeons.loot.artifact.ArtifactSet.values()) {
            for (fr.jallanor.slrdungeons.loot.artifact.ArtifactSet.Piece piece
                    : fr.jallanor.slrdungeons.loot.artifact.ArtifactSet.Piece.values()) {
                String name = set.itemId(piece);
                made.put(name, ITEMS.register(name, () -> new fr.jallanor.slrdungeons.loot.artifact.ArtifactItem(
                        new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC),
                        set, piece)));
            }
        }
        return Collections.unmodifiableMap(made);
    }

    /** La pièce d'un set. */
    public static Item artifact(
            fr.jallanor.slrdungeons.loot.artifact.ArtifactSet set,
            fr.jallanor.slrdungeons.loot.artifact.ArtifactSet.Piece piece) {
        // Rebuilds the key with set.itemId(piece), so it finds the entry only if itemId returns
        // the same string it returned during registration.
        return ARTIFACTS.get(set.itemId(piece)).get();
    }

    /**
     * Calling this method has already run the static initialisers, so all items and tabs are
     * queued in ITEMS and TABS before those registers are attached.
     */
    public static void register(IEventBus modEventBus) {
        // MonarchArmour receives the bus before ITEMS. The armour-piece suppliers read
        // MonarchArmour.MONARCH when they build their items.
        MonarchArmour.register(modEventBus);
        ITEMS.register(modEventBus);
        TABS.register(modEventBus);
        // These three handler classes go on the game event bus, not the mod bus. Registering a
        // class subscribes its static handler methods.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.register(HunterItemDrops.class);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.register(
                RelicHandler.class);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.register(
                HunterItemSignals.class);
    }
}
