/*
 * MIDlet entry point that shows one MainCanvas and forwards pause requests to its pauseGame.
 */
package GardaVex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMidlet extends MIDlet {
    // 主画布，负责主页面
    private MainCanvas canvas = null;

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    protected void startApp() {
        // 创建主页面，并且当成显示的主界面
        if (canvas == null) {
            // startApp can run again after a pause, so the canvas and its game thread are created
            // only once.
            canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
}
