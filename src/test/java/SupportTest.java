/*
 * Starts a quick game with the default player count, opens the pause menu with the left soft key
 * and checks that the support row is selected in menu 47. Tapping its first row box then must pass
 * the configured link to the host through HostRequests, which listens from the start. The table
 * state 16 stays current after the request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The support entry (URL-SUPPORT in the JAD) of the in-game pause menu: row 39, label 461, the first
 * row of menu 47. Touching it hands the URL to the host with platformRequest.
 */
public class SupportTest {
    @Test
    public void pauseMenuSupportHandsTheUrlToTheHost() {
        HostRequests.listen();
        PortalTest.toMainMenu();
        Host.key(Host.FIRE);
        assertEquals("quick game setup", 7, Peek.i("screenId"));
        Host.key(Host.LSK);
        assertTrue("at the table", Host.waitState(16, 30000));
        Host.frames(20);
        // The table runs 20 frames before the left soft key opens the pause menu.
        Host.key(Host.LSK);
        Host.frames(3);
        assertTrue("pause menu", Peek.b("backRequested"));
        assertEquals(24, Peek.i("screenId"));
        // downKeys holds one box per menu row, and five boxes show the menu is laid out over the
        // table.
        int[][] rows = (int[][]) Peek.get("downKeys");
        assertTrue("drawn over the table with its five row boxes", rows != null && rows.length == 5);
        assertEquals("menu with the support row", 47, Peek.menuRow());
        assertEquals("support", 39, Peek.selectedRow());
        assertEquals(461, ((short[][]) Peek.get("menuTable"))[39][1]);
        // Its first box (x 100..299, y 47..80) is the support row.
        Host.tap(200, 64);
        assertEquals("http://localhost:8080/support", HostRequests.url(0, 2000));
        assertEquals(16, GameBase.currentState);
    }
}
