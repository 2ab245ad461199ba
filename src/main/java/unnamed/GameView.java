/*
 * Base game canvas that runs the frame loop, input, menus, text and language loading, sound,
 * record-store saves, and a fixed pool of entities with the level state the game logic shares.
 * run() handles pending cheat codes, snapshots keys with updateKeys, calls the subclass's update
 * under paintLock, then repaints and sleeps until the next frame; paint renders under the same
 * lock, so drawing never overlaps an update. All entity logic goes through processEntities, which
 * walks the shared entities array with an operation code for culling, sorting, collision,
 * targeting, triggers and drawing; spawnEntity takes Units from that pool and removeEntity returns
 * them. Menu pages are assembled with beginMenu, addMenuItem and buildMenu inside the subclass's
 * buildMenu(pageId). The request-listener callbacks only switch menu pages.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public abstract class GameView extends GameCanvas implements GameListener, Runnable {
    /**
     * Loop handshake value: 0 running, 1 pause requested, 2 loop blocked in wait(), 3 pause
     * requested and then resumed before the loop acted on it. start, pause, resume and the check
     * in run all change it under this object's monitor.
     */
    volatile int threadState;
    /**
     * The loop in run ends when this is false, and start creates the thread only while it is true;
     * the cheat-setup constructor sets it.
     */
    volatile boolean running;
    /**
     * 150 event records allocated once; the first eventCount are live. queueEvent fills the next
     * one and resetLevel clears them and hands them back.
     */
    public static final PacketBuffer[] eventPool;
    /**
     * 246 Units allocated once in the static block; the first entityCount are live. removeEntity
     * resets a Unit and parks it just past the live range, so no Unit is ever allocated again.
     */
    public static final Unit[] entities;
    /**
     * Six values that storeCheckpoint copies into checkpoint[23..28] and restartFromCheckpoint
     * sets to -1.
     */
    public static final int[] checkpointSlots;
    /**
     * run holds this lock around update and paint holds it around render, so a frame is never
     * drawn halfway through an update.
     */
    private Object paintLock;
    public int screenWidth;
    public int screenHeight;
    /**
     * 6 for "/text_", 2 for a language code and 5 for ".utf8" gives 13, the fixed stride of each
     * path packed into languageFiles.
     */
    private static int languageFileLength;
    /**
     * Direction flag for updatePulse: false while pulse falls, true while it rises.
     */
    private static boolean pulseReverse;
    /**
     * The timer value at startReticle, used as 100% by drawReticleGauge.
     */
    private static int reticleMaxTimer;
    /**
     * How far the reticle may move from the player on each axis; startReticle sets it and
     * endReticle clears it.
     */
    private static int reticleRange;
    /**
     * Oscillates between -65 and 65 in steps of 5 through updatePulse; the reticle and target ring
     * use it for their animation.
     */
    private static int pulse;
    public static PacketBuffer hudSprite;
    public static Unit player;
    public static boolean[] levelCompleted;
    /**
     * Results from onListReceived. It is only replaced when the list is non-empty.
     */
    public static Vector resultList;
    public static int[] mapData;
    public static PacketBuffer mapSprite;
    public static Unit projectile;
    public static boolean sequenceLocked;
    public static boolean hudHidden;
    public static boolean infiniteAmmo;
    public static boolean introShown;
    public static boolean tutorialShown;
    public static boolean helpShown;
    public static boolean creditsShown;
    public static boolean checkpointsDisabled;
    public static boolean switchState;
    public static boolean bossActive;
    public static boolean dialogPending;
    public static boolean dialogFinal;
    public static boolean dialogCutscene;
    public static boolean alarmActive;
    public static boolean dialogRepeat;
    public static boolean mapShown;
    public static boolean weaponFired;
    public static boolean resultsShown;
    public static boolean menuReturned;
    public static boolean demoMode;
    public static PacketBuffer markerSprite;
    /**
     * 29 ints written by storeCheckpoint: [0] saved marker, [1] levelId, [2] credits, [3]/[8]/[9]
     * credits, weapon and ammo type from the first store after a reset, [4]/[20] triggerState,
     * [5]/[21] eventState, [6] weapon, [7] ammoType, [10] ammo, [11] facing, [13]/[14] spawn
     * point, [15..18] camera bounds, [19] levelTime, [23..28] the slots. resetCheckpoint leaves
     * [12] untouched.
     */
    public static int[] checkpoint;
    public static Unit objectiveMarker;
    public static String commandPrefix;
    public static PacketBuffer explosionSprite;
    public static PacketBuffer smokeSprite;
    /**
     * Nine per-level counters, zeroed by resetLevel and restartFromCheckpoint. spawnEntity adds
     * one to [1] for each class 0 entity whose type is not 0.
     */
    public static int[] levelStats;
    public static String statusText;
    public static PacketBuffer fireSprite;
    /**
     * hideNotify sets it and only releasing KEY_NUM5 clears it. While it is set, paint shows a
     * fixed message instead of the game and keyPressed ignores input.
     */
    public static boolean paused = false;
    public static PacketBuffer flashSprite;
    public static PacketBuffer cutsceneSprite;
    public static PacketBuffer effectSprite;
    public static PacketBuffer radarSprite;
    public static PacketBuffer backgroundSprite;
    public static boolean levelLoaded;
    public static boolean levelStarted;
    public static boolean levelEnding;
    public static boolean levelFailed;
    public static boolean checkpointSaved;
    public static boolean resumePending;
    public static boolean reticleFresh;
    public static boolean reticleHighlight;
    public static boolean sequenceNoTarget;
    public static int scoreTotal;
    public static int scoreBest;
    public static int dialogId;
    /**
     * Spent by strike weapons in releaseReticle and saved into checkpoint[2];
     * restartFromCheckpoint restores it from checkpointCredits.
     */
    public static int credits;
    public static int checkpointCredits;
    public static int checkpointWeapon;
    public static int checkpointAmmoType;
    public static int checkpointAmmo;
    public static int triggerState;
    public static int eventState;
    public static int ammoType;
    public static int ammo;
    public static int objectiveCount;
    public static int fireCooldown;
    public static int levelTime;
    /**
     * Resume point for the dialog scan, op 134217729, which leaves it one past the last match.
     */
    public static int scanIndex;
    public static int endCountdown;
    public static int comboCount;
    /**
     * processEntities reads it directly: state 8, set by a type 7 trigger, turns off op 64
     * targeting, and in state 11 op 512 clears extraflag 4096 on friendly entities instead of
     * hitting them.
     */
    public static int gameState;
    public static int savedGameState;
    /**
     * Values set in this file: 2 after endReticle, 3 while aiming, 4 after a strike, 6 when a
     * cutscene trigger ends the level.
     */
    public static int playState;
    /**
     * Set to -1 when a strike is released and when op 33554432 finds a visible class 8 entity with
     * extraflag 2048.
     */
    public static int strikeState;
    public static int levelIndex;
    public static int levelId;
    public static int objectivesDestroyed;
    public static int checkpointSlotCount;
    public static int selectedWeapon;
    /**
     * Number of live entities; slots from this index up to 245 hold pooled, reset Units.
     */
    public static int entityCount;
    public static int eventCount;
    /**
     * Row of Unit.WEAPON_TABLE while aiming, -1 when unset. releaseReticle treats values below 12
     * as aimed shots and 12 to 14 as strikes and drops.
     */
    public static int reticleType;
    /**
     * Counts the aiming time; drawReticleGauge draws its share of reticleMaxTimer.
     */
    public static int reticleTimer;
    /**
     * World coordinates of the aiming point, kept inside reticleRange of the player and inside the
     * world by moveReticle.
     */
    public static int reticleX;
    public static int reticleY;
    public static int menuScroll;
    public static int menuOffset;
    /**
     * sequenceX, sequenceY, sequenceTarget, sequenceParam and sequenceTimer are filled together by
     * a type 7 trigger in op 524288.
     */
    public static int sequenceX;
    public static int sequenceY;
    public static int sequenceTarget;
    public static int sequenceParam;
    public static int sequenceTimer;
    public static int scoreBonus;
    public static boolean objectivesComplete;
    public static boolean flagU;
    public static boolean fireKeyUp;
    public static boolean reducedDamage;
    public static boolean noDamage;
    public static boolean playerShielded;
    public static int cursorE;
    /**
     * The level's waypoints, the first waypointCount of them in use; playerWaypoint is the one
     * nearest the player.
     */
    public static PacketBuffer[] waypoints;
    public static int waypointCount;
    public static int playerWaypoint;
    /**
     * languageCount is 0 until loadLanguages counts the names in the language file; it is 1 when
     * that file is missing or unreadable. hasLanguages needs more than one.
     */
    static int defaultLanguage;
    static int languageCount;
    /**
     * Per-frame copy of keyEvents taken by updateKeys. isKeyDown, isKeyReleased and the unlatched
     * isKeyPressed read it, so all checks within one update see the same input. Bit 1 is pressed,
     * 2 released, 4 already seen in an earlier frame.
     */
    private int[] keyStates;
    /**
     * Guards keyEvents between the key callbacks on the event thread and updateKeys and
     * releaseAllKeys on the loop thread.
     */
    private Object keyLock;
    private Player musicPlayer;
    private Thread thread;
    /**
     * Non-null only from a KEY_POUND press until a code matches or an unrelated key cancels it.
     */
    private StringBuffer cheatBuffer;
    /**
     * Three optional rows that paint draws over the game: 0 frame rate, 1 free memory, 2 total
     * memory. A null row is hidden.
     */
    private char[][] debugLines;
    /**
     * Alternating entries from addMenuItem, the wrapped lines and then int[]{target, nextPage}.
     * buildMenu turns each pair into one menu item.
     */
    private Vector pendingItems;
    /**
     * Length of the longest registered code. Once the buffer reaches it, a further digit cancels
     * the input.
     */
    private int maxCheatLength;
    /**
     * Written by keyPressed when a code matches and handled once by run, which sets it back to -1.
     */
    private int cheatIndex;
    /**
     * Time of the last frame boundary; run measures sleep time from it.
     */
    private long lastFrameTime;
    private Vector cheatCodes;
    /**
     * Live per-key bits written by onKeyEvent under keyLock; updateKeys copies them into keyStates
     * once per frame.
     */
    private int[] keyEvents;
    /**
     * Two ints per text block, its first and end line numbers, from the most recent loadText.
     * getText uses the first value of the pair.
     */
    private int[] textOffsets;
    /**
     * Incremented once per loop iteration in run.
     */
    static int frameCount;
    private PacketBuffer menuBuilder;
    public char[] titleChars;
    public boolean soundEnabled;
    /**
     * soundTypes and soundData are indexed by slot and filled by loadSound. The arrays themselves
     * must be allocated before loadSound and playSound use them.
     */
    public String[] soundTypes;
    public byte[][] soundData;
    /**
     * Eight shorts per page, indexed by pageIndex << 3: [0] position, [1] step, [4] total, [5] the
     * position before the last nextPage.
     */
    public short[] pageTable;
    public char[][] helpLines;
    public long menuStartTime;
    /**
     * Text typed by the player. deleteInputChar shortens it and isInputFull compares it against
     * maxInputLength.
     */
    public char[] inputText;
    public Object leftSoftkey;
    public boolean vibrationEnabled;
    public long menuScrollTime;
    public int pageIndex;
    public int menuPageId;
    public Object rightSoftkey;
    public boolean inputLocked;
    public char[] secondInputText;
    public int cursorPosition;
    public boolean storageLoaded;
    public int maxInputLength;
    /**
     * playSound and stopSound synchronize on it, so it must be set before either is called;
     * stopCurrentSound checks it for null.
     */
    public Object soundLock;
    public int inputPosition;
    public int lastInputKey;
    public int cursorTimer;
    /**
     * Loop count for the next playSound only; playSound puts it back to 1 after each start.
     */
    public int loopCount;
    /**
     * Font for the debug rows in paint; paint skips them while it is null.
     */
    public PacketBuffer font;
    public PacketBuffer currentMenu;
    /**
     * The sound last started by playSound and its priority; a new sound needs at least this
     * priority to interrupt a player that is still running.
     */
    public int currentSound;
    public int currentSoundPriority;
    /**
     * Receives RequestQueue callbacks; the constructor sets it to a PacketBuffer.
     */
    GameListener listener;
    RequestQueue requestQueue;
    /**
     * canSelectLanguage allows language selection only when this is null or "IPC".
     */
    String purchaseMode;
    String languageNames;
    /**
     * The selected language; -1 means none and loadCurrentText then uses language 0.
     */
    int languageIndex;
    String languageFiles;
    char[] playerName;
    char[] messageText;
    boolean purchaseDone;
    boolean requestFailed;
    int messageParam;
    /**
     * The request in flight, or -1. queuedRequest holds at most one waiting request, also -1 when
     * empty.
     */
    int activeRequest;
    int queuedRequest;
    /**
     * The result that onResult stores before it shows the result page.
     */
    PacketBuffer requestResult;

    static {
        resultList = null;
        // 6 + 2 + 5 = 13.
        languageFileLength = "/text_".length() + 2 + ".utf8".length();
        languageCount = 0;
        defaultLanguage = 0;
        entities = new Unit[246];
        eventPool = new PacketBuffer[150];
        // One loop fills both pools: Units for all 246 slots and event records only for the first
        // 150.
        for (int k = 0; k < 246; k++) {
            entities[k] = new Unit();
            if (k < 150) {
                eventPool[k] = new PacketBuffer();
            }
        }
        levelLoaded = false;
        scanIndex = -1;
        levelStarted = false;
        mapSprite = null;
        radarSprite = null;
        levelEnding = false;
        endCountdown = 0;
        effectSprite = null;
        hudSprite = null;
        mapData = null;
        comboCount = 0;
        gameState = 0;
        savedGameState = 0;
        playState = 0;
        strikeState = 0;
        levelIndex = -1;
        levelId = -1;
        levelFailed = false;
        checkpointSaved = false;
        resumePending = false;
        player = null;
        objectivesDestroyed = 0;
        checkpointSlotCount = 0;
        selectedWeapon = -1;
        entityCount = 0;
        eventCount = 0;
        reticleType = -1;
        reticleTimer = 0;
        reticleMaxTimer = 0;
        reticleRange = 0;
        reticleX = 0;
        reticleY = 0;
        pulse = 0;
        pulseReverse = false;
        reticleFresh = true;
        reticleHighlight = false;
        menuScroll = 0;
        menuOffset = 0;
        sequenceX = 0;
        sequenceY = 0;
        sequenceTarget = 0;
        sequenceParam = 0;
        sequenceNoTarget = true;
        sequenceLocked = false;
        sequenceTimer = 0;
        commandPrefix = "#";
        hudHidden = false;
        infiniteAmmo = false;
        introShown = false;
        tutorialShown = false;
        helpShown = false;
        creditsShown = false;
        checkpointsDisabled = false;
        switchState = true;
        scoreBonus = 0;
        scoreTotal = 0;
        scoreBest = 0;
        bossActive = false;
        dialogPending = false;
        dialogFinal = false;
        dialogCutscene = false;
        alarmActive = false;
        markerSprite = null;
        explosionSprite = null;
        smokeSprite = null;
        fireSprite = null;
        flashSprite = null;
        cutsceneSprite = null;
        dialogId = 0;
        dialogRepeat = false;
        credits = 0;
        checkpointCredits = 0;
        checkpointWeapon = -1;
        checkpointAmmoType = -1;
        checkpointAmmo = -1;
        mapShown = false;
        triggerState = -1;
        eventState = -1;
        ammoType = -1;
        ammo = 0;
        backgroundSprite = null;
        statusText = "";
        projectile = null;
        objectiveMarker = null;
        objectiveCount = 0;
        fireCooldown = 0;
        weaponFired = false;
        resultsShown = false;
        // checkpoint, checkpointSlots, levelStats and levelCompleted have fixed sizes that other
        // methods loop over as literals: 29, 6, 9 and 12.
        checkpoint = new int[29];
        checkpointSlots = new int[6];
        levelTime = 0;
        levelStats = new int[9];
        levelCompleted = new boolean[12];
        menuReturned = false;
        demoMode = false;
    }

    public final void onListFailed(int requestId) {
        setMenuPage(38);
    }

    public final void onTimeout(int requestId) {
        setMenuPage(60);
    }

    public final void onUnavailable(int requestId) {
        setMenuPage(32);
    }

    public final void onRejected(int requestId) {
        setMenuPage(33);
    }

    public final void onValueSent(int requestId, int code) {
        setMenuPage(31);
    }

    /**
     * Code -40 shows page 24 and leaves requestFailed alone. Any other code shows page 28 and sets
     * requestFailed, which onMessageWithName clears again.
     */
    public final void onFailure(int requestId, int code) {
        if (code != -40) {
            setMenuPage(28);
            requestFailed = true;
            return;
        }
        setMenuPage(24);
    }

    /**
     * fire false only ends aiming. fire true launches the weapon chosen by reticleType at the
     * reticle, then sets the player's firing animation, fireCooldown and weaponFired. Types below
     * 12 fire from the player, 14 drops a projectile from above the reticle, and 12 and 13 call a
     * strike over the camera area.
     */
    public static final void releaseReticle(boolean fire) {
        if (fire) {
            new StringBuffer().append("reticle unpause on execute for type: ").append(reticleType).toString();
            if (reticleType < 12) {
                // dx and dy run from the player's centre (pos + bounds[0], bounds[1]) to the
                // reticle.
                int dx = reticleX - (player.posX + player.bounds[0]);
                int dy = reticleY - (player.posY + player.bounds[1]);
                int length = ImageCache.approxDistance(dx, dy);
                // Weapon 6 adds player flag 4 and weapon 8 adds flag 8; other weapons add neither.
                if (reticleType != 6) {
                    if (reticleType == 8) {
                        player.addFlags(8);
                    }
                } else {
                    player.addFlags(4);
                }
                // A reticle exactly on the player's centre gives length 0; forcing 1 avoids a
                // division by zero.
                if (length == 0) {
                    length = 1;
                }
                // The direction is scaled to the projectile speed STAT_TABLE[8][w][4]. Longs keep
                // speed * dx from overflowing. Example: speed 1024, dx 300, dy 400 and a length of
                // 500 give a velocity of (614, 819).
                long velocityX = (long) Unit.STAT_TABLE[8][Unit.WEAPON_TABLE[reticleType][0]][4] * dx / length;
                long velocityY = (long) Unit.STAT_TABLE[8][Unit.WEAPON_TABLE[reticleType][0]][4] * dy / length;
                // Facing allows diagonals here. It is stored in stats[10], used for the launch and
                // copied into stats[9]; stats[37] is set to 15.
                player.stats[10] = direction((int) velocityX, (int) velocityY, false);
                projectile = player.launchProjectile(player.posX + player.bounds[0], player.posY + player.bounds[1], (int) velocityX,
                        (int) velocityY, length, Unit.WEAPON_TABLE[reticleType][0], player.stats[10]);
                if (!infiniteAmmo) {
                    ammo--;
                }
                player.stats[9] = player.stats[10];
                player.stats[37] = 15;
                // endReticle leaves reticleType set, which the common code below still reads for
                // the cooldown.
                endReticle();
            } else {
                if (reticleType == 14) {
                    // The drop starts Layout.playerRange above the reticle and falls straight
                    // down. Its speed is speed * drop / length, which is the full speed when
                    // approxDistance(0, drop) returns drop.
                    int drop = Layout.playerRange;
                    int length = ImageCache.approxDistance(0, drop);
                    if (length == 0) {
                        length = 1;
                    }
                    int velocityX = 0 / length;
                    int velocityY = Unit.STAT_TABLE[8][Unit.WEAPON_TABLE[reticleType][0]][4] * drop / length;
                    projectile = player.launchProjectile(reticleX, reticleY - Layout.playerRange, velocityX, velocityY, length,
                            Unit.WEAPON_TABLE[reticleType][0], 3);
                    // The code treats the last live slot as the projectile just launched and tags
                    // it with extraflag 2048.
                    entities[entityCount - 1].addExtraFlags(2048);
                } else if (reticleType != 13) {
                    if (reticleType == 12) {
                        launchStrike(8, 3);
                    }
                } else {
                    launchStrike(7, 3);
                }
                // Strikes turn the player toward the reticle, charge WEAPON_TABLE[type][11]
                // credits and tag every obstacle with op 1024. They then leave aiming by setting
                // playState 4 directly instead of calling endReticle.
                player.stats[9] = player.stats[10] = Unit.compareDirection(reticleX - player.posX, reticleY - player.posY);
                credits -= Unit.WEAPON_TABLE[reticleType][11];
                processEntities(1024, -1, null, null);
                playState = 4;
                strikeState = -1;
            }
            player.setAnimation(6);
            fireCooldown = Unit.WEAPON_TABLE[reticleType][10];
            weaponFired = true;
            return;
        }
        endReticle();
    }

    // Runs the operation selected by op over the live entities, starting at index.
    public static final Unit processEntities(int op, int index, Unit subject, Graphics graphics) {
        // While gameState is 8, op 64 returns null at once. For every op, the loop walks entities
        // up to entityCount. Most cases update the entity and go on, and a few return a match
        // early. next only matters for op 256; every other case copies nearest into it. The result
        // is found, which ops 64 and 256 set, or an entity that a case returns directly.
        if (gameState != 8 || op != 64) {
            Unit found = null;
            int targetId;
            // Ops 4096 and 8192 take index as an entity id and scan from slot 0. Every other op
            // starts at index, or at 0 when index is -1. For example, processEntities(4096, 17,
            // null, null) enables each entity whose id is 17, and op 134217729 called with
            // scanIndex continues a dialog search where the last one stopped.
            if (op != 4096 && op != 8192) {
                targetId = -1;
            } else {
                targetId = index;
            }
            if (targetId != -1 || index == -1) {
                index = 0;
            }
            int nearest = 0;
            int bestScore = 0;
            while (index < entityCount) {
                Unit entity = entities[index];
                int next;
                // break scan leaves the outer switch from inside nested switches. Paths that use
                // it skip what follows a nested switch, such as the visible = true at the end of
                // op 8 or the trigger clean-up at the end of op 524288.
                scan: switch (op) {
                    case -2147483648:
                        {
                            new StringBuffer().append(index).append("). ").append("NO-DEBUG-STRING").toString();
                            next = nearest;
                            break;
                        }
                    // Called by removeEntity: each slot from index on copies the next one, so
                    // entities A, B, C, D with index 1 become A, C, D, D. removeEntity then puts B
                    // into the last slot and shrinks the count, giving A, C, D with B parked in
                    // the pool.
                    case 1:
                        if (index < entityCount - 1) {
                            next = nearest;
                            entities[index] = entities[index + 1];
                            break;
                        }
                        next = nearest;
                        break;
                    // Removes entities that carry flag Integer.MIN_VALUE and are not friendly;
                    // friendly ones with that flag stay in the list.
                    case 2:
                        if (entity.hasFlag(Integer.MIN_VALUE)) {
                            if (!entity.friendly) {
                                // The next entity shifts into this slot, so it is looked at next.
                                removeEntity(index--);
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 4:
                        {
                            // keeps the list sorted by layer and depth for drawing
                            int y = entity.posY;
                            // The entity moves toward the front while the one before it is on a
                            // higher layer, or on the same layer with a larger depth sum built
                            // from posY, offsetY and, for flag 2048, a further offsetY term. It
                            // stops at a lower layer or at a same-layer entity that is not deeper,
                            // so equal depths keep their order.
                            int layer = entity.layer;
                            int ownOffset;
                            if (!entity.isCentred()) {
                                ownOffset = entity.offsetY;
                            } else {
                                ownOffset = 0;
                            }
                            int raised;
                            if (entity.hasFlag(2048)) {
                                raised = entity.offsetY;
                            } else {
                                raised = 0;
                            }
                            int slot = index;
                            int depth = ownOffset + raised;
                            // Slots below index are already ordered, so one call of op 4 from
                            // index 0 is a complete insertion sort. Lower layers end up first,
                            // which suits op 536870912, since it draws in list order.
                            while (slot >= 1) {
                                int previous = slot - 1;
                                if (entities[previous].layer <= layer) {
                                    if (entities[previous].layer != layer) {
                                        next = nearest;
                                        break scan;
                                    }
                                    int previousY = entities[previous].posY;
                                    int previousOffset;
                                    if (!entities[previous].isCentred()) {
                                        previousOffset = entities[previous].offsetY;
                                    } else {
                                        previousOffset = 0;
                                    }
                                    int previousDepth = previousY + previousOffset;
                                    int previousRaise;
                                    if (entities[previous].hasFlag(2048)) {
                                        previousRaise = entities[previous].offsetY << 1;
                                    } else {
                                        previousRaise = 0;
                                    }
                                    if (previousDepth + previousRaise <= y + depth) {
                                        next = nearest;
                                        break scan;
                                    }
                                }
                                Unit swap = entities[slot];
                                entities[slot] = entities[previous];
                                slot--;
                                entities[previous] = swap;
                            }
                            next = nearest;
                            break;
                        }
                    // Visibility against the view rectangle Layout.viewX, viewY, viewWidth and
                    // viewHeight, worked out per class. Entities with flag 1073741824, class 7
                    // type 12 and class 8 fall through to visible = true. Disabled entities and
                    // classes without a case keep their previous value.
                    case 8:
                        if (!entity.hasFlag(1073741824)) {
                            if (!entity.enabled) {
                                next = nearest;
                                break;
                            }
                            switch (entity.entityClass) {
                                case 0:
                                    {
                                        // Visible when the sprite overlaps the view. Off view it
                                        // still counts as visible when stats[15] is 11 or type is
                                        // 2, unless extraflag 16384 is set. Extraflag 4096 makes
                                        // it invisible in every case.
                                        boolean onScreen;
                                        if (!ImageCache.rectsOverlap(PacketBuffer.toScreenX(entity.posX - entity.offsetX),
                                                PacketBuffer.toScreenY(entity.posY - entity.offsetY),
                                                entity.body.getWidth(), entity.body.getHeight(), Layout.viewX,
                                                Layout.viewY, Layout.viewWidth, Layout.viewHeight)
                                                && (entity.stats[15] != 11 && entity.type != 2 || entity.hasExtraFlag(16384))
                                                || entity.hasExtraFlag(4096)) {
                                            onScreen = false;
                                        } else {
                                            onScreen = true;
                                        }
                                        next = nearest;
                                        entity.visible = onScreen;
                                        break scan;
                                    }
                                case 2:
                                    entity.visible = ImageCache.rectsOverlap(PacketBuffer.toScreenX(entity.posX - entity.offsetX),
                                            PacketBuffer.toScreenY(entity.posY - entity.offsetY), entity.body.getWidth(),
                                            entity.body.getHeight(), Layout.viewX, Layout.viewY, Layout.viewWidth,
                                            Layout.viewHeight);
                                    next = nearest;
                                    break scan;
                                // Class 4 uses posX and posY as the top-left corner and bounds[2]
                                // and bounds[3] as the size, without sprite offsets.
                                case 4:
                                    next = nearest;
                                    entity.visible = ImageCache.rectsOverlap(PacketBuffer.toScreenX(entity.posX),
                                            PacketBuffer.toScreenY(entity.posY), entity.bounds[2], entity.bounds[3],
                                            Layout.viewX, Layout.viewY, Layout.viewWidth, Layout.viewHeight);
                                    break scan;
                                case 6:
                                    // Types 3, 7, 8, 9 and 10 test a box of twice bounds[2] by
                                    // twice bounds[3] centred on their position. Other types test
                                    // the sprite box at their position, with size 0 when they have
                                    // no body.
                                    if (entity.type != 8 && entity.type != 7 && entity.type != 3 && entity.type != 9
                                            && entity.type != 10) {
                                        int screenX = PacketBuffer.toScreenX(entity.posX);
                                        int screenY = PacketBuffer.toScreenY(entity.posY);
                                        int spriteWidth;
                                        if (entity.body != null) {
                                            spriteWidth = entity.body.getWidth();
                                        } else {
                                            spriteWidth = 0;
                                        }
                                        int spriteHeight;
                                        if (entity.body == null) {
                                            spriteHeight = 0;
                                        } else {
                                            spriteHeight = entity.body.getHeight();
                                        }
                                        entity.visible = ImageCache.rectsOverlap(screenX, screenY, spriteWidth, spriteHeight,
                                                Layout.viewX, Layout.viewY, Layout.viewWidth, Layout.viewHeight);
                                        next = nearest;
                                        break scan;
                                    }
                                    next = nearest;
                                    entity.visible = ImageCache.rectsOverlap(PacketBuffer.toScreenX(entity.posX) - entity.bounds[2],
                                            PacketBuffer.toScreenY(entity.posY) - entity.bounds[3], entity.bounds[2] << 1,
                                            entity.bounds[3] << 1, Layout.viewX, Layout.viewY, Layout.viewWidth,
                                            Layout.viewHeight);
                                    break scan;
                                case 7:
                                    if (entity.type != 12) {
                                        entity.visible = ImageCache.rectsOverlap(
                                                PacketBuffer.toScreenX(entity.posX - entity.offsetX),
                                                PacketBuffer.toScreenY(entity.posY - entity.offsetY),
                                                entity.body.getWidth(), entity.body.getHeight(), Layout.viewX,
                                                Layout.viewY, Layout.viewWidth, Layout.viewHeight);
                                        next = nearest;
                                        break scan;
                                    }
                                    break;
                                case 8:
                                    break;
                                default:
                                    next = nearest;
                                    break scan;
                            }
                        }
                        next = nearest;
                        entity.visible = true;
                        break;
                    case 16:
                        // Hit test for projectile subjects (class 8, except types 6 and 3). The
                        // segment from the subject's position to position plus velocity (stats[4],
                        // stats[5]) is tested against each targetable or destructible entity other
                        // than its own target and that target's link. Entities on the same side as
                        // the target are skipped. Any hit ends the scan with null.
                        if ((entity.isTargetable() || entity.isDestructible()) && subject.entityClass == 8
                                && subject.type != 6 && subject.type != 3 && entity != subject.target
                                && entity != subject.target.link) {
                            if (subject.target != null && subject.target.friendly == entity.friendly) {
                                next = nearest;
                                break;
                            }
                            int[] hitPoint = entity.intersectSegment(subject.posX, subject.posY, subject.posX + subject.stats[4],
                                    subject.posY + subject.stats[5], true);
                            if (hitPoint != null) {
                                // A hit on a class 0 entity adds extraflag 1048576 to the
                                // projectile; types 0, 1, 2, 5 and 11 also get 4194304.
                                if (entity.entityClass == 0) {
                                    if (subject.type == 0 || subject.type == 2 || subject.type == 5 || subject.type == 1
                                            || subject.type == 11) {
                                        subject.addExtraFlags(4194304);
                                    }
                                    subject.addExtraFlags(1048576);
                                }
                                // Against entities with flag 22592, every projectile except types
                                // 5 and 2 dies without doing damage, and its velocity is cut to
                                // end at the hit point. For example, a hit at x 1200 from posX
                                // 1000 leaves stats[4] at 200.
                                if (entity.hasFlag(22592) && subject.type != 5 && subject.type != 2) {
                                    subject.startDying(-1);
                                    subject.stats[4] = hitPoint[0] - subject.posX;
                                    subject.stats[5] = hitPoint[1] - subject.posY;
                                    return null;
                                }
                                // push stays {0, 0} for entities with flag 768, so they are
                                // damaged but not shoved.
                                int[] push = new int[2];
                                if (!entity.hasFlag(768)) {
                                    push = knockback(subject);
                                }
                                entity.takeHit(subject.type, false, push[0], push[1]);
                                // Types 5 and 2 keep flying after dealing damage; the others stop
                                // at the hit point.
                                if (subject.type != 5 && subject.type != 2) {
                                    subject.startDying(-1);
                                    subject.stats[4] = hitPoint[0] - subject.posX;
                                    subject.stats[5] = hitPoint[1] - subject.posY;
                                    return null;
                                }
                                return null;
                            }
                        }
                        // Obstacles: projectiles of types 3 and 5 pass through them. Only
                        // obstacles with extraflag 8192 carry wall segments, so any other obstacle
                        // leaves segment at -1 and nothing happens.
                        if (entity.isObstacle()) {
                            if (subject.entityClass == 8) {
                                if (subject.type == 3) {
                                    next = nearest;
                                    break;
                                }
                                if (subject.type == 5) {
                                    next = nearest;
                                    break;
                                }
                            }
                            int segment;
                            search: {
                                // With flag 8192, stats holds wall segments from index 4 on, four
                                // ints each (x1, y1, x2, y2), tested last to first. A stats array
                                // of 12 ints holds two segments, at 4 and at 8.
                                if (entity.hasExtraFlag(8192)) {
                                    for (segment = (entity.stats.length - 4 >> 2) - 1; segment >= 0; segment--) {
                                        int base = 4 + (segment << 2);
                                        int x1 = entity.stats[base];
                                        int y1 = entity.stats[base + 1];
                                        int x2 = entity.stats[base + 2];
                                        int y2 = entity.stats[base + 3];
                                        if (subject.entityClass == 8
                                                ? ImageCache.segmentIntersect(x1, y1, x2, y2, subject.posX, subject.posY,
                                                subject.posX + subject.stats[4], subject.posY + subject.stats[5]) != null
                                                : subject.intersectSegment(x1, y1, x2, y2, false) != null) {
                                            break search;
                                        }
                                    }
                                }
                                // Reached only when no segment matched; a match leaves through
                                // break search with segment still holding its index.
                                segment = -1;
                            }
                            if (segment >= 0) {
                                int base = 4 + (segment << 2);
                                int x1 = entity.stats[base];
                                int y1 = entity.stats[base + 1];
                                int x2 = entity.stats[base + 2];
                                int y2 = entity.stats[base + 3];
                                // Non-projectiles are pushed out of the wall. A horizontal wall
                                // (y1 == y2) moves them on Y by the sign of stats[5], or on X when
                                // stats[5] is 0. A vertical wall (x1 == x2) moves them on X, or on
                                // Y when stats[4] is 0. A wall sloped on both axes leaves the
                                // subject where it is.
                                if (subject.entityClass != 8) {
                                    subject.intersectSegment(x1, y1, x2, y2, false);
                                    if (x2 - x1 != 0) {
                                        if (y2 - y1 == 0) {
                                            if (subject.stats[5] != 0) {
                                                if (subject.stats[5] > 0) {
                                                    next = nearest;
                                                    // Moving down puts the bottom edge, posY + bounds[1]
                                                    // + bounds[3], on the wall: posY 1000, bounds[1] 0,
                                                    // bounds[3] 256 and y2 1200 give posY 1000 - 56 =
                                                    // 944.
                                                    subject.posY -= subject.posY + subject.bounds[1] + subject.bounds[3] - y2;
                                                    break;
                                                }
                                                subject.posY += y2 - (subject.posY + subject.bounds[1] - subject.bounds[3]);
                                                next = nearest;
                                                break;
                                            }
                                            if (subject.stats[4] <= 0) {
                                                next = nearest;
                                                subject.posX += x2 - (subject.posX + subject.bounds[0] - subject.bounds[2]);
                                                break;
                                            }
                                            subject.posX -= subject.posX + subject.bounds[0] + subject.bounds[2] - x1;
                                            next = nearest;
                                            break;
                                        }
                                        next = nearest;
                                        break;
                                    }
                                    if (subject.stats[4] == 0) {
                                        if (subject.stats[5] <= 0) {
                                            next = nearest;
                                            subject.posY -= subject.posY + subject.bounds[1] - subject.bounds[3] - y2;
                                            break;
                                        }
                                        next = nearest;
                                        subject.posY += y1 - (subject.posY + subject.bounds[1]) - subject.bounds[3];
                                        break;
                                    }
                                    if (subject.stats[4] <= 0) {
                                        next = nearest;
                                        subject.posX += x2 - (subject.posX + subject.bounds[0]) + subject.bounds[2];
                                        break;
                                    }
                                    subject.posX -= subject.posX + subject.bounds[0] + subject.bounds[2] - x2;
                                    next = nearest;
                                    break;
                                }
                                // Projectiles die where their path crosses the wall, with velocity
                                // trimmed to end there. The same intersection succeeded during the
                                // search, so crossing is not null.
                                next = nearest;
                                int[] crossing = ImageCache.segmentIntersect(x1, y1, x2, y2, subject.posX, subject.posY,
                                        subject.posX + subject.stats[4], subject.posY + subject.stats[5]);
                                subject.startDying(-1);
                                subject.stats[4] = crossing[0] - subject.posX;
                                subject.stats[5] = crossing[1] - subject.posY;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 32:
                        // Separates the subject from entities it overlaps (tryInteract with reach
                        // 0). Invisible entities are skipped unless the subject is class 6 type
                        // 27, and class 4 is always skipped.
                        if (!entity.visible) {
                            if (subject.entityClass != 6) {
                                next = nearest;
                                break;
                            }
                            if (subject.type != 27) {
                                next = nearest;
                                break;
                            }
                        }
                        if (entity.entityClass != 4) {
                            if (subject.tryInteract(entity, 0, false)) {
                                int overlapX;
                                int overlapY;
                                // Each overlap is measured between the leading edges given by the
                                // signs of the subject's velocity. For example, a subject moving
                                // right with its right edge at 1100 against an entity whose left
                                // edge is at 1040 gives overlapX 60.
                                if (subject.stats[4] >= 0 && subject.stats[5] >= 0) {
                                    overlapX = subject.posX + subject.bounds[0] + subject.bounds[2]
                                            - (entity.posX + entity.bounds[0] - entity.bounds[2]);
                                    overlapY = subject.posY + subject.bounds[1] + subject.bounds[3]
                                            - (entity.posY + entity.bounds[1] - entity.bounds[3]);
                                } else if (subject.stats[4] >= 0 && subject.stats[5] <= 0) {
                                    overlapX = subject.posX + subject.bounds[0] + subject.bounds[2]
                                            - (entity.posX + entity.bounds[0] - entity.bounds[2]);
                                    overlapY = subject.posY + subject.bounds[1] - subject.bounds[3]
                                            - (entity.posY + entity.bounds[1] + entity.bounds[3]);
                                } else if (subject.stats[4] <= 0 && subject.stats[5] >= 0) {
                                    overlapX = subject.posX + subject.bounds[0] - subject.bounds[2]
                                            - (entity.posX + entity.bounds[0] + entity.bounds[2]);
                                    overlapY = subject.posY + subject.bounds[1] + subject.bounds[3]
                                            - (entity.posY + entity.bounds[1] - entity.bounds[3]);
                                } else {
                                    overlapX = subject.posX + subject.bounds[0] - subject.bounds[2]
                                            - (entity.posX + entity.bounds[0] + entity.bounds[2]);
                                    overlapY = subject.posY + subject.bounds[1] - subject.bounds[3]
                                            - (entity.posY + entity.bounds[1] + entity.bounds[3]);
                                }
                                // The subject backs off only along the axis it moves faster on,
                                // and ties go to X; the other overlap is ignored.
                                if (ImageCache.abs(subject.stats[4]) < ImageCache.abs(subject.stats[5])) {
                                    subject.posY -= overlapY;
                                    next = nearest;
                                    break;
                                }
                                next = nearest;
                                subject.posX -= overlapX;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 64:
                        // Auto-targeting. Among targetable entities on the other side (friendly
                        // differs), where neither entity has extraflag 16384, it picks the highest
                        // score inside maxRange. The winner gets extraflag 1 and becomes
                        // subject.target, and the previous target loses the flag. bestScore starts
                        // at 0, so only a positive score can win.
                        if (entity.isTargetable()) {
                            if (subject.friendly != entity.friendly) {
                                if (!entity.hasExtraFlag(16384)) {
                                    if (!subject.hasExtraFlag(16384)) {
                                        int originX;
                                        if (subject.friendly) {
                                            originX = entity.posX;
                                        } else {
                                            originX = subject.posX;
                                        }
                                        // The camera offset is measured from the hostile party:
                                        // the entity when the subject is friendly, the subject
                                        // otherwise.
                                        int cameraDx = PacketBuffer.cameraX - originX;
                                        int originY;
                                        if (!subject.friendly) {
                                            originY = subject.posY;
                                        } else {
                                            originY = entity.posY;
                                        }
                                        int cameraDy = PacketBuffer.cameraY - originY;
                                        int cameraDistance = ImageCache.approxDistance(cameraDx, cameraDy);
                                        int dx = entity.posX - subject.posX;
                                        int dy = entity.posY - subject.posY;
                                        int targetDistance = ImageCache.approxDistance(dx, dy);
                                        int range;
                                        // range is the distance to the entity, except in one case:
                                        // when that distance is at least the camera distance, the
                                        // subject has neither flag 512 nor extraflag 2097152, and
                                        // weaponFired is false, the camera distance and vector are
                                        // used instead.
                                        if (targetDistance >= cameraDistance) {
                                            if (!subject.hasFlag(512)) {
                                                if (!subject.hasExtraFlag(2097152)) {
                                                    if (weaponFired) {
                                                        range = targetDistance;
                                                    } else {
                                                        dy = cameraDy;
                                                        dx = cameraDx;
                                                        range = cameraDistance;
                                                    }
                                                } else {
                                                    range = targetDistance;
                                                }
                                            } else {
                                                range = targetDistance;
                                            }
                                        } else {
                                            range = targetDistance;
                                        }
                                        int padY = 0;
                                        int padX = 0;
                                        aim: {
                                            // Non-friendly subjects with stats[14] mode 2 or 3
                                            // only reach entities whose half-size covers the
                                            // offset on both axes, widened in mode 3 by the
                                            // entity's stats[31]. Otherwise range becomes -1 and
                                            // the later range > 0 check rejects the entity. Other
                                            // modes skip this test.
                                            if (!subject.friendly) {
                                                switch (subject.stats[14]) {
                                                    case 2:
                                                        break;
                                                    case 3:
                                                        padX = 0 + entity.stats[31];
                                                        padY = 0 + entity.stats[31];
                                                        break;
                                                    default:
                                                        break aim;
                                                }
                                                int reachX = padX + entity.bounds[2];
                                                int reachY = padY + entity.bounds[3];
                                                if (reachX < ImageCache.abs(dx) || reachY < ImageCache.abs(dy)) {
                                                    range = -1;
                                                }
                                            }
                                        }
                                        // score = sight - range +
                                        // WEAPON_TABLE[entity.stats[15]][6]. A non-friendly
                                        // subject with weapon 11 uses sniperRange as its sight.
                                        // Example: sight 100, range 40 and bonus 10 give 70;
                                        // facing the entity adds 70 >> 2 = 17 for 87, and boxes
                                        // clear on both axes then halve that to 43.
                                        int score;
                                        if (subject.stats[15] != 11) {
                                            int sight;
                                            if (!subject.friendly) {
                                                sight = Layout.enemyRange;
                                            } else {
                                                sight = Layout.playerRange;
                                            }
                                            score = sight - range + Unit.WEAPON_TABLE[entity.stats[15]][6];
                                        } else {
                                            int sight;
                                            if (subject.friendly) {
                                                sight = Layout.playerRange;
                                            } else {
                                                sight = Layout.sniperRange;
                                            }
                                            score = sight - range + Unit.WEAPON_TABLE[entity.stats[15]][6];
                                        }
                                        int facing = direction(dx, dy, true);
                                        if (facing == subject.stats[9]) {
                                            score += score >> 2;
                                        }
                                        // True when the boxes are apart on both X and Y, so the
                                        // entity lies off the subject's row and column.
                                        if ((subject.posX + subject.bounds[0] + subject.bounds[2]
                                                <= entity.posX + entity.bounds[0] - entity.bounds[2]
                                                || subject.posX + subject.bounds[0] - subject.bounds[2]
                                                >= entity.posX + entity.bounds[0] + entity.bounds[2])
                                                && (subject.posY + subject.bounds[1] - subject.bounds[3]
                                                >= entity.posY + entity.bounds[1] + entity.bounds[3]
                                                || subject.posY + subject.bounds[1] + subject.bounds[3]
                                                <= entity.posY + entity.bounds[1] - entity.bounds[3])) {
                                            score >>= 1;
                                        }
                                        // Subjects with flag 512 or extraflag 2097152 aim in a
                                        // limited way. A friendly one rejects entities it is not
                                        // facing. One with extraflag 2097152 rejects them by its
                                        // link's type: type 0 rejects dy < 0 and type 1 rejects dy
                                        // > 0. Otherwise the subject turns toward each accepted
                                        // candidate as the scan goes.
                                        if (subject.hasFlag(512) || subject.hasExtraFlag(2097152)) {
                                            if (subject.friendly && facing != subject.stats[9]
                                                    || subject.hasExtraFlag(2097152) && (subject.link.type == 0 && dy < 0
                                                    || subject.link.type == 1 && dy > 0)) {
                                                score = -1;
                                            } else {
                                                subject.stats[9] = Unit.compareDirection(dx, dy);
                                            }
                                        }
                                        // range > 0 rejects range -1 and zero distance. maxRange
                                        // is Layout.targetRange, or Layout.sniperRange for weapon
                                        // 11.
                                        if (range > 0) {
                                            int maxRange;
                                            if (subject.stats[15] != 11) {
                                                maxRange = Layout.targetRange;
                                            } else {
                                                maxRange = Layout.sniperRange;
                                            }
                                            if (range < maxRange && score > bestScore) {
                                                if (subject.target != null) {
                                                    subject.target.removeExtraFlags(1);
                                                }
                                                found = entity;
                                                bestScore = score;
                                                entity.addExtraFlags(1);
                                                next = nearest;
                                                subject.target = entity;
                                                break;
                                            }
                                            next = nearest;
                                            break;
                                        }
                                        next = nearest;
                                        break;
                                    }
                                    next = nearest;
                                    break;
                                }
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 128:
                        // Returns the first targetable entity without extraflag 16384 that the
                        // subject reaches with reach 3, or null after the whole list.
                        if (entity.isTargetable()) {
                            if (!entity.hasExtraFlag(16384)) {
                                if (!subject.tryInteract(entity, 3, false)) {
                                    next = nearest;
                                    break;
                                }
                                return entity;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 256:
                        // Looks for the closest visible class 2 entity, or class 6 type 1 or 5,
                        // that has no target yet, measured centre to centre. nearest holds the
                        // best distance so far, and 0 means nothing chosen yet. Invisible entities
                        // count when the subject has extraflag 16384.
                        if (!entity.visible && !subject.hasExtraFlag(16384)) {
                            next = nearest;
                            break;
                        }
                        if (entity.entityClass == 6 && (entity.type == 1 || entity.type == 5) || entity.entityClass == 2) {
                            if (entity.target == null) {
                                next = ImageCache.approxDistance(entity.posX + entity.bounds[0] - (subject.posX + subject.bounds[0]),
                                        entity.posY + entity.bounds[1] - (subject.posY + subject.bounds[1]));
                                if (next >= nearest && nearest != 0) {
                                    next = nearest;
                                    break;
                                }
                                found = entity;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 512:
                        // Damage within reach taken from STAT_TABLE: column 9 of the projectile
                        // row for class 8 subjects, column 5 of the class 6 row otherwise.
                        // Entities with extraflag 16777216 are only hit by class 8 type 10. Class
                        // 6 subjects hit with fromHazard set.
                        if (entity.isTargetable() && !entity.hasExtraFlag(16384) || entity.isObstacle()
                                || entity.entityClass == 2 || gameState == 11 && entity.friendly
                                || entity.isDestructible()) {
                            int reach;
                            if (subject.entityClass == 8) {
                                reach = Unit.STAT_TABLE[8][subject.type][9];
                            } else {
                                reach = Unit.STAT_TABLE[6][subject.type][5];
                            }
                            if (subject.tryInteract(entity, reach, true)) {
                                if (entity.hasExtraFlag(16777216)) {
                                    if (subject.entityClass != 8) {
                                        next = nearest;
                                        break;
                                    }
                                    if (subject.type != 10) {
                                        next = nearest;
                                        break;
                                    }
                                }
                                if (gameState == 11 && entity.friendly) {
                                    next = nearest;
                                    entity.removeExtraFlags(4096);
                                    break;
                                }
                                int[] push = knockback(subject);
                                boolean fromHazard;
                                if (subject.entityClass != 6) {
                                    fromHazard = false;
                                } else {
                                    fromHazard = true;
                                }
                                next = nearest;
                                entity.takeHit(subject.type, true, fromHazard, push[0], push[1]);
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 1024:
                        // Tags every obstacle with extraflag 2048. Op 2048 then finishes every
                        // visible entity carrying that tag.
                        if (entity.isObstacle()) {
                            next = nearest;
                            entity.addExtraFlags(2048);
                            break;
                        }
                        next = nearest;
                        break;
                    case 2048:
                        if (entity.visible) {
                            if (entity.hasExtraFlag(2048)) {
                                entity.finishDying();
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 4096:
                        // Enables each entity with the given id. A class 7 type 12 entity also
                        // starts dying with timer 75, becomes objectiveMarker and is counted in
                        // objectiveCount. A class 6 type 27 entity starts moving with velocity
                        // 3072 and flag 1 the first time; if flag 1 is already set, it is halted.
                        if (entity.id == targetId) {
                            entity.enabled = true;
                            if (entity.entityClass == 7 && entity.type == 12) {
                                entity.startDying(75);
                                GameView.objectiveMarker = entity;
                                objectiveCount++;
                                next = nearest;
                                break;
                            }
                            if (entity.entityClass == 6) {
                                if (entity.type == 27) {
                                    if (!entity.hasFlag(1)) {
                                        entity.addFlags(1);
                                        entity.stats[4] = 3072;
                                        entity.stats[5] = 0;
                                        next = nearest;
                                        break;
                                    }
                                    entity.halt();
                                    next = nearest;
                                    break;
                                }
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 8192:
                        // Disables each entity with the given id, except class 6 type 27, which is
                        // halted and stays enabled.
                        if (entity.id == targetId) {
                            if (entity.entityClass == 6 && entity.type == 27) {
                                next = nearest;
                                entity.halt();
                                break;
                            }
                            next = nearest;
                            entity.enabled = false;
                            break;
                        }
                        next = nearest;
                        break;
                    case 16384:
                        // Blast rings around the subject, tested smallest first. Visible class 4
                        // entities with extraflag 2048 start dying with timer -1 within reach 20,
                        // 30 within 48 and 60 within 88, and farther ones are untouched. Every
                        // targetable entity within 20 then takes a hit with knockback.
                        if (entity.visible && entity.entityClass == 4 && entity.hasExtraFlag(2048)) {
                            if (!subject.tryInteract(entity, 20, true)) {
                                if (!subject.tryInteract(entity, 48, true)) {
                                    if (subject.tryInteract(entity, 88, true)) {
                                        entity.startDying(60);
                                    }
                                } else {
                                    entity.startDying(30);
                                }
                            } else {
                                entity.startDying(-1);
                            }
                        }
                        if (entity.isTargetable()) {
                            if (subject.tryInteract(entity, 20, true)) {
                                int[] push = knockback(subject);
                                entity.takeHit(subject.type, false, push[0], push[1]);
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 32768:
                        // While PacketBuffer.pauseTimer > 0, only entities with extraflag 65536
                        // qualify. With no pause, the entity at the start index is returned at
                        // once, and null comes back only for an empty range.
                        if (PacketBuffer.pauseTimer > 0 && !entity.hasExtraFlag(65536)) {
                            next = nearest;
                            break;
                        }
                        return entity;
                    case 65536:
                        // Ops 65536 and 131072 enable or disable all class 6 entities of types 9
                        // and 10.
                        if (entity.entityClass == 6) {
                            if (entity.type != 9 && entity.type != 10) {
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            entity.enabled = true;
                            break;
                        }
                        next = nearest;
                        break;
                    case 131072:
                        if (entity.entityClass == 6) {
                            if (entity.type != 9 && entity.type != 10) {
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            entity.enabled = false;
                            break;
                        }
                        next = nearest;
                        break;
                    case 262144:
                        // Sets stats[38], the colour that op 536870912 uses for the target ring,
                        // on every class 0 entity.
                        if (entity.entityClass == 0) {
                            next = nearest;
                            entity.stats[38] = 8421504;
                            break;
                        }
                        next = nearest;
                        break;
                    case 524288:
                        // Fires trigger entities that carry extraflag 768, unless bit 2 of
                        // PacketBuffer.stateFlags is set. Type 3 queues dialog entity.id, type 7
                        // starts a scripted sequence, and type 8 enables or disables linked ids. A
                        // fired trigger loses 768 and starts dying, so it fires once.
                        if ((PacketBuffer.stateFlags & 2) == 0) {
                            switch (entity.type) {
                                case 3:
                                    if (entity.hasExtraFlag(768)) {
                                        dialogId = entity.id;
                                        dialogPending = true;
                                        dialogCutscene = entity.hasExtraFlag(8388608);
                                        dialogFinal = entity.hasExtraFlag(8454144);
                                        if (entity.hasExtraFlag(512)) {
                                            dialogRepeat = true;
                                        }
                                        // A negative id together with the final flag skips the
                                        // dialog: a cutscene trigger loads sprite 3 and moves to
                                        // playState 6, and any other trigger sets levelFailed.
                                        if (dialogId < 0 && dialogFinal) {
                                            dialogPending = false;
                                            dialogFinal = false;
                                            if (dialogCutscene) {
                                                GameView.cutsceneSprite = PacketBuffer.createSprite(3);
                                                playState = 6;
                                            } else {
                                                levelFailed = true;
                                            }
                                            dialogCutscene = false;
                                        }
                                        entity.removeExtraFlags(768);
                                        entity.startDying(-1);
                                        next = nearest;
                                        break scan;
                                    }
                                    next = nearest;
                                    break scan;
                                case 7:
                                    if (entity.hasExtraFlag(768)) {
                                        // gameState 8 also turns off op 64 targeting at the top of
                                        // this method. The player is frozen in mode 1 with
                                        // velocity zeroed, the scroll speed comes from the
                                        // trigger's stats[6], and sequenceNoTarget is true when
                                        // stats[1] is 0. The break below leaves the inner switch
                                        // for the shared clean-up.
                                        gameState = 8;
                                        sequenceX = entity.params[0];
                                        sequenceY = entity.params[1];
                                        sequenceTarget = entity.stats[0];
                                        boolean noTarget;
                                        if ((sequenceParam = entity.stats[1]) != 0) {
                                            noTarget = false;
                                        } else {
                                            noTarget = true;
                                        }
                                        GameView.sequenceNoTarget = noTarget;
                                        sequenceLocked = entity.hasExtraFlag(131072);
                                        sequenceTimer = 160;
                                        PacketBuffer.setScrollSpeed(entity.stats[6]);
                                        player.setMode(1);
                                        player.setAnimation(6);
                                        player.stats[4] = 0;
                                        player.stats[5] = 0;
                                        break;
                                    }
                                    next = nearest;
                                    break scan;
                                case 8:
                                    if (entity.hasExtraFlag(768)) {
                                        // Each positive id in path is enabled (op 4096) when
                                        // extraflag 524288 is set and disabled (op 8192)
                                        // otherwise. These nested calls scan from slot 0 and do
                                        // not disturb this scan's index. A type 8 trigger without
                                        // a path is neither consumed nor marked.
                                        if (entity.path != null) {
                                            for (int link = 0; link < entity.path.length; link++) {
                                                if (entity.path[link] > 0) {
                                                    int linkOp;
                                                    if (entity.hasExtraFlag(524288)) {
                                                        linkOp = 4096;
                                                    } else {
                                                        linkOp = 8192;
                                                    }
                                                    processEntities(linkOp, entity.path[link], null, null);
                                                }
                                            }
                                            // Extraflag 33554432 gives the first class 0 type 2
                                            // entity weapon 0 in stats[15] and WEAPON_TABLE[0][2]
                                            // in stats[16], matching what spawnEntity sets for a
                                            // weapon. Extraflag 67108864 flips switchState.
                                            if (entity.hasExtraFlag(33554432)) {
                                                Unit ally = processEntities(134217728, -1, null, null);
                                                ally.stats[15] = 0;
                                                ally.stats[16] = Unit.WEAPON_TABLE[0][2];
                                            }
                                            if (entity.hasExtraFlag(67108864)) {
                                                boolean toggled;
                                                if (switchState) {
                                                    toggled = false;
                                                } else {
                                                    toggled = true;
                                                }
                                                switchState = toggled;
                                            }
                                            break;
                                        }
                                        next = nearest;
                                        break scan;
                                    }
                                    next = nearest;
                                    break scan;
                                default:
                                    next = nearest;
                                    break scan;
                            }
                            next = nearest;
                            entity.removeExtraFlags(768);
                            entity.startDying(-1);
                            break;
                        }
                        next = nearest;
                        break;
                    case 1048576:
                        {
                            collide: {
                                // Applies to class 7 and to class 6 types 0, 1, 3, 4, 5, 7 and 8.
                                // When the boxes overlap as tested below, an entity with extraflag
                                // 4096 trades it for 512.
                                if (entity.entityClass == 6) {
                                    int type = entity.type;
                                    if (type == 1 || type == 5 || type == 0 || type == 4 || type == 3 || type == 7
                                            || type == 8) {
                                        break collide;
                                    }
                                }
                                if (entity.entityClass != 7) {
                                    next = nearest;
                                    break;
                                }
                            }
                            int touching;
                            if (entity.posX + entity.bounds[0] + entity.bounds[2] > subject.posX + subject.bounds[0]
                                    && entity.posX + entity.bounds[0] - entity.bounds[2]
                                    < subject.posX + subject.bounds[0] + subject.bounds[2]
                                    && entity.posY + entity.bounds[1] - entity.bounds[3]
                                    < subject.posY + subject.bounds[1] + subject.bounds[3]
                                    && entity.posY + entity.bounds[1] + entity.bounds[3] > subject.posY + subject.bounds[1]) {
                                touching = 1;
                            } else {
                                touching = 0;
                            }
                            if (touching != 0) {
                                if (entity.hasExtraFlag(4096)) {
                                    entity.addExtraFlags(512);
                                    next = nearest;
                                    entity.removeExtraFlags(4096);
                                    break;
                                }
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                    case 2097152:
                        // A subject overlapping any class 4 entity gets extraflag 4096.
                        if (entity.entityClass == 4) {
                            int touching;
                            if (entity.posX + entity.bounds[0] + entity.bounds[2]
                                    > subject.posX + subject.bounds[0] - subject.bounds[2]
                                    && entity.posX + entity.bounds[0] < subject.posX + subject.bounds[0] + subject.bounds[2]
                                    && entity.posY + entity.bounds[1] < subject.posY + subject.bounds[1] + subject.bounds[3]
                                    && entity.posY + entity.bounds[1] + entity.bounds[3]
                                    > subject.posY + subject.bounds[1] - subject.bounds[3]) {
                                touching = 1;
                            } else {
                                touching = 0;
                            }
                            if (touching != 0) {
                                next = nearest;
                                subject.addExtraFlags(4096);
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 4194304:
                        // Ops 4194304 and 8388608 call clearPathTiles on class 4 entities: all of
                        // them for the first, and only visible ones without flag 1073741824 or
                        // Integer.MIN_VALUE for the second.
                        if (entity.entityClass == 4) {
                            entity.clearPathTiles(true);
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 8388608:
                        if (entity.visible) {
                            if (entity.entityClass == 4) {
                                if (!entity.hasFlag(1073741824)) {
                                    if (!entity.hasFlag(Integer.MIN_VALUE)) {
                                        entity.clearPathTiles(true);
                                        next = nearest;
                                        break;
                                    }
                                    next = nearest;
                                    break;
                                }
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 16777216:
                        // Starts every class 7 type 12 entity with id 5000 dying, with timer 7 in
                        // gameState 10, 22 in playState 11 and 75 otherwise. The first one becomes
                        // objectiveMarker when none is set.
                        if (entity.entityClass == 7) {
                            if (entity.type == 12) {
                                if (entity.id == 5000) {
                                    int timer;
                                    if (gameState != 10) {
                                        if (playState != 11) {
                                            timer = 75;
                                        } else {
                                            timer = 22;
                                        }
                                    } else {
                                        timer = 7;
                                    }
                                    entity.startDying(timer);
                                    if (GameView.objectiveMarker == null) {
                                        GameView.objectiveMarker = entity;
                                        next = nearest;
                                        break;
                                    }
                                    next = nearest;
                                    break;
                                }
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 33554432:
                        if (entity.visible) {
                            if (entity.entityClass == 8) {
                                if (!entity.hasExtraFlag(2048)) {
                                    next = nearest;
                                    break;
                                }
                                strikeState = -1;
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 67108864:
                        // Hits every visible hostile entity with damage type 8 and no push: class
                        // 0 entities whose screen position lies strictly inside Layout's screen,
                        // destructible class 6 entities and all class 2 entities.
                        if (entity.visible) {
                            if (!entity.friendly) {
                                if (entity.entityClass == 0 && PacketBuffer.toScreenX(entity.posX) > 0
                                        && PacketBuffer.toScreenX(entity.posX) < Layout.screenWidth
                                        && PacketBuffer.toScreenY(entity.posY) > 0
                                        && PacketBuffer.toScreenY(entity.posY) < Layout.screenHeight
                                        || entity.entityClass == 6 && entity.isDestructible()
                                        || entity.entityClass == 2) {
                                    entity.takeHit(8, false, 0, 0);
                                    next = nearest;
                                    break;
                                }
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 134217728:
                        // Returns the first class 0 entity of type 2, or null.
                        if (entity.entityClass == 0) {
                            if (entity.type != 2) {
                                next = nearest;
                                break;
                            }
                            return entity;
                        }
                        next = nearest;
                        break;
                    case 134217729:
                        // From the start index, finds the next class 6 type 3 entity and queues
                        // its id as a plain dialog: not final, not a cutscene, not repeating, and
                        // levelFailed cleared. scanIndex is left one past it so the next call
                        // continues there. It always returns null.
                        GameView.scanIndex = index;
                        if (entity.entityClass == 6) {
                            if (entity.type != 3) {
                                next = nearest;
                                break;
                            }
                            dialogId = entity.id;
                            dialogPending = true;
                            dialogCutscene = false;
                            dialogFinal = false;
                            dialogRepeat = false;
                            levelFailed = false;
                            GameView.scanIndex++;
                            return null;
                        }
                        next = nearest;
                        break;
                    case 268435456:
                        // Finishes every visible entity, and also invisible class 6 type 27
                        // entities that have flag 1.
                        if (!entity.visible) {
                            if (entity.entityClass != 6) {
                                next = nearest;
                                break;
                            }
                            if (entity.type != 27) {
                                next = nearest;
                                break;
                            }
                            if (!entity.hasFlag(1)) {
                                next = nearest;
                                break;
                            }
                        }
                        next = nearest;
                        entity.finishDying();
                        break;
                    case 536870912:
                        // Draws visible entities in list order, so op 4 should have sorted them
                        // first. Class 4, bodiless entities, disabled entities other than type 6,
                        // class 6 and 7 entities with extraflag 4096, and anything with extraflag
                        // 2097152 are not drawn.
                        if (entity.visible) {
                            if (entity.entityClass != 4) {
                                if (entity.body != null) {
                                    if (!entity.enabled && entity.type != 6) {
                                        next = nearest;
                                        break;
                                    }
                                    if (entity.hasExtraFlag(4096)) {
                                        if (entity.entityClass == 7) {
                                            next = nearest;
                                            break;
                                        }
                                        if (entity.entityClass == 6) {
                                            next = nearest;
                                            break;
                                        }
                                    }
                                    if (!entity.hasExtraFlag(2097152)) {
                                        // Entities marked as a target (extraflag 1, set by op 64)
                                        // get a pulsing ring in their stats[38] colour. A hostile
                                        // marked entity also gets an arrow beside the player while
                                        // the player itself has extraflag 1.
                                        if (entity.hasExtraFlag(1)) {
                                            Layout.resetClip(graphics);
                                            graphics.setColor(entity.stats[38]);
                                            updatePulse();
                                            drawTargetRing(graphics, PacketBuffer.toScreenX(entity.posX + entity.bounds[0]),
                                                    PacketBuffer.toScreenY(entity.posY + entity.bounds[1]), false);
                                            if (!entity.friendly && player.hasExtraFlag(1)) {
                                                // arrow next to the player pointing at the marked enemy
                                                int dx = entity.posX - player.posX;
                                                int angle = ImageCache.atan2(player.posY - entity.posY, dx);
                                                int pointer = angle + 180;
                                                int centerX = PacketBuffer.toScreenX(player.posX + player.bounds[0]) + 1;
                                                int centerY = PacketBuffer.toScreenY(player.posY + player.bounds[1]) + 2;
                                                // The arrow base sits on an ellipse 11 wide and 6
                                                // tall around the player. The tip is 5 further out
                                                // and the two back corners 3 to the sides along the
                                                // perpendicular angles. Trig results are shifted
                                                // right by 8, so sin and cos work as fractions with
                                                // 8 fractional bits.
                                                int baseX = (11 * ImageCache.cos(pointer) >> 8) + centerX;
                                                int baseY = (6 * ImageCache.sin(pointer) >> 8) + centerY;
                                                int tipX = (5 * ImageCache.cos(pointer) >> 8) + baseX;
                                                int tipY = (5 * ImageCache.sin(pointer) >> 8) + baseY;
                                                int leftAngle = 90 - angle + 180;
                                                int leftX = (3 * ImageCache.cos(-leftAngle) >> 8) + baseX;
                                                int leftY = (3 * ImageCache.sin(-leftAngle) >> 8) + baseY;
                                                int rightAngle = 90 + angle + 180;
                                                int rightX = (3 * ImageCache.cos(rightAngle) >> 8) + baseX;
                                                int rightY = (3 * ImageCache.sin(rightAngle) >> 8) + baseY;
                                                graphics.setColor(65280);
                                                VisualEffects.fillTriangle(graphics, tipX, tipY, leftX, leftY, rightX, rightY);
                                            }
                                        }
                                        drawSprite: {
                                            // Class 6 types 1, 2, 3, 5, 7, 8 and 11 draw no
                                            // sprite. Types 9 and 10 tile their sprite over posX ±
                                            // bounds[2] and posY ± bounds[3], stepping by the
                                            // sprite size.
                                            if (entity.entityClass == 6) {
                                                int type = entity.type;
                                                if (type == 1 || type == 5 || type == 2 || type == 3 || type == 7
                                                        || type == 8 || type == 9 || type == 10 || type == 11) {
                                                    if (type != 9 && type != 10) {
                                                        break drawSprite;
                                                    }
                                                    for (int tileX = PacketBuffer.toScreenX(entity.posX - entity.bounds[2]); tileX
                                                            < PacketBuffer.toScreenX(entity.posX + entity.bounds[2]); tileX += entity.body
                                                            .getWidth()) {
                                                        for (int tileY = PacketBuffer
                                                                .toScreenY(entity.posY - entity.bounds[3]); tileY
                                                                < PacketBuffer.toScreenY(entity.posY + entity.bounds[3]); tileY += entity.body
                                                                .getHeight()) {
                                                            entity.body.draw(tileX, tileY, graphics);
                                                        }
                                                    }
                                                    break drawSprite;
                                                }
                                            }
                                            int offsetX;
                                            // Centred entities other than projectiles are drawn
                                            // shifted by their offsets.
                                            if (entity.isCentred() && entity.entityClass != 8) {
                                                offsetX = entity.offsetX;
                                            } else {
                                                offsetX = 0;
                                            }
                                            int screenX = PacketBuffer.toScreenX(entity.posX - offsetX);
                                            int offsetY;
                                            if (entity.isCentred() && entity.entityClass != 8) {
                                                offsetY = entity.offsetY;
                                            } else {
                                                offsetY = 0;
                                            }
                                            entity.body.draw(screenX, PacketBuffer.toScreenY(entity.posY - offsetY), graphics);
                                        }
                                        // The overlay is centred on the position by subtracting
                                        // half the sprite size, shifted left by 8 into world
                                        // units.
                                        if (entity.overlay != null) {
                                            entity.overlay.draw(
                                                    PacketBuffer.toScreenX(entity.posX - (entity.body.getWidth() << 8 >> 1)),
                                                    PacketBuffer.toScreenY(entity.posY - (entity.body.getHeight() << 8 >> 1)),
                                                    graphics);
                                        }
                                        Layout.resetClip(graphics);
                                        if (!entity.friendly && entity.isTargetable()
                                                && (entity.stats[29] > 0 || entity.hasExtraFlag(1) || entity.hasFlag(8192))) {
                                            // health bar above the entity
                                            int barX = PacketBuffer.toScreenX(entity.posX - 1920);
                                            // 1920 is 7.5 << 8, which centres the 15-pixel bar in
                                            // those shifted units. The bar sits the sprite's
                                            // height above posY, lowered by 1536 (6 << 8).
                                            int barY = PacketBuffer.toScreenY(entity.posY - (entity.body.getHeight() << 8) + 1536);
                                            graphics.setColor(0);
                                            graphics.fillRect(barX, barY, 15, 4);
                                            // The colour band comes from the percentage (stats[0]
                                            // << 8) / stats[1] * 100 >> 8, with separate colours
                                            // above 75, above 50, above 25 and for the rest.
                                            // Example with 30 of 40: 7680 / 40 = 192, and 192 *
                                            // 100 >> 8 = 75, the second band. The fill is stats[0]
                                            // * 15 / stats[1] clamped to 2..15, here 11 pixels.
                                            if ((entity.stats[0] << 8) / entity.stats[1] * 100 >> 8 <= 75) {
                                                if ((entity.stats[0] << 8) / entity.stats[1] * 100 >> 8 <= 50) {
                                                    if ((entity.stats[0] << 8) / entity.stats[1] * 100 >> 8 > 25) {
                                                        graphics.setColor(16776960);
                                                    } else {
                                                        graphics.setColor(16711680);
                                                    }
                                                } else {
                                                    graphics.setColor(16755200);
                                                }
                                            } else {
                                                graphics.setColor(65280);
                                            }
                                            if (entity.stats[0] > 0) {
                                                graphics.fillRect(barX, barY,
                                                        ImageCache.clamp(entity.stats[0] * 15 / entity.stats[1], 2, 15), 4);
                                            }
                                            graphics.setColor(0);
                                            graphics.drawRect(barX, barY, 15, 4);
                                        } else if (entity.friendly) {
                                            Layout.resetClip(graphics);
                                            if (!entity.hasExtraFlag(2)) {
                                                if (entity.link != null) {
                                                    switch (entity.link.entityClass) {
                                                        case 2:
                                                            if (!entity.hasExtraFlag(2097152)) {
                                                                GameView.markerSprite.setFrame(15);
                                                                GameView.markerSprite.draw(PacketBuffer.toScreenX(entity.posX),
                                                                        PacketBuffer.toScreenY(entity.posY), graphics);
                                                            }
                                                            break;
                                                        case 6:
                                                            if (entity.link.type != 9 && entity.link.type != 10) {
                                                                break;
                                                            }
                                                            GameView.markerSprite.setFrame(16);
                                                            GameView.markerSprite.draw(PacketBuffer.toScreenX(entity.posX),
                                                                    PacketBuffer.toScreenY(entity.posY), graphics);
                                                            break;
                                                        case 7:
                                                            GameView.markerSprite.setFrame(17);
                                                            GameView.markerSprite.draw(PacketBuffer.toScreenX(entity.posX),
                                                                    PacketBuffer.toScreenY(entity.posY), graphics);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            } else {
                                                GameView.markerSprite.setFrame(14);
                                                GameView.markerSprite.draw(PacketBuffer.toScreenX(entity.posX),
                                                        PacketBuffer.toScreenY(entity.posY), graphics);
                                            }
                                        }
                                        // A class 0 entity with weapon 11 and a target draws its
                                        // own sight at stats[17] and stats[18]. It borrows the
                                        // shared reticle fields and restores them, so the player's
                                        // aiming state survives. reticleHighlight keeps this
                                        // entity's flag 2 value afterward.
                                        if (entity.entityClass == 0) {
                                            if (entity.stats[15] == 11) {
                                                if (entity.target != null) {
                                                    int savedX = GameView.reticleX;
                                                    GameView.reticleX = entity.stats[17];
                                                    int savedY = GameView.reticleY;
                                                    GameView.reticleY = entity.stats[18];
                                                    int savedType = GameView.reticleType;
                                                    GameView.reticleType = 11;
                                                    reticleHighlight = entity.hasFlag(2);
                                                    drawReticle(graphics);
                                                    GameView.reticleX = savedX;
                                                    GameView.reticleY = savedY;
                                                    GameView.reticleType = savedType;
                                                    next = nearest;
                                                    break;
                                                }
                                                next = nearest;
                                                break;
                                            }
                                            next = nearest;
                                            break;
                                        }
                                        next = nearest;
                                        break;
                                    }
                                    next = nearest;
                                    break;
                                }
                                next = nearest;
                                break;
                            }
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    case 1073741824:
                        if (entity.visible) {
                            new StringBuffer().append(index).append("). ").append("NO-DEBUG-STRING").toString();
                            next = nearest;
                            break;
                        }
                        next = nearest;
                        break;
                    default:
                        next = nearest;
                        break;
                }
                // next becomes nearest for the following entity; only op 256 ever makes them
                // differ.
                index++;
                nearest = next;
            }
            return found;
        }
        return null;
    }

    /**
     * Takes the next free Unit from the pool and sets it up for the class and type from
     * Unit.STAT_TABLE. It returns false when all 246 slots are used or when the position lies
     * outside PacketBuffer's spawn rectangle, from which type 8 is exempt. A -1 for animation,
     * facing or layer keeps the class default, and states and flags are added to those the class
     * setup set. The entity lands at the end of the list, after any sorted order.
     */
    public static final boolean spawnEntity(int entityClass, int type, int id, int x, int y, int aiParam, int aiMode,
            int aiTarget, int aiDelay, int states, int flags, int animation, int facing, int layer) {
        if (entityCount < 246) {
            // The spawn rectangle includes its edges.
            if (type == 8 || x >= PacketBuffer.spawnMinX && x <= PacketBuffer.spawnMaxX && y >= PacketBuffer.spawnMinY
                    && y <= PacketBuffer.spawnMaxY) {
                Unit entity = entities[entityCount++];
                entity.friendly = false;
                entity.visible = true;
                entity.layer = 2;
                entity.offsetX = 0;
                entity.offsetY = 0;
                entity.entityClass = entityClass;
                entity.type = type;
                int cls = entity.entityClass;
                int kind = entity.type;
                int[] typeInfo = Unit.STAT_TABLE[cls][kind];
                switch (cls) {
                    // Class 0 keeps its home position in stats[7] and stats[8] and its AI settings
                    // in stats[11..14]. Value and maximum stats[0] and stats[1], which the health
                    // bar draws, come from typeInfo[3]. The weapon goes in stats[15], with
                    // stats[16] and stats[31] from its weapon row; op 64 uses stats[31] to widen
                    // reach.
                    case 0:
                        entity.stats = new int[39];
                        entity.enabled = true;
                        entity.stats[15] = typeInfo[1];
                        entity.stats[16] = Unit.WEAPON_TABLE[entity.stats[15]][2];
                        entity.stats[7] = x;
                        entity.stats[8] = y;
                        entity.stats[11] = aiParam;
                        entity.stats[14] = aiMode;
                        entity.stats[13] = aiTarget;
                        entity.stats[12] = aiDelay;
                        entity.stats[0] = entity.stats[1] = typeInfo[3];
                        entity.stats[31] = Unit.WEAPON_TABLE[entity.stats[15]][9];
                        entity.stats[6] = typeInfo[5];
                        // Type 0 is the one friendly class 0 type: it sets the shared ammoType and
                        // ammo and gets overlay sprite 0. Type 1 loads its own sprite, and other
                        // types share sprite 14 with a per-type overlay. Weapon 11 entities aim
                        // their sight at their box centre from the start.
                        if (kind != 0) {
                            entity.stats[9] = 3;
                            if (kind != 1) {
                                entity.loadSprite(14);
                                entity.overlay = PacketBuffer.createSprite(typeInfo[0]);
                            } else {
                                entity.loadSprite(typeInfo[0]);
                            }
                            if (entity.stats[15] == 11) {
                                entity.stats[17] = x + entity.bounds[0];
                                entity.stats[18] = y + entity.bounds[1];
                            }
                        } else {
                            entity.friendly = true;
                            if ((ammoType = typeInfo[2]) != -1) {
                                ammo = Unit.WEAPON_TABLE[ammoType][4];
                            }
                            entity.loadSprite(typeInfo[0]);
                            entity.overlay = PacketBuffer.createSprite(0);
                        }
                        if (facing != -1) {
                            entity.stats[9] = facing;
                        }
                        entity.setAnimation(6);
                        break;
                    case 2:
                        entity.stats = new int[21];
                        entity.loadSprite(typeInfo[0]);
                        entity.enabled = true;
                        entity.stats[15] = typeInfo[1];
                        entity.stats[0] = entity.stats[1] = typeInfo[2];
                        entity.stats[3] = typeInfo[3];
                        entity.stats[9] = entity.stats[10] = typeInfo[4];
                        entity.setAnimation(2);
                        break;
                    case 4:
                        entity.stats = new int[4];
                        entity.loadSprite(typeInfo[0]);
                        entity.stats[0] = entity.stats[1] = typeInfo[0];
                        break;
                    // Class 6 takes its layer from typeInfo[2] and starts facing -1; typeInfo[0]
                    // of -1 means no sprite.
                    case 6:
                        entity.stats = new int[16];
                        if (typeInfo[0] != -1) {
                            entity.loadSprite(typeInfo[0]);
                            entity.setAnimation(typeInfo[1]);
                        }
                        entity.stats[14] = aiMode;
                        entity.stats[13] = aiTarget;
                        entity.stats[12] = aiDelay;
                        entity.stats[0] = typeInfo[4];
                        entity.stats[1] = typeInfo[4];
                        entity.layer = typeInfo[2];
                        entity.stats[9] = -1;
                        break;
                    case 7:
                        entity.stats = new int[4];
                        entity.loadSprite(typeInfo[0]);
                        entity.setAnimation(typeInfo[1]);
                        entity.layer = 1;
                        break;
                    // Projectiles keep their start point in stats[7] and stats[8], always carry
                    // flag 1, and get extraflag 8 when typeInfo[1] is 1.
                    case 8:
                        entity.stats = new int[13];
                        entity.loadSprite(typeInfo[0]);
                        entity.enabled = true;
                        entity.addFlags(1);
                        if (typeInfo[1] == 1) {
                            entity.addExtraFlags(8);
                        }
                        entity.stats[7] = x;
                        entity.stats[8] = y;
                        entity.stats[1] = typeInfo[2];
                        entity.stats[0] = 6;
                        entity.stats[10] = typeInfo[3];
                        entity.stats[6] = typeInfo[4];
                        entity.stats[11] = 0;
                        if (facing != -1) {
                            entity.stats[9] = facing;
                        }
                        break;
                    default:
                        break;
                }
                entity.id = id;
                entity.posX = x;
                entity.posY = y;
                entity.addFlags(states);
                entity.addExtraFlags(flags);
                if (animation != -1) {
                    entity.setAnimation(animation);
                }
                if (layer != -1) {
                    entity.layer = layer;
                }
                if (entityClass == 0 && type != 0) {
                    levelStats[1]++;
                }
                return true;
            }
            new StringBuffer().append("Refusing to spawn Entity of class: ").append(entityClass).append(", type: ")
                    .append(type).toString();
        }
        return false;
    }

    public abstract void onMenuAction(PacketBuffer menu, int pageId);

    public abstract void render(Graphics graphics);

    public abstract void onPause();

    public abstract void shutdown();

    public abstract void initGame();

    public abstract void startGame();

    protected abstract Object getConfirmSoftkey();

    protected abstract Object getBackSoftkey();

    public abstract void handleAction(int action);

    public abstract void update(int delta);

    protected abstract Object getYesSoftkey();

    protected abstract Object getPauseSoftkey();

    protected abstract Object getNoSoftkey();

    protected abstract char[] getVersionText();

    public abstract void onCheat(String code);

    public abstract void onInputChanged();

    public abstract boolean commitInput(int value);

    public abstract int getMenuStyle();

    public abstract int getFrameInterval();

    public abstract char[][] getCreditsText();

    public abstract void saveSettings(DataOutputStream stream);

    public abstract void loadSettings(DataInputStream stream);

    protected abstract PacketBuffer createFont();

    protected abstract char[] getAppName();

    protected abstract Object getSelectSoftkey();

    protected abstract Object getNextSoftkey();

    protected abstract Object getPreviousSoftkey();

    protected abstract Object getMenuSoftkey();

    protected abstract Object getExitSoftkey();

    protected abstract Object getContinueSoftkey();

    protected abstract void drawDialog(Graphics graphics, char[] title, char[] text);

    protected abstract int getResultPage();

    protected abstract PacketBuffer createTitleFont();

    protected abstract char[] getTitleText();

    protected abstract PacketBuffer createList(int titleId, int backPage);

    protected abstract PacketBuffer createDialog(int textId, int yesCommand, int noCommand);

    /**
     * Spawns with no AI settings, states, flags or overrides.
     */
    public static final boolean spawnEntity(int entityClass, int type, int id, int x, int y) {
        return spawnEntity(entityClass, type, id, x, y, 0, -1, -1, -1, 0, 0, -1, -1, -1);
    }

    /**
     * The push size given to directionalVector is the subject's type value, and the direction
     * follows the subject's velocity stats[4], stats[5].
     */
    private static int[] knockback(Unit entity) {
        return directionalVector(entity.type, entity.stats[4], entity.stats[5]);
    }

    /**
     * Ends aiming: playState goes back to 2 and the scroll speed to 80, from the 120 that
     * startReticle sets. reticleType is kept, because releaseReticle reads it after calling this.
     */
    public static final void endReticle() {
        reticleTimer = 0;
        reticleRange = 0;
        reticleX = 0;
        reticleY = 0;
        playState = 2;
        PacketBuffer.setScrollSpeed(80);
    }

    /**
     * The pause stays until the player releases KEY_NUM5, even if the system shows the canvas
     * again.
     */
    public final void hideNotify() {
        paused = true;
        pause();
    }

    /**
     * Keeps the current gameState so resumeGame can return to it, then switches to state 7.
     */
    protected final void suspendGame() {
        savedGameState = gameState;
        resumePending = true;
        setGameState(7);
    }

    // The overloaded constructors only chain into the full-screen canvas setup.
    protected GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        // GameCanvas(false) keeps key events flowing to keyPressed and keyReleased, which feed
        // keyEvents and cheat input.
        super(false);
        setFullScreenMode(true);
    }

    protected GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false);
        // Empty rather than null, so loadLanguages can append to them.
        languageNames = "";
        languageFiles = "";
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false);
    }

    /**
     * The result is stored before the page is built, so the subclass's result page can read it.
     */
    public final void onResult(int requestId, PacketBuffer result, String text, int code) {
        this.requestResult = result;
        setMenuPage(getResultPage());
    }

    /**
     * The name is saved with the settings record; saveSettingsRecord writes only after a load has
     * been attempted.
     */
    public final void onNameReceived(int requestId, String name) {
        playerName = name.toCharArray();
        saveSettingsRecord(-1);
        commitInput(-1);
        setMenuPage(23);
    }

    public final void onMessageWithName(int requestId, String name, String message) {
        playerName = name.toCharArray();
        saveSettingsRecord(-1);
        commitInput(-1);
        messageText = message.toCharArray();
        setMenuPage(29);
        requestFailed = false;
    }

    public final void onRequestDone(int requestId, int code, String text) {
        activeRequest = -1;
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2) {
        this(false, false);
    }

    public GameView(boolean flag0, boolean flag1) {
        this(false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false, false);
    }

    /**
     * getPageStart and getPageSize read slots 0 and 1 of the current page's eight-short block.
     */
    public final int getPageStart() {
        return pageTable[pageIndex << 3];
    }

    public final int getPageSize() {
        return pageTable[(pageIndex << 3) + 1];
    }

    /**
     * The longest code length limits how many digits keyPressed collects.
     */
    public final void addCheatCode(String code) {
        cheatCodes.addElement(code);
        maxCheatLength = Math.max(code.length(), maxCheatLength);
    }

    protected GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        threadState = 0;
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // This runs right after setFullScreenMode in the innermost constructor, so the stored size
        // is the full-screen one.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    protected GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false, false, false, false, false, false);
        loopCount = 1;
    }

    /**
     * Size changes are ignored; screenWidth and screenHeight keep their values from construction.
     */
    public final void sizeChanged(int width, int height) {}

    /**
     * Clamps to reticleRange around the player first and to the world second, so the world edge
     * wins. Example: player posX 1000, range 300 and reticleX 1250 moved by 100 gives 1350, capped
     * at 1300.
     */
    public static final void moveReticle(int dx, int dy) {
        reticleX += dx;
        reticleY += dy;
        reticleX = ImageCache.clamp(reticleX, player.posX - reticleRange, player.posX + reticleRange);
        reticleY = ImageCache.clamp(reticleY, player.posY - reticleRange, player.posY + reticleRange);
        reticleX = ImageCache.clamp(reticleX, 0, PacketBuffer.worldWidth);
        reticleY = ImageCache.clamp(reticleY, 0, PacketBuffer.worldHeight);
    }

    public GameView(boolean flag0) {
        this(false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false);
        // The listener receives RequestQueue callbacks, and both request slots start idle at -1.
        listener = new PacketBuffer(false, false, false);
        requestQueue = new RequestQueue();
        activeRequest = -1;
        queuedRequest = -1;
    }

    public GameView() {
        // The constructors chain through argument counts 10, 9, 6, 1, 3, 2, 4, 5, 8, 7, 12, 11,
        // 14, 13, 15, 16 and 17. Bodies run innermost first: full-screen setup, screen size,
        // threadState, loopCount, keys and cheat codes, the request queue, then the empty language
        // strings.
        this(false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Never goes below page 0.
     */
    public final void popPage() {
        pageIndex = Math.max(pageIndex - 1, 0);
    }

    /**
     * Discards pending items and blanks the current menu in place; a -3 softkey command means
     * none, as in beginMenu.
     */
    public final void clearMenu() {
        pendingItems = null;
        menuPageId = 0;
        currentMenu.setWidth(-1);
        currentMenu.setText(null);
        currentMenu.setLeftCommand(null, -3);
        currentMenu.setRightCommand(null, -3);
        currentMenu.setLabel(-1);
        currentMenu.setIndex(-1);
        currentMenu.finish();
    }

    /**
     * Both the constructor chain and run call this, so the loop always starts with every key
     * clear.
     */
    public final void initKeys() {
        keyEvents = new int[23];
        keyStates = new int[23];
        keyLock = new Object();
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7) {
        this(false, false, false, false, false, false, false);
        cheatIndex = -1;
        maxCheatLength = 0;
        cheatCodes = new Vector();
        paintLock = new Object();
        debugLines = new char[3][];
        initKeys();
        // These two codes take indices 0 and 1, which run treats as the frame-rate and memory
        // toggles; codes added later go to onCheat.
        addCheatCode("#2005");
        addCheatCode("#2006");
        running = true;
    }

    /**
     * Synchronized on this, like start, pause, resume and run's state check. The page is built by
     * the subclass, the menu timers are reset, softkeys come from fields[4] and fields[5], and the
     * change is printed to System.out.
     */
    public final synchronized void setMenuPage(int pageId) {
        int previousPageId = menuPageId;
        menuPageId = pageId;
        menuStartTime = 0L;
        menuScrollTime = 0L;
        currentMenu = buildMenu(pageId);
        System.out.println(new StringBuffer().append("newMenuPageId=").append(pageId).append(" oldMenuPageId=")
                .append(previousPageId).toString());
        leftSoftkey = currentMenu.fields[4];
        rightSoftkey = currentMenu.fields[5];
    }

    /**
     * Enters aiming: the player stops and loses control, playState becomes 3 and the scroll speed
     * 120. Weapon column 7 sets the timer and its maximum. Column 0 picks the projectile row in
     * STAT_TABLE[8], whose column 3 is the reticle range. Column 8, through applyDirection, places
     * the reticle ahead of the player, raised by offsetY.
     */
    public static final void startReticle(int type) {
        new StringBuffer().append("reticle pause with type: ").append(type).toString();
        player.halt();
        player.setControllable(false);
        GameView.reticleType = type;
        playState = 3;
        reticleFresh = true;
        int[] weapon = Unit.WEAPON_TABLE[GameView.reticleType];
        PacketBuffer.setScrollSpeed(120);
        reticleTimer = weapon[7];
        reticleMaxTimer = weapon[7];
        reticleRange = Unit.STAT_TABLE[8][weapon[0]][3];
        reticleX = player.posX + player.applyDirection(0, weapon[8]);
        reticleY = player.posY + player.applyDirection(1, weapon[8]) - player.offsetY;
    }

    public static void vibrate(int duration) {
        Display.getDisplay(GameMidlet.instance).vibrate(duration);
    }

    /**
     * After platformRequest the midlet is destroyed; any exception ends the method without
     * destroying it.
     */
    public static void openUrl(String url) {
        try {
            GameMidlet.instance.platformRequest(url);
            GameMidlet.instance.destroyApp(true);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * When all 150 records are in use, the event is dropped without notice.
     */
    public static final void queueEvent(int eventType, int eventParam, int eventTarget) {
        if (eventCount < 150) {
            PacketBuffer event = eventPool[eventCount++];
            event.eventType = eventType;
            event.eventParam = eventParam;
            event.eventTarget = eventTarget;
        }
    }

    /**
     * Passes 0 for lockLeft and lockTop and the world size for lockRight and lockBottom;
     * storeCheckpoint applies a lock only when its argument equals 1.
     */
    public static final void saveCheckpoint() {
        if (player != null) {
            storeCheckpoint(0, PacketBuffer.worldWidth, 0, PacketBuffer.worldHeight, player.posX, player.posY);
        }
    }

    public final boolean isPurchasePending() {
        if (purchaseMode != null && !purchaseDone) {
            return true;
        }
        return false;
    }

    /**
     * Copies all but the last char into a new array and returns false for empty input. Unlike
     * deleteSecondInputChar, it also resets cursorTimer and lastInputKey.
     */
    public final boolean deleteInputChar() {
        if (inputText.length != 0) {
            char[] shorter = new char[inputText.length - 1];
            System.arraycopy(inputText, 0, shorter, 0, inputText.length - 1);
            inputText = shorter;
            onInputChanged();
            cursorTimer = 0;
            lastInputKey = -1;
            return true;
        }
        return false;
    }

    public final boolean deleteSecondInputChar() {
        if (secondInputText.length != 0) {
            char[] shorter = new char[secondInputText.length - 1];
            System.arraycopy(secondInputText, 0, shorter, 0, secondInputText.length - 1);
            secondInputText = shorter;
            onInputChanged();
            return true;
        }
        return false;
    }

    public static boolean hasLanguages() {
        if (languageCount <= 1) {
            return false;
        }
        return true;
    }

    public final boolean isInputFull() {
        if (!inputLocked && inputText.length < maxInputLength) {
            return false;
        }
        return true;
    }

    /**
     * True with no page (pageIndex -1) or when the page position is 0.
     */
    public final boolean isFirstItem() {
        if (pageIndex != -1 && pageTable[pageIndex << 3] != 0) {
            return false;
        }
        return true;
    }

    /**
     * With position 4, step 4 and total 10, 4 < 6 gives false; at position 8 it is true. No page
     * counts as the last page.
     */
    public final boolean isLastPage() {
        if (pageIndex != -1) {
            int base = pageIndex << 3;
            if (pageTable[base] < pageTable[base + 4] - pageTable[base + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean canSelectLanguage() {
        String mode = this.purchaseMode;
        if (mode != null && !mode.equals("IPC")) {
            return false;
        }
        return hasLanguages();
    }

    /**
     * Display.vibrate(0) stops a vibration already running when the setting is turned off.
     */
    public final void setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
        if (!vibrationEnabled) {
            Display.getDisplay(GameMidlet.instance).vibrate(0);
        }
    }

    /**
     * Turning sound off also stops the sound that is playing.
     */
    public final void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        if (!soundEnabled) {
            stopCurrentSound();
        }
    }

    /**
     * Resumes only when not paused by hideNotify; keyReleased clears that pause and then calls
     * this.
     */
    public final void showNotify() {
        if (!paused) {
            resume();
        }
    }

    /**
     * pulse moves 5 per call, falling until it passes -60 and then rising until it passes 60. From
     * 0 it goes down to -65, flips, climbs to 65 and flips again. It advances once per draw call
     * that uses it.
     */
    public static final void updatePulse() {
        if (!pulseReverse) {
            if ((pulse -= 5) < -60) {
                boolean flipped;
                if (pulseReverse) {
                    flipped = false;
                } else {
                    flipped = true;
                }
                pulseReverse = flipped;
            }
        } else if ((pulse += 5) > 60) {
            boolean flipped;
            if (pulseReverse) {
                flipped = false;
            } else {
                flipped = true;
            }
            pulseReverse = flipped;
            return;
        }
    }

    /**
     * Sets every slot except [12] to -1, clears all twelve level completions and resets credits.
     */
    public static final void resetCheckpoint() {
        for (int k = 0; k < 29; k++) {
            if (k != 12) {
                checkpoint[k] = -1;
            }
        }
        for (int k = 0; k < 12; k++) {
            levelCompleted[k] = false;
        }
        credits = 0;
    }

    /**
     * With a single language the fixed path "/text_.utf8" is used. Otherwise the 13-character
     * entry for the language is cut from languageFiles: for index 1 in
     * "/text_en.utf8/text_fr.utf8" that is substring(13, 26), "/text_fr.utf8".
     */
    public final char[][] loadCurrentText(int block) {
        if (!hasLanguages()) {
            return loadText("/text_.utf8", block);
        }
        int language;
        if (languageIndex == -1) {
            language = 0;
        } else {
            language = languageIndex;
        }
        return loadText(languageFiles.substring(language * languageFileLength,
                language * languageFileLength + languageFileLength), block);
    }

    /**
     * The two-character code sits 6 characters into each 13-character entry: index 1 takes
     * substring(19, 21), "fr" in the example above. With no language files, the UNITYLANGUAGE app
     * property, trimmed, or an empty string is used instead. Index -1 only records the index.
     */
    public final void setLanguage(int index) {
        languageIndex = index;
        if (index != -1) {
            if (languageFiles == null || languageFiles.length() <= 0) {
                if ((PacketBuffer.language = (PacketBuffer.midlet = GameMidlet.instance)
                        .getAppProperty("UNITYLANGUAGE")) != null) {
                    PacketBuffer.language = PacketBuffer.language.trim();
                    return;
                }
                PacketBuffer.language = "";
                return;
            }
            String code = languageFiles.substring(index * languageFileLength + "/text_".length(),
                    index * languageFileLength + "/text_".length() + 2);
            PacketBuffer.midlet = GameMidlet.instance;
            PacketBuffer.language = code;
        }
    }

    /**
     * Does nothing for null or an unchanged name.
     */
    public final void setPlayerName(String name) {
        if (name != null && !new String(getPlayerName(false)).equals(name)) {
            playerName = name.toCharArray();
            commitInput(-1);
        }
    }

    /**
     * Tells the old queue to stop and wakes anything waiting on it, then replaces it, so later
     * requests go to a fresh queue.
     */
    protected final void cancelRequests() {
        RequestQueue queue = this.requestQueue;
        queue.stopRequested = true;
        synchronized (queue) {
            queue.notify();
        }
        this.requestQueue = new RequestQueue();
    }

    public final void stopCurrentSound() {
        if (soundLock != null) {
            synchronized (soundLock) {
                if (currentSound != -1) {
                    stopSound(currentSound);
                }
                return;
            }
        }
    }

    /**
     * An empty result shows page 36 and keeps the previous resultList.
     */
    public final void onListReceived(int requestId, Vector results) {
        if (results.isEmpty()) {
            setMenuPage(36);
            return;
        }
        GameView.resultList = results;
        setMenuPage(37);
    }

    /**
     * Stores raw bytes in an empty slot; playSound decodes them later. A negative or already
     * filled slot, a missing resource or any exception gives false.
     */
    public final boolean loadSound(String path, String contentType, int slot) {
        try {
            byte[] data = PacketBuffer.readResource(path);
            int valid;
            if (slot >= 0) {
                valid = 1;
            } else {
                valid = 0;
            }
            if (valid != 0 && data != null) {
                if (soundData[slot] == null) {
                    soundData[slot] = data;
                    soundTypes[slot] = contentType;
                    return true;
                }
                return false;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Line numbers are global: with a block starting at 100, id 105 returns block[5]. A missing,
     * out-of-range or empty line returns the marker "!MTF!", so callers always get text to draw.
     */
    public final char[] getText(int id, char[][] block, int blockIndex) {
        char[] text = null;
        if (blockIndex << 1 < textOffsets.length) {
            int line = id - textOffsets[blockIndex << 1];
            if (line >= 0 && line < block.length) {
                text = block[line];
                if (text != null && text.length == 0) {
                    text = null;
                }
            }
        }
        if (text == null || text.length == 0) {
            return "!MTF!".toCharArray();
        }
        return text;
    }

    /**
     * Long names are cut to 12 characters with the last 3 replaced by "...", so a 15-character
     * name becomes its first 9 characters plus "...". A null name becomes empty.
     */
    public final char[] getPlayerName(boolean shorten) {
        if (this.playerName == null) {
            this.playerName = "".toCharArray();
        }
        char[] name = this.playerName;
        if (shorten && this.playerName.length > 12) {
            name = new char[12];
            System.arraycopy(this.playerName, 0, name, 0, 12);
            System.arraycopy("...".toCharArray(), 0, name, 9, 3);
        }
        return name;
    }

    /**
     * A null text becomes empty before page 27 is shown.
     */
    public final void onMessage(int requestId, String text, int messageParam) {
        this.messageParam = messageParam;
        char[] chars;
        if (text == null) {
            chars = "".toCharArray();
        } else {
            chars = text.toCharArray();
        }
        messageText = chars;
        setMenuPage(27);
    }

    /**
     * While paused, only releasing KEY_NUM5 does anything: it clears the pause and resumes.
     */
    public final void keyReleased(int keyCode) {
        if (paused) {
            if (keyCode == KEY_NUM5) {
                paused = false;
                showNotify();
            }
            return;
        }
        onKeyEvent(keyCode, 2);
    }

    /**
     * The value read is the item's nextPage from addMenuItem: -1 passes the selection to
     * onMenuAction, -4 does nothing, and any other value opens that page.
     */
    public void selectMenuItem() {
        int target = ((int[]) currentMenu.fields[3])[currentMenu.getCurrentIndex()];
        if (target == -1) {
            onMenuAction(currentMenu, menuPageId);
        } else if (target != -4) {
            setMenuPage(target);
            return;
        }
    }

    /**
     * Only one request runs at a time. A call while busy stores the new request as queuedRequest,
     * replacing any earlier one, and enqueues the active request again; onRequestComplete starts
     * the queued one afterward.
     */
    public final void sendRequest(int request) {
        if (this.activeRequest == -1) {
            this.activeRequest = request;
            requestQueue.enqueueTagged(request, "", null, listener);
            return;
        }
        queuedRequest = request;
        requestQueue.enqueueTagged(this.activeRequest, "", null, listener);
    }

    /**
     * With a request waiting, it is promoted and started; otherwise the message is kept and page
     * 61 is shown.
     */
    public final void onRequestComplete(int requestId, int code, String text) {
        if (queuedRequest == -1) {
            activeRequest = -1;
            messageText = null;
            if (text != null) {
                messageText = text.toCharArray();
            } else {
                messageText = null;
            }
            setMenuPage(61);
            return;
        }
        activeRequest = queuedRequest;
        queuedRequest = -1;
        requestQueue.enqueueTagged(activeRequest, "", null, listener);
    }

    /**
     * The first call creates the thread; later calls, or calls after the thread exists, only
     * resume it.
     */
    public final synchronized void start() {
        if (thread == null && running) {
            threadState = 0;
            thread = new Thread(this);
            thread.start();
            return;
        }
        resume();
    }

    /**
     * A pause that the loop has not acted on yet (1) becomes 3, so the loop calls onPause once and
     * carries on without waiting. A waiting loop (2) is set to 0 and woken by notifyAll. State 3
     * is left alone.
     */
    public final synchronized void resume() {
        if (threadState != 1) {
            if (threadState != 3) {
                threadState = 0;
                notifyAll();
            }
            return;
        }
        threadState = 3;
    }

    /**
     * Stops the music first, swallowing any exception, a null player included. It then requests a
     * pause, unless the loop is already waiting or no longer running.
     */
    public final synchronized void pause() {
        try {
            musicPlayer.stop();
        } catch (Exception e) {}
        if (running && threadState != 2) {
            threadState = 1;
        }
    }

    /**
     * Returns to the gameState saved by suspendGame when resumePending is set, otherwise to state
     * 2. Either way, the left softkey is the pause key only after level index 3, and the right
     * softkey is the game key.
     */
    protected final void resumeGame() {
        int state;
        if (resumePending) {
            state = GameView.savedGameState;
        } else {
            state = 2;
        }
        gameState = state;
        switch (state) {
            case 2:
                if (levelIndex > 3) {
                    leftSoftkey = getPauseSoftkey();
                } else {
                    leftSoftkey = null;
                }
                rightSoftkey = getGameSoftkey();
                break;
            default:
                if (levelIndex > 3) {
                    leftSoftkey = getPauseSoftkey();
                } else {
                    leftSoftkey = null;
                }
                rightSoftkey = getGameSoftkey();
                break;
        }
        resumePending = false;
        menuReturned = true;
    }

    /**
     * Advances by the step but never past total - 1, and only while position < total - step. With
     * step 4 and total 10, positions go 0, 4, 8 and then stay at 8. Slot 5 keeps the position from
     * before the call.
     */
    public final void nextPage() {
        int base = pageIndex << 3;
        short position = pageTable[base];
        short total = pageTable[base + 4];
        short step = pageTable[base + 1];
        short next;
        if (position < total - step) {
            next = (short) Math.min(position + step, total - 1);
        } else {
            next = position;
        }
        pageTable[base + 5] = position;
        pageTable[base] = next;
    }

    /**
     * Names are comma-terminated: for "English,French,", index 1 starts at 8 and ends at the comma
     * at 14, giving "French". An index past the end gives null.
     */
    public final char[] getLanguageName(int index) {
        int current = 0;
        int start = 0;
        for (int pos = 0; pos < languageNames.length(); pos++) {
            if (languageNames.charAt(pos) == ',' || pos == languageNames.length() - 1) {
                if (current == index) {
                    return languageNames.substring(start, pos).toCharArray();
                }
                start = pos + 1;
                current++;
            }
        }
        return null;
    }

    /**
     * Splits speed into {x, y} along the facing that direction() gives for (dx, dy).
     */
    public static final int[] directionalVector(int speed, int dx, int dy) {
        int[] result = new int[2];
        int facing = direction(dx, dy, false);
        if (facing > 3) {
            // diagonal: split the speed by about sqrt(2) (362 / 256)
            int signX;
            // Example: speed 10 on a diagonal gives 2560 / 362 = 7 per axis, signed by dx and dy.
            if (dx < 0) {
                signX = -1;
            } else {
                signX = 1;
            }
            result[0] = signX * (speed << 8) / 362;
            int signY;
            if (dy < 0) {
                signY = -1;
            } else {
                signY = 1;
            }
            speed = signY * (speed << 8) / 362;
        } else {
            // Horizontal facings fill only x and vertical ones only y. For dx -5 and dy 1, the
            // slope is 1280, the facing is 2 and the result is {-10, 0}.
            if (facing == 2 || facing == 0) {
                if (dx < 0) {
                    speed = -speed;
                }
                result[0] = speed;
                return result;
            }
            if (dy < 0) {
                speed = -speed;
            }
        }
        result[1] = speed;
        return result;
    }

    /**
     * A vertical bar 4 wide at x, filled about its centre in proportion to reticleTimer /
     * reticleMaxTimer, at least 2 pixels, coloured by the same four bands as the health bar. Timer
     * 30 of 60 with height 18 fills 9 pixels starting (18 - 9) >> 1 = 4 down. reticleMaxTimer must
     * not be 0.
     */
    private static void drawReticleGauge(Graphics graphics, int x, int y, int width, int height) {
        Layout.resetClip(graphics);
        if ((reticleTimer << 8) / reticleMaxTimer * 100 >> 8 <= 75) {
            if ((reticleTimer << 8) / reticleMaxTimer * 100 >> 8 <= 50) {
                if ((reticleTimer << 8) / reticleMaxTimer * 100 >> 8 > 25) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(16711680);
                }
            } else {
                graphics.setColor(16755200);
            }
        } else {
            graphics.setColor(65280);
        }
        if (reticleTimer > 0) {
            graphics.fillRect(x, y + (height - ImageCache.clamp(reticleTimer * height / reticleMaxTimer, 2, height) >> 1), 4,
                    ImageCache.clamp(reticleTimer * height / reticleMaxTimer, 2, height));
        }
        graphics.setColor(0);
        graphics.drawRect(x, y, 4, height);
    }

    /**
     * Draws at the reticle's screen position a shape chosen by reticleType: 6 a ring with four
     * inward arrows, 8 a framed crosshair with bobbing lines below, 10 and 12 to 14 a double
     * circle with ticks, 11 the sniper sight, and other types the plain target ring. Types 6 and 8
     * always add the gauge, types 10 and 12 to 14 only while a timer runs.
     */
    public static final void drawReticle(Graphics graphics) {
        updatePulse();
        Layout.resetClip(graphics);
        int x = PacketBuffer.toScreenX(reticleX);
        int y = PacketBuffer.toScreenY(reticleY);
        switch (reticleType) {
            case 6:
                {
                    graphics.setColor(16711680);
                    drawTargetRing(graphics, x, y, true);
                    graphics.drawLine(x + 2, y, x - 2, y);
                    graphics.drawLine(x, y + 2, x, y - 2);
                    int left = x - 13;
                    VisualEffects.fillTriangle(graphics, left + 4, y, left, y + 2, left, y - 2);
                    int right = x + 13;
                    int top = y - 9;
                    int bottom = y + 9;
                    VisualEffects.fillTriangle(graphics, right - 4, y, right, y + 2, right, y - 2);
                    VisualEffects.fillTriangle(graphics, x, top + 4, x + 2, top, x - 2, top);
                    VisualEffects.fillTriangle(graphics, x, bottom - 4, x + 2, bottom, x - 2, bottom);
                    drawReticleGauge(graphics, right + 3, top, 4, 18);
                    return;
                }
            case 8:
                {
                    int step = 0;
                    int right = x + 14;
                    int bottom = y + 11;
                    graphics.setColor(65280);
                    int left = x - 14;
                    graphics.drawLine(left, y, right, y);
                    int top = y - 11;
                    graphics.drawLine(x, top, x, bottom);
                    graphics.drawLine(left, top, left, y - 4);
                    graphics.drawLine(left, bottom, left, y + 4);
                    graphics.drawLine(right, top, right, y - 4);
                    graphics.drawLine(right, bottom, right, y + 4);
                    graphics.drawLine(right, top, x + 4, top);
                    graphics.drawLine(left, top, x - 4, top);
                    graphics.drawLine(right, bottom, x + 4, bottom);
                    graphics.drawLine(left, bottom, x - 4, bottom);
                    // step grows by 6, 4 and 2, so the three lines sit 6, 10 and 12 pixels below
                    // the frame and shorten by that much on each side. They shift further down by
                    // |(3 - line) * pulse| / 10, so the lowest moves most.
                    for (int line = 3; line > 0; line--) {
                        step += line << 1;
                        graphics.drawLine(left + step, bottom + step + ImageCache.abs((3 - line) * pulse) / 10,
                                right - step, bottom + step + ImageCache.abs((3 - line) * pulse) / 10);
                    }
                    drawReticleGauge(graphics, right + 3, top, 4, 22);
                    return;
                }
            case 10:
            case 12:
            case 13:
            case 14:
                {
                    // With pulse 60, barHalf is (12 + 5) >> 1 = 8 and tickHalf is 6. A negative
                    // pulse gives negative halves, which only swaps the line's end points.
                    int barHalf = pulse / 5 + 5 >> 1;
                    int tickHalf = pulse / 5 >> 1;
                    graphics.setColor(16711680);
                    graphics.drawArc(x - 11, y - 11, 22, 22, 0, 360);
                    int bottom = y + 15;
                    int right = x + 15;
                    graphics.drawArc(x - 11 - 1, y - 11 - 1, 22, 22, 0, 360);
                    int left = x - 15;
                    graphics.drawLine(left, y, right, y);
                    graphics.drawLine(left, y - 2, left, y + 2);
                    graphics.drawLine(right, y - 2, right, y + 2);
                    int top = y - 15;
                    graphics.drawLine(x, top, x, bottom);
                    graphics.drawLine(x + 2, bottom, x - 2, bottom);
                    graphics.drawLine(x + 2, top, x - 2, top);
                    graphics.drawLine(x - 7, y + 3, x + 7, y + 3);
                    graphics.drawLine(x - 4, y + 6, x + 4, y + 6);
                    graphics.setColor(65535);
                    int sideX = right + 3;
                    graphics.drawLine(sideX, y + barHalf, sideX, y - barHalf);
                    int belowY = bottom + 3;
                    graphics.drawLine(x + tickHalf, belowY, x - tickHalf, belowY);
                    if (reticleMaxTimer != 0 && reticleTimer > 0) {
                        drawReticleGauge(graphics, right + 6 - 1, top, 4, 30);
                        return;
                    }
                    break;
                }
            case 11:
                if (reticleHighlight) {
                    graphics.setColor(16755200);
                    graphics.drawArc(x - 7, y - 7, 14, 14, 0, 360);
                }
                graphics.setColor(16711680);
                graphics.drawLine(x - 8, y, x + 8, y);
                graphics.drawLine(x, y - 8, x, y + 8);
                graphics.drawArc(x - 6, y - 6, 12, 12, 0, 360);
                graphics.drawArc(x - 3, y - 3, 6, 6, 0, 360);
                break;
            default:
                drawTargetRing(graphics, x, y, false);
                return;
        }
    }

    /**
     * Draws an ellipse 20 by 12 around (x, y), a second one 2 larger shifted a pixel up-left (2
     * smaller and shifted down-right when inverted), and two diameters 90 degrees apart that turn
     * with pulse as an angle. Each diameter shows only its ends, between radius 10 and 8 on X (12
     * when inverted) and between 6 and 5 on Y (7 when inverted).
     */
    public static final void drawTargetRing(Graphics graphics, int x, int y, boolean inverted) {
        int insetX;
        if (inverted) {
            insetX = -2;
        } else {
            insetX = 2;
        }
        int firstInnerX = (10 - insetX) * ImageCache.cos(pulse) >> 8;
        int firstOuterX = 10 * ImageCache.cos(pulse) >> 8;
        int insetY;
        if (inverted) {
            insetY = -1;
        } else {
            insetY = 1;
        }
        int firstInnerY = (6 - insetY) * ImageCache.sin(pulse) >> 8;
        int firstOuterY = 6 * ImageCache.sin(pulse) >> 8;
        int secondInsetX;
        if (!inverted) {
            secondInsetX = 2;
        } else {
            secondInsetX = -2;
        }
        int secondInnerX = (10 - secondInsetX) * ImageCache.cos(pulse + 90) >> 8;
        int secondOuterX = 10 * ImageCache.cos(pulse + 90) >> 8;
        int secondInsetY;
        if (!inverted) {
            secondInsetY = 1;
        } else {
            secondInsetY = -1;
        }
        int secondInnerY = (6 - secondInsetY) * ImageCache.sin(pulse + 90) >> 8;
        int secondOuterY = 6 * ImageCache.sin(pulse + 90) >> 8;
        graphics.drawArc(x - 10, y - 6, 20, 12, 0, 360);
        int shiftX;
        if (inverted) {
            shiftX = 1;
        } else {
            shiftX = -1;
        }
        int arcX = x - 10 + shiftX;
        int shiftY;
        if (!inverted) {
            shiftY = -1;
        } else {
            shiftY = 1;
        }
        int arcY = y - 6 + shiftY;
        int growWidth;
        if (inverted) {
            growWidth = -2;
        } else {
            growWidth = 2;
        }
        int arcWidth = 20 + growWidth;
        int growHeight;
        if (inverted) {
            growHeight = -2;
        } else {
            growHeight = 2;
        }
        graphics.drawArc(arcX, arcY, arcWidth, 12 + growHeight, 0, 360);
        graphics.drawLine(x - firstInnerX, y - firstInnerY, x - firstOuterX, y - firstOuterY);
        graphics.drawLine(x + firstInnerX, y + firstInnerY, x + firstOuterX, y + firstOuterY);
        graphics.drawLine(x - secondInnerX, y - secondInnerY, x - secondOuterX, y - secondOuterY);
        graphics.drawLine(x + secondInnerX, y + secondInnerY, x + secondOuterX, y + secondOuterY);
    }

    /**
     * The wrap width comes from menuBuilder, so beginMenu must run before any addMenuItem for the
     * page.
     */
    public final void addMenuItem(int fontStyle, int target, char[] text, char[][] args, int nextPage) {
        if (args == null) {
            args = null;
        }
        char[][] lines = wrapText(text, args, menuBuilder.getWrapWidth(), fontStyle, false);
        if (pendingItems == null) {
            pendingItems = new Vector(2);
        }
        pendingItems.addElement(lines);
        pendingItems.addElement(new int[]{target, nextPage});
    }

    /**
     * KEY_POUND starts a new cheat buffer. Digits are appended while the buffer is shorter than
     * the longest code, and star or pound are always appended; any other key cancels. Because key
     * codes equal their characters, typing "#2005" builds that string and matches index 0.
     */
    public final void keyPressed(int keyCode) {
        if (!paused) {
            if (keyCode == KEY_POUND) {
                cheatBuffer = new StringBuffer();
            }
            if (cheatBuffer != null) {
                if (cheatBuffer.length() < maxCheatLength && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9
                        || keyCode == KEY_STAR || keyCode == KEY_POUND) {
                    cheatBuffer.append((char) keyCode);
                    int match = cheatCodes.indexOf(cheatBuffer.toString());
                    if (match != -1) {
                        cheatBuffer = null;
                        cheatIndex = match;
                    }
                } else {
                    cheatBuffer = null;
                }
            }
            System.currentTimeMillis();
            onKeyEvent(keyCode, 1);
        }
    }

    /**
     * The Unit is kept before op 1 shifts the slots over it. It is then cleared, its target loses
     * extraflag 1 (unless the entity is a projectile), its sprites are released, and it goes into
     * the slot that entityCount gives up.
     */
    private static void removeEntity(int index) {
        Unit entity = entities[index];
        processEntities(1, index, null, null);
        if (entity.target != null) {
            if (entity.entityClass != 8) {
                entity.target.removeExtraFlags(1);
            }
            entity.target = null;
        }
        if (entity.link != null) {
            entity.link = null;
        }
        entity.entityClass = -1;
        entity.type = -1;
        entity.id = -1;
        entity.flags = 0;
        entity.extraFlags = 0;
        entity.posX = 0;
        entity.posY = 0;
        entity.offsetX = 0;
        entity.offsetY = 0;
        for (int k = 0; k < 4; k++) {
            entity.bounds[k] = 0;
            entity.params[k] = 0;
        }
        entity.layer = -1;
        entity.friendly = false;
        entity.visible = false;
        entity.enabled = false;
        entity.stats = null;
        entity.path = null;
        if (entity.body != null) {
            entity.body = PacketBuffer.release(entity.body);
        }
        if (entity.overlay != null) {
            entity.overlay = PacketBuffer.release(entity.overlay);
        }
        entities[--entityCount] = entity;
    }

    /**
     * Launches twelve projectiles, three in each quarter of a 2 × strikeWidth by 2 × strikeHeight
     * area centred on the camera. Each gets a random offset and starts height above its point,
     * falling at the row's speed with facing 3. Type 7 heights come from randomRange(playerRange,
     * targetRange << 1), type 8 heights from randomInt(playerRange); other types use height 0.
     */
    private static void launchStrike(int type, int facing) {
        int originX = 0;
        int originY = 0;
        int height = 0;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            switch (quadrant) {
                case 0:
                    originX = PacketBuffer.cameraX - Layout.strikeWidth;
                    originY = PacketBuffer.cameraY - Layout.strikeHeight;
                    break;
                case 1:
                    originX = PacketBuffer.cameraX;
                    originY = PacketBuffer.cameraY - Layout.strikeHeight;
                    break;
                case 2:
                    originX = PacketBuffer.cameraX - Layout.strikeWidth;
                    originY = PacketBuffer.cameraY;
                    break;
                case 3:
                    originX = PacketBuffer.cameraX;
                    originY = PacketBuffer.cameraY;
                    break;
                default:
                    break;
            }
            for (int shot = 0; shot < 3; shot++) {
                int offsetX = ImageCache.randomInt(Layout.strikeWidth);
                int offsetY = ImageCache.randomInt(Layout.strikeHeight);
                int speed = Unit.STAT_TABLE[8][type][4];
                if (type != 7) {
                    if (type == 8) {
                        height = ImageCache.randomInt(Layout.playerRange);
                    }
                } else {
                    height = ImageCache.randomRange(Layout.playerRange, Layout.targetRange << 1);
                }
                player.launchProjectile(originX + offsetX, originY + offsetY - height, 0, speed, height, type, 3);
                // The last live slot is taken as the projectile just launched and gets extraflag
                // 2048, which op 2048 and op 33554432 look for.
                entities[entityCount - 1].addExtraFlags(2048);
            }
        }
    }

    /**
     * slope = |dx * 256 / dy|, or 512 for a pure horizontal and 0 for a pure vertical or zero
     * vector. Unless cardinalOnly is set, slopes from 128 to 384 give the diagonals 4 to 7;
     * otherwise 256 and up give 0 (dx ≥ 0) or 2, and less gives 3 (dy ≥ 0) or 1. Example: (3, 2)
     * gives 384, a diagonal; (3, 1) gives 768, so facing 0; (0, 0) gives 3.
     */
    public static final int direction(int dx, int dy, boolean cardinalOnly) {
        int slope = 0;
        if (dx != 0 && dy != 0) {
            slope = ImageCache.abs((dx << 8) / dy);
        } else if (dx != 0) {
            slope = 512;
        }
        if (!cardinalOnly && slope <= 384 && slope >= 128) {
            if (dx < 0) {
                if (dy >= 0) {
                    return 6;
                }
                return 5;
            }
            if (dy >= 0) {
                return 7;
            }
            return 4;
        }
        if (slope >= 256) {
            if (dx < 0) {
                return 2;
            }
            return 0;
        }
        if (dy >= 0) {
            return 3;
        }
        return 1;
    }

    /**
     * Returns an X offset (axis 0) or a Y offset (other axis) chosen by facing, using the
     * direction toward the current target when there is one. aligned holds when the player already
     * faces that way or is linked to a class 2 entity, and that link also uses larger steps.
     * Example: axis 1, facing 3, aligned without the link gives 2048 * 7 - 5120 = 9216, and 3072
     * when not aligned. Other facings give X offset 0 and Y offset -5120.
     */
    public static final int getWeaponOffset(int axis) {
        int facing = player.stats[9];
        if (player.target != null) {
            facing = Unit.compareDirection(player.target.posX - player.posX, player.target.posY - player.posY);
        }
        int mounted;
        if (player.link != null && player.link.entityClass == 2) {
            mounted = 1;
        } else {
            mounted = 0;
        }
        int aligned;
        if (player.stats[9] != facing && mounted == 0) {
            aligned = 0;
        } else {
            aligned = 1;
        }
        if (axis != 0) {
            if (facing != 1) {
                if (facing == 3) {
                    if (aligned != 0) {
                        int steps;
                        if (mounted != 0) {
                            steps = 9;
                        } else {
                            steps = 7;
                        }
                        return 2048 * steps - 5120;
                    }
                    return 3072;
                }
                return -5120;
            }
            if (aligned != 0) {
                int steps;
                if (mounted != 0) {
                    steps = 9;
                } else {
                    steps = 7;
                }
                return -(2048 * steps + 5120);
            }
            return -13312;
        }
        if (facing != 2) {
            if (facing == 0) {
                if (aligned != 0) {
                    int steps;
                    if (mounted == 0) {
                        steps = 6;
                    } else {
                        steps = 7;
                    }
                    return 2048 * steps;
                }
                return 6144;
            }
            return 0;
        }
        if (aligned != 0) {
            int steps;
            if (mounted == 0) {
                steps = 6;
            } else {
                steps = 7;
            }
            return -(2048 * steps);
        }
        return -6144;
    }

    /**
     * Falls back to the parent key from getParentKey, so a key counts as released when any
     * ancestor was.
     */
    public final boolean isKeyReleased(int key) {
        boolean released;
        if ((keyStates[key] & 2) != 0) {
            released = true;
        } else {
            released = false;
        }
        if (!released) {
            int parent = getParentKey(key);
            if (parent != -1) {
                return isKeyReleased(parent);
            }
        }
        return released;
    }

    /**
     * Down means bit 4 or bit 1 is set but not all three bits together, since 7 is the frame where
     * a held key is released. A press and release within one frame (3) still reads as down for
     * that frame.
     */
    public final boolean isKeyDown(int key) {
        boolean down;
        if (keyStates[key] != 7 && ((keyStates[key] & 4) != 0 || (keyStates[key] & 1) != 0)) {
            down = true;
        } else {
            down = false;
        }
        if (!down) {
            int parent = getParentKey(key);
            if (parent != -1) {
                return isKeyDown(parent);
            }
        }
        return down;
    }

    /**
     * Bit 0x8000000 in key selects latched mode, which reads the live keyEvents and consumes a
     * press by setting its release bit, so the next updateKeys clears it. Unlatched checks read
     * the frame snapshot and pass through to parent keys.
     */
    public final boolean isKeyPressed(int key) {
        int latched;
        if ((key & 0x8000000) == 0) {
            latched = 0;
        } else {
            latched = 1;
        }
        int index = key & 0xf7ffffff;
        int[] states;
        if (latched == 0) {
            states = this.keyStates;
        } else {
            states = keyEvents;
        }
        if (latched != 0 && isKeyPressed(index)) {
            return true;
        }
        boolean pressed;
        // Pressed means bit 1 without bit 4, which is true only in the first frame after the
        // press.
        if ((states[index] & 1) != 0 && (states[index] & 4) == 0) {
            pressed = true;
        } else {
            pressed = false;
        }
        if (!pressed) {
            index = getParentKey(index);
            if (index != -1) {
                pressed = isKeyPressed(index | key & 0x8000000);
            }
        }
        if (latched != 0 && pressed) {
            // In latched mode the press is consumed here; when a parent matched, the parent's
            // entry is the one marked.
            keyEvents[index] |= 2;
        }
        return pressed;
    }

    /**
     * Marks every pressed or held key as released, so the next updateKeys clears them. run does
     * this when pausing, so keys held at that moment do not stay down afterward.
     */
    public final void releaseAllKeys() {
        synchronized (keyLock) {
            for (int k = 0; k < 23; k++) {
                if ((keyEvents[k] & 4) != 0 || (keyEvents[k] & 1) != 0) {
                    keyEvents[k] |= 2;
                }
            }
            return;
        }
    }

    public final void updateKeys() {
        synchronized (keyLock) {
            int k = 0;
            // The snapshot is taken before the live bits advance. Keys in state 7 or 3 are
            // cleared, so a release shows for exactly one frame. Others gain bit 4: a press (1)
            // becomes 5 on the next frame, and releasing it gives 7.
            System.arraycopy(keyEvents, 0, keyStates, 0, 23);
            for (; k < 23; k++) {
                if (keyEvents[k] != 7 && keyEvents[k] != 3) {
                    if (keyEvents[k] != 0) {
                        keyEvents[k] |= 4;
                    }
                } else {
                    keyEvents[k] = 0;
                }
            }
            return;
        }
    }

    private void onKeyEvent(int keyCode, int event) {
        int key;
        // Digits map to slots 0 to 9, star to 10 and pound to 11, and the negative codes to 14 to
        // 22. Unmapped keys are dropped.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            key = keyCode - KEY_NUM0;
        } else {
            switch (keyCode) {
                case -11:
                    key = 20;
                    break;
                case -8:
                    key = 19;
                    break;
                case -7:
                    key = 22;
                    break;
                case -6:
                    key = 21;
                    break;
                case -5:
                    key = 14;
                    break;
                case -4:
                    key = 18;
                    break;
                case -3:
                    key = 17;
                    break;
                case -2:
                    key = 16;
                    break;
                case -1:
                    key = 15;
                    break;
                case KEY_POUND:
                    key = 11;
                    break;
                case KEY_STAR:
                    key = 10;
                    break;
                default:
                    key = -1;
                    break;
            }
        }
        synchronized (keyLock) {
            if (key != -1) {
                // A press overwrites the slot with 1 and drops earlier bits; a release only adds
                // bit 2.
                if (event != 1) {
                    keyEvents[key] |= event;
                } else {
                    keyEvents[key] = event;
                }
            }
            return;
        }
    }

    /**
     * Resets all per-level state, returns every entity and event to its pool and zeroes
     * levelStats. Entities are removed from the end, so op 1 has nothing to shift and each Unit
     * goes back into its own slot.
     */
    public static final void resetLevel() {
        levelFailed = false;
        projectile = null;
        objectiveMarker = null;
        objectiveCount = 0;
        triggerState = -1;
        eventState = -1;
        ammoType = -1;
        ammo = 0;
        credits = 0;
        playState = 0;
        savedGameState = 0;
        gameState = 0;
        strikeState = 0;
        levelIndex = -1;
        player = null;
        levelStarted = false;
        mapSprite = null;
        radarSprite = null;
        levelEnding = false;
        endCountdown = 0;
        effectSprite = null;
        hudSprite = null;
        mapData = null;
        comboCount = 0;
        dialogFinal = false;
        objectivesDestroyed = 0;
        checkpointSlotCount = 0;
        switchState = true;
        dialogPending = false;
        dialogFinal = false;
        dialogCutscene = false;
        dialogId = 0;
        ScreenTransition.reset();
        ScreenTransition.count = 0;
        while (entityCount > 0) {
            removeEntity(entityCount - 1);
        }
        while (eventCount > 0) {
            PacketBuffer event = eventPool[eventCount - 1];
            // Events drop their item references before they are returned, so pooled records hold
            // no old objects.
            for (int k = 0; k < event.itemCount; k++) {
                event.items[k] = null;
            }
            event.eventType = -1;
            event.eventTimer = 0;
            event.eventParam = -1;
            event.eventTarget = -1;
            event.itemCount = 0;
            eventPool[--eventCount] = event;
        }
        for (int k = 0; k < 9; k++) {
            levelStats[k] = 0;
        }
        System.gc();
    }

    /**
     * Unlike resetLevel, this keeps entities, events and the player. With checkpoints enabled, it
     * rewrites the checkpoint as a fresh start of the current level, which needs levelIndex to be
     * a valid index into levelCompleted (0 to 11). Credits come from checkpointCredits, and
     * checkpoint[2] and [3] get them only when levelIndex is above 0.
     */
    public static final void restartFromCheckpoint() {
        levelFailed = false;
        objectiveCount = 0;
        triggerState = -1;
        eventState = -1;
        ammo = 0;
        GameView.credits = checkpointCredits;
        playState = 0;
        savedGameState = 0;
        gameState = 0;
        levelStarted = false;
        levelEnding = false;
        endCountdown = 0;
        comboCount = 0;
        dialogFinal = false;
        objectivesDestroyed = 0;
        checkpointSlotCount = 0;
        switchState = true;
        dialogPending = false;
        dialogFinal = false;
        dialogCutscene = false;
        dialogId = 0;
        if (!checkpointsDisabled) {
            levelCompleted[levelIndex] = false;
            GameView.checkpoint[13] = -1;
            GameView.checkpoint[14] = -1;
            int startCredits;
            if (levelIndex > 0) {
                startCredits = GameView.credits;
            } else {
                startCredits = 0;
            }
            GameView.checkpoint[2] = startCredits;
            int levelCredits;
            if (levelIndex <= 0) {
                levelCredits = 0;
            } else {
                levelCredits = GameView.credits;
            }
            GameView.checkpoint[3] = levelCredits;
            int restoredCredits;
            if (levelIndex > 0) {
                restoredCredits = GameView.credits;
            } else {
                restoredCredits = 0;
            }
            GameView.checkpoint[3] = restoredCredits;
            GameView.checkpoint[4] = -1;
            GameView.checkpoint[5] = -1;
            GameView.checkpoint[6] = checkpointWeapon;
            GameView.checkpoint[8] = checkpointWeapon;
            GameView.checkpoint[7] = checkpointAmmoType;
            GameView.checkpoint[9] = checkpointAmmoType;
            GameView.checkpoint[10] = checkpointAmmo;
            GameView.checkpoint[21] = 0;
            int slot = 0;
            GameView.checkpoint[20] = -1;
            for (; slot < 6; slot++) {
                GameView.checkpoint[23 + slot] = -1;
                checkpointSlots[slot] = -1;
            }
        }
        ScreenTransition.reset();
        ScreenTransition.count = 0;
        for (int k = 0; k < 9; k++) {
            levelStats[k] = 0;
        }
        System.gc();
    }

    /**
     * Records the current progress in checkpoint, unless checkpoints are disabled, and applies the
     * camera bounds. A lock argument of exactly 1 bounds that side 8192 from the player's
     * position, and anything else uses the world edge. The level-start values [3], [8] and [9] are
     * written only when [8] is still -1 after a reset.
     */
    public static final void storeCheckpoint(int lockLeft, int lockRight, int lockTop, int lockBottom, int spawnX,
            int spawnY) {
        if (!checkpointsDisabled) {
            GameView.checkpoint[0] = 1;
            GameView.checkpoint[1] = levelId;
            GameView.checkpoint[13] = spawnX;
            GameView.checkpoint[14] = spawnY;
            int left;
            if (lockLeft == 1) {
                left = player.posX - 8192;
            } else {
                left = 0;
            }
            GameView.checkpoint[15] = left;
            int right;
            if (lockRight == 1) {
                right = player.posX + 8192;
            } else {
                right = PacketBuffer.worldWidth;
            }
            GameView.checkpoint[16] = right;
            int top;
            if (lockTop == 1) {
                top = player.posY - 8192;
            } else {
                top = 0;
            }
            GameView.checkpoint[17] = top;
            int bottom;
            if (lockBottom != 1) {
                bottom = PacketBuffer.worldHeight;
            } else {
                bottom = player.posY + 8192;
            }
            GameView.checkpoint[18] = bottom;
            GameView.checkpoint[2] = credits;
            GameView.checkpoint[4] = triggerState;
            GameView.checkpoint[5] = eventState;
            GameView.checkpoint[6] = player.stats[15];
            GameView.checkpoint[7] = ammoType;
            GameView.checkpoint[10] = ammo;
            GameView.checkpoint[11] = player.stats[9];
            GameView.checkpoint[19] = levelTime;
            GameView.checkpoint[21] = eventState;
            GameView.checkpoint[20] = triggerState;
            for (int slot = 0; slot < 6; slot++) {
                GameView.checkpoint[23 + slot] = checkpointSlots[slot];
            }
            if (GameView.checkpoint[8] == -1) {
                GameView.checkpoint[8] = player.stats[15];
                GameView.checkpoint[9] = ammoType;
                GameView.checkpoint[3] = GameView.checkpoint[2];
            }
            PacketBuffer.setCameraBounds(GameView.checkpoint[15], GameView.checkpoint[17], GameView.checkpoint[16],
                    GameView.checkpoint[18]);
            checkpointSaved = true;
        }
    }

    /**
     * Reads record 1 of a store that must already exist. A missing store, a failed read or a
     * failed close gives null; an Error thrown during the read is rethrown after closing.
     */
    public static byte[] readRecord(String name) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Throwable failure) {
            try {
                store.closeRecordStore();
                throw failure;
            } catch (Exception e) {
                return null;
            }
        }
        try {
            store.closeRecordStore();
            return record;
        } catch (Exception e) {}
        return null;
    }

    /**
     * Deletes the store first, ignoring failure, and creates it again, so the data normally
     * becomes record 1 of an empty store. setRecord(1) covers a delete that failed and left a
     * record behind. True only when both the write and the close succeed.
     */
    private static boolean writeRecord(byte[] data, String name) {
        RecordStore store;
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {}
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            return false;
        }
        try {
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Throwable failure) {
            try {
                store.closeRecordStore();
                throw failure;
            } catch (Exception e) {
                return false;
            }
        }
        try {
            store.closeRecordStore();
            return true;
        } catch (Exception e) {}
        return false;
    }

    /**
     * storageLoaded is set even when the record is missing or unreadable; the save methods refuse
     * to write until a load has been attempted, so stored data is not overwritten with defaults.
     */
    public final void loadSettingsRecord() {
        byte[] data = readRecord("b");
        if (data != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bytes);
            read: {
                try {
                    loadSettings(stream);
                } catch (Throwable failure) {
                    try {
                        stream.close();
                        throw failure;
                    } catch (Exception e) {
                        break read;
                    }
                }
                try {
                    stream.close();
                } catch (Exception e) {}
            }
        }
        storageLoaded = true;
    }

    public final void loadProgressRecord() {
        byte[] data = readRecord("a");
        if (data != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bytes);
            read: {
                try {
                    loadProgress(stream);
                } catch (Throwable failure) {
                    try {
                        stream.close();
                        throw failure;
                    } catch (Exception e) {
                        break read;
                    }
                }
                try {
                    stream.close();
                } catch (Exception e) {}
            }
        }
        storageLoaded = true;
    }

    /**
     * slot only gates the call, refusing values above 4; every accepted slot writes the same
     * record "a".
     */
    public final boolean saveProgressRecord(int slot) {
        boolean saved = false;
        if (slot <= 4 && storageLoaded) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            boolean written;
            try {
                saveProgress(stream);
                stream.flush();
                written = writeRecord(bytes.toByteArray(), "a");
            } catch (Throwable failure) {
                try {
                    stream.close();
                    throw failure;
                } catch (Exception e) {
                    return saved;
                }
            }
            try {
                saved = written;
                stream.close();
                return written;
            } catch (Exception e) {}
            return saved;
        }
        return false;
    }

    /**
     * slot is not used; settings always go to record "b".
     */
    public final boolean saveSettingsRecord(int slot) {
        boolean saved = false;
        if (storageLoaded) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            boolean written;
            try {
                saveSettings(stream);
                stream.flush();
                written = writeRecord(bytes.toByteArray(), "b");
            } catch (Throwable failure) {
                try {
                    stream.close();
                    throw failure;
                } catch (Exception e) {
                    return saved;
                }
            }
            try {
                saved = written;
                stream.close();
                return written;
            } catch (Exception e) {}
            return saved;
        }
        return false;
    }

    /**
     * Starts sound currentSound unless a started player is busy with a higher priority. Equal
     * priority replaces it. The player is rebuilt for every sound at volume 40.
     */
    public final void playSound(int currentSound, int currentSoundPriority) {
        synchronized (soundLock) {
            if (musicPlayer == null || musicPlayer.getState() != Player.STARTED
                    || currentSoundPriority >= this.currentSoundPriority) {
                if (soundEnabled) {
                    int valid;
                    if (currentSound < 0) {
                        valid = 0;
                    } else {
                        valid = 1;
                    }
                    if (valid != 0) {
                        try {
                            // The previous player is released before a new one is built, so only
                            // one Player exists at a time, and the sound bytes get a fresh stream
                            // on each call.
                            if (musicPlayer != null) {
                                musicPlayer.deallocate();
                                musicPlayer.close();
                                musicPlayer = null;
                            }
                            if (musicPlayer == null) {
                                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[currentSound]),
                                        soundTypes[currentSound]);
                                musicPlayer.realize();
                                ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(40);
                            }
                            // The loop count applies to this start only and goes back to 1, so a
                            // caller sets loopCount just before calling playSound.
                            musicPlayer.setLoopCount(loopCount);
                            musicPlayer.start();
                            loopCount = 1;
                            // The sound and priority are recorded only after a successful start;
                            // an exception leaves the previous values.
                            this.currentSound = currentSound;
                            this.currentSoundPriority = currentSoundPriority;
                        } catch (Exception e) {}
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Stops only when sound is the one last started. Each release step has its own try, so a
     * failing stop does not skip deallocate and close.
     */
    public final void stopSound(int sound) {
        synchronized (soundLock) {
            int valid;
            if (sound < 0) {
                valid = 0;
            } else {
                valid = 1;
            }
            if (valid != 0 && sound == currentSound && musicPlayer != null) {
                try {
                    musicPlayer.stop();
                } catch (Exception e) {}
                try {
                    musicPlayer.deallocate();
                } catch (Exception e) {}
                try {
                    musicPlayer.close();
                } catch (Exception e) {}
                musicPlayer = null;
                System.gc();
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }
            return;
        }
    }

    /**
     * Starts a page: the body text is wrapped to width, and a command of -3 means no softkey,
     * stored as null with -2. addMenuItem then appends items to this builder and buildMenu()
     * finishes it.
     */
    public final void beginMenu(int fontStyle, int width, char[] text, int leftCommand, int rightCommand, Object left,
            Object right) {
        menuBuilder = new PacketBuffer(false, false, false, false);
        menuBuilder.setWidth(width);
        char[][] lines;
        if (text != null) {
            lines = wrapText(text, null, width, fontStyle, true);
        } else {
            lines = null;
        }
        menuBuilder.setText(lines);
        if (leftCommand == -3) {
            menuBuilder.setLeftCommand(null, -2);
        } else {
            menuBuilder.setLeftCommand(left, leftCommand);
        }
        if (rightCommand == -3) {
            menuBuilder.setRightCommand(null, -2);
        } else {
            menuBuilder.setRightCommand(right, rightCommand);
        }
        menuBuilder.setLabel(-1);
        menuBuilder.setIndex(-1);
        menuBuilder.finish();
        menuBuilder.fields[7] = null;
    }

    /**
     * Turns pending pairs into parallel arrays indexed by item: fields[1] wrapped lines, fields[2]
     * targets and fields[3] next pages, the last defaulting to -1. Two addMenuItem calls leave
     * four Vector entries, so count is 4 >> 1 = 2. The builder becomes currentMenu and is cleared,
     * so every page needs a new beginMenu.
     */
    public final PacketBuffer buildMenu() {
        if (pendingItems != null) {
            PacketBuffer menu = this.menuBuilder;
            int count = pendingItems.size() >> 1;
            menu.fields[1] = new char[count][0][0];
            menu.fields[2] = new int[count];
            int[] nextPages = new int[count];
            for (int k = 0; k < count; k++) {
                nextPages[k] = -1;
            }
            int item = 0;
            menu.fields[3] = nextPages;
            for (; item < pendingItems.size(); item += 2) {
                int[] info = (int[]) pendingItems.elementAt(item + 1);
                PacketBuffer builder = this.menuBuilder;
                char[][] lines = (char[][]) pendingItems.elementAt(item);
                int target = info[0];
                int slot = item >> 1;
                ((char[][][]) builder.fields[1])[slot] = lines;
                ((int[]) builder.fields[2])[slot] = target;
                ((int[]) builder.fields[3])[slot] = info[1];
            }
            pendingItems = null;
        }
        currentMenu = this.menuBuilder;
        this.menuBuilder = null;
        return currentMenu;
    }

    /**
     * The file holds a short count followed by that many UTF strings, alternating a language name
     * and its code. Entries "English", "en", "French", "fr" give languageNames "English,French,",
     * languageFiles "/text_en.utf8/text_fr.utf8" and a count of 2. Codes must be two characters to
     * keep the 13-character stride. A missing or broken file sets the count to 1.
     */
    public final void loadLanguages() {
        DataInputStream stream;
        try {
            stream = PacketBuffer.openResource("/langs.utf8");
        } catch (Exception e) {
            languageCount = 1;
            return;
        }
        try {
            int isFile = 0;
            short count = stream.readShort();
            for (int k = 0; k < count; k++) {
                String entry = stream.readUTF();
                if (isFile != 0) {
                    languageFiles = new StringBuffer().append(languageFiles).append("/text_").append(entry)
                            .append(".utf8").toString();
                    isFile = 0;
                } else {
                    languageNames = new StringBuffer().append(languageNames).append(entry).append(',').toString();
                    languageCount++;
                    isFile = 1;
                }
            }
        } catch (Throwable failure) {
            try {
                stream.close();
                throw failure;
            } catch (Exception e) {
                languageCount = 1;
                return;
            }
        }
        try {
            stream.close();
            return;
        } catch (Exception e) {}
        languageCount = 1;
    }

    /**
     * While paused, a fixed message is drawn on black.
     */
    public final void paint(Graphics graphics) {
        // While paused, the game's own rendering is skipped entirely.
        if (paused) {
            Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font previousFont = graphics.getFont();
            graphics.setFont(smallFont);
            String[] lines = new String[5];
            int row = 0;
            lines[0] = "\u63095\u952e\u7ee7\u7eed";
            lines[1] = "";
            lines[2] = "";
            lines[3] = "";
            lines[4] = "";
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            // Start y is height / (font height × 5) plus twice the font height; a 320-pixel screen
            // with a 16-pixel font gives 4 + 32 = 36. Each of the five rows then moves down 5 plus
            // the default font's height, and only the first row has text.
            int lineY = getHeight() / (graphics.getFont().getHeight() * lines.length)
                    + (graphics.getFont().getHeight() << 1);
            for (; row < lines.length; row++) {
                graphics.drawString(lines[row], getWidth() >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += 5 + Font.getDefaultFont().getHeight();
            }
            graphics.setFont(previousFont);
            return;
        }
        synchronized (paintLock) {
            render(graphics);
            // Debug rows: 0 the frame rate, 1 free memory, 2 total memory.
            if (debugLines[0] != null || debugLines[2] != null && font != null) {
                // The clip is reset because render may leave a smaller one.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int lineHeight = font.getLineHeight() + 1;
                int lineY = 0;
                for (int row = 0; row < 3; row++) {
                    char[] text = debugLines[row];
                    if (text != null) {
                        int textWidth = font.measureText(text, 0, text.length);
                        graphics.setColor(16711935);
                        graphics.fillRect(0, lineY, textWidth, lineHeight);
                        graphics.setColor(0);
                        font.drawChars(graphics, text, 0, text.length, 0, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += lineHeight;
                }
            }
            return;
        }
    }

    /**
     * Each iteration handles a pending cheat, snapshots keys, runs update under paintLock,
     * repaints and waits for the frame to finish. It then honours any pause request and sleeps out
     * the rest of the frame interval. When running turns false, the loop ends and the midlet is
     * told it is destroyed.
     */
    public final void run() {
        int frames = 0;
        initKeys();
        lastFrameTime = System.currentTimeMillis();
        long fpsStart = System.currentTimeMillis();
        while (running) {
            // cheatIndex is written by keyPressed on the event thread and handled here once. Index
            // 0 is "#2005" and index 1 is "#2006", both registered by the constructor; later codes
            // go to onCheat.
            if (cheatIndex != -1) {
                if (cheatIndex != 0) {
                    if (cheatIndex == 1) {
                        // toggles the memory readout
                        char[][] lines = this.debugLines;
                        char[] text;
                        if (this.debugLines[2] == null) {
                            text = "N/A".toCharArray();
                        } else {
                            text = null;
                        }
                        lines[1] = text;
                        lines[2] = text;
                    } else {
                        onCheat((String) cheatCodes.elementAt(cheatIndex));
                    }
                } else {
                    // toggles the frame counter
                    char[][] lines = this.debugLines;
                    char[] text;
                    if (this.debugLines[0] == null) {
                        text = "N/A".toCharArray();
                    } else {
                        text = null;
                    }
                    lines[0] = text;
                }
                cheatIndex = -1;
            }
            // Keys are snapshotted before update, so every check in one update sees the same
            // state.
            updateKeys();
            synchronized (paintLock) {
                update(getFrameInterval());
            }
            // serviceRepaints blocks until paint has run, so the frame is drawn before the loop
            // waits.
            repaint();
            serviceRepaints();
            frameCount++;
            int firstWait;
            // In state 1 the loop releases all keys, calls onPause, marks itself waiting (2) and
            // blocks until resume notifies it. In state 3 it does the same without waiting.
            synchronized (this) {
                frames++;
                if (threadState == 1) {
                    releaseAllKeys();
                    onPause();
                    threadState = 2;
                    try {
                        wait();
                    } catch (Exception e) {}
                } else if (threadState == 3) {
                    releaseAllKeys();
                    onPause();
                    threadState = 0;
                }
                firstWait = 1;
            }
            while (true) {
                long now = System.currentTimeMillis();
                long elapsed = now - lastFrameTime;
                // Sleeps until the frame interval has passed since the previous frame boundary;
                // the first check of each frame sleeps at least 1 ms, so the thread always yields.
                // Example: a 66 ms interval with 20 ms used sleeps 46 ms, then the next check
                // finds no time left and starts the new frame.
                int sleepTime = (int) (getFrameInterval() - elapsed);
                if (firstWait != 0) {
                    sleepTime = Math.max(1, sleepTime);
                    firstWait = 0;
                }
                if (sleepTime <= 0) {
                    lastFrameTime = now;
                    char[][] lines = this.debugLines;
                    // The frame counter row is refreshed about once a second with the number of
                    // frames since the last refresh. The memory rows are refreshed every frame
                    // while shown.
                    if (now - fpsStart > 1000) {
                        if (lines[0] != null) {
                            lines[0] = Integer.toString(frames).toCharArray();
                        }
                        frames = 0;
                        fpsStart = now;
                    }
                    if (lines[2] != null) {
                        lines[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        lines[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {}
            }
        }
        if (GameMidlet.instance != null) {
            GameMidlet.instance.notifyDestroyed();
        }
    }

    public final char[][] loadText(String path, int block) {
        char[][] result = null;
        DataInputStream stream;
        try {
            stream = PacketBuffer.openResource(path);
        } catch (Exception e) {
            return result;
        }
        char[][] lines;
        try {
            textOffsets = new int[stream.readShort() << 1];
            for (int k = 0; k < textOffsets.length; k++) {
                textOffsets[k] = stream.readInt();
            }
            int lineIndex = 0;
            int first = textOffsets[block << 1];
            int end = textOffsets[(block << 1) + 1];
            lines = new char[end - first][];
            int filled = 0;
            // reads until the end of the stream ends the loop
            while (true) {
                // result is refreshed before each read, so the path that ends the reading at end
                // of stream still returns the filled lines.
                result = lines;
                String line = stream.readUTF();
                if (line == null) {
                    break;
                }
                if (lineIndex >= first && lineIndex < end) {
                    lines[filled] = line.toCharArray();
                    filled++;
                }
                lineIndex++;
            }
        } catch (Throwable failure) {
            try {
                stream.close();
                throw failure;
            } catch (Exception e) {
                return result;
            }
        }
        try {
            stream.close();
            return lines;
        } catch (Exception e) {}
        return result;
    }

    public static char[][] formatWrapped(PacketBuffer font, char[] text, int width, char[][] args) {
        if (args != null && args.length > 0) {
            // replaces $0..$9 with the matching argument
            int copied = 0;
            // copied marks how much of text has been copied. On a match, the text up to the '$' is
            // appended, followed by the argument. For example, "Hi $0!" with args {"all"} becomes
            // "Hi all!". A '$' and digit without a matching argument stay as written.
            int length = text.length;
            int escape = 0;
            StringBuffer buffer = new StringBuffer();
            for (int pos = 0; pos < length; pos++) {
                char ch = text[pos];
                if (ch != '$') {
                    if (escape != 0 && ch >= '0' && ch <= '9' && ch - 48 < args.length) {
                        int count = pos - 1 - copied;
                        if (text.length != 0) {
                            buffer.append(text, copied, count);
                        }
                        char[] arg = args[ch - 48];
                        if (arg.length != 0) {
                            buffer.append(arg, 0, arg.length);
                        }
                        copied = pos + 1;
                    }
                    escape = 0;
                } else {
                    escape = 1;
                }
            }
            int rest = length - copied;
            if (text.length != 0) {
                buffer.append(text, copied, rest);
            }
            text = new char[buffer.length()];
            if (buffer.length() != 0) {
                buffer.getChars(0, buffer.length(), text, 0);
            }
        }
        int length = text.length;
        Vector lines = new Vector(10);
        if (text.length != 0) {
            int lineStart = 0;
            int breakLength = 0;
            int breakPos = 0;
            StringBuffer buffer = new StringBuffer();
            for (int pos = 0; pos < length; pos++) {
                int endLine = 0;
                char ch = text[pos];
                if (ch != '\n' && ch != '\u0082' && ch != '\u0082' && ch != '\u00ad') {
                    buffer.append(ch);
                }
                // At each space, newline or last character, the words collected so far are
                // measured without the trailing space.
                if (ch == ' ' || pos == length - 1 || ch == '\n') {
                    int wordLength = buffer.length();
                    if (ch == ' ') {
                        wordLength--;
                    }
                    char[] line = new char[wordLength];
                    if (wordLength != 0) {
                        buffer.getChars(0, wordLength, line, 0);
                    }
                    if (font.measureText(line, 0, wordLength) > width) {
                        // A line too wide with no earlier break point is one long word. It is cut
                        // at the last soft hyphen where a "-" still fits, else at the last point
                        // that fits, else by width character by character.
                        if (breakPos == 0) {
                            int tail = 0;
                            int split = 0;
                            for (int back = 0; back < pos - lineStart - breakPos; back++) {
                                if (text[pos - back] != '\u0082' && text[pos - back] != '\u0082'
                                        && text[pos - back] != '\u00ad') {
                                    tail++;
                                } else if (text[pos - back] == '\u00ad') {
                                    char[] hyphen = {'-'};
                                    if (width - font.measureText(hyphen, 0, hyphen.length)
                                            >= font.measureText(line, 0, buffer.length() - tail)) {
                                        buffer.delete(buffer.length() - tail, buffer.length());
                                        split = 1;
                                        buffer.append('-');
                                        pos -= back;
                                        break;
                                    }
                                } else if (font.measureText(line, 0, buffer.length() - tail) <= width) {
                                    buffer.delete(buffer.length() - tail, buffer.length());
                                    split = 1;
                                    pos -= back;
                                    break;
                                }
                            }
                            if (split == 0) {
                                for (int cut = breakPos; cut < buffer.length() - breakLength - 1; cut++) {
                                    if (font.measureText(line, 0, cut) > width) {
                                        buffer.delete(cut - 1, pos - lineStart + 1);
                                        pos = lineStart + (cut - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // With a break point, wrapping goes back to it: pos returns to that
                            // space and the buffer is cut to breakLength, its length before the
                            // space. With room only for "the quick", the text "the quick brown"
                            // ends a line at 9 characters and continues from "brown".
                            pos = breakPos;
                            buffer.delete(breakLength, buffer.length());
                        }
                        endLine = 1;
                    } else if (pos != length - 1 && ch != '\n') {
                        breakPos = pos;
                        breakLength = buffer.length() - 1;
                    } else {
                        endLine = 1;
                    }
                }
                // Each finished line resets the break point and buffer, and the next line starts
                // after pos.
                if (endLine != 0) {
                    int lineLength = buffer.length();
                    char[] finished = new char[lineLength];
                    if (lineLength != 0) {
                        buffer.getChars(0, lineLength, finished, 0);
                    }
                    breakPos = 0;
                    buffer = new StringBuffer();
                    breakLength = 0;
                    lineStart = pos + 1;
                    lines.addElement(finished);
                }
            }
        } else {
            // Empty text still yields one empty line.
            lines.addElement(text);
        }
        char[][] result = new char[lines.size()][];
        for (int k = 0; k < lines.size(); k++) {
            result[k] = (char[]) lines.elementAt(k);
        }
        return result;
    }

    public abstract void saveProgress(DataOutputStream stream);

    public abstract void onMenuCommand(PacketBuffer menu, int command, Object data);

    public abstract void loadProgress(DataInputStream stream);

    public abstract int getParentKey(int key);

    public abstract char[][] getHelpText();

    public abstract void drawMenu(Graphics graphics, PacketBuffer menu);

    public abstract PacketBuffer buildMenu(int pageId);

    public abstract char[][] wrapText(char[] text, char[][] args, int width, int fontStyle, boolean keepLast);

    protected abstract void showText(char[] text, int style);

    protected abstract Object getGameSoftkey();

    protected abstract Object getSkipSoftkey();

    protected abstract Object getRetrySoftkey();

    protected abstract Object getCancelSoftkey();

    public abstract void setGameState(int stateId);
}
