import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final, so it cannot be subclassed. Every field except queuedStep is static, so that state is
 * shared by all GameScreen objects and outlives any one of them.
 */
public final class GameScreen extends GameBase
{
    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private static int currentSlot;
    /**
     * Like every field here, this starts at Java's default (0, false or null) until some code
     * assigns it. Reads before that assignment see that default.
     */
    private static int activeAction;
    /**
     * Public and static, so any class can replace or change this table. It stays null until
     * assigned, so indexing it earlier throws NullPointerException.
     */
    public static int[][] bidTable;
    private static int[][] downKeys;
    private static int[][] frameRects;
    private static int[] pageCounts;
    private static int keyboardMode;
    private static int difficulty;
    private static GloftTHM2 midlet;
    /**
     * Package-visible sprite arrays that classes in the same package can reassign. Each stays null
     * until assigned.
     */
    static Sprite[] effectSprites;
    static Sprite[] textSprites;
    private static Sprite[] allSlots;
    private static Sprite[] overlaySprites;
    static Sprite[] buttonSprites;
    static Sprite[] buttonSprites2;
    static Sprite[] frameSprites;
    static Sprite[] bonusPool;
    private static String[] labels;
    /**
     * Public flags, so their state can change outside this class between any two reads here.
     */
    public static boolean scrolling;
    public static boolean messageHasTitle;
    private static boolean hasHint;
    private static int pageIndex;
    /**
     * Public byte. Any writer must keep it within -128..127, since wider ints are truncated by a
     * cast to byte.
     */
    public static byte caseToggle;
    private static int currentPage;
    private static boolean hintVisible;
    private static int[] pageStars;
    private static StringBuffer inputBuffer;
    private static byte rankIndex;
    public static int[] xOffsets;
    public static int[] yOffsets;
    public static int startPos;
    private static int endRow;
    private static boolean inputLocked;
    private static int endCol;
    private static int fadeTicks;
    /**
     * These step values are bytes, limited to -128..127. Incrementing one past 127 wraps it to
     * -128, and that must be kept in mind wherever they are counted up.
     */
    private static byte cycleStep;
    private static byte phaseStep;
    private static byte turnStep;
    private static byte moveStep;
    private static byte lastDirection;
    private static byte nextDirection;
    private static byte columnStep;
    private static int choiceCount;
    private static int tickCounter;
    public static Scene scene;
    private static int historyCount;
    private static int dragStartX;
    private static int dragStartY;
    public static int returnX;
    private static BitStream battleData;
    private static BitStream activePiece;
    private static byte[] rawData;
    private static boolean confirmPending;
    /**
     * Public flag that other classes can set or clear at any time.
     */
    public static boolean hasSecondaryMenu;
    private static int lastNote;
    private static byte menuStyle;
    private static boolean ready;
    private static String messageText;
    private static String headerText;
    private static boolean hasSelection;
    /**
     * Public and separate from paused. The two flags can disagree, since nothing shown ties them
     * together.
     */
    public static boolean pauseFlag;
    private static boolean quitRequested;
    private static int menuType;
    private static boolean gameOver;
    private static boolean themed;
    private static boolean scrollReady;
    private static boolean englishSelected;
    public static boolean debugFlag;
    private static boolean hasFocus;
    private static int detailIndex;
    private static boolean transitioning;
    private static int menuMode;
    private static int flagBits;
    private static int repeatCount;
    private static boolean endingTurn;
    private static boolean actionPending;
    private static boolean dragging;
    private static byte columnIndex;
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
    public static byte gameMode;
    private static Sprite currentItem;
    private static Sprite[] iconSprites;
    private static Animation mainAnimation;
    private static int endTimer;
    private static int gaugeValue;
    private static int dropTimer;
    private static int comboTimer;
    private static boolean cycleDirty;
    private static Animation effectAnimation;
    private static int elapsed;
    private static int confirmedCount;
    private static int[] spritePalette;
    private static int[] effectWrap;
    private static int bonusIndex;
    private static int rebuyTimer;
    private static int[] effectOffX;
    private static int[] effectOffY;
    private static int drawnMask;
    private static int dragStartX2;
    private static int[] buttonRects;
    private static int[] effectDelay;
    private static int hitIndex;
    private static int itemCount;
    private static int slideRange;
    private static int fadeLevel;
    private static int bestScore;
    private static int highlightY;
    private static int cursorX;
    private static int cursorX2;
    public static int[] captionOffsets;
    private static int selectedIndex;
    private static int selectedCount;
    private static int cursorY;
    /**
     * A static reference to one GameScreen. While it is set, that object stays reachable for as
     * long as the class is loaded, even after the screen is no longer shown.
     */
    private static GameScreen instance;
    private static byte[][] levelsA;
    private static int cursorY2;
    private static int[] insets;
    private static boolean secondaryFocus;
    private static String selectedText;
    public static boolean showOverlay;
    private static boolean exitHandled;
    private static int cursorX3;
    private static int cursorY3;
    private static int cornerIndex;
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
    private static boolean confirmed;
    private static String bodyText;
    private static boolean cancelled;
    private static boolean finished;
    /**
     * A long, unlike the int timers above, so it can hold values past 2,147,483,647 without
     * wrapping.
     */
    private static long startTime;
    private static boolean wasPaused;
    private static boolean[] buttonFlags;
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
    private static String currentText;
    private static boolean showBackground;
    private static short[][] tileMap;
    private static int elapsedTicks;
    private static int elapsedTime;
    private static int blurbIndex;
    private static int sparkleY;
    private static int prevAction;
    private static int barWidth;
    private static int barHeight;
    private static int actionTimer;
    private static int keyHeld;
    private static int sparkleCount;
    private static int festivalIndex;
    private static int dustX;
    private static int eventCount;
    private static int state;
    static int rightButtonState;
    private static String statusText;
    private static boolean musicOn;
    private static String[] labels2;
    private static int rowTotal;
    /**
     * Public 2D array. Rows may differ in length, and each row is null until assigned separately.
     */
    public static int[][] saveData;
    public static int difficulty2;
    private static int topScore;
    private static int bestTurnA;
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
    private static int languageIndex;
    private static int keyRow;
    private static boolean fullscreen;
    private static boolean modeSwitched;
    private static int frameLimit;
    private static boolean buttonPressed;
    private static boolean buttonState;
    private static boolean buttonEnabled;
    private static int[] musicIds;
    private static int goldAmount;
    private static int betAmount;
    private static Animation[] animations;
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
    private static String[] itemNames;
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
    private static Tile[][] tileGrid;
    private static Tile[] tiles;
    private static int[] tileX;
    private static int[] tileY;
    private static int tileCount;
    private static Actor[] actors;
    private static int[] actorStates;
    private static int[] actorOffsets;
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
    private static byte[][] levelsB;
    private static byte[][] levelsC;
    private static byte[][] levelsD;
    private static byte[][] activeLevels;
    private static byte[][] cellsA;
    private static byte[][] cellsB;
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
    private static int[][] slotGrid;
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
}
