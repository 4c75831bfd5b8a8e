// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.util.StringRepresentable;

/** What hovering over a piece of chat text shows (the stand-in knows the text tooltip only). */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof HoverEvent other && action == other.action && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value='" + value + "'}";
    }

    /** A kind of hover content carrying values of T. */
    public static final class Action<T> implements StringRepresentable {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text", true);

        private final String name;
        private final boolean allowFromServer;

        private Action(String name, boolean allowFromServer) {
            this.name = name;
            this.allowFromServer = allowFromServer;
        }

        public static List<Action<?>> values() {
            return List.of(SHOW_TEXT);
        }

        public boolean isAllowedFromServer() {
            return allowFromServer;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }
}
