/*
 * Walks one fresh game through its first start-up in five steps that share the running game. Only
 * JUnit's name-order sorting keeps them in sequence: a_ boots to the language list, b_ taps
 * Portuguese, c_ refuses sound, d_ waits for the loader to reach the title and e_ leaves the title
 * for the main menu. Each step relies on the state the one before left, so a step run alone fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up as a new player sees it, one job a step (the steps run in name order on one game):
 * splash (state 3), the language list (46), the sound prompt (5), the loader (8) and the title (7).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** Row i of the language list: rows of 32 px from y 34 (buildHitGrid in drawLanguageDialog). */
    /** The middle of row i of the list the game laid out for touch (its hit grid). */
    static int languageRowY(int i) {
        // buttonRects rows hold x, y, width and height, and the result is the vertical middle. For
        // example, a row at y 130 with height 32 gives 146.
        int[] r = ((int[][]) Peek.get("buttonRects"))[i];
        return r[1] + r[3] / 2;
    }

    @Test
    public void a_splashThenLanguageListInEveryLanguage() {
        Host.boot();
        assertTrue("splash", Host.waitState(3, 10000));
        assertNotNull("logo panel", ((Sprite[]) Peek.get("frameSprites"))[0]);
        assertTrue("language list (no language stored, no locale)", Host.waitState(46, 15000));
        Host.frames(3);
        // Each row shows the language's own name, read from its bank 2 (string 273).
        assertArrayEquals(new String[] {"ENGLISH", "FRANÇAIS", "DEUTSCH", "ESPAÑOL", "ITALIANO", "PORTUGUÊS",
                "POLSKI"}, names((String[]) Peek.get("categoryNames")));
        assertEquals("seven touch rows", 7, ((int[][]) Peek.get("buttonRects")).length);
    }

    /**
     * Keeps the even entries, so 14 entries give 7 names. An odd trailing entry is dropped by the
     * integer division.
     */
    private static String[] names(String[] pairs) {
        String[] out = new String[pairs.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = pairs[i << 1];
        }
        return out;
    }

    @Test
    public void b_touchingPortugueseLoadsItsTextsAndStoresIt() {
        // Index 5 is the sixth row, and x 200 lies inside the row's width.
        Host.tap(200, languageRowY(5));
        assertTrue("sound prompt", Host.waitState(5, 3000));
        assertEquals(5, Peek.i("languageIndex"));
        assertEquals("/PT", Peek.get("languageCode"));
        assertEquals("Queres jogar com som?", GameBase.getString(0));
        assertEquals("SIM", GameBase.getString(242));
        assertEquals("loading label from bank 5", "A carregar", Peek.get("languageLabel"));
        // The choice is saved as language + 1 in byte 0 of the first profile record.
        assertEquals(6, GameBase.loadRecord("poker100")[0]);
    }

    @Test
    public void c_soundPromptNoSwitchesMusicAndEffectsOff() {
        Host.frames(3);
        assertEquals("yes/no cells", 2, ((int[][]) Peek.get("gridCells")).length);
        // The tap falls inside the cell that turns both sound flags off.
        Host.tap(200, 97 + 44 + 22);
        assertFalse(Peek.b("soundEnabled"));
        assertFalse(Peek.b("sfxEnabled"));
        // The tap goes straight into loading, and either state 6 or state 8 may be current by this
        // frame.
        assertTrue("loading", GameBase.currentState == 6 || GameBase.currentState == 8);
    }

    @Test
    public void d_loaderRunsItsThirtyStepsToTheTitle() {
        assertTrue("title", Host.waitState(7, 20000));
        assertFalse("the first pass ended: later loads take the short path", Peek.b("enabled"));
        assertNotNull("pack /15 data", BitStream.table);
        assertNotNull("menus", Peek.get("menuTable"));
        assertNotNull("title picture", Peek.get("backgroundImage"));
        Host.frames(5);
        assertEquals("music is off: the title plays nothing", -1, AnimationPlayer.getCurrent(0));
    }

    @Test
    public void e_titleGoesToTheMainMenuOnATouch() {
        // The title string comes from the Portuguese texts loaded in step b_, which shows the
        // language choice survived the loader.
        assertEquals("TOCA NO ECRÃ", GameBase.getString(356));
        Host.tap(200, 120);
        assertTrue("main menu", Host.waitState(9, 2000));
        Host.frames(3);
        assertEquals("root menu", 0, Peek.i("screenId"));
        assertEquals(-1, AnimationPlayer.getCurrent(0));
    }
}
