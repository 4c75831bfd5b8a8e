/*
 * Shows the item in the hand that the current offer names. It shows the item's current and next
 * upgrade level, the success chance worked out from the offer's pity array and failure rule, the
 * materials and XP the next level costs against what the player holds, and the last forge outcome.
 * Each render first builds a fresh Frame snapshot through read(), and drawing and the forge
 * button's enabled state both use it. The static offer and result methods in ForgeClient feed
 * accept and result, which swap the offer. Pressing forge re-reads the held item and sends a
 * ForgeAttempt through ForgeClient.send.
 */
package fr.jallanor.slrdungeons.client.upgrade;

import fr.jallanor.slrdungeons.client.SlrWidgets;
import fr.jallanor.slrdungeons.loot.upgrade.ItemUpgrades;
import fr.jallanor.slrdungeons.loot.upgrade.UpgradeRules;
import fr.jallanor.slrdungeons.network.UpgradeNetwork;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The System Forge panel: before-and-after of the held item, the chance of success, the pity and the cost. */
public class SystemForgeScreen extends Screen {

   /**
    * The panel has a fixed size and init centres it in the window.
    */
   private static final int PANEL_WIDTH = 300;
   private static final int PANEL_HEIGHT = 218;
   private static final int PAD = 14;
   /**
    * Each before/after box shows at most this many wrapped stat lines.
    */
   private static final int STATE_LINES = 2;
   /**
    * This fits the heading at +5 and two 10-pixel text lines at +18 and +28.
    */
   private static final int STATE_HEIGHT = 42;
   /**
    * Colour for cost rows where the player holds less than is needed.
    */
   private static final int SHORT = 0xFFE0736F;
   /**
    * init starts it, and its amount drives both the batched draw and the closing veil in finish.
    */
   private final SlrWidgets.Reveal reveal = new SlrWidgets.Reveal();
   /**
    * Supplies the hand index, the pity array and the failure rule; accept and result replace it.
    */
   private UpgradeNetwork.ForgeOffer offer;
   /**
    * Stays null until a result arrives and is cleared by accept, so no outcome line shows for a
    * fresh offer.
    */
   @Nullable private UpgradeNetwork.ForgeResult last;
   private int left;
   private int top;
   /**
    * Null until the first render, which is why the forge button's predicate falls back to read().
    */
   @Nullable private Frame frame;

   public SystemForgeScreen(UpgradeNetwork.ForgeOffer offer) {
      super(Component.translatable("screen.slrdungeons.forge.title"));
      this.offer = offer;
   }

   /** A new offer replaces the panel's subject and clears the last outcome. */
   public void accept(UpgradeNetwork.ForgeOffer fresh) {
      this.offer = fresh;
      this.last = null;
   }

   /** Folds a forge's outcome into the view: the returned pity and failure rule carry over to the next odds readout. */
   public void result(UpgradeNetwork.ForgeResult result) {
      this.last = result;
      // The hand stays from the current offer, while pity and failure rule come from the result,
      // so the next frame's odds reflect the forge that just happened.
      this.offer = new UpgradeNetwork.ForgeOffer(this.offer.hand(), result.pity(), result.failureRule());
   }

   @Override
   protected void init() {
      this.reveal.beginOnce();
      // For example, a window 854 wide gives left = (854 - 300) / 2 = 277.
      this.left = (this.width - PANEL_WIDTH) / 2;
      this.top = (this.height - PANEL_HEIGHT) / 2;
      // Buttons sit 30 pixels above the panel's bottom edge, just under the outcome line drawn at
      // PANEL_HEIGHT - 44.
      int buttonY = this.top + PANEL_HEIGHT - 30;
      // The button is enabled only while the latest frame's canForge holds, which needs an
      // upgradable item below the cap and a payable cost.
      this.addRenderableWidget(new SlrWidgets.SlrButton(this.left + PAD, buttonY, 120, 20, Component.translatable("screen.slrdungeons.forge.button"), this::attempt)
         .live(() -> Component.translatable("screen.slrdungeons.forge.button"), () -> (this.frame != null ? this.frame : this.read()).canForge));
      // Right-aligned: its right edge is PAD from the panel's right edge.
      this.addRenderableWidget(new SlrWidgets.SlrButton(this.left + PANEL_WIDTH - PAD - 80, buttonY, 80, 20, Component.translatable("screen.slrdungeons.system.back"), this::onClose));
   }

