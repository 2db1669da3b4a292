/*
 * Keeps a three-layer tile map scrolling by caching a buffer image that is one tile larger than
 * the view on each scrolled axis. The buffer wraps, so map pixel p sits at buffer pixel p modulo
 * the buffer size. setMap must be called first: it sizes the buffer, computes the scroll limits
 * and draws the initial buffer. moveView then clamps the view to the map, and at each tile
 * boundary it redraws only the incoming column or row over the slot of the outgoing one. paint
 * stitches up to four pieces of the wrapped buffer onto the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 滚动类
 */

public class MapScroller {
    // 缓冲图像的宽度和高度
    private int bufferWidth;
    private int bufferHeight;

    // 缓冲区分块的列数和行数
    private int bufferTileCols;
    private int bufferTileRows;

    // 显示区域尺寸
    private int viewWidth;
    private int viewHeight;

    // 当前X偏移量
    private int offsetX;
    // 当前Y偏移量
    private int offsetY;

    // 当前x坐标
    public int x;
    // 当前y坐标
    public int y;

    // 缓冲区图像
    private Image bufferImage;

    // 缓冲区绘图上下文
    private Graphics bufferGraphics;

    // 缓冲边距
    private int bufferMargin;

    // 每行显示的瓦片数量
    private int tilesPerRow;

    // 是否移动被锁,左右上下
    private boolean overLeft, overRight, overTop, overBottom;

    // 地图图像
    private Image tileset = null;

    // 地图游戏地面层数据
    protected short[][] groundLayer = null;
    // 地图游戏中层数据
    protected short[][] middleLayer = null;
    // 地图游戏上层数据
    protected short[][] topLayer = null;
    // 层数
    private short layerCount = 3;

    // 一个方块的边长,应为表示正方形
    protected int tileSize;

    // 地形块一共x列y行
    private int mapColumns;
    private int mapRows;

    // 最远可左移像素数(正数)
    private int maxScrollX;
    // 最远可上移像素数(正数)
    private int maxScrollY;

    /**
     * 滚动地图的构造函数
     * 
     * @param w          显示区域的宽度
     * @param h          显示区域的高度
     * @param tileSize   地图上每个方块的边长
     */
    public MapScroller(int w, int h, int tileSize) {
        this(w, h, tileSize, 1); // 默认的层数。
    }

    /**
     * 滚动地图的构造函数
     * 
     * @param width  显示区域的宽度
     * @param height 显示区域的高度
     * @param tileSize   地图上每个方块的边长
     * @param layers 层数
     */
    private MapScroller(int width, int height, int tileSize, int layers) {
        viewWidth = width;
        viewHeight = height;
        // Fixed at three whatever layers says, so drawing reads groundLayer, middleLayer and
        // topLayer for every tile, and all three arrays must cover the ground layer's size.
        layerCount = 3;
        this.tileSize = tileSize;
        // The margin is one tile, so the buffer is one tile wider and taller than the view, and
        // moveView refills once the view has moved more than a tile past offsetX or offsetY.
        bufferMargin = tileSize;
    }

    /**
     * 设置偏移量
     */
    private void resetOffset() {
        offsetX = 0;
        offsetY = 0;
        x = 0;
        y = 0;
    }

