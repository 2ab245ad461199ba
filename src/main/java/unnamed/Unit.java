package unnamed;

public final class Unit {

    public static final int[][][] ATTACK_TABLE;
    public static final int[][] UNIT_TABLE;
    public static final int[][][] LAYOUT_TABLE;
    private static int[] tempBuffer = new int[6];
    private boolean active;
    private boolean dirtyFlag;
    public int[] bounds = new int[4];
    public boolean friendly;
    public int state = -1;
    public Unit target;
    public PacketBuffer body;
    public int previousState = -1;
    public PacketBuffer facing;
    public boolean alive;
    public Unit leader;
    public int[] params = new int[4];
    public int[] stats;
    public int owner = -1;
    public boolean armed;
    public int[] path;
    public int posX;
    public int posY;
    public int offsetX;
    public int health;
    public int lastAction = -1;
    public int flags;
    public int extraFlags;

    public Unit() {
        active = true;
    }

    /**
     * Always forwards as a non-projectile hit with the primary damage column.
     */
    public final void moveStep(int kind, boolean alternate, int pushX, int pushY) {
        moveStep(kind, false, false, pushX, pushY);
    }

    public final void addFlags(int mask) {
        flags |= mask;
    }

    public final void addExtraFlags(int mask) {
        extraFlags |= mask;
    }

    public final void removeExtraFlags(int mask) {
        extraFlags &= ~mask;
    }

    public final void removeFlags(int mask) {
        flags &= ~mask;
    }

    private boolean hasAnyOrder() {
        if (!hasFlag(2) && !hasFlag(4) && !hasFlag(8) && !hasFlag(16)) {
            return false;
        }
        return true;
    }

    public final boolean canAct() {
        if (state != 0 && state != 8 && state != 7 && state != 2) {
            return false;
        }
        return true;
    }

    public final boolean canCapture() {
        if (alive && state == 4 && !hasFlag(0x40000000) && !hasFlag(0x80000000)) {
            return true;
        }
        return false;
    }

    public final boolean canDeploy() {
        // 0xC0000000 tests both top flag bits at once; either one being set blocks deployment.
        if (alive && state == 0 && !hasFlag(0xC0000000) && armed) {
            return true;
        }
        return false;
    }

    public final boolean isInCombat() {
        if (alive && state == 6 && previousState >= 26 && armed) {
            return true;
        }
        return false;
    }

    private void releaseTarget() {
        if (target != null) {
            target.removeExtraFlags(1);
            target = null;
        }
    }

    public final void clearPath() {
        // These hold the per-step displacement that moveStep stores from pushX/pushY.
        stats[4] = 0;
        stats[5] = 0;
        removeFlags(1);
    }

    public final void unlinkTarget() {
        leader.removeFlags(2);
    }

    /**
     * Restores the position saved by swapWithTarget and clears its marker; leader must be
     * non-null.
     */
    public final void commitMove() {
        posX = stats[7];
        posY = stats[8];
        removeExtraFlags(2097152);
        leader.removeFlags(2);
        leader.leader = null;
        leader.sendCommand(2);
    }

    public final void onTurnEnd() {
        // Integer.MIN_VALUE is flag bit 0x80000000. Once it is set, canCapture, canDeploy and
        // moveStep refuse the unit, and state 0 animation changes are ignored except for command
        // 2.
        addFlags(Integer.MIN_VALUE);
        if (friendly && GameView.menuMode != 6) {
            GameView.selectedMenu = PacketBuffer.create(3);
            GameView.reticleMode = 6;
        }
        if (state == 4) {
            GameView.applyEffect(1048576, -1, this, null);
            PacketBuffer.flush();
        }
        if (state == 7 && previousState == 12 && (GameView.activeEntity != null && owner == GameView.activeEntity.owner || owner == 5000) && armed) {
            Unit spawned = onCommand(posX, posY, 0, 0, 0, 10, -1);
            if (spawned != null) {
                spawned.armed = true;
                GameView.applyEffect(512, -1, spawned, null);
            }
            // Decremented whether or not a unit was spawned. activeEntity is cleared once the
            // count reaches zero or below.
            --GameView.counterM;
            if (GameView.counterM <= 0) {
                GameView.activeEntity = null;
            }
        }
        if (this == GameView.reticleEntity) {
            GameView.reticleEntity = null;
        }
    }

