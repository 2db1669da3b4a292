package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 上升后消失的弹出文字。
 */
public final class PopupText {
	/** 文本 content */
	private String text = null;
	/** 偏移量 */
	private int offset = 0;
	/** 文本颜色 */
	private int color = 0;
	/** 字体 */
	private Font font = null;
	/** 是否显示 */
	private boolean visible = false;

	/**
	 * @return 是否显示文本
	 */
	public final boolean isVisible() {
		return this.visible;
	}

	/**
	 * @param visible
	 *            true/false
	 */
	public final void setVisible(boolean visible) {
		this.visible = visible;
		if (this.visible) {
			// Showing the text restarts its rise from the base position; hiding it leaves the
			// offset as it is.
			this.offset = 0;
		}
	}

	/**
	 * 设置文本样式
	 * 
	 * @param text
	 *            Text
	 * @param color
	 *            文本颜色
	 * @param font
	 *            字体
	 */
	public final void setStyle(String text, int color, Font font) {
		this.text = text;
		this.color = color;
		this.font = font;
	}

	/**
	 * @param text
	 *            Text
	 */
	public final void setText(String text) {
		this.text = text;
	}

	/**
	 * 画内容
	 * @param g
	 *            图形上下文
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @param yStep
	 *            每次偏移增量
	 * @param yLimit
	 *            最大偏移量
	 * @return 是否完成描写
	 */
	public final boolean drawRising(Graphics g, int x, int y, int yStep, int yLimit) {
		// With null text nothing is drawn and false is returned, so the text never finishes by
		// itself.
		if (this.visible && this.text != null) {
			g.setColor(this.color);
			g.setFont(this.font);
			TextPanel.drawOutlinedString(g, this.text, x, y - this.offset, this.color, 0, 0);
			// The text rises by yStep each draw; reaching yLimit hides it and reports done once.
			if (this.offset <= yLimit) {
				// With yStep 2 and yLimit 10 the text is drawn at offsets 0, 2, 4, 6 and 8, and
				// the fifth call returns true.
				this.offset += yStep;
				if (this.offset >= yLimit) {
					this.offset = 0;
					this.visible = false;
					return true;
				}
			}
		}
		return false;
	}
}
