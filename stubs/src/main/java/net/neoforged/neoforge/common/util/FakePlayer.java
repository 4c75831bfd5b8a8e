// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayer (not served by any registry): only what
// slrdungeons calls. A server player with no client behind it.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name, ClientInformation.createDefault());
    }

    public boolean isFakePlayer() {
        return true;
    }
}
