// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector (not served by any registry): a parsed player name, UUID or @-selector, resolved against the running server.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Who an entity argument names: a player by name, an entity by UUID, or a selector
 * ({@code @s @p @a @r @e @n} with the options {@code type, name, limit, sort, distance}).
 */
public class EntitySelector {
    /** How matches are ordered before {@code limit} cuts them. */
    public enum Sort { ARBITRARY, NEAREST, FURTHEST, RANDOM }

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean usesSelector;
    private final boolean selfOnly;
    @Nullable
    private final String playerName;
    @Nullable
    private final UUID entityUUID;
    @Nullable
    private final String type;
    private final boolean typeInverse;
    @Nullable
    private final String name;
    private final boolean nameInverse;
    private final Sort sort;
    private final double minDistance;
    private final double maxDistance;

    public EntitySelector(int maxResults, boolean includesEntities, boolean usesSelector, boolean selfOnly,
            @Nullable String playerName, @Nullable UUID entityUUID, @Nullable String type, boolean typeInverse,
            @Nullable String name, boolean nameInverse, Sort sort, double minDistance, double maxDistance) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.usesSelector = usesSelector;
        this.selfOnly = selfOnly;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.type = type;
        this.typeInverse = typeInverse;
        this.name = name;
        this.nameInverse = nameInverse;
        this.sort = sort;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return selfOnly;
    }

    public boolean usesSelector() {
        return usesSelector;
    }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) {
            throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
        }
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) {
            throw EntityArgument.NO_ENTITIES_FOUND.create();
        }
        if (found.size() > 1) {
            throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        }
        return found.get(0);
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) {
            return findPlayers(source);
        }
        MinecraftServer server = source.getServer();
        if (playerName != null) {
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            if (server != null) {
                for (ServerLevel level : server.getAllLevels()) {
                    Entity entity = level.getEntity(entityUUID);
                    if (entity != null) {
                        return List.of(entity);
                    }
                }
            }
            return List.of();
        }
        if (selfOnly) {
            Entity self = source.getEntity();
            return self != null && matches(self, source) ? List.of(self) : List.of();
        }
        List<Entity> candidates = new ArrayList<>();
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity.isAlive() && matches(entity, source)) {
                        candidates.add(entity);
                    }
                }
            }
        }
        return order(candidates, source.getPosition());
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) {
            throw EntityArgument.NO_PLAYERS_FOUND.create();
        }
        return found.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        MinecraftServer server = source.getServer();
        if (playerName != null) {
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        if (selfOnly) {
            return source.getEntity() instanceof ServerPlayer self && matches(self, source)
                    ? List.of(self) : List.of();
        }
        List<ServerPlayer> candidates = new ArrayList<>();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (matches(player, source)) {
                    candidates.add(player);
                }
            }
        }
        return order(candidates, source.getPosition());
    }

    private boolean matches(Entity entity, CommandSourceStack source) {
        if (type != null) {
            // Types are matched only by comparing the type string with the entity's own key, with
            // no tag lookup, unlike the game, whose type option also accepts entity type tags.
            String key = String.valueOf(EntityType.getKey(entity.getType()));
            if (key.equals(type) == typeInverse) {
                return false;
            }
        }
        if (name != null) {
            String entityName = entity.getName().getString();
            if (entityName.equals(name) == nameInverse) {
                return false;
            }
        }
        // As in the game, a distance filter keeps to the source's level.
        if (minDistance > 0 || maxDistance < Double.MAX_VALUE) {
            // A range of exactly 0 to Double.MAX_VALUE counts as no distance filter in this stub,
            // so it does not keep the search to the source's level, unlike the game, where any
            // given distance option (even an open one such as 0..) does.
            if (entity.level() != source.getLevel()) {
                return false;
            }
            double distance = Math.sqrt(entity.distanceToSqr(source.getPosition()));
            if (distance < minDistance || distance > maxDistance) {
                return false;
            }
        }
        return true;
    }

    private <T extends Entity> List<T> order(List<T> found, Vec3 from) {
        switch (sort) {
            case NEAREST -> found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
            case FURTHEST -> found.sort(Comparator.comparingDouble((T e) -> e.distanceToSqr(from)).reversed());
            case RANDOM -> java.util.Collections.shuffle(found);
            case ARBITRARY -> { }
        }
        return found.size() > maxResults ? new ArrayList<>(found.subList(0, maxResults)) : found;
    }

    @Override
    public String toString() {
        if (playerName != null) {
            return playerName;
        }
        if (entityUUID != null) {
            return entityUUID.toString();
        }
        return "selector(" + sort.name().toLowerCase(Locale.ROOT) + ", limit " + maxResults + ")";
    }
}
