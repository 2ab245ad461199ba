package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived sprite effects in the world, each drawn and advanced every frame until its
 * animation ends. The play loop calls update() once a frame and draw(graphics) after the
 * entities.
 */
public final class BaseLayer {
    /** The sprite id of the effect in each slot, -1 when the slot is free; -1 ends an effect. */
    public static final int[] slotOwners = new int[16];

    private static final PacketBuffer[] sprites = new PacketBuffer[16];
    private static final int[] effectX = new int[16];
    private static final int[] effectY = new int[16];
    private static final int[] plays = new int[16];
    private static final int[] animations = new int[16];
    private static int nextSlot;

    static {
        for (int slot = 0; slot < 16; slot++) {
            slotOwners[slot] = -1;
        }
    }

    /**
     * Shows the sprite centred on x, y (world units) with the animation of the angle's 45 degree
     * sector (0 from angle 0, counter-clockwise), played count times. Returns the slot the effect
     * took: a free one, or when all are taken, the one after the slot taken last.
     */
    public static int addEffect(int spriteId, int count, int x, int y, int angle) {
        int slot = nextSlot;
        for (int n = 0; n < 16 && slotOwners[slot] != -1; n++) {
            slot = (slot + 1) % 16;
        }
        nextSlot = (slot + 1) % 16;
        if (sprites[slot] != null) {
            sprites[slot] = PacketBuffer.release(sprites[slot]);
        }
        sprites[slot] = PacketBuffer.createSprite(spriteId);
        animations[slot] = (angle % 360 + 360 + 22) % 360 / 45;
        sprites[slot].setAnimation(animations[slot]);
        effectX[slot] = x;
        effectY[slot] = y;
        plays[slot] = count;
        slotOwners[slot] = spriteId;
        return slot;
    }

    /**
     * Advances every effect; one whose animation has ended count times, or whose slot was set to
     * -1, gives its sprite back and its slot stays free.
     */
    public static void update() {
        for (int slot = 0; slot < 16; slot++) {
            if (slotOwners[slot] != -1 && !sprites[slot].tick()) {
                if (--plays[slot] > 0) {
                    sprites[slot].setFrame(0);
                    sprites[slot].setAnimation(animations[slot]);
                } else {
                    slotOwners[slot] = -1;
                }
            }
            if (slotOwners[slot] == -1 && sprites[slot] != null) {
                sprites[slot] = PacketBuffer.release(sprites[slot]);
            }
        }
    }

    public static void draw(Graphics graphics) {
        for (int slot = 0; slot < 16; slot++) {
            if (slotOwners[slot] != -1) {
                PacketBuffer sprite = sprites[slot];
                sprite.draw(PacketBuffer.toScreenX(effectX[slot]) - (sprite.getWidth() >> 1),
                        PacketBuffer.toScreenY(effectY[slot]) - (sprite.getHeight() >> 1), graphics);
            }
        }
        Layout.resetClip(graphics);
    }
}
