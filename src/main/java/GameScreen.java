import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Screen controller in which all state is static. updateState runs one step of a state machine
 * keyed on GameBase.currentState, with sub-screens chosen by screenId and inputMode.
 *
 * The per-frame game driver; all of its state is static apart from queuedStep. gameMode selects
 * which numbered step playTurn runs, and enterPhase(n) moves between those steps. Many checks here
 * treat a negative keyTimers entry as the trigger for a key.
 *
 * Static-only screen renderer whose behaviour is selected by screenId. Most draw methods repaint
 * only while needsRedraw is set and clear it when done.
 *
 * Static state and painting for the game screen: softkeys with touch areas, a bounded history,
 * four-digit counters in bitBuffer, the slide panel and the item reveal.
 *
 * Static state read by formatMessage to fill message placeholders.
 *
 * All state is static and shared. Apart from getStat and setStat, methods that read betTable
 * expect currentSlot to be a valid row, not -1.
 */
public final class GameScreen extends GameBase {

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------
    /**
     * -1 means no slot is selected.
     */
    public static int currentSlot;
    /**
     * Like every field here, this starts at Java's default (0, false or null) until some code
     * assigns it. Reads before that assignment see that default.
     */
	private static int inputType;
    /**
     * Public and static, so any class can replace or change this table. It stays null until
     * assigned, so indexing it earlier throws NullPointerException.
     */
   /**
    * Column 4 of each row is read as the stage's minimum bet.
    */

    /**
     * Final fixes only the array reference, so its cells can still be overwritten. In every row
     * the last value is twice the one before it, as with 100 and 200 in the fourth row. Column 0
     * runs 6 to 11, and fallbackStageTable continues from 12.
     */
    public static final int[][] bidTable = {
            {6, 10, 4, 0, 50, 200, 1, 2}, {7, 30, 5, 0, 100, 500, 5, 10}, {8, 50, 7, 1, 1000, 5000, 10, 20},
            {9, 70, 8, 1, 4000, 8000, 100, 200}, {10, 90, 8, 1, 6000, 100000, 300, 600},
            {11, 100, 8, 1, 50000, 250000, 500, 1000}};
    private static int[][] downKeys;
    private static int[][] frameRects;
    private static int[] pageCounts;
    private static int keyboardMode = -1;
    public static int difficulty = 0;
	private static GloftTHM2 midlet;
    /**
     * Package-visible sprite arrays that classes in the same package can reassign. Each stays null
     * until assigned.
     */
	static Sprite[] effectSprites;
    static Sprite[] textSprites;
	static Sprite[] allSlots;
    /**
     * Both arrays start filled with null, so each slot needs a null check before use.
     */
    private static Sprite[] overlaySprites = new Sprite[41];
    static Sprite[] buttonSprites;
	private static Sprite[] buttonSprites2;
    static Sprite[] frameSprites;
    private static Sprite[] bonusPool = new Sprite[6];
    private static String[] labels;              // softkey labels
    /**
     * Public flags, so their state can change outside this class between any two reads here.
     */
    private static boolean scrolling = false;
	private static boolean messageHasTitle;
    private static boolean hasHint;
    private static int pageIndex;
    /**
     * Public byte. Any writer must keep it within -128..127, since wider ints are truncated by a
     * cast to byte.
     */
    private static byte caseToggle;
    private static int currentPage;
    private static boolean hintVisible;
    private static int[] pageStars;
    private static StringBuffer inputBuffer;
    private static byte rankIndex;
    private static int[] xOffsets = {0, 2, 0, 2, 0, 2, 0, 2, 0};
    private static int[] yOffsets = {0, 0, 1, 0, 3, 2, 0, 2, 0};
    private static int startPos;
    private static int endRow = -1;
	private static boolean inputLocked;
    private static int endCol = -1;
    private static int fadeTicks;
    /**
     * These step values are bytes, limited to -128..127. Incrementing one past 127 wraps it to
     * -128, and that must be kept in mind wherever they are counted up.
     */
    private static byte cycleStep;
    private static int phaseStep;
    private static byte turnStep;
    private static byte moveStep;
    private static byte lastDirection = -1;
    private static byte nextDirection;
    private static byte columnStep;
    private static int choiceCount;
    private static int tickCounter;
    private static int historyCount;
    private static int dragStartX;
    private static int dragStartY;
    private static int returnX;
    private static BitStream battleData;
    private static BitStream activePiece;
    private static byte[] rawData;
    private static boolean confirmPending;
    /**
     * Public flag that other classes can set or clear at any time.
     */
    private static boolean hasSecondaryMenu;
    public static int lastNote;
    private static byte menuStyle;
    private static boolean ready;
	private static String messageText;
	private static String headerText;
    private static boolean hasSelection;
    /**
     * Public and separate from paused. The two flags can disagree, since nothing shown ties them
     * together.
     */
    private static boolean pauseFlag;
    private static boolean quitRequested = true;
	private static int menuType;
    private static boolean gameOver;
    private static boolean themed;
    private static boolean scrollReady;
    private static boolean englishSelected;
	private static boolean debugFlag;
    private static boolean hasFocus = true;
  private static int detailIndex;
    private static boolean transitioning;
    private static int menuMode;
    // packed bit flags, stored little-endian in save bytes 5..8
    private static int flagBits;
    /**
     * Frame counter for the periodic save; it cycles 0 to 4.
     */
    private static int repeatCount;
    private static boolean endingTurn;
    private static boolean actionPending;        // set once the queue has been fully shown
    private static boolean dragging;
    private static int columnIndex;
  private static int choiceBase;
    private static int moveCount;
    private static int confirmStep;
    private static int levelCount;
    private static int checkMode;
    private static int actionArg;
    private static int returnCode;
    private static boolean cyclePending;
    private static int[] abilityCodes;
    private static byte pendingStep;
    private static byte targetStep;
    private static byte sourceStep;
    /**
     * Public bytes that any class can set. Values are limited to -128..127, and a negative value
     * used as an array index throws ArrayIndexOutOfBoundsException.
     */
    public static byte playerIndex;
    public static byte opponentIndex;
    private static byte sideIndex;
    private static byte roundIndex;
    /**
     * Public, so this mode can be switched from outside this class. It is a byte, holding
     * -128..127.
     */
    private static byte gameMode;
    private static Sprite currentItem;
    private static Sprite[] iconSprites;
    private static AnimationPlayer mainAnimation;
    private static int endTimer;
    /**
     * Queued input mode that waits for actionTimer; -1 means nothing is queued.
     */
	private static int gaugeValue;
    private static int dropTimer = -1;
    private static int comboTimer;
    private static boolean cycleDirty;
    private static AnimationPlayer effectAnimation;
    private static int elapsed;
    private static int confirmedCount;
    private static int[] spritePalette;
    private static int[] effectWrap;
    private static int bonusIndex;
    private static int rebuyTimer;
    private static int[] effectOffX;
    private static int[] effectOffY;
    private static int drawnMask;
    private static int dragStartX2 = -1;
    private static int[][] buttonRects;
    private static int[] effectDelay;
    /**
     * Stays in 0 to 2, the touch row that also indexes buttonRects.
     */
    private static int hitIndex;
    private static int itemCount;
    private static int slideRange;
   private static int fadeLevel;
    private static int bestScore;
    private static int highlightY;
	private static int cursorX;
    private static int cursorX2;
    public static int[] captionOffsets;
    public static int selectedIndex;
    private static int selectedCount;
	private static int cursorY;
    /**
     * A static reference to one GameScreen. While it is set, that object stays reachable for as
     * long as the class is loaded, even after the screen is no longer shown.
     */
	private static GameScreen instance;
    /**
     * Rows hold five bytes. The value 127 is Byte.MAX_VALUE and appears either at row ends or
     * filling a whole row. The four tables have 8, 11, 12 and 13 rows, so a row index valid in one
     * may be out of range in another.
     */
    private static byte[][] levelsA = {{127, 127, 127, 127, 127}, {127, 127, 127, 127, 127}, {127, 127, 127, 127, 127},
            {20, 12, 38, 127, 127}, {20, 12, 38, 35, 127}, {20, 12, 38, 35, 26}, {20, 12, 38, 35, 26},
            {20, 12, 38, 35, 26},};
    private static int cursorY2;
    private static int[] insets;
    private static boolean secondaryFocus;
    private static String selectedText;
    private static boolean showOverlay;
    private static boolean exitHandled;
    private static int cursorX3;                 // pending left-softkey code
    private static int cursorY3;
    private static int cornerIndex = 0;
	private static String languageLabel;
    private static String languageCode;
    private static boolean hasCustomSetting;
    private static boolean menuOpen;
    private static String pageTitle;
    private static int pendingCursor;
  private static boolean introShown;
    private static int defaultCell;
    private static boolean introDone;
    private static String hintLine1;
    private static String hintLine2;
    private static boolean confirmed;            // slide panel animation active
	private static String bodyText;
    private static boolean cancelled = false;
    public static boolean finished;
    /**
     * A long, unlike the int timers above, so it can hold values past 2,147,483,647 without
     * wrapping.
     */
    private static long startTime;
    private static boolean wasPaused;
    /**
     * The boolean arrays start all false. The button and command arrays have ten slots, while
     * blockedA, blockedB and keyPressed have three.
     */
    private static boolean[] buttonFlags = new boolean[10];
    private static int[] abilityCounts;
    private static int[] actionCounts;
    private static int waitTimer;
    private static int slidePos;
    private static int bonusAmount;
    private static int adState;
    private static int pendingRow;
    private static int pendingHits;
    private static int scrollStart;
	private static boolean forceFold;
    private static int bestStar;
    private static int screenRow;
    private static int rebuyStage;
    private static boolean alternateTimeout;
    private static String pageDesc;
    private static int flowY;
    private static int stackDepth;
    private static String currentText = "";
    private static boolean showBackground;
    private static short[][] tileMap;
    private static int elapsedTicks;
	private static int elapsedTime;
    private static int blurbIndex;
    private static int sparkleY;
    private static byte prevAction;
    private static int barWidth;
    private static int barHeight;
    private static int actionTimer;
    private static boolean[] keyHeld = new boolean[10];
    private static int sparkleCount;
    private static int festivalIndex;
    private static int dustX;
    private static int eventCount;
    private static int state;
    static int rightButtonState;
    private static String statusText;
    private static boolean musicOn = true;
    private static String[] labels2;
    private static int rowTotal;
    /**
     * Public 2D array. Rows may differ in length, and each row is null until assigned separately.
     */
    private static byte[][] saveData;
	public static int difficulty2;
    private static int topScore;
    private static int bestTurnB;
    private static int bestTurnC;
    private static int slotCount;
    private static int optionCount;
  private static int rowY;
    private static int acceptedCount;
	private static int pageTotal;
	private static int fadeAlpha;
    private static int progressMax;
    private static int progressValue;
    private static boolean lowPower;
    private static int pendingItem;
    private static int languageIndex = -1;
    private static int keyRow;
    public static boolean fullscreen = false;
    private static boolean modeSwitched;
    private static int frameLimit;
    private static boolean buttonPressed;
    private static boolean buttonState;
    private static boolean[] buttonEnabled = new boolean[10];
    private static int[] musicIds;
    private static int goldAmount;
    private static int betAmount;
    private static AnimationPlayer[] animations;
    private static short[] frameTable;
    private static int frameIndex;
    private static String infoText;
    private static String promptText;
    private static String captionText;
    private static boolean captionVisible;
    private static String footerText;
    private static int footerOffset;
    private static boolean footerVisible;
    private static String nameText;
    /**
     * Seven entries; the trailing comma adds no element. languageIndex starts at -1, which cannot
     * index this array until it is set.
     */
    private static String[] itemNames = {"/EN", "/FR", "/DE", "/ES", "/IT", "/PT", "/PL",};
    private static boolean listVisible;
	private static int listTop;
    private static int listCount;
    private static int[] listValues;
    private static String[] menuItems;
    private static int menuIndex;
	private static int menuTop;
    private static int menuCount;
    private static int menuX;
    private static int menuY;
    private static boolean menuChanged;
    private static String[] helpLines;
    private static int helpPage;
    private static int helpPageCount;
    private static int helpLine;
    private static int helpLineCount;
    private static int scrollOffset;
    /**
     * This is the only instance field. Each GameScreen object has its own copy, while every other
     * field below is shared class-wide.
     */
    /**
     * Step to enter once step 4 ends; -1 means none.
     */
    private byte queuedStep;
    private static int scrollSpeed;
    /**
     * Public int that any class can change. Past 2,147,483,647 it wraps to a negative value, for
     * example 2,147,483,647 + 1 gives -2,147,483,648.
     */
    public static int score;
    private static boolean scoreChanged;
    public static boolean paused;
    private static int pauseTimer;
    private static int resumeTimer;
    private static boolean soundPending;
    private static boolean vibratePending;
    private static boolean redrawAll;
    private static boolean redrawTop;
    private static boolean redrawBottom;
    private static byte redrawMode;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean clipSet;
    private static boolean shaking;
    private static boolean flashing;
    private static boolean blinking;
    private static int shakeTimer;
   private static int flashTimer;
	private static Image backgroundImage;
    /**
     * Protected and static, so it is visible to subclasses and to classes in the same package. It
     * is shared by all instances, so every one of them draws through whatever Graphics was stored
     * last.
     */
  protected static Graphics graphics;
    private static int[] tileX;
    private static int[] tileY;
    private static int tileCount;
    /**
     * actors, actorFrames, actorStates, xOffsets, yOffsets and flipFlags all have nine entries, so
     * an index from 0 to 8 is valid in each. Resizing one means resizing the rest.
     */
    private static Actor[] actors = new Actor[9];
    private static int[] actorStates = new int[9];
    /**
     * This array is read as nine pairs, with entry i at indices 2i and 2i + 1. Entry 3 is (18, 0)
     * and entry 5 is (27, 1).
     */
    private static int[] actorOffsets = {0, 0, 0, 0, 9, 0, 18, 0, 27, 0, 27, 1, 18, 1, 9, 1, 0, 1};
    private static Sprite cursorSprite;
    private static boolean actorsReady;
    private static boolean actorsMoving;
    private static boolean actorsVisible;
    private static int actorCount;
    private static String actorName;
	private static int targetX;
	private static int targetY;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathCost;
    private static int pathLength;
    private static int[] openX;
    private static int[] openY;
    private static int[] openCost;
    private static int openCount;
    private static boolean pathFound;
    private static boolean pathBlocked;
    private static boolean pathPending;
    private static boolean pathDirty;
    private static int pathIndex;
    private static short[][] tileLayers;
    private static byte[][] levelsB = {{33, 45, 44, 43, 42}, {27, 26, 25, 24, 23}, {33, 1, 49, 17, 42},
            {29, 61, 45, 41, 9}, {28, 26, 23, 22, 18}, {27, 26, 41, 8, 55}, {26, 10, 42, 22, 18}, {9, 25, 38, 54, 18},
            {29, 61, 23, 22, 18}, {13, 26, 23, 22, 18}, {13, 26, 23, 22, 18},};
    private static byte[][] levelsC = {{127, 127, 127, 127, 127}, {3, 4, 5, 127, 127}, {3, 4, 5, 127, 127},
            {3, 4, 5, 127, 127}, {17, 41, 51, 127, 127}, {17, 41, 51, 127, 127}, {17, 41, 51, 127, 127},
            {28, 59, 3, 127, 127}, {45, 11, 55, 127, 127}, {17, 27, 51, 127, 127}, {17, 1, 61, 50, 127},
            {17, 1, 61, 50, 127},};
    private static byte[][] levelsD = {{127, 127, 127, 127, 127}, {127, 127, 127, 127, 127}, {28, 25, 54, 21, 18},
            {28, 25, 54, 21, 18}, {9, 44, 56, 127, 127}, {9, 44, 56, 127, 127}, {9, 44, 56, 127, 127},
            {9, 44, 56, 127, 127}, {9, 44, 56, 127, 127}, {127, 127, 127, 127, 127}, {127, 127, 127, 127, 127},
            {127, 127, 127, 127, 127}, {127, 127, 127, 127, 127},};
    private static byte[][] activeLevels;
    /**
     * Twelve rows of six bytes each.
     */
    private static byte[][] cellsA = {{17, 29, 23, 59, 25, 40}, {17, 29, 17, 17, 17, 17}, {6, 7, 17, 17, 17, 17},
            {6, 7, 17, 17, 17, 17}, {33, 18, 17, 17, 17, 17}, {9, 18, 29, 60, 33, 11}, {35, 18, 21, 55, 41, 27},
            {58, 25, 17, 17, 17, 17}, {42, 24, 17, 17, 17, 17}, {22, 21, 17, 17, 17, 17}, {33, 49, 17, 17, 17, 17},
            {33, 49, 17, 17, 17, 17},};
    /**
     * Rows hold twelve bytes, mostly padded with trailing zeros. This table has 13 rows, one more
     * than cellsA.
     */
    private static byte[][] cellsB = {{127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {17, 43, 8, 7, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {3, 51, 35, 58, 0, 0, 0, 0, 0, 0, 0, 0},
            {127, 127, 127, 127, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {33, 1, 45, 13, 0, 0, 0, 0, 0, 0, 0, 0}, {18, 34, 50, 2, 0, 0, 0, 0, 0, 0, 0, 0},
            {18, 34, 50, 2, 0, 0, 0, 0, 0, 0, 0, 0},};
    private static boolean cellsLoaded;
    private static int cellRows;
    private static int cellColumns;
    private static String levelName;
    private static byte[][] activeCells;
    private static byte[][] savedCells;
	private static int[] bestScoresA;
	private static int[] bestTurnsA;
	private static int[] bestScoresB;
	private static int[] bestTurnsB;
	private static int[] bestScoresC;
    private static int recordIndex;
    private static int recordCount;
    private static boolean recordsLoaded;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int maxScrollX;
    private static int maxScrollY;
    private static Cell[][] slotGrid;
    private static int[][] handStrength;
    private static boolean gridReady;
    private static int gridSize;
    private static int[][] markGridA;
    private static boolean markedA;
    private static int[][] markGridB;
    private static boolean[] bottomOpen;
    private static boolean[] topOpen;
    private static boolean[] leftOpen;
    private static int[][] markGridC;
    private static boolean[] rightOpen;
    private static boolean[] scratchBlocked;
    private static boolean[] scratchDone;
    private static int[][] markGridD;
    private static boolean[] rowDone;
    private static boolean[] columnDone;
    private static boolean[] diagonalDone;
    private static boolean boardFull;
    private static boolean boardWon;
    private static boolean boardLost;
    private static boolean boardReset;
    private static int winLine;
    private static int winCount;
    private static int[] winCells;
    private static boolean highlightWin;
    private static Sprite[] markSprites;
    private static Sprite[] lineSprites;
    private static String resultText;
    public static int resultCode;
    private static int resultTimer;
    private static int resultX;
    private static boolean resultShown;
    private static int resultY;
    private static int resultWidth;
    private static int resultHeight;
    private static int resultColor;
    /**
     * Public int with the same overflow rule as score. Adding past Integer.MAX_VALUE wraps it
     * negative instead of clamping.
     */
    public static int totalScore;
   /**
    * Each stage row holds the reward placement count in column 6. Placement k's pair sits in
    * columns 7 + 2(k-1) and 8 + 2(k-1).
    */

    /**
     * A row has seven leading values, and the value at index 6 counts the pairs after them, so
     * each row's length is 7 + 2 * row[6]. The second row has row[6] = 3 and so 13 entries. Change
     * that count whenever a pair is added or removed.
     */
    private static int[][] fallbackStageTable = {
            {12, 10, 1, 0, 1, 0, 2, 100, 258, 50, 258}, {13, 20, 2, 0, 1, 100, 3, 300, 516, 150, 516, 75, 0},
            {14, 30, 3, 1, 3, 250, 4, 3500, 1032, 2000, 1032, 1000, 1024, 500, 0},
            {15, 50, 5, 1, 1, 2000, 3, 10000, 16, 5000, 16, 2500, 0},
            {16, 60, 3, 1, 3, 7500, 5, 100000, 6176, 50000, 6176, 25000, 6144, 10000, 2048, 5000, 0},
            {17, 70, 4, 1, 4, 50000, 5, 1000000, 8256, 500000, 8256, 250000, 8256, 100000, 8192, 50000, 8192},
            {18, 90, 3, 1, 3, 500000, 5, 7500000, 128, 3500000, 0, 1500000, 0, 750000, 0, 500000, 0},
            {19, 100, 6, 1, 3, 1000000, 5, 20000000, 0, 5000000, 0, 2500000, 0, 1000000, 0, 500000, 0}};

    /**
     * Index 1 counts the pairs that follow, so each row's length is 2 + 2 * row[1]. For example,
     * {3, 2, 0, 3, 1, 2} carries the two pairs (0, 3) and (1, 2). The first column runs 0 to 6 and
     * then jumps to 8.
     */
    private static int[][] grid = {
            {0, 1, 0, 0}, {1, 3, 0, 1, 1, 0, 1, 1}, {2, 1, 0, 2}, {3, 2, 0, 3, 1, 2}, {4, 1, 0, 4},
            {5, 3, 0, 5, 1, 3, 1, 4}, {6, 2, 0, 6, 1, 5}, {8, 1, 0, 7}};
    private static int[] codeTable = {1618032, 10489872, 1618032, 3166360, 10516544, 10489872, 10489872, 3166360};
    private static int frameCount;
    private static int frameTimer = -1;
    private static byte buttonStateA = -1;
    private static int counter = 0;
    private static byte lastKind = 0;
    private static byte activePlayer = 0;
    private static byte lastRank = 0;
    public static byte modelId = -1;
    public static byte betLevel = -1;
    private static byte skinIndex = -1;
    private static byte bodyIndex = -1;
    public static byte cardSet = -1;
    private static AnimationPlayer cardAnimator;
    private static int frameCounter;
	private static boolean hasBonus;
    private static long deadline = -1;
    private static boolean isActive = false;
    private static String inputText = "";
    private static String hintText = "";
    /**
     * Each row is read by field: index 1 is the label id, index 3 the row type and index 6 onward
     * the child item ids.
     */
    /**
     * Rows differ in length, and {0, -1, -1, 15, -2} has only five entries, so a read at index 5
     * or beyond needs a length check first. The values -1 and -2 appear in the leading columns
     * next to ordinary numbers, so code that reads those columns must handle them.
     */
    private static short[][] menuTable = {
            {0, -1, -1, 0, 1, -1, 1, 28, 5, 6, 95, 4, 8}, {7, 3, 3, 0, 1, 5, 9, 93, 10, 11},
            {47, 5, 5, 0, 1, 5, 10, 11}, {9, 11, 11, 0, 1, 5, 21, 22, 23, 24},
            {1, 7, 7, 0, 1, 5, 19, 18, 20, 3, 7, 36}, {5, -2, -1, 0, 1, 5}, {6, -2, -1, 0, 1, 5},
            {3, 12, -1, 0, -1, 5}, {-1, 13, -1, 0, 1, 5}, {7, 14, -1, 2, 1, 5}, {7, -2, -1, 2, 1, 5},
            {7, 251, -1, 2, 1, 5}, {8, 86, -1, 10, 1, 5}, {8, -1, -1, 0, 1, 5}, {15, -2, 4, 0, 1, 5},
            {16, -2, 4, 0, 1, 5}, {17, -2, 4, 0, 1, 5}, {8, -1, -1, 0, 1, 5}, {1, 101, -1, 2, 1, 5},
            {1, 102, -1, 2, 1, 5}, {1, 108, -1, 2, 1, 5}, {2, 116, 116, 0, -1, 5}, {28, 117, 117, 0, -1, 5},
            {29, 178, 178, 0, -1, 5}, {18, -2, -1, 0, -1, 5}, {31, -2, -1, 4, 1, 5}, {32, -2, -1, 4, 1, 5},
            {8, -1, -1, 4, 1, 5}, {4, 4, 4, 0, 1, 5}, {8, -1, -1, 0, 1, 5},
            {8, 90, 90, 0, 1, 5, 57, 33, 57, 34, 57, 35}, {8, -1, -1, 0, 1, 5}, {19, 94, -1, 0, 1, 5},
            {37, 90, 90, 0, -1, 5}, {8, -1, -1, 0, -1, 5, 49, 50, 51, 51, 52, 51, 53, 54}, {36, 91, 91, 0, -1, 5},
            {20, 126, -1, 0, -1, 5}, {24, 100, -1, 0, 1, 5}, {24, -1, -1, 0, 1, 5}, {24, 461, -1, 2, 1, 5},
            {24, 101, -1, 0, 1, 5}, {27, 104, 104, 0, -1, 5, 45, 46, 42}, {25, 106, -1, 0, -1, 5, 21, 22, 23, 24},
            {26, 107, -1, 0, 1, 5}, {-1, 108, -1, 0, 1, 5}, {27, 111, -1, 2, 1, 5}, {27, 112, -1, 2, 1, 5},
            {24, 100, 100, 0, 1, 5, 39, 40, 41, 91, 44}, {24, 100, -1, 0, 1, 5, 39, 40, 41, 92, 44},
            {8, -1, -1, 4, 1, 5}, {33, -2, -1, 4, 1, 5}, {8, -1, -1, 4, 1, 5}, {34, -2, -1, 4, 1, 5},
            {8, -1, -1, 4, 1, 5}, {35, -2, -1, 4, 1, 5}, {30, 245, -1, 10, 1, 5}, {30, -2, -1, 9, 1, 5},
            {30, -1, -1, 4, 1, 5}, {30, -1, 87, 0, 1, 5, 55, 57, 56},
            {8, -1, 4, 0, 1, 5, 25, 26, 27, 28, 28, 30, 31, 32}, {40, -1, 4, 4, 1, 5},
            {10, 37, 37, 0, 1, 5, 70, 62}, {11, -1, -1, 0, 1, 5, 63, 64, 66, 67, 68, 57, 57, 57},
            {11, 437, -1, 2, 1, 5}, {11, 438, -1, 2, 1, 5}, {11, 439, -1, 2, 1, 5}, {11, 440, -1, 2, 1, 5},
            {11, 14, -1, 2, 1, 5}, {11, -2, -1, 1, 1, 5}, {12, 40, 40, 12, 1, 5}, {13, 41, 41, 0, 1, 5, 71, 73, 72},
            {13, 42, -1, 10, 1, 5}, {13, -2, -1, 9, 1, 5}, {13, -1, -1, 4, 1, 5}, {42, -2, 306, 0, 3, -1, 75},
            {5, 307, -1, 5, 1, -1}, {43, -2, 308, 4, 1, 5, 57, 83, 57, 77}, {43, -2, -1, 0, 1, 5},
            {43, -2, 258, 4, 1, 5, 79, 81, 57, 82, 57, 88}, {43, 314, -1, 10, 1, 5}, {44, -2, -1, 4, 1, 5},
            {45, -2, -1, 4, 1, 5}, {43, -2, -1, 2, 1, 5}, {43, 309, -1, 5, 1, 5}, {43, -2, -1, 4, -1, 5, 85},
            {43, 315, -1, 5, 1, 5}, {43, -2, 258, 4, 1, -1, 79, 81, 57, 82, 57, 88}, {46, -2, -1, 10, 1, 5},
            {46, -2, -1, 10, 1, 5}, {48, 305, -1, 5, 1, 5}, {48, -2, 306, 0, 3, -1, 89}, {49, 339, -1, 0, 1, 5},
            {49, 340, -1, 0, 1, 5}, {7, 252, -1, 2, 1, 5}, {0, -1, -1, 15, -2},
            {50, 396, 396, 0, 1, 5, 96, 57, 57, 57, 57}, {50, -2, -1, 6, 1, 5, 97},
            {51, 396, 396, 0, 1, 5, 99, 101, 103, 105}, {52, 397, 397, 0, 1, 5, 96},
            {53, 397, 397, 0, 1, 5, 57, 110, 57, 111, 112}, {54, 398, 398, 0, 1, 5, 96},
            {55, 398, 398, 0, 1, 5, 57, 110, 57, 111, 112}, {56, 399, 399, 0, 1, 5, 96},
            {57, 399, 399, 0, 1, 5, 57, 110, 57, 111, 112}, {58, 400, 400, 0, 1, 5, 96},
            {59, 400, 400, 0, 1, 5, 57, 57, 57, 111, 112}, {60, 401, 401, 0, 1, 5, 96, 57, 57, 57, 57},
            {61, 401, 401, 0, 1, 5, 57, 110, 57, 111, 112, 113}, {62, 402, 402, 0, 1, 5, 96, 57, 57, 57, 57},
            {63, 402, 402, 0, 1, 5, 57, 110, 57, 111, 112}, {64, -2, -1, 4, 1, 5}, {65, -2, -1, 13, 1, 5},
            {66, -2, -1, 0, 1, 5}, {67, -2, -1, 0, 1, 5}, {68, 403, 403, 0, 1, 5}, {69, 423, 423, 5, 1, 5},
            {70, 404, 404, 0, 1, 5}, {71, 423, 423, 5, 1, 5}, {72, 405, 405, 0, 1, 5}, {73, 423, 423, 5, 1, 5},
            {74, 406, 406, 0, 1, 5}, {75, 423, 423, 5, 1, 5}, {76, 407, 407, 0, 1, 5}, {77, 423, 423, 5, 1, 5},
            {78, 408, 408, 0, 1, 5}, {79, 423, 423, 5, 1, 5}, {80, 409, 409, 0, 1, 5}, {81, 423, 423, 5, 1, 5},
            {82, 410, 410, 0, 1, 5}, {83, 423, 423, 5, 1, 5}, {84, 411, 411, 0, 1, 5}, {85, 423, 423, 5, 1, 5},
            {86, 412, 412, 0, 1, 5}, {87, 423, 423, 5, 1, 5}, {88, 487, -1, 0, -1, 5, 136, 137, 138, 139, 140, 141},
            {88, 487, -1, 4, -1, 5}, {88, 545, -1, 2, -1, 5}, {89, 39, -1, 0, -1, 5}, {90, 41, -1, 0, -1, 5},
            {93, 15, -1, 0, -1, 5, 142, 143}, {91, 31, -1, 0, -1, 5}, {92, 38, -1, 0, -1, 5},
            {93, 543, -1, 2, 1, 5}, {93, 544, -1, 2, 1, 5}, {94, 285, -1, 0, 1, -1, 145, 146, 147, 140},
            {94, 279, -1, 4, 1, -1}, {95, -2, -1, 0, 1, -1}, {96, 87, -1, 0, 1, -1},
            {98, 17, -1, 0, 1, 5, 149, 150, 151}, {99, 287, -1, 0, -1, -1}, {100, 287, -1, 0, -1, -1},
            {101, 287, -1, 0, -1, -1}, {102, -1, -1, 0, 1, 5, 155, 153, 154}, {103, 18, -1, 0, -1, -1},
            {104, 19, -1, 0, -1, -1}, {105, 20, -1, 0, -1, -1}, {24, 100, 100, 0, 1, 5, 40, 41, 91, 44},
            {88, 487, -1, 0, -1, 5, 137, 138, 139, 140, 141}};
    private static int frameCounter2 = 0;

	// bit 0: full screen dirty, bit 3: menu screen, bit 4: map buffer needs repaint
    /**
     * This field starts at 1 rather than 0 and has package access, unlike the private fields
     * around it.
     */
    static int dirtyFlags = 1;
    private static boolean animating = false;
    private static boolean enabled = true;
    private static boolean deferredQuit = true;
    private static boolean dirty;
    private static boolean hasSelection2;
    private static int fadeTimer = -1;
    private static int lastHostState = -1;
    private static int dragIndex = -1;
    /**
     * The letters are in order, so alphabet[i] is 'A' + i for i from 0 to 25.
     */
    private static String[] alphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * This is its own literal, equal to half of screenWidth (400 / 2), so changing screenWidth
     * does not move it.
     */
    private static int centerX = 200;
    private static int elapsed2 = 0;
    private static boolean hovering = false;
    private static boolean adFlag;
    private static boolean isPaused = false;
    private static int[] actorFrames = new int[9];
    private static Sprite focusItem;
    private static int[] flipFlags = {0, 1, 0, 1, 0, 1, 0, 0, 1};
    private static int scrollOffset2 = 40;
    /**
     * This array, labelOffsets and actorOffsets each hold 18 values, two for each of the nine
     * entries in the arrays above.
     */
    private static int[] markerOffsets = {27, -4, 0, 0, 4, 12, 0, 0, 0, 0, 0, 0, 0, 0, -6, 12, 0, 0};
    private static int[] labelOffsets = {35, -29, 2, -36, 57, 5, 5, 31, 7, 29, -7, 31, -7, 31, -25, -24, -6, -38};
    private static boolean endFlagA;
    private static boolean canceled;
    private static short[][] levelData = {{6, 8}, {10}, {11}};
    private static int[] paletteR = {48, 118, 12, 118, 2, 95, 2, 35, 18, 26, 75, 26, 113, 35, 142, 97, 83, 118};
    /**
     * Like paletteR, each of these tables holds 18 values, nine pairs. A pair index from 0 to 8
     * reads positions 2i and 2i + 1.
     */
    private static int[] hitRects = {159, 142, 105, 148, 58, 122, 59, 47, 105, 26, 220, 25, 265, 53, 268, 124, 207, 149};
    private static int[] hitRectsAlt = {157, 95, 121, 107, 91, 94, 89, 70, 120, 52, 208, 59, 231, 74, 224, 95, 197, 103};
    private static int[] markerRects = {148, 209, 110, 208, 72, 196, 76, 137, 131, 131, 229, 119, 252, 147, 240, 200, 211, 206};
    private static int[] labelRects = {160, 123, 104, 116, 75, 106, 67, 79, 109, 46, 192, 46, 242, 62, 249, 106, 195, 132};
    private static int screenWidth = 400;
    private static int screenHeight = 240;
    private static boolean fading;
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static int lastPointerX = -1;
    private static int lastPointerY = -1;
    private static int dragStartY2 = -1;
    private static boolean[] buttonPressed2 = new boolean[10];
    private static boolean[] blockedA = new boolean[3];
    private static boolean[] blockedB = new boolean[3];
    private static boolean[] keyPressed = new boolean[3];
    private static boolean[] cmdFlags = new boolean[10];
    private static boolean[] markedC = new boolean[10];
    private static boolean flagA;
	private static boolean flagB;
    private static boolean flagC;
    private static boolean checkOnly;
    private static int[] cardIndices = {0, 1, 400, 160};
    private static int actionCode;               // pending right-softkey code
    private static int cursorIndex;
    private static Sprite[] hudSprites;
    public static boolean sfxEnabled;
    private static int itemIndex;
    public static int[] settings;
    private static int screenId;
    private static byte inputMode;
    /**
     * inputMode saved before a confirmation, restored when it is cancelled.
     */
    private static byte animPhase;
    public static BattleState player;
    private static byte[] bitBuffer;
    public static boolean needsRedraw;
    public static boolean backRequested;
    private static int boxLeft;                  // how many queue icons have been shown
    private static int itemScrollWait;           // x position of the icon flying in
    private static int[] history;                // last 60 recorded values
    private static int animFrame;
    private static boolean slideReverse;         // true while the slide panel animates back
    private static String titleText;
    private static int slideOffset;
    private static int[][] flagTableAlt;         // softkey touch rectangles {x, y, w, h}
	static Sprite[] bossSprites;
	public static boolean soundEnabled;
	private static boolean dirty2;
	public static byte phase;
	private static int[] levelData2;
	public static int[] randomPicks;
	public static int currentWaypoint;
	private static int timer;
    private static int phase2;
	private static int screenState;
	private static int animFrame2;
	private static int animFrame4;
	private static int baseLevel;
	private static int betBonus;
	private static int activeSlot;
	private static boolean dirty3;
	private static boolean confirmPending2;
	private static boolean gameOver2;
	private static boolean blinkState;
	private static AnimationPlayer extraLoader;
	private static int[] bestTurnsC;
	public static int[] inputFlags;
	private static int pendingActionId;
	private static int animTick;
	private static String messageTitle;
	private static String moreGamesUrl;
	private static String moreGamesStatus;
	private static boolean active;
	private static String shopUrl;
	private static int animFrame3;
	private static int[] eventTable;
	private static short[] textWidths;
	private static int dirtyMask;
	private static int gridHitIndex;
	private static int touchX;
	private static int touchY;
    private static int scrollOffset3;
    private static boolean dirtyA;
    private static boolean dirtyB;
    private static boolean tableReleased;
    private static int bestScoreB;
    private static int bestScoreC;
    private static int bonusBase;
    private static int stateTimer;
    public static byte nextPhase;
    private static boolean needsRedraw2;
    private static StringBuffer nameBuffer;
    private static int animStep;
    private static byte attackStat;
    private static byte columnIndex2;
    private static String pageText;
    private static int boxTop;
    private static Sprite[] animFrames;
    private static int returnPhase;
    private static int musicStartDelay;
    private static int effectCounter;
    /**
     * Hold counter that scales raise steps; -1 marks a just-opened raise entry.
     */
    private static int comboCount;
    private static boolean[] buttonLatch;
    private static int[] menuIds;
    /**
     * The open menu is menuTable[menuStack[stackDepth]], and stackDepth 0 is the root.
     */
    private static int[] menuStack;
    private static int activeItem;
    private static int choiceCount2;
    private static int halfHeight;
    private static boolean initialized;
    private static boolean textEntryActive;
    private static int bonusCount;
    private static int hitCount;
    private static int pendingScroll;
    private static int returnY;
    private static boolean endFlagB;
    private static boolean isCompleted;
    private static boolean playMIDI;
    private static boolean splitImage;
    private static int lastScreen;
    private static int exitCode;
    public static int[][] betTable;
  private static int blinkTimer;
  private static int totalCount;
  private static int successRate;
  private static int activeRate;
  private static int rateA;
  private static int rateB;
  private static int rateC;
  private static int flagTotal;
  private static String[] categoryNames;
    private static int pageStart;
    private static int statCounter;
    private static int nestDepth;
    private static int pageCount;
    private static int hitCount2;
    private static int extraStep;
    private static int extraCount;
    private static byte currentMode;
    private static int barX;
    private static int barY;
    private static boolean pendingPrompt;
    private static int panelX;
    private static int[] bestTurns;
    private static int animFrame5;
    private static int focusIndex;
    private static int backTimer;
    private static int pendingTransition;
    private static boolean screenCleared;
    private static int holdTimer;
    private static int soundState;
    private static int nextState;
    private static int lastSelection;
    private static int pageScroll;
	private static int[][] gridRects;
	private static byte subMode;
	private static int scrollLimit;
	private static int selectionIndex;
	private static int stepCounter;
	private static boolean dirty4;
	private static int eventIndex;
	private static byte skinCount;
	private static byte bodyCount;
	private static byte hairCount;
	private static int[] scoreTable;
	private static int dragDelta;
	private static int tickCount;
	private static int messageTimer;
	private static int menuDepth;
	private static int selectedMenuAction;
	private static int menuItemCount;
	private static short[][] actionGrid = menuTable;
	private static int messageId;
	private static int messageArg1;
	private static int messageArg2;
	private static boolean musicPaused;
	private static boolean appActive;
	private static boolean languageChanged;
	private static boolean restartPending;
	private static boolean playerTurn;
	private static byte lastGameMode;
	private static boolean continueChosen;
	private static boolean quitChosen;
	private static boolean bonusPending;
	private static int[][] arrowRects;
	private static boolean exitRequested;
	private static boolean[] keysPressed;
	private static int dialogState;
	private static boolean launchedBrowser;
	private static int menuId;
	private static int menuSubId;
	private static int[][] levelOptions;
	private static int stepCount;
	private static Sprite[] screenSprites;
	private static int cursor;
	private static boolean layoutReady;
	public static int demoTarget;
	private static int scrollRow;
	public static int tutorialState;
	private static int menuLeft;
	private static boolean fullRedraw;
	private static int waitTime;
	public static boolean inGame;
	private static int keyRepeatTime;
	private static int lastKey;
	private static int listLeft;
	private static int listWidth;
	private static int listBottom;
	private static int itemHeight;
	private static int itemWidth;
	private static int visibleItems;
	private static int firstVisible;
	private static int scrollStep;
	private static int scrollTime;
	private static int titleX;
	private static int titleY;
	private static int footerY;
	private static int footerHeight;
	private static int headerHeight;
	private static int popupTimer;
	private static int selectedItem;
	private static int mapCount;
	private static int demoLength;
	private static int mapFrameBase;
	private static int cursorState;
	private static int slotIndex;
	private static int demoTimer;
	private static int blinkFrame;
	private static int redrawCounter;
	private static int selectedSlot;
	private static boolean slotMenuOpen;
	private static String[] profileNames;
	public static int[][] profileStats;
	private static int titleTextId;
	private static int pageLimit;
	private static int chosenItem;
	private static boolean selectionAccepted;
	private static int listScroll;
	private static int listScrollMax;
	private static int typedKey;
	private static String[] letterNames = alphabet;
	private static int softKeyTimer;
	private static Image bufferImage;
	private static int[][] backButtonAreas;
	private static int[][] slotButtonAreas;
	private static boolean buildingButtons;
	private static boolean[] touchAreaEnabled;
	private static boolean[] arrowHighlighted;
    private static int[][] levels;
    public static int[] communityCards;
    private static int launchMode;
    private static int stateCounter;
    private static byte previousPhase;
    private static int chipsDelta;
    private static int earnedFlags;
    private static int roundCounter;
    public static boolean profileReady;
    private static boolean settingsLoaded;
    private static boolean canResume;
    private static Sprite[] dealerSprites;
    private static int dealerFrame;
    private static int dealerTick;
    private static int[] bestHandCards;
    private static int[] bestHandSuits;
    private static int[] biggestWinCards;
    private static int[] biggestWinSuits;
    private static int[] lowRecordCards;
    private static int[] lowRecordSuits;
    private static int scrollTarget;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int menuTimer;
    private static int unlockFlags;
    private static int previousUnlockFlags;
    private static int messageDuration;
    private static boolean hintsDisabled;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int[] drawList;
    private static int language;
    public static boolean settingsApplied;
    private static int currentLevel;
    private static int storedIndex;
    private static int[][] layoutTable;
    private static int pendingScreen;
    public static byte playMode;
    private static byte buttonStateB;
    private static int choiceIndex;
    private static boolean autoMode;
    private static int maxCombo;
    private static int rewardIndex;
    private static int lastScore;
    private static int playIndex;
    private static int blockCount;
    private static int blinkCounter;
    private static int bonusMultiplier;
    private static String footer;
    private static boolean hasSave;
    private static int transitionType;
    private static int transitionStep;
    private static int transitionFrames;
    private static boolean transitionVisible;
    private static boolean transitionRedraw;
    private static boolean hitEnabled;
    private static int[][] gridCells;
    private static int[][] buttonRects2;
    private static int inputCounter;
    private static int colorIndex;
    private static int cardLevel;
    private static String message;
    public static boolean msgShown;
    private static boolean dialogShown;
    private static int bestScoreA;
    private static int displayRate;
    private static int efficiency;
    private static int doomTimer;
    private static int doomDelay;
    private static int displayScore;
    private static int displayFloor;
    private static int retryCounter;
    private static int previousState;
    private static int gridItemIndex;
    private static boolean canBuy;
    public static boolean raising;
    /**
     * Bet slider level, kept within -1..4. The value -1 means fully retracted.
     */
    private static int betLevel2;
    private static byte rounds;
    private static boolean turnStarted;
    private static int cursorRow;
    private static boolean lastRound;
    private static boolean hasMoreGamesUrl;
    private static int bits;
    /**
     * Frames left before fast-forward turns on.
     */
    private static int skipCountdown;
    private static int pendingState;
    private static boolean resultReady;
    private static int panelColor;
    private static Cell[] slotRow;
    private static boolean hardMode;
    static Sprite[] sprites;
    private static String[] texts;
    private static int selectedBonus;
    private static boolean flagD;
   private static int[][] stageTable;
   private static int modeIndex;
   public static byte gameType;
   private static int fourthValue;
   private static int minLevel;
   private static int[] valueTable;
   private static int slotValue;
   private static boolean roundDone;
   private static int introTimer;
   private static int introStep;
   private static int fadeTarget;
   private static boolean resumeGame;
   private static boolean resetPending;
   private static int loadMode;
   private static int loadIndex;
   private static int loadCount;
   private static boolean loadingDone;
   private static int[] defaultStates;
   private static int[] defaultFrames;
   private static boolean reloadPending;
   private static int[] actorCoords;
   private static int returnScreen;

    static {
        // Tables construites à l'initialisation mais jamais utilisées
        char[][] keypadLetters = {{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        int[] regionA = {-25, -55, 12, -40, 24, -35, 24, 29, 12, 39, -12, 39, -24, 29, -24, -35, -12, -40};
        int[] regionB = {173, 132, 103, 126, 84, 123, 87, 49, 140, 44, 221, 45, 256, 80, 247, 113, 242, 127};
        // These three 40-wide boxes start at x = 0, 50 and 100, leaving a gap of 10 between
        // neighbours.
        int[] rectC = {0, 0, 40, 40};
        int[] rectD = {50, 0, 40, 40};
        int[] rectE = {100, 0, 40, 40};
        // Static field initializers run in source order before this block, so screenWidth and
        // screenHeight already hold 400 and 240 here. That makes rectF {0, 0, 80, 48} and rectG
        // {80, 0, 80, 48}.
        int[] rectF = {0, 0, screenWidth / 5, screenHeight / 5};
        int[] rectG = {screenWidth / 5, 0, screenWidth / 5, screenHeight / 5};
    }

    private static void setSoftkeys(int x, int y) {
        // While a confirmation is pending the right softkey is hidden, whatever the caller passes.
        if (confirmPending) y = -1;
        cursorX3 = x;
        actionCode = y;
    }

    private static void paintSoftkeys() {
        int oldCx = -1, oldAy = -1;

        // While finished, or while the secondary menu is up on screen state 16 without a back
        // request, the codes are saved here and restored at the end. Overrides made during this
        // paint then last for this paint only.
        if (finished) {
            oldCx = cursorX3;
            oldAy = actionCode;
            if (gameMode == 0 || gameMode == 21 || gameMode == 22 || gameMode == 17) {
                setSoftkeys(-1, 2);
            } else if (gameMode != -1 && inputMode != 1) {
                // In other finished modes except -1, nothing is painted unless inputMode is 1. The
                // return comes before any code has changed.
                return;
            }
        } else if (!hasSecondaryMenu || GameBase.currentState != 16 || backRequested) {
            if (GameBase.currentState == 28 && screenId == 88) setSoftkeys(-1, -1);
        } else {
            oldCx = cursorX3;
            oldAy = actionCode;
        }

        // canceled hides both softkeys once and is consumed. Outside the save-and-restore cases
        // the hidden codes stay stored.
        if (canceled) {
            setSoftkeys(-1, -1);
            canceled = false;
        }

        updateSoftkeyState();
        // A key gets a touch rectangle unless its code is negative, or is 4 on the left or 11 on
        // the right.
        if (cursorX3 <= -1 || cursorX3 == 4) blockedA[0] = false; else blockedA[0] = true;
        if (actionCode <= -1 || actionCode == 11) blockedA[1] = false; else blockedA[1] = true;
        // The skip key gets a touch rectangle only while music is on, the game is not finished and
        // rebuyTimer has run out.
        if (musicOn && !finished && rebuyTimer <= 0) blockedA[2] = true;

        int i3 = 35, i4 = 70;
        if (anyFlagSet(blockedA, true)) {
            if (flagTableAlt == null) flagTableAlt = new int[3][4];
            // The table is allocated once, and a row is rewritten only while its key is shown, so
            // a hidden key keeps its previous rectangle. On a 400x240 screen: left {0,205,70,35},
            // right {330,205,70,35}, skip {257,200,75,35}.
            if (blockedA[0])
                flagTableAlt[0] = new int[]{0, screenHeight - i3, i4, i3};
            if (blockedA[1])
                flagTableAlt[1] = new int[]{screenWidth - i4, screenHeight - i3, i4, i3};
            if (blockedA[2])
                flagTableAlt[2] = new int[]{(screenWidth - i4 - i4 - 3), (screenHeight - i3 - 5), 75, i3};
        }

        if (anyFlagSet(blockedA, true)) {
            // Hit and press flags are rebuilt from the pointer on every paint.
            clearFlags(blockedB, false);
            clearFlags(keyPressed, false);
            if (!isPointerInVerticalRange() && !isPointerInScreen()) {
            } else {
                // On screens 98, 102, 24, 25, 51, 1 and 9 the left key is not hit-tested. Further
                // down its frame is not drawn and it is marked as not shown.
                if (!(screenId == 98 || screenId == 102 || screenId == 24 || screenId == 25 || screenId == 51 || screenId == 1 || screenId == 9)) {
                    if (blockedA[0] && isTouchInRect(flagTableAlt[0])) blockedB[0] = true;
                    needsRedraw = true;
                    if (!(screenId == 98 || screenId == 102 || screenId == 24 || screenId == 25 || screenId == 51 || screenId == 1 || screenId == 9)) {
                        if (blockedA[0] && isPointerInRect(flagTableAlt[0])) keyPressed[0] = true;
                    }
                    needsRedraw = true;
                }

                if (blockedA[1] && isTouchInRect(flagTableAlt[1])) blockedB[1] = true;
                needsRedraw = true;
                if (blockedA[1] && isPointerInRect(flagTableAlt[1])) keyPressed[1] = true;
                needsRedraw = true;
                if (blockedA[2] && isTouchInRect(flagTableAlt[2])) blockedB[2] = true;
                needsRedraw = true;
                if (blockedA[2] && isPointerInRect(flagTableAlt[2])) keyPressed[2] = true;
                needsRedraw = true;
            }
        }

        if (cursorX3 > -1) {
            // Left code 4 clears the whole 400x240 area, except in game modes 18–20, and draws a
            // frame instead of a labelled key. Codes 9 and 11 draw nothing.
            if (cursorX3 == 4) {
                if (gameMode != 18 && gameMode != 19 && gameMode != 20)
                    setClip(screenGraphics, 0, 0, 400, 240);
                if (inputMode != 3) {
                    if (cmdFlags[0])
                        frameSprites[6].drawFrame(screenGraphics, 15, 1, 2, 0);
                    else
                        frameSprites[6].drawFrame(screenGraphics, 14, 2, 2, 0);
                    buttonSprites[0].drawFrame(screenGraphics, 29, 16, 17, 0, 0, 0);
                }
            } else if (cursorX3 == 9 || cursorX3 == 11) {
            } else {
                if (!(screenId == 98 || screenId == 102 || screenId == 24 || screenId == 25 || screenId == 51 || screenId == 1 || screenId == 9) && inputMode != 3) {
                    if (blockedB[0]) {
                        frameSprites[6].drawFrame(screenGraphics, 7, flagTableAlt[0][0], flagTableAlt[0][1], 0);
                        System.out.println("*********------anhbtn----softkey_Press_Flag[LSK]=" + blockedB[0]);
                    } else {
                        frameSprites[6].drawFrame(screenGraphics, 6, flagTableAlt[0][0] + 3, flagTableAlt[0][1], 0);
                    }
                } else {
                    blockedA[0] = false;
                }

                // Each label text gets its own x offset inside the 70-pixel key; unlisted labels
                // use 28. NEXT, WEITER and AVANTI are drawn even on the screens listed above.
                if (labels[cursorX3].equals("NEXT")) {
                    drawLabel(textSprites[0], 0, labels[cursorX3], 20, GameBase.screenHeight() - 23, 20);
                } else if (labels[cursorX3].equals("WEITER")) {
                    drawLabel(textSprites[0], 0, labels[cursorX3], 12, GameBase.screenHeight() - 23, 20);
                } else if (labels[cursorX3].equals("AVANTI")) {
                    drawLabel(textSprites[0], 0, labels[cursorX3], 11, GameBase.screenHeight() - 23, 20);
                } else if (!(screenId == 98 || screenId == 102 || screenId == 24 || screenId == 25 || screenId == 51 || screenId == 1 || screenId == 9)) {
                    if (labels[cursorX3].equals("ACEP.")) {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 18, GameBase.screenHeight() - 23, 20);
                    } else if (labels[cursorX3].equals("SUIV.")) {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 21, GameBase.screenHeight() - 23, 20);
                    } else if (labels[cursorX3].equals("SIG.")) {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 25, GameBase.screenHeight() - 23, 20);
                    } else if (labels[cursorX3].equals("DALEJ")) {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 18, GameBase.screenHeight() - 23, 20);
                    } else if (labels[cursorX3].equals("PR\u00d3X")) {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 22, GameBase.screenHeight() - 23, 20);
                    } else {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 28, GameBase.screenHeight() - 23, 20);
                    }
                }
            }
        }

        if (actionCode > -1) {
            if (actionCode == 4) {
                if (gameMode != 18 && gameMode != 19 && gameMode != 20)
                    buttonSprites[0].drawFrame(screenGraphics, 12, GameBase.screenWidth() - (buttonSprites[0].getFrameWidth(12) + 1), GameBase.screenHeight() - 1, 0, 0, 0);
            } else if (actionCode == 9 || actionCode == 11) {
            } else {
                // Frame 1 is the pressed look and frame 0 the normal one; the skip key uses the
                // same pair.
                if (!blockedB[1])
                    frameSprites[6].drawFrame(screenGraphics, 0, flagTableAlt[1][0] - 7, flagTableAlt[1][1] - 1, 0);
                else
                    frameSprites[6].drawFrame(screenGraphics, 1, flagTableAlt[1][0] - 7, flagTableAlt[1][1] - 1, 0);
                // Anchor 17 is HCENTER|TOP, so the label is centred on width − 40, which is x 360
                // at 400 wide.
                drawLabel(textSprites[0], 0, labels[actionCode], (GameBase.screenWidth() - 28) - 12, (GameBase.screenHeight() - 23) - 1, 17);
            }
        }

        if (musicOn) {
            if (!finished && rebuyTimer <= 0 && GameBase.currentState == 16 && !backRequested) {
                if (blockedB[2]) {
                    frameSprites[6].drawFrame(screenGraphics, 1, flagTableAlt[2][0], flagTableAlt[2][1], 0);
                } else {
                    frameSprites[6].drawFrame(screenGraphics, 0, flagTableAlt[2][0], flagTableAlt[2][1], 0);
                }
                // Skip text is centred (anchor 3) at width − 98 − pad; at 400 wide with pad 7 that
                // is x 295. Language indexes above 4 use labels[2].
                int pad = 7;
                switch (languageIndex) {
                    case 0:
                        pad = 7;
                        textSprites[0].drawString(screenGraphics, "SKIP", ((GameBase.screenWidth() - 28) - pad) - 70, GameBase.screenHeight() - 23, 3);
                        break;
                    case 1:
                        pad = 8;
                        textSprites[0].drawString(screenGraphics, "PASSER", ((GameBase.screenWidth() - 28) - pad) - 70, GameBase.screenHeight() - 23 + 1, 3);
                        break;
                    case 2:
                        pad = 7;
                        textSprites[0].drawString(screenGraphics, "\u00dcBERSP.", ((GameBase.screenWidth() - 28) - pad) - 70, GameBase.screenHeight() - 23, 3);
                        break;
                    case 3:
                        pad = 8;
                        textSprites[0].drawString(screenGraphics, "OMITIR", ((GameBase.screenWidth() - 28) - pad) - 70, GameBase.screenHeight() - 23, 3);
                        break;
                    case 4:
                        pad = 8;
                        textSprites[0].drawString(screenGraphics, "SALTA", ((GameBase.screenWidth() - 28) - pad) - 70, GameBase.screenHeight() - 23 + 1, 3);
                        break;
                    default:
                        pad = 9;
                        int yu = ((GameBase.screenWidth() - 28) - pad) - 70;
                        textSprites[0].drawString(screenGraphics, labels[2], yu, GameBase.screenHeight() - 23, 3);
                        break;
                }
            }
        }
        // The restore condition mirrors the save condition at the top.
        if (finished) {
            cursorX3 = oldCx;
            actionCode = oldAy;
        } else if (!hasSecondaryMenu || GameBase.currentState != 16 || backRequested) {
        } else {
            cursorX3 = oldCx;
            actionCode = oldAy;
        }
    }

    private static void clearScreen(int b) {
        setColor(0);
        setClip(0, 0, GameBase.screenWidth(), GameBase.screenHeight());
        fillRect(0, 0, GameBase.screenWidth(), GameBase.screenHeight());
    }

    public static void resetHistory() {
        if (history == null)
            history = new int[60];
        // Unused slots hold -1; the array is created once and then reused.
        for (int i = 0; i < 60; i++)
            history[i] = -1;
        historyCount = 0;
    }

    public static void pushHistory(int packet) {
        // Once 60 values are held, the oldest is shifted out, so entries stay in arrival order,
        // oldest first. resetHistory must run before the first push.
        if (historyCount == 60) {
            System.arraycopy(history, 1, history, 0, 59);
            --historyCount;
        }
        history[historyCount] = packet;
        ++historyCount;
    }

    private static void drawItemList() {
        // settings[4] == 2 hides the panel.
        if (settings[4] == 2) return;
        int m2 = textSprites[0].getWidth() + textSprites[0].getHeight();
        player.resetTurn();

        int counter = 0;
        for (int i = 0; i < player.seats.length; i++)
            if (player.isActive(i)) ++counter;

        int w = GameBase.screenWidth() / 2;
        // The header is one text width plus seven text heights tall; each unit row adds m2, one
        // width plus one height.
        int h = textSprites[0].getWidth() + textSprites[0].getHeight() * 7;
        GameBase.screenGraphics.setColor(0);
        GameBase.fillRect(GameBase.screenGraphics, 0, 0, w, h);
        GameBase.screenGraphics.setColor(28800);
        // The body has one row per active unit plus one text height of margin. 28800 is 0x007080;
        // the border colour below is 0xFFFF00.
        GameBase.fillRect(GameBase.screenGraphics, 0, h, w, m2 * counter + textSprites[0].getHeight());
        GameBase.screenGraphics.setColor(255 * 256 * 256 + 255 * 256);
        GameBase.drawRect(GameBase.screenGraphics, 0, 0, w, h + m2 * counter + textSprites[0].getHeight());
        String text = GameBase.getText(338);
        drawLabel(textSprites[0], 2, text, w / 2, h / 2, 3);

        int unit = h + textSprites[0].getHeight();

        // Units are listed in BattleState.order from entry 8 back to 0. A unit is listed while it
        // has HP or MP left, and hit units use palette 2.
        for (int i3 = 8; i3 >= 0; --i3) {
            int idx = BattleState.order[i3];
            if (player.seats[idx] != null && (player.seats[idx].getChips() > 0 || player.seats[idx].getMp() > 0)) {
                int p;
                if (player.seats[idx].isDone())
                    p = 2;
                else
                    p = 0;

                drawLabel(textSprites[0], p, player.seats[idx].getName(), 2, unit, 20);
                int code = player.seats[idx].code;
                String str = getLocalizedText(code);
                str.charAt(str.length() - 1);
                drawLabel(textSprites[0], p, str, w - 2, unit, 24);
                unit += m2;
            }
        }
    }

    private static void drawProgressBar(int p, int max) {
        setColor(0xFFFFFF);
        fillRect(100, 210 - 3, (200), 3);
        if (p < max) {
            setColor(0x37C0C8);
            // Fill width is 200 / max rounded down, times p. With max 3 and p 2 that is 132
            // pixels; p at or above max fills all 200.
            fillRect(100, 210 - 3, (200 / max) * p, 3);
        } else {
            setColor(0x37C0C8);
            fillRect(100, 210 - 3, 200, 3);
        }
        setColor(0x000000);
        drawRect(100, 210 - 3, (200), 3);
    }

    private static Cell[] loadItems(int id) {
        // Always five entries; an id outside 214–223 gives five nulls.
        Cell[] coEffS = {null, null, null, null, null};

        switch (id) {
            case 214:
                coEffS[0] = new Cell((byte) 12, (byte) 2);
                coEffS[1] = new Cell((byte) 11, (byte) 2);
                coEffS[2] = new Cell((byte) 10, (byte) 2);
                coEffS[3] = new Cell((byte) 9, (byte) 2);
                coEffS[4] = new Cell((byte) 8, (byte) 2);
                break;
            case 215:
                coEffS[0] = new Cell((byte) 9, (byte) 2);
                coEffS[1] = new Cell((byte) 8, (byte) 2);
                coEffS[2] = new Cell((byte) 7, (byte) 2);
                coEffS[3] = new Cell((byte) 6, (byte) 2);
                coEffS[4] = new Cell((byte) 5, (byte) 2);
                break;
            case 216:
                coEffS[0] = new Cell((byte) 12, (byte) 2);
                coEffS[1] = new Cell((byte) 12, (byte) 0);
                coEffS[2] = new Cell((byte) 12, (byte) 1);
                coEffS[3] = new Cell((byte) 12, (byte) 3);
                coEffS[4] = new Cell((byte) 11, (byte) 2);
                break;
            case 217:
                coEffS[0] = new Cell((byte) 12, (byte) 2);
                coEffS[1] = new Cell((byte) 12, (byte) 0);
                coEffS[2] = new Cell((byte) 12, (byte) 1);
                coEffS[3] = new Cell((byte) 11, (byte) 3);
                coEffS[4] = new Cell((byte) 11, (byte) 0);
                break;
            case 218:
                coEffS[0] = new Cell((byte) 10, (byte) 1);
                coEffS[1] = new Cell((byte) 8, (byte) 1);
                coEffS[2] = new Cell((byte) 5, (byte) 1);
                coEffS[3] = new Cell((byte) 4, (byte) 1);
                coEffS[4] = new Cell((byte) 0, (byte) 1);
                break;
            case 219:
                coEffS[0] = new Cell((byte) 9, (byte) 2);
                coEffS[1] = new Cell((byte) 8, (byte) 0);
                coEffS[2] = new Cell((byte) 7, (byte) 0);
                coEffS[3] = new Cell((byte) 6, (byte) 1);
                coEffS[4] = new Cell((byte) 5, (byte) 3);
                break;
            case 220:
                coEffS[0] = new Cell((byte) 11, (byte) 2);
                coEffS[1] = new Cell((byte) 11, (byte) 0);
                coEffS[2] = new Cell((byte) 11, (byte) 1);
                coEffS[3] = new Cell((byte) 5, (byte) 3);
                coEffS[4] = new Cell((byte) 6, (byte) 3);
                break;
            case 221:
                coEffS[0] = new Cell((byte) 11, (byte) 1);
                coEffS[1] = new Cell((byte) 11, (byte) 2);
                coEffS[2] = new Cell((byte) 10, (byte) 0);
                coEffS[3] = new Cell((byte) 10, (byte) 3);
                coEffS[4] = new Cell((byte) 8, (byte) 1);
                break;
            case 222:
                coEffS[0] = new Cell((byte) 10, (byte) 2);
                coEffS[1] = new Cell((byte) 10, (byte) 1);
                coEffS[2] = new Cell((byte) 7, (byte) 0);
                coEffS[3] = new Cell((byte) 3, (byte) 3);
                coEffS[4] = new Cell((byte) 2, (byte) 0);
                break;
            case 223:
                coEffS[0] = new Cell((byte) 11, (byte) 1);
                coEffS[1] = new Cell((byte) 6, (byte) 0);
                coEffS[2] = new Cell((byte) 4, (byte) 3);
                coEffS[3] = new Cell((byte) 2, (byte) 3);
                coEffS[4] = new Cell((byte) 1, (byte) 0);
                break;
        }

        return coEffS;
    }

    private static boolean isRangeEmpty(int base) {
        int sum = 0;
        // Checks the target bytes base+4..base+7, not base..base+3.
        for (int i = (base + 4) - 1; i > base - 1; i--)
            sum += bitBuffer[i + 4];
        return (sum == 0);
    }

    public static void setBitRange(int base, int amount) {
        // Zero clears the four target digits base+4..base+7.
        if (amount == 0) {
            for (int i = (base + 4) - 1; i > base - 1; i--)
                bitBuffer[i + 4] = 0;
            return;
        }
        // For each source digit base..base+3, from the highest weight down, moves as many units as
        // the amount covers into the target digit four places higher. It never moves more than the
        // source digit holds.
        for (int i = (base + 4) - 1; i > base - 1; i--) {
            int max = amount / BitWeights.weights[i - base];
            // This sets max to bitBuffer[i].
            if (bitBuffer[i] < max)
                max -= max - bitBuffer[i];
            bitBuffer[i + 4] += (byte) max;
            amount -= max * BitWeights.weights[i - base];
        }
        // Whatever the source digits could not cover is added to the target digits through
        // writeBits, which caps each one at 8.
        if (amount > 0)
            writeBits(base + 4, amount, 1);
    }

    // mode 0 sets, 1 adds, 2 subtracts; each digit is capped at 8
    private static void writeBits(int base, int amount, int mode) {
        BitStream buf;
        while (amount > 0) {
            // Greedy from the highest-weight digit (index 3) down: each digit takes amount /
            // weights[i] units, at most 8 in one pass.
            for (int i = 3; i > -1; i--) {
                int max = amount / BitWeights.weights[i];
                if (max > 8) max = 8;
                if (mode == 0) bitBuffer[base + i] = (byte) max;
                if (mode == 1) {
                    bitBuffer[base + i] += max;
                    // Only the part that fitted below 8 is counted against amount, so the rest
                    // carries to lower digits and then to the overwrite below.
                    if (bitBuffer[base + i] > 8) {
                        max -= bitBuffer[base + i] - 8;
                        bitBuffer[base + i] = 8;
                    }
                }
                if (mode == 2) {
                    bitBuffer[base + i] -= max;
                    // A digit never goes below 0; only the units actually removed are counted.
                    if (bitBuffer[base + i] < 0) {
                        max += bitBuffer[base + i];
                        bitBuffer[base + i] = 0;
                    }
                }
                amount -= max * BitWeights.weights[i];
            }
            // When adding or subtracting leaves a remainder because digits reached their 8 or 0
            // limit, the digits are overwritten instead (mode 0) with a value read from
            // activePiece for base 8 and from battleData for any other base. A remainder after a
            // mode 0 pass is dropped.
            if (amount > 0) {
                if (mode != 0) {
                    mode = 0;
                    if (base == 8) {
                        buf = activePiece;
                        amount = buf.getChips();
                        continue;
                    }
                    buf = battleData;
                    amount = buf.getChips();
                    continue;
                }
                return;
            }
        }
    }

    /**
     * The sign picks add or subtract, and zero leaves the digits unchanged. Primary digits are
     * bitBuffer[0..3], secondary ones bitBuffer[8..11].
     */
    public static void addToPrimary(int amount) {
        if (amount > 0) writeBits(0, amount, 1);
        if (amount < 0) writeBits(0, -amount, 2);
    }

    public static void setPrimary(int amount) {
        writeBits(0, amount, 0);
    }

    public static void addToSecondary(int amount) {
        if (amount > 0) writeBits(8, amount, 1);
        if (amount < 0) writeBits(8, -amount, 2);
    }

    public static void setSecondary(int amount) {
        writeBits(8, amount, 0);
    }

    private static void drawCornerIcon(int a, int y) {
        buttonSprites[6].setPalette(0);
        buttonSprites[6].drawFrame(screenGraphics, 0, a - 25, y + 20, 0, 0, 0);
    }

    private static void animateSlide() {
        Graphics g = screenGraphics;
        Sprite sl = overlaySprites[18];
        // slidePos rises one step per frame up to slideRange + 2, then falls back to 0, where the
        // animation stops.
        if (confirmed) {
            if (slideReverse) {
                --slidePos;
                if (slidePos < 0) {
                    slidePos = 0;
                    confirmed = false;
                }
            } else {
                ++slidePos;
                if (slidePos > slideRange + 1 + 1) {
                    slidePos = slideRange + 1 + 1;
                    slideReverse = true;
                }
            }
            // y2 is 85 + slideOffset.
            int y2 = ((75) + slideOffset) + 10;
            // At slidePos 0 the two halves sit just beyond the left and right screen edges.
            if (slidePos < 1) {
                int n = slidePos * 200;
                if (GameBase.currentState == 34)
                    sl.setPalette(3);

                int w = GameBase.screenWidth() >> 1;
                sl.drawFrame(g, 6, (n - w), ((y2 - 1) + 102) + 4, 1);
                sl.drawFrame(g, 7, ((GameBase.screenWidth() + w) - n), ((y2 + 1) + 61) + 4, 1);
            } else {
                // At slidePos 1 the band has zero height. From 2 on, n is capped at 15, so the
                // band is 30 pixels tall and centred on y2.
                int n = (slidePos - 1) * 200;
                if (n > 15) n = 15;
                g.setColor(0x103E4F);
                GameBase.fillRect(g, 0, y2 - n, 400, n << 1);
                if (GameBase.currentState == 34) sl.setPalette(3);
                else sl.setPalette(1);
                sl.drawFrame(g, 6, (GameBase.screenWidth() >> 1), ((y2 - n + 102) - 4), 1);
                sl.drawFrame(g, 7, (GameBase.screenWidth() >> 1), ((y2 + n + 61) + 4), 1);
            }
            // The title appears only once the band is fully open.
            if (slidePos > 2) {
                focusItem.setPalette(0);
                focusItem.drawString(g, titleText, 200, y2 - 2, 3);
            }
        }
    }

    private static void drawItems() {
        if (backRequested) return;
        Cell[] board = player.getSlots();
        // Slots are 21 pixels apart and centred on x 200, so five slots start at 158. y is 91, or
        // 172 with hasSpecial.
        int nX = 200 - (board.length >> 1) * 21;
        int y = 91;
        if (player.barDone) y += 81;

        for (int i = 0; i < boxLeft; ++i) {
            BattleState.drawCell(screenGraphics, board[i], 0, nX, y);
            nX += 21;
        }

        boolean slowSlide = false;
        for (int i = 0; i < 9; ++i)
            if (player.isActive(i) && player.seats[i].cellType == 5)
                slowSlide = true;

        // The reveal ends at the array end or at the first null slot, and then sets actionPending.
        if (boxLeft >= board.length || board[boxLeft] == null) {
            actionPending = true;
            return;
        }

        // The incoming icon moves right 15 pixels per frame, or 8 when any active unit has type 5,
        // until it reaches its slot. The slot is then drawn in place, the position resets and
        // boxLeft advances.
        if (itemScrollWait < nX) {
            buttonSprites[4].drawFrame(screenGraphics, 3, itemScrollWait, y, 0, 0, 0);
            if (slowSlide) itemScrollWait += 8;
            else itemScrollWait += 15;
        } else {
            BattleState.drawCell(screenGraphics, board[boxLeft], 0, nX, y);
            itemScrollWait = 0;
            ++boxLeft;
            // Sound plays only in phases 3–5, at volume 0 when sfx is off.
            if (player.getStage() == 4 || player.getStage() == 5 || player.getStage() == 3)
                playMusic(1, 29, 1, sfxEnabled ? 100 : 0, 0);
        }
    }

	private static void drawPlayerStatus(int x, int y,
			boolean showCards, int highlight) {
		Sprite sprite;
		sprite = textSprites[4];
		if ((!(battleData.hasFolded()))
				&& (!(player.busy))) {
			Cell[] cells = ((BitStream) battleData).getCells();
			if (!showCards) {
				if ((inputMode != 2) && (inputMode != 3)
						&& (inputMode != 4)) {
					// elapsed2 stops accumulating once past 2000 ms of idle time. After that
					// tickBlink drives the hint with a 1000 ms period. Input modes 2 to 4 keep it
					// hidden.
					if (elapsed2 <= 2000) {
						elapsed2 += frameDelta;
					}
					if (elapsed2 >= 2000) {
						tickBlink(1000);
					}
				} else {
					blinkState = false;
				}

				if (difficulty2 == 1) {
					buttonSprites[3].paintFrameEx(screenGraphics, 54, 55, 230, 0, 0, 0);
				} else {
					buttonSprites[3].paintFrameEx(screenGraphics, 0, 55, 230, 0, 0, 0);
				}

				// Blinking hint label once the idle delay has elapsed
				if ((gaugeValue == -1) && (elapsed2 >= 2000) && (blinkState)
						&& (!hasSecondaryMenu)
						&& (gameMode != 1)
						&& (!backRequested)) {
					int spacing = sprite.getLineSpacing();
					drawLabelCentered(sprite, 0, getText(13), 55, 225,
							100, 65, 0,
							3);
					sprite.setLineSpacing(spacing);
				}
			} else {
				if ((highlight <= 0) && (elapsed2 > 0)) {
					elapsed2 = 0;
				}
				if ((!flagB) || (touchX == -1) || (touchY == -1)) {
					if (difficulty2 == 1) {
						buttonSprites[3].paintFrameEx(screenGraphics, highlight > 0 ? 55
								: 54,
								55, 230, 0, 0, 0);
					} else {
						buttonSprites[3].paintFrameEx(screenGraphics, highlight > 0 ? 1
								: 0, 55,
								230, 0, 0, 0);
					}
				}

				if ((highlight > 0)
						&& (cells != null)
						&& ((!flagB) || (touchX == -1)
								|| (touchY == -1) || (cmdFlags[9]))) {
					for (int slot = 0; slot < battleData.slots.length; slot++) {
						if ((difficulty2 != 0)
								|| (slot <= 1)) {
							if (cells[slot] != null) {
								// Frame = 2 + kind * 4 + (highlight - 1). Example: kind 1 with
								// highlight 2 gives frame 7.
								int frame = 2 + (
										(cells[slot]
												.getKind() << 2) + (highlight - 1));
								buttonSprites[3]
										.setVariant(((Cell) cells[slot])
												.getColor() - 1);
								// x = 200 - (1 - slot) * 15 - 145, so slot 0 is drawn at 40 and
								// slot 1 at 55. With difficulty2 == 0 only these two slots are
								// drawn.
								buttonSprites[3].paintFrameEx(screenGraphics, frame,
										200 - (1 - slot)
												* 15 - 145, 230, 0, 0, 0);
							}
						}
					}

				}

			}

		} else if (battleData.hasFolded()) {
			Cell[] cells = ((BitStream) battleData).getCells();
			int palette = buttonSprites[3].getPalette();
			// The revealed state draws with palette 1. The previous palette is restored after
			// drawing, so later users of this sprite are unaffected.
			buttonSprites[3].setPalette(1);

			if (!showCards) {
				if ((inputMode != 2) && (inputMode != 3)
						&& (inputMode != 4)) {
					if (elapsed2 <= 2000) {
						elapsed2 += frameDelta;
					}
					if (elapsed2 >= 2000) {
						tickBlink(1000);
					}
				} else {
					blinkState = false;
				}

				if (difficulty2 == 1) {
					buttonSprites[3].paintFrameEx(screenGraphics, 54, 55, 230, 0, 0, 0);
				} else {
					buttonSprites[3].paintFrameEx(screenGraphics, 0, 55, 230, 0, 0, 0);
				}

				if ((gaugeValue == -1) && (elapsed2 >= 2000) && (blinkState)
						&& (!hasSecondaryMenu)
						&& (gameMode != 1)
						&& (!backRequested)) {
					int spacing = sprite.getLineSpacing();
					drawLabelCentered(sprite, 0, getText(13), 55, 225,
							100, 65, 0,
							3);
					sprite.setLineSpacing(spacing);
				}
			} else {
				if (elapsed2 > 0) {
					elapsed2 = 0;
				}
				if (difficulty2 == 1) {
					buttonSprites[3].paintFrameEx(screenGraphics, highlight > 0 ? 55 : 54,
							55, 230, 0, 0, 0);
				} else {
					buttonSprites[3].paintFrameEx(screenGraphics, highlight > 0 ? 1 : 0, 55,
							230, 0, 0, 0);
				}

				if (highlight > 0) {
					for (int slot = 0; slot < battleData.slots.length; slot++) {
						if ((difficulty2 != 0) || (slot <= 1)) {
							int frame = 2 + ((
									cells[slot].getKind() << 2) + (
									highlight - 1));
							buttonSprites[3].setVariant(cells[slot]
									.getColor() - 1);
							buttonSprites[3].paintFrameEx(screenGraphics, frame, 200 - (1 - slot) * 15
									- 145, 230, 0, 0, 0);
						}
					}

				}

			}

			buttonSprites[3].setPalette(palette);
		}
	}

	public static void showMessage(String text, boolean queued) {
		// A queued text waits in messageTitle until the current message closes. Otherwise the text
		// replaces an empty or "\n" message, or is appended on a new line.
		if (queued) {
			messageHasTitle = true;
			messageTitle = text;
		} else if ((messageText == null) || (messageText.equals("\n"))
				|| (messageText.length() < 1)) {
			messageText = text;
		} else {
			messageText = new StringBuffer().append(messageText).append("\n")
					.append(text).toString();
		}
		finished = true;
		// Resetting fadeAlpha restarts the display timeout in tickMessage.
		fadeAlpha = 0;
		needsRedraw = true;
	}

	private static void tickMessage() {
		try {
			paintSoftkeys();
		} catch (Exception e) {
		}
		// Keep the message on screen until it times out or a key dismisses it
		if (((fadeAlpha += frameDelta) < 3000)
				&& (messageText != null)
				&& (keyStates[5] <= 0)
				&& (keyStates[11] <= 0)
				&& ((keyStates[19] >= 0)
						|| ((gameMode != 0)
								&& (gameMode != 21)
								&& (gameMode != 22) && (gameMode != 17)))
				&& ((keyStates[18] >= 0) || (gameMode != -1) || (screenId != 4))
				&& (!keyPressed[0])) {
			// Key 18 did not dismiss in this mode, so its state is cleared to stop it leaking to
			// the screen underneath.
			if (keyStates[18] < 0) {
				resetKeys();
			}
			return;
		}
		needsRedraw = true;
		resetKeys();
		if (messageHasTitle) {
			// messageText must be null before this call, so showMessage replaces the text instead
			// of appending to it. The call also sets finished again and restarts the 3000 ms
			// timeout for the queued title.
			messageText = null;
			showMessage(messageTitle, false);
			messageHasTitle = false;
			messageTitle = null;
		} else {
			finished = false;
			messageText = null;
		}

		resetFlags();
	}

	private static void drawPopup() {
		if ((messageText == null) || (backRequested)) {
			return;
		}
		Sprite overlay = overlaySprites[18];
		int height = getScreenHeight();
		short[] lines;
		// Box height is (lines[0] + 1) rows of lineHeight + spacing, centred on y = 91. Example:
		// lines[0] = 2 with rows of 12 gives 36, so top = 73.
		int textHeight = ((lines = textSprites[4].wrapText(messageText, 300,
				height))[0] + 1)
				* (textSprites[4].getLineHeight() + textSprites[4].getLineSpacing());
		int top = 91 - (textHeight >> 1);
		setColor(0);
		fillRect(0, top, getScreenWidth(), textHeight);
		setColor(16777215);
		overlay.setPalette(1);
		overlay.paintFrame(screenGraphics, 6, getScreenWidth() >> 1, top + 102, 1);
		overlay.paintFrame(screenGraphics, 7, getScreenWidth() >> 1, top + textHeight + 61, 1);
		drawLabelCentered(textSprites[4], 0, messageText, getScreenWidth() >> 1, 91, 300,
				getScreenHeight(), 0, 3);
	}

	private static void setMenu(int menu) {
		animTick = menu;
		headerText = null;
		bodyText = null;
		switch (animTick) {
		case 0:
			headerText = getText(332);
			bodyText = getText(336);
			break;

		case 2:
			headerText = getText(333);
			if (settings[4] != 0)
				bodyText = getText(334);
			else
				bodyText = getText(335);
			break;

		case 3:
		// States 3 and any unknown value leave both header and body null.
		default:
			break;

		case 4:
			headerText = getText(337);
			break;

		case 1:
			headerText = getText(333);
			if (settings[4] == 1)
				bodyText = formatMessage(325);
			else if (settings[4] == 2)
				bodyText = formatMessage(326);
			else
				bodyText = formatMessage(327);
			break;
		}
	}

	private static void restartGame() {
		animFrame = 2;
		setSoftkeys(-1, -1);
		needsRedraw = true;
		setState(8);
	}

	// Draws a message box with two selectable options below it
	private static void drawDialog(String message, String firstOption,
			String secondOption, boolean firstSelected) {
		// The trailing "\n " adds a blank row below the text, which the wrap count includes.
		message = new StringBuffer().append(message).append("\n ")
				.toString();
		// Drawing happens only while dirty3 is set; deactivate sets it again for most screens.
		if (dirty3) {
			Sprite font;
			Sprite frame = frameSprites[6];

			(font = textSprites[2]).setPalette(0);

			int lineHeight = font.getLineHeight();

			int spacing = font.getLineSpacing() + 4;

			// Height is (wrapped lines + 4) rows plus 45 px, where a row is lineHeight +
			// lineSpacing + 4. Example: 3 lines with 10 + 2 + 4 per row gives 7 * 16 + 45 = 157.
			int boxHeight = ((textWidths = font.wrapText(message,
					(getScreenWidth() << 1) / 3, getScreenHeight()))[0] + 4)
					* (lineHeight + spacing) + 45;

			int boxTop = (getScreenHeight() - boxHeight >> 1) - 10;

			if (currentState == 9) {
				screenGraphics.drawImage(backgroundImage, 0, 0, 0);
			}
			if (menuType == 4 || (currentState == 16 && menuType == 0)) {
				buttonSprites2[6].paintFrame(screenGraphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
			}
			setClip(0, 0, getScreenWidth(), getScreenHeight());
			screenGraphics.setColor(1180977);
			fillRect(0, boxTop, getScreenWidth(), boxHeight);
			screenGraphics.setColor(16777215);
			fillRect(0, boxTop + 102 - 102, getScreenWidth(), 1);
			fillRect(0, boxTop + boxHeight + 61 - 62, getScreenWidth(), 1);
			font.drawWrappedString(screenGraphics, message, textWidths, centerX, 50, 0, -1,
					3);
			// With the pointer outside both ranges, neither option is drawn as selected.
			if (!isPointerInVerticalRange() && !isPointerInScreen()) {
				gridHitIndex = -1;
			}

			if (gridHitIndex == -1) {
				// For screen -1 or 92 with the bonus enabled, a centred layout is used (frames
				// 10/11, first option in palette 2). Otherwise frames 0/1 are offset left of
				// centre.
				if ((screenId != -1) && (screenId != 92)
						|| (!hasBonus)) {
					frame.paintFrame(screenGraphics, 0, centerX - 40 + 3,
							100, 0);
					frame.paintFrame(screenGraphics, 0, centerX - 40 + 3,
							145, 0);
					font.setPalette(0);
					font.drawString(screenGraphics, firstOption, centerX, 119, 3);
					font.drawString(screenGraphics, secondOption, centerX, 160, 3);
				} else {
					frame.paintFrame(screenGraphics, 10, getScreenWidth() >> 1,
							118, 0);
					frame.paintFrame(screenGraphics, 10, getScreenWidth() >> 1,
							159, 0);
					font.setPalette(2);
					font.drawString(screenGraphics, firstOption, centerX, 119, 3);
					font.setPalette(0);
					font.drawString(screenGraphics, secondOption, centerX, 160, 3);
				}
			} else if (firstSelected) {
				if ((screenId != -1) && (screenId != 92)
						|| (!hasBonus)) {
					frame.paintFrame(screenGraphics, 1, centerX - 40 + 3,
							100, 0);
					frame.paintFrame(screenGraphics, 0, centerX - 40 + 3,
							145, 0);
					font.setPalette(0);
					font.drawString(screenGraphics, firstOption, centerX, 119, 3);
					font.drawString(screenGraphics, secondOption, centerX, 160, 3);
				} else {
					frame.paintFrame(screenGraphics, 11, getScreenWidth() >> 1,
							118, 0);
					frame.paintFrame(screenGraphics, 10, getScreenWidth() >> 1,
							159, 0);
					font.setPalette(2);
					font.drawString(screenGraphics, firstOption, centerX, 119, 3);
					font.setPalette(0);
					font.drawString(screenGraphics, secondOption, centerX, 160, 3);
				}
			} else if ((screenId != -1) && (screenId != 92)
					|| (!hasBonus)) {
				frame.paintFrame(screenGraphics, 0, centerX - 40 + 3,
						100, 0);
				frame.paintFrame(screenGraphics, 1, centerX - 40 + 3,
						145, 0);
				font.setPalette(0);
				font.drawString(screenGraphics, firstOption, centerX, 119, 3);
				font.drawString(screenGraphics, secondOption, centerX, 160, 3);
			} else {
				frame.paintFrame(screenGraphics, 10, getScreenWidth() >> 1,
						118, 0);
				frame.paintFrame(screenGraphics, 11, getScreenWidth() >> 1,
						159, 0);
				font.setPalette(2);
				font.drawString(screenGraphics, firstOption, centerX, 119, 3);
				font.setPalette(0);
				font.drawString(screenGraphics, secondOption, centerX, 160, 3);
			}
		}

	}

	// Draws a small triangular arrow line by line in the given direction
	private static void drawArrow(int direction, int x, int y,
			int size, int color) {
		// Eight lines whose length steps by 2 between 1 and 15, giving an 8 by 15 triangle.
		// Direction 0 grows rightward (tip on the left), 1 shrinks (tip on the right), 2 grows
		// downward (tip on top) and 3 shrinks (tip at the bottom).
		setColor(color);
		switch (direction) {
		case 0:
			y += 7;
			for (int len = 1; len <= 15; len += 2) {
				drawLine(x, y, x, y + len);
				y--;
				x++;
			}

			break;

		case 1:
			for (int len = 15; len > 0; len -= 2) {
				drawLine(x, y, x, y + len);
				y++;
				x++;
			}

			break;

		case 2:
			x += 7;
			for (int len = 1; len <= 15; len += 2) {
				drawLine(x, y, x + len, y);
				x--;
				y++;
			}

			break;

		case 3:
			for (int len = 15; len > 0; len -= 2) {
				drawLine(x, y, x + len, y);
				y++;
				x++;
			}
			break;
		}
	}

	public static void setProgress(int index) {
		if (extraLoader == null) {
			return;
		}
		extraLoader.setAnimation(-1, -1);
		// Animations for difficulty2 == 1 sit 9 indices above the others. The reset to -1 comes
		// first so the new animation starts cleanly.
		if (difficulty2 == 1)
			extraLoader.setAnimation(index + 9, 1);
		else
			extraLoader.setAnimation(index, 1);
		elapsedTime = 0;
	}

	public static void clearProgress(int index) {
		if (extraLoader == null) {
			return;
		}
		extraLoader.setAnimation(-1, -1);
		// The index argument is not used; the bar always returns to its base animation.
		if (difficulty2 == 1)
			extraLoader.setAnimation(9, -1);
		else
			extraLoader.setAnimation(0, -1);
		elapsedTime = 0;
	}

	private static boolean isBarActive() {
		// The bar counts as active while off frame 0, or right after a set/clear has zeroed
		// elapsedTime.
		return (extraLoader != null)
				&& ((extraLoader.getFrame() != 0) || (elapsedTime == 0));
	}

	public static void updateBar(int x, int y, int delta) {
		if (extraLoader == null) {
			return;
		}
		extraLoader.paint(x, y);
		// Advances one frame once elapsedTime reaches frameDuration * 80 ms. Example: a duration
		// of 2 steps every 160 ms.
		if ((isBarActive())
				&& ((elapsedTime += delta) >= extraLoader.getFrameDuration()
						* 80)) {
			elapsedTime = 0;
			extraLoader.advance(1);
		}
		if ((gameMode >= 3) && (gameMode <= 11)
				&& (player.getActiveCount() > 1)
				&& ((!activePiece.hasFolded()) || ((activePiece.hasFolded())
						&& (isBarActive())))) {
			extraLoader.tick();
		}
		if (extraLoader.isDone()) {
			clearProgress(0);
		}
	}

	public GameScreen(Object app, Object display) {
		super(app, display);
		instance = this;
		midlet = (GloftTHM2) app;
		frameSprites = new Sprite[7];
		pendingActionId = -1;
		actionCode = -1;
		inputType = -1;
		forceFold = false;
		active = false;

		moreGamesUrl = ((MIDlet) midlet).getAppProperty("more_games_url");
		moreGamesStatus = ((MIDlet) midlet).getAppProperty("more_games_status");

		// The bonus is enabled only when both properties exist and the status equals "on" in any
		// letter case.
		hasBonus = ((moreGamesUrl != null) && (moreGamesStatus != null) && ((moreGamesStatus
				.toLowerCase()).equals("on"
				.toLowerCase())));

		// The flag is true for any URL-SUPPORT value except a missing one or "0".
		debugFlag = (shopUrl = ((MIDlet) midlet).getAppProperty("URL-SUPPORT")) != null
				&& !(shopUrl.equals("0"));
		System.out.println(new StringBuffer().append("").append(
				debugFlag).append(" ").append(shopUrl).toString());
	}

	private static void initSprites() {
		buttonSprites = new Sprite[14];
		hudSprites = new Sprite[9];
		buttonSprites2 = new Sprite[9];
		// Second names for the same arrays.
		screenSprites = buttonSprites2;
		keysPressed = keyHeld;
		arrowHighlighted = buttonPressed2;
		touchAreaEnabled = buttonFlags;
		effectSprites = new Sprite[29];
		allSlots = new Sprite[29];
		bossSprites = new Sprite[7];
		textSprites = new Sprite[8];
		// The lesson loader reads its seat actors' states, frames and positions under these second names.
		defaultStates = yOffsets;
		defaultFrames = flipFlags;
		actorCoords = hitRects;
		labels = new String[18];
		settings = new int[17];
		actionCounts = new int[15];
		// No table choice is queued at the start: at 0 the first decision was taken as a call.
		gaugeValue = -1;
		animFrame = 0;
		confirmPending2 = false;
		gameOver2 = false;
		phase = 9;
		soundEnabled = false;
		sfxEnabled = false;

		dirty2 = true;
		needsRedraw = true;

		dirty3 = true;
		levelData2 = new int[54];
		eventTable = new int[60];
		textWidths = new short[400];
		randomPicks = new int[5];

		bestScoresA = new int[5];
		bestTurnsA = new int[5];
		inputFlags = new int[5];

		bestScoresB = new int[5];
		bestTurnsB = new int[5];

		bestScoresC = new int[5];
		bestTurnsC = new int[5];
		// Second names for the same arrays.
		drawList = eventTable;
		communityCards = randomPicks;
		bestHandCards = bestScoresA;
		bestHandSuits = bestTurnsA;
		biggestWinCards = bestScoresB;
		biggestWinSuits = bestTurnsB;
		lowRecordCards = bestScoresC;
		lowRecordSuits = bestTurnsC;

		clearKeyMap();
		mapKey(true, -1, 1);
		mapKey(true, -2, 2);
		mapKey(true, -3, 3);
		mapKey(true, -4, 4);
		mapKey(false, -7, 19);
		// Digit keys '0'..'9'
		for (int i = 0; i < 10; i++) {
			// Key codes 48 to 57 ('0' to '9') map to actions 6 to 15.
			mapKey(false, i + 48, i + 6);
		}

		// The '*' (42) and '#' (35) keys map to actions 16 and 17.
		mapKey(false, 42, 16);
		mapKey(false, 35, 17);
	}

	public static GameScreen getInstance() {
		return instance;
	}

	public static String getLocalizedText(int id) {
		return getString(id);
	}

	public final void activate() {
		// Repeated calls are ignored, so channels are stopped only on the inactive-to-active
		// transition.
		if (isActive)
			return;
		isActive = true;
		AnimationPlayer.stop(0);
		AnimationPlayer.stopAll();
	}

	public final void deactivate() {
		if (!isActive)
			return;
		isActive = false;
		repaintAll = true;
		needsRedraw = true;
		dirtyFlags |= 8;
		// Screens 4, 36, 37 and 43 keep dirty3 unchanged, so their dialog box is not redrawn on
		// resume.
		if ((screenId != 4) && (screenId != 37)
				&& (screenId != 36)
				&& (screenId != 43)) {
			dirty3 = true;
		}
		dirtyMask |= 1;
		fadeTimer = 10;
	}

	private static void releaseResources() {
		// A failed write is ignored, so teardown always continues.
		try {
			Connection.write(" ", languageIndex);
		} catch (Exception e) {
		}
		setState(21);
		if (!hasBonus) {
			releaseWidgets();
		}
		deferredQuit = false;
		writeSlotHeader(false);
		needsRedraw = false;
		System.gc();
	}

	public static byte getGameMode() {
		return gameMode;
	}

	// Picks five distinct entries from the pool without repetition
	private static void shuffleSlots() {
		// Five distinct picks, tracked as bits in used. Each draw is turned into the choice-th
		// still-unused index. Example: used = 0b00101 and choice = 1 skips indices 0 and 2 and
		// lands on index 3. remaining drops by one per pick, so the draw range shrinks along with
		// the unused set.
		int used = 0;
		int remaining = BitStream.pool.length;
		for (int pick = 0; pick < 5; pick++) {
			int choice = random(0, remaining);
			int free = 0;
			for (int bit = 0; bit < 5; bit++) {
				if ((used & 1 << bit) != 0) {
					continue;
				}
				if (choice == free) {
					choice = bit;
					break;
				}
				free++;
			}

			used |= 1 << choice;
			remaining--;
			randomPicks[pick] = BitStream.pool[choice];
		}

		currentWaypoint = 0;
	}

    /**
     * Runs one loading step per call. States above 15 all run case 15, and originalState keeps the
     * real value, so states 15 to 23 pick pieces 0 to 8 through posIdx.
     */
    private static void dispatchState(int state) {
        int originalState = state;
        if (state > 15) {
            state = 15;
        }
        // advanceMode is 1 when settings[4] is 2, the session is over, or dirtyB is set. Most
        // cases then load only a reduced set of sprites.
        int advanceMode = settings[4] != 2 && !gameOver2 && !dirtyB ? 0 : 1;
        // A table released on the way to the menus (clearState drops the animations) has its events,
        // HUD panels and animations loaded whole in steps 7 to 10; only a table still held keeps them.
        if (state == 7) tableReleased = animations == null;
        if (tableReleased && state >= 7 && state <= 10) advanceMode = 0;
        pauseFlag = false;

        switch (state) {
            case 0:
                hasHint = false;
                if (gameOver2) {
                    // An ended session is reset before the text is loaded. phase2 then moves to 2.
                    clearState(false);
                }
                GameBase.loadText(languageCode, 3);
                if (confirmPending2 || gameOver2) {
                    phase2 = 2;
                    pauseFlag = true;
                }
                break;

            case 1: {
                clearStage();
                int mode = settings[4];
                int variant = settings[5];
                // A pressed button in any mode but 1 is cleared here along with the secondary
                // menu, so the rebuild below runs.
                if (buttonPressed && mode != 1) {
                    buttonPressed = false;
                    if (hasSecondaryMenu) {
                        hasSecondaryMenu = false;
                    }
                }
                if (!adFlag && !buttonPressed) {
                    if (mode == 0) {
                        int stake = settings[7];
                        int tier = settings[1];
                        // Stake 0 gives 10/20, stake 1 gives 50/100, and anything else gives
                        // 100/200 in settings[9] and [10].
                        if (variant == 1) {
                            if (stake == 0) {
                                settings[9] = 10;
                                settings[10] = 20;
                            } else if (stake == 1) {
                                settings[9] = 50;
                                settings[10] = 100;
                            } else {
                                settings[9] = 100;
                                settings[10] = 200;
                            }
                            // Variant 1 uses map tier directly, other variants use tier + 3.
                            settings[2] = tier + 0;
                        } else {
                            settings[2] = tier + 3;
                            settings[8] = 1;
                        }
                        // Tier 0 gives 30, tier 1 gives 60, and higher tiers give 100.
                        if (tier == 0) {
                            settings[11] = 30;
                        } else if (tier == 1) {
                            settings[11] = 60;
                        } else {
                            settings[11] = 100;
                        }
                        settings[12] = 8;
                        settings[16] = 1;
                        baseLevel = 0;
                        chipsDelta = 0;
                        earnedFlags = 0;
                    } else if (mode == 1) {
                        int stage = settings[6];
                        if (variant == 1) {
                            settings[2] = bidTable[stage][0];
                            settings[9] = bidTable[stage][6];
                            settings[10] = bidTable[stage][7];
                            settings[11] = bidTable[stage][1];
                            settings[12] = bidTable[stage][2];
                            settings[16] = bidTable[stage][3];
                            // Without a restored save, baseLevel starts from bonusBase and the
                            // same amount is taken off animFrame4.
                            if (!dirtyA) {
                                baseLevel = bonusBase;
                                animFrame4 -= bonusBase;
                            }
                        } else {
                            // The fallback table is used only when no saved stage loads. Stage 0
                            // then goes to phase 6 and every later stage to phase 9.
                            if (!loadSavedStage()) {
                                settings[2] = fallbackStageTable[stage][0];
                                settings[8] = fallbackStageTable[stage][4];
                                settings[11] = fallbackStageTable[stage][1];
                                settings[12] = fallbackStageTable[stage][2];
                                settings[16] = fallbackStageTable[stage][3];
                                settings[3] = 0;
                                baseLevel = fallbackStageTable[stage][5];
                            }
                            if (stage == 0) {
                                phase = 6;
                            } else {
                                phase = 9;
                            }
                        }
                        chipsDelta = 0;
                        earnedFlags = 0;
                    } else {
                        int tier = settings[1];
                        if (tier == 0) {
                            settings[11] = 30;
                        } else if (tier == 1) {
                            settings[11] = 60;
                        } else {
                            settings[11] = 100;
                        }
                        settings[8] = 1;
                        settings[2] = tier + 3;
                    }

                    int mapId = settings[2];
                    GameBase.openPack("/16");
                    // mapData is read from pack /16 before BattleState is constructed from
                    // settings.
                    BattleState.mapData = (byte[]) GameBase.readData(mapId);
                    GameBase.closePack();
                    bitBuffer = new byte[16];
                    player = new BattleState(settings);
                    buttonStateA = -1;
                    battleData = new BitStream((byte) 9, player, 0);
                    // Settings from levelData2 are applied only when advanceMode is 0 or dirtyB is
                    // set.
                    if (advanceMode == 0 || dirtyB) {
                        player.loadSettings(levelData2);
                    }
                    // With dirtyA, slot 0 takes the current global selections and the other slots
                    // come from the save. Otherwise the preset follows phase, which the stage
                    // branch above may just have set.
                    if (dirtyA) {
                        player.cellTypes[0] = modelId;
                        player.cardSets[0] = cardSet;
                        player.betLevels[0] = betLevel;
                        // Slots 1 and up read cell types, bet levels and card sets from offsets
                        // 494, 503 and 512 plus the slot index, so slot 1 reads bytes 495, 504 and
                        // 513.
                        for (int i = 1; i < player.cellTypes.length; i++) {
                            player.cellTypes[i] = saveData[currentSlot][i + 494];
                            player.betLevels[i] = saveData[currentSlot][i + 503];
                            player.cardSets[i] = saveData[currentSlot][i + 512];
                        }
                    } else {
                        player.applyPreset(phase);
                    }
                    player.setup(battleData, levelData2, bonusBase);
                    for (int i = 0; i < 5; i++) {
                        inputFlags[i] = -1;
                    }

                    // Restore the game state stored in the selected save slot
                    if (dirtyA) {
                        player.dealerSeat = saveData[currentSlot][398];
                        player.spawnIndex = saveData[currentSlot][399];
                        player.historyLength = saveData[currentSlot][400];
                        // spawnPoints holds x,y pairs, so spawn index 3 reads entries 6 and 7.
                        if (player.moveCount == 0) {
                            player.spawnX = BattleState.spawnPoints[player.spawnIndex << 1];
                            player.spawnY = BattleState.spawnPoints[(player.spawnIndex << 1) + 1];
                        }
                        for (int i = 0; i < randomPicks.length; i++) {
                            randomPicks[i] = saveData[currentSlot][i + 575];
                        }
                        currentWaypoint = saveData[currentSlot][580];
                        for (int i = 0; i < 9; i++) {
                            int offset = i * 10;
                            int amount;
                            // Each piece has a 10-byte record from offset 401: x, y, targetX,
                            // targetY, frame and direction at +0 to +5, then an int amount at +6.
                            // An amount of -1 clears the piece. The nine records end at 490.
                            if ((amount = GameBase.readInt(saveData[currentSlot], offset + 401 + 6)) == -1) {
                                player.seats[i] = null;
                            }
                            if (player.seats[i] == null) {
                                player.cellTypes[i] = -1;
                                player.betLevels[i] = 0;
                                player.cardSets[i] = 0;
                            } else {
                                BitStream piece = player.seats[i];
                                piece.avatar = saveData[currentSlot][offset + 401];
                                piece.color = saveData[currentSlot][offset + 401 + 1];
                                piece.skill = saveData[currentSlot][offset + 401 + 2];
                                piece.style = saveData[currentSlot][offset + 401 + 3];
                                piece.status = saveData[currentSlot][offset + 401 + 5];
                                piece.mood = saveData[currentSlot][offset + 401 + 4];
                                piece.setAmount(amount);
                                // Slot 0 keeps the cell values set at 190. Other slots are
                                // re-encoded, and in mode 2 or under dirtyB their type comes from
                                // randomPicks[currentWaypoint].
                                if (i != 0) {
                                    byte type = player.cellTypes[i];
                                    byte level = player.betLevels[i];
                                    byte set = player.cardSets[i];
                                    if (player.mode == 2 || dirtyB) {
                                        type = (byte) randomPicks[currentWaypoint];
                                    }
                                    piece.cellCode = BattleState.encodeCell(level, set, type);
                                    piece.cellType = type;
                                    piece.betLevel = level;
                                    piece.cardSet = set;
                                }
                                // Kind 9 takes the global bet level and card set. Kinds outside 5
                                // to 8 get bet level -1 and card set 0.
                                if (piece.kind() == 9) {
                                    piece.betLevel = betLevel;
                                    piece.cardSet = cardSet;
                                } else if (piece.kind() < 5 || piece.kind() > 8) {
                                    piece.betLevel = -1;
                                    piece.cardSet = 0;
                                }
                            }
                            // With variant 1, a betting piece's saved amount is taken from counter
                            // 1 again and becomes baseLevel, and animFrame4 is set to its
                            // negative.
                            if (variant == 1 && player.seats[i] != null && player.seats[i].isDone()) {
                                baseLevel = amount;
                                setStat(1, getStat(1) - amount);
                                animFrame4 = -amount;
                            }
                        }
                        player.smallBlind = saveData[currentSlot][491];
                        player.bigBlind = saveData[currentSlot][492];
                        player.handNumber = saveData[currentSlot][493];
                        for (int i = 0; i < 6; i++) {
                            player.playerTotals[i] = GameBase.readInt(saveData[currentSlot], 521 + (i << 2));
                        }
                        for (int i = 0; i < 6; i++) {
                            player.enemyTotals[i] = GameBase.readInt(saveData[currentSlot], 545 + (i << 2));
                        }
                        for (int i = 0; i < player.unlocked.length; i++) {
                            player.unlocked[i] = saveData[currentSlot][i + 569] != 0;
                        }
                        player.turnIndex = saveData[currentSlot][574];
                        for (int i = 0; i < actionCounts.length; i++) {
                            actionCounts[i] = GameBase.readInt(saveData[currentSlot], 581 + (i << 2));
                        }
                        bestScoreA = saveData[currentSlot][641];
                        for (int i = 0; i < 5; i++) {
                            bestScoresA[i] = saveData[currentSlot][i + 642];
                            bestTurnsA[i] = saveData[currentSlot][i + 647];
                        }
                        bestScoreB = GameBase.readInt(saveData[currentSlot], 652);
                        bestTurnB = saveData[currentSlot][656];
                        for (int i = 0; i < 5; i++) {
                            bestScoresB[i] = saveData[currentSlot][i + 657];
                            bestTurnsB[i] = saveData[currentSlot][i + 662];
                        }
                        bestScoreC = GameBase.readInt(saveData[currentSlot], 667);
                        bestTurnC = saveData[currentSlot][671];
                        for (int i = 0; i < 5; i++) {
                            bestScoresC[i] = saveData[currentSlot][i + 672];
                            bestTurnsC[i] = saveData[currentSlot][i + 677];
                        }
                        // historyCount is capped at 60, the number of hand ranks stored from
                        // offset 682. Sixty 4-byte ints fill bytes 682 to 921.
                        if (player.historyLength > 60) {
                            historyCount = 60;
                        } else {
                            historyCount = player.historyLength;
                        }
                        for (int i = 0; i < 60; i++) {
                            history[i] = GameBase.readInt(saveData[currentSlot], 682 + (i << 2));
                        }
                        BattleState.blindLevel = saveData[currentSlot][922];
                        for (int i = 0; i < 9; i++) {
                            BattleState.lastBets[i] = GameBase.readInt(saveData[currentSlot], 923 + (i << 2));
                        }
                    }
                    break;
                }
                // Reached only when adFlag or buttonPressed skipped the rebuild above. It
                // refreshes slot 0 of the existing player with the current selections.
                if (player != null) {
                    player.cellTypes[0] = modelId;
                    player.cardSets[0] = cardSet;
                    player.betLevels[0] = betLevel;
                    player.seats[0].betLevel = betLevel;
                    player.seats[0].cardSet = cardSet;
                    player.seats[0].reset();
                }
                break;
            }

            case 2: {
                if (advanceMode != 0) {
                    GameBase.openPack("/12");
                    int set = randomPicks[currentWaypoint];
                    int i = 0 + set;
                    allSlots[i] = createPanel(i, 0);
                    GameBase.closePack();
                    break;
                }

                byte[] types = player.collectTypes();
                int[] start = new int[types.length];
                for (int i = 0; i < start.length; i++) {
                    start[i] = types[i];
                }
                int[] order = GameBase.sortOrder(start);

                GameBase.openPack("/10");
                for (int i = 0; i < types.length; i++) {
                    byte mix = types[order[i]];
                    if (mix != -1) {
                        // Type 9 is drawn with the player's default cell. Types 6 and 8 share the
                        // panels of 5 and 7.
                        if (mix == 9) mix = modelId;
                        if (mix == 6) mix = 5;
                        else if (mix == 8) mix = 7;

                        if (effectSprites[mix + 0] == null) {
                            effectSprites[mix + 0] = createPanel(mix + 0, 0);
                        }
                    }
                }
                // The palettes are read while pack /10 is still open, so this must stay before
                // closePack.
                if (effectSprites[0 + 5] != null) {
                    for (int i = 0; i < 2; i++) {
                        byte[] buf = GameBase.readBytes(i + 9);
                        effectSprites[0 + 5].loadPalette(i, buf);
                    }
                }
                if (effectSprites[0 + 7] != null) {
                    for (int i = 0; i < 2; i++) {
                        byte[] buf = GameBase.readBytes(i + 19);
                        effectSprites[0 + 7].loadPalette(i, buf);
                    }
                }

                GameBase.closePack();
                break;
            }

            case 3:
                if (advanceMode == 0) {
                    byte[] types = player.collectTypes();
                    int[] start = new int[types.length];
                    for (int i = 0; i < start.length; i++) {
                        start[i] = types[i];
                    }
                    int[] order = GameBase.sortOrder(start);

                    boolean needBug = false;
                    boolean needMagic = false;

                    GameBase.openPack("/12");
                    for (int i = 0; i < types.length; i++) {
                        byte mix = types[order[i]];
                        // Empty slots and type 9 need no boss panel.
                        if (mix == -1 || mix == 9) continue;
                        int level = clampLevel(mix);
                        // Levels 5 and 6 come from pack /11 entries 0 and 1. They are loaded after
                        // /12 is closed.
                        if (level == 5) {
                            needBug = true;
                        } else if (level == 6) {
                            needMagic = true;
                        } else if (bossSprites[level - 0] == null) {
                            bossSprites[level - 0] = createPanel(level - 0, 0);
                            initRow(bossSprites[level - 0], 0);
                            bossSprites[level - 0].freeSourceData();
                        }
                    }
                    GameBase.closePack();

                    if (needBug || needMagic) {
                        GameBase.openPack("/11");
                        if (needBug && bossSprites[0 + 5] == null) {
                            bossSprites[0 + 5] = createPanel(0, 0);
                        }
                        if (needMagic && bossSprites[0 + 6] == null) {
                            bossSprites[0 + 6] = createPanel(1, 0);
                        }
                        GameBase.closePack();
                    }
                }

                if (confirmPending2) {
                    phase2 = 15;
                    pauseFlag = true;
                }
                // This check comes after confirmPending2, so an ended session always sets phase2
                // to 7.
                if (gameOver2) {
                    phase2 = 7;
                    pauseFlag = true;
                }
                break;

            case 4:
                // Index 4 refers to the same sprite object as index 0.
                textSprites[4] = textSprites[0];
                break;

            case 6:
                GameBase.closePack();
                break;

            case 7: {
                byte code = player.stageId();
                // In advance mode only HUD panels 2 and 6 are loaded, and only if they are still
                // null. The event table is left as it is.
                if (advanceMode != 0) {
                    GameBase.openPack("/13");
                    int slot = currentFrame();
                    if (hudSprites[0 + 2] == null) {
                        hudSprites[0 + 2] = createPanel(2, 0);
                        hudSprites[0 + 2].setPalette(slot);
                    }
                    if (hudSprites[0 + 6] == null) {
                        hudSprites[0 + 6] = createPanel(6, 0);
                        hudSprites[0 + 6].setPalette(0);
                    }
                    GameBase.closePack();

                    if (gameOver2) {
                        phase2 = 11;
                        pauseFlag = true;
                    }
                    break;
                }

                eventCount = 0;
                slotCount = 0;

                GameBase.openPack("/14");
                byte[] buf = GameBase.readBytes(code + 0);
                GameBase.closePack();

                int j = 0;
                short[] data = new short[20];

                // Each record: a field count followed by that many little-endian 16-bit values
                while (j < buf.length) {
                    int k = buf[j++] & 0xFF;
                    // A zero count consumes only its own byte and adds no event.
                    if (k == 0) continue;

                    for (int idx = 0; idx < k; idx++) {
                        data[idx] = (short) ((buf[j++] & 0xFF) | ((buf[j++] & 0xFF) << 8));
                    }

                    // Packs one event into three ints. Word 0 holds data[1] in the low 16 bits and
                    // data[2] in the high 16. Word 1 holds data[3], data[4], data[5] and data[8]
                    // in bytes 0 to 3. Word 2 holds data[7]. Fields past the record's own count
                    // keep whatever an earlier record left in data.
                    eventTable[eventCount * 3] = (data[1] & 0xFFFF) | ((data[2] & 0xFFFF) << 16);
                    eventTable[eventCount * 3 + 1] = data[3] & 0xFF;
                    // A stored -1 becomes 255, which marks an event with no animation. Cases 9 and
                    // 10 test that byte against 255.
                    if (data[4] == -1) data[4] = 255;
                    eventTable[eventCount * 3 + 1] |= (data[4] & 0xFF) << 8;
                    eventTable[eventCount * 3 + 1] |= (data[5] & 0xFF) << 16;
                    eventTable[eventCount * 3 + 1] |= (data[8] & 0xFF) << 24;
                    eventTable[eventCount * 3 + 2] = data[7] & 0xFF;

                    // slotCount sizes the animations array, and case 10 fills one entry for each
                    // event with this byte below 255. Both counts must use the same test or case
                    // 10 runs past the array.
                    if (((eventTable[eventCount * 3 + 1] >> 8) & 0xFF) != 255) {
                        slotCount++;
                    }
                    eventCount++;
                }

                animations = new AnimationPlayer[slotCount];
                break;
            }

            case 8:
                GameBase.openPack("/7");
                frameSprites[0 + 3] = createPanel(3, 0);
                GameBase.closePack();

                // First pass marks every HUD index used by an event with a placeholder. The second
                // pass replaces only marked indices 0 to 8 with real panels, so unused panels are
                // never loaded.
                if (advanceMode == 0) {
                    for (int i = 0; i < eventCount; i++) {
                        int j2 = eventTable[i * 3 + 1] & 0xFF;
                        if (hudSprites[0 + j2] == null) {
                            hudSprites[0 + j2] = new Sprite();
                        }
                    }

                    GameBase.openPack("/13");
                    for (int i = 0; i < 9; i++) {
                        if (hudSprites[0 + i] != null) {
                            hudSprites[0 + i] = createPanel(i, 0);
                        }
                    }
                    GameBase.closePack();
                }
                break;

            case 9:
                GameBase.openPack("/13");
                overlaySprites[0 + 18] = createPanel(8, 0);
                GameBase.closePack();

                if (advanceMode == 0) {
                    for (int i = 0; i < eventCount; i++) {
                        int j3 = eventTable[i * 3 + 1] & 0xFF;
                        if (hudSprites[0 + j3] != null) {
                            if (j3 == 2) {
                                // HUD panel 2 follows currentFrame. The others use the frame
                                // stored in word 2 of their event.
                                int slot = currentFrame();
                                hudSprites[0 + j3].setPalette(slot);
                            } else {
                                hudSprites[0 + j3].setPalette(eventTable[i * 3 + 2] & 0xFF);
                            }
                        }
                    }
                }
                break;

            case 10:
                if (advanceMode == 0) {
                    int idx = 0;
                    for (int i = 0; i < eventCount; i++) {
                        if (((eventTable[i * 3 + 1] >> 8) & 0xFF) != 255) {
                            animations[idx] = new AnimationPlayer();
                            animations[idx].setSprite(hudSprites[0 + (eventTable[i * 3 + 1] & 0xFF)]);
                            // The layer is the top byte, read with >>> so it stays 0 to 255.
                            animations[idx].setLayer(eventTable[i * 3 + 1] >>> 24);
                            animations[idx].setAnimation(eventTable[i * 3 + 1] >> 8 & 0xFF, -1);
                            // The upper half of word 0 is sign-tested: from 32768 up, -~ of the
                            // arithmetically shifted word gives its signed value plus one, so
                            // 0xFFFE (-2) yields -1 and 0xFFFF yields 0. Below 32768 it is used as
                            // is.
                            animations[idx].setPosition(eventTable[i * 3] & 0xFFFF, ((eventTable[i * 3] >> 16) & 0xFFFF) >= 32768 ? -~(eventTable[i * 3] >> 16) : ((eventTable[i * 3] >> 16) & 0xFFFF));
                            idx++;
                        }
                    }
                }
                break;

            case 11: {
                GameBase.openPack("/9");

                if (!gameOver2) {
                    buttonSprites[0 + 0] = createPanel(0, 0);
                    buttonSprites[0 + 1] = createPanel(1, 0);
                    buttonSprites[0 + 2] = createPanel(2, 0);
                    buttonSprites[0 + 3] = createPanel(3, 0);
                    buttonSprites[0 + 4] = createPanel(4, 0);
                    buttonSprites[0 + 6] = createPanel(6, 0);
                    buttonSprites[0 + 7] = createPanel(7, 0);
                    buttonSprites[0 + 10] = createPanel(10, 0);
                }

                if (advanceMode == 0) {
                    buttonSprites[0 + 8] = createPanel(8, 0);
                } else {
                    buttonSprites[0 + 5] = createPanel(5, 0);

                    extraLoader = new AnimationPlayer();
                    extraLoader.setSprite(buttonSprites[0 + 5]);
                    // difficulty2 of 1 plays animation 9 and any other value plays animation 0.
                    if (difficulty2 == 1) {
                        extraLoader.setAnimation(9, -1);
                    } else {
                        extraLoader.setAnimation(0, -1);
                    }
                }

                if (!gameOver2) {
                    buttonSprites[0 + 9] = createPanel(9, 0);

                    // The three palettes for button 3 are read while pack /9 is open.
                    byte[] buf1 = GameBase.readBytes(11);
                    byte[] buf2 = GameBase.readBytes(12);
                    byte[] buf3 = GameBase.readBytes(13);

                    buttonSprites[0 + 3].loadPalette(0, buf1);
                    buttonSprites[0 + 3].loadPalette(1, buf2);
                    buttonSprites[0 + 3].loadPalette(2, buf3);
                }

                GameBase.closePack();

                // An ended session skips the button panels above but still needs frame panel 3.
                if (gameOver2) {
                    GameBase.openPack("/7");
                    frameSprites[0 + 3] = createPanel(3, 0);
                    GameBase.closePack();
                }
                break;
            }

            case 12:
                if (gameOver2) {
                    phase2 = 15;
                    pauseFlag = true;
                }
                break;

            case 13:
                scrollOffset3 = currentFrame();
                // Entries 13 to 15 of /6 are not preloaded.
                AnimationPlayer.preload("/6", 1);
                AnimationPlayer.preload("/6", 2);
                AnimationPlayer.preload("/6", 11);
                AnimationPlayer.preload("/6", 3);
                AnimationPlayer.preload("/6", 4);
                AnimationPlayer.preload("/6", 5);
                AnimationPlayer.preload("/6", 6);
                AnimationPlayer.preload("/6", 7);
                AnimationPlayer.preload("/6", 8);
                AnimationPlayer.preload("/6", 9);
                AnimationPlayer.preload("/6", 10);
                AnimationPlayer.preload("/6", 12);
                AnimationPlayer.preload("/6", 16);
                AnimationPlayer.preload("/6", 17);
                AnimationPlayer.preload("/6", 18);
                AnimationPlayer.preload("/6", 19);
                AnimationPlayer.preload("/6", 20);
                AnimationPlayer.preload("/6", 21);
                AnimationPlayer.preload("/6", 22);
                AnimationPlayer.preload("/6", 23);
                AnimationPlayer.preload("/6", 24);
                AnimationPlayer.preload("/6", 25);
                AnimationPlayer.preload("/6", 26);
                AnimationPlayer.preload("/6", 27);
                AnimationPlayer.preload("/6", 28);
                AnimationPlayer.preload("/6", 29);
                AnimationPlayer.preload("/6", 30);
                break;

            case 14:
                GameBase.openPack("/1");
                BitStream.data = GameBase.readBytes(0);

                // The width and height ints take bytes 0 to 7 of the data, and bitPos starts at 8.
                BitStream.bitPos = 8;
                BitStream.width = GameBase.readInt(BitStream.data, 0);
                BitStream.height = GameBase.readInt(BitStream.data, 4);

                GameBase.closePack();

                BitStream.scaledRanges = new int[13][13];
                for (int x = 0; x < 13; x++) {
                    for (int y = 0; y < 13; y++) {
                        // The factor 1024 * 1000 / 10240 is exactly 100, so a range of 3 becomes
                        // 300. The intermediate 1024000 * r stays within int only while |r| is at
                        // most 2097.
                        BitStream.scaledRanges[x][y] = ((1024 * BattleState.rangeTable[x][y]) * 1000) / 10240;
                    }
                }
                break;

            case 15: {
                BitStream[] stream = player.seats;

                // Only the first state of this range moves the selected piece into slot 1. Its old
                // cell is cleared and slot 1 takes over its type, bet level and card set. In mode
                // 2 the piece is left where it is.
                if (advanceMode != 0 && originalState == 15 && !adFlag && !buttonPressed) {
                    if (player.mode != 2) {
                        BitStream s = null;
                        for (int i = 0; i < stream.length; i++) {
                            if (stream[i] != null && stream[i].isSelected()) {
                                s = stream[i];
                                stream[i] = null;
                                break;
                            }
                        }

                        stream[1] = s;

                        int pos = s.slot;
                        player.cellTypes[pos] = -1;
                        player.betLevels[pos] = 0;
                        player.cardSets[pos] = 0;

                        player.cellTypes[1] = s.cellType;
                        player.betLevels[1] = (byte) s.betLevel;
                        player.cardSets[1] = (byte) s.cardSet;

                        s.slot = 1;
                    }

                    player.active = true;
                    activePiece = stream[1];
                    // The active piece starts from its base amount each time it is picked.
                    activePiece.setAmount(activePiece.baseAmount());
                    activePiece.setState((byte) 32);
                }

                // State 15 handles piece 0 and state 23 handles piece 8.
                int posIdx = originalState - 15;
                if (stream[posIdx] != null && stream[posIdx].isVisible()) {
                    stream[posIdx].reset();
                    if (!adFlag && !buttonPressed) {
                        stream[posIdx].setState((byte) 1);
                    }
                    stream[posIdx].lastAmount = stream[posIdx].baseAmount();
                }
                // posIdx 8 is reached on the last piece state, so restore runs after every earlier
                // piece has been reset.
                if (dirtyA && posIdx == 8) {
                    if (!adFlag && !buttonPressed) {
                        player.restore();
                    }
                }
                break;
            }
        }
    }

    /**
     * Drops references so GameBase.freeMemory at the end can reclaim them. With releaseAll false
     * only per-palette images, HUD and effect arrays go; player data is kept whenever playMIDI or
     * splitImage is set.
     */
    private static void clearState(boolean releaseAll) {
        animations = null;
        for (int n = 0; n < 9; ++n) {
            hudSprites[n] = null;
        }
        clearSlot(overlaySprites[18], 2);
        clearSlot(frameSprites[3], 0);
        if (releaseAll) {
            buttonSprites[8] = null;
            buttonSprites[0] = null;
            buttonSprites[1] = null;
            buttonSprites[2] = null;
            buttonSprites[3] = null;
            buttonSprites[4] = null;
            buttonSprites[6] = null;
            buttonSprites[7] = null;
            buttonSprites[9] = null;
            buttonSprites[5] = null;
            buttonSprites[10] = null;
            extraLoader = null;
        }
        if (releaseAll) {
            BitStream.source = null;
            for (int i = 0; i < 13; ++i) {
                // Checked on each pass because blocks may already be null; the array is then
                // dropped as a whole.
                if (BitStream.blocks != null) {
                    BitStream.blocks[i] = null;
                }
            }
            BitStream.blocks = null;
        }
        if (player != null) {
            if (releaseAll) {
                if (!playMIDI && !splitImage) {
                    player.groundLayer = null;
                    player.objectLayer = null;
                    for (int j = 0; j < player.seats.length; ++j) {
                        player.seats[j] = null;
                    }
                    battleData = null;
                    activePiece = null;
                }
                for (int k = 0; k < 29; ++k) {
                    effectSprites[k] = null;
                }
            }
            else if (!playMIDI && !splitImage) {
                // Partial release keeps the actors and strips only their images.
                for (int l = 0; l < player.seats.length; ++l) {
                    if (player.seats[l] != null) {
                        player.seats[l].images = null;
                    }
                }
                for (int i2 = 0; i2 < 29; ++i2) {
                    effectSprites[i2] = null;
                }
            }
            for (int i2 = 0; i2 < 29; ++i2) {
                allSlots[i2] = null;
            }
            for (int i2 = 0; i2 < 7; ++i2) {
                bossSprites[i2] = null;
            }
            if (releaseAll && !playMIDI && !splitImage) {
                BattleState.current = null;
                player = null;
            }
        }
        if (releaseAll) {
            AnimationPlayer.unload(1);
            AnimationPlayer.unload(2);
            AnimationPlayer.unload(11);
            AnimationPlayer.unload(3);
            AnimationPlayer.unload(4);
            AnimationPlayer.unload(5);
            AnimationPlayer.unload(6);
            AnimationPlayer.unload(7);
            AnimationPlayer.unload(8);
            AnimationPlayer.unload(9);
            AnimationPlayer.unload(10);
            AnimationPlayer.unload(12);
            AnimationPlayer.unload(16);
            AnimationPlayer.unload(17);
            AnimationPlayer.unload(18);
            AnimationPlayer.unload(19);
            AnimationPlayer.unload(20);
            AnimationPlayer.unload(21);
            AnimationPlayer.unload(22);
            AnimationPlayer.unload(23);
            AnimationPlayer.unload(24);
            AnimationPlayer.unload(25);
            AnimationPlayer.unload(26);
            AnimationPlayer.unload(27);
            AnimationPlayer.unload(28);
            AnimationPlayer.unload(29);
            AnimationPlayer.unload(30);
        }
        GameBase.freeMemory();
    }

    /**
     * In mode 2 the waypoint comes from the menu-driven counter instead of the player.
     */
    private static int currentFrame() {
        return (settings[4] != 2) ? player.getWaypoint() : currentWaypoint;
    }

    /**
     * 7 and above map to 6, 5 and 6 map to 5, lower values pass through; so clampLevel(6) is 5.
     */
    static int clampLevel(final int n) {
        int n2 = n;
        if (n >= 7) {
            n2 = 6;
        }
        else if (n >= 5) {
            n2 = 5;
        }
        return n2;
    }

    /**
     * Builds, in palette n2, every module image used by the frames of group n, going through the
     * sprite's remap table when it has one; images already built are left alone.
     */
    static void fillMissing(final Sprite sprite, final int n, final int n2) {
        final int remap = sprite.getRemapIndex();
        for (int i = 0; i < sprite.getAnimLength(n); ++i) {
            final int frame = sprite.getAnimFrame(n, i);
            for (int j = 0; j < sprite.getFrameModuleCount(frame); ++j) {
                final int module = sprite.getFrameModule(frame, j);
                final int n3 = (remap >= 0) ? sprite.remapTables[remap][module] : module;
                if (sprite.getImage(n3, n2) == null) {
                    sprite.buildImage(n2, n3, n3, -1);
                }
            }
        }
    }

    /**
     * Inverse of fillMissing: frees only the images that exist for palette n2.
     */
    static void clearLinked(final Sprite sprite, final int n, final int n2) {
        final int remap = sprite.getRemapIndex();
        for (int i = 0; i < sprite.getAnimLength(n); ++i) {
            final int frame = sprite.getAnimFrame(n, i);
            for (int j = 0; j < sprite.getFrameModuleCount(frame); ++j) {
                final int module = sprite.getFrameModule(frame, j);
                final int n3 = (remap >= 0) ? sprite.remapTables[remap][module] : module;
                if (sprite.getImage(n3, n2) != null) {
                    sprite.freeImage(n2, n3);
                }
            }
        }
    }

    /**
     * Builds palette 0 images for every module of frame 0.
     */
    static void initRow(final Sprite sprite, final int n) {
        for (int i = 0; i < sprite.getFrameModuleCount(0); ++i) {
            final int module = sprite.getFrameModule(0, i);
            sprite.buildImage(0, module, module, -1);
        }
    }

    /**
     * One loading step per call; the caller steps n upward. Steps 7, 11 and 16 do nothing. An
     * archive opened in one step stays open for the following steps that call createPanel or
     * readBytes, so the order between open and close must be kept. Each step ends with a memory
     * release and a 20 ms pause.
     */
    private static void advancePhase(final int n) throws InterruptedException {
        switch (n) {
            case 0: {
                clearSpriteCache();
                // Full release only when animFrame is 2, 3, 4 or 7 and above; animations reset
                // from 5 up.
                if (animFrame >= 2 && animFrame != 5 && animFrame != 6) {
                    clearState(true);
                }
                if (animFrame >= 5) {
                    resetAnimations();
                }
                GameBase.loadStrings(languageCode, 3);
                GameBase.getString(32);
                break;
            }
            case 1: {
                GameBase.openArchive("/7");
                frameSprites[2] = createPanel(2, 0);
                break;
            }
            case 2: {
                frameSprites[3] = createPanel(3, 0);
                break;
            }
            case 3: {
                frameSprites[6] = createPanel(6, 0);
                GameBase.closeArchive();
                break;
            }
            case 4: {
                GameBase.openArchive("/9");
                buttonSprites[4] = createPanel(4, 0);
                buttonSprites[7] = createPanel(7, 0);
                GameBase.closeArchive();
                break;
            }
            case 5: {
                GameBase.openArchive("/13");
                (currentItem = createPanel(5, 0)).setPalette(0);
                GameBase.closeArchive();
                break;
            }
            case 6: {
                animFrames = new Sprite[4];
                dealerSprites = animFrames;
                GameBase.openArchive("/10");
                animFrames[0] = createPanel(5, 0);
                for (int i = 0; i < 2; ++i) {
                    final byte[] data = GameBase.readBytes(i + 9);
                    animFrames[0].loadPalette(i, data);
                }
                break;
            }
            // Still reading from archive "/10", opened in step 6 and closed in step 9.
            case 8: {
                animFrames[2] = createPanel(7, 0);
                if (animFrames[2] != null) {
                    for (int j = 0; j < 2; ++j) {
                        final byte[] data = GameBase.readBytes(j + 19);
                        animFrames[2].loadPalette(j, data);
                    }
                    break;
                }
                break;
            }
            case 9: {
                GameBase.closeArchive();
                cardAnimator = new AnimationPlayer();
                break;
            }
            case 10: {
                GameBase.openArchive("/2");
                textSprites[3] = createPanel(3, 0);
                // Slot 4 shares the sprite object in slot 0 and is not a copy.
                textSprites[4] = textSprites[0];
                break;
            }
            case 12: {
                final short[] layout = (short[])GameBase.readData(5);
                textSprites[3].setCharMap(layout);
                textSprites[3].setCharSpacing(3);
                GameBase.closeArchive();
                break;
            }
            case 13: {
                GameBase.openArchive("/8");
                buttonSprites2[2] = createPanel(2, 0);
                break;
            }
            case 14: {
                buttonSprites2[3] = createPanel(3, 0);
                buttonSprites2[4] = createPanel(4, 0);
                break;
            }
            case 15: {
                buttonSprites2[7] = createPanel(7, 0);
                if (buttonSprites2[0] == null) {
                    buttonSprites2[0] = createPanel(0, 0);
                    resetPanel(buttonSprites2[0], 0, 0, -1, true);
                }
                GameBase.closeArchive();
                bonusCount = 0;
                bonusIndex = -1;
                hitCount = 0;
                // Counts modules with id 8 in frame 0 and keeps the first position; bonusIndex
                // stays -1 when there are none.
                for (int k = 0; k < buttonSprites2[2].getFrameModuleCount(0); ++k) {
                    if (buttonSprites2[2].getFrameModule(0, k) == 8) {
                        ++bonusCount;
                        if (bonusIndex == -1) {
                            bonusIndex = k;
                        }
                    }
                }
                preparePaging();
                dirtyFlags |= 1;
                dirtyFlags |= 16;
                break;
            }
            case 17: {
                GameBase.loadStrings(languageCode, 2);
                openSaveRecords();
                // Byte 0 stores the language offset by one, so a zero byte yields -1.
                languageIndex = saveData[currentSlot][0] - 1;
                isCompleted = (saveData[currentSlot][1] == 1);
                hasSelection2 = (saveData[currentSlot][2] == 1);
                endFlagB = (saveData[currentSlot][3] == 0);
                // Each byte is masked with 0xFF before shifting so a negative byte does not
                // sign-extend over the higher bytes; bytes 01 00 00 80 give 0x80000001.
                flagBits = ((flagBits = ((flagBits = ((flagBits = (saveData[currentSlot][5] & 0xFF)) | ((saveData[currentSlot][6] & 0xFF) << 8))) | ((saveData[currentSlot][7] & 0xFF) << 16))) | ((saveData[currentSlot][8] & 0xFF) << 24));
                // The header writer saves bytes 5-8 from unlockFlags: it starts from the unlocks read here.
                unlockFlags = flagBits;
                attackStat = saveData[currentSlot][986];
                columnIndex2 = saveData[currentSlot][987];
                animFrame4 = GameBase.readInt(saveData[currentSlot], 988);
                dirty2 = (saveData[currentSlot][4] == 1);
                for (int l = 0; l < 3; ++l) {
                    // Names are read from every slot, not just the current one: 11 bytes from
                    // offset 9, with trim dropping padding. Decoding uses the platform default
                    // charset.
                    labels2[l] = new String(saveData[l], 9, 11).trim();
                }
                for (int i4 = 0; i4 < 3; ++i4) {
                    readProfileStats(i4, 20, saveData[i4]);
                }
                dirtyA = false;
                dirtyB = false;
                break;
            }
            case 18: {
                AnimationPlayer.load("/6", 13);
                AnimationPlayer.load("/6", 14);
                AnimationPlayer.load("/6", 15);
                AnimationPlayer.load("/6", 1);
                AnimationPlayer.load("/6", 30);
                break;
            }
            case 19: {
                initMenuData();
                enterMenu(0);
                // The mode is settings[4]. Mode 1 clearing stage 0 at the last table row with a
                // bonus of 20000000 sets the row's flag bit and opens screen 90. A won mode-2 match advances
                // the waypoint up to 4, then clears the slot record and opens 90.
                if (animFrame == 5) {
                    if (endFlagA) {
                        navigateState(0);
                    }
                    else {
                        navigateState(97);
                    }
                }
                else if (animFrame >= 2 && animFrame != 4) {
                    if (settings[4] == 1) {
                        if (betBonus == 20000000 && settings[5] == 0 && settings[6] == fallbackStageTable.length - 1) {
                            // Addition binds tighter than the shift, so this sets bit grid.length
                            // - 1; with a grid of 4 rows that is bit 3, value 8.
                            flagBits |= 1 << 0 + grid.length - 1;
                            enterMenu(90);
                        }
                        else {
                            if (settings[5] == 1) {
                                applySlotBits();
                                writeSlotHeader(true);
                            }
                            navigateState(28);
                        }
                    }
                    else if (settings[4] == 0) {
                        navigateState(tickCounter);
                    }
                    else if (betBonus == 0) {
                        navigateState(2);
                    }
                    else if (currentWaypoint < 4) {
                        ++currentWaypoint;
                        enterMenu(28);
                    }
                    else {
                        // Byte 378 of the slot is cleared before the header is written so the
                        // write includes it.
                        saveData[currentSlot][378] = 0;
                        writeSlotHeader(false);
                        enterMenu(90);
                    }
                }
                else {
                    if (animFrame == 4 && settings[5] == 1 && settings[4] == 1) {
                        applySlotBits();
                        writeSlotHeader(true);
                    }
                    selectedIndex = 0;
                }
                resetBlink();
                backRequested = false;
                needsRedraw = true;
                break;
            }
            default:
                break;
        }
        GameBase.freeMemory();
        Thread.sleep(20L);
    }

    static void clearSlot(final Sprite sprite, final int n) {
        // Palette -1 means every palette, handled by recursion.
        if (n == -1) {
            for (int i = 0; i < sprite.paletteCount; ++i) {
                clearSlot(sprite, i);
            }
        }
        else {
            for (int j = 0; j < sprite.getModuleTotal(); ++j) {
                sprite.freeImage(n, j);
            }
        }
    }

    private static void releaseWidgets() {
        buttonSprites2[2] = null;
        buttonSprites2[3] = null;
        buttonSprites2[4] = null;
        cardAnimator = null;
        currentItem = null;
        for (int i = 0; i < 4; ++i) {
            animFrames[i] = null;
        }
        // Frees palette 0 images but keeps the sprite itself.
        clearSlot(frameSprites[3], 0);
        frameSprites[4] = null;
        buttonSprites[7] = null;
        buttonSprites2[0] = null;
        GameBase.freeMemory();
    }

    private static void initMenuData() {
        // Runs only once; later calls keep the existing stack.
        if (menuStack != null) {
            return;
        }
        menuIds = new int[10];
        menuStack = new int[10];
        stackDepth = 0;
        buttonLatch = new boolean[6];
        // Every button starts latched.
        for (int i = 0; i < 6; ++i) {
            buttonLatch[i] = true;
        }
        highlightY = -1;
        openMenu(0);
        cursorX2 = 0;
        initialized = true;
        cursorY2 = 0;
    }

    /**
     * Returns to the root, discarding the whole stack.
     */
    private static void enterMenu(final int n) {
        stackDepth = 0;
        pushMenu(n);
    }

    private static void handleMenuAction(final int n) {
        // Column 0 of a menu row is its screen id; screen 2 switches to string bank 4, so leaving
        // it restores bank 2 before the next menu reads its strings.
        if (menuTable[menuStack[stackDepth]][0] == 2 || (GameBase.currentState == 16 && n == 78)) {
            GameBase.loadStrings(languageCode, 2);
        }
        if (++stackDepth < 10) {
            pushMenu(n);
        }
        else {
            stackDepth--;
            System.out.println(">@--- WRONG: m_currentMenuDepth > MENU_IDX.MAX_DEPTH!");
        }
        // Screens with no choices get their per-screen setup here. Several cases return early so
        // the back-button check below runs only for menus with choices.
        if (choiceCount2 == 0) {
            if (cursorIndex != -15) {
                cursorIndex = 0;
            }
            switch (screenId) {
                case 49:
                case 26:
                case 20:
                case 19:
                case 0:
                case -1: {
                    dirty3 = true;
                    needsRedraw2 = false;
                    return;
                }
                case 18: {
                    pendingScroll = 0;
                    return;
                }
                case 37: {
                    bestScoreB = getStat(3);
                    bestScoreC = Math.abs(getStat(4));
                    if (bestScoreB < 0) {
                        bestScoreB = 0;
                    }
                    // Math.abs is negative only for Integer.MIN_VALUE, so this is the only case
                    // clamped here.
                    if (bestScoreC < 0) {
                        bestScoreC = 0;
                        break;
                    }
                    break;
                }
                case 24: {
                    setSoftkeys(returnX, returnY);
                    finished = wasPaused;
                    backRequested = false;
                    needsRedraw = true;
                    return;
                }
                case 2: {
                    GameBase.loadStrings(languageCode, 4);
                    pageText = "";
                    for (int i = 0; i < 12; ++i) {
                        // Help text: strings 1 to 12 of bank 4, separated by blank lines.
                        pageText = pageText + GameBase.getString(i + 1) + "\n\n";
                    }
                    textWidths = textSprites[0].wrapText(pageText, 330, 184);
                    setTiming(4, 0, 4);
                    cursorIndex = 0;
                    setSoftkeys(menuTable[menuStack[stackDepth]][4], menuTable[menuStack[stackDepth]][5]);
                    needsRedraw = true;
                    return;
                }
                case 3: {
                    pageText = "";
                    for (int j = 0; j < 8; ++j) {
                        pageText = pageText + formatMessage(j + 232) + "\n\n";
                    }
                    // 13 lines per page; a remainder of 3 or more lines gets its own page
                    final int n2 = (textWidths = textSprites[0].wrapText(pageText, 360, 120))[0] / 13;
                    // Example: 30 wrapped lines make 2 full pages plus 4 lines, so 3 pages; 28
                    // lines leave only 2 over, so the count stays at 2.
                    columnIndex = ((textWidths[0] % 13 < 3) ? n2 : (n2 + 1));
                    currentPage = 0;
                    // Scroll limit is minus the full text height plus 100; 40 lines at height 12
                    // and spacing 2 give -560 + 100 = -460.
                    moveCount = (moveCount = -(textWidths[0] * (textSprites[0].getLineHeight() + textSprites[0].getLineSpacing())));
                    moveCount -= -100;
                    actionPending = false;
                    boxTop = 0;
                    elapsedTicks = 0;
                    needsRedraw = true;
                    setSoftkeys(menuTable[menuStack[stackDepth]][4], menuTable[menuStack[stackDepth]][5]);
                    dirtyMask = 15;
                    return;
                }
                case 28: {
                    pageText = "";
                    for (int k = 0; k < 10; ++k) {
                        // Entries k = 2, 5 and 8 get seven line breaks instead of four. "\\0" is a
                        // literal backslash followed by a zero, handed to wrapText as is.
                        if ((k + 1) % 3 != 0) {
                            pageText = pageText + GameBase.getString(k + 204) + "\\0\n\n\n\n";
                        }
                        else {
                            pageText = pageText + GameBase.getString(k + 204) + "\\0\n\n\n\n\n\n\n";
                        }
                    }
                    textWidths = textSprites[0].wrapText(pageText, 330, 184);
                    setTiming(4, 203, 4);
                    setSoftkeys(menuTable[menuStack[stackDepth]][4], menuTable[menuStack[stackDepth]][5]);
                    needsRedraw = true;
                    return;
                }
                case 29: {
                    setSoftkeys(menuTable[menuStack[stackDepth]][4], menuTable[menuStack[stackDepth]][5]);
                    needsRedraw = true;
                    return;
                }
                case 92: {
                    if (!hasBonus) {
                        setSoftkeys(-1, -1);
                        return;
                    }
                    break;
                }
                case 89:
                case 90:
                case 91: {
                    setSoftkeys(-1, -1);
                    return;
                }
                default:
                    break;
            }
            return;
        }
        if (backRequested && screenId == 25) {
            GameBase.loadStrings(languageCode, 2);
        }
    }

    // skips entries that are hidden or of a non-selectable type
    private static void selectNextVisible() {
        // Cursor index -15 survives selection; any other value is reset to 0. If every child is
        // hidden (column 1 is -1) or of a skipped type, the loop ends at choiceCount2 and the
        // focus falls back to entry 0 anyway.
        for (activeItem = 0, cursorIndex = ((cursorIndex != -15) ? 0 : cursorIndex); choiceCount2 > activeItem && (menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][1] == -1 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 4 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 10 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 5 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 6 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 3 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 15 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 14 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 13 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 1); ++activeItem) {}
        if (activeItem == choiceCount2) {
            activeItem = 0;
        }
    }

    private static void openMenu(final int n) {
        GameBase.clearKeys();
        comboCount = 0;
        final int h = textSprites[3].getLineHeight();
        screenId = menuTable[n][0];
        // Reads the row at menuStack[stackDepth] rather than row n, so callers must store n there
        // first, as pushMenu does; initMenuData gets away with openMenu(0) only because a new
        // stack is all zeros.
        choiceCount2 = menuTable[menuStack[stackDepth]].length - 6;
        scrollStart = 0;
        selectNextVisible();
        halfHeight = h << 1;
        if ((choiceCount2 > 0) && (activeItem < choiceCount2) && (menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 9)) {
            // A name entry (child type 9) enables the left softkey only once the name has more
            // than 2 characters.
            if (nameBuffer.length() > 2) {
                setSoftkeys(1, menuTable[menuStack[stackDepth]][5]);
            }
            else {
                setSoftkeys(-1, menuTable[menuStack[stackDepth]][5]);
            }
        }
        else {
            setSoftkeys(menuTable[menuStack[stackDepth]][4], menuTable[menuStack[stackDepth]][5]);
        }
        if (screenId == 4) {
            initSelection();
        }
        else if (screenId == 40) {
            choiceCount2 = countFlags(settings[0]);
            activeItem = 0;
        }
        else if (screenId == 3) {
            playMusic(0, 0, 0, soundEnabled ? 100 : 0, 0);
            hasFocus = false;
        }
        if (n == 0) {
            selectedIndex = 0;
        }
        if (screenId == 1) {
            // The row is edited in place each time screen 1 opens. Child 5 (column 11) becomes 36
            // when any slot has a name or a nonzero byte 959, otherwise 94, and the last choice is
            // dropped from the count.
            if (labels2[0].length() > 0 || labels2[1].length() > 0 || labels2[2].length() > 0 || saveData[0][959] != 0 || saveData[1][959] != 0 || saveData[2][959] != 0) {
                menuTable[menuStack[stackDepth]][11] = 36;
            }
            else {
                --choiceCount2;
                menuTable[menuStack[stackDepth]][11] = 94;
            }
        }
        if (screenId == 13) {
            textEntryActive = true;
            inputText = "";
        }
    }

    private static void pushMenu(final int n) {
        menuStack[stackDepth] = n;
        // A newly pushed level starts with its stored item reset to 0.
        menuIds[stackDepth] = 0;
        highlightY = -1;
        openMenu(n);
    }

    /**
     * This does a full redraw of the current menu screen when needsRedraw is set. Otherwise it
     * repaints only a selected keyboard item. The hint scroll and the blinking marker are handled
     * after either path.
     */
    private static void drawMenu() {
        int rowWidth = textSprites[3].getWidth();
        int rowHeight = textSprites[3].getHeight();
        if (needsRedraw) {
            // State 21 only blanks the screen and returns, so neither the hint scroll nor the
            // marker below runs.
            if (GameBase.currentState == 21) {
                GameBase.screenGraphics.setColor(0);
                GameBase.fillRect(GameBase.screenGraphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
                return;
            }
            drawBackground();
            // These screens space their rows 4 px further apart.
            if (screenId == 1 || screenId == 24 || screenId == 98 || screenId == 102 || screenId == 51 || screenId == 9 || screenId == 0 || screenId == 25 || screenId == 7 || screenId == 11
                    || screenId == 88 || screenId == 47) {
                rowHeight += 4;
            }
            if (screenId == 24 || screenId == 25 || screenId == 88 || screenId == 89 || screenId == 90 || screenId == 91 || screenId == 92) {
                // A menu row keeps its child item ids from index 6 on, so length - 6 is the child
                // count. The title is drawn only when the list has at least one child.
                if (menuTable[menuStack[stackDepth]].length - 6 != 0) {
                    Sprite sprite = textSprites[3];
                    Sprite buttonSprite;
                    (buttonSprite = buttonSprites2[6]).setPalette(0);
                    GameBase.setClip(GameBase.screenGraphics, 0, 34, GameBase.screenWidth(), 116);
                    GameBase.setClip(GameBase.screenGraphics, 0, 0, 400, 240);
                    String label;
                    // The title is string 100 on screen 24, 11 on screen 25 and 487 on the other
                    // list screens.
                    label = screenId == 24 ? GameBase.getString(100)
                            : (screenId == 25 ? GameBase.getString(11) : GameBase.getString(487));
                    drawLabel(sprite, 5, label, GameBase.screenWidth() / 2, 37, 17);
                }
            } else {
                drawHint();
            }
            if (screenId != 0 && screenId != 91 && screenId != 92 && screenId != 90 && screenId != 24 && screenId != 88) {
                paintSoftkeys();
            }
            // Screen 48 draws its own stats page and returns before the list code. Its rows are 18
            // px apart from y 45, using labels 456 to 459. The first two values are shown as plain
            // numbers and the last two through formatValue.
            if (screenId == 48) {
                drawBackground();
                int[] values;
                (values = new int[]{0, 0, 0, 0})[0] = attackStat;
                values[1] = columnIndex2;
                values[2] = animFrame4;
                values[3] = betTable[currentSlot][1];
                int[] valueCopy = values;
                Sprite sprite = textSprites[0];
                int y = 45;
                for (int index = 0; index < 4; ++index) {
                    sprite.setPalette(2);
                    String label = GameBase.getString(index + 456);
                    sprite.drawString(GameBase.screenGraphics, label, 16, y, 20);
                    sprite.setPalette(0);
                    String value;
                    if (index < 2) {
                        value = new StringBuffer().append("").append(valueCopy[index]).toString();
                    } else {
                        value = formatValue(valueCopy[index]);
                    }
                    sprite.drawString(GameBase.screenGraphics, value, GameBase.screenWidth() - 16, y, 24);
                    y += 18;
                }
                drawLabelCentered(sprite, 0, GameBase.getString(460), 10, 128, 380, GameBase.screenHeight() >> 1, 0, 20);
                paintSoftkeys();
                return;
            }
            // With no saved game at the root, one row fewer is reserved. This matches the loops
            // below, which hide the entry with fields -2 and 5 in that case.
            int itemCount = menuTable[menuStack[stackDepth]].length - 6;
            if (stackDepth == 0 && !Connection.isEnabled()) {
                --itemCount;
            }
            int remaining = GameBase.screenHeight();
            for (int row = 0; row < itemCount; ++row) {
                short item = menuTable[menuStack[stackDepth]][row + 6];
                if (menuTable[item][3] == 13) {
                    // Because + binds tighter than <<, this is (rowWidth + rowHeight) * 4. A type
                    // 13 entry takes four rows and a type 15 entry takes none; with 10 and 14 that
                    // is 96 px.
                    remaining -= rowWidth + rowHeight << 2;
                } else if (menuTable[item][3] != 15) {
                    remaining -= rowWidth + rowHeight;
                }
            }
            // This centres the block in the leftover height, shifted down 20. For example, a
            // height of 240 with three 24 px rows leaves 168, so startY is 104.
            int startY = (remaining >> 1) + 20;
            int extraGap = 0;
            if (screenId == 0) {
                int rowCount = menuTable[menuStack[stackDepth]].length - 6;
                ++rowCount;
                // Screen 0 reserves one extra row, and the multiply happens before the shift. With
                // 3 items and a 24 px row, (4 * 24) >> 1 = 48, so startY = 122 - 48 + 84 = 158.
                startY = 122 - (rowCount * (rowWidth + rowHeight) >> 1) + 84;
                buildHitGrid(centerX - 100, startY - 8, 200, rowWidth + rowHeight + 7, 0, 0, 3);
            } else if (screenId == 24 || screenId == 25 || screenId == 89 || screenId == 88 || screenId == 90 || screenId == 91 || screenId == 92) {
                int rowCount;
                // This centres the list on y 120. Five 24 px rows give 120 - 60 = 60 before the
                // screen-specific nudges below.
                startY = 120 - ((rowCount = menuTable[menuStack[stackDepth]].length - 6) * (rowWidth + rowHeight) >> 1);
                if (screenId == 24) {
                    startY -= 10;
                    extraGap = 6;
                }
                if (screenId == 88) {
                    extraGap = 4;
                }
                if (screenId == 25) {
                    startY -= 10;
                    extraGap = 10;
                }
            } else if (screenId == 51) {
                startY += 10;
                extraGap = 6;
            } else if (screenId == 38) {
                extraGap = 6;
            } else if (screenId == 27) {
                startY = 110;
                extraGap = 10;
            } else if (screenId == 93) {
                extraGap = 10;
            } else if (screenId == 7 || screenId == 11 || screenId == 1 || screenId == 10 || screenId == 47 || screenId == 9 || screenId == 98 || screenId == 102 || screenId == 13 || screenId == 2) {
                if (screenId == 11) {
                    startY += 46;
                } else {
                    startY += 20;
                }
                if (screenId == 98) {
                    startY -= 25;
                    extraGap = 10;
                }
                if (screenId == 1) {
                    startY = 129;
                    extraGap = 4;
                }
                if (screenId == 102) {
                    startY -= 25;
                    extraGap = 10;
                }
                if (screenId == 9) {
                    extraGap = 6;
                }
            } else if (screenId == 43 || screenId == 54) {
            } else if (screenId == 52) {
            }
            int slotY = startY - 5;
            if (screenId == 13) {
            }
            int visibleCount = 0;
            // Only screens 0 and 1 scroll; on every other screen the list always starts at its
            // first item.
            if (screenId != 0 && screenId != 1) {
                scrollStart = 0;
            }
            // Move slotY down past the visible rows above the selected one.
            int idx = scrollStart;
            // This walks the rows above the selected one so slotY ends on the selected row. The
            // hide rules here must match the draw loop at 314, or the cursor lands on the wrong
            // row. On screens 0 and 1 it counts at most three visible rows, the same cap the draw
            // loop uses.
            while (idx < activeItem) {
                short item = menuTable[menuStack[stackDepth]][idx + 6];
                if (menuTable[item][3] == 15 || menuTable[item][1] == -2 && menuTable[item][0] == 5 && !Connection.isEnabled()
                        || menuTable[item][1] == -2 && menuTable[item][0] == 6 && !Connection.activate()) {
                    ++idx;
                    continue;
                }
                if ((screenId == 0 || screenId == 1) && visibleCount > 2) {
                    break;
                }
                ++visibleCount;
                if (menuTable[item][3] == 13) {
                    slotY += 92;
                } else {
                    // A normal row step must stay equal to the step at 696 so the cursor lines up
                    // with the drawn text. A type 13 row is counted as 92 px here instead.
                    slotY += rowWidth + rowHeight + 7 + extraGap;
                }
                // Item 111 pins slotY to 300 whatever the rows above it add.
                if (item + 1 == 112) {
                    slotY = 300;
                }
                ++idx;
            }
            int drawnCount = 0;
            // hasSelection is true only when dragStartY equals slotY + 5, that is, when it lines
            // up with the top of the selected row.
            if (slotY - dragStartY == -5) {
                hasSelection = true;
            } else {
                hasSelection = false;
            }
            // On screen 7 a frame box is drawn just above the first row.
            if (screenId == 7) {
                buildHitGrid(centerX - 90, startY - 23, 180, 25, 0, 0, choiceCount2);
            }
            if (screenId == 7 || screenId == 11) {
                // The touch rows sit 27 px apart, starting 20 px above baseY. baseY is startY +
                // activeItem * 25 + 5.
                int baseY = startY + activeItem * 25 + 12 - 7;
                int color0 = 16776960;
                int color1 = 16776960;
                int color2 = 16776960;
                int color3 = 16776960;
                int color4 = 16776960;
                int color5 = 16776960;
                int color6 = 16776960;
                int color7 = 16776960;
                // Colour 16776960 is 0xFFFF00, switched to 65535 (0x00FFFF) while the matching
                // button is held. Indices 2 and 3 are kept for the up and down arrows on screens 0
                // and 1.
                if (buttonPressed2[0]) {
                    color0 = 65535;
                }
                if (buttonPressed2[1]) {
                    color1 = 65535;
                }
                if (buttonPressed2[4]) {
                    color2 = 65535;
                }
                if (buttonPressed2[5]) {
                    color3 = 65535;
                }
                if (buttonPressed2[6]) {
                    color4 = 65535;
                }
                if (buttonPressed2[7]) {
                    color5 = 65535;
                }
                if (buttonPressed2[8]) {
                    color6 = 65535;
                }
                if (buttonPressed2[9]) {
                    color7 = 65535;
                }
                if (screenId == 11) {
                    drawArrow(0, 41, 94, 15, color0);
                    drawArrow(1, 355, 94, 15, color1);
                    drawArrow(0, 41, 121, 15, color2);
                    drawArrow(1, 355, 121, 15, color3);
                    drawArrow(0, 41, 148, 15, color4);
                    drawArrow(1, 355, 148, 15, color5);
                    // On screen 11 the fourth arrow row is hidden when menuTable[62][9] is 57. The
                    // same test lays out 3 panel rows instead of 4 at 338.
                    if (menuTable[62][9] != 57 || screenId != 11) {
                        drawArrow(0, 41, 175, 15, color6);
                        drawArrow(1, 355, 175, 15, color7);
                    }
                }
                if (screenId == 7) {
                    drawArrow(0, 41, 104, 15, color0);
                    drawArrow(1, 355, 104, 15, color1);
                    drawArrow(0, 41, 131, 15, color2);
                    drawArrow(1, 355, 131, 15, color3);
                    drawArrow(0, 41, 158, 15, color4);
                    drawArrow(1, 355, 158, 15, color5);
                    drawArrow(0, 41, 185, 15, color6);
                    drawArrow(1, 355, 185, 15, color7);
                }
                // The arrow touch areas are registered only while frameRects is null. Even flags
                // and areas are the left column at x 43, odd ones the right column at x 357.
                if (frameRects == null) {
                    buttonFlags[0] = true;
                    registerTouchArea((byte) 0, new int[]{43, baseY + 5 - 25, 45, 25});
                    buttonFlags[4] = true;
                    registerTouchArea((byte) 4, new int[]{43, baseY + 5 + 2, 45, 25});
                    buttonFlags[6] = true;
                    registerTouchArea((byte) 6, new int[]{43, baseY + 5 + 29, 45, 25});
                    buttonFlags[8] = true;
                    registerTouchArea((byte) 8, new int[]{43, baseY + 5 + 56, 45, 25});
                    buttonFlags[1] = true;
                    registerTouchArea((byte) 1, new int[]{357, baseY + 5 - 25, 45, 25});
                    buttonFlags[5] = true;
                    registerTouchArea((byte) 5, new int[]{357, baseY + 5 + 2, 45, 25});
                    buttonFlags[7] = true;
                    registerTouchArea((byte) 7, new int[]{357, baseY + 5 + 29, 45, 25});
                    buttonFlags[9] = true;
                    registerTouchArea((byte) 9, new int[]{357, baseY + 5 + 56, 45, 25});
                }
            }
            // This loop applies the same three hide rules as the walk at 209: type 15 rows, the
            // no-save entry and the unavailable option.
            for (int j = scrollStart; j < choiceCount2; ++j) {
                short item = menuTable[menuStack[stackDepth]][j + 6];
                if (menuTable[item][3] != 15) {
                    if (menuTable[item][1] != -2 || menuTable[item][0] != 5 || Connection.isEnabled()) {
                        if (menuTable[item][1] != -2 || menuTable[item][0] != 6 || Connection.activate()) {
                            if (screenId == 0 || screenId == 1) {
                                // Screens 0 and 1 show at most three rows at a time; the scroll
                                // arrows at 701 move through the rest.
                                if (drawnCount > 2) {
                                    break;
                                }
                            }
                            ++drawnCount;
                            if (activeItem == j) {
                                // The panel rows for the selected item are laid out once per
                                // screen. endRow remembers the screen, and the layout is skipped
                                // while downKeys exists for it. Items with a negative label id are
                                // also skipped, except 10, 24, 5 and 6, and item 75 is always
                                // skipped. Other screens fall to default and clear downKeys.
                                if (menuTable[item][1] < 0 && item != 10 && item != 24 && item != 5 && item != 6 || item == 75
                                        || downKeys != null && endRow == screenId) {
                                } else {
                                    endRow = screenId;
                                    switch (screenId) {
                                        case 1:
                                            layoutPanelRows(GameBase.screenWidth() >> 2, 120, 200, rowWidth + rowHeight + 10, 0, 1, 3);
                                            break;
                                        case 9:
                                            layoutPanelRows(GameBase.screenWidth() >> 2, 100, 200, rowWidth + rowHeight + 12, 0, 0, 4);
                                            break;
                                        case 11:
                                            if (menuTable[62][9] != 57) {
                                                layoutPanelRows(GameBase.screenWidth() >> 2, 92, 200, 25, 0, 0, 4);
                                            } else {
                                                layoutPanelRows(GameBase.screenWidth() >> 2, 92, 200, 25, 0, 0, 3);
                                            }
                                            break;
                                        case 24:
                                            layoutPanelRows(GameBase.screenWidth() >> 2, slotY + 2 - 8, 200, rowWidth + rowHeight + 13, 0, 0, 5);
                                            break;
                                        case 25:
                                            layoutPanelRows(GameBase.screenWidth() >> 2, slotY + 2 - 8, 200, rowWidth + rowHeight + 17, 0, 0, 4);
                                            break;
                                        case 27:
                                            layoutPanelRows(GameBase.screenWidth() >> 2, 100, 200, rowWidth + rowHeight + 16, 0, 1, 3);
                                            break;
                                        case 51:
                                            System.out.print("<<<<<<<<<<<<<< >>>>>>>>>>>>>>>>>");
                                            layoutPanelRows(GameBase.screenWidth() >> 2, slotY + 2 - 8, 200, rowWidth + rowHeight + 16, 0, 0, 4);
                                            break;
                                        case 88:
                                            layoutPanelRows(GameBase.screenWidth() >> 2, slotY + 2 - 2, 200, rowWidth + rowHeight + 13, 0, 0, 6);
                                            break;
                                        case 93:
                                            layoutPanelRows(GameBase.screenWidth() >> 2, 120, 200, rowWidth + rowHeight + 16, 0, 1, 2);
                                            break;
                                        case 98:
                                            layoutPanelRows(GameBase.screenWidth() >> 2, slotY + 2 - 8, 200, rowWidth + rowHeight + 17, 0, 0, 3);
                                            break;
                                        case 102:
                                            layoutPanelRows(GameBase.screenWidth() >> 2, slotY + 2 - 8, 200, rowWidth + rowHeight + 17, 0, 0, 3);
                                            break;
                                        default:
                                            downKeys = null;
                                    }
                                }
                                // Screen 43 lays out one panel row and adds two 30x30 targets at x
                                // 55 and 347, 9 px below the row.
                                if (screenId == 43 && (downKeys == null || frameRects == null)) {
                                    layoutPanelRows(GameBase.screenWidth() >> 2, slotY + 2 - 2, 200, rowWidth + rowHeight + 7, 0, 0, 1);
                                    buttonFlags[0] = true;
                                    buttonFlags[1] = true;
                                    registerTouchArea((byte) 0, new int[]{55, slotY + 2 + 9, 30, 30});
                                    registerTouchArea((byte) 1, new int[]{347, slotY + 2 + 9, 30, 30});
                                }
                                if (screenId == 27 || screenId == 93) {
                                    frameSprites[6].drawFrame(GameBase.screenGraphics, 11, GameBase.screenWidth() >> 1, startY + (rowWidth - rowHeight >> 1) + 4 - 3, 0);
                                } else if (screenId == 50 || screenId == 13 || screenId == 42) {
                                } else {
                                    if (screenId == 7 || screenId == 11 || screenId == 9) {
                                        int cursorRowY;
                                        drawCursorRow(cursorRowY = slotY + 2 - 15, false);
                                    } else {
                                        int cursorRowY;
                                        drawCursorRow(cursorRowY = slotY + 2, false);
                                    }
                                }
                            }
                            // On screens 27 and 93 only the selected row gets frame 10. Elsewhere
                            // it goes behind the unselected rows, except on the listed screens and
                            // items.
                            if (screenId != 27 && screenId != 93 || activeItem == j) {
                                if (screenId != 0 && activeItem != j && screenId != 50 && screenId != 13 && screenId != 42 && screenId != 53 && screenId != 55 && screenId != 57
                                        && screenId != 59 && screenId != 43 && item != 68 && item != 57) {
                                    if (screenId != 7 && screenId != 11 && screenId != 9) {
                                        frameSprites[6].drawFrame(GameBase.screenGraphics, 10, GameBase.screenWidth() >> 1, startY + (rowWidth - rowHeight >> 1) + 4 - 1, 0);
                                    } else {
                                        frameSprites[6].drawFrame(GameBase.screenGraphics, 10, GameBase.screenWidth() >> 1, startY + (rowWidth - rowHeight >> 1) + 4 - 1 - 15, 0);
                                    }
                                }
                            } else {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 10, GameBase.screenWidth() >> 1, startY + (rowWidth - rowHeight >> 1) + 4 - 3, 0);
                            }
                            // The row's look is chosen by its type, menuTable[item][3].
                            switch (menuTable[item][3]) {
                                case 1:
                                    // Once the animation has sat in state 27 for more than 1000
                                    // accumulated frameStep units, it replays from the start.
                                    if (choiceCount > 1000) {
                                        cardAnimator.setAnimation(0, 1);
                                        choiceCount = 0;
                                    }
                                    if (cardAnimator.isDone()) {
                                        cardAnimator.setAnimation(0, 1);
                                    } else if (cardAnimator.getFrame() != 27 && (frameCounter += GameBase.frameDelta) >= cardAnimator.getFrameDuration() * 80) {
                                        frameCounter = 0;
                                        cardAnimator.advance(1);
                                    }
                                    if (cardAnimator.getFrame() == 27) {
                                        choiceCount += GameBase.frameDelta;
                                    }
                                    // The card animation is clipped to the band from y 135 to 242,
                                    // and the full 400x240 clip is restored after it.
                                    GameBase.setClip(GameBase.screenGraphics, 0, 135, 400, 107);
                                    currentItem.drawFrame(GameBase.screenGraphics, 0, 200, 216, 0);
                                    cardAnimator.paint();
                                    GameBase.setClip(GameBase.screenGraphics, 0, 0, 400, 240);
                                    break;
                                case 2:
                                case 3: {
                                    int col = 0;
                                    int y = startY;
                                    short id = item;
                                    // A label id of -1 draws nothing, -2 takes the label from
                                    // getEntryLabel, and any other value is a string id.
                                    if (menuTable[id][1] != -1) {
                                        String name;
                                        name = menuTable[id][1] == -2 ? getEntryLabel(id) : GameBase.getString(menuTable[id][1]);
                                        textSprites[3].setText(name);
                                        String valueText;
                                        switch (menuTable[id][1]) {
                                            case -2: {
                                                String part;
                                                switch (menuTable[id][0]) {
                                                    case 7:
                                                        // The string offset depends on settings[5]: 262 +
                                                        // settings[3] normally, 264 + settings[7] when
                                                        // settings[5] is 1.
                                                        if (settings[5] != 1) {
                                                            part = new StringBuffer().append(" < ")
                                                                    .append(GameBase.getString(262 + settings[3])).append(" >")
                                                                    .toString();
                                                        } else {
                                                            part = new StringBuffer().append(" < ")
                                                                    .append(GameBase.getString(264 + settings[7])).append(" >")
                                                                    .toString();
                                                        }
                                                        break;
                                                    case 43: {
                                                        int bonus;
                                                        part = new StringBuffer().append(" < ")
                                                                .append(formatValue(bonus = bonusBase)).append(" >").toString();
                                                        if (player != null && player.mode == 1) {
                                                            messageText = null;
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        part = " <(TBD)>";
                                                        break;
                                                }
                                                valueText = part;
                                                break;
                                            }
                                            case 14:
                                                valueText = new StringBuffer().append(" < ").append(GameBase.getString(15 + difficulty2))
                                                        .append(" >").toString();
                                                break;
                                            case 101:
                                                valueText = new StringBuffer().append(" < ")
                                                        .append(soundEnabled ? GameBase.getString(106) : GameBase.getString(107)).append(" >").toString();
                                                break;
                                            case 102:
                                                valueText = new StringBuffer().append(" < ")
                                                        .append(sfxEnabled ? GameBase.getString(106) : GameBase.getString(107)).append(" >").toString();
                                                break;
                                            case 103:
                                                valueText = new StringBuffer().append(" < ")
                                                        .append(dirty2 ? GameBase.getString(106) : GameBase.getString(107)).append(" >").toString();
                                                break;
                                            case 105:
                                                valueText = new StringBuffer().append(" < ")
                                                        .append(dirty2 ? GameBase.getString(109) : GameBase.getString(110)).append(" >").toString();
                                                break;
                                            case 108:
                                                valueText = new StringBuffer().append(" < ").append(GameBase.getString(109 + languageIndex))
                                                        .append(" >").toString();
                                                break;
                                            case 111:
                                                valueText = new StringBuffer().append(" < ")
                                                        .append(soundEnabled ? GameBase.getString(109) : GameBase.getString(110)).append(" >").toString();
                                                break;
                                            case 112:
                                                valueText = new StringBuffer().append(" < ")
                                                        .append(sfxEnabled ? GameBase.getString(109) : GameBase.getString(110)).append(" >").toString();
                                                break;
                                            case 246:
                                                valueText = new StringBuffer().append(" < ")
                                                        .append(caseToggle == 0 ? GameBase.getString(247) : GameBase.getString(248)).append(" >")
                                                        .toString();
                                                break;
                                            case 250:
                                                valueText = new StringBuffer().append(" < ").append(GameBase.getString(257 + settings[5]))
                                                        .append(" >").toString();
                                                break;
                                            case 251:
                                                valueText = new StringBuffer().append(" < ").append(GameBase.getString(259 + settings[1]))
                                                        .append(" >").toString();
                                                break;
                                            case 252:
                                                valueText = new StringBuffer().append(" < ").append(phase).append(" >")
                                                        .toString();
                                                break;
                                            case 437:
                                                valueText = new StringBuffer().append(" < ")
                                                        .append(BitStream.isAltModel(modelId) ? GameBase.getString(443) : GameBase.getString(444)).append(" >")
                                                        .toString();
                                                break;
                                            case 438:
                                                // rankIndex, colIndex and cardSet are stored from
                                                // zero and shown from one.
                                                valueText = new StringBuffer().append(" < ").append(skinIndex + 1).append(" >")
                                                        .toString();
                                                break;
                                            case 439:
                                                valueText = new StringBuffer().append(" < ").append(bodyIndex + 1).append(" >")
                                                        .toString();
                                                break;
                                            case 440:
                                                valueText = new StringBuffer().append(" < ").append(cardSet + 1).append(" >")
                                                        .toString();
                                                break;
                                            case 543:
                                                valueText = new StringBuffer().append(" < ")
                                                        .append(soundEnabled ? GameBase.getString(20) : GameBase.getString(21)).append(" >").toString();
                                                break;
                                            case 544:
                                                valueText = new StringBuffer().append(" < ")
                                                        .append(sfxEnabled ? GameBase.getString(20) : GameBase.getString(21)).append(" >").toString();
                                                break;
                                            default:
                                                valueText = "";
                                        }
                                        // Type 3 shows the bare value, so " < 3 >" becomes "3".
                                        if (menuTable[id][3] == 3) {
                                            String replaced;
                                            String trimmed;
                                            valueText = (trimmed = (replaced = valueText.replace('<', ' ')).replace('>', ' ')).trim();
                                        }
                                        if (name != "") {
                                            // On screens 7 and 11 the text is raised 16 px to sit
                                            // between the arrow pairs.
                                            if (screenId == 7 || screenId == 11) {
                                                drawLabel(textSprites[3], 0,
                                                        new StringBuffer().append(name).append(" ").append(valueText).toString(),
                                                        GameBase.screenWidth() / 2, y + 1 - 16, 17);
                                            } else {
                                                drawLabel(textSprites[3], 0,
                                                        new StringBuffer().append(name).append(" ").append(valueText).toString(),
                                                        GameBase.screenWidth() / 2, y + 1, 17);
                                            }
                                        } else {
                                            drawLabel(textSprites[3], 0, valueText, GameBase.screenWidth() / 2, y, 17);
                                        }
                                    }
                                    break;
                                }
                                case 4:
                                    if (screenId == 43) {
                                        drawSmallLabel(item, startY, 0);
                                    } else {
                                        drawSmallLabel(item, startY + 20, 0);
                                    }
                                    break;
                                case 5:
                                case 6:
                                    if (screenId == 42) {
                                    }
                                    // The row grows by the entry's drawn height. Screens 9 and 18
                                    // then push every later row to y 245.
                                    startY += drawEntryHeight(item, startY + 37, GameBase.screenWidth() - 8, menuTable[item][3] == 6);
                                    if (screenId == 9 || screenId == 18) {
                                        startY = 245;
                                    }
                                    break;
                                case 8: {
                                    int col = 0;
                                    int y = startY;
                                    short id = item;
                                    drawOption(item, y, 0);
                                    // The arrows sit 15 px outside the centred frame. With width
                                    // 400 and a 100 px frame they are at x 135 and 257.
                                    drawArrow(0, (GameBase.screenWidth() - Sprite.lastWidth() >> 1) - 15, y + (textSprites[2].getHeight() >> 2), 15, 16777215);
                                    drawArrow(1, GameBase.screenWidth() + Sprite.lastWidth() + 15 >> 1, y + (textSprites[2].getHeight() >> 2), 15, 16777215);
                                    break;
                                }
                                case 9: {
                                    int col = 0;
                                    int rowY = 88;
                                    String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
                                            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "DEL", "OK"};
                                    for (int k = 0; k < letters.length; ++k) {
                                        // The 28 keys wrap every 10. The first wrap moves rowY
                                        // from 88 to 128, so the rows are at 128, 168 and 208, and
                                        // the columns are 31 px apart from x 42.
                                        if (k % 10 == 0) {
                                            rowY += 40;
                                            col = 0;
                                        }
                                        // inputText keeps the last hit letter, so that key is
                                        // drawn with frame 14 once more and then cleared.
                                        if (hitIndex == k && hasCustomSetting) {
                                            frameSprites[6].drawFrame(GameBase.screenGraphics, 15, col * 31 + 2 + 40, rowY, 0);
                                            inputText = letters[k];
                                        } else if (hasFocus) {
                                            frameSprites[6].drawFrame(GameBase.screenGraphics, 14, col * 31 + 2 + 40, rowY, 0);
                                        } else if (inputText == letters[k]) {
                                            frameSprites[6].drawFrame(GameBase.screenGraphics, 14, col * 31 + 2 + 40, rowY, 0);
                                            inputText = "";
                                        }
                                        // DEL and OK are wider labels, so their text starts 5 and
                                        // 8 px into the cell instead of 12.
                                        if (k == letters.length - 2) {
                                            textSprites[0].drawString(GameBase.screenGraphics, letters[k], col * 31 + 5 + 40, rowY + 10, 0);
                                        } else if (k == letters.length - 1) {
                                            textSprites[0].drawString(GameBase.screenGraphics, letters[k], col * 31 + 8 + 40, rowY + 10, 0);
                                        } else {
                                            textSprites[0].drawString(GameBase.screenGraphics, letters[k], col * 31 + 12 + 40, rowY + 10, 0);
                                        }
                                        if (downKeys == null || keyboardMode != 13 && k == 0) {
                                            downKeys = new int[letters.length][4];
                                        }
                                        int slot = k;
                                        int cellW = 30;
                                        int cellH = 30;
                                        int cellY = rowY;
                                        int cellX = col * 31 + 2 + 40;
                                        if (downKeys != null) {
                                            // Each key keeps a 30x30 hit box at its own index,
                                            // which checkHit reports back through hitIndex.
                                            downKeys[slot] = new int[]{cellX, cellY, 30, 30};
                                        }
                                        ++col;
                                    }
                                    hasFocus = false;
                                    // The last two keys are DEL and OK; the rest add a letter to the name.
                                    if (checkHit(downKeys)) {
                                        if (hitIndex == letters.length - 2 || hitIndex == letters.length - 1) {
                                            if (hitIndex == letters.length - 1 || nameBuffer == null || nameBuffer.length() == 0) {
                                            } else {
                                                nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                                            }
                                        } else if (nameBuffer.length() < 8) {
                                            nameBuffer.append(letters[hitIndex]);
                                        } else {
                                            nameBuffer.setCharAt(nameBuffer.length() - 1, letters[hitIndex].charAt(0));
                                        }
                                        inputText = letters[hitIndex];
                                    }
                                    drawPanel(startY - 40, activeItem == j);
                                    // This records the keyboard row's y so the partial redraw at
                                    // 743 can paint the panel in the same place.
                                    dragStartX = startY;
                                    break;
                                }
                                case 10:
                                    if (screenId == 43) {
                                        drawItemLabel(item, startY - 11);
                                    } else {
                                        drawItemLabel(item, startY - 40);
                                    }
                                    break;
                                case 11: {
                                    int col = 0;
                                    int y = startY;
                                    short id = item;
                                    if (menuTable[id][1] != -1) {
                                        String name;
                                        name = menuTable[id][1] == -2 ? getEntryLabel(id) : GameBase.getString(menuTable[id][1]);
                                        drawLabel(textSprites[2], 0, name, GameBase.screenWidth() >> 1, y, 17);
                                    }
                                    break;
                                }
                                // A type 13 row clears pendingCursor, advances the timer and sets
                                // gameOver before it is drawn. It also reserves 75 px on top of
                                // the normal row step.
                                case 13: {
                                    int rightX = GameBase.screenWidth() - 4;
                                    pendingCursor = -1;
                                    advanceTimer();
                                    gameOver = true;
                                    drawEntryHeight(item, startY, rightX, false);
                                    startY += 75;
                                    break;
                                }
                                case 14: {
                                    int labelY = startY - 10;
                                    short id = item;
                                    String name;
                                    if (menuTable[id][1] == -1) {
                                    } else {
                                        name = menuTable[id][1] == -2 ? getEntryLabel(id) : GameBase.getString(menuTable[id][1]);
                                        int screenW;
                                        // The icon sits 1/16 of the width in from the right edge,
                                        // less 10. At 400 px that is x 365.
                                        int iconX = (screenW = GameBase.screenWidth()) - (screenW >> 4);
                                        textSprites[2].setText(name);
                                        drawLabel(textSprites[3], 0, name, 57, labelY, 20);
                                        frameSprites[3].drawFrame(GameBase.screenGraphics, 14, iconX - 10, labelY, 0);
                                    }
                                    break;
                                }
                                default:
                                    drawOption(item, startY, 0);
                                    if (menuTable[item][0] == 5) {
                                        highlightY = startY;
                                    }
                                    break;
                            }
                            // This is the row step; it must match the one at 223.
                            startY += rowWidth + rowHeight + 7 + extraGap;
                        }
                    }
                }
            }
            // The up and down arrows follow the selection on screen 0 and the scroll window on
            // screen 1. Their touch areas are registered even when the arrows are hidden.
            if (screenId == 0) {
                int color2 = 16776960;
                int color3 = 16776960;
                if (buttonPressed2[2]) {
                    color2 = 65535;
                }
                if (buttonPressed2[3]) {
                    color3 = 65535;
                }
                if (activeItem > 0) {
                    drawArrow(2, GameBase.screenWidth() / 2 - 4, 108, 15, color2);
                }
                if (activeItem < choiceCount2 - 1) {
                    drawArrow(3, GameBase.screenWidth() / 2 - 4, 212, 15, color3);
                }
                buttonFlags[2] = true;
                registerTouchArea((byte) 2, new int[]{centerX, 101, 35, 35});
                buttonFlags[3] = true;
                registerTouchArea((byte) 3, new int[]{centerX, 225, 35, 35});
            } else if (screenId == 1) {
                int color2 = 16776960;
                int color3 = 16776960;
                if (buttonPressed2[2]) {
                    color2 = 65535;
                }
                if (buttonPressed2[3]) {
                    color3 = 65535;
                }
                if (scrollStart > 0) {
                    drawArrow(2, GameBase.screenWidth() / 2 - 4, 108, 15, color2);
                }
                // A down arrow is shown while more than three rows remain from scrollStart.
                if (scrollStart < choiceCount2 - 3) {
                    drawArrow(3, GameBase.screenWidth() / 2 - 4, 212, 15, color3);
                }
                buttonFlags[2] = true;
                registerTouchArea((byte) 2, new int[]{centerX, 101, 35, 35});
                buttonFlags[3] = true;
                registerTouchArea((byte) 3, new int[]{centerX, 225, 35, 35});
            }
        } else if (choiceCount2 > 0 && activeItem < choiceCount2) {
            // Without a full redraw, only a selected keyboard item (type 9) is repainted. It uses
            // the y saved in dragStartX, with the same -40 offset as in the full pass.
            short item = menuTable[menuStack[stackDepth]][6 + activeItem];
            if (menuTable[item][3] == 9) {
                drawPanel(dragStartX - 40, true);
            }
        }
        // Scroll the hint text back and forth when it is wider than its box.
        if (highlightY != -1) {
            Sprite sprite;
            (sprite = textSprites[3]).setText(hintText);
            int clipW;
            int overflow;
            if ((overflow = (clipW = Sprite.lastTextWidth) - 336) > 0) {
                if (++cursorY2 > 10) {
                    if (initialized) {
                        if ((cursorX2 += 5) >= overflow) {
                            cursorY2 = 0;
                            initialized = !initialized;
                        }
                    } else if ((cursorX2 -= 5) <= 0) {
                        cursorY2 = 0;
                        initialized = !initialized;
                    }
                }
                if (hasSelection) {
                    overlaySprites[18].drawFrame(GameBase.screenGraphics, 9, GameBase.screenWidth() >> 1, dragStartY + 8, 0);
                }
                GameBase.setClip(57, 0, 336, GameBase.screenHeight());
                drawLabel(sprite, 2, hintText, 57 - cursorX2, dragStartY, 20);
                GameBase.setClip(0, 0, GameBase.screenWidth(), GameBase.screenHeight());
            }
        }
        // The blinking marker at x 333 is drawn only when there are choices, scrollStart is below
        // 3, highlightY has been set and deferredQuit is on. Painting backgroundImage inside the
        // marker-sized clip first erases the previous marker, which lets it blink without a full
        // redraw.
        if (choiceCount2 > 0 && scrollStart < 3) {
            if (highlightY == -1 || !deferredQuit) {
                return;
            }
            int hintWidth = textSprites[2].getWidth();
            int hintHeight = textSprites[2].getHeight();
            int arrowX = frameSprites[3].getFrameWidth(12) + 1;
            int arrowY = frameSprites[3].getFrameHeight(12) + 3;
            // The clip is the marker cell plus 1 px of width and 3 px of height.
            GameBase.setClip(GameBase.screenGraphics, 333, highlightY, arrowX, arrowY);
            GameBase.screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            if (activeItem == 2) {
                overlaySprites[18].drawFrame(GameBase.screenGraphics, 9, GameBase.screenWidth() / 2, highlightY + (hintWidth - hintHeight >> 1), 0);
            }
            if (!tickBlink(500)) {
                frameSprites[3].drawFrame(GameBase.screenGraphics, 12, 333, highlightY, 0);
            }
            GameBase.setClip(GameBase.screenGraphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
        }
    }

  private static void reloadResources() {
    // Also stores the language code so bank 2 is loaded for the same language. The 18 labels must
    // be copied while bank 0 is loaded.
    loadStrings(languageCode = itemNames[languageIndex], 0);
    for (int index = 0; index < 18; index++) {
      labels[index] = getString(index + 0);
    }
    loadStrings(languageCode, 2);
  }

  private static void advanceTimer() {
    pendingCursor++;
    // Keeps the timer in 0..119, e.g. 119 wraps to 0.
    pendingCursor %= 120;
  }

  private static void drawCursorRow(int y, boolean unselected) {
    int lineWidth = textSprites[2].getWidth();
    int lineHeight = textSprites[2].getHeight();
    // Frame 11 is used only for the selected row when hasCustomSetting is set.
    int frame = (hasCustomSetting && !unselected) ? 11 : 10;
    // Example: a 30 px line width and 20 px height give rowY = y + 5 + 4.
    rowY = y + ((lineWidth - lineHeight) >> 1) + 4;
    if (screenId == 43) {
      // The button sheet is loaded from "/9" on first use and kept. The source image is released
      // right after the panel is built.
      if (buttonSprites[0] == null) {
        openPack("/9");
        buttonSprites[0] = createPanel(0, 0);
        closePack();
      }
      // Each arrow is hidden when bonusBase equals its bound for the current settings[6] row:
      // column 4 on the left, column 5 on the right.
      if (bonusBase != bidTable[settings[6]][4]) {
        if (buttonPressed2[0]) {
          frameSprites[6].draw(screenGraphics, 15, (width() >> 1) - 130 - 30, rowY - 14, 0);
        } else {
          frameSprites[6].draw(screenGraphics, 14, (width() >> 1) - 130 - 30, rowY - 14, 0);
        }
        buttonSprites[0].draw(screenGraphics, 8, (width() >> 1) - 130 - 10, rowY + 1, 0);
      }
      if (bonusBase != bidTable[settings[6]][5]) {
        if (buttonPressed2[1]) {
          frameSprites[6].draw(screenGraphics, 15, (width() >> 1) + 130, rowY - 14, 0);
        } else {
          frameSprites[6].draw(screenGraphics, 14, (width() >> 1) + 130, rowY - 14, 0);
        }
        buttonSprites[0].draw(screenGraphics, 7, (width() >> 1) + 130 + 10, rowY + 1, 0);
      }
    }
    frameSprites[6].draw(screenGraphics, frame, width() >> 1, rowY, 0);
  }

  private static void drawBackground() {
    if (screenId == 4) {
      String message = "";
      if (settings[4] == 1) {
        message = getString(4);
      } else {
        message = getString(5);
      }
      screenGraphics.drawImage(backgroundImage, 0, 0, 0);
      drawMessage(message);
      return;
    }
    // Screens 24 and 25 draw only actors[6] and skip the header band and background image.
    if (screenId == 24 || screenId == 25) {
      buttonSprites2[6].draw(screenGraphics, 0, width() >> 1, height() >> 1, 0);
      return;
    }
    if (screenId == 0) {
      buttonSprites2[0].draw(graphics, 0, width() >> 1, height() >> 1, 0);
      buttonSprites2[0].draw(graphics, 1, width() >> 1, height() >> 1, 0);
      buttonSprites2[0].draw(graphics, 2, width() >> 1, height() >> 1, 0);
      graphics.setColor(1180977);
      fillRect(graphics, 0, 98, width(), (height() - 108) + 10);
      graphics.setColor(16777215);
      drawLine(graphics, 0, 98, width(), 98);
    } else if (screenId != 13 || hasFocus) {
      buttonSprites2[6].draw(graphics, 0, width() >> 1, height() >> 1, 0);
    }
    // Screen 7 gets the header band only when menuKey is not 22.
    if (screenId == 1 || screenId == 24 || screenId == 98 || screenId == 102 || screenId == 51
        || screenId == 9 || screenId == 25 || (screenId == 7 && currentState != 22)
        || screenId == 13 || screenId == 11 || screenId == 50 || screenId == 53
        || screenId == 55 || screenId == 57 || screenId == 59) {
      buttonSprites2[7].draw(graphics, 0, width() >> 1, 50, 0);
      graphics.setColor(1180977);
      fillRect(graphics, 0, 79, width(), (height() - 82) + 3);
      graphics.setColor(16777215);
      drawLine(graphics, 0, 79, width(), 79);
    }
    if (screenId != 13 || hasFocus) {
      screenGraphics.drawImage(backgroundImage, 0, 0, 0);
    }
  }

  private static void drawMessage(String message) {
    // menuStack may be null here. A trailing space is appended only when the top menu is 58.
    if (menuStack != null && menuStack[stackDepth] == 58) {
      textSprites[3].setText((new StringBuffer()).append(message).append(" ").toString());
    } else {
      textSprites[3].setText(message);
    }
    int offY = Sprite.lastTextHeight;
    int textHeight = textSprites[3].getHeight();
    // Equals textHeight for any height below 2^30.
    int centerY = (textHeight << 1) >> 1;
    int y = (textSprites[3].getLineHeight() >> 1) + 70;
    setPaintColor(0);
    if (screenId == 4 || screenId == 2 || screenId == 18 || screenId == 47 || screenId == 29
        || screenId == 28 || screenId == 22 || (screenId == 7 && currentState == 22)
        || screenId == 37 || screenId == 43 || screenId == 48 || screenId == 36) {
      // These screens place the text at centerY instead of 70 plus half a line.
      y = centerY;
    }
    if (screenId == 4) {
      drawLabel(textSprites[3], 5, message, 200, (y + offY) - 10, 17);
    } else if (screenId == 1) {
      drawLabel(textSprites[3], 5, message, 200, y + offY, 17);
    } else if (currentState == 22) {
      drawLabel(textSprites[3], 5, message, 200, (y + offY) - 5, 17);
    } else {
      drawLabel(textSprites[3], 5, message, 200, y + offY, 17);
    }
  }

  private static void drawHint() {
    // An index of 0 or less means the entry has no hint.
    if (menuTable[menuStack[stackDepth]][2] <= 0) {
      return;
    }
    String hint = getString(menuTable[menuStack[stackDepth]][2]);
    // Screen 37 shows the fixed footer text instead of the entry's hint.
    if (screenId == 37) {
      drawFooter();
      return;
    } else {
      drawMessage(hint);
      return;
    }
  }

  private static void drawItemLabel(int item, int y) {
    // Label index -1 means no label. -2 means the label is built from the entry itself.
    if (menuTable[item][1] == -1) {
      return;
    }
    String label;
    if (menuTable[item][1] == -2) {
      label = getEntryLabel(item);
    } else {
      label = getString(menuTable[item][1]);
    }
    drawLabelCentered(textSprites[2], 0, label, width() >> 1, y, width(), height(), 0, 17);
  }

  private static void drawOption(int item, int y, int style) {
    if (menuTable[item][1] == -1) {
      return;
    }
    // Item 112 is never drawn as an option.
    if (item == 112) {
      return;
    }
    boolean scrolling = false;
    String label;
    if (menuTable[item][1] == -2) {
      // Entry types 5 and 6 appear only when the online status allows them. Type 5 also records
      // its row y and label for later use.
      if (menuTable[item][0] == 5) {
        if (!Connection.isEnabled()) {
          return;
        }
        label = getString(8).toUpperCase();
        scrolling = true;
        dragStartY = y;
        hintText = label;
      } else if (menuTable[item][0] == 6) {
        if (!Connection.activate()) {
          return;
        }
        label = getString(21).toUpperCase();
        scrolling = true;
      } else {
        label = getEntryLabel(item);
      }
    } else if (screenId == 98 && labels2[item - 149].trim().length() > 0) {
      label = labels2[item - 149].trim();
    } else {
      label = getString(menuTable[item][1]);
      if (screenId == 1 && menuTable[item][1] == 116 && (downKeys == null || downKeys.length == 2)) {
        layoutPanelRows(width() >> 2, 95, 200, 35, 0, 0, 3);
      }
    }
    drawTextLine(label, y, style, scrolling);
  }

  private static void drawTextLine(String text, int y, int style, boolean scrolling) {
    Sprite textSprite = textSprites[3];
    textSprite.setText(text);
    if (scrolling) {
      // Scrolling entries always use style 2.
      style = 2;
    }
    int left = 57;
    if (screenId == 1) {
      left = width() >> 4;
    }
    if (screenId == 9) {
      y -= 15;
    }
    textSprite.setText(text);
    int textWidth = Sprite.lastTextWidth;
    // Example: 400 px of text gives 64 px overflow. The text is then left-anchored (20 is
    // Graphics.LEFT|TOP) and shifted by cursorX2 inside the 336 px window.
    int overflow = textWidth - 336;
    // Text wider than the 336 px box scrolls inside a clip window.
    if (scrolling && overflow > 0) {
      setClip(left, 0, 336, height());
      drawLabel(textSprite, style, text, left - cursorX2, y, 20);
      // The clip must be reset, or everything drawn afterwards stays confined to the text window.
      setClip(0, 0, width(), height());
      return;
    }
    drawLabel(textSprite, style, text, width() >> 1, y, 17);
  }

  private static void drawSmallLabel(int item, int y, int style) {
    if (menuTable[item][1] == -1) {
      return;
    }
    String label;
    if (menuTable[item][1] == -2) {
      label = getEntryLabel(item);
    } else {
      label = getString(menuTable[item][1]);
    }
    textSprites[2].setText(label);
    drawLabelCentered(textSprites[2], 0, label, width() >> 1, y, width() - 10, 28, 0, 3);
  }

  private static int drawEntryHeight(int item, int y, int maxWidth, boolean centered) {
    Sprite textSprite = textSprites[0];
    int lineWidth = textSprite.getWidth();
    int lineHeight = textSprite.getHeight();
    int extraHeight = 0;
    String label;
    if (menuTable[item][1] == -2) {
      label = getEntryLabel(item);
    } else if (menuTable[item][1] == 50) {
      label = formatMessage(menuTable[item][1]);
    } else {
      label = getString(menuTable[item][1]);
    }
    int anchor = 17;
    if (centered) {
      anchor = 3;
    }
    drawLabelCentered(textSprite, 0, label, width() >> 1, y, maxWidth, height() - y, 0, anchor);
    if (textWidths != null) {
      // Extra height is (lines - 1) line steps, halved when centered. Example: 3 lines of 10+8 px
      // give 36, or 18 when centered.
      extraHeight = (textWidths[0] - 1) * (lineWidth + lineHeight);
      if (centered) {
        extraHeight >>= 1;
      }
    }
    return extraHeight;
  }

  private static void drawPanel(int y, boolean showCursor) {
    Sprite textSprite = textSprites[0];
    int lineWidth = textSprite.getWidth();
    int lineHeight = textSprite.getHeight();
    setPaintColor(0);
    // Centred 150 px box, e.g. x = 125 on a 400 px screen.
    fillRect((width() - 150) >> 1, y - 30, 150, lineWidth + lineHeight + 1);
    setPaintColor(16777215);
    drawRect((width() - 150) >> 1, (y - 1) - 29, 150, lineWidth + lineHeight + 1);
    int textY = y + (lineHeight >> 1);
    drawLabel(textSprite, 0, nameBuffer.toString(), width() >> 1, textY - 29, 17);
    textSprites[0].setText(nameBuffer.toString());
    if (showCursor) {
      int cursorLeft = ((width() + Sprite.lastWidth()) >> 1) + 2;
      int cursorLength = textSprites[0].getWidth() - 6;
      int cursorTop = textY - 27;
      // The caret is drawn only in alternate 500 ms phases, which makes it blink.
      if (tickBlink(500)) {
        setPaintColor(16777215);
        drawLine(cursorLeft, cursorTop, cursorLeft, cursorTop + cursorLength);
      }
    }
  }

  private static void drawLanguageDialog() {
    int lineWidth = textSprites[3].getWidth();
    int lineHeight = textSprites[3].getHeight();
    // Clears the full 400x240 area before redrawing the rows. Rows advance by one line step plus
    // 15 px.
    if (needsRedraw) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 400, 240);
      drawLabel(textSprites[2], 0, categoryNames[(activeItem << 1) + 1], width() >> 1,
          height() >> 4, 17);
      int y = height() >> 2;
      y -= 20;
      for (int item = 0; item < itemNames.length; item++) {
        int style = 0;
        if (hitIndex == item) {
          style = 1;
        }
        drawCursorRow(y - 4, hitIndex != item);
        drawTextLine(categoryNames[item << 1], y, style, false);
        y += lineWidth + lineHeight + 15;
      }
      needsRedraw = false;
    }
    // The hit grid is built only once, on the first call.
    if (!introShown) {
      buildHitGrid(centerX - 100, 34, 200, lineWidth + lineHeight + 15, 0, 0, 7);
      introShown = true;
    }
  }

  private static void drawFooter() {
    drawMessage(getString(289));
  }

  private static void drawItemRow(int y, Cell[] cards, int count) {
    if (!needsRedraw) {
      return;
    }
    int iconY = y + (frameSprites[2].getFrameHeight(0) >> 1);
    // Example with a 40 px frame: 200 - 40 + 40 = 200 px of row, first centre at (400-200)/2 + 20
    // = 120, then every 50 px.
    int iconsWidth = frameSprites[2].getFrameWidth(0) * 5 - 40;
    int rowWidth = iconsWidth + ((frameSprites[2].getFrameWidth(0) >> 2) << 2);
    int x = ((width() - rowWidth) >> 1) + (frameSprites[2].getFrameWidth(0) >> 1);
    for (int slot = 0; slot < 5; slot++) {
      // Slots at or past count show the empty frame 3.
      if (slot >= count) {
        buttonSprites[4].drawFrame(screenGraphics, 3, x, iconY, 0, 0, 0);
      } else {
        int frame;
        // Frame is type*4 + index, e.g. type 2, index 1 gives frame 9. Negative results are
        // skipped.
        if ((frame = (cards[slot].getKind() << 2) + cards[slot].getLevel()) >= 0) {
          frameSprites[2].drawFrame(screenGraphics, frame, x, iconY, 0, 0, 0);
        }
      }
      x += frameSprites[2].getFrameWidth(0) + (frameSprites[2].getFrameWidth(0) >> 2);
    }
  }

  private static void showResultPage(boolean detailed) {
    if (!needsRedraw) {
      return;
    }
    int firstLineWidth = textSprites[0].getWidth();
    int y = (height() >> 2) - ((firstLineWidth << 1) + 12);
    // Screen 4 shows only the image behind the status text.
    if (screenId != 4) {
      drawBackground();
    } else if (screenId == 4) {
      screenGraphics.drawImage(backgroundImage, 0, 0, 0);
    }
    paintSoftkeys();
    drawFooter();
    Sprite textSprite = textSprites[0];
    int lineWidth = textSprite.getWidth();
    int lineHeight = textSprite.getHeight();
    int row = 0;
    System.out.println("renderMenuCommonStatusScreen");
    int firstMessage;
    int rowCount;
    // The short form shows messages 292..294, each with a rank and five cards. The detailed form
    // shows 295..300 as label/value rows two line-steps apart.
    if (!detailed) {
      firstMessage = 292;
      rowCount = 3;
    } else {
      y += lineWidth + lineHeight;
      firstMessage = 295;
      rowCount = 6;
    }
    for (; row < rowCount; row++) {
      String label = formatMessage(firstMessage + row);
      if (rowCount == 6) {
        drawLabel(textSprite, 0, label, lineWidth, y, 20);
        String value = "";
        switch (firstMessage + row) {
          default:
            break;
          case 295:
            value = (new StringBuffer()).append(value).append(totalCount).toString();
            break;
          case 296:
            value = (new StringBuffer()).append(value).append(activeRate).append("%").toString();
            break;
          case 297:
            value = (new StringBuffer()).append(value).append(successRate).append("%").toString();
            break;
          case 298:
            value = (new StringBuffer()).append(value).append(rateB).append("%").toString();
            break;
          case 299:
            value = (new StringBuffer()).append(value).append(rateA).append("%").toString();
            break;
          case 300:
            value = (new StringBuffer()).append(value).append(rateC).append("%").toString();
            break;
        }
        drawLabel(textSprite, 2, value, width() - lineWidth, y, 24);
        y += (lineWidth + lineHeight) << 1;
      } else {
        drawLabelCentered(textSprite, 0, label, width() >> 1, y - 2, width(), height() - y, 0, 17);
        // textWidths[0] is used as the number of wrapped lines of the label just drawn.
        y += ((lineWidth + lineHeight) * textWidths[0]) - 2;
      }
      if (firstMessage + row == 292 || firstMessage + row == 294 || firstMessage + row == 293) {
        int rank;
        if (firstMessage + row == 293) {
          // rank is 10 minus the stored best turn. Only 0..9 picks one of strings 204..213.
          // Anything else switches the sprite to secondary 1 and shows placeholder frame 163.
          rank = 10 - bestTurnB;
        } else if (firstMessage + row == 292) {
          rank = 10 - bestScoreA;
        } else {
          rank = 10 - bestTurnC;
        }
        if (rank < 10 && rank >= 0) {
          drawLabel(textSprite, 0, getString(204 + rank), width() >> 1, y + 2, 17);
        }
        y += lineWidth + lineHeight;
        int iconY = y + (frameSprites[2].getFrameHeight(0) >> 1);
        int iconsWidth = frameSprites[2].getFrameWidth(0) * 5;
        int rowWidth = iconsWidth + ((frameSprites[2].getFrameWidth(0) >> 2) << 2);
        int x = ((width() - rowWidth) >> 1) + (frameSprites[2].getFrameWidth(0) >> 1);
        if (rank < 10 && rank >= 0) {
          frameSprites[2].setSecondary(0);
        } else {
          frameSprites[2].setSecondary(1);
        }
        for (int slot = 0; slot < 5; slot++) {
          int frame;
          if (firstMessage + row == 293) {
            frame = (bestScoresB[slot] << 2) + bestTurnsB[slot];
          } else if (firstMessage + row == 292) {
            frame = (bestScoresA[slot] << 2) + bestTurnsA[slot];
          } else {
            frame = (bestScoresC[slot] << 2) + bestTurnsC[slot];
          }
          // A negative frame or a set sprite flag draws the placeholder instead of the card.
          if (frame >= 0 && frameSprites[2].getPalette() == 0) {
            frameSprites[2].drawFrame(screenGraphics, frame, x, iconY, 0, 0, 0);
          } else {
            buttonSprites[4].drawFrame(screenGraphics, 163, x, iconY - 9, 0, 0, 0);
          }
          x += frameSprites[2].getFrameWidth(0) + (frameSprites[2].getFrameWidth(0) >> 2);
        }
        y += frameSprites[2].getFrameHeight(0) + lineHeight + 4;
      }
    }
    needsRedraw = false;
  }

  private static void drawRowList() {
    int lineWidth = textSprites[0].getWidth();
    int lineHeight = textSprites[0].getHeight();
    paintSoftkeys();
    if (!needsRedraw) {
      return;
    }
    drawBackground();
    paintSoftkeys();
    drawHint();
    int y = textSprites[2].getWidth() << 1;
    y += 10;
    int iconsWidth = frameSprites[2].getFrameWidth(0) * 5;
    int rowWidth = iconsWidth + ((frameSprites[2].getFrameWidth(0) >> 2) << 2);
    int startX = ((width() - rowWidth) >> 1) + (frameSprites[2].getFrameWidth(0) >> 1);
    frameSprites[2].setSecondary(0);
    for (int group = 0; group < 3; group++) {
      int x = startX;
      drawLabel(textSprites[0], 2, formatMessage(group + 95), width() >> 1, y, 17);
      int labelY = y + (lineWidth + lineHeight - 2);
      int rank;
      int iconY;
      // Each group owns six stats starting at 5 + group*6: a header, then five slots. Example:
      // group 1 reads stat 11 for its rank and 12..16 for its icons. A rank of 10 or more means
      // the stat is 0 or less, so placeholders are shown.
      if ((rank = 10 - getStat(5 + group * 6)) >= 10) {
        drawLabel(textSprites[0], 0, getString(288), width() >> 1, labelY, 17);
        iconY = labelY + ((frameSprites[2].getFrameHeight(0) >> 1) + lineWidth + lineHeight - 3);
        for (int slot = 1; slot <= 5; slot++) {
          buttonSprites[4].drawFrame(screenGraphics, 163, x, iconY + 7 - 9, 0, 0, 0);
          x += frameSprites[2].getFrameWidth(0) + (frameSprites[2].getFrameWidth(0) >> 2);
        }
      } else {
        drawLabel(textSprites[0], 0, getString(rank + 204), width() >> 1, labelY, 17);
        iconY = labelY + ((frameSprites[2].getFrameHeight(0) >> 1) + lineWidth - 3);
        for (int slot = 1; slot <= 5; slot++) {
          int stat;
          // Low 13 bits hold the value, bits 13-14 the variant; 32767 and up means empty.
          if ((stat = getStat(5 + group * 6 + slot)) < 32767) {
            frameSprites[2].drawFrame(screenGraphics, ((stat & 0x1fff) << 2) + ((stat >> 13) & 3), x,
                iconY + 7, 0, 0, 0);
          } else {
            buttonSprites[4].drawFrame(screenGraphics, 3, x, iconY + 7, 0, 0, 0);
          }
          x += frameSprites[2].getFrameWidth(0) + (frameSprites[2].getFrameWidth(0) >> 2);
        }
      }
      y = iconY + (lineWidth + lineHeight + (frameSprites[2].getFrameHeight(0) >> 1) - 5);
    }
    needsRedraw = false;
  }

  private static int countVisible() {
    int count = 0;
    int mode = settings[4];
    for (int row = 0; row < grid.length; row++) {
      if (countFlags(row) != 0) {
        count++;
      }
    }
    // In mode 0 at least two choices stay available even if fewer rows have flags set.
    if (mode == 0 && count < 2) {
      count = 2;
    }
    return count;
  }

  private static int countFlags(int row) {
    int count = 0;
    for (int entry = 0; entry < grid[row][1]; entry++) {
      // Each entry names a byte and a bit inside the slot's flag word.
      if (((betTable[currentSlot][0] >> ((grid[row][2 + (entry << 1)] << 3) + grid[row][2 + (entry << 1) + 1])) & 1) == 1) {
        count++;
      }
    }
    return count;
  }

  private static void initSelection() {
    if (settings[4] == 2) {
      // In mode 2 the choices follow the current waypoint, e.g. waypoint 3 gives 5 choices with
      // the cursor on 3.
      choiceCount2 = currentWaypoint + 2;
      cursorIndex = currentWaypoint;
      choiceBase = 0;
    } else {
      choiceCount2 = countVisible() + 1;
      if (settings[4] == 0) {
        cursorIndex = 1;
      } else if (cursorIndex == -15) {
        cursorIndex = 0;
      } else {
        cursorIndex = choiceCount2 - 1;
      }
      refreshSelection();
    }
    // The +81 matches the vertical offset drawList adds to the same part positions, so the cursor
    // lands on its slot.
    cursorX = buttonSprites2[2].getFrameModuleX(0, cursorIndex + bonusIndex) + (width() >> 1);
    cursorY = buttonSprites2[2].getFrameModuleY(0, cursorIndex + bonusIndex) + 81;
    menuType = 0;
    preparePaging();
  }

  private static void refreshSelection() {
    if (cursorIndex == 0) {
      // Choice 0 is fixed at 2. Choice n counts the flags of grid row n-1.
      flagTotal = 2;
    } else {
      flagTotal = countFlags(cursorIndex - 1);
    }
    detailIndex = 0;
  }

  private static void drawMap() {
    int centerX = width() >> 1;
    int slot = 0;
    int x = 0;
    int y = 0;
    // slot counts only parts with id 8. Slot 0 uses actors[4], slots at or past choiceCount2 use
    // the disabled frame 2, and the cursor slot records its position for the overlay.
    for (int part = 0; part < buttonSprites2[2].getFrameModuleCount(0); part++) {
      int partId = buttonSprites2[2].getFrameModule(0, part);
      int partX = buttonSprites2[2].getFrameModuleX(0, part);
      int partY = buttonSprites2[2].getFrameModuleY(0, part);
      if (partId == 8) {
        if (slot == 0) {
          // Bit 0 of dirtyFlags gates every static part of the list. It is cleared after the loop
          // while other bits are kept, so the list is repainted once per set bit, but the cursor
          // overlay is drawn on every call.
          if ((dirtyFlags & 1) == 1) {
            buttonSprites2[4].draw(graphics, 0, centerX + partX, partY + 81, 0);
          }
        } else if (slot >= choiceCount2) {
          if ((dirtyFlags & 1) == 1) {
            buttonSprites2[3].draw(graphics, 2, centerX + partX, partY + 81, 0);
          }
        } else if (slot == cursorIndex) {
          if ((dirtyFlags & 1) == 1) {
            buttonSprites2[3].draw(graphics, 0, centerX + partX, partY + 81, 0);
          }
          x = centerX + partX;
          y = partY + 81;
        } else if ((dirtyFlags & 1) == 1) {
          buttonSprites2[3].draw(graphics, 0, centerX + partX, partY + 81, 0);
        }
        slot++;
      } else {
        // Non-slot parts are clipped to the band y 52..141. The clip is reset right after so the
        // slot icons are not cut.
        clipTo(graphics, 0, 52, 400, 90);
        if ((dirtyFlags & 1) == 1) {
          buttonSprites2[2].drawModule(graphics, partId, centerX + partX, partY + 81, 0);
        }
        clipTo(graphics, 0, 0, 400, 240);
      }
    }
    // -2 is ~1, so only bit 0 is cleared.
    dirtyFlags &= -2;
    clipTo(screenGraphics, width() - 80, 52, width() - 160, 90);
    // Choice 0 never gets the cursor overlay.
    if (cursorIndex != 0) {
      clipTo(screenGraphics, 0, 0, width(), height());
      buttonSprites2[3].draw(screenGraphics, 1, x, y, 0);
    }
  }

    private static void drawMapOverlay() {
        // Nothing is drawn when settings[4] is 2.
        if (settings[4] == 2) {
            return;
        }
        int titleY = 63 + buttonSprites2[2].getFrameHeight(0);
        // Resets the clip to the whole screen so the title is not cut by a clip set earlier.
        GameBase.setClip(0, 0, GameBase.screenWidth(), GameBase.screenHeight());
        if (!scrolling) {
            drawText(textSprites[3], 2, GameBase.getString(318), 200, titleY - 16, 17);
        }
        drawPageArrows();
    }

    private static void drawSlotList() {
        int lineHeight = textSprites[0].getLineHeight();
        int lineGap = textSprites[0].getLineSpacing();
        // The box holds flagTotal rows plus two more lines for the detail text drawn under them.
        // For example, 3 rows with lineHeight 12 and lineGap 2 give 5 * 14 + 2 = 72.
        int boxHeight = (flagTotal + 2) * (lineHeight + lineGap) + lineGap;
        GameBase.setColor(6144);
        GameBase.fillRect(46, 145, 306, boxHeight);
        GameBase.setColor(14344);
        GameBase.drawRect(46, 145, 306, boxHeight);
        if (menuType != 4) {
            return;
        }
        int left = ((GameBase.screenWidth() - 306) >> 1) + ((frameSprites[3].getFrameWidth(1) << 2) / 3);
        int rowY = lineGap + 145;
        int row = 0;
        while (row < flagTotal) {
            int style = 0;
            if (detailIndex == row) {
                style = 2;
                frameSprites[3].drawFrame(GameBase.screenGraphics, 1, left + 40, rowY, 0);
            }
            String label;
            if (cursorIndex != 0) {
                // A grid row stores, for each menu row, a pair at 2 + 2*row: type 0 takes its
                // entry from fallbackStageTable and type 1 from bidTable. cursorIndex 0 uses the
                // plain labels 90 and up instead.
                if (grid[cursorIndex - 1][2 + (row << 1)] == 0) {
                    label = GameBase.getString(257);
                    GameBase.getString(319 + grid[cursorIndex - 1][2 + (row << 1) + 1]);
                } else if (grid[cursorIndex - 1][2 + (row << 1)] == 1) {
                    label = GameBase.getString(258);
                    GameBase.getString(325 + grid[cursorIndex - 1][2 + (row << 1) + 1]);
                } else {
                    label = "";
                }
            } else {
                label = GameBase.getString(90 + row);
            }
            if (detailIndex == row) {
                int titleY = 63 + buttonSprites2[2].getFrameHeight(0);
                if (!scrolling) {
                    drawText(textSprites[3], 2, GameBase.getString(318), 200, titleY - 16, 17);
                }
                if (scrolling) {
                    int detailX = left + 40 + (frameSprites[3].getFrameWidth(1) >> 1);
                    int detailY = lineGap + 145 + flagTotal * (lineHeight + lineGap);
                    int detailLineHeight = textSprites[0].getLineHeight();
                    int detailLineGap = textSprites[0].getLineSpacing();
                    if (cursorIndex != 0 && detailIndex == row) {
                        currentText = new StringBuffer().append(GameBase.getString(331)).append(" : ").toString();
                        drawText(textSprites[0], 2, currentText, detailX, detailY, 20);
                        // This relies on Sprite.lastTextWidth still holding the width of the label
                        // drawn just above, so the value starts right after it. Keep the two calls
                        // adjacent.
                        int valueX = detailX + (Sprite.lastTextWidth + textSprites[0].getCharSpacing() + 2);
                        if (grid[cursorIndex - 1][2 + (row << 1)] == 0) {
                            int entry = grid[cursorIndex - 1][2 + (row << 1) + 1];
                            currentText = getStatName(fallbackStageTable[entry][5]);
                            drawText(textSprites[0], 0, currentText, valueX, detailY, 20);
                            int nextY = detailY + (detailLineHeight + detailLineGap);
                            currentText = new StringBuffer().append(GameBase.getString(332)).append(" : ").toString();
                            drawText(textSprites[0], 2, currentText, detailX, nextY, 20);
                            int nextValueX = detailX + (Sprite.lastTextWidth + textSprites[0].getCharSpacing() + 2);
                            currentText = getStatName(fallbackStageTable[entry][7]);
                            drawText(textSprites[0], 0, currentText, nextValueX, nextY, 20);
                        } else {
                            int entry = grid[cursorIndex - 1][2 + (row << 1) + 1];
                            currentText = getStatName(bidTable[entry][4]);
                            drawText(textSprites[0], 0, currentText, valueX, detailY, 20);
                        }
                    }
                } else {
                    drawPageArrows();
                }
            }
            drawText(textSprites[0], style, label, left + 40 + (frameSprites[3].getFrameWidth(1) >> 1), rowY, 20);
            rowY += lineHeight + lineGap;
            row++;
        }
    }

    private static void preparePaging() {
        pageIndex = 0;
        scrolling = false;
        currentText = "";
        if (cursorIndex == 0) {
            currentText = GameBase.getString(344);
        } else {
            currentText = GameBase.getString(333 + cursorIndex - 1);
        }
        pageIndex = 0;
        // Text wraps in a 390 by 54 box; element 0 of the result is used as the line count.
        short lineCount = textSprites[0].wrapText(currentText, 390, 54)[0];
        int lines = lineCount / 5;
        // Pages hold 5 lines, rounded up: 12 lines give 3 pages, 10 give 2, and 0 gives 0.
        pageCount = lineCount % 5 == 0 ? lines : lines + 1;
    }

    private static void drawPageArrows() {
        int centerX = GameBase.screenWidth() >> 1;
        // The up arrow shows only past the first page and the down arrow only before the last.
        if (pageIndex > 0 && pageIndex < pageCount) {
            drawArrow(2, centerX, 135, 15, 16777215);
        }
        if (pageIndex >= 0 && pageIndex < pageCount - 1) {
            drawArrow(3, centerX, 187, 15, 16777215);
        }
        int firstLine = pageIndex * 5;
        drawLabelWrapped(textSprites[0], 0, currentText, 5, 163, 390, 54, firstLine, 5, 20);
    }

    /**
     * A cleared slot has every field 0 except bit 0 of field 0, which is set. Fields 23 to 27 are
     * -1, the empty mark getBarValue checks for.
     */
    private static void resetSlot() {
        for (int i = 0; i < 28; i++) {
            betTable[currentSlot][i] = 0;
        }
        betTable[currentSlot][1] = 0;
        betTable[currentSlot][2] = 0;
        betTable[currentSlot][0] |= 1;
        for (int i = 0; i < 5; i++) {
            betTable[currentSlot][i + 23] = -1;
        }
        for (int i = 0; i < 3; i++) {
            betTable[currentSlot][5 + (i * 6)] = 0;
        }
    }

    /**
     * Gives slot a name that differs from the other two labels. The first clash adds "(1)" and
     * scans again. A later clash keeps using original plus "(2)", and no higher suffix is ever
     * produced. The slot's own label is never compared.
     */
    private static void makeUniqueName(String name, int slot) {
        String candidate = name;
        int suffixed = 0;
        String original = candidate;
        int i = 0;
        while (i < 3) {
            if (i != slot) {
                if (candidate.equals(labels2[i]) && suffixed == 0) {
                    candidate = new StringBuffer().append(candidate).append("(1)").toString();
                    suffixed = 1;
                    i = -1;
                } else if (candidate.equals(labels2[i]) && suffixed != 0) {
                    candidate = new StringBuffer().append(original).append("(2)").toString();
                }
            }
            i++;
        }
        labels2[slot] = candidate;
    }

    /**
     * With no current slot (-1) this gives -1. An index outside 0 to 27 gives 0; setStat ignores
     * such writes.
     */
    private static int getStat(int index) {
        if (currentSlot == -1) {
            return -1;
        }
        if (index >= 0 && index < 28) {
            return betTable[currentSlot][index];
        }
        return 0;
    }

    private static void setStat(int index, int value) {
        if (currentSlot == -1) {
            return;
        }
        if (index >= 0 && index < 28) {
            betTable[currentSlot][index] = value;
        }
    }

    /**
     * Each of slots 23 to 27 packs two values: lowHalf reads bits 0-15, otherwise the top 16 bits
     * are read with sign. For example 0x0028003C gives 60 low and 40 high. -1 marks an empty slot,
     * and with settings[4] at 0 or 2 every value reads as 0.
     */
    private static int getBarValue(int index, boolean lowHalf) {
        if (settings[4] == 0 || settings[4] == 2) {
            return 0;
        }
        if (betTable[currentSlot][index + 23] == -1) {
            return -1;
        }
        if (index >= 0 && index < 5) {
            return lowHalf ? betTable[currentSlot][index + 23] & 0xffff : betTable[currentSlot][index + 23] >> 16;
        }
        return -1;
    }

    /**
     * betTable is reset only when slot is the current one, but the label, the flags and the save
     * buffer always are. The new 998-byte array is all zeros and is in place before
     * saveRecord(slot) runs, and the header is written after it.
     */
    private static void initSlot(int slot) {
        if (slot == currentSlot) {
            resetSlot();
        }
        labels2[slot] = "";
        attackStat = 0;
        columnIndex2 = 0;
        animFrame4 = 0;
        dirty = false;
        hasSelection2 = false;
        buttonPressed = false;
        isPaused = false;
        hasSecondaryMenu = false;
        saveData[slot] = new byte[998];
        saveRecord(slot);
        writeSlotHeader(false);
    }

    private static void drawMessage() {
        int style = 0;
        // Drawn in style 2 whenever tickBlink(500) is true and in style 0 otherwise.
        if (tickBlink(500)) {
            style = 2;
        }
        drawLabelCentered(textSprites[0], style, GameBase.getString(366), GameBase.screenWidth() >> 1, GameBase.screenHeight() >> 1, GameBase.screenWidth() - 16, GameBase.screenHeight(), 0, 3);
    }

    private static void showSummaryPage() {
        int graphTop = GameBase.screenHeight() / 3;
        // Without a pending redraw only the message is repainted, so it keeps blinking between
        // full redraws.
        if (!needsRedraw) {
            if (betTable[currentSlot][2] <= 1) {
                drawMessage();
            }
            return;
        }
        int columnWidth = GameBase.screenWidth() / 6;
        int graphHeight = GameBase.screenHeight() >> 1;
        int tickStep = graphHeight / 10;
        if (screenId != 4) {
            drawBackground();
        } else if (screenId == 4) {
            GameBase.screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        }
        paintSoftkeys();
        // With slot field 2 at 1 or less there is nothing to plot, so only the blinking message is
        // shown.
        if (betTable[currentSlot][2] <= 1) {
            drawMessage();
            needsRedraw = false;
            return;
        }
        drawFooter();
        String title = GameBase.getString(364);
        drawText(textSprites[0], 3, title, 200, 32, 3);
        String subtitle = GameBase.getString(363);
        drawText(textSprites[0], 2, subtitle, 200, 56, 3);
        GameBase.setColor(6710886);
        for (int i = 1; i < 5; i++) {
            GameBase.drawLine(columnWidth + (i * columnWidth), (graphTop + graphHeight) - 15, columnWidth + (i * columnWidth), graphTop - 15);
        }
        int prevX = -1;
        int prevY = -1;
        GameBase.setColor(65280);
        // Each line stops at the first empty slot, so a gap ends the line rather than dropping it
        // to zero.
        for (int i = 0; i < 5 && getBarValue(i, true) != -1; i++) {
            int x = columnWidth + (i * columnWidth);
            // The scale is graphHeight / 100 pixels per unit in integer math. A 240-pixel screen
            // gives graphHeight 120 and a scale of 1, so 60 plots 60 pixels above the baseline.
            // With graphHeight under 100 the scale is 0 and every point sits on the baseline.
            int y = (graphTop + graphHeight) - ((graphHeight / 100) * getBarValue(i, true));
            if (prevX != -1 && prevY != -1 && x != -1 && y != -1) {
                GameBase.drawLine(prevX, prevY - 15, x, y - 15);
            }
            prevX = x;
            prevY = y;
        }
        int prevX2 = -1;
        int prevY2 = -1;
        GameBase.setColor(16711680);
        for (int i = 0; i < 5 && getBarValue(i, false) != -1; i++) {
            int x = columnWidth + (i * columnWidth);
            // The second line sits one pixel lower so it stays visible where both values are
            // equal.
            int y = (graphTop + graphHeight) - ((graphHeight / 100) * getBarValue(i, false)) - 1;
            if (prevX2 != -1 && prevY2 != -1 && x != -1 && y != -1) {
                GameBase.drawLine(prevX2, prevY2 - 15, x, y - 15);
            }
            prevX2 = x;
            prevY2 = y;
        }
        GameBase.setColor(0);
        for (int i = 0; i <= 10; i++) {
            GameBase.drawLine(columnWidth, (graphTop + (i * tickStep)) - 15, columnWidth - (columnWidth >> 3), (graphTop + (i * tickStep)) - 15);
            // Axis labels run from 10 at the top to 0 at the baseline, one per tickStep.
            drawText(textSprites[0], 0, new StringBuffer().append("").append(10 - i).toString(), columnWidth - (columnWidth >> 2), (graphTop + (i * tickStep)) - 15, 10);
        }
        drawText(textSprites[0], 0, GameBase.getString(285), GameBase.screenWidth() - columnWidth, (graphTop + graphHeight + tickStep) - 15 + 2, 3);
        GameBase.drawLine(columnWidth, graphTop + graphHeight - 15, GameBase.screenWidth() - columnWidth, graphTop + graphHeight - 15);
        GameBase.drawLine(columnWidth, graphTop + graphHeight - 15, columnWidth, graphTop - 15);
        String topLeft = GameBase.getString(359);
        drawText(textSprites[0], 3, topLeft, 20, 52, 3);
        String separator = " / ";
        drawText(textSprites[0], 0, separator, 30, 52, 3);
        String topRight = GameBase.getString(362);
        drawText(textSprites[0], 2, topRight, 40, 52, 3);
        String bottomLeft = GameBase.getString(361);
        drawText(textSprites[0], 3, bottomLeft, 20, 197, 3);
        drawText(textSprites[0], 0, separator, 30, 197, 3);
        String bottomRight = GameBase.getString(360);
        drawText(textSprites[0], 2, bottomRight, 40, 197, 3);
        needsRedraw = false;
    }

    /**
     * Moves the menu selection by key, soft action or touch. menuStack[stackDepth] picks the
     * current menu row, whose entries from column 6 on are child entry ids. Each child row keeps
     * an id in [0], a target in [1] and a type in [3]. If no child has type 0 or 2, nothing moves.
     */
    private static void navigateMenu() {
        boolean hasSelectable = false;
        int i = 0;
        while (!hasSelectable && i < choiceCount2) {
            short entryType = menuTable[menuTable[menuStack[stackDepth]][i + 6]][3];
            if (entryType == 0 || entryType == 2) {
                hasSelectable = true;
            }
            i++;
        }
        if (!hasSelectable) {
            return;
        }
        int previousItem = activeItem;
        // hitIndex is the touched row (0 to 2) and hitCount2 the last one, so a touch two rows
        // away gives a step of ±2 and the loops below move twice.
        int step = hitIndex - hitCount2;
        // Arrow 2, action 1 or 8 means up and arrow 3, action 2 or 14 means down. These apply only
        // when no touch step is pending, and they keep hitIndex inside the three visible rows.
        if ((keyHeld[2] && step == 0) || ((inputType == 1 || inputType == 8) && step == 0)) {
            step = -1;
            hitIndex--;
            if (hitIndex < 0) {
                hitIndex = 0;
            }
        }
        if ((keyHeld[3] && step == 0) || ((inputType == 2 || inputType == 14) && step == 0)) {
            step = 1;
            hitIndex++;
            if (hitIndex > 2) {
                hitIndex = 2;
            }
        }
        if (step != 0 || inputType == 8 || inputType == 14) {
            hitCount2 = hitIndex;
            // Runs once per unit of negative step; each pass brings step one closer to 0.
            do {
                if (step < 0 || inputType == 1 || inputType == 8) {
                    if (activeItem > 0) {
                        activeItem--;
                        // Entries with target -2 and id 6 are passed over while
                        // Connection.activate() is false, and those with id 5 while
                        // Connection.isEnabled() is false. Type 3 is always passed over.
                        if (menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][1] == -2 && menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][0] == 6 && !Connection.activate()) {
                            activeItem--;
                        }
                        if (menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][1] == -2 && menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][0] == 5 && !Connection.isEnabled()) {
                            activeItem--;
                        }
                        if (menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 3 && (activeItem = activeItem - 1) < 0) {
                            activeItem = 0;
                        }
                    } else if (nestDepth == 0) {
                        activeItem = 0;
                    } else {
                        activeItem = choiceCount2 - 1;
                    }
                    needsRedraw = true;
                    // Screen 0 shows a three-row window starting at scrollStart. The window
                    // scrolls only when the touch was outside the current button, and going past
                    // the first row wraps it to choiceCount2 - 3.
                    if (screenId == 0) {
                        if (activeItem < scrollStart || activeItem == choiceCount2 - 1) {
                            if (!isTouchInRect(buttonRects[hitIndex])) {
                                scrollStart--;
                            }
                            if (scrollStart < 0) {
                                scrollStart = choiceCount2 - 3;
                            }
                            if (menuTable[menuTable[menuStack[stackDepth]][6 + scrollStart]][1] == -2 && menuTable[menuStack[stackDepth]][6 + scrollStart] == 6 && !Connection.activate()) {
                                scrollStart--;
                            }
                            if (menuTable[menuTable[menuStack[stackDepth]][6 + scrollStart]][1] == -2 && menuTable[menuStack[stackDepth]][6 + scrollStart] == 5 && !Connection.isEnabled()) {
                                scrollStart--;
                            }
                        }
                    } else if (screenId == 1 && scrollStart > 0 && keyHeld[2]) {
                        System.out.println("BBBBBBBBBBBB");
                        scrollStart--;
                        activeItem = scrollStart;
                        hitIndex = 0;
                        hitCount2 = 0;
                    }
                    // Screens 38 and 40 take the new index as is, with no skipping of unselectable
                    // entries and no softkey change.
                    if (screenId == 38 || screenId == 40) {
                        return;
                    }
                    // The entry landed on cannot hold the selection, so the same move is repeated
                    // one level deeper. Setting previousItem to -1 keeps the sound from playing
                    // for this hop.
                    if (menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][1] == -1 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 4 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 10 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 5 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 6 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 13 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 1 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 14) {
                        previousItem = -1;
                        nestDepth++;
                        navigateMenu();
                        nestDepth--;
                    }
                    if (step != 0) {
                        step++;
                    }
                }
            } while (step < 0);
            do {
                if (step > 0 || inputType == 2 || inputType == 14) {
                    // In menu 62 the selection cannot go down into the last five entries, or the
                    // last six when menuTable[62][9] is 57.
                    if (((activeItem >= choiceCount2 - 6 && menuTable[62][9] == 57) || activeItem >= choiceCount2 - 5) && menuStack[stackDepth] == 62) {
                        return;
                    }
                    // On screen 0 moving down stops at the last entry instead of wrapping.
                    if (screenId == 0 && activeItem >= choiceCount2 - 1) {
                        return;
                    }
                    if (screenId == 0) {
                        if (activeItem >= scrollStart + 2) {
                            if (!isTouchInRect(buttonRects[hitIndex])) {
                                scrollStart++;
                            }
                            if (activeItem >= choiceCount2 - 1) {
                                scrollStart = (choiceCount2 - 3) - 1;
                            }
                            if (menuTable[menuTable[menuStack[stackDepth]][6 + scrollStart]][1] == -2 && menuTable[menuStack[stackDepth]][6 + scrollStart] == 5 && !Connection.isEnabled()) {
                                scrollStart++;
                            }
                            if (menuTable[menuTable[menuStack[stackDepth]][6 + scrollStart]][1] == -2 && menuTable[menuStack[stackDepth]][6 + scrollStart] == 6 && !Connection.activate()) {
                                scrollStart++;
                            }
                        }
                    } else if (screenId == 1 && scrollStart < choiceCount2 - 3 && keyHeld[3]) {
                        System.out.println("AAAAAAA");
                        scrollStart++;
                        activeItem = 1 + scrollStart;
                        hitIndex = 2;
                        hitCount2 = 2;
                    }
                    if (activeItem < choiceCount2 - 1) {
                        activeItem++;
                        System.out.println(new StringBuffer().append("AAAAAAA m_menuIdx = ").append(activeItem).toString());
                        if (menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][1] == -2 && menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][0] == 5 && !Connection.isEnabled()) {
                            activeItem++;
                        }
                        if (menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][1] == -2 && menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][0] == 6 && !Connection.activate()) {
                            activeItem++;
                        }
                        if (menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 3) {
                            activeItem++;
                        }
                    } else if (nestDepth == 0) {
                        activeItem = choiceCount2 - 1;
                    } else {
                        activeItem = 0;
                    }
                    needsRedraw = true;
                    dirty3 = true;
                    if (screenId == 38 || screenId == 40) {
                        return;
                    }
                    if (menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][1] == -1 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 4 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 10 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 5 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 6 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 13 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 1 || menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 14) {
                        previousItem = -1;
                        nestDepth++;
                        navigateMenu();
                        nestDepth--;
                    }
                    if (step != 0) {
                        step--;
                    }
                }
            } while (step > 0);
            // Screen 1 shows three rows from scrollStart; a key move past them scrolls the window
            // with the selection, as the touch arrows do.
            if (screenId == 1 && activeItem < scrollStart) scrollStart = activeItem;
            if (screenId == 1 && activeItem > scrollStart + 2) scrollStart = activeItem - 2;
        }
        if (needsRedraw) {
            if (screenId == 38) {
                return;
            }
            // An entry of type 9 enables left softkey 1 only once nameBuffer holds more than 2
            // characters; otherwise that softkey is -1.
            if (activeItem < choiceCount2 && menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 9) {
                if (nameBuffer.length() > 2) {
                    setSoftkeys(1, menuTable[menuStack[stackDepth]][5]);
                } else {
                    setSoftkeys(-1, menuTable[menuStack[stackDepth]][5]);
                }
            } else if (!finished) {
                setSoftkeys(menuTable[menuStack[stackDepth]][4], menuTable[menuStack[stackDepth]][5]);
            }
        }
        // The sound plays only for a real change of selection that did not come from a recursive
        // skip.
        if (previousItem != activeItem && previousItem != -1 && activeItem < choiceCount2) {
            playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
        }
    }

    private static String getEntryLabel(int entry) {
        String str = "";
        switch (menuTable[entry][0]) {
            case 7:
                str = settings[5] != 1 ? GameBase.getString(255) : GameBase.getString(254);
                break;
            case 15:
            case 16:
            case 17:
                // Ids 15 to 17 and 21 to 23 map to labels2[0] to [2], with a default string when
                // the name is null or empty.
                str = labels2[menuTable[entry][0] - 15];
                if (str == null || str.length() == 0) {
                    str = GameBase.getString(87);
                    break;
                }
                break;
            case 18:
                str = GameBase.getString(120);
                // Reading this label also sets entry 24 to type 0, which navigateMenu counts as
                // selectable. Case 66 does the same for entry 113.
                menuTable[24][3] = 0;
                break;
            case 20:
                str = labels2[0];
                if (str.length() == 0) {
                    str = new StringBuffer().append(GameBase.getString(89)).append(" ").append(1).toString();
                    break;
                }
                break;
            case 21:
            case 22:
            case 23:
                str = labels2[menuTable[entry][0] - 21];
                if (str == null || str.length() == 0) {
                    str = GameBase.getString(89);
                    break;
                }
                break;
            case 31:
                str = "(LEVEL INFO)";
                break;
            case 32:
                str = getStatName(getStat(1));
                break;
            case 33:
                str = getStatName(getStat(3));
                break;
            case 34:
                str = getStatName(getStat(4));
                break;
            case 43:
                str = settings[5] == 0 ? new StringBuffer().append(GameBase.getString(310)).append(bonusBase).toString() : GameBase.getString(331);
                break;
            case 45:
                str = new StringBuffer().append("(").append(getStatName(bidTable[settings[6]][4])).append(" - ").append(getStatName(bidTable[settings[6]][5])).append(")").toString();
                break;
            case 46:
                if (GameBase.currentState == 16) {
                    str = new StringBuffer().append(GameBase.getString(313)).append(" ").append(getStatName(betTable[currentSlot][1])).toString();
                    break;
                } else {
                    str = new StringBuffer().append(GameBase.getString(313)).append(" ").append(getStatName(betTable[currentSlot][1])).toString();
                    break;
                }
            case 50:
                switch (screenId) {
                    case 52:
                        str = GameBase.getString(371);
                        break;
                    case 54:
                        str = GameBase.getString(372);
                        break;
                    case 56:
                        str = GameBase.getString(373);
                        break;
                    case 60:
                        str = GameBase.getString(374);
                        break;
                    default:
                        str = GameBase.getString(370);
                        break;
                }
                break;
            case 64:
                // Each pair of screen ids from 53 on owns three strings: screen 57 gives (57 - 53)
                // >> 1 = 2, so string 403 + 6 = 409.
                str = GameBase.getString(403 + (((screenId - 53) >> 1) * 3));
                break;
            case 65:
                str = GameBase.getString(376 + (((screenId - 53) >> 1) * 3));
                break;
            case 66:
                str = GameBase.getString(424);
                menuTable[113][3] = 0;
                break;
            case 67:
                str = GameBase.getString(423);
                break;
            case 95:
                GameBase.getString(489);
                if (extraStep == 3 || extraCount == 2) {
                    str = GameBase.getString(489);
                } else {
                    // For example extraStep 1 and extraCount 0 give string 490 + 3 + 0 + 1 = 494.
                    str = GameBase.getString(490 + ((extraStep * 3) + extraCount + 1));
                }
                break;
            default:
                str = "(DYNAMIC ENTRY)";
                break;
        }
        return str;
    }

    /**
     * Handles left/right input on the menu item at idx. Type 7 cycles an option. Type 43 changes
     * the bid in bonusBase by a step that grows while the key is held.
     */
    private static void adjustSetting(int idx) {
        switch (menuTable[idx][0]) {
            case 7:
                if (checkHit(buttonRects) || keyHeld[0] || keyHeld[1]) {
                    // If settings[5] is 1, the left/right input cycles settings[7] through 3
                    // values. Otherwise it cycles settings[3] through 2 values.
                    if (settings[5] != 1) cycleIndex(3, 2);
                    else cycleIndex(7, 3);
                }
                break;
            case 43: {
                int step;
                int minVal = bidTable[settings[6]][4];
                int maxVal = bidTable[settings[6]][5];
                // The count advances only while repeatCount is non-negative. A negative value
                // freezes both the counting and the stepping below, because this method only ever
                // sets it to 0 or increments it.
                if ((keyHeld[0] || keyHeld[1]
                        || isHeld(3)  || isHeld(10)
                        || isHeld(4)  || isHeld(12))
                        && repeatCount >= 0) {
                    repeatCount++;
                }
                // the step grows the longer the key is held
                if (repeatCount < 10)       step = bidTable[settings[6]][7];
                else if (repeatCount < 20)  step = bidTable[settings[6]][7] << 1;
                else if (repeatCount < 40)  step = bidTable[settings[6]][7] << 2;
                else if (repeatCount < 80)  step = bidTable[settings[6]][7] << 3;
                else                        step = bidTable[settings[6]][7] << 4;
                // The upper limit is capped by the slot's balance in betTable[currentSlot][1], so
                // the bid can never exceed what the slot holds.
                if (maxVal > betTable[currentSlot][1]) maxVal = betTable[currentSlot][1];
                // The left step fires on keyHeld or on a negative key state. A positive state
                // counts only when its low two bits are clear, so it fires on values 4, 8, 12 and
                // so on.
                boolean leftPressed  = keyHeld[0]
                        || keyStates[3]  != 0 && (keyStates[3]  < 0 || (keyStates[3]  & 3) == 0)
                        || keyStates[10] != 0 && (keyStates[10] < 0 || (keyStates[10] & 3) == 0);
                if (leftPressed && repeatCount >= 0) {
                    // A fresh press (keyHeld or negative state) restarts the hold count, so the
                    // next step falls back to the base size.
                    if (keyHeld[0] || keyStates[3] < 0 || keyStates[10] < 0) {
                        repeatCount = 0;
                    }
                    clearKeys();
                    bonusBase -= step;
                    // These clamps keep bonusBase within [bidTable min, capped max]. If the min is
                    // above the capped max, an increase lands on the max.
                    if (bonusBase < minVal) bonusBase = minVal;
                    needsRedraw = true;
                    playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
                } else {
                    boolean rightPressed = keyHeld[1]
                            || keyStates[4]  != 0 && (keyStates[4]  < 0 || (keyStates[4]  & 3) == 0)
                            || keyStates[12] != 0 && (keyStates[12] < 0 || (keyStates[12] & 3) == 0);
                    if (rightPressed && repeatCount >= 0) {
                        if (keyHeld[1] || keyStates[4] < 0 || keyStates[12] < 0) {
                            repeatCount = 0;
                        }
                        clearKeys();
                        bonusBase += step;
                        if (bonusBase > maxVal) bonusBase = maxVal;
                        needsRedraw = true;
                        playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
                    }
                }
                // Any release of a left or right key resets the hold count, so acceleration starts
                // over on the next press.
                if (keyHeld[0] || keyHeld[1]
                        || wasReleased(3) || wasReleased(10)
                        || wasReleased(4) || wasReleased(12)) {
                    repeatCount = 0;
                }
                break;
            }
        }
    }
    /**
     * Starts the stage chosen at grid row cursorIndex - 1. Column pairs 2+2*detailIndex and the
     * one after give settings[5], the kind, and settings[6], a row index. Kind 0 prices the stage
     * from fallbackStageTable column 5; any other kind starts the bid at bidTable column 4.
     */
    private static void advanceSelection() {
        settings[0] = cursorIndex - 1;
        settings[5] = grid[settings[0]][2 + (detailIndex << 1)];
        settings[6] = grid[settings[0]][2 + (detailIndex << 1) + 1];
        if (settings[5] == 0) {
            if (fallbackStageTable[settings[6]][5] > betTable[currentSlot][1] && !dirtyA) {
                // Row 1 (cursorIndex 1) may be entered even when the slot cannot afford it. Any
                // other row shows text 315 and stores the current softkey pair for the back
                // handler to restore.
                if (cursorIndex == 1) {
                    saveData[currentSlot][378] = 0;
                    bonusBase = fallbackStageTable[settings[6]][5];
                    checkResume();
                    setState(12);
                } else {
                    returnX = cursorX3;
                    returnY = actionCode;
                    setSoftkeys(1, -1);
                    showMessage(GameBase.getText(315), false);
                    needsRedraw = true;
                }
            } else {
                saveData[currentSlot][378] = 0;
                bonusBase = fallbackStageTable[settings[6]][5];
                checkResume();
                // When dirtyA is set, the saved selection is being resumed, so the stage cost is
                // not charged a second time.
                if (!dirtyA) setStat(1, getStat(1) - bonusBase);
                setState(12);
            }
        } else {
            try {
                handleMenuAction(78);
            } catch (Exception ignored) {
            }
            // Byte 378 of the slot record is zeroed on every path that starts a stage or opens the
            // bid.
            saveData[currentSlot][378] = 0;
            needsRedraw = true;
            bonusBase = bidTable[settings[6]][4];
        }
    }
    /**
     * Per-frame menu input. The confirm branch resolves the chosen menu row, and the back branch
     * pops the menu stack. Most paths set needsRedraw.
     */
    private static void processCommands() throws Exception {
        // Screens 24, 25, 26, 49 and -1 do not set dirty bit 1; every screen sets bit 16.
        if (screenId != 24 && screenId != 49 && screenId != 26 && screenId != -1 && screenId != 25)
            dirtyFlags |= 1;
        dirtyFlags |= 16;
        if (gameOver) advanceTimer();
        if (screenId == 3) {
            if (keyHeld[0] || keyStates[3] > 0 || keyStates[10] > 0) {
                clearKeys();
                // clearKeys lets a held arrow count again from 1, which would turn a page every
                // frame; the arrow is consumed until it is pressed again.
                GameBase.clearKey(3);
                currentPage--;
                // Paging wraps in both directions over columnIndex pages.
                if (currentPage < 0) currentPage = columnIndex - 1;
                needsRedraw = true;
            } else if (keyHeld[1] || keyStates[4] > 0 || keyStates[12] > 0) {
                clearKeys();
                GameBase.clearKey(4);
                currentPage++;
                if (currentPage >= columnIndex) currentPage = 0;
                needsRedraw = true;
            }
        }
        // Confirm is ignored once stackDepth reaches 10.
        if ((checkHit(buttonRects) && screenId != 7
                || checkHit(downKeys) && screenId != 11
                || keyPressed[0] || inputType == 18 || inputType == 5 || inputType == 11)
                && stackDepth < 10) {
            if (GameBase.currentState == 9 && screenId == 48 && !isSoundOn(0) && hintVisible) {
                if (soundState == 9) stopSound(0);
                else playMusic(0, 0, 0, soundEnabled ? 100 : 0, 0);
                hintVisible = false;
            }
            if (screenId == 48) {
                stackDepth = 2;
                handleMenuAction(28);
                enterMenu(0);
                needsRedraw = true;
                return;
            }
            // Returns when there are no choices or activeItem is past them. This keeps every
            // menuTable[...][6 + activeItem] lookup below within the listed choices.
            if (choiceCount2 == 0 || choiceCount2 <= activeItem) return;
            short action = 0;
            // When cursorX3 is -1 no confirm sound plays. Type-2 items play sound 13; everything
            // else plays 14.
            if (cursorX3 != -1) {
                if (screenId != 4 && activeItem < choiceCount2
                        && menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][3] == 2
                        && screenId != 1 && screenId != 27 && screenId != 7) {
                    playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
                } else {
                    playMusic(1, 14, 1, sfxEnabled ? 100 : 0, 0);
                }
            }
            switch (screenId) {
                case 50: case 52: case 54: case 56: case 60: {
                    // Screens 50, 52, 54, 56 and 60 map to v = 0, 2, 4, 6 and 10. The action is v
                    // + 97 and the latch index is v >> 1. For example, screen 54 gives action 101
                    // and latch 2.
                    int v = screenId - 50;
                    stackDepth--;
                    handleMenuAction(v + 97);
                    needsRedraw = true;
                    buttonLatch[v >> 1] = false;
                    holdTimer = 0;
                    return;
                }
                default:
                    break;
            }
            if (screenId == 10 && menuTable[menuTable[menuStack[stackDepth]][6 + activeItem]][0] == 11) {
                initNewGame();
                refreshAvatar();
            }
            // On screen 4, cursorIndex 0 picks action 33 or 35 by detailIndex, and rows from 1
            // upward index grid[cursorIndex - 1].
            if (screenId == 4) {
                if (cursorIndex == 0) {
                    if (detailIndex == 0) {
                        action = 33;
                    } else {
                        action = 35;
                    }
                    cursorIndex = -15;
                } else if (settings[4] == 1 && isSlotSaved()
                        && (settings[0] != cursorIndex - 1
                        || settings[5] != grid[cursorIndex - 1][2 + (detailIndex << 1)]
                        || settings[6] != grid[cursorIndex - 1][2 + (detailIndex << 1) + 1])) {
                    int stage_v1 = grid[cursorIndex - 1][2 + (detailIndex << 1)];
                    int stage_v2 = grid[cursorIndex - 1][2 + (detailIndex << 1) + 1];
                    // The affordability check also applies when replacing a saved run. Kind 0
                    // compares fallbackStageTable column 5 and kind 1 compares bidTable column 4
                    // against the slot balance; row 1 is exempt.
                    if ((stage_v1 == 0 && fallbackStageTable[stage_v2][5] > betTable[currentSlot][1]
                            || stage_v1 == 1 && bidTable[stage_v2][4] > betTable[currentSlot][1])
                            && cursorIndex != 1) {
                        returnX = cursorX3;
                        returnY = actionCode;
                        setSoftkeys(1, -1);
                        showMessage(GameBase.getText(315), false);
                        needsRedraw = true;
                        return;
                    }
                    // Asks for confirmation before abandoning the saved selection. Choosing case
                    // 105 later reloads the slot.
                    setMessageArgs(127, 242, 243);
                    needsRedraw2 = false;
                    fullRedraw = true;
                    needsRedraw = true;
                    return;
                } else {
                    if (settings[4] == 0) {
                        setState(12);
                        return;
                    }
                    // Picking exactly the saved row and kind sets dirtyA, which resumes the run
                    // rather than paying to start it again.
                    if (isSlotSaved() && settings[0] == cursorIndex - 1
                            && settings[5] == grid[cursorIndex - 1][2 + (detailIndex << 1)]
                            && settings[6] == grid[cursorIndex - 1][2 + (detailIndex << 1) + 1]) {
                        dirtyA = true;
                    }
                    int stage = cursorIndex - 1;
                    settings[5] = grid[stage][2 + (detailIndex << 1)];
                    settings[6] = grid[stage][2 + (detailIndex << 1) + 1];
                    if (settings[5] == 0) {
                        advanceSelection();
                        // Stops here if finished was set during advanceSelection.
                        if (finished) return;
                    } else if (!dirtyA && bidTable[settings[6]][4] > betTable[currentSlot][1]) {
                        returnX = cursorX3;
                        returnY = actionCode;
                        setSoftkeys(1, -1);
                        showMessage(GameBase.getText(315), false);
                        needsRedraw = true;
                        return;
                    } else if (dirtyA) {
                        checkResume();
                        setState(12);
                    } else {
                        action = 78;
                        settings[0] = stage;
                        bonusBase = bidTable[settings[6]][4];
                    }
                }
            } else if (screenId == 47) {
                settings[4] = 2;
                shuffleSlots();
                setState(12);
                return;
            } else if (screenId == 43) {
                // On platform 16 the bid amount is written and flushed before the marker byte. The
                // same amount is taken from stat 1 and animFrame4, and player state is then read
                // back from battleData at offset 0.
                if (GameBase.currentState == 16) {
                    GameBase.loadStrings(languageCode, 3);
                    backRequested = false;
                    needsRedraw = true;
                    baseLevel += bonusBase;
                    battleData.setAmount(bonusBase);
                    battleData.reset();
                    battleData.setState((byte) 1);
                    setStat(1, getStat(1) - bonusBase);
                    animFrame4 -= bonusBase;
                    player.applyTo(battleData, 0);
                    player.commit();
                    inputMode = -1;
                    setSoftkeys(4, -1);
                    setPhase((byte) 1);
                    return;
                } else {
                    setStat(1, getStat(1) - bonusBase);
                    setState(12);
                    return;
                }
            } else if (screenId == 42) {
                if (Connection.isConnected()) {
                    GameBase.loadStrings(languageCode, 5);
                    releaseResources();
                } else {
                    stackDepth = 0;
                    pushMenu(0);
                    needsRedraw = true;
                }
                hintVisible = false;
            } else if (screenId == 11) {
                // Option choices are stored in bytes 960–963, and byte 959 = 1 marks them as set.
                // Slot selection (cases 99–101) checks byte 959 to decide whether new-game setup
                // is needed.
                saveData[currentSlot][959] = 1;
                saveData[currentSlot][962] = modelId ;
                saveData[currentSlot][961] = betLevel ;
                saveData[currentSlot][960] = cardSet ;
                saveData[currentSlot][963] = (byte) difficulty2;
                saveRecord(currentSlot);
                stackDepth = 0;
                action = 148;
                dropTimer = -1;
            } else {
                action = menuTable[menuStack[stackDepth]][6 + activeItem];
            }
            // Column 3 of a menu row is its type; types 0, 8 and 11 are dispatched on the row's id
            // in column 0.
            switch (menuTable[action][3]) {
                case 0:
                case 8:
                case 11:
                    switch (menuTable[action][0]) {
                        case -1:
                            if (GameBase.currentState != 16) {
                                if (hasBonus) {
                                    setMessageArgs(241, 8, 13);
                                    break;
                                }
                                setMessageArgs(241, 242, 243);
                                break;
                            }
                            if (hasBonus) {
                                setMessageArgs(1, 460, 108);
                                break;
                            }
                            setMessageArgs(1, 5, 6);
                            break;
                        case 4:
                            if (menuStack[stackDepth] == 0) {
                                action = 148;
                                difficulty2 = 0;
                                phase = 9;
                            }
                            break;
                        case 5:
                            stopSound(0);
                            if (hasBonus) {
                                AnimationPlayer.releaseAll();
                                // exitHandled is set before the platform request so later exit
                                // handling can see that the request was already made.
                                exitHandled = true;
                                ((MIDlet) midlet).platformRequest(moreGamesUrl);
                                deferredQuit = false;
                                writeSlotHeader(false);
                                return;
                            }
                            GameBase.loadStrings(languageCode, 5);
                            releaseResources();
                            return;
                        case 6: {
                            needsRedraw = true;
                            stopAudio();
                            Connection.reset();
                            Connection.setMode(0);
                            Connection.setBackground(GameBase.background);
                            // The portal's screen runs in host state 21, entered as row 5 enters it.
                            releaseResources();
                            return;
                        }
                        case 13:
                            nameBuffer = new StringBuffer(labels2[currentSlot]);
                            handleMenuAction(action);
                            needsRedraw = true;
                            return;
                        case 18:
                            nextState = 42;
                            pendingTransition = 1;
                            if (GameBase.currentState != 9) {
                                adFlag = true;
                                if (currentMode != 21) {
                                    lastDirection = currentMode;
                                }
                            } else {
                                lastSelection = 8;
                            }
                            setState(25);
                            break;
                        case 19:
                            setMessageArgs(240, 242, 243);
                            break;
                        case 20:
                            setMessageArgs(127, 242, 243);
                            break;
                        case 26:
                            setMessageArgs(4, 5, 6);
                            break;
                        case 49:
                            setMessageArgs(0, 5, 6);
                            break;
                        // This uses the same mapping as the screen-based branch above. Here the
                        // action fires only while that button's latch is clear; otherwise the item
                        // falls through to handleMenuAction.
                        case 50: case 52: case 54: case 56: case 60: {
                            int v = menuTable[action][0] - 50;
                            if (!buttonLatch[v >> 1]) {
                                handleMenuAction(v + 97);
                                needsRedraw = true;
                                holdTimer = 0;
                                return;
                            }
                            break;
                        }
                        case 66: case 68: case 70: case 72: case 74: case 76:
                        case 78: case 80: case 82: case 84: case 86:
                            if (menuTable[action][0] == 66) {
                                // Shift binds looser than minus, so this is (screenId - 53) >> 1.
                                // For example, screen 57 gives page 2 and screen 55 gives page 1.
                                pageIndex = screenId - 53 >> 1;
                                pageScroll = 0;
                                nextState = 33;
                            } else {
                                short item = menuTable[action][0];
                                int page = 0;
                                switch (item) {
                                    case 68:
                                        page = 0;
                                        break;
                                    case 72:
                                        page = 1;
                                        break;
                                    case 76:
                                        page = 2;
                                        break;
                                    default:
                                        break;
                                }
                                pageIndex = page;
                                pageScroll = 0;
                                nextState = 33;
                            }
                            pendingTransition = 1;
                            gameOver = false;
                            setState(25);
                            screenCleared = true;
                            graphics.setColor(0);
                            // Clears the full 400×240 area to black before the transition so the
                            // old screen does not show during it.
                            GameBase.fillRect(graphics, 0, 0, 400, 240);
                            break;
                        case 89: {
                            int previousMask = dirtyMask;
                            dirtyMask = -1;
                            dirtyMask = (dirtyMask = (dirtyMask = (dirtyMask = (dirtyMask = 0xffffffff | 0x300) | 0x100) | 0x200) & ~0x2000)
                                    | 2;
                            setState(lastSelection);
                            lastSelection = -1;
                            break;
                        }
                        case 90:
                            setMessageArgs(539, 540, 541);
                            break;
                        case 91:
                            setMessageArgs(538, 540, 541);
                            break;
                        case 92:
                            if (hasBonus) {
                                setMessageArgs(25, 542, 38);
                                break;
                            }
                            setMessageArgs(25, 540, 541);
                            break;
                        case 99:
                        case 100:
                        case 101:
                            currentSlot = activeItem;
                            buttonPressed = false;
                            dirtyA = false;
                            // A slot with a blank name goes to name entry (70). A slot with no
                            // stored options goes to setup (62). Otherwise the slot is loaded and
                            // menu 152 opens. dropTimer keeps the original action so name entry
                            // can continue into setup.
                            if (labels2[activeItem].trim().length() <= 0) {
                                dropTimer = action;
                                action = 70;
                                nameBuffer = new StringBuffer();
                                difficulty2 = 0;
                                break;
                            }
                            if (saveData[currentSlot][959] == 0) {
                                dropTimer = action;
                                action = 62;
                                // Column 9 of row 62 is set here to 67, and to 57 from case 103;
                                // each path sets it before pushing row 62.
                                menuTable[62][9] = 67;
                                initNewGame();
                                restoreTable();
                                refreshAvatar();
                                difficulty2 = 0;
                                break;
                            }
                            restoreTable();
                            loadSettings();
                            action = 152;
                            break;
                        case 103:
                            dropTimer = action;
                            initNewGame();
                            restoreTable();
                            refreshAvatar();
                            cardAnimator.setPosition(200, 221);
                            cardAnimator.flags |= 1;
                            action = 62;
                            menuTable[62][9] = 57;
                            nameBuffer = new StringBuffer();
                            break;
                        case 104:
                            setMessageArgs(127, 242, 243);
                            needsRedraw2 = false;
                            pendingPrompt = true;
                            break;
                        case 105:
                            fullRedraw = false;
                            settings[4] = 1;
                            if (isSlotSaved()) {
                                loadSettings();
                                // After loading, the stage is resumed only for mode 1 with a
                                // kind-0 stage.
                                if (settings[4] == 1 && settings[5] == 0) {
                                    resumeSettings();
                                }
                            }
                            action = 28;
                            break;
                        default:
                            if (action == 1) {
                                difficulty2 = 0;
                                phase = 9;
                                if (action != 1) {
                                    settings[4] = 2;
                                } else {
                                    settings[4] = 0;
                                }
                                settings[5] = 0;
                                settings[3] = 1;
                                settings[1] = 0;
                            }
                            break;
                    }
                    handleMenuAction(action);
                    needsRedraw = true;
                    break;
                case 7:
                    needsRedraw = true;
                    break;
                default:
                    if (menuTable[action][3] == 2
                            && (menuTable[action][1] == 88 || menuTable[action][1] == 274)) {
                        handleMenuAction(action);
                        needsRedraw = true;
                        break;
                    }
                    if (menuTable[action][0] == 7) {
                        if (quitRequested) alternateTimeout = true;
                        if (phase == 2) {
                            settings[4] = 2;
                            shuffleSlots();
                            setState(12);
                        } else {
                            // Without phase 2, settings[0] takes a time-based value in 0..7.
                            settings[0] = (int)(System.currentTimeMillis() % 8L);
                            setState(12);
                            settings[4] = 0;
                        }
                        restoreTable();
                        needsRedraw = true;
                        break;
                    }
                    if (menuTable[action][0] == 40) {
                        settings[0] = cursorIndex - 1;
                        handleMenuAction(action);
                        needsRedraw = true;
                        break;
                    }
                    if (menuTable[action][0] == 5) {
                        if (Connection.isConnected()) {
                            stopSound(0);
                            if (hasBonus) {
                                ((MIDlet) midlet).platformRequest(moreGamesUrl);
                                return;
                            }
                            GameBase.loadStrings(languageCode, 5);
                            releaseResources();
                            return;
                        }
                        stackDepth = 2;
                        handleMenuAction(28);
                        enterMenu(0);
                        needsRedraw = true;
                        return;
                    }
                    if (menuTable[action][0] == 43) {
                        handleMenuAction(action);
                        needsRedraw = true;
                        break;
                    }
                    // A name is accepted only when it is longer than 2 characters and the hit was
                    // the last downKeys rectangle.
                    if (menuTable[action][3] == 9 && nameBuffer.length() > 2
                            && hitIndex == downKeys.length - 1) {
                        if (menuTable[action][0] == 13) {
                            int slot = currentSlot;
                            if (labels2[slot].length() == 0) {
                                int newSlot = currentSlot;
                                String enteredName = nameBuffer.toString();
                                byte savedCase = caseToggle;
                                String nameCopy = enteredName;
                                int targetSlot = newSlot;
                                makeUniqueName(nameCopy, targetSlot);
                                currentSlot = targetSlot;
                                resetSlot();
                                // Only the low bit of caseToggle is kept, in bit 24; the low 24
                                // bits of the slot word are preserved. For example, 0x00123456
                                // with case 1 becomes 0x01123456. Any bits above 24 are dropped.
                                betTable[currentSlot][0] = betTable[currentSlot][0] & 0xFFFFFF | (savedCase & 1) << 24;
                                writeSlotHeader(true);
                            } else {
                                makeUniqueName(nameBuffer.toString(), currentSlot);
                            }
                            // dropTimer not -1 means name entry was reached from slot selection,
                            // so setup (row 62) follows. Otherwise the menu returns to the
                            // previous level.
                            if (dropTimer != -1) {
                                pushMenu(62);
                                menuTable[62][9] = 67;
                                initNewGame();
                                restoreTable();
                                refreshAvatar();
                            } else {
                                stackDepth--;
                                pushMenu(menuStack[stackDepth]);
                            }
                        }
                        needsRedraw = true;
                    }
                    break;
            }
        } else if (keyPressed[1] || inputType == 19) {
            GameBase.drawImage(GameBase.background, 0, 0, 400, 240);
            dirtyFlags |= 8;
            gameOver = false;
            if (GameBase.currentState == 9
                    && (screenId == 7 || screenId == 47 || screenId == 4)
                    && !isSoundOn(0) && hintVisible) {
                playMusic(0, 0, 0, soundEnabled ? 100 : 0, 0);
                hintVisible = false;
            }
            // Backing out of screens 11 and 13 clears dropTimer, so a later name confirm returns
            // to the previous menu instead of starting setup.
            if (screenId == 11) {
                restoreTable();
                dropTimer = -1;
            }
            if (screenId == 13) {
                dropTimer = -1;
                nameBuffer = null;
            }
            if (screenId == 104) pushMenu(148);
            if (screenId == 4) {
                // Back from screen 4 rebuilds the stack as row 0 under menu 148 at depth 1.
                stackDepth = 1;
                pushMenu(148);
                menuStack[0] = 0;
                needsRedraw = true;
                return;
            }
            if (screenId == 88) {
                int previousMask = dirtyMask;
                dirtyMask = -1;
                dirtyMask = (dirtyMask = (dirtyMask = (dirtyMask = (dirtyMask = 0xffffffff | 0x300) | 0x100) | 0x200) & ~0x2000) | 2;
                setState(lastSelection);
                lastSelection = -1;
                return;
            }
            if (screenId == 43 && GameBase.currentState == 16) {
                return;
            }
            // A level is popped only when depth is above 0 and the current row's column 5 is not
            // -1. At depth 0 with backRequested, the softkeys saved in returnX/returnY are
            // restored instead.
            if (stackDepth > 0 && menuTable[menuStack[stackDepth]][5] != -1) {
                playMusic(1, 15, 1, sfxEnabled ? 100 : 0, 0);
                if (menuTable[menuStack[stackDepth]][0] == 2) GameBase.loadStrings(languageCode, 2);
                if (menuTable[menuStack[stackDepth]][0] == 25) GameBase.loadStrings(languageCode, 3);
                keyPressed[1] = false;
                stackDepth--;
                pushMenu(menuStack[stackDepth]);
                needsRedraw = true;
            } else if (backRequested && stackDepth == 0) {
                playMusic(1, 15, 1, sfxEnabled ? 100 : 0, 0);
                setSoftkeys(returnX, returnY);
                backRequested = false;
                needsRedraw = true;
            }
            backTimer = 0;
        }
        tickAnimation2();
    }
    private static void cycleIndex(int idx, int maxValue) {
        if (checkHit(buttonRects) || keyHeld[0] || inputType == 3 || inputType == 10) {
            // Adding maxValue before the shift keeps the operand non-negative, so % never yields a
            // negative index. With maxValue 3: 0 moves left to (0+3-1)%3 = 2, and 2 moves right to
            // (2+3+1)%3 = 0.
            settings[idx] = (settings[idx] + maxValue - 1) % maxValue;
            needsRedraw = true;
            playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
        } else if (keyHeld[1] || inputType == 4 || inputType == 12) {
            settings[idx] = (settings[idx] + maxValue + 1) % maxValue;
            needsRedraw = true;
            playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
        }
    }

	// Cycles the speed level through 2, 6 and 9 in either direction
	private static void cycleSelector() {
		// A tap on arrow 1, key 4 or input type 3/10 steps backward (2→9, 6→2, 9→6). Key 5 or
		// input type 4/12 steps forward. With neither, nothing changes and no sound plays.
		if (!isRectTouched(arrowRects, 1) && !keysPressed[4] && inputType != 3 && inputType != 10) {
			if (keysPressed[5] || inputType == 4 || inputType == 12) {
				switch (phase) {
					case 2:
						phase = 6;
						break;
					case 6:
						phase = 9;
						break;
					case 9:
						phase = 2;
						break;
					// A speed level other than 2, 6 or 9 stays as it is, but the redraw and the
					// sound below still happen.
					default:
						break;
				}
				needsRedraw = true;
				playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
			}
			return;
		}
		switch (phase) {
			case 2:
				phase = 9;
				break;
			case 6:
				phase = 2;
				break;
			case 9:
				phase = 6;
				break;
			default:
				break;
		}
		needsRedraw = true;
		playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
	}

	// Handles the selected menu item according to its action id
	// The input a part of the screen-7 option rows sees: a left/right key only on the row labelled label.
	private static int rowKey(int key, short item, int label) {
		return menuTable[item][1] == label || key != 3 && key != 10 && key != 4 && key != 12 ? key : -1;
	}

	private static void processTileAction() {
		// An empty menu, or a selection index at or past the item count, does nothing.
		if (choiceCount2 != 0 && activeItem < choiceCount2) {
			// The current menu's row lists its item ids from column 6 on, so selection 0 reads
			// column 6.
			short item = menuTable[menuStack[stackDepth]][6 + activeItem];
			// Only item types 2 and 8 react to input here.
			if (actionGrid[item][3] == 2 || actionGrid[item][3] == 8) {
				// On screen 11 every control is tested in turn, so one input can change the model,
				// skin and hair in the same pass.
				if (screenId == 11) {
					switch (actionGrid[item][1]) {
						case 14:
						case 437:
						case 438:
						case 440:
							// Left/right keys change only the row under the cursor (the taps name
							// their row themselves), as on screen 7.
							int key = inputType;
							inputType = rowKey(key, item, 437);
							if (isRectTouched(buttonRects, 0) || keysPressed[1] || keysPressed[0] || inputType == 4
									|| inputType == 12 || inputType == 3 || inputType == 10) {
								BitStream.isAltModel(modelId = (byte) (BitStream.isAltModel(modelId) ? modelId + 2 : modelId - 2));
								skinCount = 2;
								BitStream.isAltModel(modelId);
								bodyCount = 1;
								hairCount = 6;
								// The counts were just reset, so each index is reduced into its
								// new range. With bodyCount 1, bodyIndex always becomes 0.
								skinIndex %= skinCount;
								bodyIndex %= bodyCount;
								cardSet %= hairCount;
								betLevel = skinIndex;
								refreshAvatar();
								playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
							}
							inputType = rowKey(key, item, 438);
							if (!isRectTouched(buttonRects, 1) && !keysPressed[5] && inputType != 4 && inputType != 12) {
								if (keysPressed[4] || inputType == 3 || inputType == 10) {
									// Stepping back from 0 wraps to the last entry. With skinCount
									// 2, index 0 becomes 1.
									if (--skinIndex == -1) {
										skinIndex = (byte) (skinCount - 1);
									}
									betLevel = skinIndex %= skinCount;
									refreshAvatar();
									playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
								}
							} else {
								// Stepping forward wraps through the modulo. With skinCount 2,
								// index 1 becomes 2 % 2 = 0.
								betLevel = skinIndex = (byte) (++skinIndex % skinCount);
								refreshAvatar();
								playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
							}
							inputType = rowKey(key, item, 440);
							if (!isRectTouched(buttonRects, 2) && !keysPressed[7] && inputType != 4 && inputType != 12) {
								if (keysPressed[6] || inputType == 3 || inputType == 10) {
									if (--cardSet == -1) {
										cardSet = (byte) (hairCount - 1);
									}
									cardSet %= hairCount;
									betLevel = skinIndex;
									refreshAvatar();
									playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
								}
							} else {
								cardSet = (byte) (++cardSet % hairCount);
								betLevel = skinIndex;
								refreshAvatar();
								playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
							}
							inputType = rowKey(key, item, 14);
							if (!isRectTouched(buttonRects, 3) && !keysPressed[8] && !keysPressed[9] && inputType != 3
									&& inputType != 10 && inputType != 4 && inputType != 12) {
								break;
							}
							// This flips difficulty2 between 0 and 1.
							difficulty2 = 1 - difficulty2;
							needsRedraw = true;
							return;
						default:
							return;
					}
				} else if (screenId == 7) {
					switch (actionGrid[item][1]) {
						case -2:
						case 14:
						case 251:
						case 252:
							// Left/right keys change only the row under the cursor (the taps name
							// their row themselves): each part below sees them only on its own row.
							int key = inputType;
							inputType = rowKey(key, item, 14);
							if (isRectTouched(arrowRects, 0) || isRectTouched(buttonRects, 0) || keysPressed[0]
									|| keysPressed[1] || inputType == 3 || inputType == 10 || inputType == 4
									|| inputType == 12) {
								difficulty2 = 1 - difficulty2;
								needsRedraw = true;
							}
							inputType = rowKey(key, item, 252);
							cycleSelector();
							inputType = rowKey(key, item, -2);
							// screenId is read again after cycleSelector. If it is no longer 7,
							// adjustSetting handles the item instead.
							if (screenId == 7) {
								if (!isRectTouched(arrowRects, 2) && !isRectTouched(buttonRects, 2) && !keysPressed[6]
										&& inputType != 3 && inputType != 10) {
									if (keysPressed[7] || inputType == 4 || inputType == 12) {
										// Adding the modulus before the step keeps the remainder
										// non-negative. From 0 this gives (0+2-1)%2 = 1, so the
										// value toggles between 0 and 1.
										settings[3] = (settings[3] + 2 + 1) % 2;
										needsRedraw = true;
									}
								} else {
									settings[3] = (settings[3] + 2 - 1) % 2;
									needsRedraw = true;
								}
							} else {
								adjustSetting(item);
							}
							inputType = rowKey(key, item, 251);
							if (!isRectTouched(arrowRects, 3) && !isRectTouched(buttonRects, 3) && !keysPressed[8]
									&& inputType != 3 && inputType != 10) {
								if (!keysPressed[9] && inputType != 4 && inputType != 12) {
									break;
								}
								// settings[1] cycles 0→1→2→0 here. The backward branch takes 0 to
								// (0+3-1)%3 = 2.
								settings[1] = (settings[1] + 3 + 1) % 3;
								needsRedraw = true;
								return;
							}
							settings[1] = (settings[1] + 3 - 1) % 3;
							needsRedraw = true;
							return;
						default:
							return;
					}
				} else {
					switch (actionGrid[item][1]) {
						case -2:
							adjustSetting(item);
							break;
						case 14:
							if (!isAnyRectTouched(arrowRects) && !isAnyRectTouched(buttonRects) && !keysPressed[0]
									&& !keysPressed[1] && inputType != 3 && inputType != 10 && inputType != 4
									&& inputType != 12) {
								break;
							}
							pageIndex = 1 - pageIndex;
							needsRedraw = true;
							return;
						case 101:
							if (!isAnyRectTouched(downKeys) && inputType != 4 && inputType != 3 && inputType != 10
									&& inputType != 12 && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							// -1 matches none of the input types tested in this file, so later
							// checks in this pass ignore the consumed event.
							inputType = -1;
							soundEnabled = !soundEnabled;
							needsRedraw = true;
							if (!soundEnabled) {
								stopChannel(0);
								return;
							}
							// Turning music on clears both flags before channel 0 starts.
							launchedBrowser = false;
							exitHandled = false;
							musicPaused = false;
							playMusic(0, 0, 0, soundEnabled ? 100 : 0, 0);
							return;
						case 102:
						case 112:
						case 544:
							if (!isAnyRectTouched(downKeys) && inputType != 4 && inputType != 3 && inputType != 10
									&& inputType != 12 && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							inputType = -1;
							sfxEnabled = !sfxEnabled;
							needsRedraw = true;
							if (!sfxEnabled) {
								stopChannel(1);
								return;
							}
							playMusic(1, 14, 1, sfxEnabled ? 100 : 0, 0);
							return;
						case 103:
						case 105:
							if (inputType != 4 && inputType != 3 && inputType != 10 && inputType != 12 && inputType != 11
									&& inputType != 5 && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							dirty2 = !dirty2;
							needsRedraw = true;
							if (dirty2) {
								// The device vibrates once as a preview, only when vibration is
								// switched on.
								GameBase.vibrate(100);
							}
							playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
							return;
						case 108:
							if (!isAnyRectTouched(downKeys) && inputType != 4 && inputType != 3 && inputType != 10
									&& inputType != 12 && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							inputType = -1;
							languageChanged = !languageChanged;
							needsRedraw = true;
							// The index cycles 0..6. A negative index would give a negative
							// remainder, which the default case maps to "/EN".
							switch (languageIndex = (languageIndex + 1) % 7) {
								case 0:
									languageCode = "/EN";
									break;
								case 1:
									languageCode = "/FR";
									break;
								case 2:
									languageCode = "/DE";
									break;
								case 3:
									languageCode = "/ES";
									break;
								case 4:
									languageCode = "/IT";
									break;
								case 5:
									languageCode = "/PT";
									break;
								case 6:
									languageCode = "/PL";
									break;
								default:
									languageCode = "/EN";
									break;
							}
							// Text 0 is read as the language name right after table 5 loads and
							// before table 2 loads.
							GameBase.loadStrings(languageCode, 5);
							languageLabel = GameBase.getText(0);
							GameBase.loadStrings(languageCode, 2);
							// Failures in reloadTexts are ignored so the slot header is still
							// written.
							try {
								reloadResources();
							} catch (Exception e) {}
							writeSlotHeader(false);
							return;
						case 111:
						case 543:
							if (!isAnyRectTouched(buttonRects) && inputType != 4 && inputType != 3 && inputType != 10
									&& inputType != 12 && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							inputType = -1;
							soundEnabled = !soundEnabled;
							needsRedraw = true;
							if (!soundEnabled) {
								stopChannel(0);
								return;
							}
							playMusic(0, 1, 1, soundEnabled ? 100 : 0, 0);
							return;
						case 246:
							if (inputType != 4 && inputType != 3 && inputType != 10 && inputType != 12 && inputType != 11
									&& inputType != 5 && inputType != 18) {
								break;
							}
							// The mask keeps inputCase at 0 or 1, so each press toggles it.
							caseToggle = (byte) (caseToggle + 1 & 1);
							needsRedraw = true;
							playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
							return;
						case 250:
							cycleOption(5, 2);
							return;
						case 251:
							cycleOption(1, 3);
							return;
						case 252:
							cycleSelector();
							return;
						case 437:
							{
								if (!isAnyRectTouched(buttonRects) && !keysPressed[1] && !keysPressed[0] && inputType != 4
										&& inputType != 12 && inputType != 3 && inputType != 10) {
									break;
								}
								BitStream.isAltModel(modelId = (byte) (BitStream.isAltModel(modelId) ? modelId + 2 : modelId - 2));
								skinCount = 2;
								BitStream.isAltModel(modelId);
								bodyCount = 1;
								hairCount = 6;
								skinIndex %= skinCount;
								bodyIndex %= bodyCount;
								cardSet %= hairCount;
								betLevel = skinIndex;
								refreshAvatar();
								playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
								return;
							}
						case 438:
							if (!isAnyRectTouched(buttonRects) && !keysPressed[1] && inputType != 4 && inputType != 12) {
								if (!keysPressed[0] && inputType != 3 && inputType != 10) {
									break;
								}
								if (--skinIndex == -1) {
									skinIndex = (byte) (skinCount - 1);
								}
								betLevel = skinIndex %= skinCount;
								refreshAvatar();
								playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
								return;
							}
							betLevel = skinIndex = (byte) (++skinIndex % skinCount);
							refreshAvatar();
							playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
							return;
						case 439:
							if (!keysPressed[1] && inputType != 4 && inputType != 12) {
								if (!keysPressed[0] && inputType != 3 && inputType != 10) {
									break;
								}
								if (--bodyIndex == -1) {
									bodyIndex = (byte) (bodyCount - 1);
								}
								if (BitStream.isAltModel(modelId)) {
									// The body index is offset from 5 for the alt model and from 7
									// otherwise. Index 0 gives 5 or 7.
									modelId = (byte) (5 + bodyIndex);
								} else {
									modelId = (byte) (7 + bodyIndex);
								}
								betLevel = skinIndex;
								refreshAvatar();
								playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
								return;
							}
							bodyIndex = (byte) (++bodyIndex % bodyCount);
							if (BitStream.isAltModel(modelId)) {
								modelId = (byte) (5 + bodyIndex);
							} else {
								modelId = (byte) (7 + bodyIndex);
							}
							betLevel = skinIndex;
							refreshAvatar();
							playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
							return;
						case 440:
							if (!isAnyRectTouched(buttonRects) && !keysPressed[1] && inputType != 4 && inputType != 12) {
								if (!keysPressed[0] && inputType != 3 && inputType != 10) {
									break;
								}
								if (--cardSet == -1) {
									cardSet = (byte) (hairCount - 1);
								}
								cardSet %= hairCount;
								betLevel = skinIndex;
								refreshAvatar();
								playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
								return;
							}
							cardSet = (byte) (++cardSet % hairCount);
							betLevel = skinIndex;
							refreshAvatar();
							playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
							return;
						case 461:
						case 545:
							if (!isAnyRectTouched(downKeys) && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							inputType = -1;
							playMusic(1, 14, 1, sfxEnabled ? 100 : 0, 0);
							// Audio is stopped before the platform request. A failed request is
							// only logged.
							AnimationPlayer.stopAll();
							try {
								((MIDlet) midlet).platformRequest(shopUrl);
								return;
							} catch (Exception e) {
								System.out.println("ERROR in URL-SUPPORT");
								return;
							}
						default:
							break;
					}
				}
			}
			return;
		}
	}

	// Sets the text ids shown by the dialog
	private static void setMessageArgs(int firstId, int secondId, int thirdId) {
		messageId = firstId;
		messageArg1 = secondId;
		messageArg2 = thirdId;
	}

	// Draws the confirmation dialog and acts on the chosen answer
	private static void drawOverlay() throws Exception {
		if (gridHitIndex != -1) {
			// A choice of 0 selects the first answer and any other value selects the second. With
			// -1 the current highlight is kept.
			needsRedraw2 = gridHitIndex == 0;
		}

		if (screenId != 90 && screenId != 91 && screenId != 92) {
			String dialogText = "" + GameBase.getText(messageId);
			String softkeyLeft = GameBase.getText(messageArg1);
			String softkeyRight = GameBase.getText(messageArg2);
			drawDialog(dialogText, softkeyLeft, softkeyRight, needsRedraw2);
		} else {
			// Screens 90, 91 and 92 build their text with formatMessage instead of a plain text
			// lookup.
			String dialogText = formatMessage(messageId);
			String softkeyLeft = GameBase.getText(messageArg1);
			String softkeyRight = GameBase.getText(messageArg2);
			drawDialog(dialogText, softkeyLeft, softkeyRight, needsRedraw2);
		}

		// Set up the softkeys
		if (screenId != -1 && screenId != 92 || !hasBonus) {
			if (screenId != -1 && screenId != 92 || hasBonus) {
				if (screenId != 104 && screenId != 49 && screenId != -1 && screenId != 92 && screenId != 20
						&& screenId != 91 && screenId != 90 && inputMode != 3 && screenId != 88) {
					setSoftkeys(1, 5);
					paintSoftkeys();
				}
			} else {
				setSoftkeys(-1, -1);
				paintSoftkeys();
			}
		} else {
			setSoftkeys(-1, 5);
			paintSoftkeys();
		}

		// Screen 4 marks dirty3 and leaves needsRedraw set.
		if (screenId == 4) {
			dirty3 = true;
		} else {
			needsRedraw = false;
		}

		// Input types 1, 2, 8 and 14 skip to the toggle at the end. Every other type can confirm
		// or cancel.
		if (inputType != 1 && inputType != 2 && inputType != 8 && inputType != 14) {
			if (checkGridHit() || inputType == 18 || inputType == 5 || inputType == 11) {
				// Full screen restore
				GameBase.drawImage(GameBase.background, 0, 0, 400, 240);
				inputType = -1;
				playMusic(1, 14, 1, sfxEnabled ? 100 : 0, 0);

				// Messages 345 and 368 are handled after this block.
				if (messageId != 345 && messageId != 368) {
					if (messageId == 357) {
						// Answering no to 357 goes back two menu levels and reopens that menu.
						if (!needsRedraw2) {
							stackDepth -= 2;
							pushMenu(menuStack[stackDepth]);
							needsRedraw = true;
							return;
						}
						saveData[currentSlot][378] = 0;
						writeSlotHeader(true);
						stackDepth--;
						// A slot with an empty label goes to name entry with a fresh buffer in
						// case 0. Otherwise menu 28 opens.
						if (profileNames[currentSlot].length() == 0) {
							nameBuffer = new StringBuffer();
							caseToggle = 0;
							pushMenu(58);
						} else {
							pushMenu(28);
						}
						needsRedraw = true;
						return;
					}

					if (needsRedraw2) {
						switch (screenId) {
							case -1:
								if (hasBonus) {
									stopSound(0);
									AnimationPlayer.stopAll();
									launchedBrowser = true;
									exitHandled = true;
									((MIDlet) midlet).platformRequest(moreGamesUrl);
									appActive = false;
									deferredQuit = false;
									writeSlotHeader(false);
									exitRequested = true;
									return;
								}
								changeState(20);
								return;
							case 4:
								dirty3 = false;
								fullRedraw = false;
								dirty4 = false;
								advanceSelection();
								return;
							case 19:
								// Headers are written for slots 0, 1 and 2 in turn, which leaves
								// currentSlot at 2.
								currentSlot = 0;
								writeSlotHeader(true);
								currentSlot = 1;
								writeSlotHeader(true);
								currentSlot = 2;
								writeSlotHeader(true);
								stackDepth = 0;
								pushMenu(0);
								needsRedraw = true;
								return;
							case 20:
							case 21:
							case 22:
							case 23:
								// All three slots are reinitialised, then slot 0 becomes current
								// again.
								for (int slot = 0; slot < 3; slot++) {
									currentSlot = slot;
									initSlot(slot);
								}
								currentSlot = 0;
								refreshSlots();
								inputType = 19;
								processCommands();
								GameBase.flushInput();
								return;
							case 26:
							case 49:
								frameTimer = 0;
								if (settings[5] == 1) {
									baseLevel = battleData.playBattleSimulation();
									animFrame = 2;
									startSimulation();
								} else {
									baseLevel = 0;
									animFrame = 3;
								}
								// Screen 49 overrides whichever frame the settings[5] choice
								// picked.
								if (screenId == 49) {
									animFrame = 4;
								}
								// Stage 1 saves first. playerTurn is set only when playerFlag is
								// not 1 and gameMode is 3..10, 21 or 22. lastGameMode records only
								// modes 3..10.
								if (player.mode == 1) {
									writeGameState(true);
									if (player.matchType != 1 && (gameMode >= 3 && gameMode <= 10 || gameMode == 22 || gameMode == 21)) {
										playerTurn = true;
										if (gameMode != 22 && gameMode != 21) {
											lastGameMode = gameMode;
										}
									}
								}
								phase2 = 0;
								needsRedraw = true;
								// A pending bonus is dropped unless it is the player's turn.
								if (!playerTurn && bonusPending) {
									bonusPending = false;
								}
								changeState(8);
								return;
							case 90:
							case 91:
								if (screenId == 91) {
									endFlagA = true;
								} else {
									endFlagA = false;
									canceled = true;
								}
								if (restartPending) {
									restartPending = false;
								}
								animFrame = 5;
								needsRedraw = true;
								changeState(8);
								return;
							case 92:
								if (hasBonus) {
									stopSound(0);
									AnimationPlayer.stopAll();
									launchedBrowser = true;
									exitHandled = true;
									((MIDlet) midlet).platformRequest(moreGamesUrl);
									appActive = false;
									deferredQuit = false;
									writeSlotHeader(false);
									exitRequested = true;
									return;
								}
								changeState(20);
								break;
							case 104:
								// The menu is pushed before the slot's label, bytes 959..963 and
								// slot data are reset. menuDepth is then fixed at 1.
								pushMenu(148);
								profileNames[currentSlot] = "";
								saveData[currentSlot][959] = 0;
								saveData[currentSlot][962] = 0;
								saveData[currentSlot][961] = 0;
								saveData[currentSlot][960] = 0;
								saveData[currentSlot][963] = 0;
								needsRedraw = true;
								initSlot(currentSlot);
								stackDepth = 1;
								return;
							default:
								break;
						}
						return;
					}

					if (screenId == 4) {
						dirty3 = false;
						fullRedraw = false;
						needsRedraw = true;
						return;
					}
					if (screenId == -1) {
						if (hasBonus) {
							changeState(20);
							return;
						}
					} else if (screenId == 92 && hasBonus) {
						changeState(20);
						return;
					}
					dialogState = 0;
					inputType = 19;
					processCommands();
					GameBase.flushInput();
					return;
				}

				if (needsRedraw2 && messageId == 345) {
					// The slot loads only if its byte 384 equals settings[4]. When settings[4] is
					// 1, byte 397 must also equal currentSlot. Otherwise menu 0 opens.
					if (saveData[currentSlot][384] == settings[4]) {
						if (settings[4] == 1 && saveData[currentSlot][397] != currentSlot) {
							openMenu(0);
							needsRedraw = true;
							return;
						}
						applyLoadedState();
						return;
					}
					openMenu(0);
					needsRedraw = true;
					return;
				}

				// Message 368 with either answer, or 345 answered with the second choice, leads to
				// message 357 on screen 36.
				setMessageArgs(357, 242, 243);
				handleMenuAction(36);
				needsRedraw = true;
				return;
			}

			// Input type 19 or a release of key 1 cancels. Screen 4 only clears its dirty flag.
			if (inputType == 19 || keyPressed[1]) {
				if (screenId == 4) {
					dirty3 = false;
					fullRedraw = false;
					needsRedraw = true;
					return;
				}
				dialogState = 0;
				processCommands();
			}
			return;
		}

		// Toggle between the two answers
		needsRedraw2 = !needsRedraw2;
		dirty3 = true;
		needsRedraw = true;
		playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
	}

	private static void updateScreen2() throws Exception {
		if (screenId == 104) {
			needsRedraw = true;
		}
		// Screens 4, 36, 37 and 43 do not set fullRedraw on a full repaint.
		if (GameBase.repaintAll) {
			layoutReady = false;
			needsRedraw = true;
			if (screenId != 4 && screenId != 37 && screenId != 36 && screenId != 43) {
				fullRedraw = true;
			}
		}
		inputType = GameBase.getAction();
		// While a popup is up only the popup is updated. When it closes on screens 21 to 23 in
		// menu state (1, -1), a back press (19) is simulated before the saved state is restored.
		// The screen underneath is skipped unless a full repaint is pending.
		if (finished) {
			popupTimer = 0;
			tickMessage();
			if (!finished) {
				if (screenId >= 21 && screenId <= 23 && menuId == 1 && menuSubId == -1) {
					inputType = 19;
					processCommands();
					GameBase.resetKeys();
				}
				setSoftkeys(returnX, returnY);
			}
			if (!GameBase.repaintAll) {
				return;
			}
		}
		switch (screenId) {
		case -1:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 26:
		case 49:
		case 90:
		case 91:
		case 92:
		case 104:
			dirtyFlags |= 8;
			if (needsRedraw) {
				if (GameBase.currentState == 9) {
					drawBackground();
				} else if (GameBase.currentState == 28 && (screenId == 90 || screenId == 91 || screenId == 92)) {
					drawMenu();
				} else {
					screenSprites[6].drawFrame(GameBase.screenGraphics, 0, GameBase.screenWidth() >> 1,
							GameBase.screenHeight() >> 1, 0);
				}
			}
			if (screenId != 91 && screenId != 90) {
				setSoftkeys(1, 5);
			} else {
				setSoftkeys(-1, -1);
			}
			drawOverlay();
			// Screen 104 redraws fully every frame and returns before the popup and key handling
			// below.
			if (screenId == 104) {
				needsRedraw = true;
				fullRedraw = true;
				return;
			}
			if (needsRedraw && menuStack[stackDepth] == 36) {
				return;
			}
			break;
		case 2: {
			// Up comes from arrow 2 or key 1/8, down from arrow 3 or key 2/14. The cursor stays
			// within 0 to pageTotal - 1, but a press always requests a redraw.
			if (!keyHeld[2] && inputType != 1 && inputType != 8) {
				if (keyHeld[3] || inputType == 2 || inputType == 14) {
					if (cursor < pageTotal - 1) {
						cursor++;
						playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
					}
					needsRedraw = true;
				}
			} else {
				if (cursor > 0) {
					cursor--;
					playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
				}
				needsRedraw = true;
			}
			if (needsRedraw) {
				GameBase.screenGraphics.drawImage(bufferImage, 0, 0, 0);
				drawSoftKeys();
			}
			touchAreaEnabled[2] = true;
			touchAreaEnabled[3] = true;
			String titleText = GameBase.getText(titleTextId);
			String pageTextCopy = pageText;
			int cursorCopy = cursor;
			int pageLimitCopy = pageLimit;
			int page = cursorCopy;
			String bodyText = pageTextCopy;
			String heading = titleText;
			int upColor = 16776960;
			int downColor = 16776960;
			if (arrowHighlighted[2]) {
				upColor = 65535;
			}
			if (arrowHighlighted[3]) {
				downColor = 65535;
			}
			if (needsRedraw) {
				// The up arrow appears only on pages 1 to pageLimit - 1, and the down arrow only
				// before the last page.
				if (page > 0 && page < pageLimitCopy) {
					setTouchArea((byte) 2, new int[] { 370, 56, 50, 40 });
					drawArrow(2, 370, 56, 15, upColor);
				}
				if (page >= 0 && page < pageLimitCopy - 1) {
					setTouchArea((byte) 3, new int[] { 370, 180, 50, 40 });
					drawArrow(3, 370, 180, 15, downColor);
				}
				// Each page scrolls 14, for example page 3 gives 42.
				int scrollY = page * 14;
				drawTitle(heading);
				drawLabelWrapped(textSprites[0], 0, bodyText, 4, 37, 330, 164, scrollY, 14, 20);
			}
			needsRedraw = false;
			processCommands();
			break;
		}
		case 3:
			processCommands();
			if (needsRedraw) {
				GameBase.screenGraphics.drawImage(bufferImage, 0, 0, 0);
				drawString(textSprites[3], 5, GameBase.getText(12), 200, 23, 33);
				String text = pageText;
				int scrollY = currentPage * 13;
				textSprites[0].drawWrappedString(GameBase.screenGraphics, text, textWidths, GameBase.screenWidth() >> 1, 35,
						scrollY, 13, 17);
				textSprites[0].setPalette(0);
				textSprites[0].drawString(GameBase.screenGraphics,
						new StringBuffer().append(currentPage + 1).append("/").append(columnIndex).toString(), 200, 235,
						33);
				int leftColor = 16776960;
				int rightColor = 16776960;
				if (arrowHighlighted[0]) {
					leftColor = 65535;
				}
				if (arrowHighlighted[1]) {
					rightColor = 65535;
				}
				touchAreaEnabled[0] = true;
				setTouchArea((byte) 0, new int[] { 175, 219, 40, 37 });
				touchAreaEnabled[1] = true;
				setTouchArea((byte) 1, new int[] { 220, 219, 40, 37 });
				drawArrow(0, 172, 221, 15, leftColor);
				drawArrow(1, 220, 221, 15, rightColor);
				softKeyTimer = 0;
				drawSoftKeys();
				needsRedraw = false;
			}
			break;
		case 4:
			needsRedraw = true;
			// This block names the map state as cursor, itemCount, mapFrameBase, cursorState,
			// slotCount, slotIndex, listScroll, listScrollMax and slotMenuOpen; the map helpers it
			// calls (initSelection, refreshSelection, preparePaging, drawMap, drawSlotList,
			// processCommands) keep the same state as cursorIndex, choiceCount2, bonusIndex, menuType,
			// flagTotal, detailIndex, pageIndex, pageCount and scrolling. Each frame starts from the
			// helpers' values, and the block hands back what it changes.
			cursor = cursorIndex;
			itemCount = choiceCount2;
			mapFrameBase = bonusIndex;
			cursorState = menuType;
			slotCount = flagTotal;
			slotIndex = detailIndex;
			listScroll = pageIndex;
			listScrollMax = pageCount;
			slotMenuOpen = scrolling;
			mapScreen: {
				if (settings[4] == 2) {
					// demo mode: the cursor walks through the areas by itself
					if ((cursor != demoTarget || cursorState == 0) && (demoTimer += GameBase.frameDelta) >= 300) {
						demoTimer = 0;
						if (cursor == demoTarget || cursor >= demoLength - 1) {
							setState(12);
							break mapScreen;
						}
						cursor++;
						cursorIndex = cursor;
						cursorState = 1;
						targetX = screenSprites[2].getFrameModuleX(0, cursor + mapFrameBase) + (GameBase.screenWidth() >> 1);
						targetY = screenSprites[2].getFrameModuleY(0, cursor + mapFrameBase) + 81;
						needsRedraw = true;
					}
				} else {
					blinkFrame = blinkFrame + 1 & 3;
					if (!keyHeld[0] && inputType != 3 && inputType != 10) {
						if (!keyHeld[1] && inputType != 4 && inputType != 12) {
							if (cursorState == 0
									&& (keyPressed[0] || inputType == 5 || inputType == 11 || inputType == 18)) {
								playSound(1, 14, 1, sfxEnabled ? 100 : 0, 0);
								dirtyFlags |= 0x10;
								if (settings[4] == 0) {
									processCommands();
								} else if (settings[4] == 1) {
									selectedSlot = slotCount - 1;
									cursorState = 3;
									needsRedraw = true;
									inputType = -1;
								}
								refreshSelection();
							} else if (keyPressed[1] || inputType == 19) {
								playSound(1, 15, 1, sfxEnabled ? 100 : 0, 0);
								dirtyFlags |= 0x10;
								refreshSelection();
								// Back below state 3 leaves the map. From the slot list it only
								// returns the cursor to state 0.
								if (cursorState < 3) {
									processCommands();
									closeMap();
									break mapScreen;
								}
								cursorState = 0;
								needsRedraw = true;
								closeMap();
							}
						} else if (cursor < itemCount - 1) {
							cursor++;
							cursorIndex = cursor;
							cursorState = 1;
							targetX = screenSprites[2].getFrameModuleX(0, cursor + mapFrameBase) + (GameBase.screenWidth() >> 1);
							targetY = screenSprites[2].getFrameModuleY(0, cursor + mapFrameBase) + 81;
							updateMapInfo();
							needsRedraw = true;
							dirtyFlags |= 0x10;
							refreshSelection();
						}
					} else if (cursor > 0 && settings[4] != 0 || cursor > 1 && settings[4] == 0) {
						cursor--;
						cursorIndex = cursor;
						cursorState = 1;
						targetX = screenSprites[2].getFrameModuleX(0, cursor + mapFrameBase) + (GameBase.screenWidth() >> 1);
						targetY = screenSprites[2].getFrameModuleY(0, cursor + mapFrameBase) + 81;
						updateMapInfo();
						dirtyFlags |= 0x10;
						needsRedraw = true;
						refreshSelection();
					}
				}
				switch (cursorState) {
				case 1:
					// State 1 moves the cursor onto the target. Once both axes are within one
					// unit, state 2 snaps it exactly and returns to state 0, the only state that
					// accepts select.
					cursorX += targetX - cursorX;
					cursorY += targetY - cursorY;
					if (targetX - cursorX >> 1 == 0 && targetY - cursorY >> 1 == 0) {
						cursorState = 2;
					}
					needsRedraw = true;
					break;
				case 2:
					cursorX = targetX;
					cursorY = targetY;
					cursorState = 0;
					needsRedraw = true;
					break;
				case 3:
					// A selectedSlot of -1 cancels straight back to the idle state.
					if (selectedSlot == -1) {
						cursorState = 0;
						break;
					}
					cursorState = 4;
					slotMenuOpen = true;
					scrolling = true;
					needsRedraw = true;
					break;
				case 4:
					if (!fullRedraw) {
						// The slot buttons are built once, with dragging set only during
						// the call.
						if (slotButtonAreas == null) {
							dragging = true;
							layoutGridCells(centerX - 40, 97, 80, 44, 0, 2);
							dragging = false;
						}
						if (!keyHeld[2] && inputType != 1 && inputType != 8) {
							if (!keyHeld[3] && inputType != 2 && inputType != 14) {
								if (!keyPressed[0] && inputType != 5 && inputType != 11 && inputType != 18) {
									break;
								}
								// If the command caused a full redraw, keys are reset so this
								// press does not carry into the next screen.
								processCommands();
								if (fullRedraw) {
									GameBase.resetKeys();
									inputType = -1;
									break mapScreen;
								}
								if (finished) {
									break;
								}
								break mapScreen;
							}
							if (slotIndex < slotCount - 1) {
								dirtyFlags |= 0x10;
								slotIndex++;
								detailIndex = slotIndex;
								needsRedraw = true;
								playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
							}
							break;
						}
						if (slotIndex > 0) {
							dirtyFlags |= 0x10;
							slotIndex--;
							detailIndex = slotIndex;
							needsRedraw = true;
						}
					}
					break;
				default:
					break;
				}
				menuType = cursorState;
				// The list scrolls only while the slot menu is closed, within 0 to listScrollMax -
				// 1.
				if (!slotMenuOpen) {
					if (inputType == 2 || inputType == 14) {
						if (listScroll < listScrollMax - 1) {
							listScroll++;
							pageIndex = listScroll;
						}
						needsRedraw = true;
						dirtyFlags |= 0x10;
					}
					if (inputType == 1 || inputType == 8) {
						if (listScroll > 0) {
							listScroll--;
							pageIndex = listScroll;
						}
						needsRedraw = true;
						dirtyFlags |= 0x10;
					}
				}
				// The current menu state is saved in returnX/returnY so the popup close path
				// restores it. tutorialState is set to -1 below, so this message shows once.
				if (settings[4] == 0 && tutorialState == 1) {
					returnX = menuId;
					returnY = menuSubId;
					setSoftkeys(1, -1);
					showMessage(new StringBuffer().append(GameBase.getText(316)).append(" \\3")
							.append(GameBase.getText(275 + currentFrame() - 1)).toString(), false);
				}
				// Bit 0x10 repaints the map into the off-screen buffer. GameBase.screenGraphics is
				// pointed at the buffer's graphics so the shared draw helpers land there, and it
				// must be restored before the buffer is copied to the screen. The clip covers the
				// whole screen only when bit 0 is set, otherwise only the strip 0,147,400x105. The
				// bit is cleared once done.
				if ((dirtyFlags & 0x10) == 16) {
					// repaint the map into the off-screen buffer
					Graphics screen = GameBase.screenGraphics;
					GameBase.screenGraphics = graphics;
					if ((dirtyFlags & 1) == 1) {
						GameBase.setClip(graphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
					} else {
						GameBase.setClip(graphics, 0, 147, 400, 105);
					}
					screenSprites[6].drawFrame(graphics, 0, GameBase.screenWidth() >> 1, GameBase.screenHeight() >> 1,
							0);
					if (!slotMenuOpen) {
						drawMapOverlay();
					}
					GameBase.setClip(graphics, 0, 0, 400, 240);
					GameBase.screenGraphics = screen;
					screen.drawImage(bufferImage, 0, 0, 0);
					dirtyFlags &= ~0x10;
				}
				Sprite font;
				int lineHeight = (font = textSprites[0]).getLineHeight();
				int lineGap = font.getLineSpacing();
				// The counter forces needsRedraw on two of every three frames: 0 to 1 and 1 to 2
				// redraw, then it resets to 0.
				if (redrawCounter < 2) {
					redrawCounter++;
					needsRedraw = true;
				} else {
					redrawCounter = 0;
				}
				if (needsRedraw) {
					drawBackground();
				}
				int textX = GameBase.screenWidth() >> 4;
				int rowY = 49;
				if (settings[4] == 1) {
					if (needsRedraw) {
						Sprite nameFont = textSprites[0];
						int slot = currentSlot;
						drawString(nameFont, 0, profileNames[slot], textX, 14, 6);
					}
					// For example lineHeight 16 and lineGap 2 give statsY = 49 + 18 - 35 = 32.
					int statsY = 49 + (lineHeight + lineGap - 35);
					String scoreLabel = new StringBuffer().append(GameBase.getText(98)).append(": ").toString();
					font.measure(scoreLabel);
					if (needsRedraw) {
						drawString(textSprites[0], 0, scoreLabel, textX, statsY, 6);
						int score;
						drawString(textSprites[0], 0, formatMoney(score = profileStats[currentSlot][1]),
								textX + Sprite.lastTextWidth, statsY, 6);
					}
					rowY = statsY + (lineHeight + lineGap);
				}
				String areaLabel = new StringBuffer().append(GameBase.getText(99)).append(": ").toString();
				font.measure(areaLabel);
				// This reads the width left by measuring areaLabel. The later measure of areaName
				// overwrites it, so valueX must be taken here.
				int valueX = Sprite.lastTextWidth + textX;
				if (needsRedraw) {
					int leftColor = 16776960;
					int rightColor = 16776960;
					if (arrowHighlighted[0]) {
						leftColor = 65535;
					}
					if (arrowHighlighted[1]) {
						rightColor = 65535;
					}
					drawString(textSprites[0], 0, areaLabel, textX, rowY - 5, 20);
					String areaName;
					if (cursor == 0) {
						areaName = GameBase.getText(343);
					} else {
						areaName = GameBase.getText(275 + cursor - 1);
					}
					font.measure(areaName);
					if (cursor > 0 && settings[4] != 0 || cursor > 1 && settings[4] == 0) {
						drawArrow(0, 15, rowY + 4 + 40, 15, leftColor);
					}
					touchAreaEnabled[0] = true;
					setTouchArea((byte) 0, new int[] { 15, rowY + 4 + 50, 40, 60 });
					valueX += 15;
					drawString(textSprites[0], 3, areaName, valueX, rowY - 5, 20);
					if (cursor != itemCount - 1) {
						drawArrow(1, GameBase.screenWidth() - 25, rowY + 4 + 40, 15, rightColor);
					}
					touchAreaEnabled[1] = true;
					setTouchArea((byte) 1, new int[] { GameBase.screenWidth() - 25, rowY + 4 + 50, 40, 60 });
				}
				drawMap();
				int crossX = cursorX;
				int crossY = cursorY;
				int boxWidth = screenSprites[3].getFrameWidth(0);
				int boxHeight = screenSprites[3].getFrameHeight(0);
				// crosshair lines around the cursor box, clipped to the map
				GameBase.setClip(80, 52, GameBase.screenWidth() - 160, screenSprites[2].getFrameHeight(0) - 11);
				GameBase.setColor(12255232);
				// The lines stop one pixel outside the cursor box, and the rectangle is drawn one
				// pixel around it.
				GameBase.drawLine(0, crossY, crossX - 1 - (boxWidth >> 1), crossY);
				GameBase.drawLine(crossX + (boxWidth >> 1) + 1, crossY, GameBase.screenWidth(), crossY);
				GameBase.drawLine(crossX, 1, crossX, crossY - 1 - (boxHeight >> 1));
				GameBase.drawLine(crossX, crossY + (boxHeight >> 1) + 1, crossX, GameBase.screenHeight() + 1);
				GameBase.drawRect(crossX - 1 - (boxWidth >> 1), crossY - 1 - (boxHeight >> 1), boxWidth + 1,
						boxHeight + 1);
				GameBase.setClip(0, 0, GameBase.screenWidth(), GameBase.screenHeight());
				if (cursorState >= 3 && settings[4] == 1) {
					int upColor = 16776960;
					int downColor = 16776960;
					if (arrowHighlighted[2]) {
						upColor = 65535;
					}
					if (arrowHighlighted[3]) {
						downColor = 65535;
					}
					if (slotCount != 1) {
						if (slotIndex != 0) {
							drawArrow(2, GameBase.screenWidth() / 2, 120, 15, upColor);
						}
						if (slotIndex != slotCount - 1) {
							drawArrow(3, GameBase.screenWidth() / 2, 220, 15, downColor);
						}
					}
					touchAreaEnabled[2] = true;
					setTouchArea((byte) 2, new int[] { GameBase.screenWidth() / 2 + 8, 123, 35, 35 });
					touchAreaEnabled[3] = true;
					setTouchArea((byte) 3, new int[] { GameBase.screenWidth() / 2 + 8, 223, 35, 35 });
					drawSlotList();
				} else {
					drawMapOverlay();
				}
				if (settings[4] != 2) {
					drawSoftKeys();
				}
				if (!finished) {
					needsRedraw = false;
				}
				if (settings[4] == 0 && tutorialState == 1) {
					needsRedraw = true;
					tutorialState = -1;
				}
			}
			if (fullRedraw) {
				dragging = true;
				drawOverlay();
			}
			break;
		case 28: {
			if (!keyHeld[2] && inputType != 1 && inputType != 8) {
				if (keyHeld[3] || inputType == 2 || inputType == 14) {
					if (cursor < pageTotal - 1) {
						cursor++;
						playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
					}
					needsRedraw = true;
				}
			} else {
				if (cursor > 0) {
					cursor--;
					playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
				}
				needsRedraw = true;
			}
			if (needsRedraw) {
				GameBase.screenGraphics.drawImage(bufferImage, 0, 0, 0);
				drawSoftKeys();
			}
			touchAreaEnabled[2] = true;
			touchAreaEnabled[3] = true;
			String titleText = GameBase.getText(titleTextId);
			String pageTextCopy = pageText;
			int cursorCopy = cursor;
			int pageLimitCopy = pageLimit;
			int page = cursorCopy;
			String bodyText = pageTextCopy;
			String heading = titleText;
			int upColor = 16776960;
			int downColor = 16776960;
			if (arrowHighlighted[2]) {
				upColor = 65535;
			}
			if (arrowHighlighted[3]) {
				downColor = 65535;
			}
			if (needsRedraw) {
				if (page > 0 && page < pageLimitCopy) {
					setTouchArea((byte) 2, new int[] { 370, 56, 50, 40 });
					drawArrow(2, 370, 56, 15, upColor);
				}
				if (page >= 0 && page < pageLimitCopy - 1) {
					setTouchArea((byte) 3, new int[] { 370, 180, 50, 40 });
					drawArrow(3, 370, 180, 15, downColor);
				}
				// Each page scrolls 15, so the cases 0, 15, 30 and 45 are pages 0 to 3. Later
				// pages show no icons.
				int scrollY = page * 15;
				drawTitle(heading);
				// The clip ends 40 above the bottom, 200 on a 240 high screen, so the text stays
				// off the soft key row.
				GameBase.setClip(GameBase.screenGraphics, 0, 0, GameBase.screenWidth(),
						GameBase.screenHeight() - 45 + 5);
				drawLabelCentered(textSprites[0], 0, bodyText, 10, 68, 330, 184, scrollY, 20);
				GameBase.setClip(GameBase.screenGraphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
				frameSprites[2].setPalette(0);
				int offset = scrollY;
				// item icons shown next to each page of text
				switch (scrollY) {
				case 0:
					drawItemRow(60, loadItems(214), 5);
					drawItemRow(116, loadItems(215), 5);
					drawItemRow(172, loadItems(216), 4);
					break;
				case 15:
					drawItemRow(60, loadItems(217), 5);
					drawItemRow(116, loadItems(218), 5);
					drawItemRow(172, loadItems(219), 5);
					break;
				case 30:
					drawItemRow(60, loadItems(220), 3);
					drawItemRow(116, loadItems(221), 4);
					drawItemRow(172, loadItems(222), 2);
					break;
				case 45:
					drawItemRow(60, loadItems(223), 1);
					break;
				default:
					break;
				}
			}
			needsRedraw = false;
			processCommands();
			break;
		}
		case 29:
			if (needsRedraw) {
				GameBase.screenGraphics.drawImage(bufferImage, 0, 0, 0);
				drawTitle(GameBase.getText(178));
				drawSoftKeys();
				drawLabelCentered(textSprites[0], 0, GameBase.getText(129), GameBase.screenWidth() >> 1, 103,
						GameBase.screenWidth(), GameBase.screenHeight(), 0, 3);
			}
			needsRedraw = false;
			processCommands();
			break;
		case 36:
			showSummaryPage();
			processCommands();
			break;
		case 37:
			drawRowList();
			processCommands();
			break;
		case 38:
			drawMenu();
			processMenuKeys();
			// Select is ignored at stack depth 10 or more. Back needs depth above 0 and a parent
			// entry whose field 5 is not -1.
			if (!keyPressed[0] && inputType != 18 && inputType != 5 && inputType != 11 || stackDepth >= 10) {
				if (!keyPressed[1] && inputType != 19 || stackDepth <= 0
						|| menuTable[menuStack[stackDepth]][5] == -1) {
					break;
				}
				stackDepth--;
				pushMenu(menuStack[stackDepth]);
				needsRedraw = true;
				break;
			}
			chosenItem = selectedItem;
			advanceSelection();
			// An accepted selection prepares the map and opens screen 4. Otherwise a back press is
			// simulated.
			if (selectionAccepted) {
				initSelection();
				resetMap(0);
				needsRedraw = true;
				setState(4);
				selectionAccepted = false;
				break;
			}
			inputType = 19;
			processCommands();
			GameBase.resetKeys();
			break;
		case 40: {
			int lineHeight = textSprites[3].getLineHeight();
			int lineGap = textSprites[3].getLineSpacing();
			if (needsRedraw) {
				int top = listTop;
				int level = settings[0];
				drawBackground();
				drawString(textSprites[2], 0, GameBase.getText(level + 275), GameBase.screenWidth() >> 1,
						GameBase.screenHeight() >> 4, 17);
				drawSoftKeys();
				int rowY = top + (lineHeight + lineGap);
				for (int option = 0; option < itemCount; option++) {
					int highlighted = 0;
					if (selectedItem == option) {
						highlighted = 1;
					}
					// Each level row holds (type, value) pairs from index 2, for example option 2
					// at indices 6 and 7. Type 0 and type 1 pick different labels.
					if (levelOptions[level][2 + (option << 1)] == 0) {
						drawMenuItem(new StringBuffer().append(GameBase.getText(257)).append(" ")
								.append(levelOptions[level][2 + (option << 1) + 1]).toString(), rowY, highlighted,
								false);
					}
					if (levelOptions[level][2 + (option << 1)] == 1) {
						drawMenuItem(new StringBuffer().append(GameBase.getText(258)).append(" ")
								.append(levelOptions[level][2 + (option << 1) + 1]).toString(), rowY, highlighted,
								false);
					}
					// Shift binds looser than +, so the step is twice (lineHeight + lineGap), for
					// example (16 + 2) << 1 = 36.
					rowY += lineHeight + lineGap << 1;
				}
				needsRedraw = false;
			}
			processMenuKeys();
			processCommands();
			break;
		}
		case 41:
			showResultPage(false);
			processCommands();
			break;
		default:
			if (choiceCount2 != 0 && activeItem < choiceCount2) {
				short itemId = menuTable[menuStack[stackDepth]][6 + activeItem];
				// type 9 is the name entry field
				if (menuTable[itemId][3] == 9) {
					int changed = 0;
					keyRepeatTime += GameBase.frameDelta;
					if (typedKey >= 97 && typedKey <= 122) {
						if (nameBuffer.length() < 8 && (typedKey != lastKey || keyRepeatTime > 200)) {
							nameBuffer.append(letterNames[typedKey - 97]);
							keyRepeatTime = 0;
						} else if (nameBuffer.length() <= 11 && nameBuffer.length() > 0) {
							nameBuffer.setCharAt(nameBuffer.length() - 1, letterNames[typedKey - 97].charAt(0));
						}
						lastKey = typedKey;
						keyRepeatTime = 0;
						changed = 1;
						typedKey = -1;
					} else if (typedKey == 8) {
						keyRepeatTime = 0;
						typedKey = 0;
						if (nameBuffer.length() > 0 && nameBuffer.length() <= 11) {
							nameBuffer.deleteCharAt(nameBuffer.length() - 1);
							lastKey = 0;
							changed = 1;
						}
					}
					// A consumed keystroke clears keyAction so the same press is not also treated
					// as menu navigation.
					if (changed != 0) {
						inputType = -1;
					}
				}
			}
			processTileAction();
			processMenuKeys();
			processCommands();
			// These screens draw themselves, so they return before the generic menu drawing, popup
			// drawing and select/back handling below.
			if (!backRequested && screenId == 24 || !backRequested && screenId == 43 && GameBase.currentState == 16 || screenId == 4
					|| screenId == 36 || screenId == 39 || screenId == 41 || screenId == 40 || screenId == 37) {
				if (screenId == 4) {
					finishMapScreen();
				}
				return;
			}
			if (screenId != 2 && screenId != 28 && screenId != 29 && screenId != 38 && screenId != 18
					&& screenId != -1 && screenId != 49) {
				drawMenu();
				needsRedraw = false;
			}
			if (screenId == 18) {
				GameBase.screenGraphics.setColor(524288);
				GameBase.fillRect(GameBase.screenGraphics, 0, 0, 400, 240);
			}
			break;
		}
		if (finished) {
			drawPopup();
		}
		// A select or back press on other screens repaints the background into the buffer. It sets
		// bit 0 so the next map buffer repaint uses the full-screen clip.
		if ((checkHit(backButtonAreas) || keyPressed[0] || keyPressed[1] || inputType == 19 || inputType == 5
				|| inputType == 11 || inputType == 18) && screenId != 24 && screenId != 49 && screenId != 26
				&& screenId != -1 && screenId != 25 && screenId != 4) {
			if (screenSprites[6] != null && screenId != 0) {
				screenSprites[6].drawFrame(graphics, 0, GameBase.screenWidth() >> 1, GameBase.screenHeight() >> 1,
						0);
			}
			dirtyFlags |= 1;
		}
	}

    private static void showMessage(int kind, int textId, int duration)
    {
        messageTimer = 4;
        messageId = textId;
        messageDuration = duration;
    }

    // rebuilds the menu stack so that the given menu sits on top of the main menu
    private static void navigateState(int menu)
    {
        switch (menu) {
            case 1:
                {
                    // menuDepth is left on the top entry, not one past it, and that entry is what
                    // pushMenu opens.
                    stackDepth = 0;
                    menuStack[stackDepth++] = 0;
                    menuStack[stackDepth] = 1;
                    // Example: in game mode 1, with currentLevel() returning 2 and 5 levels, the
                    // stack becomes 0, 1, 28 with menuDepth 2.
                    // After a game the loader has already let the table go (step 0): no next level then.
                    int nextLevel = player != null ? currentFrame() + 1 : 0;
                    if (selectedIndex == 1 && nextLevel <= levels.length) {
                        stackDepth++;
                        menuStack[stackDepth] = 28;
                    }
                    pushMenu(menuStack[stackDepth]);
                    return;
                }
            case 2:
                stackDepth = 0;
                menuStack[stackDepth++] = 0;
                menuStack[stackDepth] = 2;
                pushMenu(menuStack[stackDepth]);
                return;
            case 28:
                stackDepth = 0;
                menuStack[stackDepth++] = 0;
                menuStack[stackDepth] = 28;
                pushMenu(menuStack[stackDepth]);
                return;
            case 97:
                stackDepth = 0;
                menuStack[stackDepth++] = 0;
                menuStack[stackDepth] = 97;
                pushMenu(menuStack[stackDepth]);
                return;
            // Any other menu (0: back from the glossary) leaves the root menu open.
            default:
                enterMenu(0);
                return;
        }
    }

    // cards are packed as 13 bits of rank plus 2 bits of suit
    private static void applySlotBits()
    {
        unlockFlags |= earnedFlags;
        // The flags from before this round are kept so that newly earned ones can be found by
        // comparing against the stored value.
        previousUnlockFlags = profileStats[currentSlot][0];
        profileStats[currentSlot][0] |= earnedFlags;
        // Chips never go below 0. When a loss would push them under, the stat is set to 0 and
        // trackedChips is left unchanged.
        if (getStat(1) + chipsDelta >= 0) {
            setStat(1, getStat(1) + chipsDelta);
            if (settings[5] == 1) {
                animFrame4 += chipsDelta;
            }
        } else {
            setStat(1, 0);
        }
        int bestRank;
        // Each record is stored as its rank or amount followed by five packed cards, at stats
        // 5-10, 11-16 and 17-22.
        if ((bestRank = getStat(5)) < bestScoreA) {
            profileStats[currentSlot][5] = bestScoreA;
            for (int card = 0; card < 5; card++) {
                int rank;
                // Example: card bits 0x0010 with suit 2 pack to 0x0010 | 2 << 13 = 0x4010.
                int packed = (rank = 0 | bestHandCards[card] & 0x1fff) & 0x1fff | (bestHandSuits[card] & 3) << 13;
                profileStats[currentSlot][card + 5 + 1] = packed;
            }
        }
        int biggest;
        if ((biggest = getStat(3)) < bestScoreB) {
            setStat(3, bestScoreB);
            profileStats[currentSlot][11] = bestTurnB;
            for (int card = 0; card < 5; card++) {
                int rank;
                int packed = (rank = 0 | biggestWinCards[card] & 0x1fff) & 0x1fff | (biggestWinSuits[card] & 3) << 13;
                profileStats[currentSlot][card + 11 + 1] = packed;
            }
        }
        int lowest;
        // The low record is replaced only by a smaller value.
        if ((lowest = getStat(4)) > bestScoreC) {
            setStat(4, bestScoreC);
            profileStats[currentSlot][17] = bestTurnC;
            for (int card = 0; card < 5; card++) {
                int rank;
                int packed = (rank = 0 | lowRecordCards[card] & 0x1fff) & 0x1fff | (lowRecordSuits[card] & 3) << 13;
                profileStats[currentSlot][card + 17 + 1] = packed;
            }
        }
    }

    private static void refreshAvatar()
    {
        // dealerSprites is indexed from table 5, so tableIndex must be 5 or more.
        int spriteIndex = modelId - 5;
        dealerSprites[spriteIndex].setVariant(betLevel);
        dealerSprites[spriteIndex].setPalette(cardSet);
        cardAnimator.setSprite(dealerSprites[spriteIndex]);
        cardAnimator.setAnimation(0, 1);
        dealerTick = 0;
    }

    private static void initNewGame()
    {
        modelId = 5;
        cardSet = 1;
        betLevel = 1;
        dealerFrame = 0;
        dealerTick = 0;
        BitStream.isAltModel(modelId);
        skinCount = 2;
        BitStream.isAltModel(modelId);
        bodyCount = 1;
        hairCount = 6;
        skinIndex = betLevel;
        // With tableIndex 5, the offset is 0 on an extended table and -2 otherwise.
        bodyIndex = (byte) (modelId - (BitStream.isAltModel(modelId) ? 5 : 7));
        cardAnimator.setPosition(200, 221);
        cardAnimator.setSprite(dealerSprites[modelId - 5]);
        cardAnimator.flags |= 1;
        cardAnimator.setAnimation(0, 1);
    }

    // returns the index of the device locale in the language list, or -1
    private static int detectLanguage()
    {
        int found = -1;
        String locale;
        if ((locale = System.getProperty("microedition.locale")) == null) {
            return -1;
        }
        String[] codes = {"EN", "FR", "DE", "ES", "IT", "PT", "PL"};
        String upper = locale.toUpperCase();
        for (int i = 0; i < codes.length; i++) {
            // The first code in list order that appears anywhere in the locale wins, so a region
            // part can match. For example, "es-FR" gives 1.
            if (upper.indexOf(codes[i]) >= 0) {
                found = i;
                break;
            }
        }
        return found;
    }

    // header: options at 0-4, unlock flags at 5-8; full save adds name at 9, stats at 20 and trailer at 986
    private static void writeSlotHeader(boolean full)
    {
        // The language is stored plus one, so -1 from detectLanguage becomes 0. For example,
        // language 2 is stored as 3.
        saveData[currentSlot][0] = (byte) (languageIndex + 1);
        saveData[currentSlot][1] = (byte) (soundOn ? 1 : 0);
        saveData[currentSlot][2] = (byte) (vibrationOn ? 1 : 0);
        // The hints flag is written into all three slots, so every profile shares it. The other
        // options belong only to the current slot.
        saveData[0][3] = (byte) (hintsDisabled ? 0 : 1);
        saveData[1][3] = (byte) (hintsDisabled ? 0 : 1);
        saveData[2][3] = (byte) (hintsDisabled ? 0 : 1);
        saveData[currentSlot][4] = (byte) (dirty2 ? 1 : 0);
        // Unlock flags are stored low byte first in bytes 5-8.
        saveData[currentSlot][5] = (byte) unlockFlags;
        saveData[currentSlot][6] = (byte) (unlockFlags >> 8 & 0xff);
        saveData[currentSlot][7] = (byte) (unlockFlags >> 16 & 0xff);
        saveData[currentSlot][8] = (byte) (unlockFlags >> 24);
        GameBase.writeInt(saveData[currentSlot], 992, 0);
        if (full) {
            int offset = 9;
            int index = 0;
            if (profileNames[currentSlot] != null) {
                byte[] bytes = profileNames[currentSlot].getBytes();
                while (index < bytes.length) {
                    saveData[currentSlot][offset++] = bytes[index++];
                }
            }
            // The name is padded with zeros up to 11 bytes, so the stats start at 20.
            for (; index < 11; index++) {
                saveData[currentSlot][offset++] = 0;
            }
            if (profileNames[currentSlot] != null) {
                // The 28 stats take 4 bytes each, low byte first, filling 20-131. readProfileStats
                // reads the same layout and skips these 112 bytes when the name is empty.
                for (int stat = 0; stat < 28; stat++) {
                    saveData[currentSlot][offset++] = (byte) profileStats[currentSlot][stat];
                    saveData[currentSlot][offset++] = (byte) (profileStats[currentSlot][stat] >> 8 & 0xff);
                    saveData[currentSlot][offset++] = (byte) (profileStats[currentSlot][stat] >> 16 & 0xff);
                    saveData[currentSlot][offset++] = (byte) (profileStats[currentSlot][stat] >> 24);
                }
                saveData[currentSlot][986] = attackStat;
                saveData[currentSlot][987] = columnIndex2;
                GameBase.writeInt(saveData[currentSlot], 988, animFrame4);
            }
        }
        saveSlot(currentSlot);
    }

    private static int readProfileStats(int slot, int offset, byte[] data)
    {
        // profileNames[slot] must not be null here. The return value is the offset just after the
        // stats, whether they were read or skipped.
        if (profileNames[slot].length() != 0) {
            for (int stat = 0; stat < 28; stat++) {
                // Each byte is masked with 0xff so that a negative byte does not sign-extend into
                // the higher bytes.
                profileStats[slot][stat] = data[offset++] & 0xff;
                profileStats[slot][stat] |= (data[offset++] & 0xff) << 8;
                profileStats[slot][stat] |= (data[offset++] & 0xff) << 16;
                profileStats[slot][stat] |= (data[offset++] & 0xff) << 24;
            }
        } else {
            offset += 112;
        }
        return offset;
    }

    // stores the running game from offset 378 on; byte 378 marks a game that can be resumed
    private static void writeGameState(boolean full)
    {
        int playerOut = 0;
        // The profile header and stats are written first. The game block starts at 378, so it
        // never overlaps them.
        writeSlotHeader(true);
        saveData[currentSlot][378] = 1;
        // Byte 959 is the marker restoreDealer checks before it reads the dealer look from
        // 960-963.
        saveData[currentSlot][959] = 1;
        // Byte 379 is 1 only when the player is active and settings[4] is not 2. resumeSettings
        // needs it to be set.
        saveData[currentSlot][379] = (byte) (player.active && settings[4] != 2 ? 1 : 0);
        for (int i = 0; i < 17; i++) {
            saveData[currentSlot][i + 380] = (byte) settings[i];
        }
        saveData[currentSlot][397] = (byte) currentSlot;
        saveData[currentSlot][398] = player.dealerSeat;
        saveData[currentSlot][399] = player.spawnIndex;
        saveData[currentSlot][400] = (byte) player.historyLength;
        // Each of the 9 seats takes 10 bytes starting at 401: six attribute bytes, then its chips
        // as an int at +6. Empty or busted seats store zeros and chips -1. Seat 8 ends at 490,
        // just before the blinds at 491.
        for (int seat = 0; seat < 9; seat++) {
            int base = seat * 10;
            if (player.seats[seat] != null) {
                int chips;
                // In phase 12 the chips come from currentChips() rather than the chips field.
                if (gameMode != 12) {
                    chips = player.seats[seat].chips;
                } else {
                    chips = player.seats[seat].currentChips();
                }
                if (chips == 0) {
                    if (seat == 0) {
                        playerOut = 1;
                    } else {
                        for (int k = 0; k < 6; k++) {
                            saveData[currentSlot][base + 401 + k] = 0;
                        }
                        GameBase.writeInt(saveData[currentSlot], base + 401 + 6, -1);
                    }
                } else {
                    saveData[currentSlot][base + 401] = (byte) player.seats[seat].avatar;
                    saveData[currentSlot][base + 401 + 1] = (byte) player.seats[seat].color;
                    saveData[currentSlot][base + 401 + 2] = (byte) player.seats[seat].skill;
                    saveData[currentSlot][base + 401 + 3] = (byte) player.seats[seat].style;
                    saveData[currentSlot][base + 401 + 5] = (byte) player.seats[seat].status;
                    saveData[currentSlot][base + 401 + 4] = (byte) player.seats[seat].mood;
                    GameBase.writeInt(saveData[currentSlot], base + 401 + 6, chips);
                }
            } else {
                for (int k = 0; k < 6; k++) {
                    saveData[currentSlot][base + 401 + k] = 0;
                }
                GameBase.writeInt(saveData[currentSlot], base + 401 + 6, -1);
            }
        }
        // If seat 0 has no chips, the resume marker is cleared. The rest of the game data is still
        // written, but hasSavedGame then reports no game.
        if (playerOut != 0) {
            saveData[currentSlot][378] = 0;
        }
        // A cash table's stack counts to the saved bankroll, as the resume takes it out again.
        if (settings[5] == 1 && playerOut == 0) GameBase.writeInt(saveData[currentSlot], 24, getStat(1) + GameBase.readInt(saveData[currentSlot], 407));
        int smallBlind = player.smallBlind;
        saveData[currentSlot][491] = (byte) smallBlind;
        saveData[currentSlot][492] = (byte) player.bigBlind;
        saveData[currentSlot][493] = (byte) player.handNumber;
        // The fixed offsets assume 9 hole-card and seat-state entries (at 494, 503 and 512), at
        // most 5 revealed flags, 5 community cards and 15 deck ints (581-640). A longer array
        // would write into the next field.
        for (int i = 0; i < player.cellTypes.length; i++) {
            saveData[currentSlot][i + 494] = player.cellTypes[i];
            saveData[currentSlot][i + 503] = player.betLevels[i];
            saveData[currentSlot][i + 512] = player.cardSets[i];
        }
        for (int i = 0; i < 6; i++) {
            GameBase.writeInt(saveData[currentSlot], 521 + (i << 2), player.playerTotals[i]);
        }
        for (int i = 0; i < 6; i++) {
            GameBase.writeInt(saveData[currentSlot], 545 + (i << 2), player.enemyTotals[i]);
        }
        for (int i = 0; i < player.unlocked.length; i++) {
            saveData[currentSlot][i + 569] = (byte) (player.unlocked[i] ? 1 : 0);
        }
        saveData[currentSlot][574] = (byte) player.turnIndex;
        for (int i = 0; i < communityCards.length; i++) {
            saveData[currentSlot][i + 575] = (byte) communityCards[i];
        }
        saveData[currentSlot][580] = (byte) currentWaypoint;
        for (int i = 0; i < actionCounts.length; i++) {
            GameBase.writeInt(saveData[currentSlot], 581 + (i << 2), actionCounts[i]);
        }
        saveData[currentSlot][641] = (byte) bestScoreA;
        for (int i = 0; i < 5; i++) {
            saveData[currentSlot][i + 642] = (byte) bestHandCards[i];
            saveData[currentSlot][i + 647] = (byte) bestHandSuits[i];
        }
        GameBase.writeInt(saveData[currentSlot], 652, bestScoreB);
        saveData[currentSlot][656] = (byte) bestTurnB;
        for (int i = 0; i < 5; i++) {
            saveData[currentSlot][i + 657] = (byte) biggestWinCards[i];
            saveData[currentSlot][i + 662] = (byte) biggestWinSuits[i];
        }
        GameBase.writeInt(saveData[currentSlot], 667, bestScoreC);
        saveData[currentSlot][671] = (byte) bestTurnC;
        for (int i = 0; i < 5; i++) {
            saveData[currentSlot][i + 672] = (byte) lowRecordCards[i];
            saveData[currentSlot][i + 677] = (byte) lowRecordSuits[i];
        }
        // The 60 history ints fill 682-921. The blind level at 922 and the 9 last bets at 923-958
        // follow, which leaves 959 for the dealer marker.
        for (int i = 0; i < 60; i++) {
            GameBase.writeInt(saveData[currentSlot], 682 + (i << 2), history[i]);
        }
        saveData[currentSlot][922] = (byte) BattleState.blindLevel;
        for (int i = 0; i < 9; i++) {
            GameBase.writeInt(saveData[currentSlot], 923 + (i << 2), BattleState.lastBets[i]);
        }
        saveSlot(currentSlot);
    }

    private static boolean isSlotSaved()
    {
        if (saveData != null && saveData[currentSlot] != null && saveData[currentSlot][378] != 0) {
            return true;
        }
        return false;
    }

    private static void loadSettings()
    {
        for (int i = 0; i < 17; i++) {
            // Bytes are copied sign-extended, so a stored value above 127 comes back negative.
            settings[i] = saveData[currentSlot][i + 380];
        }
    }

    private static void resumeSettings()
    {
        // The stored settings are loaded only when no resume was requested and the current
        // settings are not to be kept.
        if (!adFlag && !buttonPressed) {
            loadSettings();
            settingsLoaded = true;
            settingsApplied = true;
        }
        // Resuming needs the marker at 378, the flag at 379, and settings[4] equal to 1.
        canResume = saveData[currentSlot][378] == 1 && saveData[currentSlot][379] != 0 && settings[4] == 1;
        profileReady = true;
        if (adFlag) {
            setState(12);
        }
    }

    private static void checkResume()
    {
        // The saved game is accepted only when it was saved from this slot with settings[4] equal
        // to 1, and settings 0, 5 and 6 match the current ones.
        if (isSlotSaved() && saveData[currentSlot][384] == 1 && currentSlot == saveData[currentSlot][397] && saveData[currentSlot][380] == settings[0]
                && saveData[currentSlot][386] == settings[6] && saveData[currentSlot][385] == settings[5]) {
            settingsLoaded = true;
            profileReady = true;
        }
    }

    private static void restoreTable()
    {
        // Launch mode 7 always gets a fresh dealer look. The restore path leaves the sprite as it
        // is; only the fresh path calls applyDealerLook.
        if (launchMode != 7 && saveData != null && saveData[currentSlot] != null && saveData[currentSlot][959] == 1) {
            modelId = saveData[currentSlot][962];
            cardSet = saveData[currentSlot][960];
            betLevel = saveData[currentSlot][961];
            difficulty2 = saveData[currentSlot][963];
            skinIndex = betLevel;
            return;
        }
        modelId = 5;
        cardSet = (byte) GameBase.random(0, 6);
        skinIndex = betLevel = (byte) GameBase.random(0, 2);
        refreshAvatar();
    }

    private static void saveSlot(int slot)
    {
        // Slots 0-2 map to the records "poker100" to "poker102".
        GameBase.saveRecord(new StringBuffer().append("poker10").append(slot).toString(), saveData[slot]);
    }

    private static void openSaveRecords()
    {
        if (saveData == null) {
            saveData = new byte[3][];
        }
        saveData[0] = GameBase.loadRecord("poker100");
        // A missing record becomes a zeroed 998-byte buffer, so every marker in it reads as 0 and
        // no game or dealer is restored.
        if (saveData[0] == null) {
            saveData[0] = new byte[998];
        }
        saveData[1] = GameBase.loadRecord("poker101");
        if (saveData[1] == null) {
            saveData[1] = new byte[998];
        }
        saveData[2] = GameBase.loadRecord("poker102");
        if (saveData[2] == null) {
            saveData[2] = new byte[998];
        }
    }

    private static void writeDefaultHeader()
    {
        // The language is always stored in slot 0.
        saveData[0][0] = (byte) (languageIndex + 1);
        saveSlot(0);
    }

    // each draw entry takes three ints: packed x and y, then sprite index, actor marker (255 = sprite), frame and flags
    public static void paintLayers()
    {
        int actorIndex = 0;
        for (int i = 0; i < eventCount; i++) {
            // Bit 3 of the flag byte sends an entry to paintOverlayLayers instead. Entries whose
            // marker is not 255 still advance actorIndex when skipped, so both passes give out the
            // actors array in the same draw-list order.
            if ((drawList[i * 3 + 1] >>> 24 & 8) != 8) {
                if ((drawList[i * 3 + 1] >> 8 & 0xff) != 255) {
                    if (animations[actorIndex] != null) {
                        animations[actorIndex].paint();
                    }
                    actorIndex++;
                } else if (hudSprites[drawList[i * 3 + 1] & 0xff] != null) {
                    // The arguments are the frame from bits 16-23 of word 1, x from the low half
                    // of word 0, and y from the high half. A high half of 32768 or more is read as
                    // negative. The top byte of word 1 is passed as draw flags.
                    hudSprites[drawList[i * 3 + 1] & 0xff]
                            .draw(graphics, drawList[i * 3 + 1] >> 16 & 0xff, drawList[i * 3] & 0xffff,
                            (drawList[i * 3] >> 16 & 0xffff) >= 32768 ? -~(drawList[i * 3] >> 16) : drawList[i * 3] >> 16 & 0xffff,
                            drawList[i * 3 + 1] >>> 24);
                }
            } else if ((drawList[i * 3 + 1] >> 8 & 0xff) != 255) {
                actorIndex++;
            }
        }
    }

    public static void paintOverlayLayers()
    {
        int actorIndex = 0;
        for (int i = 0; i < eventCount; i++) {
            // Only entries with bit 3 set are drawn here, onto the main graphics. Skipped actor
            // entries still advance actorIndex to stay in step with paintLayers.
            if ((drawList[i * 3 + 1] >>> 24 & 8) == 8) {
                if ((drawList[i * 3 + 1] >> 8 & 0xff) != 255) {
                    animations[actorIndex].paint();
                    actorIndex++;
                } else {
                    hudSprites[drawList[i * 3 + 1] & 0xff]
                            .draw(GameBase.screenGraphics, drawList[i * 3 + 1] >> 16 & 0xff, drawList[i * 3] & 0xffff,
                            (drawList[i * 3] >> 16 & 0xffff) >= 32768 ? -~(drawList[i * 3] >> 16) : drawList[i * 3] >> 16 & 0xffff,
                            drawList[i * 3 + 1] >>> 24);
                }
            } else if ((drawList[i * 3 + 1] >> 8 & 0xff) != 255) {
                actorIndex++;
            }
        }
    }

    private static void drawText(Sprite font, int palette, String text, int x, int y, int anchor)
    {
        font.setPalette(palette);
        font.drawString(GameBase.screenGraphics, text, x, y, anchor);
    }

    private static void drawLabelCentered(Sprite font, int palette, String text, int x, int y, int wrapWidth, int wrapOption, int anchor, int style)
    {
        drawLabelWrapped(font, palette, text, x, y, wrapWidth, wrapOption, anchor, -1, style);
    }

    private static void drawLabelWrapped(Sprite font, int palette, String text, int x, int y, int wrapWidth, int wrapOption, int anchor, int startLine, int style)
    {
        // A null text draws nothing and leaves lineBreaks as it was.
        if (text == null) {
            return;
        }
        font.setPalette(palette);
        textWidths = font.wrapText(text, wrapWidth, wrapOption);
        font.drawWrappedString(GameBase.screenGraphics, text, textWidths, x, y, anchor, startLine, style);
    }

    /* method: formatMessage(int id) returns String
     * Purpose:
     *   Formats message text by resolving % placeholders and conditional markers, returning the final string ready for rendering or display.
     * Inputs:
     *   id - message index used to retrieve the base template string.
     *   conditionalMode - flag (or -1) used by conditional logic; reads player.conditionFlag() when player != null.
     *   fadeLevel - numeric placeholder used by %1.
     *   fadeTicks - numeric placeholder used by %2.
     *   blinkCounter - numeric placeholder used by %3.
     *   fourthValue - numeric placeholder used by %4.
     *   barX - numeric placeholder used by %5.
     *   barY - numeric placeholder used by %6.
     *   bestScoreB - formatted via formatValue by %7.
     *   bestScoreC - absolute value formatted via formatValue by %8.
     *   player - BattleState used for %B, %P, %S, %w, %x, %d, and %h.
     *   currentLevel - current level used by %m and %n.
     *   baseLevel - base level used by %m and %n.
     *   settings - array where settings[5] and settings[4] select the level difference vs current level for %m.
     *   labels2 - label array used by %p; uses labels2[0].
     *   selectedIndex - index used by %r to select a text entry (raised to 1 when < 1).
     * Outputs:
     *   String - template string with all % placeholders and conditional markers resolved.
     * Key steps:
     *   - Call GameBase.getText(id) to get template text; return "null" if missing.
     *   - Iterate occurrences of "%" and resolve:
     *     * %Y, %H, %E: resolve conditionals via trimConditional(template, index, mode).
     *     * %1..%6, %7..%8: replace numeric placeholders with formatted values.
     *     * %x, %w, %v, %h, %n, %m, %g, %p, %r, %c, %d, %S, %b, %P, %B: replace with computed strings.
     *     * any other character: the placeholder is removed.
     *   - Continue searching from the same index after each replacement.
     *   - Return the resolved template string.
     */
    public static String formatMessage(int id) {
        // With no player the mode is -1. trimConditional treats any non-zero mode alike, so the %Y
        // branch is dropped and the %H branch is kept.
        int conditionalMode = player != null ? player.conditionFlag() : -1;

        String template;
        // Returns the text "null" rather than null, so callers can still draw the result.
        if ((template = GameBase.getText(id)) == null) {
            return "null";
        }

        int percentIndex = template.indexOf("%");
        while (percentIndex != -1) {
            // Templates must not end in a lone '%'; charAt would throw.
            char placeholder = template.charAt(percentIndex + 1);

            if (placeholder == 'Y' || placeholder == 'H' || placeholder == 'E') {
                template = trimConditional(template, percentIndex, conditionalMode);
            } else {
                template = template.substring(0, percentIndex)
                        + switch (placeholder) {
                            // Only %x and %d check for a missing player. %w, %h, %S, %P and %B
                            // need player to be non-null.
                            case 'x' -> {
                                if (player == null) yield "0";
                                yield String.valueOf(formatValue(player.cardTotal()));
                            }
                            case 'w' -> player.playerName();
                            // getAppProperty gives null when the attribute is absent, and
                            // concatenation then inserts "null".
                            case 'v' -> ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                            case 'h' -> player.hintText();
                            // Shifts stat 1 by the level gain; stat 10, currentLevel 7 and
                            // baseLevel 5 give formatValue(12).
                            case 'n' -> String.valueOf(formatValue(getStat(1) + currentLevel - baseLevel));
                            // With settings[5] == 1 and settings[4] != 1 this shows the distance
                            // between levels; currentLevel 3 and baseLevel 5 give 2.
                            case 'm' -> String.valueOf(formatValue((settings[5] == 1 && settings[4] != 1)
                                    ? Math.abs(currentLevel - baseLevel)
                                    : currentLevel));
                            case 'g' -> "HE/SHE";
                            case 'p' -> "(" + labels2[0] + ")";
                            case 'r' -> {
                                // Writes the clamp back to the field, so later reads see 1 too.
                                // Index 1 reads text 415 and index 3 reads text 417; there is no
                                // upper bound.
                                if (selectedIndex < 1) {
                                    selectedIndex = 1;
                                }
                                yield GameBase.getText(415 + (selectedIndex - 1));
                            }
                            case 'c' -> "CARDS";
                            case 'd' -> formatValue(player != null ? player.cardTotal() : 0);
                            case 'S' -> String.valueOf(formatValue(player.scoreValue));
                            case 'b' -> String.valueOf(formatValue(getStat(1)));
                            case 'P' -> String.valueOf(player.elapsedText());
                            case 'B' -> String.valueOf(formatValue(player.bonusValue));
                            case '7' -> String.valueOf(formatValue(bestScoreB));
                            // The absolute value drops the sign, so -40 and 40 read alike.
                            case '8' -> String.valueOf(formatValue(Math.abs(bestScoreC)));
                            case '1' -> String.valueOf(totalCount);
                            case '2' -> String.valueOf(successRate);
                            case '3' -> String.valueOf(activeRate);
                            case '4' -> String.valueOf(rateA);
                            case '5' -> String.valueOf(rateB);
                            case '6' -> String.valueOf(rateC);
                            // An unknown placeholder is removed together with its '%'.
                            default -> "";
                        }
                        + template.substring(percentIndex + 2);
            }

            // The scan resumes at the same index, so text just inserted is scanned again: a '%'
            // inside it is treated as a placeholder. After a conditional cut this also lets the %H
            // or %E now at this index be handled next.
            percentIndex = template.indexOf("%", percentIndex);
        }

        return template;
    }

    /* method: trimConditional(String string, int percentIndex, int conditionFlag) returns String
     * Purpose:
     *   Resolves a conditional marker starting at percentIndex by either removing the marker or cutting the corresponding branch, returning the adjusted string.
     * Inputs:
     *   string - parameter: string to process.
     *   percentIndex - parameter: index of the percent sign.
     *   conditionFlag - parameter: flag controlling which branch to keep.
     * Outputs:
     *   String - the adjusted string ("null" when string is null).
     * Key steps:
     *   - Perform special handling for character at percentIndex + 1:
     *     - For 'Y': remove the marker when conditionFlag is 0; otherwise cut up to %H (or %E when there is no %H).
     *     - For 'H': cut up to %E when conditionFlag is 0; otherwise remove the marker.
     *     - For 'E': remove the marker characters regardless of conditionFlag.
     *   - Return the adjusted string.
     */
    private static String trimConditional(String string, int percentIndex, int conditionFlag) {
        if (string == null) {
            return "null";
        }

        switch (string.charAt(percentIndex + 1)) {
            case 'H':
                if (conditionFlag == 0) {
                    int endMarker = string.indexOf("%E", percentIndex + 1);
                    // The cut stops at %E and keeps it, so the %E case strips it later. A %H must
                    // be followed by %E, or the -1 index makes substring throw.
                    string = string.substring(0, percentIndex) + string.substring(endMarker);
                } else {
                    string = string.substring(0, percentIndex) + string.substring(percentIndex + 2);
                }
                break;
            case 'Y':
                if (conditionFlag == 0) {
                    string = string.substring(0, percentIndex) + string.substring(percentIndex + 2);
                } else {
                    // Cuts the %Y branch up to %H, or up to %E when there is no else branch. One
                    // of the two must follow %Y.
                    int thenMarker = string.indexOf("%H", percentIndex + 1);
                    int endMarker = string.indexOf("%E", percentIndex + 1);
                    if (thenMarker == -1 || endMarker != -1 && endMarker < thenMarker) {
                        thenMarker = endMarker;
                    }

                    string = string.substring(0, percentIndex) + string.substring(thenMarker);
                }
                break;
            case 'E':
                if (string.length() > percentIndex + 2) {
                    string = string.substring(0, percentIndex) + string.substring(percentIndex + 2);
                } else {
                    string = string.substring(0, percentIndex);
                }
                break;
        }

        return string;
    }

    // Resolves only the %Y/%H/%E markers; a true conditionFlag keeps the %Y branch.
    private static String resolveConditionals(String template, boolean conditionFlag) {
        // true maps to mode 0, which trimConditional reads as "keep the %Y branch".
        int conditionMode = conditionFlag ? 0 : 1;
        int percentIndex = template.indexOf("%");

        while (percentIndex != -1) {
            char marker = template.charAt(percentIndex + 1);

            if (marker == 'Y' || marker == 'H' || marker == 'E') {
                template = trimConditional(template, percentIndex, conditionMode);
            }

            // Searches again from the start, because trimming moves the later markers.
            percentIndex = template.indexOf("%");
            // Uses 0 when '%' is the last character, so charAt is not read past the end.
            marker = template.length() > percentIndex + 1
                    ? template.charAt(percentIndex + 1)
                    : 0;

            while (percentIndex != -1
                    && marker != 'Y'
                    && marker != 'H'
                    && marker != 'E') {
                percentIndex = template.indexOf("%", percentIndex + 1);
                marker = template.charAt(percentIndex + 1);
            }
        }

        return template;
    }

    @Override
    protected final void keyPressed(int key) {
        super.keyPressed(key);
    }

    /* method: keyReleased(int key) returns void
     * Purpose:
     *   Records the last released key and invokes base key-release handling.
     * Inputs:
     *   key - code of the released key.
     * Outputs:
     *   void - none.
     * Key steps:
     *   - Store key into dragIndex.
     *   - Call super.keyReleased(key) to delegate remaining release processing to the base class.
     */
    @Override
    protected final void keyReleased(int key) {
        dragIndex = key;
        typedKey = key;

        super.keyReleased(key);
    }

    /**
     * Each call first handles state and screen changes, then pointer hit-testing, then the work of
     * the current state. Pointer values of -1 mean no touch.
     */
    public final void updateState() {
        try {
            // lastHostState makes enterScreen run once per host state change, not once per frame.
            if (GameBase.currentState != lastHostState) {
                lastHostState = GameBase.currentState;
                resetPointer();
                enterScreen(GameBase.currentState);
                needsRedraw = true;
            }
            if (screenId != keyboardMode) {
                keyboardMode = screenId;
                resetSelectionState();
                // Only the listed screens re-enter through enterScreen. Any other screen change
                // just resets the selection.
                if (screenId == 49 || screenId == -1 || screenId == 91 || screenId == 90 || screenId == 92
                        || screenId == 104 || screenId == 20)
                    enterScreen(screenId);
                hitEnabled = true;
                needsRedraw = true;
            }
            // downKeys survive only while a back request is pending or on the listed screens.
            // Everywhere else they are dropped each frame, so the loop below does nothing.
            if (!backRequested && screenId != 98 && screenId != 102 && screenId != 11
                    && screenId != 51 && screenId != 1 && screenId != 9
                    && screenId != 88 && screenId != 13 && screenId != 93
                    && screenId != 43) {
                downKeys = null;
            }
            // endCol holds the last inputMode that was acted on, so enterScreen runs once per
            // change, and only for modes 3, 2 and 0. Other modes are never recorded in endCol.
            if (inputMode != endCol && inputMode == 3 || inputMode != endCol && inputMode == 2
                    || inputMode != endCol && inputMode == 0) {
                endCol = inputMode;
                enterScreen(inputMode);
                hitEnabled = true;
                needsRedraw = true;
            }
            if (fading) {
                dragStartX2 = -1;
                dragStartY2 = -1;
                fading = false;
                needsRedraw = true;
            }
            // The pointer sample is latched for this frame and the source is set back to -1, so
            // each touch is handled in one frame only. -1 means no pointer.
            pointerX = lastPointerX;
            pointerY = lastPointerY;
            lastPointerX = -1;
            lastPointerY = -1;
            // Each cell that misses sets gridHitIndex to -1 until a hit breaks the loop. So the
            // index ends as the first hit cell, or -1 when nothing is hit. With no cells at all it
            // keeps its old value.
            if (dragging && (isPointerInVerticalRange() || isPointerInScreen())) {
                for (int i = 0; i < gridCells.length; i++) {
                    if (isTouchInRect(gridCells[i]) && !fading) {
                        gridHitIndex = i;
                        needsRedraw = true;
                        break;
                    }
                    gridHitIndex = -1;
                    needsRedraw = true;
                }
            }
            // Button hits are skipped while dragging. On a miss hitIndex keeps its old value and
            // only hasCustomSetting is cleared.
            if (hitEnabled && !dragging && buttonRects != null
                    && (isPointerInVerticalRange() || isPointerInScreen())) {
                for (int i = 0; i < buttonRects.length; i++) {
                    if (isTouchInRect(buttonRects[i]) && !fading) {
                        hasCustomSetting = true;
                        hitIndex = i;
                        needsRedraw = true;
                        break;
                    }
                    needsRedraw = true;
                    hasCustomSetting = false;
                }
            }
            // This runs after the buttonRects pass, so a downKeys miss clears hasCustomSetting
            // even when a button was just hit.
            if (downKeys != null && (isPointerInVerticalRange() || isPointerInScreen())) {
                for (int i = 0; i < downKeys.length; i++) {
                    if (isTouchInRect(downKeys[i]) && !fading) {
                        hasCustomSetting = true;
                        hitIndex = i;
                        needsRedraw = true;
                        break;
                    }
                    needsRedraw = true;
                    hasCustomSetting = false;
                }
            }
            // The pressed and held states are rebuilt from scratch every frame, so a released
            // button never stays set. frameRects needs entries 0 to 9. The order of the checks
            // does not matter because each index is independent.
            if (anyFlagSet(buttonFlags, true) && !dragging) {
                clearFlags(buttonPressed2, false);
                clearFlags(keyHeld, false);
                if (isPointerInVerticalRange() || isPointerInScreen()) {
                    if (buttonFlags[0] && isTouchInRect(frameRects[0])) buttonPressed2[0] = true;
                    if (buttonFlags[1] && isTouchInRect(frameRects[1])) buttonPressed2[1] = true;
                    if (buttonFlags[4] && isTouchInRect(frameRects[4])) buttonPressed2[4] = true;
                    if (buttonFlags[5] && isTouchInRect(frameRects[5])) buttonPressed2[5] = true;
                    if (buttonFlags[6] && isTouchInRect(frameRects[6])) buttonPressed2[6] = true;
                    if (buttonFlags[7] && isTouchInRect(frameRects[7])) buttonPressed2[7] = true;
                    if (buttonFlags[8] && isTouchInRect(frameRects[8])) buttonPressed2[8] = true;
                    if (buttonFlags[9] && isTouchInRect(frameRects[9])) buttonPressed2[9] = true;
                    if (buttonFlags[2] && isTouchInRect(frameRects[2])) buttonPressed2[2] = true;
                    if (buttonFlags[3] && isTouchInRect(frameRects[3])) buttonPressed2[3] = true;
                    if (buttonFlags[0] && isPointerInRect(frameRects[0])) keyHeld[0] = true;
                    if (buttonFlags[1] && isPointerInRect(frameRects[1])) keyHeld[1] = true;
                    if (buttonFlags[4] && isPointerInRect(frameRects[4])) keyHeld[4] = true;
                    if (buttonFlags[5] && isPointerInRect(frameRects[5])) keyHeld[5] = true;
                    if (buttonFlags[6] && isPointerInRect(frameRects[6])) keyHeld[6] = true;
                    if (buttonFlags[7] && isPointerInRect(frameRects[7])) keyHeld[7] = true;
                    if (buttonFlags[8] && isPointerInRect(frameRects[8])) keyHeld[8] = true;
                    if (buttonFlags[9] && isPointerInRect(frameRects[9])) keyHeld[9] = true;
                    if (buttonFlags[2] && isPointerInRect(frameRects[2])) keyHeld[2] = true;
                    if (buttonFlags[3] && isPointerInRect(frameRects[3])) keyHeld[3] = true;
                    if (anyFlagSet(buttonPressed2, true) || anyFlagSet(keyHeld, true))
                        needsRedraw = true;
                    needsRedraw = true;
                }
            }
            // Command buttons use indices 0 to 9, so buttonEnabled, buttonRects2, cmdFlags and
            // markedC all need at least ten entries.
            if (anyFlagSet(buttonEnabled, true)) {
                clearFlags(cmdFlags, false);
                clearFlags(markedC, false);
                if (isPointerInVerticalRange() || isPointerInScreen()) {
                    for (byte b = 0; b < 10; b++) {
                        if (buttonEnabled[b] && isTouchInRect(buttonRects2[b])) cmdFlags[b] = true;
                    }
                    for (byte b = 0; b < 10; b++) {
                        if (buttonEnabled[b] && isPointerInRect(buttonRects2[b])) markedC[b] = true;
                    }
                    // A pressed frame button or any blockedB entry cancels both modes. Otherwise a
                    // command other than 8 cancels flagA, and a command other than 9 cancels
                    // flagB. While a mode is still active, the drag start is kept as the touch
                    // point.
                    if (isPointerInScreen()) {
                        if (anyFlagSet(buttonPressed2, true) || anyFlagSet(blockedB, true)) {
                            flagA = false;
                            flagB = false;
                        } else {
                            if (anyFlagSetExcept(cmdFlags, true, 8)) flagA = false;
                            if (anyFlagSetExcept(cmdFlags, true, 9)) flagB = false;
                        }
                        if (flagA || flagB) {
                            touchX = dragStartX2;
                            touchY = dragStartY2;
                        } else {
                            touchX = -1;
                            touchY = -1;
                        }
                    }
                    flagC = false;
                    checkOnly = false;
                    // flagC or checkOnly is raised only when the pointer is in cardIndices and the
                    // current unit can act. flagC also needs difficulty2 other than 1. The touch
                    // point is then consumed.
                    if (isPointerInVerticalRange()) {
                        if (flagA && isPointerInRect(cardIndices) && player.currentAction().isDone()
                                && difficulty2 != 1) flagC = true;
                        if (flagB && isPointerInRect(cardIndices) && player.currentAction().isDone())
                            checkOnly = true;
                        touchX = -1;
                        touchY = -1;
                    }
                    // Commands 8 and 9 are applied last, so they win over the cancelling above. If
                    // both are set in one frame, flagB wins because it is checked second.
                    if (cmdFlags[8]) {
                        flagA = true;
                        flagB = false;
                    }
                    if (cmdFlags[9]) {
                        flagB = true;
                        flagA = false;
                    }
                }
            }
            if (isPointerInScreen()) needsRedraw = true;
            // While fadeTimer counts down, a stopped music channel is restarted. Channel 0 is left
            // alone in states 9 and 7 unless exitHandled, since those states start it themselves.
            if (fadeTimer > 0) fadeTimer--;
            if (fadeTimer > 0 && !isSoundOn(1) && sfxEnabled)
                playMusic(1, 30, 1, 100, 0);
            if (fadeTimer > 0 && !isSoundOn(0) && soundEnabled
                    && (GameBase.currentState != 9 && GameBase.currentState != 7 || exitHandled))
                playMusic(0, 30, 1, 100, 0);
            switch (GameBase.currentState) {
                case 0:
                    Sprite.initPools(2);
                    Sprite.setPoolSize(0, 50);
                    Sprite.setPoolSize(1, 60);
                    GameBase.openPack("/7");
                    frameSprites[0] = createPanel(0, 0);
                    GameBase.closePack();
                    elapsedTicks = 0;
                    phase2 = 0;
                    needsRedraw = true;
                    setSoftkeys(-1, -1);
                    setState(3);
                    GameBase.configure(true, 8, 17);
                    animFrame3 |= 1;
                    animFrame3 |= 2;
                    clearScreen(0);
                    break;
                case 3:
                    if (needsRedraw) {
                        clearScreen(0);
                        frameSprites[0].drawFrame(GameBase.screenGraphics, 0, 0, 0, 0, 0, 0);
                    }
                    elapsedTicks += GameBase.frameDelta;
                    // elapsedTicks adds up frameDelta each frame. The first panel stays on screen
                    // until 2700 units have passed, then the language and shared sprites are
                    // loaded.
                    if (elapsedTicks >= 2700) {
                        initSprites();
                        System.out.println("s_curLanguage " + languageIndex);
                        // Any language index outside 0 to 6 falls back to "/EN".
                        switch (languageIndex) {
                            case 0:
                                languageCode = "/EN";
                                break;
                            case 1:
                                languageCode = "/FR";
                                break;
                            case 2:
                                languageCode = "/DE";
                                break;
                            case 3:
                                languageCode = "/ES";
                                break;
                            case 4:
                                languageCode = "/IT";
                                break;
                            case 5:
                                languageCode = "/PT";
                                break;
                            case 6:
                                languageCode = "/PL";
                                break;
                            default:
                                languageCode = "/EN";
                                break;
                        }
                        confirmPending = true;
                        // The encoding is set before loadStrings so the language table is decoded
                        // as UTF-8.
                        GameBase.setEncoding("UTF-8");
                        GameBase.loadStrings(languageCode, 0);
                        // labels keeps the first 18 strings of table 0 and must have room for 18
                        // entries.
                        for (int i = 0; i < 18; i++) labels[i] = GameBase.getString(i + 0);
                        AnimationPlayer.allocate(31);
                        GameBase.setResourcePath("/0");
                        GameBase.openPack("/13");
                        overlaySprites[18] = createPanel(8, 0);
                        GameBase.closePack();
                        GameBase.openPack("/2");
                        textSprites[0] = createPanel(0, 0);
                        short[] s = (short[]) GameBase.readData(5);
                        textSprites[0].setCharMap(s);
                        textSprites[0].setCharSpacing(3);
                        // textSprites[2] is the same object as textSprites[0], so a palette set on
                        // one applies to the other. The character map s is shared with
                        // textSprites[3].
                        textSprites[2] = textSprites[0];
                        textSprites[3] = createPanel(3, 0);
                        textSprites[3].setCharMap(s);
                        GameBase.closePack();
                        GameBase.openPack("/8");
                        buttonSprites2[0] = createPanel(0, 0);
                        resetPanel(buttonSprites2[0], 0, 0, -1, true);
                        buttonSprites2[6] = createPanel(6, 0);
                        GameBase.closePack();
                        setState(4);
                    }
                    break;
                case 4:
                    confirmPending = false;
                    needsRedraw = true;
                    dirty3 = true;
                    setSoftkeys(1, -1);
                    GameBase.openPack("/7");
                    frameSprites[6] = createPanel(6, 0);
                    GameBase.closePack();
                    System.out.println("s_curLanguage " + languageIndex);
                    clearScreen(0);
                    setState(45);
                    break;
                case 5: {
                    if (GameBase.softkeyPressed) {
                        GameBase.resetKeys();
                        needsRedraw2 = false;
                        needsRedraw = true;
                        dirty3 = true;
                        soundEnabled = true;
                        sfxEnabled = true;
                    }
                    if (needsRedraw) {
                        buttonSprites2[6].paintFrame(GameBase.screenGraphics, 0, GameBase.screenWidth() / 2,
                                GameBase.screenHeight() / 2, 0);
                        needsRedraw = false;
                        dirty3 = true;
                    }
                    if (gridHitIndex != -1) {
                        // Grid cell 0 turns sound and effects on together; any other hit cell
                        // turns both off.
                        sfxEnabled = soundEnabled = gridHitIndex == 0;
                    }
                    String s1 = GameBase.getString(0);
                    String s2 = GameBase.getString(242);
                    String s3 = GameBase.getString(243);
                    boolean soundOn = soundEnabled;
                    drawDialog(s1, s2, s3, soundOn);
                    if (gridHitIndex != -1) dirty3 = true;
                    if (checkGridHit()) {
                        needsRedraw = true;
                        frameSprites[0] = null;
                        setState(6);
                        phase2 = 0;
                    }
                    break;
                }
                case 6:
                    resetBlink();
                    needsRedraw = true;
                    setSoftkeys(1, -1);
                    setState(8);
                    break;
                case 7:
                    if (!exitHandled && !isSoundOn(0) && screenId != 104
                            && screenId != 2)
                        playMusic(0, 0, 0, soundEnabled ? 100 : 0, 0);
                    if (needsRedraw) {
                        GameBase.screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        needsRedraw = false;
                    }
                    GameBase.screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    GameBase.setClip(0, 0, GameBase.screenWidth(), GameBase.screenHeight());
                    if (tickBlink(500)) {
                        textSprites[2].setPalette(0);
                        textSprites[2].drawString(GameBase.screenGraphics, GameBase.getString(356),
                                GameBase.screenWidth() >> 1, 196, 33);
                    }
                    // deadline is -1 when no timer is running. The first frame that sees it starts
                    // the 3000 ms wait, and it is reset to -1 on leaving.
                    if (deadline < 0) deadline = System.currentTimeMillis();
                    // The title moves on to state 9 after 3000 ms or as soon as the pointer is in
                    // range.
                    if (!isPointerInVerticalRange() && System.currentTimeMillis() - deadline <= 3000) {
                    } else {
                        deadline = -1;
                        GameBase.resetKeys();
                        animFrame = 0;
                        needsRedraw = true;
                        setState(9);
                    }
                    break;
                case 8:
                    gameMode = -1;
                    // On the first load (enabled), phase2 steps 0 to 9 run the switch and then
                    // advancePhase handles 10 to 29, with the bar drawn out of 30. Later loads
                    // skip the switch and call advancePhase with 0 to 19, with the bar drawn out
                    // of 20. The switch reads phase2 before it is incremented; steps 0, 6, 7 and 8
                    // do nothing.
                    if (phase2 < 10 && enabled) {
                        switch (phase2++) {
                            case 1:
                                AnimationPlayer.load("/6", 0);
                                break;
                            case 2: {
                                // The 400x240 off-screen buffer is created once and reused by
                                // later states. It matches the region flushed to the screen each
                                // frame.
                                if (backgroundImage == null) backgroundImage = Image.createImage(400, 240);
                                if (graphics == null) graphics = backgroundImage.getGraphics();
                                bufferImage = backgroundImage;
                                buttonSprites2[0].paintFrame(graphics, 0, GameBase.screenWidth() >> 1,
                                        GameBase.screenHeight() >> 1, 0);
                                buttonSprites2[0].paintFrame(graphics, 1, GameBase.screenWidth() >> 1,
                                        GameBase.screenHeight() >> 1, 0);
                                buttonSprites2[0].paintFrame(graphics, 2, GameBase.screenWidth() >> 1,
                                        GameBase.screenHeight() >> 1, 0);
                                textSprites[0].drawString(graphics, GameBase.getString(463),
                                        GameBase.screenWidth() >> 1, GameBase.screenHeight() - 2, 33);
                                break;
                            }
                            case 3:
                                GameBase.openPack("/15");
                                BitStream.table = (int[][]) GameBase.readData(0);
                                BattleState.unitData = (byte[][]) GameBase.readData(1);
                                GameBase.readData(2);
                                BattleState.unitValues = (int[]) GameBase.readData(3);
                                BattleState.unitTypes = (byte[]) GameBase.readData(4);
                                BattleState.unitRanges = (byte[]) GameBase.readData(5);
                                BattleState.unitMoves = (byte[]) GameBase.readData(6);
                                BattleState.unitAttacks = (byte[]) GameBase.readData(7);
                                BattleState.unitDefenses = (byte[]) GameBase.readData(8);
                                BattleState.unitCosts = (byte[]) GameBase.readData(9);
                                GameBase.closePack();
                                labels2 = new String[3];
                                for (int i = 0; i < 3; i++) labels2[i] = "";
                                betTable = new int[3][];
                                for (int i = 0; i < 3; i++) betTable[i] = new int[28];
                                // Second names for the same arrays.
                                profileNames = labels2;
                                profileStats = betTable;
                                currentSlot = 0;
                                break;
                            case 4:
                                Connection.init(GameBase.display, GloftTHM2.instance, GameBase.screenWidth(),
                                        GameBase.screenHeight());
                                break;
                            case 5:
                                frameSprites[3] = new Sprite();
                                GameBase.openPack("/8");
                                buttonSprites2[5] = createPanel(5, 0);
                                GameBase.closePack();
                                break;
                            case 9:
                                AnimationPlayer.load("/6", 13);
                                AnimationPlayer.load("/6", 14);
                                break;
                            default:
                                break;
                        }
                    } else {
                        advancePhase(enabled ? phase2 - 10 : phase2);
                        phase2++;
                    }
                    // This check runs in the same frame that step 9 finishes. abilityCodes is
                    // filled only when Connection is enabled, and entries 20 to 23 stay 0.
                    if (phase2 == 10 && enabled) {
                        animFrame = 0;
                        if (Connection.isEnabled()) {
                            abilityCodes = new int[24];
                            abilityCodes[0] = 0;
                            abilityCodes[1] = 21;
                            abilityCodes[2] = 32;
                            abilityCodes[3] = 23;
                            abilityCodes[4] = 24;
                            abilityCodes[5] = 25;
                            abilityCodes[6] = 0;
                            abilityCodes[7] = 0;
                            abilityCodes[8] = 21;
                            abilityCodes[9] = 0;
                            abilityCodes[10] = 23;
                            abilityCodes[11] = 25;
                            abilityCodes[12] = 24;
                            abilityCodes[13] = 0;
                            abilityCodes[14] = 32;
                            abilityCodes[15] = 0;
                            abilityCodes[16] = 0;
                            abilityCodes[17] = 0;
                            abilityCodes[18] = 25;
                            abilityCodes[19] = 26;
                        }
                    }
                    GameBase.flushRegion(GameBase.screenGraphics, 0, 0, 400, 240);
                    if (needsRedraw) {
                        if (backgroundImage != null) {
                            // On the later, short load, the second panel is painted into the
                            // buffer before it is blitted.
                            if (!enabled && buttonSprites2[6] != null)
                                buttonSprites2[6].paintFrame(graphics, 0, GameBase.screenWidth() >> 1,
                                        GameBase.screenHeight() >> 1, 0);
                            GameBase.screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        } else {
                            buttonSprites2[0].paintFrame(GameBase.screenGraphics, 0, GameBase.screenWidth() >> 1,
                                    GameBase.screenHeight() >> 1, 0);
                            buttonSprites2[0].paintFrame(GameBase.screenGraphics, 1, GameBase.screenWidth() >> 1,
                                    GameBase.screenHeight() >> 1, 0);
                            buttonSprites2[0].paintFrame(GameBase.screenGraphics, 2, GameBase.screenWidth() >> 1,
                                    GameBase.screenHeight() >> 1, 0);
                            textSprites[0].drawString(GameBase.screenGraphics, GameBase.getString(463),
                                    GameBase.screenWidth() >> 1, GameBase.screenHeight() - 2, 33);
                        }
                        needsRedraw = false;
                    }
                    if (enabled) drawProgressBar(phase2, 30);
                    else {
                        drawProgressBar(phase2, 20);
                        if (languageLabel != null && phase2 < 20)
                            textSprites[0].drawString(GameBase.screenGraphics, languageLabel + "...",
                                    GameBase.screenWidth() >> 1, 196, 3);
                    }
                    // Loading ends at 30 steps on the first pass and at 20 afterwards. Clearing
                    // enabled here makes every later entry to state 8 take the short path.
                    if (phase2 == 20 && !enabled || phase2 == 30 && enabled) {
                        if (enabled) {
                            overlaySprites[18].setPalette(1);
                            enabled = false;
                        }
                        // animFrame picks where loading goes next. 2 goes to the results pages. 5
                        // loads the saved game and reopens its menu. Any other positive value goes
                        // to state 9. 0 goes to the title (state 7).
                        if (animFrame > 0) {
                            if (animFrame == 2) {
                                confirmStep = 0;
                                setSoftkeys(3, -1);
                                setState(22);
                            } else {
                                if (animFrame == 5) {
                                    loadSavedGame();
                                    if (endFlagA) {
                                        // A previousState of 28 returns to the root menu. Otherwise
                                        // the menu at stack depth 1 is reopened.
                                        if (previousState == 28) {
                                            stackDepth = 0;
                                            openMenu(0);
                                        } else {
                                            stackDepth = 1;
                                            openMenu(menuStack[stackDepth]);
                                        }
                                    } else {
                                        screenId = 51;
                                        stackDepth = 1;
                                        openMenu(menuStack[stackDepth]);
                                    }
                                }
                                setState(9);
                                // Music restarts only if the hint was showing, and the hint flag
                                // is then cleared.
                                if (hintVisible) playMusic(0, 0, 0, soundEnabled ? 100 : 0, 0);
                                hintVisible = false;
                            }
                        } else setState(7);
                        frameSprites[0] = null;
                        needsRedraw = true;
                        clearSpriteCache();
                    }
                    break;
                case 9:
                    if (!exitHandled && !isSoundOn(0) && screenId != 104
                            && screenId != 2)
                        playMusic(0, 0, 0, soundEnabled ? 100 : 0, 0);
                    updateScreen2();
                    break;
                case 12:
                    if (!confirmPending2 && !gameOver2) {
                        if (!adFlag) {
                            releaseWidgets();
                            if ((GameBase.frameCounter & 1) == 0) {
                                // Frame parity picks which of two string ranges the hint comes
                                // from. The hints are read from the table loaded at this point,
                                // before table 5 is loaded for the label and footer.
                                hintLine1 = GameBase.getString(GameBase.random(0, 10) + 168);
                                hintLine2 = GameBase.getString(128);
                            } else {
                                hintLine1 = GameBase.getString(GameBase.random(0, 35) + 129);
                                hintLine2 = GameBase.getString(128);
                            }
                        } else loadSavedGame();
                        phase2 = 0;
                    } else phase2 = 0;
                    GameBase.loadStrings(languageCode, 5);
                    languageLabel = GameBase.getString(0);
                    footer = GameBase.getString(4);
                    needsRedraw = true;
                    if (buttonSprites2[6] != null)
                        buttonSprites2[6].paintFrame(graphics, 0, GameBase.screenWidth() >> 1,
                                GameBase.screenHeight() >> 1, 0);
                    dirtyFlags |= 1;
                    setSoftkeys(-1, -1);
                    setState(13);
                    break;
                case 13:
                    // Each of steps 0 to 23 is dispatched once. pauseFlag holds phase2, so the
                    // same step repeats until it is cleared.
                    if (phase2 < 24) dispatchState(phase2);
                    if (!pauseFlag) phase2++;
                    if (needsRedraw) {
                        GameBase.flushRegion(GameBase.screenGraphics, 0, 0, 400, 240);
                        needsRedraw = false;
                    }
                    if (!confirmPending2 && !gameOver2) {
                        if (phase2 <= 1) {
                            // draw the hint page into the off-screen buffer, then show it
                            Graphics savedGraphics = GameBase.screenGraphics;
                            // Helpers that draw through GameBase.screenGraphics land in the
                            // off-screen buffer while it is swapped. It must be restored before
                            // the buffer is blitted, or later drawing would not reach the screen.
                            GameBase.screenGraphics = graphics;
                            buttonSprites2[6].paintFrame(graphics, 0, GameBase.screenWidth() >> 1,
                                    GameBase.screenHeight() >> 1, 0);
                            if (hintLine1 != null) {
                                textSprites[3].setPalette(5);
                                if (hintLine2 != null)
                                    textSprites[3].drawString(GameBase.screenGraphics, hintLine2, 200, 8, 17);
                                drawLabelCentered(textSprites[0], 0, hintLine1, GameBase.screenWidth() >> 1,
                                        (GameBase.screenHeight() >> 1) + (GameBase.screenHeight() >> 4) - 44,
                                        GameBase.screenWidth() - 30, GameBase.screenHeight(), 0,
                                        3);
                            }
                            GameBase.screenGraphics = savedGraphics;
                            savedGraphics.drawImage(backgroundImage, 0, 0, 0);
                        }
                        GameBase.screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    } else {
                        GameBase.screenGraphics.setColor(0);
                        GameBase.fillRect(GameBase.screenGraphics, 0, 0, 400, 240);
                        // The first row is drawn one line height plus one spacing below 60 +
                        // lineHeight, because the advance comes before each row. Names are drawn
                        // at x 20 and values at x 220.
                        int i1 = 60 + textSprites[2].getLineHeight();
                        textSprites[0].setPalette(0);
                        for (int j = 0; j < player.getSeatCount(); j++) {
                            if (player.hasItem(j) && player.getItem(j).isVisible()) {
                                i1 += textSprites[2].getLineHeight() + textSprites[2].getLineSpacing();
                                textSprites[0].setPalette(0);
                                textSprites[0].drawString(GameBase.screenGraphics, player.getItem(j).getName(),
                                        20, i1, 20);
                                textSprites[0].drawString(GameBase.screenGraphics,
                                        String.valueOf(player.getItem(j).getChips()), 220, i1, 20);
                            }
                        }
                    }
                    if (phase2 < 24) {
                        // The bar is drawn two steps ahead of phase2 out of 24.
                        drawProgressBar(phase2 + 2, 24);
                        textSprites[0].drawString(GameBase.screenGraphics, languageLabel + "...",
                                GameBase.screenWidth() >> 1, 196, 3);
                    }
                    if (phase2 < 24) {
                        if (confirmPending2) {
                            if (tickBlink(500)) {
                                textSprites[0].setPalette(0);
                            } else {
                                textSprites[0].setPalette(2);
                            }
                        }
                    } else {
                        if (tickBlink(500))
                            drawLabelWrapped(textSprites[0], 0, footer, GameBase.screenWidth() >> 1, 196,
                                    GameBase.screenWidth(), 20, 0, 2, 3);
                        if (deadline < 0) deadline = System.currentTimeMillis();
                        int key = GameBase.getLastKey();
                        // Key codes -1 and 0 both mean no key. The timeout counts only when
                        // quitRequested and alternateTimeout are both set.
                        if (key != -1 && key != 0 || isPointerInVerticalRange()
                                || quitRequested && alternateTimeout && System.currentTimeMillis() - deadline > 3000) {
                            deadline = -1;
                            quitRequested = false;
                            alternateTimeout = false;
                            GameBase.resetKeys();
                            // The game state is written only when dirtyA is clear and player.mode
                            // is 1.
                            if (!dirtyA && player.mode == 1) writeGameState(true);
                            footer = null;
                            panelX = -1;
                            messageText = null;
                            finished = false;
                            fadeAlpha = 0;
                            if (adFlag || buttonPressed) {
                                if (adFlag) {
                                    // The depth is lowered before indexing, so the parent menu is
                                    // pushed again.
                                    stackDepth--;
                                    pushMenu(menuStack[stackDepth]);
                                    GameBase.loadStrings(languageCode, 3);
                                    backRequested = true;
                                }
                                if (buttonPressed) buttonPressed = false;
                                if (adFlag) adFlag = false;
                                else backRequested = false;
                                needsRedraw = true;
                                setPhase(lastDirection);
                                setState(16);
                                dirtyA = false;
                                dirtyB = false;
                            } else if (player.getStage() == 1) {
                                startRound(true, true);
                                setState(16);
                                dirtyA = false;
                                dirtyB = false;
                            } else setState(15);
                        }
                    }
                    GameBase.flushRegion(GameBase.screenGraphics, 0, 0, 400, 240);
                    GameBase.flushScreen();
                    // The 20 ms sleep throttles the loading loop.
                    Thread.sleep(20L);
                    break;
                case 15:
                    dirtyFlags |= 8;
                    dirtyFlags |= 1;
                    // Without a pending confirm or game over, auto mode starts unless dirtyA or
                    // dirtyB is set. Otherwise only one of the two flags is cleared per pass,
                    // confirmPending2 first.
                    if (!confirmPending2 && !gameOver2) {
                        if (dirtyA || dirtyB) autoMode = false;
                        else {
                            resetStatistics();
                            autoMode = true;
                            setMode((byte) 0, GameBase.getString(7));
                        }
                    } else if (confirmPending2) confirmPending2 = false;
                    else if (gameOver2) gameOver2 = false;
                    backRequested = false;
                    needsRedraw = true;
                    setSoftkeys(4, -1);
                    setPhase((byte) 1);
                    setState(16);
                    lastSelection = -1;
                    dirtyA = false;
                    // The music track is 3 offset by scrollOffset3.
                    playMusic(0, 3 + scrollOffset3, 1, soundEnabled ? 100 : 0, 0);
                    dirtyB = false;
                    break;
                case 16:
                    // Rendering is skipped while a back request is pending, but the turn logic
                    // always runs.
                    if (!backRequested) renderFrame();
                    playTurn();
                    break;
                case 19:
                    reloadResources();
                    setState(4);
                    break;
                case 20:
                    // All three slot headers are written before quitting, by stepping currentSlot
                    // through 0 to 2. It is left at 2.
                    currentSlot = 0;
                    writeSlotHeader(true);
                    currentSlot = 1;
                    writeSlotHeader(true);
                    currentSlot = 2;
                    writeSlotHeader(true);
                    stopAudio();
                    super.destroy();
                    GameBase.quitApp();
                    break;
                case 21: {
                    int i1 = 0;
                    // abilityCodes must have been filled in state 8 before this state runs. Every
                    // pressed key in range is cleared, and the highest pressed index decides the
                    // code.
                    for (int j = 0; j != abilityCodes.length; j++) {
                        if (GameBase.isKeyPressed(j)) {
                            i1 = abilityCodes[j];
                            GameBase.clearKey(j);
                        }
                    }
                    // Key 18 overrides any mapped key with 25 and also clears key 5. Key 19 gives
                    // 26.
                    if (GameBase.isKeyPressed(18)) {
                        i1 = 25;
                        GameBase.clearKey(5);
                        GameBase.clearKey(18);
                    } else if (GameBase.isKeyPressed(19)) {
                        i1 = 26;
                        GameBase.clearKey(19);
                    }
                    Connection.paint(GameBase.screenGraphics);
                    // When Connection accepts the key, loading restarts with animFrame 1, so it
                    // ends in state 9.
                    if (Connection.handleKey(i1)) {
                        phase2 = 0;
                        animFrame = 1;
                        setState(8);
                        needsRedraw = true;
                        playIndex = 0;
                        inputCounter = 0;
                    }
                    break;
                }
                case 22:
                    inputType = GameBase.getAction();
                    // confirmStep 0 and 1 show the result page without and with its flag, and 2
                    // shows the summary. Any later step forces action 18, so the loop below
                    // advances on its own.
                    if (confirmStep == 0) showResultPage(false);
                    else if (confirmStep == 1) showResultPage(true);
                    else if (confirmStep == 2) showSummaryPage();
                    else inputType = 18;
                    // Keys 5, 11 and 18 and the first frame button all advance a page. Every
                    // advance redraws the screen.
                    if (keyPressed[0] || inputType == 5
                            || inputType == 11 || inputType == 18) {
                        inputType = -1;
                        needsRedraw = true;
                        if (++confirmStep == 2) {
                            if (settings[4] == 1) {
                                // keep the five most recent results of the slot, packed low/high 16 bits
                                int ac1 = lastScore;
                                int ad1 = focusIndex;
                                int j = ac1;
                                int k;
                                // Results are kept in betTable[currentSlot][23..27]; index 2
                                // counts every result ever stored, so below 5 the new one goes
                                // into the next free entry. Each entry packs lastScore in the low
                                // 16 bits and focusIndex in the high 16 bits; values outside
                                // 0..65535 are cut to 16 bits. For example, score 1200 (0x04B0)
                                // with focus 3 packs to 0x000304B0.
                                if ((k = betTable[currentSlot][2]) < 5) betTable[currentSlot][k + 23] = j
                                        & 0xffff | (ad1 & 0xffff) << 16;
                                else {
                                    int temp = j & 0xffff | (ad1 & 0xffff) << 16;
                                    // Once all five entries are full, the new value goes into
                                    // entry 27 and each older value moves down one, so entry 23 is
                                    // dropped. Entries always run oldest to newest.
                                    for (int l = 4; l >= 0; l--) {
                                        int i2 = betTable[currentSlot][l + 23];
                                        betTable[currentSlot][l + 23] = temp;
                                        temp = i2;
                                    }
                                }
                                betTable[currentSlot][2]++;
                                // After the very first stored result the summary page is skipped,
                                // because confirmStep moves straight from 2 to 3.
                                if (betTable[currentSlot][2] <= 1) confirmStep++;
                            } else confirmStep++;
                        }
                        // Past the last page the results flow ends. Mode 2 reopens the loader's menu; mode 0
                        // goes to menu 1 on a two-level stack. Otherwise menu 74 opens at the root
                        // when settings[0] >= 7, settings[5] == 0 and a save exists, else the menu
                        // on top of the stack reopens. In both settings[4] == 1 cases the slot
                        // header is written.
                        if (confirmStep > 3) {
                            dirty3 = false;
                            if (settings[4] == 2) {
                                setState(9);
                                hintVisible = false;
                                openMenu(menuStack[stackDepth]);
                            } else if (settings[4] != 1) {
                                setState(9);
                                hintVisible = false;
                                stackDepth = 1;
                                pushMenu(1);
                                menuStack[0] = 0;
                            } else {
                                setState(9);
                                if (settings[0] >= 7 && settings[5] == 0 && hasSave) {
                                    stackDepth = 0;
                                    pushMenu(74);
                                } else {
                                    hintVisible = false;
                                    openMenu(menuStack[stackDepth]);
                                }
                                writeSlotHeader(true);
                            }
                        }
                    }
                    break;
                case 25: {
                    clearSpriteCache();
                    setSoftkeys(-1, -1);
                    int type = pendingTransition;
                    ready = false;
                    transitioning = true;
                    transitionStep = 0;
                    transitionType = type;
                    // Only type 1 sets a frame count. Other types keep the previous
                    // transitionFrames.
                    switch (type) {
                        case 1:
                            transitionFrames = 32;
                            break;
                        default:
                            break;
                    }
                    transitionVisible = true;
                    transitionRedraw = true;
                    setState(26);
                    // The transition is drawn in the same frame it is set up, so there is no blank
                    // frame.
                    drawTransition();
                    break;
                }
                case 26:
                    updateTransition();
                    // Once the transition reports ready, control passes to nextState, but the
                    // frame is still drawn once more.
                    if (transitioning && ready) {
                        transitioning = false;
                        setState(nextState);
                    }
                    drawTransition();
                    break;
                case 27: {
                    System.out.println("aaaaaaaaaaaaaaaaaaaaa " + debugFlag);
                    if (debugFlag) enterMenu(134);
                    else enterMenu(157);
                    needsRedraw = true;
                    stopSound(0);
                    setState(28);
                    // 0xffffffff already has every bit set, so dirtyMask becomes -1, which marks
                    // all 32 bits dirty.
                    dirtyMask = 0xffffffff | 4;
                    break;
                }
                case 28:
                    System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbb");
                    // Errors from the screen update are logged and ignored, so the softkeys are
                    // still painted.
                    try {
                        updateScreen2();
                    } catch (Exception e2) {
                        System.out.println("Error : " + e2.getMessage());
                    }
                    try {
                        paintSoftkeys();
                    } catch (Exception e2) {
                    }
                    break;
                case 33:
                    // The lesson loader: one runLoadStep per frame under the loading bar. When
                    // every step has run, the chosen lesson set opens (loadLevel enters state 34).
                    if (!loadingDone) {
                        runLoadStep();
                        progressValue = loadIndex * progressMax / loadCount;
                        drawDialog2();
                    } else {
                        extraStep = pageIndex;
                        loadLevel();
                    }
                    break;
                case 34: {
                    renderFrame2();
                    int action = GameBase.getAction();
                    setSoftkeys(4, -1);
                    if (markedC[0] || action == 18
                            || GameBase.softkeyPressed) {
                        lastSelection = 34;
                        setState(27);
                        dirtyMask = 0xffffffff | 4;
                    } else if (keyHeld[1] || action == 12
                            || action == 4 || action == 5 || action == 11) {
                        // Keys 12 and 4 move to the next level, clamped at the last one. The extra
                        // flow at the last level runs only for actions 5 and 11 or a pointer tap.
                        if (action != 5 && action != 11 && (!isPointerInVerticalRange() || currentLevel != activeLevels.length - 1)) {
                            if (++currentLevel >= activeLevels.length) currentLevel--;
                            else needsRedraw = true;
                            buildSlots(currentLevel);
                            pageTitle = pageTitleFor(currentLevel);
                            computePageCount();
                        } else if (currentLevel == activeLevels.length - 1) {
                            // extraStep 0 goes to 1 when extraCount is 0 and to 2 otherwise,
                            // loading a level each time. Step 1 goes to 3. Any later step reloads
                            // the saved game through state 8 with animFrame 5.
                            if (extraStep == 0) {
                                if (extraCount == 0) extraStep = 1;
                                else extraStep = 2;
                                loadLevel();
                            } else if (extraStep == 1) {
                                extraStep = 3;
                                loadLevel();
                            } else {
                                lastSelection = -1;
                                endFlagA = false;
                                canceled = false;
                                animFrame = 5;
                                needsRedraw = true;
                                setState(8);
                            }
                        }
                    } else if (keyHeld[0] || action == 10
                            || action == 3 || action == 5 || action == 11) {
                        // The level index is clamped at 0 and redraws only when it actually
                        // changes.
                        if (--currentLevel < 0) currentLevel++;
                        else needsRedraw = true;
                        buildSlots(currentLevel);
                        pageTitle = pageTitleFor(currentLevel);
                        computePageCount();
                    } else if (action == 8 || action == 1) {
                        // pageIndex stays within 0 to pageCount - 1 here.
                        if (pageIndex > 0) {
                            pageIndex--;
                            needsRedraw = true;
                        }
                    } else if (action == 14 || action == 2) {
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            needsRedraw = true;
                        }
                    }
                    break;
                }
                case 42:
                    // Help pages are numbered from 1 to pageCount.
                    pageIndex = 1;
                    pageCount = 55;
                    if (buttonSprites2[6] != null)
                        buttonSprites2[6].paintFrame(graphics, 0, GameBase.screenWidth() >> 1,
                                GameBase.screenHeight() >> 1, 0);
                    setSoftkeys(-1, 5);
                    setState(44);
                    break;
                case 44: {
                    int i = GameBase.getAction();
                    if (keyHeld[1] || i == 4
                            || i == 12) {
                        // Paging wraps at both ends: past pageCount goes back to 1, and below 1
                        // goes to pageCount.
                        if (pageIndex < pageCount) pageIndex++;
                        else if (pageIndex == pageCount) pageIndex = 1;
                        // A key turns the page as a touch does: the new page is drawn.
                        needsRedraw = true;
                    }
                    if (keyHeld[0] || i == 3
                            || i == 10) {
                        if (pageIndex > 1) pageIndex--;
                        else if (pageIndex == 1) pageIndex = pageCount;
                        needsRedraw = true;
                    }
                    if (keyPressed[1] || i == 19) {
                        // When leaving, coming back to state 8 sets animFrame 5 and endFlagA, so
                        // loading ends by restoring the saved game.
                        if (adFlag) applyLoadedState();
                        else {
                            if (lastSelection == 8) {
                                animFrame = 5;
                                endFlagA = true;
                            }
                            setState(lastSelection);
                        }
                        dirtyFlags |= 8;
                    }
                    if (needsRedraw) {
                        GameBase.screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        try {
                            int i2 = 45;
                            drawMessage(GameBase.getString(45));
                        } catch (Exception e2) {
                        }
                        textSprites[3].setPalette(2);
                        // Each page uses two strings: the title at 372 + 2 * page - 1 and the body
                        // at 372 + 2 * page. For example, page 1 uses 373 and 374, and page 55
                        // uses 483 and 484.
                        int i2 = 372 + (pageIndex << 1) - 1;
                        textSprites[3].drawString(GameBase.screenGraphics, GameBase.getString(i2), 200, 60, 33);
                        int i3 = 372 + (pageIndex << 1);
                        selectedText = textSprites[0].wrapText(GameBase.getString(i3), 382);
                        textSprites[0].measure(selectedText);
                        textSprites[0].setPalette(0);
                        textSprites[0].drawString(GameBase.screenGraphics, selectedText, 200, 130, 3);
                        // Arrows are drawn in 0xFFFF00 and switch to 0x00FFFF while their frame
                        // button is pressed. The button rects are registered again on every
                        // redraw.
                        int color1 = 16776960;
                        int color2 = 16776960;
                        if (buttonPressed2[0]) color1 = 65535;
                        if (buttonPressed2[1]) color2 = 65535;
                        buttonFlags[0] = true;
                        setFrameRect((byte) 0, new int[]{170, 220, 40, 37});
                        buttonFlags[1] = true;
                        setFrameRect((byte) 1, new int[]{230, 220, 40, 37});
                        drawArrow(0, 170, 215, 15, color1);
                        textSprites[0].drawString(GameBase.screenGraphics, "" + pageIndex + "/" + pageCount + "",
                                200, 223, 3);
                        drawArrow(1, 230, 215, 15, color2);
                        try {
                            paintSoftkeys();
                        } catch (Exception e2) {
                        }
                        needsRedraw = false;
                    }
                    break;
                }
                case 45:
                    categoryNames = new String[14];
                    // categoryNames holds two strings for each entry of itemNames, so itemNames
                    // may have at most seven entries. The loop leaves languageCode at the last
                    // entry until the switch below sets it.
                    for (int i5 = 0; i5 < itemNames.length; i5++) {
                        languageCode = itemNames[i5];
                        GameBase.loadStrings(languageCode, 2);
                        categoryNames[i5 << 1] = GameBase.getString(273);
                        categoryNames[(i5 << 1) + 1] = GameBase.getString(274);
                    }
                    dirty3 = true;
                    englishSelected = true;
                    openSaveRecords();
                    // A stored language byte of 0 means none has been saved yet and gives -1; byte
                    // n gives index n - 1. For example, byte 3 gives index 2, which is "/DE".
                    languageIndex = saveData[currentSlot][0] - 1;
                    if (languageIndex == -1) {
                        // When the locale cannot be detected, the player picks a language in state
                        // 46 before anything else is loaded.
                        languageIndex = detectLanguage();
                        if (languageIndex == -1) {
                            setSoftkeys(1, -1);
                            setState(46);
                            return;
                        }
                        writeDefaultHeader();
                    }
                    switch (languageIndex) {
                        case 0:
                            englishSelected = true;
                            languageCode = "/EN";
                            break;
                        case 1:
                            englishSelected = false;
                            languageCode = "/FR";
                            break;
                        case 2:
                            englishSelected = false;
                            languageCode = "/DE";
                            break;
                        case 3:
                            englishSelected = false;
                            languageCode = "/ES";
                            break;
                        case 4:
                            englishSelected = false;
                            languageCode = "/IT";
                            break;
                        case 5:
                            englishSelected = false;
                            languageCode = "/PT";
                            break;
                        case 6:
                            englishSelected = false;
                            languageCode = "/PL";
                            break;
                        default:
                            englishSelected = true;
                            languageCode = "/EN";
                            break;
                    }
                    // Failures while reloading resources are ignored, and startup goes on with the
                    // strings loaded below.
                    try {
                        reloadResources();
                    } catch (Exception e2) {
                    }
                    // Table 5 is read first for the loading label, then table 2 is loaded so it
                    // stays the active table.
                    GameBase.loadStrings(languageCode, 5);
                    languageLabel = GameBase.getString(0);
                    GameBase.loadStrings(languageCode, 2);
                    setState(5);
                    introShown = false;
                    break;
                case 46:
                    if (GameBase.softkeyPressed) {
                        GameBase.resetKeys();
                        needsRedraw2 = false;
                        needsRedraw = true;
                        dirty3 = true;
                        englishSelected = false;
                    }
                    if (needsRedraw) dirty3 = true;
                    // Grid cell 0 selects English; any other hit cell clears it. The softkey
                    // always clears it.
                    if (gridHitIndex != -1) {
                        englishSelected = gridHitIndex == 0;
                    }
                    drawLanguageDialog();
                    if (gridHitIndex != -1) dirty3 = true;
                    if (checkListHit()) {
                        needsRedraw = true;
                        // An index outside 0 to 6 leaves languageCode as it was and loads no
                        // string tables here.
                        switch (languageIndex) {
                            case 0:
                                languageCode = "/EN";
                                GameBase.loadStrings("/EN", 0);
                                GameBase.cacheStrings(languageCode, 1);
                                GameBase.cacheStrings(languageCode, 2);
                                GameBase.cacheStrings(languageCode, 3);
                                GameBase.cacheStrings(languageCode, 5);
                                break;
                            case 1:
                                languageCode = "/FR";
                                GameBase.loadStrings("/FR", 0);
                                GameBase.cacheStrings(languageCode, 1);
                                GameBase.cacheStrings(languageCode, 2);
                                GameBase.cacheStrings(languageCode, 3);
                                GameBase.cacheStrings(languageCode, 5);
                                break;
                            case 2:
                                languageCode = "/DE";
                                GameBase.loadStrings("/DE", 0);
                                GameBase.cacheStrings(languageCode, 1);
                                GameBase.cacheStrings(languageCode, 2);
                                GameBase.cacheStrings(languageCode, 3);
                                GameBase.cacheStrings(languageCode, 5);
                                break;
                            case 3:
                                languageCode = "/ES";
                                GameBase.loadStrings("/ES", 0);
                                GameBase.cacheStrings(languageCode, 1);
                                GameBase.cacheStrings(languageCode, 2);
                                GameBase.cacheStrings(languageCode, 3);
                                GameBase.cacheStrings(languageCode, 5);
                                break;
                            case 4:
                                languageCode = "/IT";
                                GameBase.loadStrings("/IT", 0);
                                GameBase.cacheStrings(languageCode, 1);
                                GameBase.cacheStrings(languageCode, 2);
                                GameBase.cacheStrings(languageCode, 3);
                                GameBase.cacheStrings(languageCode, 5);
                                break;
                            case 5:
                                languageCode = "/PT";
                                GameBase.loadStrings("/PT", 0);
                                GameBase.cacheStrings(languageCode, 1);
                                GameBase.cacheStrings(languageCode, 2);
                                GameBase.cacheStrings(languageCode, 3);
                                GameBase.cacheStrings(languageCode, 5);
                                break;
                            case 6:
                                languageCode = "/PL";
                                GameBase.loadStrings("/PL", 0);
                                GameBase.cacheStrings(languageCode, 1);
                                GameBase.cacheStrings(languageCode, 2);
                                GameBase.cacheStrings(languageCode, 3);
                                GameBase.cacheStrings(languageCode, 5);
                                break;
                            default:
                                break;
                        }
                        GameBase.loadStrings(languageCode, 5);
                        languageLabel = GameBase.getString(0);
                        GameBase.loadStrings(languageCode, 2);
                        writeDefaultHeader();
                        try {
                            reloadResources();
                        } catch (Exception e2) {
                        }
                        setState(5);
                    }
                    break;
                default:
                    break;
            }
            // Bit 0 of dirtyMask is cleared after every frame, whatever the state did.
            dirtyMask &= ~1;
            AnimationPlayer.update();
            // A timer that reached 0 this frame becomes -1, so 0 lasts for a single frame only.
            if (fadeTimer == 0) fadeTimer = -1;
        } catch (Throwable t) {
            // Every Throwable is passed to rethrow and its result is thrown, including checked
            // ones from Thread.sleep and resource loading.
            throw rethrow(t);
        }
    }

    private static void setState(int state) {
        if (state == 21) {
            animating = true;
        }

        phase2 = 0;
        // previousState must be captured before currentState is overwritten; the branches below
        // test both.
        previousState = GameBase.currentState;
        GameBase.currentState = state;
        if (state == 8) {
            gridItemIndex = -1;
        }

        if (GameBase.currentState == 12) {
            msgShown = true;
            setSoftkeys(-1, -1);
            return;
        }
        if (GameBase.currentState == 28 && screenId == 88) {
            setSoftkeys(-1, -1);
            return;
        }
        // States 8, 26, 13 and 3 stop sound 0. State 7, or state 9 on screen 0 while sound 0 is
        // off and the previous state was not 7, falls to the block below. All other states return,
        // and 16, 37 and 34 first set needsRedraw.
        if (GameBase.currentState != 8 && GameBase.currentState != 26
                && GameBase.currentState != 13 && GameBase.currentState != 3) {
            if (GameBase.currentState != 7 && (GameBase.currentState != 9 || screenId != 0
                    || isSoundOn(0) || previousState == 7)) {
                if (GameBase.currentState == 16 || GameBase.currentState == 37 || GameBase.currentState == 34) {
                    needsRedraw = true;
                }
                return;
            }
            // Here currentState is never 7, so this stop applies only to state 9 entered from 8
            // once state 21 has set animating; nothing in this method clears animating.
            if (animating && previousState == 8 && GameBase.currentState != 7) {
                stopSound(0);
                exitHandled = true;
                return;
            }
            // The level argument follows musicEnabled: 100 when on, 0 when off.
            playMusic(0, 0, 0, soundEnabled ? 100 : 0, 0);
            return;
        }
        stopSound(0);
    }

    private static void tickCharacters() {
        if (player.getStage() == 2) {
            return;
        }

        // Units in mode 2 are not ticked at all. Inactive units are skipped; animated units run
        // update before advanceAnimation.
        for (int index = 0; index < player.getSeatCount(); ++index) {
            if (player.isActive(index)) {
                BitStream unit;
                if ((unit = player.getItem(index)).hasAnimation()) {
                    unit.update();
                    unit.advanceAnimation();
                } else {
                    unit.update();
                }
            }
        }

    }

    private static void showPhaseHint(boolean force) {
        // Kinds 1 and 2 share hint 22; any other kind draws nothing.
        switch (player.currentAction().getCode()) {
            case 0:
                playMusic(1, 23, 1, sfxEnabled ? 100 : 0, 0);
                return;
            case 1:
                playMusic(1, 22, 1, sfxEnabled ? 100 : 0, 0);
                return;
            case 2:
                playMusic(1, 22, 1, sfxEnabled ? 100 : 0, 0);
                return;
            case 3:
                playMusic(1, 27, 1, sfxEnabled ? 100 : 0, 0);
                return;
            case 4:
                playMusic(1, 28, 1, sfxEnabled ? 100 : 0, 0);
                break;
            case 5:
                playMusic(1, 24, 1, sfxEnabled ? 100 : 0, 0);
                // For kind 5, sound 0 is also stopped when the player is over, sound 0 is on and
                // GameState value 0 is not 11.
                if (player.isOver() && isSoundOn(0) && AnimationPlayer.getCurrent(0) != 11) {
                    stopSound(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void resetBlink() {
        animStep = 0;
        blinkState = false;
    }

    private static boolean tickBlink(int interval) {
        // Resets to 0 instead of subtracting, so the overshoot is dropped. Example: with
        // frameDelta 60 and interval 500 the ninth frame reaches 540 and toggles.
        if ((animStep += GameBase.frameDelta) > interval) {
            animStep = 0;
            blinkState = !blinkState;
        }

        return blinkState;
    }

    protected final void onTick() {
        if (exitRequested) setState(20);
        super.onTick();
    }

    private static void setTiming(int gauge, int arg) {
        gaugeValue = gauge;
        // The action timer always restarts at 60, whatever the arguments.
        actionTimer = 60;
        actionArg = arg;
    }

    private static void drawCardsWithTurn() {
        Sprite icons = buttonSprites[0];
        Sprite font = textSprites[4];
        // Nothing is drawn while back is requested, in auto mode, or in game modes 4, 13, 14, 15
        // and 18 to 22.
        if (!backRequested && !autoMode
                && gameMode != 15 && gameMode != 13
                && gameMode != 4 && gameMode != 14
                && gameMode != 21 && gameMode != 22
                && gameMode != 18 && gameMode != 19
                && gameMode != 20) {
            font.setPalette(0);
            switch (inputMode) {
                case 0:
                    if (msgShown) {
                        byte[] options;
                        // An option value of 6 marks an empty slot, so that slot draws nothing.
                        if ((options = battleData.getOptions())[0] != 6) {
                            GameBase.getText(31);
                            if (difficulty2 == 1) {
                                GameBase.getText(32);
                            }

                            if (flagA && touchX != -1 && touchY != -1) {
                                int x = touchX;
                                int y = touchY;
                                buttonSprites[6].drawFrame(GameBase.screenGraphics, 0, x, y, 0, 0, 0);
                            }
                        }

                        if (options[0] == 0 || options[0] == 1) {
                            GameBase.getText(26 + options[0]);
                            int centerX1 = buttonRects2[2][0] + (buttonRects2[2][2] >> 1);
                            int centerY1 = buttonRects2[2][1] + (buttonRects2[2][3] >> 1);
                            if (cmdFlags[2]) {
                                // A pressed button uses the next frame and sits one pixel further
                                // left.
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 15, buttonRects2[2][0] - 1, buttonRects2[2][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 14, buttonRects2[2][0], buttonRects2[2][1], 0);
                            }

                            font.drawString(GameBase.screenGraphics, "+$", centerX1, centerY1, 3);
                        }

                        if (options[1] != 6) {
                            String label = GameBase.getText(26 + options[1]);
                            boolean wide = false;
                            font.measure(label);
                            // A label whose half width is 36 or more counts as wide and is drawn
                            // at the fixed position 1, 211 instead of centred on its button.
                            if (Sprite.lastWidth() >> 1 >= 36) {
                                wide = true;
                            }

                            int centerX1 = buttonRects2[1][0] + (buttonRects2[1][2] >> 1);
                            int centerY1 = buttonRects2[1][1] + (buttonRects2[1][3] >> 1);
                            if (cmdFlags[1]) {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 7, buttonRects2[1][0] - 1, buttonRects2[1][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 6, buttonRects2[1][0], buttonRects2[1][1], 0);
                            }

                            if (options[1] == 2) {
                                // The amount shown is the points left after the cost, capped at
                                // the card's maximum.
                                int amount = player.getBetLimit() - battleData.used();
                                int max = battleData.remaining();
                                if (amount > max) {
                                    amount = max;
                                }

                                font.measure(formatCount(amount));
                                if (Sprite.lastWidth() >> 1 < 36) {
                                    if (wide) {
                                        font.drawString(GameBase.screenGraphics, label, 1, 211, 36);
                                    } else {
                                        font.drawString(GameBase.screenGraphics, label, centerX1, centerY1, 33);
                                    }

                                    font.drawString(GameBase.screenGraphics, formatCount(amount), centerX1, centerY1 + 3, 17);
                                } else {
                                    if (wide) {
                                        font.drawString(GameBase.screenGraphics, label, 1, 211, 36);
                                    } else {
                                        font.drawString(GameBase.screenGraphics, label, 36, 211, 33);
                                    }

                                    String amountText = formatCount(amount);
                                    // Amounts above 9999 are drawn from the left edge, presumably
                                    // because they are too long to centre at x 36.
                                    if (amount > 9999) {
                                        font.drawString(GameBase.screenGraphics, amountText, 1, 212, 20);
                                    } else {
                                        font.drawString(GameBase.screenGraphics, amountText, 36, 212, 17);
                                    }
                                }
                            } else if (wide) {
                                font.drawString(GameBase.screenGraphics, label, 1, 211, 6);
                            } else {
                                font.drawString(GameBase.screenGraphics, label, centerX1, centerY1, 3);
                            }
                        }

                        if (options[2] != 6) {
                            GameBase.getText(26 + options[2]);
                            if (flagB && touchX != -1 && touchY != -1 && !cmdFlags[9]) {
                                int x = touchX;
                                int y = touchY;
                                Cell[] tokens = battleData.getCells();
                                if (cardLevel > 0) {
                                    for (int slot = 0; slot < battleData.slots.length; ++slot) {
                                        if (difficulty2 != 0 || slot <= 1) {
                                            // Frame is 2 + kind * 4 + (cardLevel - 1); kind 1 at
                                            // level 2 gives frame 7. cardLevel must be at least 1,
                                            // which the check above keeps.
                                            int frame = 2 + (tokens[slot].getKind() << 2) + (cardLevel - 1);
                                            buttonSprites[3].setVariant(tokens[slot].getColor() - 1);
                                            // Slots are laid out 15 pixels apart around the touch
                                            // point: slot 0 at x - 15, slot 1 at x, slot 2 at x +
                                            // 15. With difficulty2 0 only slots 0 and 1 are drawn.
                                            buttonSprites[3].drawFrame(GameBase.screenGraphics, frame, x - (1 - slot) * 15, y + 15, 0, 0, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    if (msgShown) {
                        // limit is the points left after the cost plus the extra points; it picks
                        // between buttons 5 and 7 and gates button 3.
                        int limit = player.getBetLimit() - battleData.used() + player.getExtra();
                        GameBase.getText(32);
                        GameBase.getText(34);
                        GameBase.getText(39);
                        GameBase.getText(37);
                        String countText = formatCount(battleData.getCount() + battleData.extra());
                        if (player.getPot() > player.getPrimary() + player.minRaise() && player.getPot() >= limit
                                || difficulty2 == 1) {
                            int labelX = screenWidth - 58 + (frameSprites[6].getFrameWidth(4) >> 1)
                                    - (formatMessage(41).length() * 6 >> 1);
                            // Only ever set to true here; no path in this method clears it.
                            buttonEnabled[3] = true;
                            if (cmdFlags[3]) {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 5, buttonRects2[3][0] - 1, buttonRects2[3][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 4, buttonRects2[3][0], buttonRects2[3][1], 0);
                            }

                            System.out.println(buttonRects2[3][0]);
                            drawLabel(textSprites[4], 0, formatMessage(41), labelX + 10, 18, 10);
                        }

                        font.measure(countText);
                        if (battleData.getCount() > limit) {
                            int centerX1 = buttonRects2[5][0] + (buttonRects2[5][2] >> 1);
                            int centerY1 = buttonRects2[5][1] + (buttonRects2[5][3] >> 1);
                            if (cmdFlags[5]) {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 15, buttonRects2[5][0] - 1, buttonRects2[5][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 14, buttonRects2[5][0], buttonRects2[5][1], 0);
                            }

                            icons.drawFrame(GameBase.screenGraphics, 8, centerX1 + 5, centerY1, 0);
                        } else {
                            int centerX1 = buttonRects2[7][0] + (buttonRects2[7][2] >> 1);
                            int centerY1 = buttonRects2[7][1] + (buttonRects2[7][3] >> 1);
                            if (cmdFlags[7]) {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 15, buttonRects2[7][0] - 1, buttonRects2[7][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 14, buttonRects2[7][0], buttonRects2[7][1], 0);
                            }

                            frameSprites[3].drawFrame(GameBase.screenGraphics, 0, centerX1 + 8, centerY1, 0);
                        }

                        if (battleData.getCount() != battleData.remaining() && difficulty2 == 0
                                || difficulty2 == 1 && battleData.getCount() < player.maxRaise(battleData)
                                && battleData.getCount() < battleData.remaining()) {
                            int centerX1 = buttonRects2[4][0] + (buttonRects2[4][2] >> 1);
                            int centerY1 = buttonRects2[4][1] + (buttonRects2[4][3] >> 1);
                            if (cmdFlags[4]) {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 15, buttonRects2[4][0] - 1, buttonRects2[4][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.screenGraphics, 14, buttonRects2[4][0], buttonRects2[4][1], 0);
                            }

                            icons.drawFrame(GameBase.screenGraphics, 7, centerX1 - 5, centerY1, 0);
                        }

                        int centerX1 = buttonRects2[6][0] + (buttonRects2[6][2] >> 1);
                        int centerY1 = buttonRects2[6][1] + (buttonRects2[6][3] >> 1);
                        if (cmdFlags[6]) {
                            frameSprites[6].drawFrame(GameBase.screenGraphics, 7, buttonRects2[6][0] - 1, buttonRects2[6][1], 0);
                        } else {
                            frameSprites[6].drawFrame(GameBase.screenGraphics, 6, buttonRects2[6][0], buttonRects2[6][1], 0);
                        }

                        font.drawString(GameBase.screenGraphics, countText, centerX1, centerY1, 3);
                        font.measure(countText);
                        return;
                    }
                    break;
                case 2:
                    // An index of -1 keeps the previous needsRedraw2; otherwise it is true only
                    // when index 0 was hit.
                    if (gridHitIndex != -1) {
                        needsRedraw2 = gridHitIndex == 0;
                    }

                    drawDialog(GameBase.getText(60), GameBase.getText(5), GameBase.getText(6), needsRedraw2);
                    return;
                case 4:
                    if (gridHitIndex != -1) {
                        needsRedraw2 = gridHitIndex == 0;
                    }

                    drawDialog(GameBase.getText(61), GameBase.getText(5), GameBase.getText(6), needsRedraw2);
                    return;
                case 3: {
                    if (gridHitIndex != -1) {
                        needsRedraw2 = gridHitIndex == 0;
                    }

                    String prompt;
                    if (battleData.isComplete()) {
                        prompt = GameBase.getText(59);
                    } else {
                        prompt = GameBase.getText(58);
                    }

                    drawDialog(prompt, GameBase.getText(5), GameBase.getText(6), needsRedraw2);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private boolean selectNextUnit() {
        BitStream[] s = player.seats;

        byte element;
        // Searches from retryCounter and leaves it just past the match, so repeated calls walk the
        // cards in turn. Null cards, type 9 and types 5 to 8 are skipped. When nothing matches it
        // returns false and leaves retryCounter unchanged.
        for (int i = retryCounter; i < s.length; ++i) {
            if (s[i] != null && (element = s[i].kind()) != 9 &&
                    (element < 5 || element > 8)) {
                retryCounter = i + 1;
                // Unless the player is special, the previous entry is cleared only when the type
                // changes; bonusAmount then holds the new type.
                if (!player.barDone && bonusAmount != element) {
                    clearEntry(bonusAmount);
                }

                bonusAmount = element;
                setMode((byte) 5, (String) null);
                return true;
            }
        }

        return false;
    }

    private static void drawMessage(String text, boolean showPrompt) {
        if (showPrompt) {
            // The band colour comes from the palette when the player is special, otherwise from
            // codeTable.
            if (player.barDone) {
                GameBase.screenGraphics.setColor(Palette.colors[colorIndex]);
            } else {
                GameBase.screenGraphics.setColor(codeTable[player.getColorIndex()]);
            }

            GameBase.fillRect(GameBase.screenGraphics, 0, 180, 400, 60);
            // The prompt blinks with a 500 interval; languages without a string fall back to
            // English. Each x offset is tuned to its own string.
            if (tickBlink(500)) {
                textSprites[2].setPalette(0);
                switch (languageIndex) {
                    case 0:
                        textSprites[2].drawString(GameBase.screenGraphics, "TOUCH THE SCREEN TO CONTINUE",
                                (GameBase.screenWidth() >> 1) + 10, 236, 33);
                        break;
                    case 1:
                        textSprites[2].drawString(GameBase.screenGraphics, "TOUCHEZ L'ÉCRAN POUR CONTINUER",
                                (GameBase.screenWidth() >> 1) + 6, 236, 33);
                        break;
                    case 2:
                        textSprites[2].drawString(GameBase.screenGraphics, "TOUCHSCREEN BERÜHREN: WEITER",
                                (GameBase.screenWidth() >> 1) + 10, 236, 33);
                        break;
                    case 3:
                        textSprites[2].drawString(GameBase.screenGraphics, "TOCA LA PANTALLA PARA OMITIR",
                                (GameBase.screenWidth() >> 1) + 10, 236, 33);
                        break;
                    case 4:
                        textSprites[2].drawString(GameBase.screenGraphics, "TOCCA LO SCHERMO PER CONTINUARE",
                                (GameBase.screenWidth() >> 1) + 4, 236, 33);
                        break;
                    case 5:
                        textSprites[2].drawString(GameBase.screenGraphics, "TOCA NO ECRÃ PARA CONTINUAR",
                                (GameBase.screenWidth() >> 1) + 10, 236, 33);
                        break;
                    case 6:
                        textSprites[2].drawString(GameBase.screenGraphics, "DOTKNIJ EKRANU, BY KONTYNUOWAĆ",
                                (GameBase.screenWidth() >> 1) + 3, 236, 33);
                        break;
                    default:
                        textSprites[2].drawString(GameBase.screenGraphics, "TOUCH THE SCREEN TO CONTINUE",
                                (GameBase.screenWidth() >> 1) + 10, 236, 33);
                        break;
                }
            }
        }

        buttonSprites[9].drawFrame(GameBase.screenGraphics, 0, panelX, GameBase.screenHeight(), 0, 0, 20);
        if (text != null) {
            int left = buttonSprites[9].getFrameWidth(0);
            int width = GameBase.screenWidth() - buttonSprites[9].getFrameWidth(0);
            Sprite font;
            // textWidths is kept after wrapping; drawMenuRows reads textWidths[0] to advance its
            // rows.
            textWidths = (font = textSprites[0]).wrapText(text, width, 60);
            drawLabelWrapped(font, 0, text, left + (width >> 1), 210, width, 60, 0, 3, 3);
        }
    }

    private static void setMode(byte mode, String text) {
        switch (mode) {
            case 0:
                message = text;
                panelX = -80;
                dialogShown = false;
                break;
            case 1:
                elapsedTicks = 0;
                message = text;
                panelX = 10;
                break;
            case 3:
                msgShown = true;
                panelX = 10;
                dialogShown = false;
                break;
            case 5:
                elapsedTicks = 0;
                scrollOffset = 0;
                // Example: height 240 gives 240 - 30 - 15 = 195.
                startPos = GameBase.screenHeight() - (GameBase.screenHeight() >> 3) - 15;
                dialogShown = false;
                break;
            default:
                break;
        }
        // Stored for every mode, including those with no case above.
        buttonStateB = mode;
    }

    private static void drawMenuRows(int page) {
        int lineHeight = textSprites[0].getLineHeight();
        int spacing = textSprites[0].getLineSpacing();
        int y = startPos + (lineHeight << 2) - 28;
        int x = centerX - (lineHeight << 1) - 12;

        for (int row = 1; row < 5; ++row) {
            // row 3 is skipped
            if (row == 3) {
                ++row;
            }

            // Row titles are texts 249 to 252; bodies are 253 + page * 5 + row, so page 1 row 4
            // reads text 262.
            drawLabel(textSprites[0], 2, GameBase.getText(row + 248), x, y, 20);
            int textY = y + (lineHeight + spacing);
            drawLabelCentered(textSprites[0], 0, GameBase.getText(253 + page * 5 + row), x, textY,
                    GameBase.screenWidth() - x, (GameBase.screenHeight() << 1) / 3, 0, 20);
            // Each row moves down one title line plus one line per entry in textWidths[0] plus
            // one.
            y = textY + (lineHeight + spacing) * (textWidths[0] + 1);
        }

    }

    private static void clearEntry(int index) {
        allSlots[index + 0] = null;
    }

    private static void countStats() {
        // Exactly one of actionCounts[11..13] is raised with actionCounts[10], so their sum equals
        // actionCounts[10]; computeStatistics relies on this for its three rates.
        if (player.getStage() == 3 && !battleData.hasFolded()) {
            ++actionCounts[10];
            if (player.primaryCount == 0) {
                ++actionCounts[11];
            } else if (player.secondaryCount == 0) {
                ++actionCounts[12];
            } else {
                ++actionCounts[13];
            }
        }
    }

    public static void updateRecordA(int score, int turn, int[] scores, int[] turns) {
        // Uses >=, so an equal score replaces the stored record with the newer one. Only the first
        // five entries are copied, so both arrays need at least five.
        if (score >= bestScoreB) {
            bestScoreB = score;
            bestTurnB = turn;

            for (int i = 0; i < 5; ++i) {
                bestScoresB[i] = scores[i];
                bestTurnsB[i] = turns[i];
            }
        }

    }

    public static void updateRecordB(int score, int turn, int[] scores, int[] turns) {
        // Keeps the lowest score; ties are replaced by the newer record.
        if (score <= bestScoreC) {
            bestScoreC = score;
            bestTurnC = turn;

            for (int i = 0; i < 5; ++i) {
                bestScoresC[i] = scores[i];
                bestTurnsC[i] = turns[i];
            }
        }

    }

    public static void updateRecordC(int score, int[] scores, int[] turns) {
        // On an equal compare result the arrays decide; the record is replaced only when the
        // result is negative. No single turn value is kept for this record.
        if (score >= bestScoreA) {
            int result;
            if ((result = BattleState.compare(bestScoreA, score)) == 0) {
                result = BattleState.compareArrays(bestScoresA, scores, bestScoreA);
            }

            if (result < 0) {
                bestScoreA = score;

                for (int i = 0; i < 5; ++i) {
                    bestScoresA[i] = scores[i];
                    bestTurnsA[i] = turns[i];
                }

            }
        }
    }

    private static void resetStatistics() {
        for (int i = 0; i < actionCounts.length; ++i) {
            actionCounts[i] = 0;
        }

        bestScoreA = 0;

        int i;
        for (i = 0; i < 5; ++i) {
            // -1 marks an unused entry in each record.
            bestScoresA[i] = -1;
            bestTurnsA[i] = -1;
        }

        bestScoreB = 0;
        bestTurnB = 0;

        for (i = 0; i < 5; ++i) {
            bestScoresB[i] = -1;
            bestTurnsB[i] = -1;
        }

        bestScoreC = 0;
        bestTurnC = 0;

        for (i = 0; i < 5; ++i) {
            bestScoresC[i] = -1;
            bestTurnsC[i] = -1;
        }

    }

    private static void computeStatistics() {
        totalCount = actionCounts[0];
        if (actionCounts[8] > 0) {
            // The guard on actionCounts[8] prevents division by zero. Truncating, 2 of 3 gives 66.
            successRate = actionCounts[9] * 100 / actionCounts[8];
        } else {
            successRate = 0;
        }

        if (actionCounts[0] > 0) {
            activeRate = actionCounts[10] * 100 / actionCounts[0];
        } else {
            activeRate = 0;
        }

        if (actionCounts[10] > 0) {
            rateA = actionCounts[11] * 100 / actionCounts[10];
            rateB = actionCounts[12] * 100 / actionCounts[10];
            rateC = actionCounts[13] * 100 / actionCounts[10];
            int sum;
            // hand the rounding remainder to one of the rates so they add up to 100
            if ((sum = rateA + rateB + rateC) < 100) {
                if (rateC > 0) {
                    rateC += 100 - sum;
                } else {
                    rateB += 100 - sum;
                }
            }
        } else {
            rateA = 0;
            rateB = 0;
            rateC = 0;
        }

        displayRate = activeRate;
        if (actionCounts[14] > 0) {
            // Entries in actionCounts[1] are not counted as attempts. Example: [14]=10 and [1]=2
            // give 8 attempts, and 4 hits give efficiency 50. Integer division truncates.
            int attempts = actionCounts[14] - actionCounts[1];
            int hits = actionCounts[4] + actionCounts[5] + actionCounts[6] + actionCounts[7];
            if (attempts > 0) {
                efficiency = hits * 100 / attempts;
            } else {
                efficiency = 0;
            }
        } else {
            efficiency = 0;
        }

    }

    private static void drawTitle2() {
        if (player.barDone) {
            // Text index is 15 + mode - 3, so mode 3 reads text 15; special players get an x of 16
            // instead of 0.
            drawHeading(GameBase.getText(15 + (player.getStage() - 3)), 16, 8,
                    textSprites[4]);
        } else {
            drawHeading(GameBase.getText(15 + (player.getStage() - 3)), 0, 8,
                    textSprites[4]);
        }

        forceFold = true;
    }

    private void playTurn() throws Exception {
        // Activation stops sound 0 and, outside the listed modes, opens the menu once. Modes 13 to
        // 16, 18 to 20 and 1 are exempt, as is mode 8 while inputMode is 2 to 4. backRequested
        // keeps the menu from opening twice.
        if (GameBase.active) {
            stopSound(0);
            if ((gameMode != 13)
                    && (gameMode != 14)
                    && (gameMode != 15)
                    && (gameMode != 16)
                    && (gameMode != 18)
                    && (gameMode != 19)
                    && (gameMode != 20)
                    && (gameMode != 1)
                    && (finished == false)
                    && ((gameMode != 8) || ((inputMode != 2) && (inputMode != 3) && (inputMode != 4)))
                    && (backRequested == false)) {
                turnStarted = true;
                // The cursor is saved so the menu can return to it.
                returnX = cursorX3;
                returnY = actionCode;
                backRequested = true;
                // finished is stashed in wasPaused and cleared while the menu is up.
                wasPaused = finished;
                finished = false;
                if (debugFlag) {
                    enterMenu(47);
                } else {
                    enterMenu(156);
                }
                hitIndex = 0;
            }
            // Screens 24, 2, 28 and 25 keep their selection; every other screen moves it to the
            // next visible entry.
            if (backRequested) {
                if ((screenId != 24)
                        && (screenId != 2)
                        && (screenId != 28)
                        && (screenId != 25)) {
                    selectNextVisible();
                }
            }
            waitTimer = 0;
            needsRedraw2 = false;
            needsRedraw = true;
            needsRedraw = false;
            dirty3 = true;
        }
        // Opening the menu sets backRequested, so this call goes straight to updateScreen2 without
        // running a game step.
        if (!backRequested) {
            if ((introDone) && (isSoundOn(0)) &&
                    (AnimationPlayer.getCurrent(0) == 11)) {
                stopSound(0);
            }
            if (!finished) {
                if ((((gameMode > 1) && (gameMode < 11)) || (gameMode == 12))
                        && (player.getStage() >= 2) && (player.getStage() <= 6) &&
                        ((inputMode == -1) || (inputMode == 0) || (inputMode == 5) || (inputMode == 1))) {
                    if ((cmdFlags[9] == false) &&
                            (GameBase.keyTimers[5] <= 0) &&
                            (GameBase.keyTimers[11] <= 0) && (raising == false)) {
                        // betLevel2 stays within -1..4. While the keys are released it drops by
                        // one per frame, with anything below 0 first pulled back to 0, so it
                        // settles at -1. Example: 3 becomes 2, and 0 becomes -1. A redraw is
                        // requested only while the level is still moving.
                        if (betLevel2 > 0) {
                            needsRedraw = true;
                        }
                        if (betLevel2 < 0) {
                            betLevel2 = 0;
                        }
                        betLevel2 -= 1;
                    } else {
                        if ((raising == false) && (betLevel2 == 0) &&
                                (player.betPlaced == false)) {
                            // The sound plays only when the level starts rising from 0 with no bet
                            // placed and no raise in progress.
                            playEffect(1, 26, 1, sfxEnabled ? 100 : 0, 0);
                        }
                        if (betLevel2 < 4) {
                            needsRedraw = true;
                        }
                        betLevel2 += 1;
                        if (betLevel2 > 4) {
                            betLevel2 = 4;
                        }
                    }
                    // canBuy turns false once the level is fully retracted at -1 with no raise
                    // requested. The sound plays only on the true-to-false change.
                    if ((betLevel2 < 0) && (player.raiseRequested == false)) {
                        if ((canBuy) && (player.betPlaced == false)) {
                            playEffect(1, 26, 1, sfxEnabled ? 100 : 0, 0);
                        }
                        canBuy = false;
                    } else {
                        canBuy = true;
                    }
                    // Overlay handling is skipped in modes 3 and 6. showOverlay is cleared only
                    // while it is set, so a redraw is requested only on an actual change.
                    if (((gameMode != 3) && (gameMode != 6))) {
                        if ((flagB && (touchX != -1) && (touchY != -1) && !cmdFlags[9]
                                || flagA && (touchX != -1) && (touchY != -1) && !cmdFlags[8]
                                || !isTouchInRect(cardIndices)
                                || isTouchInRect(buttonRects2[0])
                                || isTouchInRect(buttonRects2[3]))
                                && (GameBase.isHeld(6) == false)) {
                            if (((!flagB || (touchX == -1) || (touchY == -1) || cmdFlags[9])
                                    && (!flagA || (touchX == -1) || (touchY == -1) || cmdFlags[8])
                                    && isPointerInRect(cardIndices)
                                    || !isPointerInRect(buttonRects2[0]) && !isPointerInRect(buttonRects2[3])
                                    || GameBase.wasReleased(6)) && showOverlay) {
                                showOverlay = false;
                                needsRedraw = true;
                            }
                        } else {
                            showOverlay = true;
                            needsRedraw = true;
                        }
                    }
                }
                // Back in modes 2 to 12 opens the menu, unless a confirmation box is up. The
                // return stops the rest of the step from running this frame.
                if ((gameMode > 1) && (gameMode <= 12) && (((markedC[0] && (hasSecondaryMenu == false)) ||
                        (GameBase.keyTimers[18] < 0)) && (hasSecondaryMenu == false))) {
                    backRequested = true;
                    needsRedraw = true;
                    returnX = cursorX3;
                    returnY = actionCode;
                    if (debugFlag) {
                        enterMenu(47);
                    } else {
                        enterMenu(156);
                    }
                    hitIndex = 0;
                    stopSound(0);
                    dirtyFlags |= 8;
                    return;
                }
                // slotCount gives how many animations run. With a count of 0 this loop requests no
                // redraw.
                if ((inputMode == -1) || (inputMode == 1) || (inputMode == 0)) {
                    for (int i1 = 0; i1 < slotCount; i1++) {
                        animations[i1].update(GameBase.frameDelta);
                        needsRedraw = true;
                        dirty3 = true;
                    }
                }
            } else {
                tickMessage();
            }
            switch (gameMode) {
                case 1:
                    if (autoMode) {
                        GameScreen game = this;
                        inputType = GameBase.getAction();
                        int result;
                        // In result 0 the wait ends; drawTitle2, tryAdvance and step 2 follow, and
                        // autoMode is cleared.
                        if ((keyPressed[1] == true) || (isPointerInVerticalRange())) {
                            setMode((byte) 7, null);
                            setSoftkeys(4, -1);
                            if (!player.barDone) {
                                clearEntry(bonusAmount);
                            }
                            dirtyFlags |= 1;
                            result = 0;
                        } else {
                            // Action 5 or 11 moves elapsedTicks to the threshold. The strict >
                            // check then passes on the next positive frameDelta, so the wait is
                            // skipped.
                            if ((inputType == 5) ||
                                    (inputType == 11)) {
                                if (buttonStateB == 1) {
                                    elapsedTicks = 3000;
                                } else if (buttonStateB == 5) {
                                    elapsedTicks = 20000;
                                }
                            }
                            switch (buttonStateB) {
                                case 0:
                                    if (actionPending) {
                                        setMode((byte) 1, message);
                                    }
                                    GameBase.endFrame();
                                    result = 1;
                                    break;
                                case 1:
                                    elapsedTicks += GameBase.frameDelta;
                                    if (elapsedTicks > 3000) {
                                        GameScreen game2 = game;
                                        // With retryCounter 0, the next unit is chosen and a
                                        // message appears; the text depends on settings[4]. With
                                        // no unit left, mode 3 follows. A non-zero retryCounter is
                                        // cleared and the selection moves without a message.
                                        if (retryCounter == 0) {
                                            if (game2.selectNextUnit()) {
                                                if (settings[4] != 2) {
                                                    setMode((byte) 1, GameBase.getString(9));
                                                    GameBase.endFrame();
                                                    result = 1;
                                                    break;
                                                }
                                                setMode((byte) 1, GameBase.getString(8));
                                                GameBase.endFrame();
                                                result = 1;
                                                break;
                                            }
                                            setMode((byte) 3, null);
                                            GameBase.endFrame();
                                            result = 1;
                                            break;
                                        }
                                        retryCounter = 0;
                                        game2.selectNextUnit();
                                        dirtyFlags |= 8;
                                    }
                                    GameBase.endFrame();
                                    result = 1;
                                    break;
                                case 3:
                                    if (actionPending) {
                                        if (player.barDone == false) {
                                            clearEntry(bonusAmount);
                                        }
                                        setSoftkeys(4, -1);
                                        result = 0;
                                        break;
                                    }
                                    GameBase.endFrame();
                                    result = 1;
                                    break;
                                case 5:
                                    // The 20 s timer runs only in phaseStep 1 and 4, and each
                                    // expiry moves phaseStep on by one.
                                    if ((phaseStep == 1) || (phaseStep == 4)) {
                                        elapsedTicks += GameBase.frameDelta;
                                        if (elapsedTicks > 20000) {
                                            phaseStep += 1;
                                            elapsedTicks = 0;
                                        }
                                    }
                                    if ((actionPending) && (!game.selectNextUnit())) {
                                        dirtyFlags |= 1;
                                        setMode((byte) 7, null);
                                    }
                                    GameBase.endFrame();
                                    result = 1;
                                    break;
                                case 7:
                                    setMode((byte) 3, null);
                                    GameBase.endFrame();
                                    result = 1;
                                    break;
                                case 2:
                                case 4:
                                case 6:
                                default:
                                    GameBase.endFrame();
                                    result = 1;
                            }
                        }
                        if (result == 0) {
                            drawTitle2();
                            player.tryAdvance();
                            enterPhase((byte) 2);
                            autoMode = false;
                        } else if ((actionPending == false) &&
                                (buttonStateB != 5)) {
                            needsRedraw = true;
                        }
                        repeatCount = 0;
                        hasHint = false;
                        break;
                    }
                    // A save is written on every fifth frame while phaseCode is 1: repeatCount
                    // cycles 0 to 4. hasHint is true only on the frame of the save.
                    if (player.mode == 1) {
                        if (repeatCount == 4) {
                            writeGameState(true);
                            repeatCount = 0;
                            hasHint = true;
                        } else {
                            repeatCount += 1;
                            hasHint = false;
                        }
                    }
                    // buttonStateA is a one-shot queued mode. It is applied once and reset to -1.
                    if (buttonStateA != -1) {
                        gameMode = buttonStateA;
                        buttonStateA = -1;
                    }
                    if (player.tryAdvance()) {
                        enterPhase((byte) 2);
                    }
                    break;
                // A 4/12 press at the start turns on fast-forward for the step.
                case 2:
                    if ((GameBase.keyTimers[4] < 0) ||
                            (GameBase.keyTimers[12] < 0)) {
                        introDone = true;
                    }
                    enterPhase((byte) 3);
                    elapsedTicks = 0;
                    break;
                case 3:
                    player.raiseRequested = false;
                    // Stages 3 to 5 set actionPending unless confirmed. Stages other than 2 then
                    // wait here until it is set. The return skips the music block at the end.
                    if ((player.getStage() > 2)
                            && (player.getStage() < 6)) {
                        if (!forceFold) {
                            drawTitle2();
                        }
                        if (!confirmed) {
                            forceFold = false;
                            needsRedraw = true;
                            actionPending = true;
                        } else {
                            needsRedraw = true;
                            actionPending = false;
                        }
                    }
                    if ((player.getStage() != 2) && (!actionPending)) {
                        return;
                    }
                    // After tryAdvance, an unfinished bar runs in step 5; otherwise the cards
                    // shuffle and step 6 follows.
                    if (player.tryAdvance()) {
                        if (!player.barDone) {
                            enterPhase((byte) 5);
                            break;
                        }
                        player.shuffle();
                        enterPhase((byte) 6);
                    }
                    break;
                case 4:
                    // With queuedStep at -1 the player ticks freely; otherwise it is held in
                    // place. Animation or a 4/12 press ends the wait. With nothing queued,
                    // startRound runs, and hasMoreGamesUrl turns its second argument false once.
                    if (this.queuedStep == -1) {
                        player.tick(GameBase.frameDelta);
                    } else {
                        player.holdAll();
                    }
                    if ((player.isAnimating()) ||
                            (GameBase.keyTimers[4] < 0) || (GameBase.keyTimers[12] < 0)) {
                        if (this.queuedStep != -1) {
                            enterPhase(this.queuedStep);
                            break;
                        }
                        if (hasMoreGamesUrl) {
                            startRound(true, false);
                            hasMoreGamesUrl = false;
                            break;
                        }
                        startRound(true, true);
                        break;
                    }
                    needsRedraw = true;
                    break;
                case 5:
                    // Key 1 or 2 skips the bar, clears fast-forward and music, and goes straight
                    // to step 6.
                    if ((keyPressed[1] == true) || (keyPressed[2] == true)) {
                        introDone = false;
                        musicOn = false;
                        player.shuffle();
                        enterPhase((byte) 6);
                        return;
                    }
                    player.moveBar(GameBase.frameDelta);
                    if (player.getStage() == 1) {
                        needsRedraw = true;
                        break;
                    }
                    enterPhase((byte) 6);
                    break;
                case 6:
                    // Outside stage 2 the step waits until itemCount ms pass and actionPending is
                    // set. A negative key 4 or 12 timer skips that wait.
                    if (player.getStage() != 2) {
                        elapsedTicks += GameBase.frameDelta;
                        if ((GameBase.keyTimers[4] >= 0) &&
                                (GameBase.keyTimers[12] >= 0)) {
                            if (elapsedTicks < itemCount) {
                                return;
                            }
                            if (!actionPending) {
                                return;
                            }
                        }
                    }
                    tickCharacters();
                    // lastRound, or no active players, sends play to the deal in step 10.
                    if ((!lastRound) &&
                            (player.getActiveCount() >= 1)) {
                        player.nextAction();
                        enterPhase((byte) 7);
                        break;
                    }
                    enterPhase((byte) 10);
                    break;
                case 7:
                    // A finished action sets actionPending. An active one advances itself, and a
                    // finished one resets inputMode to 0 for the player's input. Either way step 8
                    // follows.
                    if (player.currentAction().isDone()) {
                        actionPending = true;
                    }
                    if (!actionPending) {
                        break;
                    }
                    if (player.currentAction().isActive()) {
                        player.currentAction().advance();
                    } else if (player.currentAction().isDone()) {
                        inputMode = 0;
                        battleData.mode = 6;
                        playEffect(1, 12, 1, sfxEnabled ? 100 : 0, 0);
                    }
                    enterPhase((byte) 8);
                    break;
                case 8:
                    if (player.currentAction().isActive()) {
                        elapsedTicks += GameBase.frameDelta;
                        // The active action waits scrollOffset ms, unless fast-forward is on.
                        if ((elapsedTicks <= scrollOffset) && (!introDone)) {
                            break;
                        }
                        player.resetCards();
                        if (!introDone) {
                            showPhaseHint(false);
                        }
                        elapsedTicks = 0;
                        // Codes 0, 1 and 2 become 3, code 3 becomes 2, and codes 4 and 5 stay as
                        // they are. Progress is updated only when barDone.
                        switch (player.currentAction().getCode()) {
                            case 0:
                            case 1:
                            case 2:
                                player.currentAction().setCode(3);
                                player.placeCard(GameBase.slotBase, 2, player.currentSlot());

                                // The card value modulo 9 is OR-ed into the slot mask, which gives
                                // 0 to 8 for a non-negative value.
                                BattleState.slotMasks[player.currentSlot()] |=
                                        player.seats[player.currentSlot()].card
                                                .value() % 9;
                                if (player.barDone) {
                                    setProgress(3);
                                }
                                break;
                            case 3:
                                player.currentAction().setCode(2);
                                player.placeCard(GameBase.slotBase, 2, player.currentSlot());

                                BattleState.slotMasks[player.currentSlot()] |=
                                        player.seats[player.currentSlot()].card
                                                .value() % 9;
                                if (player.barDone) {
                                    setProgress(2);
                                }
                                break;
                            case 4:
                                player.currentAction().setCode(4);
                                player.placeCard(GameBase.slotBase, 4, player.currentSlot());

                                // 262144 is 1 << 18, so code 4 sets bit 18 and leaves the card
                                // value out of the mask.
                                BattleState.slotMasks[player.currentSlot()] |=
                                        262144;
                                if (player.barDone) {
                                    setProgress(4);
                                }
                                break;
                            case 5:
                                player.currentAction().setCode(5);
                                player.placeCard(GameBase.slotBase, 2, player.currentSlot());

                                BattleState.slotMasks[player.currentSlot()] |=
                                        player.seats[player.currentSlot()].card
                                                .value() % 9;
                                if (player.barDone) {
                                    setProgress(5);
                                }
                                break;
                            default:
                                break;
                        }
                        enterPhase((byte) 9);
                        break;
                    }
                    if (player.currentAction().isDone()) {
                        // Until dirty is set, a finished action first detours through step 18.
                        // That step sets dirty and comes back here.
                        needsRedraw = true;
                        if (!dirty) {
                            enterPhase((byte) 18);
                            return;
                        }
                        // result 0: the player's action for this turn is complete
                        int result;
                        decide:
                        {
                            // A queued choice (gaugeValue other than -1) fires once actionTimer
                            // drops below zero. inputMode takes the queued value, and gaugeValue
                            // returns to -1 so it fires only once. Until then the frame just
                            // redraws and result stays 1.
                            if (gaugeValue != -1) {
                                actionTimer -= GameBase.frameDelta;
                                int advance = 1;
                                if (actionTimer < 0) {
                                    switch (inputMode = (byte) gaugeValue) {
                                        case 0:
                                            if (actionArg != 1) {
                                                byte code;
                                                if ((code = battleData.readCode(1)) != 5) {
                                                    battleData.writeCode(code);
                                                    // The amount owed is capped at what remains.
                                                    // Example: betLimit 200 and used 50 give need 150;
                                                    // with remaining 100 the count becomes 100.
                                                    if (code == 2) {
                                                        int need = player.getBetLimit() - battleData.used();
                                                        int limit = battleData.remaining();
                                                        int share = need > limit ? limit : need;
                                                        battleData.setCount(share);
                                                    }
                                                    advance = 0;
                                                }
                                                needsRedraw = true;
                                                break;
                                            }
                                            advance = 0;
                                            break;
                                        case 1:
                                            // actionArg 4 completes at once. actionArg 1 sets the
                                            // count to betLimit - used + extra, or to all that
                                            // remains when remaining is not above that.
                                            if (actionArg == 4) {
                                                advance = 0;
                                            } else if (actionArg == 1) {
                                                int need = player.getBetLimit() - battleData.used() + player.getExtra();
                                                if (battleData.remaining() <= need) {
                                                    battleData.setCount(battleData.remaining());
                                                } else {
                                                    battleData.setCount(need);
                                                }
                                                cursorX3 = 4;
                                            } else {
                                                // need is the larger of the pot and betLimit - used
                                                // + extra. All that remains is bet when it is less
                                                // than the pot or than the raised need.
                                                int need = player.getPot();
                                                int limit = battleData.remaining() - need;
                                                if (need < player.getBetLimit() - battleData.used() + player.getExtra()) {
                                                    need = player.getBetLimit() - battleData.used() + player.getExtra();
                                                }
                                                if (limit >= 0 && battleData.remaining() >= need) {
                                                    battleData.setCount(need);
                                                } else {
                                                    battleData.setCount(battleData.remaining());
                                                }
                                            }
                                            needsRedraw = true;
                                            break;
                                        // Modes 2 to 4 open the confirmation box with the lower
                                        // option selected (needsRedraw2 false). The answer is
                                        // handled by the matching inputMode case further down.
                                        case 2:
                                            needsRedraw2 = false;
                                            needsRedraw = true;
                                            dirty3 = true;
                                            hasSecondaryMenu = true;
                                            break;
                                        case 3:
                                            needsRedraw2 = false;
                                            needsRedraw = true;
                                            dirty3 = true;
                                            hasSecondaryMenu = true;
                                            break;
                                        case 4:
                                            needsRedraw2 = false;
                                            needsRedraw = true;
                                            dirty3 = true;
                                            hasSecondaryMenu = true;
                                            break;
                                        case 6: {
                                            byte code;
                                            if ((code = battleData.readCode(1)) != 5) {
                                                battleData.writeCode(code);
                                                if (code == 2) {
                                                    int need = player.getBetLimit() - battleData.used();
                                                    int limit = battleData.remaining();
                                                    int share = need > limit ? limit : need;
                                                    battleData.setCount(share);
                                                }
                                                advance = 0;
                                            }
                                            needsRedraw = true;
                                            inputMode = 0;
                                            break;
                                        }
                                        // Unlike case 6, the code read here is written back even
                                        // when it is 5.
                                        case 8: {
                                            byte code = battleData.readCode(1);
                                            battleData.writeCode(code);
                                            if (code == 2) {
                                                int need = player.getBetLimit() - battleData.used();
                                                int limit = battleData.remaining();
                                                int share = need > limit ? limit : need;
                                                battleData.setCount(share);
                                            }
                                            advance = 0;
                                            needsRedraw = true;
                                            inputMode = 0;
                                            break;
                                        }
                                        case 9:
                                            inputMode = 0;
                                            advance = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    gaugeValue = -1;
                                } else {
                                    needsRedraw = true;
                                }
                                if (advance == 0) {
                                    musicOn = true;
                                    result = 0;
                                } else {
                                    result = 1;
                                }
                            } else if (battleData.remaining() <= 0) {
                                battleData.writeCode((byte) 5);
                                result = 0;
                            } else {
                                byte act1 = battleData.readCode(0);
                                byte act2 = battleData.readCode(1);
                                byte act3 = battleData.readCode(2);
                                // When all three read codes are 6, the action completes without
                                // any input.
                                if ((act1 == 6) && (act2 == 6) && (act3 == 6)) {
                                    result = 0;
                                } else {
                                    switch (inputMode) {
                                        // Main action choice. The key checks run in priority
                                        // order. First comes a press of 1/8 or flagC. Then come
                                        // the 3/10 keys, markedC[1] or a bluff. Then comes
                                        // markedC[2] or the 4/12 keys. The last branch is
                                        // checkOnly or the 2/14 keys.
                                        case 0: {
                                            if (!raising) {
                                                musicOn = false;
                                                needsRedraw = true;
                                                raising = true;
                                            }
                                            int advance = 0;
                                            if ((flagC == false) && (GameBase.keyTimers[1] >= 0) && (GameBase.keyTimers[8] >= 0)) {
                                                if ((markedC[1] == false) && (((GameBase.keyTimers[3] >= 0) &&
                                                        (GameBase.keyTimers[10] >= 0)) || (comboCount != 0)) && (player.bluffed == false)) {
                                                    if ((!markedC[2]) &&
                                                            (GameBase.keyTimers[4] >= 0) && (GameBase.keyTimers[12] >= 0)) {
                                                        if (checkOnly || (GameBase.keyTimers[2] < 0) ||
                                                                (GameBase.keyTimers[14] < 0)) {
                                                            checkOnly = false;
                                                            // Code 4 is written first. If nothing more is owed,
                                                            // or the data is empty, the timing goes to 3;
                                                            // otherwise it goes to 0.
                                                            battleData.writeCode((byte) 4);

                                                            if ((player.getBetLimit() - battleData.used() == 0) || (battleData.isComplete())) {
                                                                needsRedraw2 = false;
                                                                setTiming(3, 1);
                                                            } else {
                                                                if (raising) {
                                                                    raising = false;
                                                                }
                                                                setTiming(0, 1);
                                                            }
                                                            GameBase.flushInput();
                                                        }
                                                    } else {
                                                        buttonEnabled[7] = true;
                                                        buttonEnabled[4] = true;
                                                        buttonEnabled[6] = true;
                                                        advance = 1;
                                                        // Codes 0 and 1 open raise entry (inputMode 1)
                                                        // starting from the amount owed plus extra. If that
                                                        // would take everything, code 5 is written with the
                                                        // whole remaining count.
                                                        if ((act1 == 0) || (act1 == 1)) {
                                                            int need = player.getBetLimit() - battleData.used() + player.getExtra();
                                                            if (battleData.remaining() <= need) {
                                                                battleData.writeCode((byte) 5);
                                                                battleData.setCount(battleData.remaining());
                                                            } else {
                                                                battleData.writeCode(act1);
                                                                battleData.setCount(need);
                                                            }
                                                            inputMode = 1;
                                                            // comboTimer is need plus battleData.extra(), capped
                                                            // at remaining. Hitting the cap also writes code 5.
                                                            comboTimer = need + battleData.extra();
                                                            if (comboTimer > battleData.remaining()) {
                                                                comboTimer = battleData.remaining();
                                                                battleData.writeCode((byte) 5);
                                                            }
                                                            // -1 marks a freshly opened raise entry. The raise
                                                            // step then uses minRaise(), and the first pointer
                                                            // contact on screen resets it to 0.
                                                            comboCount = -1;
                                                            cursorX3 = 4;
                                                        }
                                                        needsRedraw = true;
                                                    }
                                                } else {
                                                    if (act2 == 3) {
                                                        playEffect(1, 27, 1, sfxEnabled ? 100 : 0, 0);
                                                    } else if (act2 == 2) {
                                                        playEffect(1, 22, 1, sfxEnabled ? 100 : 0, 0);
                                                    } else {
                                                        advance = 1;
                                                    }
                                                    // Any act2 other than 6 ends raising, clears bluffed
                                                    // and passes the current inputMode to setTiming.
                                                    if (act2 != 6) {
                                                        System.out.println("ACTION CALL OR CHECK = " + act2);
                                                        if (raising) {
                                                            raising = false;
                                                        }
                                                        player.bluffed = false;
                                                        setTiming(inputMode, 2);
                                                    }
                                                }
                                            } else {
                                                // On difficulty2 1 the amount is committed straight
                                                // away, capped at remaining as code 5. Otherwise the
                                                // current inputMode is saved in animPhase and
                                                // confirmation opens. Cancelling there restores
                                                // inputMode from animPhase.
                                                flagC = false;
                                                if (act1 != 6) {
                                                    if (difficulty2 == 1) {
                                                        setTiming(1, 0);

                                                        comboTimer = player.getBetLimit() - battleData.used() + player.getExtra() + battleData.extra();
                                                        if (comboTimer > battleData.remaining()) {
                                                            comboTimer = battleData.remaining();
                                                            battleData.writeCode((byte) 5);
                                                        } else {
                                                            battleData.writeCode(act1);
                                                        }
                                                    } else {
                                                        animPhase = inputMode;
                                                        setTiming(2, 0);
                                                    }
                                                }
                                            }
                                            if (advance != 0) {
                                                playEffect(1, 21, 1, sfxEnabled ? 100 : 0, 0);
                                            }
                                            break;
                                        }
                                        // Raise adjustment. The markedC[7] or markedC[5] branch
                                        // lowers the count, and markedC[4] raises it; a negative
                                        // comboCount bypasses both. With neither, markedC[6]
                                        // confirms via setTiming(1, 4), or a 1/8 press or
                                        // markedC[3] commits through setTiming(1, 0) when the pot
                                        // allows it.
                                        case 1: {
                                            int bet;
                                            if (!raising) {
                                                raising = true;
                                            }
                                            int advance;

                                            // Step size grows with comboCount. At -1 through 1 it
                                            // is minRaise(). From 2 to 9 it is 0. From 10 to 19 it
                                            // is getPrimary(), from 20 to 39 twice that, and from
                                            // 40 to 79 four times that. From 80 on it is
                                            // getPrimary() * (comboCount - 40). Example: with a
                                            // primary of 10 the steps are 10, 20 and 40, and at
                                            // comboCount 100 the step is 600.
                                            if (comboCount < 10) {
                                                if (comboCount <= 1) {
                                                    bet = player.minRaise();
                                                } else {
                                                    bet = 0;
                                                }
                                            } else {
                                                if (comboCount < 20) {
                                                    bet = player.getPrimary();
                                                } else {
                                                    if (comboCount < 40) {
                                                        bet = player.getPrimary() << 1;
                                                    } else if (comboCount < 80) {
                                                        bet = player.getPrimary() << 2;
                                                    } else {
                                                        bet = player.getPrimary() * (comboCount - 40);
                                                    }
                                                }
                                            }
                                            advance = 0;
                                            if ((isPointerInScreen()) && (comboCount == -1)) {
                                                comboCount = 0;
                                            }
                                            // Lowering by one step is only allowed while the
                                            // result stays above need. At or below need the entry
                                            // closes. The code reverts to readCode(1), the count
                                            // returns to betLimit - used, and inputMode returns to
                                            // 0.
                                            if (((markedC[7] == false) && (markedC[5] == false)) || (comboCount < 0)) {
                                                if ((markedC[4] == false) || (comboCount < 0)) {
                                                    if ((markedC[3] == false) && ((GameBase.keyTimers[1] >= 0) &&
                                                            (GameBase.keyTimers[8] >= 0))) {
                                                        // The select key confirms the amount as the confirm button (6) does.
                                                        if (GameBase.keyTimers[5] < 0 || GameBase.keyTimers[11] < 0) markedC[6] = true;
                                                        if (markedC[6]) {
                                                            setSoftkeys(4, -1);
                                                            System.out.println("ACTION RAISE OR BET = " + act1);
                                                            if (raising) {
                                                                raising = false;
                                                            }
                                                            setTiming(1, 4);
                                                        }
                                                    } else {
                                                        int need = player.getBetLimit() - battleData.used() + player.getExtra();
                                                        if ((player.getPot() > player.getPrimary() + player.minRaise()) && (player.getPot() >= need)) {
                                                            setTiming(1, 0);
                                                        }
                                                    }
                                                } else {
                                                    buttonEnabled[5] = true;
                                                    advance = 1;
                                                    comboCount = 0;
                                                    GameBase.flushInput();
                                                    int maxRaise = player.maxRaise(battleData);
                                                    int need = player.getBetLimit() - battleData.used() + player.getAllowance();
                                                    // Below need, the count grows by one step. A step
                                                    // that would reach remaining sets the count to all
                                                    // remaining instead, with advance 0 so no click
                                                    // plays. At or above need, the count jumps to need
                                                    // or, failing that, to remaining.
                                                    if (battleData.getCount() + bet < need) {
                                                        if (battleData.getCount() + bet < battleData.remaining()) {
                                                            int share = bet;
                                                            // On difficulty2 1 the step is cut so the count does
                                                            // not pass maxRaise. The step is never negative.
                                                            if (difficulty2 == 1) {
                                                                if (battleData.getCount() + bet > maxRaise) {
                                                                    share = maxRaise - battleData.getCount();
                                                                    if (share < 0) {
                                                                        share = 0;
                                                                    }
                                                                }
                                                            }
                                                            battleData.addCount(share);
                                                            // With act2 at 2, the count is lifted to at least
                                                            // betLimit - used + extra, but no higher than
                                                            // remaining.
                                                            if (act2 == 2) {
                                                                int minCount = player.getBetLimit() - battleData.used() + player.getExtra();
                                                                if (battleData.getCount() < minCount) {
                                                                    if (battleData.remaining() < minCount) {
                                                                        minCount = battleData.remaining();
                                                                    }
                                                                    battleData.setCount(minCount);
                                                                }
                                                            }
                                                        } else {
                                                            battleData.setCount(battleData.remaining());
                                                            advance = 0;
                                                        }
                                                    } else {
                                                        if (battleData.getCount() + bet < battleData.remaining()) {
                                                            battleData.setCount(need);
                                                        } else {
                                                            battleData.setCount(battleData.remaining());
                                                            advance = 0;
                                                        }
                                                    }
                                                    needsRedraw = true;
                                                }
                                            } else {
                                                advance = 1;
                                                comboCount = 0;
                                                GameBase.flushInput();
                                                int need = player.getBetLimit() - battleData.used() + player.getExtra();
                                                if (battleData.getCount() - bet > need) {
                                                    battleData.addCount(-bet);
                                                    buttonEnabled[7] = false;
                                                    buttonEnabled[5] = true;
                                                } else {
                                                    if (battleData.getCount() <= need) {
                                                        battleData.writeCode(battleData.readCode(1));
                                                        battleData.setCount(player.getBetLimit() - battleData.used());
                                                        inputMode = 0;
                                                        needsRedraw = true;
                                                        setSoftkeys(4, -1);
                                                        buttonEnabled[7] = false;
                                                        buttonEnabled[5] = false;
                                                        buttonEnabled[4] = false;
                                                        buttonEnabled[6] = false;
                                                    } else {
                                                        battleData.setCount(need);
                                                        buttonEnabled[7] = true;
                                                        buttonEnabled[5] = false;
                                                    }
                                                }
                                                needsRedraw = true;
                                            }
                                            // The same overlay test as in the per-frame check,
                                            // except that it reads isHeld/wasReleased for key 6 in
                                            // place of isPressed/wasTapped.
                                            if ((flagB && (touchX != -1) && (touchY != -1) && !cmdFlags[9]
                                                    || flagA && (touchX != -1) && (touchY != -1) && !cmdFlags[8]
                                                    || !isTouchInRect(cardIndices)
                                                    || isTouchInRect(buttonRects2[0])
                                                    || isTouchInRect(buttonRects2[3]))
                                                    && !GameBase.isHeld(6)) {
                                                if (((!flagB || (touchX == -1) || (touchY == -1) || cmdFlags[9])
                                                        && (!flagA || (touchX == -1) || (touchY == -1) || cmdFlags[8])
                                                        && isPointerInRect(cardIndices)
                                                        || !isPointerInRect(buttonRects2[0]) && !isPointerInRect(buttonRects2[3])
                                                        || GameBase.wasReleased(6)) && showOverlay) {
                                                    showOverlay = false;
                                                    needsRedraw = true;
                                                }
                                            } else {
                                                showOverlay = true;
                                                needsRedraw = true;
                                            }
                                            if (advance != 0) {
                                                playEffect(1, 21, 1, sfxEnabled ? 100 : 0, 0);
                                            }

                                            break;
                                        }
                                        // Confirmation for inputMode 2. gridHitIndex 0 selects the
                                        // top option. With no key, no grid hit and neither 18, 5
                                        // nor 11, key 19 cancels and restores inputMode from
                                        // animPhase. Keys 1, 8, 2 or 14 toggle the selection.
                                        case 2:
                                            if ((GameBase.keyTimers[1] >= 0) && (GameBase.keyTimers[8] >= 0) &&
                                                    (GameBase.keyTimers[2] >= 0) && (GameBase.keyTimers[14] >= 0)) {
                                                if ((!checkGridHit()) &&
                                                        ((GameBase.keyTimers[18] >= 0) && (GameBase.keyTimers[5] >= 0) && (GameBase.keyTimers[11] >= 0))) {
                                                    if (GameBase.keyTimers[19] < 0) {
                                                        playEffect(1, 15, 1, sfxEnabled ? 100 : 0, 0);
                                                        gaugeValue = -1;
                                                        inputMode = animPhase;
                                                        needsRedraw = true;
                                                        hasSecondaryMenu = false;
                                                    }
                                                    break;
                                                }
                                                hasSecondaryMenu = false;
                                                if (gridHitIndex != -1) {
                                                    needsRedraw2 = gridHitIndex == 0;
                                                }
                                                // Top option: the whole remaining count is recorded
                                                // as code 5, foldCount goes up, and the action
                                                // completes. break decide skips the comboCount reset
                                                // and result = 1 below.
                                                if (needsRedraw2) {
                                                    if (raising) {
                                                        raising = false;
                                                    }
                                                    musicOn = true;
                                                    inputMode = 0;
                                                    battleData.setCount(battleData.remaining());
                                                    battleData.writeCode((byte) 5);
                                                    BattleState.foldCount++;
                                                    result = 0;
                                                    break decide;
                                                }
                                                playEffect(1, 15, 1, sfxEnabled ? 100 : 0, 0);
                                                gaugeValue = -1;
                                                inputMode = animPhase;
                                                needsRedraw = true;
                                                break;
                                            }
                                            needsRedraw2 = !needsRedraw2;
                                            dirty3 = true;
                                            playEffect(1, 13, 1, sfxEnabled ? 100 : 0, 0);
                                            break;
                                        case 3:
                                            if ((GameBase.keyTimers[1] >= 0) && (GameBase.keyTimers[8] >= 0) &&
                                                    (GameBase.keyTimers[2] >= 0) && (GameBase.keyTimers[14] >= 0)) {
                                                if ((!checkGridHit()) &&
                                                        ((GameBase.keyTimers[18] >= 0) && (GameBase.keyTimers[5] >= 0) && (GameBase.keyTimers[11] >= 0))) {
                                                    if (GameBase.keyTimers[19] < 0) {
                                                        playEffect(1, 15, 1, sfxEnabled ? 100 : 0, 0);
                                                        gaugeValue = -1;
                                                        inputMode = 0;
                                                        needsRedraw = true;
                                                        hasSecondaryMenu = false;
                                                    }
                                                    break;
                                                }
                                                hasSecondaryMenu = false;
                                                if (gridHitIndex != -1) {
                                                    needsRedraw2 = gridHitIndex == 0;
                                                }
                                                // Top option completes with whatever code is already
                                                // set. The lower option cancels back to inputMode 0.
                                                if (needsRedraw2) {
                                                    if (raising) {
                                                        raising = false;
                                                    }
                                                    musicOn = true;
                                                    result = 0;
                                                    break decide;
                                                }
                                                playEffect(1, 15, 1, sfxEnabled ? 100 : 0, 0);
                                                gaugeValue = -1;
                                                inputMode = 0;
                                                needsRedraw = true;
                                                break;
                                            }
                                            needsRedraw2 = !needsRedraw2;
                                            dirty3 = true;
                                            playEffect(1, 13, 1, sfxEnabled ? 100 : 0, 0);
                                            break;
                                        case 4:
                                            if ((GameBase.keyTimers[1] >= 0) && (GameBase.keyTimers[8] >= 0) &&
                                                    (GameBase.keyTimers[2] >= 0) && (GameBase.keyTimers[14] >= 0)) {
                                                if ((!checkGridHit()) &&
                                                        ((GameBase.keyTimers[18] >= 0) && (GameBase.keyTimers[5] >= 0) && (GameBase.keyTimers[11] >= 0))) {
                                                    if (GameBase.keyTimers[19] < 0) {
                                                        playEffect(1, 15, 1, sfxEnabled ? 100 : 0, 0);
                                                        gaugeValue = -1;
                                                        inputMode = 0;
                                                        needsRedraw = true;
                                                        hasSecondaryMenu = false;
                                                    }
                                                    break;
                                                }
                                                hasSecondaryMenu = false;
                                                if (gridHitIndex != -1) {
                                                    needsRedraw2 = gridHitIndex == 0;
                                                }
                                                // Top option marks the player as bluffed and records
                                                // code 2.
                                                if (needsRedraw2) {
                                                    if (raising) {
                                                        raising = false;
                                                    }
                                                    player.bluffed = true;
                                                    musicOn = true;
                                                    battleData.writeCode((byte) 2);
                                                    result = 0;
                                                    break decide;
                                                }
                                                playEffect(1, 15, 1, sfxEnabled ? 100 : 0, 0);
                                                gaugeValue = -1;
                                                inputMode = 0;
                                                needsRedraw = true;
                                                break;
                                            }
                                            needsRedraw2 = !needsRedraw2;
                                            dirty3 = true;
                                            playEffect(1, 13, 1, sfxEnabled ? 100 : 0, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Releasing any of these keys ends a hold, so the raise step
                                    // shrinks back to its smallest size.
                                    if ((GameBase.wasReleased(3)) || (GameBase.wasReleased(10)) || (GameBase.wasReleased(4)) || (GameBase.wasReleased(12))) {
                                        comboCount = 0;
                                    }
                                    result = 1;
                                }
                            }
                        }
                        if (result == 0) {
                            // A count that takes everything remaining is recorded as code 5. Code
                            // 4 is kept as it is. Example: remaining 300, count 300 and code 1
                            // becomes code 5. With remaining at 0 nothing is rewritten.
                            if ((battleData.remaining() > 0) && (battleData.getCount() == battleData.remaining()) &&
                                    (battleData.getCode() != 4)) {
                                battleData.writeCode((byte) 5);
                            }
                            player.resetCards();
                            // Statistics tally. Code 4 goes to slot 1, 3 to 2, 2 to 3, 1 to 4 and
                            // 5 to 7. Code 0 goes to slot 5 when the previous action was not 0,
                            // and to slot 6 otherwise. Slot 14 totals every counted action. Code 6
                            // is not counted at all, and any other code only reaches the total.
                            switch (battleData.getCode()) {
                                case 0:
                                    if (prevAction != 0) {
                                        actionCounts[5] += 1;
                                        actionCounts[14] += 1;
                                        break;
                                    }
                                    actionCounts[6] += 1;
                                    actionCounts[14] += 1;
                                    break;
                                case 1:
                                    actionCounts[4] += 1;
                                    actionCounts[14] += 1;
                                    break;
                                case 2:
                                    actionCounts[3] += 1;
                                    actionCounts[14] += 1;
                                    break;
                                case 3:
                                    actionCounts[2] += 1;
                                    actionCounts[14] += 1;
                                    break;
                                case 4:
                                    actionCounts[1] += 1;
                                    actionCounts[14] += 1;
                                    break;
                                case 5:
                                    actionCounts[7] += 1;
                                    actionCounts[14] += 1;
                                    break;
                                case 6:
                                    break;
                                default:
                                    actionCounts[14] += 1;
                            }
                            showPhaseHint(true);
                            if (battleData.getCode() == 4) {
                                playEffect(1, 28, 1, sfxEnabled ? 100 : 0, 0);
                            }
                            introDone = false;
                            inputMode = -1;
                            enterPhase((byte) 9);
                        }
                    }
                    break;
                case 9:
                    // Normal pace: actionPending is cleared on every frame of the 800 ms pause.
                    // After the pause, the step moves on only when actionPending is set again and
                    // there is no card or its value is a multiple of 9.
                    if (introDone == false) {
                        elapsedTicks += GameBase.frameDelta;
                        if (elapsedTicks < 800) {
                            actionPending = false;
                            break;
                        }
                        int result = 1;
                        if (player.currentAction().card != null) {
                            result = player.currentAction().card.value() % 9 == 0 ? 1 : 0;
                        }
                        if ((actionPending) && (result != 0)) {
                            // With one player or fewer alive, the hand ends.
                            if (player.countAlive() <= 1) {
                                enterPhase((byte) 11);
                                break;
                            }
                            if (player.canContinue()) {
                                if (player.currentAction().isDone()) {
                                    prevAction = battleData.getCode();
                                }
                                player.nextAction();
                                enterPhase((byte) 7);
                                break;
                            }
                            // When no more actions can follow, lastRound is set if one player or
                            // fewer is still active, and dealing restarts in step 10.
                            if (player.getActiveCount() <= 1) {
                                lastRound = true;
                            }
                            enterPhase((byte) 10);
                        }
                        break;
                    }
                    // Fast-forward: the loop runs active actions back to back with no frames in
                    // between. It stops at the first action that is not active, at a stage-6 deal,
                    // or when one player or fewer is alive.
                    if (player.currentAction().isActive() && player.barDone) {
                        modeSwitched = false;
                    }
                    while (player.countAlive() > 1) {
                        if ((!lastRound) && (player.canContinue())) {
                            player.nextAction();
                            if (player.currentAction().isActive()) {
                                player.currentAction().advance();
                                player.resetCards();
                                continue;
                            }
                            prevAction = battleData.getCode();
                            introDone = false;
                            enterPhase((byte) 7);
                            return;
                        }
                        // With one player or fewer active, play stops if battleData has no more;
                        // otherwise this becomes the last round.
                        if (player.getActiveCount() <= 1) {
                            if (!battleData.hasFolded()) {
                                introDone = false;
                                lastRound = false;
                                enterPhase((byte) 10);
                                return;
                            }
                            lastRound = true;
                        }
                        player.deal();
                        moveCursor();
                        if (player.getStage() != 6) {
                            player.tryAdvance();
                            tickCharacters();
                            if (!player.isDealt()) {
                                lastRound = true;
                                continue;
                            }
                            player.nextAction();
                            if (player.currentAction().isActive()) {
                                player.currentAction().advance();
                                player.resetCards();
                                continue;
                            }
                            prevAction = battleData.getCode();
                            introDone = false;
                            lastRound = false;
                            enterPhase((byte) 7);
                            return;
                        }
                        enterPhase((byte) 11);
                        return;
                    }
                    enterPhase((byte) 11);
                    return;
                // A new deal. Stage 6 queues step 11, and any other stage queues step 3 and
                // records endingTurn.
                case 10:
                    player.reset();
                    player.prepare();
                    player.deal();
                    moveCursor();

                    if (player.getStage() != 6) {
                        if (!player.isDealt()) {
                            lastRound = true;
                        }
                        endingTurn = (lastRound || introDone);
                        this.queuedStep = 3;
                    } else {
                        player.tryAdvance();
                        this.queuedStep = 11;
                    }
                    // When the bar is not done, step 4 plays out first and then enters queuedStep.
                    if (player.barDone == false) {
                        enterPhase((byte) 4);
                        break;
                    }
                    enterPhase(this.queuedStep);

                    break;
                // barDone resets the current action code and progress to 0 before the result step.
                // A save is written only when phaseCode is 1.
                case 11:
                    if (player.barDone) {
                        player.currentAction().setCode(0);
                        setProgress(0);
                    }
                    enterPhase((byte) 12);
                    startRound(false, true);
                    if (player.mode == 1) {
                        writeGameState(true);
                    }
                    break;
                case 12:
                    // The timer stops while a raise is requested.
                    if (player.raiseRequested == false) {
                        elapsedTicks += GameBase.frameDelta;
                    }
                    if ((battleData.hasFolded()) && (player.getStage() < 5)) {
                        if (((GameBase.keyTimers[2] < 0) ||
                                (GameBase.keyTimers[14] < 0) ||
                                (GameBase.isHeld(14))) && (player.raiseRequested == false)) {
                            needsRedraw = true;
                            player.raiseRequested = true;
                            byte s1;
                            // A press at stage 2, 3 or 4 sets the stage pair to (0, 5), (3, 2) or
                            // (4, 1). Other stages are left unchanged.
                            if ((s1 = player.getStage()) == 2) {
                                player.setStage(0, 5);
                            } else if (s1 == 3) {
                                player.setStage(3, 2);
                            } else if (s1 == 4) {
                                player.setStage(4, 1);
                            }
                        }
                        if (!player.raiseRequested) {
                            GameBase.getString(35);
                            setSoftkeys(4, 11);
                            inputMode = 5;
                        }
                    }
                    if (player.raiseRequested) {
                        setSoftkeys(4, 11);
                        inputMode = 5;
                    }
                    // Stays on this card until 10 s pass or a 4/12 press arrives, or a 5/11 press
                    // when no raise is requested, or a touch in flagTableAlt[2].
                    if ((GameBase.keyTimers[4] >= 0) && (GameBase.keyTimers[12] >= 0)
                            && (((GameBase.keyTimers[5] >= 0) && (GameBase.keyTimers[11] >= 0)) || (player.raiseRequested))
                            && (elapsedTicks < 10000)
                            && (!isTouchInRect(flagTableAlt[2]))) {
                        break;
                    }
                    player.raiseRequested = false;
                    player.advanceRound();
                    // No next card: the round finishes with nothing queued. barDone starts the
                    // round directly; otherwise step 4 runs first and hasMoreGamesUrl makes it
                    // call startRound(true, false).
                    if (player.currentCard() == null) {
                        player.reset();
                        player.finish();
                        this.queuedStep = -1;
                        dirtyFlags |= 1;
                        if (player.barDone) {
                            startRound(true, false);
                            break;
                        }
                        enterPhase((byte) 4);
                        hasMoreGamesUrl = true;
                        break;
                    }
                    elapsedTicks = 0;
                    needsRedraw = true;
                    break;
                // Result screens. Any listed key flushes input and acts according to animTick;
                // animTick 3 and other values do nothing.
                case 13:
                case 14:
                    endTimer += GameBase.frameDelta;
                    if ((keyPressed[0] == true) || (GameBase.keyTimers[5] > 0) ||
                            (GameBase.keyTimers[11] > 0) || (GameBase.keyTimers[18] < 0)) {
                        GameBase.flushInput();
                        needsRedraw = true;
                        endTimer = 0;
                        switch (animTick) {
                            case 0:
                                // settings[4] 1 opens menu 4. settings[4] 2 writes the slot header
                                // before restarting.
                                if (settings[4] == 1) {
                                    setMenu(4);
                                    break;
                                } else if (settings[4] == 2) {
                                    writeSlotHeader(false);
                                }
                                restartGame();
                                break;
                            case 1:
                                // Since & binds tighter than ^, this is flagBits ^ (bits &
                                // flagBits), which equals flagBits & ~bits: the bits set in
                                // flagBits but not in bits. Example: flagBits 0b0110 and bits
                                // 0b0100 give 0b0010, which is nonzero, so menu 2 opens when
                                // settings[4] is neither 0 nor 2.
                                int bpp = ((settings[4] != 0) && (settings[4] != 2)) && ((flagBits ^ bits & flagBits) != 0) ? 1 : 0;
                                if (bpp != 0) {
                                    setMenu(2);
                                } else if (settings[4] == 1) {
                                    setMenu(4);
                                } else {
                                    restartGame();
                                }
                                break;
                            case 2:
                                setMenu(4);
                                break;
                            case 4:
                                restartGame();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Confirmation for this step, laid out as in inputMode 2. activeAction 18, 5 or 11
                // also counts as a confirm.
                case 15:
                    inputType = GameBase.getAction();
                    if (gridHitIndex != -1) {
                        needsRedraw2 = gridHitIndex == 0;
                    }
                    if ((GameBase.keyTimers[1] >= 0) && (GameBase.keyTimers[8] >= 0) &&
                            (GameBase.keyTimers[2] >= 0) && (GameBase.keyTimers[14] >= 0)) {
                        if ((!checkGridHit()) && (inputType != 18) &&
                                (inputType != 5) &&
                                (inputType != 11)) {
                            if (GameBase.keyTimers[19] < 0) {
                                computeStatistics();
                                animFrame = 2;
                                needsRedraw = true;
                                setSoftkeys(-1, -1);
                                setState(8);
                            }
                            break;
                        }
                        if (needsRedraw2) {
                            System.out.println("********m_bComfirmTopSelected =" + needsRedraw2);
                            dirtyFlags |= 1;
                            // With settings[4] 1, menu 86 opens only when the slot's balance
                            // reaches column 4 of the bidTable row picked by settings[6];
                            // otherwise the statistics state follows. Other settings start a new
                            // hand with a bet of 100 × getPrimary().
                            int bid = bidTable[settings[6]][4];
                            if (settings[4] == 1) {
                                if (betTable[currentSlot][1] >= bid) {
                                    backRequested = true;
                                    needsRedraw = true;
                                    returnX = cursorX3;
                                    returnY = actionCode;
                                    bonusBase = bidTable[settings[6]][4];
                                    GameBase.loadText(languageCode, 2);
                                    enterMenu(86);
                                } else {
                                    animFrame = 2;
                                    setState(8);
                                }
                            } else {
                                needsRedraw = true;
                                battleData.setAmount(100 * player.getPrimary());
                                battleData.reset();
                                battleData.setState((byte) 1);
                                player.applyTo(battleData, 0);
                                player.commit();
                                enterPhase((byte) 1);
                            }
                            break;
                        }
                        System.out.println("********m_bComfirmTopSelected =" + needsRedraw2);
                        animFrame = 2;
                        setSoftkeys(-1, -1);
                        needsRedraw = true;
                        computeStatistics();
                        setState(8);
                        break;
                    }
                    needsRedraw2 = !needsRedraw2;
                    dirty3 = true;
                    break;
                // Runs only while finished is false. It returns to step 1 and switches to state
                // 12.
                case 16:
                    if (finished == false) {
                        enterPhase((byte) 1);
                        confirmPending2 = true;
                        needsRedraw = true;
                        renderFrame();
                        setState(12);
                    }
                    break;
                // Waits for keyPressed[0] or key 5, 11 or 18. After 300 ms the softkey appears.
                // Setting dirty keeps step 8 from sending play back here again.
                case 18:
                    if ((keyPressed[0] == false) && (GameBase.keyTimers[5] >= 0) &&
                            (GameBase.keyTimers[11] >= 0) && (GameBase.keyTimers[18] >= 0)) {
                        waitTimer += GameBase.frameDelta;
                        if (waitTimer >= 300) {
                            setSoftkeys(1, -1);
                        }
                        break;
                    }
                    setSoftkeys(-1, -1);
                    dirty3 = true;
                    waitTimer = 0;
                    needsRedraw = true;
                    dirty = true;
                    writeSlotHeader(false);
                    enterPhase((byte) 8);
                    break;
                default:
                    break;
            }
            // Any return inside the switch skips this block for that frame, so the skip countdown
            // only advances on frames whose step ends with break.
            if (finished == false) {
                // The second range limits this to gameMode 7 through 9. Music plays only while the
                // current action is active, in mode 8 or 9, with no skip countdown running.
                if ((((gameMode > 1) && (gameMode < 11)) || (gameMode == 12)) && (player.getStage() >= 2) &&
                        (player.getStage() <= 6) && ((gameMode >= 7) && (gameMode <= 9))) {
                    if ((keyPressed[2] == false) && ((GameBase.keyTimers[4] >= 0) &&
                            (GameBase.keyTimers[12] >= 0))) {
                        if ((player.currentAction().isActive()) && (gameMode > 7) && (skipCountdown <= 0)) {
                            musicOn = true;
                        } else {
                            musicOn = false;
                        }
                    } else if (player.currentAction().isActive()) {
                        // A skip press during an active action arms a two-frame countdown. It also
                        // zeroes scrollOffset so step 8 stops waiting, and sets actionPending so
                        // step 9 can move on.
                        skipCountdown = 2;
                        scrollOffset = 0;
                        actionPending = true;
                    }
                }
                // Counting down mutes music. The press frame takes skipCountdown from 2 to 1, and
                // the next frame takes it to 0 and sets introDone. Fast-forward therefore starts
                // one frame after the press.
                if (skipCountdown > 0) {
                    musicOn = false;
                    skipCountdown -= 1;
                    if (skipCountdown == 0) {
                        introDone = true;
                    }
                }
                if (introDone) {
                    musicOn = false;
                }
            }
            // The game-step path always returns here, so updateScreen2 runs only while
            // backRequested is set.
            return;
        }
        updateScreen2();
        // turnStarted is set when activation opens the menu, and it is consumed in the same call.
        if (turnStarted) {
            needsRedraw = true;
            turnStarted = false;
        }
    }

    /**
     * True only while step 4 runs with nothing queued, which is the state after the last card of
     * step 12.
     */
    public final boolean isIdle() {
        if ((gameMode == 4) &&
                (this.queuedStep == -1)) {
            return true;
        }
        return false;
    }

    private static void drawSelectionMarkers(Graphics g, boolean filled) {
        int group = 0;
        int wideWidth = overlaySprites[22].getFrameWidth(5);
        int markerWidth = overlaySprites[22].getFrameWidth(0);
        for (int slot = 0; slot < 9; slot++) {
            // Only slots 0, 2 and 7 ever hold cells, so group runs 1, 2, 3 over them.
            if (slot == 0 || slot == 2 || slot == 7) {
                ++group;
                int prevState = -1;
                Cell prevCell = null;
                int cellCount = 2;
                if (hardMode) {
                    cellCount = 4;
                }
                for (int index = 0; index < cellCount; index++) {
                    int baseX = markerRects[slot << 1];
                    int baseY = markerRects[(slot << 1) + 1];
                    Cell cell = slotGrid[slot][index];
                    if (hardMode) {
                        // In hard mode the caller's flag is replaced per group by the last of that
                        // slot's four bytes in cellsB. Group 1 reads index 3, group 2 index 7 and
                        // group 3 index 11.
                        filled = (cellsB[currentLevel][(group << 2) - 1] & 0xFF) != 0;
                    }
                    int state = -1;
                    // Filled cells draw at the alternate position with state 1 when flag 2 is set,
                    // otherwise 0. Empty cells draw only when drawing unfilled. Any other
                    // combination leaves state -1 and is skipped.
                    if (filled && cell != null && cell.isFilled()) {
                        baseX = hitRectsAlt[slot << 1];
                        baseY = hitRectsAlt[(slot << 1) + 1];
                        state = cell.hasFlag(2) ? 1 : 0;
                    } else if (!filled && cell != null && !cell.isFilled()) {
                        state = 2;
                    }
                    if (state != -1) {
                        if (index != 0) {
                            if (hardMode) {
                                // The hard-mode offset steps by the wide frame after an empty
                                // marker and by the marker width otherwise. Index 1 gets no step.
                                baseX += prevState == 2 ? (index - 1) * wideWidth : (index - 1) * markerWidth;
                            } else {
                                baseX += markerWidth;
                            }
                            // A non-null cell is guaranteed here because state is only set for
                            // non-null cells. Each highlighted neighbour pushes the marker 1px to
                            // make room for the outline drawn below.
                            if (cell.isHighlighted()) {
                                ++baseX;
                            }
                            if (prevCell != null && prevCell.isHighlighted()) {
                                ++baseX;
                            }
                        } else {
                            if (cell.isHighlighted()) {
                                --baseX;
                            }
                            if (hardMode) {
                                // The first hard-mode cell moves left one marker width unless it
                                // is empty.
                                baseX -= state == 2 ? 0 : markerWidth;
                            }
                        }
                        if (cell.isHighlighted()) {
                            GameBase.setColor(16776960);
                            GameBase.drawRect(g, baseX - (overlaySprites[22].getFrameWidth(0) >> 1) - 1, baseY - (overlaySprites[22].getFrameHeight(0) >> 1) - 1, overlaySprites[22].getFrameWidth(0) + 2, overlaySprites[22].getFrameHeight(0) + 2);
                        }
                        // An empty second marker is recentred by half the wide frame.
                        if (index == 1 && state == 2) {
                            baseX -= overlaySprites[22].getFrameWidth(5) / 2;
                        }
                        int x = baseX + scrollOffset2;
                        int y = baseY;
                        int drawX = x;
                        int mode = state;
                        Cell target = cell;
                        Graphics gfx = g;
                        if (target != null && target.isVisible()) {
                            Sprite markerSprite = overlaySprites[22];
                            Sprite kindSprite = overlaySprites[23];
                            Sprite levelSprite = overlaySprites[24];
                            if (mode == 0 || mode == 1) {
                                markerSprite.paint(gfx, mode + 0, drawX, y, 0, 0, 0);
                                // Levels 1 and 2 draw their kind with palette 1.
                                if (target.getLevel() == 2 || target.getLevel() == 1) {
                                    kindSprite.setSecondary(1);
                                } else {
                                    kindSprite.setSecondary(0);
                                }
                                // The kind is drawn 6px above the marker centre and the level 6px
                                // below it.
                                kindSprite.paint(gfx, target.getKind(), drawX, y - 6, 0, 0, 0);
                                levelSprite.paint(gfx, target.getLevel(), drawX, y + 6, 0, 0, 0);
                            } else if (mode == 2) {
                                // Hard mode doubles the empty marker, with the copy 8px toward the
                                // horizontal centre.
                                if (hardMode && drawX > GameBase.screenWidth() / 2) {
                                    markerSprite.paint(gfx, 5, drawX - 8, y, 0, 0, 0);
                                }
                                markerSprite.paint(gfx, 5, drawX, y, 0, 0, 0);
                                if (hardMode && drawX <= GameBase.screenWidth() / 2) {
                                    markerSprite.paint(gfx, 5, drawX + 8, y, 0, 0, 0);
                                }
                            }
                        }
                        // An empty marker ends this slot. prevState and prevCell are not updated
                        // for it.
                        if (state == 2) {
                            break;
                        }
                    }
                    // This runs for skipped cells too, so offsets always follow the immediately
                    // previous index.
                    prevState = state;
                    prevCell = cell;
                }
            }
        }
    }

    private static void drawSlot(Graphics g, int slot, boolean active) {
        // Only slots whose bit is set in drawnMask are drawn. renderFrame2 sets bits 0, 2 and 7
        // before calling.
        if ((drawnMask & 1 << slot) == 0) {
            return;
        }
        int x = hitRects[slot << 1] + scrollOffset2;
        int y = hitRects[(slot << 1) + 1];
        if ((0 & 1 << slot) != 0) {
            actors[slot].animation.getSprite().setSecondary(actors[slot].animation.getSprite().paletteCount - 1);
        } else {
            actors[slot].animation.getSprite().setSecondary(actorStates[slot]);
        }
        actors[slot].animation.getSprite().setVariant(actorFrames[slot]);
        actors[slot].setPosition(x, y);
        Actor actor = actors[slot];
        int[] clip;
        (clip = new int[4])[0] = GameBase.getClipX();
        clip[1] = GameBase.getClipY();
        clip[2] = GameBase.getClipWidth();
        clip[3] = GameBase.getClipHeight();
        Graphics screen = GameBase.screenGraphics;
        actor.animation.paint();
        Actor target = actors[slot];
        int frameIndex = target.animation.getFrame();
        int sequence;
        // Bounds are turned from corner pairs into width and height only when both sequence and
        // frame are valid.
        if ((sequence = target.animation.getAnimation()) >= 0 && frameIndex >= 0) {
            target.animation.getSprite().computeBounds(target.bounds, frameIndex, sequence, target.x, target.y, 0);
            target.bounds[2] -= target.bounds[0];
            target.bounds[3] -= target.bounds[1];
        }
        target.animation.tick();
        // A finished animation restarts from the frame stored in actorOffsets.
        if (actors[slot].animation.isDone()) {
            int frame = actorOffsets[slot << 1];
            actors[slot].setAnimation(frame, -1);
        }
        int labelX = hitRects[slot << 1] + markerOffsets[slot << 1] + scrollOffset2;
        int labelY = hitRects[(slot << 1) + 1] + markerOffsets[(slot << 1) + 1];
        // Label text ids run from 155 for slot 0.
        String label = GameBase.getString(slot + 155);
        textSprites[0].setText(label);
        int width = Sprite.lastWidth() + 2;
        int height = Sprite.lastHeight() + 4;
        if ((0 & 1 << slot) != 0) {
            panelColor = 0xafffff00 & 0xffffff;
        } else if ((0 & 1 << slot) != 0) {
            panelColor = 0xafbbbbbb & 0xffffff;
        } else {
            // The mask drops the 0xaf top byte, leaving the RGB value 0x2964a1.
            panelColor = 0xaf2964a1 & 0xffffff;
        }
        if (slot == 3) {
            labelX += 4;
        }
        if (slot == 7) {
            labelX -= 4;
        }
        int boxHeight = height;
        int boxWidth = width;
        // Anchor 33 is HCENTER|BOTTOM, so the text sits on labelY. The box extends 3px below it
        // and is centred horizontally.
        int boxY = labelY - height + 3;
        int boxX = labelX - (width >> 1);
        // The current clip is saved here and restored after the box, so the label text and later
        // drawing are not confined.
        int clipX = GameBase.getClipX();
        int clipY = GameBase.getClipY();
        int clipWidth = GameBase.getClipWidth();
        int clipHeight = GameBase.getClipHeight();
        // Clip the label background to the intersection with the current clip
        GameBase.setClip(GameBase.screenGraphics, boxX > clipX ? boxX : clipX, boxY > clipY ? boxY : clipY,
                (boxX + boxWidth < clipX + clipWidth ? boxX + boxWidth : clipX + clipWidth) - (boxX > clipX ? boxX : clipX),
                (boxY + boxHeight < clipY + clipHeight ? boxY + boxHeight : clipY + clipHeight) - (boxY > clipY ? boxY : clipY));
        // The panel colour is set directly on the screen, so the previous colour is restored
        // afterwards.
        int color = GameBase.getColor();
        GameBase.screenGraphics.setColor(panelColor);
        GameBase.drawRect(GameBase.screenGraphics, boxX, boxY, boxWidth, boxHeight);
        GameBase.screenGraphics.setColor(color);
        GameBase.setClip(GameBase.screenGraphics, clipX, clipY, clipWidth, clipHeight);
        textSprites[0].drawString(g, label, labelX, labelY, 33);
    }

    private static void drawDialog2() {
    	if (scrollReady){
    		// This resets the clip to the whole 400x240 screen.
    		GameBase.setClip(GameBase.screenGraphics, 0, 0, 400, 240);
            if (resultReady){
                buttonSprites2[6].paint(GameBase.screenGraphics, 0, GameBase.screenWidth()/2, GameBase.screenHeight()/2, 0);
            }
            if (scrollReady){
                int progress = progressValue;
                // The bar never receives more than progressMax before the +2.
                if (progress > progressMax){
                    progress = progressMax;
                }
                	drawProgressBar(progress+2, progressMax);
                    
                if (languageLabel != null){
                	// The "..." caption shows only while progress is below 200.
                	if (progress < 200){
                		textSprites[0].drawString(GameBase.screenGraphics, new StringBuffer().append(languageLabel).append("...").toString(), GameBase.screenWidth()>>1, 196, Graphics.HCENTER|Graphics.VCENTER);
                	}
                }
            }
    	}
    }

    // High nibble of a packed cell; 7 means no type
    private static byte extractTypeCode(final byte b) {
        // The mask after the shift is needed because a byte is sign-extended. (byte)0xA3 >> 4 is
        // -6, but masking gives 10.
        return (byte)(((b >> 4 & 0xF) == 0x7) ? -1 : (b >> 4 & 0xF));
    }

    // Low nibble of a packed cell minus two; -1 wraps to 12 and -2 becomes -1
    private static byte decodeCount(final byte b) {
        // Nibble 0 maps to -1, nibble 1 to 12, and nibbles 2..15 to 0..13. For example, 0x35 gives
        // a count of 3.
        final byte n = (byte) ((b & 0xF) - 2);
        byte count = n == -1 ? 12 : n;
        if (count == -2) {
            count = -1;
        }
        return count;
    }

    private static boolean isValidCell(final byte b) {
        // A cell byte of 0x7F marks an absent cell. buildSlots uses this result for both
        // visibility and filled state.
        return b != 127;
    }

    private static void loadLevel() {
        hardMode = false;
        // The selector is consumed. Afterwards extraStep holds the levelData row and extraCount
        // the column. Step 3, for example, leaves extraStep at 2. A value outside 0..3 keeps the
        // previous activeLevels with hardMode false.
        if (extraStep == 0) {
            extraCount = 0;
            extraStep = 0;
            activeLevels = levelsA;
        } else if (extraStep == 1) {
            extraCount = 1;
            extraStep = 0;
            activeLevels = levelsB;
        } else if (extraStep == 2) {
            extraCount = 0;
            extraStep = 1;
            activeLevels = levelsC;
        } else if (extraStep == 3) {
            extraCount = 0;
            extraStep = 2;
            activeLevels = levelsD;
            hardMode = true;
        }
        try {
            // A failed record write is ignored and the level still loads.
            GameBase.loadStrings(languageCode, levelData[extraStep][extraCount]);
        } catch (Exception e) {}
        pageStars = new int[9];
        pageCounts = new int[9];
        if (hardMode) {
            levelCount = 0;
            // Hard mode keeps four cells per slot and normal mode keeps two. buildSlots and
            // drawSelectionMarkers loop over the same counts.
            slotGrid = new Cell[9][4];
        } else {
            levelCount = 0;
            slotGrid = new Cell[9][2];
        }
        slotRow = new Cell[5];
        currentLevel = 0;
        if (extraCount == 0 && !hardMode) {
            // These preset counts give slot 0 star frame 4 and slot 2 star frame 1 below.
            pageCounts[0] = 10;
            pageCounts[2] = 20;
        }
        for (int i = 0; i < 9; ++i) {
            if (extraCount == 0) {
                final int count = pageCounts[i];
                // Counts of 80 or more give 3, 40..79 give 2, and 20..39 give 1. Counts of 1..19
                // give 4, and zero or less gives 0. When extraCount is not 0 the stars stay all
                // zero.
                final int stars = (count >= 80) ? 3 : ((count >= 40) ? 2 : ((count >= 20) ? 1 : ((count > 0) ? 4 : 0)));
                pageStars[i] = stars;
            }
        }
        // This needs slotRow, slotGrid and currentLevel set up above.
        buildSlots(currentLevel);
        setState(34);
        pageTitle = pageTitleFor(0);
        setSoftkeys(4, -1);
        // This must follow the pageTitle assignment, because the page count is measured from that
        // text.
        computePageCount();
        needsRedraw = true;
    }

    private static void renderFrame2() {
        // This returns early when nothing is marked dirty. Both flags are cleared at the end.
        if (!needsRedraw && dirtyMask == 0) {
            return;
        }
        // Repaint the offscreen background with the slot labels
        if ((dirtyMask & 0x10) != 0x0) {
            // GameBase.screen is pointed at the offscreen graphics so paintBackground and drawSlot
            // draw into the cached image. It must be restored before drawing to the display.
            final Graphics savedScreen = GameBase.screenGraphics;
            drawBackground(GameBase.screenGraphics = graphics);
            for (int slot = 0; slot < 9; ++slot) {
                if (slot == 0 || slot == 2 || slot == 7) {
                    drawnMask |= 1 << slot;
                    drawSlot(GameBase.screenGraphics, slot, false);
                }
            }
            GameBase.screenGraphics = savedScreen;
        }
        GameBase.screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        buttonSprites[8].paint(GameBase.screenGraphics, 0, 198, 20, 0, 0, 0);
        final Graphics rowScreen = GameBase.screenGraphics;
        // The row is centred on x=200 with 22px steps. Five cells start at 200 - 2*22 = 156.
        // Hidden cells do not advance, so the remaining ones close up.
        for (int rowX = 200 - (slotRow.length >> 1) * 22, i = 0; i < slotRow.length; ++i) {
            Cell cell;
            if ((cell = slotRow[i]) != null && cell.isVisible()) {
                // A filled cell's frame is kind*4 + level, so kind 2 at level 1 gives 9. Empty
                // cells use frame 3, and locked cells sit 5px higher.
                final int frame = cell.isFilled() ? ((cell.getKind() << 2) + cell.getLevel()) : 3;
                final int offsetY = cell.isLocked() ? -5 : 0;
                final int spriteIndex = cell.isFilled() ? 21 : 22;
                overlaySprites[spriteIndex].paint(rowScreen, frame, rowX, offsetY + 67, 0, 0, 0);
                rowX += 22;
            }
        }
        if (hardMode) {
            drawSelectionMarkers(GameBase.screenGraphics, true);
        } else if (extraCount == 0) {
            if (extraStep == 0 && currentLevel < 6) {
                drawSelectionMarkers(GameBase.screenGraphics, false);
            } else {
                drawSelectionMarkers(GameBase.screenGraphics, true);
                final Graphics starScreen = GameBase.screenGraphics;
                for (int i = 0; i < 9; ++i) {
                    final int starX = labelRects[i << 1] + scrollOffset2;
                    final int starY = labelRects[(i << 1) + 1];
                    textSprites[0].setSecondary(0);
                    buttonSprites[0].paint(starScreen, pageStars[i], starX, starY, 0);
                }
                buttonSprites[0].paint(starScreen, 0, 200, 60, 0);
            }
        }
        for (int slot = 0; slot < 9; ++slot) {
            if (slot == 0 || slot == 2 || slot == 7) {
                drawnMask |= 1 << slot;
                final Graphics countScreen = GameBase.screenGraphics;
                if (pageCounts[slot] > 0) {
                    final int countX = hitRects[slot << 1] + labelOffsets[slot << 1] + scrollOffset2;
                    final int countY = hitRects[(slot << 1) + 1] + labelOffsets[(slot << 1) + 1];
                    textSprites[0].setSecondary(0);
                    textSprites[0].drawString(countScreen, formatMoney(pageCounts[slot]), countX - 25, countY, 33);
                }
            }
        }
        if (extraCount == 0 && extraStep == 0) {
            bonusPool[3].paint(GameBase.screenGraphics, 5, 268, 120, 0, 0, 0);
        }
        // The bottom 400x100 text panel is cleared inside its own clip before its text is drawn.
        GameBase.setClip(GameBase.screenGraphics, 0, 140, 400, 100);
        GameBase.screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        GameBase.screenGraphics.setColor(1180977);
        GameBase.drawRect(GameBase.screenGraphics, 0, 140, 400, 100);
        try {
            final int textTop = 140 + overlaySprites[18].getFrameHeight(0) + 3;
            final int arrowDownY = GameBase.screenHeight() - 13;
            // The up arrow shows from the second page on, and the down arrow shows until the last
            // page.
            if (pageIndex > 0 && pageIndex < pageCount) {
                drawArrow(2, 388, textTop, 15, 16777215);
            }
            if (pageIndex >= 0 && pageIndex < pageCount - 1) {
                drawArrow(3, 388, arrowDownY, 15, 16777215);
            }
            // Six lines per page, matching computePageCount.
            final int firstLine = pageIndex * 6;
            drawLabelWrapped(textSprites[0], 0, pageTitle, 15, textTop - 11 + 20 - 9, 370, 46, firstLine, 6, 20);
        } catch (Exception e) {}
        // The forward icon is hidden on the last level.
        if (currentLevel < activeLevels.length - 1) {
            buttonSprites[0].paint(GameBase.screenGraphics, 24, 220, 225, 0);
        }
        // This is a 1-based counter, so level index 2 of 10 shows "3/10".
        textSprites[0].drawString(GameBase.screenGraphics, new StringBuffer().append(currentLevel + 1).append("/").append(activeLevels.length).toString(), 200, 239, 33);
        int nextColor = 16776960;
        // A pressed arrow turns cyan (0x00FFFF) instead of yellow (0xFFFF00).
        if (buttonPressed2[1]) {
            nextColor = 65535;
        }
        // The back arrow and its hit rect are registered only past the first level. The forward
        // one is registered always.
        if (currentLevel > 0) {
            int prevColor = 16776960;
            if (buttonPressed2[0]) {
                prevColor = 65535;
            }
            buttonFlags[0] = true;
            setFrameRect((byte)0, new int[] { 170, 220, 50, 40 });
            drawArrow(0, 170, 223, 15, prevColor);
        }
        buttonFlags[1] = true;
        setFrameRect((byte)1, new int[] { 220, 220, 50, 40 });
        drawArrow(1, 220, 223, 15, nextColor);
        try {
            setSoftkeys(4, -1);
            buttonEnabled[0] = true;
            setButtonRect((byte)0, new int[] { 16, 16, 32, 32 });
            paintSoftkeys();
        } catch (Exception e) {}
        needsRedraw = false;
        dirtyMask = 0;
        GameBase.setClip(GameBase.screenGraphics, 0, 0, 400, 240);
    }

    private static void buildSlots(int levelIndex) {
        if (hardMode) {
            activeCells = cellsB;
        } else {
            activeCells = cellsA;
        }
        // The first five bytes of the level row feed the top row. The low nibble is the count, the
        // high nibble the type, and 0x7F gives a hidden empty cell.
        for (int i = 0; i < 5; ++i) {
            slotRow[i] = new Cell(decodeCount(activeLevels[levelIndex][i]), extractTypeCode(activeLevels[levelIndex][i]));
            slotRow[i].setVisible(isValidCell(activeLevels[levelIndex][i]));
            slotRow[i].setFilled(isValidCell(activeLevels[levelIndex][i]));
        }
        int cellIndex = 0;
        boolean filled = false;
        // This follows the same rule renderFrame2 uses to draw markers filled. It reads
        // currentLevel, not levelIndex.
        if (extraCount == 0 && (extraStep != 0 || currentLevel >= 6)) {
            filled = true;
        }
        for (int i = 0; i < 9; ++i) {
            if (hardMode) {
                if (i == 0 || i == 2 || i == 7) {
                    for (int j = 0; j < 4; ++j) {
                        slotGrid[i][j] = new Cell(decodeCount(activeCells[levelIndex][cellIndex]), extractTypeCode(activeCells[levelIndex][cellIndex]));
                        // In hard mode, 0x00 gives an empty visible cell and 0x7F an empty hidden
                        // one. Four bytes per slot means twelve are read.
                        if ((activeCells[levelIndex][cellIndex] & 0xFF) == 0x0 || (activeCells[levelIndex][cellIndex] & 0xFF) == 0x7F) {
                            slotGrid[i][j].setFilled(false);
                        } else {
                            slotGrid[i][j].setFilled(true);
                        }
                        if ((activeCells[levelIndex][cellIndex] & 0xFF) == 0x7F) {
                            slotGrid[i][j].setVisible(false);
                        } else {
                            slotGrid[i][j].setVisible(true);
                        }
                        ++cellIndex;
                    }
                }
            } else if (i == 0 || (extraStep == 0 && (i == 2 || i == 7))) {
                slotGrid[i][0] = new Cell(decodeCount(activeCells[levelIndex][cellIndex]), extractTypeCode(activeCells[levelIndex][cellIndex]));
                slotGrid[i][0].setFilled(filled);
                slotGrid[i][0].setVisible(true);
                ++cellIndex;
                slotGrid[i][1] = new Cell(decodeCount(activeCells[levelIndex][cellIndex]), extractTypeCode(activeCells[levelIndex][cellIndex]));
                slotGrid[i][1].setFilled(filled);
                slotGrid[i][1].setVisible(true);
                ++cellIndex;
            }
        }
    }

    // Six text lines fit on one page
    private static void computePageCount() {
        pageIndex = 0;
        short lines;
        // The page count is the line count divided by six, rounded up. 13 lines give 3 pages, 12
        // give 2, and 0 give 0.
        final int fullPages = (lines = textSprites[0].wrapText(pageTitle, 370, 46)[0]) / 6;
        pageCount = (lines % 6 == 0) ? fullPages : fullPages + 1;
    }

    private static boolean isTouchInRect(final int[] array) {
        if (array == null) {
            return false;
        }
        final int x = array[0];
        final int y = array[1];
        final int width = array[2];
        final int height = array[3];
        final int top = y;
        final int left = x;
        // This tests the drag start point and includes all four edges. A rect is {x, y, width,
        // height}.
        return dragStartX2 >= left && dragStartX2 <= left + width && dragStartY2 >= top && dragStartY2 <= top + height;
    }

    private static boolean isPointerInRect(final int[] array) {
        if (array == null) {
            return false;
        }
        final int x = array[0];
        final int y = array[1];
        final int width = array[2];
        final int height = array[3];
        final int top = y;
        final int left = x;
        // This is the same inclusive test as isTouchInRect, but on the current pointer.
        return pointerX >= left && pointerX <= left + width && pointerY >= top && pointerY <= top + height;
    }

    private static boolean isPointerInVerticalRange() {
        return pointerY >= 0 && pointerY <= screenHeight;
    }

    private static boolean isPointerInScreen() {
        // This tests the drag start, not the current pointer. The right and bottom edges at 400
        // and 240 count as inside.
        return isTouchInRect(new int[] { 0, 0, 400, 240 });
    }

    private static void resetPointer() {
        // -1 marks no pointer. With pointerY at -1 the vertical range test fails.
        dragStartX2 = -1;
        dragStartY2 = -1;
        lastPointerX = -1;
        lastPointerY = -1;
        pointerX = -1;
        pointerY = -1;
        fading = false;
    }

    private static void resetSelectionState() {
        hitEnabled = false;
        dragging = false;
        buttonRects = null;
        downKeys = null;
        hitIndex = 0;
        hitCount2 = 0;
        gridCells = null;
        // The flag arrays must already be allocated, because clearFlags indexes them directly.
        clearFlags(buttonFlags, false);
        clearFlags(buttonPressed2, false);
        clearFlags(keyHeld, false);
        // A soft key touch that changed the screen is not taken again by the next one.
        clearFlags(keyPressed, false);
        frameRects = null;
    }

    private static void resetFlags() {
        clearFlags(blockedA, false);
        clearFlags(blockedB, false);
        clearFlags(keyPressed, false);
        // The rectangles are emptied, not dropped: the showdown (playTurn phase 12) tests the skip
        // rectangle even when no soft key was painted since.
        flagTableAlt = new int[3][4];
    }

    private static boolean anyFlagSet(final boolean[] array, final boolean b) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i]) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyFlagSetExcept(final boolean[] array, final boolean b, final int n) {
        for (int i = 0; i < array.length; ++i) {
            // The entry at index n is ignored.
            if (i != n && array[i]) {
                return true;
            }
        }
        return false;
    }

    private static void clearFlags(final boolean[] array, final boolean b) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = false;
        }
    }

    private static boolean checkHit(final int[][] array) {
        // Hits are ignored while disabled or while a drag is in progress.
        if (!hitEnabled || dragging) {
            return false;
        }
        if (array == null) {
            return false;
        }
        // A hit is rejected only when both the vertical range test and the screen test fail.
        if (!isPointerInVerticalRange() && !isPointerInScreen()) {
            return false;
        }
        // An index past the end returns false but still requests a redraw, as every evaluated hit
        // does.
        if (array.length - 1 < hitIndex) {
            needsRedraw = true;
            return false;
        }
        if (isPointerInRect(array[hitIndex])) {
            fading = false;
            needsRedraw = true;
            return true;
        }
        needsRedraw = true;
        return false;
    }

    private static boolean isRectTouched(final int[][] array, final int n) {
        if (!hitEnabled || dragging) {
            return false;
        }
        if (array == null) {
            return false;
        }
        if (!isPointerInVerticalRange() && !isPointerInScreen()) {
            return false;
        }
        if (array.length - 1 < n) {
            needsRedraw = true;
            return false;
        }
        if (isPointerInRect(array[n])) {
            fading = false;
            needsRedraw = true;
            return true;
        }
        needsRedraw = true;
        return false;
    }

    private static void buildHitGrid(final int x, final int y, final int width, final int height, final int spacing, final int columns, final int count) {
        // Nothing is built while hits are disabled, and buttonRects keeps its old value.
        if (!hitEnabled) {
            return;
        }
        buttonRects = new int[count][4];
        for (int i = 0; i < count; ++i) {
            // Every rect shares x and stacks downward by its height. With height 30 the tops are
            // y, y+30, y+60.
            buttonRects[i] = new int[] { x + 0 * i, y + (0 + height) * i, width, height };
        }
    }

    private static void layoutPanelRows(int x, int y, int width, int rowHeight, int columnGap, int gap, int count) {
        if (!hitEnabled) {
            return;
        }
        // Rows share the same x and a width of 200, stacked every gap + rowHeight, so rowHeight 30
        // and gap 10 give y, y + 40, y + 80.
        downKeys = new int[count][4];
        for (int i = 0; i < count; i++) {
            downKeys[i] = new int[]{
                    x + 0 * i, y + (gap + rowHeight) * i, 200, rowHeight
            };
        }
    }

    private static boolean checkGridHit() {
        if (!dragging) {
            return false;
        }
        // Returns false only when both range checks fail.
        if (!isPointerInVerticalRange() && !isPointerInScreen()) {
            return false;
        }
        for (int i = 0; i < gridCells.length; i++) {
            if (isPointerInRect(gridCells[i])) {
                fading = false;
                needsRedraw = true;
                gridHitIndex = i;
                // Clearing dragging makes later calls return false until enterScreen lays out the
                // cells again.
                dragging = false;
                return true;
            }
            needsRedraw = true;
        }
        gridHitIndex = -1;
        return false;
    }

    // Cell height is fixed at 44 and always two cells are laid out
    private static void layoutGridCells(int x, int y, int w, int h, int spacing, int count) {
        if (!dragging) {
            return;
        }
        // dragging must already be true here; gridHitIndex starts at -1 so no cell reads as hit
        // before the pointer lands on one.
        gridCells = new int[2][4];
        gridHitIndex = -1;
        for (int i = 0; i < 2; i++) {
            gridCells[i] = new int[]{
                    x, y + i * 44, w, 44
            };
        }
    }

    private static void enterScreen(int screen) {
        resetSelectionState();
        resetFlags();
        // When currentState is 16 the button flags, rects and touch point carried over from that
        // state are kept.
        if (currentState != 16) {
            clearFlags(buttonEnabled, false);
            clearFlags(cmdFlags, false);
            clearFlags(markedC, false);
            flagC = flagB = flagA = false;
            flagD = false;
            buttonRects2 = null;
            touchX = -1;
            touchY = -1;
        }
        switch (screen) {
            case 9:
            case 28:
                hitEnabled = true;
                return;
            case 46:
                hitEnabled = true;
                return;
            case -1:
            case 92:
                if (hasBonus) {
                    // With a 480-wide canvas the two 240-wide cells start at x 120.
                    dragging = true;
                    layoutGridCells((screenWidth() >> 1) - 120, 100, 240, 44, 0, 2);
                    return;
                }
                break;
            case 2:
            case 3:
            case 5:
            case 20:
            case 49:
            case 90:
            case 91:
            case 104:
                break;
            case 16:
                // screen 16: uses all 10 slots
                buttonEnabled[0] = true;
                setButtonRect((byte) 0, new int[]{16, 16, 32, 32});           // slot 0

                buttonEnabled[8] = true;
                setButtonRect((byte) 8, new int[]{(373), (217), 50, 30});  // slot 8

                buttonEnabled[9] = true;
                setButtonRect((byte) 9, new int[]{(55), (217), 110, 30});   // slot 9

                buttonEnabled[1] = true;
                setButtonRect((byte) 1, new int[]{(screenWidth - 135), (screenHeight - 23), 66, 31}); // slot 1

                buttonEnabled[2] = true;
                setButtonRect((byte) 2, new int[]{(screenWidth - 80), (screenHeight - 23), 30, 30});  // slot 2

                buttonEnabled[5] = true;
                buttonEnabled[7] = true;
                buttonEnabled[4] = true;
                buttonEnabled[6] = true;
                buttonEnabled[3] = true;
                int[] bRect = {(screenWidth - 190), (screenHeight - 23), 30, 30};
                setButtonRect((byte) 5, bRect);
                setButtonRect((byte) 7, bRect);

                int[] bRect4 = {(screenWidth - 80), (screenHeight - 23), 30, 30};
                setButtonRect((byte) 4, bRect4);
                int[] bRect6 = {(screenWidth - 135), (screenHeight - 23), 66, 31};
                setButtonRect((byte) 6, bRect6);
                setButtonRect((byte) 3, new int[]{(screenWidth - 58), 18, 116, 32});    // slot 3

                // These five slots were enabled above only so setButtonRect would store their
                // rects; they start disabled with their rects already in place.
                buttonEnabled[5] = false;
                buttonEnabled[7] = false;
                buttonEnabled[4] = false;
                buttonEnabled[6] = false;
                buttonEnabled[3] = false;
                return;
            default:
                return;
        }
        // Reached only by the screens that break out of the switch; dragging must be set first or
        // layoutGridCells returns without laying out cells.
        dragging = true;
        layoutGridCells(centerX - 40, 97, 80, 44, 0, 2);
    }

    /**
     * Same center-to-corner conversion as setButtonRect, gated by buttonFlags instead; frameRects
     * is allocated with 10 slots on first use.
     */
    private static void setFrameRect(byte index, int[] rect) {
        if (!anyFlagSet(buttonFlags, true)) {
            return;
        }
        if (frameRects == null) {
            frameRects = new int[10][4];
        }
        if (buttonFlags[index]) {
            frameRects[index] = new int[]{
                    rect[0] - (rect[2] >> 1),
                    rect[1] - (rect[3] >> 1),
                    rect[2],
                    rect[3]
            };
        }
    }

    /**
     * Stores a center-based rect as top-left plus size, so {16, 16, 32, 32} becomes {0, 0, 32,
     * 32}; only slots whose enable flag is set at call time are written, and index must be 0 to 9.
     */
    private static void setButtonRect(byte index, int[] rect) {
        if (!anyFlagSet(buttonEnabled, true)) {
            return;
        }
        if (buttonRects2 == null) {
            buttonRects2 = new int[10][4];
        }
        if (buttonEnabled[index]) {
            buttonRects2[index] = new int[]{
                    rect[0] - (rect[2] >> 1),
                    rect[1] - (rect[3] >> 1),
                    rect[2],
                    rect[3]
            };
        }
    }

    protected final void pointerDragged(final int rawY, final int x) {
        // The first argument is the raw vertical coordinate and is flipped against the screen
        // height, so rawY 40 on a 240-high screen gives y 200.
        int y = screenHeight - rawY;
        final int pointerY = y, pointerX = x;
        if (screenId != 13) {
            // On screen 13 a drag leaves the drag start where it was.
            dragStartX2 = pointerX;
            dragStartY2 = pointerY;
        }
        Connection.onPointerDragged(x, y);
    }

    protected final void pointerPressed(final int rawY, final int x) {
        int y = screenHeight - rawY;
        final int pointerY = y, pointerX = x;
        dragStartX2 = x;
        dragStartY2 = y;
        if (flagA || flagB) {
            flagA = flagB = false;
        }
        Connection.onPointerPressed(x, y);
    }

    protected final void pointerReleased(final int rawY, final int x) {
        int y = screenHeight - rawY;
        final int pointerY = y, pointerX = x;
        // Only the first release is recorded until checkGridHit clears fading on a hit.
        if (!fading) {
            lastPointerX = pointerX;
            lastPointerY = pointerY;
            fading = true;
        }
        Connection.onPointerReleased(x, y);
    }

    private static boolean checkListHit() {
        final int length = itemNames.length;
        for (int i = 0; i < length; ++i) {
            if (checkHit(buttonRects)) {
                // A hit counts only when hitIndex matches the loop index, which also selects the
                // language.
                if (hitIndex == i) {
                    languageIndex = hitIndex;
                    activeItem = hitIndex;
                    resetPointer();
                    return true;
                }
                GameScreen.needsRedraw = true;
            }
        }
        return false;
    }

    public static void playMusic(int channel, int sound, int volume, int duration, int loop) {
        if (channel < 0 || sound < 0) {
            return;
        }
        if (duration == 0) {
            return;
        }
        try {
            // Sounds above 11 are not started while channel 1 is active, and sounds 11 and below
            // not while channel 0 is active.
            if (isSoundOn(1) && sound > 11 ||
                    isSoundOn(0) && sound <= 11) {
                return;
            }
            // Sound 30 plays without first stopping what is on the channel.
            if (sound != 30) {
                stopChannel(channel);
            }
            AnimationPlayer.play(channel, sound, volume, duration, 0);
            // Updated only after play returns without an exception.
            lastNote = sound;
        } catch (Exception ignored) {
        }
    }

    public static boolean isSoundOn(int channel) {
        if (channel < 0) {
            return false;
        }
        try {
            return AnimationPlayer.isActive(channel);
        } catch (Exception ignored) {
        }
        return false;
    }

    private static void stopChannel(int channel) {
        if (channel < 0) {
            return;
        }
        try {
            AnimationPlayer.stop(channel);
        } catch (Exception ignored) {
        }
    }

    public static void stopSound(int channel) {
        try {
            AnimationPlayer.stopAll();
        } catch (Exception ignored) {
        }
    }

    private static void stopAudio() {
        // Channel 1 keeps playing when sfxEnabled is set; channel 0 is always stopped.
        if (!sfxEnabled) {
            stopChannel(1);
        }
        stopChannel(0);
    }

    private static Sprite createPanel(int panelId, int variant) {
        final Sprite panel = new Sprite();

        panel.load(GameBase.readBytes(panelId), 0);

        // Frame depends on the current state, phase2 and the panel id
        if ((currentState == 8 && (GameScreen.phase2 - 10 == 10 || GameScreen.phase2 == 10))
                || (currentState == 3 && panelId == 0)) {
            panel.setPool(0);
        } else {
            panel.setPool(1);
        }
        return panel;
    }

    private static void resetPanel(Sprite panel, int x, int y, int width, boolean visible) {
        // Reset viewport and draw width to default (-1, -1)
        panel.buildImage(0, 0, -1, -1);

        panel.freeSourceData();

    }

    private static void clearSpriteCache() {
        for (int bank = 0; bank < Sprite.cacheCounts.length; ++bank) {
            for (int slot = 0; slot < Sprite.cacheKeys[bank].length; ++slot) {
                final short key;
                // Each key packs a row in the bits above 10 and a column in the low 10 bits, so
                // key 2053 is row 2, column 5; a negative key marks an empty slot and skips the
                // owner lookup.
                final int packed = key = Sprite.cacheKeys[bank][slot];
                final int row = packed >> 10;
                final int col = key & 0x3FF;

                // Clear instanceCache reference if it was a cached sprite
                Sprite owner;
                if (key >= 0 && (owner = Sprite.cacheOwners[bank][slot]) != null) {
                    owner.instanceCache[row][col] = null;
                }

                // Slots are reset to -1 and the count to 0 after the owner reference is dropped,
                // leaving the bank empty for reuse.
                Sprite.cacheKeys[bank][slot] = -1;
                Sprite.cacheOwners[bank][slot] = null;
            }
            Sprite.cacheCounts[bank] = 0;
        }
        System.gc();
    }

   // Switches the game to the given phase and sets up its state and soft keys.
   private static void setPhase(byte newPhase) {
      // This checks the old phase before the switch. Leaving phase 12 silences channel 0 even when
      // the target has no case and phase stays unchanged.
      if (gameMode == 12 && isSoundOn(0) && AnimationPlayer.getCurrent(0) == 11) {
         stopSound(0);
      }

      switch (newPhase) {
         case 1:
            musicOn = false;
            if (player.mode != 1) {
               // Outside mode 1, a request for phase 1 is stored as phase 2. Only the resets below
               // run, so phase 2's own setup (scrollOffset, endingTurn, elapsedTicks) is skipped.
               newPhase = 2;
               autoMode = false;
            }

            canBuy = false;
            fourthValue = 0;
            raising = false;
            finished = false;
            needsRedraw = true;
            roundDone = false;
            lastRound = false;
            introDone = false;
            rounds = 0;
            inputMode = -1;
            itemCount = 2000;
            // This compares with the possibly redirected phase, so entering the phase that is
            // already current does not count again.
            if (gameMode != newPhase) {
               ++actionCounts[0];
            }

            prevAction = 6;
            // Soft keys are set only while actionCounts[0] is at most 1. Later entries keep
            // whatever keys are showing.
            if (actionCounts[0] <= 1) {
               if (autoMode) {
                  setSoftKeys(-1, 2);
               } else {
                  setSoftKeys(4, 11);
               }
            }

            // A negative lastDirection clears the retry count on every entry to this phase.
            if (lastDirection < 0) {
               retryCounter = 0;
            }
            gameMode = newPhase;
            break;
         case 2:
            lastRound = false;
            introDone = false;
            scrollOffset = 0;
            endingTurn = true;
            elapsedTicks = 0;
            needsRedraw = true;
            gameMode = newPhase;
            setSoftKeys(4, 11);
            break;
         case 3:
            itemScrollWait = 0;
            actionPending = true;
            // For stages 3 to 5, minLevel is only raised to the stage floor (0, 3 and 4). It is
            // never lowered there. Any other stage resets it to 0.
            if (player.getStage() == 3) {
               if (minLevel < 0) {
                  minLevel = 0;
               }
            } else if (player.getStage() == 4) {
               if (minLevel < 3) {
                  minLevel = 3;
               }
            } else if (player.getStage() == 5) {
               if (minLevel < 4) {
                  minLevel = 4;
               }
            } else {
               minLevel = 0;
            }

            showOverlay = false;
            if (player.getStage() > 1) {
               musicOn = false;
            }

            elapsedTicks = 0;
            needsRedraw = true;
            drawTitle2();
            if (player.getStage() >= 3) {
               inputMode = -1;
               cursorX3 = 4;
            }
            gameMode = newPhase;
            break;
         case 4:
            needsRedraw = true;
            if (player.getActiveCount() > 1 || battleData.hasFolded()) {
               inputMode = 5;
               setSoftKeys(4, 11);
            } else {
               inputMode = -1;
               cursorX3 = 4;
            }
            gameMode = newPhase;
            break;
         case 5:
            if (player.getStage() == 1) {
               if (player.getActiveCount() > 1 || battleData.hasFolded()) {
                  inputMode = 5;
                  setSoftKeys(4, 11);
               } else {
                  inputMode = -1;
                  cursorX3 = 4;
               }
            }

            musicOn = true;
            needsRedraw = true;
            gameMode = newPhase;
            break;
         case 6:
            elapsedTicks = 0;
            actionPending = true;
            showOverlay = false;
            needsRedraw = true;
            if (player.getStage() >= 3) {
               if (player.getActiveCount() > 1 || battleData.hasFolded()) {
                  inputMode = 5;
                  setSoftKeys(4, 11);
               } else {
                  inputMode = -1;
                  cursorX3 = 4;
               }
            }
            gameMode = newPhase;
            break;
         case 7:
            // Cases 7 to 9 test the seat an opponent plays (isActive): it shows SKIP and waits.
            if (player.currentAction().isActive()) {
               if (!introDone) {
                  dropTimer = 0;
                  actionPending = false;
                  inputMode = 5;
                  setSoftKeys(4, 11);
               } else {
                  actionPending = true;
                  setSoftKeys(4, 11);
               }

               pageStart = GameBase.random(0, 3);
               scrollOffset = 0;
            } else {
               dropTimer = 0;
               scrollOffset = 0;
               actionPending = false;
            }

            needsRedraw = true;
            gameMode = newPhase;
            break;
         case 8:
            elapsedTicks = 0;
            if (player.currentAction().isActive()) {
               if (!introDone) {
                  inputMode = 5;
                  setSoftKeys(4, 11);
               }
            } else {
               musicOn = false;
               if (inputMode != 1) {
                  cursorX3 = 4;
               }
            }

            needsRedraw = true;
            gameMode = newPhase;
            break;
         case 9:
            if (player.currentAction().isActive()) {
               if (!introDone) {
                  // Human and AI turns here both start the drop timer at 52, where phase 7 starts
                  // it at 0.
                  dropTimer = 52;
                  actionPending = false;
                  inputMode = 5;
                  setSoftKeys(4, 11);
               } else {
                  actionPending = true;
               }
            } else {
               dropTimer = 52;
               actionPending = false;
            }

            needsRedraw = true;
            gameMode = newPhase;
            break;
         case 10:
            needsRedraw = true;
            if (player.getStage() > 5) {
               inputMode = -1;
               cursorX3 = 4;
            }
            gameMode = newPhase;
            break;
         case 11:
            showOverlay = false;
            needsRedraw = true;
            inputMode = -1;
            cursorX3 = 4;
            gameMode = newPhase;
            introDone = false;
            musicOn = true;
            menuTimer = 0;
            break;
         case 12:
            // Closing the round, the stage-6 counters and the result jingle happen only on the
            // first entry. Setting phase 12 again only redraws and resets the soft keys.
            if (gameMode != 12) {
               elapsedTicks = 0;
               player.closeRound();
               if (player.getStage() == 6 && !battleData.hasFolded()) {
                  ++actionCounts[8];
               }

               if (battleData.isWinner()) {
                  if (player.getStage() == 6) {
                     ++actionCounts[9];
                  }

                  // With effects off, the jingle still starts, at volume 0.
                  playMusic(1, 17, 1, sfxEnabled ? 100 : 0, 0);
               } else {
                  playMusic(1, 18, 1, sfxEnabled ? 100 : 0, 0);
               }
            }

            if (player.bonusWon) {
               musicOn = true;
            }

            needsRedraw = true;
            inputMode = 5;
            setSoftKeys(4, 11);
            gameMode = newPhase;
            break;
         case 13:
         case 14:
            if (screenId != 7) {
               screenId = 7;
            }

            musicOn = false;
            needsRedraw = true;
            gameMode = newPhase;
            endTimer = 0;
            // Progress is written only in mode 1 outside match type 1. Byte 378 of the slot record
            // is cleared before the header is written, so each slot record needs at least 379
            // bytes.
            if (player.mode == 1 && player.matchType != 1) {
               applySlotBits();
               saveData[currentSlot][378] = 0;
               writeSlotHeader(true);
            }
            // The loader (betBonus) and the result screen (flagBits against bits, the unlocks held
            // before) read the prize and the unlock mask under their own names.
            betBonus = chipsDelta;
            flagBits = earnedFlags;
            bits = previousUnlockFlags;
            // The results graph reads the place (the root menu clears selectedIndex on the way) and
            // the event's field, the players at each table times the tables.
            lastScore = selectedIndex;
            focusIndex = phase * settings[8];

            // phase already holds newPhase here, so this tests the requested phase: 14 picks menu
            // 0 and 13 picks menu 1.
            if (gameMode == 14) {
               setMenu(0);
            } else {
               setMenu(1);
            }

            inputMode = -1;
            setSoftKeys(1, -1);
            roundDone = true;
            computeStatistics();
            break;
         case 15:
            System.out.print("~~~~~~~~~~~~~@@@@@~~~~~~~~~~~~~~~~~~~");
            needsRedraw = true;
            dirty3 = true;
            ready = false;
            gameMode = newPhase;
            dragging = true;
            layoutGridCells(centerX - 40, 97, 80, 44, 0, 2);
            return;
         case 16:
            needsRedraw = true;
            musicOn = false;
            inputMode = -1;
            gameMode = newPhase;
            setSoftKeys(-1, -1);
            String text;
            // String 66 is used when there is more than one result, string 65 otherwise.
            if (player.getResultCount() > 1) {
               text = GameBase.getString(66);
            } else {
               text = GameBase.getString(65);
            }

            // A leading newline keeps the result on its own line when a message is already
            // present.
            if (messageText != null && messageText.length() >= 1) {
               showMessage("\n" + text, false);
            } else {
               showMessage(text, false);
            }
            break;
         case 18:
            waitTimer = 0;
            setSoftKeys(-1, -1);
            gameMode = newPhase;
            needsRedraw = true;
            dirty3 = true;
            break;
         case 21:
            waitTimer = 0;
            setSoftKeys(1, -1);
            gameMode = newPhase;
            needsRedraw = true;
            dirty3 = true;
            GameBase.clearKeys();
            break;
         case 22:
            waitTimer = 0;
            setSoftKeys(1, 5);
            gameMode = newPhase;
            needsRedraw = true;
            dirty3 = true;
            break;
         // Phases without a case, such as 0, 17, 19 and 20, return without changing phase.
         default:
            return;
      }

   }

   // Settles the finished hand and, when changePhase is set, moves on to the matching phase.
   private static void startRound(boolean changePhase, boolean forced) {
      // endHand receives true only for a forced end that does not change phase.
      player.endHand(!changePhase && forced);
      // This stays true only when no non-null seat has chips left while not out. Null seats are
      // skipped.
      boolean othersOut = true;

      for (int i = 0; i < player.getSeatCount(); ++i) {
         if (player.seats[i] != null && player.seats[i].getChips() > 0 && !player.seats[i].isOut()) {
            othersOut = false;
            break;
         }
      }

      // There are three outcomes. If battleData keeps chips and no seat can play, this is the win
      // path. If battleData has no chips, this is the loss path. Otherwise play continues.
      if (battleData.getChips() > 0 && othersOut) {
         hasSave = true;
         if (player.matchType == 0) {
            // A win always uses the first reward pair, columns 7 and 8 of the stage row.
            selectedIndex = 1;
            if (player.mode == 1) {
               int stage = settings[6];
               chipsDelta = fallbackStageTable[stage][7];
               earnedFlags = fallbackStageTable[stage][8];
               ++attackStat;
            }

            if (player.mode == 2 && player.seats[1].getChips() == 0) {
               chipsDelta = 1;
            }
         } else if (player.mode == 1 && player.matchType == 1) {
            // The stack is cashed out: the save keeps the bankroll without it, as chipsDelta adds it.
            chipsDelta = battleData.playBattleSimulation();
            writeGameState(true);
         }

         if (changePhase) {
            setPhase((byte)13);
            playMusic(0, 1, 1, soundEnabled ? 100 : 0, 0);
         }

         tickCounter = 1;
      } else if (battleData.getChips() <= 0) {
         int passed = 0;
         hasSave = false;
         if (player.matchType == 0) {
            if (player.mode == 1) {
               // A forced loss in mode 1 touches no counters and leaves passed at 0, so it leads
               // to phase 14.
               if (!forced) {
                  int stage = settings[6];
                  int targetCount = fallbackStageTable[stage][6];
                  // Column 6 of a stage row holds how many placements earn a reward. A placement
                  // beyond that count adds to columnIndex2 instead of attackStat.
                  if (selectedIndex <= targetCount) {
                     // Shift binds looser than minus, so this is (selectedIndex - 1) * 2.
                     // Placement 1 reads columns 7 and 8, and placement 2 reads columns 9 and 10.
                     // selectedIndex must be at least 1.
                     chipsDelta = fallbackStageTable[stage][7 + (selectedIndex - 1 << 1)];
                     earnedFlags = fallbackStageTable[stage][7 + (selectedIndex - 1 << 1) + 1];
                     passed = 1;
                  }

                  if (passed != 0) {
                     ++attackStat;
                  } else {
                     ++columnIndex2;
                  }
               }
            } else {
               if (player.mode == 2 && forced) {
                  chipsDelta = 0;
               }

               // Outside mode 1, placements 1 to 3 pass. When settings[4] is 2, only placement 1
               // passes.
               if (selectedIndex <= 3) {
                  if (settings[4] != 2) {
                     passed = 1;
                  } else if (selectedIndex == 1) {
                     passed = 1;
                  } else {
                     passed = 0;
                  }
               }
            }

            if (passed != 0) {
               if (changePhase) {
                  setPhase((byte)13);
                  playMusic(0, 1, 1, soundEnabled ? 100 : 0, 0);
               }
            } else if (changePhase) {
               setPhase((byte)14);
               playMusic(0, 2, 1, soundEnabled ? 100 : 0, 0);
            }

            tickCounter = 1;
         } else {
            // Column 4 of bidTable is the stage's minimum bet. With settings[4] equal to 1, a slot
            // bank below it ends in phase 14 instead of settling.
            int minimumBet = bidTable[settings[6]][4];
            if (settings[4] == 1 && betTable[currentSlot][1] < minimumBet) {
               if (changePhase) {
                  setPhase((byte)14);
                  playMusic(0, 2, 1, soundEnabled ? 100 : 0, 0);
               }

            } else {
               autoMode = false;
               if (changePhase) {
                  player.settle();
                  setPhase((byte)15);
               }
            }
         }
      } else {
         autoMode = false;
         if (changePhase) {
            player.settle();
            // Game over jumps straight to phase 16 and skips the next-hand setup.
            if (player.isGameOver()) {
               setPhase((byte)16);
               return;
            }
         }

         if (player.hasNextHand()) {
            if (changePhase) {
               setPhase((byte)1);
            }

            // This redraw happens even when changePhase is false. Only the state switch waits for
            // changePhase.
            hasSecondaryMenu = true;
            needsRedraw = true;
            renderFrame();
            if (changePhase) {
               setState(12);
            }
         } else if (changePhase) {
            setPhase((byte)1);
         }

      }
   }

   // Runs one step of the asset loading sequence; loadingDone is set once all steps have run.
   private static void runLoadStep() {
      // Each call runs the single step chosen by loadIndex. Indices without a case do nothing but
      // still count. Sprites must load between their pack's openPack and closePack: steps 8 to 11
      // read "/13", 12 to 17 read "/9", and 18 to 25 read "/10". Moving a step across those bounds
      // breaks the pairing.
      if (loadMode == 1) {
         switch (loadIndex) {
            case 0:
               if (resetPending) {
                  resetPending = false;
                  if (reloadPending) {
                     reloadPending = false;
                  }
               }

               // Failures while loading or starting a game are swallowed, so the sequence keeps
               // going.
               if (resumeGame) {
                  try {
                     loadGame(true);
                  } catch (Exception e) {
                  }
               } else {
                  try {
                     initNewGame();
                  } catch (Exception e) {
                  }
               }

               GameBase.openPack("/2");
               break;
            case 4:
               // Both slots hold the same sprite object as textSprites[0]. Frame or palette
               // changes through one show in all three.
               overlaySprites[2] = textSprites[0];
               textSprites[4] = textSprites[0];
               break;
            case 5:
               GameBase.closePack();
               break;
            case 6:
               GameBase.openPack("/17");
               bonusPool[3] = loadSprite(1, 0);
               break;
            case 7:
               GameBase.closePack();
               break;
            case 8:
               GameBase.openPack("/13");
               overlaySprites[14] = loadSprite(0, 0);
               overlaySprites[14].setPalette(0);
               break;
            case 9:
               overlaySprites[15] = loadSprite(4, 0);
               overlaySprites[15].setPalette(1);
               overlaySprites[16] = loadSprite(3, 0);
               overlaySprites[16].setPalette(0);
               break;
            case 11:
               overlaySprites[18] = loadSprite(8, 0);
               GameBase.closePack();
               break;
            case 12:
               GameBase.openPack("/9");
               overlaySprites[22] = loadSprite(4, 0);
               break;
            case 13:
               buttonSprites[8] = loadSprite(8, 0);
               break;
            case 14:
               overlaySprites[23] = loadSprite(1, 0);
               overlaySprites[23].setPalette(0);
               break;
            case 15:
               overlaySprites[24] = loadSprite(2, 0);
               break;
            case 16:
               buttonSprites[0] = loadSprite(0, 0);
               break;
            case 17:
               overlaySprites[20] = loadSprite(6, 0);
               overlaySprites[20].setPalette(0);
               GameBase.closePack();
               break;
            case 18:
               GameBase.openPack("/10");
               overlaySprites[37] = loadSprite(5, 0);
               break;
            case 20:
               overlaySprites[39] = loadSprite(7, 0);
               break;
            case 22:
               // The palettes go onto the sprite from step 18 while pack "/10" is still open. A
               // missing sprite is skipped.
               if (overlaySprites[37] != null) {
                  for (int i = 0; i < 2; i++) {
                     byte[] palette = GameBase.readBytes(i + 9);
                     overlaySprites[37].loadPalette(i, palette);
                  }
               }
               break;
            case 24:
               if (overlaySprites[39] != null) {
                  for (int i = 0; i < 2; i++) {
                     byte[] palette = GameBase.readBytes(i + 19);
                     overlaySprites[39].loadPalette(i, palette);
                  }
               }
               break;
            case 25:
               GameBase.closePack();
               break;
            case 26:
               modelId = 5;
               cardSet = 0;
               betLevel = 0;
               // actorOffsets and actorCoords hold two entries per actor, at 2i and 2i+1, so each
               // needs at least 18 entries.
               for (int i = 0; i < 9; i++) {
                  int spriteOffset;
                  if (i != 0) {
                     spriteOffset = xOffsets[i];
                     // The byte casts keep only values from -128 to 127.
                     actorFrames[i] = (byte) defaultFrames[i];
                     actorStates[i] = (byte) defaultStates[i];
                  } else {
                     actorFrames[i] = (byte) defaultFrames[i];
                     actorStates[i] = (byte) defaultStates[i];
                     // defaultCellA is 5 here, so actor 0 uses offset 0, which is
                     // overlaySprites[37]. Other actors use xOffsets[i] + 37. Actor 0's
                     // defaults just written are then replaced by betLevel and cardSet.
                     spriteOffset = modelId - 5;
                     actorFrames[i] = betLevel;
                     actorStates[i] = cardSet;
                  }

                  actors[i] = new Actor();
                  actors[i].animation.setSprite(overlaySprites[spriteOffset + 37]);
                  actors[i].setAnimation(actorOffsets[i << 1], -1);
                  actors[i].animation.flags |= actorOffsets[(i << 1) + 1];
                  actors[i].setPosition(actorCoords[i << 1], actorCoords[(i << 1) + 1]);
               }

               // Frames are applied only after all nine actors exist. Actor 0 takes betLevel.
               for (int i = 0; i < 9; i++) {
                  int frame = actorFrames[i];
                  if (i == 0) {
                     frame = betLevel;
                  }

                  actors[i].animation.getSprite().setVariant(frame);
               }
               break;
            case 27:
               GameBase.openPack("/7");
               overlaySprites[21] = loadSprite(2, 0);
               overlaySprites[21].setPalette(0);
               GameBase.closePack();
               break;
            case 29:
               GameBase.openPack("/8");
               buttonSprites2[5] = loadSprite(5, 0);
               GameBase.closePack();
               break;
            case 30:
               try {
                  GameBase.loadText(languageCode, 1);
                  if (returnScreen == 33) {
                     loadTextLayout();
                     // currentGraphics points at this class's graphics while the panels draw and
                     // is put back afterwards. Panels 0, 2 and 7 are marked in drawnMask as bits
                     // 0, 2 and 7, value 133.
                     Graphics savedGraphics = GameBase.screenGraphics;
                     drawBackground(GameBase.screenGraphics = graphics);
                     for (int i = 0; i < 9; i++) {
                        if (i == 0 || i == 2 || i == 7) {
                           drawnMask |= 1 << i;
                           drawSlot(GameBase.screenGraphics, i, false);
                        }
                     }
                     GameBase.screenGraphics = savedGraphics;
                  }
               } catch (Exception e) {
                  System.out.println("Error loading text : " + e.getMessage());
               }
               break;
            default:
               break;
         }

         try {
            // Memory is reclaimed and the thread pauses 20 ms between steps.
            GameBase.freeMemory();
            Thread.sleep(20L);
         } catch (Exception e) {
         }
      }

      // Once loadingDone is set, loadIndex stops advancing. The last handled step is 30, so
      // loadCount must be at least 31 for it to run.
      if (!loadingDone && ++loadIndex >= loadCount) {
         loadingDone = true;
      }
   }

   /**
    * This drops the assets loaded by runLoadStep so their memory can be reclaimed.
    * overlaySprites[18] and buttonSprites2[5] keep their references but have the listed images
    * freed.
    */
   private static void unloadAssets() {
      bonusPool[3] = null;
      freeImage(overlaySprites[18], 0);
      freeImage(overlaySprites[18], 2);
      freeImage(overlaySprites[18], 3);
      freeImage(buttonSprites2[5], 1);
      buttonSprites[8] = null;
      buttonSprites[0] = null;
      overlaySprites[22] = null;
      overlaySprites[23] = null;
      overlaySprites[24] = null;
      overlaySprites[37] = null;
      overlaySprites[38] = null;
      overlaySprites[39] = null;
      overlaySprites[40] = null;
      overlaySprites[21] = null;
      overlaySprites[20] = null;
      overlaySprites[14] = null;
      overlaySprites[15] = null;
      overlaySprites[16] = null;
      slotGrid = null;
      slotRow = null;
      pageStars = null;

      for (int i = 0; i < 9; ++i) {
         actors[i] = null;
      }

      try {
         GameBase.freeMemory();
      } catch (Exception e) {
      }

   }

   private static String pageTitleFor(int index) {
      // Index 0 maps to string 547.
      return GameBase.getString(index + 546 + 1);
   }

   private static String formatMoney(int amount) {
      String text;
      // For example, -1234567 gives "-$1,234,567".
      if (amount < 0) {
         text = "-$" + addCommas(Math.abs(amount));
      } else {
         text = "$" + addCommas(amount);
      }

      return text;
   }

   private static String addCommas(int value) {
      String text = "" + value;

      // Commas go in from the right so earlier split points stay valid: "1234567" becomes
      // "1234,567", then "1,234,567". A value must be non-negative; formatMoney passes the
      // absolute value.
      for (int pos = text.length() - 3; pos > 0; pos -= 3) {
         text = text.substring(0, pos) + "," + text.substring(pos);
      }

      return text;
   }

   /**
    * Starts a sliding text animation on the given sprite.
    */
   private static void drawHeading(String name, int gridX, int gridY, Sprite slideSprite) {
      focusItem = slideSprite;
      confirmed = true;
      slideReverse = false;
      slidePos = 0;
      titleText = name;
      slideOffset = gridX;
      focusItem.setText(titleText);
      slideRange = 8;
   }

   private static void drawBackground(Graphics graphics) {
      // Drawing is clipped to the top 140 rows, and the clip is reset to the full screen at the
      // end.
      GameBase.setClip(graphics, 0, 0, GameBase.screenWidth(), 140);
      if (GameBase.currentState != 33 && GameBase.currentState != 34 && (GameBase.currentState != 27 || lastSelection != 33)) {
         overlaySprites[14].draw(graphics, 0, 0, -11, 0);
         overlaySprites[15].setPalette(1);
         overlaySprites[15].draw(graphics, 0, 200, 76, 0);
         overlaySprites[16].draw(graphics, 0, 200, 75, 0);
      } else {
         overlaySprites[14].draw(graphics, 0, 0, -11, 0);
         overlaySprites[15].setPalette(1);
         overlaySprites[15].draw(graphics, 0, 200, 76, 0);
         overlaySprites[16].draw(graphics, 0, 200, 75, 0);
      }

      GameBase.setClip(graphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
   }

    // -----------------------------------------------------------------------
    // Second names of methods declared above; each passes its call on.
    // -----------------------------------------------------------------------

    private static void playEffect(int channel, int sound, int loop, int volume, int priority) {
        playMusic(channel, sound, loop, volume, priority);
    }

    private static void playSound(int channel, int sound, int loop, int volume, int priority) {
        playMusic(channel, sound, loop, volume, priority);
    }

    private static void setSoftKeys(int left, int right) {
        setSoftkeys(left, right);
    }

    private static void drawSoftKeys() {
        paintSoftkeys();
    }

    private static Sprite loadSprite(int panelId, int variant) {
        return createPanel(panelId, variant);
    }

    private static void drawLabel(Sprite font, int palette, String text, int x, int y, int anchor) {
        drawText(font, palette, text, x, y, anchor);
    }

    private static void drawString(Sprite font, int palette, String text, int x, int y, int anchor) {
        drawText(font, palette, text, x, y, anchor);
    }

    private static void registerTouchArea(byte index, int[] rect) {
        setFrameRect(index, rect);
    }

    private static void setTouchArea(byte index, int[] rect) {
        setFrameRect(index, rect);
    }

    private static boolean isAnyRectTouched(int[][] rects) {
        return checkHit(rects);
    }

    private static String formatValue(int amount) {
        return formatMoney(amount);
    }

    private static String getStatName(int amount) {
        return formatMoney(amount);
    }

    private static String formatCount(int amount) {
        return formatMoney(amount);
    }

    private static void enterPhase(byte newPhase) {
        setPhase(newPhase);
    }

    private static void changeState(int state) {
        setState(state);
    }

    private static int width() {
        return GameBase.screenWidth();
    }

    private static int height() {
        return GameBase.screenHeight();
    }

    private static int getScreenWidth() {
        return GameBase.screenWidth();
    }

    private static int getScreenHeight() {
        return GameBase.screenHeight();
    }

    private static void processMenuKeys() {
        navigateMenu();
    }

    private static void cycleOption(int idx, int maxValue) {
        cycleIndex(idx, maxValue);
    }

    private static void drawMenuItem(String text, int y, int style, boolean scrolling) {
        drawTextLine(text, y, style, scrolling);
    }

    private static void drawTitle(String title) {
        drawMessage(title);
    }

    private static void freeImage(Sprite sprite, int palette) {
        clearSlot(sprite, palette);
    }

    private static void updateMapInfo() {
        preparePaging();
    }

    private static void saveRecord(int slot) {
        saveSlot(slot);
    }

    private static void setPaintColor(int rgb) {
        GameBase.setColor(rgb);
    }

    private static void clipTo(Graphics g, int x, int y, int width, int height) {
        GameBase.setClip(g, x, y, width, height);
    }

    // -----------------------------------------------------------------------
    // Helpers of the states, loaders and screens above
    // -----------------------------------------------------------------------

    /**
     * The table picture of state 16, drawn every frame before playTurn. The table layers are
     * painted into the off-screen buffer (its Graphics is the draw target meanwhile, so the table
     * actors land there as well), the buffer is shown, and the board, the seats, the buttons,
     * the message panel, the sliding round title and the soft keys are drawn over it.
     */
    private static void renderFrame() {
        Graphics screen = GameBase.screenGraphics;
        if (backgroundImage == null) backgroundImage = Image.createImage(400, 240);
        if (graphics == null) graphics = backgroundImage.getGraphics();
        GameBase.screenGraphics = graphics;
        GameBase.setClip(0, 0, 400, 240);
        GameBase.setColor(0);
        GameBase.fillRect(0, 0, 400, 240);
        paintLayers();
        GameBase.screenGraphics = screen;
        screen.drawImage(backgroundImage, 0, 0, 0);
        paintOverlayLayers();
        if (player != null) {
            // The heads-up opponent stands where the dealer does.
            updateBar(200, 221, GameBase.frameDelta);
            drawItems();
            drawPlayerStatus(55, 230, showOverlay, 1);
            // The dealer button lies beside the own cards while the player deals.
            if (player.dealerSeat == 0) drawCornerIcon(100, 190);
            if (hasSecondaryMenu) drawItemList();
        }
        drawCardsWithTurn();
        drawMessage(message, buttonStateB == 1);
        animateSlide();
        if (gameMode == 13 || gameMode == 14) drawResultBox();
        // Phase 15, a cash table's stack lost: the rebuy question, answered as case 15 of playTurn reads it.
        if (gameMode == 15) drawDialog(GameBase.getText(62), GameBase.getText(5), GameBase.getText(6), needsRedraw2);
        if (finished) drawPopup();
        paintSoftkeys();
    }

    // The end-of-event screens (phases 13 and 14): setMenu's title over its text (menu 4 has
    // none), in a band drawn as drawPopup draws its message box.
    private static void drawResultBox() {
        Sprite overlay = overlaySprites[18];
        int top = 56;
        GameBase.setColor(0);
        GameBase.fillRect(0, top, 400, 100);
        GameBase.setColor(16777215);
        overlay.setPalette(1);
        overlay.paintFrame(GameBase.screenGraphics, 6, 200, top + 102, 1);
        overlay.paintFrame(GameBase.screenGraphics, 7, 200, top + 100 + 61, 1);
        drawLabel(textSprites[3], 5, headerText, 200, top + 10, 17);
        drawLabelCentered(textSprites[4], 0, bodyText, 200, top + 62, 300, 240, 0, 3);
    }

    // State 26: one step of the transition state 25 set up. It is ready after transitionFrames
    // steps; the state it leads to is prepared then (the glossary reads text bank 1, the
    // lessons start their loader).
    private static void updateTransition() {
        if (ready) return;
        if (++transitionStep < transitionFrames) return;
        transitionStep = transitionFrames;
        ready = true;
        if (nextState == 42) {
            GameBase.loadStrings(languageCode, 1);
        } else if (nextState == 33) {
            loadMode = 1;
            loadIndex = 0;
            loadCount = 31;
            loadingDone = false;
            returnScreen = 33;
            resumeGame = currentSlot >= 0 && saveData != null && saveData[currentSlot] != null;
            scrollReady = true;
            resultReady = true;
            progressMax = 200;
            progressValue = 0;
        }
    }

    // Closes the screen with two black bands growing from the top and bottom edges.
    private static void drawTransition() {
        if (!transitionVisible) return;
        int h = transitionFrames <= 0 ? 120 : 120 * transitionStep / transitionFrames;
        GameBase.setClip(0, 0, 400, 240);
        GameBase.setColor(0);
        GameBase.fillRect(0, 0, 400, h);
        GameBase.fillRect(0, 240 - h, 400, h);
        transitionRedraw = false;
    }

    /**
     * Resumes a game: the suspended one (adFlag, the glossary was opened from the pause menu;
     * its table is still in memory and resumeSettings reloads it at once) or the saved one the
     * player chose to continue (its stored settings are taken and the loader rebuilds the table
     * from the save, dirtyA).
     */
    private static void applyLoadedState() {
        if (!adFlag) dirtyA = true;
        resumeSettings();
        if (!adFlag) setState(12);
    }

    // Reads the three profile records back and, when the current profile holds a saved game, its
    // settings, so the menus after the lessons or the glossary and a resumed game see the stored
    // state again.
    private static void loadSavedGame() {
        openSaveRecords();
        if (currentSlot >= 0 && isSlotSaved()) loadSettings();
    }

    // A resumed career tournament (dirtyA) already holds its event settings from the save (bytes
    // 380-396, copied by loadSettings); only its entry fee comes from the table.
    private static boolean loadSavedStage() {
        if (!dirtyA || currentSlot < 0 || !isSlotSaved()) return false;
        baseLevel = fallbackStageTable[settings[6]][5];
        return true;
    }

    // Loader step 1: the finished table is let go before a new one is built. A suspended game
    // (adFlag) or a kept table (buttonPressed) keeps its table and seats.
    private static void clearStage() {
        if (adFlag || buttonPressed) return;
        player = null;
        battleData = null;
        activePiece = null;
        GameBase.freeMemory();
    }

    // After the lessons (animFrame 5 and up): the lesson table's actors and the assets only the
    // lesson loader used are dropped before the menus load again.
    private static void resetAnimations() {
        if (actors != null && actors[0] != null) unloadAssets();
    }

    // After each deal: a new hand starts its board reveal again at the first card; the cards
    // dealt now slide in (drawItems), which raises actionPending again once the last one stands.
    private static void moveCursor() {
        Cell[] board = player.getSlots();
        if (board == null || board.length == 0 || board[0] == null) boxLeft = 0;
        itemScrollWait = 0;
        actionPending = false;
        // The flop just dealt counts the hand seen to the flop (actionCounts 10 to 13).
        countStats();
    }

    // Leaving a career cash table: the stack the seat cashes out (playBattleSimulation, now in
    // baseLevel) goes back to the bankroll when the records are merged (applySlotBits adds
    // chipsDelta).
    private static void startSimulation() {
        chipsDelta = baseLevel;
    }

    // After every profile was wiped: the names and the 28 stats of each slot are read back from
    // the fresh records, as the loader does.
    private static void refreshSlots() {
        for (int i = 0; i < 3; ++i) {
            labels2[i] = new String(saveData[i], 9, 11).trim();
            readProfileStats(i, 20, saveData[i]);
        }
    }

    // While a type-13 row (big animated text) is on screen, the menu is drawn again every frame so
    // its animation moves.
    private static void tickAnimation2() {
        if (gameOver) needsRedraw = true;
    }

    // A confirmation that became pending after the soft keys were set hides the right one too.
    private static void updateSoftkeyState() {
        if (confirmPending) actionCode = -1;
    }

    // Lesson loader step 30: the fonts get the character map of pack /2 again.
    private static void loadTextLayout() {
        GameBase.openPack("/2");
        short[] layout = (short[]) GameBase.readData(5);
        GameBase.closePack();
        for (int i = 0; i < 4; i += 3) {
            if (textSprites[i] != null && layout != null) {
                textSprites[i].setCharMap(layout);
                textSprites[i].setCharSpacing(3);
            }
        }
    }

    // Lesson loader step 0 with a profile: the player's own look (bytes 959-963) is read back;
    // without one the default look is set.
    private static void loadGame(boolean ownLook) {
        if (ownLook) restoreTable();
        else initNewGame();
    }

    // The map (screen 4) leaves its event list: the slot menu closes and its buttons are built
    // again next time.
    private static void closeMap() {
        slotMenuOpen = false;
        scrolling = false;
        slotButtonAreas = null;
    }

    // The map opens in the given cursor state with no event chosen and the list at its top.
    private static void resetMap(int state) {
        cursorState = state;
        selectedSlot = -1;
        listScroll = 0;
        closeMap();
    }

    // Screen 4 draws itself; after its input the pending pop-up and the soft keys go on top.
    private static void finishMapScreen() {
        if (finished) drawPopup();
        paintSoftkeys();
    }

    // The paged text viewer of Help (screen 2) and Hand rankings (screen 28): number of pages,
    // title string and the last page the arrows lead to; it opens on the first page.
    private static void setTiming(int pages, int titleId, int limit) {
        pageTotal = pages;
        titleTextId = titleId;
        pageLimit = limit;
        cursor = 0;
    }
}
