// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec (not served by any registry): only what slrdungeons reaches.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Turns values of A into a serialized form T of any {@link DynamicOps} and back. */
public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                // The prefix argument is ignored here, as in STRING and the numeric codecs, while
                // DataFixerUpper merges the encoded value into the prefix.
                List<T> out = new ArrayList<>();
                for (A element : input) {
                    DataResult<T> encoded = self.encodeStart(ops, element);
                    // Stops at the first element that fails, here and in parse below, while
                    // DataFixerUpper's list codec goes through every element and keeps the ones
                    // that succeeded as a partial result.
                    if (encoded.isError()) {
                        return encoded;
                    }
                    out.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> parsed = self.parse(ops, element);
                        if (parsed.isError()) {
                            return DataResult.error(() -> parsed.error().orElseThrow().message());
                        }
                        out.add(parsed.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    Codec<Boolean> BOOL = numeric(b -> (byte) (b ? 1 : 0), number -> number.byteValue() != 0, true);
    Codec<Byte> BYTE = numeric(b -> b, Number::byteValue, false);
    Codec<Short> SHORT = numeric(s -> s, Number::shortValue, false);
    Codec<Integer> INT = numeric(i -> i, Number::intValue, false);
    Codec<Long> LONG = numeric(l -> l, Number::longValue, false);
    Codec<Float> FLOAT = numeric(f -> f, Number::floatValue, false);
    Codec<Double> DOUBLE = numeric(d -> d, Number::doubleValue, false);
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    private static <N> Codec<N> numeric(Function<N, Number> toNumber, Function<Number, N> fromNumber,
            boolean bool) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(N input, DynamicOps<T> ops, T prefix) {
                if (bool) {
                    return DataResult.success(ops.createBoolean((Boolean) input));
                }
                Number number = toNumber.apply(input);
                T made;
                if (number instanceof Byte b) {
                    made = ops.createByte(b);
                } else if (number instanceof Short s) {
                    made = ops.createShort(s);
                } else if (number instanceof Integer i) {
                    made = ops.createInt(i);
                } else if (number instanceof Long l) {
                    made = ops.createLong(l);
                } else if (number instanceof Float f) {
                    made = ops.createFloat(f);
                } else {
                    made = ops.createDouble(number.doubleValue());
                }
                return DataResult.success(made);
            }

            @Override
            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                // BOOL is parsed through getNumberValue here, not getBooleanValue as in
                // DataFixerUpper, so a DynamicOps that overrides getBooleanValue is not consulted.
                return ops.getNumberValue(input).map(fromNumber);
            }
        };
    }
}
