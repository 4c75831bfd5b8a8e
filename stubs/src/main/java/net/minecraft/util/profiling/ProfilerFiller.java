// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller (not served by any registry): only what slrdungeons calls.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

/** Named sections for the profiler; the stand-in's {@link #EMPTY} records nothing. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
        @Override
        public void push(String name) {
        }

        @Override
        public void pop() {
        }
    };

    void push(String name);

    default void push(Supplier<String> name) {
        push(name.get());
    }

    void pop();

    default void popPush(String name) {
        pop();
        push(name);
    }

    default void popPush(Supplier<String> name) {
        pop();
        push(name);
    }

    default void startTick() {
    }

    default void endTick() {
    }

    default void incrementCounter(String name) {
    }

    default void incrementCounter(String name, int amount) {
    }
}
