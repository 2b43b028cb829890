/*
 * Plays one quick game through TablePlay helpers and opens the in-game pause menu three ways,
 * checking each time with paused(), which requires backRequested 1 together with screenId 24. Each
 * opening waits for the human player's turn first, so the inputs arrive while the table waits on
 * the player. Moves within the menu are counted presses down from its first row, the support link,
 * so the row order matters to every step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game pause menu (job 16): opened by the menu soft key, by the menu button and by an
 * interruption (hide/show of the canvas); resume, options and back, and back to the main menu.
 */
public class PauseMenuTest {
    private static boolean paused() {
        return TablePlay.num("backRequested") == 1 && TablePlay.num("screenId") == 24;
    }

    @Test
    public void pauseMenuOpensResumesAndLeavesToTheMainMenu() {
        TablePlay.toMainMenu();
        TablePlay.openQuickGame();
        Host.key(Host.DOWN);
        TablePlay.startQuickGame(6);
        assertTrue(TablePlay.untilHumanTurn(30000));

        // The menu soft key opens it; its rows (menu 47 with the support link, or 156): resume is the
        // row after the support link.
        Host.key(Host.LSK);
        assertTrue("menu soft key opens the pause menu", paused());
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("resumed", 0, TablePlay.num("backRequested"));
        assertEquals("the table goes on", 16, GameBase.currentState);

        // The menu button (top left) opens it too; options (screen 27) and Back to the pause menu.
        Host.tap(16, 16);
        assertTrue("menu button opens the pause menu", paused());
        // From the support row, two presses down pass resume and reach options.
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("options", 27, TablePlay.num("screenId"));
        Host.key(Host.RSK);
        assertTrue("back from the options", paused());
        // RSK returns with the selection on the first row again, so one press down reaches resume.
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("resumed again", 0, TablePlay.num("backRequested"));

        // An interruption (the canvas hidden and shown again) pauses the game.
        assertTrue(TablePlay.untilHumanTurn(30000));
        Host.screen.hideNotify();
        Host.frames(3);
        Host.screen.showNotify();
        Host.frames(10);
        assertTrue("interruption opens the pause menu", paused());

        // Back to the main menu: dialog 49, "yes" reloads the menus.
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("asks first", 49, TablePlay.num("screenId"));
        // UP moves the dialog selection to yes before FIRE.
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        assertTrue("main menu", Host.waitState(9, 30000));
        Host.frames(5);
        assertEquals("root menu", 0, TablePlay.num("screenId"));
    }
}
