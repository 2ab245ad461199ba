package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator without a window, with the properties of
 * game.jad, and gives the tests its canvas. A game that has ended is started again in the same
 * emulator, which keeps its records, as a phone does.
 */
final class Emulator {
    private static GameCanvas2 canvas;

    static synchronized GameCanvas2 start() throws Exception {
        if (canvas != null && canvas.running) {
            return canvas;
        }
        GameCanvas2 ended = canvas;
        if (ended == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "unnamed.GameMidlet", "--propertiesjad", "game.jad"});
        } else {
            // The ended MIDlet's loop runs out and reports its end before the next one starts.
            AppMidlet endedMidlet = AppMidlet.instance;
            waitFor(() -> MIDletBridge.getMIDletContext(endedMidlet) == null);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> AppMidlet.instance != null
                && Display.getDisplay(AppMidlet.instance).getCurrent() instanceof GameCanvas2
                && Display.getDisplay(AppMidlet.instance).getCurrent() != ended);
        canvas = (GameCanvas2) Display.getDisplay(AppMidlet.instance).getCurrent();
        int frame = GameCanvas2.frameCount;
        waitFor(() -> GameCanvas2.frameCount > frame + 1);
        return canvas;
    }

    /**
     * Ends the running game and starts it again, on its title screen.
     */
    static GameCanvas2 restart() throws Exception {
        GameCanvas2 game = start();
        AppMidlet.instance.destroyApp(true);
        waitFor(() -> !game.running);
        return start();
    }

    /**
     * Presses and releases each key as the device does, letting the game run two frames after
     * each.
     */
    static void press(GameCanvas2 game, int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            game.keyPressed(keyCode);
            game.keyReleased(keyCode);
            // frameCount goes up as each frame ends, the one running now included.
            int frame = GameCanvas2.frameCount;
            waitFor(() -> GameCanvas2.frameCount > frame + 2);
        }
    }

    /**
     * Holds the key down for frames frames, then lets the game run two frames after its release.
     */
    static void hold(GameCanvas2 game, int keyCode, int frames) throws Exception {
        game.keyPressed(keyCode);
        frames(frames);
        game.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Runs action between two frames, under the paint lock that the loop runs update under.
     */
    static void locked(Runnable action) throws Exception {
        java.lang.reflect.Field lock = GameView.class.getDeclaredField("paintLock");
        lock.setAccessible(true);
        synchronized (lock.get(start())) {
            action.run();
        }
    }

    /**
     * Lets the game run count frames.
     */
    static void frames(int count) throws Exception {
        int frame = GameCanvas2.frameCount;
        waitFor(() -> GameCanvas2.frameCount > frame + count);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Level level from its start, as the menus start it, with no saved progress.
     */
    static GameCanvas2 play(int level) throws Exception {
        GameCanvas2 game = start();
        locked(() -> {
            GameView.resetCheckpoint();
            game.startLevel(level);
        });
        frames(2);
        return game;
    }

    /**
     * Leaves play for the main menu, so that the other tests find no level running.
     */
    static void leavePlay() throws Exception {
        GameCanvas2 game = start();
        locked(() -> game.handleAction(GameCanvas2.TXT_MAIN_MENU));
    }

    static Unit withId(int id) {
        for (int i = 0; i < GameView.entityCount; i++) {
            if (GameView.entities[i].id == id) {
                return GameView.entities[i];
            }
        }
        return null;
    }
}
