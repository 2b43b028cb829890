import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    public static final int[][] bidTable;
    private static int[][] grid;
    private static int counter;
    private static GloftTHM2 midlet;
    static Sprite[] frameSprites;
    static Sprite[] buttonSprites;
    private static Sprite[] hudSprites;
    private static Sprite[] buttonSprites2;
    static Sprite[] textSprites;
    static Sprite[] allSlots;
    private static String[] labels;
    private static byte gameMode;
    private static byte animPhase;
    private static int pendingState;
    public static boolean needsRedraw;
    private static int animFrame2;
    private static int[] actionCounts;
    private static int cursorX2;
    private static int cursorY2;
    private static int columnIndex;
    private static int currentPage;
    private static int dragStartX;
    private static int dragStartY;
    private static int animFrame3;
    private static String languageLabel;
    private static String languageCode;
    private static int pageIndex;
    private static int pageCount;
    private static int progressValue;
    private static int progressMax;
    private static boolean scrollReady;
    private static boolean resultReady;
    private static int panelColor;
    private static int dirtyMask;
    private static Image backgroundImage;
    protected static Graphics graphics;
    private static Cell[][] slotGrid;
    private static Cell[] slotRow;
    private static int[] pageCounts;
    private static int[] pageStars;
    private static int drawnMask;
    private static Actor[] actors;
    private static int[] actorFrames;
    private static int[] actorStates;
    private static int scrollOffset2;
    private static int[] markerOffsets;
    private static int[] labelOffsets;
    private static int[] actorOffsets;
    private static short[][] levelData;
    private static byte[][] levelsA;
    private static byte[][] levelsB;
    private static byte[][] levelsC;
    private static byte[][] levelsD;
    private static byte[][] cellsA;
    private static byte[][] cellsB;
    private static boolean hardMode;
    private static int currentLevel;
    private static int levelCount;
    private static String pageTitle;
    private static byte[][] activeLevels;
    private static byte[][] activeCells;
    private static int[] hitRects;
    private static int[] hitRectsAlt;
    private static int[] markerRects;
    private static int[] labelRects;
    private static int screenHeight;
    private static boolean fading;
    private static int pointerX;
    private static int pointerY;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int dragStartX2;
    private static int dragStartY2;
    private static int hitIndex;
    private static int hitCount2;
    private static int[][] buttonRects;
    private static int[][] downKeys;
    private static boolean hitEnabled;
    private static int[][] gridCells;
    private static boolean dragging;
    private static int[][] frameRects;
    private static boolean[] buttonFlags;
    private static boolean[] buttonPressed2;
    private static boolean[] keyHeld;
    private static int[][] flagTableAlt;
    private static boolean[] blockedA;
    private static boolean[] blockedB;
    private static boolean[] keyPressed;
    private static boolean[] buttonEnabled;
    private static Sprite[] overlaySprites;
    private static Sprite[] bonusPool;
    private static int extraStep;
    private static int extraCount;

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
                            GameBase.setDrawColor(16776960);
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
                                if (hardMode && drawX > GameBase.getWidth() / 2) {
                                    markerSprite.paint(gfx, 5, drawX - 8, y, 0, 0, 0);
                                }
                                markerSprite.paint(gfx, 5, drawX, y, 0, 0, 0);
                                if (hardMode && drawX <= GameBase.getWidth() / 2) {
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
            actors[slot].animation.getPlayer().setSecondary(actors[slot].animation.getPlayer().currentFrame - 1);
        } else {
            actors[slot].animation.getPlayer().setSecondary(actorStates[slot]);
        }
        actors[slot].animation.getPlayer().setFrame(actorFrames[slot]);
        actors[slot].setPosition(x, y);
        Actor actor = actors[slot];
        int[] clip;
        (clip = new int[4])[0] = GameBase.getClipX();
        clip[1] = GameBase.getClipY();
        clip[2] = GameBase.getClipWidth();
        clip[3] = GameBase.getClipHeight();
        Graphics screen = GameBase.screen;
        actor.animation.reset();
        Actor target = actors[slot];
        int frameIndex = target.animation.getFrameIndex();
        int sequence;
        // Bounds are turned from corner pairs into width and height only when both sequence and
        // frame are valid.
        if ((sequence = target.animation.getSequence()) >= 0 && frameIndex >= 0) {
            target.animation.getPlayer().computeBounds(target.bounds, frameIndex, sequence, target.x, target.y, 0);
            target.bounds[2] -= target.bounds[0];
            target.bounds[3] -= target.bounds[1];
        }
        target.animation.setLoop(1);
        // A finished animation restarts from the frame stored in actorOffsets.
        if (actors[slot].animation.isFinished()) {
            int frame = actorOffsets[slot << 1];
            actors[slot].setFrame(frame, -1);
        }
        int labelX = hitRects[slot << 1] + markerOffsets[slot << 1] + scrollOffset2;
        int labelY = hitRects[(slot << 1) + 1] + markerOffsets[(slot << 1) + 1];
        // Label text ids run from 155 for slot 0.
        String label = GameBase.getLabel(slot + 155);
        textSprites[0].setText(label);
        int width = Sprite.getWidth() + 2;
        int height = Sprite.getHeight() + 4;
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
        GameBase.setClip(GameBase.screen, boxX > clipX ? boxX : clipX, boxY > clipY ? boxY : clipY,
                (boxX + boxWidth < clipX + clipWidth ? boxX + boxWidth : clipX + clipWidth) - (boxX > clipX ? boxX : clipX),
                (boxY + boxHeight < clipY + clipHeight ? boxY + boxHeight : clipY + clipHeight) - (boxY > clipY ? boxY : clipY));
        // The panel colour is set directly on the screen, so the previous colour is restored
        // afterwards.
        int color = GameBase.getColor();
        GameBase.screen.setColor(panelColor);
        GameBase.drawRect(GameBase.screen, boxX, boxY, boxWidth, boxHeight);
        GameBase.screen.setColor(color);
        GameBase.setClip(GameBase.screen, clipX, clipY, clipWidth, clipHeight);
        textSprites[0].paintText(g, label, labelX, labelY, 33);
    }

    private static void drawDialog2() {
    	if (scrollReady){
    		// This resets the clip to the whole 400x240 screen.
    		GameBase.setClip(GameBase.screen, 0, 0, 400, 240);
            if (resultReady){
                buttonSprites2[6].paint(GameBase.screen, 0, GameBase.getWidth()/2, GameBase.getHeight()/2, 0);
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
                		textSprites[0].paintText(GameBase.screen, new StringBuffer().append(languageLabel).append("...").toString(), GameBase.getWidth()>>1, 196, Graphics.HCENTER|Graphics.VCENTER);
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
        final byte n = (byte)((byte)(b & 0xF) - 2);
        byte b2;
        if ((b2 = ((n == -1) ? 12 : n)) == -2) {
            b2 = -1;
        }
        return b2;
    }

    private static boolean isValidCell(final byte b) {
        boolean b2;
        // A cell byte of 0x7F marks an absent cell. buildSlots uses this result for both
        // visibility and filled state.
        if (b == 127) {
            b2 = false;
        } else {
            b2 = true;
        }
        return b2;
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
            GameBase.writeRecord(languageCode, 1, levelData[extraStep][extraCount]);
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
            final Graphics savedScreen = GameBase.screen;
            paintBackground(GameBase.screen = graphics);
            for (int slot = 0; slot < 9; ++slot) {
                if (slot == 0 || slot == 2 || slot == 7) {
                    drawnMask |= 1 << slot;
                    drawSlot(GameBase.screen, slot, false);
                }
            }
            GameBase.screen = savedScreen;
        }
        GameBase.screen.drawImage(backgroundImage, 0, 0, 0);
        buttonSprites[8].paint(GameBase.screen, 0, 198, 20, 0, 0, 0);
        final Graphics rowScreen = GameBase.screen;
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
            drawSelectionMarkers(GameBase.screen, true);
        } else if (extraCount == 0) {
            if (extraStep == 0 && currentLevel < 6) {
                drawSelectionMarkers(GameBase.screen, false);
            } else {
                drawSelectionMarkers(GameBase.screen, true);
                final Graphics starScreen = GameBase.screen;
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
                final Graphics countScreen = GameBase.screen;
                if (pageCounts[slot] > 0) {
                    final int countX = hitRects[slot << 1] + labelOffsets[slot << 1] + scrollOffset2;
                    final int countY = hitRects[(slot << 1) + 1] + labelOffsets[(slot << 1) + 1];
                    textSprites[0].setSecondary(0);
                    textSprites[0].paintText(countScreen, countText(pageCounts[slot]), countX - 25, countY, 33);
                }
            }
        }
        if (extraCount == 0 && extraStep == 0) {
            bonusPool[3].paint(GameBase.screen, 5, 268, 120, 0, 0, 0);
        }
        // The bottom 400x100 text panel is cleared inside its own clip before its text is drawn.
        GameBase.setClip(GameBase.screen, 0, 140, 400, 100);
        GameBase.screen.drawImage(backgroundImage, 0, 0, 0);
        GameBase.screen.setColor(1180977);
        GameBase.drawRect(GameBase.screen, 0, 140, 400, 100);
        try {
            final int textTop = 140 + overlaySprites[18].getFrameHeight(0) + 3;
            final int arrowDownY = GameBase.getHeight() - 13;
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
            drawWrappedText(textSprites[0], 0, pageTitle, 15, textTop - 11 + 20 - 9, 370, 46, firstLine, 6, 20);
        } catch (Exception e) {}
        // The forward icon is hidden on the last level.
        if (currentLevel < activeLevels.length - 1) {
            buttonSprites[0].paint(GameBase.screen, 24, 220, 225, 0);
        }
        // This is a 1-based counter, so level index 2 of 10 shows "3/10".
        textSprites[0].paintText(GameBase.screen, new StringBuffer().append(currentLevel + 1).append("/").append(activeLevels.length).toString(), 200, 239, 33);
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
        GameBase.setClip(GameBase.screen, 0, 0, 400, 240);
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
        if (extraCount == 0 && (extraStep != 0 || currentLevel == 6)) {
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
        final int fullPages = (lines = textSprites[0].measureText(pageTitle, 370, 46)[0]) / 6;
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
        frameRects = null;
    }

    private static void resetFlags() {
        clearFlags(blockedA, false);
        clearFlags(blockedB, false);
        clearFlags(keyPressed, false);
        flagTableAlt = null;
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

    private static boolean checkHitAt(final int[][] array, final int n) {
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
}
