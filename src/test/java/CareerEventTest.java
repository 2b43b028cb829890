/*
 * Plays one career profile through a fixed chain of events, so the test methods rely on
 * name-ascending order and each starts where the previous one left off. The two c_ methods and d_
 * share the same cash table, and e_ starts from the main menu that d_ reaches. The static flags
 * othersBust and humanBusts let play force an outcome by zeroing chips in phases 11 and 12.
 * Results are checked both in the live betTable row, through Career.stats, and in the saved record
 * bytes, where stat k lies at byte 20 + 4k.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A career tournament and a career cash table played to their end (issue 8): entry, fee or buy-in,
 * the end returning to the career map, and the chips and records saved in the profile record.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerEventTest {
    /**
     * Every test uses this one profile in slot 0, created once; toMap leaves the career map open
     * for a_.
     */
    @BeforeClass
    public static void boot() {
        Career.toProfiles();
        Career.newProfile("EVE");
        Career.toMap();
    }

    /** When set, the other seats have lost their chips at each showdown: the hand the human wins ends the event. */
    static boolean othersBust;

    /** When set, the human has lost its chips at each hand's end. */
    static boolean humanBusts;

    /** Plays the table until the game reaches phase 13, 14 or 15, or ms pass; the human answers with key k. */
    static int play(int k, long ms) {
        long end = System.currentTimeMillis() + ms;
        int n = 0;
        // Returns -1 if the time runs out or the game leaves state 16, the table.
        while (System.currentTimeMillis() < end && GameBase.currentState == 16) {
            int phase = Career.num("gameMode"), mode = Career.num("inputMode");
            if (phase == 13 || phase == 14 || phase == 15) {
                return phase;
            }
            if (humanBusts && (phase == 11 || phase == 12)) {
                TablePlay.human().chips = 0;
            }
            if (othersBust && (phase == 11 || phase == 12)) {
                // Seat 0 is left alone as the human's; every other occupied seat is set to 0
                // chips.
                BattleState table = GameScreen.player;
                for (int i = 1; i < table.seats.length; i++) {
                    if (table.seats[i] != null) {
                        table.seats[i].chips = 0;
                    }
                }
            }
            // Phase 18 is always answered with LSK, before the input mode is looked at.
            if (phase == 18) {
                Host.key(Host.LSK);
            } else if (mode == 0) {
                // While othersBust is set, TablePlay.aces is applied to the table whenever its
                // first slot is still empty, before the human answers with k.
                if (othersBust && GameScreen.player.getSlots()[0] == null) {
                    TablePlay.aces(GameScreen.player);
                }
                Host.key(k);
            } else if (mode >= 2 && mode <= 4) {
                // Input modes 2 to 4 are answered with UP then FIRE.
                Host.key(Host.UP);
                Host.key(Host.FIRE);
            } else {
                // Any other mode just waits 5 frames, tapping on every eighth pass to move on
                // screens that need a touch.
                Host.frames(5);
                // No touch while the human busts: one begun before the rebuy question and ended on it answers NO.
                if (++n % 8 == 0 && !humanBusts) {
                    Host.tap(200, 120);
                }
            }
        }
        return -1;
    }

    /** From the event's start: the loading screen (state 13) is touched, the table (state 16) comes. */
    static void toTable() {
        assertTrue(Host.waitState(13, 5000));
        // Gives the loading screen 60 frames before the touch that leaves it.
        Host.frames(60);
        Host.tap(200, 120);
        assertTrue(Host.waitState(16, 20000));
    }

    /** Leaves the end screens and the results pages: back on the career map. */
    static void toMapAfterGame() {
        assertTrue("results", Host.waitState(22, 30000));
        // Up to six LSK presses page through the results until state 9 returns. The screen must
        // then be 4, the career map, with stackDepth at 1.
        for (int i = 0; i < 6 && GameBase.currentState != 9; i++) {
            Host.key(Host.LSK);
            Host.frames(5);
        }
        assertEquals(9, GameBase.currentState);
        assertEquals(4, Career.screen());
        assertEquals(1, Career.num("stackDepth"));
    }

    /** The free first tournament, won once the other seats have lost their chips: prize and unlock saved. */
    @Test
    public void a_tournamentWon() {
        // Two FIREs on the map's first location enter its tournament.
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        toTable();
        othersBust = true;
        assertEquals(13, play(Host.LEFT, 150000));
        othersBust = false;
        Host.frames(10);
        assertEquals(100, Career.num("chipsDelta"));
        // Up to three FIREs step through the end screens while the table state lasts.
        for (int i = 0; i < 3 && GameBase.currentState == 16; i++) {
            Host.key(Host.FIRE);
        }
        toMapAfterGame();
        int[] stats = Career.stats(0);
        assertEquals("prize in the bankroll", 100, stats[1]);
        assertEquals("location 2 opened", 0x103, stats[0]);
        assertEquals(1, Career.num("attackStat"));
        byte[] rec = Career.record(0);
        // Stat k lies at byte 20 + 4k, lowest byte first: stat 0, 0x103, is stored as 0x03 then
        // 0x01, and the bankroll of 100 is at byte 24.
        assertEquals(0x03, rec[20]);
        assertEquals(0x01, rec[21]);
        assertEquals(100, rec[24]);
        assertEquals(3, Career.num("choiceCount2"));
    }

    /** A cash table: the buy-in steps grow while held, are capped and paid; the stack left comes back to the bankroll. */
    @Test
    public void b_cashTable() {
        // Sets the bankroll straight in the live row so the largest buy-in can be afforded.
        Career.stats(0)[1] = 5000;
        // Cursor index 2 is the location opened by a_; DOWN then FIRE chooses its cash table, and
        // screen 43 asks for the buy-in.
        assertEquals(2, Career.num("cursorIndex"));
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(43, Career.screen());
        assertEquals(50, Career.num("bonusBase"));
        Career.hold(Host.RIGHT, 40);
        int held = Career.num("bonusBase");
        // 40 frames of holding must raise the buy-in above 50 + 2*12 = 74.
        assertTrue("steps grow while held: " + held, held > 50 + 2 * 12);
        Career.hold(Host.RIGHT, 80);
        assertEquals("capped at the table's maximum", 200, Career.num("bonusBase"));
        Host.key(Host.FIRE);
        // The capped buy-in of 200 is paid: 5000 - 200 = 4800.
        assertEquals(4800, Career.stats(0)[1]);
        toTable();
        othersBust = true;
        int end = play(Host.LEFT, 120000);
        othersBust = false;
        assertTrue("table ended: " + end, end == 13 || end == 15);
        // Only phase 13 adds chipsDelta to the expected bankroll; a table that ends in phase 15
        // counts no win.
        int won = end == 13 ? Career.num("chipsDelta") : 0;
        if (end == 15) {
            // Phase 15 is answered with RSK before the end screens are stepped through.
            Host.key(Host.RSK);
        }
        for (int i = 0; i < 3 && GameBase.currentState == 16; i++) {
            Host.key(Host.FIRE);
        }
        toMapAfterGame();
        assertEquals(4800 + won, Career.stats(0)[1]);
        byte[] rec = Career.record(0);
        // The saved bankroll at byte 24 (stat 1) must match the live one.
        assertEquals(4800 + won, GameBase.readInt(rec, 24));
    }

    /** A cash table bought in with a chosen amount: each autosave keeps its stack in the saved bankroll, which a resume takes out again. */
    @Test
    public void c_cashTableSavedWithItsStack() {
        Career.stats(0)[1] = 1000;
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        // The tap at (35, 223) stands in for FIRE, both to open the buy-in screen and, below, to
        // pay it.
        Host.tap(35, 223);
        assertEquals("the buy-in is asked", 43, Career.screen());
        Host.key(Host.RIGHT);
        int buyIn = Career.num("bonusBase");
        assertTrue("chosen: " + buyIn, buyIn > 50);
        Host.tap(35, 223);
        assertEquals(1000 - buyIn, Career.stats(0)[1]);
        toTable();
        byte[] rec = Career.record(0);
        // Polls for up to 400 passes of 5 frames until an autosave sets byte 378 to 1, rereading
        // the record each time.
        for (int i = 0; i < 400 && rec[378] != 1; i++) {
            Host.frames(5);
            rec = Career.record(0);
        }
        assertEquals(1, rec[378]);
        // Byte 24 holds the bankroll plus the table stack and byte 407 the amount a resume takes
        // out. Their difference must equal the live bankroll, e.g. a buy-in of 60 leaves 940 live.
        assertEquals(Career.stats(0)[1], GameBase.readInt(rec, 24) - GameBase.readInt(rec, 407));
    }

    /** Issue 21: the stack lost with money left in the bankroll asks to buy in again; YES buys a new stack for the table. */
    @Test
    public void c_cashTableStackLostBoughtAgain() {
        // Continues at the same cash table; zeroing the human's chips at each hand's end drives
        // play to phase 15.
        humanBusts = true;
        assertEquals(15, play(Host.DOWN, 120000));
        humanBusts = false;
        Host.frames(5);
        assertTrue("the question drawn", lit(100, 40, 200, 30) > 20);
        int bankroll = Career.stats(0)[1];
        // When needsRedraw2 reads 0, UP first moves the choice to the answer whose FIRE opens the
        // buy-in screen.
        if (Career.num("needsRedraw2") == 0) {
            Host.key(Host.UP);
        }
        Host.key(Host.FIRE);
        assertEquals("the buy-in is asked", 43, Career.screen());
        int buyIn = Career.num("bonusBase");
        Host.key(Host.FIRE);
        assertEquals(bankroll - buyIn, Career.stats(0)[1]);
        assertEquals("back at the table", 16, GameBase.currentState);
        // Chips plus the amount already put in equal the new buy-in, since a blind may already be
        // posted.
        assertEquals("a new stack (a blind may be in front)", buyIn, TablePlay.human().getChips() + TablePlay.human().used());
    }

    /** Leaving the cash table through the pause menu: its stack goes back to the bankroll, and it is not kept to resume. */
    @Test
    public void d_cashTableLeftThroughPauseMenu() {
        int bankroll = Career.stats(0)[1];
        // Presses LSK up to 100 times until backRequested is set, opening the pause menu.
        for (int i = 0; i < 100 && Career.num("backRequested") == 0; i++) {
            Host.key(Host.LSK);
        }
        // Three rows down and FIRE reach screen 49; UP and FIRE then confirm leaving, and
        // chipsDelta holds the stack handed back.
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(49, Career.screen());
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        int stack = Career.num("chipsDelta");
        assertTrue(stack > 0);
        assertTrue(Host.waitState(9, 30000));
        Host.frames(10);
        assertEquals("main menu", 0, Career.screen());
        assertEquals(bankroll + stack, Career.stats(0)[1]);
        // Byte 378 back at 0 means no cash table is kept for a resume.
        assertEquals(0, Career.record(0)[378]);
    }

    /**
     * Counts the pixels of the picture's rectangle that are not black: the most of the reads taken over
     * the next five frames, as the loop clears the picture at the start of each frame and draws it again.
     */
    static int lit(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        int most = 0;
        long end = System.currentTimeMillis() + 5000;
        // Sleeps 5 ms between reads and stops after five frames or five seconds, whichever comes
        // first.
        for (int target = GameBase.frameCounter + 5; GameBase.frameCounter < target && System.currentTimeMillis() < end; Host.sleep(5)) {
            // The alpha byte is masked off so only colour decides whether a pixel is lit. A 200 by
            // 30 rectangle has 6000 pixels, of which the tests ask for more than 20.
            GameBase.background.getRGB(px, 0, w, x, y, w, h);
            int n = 0;
            for (int i = 0; i < px.length; i++) {
                if ((px[i] & 0xffffff) != 0) {
                    n++;
                }
            }
            most = Math.max(most, n);
        }
        return most;
    }

    /** The end-of-event screens draw their title and text (setMenu's) in a band over the table. */
    @Test
    public void e_endScreensShowTheirTexts() {
        // d_ left the game on the main menu; DOWN and FIRE reopen the career, and two FIREs on the
        // map enter the first location's tournament.
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Career.toMap();
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        toTable();
        othersBust = true;
        int end = play(Host.LEFT, 150000);
        othersBust = false;
        assertTrue("event ended: " + end, end == 13 || end == 14);
        Host.frames(5);
        // The thin strip at the band's top edge must be fully black, while the title and text
        // areas each need more than 20 lit pixels.
        assertEquals("band", 0, lit(0, 57, 60, 6));
        assertTrue("title drawn", lit(100, 60, 200, 30) > 20);
        assertTrue("text drawn", lit(60, 100, 280, 50) > 20);
        for (int i = 0; i < 3 && GameBase.currentState == 16; i++) {
            Host.key(Host.FIRE);
            Host.frames(5);
            // Each FIRE pages to the next end screen, which must draw its own title while the
            // table state lasts.
            if (GameBase.currentState == 16) {
                assertTrue("next title drawn", lit(100, 60, 200, 30) > 20);
            }
        }
        toMapAfterGame();
    }

    /** Issue 17: the best hand shown down in the events is BEST HAND on RECORDS (home, row 1) and is saved. */
    @Test
    public void f_bestHandOnRecords() {
        // Stat 5 holds the best hand's category and is saved at byte 20 + 5*4 = 40; it must be
        // above 0 and at least bestScoreA.
        int best = Career.stats(0)[5];
        assertTrue("best hand category " + best, best > 0 && best >= Career.num("bestScoreA"));
        assertEquals(best, GameBase.readInt(Career.record(0), 20 + 5 * 4));
        // Up to eight LEFT presses bring the cursor back to 0; two FIREs then open RECORDS, screen
        // 37, and RSK leaves it.
        for (int i = 0; i < 8 && Career.num("cursorIndex") != 0; i++) {
            Host.key(Host.LEFT);
        }
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertEquals("RECORDS", 37, Career.screen());
        Host.key(Host.RSK);
    }

    /** Issue 17: the results graph plots the first tournament at the place reached (1st of its 6 players). */
    @Test
    public void g_resultsGraphPlaces() {
        int[] stats = Career.stats(0);
        assertTrue("two results stored", stats[2] >= 2);
        // Stat 23 packs the place in its low 16 bits and the player count above them: 1st of 6 is
        // 1 | 6 << 16 = 0x60001.
        assertEquals(1, stats[23] & 0xffff);
        assertEquals(6, stats[23] >> 16);
    }
}
