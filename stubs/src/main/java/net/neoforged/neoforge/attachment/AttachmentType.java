// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType (not served by any registry): only what slrdungeons and the stand-ins call.
// Created by helper G (solocraft) because it was missing; owner: B-neoforge.
package net.neoforged.neoforge.attachment;

import java.util.Objects;
import java.util.function.Supplier;

import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * A kind of data attached to a holder (an entity, a level...). The holder keeps one value per type, made from
 * {@link #createDefault()} the first time it is asked for. A serializable type's values are saved with their holder,
 * under the type's name in {@code NeoForgeRegistries.ATTACHMENT_TYPES}.
 */
public final class AttachmentType<T> {

    private final Supplier<T> defaultValue;
    private final boolean serializable;

    private AttachmentType(Supplier<T> defaultValue, boolean serializable) {
        this.defaultValue = defaultValue;
        this.serializable = serializable;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueConstructor) {
        return new Builder<>(Objects.requireNonNull(defaultValueConstructor), false);
    }

    /** A type whose values write and read themselves as NBT, so they are saved with their holder. */
    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValueConstructor) {
        return new Builder<>(Objects.requireNonNull(defaultValueConstructor), true);
    }

    /** Stand-in only: whether the values are saved with their holder (they are INBTSerializable). */
    public boolean isSerializable() {
        return serializable;
    }

    /** A fresh default value, for a holder that has none yet. */
    public T createDefault() {
        return defaultValue.get();
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private final boolean serializable;

        private Builder(Supplier<T> defaultValue, boolean serializable) {
            this.defaultValue = defaultValue;
            this.serializable = serializable;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue, serializable);
        }
    }
}
