import javax.microedition.lcdui.Image;

/**
 * All state is static and shared. Apart from getStat and setStat, methods that read betTable
 * expect currentSlot to be a valid row, not -1.
 */
public final class GameScreen extends GameBase {
    public static final int[][] bidTable;
    private static int[][] fallbackStageTable;
    private static int[][] grid;
    private static int frameCount;
    static Sprite[] frameSprites;
    private static Sprite[] hudSprites;
    private static Sprite[] buttonSprites2;
    static Sprite[] textSprites;
    static Sprite[] bossSprites;
    public static boolean sfxEnabled;
    private static int cursorIndex;
    private static StringBuffer nameBuffer;
    public static int[] settings;
    private static int screenId;
    private static byte attackStat;
    private static byte columnIndex2;
    private static int animFrame4;
    private static int comboTimer;
    private static int flagBits;
    public static boolean needsRedraw;
    private static boolean dirty3;
    private static int lastScreen;
    private static int scrollOffset;
    private static int itemScrollWait;
    private static int frameCounter;
    private static int choiceCount;
    private static int pageStart;
    private static int elapsed;
    private static int elapsedTime;
    private static int bestScoreB;
    private static int statCounter;
    private static byte[][] saveData;
    public static boolean finished;
    private static int[] menuStack;
    private static int stackDepth;
    private static int activeItem;
    private static int choiceCount2;
    private static short[][] menuTable;
    private static int menuType;
    private static int flagTotal;
    private static int detailIndex;
    private static String currentText;
    private static boolean scrolling;
    private static String[] labels2;
    public static int[][] betTable;
    /**
     * -1 means no slot is selected.
     */
    public static int currentSlot;
    private static int activeAction;
    private static int bonusBase;
    private static int nestDepth;
    private static boolean dirty;
    private static boolean hasSelection2;
    private static int pageIndex;
    private static int pageCount;
    private static boolean isPaused;
    private static boolean buttonPressed;
    private static Image backgroundImage;
    private static boolean hasSecondaryMenu;
    /**
     * Stays in 0 to 2, the touch row that also indexes buttonRects.
     */
    private static int hitIndex;
    private static int hitCount2;
    private static int[][] buttonRects;
    private static boolean[] keyHeld;
    private static int scrollStart;
    private static int extraStep;
    private static int extraCount;

    private static void drawTitle() {
        // Nothing is drawn when settings[4] is 2.
        if (settings[4] == 2) {
            return;
        }
        int titleY = 63 + buttonSprites2[2].frameSize(0);
        // Resets the clip to the whole screen so the title is not cut by a clip set earlier.
        GameBase.setClip(0, 0, GameBase.screenWidth(), GameBase.screenHeight());
        if (!scrolling) {
            drawText(textSprites[3], 2, GameBase.getString(318), 200, titleY - 16, 17);
        }
        drawPageArrows();
    }

    private static void drawMenuRows() {
        int lineHeight = textSprites[0].lineHeight();
        int lineGap = textSprites[0].lineGap();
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
        int left = ((GameBase.screenWidth() - 306) >> 1) + ((frameSprites[3].frameSize(1) << 2) / 3);
        int rowY = lineGap + 145;
        int row = 0;
        while (row < flagTotal) {
            int style = 0;
            if (detailIndex == row) {
                style = 2;
                frameSprites[3].drawFrame(GameBase.graphics, 1, left + 40, rowY, 0);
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
                int titleY = 63 + buttonSprites2[2].frameSize(0);
                if (!scrolling) {
                    drawText(textSprites[3], 2, GameBase.getString(318), 200, titleY - 16, 17);
                }
                if (scrolling) {
                    int detailX = left + 40 + (frameSprites[3].frameSize(1) >> 1);
                    int detailY = lineGap + 145 + flagTotal * (lineHeight + lineGap);
                    int detailLineHeight = textSprites[0].lineHeight();
                    int detailLineGap = textSprites[0].lineGap();
                    if (cursorIndex != 0 && detailIndex == row) {
                        currentText = new StringBuffer().append(GameBase.getString(331)).append(" : ").toString();
                        drawText(textSprites[0], 2, currentText, detailX, detailY, 20);
                        // This relies on Sprite.lastTextWidth still holding the width of the label
                        // drawn just above, so the value starts right after it. Keep the two calls
                        // adjacent.
                        int valueX = detailX + (Sprite.lastTextWidth + textSprites[0].letterSpacing() + 2);
                        if (grid[cursorIndex - 1][2 + (row << 1)] == 0) {
                            int entry = grid[cursorIndex - 1][2 + (row << 1) + 1];
                            currentText = getStatName(fallbackStageTable[entry][5]);
                            drawText(textSprites[0], 0, currentText, valueX, detailY, 20);
                            int nextY = detailY + (detailLineHeight + detailLineGap);
                            currentText = new StringBuffer().append(GameBase.getString(332)).append(" : ").toString();
                            drawText(textSprites[0], 2, currentText, detailX, nextY, 20);
                            int nextValueX = detailX + (Sprite.lastTextWidth + textSprites[0].letterSpacing() + 2);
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
            drawText(textSprites[0], style, label, left + 40 + (frameSprites[3].frameSize(1) >> 1), rowY, 20);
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
        short lineCount = textSprites[0].layoutText(currentText, 390, 54)[0];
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
        drawTextPage(textSprites[0], 0, currentText, 5, 163, 390, 54, firstLine, 5, 20);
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
                    i = 0;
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
        drawWrappedText(textSprites[0], style, GameBase.getString(366), GameBase.screenWidth() >> 1, GameBase.screenHeight() >> 1, GameBase.screenWidth() - 16, GameBase.screenHeight(), 0, 3);
    }

    private static void drawResults() {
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
            GameBase.graphics.drawImage(backgroundImage, 0, 0, 0);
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
        // Key 2 or action 8 means up and key 3 or action 14 means down. These apply only when no
        // touch step is pending, and they keep hitIndex inside the three visible rows.
        if ((keyHeld[2] && step == 0) || (activeAction == 8 && step == 0)) {
            step = -1;
            hitIndex--;
            if (hitIndex < 0) {
                hitIndex = 0;
            }
        }
        if ((keyHeld[3] && step == 0) || (activeAction == 14 && step == 0)) {
            step = 1;
            hitIndex++;
            if (hitIndex > 2) {
                hitIndex = 2;
            }
        }
        if (step != 0 || activeAction == 8 || activeAction == 14) {
            hitCount2 = hitIndex;
            // Runs once per unit of negative step; each pass brings step one closer to 0.
            do {
                if (step < 0 || activeAction == 1 || activeAction == 8) {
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
                if (step > 0 || activeAction == 2 || activeAction == 14) {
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
                if (GameBase.deviceType == 16) {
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
}
