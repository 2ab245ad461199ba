package unnamed;

/**
 * One unit's per-tick rules: timers, animation, target choice, path following, line and barrier
 * collision, and firing.
 */
public final class Unit {

    /**
     * In STAT_TABLE[8][row], entry 3 is the weapon range compared with distance and entry 4 is the
     * projectile length.
     */
    public static final int[][][] STAT_TABLE;
    /**
     * Rows are indexed by stats[15]. Column 0 selects the row of STAT_TABLE[8], column 1 is the
     * reload, column 3 is added to the 512 stance timer, and column 5 is the spread angle.
     */
    public static final int[][] WEAPON_TABLE;
    /**
     * Indexed by [row][stats[10]]; each x/y pair is shifted left by 8 before being added to the
     * unit's centre.
     */
    public static final int[][][] OFFSET_TABLE;
    // last three positions of the friendly unit, newest first, as x/y pairs
    private static int[] playerTrail = new int[6];
    private boolean straightShot;
    private boolean positiveSpread;
    // bounds[0..1]: offset of the centre from the position, bounds[2..3]: half width and half height.
    public int[] bounds = new int[4];
    public boolean friendly;
    public int entityClass = -1;
    public Unit target;
    public PacketBuffer body;
    public int type = -1;
    public PacketBuffer overlay;
    public boolean enabled;
    public Unit link;
    public int[] params = new int[4];
    /**
     * stats fields used here: [2] timer, [4]/[5] velocity (in class 6, [4] is the shot count), [6]
     * speed, [7]/[8] goal point, [9] facing 0 to 7, [10] aim direction (in class 8 the range
     * limit), [15] row in WEAPON_TABLE, [19] reload (-1 means ready).
     */
    public int[] stats;
    public int id = -1;
    public boolean visible;
    /**
     * 1-based indices into GameView.waypoints, with -1 for a point already used.
     */
    public int[] path;
    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    public int layer = -1;
    public int flags;
    public int extraFlags;
    public int variant;

    static {
        // One packed row per line, each read by unpackArray: a count char, a bit-width char, then
        // the values. First the number of types of each class, then STAT_TABLE row by row, then
        // the 15 WEAPON_TABLE rows and the 8 (x, y) pixel offsets of OFFSET_TABLE's row 0.
        // Class 0: sprite, weapon, ammo type, health, score, speed. Class 2: sprite, weapon,
        // health, stats[3], facing. Class 4: health. Class 6: sprite, animation, layer, unused,
        // stats[0] and stats[1], blast reach, damage, stun. Class 7: sprite, animation. Class 8:
        // sprite, explosive, damage, range, speed, push, stun, blast sprite, blast frame, blast
        // reach, blast damage. Weapons: projectile, reload, magazine, magazine pause, ammo, spread,
        // target bonus, aiming time, aiming distance, margin, cooldown, credits.
        String data = "\u0009\u0010\u0010\u0000\u0002\u0000\u0002\u0000\u0021\r\u000c" // types per class: 16 0 2 0 2 0 33 13 12
                + "\u0006\u0010\u0002\u0000\u0006\u0064\u0000\u0300" // 0.0 player: 2 0 6 100 0 768
                + "\u0006\u000f\u000f\u0009\u8000\u0014\u0064\u0280" // 0.1 scout: 15 9 -1 20 100 640
                + "\u0006\u000f\u0010\u000b\u8000\u0028\u01f4\u0100" // 0.2 type 2: 16 11 -1 40 500 256
                + "\u0006\u000f\u0011\u0001\u8000\u0014\u0064\u0200" // 0.3 rifleman: 17 1 -1 20 100 512
                + "\u0006\u000f\u0012\u0002\u8000\u0019\u0096\u0200" // 0.4 shotgunner: 18 2 -1 25 150 512
                + "\u0006\u000f\u0013\u0003\u8000\u0019\u0096\u0200" // 0.5 spreader: 19 3 -1 25 150 512
                + "\u0006\u000f\u0014\u0004\u8000\u001e\u00c8\u01c0" // 0.6 tripler: 20 4 -1 30 200 448
                + "\u0006\u000f\u0015\u0005\u8000\u0028\u00fa\u0180" // 0.7 heavy tripler: 21 5 -1 40 250 384
                + "\u0006\u000f\u0016\u0006\u8000\u0019\u00c8\u01c0" // 0.8 grenadier: 22 6 -1 25 200 448
                + "\u0006\u000f\u0017\u0007\u8000\u001e\u00c8\u01c0" // 0.9 gunner: 23 7 -1 30 200 448
                + "\u0006\u000f\u0018\u0008\u8000\u001e\u00fa\u0180" // 0.10 rocketeer: 24 8 -1 30 250 384
                + "\u0006\u000f\u0005\u0009\u8000\u0019\u0096\u0200" // 0.11 tracker: 5 9 -1 25 150 512
                + "\u0006\u000f\u0006\n\u8000\u0023\u00c8\u0180" // 0.12 flamer: 6 10 -1 35 200 384
                + "\u0006\u000f\u0007\u000b\u8000\u0014\u012c\u0180" // 0.13 sniper: 7 11 -1 20 300 384
                + "\u0006\u000f\u0008\u0007\u8000\u003c\u0190\u0140" // 0.14 brute: 8 7 -1 60 400 320
                + "\u0006\u000f\u0009\u0001\u8000\u001e\u01f4\u01c0" // 0.15 officer: 9 1 -1 30 500 448
                + "\u0005\u0010\u001e\u0007\u003c\u0000\u0003" // 2.0 gun nest: 30 7 60 0 3
                + "\u0005\u0010\u001f\u0008\u0064\u0000\u0003" // 2.1 cannon: 31 8 100 0 3
                + "\u0001\u0010\u003c" // 4.0 crates: 60
                + "\u0001\u0010\u0014" // 4.1 bushes: 20
                + "\u0008\u0010\u0028\u0000\u0001\u0000\u0000\u0000\u0000\u0000" // 6.0 cover: 40 0 1 0 0 0 0 0
                + "\u0008\u000f\u8000\u0000\u0001\u0000\u0000\u0000\u0000\u0000" // 6.1 post: -1 0 1 0 0 0 0 0
                + "\u0008\u000f\u8000\u0000\u0001\u0000\u0000\u0000\u0000\u0000" // 6.2 spot: -1 0 1 0 0 0 0 0
                + "\u0008\u000f\u8000\u0000\u0001\u0000\u0000\u0000\u0000\u0000" // 6.3 dialog trigger: -1 0 1 0 0 0 0 0
                + "\u0008\u0010\u0029\u0000\u0001\u0000\u0000\u0000\u0000\u0000" // 6.4 cover: 41 0 1 0 0 0 0 0
                + "\u0008\u000f\u8000\u0000\u0001\u0000\u0000\u0000\u0000\u0000" // 6.5 post: -1 0 1 0 0 0 0 0
                + "\u0008\u0010\u002a\u0000\u0001\u0000\u0003\u0000\u0000\u0000" // 6.6 spawner: 42 0 1 0 3 0 0 0
                + "\u0008\u000f\u8000\u0000\u0001\u0000\u0000\u0000\u0000\u0000" // 6.7 sequence trigger: -1 0 1 0 0 0 0 0
                + "\u0008\u000f\u8000\u0000\u0001\u0000\u0000\u0000\u0000\u0000" // 6.8 switch: -1 0 1 0 0 0 0 0
                + "\u0008\u0010\u002b\u0000\u0000\u0000\u0000\u0000\u0000\u0000" // 6.9 tiled area: 43 0 0 0 0 0 0 0
                + "\u0008\u0010\u002c\u0000\u0000\u0000\u0000\u0000\u0000\u0000" // 6.10 tiled area: 44 0 0 0 0 0 0 0
                + "\u0008\u000f\u8000\u0000\u0001\u0000\u0000\u0000\u0000\u0000" // 6.11 checkpoint: -1 0 1 0 0 0 0 0
                + "\u0000\u0010" // 6.12 none
                + "\u0000\u0010" // 6.13 none
                + "\u0000\u0010" // 6.14 none
                + "\u0000\u0010" // 6.15 none
                + "\u0000\u0010" // 6.16 none
                + "\u0000\u0010" // 6.17 none
                + "\u0000\u0010" // 6.18 none
                + "\u0000\u0010" // 6.19 none
                + "\u0000\u0010" // 6.20 none
                + "\u0000\u0010" // 6.21 none
                + "\u0000\u0010" // 6.22 none
                + "\u0000\u0010" // 6.23 none
                + "\u0000\u0010" // 6.24 none
                + "\u0000\u0010" // 6.25 none
                + "\u0008\u0010\u002d\u0000\u0002\u0000\u001e\u0018\u001e\n" // 6.26 barrel: 45 0 2 0 30 24 30 10
                + "\u0008\u0010\u002e\u0000\u0002\u0000\u00c8\u0018\u0032\u0014" // 6.27 mover: 46 0 2 0 200 24 50 20
                + "\u0008\u0010\u002f\u0000\u0002\u0000\u003c\u0014\u0014\n" // 6.28 building: 47 0 2 0 60 20 20 10
                + "\u0008\u0010\u0030\u0000\u0002\u0000\u0050\u0014\u0014\n" // 6.29 building: 48 0 2 0 80 20 20 10
                + "\u0008\u0010\u0031\u0000\u0002\u0000\u0064\u001c\u001e\n" // 6.30 building: 49 0 2 0 100 28 30 10
                + "\u0008\u0010\u0032\u0000\u0002\u0000\u0050\u0020\u0028\u000f" // 6.31 objective: 50 0 2 0 80 32 40 15
                + "\u0008\u0010\u0033\u0000\u0002\u0000\u0050\u0000\u0000\u0000" // 6.32 objective: 51 0 2 0 80 0 0 0
                + "\u0002\u0010\u003c\u0000" // 7.0 pickup of weapon 1: 60 0
                + "\u0002\u0010\u003d\u0000" // 7.1 pickup of weapon 2: 61 0
                + "\u0002\u0010\u003e\u0000" // 7.2 pickup of weapon 3: 62 0
                + "\u0002\u0010\u003f\u0000" // 7.3 pickup of weapon 4: 63 0
                + "\u0002\u0010\u0040\u0000" // 7.4 pickup of weapon 5: 64 0
                + "\u0002\u0010\u0041\u0000" // 7.5 pickup of weapon 6: 65 0
                + "\u0002\u0010\u0042\u0000" // 7.6 pickup of weapon 7: 66 0
                + "\u0002\u0010\u0043\u0000" // 7.7 pickup of weapon 8: 67 0
                + "\u0002\u0010\u0044\u0000" // 7.8 pickup of weapon 9: 68 0
                + "\u0002\u0010\u0045\u0000" // 7.9 pickup of weapon 10: 69 0
                + "\u0002\u0010\u0046\u0000" // 7.10 pickup of weapon 11: 70 0
                + "\u0002\u0010\u0047\u0000" // 7.11 pickup of weapon 12: 71 0
                + "\u0002\u0010\u0048\u0000" // 7.12 objective marker: 72 0
                + "\u000b\u0010\u0054\u0000\n\u6400\u0600\u0002\u0006\u0000\u0000\u0000\n" // 8.0 bullet: 84 0 10 25600 1536 2 6 0 0 0 10
                + "\u000b\u0010\u0055\u0000\u000c\u6e00\u0700\u0002\u0006\u0000\u0000\u0000\u000c" // 8.1 rifle bullet: 85 0 12 28160 1792 2 6 0 0 0 12
                + "\u000b\u0010\u0056\u0000\u0008\u4000\u0600\u0003\u0008\u0000\u0000\u0000\u0008" // 8.2 pellet: 86 0 8 16384 1536 3 8 0 0 0 8
                + "\u000b\u0010\u0057\u0001\u001e\u5000\u0400\u0006\u0014\u001a\u0000\u0018\u0028" // 8.3 grenade: 87 1 30 20480 1024 6 20 26 0 24 40
                + "\u000b\u0010\u0058\u0001\u0028\u6e00\u0500\u0006\u0014\u001a\u0000\u0014\u0028" // 8.4 rocket: 88 1 40 28160 1280 6 20 26 0 20 40
                + "\u000b\u0010\u0059\u0000\u0004\u3000\u0400\u0001\u0004\u0000\u0000\u0000\u0004" // 8.5 flame: 89 0 4 12288 1024 1 4 0 0 0 4
                + "\u000b\u0010\u005a\u0001\u003c\ud700\u0400\u0008\u001e\u001b\u0000\u0028\u003c" // 8.6 shell: 90 1 60 55040 1024 8 30 27 0 40 60
                + "\u000b\u0010\u005b\u0001\u0028\ud700\u0600\u0006\u0014\u001a\u0000\u0018\u0028" // 8.7 strike shell: 91 1 40 55040 1536 6 20 26 0 24 40
                + "\u000b\u0010\\\u0001\u0014\u6e00\u0600\u0004\n\u001a\u0000\u0000\u0014" // 8.8 strike bomblet: 92 1 20 28160 1536 4 10 26 0 0 20
                + "\u000b\u0010\u005d\u0000\u000f\u1000\u0400\u0004\u000c\u0000\u0000\u0000\u000f" // 8.9 blow: 93 0 15 4096 1024 4 12 0 0 0 15
                + "\u000b\u0010\u005e\u0001\u0064\u1000\u0000\n\u0028\u001b\u0000\u0030\u0064" // 8.10 blast: 94 1 100 4096 0 10 40 27 0 48 100
                + "\u000b\u0010\u005f\u0000\u0014\uc800\u0800\u0003\u0008\u0000\u0000\u0000\u0014" // 8.11 heavy bullet: 95 0 20 51200 2048 3 8 0 0 0 20
                + "\u000c\u0010\u0000\n\u0006\u0014\u0000\u0000\u0000\u0000\u0000\u0400\u0000\u0000" // weapon 0 pistol: 0 10 6 20 0 0 0 0 0 1024 0 0
                + "\u000c\u0010\u0001\u0008\u0004\u001e\u0014\u0000\u0200\u0000\u0000\u0400\u0000\u0000" // weapon 1 rifle: 1 8 4 30 20 0 512 0 0 1024 0 0
                + "\u000c\u0010\u0002\u000e\u0002\u001e\n\u000c\u0200\u0000\u0000\u0400\u0000\u0000" // weapon 2 shotgun: 2 14 2 30 10 12 512 0 0 1024 0 0
                + "\u000c\u0010\u0005\n\u0003\u001e\u0014\u0014\u0200\u0000\u0000\u0400\u0000\u0000" // weapon 3 spreader: 5 10 3 30 20 20 512 0 0 1024 0 0
                + "\u000c\u0010\u000b\u0010\u0002\u0028\n\u000f\u0300\u0000\u0000\u0400\u0000\u0000" // weapon 4 tripler: 11 16 2 40 10 15 768 0 0 1024 0 0
                + "\u000c\u0010\u000b\u0014\u0002\u0028\n\u0019\u0400\u0000\u0000\u0400\u0000\u0000" // weapon 5 heavy tripler: 11 20 2 40 10 25 1024 0 0 1024 0 0
                + "\u000c\u0010\u0003\u001e\u0001\u0028\u0005\u0000\u0400\u005a\u1800\u0800\u001e\u0000" // weapon 6 grenades: 3 30 1 40 5 0 1024 90 6144 2048 30 0
                + "\u000c\u0010\u0001\u0004\u0008\u0028\u0032\u0000\u0400\u0000\u0000\u0400\u0000\u0000" // weapon 7 machine gun: 1 4 8 40 50 0 1024 0 0 1024 0 0
                + "\u000c\u0010\u0004\u0028\u0001\u0032\u0003\u0000\u0600\u005a\u2000\u0800\u0028\u0000" // weapon 8 rockets: 4 40 1 50 3 0 1536 90 8192 2048 40 0
                + "\u000c\u0010\u0001\n\u0003\u001e\u0014\u0000\u0200\u0000\u0000\u0400\u0000\u0000" // weapon 9 tracker: 1 10 3 30 20 0 512 0 0 1024 0 0
                + "\u000c\u0010\u0005\u0003\n\u0028\u0028\u0008\u0300\u0000\u0000\u0400\u0000\u0000" // weapon 10 flamer: 5 3 10 40 40 8 768 0 0 1024 0 0
                + "\u000c\u0010\u000b\u0028\u0001\u003c\n\u0000\u0800\u0000\u0000\u0800\u0000\u0000" // weapon 11 sniper rifle: 11 40 1 60 10 0 2048 0 0 2048 0 0
                + "\u000c\u0010\u0008\u0000\u0001\u0000\u0000\u0000\u0000\u0078\u0000\u0000\u0064\u01f4" // weapon 12 bomblet strike: 8 0 1 0 0 0 0 120 0 0 100 500
                + "\u000c\u0010\u0007\u0000\u0001\u0000\u0000\u0000\u0000\u0078\u0000\u0000\u0096\u03e8" // weapon 13 shell strike: 7 0 1 0 0 0 0 120 0 0 150 1000
                + "\u000c\u0010\u0006\u0000\u0001\u0000\u0000\u0000\u0000\u005a\u0000\u0000\u003c\u0320" // weapon 14 bomb drop: 6 0 1 0 0 0 0 90 0 0 60 800
                + "\u0002\u000f\u0008\u8001" // offset 0: 8 -2
                + "\u0002\u000f\u0002\u8009" // offset 1: 2 -10
                + "\u0002\u000f\u8007\u8001" // offset 2: -8 -2
                + "\u0002\u000f\u8001\u0006" // offset 3: -2 6
                + "\u0002\u000f\u0006\u8007" // offset 4: 6 -8
                + "\u0002\u000f\u8005\u8007" // offset 5: -6 -8
                + "\u0002\u000f\u8005\u0004" // offset 6: -6 4
                + "\u0002\u0010\u0006\u0004"; // offset 7: 6 4
        int at = 0;
        int[] types = unpackArray(at, data);
        at += types.length + 2;
        STAT_TABLE = new int[types.length][][];
        for (int cls = 0; cls < types.length; cls++) {
            STAT_TABLE[cls] = new int[types[cls]][];
            for (int type = 0; type < types[cls]; type++) {
                STAT_TABLE[cls][type] = unpackArray(at, data);
                at += STAT_TABLE[cls][type].length + 2;
            }
        }
        WEAPON_TABLE = new int[15][];
        for (int weapon = 0; weapon < 15; weapon++) {
            WEAPON_TABLE[weapon] = unpackArray(at, data);
            at += WEAPON_TABLE[weapon].length + 2;
        }
        OFFSET_TABLE = new int[1][8][];
        for (int aim = 0; aim < 8; aim++) {
            OFFSET_TABLE[0][aim] = unpackArray(at, data);
            at += 4;
        }
    }

