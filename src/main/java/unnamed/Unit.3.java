package unnamed;

/**
 * One unit's per-tick rules: timers, animation, target choice, path following, line and barrier
 * collision, and firing.
 */
public final class Unit {
    public int[] bounds;
    // bounds[0..1]: offset of the centre from the position, bounds[2..3]: half width and half height.
    public int owner = -1;
    public boolean friendly;
    public boolean armed;
    /**
     * stats fields used here: [2] timer, [4]/[5] velocity (in state 6, [4] is the shot count), [6]
     * speed, [7]/[8] goal point, [9] facing 0 to 7, [10] aim direction (in state 8 the range
     * limit), [15] row in UNIT_TABLE, [19] reload (-1 means ready).
     */
    public int[] stats;
    public int flags;
    public int state = -1;
    public int previousState = -1;

    /**
     * Rows are indexed by stats[15]. Column 0 selects the row of STAT_TABLE[8], column 1 is the
     * reload, column 3 is added to the 512 stance timer, and column 5 is the spread angle.
     */
    public static final int[][] UNIT_TABLE;

    /**
     * In STAT_TABLE[8][row], entry 3 is the weapon range compared with distance and entry 4 is the
     * projectile length.
     */
    public static final int[][][] STAT_TABLE;

    /**
     * Indexed by [row][stats[10]]; each x/y pair is shifted left by 8 before being added to the
     * unit's centre.
     */
    public static final int[][][] OFFSET_TABLE;

    // last three positions of the friendly unit, newest first, as x/y pairs
    private static int[] tempBuffer = new int[6];

    private boolean active;
    private boolean dirty;
    public int cooldown;
    public PacketBuffer body;
    public int posX;
    public int posY;
    public Unit target;
    public PacketBuffer facing;
    public boolean alive;
    public Unit leader;
    public int[] params;
    /**
     * 1-based indices into GameView.effects, with -1 for a point already used.
     */
    public int[] path;
    public int health;
    public int variant;
    public int lastAction = -1;

