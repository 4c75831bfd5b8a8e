package fr.jallanor.slrdungeons.gametest;

import com.mojang.authlib.GameProfile;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.DungeonBalance;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.trade.TraderHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.solocraft.network.SololevelingModVariables;

/**
 * The plumbing every game test in this folder runs on: picking creatures from the
 * roster, summoning one onto the test platform, bringing a mock player in over an
 * embedded connection, and releasing that player once the test is done.
 */
final class GameTestSupport {

    private GameTestSupport() {}

    /** Structure template every batch builds on. */
    static final String PLATFORM = "gametest/platform";

    static final String RULES_BATCH = "slrdungeons_rules";
    static final String PLAYERS_BATCH = "slrdungeons_players";
    static final String LEGION_BATCH = "slrdungeons_legion";

    /** Ticks a test waits after a creature is created before checking it. */
    static final int SPAWN_GRACE_TICKS = 65;

    // --- The addon's two player tags ---
    /** System Authority grant. */
    static final String TAG_AUTHORITY = "slrdungeons_system_authority";

    /** Addon-owned True-Monarch Heart. */
    static final String TAG_BLACK_HEART = "slrdungeons_black_heart";

    /** Mock players of this run, each paired with its embedded channel so it can be drained and closed. */
    private static final Map<UUID, EmbeddedChannel> CHANNELS = new HashMap<>();
    /**
     * Counts mocks made during the run and is used only for naming them.
     */
    private static int mocksMade;

    /** Structure-local spots where creatures are placed. */
    static final BlockPos[] SPOTS = {
            new BlockPos(3, 1, 3), new BlockPos(8, 1, 3),
            new BlockPos(3, 1, 8), new BlockPos(8, 1, 8)
    };

    /** The structure-local spot a mock player stands on, apart from the creature spots. */
    static final BlockPos HUNTER_SPOT = new BlockPos(6, 1, 6);

    /** Dungeon ids whose creatures are placed outside a dungeon rather than born inside one. */
    private static final Set<String> PLACED_OUTSIDE_DUNGEONS = Set.of(
            "jeju", "guild", "architect", "enemy_monarchs");

    /** True when a creature belongs to a dungeon and is not a trader. */
    static boolean dungeonBorn(CreatureDefinition definition) {
        // A creature must pass both checks: its dungeon is not on the outside list, and its id is
        // not a trader id.
        return !PLACED_OUTSIDE_DUNGEONS.contains(definition.dungeonId())
                && !TraderHandler.isTraderId(definition.id());
    }

    /** The dungeon creature of a tier with the smallest footprint, ties broken by id. */
    static Optional<CreatureDefinition> smallest(MobTier tier) {
        return CreatureRegistry.all().stream()
                .filter(definition -> definition.tier() == tier)
                .filter(GameTestSupport::dungeonBorn)
                .min(Comparator.comparingDouble((CreatureDefinition d) -> (double) d.width() * d.height())
                        .thenComparing(CreatureDefinition::id));
    }

    /** The dungeon creature of a tier with the lowest table health, ties broken by id. */
    static Optional<CreatureDefinition> weakest(MobTier tier) {
        return CreatureRegistry.all().stream()
                .filter(definition -> definition.tier() == tier)
                .filter(GameTestSupport::dungeonBorn)
                .min(Comparator.comparingDouble(GameTestSupport::tableHealth)
                        .thenComparing(CreatureDefinition::id));
    }

    // The raw values the balance tables hand out for a creature's rank, tier and band.

    static double tableHealth(CreatureDefinition definition) {
        return DungeonBalance.baseHealth(definition.rank(), definition.tier(), definition.bandPosition());
    }

    static double tableDamage(CreatureDefinition definition) {
        return DungeonBalance.baseDamage(definition.rank(), definition.tier(), definition.bandPosition());
    }

    /** A test failure. */
    static GameTestAssertException failure(String message) {
        return new GameTestAssertException(message);
    }

    /** Builds any entity at a structure-local spot, without finalizing or adding it to the level. */
    static <T extends Entity> T create(GameTestHelper helper, EntityType<T> type, BlockPos relative) {
        T entity = type.create(helper.getLevel());
        // create may return null, for example when the type cannot be built in this level.
        if (entity == null) {
            throw failure("Could not create an entity of type " + EntityType.getKey(type));
        }
        Vec3 at = helper.absoluteVec(Vec3.atBottomCenterOf(relative));
        // Yaw and pitch are reset to 0 so every test starts facing the same way.
        entity.moveTo(at.x, at.y, at.z, 0.0f, 0.0f);
        return entity;
    }

