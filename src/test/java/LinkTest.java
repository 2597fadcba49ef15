/*
 * Tests the link one case at a time against loopback servers. The program is started once for the
 * class, against a host that nothing ever accepts on. Each test opens a fresh link, as a relogin
 * does, and plays the server through Harness; the settings it changes are static and carry over to
 * later tests. hold sets menus.busy first, so the canvas loop takes nothing from Session.inbox,
 * and what the link delivers stays there for the assertions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The link against loopback servers made here; the screens hold what arrives in the inbox. */
public class LinkTest extends Harness {

    /**
     * Two zero bytes: length 0 under mask 0, a reply with nothing in it.
     */
    static final byte[] EMPTY = frame(new byte[0], 0);

    @BeforeClass
    public static void start() throws Exception {
        startProgram("connectMode: 1\npath: game\nhttpHosts: " + address(listen()) + "\nsessionId: s1\n");
    }

    @Before
    public void hold() {
        synchronized (MahjongCanvas.menus) {
            // While busy is set, MahjongCanvas.run takes no script from the inbox; the lock is the
            // one that loop holds.
            MahjongCanvas.menus.busy = true;
            Session.inbox.removeAllElements();
        }
    }

    /** Opens a new link with these settings, the way a relogin does. */
    static void link(int mode, String path, String... hosts) {
        Session.connectMode = mode;
        Session.path = path;
        Session.httpHosts = hosts;
        Session.socketHosts = hosts;
        // connect starts a new RelayThread and makes it the active one; the link before it ends on
        // its own.
        MahjongMIDlet.connect();
    }

    static void waitForLostLink() throws Exception {
        // A lost link shows as no active thread, plus a message whose first soft key runs
        // <quitgame here, because the ESC makes speak queue it locally.
        waitFor(() -> Session.activeThread == null && Session.inbox.size() > 0
                && ((String) Session.inbox.lastElement()).startsWith("<pmg(c:[\u001b<quitgame]"));
        Session.inbox.removeAllElements();
    }

    @Test
    public void httpSendsCommandsAfterTheSessionIdAndReadsFramedReplies() throws Exception {
        ServerSocket server = listen();
        link(1, "game", address(server));
        // speak only queues the command, so requests sent before it goes out are answered empty by
        // requestHolding.
        MahjongCanvas.speak("hello");
        Request request = requestHolding(server, "hello");
        assertTrue(request.head.startsWith("POST /game?sn="));
        // The body is the session id line, then one line for each command.
        assertEquals("s1\nhello\n", request.body);
        request.reply("200 OK", frame("<pmg>welcome\n".getBytes("UTF-8"), 0));
        waitFor(() -> Session.inbox.contains("<pmg>welcome"));
    }

    @Test
    public void httpThroughTheGatewayNamesTheHostAndPathFirstSendsTheCookie() throws Exception {
        ServerSocket gateway = listen();
        Session.gateway = address(gateway);
        link(0, "game", "game.test:80");
        Request request = new Request(gateway);
        assertTrue(request.head.startsWith("POST /game?sn="));
        assertTrue(request.head.indexOf("X-Online-Host: game.test:80\r\n") > 0);
        request.reply("200 OK", EMPTY);

        ServerSocket server = listen();
        // With mode 3 and path "first", the test expects the first request to go to the host
        // itself as an HTTP POST that carries the session id as a JSESSIONID cookie.
        link(3, "first", address(server));
        request = new Request(server);
        assertTrue(request.head.startsWith("POST /first?sn="));
        assertTrue(request.head.indexOf("Cookie: JSESSIONID=s1\r\n") > 0);
    }

    @Test
    public void aCutReplyIsResumedFromWhereItStopped() throws Exception {
        ServerSocket server = listen();
        link(1, "game", address(server));
        byte[] reply = frame("<pmg>resumed reply\n".getBytes("UTF-8"), 0);
        // Eight bytes: the two-byte header and the first six bytes of the body.
        new Request(server).reply("200 OK", Arrays.copyOf(reply, 8));
        Request rest = new Request(server);
        // pos=6 asks for the body from byte 6, the count already read (8 received minus 2 of
        // header); the resumed request carries no commands.
        assertTrue(rest.head.startsWith("POST /game?pos=6 "));
        assertEquals("s1\n", rest.body);
        rest.reply("200 OK", Arrays.copyOfRange(reply, 8, reply.length));
        waitFor(() -> Session.inbox.contains("<pmg>resumed reply"));
    }

    @Test
    public void aReplyThatIsNotTheLinksOrAnErrorIsFetchedAgainWithTheSameCommands() throws Exception {
        ServerSocket server = listen();
        link(1, "game", address(server));
        MahjongCanvas.speak("again");
        // A 500 status, and below it a 200 whose body is XML rather than a frame, both lead to the
        // same commands being sent again.
        requestHolding(server, "again").reply("500 Internal Server Error", EMPTY);
        Request retry = new Request(server);
        assertEquals("s1\nagain\n", retry.body);
        retry.reply("200 OK", "<?xml version=\"1.0\"?>".getBytes("UTF-8"));
        retry = new Request(server);
        assertEquals("s1\nagain\n", retry.body);
        retry.reply("200 OK", EMPTY);
    }

    @Test
    public void noContentOrLength65535EndsTheLink() throws Exception {
        ServerSocket server = listen();
        link(1, "game", address(server));
        new Request(server).reply("204 No Content", new byte[0]);
        waitForLostLink();
        link(1, "game", address(server));
        // Header bytes 0xFF 0xFF give length 65535 under mask 0.
        new Request(server).reply("200 OK", new byte[] {-1, -1, 0});
        waitForLostLink();
    }

