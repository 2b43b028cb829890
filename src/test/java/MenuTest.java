/*
 * Boots one game and walks the menus in name order; each step starts where the previous one left
 * the selection, so no step can run alone or out of order. Keys go in through Host.key and touches
 * through Host.tap. Results are read from GameScreen statics through Peek and from AnimationPlayer
 * channels, where channel 0 carries music, channel 1 carries effects and -1 means silent. a_ turns
 * sound on at the prompt, b_ and c_ move in the main menu, d_ to g_ work in the options and
 * credits, and h_ hides and shows the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus as a player walks them with keys and touches (steps in name order on one game): the sound
 * prompt's left soft key, the main menu (state 9, screen 0), the options (screen 1) with their sound
 * and language switches, the credits (screen 3), and a pause that silences the music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_soundPromptLeftSoftKeyAndYesTurnSoundOnAndTheTitlePlaysMusic() {
        Host.boot();
        assertTrue(Host.waitState(46, 15000));
        Host.frames(3);
        // Row 0 of the language list selects English; e_ counts its seven steps from there.
        Host.tap(200, StartTest.languageRowY(0));
        assertTrue(Host.waitState(5, 3000));
        Host.frames(3);
        // The left soft key sets both sound flags without leaving the prompt; the touch below is
        // what moves on to the title.
        Host.key(Host.LSK);
        assertTrue(Peek.b("soundEnabled"));
        assertTrue(Peek.b("sfxEnabled"));
        assertEquals("the prompt waits for a touch", 5, GameBase.currentState);
        Host.tap(200, 97 + 22);
        assertTrue("title", Host.waitState(7, 20000));
        Host.frames(3);
        assertEquals("menu music on channel 0", 0, AnimationPlayer.getCurrent(0));
        assertTrue("main menu after the title's 3 s", Host.waitState(9, 5000));
        Host.frames(3);
        assertEquals(0, Peek.i("screenId"));
    }

    @Test
    public void b_mainMenuArrowKeysMoveTheSelectionAndScrollTheThreeRows() {
        assertEquals(0, Peek.i("screenId"));
        assertEquals("quick game", 1, Peek.selectedRow());
        // heard presses DOWN itself, so this one line both moves the selection to career and
        // checks that click 13 plays on channel 1.
        assertTrue("click on channel 1", Peek.heard(1, 13, Host.DOWN));
        assertEquals("career", 28, Peek.selectedRow());
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        // Quick game is item 0 and career item 1, so two more presses give item 3, and the
        // three-row window has to start at 1 to keep it visible.
        assertEquals(3, Peek.i("activeItem"));
        assertEquals("window scrolled", 1, Peek.i("scrollStart"));
        // Five more presses from item 3 would pass the end, so the selection clamps at exit; with
        // scrollStart 4, exit is the last of three shown rows, which makes seven items.
        for (int i = 0; i < 5; i++) {
            Host.key(Host.DOWN);
        }
        assertEquals("stops at exit", 8, Peek.selectedRow());
        assertEquals(4, Peek.i("scrollStart"));
        // Seven presses up are more than the six steps back, so the selection clamps at quick game
        // and the window returns to 0.
        for (int i = 0; i < 7; i++) {
            Host.key(Host.UP);
        }
        assertEquals(1, Peek.selectedRow());
        assertEquals(0, Peek.i("scrollStart"));
    }

    @Test
    public void c_mainMenuTouchArrowsMoveAndATouchedRowOpens() {
        Host.tap(200, 225);
        assertEquals("down arrow", 28, Peek.selectedRow());
        Host.tap(200, 95);
        assertEquals("up arrow", 1, Peek.selectedRow());
        // The first shown menu row lies at the same y as row 0 of the language list, so that
        // coordinate is reused to open quick game.
        Host.tap(200, StartTest.languageRowY(0));
        assertEquals("quick game screen", 7, Peek.i("screenId"));
        Host.key(Host.RSK);
        assertEquals("back to the root", 0, Peek.i("screenId"));
    }

    @Test
    public void d_optionsEffectsAndMusicSwitchesStopAndStartTheirChannels() {
        // Five presses down from quick game reach options, item 5.
        for (int i = 0; i < 5; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        assertEquals("options", 1, Peek.i("screenId"));
        assertEquals("effects row", 19, Peek.selectedRow());
        Host.key(Host.RIGHT);
        assertFalse(Peek.b("sfxEnabled"));
        // heard presses DOWN and moves the selection off the effects row, so the UP below brings
        // it back before RIGHT turns effects on again with effect 14.
        assertFalse("no click with effects off", Peek.heard(1, 13, Host.DOWN));
        Host.key(Host.UP);
        assertTrue("effect 14 confirms", Peek.heard(1, 14, Host.RIGHT));
        assertTrue(Peek.b("sfxEnabled"));
        Host.key(Host.DOWN);
        assertEquals("music row", 18, Peek.selectedRow());
        Host.key(Host.RIGHT);
        assertFalse(Peek.b("soundEnabled"));
        // Switching music off stops channel 0 at once, and the ten frames that follow show the
        // menu does not restart it.
        assertEquals(-1, AnimationPlayer.getCurrent(0));
        Host.frames(10);
        assertEquals("stays silent in the menu", -1, AnimationPlayer.getCurrent(0));
        Host.key(Host.LEFT);
        assertTrue(Peek.b("soundEnabled"));
        assertEquals(0, AnimationPlayer.getCurrent(0));
        // A touch on a row (rows of 32 px from y 120) selects it and switches it.
        Host.tap(200, 136);
        assertEquals(19, Peek.selectedRow());
        assertFalse("effects off by touch", Peek.b("sfxEnabled"));
        Host.tap(200, 136);
        assertTrue(Peek.b("sfxEnabled"));
        Host.tap(200, 168);
        assertEquals(18, Peek.selectedRow());
        assertFalse("music off by touch", Peek.b("soundEnabled"));
        assertEquals(-1, AnimationPlayer.getCurrent(0));
        Host.tap(200, 168);
        assertEquals(0, AnimationPlayer.getCurrent(0));
    }

    @Test
    public void e_optionsLanguageRowCyclesTheTextsAndSavesThem() {
        // Each RIGHT on the language row reloads the texts and stores index + 1 in byte 0 of
        // poker100: English at index 0 is stored as 1 and French at index 1 as 2.
        Host.key(Host.DOWN);
        assertEquals("language row", 20, Peek.selectedRow());
        Host.key(Host.RIGHT);
        assertEquals("/FR", Peek.get("languageCode"));
        assertEquals("LANGUE", GameBase.getString(108));
        assertEquals("Chargement", Peek.get("languageLabel"));
        assertEquals(2, GameBase.loadRecord("poker100")[0]);
        // Six more steps after French complete the cycle of seven and wrap back to English.
        for (int i = 0; i < 6; i++) {
            Host.key(Host.RIGHT);
        }
        assertEquals("seven languages, back to English", "/EN", Peek.get("languageCode"));
        assertEquals("LANGUAGE", GameBase.getString(108));
        assertEquals(1, GameBase.loadRecord("poker100")[0]);
    }

    @Test
    public void f_optionsKeysScrollTheWindowToTheCredits() {
        // About is item 4, shown with scrollStart 2. Three presses up move the window to 1, and
        // three presses down bring the selection back to about for g_.
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        assertEquals("about", 7, Peek.selectedRow());
        assertEquals("the selection stays in the three shown rows", 2, Peek.i("scrollStart"));
        Host.key(Host.UP);
        Host.key(Host.UP);
        Host.key(Host.UP);
        assertEquals(1, Peek.i("scrollStart"));
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
    }

    @Test
    public void g_creditsPagesWithTheArrowsAndBackReturns() {
        // FIRE on about opens the credits, where columnIndex holds the page count.
        Host.key(Host.FIRE);
        assertEquals("credits", 3, Peek.i("screenId"));
        int pages = Peek.i("columnIndex");
        assertTrue("several pages", pages > 1);
        assertEquals(0, Peek.i("currentPage"));
        // A touch at x 225 turns forward and one at x 170 turns back, both at y 219; pages wrap at
        // both ends.
        Host.tap(225, 219);
        assertEquals(1, Peek.i("currentPage"));
        Host.tap(170, 219);
        assertEquals(0, Peek.i("currentPage"));
        Host.tap(170, 219);
        assertEquals("wraps to the last page", pages - 1, Peek.i("currentPage"));
        // A snapshot from GlossaryTest.titleBand is taken before the key press, so the comparison
        // after it tells whether the display changed along with the page.
        int[] shown = GlossaryTest.titleBand();
        Host.key(Host.RIGHT);
        assertEquals("a key press turns one page", 0, Peek.i("currentPage"));
        assertFalse("and draws it", java.util.Arrays.equals(shown, GlossaryTest.titleBand()));
        Host.key(Host.LEFT);
        assertEquals(pages - 1, Peek.i("currentPage"));
        Host.key(Host.RSK);
        assertEquals("options again", 1, Peek.i("screenId"));
    }

    @Test
    public void h_pauseSilencesTheMusicAndResumeRestartsIt() {
        assertEquals(0, AnimationPlayer.getCurrent(0));
        // hideNotify is called straight on the canvas; the loop polls for up to 3 s because
        // channel 0 may fall silent only after the call returns.
        Host.screen.hideNotify();
        long end = System.currentTimeMillis() + 3000;
        while (AnimationPlayer.getCurrent(0) != -1 && System.currentTimeMillis() < end) {
            Host.sleep(20);
        }
        assertEquals(-1, AnimationPlayer.getCurrent(0));
        // A further 300 ms with no change shows that nothing restarts the music while the canvas
        // is hidden.
        Host.sleep(300);
        assertEquals("stays silent while hidden", -1, AnimationPlayer.getCurrent(0));
        Host.screen.showNotify();
        Host.frames(20);
        assertEquals(0, AnimationPlayer.getCurrent(0));
    }
}
