/**
 * A seat at the table: the human (kind 9) or an opponent of character type 0-8. It holds the
 * chips, the hole cards, the state in the current hand, the decision (code and count) and, for
 * an opponent, the personality it decides with in advance().
 * <p>
 * The statics are the opponents' data: the pre-flop equity table of pack /1 (a width x height
 * grid of 7-bit percentages from byte bitPos on: x = hand class a*13+b with a==b a pair,
 * a>b suited [hi][lo], a<b offsuit [lo][hi]; y = opponents - 1), the scaled pre-flop chart,
 * the blind schedules of /15#0 and the heads-up ladder.
 */
public final class BitStream {
    /** /1#0: LE int width @0, LE int height @4, bit data from byte bitPos. */
    public static byte[] data;
    /**
     * Byte offset at which the equity bits start; readBits addresses them in bits, so tableEquity
     * shifts it left by 3.
     */
    public static int bitPos;
    /**
     * Entries per row of the equity grid; tableEquity uses the grid only when this is at least
     * 169, one entry per hand class 0..168.
     */
    public static int width;
    /**
     * Rows of the equity grid, one per number of opponents; a lookup with opponents - 1 at or
     * above this falls back to simulation.
     */
    public static int height;
    /** 100 x BattleState.rangeTable: pre-flop chart in 1/10000. */
    public static int[][] scaledRanges;
    /** /15#0: blind schedules, one row of (small blind, big blind) pairs each. */
    public static int[][] table;
    /** The five special opponents of the heads-up ladder. */
    public static int[] pool = {0, 1, 2, 3, 4};
    /** The data the decoded rows in blocks were read from. */
    public static Object source;
    /** Decoded rows of the equity table, one per first rank (13). */
    public static Object[] blocks;

    /**
     * Every grid entry is 7 bits wide, so it holds 0..127; tableEquity multiplies it by 10 to turn
     * a percentage into 1/1000.
     */
    private static final int BITS = 7;

    // ---- look and identity ----------------------------------------------------------------
    /** Character type: 0-4 special opponents, 5-8 models, 9 the human. */
    public byte cellType;
    /**
     * Look fields copied from GameScreen only for the human (kind 9); all of them feed
     * BattleState.encodeCell.
     */
    public int betLevel;
    public int cardSet;
    public int cellCode;
    /**
     * Seat index; lateBonus counts positions from it modulo 9, and the fallback name is "P" +
     * (slot + 1).
     */
    public int slot;
    /** The six saved attributes: name index, calling tendency, skill, looseness, mood, aggression. */
    public byte avatar;
    /**
     * Added to the character's calling tendency in advance().
     */
    public byte color;
    /**
     * Clamped to 5..100 when used: it shrinks the random noise of a decision and adds simulation
     * trials.
     */
    public byte skill;
    /**
     * Added to the character's looseness in advance().
     */
    public byte style;
    /**
     * Kept in -50..50 by afterHand; a positive mood lowers aggression, bluffing, calling and
     * looseness in advance().
     */
    public byte mood;
    /**
     * Added to the character's aggression in advance().
     */
    public byte status;
    /** String id shown in the right column of the standings (26 + last action, 650..652). */
    public int code = 650;
    /** Chips behind. */
    public int chips;
    /** Chips at the start of the hand. */
    public int lastAmount;
    /** The decision code; count = chips it adds. */
    public byte mode = 6;
    /** The hole cards (2, or 4 in Omaha). */
    public Cell[] slots;
    /** The seat's chips on the move. */
    public BitWeights card;
    /** Equity estimates of this hand, per street and number of opponents (0 = not yet known). */
    public int[] images;

    /**
     * The table that answers the seat's questions: options, price, pot, stage and board.
     */
    BattleState tableRef;
    /**
     * The stack recorded by the last setAmount.
     */
    int base;
    int count;
    /**
     * Chips in front of the seat in the current betting round; advance subtracts it from a raise
     * target.
     */
    int bet;
    /**
     * Chips put in during the whole hand; isComplete compares it with the chips behind.
     */
    int total;
    boolean inHand;
    boolean folded;
    boolean acted;
    boolean out;
    boolean finished;
    int place;
    int won;
    /**
     * Winnings not yet added to chips; currentChips and isWinner include them.
     */
    int unpaid;
    int score;
    int[] bestFive = new int[5];
    /**
     * Starts at 1 so a new seat is visible; setState replaces the whole value.
     */
    private int flags = 1;
    private int pose;
    private String name;

