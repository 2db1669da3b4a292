package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map NPC loaded from "/ResCNpc/CNpc<id>.cn"; positions are in pixels on a 16-pixel tile grid.
 */
public final class Npc {
    private String label = null;
    private int posX = 0;
    private int posY = 0;
    private int kind = 0;
    private boolean visible = false;
    public boolean solid = false;
    private int mode = -1;
    private int speed = 0;
    public int tileY = 0;
    public int tileX = 0;
    public int range = 0;
    public int dir = 0;
    private int step = 0;
    private boolean turning = true;
    public boolean active = true;
    public int[] path = null;
    private int pathLength = 0;
    private int[][] waypoints = null;
    private int waypointCount = 0;
    public int target = -1;
    private int moveIndex = 0;
    private int moveSteps;
    private int frameCounter = 0;
    private CountdownTimer pauser = new CountdownTimer();
    public int[] stopPoints = null;
    private int stopCount = 0;
    private SpriteSheet sprite = null;
    private String spritePath = null;
    private boolean upFree = true;
    private boolean downFree = true;
    private boolean leftFree = true;
    private boolean rightFree = true;
    private Random random;
    private boolean dirty;
    private static final CountdownTimer sharedTimer = new CountdownTimer(300L);

    static {
        sharedTimer.setRunning(true);
    }

    public Npc(int id) {
        this.loadNpc(id);

        try {
            // Kind 62 uses a mirrored single-row sheet animated by the shared timer; other NPCs
            // use a static sheet when speed is 0, otherwise a 3x4 animated grid.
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

    public final int getWaypoint(int i, int j) {
        // Only the first index is bounds-checked; j must be inside waypointCount.
        return i >= 0 && i < this.waypoints.length ? this.waypoints[i][j] : -1;
    }

    public final int getMode() {
        return this.mode;
    }

    private void loadNpc(int id) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ResCNpc/CNpc" + id + ".cn"));
        try {
            this.spritePath = in.readUTF();
            this.label = in.readUTF();
            this.kind = in.readInt();
            this.tileY = in.readInt();
            this.tileX = in.readInt();
            this.range = in.readInt();
            this.speed = in.readInt();
            this.visible = in.readBoolean();
            this.solid = in.readBoolean();
            this.mode = in.readInt();
            this.pathLength = in.readInt();
            this.waypointCount = in.readInt();
            this.stopCount = in.readInt();

            // Both arrays get one extra trailing slot that is not read from the resource; the
            // path's extra slot stays 0.
            this.path = new int[this.pathLength + 1];
            this.path[this.path.length - 1] = 0;
            this.stopPoints = new int[this.stopCount];
            this.waypoints = new int[this.pathLength + 1][this.waypointCount];
            // The extra waypoint row aliases row 0, so writes to either change both.
            this.waypoints[this.waypoints.length - 1] = this.waypoints[0];

            int i;
            for (i = 0; i < this.path.length - 1; ++i) {
                this.path[i] = in.readInt();
            }

            for (i = 0; i < this.waypoints.length - 1; ++i) {
                for (int j = 0; j < this.waypoints[i].length; ++j) {
                    this.waypoints[i][j] = in.readInt();
                }
            }

            for (i = 0; i < this.stopPoints.length; ++i) {
                this.stopPoints[i] = in.readInt();
            }

            // The initial facing is taken from range.
            this.dir = this.range;
            this.moveSteps = 10;
            // Tile coordinates become pixels by multiplying by 16, e.g. tile 5 gives pixel 80.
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

    public final boolean isReady(int id) {
        return this.mode == 1;
    }

    /**
     * Random walk: each frame there is about a 1 percent chance of a 2-second pause; otherwise the
     * NPC walks out in a random direction, then back along the same line to its start before
     * picking a new direction.
     */
    public final void update() {
        if (this.active) {
            this.tileY = this.posY / 16;
            this.tileX = this.posX / 16;
            this.pauser.checkExpired();
            // The shift clears the sign bit so the modulo is never negative.
            if (!this.pauser.isRunning() && (this.random.nextInt() >>> 1) % 100 > 98) {
                this.pauser.start(2000L);
            }

            if (!this.pauser.isRunning()) {
                if (this.turning) {
                    this.moveIndex = (this.random.nextInt() >>> 1) % 4;
                    this.turning = false;
                }

                this.sprite.advanceGrid();
                switch (this.moveIndex) {
                    case 0:
                        if (this.upFree) {
                            this.sprite.setFrame(0);
                            this.posY -= this.speed;
                            ++this.frameCounter;
                            // Every fourth moving frame counts one step; after moveSteps (10)
                            // steps the NPC turns back, and it is free to turn again once step
                            // returns to 0.
                            if (this.frameCounter % 4 == 0) {
                                ++this.step;
                                this.frameCounter = 0;
                            }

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

                            if (this.step == 0) {
                                this.turning = true;
                                this.upFree = true;
                            }
                        }
                        break;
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

    public final void paint(Graphics g, int x, int y) {
        if (this.visible) {
            if (this.kind == 62) {
                // All kind-62 NPCs share one timer, so the first to see it expire advances and the
                // rest wait for the next 300 ms period.
                if (sharedTimer.checkExpired()) {
                    this.sprite.nextFrame();
                    sharedTimer.setRunning(true);
                }

                this.sprite.drawCurrent(g, this.posX - x, this.posY - y);
            } else {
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
        // dirty is set by every setVisible call and cleared only once the effect reports finished;
        // the effect still draws even when the NPC is hidden.
        if (this.dirty && Sprite.visibleEffect != null) {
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

    public final int[] getShopId() {
        return this.stopPoints;
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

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
