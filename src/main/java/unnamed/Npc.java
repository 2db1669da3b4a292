/*
 * Loads one map NPC from a binary resource and then, each frame, walks it away from where it
 * stands and back again, drawing it relative to a camera offset. The constructor reads every field
 * through loadNpc before it builds the sprite, because the sprite layout depends on kind, speed
 * and spritePath. update moves the pixel position posX/posY and derives the tile position from it;
 * paint only reads that position and the sprite. setVisible marks the NPC so that paint overlays
 * the shared Sprite.visibleEffect until that effect finishes a cycle.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc {
    /**
     * Display name read from the resource and returned by getName.
     */
    private String label = null;
    private int posX = 0;
    private int posY = 0;
    /**
     * Kind 62 gets a mirrored one-row sheet in the constructor and frame animation paced by
     * sharedTimer in paint.
     */
    private int kind = 0;
    private boolean visible = false;
    public boolean solid = false;
    /**
     * Read from the resource; isPilot reports true exactly when it is 1. It stays -1 if loading
     * fails before this field is read.
     */
    private int mode = -1;
    /**
     * Pixels moved per update call along the current leg; 0 also selects the still 1-by-4 sheet
     * layout.
     */
    private int speed = 0;
    /**
     * Tile coordinates: loaded from the resource to place the NPC, then recomputed by update from
     * the pixel position divided by 16.
     */
    public int tileY = 0;
    public int tileX = 0;
    public int homeDir = 0;
    /**
     * Used by paint as the frame index when the sheet reports mode 0; update does not change it.
     */
    public int dir = 0;
    /**
     * Steps taken away from the start of the current wander; it climbs to moveSteps on the way out
     * and falls back to 0 on the way home.
     */
    private int step = 0;
    /**
     * When true, the next unpaused update draws a fresh random direction into moveIndex.
     */
    private boolean turning = true;
    public boolean active = true;
    /**
     * Holds questCount ids from the resource followed by one trailing 0.
     */
    public int[] questIds = null;
    private int questCount = 0;
    private int[][] dialogIds = null;
    private int dialogSlotCount = 0;
    public int questIndex = -1;
    /**
     * Current wander direction: 0 up, 1 down, 2 left, 3 right.
     */
    private int moveIndex = 0;
    private int moveSteps;
    /**
     * Counts update calls between step changes and is reset each time it reaches 4.
     */
    private int frameCounter = 0;
    /**
     * While this timer runs, update leaves the NPC standing where it is.
     */
    private CountdownTimer pauser = new CountdownTimer();
    public int[] shopItemIds = null;
    private int shopItemCount = 0;
    private SpriteSheet sprite = null;
    private String spritePath = null;
    /**
     * Each flag is true while the NPC heads out along that direction and false while it walks
     * back.
     */
    private boolean upFree = true;
    private boolean downFree = true;
    private boolean leftFree = true;
    private boolean rightFree = true;
    private Random random;
    private boolean dirty;
    /**
     * One static 300 ms timer shared by every NPC; it paces frame changes for kind 62.
     */
    private static final CountdownTimer sharedTimer = new CountdownTimer(300L);

    static {
        // Started at class load, so kind-62 animation runs without any instance starting it.
        sharedTimer.setRunning(true);
    }

    /**
     * Kind 62 takes precedence over speed; otherwise speed 0 gives a 1-by-4 sheet and any other
     * speed a 3-by-4 sheet. If the image cannot be read, the error is printed and sprite stays
     * null.
     */
    public Npc(int id) {
        this.loadNpc(id);

        try {
            if (this.kind == 62) {
                this.sprite = new SpriteSheet(Image.createImage(this.spritePath), 1, 4, 0);
                this.sprite.mirror();
            } else if (this.speed == 0) {
                this.sprite = new SpriteSheet(Image.createImage(this.spritePath), 1, 4, 0);
            } else if (this.speed != 0) {
                this.sprite = new SpriteSheet(Image.createImage(this.spritePath), 3, 4, 1);
            }
        } catch (IOException e) {
            System.out.println("npc读取错误" + e);
        }

        this.random = new Random();
    }

    public final int getDialogId(int questIndex, int slot) {
        // Only the first index is bounds-checked; slot must be inside dialogSlotCount.
        return questIndex >= 0 && questIndex < this.dialogIds.length ? this.dialogIds[questIndex][slot] : -1;
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * Reads fields in the fixed order of the .cn resource: two UTF strings, then ints and
     * booleans, then the quest, dialog and shop tables whose sizes were read just before them.
     * Changing the read order shifts every later field. On an IOException the stream is closed and
     * the fields already filled are left as they are.
     */
    private void loadNpc(int id) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ResCNpc/CNpc" + id + ".cn"));
        try {
            this.spritePath = in.readUTF();
            this.label = in.readUTF();
            this.kind = in.readInt();
            // The resource stores the row (tileY) before the column (tileX).
            this.tileY = in.readInt();
            this.tileX = in.readInt();
            this.homeDir = in.readInt();
            this.speed = in.readInt();
            this.visible = in.readBoolean();
            this.solid = in.readBoolean();
            this.mode = in.readInt();
            this.questCount = in.readInt();
            this.dialogSlotCount = in.readInt();
            this.shopItemCount = in.readInt();

            // Both arrays get one extra trailing slot that is not read from the resource; the
            // extra questIds slot stays 0.
            this.questIds = new int[this.questCount + 1];
            this.questIds[this.questIds.length - 1] = 0;
            this.shopItemIds = new int[this.shopItemCount];
            this.dialogIds = new int[this.questCount + 1][this.dialogSlotCount];
            // The extra dialogIds row aliases row 0, so writes to either change both.
            this.dialogIds[this.dialogIds.length - 1] = this.dialogIds[0];

            int i;
            for (i = 0; i < this.questIds.length - 1; ++i) {
                this.questIds[i] = in.readInt();
            }

            for (i = 0; i < this.dialogIds.length - 1; ++i) {
                for (int j = 0; j < this.dialogIds[i].length; ++j) {
                    this.dialogIds[i][j] = in.readInt();
                }
            }

            for (i = 0; i < this.shopItemIds.length; ++i) {
                this.shopItemIds[i] = in.readInt();
            }

            // The initial facing is taken from homeDir.
            this.dir = this.homeDir;
            // A leg is 10 steps of 4 calls each, so 40 update calls out and 40 back.
            this.moveSteps = 10;
            // Tiles are 16 pixels square: tileX 3 gives posX 48.
            this.posX = this.tileX << 4;
            this.posY = this.tileY << 4;
            in.close();
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            System.out.println("NPC加载错误" + id);
            e.printStackTrace();
        }

    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final boolean isPilot(int id) {
        return this.mode == 1;
    }

    /**
     * Each active call either holds still during a pause or advances one frame of a wander: the
     * NPC walks moveSteps steps in a random direction and then the same distance back, ending
     * where the leg began. With speed 2 the outward walk takes 40 calls and covers 80 pixels.
     * Inactive NPCs keep their position and tiles unchanged.
     */
    public final void update() {
        if (this.active) {
            // Integer division keeps the tiles in step with posX/posY; for example posY 47 is tile
            // row 2.
            this.tileY = this.posY / 16;
            this.tileX = this.posX / 16;
            this.pauser.checkExpired();
            // (nextInt() >>> 1) % 100 is a value from 0 to 99 and only 99 passes, so about one
            // unpaused call in a hundred starts a 2 second pause. A pause can begin mid-leg, and
            // the leg resumes afterwards because turning is still false.
            if (!this.pauser.isRunning() && (this.random.nextInt() >>> 1) % 100 > 98) {
                this.pauser.start(2000L);
            }

            if (!this.pauser.isRunning()) {
                if (this.turning) {
                    // A direction from 0 to 3 is picked only at the start of a wander, so it holds
                    // until the NPC is back at step 0.
                    this.moveIndex = (this.random.nextInt() >>> 1) % 4;
                    this.turning = false;
                }

                this.sprite.advanceGrid();
                switch (this.moveIndex) {
                    case 0:
                        if (this.upFree) {
                            // Frames follow the actual travel direction (0 moving up, 1 down, 2
                            // left, 3 right), so the return half of a leg shows the opposite
                            // direction's frame.
                            this.sprite.setFrame(0);
                            this.posY -= this.speed;
                            ++this.frameCounter;
                            // frameCounter is reset to 0 on every fourth call, so a step lasts
                            // exactly 4 calls.
                            if (this.frameCounter % 4 == 0) {
                                ++this.step;
                                this.frameCounter = 0;
                            }

                            // Reaching moveSteps switches this leg to its return half on the next
                            // call.
                            if (this.step == this.moveSteps) {
                                this.upFree = false;
                            }
                        } else {
                            this.sprite.setFrame(1);
                            this.posY += this.speed;
                            ++this.frameCounter;
                            if (this.frameCounter % 4 == 0) {
                                --this.step;
                                this.frameCounter = 0;
                            }

                            // Back at step 0 the leg is over: the flag is restored and the next
                            // call chooses a new direction.
                            if (this.step == 0) {
                                this.turning = true;
                                this.upFree = true;
                            }
                        }
                        break;
                    // Cases 1 to 3 repeat case 0 for down, left and right, each with its own flag.
                    case 1:
                        if (this.downFree) {
                            this.sprite.setFrame(1);
                            this.posY += this.speed;
                            ++this.frameCounter;
                            if (this.frameCounter % 4 == 0) {
                                ++this.step;
                                this.frameCounter = 0;
                            }

                            if (this.step == this.moveSteps) {
                                this.downFree = false;
                            }
                        } else {
                            this.sprite.setFrame(0);
                            this.posY -= this.speed;
                            ++this.frameCounter;
                            if (this.frameCounter % 4 == 0) {
                                --this.step;
                                this.frameCounter = 0;
                            }

                            if (this.step == 0) {
                                this.turning = true;
                                this.downFree = true;
                            }
                        }
                        break;
                    case 2:
                        if (this.leftFree) {
                            this.sprite.setFrame(2);
                            this.posX -= this.speed;
                            ++this.frameCounter;
                            if (this.frameCounter % 4 == 0) {
                                ++this.step;
                                this.frameCounter = 0;
                            }

                            if (this.step == this.moveSteps) {
                                this.leftFree = false;
                            }
                        } else {
                            this.sprite.setFrame(3);
                            this.posX += this.speed;
                            ++this.frameCounter;
                            if (this.frameCounter % 4 == 0) {
                                --this.step;
                                this.frameCounter = 0;
                            }

                            if (this.step == 0) {
                                this.turning = true;
                                this.leftFree = true;
                            }
                        }
                        break;
                    case 3:
                        if (this.rightFree) {
                            this.sprite.setFrame(3);
                            this.posX += this.speed;
                            ++this.frameCounter;
                            if (this.frameCounter % 4 == 0) {
                                ++this.step;
                                this.frameCounter = 0;
                            }

                            if (this.step == this.moveSteps) {
                                this.rightFree = false;
                            }
                        } else {
                            this.sprite.setFrame(2);
                            this.posX -= this.speed;
                            ++this.frameCounter;
                            if (this.frameCounter % 4 == 0) {
                                --this.step;
                                this.frameCounter = 0;
                            }

                            if (this.step == 0) {
                                this.turning = true;
                                this.rightFree = true;
                            }
                        }
                }

            }
        }
    }

    public final int getSpeed() {
        return this.speed;
    }

    /**
     * Draws the NPC at its world position minus the camera offset (x, y). An invisible NPC skips
     * the sprite but can still show the visibility effect below.
     */
    public final void paint(Graphics g, int x, int y) {
        if (this.visible) {
            if (this.kind == 62) {
                // Each expiry of the shared timer advances one frame and restarts the timer,
                // giving about one frame per 300 ms.
                if (sharedTimer.checkExpired()) {
                    this.sprite.nextFrame();
                    sharedTimer.setRunning(true);
                }

                this.sprite.drawCurrent(g, this.posX - x, this.posY - y);
            } else {
                // For other kinds, sheet mode 0 shows the single frame chosen by dir, and mode 1
                // draws through drawGrid, which update steps with advanceGrid.
                switch (this.sprite.getMode()) {
                    case 0:
                        this.sprite.setFrame(this.dir);
                        this.sprite.drawCurrent(g, this.posX - x, this.posY - y);
                        break;
                    case 1:
                        this.sprite.drawGrid(g, this.posX - x, this.posY - y);
                }
            }
        }

        // plays the shared effect once after a visibility change
        int drawX = this.posX - x;
        int drawY = this.posY - y;
        // The effect is drawn whether or not the NPC is visible, so hiding an NPC also shows it.
        // While visibleEffect is null, dirty stays set and the effect plays once it exists.
        if (this.dirty && Sprite.visibleEffect != null) {
            // The cycle-done check runs before drawing, so the final frame is still drawn on the
            // call that clears dirty.
            if (Sprite.visibleEffect.isCycleDone()) {
                this.dirty = false;
            }
            Sprite.visibleEffect.drawFrameAt(g, drawX, drawY, 0);
            Sprite.visibleEffect.nextFrame();
        }
    }

    public final int getKind() {
        return this.kind;
    }

    public final int[] getShopItemIds() {
        return this.shopItemIds;
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    /**
     * Any call, even one that leaves the value unchanged, makes paint play the visibility effect.
     */
    public final void setVisible(boolean vis) {
        this.visible = vis;
        this.dirty = true;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final String getName() {
        return this.label;
    }
}
