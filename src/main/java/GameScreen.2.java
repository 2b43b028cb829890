/**
 * Every field here is static, so the state is shared by all GameScreen instances and persists
 * between uses unless it is reset.
 */
public final class GameScreen extends GameBase {
    /**
     * Final fixes only the array reference, so its cells can still be overwritten. In every row
     * the last value is twice the one before it, as with 100 and 200 in the fourth row. Column 0
     * runs 6 to 11, and fallbackStageTable continues from 12.
     */
    public static final int[][] bidTable = {
            {6, 10, 4, 0, 50, 200, 1, 2}, {7, 30, 5, 0, 100, 500, 5, 10}, {8, 50, 7, 1, 1000, 5000, 10, 20},
            {9, 70, 8, 1, 4000, 8000, 100, 200}, {10, 90, 8, 1, 6000, 100000, 300, 600},
            {11, 100, 8, 1, 50000, 250000, 500, 1000}};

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

    private static int frameCount = 0;
    private static int frameTimer = -1;
    private static Sprite[] buttonSprites2 = null;
    private static byte buttonStateA = -1;

    private static int counter = 0;
    private static byte lastKind = 0;
    private static byte activePlayer = 0;
    private static byte lastRank = 0;
    public static byte defaultCellA = -1;
    public static byte betLevel = -1;
    private static byte rankIndex = -1;
    private static byte colIndex = -1;
    public static byte cardSet = -1;
    private static Sprite currentItem = null;
    private static AnimationPlayer cardAnimator = null;
    private static int frameCounter = 0;
    private static int choiceCount = 0;
    private static boolean hasBonus = false;
    private static boolean quitRequested = true;
    private static boolean alternateTimeout = false;
    private static long deadline = -1;
    private static boolean isActive = false;
    private static int dropTimer = -1;
    private static int columnIndex = 0;
    private static int currentPage = 0;
    private static boolean hasFocus = true;
    private static String inputText = "";
    private static int dragStartX = 0;
    private static int dragStartY = 0;
    private static String hintText = "";
    private static boolean hasSelection = false;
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
    /**
     * This field starts at 1 rather than 0 and has package access, unlike the private fields
     * around it.
     */
    static int dirtyFlags = 1;
    private static String currentText = "";
    private static boolean scrolling = false;

    public static int currentSlot = 0;
    private static int pendingCursor = 0;

    private static boolean gameOver = false;

    private static int moveCount = 0;

    private static boolean hintVisible = false;
    private static boolean animating = false;

    private static int[] abilityCodes = null;

    private static boolean enabled = true;

    private static boolean deferredQuit = true;

    private static boolean dirty = false;

    private static boolean hasSelection2 = false;
    private static int fadeTimer = -1;

    private static int languageIndex = -1;
    /**
     * Seven entries; the trailing comma adds no element. languageIndex starts at -1, which cannot
     * index this array until it is set.
     */
    private static String[] itemNames = {"/EN", "/FR", "/DE", "/ES", "/IT", "/PT", "/PL",};

    private static int lastHostState = -1;
    private static int keyboardMode = -1;

    private static int endRow = -1;

    private static int endCol = -1;

    private static int dragIndex = -1;
    private static boolean englishSelected = false;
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

    public static int difficulty = 0;
    private static boolean musicOn = true;
    public static boolean fullscreen = false;
    private static boolean hovering = false;
    private static boolean adFlag = false;
    private static boolean isPaused = false;
    private static boolean buttonPressed = false;
    private static byte lastDirection = -1;
    /**
     * actors, actorFrames, actorStates, xOffsets, yOffsets and flipFlags all have nine entries, so
     * an index from 0 to 8 is valid in each. Resizing one means resizing the rest.
     */
    private static Actor[] actors = new Actor[9];
    private static int[] actorFrames = new int[9];
    private static int[] actorStates = new int[9];
    private static Sprite focusItem = null;
    private static boolean confirmed = false;
    private static boolean cancelled = false;
    private static int[] xOffsets = {0, 2, 0, 2, 0, 2, 0, 2, 0};
    private static int[] yOffsets = {0, 0, 1, 0, 3, 2, 0, 2, 0};
    private static int[] flipFlags = {0, 1, 0, 1, 0, 1, 0, 0, 1};
    private static int scrollOffset2 = 40;
    /**
     * This array, labelOffsets and actorOffsets each hold 18 values, two for each of the nine
     * entries in the arrays above.
     */
    private static int[] markerOffsets = {27, -4, 0, 0, 4, 12, 0, 0, 0, 0, 0, 0, 0, 0, -6, 12, 0, 0};
    private static int[] labelOffsets = {35, -29, 2, -36, 57, 5, 5, 31, 7, 29, -7, 31, -7, 31, -25, -24, -6, -38};
    /**
     * This array is read as nine pairs, with entry i at indices 2i and 2i + 1. Entry 3 is (18, 0)
     * and entry 5 is (27, 1).
     */
    private static int[] actorOffsets = {0, 0, 0, 0, 9, 0, 18, 0, 27, 0, 27, 1, 18, 1, 9, 1, 0, 1};
    private static int cornerIndex = 0;
    private static boolean endFlagA = false;
    private static boolean canceled = false;
    private static boolean hasSecondaryMenu = false;
    private static short[][] levelData = {{6, 8}, {10}, {11}};
    /**
     * Rows hold five bytes. The value 127 is Byte.MAX_VALUE and appears either at row ends or
     * filling a whole row. The four tables have 8, 11, 12 and 13 rows, so a row index valid in one
     * may be out of range in another.
     */
    private static byte[][] levelsA = {{127, 127, 127, 127, 127}, {127, 127, 127, 127, 127}, {127, 127, 127, 127, 127},
            {20, 12, 38, 127, 127}, {20, 12, 38, 35, 127}, {20, 12, 38, 35, 26}, {20, 12, 38, 35, 26},
            {20, 12, 38, 35, 26},};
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
    private static boolean fading = false;
    private static int pointerX = -1;

    private static int pointerY = -1;
    private static int lastPointerX = -1;
    private static int lastPointerY = -1;
    private static int dragStartX2 = -1;
    private static int dragStartY2 = -1;
    /**
     * The boolean arrays start all false. The button and command arrays have ten slots, while
     * blockedA, blockedB and keyPressed have three.
     */
    private static boolean[] buttonFlags = new boolean[10];
    private static boolean[] buttonPressed2 = new boolean[10];
    private static boolean[] keyHeld = new boolean[10];
    private static boolean[] blockedA = new boolean[3];
    private static boolean[] blockedB = new boolean[3];
    private static boolean[] keyPressed = new boolean[3];
    private static boolean[] buttonEnabled = new boolean[10];
    private static boolean[] cmdFlags = new boolean[10];
    private static boolean[] markedC = new boolean[10];
    private static boolean flagA = false;
    private static boolean flagB = false;
    private static boolean flagC = false;
    private static boolean checkOnly = false;
    private static int[] cardIndices = {0, 1, 400, 160};
    private static boolean hasCustomSetting = false;
    /**
     * Both arrays start filled with null, so each slot needs a null check before use.
     */
    private static Sprite[] overlaySprites = new Sprite[41];
    private static Sprite[] bonusPool = new Sprite[6];
    private static boolean exitHandled = false;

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
}
