package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: the shell (menus, texts, settings, records) and the play loop on top of
 * GameView's framework.
 */
public final class GameCanvas2 extends GameView {
    public static final int screenWidth = 176;
    public static final int screenHeight = 220;
    public static final int halfScreenHeight = screenHeight >> 1;
    public static final int scaledScreenWidth = screenWidth << 8;
    public static final int scaledScreenHeight = screenHeight << 8;
    public static final int halfScaledWidth = scaledScreenWidth >> 1;
    public static int frameCount;
    public static boolean soundDirty;
    public static int savedValue;

    public GameCanvas2() {
        super();
    }

    public void onMenuAction(PacketBuffer menu, int pageId) {
    }

    public void render(Graphics graphics) {
    }

    public void onPause() {
    }

    public void shutdown() {
    }

    public void initGame() {
    }

    public void startGame() {
    }

    protected Object getConfirmSoftkey() {
        return null;
    }

    protected Object getBackSoftkey() {
        return null;
    }

    public void handleAction(int action) {
    }

    public void update(int delta) {
    }

    protected Object getYesSoftkey() {
        return null;
    }

    protected Object getPauseSoftkey() {
        return null;
    }

    protected Object getNoSoftkey() {
        return null;
    }

    protected char[] getVersionText() {
        return null;
    }

    public void onCheat(String code) {
    }

    /**
     * The name entry page shows the input, so it is built again.
     */
    public void onInputChanged() {
        if (menuPageId == PAGE_NAME_ENTRY) {
            setMenuPage(PAGE_NAME_ENTRY);
        }
    }

    /**
     * -1, after the player's name changed: the input starts from the name. Otherwise value is a
     * character typed at the end of the input, refused when the input is full.
     */
    public boolean commitInput(int value) {
        if (value == -1) {
            inputText = getPlayerName(false);
        } else if (isInputFull()) {
            return false;
        } else {
            char[] longer = new char[inputText.length + 1];
            System.arraycopy(inputText, 0, longer, 0, inputText.length);
            longer[inputText.length] = (char) value;
            inputText = longer;
        }
        onInputChanged();
        return true;
    }

    public int getMenuStyle() {
        return 0;
    }

    public int getFrameInterval() {
        return 0;
    }

    public char[][] getCreditsText() {
        return null;
    }

    public void saveSettings(DataOutputStream stream) {
    }

    public void loadSettings(DataInputStream stream) {
    }

    protected PacketBuffer createFont() {
        return null;
    }

    protected char[] getAppName() {
        return null;
    }

    protected Object getSelectSoftkey() {
        return null;
    }

    protected Object getNextSoftkey() {
        return null;
    }

    protected Object getPreviousSoftkey() {
        return null;
    }

    protected Object getMenuSoftkey() {
        return null;
    }

    protected Object getExitSoftkey() {
        return null;
    }

    protected Object getContinueSoftkey() {
        return null;
    }

    protected void drawDialog(Graphics graphics, char[] title, char[] text) {
    }

    protected int getResultPage() {
        return 0;
    }

    protected PacketBuffer createTitleFont() {
        return null;
    }

    protected char[] getTitleText() {
        return null;
    }

    protected PacketBuffer createList(int first, int second) {
        return null;
    }

    protected PacketBuffer createDialog(int first, int second, int third) {
        return null;
    }

    public void saveProgress(DataOutputStream stream) {
    }

    public void onMenuCommand(PacketBuffer menu, int command, Object data) {
    }

    public void loadProgress(DataInputStream stream) {
    }

    public int getParentKey(int key) {
        return 0;
    }

    public char[][] getHelpText() {
        return null;
    }

    public void drawMenu(Graphics graphics, PacketBuffer menu) {
    }

    public PacketBuffer buildMenu(int pageId) {
        return buildOnlinePage(pageId);
    }

    public char[][] wrapText(char[] text, char[][] args, int width, int fontStyle, boolean keepLast) {
        return null;
    }

    protected void showText(char[] text, int style) {
    }

    protected Object getGameSoftkey() {
        return null;
    }

