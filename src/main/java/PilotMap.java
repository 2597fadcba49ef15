/** A pilot map pushed by the server (packet 0x7C): a grid of one byte a cell. */
public final class PilotMap {

    /** The last map that loaded. */
    public static PilotMap current;

    public String name;
    public byte[] attributes;
    public int width;
    public int height;
    public byte[] cells;

    /** Keeps the w by h grid and makes this the current map; false when the data does not hold it. */
    public boolean load(byte[] data, int w, int h) {
        // A short array leaves this map and PilotMap.current as they were.
        if (data.length < w * h) return false;
        width = w;
        height = h;
        // Keeps the array itself, so bytes past w * h stay in cells.
        cells = data;
        current = this;
        return true;
    }
}
