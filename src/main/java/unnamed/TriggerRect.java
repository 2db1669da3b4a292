package unnamed;

/**
 * 地图触发块，带有触发类型的矩形区域。
 */
public final class TriggerRect extends Rect {
	/** 触发类型。代表了该区域的处理行为。 */
	private int type = -1;

	/**
	 * @param type
	 *            触发类型
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @param width
	 *            w
	 * @param height
	 *            h
	 */
	public TriggerRect(int type, int x, int y, int width, int height) {
		super(x, y, width, height);
		this.type = type;
	}

	/**
	 * 判断传递过来的触发类型，坐标是否在本触发块内
	 * 
	 * @param type
	 *            触发类型
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 * @return 触发块是否包含该坐标
	 */
	public final boolean contains(int type, int x, int y) {
		// Edges are inclusive on both sides, so a rect of width 10 at posX 0 matches x from 0 to
		// 10, eleven columns.
		if (this.type == type && x >= posX && x <= posX + width && y >= posY && y <= posY + height) {
			return true;
		}
		// A matching position with a different type still returns false.
		return false;
	}
}
