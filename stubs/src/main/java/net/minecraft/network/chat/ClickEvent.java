// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Objects;
import net.minecraft.util.StringRepresentable;

/** What clicking a piece of chat text does. */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ClickEvent other && action == other.action && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action implements StringRepresentable {
        OPEN_URL(true),
        OPEN_FILE(false),
        RUN_COMMAND(true),
        SUGGEST_COMMAND(true),
        CHANGE_PAGE(true),
        COPY_TO_CLIPBOARD(true);

        private final boolean allowFromServer;

        Action(boolean allowFromServer) {
            this.allowFromServer = allowFromServer;
        }

        public boolean isAllowedFromServer() {
            return allowFromServer;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
