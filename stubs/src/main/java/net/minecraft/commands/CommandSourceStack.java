// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (not served by any registry): only what slrdungeons calls, plus what the host needs to build one.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command and from where: the reply target, position, level, permission level, names, server and
 * (when there is one) the entity. Immutable; the {@code with...} methods return changed copies.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");

    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.translatableWithFallback("permissions.requires.player", "A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(Component.translatableWithFallback("permissions.requires.entity", "An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    @Nullable
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    @Nullable
    private final MinecraftServer server;
    private final boolean silent;
    @Nullable
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, @Nullable ServerLevel level,
            int permissionLevel, String textName, Component displayName, @Nullable MinecraftServer server,
            @Nullable Entity entity) {
        this(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, @Nullable ServerLevel level,
            int permissionLevel, String textName, Component displayName, @Nullable MinecraftServer server,
            @Nullable Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    private CommandSourceStack copy(CommandSource source, Vec3 position, @Nullable ServerLevel level, int permission,
            @Nullable Entity entity, boolean silent) {
        return new CommandSourceStack(source, position, level, permission, textName, displayName, server, entity,
                silent);
    }

    public CommandSourceStack withSource(CommandSource source) {
        return copy(source, worldPosition, level, permissionLevel, entity, silent);
    }

    public CommandSourceStack withEntity(Entity entity) {
        // Keeps the old text and display names; Minecraft's withEntity also takes both names from
        // the new entity.
        return copy(source, worldPosition, level, permissionLevel, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return copy(source, position, level, permissionLevel, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        // Keeps the position unchanged; Minecraft scales x and z by the two dimensions' teleport
        // scale when the level changes.
        return copy(source, worldPosition, level, permissionLevel, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return copy(source, worldPosition, level, permissionLevel, entity, true);
    }

    public CommandSourceStack withPermission(int permission) {
        return copy(source, worldPosition, level, permission, entity, silent);
    }

    public CommandSourceStack withMaximumPermission(int permission) {
        return permission <= permissionLevel ? this : withPermission(permission);
    }

    public Component getDisplayName() {
        return displayName;
    }

    public String getTextName() {
        return textName;
    }

    @Override
    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    @Nullable
    public ServerLevel getLevel() {
        return level;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (entity == null) {
            throw ERROR_NOT_ENTITY.create();
        }
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw ERROR_NOT_PLAYER.create();
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    @Nullable
    public MinecraftServer getServer() {
        return server;
    }

    public boolean isSilent() {
        return silent;
    }

    /** A success reply; {@code allowLogging} also writes it to the server log as "[name: text]". */
    public void sendSuccess(Supplier<Component> messageSupplier, boolean allowLogging) {
        boolean toSource = source.acceptsSuccess() && !silent;
        boolean toLog = allowLogging && source.shouldInformAdmins() && !silent;
        if (!toSource && !toLog) {
            return;
        }
        Component message = messageSupplier.get();
        if (toSource) {
            source.sendSystemMessage(message);
        }
        // Only writes the server log; Minecraft instead sends the "[name: text]" notice to
        // operators in chat and, per the logAdminCommands game rule, to the server console.
        if (toLog) {
            LOGGER.info("[{}: {}]", textName, message.getString());
        }
    }

    /** A failure reply, shown in red. */
    public void sendFailure(Component message) {
        if (source.acceptsFailure() && !silent) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
    }

    public void sendSystemMessage(Component message) {
        if (!silent) {
            source.sendSystemMessage(message);
        }
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                names.add(player.getGameProfile().getName());
            }
        }
        return names;
    }
}
