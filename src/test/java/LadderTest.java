import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Heads-up ladder (job 7): the quick game with 2 players starts mode 2 with five opponents drawn from
 * BitStream.pool in a random order, and the first match is played heads-up.
 */
public class LadderTest {
    @Test
    public void twoPlayersStartTheHeadsUpLadder() {
        TablePlay.toMainMenu();
        TablePlay.openQuickGame();
        Host.key(Host.DOWN);
        TablePlay.startQuickGame(2);
        assertEquals("ladder mode", 2, GameScreen.settings[4]);
        assertEquals("first rung", 0, TablePlay.num("currentWaypoint"));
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
        for (int i = 2; i < 9; i++) assertEquals("heads-up only", null, table.seats[i]);
        // The match is played: the human gets to act, the opponent answers.
        assertTrue(TablePlay.untilHumanTurn(30000));
        TablePlay.press(Host.LEFT);
        assertTrue("the table goes on", TablePlay.untilHumanTurn(30000) || TablePlay.num("gameMode") >= 13);
    }
}
