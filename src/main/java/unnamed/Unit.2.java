package unnamed;

public final class Unit {

    public static final int[][][] STAT_TABLE;

    public static final int[][] UNIT_TABLE;

    public static final int[][][] OFFSET_TABLE;

    private static int[] tempBuffer = new int[6];
    public int posX;
    public int posY;
    public int flags;
    public int[] stats;
    public int[] params;
    public int[] path;
    public int state = -1;
    public int previousState = -1;
    public int cooldown;
    public int lastAction = -1;
    public int owner = -1;
    private boolean alive;
    private boolean active;
    public boolean friendly;
    public boolean dirty;
    public PacketBuffer body;
    public PacketBuffer mount;
    public int offsetX;
    public int health;
    public boolean armed;
    public int[] bounds;
    public Unit target;
    public Unit leader;

    public final void executeOrder(int orderId) {

        boolean clearTarget = orderId == -1;
        addFlags(0x40000000);
        removeFlags(1);
        removeExtraFlags(1);
        stats[2] = clearTarget ? 0 : orderId;

        // ownerQueue takes at most six owners, with counterO as the fill count. The same flag is
        // cleared after the switch.
        if (hasExtraFlag(0x10000) && owner > 0 && GameView.counterO < 6) {
            GameView.ownerQueue[GameView.counterO++] = owner;
        }

        switch (state) {

            case 0:

                resetMovement(true);
                path = null;
                stats[2] = clearTarget ? 30 : orderId;
                lastAction = 1;
                sendCommand(2);
                stats[29] = 0;
                releaseTarget();

                if (owner != 0) {

                    int idx;
                    // If no entity matches, idx ends at entityCount, which the bounds check below
                    // rejects.
                    for (idx = 0; idx < GameView.entityCount; idx++) {
                        if (GameView.entities[idx].previousState == 6 && GameView.entities[idx].owner == owner) {
                            break;
                        }
                    }

                    if (idx > 0 && idx < GameView.entityCount && !GameView.entities[idx].hasExtraFlag(0x8000)) {

                        // stats[1] is copied into stats[2] only while stats[4] still equals
                        // stats[3], before the decrement.
                        if (GameView.entities[idx].stats[4] == GameView.entities[idx].stats[3]) {
                            GameView.entities[idx].stats[2] = GameView.entities[idx].stats[1];
                        }
                        GameView.entities[idx].stats[4]--;
                    }
                }

                if (!friendly) {

                    // On success, the new entity is read from the last occupied slot.
                    if (leader == null && previousState != 15 && previousState != 2 && GameView.spawnEntity(7, stats[15] - 1, -1, posX, posY + 1)) {
                        GameView.entities[GameView.entityCount - 1].armed = true;
                    }

                    // Score and counters[6] receive the same amount, so they stay in step.
                    GameView.score += STAT_TABLE[0][previousState][4];
                    GameView.counters[6] += STAT_TABLE[0][previousState][4];
                }

                break;

            case 4:

                // The path holds triples of tile x, tile y and frame id, and a frame of -1 means
                // no tile. Debris is placed at the tile coordinate shifted left by 12.
                for (int idx = path.length / 3 - 1; idx >= 0; idx--) {

                    int base = idx * 3;
                    int frameId = path[base + 2];
                    int px = path[base];
                    int py = path[base + 1];

                    if (frameId != 0xffffffff) {
                        PacketBuffer.spawnDebris(PacketBuffer.tileSprite(frameId), px << 12, py << 12, true);
                    }
                }

                // clearPathTiles(false) writes -1 into each tile and returns how many it cleared.
                // Four tiles give a bonus of 60.
                int bonus = clearPathTiles(false) * 15;
                GameView.score += bonus;
                GameView.counters[6] += bonus;
                GameView.counters[2]++;
                PacketBuffer.shake(18, 2);
                GameCanvas2.soundDirty = true;
                GameCanvas2.savedValue = 0x2bc;
                GameView.dispatchEvent(0x800000, 0xffffffff, null, null);
                PacketBuffer.refreshMap();
                break;

            case 6:

                if (isInCombat()) {

                    body = PacketBuffer.recycle(body);
                    loadSprite(1);

                    switch (previousState) {

                        case 31:
                        case 32:

                            GameView.counterJ++;

                            if (GameView.counterO < 6 && owner > 0) {
                                GameView.ownerQueue[GameView.counterO++] = owner;
                            }

                            // Using == means the 5000 bonus is granted only on the step where
                            // counterJ reaches a nonzero objectiveTotal.
                            if (GameView.counterJ == PacketBuffer.objectiveTotal && PacketBuffer.objectiveTotal > 0) {

                                GameView.counterAC = 0x15;
                                GameView.flagK = true;
                                GameView.score += 5000;
                                GameView.counters[6] += 5000;
                            }

                            break;

                        // This case falls through, so state 27 also gets frame 3 after its event.
                        case 27:

                            if (stats[15] > 0) {
                                GameView.dispatchEvent(0x2000, stats[15], null, null);
                            }

                        case 26:
                        case 30:

                            body.setFrame(3);
                            break;

                        case 28:
                        case 29:

                            body.setFrame(0);
                            break;

                        default:
                    }

                    // This covers 31 but not 32.
                    if (previousState < 32) {

                        GameView.dispatchEvent(0x200, -1, this, null);
                        PacketBuffer.shake(30, 3);
                    }
                }

                break;

            case 8:

                stats[2] = clearTarget ? 15 : orderId;
                body = PacketBuffer.recycle(body);
                // With extra flag 8, the case ends inside this block, so the slot release and the
                // 0x400000 effect below are skipped.
                if (hasExtraFlag(8)) {

                    loadSprite(STAT_TABLE[state][previousState][7]);
                    body.setFrame(STAT_TABLE[8][previousState][8]);

                    switch (previousState) {

                        case 3:

                            PacketBuffer.shake(3, 1);
                            GameView.dispatchEvent(0x200, -1, this, null);
                            stats[2] = 5;
                            // States 3 and 4 dereference target, so it must be set here.
                            target.removeFlags(4);
                            target.sendCommand(6);
                            break;

                        case 4:

                            PacketBuffer.shake(15, 2);
                            GameView.dispatchEvent(0x200, -1, this, null);
                            stats[2] = 5;
                            target.removeFlags(8);
                            target.sendCommand(6);
                            break;

                        case 6:

                            PacketBuffer.shake(75, 4);
                            GameView.dispatchEvent(0x4000, -1, this, null);
                            stats[2] = 6;
                            break;

                        case 7:

                            PacketBuffer.shake(30, 2);
                            GameView.dispatchEvent(0x200, -1, this, null);
                            stats[2] = 5;
                            break;

                        case 8:

                            PacketBuffer.shake(15, 1);
                            stats[2] = 8;
                            break;

                        case 10:

                            PacketBuffer.shake(60, 3);
                            GameView.dispatchEvent(0x200, -1, this, null);
                            stats[2] = 6;
                            break;

                        default:
                    }

                    break;
                }

                if (previousState == 0 || previousState == 1) {

                    int slot = stats[11];
                    BaseLayer.slotOwners[slot] = -1;
                }

                if (hasExtraFlag(0x400000)) {

                    loadSprite(25);
                    body.setFrame(0);
                    // The vertical velocity is negated before the angle is taken.
                    int angle = ImageCache.atan2(-stats[5], stats[4]);

                    if (friendly) {
                        BaseLayer.spawnEffect(79, 1, posX, posY, angle);
                    } else {
                        BaseLayer.spawnEffect(79, 1, posX, posY - 4608, angle);
                    }
                }

                break;

            default:
        }

        if (hasExtraFlag(0x10000)) {

            removeExtraFlags(0x10000);

            if (!GameView.flagK && GameView.dispatchEvent(0x8000, -1, null, null) == null) {
                GameView.flagU = true;
            }
        }
    }

