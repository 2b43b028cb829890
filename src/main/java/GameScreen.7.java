import javax.microedition.lcdui.Image;

/**
 * All state is held in static fields and read and updated by drawScreen on each call.
 */
public final class GameScreen extends GameBase {
    private static int[][] grid;
    private static int frameCount;
    static SpriteSheet[] frameSprites;
    private static SpriteSheet[] hudSprites;
    private static SpriteSheet[] buttonSprites2;
    static SpriteSheet[] textSprites;
    public static boolean soundEnabled;
    public static boolean sfxEnabled;
    private static boolean dirty2;
    public static byte phase;
    private static StringBuffer nameBuffer;
    private static byte caseToggle;
    public static int[] settings;
    private static int screenId;
    private static byte attackStat;
    private static byte columnIndex2;
    private static int animFrame4;
    public static BattleState player;
    public static boolean needsRedraw;
    private static int animFrame;
    private static int animFrame2;
    private static int lastScreen;
    private static int exitCode;
    public static byte defaultCellA;
    private static byte rankIndex;
    private static byte colIndex;
    public static byte cardSet;
    private static SpriteSheet currentItem;
    private static AnimationPlayer cardAnimator;
    private static int frameCounter;
    private static int choiceCount;
    private static String messageText;
    /**
     * The open menu is menuTable[menuStack[stackDepth]], and stackDepth 0 is the root.
     */
    private static int[] menuStack;
    private static int stackDepth;
    private static int activeItem;
    private static int choiceCount2;
    private static int highlightY;
    private static int cursorX2;
    private static boolean initialized;
    private static int cursorY2;
    private static boolean hasFocus;
    private static String inputText;
    private static int dragStartX;
    private static int dragStartY;
    private static String hintText;
    private static boolean hasSelection;
    /**
     * Each row is read by field: index 1 is the label id, index 3 the row type and index 6 onward
     * the child item ids.
     */
    private static short[][] menuTable;
    public static int[][] betTable;
    public static int currentSlot;
    private static int pendingCursor;
    private static boolean gameOver;
    private static int bonusBase;
    private static boolean deferredQuit;
    private static int languageIndex;
    private static int keyboardMode;
    private static int endRow;
    private static Image backgroundImage;
    private static int hitIndex;
    private static int[][] downKeys;
    private static int[][] frameRects;
    private static boolean[] buttonFlags;
    private static boolean[] buttonPressed2;
    private static boolean hasCustomSetting;
    private static SpriteSheet[] overlaySprites;
    public static int difficulty2;
    private static int scrollStart;

