/*
 * Builds a map monster from a /ResCMonster record and moves it about at random. The constructor
 * reads the name, id and speed. With loadAll it also reads level-scaled stats, routes, queued
 * actions and extra combat values; without it, it skips the stat block and stops after visibility.
 * updateMonster picks a direction and calls walk each frame to go out and back along it, pausing
 * at random. drawMonster draws the sprite sheet at x and y.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 怪物类。从 /ResCMonster 资源读取属性，并在地图上随机走动。
 */
public final class Monster extends Sprite {
	/** 怪物资源前缀 */
	private String resPrefix = "/ResCMonster/CMonster";
	/** 怪物资源后缀 */
	private String resSuffix = ".cm";

	/** 格栅对象 */
	private SpriteSheet sprite = null;
	/** 需要设置随机走动方向 */
	private boolean needsPick = true;
	/** 每次走动的最大步数 */
	private int walkLimit;
	/** 步数计数，每4步累计一次 */
	private int stepCount = 0;
	
	/**  每次改变方向之前走的步数. */
	private int walkedSteps = 0;
	/** 方向 direction 	up,down,left,right.*/
	private int walkDirection = 0;
	/**每次走动中间休息一下. */
	private CountdownTimer idleTimer = new CountdownTimer();
	/** 1:向外走,-1:往回走. */
	private int moveDirection = 1;

	/** 本怪物的状态. */
	public int state = 0;
	/** 本怪物的路线列表. */
	public int[][] routes = null;
	/** 本怪物的路线数量. */
	private int routeCount;
	/** 随机数生成器. */
	private Random random;
	/**  本怪物是否阻挡物. */
	public boolean blocking;
	/** 本怪物是否飞行. */
	public boolean flying;
	/**  本怪物是否远程怪. */
	public boolean ranged;
	/**  本怪物是否死亡. */
	public boolean dead = false;
	/** 本怪物是否BOSS */
	public boolean boss;
	/** 朝向 */
	public byte facing;

	/** 是否有弹出项 */
	public boolean hasPopup;
	/** 是否读取额外属性，如血量，防御等 */
	public boolean hasExtra;
	/** 视野范围，玩家在此距离内时怪物追击 */
	public int sightRange;
	/** 战斗中轮到本怪物放技能 */
	public boolean casting;

	/**
	 * @param index
	 *            怪物资源编号
	 * @param loadAll
	 *            是否全载入
	 */
	public Monster(int index, boolean loadAll) {
		// The record path is prefix, index and suffix, e.g. index 5 gives
		// /ResCMonster/CMonster5.cm, and the reads below must match the file's field order
		// exactly.
		DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(resPrefix + index + resSuffix));
		try {
			name = dataInputStream.readUTF(); // Name
			// These two strings are read and discarded only to keep the stream aligned.
			dataInputStream.readUTF();
			dataInputStream.readUTF();
			id = dataInputStream.readInt();
			// Ids of 10000 or more use the second sprite image.
			if (id >= 10000) {
				loadSprite("/ResCMonster/2.png");
			} else {
				loadSprite("/ResCMonster/1.png");
			}
			dataInputStream.readInt();
			moveSpeed = dataInputStream.readInt();

			if (loadAll) {
				// Each stat below is a base plus the level times a per-level increase, read as two
				// ints, with the level taken as the counter's current value after
				// setCurrent(getMax()).
				levelCounter = new BoundedCounter(0, dataInputStream.readInt() + 1, 0);
				levelCounter.setCurrent(levelCounter.getMax());

				int cur;
				// HP and MP each read a first int, then a base and an increase. With base 100,
				// increase 10 and level 5, cur is 150, so the counter gets 151 as its second
				// argument and 150 as its third.
				hpCounter = new BoundedCounter(dataInputStream.readInt(), (cur = dataInputStream.readInt() + levelCounter.getCurrent() * dataInputStream.readInt()) + 1, cur);
				
				mpCounter = new BoundedCounter(dataInputStream.readInt(), (cur = dataInputStream.readInt() + levelCounter.getCurrent() * dataInputStream.readInt()) + 1, cur);
				
				cur = dataInputStream.readInt() + levelCounter.getCurrent() * dataInputStream.readInt();
				// Attack spans from the scaled value to that value plus a further range int from
				// the file.
				attackCounter = new BoundedCounter(cur, cur + dataInputStream.readInt(), 0);
				armor = dataInputStream.readInt() + levelCounter.getCurrent() * dataInputStream.readInt();
				
				stage = dataInputStream.readInt() + levelCounter.getCurrent() * dataInputStream.readInt();
				
				expCounter = new BoundedCounter(0, 0, dataInputStream.readInt() + levelCounter.getCurrent() * dataInputStream.readInt());
			} else {
				// The 64 bytes skipped equal the 16 ints the loadAll branch reads: 1 level, 3 hp,
				// 3 mp, 3 attack and 2 each for armor, stage and exp.
				dataInputStream.skipBytes(64);
			}

			visible = dataInputStream.readBoolean();

			if (loadAll) {
				hasActions = dataInputStream.readBoolean();
				routeCount = dataInputStream.readInt();
				// Each route is a pair of ints read in order.
				routes = new int[routeCount][2];
				for (int i = 0; i < routeCount; i++) {
					for (int j = 0; j < routes[i].length; j++) {
						routes[i][j] = dataInputStream.readInt();
					}
				}
				// 读取行动列表
				int count = dataInputStream.readInt();
				// A new action list is created only with hasActions; otherwise queued actions go to
				// the existing list.
				if (hasActions) {
					actions = new ChainList();
				}
				for (int i = 0; i < count; i++) {
					// Each action is two ints passed straight to queueAction.
					queueAction(dataInputStream.readInt(), dataInputStream.readInt());
				}
				hidden = false;
				// 暴击率
				critChance = dataInputStream.readInt();
				// 方向
				facing = dataInputStream.readByte();
				hasExtra = dataInputStream.readBoolean();
				// Without the flag, animFrame, defense, score and gold keep their previous values
				// and sortOrder is not set.
				if (hasExtra) {
					// 怪物属性
					animFrame = dataInputStream.readInt();
					defense = dataInputStream.readInt();
					score = dataInputStream.readInt();
					gold = dataInputStream.readInt();
					// animIndex starts at animFrame.
					this.animIndex = this.animFrame;
					sortOrder = 1;
				}
				dataInputStream.close();
			} else {
				dataInputStream.close();
			}
		} catch (IOException e) {
			try {
				dataInputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.out.println("Monster加载错误" + e);
		}
		// Set after the read whether or not it failed. A walkLimit of 12 turns the monster after
		// 12 counted steps, which is 48 walk calls.
		walkLimit = 12;
		state = 1;
		random = new Random();
	}

