public final class GameScreen extends GameBase {
    private static int[][] grid;
    static Sprite[] sprites;
    private static String[] texts;
    public static boolean soundEnabled;
    public static boolean sfxEnabled;
    public static byte phase;
    private static int phase2;
    private static int screenId;
    private static byte buttonStateA;
    private static byte buttonStateB;
    public static boolean needsRedraw;
    private static int lastScreen;
    private static int exitCode;
    private static int[] actionCounts;
    private static int[] bestTurnsA;
    private static int bestTurnB;
    private static boolean hasBonus;
    private static int activeItem;
    private static int dragStartX;
    private static int dragStartY;
    private static int bonusCount;
    private static int bonusIndex;
    private static int selectedBonus;
    private static int languageIndex;
    private static String[] itemNames;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean fading;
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
    private static int[][] buttonRects2;
    private static boolean[] buttonEnabled;
    private static boolean[] cmdFlags;
    private static boolean[] markedC;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;
    private static int touchX;
    private static int touchY;
    public static int lastNote;

    private static void layoutPanelRows(int x, int y, int width, int rowHeight, int columnGap, int gap, int count) {
        if (!hitEnabled) {
            return;
        }
        // Rows share the same x and a width of 200, stacked every gap + rowHeight, so rowHeight 30
        // and gap 10 give y, y + 40, y + 80.
        downKeys = new int[count][4];
        for (int i = 0; i < count; i++) {
            downKeys[i] = new int[]{
                    x + 0 * i, y + (gap + rowHeight) * i, 200, rowHeight
            };
        }
    }

    private static boolean checkGridHit() {
        if (!dragging) {
            return false;
        }
        // Returns false only when both range checks fail.
        if (!isPointerInVerticalRange() && !isPointerInScreen()) {
            return false;
        }
        for (int i = 0; i < gridCells.length; i++) {
            if (isPointerInRect(gridCells[i])) {
                fading = false;
                needsRedraw = true;
                gridHitIndex = i;
                // Clearing dragging makes later calls return false until enterScreen lays out the
                // cells again.
                dragging = false;
                return true;
            }
            needsRedraw = true;
        }
        gridHitIndex = -1;
        return false;
    }

    // Cell height is fixed at 44 and always two cells are laid out
    private static void layoutGridCells(int x, int y, int w, int h, int spacing, int count) {
        if (!dragging) {
            return;
        }
        // dragging must already be true here; gridHitIndex starts at -1 so no cell reads as hit
        // before the pointer lands on one.
        gridCells = new int[2][4];
        gridHitIndex = -1;
        for (int i = 0; i < 2; i++) {
            gridCells[i] = new int[]{
                    x, y + i * 44, w, 44
            };
        }
    }

