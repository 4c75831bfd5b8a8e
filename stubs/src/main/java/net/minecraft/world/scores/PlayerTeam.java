// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A named team: its members (by scoreboard name) and how it decorates their names. */
public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    /**
     * These setters change only this team; Minecraft also reports each change to the owning
     * scoreboard.
     */
    public void setPlayerPrefix(Component prefix) {
        this.playerPrefix = prefix == null ? Component.empty() : prefix;
    }

    public Component getPlayerSuffix() {
        return playerSuffix;
    }

    public void setPlayerSuffix(Component suffix) {
        this.playerSuffix = suffix == null ? Component.empty() : suffix;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    public boolean isAllowFriendlyFire() {
        return allowFriendlyFire;
    }

    public void setAllowFriendlyFire(boolean allow) {
        this.allowFriendlyFire = allow;
    }

    public boolean canSeeFriendlyInvisibles() {
        return seeFriendlyInvisibles;
    }

    public void setSeeFriendlyInvisibles(boolean see) {
        this.seeFriendlyInvisibles = see;
    }

    /**
     * A read-only view here, whereas Minecraft hands back the live member set.
     */
    public Collection<String> getPlayers() {
        return Collections.unmodifiableSet(players);
    }

    Set<String> members() {
        return players;
    }

    /**
     * The team color is not applied here, unlike Minecraft, which styles the result with it unless
     * it is RESET.
     */
    public MutableComponent getFormattedName(Component name) {
        return Component.empty().append(playerPrefix).append(name).append(playerSuffix);
    }
}
