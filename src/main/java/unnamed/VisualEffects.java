/*
 * Procedural drawing helpers on lcdui Graphics: mirrored, jittered line fans (drawRibbon and
 * drawBurst), wavy vertical streaks, and scanline-filled triangles. The fans first fill the shared
 * palette with a colour ramp through buildPalette and lerpColor, then take one palette entry per
 * band. frame and seed feed the jitter and wave terms, so changing them between frames animates
 * the shapes. Positions carry 8 fractional bits and are shifted right by 8 when drawn. palette and
 * vertices are static scratch space shared by every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class VisualEffects extends Hud {
	public static final int[] palette = new int[8];
	public static int frame = 0;
	public static int seed = 0;
	private static int[][] vertices = new int[3][2];

	// Interpolates each RGB channel from 'from' towards 'to' by step/steps.
	public static final int lerpColor(int from, int to, int step, int steps) {
		// A steps value of 0 would divide by zero, so 'from' is returned unchanged.
		if (from == to || steps < 1) {
			return from;
		} else {
			int red = ((from >> 16) & 255);
			// Each channel's delta is divided by steps before the multiply, so truncation happens
			// first. For red 0 to 255 with steps 2, step 1 gives 127 and step 2 gives 254.
			red += (((to >> 16) & 255) - red) / steps * step;
			red <<= 16;
			int green = ((from >> 8) & 255);
			green += (((to >> 8) & 255) - green) / steps * step;
			green <<= 8;
			int blue = from & 255;
			blue += ((to & 255) - blue) / steps * step;
			return red + green + blue;
		}
	}

	public static void drawRibbon(Graphics graphics, int centerX, int centerY, int widthX, int widthY, int points, int height, int startColor, int endColor) {
		if (points <= 0) {
			return;
		}

		// At most 3 bands are drawn per spine step, so the palette ramp gets bands entries,
		// indices 0 to bands-1. With one band, buildPalette passes steps 0 and gets startColor
		// unchanged.
		int bands = points <= 3 ? points : 3;
		int xPos = centerX << 8;
		buildPalette(startColor, endColor, bands - 1);
		// The divisor is at least 1, so this never divides by zero. With points 1, points>>1 is 0,
		// so the loop below never runs and nothing is drawn.
		int shrink = height / ((points >> 1) + 1);
		int axis = ImageCache.atan2(widthY, widthX) + 90;
		int cos = ImageCache.cos(axis);
		int sin = ImageCache.sin(axis);
		int yPos = centerY << 8;
		if (points <= 3) {
			height >>= 1;
		}

		// Each spine step shortens height by shrink and moves the pair of mirrored strokes further
		// out along the sin/cos axis, scaled by index.
		for (int index = 0; index < (points >> 1); height -= shrink) {
			int x = 0;
			int offsetY = index * sin;
			int outer = height;
			int inner = 3 * index * index / points;
			int side = index * cos;
			while (x < bands) {
				// Each band cuts a quarter of outer plus a frame-dependent jitter; the modulus
				// (outer>>3)+1 is never 0. The band loop stops early once inner meets outer.
				outer -= (outer >> 2) + (outer + index + x + frame + seed) % ((outer >> 3) + 1);
				inner++;
				if (inner >= outer) {
					break;
				}

				graphics.setColor(palette[x++]);
				// Two strokes mirrored about the centre: one offset by +side and -offsetY, the
				// other by -side and +offsetY. Both offsets then decay by an eighth per band.
				graphics.drawLine((xPos + side - outer * sin) >> 8, (yPos - offsetY - outer * cos) >> 8, (xPos + side - inner * sin) >> 8, (yPos - offsetY - inner * cos) >> 8);
				graphics.drawLine((xPos - side - outer * sin) >> 8, (yPos + offsetY - outer * cos) >> 8, (xPos - side - inner * sin) >> 8, (yPos + offsetY - inner * cos) >> 8);
				side -= side >> 3;
				offsetY -= offsetY >> 3;
			}

			index++;
		}

	}

	public static void drawBurst(Graphics graphics, int centerX, int centerY, int widthX, int widthY, int points, int startColor, int endColor) {
		if (points <= 0) {
			return;
		}

		int bands = points > 3 ? 3 : points;
		int yPos = centerY << 8;
		buildPalette(startColor, endColor, bands - 1);
		// Unlike drawRibbon, the length comes from the approximate length of the (widthX, widthY)
		// vector, doubled, rather than from a height argument.
		int height = ImageCache.approxDistance(widthX, widthY) << 1;
		int xPos = centerX << 8;
		int shrink = height / ((points >> 1) + 1);
		int axis = ImageCache.atan2(widthY, widthX) + 90;
		int cos = ImageCache.cos(axis);
		int sin = ImageCache.sin(axis);
		if (points <= 3) {
			height >>= 1;
		}

		for (int index = 0; index < (points >> 1); height -= shrink) {
			int outer = height;
			int x = 0;
			int inner = 3 * index * index / points;
			int offsetY = index * sin;
			int side = index * cos;
			while (x < bands) {
				outer -= (outer >> 2) + (outer + index + x + frame + seed) % ((outer >> 3) + 1);
				++inner;
				if (inner >= outer) {
					break;
				}

				graphics.setColor(palette[x++]);
				graphics.drawLine((xPos + side - outer * sin) >> 8, (yPos - offsetY - outer * cos) >> 8, (xPos + side - inner * sin) >> 8, (yPos - offsetY - inner * cos) >> 8);
				graphics.drawLine((xPos - side - outer * sin) >> 8, (yPos + offsetY - outer * cos) >> 8, (xPos - side - inner * sin) >> 8, (yPos + offsetY - inner * cos) >> 8);
				side -= side >> 3;
				offsetY -= offsetY >> 3;
			}

			index++;
		}

	}

	public static void drawStreaks(Graphics graphics, int baseX, int baseY, int amount, int spread, int length, int color) {
		int top = baseY - length;
		int prev = 1;
		int index = 0;
		graphics.setColor(color);
		// spread is a divisor here and below, so it must be nonzero; a length of 0 or less draws
		// nothing.
		int scale = length * amount / spread;

		while (index < length) {
			// drift follows index squared over length, so the streak tops curve down away from
			// baseX. depth shrinks as amount approaches spread.
			int drift = index * index / length;
			int wave = scale * ImageCache.sin(frame * prev + index * 20 + frame * 30) >> 8;
			int depth = 2 * (length - drift) * (spread - amount) / spread;
			if (index % 3 == 1) {
				wave >>= 2;
			}

			graphics.drawLine(baseX - index, top + drift - wave, baseX - index, top + drift - wave + depth);
			// prev, derived from this wave, feeds the sin argument of the next iteration, so
			// neighbouring streaks are chained. Every third streak on each side has its offset cut
			// to a quarter.
			prev = -scale * ImageCache.cos(wave * frame + index * 30 + frame * 20) >> 8;
			if (index % 3 == 2) {
				prev >>= 2;
			}

			graphics.drawLine(baseX + index, top + drift - prev, baseX + index, top + drift - prev + depth);
			++index;
		}

	}

	public static final void buildPalette(int start, int finish, int index) {
		// Clamped to 7 because palette has 8 entries. Entries 0 to index are filled, with entry i
		// = lerpColor(start, finish, i, index).
		if (index >= 8) {
			index = 7;
		}

		for (int i = 0; i <= index; ++i) {
			palette[i] = lerpColor(start, finish, i, index);
		}

	}

	// Orders the vertices by y, then fills the triangle with horizontal scanlines in 8.8 fixed point.
	public static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		int top = -1;
		int mid = -1;
		int bottom = -1;
		vertices[0][0] = x1;
		vertices[0][1] = y1;
		vertices[1][0] = x2;
		vertices[1][1] = y2;
		vertices[2][0] = x3;
		vertices[2][1] = y3;

		// Ties go to the first match: the first vertex with the smallest y becomes top, the first
		// with the largest y becomes bottom, and the remaining one is mid. With all y equal,
		// vertices 0, 1 and 2 become top, bottom and mid.
		for (int edge = 0; edge < 3; ++edge) {
			int next = (edge + 1) % 3;
			int prev = (edge + 2) % 3;
			if (vertices[edge][1] <= vertices[next][1] && vertices[edge][1] <= vertices[prev][1] && top == -1) {
				top = edge;
			} else if (vertices[edge][1] >= vertices[next][1] && vertices[edge][1] >= vertices[prev][1] && bottom == -1) {
				bottom = edge;
			} else {
				mid = edge;
			}
		}

		int dyTop = vertices[top][1] - vertices[mid][1];
		// Slopes are x steps per row in 8.8 fixed point, with 0 for a flat edge. Adding 128 puts
		// the start at the pixel centre so the shift rounds.
		int slopeTop = dyTop != 0 ? (vertices[top][0] - vertices[mid][0] << 8) / dyTop : 0;
		int dyLong = vertices[top][1] - vertices[bottom][1];
		int slopeLong = dyLong != 0 ? (vertices[top][0] - vertices[bottom][0] << 8) / dyLong : 0;
		int dyBottom = vertices[mid][1] - vertices[bottom][1];
		int slopeBottom = dyBottom != 0 ? (vertices[mid][0] - vertices[bottom][0] << 8) / dyBottom : 0;
		int leftX = (vertices[top][0] << 8) + 128;
		// With a flat top (slopeTop 0), the right end starts at mid's x instead of sharing top's
		// x.
		int rightX = slopeTop == 0 ? (vertices[mid][0] << 8) + 128 : leftX;

		for (int y = vertices[top][1]; y <= vertices[bottom][1]; ++y) {
			graphics.drawLine(leftX >> 8, y, rightX >> 8, y);
			leftX += slopeLong;
			// The left end follows the long top-to-bottom edge. The right end follows top-to-mid,
			// then switches to mid-to-bottom from mid's row on.
			rightX += y >= vertices[mid][1] ? slopeBottom : slopeTop;
		}

	}
}
