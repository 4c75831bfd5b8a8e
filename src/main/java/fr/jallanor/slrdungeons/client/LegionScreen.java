/*
 * Shows the roster as clickable cards in two paged bands, regular units on the left and bosses on
 * the right, with army order buttons and bulk summon, dismiss and posts actions below. The widget
 * set is rebuilt rather than edited: rebuild clears it and re-creates it from ClientLegionCache on
 * open, whenever the cache listener fires and after each pager click. The roster is requested on
 * open and again every REFRESH_TICKS ticks. Every legion packet goes through send, so nothing is
 * sent while the server is not listening. Per-action tick counters, counted down in tick, throttle
 * repeated clicks.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.army.ArmyOrder;
import fr.jallanor.slrdungeons.compat.solocraft.MonarchDoors;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.network.ClientArmyCache;
import fr.jallanor.slrdungeons.network.ClientLegionCache;
import fr.jallanor.slrdungeons.network.LegionEntry;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * The Legion screen: the roster split into regular units and bosses, the army-wide
 * orders, and the bulk summon / dismiss actions.
 */
public class LegionScreen extends DungeonPanelScreen {

    private static final int HEADER_Y     = 37;          // header text row; boxes hang right below
    /**
     * Both boxes and their first card row start here, so a card in row r has its top at panelY +
     * BOX_Y + r * CARD_PITCH_Y.
     */
    private static final int BOX_Y        = 51;
    /**
     * Four card rows fit: the last starts 3 * 35 = 105 below the box top and ends at 132, inside
     * 142. The pager row sits 2 pixels below the bottom.
     */
    private static final int BOX_HEIGHT   = 142;
    private static final int LEFT_BOX_X   = 18;
    private static final int LEFT_BOX_WIDTH  = 248;      // = 2 cells of 118 + pitch 124
    private static final int RIGHT_BOX_X  = 284;
    private static final int RIGHT_BOX_WIDTH = 198;      // one wide cell
    private static final int CARD_PITCH_X = 124;
    private static final int CARD_PITCH_Y = 35;
    private static final int CARD_WIDTH  = 118;          // two columns inside the left frame
    private static final int CARD_HEIGHT = 27;

    /**
     * Headings are drawn at MANAGE_Y and ORDERS_Y, and their button rows sit two pixels higher.
     */
    private static final int MANAGE_Y    = 260;
    private static final int MANAGE_BUTTON_Y = 258;

    private static final int ORDERS_Y    = 224;
    private static final int ORDER_BUTTON_Y = 222;
    /**
     * Order button i starts at 72 + i * 96, which leaves a 6-pixel gap between the 90-wide
     * buttons.
     */
    private static final int ORDER_BUTTON_X = 72;
    private static final int ORDER_BUTTON_WIDTH = 90;
    private static final int ORDER_BUTTON_PITCH = 96;
    private static final int ORDER_BUTTON_HEIGHT = 16;

    private static final int CYAN      = 0xFFD0BEFF;     // regular shadows
    private static final int VIOLET    = 0xFFEAD29C;     // bosses
    private static final int MUTED     = 0xFFB4BFD5;

    private static final int REFRESH_TICKS = 40;          // re-request the roster now and then
    /**
     * Ticks each throttle lasts after its action; tick counts them down to zero, and the matching
     * buttons stay off while they are positive.
     */
    private static final int BULK_WAIT_TICKS = 10;
    private static final int DOOR_WAIT_TICKS = 20;
    private static final int ORDER_WAIT_TICKS = 4;        // drops duplicate packets from double clicks

    // The two bands.
    private final List<LegionEntry> normals = new ArrayList<>();
    private final List<LegionEntry> bosses = new ArrayList<>();
    /**
     * Index of the first entry shown in each band, clamped to 0..size-capacity on every rebuild.
     */
    private int normalScroll;
    private int bossScroll;

