/*
 * Drives one career profile across the map on a single running game. boot creates the profile and
 * opens the map once, and the three steps run in name order, each starting from the screen and
 * stats the previous step left. Keys and taps go through Host, and every check reads game state
 * back through Career's accessors, so nothing is reset between the steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career map: locations, event lists, fees and buy-ins, the records pages at home (one game, steps in
 * order). The bankroll and unlocked events a profile earns in play are set in its stats where a step
 * needs them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerMapTest {
    /**
     * Runs once for the whole class; a_ relies on the newly created profile having nothing
     * unlocked yet.
     */
    @BeforeClass
    public static void boot() {
        Career.toProfiles();
        Career.newProfile("MAP");
        Career.toMap();
    }

    /** A new profile: home and the first location; moving changes the description; home lists the records. */
    @Test
    public void a_locationsAndRecordsPages() {
        // The cursor starts on index 1, the first location; home is index 0, to its left.
        assertEquals(1, Career.num("cursorIndex"));
        assertEquals(GameBase.getString(333), Career.get("currentText"));
        Host.key(Host.RIGHT);
        assertEquals("nothing further is open", 1, Career.num("cursorIndex"));
        Host.key(Host.LEFT);
        assertEquals(0, Career.num("cursorIndex"));
        assertEquals(GameBase.getString(344), Career.get("currentText"));
        // FIRE on home opens its two-entry list. The first FIRE inside opens screen 37, and Back
        // returns to map screen 4 with the cursor on home.
        Host.key(Host.FIRE);
        assertEquals("home lists records and graph", 2, Career.num("flagTotal"));
        assertEquals(4, Career.num("menuType"));
        Host.key(Host.FIRE);
        assertEquals(37, Career.screen());
        Host.key(Host.RSK);
        assertEquals(4, Career.screen());
        assertEquals("back on home", 0, Career.num("cursorIndex"));
        // Reopening the list and moving DOWN selects the second entry, which opens screen 36.
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        assertEquals(1, Career.num("detailIndex"));
        Host.key(Host.FIRE);
        assertEquals(36, Career.screen());
        Host.key(Host.RSK);
        assertEquals(4, Career.screen());
    }

    /** Events the bankroll cannot pay show message 315 and stay on the map; the first location is free. */
    @Test
    public void b_cannotAfford() {
        // Rewrites the stats directly. It ORs 0x102 into word 0 without clearing that word's other
        // bits, and it sets word 1 to 40, the value this step expects to survive two refused
        // buy-ins.
        Career.stats(0)[0] |= 0x102;
        Career.stats(0)[1] = 40;
        // Leaving and re-entering rebuilds the map from the changed stats, so the cursor now lands
        // on index 2.
        Host.key(Host.RSK);
        Career.toMap();
        assertEquals(2, Career.num("cursorIndex"));
        Host.key(Host.FIRE);
        assertEquals(2, Career.num("flagTotal"));
        // The second FIRE picks the first event in the list. It is refused with message 315, and
        // finished is set to 1.
        Host.key(Host.FIRE);
        assertTrue(Career.num("finished") == 1);
        assertEquals(GameBase.getString(315), Career.get("messageText"));
        // LSK dismisses the message, and the second event is then refused the same way.
        Host.key(Host.LSK);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(GameBase.getString(315), Career.get("messageText"));
        // The game is still on the map and word 1 still reads 40, so a refused event charges
        // nothing.
        assertEquals(4, Career.screen());
        assertEquals(40, Career.stats(0)[1]);
        // Closing the message leaves the map ready for c_.
        Host.key(Host.LSK);
    }

    /** A saved game and another event: confirm 127; "no" keeps the map, "yes" (touch) starts the event. */
    @Test
    public void c_abandonSavedGame() {
        ((byte[][]) Career.get("saveData"))[0][378] = 1;
        ((int[]) Career.get("settings"))[0] = 1;
        // The two writes above mark a saved game in the first save slot and in settings. With both
        // set, picking an event asks dialog 127 before the event starts.
        Host.key(Host.RSK);
        Host.key(Host.LEFT);
        assertEquals(1, Career.num("cursorIndex"));
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertTrue("dialog 127", Career.num("fullRedraw") == 1);
        assertEquals(127, Career.num("messageId"));
        // RSK answers no: the dialog closes and the state stays at 9.
        Host.key(Host.RSK);
        assertFalse(Career.num("fullRedraw") == 1);
        assertEquals(9, GameBase.currentState);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        // gridCells[0] is the top-left corner of the yes cell; the 40, 20 offset lands inside it.
        int[] yes = ((int[][]) Career.get("gridCells"))[0];
        Host.tap(yes[0] + 40, yes[1] + 20);
        // Starting the event abandons the saved game, which clears both marks written at the top
        // of this step.
        assertTrue("event starts", Host.waitState(13, 5000));
        assertEquals(0, ((byte[][]) Career.get("saveData"))[0][378]);
        assertEquals(0, ((int[]) Career.get("settings"))[0]);
    }
}
