/*
 * Plays the ladder on one running game. Under NAME_ASCENDING, upper case sorts before lower case,
 * so twoPlayersStartTheHeadsUpLadder runs first, then winLeadsToTheNextOpponent, then
 * winningTheFifthMatchEndsTheLadder. Each step continues the ladder where the previous one
 * stopped. winMatch is the shared driver: it plays until the match ends, with the human rigged to
 * hold aces, then leaves the results pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Heads-up ladder (job 7): the quick game with 2 players starts mode 2 with five opponents drawn from
 * BitStream.pool in a random order, and the first match is played heads-up. Each won match (issue 15)
 * leads over the map (screen 4, menu 28) to the next opponent; the fifth win ends the ladder on menu 90.
 * The ladder starts after a quick game left through the pause menu (issue 25).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LadderTest {
    @Test
    public void twoPlayersStartTheHeadsUpLadder() {
        // A 9-player quick game is started and left through the pause menu first, so the ladder
        // then loads after a released table.
        TablePlay.toMainMenu();
        // Issue 25: a 9-player quick game left through the pause menu first, so the ladder loads after a released table.
        TablePlay.openQuickGame();
        Host.key(Host.DOWN);
        TablePlay.startQuickGame(9);
        assertTrue(TablePlay.untilHumanTurn(30000));
        // LSK opens the pause menu. Three DOWNs, FIRE, UP and FIRE leave the table, and the menus
        // may take up to 60 s to appear.
        Host.key(Host.LSK);
        for (int i = 0; i < 3; i++) Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        assertTrue("main menu", Host.waitState(9, 60000));
        Host.frames(5);
        TablePlay.openQuickGame();
        Host.key(Host.DOWN);
        TablePlay.startQuickGame(2);
        // settings[4] reads 2 in ladder mode, and the ladder starts at waypoint 0.
        assertEquals("ladder mode", 2, GameScreen.settings[4]);
        assertEquals("first rung", 0, TablePlay.num("currentWaypoint"));
        // Five picks, each within 0 to 4 and none repeated, form a permutation of the five
        // opponents.
        int[] picks = (int[]) TablePlay.get("randomPicks");
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 5; i++) {
            assertTrue("pick " + picks[i], picks[i] >= 0 && picks[i] < 5 && !seen[picks[i]]);
            seen[picks[i]] = true;
        }
        BattleState table = GameScreen.player;
        assertNotNull(table);
        assertEquals(2, table.mode);
        assertNotNull("the human", table.seats[0]);
        assertNotNull("the opponent", table.seats[1]);
        // Only seats 0 and 1 are filled, so the match is heads-up.
        for (int i = 2; i < 9; i++) assertEquals("heads-up only", null, table.seats[i]);
        // The match is played: the human gets to act, the opponent answers.
        assertTrue(TablePlay.untilHumanTurn(30000));
        TablePlay.press(Host.LEFT);
        // After the human acts, either play reaches another human turn or gameMode reaches 13 or
        // more.
        assertTrue("the table goes on", TablePlay.untilHumanTurn(30000) || TablePlay.num("gameMode") >= 13);
    }

    /** Plays the match on to its end, the human all-in with aces, and leaves the results pages. */
    static void winMatch() {
        // The loop ends on the game's progress; the clock is only there against a hang.
        long end = System.currentTimeMillis() + 600000;
        // rigged deals the aces once per call at the first human turn, and again at any turn where
        // slot 0 of the table is empty.
        boolean rigged = false;
        // The loop ends when state 16 is left, when gameMode reaches 13, or after 10 minutes; the
        // assertion after the loop tells which.
        while (GameBase.currentState == 16 && TablePlay.num("gameMode") != 13 && System.currentTimeMillis() < end) {
            // If no turn comes within 2 s, the loop rechecks its conditions instead of acting.
            if (!TablePlay.untilHumanTurn(2000)) continue;
            BattleState table = GameScreen.player;
            if (table.getSlots()[0] == null || !rigged) {
                // Before the flop (or in the hand the first test left): aces for the human.
                TablePlay.aces(table);
                rigged = true;
            }
            // readCode(0) chooses the action. Unless it reads 6, UP is pressed and then the UP and
            // FIRE keys follow; when it reads 6, LEFT is pressed.
            if (TablePlay.human().readCode(0) != 6) {
                TablePlay.press(Host.UP);
                Host.key(Host.UP);
                Host.key(Host.FIRE);
            } else {
                TablePlay.press(Host.LEFT);
            }
        }
        assertEquals("match won", 13, TablePlay.num("gameMode"));
        TablePlay.throughResults();
    }

    @Test
    public void winLeadsToTheNextOpponent() {
        winMatch();
        assertEquals("the ladder map", 28, Peek.menuRow());
        assertEquals(4, TablePlay.num("screenId"));
        assertEquals("next rung", 1, TablePlay.num("currentWaypoint"));
        // The map walks on by itself and the next match starts against the second pick.
        TablePlay.waitTable();
        // The opponent's cellType equals the second pick, so the picks fix the order of the
        // opponents.
        assertEquals(((int[]) TablePlay.get("randomPicks"))[1], GameScreen.player.seats[1].cellType);
    }

    @Test
    public void winningTheFifthMatchEndsTheLadder() {
        // Rungs 1 to 3 are the second to fourth wins; the fifth win is played below.
        for (int rung = 1; rung < 4; rung++) {
            winMatch();
            assertEquals("rung " + (rung + 1), rung + 1, TablePlay.num("currentWaypoint"));
            TablePlay.waitTable();
        }
        // A saved game marked at byte 378 of the slot's record (the loader reads the record again after the match).
        String record = "poker10" + TablePlay.num("currentSlot");
        byte[] slot = GameBase.loadRecord(record);
        // Byte 378 is marked before the last win so the step can check that completing the ladder
        // clears it.
        slot[378] = 1;
        GameBase.saveRecord(record, slot);
        winMatch();
        assertEquals("ladder complete", 90, Peek.menuRow());
        assertEquals("slot byte 378 cleared", 0, GameBase.loadRecord(record)[378]);
    }
}
