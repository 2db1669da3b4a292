/*
 * Background thread that builds the game through a fixed sequence of engine init steps.
 * GameEngine.advanceProgress is called before and after each step, so the progress value printed
 * on failure shows how far loading got. Music is disabled first and playback is started last. Any
 * exception ends the sequence at that step and is logged.
 */
package unnamed;

final class LoaderThread extends Thread {
  private GameEngine engine = null;

  LoaderThread(GameEngine engine) {
    this.engine = engine;
  }

  public final void run() {
    try {
      GameEngine.advanceProgress();
      engine.musicPlayer.setEnabled(false);
      GameEngine.advanceProgress();
      GameEngine.initActors(engine);
      GameEngine.advanceProgress();
      GameEngine.initWorld(engine);
      GameEngine.advanceProgress();
      GameEngine.initPanels(engine);
      GameEngine.advanceProgress();
      GameEngine.initStateTable(engine);
      GameEngine.advanceProgress();
      GameEngine.initIntroScreen(engine);
      GameEngine.advanceProgress();
      GameEngine.initPlaneMap(engine);
      GameEngine.advanceProgress();
      GameEngine.initRewardPanel(engine);
      GameEngine.advanceProgress();
      // Init order matters: world, panels and HUD must exist before the save load and talk dialog.
      GameEngine.loadSaveIfStarted(engine);
      GameEngine.advanceProgress();
      GameEngine.initTalkDialog(engine);
      GameEngine.advanceProgress();
      GameEngine.clearTitleMenu(engine);
      GameEngine.advanceProgress();
      // Set only after every init step above has returned; an exception earlier leaves it unset.
      GameEngine.setSceneReady(engine, true);
      GameEngine.advanceProgress();
      // hud may stay null after init, so refresh runs only when it exists.
      if (engine.hud != null) {
        engine.hud.refresh();
      }
      GameEngine.advanceProgress();
      // Runs only when all earlier steps succeeded, passing the engine's musicOn flag along.
      engine.musicPlayer.play(0, engine.musicOn);
    } catch (Exception e) {
      System.out.println("加载游戏出错" + GameEngine.progress);
      e.printStackTrace();
    }
  }
}