    /**
     * A seat holds four hole cards when GameScreen.difficulty2 is 1, else two; only the human
     * copies the chosen look before the look code is built.
     */
    public BitStream(byte kind, BattleState table, int seatIndex) {
        cellType = kind;
        tableRef = table;
        slot = seatIndex;
        slots = new Cell[GameScreen.difficulty2 == 1 ? 4 : 2];
        if (kind == 9) {
            betLevel = GameScreen.betLevel;
            cardSet = GameScreen.cardSet;
        }
        cellCode = BattleState.encodeCell((byte) betLevel, (byte) cardSet, kind);
    }

    public byte kind() {
        return cellType;
    }

    /** True for the models 5 and 6, false for 7 and 8. */
    public static boolean isAltModel(int model) {
        return model == 5 || model == 6;
    }

    /** Looks up and keeps the seat's name (string ids of /15#3, generic models + name index). */
    void lookUpName() {
        // A name id from BattleState.unitValues for the seat's type wins; without that table a
        // fixed id scheme is used.
        int t = cellType;
        int id;
        if (BattleState.unitValues != null && t >= 0 && t < BattleState.unitValues.length) {
            id = BattleState.unitValues[t];
        } else {
            // Example without the table: type 3 gives 603, type 7 gives 610 + 2 * 10 = 630, the
            // human gives 605.
            id = t == 9 ? 605 : (t < 5 ? 600 + t : 610 + (t - 5) * 10);
        }
        if (t >= 5 && t <= 8) {
            id += avatar & 7;
        }
        String s = GameBase.getString(id);
        // A missing or empty string falls back to the seat number, so slot 2 is named "P3".
        if (s == null || s.length() == 0) {
            s = new StringBuffer("P").append(slot + 1).toString();
        }
        name = s;
    }

    public String getName() {
        // The name is looked up once and cached; reset and clearHand leave it in place.
        if (name == null) {
            lookUpName();
        }
        return name;
    }

    // ---- chips ----------------------------------------------------------------------------

    public int getChips() {
        return chips;
    }

    /** Chips this seat put in the pot during this hand. */
    public int getMp() {
        return total;
    }

    /** Chips including the winnings of this hand that are not paid out yet. */
    public int currentChips() {
        return chips + unpaid;
    }

    /** Sets the stack (a buy-in, a rebuy, a saved stack). */
    public void setAmount(int amount) {
        // A negative or zero amount leaves an empty stack, and base follows whatever was stored.
        chips = amount > 0 ? amount : 0;
        base = chips;
    }

    /** The stack the seat started with. */
    public int baseAmount() {
        return base;
    }

    /** Cashing out of a career cash table: a hand in progress is given up; the stack leaves the seat. */
    public int playBattleSimulation() {
        BattleState t = tableRef;
        // Only stages 1 to 5 count as a hand in progress; outside them the seat's hand state is
        // left alone while the stack is still taken.
        if (inHand && !folded && t != null && t.getStage() >= 1 && t.getStage() < 6) {
            folded = true;
            acted = true;
        }
        int stack = chips;
        chips = 0;
        return stack;
    }

    // ---- state ----------------------------------------------------------------------------

    /** Refreshes the look code and the pose; the hand state is cleared unless a hand is on. */
    public void reset() {
        // The look code is rebuilt from the current fields, so a changed betLevel or cardSet takes
        // effect here.
        cellCode = BattleState.encodeCell((byte) betLevel, (byte) cardSet, cellType);
        pose = 0;
        if (card != null) {
            card.stop();
        }
        // During a hand the cards, bets and decision survive a reset; only the look and pose are
        // refreshed.
        if (!inHand) {
            clearHand();
        }
    }

    void clearHand() {
        inHand = false;
        folded = false;
        acted = false;
        bet = 0;
        total = 0;
        count = 0;
        won = 0;
        unpaid = 0;
        score = 0;
        // Back to the defaults a new seat starts with: decision code 6 and standings id 650.
        mode = 6;
        code = 650;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        // Dropping the cache forces equity to be computed again for new cards.
        images = null;
    }

    /** 1 = in play, 32 = the featured heads-up opponent. */
    public void setState(byte state) {
        flags = state;
    }

    /** The seat is in play (listed). */
    public boolean isVisible() {
        // Bit 1 or bit 32 makes the seat visible, so a seat set to 32 alone is still listed.
        return !out && (flags & 33) != 0;
    }

