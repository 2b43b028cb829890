/*
 * Opens the glossary twice on one running game, in name order: a_ from Help in the options, and b_
 * from the in-game pause menu of a quick game. Page turns are checked through pageIndex and, once,
 * through the drawn pixels. Each Back is checked by the states it passes through and by the screen
 * it lands on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The poker glossary (Help row 24): the transition (states 25/26) to states 42/44 with bank 1, 55 pages
 * turned by keys and the touch arrows, "p/55"; Back reloads the menus through state 8 (from the menus)
 * or, opened from the in-game menu, resumes the suspended game through the game loader (state 13).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GlossaryTest {
    /** The picture's title band, where the page title is drawn. */
    static int[] titleBand() {
        // Reads 400 × 30 pixels starting at y 45 of the background, 400 ints per row. Two reads
        // compare equal only when that band has not changed.
        int[] px = new int[400 * 30];
        GameBase.background.getRGB(px, 0, 400, 0, 45, 400, 30);
        return px;
    }

    @Test
    public void a_fromTheMenusItPagesBothWaysAndBackReturnsToTheOptions() {
        HelpTest.toHelp();
        HelpTest.select(24);
        // State 26 is current right after the select, and glossary state 44 follows within 3 s.
        assertEquals("transition", 26, GameBase.currentState);
        assertTrue("glossary", Host.waitState(44, 3000));
        Host.frames(3);
        assertEquals(1, Peek.i("pageIndex"));
        assertEquals(55, Peek.i("pageCount"));
        assertEquals("bank 1: glossary title", "POKER GLOSSARY", GameBase.getString(45));
        int[] page1 = titleBand();
        // RIGHT turns to page 2, and the title band must then differ from page 1's.
        Host.key(Host.RIGHT);
        assertEquals(2, Peek.i("pageIndex"));
        assertFalse("page 2 is drawn", java.util.Arrays.equals(page1, titleBand()));
        // From page 2, LEFT goes to page 1 and then wraps to 55.
        Host.key(Host.LEFT);
        Host.key(Host.LEFT);
        assertEquals("wraps to the last page", 55, Peek.i("pageIndex"));
        // Page p reads strings 372 + 2p - 1 and 372 + 2p. For p = 55 that is 481 and 482, the last
        // pair.
        assertTrue(GameBase.getString(372 + 2 * 55 - 1).length() > 0);
        assertTrue(GameBase.getString(372 + 2 * 55).length() > 0);
        // A tap at (230, 220) is the right arrow, which wraps from page 55 to page 1.
        Host.tap(230, 220);
        assertEquals("right arrow wraps to the first page", 1, Peek.i("pageIndex"));
        Host.key(Host.RSK);
        // Until state 9 arrives, within at most 10 s, every observed state must be 8; any other
        // state fails the step.
        long end = System.currentTimeMillis() + 10000;
        while (GameBase.currentState != 9 && System.currentTimeMillis() < end) {
            assertEquals("reloading the menus", 8, GameBase.currentState);
            Host.sleep(5);
        }
        assertEquals(9, GameBase.currentState);
        Host.frames(3);
        assertEquals("back at the options", 1, Peek.i("screenId"));
        Host.key(Host.RSK);
        assertEquals("main menu", 0, Peek.i("screenId"));
    }

    @Test
    public void b_fromTheInGameMenuBackResumesTheGameWithTheTableTexts() {
        // From the main menu, row 1 opens the quick game. Twenty frames let the table settle
        // before the tap at its top-left corner opens the pause menu.
        HelpTest.select(1);
        assertEquals("quick game", 7, Peek.i("screenId"));
        Host.key(Host.FIRE);
        assertTrue("table", Host.waitState(16, 30000));
        Host.frames(20);
        Host.tap(16, 16);
        assertEquals("pause menu", 24, Peek.i("screenId"));
        HelpTest.select(41);
        assertEquals("in-game options", 27, Peek.i("screenId"));
        HelpTest.select(42);
        assertEquals("in-game help", 25, Peek.i("screenId"));
        HelpTest.select(24);
        assertTrue("glossary", Host.waitState(44, 3000));
        // adFlag is set while the glossary was entered from the game, and it is cleared once the
        // game resumes.
        assertTrue(Peek.b("adFlag"));
        assertEquals("POKER GLOSSARY", GameBase.getString(45));
        Host.key(Host.RSK);
        assertEquals("game loader", 13, GameBase.currentState);
        // The loader must reach phase2 24 before FIRE can return to the table; 15 s bound the
        // wait.
        long end = System.currentTimeMillis() + 15000;
        while (Peek.i("phase2") < 24 && System.currentTimeMillis() < end) {
            Host.sleep(10);
        }
        Host.frames(3);
        Host.key(Host.FIRE);
        assertEquals("the game again", 16, GameBase.currentState);
        assertFalse(Peek.b("adFlag"));
        assertEquals("with its menu open on the help rows", 25, Peek.i("screenId"));
        // Two Backs climb from the help rows through the in-game options to pause menu 24.
        Host.key(Host.RSK);
        Host.key(Host.RSK);
        assertEquals(24, Peek.i("screenId"));
        assertEquals("pause-menu labels from bank 3", "RESUME", GameBase.getString(101));
        assertEquals("MAIN MENU", GameBase.getString(339));
        // Row 40 resumes without a back request, so the state stays at 16.
        HelpTest.select(40);
        assertFalse("resumed", Peek.b("backRequested"));
        assertEquals(16, GameBase.currentState);
    }
}
