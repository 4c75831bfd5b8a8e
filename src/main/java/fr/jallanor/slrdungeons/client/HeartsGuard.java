package fr.jallanor.slrdungeons.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Hearts are for readable bodies, not the triple-digit heaps a stacked life produces.
 *
 * <p>Cancels {@link VanillaGuiLayers#PLAYER_HEALTH} past the limit and draws a numeric health
 * bar in its place.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class HeartsGuard {

    /** Above this much health plus absorption, the hearts are replaced by the bar. */
    static final float HEART_LIMIT = 200F;

    private static final int WIDTH = 81;
    private static final int HEIGHT = 9;

    /** One cached "hp / max" string, rebuilt only when the values change. */
    private static int shownHealth = -1;
    private static int shownMax = -1;
    private static String shownText = "";

    private HeartsGuard() {}

    /**
     * Lowest priority, so other listeners on the health layer run first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHearts(RenderGuiLayerEvent.Pre event) {
        if (!VanillaGuiLayers.PLAYER_HEALTH.equals(event.getName())) return;
        // Below the limit the vanilla hearts stay.
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // Counts maximum health plus absorption. For example, 180 plus 30 gives 210, which is over
        // 200, so the bar replaces the hearts.
        if (player == null || player.getMaxHealth() + player.getAbsorptionAmount() <= HEART_LIMIT) return;

        // Cancelled before the game-mode and hidden-GUI checks. Past the limit, those cases show
        // neither hearts nor bar.
        event.setCanceled(true);
        if (minecraft.gameMode == null || !minecraft.gameMode.canHurtPlayer() || minecraft.options.hideGui) return;

        draw(event.getGuiGraphics(), minecraft, player);
        // Reserve the row so the bars above it do not land on the strip.
        minecraft.gui.leftHeight += 10;
    }

    private static void draw(GuiGraphics graphics, Minecraft minecraft, Player player) {
        // Left edge of the 182-px-wide hotbar.
        int left = graphics.guiWidth() / 2 - 91;
        int top = graphics.guiHeight() - 39 - 1; // the heart row's own anchor

        // Clamped to at least 1 so the divisions below cannot divide by zero.
        float max = Math.max(1F, player.getMaxHealth());
        float health = Math.max(0F, Math.min(player.getHealth(), max));
        // For example, 150 of 300 health gives round(40.5) = 41 px.
        int filled = Math.round(WIDTH * health / max);
        // Absorption is scaled against maximum health and capped at the bar width.
        int absorbed = Math.min(WIDTH, Math.round(WIDTH * player.getAbsorptionAmount() / max));

        // Health and absorption share one bar.
        graphics.fill(left - 1, top - 1, left + WIDTH + 1, top + HEIGHT + 1, 0xC0000000);
        graphics.fill(left, top, left + WIDTH, top + HEIGHT, 0xFF3A0B0B);
        graphics.fill(left, top, left + filled, top + HEIGHT, 0xFFD02828);
        graphics.fill(left, top, left + filled, top + 2, 0xFFFF6A6A); // lit edge keeps a thin fill readable
        if (absorbed > 0) {
            graphics.fill(left, top + HEIGHT - 2, left + absorbed, top + HEIGHT, 0xFFF2C94C);
        }

        // Health and maximum as whole numbers over the bar.
        int wholeHealth = (int) Math.ceil(health);
        int wholeMax = (int) Math.ceil(max);
        // The cache is static, shared by every frame and by every player drawn.
        if (wholeHealth != shownHealth || wholeMax != shownMax) {
            shownText = wholeHealth + " / " + wholeMax;
            shownHealth = wholeHealth;
            shownMax = wholeMax;
        }
        String text = shownText;
        int x = left + (WIDTH - minecraft.font.width(text)) / 2;
        graphics.drawString(minecraft.font, text, x, top + 1, 0xFFFFFFFF, true);
    }

}
