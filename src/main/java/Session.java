import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/** The link's settings (from the JAD, read by MahjongMIDlet) and the state it shares with the screens. */
public final class Session {

    // Settings
    /** 0 HTTP through the gateway, 1 HTTP, 2 socket, 3 socket through the gateway's CONNECT. */
    public static int connectMode;
    public static String path;
    public static String[] httpHosts;
    public static String[] socketHosts;
    public static String sessionId;
    /** The carrier's WAP gateway, host:port. */
    public static String gateway = "10.0.0.172:80";
    /** Per-user options. */
    public static final Session config = new Session();
    public boolean reloginEnabled;

    // Link state
    public static RelayThread activeThread;
    public static int tick;
    public static int sequence;
    public static int state;
    public static int lengthKey;
    /** Commands waiting to be sent. */
    public static final Vector outbox = new Vector();
    /** What the server sent: text lines (String) and command packets (byte[]). */
    public static final Vector inbox = new Vector();
    public static final Hashtable images = new Hashtable();
    public static String mapName;
    public static byte[] mapData;

    /** Scrambles a request in place: each byte XOR the low byte of its length. */
    public static void encode(byte[] data) {
        // The key is the length cut to a byte: e.g. 300 bytes are XORed with 44.
        decode(data, (byte) data.length);
    }

    /** Unscrambles a reply in place: each byte XOR the key. */
    public static void decode(byte[] data, byte key) {
        for (int i = 0; i < data.length; i++) {
            // XOR is its own inverse, so the same key scrambles and unscrambles.
            data[i] ^= key;
        }
    }

    /** The text under key in the resource /text.txt (lines key=text, UTF-8), or null. */
    public static String getText(String key) {
        try {
            // The whole file is read again on every call.
            InputStream in = Session.class.getResourceAsStream("/text.txt");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) bos.write(b);
            in.close();
            // The leading newline lets the first line match the same newline-key-equals pattern.
            String all = "\n" + new String(bos.toByteArray(), "UTF-8");
            int start = all.indexOf("\n" + key + "=");
            if (start < 0) return null;
            // Skips the newline, the key and the '='.
            start += key.length() + 2;
            // The last line needs no newline; a carriage return before a newline stays in the
            // text.
            int end = all.indexOf('\n', start);
            return all.substring(start, end < 0 ? all.length() : end);
        } catch (IOException e) {
            return null;
        }
    }
}
