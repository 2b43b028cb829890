import javax.microedition.lcdui.Graphics;

/**
 * Static state and painting for the game screen: softkeys with touch areas, a bounded history,
 * four-digit counters in bitBuffer, the slide panel and the item reveal.
 */
public final class GameScreen extends GameBase {
    private static int cursorX3;                 // pending left-softkey code
    private static int actionCode;               // pending right-softkey code
    private static int[][] grid;
    private static int scrollOffset;
    private static int cursorIndex;
    static Sprite[] frameSprites;
    static Sprite[] buttonSprites;
    private static Sprite[] hudSprites;
    static Sprite[] textSprites;
    static Sprite[] iconSprites;
    private static String[] labels;              // softkey labels
    public static boolean sfxEnabled;
    private static int itemCount;
    private static int itemIndex;
    public static int[] settings;
    private static int screenId;
    private static byte gameMode;
    private static byte inputMode;
    private static byte animPhase;
    public static BattleState player;
    private static BitStream battleData;
    private static BitStream activePiece;
    private static byte[] bitBuffer;
    public static boolean needsRedraw;
    public static boolean backRequested;
    private static int boxLeft;                  // how many queue icons have been shown
    private static int itemScrollWait;           // x position of the icon flying in
    private static boolean actionPending;        // set once the queue has been fully shown
    private static int[] actionCounts;
    private static int historyCount;
    private static int[] history;                // last 60 recorded values
    public static boolean finished;
    private static int animFrame;
    private static int languageIndex;
    private static boolean confirmPending;
    private static boolean musicOn;
    private static int rebuyTimer;
    private static Sprite focusItem;
    private static boolean confirmed;            // slide panel animation active
    private static boolean slideReverse;         // true while the slide panel animates back
    private static int slidePos;
    private static String titleText;
    private static int slideOffset;
    private static int slideRange;
    private static boolean canceled;
    private static boolean hasSecondaryMenu;
    private static int screenWidth;
    private static int screenHeight;
    private static int[][] flagTableAlt;         // softkey touch rectangles {x, y, w, h}
    private static boolean[] blockedA;           // which softkeys are shown
    private static boolean[] blockedB;           // softkeys hit by the current touch
    private static boolean[] keyPressed;
    private static boolean[] cmdFlags;
    private static Sprite[] overlaySprites;

    private static void setSoftkeys(int x, int y) {
        // While a confirmation is pending the right softkey is hidden, whatever the caller passes.
        if (confirmPending) y = -1;
        cursorX3 = x;
        actionCode = y;
    }

