import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The program's one Canvas: paints the stack of screens, hands keys to the top one, and runs the
 * loop that counts the ticks, runs the scripts from the server and from the screens, and repaints.
 */
public final class MahjongCanvas extends Canvas implements Runnable, CommandListener {

    public static MahjongCanvas canvas;
    public static Display display;
    public static int screenWidth;
    public static int screenHeight;
    public static int softKeyHeight;
    public static int animFrame;
    public static final Renderer renderer = new Renderer();
    public static final Menus menus = new Menus();
    /** Menu scripts shown, with a (g:X) group; MenuScreen.showPrompt goes back through them. */
    public static final Stack history = new Stack();
    /** Local scripts, run before the next one from the server. */
    public static final Vector output = new Vector();
    public static boolean keyLocked;
    public static String promptText;
    public static String promptPrefix;
    /** Ticks left before the prompt closes by itself. */
    public static int promptTimeout;
    /** What the key letters a to r of a submenu row stand for; filled by a {@code <k>} script. */
    public static final String[] keyNames = new String[18];

    private static TextBox prompt;

    public MahjongCanvas(Display display) {
        canvas = this;
        MahjongCanvas.display = display;
        // Set before the size is read, so the width and height are those of the full-screen
        // canvas.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Soft-key band: one font line plus 2 pixels; Menus sizes its default window from it.
        softKeyHeight = MenuItem.font.getHeight() + 2;
        // The loop starts once per canvas and ends only when Guard.halted is set or the thread is
        // interrupted.
        new Thread(this).start();
    }

    /** The key's game action: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, else 0. */
    public static int mapKey(int keyCode) {
        return canvas.getGameAction(keyCode);
    }

    /** Sends a command to the server, locking the keys until it answers; ESC-led text is run here. */
    public static void speak(String text) {
        // ESC-led text never reaches the server and leaves the keys unlocked; run() takes it off
        // output on a later tick.
        if (text.startsWith("\u001b")) {
            output.addElement(text.substring(1));
        } else {
            Session.outbox.addElement(text);
            // Unlocked again only in run(), when the next inbox entry is taken.
            keyLocked = true;
        }
    }

    /** Asks for a line of text titled promptText; the answer goes to the server after promptPrefix. */
    public static void startPrompt() {
        // The answer is capped at 64 characters.
        prompt = new TextBox(promptText, "", 64, TextField.ANY);
        prompt.addCommand(new Command("OK", Command.OK, 1));
        prompt.setCommandListener(canvas);
        display.setCurrent(prompt);
    }

    /**
     * OK is the prompt's only command, so every call sends the text, even an empty one.
     */
    public void commandAction(Command command, Displayable shown) {
        synchronized (menus) {
            speak(promptPrefix + prompt.getString());
            // Zeroed so run() does not switch the display a second time when the countdown would
            // have ended.
            promptTimeout = 0;
        }
        display.setCurrent(this);
    }

    protected void paint(Graphics g) {
        // Under the menus lock so run() and the keys cannot change the stack mid-paint; the bottom
        // screen is drawn first, the top one last.
        synchronized (menus) {
            renderer.drawBackground(g);
            for (int i = 0; i < menus.stack.size(); i++) {
                ((Paintable) menus.stack.elementAt(i)).paint(g);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (menus) {
            // Only the top screen gets the key; with no screen the key is dropped.
            int top = menus.stack.size() - 1;
            if (top >= 0) ((Paintable) menus.stack.elementAt(top)).handleKey(keyCode);
        }
        repaint();
    }

    public void run() {
        // One tick about every 100 ms plus the work done; at most one script runs per tick.
        while (!Guard.isHalted()) {
            Session.tick++;
            animFrame++;
            synchronized (menus) {
                // A count of 0 means no countdown; the prompt closes when a running count reaches
                // 0.
                if (promptTimeout > 0 && --promptTimeout == 0) display.setCurrent(this);
                if (menus.busy) {
                    // A message is up: the scripts wait until it closes.
                } else if (output.size() > 0) {
                    String script = (String) output.elementAt(0);
                    output.removeElementAt(0);
                    runScript(script);
                } else if (Session.inbox.size() > 0) {
                    Object received = Session.inbox.elementAt(0);
                    Session.inbox.removeElementAt(0);
                    // Any entry from the server, a command packet too, counts as the answer that
                    // unlocks the keys.
                    keyLocked = false;
                    // Command packets (byte[]) are for the game table, which has no screen here.
                    if (received instanceof String) runScript((String) received);
                }
            }
            repaint();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good; nothing here starts it again.
                return;
            }
        }
    }

    /**
     * {@code <r>text} sends text; {@code <k>a|b|...} fills keyNames; {@code <quitgame} quits;
     * {@code <relogin} opens a new link; anything else is a screen.
     */
    private static void runScript(String script) {
        if (script.startsWith("<r>")) {
            speak(script.substring(3));
        } else if (script.startsWith("<k>")) {
            String[] names = Menus.split(script.substring(3), '|');
            for (int i = 0; i < keyNames.length; i++) {
                // Names past the 18 slots are ignored; a missing or empty name clears its slot to
                // null.
                keyNames[i] = i < names.length && names[i].length() > 0 ? names[i] : null;
            }
        } else if (script.equals("<quitgame")) {
            MahjongMIDlet.midlet.quit();
        } else if (script.equals("<relogin")) {
            MahjongMIDlet.connect();
        } else if (script.length() > 0) {
            // Empty scripts are skipped; every other one is pushed as a new screen.
            menus.openMenu(script, true);
        }
    }
}
