import java.util.Hashtable;

/** Channel data pushed by the server (packet 0x7D), by channel id. */
public final class ChannelStore {

    public static final Hashtable channels = new Hashtable();

    /** The id of the channel on show; reset when new channels arrive. */
    public static String active;

    /**
     * A repeated id replaces the earlier data; Hashtable rejects a null id or data.
     */
    public static void put(String id, byte[] data) {
        channels.put(id, data);
    }
}
