// Stand-in for Minecraft's net.minecraft.commands.CommandSource (not served by any registry): where a command's replies go.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Receives the replies of the commands it runs. */
public interface CommandSource {
    /** Drops every reply. */
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return false;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();

    default boolean alwaysAccepts() {
        return false;
    }

    /** A source that hands every reply to {@code sink} (a player's chat, the console...). */
    static CommandSource of(java.util.function.Consumer<Component> sink, boolean informAdmins) {
        return new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                sink.accept(message);
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return informAdmins;
            }
        };
    }
}
