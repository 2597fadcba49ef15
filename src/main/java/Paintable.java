import javax.microedition.lcdui.Graphics;

/** A screen on MahjongCanvas.menus.stack: the canvas paints it and hands it the keys when on top. */
public interface Paintable {

    /**
     * Called under the menus lock, bottom screen first.
     */
    void paint(Graphics g);

    /**
     * MahjongCanvas.keyPressed ignores the returned value.
     */
    int handleKey(int keyCode);
}