    public Unit() {
        straightShot = true;
    }

    /**
     * Always forwards as a non-hazard hit with the primary damage column.
     */
    public final void takeHit(int kind, boolean blast, int pushX, int pushY) {
        takeHit(kind, false, false, pushX, pushY);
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

    private boolean isAttacking() {
        if (!hasFlag(2) && !hasFlag(4) && !hasFlag(8) && !hasFlag(16)) {
            return false;
        }
        return true;
    }

    public final boolean isCentred() {
        if (entityClass != 0 && entityClass != 8 && entityClass != 7 && entityClass != 2) {
            return false;
        }
        return true;
    }

    public final boolean isDestructible() {
        if (enabled && entityClass == 4 && !hasFlag(0x40000000) && !hasFlag(0x80000000)) {
            return true;
        }
        return false;
    }

    public final boolean isTargetable() {
        // 0xC0000000 tests both top flag bits at once; either one being set blocks targeting.
        if (enabled && entityClass == 0 && !hasFlag(0xC0000000) && visible) {
            return true;
        }
        return false;
    }

    public final boolean isObstacle() {
        if (enabled && entityClass == 6 && type >= 26 && visible) {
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

    public final void halt() {
        // These hold the per-step displacement that takeHit stores from pushX/pushY.
        stats[4] = 0;
        stats[5] = 0;
        removeFlags(1);
    }

    public final void stopGunFire() {
        link.removeFlags(2);
    }

    /**
     * Restores the position saved by mountGun and clears its marker; link must be
     * non-null.
     */
    public final void dismountGun() {
        posX = stats[7];
        posY = stats[8];
        removeExtraFlags(2097152);
        link.removeFlags(2);
        link.link = null;
        link.setAnimation(2);
    }

    public final void finishDying() {
        // Integer.MIN_VALUE is flag bit 0x80000000. Once it is set, isDestructible, isTargetable and
        // takeHit refuse the unit, and class 0 animation changes are ignored except for animation
        // 2.
        addFlags(Integer.MIN_VALUE);
        if (friendly && GameView.playState != 6) {
            GameView.cutsceneSprite = PacketBuffer.createSprite(3);
            GameView.playState = 6;
        }
        if (entityClass == 4) {
            GameView.processEntities(1048576, -1, this, null);
            PacketBuffer.flush();
        }
        if (entityClass == 7 && type == 12 && (GameView.objectiveMarker != null && id == GameView.objectiveMarker.id || id == 5000) && visible) {
            Unit spawned = launchProjectile(posX, posY, 0, 0, 0, 10, -1);
            if (spawned != null) {
                spawned.visible = true;
                GameView.processEntities(512, -1, spawned, null);
            }
            // Decremented whether or not a unit was spawned. objectiveMarker is cleared once the
            // count reaches zero or below.
            --GameView.objectiveCount;
            if (GameView.objectiveCount <= 0) {
                GameView.objectiveMarker = null;
            }
        }
        if (this == GameView.projectile) {
            GameView.projectile = null;
        }
    }

    private void reload() {
        stats[20] = WEAPON_TABLE[stats[15]][3];
        stats[16] = WEAPON_TABLE[stats[15]][2];
        addFlags(32);
        removeFlags(2);
        if (target != null) {
            // A set stats[10] facing is copied into stats[9] first, so that the animation picks it
            // up.
            if (stats[10] != -1) {
                stats[9] = stats[10];
            }
            setAnimation(86);
        }
    }

    public final void mountGun() {
        // The own position is saved into stats[7]/stats[8] before posX/posY are overwritten, so
        // that dismountGun can restore it.
        stats[7] = posX;
        stats[8] = posY;
        halt();
        posX = link.posX;
        posY = link.posY;
        addExtraFlags(2097152);
        stats[10] = link.stats[9];
        stats[9] = stats[10];
        link.link = this;
        link.setAnimation(6);
        if (type != 0) {
            removeExtraFlags(32);
        }
    }

    public final void resetActions() {
        removeExtraFlags(2);
        halt();
        setHolding(false);
        removeFlags(4);
        addFlags(256);
        releaseTarget();
        setAnimation(58);
    }

    // Returns amount, -amount or 0 depending on whether the facing (stats[10], else stats[9]) matches the axis.
    public final int applyDirection(int axis, int amount) {
        // Facing 0 gives +amount and facing 2 gives -amount on axis 0. Facing 3 gives +amount and
        // facing 1 gives -amount on axis 1. Every other pairing gives 0; for example, facing 2,
        // axis 0 and amount 5 give -5.
        if (stats[10] != -1) {
            if (stats[10] != 0 || axis != 0) {
                if (stats[10] == 1 && axis == 1) {
                    return -amount;
                }
                if (stats[10] == 2 && axis == 0) {
                    return -amount;
                }
                if (stats[10] != 3 || axis != 1) {
                    return 0;
                }
            }
        } else if (stats[9] != 0 || axis != 0) {
            if (stats[9] == 1 && axis == 1) {
                return -amount;
            }
            if (stats[9] == 2 && axis == 0) {
                return -amount;
            }
            if (stats[9] != 3 || axis != 1) {
                return 0;
            }
        }
        return amount;
    }

    public final boolean tryInteract(Unit other, int range, boolean force) {
        // Every check except the visible one is skipped when force is true.
        if (!other.visible) {
            return false;
        } else if (!force && !friendly && entityClass == 0 && !other.friendly && other.entityClass == 0) {
            return false;
        } else if (!force && (other.entityClass == 8 || other == this)) {
            return false;
        } else if (!force && entityClass != 0 && !hasFlag(1)) {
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
            // The circle test is used when, without force, the other unit is in class 2, or when
            // forced from class 8 with type 3. In that case range is ignored and centres
            // within other.bounds[2] + 4096 count as in range.
            if ((force || other.entityClass != 2) && (!force || entityClass != 8 || type != 3)) {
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
                if (entityClass == 6 && (other.entityClass == 0 || other.isObstacle())) {
                    // A class 6 unit strikes the other with double its own stats[4]/stats[5]
                    // displacement and reports no interaction.
                    other.takeHit(type, false, true, stats[4] << 1, stats[5] << 1);
                } else if (other.entityClass != 7) {
                    if (other.entityClass == 6) {
                        if (type == 0 && (other.type == 0 || other.type == 4)
                                || type != 0 && (other.type == 1 || other.type == 5)) {
                            addExtraFlags(2);
                        } else if (entityClass == 0 && type != 0 && other.type == 2) {
                            addExtraFlags(4);
                        } else if ((other.type == 3 || other.type == 7 || other.type == 8)
                                && (friendly ^ other.hasExtraFlag(262144))) {
                            if (other.hasExtraFlag(262144)) {
                                for (int i = 0; i < other.path.length; ++i) {
                                    if (other.path[i] == id) {
                                        other.addExtraFlags(256);
                                    }
                                }
                            } else {
                                other.addExtraFlags(256);
                            }
                        } else if ((other.type == 9 || other.type == 10) && friendly) {
                            link = other;
                        } else if (friendly && other.type == 11) {
                            new StringBuffer().append(other.params[0]).append(" ").append(other.params[2]).append(" ")
                                    .append(other.params[1]).append(" ").append(other.params[3]).toString();
                            GameView.storeCheckpoint(other.params[0], other.params[2], other.params[1], other.params[3],
                                    other.posX + other.offsetX, other.posY + other.offsetY);
                            other.startDying(-1);
                        } else if (other.type >= 26) {
                            return true;
                        }
                        // Both branches return false; they differ only in whether link is set.
                        if (type == 0 && (other.type == 0 || other.type == 4)
                                || type != 0 && (other.type == 1 ||
                                other.type == 5 || other.type == 0 ||
                                other.type == 4)) {
                            link = other;
                            return false;
                        } else {
                            return false;
                        }
                    } else if (other.entityClass == 2 && link == null) {
                        link = other;
                        return false;
                    } else if (!friendly && hasFlag(64)) {
                        if (other.entityClass != 0) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return true;
                    }
                } else if (link == null || link.entityClass != 6) {
                    link = other;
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
     * playState is 2. Extra flag 16384 and either bit of 0xC0000000 block the hit entirely.
     */
    public final void takeHit(int kind, boolean blast, boolean fromHazard, int pushX, int pushY) {
        if (stats[0] > 0 && (!friendly || GameView.playState == 2) && !hasExtraFlag(16384) && !hasFlag(0xC0000000)) {
            boolean canBreak;
            if (!fromHazard && STAT_TABLE[8][kind][1] != 1) {
                canBreak = false;
            } else {
                canBreak = true;
            }
            boolean knockedBack;
            if (pushX == 0 && pushY == 0 || entityClass != 0 || !fromHazard && kind <= 1) {
                knockedBack = false;
            } else {
                knockedBack = true;
            }
            // Hazard hits read row 6 of STAT_TABLE and others row 8. Damage is column 6 for
            // hazards, otherwise 10 for the blast hit and 2 for the primary one. Stun is
            // column 7 for hazards and 6 otherwise.
            int[] entry = STAT_TABLE[fromHazard ? 6 : 8][kind];
            int damage = entry[fromHazard ? 6 : (blast ? 10 : 2)];
            int stun = entry[fromHazard ? 7 : 6];
            // While swapped in by mountGun (extra flag 2097152), only non-hazard kinds
            // 6, 7 and 8 reach health.
            if (!hasExtraFlag(2097152) || !fromHazard && (kind == 8 || kind == 6 || kind == 7)) {
                switch (entityClass) {
                    case 0:
                        if (GameView.reducedDamage) {
                            // Integer division, so 12 becomes 2 and anything under 5 becomes 0.
                            // noDamage is applied afterwards and still wins.
                            damage /= 5;
                        }
                        if (GameView.noDamage) {
                            damage = 0;
                        }
                        if (!friendly || friendly && !GameView.playerShielded && GameView.playState != 5) {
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
                                            PacketBuffer.scatterDebris(PacketBuffer.tileResource(tile), tileX << 12, tileY << 12, true);
                                            new StringBuffer().append("Replacing tile ").append(tile)
                                                    .append(" with tile ").append(replacement).toString();
                                            path[base + 2] = replacement;
                                        }
                                    }
                                }
                                GameView.processEntities(8388608, -1, null, null);
                                PacketBuffer.flush();
                            }
                        }
                        break;
                    default:
                        stats[0] -= damage;
                        break;
                }
            }
            // A lethal, nonzero, kind 0 or 1 hit on a class 0 unit without flag 64 still knocks it
            // back, overriding the kind check above.
            if (damage != 0 && stats[0] <= 0 && !hasFlag(64) && entityClass == 0 && kind <= 1) {
                knockedBack = true;
            }
            // Compares against half of stats[1]; with stats[1] = 100 this fires at 50 or less.
            // path is dropped here, after the class 4 tile pass has used it.
            if (stats[0] <= stats[1] >> 1 && hasExtraFlag(128)) {
                addFlags(8192);
                path = null;
            }
            if (stats[0] <= 0 && (entityClass == 4 || entityClass == 2 || isObstacle())) {
                // Lethal damage to a class 6 unit with type 28 or more only sets stats[9]
                // to 7, unless the hit is hazard kind 27.
                if (entityClass == 6 && type >= 28 && (!fromHazard || kind != 27)) {
                    stats[9] = 7;
                } else {
                    startDying(-1);
                }
            } else if (entityClass == 6 && stats[0] > 0 && stats[0] < stats[1] && (type == 28 || type == 29 || type == 30)) {
                setAnimation(3);
            }
            if (damage != 0 && (knockedBack || entityClass == 0 && stats[0] <= 0 && !hasFlag(0xC0000000))) {
                if (!enabled) {
                    stun = 0;
                }
                // The swap is undone before the knockback, and dismountGun needs link to be set.
                if (hasExtraFlag(2097152)) {
                    dismountGun();
                    removeExtraFlags(32);
                }
                setHolding(false);
                addFlags(65);
                setAnimation(54);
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
     * The result uses the same facing codes as applyDirection. A tie in magnitude goes to dy, so
     * (3, -3) gives 1 while (4, -3) gives 0.
     */
    public static int compareDirection(int dx, int dy) {
        if (ImageCache.abs(dx) <= ImageCache.abs(dy)) {
            if (dy > 0) {
                return 3;
            } else {
                return 1;
            }
        } else if (dx > 0) {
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

    public final void setAnimation(int animation) {
        switch (entityClass) {
            case 0:
                // Either of the top two flag bits freezes animation in class 0, except for animation
                // 2.
                if (!hasFlag(0x40000000) && !hasFlag(0x80000000) || animation == 2) {
                    if (type != 2) {
                        // Flag 2 adds 4 + stats[10], plus stats[9] * 8 when flag 1 is set. Flags
                        // 4, 8 and 16 then replace the id outright, and a later check wins over an
                        // earlier one. Example: animation 6, flag 2, stats[10] = 1, flag 1, stats[9]
                        // = 2 gives 6 + 5 + 16 = 27.
                        if (isAttacking() && stats[10] != -1 && !hasFlag(22592)) {
                            if (hasFlag(2)) {
                                animation += 4 + stats[10];
                                if (hasFlag(1)) {
                                    animation += stats[9] << 3;
                                }
                            }
                            if (hasFlag(4)) {
                                animation = 94 + stats[10];
                            }
                            if (hasFlag(8)) {
                                animation = 102 + stats[10];
                            }
                            if (hasFlag(16)) {
                                animation = 78 + stats[10];
                            }
                            body.setAnimation(animation);
                            if (overlay != null) {
                                overlay.setAnimation(animation);
                            }
                            break;
                        }
                        body.setAnimation(animation + stats[9]);
                        if (overlay != null) {
                            overlay.setAnimation(animation + stats[9]);
                        }
                        break;
                    }
                    // With type 2, animations 86, 89, 54, and 6 without flag 2, all show
                    // animation 9. Animation 2 shows 5.
                    if (animation == 6 && !hasFlag(2) || animation == 86 || animation == 89 || animation == 54) {
                        body.setAnimation(9);
                        if (overlay != null) {
                            overlay.setAnimation(9);
                        }
                        break;
                    }
                    if (animation != 2) {
                        if (hasFlag(2)) {
                            animation = 10;
                        }
                        body.setAnimation(animation + (hasFlag(2) ? stats[10] : stats[9]));
                        if (overlay != null) {
                            overlay.setAnimation(animation + (hasFlag(2) ? stats[10] : stats[9]));
                        }
                        break;
                    }
                    body.setAnimation(5);
                    if (overlay != null) {
                        overlay.setAnimation(5);
                    }
                }
                break;
            case 2:
                if (link != null) {
                    // Example: animation 0, stats[9] = 2, a non-friendly link with stats[15] = 3
                    // and stats[13] = 1 gives 0 + 8 + 3 = 11.
                    animation += stats[9] << 2;
                    if (!link.friendly) {
                        switch (link.stats[15]) {
                            case 1:
                            case 3:
                            case 5:
                                if (link.stats[13] != 1) {
                                    animation++;
                                    break;
                                }
                                animation += 3;
                                break;
                            case 7:
                            case 9:
                                animation += 2;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (type) {
                        case 0:
                            animation += 3;
                            break;
                        case 1:
                            animation++;
                            break;
                        case 2:
                            animation += 2;
                            break;
                        default:
                            break;
                    }
                }
                body.setAnimation(animation);
                break;
            case 5:
                body.setAnimation(animation);
                break;
            case 6:
                body.setAnimation(animation);
                break;
            case 7:
                body.setAnimation(animation);
                break;
            case 8:
                body.setAnimation(animation + stats[9]);
                break;
            default:
                break;
        }
    }

    public final void startDying(int delay) {

        boolean defaultDelay = delay == -1;
        addFlags(0x40000000);
        removeFlags(1);
        removeExtraFlags(1);
        stats[2] = defaultDelay ? 0 : delay;

        // checkpointSlots takes at most six ids, with checkpointSlotCount as the fill count. The same flag is
        // cleared after the switch.
        if (hasExtraFlag(0x10000) && id > 0 && GameView.checkpointSlotCount < 6) {
            GameView.checkpointSlots[GameView.checkpointSlotCount++] = id;
        }

        switch (entityClass) {

            case 0:

                stopAttack(true);
                path = null;
                stats[2] = defaultDelay ? 30 : delay;
                layer = 1;
                setAnimation(2);
                stats[29] = 0;
                releaseTarget();

                if (id != 0) {

                    int idx;
                    // If no entity matches, idx ends at entityCount, which the bounds check below
                    // rejects.
                    for (idx = 0; idx < GameView.entityCount; idx++) {
                        if (GameView.entities[idx].type == 6 && GameView.entities[idx].id == id) {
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
                    if (link == null && type != 15 && type != 2 && GameView.spawnEntity(7, stats[15] - 1, -1, posX, posY + 1)) {
                        GameView.entities[GameView.entityCount - 1].visible = true;
                    }

                    // Score and levelStats[6] receive the same amount, so they stay in step.
                    GameView.scoreTotal += STAT_TABLE[0][type][4];
                    GameView.levelStats[6] += STAT_TABLE[0][type][4];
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
                        PacketBuffer.scatterDebris(PacketBuffer.tileResource(frameId), px << 12, py << 12, true);
                    }
                }

                // clearPathTiles(false) writes -1 into each tile and returns how many it cleared.
                // Four tiles give a bonus of 60.
                int bonus = clearPathTiles(false) * 15;
                GameView.scoreTotal += bonus;
                GameView.levelStats[6] += bonus;
                GameView.levelStats[2]++;
                PacketBuffer.shake(18, 2);
                GameCanvas2.blastPending = true;
                GameCanvas2.vibrationDuration = 0x2bc;
                GameView.processEntities(0x800000, 0xffffffff, null, null);
                PacketBuffer.refreshMap();
                break;

            case 6:

                if (isObstacle()) {

                    body = PacketBuffer.release(body);
                    loadSprite(1);

                    switch (type) {

                        case 31:
                        case 32:

                            GameView.objectivesDestroyed++;

                            if (GameView.checkpointSlotCount < 6 && id > 0) {
                                GameView.checkpointSlots[GameView.checkpointSlotCount++] = id;
                            }

                            // Using == means the 5000 bonus is granted only on the step where
                            // objectivesDestroyed reaches a nonzero objectiveTotal.
                            if (GameView.objectivesDestroyed == PacketBuffer.objectiveTotal && PacketBuffer.objectiveTotal > 0) {

                                GameView.endCountdown = 0x15;
                                GameView.objectivesComplete = true;
                                GameView.scoreTotal += 5000;
                                GameView.levelStats[6] += 5000;
                            }

                            break;

                        // This case falls through, so type 27 also gets frame 3 after its event.
                        case 27:

                            if (stats[15] > 0) {
                                GameView.processEntities(0x2000, stats[15], null, null);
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
                    if (type < 32) {

                        GameView.processEntities(0x200, -1, this, null);
                        PacketBuffer.shake(30, 3);
                    }
                }

                break;

            case 8:

                stats[2] = defaultDelay ? 15 : delay;
                body = PacketBuffer.release(body);
                // With extra flag 8, the case ends inside this block, so the slot release and the
                // 0x400000 effect below are skipped.
                if (hasExtraFlag(8)) {

                    loadSprite(STAT_TABLE[entityClass][type][7]);
                    body.setFrame(STAT_TABLE[8][type][8]);

                    switch (type) {

                        case 3:

                            PacketBuffer.shake(3, 1);
                            GameView.processEntities(0x200, -1, this, null);
                            stats[2] = 5;
                            // Types 3 and 4 dereference target, so it must be set here.
                            target.removeFlags(4);
                            target.setAnimation(6);
                            break;

                        case 4:

                            PacketBuffer.shake(15, 2);
                            GameView.processEntities(0x200, -1, this, null);
                            stats[2] = 5;
                            target.removeFlags(8);
                            target.setAnimation(6);
                            break;

                        case 6:

                            PacketBuffer.shake(75, 4);
                            GameView.processEntities(0x4000, -1, this, null);
                            stats[2] = 6;
                            break;

                        case 7:

                            PacketBuffer.shake(30, 2);
                            GameView.processEntities(0x200, -1, this, null);
                            stats[2] = 5;
                            break;

                        case 8:

                            PacketBuffer.shake(15, 1);
                            stats[2] = 8;
                            break;

                        case 10:

                            PacketBuffer.shake(60, 3);
                            GameView.processEntities(0x200, -1, this, null);
                            stats[2] = 6;
                            break;

                        default:
                    }

                    break;
                }

                if (type == 0 || type == 1) {

                    BaseLayer.slotOwners[stats[11]] = -1;
                }

                if (hasExtraFlag(0x400000)) {

                    loadSprite(25);
                    body.setFrame(0);
                    // The vertical velocity is negated before the angle is taken.
                    int angle = ImageCache.atan2(-stats[5], stats[4]);

                    if (friendly) {
                        BaseLayer.addEffect(79, 1, posX, posY, angle);
                    } else {
                        BaseLayer.addEffect(79, 1, posX, posY - 4608, angle);
                    }
                }

                break;

            default:
        }

        if (hasExtraFlag(0x10000)) {

            removeExtraFlags(0x10000);

            if (!GameView.objectivesComplete && GameView.processEntities(0x8000, -1, null, null) == null) {
                GameView.flagU = true;
            }
        }
    }

    /**
     * Returns the spawned unit, or null when spawning fails. vx and vy become its per-tick
     * velocity, since updatePosition adds stats[4] and stats[5] to the position.
     */
    public final Unit launchProjectile(int ox, int oy, int vx, int vy, int range, int kind, int direction) {

        if (GameView.spawnEntity(8, kind, -1, ox, oy, 0, 0, 0, 0, 0, 0, 2, direction, -1)) {
            Unit unit = GameView.entities[GameView.entityCount - 1];
            // A class-2 unit links the new unit to its link, or to itself when it has none.
            unit.target = (entityClass == 2) ? (link == null ? this : link) : this;
            unit.visible = true;

            if (unit.entityClass == 8 && (unit.type == 0 || unit.type == 1 || unit.type == 8)) {
                unit.body.renderFlags |= 1;
            }

            if (hasFlag(0x200) || hasExtraFlag(2) || entityClass == 2) {
                unit.stats[0] += 2;
            }

            if (unit.hasExtraFlag(8)) {
                unit.stats[10] = range;
            }

            unit.stats[4] = vx;
            unit.stats[5] = vy;
            return unit;
        }

        return null;
    }

    public final void stopAttack(boolean refill) {

        // stats[19] and stats[20] are reset only for friendly units or when stats[15] is below 6.
        if (stats[15] < 6 || friendly) {
            stats[19] = -1;
            stats[20] = 0;
        }
        stats[10] = -1;

        if (refill) {
            stats[16] = WEAPON_TABLE[stats[15]][2];
        }

        // 62 is 0b111110, clearing bits 2 through 32 in one call.
        removeFlags(62);

        if (!hasFlag(0x200) && !hasFlag(256)) {

            // Flag 1 selects animation 18. Otherwise, stats[15] of 11 without extra flag 0x4000
            // selects 89, and everything else selects 6.
            setAnimation(!hasFlag(1) ? ((stats[15] != 11 || hasExtraFlag(0x4000)) ? 6 : 89) : 18);
        }
    }

    private void startAttack(int weapon) {

        if (!friendly && entityClass != 2 && !hasFlag(2) && !hasFlag(32)) {

            switch (weapon) {

                case 6:

                    halt();
                    addFlags(4);
                    break;

                case 8:

                    halt();
                    addFlags(8);
                    break;

                default:
            }

            addFlags(2);
            reload();
            stats[20] = 7;

        } else if (stats[19] == -1 && !hasFlag(32)) {
            addFlags(2);
            return;
        }
    }

    public final void aimGun(int direction) {

        // These four link-type and direction pairs leave both units unchanged. link must be
        // non-null.
        if ((link.type == 0 && direction == 1)
                || (link.type == 1 && direction == 3)
                || (link.type == 2 && direction == 0)
                || (link.type == 3 && direction == 2)) {
            return;
        }

        link.stats[9] = direction;
        link.stats[10] = direction;
        stats[9] = direction;
        stats[10] = direction;
        link.addFlags(2);
    }

    /**
     * Sprite boxes are stored in fixed point with 8 fractional bits. A width of 32 gives offsetX =
     * 32 << 8 >> 1 = 4096. Class 4 keeps its current sprite.
     */
    public final void loadSprite(int spriteId) {

        if (entityClass != 4) {

            body = PacketBuffer.createSprite(spriteId);
            offsetX = body.getWidth() << 8 >> 1;
            offsetY = body.getHeight() << 8 >> 1;
            int offsetDisabled = entityClass == 6 && type != 1 && type != 5 && type != 0 && type != 4 && type < 27 ? 1 : 0;
            body.setFrame(0);

            // Bounds come from frame 0 and params from frame 1. Sprite 1 leaves the bounds at
            // zero.
            bounds[0] = spriteId != 1 ? (body.getBoxX() << 8) + ((!isCentred() && offsetDisabled == 0) ? offsetX : 0) : 0;
            bounds[1] = spriteId != 1 ? (body.getBoxY() << 8) + ((!isCentred() && offsetDisabled == 0) ? offsetY : 0) : 0;
            // The box is halved before the shift, so an odd width loses its remainder: 21 gives 10
            // << 8 = 2560.
            bounds[2] = spriteId != 1 ? (body.getBoxWidth() >> 1 << 8) : 0;
            bounds[3] = spriteId != 1 ? (body.getBoxHeight() >> 1 << 8) : 0;
            body.setFrame(1);
            params[0] = (body.getBoxX() << 8) + ((!isCentred() && offsetDisabled == 0) ? offsetX : 0);
            params[1] = (body.getBoxY() << 8) + ((!isCentred() && offsetDisabled == 0) ? offsetY : 0);
            params[2] = (body.getBoxWidth() >> 1 << 8);
            params[3] = (body.getBoxHeight() >> 1 << 8);
            setAnimation(2);
        }
    }

    /**
     * The segment is tested against the box edges, centred at posX plus centreX and posY plus
     * centreY with half-extents halfWidth and halfHeight. The first edge hit is returned in a
     * fixed order, which is not necessarily the nearest one.
     */
    public final int[] intersectSegment(int px1, int py1, int px2, int py2, boolean useParams) {
        int centreX = !useParams ? bounds[0] : params[0];
        int centreY = useParams ? params[1] : bounds[1];
        int halfWidth = !useParams ? bounds[2] : params[2];
        int halfHeight = useParams ? params[3] : bounds[3];
        boolean movesX = px2 - px1 != 0;
        boolean movesY = py2 - py1 != 0;
        int[] segment;

        // Vertical edges are tested only when the segment moves in x, and horizontal edges only
        // when it moves in y.
        if (movesX) {

            segment = ImageCache.segmentIntersect(px1, py1, px2, py2, posX + centreX - halfWidth, posY + centreY + halfHeight, posX + centreX - halfWidth, posY + centreY - halfHeight);
            if (segment != null) {
                return segment;
            }

            segment = ImageCache.segmentIntersect(px1, py1, px2, py2, posX + centreX + halfWidth, posY + centreY + halfHeight, posX + centreX + halfWidth, posY + centreY - halfHeight);

            if (segment != null) {
                return segment;
            }
        }

        if (movesY) {

            segment = ImageCache.segmentIntersect(px1, py1, px2, py2, posX + centreX - halfWidth, posY + centreY - halfHeight, posX + centreX + halfWidth, posY + centreY - halfHeight);
            if (segment != null) {
                return segment;
            }

            segment = ImageCache.segmentIntersect(px1, py1, px2, py2, posX + centreX - halfWidth, posY + centreY + halfHeight, posX + centreX + halfWidth, posY + centreY + halfHeight);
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

        if (entityClass != 8) {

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

        // Class-8 units are never clamped. They finish through startDying(-1) once their
        // velocity is zero.
        if (stats[4] == 0 && stats[5] == 0) {
            startDying(-1);
        }
    }

    private void startSlide(int vx, int vy, boolean altAnimation) {

        removeFlags(2);
        removeExtraFlags(2);
        addFlags(2048);
        stats[4] = vx;
        stats[5] = vy;
        setAnimation(altAnimation ? 82 : 70);
    }

    private void tryAttackUnit(Unit other, int dx, int dy) {
        // Flag 16 stops a repeat until it is cleared.
        if (!hasFlag(16)) {
            int[] push = GameView.directionalVector(STAT_TABLE[8][9][5], dx, dy);
            other.takeHit(9, false, push[0], push[1]);
            other.stats[11] = 2;
            addFlags(16);
            stats[36] = 7;

            // The path is kept only while flag 2048 or 4096 is set.
            if (!hasFlag(2048) && !hasFlag(4096)) {
                halt();
            }

            setAnimation(78);
        }
    }

    public final void walk(int direction, int vx, int vy) {
        if (!hasFlag(22592) && !hasFlag(16) && !hasFlag(4) && !hasFlag(8)) {
            addFlags(1);
            stats[9] = direction;
            stats[4] = vx;
            stats[5] = vy;
            setAnimation(18);
        }
    }

    /**
     * Swaps flag 256 for 512, the reverse of rest().
     */
    public final void setStance(int direction, int weapon) {
        if (!isAttacking()) {
            stats[9] = direction;
            stats[10] = direction;
            removeFlags(256);
            addFlags(512);
            GameView.processEntities(64, -1, this, null);
            startAttack(weapon);
            setAnimation(10);
        }
    }

    public final void rest() {

        // Only runs while stats[19] is zero or below.
        if (stats[19] <= 0) {

            stopAttack(false);
            removeFlags(512);
            addFlags(256);
            releaseTarget();
            setAnimation(58);
        }
    }

    private void assignPath(int startWaypoint, int endWaypoint) {

        // In menu mode 8 with stats[12] at 0, no route is built and flag 1 is dropped.
        if (GameView.playState == 8 && stats[12] == 0) {
            removeFlags(1);
            return;
        }

        if (startWaypoint != -1 && endWaypoint != -1) {
            path = PacketBuffer.buildRoute(startWaypoint, endWaypoint);
            return;
        }

        int bestStart = -1, bestEnd = -1, bestStartDist = -1, bestEndDist = -1;
        boolean hasTargetLock = hasExtraFlag(32) && target != null;

        // Ties keep the earlier index because only a strictly shorter distance replaces the best.
        // With no entries, bestStart stays -1 when it is passed to buildRoute.
        for (int waypoint = 0; waypoint < GameView.waypointCount; waypoint++) {

            int startDist = ImageCache.approxDistance(posX - GameView.waypoints[waypoint].waypointX, posY - GameView.waypoints[waypoint].waypointY);

            if (bestStartDist == -1 || startDist < bestStartDist) {
                bestStart = waypoint;
                bestStartDist = startDist;
            }

            if (!hasFlag(0x2000)) {
                if (hasTargetLock) {
                    int endDist = ImageCache.approxDistance(target.posX - GameView.waypoints[waypoint].waypointX, target.posY - GameView.waypoints[waypoint].waypointY);
                    if (bestEndDist == -1 || endDist < bestEndDist) {
                        bestEnd = waypoint;
                        bestEndDist = endDist;
                    }
                }
            } else {
                int endDist = ImageCache.approxDistance(stats[7] - GameView.waypoints[waypoint].waypointX, stats[8] - GameView.waypoints[waypoint].waypointY);
                if (bestEndDist == -1 || endDist < bestEndDist) {
                    bestEndDist = endDist;
                    bestEnd = waypoint;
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
    private void updatePathStep(int targetX, int targetY, int distance, boolean chase, boolean keepPath) {

        int pathIdx = path != null ? path.length - 1 : -1;
        int dx = targetX;
        int dy = targetY;
        int dz = distance;
        boolean chasing = chase;

        if (!hasFlag(0x2000) && !hasExtraFlag(32)) {

            while (pathIdx >= 0 && path[pathIdx] == -1) {
                pathIdx--;
            }

            // drop the end of the route that does not lead to the player's waypoint
            if (chasing && pathIdx >= 0 && GameView.playerWaypoint != path[pathIdx] - 1) {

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
                if (chasing) {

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

                    if (!chasing) {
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

            dx = GameView.waypoints[path[waypointIdx] - 1].waypointX - (posX + bounds[0]);
            dy = GameView.waypoints[path[waypointIdx] - 1].waypointY - (posY + bounds[1]);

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

        // Forcing 0 to 1 keeps the divisions below from dividing by zero.
        dz = dz == 0 ? 1 : dz;

        // Velocity is speed times direction over distance, truncated toward zero. With stats[6]
        // 512, dx 3000, dy 4000 and dz 5000 it gives 307 and 409.
        stats[4] = (stats[6] * dx) / dz;
        stats[5] = (stats[6] * dy) / dz;
        stats[9] = compareDirection(stats[4], stats[5]);

        if (target != null) {
            target.removeExtraFlags(1);
        }
    }

    public final void update() {
        int currentState = entityClass;
        // Timers run only in these classes, so a flag waiting on one of them, such as stats[36] for
        // flag 16, keeps its flag through any other class. stats[2] is decremented here before the
        // burst check reads it in the same tick.
        if (currentState == 0 || currentState == 1 || currentState == 2 || currentState == 4 || currentState == 5 || currentState == 8 || currentState == 7) {
            if (stats[2] > 0) {
                stats[2]--;
            }
            currentState = entityClass;
            if (currentState == 0 || currentState == 2) {
                // stats[19] counts down to -1, not 0. The fire handler needs exactly -1 to shoot,
                // and it uses the single tick at 0 to count finished reloads in stats[16].
                if (stats[19] >= 0) {
                    stats[19]--;
                }
                if (stats[20] > 0) {
                    stats[20]--;
                }
                if (currentState == 0) {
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
        } else if (currentState == 6) {
            // In class 6 stats[2] is the burst interval and only runs while visible. stats[9] is a
            // countdown there, not a direction.
            if (stats[2] > 0 && visible) {
                stats[2]--;
            }
            if (stats[9] > 0) {
                stats[9]--;
            }
        }

        // The body animation is held for a class 8 unit of type 4.
        if (body != null && !(entityClass == 8 && type == 4)) {
            body.tick();
        }
        if (overlay != null) {
            overlay.tick();
        }

        if (friendly) {
            if (GameView.cursorE > 0) {
                GameView.processEntities(65536, -1, null, null);
            }
            // This shifts the trail from the oldest slot down: slot 1 moves to slot 2 first, then
            // slot 0 to slot 1. Going the other way would copy slot 0 into both. After ticks at A,
            // B, C the buffer holds C, B, A, so playerTrail[4..5] is the position two ticks back.
            for (int i = 2; i > 0; i--) {
                int di = (i - 1) << 1;
                int ti = i << 1;
                playerTrail[ti] = playerTrail[di];
                playerTrail[ti + 1] = playerTrail[di + 1];
            }
            playerTrail[0] = posX;
            playerTrail[1] = posY;
        }

        // In class 6 stats[4] counts shots fired against the burst size stats[3], and stats[1] is
        // the interval put back into stats[2]. Under extra flag 32768 the shot gets no id from
        // this unit, and a full burst resets the count and clears visible. Without that flag,
        // visible stays true and firing stops only because the count stays at stats[3].
        if (entityClass == 6 && type == 6) {
            if (visible && stats[4] < stats[3] && stats[2] <= 0) {
                GameView.spawnEntity(0, stats[0], 0, posX, posY, 1,
                        stats[14], stats[13], stats[12], flags, extraFlags, 6, 3, 2);
                if (!hasExtraFlag(32768)) {
                    // This reads the last entry of GameView.entities, so it has to run straight
                    // after GameView.spawnEntity.
                    GameView.entities[GameView.entityCount - 1].id = id;
                }
                stats[4]++;
                stats[2] = stats[1];
                if (stats[4] >= stats[3] && hasExtraFlag(32768)) {
                    stats[4] = 0;
                    visible = false;
                }
            }
        } else if (entityClass == 6 && isObstacle() && stats[9] == 0) {
            // Moving stats[9] from 0 to -1 makes this run once. The countdown in class 6 only
            // decrements positive values, so the 0 test cannot be met again until stats[9] is set
            // anew.
            stats[9]--;
            startDying(-1);
        }

        if (isTargetable()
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
                // Only with extra flag 32 is the target set straight from processEntities(256).
                if (hasExtraFlag(32) && !hasFlag(256) && !hasFlag(512)) {
                    target = GameView.processEntities(256, -1, this, null);
                    if (target != null) {
                        found = true;
                    }
                }
                if (!found && !hasFlag(256) && !hasFlag(8192)) {
                    GameView.processEntities(64, -1, this, null);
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
                    int weaponRange = STAT_TABLE[8][WEAPON_TABLE[stats[15]][0]][3];
                    // dist is at least 1 from here on, even when the unit and the target share a
                    // position.
                    if (dist == 0) {
                        dist = 1;
                    }

                    if (target != null && dist < weaponRange && target.entityClass == 0
                            && !hasFlag(64) && !target.hasExtraFlag(16384)) {
                        inCombat = true;
                    }
                    // A target's stats[38] goes from 0x808080 to 0xFFFF00 only when it comes
                    // within range, and becomes 0xFF00 once combat engages.
                    if (target != null && target.entityClass == 0
                            && dist < weaponRange && target.stats[38] == 0x808080) {
                        target.stats[38] = 0xFFFF00;
                    }

                    if (!friendly) {
                        if (hasExtraFlag(2097152)) {
                            if (target != null) {
                                stats[9] = compareDirection(dx, dy);
                                aimGun(stats[9]);
                                inCombat = false;
                                break combat;
                            }
                            stopGunFire();
                        } else {
                            if (stats[11] == 1) {
                                switch (stats[13]) {
                                    case 0:
                                        if (inCombat || hasExtraFlag(16)) {
                                            halt();
                                            if (stats[15] == 11) {
                                                // Type 11 moves its aim point stats[17]/stats[18]
                                                // stats[6] per tick toward the oldest trail entry,
                                                // until the point lies inside the target's params
                                                // box. That box is the position plus
                                                // params[0]/params[1], plus or minus
                                                // params[2]/params[3].
                                                if (stats[19] == -1
                                                        && (target == null || stats[17] <= target.posX + target.params[0] - target.params[2]
                                                        || stats[17] >= target.posX + target.params[0] + target.params[2]
                                                        || stats[18] <= target.posY + target.params[1] - target.params[3]
                                                        || stats[18] >= target.posY + target.params[1] + target.params[3])) {
                                                    int ddx = playerTrail[4] + GameView.player.bounds[0] - stats[17];
                                                    int ddy = playerTrail[5] + GameView.player.bounds[1] - stats[18];
                                                    int d2 = ImageCache.approxDistance(ddx, ddy);
                                                    stats[17] += ddx * stats[6] / d2;
                                                    stats[18] += ddy * stats[6] / d2;
                                                    stats[9] = compareDirection(ddx, ddy);
                                                    stats[10] = stats[9];
                                                    inCombat = false;
                                                } else {
                                                    inCombat = true;
                                                    if (type == 2 && !hasFlag(34)
                                                            && stats[19] == -1) {
                                                        // The reload starts only here, for type 2, and
                                                        // only if no reload is running.
                                                        stats[19] = WEAPON_TABLE[stats[15]][1];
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
                                            if (path == null && GameView.waypointCount > 0) {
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
                                                px = GameView.waypoints[path[ti] - 1].waypointX
                                                        - (posX + bounds[0]);
                                                py = GameView.waypoints[path[ti] - 1].waypointY
                                                        - (posY + bounds[1]);
                                                if (ImageCache.abs(px) + bounds[2] > 4096
                                                        || ImageCache.abs(py) + bounds[3] > 4096) {
                                                    break;
                                                }
                                                path[ti] = -1;
                                            }
                                            // no path point left: head for the player's older position
                                            if (px == 0 && py == 0) {
                                                px = playerTrail[4] + GameView.player.bounds[0]
                                                        - (posX + bounds[0]);
                                                py = playerTrail[5] + GameView.player.bounds[1]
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
                                            halt();
                                        }
                                        break;
                                    }
                                    case 2:
                                    case 3:
                                    case 4:
                                        // With extra flag 32 and a link in class 2, the unit
                                        // runs mountGun only if the link has no link
                                        // of its own; otherwise it drops extra flag 32. Either way
                                        // the rest of the combat block is skipped.
                                        if (hasExtraFlag(32) && hasExtraFlag(2)) {
                                            halt();
                                        } else if (hasExtraFlag(32) && link != null
                                                && link.entityClass == 2
                                                && !hasExtraFlag(2097152)) {
                                            if (link.link == null) {
                                                mountGun();
                                            } else {
                                                removeExtraFlags(32);
                                            }
                                            inCombat = false;
                                            break combat;
                                        }
                                        // Flags 256 and 512 alternate. When the 256 timer
                                        // stats[23] runs out, the stance is set and stats[24]
                                        // starts at 30 + WEAPON_TABLE[stats[15]][3]. When the 512 timer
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
                                                    stats[24] = 30 + WEAPON_TABLE[stats[15]][3];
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
                                            halt();
                                        } else {
                                            int dir = ((ImageCache.angleOf(dy, dx) + 0x20) & 0xFF) >> 6;
                                            // Mode 4 keeps its path while its quadrant differs
                                            // from stats[9]. Mode 3 starts a 30-tick hold in
                                            // stats[26] when it clears the path.
                                            if (inCombat || stats[26] > 0
                                                    || stats[13] == 4 && dir == stats[9]
                                                    || hasExtraFlag(16)) {
                                                if (!(stats[13] == 4 && dir != stats[9])) {
                                                    halt();
                                                }
                                                if (stats[13] == 3 && stats[26] <= 0) {
                                                    stats[26] = 30;
                                                }
                                            }
                                            if (!inCombat && stats[26] <= 0) {
                                                if (stats[13] != 4 || dir != stats[9]) {
                                                    inCombat = false;
                                                }
                                                if (!inCombat && path == null && GameView.waypointCount > 0) {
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
                                        // nearestWaypoint is the index of the nearest waypoint, and
                                        // nearestDist holds its distance. waypointA and waypointB are
                                        // the last waypoints of kinds stats[32] and stats[33], not the
                                        // nearest ones. closerToA is true when the closest waypoint of
                                        // either kind is of kind stats[32]; if both kinds are equal,
                                        // the stats[32] match wins. With no waypoints, assignPath gets
                                        // (-1, -1).
                                        if (path == null) {
                                            int waypointA = -1;
                                            int waypointB = -1;
                                            boolean closerToA = true;
                                            int nearestWaypoint = -1;
                                            int minD = -1;
                                            int nearestDist = -1;
                                            for (int i = 0; i < GameView.waypointCount; i++) {
                                                int d = ImageCache.approxDistance(
                                                        posX - GameView.waypoints[i].waypointX,
                                                        posY - GameView.waypoints[i].waypointY);
                                                if (nearestDist == -1 || d < nearestDist) {
                                                    nearestDist = d;
                                                    nearestWaypoint = i;
                                                }
                                                if (GameView.waypoints[i].waypointKind == stats[32]) {
                                                    waypointA = i;
                                                    if (minD == -1 || d < minD) {
                                                        minD = d;
                                                        closerToA = true;
                                                    }
                                                }
                                                if (GameView.waypoints[i].waypointKind == stats[33]) {
                                                    waypointB = i;
                                                    if (minD == -1 || d < minD) {
                                                        minD = d;
                                                        closerToA = false;
                                                    }
                                                }
                                            }
                                            if (nearestWaypoint != waypointA && !closerToA) {
                                                if (nearestWaypoint != waypointB && closerToA) {
                                                    break;
                                                }
                                                assignPath(nearestWaypoint, waypointA);
                                                break;
                                            }
                                            assignPath(nearestWaypoint, waypointB);
                                        } else {
                                            updatePathStep(0, 0, 1, false, inCombat);
                                        }
                                        break;
                                    case 3: {
                                        if (path != null || posX == stats[7] && posY == stats[8]) {
                                            if (path != null) {
                                                dx = stats[7] - posX;
                                                dy = stats[8] - posY;
                                                updatePathStep(dx, dy, ImageCache.approxDistance(dx, dy),
                                                        false, inCombat);
                                            } else {
                                                removeFlags(1);
                                                setAnimation(6);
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
                                // no patrol mode. The flag setting, animation 18 and dropped path
                                // put the unit into the stats[13] behaviour from the next tick.
                                addFlags(1);
                                setAnimation(18);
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
                        if (GameView.fireKeyUp) {
                            inCombat = false;
                        }
                    }
                    if (inCombat && !friendly) {
                        stats[30] = 30;
                    }
                }
            }

            // In both branches flag 1 follows whether stats[4]/stats[5] is non-zero. Every engaged
            // unit loses its path, but mode 1 skips startAttack.
            if (inCombat) {
                if (stats[4] == 0 && stats[5] == 0) {
                    removeFlags(1);
                } else {
                    addFlags(1);
                }
                if (stats[13] != 1) {
                    startAttack(stats[15]);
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
                stopAttack(false);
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
                            // In class 8 stats[10] is a range limit from the origin
                            // stats[7]/stats[8], not an aim direction. The step is cut so the unit
                            // stops on that limit. For example, with a limit of 10000, a current
                            // distance of 9000 and a step of 2000, the step is scaled to
                            // 1000/2000, which halves both components. Once at or beyond the
                            // limit, startDying(-1) runs.
                            if (entityClass == 8) {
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
                                    if (type != 3 && type != 6 && type != 7
                                            && type != 8 && type != 5) {
                                        // barrierBounds uses the same six-int layout as
                                        // lineBounds. The tested segment runs from the current
                                        // position to the position after the stats[4]/stats[5]
                                        // step.
                                        for (int w = PacketBuffer.barrierCount - 1; w >= 0; w--) {
                                            int wi = w * 6;
                                            if (PacketBuffer.barrierBounds[wi + 5] != -1) {
                                                int kind = PacketBuffer.barrierBounds[wi + 4];
                                                wallHit = ImageCache.segmentIntersect(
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
                                                        startDying(-1);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (wallHit == null && !hasFlag(1073741824)
                                            && (type != 7 || PacketBuffer.rowAt(posY) > 0)) {
                                        GameView.processEntities(16, -1, this, null);
                                    }
                                } else {
                                    startDying(-1);
                                }
                            }

                            // A class 6 unit of type 6 leaves update() here,
                            // so the position update, the line collision, the later flag handlers
                            // and the friendly tail below all wait for the next tick. A bursting
                            // unit therefore never moves.
                            if (entityClass == 6 && type == 6) {
                                return;
                            }

                            int prevX = posX;
                            int prevY = posY;
                            int[] hit = null;
                            updatePosition();

                            switch (entityClass) {
                                case 0:
                                case 1:
                                case 6:
                                case 7: {
                                    GameView.processEntities(16, -1, this, null);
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
                                            hit = intersectSegment(
                                                    PacketBuffer.lineBounds[oi],
                                                    PacketBuffer.lineBounds[oi + 1],
                                                    PacketBuffer.lineBounds[oi + 2],
                                                    PacketBuffer.lineBounds[oi + 3],
                                                    false);
                                            if (hit != null) {
                                                int cat = PacketBuffer.lineBounds[oi + 4];
                                                // stats[22] paces the slides. A contact while
                                                // stats[22] is negative (outside class 6 and
                                                // category 9), or any contact under flag 64, sets it
                                                // to 2. It counts down only in class 0. A contact
                                                // once it has reached 0 gives slideReady 1 and sets it to
                                                // -1, so the cycle runs -1, 2, 1, 0, and only the
                                                // contact at 0 can slide.
                                                int slideReady = 0;
                                                if (entityClass != 6 && cat != 9 && stats[22] < 0 || hasFlag(64)) {
                                                    stats[22] = 2;
                                                } else if (entityClass != 6 && stats[22] == 0) {
                                                    slideReady = 1;
                                                    stats[22] = -1;
                                                }
                                                // A continue inside this switch goes on to the next
                                                // line of the for loop, so the push-out code below
                                                // is skipped for that line. A break falls through to
                                                // the push-out. A slide through startSlide needs
                                                // all of these: a friendly unit, slideReady 1, no flag 64,
                                                // velocity toward the line's side, and the unit's
                                                // extent inside the line's span.
                                                switch (cat) {
                                                    case 1:
                                                    case 10:
                                                        if (!friendly
                                                                || slideReady == 0
                                                                || stats[5] >= 0
                                                                || hasFlag(64)
                                                                || posX + bounds[0] - bounds[2]
                                                                < PacketBuffer.lineBounds[oi]
                                                                || posX + bounds[0] + bounds[2]
                                                                > PacketBuffer.lineBounds[oi + 2]) {
                                                            break;
                                                        }
                                                        startSlide(0, -2560,
                                                                cat == 10);
                                                        continue;
                                                    case 2:
                                                    case 11:
                                                        if (!friendly
                                                                || slideReady == 0
                                                                || stats[5] <= 0
                                                                || (cat != 2 && cat != 11)
                                                                || hasFlag(64)
                                                                || posX + bounds[0] - bounds[2]
                                                                < PacketBuffer.lineBounds[oi]
                                                                || posX + bounds[0] + bounds[2]
                                                                > PacketBuffer.lineBounds[oi + 2]) {
                                                            break;
                                                        }
                                                        startSlide(0, 2560,
                                                                cat == 11);
                                                        continue;
                                                    case 3:
                                                    case 12:
                                                        if (!friendly
                                                                || slideReady == 0
                                                                || stats[4] >= 0
                                                                || (cat != 3 && cat != 12)
                                                                || hasFlag(64)
                                                                || posY + bounds[1] - bounds[3]
                                                                < PacketBuffer.lineBounds[oi + 1]
                                                                || posY + bounds[1] + bounds[3]
                                                                > PacketBuffer.lineBounds[oi + 3]) {
                                                            break;
                                                        }
                                                        startSlide(-2560, 0,
                                                                cat == 12);
                                                        continue;
                                                    case 4:
                                                    case 13:
                                                        if (!friendly
                                                                || slideReady == 0
                                                                || stats[4] <= 0
                                                                || (cat != 4 && cat != 13)
                                                                || hasFlag(64)
                                                                || posY + bounds[1] - bounds[3]
                                                                < PacketBuffer.lineBounds[oi + 1]
                                                                || posY + bounds[1] + bounds[3]
                                                                > PacketBuffer.lineBounds[oi + 3]) {
                                                            break;
                                                        }
                                                        startSlide(2560, 0,
                                                                cat == 13);
                                                        continue;
                                                    case 5:
                                                        if (!friendly
                                                                || slideReady == 0
                                                                || (stats[4] <= 0 && stats[5] <= 0)
                                                                || hasFlag(64) || cat != 5) {
                                                            break;
                                                        }
                                                        startSlide(1810, 1810, false);
                                                        continue;
                                                    case 6:
                                                        if (!friendly
                                                                || slideReady == 0
                                                                || (stats[4] >= 0 && stats[5] >= 0)
                                                                || hasFlag(64) || cat != 6) {
                                                            break;
                                                        }
                                                        startSlide(-1810, -1810, false);
                                                        continue;
                                                    case 7:
                                                        if (!friendly
                                                                || slideReady == 0
                                                                || (stats[4] >= 0 && stats[5] <= 0)
                                                                || hasFlag(64) || cat != 7) {
                                                            break;
                                                        }
                                                        startSlide(-1810, 1810, false);
                                                        continue;
                                                    case 8:
                                                        if (!friendly
                                                                || slideReady == 0
                                                                || (stats[4] <= 0 && stats[5] >= 0)
                                                                || hasFlag(64) || cat != 8) {
                                                            break;
                                                        }
                                                        startSlide(1810, -1810, false);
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
                                                                int overlap =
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
                                                                // (sgn * overlap) >> 1 halves the overlap and
                                                                // applies the same amount to both axes. For
                                                                // example, an overlap of 600 moves the unit 300
                                                                // on x and 300 on y. A negative odd value rounds
                                                                // toward minus infinity.
                                                                int ov = sgn * overlap >> 1;
                                                                posX += ov;
                                                                posY += ov;
                                                            } else {
                                                                int sgn = stats[4] < 0 ? -1 : 1;
                                                                int overlap =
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
                                                                int ov = sgn * overlap >> 1;
                                                                posX -= ov;
                                                                posY -= ov;
                                                            }
                                                        } else if (stats[4] == 0) {
                                                            int sgn = stats[5] >= 0 ? 1 : -1;
                                                            int overlap =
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
                                                            int ov = sgn * overlap >> 1;
                                                            posX -= ov;
                                                            posY += ov;
                                                        } else {
                                                            int sgn = stats[4] >= 0 ? 1 : -1;
                                                            int overlap =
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
                                                            int ov = sgn * overlap >> 1;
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
                                        link = null;
                                        GameView.processEntities(32, -1, this, null);
                                        break;
                                    }
                                    // This exits the outer flag switch, not just the class switch,
                                    // so the stuck-path check below is skipped while flag 2048 is
                                    // set. The plain break above it only leaves the class switch
                                    // and still reaches that check.
                                    break flagSwitch;
                                }
                                default:
                                    break;
                            }

                            // a unit that did not move drops the path point it cannot reach
                            if (!friendly && entityClass == 0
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
                                        int px = GameView.waypoints[path[pi] - 1].waypointX
                                                - (posX + bounds[0]);
                                        int py = GameView.waypoints[path[pi] - 1].waypointY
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
                            // By precedence this reads hasFlag(32)
                            // || (!isTargetable() && entityClass != 2) || hasFlag(22592), so a unit
                            // in class 2 fires even when isTargetable() is false.
                            if (hasFlag(32) || !isTargetable() && entityClass != 2 || hasFlag(22592)) {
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
                                if (entityClass == 2) {
                                    if (link != null) {
                                        if (link.target == null) {
                                            aimY = STAT_TABLE[8][WEAPON_TABLE[stats[15]][0]][4];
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
                                            aimX = link.target.posX + link.target.bounds[0]
                                                    - (posX + bounds[0]);
                                            aimY = link.target.posY + link.target.bounds[1]
                                                    - (posY + bounds[1]);
                                        }
                                    }
                                } else if (target != null) {
                                    // Type 9 aims at the oldest trail entry rather than at its
                                    // target.
                                    if (stats[15] == 9) {
                                        aimX = playerTrail[4] + GameView.player.bounds[0]
                                                - (posX + bounds[0]);
                                        aimY = playerTrail[5] + GameView.player.bounds[1]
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
                                int dir = GameView.direction(aimX, aimY, whileMoving);
                                // Only class 2 writes the facing stats[9]; every other class
                                // changes only the aim direction stats[10].
                                if (entityClass == 2) {
                                    stats[9] = dir;
                                    stats[10] = dir;
                                    setAnimation(6);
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
                                    } else if (PacketBuffer.snapFriendlyAim) {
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
                                int projVx = (int) ((long) STAT_TABLE[8][WEAPON_TABLE[stats[15]][0]][4]
                                        * aimX / aimDist);
                                int projVy = (int) ((long) STAT_TABLE[8][WEAPON_TABLE[stats[15]][0]][4]
                                        * aimY / aimDist);

                                // Types 2, 3 and 27 alternate a straight shot and a spread shot.
                                // When straightShot is true the shot is straight and straightShot
                                // flips to false. The next shot takes the spread branch, which
                                // flips it back. Every other type always takes the straight branch.
                                if (stats[15] != 2 && stats[15] != 3 && stats[15] != 27 || straightShot) {
                                    if (type == 2 && stats[15] == 11) {
                                        launchProjectile(stats[17],
                                                stats[18] - GameCanvas2.halfScaledWidth, 0,
                                                GameCanvas2.halfScaledWidth,
                                                GameCanvas2.halfScaledWidth, 6, 3);
                                    } else {
                                        straightShot = !straightShot;
                                        launchProjectile(posX + bounds[0], posY + bounds[1],
                                                projVx, projVy, aimDist,
                                                WEAPON_TABLE[stats[15]][0],
                                                friendly ? stats[10] : stats[9]);
                                    }
                                } else {
                                    int aimA = ImageCache.atan2(-projVy, projVx) + 180;
                                    int proj = ImageCache.approxDistance(projVx, projVy) >> 8;
                                    // The spread angle's sign alternates with positiveSpread. The
                                    // first spread shot after flag 32 resets positiveSpread uses
                                    // -WEAPON_TABLE[stats[15]][5], the next one
                                    // +WEAPON_TABLE[stats[15]][5].
                                    spread = positiveSpread
                                            ? WEAPON_TABLE[stats[15]][5]
                                            : -WEAPON_TABLE[stats[15]][5];
                                    launchProjectile(posX + bounds[0], posY + bounds[1],
                                            proj * ImageCache.cos(aimA + spread),
                                            proj * ImageCache.sin(aimA + spread),
                                            aimDist,
                                            WEAPON_TABLE[stats[15]][0],
                                            friendly ? stats[10] : stats[9]);
                                    positiveSpread = !positiveSpread;
                                    straightShot = !straightShot;
                                }

                                // Offsets come from OFFSET_TABLE row 1 only for type 27, and row 0
                                // for every other type.
                                int offsetRow = stats[15] == 27 ? 1 : 0;
                                if (stats[15] == 0 || stats[15] == 1) {
                                    BaseLayer.addEffect(76, 3,
                                            posX + bounds[0]
                                                    + (OFFSET_TABLE[offsetRow][stats[10]][0] << 8),
                                            posY + bounds[1]
                                                    + (OFFSET_TABLE[offsetRow][stats[10]][1] << 8),
                                            angle);
                                    // The projectile's stats[11] is written on whatever entity is
                                    // last in GameView.entities once the addEffect(76) call has
                                    // returned.
                                    GameView.entities[GameView.entityCount - 1].stats[11] =
                                            BaseLayer.addEffect(78, 3,
                                                    posX + bounds[0]
                                                            + (OFFSET_TABLE[offsetRow][stats[10]][0] << 8),
                                                    posY + bounds[1]
                                                            + (OFFSET_TABLE[offsetRow][stats[10]][1] << 8),
                                                    angle + spread);
                                } else if (stats[15] == 27 || stats[15] == 2 || stats[15] == 3) {
                                    BaseLayer.addEffect(76, 3,
                                            posX + bounds[0]
                                                    + (OFFSET_TABLE[offsetRow][stats[10]][0] << 8),
                                            posY + bounds[1]
                                                    + (OFFSET_TABLE[offsetRow][stats[10]][1] << 8),
                                            angle);
                                    GameView.entities[GameView.entityCount - 1].stats[11] =
                                            BaseLayer.addEffect(81, 3,
                                                    posX + bounds[0]
                                                            + (OFFSET_TABLE[offsetRow][stats[10]][0] << 8),
                                                    posY + bounds[1]
                                                            + (OFFSET_TABLE[offsetRow][stats[10]][1] << 8),
                                                    angle + spread);
                                } else if (stats[15] == 4 || stats[15] == 5) {
                                    BaseLayer.addEffect(77, 3,
                                            posX + bounds[0]
                                                    + (OFFSET_TABLE[offsetRow][stats[10]][0] << 8),
                                            posY + bounds[1]
                                                    + (OFFSET_TABLE[offsetRow][stats[10]][1] << 8),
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
                                // WEAPON_TABLE[stats[15]][5] around the main aim, in addition to the shot
                                // above. Each one gets render flag bit 1.
                                if (stats[15] == 4 || stats[15] == 5) {
                                    int aimA = ImageCache.atan2(-projVy, projVx) + 180;
                                    int proj = ImageCache.approxDistance(projVx, projVy) >> 8;
                                    int side = WEAPON_TABLE[stats[15]][5];
                                    launchProjectile(posX + bounds[0], posY + bounds[1],
                                            proj * ImageCache.cos(aimA + side),
                                            proj * ImageCache.sin(aimA + side),
                                            aimDist,
                                            WEAPON_TABLE[stats[15]][0],
                                            friendly ? stats[10] : stats[9]);
                                    if (stats[15] == 4 || stats[15] == 5) {
                                        GameView.entities[GameView.entityCount - 1].body.renderFlags |= 1;
                                    }
                                    launchProjectile(posX + bounds[0], posY + bounds[1],
                                            proj * ImageCache.cos(aimA - side),
                                            proj * ImageCache.sin(aimA - side),
                                            aimDist,
                                            WEAPON_TABLE[stats[15]][0],
                                            friendly ? stats[10] : stats[9]);
                                    if (stats[15] == 4 || stats[15] == 5) {
                                        GameView.entities[GameView.entityCount - 1].body.renderFlags |= 1;
                                    }
                                }

                                stats[19] = WEAPON_TABLE[stats[15]][1];
                                setAnimation(hasFlag(1) ? 18 : 6);
                            } else if (stats[19] == 0
                                    && --stats[16] == 0) {
                                reload();
                            }
                            break;
                        }

                        case 16:
                            // Each of these flags ends when its timer reaches 0: 16 uses
                            // stats[36], 4 and 8 use stats[37], 32 uses stats[20], 64 uses
                            // stats[21], 4096 uses stats[27], 16384 uses stats[28]. Those timers
                            // run only in the classes counted at the top.
                            if (stats[36] == 0) {
                                removeFlags(16);
                                setAnimation(6);
                            }
                            break;

                        case 4:
                        case 8:
                            if (stats[37] == 0 && isTargetable()) {
                                stopAttack(true);
                                setAnimation(6);
                            }
                            break;

                        case 32:
                            // Flag 2 is a lower bit than 32, so the fire handler first sees it on
                            // the next tick. Types 2 and 3 restart their alternation with a
                            // straight shot.
                            if (stats[20] == 0 && isTargetable()) {
                                removeFlags(32);
                                addFlags(2);
                                if (stats[15] == 2 || stats[15] == 3) {
                                    straightShot = true;
                                    positiveSpread = false;
                                }
                            }
                            break;

                        case 64:
                            if (stats[21] == 0) {
                                stats[11] = 0;
                                halt();
                                removeFlags(64);
                                setAnimation(hasFlag(1) ? 18 : 6);
                                if (stats[0] <= 0) {
                                    startDying(-1);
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
                                    int signX = stats[4] >= 0 ? 1 : -1;
                                    int signY = stats[5] >= 0 ? 1 : -1;
                                    if (ImageCache.abs(stats[4]) <= 0
                                            || ImageCache.abs(stats[5]) <= 0
                                            || stats[9] != 6 && stats[9] != 5
                                            && stats[9] != 7 && stats[9] != 4) {
                                        if (ImageCache.abs(stats[4]) <= 0
                                                || stats[9] != 2 && stats[9] != 0) {
                                            stats[5] = signY * 1810;
                                            stats[4] = 0;
                                        } else {
                                            stats[4] = signX * 1810;
                                            stats[5] = 0;
                                        }
                                    } else {
                                        stats[4] = signX * 1810;
                                        stats[5] = signY * 1810;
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
                                // starts at 2 and counts only in class 0, so the flag lasts at
                                // least two such ticks.
                                if (ImageCache.abs(stats[4]) <= 256
                                        && ImageCache.abs(stats[5]) <= 256) {
                                    halt();
                                    removeFlags(2048);
                                    addFlags(4096);
                                    stats[27] = 2;
                                    setAnimation(stats[9] == 1 && body.frameIndex >= 82 ? 6 : 74);
                                }
                            }
                            break;
                        }

                        case 4096:
                            if (stats[27] == 0) {
                                removeFlags(4096);
                                setAnimation(6);
                            }
                            break;

                        case 8192:
                            // stats[0] is raised by up to 2 every third frame, through
                            // ImageCache.clamp with stats[1] as the last bound.
                            if (GameCanvas2.frameCount % 3 == 0 && isTargetable()) {
                                stats[0] = ImageCache.clamp(stats[0] + 2, stats[0], stats[1]);
                            }
                            break;

                        case 16384:
                            if (stats[28] == 0) {
                                removeFlags(16384);
                                setAnimation(6);
                            }
                            break;

                        case 1073741824:
                            // levelStats[0] goes up only for a class 0 unit whose type is not 0,
                            // without extra flag 16384. From 14 ticks left down to 1, a unit in
                            // class 0 sets render flag bit 2 on body and overlay.
                            if (stats[2] == 0) {
                                if (entityClass == 0 && type != 0 && !hasExtraFlag(16384)) {
                                    GameView.levelStats[0]++;
                                }
                                finishDying();
                            } else if (entityClass == 0 && stats[2] < 15) {
                                body.renderFlags |= 2;
                                if (overlay != null) {
                                    overlay.renderFlags |= 2;
                                }
                            }
                            if (entityClass == 0) {
                                setAnimation(2);
                            }
                            break;

                        // 1 << 31 is the bit the loop reaches last.
                        case 1 << 31:
                            if (entityClass == 0) {
                                setAnimation(2);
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
            Unit nearest = GameView.processEntities(128, -1, this, null);
            if (nearest != null && !hasFlag(16)) {
                tryAttackUnit(nearest, nearest.posX - posX, nearest.posY - posY);
            }
            if ((!hasExtraFlag(1) || hasFlag(256)) && isTargetable()) {
                stats[0] = ImageCache.clamp(stats[0] + 2, stats[0], stats[1]);
            }
        }
    }

    /**
     * Holding is the firing stance, flag 512: resetActions drops it where rest() removes flag 512.
     */
    public final void setHolding(boolean holding) {
        if (holding) {
            addFlags(512);
        } else {
            removeFlags(512);
        }
    }

    /**
     * Taken from the keys (aiming), the unit stands and lets its target go, which loses its ring.
     */
    public final void setControllable(boolean controllable) {
        if (!controllable) {
            halt();
            releaseTarget();
        }
    }

    /**
     * Mode 1, a scripted sequence, takes the unit from the keys; mode 0 gives it back.
     */
    public final void setMode(int mode) {
        setControllable(mode != 1);
    }
}
