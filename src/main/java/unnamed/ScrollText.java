/*
 * Scrolls a string through a clipped box one step per update call, pausing once it has passed out
 * and then restarting from the entry side. configureLayout must set the font and box first:
 * setText, setTextColor and setTextBounds only size the text once a font is known, and layout
 * derives characters per line, line count, text size and start position. paint draws at the stored
 * position shifted by scrollOffset and calls pause when the offset passes the exit threshold;
 * update then waits the given delay before tick resets offset and position.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn inside a clip box and scrolled past it: direction 1 scrolls up, 2 down, 3 left, 4
 * right.
 * After scrolling out it waits, then restarts from the start position.
 */
public final class ScrollText {
    private boolean wrapText = false;
    private String text = null;
    private int x = 0;
    private int y = 0;
    private int direction = 1;
    private Rect bounds = null;
    /**
     * Pixels scrolled since the last restart; paint applies it along the direction.
     */
    private int scrollOffset = 0;
    private int textWidth = 0;
    private int textHeight = 0;
    /**
     * Time pause was entered, used by tick to measure the delay.
     */
    private long lastTime = 0L;
    /**
     * True while scrolling; false during the wait after the text has passed out.
     */
    private boolean ready = true;
    /**
     * Extra pixels the text travels beyond the box before the pause starts.
     */
    private int margin = 20;
    private Font font = null;
    private int color = 0;
    private int charsPerLine = 1;
    private int lineCount = 1;
    private boolean autoScroll = true;
    /**
     * Inset from the box edge used when wrapped text is larger than the box.
     */
    private int gap = 2;
    /**
     * Position the text returns to after each pause, outside the box on the side it enters from.
     */
    private int startX = 0;
    private int startY = 0;
    private int lineSpacing = 0;
    private Rect clip = null;
    private int highlightColor;

    public static final ScrollText create() {
        return new ScrollText();
    }

    private ScrollText() {
        this.clip = new Rect();
        this.bounds = new Rect();
    }

    public final void setTextColor(String text, int color) {
        this.scrollOffset = 0;
        this.text = text;
        this.color = color;
        // Layout reuses the stored box, font and spacing; without a font it skips the size
        // calculations.
        if (this.text != null) {
            this.layout(this.bounds.posX, this.bounds.posY, this.bounds.width, this.bounds.height, this.font, this.lineSpacing);
        }

    }

    public final void setText(String text) {
        this.scrollOffset = 0;
        this.text = text;
        if (this.text != null) {
            this.layout(this.bounds.posX, this.bounds.posY, this.bounds.width, this.bounds.height, this.font, this.lineSpacing);
        }
    }

    public final void configure(String text, int posX, int posY, int boxWidth, int boxHeight, int mode,
                                Font font, int color, int highlightColor, boolean wrap, boolean scroll, int speed) {
        // Sets upward scrolling without wrap or auto scroll and lays out with zero spacing; a null
        // text leaves everything unchanged.
        if (text != null) {
            this.bounds.posX = posX;
            this.bounds.posY = posY;
            this.bounds.width = boxWidth;
            this.bounds.height = boxHeight;
            this.text = text;
            this.font = font;
            this.autoScroll = false;
            this.color = color;
            this.highlightColor = highlightColor;
            this.direction = 1;
            this.scrollOffset = 0;
            this.wrapText = false;
            this.fitBounds(this.bounds, this.font);
            this.layout(this.bounds.posX, this.bounds.posY, this.bounds.width, this.bounds.height, this.font, 0);
        }
    }

    public final void setTextBounds(String text, int posX, int posY, int boxWidth, int boxHeight, int mode) {
        // Needs a font already set, otherwise the call changes nothing.
        if (text != null && this.font != null) {
            this.bounds.posX = posX;
            this.bounds.posY = posY;
            this.bounds.width = boxWidth;
            this.bounds.height = boxHeight;
            this.text = text;
            this.scrollOffset = 0;
            this.fitBounds(this.bounds, this.font);
            this.layout(this.bounds.posX, this.bounds.posY, this.bounds.width, this.bounds.height, this.font, 0);
        }
    }