    /**
     * This does a full redraw of the current menu screen when needsRedraw is set. Otherwise it
     * repaints only a selected keyboard item. The hint scroll and the blinking marker are handled
     * after either path.
     */
    private static void drawScreen() {
        int rowWidth = textSprites[3].getWidth();
        int rowHeight = textSprites[3].getHeight();
        if (needsRedraw) {
            // State 21 only blanks the screen and returns, so neither the hint scroll nor the
            // marker below runs.
            if (GameBase.screenState == 21) {
                GameBase.graphics.setColor(0);
                GameBase.fillBox(GameBase.graphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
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
                    SpriteSheet sprite = textSprites[3];
                    SpriteSheet buttonSprite;
                    (buttonSprite = buttonSprites2[6]).setFont(0);
                    GameBase.setClip(GameBase.graphics, 0, 34, GameBase.screenWidth(), 116);
                    GameBase.setClip(GameBase.graphics, 0, 0, 400, 240);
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
                SpriteSheet sprite = textSprites[0];
                int y = 45;
                for (int index = 0; index < 4; ++index) {
                    sprite.setFont(2);
                    String label = GameBase.getString(index + 456);
                    sprite.drawText(GameBase.graphics, label, 16, y, 20);
                    sprite.setFont(0);
                    String value;
                    if (index < 2) {
                        value = new StringBuffer().append("").append(valueCopy[index]).toString();
                    } else {
                        value = formatValue(valueCopy[index]);
                    }
                    sprite.drawText(GameBase.graphics, value, GameBase.screenWidth() - 16, y, 24);
                    y += 18;
                }
                drawTextBlock(sprite, 0, GameBase.getString(460), 10, 128, 380, GameBase.screenHeight() >> 1, 0, 20);
                paintSoftkeys();
                return;
            }
            // With no saved game at the root, one row fewer is reserved. This matches the loops
            // below, which hide the entry with fields -2 and 5 in that case.
            int itemCount = menuTable[menuStack[stackDepth]].length - 6;
            if (stackDepth == 0 && !Storage.hasSavedGame()) {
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
                drawFrameBox(ScreenLayout.centerX - 100, startY - 8, 200, rowWidth + rowHeight + 7, 0, 0, 3);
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
                if (menuTable[item][3] == 15 || menuTable[item][1] == -2 && menuTable[item][0] == 5 && !Storage.hasSavedGame()
                        || menuTable[item][1] == -2 && menuTable[item][0] == 6 && !Storage.isOptionAvailable()) {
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
                drawFrameBox(ScreenLayout.centerX - 90, startY - 23, 180, 25, 0, 0, choiceCount2);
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
                    if (menuTable[item][1] != -2 || menuTable[item][0] != 5 || Storage.hasSavedGame()) {
                        if (menuTable[item][1] != -2 || menuTable[item][0] != 6 || Storage.isOptionAvailable()) {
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
                                    frameSprites[6].drawFrame(GameBase.graphics, 11, GameBase.screenWidth() >> 1, startY + (rowWidth - rowHeight >> 1) + 4 - 3, 0);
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
                                        frameSprites[6].drawFrame(GameBase.graphics, 10, GameBase.screenWidth() >> 1, startY + (rowWidth - rowHeight >> 1) + 4 - 1, 0);
                                    } else {
                                        frameSprites[6].drawFrame(GameBase.graphics, 10, GameBase.screenWidth() >> 1, startY + (rowWidth - rowHeight >> 1) + 4 - 1 - 15, 0);
                                    }
                                }
                            } else {
                                frameSprites[6].drawFrame(GameBase.graphics, 10, GameBase.screenWidth() >> 1, startY + (rowWidth - rowHeight >> 1) + 4 - 3, 0);
                            }
                            // The row's look is chosen by its type, menuTable[item][3].
                            switch (menuTable[item][3]) {
                                case 1:
                                    // Once the animation has sat in state 27 for more than 1000
                                    // accumulated frameStep units, it replays from the start.
                                    if (choiceCount > 1000) {
                                        cardAnimator.play(0, 1);
                                        choiceCount = 0;
                                    }
                                    if (cardAnimator.isDone()) {
                                        cardAnimator.play(0, 1);
                                    } else if (cardAnimator.getState() != 27 && (frameCounter += GameBase.frameStep) >= cardAnimator.getLength() * 80) {
                                        frameCounter = 0;
                                        cardAnimator.advance(1);
                                    }
                                    if (cardAnimator.getState() == 27) {
                                        choiceCount += GameBase.frameStep;
                                    }
                                    // The card animation is clipped to the band from y 135 to 242,
                                    // and the full 400x240 clip is restored after it.
                                    GameBase.setClip(GameBase.graphics, 0, 135, 400, 107);
                                    currentItem.drawFrame(GameBase.graphics, 0, 200, 216, 0);
                                    cardAnimator.render();
                                    GameBase.setClip(GameBase.graphics, 0, 0, 400, 240);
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
                                                        .append(BitStream.testBit(defaultCellA) ? GameBase.getString(443) : GameBase.getString(444)).append(" >")
                                                        .toString();
                                                break;
                                            case 438:
                                                // rankIndex, colIndex and cardSet are stored from
                                                // zero and shown from one.
                                                valueText = new StringBuffer().append(" < ").append(rankIndex + 1).append(" >")
                                                        .toString();
                                                break;
                                            case 439:
                                                valueText = new StringBuffer().append(" < ").append(colIndex + 1).append(" >")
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
                                    drawArrow(0, (GameBase.screenWidth() - SpriteSheet.frameWidth() >> 1) - 15, y + (textSprites[2].getHeight() >> 2), 15, 16777215);
                                    drawArrow(1, GameBase.screenWidth() + SpriteSheet.frameWidth() + 15 >> 1, y + (textSprites[2].getHeight() >> 2), 15, 16777215);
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
                                            frameSprites[6].drawFrame(GameBase.graphics, 15, col * 31 + 2 + 40, rowY, 0);
                                            inputText = letters[k];
                                        } else if (hasFocus) {
                                            frameSprites[6].drawFrame(GameBase.graphics, 14, col * 31 + 2 + 40, rowY, 0);
                                        } else if (inputText == letters[k]) {
                                            frameSprites[6].drawFrame(GameBase.graphics, 14, col * 31 + 2 + 40, rowY, 0);
                                            inputText = "";
                                        }
                                        // DEL and OK are wider labels, so their text starts 5 and
                                        // 8 px into the cell instead of 12.
                                        if (k == letters.length - 2) {
                                            textSprites[0].drawTextAt(GameBase.graphics, letters[k], col * 31 + 5 + 40, rowY + 10, 0);
                                        } else if (k == letters.length - 1) {
                                            textSprites[0].drawTextAt(GameBase.graphics, letters[k], col * 31 + 8 + 40, rowY + 10, 0);
                                        } else {
                                            textSprites[0].drawTextAt(GameBase.graphics, letters[k], col * 31 + 12 + 40, rowY + 10, 0);
                                        }
                                        if (downKeys == null || keyboardMode != 13) {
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
                                        frameSprites[3].drawFrame(GameBase.graphics, 14, iconX - 10, labelY, 0);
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
                registerTouchArea((byte) 2, new int[]{ScreenLayout.centerX, 101, 35, 35});
                buttonFlags[3] = true;
                registerTouchArea((byte) 3, new int[]{ScreenLayout.centerX, 225, 35, 35});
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
                registerTouchArea((byte) 2, new int[]{ScreenLayout.centerX, 101, 35, 35});
                buttonFlags[3] = true;
                registerTouchArea((byte) 3, new int[]{ScreenLayout.centerX, 225, 35, 35});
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
            SpriteSheet sprite;
            (sprite = textSprites[3]).setText(hintText);
            int clipW;
            int overflow;
            if ((overflow = (clipW = SpriteSheet.clipRight) - 336) > 0) {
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
                    overlaySprites[18].drawFrame(GameBase.graphics, 9, GameBase.screenWidth() >> 1, dragStartY + 8, 0);
                }
                GameBase.clipArea(57, 0, 336, GameBase.screenHeight());
                drawLabel(sprite, 2, hintText, 57 - cursorX2, dragStartY, 20);
                GameBase.clipArea(0, 0, GameBase.screenWidth(), GameBase.screenHeight());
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
            int arrowX = frameSprites[3].cellWidth(12) + 1;
            int arrowY = frameSprites[3].cellHeight(12) + 3;
            // The clip is the marker cell plus 1 px of width and 3 px of height.
            GameBase.setClip(GameBase.graphics, 333, highlightY, arrowX, arrowY);
            GameBase.graphics.drawImage(backgroundImage, 0, 0, 0);
            if (activeItem == 2) {
                overlaySprites[18].drawFrame(GameBase.graphics, 9, GameBase.screenWidth() / 2, highlightY + (hintWidth - hintHeight >> 1), 0);
            }
            if (!tickBlink(500)) {
                frameSprites[3].drawFrame(GameBase.graphics, 12, 333, highlightY, 0);
            }
            GameBase.setClip(GameBase.graphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
        }
    }
}