    /**
     * Returns the spawned unit, or null when spawning fails. tx and ty become its per-tick
     * velocity, since updatePosition adds stats[4] and stats[5] to the position.
     */
    public final Unit issueOrder(int ox, int oy, int tx, int ty, int orderHint, int flags, int terrainType) {

        if (GameView.spawnEntityWithMotion(8, flags, -1, ox, oy, 0, 0, 0, 0, 0, 0, 2, terrainType, -1)) {
            Unit unit = GameView.entities[GameView.entityCount - 1];
            // A state-2 unit links the new unit to its leader, or to itself when it has none.
            Unit linkTarget = (state == 2) ? (leader == null ? this : leader) : this;
            unit.target = linkTarget;
            unit.armed = true;

            if (unit.state == 8 && (unit.previousState == 0 || unit.previousState == 1 || unit.previousState == 8)) {
                unit.body.renderFlags |= 1;
            }

            if (hasFlag(0x200) || hasExtraFlag(2) || state == 2) {
                unit.stats[0] += 2;
            }

            if (unit.hasExtraFlag(8)) {
                unit.stats[10] = orderHint;
            }

            unit.stats[4] = tx;
            unit.stats[5] = ty;
            return unit;
        }

        return null;
    }

    public final void resetMovement(boolean power) {

        // stats[19] and stats[20] are reset only for friendly units or when stats[15] is below 6.
        if (stats[15] < 6 || friendly) {
            stats[19] = -1;
            stats[20] = 0;
        }
        stats[10] = -1;

        if (power) {
            stats[16] = UNIT_TABLE[stats[15]][2];
        }

        // 62 is 0b111110, clearing bits 2 through 32 in one call.
        removeFlags(62);

        if (!hasFlag(0x200) && !hasFlag(256)) {

            // Flag 1 selects command 18. Otherwise, stats[15] of 11 without extra flag 0x4000
            // selects 89, and everything else selects 6.
            int commandId = !hasFlag(1) ? ((stats[15] != 11 || hasExtraFlag(0x4000)) ? 6 : 89) : 18;
            sendCommand(commandId);
        }
    }