    private static void enterScreen(int screen) {
        resetSelectionState();
        resetFlags();
        // When currentState is 16 the button flags, rects and touch point carried over from that
        // state are kept.
        if (currentState != 16) {
            clearFlags(buttonEnabled, false);
            clearFlags(cmdFlags, false);
            clearFlags(markedC, false);
            flagC = flagB = flagA = false;
            flagD = false;
            buttonRects2 = null;
            touchX = -1;
            touchY = -1;
        }
        switch (screen) {
            case 9:
            case 28:
                hitEnabled = true;
                return;
            case 46:
                hitEnabled = true;
                return;
            case -1:
            case 92:
                if (hasBonus) {
                    // With a 480-wide canvas the two 240-wide cells start at x 120.
                    dragging = true;
                    layoutGridCells((getCanvasWidth() >> 1) - 120, 100, 240, 44, 0, 2);
                    return;
                }
                break;
            case 2:
            case 3:
            case 5:
            case 20:
            case 49:
            case 90:
            case 91:
            case 104:
                break;
            case 16:
                // screen 16: uses all 10 slots
                buttonEnabled[0] = true;
                setButtonRect((byte) 0, new int[]{16, 16, 32, 32});           // slot 0

                buttonEnabled[8] = true;
                setButtonRect((byte) 8, new int[]{(373), (217), 50, 30});  // slot 8

                buttonEnabled[9] = true;
                setButtonRect((byte) 9, new int[]{(55), (217), 110, 30});   // slot 9

                buttonEnabled[1] = true;
                setButtonRect((byte) 1, new int[]{(screenWidth - 135), (screenHeight - 23), 66, 31}); // slot 1

                buttonEnabled[2] = true;
                setButtonRect((byte) 2, new int[]{(screenWidth - 80), (screenHeight - 23), 30, 30});  // slot 2

                buttonEnabled[5] = true;
                buttonEnabled[7] = true;
                buttonEnabled[4] = true;
                buttonEnabled[6] = true;
                buttonEnabled[3] = true;
                int[] bRect = {(screenWidth - 190), (screenHeight - 23), 30, 30};
                setButtonRect((byte) 5, bRect);
                setButtonRect((byte) 7, bRect);

                int[] bRect4 = {(screenWidth - 80), (screenHeight - 23), 30, 30};
                setButtonRect((byte) 4, bRect4);
                int[] bRect6 = {(screenWidth - 135), (screenHeight - 23), 66, 31};
                setButtonRect((byte) 6, bRect6);
                setButtonRect((byte) 3, new int[]{(screenWidth - 58), 18, 116, 32});    // slot 3

                // These five slots were enabled above only so setButtonRect would store their
                // rects; they start disabled with their rects already in place.
                buttonEnabled[5] = false;
                buttonEnabled[7] = false;
                buttonEnabled[4] = false;
                buttonEnabled[6] = false;
                buttonEnabled[3] = false;
                return;
            default:
                return;
        }
        // Reached only by the screens that break out of the switch; dragging must be set first or
        // layoutGridCells returns without laying out cells.
        dragging = true;
        layoutGridCells(Display.centerX - 40, 97, 80, 44, 0, 2);
    }

    /**
     * Same center-to-corner conversion as setButtonRect, gated by buttonFlags instead; frameRects
     * is allocated with 10 slots on first use.
     */
    private static void setFrameRect(byte index, int[] rect) {
        if (!anyFlagSet(buttonFlags, true)) {
            return;
        }
        if (frameRects == null) {
            frameRects = new int[10][4];
        }
        if (buttonFlags[index]) {
            frameRects[index] = new int[]{
                    rect[0] - (rect[2] >> 1),
                    rect[1] - (rect[3] >> 1),
                    rect[2],
                    rect[3]
            };
        }
    }

    /**
     * Stores a center-based rect as top-left plus size, so {16, 16, 32, 32} becomes {0, 0, 32,
     * 32}; only slots whose enable flag is set at call time are written, and index must be 0 to 9.
     */
    private static void setButtonRect(byte index, int[] rect) {
        if (!anyFlagSet(buttonEnabled, true)) {
            return;
        }
        if (buttonRects2 == null) {
            buttonRects2 = new int[10][4];
        }
        if (buttonEnabled[index]) {
            buttonRects2[index] = new int[]{
                    rect[0] - (rect[2] >> 1),
                    rect[1] - (rect[3] >> 1),
                    rect[2],
                    rect[3]
            };
        }
    }

    protected final void pointerDragged(final int rawY, final int x) {
        // The first argument is the raw vertical coordinate and is flipped against the screen
        // height, so rawY 40 on a 240-high screen gives y 200.
        int y = screenHeight - rawY;
        final int pointerY = y, pointerX = x;
        if (screenId != 13) {
            // On screen 13 a drag leaves the drag start where it was.
            dragStartX2 = pointerX;
            dragStartY2 = pointerY;
        }
        Connection.onPointerDragged(x, y);
    }

    protected final void pointerPressed(final int rawY, final int x) {
        int y = screenHeight - rawY;
        final int pointerY = y, pointerX = x;
        dragStartX2 = x;
        dragStartY2 = y;
        if (flagA || flagB) {
            flagA = flagB = false;
        }
        Connection.onPointerPressed(x, y);
    }

