/*
 * Drives the game's online menu pages inside the emulator: a test sets a page with setMenuPage,
 * then polls menuPageId until the page that the request's answer leads to appears. The first test
 * starts a local game server as a child JVM on the port taken from game.jad's Online-Server line,
 * then goes through nickname fetch, name entry, registration, score submission and the game list.
 * The second checks that, with nothing listening, each request ends on its own failure page. The
 * third calls the GameListener callbacks directly, and the fourth covers keypad name entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class OnlineTest {
    /**
     * Passed to the server on its command line. The fetched game list must equal them in this
     * order, and selecting the first entry must hand GAMES[0] to platformRequest.
     */
    private static final String[] GAMES = {"http://127.0.0.1/games/first", "http://127.0.0.1/games/second"};

    @Test
    public void withTheStandInRunningNicknameNameScoreAndGamesWork() throws Exception {
        GameCanvas2 canvas = Emulator.start();
        // The finally block destroys the server and waits for it to exit, so a failed assertion
        // still frees the port; the second test asserts that nothing listens there.
        Process server = startServer();
        // Kept so that finally can put the real emulator back, because the proxy installed below
        // replaces it for the whole JVM.
        MicroEmulator device = MIDletBridge.getMicroEmulator();
        List<String> opened = new ArrayList<>();
        try {
            // The fetched nickname must fill both the player name and the input buffer, and it
            // must start with Player.
            showAndAwait(canvas, GameCanvas2.PAGE_FETCH_NICKNAME, 23);
            String nickname = new String(canvas.getPlayerName(false));
            assertTrue(nickname, nickname.startsWith("Player"));
            assertEquals(nickname, new String(canvas.inputText));

            canvas.setMenuPage(GameCanvas2.PAGE_NAME_ENTRY);
            // Empties the input buffer; deleteInputChar returns false once nothing is left, as the
            // second test checks.
            while (canvas.deleteInputChar()) {
            }
            // On a phone keypad a single press of 5, 2 and 6 gives J, A and M, so registering must
            // store JAM as the player name.
            canvas.typeInputKey(5);
            canvas.typeInputKey(2);
            canvas.typeInputKey(6);
            showAndAwait(canvas, GameCanvas2.PAGE_REGISTER_NAME, 29);
            assertEquals("JAM", new String(canvas.getPlayerName(false)));

            // The score sent is the global total, and the reply shown in messageText must quote it
            // back.
            GameView.scoreTotal = 4321;
            showAndAwait(canvas, GameCanvas2.PAGE_SEND_SCORE, 61);
            assertTrue(new String(canvas.messageText), new String(canvas.messageText).contains("4321"));

            showAndAwait(canvas, GameCanvas2.PAGE_FETCH_GAMES, 37);
            // Compared as a Vector because equals here needs the same list type; the order must
            // match the server's arguments.
            assertEquals(new Vector<>(Arrays.asList(GAMES)), GameView.resultList);
            // The device refuses the URL, so openUrl leaves the game running.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                        // Only platformRequest is intercepted: it records the URL and throws
                        // SecurityException. Every other call goes through reflection to the real
                        // emulator kept in device.
                        if (method.getName().equals("platformRequest")) {
                            opened.add((String) args[0]);
                            throw new SecurityException();
                        }
                        return method.invoke(device, args);
                    }));
            // With the game list showing, selecting the current item must open the first game's
            // URL.
            canvas.selectMenuItem();
            assertEquals(Arrays.asList(GAMES[0]), opened);
        } finally {
            MIDletBridge.setMicroEmulator(device);
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void deletingFromAnEmptyNameDoesNothingAndWithoutTheServerEachRequestFails() throws Exception {
        GameCanvas2 canvas = Emulator.start();
        // The state change runs under the paint lock so that it falls between frames.
        Emulator.locked(() -> canvas.setGameState(GameCanvas2.STATE_MENU));
        // Precondition: the first test's finally must have stopped its server, or these requests
        // would succeed instead of failing.
        assertFalse("nothing listens on the server's port", listening());
        // Edge case of an empty buffer: deleting must return false and leave the length at zero.
        canvas.inputText = new char[0];
        canvas.setMenuPage(GameCanvas2.PAGE_NAME_ENTRY);
        assertFalse(canvas.deleteInputChar());
        assertEquals(0, canvas.inputText.length);

        // Each request now fails to connect, and each must reach its own failure page, not a
        // shared one.
        showAndAwait(canvas, GameCanvas2.PAGE_FETCH_NICKNAME, 28);
        showAndAwait(canvas, GameCanvas2.PAGE_REGISTER_NAME, 27);
        showAndAwait(canvas, GameCanvas2.PAGE_SEND_SCORE, 60);
        showAndAwait(canvas, GameCanvas2.PAGE_FETCH_GAMES, 38);
        // -7 is the key code that PlayTest names RIGHT_SOFTKEY; from this failure page it must
        // lead back to PAGE_MAIN.
        Emulator.press(canvas, -7);
        assertEquals("Back goes on to the main menu", GameCanvas2.PAGE_MAIN, canvas.menuPageId);
    }

    @Test
    public void eachAnswerOfTheQueueOpensItsPage() throws Exception {
        GameCanvas2 canvas = Emulator.start();
        // The callbacks run on the test thread with request id 1, and each assertion follows at
        // once, so each callback must switch menuPageId before it returns.
        GameListener listener = canvas.listener;
        listener.onRecordFailed(1);
        assertEquals(32, canvas.menuPageId);
        listener.onRecommendationsFailed(1);
        assertEquals(38, canvas.menuPageId);
        listener.onValueRefused(1);
        assertEquals(33, canvas.menuPageId);
        listener.onSubmitFailed(1);
        assertEquals(60, canvas.menuPageId);
        listener.onValueAccepted(1, 7);
        assertEquals(31, canvas.menuPageId);
        listener.onNicknameFailed(1, -40);
        assertEquals(24, canvas.menuPageId);
        // requestFailed is cleared first so that the assertion after code -1 proves this call sets
        // it; code -40 leads to a different page.
        canvas.requestFailed = false;
        listener.onNicknameFailed(1, -1);
        assertEquals(28, canvas.menuPageId);
        assertTrue(canvas.requestFailed);
        listener.onLookupRefused(1, "refused", 0);
        assertEquals(27, canvas.menuPageId);
        assertEquals("refused", new String(canvas.messageText));
        listener.onRecommendationsReceived(1, new Vector<>());
        assertEquals(36, canvas.menuPageId);
        // An answer holding one record; the expected page is whatever getResultPage reports, not a
        // fixed id.
        PacketBuffer answer = new PacketBuffer(false, false);
        answer.records = new String[] {"a"};
        listener.onRecordReceived(1, answer, "scores", 0);
        assertEquals(canvas.getResultPage(), canvas.menuPageId);
        // A request is marked active with none queued, so the answered submission must also set
        // activeRequest back to -1.
        canvas.activeRequest = 5;
        canvas.queuedRequest = -1;
        listener.onSubmitAnswered(1, 1, "stored");
        assertEquals(61, canvas.menuPageId);
        assertEquals(-1, canvas.activeRequest);
    }

    @Test
    public void nameEntryTypesThePhoneWayUpToItsLength() throws Exception {
        GameCanvas2 canvas = Emulator.start();
        canvas.inputText = new char[0];
        canvas.setMenuPage(GameCanvas2.PAGE_NAME_ENTRY);
        // Two presses of 2 cycle from A to B, and pressing 3 then starts a new letter, giving BD.
        canvas.typeInputKey(2);
        canvas.typeInputKey(2);
        canvas.typeInputKey(3);
        assertEquals("BD", new String(canvas.inputText));
        // Deleting drops D, and a fresh press of 2 starts again at A rather than carrying on the
        // earlier cycle, giving BA.
        canvas.deleteInputChar();
        canvas.typeInputKey(2);
        assertEquals("BA", new String(canvas.inputText));
        // commitInput appends until isInputFull; one more commit must return false and leave the
        // length at maxInputLength.
        while (!canvas.isInputFull()) {
            canvas.commitInput('X');
        }
        assertFalse(canvas.commitInput('Y'));
        assertEquals(canvas.maxInputLength, canvas.inputText.length);
    }

    /**
     * Polls up to 200 times, 50 ms apart, which is about ten seconds, because answers arrive on
     * another thread. The final assertEquals reports the page actually reached.
     */
    private static void showAndAwait(GameCanvas2 canvas, int page, int outcome) throws InterruptedException {
        canvas.setMenuPage(page);
        for (int k = 0; k < 200 && canvas.menuPageId != outcome; k++) {
            Thread.sleep(50);
        }
        assertEquals(outcome, canvas.menuPageId);
    }

    private static int port() throws Exception {
        for (String line : Files.readAllLines(new File("game.jad").toPath())) {
            if (line.startsWith("Online-Server:")) {
                String url = line.substring(line.indexOf(':') + 1).trim();
                return Integer.parseInt(url.replaceAll(".*:(\\d+).*", "$1"));
            }
        }
        throw new IllegalStateException("no Online-Server in game.jad");
    }

    /**
     * Opens a TCP connection and closes it at once; any IOException, a refused connection
     * included, counts as not listening.
     */
    private static boolean listening() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port())) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Runs stubs/GameServer.java as a single-file source program on the JVM that runs the tests,
     * passing the port and then the game URLs. Its output is discarded so that an unread pipe
     * cannot stall the child.
     */
    private static Process startServer() throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/GameServer.java", String.valueOf(port())));
        command.addAll(Arrays.asList(GAMES));
        Process server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits up to 300 × 100 ms, about thirty seconds, for the server to compile and listen
        // before asserting.
        for (int k = 0; k < 300 && !listening(); k++) {
            Thread.sleep(100);
        }
        assertTrue("the stand-in listens", listening());
        return server;
    }
}
