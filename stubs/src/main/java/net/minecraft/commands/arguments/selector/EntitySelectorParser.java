// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelectorParser (not served by any registry): reads a name, UUID or @-selector.
package net.minecraft.commands.arguments.selector;

import java.util.Locale;
import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;

/** Reads what follows an entity argument's start: {@code Name}, a UUID, or {@code @x[key=value,...]}. */
public class EntitySelectorParser {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.invalid", "Invalid name or UUID"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE =
            new DynamicCommandExceptionType(type -> Component.translatableWithFallback("argument.entity.selector.unknown", "Unknown selector type '%s'", type));
    public static final SimpleCommandExceptionType ERROR_MISSING_SELECTOR_TYPE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.selector.missing", "Missing selector type"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION =
            new DynamicCommandExceptionType(option -> Component.translatableWithFallback("argument.entity.options.unknown", "Unknown option '%s'", option));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_OPTIONS =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.options.unterminated", "Expected end of options"));
    public static final DynamicCommandExceptionType ERROR_EXPECTED_OPTION_VALUE =
            new DynamicCommandExceptionType(option -> Component.translatableWithFallback("argument.entity.options.valueless", "Expected value for option '%s'", option));
    public static final DynamicCommandExceptionType ERROR_SORTING_UNKNOWN =
            new DynamicCommandExceptionType(sort -> Component.translatableWithFallback("argument.entity.options.sort.irreversible", "Unknown sort type '%s'", sort));

    private final StringReader reader;

    private int maxResults = Integer.MAX_VALUE;
    private boolean includesEntities = true;
    private boolean usesSelector;
    private boolean selfOnly;
    private String playerName;
    private UUID entityUUID;
    private String type;
    private boolean typeInverse;
    private String name;
    private boolean nameInverse;
    private EntitySelector.Sort sort = EntitySelector.Sort.ARBITRARY;
    private double minDistance;
    private double maxDistance = Double.MAX_VALUE;

    public EntitySelectorParser(StringReader reader) {
        this.reader = reader;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            parseSelector();
        } else {
            parseNameOrUUID();
        }
        return new EntitySelector(maxResults, includesEntities, usesSelector, selfOnly, playerName, entityUUID, type,
                typeInverse, name, nameInverse, sort, minDistance, maxDistance);
    }

    private void parseNameOrUUID() throws CommandSyntaxException {
        int start = reader.getCursor();
        // This stub takes everything up to the next space as it stands; the game reads the token
        // with readString, so a quoted name loses its quotes and an unquoted one ends at the first
        // character not allowed unquoted.
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            entityUUID = UUID.fromString(text);
            includesEntities = true;
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            playerName = text;
            includesEntities = false;
        }
        maxResults = 1;
    }

    private void parseSelector() throws CommandSyntaxException {
        usesSelector = true;
        if (!reader.canRead()) {
            throw ERROR_MISSING_SELECTOR_TYPE.createWithContext(reader);
        }
        int start = reader.getCursor();
        char kind = reader.read();
        switch (kind) {
            case 'p' -> { maxResults = 1; includesEntities = false; sort = EntitySelector.Sort.NEAREST; }
            case 'a' -> includesEntities = false;
            case 'r' -> { maxResults = 1; includesEntities = false; sort = EntitySelector.Sort.RANDOM; }
            case 's' -> { maxResults = 1; selfOnly = true; }
            case 'e' -> includesEntities = true;
            case 'n' -> { maxResults = 1; sort = EntitySelector.Sort.NEAREST; }
            default -> {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + kind);
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            parseOptions();
        }
    }

    private void parseOptions() throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int start = reader.getCursor();
            String option = reader.readString();
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != '=') {
                reader.setCursor(start);
                throw ERROR_EXPECTED_OPTION_VALUE.createWithContext(reader, option);
            }
            reader.skip();
            reader.skipWhitespace();
            switch (option) {
                case "type" -> {
                    typeInverse = readInverse();
                    String id = readUntilDelimiter();
                    type = id.contains(":") ? id : "minecraft:" + id;
                    // In this stub a plain type=player leaves includesEntities as it was, while
                    // the game clears it so @e[type=player] selects players only. Any id or #tag
                    // is accepted here, where the game rejects unregistered ids and resolves tags.
                    if (!typeInverse && !"minecraft:player".equals(type)) {
                        includesEntities = true;
                    }
                }
                case "name" -> {
                    nameInverse = readInverse();
                    name = reader.readString();
                }
                // This stub raises values below 1 to 1; the game rejects them with a
                // limit-too-small error.
                case "limit" -> maxResults = Math.max(1, reader.readInt());
                case "sort" -> {
                    int at = reader.getCursor();
                    String value = reader.readUnquotedString();
                    try {
                        sort = EntitySelector.Sort.valueOf(value.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        reader.setCursor(at);
                        throw ERROR_SORTING_UNKNOWN.createWithContext(reader, value);
                    }
                }
                case "distance" -> readDistance();
                // Options other than these five fail as unknown here; the game also accepts x, y,
                // z, dx, dy, dz, tag, team, scores, gamemode, level, nbt, predicate, advancements
                // and the rotation ranges.
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
            }
        }
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
        }
        reader.skip();
    }

    private boolean readInverse() {
        if (reader.canRead() && reader.peek() == '!') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private String readUntilDelimiter() {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    /** {@code 5}, {@code ..5}, {@code 2..} or {@code 2..5}. */
    private void readDistance() throws CommandSyntaxException {
        // This stub takes negative bounds, and a minimum above the maximum, as given; the game
        // rejects both.
        String text = readUntilDelimiter();
        int dots = text.indexOf("..");
        try {
            if (dots < 0) {
                minDistance = maxDistance = Double.parseDouble(text);
            } else {
                String low = text.substring(0, dots);
                String high = text.substring(dots + 2);
                minDistance = low.isEmpty() ? 0 : Double.parseDouble(low);
                maxDistance = high.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(high);
            }
        } catch (NumberFormatException e) {
            throw ERROR_EXPECTED_OPTION_VALUE.createWithContext(reader, "distance");
        }
    }
}
