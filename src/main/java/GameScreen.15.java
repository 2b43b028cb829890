import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller in which all state is static. updateState runs one step of a state machine
 * keyed on GameBase.currentState, with sub-screens chosen by screenId and inputMode.
 */
public final class GameScreen extends GameBase {
    private static int storedIndex;
    private static int menuMode;
    private static int[][] layoutTable;
    private static int pendingScreen;
    static Sprite[] frameSprites;
    private static Sprite[] buttonSprites2;
    static Sprite[] textSprites;
    static Sprite[] allSlots;
    private static String[] labels;
    public static boolean soundEnabled;
    public static boolean sfxEnabled;
    private static int scrollOffset3;
    public static byte playMode;
    private static int blinkTimer;
    private static boolean needsRedraw2;
    public static int[] settings;
    private static int phase2;
    private static boolean pauseFlag;
    private static int screenId;
    private static int menuIndex;
    private static byte gameMode;
    private static byte buttonStateA;
    private static byte buttonStateB;
    private static byte inputMode;
    private static byte animPhase;
    private static int activeItem;
    public static BattleState player;
    private static int choiceIndex;
    private static int choiceCount;
    public static boolean needsRedraw;
    private static boolean dirty3;
    private static int animFrame;
    private static boolean confirmPending2;
    private static boolean gameOver2;
    private static boolean dirtyA;
    private static boolean dirtyB;
    public static boolean backRequested;
    private static boolean autoMode;
    private static int bonusCount;
    private static int bonusIndex;
    private static int comboCount;
    private static int elapsedTicks;
    private static int[] textWidths;
    private static int maxCombo;
    private static int[] actionCounts;
    private static int rewardIndex;
    private static int lastScore;
    private static int focusIndex;
    private static int panelX;
    private static byte[][] saveData;
    private static int halfHeight;
    private static String messageText;
    public static boolean finished;
    private static int fadeAlpha;
    private static int animFrame2;
    private static int animFrame4;
    private static boolean quitRequested;
    private static boolean alternateTimeout;
    private static long deadline;
    private static int[] menuStack;
    private static int stackDepth;
    private static int playIndex;
    private static int betBonus;
    private static int betLevel;
    private static int blockCount;
    private static int highlightY;
    private static int scrollStart;
    private static int historyCount;
    private static int gaugeValue;
    private static int progressValue;
    private static int progressMax;
    private static int animFrame3;
    private static int blinkCounter;
    private static int bonusMultiplier;
    static int dirtyFlags;
    private static String[] labels2;
    public static int[][] betTable;
    public static int currentSlot;
    private static int activeAction;
    private static int confirmStep;
    private static boolean hintVisible;
    private static int fadeTimer;
    private static String hintLine1;
    private static String hintLine2;
    private static String languageLabel;
    private static boolean enabled;
    private static String footer;
    private static int languageIndex;
    private static boolean confirmPending;
    private static String languageCode;
    private static String[] categoryNames;
    private static boolean introShown;
    private static int pageIndex;
    private static int pageCount;
    private static int[] abilityCodes;
    private static String[] itemNames;
    private static int lastHostState;
    private static int keyboardMode;
    private static int endCol;
    private static boolean englishSelected;
    private static boolean hasSave;
    private static boolean adFlag;
    private static boolean buttonPressed;
    private static byte lastDirection;
    private static int transitionType;
    private static int transitionStep;
    private static int transitionFrames;
    private static int pendingTransition;
    private static boolean transitioning;
    private static boolean ready;
    private static boolean transitionVisible;
    private static boolean transitionRedraw;
    private static int dirtyMask;
    private static Image backgroundImage;
    protected static Graphics graphics;
    private static boolean endFlagA;
    private static boolean canceled;
    private static boolean debugFlag;
    private static int currentLevel;
    private static String pageTitle;
    private static byte[][] activeLevels;
    private static boolean fading;
    private static int pointerX;
    private static int pointerY;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int dragStartX2;
    private static int dragStartY2;
    private static int hitIndex;
    private static int[][] buttonRects;
    private static int[][] downKeys;
    private static boolean hitEnabled;
    private static int gridHitIndex;
    private static int[][] gridCells;
    private static boolean dragging;
    private static int[][] frameRects;
    private static boolean[] buttonFlags;
    private static boolean[] buttonPressed2;
    private static boolean[] keyHeld;
    private static boolean[] blockedB;
    private static boolean[] keyPressed;
    private static int[][] buttonRects2;
    private static boolean[] buttonEnabled;
    private static boolean[] cmdFlags;
    private static boolean[] markedC;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean checkOnly;
    private static int touchX;
    private static int touchY;
    private static int[] cardIndices;
    private static boolean hasCustomSetting;
    private static Sprite[] overlaySprites;
    private static String selectedText;
    public static int difficulty2;
    private static int inputCounter;
    private static int rewardCount;
    private static boolean exitHandled;
    private static int nextState;
    private static int lastSelection;
    private static int extraStep;
    private static int extraCount;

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
                        if (flagA && isPointerInRect(cardIndices) && player.getCurrentUnit().canAct()
                                && difficulty2 != 1) flagC = true;
                        if (flagB && isPointerInRect(cardIndices) && player.getCurrentUnit().canAct())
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
                        frameSprites[0].drawAnim(GameBase.screenGraphics, 0, 0, 0, 0, 0, 0);
                    }
                    elapsedTicks += GameBase.frameDelta;
                    // elapsedTicks adds up frameDelta each frame. The first panel stays on screen
                    // until 2700 units have passed, then the language and shared sprites are
                    // loaded.
                    if (elapsedTicks >= 2700) {
                        initSprites();
                        System.out.println("s_curLanguage " + languageIndex);
                        // Any language index outside 0 to 4 falls back to "/EN".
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
                                        // rewardCount of 28 returns to the root menu. Otherwise
                                        // the menu at stack depth 1 is reopened.
                                        if (rewardCount == 28) {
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
                        for (int j = 0; j < player.getItemCount(); j++) {
                            if (player.hasItem(j) && player.getItem(j).isVisible()) {
                                i1 += textSprites[2].getLineHeight() + textSprites[2].getLineSpacing();
                                textSprites[0].setPalette(0);
                                textSprites[0].drawString(GameBase.screenGraphics, player.getItem(j).getName(),
                                        20, i1, 20);
                                textSprites[0].drawString(GameBase.screenGraphics,
                                        String.valueOf(player.getItem(j).getValue()), 220, i1, 20);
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
                                    GameBase.loadStrings(languageCode, 2);
                                    backRequested = true;
                                }
                                if (buttonPressed) buttonPressed = false;
                                if (adFlag) adFlag = false;
                                else backRequested = false;
                                needsRedraw = true;
                                setActiveSide(lastDirection);
                                setState(16);
                                dirtyA = false;
                                dirtyB = false;
                            } else if (player.getPhase() == 1) {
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
                    setActiveSide((byte) 1);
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
                    activeAction = GameBase.getAction();
                    // confirmStep 0 and 1 show the result page without and with its flag, and 2
                    // shows the summary. Any later step forces action 18, so the loop below
                    // advances on its own.
                    if (confirmStep == 0) showResultPage(false);
                    else if (confirmStep == 1) showResultPage(true);
                    else if (confirmStep == 2) showSummaryPage();
                    else activeAction = 18;
                    // Keys 5, 11 and 18 and the first frame button all advance a page. Every
                    // advance redraws the screen.
                    if (keyPressed[0] || activeAction == 5
                            || activeAction == 11 || activeAction == 18) {
                        activeAction = -1;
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
                        // Past the last page the results flow ends. Without settings[4] == 1 it
                        // goes to menu 1 on a two-level stack. Otherwise menu 74 opens at the root
                        // when settings[0] >= 7, settings[5] == 0 and a save exists, else the menu
                        // on top of the stack reopens. In both settings[4] == 1 cases the slot
                        // header is written.
                        if (confirmStep > 3) {
                            dirty3 = false;
                            if (settings[4] != 1) {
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
                case 34: {
                    renderFrame2();
                    int b1 = GameBase.getAction();
                    setSoftkeys(4, -1);
                    if (markedC[0] || b1 == 18
                            || GameBase.softkeyPressed) {
                        lastSelection = 34;
                        setState(27);
                        dirtyMask = 0xffffffff | 4;
                    } else if (keyHeld[1] || b1 == 12
                            || b1 == 4 || b1 == 5 || b1 == 11) {
                        // Keys 12 and 4 move to the next level, clamped at the last one. The extra
                        // flow at the last level runs only for actions 5 and 11 or a pointer tap.
                        if (b1 != 5 && b1 != 11 && (!isPointerInVerticalRange() || currentLevel != activeLevels.length - 1)) {
                            if (++currentLevel >= activeLevels.length) currentLevel--;
                            else needsRedraw = true;
                            buildSlots(currentLevel);
                            pageTitle = getLevelTitle(currentLevel);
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
                    } else if (keyHeld[0] || b1 == 10
                            || b1 == 3 || b1 == 5 || b1 == 11) {
                        // The level index is clamped at 0 and redraws only when it actually
                        // changes.
                        if (--currentLevel < 0) currentLevel++;
                        else needsRedraw = true;
                        buildSlots(currentLevel);
                        pageTitle = getLevelTitle(currentLevel);
                        computePageCount();
                    } else if (b1 == 8 || b1 == 1) {
                        // pageIndex stays within 0 to pageCount - 1 here.
                        if (pageIndex > 0) {
                            pageIndex--;
                            needsRedraw = true;
                        }
                    } else if (b1 == 14 || b1 == 2) {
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
                    }
                    if (keyHeld[0] || i == 3
                            || i == 10) {
                        if (pageIndex > 1) pageIndex--;
                        else if (pageIndex == 1) pageIndex = pageCount;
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
                        textSprites[0].prepareText(selectedText);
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
                        languageIndex = detectLocale();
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
                        // An index outside 0 to 4 leaves languageCode as it was and loads no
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
}
