/*
 * Boots the game itself, since there is no BeforeClass, and runs three ordered steps on it. a_
 * writes a named profile record while the game waits in state 46, then picks a language so the
 * loader reads that record. b_ wipes all profiles through the options dialog. c_ quits through the
 * exit dialog, then checks that the loop stopped and that every slot was written. The steps share
 * one game and one record store, so their order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options "reset all data" and the exit dialog (steps in name order on one game). A profile that an
 * earlier run saved (record poker101 with a name) is in the store before the loader reads the records.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    @Test
    public void a_theLoaderReadsAProfileSavedEarlier() {
        Host.boot();
        // Waits up to 15 s for state 46, which comes before the loader has read the records.
        assertTrue(Host.waitState(46, 15000));
        // The record is 998 bytes with the name at offset 9. "poker101" is slot 1, which appears
        // in labels2[1].
        byte[] profile = new byte[998];
        byte[] name = "ANNA".getBytes();
        System.arraycopy(name, 0, profile, 9, name.length);
        GameBase.saveRecord("poker101", profile);
        Host.frames(3);
        // Picking the first language row starts the load. The tap at y 97 + 22 lands inside the
        // cell whose top is at 97.
        Host.tap(200, StartTest.languageRowY(0));
        assertTrue(Host.waitState(5, 3000));
        Host.frames(3);
        Host.tap(200, 97 + 22);
        assertTrue(Host.waitState(7, 20000));
        assertEquals("ANNA", ((String[]) Peek.get("labels2"))[1]);
        assertTrue("main menu after the title's 3 s", Host.waitState(9, 5000));
        Host.frames(3);
        assertEquals(0, Peek.i("screenId"));
    }

    @Test
    public void b_resetAllDataAsksAndYesWipesEveryProfile() {
        // Five DOWNs from the main menu reach the options row.
        for (int i = 0; i < 5; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        assertEquals("options", 1, Peek.i("screenId"));
        // Row 36, the reset row, can be reached only while a profile exists.
        for (int i = 0; i < 5; i++) {
            Host.key(Host.DOWN);
        }
        assertEquals("reset row shown while a profile exists", 36, Peek.selectedRow());
        Host.key(Host.FIRE);
        assertEquals("dialog", 20, Peek.i("screenId"));
        assertEquals("All progress will be lost. Are you sure?", GameBase.getText(Peek.i("messageId")));
        // RSK answers no, and the name is still listed.
        Host.key(Host.RSK);
        assertEquals("Back keeps the data", 1, Peek.i("screenId"));
        assertEquals("ANNA", ((String[]) Peek.get("labels2"))[1]);
        for (int i = 0; i < 5; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        assertEquals(20, Peek.i("screenId"));
        // A few frames let the dialog settle before the tap on its first answer cell, at the same
        // spot as the language tap.
        Host.frames(3);
        Host.tap(200, 97 + 22);
        assertEquals("back in the options", 1, Peek.i("screenId"));
        assertEquals("", ((String[]) Peek.get("labels2"))[1]);
        // The record stays in the store, with its name byte cleared.
        assertEquals("record wiped", 0, GameBase.loadRecord("poker101")[9]);
        // Re-entering the options recounts the rows, giving five once reset is gone.
        Host.key(Host.RSK);
        for (int i = 0; i < 5; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        assertEquals(1, Peek.i("screenId"));
        assertEquals("reset row hidden again", 5, Peek.i("choiceCount2"));
        Host.key(Host.RSK);
        assertEquals(0, Peek.i("screenId"));
    }

    @Test
    public void c_exitDialogBackStaysAndExitWritesTheProfilesAndEndsTheMidlet() {
        // Seven DOWNs reach the exit row, row 8.
        for (int i = 0; i < 7; i++) {
            Host.key(Host.DOWN);
        }
        assertEquals("exit row", 8, Peek.selectedRow());
        Host.key(Host.FIRE);
        // The quit dialog uses screen -1.
        assertEquals("quit dialog", -1, Peek.i("screenId"));
        assertEquals("Do you want to quit?", GameBase.getText(Peek.i("messageId")));
        Host.key(Host.RSK);
        assertEquals("Back: still in the main menu", 0, Peek.i("screenId"));
        assertEquals(9, GameBase.currentState);
        for (int i = 0; i < 7; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        assertEquals(-1, Peek.i("screenId"));
        Host.frames(3);
        // With a more-games link the answers are MORE GAMES and EXIT (second cell).
        assertEquals("EXIT", GameBase.getText(Peek.i("messageArg2")));
        // getCurrent(0) reads 0 before the exit and -1 after it.
        assertEquals(0, AnimationPlayer.getCurrent(0));
        // The tap at y 144 + 22 lands in the second cell, EXIT.
        Host.tap(200, 144 + 22);
        assertTrue("quit state", Host.waitState(20, 2000));
        // Two frameCounter reads taken 300 ms apart must match, which shows the loop no longer
        // advances.
        Host.sleep(300);
        int frame = GameBase.frameCounter;
        Host.sleep(300);
        assertEquals("the loop has ended", frame, GameBase.frameCounter);
        assertEquals("audio stopped", -1, AnimationPlayer.getCurrent(0));
        // Slots 0 to 2 all hold 998-byte records, so the exit writes every slot, including ones
        // that were never filled.
        for (int slot = 0; slot < 3; slot++) {
            byte[] rec = GameBase.loadRecord("poker10" + slot);
            assertNotNull(rec);
            assertEquals(998, rec.length);
            assertEquals("language byte of every profile", 1, rec[0]);
        }
    }
}
