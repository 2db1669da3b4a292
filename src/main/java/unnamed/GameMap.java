/*
 * Loads a level from a map resource into the scroller's tile layers, then builds units, enemies
 * and adornments from the type and spawn lists read alongside. loadLevel needs loadMap to run
 * first, because the counts, unitTypes, enemySpawns and adornmentTypes it reads are filled there.
 * Each frame, updateAll moves units and enemies. findNearbyNpc sets nearbyNpc, selectedUnitIndex
 * and nextToNpc, which getNpcType, getDialogId, isNearEvent and hideSelectedUnit later read.
 * Collision queries treat -1 in middleLayer as a free tile, and touchesTopLayer reads topLayer the
 * same way. renderPreview loads a level into a separate instance and paints it into an image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Scrolling level map that owns the level's units, enemies and adornments, loaded from a map resource,
 * plus their screen-space hit boxes.
 */
public final class GameMap extends MapScroller {
    private String title = null;
    private int mapId = 0;

    public int transitionState = 0;

    public SlidePanel transition = null;
    public SpriteSheet exitIcon = null;
    /**
     * Set by findNearbyNpc while the player stands on an edge of the selected unit's hit box, and
     * cleared when no edge is hit; isNearEvent requires it.
     */
    public boolean nextToNpc = false;

    public boolean encounter = false;

    public boolean triggerActive = false;

    public boolean inTransition = false;
    /**
     * Grid of ints read from the map file; loadLevel hands it to the hud together with the map
     * size in tiles.
     */
    public int[][] exits = null;
    public Npc[] units = null;
    public Npc nearbyNpc = null;
    /**
     * Parallel to units: unitTypes[i] is the type used to build units[i] and the value isNearEvent
     * compares.
     */
    private int[] unitTypes = null;
    public int unitCount = 0;
    /**
     * Index into units, or -1 when nothing is selected; getNpcType and getDialogId use it without
     * a check, so a unit must be selected first.
     */
    private int selectedUnitIndex = -1;
    /**
     * Each box is 48 by 48 around its unit, and findNearbyNpc moves it into screen space before
     * testing.
     */
    private Rect[] unitHitBoxes = null;
    public int enemyCount = 0;
    /**
     * One row per enemy: a Monster id followed by the two values passed to setPosition.
     */
    private int[][] enemySpawns = null;
    public Monster[] enemies = null;
    public int targetEnemyIndex = -1;
    public Monster targetEnemy = null;
    public Rect[] enemyHitBoxes = null;
    /**
     * One 30000 ms timer per enemy; updateAll makes the enemy visible again once its timer reports
     * expiry.
     */
    public CountdownTimer[] enemyTimers = null;
    public int adornmentCount = 0;
    private int[] adornmentTypes = null;
    public Adornment[] adornments = null;
    public int selectedAdornment = -1;
    /**
     * Holds null for every adornment that is not animated, so readers must check each entry.
     */
    public Rect[] adornmentHitBoxes = null;
    /**
     * Supplies the screen size to the scroller and the hud that receives the exits.
     */
    private GameEngine context = null;
    public ParticleSystem particles = null;

    /**
     * Dungeon index per map id, -1 for an ordinary map; it is not touched by loading or resetting
     * a level.
     */
    public final int[] dungeonIndex = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1,  2, 
        -1, -1,  1,  0, -1, -1, -1, -1,  3, -1, 
         2, -1,  1,  0, -1, -1, -1, -1, -1,  1, 
        -1, -1,  0, -1, -1, -1, -1,  1, -1, -1, 
         0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    /**
     * Whatever the levelId, this loads level 0 with the view at pixel (112, 150). If an image fails to
     * load, the error is printed and construction continues with that field left null.
     */
    public GameMap(int levelId, GameEngine ctx) {
        // A tile size of 16 matches the << 4 shifts used for adornment boxes.
        super(ctx.screenWidth, ctx.screenHeight, 16);
        this.context = null;
        this.particles = null;
        this.context = ctx;
        try {
            this.transition = new SlidePanel();
            // The new panel stands open, so the first map change closes it before the switch.
            this.transition.finished = true;
            this.transition.closed = false;
            this.exitIcon = new SpriteSheet(Image.createImage("/mapImage/exitIcon.png"), 3, 1, 0);
            this.exitIcon.mirror();
        } catch (IOException e) {
            System.out.println("图片初始化错误！" + e);
        }
        loadLevel(0, 112, 150);
    }

