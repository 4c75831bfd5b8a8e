// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps (not served by any registry): only what slrdungeons reaches.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** Builds and takes apart values of one serialized form T (NBT tags, JSON...). */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    T createString(String value);

    T createList(Stream<T> values);

    /** A map from the given keys (already made with createString) to values, in iteration order. */
    T createMap(Map<T, T> entries);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map value, keys as created by createString. */
    DataResult<Map<T, T>> getMapEntries(T input);

    default DataResult<T> get(T input, String key) {
        return getMapEntries(input).flatMap(map -> {
            T value = map.get(createString(key));
            return value == null ? DataResult.error(() -> "No key " + key) : DataResult.success(value);
        });
    }
}
