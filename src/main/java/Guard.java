import java.util.Random;

/** Run-time guards shared by the screens and the link. */
public final class Guard {

    /** Set when the program quits; the link threads then end quietly. */
    public static boolean halted;

    private static final Random random = new Random();

    /** Keys are locked while a command waits for the server's answer. */
    public static boolean isBlocked() {
        return MahjongCanvas.keyLocked;
    }

    public static boolean isHalted() {
        return halted;
    }

    /** A random number that is never negative, for picking the first host. */
    public static long randomLong() {
        // The unsigned shift clears the sign bit, so a remainder by the host count is never
        // negative.
        return random.nextLong() >>> 1;
    }
}
