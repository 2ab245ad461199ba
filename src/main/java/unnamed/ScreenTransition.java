/*
 * Keeps, in static fields, the state of one panel that can slide up onto the screen and back down.
 * begin() either starts the slide-in (state 3) or closes at once. render(), called each frame,
 * steps through delay (2), slide-in (3), shown (5) and slide-out (6) back to idle (0). advance()
 * reacts to a user step by completing the text reveal, flagging finishing, or starting the
 * slide-out. Mode 0 skips the motion and mode 1 animates panelY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenTransition extends VisualEffects {
	/**
	 * Panel geometry: the panel top sits at half screen height. The menu starts 45 pixels below
	 * it, ends 15 pixels above top plus panel height, and is 30 pixels narrower than the screen.
	 */
	public static final int panelWidth = GameCanvas2.screenWidth;
	public static final int panelHeight = GameCanvas2.halfScreenHeight;
	public static final int panelTop = panelHeight;
	public static final int menuTop = panelTop + 45;
	public static final int menuWidth = panelWidth - 30;
	public static final int menuBottom = panelTop + panelHeight - 15;
	private static int panelY = 0;
	public static int width = 0;
	public static int height = 0;
	public static int speed = 0;
	public static int score = 0;
	public static int level = 0;
	public static int lives = 0;
	public static int coins = 0;
	public static char[] chars = null;
	public static int mode = 0;
	public static int variant = 0;
	static int count = 0;
	static int phase = 0;
	public static int state = 0;
	static int timer = 0;
	public static boolean fadeIn = false;
	public static boolean finishing = false;
	public static boolean forced = false;
	static int elapsed = 0;
	static int duration = 0;
	public static PacketBuffer netClient = null;

	public static final void advance() {
		// Trace: while text is still being revealed and not forced, a nonzero variant is cleared
		// and count jumps to the full length. If that branch fails with text still pending, the
		// second branch can only hold when forced is true, which sets finishing. With chars null
		// or fully shown, the slide-out starts.
		if (chars != null && !forced && count < chars.length && variant != 0) {
			variant = 0;
			count = chars.length;
		} else if (chars != null && count < chars.length && (forced || variant != 0)) {
			finishing = true;
		} else {
			state = 6;
		}

	}

	public static final void reset() {
		timer = 0;
		chars = null;
	}

	public static final void render(Graphics graphics) {
		switch (state) {
			case 2 -> {
				// State 2 is a frame delay: each render call adds 1 to elapsed until it reaches
				// duration, and then begin() runs.
				if (elapsed >= duration) {
					begin();
				} else {
					++elapsed;
				}
			}
			case 3 -> {
				switch (mode) {
					case 0 -> state = 5;
					case 1 -> {
						BaseCanvas.drawPanel(graphics, 0, panelY, width, height, false);
						// The panel rises by speed/10 per frame and stops at y equal to speed. For
						// example, with speed 40 and a 320-pixel screen it moves 4 pixels a frame
						// from 320 and settles at 40.
						if ((panelY -= speed / 10) <= speed) {
							panelY = speed;
							state = 5;
						}
					}
				}
			}
			case 5 -> BaseCanvas.drawPanel(graphics, 0, panelY, width, height, false);
			case 6 -> {
				switch (mode) {
					case 0 -> state = 0;
					case 1 -> {
						BaseCanvas.drawPanel(graphics, 0, panelY, width, height, false);
						// Slide-out moves down by the same step and returns to idle once the
						// panel's y reaches the screen height.
						if ((panelY += speed / 10) >= GameCanvas2.screenHeight) {
							state = 0;
						}
					}
				}
			}
		}

	}

	public static final void begin() {
		if (fadeIn) {
			state = 3;
			if (mode == 1) {
				panelY = GameCanvas2.screenHeight;
			}

			switch (variant) {
				// Variant 0 shows all text at once, which requires chars to be non-null here;
				// variants 1 and 2 reveal from 0.
				case 0 -> count = chars.length;
				case 1 -> count = 0;
				case 2 -> count = 0;
			}
		} else {
			state = 0;
		}

	}
}