   /**
    * Gives an empty stack when there is no player or the offer's hand index falls outside
    * InteractionHand.values(), which leads to the "nothing" message.
    */
   private ItemStack held() {
      Player player = this.minecraft == null ? null : this.minecraft.player;
      if (player == null) {
         return ItemStack.EMPTY;
      }
      InteractionHand[] hands = InteractionHand.values();
      int hand = this.offer.hand();
      return hand >= 0 && hand < hands.length ? player.getItemInHand(hands[hand]) : ItemStack.EMPTY;
   }

   private Frame read() {
      ItemStack stack = this.held();
      int target = 0;
      if (ItemUpgrades.upgradable(stack)) {
         int level = ItemUpgrades.level(stack);
         // The target is one level up, and 0 marks "none": level 3 gives 4, level 10 or above
         // gives 0, and a non-upgradable stack also stays 0.
         target = level >= 10 ? 0 : level + 1;
      }

      boolean canForge = target > 0 && this.minecraft != null && this.minecraft.player != null && ItemUpgrades.canPay(this.minecraft.player, UpgradeRules.cost(target));
      return new Frame(stack, target, canForge);
   }

   private void attempt() {
      // Re-reads instead of using the cached frame, so the check matches what is held at the
      // moment of the click.
      Frame now = this.read();
      ItemStack stack = now.stack;
      int target = now.target;
      if (!now.canForge) {
         return;
      }

      // target - 1 is the current level. The item is sent as its registry id string, and send's
      // false return (no connection or channel) is ignored.
      ForgeClient.send(new UpgradeNetwork.ForgeAttempt(this.offer.hand(), target - 1, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
   }

   @Override
   public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      SlrWidgets.backdrop(graphics, this.width, this.height);
   }

   @Override
   public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // Must run before drawPanel, which reads this.frame without a null check.
      this.frame = this.read();
      SlrWidgets.batched(graphics, this.reveal.amount(), () -> this.drawPanel(graphics, mouseX, mouseY, partialTick));
   }

   private void drawPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // The backdrop is drawn here inside the batch rather than by the superclass, and widgets are
      // drawn later in finish.
      this.renderBackground(graphics, mouseX, mouseY, partialTick);
      SlrWidgets.panel(graphics, this.left, this.top, PANEL_WIDTH, PANEL_HEIGHT);
      ItemStack stack = this.frame.stack;
      int target = this.frame.target;
      graphics.drawString(this.font, this.title.getString(), this.left + PAD, this.top + 13, SlrWidgets.VIOLET, false);
      if (ItemUpgrades.upgradable(stack)) {
         String pips = ItemUpgrades.pips(ItemUpgrades.level(stack)).getString();
         graphics.drawString(this.font, pips, this.left + PANEL_WIDTH - PAD - this.font.width(pips), this.top + 13, SlrWidgets.TEXT, false);
      }

      SlrWidgets.rule(graphics, this.left + PAD, this.left + PANEL_WIDTH - PAD, this.top + 28);
      int y = this.top + 38;
      if (!ItemUpgrades.upgradable(stack)) {
         // Half the panel height (109) minus 12 places the message near the vertical middle.
         this.centred(graphics, Component.translatable("screen.slrdungeons.forge.nothing"), this.top + 109 - 12, SlrWidgets.FAINT);
         this.finish(graphics, mouseX, mouseY, partialTick);
         return;
      }