    /**
     * 设置游戏底层数据，包括地形块
     * 
     * @param tileset 地图面板瓦片
     * @param groundLayer 地图地面层数据
     * @param middleLayer 地图中层数据
     * @param topLayer 地图上层数据
     */
    public final void setMap(Image tileset, short[][] groundLayer, short[][] middleLayer, short[][] topLayer) {
        
        // Clearing the offsets first means the new buffer is drawn from the map's top-left corner.
        resetOffset();
        
        this.tileset = tileset;

        /**
         * 将地图初始数据赋予地图
         */
        try {
            this.groundLayer = groundLayer;
            this.middleLayer = middleLayer;
            this.topLayer = topLayer;
        } catch (Exception e) {
            System.out.println("地图数据传入错误-------themapArraydateisExceptione");
        }

        // Map size comes from the ground layer alone, with row 0's length taken as every row's
        // width.
        mapRows = this.groundLayer.length;//地图行数
        mapColumns = this.groundLayer[0].length;//地图列数 

        // 取buffer边界。
        if (viewWidth < mapColumns * tileSize)
            bufferWidth = viewWidth + bufferMargin;
        else
            bufferWidth = mapColumns * tileSize;

        // A map no larger than the view gets a buffer exactly its size, so it never needs
        // refilling; view 176 with 30 columns of 16 gives 480 > 176, so bufferWidth is 192.
        if (viewHeight < mapRows * tileSize)
            bufferHeight = viewHeight + bufferMargin;
        else
            bufferHeight = mapRows * tileSize;

        // Whole tiles held by the buffer; a bufferWidth of 192 with tileSize 16 gives 12 columns.
        bufferTileCols = bufferWidth / tileSize;  
        bufferTileRows = bufferHeight / tileSize; 

        // 创建buffer
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();

        /**
         * 最大能移动到的地图的地方 (a map smaller than the view does not scroll)
         */
        maxScrollX = Math.max(mapColumns * tileSize - viewWidth, 0);
        // Largest legal x and y for the view's top-left corner; a 480-pixel-wide map in a 176 view
        // allows x up to 304.
        maxScrollY = Math.max(mapRows * tileSize - viewHeight, 0);

        // Tile indices run row by row through the tileset, so its width in tiles turns an index
        // into a source cell in getLayerTileX and getLayerTileY.
        tilesPerRow = tileset.getWidth() / tileSize; // 每一行需要多少个瓦片组成,用像素比较尺寸

        try {
            // Drawing errors are only logged, which can leave the buffer partly drawn.
            renderBuffer();
        } catch (Exception e) {
            System.out.println("initBuffer 错误" + e);
        }
    }

    /**
     * 重置地图后移动，参数是移动的方块数。
     * 
     * @param row  向下移动的行数
     * @param col  向右移动的列数
     */
    public final void resetAndScroll(int row, int col) {
        try {
        	// Redrawing the full buffer at the origin before stepping means the stepped refills
        	// start from a buffer that matches offsets of zero.
        	resetOffset();
            renderBuffer();
            
          // A zero move at the origin changes no position and only clears the four edge flags.
          moveView(0, 0);
          for(int i=0;i<row;i++) {
        	  // Moves 16 pixels per call because moveView refills at most one row and one column
        	  // per call; row 3 gives three steps down, reaching y 48 unless clamped.
        	  moveView(0, 16);
          }
          for(int i=0;i<col;i++) {
        	  moveView(16, 0);
          }
        } catch (Exception e) {
            System.out.println("移动错误-------Mapmoveisexception");
        }
    }
    
    /**
     * 让地图移动
     * 
     * @param rows  向下移动的行数
     * @param cols  向右移动的列数
     */
    protected final void scroll(int rows, int cols) {
        
    	try {
    		// Unlike resetAndScroll, this keeps the current position and buffer and moves relative
    		// to where the view already is.
    		int scrollOffset = 16;
    		moveView(0, 0);
    		for(int i=0;i<rows;i++) {
    			moveView(0, scrollOffset);
    		}
    		for(int i=0;i<cols;i++) {
    			moveView(scrollOffset, 0);
    		}
        } catch (Exception e) {
            System.out.println("移动错误-------Mapmoveisexception");
        }
    }


    /**
     * 创建转换用缓存
     */
    private void renderBuffer() {
        int ax = 0;
        int ay = 0;
        int ox = 0;
        int oy = 0;

        for (int row = 0; row < bufferTileRows; row++) {
            for (int col = 0; col < bufferTileCols; col++) {
                for (int layer = 0; layer < layerCount; layer++) {

                    // Layers are drawn into the same cell in the order ground, middle, top, so
                    // later layers are painted over earlier ones.
                    ax = getLayerTileX(layer, row, col);
                    ay = getLayerTileY(layer, row, col);

                    ox = col * tileSize;
                    oy = row * tileSize;

                    bufferGraphics.setClip(ox, oy, tileSize, tileSize);
                    // Clipping to the cell and shifting the whole tileset by the source cell's
                    // position copies just one tile; a source at (48, 32) drawn into cell (16, 0)
                    // places the tileset at (-32, -32).
                    bufferGraphics.drawImage(tileset, ox - ax, oy - ay, 0);
                }
            }
        }
    }

