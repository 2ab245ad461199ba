package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's workhorse object. One instance is a font, a menu page, a sprite, a queued event, a
 * waypoint, a network answer or the request listener, by the constructor that made it; the
 * statics hold the level, the camera and the network calls.
 */
public class PacketBuffer extends Terrain implements GameListener {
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
    private Image spriteImage;
    private short[] spriteAnimation;
    private int animationId;
    private int animationStep;
    private int animationTimer;
    private int tickCount;
    public int eventType = -1;
    public int eventTimer;
    public int eventParam = -1;
    public int eventTarget = -1;
    public Object[] items = new Object[4];
    public int itemCount;
    public int waypointX;
    public int waypointY;
    public int waypointKind;
    // World units are 1/256 pixel, and a map cell is 16 pixels (4096 units).
    public static int worldWidth;
    public static int worldHeight;
    /**
     * The frame of each map cell, -1 for none, column by column: cell (x, y) is at x * mapRows + y.
     */
    public static short[] tileMap;
    public static int mapRows;
    public static int[] lineBounds;
    public static int lineCount;
    public static int[] barrierBounds;
    public static int barrierCount;
    public static int[] gateBounds;
    public static int gateCount;
    public static boolean snapFriendlyAim;
    /**
     * The limits of units' movement; Unit keeps a unit 160 pixels below the top one and lets it
     * reach 20 pixels past the bottom one.
     */
    public static int boundsLeft;
    public static int boundsRight;
    public static int boundsTop;
    public static int boundsBottom;
    public static int spawnMinX;
    public static int spawnMaxX;
    public static int spawnMinY;
    public static int spawnMaxY;
    public static int objectiveTotal;
    /**
     * The credits that the level's file gives (C), added at the level's first start.
     */
    public static int levelCredits;
    /**
     * The world point at the centre of the view.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * What the view's edges stay inside: the world, or a checkpoint's bounds.
     */
    public static int cameraLeft;
    public static int cameraTop;
    public static int cameraRight;
    public static int cameraBottom;
    public static int pauseTimer;
    public static int stateFlags;
    /**
     * Placeholder tile pictures, a flat colour for each frame; a cell without a tile shows the
     * ground.
     */
    public static final int[] TILE_COLORS = {0x3c7a32, 0x707070, 0x2850a0, 0x504840, 0x9a6a30, 0x6a4a20,
            0x1e5a1e, 0x3a4a1a, 0xb0a070, 0x803020};
    public static final int GROUND_COLOR = 0xc8b478;
    /**
     * The frame that a hit turns each frame into, or -1: crates (4) and bushes (6) break in two
     * steps.
     */
    private static final byte[] NEXT_TILE = {-1, -1, -1, -1, 5, -1, 7, -1, -1, -1};
    /**
     * Debris, four ints a piece (x, y, tile frame, frames left) and four pieces a tile, each
     * flying off towards its own corner.
     */
    public static final int[] debrisPieces = new int[64 * 4];
    private static final PacketBuffer[] tilePictures = new PacketBuffer[TILE_COLORS.length];
    private static Image mapImage;
    private static short[] shownMap;
    private static int scrollSpeed = 80;
    private static int shakeTime;
    private static int shakeStrength;
    private static int focusX;
    private static int focusY;
    public int tileFrame;
    /**
     * A network answer: the lines that readFrom read.
     */
    public String[] records;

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

