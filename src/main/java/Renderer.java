import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws the backgrounds, frames, arrows and labels of the screens; also scans "[name]data" lists. */
public final class Renderer {

    private String scanText;
    private int scanPos;
    private String scanDelimiter;

    /**
     * fillRegion and drawFrame leave a narrower clip behind, so every full-screen draw resets it
     * here first.
     */
    private static void fullClip(Graphics g, int colour) {
        g.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
        g.setColor(colour);
    }

    public void drawBackground(Graphics g) {
        fullClip(g, 0x402828);
        g.fillRect(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
    }

    /** The frame art of that name from Session.images where the server sent it, else a plain frame. */
    public void drawFrame(Graphics g, String name, int x, int y, int w, int h) {
        // Leaves the clip on the frame's area, so the art is cut to w by h.
        fillRegion(g, x, y, w, h);
        Image art = (Image) Session.images.get(name);
        if (art != null) {
            g.drawImage(art, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xFFFFFF);
            // drawRect covers one pixel more than its width and height, hence the -1 to stay
            // inside the region.
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    public void fillRegion(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0x9C7060);
        g.fillRect(x, y, w, h);
    }

    /** A small triangle below x, y: direction 2 points up, 3 down. */
    public void drawArrow(Graphics g, int x, int y, int direction) {
        fullClip(g, 0xFFFF00);
        if (direction == 2) {
            // Apex at y, base 6 pixels lower and 10 wide.
            g.fillTriangle(x, y, x - 5, y + 6, x + 5, y + 6);
        } else {
            // Any direction other than 2 points down.
            g.fillTriangle(x - 5, y, x + 5, y, x, y + 6);
        }
    }

    public void drawBorder(Graphics g, int x1, int y1, int x2, int y2) {
        fullClip(g, 0xFFFF00);
        // x2, y2 are the far corner and are drawn.
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** The soft-key labels in the screen's bottom corners; a null label is not drawn. */
    public void drawLabel(Graphics g, String left, String right, boolean highlighted) {
        fullClip(g, highlighted ? 0xFFFF00 : 0xFFFFFF);
        g.setFont(MenuItem.font);
        // Text is anchored at its bottom on the screen's last row.
        int y = MahjongCanvas.screenHeight - 1;
        if (left != null) g.drawString(left, 2, y, Graphics.BOTTOM | Graphics.LEFT);
        if (right != null) g.drawString(right, MahjongCanvas.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Starts handing out the entries of text from offset from, split where delimiter starts. */
    public void startScan(String text, int from, String delimiter) {
        scanText = text;
        scanPos = from;
        scanDelimiter = delimiter;
    }

    /** The next entry, from its first character up to the next delimiter's second one; null at the end. */
    public String nextScanned() {
        // Empty text gives null at once; two delimiters in a row give an empty entry.
        if (scanPos >= scanText.length()) return null;
        // With no further delimiter, all that is left is the last entry.
        int end = scanText.indexOf(scanDelimiter, scanPos);
        if (end < 0) end = scanText.length();
        String entry = scanText.substring(scanPos, end);
        // Skips only the delimiter's first character, so with a longer delimiter the next entry
        // begins with the rest of it.
        scanPos = end + 1;
        return entry;
    }
}
