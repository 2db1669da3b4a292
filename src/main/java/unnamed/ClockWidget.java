/*
 * Draws the current date and time for the GMT+8 zone with TextPanel's digit routines. The date
 * sits on the first row, shifted right by two digit widths, and the zero-padded hours and minutes
 * sit on a row 10 pixels lower.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

public final class ClockWidget {
    private Calendar calendar = null;
    private int spacing = 10;
    private int rowY = 10;
    private int minute = -1;

    public ClockWidget() {
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    }

    public final void draw(Graphics g, int x, int y) {
        int w = TextPanel.digitWidth();
        // A new Calendar is taken on every call so the display follows the clock; the one made in
        // the constructor is replaced here.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        minute = calendar.get(Calendar.MINUTE);
        // 绘制日期
        TextPanel.drawNumberWithChar(g, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1,
                                    x + (w << 1), y);

        // 绘制时间，不足两位时补 0
        if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            // Hours below 10 get a leading 0 at x, and the hour is drawn one digit width further
            // right.
            TextPanel.drawNumberRight(g, x + 0, y + rowY, 0, 0);
            TextPanel.drawNumberRight(g, x + w, y + rowY, 0,
                                     calendar.get(Calendar.HOUR_OF_DAY));
        } else {
            TextPanel.drawNumberRight(g, x + 0, y + rowY, 0,
                                     calendar.get(Calendar.HOUR_OF_DAY));
        }
        // The colon sits 10 pixels past the first digit, not past both hour digits; the minutes
        // start at 2w+spacing.
        TextPanel.drawColon(g, x + w + 10, y + rowY, 0);

        if (minute < 10) {
            // With a digit width of 8 and spacing of 10, the minutes start at x+26, and a
            // single-digit minute is drawn at x+34 after its leading 0.
            TextPanel.drawNumberRight(g, x + (w << 1) + spacing, y
                                     + rowY, 0, 0);
            TextPanel.drawNumberRight(g, x + w * 3 + spacing, y
                                     + rowY, 0, minute);
        } else {
            TextPanel.drawNumberRight(g, x + (w << 1) + spacing, y
                                     + rowY, 0, minute);
        }
    }
}