    /**
     * Counts ticks since open; only its remainder by REFRESH_TICKS is used.
     */
    private int ticksOpen;
    private int bulkWait;
    private int doorWait;
    private int orderWait;

    /**
     * Read in init; it gates the posts button.
     */
    private boolean postsListen;
    /**
     * Left empty when the roster is empty, so renderContent draws no count.
     */
    private String countLabel = "";

    /** Whether any entry is neither summoned nor on an expedition; enables summon-all. */
    private boolean anyResting;
    /** Whether any entry is summoned; enables dismiss-all. */
    private boolean anyOut;
    private Component unitsHeading = Component.empty();
    private Component bossesHeading = Component.empty();
    private Component manageHeading = Component.empty();
    private Component ordersHeading = Component.empty();
    private String hint = "";
    /** Order button labels, built once in {@link #init}; the in-force form is cached too. */
    private final Component[] orderLabels = new Component[ArmyOrder.values().length];
    private final Component[] orderLabelsInForce = new Component[ArmyOrder.values().length];

    public LegionScreen() {
        super(Component.translatable("screen.slrdungeons.monarch.legion.title"));
        // All offsets in this class are relative to panelX/panelY and assume this 500 by 292
        // panel.
        panelW = 500;
        panelH = 292;
    }

    @Override protected boolean allowsNonSystemAccess() {
        return true;
    }

    @Override protected void init() {
        super.init();
        unitsHeading = Component.translatable("screen.slrdungeons.monarch.legion.units");
        bossesHeading = Component.translatable("screen.slrdungeons.monarch.legion.bosses");
        manageHeading = Component.translatable("screen.slrdungeons.monarch.legion.manage");
        ordersHeading = Component.translatable("screen.slrdungeons.legion.orders");
        // The hint is drawn as a plain string, so it is resolved to text once here.
        hint = Component.translatable("screen.slrdungeons.legion.hint").getString();
        // Labels are stored by ordinal so addOrders can switch between the plain and the marked
        // form without translating each frame.
        for (ArmyOrder order : ArmyOrder.values()) {
            String word = Component.translatable(order.nameKey()).getString();
            orderLabels[order.ordinal()] = Component.literal(word);
            orderLabelsInForce[order.ordinal()] =
                    Component.literal("» " + word + " «");
        }
        postsListen = LegionHook.serverListensForPosts();
        // Rebuild whenever the roster cache changes while the screen is open.
        ClientLegionCache.setListener(this::rebuild);
        // The listener is installed before the request so that the reply rebuilds the screen; the
        // immediate rebuild shows whatever is already cached.
        send(ModNetwork::request);
        rebuild();
    }

    @Override public void removed() {
        // Detaches the cache listener so a later roster update cannot rebuild a closed screen.
        ClientLegionCache.clearListener();
        super.removed();
    }

    @Override public void tick() {
        super.tick();
        if (bulkWait > 0) bulkWait--;
        if (doorWait > 0) doorWait--;
        if (orderWait > 0) orderWait--;
        // With REFRESH_TICKS at 40, this requests at ticks 40, 80, 120 and so on; the first
        // request is the one sent by init.
        if (++ticksOpen % REFRESH_TICKS == 0) send(ModNetwork::request);
    }

    /**
     * Eight slots match addCards' 4 * columns for two columns, and bossCapacity's four matches one
     * column. Changing either number alone would make the pager and the cards disagree.
     */
    private static int normalCapacity() {
        return 8;
    }

    private static int bossCapacity() {
        return 4;
    }

    /** Splits the roster into the two bands and computes the bulk-action flags. */
    private void sortEntries() {
        normals.clear();
        bosses.clear();
        anyResting = false;
        anyOut = false;
        // Each entry goes into exactly one band. Summoned entries enable dismiss-all; unsummoned
        // entries with a nonzero expedition enable neither button.
        for (LegionEntry entry : ClientLegionCache.entries()) {
            (isBoss(entry) ? bosses : normals).add(entry);
            if (entry.summoned()) {
                anyOut = true;
            } else if (entry.expedition() == 0) {
                anyResting = true;
            }
        }
    }