    @Test
    public void theLinkMovesToTheNextHostAfterAnErrorAndEndsAfterTooMany() throws Exception {
        ServerSocket[] hosts = {listen(), listen()};
        link(1, "game", address(hosts[0]), address(hosts[1]));
        int first = -1;
        // The first host is picked at random, so each one is tried in turn with a 50 ms accept
        // timeout, at most 300 tries, until one gets the request.
        for (int i = 0; first < 0 && i < 300; i++) {
            hosts[i % 2].setSoTimeout(50);
            try {
                new Request(hosts[i % 2]).reply("200 OK", EMPTY);
                first = i % 2;
            } catch (SocketTimeoutException e) {
                // not this one
            }
        }
        // With the chosen host closed, the link's next attempt there fails, and the test expects
        // the request to move to the other host.
        hosts[first].close();
        hosts[1 - first].setSoTimeout(30000);
        new Request(hosts[1 - first]).reply("200 OK", EMPTY);
        hosts[1 - first].close();
        waitForLostLink();
    }

    @Test
    public void packetsReachTheirStoresAndLinesThatAreNotTextAreSkipped() throws Exception {
        ServerSocket server = listen();
        link(1, "game", address(server));
        ByteArrayOutputStream art = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, 1), "png", art);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(new byte[] {0, 4, 9, 'a', 'b', 'c'});
        // Packets led by 0, 0 carry a type byte: 0x7F map, 0x7E image, 0x7D channel, 0x7C pilot
        // map. Each one goes to its store, not to the inbox.
        reply.write(new byte[] {0, 0, 0x7F, 'm', 0, 2, 0, 7, 8});
        reply.write(new byte[] {0, 0, 0x7E, 't', 'o', 'u', '5', 0, (byte) art.size(), (byte) (art.size() >> 8)});
        art.writeTo(reply);
        reply.write(new byte[] {0, 0, 0x7D, 1, 1, 0, 7, 0, 'c'});
        reply.write(new byte[] {0, 0, 0x7C, 'p', 0, 2, 0, 1, 0, 5, 6, 2, 0, 1, 2});
        // A line led by 0x80 is not text and is dropped, so the inbox ends up with only the
        // command packet and the text line.
        reply.write(new byte[] {(byte) 0x80, 'x', '\n'});
        reply.write("<pmg>one\n".getBytes("UTF-8"));
        new Request(server).reply("200 OK", frame(reply.toByteArray(), 0));
        waitFor(() -> Session.inbox.contains("<pmg>one"));
        assertEquals(2, Session.inbox.size());
        assertArrayEquals(new byte[] {0, 4, 9, 'a', 'b', 'c'}, (byte[]) Session.inbox.elementAt(0));
        assertEquals("m", Session.mapName);
        assertArrayEquals(new byte[] {7, 8}, Session.mapData);
        assertNotNull(Session.images.get("tou5"));
        assertArrayEquals(new byte[] {'c'}, (byte[]) ChannelStore.channels.get("7"));
        assertEquals("p", PilotMap.current.name);
        assertEquals(2, PilotMap.current.width);

        reply.reset();
        // An image packet with nothing after its name leaves Session.images empty, so the image
        // loaded above is gone.
        reply.write(new byte[] {0, 0, 0x7E, 'x', 0});
        reply.write("<pmg>two\n".getBytes("UTF-8"));
        new Request(server).reply("200 OK", frame(reply.toByteArray(), 0));
        waitFor(() -> Session.inbox.contains("<pmg>two"));
        assertTrue(Session.images.isEmpty());
    }

    @Test
    public void socketLinksDirectAndThroughTheGatewaysConnect() throws Exception {
        ServerSocket server = listen();
        link(2, "game", address(server));
        Socket socket = server.accept();
        InputStream in = socket.getInputStream();
        // Socket mode first sends a CONNECT line with the path, then a line checked only by its
        // end, then each command as a line.
        assertEquals("CONNECT game", line(in));
        assertTrue(line(in).endsWith("kawa"));
        MahjongCanvas.speak("hi");
        assertEquals("hi", line(in));
        socket.getOutputStream().write(frame("<pmg>pushed\n".getBytes("UTF-8"), 0xA5A5));
        waitFor(() -> Session.inbox.contains("<pmg>pushed"));
        byte[] split = frame("<pmg>split\n".getBytes("UTF-8"), 0xA5A5);
        // A frame cut after its first byte must still be read whole once the rest arrives.
        socket.getOutputStream().write(split, 0, 1);
        Thread.sleep(300);
        socket.getOutputStream().write(split, 1, split.length - 1);
        waitFor(() -> Session.inbox.contains("<pmg>split"));

        ServerSocket gateway = listen();
        Session.gateway = address(gateway);
        link(3, "game", "game.test:9");
        socket = gateway.accept();
        in = socket.getInputStream();
        // Through the gateway, the program first asks for an HTTP CONNECT tunnel to the host; line
        // keeps each \r.
        assertEquals("CONNECT game.test:9 HTTP/1.1\r", line(in));
        assertEquals("\r", line(in));
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
        assertEquals("CONNECT game", line(in));
        line(in);
        MahjongCanvas.speak("via");
        assertEquals("via", line(in));
        socket.close();
        waitForLostLink();
    }
}
