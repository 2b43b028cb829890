/**
 * The per-frame game driver; all of its state is static apart from queuedStep. gameMode selects
 * which numbered step playTurn runs, and enterPhase(n) moves between those steps. Many checks here
 * treat a negative keyTimers entry as the trigger for a key.
 */
public final class GameScreen extends GameBase {
    private static int cursorX3;
    private static int cursorY;
    public static final int[][] bidTable;
    private static int[][] grid;
    private static int[] codeTable;
    private static int frameTimer;
    static Sprite[] frameSprites;
    private static Sprite[] hudSprites;
    private static Sprite[] buttonSprites2;
    static Sprite[] allSlots;
    public static boolean soundEnabled;
    public static boolean sfxEnabled;
    private static boolean dirty2;
    private static boolean needsRedraw2;
    public static int[] settings;
    private static int phase2;
    private static boolean pauseFlag;
    private static int screenId;
    private static int tickCounter;
    private static byte gameMode;
    private static byte buttonStateA;
    private static byte buttonStateB;
    private static byte inputMode;
    /**
     * inputMode saved before a confirmation, restored when it is cancelled.
     */
    private static byte animPhase;
    private static int comboTimer;
    public static BattleState player;
    private static int flagBits;
    private static BitStream battleData;
    private static boolean canBuy;
    public static boolean raising;
    /**
     * Bet slider level, kept within -1..4. The value -1 means fully retracted.
     */
    private static int betLevel2;
    private static byte rounds;
    private static boolean showOverlay;
    private static String message;
    private static boolean turnStarted;
    public static boolean needsRedraw;
    private static boolean dirty3;
    private static int cursorRow;
    private static boolean confirmPending2;
    public static boolean backRequested;
    private static boolean autoMode;
    private static int selectedCount;
    private static boolean lastRound;
    private static boolean endingTurn;
    private static boolean introDone;
    private static byte prevAction;
    private static int elapsedTicks;
    private static int scrollOffset;
    private static int itemCount;
    private static boolean actionPending;
    private static int[] actionCounts;
    private static boolean modeSwitched;
    private static int[] bestTurnsA;
    private static int blinkCounter;
    private static int actionTimer;
    private static int actionArg;
    /**
     * Queued input mode that waits for actionTimer; -1 means nothing is queued.
     */
    private static int gaugeValue;
    private static boolean forceFold;
    public static boolean finished;
    private static boolean wasPaused;
    private static int fadeAlpha;
    private static int animTick;
    private static int endTimer;
    /**
     * Frame counter for the periodic save; it cycles 0 to 4.
     */
    private static int repeatCount;
    private static boolean hasHint;
    /**
     * Hold counter that scales raise steps; -1 marks a just-opened raise entry.
     */
    private static int comboCount;
    private static boolean hasMoreGamesUrl;
    private static int stackDepth;
    private static int dropTimer;
    private static int activeItem;
    private static int choiceCount2;
    static int dirtyFlags;
    private static int bits;
    public static int[][] betTable;
    public static int currentSlot;
    private static int activeAction;
    private static int returnX;
    private static int returnY;
    private static int bonusBase;
    private static boolean dirty;
    private static int slotCount;
    private static AnimationPlayer[] animations;
    private static String languageCode;
    private static int retryCounter;
    private static int phaseStep;
    private static int bonusAmount;
    /**
     * Step to enter once step 4 ends; -1 means none.
     */
    private byte queuedStep;
    private static boolean musicOn;
    /**
     * Frames left before fast-forward turns on.
     */
    private static int skipCountdown;
    private static int waitTimer;
    private static boolean confirmed;
    private static boolean hasSecondaryMenu;
    private static boolean debugFlag;
    private static int hitIndex;
    private static int gridHitIndex;
    private static int[][] flagTableAlt;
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
    public static int difficulty2;