    /** Boss verdicts per creature id, cached only once the definition is known. */
    private static final Map<String, Boolean> BOSS_CACHE = new ConcurrentHashMap<>();

    /**
     * Answers from the static cache first, which every screen instance shares. Otherwise the id
     * "bellion" counts as a boss outright, and any other creature is a boss only if its registry
     * definition has a boss-like tier. With no definition the answer is false, but it is not
     * cached, so a definition that is registered later still takes effect.
     */
    private static boolean isBoss(LegionEntry entry) {
        Boolean known = BOSS_CACHE.get(entry.creatureId());
        if (known != null) return known;
        Optional<CreatureDefinition> definition =
                CreatureRegistry.find(entry.creatureId());
        boolean boss = "bellion".equals(entry.creatureId())
                || definition.map(CreatureDefinition::tier)
                        .map(MobTier::isBossLike).orElse(false);
        // A missing definition is not a verdict; do not remember it.
        if (definition.isPresent()) {
            BOSS_CACHE.put(entry.creatureId(), boss);
        }
        return boss;
    }

    /** Clears and rebuilds all widgets from the current roster cache. */
    private void rebuild() {
        // clearWidgets drops every widget, including the cards and pagers from the previous
        // roster, before the new ones are added.
        clearWidgets();
        sortEntries();
        // Scroll is clamped after sorting because the roster may have shrunk since the last
        // rebuild.
        normalScroll = clampScroll(normalScroll, normals.size(), normalCapacity());
        bossScroll = clampScroll(bossScroll, bosses.size(), bossCapacity());
        int total = normals.size() + bosses.size();
        countLabel = total == 0 ? "" : Component.translatable(
                "screen.slrdungeons.legion.count", total).getString();

        // This button stays disabled for DOOR_WAIT_TICKS after pageOne sends its request.
        addRenderableWidget(new SlrWidgets.SlrButton(panelX + 3, panelY + 3, 60, 12,
                Component.translatable("screen.slrdungeons.legion.page1"), this::pageOne)
                .live(null, () -> doorWait <= 0));

        // Cards start 6 pixels inside each box; the boss band uses a single column.
        addCards(normals, normalScroll, panelX + LEFT_BOX_X + 6, 2);
        addCards(bosses, bossScroll, panelX + RIGHT_BOX_X + 6, 1);
        addPager(normals, normalScroll, normalCapacity(), panelX + LEFT_BOX_X, true);
        addPager(bosses, bossScroll, bossCapacity(), panelX + RIGHT_BOX_X, false);

        addOrders();
        // Summon-all also needs anyResting, so it is off when every entry is either summoned or
        // away on an expedition.
        addRenderableWidget(new SlrWidgets.SlrButton(panelX + 72, panelY + MANAGE_BUTTON_Y, 150, 20,
                Component.translatable("screen.slrdungeons.legion.summon_all"), () -> all(true))
                .live(null, () -> bulkWait <= 0 && anyResting));
        addRenderableWidget(new SlrWidgets.SlrButton(panelX + 228, panelY + MANAGE_BUTTON_Y, 150, 20,
                Component.translatable("screen.slrdungeons.legion.dismiss_all"), () -> all(false))
                .live(null, () -> bulkWait <= 0 && anyOut));

        addRenderableWidget(new SlrWidgets.SlrButton(panelX + 384, panelY + MANAGE_BUTTON_Y, 94, 20,
                Component.translatable("screen.slrdungeons.legion.posts"),
                () -> { if (minecraft != null) minecraft.setScreen(new LegionPostsScreen()); })
                .live(null, () -> postsListen));
    }