    private void refreshStats() {
        stats[20] = UNIT_TABLE[stats[15]][3];
        stats[16] = UNIT_TABLE[stats[15]][2];
        addFlags(32);
        removeFlags(2);
        if (target != null) {
            // A set stats[10] facing is copied into stats[9] first, so that the animation picks it
            // up.
            if (stats[10] != -1) {
                stats[9] = stats[10];
            }
            sendCommand(86);
        }
    }

    public final void swapWithTarget() {
        // The own position is saved into stats[7]/stats[8] before posX/posY are overwritten, so
        // that commitMove can restore it.
        stats[7] = posX;
        stats[8] = posY;
        clearPath();
        posX = leader.posX;
        posY = leader.posY;
        addExtraFlags(2097152);
        stats[10] = leader.stats[9];
        stats[9] = stats[10];
        leader.leader = this;
        leader.sendCommand(6);
        if (previousState != 0) {
            removeExtraFlags(32);
        }
    }

    public final void resetActions() {
        removeExtraFlags(2);
        clearPath();
        setHolding(false);
        removeFlags(4);
        addFlags(256);
        releaseTarget();
        sendCommand(58);
    }

    // Returns amount, -amount or 0 depending on whether the facing (stats[10], else stats[9]) matches the axis.
    public final int applyDirection(int dir, int amount) {
        // Facing 0 gives +amount and facing 2 gives -amount on axis 0. Facing 3 gives +amount and
        // facing 1 gives -amount on axis 1. Every other pairing gives 0; for example, facing 2,
        // dir 0 and amount 5 give -5.
        if (stats[10] != -1) {
            if (stats[10] != 0 || dir != 0) {
                if (stats[10] == 1 && dir == 1) {
                    return -amount;
                }
                if (stats[10] == 2 && dir == 0) {
                    return -amount;
                }
                if (stats[10] != 3 || dir != 1) {
                    return 0;
                }
            }
        } else if (stats[9] != 0 || dir != 0) {
            if (stats[9] == 1 && dir == 1) {
                return -amount;
            }
            if (stats[9] == 2 && dir == 0) {
                return -amount;
            }
            if (stats[9] != 3 || dir != 1) {
                return 0;
            }
        }
        return amount;
    }

