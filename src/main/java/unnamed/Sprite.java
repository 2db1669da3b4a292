/*
 * A game entity holding a tile-based position, `BoundedCounter` stats, the battle status fields, a
 * `ChainList` of skills and frame-based animation state. `startAnimation` picks an animation,
 * `advanceFrame` steps it every second tick, and `drawFrame` assembles the current frame from
 * parts described in short arrays. One static effect sheet is shared by all sprites; `setVisible`
 * marks the sprite dirty, and `drawEffect` plays that effect until the shared counter completes a
 * cycle.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	protected String name;

	protected String spritePath = null;

	public Image image = null; // 图像。

	protected String portraitPath = null; // 头像图片路径。

	public int x; // X坐标。
	public int y; // Y坐标。

	protected int lastX = 0;
	protected int lastY = 0;

	public BoundedCounter hpCounter = null;
	public BoundedCounter mpCounter = null;
	public BoundedCounter attackCounter = null;
	public int direction = 0;
	public BoundedCounter expCounter = null;
	public int baseSpeed = 0;

	protected int moveSpeed; // 每步移动的像素。

	protected boolean visible; // 精灵可见性。

	public BoundedCounter levelCounter; // 等级。

	public int id = -1;

	public ChainList actions = null; // 技能列表。

	public static SpriteSheet visibleEffect = null;

	public boolean moving;
	public boolean criticalHit;
	public boolean dying;
	public boolean jumping;
	public boolean actionBlocked;
	public boolean targetLocked;
	public int dotSkillId;
	public int stage;
	public int hitRate;
	public boolean guarded;
	public boolean canPickUp;
	public int critChance = 0;
	public int hp;
	public boolean collidable;
	public boolean described;
	public boolean flying;
	public int mp = 0;
	public int animIndex = 0;
	public int attack = 0;
	public int defense = 0;
	public int magicDefense = 0;
	public int score = 0;
	public int frameIndex = 0;
	public boolean hasTarget;
	public boolean directionChanged;
	public byte flightState;
	public int armor;
	public boolean needsRedrawFlag = false;
	public boolean needsRedraw;
	public int targetX;
	public boolean pathLocked;
	public int targetY;
	public int pathX;
	public boolean perfectHit;
	public int pathY;
	public int gold;
	public boolean frozen;
	public boolean stunned;
	public int subX;
	public int subY;
	public int damageDelay;
	private boolean animDone = false;
	public boolean reachedTarget = false;
	public byte actionCode;
	public ActionResource actionResource;
	private boolean dirty = false;

	// 以下为战斗状态，由 SkillPanel 写入、BattleScreen 按回合结算。
	public boolean hasActions; // 资源中带技能列表。
	public boolean hidden;
	public int sortOrder; // 0 为角色，1 为怪物。
	public int animFrame; // 站立动作。
	public int moveFrame; // 出手动作。
	public int castFrame; // 施法动作。
	public int idleFrame; // 轮到行动时的待命动作。
	public boolean acted; // 出手动作已播完。
	public boolean active;
	public boolean canReact;
	public boolean dotActive; // 持续伤害：每回合再受 dotDamage 点，持续 dotTurns 回合，自第 dotStartTurn 回合起。
	public int dotDamage;
	public int dotTurns;
	public int dotStartTurn;
	public boolean statusActive; // 状态技能 statusSkillId，持续 statusTurns 回合，自第 statusStartTurn 回合起。
	public int statusSkillId;
	public int statusTurns;
	public int statusStartTurn;
	public boolean hitStunned; // 与 stunned 一样停止行动 cooldown 回合。
	public int cooldown;
	public boolean selected;
	public int guardTurn; // guarded 为真时不受伤害，持续 guardDuration 回合。
	public int guardDuration;
	public boolean buffed; // 增益 buffSkill，持续 buffDuration 回合。
	public int buffSkill;
	public int buffTurn;
	public int buffDuration;
	public int statBonus; // 增益期间额外的护甲。

	static {
		try {
			// This runs once, when the class loads: 2 columns by 1 row in mode 0 gives two frames.
			// If loading throws, `visibleEffect` stays null.
			visibleEffect = new SpriteSheet(Image.createImage("/ResCGame/visable.png"), 2, 1, 0);
		} catch (IOException e) {
			System.out.println("精灵消失特效图");
			e.printStackTrace();
		}
	}

	public final void draw(Graphics g, int x, int y) {
		if (this.image != null) {
			g.drawImage(this.image, x, y, 0);
		}
	}

	public final void setPosition(int row, int col) {
		// Arguments are tile row and column, shifted left by 4 to give 16-pixel units: row 3,
		// column 5 gives y = 48, x = 80. The last position is set to the same point.
		this.lastY = this.y = row << 4;
		this.lastX = this.x = col << 4;
	}

	public final int getSlot() {
		return this.id;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final int getLastX() {
		return this.lastX;
	}

	public final void setLastX(int lastX) {
		this.lastX = lastX;
	}

	public final int getLastY() {
		return this.lastY;
	}

	public final void setLastY(int lastY) {
		this.lastY = lastY;
	}

	public final int getMoveSpeed() {
		return this.moveSpeed;
	}

	public final void setMoveSpeed(int moveSpeed) {
		this.moveSpeed = moveSpeed;
	}

	public final int getId() {
		return this.id;
	}

	/**
	 * 获取等级。
	 * 
	 * @return int
	 */
	public final int getLevel() {
		return this.levelCounter.getCurrent();
	}

	public final String getName() {
		return this.name != null ? this.name : null;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
		// Any change of visibility, even to the same value, starts the effect in `drawEffect`.
		this.dirty = true;
	}

	// 0~100 的随机值不超过 critChance 时，返回攻击计数器随机值的 1.5 倍。
	public final int rollDamage() {
		if (this.attackCounter != null) {
			// A crit roll of 21 on the attack counter gives 21 + 21/2 = 31 with integer division.
			// Without an attack counter the result is -1.
			if (new BoundedCounter(0, 100, 0).randomize() <= this.critChance) {
				int value = this.attackCounter.randomize();
				return value + value / 2;
			}
			return this.attackCounter.randomize();
		}
		return -1;
	}

	public final boolean startAnimation(int animation) {
		// A negative index is refused and leaves the current animation running. An accepted one
		// restarts at frame 0 and clears the done flag.
		if (animation >= 0) {
			this.animIndex = animation;
			this.frameIndex = 0;
			this.animDone = false;
			return true;
		}
		return false;
	}

	public final boolean advanceFrame(int animation, long tick, boolean freezable, short[][][] animations) {
		// 每两个 tick 推进一帧，播完后复位并返回 true。
		if (this.animIndex == animation && tick % 2L == 0L && !this.animDone) {
			if ((++this.frameIndex) >= animations[animation].length) {
				this.animDone = true;
				this.frameIndex = 0;
				return true;
			}
		}
		return false;
	}

	public final boolean drawFrame(Graphics g, int x, int y, short[][] frameNode, short[][][] frames,
			short[][][] animations, Image[] sheets) {
		// Layout: `animations[anim][frame][0]` names a row of `frames`. Entries from index 2 of
		// that row are parts: `[0]` picks a `frameNode` entry (sheet index, source x, y, width,
		// height), `[1]` is the transform, and `[2]` and `[3]` are offsets from x, y. The method
		// always returns true.
		for (int i = 2, length = frames[animations[this.animIndex][this.frameIndex][0]].length; i < length; i++) {
			g.drawRegion(
					sheets[frameNode[frames[animations[this.animIndex][this.frameIndex][0]][i][0]][0]],
					frameNode[frames[animations[this.animIndex][this.frameIndex][0]][i][0]][1],
					frameNode[frames[animations[this.animIndex][this.frameIndex][0]][i][0]][2],
					frameNode[frames[animations[this.animIndex][this.frameIndex][0]][i][0]][3],
					frameNode[frames[animations[this.animIndex][this.frameIndex][0]][i][0]][4],
					frames[animations[this.animIndex][this.frameIndex][0]][i][1],
					x + frames[animations[this.animIndex][this.frameIndex][0]][i][2],
					y + frames[animations[this.animIndex][this.frameIndex][0]][i][3], Graphics.TOP | Graphics.LEFT);
		}
		return true;
	}

	public final boolean setAction(int animation) {
		this.startAnimation(animation);
		// The animation is started, but the return value ignores whether `startAnimation` accepted
		// it.
		return false;
	}

	public final void clearSkills() {
		this.actions.clear();
	}

	public final void queueAction(int skillId, int skillLevel) {
		// The new skill is appended, so index count-1 is it. Each following step looks it up again
		// by that index; the slot is assigned before position and text are updated.
		this.actions.append(new Skill(skillId));

		((Skill)this.actions.findByKey(this.actions.getCount() - 1).value).setLevel(skillLevel);

		((Skill)this.actions.findByKey(this.actions.getCount() - 1).value).setSlot(this.nextActionType());
		((Skill)this.actions.findByKey(this.actions.getCount() - 1).value).updatePosition();
		((Skill)this.actions.findByKey(this.actions.getCount() - 1).value).updateText();
	}

	protected final byte nextActionType() {
		if (this.actions != null) {
			// Called after the append, so the count already includes the new skill. The first
			// skill gets slot 0; later ones take the previous skill's slot plus 1, wrapping: a
			// previous slot of 3 gives 4, which returns 0. This gives the sequence 0, 1, 2, 3, 0.
			if (this.actions.getCount() == 1) {
				return 0;
			} else {
				if (this.actions.isOccupied(this.actions.getCount() - 1)) {
					if ((((Skill)this.actions.findByKey(this.actions.getCount() - 2).value).slot + 1) == 4) {
						System.out.println("");
						return 0;
					} else {
						return (byte)((((Skill)this.actions.findByKey(this.actions.getCount() - 2).value).slot + 1));
					}
				}
			}
		}
		return 0;
	}

	public final int getSkillCount() {
		return this.actions.getCount();
	}

	public final Skill getSkill(int index) {
		return (Skill)this.actions.findByKey(index).value;
	}

	public final void loadActionResource(String extension) {
		if (this.actionResource == null) {
			// The resource is created once. Later calls with another extension keep the first one.
			this.actionResource = new ActionResource(this.id, extension);
		}
	}

	public final void drawEffect(Graphics g, int x, int y, int direction) {
		if (dirty) {
			// The cycle check comes before drawing, so the frame at the end is still drawn once.
			// `visibleEffect` is static, so all sprites advance the same counter.
			if (visibleEffect.isCycleDone()) {
				dirty = false;
			}
			visibleEffect.drawFrameAt(g, x, y, 0);
			visibleEffect.nextFrame();
		}
	}
}