	/**
	 * 读取资源加载SpriteSheet
	 * 
	 * @param path
	 *            图片路径
	 */
	private void loadSprite(String path) {
		try {
			sprite = new SpriteSheet(Image.createImage(path), 3, 1, 1);
		} catch (IOException e) {
			System.out.println("加载移动资源图");
			e.printStackTrace();
		}
		sprite.setFrame(0);
		sprite.setGrid(0);
	}

	/**
	 * 随机走动
	 * 
	 * @param map
	 *            当前地图
	 */
	public final void updateMonster(GameMap map) {
		idleTimer.checkExpired();
		// When not resting, only a value of 99 passes, so each call has a 1 in 100 chance to start
		// the idle timer with 1000.
		if (!idleTimer.isRunning() && ((random.nextInt() >>> 1) % 100) > 98) {
			idleTimer.start(1000L);
		}
		if (!idleTimer.isRunning()) {
			// A new direction is picked only after the previous out-and-back trip ends, and both
			// step counters restart from 0.
			if (this.needsPick) {
				// Directions 0 and 1 move up and down on lastY, and 2 and 3 move left and right on
				// lastX.
				this.walkDirection = (((random.nextInt() >>> 1) % 4));
				this.stepCount = 0;
				this.walkedSteps = 0;
				this.needsPick = false;
			}
			switch (this.walkDirection) {
			case 0:
				this.lastY = walk(map, this.lastY, -1);
				break;
			case 1:
				this.lastY = walk(map, this.lastY, 1);
				break;
			case 2:
				this.lastX = walk(map, this.lastX, -1);
				break;
			case 3:
				this.lastX = walk(map, this.lastX, 1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 怪物行走
	 * 
	 * @param map
	 *            地图
	 * @param coord
	 *            当前坐标
	 * @param step
	 *            方向(+1/-1)
	 * @return 行走后的坐标
	 */
	private int walk(GameMap map, int coord, int step) {
		// Moves moveSpeed pixels per call, reversed when returning.
		int newCoord = coord + this.moveSpeed * moveDirection * step;
		// Every fourth call counts one step, added going out and subtracted coming back. For
		// example, after 48 outward calls walkedSteps reaches 12 and the monster turns.
		this.stepCount++;
		if (this.stepCount % 4 == 0) {
			this.walkedSteps += this.moveDirection;
			stepCount = 0;
		} 
		// The turn and return checks come before the map check, so a move on a turning call is not
		// tested against the map.
		if (this.moveDirection == 1 && this.walkedSteps >= this.walkLimit) {
			moveDirection = -1;
		} else if (this.moveDirection == -1 && this.walkedSteps == 0) {
			this.needsPick = true;
			this.moveDirection = 1;
		} else if (!map.isAreaFree(this.walkDirection < 2 ? this.lastX : newCoord, this.walkDirection < 2 ? newCoord : this.lastY)) {
			// Directions 0 and 1 walk on y, 2 and 3 on x; a blocked step is not taken.
			this.moveDirection = -1;
			return coord;
		}
		return newCoord;
	}

	/**
	 * 绘制怪物本身
	 * 
	 * @param g
	 *            图形上下文
	 */
	public final void drawMonster(Graphics g) {
		// An invisible monster skips the sprite but still draws its effect layer.
		if (visible) {
			sprite.advanceGrid();
			sprite.drawGrid(g, x, y);
		}
		drawEffect(g, x, y, 0);
	}
}
