public final class GameScreen extends GameBase
{
    private static int stateTimer;
    private static int[][] fallbackStageTable;
    private static int[][] grid;
    static Sprite[] frameSprites;
    static Sprite[] buttonSprites;
    private static Sprite[] hudSprites;
    private static Sprite[] buttonSprites2;
    static Sprite[] textSprites;
    static Sprite[] effectSprites;
    static Sprite[] spriteGroupA;
    static Sprite[] bossSprites;
    public static boolean soundEnabled;
    private static boolean dirty2;
    public static byte nextPhase;
    private static int cursorIndex;
    private static boolean needsRedraw2;
    private static StringBuffer nameBuffer;
    public static int[] settings;
    public static int currentWaypoint;
    private static int animStep;
    private static int screenId;
    private static int tickCounter;
    private static byte attackStat;
    private static byte columnIndex2;
    private static int animFrame4;
    public static BattleState player;
    private static int betBonus;
    private static int gaugeValue;
    public static int selectedIndex;
    private static BitStream battleData;
    private static BitStream activePiece;
    private static int animTick;
    private static String pageText;
    public static boolean needsRedraw;
    private static boolean dirty3;
    private static int animFrame;
    private static boolean dirtyA;
    private static boolean dirtyB;
    public static boolean backRequested;
    private static int elapsedTicks;
    private static int cursorY;
    private static int boxTop;
    private static boolean actionPending;
    private static Sprite currentItem;
    private static Sprite[] animFrames;
    private static AnimationPlayer cardAnimator;
    private static int returnPhase;
    private static AnimationPlayer extraLoader;
    private static int bestScoreB;
    private static int bestScoreC;
    private static int actionTimer;
    private static int musicStartDelay;
    private static byte[][] saveData;
    public static boolean finished;
    private static boolean wasPaused;
    private static int effectCounter;
    private static int comboCount;
    private static boolean hasBonus;
    private static boolean[] buttonLatch;
    private static int[] menuIds;
    private static int[] menuStack;
    private static int stackDepth;
    private static int activeItem;
    private static int choiceCount2;
    private static int halfHeight;
    private static int highlightY;
    private static int cursorX2;
    private static boolean initialized;
    private static int cursorY2;
    private static int currentPage;
    private static int pageOffset;
    private static boolean textEntryActive;
    private static String inputText;
    private static short[][] menuTable;
    // packed bit flags, stored little-endian in save bytes 5..8
    private static int flagBits;
    private static int bonusCount;
    private static int bonusIndex;
    private static int hitCount;
    static int dirtyFlags;
    private static String[] labels2;
    public static int currentSlot;
    private static int pendingScroll;
    private static int returnX;
    private static int returnY;
    private static int moveCount;
    private static boolean endFlagB;
    private static boolean isCompleted;
    private static boolean hasSelection2;
    private static AnimationPlayer[] animations;
    private static short[] textWidths;
    private static int languageIndex;
    private static String languageCode;
    private static boolean playMIDI;
    private static boolean splitImage;
    private static int dirtyMask;
    private static boolean endFlagA;
    private static Sprite[] overlaySprites;
    private static int scrollStart;
    private static boolean hasFocus;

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
                    for (int j = 0; j < player.actors.length; ++j) {
                        player.actors[j] = null;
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
                for (int l = 0; l < player.actors.length; ++l) {
                    if (player.actors[l] != null) {
                        player.actors[l].images = null;
                    }
                }
                for (int i2 = 0; i2 < 29; ++i2) {
                    effectSprites[i2] = null;
                }
            }
            for (int i2 = 0; i2 < 29; ++i2) {
                spriteGroupA[i2] = null;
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
    private static int resolveWaypoint() {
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
        for (int i = 0; i < sprite.getGroupSize(n); ++i) {
            final int frame = sprite.getGroupFrame(n, i);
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
        for (int i = 0; i < sprite.getGroupSize(n); ++i) {
            final int frame = sprite.getGroupFrame(n, i);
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
                (currentItem = createPanel(5, 0)).selectPalette(0);
                GameBase.closeArchive();
                break;
            }
            case 6: {
                animFrames = new Sprite[4];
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
                final short[] layout = (short[])GameBase.readObject(5);
                textSprites[3].setLayout(layout);
                textSprites[3].buildCache(3);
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
                    buildFrames(buttonSprites2[0], 0, 0, -1, true);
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
                    readSlotStats(i4, 20, saveData[i4]);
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
                // bonus of 20000000 sets the row's flag bit and opens screen 90. Mode 3 advances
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
                    else if (settings[4] == 2) {
                        navigateState(2);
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
        if (menuTable[menuStack[stackDepth]][0] == 2 || (GameBase.gameMode == 16 && n == 78)) {
            GameBase.loadStrings(languageCode, 2);
        }
        if (++stackDepth <= 10) {
            pushMenu(n);
        }
        else {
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
                    currentPage = ((textWidths[0] % 13 < 3) ? n2 : (n2 + 1));
                    pageOffset = 0;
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
}