    /** The featured opponent of a heads-up presentation. */
    public boolean isSelected() {
        return (flags & 32) != 0;
    }

    /** An opponent: it decides by itself in advance(). */
    public boolean isActive() {
        return cellType != 9;
    }

    /** The human's seat: its turn waits for input. */
    public boolean isDone() {
        return cellType == 9;
    }

    /** Out of the event: eliminated, or the last one left (the event's winner). */
    public boolean isOut() {
        return out || finished;
    }

    public boolean hasFolded() {
        return inHand && folded;
    }

    /** Wins chips in this hand (paid already or still to be paid). */
    public boolean isWinner() {
        return won > 0 || unpaid > 0;
    }

    /** Half of the seat's chips are already in this pot. */
    public boolean isComplete() {
        // The test reduces to total >= chips; for example 300 put in with 200 behind is complete,
        // 100 with 200 behind is not.
        return inHand && !folded && total > 0 && total * 2 >= total + chips;
    }

    /** A new hand: cards to come, nothing put in yet. */
    void startHand(int holes) {
        clearHand();
        // The array is replaced only when the game switches between two and four hole cards.
        if (slots.length != holes) {
            slots = new Cell[holes];
        }
        inHand = true;
        // The stack at the start of the hand, which afterHand compares with the final stack.
        lastAmount = chips;
        images = new int[64];
    }

    /** After a hand the opponent's mood follows its result. */
    void afterHand() {
        // Example with the default tilt of 20: a loss lowers mood by 20/4 + 2 = 7, a win raises it
        // by 5, and a break-even hand moves it toward zero, -10 becoming -7.
        int net = chips - lastAmount;
        int tilt = trait(BattleState.unitCosts, 20);
        int m = mood;
        if (net > 0) {
            m += 5;
        } else if (net < 0) {
            m -= tilt / 4 + 2;
        } else {
            m = m * 3 / 4;
        }
        mood = (byte) BattleState.clamp(m, -50, 50);
        if (cellType == 9) {
            // The human's mood is always reset, so its traits never drift.
            mood = 0;
        }
    }

    // ---- animation ------------------------------------------------------------------------

    /** The avatar pose (3 bet/call, 2 check, 4 fold, 5 all-in, 0 rest); getCode is unchanged. */
    public void setCode(int pose) {
        this.pose = pose;
    }

    public boolean hasAnimation() {
        return pose != 0;
    }

    /** New street: an opponent weighs its hand against the new board. */
    public void update() {
        BattleState t = tableRef;
        // The human and seats out of the hand are skipped; they never fill the equity cache.
        if (t == null || !inHand || folded || isDone()) {
            return;
        }
        int opp = t.countAlive() - 1;
        // From the flop on (stage 3 and up) the estimate for the current number of live opponents
        // is computed now and cached for advance.
        if (opp >= 1 && t.getStage() >= 3) {
            equity(opp);
        }
    }

    /** The pose returns to rest. */
    public void advanceAnimation() {
        pose = 0;
    }

    // ---- decision -------------------------------------------------------------------------

    public byte readCode(int i) {
        byte[] o = getOptions();
        // Indexes outside 0..2 give 6, the code used when no option exists.
        return i >= 0 && i < 3 ? o[i] : 6;
    }

    public byte[] getOptions() {
        byte[] o = new byte[3];
        if (tableRef != null) {
            // The table fills the three option codes; advance uses slot 0 for a raise and slot 1
            // for the passive action, with 6 meaning that the slot has no option.
            tableRef.options(this, o);
        } else {
            o[0] = 6;
            o[1] = 6;
            o[2] = 6;
        }
        return o;
    }

    public void writeCode(byte code) {
        mode = code;
    }

    public byte getCode() {
        return mode;
    }

    public void setCount(int n) {
        count = n;
    }

    public void addCount(int n) {
        count += n;
    }

    public int getCount() {
        return count;
    }

    /** Chips in front of the seat in this betting round. */
    public int used() {
        return bet;
    }

    /** Chips behind. */
    public int remaining() {
        return chips;
    }

    /** Chips already in front of the seat: a raise shows as "to" getCount() + extra(). */
    public int extra() {
        return bet;
    }

    public Cell[] getCells() {
        return slots;
    }

