package fr.jallanor.slrdungeons.client.upgrade;

import fr.jallanor.slrdungeons.network.UpgradeNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client side of the System Forge: routes {@link UpgradeNetwork.ForgeOffer}/{@link UpgradeNetwork.ForgeResult} into the screen and sends {@link UpgradeNetwork.ForgeAttempt}. */
public final class ForgeClient {

   /**
    * Static entry points only; never instantiated.
    */
   private ForgeClient() {}

   /** Opens the forge screen for an offer, or hands the offer to the one already open. */
   public static void offer(UpgradeNetwork.ForgeOffer offer) {
      var mc = Minecraft.getInstance();
      // With no player, the offer is dropped and no screen opens.
      if (mc.player == null) {
         return;
      }
      // An open forge panel is reused rather than replaced, so a new offer never stacks a second
      // screen.
      if (mc.screen instanceof SystemForgeScreen open) {
         open.accept(offer);
      } else {
         mc.setScreen(new SystemForgeScreen(offer));
      }
   }

   /** Result of the previous forge, applied to the currently open panel. */
   public static void result(UpgradeNetwork.ForgeResult result) {
      // A result that arrives after the panel has closed is ignored.
      if (Minecraft.getInstance().screen instanceof SystemForgeScreen open) {
         open.result(result);
      }
   }

   /** Sends the chosen forge to the server; false when the channel is not there. */
   static boolean send(UpgradeNetwork.ForgeAttempt attempt) {
      ClientPacketListener connection = Minecraft.getInstance().getConnection();
      // Returns false without sending when there is no connection or the server has not registered
      // the attempt payload.
      if (connection == null || !connection.hasChannel(UpgradeNetwork.ForgeAttempt.TYPE)) {
         return false;
      }
      PacketDistributor.sendToServer(attempt);
      return true;
   }
}