    private void haltOrRetreat(int pObject) {

        if (!friendly && state != 2 && !hasFlag(2) && !hasFlag(32)) {

            switch (pObject) {

                case 6:

                    clearPath();
                    addFlags(4);
                    break;

                case 8:

                    clearPath();
                    addFlags(8);
                    break;

                default:
            }

            addFlags(2);
            refreshStats();
            stats[20] = 7;

        } else if (stats[19] == -1 && !hasFlag(32)) {
            addFlags(2);
            return;
        }
    }

    public final void linkFollower(int direction) {

        // These four leader-state and direction pairs leave both units unchanged. leader must be
        // non-null.
        if ((leader.previousState == 0 && direction == 1)
                || (leader.previousState == 1 && direction == 3)
                || (leader.previousState == 2 && direction == 0)
                || (leader.previousState == 3 && direction == 2)) {
            return;
        }

        leader.stats[9] = direction;
        leader.stats[10] = direction;
        stats[9] = direction;
        stats[10] = direction;
        leader.addFlags(2);
    }

    /**
     * Sprite boxes are stored in fixed point with 8 fractional bits. A width of 32 gives offsetX =
     * 32 << 8 >> 1 = 4096. State 4 keeps its current sprite.
     */
    public final void loadSprite(int action) {

        if (state != 4) {

            body = PacketBuffer.obtain(action);
            offsetX = body.getWidth() << 8 >> 1;
            health = body.getHeight() << 8 >> 1;
            int offsetDisabled = state == 6 && previousState != 1 && previousState != 5 && previousState != 0 && previousState != 4 && previousState < 27 ? 1 : 0;
            body.setFrame(0);

            // Bounds come from frame 0 and params from frame 1. Action 1 leaves the bounds at
            // zero.
            bounds[0] = action != 1 ? (body.getBoxX() << 8) + ((!canAct() && offsetDisabled == 0) ? offsetX : 0) : 0;
            bounds[1] = action != 1 ? (body.getBoxY() << 8) + ((!canAct() && offsetDisabled == 0) ? health : 0) : 0;
            // The box is halved before the shift, so an odd width loses its remainder: 21 gives 10
            // << 8 = 2560.
            bounds[2] = action != 1 ? (body.getBoxWidth() >> 1 << 8) : 0;
            bounds[3] = action != 1 ? (body.getBoxHeight() >> 1 << 8) : 0;
            body.setFrame(1);
            params[0] = (body.getBoxX() << 8) + ((!canAct() && offsetDisabled == 0) ? offsetX : 0);
            params[1] = (body.getBoxY() << 8) + ((!canAct() && offsetDisabled == 0) ? health : 0);
            params[2] = (body.getBoxWidth() >> 1 << 8);
            params[3] = (body.getBoxHeight() >> 1 << 8);
            sendCommand(2);
        }
    }

