package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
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
    public Object[] fields = new Object[8];

    public int measureText(char[] text, int offset, int length) {
        return 0;
    }

    public void drawChars(Graphics graphics, char[] text, int offset, int length, int x, int y, int anchor) {
    }

    public int getLineHeight() {
        return 0;
    }

    public void setWidth(int width) {
    }

    public void setText(char[][] text) {
    }

    public void setLeftCommand(Object command, int action) {
    }

    public void setRightCommand(Object command, int action) {
    }

    public void setLabel(int label) {
    }

    public void setIndex(int index) {
    }

    public void finish() {
    }

    public int getCurrentIndex() {
        return 0;
    }

    public int getWrapWidth() {
        return 0;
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
    /**
     * A network answer: the lines that readFrom read.
     */
    public String[] records;

    /**
     * Opens the record list name from entry callback on, at most count entries. Null unless the
     * server has the list.
     */
    public static DataInputStream openRecord(int callback, int count, String name) {
        try {
            DataInputStream in = post("record", callback, name, String.valueOf(count));
            if (in.readInt() > 0) {
                return in;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * name is the command, "nickname": the server hands out a name. Positive on success.
     */
    public static int fetchNickname(String name, StringBuffer answer) {
        return call(name, 0, null, null, answer);
    }

    /**
     * Submits id with value and param. Not negative on success, with the server's text in answer.
     */
    public static int fetchTagged(int id, String value, String param, StringBuffer answer) {
        return call("tagged", id, value, param, answer);
    }

    /**
     * Registers the name value (param: a second key, or null). Positive on success; the server's
     * text is in answer either way.
     */
    public static int fetchLookup(String value, String param, StringBuffer answer) {
        return call("lookup", 0, value, param, answer);
    }

    /**
     * Sends the value id. Positive when the server took it.
     */
    public static int sendValue(int id, String value) {
        return call("value", id, value, null, new StringBuffer());
    }

    /**
     * The server's address is the MIDlet property Online-Server (game.jad).
     */
    public static HttpConnection openConnection() throws IOException {
        return (HttpConnection) javax.microedition.io.Connector.open(AppMidlet.instance.getAppProperty("Online-Server"));
    }

    /**
     * A POST whose body starts with the byte kind, the request's format: 1 is a command as UTF
     * and, but for the recommendations, its arguments.
     */
    public static DataOutputStream openOutputStream(HttpConnection connection, int kind) throws IOException {
        connection.setRequestMethod(HttpConnection.POST);
        DataOutputStream out = connection.openDataOutputStream();
        out.writeByte(kind);
        return out;
    }

    /**
     * The answer's body; any HTTP status but OK is a failure.
     */
    public static DataInputStream openInputStream(HttpConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException();
        }
        return connection.openDataInputStream();
    }

    /**
     * Reads a count and that many lines; returns the count, -1 on a broken answer.
     */
    public int readFrom(DataInputStream in) {
        try {
            String[] lines = new String[in.readInt()];
            for (int k = 0; k < lines.length; k++) {
                lines[k] = in.readUTF();
            }
            records = lines;
            return lines.length;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The answer's status, its text appended to answer; -1 when there is no answer.
     */
    private static int call(String command, int id, String value, String param, StringBuffer answer) {
        try {
            DataInputStream in = post(command, id, value, param);
            int status = in.readInt();
            answer.append(in.readUTF());
            return status;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Sends command, id, value and param (null as "") and returns the whole answer, read before
     * the connection closes.
     */
    private static DataInputStream post(String command, int id, String value, String param) throws IOException {
        HttpConnection connection = openConnection();
        try {
            DataOutputStream out = openOutputStream(connection, 1);
            out.writeUTF(command);
            out.writeInt(id);
            out.writeUTF(value == null ? "" : value);
            out.writeUTF(param == null ? "" : param);
            out.close();
            DataInputStream in = openInputStream(connection);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            for (int n; (n = in.read(chunk)) > 0;) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            return new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        } finally {
            connection.close();
        }
    }

    // ---- constructors ----
    /**
     * A network answer, filled by readFrom.
     */
    public PacketBuffer(boolean a, boolean b) {
    }

    /**
     * GameView's request listener.
     */
    public PacketBuffer(boolean a, boolean b, boolean c) {
    }

    public PacketBuffer(boolean a, boolean b, boolean c, boolean d) {
    }

    // ---- the request listener: each callback to the GameView handler of its shape ----
    // It hands every callback to the running view, whose GameListener methods (GameCanvas2) name
    // the handler.
    public void onKeyPressed(int keyCode) {
        AppMidlet.game.onKeyPressed(keyCode);
    }

    public void onKeyReleased(int keyCode) {
        AppMidlet.game.onKeyReleased(keyCode);
    }

    public void onPointerPressed(int x) {
        AppMidlet.game.onPointerPressed(x);
    }

    public void onPointerReleased(int y) {
        AppMidlet.game.onPointerReleased(y);
    }

    public void onPointerDragged(int x, int y) {
        AppMidlet.game.onPointerDragged(x, y);
    }

    public void onPointerMoved(int x, int y) {
        AppMidlet.game.onPointerMoved(x, y);
    }

    public void showMessage(String message) {
        AppMidlet.game.showMessage(message);
    }

    public void drawText(int flags, int parentId, String text) {
        AppMidlet.game.drawText(flags, parentId, text);
    }

    public void drawLabel(int identifier, int rotation, String text) {
        AppMidlet.game.drawLabel(identifier, rotation, text);
    }

    public void setTitle(int xOffset, String title) {
        AppMidlet.game.setTitle(xOffset, title);
    }

    public void addSprite(int sprite, Terrain xOffset, String listener, int yOffset) {
        AppMidlet.game.addSprite(sprite, xOffset, listener, yOffset);
    }

    public void setItems(int id, Vector options) {
        AppMidlet.game.setItems(id, options);
    }

    public void setNamedText(int id, String key, String value) {
        AppMidlet.game.setNamedText(id, key, value);
    }

    public void setNamedValue(int id, String key, int value) {
        AppMidlet.game.setNamedValue(id, key, value);
    }
}
