package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen geometry: the view rectangle that entities are drawn into, and the ranges, in world
 * units (256 a pixel), that aiming and targeting measure against.
 */
public final class Layout {
    public static final int screenWidth = GameCanvas2.screenWidth;
    public static final int screenHeight = GameCanvas2.screenHeight;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth = screenWidth;
    public static int viewHeight = screenHeight;
    // Sight and target ranges reach from the view's centre to its top and bottom edges, the
    // sniper's across the whole view.
    public static int playerRange = screenHeight << 7;
    public static int enemyRange = screenHeight << 7;
    public static int sniperRange = screenHeight << 8;
    public static int targetRange = screenHeight << 7;
    public static int strikeWidth = screenWidth << 7;
    public static int strikeHeight = screenHeight << 7;

    public static void resetClip(Graphics graphics) {
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
    }
}
