/*
 * Full-screen MIDP canvas that creates a 320x240 GameEngine and drives it from its own thread,
 * which updates the game and then forces a repaint, over and over. paint draws the engine's scene,
 * key presses and releases go to the engine, and pauseGame lets the MIDlet open the engine's right
 * menu.
 */
package GardaVex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameEngine;

// 主画布
public final class MainCanvas extends Canvas implements Runnable {
    // 父程序的引用
    private MyMidlet midlet = null;
    // 总管世界的进程
    private GameEngine engine = null;

    public MainCanvas(MyMidlet m) {
        midlet = m;

        // 全屏
        this.setFullScreenMode(true);
        // 创造的世界
        engine = new GameEngine(320, 240, m);
        // 空间的线程
        new Thread(this).start();
    }

    protected final void paint(Graphics g) {
        // 在空间粘贴画面
        engine.renderScene(g);
    }

    /**
     * Called from MyMidlet.pauseApp; outside state 30, or with no right menu, it changes nothing.
     */
    public final void pauseGame() {
        // 游戏处于状态 30 时打开右侧菜单并切换到状态 40
        if (engine.rightMenu != null
            && engine.getState() == 30) {
            engine.rightMenu.setActive(true);
            engine.setState(40);
        }
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void keyPressed(int keyCode) {
        // 处理各按键事件
        engine.handleKey(keyCode);
        super.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // 处理按键状态更新
        engine.handleKeyRelease(keyCode);
        super.keyReleased(keyCode);
    }

    public final void run() {
        // 主循环
        while (true) {
            engine.updateGame();
            // 刷新
            this.repaint(0, 0, 320, 240);
            // serviceRepaints blocks until paint has run, so each update is drawn before the next
            // one starts; no delay is added between frames.
            this.serviceRepaints();
        }
    }
}