    /**
     * Used only by renderPreview. It builds no transition panel or exit icon, so the instance
     * holds just what loadMap sets.
     */
    private GameMap(GameEngine ctx) {
        super(ctx.screenWidth, ctx.screenHeight, 16);
        this.context = null;
        this.particles = null;
        this.context = ctx;
    }

    /**
     * Throws if no unit is selected, because selectedUnitIndex is then -1.
     */
    public final int getNpcType() {
        return this.units[this.selectedUnitIndex].getMode();
    }

    /**
     * targetEnemy is never assigned in this class, so the id is -1 unless other code sets the
     * public field.
     */
    public final int getEnemyId() { 
        if (this.targetEnemy != null)
            return this.targetEnemy.getId();
        return -1;
    }

    public final int getNpcId() {
        if (this.nearbyNpc == null)
            return -1;
        return this.nearbyNpc.getKind();
    }

    /**
     * Returns -1 when no unit is nearby or the quest index is negative, and otherwise asks the
     * nearby unit for the dialog id.
     */
    public final int getNpcDialogId(int questIndex, int slot) {
        if (this.nearbyNpc == null || questIndex < 0)
            return -1;
        return this.nearbyNpc.getDialogId(questIndex, slot);
    }

    public final int getDialogId(int slot) {
        // Takes the quest index from the selected unit but the dialog from nearbyNpc;
        // findNearbyNpc sets both to the same unit.
        return getNpcDialogId(this.units[this.selectedUnitIndex].questIndex, slot);
    }

