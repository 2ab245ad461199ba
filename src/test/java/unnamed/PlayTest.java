/*
 * Plays levels in the emulator with key presses and direct calls on the game's static state,
 * checking walking, walls, combat and score, level completion and saved progress, death and retry,
 * pausing and credits. Each test starts from Emulator.play or from the menu. Writes to state that
 * the game loop also touches go through Emulator.locked, so they fall between frames. The @After
 * hook returns to the main menu so that the next test finds no level running. Positions are pixels
 * shifted left by 8, so 208 << 8 is pixel 208.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
    /**
     * Key codes that the emulator delivers for the directions, fire and the two softkeys; digit
     * keys are passed as their characters, such as '5'.
     */
    private static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFTKEY = -6, RIGHT_SOFTKEY = -7;

    @After
    public void leavePlay() throws Exception {
        Emulator.leavePlay();
    }

    /**
     * Converts pixels to the game's units with << 8, and writes both coordinates in one locked
     * step so that no frame sees only one of them changed.
     */
    private static void put(Unit unit, int x, int y) throws Exception {
        Emulator.locked(() -> {
            unit.posX = x << 8;
            unit.posY = y << 8;
        });
    }

    /**
     * The player's death, through the hit that Unit takes, then its stun and dying frames.
     */
    private static void kill(Unit player) throws Exception {
        // Health is cut to 1 so that the hit passed to takeHit ends it; the death then plays out
        // over the following frames.
        Emulator.locked(() -> {
            player.stats[0] = 1;
            player.takeHit(1, false, false, 256, 0);
        });
        // waitFor gives up quietly after 250 polls of 20 ms, so the callers' assertions are what
        // catch a death that never reaches the results.
        Emulator.waitFor(() -> GameView.resultsShown);
    }

    @Test
    public void aNewGameWalksThePlayerWithTheKeysUntilAWallStopsHim() throws Exception {
        GameCanvas2 game = Emulator.start();
        // The checkpoint is reset so that FIRE on the menu starts a new game at level 0; the
        // assertions check this.
        Emulator.locked(() -> {
            GameView.resetCheckpoint();
            game.setGameState(GameCanvas2.STATE_MENU);
        });
        // gameState 2 is the value that every level started in these tests shows.
        Emulator.press(game, FIRE);
        assertEquals(2, GameView.gameState);
        assertEquals(0, GameView.levelIndex);
        Unit player = GameView.player;
        int startY = player.posY;
        // Five frames of UP must move him more than 8 pixels, and after release five more frames
        // must leave him where he stopped.
        Emulator.hold(game, UP, 5);
        assertTrue("up walks", player.posY < startY - (8 << 8));
        int stoppedY = player.posY;
        Emulator.frames(5);
        assertEquals("no key, no walk", stoppedY, player.posY);

        // The level's right wall stands at x 208.
        Emulator.hold(game, RIGHT, 60);
        int x = player.posX;
        // posX + bounds[0] + bounds[2] is the right edge of his box. After 60 frames of RIGHT it
        // must lie between 200 and 208 pixels, so he touches the wall without entering it, and 10
        // more frames must not move him.
        assertTrue(player.posX + player.bounds[0] + player.bounds[2] <= 208 << 8);
        assertTrue("he got to the wall", player.posX + player.bounds[0] + player.bounds[2] > 200 << 8);
        Emulator.hold(game, RIGHT, 10);
        assertEquals(x, player.posX);
    }

    @Test
    public void enemiesShootThePlayerAndHisShotsKillThemForScore() throws Exception {
        GameCanvas2 game = Emulator.play(0);
        Unit player = GameView.player;
        Unit enemy = Emulator.withId(11);
        // Placed where enemy 11 can see him. The loop runs up to 60 frames and stops as soon as
        // health has dropped below its maximum stats[1], keeping the lowest value read.
        put(player, 136, 260);
        int score = GameView.scoreTotal;
        int lowest = player.stats[1];
        for (int frame = 0; frame < 60 && lowest == player.stats[1]; frame++) {
            Emulator.frames(1);
            lowest = Math.min(lowest, player.stats[0]);
        }
        assertSame("the enemy sees the player", player, enemy.target);
        assertTrue("and shoots him", lowest < player.stats[1]);
        // Enemy health still equal to its maximum shows that the player does not shoot while FIRE
        // is up.
        assertEquals("fire not held, the player does not shoot", enemy.stats[1], enemy.stats[0]);

        // FIRE is held, not pressed, so shooting goes on until the enemy dies; it is released only
        // after entity 11 is gone.
        game.keyPressed(FIRE);
        Emulator.waitFor(() -> enemy.stats[0] < enemy.stats[1]);
        // Paints one frame offscreen and reads a single pixel: 1920 units (7.5 pixels) left of the
        // enemy and 1536 units (6 pixels) below the height of its body above posY, offset by 1 and
        // 2 on screen.
        Image view = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        int[] bar = new int[1];
        Emulator.locked(() -> {
            game.paint(view.getGraphics());
            view.getRGB(bar, 0, 1, PacketBuffer.toScreenX(enemy.posX - 1920) + 1,
                    PacketBuffer.toScreenY(enemy.posY - (enemy.body.getHeight() << 8) + 1536) + 2, 1, 1);
        });
        // Any of three colours passes, since this test does not fix which one is drawn.
        assertTrue("the hit enemy shows its health bar", (bar[0] & 0xFFFFFF) == 0xFF0000
                || (bar[0] & 0xFFFFFF) == 0xFFFF00 || (bar[0] & 0xFFFFFF) == 0xFFAA00);
        Emulator.waitFor(() -> Emulator.withId(11) == null);
        game.keyReleased(FIRE);
        assertNull("the dead enemy is cleared away", Emulator.withId(11));
        // The score must rise by exactly STAT_TABLE[0][3][4], and levelStats[0] must count one
        // kill.
        assertEquals(score + Unit.STAT_TABLE[0][3][4], GameView.scoreTotal);
        assertEquals(1, GameView.levelStats[0]);
    }

    @Test
    public void anEnemyThatLinesUpPicksNoTargetBeyondItsReachOnEitherSide() throws Exception {
        Emulator.play(2);
        // Entity 12 lines up (data[14] 2); the player stands 64 px to its left, then above it.
        Unit enemy = Emulator.withId(12);
        Unit player = GameView.player;
        Unit[] picked = new Unit[2];
        for (int side = 0; side < 2; side++) {
            // side is copied into at because the lambda can only capture an effectively final
            // variable.
            int at = side;
            Emulator.locked(() -> {
                // Player and camera are moved together, 64 pixels left and then 64 pixels above,
                // and processEntities with range 64 and the enemy as source must pick no target in
                // either case.
                player.posX = PacketBuffer.cameraX = enemy.posX - (at == 0 ? 64 << 8 : 0);
                player.posY = PacketBuffer.cameraY = enemy.posY - (at == 1 ? 64 << 8 : 0);
                picked[at] = GameView.processEntities(64, -1, enemy, null);
            });
        }
        assertNull("left", picked[0]);
        assertNull("above", picked[1]);
    }

    @Test
    public void theLastObjectiveEndsTheLevelAndContinueStartsTheNextAfterARestart() throws Exception {
        GameCanvas2 game = Emulator.play(4);
        // Level 4 has two objectives, and a single blast must take both.
        assertEquals(2, PacketBuffer.objectiveTotal);
        put(GameView.player, 104, 220);
        Emulator.frames(20);
        // An objective marker's blast, as Unit.finishDying sets it off, takes both objectives.
        Emulator.locked(() -> {
            // A projectile launched at pixel 104, 136 and passed to processEntities with range 512
            // acts as the blast; objectivesComplete and then the results must follow.
            Unit blast = GameView.player.launchProjectile(104 << 8, 136 << 8, 0, 0, 0, 10, -1);
            GameView.processEntities(512, -1, blast, null);
        });
        Emulator.waitFor(() -> GameView.objectivesComplete);
        assertTrue(GameView.objectivesComplete);
        Emulator.waitFor(() -> GameView.resultsShown);
        assertFalse(GameView.levelFailed);
        assertTrue(GameView.levelCompleted[4]);
        // Clearing the checkpoint and reloading the progress record shows that level 5 was written
        // to the record store, not only held in memory.
        GameView.resetCheckpoint();
        game.loadProgressRecord();
        assertEquals("the next level is saved", 5, GameView.checkpoint[1]);

        // FIRE on the results must start the saved next level, level 5.
        Emulator.press(game, FIRE);
        assertEquals(5, GameView.levelIndex);
        assertEquals(2, GameView.gameState);

        // restart launches the MIDlet again in the same emulator, whose in-memory record store
        // keeps the progress. After '5', index 1 of the current menu's fields[2] must hold
        // TXT_CONTINUE, and '8' then '5' must start level 5 from the record.
        game = Emulator.restart();
        Emulator.press(game, '5');
        assertEquals(GameCanvas2.TXT_CONTINUE, ((int[]) game.currentMenu.fields[2])[1]);
        Emulator.press(game, '8', '5');
        assertEquals(5, GameView.levelIndex);
        assertEquals(2, GameView.gameState);
    }

    @Test
    public void deathOffersRetryFromTheCheckpointOrTheMainMenu() throws Exception {
        GameCanvas2 game = Emulator.play(0);
        Unit player = GameView.player;
        int startX = player.posX;
        // Moved away from the start so that retry must put him back at startX.
        put(player, 60, 300);
        kill(player);
        assertTrue(GameView.levelFailed);
        // The left softkey must show the retry label.
        assertEquals(new String((char[]) game.getRetrySoftkey()), new String((char[]) game.leftSoftkey));

        // Retry must give a player without the Integer.MIN_VALUE flag, back at startX with full
        // health, and no results screen after five frames.
        Emulator.press(game, FIRE);
        assertFalse(GameView.player.hasFlag(Integer.MIN_VALUE));
        assertEquals(2, GameView.playState);
        assertEquals(startX, GameView.player.posX);
        assertEquals(GameView.player.stats[1], GameView.player.stats[0]);
        Emulator.frames(5);
        assertFalse(GameView.resultsShown);

        kill(GameView.player);
        // This time the right softkey on the results must lead to the main menu and leave no
        // player.
        Emulator.press(game, RIGHT_SOFTKEY);
        assertEquals(GameCanvas2.STATE_MENU, GameView.gameState);
        assertEquals(GameCanvas2.PAGE_MAIN, game.menuPageId);
        assertNull(GameView.player);
    }

    @Test
    public void levelsFromFourOnPauseAndResumeWhereTheyStood() throws Exception {
        GameCanvas2 game = Emulator.play(3);
        // Before level 4 the left softkey is unset, so pressing it must keep the game playing.
        assertNull("no pause softkey before level 4", game.leftSoftkey);
        Emulator.press(game, LEFT_SOFTKEY);
        assertEquals(2, GameView.gameState);

        GameCanvas2 paused = Emulator.play(4);
        Emulator.press(paused, LEFT_SOFTKEY);
        assertEquals(7, GameView.gameState);
        assertEquals(GameCanvas2.PAGE_GAME_MENU, paused.menuPageId);
        // x and y are stored as a pair per entity index, so matching pairs after the pause also
        // requires an unchanged entityCount.
        int[] stood = new int[GameView.entityCount * 2];
        for (int i = 0; i < GameView.entityCount; i++) {
            stood[i * 2] = GameView.entities[i].posX;
            stood[i * 2 + 1] = GameView.entities[i].posY;
        }
        Emulator.frames(20);
        for (int i = 0; i < GameView.entityCount; i++) {
            assertEquals(stood[i * 2], GameView.entities[i].posX);
            assertEquals(stood[i * 2 + 1], GameView.entities[i].posY);
        }
        Unit player = GameView.player;
        // Resumed under the lock; the same player object and entity count show that the level was
        // kept, not rebuilt.
        Emulator.locked(() -> paused.handleAction(GameCanvas2.TXT_RESUME));
        assertEquals(2, GameView.gameState);
        assertSame(player, GameView.player);
        assertEquals(stood.length / 2, GameView.entityCount);
        int y = player.posY;
        Emulator.hold(paused, UP, 5);
        assertTrue("play goes on", player.posY < y);
    }

    @Test
    public void thePauseMenusMainMenuLeavesTheLevelSoANewGamePlays() throws Exception {
        GameCanvas2 game = Emulator.play(4);
        // Left softkey, three DOWN presses and FIRE pick the pause menu's entry for the main menu;
        // the next FIRE must start a new game at level 0.
        Emulator.press(game, LEFT_SOFTKEY, DOWN, DOWN, DOWN, FIRE);
        assertEquals(GameCanvas2.PAGE_MAIN, game.menuPageId);
        Emulator.press(game, FIRE);
        assertEquals(0, GameView.levelIndex);
        assertEquals(2, GameView.gameState);
        int y = GameView.player.posY;
        Emulator.hold(game, UP, 5);
        assertTrue("the new game plays", GameView.player.posY < y);
    }

    @Test
    public void theExitCompletesALevelAndCreditsCarryOnAndBackOnRetry() throws Exception {
        GameCanvas2 game = Emulator.play(1);
        // Credits set during level 1 must reach level 2 unchanged.
        Emulator.locked(() -> GameView.credits = 300);
        // The exit, id -1, stands at 104, 56.
        put(GameView.player, 104, 80);
        // Fifteen frames of UP walk him from y 80 onto the exit at y 56.
        Emulator.hold(game, UP, 15);
        Emulator.waitFor(() -> GameView.resultsShown);
        assertFalse("the exit is no failure", GameView.levelFailed);
        Emulator.press(game, FIRE);
        assertEquals(2, GameView.levelIndex);
        assertEquals("the credits carried", 300, GameView.credits);

        // After credits and ammo are spent, retry must restore both to their values at the level's
        // start: 300 credits and the ammo held then.
        int ammo = GameView.ammo;
        Emulator.locked(() -> {
            GameView.credits = 20;
            GameView.ammo = 0;
        });
        kill(GameView.player);
        Emulator.press(game, FIRE);
        assertEquals(2, GameView.levelIndex);
        assertEquals("the level's start credits", 300, GameView.credits);
        assertEquals(ammo, GameView.ammo);
    }
}
