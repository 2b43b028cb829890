/*
 * Shared helpers for the table tests. They give reflection access to GameScreen's private statics
 * by name, drive the path from boot to the main menu and into a quick game, and run frames until
 * the human seat must act or its decision is taken. Tests call toMainMenu, openQuickGame and
 * startQuickGame in that order, then repeat untilHumanTurn, press and waitActed. The showdowns
 * counter is raised by checkShowdown from inside untilHumanTurn and is never reset here, so it
 * counts across every test in one JVM.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Drives GloftTHM2 to the poker table through its own menus (language, sound prompt, title, main
 * menu, quick game) and reads GameScreen's private statics for the table tests.
 */
final class TablePlay {
    private TablePlay() {
    }

    /**
     * Reads a static by its declared name. Any reflection failure, such as a wrong name or a
     * non-static field, is rethrown unchecked so the test stops at once.
     */
    static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a static by name, with the same failure handling as get.
     */
    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Booleans become 1 or 0 and other Numbers are truncated to int. Any other type throws
     * ClassCastException.
     */
    static int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static void tapRect(int[] r) {
        // Taps the centre of an x, y, width, height rect. For example, {100, 47, 200, 34} gives
        // (200, 64).
        Host.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    /** Boots, picks English, sound off, leaves the title: the main menu (state 9) is up. */
    static void toMainMenu() {
        Host.boot();
        if (!Host.waitState(46, 30000)) throw new AssertionError("no language list");
        Host.frames(5);
        // Row 0 of the language list, then cell 1 of the sound prompt. Each waitState failure is
        // raised as an AssertionError naming the missing screen.
        tapRect(((int[][]) get("buttonRects"))[0]);
        if (!Host.waitState(5, 10000)) throw new AssertionError("no sound prompt");
        Host.frames(5);
        tapRect(((int[][]) get("gridCells"))[1]);
        if (!Host.waitState(7, 40000)) throw new AssertionError("no title");
        Host.tap(200, 120);
        if (!Host.waitState(9, 10000)) throw new AssertionError("no main menu");
        Host.frames(5);
    }

    /** From the main menu: opens the quick game (screen 7). */
    static void openQuickGame() {
        Host.key(Host.FIRE);
        Host.frames(10);
        if (num("screenId") != 7) throw new AssertionError("quick game screen not open: " + num("screenId"));
    }

    /** From the quick game screen with the given players at the table: starts and waits for the table. */
    static void startQuickGame(int players) {
        // At most six RIGHT presses, and the check after the loop fails the test instead of
        // stepping forever.
        for (int i = 0; i < 6 && num("phase") != players; i++) {
            Host.key(Host.RIGHT);
        }
        if (num("phase") != players) throw new AssertionError("players row did not reach " + players);
        Host.key(Host.FIRE);
        waitTable();
    }

    /** Loader states 12/13 to the table (state 16): the key asked for at the end of the loader is given. */
    static void waitTable() {
        long end = System.currentTimeMillis() + 60000;
        while (GameBase.currentState != 16 && System.currentTimeMillis() < end) {
            Host.frames(5);
            // In state 13 the loader waits for a key once phase2 reaches 24, and FIRE gives it.
            if (GameBase.currentState == 13 && num("phase2") >= 24) Host.key(Host.FIRE);
        }
        if (GameBase.currentState != 16) throw new AssertionError("no table, state " + GameBase.currentState);
    }

    static BitStream human() {
        return (BitStream) get("battleData");
    }

    static boolean humanToAct() {
        // The human acts only when every condition holds: state 16, step 8, no amount entry or
        // confirmation open, dirty at 1, and the table's current actor is the same object as the
        // human seat.
        return GameBase.currentState == 16 && num("gameMode") == 8 && num("inputMode") == 0 && num("dirty") == 1
                && GameScreen.player.currentAction() == human();
    }

    /**
     * Runs the table until the human has to act (true), answering the first-hand hint of phase 18,
     * or until time runs out (false).
     */
    static boolean untilHumanTurn(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The deadline is turned into a stop predicate for the general loop below.
        return untilHumanTurn(() -> System.currentTimeMillis() >= end);
    }

    /** The same until stop says so or the table is left (false), for a wait on the game's own progress. */
    static boolean untilHumanTurn(BooleanSupplier stop) {
        while (!stop.getAsBoolean()) {
            if (humanToAct()) return true;
            // Step 18 is the first-hand hint, which FIRE dismisses.
            if (GameBase.currentState == 16 && num("gameMode") == 18) Host.key(Host.FIRE);
            // The showdown stays up 10 s unless a key (4/12) moves on.
            if (GameBase.currentState == 16 && num("gameMode") == 12) {
                // checkShowdown runs on each pass that finds step 12 at stage 6, before RIGHT
                // moves the table on.
                if (GameScreen.player.getStage() == 6) checkShowdown();
                Host.key(Host.RIGHT);
            }
            // Leaving state 16 returns false, so callers stop waiting on a table that is gone.
            if (GameBase.currentState != 16) return false;
            Host.frames(2);
        }
        return false;
    }

    /**
     * Waits until the human's decision is taken: the table leaves step 8 with the human to act (an open
     * amount entry or confirmation is still the decision).
     */
    static void waitActed() {
        long end = System.currentTimeMillis() + 5000;
        // Gives up after 5 s without raising anything, so the callers' own assertions catch a
        // decision that was never taken.
        while (GameBase.currentState == 16 && num("gameMode") == 8 && GameScreen.player.currentAction() == human()
                && System.currentTimeMillis() < end) Host.frames(2);
    }

    /**
     * A key at the human's turn, pressed again (as a player would) when a pop-up closing in the same
     * frame swallowed it: returns once the decision moved on (inputMode or gameMode changed).
     */
    static void press(int keyCode) {
        press(() -> Host.key(keyCode));
    }

    /** The same for a touch (a tap or a drag). */
    static void press(Runnable input) {
        // Baselines taken before the first input, so any later change counts as the decision
        // moving on.
        int mode = num("inputMode"), step = num("gameMode");
        // Up to three tries of 1 s each. If nothing changes, the method returns quietly after
        // about 3 s.
        for (int i = 0; i < 3; i++) {
            input.run();
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                // A gaugeValue other than -1 also counts as a change, since the choice is queued.
                if (num("inputMode") != mode || num("gameMode") != step || num("gaugeValue") != -1) {
                    // A queued choice (gaugeValue) is taken once actionTimer runs out: wait for it.
                    while (num("gaugeValue") != -1 && System.currentTimeMillis() < end + 1000) Host.frames(1);
                    // Four more frames run before returning.
                    Host.frames(4);
                    return;
                }
                Host.frames(1);
            }
        }
    }

