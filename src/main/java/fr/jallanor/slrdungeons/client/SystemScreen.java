/*
 * Draws the Monarch system panel and keeps it in step with client-side state without reopening.
 * init builds the door, tab, aura, reroll, status and trial widgets, then calls refresh, which
 * computes every string, colour, width and row position into fields. tick calls refresh again,
 * which returns at once unless the state hash, the evolution revision, the goals revision, the
 * layout width or the wall-clock minute changed. Rendering only reads those cached fields: header,
 * selected tab content, widgets, lock marks, reveal veil, then tooltips. The layout must be fitted
 * in init before refresh or any draw, since both read it.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.client.status.StatusClient;
import fr.jallanor.slrdungeons.economy.HunterGold;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicClock;
import fr.jallanor.slrdungeons.network.ClientSystemEvolution;
import fr.jallanor.slrdungeons.network.ClientSystemState;
import fr.jallanor.slrdungeons.network.GoalsNetwork;
import fr.jallanor.slrdungeons.progress.MonarchPower;
import fr.jallanor.slrdungeons.progress.Skill;
import fr.jallanor.slrdungeons.progress.system.PurchaseReport;
import fr.jallanor.slrdungeons.progress.system.SystemFeature;
import fr.jallanor.slrdungeons.progress.system.SystemTier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** The Monarch's main system screen: tabs for the overview, status, daily goals and evolution,
 *  with doors to the other screens. Which tabs can be opened follows the unlock flags the client
 *  receives ({@link ClientSystemEvolution}); {@link #tick()} re-checks them, so a change made
 *  elsewhere shows here without closing the screen. */
public class SystemScreen extends Screen {

    /**
     * Order matters: index i here is also metricLabels[i], metricValues[i] (filled in refresh as
     * skill points, points, powers, gold) and the colour array in overview.
     */
    private static final String[] METRICS =
            {"skillpoints", "points", "powers", "gold"};
    private static final int STATUS_BUTTON_WIDTH = 60;
    /**
     * The trial button sits to the left of the status button with a 4-pixel gap, so both widths
     * enter its x position.
     */
    private static final int TRIAL_BUTTON_WIDTH = 84;

    /** The tabs of the screen. */
    private enum Tab {
        /**
         * Tabs with a null feature are treated as open by open(), which is what lets refresh read
         * needs.tier() only for locked tabs.
         */
        OVERVIEW(null),
        STATUS(SystemFeature.STATUS_WINDOW),
        DAILY(SystemFeature.DAILY_TASK),
        EVOLUTION(null);

        /** The feature that must be unlocked to open this tab, or null if always open. */
        private final SystemFeature needs;

        Tab(SystemFeature needs) {
            this.needs = needs;
        }

