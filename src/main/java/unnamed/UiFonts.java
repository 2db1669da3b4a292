/*
 * One small, plain, proportional font, created once for UI text.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Shared UI font.
 */
public interface UiFonts {
	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