    /**
     * Widens (direction 1, 2) or heights (direction 3, 4) the box to one character plus 2 pixels when it
     * is smaller than a character, so at least one character fits.
     */
    private void fitBounds(Rect rect, Font textFont) {
        if (rect != null && textFont != null) {
            switch (this.direction) {
                case 1:
                case 2:
                    rect.width = TextPanel.charWidth(textFont) > rect.width ? TextPanel.charWidth(textFont) + 2 : rect.width;
                    return;
                case 3:
                case 4:
                    rect.height = TextPanel.charWidth(textFont) > rect.height ? TextPanel.charWidth(textFont) + 2 : rect.height;
                default:
            }
        }
    }

    public final void configureLayout(int posX, int posY, int palWidth, int palHeight, int direction, int color,
                                      int highlightColor, int lineSpacing, Font font, boolean wrapText, boolean autoScroll) {
        this.color = color;
        this.highlightColor = highlightColor;
        this.bounds.posX = posX;
        this.bounds.posY = posY;
        this.bounds.width = palWidth;
        this.bounds.height = palHeight;
        this.direction = direction;
        this.font = font;
        this.wrapText = wrapText;
        this.autoScroll = autoScroll;
        this.scrollOffset = 0;
        this.lineSpacing = lineSpacing;
        this.fitBounds(this.bounds, this.font);
    }

    private void layout(int palX, int palY, int palWidth, int palHeight, Font textFont, int spacing) {
        if (textFont != null && this.font != null) {
            this.bounds.posX = palX;
            this.bounds.posY = palY;
            this.bounds.width = palWidth;
            this.bounds.height = palHeight;
            this.fitBounds(this.bounds, this.font);
            int breaks = 0;
            if (this.text != null) {
                // the text needs at least as many lines as it has '>' separators
                for (int i = 0; i < this.text.length(); ++i) {
                    if (this.text.charAt(i) == '>') {
                        ++breaks;
                    }
                }

                this.lineSpacing = spacing;
                switch (this.direction) {
                    case 1:
                    case 2:
                        if (TextPanel.charWidth(textFont) + spacing > 0) {
                            // Example: box width 100, character width 12 and spacing 0 give 8
                            // characters per line; 20 characters then need 2 + 1 = 3 lines, or 4
                            // if the text holds four '>' marks.
                            this.charsPerLine = palWidth / (TextPanel.charWidth(textFont) + spacing);
                        }

                        if (this.charsPerLine > 0) {
                            this.lineCount = this.text.length() / this.charsPerLine + (this.text.length() % this.charsPerLine > 0 ? 1 : 0);
                        }

                        this.lineCount = this.lineCount > breaks ? this.lineCount : breaks;
                        break;
                    case 3:
                    case 4:
                        if (TextPanel.charWidth(textFont) + spacing > 0) {
                            // Sideways scrolling fixes the line count from the box height and
                            // spreads the text over it, e.g. height 60 and cell 12 give 5 lines,
                            // and 23 characters give 4 per line by integer division.
                            this.lineCount = palHeight / (TextPanel.charWidth(textFont) + spacing);
                        }

                        if (this.lineCount > 0) {
                            this.charsPerLine = this.text.length() / this.lineCount;
                        }

                        this.lineCount = this.lineCount > breaks ? this.lineCount : breaks;
                }
            }

            // Character width is used for both dimensions, so each cell is square: in the example
            // 8 × 12 = 96 wide and 4 × 12 = 48 tall.
            this.textWidth = (TextPanel.charWidth(textFont) + spacing) * this.charsPerLine;
            this.textHeight = (TextPanel.charWidth(textFont) + spacing) * this.lineCount;
        }

        switch (this.direction) {
            case 1:
                // Centred horizontally, e.g. (100 - 96) / 2 = 2. Without wrap the text begins at
                // the bottom edge, out of view; with wrap it begins centred, or gap pixels below
                // the top when taller than the box.
                this.x = palX + (palWidth - this.textWidth) / 2;
                this.y = palY + (this.wrapText ? (this.textHeight > palHeight ? this.gap : (palHeight - this.textHeight) / 2) : palHeight);
                this.startX = this.x;
                // Restarts begin at the bottom edge, even when the first pass began inside the
                // box.
                this.startY = palY + palHeight;
                break;
            case 2:
                this.x = palX + (palWidth - this.textWidth) / 2;
                // Mirror of the upward case: the text is placed above the box and moves down.
                this.y = palY - (this.wrapText ? (this.textHeight > palHeight ? this.gap + this.textHeight : (palHeight - this.textHeight) / 2) : palHeight);
                this.startX = this.x;
                this.startY = palY - palHeight;
                break;
            case 3:
                // Same choice along x: the right edge, or centred or gap-inset when wrapped.
                this.x = palX + (this.wrapText ? (this.textWidth > palWidth ? this.gap : (palWidth - this.textWidth) / 2) : palWidth);
                this.y = palY + (palHeight - this.textHeight) / 2;
                this.startX = palX + palWidth;
                this.startY = this.y;
                break;
            case 4:
                this.x = palX - (this.wrapText ? (this.textWidth > palWidth ? this.gap + this.textWidth : (palWidth - this.textWidth) / 2) : palWidth);
                this.y = palY + (palHeight - this.textHeight) / 2;
                this.startX = palX - palWidth;
                this.startY = this.y;
        }

    }