    /** One button per order; the order currently in force shows its marked label. */
    private void addOrders() {
        for (ArmyOrder order : ArmyOrder.values()) {
            // The index is copied into a final local so that each lambda captures its own button's
            // order.
            final int index = order.ordinal();
            final String id = order.id();
            // The label supplier marks the button whose id equals ClientArmyCache.order(), so the
            // highlight follows the cached order without a rebuild. The button is off during
            // orderWait, or when ArmyClientHooks reports that the server is not listening.
            addRenderableWidget(new SlrWidgets.SlrButton(
                    panelX + ORDER_BUTTON_X + index * ORDER_BUTTON_PITCH, panelY + ORDER_BUTTON_Y,
                    ORDER_BUTTON_WIDTH, ORDER_BUTTON_HEIGHT, orderLabels[index],
                    () -> giveOrder(id))
                    .live(() -> id.equals(ClientArmyCache.order())
                            ? orderLabelsInForce[index] : orderLabels[index],
                            () -> orderWait <= 0 && ArmyClientHooks.serverListens()));
        }
    }

    /**
     * Example: 10 entries with capacity 8 and scroll 16 give min(16, 2) = 2. For 3 entries, total
     * - capacity is -5, so the result is 0.
     */
    private static int clampScroll(int scroll, int total, int capacity) {
        return Math.max(0, Math.min(scroll, total - capacity));
    }

    /** A band's roster as cards: {@code columns} 2 for the units box, 1 for the boss box. */
    private void addCards(List<LegionEntry> entries, int scroll, int x, int columns) {
        // Slot s goes to column s % columns and row s / columns, so with two columns slot 5 sits
        // at x + 124, 70 pixels below the box top. The loop stops early when the band runs out of
        // entries.
        int capacity = 4 * columns;
        for (int slot = 0; slot < capacity; slot++) {
            int index = scroll + slot;
            if (index >= entries.size()) break;
            LegionEntry entry = entries.get(index);
            // A width of 186 leaves 6 pixels on each side inside the 198-wide boss box.
            int cardW = columns == 2 ? CARD_WIDTH : 186;
            addRenderableWidget(new LegionCardButton(
                    x + (slot % columns) * CARD_PITCH_X,
                    panelY + BOX_Y + (slot / columns) * CARD_PITCH_Y,
                    cardW, CARD_HEIGHT, entry, () -> act(entry)));
        }
    }

    /** Up/down buttons under a band whose roster exceeds its capacity. */
    private void addPager(List<LegionEntry> entries, int scroll, int capacity,
                          int boxLeft, boolean outputBand) {
        // No pager is added when a band fits on one page.
        if (entries.size() <= capacity) return;
        int y = panelY + BOX_Y + BOX_HEIGHT + 2;
        addRenderableWidget(new SlrWidgets.SlrButton(boxLeft, y, 34, 12,
                Component.translatable("screen.slrdungeons.legion.up"), () -> {
                    // When outputBand is true, the normals band's scroll moves; otherwise the boss
                    // band's scroll moves.
                    if (outputBand) normalScroll = Math.max(0, normalScroll - capacity);
                    else bossScroll = Math.max(0, bossScroll - capacity);
                    rebuild();
                }));
        addRenderableWidget(new SlrWidgets.SlrButton(boxLeft + 38, y, 34, 12,
                Component.translatable("screen.slrdungeons.legion.down"), () -> {
                    // Paging moves a whole capacity but stops at size - capacity, so the last page
                    // is always full. With 10 normals, paging down from 0 goes to 2 and shows
                    // entries 2 to 9.
                    int max = Math.max(0, entries.size() - capacity);
                    if (outputBand) normalScroll = Math.min(max, normalScroll + capacity);
                    else bossScroll = Math.min(max, bossScroll + capacity);
                    rebuild();
                }));
    }

