package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ClientPostsCache;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.network.ShadowPost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Les postes de la légion : une colonne des postes reçus par {@link ClientPostsCache} ;
 * un clic demande au serveur le voyage vers le poste choisi.
 *
 * <p>La colonne se reconstruit à chaque mise à jour du cache, et la liste est
 * redemandée au serveur à intervalle régulier tant que l'écran est ouvert.</p>
 */
public class LegionPostsScreen extends DungeonPanelScreen {

    private static final int HEADER_Y = 37;

    private static final int BOX_X = 18;
    private static final int BOX_WIDTH = 464;
    private static final int BOX_Y = 51;
    private static final int BOX_HEIGHT = 182;
    private static final int ROW_PITCH = 26;
    private static final int ROW_HEIGHT = 22;

    private static final int HINT_Y = 254;

    private static final int CYAN = 0xFFD0BEFF;
    private static final int MUTED = 0xFFB4BFD5;

    /** Période, en ticks, à laquelle la liste des postes est redemandée au serveur. */
    private static final int REFRESH_TICKS = 40;

    /** Attente après un appui, pour qu'un double-clic rapide n'envoie pas deux voyages. */
    private static final int PRESS_WAIT_TICKS = 6;

    /** Attente après le retour vers la légion, pendant laquelle le bouton retour est inactif. */
    private static final int DOOR_WAIT_TICKS = 10;

    private final List<ShadowPost> posts = new ArrayList<>();
    private int scroll;
    private int ticksOpen;
    private int pressWait;
    private int doorWait;

    private Component heading = Component.empty();
    private String countLabel = "";
    private String hint = "";
    private String empty = "";

    public LegionPostsScreen() {
        super(Component.translatable("screen.slrdungeons.monarch.posts.title"));
        // The box (18 + 464 + 18) fills this width. The pager row ends at 247, just above the hint
        // at 254.
        this.panelW = 500;
        this.panelH = 292;
    }

    /** Cet écran est accessible hors de l'interface du Système. */
    @Override
    protected boolean allowsNonSystemAccess() {
        return true;
    }

    @Override
    protected void init() {
        super.init();
        this.heading = Component.translatable("screen.slrdungeons.posts.heading");
        this.hint = Component.translatable("screen.slrdungeons.posts.hint").getString();
        this.empty = Component.translatable("screen.slrdungeons.posts.empty").getString();

        // Each cache update rebuilds the column. The listener is cleared in removed, so the cache
        // does not keep calling a closed screen.
        ClientPostsCache.setListener(this::rebuild);
        send(ModNetwork::requestPosts);
        // Builds at once from whatever the cache already holds, without waiting for the reply.
        rebuild();
    }

    @Override
    public void removed() {
        ClientPostsCache.clearListener();
        super.removed();
    }

    @Override
    public void tick() {
        super.tick();
        if (pressWait > 0) pressWait--;
        if (doorWait > 0) doorWait--;

        // The increment comes first, so the first periodic request goes out at tick 40, then every
        // 40 ticks (two seconds at 20 ticks per second).
        if (++ticksOpen % REFRESH_TICKS == 0) {
            send(ModNetwork::requestPosts);
        }

        // Les rangées restent inactives tant que l'attente d'appui court.
        boolean ready = pressWait <= 0;
        for (GuiEventListener child : children()) {
            // rebuild creates new row buttons, so the active state is set again every tick. A row
            // also needs to be reachable.
            if (child instanceof PostRowButton row) row.active = ready && row.reachable();
        }
    }

    /**
     * Combien de rangées tiennent dans la colonne : 7 rangées au pas de 26 pixels
     * dans une boîte de 182 pixels de haut.
     */
    private static int capacity() {
        return (BOX_HEIGHT - ROW_PITCH) / ROW_PITCH + 1;
    }

    /** Reconstruit les boutons selon la liste de ClientPostsCache ; rejoué à chaque
     *  mise à jour du cache. */
    private void rebuild() {
        // Removes every widget, including the back button and the pager, and all of them are added
        // again below.
        clearWidgets();
        posts.clear();
        posts.addAll(ClientPostsCache.posts());
        // The clamp keeps the last page full. For example, 10 posts with 7 rows allow a scroll of
        // at most 3; with fewer posts than rows, size - capacity is negative and scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, posts.size() - capacity()));

        // Le nombre de postes, vide s'il n'y en a aucun.
        this.countLabel = posts.isEmpty()
                ? ""
                : Component.translatable("screen.slrdungeons.posts.count", posts.size()).getString();

        // Le retour à l'écran de la légion.
        addRenderableWidget(new SlrWidgets.SlrButton(panelX + 3, panelY + 3, 60, 12,
                Component.translatable("screen.slrdungeons.posts.back"), this::backToLegion)
                .live(null, () -> doorWait <= 0));

        int capacity = capacity();
        for (int slot = 0; slot < capacity; slot++) {
            int index = scroll + slot;
            if (index >= posts.size()) break;
            ShadowPost post = posts.get(index);
            addRenderableWidget(new PostRowButton(panelX + BOX_X + 6, panelY + BOX_Y + 4 + slot * ROW_PITCH,
                    BOX_WIDTH - 12, ROW_HEIGHT, post, () -> travel(post)));
        }
        addPager();
    }