    /**
     * Summons a creature: build it, set it to {@code presetLevel} (0 leaves the level
     * untouched), finalize its spawn, strip its free will, then add it to the level.
     * Throws a test failure if any step goes wrong.
     */
    static DungeonMobEntity summon(GameTestHelper helper, CreatureDefinition definition,
            BlockPos relative, int presetLevel) {
        EntityType<?> type = CreatureRegistry.type(definition.id());
        if (type == null) {
            throw failure(definition.id() + " has no registered entity type");
        }
        Entity entity = create(helper, type, relative);
        if (!(entity instanceof DungeonMobEntity creature)) {
            throw failure(definition.id() + " built a " + entity.getClass().getName()
                    + " rather than a DungeonMobEntity");
        }

        ServerLevel level = helper.getLevel();

        // Any value of 0 or below skips the call.
        if (presetLevel > 0) {
            SoloCraftCompat.setEntityLevel(creature, presetLevel);
        }

        // Finalized as a command spawn, after the preset level is applied.
        EventHooks.finalizeMobSpawn(creature, level,
                level.getCurrentDifficultyAt(creature.blockPosition()), MobSpawnType.COMMAND, null);

        // No free will: the creature holds its spot.
        creature.removeFreeWill();

        // addFreshEntity reports a refusal through its return value, not by throwing.
        if (!level.addFreshEntity(creature)) {
            throw failure(definition.id() + " was refused when it was added to the level");
        }
        return creature;
    }

    /** A short, readable join for a failure message that may carry many entries. */
    static String head(Collection<?> problems) {
        int shown = 8;
        String listed = problems.stream().limit(shown).map(String::valueOf).collect(Collectors.joining("; "));
        // With 11 problems this shows the first 8 joined by "; ", then " ... (+3 more)". At 8 or
        // fewer, all of them are shown and no suffix is added.
        return problems.size() > shown ? listed + " ... (+" + (problems.size() - shown) + " more)" : listed;
    }

    /** The dungeon creature of the given rank and tier with the lowest id, or empty when the roster has none. */
    static Optional<CreatureDefinition> ofRank(DungeonRank rank, MobTier tier) {
        return CreatureRegistry.all().stream()
                .filter(definition -> definition.rank() == rank && definition.tier() == tier)
                .filter(GameTestSupport::dungeonBorn)
                .min(Comparator.comparing(CreatureDefinition::id));
    }

    /** {@link #ofRank}, failing the test when the roster has no such creature. */
    static CreatureDefinition requireRank(DungeonRank rank, MobTier tier) {
        return ofRank(rank, tier).orElseThrow(() -> failure("The roster has no "
                + "dungeon creature of rank " + rank.id() + " and tier " + tier.id()));
    }

    /** Builds a creature at a structure-local spot WITHOUT finalizing it or adding it to the level. */
    static DungeonMobEntity build(GameTestHelper helper, CreatureDefinition definition, BlockPos relative) {
        EntityType<?> type = CreatureRegistry.type(definition.id());
        if (type == null) {
            throw failure(definition.id() + " has no registered entity type");
        }
        Entity entity = create(helper, type, relative);
        if (!(entity instanceof DungeonMobEntity creature)) {
            throw failure(definition.id() + " built a " + entity.getClass().getName()
                    + " rather than a DungeonMobEntity");
        }
        return creature;
    }

    /**
     * Brings a mock player into the server through PlayerList.placeNewPlayer over an
     * embedded connection, so its outgoing packets can be read back. {@code isSpectator}
     * and {@code isCreative} are overridden so the mock reports the mode it was given.
     */
    static ServerPlayer mockHunter(GameTestHelper helper, GameType mode, BlockPos relative) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();

