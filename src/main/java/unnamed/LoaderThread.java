package unnamed;

final class LoaderThread extends Thread {
  private GameEngine engine = null;

  LoaderThread(GameEngine engine) {
    this.engine = engine;
  }

  public final void run() {
    try {
      // Progress is advanced between steps so that the progress value printed on failure shows
      // which step threw.
      GameEngine.advanceProgress();
      engine.resourceLoader.setEnabled(false);
      GameEngine.advanceProgress();
      GameEngine.initSpriteArray(engine);
      GameEngine.advanceProgress();
      GameEngine.initWorld(engine);
      GameEngine.advanceProgress();
      GameEngine.initPanels(engine);
      GameEngine.advanceProgress();
      GameEngine.initStateTable(engine);
      GameEngine.advanceProgress();
      GameEngine.initIntroScreen(engine);
      GameEngine.advanceProgress();
      GameEngine.initHud(engine);
      GameEngine.advanceProgress();
      GameEngine.initShop(engine);
      GameEngine.advanceProgress();
      // Init order matters: world, panels and HUD must exist before the world update and message
      // queue.
      GameEngine.updateWorldIfNeeded(engine);
      GameEngine.advanceProgress();
      GameEngine.initMessageQueue(engine);
      GameEngine.advanceProgress();
      GameEngine.clearTitleMenu(engine);
      GameEngine.advanceProgress();
      GameEngine.setSceneReady(engine, true);
      GameEngine.advanceProgress();
      // battleHud may stay null after init, so refresh runs only when it exists.
      if (engine.battleHud != null) {
        engine.battleHud.refresh();
      }
      GameEngine.advanceProgress();
      // Music starts only after the scene has been marked ready.
      engine.resourceLoader.play(0, engine.musicOn);
    } catch (Exception e) {
      System.out.println("加载游戏出错" + GameEngine.progress);
      e.printStackTrace();
    }
  }
}
