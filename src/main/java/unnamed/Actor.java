/*
 * Holds one party character, which loads its stats from a per-id resource file and derives its HP,
 * MP, attack and armor caps from strength or intelligence according to its growth type. Each
 * frame, update routes the actor through updateMovement. An actor with no leader turns its
 * direction flags into collision-checked moves, scrolls the map, detects enemy, adornment and exit
 * overlaps, and stores its map position in lastX/lastY. A follower copies its leader's flags and
 * replays the leader's recent positions from an eight-slot ring buffer. Static tables (mapFlags,
 * unitStates, monsterStates, exitTile) are shared by every actor and by the save code. placeOnTile
 * moves the actor onto a new map, restores the states recorded there and makes the followers snap
 * to the new position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Actor：玩家角色，管理属性、升级、技能、移动、跟随队长及绘制。
public final class Actor
extends Sprite {
    /**
     * Engine that supplies the HUD, frame counter, screen size, panels, music player and the list
     * of actors that placeOnTile resyncs.
     */
    private GameEngine game = null;
    /**
     * A non-null leader makes this actor a follower. The move and requestExit methods then ignore
     * input, and updateMovement replays the leader's trail instead.
     */
    private Sprite leader = null;
    /**
     * Selects the formulas: 0 uses strength for HP, attack and armor, and 1 uses intelligence for
     * attack and armor with a larger HP factor. Any other value matches no switch case, so those
     * stats are not set.
     */
    private int growthType;
    /**
     * Sheet built from spritePath. setFrame takes the facing (0 up, 1 down, 2 left, 3 right), and
     * setGrid/advanceGrid step the walk animation.
     */
    private SpriteSheet sprite;
    /**
     * Shared by all actors. It is loaded once in the static block and played after a level-up
     * while effectActive is set.
     */
    private static SpriteSheet levelSprite;
    public int strength;
    public int intelligence;
    /**
     * Tenths of the maximum attack that are taken off to get the minimum roll. For example, spread
     * 3 with max 20 gives a minimum of 14.
     */
    private int attackSpread = 0;
    /**
     * Percent dodge values. rollDodge uses min against much stronger enemies, max against much
     * weaker ones and current otherwise.
     */
    private BoundedCounter dodgeChance;
    private int baseHp = 0;
    private int baseMp = 0;
    private static byte[] mapFlags;
    /**
     * Set on level-up, and cleared in updateMovement once levelSprite reaches its last frame.
     */
    private boolean effectActive = false;
    /**
     * Cleared when an exit is refused and by placeOnTile. It is set again only on a frame where no
     * exit tile lies under the actor, so arriving on an exit tile does not send the actor straight
     * back.
     */
    private boolean exitArmed = true;
    /**
     * The four direction flags are set one at a time by the move methods. A follower overwrites
     * them each frame with its leader's values.
     */
    private boolean moveUp = false;
    private boolean moveDown = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;
    /**
     * Set by requestExit. An exit that crosses between a dungeon map and a normal map fires only
     * while this is set, and each move method clears it.
     */
    private boolean exitRequested = false;
    public boolean idlePending = false;
    public boolean enabled;
    /**
     * Drives regeneration. It is first started from updateMovement, not here.
     */
    private CountdownTimer regenTimer = new CountdownTimer();
    private int attackBonus = 0;
    private int armorBonus = 0;
    /**
     * Six equipped item ids. -1 marks an empty slot.
     */
    private int[] equipSlots = new int[]{-1, -1, -1, -1, -1, -1};
    private int spriteWidth = 0;
    private int spriteHeight = 0;
    /**
     * Ring buffer of leader map positions as [x, y]. The read index stays four slots ahead of the
     * write index mod 8, so the follower trails the leader by a few recorded steps.
     */
    private int[][] trail = null;
    private int trailWriteIndex = 0;
    private int trailReadIndex = 0;
    /**
     * 0 up, 1 down, 2 left, 3 right, matching the sprite frames chosen by the move methods.
     */
    public int facing = 0;
    /**
     * Indexed [map][unit][field], where field 0 is a saved tileY and field 1 is 0 (no record), 1
     * (shown) or -1 (hidden). The constructor allocates it as 46 x 30 x 2.
     */
    private static int[][][] unitStates;
    private PopupText hpPopup = null;
    private PopupText mpPopup = null;
    private PopupText expPopup = null;
    private PopupText levelPopup = null;
    /**
     * Label fields are prefixed to the numbers shown in the matching popups.
     */
    private String hpLabel = "\u751f\u547d";
    private String mpLabel = "\u9b54\u6cd5";
    private String expLabel = "\u7ecf\u9a8c";
    private String levelSuffix = "\u7ea7";
    public boolean paused2 = false;
    public boolean sleeping;
    public boolean hidden2 = false;
    /**
     * Two values read from the player file right after the dodge chance.
     */
    public int[] extraValues;
    public int spareA;
    public int spareB;
    public boolean spareC = false;
    public boolean spareD = false;
    /**
     * Indexed [dungeon index][enemy][0]. It is allocated by placeOnTile when entering a dungeon
     * and filled by restoreAfterBattle.
     */
    private static int[][][] monsterStates;
    public boolean spareE;
    /**
     * Set when this actor is repositioned at once (placeOnTile or the map-43 reset). Followers
     * read it through syncFromLeader and snap their trail to the new position.
     */
    private boolean syncPending = false;
    /**
     * Index into gameMap.exits, chosen while transitionState is 0 and used by placeOnTile once the
     * transition runs.
     */
    private static int exitTile;
    private static int musicTrack;
    /**
     * Factor applied to every amount in addExperience. enableDoubleExp raises it to 2.
     */
    private int expMultiplier = 1;

    static {
        // Runs once for the class. If the image fails to load, the exception is only printed.
        try {
            levelSprite = new SpriteSheet(Image.createImage("/ResCPlayer/level.png"), 10, 1, 0);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // There is one flag per map: map 0 starts at 1 and the rest at 2. A value of 2 makes
        // isFlagSet false. A value of 0 marks a map already visited for the experience bonus.
        Actor.mapFlags = new byte[]{1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        // The unit and monster tables start empty and are created later by the constructor,
        // placeOnTile or the save loaders.
        Actor.unitStates = null;
        Actor.monsterStates = null;
        exitTile = -1;
        musicTrack = -1;
    }

    /**
     * The stream fields are read in a fixed order that must match the .cp file layout byte for
     * byte. Any read that is added, removed or reordered shifts every field after it.
     */
    public Actor(int playerId, GameEngine gameEngine) {
        this.game = gameEngine;
        // player2 is only another name for this, so the fields below are set on the same object.
        Actor player2 = this;
        // The attack, HP and MP counters exist before any reading, so updateStats can set their
        // limits at the end.
        player2.attackCounter = new BoundedCounter(0, 0, 0);
        player2.hpCounter = new BoundedCounter(0, 0, 0);
        player2.mpCounter = new BoundedCounter(0, 0, 0);
        // For example, playerId 2 reads the resource /ResCPlayer/CPlayer2.cp.
        DataInputStream dataInputStream = new DataInputStream(player2.getClass().getResourceAsStream(new StringBuffer("/ResCPlayer/CPlayer").append(playerId).append(".cp").toString()));
        try {
            player2.id = dataInputStream.readInt();
            player2.name = dataInputStream.readUTF();
            player2.spritePath = dataInputStream.readUTF();
            player2.portraitPath = dataInputStream.readUTF();
            player2.x = dataInputStream.readInt();
            player2.y = dataInputStream.readInt();
            player2.baseHp = dataInputStream.readInt();
            player2.baseMp = dataInputStream.readInt();
            player2.moveSpeed = dataInputStream.readInt();
            player2.levelCounter = new BoundedCounter(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
            // The experience cap is the value from the file scaled by DataUtils.pow(1.15f,
            // starting level), cast down to int.
            player2.expCounter = new BoundedCounter(0, (int)(dataInputStream.readInt() * DataUtils.pow(1.15f, this.levelCounter.getCurrent())), 0);
            player2.attackSpread = dataInputStream.readInt();
            player2.critChance = dataInputStream.readInt();
            player2.strength = dataInputStream.readInt();
            player2.intelligence = dataInputStream.readInt();
            player2.growthType = dataInputStream.readInt();
            player2.visible = dataInputStream.readBoolean();
            player2.hasActions = dataInputStream.readBoolean();
            // The action count and the action pairs are present in the stream only when the
            // hasActions flag is set.
            if (this.hasActions) {
                int actionCount = dataInputStream.readInt();
                if (this.hasActions) {
                    this.actions = new ChainList();
                }
                for (int i = 0; i < actionCount; ++i) {
                    this.queueAction(dataInputStream.readInt(), dataInputStream.readInt());
                }
            }
            player2.hidden = false;
            player2.dodgeChance = new BoundedCounter(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
            player2.extraValues = new int[2];
            for (int i = 0; i < this.extraValues.length; ++i) {
                player2.extraValues[i] = dataInputStream.readInt();
            }
            player2.animFrame = dataInputStream.readInt();
            player2.defense = dataInputStream.readInt();
            player2.score = dataInputStream.readInt();
            // This int is read and dropped so that gold is read from its own position in the
            // stream.
            dataInputStream.readInt();
            player2.gold = dataInputStream.readInt();
            player2.sortOrder = 0;
            int level = this.levelCounter.getCurrent();
            // The stats read from the file are the level-1 values. Each starting level adds the
            // same per-level growth that a level-up adds (type 0: +2/+1, type 1: +1/+2). For
            // example, level 3 on type 0 adds 6 to strength and 3 to intelligence.
            player2.strength += player2.growthType == 0 ? level * 2 : level * 1;
            player2.intelligence += player2.growthType == 0 ? level * 1 : level * 2;
            // Besides setting the caps, updateStats fills HP and MP, so a freshly loaded actor
            // starts at full health.
            player2.updateStats();
            dataInputStream.close();
        }
        catch (IOException e) {
            try {
                dataInputStream.close();
            }
            catch (IOException closeException) {
                closeException.printStackTrace();
            }
            System.out.println(new StringBuffer("PLayer\u52a0\u8f7d\u9519\u8bef").append(e).toString());
        }
        try {
            // Built from spritePath as read above, with mirror applied to the fresh sheet before
            // it is used.
            player2.sprite = new SpriteSheet(Image.createImage(this.spritePath), 3, 4, 1);
            player2.sprite.mirror();
            if (player2.portraitPath != null) {
                player2.image = Image.createImage(player2.portraitPath);
            }
        }
        catch (IOException e) {
            System.out.println(new StringBuffer("\u89d2\u8272\u8d44\u6e90\u56fe").append(e).toString());
        }
        this.sprite.setFrame(0);
        // The frame size sets the collision box in updateMovement and tryMove and the screen-edge
        // limits.
        this.spriteWidth = this.sprite.getFrameWidth();
        this.spriteHeight = this.sprite.getFrameHeight();
        // All eight trail slots start at 0 until setLeader at the end fills them with the leader's
        // position.
        player2.trail = new int[8][2];
        player2.trailWriteIndex = 0;
        player2.trailReadIndex = 4;
        // Each actor built allocates a fresh table. States loaded with setUnitStates before the
        // actors are built are therefore replaced.
        Actor.unitStates = new int[46][30][2];
        player2.hpPopup = new PopupText();
        // Each popup gets its own color and shares UiFonts.font. The text is filled in later when
        // it is shown.
        player2.hpPopup.setStyle("", 65280, UiFonts.font);
        player2.mpPopup = new PopupText();
        player2.mpPopup.setStyle("", 255, UiFonts.font);
        player2.expPopup = new PopupText();
        player2.expPopup.setStyle("", 9109643, UiFonts.font);
        player2.levelPopup = new PopupText();
        player2.levelPopup.setStyle("", 16766720, UiFonts.font);
        // This must come after the trail is allocated, because setLeader calls syncTrail, which
        // writes into it.
        this.setLeader(ActionResource.leader);
        System.gc();
    }

    /**
     * Passing null makes this actor lead. syncTrail does nothing in that case, so the position
     * stays as loaded.
     */
    public final void setLeader(Sprite newLeader) {
        this.leader = newLeader;
        this.syncTrail();
    }

    /**
     * Returns -1 when the actor has no leader.
     */
    public final int getLeaderId() {
        if (this.leader != null) {
            return this.leader.getId();
        }
        return -1;
    }

    public final SpriteSheet getSprite() {
        return this.sprite;
    }

    /**
     * Appends a Skill built with 75. If append succeeds, the entry at key getCount() - 1 is taken
     * as the new skill, and it gets its level from nextActionType and a position update.
     */
    public final void learnSkill(int value) {
        if (this.actions.append(new Skill(75))) {
            ((Skill)this.actions.findByKey(this.actions.getCount() - 1).value).setLevel(this.nextActionType());
            ((Skill)this.actions.findByKey(this.actions.getCount() - 1).value).updatePosition();
        }
    }

    /**
     * Only the state field [1] is written, never the saved tileY. When the map is already loaded,
     * the change is also applied to the live unit. The call does nothing before unitStates exists,
     * and it returns 0 in both cases.
     */
    public static int setUnitState(int map, int unit, boolean active, GameMap gameMap) {
        if (unitStates != null) {
            Actor.unitStates[map][unit][1] = active ? 1 : -1;
            if (gameMap != null && gameMap.getMapId() == map) {
                gameMap.setUnitActive(unit, active);
            }
        }
        return 0;
    }

    /**
     * Setting both counters to their new maximum means every call, including the one on level-up,
     * fully heals HP and MP. The attack and armor updates come last so they read the final stats.
     */
    private void updateStats() {
        switch (this.growthType) {
            case 0: {
                // The HP cap is baseHp + strength*10 on type 0 and baseHp + strength*15 on type
                // 1. For example, baseHp 50 and strength 6 give 110 or 140. The current value is
                // then set to full.
                this.hpCounter.setMax(this.baseHp + this.strength * 10);
                this.hpCounter.setCurrent(this.hpCounter.getMax());
                break;
            }
            case 1: {
                this.hpCounter.setMax(this.baseHp + this.strength * 15);
                this.hpCounter.setCurrent(this.hpCounter.getMax());
                break;
            }
        }
        switch (this.growthType) {
            case 0: {
                // The MP cap uses *10 on both types. For example, baseMp 30 and intelligence 4 give
                // 70.
                this.mpCounter.setMax(this.baseMp + this.intelligence * 10);
                this.mpCounter.setCurrent(this.mpCounter.getMax());
                break;
            }
            case 1: {
                this.mpCounter.setMax(this.baseMp + this.intelligence * 10);
                this.mpCounter.setCurrent(this.mpCounter.getMax());
                break;
            }
        }
        this.updateAttack();
        this.updateArmor();
    }

    /**
     * Both known types return value * 2 (a left shift by one). Any other type returns 0.
     */
    private int doubleForType(int value) {
        switch (this.growthType) {
            case 0: {
                return value << 1;
            }
            case 1: {
                return value << 1;
            }
        }
        return 0;
    }

    /**
     * For example, type 0 with strength 10, spread 2 and attackBonus 5 gives base max 20 and min
     * 16, then max 25 and min 25 - 5 = 20.
     */
    private void updateAttack() {
        switch (this.growthType) {
            case 0: {
                this.attackCounter.setMax(this.doubleForType(this.strength));
                // The minimum is the maximum reduced by the attack spread. So the random roll
                // range is [max - max*attackSpread/10, max].
                this.attackCounter.setMin(this.attackCounter.getMax() - this.getAttackSpread());
                break;
            }
            case 1: {
                this.attackCounter.setMax(this.doubleForType(this.intelligence));
                this.attackCounter.setMin(this.attackCounter.getMax() - this.getAttackSpread());
                break;
            }
        }
        // The equipment bonus is applied after the type's base value. The minimum is then
        // recomputed because getAttackSpread depends on the new maximum.
        this.attackCounter.setMax(this.attackCounter.getMax() + this.attackBonus);
        this.attackCounter.setMin(this.attackCounter.getMax() - this.getAttackSpread());
    }

    /**
     * Both known types return the value unchanged. Any other type returns 0.
     */
    private int identityForType(int value) {
        switch (this.growthType) {
            case 0: {
                return value;
            }
            case 1: {
                return value;
            }
        }
        return 0;
    }

    /**
     * Armor is strength (type 0) or intelligence (type 1) plus the equipment bonus. For example,
     * intelligence 8 with armorBonus 3 gives 11.
     */
    private void updateArmor() {
        switch (this.growthType) {
            case 0: {
                this.armor = this.identityForType(this.strength);
                break;
            }
            case 1: {
                this.armor = this.identityForType(this.intelligence);
                break;
            }
        }
        this.armor += this.armorBonus;
    }

    /**
     * Integer division rounds down. For example, max 25 with spread 3 gives 75 / 10 = 7.
     */
    private int getAttackSpread() {
        return this.attackCounter.getMax() * this.attackSpread / 10;
    }

    /**
     * lastX and lastY are map-pixel coordinates, meaning the screen position plus the view offset,
     * as updateMovement stores them.
     */
    public final int getMapX() {
        return this.lastX;
    }

    public final int getMapY() {
        return this.lastY;
    }

    /**
     * Actor id 0 runs movement only in transitionState 0. In state 1 it lets the pending exit
     * finish through checkTileEvents, then resyncs from its leader. Other states skip it entirely.
     * Actors with other ids always go to updateMovement.
     */
    public final void update(GameMap gameMap) {
        if (this.id == 0) {
            switch (gameMap.transitionState) {
                case 0: {
                    this.updateMovement(gameMap);
                    return;
                }
                case 1: {
                    if (this.leader == null && this.visible) {
                        this.checkTileEvents(gameMap);
                        gameMap.updateAll(this);
                    }
                    this.syncFromLeader();
                    return;
                }
            }
            return;
        }
        this.updateMovement(gameMap);
    }

    /**
     * Invisible actors neither move, regenerate nor advance the level effect.
     */
    private void updateMovement(GameMap gameMap) {
        if (this.visible) {
            Actor player2 = this;
            if (player2.leader != null) {
                // 跟随者根据轨迹上相邻两点的位移确定朝向
                int direction;
                // The slot at the read index is compared with the next slot, which was written one
                // step later. The difference is older minus newer. For example, a leader going
                // from y 100 to y 104 gives deltaY -4, so the follower faces down (1). Equal slots
                // or a diagonal step fall back to the leader's facing.
                int deltaY = player2.trail[player2.trailReadIndex % player2.trail.length][1] - player2.trail[(player2.trailReadIndex + 1) % player2.trail.length][1];
                int deltaX = player2.trail[player2.trailReadIndex % player2.trail.length][0] - player2.trail[(player2.trailReadIndex + 1) % player2.trail.length][0];
                if (deltaY != 0 || deltaX != 0) {
                    if (deltaY == 0) {
                        direction = deltaX < 0 ? 3 : 2;
                    } else if (deltaX == 0) {
                        direction = deltaY < 0 ? 1 : 0;
                    } else {
                        direction = ((Actor)player2.leader).facing;
                    }
                } else {
                    direction = ((Actor)player2.leader).facing;
                }
                player2.facing = direction;
                player2.sprite.setFrame(player2.facing);
            }
            // When no flag is set the sprite holds grid 1. While moving it steps every second
            // frame.
            if (!player2.moveUp && !player2.moveDown && !player2.moveLeft && !player2.moveRight) {
                player2.sprite.setGrid(1);
            } else if (player2.game.frameCounter % 2 == 0) {
                player2.sprite.advanceGrid();
            }
            if (player2.leader == null) {
                gameMap.findNearbyNpc(player2.x, player2.y);
                // Breaking out of the labeled block skips the reset below it, so the first visible
                // enemy whose box contains the player wins. If no enemy does, encounter is
                // cleared.
                findEnemy: {
                    if (gameMap.enemyCount != 0 && gameMap.enemies != null) {
                        for (int i = 0; i < gameMap.enemies.length; ++i) {
                            if (gameMap.enemies[i] == null || !gameMap.enemies[i].isVisible()) continue;
                            // Hit boxes are placed 16 pixels up-left of the entity in screen
                            // space. The point tested is the player's screen position.
                            gameMap.enemyHitBoxes[i].setPosition(gameMap.enemies[i].getLastX() - 16 - gameMap.x, gameMap.enemies[i].getLastY() - 16 - gameMap.y);
                            // The hit box is in screen space, so it is tested against the screen
                            // position x/y, not against lastX/lastY.
                            if (!gameMap.enemyHitBoxes[i].contains(player2.x, player2.y)) continue;
                            gameMap.targetEnemyIndex = i;
                            gameMap.targetEnemy = gameMap.enemies[i];
                            gameMap.encounter = true;
                            break findEnemy;
                        }
                    }
                    gameMap.encounter = false;
                }
                findAdornment: {
                    if (gameMap.adornmentCount != 0 && gameMap.adornments != null) {
                        for (int i = 0; i < gameMap.adornments.length; ++i) {
                            // Only animated adornments can trigger. The first hit sets
                            // selectedAdornment and triggerActive, and if nothing is hit
                            // triggerActive is cleared.
                            if (gameMap.adornments[i] == null || !gameMap.adornments[i].animated) continue;
                            // Adornment boxes convert the tile column/row to pixels with << 4 (16
                            // pixels per tile), with an extra 8-pixel x shift.
                            gameMap.adornmentHitBoxes[i].setPosition((gameMap.adornments[i].tileCol << 4) - 16 - 8 - gameMap.x, (gameMap.adornments[i].tileRow << 4) - 16 - gameMap.y);
                            if (!gameMap.adornmentHitBoxes[i].contains(player2.x, player2.y)) continue;
                            gameMap.selectedAdornment = i;
                            gameMap.triggerActive = true;
                            break findAdornment;
                        }
                    }
                    gameMap.triggerActive = false;
                }
                // Exits are checked against lastX/lastY from the previous frame, before this
                // frame's movement is applied.
                player2.checkTileEvents(gameMap);
                // 角色靠近屏幕中心时滚动地图，否则移动角色自身
                if (player2.moveUp) {
                    player2.facing = 0;
                    float mapX = player2.lastX;
                    // Tenths of a tile at the current position. For example, lastX 40 gives 40 /
                    // 16 = 2.5, times 10 is 25, and mod 10 is 5. tryMove uses this to decide which
                    // side to slide toward.
                    int fractionBefore = (int)(mapX / 16.0f * 10.0f % 10.0f);
                    int fractionAfter = (int)((mapX + 16.0f) / 16.0f * 10.0f % 10.0f);
                    // The collision box is the lower half of the sprite, offset by half its
                    // height, so only the feet are checked against walls.
                    if (gameMap.canMove(player2.facing, player2.lastX, player2.lastY - player2.moveSpeed + player2.spriteHeight / 2, player2.spriteWidth, player2.spriteHeight / 2)) {
                        // The sprite itself moves while the map reports isOverTop or the sprite is
                        // below the center line, and otherwise the view scrolls. For example,
                        // screenHeight 320 and spriteHeight 32 give a line at 144, so y 200 moves
                        // the sprite and y 140 scrolls the map.
                        if (gameMap.isOverTop() || player2.y > (player2.game.screenHeight - player2.spriteHeight) / 2) {
                            if (player2.y > 0) {
                                player2.y -= player2.moveSpeed;
                                if (player2.y < 0) {
                                    player2.y = 0;
                                }
                            }
                        } else {
                            gameMap.moveView(0, -player2.moveSpeed);
                        }
                    } else {
                        // When the way is blocked, tryMove probes 10 pixels to each side
                        // horizontally and may shift the sprite sideways.
                        player2.tryMove(player2.facing, gameMap, player2.lastX, player2.lastY - player2.moveSpeed + player2.spriteHeight / 2, 10, 0, fractionBefore, fractionAfter);
                    }
                }
                if (player2.moveDown) {
                    player2.facing = 1;
                    float mapX = player2.lastX;
                    int fractionBefore = (int)(mapX / 16.0f * 10.0f % 10.0f);
                    int fractionAfter = (int)((mapX + 16.0f) / 16.0f * 10.0f % 10.0f);
                    if (gameMap.canMove(player2.facing, player2.lastX, player2.lastY + player2.moveSpeed + player2.spriteHeight / 2, player2.spriteWidth, player2.spriteHeight / 2)) {
                        // The threshold here is (screenHeight + spriteHeight) / 2, so the downward
                        // scroll starts just below the center.
                        if (gameMap.isOverBottom() || player2.y < (player2.game.screenHeight + player2.spriteHeight) / 2) {
                            if (player2.y < player2.game.screenHeight) {
                                player2.y += player2.moveSpeed;
                                // The bottom clamp leaves room for one more step. For example, 320
                                // - 32 - 4 - 1 = 283 when moveSpeed is 4.
                                if (player2.y > player2.game.screenHeight - player2.spriteHeight - player2.moveSpeed - 1) {
                                    player2.y = player2.game.screenHeight - player2.spriteHeight - player2.moveSpeed - 1;
                                }
                            }
                        } else {
                            gameMap.moveView(0, player2.moveSpeed);
                        }
                    } else {
                        player2.tryMove(player2.facing, gameMap, player2.lastX, player2.lastY + player2.moveSpeed + player2.spriteHeight / 2, 10, 0, fractionBefore, fractionAfter);
                    }
                }
                if (player2.moveLeft) {
                    player2.facing = 2;
                    float mapY = player2.lastY;
                    // For sideways moves the tile fraction is taken from lastY, since a blocked
                    // horizontal move slides vertically.
                    int fractionBefore = (int)((mapY - 16.0f) / 16.0f * 10.0f % 10.0f);
                    int fractionAfter = (int)(mapY / 16.0f * 10.0f % 10.0f);
                    if (gameMap.canMove(player2.facing, player2.lastX - player2.moveSpeed, player2.lastY + player2.spriteHeight / 2, player2.spriteWidth, player2.spriteHeight / 2)) {
                        if (gameMap.isOverLeft() || player2.x > (player2.game.screenWidth - player2.spriteWidth) / 2) {
                            if (player2.x > 0) {
                                player2.x -= player2.moveSpeed;
                                if (player2.x < 0) {
                                    player2.x = 0;
                                }
                            }
                        } else {
                            gameMap.moveView(-player2.moveSpeed, 0);
                        }
                    } else {
                        // offsetY 10 makes tryMove probe 10 pixels up and down instead.
                        player2.tryMove(player2.facing, gameMap, player2.lastX - player2.moveSpeed, player2.lastY + player2.spriteHeight / 2, 0, 10, fractionBefore, fractionAfter);
                    }
                }
                if (player2.moveRight) {
                    player2.facing = 3;
                    float mapY = player2.lastY;
                    int fractionBefore = (int)((mapY - 16.0f) / 16.0f * 10.0f % 10.0f);
                    int fractionAfter = (int)(mapY / 16.0f * 10.0f % 10.0f);
                    if (gameMap.canMove(player2.facing, player2.lastX + player2.moveSpeed, player2.lastY + player2.spriteHeight / 2, player2.spriteWidth, player2.spriteHeight / 2)) {
                        if (gameMap.isOverRight() || player2.x < (player2.game.screenWidth + player2.spriteWidth) / 2) {
                            if (player2.x < player2.game.screenWidth) {
                                player2.x += player2.moveSpeed;
                                if (player2.x > player2.game.screenWidth - player2.spriteWidth - player2.moveSpeed - 1) {
                                    player2.x = player2.game.screenWidth - player2.spriteWidth - player2.moveSpeed - 1;
                                }
                            }
                        } else {
                            gameMap.moveView(player2.moveSpeed, 0);
                        }
                    } else {
                        player2.tryMove(player2.facing, gameMap, player2.lastX + player2.moveSpeed, player2.lastY + player2.spriteHeight / 2, 0, 10, fractionBefore, fractionAfter);
                    }
                }
                // 43 号地图上的机关：把角色传回原点
                if (gameMap.getMapId() == 43 && gameMap.touchesTopLayer(player2.facing, player2.lastX, player2.lastY + player2.spriteHeight / 2, player2.spriteWidth, player2.spriteHeight / 2)) {
                    // 128 and 32 are map pixels, which is tile column 8 and row 2. The view is
                    // reset around them and the screen position is recomputed from the new start
                    // row and column.
                    player2.lastX = 128;
                    player2.lastY = 32;
                    gameMap.resetAndScroll(gameMap.getStartRow(player2.lastY), gameMap.getStartCol(player2.lastX));
                    player2.x = player2.lastX - (gameMap.getStartCol(player2.lastX) * 16);
                    player2.y = player2.lastY - (gameMap.getStartRow(player2.lastY) * 16);
                    player2.game.hud.showMessage("\u89e6\u52a8\u673a\u5173\uff0c\u4f20\u56de\u539f\u70b9\uff01", 2000);
                    // Setting syncPending lets the followers snap onto this new position instead
                    // of walking from the old one.
                    player2.syncPending = true;
                    player2.syncFromLeader();
                    player2.setVisible(true);
                }
                // These map coordinates are what exit checks, followers and getMapX/getMapY read
                // next frame, so they must be written after all moves and view scrolls.
                player2.setLastX(player2.x + gameMap.x);
                player2.setLastY(player2.y + gameMap.y);
                gameMap.updateAll(this);
            } else {
                // 跟随者：复制队长的移动状态，沿其历史轨迹移动
                this.syncFromLeader();
                player2.moveUp = ((Actor)player2.leader).moveUp;
                player2.moveDown = ((Actor)player2.leader).moveDown;
                player2.moveLeft = ((Actor)player2.leader).moveLeft;
                player2.moveRight = ((Actor)player2.leader).moveRight;
                player2.exitRequested = ((Actor)player2.leader).exitRequested;
                // The trail advances only while the leader is moving, so a follower stops when the
                // leader stops. For example, the first move writes slot 0 and reads slot 5, which
                // still holds the synced position, and the fourth move writes slot 3 and reads
                // slot 0, the first recorded step.
                if (player2.moveUp || player2.moveDown || player2.moveLeft || player2.moveRight) {
                    if (player2.leader != null) {
                        player2.trail[player2.trailWriteIndex % player2.trail.length][0] = ((Actor)player2.leader).lastX;
                        player2.trail[player2.trailWriteIndex % player2.trail.length][1] = ((Actor)player2.leader).lastY;
                        ++player2.trailWriteIndex;
                        ++player2.trailReadIndex;
                    }
                    player2.lastX = player2.trail[player2.trailReadIndex % player2.trail.length][0];
                    player2.lastY = player2.trail[player2.trailReadIndex % player2.trail.length][1];
                    // The follower's screen position is derived from its map position, using the
                    // view offset the leader has already applied this frame.
                    player2.x = player2.trail[player2.trailReadIndex % player2.trail.length][0] - gameMap.x;
                    player2.y = player2.trail[player2.trailReadIndex % player2.trail.length][1] - gameMap.y;
                }
            }
            // 每 10 秒恢复少量生命与魔法
            if (player2.regenTimer.isRunning()) {
                if (player2.regenTimer.checkExpired()) {
                    player2.hpCounter.offsetCurrent(4);
                    player2.mpCounter.offsetCurrent(2);
                }
            } else {
                // Because the timer starts on the first visible update, the first gain comes one
                // timer period after that update.
                player2.regenTimer.start(10000L);
            }
            // levelSprite is static, so each actor with effectActive set advances the same frame
            // sequence during its update. The frame is reset to 0 so the next level-up starts from
            // the beginning.
            if (player2.effectActive && Actor.levelSprite.advanceToLastFrame()) {
                Actor.levelSprite.setFrame(0);
                player2.effectActive = false;
            }
        }
    }

    /**
     * The leader's flag is cleared right after snapping, so the first follower that calls this
     * consumes it.
     */
    private void syncFromLeader() {
        if (this.leader != null) {
            this.syncPending = ((Actor)this.leader).syncPending;
            if (((Actor)this.leader).syncPending) {
                this.syncTrail();
                ((Actor)this.leader).syncPending = false;
            }
        }
    }

    /**
     * Returns -1 when no attack counter exists. Otherwise the result is the roll minus
     * targetDefense with no lower bound. On a critical hit, damage / 2 rounds down, so 15 gives 15
     * + 7 = 22 before defense.
     */
    public final int rollAttack(int targetDefense) {
        if (this.attackCounter != null) {
            // A roll of 0..100 at or below critChance counts as a critical hit, and the damage is 1.5x
            // before defense is subtracted. For example, a roll of 20 gives 20 + 10 -
            // targetDefense. The result can be negative.
            if (new BoundedCounter(0, 100, 0).randomize() <= this.critChance) {
                this.moving = true;
                this.criticalHit = true;
                int damage = this.attackCounter.randomize();
                return damage + damage / 2 - targetDefense;
            }
            return this.attackCounter.randomize() - targetDefense;
        }
        return -1;
    }

    /**
     * In state 0 each exit row is read as [top row, left col, target map, dest row, dest col,
     * width, height] in tiles. For example, row 5, col 10, width 2, height 1 covers tiles (5,10)
     * and (5,11), and lastX 170, lastY 85 (tile 10, 5) match it.
     */
    private void checkTileEvents(GameMap gameMap) {
        switch (gameMap.transitionState) {
            case 0: {
                for (int i = 0; i < gameMap.exits.length; ++i) {
                    if (this.lastY / 16 >= gameMap.exits[i][0] && this.lastY / 16 < gameMap.exits[i][0] + gameMap.exits[i][6] && this.lastX / 16 >= gameMap.exits[i][1] && this.lastX / 16 < gameMap.exits[i][1] + gameMap.exits[i][5]) {
                        // A target map flagged 2 refuses the exit. Only the first exit that
                        // matches is considered, since every branch returns.
                        if (mapFlags[gameMap.exits[i][2]] != 0 && mapFlags[gameMap.exits[i][2]] != 1) {
                            this.exitArmed = false;
                            this.game.hud.showMessage("\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8fd9\u4e48\u505a!");
                            return;
                        }
                        // 在副本与普通地图之间切换时需要按键确认
                        boolean crossesInstance = gameMap.dungeonIndex[gameMap.getMapId()] != -1 && gameMap.dungeonIndex[gameMap.exits[i][2]] == -1 || gameMap.dungeonIndex[gameMap.getMapId()] == -1 && gameMap.dungeonIndex[gameMap.exits[i][2]] != -1;
                        if (crossesInstance) {
                            // The message depends on which side of the crossing the current map is
                            // on.
                            if (gameMap.dungeonIndex[gameMap.getMapId()] == -1) {
                                this.showMessage("\u526f\u672c\u533a\u57df,\u4e2d\u5fc3\u952e\u8fdb\u5165");
                            } else {
                                this.showMessage("\u51fa\u526f\u672c\u540e,\u81ea\u52a8\u91cd\u7f6e");
                            }
                            // Crossing exits ignore exitArmed and fire only after requestExit.
                            // Turning the music player off and setting transitionState 1 hands the
                            // rest to the state-1 branch.
                            if (this.exitRequested) {
                                if (this.game.musicPlayer != null) {
                                    this.game.musicPlayer.setEnabled(false);
                                }
                                gameMap.nextToNpc = false;
                                gameMap.encounter = false;
                                exitTile = i;
                                gameMap.transitionState = 1;
                                this.exitRequested = false;
                            }
                        } else if (this.exitArmed) {
                            gameMap.nextToNpc = false;
                            gameMap.encounter = false;
                            exitTile = i;
                            gameMap.transitionState = 1;
                        }
                        return;
                    }
                }
                // exitArmed is re-armed only when no exit tile is under the player, so a refused
                // exit does not fire repeatedly while the player stands on it.
                this.exitArmed = true;
                return;
            }
            case 1: {
                // The exit recorded in exitTile is applied only after the map reports inTransition.
                if (!this.exitArmed || !gameMap.inTransition) break;
                try {
                    // An entry of -1 as mapId tells placeOnTile to take the destination map, row
                    // and column from exits[exitTile].
                    this.placeOnTile(gameMap, exitTile, -1, 0, 0);
                    // panels[3] is cast to MissionPanel. When its pending quest has id 20, that
                    // quest's state is set to 2.
                    Quest mission = ((MissionPanel)this.game.panels[3]).getPending();
                    if (mission != null && mission.getId() == 20) {
                        ((MissionPanel)this.game.panels[3]).setQuestState(20, 2);
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                this.showMessage(gameMap.getTitle());
                if (this.game.musicPlayer != null) {
                    this.game.musicPlayer.play(0, this.game.musicOn);
                }
            }
        }
    }

    public static int getMusicTrack() {
        return musicTrack;
    }

    private void showMessage(String message) {
        this.game.hud.showMessage(message);
    }

    public static void restoreAfterBattle(GameMap gameMap) {
        // This only records results on maps with a dungeon index: -1 if the targeted enemy is still
        // visible, otherwise 1.
        if (gameMap.targetEnemy != null && gameMap.dungeonIndex[gameMap.getMapId()] != -1) {
            monsterStates[gameMap.dungeonIndex[gameMap.getMapId()]][gameMap.targetEnemyIndex][0] = gameMap.targetEnemy.isVisible() ? -1 : 1;
        }
    }

    /**
     * The entry argument is used only when mapId is -1. Otherwise row and col give the destination
     * tile, for example row 3, col 7 giving map pixels (112, 48). The result is true whenever
     * gameMap is non-null.
     */
    public final boolean placeOnTile(GameMap gameMap, int entry, int mapId, int row, int col) {
        gameMap.releaseLevel();
        this.exitArmed = false;
        // The previous map id is saved before loadLevel, because the dungeon comparison below
        // needs both the old and the new map.
        int previousMap = gameMap.getMapId();
        if (gameMap != null) {
            if (mapId != -1) {
                this.lastX = col << 4;
                this.lastY = row << 4;
                gameMap.loadLevel(mapId, this.lastX, this.lastY);
            } else {
                this.lastX = gameMap.exits[entry][4] << 4;
                this.lastY = gameMap.exits[entry][3] << 4;
                gameMap.loadLevel(gameMap.exits[entry][2], this.lastX, this.lastY);
            }
            // Screen position is the map pixel position minus the loaded view's start column or
            // row times 16.
            this.x = this.lastX - (gameMap.getStartCol(this.lastX) << 4);
            this.y = this.lastY - (gameMap.getStartRow(this.lastY) << 4);
            // 恢复新地图上单位的保存状态
            for (int i = 0; i < Actor.unitStates.length; ++i) {
                for (int unit = 0; unit < gameMap.unitCount; ++unit) {
                    // A saved unit state of 0 means "never recorded" and leaves the unit as the
                    // map placed it. A value of 1 means shown and -1 means hidden.
                    if (Actor.unitStates[gameMap.getMapId()][unit][1] == 0) continue;
                    // For the newly loaded map, every unit with a recorded state gets its saved
                    // tileY and its shown or hidden state.
                    gameMap.units[unit].tileY = Actor.unitStates[gameMap.getMapId()][unit][0];
                    gameMap.units[unit].setVisible(Actor.unitStates[gameMap.getMapId()][unit][1] == 1);
                }
            }
            // 首次进入地图时获得经验
            if (gameMap.getMapId() >= 0 && Actor.mapFlags[gameMap.getMapId()] != 0) {
                // For example, first entry to map 12 gives 60 experience, times expMultiplier. The
                // flag then becomes 0, which also keeps isFlagSet true for that map.
                this.addExperience(gameMap.getMapId() * 5);
                Actor.mapFlags[gameMap.getMapId()] = 0;
            }
            // Leaving a map with dungeonIndex -1 for a dungeon allocates fresh monster states
            // sized index+1 by 20. Moving within dungeon maps restores the visibility
            // of enemies that were recorded.
            if (gameMap.dungeonIndex[previousMap] == -1) {
                if (gameMap.dungeonIndex[gameMap.getMapId()] != gameMap.dungeonIndex[previousMap]) {
                    Actor.monsterStates = new int[gameMap.dungeonIndex[gameMap.getMapId()] + 1][20][1];
                }
            } else if (gameMap.dungeonIndex[gameMap.getMapId()] != -1) {
                for (int i = 0; i < gameMap.dungeonIndex[gameMap.getMapId()] + 1; ++i) {
                    for (int enemy = 0; enemy < gameMap.enemyCount; ++enemy) {
                        // A monster state of 0 means no record, 1 means visible, and -1 means
                        // defeated or hidden (see restoreAfterBattle).
                        if (Actor.monsterStates[gameMap.dungeonIndex[gameMap.getMapId()]][enemy][0] == 0) continue;
                        gameMap.enemies[enemy].setVisible(Actor.monsterStates[gameMap.dungeonIndex[gameMap.getMapId()]][enemy][0] == 1);
                    }
                }
            } else {
                Actor.monsterStates = null;
            }
            // The flag is raised and every actor resynced, so followers jump to the new map
            // position instead of walking across it.
            this.syncPending = true;
            if (this.game != null && this.game.actors != null) {
                for (int i = 0; i < this.game.actors.length; ++i) {
                    if (this.game.actors[i] == null) continue;
                    this.game.actors[i].syncFromLeader();
                }
            }
            // The particle system is created only when the destination is map 42, whether given
            // directly or through the exit entry. Every other case clears it.
            if (mapId != 42) {
                if (entry < 0) {
                    gameMap.particles = null;
                    return true;
                }
                if (entry >= gameMap.exits.length) {
                    gameMap.particles = null;
                    return true;
                }
                if (gameMap.exits[entry][2] != 42) {
                    gameMap.particles = null;
                    return true;
                }
            }
            // A new ParticleSystem(20) is made on each arrival at map 42.
            gameMap.particles = new ParticleSystem(20);
            return true;
        }
        return false;
    }

    /**
     * Filling all eight slots with the leader's position keeps the follower on the leader until
     * real steps have replaced the old ones. Screen and map coordinates are both copied.
     */
    private void syncTrail() {
        if (this.leader != null) {
            for (int i = 0; i < this.trail.length; ++i) {
                this.trail[i][0] = ((Actor)this.leader).lastX;
                this.trail[i][1] = ((Actor)this.leader).lastY;
            }
            this.x = ((Actor)this.leader).x;
            this.y = ((Actor)this.leader).y;
            this.lastX = ((Actor)this.leader).lastX;
            this.lastY = ((Actor)this.leader).lastY;
        }
    }

    public static void setFlag(int map, byte flag) {
        // A value of 1 makes isFlagSet true and lets exits lead to the map. Since it is not 0, the
        // map still counts as unvisited for the entry experience.
        Actor.mapFlags[map] = 1;
    }

    /**
     * The sprite and stat popups are drawn only while visible. drawEffect and the HUD are painted
     * on every call, so the HUD is drawn from here.
     */
    public final void paint(Graphics graphics) {
        if (this.visible) {
            this.sprite.drawGrid(graphics, this.x, this.y);
            this.renderEffects(graphics, this.x, this.y);
        }
        this.drawEffect(graphics, this.x, this.y, 0);
        this.game.hud.paint(graphics);
    }

    public final void renderEffects(Graphics graphics, int px, int py) {
        if (this.hpPopup != null && this.hpPopup.isVisible()) {
            // Each popup rises from its own offset around the actor, so HP, MP, experience and
            // level texts do not overlap.
            this.hpPopup.drawRising(graphics, px - 30, py, 2, 48);
        }
        if (this.mpPopup != null && this.mpPopup.isVisible()) {
            this.mpPopup.drawRising(graphics, px, py + 12, 2, 48);
        }
        if (this.expPopup != null && this.expPopup.isVisible()) {
            this.expPopup.drawRising(graphics, px - 10, py + 3, 2, 48);
        }
        if (this.levelPopup != null && this.levelPopup.isVisible()) {
            this.levelPopup.drawRising(graphics, px + 8 + 9, py, 1, 32);
        }
    }

    public final void paintEffects(Graphics graphics) {
        if (this.visible && this.effectActive) {
            // The level-up animation is drawn at a fixed offset up and left of the actor's screen
            // position.
            Actor.levelSprite.drawCurrent(graphics, this.x - 42, this.y - 105);
        }
    }

    // 被阻挡时尝试沿垂直方向滑开
    private void tryMove(int direction, GameMap gameMap, int px, int py, int offsetX, int offsetY, int fractionBefore, int fractionAfter) {
        // Only screen x/y shift by moveSpeed, and the map never scrolls here. For vertical moves
        // (offsetX 10), open space 10 pixels to the right shifts right and open space to the left
        // shifts left. For horizontal moves (offsetY 10), the probes are above and below. When
        // both probes are open, both shifts apply in the same call.
        if (fractionBefore >= 1 && gameMap.canMove(direction, px + offsetX, py - offsetY, this.spriteWidth, this.spriteHeight / 2)) {
            if (offsetX != 0) {
                this.x += this.moveSpeed;
            }
            if (offsetY != 0) {
                this.y -= this.moveSpeed;
            }
        }
        if (fractionAfter < 9 && fractionAfter >= 0 && gameMap.canMove(direction, px - offsetX, py + offsetY, this.spriteWidth, this.spriteHeight / 2)) {
            if (offsetX != 0) {
                this.x -= this.moveSpeed;
            }
            if (offsetY != 0) {
                this.y += this.moveSpeed;
            }
        }
    }

    public final void addExperience(int amount) {
        // The multiplier is applied before the popup, so the shown number already includes double
        // experience.
        amount *= this.expMultiplier;
        // Invisible actors gain nothing. Only the HUD refresh at the end still runs.
        if (this.visible) {
            if (amount > 0) {
                this.expPopup.setVisible(true);
                this.expPopup.setText(new StringBuffer().append(this.expLabel).append(amount).toString());
            }
            // The level-up test is amount + current >= max - 1. For example, current 90, max 100
            // and amount 12 give 102 >= 99, so the actor levels up and keeps 2. A single call
            // raises at most one level.
            if (amount + this.expCounter.getCurrent() >= this.expCounter.getMax() - 1) {
                this.levelCounter.offsetCurrent(1);
                Actor player2 = this;
                // 按角色与等级学习或提升技能
                switch (player2.getId()) {
                    case 0: {
                        switch (player2.levelCounter.getCurrent()) {
                            case 5: {
                                player2.upgradeSkill(6);
                                if (Actor.findSkill(22, player2.actions) == null) {
                                    // A new skill is queued with queueAction and then looked up by
                                    // id for the HUD message. The check before it keeps a skill
                                    // from being added twice.
                                    player2.queueAction(22, 0);
                                    player2.game.hud.showMessage(new StringBuffer().append(player2.getName()).append("\u83b7\u5f97").append(Actor.findSkill(22, player2.actions).getName()).append("\u6280\u80fd").toString(), 2500);
                                }
                                break;
                            }
                            case 10: {
                                player2.upgradeSkill(6);
                                player2.upgradeSkill(22);
                                if (Actor.findSkill(73, player2.actions) == null) {
                                    player2.queueAction(73, 0);
                                    player2.game.hud.showMessage(new StringBuffer().append(player2.getName()).append("\u83b7\u5f97").append(Actor.findSkill(73, player2.actions).getName()).append("\u6280\u80fd").toString(), 2500);
                                }
                                break;
                            }
                            case 15: {
                                player2.upgradeSkill(6);
                                player2.upgradeSkill(22);
                                player2.upgradeSkill(73);
                                if (Actor.findSkill(8, player2.actions) == null) {
                                    player2.queueAction(8, 0);
                                    player2.game.hud.showMessage(new StringBuffer().append(player2.getName()).append("\u83b7\u5f97").append(Actor.findSkill(8, player2.actions).getName()).append("\u6280\u80fd").toString(), 2500);
                                }
                                break;
                            }
                            case 20: {
                                player2.upgradeSkill(6);
                                player2.upgradeSkill(22);
                                player2.upgradeSkill(73);
                                player2.upgradeSkill(8);
                                break;
                            }
                            case 25: {
                                player2.upgradeSkill(6);
                                player2.upgradeSkill(22);
                                player2.upgradeSkill(73);
                                player2.upgradeSkill(8);
                                break;
                            }
                            case 30: {
                                player2.upgradeSkill(6);
                                player2.upgradeSkill(22);
                                player2.upgradeSkill(73);
                                player2.upgradeSkill(8);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (player2.levelCounter.getCurrent()) {
                            case 10: {
                                player2.upgradeSkill(24);
                                player2.upgradeSkill(17);
                                break;
                            }
                            case 15: {
                                player2.upgradeSkill(24);
                                player2.upgradeSkill(17);
                                if (Actor.findSkill(37, player2.actions) == null) {
                                    player2.queueAction(37, 0);
                                    player2.game.hud.showMessage(new StringBuffer().append(player2.getName()).append("\u83b7\u5f97").append(Actor.findSkill(37, player2.actions).getName()).append("\u6280\u80fd").toString(), 2500);
                                }
                                break;
                            }
                            case 20: {
                                player2.upgradeSkill(24);
                                player2.upgradeSkill(17);
                                player2.upgradeSkill(37);
                                break;
                            }
                            case 25: {
                                player2.upgradeSkill(24);
                                player2.upgradeSkill(17);
                                player2.upgradeSkill(37);
                                break;
                            }
                            case 30: {
                                player2.upgradeSkill(24);
                                player2.upgradeSkill(17);
                                player2.upgradeSkill(37);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (player2.levelCounter.getCurrent()) {
                            case 20: 
                            case 25: 
                            case 30: {
                                player2.upgradeSkill(45);
                                player2.upgradeSkill(13);
                                break;
                            }
                        }
                        break;
                    }
                }
                // The overflow is computed against the old cap, so this must run before the cap is
                // replaced on the next line.
                this.expCounter.setCurrent(amount + this.expCounter.getCurrent() - this.expCounter.getMax());
                // The next cap is L*20 + L*L*15 + 1 for the new level L. For example, level 4
                // gives 80 + 240 + 1 = 321.
                this.expCounter.setMax(this.levelCounter.getCurrent() * 20 + this.levelCounter.getCurrent() * this.levelCounter.getCurrent() * 15 + 1);
                switch (player2.growthType) {
                    case 0: {
                        player2.strength += 2;
                        player2.intelligence += 1;
                        break;
                    }
                    case 1: {
                        player2.strength += 1;
                        player2.intelligence += 2;
                        break;
                    }
                }
                // The derived caps are recomputed after the stats change, and updateStats
                // also refills both counters to their new maximum.
                this.updateStats();
                // This starts the levelSprite animation that updateMovement plays and paintEffects
                // draws. The level popup shows the new level number followed by levelSuffix.
                this.effectActive = true;
                this.levelPopup.setVisible(true);
                this.levelPopup.setText(new StringBuffer().append(this.levelCounter.getCurrent()).append(this.levelSuffix).toString());
            } else {
                this.expCounter.offsetCurrent(amount);
            }
        }
        if (this.game != null && this.game.hud != null) {
            this.game.hud.refresh();
        }
    }

    /**
     * Followers cannot request exits. They copy the leader's exitRequested flag in updateMovement
     * instead.
     */
    public final void requestExit() {
        if (this.leader == null) {
            this.exitRequested = true;
        }
    }

    /**
     * Turning clears the other three flags, so only one direction is active. It also drops any
     * pending exit request. Followers ignore the call.
     */
    public final void moveUp() {
        if (this.leader == null) {
            this.sprite.setFrame(0);
            this.moveUp = true;
            this.moveDown = false;
            this.moveLeft = false;
            this.moveRight = false;
            this.exitRequested = false;
        }
    }

    /**
     * Only this direction's flag is cleared. A different direction that was set since keeps the
     * actor moving.
     */
    public final void stopUp() {
        this.moveUp = false;
        if (this.game != null && this.game.hud != null) {
            this.game.hud.showRandomTip();
        }
    }

    /**
     * Same rules as moveUp, with frame 1 and the down flag.
     */
    public final void moveDown() {
        if (this.leader == null) {
            this.sprite.setFrame(1);
            this.moveDown = true;
            this.moveUp = false;
            this.moveLeft = false;
            this.moveRight = false;
            this.exitRequested = false;
        }
    }

    public final void stopDown() {
        this.moveDown = false;
        if (this.game != null && this.game.hud != null) {
            this.game.hud.showRandomTip();
        }
    }

    /**
     * Same rules as moveUp, with frame 2 and the left flag.
     */
    public final void moveLeft() {
        if (this.leader == null) {
            this.sprite.setFrame(2);
            this.moveLeft = true;
            this.moveUp = false;
            this.moveDown = false;
            this.moveRight = false;
            this.exitRequested = false;
        }
    }

    public final void stopLeft() {
        this.moveLeft = false;
        if (this.game != null && this.game.hud != null) {
            this.game.hud.showRandomTip();
        }
    }

    /**
     * Same rules as moveUp, with frame 3 and the right flag.
     */
    public final void moveRight() {
        if (this.leader == null) {
            this.sprite.setFrame(3);
            this.moveRight = true;
            this.moveUp = false;
            this.moveDown = false;
            this.moveLeft = false;
            this.exitRequested = false;
        }
    }

    public final void stopRight() {
        this.moveRight = false;
        if (this.game != null && this.game.hud != null) {
            this.game.hud.showRandomTip();
        }
    }

    /**
     * Unlike updateStats, the new HP and MP caps are set here without refilling the current
     * values.
     */
    public final void addStats(Item item) {
        this.strength += item.getStrengthBonus();
        this.intelligence += item.getIntelligenceBonus();
        this.critChance += item.getCritBonus();
        this.attackBonus += item.getAttack();
        this.armorBonus += item.getDefense();
        this.updateAttack();
        this.updateArmor();
        this.hpCounter.setMax(this.baseHp + this.strength * (this.growthType == 1 ? 15 : 10));
        this.mpCounter.setMax(this.baseMp + this.intelligence * 10);
    }

    /**
     * This reverses addStats only if it is given the same item with the same bonuses, and it also
     * leaves the current HP and MP unchanged.
     */
    public final void removeStats(Item item) {
        this.strength -= item.getStrengthBonus();
        this.intelligence -= item.getIntelligenceBonus();
        this.critChance -= item.getCritBonus();
        this.attackBonus -= item.getAttack();
        this.armorBonus -= item.getDefense();
        this.updateAttack();
        this.updateArmor();
        this.hpCounter.setMax(this.baseHp + this.strength * (this.growthType == 1 ? 15 : 10));
        this.mpCounter.setMax(this.baseMp + this.intelligence * 10);
    }

    public final int getStrength() {
        return this.strength;
    }

    public final int getIntelligence() {
        return this.intelligence;
    }

    public final boolean useItem(Item item, GameMap gameMap) {
        if (item != null) {
            switch (item.getType()) {
                // A teleport item succeeds only with a destination whose map id is 0 or more and a
                // placeOnTile call that returns true.
                case 4: {
                    // 传送道具：数据为 地图、行、列
                    if (item.getDestination() != null && item.getDestination()[0] > -1 && this.placeOnTile(gameMap, -1, item.getDestination()[0], item.getDestination()[1], item.getDestination()[2])) {
                        if (this.game != null && this.game.hud != null) {
                            this.game.hud.refresh();
                        }
                        return true;
                    }
                    return false;
                }
                default: {
                    // Other items act only when isType(1). Their HP and MP bonuses are added to
                    // the current values, popups appear for non-zero bonuses, and the experience
                    // bonus goes through addExperience.
                    if (item.isType(1)) {
                        this.hpCounter.setCurrent(((ConsumableItem)item).getHpBonus() + this.hpCounter.getCurrent());
                        this.mpCounter.setCurrent(((ConsumableItem)item).getMpBonus() + this.mpCounter.getCurrent());
                        if (((ConsumableItem)item).getHpBonus() != 0) {
                            this.hpPopup.setVisible(true);
                            this.hpPopup.setText(new StringBuffer().append(this.hpLabel).append(((ConsumableItem)item).getHpBonus()).toString());
                        }
                        if (((ConsumableItem)item).getMpBonus() != 0) {
                            this.mpPopup.setVisible(true);
                            this.mpPopup.setText(new StringBuffer().append(this.mpLabel).append(((ConsumableItem)item).getMpBonus()).toString());
                        }
                        this.addExperience(((ConsumableItem)item).getExpBonus());
                        if (this.game != null && this.game.hud != null) {
                            this.game.hud.refresh();
                        }
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * All four direction flags are cleared whatever arguments are passed.
     */
    public final void stopMoving(boolean up, boolean down, boolean left, boolean right) {
        this.moveUp = false;
        this.moveDown = false;
        this.moveLeft = false;
        this.moveRight = false;
    }

    public final void setSlots(int[] slots) {
        // The source must hold at least six entries, or System.arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(slots, 0, this.equipSlots, 0, this.equipSlots.length);
    }

    /**
     * Returns the actor's own array, so writes through it change the equipment directly.
     */
    public final int[] getSlots() {
        return this.equipSlots;
    }

    public final boolean rollDodge(int enemyLevel) {
        // For example, at level 10 an enemy at level 6 (difference 4) uses dodgeChance max, an
        // enemy at level 13 (difference -3) uses min with a strict comparison, and anything in
        // between uses current.
        if (this.levelCounter.getCurrent() - enemyLevel > 3) {
            if (new BoundedCounter(0, 100, 0).randomize() <= this.dodgeChance.getMax()) {
                return true;
            }
        } else if (this.levelCounter.getCurrent() - enemyLevel <= -3) {
            if (new BoundedCounter(0, 100, 0).randomize() < this.dodgeChance.getMin()) {
                return true;
            }
        } else if (new BoundedCounter(0, 100, 0).randomize() <= this.dodgeChance.getCurrent()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the live shared array, not a copy.
     */
    public static byte[] getMapFlags() {
        return Actor.mapFlags;
    }

    public static int[][][] getUnitStates() {
        return Actor.unitStates;
    }

    public static void setMapFlags(byte[] flags) {
        // A null argument keeps the current flags. Otherwise the table is replaced by a copy that
        // may have a different length.
        if (flags != null) {
            Actor.mapFlags = new byte[flags.length];
            for (int i = 0; i < flags.length; ++i) {
                Actor.mapFlags[i] = flags[i];
            }
        }
    }

    /**
     * True for values 0 (visited) and 1 (opened), and false for 2.
     */
    public static boolean isFlagSet(int map) {
        return Actor.mapFlags[map] != 2;
    }

    public static void setUnitStates(int[][][] states) {
        // An empty table (a save without unit states) keeps the current one.
        if (states != null && states.length > 0) {
            // Every dimension is taken from the first map and first unit, so each row of states
            // must be at least that long.
            Actor.unitStates = new int[states.length][states[0].length][states[0][0].length];
            for (int i = 0; i < states.length; ++i) {
                for (int j = 0; j < states[i].length; ++j) {
                    for (int k = 0; k < states[i][j].length; ++k) {
                        Actor.unitStates[i][j][k] = states[i][j][k];
                    }
                }
            }
        }
    }

    public final void setSlot(int index, int value) {
        // index must be 0 to 5.
        this.equipSlots[index] = value;
    }

    private void upgradeSkill(int skillId) {
        // Skills stop at level 3. Each upgrade refreshes the skill text and shows the new level on
        // the HUD.
        if (Actor.findSkill(skillId, this.actions).getLevel() < 3) {
            Actor.findSkill(skillId, this.actions).setLevel(Actor.findSkill(skillId, this.actions).getLevel() + 1);
            Actor.findSkill(skillId, this.actions).updateText();
            this.game.hud.showMessage(new StringBuffer().append(Actor.findSkill(skillId, this.actions).getName()).append("\u5347\u5230").append(Actor.findSkill(skillId, this.actions).getLevel()).append("\u7ea7").toString(), 2500);
        }
    }

    private static Skill findSkill(int skillId, ChainList skills) {
        // A linear scan by skill id that returns the first match, or null when the actor does not
        // have that skill.
        for (int i = 0; i < skills.getCount(); ++i) {
            if (((Skill)skills.findByKey(i).value).getSkillId() != skillId) continue;
            return (Skill)skills.findByKey(i).value;
        }
        return null;
    }

    public final void enableDoubleExp(int value) {
        // From this call on, every amount passed to addExperience is doubled, including map-entry
        // and item experience.
        this.expMultiplier = 2;
    }

    public final boolean hasEquipped(int itemId) {
        if (this.equipSlots != null) {
            // Searching for -1 returns true whenever any slot is empty.
            for (int i = this.equipSlots.length - 1; i >= 0; --i) {
                if (this.equipSlots[i] != itemId) continue;
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isMoving() {
        // True while any direction flag is set. For a follower, these are the values copied from
        // its leader on the last update.
        if (this.moveDown || this.moveUp || this.moveLeft || this.moveRight) {
            return true;
        }
        return false;
    }
}
