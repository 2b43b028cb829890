/*
 * Opens the portal from the main menu, sends it a key that changes nothing, then touches its Back
 * box. It checks that the game comes back to the root menu through the loader. toMainMenu, which
 * other tests also call, boots a new game on every call, so callers always start from a fresh
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The online portal (main-menu row id 6, string 21): the module's screen runs in host state 21 over
 * the menu, takes the keys through abilityCodes and the touches, and Back returns to the menus
 * through the loader (state 8 with animFrame 1).
 */
public class PortalTest {
    /** Boots a fresh game and walks it to the main menu: English, no sound, the title. */
    static void toMainMenu() {
        Host.boot();
        assertTrue(Host.waitState(46, 15000));
        Host.frames(3);
        Host.tap(200, StartTest.languageRowY(0));
        assertTrue(Host.waitState(5, 3000));
        Host.frames(3);
        // This answer lies 44 px below the one MenuTest taps to turn sound on, so sound stays off.
        Host.tap(200, 97 + 44 + 22);
        assertTrue(Host.waitState(7, 20000));
        Host.frames(3);
        // Touching the title goes straight to the main menu without its wait.
        Host.tap(200, 120);
        assertTrue(Host.waitState(9, 2000));
        Host.frames(3);
    }

    @Test
    public void portalOpensTakesKeysAndBackReturnsToTheMenus() {
        toMainMenu();
        // The module was initialised while loading, so both its rows are shown after career.
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        assertEquals("more games", 5, Peek.selectedRow());
        Host.key(Host.DOWN);
        assertEquals("portal", 6, Peek.selectedRow());
        Host.key(Host.FIRE);
        assertTrue("portal screen", Host.waitState(21, 2000));
        Host.frames(3);
        // Up is the module's code 21; its only entry is Back, so the screen stays.
        Host.key(Host.UP);
        assertEquals(21, GameBase.currentState);
        // A touch on its Back box (x 150..249, y 170..199) hands control back to the game.
        Host.tap(200, 185);
        assertTrue("back to the menus", Host.waitState(9, 20000));
        assertEquals(1, Peek.i("animFrame"));
        Host.frames(3);
        assertEquals("main menu", 0, Peek.i("screenId"));
        // menuRow 0 shows the menu stack was reset to the root row.
        assertEquals(0, Peek.menuRow());
    }
}