    /**
     * Raised by one on each checkShowdown call.
     */
    static int showdowns;

    /** At the showdown every board card is out and the best hand shown is among the winners. */
    static void checkShowdown() {
        BattleState table = GameScreen.player;
        Cell[] board = table.getSlots();
        for (int i = 0; i < 5; i++) {
            if (board[i] == null) throw new AssertionError("board card " + i + " missing at the showdown");
        }
        // best starts at -1, so any score beats it. Then every live, unfolded seat holding that
        // top score, ties included, must be a winner.
        int best = -1;
        for (int i = 0; i < 9; i++) {
            BitStream s = table.seats[i];
            if (s != null && s.inHand && !s.folded && s.score > best) best = s.score;
        }
        for (int i = 0; i < 9; i++) {
            BitStream s = table.seats[i];
            if (s != null && s.inHand && !s.folded && s.score == best && !s.isWinner()) {
                throw new AssertionError("seat " + i + " holds the best hand but is not paid");
            }
        }
        showdowns++;
    }

    /** Chips of every seat plus the pots of the hand: constant while the table plays. */
    static int chipsOnTable() {
        // Sums getChips over every non-null seat of the whole seats array.
        int sum = 0;
        for (int i = 0; i < GameScreen.player.seats.length; i++) {
            BitStream s = GameScreen.player.seats[i];
            if (s != null) sum += s.getChips();
        }
        return sum;
    }

    /** A key leaves the end of the game for the results (state 8 loads, state 22 shows the pages), and on to the menus. */
    static void throughResults() {
        // Up to 20 FIRE presses, 10 frames apart, while the table is up.
        for (int i = 0; i < 20 && GameBase.currentState == 16; i++) {
            Host.frames(10);
            Host.key(Host.FIRE);
        }
        assertTrue("results pages", Host.waitState(22, 30000));
        for (int i = 0; i < 5 && GameBase.currentState == 22; i++) {
            Host.frames(10);
            Host.key(Host.FIRE);
        }
        assertTrue("back to the menus", Host.waitState(9, 10000));
    }

    /** Before the flop (or later in the hand): the human's cards become aces, the others' a three and a five, the board 2 4 7 9 J in two suits. */
    static void aces(BattleState t) {
        // last is the highest deck index holding any seat's hole card, matched by object identity.
        // The board ranks go into the deck positions after it.
        int last = 0;
        for (int k = 0; k < 52; k++) {
            for (int i = 0; i < 9; i++) {
                if (t.seats[i] != null && (t.seats[i].slots[0] == t.groundLayer[k] || t.seats[i].slots[1] == t.groundLayer[k])) {
                    last = k;
                }
            }
        }
        for (int i = 0; i < 9; i++) {
            if (t.seats[i] != null && t.seats[i].slots[0] != null) {
                for (int c = 0; c < 2; c++) {
                    // Ranks are written into the Cell objects already in place, so the deck and
                    // the seat that share a Cell both see the change. Seat 0 gets rank 12 twice,
                    // and the others get ranks 1 and 3, in suits 0 and 1.
                    t.seats[i].slots[c].rank = (byte) (i == 0 ? 12 : 1 + 2 * c);
                    t.seats[i].slots[c].suit = (byte) c;
                }
            }
        }
        int[] board = {0, 2, 5, 7, 9};
        // Positions past 51 are skipped, so when last is near the end of the deck fewer than five
        // cards change.
        for (int b = 0; b < 5 && last + 1 + b < 52; b++) {
            t.groundLayer[last + 1 + b].rank = (byte) board[b];
            t.groundLayer[last + 1 + b].suit = (byte) (2 + (b & 1));
        }
    }
}