    public final void paint(Graphics g, boolean drawDebug) {
        int drawX = x;
        int drawY = y;
        g.setColor(color);
        switch (direction) {
            case 1:
                // The threshold is reached when the text's bottom is margin pixels above the box
                // top, e.g. y at posY + 100, height 48 and margin 20 pause after offset 168;
                // drawing continues at that offset while waiting.
                if (scrollOffset <= y - bounds.posY + textHeight + margin) {
                    drawY -= scrollOffset;
                } else {
                    drawY -= scrollOffset;
                    pause();
                }
                break;
            case 2:
                // Downwards the text leaves at the box's bottom edge.
                if (scrollOffset <= bounds.posY + bounds.height - y + margin) {
                    drawY += scrollOffset;
                } else {
                    drawY += scrollOffset;
                    pause();
                }
                break;
            case 3:
                // Same test along x for leftward scrolling.
                if (scrollOffset <= x - bounds.posX + textWidth + margin) {
                    drawX -= scrollOffset;
                } else {
                    drawX -= scrollOffset;
                    pause();
                }
                break;
            case 4:
                if (scrollOffset <= bounds.posX + bounds.width - x + margin) {
                    drawX += scrollOffset;
                } else {
                    drawX += scrollOffset;
                    pause();
                }
        }

        // The caller's clip is saved and restored so clipping to the box does not affect later
        // drawing.
        clip.posX = g.getClipX();
        clip.posY = g.getClipY();
        clip.width = g.getClipWidth();
        clip.height = g.getClipHeight();
        g.setClip(bounds.posX, bounds.posY, bounds.width, bounds.height);
        if (text != null && font != null) {
            TextPanel.drawMarkupText(g, text, drawX, drawY, charsPerLine, font, lineSpacing, color, highlightColor, -1);
        }

        g.setClip(clip.posX, clip.posY, clip.width, clip.height);
        // drawDebug outlines the box in the text color.
        if (drawDebug) {
            g.drawRect(bounds.posX, bounds.posY, bounds.width, bounds.height);
        }

    }

    public final boolean update(int step, long delay) {
        // Each call ticks by one pixel; delay is the wait in milliseconds between pause and
        // restart.
        if (this.autoScroll && (this.textHeight > this.bounds.height + this.gap || this.textWidth > this.bounds.width + this.gap)) {
            return this.tick(1, delay);
        } else {
            return this.tick(1, delay);
        }
    }

    private boolean tick(int step, long delay) {
        // While waiting nothing moves until delay has elapsed since pause; then offset and
        // position reset to the start and true is returned for that one call.
        if (!this.ready) {
            if (System.currentTimeMillis() - this.lastTime >= delay) {
                this.lastTime = System.currentTimeMillis();
                this.ready = true;
                this.scrollOffset = 0;
                this.x = this.startX;
                this.y = this.startY;
                return true;
            }
        } else {
            // While scrolling each call adds step, so speed is pixels per update call.
            this.scrollOffset += step;
        }

        return false;
    }

    private void pause() {
        // Only the first call records the time, so repeated paints past the threshold do not
        // extend the wait.
        if (this.ready) {
            this.lastTime = System.currentTimeMillis();
            this.ready = false;
        }

    }
}
