// Stand-in for Minecraft's net.minecraft.world.level.GameRules (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * The world's game rules. Rules are declared once, globally, through {@link #register}; each
 * GameRules instance holds one value per declared rule, made on first use so rules declared after
 * the instance was built still get their default.
 */
public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    /**
     * Only these twenty rules are declared in this stub, so keyByName gives null for the other
     * rule names Minecraft knows.
     */
    public static final Key<BooleanValue> RULE_DOFIRETICK = register("doFireTick", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", Category.MOBS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBLOOT = register("doMobLoot", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = register("doTileDrops", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = register("doEntityDrops", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = register("naturalRegeneration", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = register("showDeathMessages", Category.CHAT, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = register("sendCommandFeedback", Category.CHAT, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_ANNOUNCE_ADVANCEMENTS = register("announceAdvancements", Category.CHAT, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DO_IMMEDIATE_RESPAWN = register("doImmediateRespawn", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_FALL_DAMAGE = register("fallDamage", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_FIRE_DAMAGE = register("fireDamage", Category.PLAYER, BooleanValue.create(true));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = register("randomTickSpeed", Category.UPDATES, IntegerValue.create(3));
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = register("spawnRadius", Category.PLAYER, IntegerValue.create(10));
    public static final Key<IntegerValue> RULE_MAX_ENTITY_CRAMMING = register("maxEntityCramming", Category.MOBS, IntegerValue.create(24));
    public static final Key<IntegerValue> RULE_PLAYERS_SLEEPING_PERCENTAGE =
            register("playersSleepingPercentage", Category.PLAYER, IntegerValue.create(100));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
        GAME_RULE_TYPES.forEach((key, type) -> rules.put(key, type.createRule()));
    }

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.putIfAbsent(key, type) != null) {
            throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // A key registered after this instance was built gets its default here on first read, and
        // an undeclared key throws, unlike Minecraft, which looks the value up in its map and
        // gives null.
        return (T) rules.computeIfAbsent(key, k -> {
            Type<?> type = GAME_RULE_TYPES.get(k);
            if (type == null) {
                throw new IllegalArgumentException("Tried to access unknown game rule " + k);
            }
            return type.createRule();
        });
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    /** Every declared rule key, in declaration order. */
    public static Map<Key<?>, Type<?>> getRuleTypes() {
        return java.util.Collections.unmodifiableMap(GAME_RULE_TYPES);
    }

    @Nullable
    public static Key<?> keyByName(String name) {
        for (Key<?> key : GAME_RULE_TYPES.keySet()) {
            if (key.getId().equals(name)) {
                return key;
            }
        }
        return null;
    }

    public static void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        // Only visit is called in this stub, unlike Minecraft, which then also calls the visitor's
        // method for the rule's own value type through the rule type.
        GAME_RULE_TYPES.keySet().stream().sorted(Comparator.comparing(Key::getId))
                .forEach(key -> visitor.visit(key, GAME_RULE_TYPES.get(key)));
    }

    /** Every rule's value in its text form, by name (as the level data keeps them). */
    public net.minecraft.nbt.CompoundTag createTag() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        GAME_RULE_TYPES.keySet().forEach(key -> tag.putString(key.getId(), getRule(key).serialize()));
        return tag;
    }

    /** Sets the rules {@code tag} (from {@link #createTag}) names; the others keep their values. */
    public void loadFromTag(net.minecraft.nbt.CompoundTag tag) {
        GAME_RULE_TYPES.keySet().stream().filter(key -> tag.contains(key.getId()))
                .forEach(key -> getRule(key).deserialize(tag.getString(key.getId())));
    }

    public GameRules copy() {
        GameRules copy = new GameRules();
        rules.forEach((key, value) -> copy.rules.put(key, value.copyValue()));
        return copy;
    }

    public interface GameRuleTypeVisitor {
        default <T extends Value<T>> void visit(Key<?> key, Type<?> type) {
        }
    }

    public enum Category {
        PLAYER("gamerule.category.player"),
        MOBS("gamerule.category.mobs"),
        SPAWNING("gamerule.category.spawning"),
        DROPS("gamerule.category.drops"),
        UPDATES("gamerule.category.updates"),
        CHAT("gamerule.category.chat"),
        MISC("gamerule.category.misc");

        private final String descriptionId;

        Category(String descriptionId) {
            this.descriptionId = descriptionId;
        }

        public String getDescriptionId() {
            return descriptionId;
        }
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public String getDescriptionId() {
            return "gamerule." + id;
        }

        public Category getCategory() {
            return category;
        }

        @Override
        public String toString() {
            return id;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof Key<?> key && key.id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        private final BiConsumer<MinecraftServer, T> callback;

        Type(Function<Type<T>, T> constructor, BiConsumer<MinecraftServer, T> callback) {
            this.constructor = constructor;
            this.callback = callback;
        }

        public T createRule() {
            return constructor.apply(this);
        }

        void onChanged(@Nullable MinecraftServer server, T value) {
            if (server != null) {
                callback.accept(server, value);
            }
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) {
            this.type = type;
        }

        protected abstract T getSelf();

        protected abstract T copy();

        /** Parses and sets the value from its text form, as /gamerule does. */
        protected abstract void deserialize(String value);

        public abstract String serialize();

        public abstract int getCommandResult();

        @SuppressWarnings("unchecked")
        Value<?> copyValue() {
            return copy();
        }

        /** Sets from text and notifies the rule's listener, as the /gamerule command does. */
        public void setFromString(String value, @Nullable MinecraftServer server) {
            deserialize(value);
            onChanged(server);
        }

        protected void onChanged(@Nullable MinecraftServer server) {
            type.onChanged(server, getSelf());
        }

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue, BiConsumer<MinecraftServer, BooleanValue> callback) {
            return new Type<>(type -> new BooleanValue(type, defaultValue), callback);
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return create(defaultValue, (server, value) -> {
            });
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, @Nullable MinecraftServer server) {
            this.value = value;
            onChanged(server);
        }

        public void setFrom(BooleanValue other, @Nullable MinecraftServer server) {
            set(other.value, server);
        }

        @Override
        protected void deserialize(String text) {
            this.value = Boolean.parseBoolean(text);
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }

        @Override
        public int getCommandResult() {
            return value ? 1 : 0;
        }

        @Override
        protected BooleanValue getSelf() {
            return this;
        }

        @Override
        protected BooleanValue copy() {
            return new BooleanValue(type, value);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public static Type<IntegerValue> create(int defaultValue, BiConsumer<MinecraftServer, IntegerValue> callback) {
            return new Type<>(type -> new IntegerValue(type, defaultValue), callback);
        }

        public static Type<IntegerValue> create(int defaultValue) {
            return create(defaultValue, (server, value) -> {
            });
        }

        public int get() {
            return value;
        }

        public void set(int value, @Nullable MinecraftServer server) {
            this.value = value;
            onChanged(server);
        }

        public void setFrom(IntegerValue other, @Nullable MinecraftServer server) {
            set(other.value, server);
        }

        @Override
        protected void deserialize(String text) {
            // Empty or non-numeric text throws NumberFormatException in this stub, unlike
            // Minecraft, which sets 0 instead.
            this.value = Integer.parseInt(text.trim());
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }

        @Override
        public int getCommandResult() {
            return value;
        }

        @Override
        protected IntegerValue getSelf() {
            return this;
        }

        @Override
        protected IntegerValue copy() {
            return new IntegerValue(type, value);
        }
    }
}
