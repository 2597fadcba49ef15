/*
 * Drives the menu, message, text-page and prompt screens end to end. start opens a listening
 * socket, launches the program in socket mode against it, and reads two lines before any test
 * runs. Each test pushes script lines over that link with push or show, presses keys on the
 * canvas, and reads the lines the program writes back through command. All tests share the one
 * link and the static state of MahjongCanvas, so clear resets the menu stack, history and key lock
 * before each test. A command a test leaves unread would be returned by the next test's command
 * call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screens: scripts come over a socket link, keys go to the canvas, commands go back. */
public class ScreensTest extends Harness {

    static Socket link;
    /**
     * The program's side of the link as seen from here; command reads one line from it per call.
     */
    static InputStream commands;

    @BeforeClass
    public static void start() throws Exception {
        ServerSocket server = listen();
        startProgram("connectMode: 2\npath: game\nsocketHosts: " + address(server) + "\n");
        link = server.accept();
        // A read that waits more than 15 seconds throws SocketTimeoutException, so a test waiting
        // for a command that never comes fails instead of hanging.
        link.setSoTimeout(15000);
        commands = link.getInputStream();
        // The first line names the path from the settings; the second is read and dropped so that
        // command starts at the first real command.
        assertEquals("CONNECT game", line(commands));
        line(commands);
    }

    @Before
    public void clear() {
        // Holds the menus lock while resetting, so the reset does not interleave with code that
        // synchronizes on the same object.
        synchronized (MahjongCanvas.menus) {
            MahjongCanvas.menus.stack.removeAllElements();
            MahjongCanvas.menus.busy = false;
            MahjongCanvas.history.removeAllElements();
            MahjongCanvas.keyLocked = false;
        }
    }

    static void push(String scripts) throws Exception {
        // The trailing newline ends the last script; several scripts can share one push when
        // separated by newlines, as in the submenu tests.
        link.getOutputStream().write(frame((scripts + "\n").getBytes("UTF-8"), 0xA5A5));
    }

    /** Pushes the scripts and waits for the screen that the last one opens. */
    static MenuScreen show(String scripts) throws Exception {
        // Compared by identity, so a menu that looks the same as the current one still counts once
        // a new MenuScreen object is on top.
        MenuScreen before = top();
        push(scripts);
        waitFor(() -> top() != null && top() != before);
        return top();
    }

    static String command() throws Exception {
        return line(commands);
    }

    static int pixel(Image shot, int x, int y) {
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB yields ARGB values; masking with 0xFFFFFF drops the alpha byte so the asserts
        // compare plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void menuShowsAsAListAndSendsThePickedLabel() throws Exception {
        MenuScreen menu = show("<menu(t:Lobby)(p:go )>Rooms|[east]East|[south]South|[west]West|4|5|6|7|8|9|10|11|12|13|14");
        assertEquals(1, menu.headerCount);
        press(DOWN);
        Image shot = paintNow();
        // items holds the title at index 0, so index 2 is the second row, the one DOWN moved to;
        // its spec carries the number 2.
        MenuItem row = (MenuItem) menu.items.elementAt(2);
        assertEquals("2.South", row.spec);
        assertEquals(0xD8B8A3, pixel(shot, menu.left + menu.width - 2, menu.top + 2 * row.height + 2));
        assertEquals(0xC46B82, pixel(shot, menu.left + 1, menu.bottom + 1));
        assertEquals(0xFFFF00, pixel(shot, 64, menu.bottom - 8));
        press(FIRE);
        // The picked row's bracketed label follows the p: prefix, giving go south.
        assertEquals("go south", command());
        assertNull(top());
    }

    @Test
    public void menuKeysWrapAndDropWhatIsOutOfRange() throws Exception {
        MenuScreen menu = show("<menu(p:go )>Rooms|[east]East|[south]South|[west]West");
        // With three rows, UP from the first row wraps to index 2 and DOWN from the last row wraps
        // to 0.
        press(UP);
        assertEquals(2, menu.selectedIndex);
        press(DOWN);
        assertEquals(0, menu.selectedIndex);
        // '9' has no row and is ignored, and '1' is ignored while keyLocked is set, so the first
        // command read comes from '2', the second row.
        press('9');
        MahjongCanvas.keyLocked = true;
        press('1');
        MahjongCanvas.keyLocked = false;
        press('2');
        assertEquals("go south", command());
    }

    @Test
    public void submenuRowsOpenGroupedMenusSelectsAndPopups() throws Exception {
        // The k line goes in the same push as the menu that uses it; the next test shows that with
        // only Pong named, the same row opens nothing.
        MenuScreen menu = show("<k>Pong|Chow\n<menu(g:a)(p:p )>Play|[t1]Tile\u0018ab;[x]Extra|[t2]Seat\u0018s3");
        press(FIRE);
        waitFor(() -> top() != null && top() != menu);
        MenuScreen sub = top();
        assertEquals('b', sub.group);
        assertEquals("Tile", ((MenuItem) sub.items.elementAt(0)).spec);
        assertEquals(4, sub.items.size());
        press(DOWN, DOWN, FIRE);
        // The command joins the prefix p, the parent row's label t1 and the picked submenu row's
        // label x.
        assertEquals("p t1 x", command());

        show("<menu(g:a)(p:p )>Play|[t1]Tile\u0018ab|[t2]Seat\u0018s3");
        // Key '2' acts on the Seat row at once, sending select3 with the prefix and the row's
        // label.
        press('2');
        assertEquals("select3 p t2", command());

        MenuScreen named = show("<menu(p:d )(m:[1]One|[2]Two|[3]Three)>Deal|[x]Row\u0018z|[y]Some\u001802");
        press(FIRE);
        assertEquals(3, named.submenu.items.size());
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(2, named.submenu.items.size());
        press(DOWN, FIRE);
        assertEquals("d y3", command());
        assertNull(top());
    }

