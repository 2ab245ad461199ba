package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws ScreenTransition's sliding text panel.
 */
public final class BaseCanvas {

    /**
     * Fills the panel at x, y, width by height (ScreenTransition passes its width and height as the
     * size), with a border when framed, and writes ScreenTransition.chars up to count into it,
     * wrapped at spaces and at '\n', or where no space fits at the last character that does. Each
     * call reveals one more character; once all are shown, a shown panel (state 5) that was asked to
     * finish meanwhile closes (state 6).
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean framed) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(0x102040);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xFFFFFF);
        if (framed) {
            graphics.drawRect(x, y, width - 1, height - 1);
        }
        char[] chars = ScreenTransition.chars;
        if (chars == null) {
            return;
        }
        if (ScreenTransition.count < chars.length) {
            ScreenTransition.count++;
        } else if (ScreenTransition.finishing && ScreenTransition.state == 5) {
            ScreenTransition.finishing = false;
            ScreenTransition.state = 6;
        }
        Font font = graphics.getFont();
        int lineY = y + 4;
        int start = 0;
        while (start < ScreenTransition.count) {
            // The line runs to '\n', or to the last space that keeps it inside the panel, or
            // without one to the last character that does
            int end = start;
            int fit = -1;
            while (end < ScreenTransition.count && chars[end] != '\n') {
                if (chars[end] == ' ') {
                    fit = end;
                }
                if (font.charsWidth(chars, start, end + 1 - start) > width - 8 && end > start) {
                    end = fit > start ? fit : end;
                    break;
                }
                end++;
            }
            graphics.drawChars(chars, start, end - start, x + 4, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += font.getHeight();
            start = end < chars.length && chars[end] != ' ' && chars[end] != '\n' ? end : end + 1;
        }
    }
}