    private void playTurn() {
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
                returnY = cursorY;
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
            if ((introDone) && (soundIsOn(0)) &&
                    (AnimationPlayer.getFrame(0) == 11)) {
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
                                && (GameBase.isPressed(6) == false)) {
                            if (((!flagB || (touchX == -1) || (touchY == -1) || cmdFlags[9])
                                    && (!flagA || (touchX == -1) || (touchY == -1) || cmdFlags[8])
                                    && isPointerInRect(cardIndices)
                                    || !isPointerInRect(buttonRects2[0]) && !isPointerInRect(buttonRects2[3])
                                    || GameBase.wasTapped(6)) && showOverlay) {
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
                    returnY = cursorY;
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
                        activeAction = GameBase.readButton();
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
                            if ((activeAction == 5) ||
                                    (activeAction == 11)) {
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
                    if (player.phaseCode == 1) {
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
                            (player.countActive() >= 1)) {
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
                                        player.slots[player.currentSlot()].card
                                                .value() % 9;
                                if (player.barDone) {
                                    setProgress(3);
                                }
                                break;
                            case 3:
                                player.currentAction().setCode(2);
                                player.placeCard(GameBase.slotBase, 2, player.currentSlot());

                                BattleState.slotMasks[player.currentSlot()] |=
                                        player.slots[player.currentSlot()].card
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
                                        player.slots[player.currentSlot()].card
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
                                                // + extra. The all-remaining fallback is chosen by
                                                // comparing remaining against the pot alone, before
                                                // need may be raised.
                                                int need = player.getPot();
                                                int limit = battleData.remaining() - need;
                                                if (need < player.getBetLimit() - battleData.used() + player.getExtra()) {
                                                    need = player.getBetLimit() - battleData.used() + player.getExtra();
                                                }
                                                if (limit >= 0) {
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

                                                            if ((player.getBetLimit() - battleData.used() == 0) || (battleData.isEmpty())) {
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
                                            if (gridHitIndex != -1) {
                                                needsRedraw2 = gridHitIndex == 0;
                                            }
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
                                                if ((GameBase.keyTimers[18] >= 0) && (GameBase.keyTimers[5] >= 0) && (GameBase.keyTimers[11] >= 0)) {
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
                            if (player.countActive() <= 1) {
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
                        if (player.countActive() <= 1) {
                            if (!battleData.hasMore()) {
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
                    if (player.phaseCode == 1) {
                        writeGameState(true);
                    }
                    break;
                case 12:
                    // The timer stops while a raise is requested.
                    if (player.raiseRequested == false) {
                        elapsedTicks += GameBase.frameDelta;
                    }
                    if ((battleData.hasMore()) && (player.getStage() < 5)) {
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
                    if (gridHitIndex != -1) {
                        needsRedraw2 = gridHitIndex == 0;
                    }
                    if ((GameBase.keyTimers[1] >= 0) && (GameBase.keyTimers[8] >= 0) &&
                            (GameBase.keyTimers[2] >= 0) && (GameBase.keyTimers[14] >= 0)) {
                        if ((!checkGridHit()) && (activeAction != 18) &&
                                (activeAction != 5) &&
                                (activeAction != 11)) {
                            if (GameBase.keyTimers[19] < 0) {
                                computeStatistics();
                                cursorRow = 2;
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
                                    bonusBase = bidTable[settings[6]][4];
                                    GameBase.loadText(languageCode, 2);
                                    enterMenu(86);
                                } else {
                                    cursorRow = 2;
                                    setState(8);
                                }
                            } else {
                                needsRedraw = true;
                                battleData.setBet(100 * player.getPrimary());
                                battleData.reset();
                                battleData.setKind((byte) 1);
                                player.applyTo(battleData, 0);
                                player.commit();
                                enterPhase((byte) 1);
                            }
                            break;
                        }
                        System.out.println("********m_bComfirmTopSelected =" + needsRedraw2);
                        cursorRow = 2;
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
}
