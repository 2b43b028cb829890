/*
 * Walks the lessons twice on one game, with the steps running in name order so that b_ begins on
 * the main menu where a_ ends. start() is the shared check after a set is launched: it waits
 * through the transition, loader and browser states, then verifies the load finished, the nine
 * seat actors exist and the browser opened on level 0 with the bank's first title. levels() reads
 * the active set's length so that the paging loops adapt to it. a_ pages the first set, moves on
 * to the second and leaves through the pause menu; b_ quits the fourth set, replays it to its end
 * and returns to the lesson list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lessons (job 19): root row 95 -> the four lesson sets (screen 51) -> start -> transition -> the
 * lesson loader (state 33, runLoadStep) -> the lesson browser (state 34): levels turned with left/right,
 * the next set after the last level, the lesson pause menu (states 27/28: resume, main menu, quit
 * lesson), and the way back through state 8 to the main menu or the lesson list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LessonsTest {
    /**
     * Call right after FIRE starts a set; the three waits run in turn with their own timeouts, and
     * the 20 s on the browser covers every load step.
     */
    static void start() {
        assertTrue("transition", Host.waitState(26, 2000));
        assertTrue("lesson loader", Host.waitState(33, 3000));
        assertTrue("lesson browser", Host.waitState(34, 20000));
        Host.frames(3);
        assertTrue("every load step ran", Peek.b("loadingDone"));
        // loadIndex is expected to rest at 31 once loadingDone is set.
        assertEquals(31, Peek.i("loadIndex"));
        Actor[] actors = (Actor[]) Peek.get("actors");
        for (int i = 0; i < 9; i++) {
            assertNotNull("seat actor " + i, actors[i]);
        }
        assertEquals(0, Peek.i("currentLevel"));
        // Level 0's title is string 547, so level n uses 547 + n, as the last-level check below
        // confirms.
        assertEquals("level text of the lesson bank", GameBase.getString(547), Peek.get("pageTitle"));
        assertTrue(GameBase.getString(547).length() > 0);
    }

    static int levels() {
        return ((byte[][]) Peek.get("activeLevels")).length;
    }

    @Test
    public void a_firstSetPagesMovesOnToTheSecondAndThePauseMenuLeavesToTheMainMenu() {
        PortalTest.toMainMenu();
        HelpTest.select(95);
        assertEquals(50, Peek.i("screenId"));
        Host.key(Host.FIRE);
        assertEquals("lesson sets", 51, Peek.i("screenId"));
        HelpTest.select(99);
        assertEquals(53, Peek.i("screenId"));
        Host.key(Host.FIRE);
        start();
        assertSame(Peek.get("levelsA"), Peek.get("activeLevels"));
        String first = (String) Peek.get("pageTitle");
        Host.key(Host.LEFT);
        assertEquals("no level before the first", 0, Peek.i("currentLevel"));
        Host.tap(220, 220);
        assertEquals("the forward arrow", 1, Peek.i("currentLevel"));
        Host.tap(170, 220);
        assertEquals("the back arrow", 0, Peek.i("currentLevel"));
        // Eleven presses right are more than the set needs, so currentLevel must clamp at levels()
        // - 1 rather than wrap.
        for (int i = 1; i < 12; i++) {
            Host.key(Host.RIGHT);
        }
        assertEquals("stops at the last level", levels() - 1, Peek.i("currentLevel"));
        assertTrue("hole cards shown from the seventh level on", ((Cell[][]) Peek.get("slotGrid"))[0][0].isFilled());
        assertEquals(GameBase.getString(547 + levels() - 1), Peek.get("pageTitle"));
        // FIRE on the last level starts the next set at level 0 instead of leaving the browser.
        Host.key(Host.FIRE);
        assertSame("the hand rankings set", Peek.get("levelsB"), Peek.get("activeLevels"));
        assertEquals(0, Peek.i("currentLevel"));
        // Both titles come from index 547 of different banks; this line compares identity only,
        // and the next line checks the text against the bank now loaded.
        assertNotSame(first, Peek.get("pageTitle"));
        assertEquals("bank 8", GameBase.getString(547), Peek.get("pageTitle"));

        Host.key(Host.LSK);
        assertTrue("lesson pause menu", Host.waitState(28, 2000));
        Host.frames(3);
        assertEquals(88, Peek.i("screenId"));
        HelpTest.select(137);
        assertEquals("resume", 34, GameBase.currentState);
        // The top-left touch reopens the pause menu from the browser, just as the left soft key
        // did.
        Host.tap(16, 16);
        assertTrue(Host.waitState(28, 2000));
        Host.frames(3);
        HelpTest.select(140);
        assertEquals("to the main menu?", 91, Peek.i("screenId"));
        Host.tap(200, 97 + 22);
        assertTrue("menus reloaded", Host.waitState(9, 15000));
        Host.frames(3);
        assertEquals("main menu", 0, Peek.i("screenId"));
    }

    @Test
    public void b_quitLessonAndTheLastSetsEndReturnToTheLessonList() {
        // There is no boot here: this step depends on a_ having left the game on the main menu,
        // and it expects the intro screen 50 to be skipped on a second visit.
        HelpTest.select(95);
        assertEquals("the intro shows once: straight to the lesson sets", 51, Peek.i("screenId"));
        HelpTest.select(105);
        assertEquals(59, Peek.i("screenId"));
        Host.key(Host.FIRE);
        start();
        assertSame(Peek.get("levelsD"), Peek.get("activeLevels"));
        Host.key(Host.LSK);
        assertTrue(Host.waitState(28, 2000));
        Host.frames(3);
        HelpTest.select(138);
        assertEquals("quit lesson?", 90, Peek.i("screenId"));
        Host.tap(200, 97 + 22);
        assertTrue("menus reloaded", Host.waitState(9, 15000));
        Host.frames(3);
        assertEquals("back at the lesson list", 51, Peek.i("screenId"));
        HelpTest.select(105);
        Host.key(Host.FIRE);
        start();
        // The second run of set 105 is checked for hardMode; the loop then presses right exactly
        // levels() - 1 times to land on the last level.
        assertTrue(Peek.b("hardMode"));
        assertEquals("four hole cards", 4, ((Cell[][]) Peek.get("slotGrid"))[0].length);
        for (int i = 1; i < levels(); i++) {
            Host.key(Host.RIGHT);
        }
        assertEquals(levels() - 1, Peek.i("currentLevel"));
        // FIRE on the last level of the last set reloads the menus and lands on the lesson list
        // one level deep in the menu stack, so RSK goes straight to the root.
        Host.key(Host.FIRE);
        assertTrue("menus reloaded", Host.waitState(9, 15000));
        Host.frames(3);
        assertEquals("the lesson list", 51, Peek.i("screenId"));
        assertEquals(1, Peek.i("stackDepth"));
        Host.key(Host.RSK);
        assertEquals("main menu", 0, Peek.i("screenId"));
    }
}
