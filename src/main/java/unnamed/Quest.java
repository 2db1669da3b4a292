/*
 * Holds one mission loaded from /ResMision/Mision plus its tag plus .zm, with its name, ids,
 * rewards, goal counters and trigger rectangle. Callers read fields through getters, match ids and
 * states, and test positions against the trigger zone with contains. refreshStatus moves the state
 * to 2 when the counters are satisfied, which isCompleted then reports. contains relies on the
 * zone built during loading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** 任务类 */
public final class Quest {
	/** 名称 name */
	private String name = null;
	/** 起始id */
	private int fromId = -1;
	/** 目标id */
	private int toId = -1;

	/** 触发块 */
	private TriggerRect zone = null;
	/** 计数器 */
	private CObjectCounter[] counters = null;

	/** 任务id */
	private int missionId = -1;
	/** 完成条件 */
	private int goal = -1;
	/** 奖励经验 */
	private int rewardExp = -1;
	/** 奖励物品 [物品id, 数量] */
	private int[][] rewards = null;
	/** 奖励金钱 */
	private int rewardGold = -1;
	/** 状态 */
	private int state = 0;
	/** 任务描述 */
	private String description = null;

	/**
	 * @param missionTag
	 *            任务标签
	 */
	public Quest(int missionTag) {
		loadMission(missionTag);
	}

	/** @return id */
	public final int getFromId() {
		return this.fromId;
	}

	/** @return id */
	public final int getToId() {
		return toId;
	}

	/** @return 完成条件是否为0 */
	public final boolean isGoalReached(int index) {
		// The index argument is ignored, and only a goal of exactly 0 counts as reached.
		if (0 == goal) {
			return true;
		}
		return false;
	}

	/** @param index state */
	public final void setState(int index) {
		this.state = index;
	}

	/** @return 名称 */
	public final String getName() {
		return this.name;
	}

	/** @return 任务描述 */
	public final String getDescription() {
		return this.description;
	}

	/**
	 * @param key
	 *            toId
	 * @return true/false
	 */
	public final boolean isToId(int key) {
		if (toId == key) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param id
	 * @return boolean
	 */
	public final boolean isQuest(int id) {
		if (missionId == id) {
			return true;
		} else {
			return false;
		}
	}

	/** @return missionId */
	public final int getId() {
		return missionId;
	}

	/** @return rewardExp */
	public final int getRewardExp() {
		return rewardExp;
	}

	/** @return rewards */
	public final int[][] getRewards() {
		return rewards;
	}

	/** @return counters */
	public final CObjectCounter[] getItems() {
		return counters;
	}

	/** @return rewardGold */
	public final int getRewardGold() {
		return rewardGold;
	}

	/** @return state */
	public final int getState() {
		return state;
	}

	/**
	 * 判断是不是当前状态
	 * 
	 * @param index
	 *            state
	 * @return true/false
	 */
	public final boolean isState(int index) {
		if (state == index) {
			return true;
		} else {
			return false;
		}
	}

	/** 根据计数器来判断任务是否达成 */
	public final void refreshStatus() {

		boolean achieved = false;
		// Counters are checked in order, and the first non-null one not beyond its max stops the
		// scan with achieved false. If every entry is null or beyond its max, achieved ends true,
		// while a null or empty array leaves it false. For example, with the first counter beyond
		// its max and the second not, the result is false.
		if (null != counters && counters.length > 0) {
			for (int i = 0; i < counters.length; i++) {
				if (null != counters[i] && !counters[i].isBeyondMax()) {
					achieved = counters[i].isBeyondMax();
					break;
				}
				achieved = true;
			}
		}
		if (achieved) {
			// Completed missions are in state 2, matching isCompleted.
			this.state = 2;
		}
	}

	/** @return 任务是否完成（状态为2） */
	public final boolean isCompleted() {
		if (state == 2) {
			return true;
		}
		return false;
	}

	/**
	 * 触发器
	 * 
	 * @param type
	 *            类型
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return true/false
	 */
	public final boolean contains(int type, int x, int y) {
		// Delegates to the trigger rectangle, which needs both the type and the point to match.
		return zone.contains(type, x, y);
	}

	/**
	 * 加载任务
	 * 
	 * @param missionTag
	 *            任务编号
	 */
	private void loadMission(int missionTag) {
		DataInputStream dataInputStream = null;
		try {
			// Fields are read in the file's fixed order, e.g. tag 3 loads /ResMision/Mision3.zm.
			dataInputStream = new DataInputStream(getClass().getResourceAsStream("/ResMision/Mision" + missionTag + ".zm"));
			name = dataInputStream.readUTF();
			state = dataInputStream.readInt();
			fromId = dataInputStream.readInt();
			toId = dataInputStream.readInt();
			missionId = dataInputStream.readInt();
			rewardExp = dataInputStream.readInt();
			rewardGold = dataInputStream.readInt();
			goal = dataInputStream.readInt();
			description = dataInputStream.readUTF();
			int count = dataInputStream.readInt();
			// A count outside 0 to 100 leaves the array null, and the loops below then throw into
			// the final catch, which logs it.
			if (count >= 0 && count <= 100) {
				counters = new CObjectCounter[count];
			}
			count = dataInputStream.readInt();
			if (count >= 0 && count <= 100) {
				rewards = new int[count][2];
			}
			// Rewards come before counters in the file even though the counter count was read
			// first, and each reward is an item id and amount pair.
			for (int i = 0; i < rewards.length; i++) {
				for (int j = 0; j < rewards[i].length; j++) {
					rewards[i][j] = dataInputStream.readInt();
				}
			}

			for (int n = 0; n < counters.length; n++) {
				int current = dataInputStream.readInt();
				int max = dataInputStream.readInt();
				// Each counter is built from a current and max int pair read from the file.
				counters[n] = new CObjectCounter(0, current, 0, max);
			}
			// The trigger zone is five shorts: type, x, y, width and height.
			short type = dataInputStream.readShort();
			short x = dataInputStream.readShort();
			short y = dataInputStream.readShort();
			short w = dataInputStream.readShort();
			short h = dataInputStream.readShort();
			zone = new TriggerRect(type, x, y, w, h);

			dataInputStream.readShort();// 空
			dataInputStream.close();
		} catch (IOException e) {
			System.out.println("加载任务错误" + missionId + e);
			e.printStackTrace();
			try {
				dataInputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			System.out.println("关闭加载任务错误" + missionId + e);
			e.printStackTrace();
		}
	}
}
