/*
 * Two ordered steps span two starts of the MIDlet. a_ boots, seeds a profile, picks a language,
 * changes it in the options, quits, and copies the three slot records into saved. b_ clears the
 * static instances, boots again and writes those records back before the loader reads them. saved
 * is the only state passed between the steps, so b_ depends on a_ having run first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An option saved in one run is there in the next. The headless host keeps its record stores in
 * memory, per start of the MIDlet; so the test carries the records the first run wrote (read with
 * GameBase.loadRecord) into the second start's store, as a phone's storage keeps them, before that
 * start's own loader (state 45) reads them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersistTest {
    /**
     * One entry per slot record poker100..poker102, filled by a_ and written back by b_.
     */
    static byte[][] saved = new byte[3][];

    @Test
    public void a_firstRunChoosesGermanThenSpanishInTheOptionsAndQuits() {
        Host.boot();
        // Slot 0 holds the total winnings of earlier cash tables (-300, bytes 988-991); the options saves keep them.
        assertTrue("splash", Host.waitState(3, 10000));
        // The profile is saved while the splash shows, before the language list, so every later
        // save starts from this record.
        byte[] profile = new byte[998];
        GameBase.writeInt(profile, 988, -300);
        GameBase.saveRecord("poker100", profile);
        assertTrue(Host.waitState(46, 15000));
        Host.frames(3);
        Host.tap(200, StartTest.languageRowY(2));
        assertTrue(Host.waitState(5, 3000));
        // Row 2 of the language list is German, seen in the prompt's answer text, string 242.
        assertEquals("JA", GameBase.getString(242));
        Host.frames(3);
        Host.tap(200, 97 + 22);
        assertTrue(Host.waitState(9, 25000));
        Host.frames(3);
        for (int i = 0; i < 5; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        assertEquals("language row", 20, Peek.selectedRow());
        // One step right from German gives Spanish.
        Host.key(Host.RIGHT);
        assertEquals("/ES", Peek.get("languageCode"));
        assertEquals("total winnings", -300, GameBase.readInt(GameBase.loadRecord("poker100"), 988));
        Host.key(Host.RSK);
        // RSK returns to the main menu on options, and seven presses down clamp at exit.
        for (int i = 0; i < 7; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        Host.frames(3);
        Host.tap(200, 144 + 22);
        assertTrue("quit", Host.waitState(20, 2000));
        // The 300 ms pause lets the quit finish writing before the records are read.
        Host.sleep(300);
        for (int slot = 0; slot < 3; slot++) {
            saved[slot] = GameBase.loadRecord("poker10" + slot);
        }
        assertEquals("Spanish stored as 3 + 1", 4, saved[0][0]);
    }

    @Test
    public void b_secondStartComesUpInSpanishWithoutTheLanguageList() {
        // Clearing Host.screen and GloftTHM2.instance makes boot build a new game with a new
        // in-memory store.
        Host.screen = null;
        GloftTHM2.instance = null;
        Host.boot();
        assertTrue("splash", Host.waitState(3, 10000));
        // The records are put back while the splash still shows, which comes before the loader of
        // state 45.
        for (int slot = 0; slot < 3; slot++) {
            GameBase.saveRecord("poker10" + slot, saved[slot]);
        }
        boolean listShown = false;
        long end = System.currentTimeMillis() + 15000;
        // Polling every 5 ms catches any pass through the language list (state 46) on the way to
        // the sound prompt.
        while (GameBase.currentState != 5 && System.currentTimeMillis() < end) {
            listShown |= GameBase.currentState == 46;
            Host.sleep(5);
        }
        assertEquals("sound prompt", 5, GameBase.currentState);
        assertFalse("no language list", listShown);
        assertEquals(3, Peek.i("languageIndex"));
        assertEquals("/ES", Peek.get("languageCode"));
        assertEquals("¿Quieres jugar con sonido?", GameBase.getString(0));
    }
}
