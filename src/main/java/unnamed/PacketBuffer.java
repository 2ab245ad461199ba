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
    /** Bit 1 (set on shots) and bit 2 (set on units in their last ticks) make the sprite flicker. */
    public int renderFlags;
    /** The frame shown. */
    public int frameIndex;
    /** Per sprite id, from /sprites.txt: image index, frame width, frame height. */
    private static short[][] spriteSizes;
    /** Per sprite id: x, y in the image, box centre x, y from the frame's centre, box width, height. */
    private static short[][] spriteFrames;
    /** Per sprite id and animation id: ticks a frame, 1 when it loops, then the frames. */
    private static short[][][] spriteAnimations;
    private int spriteId;
    private javax.microedition.lcdui.Image spriteImage;
    private short[] spriteAnimation;
    private int animationId;
    private int animationStep;
    private int animationTimer;
    private int tickCount;

    private PacketBuffer(int id, javax.microedition.lcdui.Image image) {
        spriteId = id;
        spriteImage = image;
    }

    /**
     * Reads /sprites.txt: lines "sprite id image width height", then its lines "frames count x y
     * boxX boxY boxWidth boxHeight" (count frames alike) and "anim first last ticks loops frame...",
     * which gives the animations first to last; # starts a comment.
     */
    private static void loadSprites() {
        ImageCache.loadTables();
        spriteSizes = new short[100][];
        spriteFrames = new short[100][];
        spriteAnimations = new short[100][][];
        try {
            byte[] text = Terrain.readResource("/sprites.txt");
            short[] record = new short[64];
            int length = 0;
            int kind = 0;
            int id = 0;
            int number = -1;
            boolean negative = false;
            boolean comment = false;
            for (int i = 0; i <= text.length; i++) {
                int c = i < text.length ? text[i] : '\n';
                if (c >= '0' && c <= '9' && !comment) {
                    number = (number < 0 ? 0 : number * 10) + c - '0';
                    continue;
                }
                if (number >= 0) {
                    record[length++] = (short) (negative ? -number : number);
                    number = -1;
                }
                negative = c == '-';
                if (c == '#') {
                    comment = true;
                } else if (c == '\n') {
                    if (kind == 's') {
                        id = record[0];
                        spriteSizes[id] = new short[] {record[1], record[2], record[3]};
                        spriteFrames[id] = new short[0];
                        spriteAnimations[id] = new short[0][];
                    } else if (kind == 'f') {
                        short[] frames = new short[spriteFrames[id].length + record[0] * 6];
                        System.arraycopy(spriteFrames[id], 0, frames, 0, spriteFrames[id].length);
                        for (int at = spriteFrames[id].length; at < frames.length; at += 6) {
                            System.arraycopy(record, 1, frames, at, 6);
                        }
                        spriteFrames[id] = frames;
                    } else if (kind == 'a') {
                        short[] steps = new short[length - 2];
                        System.arraycopy(record, 2, steps, 0, steps.length);
                        if (spriteAnimations[id].length <= record[1]) {
                            short[][] animations = new short[record[1] + 1][];
                            System.arraycopy(spriteAnimations[id], 0, animations, 0, spriteAnimations[id].length);
                            spriteAnimations[id] = animations;
                        }
                        for (int n = record[0]; n <= record[1]; n++) {
                            spriteAnimations[id][n] = steps;
                        }
                    }
                    kind = 0;
                    length = 0;
                    comment = false;
                } else if (kind == 0 && c > ' ' && !comment) {
                    kind = c;
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * A sprite of the given id, on frame 0. Its image is ImageCache's: index 57 and up is the
     * mirrored image of index - 57.
     */
    public static PacketBuffer createSprite(int id) {
        if (spriteSizes == null) {
            loadSprites();
        }
        int image = spriteSizes[id][0];
        // getImage loads the image (and collects garbage); a loaded one only gains a reference
        if (ImageCache.images[image] == null) {
            ImageCache.getImage(image % 57);
        } else {
            ImageCache.refCounts[image % 57]++;
        }
        PacketBuffer sprite = new PacketBuffer(id, ImageCache.images[image]);
        sprite.setFrame(0);
        return sprite;
    }

    public static PacketBuffer create(int id) {
        return createSprite(id);
    }

    public static PacketBuffer obtain(int id) {
        return createSprite(id);
    }

    /**
     * Gives the sprite's image back to ImageCache; returns null for the caller's field.
     */
    public static PacketBuffer release(PacketBuffer sprite) {
        ImageCache.release(ImageCache.images[spriteSizes[sprite.spriteId][0] % 57]);
        return null;
    }

    public static PacketBuffer recycle(PacketBuffer sprite) {
        return release(sprite);
    }

    /**
     * Shows the frame still, until the next animation.
     */
    public void setFrame(int frame) {
        frameIndex = frame;
        spriteAnimation = null;
        animationId = -1;
    }

    /**
     * Starts the animation, unless it is the one already set.
     */
    public void setAnimation(int id) {
        if (id != animationId) {
            animationId = id;
            spriteAnimation = spriteAnimations[spriteId][id];
            animationStep = 0;
            animationTimer = 0;
            frameIndex = spriteAnimation[2];
        }
    }

    /**
     * Advances the animation; false once a still frame or the last frame of an animation that
     * does not loop has been shown for its ticks.
     */
    public boolean tick() {
        tickCount++;
        if (spriteAnimation != null && ++animationTimer >= spriteAnimation[0]) {
            animationTimer = 0;
            if (++animationStep + 2 < spriteAnimation.length) {
                frameIndex = spriteAnimation[animationStep + 2];
            } else if (spriteAnimation[1] != 0) {
                animationStep = 0;
                frameIndex = spriteAnimation[2];
            } else {
                spriteAnimation = null;
            }
        }
        return spriteAnimation != null;
    }

    /**
     * Draws the frame with its top left corner at x, y, clipped to the frame; the caller resets
     * the clip.
     */
    public void draw(int x, int y, Graphics graphics) {
        if ((renderFlags & 3) != 0 && (tickCount & 1) != 0) {
            return;
        }
        graphics.setClip(x, y, getWidth(), getHeight());
        graphics.drawImage(spriteImage, x - spriteFrames[spriteId][frameIndex * 6],
                y - spriteFrames[spriteId][frameIndex * 6 + 1], Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        return spriteSizes[spriteId][1];
    }

    public int getHeight() {
        return spriteSizes[spriteId][2];
    }

    public int getTileWidth() {
        return spriteSizes[spriteId][1];
    }

    public int getTileHeight() {
        return spriteSizes[spriteId][2];
    }

    public int getBoxX() {
        return spriteFrames[spriteId][frameIndex * 6 + 2];
    }

    public int getBoxY() {
        return spriteFrames[spriteId][frameIndex * 6 + 3];
    }

    public int getBoxWidth() {
        return spriteFrames[spriteId][frameIndex * 6 + 4];
    }

    public int getBoxHeight() {
        return spriteFrames[spriteId][frameIndex * 6 + 5];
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
