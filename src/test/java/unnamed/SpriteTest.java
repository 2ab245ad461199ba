/*
 * Checks drawing and animation code against pixels read back from off-screen images. It covers a
 * unit's sprite boxes, frame timing and blinking, and shot effects that end by themselves in
 * BaseLayer's slots. It also covers the dialog panel's sliding and text reveal in
 * ScreenTransition, wrapping of Chinese text in a panel, fixed-point sine and cosine, and
 * ImageCache's re-paletted and mirrored images. Mutable MIDP images start out white, so WHITE
 * marks a pixel that nothing drew on. Several tests change static tables or state and set them
 * back at the end so that later tests find them as before.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    private static final int WHITE = 0xFFFFFFFF;

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void unitSpriteGivesBoxesDrawsItsFrameAndAnimates() throws Exception {
        Emulator.start();
        Unit unit = new Unit();
        unit.entityClass = 6;
        unit.type = 27;
        unit.stats = new int[16];
        unit.loadSprite(2);
        // 16 by 16, box of the whole frame: its centre half a frame from the top left corner
        assertEquals(2048, unit.offsetX);
        assertArrayEquals(new int[] {2048, 2048, 2048, 2048}, unit.bounds);
        assertArrayEquals(new int[] {2048, 2048, 2048, 2048}, unit.params);

        Image image = Image.createImage(40, 40);
        // Drawn at (10, 20), the 16 by 16 frame covers x 10 to 25 and y 20 to 35, so x 9 and x 26
        // stay white.
        unit.body.draw(10, 20, image.getGraphics());
        assertNotEquals(WHITE, pixel(image, 10, 20));
        assertNotEquals(WHITE, pixel(image, 25, 35));
        assertEquals(WHITE, pixel(image, 9, 20));
        assertEquals(WHITE, pixel(image, 26, 20));

        // Frame 0 lasts four ticks, each returning true, and the fifth tick shows frame 1. Four
        // more ticks wrap back to frame 0, so the animation has two frames of four ticks.
        for (int tick = 0; tick < 4; tick++) {
            assertEquals(0, unit.body.frameIndex);
            assertTrue(unit.body.tick());
        }
        assertEquals(1, unit.body.frameIndex);
        for (int tick = 0; tick < 4; tick++) {
            unit.body.tick();
        }
        assertEquals("the animation loops", 0, unit.body.frameIndex);

        // Render flag 2 (a unit's last ticks) draws the sprite on every other tick only
        unit.body.renderFlags |= 2;
        Image blink = Image.createImage(40, 40);
        unit.body.tick();
        unit.body.draw(0, 0, blink.getGraphics());
        unit.body.tick();
        unit.body.draw(20, 20, blink.getGraphics());
        // On two ticks in a row one draw should happen and the other not, so the two drawn spots
        // differ.
        assertNotEquals(pixel(blink, 0, 0), pixel(blink, 20, 20));
        // The body goes back through PacketBuffer.release, and the field takes its return value.
        unit.body = PacketBuffer.release(unit.body);
    }

    @Test
    public void shotEffectsEndByThemselves() throws Exception {
        Emulator.start();
        // Every effect slot is freed (owner -1), so the slots found later belong to this shot
        // alone.
        for (int slot = 0; slot < BaseLayer.slotOwners.length; slot++) {
            BaseLayer.slotOwners[slot] = -1;
        }
        BaseLayer.update();
        Unit shot = new Unit();
        shot.entityClass = 8;
        shot.type = 0;
        shot.stats = new int[13];
        shot.loadSprite(4);
        shot.stats[4] = 512;
        // stats[11] keeps the slot index that addEffect returned, and startDying uses it to end
        // that effect.
        shot.stats[11] = BaseLayer.addEffect(78, 3, 0, 0, 0);
        shot.addExtraFlags(0x400000);
        shot.friendly = true;
        shot.posX = 20 << 8;
        shot.posY = 30 << 8;
        shot.startDying(-1);

        assertEquals("the shot's own effect is ended", -1, BaseLayer.slotOwners[shot.stats[11]]);
        // The hit effect is found by scanning for owner 79, since its slot index is not returned
        // anywhere.
        int hit = -1;
        for (int slot = 0; slot < BaseLayer.slotOwners.length; slot++) {
            if (BaseLayer.slotOwners[slot] == 79) {
                hit = slot;
            }
        }
        assertTrue("the hit effect is shown", hit != -1);
        // The camera point is the centre of the view: put the world origin at the view's corner.
        PacketBuffer.cameraX = (Layout.viewX + Layout.viewWidth / 2) << 8;
        PacketBuffer.cameraY = (Layout.viewY + Layout.viewHeight / 2) << 8;
        Image image = Image.createImage(40, 40);
        BaseLayer.update();
        BaseLayer.draw(image.getGraphics());
        // 8 by 8, centred on the shot's position
        assertNotEquals(WHITE, pixel(image, 16, 26));
        assertNotEquals(WHITE, pixel(image, 23, 33));
        assertEquals(WHITE, pixel(image, 24, 30));

        // Including the update before drawing, six updates play three frames of two ticks; the
        // sixth here frees the slot.
        for (int frame = 0; frame < 5; frame++) {
            assertEquals(79, BaseLayer.slotOwners[hit]);
            BaseLayer.update();
        }
        assertEquals("three frames of two ticks, played once", -1, BaseLayer.slotOwners[hit]);
    }

    @Test
    public void dialogPanelSlidesInRevealsItsTextAndCloses() throws Exception {
        Emulator.start();
        Image image = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        Graphics graphics = image.getGraphics();
        ScreenTransition.chars = "Hold the bridge".toCharArray();
        ScreenTransition.mode = 1;
        ScreenTransition.variant = 1;
        ScreenTransition.speed = 110;
        ScreenTransition.width = GameCanvas2.screenWidth;
        ScreenTransition.height = 110;
        ScreenTransition.fadeIn = true;
        ScreenTransition.forced = false;
        ScreenTransition.finishing = false;
        ScreenTransition.elapsed = 0;
        ScreenTransition.duration = 0;
        // Every field the panel reads is set by hand and the state is put to 2 so that rendering
        // starts the panel from its first step.
        ScreenTransition.state = 2;

        ScreenTransition.render(graphics);
        assertEquals(3, ScreenTransition.state);
        for (int render = 0; render < 10; render++) {
            ScreenTransition.render(graphics);
        }
        assertEquals("slid in after 10 steps of 11", 5, ScreenTransition.state);
        // The panel's fill colour shows at y 218, while y 108 above the panel is still white.
        assertEquals(WHITE, pixel(image, 2, 108));
        assertEquals(0xFF102040, pixel(image, 2, 218));
        // Right after sliding in, the text is only partly shown; 15 more renders reveal all of it.
        assertTrue(ScreenTransition.count < ScreenTransition.chars.length);
        for (int render = 0; render < 15; render++) {
            ScreenTransition.render(graphics);
        }
        assertEquals(ScreenTransition.chars.length, ScreenTransition.count);

        // Advancing once the text is out moves to state 6, which renders down to state 0; the cap
        // of 10 ends the loop if it never gets there.
        ScreenTransition.advance();
        assertEquals(6, ScreenTransition.state);
        for (int render = 0; render < 10 && ScreenTransition.state == 6; render++) {
            ScreenTransition.render(graphics);
        }
        assertEquals(0, ScreenTransition.state);

        // A forced panel asked to go on while revealing closes once its text is out
        ScreenTransition.forced = true;
        ScreenTransition.state = 2;
        ScreenTransition.elapsed = 0;
        ScreenTransition.render(graphics);
        ScreenTransition.advance();
        assertTrue(ScreenTransition.finishing);
        for (int render = 0; render < 40 && ScreenTransition.state != 6; render++) {
            ScreenTransition.render(graphics);
        }
        assertEquals(6, ScreenTransition.state);
        assertEquals(ScreenTransition.chars.length, ScreenTransition.count);
        // The panel is closed and reset so that other tests draw no panel.
        ScreenTransition.state = 0;
        ScreenTransition.reset();
    }

    @Test
    public void aChineseTipBreaksIntoLinesThatFitThePanel() throws Exception {
        Emulator.start();
        Font font = Font.getDefaultFont();
        int[] widest = new int[1];
        StringBuffer shown = new StringBuffer();
        // A Graphics that draws nothing but records the right edge of the widest run of characters
        // and the text passed to drawChars.
        Graphics lines = new Graphics() {
            public void setClip(int x, int y, int width, int height) {
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public Font getFont() {
                return font;
            }

            public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
                widest[0] = Math.max(widest[0], x + font.charsWidth(data, offset, length));
                shown.append(data, offset, length);
            }
        };
        String tip = "左边的开关打开大门；门后的开关会在你身后把门关上。";
        ScreenTransition.chars = tip.toCharArray();
        // With count set to the whole length the panel draws all the text at once, with no reveal.
        ScreenTransition.count = tip.length();
        BaseCanvas.drawPanel(lines, 0, 0, GameCanvas2.screenWidth, 110, false);
        assertEquals("every character shown", tip, shown.toString());
        // The lines must end at least 4 pixels inside the panel's right edge.
        assertTrue(widest[0] + " inside the panel", widest[0] <= GameCanvas2.screenWidth - 4);
        ScreenTransition.reset();
    }

    @Test
    public void sineAndCosineInEightPointEight() {
        // Results are in 8.8 fixed point, so 256 is 1.0 and sin(30) = 0.5 gives 128.
        assertEquals(0, ImageCache.sin(0));
        assertEquals(128, ImageCache.sin(30));
        assertEquals(256, ImageCache.sin(90));
        assertEquals(128, ImageCache.sin(150));
        assertEquals(-256, ImageCache.sin(270));
        assertEquals(-128, ImageCache.sin(-30));
        // cos(a) is sin(a - 90): its callers add 180 to the angle
        assertEquals(-256, ImageCache.cos(0));
        assertEquals(-128, ImageCache.cos(60));
        assertEquals(256, ImageCache.cos(180));
        // cos(135) = sin(45) ≈ 0.7071 × 256 ≈ 181.
        assertEquals(181, ImageCache.cos(135));
    }

    @Test
    public void everySpriteIdHasItsFramesAndAnimations() throws Exception {
        Emulator.start();
        for (int id = 0; id < 100; id++) {
            PacketBuffer sprite = PacketBuffer.createSprite(id);
            // Each id must give a sprite with a positive box and width even after animation 153
            // and frame 17 are set.
            sprite.setAnimation(153);
            sprite.setFrame(17);
            assertTrue("sprite " + id, sprite.getBoxWidth() > 0 && sprite.getWidth() > 0);
            PacketBuffer.release(sprite);
        }
        // image 30 takes palette 0, in itself and in its mirrored image
        int repaletted = pixel(ImageCache.images[30], 0, 0);
        // The cached image differs from the raw resource, which shows the palette was applied on
        // loading.
        assertNotEquals(pixel(Image.createImage("/30.png"), 0, 0), repaletted);
        // Mirrored images are kept 57 slots after their source.
        assertEquals(repaletted, pixel(ImageCache.images[57 + 30], 0, 0));
        assertEquals(16, ImageCache.images[57 + 30].getWidth());
    }

    @Test
    public void mirroredImageIsFlippedLeftToRight() throws Exception {
        Emulator.start();
        // The table entries for slot 56 are saved here and put back in the finally block so other
        // tests see the tables as they were.
        byte name = ImageCache.imageNames[56];
        byte flipped = ImageCache.flipped[56];
        byte palette = ImageCache.paletteIndices[56];
        // Slot 56 is pointed at image 120, marked as flipped and given no palette (-1); its cached
        // image is cleared so getImage loads it again.
        ImageCache.imageNames[56] = 120;
        ImageCache.flipped[56] = 1;
        ImageCache.paletteIndices[56] = -1;
        ImageCache.images[56] = null;
        try {
            ImageCache.getImage(56);
            Image mirrored = ImageCache.images[56 + 57];
            // The original's left pixel on row 1 is red and the mirror's is blue, with the red
            // moved to x 2.
            assertEquals(0xFFFF0000, pixel(ImageCache.images[56], 0, 1));
            assertEquals(0xFF0000FF, pixel(mirrored, 0, 1));
            assertEquals(0xFF0000FF, pixel(mirrored, 1, 1));
            assertEquals(0xFFFF0000, pixel(mirrored, 2, 1));
        } finally {
            ImageCache.imageNames[56] = name;
            ImageCache.flipped[56] = flipped;
            ImageCache.paletteIndices[56] = palette;
            ImageCache.images[56] = null;
            ImageCache.images[56 + 57] = null;
            // The reference count is cleared so the slot is not counted as still in use.
            ImageCache.refCounts[56] = 0;
        }
    }
}