    @Test
    public void aKeyLetterWithNoNameDropsTheSubmenu() throws Exception {
        show("<k>Pong\n<menu(p:p )>Play|[t1]Tile\u0018ab");
        press(FIRE);
        // A fixed sleep, since no screen should appear to wait for; after it, neither a screen nor
        // any output may exist.
        Thread.sleep(300);
        assertNull(top());
        assertTrue(MahjongCanvas.output.isEmpty());
    }

    @Test
    public void messagesCloseByKeyOrSoftKeyAndPagesRunTheirActions() throws Exception {
        show("<pmg(c:[yes]OK|[no]Cancel)>Join?");
        // A pmg message keeps menus busy until a soft key closes it; SOFT_RIGHT sends the second
        // soft key's label, no.
        assertTrue(MahjongCanvas.menus.busy);
        press(SOFT_RIGHT);
        assertEquals("no", command());
        assertTrue(!MahjongCanvas.menus.busy);

        show("Hello");
        press(FIRE);
        assertNull(top());
        assertTrue(!MahjongCanvas.menus.busy);

    }

    @Test
    public void textPagesScrollPageAndRunTheirActionsAtTheEnds() throws Exception {
        StringBuffer text = new StringBuffer();
        // 150 words of seven or eight characters each make the text long enough for scrolling and
        // paging to have room.
        for (int i = 0; i < 150; i++) text.append("word").append(i).append(' ');
        MenuScreen page = show("<pmg(<:prev)(>:next)>" + text);
        paintNow();
        press(DOWN);
        assertEquals(1, page.scrollIndex);
        // UP returns to the top, and LEFT there runs the < action, sending prev.
        press(UP, LEFT);
        assertEquals("prev", command());

        page = show("<pmg(<:prev)(>:next)>" + text);
        paintNow();
        // Going RIGHT and then LEFT must land on the same scrollIndex the first RIGHT reached.
        press(RIGHT);
        int second = page.scrollIndex;
        paintNow();
        press(RIGHT);
        paintNow();
        press(LEFT);
        assertEquals(second, page.scrollIndex);
        // Pages forward at most 20 times; the loop stops early once no screen is on top.
        for (int i = 0; i < 20 && top() != null; i++) {
            paintNow();
            press(RIGHT);
        }
        assertEquals("next", command());
    }

    @Test
    public void backGoesToTheLastMenuOfALowerGroupOrAsksTheServer() throws Exception {
        // Group a is picked and stays behind. SOFT_RIGHT on group b returns to it, and SOFT_RIGHT
        // on a sends ? and leaves no screen.
        show("<menu(g:a)>A|[x]X");
        press(FIRE);
        assertEquals("x", command());
        show("<menu(g:b)>B|[y]Y");
        press(SOFT_RIGHT);
        waitFor(() -> top() != null && top().group == 'a');
        press(SOFT_RIGHT);
        assertEquals("?", command());
        assertNull(top());

        show("<menu(g:a)>A|[x]X");
        press(FIRE);
        assertEquals("x", command());
        show("<menu(g:c)(p:q )>C|[y]Y");
        press(SOFT_RIGHT);
        // With a prefix, going back sends the prefix before ?, and group a still comes back on
        // top.
        assertEquals("q ?", command());
        waitFor(() -> top() != null && top().group == 'a');
        MenuScreen linear = show("<menu(g:a)(l)>L|[z]Z");
        press(SOFT_RIGHT);
        // The l option keeps SOFT_RIGHT from leaving the menu.
        assertTrue(top() == linear);
    }

    @Test
    public void promptRowAsksForTextAndClosesByItself() throws Exception {
        show("<menu(l)(p:name )>Who|[1Your name]Enter");
        press(FIRE);
        waitFor(() -> MahjongCanvas.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) MahjongCanvas.display.getCurrent();
        // The row label [1Your name] makes a prompt row whose title is the text after the 1.
        assertEquals("Your name", box.getTitle());
        box.setString("Bob");
        // commandAction with a null command still submits the box, sending the prefix followed by
        // the typed text.
        MahjongCanvas.canvas.commandAction(null, box);
        assertEquals("name Bob", command());
        waitFor(() -> MahjongCanvas.display.getCurrent() == MahjongCanvas.canvas);

        show("<menu(l)(p:name )>Who|[1Your name]Enter");
        press(FIRE);
        waitFor(() -> MahjongCanvas.display.getCurrent() instanceof TextBox);
        // Once promptTimeout is lowered to 3, the box closes by itself and the canvas is current
        // again with no submit.
        MahjongCanvas.promptTimeout = 3;
        waitFor(() -> MahjongCanvas.display.getCurrent() == MahjongCanvas.canvas);
    }
}
