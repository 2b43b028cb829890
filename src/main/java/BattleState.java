/*
 * Runs one poker event. The calls must come in this order: the constructor reads mapData;
 * loadSettings, applyPreset and setup seat the players. Each hand then runs tryAdvance or moveBar
 * through the deal, nextAction, options and resetCards for every decision, reset, prepare and deal
 * between streets, closeRound, advanceRound and finish for the payout, and finally endHand and
 * settle before the next hand. Each seat's BitStream holds its chips behind, its bet this round
 * and its total this hand, while potCollected holds what earlier rounds put in the middle. Hands
 * are scored by eval5 as single ints, so comparing two hands means comparing two numbers.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The poker table: nine seats (seat 0 is the human), the deck and the board, the blinds and the
 * button, the betting rounds, the showdown with its main and side pots, the results shown one by
 * one, eliminations and finishing places, and the other tables of a multi-table tournament.
 * <p>
 * Streets (getStage): 0 no hand yet, 1 dealing the hole cards, 2 pre-flop, 3 flop, 4 turn,
 * 5 river, 6 showdown. Decision codes: 0 bet, 1 raise, 2 call, 3 check, 4 fold, 5 all-in, 6 none.
 * The variant is GameScreen.difficulty2: 0 no-limit hold'em, 1 pot-limit Omaha (four hole cards,
 * exactly two of them with three board cards).
 * <p>
 * mapData, the /16 entry of the event (one byte[] per settings[2]):
 * [0] room (stageId, the /14 entry); [1] HUD panel-2 frame (getWaypoint); [2] colour index
 * 0..7 (getColorIndex); [3] blind schedule row of BitStream.table; [4] hands per blind level;
 * [5] tournament starting stack in hundreds, or the opponents' cash stack in big blinds;
 * [6] n, the number of character types that may sit at the table; [7 .. 7+n-1] those types
 * (0-4 special opponents, 5-8 models).
 */
public final class BattleState {
    // ---- statics --------------------------------------------------------------------------
    /** The live table. */
    public static BattleState current;
    /** The /16 entry of the event, set before the constructor runs. */
    public static byte[] mapData;
    /** Pre-flop chart of this table (13x13, 0..100), derived from unitData for the table size. */
    public static int[][] rangeTable;
    /** /15#1: base pre-flop chart, [hi][lo] suited, [lo][hi] offsuit, [r][r] pairs; 0..100. */
    public static byte[][] unitData;
    /** /15#3: name string id of each character type 0..9. */
    public static int[] unitValues;
    /** /15#4..9, per character type: style class, looseness %, aggression %, bluff %, calling %, tilt %. */
    public static byte[] unitTypes;
    public static byte[] unitRanges;
    public static byte[] unitMoves;
    public static byte[] unitAttacks;
    public static byte[] unitDefenses;
    public static byte[] unitCosts;
    /** Blind schedule of this event: (small blind, big blind) pairs, one per level. */
    public static int[] spawnPoints;
    /** Seat indices ranked by chips: order[8] has the most. */
    public static int[] order = new int[9];
    /** Per seat: bit 18 = folded, low bits = step of the seat's chip move. */
    public static int[] slotMasks = new int[9];
    /** All-in confirmations of the human. */
    public static int foldCount;
    /** Hands played at the current blind level. */
    public static byte blindLevel;
    /** Bets and raises made by each seat during this event (the opponents read them). */
    public static int[] lastBets = new int[9];

    /**
     * Bit 18 of slotMasks is set when a seat folds and is kept by updateMasks, which rewrites only
     * the low four bits. prepareHand clears the whole mask each hand.
     */
    static final int FOLDED_MASK = 1 << 18;

    // ---- public fields --------------------------------------------------------------------
    /** The nine seats; null = empty; seat 0 is the human, seat 1 the heads-up opponent. */
    public BitStream[] seats = new BitStream[9];
    /** Character type (-1 empty, 9 the human), look variant and palette of each seat. */
    public byte[] cellTypes = new byte[9];
    /**
     * Look variant and palette chosen by setLook. Generic types 5-8 get a variant from
     * GameBase.random(0, 2) and a palette from GameBase.random(0, 6); special opponents get
     * variant -1 and palette 0. Seat 0 copies GameScreen.betLevel and GameScreen.cardSet.
     */
    public byte[] betLevels = new byte[9];
    public byte[] cardSets = new byte[9];
    /** Heads-up presentation (the challenge ladder): no dealing or chip animations. */
    public boolean barDone;
    /** The hole cards are being dealt. */
    public boolean busy;
    /** A bet or raise was made in this betting round. */
    public boolean betPlaced;
    /** Written by GameScreen: "show the rest of the board" is on. */
    public boolean raiseRequested;
    /** Written by GameScreen: the next input is a pre-confirmed check or call. */
    public boolean bluffed;
    /** The human won chips this hand. */
    public boolean bonusWon;
    /** An event is in progress at this table. */
    public boolean active;
    /** settings[4]: 0 quick game, 1 career, 2 heads-up ladder. */
    public int mode;
    /** 0 tournament, 1 cash table. */
    public int matchType;
    /** Raises made before the flop this hand, and how many of them were the human's. */
    public int primaryCount;
    public int secondaryCount;
    /** The small and the big blind now (message values %S and %B). */
    public int scoreValue;
    public int bonusValue;
    /** The deck. */
    public Cell[] groundLayer;
    /** The pots of this hand: [0] main pot, then the side pots (filled at the showdown). */
    public int[] objectLayer = new int[9];
    /** Button seat. */
    public byte dealerSeat;
    /** Blind level: pair index into spawnPoints. */
    public byte spawnIndex;
    /** Hands pushed to GameScreen's history (at most 60). */
    public int historyLength;
    /** Small blind, big blind now; moveCount 0 = the blinds follow spawnPoints, else fixed. */
    public int spawnX;
    public int spawnY;
    public int moveCount;
    /** Seats of the small and the big blind of the hand. */
    public int smallBlind;
    public int bigBlind;
    /** Hands dealt at this table (at most 127). */
    public int handNumber;
    /** Multi-table tournament: players left and chips at each table, table still running. */
    public int[] playerTotals = new int[6];
    public int[] enemyTotals = new int[6];
    public boolean[] unlocked = new boolean[5];
    /** The human's table. */
    public int turnIndex;

    // ---- private state --------------------------------------------------------------------
    int[] settings;
    private byte stage;
    /**
     * The seat whose turn it is. startHand sets it to the big blind and prepare sets it to the
     * button; nextAction scans from the seat after turn, so the right seat acts first either way.
     */
    private int turn;
    /** Highest bet of this round, and the size of the last full raise. */
    int betLimit;
    int lastRaise;
    /** Chips collected from earlier betting rounds. */
    int potCollected;
    /**
     * board holds the board cards in the order dealt, and boardCount counts the ones dealBoard
     * placed. deckPos is the next undealt index of groundLayer, so hole cards, board cards and the
     * cards turned up by setStage all come off the same shuffled deck.
     */
    private Cell[] board = new Cell[5];
    private int boardCount;
    private int deckPos;
    /**
     * handStarted means startHand has dealt the cards of this hand. handOver means the last hand
     * was finished, so prepareHand must move the button. changePending means balanceTables changed
     * the seating; isGameOver reports it.
     */
    private boolean handStarted;
    private boolean handOver;
    private boolean changePending;
    private int tablesLeft = 1;
    /**
     * dealTimer runs from 0 to dealTotal ms in moveBar. animTimer counts down the pause while
     * chips move to the pot or to a winner, and isAnimating stays false while it is above zero.
     */
    private int dealTimer;
    private int dealTotal;
    private int animTimer;
    /**
     * The number of seats taken. It also sizes the final table in balanceTables, where a value of
     * 2 or less counts as 9.
     */
    int tableSize;
    private int startStack;
    private int handsPerLevel;
    /**
     * The snapshot from collectTypes of the types whose sprites were loaded; hasNextHand compares
     * the seats against it.
     */
    private byte[] loadedTypes;
    private long startTime;
    /** Results: {amount, winner mask, category, score}; one per pot. */
    private int[][] results;
    /**
     * closeRound fills resultCount results, and resultIndex is the one being shown; advanceRound
     * moves it on.
     */
    private int resultCount;
    private int resultIndex;
    /**
     * Values of the message being shown. payResult and endHand set them, and conditionFlag,
     * cardTotal, playerName and hintText read them.
     */
    private boolean messageHuman;
    private int messageAmount;
    private String messageName = "";
    private String messageHint = "";

    public BattleState(int[] settings) {
        this.settings = settings;
        turn = 0;
        mode = settings[4];
        // The ladder is always played as a tournament with the heads-up presentation, whatever
        // settings[5] says.
        matchType = mode == 2 ? 0 : settings[5];
        barDone = mode == 2;
        if (mapData == null || mapData.length < 7) {
            // A missing entry gets the plain defaults: room 0, schedule 0, 10 hands a level.
            mapData = new byte[] {0, 0, 0, 0, 10, 15, 0};
        }
        // Hands per blind level come from mapData[4] and are at least 1, so settle can always
        // reach a level change.
        handsPerLevel = mapByte(4, 10);
        if (handsPerLevel < 1) {
            handsPerLevel = 1;
        }
        // Halving applies only above 2: 10 becomes 5, 3 becomes 1, and 2 stays 2.
        if (mode == 0 && settings[3] == 1 && handsPerLevel > 2) {
            // the quick tournament option 1 is the fast blind structure
            handsPerLevel >>= 1;
        }
        // mapData[3] picks a row of BitStream.table as the blind schedule. A missing row, or one
        // shorter than a single pair, falls back to seven built-in levels from 10/20 up to
        // 400/800.
        int row = mapByte(3, 0);
        int[][] schedules = BitStream.table;
        if (schedules != null && row >= 0 && row < schedules.length && schedules[row] != null
                && schedules[row].length >= 2) {
            spawnPoints = schedules[row];
        } else {
            spawnPoints = new int[] {10, 20, 15, 30, 25, 50, 50, 100, 100, 200, 200, 400, 400, 800};
        }
        // mapData[5] is in hundreds here: a byte of 15 gives a 1500-chip stack. The cash-table
        // path in setup reads the same byte as a number of big blinds instead.
        startStack = mapByte(5, 15) * 100;
        // cellTypes start empty (-1) until applyPreset or setup fills them. slotMasks is static,
        // so it is cleared here as well.
        for (int i = 0; i < 9; i++) {
            cellTypes[i] = -1;
            slotMasks[i] = 0;
        }
        stage = 0;
        startTime = System.currentTimeMillis();
        turn = 0;
        // current is static, so constructing a new table replaces the live one, along with every
        // static table of the event.
        BattleState.current = this;
    }