    int[] holeCodes() {
        // Only dealt cards are returned, so before the deal the array is shorter than two and
        // preflopRank returns 0.
        int n = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                n++;
            }
        }
        int[] h = new int[n];
        n = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                h[n++] = slots[i].code();
            }
        }
        return h;
    }

    private int trait(byte[] column, int def) {
        // A trait comes from a per-character column indexed by type; a missing column or an index
        // past its end (the human, type 9, with a short column) gives the default.
        if (column != null && cellType >= 0 && cellType < column.length) {
            return column[cellType];
        }
        return def;
    }

    /**
     * The opponent's decision: it weighs its cards (the pre-flop chart and equity table before
     * the flop, a simulation of the rest of the hand after it) against the price, with its
     * character's looseness, aggression, bluffing and calling, its skill and its mood.
     */
    public void advance() {
        BattleState t = tableRef;
        // Cleared first so a fold or a check leaves no chip count behind.
        count = 0;
        if (t == null || !inHand || folded || chips <= 0) {
            mode = 6;
            return;
        }
        byte[] opt = getOptions();
        int toCall = t.toCall(this);
        int pot = t.potTotal();
        int opponents = t.countAlive() - 1;
        // At least one opponent keeps the later divisions and the equity key valid.
        if (opponents < 1) {
            opponents = 1;
        }
        int stage = t.getStage();
        int bb = t.getPrimary();
        int[] set = t.settings;
        int loose = trait(BattleState.unitRanges, 25) + style;
        // Aggression also falls as mood rises and moves by 2 for each step of table setting 12
        // away from 4.
        int aggr = trait(BattleState.unitMoves, 40) + status - mood / 4 + (set[12] - 4) * 2;
        int bluff = trait(BattleState.unitAttacks, 8) - mood / 5;
        int calls = trait(BattleState.unitDefenses, 30) + color - mood / 5;
        loose = BattleState.clamp(loose - mood / 5, 5, 90);
        aggr = BattleState.clamp(aggr, 5, 95);
        bluff = BattleState.clamp(bluff, 0, 60);
        calls = BattleState.clamp(calls, 0, 90);
        int sk = BattleState.clamp(skill, 5, 100);
        // A skill of 100 gives no noise; the minimum of 5 gives a spread of 285 either way, added
        // to the chart rank (halved) or to the post-flop equity.
        int noise = (100 - sk) * 3;
        int jitter = noise > 0 ? GameBase.random(-noise, noise + 1) : 0;
        // Share of the stack the call would cost, in 1/1000: a call of 100 with 300 behind gives
        // 100 * 1000 / 400 = 250.
        int pressure = toCall * 1000 / (chips + toCall);
        int decision; // 0 fold/check, 1 call/check, 2 bet/raise
        int target = 0; // total bet to reach when raising
        if (stage <= 2) {
            int p = preflopRank() + jitter / 2;
            int late = lateBonus(t);
            // Example: looseness 25 in early position with no price gives 1000 - 250 = 750, so the
            // hand needs a chart rank of 750 to play.
            int playCut = 1000 - loose * 10 - late + pressure / 3;
            // every raise already made asks for a better hand to raise again
            int raiseCut = 1000 - loose * aggr / 10 - late / 2 + pressure / 4 + t.primaryCount * 120;
            if (t.primaryCount >= 3 && raiseCut < 990) {
                raiseCut = 990;
            }
            if (p >= raiseCut && opt[0] != 6) {
                decision = 2;
                int limit = t.getBetLimit();
                // An open raise goes to 3 big blinds, or 4 with more than three opponents; once
                // the limit is above the big blind it triples, so a limit of 60 makes a target of
                // 180.
                target = limit <= bb ? 3 * bb + bb * (opponents > 3 ? 1 : 0) : limit * 3;
                // A top hand facing a call of over 30% of its chips goes all in.
                if (p > 970 && pressure > 300) {
                    target = bet + chips;
                }
            } else if (p >= playCut || (toCall == 0)) {
                decision = 1;
            } else if (opt[0] != 6 && late > 0 && toCall <= bb && GameBase.random(0, 100) < bluff / 2) {
                decision = 2;
                target = 3 * bb;
            } else {
                decision = 0;
            }
        } else {
            int eq = equity(opponents);
            if (toCall > 0 && pot > 0) {
                // a bet shows strength: the hands that bet beat random hands more often
                int shown = toCall * 1000 / pot;
                // The discount grows with the bet: a half-pot bet (shown 500) keeps 825/1000 of
                // the equity, a pot-sized or bigger one keeps 650/1000.
                eq = eq * (1000 - 350 * (shown > 1000 ? 1000 : shown) / 1000) / 1000;
            }
            eq += jitter;
            // Equity of an even share: 500 against one opponent, 333 against two.
            int fair = 1000 / (opponents + 1);
            // Pot odds in 1/1000: calling 50 into 150 gives 50 * 1000 / 200 = 250.
            int odds = toCall * 1000 / (pot + toCall);
            if (set[16] != 0 && toCall > 0) {
                // reading the table: an opponent who bets a lot is called more lightly
                odds -= aggressionOfOthers(t) / 2;
            }
            int roll = GameBase.random(0, 100);
            if (toCall == 0) {
                // With no bet to face, a value bet needs 1.4 times an even share, and is three
                // quarters of the pot above 800 equity, else half.
                if (eq >= fair * 14 / 10 && roll < aggr + 30 && opt[0] != 6) {
                    decision = 2;
                    target = eq > 800 ? pot * 3 / 4 : pot / 2;
                } else if (opt[0] != 6 && opponents <= 2 && roll < bluff) {
                    decision = 2;
                    target = pot / 2;
                } else {
                    decision = 1;
                }
            } else {
                // Facing a bet, a raise needs 1.8 times an even share and more than 600 equity.
                if (eq >= fair * 18 / 10 && eq > 600 && roll < aggr && opt[0] != 6) {
                    decision = 2;
                    target = t.getBetLimit() * 5 / 2 + pot / 4;
                } else if (eq + (calls - 30) * 3 >= odds) {
                    decision = 1;
                } else if (opt[0] != 6 && opponents == 1 && roll < bluff / 3) {
                    decision = 2;
                    target = t.getBetLimit() * 3;
                } else {
                    decision = 0;
                }
            }
        }
        if (decision == 2) {
            // the style class sizes the bets: 0 small ... 3 large
            int sizing = 80 + BattleState.clamp(trait(BattleState.unitTypes, 1), 0, 3) * 15;
            target = target * sizing / 100;
            int min = toCall + t.getExtra();
            // With four hole cards the table's maxRaise caps the chips put in; otherwise the whole
            // stack may go in.
            int max = GameScreen.difficulty2 == 1 ? t.maxRaise(this) : chips;
            int put = target - bet;
            int step = t.minRaise();
            if (step > 1) {
                // chips come in small-blind units
                put = (put + step / 2) / step * step;
            }
            if (put < min) {
                put = min;
            }
            if (put > max) {
                put = max;
            }
            // A bet of 85% or more of the stack becomes all in, unless the four-card cap is below
            // the stack, in which case the cap is bet.
            if (put >= chips * 85 / 100 || put >= chips) {
                put = GameScreen.difficulty2 == 1 && chips > max ? max : chips;
            }
            count = put;
            // Putting in the whole stack is recorded as decision code 5, with count equal to the
            // chips.
            if (put >= chips) {
                mode = 5;
                count = chips;
            } else {
                mode = opt[0];
            }
            return;
        }
        // The passive option is chosen for a call or whenever the check is free; count carries
        // chips only for codes 2 and 5, otherwise it stays 0.
        if (decision == 1 || toCall == 0) {
            mode = opt[1];
            if (mode == 2) {
                count = toCall;
            } else if (mode == 5) {
                count = chips;
            }
            return;
        }
        // Reached only when there is a price to pay and no other action was picked.
        mode = 4;
    }

    /** Position: the button and the seat before it play more hands. */
    private int lateBonus(BattleState t) {
        // Distance from the dealer seat on a table of nine; the button itself gets the largest
        // bonus.
        int d = (slot - t.dealerSeat + 9) % 9;
        if (d == 0) {
            return 60;
        }
        int after = 0;
        // Counts seats still in the hand between this seat and the button; the seat right before
        // the button meets the button at once and counts none.
        for (int k = 1; k <= 9; k++) {
            int i = (slot + k) % 9;
            if (i == t.dealerSeat) {
                break;
            }
            BitStream s = t.seats[i];
            if (s != null && s.inHand && !s.folded) {
                after++;
            }
        }
        return after <= 1 ? 30 : 0;
    }

    private int aggressionOfOthers(BattleState t) {
        int all = 0;
        int most = 0;
        for (int i = 0; i < 9; i++) {
            if (t.seats[i] != null && t.seats[i] != this) {
                all += BattleState.lastBets[i];
                if (BattleState.lastBets[i] > most) {
                    most = BattleState.lastBets[i];
                }
            }
        }
        // The biggest recent bettor's share of all recent bets, times 200: one seat with all of 90
        // chips gives 90 * 200 / 100 = 180, which takes 90 off the odds.
        return all > 0 ? most * 200 / (all + 10) : 0;
    }

    /** Pre-flop strength 0..1000 from the chart (best two of four cards in Omaha). */
    private int preflopRank() {
        int[] h = holeCodes();
        if (h.length < 2) {
            return 0;
        }
        int best = 0;
        // Every pair of hole cards is looked up and the best one is kept, so with four cards six
        // pairs are tried.
        for (int a = 0; a < h.length; a++) {
            for (int b = a + 1; b < h.length; b++) {
                int v = chart(h[a], h[b]);
                if (v > best) {
                    best = v;
                }
            }
        }
        if (h.length >= 4) {
            // four cards: suits and connections that work together add to the best pair
            int suited = 0;
            for (int a = 0; a < h.length; a++) {
                for (int b = a + 1; b < h.length; b++) {
                    // Two cards with the same value of code & 3 share a suit and count as one
                    // suited pair.
                    if ((h[a] & 3) == (h[b] & 3)) {
                        suited++;
                    }
                }
            }
            // The best pair is scaled to 80% and suited pairs add 30 each, at most 60; a best of
            // 800 with one suited pair gives 670.
            best = best * 8 / 10 + (suited >= 2 ? 60 : suited * 30);
        }
        return best > 1000 ? 1000 : best;
    }

    private static int chart(int c1, int c2) {
        // A card's rank is code >> 2 and its suit is code & 3.
        int r1 = c1 >> 2;
        int r2 = c2 >> 2;
        int hi = r1 > r2 ? r1 : r2;
        int lo = r1 > r2 ? r2 : r1;
        int x = hi;
        int y = lo;
        // Offsuit non-pairs look up [lo][hi]; suited hands and pairs use [hi][lo], the same layout
        // as the equity table.
        if ((c1 & 3) != (c2 & 3) && hi != lo) {
            x = lo;
            y = hi;
        }
        if (scaledRanges != null) {
            // scaledRanges is in 1/10000, so dividing by 10 gives 1/1000; rangeTable entries are
            // multiplied by 10 instead.
            return scaledRanges[x][y] / 10;
        }
        if (BattleState.rangeTable != null) {
            return BattleState.rangeTable[x][y] * 10;
        }
        // Fallback formula when neither chart exists: a pair of rank 5 gives 700; ranks 12 and 11
        // give 480 + 165 = 645.
        return hi == lo ? 500 + hi * 40 : hi * 40 + lo * 15;
    }

    /** Equity of this hand in 1/1000 against opponents random hands (cached per street). */
    int equity(int opponents) {
        BattleState t = tableRef;
        int stage = t.getStage();
        if (opponents > 8) {
            opponents = 8;
        }
        // The stage is capped at 6 and opponents at 8, so the key is at most 6 * 9 + 8 = 62,
        // inside the 64-entry cache.
        int key = (stage > 6 ? 6 : stage) * 9 + opponents;
        if (images == null) {
            images = new int[64];
        }
        if (key < images.length && images[key] != 0) {
            // Entries are stored as equity + 1, so 0 means not computed and an equity of 0 is
            // still cached.
            return images[key] - 1;
        }
        int[] h = holeCodes();
        int eq;
        // Only two-card hands before the flop use the table; four-card hands and later streets are
        // simulated with 35..130 trials, more with higher skill.
        if (stage <= 2 && h.length == 2) {
            eq = tableEquity(h[0], h[1], opponents);
        } else {
            eq = simulate(h, t.getSlots(), opponents, 30 + BattleState.clamp(skill, 5, 100));
        }
        if (key < images.length) {
            images[key] = eq + 1;
        }
        return eq;
    }

    /** Pre-flop equity from the /1 table, in 1/1000 (a simulation when the table is missing). */
    private int tableEquity(int c1, int c2, int opponents) {
        int r1 = c1 >> 2;
        int r2 = c2 >> 2;
        int hi = r1 > r2 ? r1 : r2;
        int lo = r1 > r2 ? r2 : r1;
        int a = hi;
        int b = lo;
        // The same class layout as chart: column a * 13 + b of the grid.
        if ((c1 & 3) != (c2 & 3) && hi != lo) {
            a = lo;
            b = hi;
        }
        int y = opponents - 1;
        // The grid must cover all 169 classes and the opponent count must be one of its rows.
        if (data != null && width >= 169 && y < height) {
            // Decoded rows belong to one data array; loading a new array throws them away.
            if (source != data || blocks == null) {
                blocks = new Object[13];
                source = data;
            }
            int[] row = (int[]) blocks[a];
            if (row == null) {
                row = new int[13 * height];
                for (int bb = 0; bb < 13; bb++) {
                    for (int yy = 0; yy < height; yy++) {
                        // Bit address of an entry: bitPos * 8 + (row * width + class) * 7; for
                        // class 0 in row 1 that is bitPos * 8 + width * 7.
                        row[bb * height + yy] = readBits((bitPos << 3) + (yy * width + a * 13 + bb) * BITS, BITS);
                    }
                }
                blocks[a] = row;
            }
            // The stored percentage times 10 is the equity in 1/1000.
            return row[b * height + y] * 10;
        }
        // Without the grid two cards are simulated with a fixed 120 trials and no board.
        return simulate(new int[] {c1, c2}, null, opponents, 120);
    }

    private static int readBits(int pos, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            int p = pos + i;
            // Bits are read most significant first; running past the end of data returns the bits
            // gathered so far.
            int byteIndex = p >> 3;
            if (byteIndex >= data.length) {
                return v;
            }
            v = (v << 1) | ((data[byteIndex] >> (7 - (p & 7))) & 1);
        }
        return v;
    }

    /** Plays the rest of the hand out trials times against random hands of the opponents. */
    private static int simulate(int[] hole, Cell[] board, int opponents, int trials) {
        int[] deck = new int[52];
        boolean[] known = new boolean[52];
        int[] b = new int[5];
        int nb = 0;
        for (int i = 0; i < hole.length; i++) {
            known[hole[i]] = true;
        }
        if (board != null) {
            for (int i = 0; i < board.length; i++) {
                // Board cells marked locked are not known cards: they are dealt randomly in each
                // trial like the missing board cards.
                if (board[i] != null && !board[i].locked) {
                    b[nb++] = board[i].code();
                    known[board[i].code()] = true;
                }
            }
        }
        int n = 0;
        for (int c = 0; c < 52; c++) {
            if (!known[c]) {
                deck[n++] = c;
            }
        }
        int holes = hole.length;
        // Cards each trial needs: every opponent's hole cards plus the board still to come; if the
        // deck is too small the number of opponents is cut to fit.
        int need = opponents * holes + (5 - nb);
        if (need > n) {
            opponents = (n - (5 - nb)) / holes;
            need = opponents * holes + (5 - nb);
        }
        int[] full = new int[5];
        int[] opp = new int[holes];
        int sum = 0;
        for (int trial = 0; trial < trials; trial++) {
            // Only the first need positions are shuffled, swapping each with a card picked from
            // position k onward, which is all a trial uses.
            for (int k = 0; k < need; k++) {
                int r = k + GameBase.random(0, n - k);
                int tmp = deck[k];
                deck[k] = deck[r];
                deck[r] = tmp;
            }
            int p = 0;
            for (int i = 0; i < nb; i++) {
                full[i] = b[i];
            }
            for (int i = nb; i < 5; i++) {
                full[i] = deck[p++];
            }
            // bestHand scores the hole cards with the five board cards; a higher int is a better
            // hand.
            int mine = BattleState.bestHand(hole, full, 5, null);
            int tied = 0;
            boolean lost = false;
            // The first better opponent ends the trial as a loss; the remaining opponents are not
            // dealt.
            for (int o = 0; o < opponents && !lost; o++) {
                for (int k = 0; k < holes; k++) {
                    opp[k] = deck[p++];
                }
                int theirs = BattleState.bestHand(opp, full, 5, null);
                if (theirs > mine) {
                    lost = true;
                } else if (theirs == mine) {
                    tied++;
                }
            }
            if (!lost) {
                // A tie shares the win: tying one opponent scores 500, tying two scores 333.
                sum += 1000 / (tied + 1);
            }
        }
        // The mean score over the trials is the equity in 1/1000; zero trials give 0.
        return trials > 0 ? sum / trials : 0;
    }
}
