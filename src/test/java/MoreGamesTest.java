/*
 * Two ordered steps on one game check the more-games link. a_ boots with listen active, reaches
 * the main menu with music playing and picks the more-games row; b_ moves from that row to exit
 * and takes the dialog's first answer. Requests are read from HostRequests by index, so the first
 * is 0 and the second 1. version detects a save by the rise of a record store's version, and
 * musicStaysOff checks frame by frame that channel 0 stays silent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * "More games" with the JAD's more_games_url and more_games_status on (steps in name order on one game,
 * music on): the main-menu row (id 5) and the exit dialog's first answer hand the URL to the host with
 * platformRequest (seen through HostRequests). While the host shows the link the menu music stays off;
 * from the exit dialog the game then quits like EXIT (state 20).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
    static final String URL = "http://localhost:8080/more-games";

    /**
     * Opens an existing store without creating it, and closes it in finally even if getVersion
     * throws; RMS raises the version on every change.
     */
    static int version(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getVersion();
        } finally {
            rs.closeRecordStore();
        }
    }

    /** True when channel 0 (music) stays silent for n frames. */
    static boolean musicStaysOff(int n) {
        for (int i = 0; i < n; i++) {
            Host.frames(1);
            if (AnimationPlayer.getCurrent(0) != -1) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void a_mainMenuRowHandsTheUrlToTheHostAndSaves() throws Exception {
        HostRequests.listen();
        Host.boot();
        assertTrue(Host.waitState(46, 15000));
        Host.frames(3);
        Host.tap(200, StartTest.languageRowY(0));
        assertTrue(Host.waitState(5, 3000));
        Host.frames(3);
        Host.tap(200, 97 + 22);
        assertTrue(Host.waitState(7, 20000));
        Host.frames(3);
        // Touching the title goes on to the main menu without waiting out its 3 s.
        Host.tap(200, 120);
        assertTrue(Host.waitState(9, 2000));
        Host.frames(3);
        assertEquals("menu music", 0, AnimationPlayer.getCurrent(0));
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        assertEquals("more games", 5, Peek.selectedRow());
        // The version read before FIRE is the baseline; a larger one afterwards proves the header
        // was written.
        int saved = version("poker100");
        Host.key(Host.FIRE);
        assertEquals(URL, HostRequests.url(0, 2000));
        assertTrue("the profile header is written", version("poker100") > saved);
        assertEquals(9, GameBase.currentState);
        assertTrue("music stays off", musicStaysOff(10));
        assertEquals(1, HostRequests.urls.size());
    }

    @Test
    public void b_exitDialogOffersTheLinkHandsItOnAndQuits() {
        // More games is item 2, so four presses down reach exit, the last item.
        for (int i = 0; i < 4; i++) {
            Host.key(Host.DOWN);
        }
        assertEquals("exit", 8, Peek.selectedRow());
        Host.key(Host.FIRE);
        Host.frames(3);
        assertEquals("exit dialog", -1, Peek.i("screenId"));
        assertEquals(241, Peek.i("messageId"));
        assertEquals("first answer: more games", 8, Peek.i("messageArg1"));
        assertEquals("second answer: exit", 13, Peek.i("messageArg2"));
        // Each gridCells entry holds x, y, width and height, so the tap lands at the centre of the
        // first answer's cell.
        int[][] cells = (int[][]) Peek.get("gridCells");
        Host.tap(cells[0][0] + cells[0][2] / 2, cells[0][1] + cells[0][3] / 2);
        assertEquals(URL, HostRequests.url(1, 2000));
        assertTrue("then the quit state", Host.waitState(20, 2000));
        Host.sleep(300);
        // Two frameCounter reads 300 ms apart must match, which shows the game loop has stopped
        // after quitting.
        int frame = GameBase.frameCounter;
        Host.sleep(300);
        assertEquals("the loop has ended", frame, GameBase.frameCounter);
        assertEquals("state 20 wrote every slot header", 998, GameBase.loadRecord("poker102").length);
    }
}