    /**
     * mapData[i] is read unsigned (0..255), so a stored byte above 127 does not turn negative. def
     * is used when the entry is missing.
     */
    private int mapByte(int i, int def) {
        if (mapData != null && i >= 0 && i < mapData.length) {
            return mapData[i] & 0xFF;
        }
        return def;
    }

    // ---- event set-up ---------------------------------------------------------------------

    /** Rolls the six AI attributes of each seat into buf (9 x 6 ints; the human's stay 0). */
    public void loadSettings(int[] buf) {
        // settings[11] is the base skill. Each opponent's skill varies around it and is clamped to
        // 5..100, so a filled row always has a nonzero skill; setup uses that to tell a filled row
        // from an empty one.
        int skill = settings[11];
        // The loop also stops where buf is too short to hold a full six-int row.
        for (int i = 0; i < 9 && i * 6 + 5 < buf.length; i++) {
            int o = i * 6;
            if (i == 0) {
                for (int k = 0; k < 6; k++) {
                    buf[o + k] = 0;
                }
                continue;
            }
            buf[o] = GameBase.random(0, 8);                        // avatar: name index
            buf[o + 1] = GameBase.random(-10, 11);                 // color: calling tendency
            buf[o + 2] = clamp(skill + GameBase.random(-15, 16), 5, 100); // skill
            buf[o + 3] = GameBase.random(-10, 11);                 // style: looseness
            buf[o + 4] = 0;                                        // mood
            buf[o + 5] = GameBase.random(-10, 11);                 // status: aggression
        }
    }

    /** Chooses the character types and looks of a new table of tableSize seats (2, 6 or 9). */
    public void applyPreset(int tableSize) {
        // The ladder always seats exactly two players; any other size is clamped to 2..9.
        if (mode == 2) {
            tableSize = 2;
        }
        if (tableSize < 2) {
            tableSize = 2;
        }
        if (tableSize > 9) {
            tableSize = 9;
        }
        cellTypes[0] = 9;
        betLevels[0] = GameScreen.betLevel;
        cardSets[0] = GameScreen.cardSet;
        // used is shared by every seat in this call, so pickType never seats the same special
        // opponent twice at the new table.
        boolean[] used = new boolean[5];
        for (int i = 1; i < 9; i++) {
            if (i >= tableSize) {
                cellTypes[i] = -1;
                betLevels[i] = 0;
                cardSets[i] = 0;
                continue;
            }
            byte type;
            if (mode == 2) {
                type = (byte) pickFromLadder();
            } else {
                type = (byte) pickType(used);
            }
            setLook(i, type);
        }
    }

    private int pickFromLadder() {
        int[] picks = GameScreen.randomPicks;
        int w = GameScreen.currentWaypoint;
        // The type is read from GameScreen.randomPicks at index GameScreen.currentWaypoint. A
        // missing array, an index out of range or a pick outside 0..8 gives type 0.
        if (picks != null && w >= 0 && w < picks.length && picks[w] >= 0 && picks[w] <= 8) {
            return picks[w];
        }
        return 0;
    }

    /** A type from the event's pool; each special opponent (0-4) sits at most once. */
    private int pickType(boolean[] used) {
        // mapData[6] is the pool size n, and the pool is used only when mapData really holds n
        // type bytes. Up to 12 random draws are tried; bytes outside 0..8 are skipped, and so are
        // special opponents already in used. If every draw fails, a generic type from
        // GameBase.random(5, 9) is taken.
        int n = mapByte(6, 0);
        if (n > 0 && mapData.length >= 7 + n) {
            for (int tries = 0; tries < 12; tries++) {
                int t = mapData[7 + GameBase.random(0, n)];
                if (t < 0 || t > 8) {
                    continue;
                }
                if (t < 5) {
                    if (used[t]) {
                        continue;
                    }
                    used[t] = true;
                }
                return t;
            }
        }
        return GameBase.random(5, 9);
    }

    private void setLook(int i, byte type) {
        cellTypes[i] = type;
        if (type >= 5 && type <= 8) {
            betLevels[i] = (byte) GameBase.random(0, 2);
            cardSets[i] = (byte) GameBase.random(0, 6);
        } else {
            betLevels[i] = -1;
            cardSets[i] = 0;
        }
    }