    protected Object getSkipSoftkey() {
        return null;
    }

    protected Object getRetrySoftkey() {
        return null;
    }

    protected Object getCancelSoftkey() {
        return null;
    }

    public void pushState(int stateId) {
    }

    public static final int PAGE_FETCH_NICKNAME = 22;
    public static final int PAGE_NAME_ENTRY = 25;
    public static final int PAGE_REGISTER_NAME = 26;
    public static final int PAGE_OPEN_GAME = 34;
    public static final int PAGE_FETCH_GAMES = 35;
    public static final int PAGE_SEND_SCORE = 59;
    /**
     * Where the online pages' back softkey goes: the shell's main page.
     */
    public static final int PAGE_ONLINE_BACK = 1;
    /**
     * Headings of the online pages: lines of text block 0.
     */
    public static final int TXT_ONLINE_WAIT = 33;
    public static final int TXT_ONLINE_FAILED = 34;
    public static final int TXT_ONLINE_DONE = 35;
    public static final int TXT_ONLINE_NICKNAME = 36;
    public static final int TXT_ONLINE_NAME = 37;
    public static final int TXT_ONLINE_SCORE = 38;
    public static final int TXT_ONLINE_GAMES = 39;
    /**
     * The letters of the keys 0 to 9, in the order that pressing a key again steps through them.
     */
    private static final String[] KEY_LETTERS = {" 0", ".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
            "TUV8", "WXYZ9"};

    /**
     * Name entry's keys, for the menu update while PAGE_NAME_ENTRY shows: the digits type, the
     * clear key (slot 19) deletes. True when it took a key. cursorTimer counts the frames since the
     * last key.
     */
    public boolean updateNameEntry() {
        cursorTimer++;
        for (int key = 0; key < 10; key++) {
            if (isKeyPressed(key)) {
                typeInputKey(key);
                return true;
            }
        }
        if (isKeyPressed(19)) {
            deleteInputChar();
            return true;
        }
        return false;
    }

    /**
     * Types the first letter of key, or, when the same key comes again within 20 frames, turns the
     * last letter into the key's next one.
     */
    public void typeInputKey(int key) {
        String letters = KEY_LETTERS[key];
        if (key == lastInputKey && cursorTimer < 20 && inputText.length > 0) {
            int next = (letters.indexOf(inputText[inputText.length - 1]) + 1) % letters.length();
            deleteInputChar();
            commitInput(letters.charAt(next));
        } else if (!commitInput(letters.charAt(0))) {
            return;
        }
        lastInputKey = key;
        cursorTimer = 0;
    }

