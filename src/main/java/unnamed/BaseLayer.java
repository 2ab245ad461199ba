package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived sprite effects in the world, each drawn and advanced every frame until its
 * animation ends.
 */
public final class BaseLayer {
    public static final int[] slotOwners = new int[16];

    /**
     * Returns the slot the effect took.
     */
    public static int addEffect(int spriteId, int count, int x, int y, int angle) {
        return 0;
    }

    public static int spawnEffect(int spriteId, int count, int x, int y, int angle) {
        return addEffect(spriteId, count, x, y, angle);
    }
}
