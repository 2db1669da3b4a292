/*
 * Animates two panels that slide apart from the line at y 120 and back together, using one
 * prebuilt 320x140 image: it is drawn as is above the line and rotated 180 degrees below it. paint
 * opens the pair a little more on each call and paintClosing shuts it, with speed growing by accel
 * every frame. finished and closed report which end was reached.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlidePanel {
    private int x = 0;
    private int baseY = 0;
    private int height = 0;
    private int slide = 0;
    private int speed = 0;
    private int accel = 0;
    private Image image = null;
    public boolean finished = false;
    public boolean closed = true;

    public SlidePanel() {
        try {
            // A 320x140 image filled with the default drawing color, with the mirrored board art
            // along its bottom edge.
            this.image = Image.createImage(320, 140);
            Graphics g = this.image.getGraphics();
            g.fillRect(0, 0, 320, 140);
            g.drawImage(SpriteSheet.mirrorImage(Image.createImage("/ResCGame/moveborad.png")), 0, 140, Graphics.BOTTOM | Graphics.LEFT);
        } catch (IOException ignored) {
        }

        this.x = 0;
        this.baseY = 120;
        this.height = 0;
        this.speed = 3;
        this.accel = 1;
        this.slide = 120;
    }

    public final void init(int startX, int baseYPos, int h, int spd, int acc, int slideOffset) {
        this.x = 0;
        this.baseY = 120;
        this.height = 40;
        this.speed = 3;
        this.accel = 1;
        this.slide = 0;
    }

    public final void paint(Graphics g) {
        // Opening from slide 0 runs 4, 9, 15, 22, 30, 39, 49, 60, 72, 85. 85 is drawn once, then
        // the next call clamps slide to baseY - height = 80 and sets finished.
        if (this.slide < this.baseY - this.height) {
            this.speed += this.accel;
            this.slide += this.speed;
        } else {
            this.speed = 3;
            this.slide = this.baseY - this.height;
            this.closed = false;
            this.finished = true;
        }

        g.drawImage(this.image, this.x, this.baseY - this.slide, Graphics.BOTTOM | Graphics.LEFT);
        // The rotated copy mirrors the top half below baseY.
        g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT180, this.x, this.baseY + this.slide, Graphics.TOP | Graphics.LEFT);
    }

    public final void paintClosing(Graphics g) {
        // Closing starts again at speed 3: 80 drops to 76, 71, 65 and so on down to -5, which is
        // drawn once before being clamped to 0.
        if (this.slide > 0) {
            this.speed += this.accel;
            this.slide -= this.speed;
        } else {
            this.speed = 3;
            this.slide = 0;
            this.closed = true;
            this.finished = false;
        }

        g.drawImage(this.image, this.x, this.baseY - this.slide, Graphics.BOTTOM | Graphics.LEFT);
        g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT180, this.x, this.baseY + this.slide, Graphics.TOP | Graphics.LEFT);
    }
}
