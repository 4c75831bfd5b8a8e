/*
 * Computes a centred panel rectangle for a viewport, then derives button, column, list and content
 * positions from it by arithmetic on the four record fields.
 */
package fr.jallanor.slrdungeons.client;

/** A dependency-free viewport fit for the monarch register. */
public record MonarchLayout(int left, int top, int width, int height) {

    public static MonarchLayout fit(int viewWidth, int viewHeight) {
        // Keeps an 8-pixel margin on each side, caps at 448 by 276 and never goes below 1. A 400
        // by 240 view gives 384 by 224 at (8, 8), which is compact.
        int w = Math.max(1, Math.min(448, viewWidth - 16));
        int h = Math.max(1, Math.min(276, viewHeight - 16));
        return new MonarchLayout((viewWidth - w) / 2, (viewHeight - h) / 2, w, h);
    }    public boolean compact() { return height < 252; }    public int buttonHeight() { return compact() ? 20 : 26; }
    public int navigationY() { return top + height - 10 - buttonHeight() * 3 - 10; }
    public int columnWidth() { return (width - 36) / 3; }
    public int listWidth() { return Math.min(156, Math.max(100, width * 36 / 100)); }
    public int rowHeight() { return Math.max(1, (height - 88) / 6); }
    public int contentTop() { return top + 57; }
    public int contentBottom() { return navigationY() - 16; }
    public int statHeight() { return compact() ? 30 : 38; }
    public int objectiveY() { return contentTop() + statHeight() + (compact() ? 5 : 8); }
    public int objectiveHeight() {
        int available = contentBottom() - objectiveY();
        return Math.max(0, Math.min(compact() ? 38 : 46, available));
    }
}
