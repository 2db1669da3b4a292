package unnamed;

/**
 * 战斗地图读取器。
 */
final class BattleLoader extends Thread {
	/** 所属引擎 */
	private GameEngine owner;

	/** 位置数据 */
	private final int[] positions;

	/** 战斗标志 */
	private final boolean flag;

	/** 构造 */
	BattleLoader(GameEngine argOwner, int[] argPositions, boolean argFlag) {
		owner = argOwner;
		positions = argPositions;
		flag = argFlag;
	}

	/** 运行 */
	public final void run() {
		// Runs on its own thread; each advanceProgress call marks one loading step.
		try {
			GameEngine.advanceProgress();
			owner.battleScreen.startFight(true);
			GameEngine.advanceProgress();
			owner.battleScreen.startBattle(positions, flag,
					owner.world.renderPreview(GameEngine.battleMapId(owner)));
			GameEngine.advanceProgress();
			GameEngine.advanceProgress();
			// Loads resource set 1, passing the music setting.
			owner.musicPlayer.play(1, owner.musicOn);
			GameEngine.advanceProgress();
			System.gc();
			// The scene is marked ready only after every step succeeds; an exception leaves it not
			// ready.
			GameEngine.setSceneReady(owner, true);
		} catch (Exception e) {
			System.out.println("******************************战斗数据加载错误");
			e.printStackTrace();
		}
	}
}
