package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decoration loaded from "/ResCAdorning/CAdorning<kind>.cad": image path, an ignored int, tile
 * row, tile column, an animated flag and a visible flag.
 */
public final class Adornment {
    public int tileRow;
    public int tileCol;
    private int pixelX;
    private int pixelY;
    private boolean visible;
    public boolean animated = false;
    private SpriteSheet sprite = null;
    private String resourcePath = null;

    public Adornment(int kind) {
        DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer("/ResCAdorning/CAdorning")).append(kind).append(".cad").toString()));

        try {
            this.resourcePath = inputStream.readUTF();
            // Skipped field.
            inputStream.readInt();
            this.tileRow = inputStream.readInt();
            this.tileCol = inputStream.readInt();
            this.animated = inputStream.readBoolean();
            this.visible = inputStream.readBoolean();
            // The tile position is turned into pixels at 16 px per tile; for example, column 3
            // gives x 48.
            this.pixelX = this.tileCol << 4;
            this.pixelY = this.tileRow << 4;
            inputStream.close();
        } catch (IOException e) {
            try {
                inputStream.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }

            System.out.println((new StringBuffer("装饰物加载错误")).append(e).toString());
        }

        // If reading the data file failed, resourcePath is still null and the image load here
        // throws.
        try {
            // Animated decorations use a two-column sheet that draw animates, and the others use a
            // single column. One fixed path gets a recoloured, mirrored image.
            if(this.animated) {
                this.sprite = new SpriteSheet(Image.createImage(this.resourcePath), 2, 3, 1);
            } else if(this.resourcePath.compareTo("/ResCAdorning/0.png") == 0) {
                this.sprite = new SpriteSheet(SpriteSheet.mirrorAndReplaceColor(Image.createImage(this.resourcePath), -1), 1, 3, 1);
            } else {
                this.sprite = new SpriteSheet(Image.createImage(this.resourcePath), 1, 3, 1);
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println((new StringBuffer("裝飾物读取错误")).append(e).toString());
        }

    }

    public final void draw(Graphics g, int xOffset, int yOffset) {
        if(this.visible) {
            if(this.animated) {
                this.sprite.advanceGrid();
            }

            // Frames 0 and 1 are stacked one frame height apart, and drawLower adds frame 2 a
            // further height down.
            this.sprite.setFrame(0);
            this.sprite.drawGrid(g, this.pixelX - xOffset, this.pixelY - yOffset);
            this.sprite.setFrame(1);
            this.sprite.drawGrid(g, this.pixelX - xOffset, this.pixelY + this.sprite.getFrameHeight() - yOffset);
        }
    }

    public final void drawLower(Graphics g, int xOffset, int yOffset) {
        if(this.visible) {
            this.sprite.setFrame(2);
            this.sprite.drawGrid(g, this.pixelX - xOffset, this.pixelY + (this.sprite.getFrameHeight() << 1) - yOffset);
        }
    }
}
