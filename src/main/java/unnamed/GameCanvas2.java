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

    public void onInputChanged() {
    }

    public boolean commitInput(int value) {
        return false;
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
        return null;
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

    // ---- GameListener: each answer of RequestQueue to the handler of its shape ----
    public void onKeyPressed(int requestId) {
    }

    public void onKeyReleased(int requestId) {
    }

    public void onPointerPressed(int requestId) {
    }

    public void onPointerReleased(int requestId) {
    }

    public void onPointerDragged(int requestId, int code) {
    }

    public void onPointerMoved(int requestId, int code) {
    }

    public void showMessage(String message) {
    }

    public void drawText(int requestId, int code, String text) {
    }

    public void drawLabel(int requestId, int code, String text) {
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