    /**
     * The segment is tested against the box edges, centred at posX plus minX and posY plus minY
     * with half-extents maxX and maxY. The first edge hit is returned in a fixed order, which is
     * not necessarily the nearest one.
     */
    public final int[] findPath(int px1, int py1, int px2, int py2, boolean flagSet) {
        int minX = !flagSet ? bounds[0] : params[0];
        int minY = flagSet ? params[1] : bounds[1];
        int maxX = !flagSet ? bounds[2] : params[2];
        int maxY = flagSet ? params[3] : bounds[3];
        boolean x1x2Diff = px2 - px1 != 0;
        boolean y1y2Diff = py2 - py1 != 0;
        int[] segment;

        // Vertical edges are tested only when the segment moves in x, and horizontal edges only
        // when it moves in y.
        if (x1x2Diff) {

            segment = ImageCache.segmentIntersect(px1, py1, px2, py2, posX + minX - maxX, posY + minY + maxY, posX + minX - maxX, posY + minY - maxY);
            if (segment != null) {
                return segment;
            }

            segment = ImageCache.segmentIntersect(px1, py1, px2, py2, posX + minX + maxX, posY + minY + maxY, posX + minX + maxX, posY + minY - maxY);

            if (segment != null) {
                return segment;
            }
        }

        if (y1y2Diff) {

            segment = ImageCache.segmentIntersect(px1, py1, px2, py2, posX + minX - maxX, posY + minY - maxY, posX + minX + maxX, posY + minY - maxY);
            if (segment != null) {
                return segment;
            }

            segment = ImageCache.segmentIntersect(px1, py1, px2, py2, posX + minX - maxX, posY + minY + maxY, posX + minX + maxX, posY + minY + maxY);
            if (segment != null) {
                return segment;
            }
        }

        return null;
    }

    public final int clearPathTiles(boolean restore) {

        int count = 0;

        for (int idx = path.length / 3 - 1; idx >= 0; idx--) {

            int base = idx * 3;
            int frameId = path[base + 2];

            if (frameId != 0xffffffff) {
                // The tile map is laid out by column, so tile (x, y) sits at x * mapRows + y.
                // Restoring writes the saved frame id back.
                PacketBuffer.tileMap[path[base] * PacketBuffer.mapRows + path[base + 1]] = (short) (restore ? frameId : 0xffffffff);
                count++;
            }
        }

        return count;
    }

    private void updatePosition() {

        posX += stats[4];
        posY += stats[5];

        if (state != 8) {

            // Horizontal limits are inset by the half-width, while vertical limits use fixed
            // margins.
            int leftLimit = PacketBuffer.boundsLeft + bounds[2];
            int rightLimit = PacketBuffer.boundsRight - bounds[2];
            int topLimit = PacketBuffer.boundsTop + 0xa000;
            int bottomLimit = PacketBuffer.boundsBottom + 0x1400;
            posX = ImageCache.clamp(posX, leftLimit, rightLimit);
            posY = ImageCache.clamp(posY, topLimit, bottomLimit);
            return;
        }

        // State-8 units are never clamped. They finish through executeOrder(-1) once their
        // velocity is zero.
        if (stats[4] == 0 && stats[5] == 0) {
            executeOrder(-1);
        }
    }

    private void setMoveTarget(int obstacleEffectRow, int tx, boolean flagSet) {

        removeFlags(2);
        removeExtraFlags(2);
        addFlags(2048);
        stats[4] = obstacleEffectRow;
        stats[5] = tx;
        sendCommand(flagSet ? 82 : 70);
    }

