/*
 * Thread that prepares a battle for its engine: it starts the fight, starts the battle with the
 * enemy ids, the loadAll flag and a preview of the engine's battle map, starts music, and marks
 * the scene ready last, advancing the progress counter between steps.
 */
package unnamed;

/**
 * 战斗地图读取器。
 */
final class BattleLoader extends Thread {
	/** 所属引擎 */
	private GameEngine owner;

	/** 敌人编号 */
	private final int[] enemyIds;

	/** 是否全载入 */
	private final boolean loadAll;

	/** 构造 */
	BattleLoader(GameEngine argOwner, int[] argEnemyIds, boolean argLoadAll) {
		owner = argOwner;
		enemyIds = argEnemyIds;
		loadAll = argLoadAll;
	}

	/** 运行 */
	public final void run() {
		try {
			GameEngine.advanceProgress();
			owner.battleScreen.startFight(true);
			GameEngine.advanceProgress();
			owner.battleScreen.startBattle(enemyIds, loadAll,
					owner.world.renderPreview(GameEngine.battleMapId(owner)));
			GameEngine.advanceProgress();
			GameEngine.advanceProgress();
			// Plays battle track 1 when music is on.
			owner.musicPlayer.play(1, owner.musicOn);
			GameEngine.advanceProgress();
			System.gc();
			// Reached only when no earlier step throws, since the catch below only logs.
			GameEngine.setSceneReady(owner, true);
		} catch (Exception e) {
			System.out.println("******************************战斗数据加载错误");
			e.printStackTrace();
		}
	}
}