        /**
         * For example STATUS gives "screen.slrdungeons.system.tab.status"; Locale.ROOT keeps the
         * lower-casing independent of the player's locale.
         */
        String key() {
            return "screen.slrdungeons.system.tab." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** The tab the player last chose, restored when the screen is opened again. */
    private static Tab lastTab = Tab.OVERVIEW;

    /** The layout of this screen, fitted in init. */
    private MonarchLayout layout;

    /**
     * The shown tab of this instance; it may differ from lastTab only after refresh falls back to
     * the overview.
     */
    private Tab tab = Tab.OVERVIEW;

    /** The tab bar, kept for its tooltips and lock marks. */
    private final SlrWidgets.SlrButton[] tabButtons = new SlrWidgets.SlrButton[Tab.values().length];
    /**
     * Kept so select and refresh can show it only on the status tab.
     */
    private SlrWidgets.SlrButton auraButton;

    // ---- cached strings ------------------------------------------------------------------------
    private String titleLine = "", authorityLine = "";
    private final String[] metricLabels = new String[METRICS.length];
    private String objectiveLabel = "", quest = "", questLine = "", standingLine = "";
    /**
     * Quest completion in 0..1, used as the fill share of the objective bar in overview.
     */
    private float progress;

    private SystemTier tier = SystemTier.NASCENT;
    private boolean shadow;
    /**
     * Defaults keep the header drawable before the first refresh sets the real tier.
     */
    private int accent = SystemTier.NASCENT.accent();

    // ---- the Status and Evolution tabs -----------------------------------------------------
    private String badgeLine = "", tierCount = "", nextLine = "", nextUnlock = "";
    private float tierFraction;
    private final String[] statusLeft = new String[5];
    private final String[] statusRight;

    /**
     * Holds 0xFFF2F4FC for an unlocked line and 0xFF6A7390 for a locked one; status() uses the
     * difference to decide whether to draw a lock mark.
     */
    private final int[] statusRightColour = new int[5];
    /**
     * These evolution arrays are indexed by SystemTier ordinal and rebuilt together in
     * buildEvolution.
     */
    private final String[] evolutionRows = new String[SystemTier.values().length];
    private final String[] evolutionPoints = new String[SystemTier.values().length];
    private final int[] evolutionPointsWidth = new int[SystemTier.values().length];
    private final int[] evolutionColour = new int[SystemTier.values().length];
    private final int[] evolutionPointsColour = new int[SystemTier.values().length];
    private int tierCountWidth;

    {
        statusRight = new String[5];
    }

    // ---- Daily goals tab, built on ClientGoalsBoard ----------------------------------------
    /** Every board row the panel could ever hold: 3 daily lines and 2 weekly lines. */
    private static final int BOARD_ROWS = 5;

    private boolean taskShown, taskDone;
    private float taskFraction;
    private String taskLine = "", taskCount = "";
    private int taskCountWidth, taskY;

    private boolean boardShown;
    private String boardNote = "", boardFooter = "";
    /**
     * Negative y values mean "not drawn"; buildDaily resets them before laying out rows.
     */
    private int boardNoteY, boardFooterY = -1;
    private final String[] boardHeaders = new String[2], boardTimers = new String[2];
    private final int[] boardTimerWidths = new int[2];
    private final int[] boardHeaderY = new int[2];
    /**
     * Rows 0 to 2 hold daily lines and rows 3 and 4 weekly lines, matching the reroll slot numbers
     * row + 1.
     */
    private final String[] rowText = new String[BOARD_ROWS];
    private final String[] rowCount = new String[BOARD_ROWS];
    private final int[] rowCountWidth = new int[BOARD_ROWS];
    private final int[] rowY = new int[BOARD_ROWS];
    private final boolean[] rowDone = new boolean[BOARD_ROWS];
    /**
     * True only for a laid-out, unfinished row while the board allows a reroll; showRerolls reads
     * it.
     */
    private final boolean[] rerollWanted = new boolean[BOARD_ROWS];
    /**
     * Prefilled with empty lists so set(row, ...) in buildDaily never runs past the list size.
     */
    private final List<List<Component>> rowTooltips =
            new ArrayList<>(Collections.nCopies(BOARD_ROWS, List.<Component>of()));
    private final SlrWidgets.SlrButton[] rerollButtons = new SlrWidgets.SlrButton[BOARD_ROWS];

    /** The goals board revision the daily tab was last built for. */
    private int builtGoals = Integer.MIN_VALUE;

    /** The wall-clock minute the reset timers were last built for. */
    private long builtMinute = Long.MIN_VALUE;

    /** Whether the server accepts the aura toggle. */
    private boolean listens;

    /** Both states of the aura button label, translated once. */
    private final Component auraOn = Component.translatable("screen.slrdungeons.system.status.aura_on");
    private final Component auraOff = Component.translatable("screen.slrdungeons.system.status.aura_off");

    /**
     * Fits the metric labels and the objective label to the current width; called from init before
     * refresh, since their widths depend on the layout.
     */
    private void layOut() {
        int w = layout.width();
        int statWidth = statWidth(w);
        for (int i = 0; i < METRICS.length; i++) {
            // Each label gets the stat box width minus 14 pixels, matching the 7-pixel inset used
            // by metric() on the left.
            metricLabels[i] = fit(Component.translatable("screen.slrdungeons.monarch." + METRICS[i]).getString(), statWidth - 14);
        }
        objectiveLabel = fit(Component.translatable("screen.slrdungeons.monarch.objective").getString(), w - 40);
    }

    public SystemScreen() {
        super(Component.translatable("screen.slrdungeons.monarch.title"));
    }

    private final SlrWidgets.Reveal reveal = new SlrWidgets.Reveal();

    protected void init() {
        reveal.beginOnce();
        // Fitted from the current screen size on every init, including after a window resize.
        this.layout = MonarchLayout.fit(this.width, this.height);
        int left = layout.left();
        int top = layout.top();
        int width = layout.width();
        // --- Door buttons, three per row ---------------------------------------------------------
        String[] keys = {"court", "legion", "abilities", "skills", "quests", "contracts", "codex", "market", "shop"};
        // Each action pairs with the key at the same index; the abilities and trial doors close
        // this screen first and then send a server command instead of opening another screen.
        Runnable[] actions = {
                () -> this.minecraft.setScreen(new CourtScreen()),
                () -> this.minecraft.setScreen(new LegionScreen()),
                () -> {this.onClose(); if (this.minecraft.player != null) this.minecraft.player.connection.sendCommand("slrdungeons abilities");},
                () -> this.minecraft.setScreen(new SkillScreen()),
                () -> this.minecraft.setScreen(new QuestScreen()),
                () -> this.minecraft.setScreen(new ContractScreen()),
                () -> this.minecraft.setScreen(new CodexScreen()),
                () -> this.minecraft.setScreen(new ExchangeScreen()),
                () -> this.minecraft.setScreen(new ShopScreen())
        };
        for (int i = 0; i < keys.length; i++) {
            // Three columns per row: index i goes to column i % 3 and row i / 3, so the fifth door
            // (i = 4) lands in the middle column of the second row.
            SlrWidgets.SlrButton button = new SlrWidgets.SlrButton(left + 12 + (i % 3) * (layout.columnWidth() + 6),
                    layout.navigationY() + (i / 3) * (layout.buttonHeight() + 5), layout.columnWidth(), layout.buttonHeight(),
                    Component.translatable("screen.slrdungeons.system.door." + keys[i]), actions[i]);
            button.setTooltip(Tooltip.create(Component.translatable("screen.slrdungeons.monarch.door." + keys[i])));
            this.addRenderableWidget(button);
        }
        // --- Tab bar, just under the tier band ----------------------------------------------------
        int tabWidth = (width - 24 - 12) / 4;
        for (Tab each : Tab.values()) {
            // The open(each) supplier is passed as a lambda, so the tab state is read from the
            // unlock flags at the time it is asked for, not fixed at init.
            SlrWidgets.SlrButton tabButton = new SlrWidgets.SlrButton(left + 12 + each.ordinal() * (tabWidth + 4), top + 40,
                    tabWidth, 13, Component.translatable(each.key()), () -> select(each))
                    .live(null, () -> open(each));
            tabButtons[each.ordinal()] = tabButton;
            this.addRenderableWidget(tabButton);
        }
        // --- The aura toggle, active only with the status window unlocked and a listening server --
        listens = SystemEvolutionClient.serverListens();
        // The label flips between auraOn and auraOff from the client's aura flag; it is usable
        // only when the status window is unlocked and listens is true.
        auraButton = new SlrWidgets.SlrButton(left + width - 12 - 86, contentBottom() - 13, 86, 13,
                Component.empty(), SystemEvolutionClient::toggleAura)
                .live(() -> ClientSystemEvolution.aura() ? auraOn : auraOff,
                        () -> ClientSystemEvolution.unlocked(SystemFeature.STATUS_WINDOW) && listens);
        this.addRenderableWidget(auraButton);
        // --- The board's reroll buttons, one per row, positioned when the board is built ----------
        Tooltip rerollTip = Tooltip.create(Component.translatable("screen.slrdungeons.goals.reroll"));
        for (int row = 0; row < BOARD_ROWS; row++) {
            // Slots are numbered from 1, so board row 0 rerolls slot 1.
            final int slot = row + 1;
            // Created at a placeholder position and hidden; buildDaily moves it beside its row and
            // showRerolls decides its visibility.
            SlrWidgets.SlrButton reroll = new SlrWidgets.SlrButton(left, top, 11, 10, Component.literal("↻"),
                    () -> GoalsClient.reroll(slot));
            reroll.setTooltip(rerollTip);
            reroll.visible = false;
            rerollButtons[row] = reroll;
            this.addRenderableWidget(reroll);
        }
        // --- Status and trial buttons above the doors ---------------------------------------------
        SlrWidgets.SlrButton status = new SlrWidgets.SlrButton(left + width - 12 - STATUS_BUTTON_WIDTH,
                layout.navigationY() - 15, STATUS_BUTTON_WIDTH, 12,
                Component.translatable("screen.slrdungeons.system.door.status"),
                () -> StatusClient.open(this));
        status.setTooltip(Tooltip.create(Component.translatable("screen.slrdungeons.monarch.door.status")));
        this.addRenderableWidget(status);
        SlrWidgets.SlrButton trial = new SlrWidgets.SlrButton(
                left + width - 12 - STATUS_BUTTON_WIDTH - 4 - TRIAL_BUTTON_WIDTH, layout.navigationY() - 15,
                TRIAL_BUTTON_WIDTH, 12,
                Component.translatable("screen.slrdungeons.system.door.trial"), () -> {
            this.onClose();
            if (this.minecraft.player != null) this.minecraft.player.connection.sendCommand("slrdungeons trial enter");
        });
        trial.setTooltip(Tooltip.create(Component.translatable("screen.slrdungeons.monarch.door.trial")));
        this.addRenderableWidget(trial);
        // The remembered tab is used only if it is still open, otherwise the screen starts on the
        // overview.
        tab = open(lastTab) ? lastTab : Tab.OVERVIEW;
        layOut();
        // Clearing the key makes the refresh below rebuild every cached line for the new widgets,
        // even if the client state has not moved since the last init; clearing the revision also
        // resets the tooltips of the new tab buttons.
        builtKey = Long.MIN_VALUE;
        builtRevision = Integer.MIN_VALUE;
        refresh();
    }

    /** A tab is open when its feature is unlocked; the daily tab is also open while the goals
     *  board is shown. */
    private boolean open(Tab each) {
        // The daily tab opens either through the board or through the daily task unlock.
        if (each == Tab.DAILY && ClientGoalsBoard.shown()) return true;
        return each.needs == null || ClientSystemEvolution.unlocked(each.needs);
    }

    private void select(Tab each) {
        // Clicks on a locked tab do nothing, so lastTab only ever records an open tab.
        if (!open(each)) return;
        tab = each;
        // lastTab is static, so the choice carries over to the next SystemScreen instance.
        lastTab = each;
        auraButton.visible = tab == Tab.STATUS;
        showRerolls();
    }

    /** Reroll buttons show only on the daily tab, beside a drawn row that wants one. */
    private void showRerolls() {
        for (int row = 0; row < BOARD_ROWS; row++) {
            // A row whose rowY is -1 was not laid out (no goal, or cut off at the bottom), so its
            // button stays hidden even if the tab and board allow rerolls.
            rerollButtons[row].visible = tab == Tab.DAILY && boardShown
                    && rerollWanted[row] && rowY[row] >= 0;
        }
    }

    private int contentBottom() {
        return layout.contentBottom();
    }

    @Override
    public void tick() {
        // Re-check the server and rebuild the cached lines if anything moved.
        listens = SystemEvolutionClient.serverListens();
        // The serverListens result is re-read every tick because the aura button's active check
        // reads listens.
        refresh();
    }

    private int contentTop() {
        return layout.contentTop();
    }

    private static int statWidth(int width) {
        // Four boxes with 12-pixel side margins and three 4-pixel gaps; a width of 300 gives (300
        // - 24 - 12) / 4 = 66.
        return (width - 12 - 12 - (METRICS.length - 1) * 4) / METRICS.length;
    }

    /** A hash of the client state the cached lines are computed from. */
    private static long stateKey() {
        // Folds the held flag, quest step and total, points, skill points, gold, quest name, rank
        // and every skill level with a factor of 31, then one bit per Monarch power.
        long key = ClientSystemState.held() ? 1L : 0L;
        key = key * 31L + ClientSystemState.step();
        key = key * 31L + ClientSystemState.total();
        key = key * 31L + ClientSystemState.points();
        key = key * 31L + ClientSystemState.skillPoints();
        key = key * 31L + gold();
        key = key * 31L + System.identityHashCode(ClientSystemState.questName());
        key = key * 31L + System.identityHashCode(ClientSystemState.rank());
        for (Skill skill : Skill.values()) key = key * 31L + ClientSystemState.skillLevel(skill.ordinal());
        for (MonarchPower power : MonarchPower.values())
            key = key * 2L + (ClientSystemState.holdsPower(power.ordinal()) ? 1 : 0);
        return key;
    }

    /** Last values the cached lines were computed from. */
    private long builtKey = Long.MIN_VALUE;
    private int builtRevision = Integer.MIN_VALUE;
    private int builtWidth = -1;

    /**
     * Recomputes every cached line when anything it depends on moved; called from init and from
     * each tick.
     */
    private void refresh() {
        long key = stateKey();
        int revision = ClientSystemEvolution.revision();
        int goals = ClientGoalsBoard.revision();
        // Whole minutes since the epoch, e.g. 125000 ms gives 2; a new minute forces a rebuild so
        // the reset timers count down.
        long minute = System.currentTimeMillis() / 60_000L;
        // Five checks must all match to skip work: state hash, evolution revision, layout width,
        // goals revision and minute.
        if (key == builtKey && revision == builtRevision && layout.width() == builtWidth
                && goals == builtGoals && minute == builtMinute) return;
        // Tab tooltips and the fallback tab depend only on unlocks, width and the goals board, not
        // on the state hash or the minute.
        boolean evolutionMoved = revision != builtRevision || layout.width() != builtWidth
                || goals != builtGoals;
        builtKey = key;
        builtRevision = revision;
        builtWidth = layout.width();
        builtGoals = goals;
        builtMinute = minute;

        int width = layout.width();
        int statWidth = statWidth(width);
        this.tier = ClientSystemEvolution.tier();
        this.shadow = ClientSystemEvolution.shadowMonarch();
        this.accent = SystemEvolutionStyle.accent(tier, shadow);

        this.titleLine = fit(Component.translatable(tier.nameKey(shadow)).getString(), width - 56 - 104);
        this.authorityLine = fit(Component.translatable(ClientSystemState.held()
                ? "screen.slrdungeons.monarch.authority" : "screen.slrdungeons.court.locked").getString(), width - 56 - 104);

        int wiredCount = 0;
        for (MonarchPower power : MonarchPower.values()) if (ClientSystemState.holdsPower(power.ordinal())) wiredCount++;
        // Values are fitted to the same width as the labels in layOut.
        this.metricValues[0] = fit(String.valueOf(ClientSystemState.skillPoints()), statWidth - 14);
        this.metricValues[1] = fit(String.valueOf(ClientSystemState.points()), statWidth - 14);
        // Shows powers held out of all MonarchPower values, e.g. "3 / 8".
        this.metricValues[2] = fit(wiredCount + " / " + MonarchPower.values().length, statWidth - 14);
        this.metricValues[3] = fit(HunterGold.format(gold()), statWidth - 14);

        this.quest = ClientSystemState.questName();
        // An empty quest name shows the "free" text instead of an empty line.
        this.questLine = fit(quest.isEmpty() ? Component.translatable("screen.slrdungeons.monarch.free").getString()
                : Component.translatable(quest).getString(), width - 40);
        // A total of zero or less gives 0 to avoid dividing by zero; otherwise step / total is
        // clamped, e.g. 3 / 4 gives 0.75 and 5 / 4 gives 1.
        this.progress = ClientSystemState.total() <= 0 ? 0f : Math.min(1f, Math.max(0f, (float) ClientSystemState.step() / ClientSystemState.total()));
        this.standingLine = fit(standing(ClientSystemState.rank()) + "  ·  " + ClientSystemState.step()
                + " / " + ClientSystemState.total(), width - 24 - 60 - 6);

        // buildEvolution runs first because it fills tier-dependent lines; both use the tier,
        // shadow and accent set above.
        buildEvolution(width);
        buildDaily(width);
        // Tab locks follow the tier and the goals board; fall back to the overview if the
        // current tab closed.
        if (evolutionMoved) {
            for (Tab each : Tab.values()) {
                // Only a locked tab reaches the tooltip branch, and a tab with null needs is open,
                // so needs.tier() is never read from null here.
                tabButtons[each.ordinal()].setTooltip(open(each) ? null
                        : Tooltip.create(Component.translatable("screen.slrdungeons.system.tab.locked",
                                each.needs.tier().number(), Component.translatable(each.needs.tier().nameKey(shadow)))));
            }
            if (!open(tab)) tab = Tab.OVERVIEW;
        }
        // Recomputed on every rebuild because the fallback above may have changed the tab.
        auraButton.visible = tab == Tab.STATUS;
        showRerolls();
    }

    /** Builds the lines of the status and evolution tabs. */
    private void buildEvolution(int width) {
        int invested = ClientSystemEvolution.invested();
        this.badgeLine = Component.translatable("screen.slrdungeons.system.tier_badge", tier.number()).getString();
        // At the top tier the count shows the summit text and the tier bar is drawn full.
        if (tier.atTop()) {
            this.tierCount = Component.translatable("screen.slrdungeons.system.tier_summit", invested).getString();
            this.tierFraction = 1f;
        } else {
            this.tierCount = invested + " / " + tier.next().invested();
            // The span is at least 1 so equal thresholds cannot divide by zero; with the tier at
            // 10, the next at 30 and 20 invested the bar fills (20 - 10) / 20 = 0.5.
            int span = Math.max(1, tier.next().invested() - tier.invested());
            this.tierFraction = Math.max(0f, Math.min(1f, (float) (invested - tier.invested()) / span));
        }

        // Two columns of text inside the 18-pixel insets with a 6-pixel gap between them.
        int column = (width - 36) / 2;
        this.statusLeft[0] = fit(Component.translatable("screen.slrdungeons.system.status.health",
                PurchaseReport.number(ClientSystemEvolution.maxHealth()), percentOf(tier.healthPercent())).getString(), column);
        this.statusLeft[1] = fit(Component.translatable("screen.slrdungeons.system.status.attack",
                PurchaseReport.number(ClientSystemEvolution.attack()), percentOf(tier.damagePercent())).getString(), column);
        this.statusLeft[2] = fit(Component.translatable("screen.slrdungeons.system.status.speed",
                PurchaseReport.number(ClientSystemEvolution.speed()), percentOf(tier.speedPercent())).getString(), column);
        this.statusLeft[3] = fit(Component.translatable("screen.slrdungeons.system.status.skills_a",
                skillBonus(Skill.VITALITY), skillBonus(Skill.FEROCITY)).getString(), column);
        this.statusLeft[4] = fit(Component.translatable("screen.slrdungeons.system.status.skills_b",
                skillBonus(Skill.HASTE), skillBonus(Skill.DOMINION)).getString(), column);

        // Row 0 on the right always shows the fortune bonus in the unlocked colour, while rows 1
        // to 4 go through feature(), which may mark them locked.
        int[] rightColour = statusRightColour;
        this.statusRight[0] = fit(Component.translatable("screen.slrdungeons.system.status.fortune",
                skillBonus(Skill.FORTUNE)).getString(), column);
        rightColour[0] = 0xFFF2F4FC;
        feature(1, SystemFeature.LEGION_DISCOUNT, Component.translatable("screen.slrdungeons.system.status.legion",
                "-" + ClientSystemEvolution.legionDiscount() + "%"), column);
        feature(2, SystemFeature.SWIFT_ARISE, Component.translatable("screen.slrdungeons.system.status.arise",
                "-" + ClientSystemEvolution.ariseCut() + "%"), column);
        feature(3, SystemFeature.ITEM_MAGNET, Component.translatable("screen.slrdungeons.system.status.magnet",
                tier.magnetRadius()), column);
        feature(4, SystemFeature.MANA_CURRENT, Component.translatable("screen.slrdungeons.system.status.mana",
                PurchaseReport.number(tier.manaCurrentPermille() / 10.0) + "%"), column);

        // The evolution tree, in two columns.
        int half = (width - 36) / 2;
        boolean enabled = ClientSystemEvolution.enabled();
        for (SystemTier each : SystemTier.values()) {
            int index = each.ordinal();
            this.evolutionPoints[index] = Component.translatable("screen.slrdungeons.system.evolution.points", each.invested()).getString();
            this.evolutionPointsWidth[index] = font.width(this.evolutionPoints[index]);
            // The name is fitted to the half column minus the width of its points text, so the two
            // never overlap in evolution().
            this.evolutionRows[index] = fit(each.number() + "  " + Component.translatable(each.nameKey(shadow)).getString(),
                    half - 16 - this.evolutionPointsWidth[index]);
            // A tier counts as reached only at or below the current tier and while evolution is
            // enabled, so a disabled system greys out every row.
            boolean reached = index <= tier.ordinal() && enabled;
            this.evolutionColour[index] = reached ? SystemEvolutionStyle.accent(each, shadow) : 0xFF6A7390;
            this.evolutionPointsColour[index] = reached ? 0xFFB4BFD5 : 0xFF5A627A;
        }
        // Measured after tierCount is set above so the header can right-align it.
        tierCountWidth = font.width(this.tierCount);

        // The next tier and what it unlocks.
        if (!ClientSystemEvolution.known() || !ClientSystemEvolution.enabled()) {
            this.nextLine = fit(Component.translatable(ClientSystemEvolution.known()
                    ? "screen.slrdungeons.system.evolution.disabled"
                    : "screen.slrdungeons.system.status.unknown").getString(), width - 40);
            this.nextUnlock = "";
        } else if (tier.atTop()) {
            this.nextLine = fit(Component.translatable("screen.slrdungeons.system.evolution.summit").getString(), width - 40);
            this.nextUnlock = "";
        } else {
            SystemTier next = tier.next();
            this.nextLine = fit(Component.translatable("screen.slrdungeons.system.evolution.next",
                    Component.translatable(next.nameKey(shadow)), next.invested(),
                    Math.max(0, next.invested() - invested)).getString(), width - 40);
            // The last feature that opens at the next tier.
            SystemFeature opens = null;
            // Keeps the last matching feature in declaration order, so with several features on
            // the next tier only one is named.
            for (SystemFeature feature : SystemFeature.values()) {
                if (feature.tier() == next) opens = feature;
            }
            this.nextUnlock = opens == null ? "" : fit(Component.translatable("screen.slrdungeons.system.evolution.unlocks",
                    Component.translatable(opens.nameKey()), Component.translatable(opens.lineKey())).getString(), width - 40);
        }
    }

    /** Builds the daily task line and the goals board rows, cutting off rows that would run
     *  past the bottom of the content area. */
    private void buildDaily(int width) {
        int x = layout.left();
        int top = contentTop();
        int bottom = contentBottom();
        boolean compact = layout.compact();
        // Rows are 10 pixels apart in the compact layout and 11 otherwise.
        int step = compact ? 10 : 11;
        int y = top + (compact ? 4 : 5);
        int right = x + width - 18;

        this.taskShown = ClientSystemEvolution.unlocked(SystemFeature.DAILY_TASK);
        if (taskShown) {
            // The goal is raised to at least 1 so the fraction never divides by zero; a progress
            // of 2 on a goal of 5 fills 0.4 of the bar.
            int goal = Math.max(1, ClientSystemEvolution.dailyGoal());
            this.taskDone = ClientSystemEvolution.dailyDone();
            this.taskFraction = taskDone ? 1f : Math.min(1f, (float) ClientSystemEvolution.dailyProgress() / goal);
            this.taskCount = taskDone ? Component.translatable("screen.slrdungeons.goals.done").getString()
                    : ClientSystemEvolution.dailyProgress() + " / " + goal;
            this.taskCountWidth = font.width(taskCount);
            this.taskLine = fit(Component.translatable(tier.unlocks(SystemFeature.DAILY_TRIBUTE)
                            ? "screen.slrdungeons.goals.task_tribute" : "screen.slrdungeons.goals.task",
                    goal, ClientSystemEvolution.dailyReward()).getString(),
                    right - (x + 18) - taskCountWidth - 8);
            this.taskY = y;
            // The non-compact layout adds 6 pixels for the progress bar that daily() draws at
            // taskY + 10; the compact layout draws no bar.
            y += compact ? step : step + 6;
        }

        // The board. Reset first, so a row that is not rebuilt is neither drawn nor rerollable.
        Arrays.fill(rowY, -1);
        Arrays.fill(rerollWanted, false);
        boardHeaderY[0] = -1;
        boardHeaderY[1] = -1;
        boardFooterY = -1;
        this.boardShown = ClientGoalsBoard.shown();
        if (!boardShown) {
            // The note is empty when the board state is not known yet, so nothing is drawn in that
            // case.
            this.boardNote = ClientGoalsBoard.known()
                    ? fit(Component.translatable("screen.slrdungeons.goals.off").getString(), width - 36) : "";
            this.boardNoteY = y;
            return;
        }

        boolean reroll = ClientGoalsBoard.rerollReady();
        int countRight = right - 14;
        // Both arrays are indexed by scope: 0 is daily, 1 is weekly.
        long[] resets = {ClientGoalsBoard.nextDaily(), ClientGoalsBoard.nextWeekly()};
        boolean[] bonus = {ClientGoalsBoard.dailyBonusPaid(), ClientGoalsBoard.weeklyBonusPaid()};
        int row = 0;
        for (int scope = 0; scope < 2; scope++) {
            List<GoalsNetwork.Line> lines = scope == 0 ? ClientGoalsBoard.daily() : ClientGoalsBoard.weekly();
            // The reset timer sits beside its header.
            this.boardTimers[scope] = Component.translatable(bonus[scope]
                            ? "screen.slrdungeons.goals.resets_bonus" : "screen.slrdungeons.goals.resets",
                    PeriodicClock.remaining(ClientGoalsBoard.secondsUntil(resets[scope]))).getString();
            this.boardTimerWidths[scope] = font.width(boardTimers[scope]);
            this.boardHeaders[scope] = fit(Component.translatable(scope == 0
                            ? "screen.slrdungeons.goals.daily" : "screen.slrdungeons.goals.weekly").getString(),
                    right - (x + 18) - boardTimerWidths[scope] - 8);
            // A header that would pass the bottom stays hidden but still advances y, so the rows
            // under it are cut off too.
            if (y + 8 <= bottom) boardHeaderY[scope] = y;
            y += step;
            int slots = scope == 0 ? 3 : 2;
            // The row counter advances even for skipped slots, so daily lines always use rows 0 to
            // 2 and weekly lines rows 3 and 4.
            for (int index = 0; index < slots; index++, row++) {
                // Slots beyond the lines sent, or below the content bottom, keep rowY at -1 and
                // are neither drawn nor hoverable.
                if (index >= lines.size() || y + 8 > bottom) continue;
                GoalsNetwork.Line line = lines.get(index);
                // The row text is a translation key filled with the goal and a rank word.
                Component text = Component.translatable(line.text(), line.goal(), line.rank());
                this.rowDone[row] = line.done();
                this.rowCount[row] = line.done() ? Component.translatable("screen.slrdungeons.goals.done").getString()
                        : line.progress() + " / " + line.goal();
                this.rowCountWidth[row] = font.width(rowCount[row]);
                // The text stops before the count, which is right-aligned at countRight, with a
                // 6-pixel gap.
                this.rowText[row] = fit(text.getString(), countRight - (x + 24) - rowCountWidth[row] - 6);
                this.rowY[row] = y;
                List<Component> tip = new ArrayList<>(4);
                tip.add(text);
                tip.add(Component.translatable("screen.slrdungeons.goals.tip.progress", line.progress(), line.goal()));
                tip.add(Component.translatable("screen.slrdungeons.goals.tip.reward", line.points(), line.essence()));
                if (scope == 1) tip.add(Component.translatable("screen.slrdungeons.goals.tip.weekly_chance"));
                // Stores an unmodifiable copy, so the hover code reads a fixed list until the next
                // rebuild.
                rowTooltips.set(row, List.copyOf(tip));
                // A finished goal never offers a reroll.
                rerollWanted[row] = reroll && !line.done();
                // Places the 11-wide button so it ends at the right text edge, one pixel above the
                // text line.
                rerollButtons[row].setPosition(right - 11, y - 1);
                y += step;
            }
            y += compact ? 2 : 3;
        }
        // The footer is only placed if it fits; otherwise boardFooterY stays -1 and daily() skips
        // it.
        if (y + 8 <= bottom) {
            this.boardFooter = fit(Component.translatable(reroll ? "screen.slrdungeons.goals.footer_ready"
                    : "screen.slrdungeons.goals.footer_used", ClientGoalsBoard.dailyBonus()).getString(), width - 36);
            this.boardFooterY = y;
        }
    }

    /**
     * Writes the right-hand status line for one feature: the filled text in the bright colour when
     * unlocked, or a locked line naming the feature and its tier in grey.
     */
    private void feature(int index, SystemFeature feature, Component open, int column) {
        if (ClientSystemEvolution.unlocked(feature)) {
            this.statusRight[index] = fit(open.getString(), column);
            this.statusRightColour[index] = 0xFFF2F4FC;
        } else {
            // The locked line is fitted 10 pixels narrower because status() shifts it right by 10
            // to make room for the lock mark.
            this.statusRight[index] = fit(Component.translatable("screen.slrdungeons.system.status.locked",
                    Component.translatable(feature.nameKey()), feature.tier().number()).getString(), column - 10);
            this.statusRightColour[index] = 0xFF6A7390;
        }
    }

    private static String percentOf(int percent) {
        // For example 15 becomes "+15%".
        return "+" + percent + "%";
    }

    private static String skillBonus(Skill skill) {
        // Formats the skill's effective level times its per-level bonus as a percentage.
        return PurchaseReport.percent(Skill.effectiveLevels(ClientSystemState.skillLevel(skill.ordinal()), 5) * skill.perLevel());
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        SlrWidgets.backdrop(graphics, this.width, this.height);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The whole panel is drawn in one batch under the reveal animation.
        SlrWidgets.batched(graphics, reveal.amount(), () -> drawPanel(graphics, mouseX, mouseY, delta));
    }

    /**
     * Draw order matters: content, widgets, lock marks, the veil, then tooltips so the tooltips
     * stay above the veil.
     */
    private void drawPanel(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        this.renderBackground(graphics, mouseX, mouseY, delta);
        int x = layout.left();
        int y = layout.top();
        int w = layout.width(), h = layout.height();

        SystemEvolutionStyle.panel(graphics, x, y, w, h, tier, shadow);
        // From the VESSEL tier upward the crown is drawn gold instead of in the tier accent.
        SlrWidgets.crown(graphics, x + 14, y + 12, tier.ordinal() >= SystemTier.VESSEL.ordinal() ? 0xFFEAD29C : accent);
        text(graphics, titleLine, x + 42, y + 11, 0xFFF2F4FC);
        text(graphics, authorityLine, x + 42, y + 25, 0xFFB4BFD5);

        // The tier badge block is 96 pixels wide at the right edge; the count is right-aligned
        // within it and the bar spans it below.
        int bx = x + w - 12 - 96;
        text(graphics, badgeLine, bx, y + 10, accent);
        text(graphics, tierCount, bx + 96 - tierCountWidth, y + 10, 0xFFB4BFD5);
        SlrWidgets.progress(graphics, bx, y + 22, 96, 5, tierFraction, accent);
        graphics.fill(x + 12, y + 36, x + w - 12, y + 37, SystemEvolutionStyle.alpha(accent, 112));

        // Underline under the selected tab.
        Tab under = tab;
        SlrWidgets.SlrButton selected = tabButtons[under.ordinal()];
        // A 2-pixel line just below the 13-pixel-tall tab button.
        graphics.fill(selected.getX() + 2, selected.getY() + 13, selected.getX() + selected.getWidth() - 2,
                selected.getY() + 15, accent);

        switch (tab) {
            case OVERVIEW -> overview(graphics, x, w);
            case STATUS -> status(graphics, x, w);
            case DAILY -> daily(graphics, x, w);
            case EVOLUTION -> evolution(graphics, x, w);
        }
        text(graphics, standingLine, x + 12, layout.navigationY() - 13, 0xFFB4BFD5);

        // The widgets draw themselves: the tabs, the doors, the aura, the rerolls, the trial.
        for (Renderable widget : this.renderables) widget.render(graphics, mouseX, mouseY, delta);
        // A lock mark on each tab that is not open.
        for (Tab each : Tab.values()) {
            // Checked live on every frame, so a lock mark disappears as soon as the unlock
            // arrives.
            if (!open(each)) {
                SlrWidgets.SlrButton button = tabButtons[each.ordinal()];
                SystemEvolutionStyle.lock(graphics, button.getX() + 3, button.getY() + 3, 0xFF6A7390);
            }
        }
        // Then the reveal veil; the tooltips last, over it.
        SlrWidgets.veil(graphics, reveal.amount(), x, y, w, h);

        if (tab == Tab.OVERVIEW) {
            int questY = layout.objectiveY();
            int questH = layout.objectiveHeight();
            // The hover area is the objective box, and no tooltip shows while the quest name is
            // empty.
            if (mouseX >= x + 12 && mouseX < x + w - 12 && mouseY >= questY && mouseY < questY + questH && !quest.isEmpty()) {
                // Rebuild the tooltip only when the quest or its progress string changes.
                String progressNow = ClientSystemState.questProgress();
                if ((quest != questTooltipName) || (progressNow != questTooltipProgress)) {
                    questTooltipName = quest;
                    questTooltipProgress = progressNow;
                    questTooltip = List.of(Component.translatable(quest), Component.literal(progressNow));
                }
                graphics.renderComponentTooltip(this.font, questTooltip, mouseX, mouseY);
            }
        } else if (tab == Tab.DAILY && boardShown) {
            // The tooltip of the hovered board row.
            for (int row = 0; row < BOARD_ROWS; row++) {
                if (rowY[row] < 0) continue;
                // The hover area ends at x + w - 32, left of the reroll button, so hovering that
                // button does not show the row tooltip.
                if (mouseX >= x + 18 && mouseX < x + w - 32 && mouseY >= rowY[row] - 1 && mouseY < rowY[row] + 9) {
                    graphics.renderComponentTooltip(this.font, rowTooltips.get(row), mouseX, mouseY);
                    break;
                }
            }
        }
    }

    private void overview(GuiGraphics graphics, int x, int w) {
        int top = contentTop();
        int statWidth = statWidth(w), statHeight = layout.statHeight();
        int[] colour = {0xFFEAD29C, 0xFFF2F4FC, 0xFFD0BEFF, 0xFFEAD29C};
        for (int i = 0; i < METRICS.length; i++) {
            metric(graphics, x + 12 + i * (statWidth + 4), top, statWidth, statHeight, i, colour[i]);
        }

        int questY = layout.objectiveY();
        int questH = layout.objectiveHeight();
        SlrWidgets.surface(graphics, x + 12, questY, w - 24, questH);
        text(graphics, objectiveLabel, x + 20, questY + 6, 0xFFB4BFD5);
        text(graphics, questLine, x + 20, questY + 19, 0xFFF2F4FC);
        int barWidth = w - 40;
        graphics.fill(x + 20, questY + questH - 5, x + 20 + barWidth, questY + questH - 3, 0xFF414D70);
        // The accent fill covers the progress share of the bar width, e.g. 0.5 of 200 pixels is
        // 100.
        graphics.fill(x + 20, questY + questH - 5, x + 20 + (int) (barWidth * progress), questY + questH - 3, accent);
    }

    private void status(GuiGraphics graphics, int x, int w) {
        int top = contentTop();
        SlrWidgets.surface(graphics, x + 12, top, w - 24, contentBottom() - top);
        int column = (w - 36) / 2;
        for (int row = 0; row < statusLeft.length; row++) {
            int rowY = top + 5 + row * 11;
            // The three base attributes are bright and the two skill rows dimmer.
            text(graphics, statusLeft[row], x + 18, rowY, row < 3 ? 0xFFF2F4FC : 0xFFB4BFD5);
            int rx = x + 24 + column;
            // Row 0 (fortune) is excluded even though its colour is set explicitly; any other row
            // not in the bright colour is a locked feature and gets a lock mark.
            if (statusRightColour[row] != 0xFFF2F4FC && row > 0) {
                SystemEvolutionStyle.lock(graphics, rx, rowY, statusRightColour[row]);
                rx += 10;
            }
            text(graphics, statusRight[row], rx, rowY, statusRightColour[row]);
        }
        // Divider under the three base attributes.
        graphics.fill(x + 18, top + 4 + 33 - 2, x + 18 + column - 8, top + 4 + 33 - 1,
                SystemEvolutionStyle.alpha(accent, 96));
    }

    private void daily(GuiGraphics graphics, int x, int w) {
        int top = contentTop();
        SlrWidgets.surface(graphics, x + 12, top, w - 24, contentBottom() - top);
        int right = x + w - 18;
        if (taskShown) {
            text(graphics, taskLine, x + 18, taskY, accent);
            text(graphics, taskCount, right - taskCountWidth, taskY, taskDone ? 0xFFEAD29C : 0xFFB4BFD5);
            if (!layout.compact()) SlrWidgets.progress(graphics, x + 18, taskY + 10, w - 36, 4,
                    taskFraction, taskDone ? 0xFFEAD29C : accent);
        }
        if (!boardShown) {
            text(graphics, boardNote, x + 18, boardNoteY, 0xFFB4BFD5);
            return;
        }
        for (int scope = 0; scope < 2; scope++) {
            if (boardHeaderY[scope] < 0) continue;
            text(graphics, boardHeaders[scope], x + 18, boardHeaderY[scope], accent);
            text(graphics, boardTimers[scope], right - boardTimerWidths[scope], boardHeaderY[scope], 0xFFB4BFD5);
        }
        // The 14 pixels hold the 11-wide reroll button and a small gap.
        int countRight = right - 14; // leaves room for the reroll button
        for (int row = 0; row < BOARD_ROWS; row++) {
            if (rowY[row] < 0) continue;
            int colour = rowDone[row] ? 0xFFEAD29C : 0xFFF2F4FC;
            text(graphics, rowText[row], x + 24, rowY[row], colour);
            text(graphics, rowCount[row], countRight - rowCountWidth[row], rowY[row],
                    rowDone[row] ? 0xFFEAD29C : 0xFFB4BFD5);
        }
        if (boardFooterY >= 0) text(graphics, boardFooter, x + 18, boardFooterY, 0xFFB4BFD5);
    }

    private void evolution(GuiGraphics graphics, int x, int w) {
        int top = contentTop();
        SlrWidgets.surface(graphics, x + 12, top, w - 24, contentBottom() - top);
        int half = (w - 36) / 2;
        // The first column takes the extra tier when the count is odd: with seven tiers, ordinals
        // 0 to 3 fill column 0 and 4 to 6 fill rows 0 to 2 of column 1.
        int rows = (SystemTier.values().length + 1) / 2;
        for (SystemTier each : SystemTier.values()) {
            int col = each.ordinal() < rows ? 0 : 1;
            int row = each.ordinal() - col * rows;
            int rx = x + 18 + col * (half + 6);
            int ry = top + 5 + row * 10;
            int index = each.ordinal();
            int colour = evolutionColour[index];
            // A short vertical bar left of the current tier's row marks where the player stands.
            if (each == tier) graphics.fill(rx - 4, ry - 1, rx - 2, ry + 8, colour);
            text(graphics, evolutionRows[index], rx, ry, colour);
            // Points are right-aligned 10 pixels inside the column's right edge.
            text(graphics, evolutionPoints[index], rx + half - 10 - evolutionPointsWidth[index], ry,
                    evolutionPointsColour[index]);
        }
        // The next-tier lines start under the taller first column.
        int below = top + 7 + rows * 10;
        text(graphics, nextLine, x + 18, below, 0xFFF2F4FC);
        text(graphics, nextUnlock, x + 18, below + 11, 0xFFB4BFD5);
    }

    /** The local player's gold, or 0 without a player. */
    private static long gold() {
        // Returns 0 while no local player exists, e.g. before a world is joined.
        return Minecraft.getInstance().player == null
                ? 0L : HunterGold.balance(Minecraft.getInstance().player);
    }

    private final String[] metricValues = new String[METRICS.length];

    private void metric(GuiGraphics graphics, int x, int y, int w, int h, int index, int colour) {
        SlrWidgets.surface(graphics, x, y, w, h);
        text(graphics, metricLabels[index], x + 7, y + 5, 0xFFB4BFD5);
        text(graphics, metricValues[index], x + 7, y + h - 13, colour);
    }

    private void text(GuiGraphics graphics, String text, int x, int y, int colour) {
        // Null and empty strings are skipped, so cleared cache lines draw nothing.
        if (text != null && !text.isEmpty()) {
            graphics.drawString(font, text, x, y, colour, false);
        }
    }

    private String fit(String text, int width) {
        return SlrWidgets.fit(font, text, width);
    }

    /** The localised name of an ascension rank id, falling back to the prettified id. */
    static String standing(String id) {
        // Null or blank ids show "-" in the standing line.
        if (id == null || id.isBlank()) return "-";
        String key = "ascension.slrdungeons." + id;
        // Without a translation the id is prettified, so unknown ranks still read as words.
        return I18n.exists(key) ? I18n.get(key) : pretty(id);
    }

    static String pretty(String id) {
        if (id == null || id.isBlank()) return "-";
        StringBuilder out = new StringBuilder();
        // Splits on underscores and capitalises the first letter of each non-empty part, so
        // "shadow_monarch" gives "Shadow Monarch" and doubled underscores add no extra space.
        for (String part : id.split("_")) {
            if (!part.isEmpty()) {
                if (!out.isEmpty()) out.append(' ');
                out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return out.toString();
    }

    /** Opens the system screen for a holder of the System, and the quest screen for anyone else. */
    static void openSystem() {
        // Decided from the held flag at the moment of the call.
        if (ClientSystemState.held()) {
            Minecraft.getInstance().setScreen(new SystemScreen());
        } else {
            Minecraft.getInstance().setScreen(new QuestScreen());
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }

    // The cached quest tooltip and the values it was built for.
    private String questTooltipName;
    private String questTooltipProgress;
    private List<Component> questTooltip = List.of();
}
