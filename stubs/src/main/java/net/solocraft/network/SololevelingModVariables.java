// Stand-in for SoloCraft's net.solocraft.network.SololevelingModVariables (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.network;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.solocraft.SololevelingMod;
import net.solocraft.util.LevelCapRules;

/**
 * A hunter's SoloCraft state: one {@link PlayerVariables} per player, held as a data attachment and reachable both
 * through {@code player.getData(PLAYER_VARIABLES_ATTACHMENT)} and {@code player.getCapability(PLAYER_VARIABLES_CAPABILITY, null)}
 * (the latter wraps it in an {@link Optional}, empty for entities that are not players). The attachment is
 * serializable, so the variables are saved with the player.
 */
public final class SololevelingModVariables {

    private static final AttachmentType<PlayerVariables> ATTACHMENT_TYPE =
            AttachmentType.serializable(() -> new PlayerVariables()).build();

    public static final Supplier<AttachmentType<PlayerVariables>> PLAYER_VARIABLES_ATTACHMENT = () -> ATTACHMENT_TYPE;

    public static final EntityCapability<Optional<PlayerVariables>, Void> PLAYER_VARIABLES_CAPABILITY =
            EntityCapability.createVoid(ResourceLocation.fromNamespaceAndPath(SololevelingMod.MODID, "player_variables"),
                    castClass(Optional.class));

    static {
        PLAYER_VARIABLES_CAPABILITY.registerProvider((entity, context) ->
                entity instanceof Player player ? Optional.of(player.getData(ATTACHMENT_TYPE)) : null);
    }

    private SololevelingModVariables() {}

    @SuppressWarnings("unchecked")
    private static <T> Class<T> castClass(Class<?> raw) {
        return (Class<T>) raw;
    }

    /** The variables of a player (created on first use). */
    public static PlayerVariables of(Player player) {
        return player.getData(ATTACHMENT_TYPE);
    }

    /** A hunter's SoloCraft variables. Public mutable fields, as SoloCraft's own code reads and writes them. */
    public static class PlayerVariables implements INBTSerializable<CompoundTag> {
        public double Level = 1;
        public double prevLevel = 1;
        public double Xp = 0;
        public double MaxXP = LevelCapRules.requiredXpFor(1);
        public double SkillPoints = 0;
        public double MP = 100;
        public double Fatigue = 0;
        public double HunterRank = 0;
        public double prevRank = 0;
        public double JOB = 0;
        public double golds = 0;
        public double shadowstorage = 0;
        public double shadowstorageusage = 0;
        public double xpmultiplier = 1;
        public double berumax = 0;
        public boolean Player = false;
        public boolean systemReleased = false;
        public boolean dungeoning = false;
        public String ranking = "";
        public String trueMonarchHeart = "";
        public String vesselType = "";
        public String vesselIdentity = "";
        // Stand-in internals: the stat points and mana pool the SoloCraft API reads.
        public double MaxMP = 100;
        public double Strength = 10;
        public double Agility = 10;
        public double Perception = 10;
        public double Vitality = 10;
        public double Intelligence = 10;
        /** How many times these variables were synced to their player's client. */
        public int syncCount;

        /** Sends these variables to the player's client on SoloCraft's legacy channel (a server player's only). */
        public void syncPlayerVariables(Entity entity) {
            syncCount++;
            if (entity instanceof ServerPlayer player) {
                SololevelingMod.PACKET_HANDLER.sendToPlayer(player, new PlayerVariablesSyncMessage(player.getId(), writeNBT()));
            }
        }

        public CompoundTag writeNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("Level", Level);
            tag.putDouble("prevLevel", prevLevel);
            tag.putDouble("Xp", Xp);
            tag.putDouble("MaxXP", MaxXP);
            tag.putDouble("SkillPoints", SkillPoints);
            tag.putDouble("MP", MP);
            tag.putDouble("MaxMP", MaxMP);
            tag.putDouble("Fatigue", Fatigue);
            tag.putDouble("HunterRank", HunterRank);
            tag.putDouble("prevRank", prevRank);
            tag.putDouble("JOB", JOB);
            tag.putDouble("golds", golds);
            tag.putDouble("shadowstorage", shadowstorage);
            tag.putDouble("shadowstorageusage", shadowstorageusage);
            tag.putDouble("xpmultiplier", xpmultiplier);
            tag.putDouble("berumax", berumax);
            tag.putDouble("Strength", Strength);
            tag.putDouble("Agility", Agility);
            tag.putDouble("Perception", Perception);
            tag.putDouble("Vitality", Vitality);
            tag.putDouble("Intelligence", Intelligence);
            tag.putBoolean("Player", Player);
            tag.putBoolean("systemReleased", systemReleased);
            tag.putBoolean("dungeoning", dungeoning);
            tag.putString("ranking", ranking);
            tag.putString("trueMonarchHeart", trueMonarchHeart);
            tag.putString("vesselType", vesselType);
            tag.putString("vesselIdentity", vesselIdentity);
            return tag;
        }