    protected final void pointerReleased(final int rawY, final int x) {
        int y = screenHeight - rawY;
        final int pointerY = y, pointerX = x;
        // Only the first release is recorded until checkGridHit clears fading on a hit.
        if (!fading) {
            lastPointerX = pointerX;
            lastPointerY = pointerY;
            fading = true;
        }
        Connection.onPointerReleased(x, y);
    }

    private static boolean checkListHit() {
        final int length = itemNames.length;
        for (int i = 0; i < length; ++i) {
            if (GameBase.checkHit(buttonRects)) {
                // A hit counts only when hitIndex matches the loop index, which also selects the
                // language.
                if (hitIndex == i) {
                    languageIndex = hitIndex;
                    activeItem = hitIndex;
                    resetPointer();
                    return true;
                }
                GameScreen.needsRedraw = true;
            }
        }
        return false;
    }

    public static void playMusic(int channel, int sound, int volume, int duration, int loop) {
        if (channel < 0 || sound < 0) {
            return;
        }
        if (duration == 0) {
            return;
        }
        try {
            // Sounds above 11 are not started while channel 1 is active, and sounds 11 and below
            // not while channel 0 is active.
            if (isSoundOn(1) && sound > 11 ||
                    isSoundOn(0) && sound <= 11) {
                return;
            }
            // Sound 30 plays without first stopping what is on the channel.
            if (sound != 30) {
                stopChannel(channel);
            }
            AnimationPlayer.play(channel, sound, volume, duration, 0);
            // Updated only after play returns without an exception.
            lastNote = sound;
        } catch (Exception ignored) {
        }
    }

    public static boolean isSoundOn(int channel) {
        if (channel < 0) {
            return false;
        }
        try {
            return AnimationPlayer.isActive(channel);
        } catch (Exception ignored) {
        }
        return false;
    }

    private static void stopChannel(int channel) {
        if (channel < 0) {
            return;
        }
        try {
            AnimationPlayer.stop(channel);
        } catch (Exception ignored) {
        }
    }

    public static void stopSound(int channel) {
        try {
            AnimationPlayer.stopAll(0);
        } catch (Exception ignored) {
        }
    }

    private static void stopAudio() {
        // Channel 1 keeps playing when sfxEnabled is set; channel 0 is always stopped.
        if (!sfxEnabled) {
            stopChannel(1);
        }
        stopChannel(0);
    }

    private static Sprite createPanel(int panelId, int variant) {
        final Sprite panel = new Sprite();

        panel.load(GameBase.getSpriteData(panelId), 0);

        // Frame depends on the current state, phase2 and the panel id
        if ((currentState == 8 && (GameScreen.phase2 - 10 == 10 || GameScreen.phase2 == 10))
                || (currentState == 3 && panelId == 0)) {
            panel.setFrame(0);
        } else {
            panel.setFrame(1);
        }
        return panel;
    }

    private static void resetPanel(Sprite panel, int x, int y, int width, boolean visible) {
        // Reset viewport and draw width to default (-1, -1)
        panel.setViewport(0, 0, -1, -1);

        panel.reset();

    }

    private static void clearSpriteCache() {
        for (int bank = 0; bank < Sprite.cacheCounts.length; ++bank) {
            for (int slot = 0; slot < Sprite.cacheKeys[bank].length; ++slot) {
                final short key;
                // Each key packs a row in the bits above 10 and a column in the low 10 bits, so
                // key 2053 is row 2, column 5; a negative key marks an empty slot and skips the
                // owner lookup.
                final int packed = key = Sprite.cacheKeys[bank][slot];
                final int row = packed >> 10;
                final int col = key & 0x3FF;

                // Clear instanceCache reference if it was a cached sprite
                Sprite owner;
                if (key >= 0 && (owner = Sprite.cacheOwners[bank][slot]) != null) {
                    owner.instanceCache[row][col] = null;
                }

                // Slots are reset to -1 and the count to 0 after the owner reference is dropped,
                // leaving the bank empty for reuse.
                Sprite.cacheKeys[bank][slot] = -1;
                Sprite.cacheOwners[bank][slot] = null;
            }
            Sprite.cacheCounts[bank] = 0;
        }
        System.gc();
    }

}
