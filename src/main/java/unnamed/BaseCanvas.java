package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws ScreenTransition's sliding text panel.
 */
public final class BaseCanvas {

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean framed) {
    }
}