        @Override
        public CompoundTag serializeNBT(HolderLookup.Provider provider) {
            return writeNBT();
        }

        @Override
        public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
            readNBT(nbt);
        }

        public void readNBT(CompoundTag tag) {
            Level = tag.getDouble("Level");
            prevLevel = tag.getDouble("prevLevel");
            Xp = tag.getDouble("Xp");
            MaxXP = tag.getDouble("MaxXP");
            SkillPoints = tag.getDouble("SkillPoints");
            MP = tag.getDouble("MP");
            MaxMP = tag.getDouble("MaxMP");
            Fatigue = tag.getDouble("Fatigue");
            HunterRank = tag.getDouble("HunterRank");
            prevRank = tag.getDouble("prevRank");
            JOB = tag.getDouble("JOB");
            golds = tag.getDouble("golds");
            shadowstorage = tag.getDouble("shadowstorage");
            shadowstorageusage = tag.getDouble("shadowstorageusage");
            xpmultiplier = tag.getDouble("xpmultiplier");
            berumax = tag.getDouble("berumax");
            Strength = tag.getDouble("Strength");
            Agility = tag.getDouble("Agility");
            Perception = tag.getDouble("Perception");
            Vitality = tag.getDouble("Vitality");
            Intelligence = tag.getDouble("Intelligence");
            Player = tag.getBoolean("Player");
            systemReleased = tag.getBoolean("systemReleased");
            dungeoning = tag.getBoolean("dungeoning");
            ranking = tag.getString("ranking");
            trueMonarchHeart = tag.getString("trueMonarchHeart");
            vesselType = tag.getString("vesselType");
            vesselIdentity = tag.getString("vesselIdentity");
        }
    }

    /** The world's and the map's saved variables as last received from the server, by data type (0 map, 1 world). */
    private static final java.util.Map<Integer, CompoundTag> RECEIVED_SAVED_DATA = new java.util.concurrent.ConcurrentHashMap<>();

    /** The saved variables last received for a data type (0 map, 1 world), empty when none came. */
    public static CompoundTag receivedSavedData(int dataType) {
        return RECEIVED_SAVED_DATA.getOrDefault(dataType, new CompoundTag()).copy();
    }

    /** The legacy sync message of the world's saved variables: a data type (0 map, 1 world) and their snapshot. */
    public record SavedDataSyncMessage(int dataType, CompoundTag data) {

        public static void encode(SavedDataSyncMessage message, CompoundTag out) {
            out.putInt("type", message.dataType());
            out.put("data", message.data().copy());
        }

        public static SavedDataSyncMessage decode(CompoundTag in) {
            return new SavedDataSyncMessage(in.getInt("type"), in.getCompound("data"));
        }

        /** Keeps the snapshot as the receiving side's copy of that data type. */
        public static void apply(SavedDataSyncMessage message, Object context) {
            RECEIVED_SAVED_DATA.put(message.dataType(), message.data().copy());
        }
    }

    /** The legacy sync message: an entity id and a snapshot of its variables. */
    public record PlayerVariablesSyncMessage(int entityId, CompoundTag data) {

        public static void encode(PlayerVariablesSyncMessage message, CompoundTag out) {
            out.putInt("entity", message.entityId());
            out.put("data", message.data().copy());
        }

        public static PlayerVariablesSyncMessage decode(CompoundTag in) {
            return new PlayerVariablesSyncMessage(in.getInt("entity"), in.getCompound("data"));
        }

        /** Applies the snapshot to the receiving side's copy of the player, found by id in {@code context} (a Level). */
        public static void apply(PlayerVariablesSyncMessage message, Object context) {
            if (context instanceof Level level && level.getEntity(message.entityId()) instanceof Player player) {
                player.getData(ATTACHMENT_TYPE).readNBT(message.data());
            }
        }
    }
}
