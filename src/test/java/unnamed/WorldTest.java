/*
 * Loads levels from their resources and checks the world code built on them. It covers tiles,
 * walls, waypoints and entities, the camera following the player within bounds and shaking,
 * destructible tile groups, enemies and waypoint routes that keep clear of walls, checkpoints, and
 * pickups dropped by dying enemies. State lives in static fields of GameView and PacketBuffer.
 * load resets the level and the checkpoint before loadLevel, so each test starts from a freshly
 * loaded level. Positions are fixed point with 8 fraction bits, so 144 << 8 is 144 pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    private static void load(int level) {
        GameView.resetLevel();
        GameView.resetCheckpoint();
        PacketBuffer.loadLevel(level);
    }

    private static Unit withId(int id) {
        for (int i = 0; i < GameView.entityCount; i++) {
            if (GameView.entities[i].id == id) {
                return GameView.entities[i];
            }
        }
        return null;
    }

    private static int colorAt(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void everyLevelLoadsItsTilesWallsAndEntities() throws Exception {
        // held[class][type] records which entity kinds appear in any of the 12 levels; there are 9
        // classes and 33 types.
        boolean[][] held = new boolean[9][33];
        boolean marker5000 = false;
        for (int level = 0; level < 12; level++) {
            load(level);
            String file = new String(Terrain.readResource("/level" + level + ".txt"));
            int records = 0;
            // Counts the entity records, lines that start with "E ", so the count can be compared
            // with the entities created by loading.
            for (int at = file.indexOf("\nE "); at >= 0; at = file.indexOf("\nE ", at + 1)) {
                records++;
            }
            assertEquals("entities of level " + level, records, GameView.entityCount);
            assertEquals(level, GameView.levelIndex);
            assertTrue(PacketBuffer.lineCount > 0 && PacketBuffer.barrierCount > 0 && GameView.waypointCount > 0);
            int tiles = 0;
            // -1 marks an empty cell; each level must have some tiles.
            for (int cell = 0; cell < PacketBuffer.tileMap.length; cell++) {
                tiles += PacketBuffer.tileMap[cell] != -1 ? 1 : 0;
            }
            assertTrue(tiles > 0);
            // The player is the entity with id 0 and is friendly.
            assertSame(GameView.player, withId(0));
            assertTrue(GameView.player.friendly);
            for (int i = 0; i < GameView.entityCount; i++) {
                Unit unit = GameView.entities[i];
                held[unit.entityClass][unit.type] = true;
                marker5000 |= unit.entityClass == 7 && unit.type == 12 && unit.id == 5000;
            }
        }
        // Class and type pairs that must appear somewhere across the levels.
        int[][] special = {{0, 0}, {0, 1}, {0, 2}, {0, 15}, {2, 0}, {4, 0}, {4, 1}, {6, 0}, {6, 1}, {6, 2}, {6, 3},
                {6, 4}, {6, 5}, {6, 6}, {6, 7}, {6, 8}, {6, 9}, {6, 10}, {6, 11}, {6, 26}, {6, 27}, {6, 28}, {6, 31},
                {6, 32}, {7, 0}, {7, 12}};
        for (int i = 0; i < special.length; i++) {
            assertTrue("class " + special[i][0] + " type " + special[i][1], held[special[i][0]][special[i][1]]);
        }
        // Some level must hold a class 7 entity of type 12 with id 5000.
        assertTrue(marker5000);

        // The map is drawn around the player: the wall below him and the ground he stands on.
        load(0);
        Image view = Image.createImage(Layout.screenWidth, Layout.screenHeight);
        PacketBuffer.drawMap(view.getGraphics());
        int x = GameView.player.posX;
        // The tile row 21 << 12 below the player must show the colour of tile 1, and the player's
        // own spot must show the ground colour.
        assertEquals(PacketBuffer.TILE_COLORS[1], colorAt(view, PacketBuffer.toScreenX(x), PacketBuffer.toScreenY(21 << 12)));
        assertEquals(PacketBuffer.GROUND_COLOR,
                colorAt(view, PacketBuffer.toScreenX(x), PacketBuffer.toScreenY(GameView.player.posY)));
    }

    @Test
    public void cameraFollowsThePlayerWithinTheBoundsAndShakes() {
        load(0);
        Unit player = GameView.player;
        player.posX = 112 << 8;
        player.posY = 180 << 8;
        // Sixty updates give the camera time to settle, within one pixel of the view's centre, on
        // the player at (112, 180).
        for (int i = 0; i < 60; i++) {
            PacketBuffer.updateCamera();
        }
        assertTrue(Math.abs(PacketBuffer.toScreenX(player.posX) - (Layout.viewX + Layout.viewWidth / 2)) <= 1);
        assertTrue(Math.abs(PacketBuffer.toScreenY(player.posY) - (Layout.viewY + Layout.viewHeight / 2)) <= 1);

        player.posX = 0;
        player.posY = 0;
        for (int i = 0; i < 60; i++) {
            PacketBuffer.updateCamera();
        }
        // At the origin the camera stops at its bounds. viewWidth << 7 is half the view in fixed
        // point; for a width of 176 that is 88 << 8 = 22528.
        int restX = PacketBuffer.cameraLeft + (Layout.viewWidth << 7);
        int restY = PacketBuffer.cameraTop + (Layout.viewHeight << 7);
        assertEquals(restX, PacketBuffer.cameraX);
        assertEquals(restY, PacketBuffer.cameraY);

        // A rocket's blast shakes the view by up to two pixels for 15 frames.
        player.launchProjectile(player.posX, player.posY, 0, 0, 0, 4, 3).startDying(-1);
        boolean shaken = false;
        for (int i = 0; i < 15; i++) {
            PacketBuffer.updateCamera();
            // 512 is 2 << 8, two pixels of shake in either direction.
            assertTrue(Math.abs(PacketBuffer.cameraX - restX) <= 512 && Math.abs(PacketBuffer.cameraY - restY) <= 512);
            shaken |= PacketBuffer.cameraX != restX || PacketBuffer.cameraY != restY;
        }
        assertTrue(shaken);
        // The sixteenth update finds the shake over and the camera back at rest.
        PacketBuffer.updateCamera();
        assertEquals(restX, PacketBuffer.cameraX);
    }

    @Test
    public void aTileGroupChangesItsTilesWhenHitAndLeavesDebrisWhenDestroyed() {
        load(0);
        Unit crates = withId(12);
        // The group's path holds triples of column, row and tile state; 12 values make four tiles.
        // The copy keeps the original states after the hit changes them.
        int[] tiles = (int[]) crates.path.clone();
        assertEquals(12, tiles.length);
        int x = crates.posX + crates.params[0];
        int y = crates.posY + crates.params[1];
        // One blast at the group's point moves each tile to its next state while the group keeps
        // health above zero. tileMap is indexed column × mapRows + row.
        GameView.player.launchProjectile(x, y, 0, 0, 0, 3, 3).startDying(-1);
        for (int at = 0; at < tiles.length; at += 3) {
            assertEquals(PacketBuffer.nextTileState(tiles[at + 2]), PacketBuffer.tileMap[tiles[at] * PacketBuffer.mapRows + tiles[at + 1]]);
        }
        assertTrue(crates.stats[0] > 0);

        // Debris pieces are four ints each, with x and y first and life at offset 3; zeroing every
        // life means any live piece found later came from this blast.
        for (int at = 3; at < PacketBuffer.debrisPieces.length; at += 4) {
            PacketBuffer.debrisPieces[at] = 0;
        }
        GameView.player.launchProjectile(x, y, 0, 0, 0, 3, 3).startDying(-1);
        // The second blast destroys the group: every tile becomes empty and leaves a live piece of
        // debris at its own position (tile << 12).
        for (int at = 0; at < tiles.length; at += 3) {
            assertEquals(-1, PacketBuffer.tileMap[tiles[at] * PacketBuffer.mapRows + tiles[at + 1]]);
            boolean debris = false;
            for (int piece = 0; piece < PacketBuffer.debrisPieces.length; piece += 4) {
                debris |= PacketBuffer.debrisPieces[piece + 3] > 0 && PacketBuffer.debrisPieces[piece] == tiles[at] << 12
                        && PacketBuffer.debrisPieces[piece + 1] == tiles[at + 1] << 12;
            }
            assertTrue(debris);
        }
        assertTrue(crates.hasFlag(0x40000000));
    }

    @Test
    public void anEnemyBehindTheWallWalksTheRouteToThePlayer() {
        load(0);
        Unit enemy = withId(10);
        // Level 0's wall spans y 144 to 160, and its gap starts at x 160. Enemy 10 starts above
        // the wall and the player below it.
        int wallTop = 144 << 8;
        int wallBottom = 160 << 8;
        int gapLeft = 160 << 8;
        assertTrue(enemy.posY < wallTop && GameView.player.posY > wallBottom);
        boolean routed = false;
        // Runs up to 400 ticks or until the enemy is 8 pixels below the wall.
        for (int tick = 0; tick < 400 && enemy.posY <= wallBottom + (8 << 8); tick++) {
            PacketBuffer.updateCamera();
            enemy.update();
            routed |= enemy.path != null;
            // While the enemy's box overlaps the wall's height, its left edge must lie in the gap;
            // bounds[3] and bounds[2] are taken as its half height and half width.
            if (enemy.posY + enemy.bounds[3] > wallTop && enemy.posY - enemy.bounds[3] < wallBottom) {
                assertTrue("through the gap", enemy.posX - enemy.bounds[2] >= gapLeft);
            }
        }
        assertTrue(routed);
        assertTrue(enemy.posY > wallBottom + (8 << 8));
    }

    @Test
    public void routesGoRoundWallsAndFailWhenTheWayIsShut() {
        for (int level = 0; level < 12; level++) {
            load(level);
            for (int from = 0; from < GameView.waypointCount; from++) {
                for (int to = 0; to < GameView.waypointCount; to++) {
                    int[] route = PacketBuffer.buildRoute(from, to);
                    assertNotNull("level " + level + " route " + from + " to " + to, route);
                    // Routes hold 1-based waypoint numbers, so waypoint 0 appears as 1 at the
                    // start.
                    assertEquals(from + 1, route[0]);
                    assertEquals(to + 1, route[route.length - 1]);
                    for (int step = 1; step < route.length; step++) {
                        PacketBuffer a = GameView.waypoints[route[step - 1] - 1];
                        PacketBuffer b = GameView.waypoints[route[step] - 1];
                        // Walls are six ints each in lineBounds; the first four are a segment's
                        // endpoints, and no step of a route may cross one.
                        for (int wall = 0; wall < PacketBuffer.lineCount * 6; wall += 6) {
                            int[] w = PacketBuffer.lineBounds;
                            assertNull(ImageCache.segmentIntersect(a.waypointX, a.waypointY, b.waypointX, b.waypointY, w[wall],
                                    w[wall + 1], w[wall + 2], w[wall + 3]));
                        }
                    }
                }
            }
        }
        // Level 0's wall reaches right across once the gap is shut: nothing leads from above it to
        // below it.
        load(0);
        for (int wall = 0; wall < PacketBuffer.lineCount * 6; wall += 6) {
            // The wall lying flat at y 144 has its right end moved to x 224, which closes the gap.
            if (PacketBuffer.lineBounds[wall + 1] == 144 << 8 && PacketBuffer.lineBounds[wall + 3] == 144 << 8) {
                PacketBuffer.lineBounds[wall + 2] = 224 << 8;
            }
        }
        assertNull(PacketBuffer.buildRoute(0, 6));
        // A start index of -1, outside the waypoint table, gives no route either.
        assertNull(PacketBuffer.buildRoute(-1, 6));
    }

    @Test
    public void aCheckpointGivesTheSpawnPointAndBoundsAndLeavesTheDeadOut() {
        load(0);
        // storeCheckpoint only records progress while checkpoints are enabled.
        GameView.checkpointsDisabled = false;
        GameView.player.posX = 120 << 8;
        GameView.player.posY = 250 << 8;
        // Slot 0 names entity 10 and the checkpoint counts one slot, so reloading leaves entity 10
        // out and keeps 11.
        GameView.checkpointSlots[0] = 10;
        GameView.storeCheckpoint(0, 0, 0, 1, 120 << 8, 250 << 8);

        GameView.resetLevel();
        PacketBuffer.loadLevel(0);
        assertEquals(120 << 8, GameView.player.posX);
        assertEquals(250 << 8, GameView.player.posY);
        // The camera's lower bound comes from the stored position: 250 << 8 plus 8192, which is 32
        // << 8.
        assertEquals((250 << 8) + 8192, PacketBuffer.cameraBottom);
        assertNull(withId(10));
        assertNotNull(withId(11));
        assertEquals(1, GameView.checkpointSlotCount);

        // Another level starts from its own spawn point, with its own bounds.
        GameView.resetLevel();
        PacketBuffer.loadLevel(1);
        assertEquals(104 << 8, GameView.player.posX);
        assertEquals(PacketBuffer.worldHeight, PacketBuffer.cameraBottom);
        // Loading another level drops the stored slot.
        assertFalse(GameView.checkpointSlots[0] == 10);
    }

    @Test
    public void everyEnemyDropsThePickupOfItsWeapon() {
        load(0);
        // Spawns each enemy type in the stat table except 2 and 15.
        for (int type = 1; type < Unit.STAT_TABLE[0].length; type++) {
            if (type != 2 && type != 15) {
                assertTrue(GameView.spawnEntity(0, type, 50, 100 << 8, 100 << 8));
                Unit enemy = GameView.entities[GameView.entityCount - 1];
                // stats[15] is the enemy's weapon. Its death appends a class 7 entity as the last
                // entity, with type weapon - 1.
                int weapon = enemy.stats[15];
                enemy.startDying(-1);
                Unit pickup = GameView.entities[GameView.entityCount - 1];
                assertEquals("type " + type, 7, pickup.entityClass);
                assertEquals(weapon - 1, pickup.type);
            }
        }
    }
}
