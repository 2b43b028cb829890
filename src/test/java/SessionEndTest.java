/*
 * Plays a six-handed quick game in which the human goes all-in on nearly every turn with a stack
 * cut to 20, so the tournament ends in gameMode 14 or 13 well within the ten-minute limit. The end
 * mode is then checked against the human's chips and finishing place, the action counters are
 * checked, and the results pages are clicked through back to the quick game menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * End of a session (job 15): a quick-game tournament lost (phase 14) or won (13), the results pages of state 22,
 * and back to the quick game menu (openMenuPath(1)); the statistics counted on the way.
 */
public class SessionEndTest {
    @Test
    public void lostTournamentShowsTheResultsAndReturnsToTheQuickGameMenu() {
        TablePlay.toMainMenu();
        TablePlay.openQuickGame();
        Host.key(Host.DOWN);
        TablePlay.startQuickGame(6);
        int[] counts = (int[]) TablePlay.get("actionCounts");
        // The loop ends on the tournament's end; the clock is only there against a hang.
        long end = System.currentTimeMillis() + 600000;
        while (GameBase.currentState == 16 && TablePlay.num("gameMode") != 14 && TablePlay.num("gameMode") != 13
                && System.currentTimeMillis() < end) {
            // A 2 s wait with no human turn just retests the loop's end conditions.
            if (!TablePlay.untilHumanTurn(2000)) continue;
            BitStream me = TablePlay.human();
            // Each time the stack is back above 100 with nothing yet put in, it is cut to 20
            // again.
            if (me.remaining() > 100 && me.used() == 0) {
                // A short stack, so that the all-ins below bust the player within a few hands.
                me.setAmount(20);
            }
            // Any code other than 6 at position 0 gets the all-in sequence (UP asks, UP moves to
            // yes, FIRE accepts). On 6 the human checks or calls with LEFT.
            if (me.readCode(0) != 6) {
                TablePlay.press(Host.UP);
                Host.key(Host.UP);
                Host.key(Host.FIRE);
            } else {
                TablePlay.press(Host.LEFT);
            }
        }
        // The short stack's all-ins mostly bust the player low (14). Holding every chip wins (13), and so does a
        // bust in the first three places unless settings[4] is 2 (a bust is never first).
        int ended = TablePlay.num("gameMode");
        assertTrue("tournament ended: " + ended, ended == 14 || ended == 13);
        int place = TablePlay.num("selectedIndex");
        // Example: a bust in place 3 with settings[4] at 0 counts as passed, so mode 13 is
        // expected. The same bust with settings[4] at 2 expects 14.
        boolean passed = TablePlay.human().remaining() > 0 || place <= 3 && ((int[]) TablePlay.get("settings"))[4] != 2;
        assertEquals("passed: every chip held or placed high enough, place " + place, passed, ended == 13);
        assertTrue("hands counted", counts[0] > 0);
        assertTrue("all-ins counted", counts[7] > 0);

        // A key leaves for the results (state 8 loads, state 22 shows the pages).
        TablePlay.throughResults();
        Host.frames(5);
        // throughResults has already reached state 9, and the frames let the menu settle on screen
        // 7.
        assertEquals("the quick game menu", 7, TablePlay.num("screenId"));
    }
}
