/*
 * Checks the start from the settings and the handling of a lost link, run in name order because
 * test c quits the program. start launches the program in HTTP mode against a local listener, with
 * a session id and relogin on. Test a answers the first POST with an empty frame. Tests b and c
 * point the socket setting at a closed port so that the link fails and a soft-key screen appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start from the JAD's settings, and the lost link; the last test quits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Harness {

    /**
     * Receives the program's HTTP requests; test a answers the first one.
     */
    static ServerSocket server;

    @BeforeClass
    public static void start() throws Exception {
        server = listen();
        startProgram("connectMode: 1\npath: game\nhttpHosts: " + address(server) + "\nsessionId: s1\nrelogin: true\n");
    }

    /** A socket link to a port where nothing listens. */
    static void linkToNowhere() throws Exception {
        // Binding and then closing gives a port where nothing listens, so the connect fails.
        ServerSocket closed = listen();
        Session.connectMode = 2;
        Session.socketHosts = new String[] {address(closed)};
        closed.close();
        MahjongMIDlet.connect();
        waitFor(() -> top() != null && top().softKeys != null);
    }

    @Test
    public void a_startShowsTheCanvasAndOpensTheLinkOfTheSettings() throws Exception {
        assertSame(MahjongCanvas.canvas, MahjongCanvas.display.getCurrent());
        Request first = new Request(server);
        assertTrue(first.head.startsWith("POST /game?sn=0 "));
        // The body is the sessionId from the settings followed by a newline.
        assertEquals("s1\n", first.body);
        first.reply("200 OK", frame(new byte[0], 0));
    }

    @Test
    public void b_aLostLinkOffersToConnectAgain() throws Exception {
        linkToNowhere();
        assertEquals("\u001b<relogin", top().softKeys[0]);
        ServerSocket live = listen();
        Session.socketHosts = new String[] {address(live)};
        press(SOFT_LEFT);
        // SOFT_LEFT reconnects, and the new listener receives the CONNECT line.
        assertEquals("CONNECT game", line(live.accept().getInputStream()));
    }

    @Test
    public void c_withoutReloginTheLostLinksOkQuits() throws Exception {
        // With relogin off, the same failure offers quitgame, and SOFT_LEFT halts the program.
        Session.config.reloginEnabled = false;
        linkToNowhere();
        assertEquals("\u001b<quitgame", top().softKeys[0]);
        press(SOFT_LEFT);
        waitFor(Guard::isHalted);
    }
}
