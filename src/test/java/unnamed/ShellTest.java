/*
 * Drives the game's menus and lifecycle through the emulator and checks the results in the game's
 * static and instance state. Covered paths are title to main menu, options and language that
 * survive a restart, paged help, credits, pausing when the canvas is hidden, debug overlay codes,
 * exit, continuing saved progress, and loading both languages' texts. The tests share static state
 * in GameView and GameCanvas2, such as gameState, checkpoint, paused and frameCount. So each test
 * restarts or resets the checkpoint before pressing keys, and the continue test goes back to the
 * main menu before it ends.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ShellTest {
    /**
     * Negative key codes for fire, the arrows and the softkeys; digits are sent as their
     * characters. In the menus '8' moves down, '2' moves up and '5' selects, the same as DOWN and
     * FIRE.
     */
    private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFTKEY = -6, RIGHT_SOFTKEY = -7;

    /**
     * A new start with no saved progress, past the title.
     */
    private static GameCanvas2 mainMenu() throws Exception {
        // With no checkpoint the second main menu item is Options rather than Continue, which is
        // what the key paths in these tests expect.
        GameView.resetCheckpoint();
        GameCanvas2 game = Emulator.restart();
        Emulator.press(game, '5');
        return game;
    }

    private static int[] items(GameCanvas2 game) {
        // fields[2] holds the text ids of the items in the order shown.
        return (int[]) game.currentMenu.fields[2];
    }

    private static String item(GameCanvas2 game, int index) {
        // fields[1] holds, for each item, its lines of text; only the first line is read here.
        return new String(((char[][][]) game.currentMenu.fields[1])[index][0]);
    }

    @Test
    public void startShowsTheTitleThenTheMainMenu() throws Exception {
        GameView.resetCheckpoint();
        GameCanvas2 game = Emulator.restart();
        assertEquals(GameCanvas2.STATE_TITLE, GameView.gameState);
        Emulator.press(game, '5');
        assertEquals(GameCanvas2.STATE_MENU, GameView.gameState);
        assertEquals(GameCanvas2.PAGE_MAIN, game.menuPageId);
        assertArrayEquals(new int[] {GameCanvas2.TXT_NEW_GAME, GameCanvas2.TXT_OPTIONS, GameCanvas2.TXT_HELP,
                GameCanvas2.TXT_CREDITS, GameCanvas2.TXT_ONLINE_NICKNAME, GameCanvas2.TXT_ONLINE_NAME,
                GameCanvas2.TXT_ONLINE_SCORE, GameCanvas2.TXT_ONLINE_GAMES, GameCanvas2.TXT_EXIT}, items(game));
    }

    @Test
    public void optionsSetSoundVibrationAndLanguageAndKeepThemAfterARestart() throws Exception {
        GameCanvas2 game = mainMenu();
        // DOWN then FIRE picks the second item, Options.
        Emulator.press(game, DOWN, FIRE);
        assertEquals(GameCanvas2.PAGE_OPTIONS, game.menuPageId);
        boolean sound = game.soundEnabled;
        boolean vibration = game.vibrationEnabled;
        int language = game.languageIndex;
        String soundItem = item(game, 0);
        // '5' toggles sound on item 0 and '8' moves to vibration. '5' toggles vibration and '8'
        // moves to language, and the last '5' opens the language page; the asserts after the
        // restart check the two flipped flags.
        Emulator.press(game, '5', '8', '5', '8', '5');
        assertEquals(GameCanvas2.PAGE_LANGUAGE, game.menuPageId);
        // With two languages, one step down picks the other one, so the index becomes 1 - language
        // (for example 0 becomes 1).
        Emulator.press(game, '8', '5');
        assertEquals(GameCanvas2.PAGE_OPTIONS, game.menuPageId);
        assertEquals(1 - language, game.languageIndex);
        assertNotEquals("the options show in the new language", soundItem, item(game, 0));

        // The checkpoint is not reset here, so the restart shows that the settings were saved and
        // read back.
        game = Emulator.restart();
        assertEquals(!sound, game.soundEnabled);
        assertEquals(!vibration, game.vibrationEnabled);
        assertEquals(1 - language, game.languageIndex);
        // The title is taken again from text set 0 of the language now in use.
        assertEquals(new String(game.loadCurrentText(0)[GameCanvas2.TXT_TITLE]), new String(game.titleChars));
    }

    @Test
    public void helpAndCreditsTurnPagesUntilTheLastThenGoBack() throws Exception {
        GameCanvas2 game = mainMenu();
        // From New game, two steps down reach Help, the third item.
        Emulator.press(game, '8', '8', '5');
        assertEquals(GameCanvas2.PAGE_HELP, game.menuPageId);
        assertFalse("help has more than one page", game.isLastPage());
        // Each '5' turns a page, moving the start forward by one page size; the cap of 10 stops
        // the loop if the last page never comes.
        for (int page = 0; !game.isLastPage() && page < 10; page++) {
            int start = game.getPageStart();
            Emulator.press(game, '5');
            assertEquals(start + game.getPageSize(), game.getPageStart());
        }
        assertTrue(game.isLastPage());
        assertNull("no next page softkey on the last page", game.leftSoftkey);
        Emulator.press(game, '5');
        assertEquals(GameCanvas2.PAGE_MAIN, game.menuPageId);

        // Three steps down land on Credits, the fourth item, only if the selection is back on the
        // first item after leaving Help.
        Emulator.press(game, DOWN, DOWN, DOWN, FIRE);
        assertEquals(GameCanvas2.PAGE_CREDITS, game.menuPageId);
        Emulator.press(game, RIGHT_SOFTKEY);
        assertEquals(GameCanvas2.PAGE_MAIN, game.menuPageId);
    }

    @Test
    public void hidingTheCanvasPausesUntilFiveIsReleased() throws Exception {
        GameCanvas2 game = Emulator.start();
        game.hideNotify();
        // hideNotify has to bring the game thread to state 2 before showNotify, or the pause would
        // race with the thread.
        Emulator.waitFor(() -> game.threadState == 2);
        game.showNotify();
        int frame = GameCanvas2.frameCount;
        // Three keys are held at once, and '6' and FIRE are released first to show that only the
        // release of '5' resumes play.
        for (int key : new int[] {'6', FIRE, '5'}) {
            game.keyPressed(key);
        }
        game.keyReleased('6');
        game.keyReleased(FIRE);
        // The sleep gives the loop time to run frames if it were not waiting, so an unchanged
        // frameCount means it really stopped.
        Thread.sleep(200);
        assertTrue(GameView.paused);
        assertEquals("the loop waits", frame, GameCanvas2.frameCount);
        game.keyReleased('5');
        // More than one new frame is awaited, so the loop has clearly resumed and not just
        // finished a frame already under way.
        Emulator.waitFor(() -> GameCanvas2.frameCount > frame + 1);
        assertFalse(GameView.paused);
        assertTrue(GameCanvas2.frameCount > frame + 1);
    }

    /**
     * The colour of the screen at the left edge of debug row row.
     */
    private static int overlayPixel(GameCanvas2 game, int row) {
        // Paints a whole screen into an off-screen image and reads one pixel at x 1 and y 1 + row
        // × (line height + 1). With a line height of 12, row 1 reads y 14; the mask drops the
        // alpha byte.
        Image image = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        game.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 1, 1 + row * (game.font.getLineHeight() + 1), 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void debugCodesToggleTheirOverlayRows() throws Exception {
        GameCanvas2 game = mainMenu();
        // On the options page the code's digits only move the selection or change a setting.
        Emulator.press(game, DOWN, FIRE);
        // Magenta at a row's left edge marks that row as shown. The test records the starting
        // state instead of assuming the rows are off.
        int magenta = 0xFF00FF;
        boolean frameRate = overlayPixel(game, 0) == magenta;
        boolean memory = overlayPixel(game, 1) == magenta;
        // The code '#2005' toggles row 0 and '#2006' toggles row 1; entering both again puts both
        // rows back.
        Emulator.press(game, '#', '2', '0', '0', '5');
        assertEquals(!frameRate, overlayPixel(game, 0) == magenta);
        Emulator.press(game, '#', '2', '0', '0', '6');
        assertEquals(!memory, overlayPixel(game, 1) == magenta);
        Emulator.press(game, '#', '2', '0', '0', '5', '#', '2', '0', '0', '6');
        assertEquals(frameRate, overlayPixel(game, 0) == magenta);
        assertEquals(memory, overlayPixel(game, 1) == magenta);
    }

    @Test
    public void exitFromTheMenuEndsTheApp() throws Exception {
        GameCanvas2 game = mainMenu();
        AppMidlet midlet = AppMidlet.instance;
        // '2' wraps up from New game to Exit, the last item, and '5' opens the exit page.
        Emulator.press(game, '2', '5');
        assertEquals(GameCanvas2.PAGE_EXIT, game.menuPageId);
        game.keyPressed(LEFT_SOFTKEY);
        game.keyReleased(LEFT_SOFTKEY);
        // The instance was captured before the exit so the bridge can still be asked about this
        // MIDlet once its context is gone.
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        assertFalse(game.running);
        assertNull("the MIDlet reported its end", MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void continueAppearsWithSavedProgressAndStartsItsLevel() throws Exception {
        GameView.resetCheckpoint();
        // Progress is written straight into the static checkpoint fields before the restart that
        // saves and reloads it.
        GameView.checkpoint[0] = 1;
        GameView.checkpoint[1] = 3;
        GameView.levelCompleted[2] = true;
        GameView.credits = 70;
        // The game keeps its progress when it ends, and its next start reads it back.
        GameCanvas2 game = Emulator.restart();
        assertEquals(3, GameView.checkpoint[1]);
        assertTrue(GameView.levelCompleted[2]);
        assertEquals(70, GameView.credits);
        Emulator.press(game, '5');
        assertEquals(GameCanvas2.TXT_CONTINUE, items(game)[1]);
        // Continue is the second item: '8' then '5' start play in state 2 at the level held in
        // checkpoint[1].
        Emulator.press(game, '8', '5');
        assertEquals(2, GameView.gameState);
        assertEquals(3, GameView.levelIndex);
        // The level runs now: the other tests find the game out of play.
        GameCanvas2 played = game;
        Emulator.locked(() -> played.handleAction(GameCanvas2.TXT_MAIN_MENU));
    }

    @Test
    public void bothLanguagesLoadTheirTextsAndTheHelpFitsTheScreen() throws Exception {
        GameCanvas2 game = Emulator.start();
        assertEquals(2, GameView.languageCount);
        assertEquals("English", new String(game.getLanguageName(0)));
        assertEquals("中文", new String(game.getLanguageName(1)));
        int current = game.languageIndex;
        char[][] english = null;
        for (int language = 0; language < 2; language++) {
            // Each language is loaded in turn. Its text set 0 must have as many entries as the
            // English one, kept from the first pass.
            game.setLanguage(language);
            char[][] texts = game.loadCurrentText(0);
            english = language == 0 ? texts : english;
            assertEquals(english.length, texts.length);
            // Asking for the entry one past the end yields the marker string instead of failing.
            assertEquals("!MTF!", new String(game.getText(texts.length, texts, 0)));
            for (char[] paragraph : game.loadCurrentText(1)) {
                // Every help paragraph (text set 1), wrapped to 160 pixels with the game's font,
                // must give lines no wider than 160.
                for (char[] line : GameView.formatWrapped(game.font, paragraph, 160, null)) {
                    assertTrue(new String(line), game.font.measureText(line, 0, line.length) <= 160);
                }
            }
        }
        // The loop ends on language 1, so this checks the code that the last language set.
        assertEquals("zh", PacketBuffer.language);
        assertEquals("New game", new String(english[GameCanvas2.TXT_NEW_GAME]));
        // The starting language is set back so that later tests see the setting they found.
        game.setLanguage(current);
    }
}
