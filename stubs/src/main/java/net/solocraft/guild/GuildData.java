// Stand-in for SoloCraft's net.solocraft.guild.GuildData (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.guild;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** A hunter guild: its id, name, master and members. */
public class GuildData {
    public UUID id;
    public String name;
    public UUID master;
    public final Set<UUID> members = new LinkedHashSet<>();

    public GuildData(UUID id, String name, UUID master) {
        this.id = id;
        this.name = name;
        this.master = master;
        this.members.add(master);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("name", name);
        tag.putUUID("master", master);
        ListTag list = new ListTag();
        for (UUID member : members) list.add(StringTag.valueOf(member.toString()));
        tag.put("members", list);
        return tag;
    }

    static GuildData load(CompoundTag tag) {
        GuildData guild = new GuildData(tag.getUUID("id"), tag.getString("name"), tag.getUUID("master"));
        ListTag list = tag.getList("members", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) guild.members.add(UUID.fromString(list.getString(i)));
        return guild;
    }
}
