/*
 * A labelled object that draws itself at a point, reporting success.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    String getLabel();

    boolean drawAt(Graphics graphics, int x, int y);
}
