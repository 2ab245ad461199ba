/*
 * Checks the scripted parts of levels: the support menu and its aiming and strikes, dialogs and
 * sequences started by triggers, switches and doors, checkpoints, objective markers, rail cars,
 * pickups and level credits. Tests walk the player onto a trigger with walk, or spawn a trigger at
 * his feet with trigger, then watch the static state in GameView, ScreenTransition and
 * PacketBuffer while frames run. Writes to that state go through Emulator.locked so that they fall
 * between frames. The @After hook returns to the main menu, so each test starts from a fresh
 * level.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class ScriptTest {
    private static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, RIGHT_SOFTKEY = -7;

    @After
    public void leavePlay() throws Exception {
        Emulator.leavePlay();
    }

    /**
     * Puts the player at x, y and walks him with keyCode for frames frames.
     */
    private static void walk(GameCanvas2 game, int x, int y, int keyCode, int frames) throws Exception {
        // Both coordinates are set in one locked step; the key is then held for the given frames,
        // and two more frames run after release.
        Emulator.locked(() -> {
            GameView.player.posX = x << 8;
            GameView.player.posY = y << 8;
        });
        game.keyPressed(keyCode);
        Emulator.frames(frames);
        game.keyReleased(keyCode);
        Emulator.frames(2);
    }

    /**
     * The player's death, through the hit that Unit takes, then its dying frames and the outcome.
     */
    private static void kill() throws Exception {
        // Health is cut to 1 so that the hit passed to takeHit ends it; the wait then covers the
        // dying frames.
        Emulator.locked(() -> {
            GameView.player.stats[0] = 1;
            GameView.player.takeHit(1, false, false, 256, 0);
        });
        Emulator.waitFor(() -> GameView.resultsShown);
    }

    private static void closeDialog(GameCanvas2 game) throws Exception {
        // The panel must reach state 5 before the presses count; the first FIRE reveals the rest
        // of the text and the second closes it, as the dialog test checks.
        Emulator.waitFor(() -> ScreenTransition.state == 5);
        Emulator.press(game, FIRE, FIRE);
        Emulator.waitFor(() -> !GameView.dialogPending);
    }

    @Test
    public void theSupportPageAimsAWeaponWithinItsRangeFiresOrCancelsAndStrikesCostCredits() throws Exception {
        GameCanvas2 game = Emulator.play(3);
        // Level 3 must start with 1000 credits.
        assertEquals("level 3 gives its credits", 1000, GameView.credits);
        int ammo = GameView.ammo;
        // The right softkey must open PAGE_SUPPORT, and FIRE on its first entry must enter aiming,
        // playState 3.
        Emulator.press(game, RIGHT_SOFTKEY);
        assertEquals(GameCanvas2.PAGE_SUPPORT, game.menuPageId);
        Emulator.press(game, FIRE);
        assertEquals("the grenades aim", 3, GameView.playState);
        // Thirty frames of UP push the reticle further than it may go, so its y must be clamped to
        // the player's y minus STAT_TABLE[8][3][3].
        Emulator.hold(game, UP, 30);
        assertEquals("no farther than their range", GameView.player.posY - Unit.STAT_TABLE[8][3][3],
                GameView.reticleY);
        // Firing must cost one ammo, launch a projectile and return to playState 2.
        Emulator.press(game, FIRE);
        assertEquals(2, GameView.playState);
        assertEquals(ammo - 1, GameView.ammo);
        assertNotNull("a grenade flies", GameView.projectile);

        // Opening aim and leaving it with the right softkey must cost no ammo.
        Emulator.press(game, RIGHT_SOFTKEY, FIRE, RIGHT_SOFTKEY);
        assertEquals("cancelled", 2, GameView.playState);
        assertEquals(ammo - 1, GameView.ammo);

        // With 999 credits the entry two DOWN presses away must be refused and the support page
        // must stay. With 1000 credits it must be bought, leaving 0, so the strike costs exactly
        // 1000.
        Emulator.locked(() -> GameView.credits = 999);
        Emulator.press(game, RIGHT_SOFTKEY, DOWN, DOWN, FIRE);
        assertEquals("the shell strike is refused", GameCanvas2.PAGE_SUPPORT, game.menuPageId);
        Emulator.locked(() -> GameView.credits = 1000);
        Emulator.press(game, FIRE, FIRE);
        assertEquals("the strike is paid", 0, GameView.credits);
        assertEquals("and falls", 4, GameView.playState);
    }

    @Test
    public void aShellStrikeAtTheMapsTopDropsEveryShellAndThePlayerWalksOn() throws Exception {
        GameCanvas2 game = Emulator.play(4);
        // He walks to near the top of level 4's map; the strike must still spawn all 12 shells,
        // counted as entities of class 8 and type 7, and control must then come back.
        walk(game, 40, 96, RIGHT, 20);
        Emulator.press(game, RIGHT_SOFTKEY, DOWN, DOWN, FIRE, FIRE);
        int shells = 0;
        for (int i = 0; i < GameView.entityCount; i++) {
            shells += GameView.entities[i].entityClass == 8 && GameView.entities[i].type == 7 ? 1 : 0;
        }
        assertEquals("every shell falls", 12, shells);
        Emulator.waitFor(() -> GameView.playState == 2);
        int x = GameView.player.posX;
        Emulator.hold(game, RIGHT, 5);
        assertTrue("the player walks on", GameView.player.posX > x);
    }

    @Test
    public void aDialogTriggerShowsItsTextInThePanelUntilTwoKeysCloseIt() throws Exception {
        GameCanvas2 game = Emulator.play(0);
        // Walking up from 104, 290 reaches the dialog trigger. The text shown must be entry 1 of
        // the level's BLOCK_DIALOGS, the same array that ScreenTransition.chars holds.
        walk(game, 104, 290, UP, 10);
        assertTrue(GameView.dialogPending);
        char[] text = game.loadCurrentText(GameCanvas2.BLOCK_DIALOGS)[1];
        assertArrayEquals(text, ScreenTransition.chars);
        Unit enemy = Emulator.withId(11);
        int x = enemy.posX;
        // In state 5 the text is still only partly shown and enemy 11 has not moved, so the world
        // is held while the dialog is open.
        Emulator.waitFor(() -> ScreenTransition.state == 5);
        assertTrue("revealing", ScreenTransition.count < text.length);
        assertEquals("the world waits", x, enemy.posX);
        // The first FIRE must show every character, and the second must set state 0 and clear
        // dialogPending.
        Emulator.press(game, FIRE);
        assertEquals("one key shows the rest", text.length, ScreenTransition.count);
        Emulator.press(game, FIRE);
        Emulator.waitFor(() -> !GameView.dialogPending);
        assertEquals("the next closes it", 0, ScreenTransition.state);
        int y = GameView.player.posY;
        Emulator.hold(game, UP, 3);
        assertTrue("play goes on", GameView.player.posY < y);
    }

    @Test
    public void aSequenceTriggerMovesTheViewThenGivesControlBack() throws Exception {
        GameCanvas2 game = Emulator.play(5);
        // Level 5's trigger at 104, 266 must switch to gameState 8, in which UP no longer moves
        // him while cameraY falls.
        walk(game, 104, 266, UP, 6);
        assertEquals(8, GameView.gameState);
        int y = GameView.player.posY;
        int cameraY = PacketBuffer.cameraY;
        Emulator.hold(game, UP, 10);
        assertEquals("the keys do not walk him", y, GameView.player.posY);
        assertTrue("the view goes to the square", PacketBuffer.cameraY < cameraY);
        // sequenceTimer is cut to 3 so that the sequence ends within the next 4 frames instead of
        // running its full length.
        Emulator.locked(() -> GameView.sequenceTimer = 3);
        Emulator.frames(4);
        assertEquals(2, GameView.gameState);
        Emulator.hold(game, UP, 3);
        assertTrue("control is back", GameView.player.posY < y);
    }

    @Test
    public void aSwitchOpensTheDoorAndTheOnePastItShutsIt() throws Exception {
        GameCanvas2 game = Emulator.play(6);
        // Door 16 must hold him at y 256 or below. Switch 17 at 40, 312 disables the door so that
        // he passes above y 240, and switch 18 at 168, 200 enables it again, stopping him on the
        // way back down.
        walk(game, 104, 262, UP, 8);
        assertTrue("the door stops him", GameView.player.posY >= 256 << 8);
        walk(game, 40, 312, UP, 5);
        assertFalse("switch 17 opened it", Emulator.withId(16).enabled);
        walk(game, 104, 262, UP, 12);
        assertTrue("he goes through", GameView.player.posY < 240 << 8);
        walk(game, 168, 200, DOWN, 5);
        assertTrue("switch 18 shut it", Emulator.withId(16).enabled);
        walk(game, 104, 226, DOWN, 8);
        assertTrue("the door stops him again", GameView.player.posY <= 240 << 8);
    }

    @Test
    public void retryAfterACheckpointStartsThere() throws Exception {
        GameCanvas2 game = Emulator.play(1);
        // Walking up to 104, 222 passes the checkpoint, which must store y 200 << 8 at
        // checkpoint[14]; retry after death must restart at pixel 104, 200.
        walk(game, 104, 222, UP, 6);
        assertEquals(200 << 8, GameView.checkpoint[14]);
        kill();
        assertTrue(GameView.levelFailed);
        Emulator.press(game, FIRE);
        assertEquals(2, GameView.playState);
        assertEquals(104 << 8, GameView.player.posX);
        assertEquals(200 << 8, GameView.player.posY);
    }

    @Test
    public void theObjectiveMarkerShowsWhereTheLevelPutsItUntilItsCountRunsOut() throws Exception {
        GameCanvas2 game = Emulator.play(2);
        Unit marker = Emulator.withId(20);
        // Switch 18 must make entity 20 the objective marker, with objectiveCount 1.
        walk(game, 184, 330, UP, 6);
        assertEquals("switch 18 arms the marker", marker, GameView.objectiveMarker);
        assertEquals(1, GameView.objectiveCount);
        // Paints a frame and samples a 30 × 30 block around the marker's screen point, clamped at
        // the left, top and bottom of the screen, looking for any pixel of 0xFF8000.
        Image view = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        int[] ring = new int[30 * 30];
        Emulator.locked(() -> {
            game.paint(view.getGraphics());
            int x = Math.max(0, PacketBuffer.toScreenX(marker.posX) - 15);
            int y = Math.max(0, PacketBuffer.toScreenY(marker.posY) - 15);
            view.getRGB(ring, 0, 30, x, Math.min(y, GameCanvas2.screenHeight - 30), 30, 30);
        });
        boolean shown = false;
        for (int pixel : ring) {
            shown |= (pixel & 0xFFFFFF) == 0xFF8000;
        }
        assertTrue("a ring on it", shown);
        // stats[2] is set to 3 so that the marker's count runs out within 6 frames; the marker,
        // the objective count and entity 20 must then all be gone.
        Emulator.locked(() -> marker.stats[2] = 3);
        Emulator.frames(6);
        assertNull("its count ran out", GameView.objectiveMarker);
        assertEquals(0, GameView.objectiveCount);
        assertNull(Emulator.withId(20));
    }

    /**
     * A trigger of class 6 type 3 with id and flags at the player, as a level file gives one.
     */
    private static void trigger(int id, int flags) throws Exception {
        Emulator.locked(() -> {
            // Passes class 6, type 3, the given id and flags, and the player's position. The new
            // trigger is the last entry of entities, and setting enabled lets it act in the
            // following frames.
            GameView.spawnEntity(6, 3, id, GameView.player.posX, GameView.player.posY, 0, -1, -1, -1, 0, flags, -1, -1,
                    -1);
            GameView.entities[GameView.entityCount - 1].enabled = true;
        });
    }

    @Test
    public void aTimedAimRunsOutWithTheAmmoKeptWhileAnUntimedOneWaits() throws Exception {
        GameCanvas2 game = Emulator.play(0);
        int ammo = GameView.ammo;
        Emulator.press(game, RIGHT_SOFTKEY, FIRE);
        // reticleTimer 2 must run out within the next 3 frames, returning to play with the ammo
        // unchanged.
        Emulator.locked(() -> GameView.reticleTimer = 2);
        Emulator.frames(3);
        assertEquals(2, GameView.playState);
        assertEquals(ammo, GameView.ammo);

        // With ammoType 10 the reticle type must be 10, and aiming must still go on after 5 frames
        // because this weapon has no aiming time.
        Emulator.locked(() -> GameView.ammoType = 10);
        Emulator.press(game, RIGHT_SOFTKEY, FIRE);
        assertEquals(10, GameView.reticleType);
        Emulator.frames(5);
        assertEquals("the flamer has no aiming time", 3, GameView.playState);
    }

    @Test
    public void aDropTakesTheObstaclesInViewOnceItsShellIsGone() throws Exception {
        GameCanvas2 game = Emulator.play(5);
        // Moved to y 150 so that entity 12 is visible after 12 frames.
        Emulator.locked(() -> GameView.player.posY = 150 << 8);
        Emulator.frames(12);
        assertTrue(Emulator.withId(12).visible);
        // Buying the support entry reached with UP must take WEAPON_TABLE[14][11] from 1000
        // credits. Once play returns to state 2, one more frame must remove entity 12.
        Emulator.press(game, RIGHT_SOFTKEY, UP, FIRE, FIRE);
        assertEquals(4, GameView.playState);
        assertEquals(1000 - Unit.WEAPON_TABLE[14][11], GameView.credits);
        Emulator.waitFor(() -> GameView.playState == 2);
        Emulator.frames(1);
        assertNull("the building went", Emulator.withId(12));
    }

    @Test
    public void aFinalDialogEndsTheLevelWhenItClosesWithItsCutsceneOrFailed() throws Exception {
        // Both flag sets include 256. With 65536, closing the dialog must fail the level; with
        // 8388608 it must reach playState 6 instead. Each pass starts level 0 again.
        for (int flags : new int[] {256 | 65536, 256 | 8388608}) {
            GameCanvas2 game = Emulator.play(0);
            trigger(2, flags);
            Emulator.frames(2);
            assertEquals(2, GameView.dialogId);
            closeDialog(game);
            Emulator.frames(1);
            assertEquals(flags != (256 | 65536), GameView.playState == 6);
            assertEquals(flags == (256 | 65536), GameView.levelFailed);
        }
    }

    @Test
    public void aRepeatingDialogThenWalksTheLevelsDialogsInTurn() throws Exception {
        GameCanvas2 game = Emulator.play(0);
        // Dialog 3 with flag 512 must show 3, then 1, then 3 again, and never the exit's id -1.
        // Each wait compares the chars array with the one before, so every turn waits for a new
        // text. At the end scanIndex must be -1.
        trigger(3, 512);
        int[] shown = new int[3];
        char[] last = null;
        for (int k = 0; k < 3; k++) {
            char[] previous = last;
            Emulator.waitFor(() -> ScreenTransition.state == 5 && ScreenTransition.chars != previous);
            last = ScreenTransition.chars;
            shown[k] = GameView.dialogId;
            Emulator.press(game, FIRE, FIRE);
        }
        assertArrayEquals("the exit, -1, has no text", new int[] {3, 1, 3}, shown);
        Emulator.waitFor(() -> !GameView.dialogPending);
        Emulator.frames(1);
        assertFalse(GameView.dialogPending);
        assertEquals(-1, GameView.scanIndex);
    }

    @Test
    public void anUnlockedSequenceSkipsAtTheSoftkeyAndALockedOneDoesNot() throws Exception {
        GameCanvas2 game = Emulator.play(5);
        walk(game, 104, 266, UP, 6);
        // With sequenceLocked set, the right softkey must leave gameState at 8; once it is
        // cleared, the softkey must skip back to 2.
        Emulator.locked(() -> GameView.sequenceLocked = true);
        Emulator.press(game, RIGHT_SOFTKEY);
        assertEquals(8, GameView.gameState);
        Emulator.locked(() -> GameView.sequenceLocked = false);
        Emulator.press(game, RIGHT_SOFTKEY);
        assertEquals(2, GameView.gameState);
    }

    @Test
    public void switchStateHidesTheTiledAreasAndShowsThemAgain() throws Exception {
        Emulator.play(6);
        Unit area = Emulator.withId(13);
        // Clearing switchState must disable area 13 within 2 frames, and setting it must enable
        // the area again.
        Emulator.locked(() -> GameView.switchState = false);
        Emulator.frames(2);
        assertFalse(area.enabled);
        Emulator.locked(() -> GameView.switchState = true);
        Emulator.frames(2);
        assertTrue(area.enabled);
    }

    @Test
    public void aSwitchStartsTheRailCarAndTheNextCallHaltsIt() throws Exception {
        GameCanvas2 game = Emulator.play(7);
        Unit car = Emulator.withId(30);
        int x = car.posX;
        // The switch at 184, 300 must start car 30 rolling right. processEntities with 4096 and id
        // 30 is the next call on it and must halt the car, so x stays the same over 3 frames.
        walk(game, 184, 300, UP, 8);
        assertTrue("it rolls", car.posX > x);
        Emulator.locked(() -> GameView.processEntities(4096, 30, null, null));
        x = car.posX;
        Emulator.frames(3);
        assertEquals(x, car.posX);
    }

    @Test
    public void levelCreditsComeAtTheFirstStartOnlyAndAStartAgainKeepsWhatTheCheckpointHeld() throws Exception {
        GameCanvas2 game = Emulator.play(9);
        assertEquals(1000, GameView.credits);
        // Guard 20 is killed and 700 credits are saved at the checkpoint; credits then drop to 100
        // and the level starts again. The restart must restore 700 rather than the level's 1000,
        // and keep guard 20 out while guard 21 remains.
        Emulator.locked(() -> {
            Emulator.withId(20).startDying(-1);
            GameView.credits = 700;
            GameView.saveCheckpoint();
            GameView.credits = 100;
            game.startLevel(9);
        });
        Emulator.frames(2);
        assertEquals(700, GameView.credits);
        assertNull("the guard killed before the checkpoint stays out", Emulator.withId(20));
        assertNotNull(Emulator.withId(21));
    }

    @Test
    public void standingOnTheLevelsChargeSetsItCounting() throws Exception {
        GameCanvas2 game = Emulator.play(4);
        // Walking up to 104, 160 onto entity 5000 must make it the objective marker, with flag
        // 0x40000000 and a count stats[2] between 1 and 74.
        walk(game, 104, 160, UP, 10);
        Unit charge = Emulator.withId(5000);
        assertEquals(charge, GameView.objectiveMarker);
        assertTrue(charge.hasFlag(0x40000000) && charge.stats[2] > 0 && charge.stats[2] < 75);
    }

    @Test
    public void fireOnADroppedPickupTakesItsWeaponToAim() throws Exception {
        GameCanvas2 game = Emulator.play(0);
        // What a dead rocketeer (weapon 8) drops, just ahead of the player, who walks onto it.
        Emulator.locked(() -> GameView.spawnEntity(7, 7, -1, GameView.player.posX, GameView.player.posY - 2048));
        // The pickup is the last entity and is made visible; walking onto it must make it the
        // player's link.
        Unit pickup = GameView.entities[GameView.entityCount - 1];
        pickup.visible = true;
        Emulator.hold(game, UP, 4);
        assertEquals(pickup, GameView.player.link);
        // FIRE on it must set ammoType 8 with WEAPON_TABLE[8][4] rounds and flag the pickup
        // 0x40000000; the support softkey then aims with reticleType 8.
        Emulator.press(game, FIRE);
        assertEquals("the rockets are carried", 8, GameView.ammoType);
        assertEquals(Unit.WEAPON_TABLE[8][4], GameView.ammo);
        assertTrue("the pickup goes", pickup.hasFlag(0x40000000));
        Emulator.press(game, RIGHT_SOFTKEY, FIRE);
        assertEquals("and aim", 3, GameView.playState);
        assertEquals(8, GameView.reticleType);
    }
}