    private static void paintSoftkeys() {
        int oldCx = -1, oldAy = -1;

        // While finished, or while the secondary menu is up on screen state 16 without a back
        // request, the codes are saved here and restored at the end. Overrides made during this
        // paint then last for this paint only.
        if (finished) {
            oldCx = cursorX3;
            oldAy = actionCode;
            if (gameMode == 0 || gameMode == 21 || gameMode == 22 || gameMode == 17) {
                setSoftkeys(-1, 2);
            } else if (gameMode != -1 && inputMode != 1) {
                // In other finished modes except -1, nothing is painted unless inputMode is 1. The
                // return comes before any code has changed.
                return;
            }
        } else if (!hasSecondaryMenu || GameBase.screenState != 16 || backRequested) {
            if (GameBase.screenState == 28 && screenId == 88) setSoftkeys(-1, -1);
        } else {
            oldCx = cursorX3;
            oldAy = actionCode;
        }

        // canceled hides both softkeys once and is consumed. Outside the save-and-restore cases
        // the hidden codes stay stored.
        if (canceled) {
            setSoftkeys(-1, -1);
            canceled = false;
        }

        updateSoftkeyState();
        // A key gets a touch rectangle unless its code is negative, or is 4 on the left or 11 on
        // the right.
        if (cursorX3 <= -1 || cursorX3 == 4) blockedA[0] = false; else blockedA[0] = true;
        if (actionCode <= -1 || actionCode == 11) blockedA[1] = false; else blockedA[1] = true;
        // The skip key gets a touch rectangle only while music is on, the game is not finished and
        // rebuyTimer has run out.
        if (musicOn && !finished && rebuyTimer <= 0) blockedA[2] = true;

        int i3 = 35, i4 = 70;
        if (anyFlagSet(blockedA, true)) {
            if (flagTableAlt == null) flagTableAlt = new int[3][4];
            // The table is allocated once, and a row is rewritten only while its key is shown, so
            // a hidden key keeps its previous rectangle. On a 400x240 screen: left {0,205,70,35},
            // right {330,205,70,35}, skip {257,200,75,35}.
            if (blockedA[0])
                flagTableAlt[0] = new int[]{0, screenHeight - i3, i4, i3};
            if (blockedA[1])
                flagTableAlt[1] = new int[]{screenWidth - i4, screenHeight - i3, i4, i3};
            if (blockedA[2])
                flagTableAlt[2] = new int[]{(screenWidth - i4 - i4 - 3), (screenHeight - i3 - 5), 75, i3};
        }

        if (anyFlagSet(blockedA, true)) {
            // Hit and press flags are rebuilt from the pointer on every paint.
            clearFlags(blockedB, false);
            clearFlags(keyPressed, false);
            if (!isPointerInVerticalRange() && !isPointerInScreen()) {
            } else {
                // On screens 98, 102, 24, 25, 51, 1 and 9 the left key is not hit-tested. Further
                // down its frame is not drawn and it is marked as not shown.
                if (!(screenId == 98 || screenId == 102 || screenId == 24 || screenId == 25 || screenId == 51 || screenId == 1 || screenId == 9)) {
                    if (blockedA[0] && isTouchInRect(flagTableAlt[0])) blockedB[0] = true;
                    needsRedraw = true;
                    if (!(screenId == 98 || screenId == 102 || screenId == 24 || screenId == 25 || screenId == 51 || screenId == 1 || screenId == 9)) {
                        if (blockedA[0] && isPointerInRect(flagTableAlt[0])) keyPressed[0] = true;
                    }
                    needsRedraw = true;
                }

                if (blockedA[1] && isTouchInRect(flagTableAlt[1])) blockedB[1] = true;
                needsRedraw = true;
                if (blockedA[1] && isPointerInRect(flagTableAlt[1])) keyPressed[1] = true;
                needsRedraw = true;
                if (blockedA[2] && isTouchInRect(flagTableAlt[2])) blockedB[2] = true;
                needsRedraw = true;
                if (blockedA[2] && isPointerInRect(flagTableAlt[2])) keyPressed[2] = true;
                needsRedraw = true;
            }
        }

        if (cursorX3 > -1) {
            // Left code 4 clears the whole 400x240 area, except in game modes 18–20, and draws a
            // frame instead of a labelled key. Codes 9 and 11 draw nothing.
            if (cursorX3 == 4) {
                if (gameMode != 18 && gameMode != 19 && gameMode != 20)
                    clearRect(graphics, 0, 0, 400, 240);
                if (inputMode != 3) {
                    if (cmdFlags[0])
                        frameSprites[6].drawFrame(graphics, 15, 1, 2, 0);
                    else
                        frameSprites[6].drawFrame(graphics, 14, 2, 2, 0);
                    buttonSprites[0].drawFrame(graphics, 29, 16, 17, 0, 0, 0);
                }
            } else if (cursorX3 == 9 || cursorX3 == 11) {
            } else {
                if (!(screenId == 98 || screenId == 102 || screenId == 24 || screenId == 25 || screenId == 51 || screenId == 1 || screenId == 9) && inputMode != 3) {
                    if (blockedB[0]) {
                        frameSprites[6].drawFrame(graphics, 7, flagTableAlt[0][0], flagTableAlt[0][1], 0);
                        System.out.println("*********------anhbtn----softkey_Press_Flag[LSK]=" + blockedB[0]);
                    } else {
                        frameSprites[6].drawFrame(graphics, 6, flagTableAlt[0][0] + 3, flagTableAlt[0][1], 0);
                    }
                } else {
                    blockedA[0] = false;
                }

                // Each label text gets its own x offset inside the 70-pixel key; unlisted labels
                // use 28. NEXT, WEITER and AVANTI are drawn even on the screens listed above.
                if (labels[cursorX3].equals("NEXT")) {
                    drawLabel(textSprites[0], 0, labels[cursorX3], 20, GameBase.getHeight() - 23, 20);
                } else if (labels[cursorX3].equals("WEITER")) {
                    drawLabel(textSprites[0], 0, labels[cursorX3], 12, GameBase.getHeight() - 23, 20);
                } else if (labels[cursorX3].equals("AVANTI")) {
                    drawLabel(textSprites[0], 0, labels[cursorX3], 11, GameBase.getHeight() - 23, 20);
                } else if (!(screenId == 98 || screenId == 102 || screenId == 24 || screenId == 25 || screenId == 51 || screenId == 1 || screenId == 9)) {
                    if (labels[cursorX3].equals("ACEP.")) {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 18, GameBase.getHeight() - 23, 20);
                    } else if (labels[cursorX3].equals("SUIV.")) {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 21, GameBase.getHeight() - 23, 20);
                    } else if (labels[cursorX3].equals("SIG.")) {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 25, GameBase.getHeight() - 23, 20);
                    } else if (labels[cursorX3].equals("DALEJ")) {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 18, GameBase.getHeight() - 23, 20);
                    } else if (labels[cursorX3].equals("PR\u00d3X")) {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 22, GameBase.getHeight() - 23, 20);
                    } else {
                        drawLabel(textSprites[0], 0, labels[cursorX3], 28, GameBase.getHeight() - 23, 20);
                    }
                }
            }
        }

        if (actionCode > -1) {
            if (actionCode == 4) {
                if (gameMode != 18 && gameMode != 19 && gameMode != 20)
                    buttonSprites[0].drawFrame(graphics, 12, GameBase.getWidth() - (buttonSprites[0].getFrameWidth(12) + 1), GameBase.getHeight() - 1, 0, 0, 0);
            } else if (actionCode == 9 || actionCode == 11) {
            } else {
                // Frame 1 is the pressed look and frame 0 the normal one; the skip key uses the
                // same pair.
                if (!blockedB[1])
                    frameSprites[6].drawFrame(graphics, 0, flagTableAlt[1][0] - 7, flagTableAlt[1][1] - 1, 0);
                else
                    frameSprites[6].drawFrame(graphics, 1, flagTableAlt[1][0] - 7, flagTableAlt[1][1] - 1, 0);
                // Anchor 17 is HCENTER|TOP, so the label is centred on width − 40, which is x 360
                // at 400 wide.
                drawLabel(textSprites[0], 0, labels[actionCode], (GameBase.getWidth() - 28) - 12, (GameBase.getHeight() - 23) - 1, 17);
            }
        }

        if (musicOn) {
            if (!finished && rebuyTimer <= 0 && GameBase.screenState == 16 && !backRequested) {
                if (blockedB[2]) {
                    frameSprites[6].drawFrame(graphics, 1, flagTableAlt[2][0], flagTableAlt[2][1], 0);
                } else {
                    frameSprites[6].drawFrame(graphics, 0, flagTableAlt[2][0], flagTableAlt[2][1], 0);
                }
                // Skip text is centred (anchor 3) at width − 98 − pad; at 400 wide with pad 7 that
                // is x 295. Language indexes above 4 use labels[2].
                int pad = 7;
                switch (languageIndex) {
                    case 0:
                        pad = 7;
                        textSprites[0].drawString(graphics, "SKIP", ((GameBase.getWidth() - 28) - pad) - 70, GameBase.getHeight() - 23, 3);
                        break;
                    case 1:
                        pad = 8;
                        textSprites[0].drawString(graphics, "PASSER", ((GameBase.getWidth() - 28) - pad) - 70, GameBase.getHeight() - 23 + 1, 3);
                        break;
                    case 2:
                        pad = 7;
                        textSprites[0].drawString(graphics, "\u00dcBERSP.", ((GameBase.getWidth() - 28) - pad) - 70, GameBase.getHeight() - 23, 3);
                        break;
                    case 3:
                        pad = 8;
                        textSprites[0].drawString(graphics, "OMITIR", ((GameBase.getWidth() - 28) - pad) - 70, GameBase.getHeight() - 23, 3);
                        break;
                    case 4:
                        pad = 8;
                        textSprites[0].drawString(graphics, "SALTA", ((GameBase.getWidth() - 28) - pad) - 70, GameBase.getHeight() - 23 + 1, 3);
                        break;
                    default:
                        pad = 9;
                        int yu = ((GameBase.getWidth() - 28) - pad) - 70;
                        textSprites[0].drawString(graphics, labels[2], yu, GameBase.getHeight() - 23, 3);
                        break;
                }
            }
        }
        // The restore condition mirrors the save condition at the top.
        if (finished) {
            cursorX3 = oldCx;
            actionCode = oldAy;
        } else if (!hasSecondaryMenu || GameBase.screenState != 16 || backRequested) {
        } else {
            cursorX3 = oldCx;
            actionCode = oldAy;
        }
    }

    private static void clearScreen(int b) {
        setColor(0);
        clearRect(0, 0, GameBase.getWidth(), GameBase.getHeight());
        fillRect(0, 0, GameBase.getWidth(), GameBase.getHeight());
    }

    public static void resetHistory() {
        if (history == null)
            history = new int[60];
        // Unused slots hold -1; the array is created once and then reused.
        for (int i = 0; i < 60; i++)
            history[i] = -1;
        historyCount = 0;
    }

    public static void pushHistory(int packet) {
        // Once 60 values are held, the oldest is shifted out, so entries stay in arrival order,
        // oldest first. resetHistory must run before the first push.
        if (historyCount == 60) {
            System.arraycopy(history, 1, history, 0, 59);
            --historyCount;
        }
        history[historyCount] = packet;
        ++historyCount;
    }

    private static void drawItemList() {
        // settings[4] == 2 hides the panel.
        if (settings[4] == 2) return;
        int m2 = textSprites[0].getWidth() + textSprites[0].getHeight();
        player.resetTurn();

        int counter = 0;
        for (int i = 0; i < player.units.length; i++)
            if (player.isActive(i)) ++counter;

        int w = GameBase.getWidth() / 2;
        // The header is one text width plus seven text heights tall; each unit row adds m2, one
        // width plus one height.
        int h = textSprites[0].getWidth() + textSprites[0].getHeight() * 7;
        int i10 = h / 2;
        GameBase.graphics.setColor(0);
        GameBase.fillRect(GameBase.graphics, 0, 0, w, h);
        GameBase.graphics.setColor(28800);
        // The body has one row per active unit plus one text height of margin. 28800 is 0x007080;
        // the border colour below is 0xFFFF00.
        GameBase.fillRect(GameBase.graphics, 0, h, w, m2 * counter + textSprites[0].getHeight());
        GameBase.graphics.setColor(255 * 256 * 256 + 255 * 256);
        GameBase.drawRect(GameBase.graphics, 0, 0, w, h + m2 * counter + textSprites[0].getHeight());
        Sprite c22 = textSprites[0];
        String text = GameBase.getText(338);
        drawLabel(c22, 2, text, w / 2, i10, 3);

        int unit = h + textSprites[0].getHeight();

        // Units are listed in BattleState.order from entry 8 back to 0. A unit is listed while it
        // has HP or MP left, and hit units use palette 2.
        for (int i3 = 8; i3 >= 0; --i3) {
            int idx = BattleState.order[i3];
            if (player.units[idx] != null && (player.units[idx].getHp() > 0 || player.units[idx].getMp() > 0)) {
                int p;
                if (player.units[idx].isHit())
                    p = 2;
                else
                    p = 0;

                drawLabel(textSprites[0], p, player.units[idx].getName(), 2, unit, 20);
                Sprite c5 = textSprites[0];
                int code = player.units[idx].code;
                String str = getLocalizedText(code);
                str.charAt(str.length() - 1);
                drawLabel(c5, p, str, (w - 2), unit, 24);
                unit += m2;
            }
        }
    }

    private static void drawProgressBar(int p, int max) {
        setColor(0xFFFFFF);
        fillRect(100, 210 - 3, (200), 3);
        if (p < max) {
            setColor(0x37C0C8);
            // Fill width is 200 / max rounded down, times p. With max 3 and p 2 that is 132
            // pixels; p at or above max fills all 200.
            fillRect(100, 210 - 3, (200 / max) * p, 3);
        } else {
            setColor(0x37C0C8);
            fillRect(100, 210 - 3, 200, 3);
        }
        setColor(0x000000);
        drawRect(100, 210 - 3, (200), 3);
    }

    private static Cell[] buildLayout(int id) {
        // Always five entries; an id outside 214–223 gives five nulls.
        Cell[] coEffS = {null, null, null, null, null};

        switch (id) {
            case 214:
                coEffS[0] = new Cell((byte) 12, (byte) 2);
                coEffS[1] = new Cell((byte) 11, (byte) 2);
                coEffS[2] = new Cell((byte) 10, (byte) 2);
                coEffS[3] = new Cell((byte) 9, (byte) 2);
                coEffS[4] = new Cell((byte) 8, (byte) 2);
                break;
            case 215:
                coEffS[0] = new Cell((byte) 9, (byte) 2);
                coEffS[1] = new Cell((byte) 8, (byte) 2);
                coEffS[2] = new Cell((byte) 7, (byte) 2);
                coEffS[3] = new Cell((byte) 6, (byte) 2);
                coEffS[4] = new Cell((byte) 5, (byte) 2);
                break;
            case 216:
                coEffS[0] = new Cell((byte) 12, (byte) 2);
                coEffS[1] = new Cell((byte) 12, (byte) 0);
                coEffS[2] = new Cell((byte) 12, (byte) 1);
                coEffS[3] = new Cell((byte) 12, (byte) 3);
                coEffS[4] = new Cell((byte) 11, (byte) 2);
                break;
            case 217:
                coEffS[0] = new Cell((byte) 12, (byte) 2);
                coEffS[1] = new Cell((byte) 12, (byte) 0);
                coEffS[2] = new Cell((byte) 12, (byte) 1);
                coEffS[3] = new Cell((byte) 11, (byte) 3);
                coEffS[4] = new Cell((byte) 11, (byte) 0);
                break;
            case 218:
                coEffS[0] = new Cell((byte) 10, (byte) 1);
                coEffS[1] = new Cell((byte) 8, (byte) 1);
                coEffS[2] = new Cell((byte) 5, (byte) 1);
                coEffS[3] = new Cell((byte) 4, (byte) 1);
                coEffS[4] = new Cell((byte) 0, (byte) 1);
                break;
            case 219:
                coEffS[0] = new Cell((byte) 9, (byte) 2);
                coEffS[1] = new Cell((byte) 8, (byte) 0);
                coEffS[2] = new Cell((byte) 7, (byte) 0);
                coEffS[3] = new Cell((byte) 6, (byte) 1);
                coEffS[4] = new Cell((byte) 5, (byte) 3);
                break;
            case 220:
                coEffS[0] = new Cell((byte) 11, (byte) 2);
                coEffS[1] = new Cell((byte) 11, (byte) 0);
                coEffS[2] = new Cell((byte) 11, (byte) 1);
                coEffS[3] = new Cell((byte) 5, (byte) 3);
                coEffS[4] = new Cell((byte) 6, (byte) 3);
                break;
            case 221:
                coEffS[0] = new Cell((byte) 11, (byte) 1);
                coEffS[1] = new Cell((byte) 11, (byte) 2);
                coEffS[2] = new Cell((byte) 10, (byte) 0);
                coEffS[3] = new Cell((byte) 10, (byte) 3);
                coEffS[4] = new Cell((byte) 8, (byte) 1);
                break;
            case 222:
                coEffS[0] = new Cell((byte) 10, (byte) 2);
                coEffS[1] = new Cell((byte) 10, (byte) 1);
                coEffS[2] = new Cell((byte) 7, (byte) 0);
                coEffS[3] = new Cell((byte) 3, (byte) 3);
                coEffS[4] = new Cell((byte) 2, (byte) 0);
                break;
            case 223:
                coEffS[0] = new Cell((byte) 11, (byte) 1);
                coEffS[1] = new Cell((byte) 6, (byte) 0);
                coEffS[2] = new Cell((byte) 4, (byte) 3);
                coEffS[3] = new Cell((byte) 2, (byte) 3);
                coEffS[4] = new Cell((byte) 1, (byte) 0);
                break;
        }

        return coEffS;
    }

    private static boolean isRangeEmpty(int base) {
        int sum = 0;
        // Checks the target bytes base+4..base+7, not base..base+3.
        for (int i = (base + 4) - 1; i > base - 1; i--)
            sum += bitBuffer[i + 4];
        return (sum == 0);
    }

    public static void setBitRange(int base, int amount) {
        // Zero clears the four target digits base+4..base+7.
        if (amount == 0) {
            for (int i = (base + 4) - 1; i > base - 1; i--)
                bitBuffer[i + 4] = 0;
            return;
        }
        // For each source digit base..base+3, from the highest weight down, moves as many units as
        // the amount covers into the target digit four places higher. It never moves more than the
        // source digit holds.
        for (int i = (base + 4) - 1; i > base - 1; i--) {
            int max = amount / BitWeights.weights[i - base];
            // This sets max to bitBuffer[i].
            if (bitBuffer[i] < max)
                max -= max - bitBuffer[i];
            bitBuffer[i + 4] += (byte) max;
            amount -= max * BitWeights.weights[i - base];
        }
        // Whatever the source digits could not cover is added to the target digits through
        // writeBits, which caps each one at 8.
        if (amount > 0)
            writeBits(base + 4, amount, 1);
    }

    // mode 0 sets, 1 adds, 2 subtracts; each digit is capped at 8
    private static void writeBits(int base, int amount, int mode) {
        BitStream buf;
        while (amount > 0) {
            // Greedy from the highest-weight digit (index 3) down: each digit takes amount /
            // weights[i] units, at most 8 in one pass.
            for (int i = 3; i > -1; i--) {
                int max = amount / BitWeights.weights[i];
                if (max > 8) max = 8;
                if (mode == 0) bitBuffer[base + i] = (byte) max;
                if (mode == 1) {
                    bitBuffer[base + i] += max;
                    // Only the part that fitted below 8 is counted against amount, so the rest
                    // carries to lower digits and then to the overwrite below.
                    if (bitBuffer[base + i] > 8) {
                        max -= bitBuffer[base + i] - 8;
                        bitBuffer[base + i] = 8;
                    }
                }
                if (mode == 2) {
                    bitBuffer[base + i] -= max;
                    // A digit never goes below 0; only the units actually removed are counted.
                    if (bitBuffer[base + i] < 0) {
                        max += bitBuffer[base + i];
                        bitBuffer[base + i] = 0;
                    }
                }
                amount -= max * BitWeights.weights[i];
            }
            // When adding or subtracting leaves a remainder because digits reached their 8 or 0
            // limit, the digits are overwritten instead (mode 0) with a value read from
            // activePiece for base 8 and from battleData for any other base. A remainder after a
            // mode 0 pass is dropped.
            if (amount > 0) {
                if (mode != 0) {
                    mode = 0;
                    if (base == 8) {
                        buf = activePiece;
                        amount = buf.readBits();
                        continue;
                    }
                    buf = battleData;
                    amount = buf.readBits();
                    continue;
                }
                return;
            }
        }
    }

    /**
     * The sign picks add or subtract, and zero leaves the digits unchanged. Primary digits are
     * bitBuffer[0..3], secondary ones bitBuffer[8..11].
     */
    public static void addToPrimary(int amount) {
        if (amount > 0) writeBits(0, amount, 1);
        if (amount < 0) writeBits(0, -amount, 2);
    }

    public static void setPrimary(int amount) {
        writeBits(0, amount, 0);
    }

    public static void addToSecondary(int amount) {
        if (amount > 0) writeBits(8, amount, 1);
        if (amount < 0) writeBits(8, -amount, 2);
    }

    public static void setSecondary(int amount) {
        writeBits(8, amount, 0);
    }

    private static void drawCornerIcon(int a, int y) {
        buttonSprites[6].setFrame(0);
        buttonSprites[6].drawFrame(graphics, 0, a - 25, y + 20, 0, 0, 0);
    }

    private static void animateSlide() {
        Graphics g = graphics;
        Sprite sl = overlaySprites[18];
        // slidePos rises one step per frame up to slideRange + 2, then falls back to 0, where the
        // animation stops.
        if (confirmed) {
            if (slideReverse) {
                --slidePos;
                if (slidePos < 0) {
                    slidePos = 0;
                    confirmed = false;
                }
            } else {
                ++slidePos;
                if (slidePos > slideRange + 1 + 1) {
                    slidePos = slideRange + 1 + 1;
                    slideReverse = true;
                }
            }
            // y2 is 85 + slideOffset.
            int y2 = ((75) + slideOffset) + 10;
            // At slidePos 0 the two halves sit just beyond the left and right screen edges.
            if (slidePos < 1) {
                int n = slidePos * 200;
                if (GameBase.screenState == 34)
                    sl.setFrame(3);

                int w = GameBase.getWidth() >> 1;
                sl.drawFrame(g, 6, (n - w), ((y2 - 1) + 102) + 4, 1);
                sl.drawFrame(g, 7, ((GameBase.getWidth() + w) - n), ((y2 + 1) + 61) + 4, 1);
            } else {
                // At slidePos 1 the band has zero height. From 2 on, n is capped at 15, so the
                // band is 30 pixels tall and centred on y2.
                int n = (slidePos - 1) * 200;
                if (n > 15) n = 15;
                g.setColor(0x103E4F);
                GameBase.fillRect(g, 0, y2 - n, 400, n << 1);
                if (GameBase.screenState == 34) sl.setFrame(3);
                else sl.setFrame(1);
                sl.drawFrame(g, 6, (GameBase.getWidth() >> 1), ((y2 - n + 102) - 4), 1);
                sl.drawFrame(g, 7, (GameBase.getWidth() >> 1), ((y2 + n + 61) + 4), 1);
            }
            // The title appears only once the band is fully open.
            if (slidePos > 2) {
                focusItem.setFrame(0);
                focusItem.drawString(g, titleText, 200, y2 - 2, 3);
            }
        }
    }

    private static void drawItems() {
        if (backRequested) return;
        Cell[] coEffS = player.getSlots();
        // Slots are 21 pixels apart and centred on x 200, so five slots start at 158. y is 91, or
        // 172 with hasSpecial.
        int nX = 200 - (coEffS.length >> 1) * 21;
        int y = 91;
        if (player.hasSpecial) y += 81;

        for (int i9 = 0; i9 < boxLeft; ++i9) {
            BattleState.drawCell(graphics, coEffS[i9], 0, nX, y);
            nX += 21;
        }

        boolean b6 = false;
        for (int i10 = 0; i10 < 9; ++i10)
            if (player.isActive(i10) && player.units[i10].type == 5)
                b6 = true;

        // The reveal ends at the array end or at the first null slot, and then sets actionPending.
        if (boxLeft >= coEffS.length || coEffS[boxLeft] == null) {
            actionPending = true;
            return;
        }

        // The incoming icon moves right 15 pixels per frame, or 8 when any active unit has type 5,
        // until it reaches its slot. The slot is then drawn in place, the position resets and
        // boxLeft advances.
        if (itemScrollWait < nX) {
            buttonSprites[4].drawFrame(graphics, 3, nX, y, 0, 0, 0);
            if (b6) itemScrollWait += 8;
            else itemScrollWait += 15;
        } else {
            BattleState.drawCell(graphics, coEffS[boxLeft], 0, nX, y);
            itemScrollWait = 0;
            ++boxLeft;
            // Sound plays only in phases 3–5, at volume 0 when sfx is off.
            if (player.getPhase() == 4 || player.getPhase() == 5 || player.getPhase() == 3)
                playMusic(1, 29, 1, sfxEnabled ? 100 : 0, 0);
        }
    }

}
