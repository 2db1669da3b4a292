/*
 * Lays out and draws text on a grid where every char takes the width of the glyph 国, and provides
 * static helpers for outlined strings, digit images and a framed label. An instance is configured
 * with a region and font, then given text via setText. It reveals the text one cell at a time
 * through advanceLine, or all at once through showAll. Paint draws from the page's first char up
 * to the reveal cursor. Text is split into pages of rows*columns chars: nextPage moves the window,
 * and isPageDone and isTextDone report progress.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel {
  /**
   * Counts paint calls that had text; used to trigger System.gc periodically.
   */
  private long tick = 0L;
  private int originX = 0;
  private int originY = 0;
  private int cellWidth = 0;
  private int cellHeight = 0;
  private int columns = 0;
  private int rows = 0;
  /**
   * Chars per page, rows*columns; every page starts at a multiple of it.
   */
  private int cellCount = 0;
  private Font font = null;
  private String text = null;
  /**
   * rowCursor and colCursor hold the grid position, recomputed on every paint. textCursor is the
   * reveal index within the current page's range, and pageCursor selects the page.
   */
  private BoundedCounter rowCursor = null;
  private BoundedCounter colCursor = null;
  private BoundedCounter textCursor = null;
  private BoundedCounter pageCursor = null;
  private int padX = 0;
  private int padY = 0;
  private int defaultColor = 0;
  private int textColor = 0;
  private int shadowColor = 0;
  private static Image imgMultiply = null;
  private static Image imgColon = null;
  private static Image imgChar = null;
  private static Image[] digitImages = null;
  private static ColorRectDrawer renderer = null;

  static {
    // Digit frames are indexed by digit value. If a load fails, it is logged and that field and
    // every field assigned after it stay null.
    try {
      digitImages = SpriteSheet.splitFrames(
          javax.microedition.lcdui.Image.createImage("/Tools/blue_number.png"), 10, 1);
      imgChar = javax.microedition.lcdui.Image.createImage("/Tools/char.png");
      imgMultiply = javax.microedition.lcdui.Image.createImage("/Tools/multiply.png");
      imgColon = javax.microedition.lcdui.Image.createImage("/Tools/maohao.png");
      renderer = new ColorRectDrawer();
    } catch (IOException e) {
      System.out.println("加载数字出错" + e);
      e.printStackTrace();
    }
  }

  /**
   * Centres a label on cx inside a filled, decorated box whose top is one glyph width above
   * baselineY, then draws the text with an outline. The screen width is taken as 320. With textW
   * 60 and cx 300, the right edge 330 exceeds it, so boxLeft moves from 270 by 330-320+2 to 258.
   */
  public static void drawBoxedLabel(Graphics gfx, String text, int cx, int baselineY,
                                    Font font, int textColor, int bgColor) {
    gfx.setFont(font);
    gfx.setColor(textColor);
    int textW = textWidth(text, font);
    int charH = font.stringWidth("国");
    int boxLeft = cx - textW / 2;
    int boxTop = baselineY - charH;
    // A box past either screen edge is moved back inside with a 2px margin.
    if (boxLeft < 0) {
      boxLeft = 2;
    } else if (cx + textW / 2 > 320) {
      boxLeft -= cx + textW / 2 - 320 + 2;
    }
    gfx.setColor(13808780);
    gfx.fillRect(boxLeft - 3, boxTop - 1, textW + 4, charH + 4);
    renderer.drawRandomRect(gfx, boxLeft - 3, boxTop - 1, textW + 4, charH + 4);
    drawOutlinedString(gfx, text, boxLeft + textW / 2, baselineY, textColor,
                       bgColor, Graphics.HCENTER | Graphics.BASELINE);
  }

  /**
   * Rebuilds the page and reveal cursors from the current text before dropping it, so paint draws
   * nothing until setText is called again.
   */
  public final void reset() {
    computePageCount();
    createCursors();
    text = null;
    System.gc();
  }

  /**
   * All three cursors start at 0, and textCursor spans one full page until updateCursors
   * repositions it.
   */
  private void createCursors() {
    rowCursor = new BoundedCounter(0, rows, 0);
    colCursor = new BoundedCounter(0, columns, 0);
    textCursor = new BoundedCounter(0, cellCount, 0);
  }

  private void computePageCount() {
    if (text != null) {
      // Ceiling division: 25 chars with 10 cells gives 3 pages, 20 gives 2, 5 gives 1. cellCount
      // must be nonzero or this divides by zero.
      int numPages = text.length() < cellCount ? 1 :
          text.length() / cellCount +
          (text.length() % cellCount == 0 ? 0 : 1);
      pageCursor = new BoundedCounter(0, numPages, 0);
    }
  }

  /**
   * Cells are square, sized by the glyph width of 国, with 1px horizontal and 2px vertical gaps,
   * and the grid is centred in the region and then moved 2px up and left. For example, a 200x100
   * region with 16px glyphs gives 11 columns, 5 rows and 55 cells. originX is then startX+4 (13
   * spare pixels, half 6, minus 2), and originY is startY+3.
   */
  public final void configure(int startX, int startY, int width, int height,
                              int canvasW, int canvasH, Font font,
                              int unused, int textColor, int shadowColor,
                              int unused2, int unused3) {
    this.textColor = textColor;
    this.shadowColor = shadowColor;
    cellWidth = font.stringWidth("国");
    cellHeight = font.stringWidth("国");
    columns = width / (cellWidth + 1);
    rows = height / (cellHeight + 2);
    originX = startX + (width - columns * (cellWidth + 1)) / 2 - 2;
    originY = startY + (height - rows * (cellHeight + 2)) / 2 - 2;
    padX = 1;
    padY = 2;
    defaultColor = 255;
    cellCount = rows * columns;
    this.font = font;
    // pageCursor is not rebuilt here; setText recomputes it from the new cellCount.
    createCursors();
  }

  public static void drawText(Graphics gfx, String text, int x, int y,
                              Font font, int anchor) {
    gfx.setFont(font);
    gfx.drawString(text, x, y, anchor);
  }

  /**
   * Draws at a fixed x of 165 with no spacing and shadow color 0, using textColor for both plain
   * and highlighted chars.
   */
  public static void drawTextLine(Graphics gfx, String text, int unused,
                           int yPos, int maxChars, int unused2, Font font,
                           int unused3, int textColor, int unused4) {
    drawMarkupText(gfx, text, 165, yPos, maxChars, font, 0, textColor, textColor,
                   0);
  }

  // '<' highlights the following char, '>' starts a new row
  public static void drawMarkupText(Graphics gfx, String text,
                        int xPos, int yPos, int charsPerRow, Font font,
                        int spacing, int mainColor, int highlightColor,
                        int shadowColor) {
    if (text == null) {
      return;
    }
    gfx.setFont(font);
    int charW = font.stringWidth("国");
    int charH = font.stringWidth("国");
    int row = 0;
    int col = 0;
    int highlightIndex = -1;
    for (int i = -1; ++i < text.length();) {
      char c = text.charAt(i);
      // Digits always take one fixed color, which overrides both main and highlight colors.
      int color = i == highlightIndex ? highlightColor : mainColor;
      if (Character.isDigit(c)) {
        color = 16711680;
      } else {
        gfx.setColor(mainColor);
      }
      // 60 and 62 are '<' and '>'. A highlight reaches only the char right after '<', because any
      // other char resets highlightIndex.
      if (c == 60) {
        highlightIndex = i + 1;
      } else {
        highlightIndex = -1;
      }
      if (c == 62) {
        // row break marker, skip
      } else if (c == 60) {
        // markup start marker, skip
      } else {
        drawOutlinedChar(gfx, c, xPos + col * (charW + spacing),
                         yPos + row * (charH + spacing), color, shadowColor);
      }
      // A row ends at '>' or after charsPerRow drawn chars. A '>' at column 0 adds no extra row.
      // So with 4 per row, 'abcd>' wraps after 'd', and the '>' then finds column 0 and takes no
      // second row.
      if (c == 62 || col == charsPerRow - 1) {
        if ((c != 62 || col != 0) && (c != 62 || col != charsPerRow)) {
          row++;
        }
        col = 0;
      } else {
        if (c != 62 && c != 60) {
          col++;
        }
      }
    }
  }

  // draws visible chars; counterpart of drawMarkupText
  public final void paint(Graphics gfx) {
    if (text != null) {
      int highlightIndex = -1;
      gfx.setFont(font);
      // Positions are recomputed from the page start each frame, so already revealed chars keep
      // their cells as more appear.
      rowCursor.setCurrent(0);
      colCursor.setCurrent(0);

      // The upper bound is inclusive; the reveal cursor stops at its max - 1, and its max is at
      // most text.length(), so charAt stays inside the text.
      for (int index = textCursor.getMin(); index <= textCursor.getCurrent(); ++index) {
        char ch = text.charAt(index);
        if (index < text.length()) {
          int color = index == highlightIndex ? textColor : defaultColor;
          if (ch == 60) {
            highlightIndex = index + 1;
          } else {
            highlightIndex = -1;
          }
          if (ch == 62) {
            // row break marker, skip
          } else if (ch == 60) {
            // markup start marker, skip
          } else {
            drawOutlinedChar(gfx, ch, colCursor.getCurrent() * (cellWidth + padX) + originX,
                             rowCursor.getCurrent() * (cellHeight + padY) + originY, color,
                             shadowColor);
          }
        }

        // The column cursor's max equals the column count, so isAtMax holds at columns-1 and the
        // row wraps after its last column.
        if (ch != 62 && !colCursor.isAtMax()) {
          if (ch != 62 && ch != 60) {
            colCursor.incrementIfBelowMax();
          }
        } else {
          // A '>' at column 0 skips the row advance, matching drawMarkupText.
          if (ch != 62 || colCursor.getCurrent() != 0) {
            rowCursor.incrementToMax();
          }
          colCursor.setCurrent(0);
        }
      }
      tick++;
      // Fires on ticks 299, 599 and so on, once every 300 painted frames.
      if (tick % 300L == 299L) {
        System.gc();
      }
    }
  }

  /**
   * The outline is four copies offset by 1px in outlineColor, drawn beneath the main text; a
   * negative outlineColor draws the text alone.
   */
  public static final void drawOutlinedString(Graphics gfx, String text, int x, int y,
                     int textColor, int outlineColor, int anchor) {
    if (outlineColor > -1) {
      gfx.setColor(outlineColor);
      gfx.drawString(text, x - 1, y, anchor);
      gfx.drawString(text, x + 1, y, anchor);
      gfx.drawString(text, x, y - 1, anchor);
      gfx.drawString(text, x, y + 1, anchor);
    }
    gfx.setColor(textColor);
    gfx.drawString(text, x, y, anchor);
  }

  /**
   * Same outline scheme per char; anchor 0 is TOP|LEFT in MIDP.
   */
  public static final void drawOutlinedChar(Graphics gfx, char ch, int x, int y,
                                      int textColor, int outlineColor) {
    if (outlineColor > -1) {
      gfx.setColor(outlineColor);
      gfx.drawChar(ch, x - 1, y, 0);
      gfx.drawChar(ch, x + 1, y, 0);
      gfx.drawChar(ch, x, y - 1, 0);
      gfx.drawChar(ch, x, y + 1, 0);
    }
    gfx.setColor(textColor);
    gfx.drawChar(ch, x, y, 0);
  }

  /**
   * Frame 0's width stands for every digit, as in drawNumber and drawNumberRight.
   */
  public static int digitWidth() {
    return digitImages[0].getWidth();
  }

  public static void drawMultiplySign(Graphics gfx, int x, int y, int anchor) {
    gfx.drawImage(imgMultiply, 160, y, 0);
  }

  public static void drawColon(Graphics gfx, int x, int y, int anchor) {
    gfx.drawImage(imgColon, x, y, 0);
  }

  /**
   * Draws right to left, so x is the units digit's position. 305 draws 5 at x, 0 at x-w and 3 at
   * x-2w, where w is the digit width. A value of 0 draws one 0, and a negative value draws
   * nothing.
   */
  public static void drawNumber(Graphics gfx, int x, int y, int anchor, int number) {
    if (number < 0) {
      return;
    }
    int offset = 0;
    do {
      gfx.drawImage(digitImages[number % 10], x + offset, y, anchor);
      if (number >= 10) {
        number /= 10;
        offset -= digitImages[0].getWidth();
      } else {
        break;
      }
    } while (true);
  }

  /**
   * Draws left to right from x, most significant digit first, with 0 handled on its own because
   * the count loop would leave power at -1. For 305, the loop divides three times, so power ends
   * at 2. The loop then draws three digits at x, x+w and x+2w.
   */
  public static void drawNumberRight(Graphics gfx, int x, int y, int anchor, int number) {
    if (number < 0) {
      return;
    }
    if (number == 0) {
      gfx.drawImage(digitImages[number], x, y, 0);
      return;
    }
    int offset = 0;
    int power = -1;
    for (int temp = number; temp > 0; power++) {
      temp /= 10;
    }
    while (power > -1) {
      gfx.drawImage(digitImages[number / (int) DataUtils.pow(10.0F, power) % 10],
                    x + offset, y, 0);
      power--;
      offset += digitImages[0].getWidth();
    }
  }

  /**
   * The left number's units digit is right-anchored at x, so it ends where the separator image
   * begins, and the right number starts just after the separator.
   */
  public static void drawNumberWithChar(Graphics gfx, int leftNumber, int rightNumber,
                                        int x, int y) {
    drawNumber(gfx, x, y, Graphics.TOP | Graphics.RIGHT, leftNumber);
    gfx.drawImage(imgChar, x, y, 0);
    drawNumberRight(gfx, x + imgChar.getWidth(), y, 0, rightNumber);
  }

  // true once the current page is fully shown or all text has been shown
  public final boolean isPageDone() {
    if (!textCursor.isAtMax() && !isTextDone()) {
      return false;
    }
    return true;
  }

  // true if all text has been shown
  public final boolean isTextDone() {
    // The range reaches the text end only on the last page, where updateCursors sets max to the
    // text length, so an earlier page at max does not count.
    if (text != null && textCursor.getMax() >= text.length() && textCursor.isAtMax()) {
      return true;
    }
    return false;
  }

  public static int charWidth(Font font) {
    return font.stringWidth("国");
  }

  /**
   * Counts every char except '<' and '>' at one 国 width, matching the grid: '<a>bc' gives 3
   * widths.
   */
  public static int textWidth(String text, Font font) {
    if (text != null) {
      int totalWidth = 0;
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) != 62 && text.charAt(i) != 60) {
          totalWidth += font.stringWidth("国");
        }
      }
      return totalWidth;
    }
    return 0;
  }

  /**
   * Order matters: cursors are rebuilt first, then the page count, then updateCursors puts
   * textCursor at page 0. A null text leaves the cursors as they were, and paint draws nothing.
   */
  public final void setText(String newText) {
    if (newText != null) {
      text = newText;
      createCursors();
      computePageCount();
      updateCursors();
    } else {
      text = newText;
    }
  }

  /**
   * Does nothing on the last page; otherwise moves one page forward and restarts the reveal at
   * that page's first char.
   */
  public final void nextPage() {
    if (!pageCursor.isAtMax() && text != null) {
      pageCursor.incrementToMax();
      updateCursors();
    }
  }

  public final void showAll() {
    textCursor.setCurrent(textCursor.getMax());
  }

  /**
   * Reveals one more char per call, capped by the cursor's max; paint draws up to this index.
   */
  public final void advanceLine() {
    textCursor.incrementToMax();
  }

  /**
   * Page p starts at p*cellCount. A middle page ends one page later, and the last page ends at the
   * text length. With 25 chars and 10 cells, page 0 covers 0 to 10 and page 2 covers 20 to 25.
   */
  private void updateCursors() {
    if (pageCursor.isAtMax()) {
      textCursor.setMin(cellCount * pageCursor.getCurrent());
      textCursor.setMax(text.length());
      textCursor.setCurrent(textCursor.getMin());
    } else {
      textCursor.setMin(cellCount * pageCursor.getCurrent());
      textCursor.setMax(textCursor.getMin() + cellCount);
      textCursor.setCurrent(textCursor.getMin());
    }
  }
}
