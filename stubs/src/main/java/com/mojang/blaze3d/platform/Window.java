// Stand-in for Mojang's com.mojang.blaze3d.platform.Window (not served by any registry): only what slrdungeons calls.
package com.mojang.blaze3d.platform;

/** The game window's size: no real window; the GUI-scaled size is what screens lay out in. */
public class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = (int) scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