    /**
     * The online pages; each of RequestQueue's answers opens its page through GameView's handlers.
     * Entering a request page starts its request: PAGE_FETCH_NICKNAME, PAGE_REGISTER_NAME,
     * PAGE_SEND_SCORE and PAGE_FETCH_GAMES, and PAGE_OPEN_GAME opens the recommended game chosen on
     * page 37. The headings are TXT_ONLINE_ lines of text block 0; the bodies are the texts the
     * answers left (playerName, inputText, messageText), the items resultList's games and the
     * records of requestResult.
     */
    public PacketBuffer buildOnlinePage(int pageId) {
        int style = getMenuStyle();
        int label = TXT_ONLINE_FAILED;
        char[] body = null;
        int leftCommand = -3;
        Object left = null;
        switch (pageId) {
            case PAGE_FETCH_NICKNAME:
                requestQueue.enqueueNickname(listener);
                label = TXT_ONLINE_WAIT;
                break;
            case PAGE_REGISTER_NAME:
                requestQueue.enqueueLookup(new String(inputText), null, listener);
                label = TXT_ONLINE_WAIT;
                break;
            case PAGE_SEND_SCORE:
                sendRequest(scoreTotal);
                label = TXT_ONLINE_WAIT;
                break;
            case PAGE_FETCH_GAMES:
                requestQueue.enqueueRecommendations(listener);
                label = TXT_ONLINE_WAIT;
                break;
            case PAGE_OPEN_GAME:
                // currentMenu is still page 37, the list the game was chosen on.
                openUrl((String) resultList.elementAt(currentMenu.getCurrentIndex()));
                label = TXT_ONLINE_WAIT;
                break;
            case 23:
                label = TXT_ONLINE_NICKNAME;
                body = getPlayerName(false);
                leftCommand = PAGE_NAME_ENTRY;
                left = getConfirmSoftkey();
                break;
            case PAGE_NAME_ENTRY:
                if (inputText == null) {
                    inputText = getPlayerName(false);
                }
                // Longer than the 12 that getPlayerName(true) shortens to.
                maxInputLength = 16;
                label = TXT_ONLINE_NAME;
                body = inputText;
                leftCommand = PAGE_REGISTER_NAME;
                left = getConfirmSoftkey();
                break;
            case 27:
                body = messageText;
                break;
            case 29:
                label = TXT_ONLINE_NAME;
                body = messageText;
                break;
            case 31:
                label = TXT_ONLINE_DONE;
                break;
            case 36:
                label = TXT_ONLINE_GAMES;
                break;
            case 37:
                label = TXT_ONLINE_GAMES;
                leftCommand = -1;
                left = getSelectSoftkey();
                break;
            case 61:
                label = TXT_ONLINE_SCORE;
                body = messageText;
                break;
        }
        if (pageId == getResultPage()) {
            label = -1;
            leftCommand = -3;
        }
        beginMenu(style, screenWidth - 16, body, leftCommand, PAGE_ONLINE_BACK, left, getBackSoftkey());
        if (pageId == 37) {
            for (int k = 0; k < resultList.size(); k++) {
                addMenuItem(style, k, ((String) resultList.elementAt(k)).toCharArray(), null, PAGE_OPEN_GAME);
            }
        } else if (pageId == getResultPage()) {
            for (int k = 0; k < requestResult.records.length; k++) {
                addMenuItem(style, k, requestResult.records[k].toCharArray(), null, -4);
            }
        }
        PacketBuffer menu = buildMenu();
        menu.setLabel(label);
        return menu;
    }

    // ---- GameListener: each answer of RequestQueue to the handler of its shape ----
    // The handler is the one of the callback's shape whose page stands beside the request's other
    // pages. Failures with the request id only: the record's (onKeyPressed) is unavailable (32);
    // the recommendations' (onKeyReleased) goes to 38 beside 36 and 37; the value's refusal
    // (onPointerPressed) to 33; the submit's (onPointerReleased) to 60 beside 61. The nickname's
    // failure code (onPointerMoved) to onFailure, whose -40 page 24 stands beside 23; the value
    // taken (onPointerDragged) to onError (31). The submit's answer (drawText) to
    // onRequestComplete, which submits the waiting request the same way; the query's answer
    // (drawLabel) to onRequestDone.
    public void onKeyPressed(int requestId) {
        onUnavailable(requestId);
    }

    public void onKeyReleased(int requestId) {
        onWaiting(requestId);
    }

    public void onPointerPressed(int requestId) {
        onRejected(requestId);
    }

    public void onPointerReleased(int requestId) {
        onTimeout(requestId);
    }

    public void onPointerDragged(int requestId, int code) {
        onError(requestId, code);
    }

    public void onPointerMoved(int requestId, int code) {
        onFailure(requestId, code);
    }

    public void showMessage(String message) {
    }

    public void drawText(int requestId, int code, String text) {
        onRequestComplete(requestId, code, text);
    }

    public void drawLabel(int requestId, int code, String text) {
        onRequestDone(requestId, code, text);
    }

    public void setTitle(int requestId, String name) {
        onNameReceived(requestId, name);
    }

    public void addSprite(int requestId, Terrain result, String text, int code) {
        onResult(requestId, (PacketBuffer) result, text, code);
    }

    public void setItems(int requestId, java.util.Vector results) {
        onListReceived(requestId, results);
    }

    public void setNamedText(int requestId, String name, String message) {
        onMessageWithName(requestId, name, message);
    }

    public void setNamedValue(int requestId, String text, int code) {
        onMessage(requestId, text, code);
    }
}