    private PacketBuffer(int id, Image image) {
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

    /**
     * Gives the sprite's image back to ImageCache; returns null for the caller's field.
     */
    public static PacketBuffer release(PacketBuffer sprite) {
        ImageCache.release(ImageCache.images[spriteSizes[sprite.spriteId][0] % 57]);
        return null;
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

    /**
     * A pooled event, a waypoint or a tile picture.
     */
    public PacketBuffer() {
    }

    /**
     * Loads level levelIndex, after GameView.resetLevel, from /level<levelIndex>.txt: one record a
     * line, a letter and then numbers, with positions and sizes in pixels. S columns rows (the
     * map's cells); B left top right bottom (the limits of units' movement); F snapFriendlyAim
     * pauseTimer; M a map row, a character a cell ('.' for none, '0' to '9' a frame); W x1 y1 x2 y2
     * category (a wall); R x1 y1 x2 y2 kind (a barrier); G cellX cellY (a gate); P x y kind (a
     * waypoint); E the first five or all fourteen arguments of GameView.spawnEntity. Then, for that
     * entity: b its bounds; p its params and s index value a stat, both as they are; l the ids its
     * path links; w x1 y1 x2 y2 its wall segment, in stats[4..7]. C credits gives the level credits
     * that the player gets at its first start (levelCredits). A class 4 group takes the tiles
     * inside its box. A checkpoint saved in this level gives the player's spawn point, facing,
     * weapon, ammo and camera bounds, and the entities whose ids are in its slots stay out.
     */
    public static void loadLevel(int levelIndex) {
        GameView.levelIndex = levelIndex;
        GameView.levelId = levelIndex;
        int[] saved = GameView.checkpoint;
        boolean resume = saved[0] == 1 && saved[1] == levelIndex;
        GameView.checkpointSlotCount = 0;
        for (int slot = 0; slot < 6; slot++) {
            GameView.checkpointSlots[slot] = resume ? saved[23 + slot] : -1;
            if (GameView.checkpointSlots[slot] != -1) {
                GameView.checkpointSlotCount++;
            }
        }
        Vector lines = new Vector();
        int[] counts = new int[128];
        try {
            String text = new String(readResource("/level" + levelIndex + ".txt"));
            for (int at = 0; at < text.length();) {
                int end = text.indexOf('\n', at) < 0 ? text.length() : text.indexOf('\n', at);
                String line = text.substring(at, end).trim();
                if (line.length() > 0 && line.charAt(0) < 128) {
                    lines.addElement(line);
                    counts[line.charAt(0)]++;
                }
                at = end + 1;
            }
        } catch (IOException e) {
            return;
        }
        lineBounds = new int[counts['W'] * 6];
        barrierBounds = new int[counts['R'] * 6];
        gateBounds = new int[counts['G'] * 2];
        GameView.waypoints = new PacketBuffer[counts['P']];
        lineCount = barrierCount = gateCount = GameView.waypointCount = objectiveTotal = levelCredits = 0;
        snapFriendlyAim = false;
        pauseTimer = stateFlags = 0;
        int row = 0;
        Unit unit = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = (String) lines.elementAt(n);
            char tag = line.charAt(0);
            if (tag == 'M') {
                for (int x = 2; x < line.length(); x++) {
                    tileMap[(x - 2) * mapRows + row] = (short) Character.digit(line.charAt(x), 10);
                }
                row++;
                continue;
            }
            if (tag >= 'a' && unit == null) {
                continue;
            }
            int[] v = numbers(line);
            switch (tag) {
                case 'S':
                    worldWidth = v[0] << 12;
                    worldHeight = v[1] << 12;
                    // The map and a strike's reach around it: its shells start up to this far
                    // from the view's centre, which stays on the map.
                    int reach = Layout.strikeHeight + (Layout.targetRange << 1);
                    spawnMinX = spawnMinY = -reach;
                    spawnMaxX = worldWidth + reach;
                    spawnMaxY = worldHeight + reach;
                    mapRows = v[1];
                    tileMap = new short[v[0] * v[1]];
                    shownMap = new short[tileMap.length];
                    mapImage = Image.createImage(v[0] << 4, v[1] << 4);
                    setCameraBounds(0, 0, worldWidth, worldHeight);
                    break;
                case 'B':
                    boundsLeft = v[0] << 8;
                    boundsTop = v[1] << 8;
                    boundsRight = v[2] << 8;
                    boundsBottom = v[3] << 8;
                    break;
                case 'F':
                    snapFriendlyAim = v[0] != 0;
                    pauseTimer = v[1];
                    break;
                case 'W':
                    lineCount = addLine(lineBounds, lineCount, v);
                    break;
                case 'R':
                    barrierCount = addLine(barrierBounds, barrierCount, v);
                    break;
                case 'C':
                    levelCredits = v[0];
                    break;
                case 'G':
                    gateBounds[gateCount << 1] = v[0];
                    gateBounds[(gateCount++ << 1) + 1] = v[1];
                    break;
                case 'P':
                    PacketBuffer waypoint = GameView.waypoints[GameView.waypointCount++] = new PacketBuffer();
                    waypoint.waypointX = v[0] << 8;
                    waypoint.waypointY = v[1] << 8;
                    waypoint.waypointKind = v[2];
                    break;
                case 'E':
                    unit = spawnFromLevel(v, resume);
                    break;
                case 'b':
                    for (int k = 0; k < 4; k++) {
                        unit.bounds[k] = v[k] << 8;
                    }
                    if (unit.entityClass == 4) {
                        takeTiles(unit);
                    }
                    break;
                case 'p':
                    System.arraycopy(v, 0, unit.params, 0, 4);
                    break;
                case 's':
                    unit.stats[v[0]] = v[1];
                    break;
                case 'l':
                    unit.path = v;
                    break;
                case 'w':
                    for (int k = 0; k < 4; k++) {
                        unit.stats[4 + k] = v[k] << 8;
                    }
                    break;
                default:
                    break;
            }
        }
        if (resume && saved[13] != -1) {
            setCameraBounds(saved[15], saved[17], saved[16], saved[18]);
        }
        refreshMap();
        for (int at = 3; at < debrisPieces.length; at += 4) {
            debrisPieces[at] = 0;
        }
        scrollSpeed = 80;
        shakeTime = shakeStrength = 0;
        if (GameView.player != null) {
            focusX = GameView.player.posX;
            focusY = GameView.player.posY;
        }
        updateCamera();
        GameView.levelLoaded = true;
    }

    private static Unit spawnFromLevel(int[] v, boolean resume) {
        boolean objective = v[0] == 6 && (v[1] == 31 || v[1] == 32);
        for (int slot = 0; slot < 6; slot++) {
            if (v[2] > 0 && GameView.checkpointSlots[slot] == v[2]) {
                if (objective) {
                    objectiveTotal++;
                    GameView.objectivesDestroyed++;
                }
                return null;
            }
        }
        if (!(v.length < 14 ? GameView.spawnEntity(v[0], v[1], v[2], v[3] << 8, v[4] << 8)
                : GameView.spawnEntity(v[0], v[1], v[2], v[3] << 8, v[4] << 8, v[5], v[6], v[7], v[8], v[9], v[10],
                        v[11], v[12], v[13]))) {
            return null;
        }
        Unit unit = GameView.entities[GameView.entityCount - 1];
        // spawnEntity enables only classes 0, 2 and 8; every entity of a level starts enabled.
        unit.enabled = true;
        if (objective) {
            objectiveTotal++;
        }
        if (v[0] == 0 && v[1] == 0) {
            int[] saved = GameView.checkpoint;
            GameView.player = unit;
            if (resume && saved[13] != -1) {
                unit.posX = saved[13];
                unit.posY = saved[14];
                unit.stats[9] = saved[11];
            }
            if (resume && saved[6] != -1) {
                unit.stats[15] = saved[6];
                unit.stats[16] = Unit.WEAPON_TABLE[saved[6]][2];
            }
            if (resume && saved[7] != -1) {
                GameView.ammoType = saved[7];
                GameView.ammo = saved[10];
            }
        }
        return unit;
    }

    /**
     * A class 4 group: the tiles inside its box, which reaches right and down from its position,
     * become its path (tile x, tile y, frame), and its params the centred box that hits test.
     */
    private static void takeTiles(Unit group) {
        int[] tiles = new int[tileMap.length * 3];
        int count = 0;
        for (int x = group.posX >> 12; x <= group.posX + group.bounds[2] - 1 >> 12; x++) {
            for (int y = group.posY >> 12; y <= group.posY + group.bounds[3] - 1 >> 12; y++) {
                if (tileMap[x * mapRows + y] != -1) {
                    tiles[count++] = x;
                    tiles[count++] = y;
                    tiles[count++] = tileMap[x * mapRows + y];
                }
            }
        }
        group.path = new int[count];
        System.arraycopy(tiles, 0, group.path, 0, count);
        group.params[0] = group.params[2] = group.bounds[2] >> 1;
        group.params[1] = group.params[3] = group.bounds[3] >> 1;
    }

    private static int[] numbers(String line) {
        int[] values = new int[line.length()];
        int count = 0;
        for (int at = 1; at < line.length(); at++) {
            if (line.charAt(at) == '-' || Character.isDigit(line.charAt(at))) {
                int end = at + 1;
                while (end < line.length() && Character.isDigit(line.charAt(end))) {
                    end++;
                }
                values[count++] = Integer.parseInt(line.substring(at, end));
                at = end;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /**
     * Six ints a line: the ends in world units, the category or kind, and 0 for a line in use.
     */
    private static int addLine(int[] bounds, int count, int[] v) {
        for (int k = 0; k < 4; k++) {
            bounds[count * 6 + k] = v[k] << 8;
        }
        bounds[count * 6 + 4] = v[4];
        bounds[count * 6 + 5] = 0;
        return count + 1;
    }

    /**
     * The map row at y.
     */
    public static int rowAt(int y) {
        return y >> 12;
    }

    /**
     * The shortest way from waypoint start to waypoint end along straight lines that cross no
     * wall: the waypoint indices plus one, start first; null when there is none.
     */
    public static int[] buildRoute(int start, int end) {
        if (start < 0 || end < 0) {
            return null;
        }
        int count = GameView.waypointCount;
        int[] distance = new int[count];
        int[] from = new int[count];
        boolean[] done = new boolean[count];
        for (int i = 0; i < count; i++) {
            distance[i] = -1;
        }
        distance[start] = 0;
        from[start] = -1;
        int at;
        while (true) {
            at = -1;
            for (int i = 0; i < count; i++) {
                if (!done[i] && distance[i] != -1 && (at == -1 || distance[i] < distance[at])) {
                    at = i;
                }
            }
            if (at == -1) {
                return null;
            }
            if (at == end) {
                break;
            }
            done[at] = true;
            PacketBuffer a = GameView.waypoints[at];
            for (int i = 0; i < count; i++) {
                PacketBuffer b = GameView.waypoints[i];
                if (!done[i] && clearLine(a.waypointX, a.waypointY, b.waypointX, b.waypointY)) {
                    int d = distance[at] + ImageCache.approxDistance(b.waypointX - a.waypointX, b.waypointY - a.waypointY);
                    if (distance[i] == -1 || d < distance[i]) {
                        distance[i] = d;
                        from[i] = at;
                    }
                }
            }
        }
        int length = 0;
        for (int i = end; i != -1; i = from[i]) {
            length++;
        }
        int[] route = new int[length];
        for (int i = end; i != -1; i = from[i]) {
            route[--length] = i + 1;
        }
        return route;
    }

    private static boolean clearLine(int x1, int y1, int x2, int y2) {
        for (int line = 0; line < lineCount; line++) {
            int at = line * 6;
            if (lineBounds[at + 5] != -1 && ImageCache.segmentIntersect(x1, y1, x2, y2, lineBounds[at],
                    lineBounds[at + 1], lineBounds[at + 2], lineBounds[at + 3]) != null) {
                return false;
            }
        }
        return true;
    }

    public static int toScreenX(int x) {
        return Layout.viewX + (Layout.viewWidth >> 1) + (x - cameraX >> 8);
    }

    public static int toScreenY(int y) {
        return Layout.viewY + (Layout.viewHeight >> 1) + (y - cameraY >> 8);
    }

    /**
     * The share of the way to its target, in 256ths, that the view moves each frame.
     */
    public static void setScrollSpeed(int speed) {
        scrollSpeed = speed;
    }

    /**
     * Shakes the view for duration frames by up to strength pixels; a running stronger or longer
     * shake keeps its part.
     */
    public static void shake(int duration, int strength) {
        shakeTime = Math.max(shakeTime, duration);
        shakeStrength = Math.max(shakeStrength, strength);
    }

    public static void setCameraBounds(int left, int top, int right, int bottom) {
        cameraLeft = left;
        cameraTop = top;
        cameraRight = right;
        cameraBottom = bottom;
    }

    /**
     * Once a frame, before drawing: moves the view's centre towards the player (the sequence point
     * in gameState 8, the reticle while aiming) by the scroll speed, keeps the view inside the
     * camera bounds, shakes it, and takes the waypoint nearest the player as GameView.playerWaypoint.
     */
    public static void updateCamera() {
        int targetX = focusX;
        int targetY = focusY;
        if (GameView.gameState == 8) {
            targetX = GameView.sequenceX;
            targetY = GameView.sequenceY;
        } else if (GameView.playState == 3) {
            targetX = GameView.reticleX;
            targetY = GameView.reticleY;
        } else if (GameView.player != null) {
            targetX = GameView.player.posX;
            targetY = GameView.player.posY;
        }
        focusX = keepInside(focusX + ((targetX - focusX) * scrollSpeed >> 8), cameraLeft, cameraRight,
                Layout.viewWidth << 7);
        focusY = keepInside(focusY + ((targetY - focusY) * scrollSpeed >> 8), cameraTop, cameraBottom,
                Layout.viewHeight << 7);
        cameraX = focusX;
        cameraY = focusY;
        if (shakeTime > 0) {
            shakeTime--;
            cameraX += ImageCache.randomRange(-shakeStrength, shakeStrength + 1) << 8;
            cameraY += ImageCache.randomRange(-shakeStrength, shakeStrength + 1) << 8;
        } else {
            shakeStrength = 0;
        }
        if (GameView.player != null) {
            int best = -1;
            int bestDistance = 0;
            for (int i = 0; i < GameView.waypointCount; i++) {
                int distance = ImageCache.approxDistance(GameView.player.posX - GameView.waypoints[i].waypointX,
                        GameView.player.posY - GameView.waypoints[i].waypointY);
                if (best == -1 || distance < bestDistance) {
                    best = i;
                    bestDistance = distance;
                }
            }
            GameView.playerWaypoint = best;
        }
    }

    /**
     * A view centre at, kept half a view inside low and high; the middle when the view is wider.
     */
    private static int keepInside(int at, int low, int high, int half) {
        if (high - low < half << 1) {
            return low + high >> 1;
        }
        return ImageCache.clamp(at, low + half, high - half);
    }

    /**
     * Once a frame, before the entities: the map and the debris in the view.
     */
    public static void drawMap(Graphics graphics) {
        Layout.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(Layout.viewX, Layout.viewY, Layout.viewWidth, Layout.viewHeight);
        graphics.drawImage(mapImage, toScreenX(0), toScreenY(0), Graphics.TOP | Graphics.LEFT);
        for (int at = 0; at < debrisPieces.length; at += 4) {
            if (debrisPieces[at + 3] > 0) {
                debrisPieces[at + 3]--;
                debrisPieces[at] += (at & 4) == 0 ? -256 : 256;
                debrisPieces[at + 1] += (at & 8) == 0 ? -256 : 256;
                graphics.setColor(TILE_COLORS[debrisPieces[at + 2]]);
                graphics.fillRect(toScreenX(debrisPieces[at]), toScreenY(debrisPieces[at + 1]), 4, 4);
            }
        }
    }

    /**
     * The picture of a tile frame.
     */
    public static PacketBuffer tileResource(int tile) {
        if (tilePictures[tile] == null) {
            tilePictures[tile] = new PacketBuffer();
            tilePictures[tile].tileFrame = tile;
        }
        return tilePictures[tile];
    }

    /**
     * Leaves debris of the tile picture on the cell whose corner is x, y: four pieces that fly
     * apart for 12 frames. Every caller asks for debris.
     */
    public static void scatterDebris(PacketBuffer tile, int x, int y, boolean debris) {
        for (int group = 0; group < debrisPieces.length; group += 16) {
            if (debrisPieces[group + 3] <= 0) {
                for (int k = 0; k < 4; k++) {
                    int at = group + (k << 2);
                    debrisPieces[at] = x + ((k & 1) << 11);
                    debrisPieces[at + 1] = y + ((k & 2) << 10);
                    debrisPieces[at + 2] = tile.tileFrame;
                    debrisPieces[at + 3] = 12;
                }
                return;
            }
        }
    }

    public static int nextTileState(int tile) {
        return NEXT_TILE[tile];
    }

    /**
     * Draws the whole map anew.
     */
    public static void refreshMap() {
        for (int cell = shownMap.length - 1; cell >= 0; cell--) {
            shownMap[cell] = -2;
        }
        flush();
    }

    /**
     * Draws the cells whose frame changed since they were last drawn.
     */
    public static void flush() {
        Graphics graphics = mapImage.getGraphics();
        for (int cell = tileMap.length - 1; cell >= 0; cell--) {
            if (shownMap[cell] != tileMap[cell]) {
                shownMap[cell] = tileMap[cell];
                graphics.setColor(tileMap[cell] == -1 ? GROUND_COLOR : TILE_COLORS[tileMap[cell]]);
                graphics.fillRect(cell / mapRows << 4, cell % mapRows << 4, 16, 16);
            }
        }
    }

    /**
     * Opens the record list name from entry first on, at most count entries. Null unless the
     * server has the list.
     */
    public static DataInputStream openRecord(int first, int count, String name) {
        try {
            DataInputStream in = post("record", first, name, String.valueOf(count));
            if (in.readInt() > 0) {
                return in;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sends the command "nickname": the server hands out a name. Positive on success.
     */
    public static int fetchNickname(String command, StringBuffer answer) {
        return call(command, 0, null, null, answer);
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
        return (HttpConnection) Connector.open(AppMidlet.instance.getAppProperty("Online-Server"));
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
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            for (int n; (n = in.read(chunk)) > 0;) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        } finally {
            connection.close();
        }
    }

    /**
     * A network answer, filled by readFrom.
     */
    public PacketBuffer(boolean flag0, boolean flag1) {
    }

    /**
     * GameView's request listener.
     */
    public PacketBuffer(boolean flag0, boolean flag1, boolean flag2) {
    }

    public PacketBuffer(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
    }

    // It hands every callback to the running view, whose GameListener methods (GameCanvas2) name
    // the handler.
    public void onRecordFailed(int requestId) {
        AppMidlet.game.onRecordFailed(requestId);
    }

    public void onRecommendationsFailed(int requestId) {
        AppMidlet.game.onRecommendationsFailed(requestId);
    }

    public void onValueRefused(int requestId) {
        AppMidlet.game.onValueRefused(requestId);
    }

    public void onSubmitFailed(int requestId) {
        AppMidlet.game.onSubmitFailed(requestId);
    }

    public void onValueAccepted(int requestId, int code) {
        AppMidlet.game.onValueAccepted(requestId, code);
    }

    public void onNicknameFailed(int requestId, int code) {
        AppMidlet.game.onNicknameFailed(requestId, code);
    }

    public void showMessage(String message) {
        AppMidlet.game.showMessage(message);
    }

    public void onSubmitAnswered(int requestId, int code, String text) {
        AppMidlet.game.onSubmitAnswered(requestId, code, text);
    }

    public void onQueryAnswered(int requestId, int code, String text) {
        AppMidlet.game.onQueryAnswered(requestId, code, text);
    }

    public void onNicknameReceived(int requestId, String name) {
        AppMidlet.game.onNicknameReceived(requestId, name);
    }

    public void onRecordReceived(int requestId, Terrain result, String text, int code) {
        AppMidlet.game.onRecordReceived(requestId, result, text, code);
    }

    public void onRecommendationsReceived(int requestId, Vector results) {
        AppMidlet.game.onRecommendationsReceived(requestId, results);
    }

    public void onLookupAccepted(int requestId, String name, String message) {
        AppMidlet.game.onLookupAccepted(requestId, name, message);
    }

    public void onLookupRefused(int requestId, String text, int code) {
        AppMidlet.game.onLookupRefused(requestId, text, code);
    }
}
