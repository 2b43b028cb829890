public final class GameScreen extends GameBase {

    private static int[][] grid;
    private static int[] codeTable;
    private static int colorIndex;
    static Sprite[] frameSprites;
    static Sprite[] buttonSprites;
    private static Sprite[] hudSprites;
    private static Sprite[] iconSprites;
    static Sprite[] textSprites;
    static Sprite[] allSlots;
    public static boolean musicEnabled;
    public static boolean sfxEnabled;
    private static boolean needsRedraw2;
    private static int phaseStep;
    private static int screenId;
    private static byte gameMode;
    private static byte buttonStateB;
    private static byte inputMode;
    private static byte buttonStateA;
    public static Player player;
    private static Card battleData;
    private static int cardLevel;
    private static String message;
    public static boolean msgShown;
    private static int dropTimer;
    public static boolean backRequested;
    private static boolean autoMode;
    private static int animStep;
    private static boolean hintVisible;
    private static int elapsedTicks;
    private static int panelX;
    private static boolean dialogShown;
    private static int[] actionCounts;
    private static int bestScoreA;
    private static int[] bestScoresA;
    private static int[] bestTurnsA;
    private static int bestScoreB;
    private static int bestTurnB;
    private static int[] bestScoresB;
    private static int[] bestTurnsB;
    private static int bestScoreC;
    private static int bestTurnC;
    private static int[] bestScoresC;
    private static int[] bestTurnsC;
    private static int totalCount;
    private static int successRate;
    private static int activeRate;
    private static int rateA;
    private static int rateB;
    private static int rateC;
    private static int displayRate;
    private static int efficiency;
    private static int actionTimer;
    private static int actionArg;
    private static int gaugeValue;
    private static boolean forceFold;
    private static int doomTimer;
    private static int doomDelay;
    private static int animTick;
    private static int displayScore;
    private static int displayFloor;
    private static int fadeAlpha;
    private static int comboCount;
    private static boolean needsRedraw;
    private static boolean animating;
    private static short[] textWidths;
    private static int languageIndex;
    private static int centerX;
    private static int startPos;
    private static int retryCounter;
    private static int scrollOffset;
    private static int bonusAmount;
    private static int screenWidth;
    private static int gridHitIndex;
    private static int[][] buttonRects2;
    private static boolean[] buttonEnabled;
    private static boolean[] cmdFlags;
    private static boolean flagA;
    private static boolean flagB;
    private static int touchX;
    private static int touchY;
    public static int difficulty2;
    private static int previousState;
    private static boolean exitHandled;
    private static int gridItemIndex;

    private static void setState(int state) {
        if (state == 21) {
            animating = true;
        }

        phaseStep = 0;
        // previousState must be captured before currentState is overwritten; the branches below
        // test both.
        previousState = GameBase.currentState;
        GameBase.currentState = state;
        if (state == 8) {
            gridItemIndex = -1;
        }

        if (GameBase.currentState == 12) {
            msgShown = true;
            setSelection(-1, -1);
            return;
        }
        if (GameBase.currentState == 28 && screenId == 88) {
            setSelection(-1, -1);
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
            drawArrow(0, 0, 0, musicEnabled ? 100 : 0, 0);
            return;
        }
        stopSound(0);
    }

    private static void tickCharacters() {
        if (player.getMode() == 2) {
            return;
        }

        // Units in mode 2 are not ticked at all. Inactive units are skipped; animated units run
        // update before advanceAnimation.
        for (int index = 0; index < player.getUnitCount(); ++index) {
            if (player.isActive(index)) {
                Card unit;
                if ((unit = player.getCard(index)).hasAnimation()) {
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
        switch (player.getCurrentArea().getKind()) {
            case 0:
                drawArrow(1, 23, 1, sfxEnabled ? 100 : 0, 0);
                return;
            case 1:
                drawArrow(1, 22, 1, sfxEnabled ? 100 : 0, 0);
                return;
            case 2:
                drawArrow(1, 22, 1, sfxEnabled ? 100 : 0, 0);
                return;
            case 3:
                drawArrow(1, 27, 1, sfxEnabled ? 100 : 0, 0);
                return;
            case 4:
                drawArrow(1, 28, 1, sfxEnabled ? 100 : 0, 0);
                break;
            case 5:
                drawArrow(1, 24, 1, sfxEnabled ? 100 : 0, 0);
                // For kind 5, sound 0 is also stopped when the player is over, sound 0 is on and
                // GameState value 0 is not 11.
                if (player.isOver() && isSoundOn(0) && GameState.getValue(0) != 11) {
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
        hintVisible = false;
    }

    private static boolean tickBlink(int interval) {
        // Resets to 0 instead of subtracting, so the overshoot is dropped. Example: with
        // frameDelta 60 and interval 500 the ninth frame reaches 540 and toggles.
        if ((animStep += GameBase.frameDelta) > interval) {
            animStep = 0;
            hintVisible = !hintVisible;
        }

        return hintVisible;
    }

    protected final void onTick() {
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
                                buttonSprites[6].drawFrameAnchored(GameBase.canvas, 0, x, y, 0, 0, 0);
                            }
                        }

                        if (options[0] == 0 || options[0] == 1) {
                            GameBase.getText(26 + options[0]);
                            int centerX1 = buttonRects2[2][0] + (buttonRects2[2][2] >> 1);
                            int centerY1 = buttonRects2[2][1] + (buttonRects2[2][3] >> 1);
                            if (cmdFlags[2]) {
                                // A pressed button uses the next frame and sits one pixel further
                                // left.
                                frameSprites[6].drawFrame(GameBase.canvas, 15, buttonRects2[2][0] - 1, buttonRects2[2][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.canvas, 14, buttonRects2[2][0], buttonRects2[2][1], 0);
                            }

                            font.drawString(GameBase.canvas, "+$", centerX1, centerY1, 3);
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
                                frameSprites[6].drawFrame(GameBase.canvas, 7, buttonRects2[1][0] - 1, buttonRects2[1][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.canvas, 6, buttonRects2[1][0], buttonRects2[1][1], 0);
                            }

                            if (options[1] == 2) {
                                // The amount shown is the points left after the cost, capped at
                                // the card's maximum.
                                int amount = player.getPoints() - battleData.getCost();
                                int max = battleData.getMax();
                                if (amount > max) {
                                    amount = max;
                                }

                                font.measure(formatCount(amount));
                                if (Sprite.lastWidth() >> 1 < 36) {
                                    if (wide) {
                                        font.drawString(GameBase.canvas, label, 1, 211, 36);
                                    } else {
                                        font.drawString(GameBase.canvas, label, centerX1, centerY1, 33);
                                    }

                                    font.drawString(GameBase.canvas, formatCount(amount), centerX1, centerY1 + 3, 17);
                                } else {
                                    if (wide) {
                                        font.drawString(GameBase.canvas, label, 1, 211, 36);
                                    } else {
                                        font.drawString(GameBase.canvas, label, 36, 211, 33);
                                    }

                                    String amountText = formatCount(amount);
                                    // Amounts above 9999 are drawn from the left edge, presumably
                                    // because they are too long to centre at x 36.
                                    if (amount > 9999) {
                                        font.drawString(GameBase.canvas, amountText, 1, 212, 20);
                                    } else {
                                        font.drawString(GameBase.canvas, amountText, 36, 212, 17);
                                    }
                                }
                            } else if (wide) {
                                font.drawString(GameBase.canvas, label, 1, 211, 6);
                            } else {
                                font.drawString(GameBase.canvas, label, centerX1, centerY1, 3);
                            }
                        }

                        if (options[2] != 6) {
                            GameBase.getText(26 + options[2]);
                            if (flagB && touchX != -1 && touchY != -1 && !cmdFlags[9]) {
                                int x = touchX;
                                int y = touchY;
                                Token[] tokens = battleData.getTokens();
                                if (cardLevel > 0) {
                                    for (int slot = 0; slot < battleData.slots.length; ++slot) {
                                        if (difficulty2 != 0 || slot <= 1) {
                                            // Frame is 2 + kind * 4 + (cardLevel - 1); kind 1 at
                                            // level 2 gives frame 7. cardLevel must be at least 1,
                                            // which the check above keeps.
                                            int frame = 2 + (tokens[slot].kind() << 2) + (cardLevel - 1);
                                            buttonSprites[3].setVariant(tokens[slot].variant() - 1);
                                            // Slots are laid out 15 pixels apart around the touch
                                            // point: slot 0 at x - 15, slot 1 at x, slot 2 at x +
                                            // 15. With difficulty2 0 only slots 0 and 1 are drawn.
                                            buttonSprites[3].drawFrameAnchored(GameBase.canvas, frame, x - (1 - slot) * 15, y + 15, 0, 0, 0);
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
                        int limit = player.getPoints() - battleData.getCost() + player.getExtra();
                        GameBase.getText(32);
                        GameBase.getText(34);
                        GameBase.getText(39);
                        GameBase.getText(37);
                        String countText = formatCount(battleData.getCount() + battleData.getReserve());
                        if (player.getScore() > player.points + player.extraPoints && player.getScore() >= limit
                                || difficulty2 == 1) {
                            int labelX = screenWidth - 58 + (frameSprites[6].frameWidth(4) >> 1)
                                    - (formatMessage(41).length() * 6 >> 1);
                            // Only ever set to true here; no path in this method clears it.
                            buttonEnabled[3] = true;
                            if (cmdFlags[3]) {
                                frameSprites[6].drawFrame(GameBase.canvas, 5, buttonRects2[3][0] - 1, buttonRects2[3][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.canvas, 4, buttonRects2[3][0], buttonRects2[3][1], 0);
                            }

                            System.out.println(buttonRects2[3][0]);
                            drawLabel(textSprites[4], 0, formatMessage(41), labelX + 10, 18, 10);
                        }

                        font.measure(countText);
                        if (battleData.getCount() > limit) {
                            int centerX1 = buttonRects2[5][0] + (buttonRects2[5][2] >> 1);
                            int centerY1 = buttonRects2[5][1] + (buttonRects2[5][3] >> 1);
                            if (cmdFlags[5]) {
                                frameSprites[6].drawFrame(GameBase.canvas, 15, buttonRects2[5][0] - 1, buttonRects2[5][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.canvas, 14, buttonRects2[5][0], buttonRects2[5][1], 0);
                            }

                            icons.drawFrame(GameBase.canvas, 8, centerX1 + 5, centerY1, 0);
                        } else {
                            int centerX1 = buttonRects2[7][0] + (buttonRects2[7][2] >> 1);
                            int centerY1 = buttonRects2[7][1] + (buttonRects2[7][3] >> 1);
                            if (cmdFlags[7]) {
                                frameSprites[6].drawFrame(GameBase.canvas, 15, buttonRects2[7][0] - 1, buttonRects2[7][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.canvas, 14, buttonRects2[7][0], buttonRects2[7][1], 0);
                            }

                            frameSprites[3].drawFrame(GameBase.canvas, 0, centerX1 + 8, centerY1, 0);
                        }

                        if (battleData.getCount() != battleData.getMax() && difficulty2 == 0
                                || difficulty2 == 1 && battleData.getCount() < player.getLimit(battleData)
                                && battleData.getCount() < battleData.getMax()) {
                            int centerX1 = buttonRects2[4][0] + (buttonRects2[4][2] >> 1);
                            int centerY1 = buttonRects2[4][1] + (buttonRects2[4][3] >> 1);
                            if (cmdFlags[4]) {
                                frameSprites[6].drawFrame(GameBase.canvas, 15, buttonRects2[4][0] - 1, buttonRects2[4][1], 0);
                            } else {
                                frameSprites[6].drawFrame(GameBase.canvas, 14, buttonRects2[4][0], buttonRects2[4][1], 0);
                            }

                            icons.drawFrame(GameBase.canvas, 7, centerX1 - 5, centerY1, 0);
                        }

                        int centerX1 = buttonRects2[6][0] + (buttonRects2[6][2] >> 1);
                        int centerY1 = buttonRects2[6][1] + (buttonRects2[6][3] >> 1);
                        if (cmdFlags[6]) {
                            frameSprites[6].drawFrame(GameBase.canvas, 7, buttonRects2[6][0] - 1, buttonRects2[6][1], 0);
                        } else {
                            frameSprites[6].drawFrame(GameBase.canvas, 6, buttonRects2[6][0], buttonRects2[6][1], 0);
                        }

                        font.drawString(GameBase.canvas, countText, centerX1, centerY1, 3);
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
                    drawDialog(GameBase.getText(61), GameBase.getText(5), GameBase.getText(6), needsRedraw2);
                    // falls through to the case 3 dialog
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
        Card[] s = player.cards;

        byte element;
        // Searches from retryCounter and leaves it just past the match, so repeated calls walk the
        // cards in turn. Null cards, type 9 and types 5 to 8 are skipped. When nothing matches it
        // returns false and leaves retryCounter unchanged.
        for (int i = retryCounter; i < s.length; ++i) {
            if (s[i] != null && (element = s[i].getType()) != 9 &&
                    (element < 5 || element > 8)) {
                retryCounter = i + 1;
                // Unless the player is special, the previous entry is cleared only when the type
                // changes; bonusAmount then holds the new type.
                if (!player.special && bonusAmount != element) {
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
            if (player.special) {
                GameBase.canvas.setColor(Palette.colors[colorIndex]);
            } else {
                GameBase.canvas.setColor(codeTable[player.getColorIndex()]);
            }

            GameBase.fillRect(GameBase.canvas, 0, 180, 400, 60);
            // The prompt blinks with a 500 interval; languages without a string fall back to
            // English. Each x offset is tuned to its own string.
            if (tickBlink(500)) {
                textSprites[2].setPalette(0);
                switch (languageIndex) {
                    case 0:
                        textSprites[2].drawString(GameBase.canvas, "TOUCH THE SCREEN TO CONTINUE",
                                (GameBase.getWidth() >> 1) + 10, 236, 33);
                        break;
                    case 1:
                        textSprites[2].drawString(GameBase.canvas, "TOUCHEZ L'ÉCRAN POUR CONTINUER",
                                (GameBase.getWidth() >> 1) + 6, 236, 33);
                        break;
                    case 2:
                        textSprites[2].drawString(GameBase.canvas, "TOUCHSCREEN BERÜHREN: WEITER",
                                (GameBase.getWidth() >> 1) + 10, 236, 33);
                        break;
                    case 3:
                        textSprites[2].drawString(GameBase.canvas, "TOCA LA PANTALLA PARA OMITIR",
                                (GameBase.getWidth() >> 1) + 10, 236, 33);
                        break;
                    case 4:
                        textSprites[2].drawString(GameBase.canvas, "TOCCA LO SCHERMO PER CONTINUARE",
                                (GameBase.getWidth() >> 1) + 4, 236, 33);
                        break;
                    case 5:
                        textSprites[2].drawString(GameBase.canvas, "TOCA NO ECRÃ PARA CONTINUAR",
                                (GameBase.getWidth() >> 1) + 10, 236, 33);
                        break;
                    case 6:
                        textSprites[2].drawString(GameBase.canvas, "DOTKNIJ EKRANU, BY KONTYNUOWAĆ",
                                (GameBase.getWidth() >> 1) + 3, 236, 33);
                        break;
                    default:
                        textSprites[2].drawString(GameBase.canvas, "TOUCH THE SCREEN TO CONTINUE",
                                (GameBase.getWidth() >> 1) + 10, 236, 33);
                        break;
                }
            }
        }

        buttonSprites[9].drawFrameAnchored(GameBase.canvas, 0, panelX, GameBase.getHeight(), 0, 0, 20);
        if (text != null) {
            int left = buttonSprites[9].frameWidth(0);
            int width = GameBase.getWidth() - buttonSprites[9].frameWidth(0);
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
                startPos = GameBase.getHeight() - (GameBase.getHeight() >> 3) - 15;
                dialogShown = false;
                break;
            default:
                break;
        }
        // Stored for every mode, including those with no case above.
        buttonStateB = mode;
    }

    private static void drawMenuRows(int page) {
        int lineHeight = textSprites[0].fontHeight();
        int spacing = textSprites[0].lineSpacing();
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
                    GameBase.getWidth() - x, (GameBase.getHeight() << 1) / 3, 0, 20);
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
        if (player.getMode() == 3 && !battleData.isLocked()) {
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
            if ((result = Player.compare(bestScoreA, score)) == 0) {
                result = Player.compareArrays(bestScoresA, scores, bestScoreA);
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

        if (actionCounts[10] > 0) {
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
        if (player.special) {
            // Text index is 15 + mode - 3, so mode 3 reads text 15; special players get an x of 16
            // instead of 0.
            drawHeading(GameBase.getText(15 + (player.getMode() - 3)), 16, 8,
                    textSprites[4]);
        } else {
            drawHeading(GameBase.getText(15 + (player.getMode() - 3)), 0, 8,
                    textSprites[4]);
        }

        forceFold = true;
    }
}
