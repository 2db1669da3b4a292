/*
 * Outlines a rectangle in a colour whose red, green and blue channels are each picked at random
 * from 0 to 255.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ColorRectDrawer {
	private Random random = null;

	public ColorRectDrawer() {
		this.random = new Random();
	}

	public final void drawRandomRect(Graphics g, int x, int y, int width, int height) {
		g.setColor(this.nextRandomChannel(256), this.nextRandomChannel(256), this.nextRandomChannel(256));
		g.drawRect(x, y, width, height);
	}

	private int nextRandomChannel(int range) {
		// The unsigned shift clears the sign bit, so the remainder always lands in 0..255.
		return (this.random.nextInt() >>> 1) % 256;
	}
}
