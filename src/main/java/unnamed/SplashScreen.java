/*
 * Shows two centered logos on a white screen, each for one 2.5 second timer period, then hands
 * control to the menu. paint both draws and advances: stage 0 shows logo, stage 1 shows gmsLogo,
 * and a timer expiry moves on. On the second expiry it sets game state 10, loads resources, and
 * drops its images, the host's splashScreen reference and its own host reference so they can be
 * collected.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    private GameEngine game = null;
    private Image logo = null;
    private Image gmsLogo = null;
    private CountdownTimer timer = null;
    private byte stage = 0;

    public SplashScreen(GameEngine host) {
        this.game = host;
        this.timer = new CountdownTimer(2500L);
        this.timer.setRunning(true);

        try {
            this.logo = Image.createImage("/ResCGame/logo.png");
            this.gmsLogo = Image.createImage("/ResCGame/logogms.png");
        } catch (IOException ignored) {
        }

    }

    public final void paint(Graphics g) {
        if (this.game != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        }

        if (this.stage == 0 && this.logo != null) {
            g.drawImage(this.logo, (this.game.screenWidth - this.logo.getWidth()) / 2, (this.game.screenHeight - this.logo.getHeight()) / 2, 0);
        } else if (this.stage == 1 && this.gmsLogo != null) {
            g.drawImage(this.gmsLogo, (this.game.screenWidth - this.gmsLogo.getWidth()) / 2, (this.game.screenHeight - this.gmsLogo.getHeight()) / 2, 0);
        }

        // The same 2500 ms timer is restarted for stage 1, and the new logo first appears on the
        // next paint.
        if (this.stage == 0 && this.timer != null && this.timer.checkExpired()) {
            this.stage = 1;
            this.timer.setRunning(true);
        } else if (this.stage == 1 && this.timer != null && this.timer.checkExpired()) {
            this.game.setState(10);
            this.game.loadResources();
            System.out.println("加载菜单");
            this.logo = null;
            this.gmsLogo = null;
            this.game.splashScreen = null;
            this.game = null;
            System.gc();
        }

    }
}
