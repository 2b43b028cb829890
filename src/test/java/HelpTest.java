/*
 * Checks the three Help pages on one running game and provides select and toHelp, which other
 * steps reuse to walk the menus. select reaches a row only by pressing DOWN, so callers rely on
 * the row being reachable within ten presses of the current cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help (job 17): Options, row 3 (screen 9) with How to play (screen 2, the paged viewer of bank 4 that
 * setTiming(4, 0, 4) sets up), Hand rankings (screen 28, title 203 with example card rows) and screen 29;
 * Back leaves each page and the menus read bank 2 again.
 */
public class HelpTest {
    static void select(int row) {
        // Presses DOWN at most ten times. If the row is not reached, the assertion fails before
        // FIRE can open the wrong row.
        for (int i = 0; i < 10 && Peek.selectedRow() != row; i++) {
            Host.key(Host.DOWN);
        }
        assertEquals(row, Peek.selectedRow());
        Host.key(Host.FIRE);
    }

    /** Main menu -> Options -> Help (screen 9). */
    static void toHelp() {
        // Main menu row 4 is Options, and its row 3 is Help.
        PortalTest.toMainMenu();
        select(4);
        assertEquals("options", 1, Peek.i("screenId"));
        select(3);
        assertEquals("help", 9, Peek.i("screenId"));
    }

    @Test
    public void helpPagesOpenPageAndGoBack() {
        toHelp();
        select(21);
        assertEquals("how to play", 2, Peek.i("screenId"));
        assertEquals(4, Peek.i("pageTotal"));
        assertEquals("title: bank 4 string 0", 0, Peek.i("titleTextId"));
        assertEquals(4, Peek.i("pageLimit"));
        assertEquals(0, Peek.i("cursor"));
        // The text's last line, drawn from y 37, must end within the screen height.
        assertTrue("the page's 14th line ends inside the picture", 37 + Sprite.lastTextHeight <= GameBase.screenHeight());
        assertTrue("bank 4 paragraphs", ((String) Peek.get("pageText")).startsWith(GameBase.getString(1)));
        assertTrue(GameBase.getString(1).length() > 0);
        // Five DOWNs stop on page 3 of pages 0 to 3, so How to play does not wrap.
        for (int i = 0; i < 5; i++) {
            Host.key(Host.DOWN);
        }
        assertEquals("stops on the last page", 3, Peek.i("cursor"));
        // A tap at (370, 56) is the up arrow.
        Host.tap(370, 56);
        assertEquals("the up arrow", 2, Peek.i("cursor"));
        Host.key(Host.RSK);
        assertEquals(9, Peek.i("screenId"));
        // String 116 of bank 2 reads "HOW TO PLAY" again, so Back reloaded the menu bank.
        assertEquals("bank 2 again", "HOW TO PLAY", GameBase.getString(116));

        select(22);
        assertEquals("hand rankings", 28, Peek.i("screenId"));
        assertEquals(203, Peek.i("titleTextId"));
        assertEquals(0, Peek.i("cursor"));
        Host.key(Host.DOWN);
        assertEquals(1, Peek.i("cursor"));
        Host.key(Host.UP);
        Host.key(Host.UP);
        assertEquals("stops on the first page", 0, Peek.i("cursor"));
        // A tap at (365, 222) hits Back.
        Host.tap(365, 222);
        assertEquals("a touch on Back lands on Help", 9, Peek.i("screenId"));
        // The page is reopened to check that the Back key leaves it the same way.
        select(22);
        Host.key(Host.RSK);
        assertEquals(9, Peek.i("screenId"));

        select(23);
        assertEquals(29, Peek.i("screenId"));
        Host.key(Host.RSK);
        assertEquals(9, Peek.i("screenId"));
        Host.key(Host.RSK);
        assertEquals("back to the options", 1, Peek.i("screenId"));
    }
}