    public final void loadLevel(int levelId, int pixelX, int pixelY) {
        // Must come first: every count and type array used below is read from the map file here.
        loadMap(levelId);
        GameMap map = this;
        // With a count of 0 no array is allocated for that kind of object.
        if (map.unitCount != 0) {
            map.units = new Npc[map.unitCount];
            map.unitHitBoxes = new Rect[map.unitCount];
            for (int i = 0; i < map.units.length; i++) {
                map.units[i] = new Npc(map.unitTypes[i]);
                // The box is centred on the unit; a unit at (100, 80) gets a box from (76, 56), 48
                // pixels wide and high.
                map.unitHitBoxes[i] = new Rect(map.units[i].getX() - 24, 
                    map.units[i].getY() - 24, 48, 48);
                // Standing units are marked in middleLayer through setUnitActive, so they block
                // movement; moving units mark no tile.
                if (map.units[i].isVisible() && map.units[i].getSpeed() == 0) {
                    map.setUnitActive(i, true);
                }
            }
        }
        if (map.enemyCount != 0) {
            map.enemies = new Monster[map.enemyCount];
            map.enemyTimers = new CountdownTimer[map.enemyCount];
            map.enemyHitBoxes = new Rect[map.enemyCount];
            for (int i = 0; i < map.enemies.length; i++) {
                Monster m = new Monster(map.enemySpawns[i][0], false);
                m.setPosition(map.enemySpawns[i][1], map.enemySpawns[i][2]);
                map.enemies[i] = m;
                map.enemyTimers[i] = new CountdownTimer(30000L);
                // The 32 by 32 box is centred on the enemy's map position; an enemy at (64, 48)
                // gets a box from (48, 32).
                map.enemyHitBoxes[i] = new Rect(map.enemies[i].lastX - 16, map.enemies[i].lastY - 16, 32, 32);
            }
        }
        if (map.adornmentCount != 0) {
            map.adornments = new Adornment[map.adornmentCount];
            map.adornmentHitBoxes = new Rect[map.adornmentCount];
            for (int i = 0; i < map.adornments.length; i++) {
                map.adornments[i] = new Adornment(map.adornmentTypes[i]);
                // Only animated adornments get a hit box; the other entries stay null. Example:
                // column 5 and row 3 give a box at (56, 32), sized 52 by 64.
                if (map.adornments[i].animated)
                    map.adornmentHitBoxes[i] = new Rect((map.adornments[i].tileCol << 4) - 
                        16 - 8, (map.adornments[i].tileRow << 4) - 16, 52, 64);
            }
        }
        // scroll takes the row before the column, each derived from the requested start pixel.
        map.scroll(map.getStartRow(pixelY), map.getStartCol(pixelX));
        // Map width in tiles is the column count of row 0, and height is the number of rows.
        map.context.hud.setMapDots(map.exits, (map.groundLayer)[0].length, map.groundLayer.length);
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * True only while the player is next to a unit and the selected unit has type t.
     */
    public final boolean isNearEvent(int t) {
        if (this.unitTypes != null && this.selectedUnitIndex >= 0 && this.nextToNpc && 
            (this.unitTypes[this.selectedUnitIndex] == t))
            return true;
        return false;
    }

    /**
     * True only while the trigger is active and the selected adornment has type t.
     */
    public final boolean isAtEvent(int t) {
        if (this.adornmentTypes != null && this.selectedAdornment >= 0 && 
            this.triggerActive && (this.adornmentTypes[this.selectedAdornment] == t))
            return true;
        return false;
    }

    public final int findUnitIndex(int type) {
        for (int i = 0; i < this.unitTypes.length; i++) {
            if (this.unitTypes[i] == 1)
                return i;
        }
        return -1;
    }

    /**
     * Writes the tile just below the unit, at row tileY + 1. A 0 makes it blocked, because
     * isBlocked treats anything but -1 as solid, and -1 frees it. The selection is dropped
     * whenever idx is the selected unit, whether active is true or false.
     */
    public final void setUnitActive(int idx, boolean active) {
        if ((this.units)[idx] != null) {
            (this.middleLayer)[(this.units)[idx].tileY + 1][(this.units)[idx].tileX] = 
                (short)(active ? 0 : -1);
            (this.units)[idx].setVisible(active);
            if (this.selectedUnitIndex == idx) {
                this.nearbyNpc = null;
                this.selectedUnitIndex = -1;
            }
        }
    }

    public final void hideSelectedUnit(boolean b) {
        // Throws if no unit is selected. The resets after the call also cover a null entry at the
        // selected index, where setUnitActive changes nothing.
        setUnitActive(this.selectedUnitIndex, false);
        this.nearbyNpc = null;
        this.selectedUnitIndex = -1;
    }

    /**
     * Order per frame: expire enemy timers, move units that have a speed, then steer active
     * enemies. Enemies with an id of 10000 or more are skipped.
     */
    public final void updateAll(Actor player) {
        GameMap map = this;
        if (map.enemyTimers != null) {
            for (int i = 0; i < map.enemyTimers.length; i++) {
                if (map.enemyTimers[i] != null && map.enemyTimers[i].checkExpired())
                    map.enemies[i].setVisible(true);
            }
        }
        if (map.unitCount != 0) {
            for (int i = 0; i < map.units.length; i++) {
                if (map.units[i].getSpeed() != 0) {
                    map.units[i].update();
                }
            }
        }
        if (map.enemyCount != 0) {
            for (int i = 0; i < map.enemies.length; i++) {
                if (map.enemies[i] != null) {
                    if (map.enemies[i].isVisible() && 
                        map.enemies[i].getSlot() < 10000) {
                        // Differences use map coordinates (lastX, lastY), not screen coordinates.
                        float diffX = player.getLastX() - map.enemies[i].getLastX();
                        float diffY = player.getLastY() - map.enemies[i].getLastY();
                        // For a difference of (30, 40) the distance is 50, and the direction below
                        // is (0.6, 0.8).
                        float distance = Vector2.length(diffX, diffY);
                        // An enemy standing on the player's position has no direction to go.
                        Vector2 dir = distance > 0 ? new Vector2(diffX / distance, diffY / distance) : new Vector2(0, 0);
                        // player within sight: step towards it, or away if the area ahead is blocked
                        if ((map.enemies[i]).sightRange >= distance) {
                            map.enemies[i].setAction(3);
                            // The free-area probe sits at the enemy's position shifted up and left
                            // by its move speed. With speed 2 and direction (0.6, 0.8), the step
                            // is +1.2 and +1.6, and the int casts turn that into +1 on each axis.
                            if (map.isAreaFree(
                                map.enemies[i].getLastX() - map.enemies[i].getMoveSpeed(), 
                                map.enemies[i].getLastY() - map.enemies[i].getMoveSpeed())) {
                                map.enemies[i].setLastX((int)(map.enemies[i].getLastX() + dir.x * 
                                    map.enemies[i].getMoveSpeed()));
                                map.enemies[i].setLastY((int)(map.enemies[i].getLastY() + dir.y * 
                                    map.enemies[i].getMoveSpeed()));
                            } else {
                                // Blocked case: the same step is applied in the opposite
                                // direction, away from the player.
                                map.enemies[i].setLastX((int)(map.enemies[i].getLastX() - dir.x * 
                                    map.enemies[i].getMoveSpeed()));
                                map.enemies[i].setLastY((int)(map.enemies[i].getLastY() - dir.y * 
                                    map.enemies[i].getMoveSpeed()));
                            }
                        } else {
                            // Outside sight range the enemy switches to action 1, and
                            // updateMonster moves it using this map.
                            map.enemies[i].setAction(1);
                            map.enemies[i].updateMonster(map);
                        }
                    }
                    // Screen position is the map position minus the scroll offset. This runs for
                    // every non-null enemy, including hidden ones and those with ids of 10000 or
                    // more.
                    map.enemies[i].setX(map.enemies[i].getLastX() - x);
                    map.enemies[i].setY(map.enemies[i].getLastY() - y);
                }
            }
        }
    }

    /**
     * True only when none of the corners (x, y), (x + 16, y), (x, y + 16) and (x + 16, y + 16) is
     * blocked.
     */
    public final boolean isAreaFree(int x, int y) {
        if (!isBlocked(x, y) && !isBlocked(x + 16, y) && !isBlocked(x + 16, y) && 
            !isBlocked(x + 16, y + 16) && !isBlocked(x, y + 16) && !isBlocked(x + 16, y + 16))
            return true;
        return false;
    }

    public final void hideTargetEnemy(boolean b) {
        if (this.targetEnemy != null)
            this.targetEnemy.setVisible(false);
    }

    /**
     * Hit boxes are moved into screen space by subtracting the scroll offset, so the player's
     * screen position is tested against them.
     */
    public final void findNearbyNpc(int screenX, int screenY) {
        if (this.unitCount != 0) {
            for (int i = 0; i < this.units.length; i++) {
                if ((this.units[i] != null) && this.units[i].isVisible()) {
                    // Subtracting the scroll offset keeps the box aligned with the unit as the
                    // view scrolls.
                    this.unitHitBoxes[i].setPosition(
                        this.units[i].getX() - 24 - this.x, 
                        this.units[i].getY() - 24 - this.y);
                    if (this.unitHitBoxes[i].contains(screenX, screenY)) {
                        this.nearbyNpc = this.units[i];
                        this.selectedUnitIndex = i;
                        int selected = this.selectedUnitIndex;
                        Rect box = this.unitHitBoxes[selected];
                        // edge of the hit box the player is on: 0 top, 1 bottom, 2 left, 3 right, -1 none
                        int side;
                        // Each edge band is 16 pixels deep and is trimmed by 8 at both ends. With
                        // a box at (0, 0) of 48 by 48, the point (24, 5) gives side 0 and (4, 24)
                        // gives side 2. The corner point (2, 2) fits no band and gives -1.
                        if (screenY >= box.posY && screenY <= box.posY + 16
                                && screenX >= box.posX + 8 && screenX <= box.posX + box.width - 8)
                            side = 0;
                        else if (screenY >= box.posY + box.height - 16 && screenY <= box.posY + box.height
                                && screenX >= box.posX + 8 && screenX <= box.posX + box.width - 8)
                            side = 1;
                        else if (screenX >= box.posX && screenX <= box.posX + 16
                                && screenY >= box.posY + 8 && screenY <= box.posY + box.height - 8)
                            side = 2;
                        else if (screenX >= box.posX + box.width - 16 && screenX <= box.posX + box.width
                                && screenY >= box.posY + 8 && screenY <= box.posY + box.height - 8)
                            side = 3;
                        else
                            side = -1;
                        // Standing on an edge turns the unit to face the player and marks the
                        // player next to it. The early return skips the reset below.
                        if (side != -1) {
                            this.units[selected].dir = side;
                            this.nearbyNpc.active = false;
                            this.nextToNpc = true;
                            return;
                        }
                    }
                }
            }
            // No edge was hit, so every unit's dir goes back to its homeDir and nextToNpc ends.
            GameMap map = this;
            // nearbyNpc and selectedUnitIndex keep their last values here; only nextToNpc tells
            // whether the player is still beside that unit.
            for (int j = 0; j < map.units.length; j++) {
                if (map.units[j] != null) {
                    map.units[j].dir = map.units[j].homeDir;
                }
            }
            // Gives the last nearby unit back the active flag that was cleared when the player
            // reached its edge.
            if (this.nearbyNpc != null)
                this.nearbyNpc.active = true;
            this.nextToNpc = false;
        }
    }

    public final int getMapId() {
        return this.mapId;
    }

    public final int getMapWidth() {
        // Width in pixels is the column count times the tile size, so 40 columns give 640.
        return (this.groundLayer)[0].length * this.tileSize;
    }

    public final int getMapHeight() {
        return (this.groundLayer).length * this.tileSize;
    }

    /**
     * Drops the level's objects and type lists; System.gc is only a hint to the VM. Counts, exits
     * and adornment hit boxes are not reset here.
     */
    public final void releaseLevel() {
        this.title = null;
        this.units = null;
        this.nearbyNpc = null;
        this.unitTypes = null;
        this.unitHitBoxes = null;
        this.enemySpawns = null;
        this.enemies = null;
        this.targetEnemy = null;
        this.enemyHitBoxes = null;
        this.enemyTimers = null;
        this.adornmentTypes = null;
        this.adornments = null;
        System.gc();
    }

    /**
     * dir 0 tests the two top corners, 1 the bottom corners, 2 the left corners and 3 the right
     * corners. Any other dir value counts as free.
     */
    public final boolean canMove(int dir, int x, int y, int w, int h) {
        switch (dir) {
         case 0:
            if (isBlocked(x, y) || isBlocked(x + w, y)) return false;
            break;
         case 1:
            if (isBlocked(x, y + h) || isBlocked(x + w, y + h)) return false;
            break;
         case 2:
            if (isBlocked(x, y) || isBlocked(x, y + h)) return false;
            break;
         case 3:
            if (isBlocked(x + w, y) || isBlocked(x + w, y + h)) return false;
            break;
        }
        return true;
    }

    private boolean isBlocked(int x, int y) {
        // Integer division truncates toward zero, so x from -15 to -1 maps to column 0 rather than
        // outside the map.
        int row = y / this.tileSize;
        int col = x / this.tileSize;
        // Positions outside the middle layer count as free.
        return (row >= 0 && row < this.middleLayer.length && col >= 0 && col < this.middleLayer[row].length && this.middleLayer[row][col] != -1);
    }

    /**
     * True when either corner on the tested edge has a top-layer tile other than -1. There is no
     * bounds check, so positions outside the layer throw. Unknown dir values return false.
     */
    public final boolean touchesTopLayer(int dir, int x, int y, int w, int h) {
        switch (dir) {
         case 0:
            if (topLayer[y / this.tileSize][x / this.tileSize] == -1 && 
                topLayer[y / this.tileSize][(x + w) / this.tileSize] == -1)
                return false;
            break;
         case 1:
            if (topLayer[(y + h) / this.tileSize][x / this.tileSize] == -1 && 
                topLayer[(y + h) / this.tileSize][(x + w) / this.tileSize] == -1)
                return false;
            break;
         case 2:
            if (topLayer[y / this.tileSize][x / this.tileSize] == -1 && 
                topLayer[(y + h) / this.tileSize][x / this.tileSize] == -1)
                return false;
            break;
         case 3:
            if (topLayer[y / this.tileSize][(x + w) / this.tileSize] == -1 && 
                topLayer[(y + h) / this.tileSize][(x + w) / this.tileSize] == -1)
                return false;
            break;
         default:
            return false;
        }
        return true;
    }

    /**
     * Field order in the map file: three shorts for the layer dimensions, the layer shorts, the
     * title, the image path, then the map id. Next come the exits size and values, then the
     * units, enemies (id, row, col) and adornments, each preceded by its count.
     */
    private void loadMap(int id) {
        DataInputStream dis = null;
        try {
            DataInputStream sin = dis = new DataInputStream(
                getClass().getResourceAsStream("/mapDate/Map" + id + ".map"));
            // Java evaluates array dimensions left to right, so the first short read is the first
            // dimension. setMap below uses tiles[0] to tiles[2], so the file must hold at least
            // three layers.
            short[][][] tiles = new short[sin.readShort()][sin.readShort()][sin.readShort()];
            for (int i = 0; i < tiles.length; i++) {
                for (int j = 0; j < tiles[i].length; j++) {
                    for (int k = 0; k < tiles[i][j].length; k++) {
                        tiles[i][j][k] = sin.readShort();
                    }
                }
            }
            this.title = sin.readUTF();
            setMap(Image.createImage(sin.readUTF()), tiles[0], tiles[1], tiles[2]);
            this.mapId = sin.readInt();
            int iRows = sin.readInt();
            int iCols = sin.readInt();
            // reject implausible grid sizes
            if (iRows < 0 || iRows > 5000 || 
                iCols < 0 || iCols > 5000) {
                return;
            }
            this.exits = new int[iRows][iCols];
            for (int j = 0; j < this.exits.length; j++) {
                // The inner bound comes from row 0; when iRows is 0 the outer loop does not run,
                // so row 0 is never read.
                for (int k = 0; k < this.exits[0].length; k++) {
                    this.exits[j][k] = sin.readInt();
                }
            }
            this.unitCount = sin.readInt();
            this.unitTypes = new int[this.unitCount];
            for (int i = 0; i < this.unitTypes.length; i++) {
                this.unitTypes[i] = sin.readInt();
            }
            this.enemyCount = sin.readInt();
            this.enemySpawns = new int[this.enemyCount][3];
            for (int i = 0; i < this.enemySpawns.length; i++) {
                this.enemySpawns[i][0] = sin.readInt();
                this.enemySpawns[i][1] = sin.readInt();
                this.enemySpawns[i][2] = sin.readInt();
            }
            this.adornmentCount = sin.readInt();
            this.adornmentTypes = new int[this.adornmentCount];
            for (int i = 0; i < this.adornmentTypes.length; i++) {
                this.adornmentTypes[i] = sin.readInt();
            }
            sin.close();
        } catch (IOException e) {
            // Anything read before the failure stays in the fields; the error is printed and the
            // stream closed.
            try {
                System.out.println("加载地图出错" + id);
                e.printStackTrace();
                dis.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Only the tiles are loaded, because loadMap builds no units, enemies or adornments. The view
     * starts at the top-left corner. If a step after image creation fails, the error is printed
     * and the partly painted image is still returned.
     */
    public final Image renderPreview(int levelId) {
        GameMap temp = new GameMap(this.context);
        Image tempImage = null;
        try {
            tempImage = Image.createImage(320, 192);
            temp.loadMap(levelId);
            temp.scroll(0, 0);
            temp.paint(tempImage.getGraphics(), 0, 0);
        } catch (Exception e) {
            System.out.println("000000000");
            e.printStackTrace();
        }
        return tempImage;
    }
}