    /** Deux flèches, dès que la colonne déborde — sinon rien. */
    private void addPager() {
        int capacity = capacity();
        if (posts.size() <= capacity) return;

        int y = panelY + BOX_Y + BOX_HEIGHT + 2;
        addRenderableWidget(new SlrWidgets.SlrButton(panelX + BOX_X, y, 34, 12,
                Component.translatable("screen.slrdungeons.legion.up"), () -> {
            // Pages move by a whole column.
            scroll = Math.max(0, scroll - capacity);
            rebuild();
        }));
        addRenderableWidget(new SlrWidgets.SlrButton(panelX + BOX_X + 38, y, 34, 12,
                Component.translatable("screen.slrdungeons.legion.down"), () -> {
            // Stops at the last full page. With 10 posts, the last page shows posts 3 to 9, not 7
            // to 9.
            scroll = Math.min(Math.max(0, posts.size() - capacity), scroll + capacity);
            rebuild();
        }));
    }

    /** Demande au serveur le voyage vers le poste choisi. */
    private void travel(ShadowPost post) {
        // Refuses a second request within the wait, even before the tick has made the rows
        // inactive.
        if (pressWait > 0) return;
        pressWait = PRESS_WAIT_TICKS;
        send(() -> ModNetwork.postTravel(post.rosterId()));
    }

    /** Retour à l'écran de la légion. */
    private void backToLegion() {
        doorWait = DOOR_WAIT_TICKS;
        if (minecraft != null) minecraft.setScreen(new LegionScreen());
    }

    /** N'envoie le paquet que si le serveur écoute les requêtes de postes :
     *  {@link LegionHook#serverListensForPosts()}. */
    private static void send(Runnable packet) {
        // Every request goes through here. When the server does not listen, nothing is sent and
        // the column keeps what the cache holds.
        if (LegionHook.serverListensForPosts()) packet.run();
    }

    // ==================== infobulles ====================

    /** La fiche du poste survolé ; à défaut, aucune. */
    @Override
    protected java.util.List<net.minecraft.network.chat.Component> getHoverTooltip(int mouseX, int mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof PostRowButton row && row.isMouseOver(mouseX, mouseY)) {
                // Wrapped to the screen width so the tooltip does not run off the screen.
                return TooltipWrap.fit(font, row.tooltipLines(), this.width);
            }
        }
        return null;
    }

    // ==================== rendu ====================

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.drawString(font, heading, panelX + BOX_X, panelY + HEADER_Y, CYAN, false);
        if (!countLabel.isEmpty()) {
            int countWidth = font.width(countLabel);
            graphics.drawString(font, countLabel, panelX + BOX_X + BOX_WIDTH - countWidth,
                    panelY + HEADER_Y, MUTED, false);
        }
        drawBox(graphics);
        if (posts.isEmpty()) {
            graphics.drawString(font, empty, panelX + (panelW - font.width(empty)) / 2,
                    panelY + BOX_Y + BOX_HEIGHT / 2 - 4, MUTED, false);
        }
        graphics.drawString(font, hint, panelX + BOX_X, panelY + HINT_Y, MUTED, false);
    }

    private void drawBox(GuiGraphics graphics) {
        int x = panelX + BOX_X;
        int y = panelY + BOX_Y;
        int right = x + BOX_WIDTH;

        // Dark fill, then a one-pixel cyan border on all four sides.
        graphics.fill(x, y, right, y + BOX_HEIGHT, SlrWidgets.SURFACE);
        graphics.fill(x, y, right, y + 1, CYAN);
        graphics.fill(x, y + BOX_HEIGHT - 1, right, y + BOX_HEIGHT, CYAN);
        graphics.fill(x, y, x + 1, y + BOX_HEIGHT, CYAN);
        graphics.fill(right - 1, y, right, y + BOX_HEIGHT, CYAN);
    }
}
