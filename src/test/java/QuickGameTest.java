/*
 * Plays a six-handed quick game with keys alone until the human seat has raised, called, folded
 * and, after at least one showdown, gone all-in. First it checks on screen 7 that left and right
 * change only the row under the cursor. Then it starts the table through TablePlay, which owns the
 * waits for the human's turn and the reads of GameScreen's statics. Each loop pass picks one
 * action from the current bet state, presses its key and waits for the decision to be taken. It
 * then checks that action counter 14 rose and that the chips across stacks and pot still add up to
 * the starting total.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quick game (jobs 6 and 14) with the keys: the option rows of screen 7, the loader to the table, and
 * hands played with check/call, bet/raise with the amount entry, fold and all-in with its confirmation,
 * while the opponents act, the board is dealt and the showdown pays the best hand.
 */
public class QuickGameTest {
    @Test
    public void quickGameIsSetUpAndHandsArePlayedWithKeys() {
        TablePlay.toMainMenu();
        TablePlay.openQuickGame();
        // Left/right change only the row under the cursor: the variant row, then the players row.
        int players = TablePlay.num("phase");
        Host.key(Host.RIGHT);
        assertEquals("variant row toggled", 1, TablePlay.num("difficulty2"));
        assertEquals("players untouched by the variant row", players, TablePlay.num("phase"));
        // LEFT puts the variant row back to 0, and DOWN moves the cursor to the players row, which
        // startQuickGame then steps with RIGHT.
        Host.key(Host.LEFT);
        Host.key(Host.DOWN);
        TablePlay.startQuickGame(6);
        assertEquals("hold'em (variant row set back)", 0, TablePlay.num("difficulty2"));

        BattleState table = GameScreen.player;
        assertNotNull(table);
        assertEquals("quick game mode", 0, table.mode);
        int seats = 0;
        // The seats array has nine places, and empty places are null.
        for (int i = 0; i < 9; i++) if (table.seats[i] != null) seats++;
        assertEquals("six at the table", 6, seats);
        // The sum of every seat's chips at the start is the baseline for the check made on each
        // turn.
        int total = TablePlay.chipsOnTable();

        // This is the game's own array, read once, so its entries show each later count without
        // another read.
        int[] counts = (int[]) TablePlay.get("actionCounts");
        boolean raised = false, allIn = false, folded = false, called = false;
        // The loop ends on the game's progress; the clock is only there against a hang.
        long end = System.currentTimeMillis() + 600000;
        // untilHumanTurn returns false when the table is left or when 30 s pass without a human
        // turn, and either ends the loop.
        while (!allIn && System.currentTimeMillis() < end && TablePlay.untilHumanTurn(30000)) {
            // Chips move between the stacks and the pot, none appear or vanish.
            int inPlay = 0;
            for (int i = 0; i < 9; i++) {
                BitStream s = table.seats[i];
                if (s != null) inPlay += s.getChips() + s.getMp();
            }
            assertEquals("chips on the table", total, inPlay);
            BitStream me = TablePlay.human();
            int before = counts[14];
            // The amount the smallest raise must reach. For example, a bet limit of 20 with 10
            // already put in and an extra of 20 gives 30, which the amount entry must show first.
            int need = table.getBetLimit() - me.used() + table.getExtra();
            // Raises once only, and only when the stack exceeds the pot, the pot exceeds the
            // primary amount plus the minimum raise, and the pot covers need. That way UP moves
            // the entry to a pot-sized value the stack can pay.
            if (!raised && (me.readCode(0) == 0 || me.readCode(0) == 1) && me.remaining() > table.getPot()
                    && table.getPot() > table.getPrimary() + table.minRaise() && table.getPot() >= need) {
                // RIGHT opens the amount entry at the smallest raise; UP makes it pot-sized; select confirms.
                TablePlay.press(Host.RIGHT);
                assertEquals("amount entry", 1, TablePlay.num("inputMode"));
                assertEquals("smallest raise first", need, me.getCount());
                Host.key(Host.UP);
                Host.frames(5);
                assertEquals("pot-sized", table.getPot(), me.getCount());
                Host.key(Host.FIRE);
                TablePlay.waitActed();
                assertTrue("bet or raise", me.getCode() == 0 || me.getCode() == 1);
                raised = true;
            } else if (raised && called && folded && TablePlay.showdowns > 0) {
                // UP asks first (text 60): BACK cancels it, UP again, UP to "yes" and select goes all-in.
                TablePlay.press(Host.UP);
                assertEquals("all-in confirmation", 2, TablePlay.num("inputMode"));
                Host.key(Host.RSK);
                assertEquals("cancelled", 0, TablePlay.num("inputMode"));
                TablePlay.press(Host.UP);
                Host.key(Host.UP);
                Host.key(Host.FIRE);
                TablePlay.waitActed();
                assertEquals("all in", 5, me.getCode());
                assertEquals("nothing behind", 0, me.remaining());
                allIn = true;
            } else if (called && table.getBetLimit() > me.used() || table.getBetLimit() - me.used() >= me.remaining()) {
                // DOWN folds; it asks first (58/59) when half the stack is already in the pot. Until a
                // showdown is seen the seat folds to every bet, so its stack lasts for the all-in.
                TablePlay.press(Host.DOWN);
                // inputMode 3 is the fold confirmation: UP moves to yes and FIRE accepts it.
                if (TablePlay.num("inputMode") == 3) {
                    Host.key(Host.UP);
                    Host.key(Host.FIRE);
                }
                TablePlay.waitActed();
                assertTrue("folded", me.hasFolded());
                folded = true;
            } else {
                TablePlay.press(Host.LEFT);
                TablePlay.waitActed();
                assertTrue("check or call", me.getCode() == 2 || me.getCode() == 3);
                called = true;
            }
            // One check after whichever branch ran, since every branch takes exactly one counted
            // action.
            assertTrue("the action was counted", counts[14] > before);
        }
        assertTrue("raised", raised);
        assertTrue("called", called);
        assertTrue("folded", folded);
        assertTrue("a showdown", TablePlay.showdowns > 0);
        assertTrue("all in", allIn);
    }
}
