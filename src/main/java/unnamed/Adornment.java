package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decoration loaded from "/ResCAdorning/CAdorning<kind>.cad": image path, an ignored int, columns,
 * rows, a mirrored flag and a visible flag.
 */
public final class Adornment {
    public int columns;
    public int rows;
    private int pixelWidth;
    private int pixelHeight;
    private boolean visible;
    public boolean mirrored = false;
    private SpriteSheet sprite = null;
    private String resourcePath = null;

    public Adornment(int kind) {
        DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer("/ResCAdorning/CAdorning")).append(kind).append(".cad").toString()));

        try {
            this.resourcePath = inputStream.readUTF();
            // Skipped field.
            inputStream.readInt();
            this.columns = inputStream.readInt();
            this.rows = inputStream.readInt();
            this.mirrored = inputStream.readBoolean();
            this.visible = inputStream.readBoolean();
            // Tile counts are turned into pixels at 16 px per tile. Rows give the x offset and
            // columns the y offset; for example, 3 rows gives 48.
            this.pixelWidth = this.rows << 4;
            this.pixelHeight = this.columns << 4;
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
            // Mirrored decorations use a two-column sheet that draw animates, and the others use a
            // single column. One fixed path gets a recoloured, mirrored image.
            if(this.mirrored) {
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
            if(this.mirrored) {
                this.sprite.advanceGrid();
            }

            // Frames 0 and 1 are stacked one frame height apart, and drawLower adds frame 2 a
            // further height down.
            this.sprite.setFrame(0);
            this.sprite.drawGrid(g, this.pixelWidth - xOffset, this.pixelHeight - yOffset);
            this.sprite.setFrame(1);
            this.sprite.drawGrid(g, this.pixelWidth - xOffset, this.pixelHeight + this.sprite.getFrameHeight() - yOffset);
        }
    }

    public final void drawLower(Graphics g, int xOffset, int yOffset) {
        if(this.visible) {
            this.sprite.setFrame(2);
            this.sprite.drawGrid(g, this.pixelWidth - xOffset, this.pixelHeight + (this.sprite.getFrameHeight() << 1) - yOffset);
        }
    }
}
