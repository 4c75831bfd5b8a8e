// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.IPlayable (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.api;

import dev.kosmx.playerAnim.api.layered.IAnimation;

/** Something that can be played on a player: makes a fresh animation each time. */
public interface IPlayable {
    IAnimation playAnimation();
}