    /** Seats the human at seat 0 and the opponents from cellTypes and the attributes in buf. */
    public void setup(BitStream human, int[] buf, int amount) {
        int bb;
        if (matchType == 1) {
            // Cash tables use fixed blinds from settings[9] and settings[10] (10 and 20 when
            // unset), and moveCount 1 keeps settle from raising them. Tournaments start at the
            // first pair of spawnPoints with moveCount 0.
            spawnX = settings[9] > 0 ? settings[9] : 10;
            spawnY = settings[10] > 0 ? settings[10] : 20;
            moveCount = 1;
        } else {
            spawnIndex = 0;
            spawnX = spawnPoints[0];
            spawnY = spawnPoints[1];
            moveCount = 0;
        }
        bb = spawnY;
        scoreValue = spawnX;
        bonusValue = spawnY;
        int humanStack;
        // The human's stack: in a career cash game, amount when it is positive; otherwise 100 big
        // blinds (2000 with a 20 big blind). In a tournament every seat gets startStack.
        if (matchType == 1) {
            humanStack = mode == 1 && amount > 0 ? amount : 100 * bb;
        } else {
            humanStack = startStack;
        }
        human.slot = 0;
        human.setAmount(humanStack);
        seats[0] = human;
        cellTypes[0] = 9;
        int count = 1;
        for (int i = 1; i < 9; i++) {
            seats[i] = null;
            if (cellTypes[i] < 0) {
                continue;
            }
            // Each opponent is built from its type. The six attributes rolled by loadSettings are
            // copied only when the row's skill is nonzero; otherwise the skill is settings[11]
            // clamped to 5..100, with a random avatar.
            BitStream s = new BitStream(cellTypes[i], this, i);
            int o = i * 6;
            if (buf != null && o + 5 < buf.length && buf[o + 2] != 0) {
                s.avatar = (byte) buf[o];
                s.color = (byte) buf[o + 1];
                s.skill = (byte) buf[o + 2];
                s.style = (byte) buf[o + 3];
                s.mood = (byte) buf[o + 4];
                s.status = (byte) buf[o + 5];
            } else {
                s.skill = (byte) clamp(settings[11], 5, 100);
                s.avatar = (byte) GameBase.random(0, 8);
            }
            s.betLevel = betLevels[i];
            s.cardSet = cardSets[i];
            s.cellCode = encodeCell(betLevels[i], cardSets[i], cellTypes[i]);
            int stack;
            // Cash stacks scatter around mapData[5] big blinds. With a 20 big blind and a byte of
            // 50, a roll of 100 gives 20 * 50 * 100 / 100 = 1000 and a roll of 70 gives 700. Any
            // result below 20 big blinds (400 here) is raised to that floor.
            if (matchType == 1) {
                stack = bb * mapByte(5, 100) * GameBase.random(70, 131) / 100;
                if (stack < 20 * bb) {
                    stack = 20 * bb;
                }
            } else {
                stack = startStack;
            }
            s.setAmount(stack);
            seats[i] = s;
            count++;
        }
        // uniqueNames runs before lookUpName, so each name comes from the seat's final avatar
        // index.
        uniqueNames();
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null) {
                seats[i].lookUpName();
            }
        }
        tableSize = count;
        // count includes the human, so the chart bonus reflects the real number of players.
        buildRangeTable(count);
        // multi-table tournament: the other tables start full
        int tables = matchType == 0 && mode == 1 ? clamp(settings[8], 1, 5) : 1;
        // Only career tournaments have several tables (settings[8], clamped to 1..5). Table 0 is
        // the human's; the other tables start with the same player count and count * startStack
        // chips. tablesLeft counts the running tables, this one included.
        turnIndex = 0;
        for (int t = 0; t < 6; t++) {
            playerTotals[t] = 0;
            enemyTotals[t] = 0;
            if (t < 5) {
                unlocked[t] = t < tables;
            }
        }
        for (int t = 1; t < tables; t++) {
            playerTotals[t] = count;
            enemyTotals[t] = count * startStack;
        }
        tablesLeft = tables;
        for (int i = 0; i < 9; i++) {
            lastBets[i] = 0;
            slotMasks[i] = 0;
        }
        blindLevel = 0;
        historyLength = 0;
        GameScreen.resetHistory();
        handNumber = 0;
        // The first button goes to a random taken seat. Seat 0 was just filled, so the loop ends.
        do {
            dealerSeat = (byte) GameBase.random(0, 9);
        } while (seats[dealerSeat] == null);
        handOver = false;
        handStarted = false;
        changePending = false;
        stage = 0;
        active = true;
        GameScreen.setPrimary(human.chips);
        if (barDone && seats[1] != null) {
            GameScreen.setSecondary(seats[1].chips);
        }
    }

    /** Two generic opponents of the same type never share a name. */
    private void uniqueNames() {
        // Only generic types (5 and up) are renamed. On a clash the later seat's avatar moves on
        // to the next of eight indices, and the scan of earlier seats restarts: j = 0, then j++
        // makes it 1, so the new index is checked against all of them again.
        for (int i = 1; i < 9; i++) {
            if (seats[i] == null || seats[i].cellType < 5) {
                continue;
            }
            for (int j = 1; j < i; j++) {
                if (seats[j] != null && seats[j].cellType == seats[i].cellType
                        && seats[j].avatar == seats[i].avatar) {
                    seats[i].avatar = (byte) ((seats[i].avatar + 1) & 7);
                    j = 0;
                }
            }
        }
    }

    /** The chart of this table: short tables rank every hand higher. */
    private static void buildRangeTable(int players) {
        rangeTable = new int[13][13];
        // Every entry gets (9 - players) * 3 added and is clamped to 0..100: +9 at six seats, +21
        // heads-up. Without a chart, AK suited (x = 12, y = 11) scores 48 + 22 + 6 - 2 = 74 and a
        // pair of aces 50 + 48 = 98, before the bonus.
        int bonus = (9 - players) * 3;
        for (int x = 0; x < 13; x++) {
            for (int y = 0; y < 13; y++) {
                int v;
                if (unitData != null && x < unitData.length && unitData[x] != null && y < unitData[x].length) {
                    v = unitData[x][y];
                } else {
                    // no chart: pairs and high cards first, suited a little better
                    int hi = x > y ? x : y;
                    int lo = x > y ? y : x;
                    v = x == y ? 50 + 4 * x : hi * 4 + lo * 2 + (x > y ? 6 : 0) - (hi - lo) * 2;
                }
                rangeTable[x][y] = clamp(v + bonus, 0, 100);
            }
        }
    }

    /** After a saved game was read into the fields: the next hand is prepared by settle(). */
    public void restore() {
        // The table size counts the seats with chips, plus the human, who may have none at a cash
        // table. base and lastAmount are set to the chips, so the next hand's net result is
        // measured from the restored stacks.
        int count = 0;
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s == null) {
                continue;
            }
            s.base = s.chips;
            s.lastAmount = s.chips;
            if (s.chips > 0 || i == 0) {
                count++;
            }
        }
        // The saved level is clamped to the last pair of the schedule: with 14 entries, a saved
        // index of 9 becomes 6.
        if (moveCount == 0 && spawnPoints != null) {
            int level = spawnIndex < 0 ? 0 : spawnIndex;
            if ((level << 1) + 1 >= spawnPoints.length) {
                level = (spawnPoints.length >> 1) - 1;
            }
            spawnIndex = (byte) level;
            spawnX = spawnPoints[level << 1];
            spawnY = spawnPoints[(level << 1) + 1];
        }
        scoreValue = spawnX;
        bonusValue = spawnY;
        tableSize = count;
        tablesLeft = 1;
        // tablesLeft is rebuilt from the saved table flags: this table plus each other unlocked
        // table that still has players.
        for (int t = 0; t < 5; t++) {
            if (t != turnIndex && unlocked[t] && playerTotals[t] > 0) {
                tablesLeft++;
            }
        }
        if (seats[dealerSeat < 0 || dealerSeat > 8 ? 0 : dealerSeat] == null) {
            dealerSeat = 0;
        }
        active = true;
        // handOver true with stage 1 makes the next settle treat the restore as a finished hand,
        // so prepareHand moves the button.
        handOver = true;
        handStarted = false;
        stage = 1;
        GameScreen.setPrimary(seats[0] != null ? seats[0].chips : 0);
    }

    /** Puts the (rebought) seat back at index. */
    public void applyTo(BitStream seat, int index) {
        if (index < 0 || index > 8) {
            return;
        }
        seats[index] = seat;
        seat.slot = index;
        seat.out = false;
        seat.finished = false;
        seat.base = seat.chips;
        seat.lastAmount = seat.chips;
        if (index == 0) {
            GameScreen.setPrimary(seat.chips);
        }
    }

    /** Finishes a reseat or rebuy: the prepared hand is laid out again with the seat in it. */
    public void commit() {
        // prepareHand runs with handOver false so the button stays where it is; handOver is then
        // put back for the next settle.
        boolean moved = handOver;
        handOver = false;
        prepareHand();
        handOver = moved;
        stage = 1;
    }

    /** Character type of each seat, -1 = empty (9 = the human). */
    public byte[] collectTypes() {
        byte[] types = new byte[9];
        for (int i = 0; i < 9; i++) {
            types[i] = seats[i] == null ? -1 : seats[i].cellType;
        }
        loadedTypes = types;
        return types;
    }

    /** Room of the event: the /14 entry of its decorations. */
    public byte stageId() {
        return (byte) clamp(mapByte(0, 0), 0, 7);
    }

    /** Frame of HUD panel 2 for this event. */
    public int getWaypoint() {
        return clamp(mapByte(1, 0), 0, 4);
    }

    /** Colour of the message band (index into GameScreen's codeTable). */
    public int getColorIndex() {
        return clamp(mapByte(2, 0), 0, 7);
    }

    // ---- the hand -------------------------------------------------------------------------

    public byte getStage() {
        return stage;
    }

    /**
     * Moves the game on: with no hand yet it lays one out; at the deal it shuffles, posts the
     * blinds and gives out the hole cards (their animation follows in moveBar); at the showdown
     * it turns the remaining hands face up.
     */
    public boolean tryAdvance() {
        // Stage 0 falls through to stage 1 in the same call, so one call both lays out and deals
        // the first hand. A false result means fewer than two seats can play.
        if (stage == 0) {
            prepareHand();
            stage = 1;
        }
        if (stage == 1) {
            if (!handStarted) {
                return startHand();
            }
            return true;
        }
        if (stage == 6) {
            revealHands();
        }
        return true;
    }

    /** Ends the deal at once. */
    public void shuffle() {
        if (stage == 0) {
            tryAdvance();
        }
        if (stage != 1) {
            return;
        }
        if (!handStarted && !startHand()) {
            return;
        }
        finishDeal();
    }

    /** Steps the deal of the hole cards; the stage turns to 2 once every card is out. */
    public void moveBar(int dt) {
        if (stage != 1) {
            return;
        }
        // startHand also runs from here, so the first moveBar of a prepared hand deals it. The
        // stage turns to 2 once dealTimer reaches dealTotal, which is 90 ms per card.
        if (!handStarted && !startHand()) {
            return;
        }
        dealTimer += dt;
        if (dealTimer >= dealTotal) {
            finishDeal();
        }
    }

    /** Lays out the next hand: the button, the blind seats and the blind amounts. */
    private void prepareHand() {
        // Clears every seat's hand and the board and counts the live seats. With fewer than two
        // live seats it returns before moving the button, so the blind seats keep their old
        // values.
        int live = 0;
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null) {
                s.clearHand();
                if (s.chips > 0 && !s.out) {
                    live++;
                }
            }
            slotMasks[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            board[i] = null;
        }
        boardCount = 0;
        results = null;
        resultCount = 0;
        resultIndex = 0;
        raiseRequested = false;
        bluffed = false;
        bonusWon = false;
        busy = false;
        handStarted = false;
        if (live < 2) {
            return;
        }
        // The button moves on after a finished hand, or when its seat is empty or has no chips.
        // Otherwise, as after a reseat, it stays where it is.
        if (handOver || seats[dealerSeat] == null || seats[dealerSeat].chips <= 0) {
            dealerSeat = (byte) nextLive(dealerSeat);
        }
        // Heads-up, the button posts the small blind and the other seat the big blind. With more
        // players, the two live seats after the button post them: button 3 with seats 4 and 7 live
        // puts the blinds on 4 and 7.
        if (live == 2) {
            smallBlind = dealerSeat;
            bigBlind = nextLive(dealerSeat);
        } else {
            smallBlind = nextLive(dealerSeat);
            bigBlind = nextLive(smallBlind);
        }
        scoreValue = spawnX;
        bonusValue = spawnY;
    }

    /** The next seat after seat that has chips and is still in the event. */
    private int nextLive(int seat) {
        // k runs from 1 to 9, so the seat itself is checked last and is returned when it is the
        // only live one. With no live seat at all, seat is returned (0 when it is out of range).
        for (int k = 1; k <= 9; k++) {
            int i = (seat + k) % 9;
            BitStream s = seats[i];
            if (s != null && s.chips > 0 && !s.out) {
                return i;
            }
        }
        return seat < 0 || seat > 8 ? 0 : seat;
    }

    private boolean startHand() {
        int live = 0;
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null && s.chips > 0 && !s.out) {
                live++;
            }
        }
        if (live < 2) {
            return false;
        }
        // The hand is laid out again when the saved blind seats no longer fit: a seat left, both
        // blinds fell on one seat, or the big blind has no chips.
        if (seats[smallBlind] == null || seats[bigBlind] == null || smallBlind == bigBlind
                || seats[bigBlind].chips <= 0) {
            handOver = false;
            prepareHand();
        }
        // shuffle
        if (groundLayer == null) {
            groundLayer = new Cell[52];
        }
        // A fresh deck is built each hand: card c gets rank c >> 2 and suit c & 3, so c = 50 is
        // rank 12, suit 2. Then, from the last card back, each card c swaps with the one at
        // GameBase.random(0, c + 1).
        for (int c = 0; c < 52; c++) {
            groundLayer[c] = new Cell((byte) (c >> 2), (byte) (c & 3));
        }
        for (int c = 51; c > 0; c--) {
            int k = GameBase.random(0, c + 1);
            Cell t = groundLayer[c];
            groundLayer[c] = groundLayer[k];
            groundLayer[k] = t;
        }
        deckPos = 0;
        int holes = GameScreen.difficulty2 == 1 ? 4 : 2;
        int cards = 0;
        // Cards go out one per round to each live seat, starting after the button. Round 0 also
        // prepares each seat's slots for holes cards. Each card's face-up flag (filled, which
        // drawCell reads) is set from the seat's isDone().
        for (int round = 0; round < holes; round++) {
            for (int k = 1; k <= 9; k++) {
                int i = (dealerSeat + k) % 9;
                BitStream s = seats[i];
                if (s == null || s.chips <= 0 || s.out) {
                    continue;
                }
                if (round == 0) {
                    s.startHand(holes);
                }
                Cell c = groundLayer[deckPos++];
                c.flags = Cell.HOLE;
                c.filled = s.isDone();
                s.slots[round] = c;
                cards++;
            }
        }
        potCollected = 0;
        betLimit = 0;
        // The minimum raise increment starts at one big blind.
        lastRaise = spawnY;
        primaryCount = 0;
        secondaryCount = 0;
        betPlaced = false;
        for (int i = 0; i < 9; i++) {
            objectLayer[i] = 0;
        }
        // post takes at most the seat's chips, so a short blind goes all-in for less. betLimit is
        // still the full big blind, or the small blind's bet if that is larger, so the others must
        // call the full amount.
        post(smallBlind, spawnX, 651);
        post(bigBlind, spawnY, 652);
        betLimit = spawnY;
        if (seats[smallBlind].bet > betLimit) {
            betLimit = seats[smallBlind].bet;
        }
        // turn is set to the big blind because nextAction scans from the next seat, which gives
        // the first pre-flop action to the seat after the big blind.
        turn = bigBlind;
        if (seats[0] != null) {
            // The human's counter shows chips plus the posted blind, and the bet display is
            // cleared and then set to the amount posted; seat 1 gets the same in the heads-up
            // presentation.
            GameScreen.setPrimary(seats[0].chips + seats[0].bet);
            GameScreen.setBitRange(0, 0);
            if (seats[0].inHand) {
                GameScreen.setBitRange(0, seats[0].bet);
            }
        }
        if (barDone && seats[1] != null) {
            GameScreen.setSecondary(seats[1].chips + seats[1].bet);
            GameScreen.setBitRange(8, 0);
            GameScreen.setBitRange(8, seats[1].bet);
        }
        handNumber = handNumber < 127 ? handNumber + 1 : 127;
        dealTimer = 0;
        // The deal lasts 90 ms per card, so six players with two cards each take 1080 ms. busy is
        // set only outside the heads-up presentation.
        dealTotal = cards * 90;
        busy = !barDone;
        handStarted = true;
        stage = 1;
        return true;
    }

    private void post(int seat, int amount, int label) {
        BitStream s = seats[seat];
        int put = amount < s.chips ? amount : s.chips;
        s.chips -= put;
        s.bet += put;
        s.total += put;
        s.code = label;
    }

    private void finishDeal() {
        busy = false;
        dealTimer = dealTotal;
        stage = 2;
    }

    /** Seats still in the hand (not folded). */
    public int countAlive() {
        int n = 0;
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null && s.inHand && !s.folded) {
                n++;
            }
        }
        return n;
    }

    /** Seats that can still bet: in the hand, not folded, chips behind. */
    public int getActiveCount() {
        int n = 0;
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null && s.inHand && !s.folded && s.chips > 0) {
                n++;
            }
        }
        return n;
    }

    /** The seat must still act in this betting round. */
    boolean mustAct(BitStream s) {
        // A seat that still owes chips always acts. Example: every other seat is all-in, and this
        // seat has matched betLimit without acting. getActiveCount() is then 1, so this seat does
        // not act and the round can close.
        if (s == null || !s.inHand || s.folded || s.chips <= 0) {
            return false;
        }
        if (s.bet < betLimit) {
            return true;
        }
        if (s.acted) {
            return false;
        }
        // a seat with nothing to call acts only while another seat can still answer its bet
        return getActiveCount() > 1;
    }

    /** Moves the turn to the next seat that must act. */
    public void nextAction() {
        // The first pass takes the next seat clockwise from turn that must act. The fallback below
        // looks for an all-in seat (chips 0) on the first lap; on the second lap (k > 9) any seat
        // still in the hand qualifies. If nothing is found, turn stays. The chosen seat's decision
        // is cleared to code 6 with count 0.
        int pick = -1;
        for (int k = 1; k <= 9; k++) {
            int i = (turn + k) % 9;
            if (mustAct(seats[i])) {
                pick = i;
                break;
            }
        }
        if (pick < 0) {
            // nobody has to act: an all-in seat takes the turn (it passes without a prompt)
            for (int k = 1; k <= 18 && pick < 0; k++) {
                int i = (turn + k) % 9;
                BitStream s = seats[i];
                if (s != null && s.inHand && !s.folded && (s.chips == 0 || k > 9)) {
                    pick = i;
                }
            }
        }
        if (pick >= 0) {
            turn = pick;
        }
        BitStream s = seats[turn];
        if (s != null) {
            s.mode = 6;
            s.count = 0;
        }
    }

    public int currentSlot() {
        return turn;
    }

    /** The seat whose turn it is. */
    public BitStream currentAction() {
        // An empty seat at turn moves turn to the first taken seat, so the result is null only
        // when the table is empty.
        BitStream s = seats[turn];
        if (s == null) {
            for (int i = 0; i < 9; i++) {
                if (seats[i] != null) {
                    turn = i;
                    return seats[i];
                }
            }
        }
        return s;
    }

    /** The betting round still needs an action. */
    public boolean canContinue() {
        // When one seat is left, the round ends at once, whatever the others still owe.
        if (countAlive() <= 1) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            if (mustAct(seats[i])) {
                return true;
            }
        }
        return false;
    }

    // ---- betting queries ------------------------------------------------------------------

    public int getBetLimit() {
        return betLimit;
    }

    /** Smallest raise increment. */
    public int getExtra() {
        // The minimum raise increment is the last full raise, never less than the big blind: after
        // a raise from 20 to 80 it is 60.
        return lastRaise > spawnY ? lastRaise : spawnY;
    }

    /** Largest raise increment for the seat to act (no-limit: its stack; pot-limit: the pot). */
    public int getAllowance() {
        BitStream s = currentAction();
        if (s == null) {
            return 0;
        }
        // Under pot limit the raise may be as large as the pot after calling: with 100 in the
        // middle and 20 to call, the increment can be 120 on top of the call. In no-limit the
        // increment is capped by the chips left after calling.
        int toCall = toCall(s);
        if (GameScreen.difficulty2 == 1) {
            return potTotal() + toCall;
        }
        int inc = s.chips - toCall;
        return inc > 0 ? inc : 0;
    }

    /** Pot-limit cap on what the seat may put in now. */
    public int maxRaise(BitStream seat) {
        if (seat == null) {
            return 0;
        }
        if (GameScreen.difficulty2 != 1) {
            return seat.chips;
        }
        // Under pot limit this is the total the seat may put in now: the call, plus the pot with
        // that call added. With a pot of 100 and 20 to call, that is 20 + 100 + 20 = 140.
        int toCall = toCall(seat);
        return toCall + potTotal() + toCall;
    }

    /** A pot-size bet or raise for the seat to act (the pot itself when nothing is to call). */
    public int getPot() {
        BitStream s = currentAction();
        int toCall = s == null ? 0 : toCall(s);
        return toCall + potTotal() + toCall;
    }

    /** Big blind. */
    public int getPrimary() {
        return spawnY;
    }

    /** Smallest raise step: the small blind. */
    public int minRaise() {
        // The result is never less than 1, so a zero small blind still gives a usable raise step.
        return spawnX > 0 ? spawnX : 1;
    }

    int toCall(BitStream s) {
        int c = betLimit - s.bet;
        return c > 0 ? c : 0;
    }

    /** Every chip in the middle: collected pots and the bets of this round. */
    int potTotal() {
        int p = potCollected;
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null) {
                p += seats[i].bet;
            }
        }
        return p;
    }

    /** Options of seat s: [0] bet/raise/none, [1] call/check/none, [2] fold/none. */
    void options(BitStream s, byte[] out) {
        out[0] = 6;
        out[1] = 6;
        out[2] = 6;
        if (s == null || !s.inHand || s.folded || s.chips <= 0) {
            return;
        }
        // Example with 30 to call and 500 behind: raise is offered if another seat can still bet
        // and this seat has not already acted while facing a bet; call and fold are always
        // offered. out[0] is 0 (bet) when nothing has been bet yet, and 1 (raise) otherwise.
        int toCall = toCall(s);
        int others = 0;
        for (int i = 0; i < 9; i++) {
            BitStream o = seats[i];
            if (o != null && o != s && o.inHand && !o.folded && o.chips > 0) {
                others++;
            }
        }
        // A raise needs someone to answer it and a round reopened by a full raise; when the call
        // takes every chip the raise option stays, since GameScreen turns it into the all-in.
        if (toCall >= s.chips || (others > 0 && !(s.acted && toCall > 0))) {
            out[0] = (byte) (betLimit == 0 ? 0 : 1);
        }
        // A call that takes every chip stays a call: GameScreen caps its count at the chips
        // left, and a count of every chip is then recorded as the all-in.
        if (toCall == 0) {
            out[1] = 3;
        } else {
            out[1] = 2;
        }
        out[2] = 4;
    }

    // ---- applying a decision --------------------------------------------------------------

    /** Applies the decision of the seat to act (its code and count). */
    public void resetCards() {
        BitStream s = seats[turn];
        if (s == null || !s.inHand || s.folded) {
            return;
        }
        // The seat's mode and count, as left by its decision, become a legal action here. code
        // becomes what actually happened: a check facing a bet turns into a call or an all-in, and
        // a call of every chip turns into an all-in. count becomes the chips put in now.
        int code = s.mode;
        int toCall = toCall(s);
        int put = 0;
        switch (code) {
            case 4:
                // Folding turns the hole cards face down unless the seat's isDone() is set; the
                // fold bit is also set in slotMasks.
                s.folded = true;
                slotMasks[turn] |= FOLDED_MASK;
                for (int i = 0; i < s.slots.length; i++) {
                    if (s.slots[i] != null && !s.isDone()) {
                        s.slots[i].filled = false;
                    }
                }
                break;
            case 3:
                if (toCall > 0) {
                    code = toCall < s.chips ? 2 : 5;
                    put = toCall < s.chips ? toCall : s.chips;
                }
                break;
            case 2:
                put = toCall < s.chips ? toCall : s.chips;
                if (put == 0) {
                    code = 3;
                } else if (put == s.chips) {
                    code = 5;
                }
                break;
            case 0:
            case 1: {
                // The amount is clamped between the call plus the minimum increment and the cap,
                // which is the stack or, under pot limit, maxRaise. Example: 20 to call, a minimum
                // increment of 20 and a count of 30 put in 40. A count of 900 with 500 behind puts
                // in 500, and the code becomes all-in.
                int min = toCall + getExtra();
                int max = GameScreen.difficulty2 == 1 ? maxRaise(s) : s.chips;
                put = s.count;
                if (put < min) {
                    put = min;
                }
                if (put > max) {
                    put = max;
                }
                if (put >= s.chips) {
                    put = s.chips;
                    code = 5;
                }
                // An amount that only covers the call is recorded as a call or a check, or as an
                // all-in when it is the whole stack.
                if (put <= toCall) {
                    code = put >= s.chips ? 5 : (toCall == 0 ? 3 : 2);
                }
                break;
            }
            case 5:
                put = s.chips;
                if (GameScreen.difficulty2 == 1 && put > maxRaise(s) && maxRaise(s) > toCall) {
                    // pot limit: the most the seat may put in
                    put = maxRaise(s);
                    code = toCall == 0 || betLimit == 0 ? 0 : 1;
                }
                break;
            default:
                code = 6;
                break;
        }
        s.mode = (byte) code;
        s.count = put;
        if (put > 0) {
            s.chips -= put;
            s.bet += put;
            s.total += put;
            if (turn == 0) {
                GameScreen.setBitRange(0, put);
            } else if (barDone && turn == 1) {
                GameScreen.setBitRange(8, put);
            }
        }
        // Only a full raise, at least getExtra or any opening bet, reopens the round: the other
        // seats' acted flags are cleared and the minimum increment grows. Example: with betLimit
        // 40 and getExtra 20, a short all-in to 50 raises by only 10. betLimit becomes 50, but
        // seats that already acted are only offered a call, because options blocks the raise for
        // them.
        if (s.bet > betLimit) {
            int raise = s.bet - betLimit;
            if (raise >= getExtra() || betLimit == 0) {
                lastRaise = raise > spawnY ? raise : spawnY;
                for (int i = 0; i < 9; i++) {
                    if (seats[i] != null && seats[i] != s) {
                        seats[i].acted = false;
                    }
                }
            }
            betLimit = s.bet;
            betPlaced = true;
            // lastBets counts the seat's bets and raises over the whole event; primaryCount and
            // secondaryCount count only the pre-flop raises.
            lastBets[turn]++;
            if (stage == 2) {
                primaryCount++;
                if (turn == 0) {
                    secondaryCount++;
                }
            }
        }
        // acted marks the seat's decision done for this round. code 26 + code stores the action
        // taken in the seat's label field, the same field post sets for the blinds.
        s.acted = true;
        if (code < 6) {
            s.code = 26 + code;
        }
    }

    /** Starts the chips (kind 2) or the folded cards (kind 4) of seat moving. */
    public void placeCard(int animBase, int kind, int seat) {
        if (seat < 0 || seat > 8 || seats[seat] == null) {
            return;
        }
        BitStream s = seats[seat];
        if (s.card == null) {
            s.card = new BitWeights();
        }
        // chips (kind 2) and folded cards (kind 4) move the same way; the fold is marked in slotMasks
        s.card.start(animBase);
    }

    /** Runs the chip moves (bets to the pot, pots to the winners). */
    public void tick(int dt) {
        if (animTimer > 0) {
            animTimer -= dt;
        }
        updateMasks();
    }

    /** Puts every chip move at its end at once. */
    public void holdAll() {
        animTimer = 0;
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null && seats[i].card != null) {
                seats[i].card.stop();
            }
        }
        updateMasks();
    }

    /**
     * Each seat's BitWeights.value() % 9, which is 0..8, goes into the low four bits of its
     * slotMasks entry; the fold bit and all higher bits are kept.
     */
    private void updateMasks() {
        for (int i = 0; i < 9; i++) {
            int v = seats[i] != null && seats[i].card != null ? seats[i].card.value() % 9 : 0;
            slotMasks[i] = (slotMasks[i] & ~15) | v;
        }
    }

    /** True once every chip move has finished. */
    public boolean isAnimating() {
        // A countdown above zero, or any seat whose move step is not 0, means chips are still
        // moving.
        if (animTimer > 0) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null && seats[i].card != null && seats[i].card.value() % 9 != 0) {
                return false;
            }
        }
        return true;
    }

    // ---- rounds and streets ---------------------------------------------------------------

    /** Ends the betting round: an uncalled bet goes back, the rest goes to the pot. */
    public void reset() {
        // The uncalled part of the highest bet goes back first, so only matched chips reach the
        // pot. The bets then move into potCollected, objectLayer[0] shows the total, and a 500 ms
        // pause is set for the moving chips, except in the heads-up presentation.
        returnUncalled();
        int moved = 0;
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null) {
                moved += s.bet;
                potCollected += s.bet;
                s.bet = 0;
                s.acted = false;
            }
        }
        objectLayer[0] = potCollected;
        betLimit = 0;
        betPlaced = false;
        if (seats[0] != null) {
            GameScreen.setBitRange(0, 0);
        }
        if (barDone) {
            GameScreen.setBitRange(8, 0);
        }
        if (moved > 0 && !barDone) {
            animTimer = 500;
        }
    }

    private void returnUncalled() {
        // Finds the highest and the second-highest bet. Bets of 300, 100 and 50 give 200 back to
        // the first seat, leaving it 100 in. With two equal top bets the second value equals the
        // first, so nothing goes back.
        int top = -1;
        int max = 0;
        int second = 0;
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s == null) {
                continue;
            }
            if (s.bet > max) {
                second = max;
                max = s.bet;
                top = i;
            } else if (s.bet > second) {
                second = s.bet;
            }
        }
        if (top >= 0 && max > second) {
            BitStream s = seats[top];
            int back = max - second;
            s.bet -= back;
            s.total -= back;
            s.chips += back;
            if (top == 0) {
                GameScreen.addToPrimary(back);
            } else if (barDone && top == 1) {
                GameScreen.addToSecondary(back);
            }
        }
    }

    /** Sets up the next betting round; the first to act is left of the button. */
    public void prepare() {
        betLimit = 0;
        lastRaise = spawnY;
        betPlaced = false;
        bluffed = false;
        // Starting at the button, the first seat after it that must act opens the round. Heads-up
        // that seat is the big blind, because the button posted the small blind.
        turn = dealerSeat;
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null) {
                seats[i].acted = false;
                seats[i].bet = 0;
            }
        }
    }

    /** Deals the next street and moves the stage on (the river round leads to the showdown). */
    public void deal() {
        // If the deal has not finished, it is completed first. From pre-flop to the river, the
        // current round is closed (reset) and the next one opened (prepare) before dealing. The
        // flop gets three cards and the turn and river one each; after the river the stage moves
        // to the showdown and the hands are turned up.
        if (stage < 2) {
            shuffle();
        }
        if (stage >= 2 && stage <= 5) {
            // the betting round may still be open (fast play deals straight away)
            reset();
            prepare();
        }
        if (stage == 2) {
            dealBoard(3);
            stage = 3;
        } else if (stage == 3) {
            dealBoard(1);
            stage = 4;
        } else if (stage == 4) {
            dealBoard(1);
            stage = 5;
        } else if (stage == 5) {
            stage = 6;
            revealHands();
        }
        // Every seat still in the hand gets its label reset for the new street; folded and empty
        // seats keep theirs.
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null) {
                seats[i].code = seats[i].inHand && !seats[i].folded ? 650 : seats[i].code;
            }
        }
    }

    private void dealBoard(int n) {
        // Stops at five board cards. Cards from dealBoard are face up and not lifted (locked is
        // false).
        for (int k = 0; k < n && boardCount < 5; k++) {
            Cell c = groundLayer[deckPos++];
            c.flags = Cell.BOARD;
            c.filled = true;
            c.locked = false;
            board[boardCount++] = c;
        }
    }

    private void revealHands() {
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null && s.inHand && !s.folded) {
                for (int k = 0; k < s.slots.length; k++) {
                    if (s.slots[k] != null) {
                        s.slots[k].filled = true;
                    }
                }
            }
        }
    }

    /** False when the new street gets no betting (fewer than two seats can bet). */
    public boolean isDealt() {
        return getActiveCount() >= 2;
    }

    /** No more betting can happen in this hand. */
    public boolean isOver() {
        // True when at least two seats remain but at most one can still bet, for example one seat
        // all-in against one with chips.
        return countAlive() > 1 && getActiveCount() <= 1;
    }

    /** "Show the rest of the board": turns up count board cards from first on. */
    public void setStage(int first, int count) {
        if (groundLayer == null) {
            return;
        }
        // Only empty board positions are filled, each from the deck. Locked cards are drawn 5 px
        // higher by drawCell, and finish leaves them out of the human's records.
        for (int i = first; i < first + count && i < 5; i++) {
            if (i >= 0 && board[i] == null && deckPos < 52) {
                Cell c = groundLayer[deckPos++];
                c.flags = Cell.BOARD;
                c.filled = true;
                c.locked = true;
                board[i] = c;
            }
        }
    }

    // ---- showdown and results -------------------------------------------------------------

    /** Collects the bets, finds the winners of the main pot and of each side pot. */
    public void closeRound() {
        // reset collects the last bets first, so potCollected holds the whole pot. With one seat
        // left, the pot goes to it as a single result with category 0 and no showdown. Otherwise
        // the board is completed to five cards and showdown splits the pot. Each share is first
        // recorded in unpaid; payResult then moves it to chips, starting here with result 0.
        reset();
        animTimer = 0;
        int alive = countAlive();
        results = new int[9][];
        resultCount = 0;
        resultIndex = 0;
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null) {
                seats[i].won = 0;
                seats[i].unpaid = 0;
            }
        }
        if (alive <= 1) {
            int winner = -1;
            for (int i = 0; i < 9; i++) {
                BitStream s = seats[i];
                if (s != null && s.inHand && !s.folded) {
                    winner = i;
                }
            }
            if (winner >= 0 && potCollected > 0) {
                results[resultCount++] = new int[] {potCollected, 1 << winner, 0, 0};
                seats[winner].unpaid += potCollected;
                objectLayer[0] = potCollected;
            }
        } else {
            while (boardCount < 5) {
                dealBoard(1);
            }
            stage = 6;
            revealHands();
            showdown();
        }
        // potCollected is cleared because the results now hold every chip.
        potCollected = 0;
        if (resultCount > 0) {
            payResult(0);
        }
    }

    private void showdown() {
        // Each live seat is scored with bestHand. Folded seats keep a score of 0 and are never
        // eligible for a pot.
        int[] score = new int[9];
        int[] b = new int[5];
        int nb = 0;
        for (int i = 0; i < 5; i++) {
            if (board[i] != null) {
                b[nb++] = board[i].code();
            }
        }
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null && s.inHand && !s.folded) {
                score[i] = bestHand(s.holeCodes(), b, nb, s.bestFive);
                s.score = score[i];
            }
        }
        // contribution levels
        int[] levels = new int[9];
        int nl = 0;
        // Insertion into levels keeps it sorted and free of duplicates: live totals of 300, 100
        // and 300 give levels 100 and 300.
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null && s.inHand && !s.folded && s.total > 0) {
                int v = s.total;
                int k = 0;
                while (k < nl && levels[k] < v) {
                    k++;
                }
                if (k < nl && levels[k] == v) {
                    continue;
                }
                for (int m = nl; m > k; m--) {
                    levels[m] = levels[m - 1];
                }
                levels[k] = v;
                nl++;
            }
        }
        int prev = 0;
        int pots = 0;
        int lastMask = -1;
        // Each level makes a pot from what every seat put in between the previous level and this
        // one. A folded seat's chips count, but only live seats that reached the level can win.
        // Example: A is all-in for 100, B and C are in for 300, and D folded after 50. The main
        // pot is 100 + 100 + 100 + 50 = 350 for A, B and C; the side pot is 200 + 200 = 400 for B
        // and C.
        for (int l = 0; l < nl; l++) {
            int level = levels[l];
            int amount = 0;
            int eligible = 0;
            for (int i = 0; i < 9; i++) {
                BitStream s = seats[i];
                if (s == null) {
                    continue;
                }
                int in = s.total < level ? s.total : level;
                int before = s.total < prev ? s.total : prev;
                amount += in - before;
                if (s.inHand && !s.folded && s.total >= level) {
                    eligible |= 1 << i;
                }
            }
            prev = level;
            if (amount <= 0) {
                continue;
            }
            // A level with the same eligible seats as the previous one adds its chips to that pot
            // instead of opening a new one.
            if (eligible == lastMask && resultCount > 0) {
                results[resultCount - 1][0] += amount;
                objectLayer[pots - 1] += amount;
                continue;
            }
            // The highest score wins, and equal scores share the pot, setting several bits in
            // winners. The category stored is best >> 20.
            int best = 0;
            int winners = 0;
            for (int i = 0; i < 9; i++) {
                if ((eligible & (1 << i)) != 0) {
                    if (score[i] > best) {
                        best = score[i];
                        winners = 1 << i;
                    } else if (score[i] == best) {
                        winners |= 1 << i;
                    }
                }
            }
            results[resultCount++] = new int[] {amount, winners, best >> 20, best};
            objectLayer[pots++] = amount;
            lastMask = eligible;
        }
        // the chips of a pot that ends with a single folded contributor stay with the last level
        int counted = 0;
        for (int r = 0; r < resultCount; r++) {
            counted += results[r][0];
        }
        if (potCollected > counted && resultCount > 0) {
            results[resultCount - 1][0] += potCollected - counted;
        }
        // Each winner's share is recorded in unpaid. 101 chips between two winners give 50 each,
        // and the odd chip goes to the first of them clockwise from the button, who gets 51.
        // payResult pays the same split.
        for (int r = 0; r < resultCount; r++) {
            int[] res = results[r];
            int n = 0;
            for (int i = 0; i < 9; i++) {
                if ((res[1] & (1 << i)) != 0) {
                    n++;
                }
            }
            int share = n > 0 ? res[0] / n : 0;
            int odd = n > 0 ? res[0] - share * n : 0;
            // odd chips go to the first winner left of the button
            for (int k = 1; k <= 9; k++) {
                int i = (dealerSeat + k) % 9;
                if ((res[1] & (1 << i)) != 0) {
                    seats[i].unpaid += share + odd;
                    odd = 0;
                }
            }
        }
    }

    /** Pays result r and sets the message values and the highlighted cards for it. */
    private void payResult(int r) {
        // The split from showdown is recomputed, and the winners are paid clockwise from the
        // button, each amount moving from unpaid into chips and won. All highlights are cleared
        // first, so only this pot's winning cards get marked, and none for an uncontested pot
        // (category 0).
        int[] res = results[r];
        int n = 0;
        for (int i = 0; i < 9; i++) {
            if ((res[1] & (1 << i)) != 0) {
                n++;
            }
        }
        int share = n > 0 ? res[0] / n : 0;
        int odd = n > 0 ? res[0] - share * n : 0;
        StringBuffer names = new StringBuffer();
        messageHuman = false;
        for (int i = 0; i < 5; i++) {
            if (board[i] != null) {
                board[i].highlighted = false;
            }
        }
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null) {
                for (int k = 0; k < s.slots.length; k++) {
                    if (s.slots[k] != null) {
                        s.slots[k].highlighted = false;
                    }
                }
            }
        }
        for (int k = 1; k <= 9; k++) {
            int i = (dealerSeat + k) % 9;
            if ((res[1] & (1 << i)) == 0) {
                continue;
            }
            BitStream s = seats[i];
            int pay = share + odd;
            odd = 0;
            s.chips += pay;
            s.unpaid -= pay;
            s.won += pay;
            if (i == 0) {
                messageHuman = true;
                bonusWon = true;
                GameScreen.addToPrimary(pay);
            } else if (barDone && i == 1) {
                GameScreen.addToSecondary(pay);
            }
            if (names.length() > 0) {
                names.append(" & ");
            }
            names.append(s.getName());
            if (res[2] > 0) {
                highlight(s);
            }
        }
        messageAmount = res[0];
        messageName = names.toString();
        // The hint string id falls as the category rises: 204 + 10 - category, so category 10
        // gives 204 and category 1 gives 213. The message id depends on whether the pot was
        // uncontested, had one winner, or was split.
        messageHint = res[2] > 0 ? GameBase.getString(204 + 10 - res[2]) : "";
        int id = res[2] == 0 ? 670 : (n > 1 ? 672 : 671);
        GameScreen.showMessage(GameScreen.formatMessage(id), false);
        if (!barDone) {
            // A 400 ms pause per pot, outside the heads-up presentation.
            animTimer = 400;
        }
    }

    private void highlight(BitStream s) {
        // Marks every board card and hole card whose code is one of the five in bestFive.
        for (int k = 0; k < 5; k++) {
            int code = s.bestFive[k];
            for (int i = 0; i < 5; i++) {
                if (board[i] != null && board[i].code() == code) {
                    board[i].highlighted = true;
                }
            }
            for (int i = 0; i < s.slots.length; i++) {
                if (s.slots[i] != null && s.slots[i].code() == code) {
                    s.slots[i].highlighted = true;
                }
            }
        }
    }

    /** Moves on to the next result. */
    public void advanceRound() {
        if (results == null) {
            return;
        }
        // Results are paid in order. Once resultIndex reaches resultCount nothing more is paid,
        // and currentCard returns null.
        resultIndex++;
        if (resultIndex < resultCount) {
            payResult(resultIndex);
        }
    }

    /** The result being shown, null once every result was shown. */
    public Object currentCard() {
        if (results == null || resultIndex >= resultCount) {
            return null;
        }
        return results[resultIndex];
    }

    /** Closes the hand: the records and the history of the human's hand. */
    public void finish() {
        // Results not yet shown are paid now, so the chips are complete before the records are
        // written.
        if (results != null) {
            while (resultIndex < resultCount) {
                payResult(resultIndex++);
            }
        }
        for (int i = 0; i < 5; i++) {
            if (board[i] != null) {
                board[i].highlighted = false;
            }
        }
        BitStream h = seats[0];
        if (h != null && h.inHand && handStarted) {
            int net = h.chips - h.lastAmount;
            int category = 0;
            int[] ranks = {-1, -1, -1, -1, -1};
            int[] suits = {-1, -1, -1, -1, -1};
            // The records use the board as dealt and leave out cards turned up by setStage
            // (locked). With fewer than three such cards, the category stays 0 and the rank and
            // suit arrays stay -1. The showdown record is kept only when the human reached stage 6
            // without folding.
            int nb = 0;
            int[] b = new int[5];
            for (int i = 0; i < 5; i++) {
                if (board[i] != null && !board[i].locked) {
                    b[nb++] = board[i].code();
                }
            }
            if (nb >= 3) {
                int score = bestHand(h.holeCodes(), b, nb, h.bestFive);
                category = score >> 20;
                for (int k = 0; k < 5; k++) {
                    ranks[k] = h.bestFive[k] >> 2;
                    suits[k] = h.bestFive[k] & 3;
                }
                if (!h.folded && stage == 6) {
                    GameScreen.updateRecordC(category, ranks, suits);
                }
            }
            if (net > 0) {
                GameScreen.updateRecordA(net, category, ranks, suits);
            } else if (net < 0) {
                GameScreen.updateRecordB(net, category, ranks, suits);
            }
            // A history entry packs the category above bit 24 and net clipped to a signed 24-bit
            // value: category 2 with a net of -150 gives 0x02FFFF6A.
            int clipped = net > 0x7FFFFF ? 0x7FFFFF : (net < -0x800000 ? -0x800000 : net);
            GameScreen.pushHistory(category << 24 | (clipped & 0xFFFFFF));
            if (historyLength < 60) {
                historyLength++;
            }
        }
        // Every seat dealt in gets afterHand. handOver makes the next prepareHand move the button.
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null && s.inHand) {
                s.afterHand();
            }
        }
        handOver = true;
        handStarted = false;
    }

    /**
     * Eliminations: a seat left without chips is out and gets its finishing place (the human's
     * goes to GameScreen.selectedIndex). With pending false the hand is over for good, and the
     * only seat left in the whole event is marked as its winner.
     */
    public void endHand(boolean pending) {
        // remaining counts every player still in the event: the seats here that are not out and,
        // in a tournament, the players at the other running tables. The seats busted this hand are
        // included, so their places come right after the survivors'.
        int remaining = 0;
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null && !s.out) {
                remaining++;
            }
        }
        if (matchType == 0) {
            for (int t = 0; t < 5; t++) {
                if (t != turnIndex && unlocked[t]) {
                    remaining += playerTotals[t];
                }
            }
        }
        // busted seats: the one that started the hand with fewer chips finishes lower
        int busted = 0;
        int[] bust = new int[9];
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            if (s != null && !s.out && s.currentChips() <= 0) {
                bust[busted++] = i;
            }
        }
        // Busted seats are sorted by lastAmount, largest first, so the seat with more chips takes
        // the better place. Example: with 6 remaining and two busts holding 300 and 100, the
        // places are 5 and 6.
        for (int a = 0; a < busted; a++) {
            for (int c = a + 1; c < busted; c++) {
                if (seats[bust[c]].lastAmount > seats[bust[a]].lastAmount) {
                    int t = bust[a];
                    bust[a] = bust[c];
                    bust[c] = t;
                }
            }
        }
        for (int a = 0; a < busted; a++) {
            BitStream s = seats[bust[a]];
            int place = remaining - busted + 1 + a;
            if (bust[a] == 0 && matchType == 1) {
                // a cash game: the human may buy chips again
                continue;
            }
            s.out = true;
            s.place = place;
            if (bust[a] == 0) {
                GameScreen.selectedIndex = place;
                messageHuman = true;
            } else {
                messageHuman = false;
            }
            messageName = s.getName();
            // With pending true a message is shown for each bust, and the check for a winner below
            // is skipped.
            if (pending) {
                GameScreen.showMessage(GameScreen.formatMessage(673), true);
            }
        }
        if (pending) {
            return;
        }
        // One seat left here with no other table running ends the event: that seat finishes first
        // and active turns false. The human's elimination ends the event too.
        int left = 0;
        int last = -1;
        for (int i = 0; i < 9; i++) {
            BitStream s = seats[i];
            // at a cash table the human without chips may still buy in again
            if (s != null && !s.out && (s.chips > 0 || (i == 0 && matchType == 1))) {
                left++;
                last = i;
            }
        }
        boolean others = false;
        for (int t = 0; t < 5; t++) {
            if (matchType == 0 && t != turnIndex && unlocked[t] && playerTotals[t] > 0) {
                others = true;
            }
        }
        if (left == 1 && !others) {
            seats[last].finished = true;
            seats[last].place = 1;
            if (last == 0) {
                GameScreen.selectedIndex = 1;
            }
            active = false;
        }
        if (seats[0] != null && seats[0].out) {
            active = false;
        }
    }

    /** Prepares the next hand: busted seats leave, the button and the blinds move on. */
    public void settle() {
        // Seat 0 is never removed, so the human keeps the seat even when out.
        for (int i = 1; i < 9; i++) {
            if (seats[i] != null && seats[i].out) {
                seats[i] = null;
                cellTypes[i] = -1;
            }
        }
        changePending = false;
        if (handOver) {
            // Tournament blinds rise after handsPerLevel hands and stay at the last pair of the
            // schedule. With 14 entries spawnIndex stops at 6, because (6 + 1) * 2 + 1 = 15 is not
            // below 14.
            if (moveCount == 0) {
                blindLevel++;
                if (blindLevel >= handsPerLevel) {
                    blindLevel = 0;
                    if ((spawnIndex + 1) * 2 + 1 < spawnPoints.length) {
                        spawnIndex++;
                        spawnX = spawnPoints[spawnIndex << 1];
                        spawnY = spawnPoints[(spawnIndex << 1) + 1];
                        scoreValue = spawnX;
                        bonusValue = spawnY;
                        GameScreen.showMessage(GameScreen.formatMessage(674), true);
                    }
                }
            }
            // The other tables are simulated only after a hand has really ended. balanceTables may
            // change the seats, and prepareHand then lays out the new hand with them.
            if (matchType == 0) {
                playOtherTables();
                balanceTables();
            }
        }
        prepareHand();
        handOver = false;
        // stage 1 with handOver false lets the next tryAdvance or moveBar deal the new hand
        // without moving the button again.
        stage = 1;
    }

    /** One hand at each other table of the tournament: sometimes a player busts there. */
    private void playOtherTables() {
        for (int t = 0; t < 5; t++) {
            if (t == turnIndex || !unlocked[t] || playerTotals[t] <= 1) {
                continue;
            }
            // The bust chance grows as stacks get short against the big blind. An average stack of
            // 1500 with a 20 big blind gives 8 + 3000 / 1500 = 10%; an average of 0 gives 58%; the
            // chance is capped at 60%. Tables with one player or fewer are skipped.
            int avg = enemyTotals[t] / playerTotals[t];
            int chance = 8 + (avg > 0 ? spawnY * 150 / avg : 50);
            if (chance > 60) {
                chance = 60;
            }
            if (GameBase.random(0, 100) < chance) {
                playerTotals[t]--;
            }
        }
    }

    /**
     * Keeps the tournament's tables playable: a table left with one or two players joins another
     * one; the human's table breaks when it gets short (the human moves to the fullest table), and
     * everybody meets at the human's table once they fit at one (the final table).
     */
    private void balanceTables() {
        // size is the capacity of one table: tableSize, or 9 when this table has two seats or
        // fewer. First, every other table with one or two players joins the first other table that
        // has room for them.
        int size = tableSize > 2 ? tableSize : 9;
        for (int t = 0; t < 5; t++) {
            if (t == turnIndex || !unlocked[t] || playerTotals[t] <= 0 || playerTotals[t] > 2) {
                continue;
            }
            for (int u = 0; u < 5; u++) {
                if (u != t && u != turnIndex && unlocked[u] && playerTotals[u] > 0
                        && playerTotals[u] + playerTotals[t] <= size) {
                    playerTotals[u] += playerTotals[t];
                    enemyTotals[u] += enemyTotals[t];
                    playerTotals[t] = 0;
                    enemyTotals[t] = 0;
                    break;
                }
            }
        }
        // ours counts this table's players who have chips, and always the human.
        int ours = 0;
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null && !seats[i].out && (seats[i].chips > 0 || i == 0)) {
                ours++;
            }
        }
        int others = 0;
        int tables = 1;
        int biggest = -1;
        int smallest = -1;
        // Empty tables close here. The others give the total of players elsewhere, the table count
        // (this one included), and the fullest and emptiest other tables.
        for (int t = 0; t < 5; t++) {
            if (t == turnIndex || !unlocked[t]) {
                continue;
            }
            if (playerTotals[t] <= 0) {
                unlocked[t] = false;
                continue;
            }
            others += playerTotals[t];
            tables++;
            if (biggest < 0 || playerTotals[t] > playerTotals[biggest]) {
                biggest = t;
            }
            if (smallest < 0 || playerTotals[t] < playerTotals[smallest]) {
                smallest = t;
            }
        }
        tablesLeft = tables;
        if (tables == 1) {
            return;
        }
        // The three cases are tried in order: everybody fits at one table; this table is too short
        // (one player, or at most three after three hands here); or the emptiest other table has
        // two or fewer players and fits here.
        if (ours + others <= size) {
            // final table: everybody comes to the human's table
            for (int t = 0; t < 5; t++) {
                if (t != turnIndex && unlocked[t] && playerTotals[t] > 0) {
                    seatPlayers(playerTotals[t], enemyTotals[t]);
                    playerTotals[t] = 0;
                    enemyTotals[t] = 0;
                    unlocked[t] = false;
                }
            }
            tablesLeft = 1;
            changePending = true;
        } else if (ours <= 1 || (ours <= 3 && handNumber >= 3)) {
            // the human's table breaks: its players go to the other tables, the human to the fullest
            int old = turnIndex;
            // The opponents here go one at a time to the emptiest other table, each with chips /
            // moving. The old table, this one, counts even when it is empty. The fullest table's
            // players then come here around the human.
            int chips = 0;
            int moving = 0;
            for (int i = 1; i < 9; i++) {
                if (seats[i] != null && !seats[i].out && seats[i].chips > 0) {
                    chips += seats[i].chips;
                    moving++;
                }
                seats[i] = null;
                cellTypes[i] = -1;
            }
            int n = playerTotals[biggest];
            int biggestChips = enemyTotals[biggest];
            playerTotals[biggest] = 0;
            enemyTotals[biggest] = 0;
            playerTotals[old] = 0;
            enemyTotals[old] = 0;
            // Overflow example: with size 9, the fullest table has n = 10 players and 15000 chips.
            // 2 players stay at the old table with 15000 / 10 * 2 = 3000 chips, and 8 players with
            // 12000 chips come to the human.
            if (n > size - 1) {
                // no room for all of them with the human: the rest stay at the old table
                int share = biggestChips / n * (n - size + 1);
                playerTotals[old] = n - size + 1;
                enemyTotals[old] = share;
                biggestChips -= share;
                n = size - 1;
            }
            for (int k = 0; k < moving; k++) {
                int to = -1;
                for (int t = 0; t < 5; t++) {
                    if (t != biggest && unlocked[t] && (playerTotals[t] > 0 || t == old)
                            && (to < 0 || playerTotals[t] < playerTotals[to])) {
                        to = t;
                    }
                }
                if (to < 0) {
                    to = old;
                }
                playerTotals[to]++;
                enemyTotals[to] += chips / moving;
            }
            unlocked[old] = playerTotals[old] > 0;
            turnIndex = biggest;
            unlocked[biggest] = true;
            seatPlayers(n, biggestChips);
            tablesLeft = unlocked[old] ? tables : tables - 1;
            changePending = true;
        } else if (playerTotals[smallest] <= 2 && ours + playerTotals[smallest] <= size) {
            // a table with too few players left joins the human's table
            seatPlayers(playerTotals[smallest], enemyTotals[smallest]);
            playerTotals[smallest] = 0;
            enemyTotals[smallest] = 0;
            unlocked[smallest] = false;
            tablesLeft = tables - 1;
            changePending = true;
        }
        // After any move, tableSize grows to the number of seats now taken and a random live seat
        // gets the button. handOver is cleared so prepareHand does not move the button again, and
        // handNumber starts over.
        if (changePending) {
            int count = 0;
            for (int i = 0; i < 9; i++) {
                if (seats[i] != null) {
                    count++;
                }
            }
            tableSize = count > tableSize ? count : tableSize;
            dealerSeat = (byte) nextLive(GameBase.random(0, 9));
            handOver = false;
            handNumber = 0;
        }
    }

    /** Seats n newcomers with chips between them at the free seats of the human's table. */
    private void seatPlayers(int n, int chips) {
        // Special opponents already seated are marked so that pickType does not add them again.
        // The chips are split evenly, chips / n each, or startStack when that comes to 0.
        // Newcomers fill empty seats 1..8 in order, and any beyond the free seats are not seated.
        boolean[] used = new boolean[5];
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null && seats[i].cellType < 5) {
                used[seats[i].cellType] = true;
            }
        }
        int each = n > 0 ? chips / n : 0;
        for (int i = 1; i < 9 && n > 0; i++) {
            if (seats[i] != null) {
                continue;
            }
            byte type = (byte) pickType(used);
            setLook(i, type);
            BitStream s = new BitStream(type, this, i);
            s.skill = (byte) clamp(settings[11] + GameBase.random(-15, 16), 5, 100);
            s.avatar = (byte) GameBase.random(0, 8);
            s.color = (byte) GameBase.random(-10, 11);
            s.style = (byte) GameBase.random(-10, 11);
            s.status = (byte) GameBase.random(-10, 11);
            s.betLevel = betLevels[i];
            s.cardSet = cardSets[i];
            s.cellCode = encodeCell(betLevels[i], cardSets[i], type);
            s.setAmount(each > 0 ? each : startStack);
            s.setState((byte) 1);
            seats[i] = s;
            n--;
        }
        uniqueNames();
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null) {
                seats[i].lookUpName();
            }
        }
    }

    /** A table change was made at settle (the event goes on at another table). */
    public boolean isGameOver() {
        return changePending;
    }

    /** Tables still running (1 = the final table). */
    public int getResultCount() {
        return tablesLeft;
    }

    /** New character types sat down since the seat sprites were loaded. */
    public boolean hasNextHand() {
        // False until collectTypes has run. True as soon as a seated opponent's type is not among
        // the loaded ones; the human (9) and empty seats are skipped.
        if (loadedTypes == null) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            byte t = seats[i] == null ? -1 : seats[i].cellType;
            if (t < 0 || t == 9) {
                continue;
            }
            boolean found = false;
            for (int k = 0; k < 9; k++) {
                if (loadedTypes[k] == t) {
                    found = true;
                }
            }
            if (!found) {
                return true;
            }
        }
        return false;
    }

    // ---- seats ----------------------------------------------------------------------------

    public int getSeatCount() {
        return seats.length;
    }

    public boolean hasItem(int i) {
        return i >= 0 && i < 9 && seats[i] != null;
    }

    public BitStream getItem(int i) {
        return i >= 0 && i < 9 ? seats[i] : null;
    }

    /** Seat i is taken and still in the event. */
    public boolean isActive(int i) {
        return i >= 0 && i < 9 && seats[i] != null && !seats[i].out;
    }

    /** The board: five entries, null = not dealt. */
    public Cell[] getSlots() {
        return board;
    }

    /** Ranks the seats by chips into order (order[8] has the most; empty seats first). */
    public void resetTurn() {
        // An insertion sort by chips plus this hand's total, ascending and stable. Empty seats
        // (key -1) come first, equal keys keep seat order, and order[8] holds the biggest stack.
        for (int i = 0; i < 9; i++) {
            order[i] = i;
        }
        for (int a = 1; a < 9; a++) {
            int v = order[a];
            int key = seats[v] == null ? -1 : seats[v].chips + seats[v].total;
            int b = a - 1;
            while (b >= 0) {
                int w = order[b];
                int k2 = seats[w] == null ? -1 : seats[w].chips + seats[w].total;
                if (k2 <= key) {
                    break;
                }
                order[b + 1] = w;
                b--;
            }
            order[b + 1] = v;
        }
    }

    // ---- message values -------------------------------------------------------------------

    /** 0 when the human is the subject of the message being shown. */
    public int conditionFlag() {
        return messageHuman ? 0 : 1;
    }

    public int cardTotal() {
        return messageAmount;
    }

    public String playerName() {
        return messageName;
    }

    public String hintText() {
        return messageHint;
    }

    /** Playing time at this table, "m:ss". */
    public Object elapsedText() {
        // 125 seconds give "2:05"; the StringBuffer itself is returned.
        long s = (System.currentTimeMillis() - startTime) / 1000;
        StringBuffer b = new StringBuffer();
        b.append(s / 60).append(':');
        if (s % 60 < 10) {
            b.append('0');
        }
        b.append(s % 60);
        return b;
    }

    // ---- statics --------------------------------------------------------------------------

    /** Draws one card centred on (x, y): its face, or its back when it is face down. */
    public static void drawCell(Graphics g, Cell c, int flags, int x, int y) {
        if (g == null || c == null || !c.visible) {
            return;
        }
        if (c.locked) {
            y -= 5;
        }
        Sprite sheet = null;
        int frame;
        // Face-up cards (filled) use frame c.code() of GameScreen.frameSprites[2]; face-down cards
        // use frame 3 of GameScreen.buttonSprites[4]. Nothing is drawn when the sheet is missing.
        if (c.filled) {
            frame = c.code();
            if (GameScreen.frameSprites != null && GameScreen.frameSprites.length > 2) {
                sheet = GameScreen.frameSprites[2];
            }
        } else {
            frame = 3;
            if (GameScreen.buttonSprites != null && GameScreen.buttonSprites.length > 4) {
                sheet = GameScreen.buttonSprites[4];
            }
        }
        if (sheet == null || frame < 0 || frame > 51) {
            return;
        }
        sheet.drawFrame(g, frame, x, y, flags);
        // The yellow frame sits one pixel outside the card: a 20 x 28 frame at (100, 50) gets a 21
        // x 29 rectangle from (89, 35).
        if (c.highlighted) {
            int w = sheet.getFrameWidth(frame);
            int h = sheet.getFrameHeight(frame);
            g.setColor(0xFFFF00);
            g.drawRect(x - (w >> 1) - 1, y - (h >> 1) - 1, w + 1, h + 1);
        }
    }

    /** The look code of a seat: type, variant and palette in one int. */
    public static int encodeCell(byte variant, byte palette, byte type) {
        // Type is in bits 0-7, variant in bits 8-15 and palette in bits 16-23, each as an unsigned
        // byte. Variant 1, palette 3 and type 6 give 6 | 256 | 196608 = 196870; a special
        // opponent's variant of -1 becomes 0xFF.
        return (type & 0xFF) | (variant & 0xFF) << 8 | (palette & 0xFF) << 16;
    }

    /** Orders two hand categories (1 high card ... 10 royal flush). */
    public static int compare(int cat1, int cat2) {
        return cat1 < cat2 ? -1 : (cat1 > cat2 ? 1 : 0);
    }

    /** Orders two hands of the same category by their five ranks, most significant first. */
    public static int compareArrays(int[] ranks1, int[] ranks2, int category) {
        for (int i = 0; i < 5; i++) {
            int a = ranks1[i];
            int b = ranks2[i];
            // in a five-high straight the ace counts low
            if ((category == 5 || category == 9) && i == 4) {
                // eval5 already puts the ace last in a five-high straight (3, 2, 1, 0, 12), so a
                // first rank of 3 with an ace last marks that hand, and the ace then counts as -1.
                if (a == 12 && ranks1[0] == 3) {
                    a = -1;
                }
                if (b == 12 && ranks2[0] == 3) {
                    b = -1;
                }
            }
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    // ---- hand evaluation ------------------------------------------------------------------

    private static final int[] COUNT = new int[13];
    /**
     * Scratch buffers for eval5. COUNT holds the number of cards of each rank and must be all
     * zeros between calls; ORDER receives the ranks in order of importance.
     */
    private static final int[] ORDER = new int[5];

    /**
     * Scores five cards (rank * 4 + suit each): category << 20 followed by the five ranks in
     * order of importance, four bits each. A higher score is a better hand.
     */
    static int eval5(int c0, int c1, int c2, int c3, int c4) {
        int[] cnt = COUNT;
        {
            // A rank is code >> 2 and a suit is code & 3. The flush test requires all five suits
            // to match.
            int r0 = c0 >> 2, r1 = c1 >> 2, r2 = c2 >> 2, r3 = c3 >> 2, r4 = c4 >> 2;
            boolean flush = (c0 & 3) == (c1 & 3) && (c1 & 3) == (c2 & 3) && (c2 & 3) == (c3 & 3)
                    && (c3 & 3) == (c4 & 3);
            cnt[r0]++;
            cnt[r1]++;
            cnt[r2]++;
            cnt[r3]++;
            cnt[r4]++;
            int[] ord = ORDER;
            int n = 0;
            int pairs = 0;
            int trips = 0;
            int quads = 0;
            // Ranks are listed by group size, then by rank, both descending. K K 9 5 2 gives 11,
            // 11, 7, 3, 0 with one pair, so the score is 2 << 20 | 11 << 16 | 11 << 12 | 7 << 8 |
            // 3 << 4 | 0.
            for (int c = 4; c >= 1; c--) {
                for (int r = 12; r >= 0; r--) {
                    if (cnt[r] == c) {
                        for (int k = 0; k < c; k++) {
                            ord[n++] = r;
                        }
                        if (c == 2) {
                            pairs++;
                        } else if (c == 3) {
                            trips++;
                        } else if (c == 4) {
                            quads++;
                        }
                    }
                }
            }
            // Only the five counters raised above are cleared, which returns COUNT to all zeros
            // for the next call.
            cnt[r0] = 0;
            cnt[r1] = 0;
            cnt[r2] = 0;
            cnt[r3] = 0;
            cnt[r4] = 0;
            boolean straight = false;
            // Five different ranks spanning 4 make a straight. A, 5, 4, 3, 2 lists as 12, 3, 2, 1,
            // 0 and is reordered so that 3 leads.
            if (pairs == 0 && trips == 0 && quads == 0) {
                if (ord[0] - ord[4] == 4) {
                    straight = true;
                } else if (ord[0] == 12 && ord[1] == 3) {
                    // five-high: the ace goes last
                    straight = true;
                    ord[0] = 3;
                    ord[1] = 2;
                    ord[2] = 1;
                    ord[3] = 0;
                    ord[4] = 12;
                }
            }
            int cat;
            // A straight flush led by the ace is category 10. The five-high straight flush leads
            // with 3 after the reorder, so it stays category 9.
            if (straight && flush) {
                cat = ord[0] == 12 ? 10 : 9;
            } else if (quads > 0) {
                cat = 8;
            } else if (trips > 0 && pairs > 0) {
                cat = 7;
            } else if (flush) {
                cat = 6;
            } else if (straight) {
                cat = 5;
            } else if (trips > 0) {
                cat = 4;
            } else if (pairs == 2) {
                cat = 3;
            } else if (pairs == 1) {
                cat = 2;
            } else {
                cat = 1;
            }
            // a five-high straight starts with 3, so it ranks below the six-high one
            return cat << 20 | ord[0] << 16 | ord[1] << 12 | ord[2] << 8 | ord[3] << 4 | ord[4];
        }
    }

    /**
     * Best hand of the hole cards with the board: hold'em takes any five of the cards, Omaha
     * (four hole cards) exactly two hole cards and three board cards. The five cards chosen go
     * to best (card codes, in the order of the score) when best is not null.
     */
    static int bestHand(int[] hole, int[] b, int nb, int[] best) {
        // top starts at 0, and every real score is at least 1 << 20, so the first hand evaluated
        // always replaces it.
        int top = 0;
        int[] pick = new int[5];
        // Omaha tries every pair of hole cards with every three board cards: 6 pairs times 10
        // triples makes 60 hands on a full board. With fewer than three board cards nothing is
        // scored, and 0 is returned.
        if (hole.length >= 4) {
            for (int h1 = 0; h1 < hole.length; h1++) {
                for (int h2 = h1 + 1; h2 < hole.length; h2++) {
                    if (nb < 3) {
                        continue;
                    }
                    for (int x = 0; x < nb; x++) {
                        for (int y = x + 1; y < nb; y++) {
                            for (int z = y + 1; z < nb; z++) {
                                int s = eval5(hole[h1], hole[h2], b[x], b[y], b[z]);
                                if (s > top) {
                                    top = s;
                                    pick[0] = hole[h1];
                                    pick[1] = hole[h2];
                                    pick[2] = b[x];
                                    pick[3] = b[y];
                                    pick[4] = b[z];
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Hold'em pools the hole and board cards and tries every five of them, 21 hands with
            // seven cards. Fewer than five cards score 0.
            int[] all = new int[hole.length + nb];
            int n = 0;
            for (int i = 0; i < hole.length; i++) {
                all[n++] = hole[i];
            }
            for (int i = 0; i < nb; i++) {
                all[n++] = b[i];
            }
            if (n < 5) {
                return 0;
            }
            for (int a = 0; a < n; a++) {
                for (int c = a + 1; c < n; c++) {
                    for (int d = c + 1; d < n; d++) {
                        for (int e = d + 1; e < n; e++) {
                            for (int f = e + 1; f < n; f++) {
                                int s = eval5(all[a], all[c], all[d], all[e], all[f]);
                                if (s > top) {
                                    top = s;
                                    pick[0] = all[a];
                                    pick[1] = all[c];
                                    pick[2] = all[d];
                                    pick[3] = all[e];
                                    pick[4] = all[f];
                                }
                            }
                        }
                    }
                }
            }
        }
        // best is written only when a hand was scored.
        if (best != null && top > 0) {
            sortBySignificance(pick, top);
            for (int i = 0; i < 5; i++) {
                best[i] = pick[i];
            }
        }
        return top;
    }

    /** Orders five cards like the ranks of their score (pairs first, five-high ace last). */
    private static void sortBySignificance(int[] cards, int score) {
        int[] out = new int[5];
        boolean[] taken = new boolean[5];
        for (int k = 0; k < 5; k++) {
            // The k-th rank nibble lies in bits 16-19 for k = 0, down to bits 0-3 for k = 4, and
            // each takes the first unused card of that rank. K K 9 5 2 in any order comes out as
            // K, K, 9, 5, 2.
            int rank = (score >> (16 - 4 * k)) & 15;
            for (int i = 0; i < 5; i++) {
                if (!taken[i] && (cards[i] >> 2) == rank) {
                    taken[i] = true;
                    out[k] = cards[i];
                    break;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            cards[i] = out[i];
        }
    }
}