    /**
     * Moves the view by dx and dy pixels and keeps the buffer in step; a move should not exceed
     * one tile per axis, since each call refills at most one column and one row.
     */
    public final void moveView(int dx, int dy) {
        int ax = dx+this.x;
        int ay = dy+this.y;
    	try {

            // 锁定左
            if (ax < 0) {
                // Each range check returns at once, so the move is dropped and any flags checked
                // later keep their previous values.
                overLeft = true;
                return;
            } else
                overLeft = false;

            // 锁定上
            if (ay < 0) {
                overTop = true;
                return;
            } else
                overTop = false;

            // 锁定右无边界
            if (ax > maxScrollX) {
                // Past the right or bottom limit, the position snaps to that limit on that axis
                // only; the other axis and the buffer are left unchanged for this call.
                this.x = maxScrollX;
                overRight = true;
                return;
            } else
                overRight = false;

            // 锁定下
            if (ay > maxScrollY) {
                this.y = maxScrollY;
                overBottom = true;
                return;
            } else
                overBottom = false;

            // 至此 ax,ay 已成了正向
            this.y = ay;
            this.x = ax;
           
            
            // Refill example with tileSize 16, bufferWidth 192, offsetX 0 and x 32: filledCols is
            // 12, drawn over old column 0 at buffer x 0, and then offsetX becomes 16.
            if (this.x > offsetX + bufferMargin) { 
                // This is the map column just past the buffer's right edge; if it lies beyond the
                // map, nothing is drawn and offsetX stays put.
                int filledCols = (offsetX + bufferWidth) / tileSize;
            	if (filledCols < mapColumns) {  
                    redrawColumn(filledCols, getTileRowOffset(), getRemainingRows(), getPixelOffsetX(), getPixelOffsetY());
                    // Advancing offsetX only after drawing keeps getPixelOffsetX pointing at the
                    // slot being replaced, the one held by the outgoing leftmost column.
                    offsetX += tileSize;
                }
            }

            if (this.x < offsetX) {
                // Going left, offsetX moves first, so the column drawn is the newly exposed
                // leftmost one, placed into the slot of the rightmost column it replaces.
                offsetX -= tileSize;
                redrawColumn(getTileColOffset(), getTileRowOffset(), getRemainingRows(), getPixelOffsetX(), getPixelOffsetY());
            }

            // Same refill for rows: map row (offsetY + bufferHeight) / tileSize is drawn over the
            // outgoing top row.
            if (this.y > offsetY + bufferMargin) {
                int filledRows = (offsetY + bufferHeight) / tileSize;
            	if (filledRows < mapRows) { 
                    redrawRow(getTileColOffset(), filledRows, getRemainingCols(), getPixelOffsetX(), getPixelOffsetY());
                    offsetY += tileSize;
                }
            }


            if (this.y < offsetY) {
                offsetY -= tileSize;
                redrawRow(getTileColOffset(), getTileRowOffset(), getRemainingCols(), getPixelOffsetX(), getPixelOffsetY());
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
        	System.out.println("---------------");
        	System.out.println("当前地图高度："+getRemainingRows());
        	System.out.println("当前地图宽度："+getRemainingCols());
        	System.out.println("x = "+ax);
        	System.out.println("mapLastx = "+maxScrollX);
        	System.out.println("y = "+ay);
        	System.out.println("mapLasty = "+maxScrollY);
        	System.out.println("carx = "+offsetX+" buffSize = "+bufferMargin);
        	System.out.println("---------------");
        }
    }

    private int getTileColOffset(){
        return offsetX / tileSize;
    }

    private int getTileRowOffset(){
        return offsetY / tileSize;
    }

    /**
     * Buffer pixel where the first column is stored, by the wrapping rule.
     */
    private int getPixelOffsetX(){
        return offsetX % bufferWidth;
    }

    private int getPixelOffsetY(){
        return offsetY % bufferHeight;
    }

    /**
     * Tiles from the wrapped start down to the buffer's bottom edge; bufferHeight 224 and offsetY
     * 48 give 11, so the other 3 of 14 rows wrap to the top.
     */
    private int getRemainingRows(){
        return (bufferHeight - (offsetY % bufferHeight)) / tileSize;
    }

    private int getRemainingCols(){
        return (bufferWidth - (offsetX % bufferWidth)) / tileSize;
    }

    /**
     * Draws map column col from row onward at buffer x ox; the first rows run down from oy to the
     * buffer's bottom edge, and the rest continue from buffer y 0.
     */
    private void redrawColumn(int col, int row, int rows, int ox, int oy){
        for (int r = 0; r < rows; r++) {
            for (int l = 0; l < layerCount; l++) {
                int ax = getLayerTileX(l, row + r, col);
                int ay = getLayerTileY(l, row + r, col);

                int ex = ox;
                int ey = oy + (r * tileSize);

                bufferGraphics.setClip(ex, ey, tileSize, tileSize);
                bufferGraphics.drawImage(tileset, ex - ax, ey - ay, 0);
            }
        }

        for (int r = rows; r < bufferTileRows; r++) {
            for (int l = 0; l < layerCount; l++) {
                int ay = getLayerTileY(l, row + r, col);
                int ax = getLayerTileX(l, row + r, col);

                int ex = ox;
                int ey = (r - rows) * tileSize;

                bufferGraphics.setClip(ex, ey, tileSize, tileSize);
                bufferGraphics.drawImage(tileset, ex - ax, ey - ay, 0);
            }
        }
    }

    /**
     * Row counterpart of redrawColumn: map row row from column col, drawn rightward from ox and
     * wrapped to x 0 after cols tiles.
     */
    private void redrawRow(int col, int row, int cols, int ox, int oy){
        for (int c = 0; c < cols; c++) {
            for (int l = 0; l < layerCount; l++) {
                int ax = getLayerTileX(l, row, col + c);
                int ay = getLayerTileY(l, row, col + c);

                int ex = ox + (c * tileSize);
                int ey = oy;

                bufferGraphics.setClip(ex, ey, tileSize, tileSize);
                bufferGraphics.drawImage(tileset, ex - ax, ey - ay, 0);
            }
        }

        for (int c = cols; c < bufferTileCols; c++) {
            for (int l = 0; l < layerCount; l++) {
                int ay = getLayerTileY(l, row, col + c);
                int ax = getLayerTileX(l, row, col + c);

                int ex = (c - cols) * tileSize;
                int ey = oy;

                bufferGraphics.setClip(ex, ey, tileSize, tileSize);
                bufferGraphics.drawImage(tileset, ex - ax, ey - ay, 0);
            }
        }
    }
    
    // 起始瓦片的横坐标
    private int getLayerTileX(int layer, int row, int col) {
        // Source x is the index modulo tiles per row, times the tile size; with 8 tiles per row
        // and size 16, index 19 gives column 3, x 48.
        switch (layer) {
        case 0:
            return (groundLayer[row][col] % tilesPerRow) * tileSize;
        case 1:
            return (middleLayer[row][col] % tilesPerRow) * tileSize;
        case 2:
            return (topLayer[row][col] % tilesPerRow) * tileSize;
        default:
            System.out.println("层错误---------the ceng is Excpeion");
        }

        return 0;
    }

    // 起始瓦片的竖坐标
    private int getLayerTileY(int layer, int row, int col) {
        // Source y is the index divided by tiles per row, times the tile size; index 19 gives row
        // 2, y 32.
        switch (layer) {
        case 0:
            return (groundLayer[row][col] / tilesPerRow) * tileSize;
        case 1:
            return (middleLayer[row][col] / tilesPerRow) * tileSize;
        case 2:
            return (topLayer[row][col] / tilesPerRow) * tileSize;
        default:
            System.out.println("层错误---------the ceng is Excpeion");
        }

        return 0;
    }

    /**
     * 输出buffer至屏幕
     * 
     * @param g   The grpahics object to paint with (e.g. call paint(g))
     * @param x 未使用
     * @param y 未使用
     */
    public final void paint(Graphics g, int x, int y) {
        // Buffer position of the view's top-left corner; tx and ty are how much buffer lies right
        // of and below it before wrapping.
        int ax = this.x % bufferWidth;
        int ay = this.y % bufferHeight;

        int tx = bufferWidth - ax;
        int ty = bufferHeight - ay;

        // The pieces are the part up to the buffer's edges, the wrapped left strip placed after
        // tx, the wrapped top strip placed after ty, and the wrapped corner; with bufferWidth 192,
        // view 176 and x 40, ax is 40, tx is 152, and 24 columns from buffer x 0 land at screen x
        // 152.
        drawRegion(g, bufferImage, ax, ay, tx, ty, 0, 0, 0, 0);
        drawRegion(g, bufferImage, 0, ay, viewWidth - tx, ty, 0, tx + 0, 0, 0);
        drawRegion(g, bufferImage, ax, 0, tx, viewHeight - ty, 0, 0, ty + 0, 0);
        drawRegion(g, bufferImage, 0, 0, viewWidth - tx, viewHeight - ty, 0, tx + 0, ty + 0, 0);
    }

    // 排除宽高为零的数据
    private void drawRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int trans, int x_dest, int y_dest, int anchor) {
        // With no wrap on an axis, the strip width viewWidth - tx is zero or negative; x 200 gives
        // ax 8, tx 184 and -8, so that piece is skipped.
        if (width <= 0 || height <= 0)
            return;

        // Limits a piece to the view, so the 184-wide first piece above is cut to 176.
        if (width > viewWidth)
            width = viewWidth;
        if (height > viewHeight)
            height = viewHeight;

        g.drawRegion(img, x_src, y_src, width, height, trans, x_dest, y_dest, anchor);
    }
    
