// Stand-in for Mojang's com.mojang.brigadier.exceptions.BuiltInExceptions (brigadier is not served by any registry): the errors the parser itself raises, worded as the game shows them.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/** The parser's own errors. */
public final class BuiltInExceptions {
    /**
     * These errors are public static fields in this stub. In brigadier they are private and are
     * reached through BuiltInExceptionProvider getters on
     * CommandSyntaxException.BUILT_IN_EXCEPTIONS, for example doubleTooLow() or
     * literalIncorrect().
     */
    public static final Dynamic2CommandExceptionType DOUBLE_TOO_SMALL = bound("Double must not be less than %s, found %s");
    public static final Dynamic2CommandExceptionType DOUBLE_TOO_BIG = bound("Double must not be more than %s, found %s");
    public static final Dynamic2CommandExceptionType FLOAT_TOO_SMALL = bound("Float must not be less than %s, found %s");
    public static final Dynamic2CommandExceptionType FLOAT_TOO_BIG = bound("Float must not be more than %s, found %s");
    public static final Dynamic2CommandExceptionType INTEGER_TOO_SMALL = bound("Integer must not be less than %s, found %s");
    public static final Dynamic2CommandExceptionType INTEGER_TOO_BIG = bound("Integer must not be more than %s, found %s");
    public static final Dynamic2CommandExceptionType LONG_TOO_SMALL = bound("Long must not be less than %s, found %s");
    public static final Dynamic2CommandExceptionType LONG_TOO_BIG = bound("Long must not be more than %s, found %s");

    public static final DynamicCommandExceptionType LITERAL_INCORRECT = dynamic("Expected literal %s");
    public static final SimpleCommandExceptionType READER_EXPECTED_START_OF_QUOTE = simple("Expected quote to start a string");
    public static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    public static final DynamicCommandExceptionType READER_INVALID_ESCAPE = dynamic("Invalid escape sequence '\\%s' in quoted string");
    public static final DynamicCommandExceptionType READER_INVALID_BOOL = dynamic("Invalid boolean, expected 'true' or 'false' but found '%s'");
    public static final DynamicCommandExceptionType READER_INVALID_INT = dynamic("Invalid integer '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_INT = simple("Expected integer");
    public static final DynamicCommandExceptionType READER_INVALID_LONG = dynamic("Invalid long '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_LONG = simple("Expected long");
    public static final DynamicCommandExceptionType READER_INVALID_DOUBLE = dynamic("Invalid double '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE = simple("Expected double");
    public static final DynamicCommandExceptionType READER_INVALID_FLOAT = dynamic("Invalid float '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_FLOAT = simple("Expected float");
    public static final SimpleCommandExceptionType READER_EXPECTED_BOOL = simple("Expected boolean");
    public static final DynamicCommandExceptionType READER_EXPECTED_SYMBOL = dynamic("Expected '%s'");

    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = simple("Unknown or incomplete command, see below for error");
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    public static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");
    public static final DynamicCommandExceptionType DISPATCHER_PARSE_EXCEPTION = dynamic("Could not parse command: %s");

    private BuiltInExceptions() {
    }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(value -> new LiteralMessage(String.format(format, value)));
    }

    private static Dynamic2CommandExceptionType bound(String format) {
        return new Dynamic2CommandExceptionType((limit, found) -> new LiteralMessage(String.format(format, limit, found)));
    }
}
