// Stand-in for SoloCraft's net.solocraft.guild.GuildSavedData (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.guild;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** The server's guilds and who belongs to which (a player is in at most one), saved with the overworld. */
public class GuildSavedData extends SavedData {

    public static final String NAME = "sololeveling_guilds";

    private final Map<UUID, GuildData> guilds = new LinkedHashMap<>();

    public GuildSavedData() {}

    public static GuildSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(GuildSavedData::new, GuildSavedData::load), NAME);
    }

    /** Founds a guild with {@code master} as its first member; null when the master already has a guild or the name is taken. */
    @Nullable
    public GuildData createGuild(String name, UUID master) {
        if (getGuildForPlayer(master) != null) return null;
        for (GuildData guild : guilds.values()) {
            if (guild.name.equalsIgnoreCase(name)) return null;
        }
        GuildData guild = new GuildData(UUID.randomUUID(), name, master);
        guilds.put(guild.id, guild);
        setDirty();
        return guild;
    }

    /** Adds a player to a guild; false when they already belong to one or the guild is unknown. */
    public boolean join(UUID guildId, UUID player) {
        GuildData guild = guilds.get(guildId);
        if (guild == null || getGuildForPlayer(player) != null) return false;
        guild.members.add(player);
        setDirty();
        return true;
    }

    /** Takes a player out of their guild; a guild left empty is disbanded. */
    public boolean leave(UUID player) {
        GuildData guild = getGuildForPlayer(player);
        if (guild == null) return false;
        guild.members.remove(player);
        if (guild.members.isEmpty()) guilds.remove(guild.id);
        else if (player.equals(guild.master)) guild.master = guild.members.iterator().next();
        setDirty();
        return true;
    }

    @Nullable
    public GuildData getGuildForPlayer(UUID player) {
        for (GuildData guild : guilds.values()) {
            if (guild.members.contains(player)) return guild;
        }
        return null;
    }

    public Collection<GuildData> guilds() {
        return Collections.unmodifiableCollection(guilds.values());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (GuildData guild : guilds.values()) list.add(guild.save());
        tag.put("guilds", list);
        return tag;
    }

    public static GuildSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        GuildSavedData data = new GuildSavedData();
        ListTag list = tag.getList("guilds", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            GuildData guild = GuildData.load(list.getCompound(i));
            data.guilds.put(guild.id, guild);
        }
        return data;
    }
}
