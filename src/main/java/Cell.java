/**
 * A playing card. The rank runs from 0 (deuce) to 12 (ace), the suit from 0 to 3; the card sheet
 * frame of a face-up card is rank * 4 + suit.
 */
public final class Cell {
    /** Flag bit of a card dealt to a seat. */
    static final int HOLE = 1;
    /** Flag bit of a card dealt to the board. */
    static final int BOARD = 2;

    byte rank;
    byte suit;
    boolean filled;
    boolean visible;
    boolean highlighted;
    boolean locked;
    /**
     * Holds the HOLE and BOARD bits, possibly both; hasFlag is true when any bit of its argument
     * is set, so hasFlag(HOLE | BOARD) asks for either one.
     */
    int flags;

    /**
     * A new card is face up and present, neither highlighted nor locked, and carries no flags.
     */
    public Cell(byte rank, byte suit) {
        this.rank = rank;
        this.suit = suit;
        filled = true;
        visible = true;
    }

    /** The rank, 0 = deuce ... 12 = ace. */
    public byte getKind() {
        return rank;
    }

    /** The suit, 0 to 3. */
    public byte getLevel() {
        return suit;
    }

    /** The suit plus one: the small hole-card sprite takes getColor() - 1 as its variant. */
    public int getColor() {
        return suit + 1;
    }

    /** Face up (true) or showing its back. */
    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public boolean isFilled() {
        return filled;
    }

    /** Whether the card is present at all. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Part of the best five cards of the hand being shown. */
    public boolean isHighlighted() {
        return highlighted;
    }

    /** A board card turned up only to show the rest of the board; it is drawn 5 pixels higher. */
    public boolean isLocked() {
        return locked;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** The card as one int, rank * 4 + suit (the card sheet frame). */
    int code() {
        // Shifting left by 2 multiplies by 4, and a suit from 0 to 3 fills the two low bits, so
        // each card gets its own code from 0 to 51; example: rank 12 with suit 2 gives 48 + 2 =
        // 50.
        return (rank << 2) + suit;
    }
}
