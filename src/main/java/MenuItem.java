import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** One row of a MenuScreen: a menu entry, or one wrapped line of a heading or text page. */
public final class MenuItem {

    public static final Font font = Font.getDefaultFont();

    /** The group state at the end of the line that wrap last made. */
    public static char nextGroup;

    /** What picking the row sends (a menu row's label); null on lines of text. */
    public String label;
    /** The row's text; from a \u0018 on it is data for submenus, not drawn. */
    public String spec;
    public int height;
    public int rowWidth;
    public int textWidth;

    /** The part of spec that is drawn. */
    public String shown() {
        int hidden = spec.indexOf('\u0018');
        return hidden < 0 ? spec : spec.substring(0, hidden);
    }

    /** Draws the row at x, y; with scroll, a row wider than rowWidth slides along with animFrame. */
    public void draw(Graphics g, int colour, int x, int y, boolean scroll) {
        int dx = 2;
        if (scroll) {
            // Slides 2 pixels a frame and starts over each textWidth - rowWidth + 4 pixels; e.g.
            // textWidth 100, rowWidth 80 gives a 24-pixel cycle of 12 frames.
            dx -= MahjongCanvas.animFrame * 2 % (textWidth - rowWidth + 4);
        }
        g.setFont(font);
        g.setColor(colour);
        g.drawString(shown(), x + dx, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Makes this item one screen-wide line of text from offset, broken after the last space that
     * fits, and returns the offset of the next line.
     */
    public int wrap(String text, int offset, int lineHeight, char currentGroup, char group) {
        // Leaves a 24-pixel margin.
        int room = MahjongCanvas.screenWidth - 24;
        // At least one character is always taken, even one that does not fit, so the returned
        // offset always moves forward.
        int end = offset + 1;
        int lastSpace = -1;
        // Measures the text up to and including the character at end.
        while (end < text.length() && font.substringWidth(text, offset, end - offset + 1) <= room) {
            if (text.charAt(end) == ' ') lastSpace = end;
            end++;
        }
        int next = end;
        // Breaks at the space only when text is left over, and skips the space; a word longer than
        // the line is cut where it stops fitting.
        if (end < text.length() && lastSpace > offset) {
            end = lastSpace;
            next = lastSpace + 1;
        }
        spec = text.substring(offset, end);
        height = lineHeight;
        textWidth = font.stringWidth(spec) + 4;
        nextGroup = currentGroup;
        return next;
    }
}