      int current = ItemUpgrades.level(stack);
      // 272 is PANEL_WIDTH minus PAD on both sides, the usable inner width.
      String name = SlrWidgets.fit(this.font, ItemUpgrades.decorateName(stack, stack.getHoverName()).getString(), 272);
      graphics.drawString(this.font, name, this.left + PAD, y, SlrWidgets.TEXT, false);
      y += 15;
      // An upgradable item with target 0 is at the cap, so one full-width box replaces the
      // before/after pair.
      if (target <= 0) {
         this.drawState(
            graphics,
            this.left + PAD,
            y,
            272,
            Component.translatable("screen.slrdungeons.forge.max"),
            ItemUpgrades.statLine(stack, current),
            SlrWidgets.GOLD
         );
         this.finish(graphics, mouseX, mouseY, partialTick);
         return;
      }

      // Two 133-wide boxes plus a 6-pixel gap fill the 272 inner width.
      int half = 133;
      this.drawState(graphics, this.left + PAD, y, half, Component.literal("+" + current), ItemUpgrades.statLine(stack, current), SlrWidgets.FAINT);
      this.drawState(graphics, this.left + PAD + half + 6, y, half, Component.literal("+" + target), ItemUpgrades.statLine(stack, target), SlrWidgets.VIOLET);
      y += 48;
      // The pity array is indexed by target level, and its failure count feeds the chance.
      int failures = this.pityFor(target);
      int chance = UpgradeRules.chance(target, failures, this.offer.failureRule());
      graphics.drawString(this.font, Component.translatable("screen.slrdungeons.forge.chance").getString(), this.left + PAD, y + 3, SlrWidgets.DEEP, false);
      String percent = chance + "%";
      // A chance under 50% is drawn in gold.
      graphics.drawString(this.font, percent, this.left + PANEL_WIDTH - PAD - this.font.width(percent), y + 3, chance >= 50 ? SlrWidgets.TEXT : SlrWidgets.GOLD, false);
      y += 15;
      // The bar fills by chance / 100, so 35 fills 0.35 of its width.
      SlrWidgets.progress(graphics, this.left + PAD, y, 272, 6, chance / 100.0F, SlrWidgets.VIOLET);
      y += 11;
      if (failures > 0) {
         graphics.drawString(
            this.font,
            SlrWidgets.fit(this.font, Component.translatable("screen.slrdungeons.forge.pity", failures).getString(), 272),
            this.left + PAD,
            y,
            SlrWidgets.GOLD,
            false
         );
      }

