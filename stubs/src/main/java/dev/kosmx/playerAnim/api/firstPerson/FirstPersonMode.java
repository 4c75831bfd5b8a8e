// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    NONE,
    VANILLA,
    THIRD_PERSON_MODEL,
    DISABLED
}
