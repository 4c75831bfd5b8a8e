// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType (not served by any registry): only what slrdungeons and the stand-ins call.
// Created by helper G (solocraft) because it was missing; owner: B-neoforge.
package net.neoforged.neoforge.attachment;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A kind of data attached to a holder (an entity, a level...). The holder keeps one value per type, made from
 * {@link #createDefault()} the first time it is asked for.
 */
public final class AttachmentType<T> {

    private final Supplier<T> defaultValue;

    private AttachmentType(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueConstructor) {
        return new Builder<>(Objects.requireNonNull(defaultValueConstructor));
    }

    /** A fresh default value, for a holder that has none yet. */
    public T createDefault() {
        return defaultValue.get();
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue);
        }
    }
}
