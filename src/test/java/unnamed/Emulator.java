package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator without a window, with the properties of
 * game.jad, and gives the tests its canvas.
 */
final class Emulator {
    private static GameCanvas2 canvas;

    static synchronized GameCanvas2 start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "unnamed.GameMidlet", "--propertiesjad", "game.jad"});
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(50);
                if (AppMidlet.instance != null
                        && Display.getDisplay(AppMidlet.instance).getCurrent() instanceof GameCanvas2) {
                    canvas = (GameCanvas2) Display.getDisplay(AppMidlet.instance).getCurrent();
                }
            }
        }
        return canvas;
    }
}
