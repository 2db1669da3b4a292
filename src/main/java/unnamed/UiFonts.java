package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Shared UI font; the constants passed are the size, style and face codes of MIDP Font.getFont.
 */
public interface UiFonts {
	Font font = Font.getFont(64, 0, 8);
}
