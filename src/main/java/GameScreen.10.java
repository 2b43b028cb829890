import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameBase {
    private static int cursorX3;
    private static int actionCode;
    public static final int[][] bidTable;
    private static int[][] fallbackStageTable;
    private static int[][] grid;
    private static GloftTHM2 midlet;
    static Entity[] entities;
    public static boolean soundEnabled;
    public static boolean sfxEnabled;
    public static byte phase;
    private static int cursorIndex;
    private static boolean needsRedraw2;
    private static StringBuffer nameBuffer;
    private static byte caseToggle;
    public static int[] settings;
    private static int menuMode;
    private static int screenId;
    private static byte currentMode;
    private static byte inputMode;
    private static int animFrame4;
    private static int barX;
    public static Player player;
    private static int baseLevel;
    private static int barY;
    private static BattleData battleData;
    private static int comboTimer;
    public static boolean needsRedraw;
    private static boolean pendingPrompt;
    private static boolean dirtyA;
    public static boolean backRequested;
    private static int pendingScroll;
    public static byte defaultCellA;
    public static byte betLevel;
    public static byte cardSet;
    private static AnimationPlayer cardAnimator;
    private static int panelX;
    private static int[] bestTurns;
    private static int animFrame;
    private static int animFrame2;
    private static int animFrame3;
    private static int animFrame5;
    private static int comboCount;
    private static int actionTimer;
    private static int elapsed;
    private static int focusIndex;
    private static byte[][] saveData;
    public static boolean finished;
    private static int repeatCount;
    private static String moreGamesUrl;
    private static boolean hasBonus;
    private static boolean quitRequested;
    private static boolean alternateTimeout;
    private static boolean[] buttonLatch;
    private static int[] menuStack;
    private static int stackDepth;
    private static int dropTimer;
    private static int activeItem;
    private static int choiceCount2;
    private static int columnIndex;
    private static int currentPage;
    private static short[][] menuTable;
    private static int extraCount;
    private static int extraStep;
    private static int detailIndex;
    static int dirtyFlags;
    private static String[] labels2;
    public static int[][] betTable;
    public static int currentSlot;
    private static int activeAction;
    private static int backTimer;
    private static int returnX;
    private static int returnY;
    private static boolean gameOver;
    private static int bonusBase;
    private static boolean hintVisible;
    private static boolean deferredQuit;
    private static String languageCode;
    private static boolean modeSaved;
    private static boolean slotDirty;
    private static byte savedMode;
    private static int transitionStep;
    private static int dirtyMask;
    protected static Graphics graphics;
    private static boolean screenCleared;
    private static int holdTimer;
    private static int hitIndex;
    private static int[][] buttonRects;
    private static int[][] downKeys;
    private static boolean[] keyHeld;
    private static boolean[] keyPressed;
    public static int difficulty2;
    private static int soundState;
    private static boolean exitHandled;
    private static int nextState;
    private static int lastSelection;
    private static int pageIndex;
    private static int pageScroll;

    /**
     * Handles left/right input on the menu item at idx. Type 7 cycles an option. Type 43 changes
     * the bid in bonusBase by a step that grows while the key is held.
     */
    private static void updateAttack(int idx) {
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
                        || isKeyDown(3)  || isKeyDown(10)
                        || isKeyDown(4)  || isKeyDown(12))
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
                        || wasKeyReleased(3) || wasKeyReleased(10)
                        || wasKeyReleased(4) || wasKeyReleased(12)) {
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
    private static void updateInput() throws Exception {
        // Screens 24, 25, 26, 49 and -1 do not set dirty bit 1; every screen sets bit 16.
        if (screenId != 24 && screenId != 49 && screenId != 26 && screenId != -1 && screenId != 25)
            dirtyFlags |= 1;
        dirtyFlags |= 16;
        if (gameOver) tickAnimation();
        if (screenId == 3) {
            if (keyHeld[0] || keyStates[3] > 0 || keyStates[10] > 0) {
                clearKeys();
                currentPage--;
                // Paging wraps in both directions over columnIndex pages.
                if (currentPage < 0) currentPage = columnIndex - 1;
                dirtyMask |= 1;
            } else if (keyHeld[1] || keyStates[4] > 0 || keyStates[12] > 0) {
                clearKeys();
                currentPage++;
                if (currentPage >= columnIndex) currentPage = 0;
                dirtyMask |= 1;
            }
        }
        // Confirm is ignored once stackDepth reaches 10.
        if ((checkHit(buttonRects) && screenId != 7
                || checkHit(downKeys) && screenId != 11
                || keyPressed[0] || activeAction == 18 || activeAction == 5 || activeAction == 11)
                && stackDepth < 10) {
            if (GameBase.platform == 9 && screenId == 48 && !isSoundOn(0) && hintVisible) {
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
                resetCardAnim();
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
                    pendingPrompt = true;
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
                if (GameBase.platform == 16) {
                    GameBase.playSound(languageCode, 3);
                    backRequested = false;
                    needsRedraw = true;
                    baseLevel += bonusBase;
                    battleData.writeInt(bonusBase);
                    battleData.flush();
                    battleData.writeByte((byte) 1);
                    setStat(1, getStat(1) - bonusBase);
                    animFrame4 -= bonusBase;
                    player.loadFrom(battleData, 0);
                    player.reset();
                    inputMode = -1;
                    setSoftkeys(4, -1);
                    applyOutcome((byte) 1);
                    return;
                } else {
                    setStat(1, getStat(1) - bonusBase);
                    setState(12);
                    return;
                }
            } else if (screenId == 42) {
                if (Connection.isConnected()) {
                    GameBase.playSound(languageCode, 5);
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
                saveData[currentSlot][962] = defaultCellA ;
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
                            if (GameBase.platform != 16) {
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
                            GameBase.playSound(languageCode, 5);
                            releaseResources();
                            return;
                        case 6: {
                            needsRedraw = true;
                            stopAudio();
                            Connection.reset();
                            Connection.setMode(0);
                            Connection.setBackground(GameBase.background);
                            return;
                        }
                        case 13:
                            nameBuffer = new StringBuffer(labels2[0]);
                            handleMenuAction(action);
                            needsRedraw = true;
                            return;
                        case 18:
                            nextState = 42;
                            transitionStep = 1;
                            if (GameBase.platform != 9) {
                                modeSaved = true;
                                if (currentMode != 21) {
                                    savedMode = currentMode;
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
                            transitionStep = 1;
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
                            slotDirty = false;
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
                                resetCardAnim();
                                difficulty2 = 0;
                                break;
                            }
                            restoreTable();
                            loadSlot();
                            action = 152;
                            break;
                        case 103:
                            dropTimer = action;
                            initNewGame();
                            restoreTable();
                            resetCardAnim();
                            cardAnimator.setSize(200, 221);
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
                            pendingPrompt = false;
                            settings[4] = 1;
                            if (isSlotSaved()) {
                                loadSlot();
                                // After loading, the stage is resumed only for mode 1 with a
                                // kind-0 stage.
                                if (settings[4] == 1 && settings[5] == 0) {
                                    resumeStage();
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
                            GameBase.playSound(languageCode, 5);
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
                                resetCardAnim();
                            } else {
                                stackDepth--;
                                pushMenu(menuStack[stackDepth]);
                            }
                        }
                        needsRedraw = true;
                    }
                    break;
            }
        } else if (keyPressed[1] || activeAction == 19) {
            GameBase.drawImage(GameBase.background, 0, 0, 400, 240);
            dirtyFlags |= 8;
            gameOver = false;
            if (GameBase.platform == 9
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
            if (screenId == 43 && GameBase.platform == 16) {
                return;
            }
            // A level is popped only when depth is above 0 and the current row's column 5 is not
            // -1. At depth 0 with backRequested, the softkeys saved in returnX/returnY are
            // restored instead.
            if (stackDepth > 0 && menuTable[menuStack[stackDepth]][5] != -1) {
                playMusic(1, 15, 1, sfxEnabled ? 100 : 0, 0);
                if (menuTable[menuStack[stackDepth]][0] == 2) GameBase.playSound(languageCode, 2);
                if (menuTable[menuStack[stackDepth]][0] == 25) GameBase.playSound(languageCode, 3);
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
        if (checkHit(buttonRects) || keyHeld[0] || activeAction == 3 || activeAction == 10) {
            // Adding maxValue before the shift keeps the operand non-negative, so % never yields a
            // negative index. With maxValue 3: 0 moves left to (0+3-1)%3 = 2, and 2 moves right to
            // (2+3+1)%3 = 0.
            settings[idx] = (settings[idx] + maxValue - 1) % maxValue;
            needsRedraw = true;
            playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
        } else if (keyHeld[1] || activeAction == 4 || activeAction == 12) {
            settings[idx] = (settings[idx] + maxValue + 1) % maxValue;
            needsRedraw = true;
            playMusic(1, 13, 1, sfxEnabled ? 100 : 0, 0);
        }
    }
}
