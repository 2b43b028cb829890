/*
 * Walks the profile slots of one running game in name order. a_ fills slot 0 by touch and reaches
 * the look screen, b_ edits and saves the look, c_ types a clashing name into slot 1, and d_
 * changes the look and then deletes slot 0. Each step starts on the screen the previous one left,
 * and the checks read both the live fields and the stored record through Career.record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Career profiles: slot selection, name entry, dealer look, profile menu (one game, steps in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerProfileTest {
    /**
     * Runs once; a_ expects the cursor on slot 0 and that slot empty.
     */
    @BeforeClass
    public static void boot() {
        Career.toProfiles();
    }

    /** An empty slot opens name entry; OK wants 3 letters; the name is saved; then the look screen. */
    @Test
    public void a_emptySlotNameEntryThenLook() {
        Host.key(Host.FIRE);
        assertEquals(13, Career.screen());
        // Code 26 removes the last letter, so "ABX" becomes "AB".
        Career.touchName("ABX");
        Career.nameKey(26);
        assertEquals("AB", Career.get("nameBuffer").toString());
        // Code 27 is OK. With two letters the screen stays at 13; after the third letter it moves
        // on to the look screen, 11.
        Career.nameKey(27);
        assertEquals("OK needs 3 letters", 13, Career.screen());
        Career.touchName("C");
        Career.nameKey(27);
        assertEquals(11, Career.screen());
        assertEquals("ABC", ((String[]) Career.get("labels2"))[0]);
        byte[] rec = Career.record(0);
        // The record keeps the name at bytes 9 to 11.
        assertEquals("ABC", new String(rec, 9, 3));
    }

    /** Look rows: arrows and left/right keys change only their own row; select saves 959-963. */
    @Test
    public void b_lookRowsAndSave() {
        // These starting values let each change be checked against the rows that must not move.
        int model = Career.num("modelId"), variant = Career.num("betLevel"), palette = Career.num("cardSet");
        Host.key(Host.RIGHT);
        // RIGHT switches the model between 5 and 7: from 5 the step expects 7, and from any other
        // value it expects 5.
        assertEquals(model == 5 ? 7 : 5, Career.num("modelId"));
        assertEquals("only the model row", variant, Career.num("betLevel"));
        assertEquals("only the model row", palette, Career.num("cardSet"));
        int[][] arrows = (int[][]) Career.get("frameRects");
        // frameRects holds the arrow rectangles, and the 20, 12 offset lands inside them. Index 7
        // steps cardSet by one modulo 6, so 5 wraps to 0. Index 9 sets difficulty2 to 1.
        Host.tap(arrows[7][0] + 20, arrows[7][1] + 12);
        assertEquals((palette + 1) % 6, Career.num("cardSet"));
        Host.tap(arrows[9][0] + 20, arrows[9][1] + 12);
        assertEquals("game variant row", 1, Career.num("difficulty2"));
        // Select saves and returns to selection screen 98. Bytes 960 to 962 mirror cardSet,
        // betLevel and modelId, and bytes 959 and 963 both read 1.
        Host.key(Host.FIRE);
        assertEquals(98, Career.screen());
        byte[] rec = Career.record(0);
        assertEquals(1, rec[959]);
        assertEquals(Career.num("cardSet"), rec[960]);
        assertEquals(Career.num("betLevel"), rec[961]);
        assertEquals(Career.num("modelId"), rec[962]);
        assertEquals(1, rec[963]);
    }

    /** Typed letters and backspace on keyboard devices; a clashing name gets "(1)". */
    @Test
    public void c_typedNameAndUniqueSuffix() {
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(13, Career.screen());
        // These are the ASCII codes for a, b, x, backspace and c. The letters come out upper case
        // and the backspace drops the x. Four frames after each key let the loop consume it before
        // the next one.
        for (int k : new int[] {97, 98, 120, 8, 99}) {
            Host.key(k);
            Host.frames(4);
        }
        assertEquals("ABC", Career.get("nameBuffer").toString());
        // Slot 0 already holds "ABC", so the slot 1 name gets the "(1)" suffix.
        Career.nameKey(27);
        assertEquals("ABC(1)", ((String[]) Career.get("labels2"))[1]);
        // Back from the look screen returns to selection without saving the look.
        Host.key(Host.RSK);
        assertEquals(98, Career.screen());
    }

    /** Profile menu: change look (no game-variant row), delete with its dialog back to selection. */
    @Test
    public void d_profileMenuLookAndDelete() {
        // Slot 0 opens profile menu 102, and its second row reopens the look screen.
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        assertEquals(102, Career.screen());
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(11, Career.screen());
        assertEquals(57, ((short[][]) Career.get("menuTable"))[62][9]);
        Host.key(Host.RSK);
        assertEquals(102, Career.screen());
        // Two rows further down is delete, which shows screen 104 with message 127.
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(104, Career.screen());
        assertEquals(127, Career.num("messageId"));
        int[] yes = ((int[][]) Career.get("gridCells"))[0];
        Host.tap(yes[0] + 40, yes[1] + 20);
        // A few frames let the deletion finish before its label and record byte 959 are checked.
        Host.frames(3);
        assertEquals(98, Career.screen());
        assertEquals("", ((String[]) Career.get("labels2"))[0]);
        assertEquals(0, Career.record(0)[959]);
        // With no screen left on the stack, Back leaves the career for screen 0.
        Host.key(Host.RSK);
        assertEquals("Back from selection leaves the career", 0, Career.screen());
        assertTrue(Career.num("stackDepth") == 0);
    }
}