    public final boolean tryInteract(Unit other, int range, boolean force) {
        // Every check except the armed one is skipped when force is true.
        if (!other.armed) {
            return false;
        } else if (!force && !friendly && state == 0 && !other.friendly && other.state == 0) {
            return false;
        } else if (!force && (other.state == 8 || other == this)) {
            return false;
        } else if (!force && state != 0 && !hasFlag(1)) {
            return false;
        } else if (!force && (hasFlag(0x40000000) || other.hasFlag(0x40000000))) {
            return false;
        } else if (!force && !friendly && hasExtraFlag(16384)) {
            return false;
        } else {
            boolean inRange;
            // range is scaled by 256 to match position units, so a range of 2 adds 512 to each
            // side of this unit's box.
            range <<= 8;
            // The circle test is used when, without force, the other unit is in state 2, or when
            // forced from state 8 with previousState 3. In that case range is ignored and centres
            // within other.bounds[2] + 4096 count as in range.
            if ((force || other.state != 2) && (!force || state != 8 || previousState != 3)) {
                // Box overlap test: bounds[0] and bounds[1] offset each box's centre, and
                // bounds[2] and bounds[3] are its half-width and half-height.
                inRange = posX + bounds[0] + bounds[2] + range > other.posX + other.bounds[0] - other.bounds[2]
                        && posX + bounds[0] - bounds[2] - range < other.posX + other.bounds[0] + other.bounds[2]
                        && posY + bounds[1] - bounds[3] - range < other.posY + other.bounds[1] + other.bounds[3]
                        && posY + bounds[1] + bounds[3] + range > other.posY + other.bounds[1] - other.bounds[3];
            } else {
                inRange = ImageCache.approxDistance(
                        posX + bounds[0] - (other.posX + other.bounds[0]),
                        posY + bounds[1] - (other.posY + other.bounds[1])) <= other.bounds[2] + 4096;
            }
            // A forced call returns the overlap result with no side effects.
            if (!force && inRange) {
                if (state == 6 && (other.state == 0 || other.isInCombat())) {
                    // A state 6 unit strikes the other with double its own stats[4]/stats[5]
                    // displacement and reports no interaction.
                    other.moveStep(previousState, false, true, stats[4] << 1, stats[5] << 1);
                } else if (other.state != 7) {
                    if (other.state == 6) {
                        if (previousState == 0 && (other.previousState == 0 || other.previousState == 4)
                                || previousState != 0 && (other.previousState == 1 || other.previousState == 5)) {
                            addExtraFlags(2);
                        } else if (state == 0 && previousState != 0 && other.previousState == 2) {
                            addExtraFlags(4);
                        } else if ((other.previousState == 3 || other.previousState == 7 || other.previousState == 8)
                                && (friendly ^ other.hasExtraFlag(262144))) {
                            if (other.hasExtraFlag(262144)) {
                                for (int i = 0; i < other.path.length; ++i) {
                                    if (other.path[i] == owner) {
                                        other.addExtraFlags(256);
                                    }
                                }
                            } else {
                                other.addExtraFlags(256);
                            }
                        } else if ((other.previousState == 9 || other.previousState == 10) && friendly) {
                            leader = other;
                        } else if (friendly && other.previousState == 11) {
                            new StringBuffer().append(other.params[0]).append(" ").append(other.params[2]).append(" ")
                                    .append(other.params[1]).append(" ").append(other.params[3]).toString();
                            GameView.setCameraTargets(other.params[0], other.params[2], other.params[1], other.params[3],
                                    other.posX + other.offsetX, other.posY + other.health);
                            other.executeOrder(-1);
                        } else if (other.previousState >= 26) {
                            return true;
                        }
                        // Both branches return false; they differ only in whether leader is set.
                        if (previousState == 0 && (other.previousState == 0 || other.previousState == 4)
                                || previousState != 0 && (other.previousState == 1 ||
                                other.previousState == 1 || other.previousState == 0 ||
                                other.previousState == 4)) {
                            leader = other;
                            return false;
                        } else {
                            return false;
                        }
                    } else if (other.state == 2 && leader == null) {
                        leader = other;
                        return false;
                    } else if (!friendly && hasFlag(64)) {
                        if (other.state != 0) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return true;
                    }
                } else if (leader == null || leader.state != 6) {
                    leader = other;
                    return false;
                }
                return false;
            } else {
                return inRange;
            }
        }
    }