    public final void update() {
        int s = state;
        // Timers run only in these states, so a flag waiting on one of them, such as stats[36] for
        // flag 16, keeps its flag through any other state. stats[2] is decremented here before the
        // burst check reads it in the same tick.
        if (s == 0 || s == 1 || s == 2 || s == 4 || s == 5 || s == 8 || s == 7) {
            if (stats[2] > 0) {
                stats[2]--;
            }
            s = state;
            if (s == 0 || s == 2) {
                // stats[19] counts down to -1, not 0. The fire handler needs exactly -1 to shoot,
                // and it uses the single tick at 0 to count finished reloads in stats[16].
                if (stats[19] >= 0) {
                    stats[19]--;
                }
                if (stats[20] > 0) {
                    stats[20]--;
                }
                if (s == 0) {
                    if (stats[21] > 0) {
                        stats[21]--;
                    }
                    if (stats[29] > 0) {
                        stats[29]--;
                    }
                    if (stats[22] > 0) {
                        stats[22]--;
                    }
                    // stats[23] runs down only while flag 256 is set, and stats[24] only while
                    // flag 512 is set. This lets the two stance timers alternate.
                    if (stats[23] > 0 && hasFlag(256)) {
                        stats[23]--;
                    }
                    if (stats[24] > 0 && hasFlag(512)) {
                        stats[24]--;
                    }
                    if (stats[26] > 0) {
                        stats[26]--;
                    }
                    if (stats[27] > 0) {
                        stats[27]--;
                    }
                    if (stats[28] > 0) {
                        stats[28]--;
                    }
                    if (stats[30] > 0) {
                        stats[30]--;
                    }
                    if (stats[34] > 0) {
                        stats[34]--;
                    }
                    if (stats[35] > 0) {
                        stats[35]--;
                    }
                    if (stats[36] > 0) {
                        stats[36]--;
                    }
                    if (stats[37] > 0) {
                        stats[37]--;
                    }
                }
            }
        } else if (s == 6) {
            // In state 6 stats[2] is the burst interval and only runs while armed. stats[9] is a
            // countdown there, not a direction.
            if (stats[2] > 0 && armed) {
                stats[2]--;
            }
            if (stats[9] > 0) {
                stats[9]--;
            }
        }

        // The body animation is held while the unit goes from state 4 to state 8.
        if (body != null && !(state == 8 && previousState == 4)) {
            body.tick();
        }
        if (facing != null) {
            facing.tick();
        }

        if (friendly) {
            if (GameView.cursorE > 0) {
                GameView.findUnit(65536, -1, null, null);
            }
            // This shifts the trail from the oldest slot down: slot 1 moves to slot 2 first, then
            // slot 0 to slot 1. Going the other way would copy slot 0 into both. After ticks at A,
            // B, C the buffer holds C, B, A, so tempBuffer[4..5] is the position two ticks back.
            for (int i = 2; i > 0; i--) {
                int di = (i - 1) << 1;
                int ti = i << 1;
                tempBuffer[ti] = tempBuffer[di];
                tempBuffer[ti + 1] = tempBuffer[di + 1];
            }
            tempBuffer[0] = posX;
            tempBuffer[1] = posY;
        }

        // In state 6 stats[4] counts shots fired against the burst size stats[3], and stats[1] is
        // the interval put back into stats[2]. Under extra flag 32768 the shot keeps no owner, and
        // a full burst resets the count and disarms. Without that flag, armed stays true and
        // firing stops only because the count stays at stats[3].
        if (state == 6 && previousState == 6) {
            if (armed && stats[4] < stats[3] && stats[2] <= 0) {
                GameView.spawnShot(0, stats[0], 0, posX, posY, 1,
                        stats[14], stats[13], stats[12], flags, cooldown, 6, 3, 2);
                if (!hasExtraFlag(32768)) {
                    // This reads the last entry of GameView.entities, so it has to run straight
                    // after spawnShot.
                    GameView.entities[GameView.entityCount - 1].owner = owner;
                }
                stats[4]++;
                stats[2] = stats[1];
                if (stats[4] >= stats[3] && hasExtraFlag(32768)) {
                    stats[4] = 0;
                    armed = false;
                }
            }
        } else if (state == 6 && isInCombat() && stats[9] == 0) {
            // Moving stats[9] from 0 to -1 makes this run once. The countdown in state 6 only
            // decrements positive values, so the 0 test cannot be met again until stats[9] is set
            // anew.
            stats[9]--;
            executeOrder(-1);
        }

        if (canDeploy()
                && !hasFlag(22592)
                && !hasFlag(16)
                && !hasFlag(4)
                && !hasFlag(8)
                && (!friendly || (friendly && !hasFlag(512) && !hasFlag(256)))) {

            // The target is chosen afresh every tick that this block runs.
            releaseTarget();

            // acquire a target
            {
                boolean found = false;
                // Only with extra flag 32 is the target set straight from findUnit(256).
                if (hasExtraFlag(32) && !hasFlag(256) && !hasFlag(512)) {
                    target = GameView.findUnit(256, -1, this, null);
                    if (target != null) {
                        found = true;
                    }
                }
                if (!found && !hasFlag(256) && !hasFlag(8192)) {
                    GameView.findUnit(64, -1, this, null);
                }
            }

            // combat logic
            boolean inCombat;
            combat:
            {
                if (friendly && hasExtraFlag(2097152)) {
                    inCombat = false;
                } else {
                    inCombat = false;
                    // With no target both deltas are measured to the origin. Later code that reads
                    // dx/dy without a target, such as the stance direction, uses that unless it
                    // replaces them with the player's position.
                    int dx = (target != null ? target.posX : 0) - posX;
                    int dy = (target != null ? target.posY : 0) - posY;
                    int dist = ImageCache.approxDistance(dx, dy);
                    int weaponRange = STAT_TABLE[8][UNIT_TABLE[stats[15]][0]][3];
                    // dist is at least 1 from here on, even when the unit and the target share a
                    // position.
                    if (dist == 0) {
                        dist = 1;
                    }

                    if (target != null && dist < weaponRange && target.state == 0
                            && !hasFlag(64) && !target.hasExtraFlag(16384)) {
                        inCombat = true;
                    }
                    // A target's stats[38] goes from 0x808080 to 0xFFFF00 only when it comes
                    // within range, and becomes 0xFF00 once combat engages.
                    if (target != null && target.state == 0
                            && dist < weaponRange && target.stats[38] == 0x808080) {
                        target.stats[38] = 0xFFFF00;
                    }

                    if (!friendly) {
                        if (hasExtraFlag(2097152)) {
                            if (target != null) {
                                stats[9] = compareDirection(dx, dy);
                                followDirection(stats[9]);
                                inCombat = false;
                                break combat;
                            }
                            unlinkTarget();
                        } else {
                            if (stats[11] == 1) {
                                switch (stats[13]) {
                                    case 0:
                                        if (inCombat || hasExtraFlag(16)) {
                                            clearPath();
                                            if (stats[15] == 11) {
                                                // Type 11 moves its aim point stats[17]/stats[18]
                                                // stats[6] per tick toward the oldest trail entry,
                                                // until the point lies inside the target's params
                                                // box. That box is the position plus
                                                // params[0]/params[1], plus or minus
                                                // params[2]/params[3].
                                                if (stats[19] == -1
                                                        && (stats[17] <= target.posX + target.params[0] - target.params[2]
                                                        || stats[17] >= target.posX + target.params[0] + target.params[2]
                                                        || stats[18] <= target.posY + target.params[1] - target.params[3]
                                                        || stats[18] >= target.posY + target.params[1] + target.params[3])) {
                                                    int ddx = tempBuffer[4] + GameView.player.bounds[0] - stats[17];
                                                    int ddy = tempBuffer[5] + GameView.player.bounds[1] - stats[18];
                                                    int d2 = ImageCache.approxDistance(ddx, ddy);
                                                    stats[17] += ddx * stats[6] / d2;
                                                    stats[18] += ddy * stats[6] / d2;
                                                    stats[9] = compareDirection(ddx, ddy);
                                                    stats[10] = stats[9];
                                                    inCombat = false;
                                                } else {
                                                    inCombat = true;
                                                    if (previousState == 2 && !hasFlag(34)
                                                            && stats[19] == -1) {
                                                        // The reload starts only here, on the tick after
                                                        // state 2, and only if no reload is running.
                                                        stats[19] = UNIT_TABLE[stats[15]][1];
                                                    }
                                                }
                                                // While the player has flag 256, the aim point is
                                                // reset to stats[7]/stats[8] plus this unit's centre
                                                // offset.
                                                if (GameView.player.hasFlag(256)) {
                                                    stats[17] = stats[7] + bounds[0];
                                                    stats[18] = stats[8] + bounds[1];
                                                }
                                            }
                                        }
                                        break;
                                    case 1: {
                                        // chase target
                                        inCombat = false;
                                        if (target != null && tryInteract(target, 5, false)
                                                && !target.hasFlag(22592)) {
                                            tryAttackUnit(target, dx, dy);
                                        }
                                        if (target != null && !target.hasFlag(64)) {
                                            if (path == null && GameView.effectCount > 0) {
                                                assignPath(-1, -1);
                                            }
                                            // skip path points already reached
                                            int ti = -1;
                                            int px;
                                            int py;
                                            while (true) {
                                                int prev = ti;
                                                if (ti == -1) {
                                                    ti = 0;
                                                }
                                                while (true) {
                                                    if (path == null || ti >= path.length) {
                                                        ti = prev;
                                                        break;
                                                    }
                                                    if (path[ti] != -1) {
                                                        break;
                                                    }
                                                    ti++;
                                                }
                                                if (prev == ti || ti == -1) {
                                                    px = 0;
                                                    py = 0;
                                                    break;
                                                }
                                                px = GameView.effects[path[ti] - 1].effectX
                                                        - (posX + bounds[0]);
                                                py = GameView.effects[path[ti] - 1].effectY
                                                        - (posY + bounds[1]);
                                                if (ImageCache.abs(px) + bounds[2] > 4096
                                                        || ImageCache.abs(py) + bounds[3] > 4096) {
                                                    break;
                                                }
                                                path[ti] = -1;
                                            }
                                            // no path point left: head for the player's older position
                                            if (px == 0 && py == 0) {
                                                px = tempBuffer[4] + GameView.player.bounds[0]
                                                        - (posX + bounds[0]);
                                                py = tempBuffer[5] + GameView.player.bounds[1]
                                                        - (posY + bounds[1]);
                                            }
                                            int d2 = ImageCache.approxDistance(px, py);
                                            // When farther than stats[6], the velocity is scaled
                                            // to about that length. For example, px 3000, py 4000
                                            // and a distance near 5000 with stats[6] 500 give
                                            // about 300/400. When closer, the exact offset is used
                                            // only if both axes are non-zero; otherwise
                                            // stats[4]/stats[5] keep last tick's values.
                                            if (d2 > stats[6]) {
                                                stats[4] = stats[6] * px / d2;
                                                stats[5] = stats[6] * py / d2;
                                            } else if (px != 0 && py != 0) {
                                                stats[4] = px;
                                                stats[5] = py;
                                            }
                                            stats[9] = compareDirection(stats[4], stats[5]);
                                        } else {
                                            clearPath();
                                        }
                                        break;
                                    }
                                    case 2:
                                    case 3:
                                    case 4:
                                        // With extra flag 32 and a leader in state 2, the unit
                                        // swaps with its target only if the leader has no leader
                                        // of its own; otherwise it drops extra flag 32. Either way
                                        // the rest of the combat block is skipped.
                                        if (hasExtraFlag(32) && hasExtraFlag(2)) {
                                            stop();
                                        } else if (hasExtraFlag(32) && leader != null
                                                && leader.state == 2
                                                && !hasExtraFlag(2097152)) {
                                            if (leader.leader == null) {
                                                swapWithTarget();
                                            } else {
                                                removeExtraFlags(32);
                                            }
                                            inCombat = false;
                                            break combat;
                                        }
                                        // Flags 256 and 512 alternate. When the 256 timer
                                        // stats[23] runs out, the stance is set and stats[24]
                                        // starts at 30 + UNIT_TABLE[type][3]. When the 512 timer
                                        // stats[24] runs out, rest() runs and stats[23] starts at
                                        // 30.
                                        if (hasFlag(256) || hasFlag(512)) {
                                            if (hasFlag(256) && stats[23] <= 0) {
                                                if (target == null) {
                                                    dx = GameView.player.posX - posX;
                                                    dy = GameView.player.posY - posY;
                                                }
                                                // The 256-step angle plus 0x20, masked to 8 bits and
                                                // shifted by 6, gives four sectors 0 to 3 whose
                                                // borders lie halfway between the axes. For example,
                                                // 0x30 becomes 0x50, which gives 1.
                                                int dir = ((ImageCache.angleOf(dy, dx) + 0x20) & 0xFF) >> 6;
                                                stats[9] = compareDirection(dx, dy);
                                                setStance(dir, stats[15]);
                                                if (stats[24] <= 0) {
                                                    stats[24] = 30 + UNIT_TABLE[stats[15]][3];
                                                }
                                            } else if (hasFlag(512) && stats[24] <= 0) {
                                                inCombat = false;
                                                rest();
                                                if (stats[23] <= 0) {
                                                    stats[23] = 30;
                                                }
                                            } else if (!hasFlag(512) || target == null) {
                                                inCombat = false;
                                            } else {
                                                inCombat = true;
                                            }
                                            break;
                                        }
                                        // -1073741824 is the mask of bits 30 and 31.
                                        if (GameView.player.hasFlag(-1073741824)
                                                && !hasExtraFlag(16384)) {
                                            clearPath();
                                        } else {
                                            int dir = ((ImageCache.angleOf(dy, dx) + 0x20) & 0xFF) >> 6;
                                            // Mode 4 keeps its path while its quadrant differs
                                            // from stats[9]. Mode 3 starts a 30-tick hold in
                                            // stats[26] when it clears the path.
                                            if (inCombat || stats[26] > 0
                                                    || stats[13] == 4 && dir == stats[9]
                                                    || hasExtraFlag(16)) {
                                                if (!(stats[13] == 4 && dir != stats[9])) {
                                                    clearPath();
                                                }
                                                if (stats[13] == 3 && stats[26] <= 0) {
                                                    stats[26] = 30;
                                                }
                                            }
                                            if (!inCombat && stats[26] <= 0) {
                                                if (stats[13] != 4 || dir != stats[9]) {
                                                    inCombat = false;
                                                }
                                                if (!inCombat && path == null && GameView.effectCount > 0) {
                                                    assignPath(-1, -1);
                                                } else if (!hasFlag(2) || stats[13] == 4) {
                                                    updatePathStep(dx, dy, dist, true, inCombat);
                                                }
                                            }
                                        }
                                        // Flag 8192 ends once the unit is within 4096 of
                                        // stats[7]/stats[8] on both axes. Extra flag 128 and the
                                        // path go with it.
                                        if (hasFlag(8192)
                                                && ImageCache.abs(posX - stats[7]) <= 4096
                                                && ImageCache.abs(posY - stats[8]) <= 4096) {
                                            removeFlags(8192);
                                            removeExtraFlags(128);
                                            path = null;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (!inCombat && stats[12] != 0) {
                                switch (stats[12]) {
                                    case 1:
                                        // dd is the index of the nearest effect, and bestSide
                                        // holds its distance. nearE and farE are the last effects
                                        // of kinds stats[32] and stats[33], not the nearest ones.
                                        // cover is true when the closest effect of either kind is
                                        // of kind stats[32]; if both kinds are equal, the
                                        // stats[32] match wins. With no effects, assignPath gets
                                        // (-1, -1).
                                        if (path == null) {
                                            int nearE = -1;
                                            int farE = -1;
                                            boolean cover = true;
                                            int dd = -1;
                                            int minD = -1;
                                            int bestSide = -1;
                                            for (int i = 0; i < GameView.effectCount; i++) {
                                                int d = ImageCache.approxDistance(
                                                        posX - GameView.effects[i].effectX,
                                                        posY - GameView.effects[i].effectY);
                                                if (bestSide == -1 || d < bestSide) {
                                                    bestSide = d;
                                                    dd = i;
                                                }
                                                if (GameView.effects[i].effectKind == stats[32]) {
                                                    nearE = i;
                                                    if (minD == -1 || d < minD) {
                                                        minD = d;
                                                        cover = true;
                                                    }
                                                }
                                                if (GameView.effects[i].effectKind == stats[33]) {
                                                    farE = i;
                                                    if (minD == -1 || d < minD) {
                                                        minD = d;
                                                        cover = false;
                                                    }
                                                }
                                            }
                                            if (dd != nearE && !cover) {
                                                if (dd != farE && cover) {
                                                    break;
                                                }
                                                assignPath(dd, nearE);
                                                break;
                                            }
                                            assignPath(dd, farE);
                                        } else {
                                            updatePathStep(0, 0, 1, false, inCombat);
                                        }
                                        break;
                                    case 3: {
                                        if ((path != null || posX == stats[7]) && posY == stats[8]) {
                                            if (path != null) {
                                                dx = stats[7] - posX;
                                                dy = stats[8] - posY;
                                                int d = ImageCache.approxDistance(dx, dy);
                                                updatePathStep(dx, dy, d, false, inCombat);
                                            } else {
                                                removeFlags(1);
                                                sendCommand(6);
                                            }
                                        } else {
                                            addExtraFlags(8192);
                                            assignPath(-1, -1);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else {
                                // Reached when stats[11] is not 1 and the unit is in combat or has
                                // no patrol mode. The flag setting, command 18 and dropped path
                                // put the unit into the stats[13] behaviour from the next tick.
                                addFlags(1);
                                sendCommand(18);
                                stats[11] = 1;
                                path = null;
                            }
                        }
                    } else {
                        int adx = ImageCache.abs(dx);
                        int ady = ImageCache.abs(dy);
                        if (target != null && target.hasFlag(1073741824)) {
                            inCombat = false;
                        }
                        // The unit drops combat if it is clear of the target's box by stats[31] on
                        // both axes and off both diagonals by at least stats[31] * 362. For
                        // example, stats[31] of 10 needs |adx - ady| and |adx + ady| both at least
                        // 3620.
                        if (inCombat
                                && ((posX + bounds[0] + stats[31] <= target.posX + target.bounds[0] - target.bounds[2]
                                || posX + bounds[0] - stats[31] >= target.posX + target.bounds[0] + target.bounds[2])
                                && ((posY + bounds[1] - stats[31] >= target.posY + target.bounds[1] + target.bounds[3]
                                || posY + bounds[1] + stats[31] <= target.posY + target.bounds[1] - target.bounds[3]))
                                && stats[31] * 362 <= ImageCache.abs(adx - ady)
                                && stats[31] * 362 <= ImageCache.abs(adx + ady))) {
                            inCombat = false;
                        }
                        if (GameView.flagG) {
                            inCombat = false;
                        }
                    }
                    if (inCombat && !friendly) {
                        stats[30] = 30;
                    }
                }
            }

            // In both branches flag 1 follows whether stats[4]/stats[5] is non-zero. Every engaged
            // unit loses its path, but mode 1 skips haltOrRetreat.
            if (inCombat) {
                if (stats[4] == 0 && stats[5] == 0) {
                    removeFlags(1);
                } else {
                    addFlags(1);
                }
                if (stats[13] != 1) {
                    haltOrRetreat(stats[15]);
                    if (target != null) {
                        target.stats[38] = 0xFF00;
                    }
                }
                path = null;
            } else {
                if (stats[4] == 0 && stats[5] == 0) {
                    removeFlags(1);
                } else {
                    addFlags(1);
                }
                resetMovement(false);
            }
        }

        // process flags
        if (flags != 0) {
            // Bits are handled from 1 up to 1 << 31 in a single pass. A handler that sets a higher
            // bit has that bit handled in this same tick; a lower bit waits for the next tick. For
            // example, flag 2048 adds 4096 and the 4096 handler runs now, but flag 32 adds 2 and
            // the fire handler waits a tick.
            int bit = 1;
            for (int k = 0; k < 32; ) {
                if (hasFlag(bit)) {
                    flagSwitch:
                    switch (bit) {
                        case 1: {
                            // In state 8 stats[10] is a range limit from the origin
                            // stats[7]/stats[8], not an aim direction. The step is cut so the unit
                            // stops on that limit. For example, with a limit of 10000, a current
                            // distance of 9000 and a step of 2000, the step is scaled to
                            // 1000/2000, which halves both components. Once at or beyond the
                            // limit, executeOrder(-1) runs.
                            if (state == 8) {
                                int dToGoal = ImageCache.approxDistance(
                                        posX - stats[7], posY - stats[8]);
                                if (dToGoal < stats[10]) {
                                    int dNext = ImageCache.approxDistance(
                                            posX - stats[7] + stats[4],
                                            posY - stats[8] + stats[5]);
                                    if (dNext > stats[10]) {
                                        dToGoal = stats[10] - ImageCache.approxDistance(
                                                posX - stats[7], posY - stats[8]);
                                        int dTot = ImageCache.approxDistance(stats[4], stats[5]);
                                        stats[4] = dToGoal * stats[4] / dTot;
                                        stats[5] = dToGoal * stats[5] / dTot;
                                    }
                                    // Extra flag 4096 follows whether target.target has flag 256.
                                    // stats[0] drops by 5 when the flag is added and regains 5
                                    // when it is removed, so the change only applies while the
                                    // flag is set.
                                    if (target != null && target.target != null) {
                                        if (hasExtraFlag(4096) && !target.target.hasFlag(256)) {
                                            removeExtraFlags(4096);
                                            stats[0] += 5;
                                        } else if (!hasExtraFlag(4096)
                                                && target.target.hasFlag(256)) {
                                            addExtraFlags(4096);
                                            stats[0] -= 5;
                                        }
                                    }
                                    // wallHit is overwritten for each enabled barrier, so after
                                    // the loop it holds the result of the last barrier tested.
                                    // That is the lowest enabled index, unless the loop left early
                                    // on a hit that used up stats[0]. Each hit costs stats[0] 1,
                                    // or 15 for kind 9.
                                    int[] wallHit = null;
                                    if (previousState != 3 && previousState != 6 && previousState != 7
                                            && previousState != 8 && previousState != 5) {
                                        // barrierBounds uses the same six-int layout as
                                        // lineBounds. The tested segment runs from the current
                                        // position to the position after the stats[4]/stats[5]
                                        // step.
                                        for (int w = PacketBuffer.barrierCount - 1; w >= 0; w--) {
                                            int wi = w * 6;
                                            if (PacketBuffer.barrierBounds[wi + 5] != -1) {
                                                int kind = PacketBuffer.barrierBounds[wi + 4];
                                                wallHit = ImageCache.intersectSegments(
                                                        PacketBuffer.barrierBounds[wi],
                                                        PacketBuffer.barrierBounds[wi + 1],
                                                        PacketBuffer.barrierBounds[wi + 2],
                                                        PacketBuffer.barrierBounds[wi + 3],
                                                        posX, posY,
                                                        posX + stats[4], posY + stats[5]);
                                                if (wallHit != null) {
                                                    stats[0] -= kind != 9 ? 1 : 15;
                                                    if (stats[0] <= 0) {
                                                        stats[4] = wallHit[0] - posX;
                                                        stats[5] = wallHit[1] - posY;
                                                        executeOrder(-1);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (wallHit == null && !hasFlag(1073741824)
                                            && (previousState != 7 || PacketBuffer.levelAt(posY) > 0)) {
                                        GameView.findUnit(16, -1, this, null);
                                    }
                                } else {
                                    executeOrder(-1);
                                }
                            }

                            // A unit that is both in and coming from state 6 leaves update() here,
                            // so the position update, the line collision, the later flag handlers
                            // and the friendly tail below all wait for the next tick. A bursting
                            // unit therefore never moves.
                            if (state == 6 && previousState == 6) {
                                return;
                            }

                            int prevX = posX;
                            int prevY = posY;
                            int[] hit = null;
                            updatePosition();

                            switch (state) {
                                case 0:
                                case 1:
                                case 6:
                                case 7: {
                                    GameView.findUnit(16, -1, this, null);
                                    if (stats[4] == 0 && stats[5] == 0) {
                                        break;
                                    }
                                    // lineBounds holds six ints per line: x1, y1, x2, y2,
                                    // category, and a last value that is -1 for an unused line.
                                    // The scan runs from the last line to the first and stops as
                                    // soon as flag 2048 is set.
                                    for (int o = PacketBuffer.lineCount - 1;
                                         o >= 0 && !hasFlag(2048); o--) {
                                        int oi = o * 6;
                                        if (PacketBuffer.lineBounds[oi + 5] != -1) {
                                            hit = findPath(
                                                    PacketBuffer.lineBounds[oi],
                                                    PacketBuffer.lineBounds[oi + 1],
                                                    PacketBuffer.lineBounds[oi + 2],
                                                    PacketBuffer.lineBounds[oi + 3],
                                                    false);
                                            if (hit != null) {
                                                int cat = PacketBuffer.lineBounds[oi + 4];
                                                // stats[22] paces the slides. A contact while
                                                // stats[22] is negative (outside state 6 and
                                                // category 9), or any contact under flag 64, sets it
                                                // to 2. It counts down only in state 0. A contact
                                                // once it has reached 0 gives bLen 1 and sets it to
                                                // -1, so the cycle runs -1, 2, 1, 0, and only the
                                                // contact at 0 can slide.
                                                int bLen = 0;
                                                if (state != 6 && cat != 9 && stats[22] < 0 || hasFlag(64)) {
                                                    stats[22] = 2;
                                                } else if (state != 6 && stats[22] == 0) {
                                                    bLen = 1;
                                                    stats[22] = -1;
                                                }
                                                // A continue inside this switch goes on to the next
                                                // line of the for loop, so the push-out code below
                                                // is skipped for that line. A break falls through to
                                                // the push-out. A slide through setMoveTarget needs
                                                // all of these: a friendly unit, bLen 1, no flag 64,
                                                // velocity toward the line's side, and the unit's
                                                // extent inside the line's span.
                                                switch (cat) {
                                                    case 1:
                                                    case 10:
                                                        if (!friendly
                                                                || bLen == 0
                                                                || stats[5] >= 0
                                                                || hasFlag(64)
                                                                || posX + bounds[0] - bounds[2]
                                                                < PacketBuffer.lineBounds[oi]
                                                                || posX + bounds[0] + bounds[2]
                                                                > PacketBuffer.lineBounds[oi + 2]) {
                                                            break;
                                                        }
                                                        setMoveTarget(0, -2560,
                                                                cat == 10);
                                                        continue;
                                                    case 2:
                                                    case 11:
                                                        if (!friendly
                                                                || bLen == 0
                                                                || stats[5] <= 0
                                                                || (cat != 2 && cat != 11)
                                                                || hasFlag(64)
                                                                || posX + bounds[0] - bounds[2]
                                                                < PacketBuffer.lineBounds[oi]
                                                                || posX + bounds[0] + bounds[2]
                                                                > PacketBuffer.lineBounds[oi + 2]) {
                                                            break;
                                                        }
                                                        setMoveTarget(0, 2560,
                                                                cat == 11);
                                                        continue;
                                                    case 3:
                                                    case 12:
                                                        if (!friendly
                                                                || bLen == 0
                                                                || stats[4] >= 0
                                                                || (cat != 3 && cat != 12)
                                                                || hasFlag(64)
                                                                || posY + bounds[1] - bounds[3]
                                                                < PacketBuffer.lineBounds[oi + 1]
                                                                || posY + bounds[1] + bounds[3]
                                                                > PacketBuffer.lineBounds[oi + 3]) {
                                                            break;
                                                        }
                                                        setMoveTarget(-2560, 0,
                                                                cat == 12);
                                                        continue;
                                                    case 4:
                                                    case 13:
                                                        if (!friendly
                                                                || bLen == 0
                                                                || stats[4] <= 0
                                                                || (cat != 4 && cat != 13)
                                                                || hasFlag(64)
                                                                || posY + bounds[1] - bounds[3]
                                                                < PacketBuffer.lineBounds[oi + 1]
                                                                || posY + bounds[1] + bounds[3]
                                                                > PacketBuffer.lineBounds[oi + 3]) {
                                                            break;
                                                        }
                                                        setMoveTarget(2560, 0,
                                                                cat == 13);
                                                        continue;
                                                    case 5:
                                                        if (!friendly
                                                                || bLen == 0
                                                                || (stats[4] <= 0 && stats[5] <= 0)
                                                                || hasFlag(64) || cat != 5) {
                                                            break;
                                                        }
                                                        setMoveTarget(1810, 1810, false);
                                                        continue;
                                                    case 6:
                                                        if (!friendly
                                                                || bLen == 0
                                                                || (stats[4] >= 0 && stats[5] >= 0)
                                                                || hasFlag(64) || cat != 6) {
                                                            break;
                                                        }
                                                        setMoveTarget(-1810, -1810, false);
                                                        continue;
                                                    case 7:
                                                        if (!friendly
                                                                || bLen == 0
                                                                || (stats[4] >= 0 && stats[5] <= 0)
                                                                || hasFlag(64) || cat != 7) {
                                                            break;
                                                        }
                                                        setMoveTarget(-1810, 1810, false);
                                                        continue;
                                                    case 8:
                                                        if (!friendly
                                                                || bLen == 0
                                                                || (stats[4] <= 0 && stats[5] >= 0)
                                                                || hasFlag(64) || cat != 8) {
                                                            break;
                                                        }
                                                        setMoveTarget(1810, -1810, false);
                                                        continue;
                                                    default:
                                                        break;
                                                }
                                                // push the unit back out of the line it ran into
                                                if (PacketBuffer.lineBounds[oi + 2]
                                                        - PacketBuffer.lineBounds[oi] != 0) {
                                                    if (PacketBuffer.lineBounds[oi + 3]
                                                            - PacketBuffer.lineBounds[oi + 1] != 0) {
                                                        if (PacketBuffer.lineBounds[oi + 3]
                                                                - PacketBuffer.lineBounds[oi + 1] <= 0) {
                                                            if (stats[4] == 0) {
                                                                int sgn = stats[5] < 0 ? 1 : -1;
                                                                int n2 =
                                                                (ImageCache.abs(hit[0] >> 8)
                                                                        - ImageCache.abs(
                                                                        (posX + bounds[0]
                                                                                - sgn * bounds[2])
                                                                                >> 8) == 0)
                                                                        ? sgn * hit[1]
                                                                        - (sgn * (posY + bounds[1])
                                                                        + -bounds[3])
                                                                        : sgn * hit[0]
                                                                        - (sgn * (posX + bounds[0])
                                                                        + -bounds[2]);
                                                                // (sgn * n2) >> 1 halves the overlap and applies the
                                                                // same amount to both axes. For example, an overlap
                                                                // of 600 moves the unit 300 on x and 300 on y. A
                                                                // negative odd value rounds toward minus infinity.
                                                                int ov = sgn * n2 >> 1;
                                                                posX += ov;
                                                                posY += ov;
                                                            } else {
                                                                int sgn = stats[4] < 0 ? -1 : 1;
                                                                int n2 =
                                                                (ImageCache.abs(hit[0] >> 8)
                                                                        - ImageCache.abs(
                                                                        (posX + bounds[0]
                                                                                + sgn * bounds[2])
                                                                                >> 8) == 0)
                                                                        ? sgn * (posY + bounds[1])
                                                                        + bounds[3] - sgn * hit[1]
                                                                        : sgn * (posX + bounds[0])
                                                                        + bounds[2]
                                                                        + -sgn * hit[0];
                                                                int ov = sgn * n2 >> 1;
                                                                posX -= ov;
                                                                posY -= ov;
                                                            }
                                                        } else if (stats[4] == 0) {
                                                            int sgn = stats[5] >= 0 ? 1 : -1;
                                                            int n2 =
                                                            (ImageCache.abs(hit[0] >> 8)
                                                                    - ImageCache.abs(
                                                                    (posX + bounds[0]
                                                                            - sgn * bounds[2])
                                                                            >> 8) == 0)
                                                                    ? sgn * hit[1]
                                                                    - (sgn * (posY + bounds[1])
                                                                    + bounds[3])
                                                                    : sgn * hit[0]
                                                                    - (sgn * (posX + bounds[0])
                                                                    + bounds[2]);
                                                            int ov = sgn * n2 >> 1;
                                                            posX -= ov;
                                                            posY += ov;
                                                        } else {
                                                            int sgn = stats[4] >= 0 ? 1 : -1;
                                                            int n2 =
                                                            (ImageCache.abs(hit[0] >> 8)
                                                                    - ImageCache.abs(
                                                                    (posX + bounds[0]
                                                                            + sgn * bounds[2])
                                                                            >> 8) == 0)
                                                                    ? sgn * hit[1]
                                                                    - (sgn * (posY + bounds[1])
                                                                    + -bounds[3])
                                                                    : sgn * (posX + bounds[0])
                                                                    + bounds[2]
                                                                    - sgn * hit[0];
                                                            int ov = sgn * n2 >> 1;
                                                            posX -= ov;
                                                            posY += ov;
                                                        }
                                                    } else if (stats[5] == 0) {
                                                        if (stats[4] <= 0) {
                                                            posX += PacketBuffer.lineBounds[oi + 2]
                                                                    - (posX + bounds[0] - bounds[2]);
                                                        } else {
                                                            posX -= posX + bounds[0] + bounds[2]
                                                                    - PacketBuffer.lineBounds[oi];
                                                        }
                                                    } else if (stats[5] <= 0) {
                                                        posY += PacketBuffer.lineBounds[oi + 3]
                                                                - (posY + bounds[1] - bounds[3]);
                                                    } else {
                                                        posY -= posY + bounds[1] + bounds[3]
                                                                - PacketBuffer.lineBounds[oi + 3];
                                                    }
                                                } else if (stats[4] != 0) {
                                                    if (stats[4] > 0) {
                                                        posX -= posX + bounds[0] + bounds[2]
                                                                - PacketBuffer.lineBounds[oi + 2];
                                                    } else {
                                                        posX += PacketBuffer.lineBounds[oi + 2]
                                                                - (posX + bounds[0])
                                                                + bounds[2];
                                                    }
                                                } else if (stats[5] <= 0) {
                                                    posY -= posY + bounds[1] - bounds[3]
                                                            - PacketBuffer.lineBounds[oi + 3];
                                                } else {
                                                    posY += PacketBuffer.lineBounds[oi + 1]
                                                            - (posY + bounds[1])
                                                            - bounds[3];
                                                }
                                            }
                                        }
                                    }
                                    if (!hasFlag(2048)) {
                                        removeExtraFlags(2);
                                        leader = null;
                                        GameView.findUnit(32, -1, this, null);
                                        break;
                                    }
                                    // This exits the outer flag switch, not just the state switch,
                                    // so the stuck-path check below is skipped while flag 2048 is
                                    // set. The plain break above it only leaves the state switch
                                    // and still reaches that check.
                                    break flagSwitch;
                                }
                                default:
                                    break;
                            }

                            // a unit that did not move drops the path point it cannot reach
                            if (!friendly && state == 0
                                    && prevX == posX && prevY == posY) {
                                if (stats[25] <= 0) {
                                    int p0 = -1;
                                    int pi = 0;
                                    while (true) {
                                        if (path == null) {
                                            pi = -1;
                                            break;
                                        }
                                        if (pi >= path.length) {
                                            pi = -1;
                                            break;
                                        }
                                        if (path[pi] != -1) {
                                            if (p0 != -1) {
                                                break;
                                            }
                                            p0 = pi;
                                        }
                                        pi++;
                                    }
                                    if (pi != -1 && p0 != -1) {
                                        int px = GameView.effects[path[pi] - 1].effectX
                                                - (posX + bounds[0]);
                                        int py = GameView.effects[path[pi] - 1].effectY
                                                - (posY + bounds[1]);
                                        switch (stats[9]) {
                                            case 0:
                                                if (px < 0) {
                                                    path[p0] = -1;
                                                }
                                                break;
                                            case 1:
                                                if (py > 0) {
                                                    path[p0] = -1;
                                                }
                                                break;
                                            case 2:
                                                if (px > 0) {
                                                    path[p0] = -1;
                                                }
                                                break;
                                            case 3:
                                                if (py < 0) {
                                                    path[p0] = -1;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        path = null;
                                    }
                                    stats[25] = 15;
                                } else {
                                    stats[25]--;
                                }
                            }
                            break;
                        }

                        case 2: {
                            // By precedence this reads hasFlag(32) || (!canDeploy() && state != 2)
                            // || hasFlag(22592), so a unit in state 2 fires even when canDeploy()
                            // is false.
                            if (hasFlag(32) || !canDeploy() && state != 2 || hasFlag(22592)) {
                                break;
                            }
                            if (stats[19] == -1) {
                                int aimY = 0;
                                int spread = 0;
                                int aimX = 0;
                                // stats[10] gives eight directions: 0 is +x, 1 is -y, 2 is -x, 3
                                // is +y, and 4 to 7 are diagonals with x/y signs of (+,-), (-,-),
                                // (-,+), (+,+). On a diagonal each axis gets (len << 8) / 362. For
                                // example, a length of 1000 gives 707 on each axis.
                                if (state == 2) {
                                    if (leader != null) {
                                        if (leader.target == null) {
                                            aimY = STAT_TABLE[8][UNIT_TABLE[stats[15]][0]][4];
                                            if (stats[10] >= 4) {
                                                int sx = (stats[10] == 6 || stats[10] == 5) ? -1 : 1;
                                                aimX = sx * ((aimY << 8) / 362);
                                                int sy = (stats[10] == 5 || stats[10] == 4) ? -1 : 1;
                                                aimY = sy * ((aimY << 8) / 362);
                                            } else if (stats[10] != 2 && stats[10] != 0) {
                                                aimX = 0;
                                                if (stats[10] == 1) {
                                                    aimY = -aimY;
                                                }
                                            } else {
                                                if (stats[10] == 2) {
                                                    aimY = -aimY;
                                                }
                                                aimX = aimY;
                                                aimY = 0;
                                            }
                                        } else {
                                            aimX = leader.target.posX + leader.target.bounds[0]
                                                    - (posX + bounds[0]);
                                            aimY = leader.target.posY + leader.target.bounds[1]
                                                    - (posY + bounds[1]);
                                        }
                                    }
                                } else if (target != null) {
                                    // Type 9 aims at the oldest trail entry rather than at its
                                    // target.
                                    if (stats[15] == 9) {
                                        aimX = tempBuffer[4] + GameView.player.bounds[0]
                                                - (posX + bounds[0]);
                                        aimY = tempBuffer[5] + GameView.player.bounds[1]
                                                - (posY + bounds[1]);
                                    } else {
                                        aimX = target.posX + target.bounds[0]
                                                - (posX + bounds[0]);
                                        aimY = target.posY + target.bounds[1]
                                                - (posY + bounds[1]);
                                    }
                                } else {
                                    // With no target the aim is one screen width or height ahead
                                    // in the facing stats[9].
                                    switch (stats[9]) {
                                        case 0:
                                            aimX = GameCanvas2.scaledScreenWidth;
                                            break;
                                        case 1:
                                            aimY = -GameCanvas2.scaledScreenHeight;
                                            break;
                                        case 2:
                                            aimX = -GameCanvas2.scaledScreenWidth;
                                            break;
                                        case 3:
                                            aimY = GameCanvas2.scaledScreenHeight;
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                boolean whileMoving = !friendly && hasFlag(1);
                                int dir = GameView.computeDirection(aimX, aimY, whileMoving);
                                // Only state 2 writes the facing stats[9]; every other state
                                // changes only the aim direction stats[10].
                                if (state == 2) {
                                    stats[9] = dir;
                                    stats[10] = dir;
                                    sendCommand(6);
                                }
                                stats[10] = dir;
                                // 90 degrees per axis direction, plus 45 on a diagonal. For
                                // example, 5 gives 90 + 45 = 135, and 3 gives 270. This angle
                                // stays as it is when the aim is snapped below.
                                int angle = 90 * (stats[10] & 3) + (stats[10] >= 4 ? 45 : 0);

                                // Snapping rewrites only aimX/aimY to the eight directions, using
                                // the same 256/362 diagonal split as above. Outside this branch
                                // the angle comes from atan2(-aimY, aimX) instead of the
                                // direction.
                                if (friendly && !hasFlag(512)
                                        || !friendly && stats[14] != 1 && !hasFlag(512) && target != null
                                        && !target.hasFlag(512) && !target.hasFlag(256)) {
                                    // snap the aim to the eight directions
                                    boolean snap = false;
                                    if (!friendly) {
                                        if (!hasFlag(512) && target != null
                                                && !target.hasFlag(512) && !target.hasFlag(256)) {
                                            snap = true;
                                        }
                                    } else if (PacketBuffer.wallFlag) {
                                        snap = true;
                                    }
                                    if (snap) {
                                        int len = ImageCache.approxDistance(aimX, aimY);
                                        if (dir > 3) {
                                            aimX = (aimX < 0 ? -1 : 1) * (len << 8) / 362;
                                            aimY = (aimY >= 0 ? 1 : -1) * (len << 8) / 362;
                                        } else if (dir != 2 && dir != 0) {
                                            aimX = 0;
                                            aimY = aimY < 0 ? -len : len;
                                        } else {
                                            if (aimX < 0) {
                                                len = -len;
                                            }
                                            aimX = len;
                                            aimY = 0;
                                        }
                                    }
                                } else {
                                    angle = ImageCache.atan2(-aimY, aimX);
                                }

                                // aimDist is the divisor just below, so it is kept at least 1.
                                int aimDist = ImageCache.approxDistance(aimX, aimY);
                                if (aimDist == 0) {
                                    aimDist = 1;
                                }
                                // The multiplication is done in long so speed times aim cannot
                                // overflow int. The result has about the length
                                // STAT_TABLE[8][row][4] along the aim. For example, a speed of
                                // 2000 and an aim of (3000, 4000) at distance 5000 give (1200,
                                // 1600).
                                int projVx = (int) ((long) STAT_TABLE[8][UNIT_TABLE[stats[15]][0]][4]
                                        * aimX / aimDist);
                                int projVy = (int) ((long) STAT_TABLE[8][UNIT_TABLE[stats[15]][0]][4]
                                        * aimY / aimDist);

                                // Types 2, 3 and 27 alternate a straight shot and a spread shot.
                                // When active is true the shot is straight and active flips to
                                // false. The next shot takes the spread branch, which flips it
                                // back. Every other type always takes the straight branch.
                                if (stats[15] != 2 && stats[15] != 3 && stats[15] != 27 || active) {
                                    if (previousState == 2 && stats[15] == 11) {
                                        launchProjectile(stats[17],
                                                stats[18] - GameCanvas2.halfScaledWidth, 0,
                                                GameCanvas2.halfScaledWidth,
                                                GameCanvas2.halfScaledWidth, 6, 3);
                                    } else {
                                        active = !active;
                                        launchProjectile(posX + bounds[0], posY + bounds[1],
                                                projVx, projVy, aimDist,
                                                UNIT_TABLE[stats[15]][0],
                                                friendly ? stats[10] : stats[9]);
                                    }
                                } else {
                                    int aimA = ImageCache.atan2(-projVy, projVx) + 180;
                                    int proj = ImageCache.approxDistance(projVx, projVy) >> 8;
                                    // The spread angle's sign alternates with dirty. The first
                                    // spread shot after flag 32 resets dirty uses
                                    // -UNIT_TABLE[type][5], the next one +UNIT_TABLE[type][5].
                                    spread = dirty
                                            ? UNIT_TABLE[stats[15]][5]
                                            : -UNIT_TABLE[stats[15]][5];
                                    launchProjectile(posX + bounds[0], posY + bounds[1],
                                            proj * ImageCache.cos(aimA + spread),
                                            proj * ImageCache.sin(aimA + spread),
                                            aimDist,
                                            UNIT_TABLE[stats[15]][0],
                                            friendly ? stats[10] : stats[9]);
                                    dirty = !dirty;
                                    active = !active;
                                }

                                // Offsets come from OFFSET_TABLE row 1 only for type 27, and row 0
                                // for every other type.
                                int propT = stats[15] == 27 ? 1 : 0;
                                if (stats[15] == 0 || stats[15] == 1) {
                                    BaseLayer.addEffect(76, 3,
                                            posX + bounds[0]
                                                    + (OFFSET_TABLE[propT][stats[10]][0] << 8),
                                            posY + bounds[1]
                                                    + (OFFSET_TABLE[propT][stats[10]][1] << 8),
                                            angle);
                                    // The projectile's stats[11] is written on whatever entity is
                                    // last in GameView.entities once the addEffect(76) call has
                                    // returned.
                                    GameView.entities[GameView.entityCount - 1].stats[11] =
                                            BaseLayer.addEffect(78, 3,
                                                    posX + bounds[0]
                                                            + (OFFSET_TABLE[propT][stats[10]][0] << 8),
                                                    posY + bounds[1]
                                                            + (OFFSET_TABLE[propT][stats[10]][1] << 8),
                                                    angle + spread);
                                } else if (stats[15] == 27 || stats[15] == 2 || stats[15] == 3) {
                                    BaseLayer.addEffect(76, 3,
                                            posX + bounds[0]
                                                    + (OFFSET_TABLE[propT][stats[10]][0] << 8),
                                            posY + bounds[1]
                                                    + (OFFSET_TABLE[propT][stats[10]][1] << 8),
                                            angle);
                                    GameView.entities[GameView.entityCount - 1].stats[11] =
                                            BaseLayer.addEffect(81, 3,
                                                    posX + bounds[0]
                                                            + (OFFSET_TABLE[propT][stats[10]][0] << 8),
                                                    posY + bounds[1]
                                                            + (OFFSET_TABLE[propT][stats[10]][1] << 8),
                                                    angle + spread);
                                } else if (stats[15] == 4 || stats[15] == 5) {
                                    BaseLayer.addEffect(77, 3,
                                            posX + bounds[0]
                                                    + (OFFSET_TABLE[propT][stats[10]][0] << 8),
                                            posY + bounds[1]
                                                    + (OFFSET_TABLE[propT][stats[10]][1] << 8),
                                            angle);
                                }

                                // Types 0 and 1 add this effect only every third frame; every
                                // other type adds it on each shot.
                                if (stats[15] == 0 || stats[15] == 1) {
                                    if (GameCanvas2.frameCount % 3 == 0) {
                                        BaseLayer.addEffect(73, 3, posX, posY - 4000, 0);
                                    }
                                } else {
                                    BaseLayer.addEffect(73, 3, posX, posY - 4000, 0);
                                }

                                // Types 4 and 5 also launch a pair at plus and minus
                                // UNIT_TABLE[type][5] around the main aim, in addition to the shot
                                // above. Each one gets render flag bit 1.
                                if (stats[15] == 4 || stats[15] == 5) {
                                    int aimA = ImageCache.atan2(-projVy, projVx) + 180;
                                    int proj = ImageCache.approxDistance(projVx, projVy) >> 8;
                                    int side = UNIT_TABLE[stats[15]][5];
                                    launchProjectile(posX + bounds[0], posY + bounds[1],
                                            proj * ImageCache.cos(aimA + side),
                                            proj * ImageCache.sin(aimA + side),
                                            aimDist,
                                            UNIT_TABLE[stats[15]][0],
                                            friendly ? stats[10] : stats[9]);
                                    if (stats[15] == 4 || stats[15] == 5) {
                                        GameView.entities[GameView.entityCount - 1].body.renderFlags |= 1;
                                    }
                                    launchProjectile(posX + bounds[0], posY + bounds[1],
                                            proj * ImageCache.cos(aimA - side),
                                            proj * ImageCache.sin(aimA - side),
                                            aimDist,
                                            UNIT_TABLE[stats[15]][0],
                                            friendly ? stats[10] : stats[9]);
                                    if (stats[15] == 4 || stats[15] == 5) {
                                        GameView.entities[GameView.entityCount - 1].body.renderFlags |= 1;
                                    }
                                }

                                stats[19] = UNIT_TABLE[stats[15]][1];
                                sendCommand(hasFlag(1) ? 18 : 6);
                            } else if (stats[19] == 0
                                    && --stats[16] == 0) {
                                refreshStats();
                            }
                            break;
                        }

                        case 16:
                            // Each of these flags ends when its timer reaches 0: 16 uses
                            // stats[36], 4 and 8 use stats[37], 32 uses stats[20], 64 uses
                            // stats[21], 4096 uses stats[27], 16384 uses stats[28]. Those timers
                            // run only in the states counted at the top.
                            if (stats[36] == 0) {
                                removeFlags(16);
                                sendCommand(6);
                            }
                            break;

                        case 4:
                        case 8:
                            if (stats[37] == 0 && canDeploy()) {
                                resetMovement(true);
                                sendCommand(6);
                            }
                            break;

                        case 32:
                            // Flag 2 is a lower bit than 32, so the fire handler first sees it on
                            // the next tick. Types 2 and 3 restart their alternation with a
                            // straight shot.
                            if (stats[20] == 0 && canDeploy()) {
                                removeFlags(32);
                                addFlags(2);
                                if (stats[15] == 2 || stats[15] == 3) {
                                    active = true;
                                    dirty = false;
                                }
                            }
                            break;

                        case 64:
                            if (stats[21] == 0) {
                                stats[11] = 0;
                                clearPath();
                                removeFlags(64);
                                sendCommand(hasFlag(1) ? 18 : 6);
                                if (stats[0] <= 0) {
                                    executeOrder(-1);
                                }
                            }
                            break;

                        case 2048: {
                            // The first tick that has flag 1 set only clears it. The slide itself
                            // starts on the next tick.
                            if (hasFlag(1)) {
                                removeFlags(1);
                            } else {
                                updatePosition();
                                // Cells are 4096 units wide (>> 12), and gy is the cell above the
                                // centre. For example, a centre y of 20480 gives cell 5 and gy 4.
                                int gx = (posX + bounds[0]) >> 12;
                                int gy = ((posY + bounds[1]) >> 12) - 1;
                                // The axis along the facing loses 512 per tick and is zeroed
                                // within 256. For example, 1500 goes to 988, then 476, then -36,
                                // which is set to 0. The cross axis is zeroed on the conditions
                                // tested here, without being slowed.
                                if (stats[4] != 0) {
                                    if (stats[9] != 2 && stats[9] != 0) {
                                        if (ImageCache.abs(stats[5] - (stats[5] < 0 ? -512 : 512)) <= 256) {
                                            stats[4] = 0;
                                        }
                                    } else {
                                        stats[4] -= (stats[4] >= 0) ? 512 : -512;
                                        if (ImageCache.abs(stats[4]) <= 256) {
                                            stats[4] = 0;
                                        }
                                    }
                                }
                                if (stats[5] != 0) {
                                    if (stats[9] != 1 && stats[9] != 3) {
                                        if (ImageCache.abs(stats[4]) <= 256) {
                                            stats[5] = 0;
                                        }
                                    } else {
                                        stats[5] -= stats[5] < 0 ? -512 : 512;
                                        if (ImageCache.abs(stats[5]) <= 256) {
                                            stats[5] = 0;
                                        }
                                    }
                                }
                                // gateBounds holds cell x/y pairs. On a gate the velocity becomes
                                // a fixed 1810 along one axis, or along both for a diagonal
                                // facing, keeping the current signs.
                                boolean onGate = false;
                                for (int gi = 0; gi < PacketBuffer.gateCount; gi++) {
                                    if (PacketBuffer.gateBounds[gi << 1] == gx
                                            && PacketBuffer.gateBounds[(gi << 1) + 1] == gy) {
                                        onGate = true;
                                        break;
                                    }
                                }
                                if (onGate) {
                                    int a = stats[4] >= 0 ? 1 : -1;
                                    int b = stats[5] >= 0 ? 1 : -1;
                                    if (ImageCache.abs(stats[4]) <= 0
                                            || ImageCache.abs(stats[5]) <= 0
                                            || stats[9] != 6 && stats[9] != 5
                                            && stats[9] != 7 && stats[9] != 4) {
                                        if (ImageCache.abs(stats[4]) <= 0
                                                || stats[9] != 2 && stats[9] != 0) {
                                            stats[5] = b * 1810;
                                            stats[4] = 0;
                                        } else {
                                            stats[4] = a * 1810;
                                            stats[5] = 0;
                                        }
                                    } else {
                                        stats[4] = a * 1810;
                                        stats[5] = b * 1810;
                                    }
                                }
                                // A component between 256 and 512 exclusive is raised to 512 and
                                // applied in an extra single-axis step. The other component is
                                // saved and restored so it survives that step.
                                if (ImageCache.abs(stats[4]) > 256
                                        && ImageCache.abs(stats[4]) < 512) {
                                    stats[4] = stats[4] <= 0 ? -512 : 512;
                                    int save = stats[5];
                                    stats[5] = 0;
                                    updatePosition();
                                    stats[5] = save;
                                }
                                if (ImageCache.abs(stats[5]) > 256
                                        && ImageCache.abs(stats[5]) < 512) {
                                    stats[5] = stats[5] > 0 ? 512 : -512;
                                    int save = stats[4];
                                    stats[4] = 0;
                                    updatePosition();
                                    stats[4] = save;
                                }
                                // The 4096 handler runs later in this same pass, but stats[27]
                                // starts at 2 and counts only in state 0, so the flag lasts at
                                // least two such ticks.
                                if (ImageCache.abs(stats[4]) <= 256
                                        && ImageCache.abs(stats[5]) <= 256) {
                                    clearPath();
                                    removeFlags(2048);
                                    addFlags(4096);
                                    stats[27] = 2;
                                    sendCommand(stats[9] == 1 && body.frameIndex >= 82 ? 6 : 74);
                                }
                            }
                            break;
                        }

                        case 4096:
                            if (stats[27] == 0) {
                                removeFlags(4096);
                                sendCommand(6);
                            }
                            break;

                        case 8192:
                            // stats[0] is raised by up to 2 every third frame, through
                            // ImageCache.clamp with stats[1] as the last bound.
                            if (GameCanvas2.frameCount % 3 == 0 && canDeploy()) {
                                stats[0] = ImageCache.clamp(stats[0] + 2, stats[0], stats[1]);
                            }
                            break;

                        case 16384:
                            if (stats[28] == 0) {
                                removeFlags(16384);
                                sendCommand(6);
                            }
                            break;

                        case 1073741824:
                            // counters[0] goes up only for a unit that has just entered state 0,
                            // without extra flag 16384. From 14 ticks left down to 1, a unit in
                            // state 0 sets render flag bit 2 on body and facing.
                            if (stats[2] == 0) {
                                if (state == 0 && previousState != 0 && !hasExtraFlag(16384)) {
                                    GameView.counters[0]++;
                                }
                                onTurnEnd();
                            } else if (state == 0 && stats[2] < 15) {
                                body.renderFlags |= 2;
                                if (facing != null) {
                                    facing.renderFlags |= 2;
                                }
                            }
                            if (state == 0) {
                                sendCommand(2);
                            }
                            break;

                        // 1 << 31 is the bit the loop reaches last.
                        case 1 << 31:
                            if (state == 0) {
                                sendCommand(2);
                            }
                            break;

                        default:
                            break;
                    }
                }
                bit <<= 1;
                k++;
            }
        }

        // The friendly tail runs every tick that the early return does not cut short. Regeneration
        // here adds 2 per tick, unless extra flag 1 is set without flag 256.
        if (friendly) {
            Unit nearest = GameView.findUnit(128, -1, this, null);
            if (nearest != null && !hasFlag(16)) {
                tryAttackUnit(nearest, nearest.posX - posX, nearest.posY - posY);
            }
            if ((!hasExtraFlag(1) || hasFlag(256)) && canDeploy()) {
                stats[0] = ImageCache.clamp(stats[0] + 2, stats[0], stats[1]);
            }
        }
    }

}
