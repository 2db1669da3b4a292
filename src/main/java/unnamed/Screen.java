/*
 * Abstract screen base; subclasses supply update, paint and key handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public Screen(GameEngine gameEngine)
    {

    }

    public abstract void update();

    public abstract void paint(Graphics graphics);

    public abstract void onKeyPressed(int keyCode);
}
