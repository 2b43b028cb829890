/**
 * Colours of the special player's message band.
 */
public class Palette {

    /**
     * A single 0xRRGGBB entry, so index 0 is the only valid one.
     */
    static int[] colors = {0x503080};
}