    /**
     * 被跟踪显示的关键物体所在地图行的起点
     * @param pixelY 关键物件所在的纵向像素位置
     */
    public final int getStartRow(int pixelY){
   	  // Uses 16 rather than tileSize. For example, a view height of 208 gives 13 rows, half 6;
   	  // with 40 map rows, pixelY 320 is row 20 and starts at 14, while row 38 would overrun and
   	  // starts at 27.
   	  int tileRow = pixelY/16;
   	  int start = 0;
   	  int viewRows = viewHeight/16;
   	  // When no branch matches, such as on a map no taller than the view, start stays 0.
   	  if((tileRow-viewRows/2)<=0 && tileRow+viewRows/2<(groundLayer.length)){
   		start = 0;
   	  }else if(tileRow-viewRows/2>0 && (tileRow-viewRows/2+viewRows)<=groundLayer.length){
   		  start = tileRow-viewRows/2;
   	  }else if(tileRow-viewRows/2>0 && (tileRow-viewRows/2+viewRows)>groundLayer.length){
   		  start = groundLayer.length-viewRows;
   	  } 
   	  return start;
     }
    
    /**
     * 被跟踪显示的关键物体所在地图列的起点
     * @param pixelX 关键物件所在的横向像素位置
     */
     public final int getStartCol(int pixelX){
   	  // Columns use the same centring, but the upper test adds half the view to tileCol; width 176
   	  // gives 11 columns, half 5, so on 30 columns tileCol 27 gives 32 > 30 and start 19.
   	  int tileCol = pixelX/16;
   	  int start = 0;
   	  int viewCols = viewWidth/16;
   	  if((tileCol-viewCols/2)<=0 && tileCol+viewCols/2<(groundLayer[0].length)){
   		start = 0;
   	  }else if(tileCol-viewCols/2>0 && (tileCol+viewCols/2)<=groundLayer[0].length){
   		  start = tileCol-viewCols/2;
   	  }else if(tileCol-viewCols/2>0 && (tileCol+viewCols/2)>groundLayer[0].length){
   		  start = groundLayer[0].length-viewCols; 
   	  }
   	  return start;
     }
    
    /**
     * The four flags report which limit the last moveView call hit, as far as its checks got
     * before returning.
     */
    public final boolean isOverLeft() {
        return overLeft;
    }

    public final boolean isOverRight() {
        return overRight;
    }

    public final boolean isOverBottom() {
        return overBottom;
    }

    public final boolean isOverTop() {
        return overTop;
    }
}