    private void tryAttackUnit(Unit objIndex, int i1, int i2) {
        // Flag 16 stops a repeat until it is cleared.
        if (!hasFlag(16)) {
            int[] offset = GameView.computeAimOffset(STAT_TABLE[8][9][5], i1, i2);
            objIndex.startMove(9, false, offset[0], offset[1]);
            objIndex.stats[11] = 2;
            addFlags(16);
            stats[36] = 7;

            // The path is kept only while flag 2048 or 4096 is set.
            if (!hasFlag(2048) && !hasFlag(4096)) {
                clearPath();
            }

            sendCommand(78);
        }
    }

    public final void moveTo(int state, int targetX, int targetY) {
        if (!hasFlag(22592) && !hasFlag(16) && !hasFlag(4) && !hasFlag(8)) {
            addFlags(1);
            stats[9] = state;
            stats[4] = targetX;
            stats[5] = targetY;
            sendCommand(18);
        }
    }

    /**
     * Swaps flag 256 for 512, the reverse of rest().
     */
    public final void setStance(int stance, int subStance) {
        if (!hasAnyOrder()) {
            stats[9] = stance;
            stats[10] = stance;
            removeFlags(256);
            addFlags(512);
            GameView.dispatchEvent(64, -1, this, null);
            haltOrRetreat(subStance);
            sendCommand(10);
        }
    }

    public final void rest() {

        // Only runs while stats[19] is zero or below.
        if (stats[19] <= 0) {

            resetMovement(false);
            removeFlags(512);
            addFlags(256);
            releaseTarget();
            sendCommand(58);
        }
    }

    private void assignPath(int startTiles, int endTiles) {

        // In menu mode 8 with stats[12] at 0, no route is built and flag 1 is dropped.
        if (GameView.menuMode == 8 && stats[12] == 0) {
            removeFlags(1);
            return;
        }

        if (startTiles != -1 && endTiles != -1) {
            path = PacketBuffer.buildRoute(startTiles, endTiles);
            return;
        }

        int bestStart = -1, bestEnd = -1, bestStartDist = -1, bestEndDist = -1;
        boolean hasTargetLock = hasExtraFlag(32) && target != null;

        // Ties keep the earlier index because only a strictly shorter distance replaces the best.
        // With no entries, bestStart stays -1 when it is passed to buildRoute.
        for (int entityId = 0; entityId < GameView.effectCount; entityId++) {

            int startDist = ImageCache.approxDistance(posX - GameView.waypoints[entityId].x, posY - GameView.waypoints[entityId].y);

            if (bestStartDist == -1 || startDist < bestStartDist) {
                bestStart = entityId;
                bestStartDist = startDist;
            }

            if (!hasFlag(0x2000)) {
                if (hasTargetLock) {
                    int endDist = ImageCache.approxDistance(target.posX - GameView.waypoints[entityId].x, target.posY - GameView.waypoints[entityId].y);
                    if (bestEndDist == -1 || endDist < bestEndDist) {
                        bestEnd = entityId;
                        bestEndDist = endDist;
                    }
                }
            } else {
                int endDist = ImageCache.approxDistance(stats[7] - GameView.waypoints[entityId].x, stats[8] - GameView.waypoints[entityId].y);
                if (bestEndDist == -1 || endDist < bestEndDist) {
                    bestEndDist = endDist;
                    bestEnd = entityId;
                }
            }
        }

        // Without a locked target or flag 0x2000, the route always ends at the player's waypoint.
        if (!hasTargetLock && !hasFlag(0x2000)) {
            bestEnd = GameView.playerWaypoint;
        }

        path = PacketBuffer.buildRoute(bestStart, bestEnd);
    }

