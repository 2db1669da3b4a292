/*
 * Shows a credits page once through the engine's story-text display, then waits for one of two
 * keys. Key -6 reloads resources and switches the engine to state 10. Key -7 returns to state 30
 * and keeps the loaded resources.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CreditsScreen extends Screen {
  /**
   * 0 until the first update has queued the text, then 1, so later updates do nothing.
   */
  private byte state;
  private GameEngine engine;

  CreditsScreen(GameEngine engine, GameEngine parent) {
    super(parent);
    this.engine = engine;
    this.state = 0;
  }

  public final void update() {
    switch (this.state) {
      case 0:
        // The string carries the same '<' and '>' marker characters that TextPanel.drawMarkupText
        // skips when drawing.
        GameEngine.showSceneText(this.engine, null,
            "-<游<戏<公<司<：示例工作室>-<程<序<：>-李明>-周华>-吴强>-<策<划<：>-郑丽>-<美<术<：>-孙伟>-钱芳(女)>===<您<的<需<要<就<是<我<们<的<努<力<！<非<常<感<谢<！===");
        this.engine.setSubState(9);
        this.engine.setState(130);
        this.engine.hud.setDialogVisible(false);
        this.state = 1;
      default:
    }
  }

  public final void onKeyPressed(int key) {
    // Keys are acted on only while the engine reports state 130, which update sets. Key -6 clears
    // the text, story image and resources, reloads them, and enters state 10.
    if (GameEngine.getStateOf(this.engine) == 130) {
      if (key == -6) {
        GameEngine.clearTextBox(this.engine, null);
        GameEngine.clearStoryImage(this.engine, null);
        GameEngine.releaseResourcesOf(this.engine);
        this.engine.loadResources();
        this.engine.setState(10);
        GameEngine.clearSubScreen(this.engine, null);
      } else {
        // -7 resumes play in state 30 and clears the text, image and sub-screen; resources are kept.
        if (key == -7) {
          this.engine.setState(30);
          GameEngine.clearTextBox(this.engine, null);
          GameEngine.clearStoryImage(this.engine, null);
          GameEngine.clearSubScreen(this.engine, null);
        }
      }
    }

  }

  public final void paint(Graphics gfx) {
    GameEngine.paintStoryOf(this.engine, gfx, "返回菜单", "继续游荡");
  }
}