    /**
     * A hit lands only on a unit with stats[0] above zero. A friendly unit is hit only while
     * menuMode is 2. Extra flag 16384 and either bit of 0xC0000000 block the hit entirely.
     */
    public final void moveStep(int kind, boolean alternate, boolean projectile, int pushX, int pushY) {
        if (stats[0] > 0 && (!friendly || GameView.menuMode == 2) && !hasExtraFlag(16384) && !hasFlag(0xC0000000)) {
            boolean canBreak;
            if (!projectile && ATTACK_TABLE[8][kind][1] != 1) {
                canBreak = false;
            } else {
                canBreak = true;
            }
            boolean knockedBack;
            if (pushX == 0 && pushY == 0 || state != 0 || !projectile && kind <= 1) {
                knockedBack = false;
            } else {
                knockedBack = true;
            }
            // Projectile hits read row 6 of ATTACK_TABLE and others row 8. Damage is column 6 for
            // projectiles, otherwise 10 for the alternate hit and 2 for the primary one. Stun is
            // column 7 for projectiles and 6 otherwise.
            int[] entry = ATTACK_TABLE[projectile ? 6 : 8][kind];
            int damage = entry[projectile ? 6 : (alternate ? 10 : 2)];
            int stun = entry[projectile ? 7 : 6];
            // While swapped in by swapWithTarget (extra flag 2097152), only non-projectile kinds
            // 6, 7 and 8 reach health.
            if (!hasExtraFlag(2097152) || !projectile && (kind == 8 || kind == 6 || kind == 7)) {
                switch (state) {
                    case 0:
                        if (GameView.reducedDamage) {
                            // Integer division, so 12 becomes 2 and anything under 5 becomes 0.
                            // noDamage is applied afterwards and still wins.
                            damage /= 5;
                        }
                        if (GameView.noDamage) {
                            damage = 0;
                        }
                        if (!friendly || friendly && !GameView.playerShielded && GameView.menuMode != 5) {
                            stats[0] -= damage;
                        }
                        if (!friendly) {
                            // Set on every non-friendly hit that gets here, even when damage is 0.
                            stats[29] = 45;
                        }
                        break;
                    case 4:
                        if (canBreak) {
                            stats[0] -= damage;
                            if (stats[0] > 0) {
                                // path holds (x, y, tile) triples; damaged tiles advance to their next state
                                for (int n = path.length / 3 - 1; n >= 0; n--) {
                                    int base = n * 3;
                                    int tile = path[base + 2];
                                    if (tile != -1) {
                                        int tileX = path[base];
                                        int tileY = path[base + 1];
                                        int replacement = PacketBuffer.nextTileState(tile);
                                        if (replacement != -1) {
                                            PacketBuffer.placeTile(PacketBuffer.tileResource(tile), tileX << 12, tileY << 12, true);
                                            new StringBuffer().append("Replacing tile ").append(tile)
                                                    .append(" with tile ").append(replacement).toString();
                                            path[base + 2] = replacement;
                                        }
                                    }
                                }
                                GameView.applyEffect(8388608, -1, null, null);
                                PacketBuffer.flush();
                            }
                        }
                        break;
                    default:
                        stats[0] -= damage;
                        break;
                }
            }
            // A lethal, nonzero, kind 0 or 1 hit on a state 0 unit without flag 64 still knocks it
            // back, overriding the kind check above.
            if (damage != 0 && stats[0] <= 0 && !hasFlag(64) && state == 0 && kind <= 1) {
                knockedBack = true;
            }
            // Compares against half of stats[1]; with stats[1] = 100 this fires at 50 or less.
            // path is dropped here, after the state 4 tile pass has used it.
            if (stats[0] <= stats[1] >> 1 && hasExtraFlag(128)) {
                addFlags(8192);
                path = null;
            }
            if (stats[0] <= 0 && (state == 4 || state == 2 || isInCombat())) {
                // Lethal damage to a state 6 unit with previousState 28 or more only sets stats[9]
                // to 7, unless the hit is projectile kind 27.
                if (state == 6 && previousState >= 28 && (!projectile || kind != 27)) {
                    stats[9] = 7;
                } else {
                    executeOrder(-1);
                }
            } else if (state == 6 && stats[0] > 0 && stats[0] < stats[1] && (previousState == 28 || previousState == 29 || previousState == 30)) {
                sendCommand(3);
            }
            if (damage != 0 && (knockedBack || state == 0 && stats[0] <= 0 && !hasFlag(0xC0000000))) {
                if (!alive) {
                    stun = 0;
                }
                // The swap is undone before the knockback, and commitMove needs leader to be set.
                if (hasExtraFlag(2097152)) {
                    commitMove();
                    removeExtraFlags(32);
                }
                setHolding(false);
                addFlags(65);
                sendCommand(54);
                stats[4] = pushX;
                stats[5] = pushY;
                if (friendly) {
                    // Friendly units take half the stun, so 30 becomes 15.
                    stun >>= 1;
                }
                stats[21] = stun;
            }
        }
    }

    public final boolean hasExtraFlag(int mask) {
        if ((extraFlags & mask) == 0) {
            return false;
        }
        return true;
    }

    public final boolean hasFlag(int mask) {
        if ((flags & mask) == 0) {
            return false;
        }
        return true;
    }

    /**
     * The result uses the same facing codes as applyDirection. A tie in magnitude goes to b, so
     * (3, -3) gives 1 while (4, -3) gives 0.
     */
    public static int compareDirection(int a, int b) {
        if (ImageCache.abs(a) <= ImageCache.abs(b)) {
            if (b > 0) {
                return 3;
            } else {
                return 1;
            }
        } else if (a > 0) {
            return 0;
        } else {
            return 2;
        }
    }

