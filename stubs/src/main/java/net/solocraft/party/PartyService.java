// Stand-in for SoloCraft's net.solocraft.party.PartyService (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.party;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Parties: a player is in at most one; a player in no party is a party of one. Kept for the server's run. */
public final class PartyService {

    private static final Map<UUID, Set<UUID>> PARTY_OF = new ConcurrentHashMap<>();

    private PartyService() {}

    /** Puts {@code member} in {@code leader}'s party (leaving any party it was in). */
    public static synchronized void join(ServerPlayer leader, ServerPlayer member) {
        leave(member);
        Set<UUID> party = PARTY_OF.computeIfAbsent(leader.getUUID(), k -> {
            Set<UUID> fresh = new LinkedHashSet<>();
            fresh.add(leader.getUUID());
            return fresh;
        });
        party.add(member.getUUID());
        PARTY_OF.put(member.getUUID(), party);
    }

    public static synchronized void leave(ServerPlayer player) {
        Set<UUID> party = PARTY_OF.remove(player.getUUID());
        if (party == null) return;
        party.remove(player.getUUID());
        if (party.size() == 1) PARTY_OF.remove(party.iterator().next());
    }

    /** The party's members that are online on the player's server, the player first. */
    public static synchronized List<ServerPlayer> onlineMembers(ServerPlayer player) {
        List<ServerPlayer> online = new ArrayList<>();
        online.add(player);
        Set<UUID> party = PARTY_OF.get(player.getUUID());
        if (party == null || player.getServer() == null) return online;
        for (UUID member : party) {
            if (member.equals(player.getUUID())) continue;
            ServerPlayer found = player.getServer().getPlayerList().getPlayer(member);
            if (found != null) online.add(found);
        }
        return online;
    }
}
