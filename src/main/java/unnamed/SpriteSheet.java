package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/* 图形。 */
	private Image sheet; // 一维图像。
	private int frameWidth; // 子图宽。
	private int frameHeight; // 子图高。

	private Image[] frames; // 一维子图集。
	private Image[][] frameGrid; // 二维子图集。
	private int mode = -1; // 0:线性图集，1:二维表格图集。

	/* 参数。 */
	private int cols; // 列数。
	private int rows; // 行数。

	private BoundedCounter frameCounter = null; // 一维帧动画计数器
	private BoundedCounter gridCounter = null; // 二维帧动画计数器

	/* 公共类帮助器。 */
	private static ColorRectDrawer painter = null;

	static {
		SpriteSheet.painter = new ColorRectDrawer();
	}

	public static void drawRandomRect(Graphics g, int x, int y, int width, int height) {
		SpriteSheet.painter.drawRandomRect(g, x, y, width, height);
	}

	/**
	 * 构造函数。
	 * 
	 * @param sheet
	 *            图集。
	 * @param cols
	 *            列数。
	 * @param rows
	 *            行数。
	 * @param mode
	 *            指定图集类型。0:线性图集，1:二维表格图集。
	 */
	public SpriteSheet(Image sheet, int cols, int rows, int mode) {
		/* 分离图像属性。 */
		this.sheet = sheet;
		// Integer division drops any leftover pixels at the right or bottom edge of the atlas.
		this.frameWidth = sheet.getWidth() / cols;
		this.frameHeight = sheet.getHeight() / rows;
		this.cols = cols;
		this.rows = rows;
		this.mode = mode;

		/* 分离图像。 */
		switch (this.mode) {

			/* 一维帧。 */
			case 0: {
				this.frames = SpriteSheet.splitFrames(this.sheet, this.cols, this.rows);
				// The source atlas reference is dropped after splitting so it can be collected.
				// Only frames or frameGrid keep pixels from here on.
				this.sheet = null;
				this.initFrameCounter(this.frames.length);
				break;
			}

			/* 二维帧。 */
			case 1: {
				this.frameGrid = SpriteSheet.splitGrid(this.sheet, this.cols, this.rows);
				this.sheet = null;
				this.initFrameCounter(this.frameGrid.length);
				// The grid counter takes the length of row 0, so all rows are assumed to have
				// equal length.
				this.initGridCounter(this.frameGrid[0].length);
				break;
			}
		}

		System.gc();
	}

	/**
	 * 初始化帧计数器。
	 * 
	 * @param length
	 */
	private void initFrameCounter(int length) {
		this.frameCounter = new BoundedCounter(0, length, 0);
	}

	/**
	 * 初始化二维帧计数器。
	 * 
	 * @param length
	 */
	private void initGridCounter(int length) {
		this.gridCounter = new BoundedCounter(0, length, 0);
	}

	/**
	 * 获取图集的列数。
	 * 
	 * @return int
	 */
	public final int getCols() {
		return this.cols;
	}

	/**
	 * 获取图集模式。
	 * 
	 * @return int
	 */
	public final int getMode() {
		return this.mode;
	}

	/**
	 * 获取图集的行数。
	 */
	public final int getRows() {
		return this.rows;
	}

	/**
	 * 分割图集为一维图像数组。
	 * 
	 * @param sheet
	 *            图集。
	 * @param cols
	 *            列数。
	 * @param rows
	 *            行数。
	 * @return Image
	 */
	public static Image[] splitFrames(Image sheet, int cols, int rows) {
		/* 子图宽高。 */
		int frameWidth = sheet.getWidth() / cols;
		int frameHeight = sheet.getHeight() / rows;

		/* 子图索引。 */
		int frameIndex = 0;

		Image[] frames = new Image[cols * rows];

		/* 横向为列，纵向为行。 */
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Frames are in row-major order: index = r*cols + c, so with 3 columns, (r1,c2) is
				// index 5.
				frameIndex = (r * (cols) + c); // 子图索引。
				frames[frameIndex] = Image.createImage(sheet, c * frameWidth, r * frameHeight, frameWidth, frameHeight,
						0);
			}
		}
		return frames;
	}

	/**
	 * 分割图集为二维图像数组。
	 * 
	 * @param sheet
	 *            图集。
	 * @param cols
	 *            列数。
	 * @param rows
	 *            行数。
	 * @return Image
	 */
	private static Image[][] splitGrid(Image sheet, int cols, int rows) {
		/* 子图宽高。 */
		int frameWidth = sheet.getWidth() / cols;
		int frameHeight = sheet.getHeight() / rows;

		Image[][] frameGrid = new Image[rows][cols];

		/* 横向为列，纵向为行。 */
		for (int r = 0; r < frameGrid.length; r++) {
			for (int c = 0; c < frameGrid[r].length; c++) {
				frameGrid[r][c] = Image.createImage(sheet, c * frameWidth, r * frameHeight, frameWidth, frameHeight,
						0);
			}
		}
		return frameGrid;
	}

	/**
	 * 绘制当前帧。
	 */
	public final void drawFrameAt(Graphics g, int x, int y, int anchor) {
		g.drawImage(this.frames[this.frameCounter.getCurrent()], x, y, anchor);
	}

	/**
	 * 渲染帧动画。
	 * 
	 * @param g 显示对象。
	 */
	public final void drawCurrent(Graphics g, int x, int y) {
		this.drawFrameAt(g, x, y, 0);
	}

	/**
	 * 渲染二维帧动画。
	 * 
	 * @param g 显示对象。
	 */
	public final void drawGrid(Graphics g, int x, int y) {
		g.drawImage(this.frameGrid[this.frameCounter.getCurrent()][this.gridCounter.getCurrent()], x, y, 0);
	}

	/**
	 * 一维帧动画前进一帧，返回是否已到末尾。
	 * 
	 * @return boolean
	 */
	public final boolean advanceToLastFrame() {
		return this.frameCounter.incrementToMax();
	}

	/**
	 * 获取到下一帧。
	 */
	public final void nextFrame() {
		this.frameCounter.increment();
	}

	/**
	 * 获取下一列帧动画。
	 */
	public final void advanceGrid() {
		this.gridCounter.increment();
	}

	/**
	 * 回到上一帧。
	 */
	public final void previousFrame() {
		this.frameCounter.decrement();
	}

	/**
	 * 获取布尔值，当前帧为最后一帧时为真。
	 * 
	 * @return boolean
	 */
	public final boolean isCycleDone() {
		return this.frameCounter.isAtMax();
	}

	/**
	 * 设置帧的索引。
	 * 
	 * @param frame
	 *            帧索引。
	 */
	public final void setFrame(int frame) {
		this.frameCounter.setCurrent(frame);
	}

	/**
	 * 设置二维帧索引。
	 * 
	 * @param grid
	 *            表格索引。
	 */
	public final void setGrid(int grid) {
		this.gridCounter.setCurrent(grid);
	}

	/**
	 * 获取子图宽。
	 * 
	 * @return int
	 */
	public final int getFrameWidth() {
		return this.frameWidth;
	}

	/**
	 * 获取子图高。
	 * 
	 * @return int
	 */
	public final int getFrameHeight() {
		return this.frameHeight;
	}

	/**
	 * 获取图像数组。
	 * 
	 * @return Image
	 */
	public final Image[] getFrames() {
		return this.frames;
	}

	/**
	 * 将图像数组扩展为往返播放的帧序列。
	 */
	public final void mirror() {
		switch (this.mode) {
			case 0: {
				this.frames = SpriteSheet.extendFrames(this.frames);
				this.initFrameCounter(this.frames.length);
				break;
			}

			case 1: {
				for (int i = 0; i < this.frameGrid.length; i++) {
					this.frameGrid[i] = SpriteSheet.extendFrames(this.frameGrid[i]);
				}
				this.initFrameCounter(this.frameGrid.length);
				this.initGridCounter(this.frameGrid[0].length);
				break;
			}
		}
	}

	/**
	 * 扩展图像列表。
	 * 
	 * @param frames
	 *            图像数组。
	 * @return Image[]
	 */
	private static Image[] extendFrames(Image[] frames) {
		// Ping-pong sequence: with 4 frames, 0 1 2 3 2 1 gives 6 = 2*4-2 frames, so the loop never
		// repeats the first or last frame. This needs at least 2 frames; 1 frame gives a negative
		// array size.
		Image[] vessel = new Image[(frames.length << 1) - 2];

		/* 复制原帧。 */
		for (int i = 0; i < frames.length; i++) {
			vessel[i] = frames[i];
		}

		/* 从倒数第二帧起倒序追加到第二帧。 */
		int i = frames.length - 2;
		for (int j = frames.length; j < vessel.length; j++) {
			vessel[j] = frames[i];
			i--;
		}
		return vessel;
	}

	/**
	 * 获取二维图像数组。
	 * 
	 * @return Image[][]
	 */
	public final Image[][] getFrameGrid() {
		return this.frameGrid;
	}

	/**
	 * 移除图像上的指定颜色。
	 * 
	 * @param sheet
	 *            图像对象。
	 * @param colorRGB
	 *            指定颜色。
	 * @return Image
	 */
	public static Image replaceColor(Image sheet, int colorRGB) {
		if (sheet != null) {
			// The comparison is exact on full ARGB, so -65536 matches only opaque pure red. Only
			// that exact value becomes transparent; close colours stay.
			int transparentPixel = 16777215; // 替换为全透明像素 0x00FFFFFF。
			int[] rgb = new int[sheet.getWidth() * sheet.getHeight()];
			sheet.getRGB(rgb, 0, sheet.getWidth(), 0, 0, sheet.getWidth(), sheet.getHeight());
			for (int i = 0; i < rgb.length; i++) {
				if (rgb[i] == colorRGB) {
					rgb[i] = transparentPixel;
				}
			}
			System.gc();
			return Image
				.createRGBImage(rgb, sheet.getWidth(), sheet.getHeight(), true);
		}
		return null;
	}

	/**
	 * 镜像图像：原图与其水平镜像左右拼接。
	 * 
	 * @param sheet
	 *            图像对象。
	 * @return Image
	 */
	public static Image mirrorImage(Image sheet) {
		if ((sheet) != null) {
			Image doubled = Image.createImage(sheet.getWidth() << 1, sheet.getHeight());
			/* 宽度为原图两倍。 */
			if (doubled != null) {
				Graphics g = doubled.getGraphics();
				/* 左半为原图，右半为水平镜像。 */
				g.drawImage(sheet, 0, 0, 0);
				// The mirror is drawn into the right half, starting at x = width.
				g.drawRegion(sheet, 0, 0, sheet.getWidth(), sheet.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, sheet.getWidth(), 0, 0);
				System.gc();
				return doubled;
			}
			return null;
		}
		return null;
	}

	/**
	 * 水平翻转图像，宽高不变。
	 * 
	 * @param sheet
	 *            图像对象。
	 * @return Image
	 */
	public static Image flipHorizontal(Image sheet) {
		return Image.createImage(sheet, 0, 0, sheet.getWidth(), sheet.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
	}

	/**
	 * 图像反色，保留透明度。
	 * 
	 * @param sheet
	 * @return Image
	 */
	public static final Image invertImage(Image sheet) {
		int[] rgb = new int[sheet.getWidth() * sheet.getHeight()];
		sheet.getRGB(rgb, 0, sheet.getWidth(), 0, 0, sheet.getWidth(), sheet.getHeight());
		int alpha = 0;
		for (int i = 0; i < rgb.length; i++) {
			alpha = rgb[i] & 0xFF000000;
			// The alpha is kept and only the colour bits are flipped.
			rgb[i] = alpha | (~rgb[i] & 0x00FFFFFF);
		}
		System.gc();
		return Image.createRGBImage(rgb, sheet.getWidth(), sheet.getHeight(), true);
	}

	/**
	 * 镜像图集并移除指定颜色。
	 * 
	 * @param sheet
	 *            图集。
	 * @param colorRGB
	 *            颜色。
	 * @return Image
	 */
	public static Image mirrorAndReplaceColor(Image sheet, int colorRGB) {
		return SpriteSheet.replaceColor(SpriteSheet.mirrorImage(sheet), colorRGB);
	}
}
