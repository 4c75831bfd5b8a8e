// Stand-in for Minecraft's net.minecraft.world.entity.player.ChatVisiblity (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.player;

/** Which chat messages a client shows. */
public enum ChatVisiblity {
    FULL(0, "options.chat.visibility.full"),
    SYSTEM(1, "options.chat.visibility.system"),
    HIDDEN(2, "options.chat.visibility.hidden");

    private final int id;
    private final String key;

    ChatVisiblity(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