    // Reads a count and a bit width, then that many char-encoded values; values above the mask wrap to negative.
    public static int[] unpackArray(int offset, String data) {
        char count = data.charAt(offset);
        offset++;
        // A width of 4 gives a mask of 15, so a stored char 17 decodes to 15 - 17 = -2. The count
        // is read at offset and the width at offset + 1; values start at offset + 2.
        int mask = (1 << data.charAt(offset)) - 1;
        int[] values = new int[count];
        int pos = offset + 1;
        for (int n = 0; n < count; n++) {
            int value = data.charAt(pos++);
            if (value > mask) {
                value = mask - value;
            }
            values[n] = value;
        }
        return values;
    }

    public final void sendCommand(int command) {
        switch (state) {
            case 0:
                // Either of the top two flag bits freezes animation in state 0, except for command
                // 2.
                if (!hasFlag(0x40000000) && !hasFlag(0x80000000) || command == 2) {
                    if (previousState != 2) {
                        // Flag 2 adds 4 + stats[10], plus stats[9] * 8 when flag 1 is set. Flags
                        // 4, 8 and 16 then replace the id outright, and a later check wins over an
                        // earlier one. Example: command 6, flag 2, stats[10] = 1, flag 1, stats[9]
                        // = 2 gives 6 + 5 + 16 = 27.
                        if (hasAnyOrder() && stats[10] != -1 && !hasFlag(22592)) {
                            if (hasFlag(2)) {
                                command += 4 + stats[10];
                                if (hasFlag(1)) {
                                    command += stats[9] << 3;
                                }
                            }
                            if (hasFlag(4)) {
                                command = 94 + stats[10];
                            }
                            if (hasFlag(8)) {
                                command = 102 + stats[10];
                            }
                            if (hasFlag(16)) {
                                command = 78 + stats[10];
                            }
                            body.setAnimation(command);
                            if (facing != null) {
                                facing.setAnimation(command);
                            }
                            break;
                        }
                        body.setAnimation(command + stats[9]);
                        if (facing != null) {
                            facing.setAnimation(command + stats[9]);
                        }
                        break;
                    }
                    // With previousState 2, commands 86, 89, 54, and 6 without flag 2, all show
                    // animation 9. Command 2 shows 5.
                    if (command == 6 && !hasFlag(2) || command == 86 || command == 89 || command == 54) {
                        body.setAnimation(9);
                        if (facing != null) {
                            facing.setAnimation(9);
                        }
                        break;
                    }
                    if (command != 2) {
                        if (hasFlag(2)) {
                            command = 10;
                        }
                        body.setAnimation(command + (hasFlag(2) ? stats[10] : stats[9]));
                        if (facing != null) {
                            facing.setAnimation(command + (hasFlag(2) ? stats[10] : stats[9]));
                        }
                        break;
                    }
                    body.setAnimation(5);
                    if (facing != null) {
                        facing.setAnimation(5);
                    }
                }
                break;
            case 2:
                if (leader != null) {
                    // Example: command 0, stats[9] = 2, a non-friendly leader of type 3 with
                    // stats[13] = 1 gives 0 + 8 + 3 = 11.
                    command += stats[9] << 2;
                    if (!leader.friendly) {
                        switch (leader.stats[15]) {
                            case 1:
                            case 3:
                            case 5:
                                if (leader.stats[13] != 1) {
                                    command++;
                                    break;
                                }
                                command += 3;
                                break;
                            case 7:
                            case 9:
                                command += 2;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (previousState) {
                        case 0:
                            command += 3;
                            break;
                        case 1:
                            command++;
                            break;
                        case 2:
                            command += 2;
                            break;
                        default:
                            break;
                    }
                }
                body.setAnimation(command);
                break;
            case 5:
                body.setAnimation(command);
                break;
            case 6:
                body.setAnimation(command);
                break;
            case 7:
                body.setAnimation(command);
                break;
            case 8:
                body.setAnimation(command + stats[9]);
                break;
            default:
                break;
        }
    }
}