      // Advances whether or not the pity line was drawn, so the cost box keeps its position.
      y += 13;
      this.drawCosts(graphics, this.left + PAD, y, 272, target);
      this.finish(graphics, mouseX, mouseY, partialTick);
   }

   private void drawState(GuiGraphics graphics, int x, int y, int width, Component heading, Component body, int accent) {
      SlrWidgets.surface(graphics, x, y, width, STATE_HEIGHT);
      graphics.drawString(this.font, heading.getString(), x + 6, y + 5, accent, false);
      List<FormattedCharSequence> wrapped = this.font.split(body, width - 12);

      // Wrapped text beyond STATE_LINES is dropped.
      for (int line = 0; line < Math.min(STATE_LINES, wrapped.size()); line++) {
         graphics.drawString(this.font, wrapped.get(line), x + 6, y + 18 + line * 10, SlrWidgets.TEXT, false);
      }
   }

   private void drawCosts(GuiGraphics graphics, int x, int y, int width, int target) {
      UpgradeRules.Cost cost = UpgradeRules.cost(target);
      Player player = this.minecraft == null ? null : this.minecraft.player;
      UpgradeRules.Material[] materials = UpgradeRules.Material.values();
      // Rows are counted first to size the box: two materials plus XP give 3 rows and a height of
      // 14 + 33 = 47.
      int rows = cost.xpLevels() > 0 ? 1 : 0;

      // Bounded by both arrays, so a shorter counts array skips the remaining materials.
      for (int i = 0; i < materials.length && i < cost.counts().length; i++) {
         if (cost.counts()[i] > 0) {
            rows++;
         }
      }

      SlrWidgets.surface(graphics, x, y, width, 14 + rows * 11);
      graphics.drawString(this.font, Component.translatable("screen.slrdungeons.forge.cost").getString(), x + 6, y + 4, SlrWidgets.DEEP, false);
      int row = y + 16;

      for (int i = 0; i < materials.length && i < cost.counts().length; i++) {
         int need = cost.counts()[i];
         if (need > 0) {
            // Without a player every holding counts as 0, so each row shows as short.
            int have = player == null ? 0 : ItemUpgrades.count(player, ItemUpgrades.item(materials[i]));
            this.costRow(graphics, x, row, width, Component.translatable(ItemUpgrades.item(materials[i]).getDescriptionId()), have, need);
            row += 11;
         }
      }

      if (cost.xpLevels() > 0) {
         this.costRow(graphics, x, row, width, Component.translatable("screen.slrdungeons.forge.xp"), player == null ? 0 : player.experienceLevel, cost.xpLevels());
      }
   }

   private void costRow(GuiGraphics graphics, int x, int y, int width, Component label, int have, int need) {
      boolean enough = have >= need;
      String tally = have + " / " + need;
      // The label is clipped to leave room for the tally plus 16 pixels of padding and gap.
      graphics.drawString(
         this.font, SlrWidgets.fit(this.font, label.getString(), width - 16 - this.font.width(tally)), x + 6, y, enough ? SlrWidgets.FAINT : SHORT, false
      );
      graphics.drawString(this.font, tally, x + width - 6 - this.font.width(tally), y, enough ? SlrWidgets.TEXT : SHORT, false);
   }

   /**
    * Every drawPanel path ends here, so the outcome line and buttons draw even for the "nothing"
    * and "max" states. The veil is drawn last so it covers the widgets too.
    */
   private void finish(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      this.drawOutcome(graphics, this.top + PANEL_HEIGHT - 44);

      for (Renderable widget : this.renderables) {
         widget.render(graphics, mouseX, mouseY, partialTick);
      }

      SlrWidgets.veil(graphics, this.reveal.amount(), this.left, this.top, PANEL_WIDTH, PANEL_HEIGHT);
   }

   private void drawOutcome(GuiGraphics graphics, int y) {
      if (this.last == null) {
         return;
      }

      int colour;
      Component text;
      // 0, 1 and 2 show the success, failed and dropped texts with the outcome's level. Any other
      // code shows the result's reason as a translation key, or a generic refusal when it is null
      // or empty.
      switch (this.last.outcome()) {
         case 0:
            text = Component.translatable("screen.slrdungeons.forge.result.success", "+" + this.last.to());
            colour = SlrWidgets.GOLD;
            break;
         case 1:
            text = Component.translatable("screen.slrdungeons.forge.result.failed", "+" + this.last.to());
            colour = -2067601;
            break;
         case 2:
            text = Component.translatable("screen.slrdungeons.forge.result.dropped", "+" + this.last.to());
            colour = -2067601;
            break;
         default:
            text = this.last.reason() != null && !this.last.reason().isEmpty() ? Component.translatable(this.last.reason()) : Component.translatable("screen.slrdungeons.forge.result.refused");
            colour = SlrWidgets.FAINT;
      }

      this.centred(graphics, text, y, colour);
   }

   private void centred(GuiGraphics graphics, Component text, int y, int colour) {
      // Clipped to the inner width, then x = left + (300 - textWidth) / 2.
      String line = SlrWidgets.fit(this.font, text.getString(), 272);
      graphics.drawString(this.font, line, this.left + (PANEL_WIDTH - this.font.width(line)) / 2, y, colour, false);
   }

   private int pityFor(int target) {
      int[] pity = this.offer.pity();
      // A null array or an out-of-range target counts as no failures.
      return pity != null && target >= 0 && target < pity.length ? pity[target] : 0;
   }

   @Override
   public boolean isPauseScreen() {
      // The game keeps running behind the screen in singleplayer.
      return false;
   }

   /**
    * One render's snapshot: the held stack, its target level (0 meaning none) and whether forging
    * is possible now.
    */
   private record Frame(ItemStack stack, int target, boolean canForge) {
   }
}