    /**
     * Path entries hold a waypoint index plus one, and -1 marks an entry already passed. This
     * method trims and consumes entries, then sets the velocity in stats[4] and stats[5] toward
     * the next waypoint, the given direction or the point in stats[7], stats[8].
     */
    private void updatePathStep(int targetX, int targetY, int busyTiles, boolean busyOverride, boolean keepPath) {

        int pathIdx = path != null ? path.length - 1 : -1;
        int dx = targetX;
        int dy = targetY;
        int dz = busyTiles;
        boolean flag1 = busyOverride;

        if (!hasFlag(0x2000) && !hasExtraFlag(32)) {

            while (pathIdx >= 0 && path[pathIdx] == -1) {
                pathIdx--;
            }

            // drop the end of the route that does not lead to the player's waypoint
            if (flag1 && pathIdx >= 0 && GameView.playerWaypoint != path[pathIdx] - 1) {

                // Entries are cleared from the end until one is the player's waypoint. If none is
                // left, the route is rebuilt from scratch.
                while (pathIdx >= 0 && path[pathIdx] - 1 != GameView.playerWaypoint && path[pathIdx] != -1) {
                    path[pathIdx] = -1;
                    pathIdx--;
                }

                if (pathIdx < 0 || path[pathIdx] == -1) {
                    path = null;
                    assignPath(-1, -1);
                }
            }
        }

        int waypointIdx = -1;

        while (true) {

            // The loop ends when a scan finds no entry past the previous one, leaving waypointIdx
            // equal to previousIdx, or when the path is null.
            int previousIdx = waypointIdx;
            waypointIdx = previousIdx != -1 ? previousIdx : 0;

            while (path != null && waypointIdx < path.length && path[waypointIdx] == -1) {
                waypointIdx++;
            }

            if (path == null || waypointIdx >= path.length) {
                waypointIdx = previousIdx;
            }

            if (previousIdx == waypointIdx || waypointIdx == -1) {

                // no further waypoint: steer by the given direction
                if (flag1) {

                    switch (stats[14]) {

                        case 2:
                        case 3:

                            if (ImageCache.abs(targetX) < ImageCache.abs(targetY) && target != null) {

                                targetY = 0;
                                dz = targetX != 0 ? targetX : 1;

                            } else if (target == null) {

                                if ((target == null && stats[12] == 0) || stats[13] == 4) {

                                    targetX = GameView.player.posX + GameView.player.bounds[0] - (posX + bounds[0]);
                                    targetY = GameView.player.posY + GameView.player.bounds[1] - (posY + bounds[1]);
                                    dz = ImageCache.approxDistance(targetX, targetY);
                                }

                            } else {

                                targetX = 0;
                                dz = targetY != 0 ? targetY : 1;
                            }

                            break;

                        default:

                            if (target == null) {
                                targetY = 0;
                                targetX = 0;
                                removeFlags(1);
                                path = null;
                                dz = 1;
                            }

                            break;
                    }
                }

                dx = targetX;
                dy = targetY;

                if (!hasFlag(0x2000)) {

                    if (!flag1) {
                        path = null;
                    } else if (!keepPath && stats[12] != 0 && stats[30] <= 0) {
                        path = null;
                        stats[11] = 0;
                    }
                } else {
                    int x1 = stats[7] - posX;
                    int y1 = stats[8] - posY;
                    dz = ImageCache.approxDistance(x1, y1);
                    dx = x1;
                    dy = y1;
                }

                break;
            }

            dx = GameView.waypoints[path[waypointIdx] - 1].x - (posX + bounds[0]);
            dy = GameView.waypoints[path[waypointIdx] - 1].y - (posY + bounds[1]);

            // A waypoint counts as reached once both axis gaps plus the half-size in bounds[2] and
            // bounds[3] fit within 0x1000. It is then marked -1 and the scan resumes from that
            // entry.
            if (ImageCache.abs(dx) + bounds[2] > 0x1000 || ImageCache.abs(dy) + bounds[3] > 0x1000) {
                dz = ImageCache.approxDistance(dx, dy);
                break;
            }

            // waypoint reached
            path[waypointIdx] = -1;
        }

        boolean flag2 = dz == 0;
        // Forcing 0 to 1 keeps the divisions below from dividing by zero.
        dz = flag2 ? 1 : dz;

        // Velocity is speed times direction over distance, truncated toward zero. With stats[6]
        // 512, dx 3000, dy 4000 and dz 5000 it gives 307 and 409.
        stats[4] = (stats[6] * dx) / dz;
        stats[5] = (stats[6] * dy) / dz;
        stats[9] = compareDirection(stats[4], stats[5]);

        if (target != null) {
            target.removeExtraFlags(1);
        }
    }

}
