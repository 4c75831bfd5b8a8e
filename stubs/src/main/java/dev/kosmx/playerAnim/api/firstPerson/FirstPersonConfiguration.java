// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.api.firstPerson;

/** Which arms and items show in first person while an animation plays. */
public class FirstPersonConfiguration {
    boolean showRightArm;
    boolean showLeftArm;
    boolean showRightItem = true;
    boolean showLeftItem = true;

    public FirstPersonConfiguration() {
    }

    public FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem,
            boolean showLeftItem) {
        this.showRightArm = showRightArm;
        this.showLeftArm = showLeftArm;
        this.showRightItem = showRightItem;
        this.showLeftItem = showLeftItem;
    }

    public boolean isShowRightArm() {
        return showRightArm;
    }

    public boolean isShowLeftArm() {
        return showLeftArm;
    }

    public boolean isShowRightItem() {
        return showRightItem;
    }

    public boolean isShowLeftItem() {
        return showLeftItem;
    }
}
