/*
 * Reaches the human's first turn in a six-handed quick game and checks that the action bar has
 * pixels. It then goes pause menu, options, help and glossary, where the game must be flagged
 * suspended. The back key returns through the loader, and the checks require the very same
 * BattleState object, the same stack and decision step 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 4: a hand is drawn at the table (its action bar), and a suspended game resumes: the glossary opened from the
 * pause menu (options, help, glossary) leads back to the same table with the same chips.
 */
public class SuspendResumeTest {
    /** Lit pixels of the back buffer in the action bar (bottom right), where renderFrame draws the buttons. */
    private static int actionBarPixels() {
        // Reads a 200 by 45 region starting at x 200, y 195 with a scanline of 200. It counts the
        // pixels whose RGB is non-zero, and the mask ignores alpha.
        int[] px = new int[200 * 45];
        GameBase.background.getRGB(px, 0, 200, 200, 195, 200, 45);
        int lit = 0;
        for (int i = 0; i < px.length; i++) if ((px[i] & 0xFFFFFF) != 0) lit++;
        return lit;
    }

    @Test
    public void glossaryFromThePauseMenuReturnsToTheSameTable() {
        TablePlay.toMainMenu();
        TablePlay.openQuickGame();
        Host.key(Host.DOWN);
        TablePlay.startQuickGame(6);
        assertTrue(TablePlay.untilHumanTurn(30000));
        Host.frames(5);
        // More than 50 lit pixels are taken as the buttons being there.
        assertTrue("the action bar is drawn", actionBarPixels() > 50);
        BattleState table = GameScreen.player;
        // The table object and the stack are kept to compare after the resume.
        int chips = TablePlay.human().remaining();

        // Pause menu, options (row 3 with the support link), help (3rd row), glossary (4th row).
        Host.key(Host.LSK);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("help", 25, TablePlay.num("screenId"));
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertTrue("glossary", Host.waitState(44, 20000));
        assertEquals("the game is suspended", 1, TablePlay.num("adFlag"));

        Host.key(Host.RSK);
        // waitTable presses FIRE when the loader asks, so the return goes through the loader
        // states.
        TablePlay.waitTable();
        Host.frames(10);
        assertSame("the same table", table, GameScreen.player);
        assertEquals("the same chips", chips, TablePlay.human().remaining());
        assertEquals("the same decision", 8, TablePlay.num("gameMode"));
    }
}
