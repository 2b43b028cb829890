/**
 * Chips. The static table holds the four chip denominations of the chip piles (lowest first); an
 * instance is the pile of chips a seat is moving right now (its bet to the pot, or its cards to
 * the muck), which runs through steps 1 to 8 and rests at 9.
 */
public final class BitWeights {
    /** Chip denominations, ascending; the piles are built greedily from index 3 down. */
    public static int[] weights = {1, 10, 100, 1000};

    /** Milliseconds per animation step when the caller passes no longer base. */
    private static final int MIN_STEP = 50;

    /**
     * Wall-clock time of step 1; stop moves it back so the elapsed time covers all nine steps.
     */
    private long start;
    /**
     * Never below 50 after start, so value() never divides by zero.
     */
    private int stepMs;
    private boolean started;

    BitWeights() {
    }

    /** Starts the move; animBase is the length of one step in ms (at least 50). */
    void start(int animBase) {
        // Example: start(30) gives 50 ms steps, start(80) gives 80 ms steps.
        stepMs = animBase > MIN_STEP ? animBase : MIN_STEP;
        start = System.currentTimeMillis();
        started = true;
    }

    /** Jumps to the resting state. */
    void stop() {
        if (started) {
            // Nine steps back gives 1 + 9 = 10, which value() caps at 9 at once; before any start
            // this does nothing and value() stays 0.
            start = System.currentTimeMillis() - 9L * stepMs;
        }
    }

    /** 0 before any move, 1 to 8 while moving, 9 once at rest; value() % 9 == 0 means at rest. */
    public int value() {
        if (!started) {
            return 0;
        }
        // Example: with 50 ms steps, 120 ms after start gives 1 + 2 = 3, and 400 ms or more gives
        // 9.
        long step = 1 + (System.currentTimeMillis() - start) / stepMs;
        return step >= 9 ? 9 : (int) step;
    }
}
