// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.TransformType (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.api;

public enum TransformType {
    POSITION,
    ROTATION,
    BEND,
    SCALE
}
