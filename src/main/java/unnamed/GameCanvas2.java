package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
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
    public static boolean blastPending;
    public static int vibrationDuration;

    /**
     * The shell's game states beside GameView's: 2 play, 7 the game menu of suspendGame, and 0,
     * 8, 10 and 11, which the play code sets.
     */
    public static final int STATE_MENU = 1;
    public static final int STATE_TITLE = 3;
    public static final int PAGE_MAIN = 1;
    public static final int PAGE_OPTIONS = 2;
    public static final int PAGE_LANGUAGE = 3;
    public static final int PAGE_HELP = 4;
    public static final int PAGE_CREDITS = 5;
    public static final int PAGE_EXIT = 6;
    public static final int PAGE_GAME_MENU = 7;
    public static final int PAGE_RESULT = 30;
    /**
     * Line ids of text block 0; the ids of the menu items double as their actions.
     */
    public static final int TXT_TITLE = 0;
    public static final int TXT_NEW_GAME = 1;
    public static final int TXT_CONTINUE = 2;
    public static final int TXT_OPTIONS = 3;
    public static final int TXT_HELP = 4;
    public static final int TXT_CREDITS = 5;
    public static final int TXT_EXIT = 6;
    public static final int TXT_SOUND = 7;
    public static final int TXT_VIBRATION = 8;
    public static final int TXT_LANGUAGE_ITEM = 9;
    public static final int TXT_ON = 10;
    public static final int TXT_OFF = 11;
    public static final int TXT_EXIT_QUESTION = 12;
    public static final int TXT_PRESS_KEY = 13;
    public static final int TXT_RESUME = 14;
    public static final int TXT_MAIN_MENU = 15;
    public static final int TXT_PAUSED = 16;
    public static final int TXT_SELECT = 17;
    public static final int TXT_BACK = 18;
    public static final int TXT_NEXT = 19;
    public static final int TXT_PREVIOUS = 20;
    public static final int TXT_YES = 21;
    public static final int TXT_NO = 22;
    public static final int TXT_OK = 23;
    public static final int TXT_MENU = 24;
    public static final int TXT_EXIT_KEY = 25;
    public static final int TXT_CONTINUE_KEY = 26;
    public static final int TXT_PAUSE = 27;
    public static final int TXT_GAME = 28;
    public static final int TXT_SKIP = 29;
    public static final int TXT_RETRY = 30;
    public static final int TXT_CANCEL = 31;
    public static final int TXT_LANGUAGE = 32;
    /**
     * Softkey commands beside GameView's -1 (select the item), -2 (none) and page ids.
     */
    public static final int CMD_NEXT_PAGE = -5;
    public static final int CMD_EXIT = -6;
    public static final int CMD_RESUME = -7;
    /**
     * Key slots of GameView.onKeyEvent.
     */
    public static final int KEY_FIRE = 14;
    public static final int KEY_UP = 15;
    public static final int KEY_DOWN = 16;
    public static final int KEY_LEFT = 17;
    public static final int KEY_RIGHT = 18;
    public static final int KEY_SOFT_LEFT = 21;
    public static final int KEY_SOFT_RIGHT = 22;
    private static final String[] SOUND_FILES = {"/title.mid", "/blast.mid"};
    private static final String[] SOUND_TYPES = {"audio/midi", "audio/midi"};
    private static final int MENU_WIDTH = screenWidth - 16;
    private PacketBuffer titleFont;
    /**
     * Text block 0 of the current language.
     */
    private char[][] texts;
    private int bodyTop;
    private int bodyRows;
    /**
     * Lines of text block 0 for the end of a level.
     */
    public static final int TXT_MISSION_COMPLETE = 40;
    public static final int TXT_MISSION_FAILED = 41;
    public static final int TXT_RESULTS = 42;
    public static final int SOUND_BLAST = 1;
    /**
     * The sprite that marks what a friendly unit stands in or on (frames 14 to 17).
     */
    public static final int MARKER_SPRITE = 4;
    /**
     * Frames that the end of a level (playState 6, or levelFailed) plays before its outcome shows.
     */
    public static final int END_FRAMES = 40;
    private int endFrames;
    /**
     * Text blocks 3, the dialogs by dialog id, and 4, the support page: the credits line, then a
     * line for each weapon from 6 to 14.
     */
    public static final int BLOCK_DIALOGS = 3;
    public static final int BLOCK_SUPPORT = 4;
    /**
     * The page of special weapons that the right softkey opens in play.
     */
    public static final int PAGE_SUPPORT = 8;
    /**
     * How far the reticle moves in a frame while a direction key is held, in world units.
     */
    public static final int RETICLE_STEP = 4 << 8;
    /**
     * switchState as passes 65536 and 131072 last showed it on the tiled areas.
     */
    private boolean areasShown;
    public static final int PAGE_FETCH_NICKNAME = 22;
    public static final int PAGE_NAME_ENTRY = 25;
    public static final int PAGE_REGISTER_NAME = 26;
    public static final int PAGE_OPEN_GAME = 34;
    public static final int PAGE_FETCH_GAMES = 35;
    public static final int PAGE_SEND_SCORE = 59;
    /**
     * Where the online pages' back softkey goes: the shell's main page.
     */
    public static final int PAGE_ONLINE_BACK = PAGE_MAIN;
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

    public GameCanvas2() {
        super();
    }

    /**
     * Starts a level: clears the last one, has the world load this one, and enters play.
     */
    public void startLevel(int levelIndex) {
        stopCurrentSound();
        resetLevel();
        GameView.levelIndex = levelIndex;
        levelId = levelIndex;
        PacketBuffer.loadLevel(levelIndex);
        resumeGame();
    }

    /**
     * Sound 0, looped, while the title and the menus show; nothing while the sound is off.
     */
    private void playMenuMusic() {
        loopCount = -1;
        playSound(0, 0);
    }

    // Steps of the level script and the special weapons go in updatePlay beside steerPlayer: the
    // reticle while playState is 3, a strike while it is 4, a dialog while dialogPending is set, a
    // scripted sequence while gameState is 8; the right softkey (getGameSoftkey) opens the support
    // page, where a special weapon is chosen.
    /**
     * A frame of play: the pause softkey, the keys to the player, then the world's step; at the
     * end of the level its outcome. Nothing runs while no level is loaded (gameState 0).
     */
    private void updatePlay(int delta) {
        if (gameState == 0 || player == null) {
            return;
        }
        if (!levelStarted) {
            beginLevel();
        }
        boolean ending = levelFailed || playState == 6;
        if (ending && endFrames++ >= END_FRAMES) {
            updateOutcome();
            return;
        }
        if (!ending && leftSoftkey != null && isKeyPressed(KEY_SOFT_LEFT)) {
            suspendGame();
            return;
        }
        // A dialog and aiming hold the world still; a scripted sequence (gameState 8) and a strike
        // (playState 4) let it run without the keys; only plain play steers the player.
        if (!ending && dialogPending) {
            updateDialog();
            return;
        }
        if (!ending && playState == 3) {
            updateReticle();
            return;
        }
        if (!ending && gameState == 8) {
            updateSequence();
        } else if (!ending && gameState == 2 && playState == 2) {
            if (isKeyPressed(KEY_SOFT_RIGHT)) {
                suspendGame();
                setMenuPage(PAGE_SUPPORT);
                return;
            }
            steerPlayer();
        }
        stepWorld();
        if (playState == 4) {
            updateStrike();
        }
        if (checkpointSaved) {
            checkpointSaved = false;
            saveProgressRecord(0);
        }
        if (blastPending) {
            blastPending = false;
            playSound(SOUND_BLAST, 1);
            if (vibrationEnabled) {
                vibrate(vibrationDuration);
            }
        }
        // The last objective sets objectivesComplete and endCountdown; the level ends once those
        // frames ran.
        if (objectivesComplete && playState == 2) {
            levelEnding = true;
            if (--endCountdown <= 0) {
                cutsceneSprite = PacketBuffer.createSprite(3);
                playState = 6;
            }
        }
        if (playState == 6 && cutsceneSprite != null) {
            cutsceneSprite.tick();
        }
    }

    /**
     * The first frame of a level: credits come back from the checkpoint of this level, a fresh
     * level adds the credits its file gives and keeps its start as the checkpoint, and the
     * level-start copies that restartFromCheckpoint restores are taken from it.
     */
    private void beginLevel() {
        levelStarted = true;
        playState = 2;
        objectivesComplete = false;
        resultsShown = false;
        endFrames = 0;
        areasShown = true;
        dialogRepeat = false;
        scanIndex = -1;
        ScreenTransition.state = 0;
        if (markerSprite == null) {
            markerSprite = PacketBuffer.createSprite(MARKER_SPRITE);
        }
        if (checkpoint[0] == 1 && checkpoint[1] == levelIndex && checkpoint[2] > 0) {
            credits = checkpoint[2];
        }
        if (checkpoint[8] == -1 || checkpoint[1] != levelIndex) {
            credits += PacketBuffer.levelCredits;
            saveCheckpoint();
        }
        checkpointWeapon = checkpoint[8];
        checkpointAmmoType = checkpoint[9];
        checkpointAmmo = checkpoint[10];
        checkpointCredits = checkpoint[3];
    }

    /**
     * The direction keys walk the player at its speed (diagonals at the same speed), no key stops
     * it; fire held lets it shoot its own weapon at the target that pass 64 chose.
     */
    private void steerPlayer() {
        fireKeyUp = !isKeyDown(KEY_FIRE);
        if (player.hasFlag(0xC0000000)) {
            return;
        }
        // Fire on a pickup that the player touches (its link, marker frame 17) takes the weapon
        // that it was dropped for (type = weapon - 1): one that drawReticle aims (6, 8, 10, 11)
        // as the carried weapon with its ammo, any other as the player's own.
        Unit pickup = player.link;
        if (isKeyPressed(KEY_FIRE) && pickup != null && pickup.entityClass == 7 && pickup.type < 11
                && !pickup.hasFlag(0x40000000)) {
            int weapon = pickup.type + 1;
            if (weapon == 6 || weapon == 8 || weapon == 10 || weapon == 11) {
                ammoType = weapon;
                ammo = Unit.WEAPON_TABLE[weapon][4];
            } else {
                player.stats[15] = weapon;
                player.stats[16] = Unit.WEAPON_TABLE[weapon][2];
                player.stats[31] = Unit.WEAPON_TABLE[weapon][9];
            }
            pickup.startDying(-1);
        }
        int dx = (isKeyDown(KEY_RIGHT) ? 1 : 0) - (isKeyDown(KEY_LEFT) ? 1 : 0);
        int dy = (isKeyDown(KEY_DOWN) ? 1 : 0) - (isKeyDown(KEY_UP) ? 1 : 0);
        if (dx == 0 && dy == 0) {
            // A push, slide or landing keeps its own velocity.
            if (!player.hasFlag(22592 | 16 | 8 | 4)) {
                player.halt();
            }
            return;
        }
        int speed = dx != 0 && dy != 0 ? (player.stats[6] << 8) / 362 : player.stats[6];
        player.walk(direction(dx, dy, false), dx * speed, dy * speed);
    }

    /**
     * One step of the world: visibility, target rings back to grey, every enabled unit's rules,
     * the triggers, the clean-up of the dead, the draw order, the effects and the camera.
     */
    private void stepWorld() {
        processEntities(8, -1, null, null);
        processEntities(262144, -1, null, null);
        for (int k = 0; k < entityCount; k++) {
            if (entities[k].enabled) {
                entities[k].update();
            }
        }
        processEntities(524288, -1, null, null);
        // A switch that turned switchState shows (65536) or hides (131072) the tiled areas.
        if (switchState != areasShown) {
            areasShown = switchState;
            processEntities(switchState ? 65536 : 131072, -1, null, null);
        }
        // The player on an unarmed charge (class 7 type 12, id 5000) sets the charges counting.
        Unit standing = player.link;
        if (objectiveMarker == null && standing != null && standing.entityClass == 7 && standing.type == 12
                && standing.id == 5000) {
            processEntities(16777216, -1, null, null);
        }
        processEntities(2, -1, null, null);
        processEntities(4, -1, null, null);
        BaseLayer.update();
        PacketBuffer.updateCamera();
        // A special weapon's shot pins the targeting (op 64) until its cooldown has run out.
        if (fireCooldown > 0) {
            fireCooldown--;
        } else {
            weaponFired = false;
        }
    }

    /**
     * Aiming a special weapon, with the world still: the direction keys move the reticle within
     * its range, fire (once the fire that chose the weapon is let go) shoots, and the right
     * softkey or the end of a timed weapon's aiming time cancels.
     */
    private void updateReticle() {
        if (reticleFresh) {
            reticleFresh = isKeyDown(KEY_FIRE);
        }
        int dx = (isKeyDown(KEY_RIGHT) ? 1 : 0) - (isKeyDown(KEY_LEFT) ? 1 : 0);
        int dy = (isKeyDown(KEY_DOWN) ? 1 : 0) - (isKeyDown(KEY_UP) ? 1 : 0);
        moveReticle(dx * RETICLE_STEP, dy * RETICLE_STEP);
        if (!reticleFresh && isKeyPressed(KEY_FIRE)) {
            releaseReticle(true);
        } else if (isKeyPressed(KEY_SOFT_RIGHT) || Unit.WEAPON_TABLE[reticleType][7] > 0 && --reticleTimer <= 0) {
            releaseReticle(false);
        }
        PacketBuffer.updateCamera();
    }

    /**
     * A strike or drop runs while pass 33554432 sees one of its shells (strikeState -1); then
     * pass 2048 takes the visible obstacles that pass 1024 marked when it was called.
     */
    private void updateStrike() {
        strikeState = 0;
        processEntities(33554432, -1, null, null);
        if (strikeState != -1) {
            processEntities(2048, -1, null, null);
            playState = 2;
        }
    }

    /**
     * A special weapon chosen on the support page: a strike or drop needs its price in credits,
     * the carried weapon its ammo; refused, the page stays.
     */
    private void chooseWeapon(int type) {
        if (type < 12 ? ammo <= 0 && !infiniteAmmo : credits < Unit.WEAPON_TABLE[type][11]) {
            return;
        }
        selectedWeapon = type;
        resumeGame();
        startReticle(selectedWeapon);
    }

    /**
     * The pending dialog in ScreenTransition's panel: its text slides in and reveals itself, fire
     * shows the rest and then closes it. A dialog id without text closes at once.
     */
    private void updateDialog() {
        if (ScreenTransition.chars == null) {
            char[][] lines = loadCurrentText(BLOCK_DIALOGS);
            if (lines != null && dialogId >= 0 && dialogId < lines.length && lines[dialogId].length > 0) {
                ScreenTransition.mode = 1;
                ScreenTransition.width = ScreenTransition.panelWidth;
                ScreenTransition.height = ScreenTransition.panelHeight;
                ScreenTransition.speed = ScreenTransition.panelTop;
                ScreenTransition.forced = ScreenTransition.finishing = false;
                showText(lines[dialogId], 1);
                return;
            }
        } else if (ScreenTransition.state != 0) {
            if (isKeyPressed(KEY_FIRE)) {
                ScreenTransition.advance();
            }
            return;
        }
        closeDialog();
    }

    /**
     * A closed final dialog ends the level as a negative final id does at once: complete with its
     * cutscene, failed without. A repeating one walks the level's dialogs again (pass 134217729
     * from scanIndex), one after the other.
     */
    private void closeDialog() {
        ScreenTransition.reset();
        dialogPending = false;
        if (dialogFinal) {
            if (dialogCutscene) {
                cutsceneSprite = PacketBuffer.createSprite(3);
                playState = 6;
            } else {
                levelFailed = true;
            }
            dialogFinal = false;
            dialogCutscene = false;
        }
        if (dialogRepeat) {
            dialogRepeat = false;
            scanIndex = 0;
        }
        if (scanIndex != -1) {
            processEntities(134217729, scanIndex, null, null);
            if (!dialogPending) {
                scanIndex = -1;
            }
        }
    }

    /**
     * A scripted sequence: the view goes to the sequence point while the world runs; when its
     * timer ends, or at the skip softkey unless it is locked, control comes back.
     */
    private void updateSequence() {
        if (--sequenceTimer <= 0 || !sequenceLocked && isKeyPressed(KEY_SOFT_RIGHT)) {
            gameState = 2;
            PacketBuffer.setScrollSpeed(80);
            player.setMode(0);
        }
    }

    /**
     * The right softkey's label in play: cancel while aiming, skip in an unlocked sequence, the
     * support page in plain play, none otherwise.
     */
    private Object playSoftkey() {
        if (dialogPending || levelFailed || playState == 6) {
            return null;
        }
        if (playState == 3) {
            return getCancelSoftkey();
        }
        if (gameState == 8) {
            return sequenceLocked ? null : getSkipSoftkey();
        }
        return playState == 2 ? rightSoftkey : null;
    }

    /**
     * The armed objective marker: a ring on it, kept inside the view when it is off screen, and
     * its count in seconds beside it.
     */
    private void drawObjective(Graphics graphics) {
        int top = font.getLineHeight() + 10;
        int x = ImageCache.clamp(PacketBuffer.toScreenX(objectiveMarker.posX), 12, screenWidth - 12);
        int y = ImageCache.clamp(PacketBuffer.toScreenY(objectiveMarker.posY), top, screenHeight - top);
        Layout.resetClip(graphics);
        graphics.setColor(0xFF8000);
        drawTargetRing(graphics, x, y, true);
        char[] count = Integer.toString((objectiveMarker.stats[2] + 19) / 20).toCharArray();
        font.drawChars(graphics, count, 0, count.length, x + 12, y, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * The outcome of an ended level: a dead player (or a failing trigger) fails it, and fire or
     * the left softkey start it again from its checkpoint, which loadLevel resumes at, the right
     * softkey leaves for the main menu; otherwise it is complete, saved, and fire or the left
     * softkey start the next one.
     */
    private void updateOutcome() {
        if (!resultsShown) {
            resultsShown = true;
            levelFailed |= player.hasFlag(Integer.MIN_VALUE);
            if (levelFailed) {
                leftSoftkey = getRetrySoftkey();
                rightSoftkey = getMenuSoftkey();
            } else {
                completeLevel();
                leftSoftkey = getContinueSoftkey();
                rightSoftkey = null;
            }
        } else if (isKeyPressed(KEY_FIRE) || isKeyPressed(KEY_SOFT_LEFT)) {
            if (levelFailed) {
                startLevel(levelIndex);
            } else if (levelIndex + 1 < levelCompleted.length) {
                startLevel(levelIndex + 1);
            } else {
                handleAction(TXT_MAIN_MENU);
            }
        } else if (levelFailed && isKeyPressed(KEY_SOFT_RIGHT)) {
            handleAction(TXT_MAIN_MENU);
        }
    }

    /**
     * Marks the level done and saves the start of the next one, with the credits carried, as
     * the checkpoint that Continue starts from.
     */
    private void completeLevel() {
        levelCompleted[levelIndex] = true;
        if (levelIndex + 1 < levelCompleted.length) {
            for (int k = 0; k < checkpoint.length; k++) {
                if (k != 12) {
                    checkpoint[k] = -1;
                }
            }
            checkpoint[0] = 1;
            checkpoint[1] = levelIndex + 1;
            checkpoint[2] = credits;
        }
        saveProgressRecord(0);
    }

    /**
     * The map, the units in their draw order, the effects, the dialog panel and the HUD; at the
     * end of a level the cutscene sprite, then the outcome.
     */
    private void renderPlay(Graphics graphics) {
        if (gameState == 0 || player == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (resultsShown) {
            char[][] values = new char[4][];
            int[] numbers = {levelStats[0], levelStats[1], levelStats[6], scoreTotal};
            for (int k = 0; k < 4; k++) {
                values[k] = Integer.toString(numbers[k]).toCharArray();
            }
            drawDialog(graphics, text(levelFailed ? TXT_MISSION_FAILED : TXT_MISSION_COMPLETE),
                    formatWrapped(font, text(TXT_RESULTS), Integer.MAX_VALUE, values)[0]);
            drawSoftkeys(graphics, leftSoftkey, rightSoftkey);
            return;
        }
        PacketBuffer.drawMap(graphics);
        processEntities(536870912, -1, null, graphics);
        BaseLayer.draw(graphics);
        if (playState == 3) {
            drawReticle(graphics);
        }
        if (objectiveMarker != null) {
            drawObjective(graphics);
        }
        ScreenTransition.render(graphics);
        drawHud(graphics);
        if (playState == 6 && cutsceneSprite != null) {
            cutsceneSprite.draw((screenWidth - cutsceneSprite.getWidth()) >> 1,
                    (screenHeight - cutsceneSprite.getHeight()) >> 1, graphics);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSoftkeys(graphics, leftSoftkey, playSoftkey());
    }

    /**
     * A strip along the top: the player's health bar, the special weapon's ammo, the credits and
     * the score.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int height = font.getLineHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, height + 2);
        int health = ImageCache.clamp(player.stats[0], 0, player.stats[1]);
        graphics.setColor(health * 4 > player.stats[1] ? 0x00FF00 : 0xFF0000);
        graphics.fillRect(2, (height >> 1) - 2, health * 40 / player.stats[1], 5);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(2, (height >> 1) - 2, 40, 5);
        char[] ammoText = (ammoType == -1 ? "-" : Integer.toString(ammo)).toCharArray();
        font.drawChars(graphics, ammoText, 0, ammoText.length, 48, 1, Graphics.TOP | Graphics.LEFT);
        char[] creditText = ("$" + credits).toCharArray();
        font.drawChars(graphics, creditText, 0, creditText.length, 100, 1, Graphics.TOP | Graphics.HCENTER);
        char[] scoreText = Integer.toString(scoreTotal).toCharArray();
        font.drawChars(graphics, scoreText, 0, scoreText.length, screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * The softkeys' labels at the bottom corners.
     */
    private void drawSoftkeys(Graphics graphics, Object left, Object right) {
        graphics.setColor(0xFFCC00);
        if (left != null) {
            char[] label = (char[]) left;
            font.drawChars(graphics, label, 0, label.length, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            char[] label = (char[]) right;
            font.drawChars(graphics, label, 0, label.length, screenWidth - 2, screenHeight - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private char[] text(int id) {
        return getText(id, texts, 0);
    }

    /**
     * Sets the language, reloads the texts in it and keeps the choice in the settings record.
     */
    private void chooseLanguage(int index) {
        setLanguage(index);
        texts = loadCurrentText(0);
        titleChars = getTitleText();
        saveSettingsRecord(-1);
    }

    public void onMenuAction(PacketBuffer menu, int pageId) {
        int target = ((int[]) menu.fields[2])[menu.getCurrentIndex()];
        if (pageId == PAGE_LANGUAGE) {
            chooseLanguage(target);
            setMenuPage(PAGE_OPTIONS);
            return;
        }
        if (pageId == PAGE_SUPPORT) {
            chooseWeapon(target);
            return;
        }
        handleAction(target);
    }

    /**
     * Draws nothing before initGame: the device may paint the canvas as soon as it is current.
     */
    public void render(Graphics graphics) {
        if (font == null) {
            return;
        }
        switch (gameState) {
            case STATE_TITLE:
                drawDialog(graphics, titleChars, text(TXT_PRESS_KEY));
                char[] version = getVersionText();
                graphics.setColor(0x808080);
                font.drawChars(graphics, version, 0, version.length, screenWidth - 2, screenHeight - 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case STATE_MENU:
            case 7:
                drawMenu(graphics, currentMenu);
                break;
            default:
                renderPlay(graphics);
        }
    }

    /**
     * The loop stops: the sound player goes too.
     */
    public void onPause() {
        stopCurrentSound();
    }

    /**
     * Releases the sound and keeps the progress for the next start.
     */
    public void shutdown() {
        stopCurrentSound();
        saveProgressRecord(0);
    }

    /**
     * Loads the settings, languages, texts, fonts, sounds and progress, shows the title and starts
     * the loop.
     */
    public void initGame() {
        soundLock = new Object();
        soundData = new byte[SOUND_FILES.length][];
        soundTypes = new String[SOUND_FILES.length];
        pageTable = new short[8];
        pageIndex = 0;
        // Statics outlive an earlier run of the MIDlet in the same VM: loadLanguages counts on from
        // languageCount, and hiding that run's canvas set paused.
        languageCount = 0;
        paused = false;
        loadLanguages();
        soundEnabled = true;
        vibrationEnabled = true;
        languageIndex = -1;
        loadSettingsRecord();
        setLanguage(languageIndex == -1 ? defaultLanguage : languageIndex);
        texts = loadCurrentText(0);
        font = createFont();
        titleFont = createTitleFont();
        titleChars = getTitleText();
        bodyTop = 8 + titleFont.getLineHeight() + 6;
        bodyRows = (screenHeight - bodyTop - font.getLineHeight() - 6) / (font.getLineHeight() + 2);
        for (int k = 0; k < SOUND_FILES.length; k++) {
            loadSound(SOUND_FILES[k], SOUND_TYPES[k], k);
        }
        resetCheckpoint();
        loadProgressRecord();
        setGameState(STATE_TITLE);
        playMenuMusic();
        start();
    }

    /**
     * The first start initialises the game; later ones resume the loop.
     */
    public void startGame() {
        if (font == null) {
            initGame();
            return;
        }
        resume();
    }

    protected Object getConfirmSoftkey() {
        return text(TXT_OK);
    }

    protected Object getBackSoftkey() {
        return text(TXT_BACK);
    }

    /**
     * Item targets are the items' text ids; the commands are the CMD_ values.
     */
    public void handleAction(int action) {
        switch (action) {
            case TXT_NEW_GAME:
                resetCheckpoint();
                startLevel(0);
                break;
            case TXT_CONTINUE:
                startLevel(checkpoint[1]);
                break;
            case TXT_SOUND:
            case TXT_VIBRATION:
                if (action == TXT_SOUND) {
                    setSoundEnabled(!soundEnabled);
                    playMenuMusic();
                } else {
                    setVibrationEnabled(!vibrationEnabled);
                }
                saveSettingsRecord(-1);
                int index = currentMenu.getCurrentIndex();
                setMenuPage(PAGE_OPTIONS);
                currentMenu.setIndex(index);
                break;
            case TXT_RESUME:
            case CMD_RESUME:
                resumeGame();
                break;
            case TXT_MAIN_MENU:
                resetLevel();
                resumePending = false;
                setGameState(STATE_MENU);
                playMenuMusic();
                break;
            case CMD_NEXT_PAGE:
                if (isLastPage()) {
                    onMenuCommand(currentMenu, currentMenu.rightAction, rightSoftkey);
                } else {
                    nextPage();
                    if (isLastPage()) {
                        leftSoftkey = null;
                    }
                }
                break;
            case CMD_EXIT:
                GameMidlet.instance.destroyApp(true);
                break;
        }
    }

    public void update(int delta) {
        switch (gameState) {
            case STATE_TITLE:
                for (int key = 0; key < 23; key++) {
                    if (isKeyPressed(key)) {
                        gameState = STATE_MENU;
                    }
                }
                break;
            case STATE_MENU:
            case 7:
                updateMenu();
                break;
            default:
                updatePlay(delta);
        }
    }

    /**
     * Up and down move the selection, fire works as the left softkey.
     */
    private void updateMenu() {
        if (menuPageId == PAGE_NAME_ENTRY && updateNameEntry()) {
            return;
        }
        PacketBuffer menu = currentMenu;
        int[] targets = (int[]) menu.fields[2];
        if (targets != null && (isKeyPressed(KEY_UP) || isKeyPressed(KEY_DOWN))) {
            int count = targets.length;
            int index = (menu.getCurrentIndex() + (isKeyPressed(KEY_UP) ? count - 1 : 1)) % count;
            menu.setIndex(index);
            int base = pageIndex << 3;
            if (index < pageTable[base]) {
                pageTable[base] = (short) index;
            } else if (index >= pageTable[base] + pageTable[base + 1]) {
                pageTable[base] = (short) (index - pageTable[base + 1] + 1);
            }
        }
        if (isKeyPressed(KEY_FIRE) || isKeyPressed(KEY_SOFT_LEFT) && leftSoftkey != null) {
            onMenuCommand(menu, menu.leftAction, leftSoftkey);
        } else if (isKeyPressed(KEY_SOFT_RIGHT) && rightSoftkey != null) {
            onMenuCommand(menu, menu.rightAction, rightSoftkey);
        }
    }

    protected Object getYesSoftkey() {
        return text(TXT_YES);
    }

    protected Object getPauseSoftkey() {
        return text(TXT_PAUSE);
    }

    protected Object getNoSoftkey() {
        return text(TXT_NO);
    }

    protected char[] getVersionText() {
        return GameMidlet.instance.getAppProperty("MIDlet-Version").toCharArray();
    }

    /**
     * Only #2005 and #2006 are registered, and run handles both.
     */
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
        return 50;
    }

    /**
     * The name and version, then text block 2.
     */
    public char[][] getCreditsText() {
        char[][] lines = loadCurrentText(2);
        char[][] credits = new char[lines.length + 1][];
        credits[0] = new StringBuffer().append(getAppName()).append(' ').append(getVersionText()).toString()
                .toCharArray();
        System.arraycopy(lines, 0, credits, 1, lines.length);
        return credits;
    }

    /**
     * Record "b": sound, vibration, language index, player name.
     */
    public void saveSettings(DataOutputStream stream) {
        try {
            stream.writeBoolean(soundEnabled);
            stream.writeBoolean(vibrationEnabled);
            stream.writeInt(languageIndex);
            stream.writeUTF(new String(getPlayerName(false)));
        } catch (IOException e) {}
    }

    public void loadSettings(DataInputStream stream) {
        try {
            setSoundEnabled(stream.readBoolean());
            setVibrationEnabled(stream.readBoolean());
            languageIndex = stream.readInt();
            playerName = stream.readUTF().toCharArray();
        } catch (IOException e) {}
    }

    protected PacketBuffer createFont() {
        PacketBuffer font = new PacketBuffer(false, false, false, false);
        font.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        return font;
    }

    protected char[] getAppName() {
        return GameMidlet.instance.getAppProperty("MIDlet-Name").toCharArray();
    }

    protected Object getSelectSoftkey() {
        return text(TXT_SELECT);
    }

    protected Object getNextSoftkey() {
        return text(TXT_NEXT);
    }

    protected Object getPreviousSoftkey() {
        return text(TXT_PREVIOUS);
    }

    protected Object getMenuSoftkey() {
        return text(TXT_MENU);
    }

    protected Object getExitSoftkey() {
        return text(TXT_EXIT_KEY);
    }

    protected Object getContinueSoftkey() {
        return text(TXT_CONTINUE_KEY);
    }

    /**
     * A framed box in the middle of a black screen: the title in the title font over the wrapped
     * text.
     */
    protected void drawDialog(Graphics graphics, char[] title, char[] text) {
        char[][] lines = wrapText(text, null, MENU_WIDTH - 8, 0, true);
        int lineHeight = font.getLineHeight();
        int height = titleFont.getLineHeight() + 12 + lines.length * lineHeight;
        int top = (screenHeight - height) >> 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x808080);
        graphics.drawRect(4, top - 4, screenWidth - 9, height + 8);
        graphics.setColor(0xFFCC00);
        titleFont.drawChars(graphics, title, 0, title.length, screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);
        int y = top + titleFont.getLineHeight() + 12;
        for (int k = 0; k < lines.length; k++, y += lineHeight) {
            font.drawChars(graphics, lines[k], 0, lines[k].length, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected int getResultPage() {
        return PAGE_RESULT;
    }

    protected PacketBuffer createTitleFont() {
        PacketBuffer font = new PacketBuffer(false, false, false, false);
        font.systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        return font;
    }

    protected char[] getTitleText() {
        return text(TXT_TITLE);
    }

    /**
     * A page of text, helpLines, shown a screen at a time: the left softkey turns the page and
     * leaves from the last one, the right softkey goes back to backPage.
     */
    protected PacketBuffer createList(int titleId, int backPage) {
        StringBuffer joined = new StringBuffer();
        for (int k = 0; k < helpLines.length; k++) {
            joined.append(k == 0 ? "" : "\n").append(helpLines[k]);
        }
        beginMenu(getMenuStyle(), MENU_WIDTH, joined.toString().toCharArray(), CMD_NEXT_PAGE, backPage,
                getNextSoftkey(), getBackSoftkey());
        PacketBuffer menu = buildMenu();
        menu.setLabel(titleId);
        setPageRows(((char[][]) menu.fields[0]).length, bodyRows);
        if (isLastPage()) {
            menu.fields[4] = null;
        }
        return menu;
    }

    /**
     * A question with yes and no softkeys.
     */
    protected PacketBuffer createDialog(int textId, int yesCommand, int noCommand) {
        beginMenu(getMenuStyle(), MENU_WIDTH, text(textId), yesCommand, noCommand, getYesSoftkey(), getNoSoftkey());
        PacketBuffer menu = buildMenu();
        setPageRows(((char[][]) menu.fields[0]).length, bodyRows);
        return menu;
    }

    /**
     * Row pageIndex of pageTable: the first shown line or item, how many are shown, how many
     * there are.
     */
    private void setPageRows(int count, int shown) {
        int base = pageIndex << 3;
        pageTable[base] = 0;
        pageTable[base + 1] = (short) shown;
        pageTable[base + 4] = (short) count;
        pageTable[base + 5] = 0;
    }

    /**
     * Record "a": the checkpoint, the completed levels and the credits.
     */
    public void saveProgress(DataOutputStream stream) {
        try {
            for (int k = 0; k < checkpoint.length; k++) {
                stream.writeInt(checkpoint[k]);
            }
            for (int k = 0; k < levelCompleted.length; k++) {
                stream.writeBoolean(levelCompleted[k]);
            }
            stream.writeInt(credits);
        } catch (IOException e) {}
    }

    /**
     * -1 and -2 are GameView's select and none, a page id opens that page, the rest are actions.
     */
    public void onMenuCommand(PacketBuffer menu, int command, Object data) {
        if (command == -1) {
            selectMenuItem();
        } else if (command >= 0) {
            setMenuPage(command);
        } else if (command != -2) {
            handleAction(command);
        }
    }

    public void loadProgress(DataInputStream stream) {
        try {
            for (int k = 0; k < checkpoint.length; k++) {
                checkpoint[k] = stream.readInt();
            }
            for (int k = 0; k < levelCompleted.length; k++) {
                levelCompleted[k] = stream.readBoolean();
            }
            credits = stream.readInt();
        } catch (IOException e) {}
    }

    /**
     * The arrows and fire fall back on the keypad's 2, 8, 4, 6 and 5; the softkeys and the rest
     * have no parent.
     */
    public int getParentKey(int key) {
        switch (key) {
            case KEY_UP:
                return 2;
            case KEY_DOWN:
                return 8;
            case KEY_LEFT:
                return 4;
            case KEY_RIGHT:
                return 6;
            case KEY_FIRE:
                return 5;
            default:
                return -1;
        }
    }

    public char[][] getHelpText() {
        return loadCurrentText(1);
    }

    /**
     * The heading, the page's text from the current page row, the items with the selected one
     * marked, and the softkeys.
     */
    public void drawMenu(Graphics graphics, PacketBuffer menu) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int x = screenWidth >> 1;
        if (menu.label >= 0) {
            char[] heading = text(menu.label);
            graphics.setColor(0xFFCC00);
            titleFont.drawChars(graphics, heading, 0, heading.length, x, 8, Graphics.TOP | Graphics.HCENTER);
        }
        int rowHeight = font.getLineHeight() + 2;
        int y = bodyTop;
        graphics.setColor(0xFFFFFF);
        char[][] lines = (char[][]) menu.fields[0];
        char[][][] items = (char[][][]) menu.fields[1];
        if (lines != null) {
            int first = items == null ? getPageStart() : 0;
            int end = Math.min(lines.length, first + bodyRows);
            for (int k = first; k < end; k++, y += rowHeight) {
                font.drawChars(graphics, lines[k], 0, lines[k].length, items == null ? 8 : x, y,
                        Graphics.TOP | (items == null ? Graphics.LEFT : Graphics.HCENTER));
            }
        }
        if (items != null) {
            int first = getPageStart();
            int end = Math.min(items.length, first + getPageSize());
            for (int k = first; k < end; k++) {
                if (k == menu.getCurrentIndex()) {
                    graphics.setColor(0x3050A0);
                    graphics.fillRect(4, y - 1, screenWidth - 8, items[k].length * rowHeight + 2);
                }
                graphics.setColor(0xFFFFFF);
                for (int line = 0; line < items[k].length; line++, y += rowHeight) {
                    font.drawChars(graphics, items[k][line], 0, items[k][line].length, x, y,
                            Graphics.TOP | Graphics.HCENTER);
                }
                y += 4;
            }
        }
        drawSoftkeys(graphics, leftSoftkey, rightSoftkey);
    }

    /**
     * Builds page pageId through beginMenu, addMenuItem and buildMenu(); pages that are not the
     * shell's go to buildOnlinePage.
     */
    public PacketBuffer buildMenu(int pageId) {
        int style = getMenuStyle();
        int back = gameState == 7 ? PAGE_GAME_MENU : PAGE_MAIN;
        int heading = -1;
        switch (pageId) {
            case PAGE_MAIN:
                beginMenu(style, MENU_WIDTH, null, -1, -3, getSelectSoftkey(), null);
                addMenuItem(style, TXT_NEW_GAME, text(TXT_NEW_GAME), null, -1);
                if (checkpoint[0] == 1) {
                    addMenuItem(style, TXT_CONTINUE, text(TXT_CONTINUE), null, -1);
                }
                addMenuItem(style, TXT_OPTIONS, text(TXT_OPTIONS), null, PAGE_OPTIONS);
                addMenuItem(style, TXT_HELP, text(TXT_HELP), null, PAGE_HELP);
                addMenuItem(style, TXT_CREDITS, text(TXT_CREDITS), null, PAGE_CREDITS);
                addMenuItem(style, TXT_ONLINE_NICKNAME, text(TXT_ONLINE_NICKNAME), null, PAGE_FETCH_NICKNAME);
                addMenuItem(style, TXT_ONLINE_NAME, text(TXT_ONLINE_NAME), null, PAGE_NAME_ENTRY);
                addMenuItem(style, TXT_ONLINE_SCORE, text(TXT_ONLINE_SCORE), null, PAGE_SEND_SCORE);
                addMenuItem(style, TXT_ONLINE_GAMES, text(TXT_ONLINE_GAMES), null, PAGE_FETCH_GAMES);
                addMenuItem(style, TXT_EXIT, text(TXT_EXIT), null, PAGE_EXIT);
                heading = TXT_TITLE;
                break;
            case PAGE_GAME_MENU:
                beginMenu(style, MENU_WIDTH, null, -1, CMD_RESUME, getSelectSoftkey(), getBackSoftkey());
                addMenuItem(style, TXT_RESUME, text(TXT_RESUME), null, -1);
                addMenuItem(style, TXT_OPTIONS, text(TXT_OPTIONS), null, PAGE_OPTIONS);
                addMenuItem(style, TXT_HELP, text(TXT_HELP), null, PAGE_HELP);
                addMenuItem(style, TXT_MAIN_MENU, text(TXT_MAIN_MENU), null, -1);
                heading = TXT_PAUSED;
                break;
            case PAGE_OPTIONS:
                beginMenu(style, MENU_WIDTH, null, -1, back, getSelectSoftkey(), getBackSoftkey());
                addMenuItem(style, TXT_SOUND, text(TXT_SOUND), new char[][] {text(soundEnabled ? TXT_ON : TXT_OFF)}, -1);
                addMenuItem(style, TXT_VIBRATION, text(TXT_VIBRATION),
                        new char[][] {text(vibrationEnabled ? TXT_ON : TXT_OFF)}, -1);
                if (canSelectLanguage()) {
                    addMenuItem(style, TXT_LANGUAGE_ITEM, text(TXT_LANGUAGE_ITEM),
                            new char[][] {getLanguageName(languageIndex)}, PAGE_LANGUAGE);
                }
                heading = TXT_OPTIONS;
                break;
            case PAGE_LANGUAGE:
                beginMenu(style, MENU_WIDTH, null, -1, PAGE_OPTIONS, getSelectSoftkey(), getBackSoftkey());
                for (int k = 0; k < languageCount; k++) {
                    addMenuItem(style, k, getLanguageName(k), null, -1);
                }
                heading = TXT_LANGUAGE;
                break;
            case PAGE_HELP:
                helpLines = getHelpText();
                return createList(TXT_HELP, back);
            case PAGE_CREDITS:
                helpLines = getCreditsText();
                return createList(TXT_CREDITS, PAGE_MAIN);
            case PAGE_EXIT:
                return createDialog(TXT_EXIT_QUESTION, CMD_EXIT, PAGE_MAIN);
            case PAGE_SUPPORT:
                // The carried weapon with its ammo, then the strikes and the drop with their price.
                char[][] support = loadCurrentText(BLOCK_SUPPORT);
                beginMenu(style, MENU_WIDTH, formatWrapped(font, support[0], Integer.MAX_VALUE,
                        new char[][] {Integer.toString(credits).toCharArray()})[0], -1, CMD_RESUME,
                        getSelectSoftkey(), getBackSoftkey());
                if (ammoType >= 6 && ammoType < 12) {
                    addMenuItem(style, ammoType, support[ammoType - 5],
                            new char[][] {Integer.toString(ammo).toCharArray()}, -1);
                }
                for (int type = 12; type <= 14; type++) {
                    addMenuItem(style, type, support[type - 5],
                            new char[][] {("$" + Unit.WEAPON_TABLE[type][11]).toCharArray()}, -1);
                }
                heading = TXT_GAME;
                break;
            default:
                return withPageRows(buildOnlinePage(pageId));
        }
        PacketBuffer menu = buildMenu();
        menu.setLabel(heading);
        if (pageId == PAGE_LANGUAGE) {
            menu.setIndex(languageIndex);
        }
        return withPageRows(menu);
    }

    private PacketBuffer withPageRows(PacketBuffer menu) {
        if (menu.fields[2] != null) {
            setPageRows(((int[]) menu.fields[2]).length, bodyRows * (font.getLineHeight() + 2) / (font.getLineHeight() + 6));
        }
        return menu;
    }

    public char[][] wrapText(char[] text, char[][] args, int width, int fontStyle, boolean keepLast) {
        return formatWrapped(fontStyle == 1 ? titleFont : font, text, width, args);
    }

    /**
     * Hands the text to ScreenTransition's panel; style is its reveal variant.
     */
    protected void showText(char[] text, int style) {
        ScreenTransition.chars = text;
        ScreenTransition.variant = style;
        ScreenTransition.fadeIn = true;
        ScreenTransition.begin();
    }

    protected Object getGameSoftkey() {
        return text(TXT_GAME);
    }

    protected Object getSkipSoftkey() {
        return text(TXT_SKIP);
    }

    protected Object getRetrySoftkey() {
        return text(TXT_RETRY);
    }

    protected Object getCancelSoftkey() {
        return text(TXT_CANCEL);
    }

    /**
     * The title and the main menu show page PAGE_MAIN (the title draws over it), the game menu of
     * suspendGame page PAGE_GAME_MENU.
     */
    public void setGameState(int stateId) {
        gameState = stateId;
        if (stateId == STATE_TITLE || stateId == STATE_MENU) {
            setMenuPage(PAGE_MAIN);
        } else if (stateId == 7) {
            setMenuPage(PAGE_GAME_MENU);
        }
    }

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
        beginMenu(style, MENU_WIDTH, body, leftCommand, PAGE_ONLINE_BACK, left, getBackSoftkey());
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

    // The handler is the one of the callback's shape whose page stands beside the request's other
    // pages. Failures with the request id only: the record's is unavailable (32); the
    // recommendations' goes to 38 beside 36 and 37; the value's refusal to 33; the submit's to 60
    // beside 61. The nickname's failure code to onFailure, whose -40 page 24 stands beside 23; the
    // value taken to onValueSent (31). The submit's answer to onRequestComplete, which submits the
    // waiting request the same way; the query's answer to onRequestDone.
    public void onRecordFailed(int requestId) {
        onUnavailable(requestId);
    }

    public void onRecommendationsFailed(int requestId) {
        onListFailed(requestId);
    }

    public void onValueRefused(int requestId) {
        onRejected(requestId);
    }

    public void onSubmitFailed(int requestId) {
        onTimeout(requestId);
    }

    public void onValueAccepted(int requestId, int code) {
        onValueSent(requestId, code);
    }

    public void onNicknameFailed(int requestId, int code) {
        onFailure(requestId, code);
    }

    public void showMessage(String message) {
    }

    public void onSubmitAnswered(int requestId, int code, String text) {
        onRequestComplete(requestId, code, text);
    }

    public void onQueryAnswered(int requestId, int code, String text) {
        onRequestDone(requestId, code, text);
    }

    public void onNicknameReceived(int requestId, String name) {
        onNameReceived(requestId, name);
    }

    public void onRecordReceived(int requestId, Terrain result, String text, int code) {
        onResult(requestId, (PacketBuffer) result, text, code);
    }

    public void onRecommendationsReceived(int requestId, Vector results) {
        onListReceived(requestId, results);
    }

    public void onLookupAccepted(int requestId, String name, String message) {
        onMessageWithName(requestId, name, message);
    }

    public void onLookupRefused(int requestId, String text, int code) {
        onMessage(requestId, text, code);
    }
}
