package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's workhorse object. One instance is a font, a menu page, a sprite, a queued event, a
 * waypoint, a network answer or the request listener, by the constructor that made it; the
 * statics hold the level, the camera and the network calls.
 */
public class PacketBuffer extends Terrain implements GameListener {

    // ---- shell: language setting, fonts, menus ----
    public static MIDlet midlet;
    public static String language;
    /**
     * A menu page: 0 the wrapped page text, 1 the item lines, 2 the item targets, 3 the items'
     * next pages (1 to 3 filled by GameView.buildMenu()), 4 and 5 the left and right softkeys.
     */
    public Object[] fields = new Object[8];
    /**
     * A font: the device font it measures and draws with.
     */
    public Font systemFont;
    public int width;
    public int leftAction;
    public int rightAction;
    /**
     * The text id of the page's heading, -1 for none.
     */
    public int label;
    public int index;

    public int measureText(char[] text, int offset, int length) {
        return systemFont.charsWidth(text, offset, length);
    }

    /**
     * Draws in the colour already set on graphics.
     */
    public void drawChars(Graphics graphics, char[] text, int offset, int length, int x, int y, int anchor) {
        graphics.setFont(systemFont);
        graphics.drawChars(text, offset, length, x, y, anchor);
    }

    public int getLineHeight() {
        return systemFont.getHeight();
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setText(char[][] text) {
        fields[0] = text;
    }

    public void setLeftCommand(Object command, int action) {
        fields[4] = command;
        leftAction = action;
    }

    public void setRightCommand(Object command, int action) {
        fields[5] = command;
        rightAction = action;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Ends the setup of a page: an index of -1 selects the first item.
     */
    public void finish() {
        if (index < 0) {
            index = 0;
        }
    }

    public int getCurrentIndex() {
        return index;
    }

    public int getWrapWidth() {
        return width;
    }

    // ---- sprites ----
    public int renderFlags;
    public int frameIndex;

    public static PacketBuffer createSprite(int id) {
        return null;
    }

    public static PacketBuffer create(int id) {
        return createSprite(id);
    }

    public static PacketBuffer obtain(int id) {
        return createSprite(id);
    }

    public static PacketBuffer release(PacketBuffer sprite) {
        return null;
    }

    public static PacketBuffer recycle(PacketBuffer sprite) {
        return release(sprite);
    }

    public void setFrame(int frame) {
    }

    public void setAnimation(int animation) {
    }

    public void tick() {
    }

    public void draw(int x, int y, Graphics graphics) {
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getTileWidth() {
        return 0;
    }

    public int getTileHeight() {
        return 0;
    }

    public int getBoxX() {
        return 0;
    }

    public int getBoxY() {
        return 0;
    }

    public int getBoxWidth() {
        return 0;
    }

    public int getBoxHeight() {
        return 0;
    }

    // ---- events and waypoints ----
    public int eventType = -1;
    public int eventTimer;
    public int eventParam = -1;
    public int eventTarget = -1;
    public Object[] items = new Object[4];
    public int itemCount;
    public int effectX;
    public int effectY;
    public int effectKind;

    // ---- world: level, tiles, walls, camera ----
    public static int worldWidth;
    public static int worldHeight;
    public static short[] tileMap;
    public static int mapRows;
    public static int[] lineBounds;
    public static int lineCount;
    public static int[] barrierBounds;
    public static int barrierCount;
    public static int[] gateBounds;
    public static int gateCount;
    public static boolean wallFlag;
    public static int boundsLeft;
    public static int boundsRight;
    public static int boundsTop;
    public static int boundsBottom;
    public static int spawnMinX;
    public static int spawnMaxX;
    public static int spawnMinY;
    public static int spawnMaxY;
    public static int objectiveTotal;
    public static int cameraX;
    public static int cameraY;
    public static int pauseTimer;
    public static int stateFlags;

    /**
     * Fills the level levelIndex and spawns its entities through GameView.spawnEntity. Left empty
     * here: the world's part fills it.
     */
    public static void loadLevel(int levelIndex) {
    }

    public static int levelAt(int y) {
        return 0;
    }

    public static int[] buildRoute(int start, int end) {
        return null;
    }

    public static int toScreenX(int x) {
        return (x - cameraX) >> 8;
    }

    public static int toScreenY(int y) {
        return (y - cameraY) >> 8;
    }

    public static void setScrollSpeed(int speed) {
    }

    public static void shake(int duration, int strength) {
    }

    public static void setCameraBounds(int left, int right, int top, int bottom) {
    }

    public static PacketBuffer tileResource(int tile) {
        return null;
    }

    public static PacketBuffer tileSprite(int tile) {
        return tileResource(tile);
    }

    public static void placeTile(PacketBuffer tile, int x, int y, boolean debris) {
    }

    public static void spawnDebris(PacketBuffer tile, int x, int y, boolean debris) {
        placeTile(tile, x, y, debris);
    }

    public static int nextTileState(int tile) {
        return -1;
    }

    public static void refreshMap() {
    }

    public static void flush() {
    }

    // ---- network ----
    public static DataInputStream openRecord(int callback, int count, String name) {
        return null;
    }

    public static int fetchNickname(String name, StringBuffer answer) {
        return -1;
    }

    public static int fetchTagged(int id, String value, String param, StringBuffer answer) {
        return -1;
    }

    public static int fetchLookup(String value, String param, StringBuffer answer) {
        return -1;
    }

    public static int sendValue(int id, String value) {
        return -1;
    }

    public static HttpConnection openConnection() throws IOException {
        throw new IOException();
    }

    public static DataOutputStream openOutputStream(HttpConnection connection, int kind) throws IOException {
        throw new IOException();
    }

    public static DataInputStream openInputStream(HttpConnection connection) throws IOException {
        throw new IOException();
    }

    public int readFrom(DataInputStream in) {
        return -1;
    }

    // ---- constructors ----
    public PacketBuffer(boolean a, boolean b) {
    }

    public PacketBuffer(boolean a, boolean b, boolean c) {
    }

    public PacketBuffer(boolean a, boolean b, boolean c, boolean d) {
    }

    // ---- the request listener: each callback to the GameView handler of its shape ----
    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onPointerPressed(int x) {
    }

    public void onPointerReleased(int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPointerMoved(int x, int y) {
    }

    public void showMessage(String message) {
    }

    public void drawText(int flags, int parentId, String text) {
    }

    public void drawLabel(int identifier, int rotation, String text) {
    }

    public void setTitle(int xOffset, String title) {
    }

    public void addSprite(int sprite, Terrain xOffset, String listener, int yOffset) {
    }

    public void setItems(int id, Vector options) {
    }

    public void setNamedText(int id, String key, String value) {
    }

    public void setNamedValue(int id, String key, int value) {
    }
}
