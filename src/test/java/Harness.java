/*
 * Runs the program as a headless MicroEmulator MIDlet and plays the server on loopback sockets.
 * startProgram writes the settings into a temporary JAD and waits for the canvas to show. Request
 * reads one HTTP request and undoes the program's scrambling, and frame builds reply bodies in the
 * link's framing. waitFor polls the program's static state, because the link and the canvas run on
 * their own threads.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Image;

import org.junit.Assert;

/** Starts the program in headless MicroEmulator, and plays the server's end of its link on loopback. */
public class Harness {

    /** Starts the MIDlet from a JAD with these settings, as a user's emulator does. */
    static void startProgram(String settings) throws Exception {
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        OutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-1: Program,,MahjongMIDlet\nMIDlet-Name: Program\nMIDlet-Vendor: test\n"
                + "MIDlet-Version: 1.0\n" + settings).getBytes("UTF-8"));
        out.close();
        org.microemu.app.Headless.main(new String[] {
            "--appclassloader", "system", "MahjongMIDlet", "--propertiesjad", jad.getPath()});
        // Headless starts the MIDlet on a thread of its own, so the caller waits until the canvas
        // is the screen on show.
        waitFor(() -> MahjongCanvas.display != null && MahjongCanvas.display.getCurrent() == MahjongCanvas.canvas);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // Polls every 20 ms, and after 30 seconds fails the test rather than let it hang.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) Assert.fail("timed out");
            Thread.sleep(20);
        }
    }

    static MenuScreen top() {
        int size = MahjongCanvas.menus.stack.size();
        return size == 0 ? null : (MenuScreen) MahjongCanvas.menus.stack.elementAt(size - 1);
    }

    static Image paintNow() {
        Image shot = Image.createImage(MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
        MahjongCanvas.canvas.paint(shot.getGraphics());
        return shot;
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) MahjongCanvas.canvas.keyPressed(keyCode);
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static ServerSocket listen() throws IOException {
        // Port 0 takes any free loopback port, and the accept timeout fails a test when the
        // program never connects.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server.setSoTimeout(30000);
        return server;
    }

    static String address(ServerSocket server) {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** The link's framing: a two-byte length XOR mask, then the body XOR the header's low byte. */
    static byte[] frame(byte[] body, int mask) {
        // For example, a 12-byte body with mask 0xA5A5 gives header 0xA5A9, sent low byte first as
        // A9 A5, and each body byte is XORed with 0xA9.
        int header = body.length ^ mask;
        byte[] out = new byte[body.length + 2];
        out[0] = (byte) header;
        out[1] = (byte) (header >> 8);
        // The XOR works on a copy, so the caller's body is left as it was; XOR undoes itself, so
        // decode also scrambles.
        byte[] scrambled = (byte[]) body.clone();
        Session.decode(scrambled, out[0]);
        System.arraycopy(scrambled, 0, out, 2, scrambled.length);
        return out;
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Drops the newline but keeps a carriage return, so HTTP lines come back ending in \r.
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("closed");
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    /** One HTTP request taken by the server: its request line, headers and unscrambled body. */
    static class Request {
        final Socket socket;
        final String head;
        final String body;

        Request(ServerSocket server) throws IOException {
            socket = server.accept();
            InputStream in = socket.getInputStream();
            StringBuffer head = new StringBuffer();
            while (head.indexOf("\r\n\r\n") < 0) head.append((char) in.read());
            this.head = head.toString();
            int at = this.head.toLowerCase().indexOf("content-length:");
            // 15 is the length of "content-length:", so the number starts just after the colon;
            // the request must carry that header.
            byte[] body = new byte[Integer.parseInt(this.head.substring(at + 15, this.head.indexOf('\r', at)).trim())];
            for (int n = 0; n < body.length; ) n += in.read(body, n, body.length - n);
            // The program XORs each byte with the low byte of the body's length, and applying the
            // same XOR again restores the text.
            Session.encode(body);
            this.body = new String(body, "UTF-8");
        }

        void reply(String status, byte[] body) throws IOException {
            OutputStream out = socket.getOutputStream();
            // No length is sent, so closing the socket marks where the body ends.
            out.write(("HTTP/1.0 " + status + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
            socket.close();
        }
    }

    /** Answers requests with an empty reply until one comes that holds the text. */
    static Request requestHolding(ServerSocket server, String text) throws Exception {
        while (true) {
            Request request = new Request(server);
            if ((request.head + request.body).indexOf(text) >= 0) return request;
            // Any other request gets an empty frame of two zero bytes. The wanted request is
            // returned unanswered, so the test can reply to it.
            request.reply("200 OK", frame(new byte[0], 0));
        }
    }
}