        // Wraps at 10,000 so the name stays at most 13 characters, inside the 16-character
        // player-name limit; the 10,000th mock is named "slr-mock-0" again. Names can repeat
        // across a long run, but each profile gets a random UUID, so the CHANNELS keys stay
        // distinct.
        String name = "slr-mock-" + (++mocksMade % 10_000);
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        // The overrides read the captured mode, so these two answers stay fixed for the mock's
        // lifetime even if its game mode is changed later.
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation()) {
            @Override
            public boolean isSpectator() {
                return mode == GameType.SPECTATOR;
            }

            @Override
            public boolean isCreative() {
                return mode == GameType.CREATIVE;
            }
        };

        // The server's end of the link, hence SERVERBOUND. Wrapping it in an EmbeddedChannel keeps
        // every packet the server writes queued in memory for drainLines to read.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandler[]{connection});
        // Runs before placeNewPlayer, because placing the player already sends packets over this
        // connection.
        NetworkRegistry.configureMockConnection(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Stored only after placeNewPlayer returns, so a player whose placement threw is never
        // tracked here.
        CHANNELS.put(player.getUUID(), channel);

        // Set after the player is in the player list. The isSpectator and isCreative overrides
        // answer from mode either way.
        player.setGameMode(mode);
        Vec3 at = helper.absoluteVec(Vec3.atBottomCenterOf(relative));
        player.moveTo(at.x, at.y, at.z, 0.0f, 0.0f);
        // Tells the chunk source about the new position so chunk tracking follows the teleport
        // done by moveTo.
        level.getChunkSource().move(player);
        return player;
    }

    /** {@link #mockMonarch(GameTestHelper, GameType, boolean, boolean, boolean, boolean)} in survival mode. */
    static ServerPlayer mockMonarch(GameTestHelper helper, boolean job1, boolean authority,
            boolean addonHeart, boolean solocraftHeart) {
        return mockMonarch(helper, GameType.SURVIVAL, job1, authority, addonHeart, solocraftHeart);
    }

    /**
     * A mock player at {@link #HUNTER_SPOT} with SoloCraft's job, vessel and heart
     * variables and the addon's authority and heart tags set as given.
     */
    static ServerPlayer mockMonarch(GameTestHelper helper, GameType mode, boolean job1,
            boolean authority, boolean addonHeart, boolean solocraftHeart) {
        ServerPlayer player = mockHunter(helper, mode, HUNTER_SPOT);
        SololevelingModVariables.PlayerVariables variables = soloCraft(player);
        // JOB is stored as a double; 1.0 stands for job1 and 0.0 for no job.
        variables.JOB = job1 ? 1.0 : 0.0;
        // Cleared explicitly so no vessel grant is left over.
        variables.vesselType = "";
        variables.vesselIdentity = "";
        // SoloCraft's own heart, set directly.
        variables.trueMonarchHeart = solocraftHeart ? "black" : "";
        CompoundTag persisted = persisted(player);
        // Both tags are written even when false, so a tag left over from an earlier test on the
        // same data cannot survive.
        persisted.putBoolean(TAG_AUTHORITY, authority);
        persisted.putBoolean(TAG_BLACK_HEART, addonHeart);
        return player;
    }

    static SololevelingModVariables.PlayerVariables soloCraft(Player player) {
        // Returns SoloCraft's variables attached to this player, so the writes in mockMonarch
        // change that player directly.
        return player.getData(SololevelingModVariables.PLAYER_VARIABLES_ATTACHMENT);
    }

    /** The player's persisted data compound, created when missing. */
    static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // getCompound hands back a detached empty tag when the key is missing, and writes to it
        // would be lost. Putting one in first makes the returned tag the stored one.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    /** Removes mock players from the server and releases their channels. */
    static void release(ServerPlayer... players) {
        for (ServerPlayer player : players) {
            if (player == null) {
                continue;
            }
            // Taken out of the map before anything else, so the channel is released even when the
            // player has already left the server.
            EmbeddedChannel channel = CHANNELS.remove(player.getUUID());
            MinecraftServer server = player.getServer();
            // Skips a player that is no longer in the player list.
            if (server != null && server.getPlayerList().getPlayer(player.getUUID()) == player) {
                server.getPlayerList().remove(player);
            }
            if (channel != null) {
                // Drops any packets the test never drained and closes the channel.
                channel.finishAndReleaseAll();
            }
        }
    }

    /**
     * Runs the checks and releases the players whether or not one of them throws,
     * then marks the test as succeeded.
     */
    static void finish(GameTestHelper helper, Runnable checks, ServerPlayer... players) {
        try {
            checks.run();
        } finally {
            release(players);
        }
        // Reached only when the checks return normally; a throwing check fails the test after the
        // players are released.
        helper.succeed();
    }

    /**
     * Everything a mock player has been sent so far: its action-bar lines
     * ({@code overlay = true}) or its system-chat lines ({@code overlay = false}).
     */
    static List<Component> drainLines(ServerPlayer player, boolean overlay) {
        List<Component> lines = new ArrayList<>();
        EmbeddedChannel channel = CHANNELS.get(player.getUUID());
        // A player not made by mockHunter, or one already released, has no channel and yields an
        // empty list.
        if (channel == null) {
            return lines;
        }
        Object message;
        // readOutbound returns null once the queue is empty. Read packets are consumed, so a later
        // call only sees packets sent after this one.
        while ((message = channel.readOutbound()) != null) {
            collectLines(message, overlay, lines);
        }
        return lines;
    }

    private static void collectLines(Object message, boolean overlay, List<Component> lines) {
        if (message instanceof ClientboundSystemChatPacket chat) {
            // The same packet type carries both action-bar and chat lines; the overlay flag tells
            // them apart.
            if (chat.overlay() == overlay) {
                lines.add(chat.content());
            }
        } else if (message instanceof ClientboundBundlePacket bundle) {
            // Bundles can wrap system-chat packets, so their contents are searched as well.
            for (Packet<?> inner : bundle.subPackets()) {
                collectLines(inner, overlay, lines);
            }
        }
    }

    /** True when `component`, its translation arguments or its siblings use the translation `key`. */
    static boolean mentions(Component component, String key) {
        if (component == null) {
            return false;
        }
        if (component.getContents() instanceof TranslatableContents translatable) {
            if (translatable.getKey().equals(key)) {
                return true;
            }
            // Only arguments that are Components are searched; strings and numbers passed as
            // arguments are ignored.
            for (Object argument : translatable.getArgs()) {
                if (argument instanceof Component inner && mentions(inner, key)) {
                    return true;
                }
            }
        }
        for (Component sibling : component.getSiblings()) {
            if (mentions(sibling, key)) {
                return true;
            }
        }
        return false;
    }
}
