package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row of selectable cells cut from a two-column sheet, where column 1 is the highlighted look of
 * the cursor cell and column 0 is normal.
 */
public final class FrameStrip extends NumericScreen {
	private SpriteSheet frames = null;
	private BoundedCounter cursor = null;
	private boolean vertical = false;
	private Image background = null;

	public FrameStrip(Image sheet, int columns, int frameCount, int maxIndex, Image background) {
		frames = new SpriteSheet(sheet, 2, frameCount, 1);
		cursor = new BoundedCounter(0, maxIndex, 0);
		// A maxIndex of 2 forces a horizontal layout, and a maxIndex equal to frameCount gives a
		// vertical one; any other value keeps the default horizontal layout.
		if(2 == maxIndex)
			this.vertical = false;
		else if(frameCount == maxIndex)
			this.vertical = true;
		this.background = background;
	}
	
	public final boolean isActive() {
		return active;
	}
	
	public final boolean accept(Object msg) {
		return false;
	}
	
	public final void setActive(boolean yes) {
		// Every activation change moves the cursor back to its minimum, so a reopened strip always
		// starts at the first cell.
		cursor.setCurrent(cursor.getMin());
		active = yes;
	}
	
	public final int getWidth() {
		return background != null ? background.getWidth() : 0;
	}
	
	public final int getHeight() {
		return background != null ? background.getHeight() : 0;
	}
	
	public final boolean onDown() {
		if(active) {
			cursor.increment();
		}
		return true;
	}
	
	public final boolean update() {
		return true;
	}
	
	public final boolean onLeft() {
		if(active) {
			cursor.decrement();
		}
		return true;
	}
	
	public final boolean onRight() {
		if(active) {
			cursor.increment();
		}
		return true;
	}
	
	/**
	 * onUp moves the cursor backwards, the same as onLeft, while onDown and onRight move
	 * it forwards.
	 */
	public final boolean onUp() {
		if(active) {
			cursor.decrement();
		}
		return true;
	}
	
	public final void tick(long tid) {
	}
	
	public final void paint(Graphics g) {
	}
	
	public final void paint(Graphics g, int x, int y ) {
		if( !active ) return;
		int ix = 0, iy = 0, sx = 0, sy = 0;  // sx  keret bal oldalához viszonyított koordinátája
		if( background != null ) {
			g.drawImage(background, x, y, 0);
			// This centers the strip inside the background, e.g. a 100-wide background with 2
			// columns of 20 gives sx = (100 - 20*1) / 2 = 40 when vertical. A horizontal strip is
			// one cell per row of the sheet wide and one cell high.
			sx = ( background.getWidth() - ( vertical ? frames.getFrameWidth() * ( frames.getCols() / 2 )
					                                                             : frames.getFrameWidth() * frames.getRows() ) ) / 2;
			sy = ( background.getHeight() - ( vertical ?  frames.getFrameHeight() * frames.getRows()
							                            	                 :frames.getFrameHeight() * (frames.getCols() / 2) ) ) / 2;
		}
		// sx,sy 设置窗口和框之间的距离 , ix , iy设置每个框之间的距离。
		for( int i = 0; i < frames.getRows() ; i++ ) {
			// The highlight uses row index i, so the cursor range must line up with getRows for
			// exactly one cell to be lit.
			if(i == cursor.getCurrent()) {
				frames.setGrid(1);
			}
			else {
				frames.setGrid(0);
			}
			frames.drawGrid(g, x + sx + ix, y + sy + iy);
			frames.nextFrame();
			if( vertical )
				iy += frames.getFrameHeight();
			else
				ix += frames.getFrameWidth();
		}
	}
	
	public final boolean remove(int id) {
		return false;
	}

	public final int getSelected() {
		return cursor.getCurrent();
	}
	
	public final boolean accept(Object msg, int aid) {
		return false;
	}
	
	public final boolean toggleActive() {
		if(active) {
			active = false;
		}else {
			active = true;
		}
		cursor.setCurrent(cursor.getMin());
		return active;
	}
}
