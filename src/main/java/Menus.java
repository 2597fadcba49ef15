import java.util.Vector;

/** The screens on show (top last), and the parser that makes a MenuScreen from a script. */
public final class Menus {

    public final Vector stack = new Vector();
    /** A message or text page is up: the canvas runs no further script until it closes. */
    public boolean busy;

    /**
     * Parses a script: {@code <menu(options)>heading|row|row...}, {@code <pmg(options)>text}, or
     * plain text (a message). A row is {@code [label]text}, or text that is its own label. The
     * options are listed in README. With push the screen goes on top of the stack, and a script
     * with a {@code (g:X)} group into the history.
     */
    public MenuScreen openMenu(String script, boolean push) {
        boolean menu = script.startsWith("<menu");
        // A menu starts as kind 3, anything else as kind 2; kinds 2 and 4 set busy when pushed.
        MenuScreen screen = new MenuScreen(menu ? 3 : 2);
        boolean numbered = true;
        int pos = 0;
        // Plain text has no options and is all body.
        if (script.startsWith("<")) {
            while (script.charAt(pos) != '(' && script.charAt(pos) != '>') pos++;
            while (script.charAt(pos) == '(') {
                // Each option runs to the next ')', so a value cannot hold ')'.
                int end = script.indexOf(')', pos);
                String option = script.substring(pos + 1, end);
                // The text after the first ':', or the whole option when it has none.
                String value = option.substring(option.indexOf(':') + 1);
                char name = option.charAt(0);
                pos = end + 1;
                // Whole-word options are tested first; the rest go by first letter only, so any
                // option starting with t sets the title.
                if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("s")) {
                    // (s) makes a popup: kind 0x1f, which the default window places low on the
                    // screen.
                    screen.kind = 0x1f;
                    screen.mode = -3;
                } else if (option.equals("l")) {
                    screen.isLinear = true;
                } else if (name == 'g') {
                    screen.group = value.charAt(0);
                } else if (name == 'k') {
                    screen.kind = Integer.parseInt(value);
                } else if (name == 'd') {
                    screen.mode = Integer.parseInt(value);
                } else if (name == 'f') {
                    // Only the low 8 bits of the number are kept.
                    screen.softKeyState = (byte) Integer.parseInt(value);
                } else if (name == 't') {
                    screen.title = value;
                } else if (name == 'p') {
                    screen.prefix = value;
                } else if (name == '>') {
                    screen.nextAction = value;
                } else if (name == '<') {
                    screen.pendingAction = value;
                } else if (name == 'm') {
                    screen.menuNames = split(value, '|');
                } else if (name == 'w') {
                    // Needs three numbers: left, top, bottom; a bottom of 0 still gets the default
                    // window below.
                    String[] window = split(value, ',');
                    screen.left = Integer.parseInt(window[0]);
                    screen.top = Integer.parseInt(window[1]);
                    screen.bottom = Integer.parseInt(window[2]);
                } else if (name == 'c') {
                    // The value must hold a '|'; an empty half leaves its two slots null.
                    String[] halves = split(value, '|');
                    screen.softKeys = new String[4];
                    for (int i = 0; i < 2; i++) {
                        if (halves[i].length() > 0) {
                            String[] key = bracket(halves[i]);
                            screen.softKeys[2 * i] = key[0];
                            screen.softKeys[2 * i + 1] = key[1];
                        }
                    }
                }
            }
            // Steps over the '>' that ends the options.
            pos++;
        }
        String body = script.substring(pos);
        int lineHeight = MenuItem.font.getHeight() + 2;
        if (menu) {
            // Row 0 is the heading; headerCount marks where the pickable rows start.
            String[] rows = split(body, '|');
            screen.addWrappedLines(rows[0], screen.group, lineHeight);
            screen.headerCount = screen.items.size();
            for (int i = 1; i < rows.length; i++) {
                String[] row = bracket(rows[i]);
                MenuItem item = new MenuItem();
                item.label = row[0];
                // Numbers count from 1 by row, e.g. 1.Play; the label that is sent carries no
                // number.
                item.spec = numbered ? i + "." + row[1] : row[1];
                item.height = lineHeight;
                // Width of the drawn part only plus 4 pixels, as in MenuItem.wrap.
                item.textWidth = MenuItem.font.stringWidth(item.shown()) + 4;
                screen.items.addElement(item);
                screen.contentHeight += lineHeight;
            }
        } else {
            screen.addWrappedLines(body, screen.group, lineHeight);
        }
        // Scrolling starts at the first row below the heading.
        screen.scrollIndex = screen.headerCount;
        if (screen.bottom == 0) {
            screen.left = 10;
            // Leaves room for two soft-key bands and 4 pixels; e.g. height 320 and band 18 give
            // bottom 280.
            screen.bottom = MahjongCanvas.screenHeight - 2 * MahjongCanvas.softKeyHeight - 4;
            // A popup sits on the lower part of the screen, as high as its rows need.
            screen.top = screen.kind == 0x1f ? Math.max(8, screen.bottom - screen.contentHeight) : 8;
        }
        if (push) {
            stack.addElement(screen);
            // busy holds the script loop until this screen closes.
            if (screen.kind == 2 || screen.kind == 4) busy = true;
            // Only scripts with a group are kept, and one equal to the script on top is not pushed
            // twice in a row.
            if (script.indexOf("(g:") >= 0
                    && (MahjongCanvas.history.empty() || !script.equals(MahjongCanvas.history.peek()))) {
                MahjongCanvas.history.push(script);
            }
        }
        return screen;
    }

    /** {@code [a]b} gives a and b; text with no brackets gives itself twice. */
    private static String[] bracket(String part) {
        int close = part.indexOf(']');
        if (part.startsWith("[") && close > 0) {
            return new String[] {part.substring(1, close), part.substring(close + 1)};
        }
        // With no ']' after a leading '[', the text is kept whole, brackets and all.
        return new String[] {part, part};
    }

    /** The pieces of text between the separators, empty ones kept. */
    public static String[] split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        // e.g. a||b gives a, an empty piece and b; an empty text gives one empty piece.
        while ((end = text.indexOf(separator, start)) >= 0) {
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
