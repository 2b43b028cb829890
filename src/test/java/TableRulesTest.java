/*
 * Checks BattleState and BitStream directly, outside the game loop. BattleState.bestHand is scored
 * from card strings, and small tables built by table() are taken through blinds, actions, dealing,
 * showdown and payouts. boot() starts the game once so GameScreen's statics exist. table() writes
 * GameScreen.difficulty2 and battleData, so the tests share static state. A hand runs in this
 * order: table, deal holes, allIn or actions, deal the board, then results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The poker rules the table (BattleState) and its seats (BitStream) rest on: hand ranking with
 * kickers and ties, Omaha's two hole cards plus three board cards, the minimum raise, the
 * pot-limit cap, side pots, the order of eliminations, and a saved game read back.
 */
public class TableRulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        // GameScreen's record and chip-pile statics exist once the game is up.
        Host.boot();
        // Up to 200 rounds of 5 frames are allowed for bestScoresA to appear.
        for (int i = 0; i < 200 && Peek.get("bestScoresA") == null; i++) {
            Host.frames(5);
        }
        Field f = GameScreen.class.getDeclaredField("bitBuffer");
        f.setAccessible(true);
        // The 16-byte buffer is set only when the game left the field null.
        if (f.get(null) == null) {
            f.set(null, new byte[16]);
        }
    }

    private static int card(String s) {
        // A card index is rank times 4 plus suit. For example, "Ah" gives 12 * 4 + 2 = 50.
        return "23456789TJQKA".indexOf(s.charAt(0)) * 4 + "cdhs".indexOf(s.charAt(1));
    }

    private static int[] cards(String s) {
        String[] p = s.split(" ");
        int[] c = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            c[i] = card(p[i]);
        }
        return c;
    }

    private static Cell cell(String s) {
        int c = card(s);
        // Splits the index back into rank and suit. For example, 50 gives rank 12 and suit 2.
        return new Cell((byte) (c >> 2), (byte) (c & 3));
    }

    private static int best(String hole, String board) {
        int[] b = cards(board);
        // The board length is passed as the card count, with a fresh five-element array. The tests
        // read the hand category from bit 20 up with >> 20.
        return BattleState.bestHand(cards(hole), b, b.length, new int[5]);
    }

    /** A table of the given stacks (seat 0 is the human); the button sits on the last seat. */
    private static BattleState table(int variant, int matchType, int[] stacks) {
        GameScreen.difficulty2 = variant;
        int[] settings = new int[17];
        settings[5] = matchType;
        // With these settings the blinds come out at 10 and 20, as the 20 extra and the pot-limit
        // cap of 50 in minimumRaiseAndPotLimitCap show.
        settings[9] = 10;
        settings[10] = 20;
        settings[11] = 60;
        BattleState.mapData = new byte[] {0, 0, 0, 0, 10, 10, 1, 5};
        BattleState t = new BattleState(settings);
        t.applyPreset(stacks.length);
        BitStream human = new BitStream((byte) 9, t, 0);
        try {
            // GameScreen's chip piles read the human seat
            Field f = GameScreen.class.getDeclaredField("battleData");
            f.setAccessible(true);
            f.set(null, human);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The human seat object goes both to GameScreen and to setup, so the table and the chip
        // piles read the same seat.
        t.setup(human, new int[54], 0);
        for (int i = 0; i < stacks.length; i++) {
            t.seats[i].setAmount(stacks[i]);
        }
        // The button sits on the last seat. tryAdvance and shuffle then start the hand, and so
        // with three seats seat 2 acts first.
        t.dealerSeat = (byte) (stacks.length - 1);
        t.tryAdvance();
        t.shuffle();
        return t;
    }

    private static void deal(BattleState t, String[] holes, String board) {
        for (int i = 0; i < holes.length; i++) {
            String[] h = holes[i].split(" ");
            for (int k = 0; k < h.length; k++) {
                t.seats[i].slots[k] = cell(h[k]);
            }
        }
        // The board is dealt normally up to stage 6, then its five slots are overwritten, so the
        // random cards never count.
        if (board != null) {
            while (t.getStage() < 6) {
                t.deal();
            }
            String[] b = board.split(" ");
            for (int i = 0; i < 5; i++) {
                t.getSlots()[i] = cell(b[i]);
            }
        }
    }

    /** Every seat still to act goes all-in. */
    private static void allIn(BattleState t) {
        // Code 5 is the all-in that QuickGameTest also checks. Each seat's action is applied with
        // resetCards until canContinue says the round is done.
        t.nextAction();
        while (true) {
            t.currentAction().writeCode((byte) 5);
            t.resetCards();
            if (!t.canContinue()) {
                return;
            }
            t.nextAction();
        }
    }

    /**
     * Returns the number of pots shown, counted by stepping currentCard through advanceRound. Then
     * the hand is reset and closed.
     */
    private static int results(BattleState t) {
        t.closeRound();
        t.endHand(true);
        int n = 0;
        while (t.currentCard() != null) {
            n++;
            t.advanceRound();
        }
        t.reset();
        t.finish();
        t.endHand(false);
        return n;
    }

    @Test
    public void handRankingKickersAndTies() {
        assertEquals(10, best("Ah Kh", "Qh Jh Th 2c 3d") >> 20);
        assertEquals(9, best("9h 8h", "7h 6h 5h 2c 3d") >> 20);
        assertEquals(7, best("Ac Ad", "As Kc Kd 2h 3h") >> 20);
        // the wheel is a straight, and the lowest one
        assertEquals(5, best("Ah 2h", "3c 4d 5s Kc Kd") >> 20);
        assertTrue(best("Ah 2h", "3c 4d 5s Kc Kd") < best("6h 2h", "3c 4d 5s Kc Qd"));
        // kickers decide, equal best fives tie
        assertTrue(best("Ac Kd", "Qs Qc 9d 5h 4h") > best("Ac Jd", "Qs Qc 9d 5h 4h"));
        assertEquals(best("Ac 2d", "Ks Kc Qd Qh Jh"), best("Ad 3d", "Ks Kc Qd Qh Jh"));
        assertEquals(best("2c 3d", "As Ks Qs Js 9h"), best("4c 5d", "As Ks Qs Js 9h"));
        // the record comparison GameScreen uses
        assertEquals(0, BattleState.compare(3, 3));
        assertTrue(BattleState.compareArrays(new int[] {12, 12, 11, 11, 9}, new int[] {12, 12, 11, 11, 8}, 3) > 0);
        assertTrue(BattleState.compareArrays(new int[] {3, 2, 1, 0, 12}, new int[] {4, 3, 2, 1, 0}, 5) < 0);
    }

    @Test
    public void omahaUsesExactlyTwoHoleCards() {
        assertEquals(10, best("Ah Kh 2c 3d", "Qh Jh Th 9s 8s") >> 20);
        // one heart in the hand makes no flush with four on the board
        assertTrue((best("Ah 2c 3d 4s", "Kh Qh Jh Th 9c") >> 20) < 6);
        // three aces in the hand play as one pair of them
        assertEquals(3, best("Ac Ad As 2c", "Kh Kd 7c 8s 9d") >> 20);
    }

    @Test
    public void minimumRaiseAndPotLimitCap() {
        // Worked case: the big blind is 20. A raise to 70 sets the extra to 50, and the next raise
        // asked at 10 is lifted to 70 + 50 = 120.
        BattleState t = table(0, 1, new int[] {1000, 1000, 1000});
        t.nextAction();
        assertEquals(2, t.currentSlot()); // three-handed the button acts first
        assertEquals(20, t.getExtra());
        BitStream s = t.currentAction();
        s.writeCode((byte) 1);
        s.setCount(70);
        t.resetCards();
        assertEquals(70, t.getBetLimit());
        assertEquals(50, t.getExtra()); // the next raise is at least as big as this one
        t.nextAction();
        s = t.currentAction();
        s.writeCode((byte) 1);
        s.setCount(10); // too small: raised to the minimum, to 120
        t.resetCards();
        assertEquals(120, t.getBetLimit());
        // pot limit: the small blind may put in its call (10) plus the pot after calling (40)
        t = table(1, 1, new int[] {5000, 5000});
        t.nextAction();
        s = t.currentAction();
        assertEquals(1, t.currentSlot());
        assertEquals(50, t.maxRaise(s));
        // Under pot limit the all-in code is capped, so the small blind ends with 10 posted plus
        // 50, which is 60 rather than 5000.
        s.writeCode((byte) 5);
        t.resetCards();
        assertEquals(60, s.used());
    }

    @Test
    public void sidePotsAndTheUncalledBet() {
        // All three go all-in. AA beats KK and 2c 7d on a board that helps no one.
        BattleState t = table(0, 1, new int[] {100, 300, 1000});
        deal(t, new String[] {"Ac Ad", "Kc Kd", "2c 7d"}, null);
        allIn(t);
        deal(t, new String[0], "3h 4s 9h Ts Jc");
        assertEquals(2, results(t)); // the main pot and one side pot, shown one by one
        assertEquals(300, t.seats[0].getChips()); // 3 x 100
        assertEquals(400, t.seats[1].getChips()); // 2 x 200
        assertEquals(700, t.seats[2].getChips()); // its uncalled 700 came back
        assertFalse(t.seats[2].isOut());
    }

    @Test
    public void eliminationsFinishInOrderOfStartingStacks() {
        // AA wins, and the others bust in the order of their starting stacks: 200 comes fourth,
        // 300 third and 500 second. GameScreen.selectedIndex then holds seat 0's place, 2.
        BattleState t = table(0, 0, new int[] {500, 300, 2000, 200});
        deal(t, new String[] {"2c 7d", "3c 8d", "Ac Ad", "4c 9d"}, null);
        allIn(t);
        deal(t, new String[0], "Kh Ks Qh 5s Jc");
        results(t);
        assertEquals(4, t.seats[3].place);
        assertEquals(3, t.seats[1].place);
        assertEquals(2, t.seats[0].place);
        assertEquals(2, GameScreen.selectedIndex);
        // the last one left is out of the event too, as its winner
        assertTrue(t.seats[2].isOut());
        assertEquals(1, t.seats[2].place);
    }

    @Test
    public void savedGameReadsBack() {
        BattleState t = table(0, 0, new int[] {1500, 1500, 1500, 1500});
        // Up to 12 hands, stopping once the human is out. Each actor takes its default advance,
        // and cards are dealt until stage 6 or until one seat is left.
        for (int h = 0; h < 12 && !t.seats[0].isOut(); h++) {
            while (t.countAlive() > 1 && t.getStage() < 6) {
                while (t.canContinue()) {
                    t.nextAction();
                    t.currentAction().advance();
                    t.resetCards();
                }
                if (t.countAlive() > 1) {
                    t.deal();
                }
            }
            results(t);
            t.settle();
            t.tryAdvance();
            t.shuffle();
        }
        // the fields GameScreen's saveGame writes, read back the way its loader does
        BattleState r = table(0, 0, new int[] {1, 1, 1, 1});
        r.dealerSeat = t.dealerSeat;
        r.spawnIndex = t.spawnIndex;
        r.historyLength = t.historyLength;
        r.smallBlind = t.smallBlind;
        r.bigBlind = t.bigBlind;
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            if (t.seats[i] == null || t.seats[i].chips == 0) {
                r.seats[i] = null;
            } else {
                r.seats[i].setAmount(t.seats[i].chips);
                sum += t.seats[i].chips;
            }
        }
        r.restore();
        assertEquals(1, r.getStage()); // the loader's startRound lays out the next hand
        assertEquals(BattleState.spawnPoints[t.spawnIndex << 1], r.spawnX);
        r.settle();
        assertTrue(r.tryAdvance());
        int now = 0;
        for (int i = 0; i < 4; i++) {
            if (r.seats[i] != null) {
                now += r.seats[i].chips + r.seats[i].used();
            }
        }
        // After restore, settle and tryAdvance post the blinds, chips plus the amount put in must
        // equal the saved total.
        assertEquals(sum, now);
    }
}