    @Override protected List<Component> getHoverTooltip(int mouseX, int mouseY) {
        for (GuiEventListener child : children()) {
            // The first card under the pointer wins. Its lines are wrapped to the screen width,
            // and null means no tooltip.
            if (child instanceof LegionCardButton card && card.isMouseOver(mouseX, mouseY)) {
                return TooltipWrap.fit(font, card.tooltipLines(), width);
            }
        }
        return null;
    }

    /**
     * The packet asks for the opposite of the entry's state as cached when the cards were built.
     */
    private void act(LegionEntry entry) {
        boolean summon = !entry.summoned(); // the button offers the opposite state
        send(() -> ModNetwork.legionAction(entry.rosterId(), summon));
    }

    private void all(boolean summon) {
        // This check repeats the button's own condition. The wait starts before sending, so a
        // second click within 10 ticks is ignored.
        if (bulkWait > 0) return;
        bulkWait = BULK_WAIT_TICKS;
        send(() -> ModNetwork.legionBulk(summon));
    }

    private void giveOrder(String id) {
        // The wait is set only when the order is actually given, and the order goes through
        // ArmyClientHooks rather than send.
        if (orderWait <= 0) {
            orderWait = ORDER_WAIT_TICKS;
            ArmyClientHooks.giveOrder(id);
        }
    }

    private void pageOne() {
        // The door is sent as the ordinal of SHADOW_SUMMON. The wait is set even if send drops the
        // packet.
        doorWait = DOOR_WAIT_TICKS;
        send(() -> ModNetwork.monarchDoor(
                MonarchDoors.Door.SHADOW_SUMMON.ordinal()));
    }

    /** Sends only when the server listens on the legion channel. */
    private static void send(Runnable packet) {
        // When the server is not listening, the supplier is never run and nothing happens.
        if (LegionHook.serverListens()) packet.run();
    }

    @Override protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.drawString(font, unitsHeading, panelX + LEFT_BOX_X, panelY + HEADER_Y, CYAN, false);
        graphics.drawString(font, bossesHeading, panelX + RIGHT_BOX_X, panelY + HEADER_Y, VIOLET, false);
        // The count is right-aligned to the boss box's right edge on the header row.
        if (!countLabel.isEmpty()) {
            graphics.drawString(font, countLabel,
                    panelX + RIGHT_BOX_X + RIGHT_BOX_WIDTH - font.width(countLabel),
                    panelY + HEADER_Y, MUTED, false);
        }

        drawBox(graphics, panelX + LEFT_BOX_X, LEFT_BOX_WIDTH, CYAN);
        drawBox(graphics, panelX + RIGHT_BOX_X, RIGHT_BOX_WIDTH, VIOLET);

        graphics.drawString(font, ordersHeading, panelX + LEFT_BOX_X, panelY + ORDERS_Y, CYAN, false);
        graphics.drawString(font, manageHeading, panelX + LEFT_BOX_X, panelY + MANAGE_Y, CYAN, false);

        // Empty roster: show the hint centred over the boxes.
        if (normals.isEmpty() && bosses.isEmpty()) {
            // Centred across the whole panel width and placed near the middle of the boxes'
            // height.
            graphics.drawString(font, hint, panelX + (panelW - font.width(hint)) / 2,
                    panelY + BOX_Y + BOX_HEIGHT / 2 - 4, MUTED, false);
        }
    }

    /** A filled box with a one-pixel border in the band's colour. */
    private void drawBox(GuiGraphics graphics, int left, int width, int color) {
        int top = panelY + BOX_Y;
        // The body is filled first, then four 1-pixel edges are drawn over it: top, bottom, left
        // and right.
        graphics.fill(left, top, left + width, top + BOX_HEIGHT, 0xFF182239);
        graphics.fill(left, top, left + width, top + 1, color);
        graphics.fill(left, top + BOX_HEIGHT - 1, left + width, top + BOX_HEIGHT, color);
        graphics.fill(left, top, left + 1, top + BOX_HEIGHT, color);
        graphics.fill(left + width - 1, top, left + width, top + BOX_HEIGHT, color);
    }
}
