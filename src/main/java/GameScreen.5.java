public final class GameScreen extends GameBase {
    public static final int[][] bidTable;
    private static int[][] fallbackStageTable;

    private static int[][] grid;

    static Sprite[] frameSprites;
    static Sprite[] buttonSprites;
    private static Sprite[] hudSprites;
    static Sprite[] textSprites;
    static Sprite[] effectSprites;
    static Sprite[] allSlots;
    static Sprite[] bossSprites;
    private static int scrollOffset3;
    public static byte phase;
    private static int[] levelData2;
    public static int[] settings;
    public static int[] randomPicks;
    public static int currentWaypoint;
    private static int phase2;
    private static boolean pauseFlag;
    private static byte buttonStateA;
    private static int animFrame4;
    public static BattleState player;
    private static int baseLevel;
    private static int betBonus;
    private static int flagBits;
    private static BitStream battleData;
    private static BitStream activePiece;
    private static byte[] bitBuffer;
    private static boolean confirmPending2;
    private static boolean gameOver2;
    private static boolean dirtyA;
    private static boolean dirtyB;
    private static int[] actionCounts;
    public static byte defaultCellA;
    public static byte betLevel;
    public static byte cardSet;
    private static AnimationPlayer extraLoader;
    private static int savedValue;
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
    public static int[] inputFlags;
    private static byte[][] saveData;
    private static int historyCount;
    private static int[] handRanks;
    private static boolean hasHint;
    private static int bonusIndex;
    public static int currentSlot;
    private static int bonusBase;
    private static int[] eventTable;
    private static int eventCount;
    private static int slotCount;
    private static AnimationPlayer[] animations;
    private static String languageCode;
    private static boolean adFlag;
    private static boolean buttonPressed;
    private static boolean hasSecondaryMenu;
    private static Sprite[] overlaySprites;
    public static int difficulty2;

    /**
     * Runs one loading step per call. States above 15 all run case 15, and originalState keeps the
     * real value, so states 15 to 23 pick pieces 0 to 8 through posIdx.
     */
    private static void evaluateLayer14(int state) {
        int originalState = state;
        if (state > 15) {
            state = 15;
        }
        // advanceMode is 1 when settings[4] is 2, the session is over, or dirtyB is set. Most
        // cases then load only a reduced set of sprites.
        int advanceMode = settings[4] != 2 && !gameOver2 && !dirtyB ? 0 : 1;
        pauseFlag = false;

        switch (state) {
            case 0:
                hasHint = false;
                if (gameOver2) {
                    // An ended session is reset before the text is loaded. phase2 then moves to 2.
                    resetSession(false);
                }
                GameBase.loadText(languageCode, 3);
                if (confirmPending2 || gameOver2) {
                    phase2 = 2;
                    pauseFlag = true;
                }
                break;

            case 1: {
                clearStage();
                int mode = settings[4];
                int variant = settings[5];
                // A pressed button in any mode but 1 is cleared here along with the secondary
                // menu, so the rebuild below runs.
                if (buttonPressed && mode != 1) {
                    buttonPressed = false;
                    if (hasSecondaryMenu) {
                        hasSecondaryMenu = false;
                    }
                }
                if (!adFlag && !buttonPressed) {
                    if (mode == 0) {
                        int stake = settings[7];
                        int tier = settings[1];
                        // Stake 0 gives 10/20, stake 1 gives 50/100, and anything else gives
                        // 100/200 in settings[9] and [10].
                        if (variant == 1) {
                            if (stake == 0) {
                                settings[9] = 10;
                                settings[10] = 20;
                            } else if (stake == 1) {
                                settings[9] = 50;
                                settings[10] = 100;
                            } else {
                                settings[9] = 100;
                                settings[10] = 200;
                            }
                            // Variant 1 uses map tier directly, other variants use tier + 3.
                            settings[2] = tier + 0;
                        } else {
                            settings[2] = tier + 3;
                            settings[8] = 1;
                        }
                        // Tier 0 gives 30, tier 1 gives 60, and higher tiers give 100.
                        if (tier == 0) {
                            settings[11] = 30;
                        } else if (tier == 1) {
                            settings[11] = 60;
                        } else {
                            settings[11] = 100;
                        }
                        settings[12] = 8;
                        settings[16] = 1;
                        baseLevel = 0;
                        betBonus = 0;
                        flagBits = 0;
                    } else if (mode == 1) {
                        int stage = settings[6];
                        if (variant == 1) {
                            settings[2] = bidTable[stage][0];
                            settings[9] = bidTable[stage][6];
                            settings[10] = bidTable[stage][7];
                            settings[11] = bidTable[stage][1];
                            settings[12] = bidTable[stage][2];
                            settings[16] = bidTable[stage][3];
                            // Without a restored save, baseLevel starts from bonusBase and the
                            // same amount is taken off animFrame4.
                            if (!dirtyA) {
                                baseLevel = bonusBase;
                                animFrame4 -= bonusBase;
                            }
                        } else {
                            // The fallback table is used only when no saved stage loads. Stage 0
                            // then goes to phase 6 and every later stage to phase 9.
                            if (!loadSavedStage()) {
                                settings[2] = fallbackStageTable[stage][0];
                                settings[8] = fallbackStageTable[stage][4];
                                settings[11] = fallbackStageTable[stage][1];
                                settings[12] = fallbackStageTable[stage][2];
                                settings[16] = fallbackStageTable[stage][3];
                                settings[3] = 0;
                                baseLevel = fallbackStageTable[stage][5];
                            }
                            if (stage == 0) {
                                phase = 6;
                            } else {
                                phase = 9;
                            }
                        }
                        betBonus = 0;
                        flagBits = 0;
                    } else {
                        int tier = settings[1];
                        if (tier == 0) {
                            settings[11] = 30;
                        } else if (tier == 1) {
                            settings[11] = 60;
                        } else {
                            settings[11] = 100;
                        }
                        settings[8] = 1;
                        settings[2] = tier + 3;
                    }

                    int mapId = settings[2];
                    GameBase.openPack("/16");
                    // mapData is read from pack /16 before BattleState is constructed from
                    // settings.
                    BattleState.mapData = (byte[]) GameBase.readEntry(mapId);
                    GameBase.closePack();
                    bitBuffer = new byte[16];
                    player = new BattleState(settings);
                    buttonStateA = -1;
                    battleData = new BitStream((byte) 9, player, 0);
                    // Settings from levelData2 are applied only when advanceMode is 0 or dirtyB is
                    // set.
                    if (advanceMode == 0 || dirtyB) {
                        player.loadSettings(levelData2);
                    }
                    // With dirtyA, slot 0 takes the current global selections and the other slots
                    // come from the save. Otherwise the preset follows phase, which the stage
                    // branch above may just have set.
                    if (dirtyA) {
                        player.cellTypes[0] = defaultCellA;
                        player.cardSets[0] = cardSet;
                        player.betLevels[0] = betLevel;
                        // Slots 1 and up read cell types, bet levels and card sets from offsets
                        // 494, 503 and 512 plus the slot index, so slot 1 reads bytes 495, 504 and
                        // 513.
                        for (int i = 1; i < player.cellTypes.length; i++) {
                            player.cellTypes[i] = saveData[currentSlot][i + 494];
                            player.betLevels[i] = saveData[currentSlot][i + 503];
                            player.cardSets[i] = saveData[currentSlot][i + 512];
                        }
                    } else {
                        player.applyPreset(phase);
                    }
                    player.setup(battleData, levelData2, bonusBase);
                    for (int i = 0; i < 5; i++) {
                        inputFlags[i] = -1;
                    }

                    // Restore the game state stored in the selected save slot
                    if (dirtyA) {
                        player.facing = saveData[currentSlot][398];
                        player.spawnIndex = saveData[currentSlot][399];
                        player.historyLength = GameBase.readInt(saveData[currentSlot], 400);
                        // spawnPoints holds x,y pairs, so spawn index 3 reads entries 6 and 7.
                        if (player.moveCount == 0) {
                            player.spawnX = BattleState.spawnPoints[player.spawnIndex << 1];
                            player.spawnY = BattleState.spawnPoints[(player.spawnIndex << 1) + 1];
                        }
                        for (int i = 0; i < randomPicks.length; i++) {
                            randomPicks[i] = saveData[currentSlot][i + 575];
                        }
                        currentWaypoint = saveData[currentSlot][580];
                        for (int i = 0; i < 9; i++) {
                            int offset = i * 10;
                            int amount;
                            // Each piece has a 10-byte record from offset 401: x, y, targetX,
                            // targetY, frame and direction at +0 to +5, then an int amount at +6.
                            // An amount of -1 clears the piece. The nine records end at 490.
                            if ((amount = GameBase.readInt(saveData[currentSlot], offset + 401 + 6)) == -1) {
                                player.pieces[i] = null;
                            }
                            if (player.pieces[i] == null) {
                                player.cellTypes[i] = -1;
                                player.betLevels[i] = 0;
                                player.cardSets[i] = 0;
                            } else {
                                BitStream piece = player.pieces[i];
                                piece.x = saveData[currentSlot][offset + 401];
                                piece.y = saveData[currentSlot][offset + 401 + 1];
                                piece.targetX = saveData[currentSlot][offset + 401 + 2];
                                piece.targetY = saveData[currentSlot][offset + 401 + 3];
                                piece.direction = saveData[currentSlot][offset + 401 + 5];
                                piece.frame = saveData[currentSlot][offset + 401 + 4];
                                piece.setAmount(amount);
                                // Slot 0 keeps the cell values set at 190. Other slots are
                                // re-encoded, and in mode 2 or under dirtyB their type comes from
                                // randomPicks[currentWaypoint].
                                if (i != 0) {
                                    byte type = player.cellTypes[i];
                                    byte level = player.betLevels[i];
                                    byte set = player.cardSets[i];
                                    if (player.mode == 2 || dirtyB) {
                                        type = (byte) randomPicks[currentWaypoint];
                                    }
                                    piece.cellCode = BattleState.encodeCell(level, set, type);
                                    piece.cellType = type;
                                    piece.betLevel = level;
                                    piece.cardSet = set;
                                }
                                // Kind 9 takes the global bet level and card set. Kinds outside 5
                                // to 8 get bet level -1 and card set 0.
                                if (piece.kind() == 9) {
                                    piece.betLevel = betLevel;
                                    piece.cardSet = cardSet;
                                } else if (piece.kind() < 5 || piece.kind() > 8) {
                                    piece.betLevel = -1;
                                    piece.cardSet = 0;
                                }
                            }
                            // With variant 1, a betting piece's saved amount is taken from counter
                            // 1 again and becomes baseLevel, and animFrame4 is set to its
                            // negative.
                            if (variant == 1 && player.pieces[i] != null && player.pieces[i].isBetting()) {
                                baseLevel = amount;
                                setCounter(1, getCounter(1) - amount);
                                animFrame4 = -amount;
                            }
                        }
                        player.cursorX = saveData[currentSlot][491];
                        player.cursorY = saveData[currentSlot][492];
                        player.cursorState = saveData[currentSlot][493];
                        for (int i = 0; i < 6; i++) {
                            player.playerTotals[i] = GameBase.readInt(saveData[currentSlot], 521 + (i << 2));
                        }
                        for (int i = 0; i < 6; i++) {
                            player.enemyTotals[i] = GameBase.readInt(saveData[currentSlot], 545 + (i << 2));
                        }
                        for (int i = 0; i < player.unlocked.length; i++) {
                            player.unlocked[i] = saveData[currentSlot][i + 569] != 0;
                        }
                        player.streak = saveData[currentSlot][574];
                        for (int i = 0; i < actionCounts.length; i++) {
                            actionCounts[i] = GameBase.readInt(saveData[currentSlot], 581 + (i << 2));
                        }
                        savedValue = saveData[currentSlot][641];
                        for (int i = 0; i < 5; i++) {
                            bestScoresA[i] = saveData[currentSlot][i + 642];
                            bestTurnsA[i] = saveData[currentSlot][i + 647];
                        }
                        bestScoreB = GameBase.readInt(saveData[currentSlot], 652);
                        bestTurnB = saveData[currentSlot][656];
                        for (int i = 0; i < 5; i++) {
                            bestScoresB[i] = saveData[currentSlot][i + 657];
                            bestTurnsB[i] = saveData[currentSlot][i + 662];
                        }
                        bestScoreC = GameBase.readInt(saveData[currentSlot], 667);
                        bestTurnC = saveData[currentSlot][671];
                        for (int i = 0; i < 5; i++) {
                            bestScoresC[i] = saveData[currentSlot][i + 672];
                            bestTurnsC[i] = saveData[currentSlot][i + 677];
                        }
                        // historyCount is capped at 60, the number of hand ranks stored from
                        // offset 682. Sixty 4-byte ints fill bytes 682 to 921.
                        if (player.historyLength > 60) {
                            historyCount = 60;
                        } else {
                            historyCount = player.historyLength;
                        }
                        for (int i = 0; i < 60; i++) {
                            handRanks[i] = GameBase.readInt(saveData[currentSlot], 682 + (i << 2));
                        }
                        BattleState.savedRound = saveData[currentSlot][922];
                        for (int i = 0; i < 9; i++) {
                            BattleState.savedCounters[i] = GameBase.readInt(saveData[currentSlot], 923 + (i << 2));
                        }
                    }
                    break;
                }
                // Reached only when adFlag or buttonPressed skipped the rebuild above. It
                // refreshes slot 0 of the existing player with the current selections.
                if (player != null) {
                    player.cellTypes[0] = defaultCellA;
                    player.cardSets[0] = cardSet;
                    player.betLevels[0] = betLevel;
                    player.pieces[0].betLevel = betLevel;
                    player.pieces[0].cardSet = cardSet;
                    player.pieces[0].reset();
                }
                break;
            }

            case 2: {
                if (advanceMode != 0) {
                    GameBase.openPack("/12");
                    int set = randomPicks[currentWaypoint];
                    int i = 0 + set;
                    allSlots[i] = createPanel(i, 0);
                    GameBase.closePack();
                    break;
                }

                byte[] types = player.collectTypes();
                int[] start = new int[types.length];
                for (int i = 0; i < start.length; i++) {
                    start[i] = types[i];
                }
                int[] order = GameBase.sortOrder(start);

                GameBase.openPack("/10");
                for (int i = 0; i < types.length; i++) {
                    byte mix = types[order[i]];
                    if (mix != -1) {
                        // Type 9 is drawn with the player's default cell. Types 6 and 8 share the
                        // panels of 5 and 7.
                        if (mix == 9) mix = defaultCellA;
                        if (mix == 6) mix = 5;
                        else if (mix == 8) mix = 7;

                        if (effectSprites[mix + 0] == null) {
                            effectSprites[mix + 0] = createPanel(mix + 0, 0);
                        }
                    }
                }
                // The palettes are read while pack /10 is still open, so this must stay before
                // closePack.
                if (effectSprites[0 + 5] != null) {
                    for (int i = 0; i < 2; i++) {
                        byte[] buf = GameBase.readBytes(i + 9);
                        effectSprites[0 + 5].setPalette(i, buf);
                    }
                }
                if (effectSprites[0 + 7] != null) {
                    for (int i = 0; i < 2; i++) {
                        byte[] buf = GameBase.readBytes(i + 19);
                        effectSprites[0 + 7].setPalette(i, buf);
                    }
                }

                GameBase.closePack();
                break;
            }

            case 3:
                if (advanceMode == 0) {
                    byte[] types = player.collectTypes();
                    int[] start = new int[types.length];
                    for (int i = 0; i < start.length; i++) {
                        start[i] = types[i];
                    }
                    int[] order = GameBase.sortOrder(start);

                    boolean needBug = false;
                    boolean needMagic = false;

                    GameBase.openPack("/12");
                    for (int i = 0; i < types.length; i++) {
                        byte mix = types[order[i]];
                        // Empty slots and type 9 need no boss panel.
                        if (mix == -1 || mix == 9) continue;
                        int level = clampLevel(mix);
                        // Levels 5 and 6 come from pack /11 entries 0 and 1. They are loaded after
                        // /12 is closed.
                        if (level == 5) {
                            needBug = true;
                        } else if (level == 6) {
                            needMagic = true;
                        } else if (bossSprites[level - 0] == null) {
                            bossSprites[level - 0] = createPanel(level - 0, 0);
                            initRow(bossSprites[level - 0], 0);
                            bossSprites[level - 0].build();
                        }
                    }
                    GameBase.closePack();

                    if (needBug || needMagic) {
                        GameBase.openPack("/11");
                        if (needBug && bossSprites[0 + 5] == null) {
                            bossSprites[0 + 5] = createPanel(0, 0);
                        }
                        if (needMagic && bossSprites[0 + 6] == null) {
                            bossSprites[0 + 6] = createPanel(1, 0);
                        }
                        GameBase.closePack();
                    }
                }

                if (confirmPending2) {
                    phase2 = 15;
                    pauseFlag = true;
                }
                // This check comes after confirmPending2, so an ended session always sets phase2
                // to 7.
                if (gameOver2) {
                    phase2 = 7;
                    pauseFlag = true;
                }
                break;

            case 4:
                // Index 4 refers to the same sprite object as index 0.
                textSprites[4] = textSprites[0];
                break;

            case 6:
                GameBase.closePack();
                break;

            case 7: {
                byte code = player.stageId();
                // In advance mode only HUD panels 2 and 6 are loaded, and only if they are still
                // null. The event table is left as it is.
                if (advanceMode != 0) {
                    GameBase.openPack("/13");
                    int slot = currentFrame();
                    if (hudSprites[0 + 2] == null) {
                        hudSprites[0 + 2] = createPanel(2, 0);
                        hudSprites[0 + 2].setFrame(slot);
                    }
                    if (hudSprites[0 + 6] == null) {
                        hudSprites[0 + 6] = createPanel(6, 0);
                        hudSprites[0 + 6].setFrame(0);
                    }
                    GameBase.closePack();

                    if (gameOver2) {
                        phase2 = 11;
                        pauseFlag = true;
                    }
                    break;
                }

                eventCount = 0;
                slotCount = 0;

                GameBase.openPack("/14");
                byte[] buf = GameBase.readBytes(code + 0);
                GameBase.closePack();

                int j = 0;
                short[] data = new short[20];

                // Each record: a field count followed by that many little-endian 16-bit values
                while (j < buf.length) {
                    int k = buf[j++] & 0xFF;
                    // A zero count consumes only its own byte and adds no event.
                    if (k == 0) continue;

                    for (int idx = 0; idx < k; idx++) {
                        data[idx] = (short) ((buf[j++] & 0xFF) | ((buf[j++] & 0xFF) << 8));
                    }

                    // Packs one event into three ints. Word 0 holds data[1] in the low 16 bits and
                    // data[2] in the high 16. Word 1 holds data[3], data[4], data[5] and data[8]
                    // in bytes 0 to 3. Word 2 holds data[7]. Fields past the record's own count
                    // keep whatever an earlier record left in data.
                    eventTable[eventCount * 3] = (data[1] & 0xFFFF) | ((data[2] & 0xFFFF) << 16);
                    eventTable[eventCount * 3 + 1] = data[3] & 0xFF;
                    // A stored -1 becomes 255, which marks an event with no animation. Cases 9 and
                    // 10 test that byte against 255.
                    if (data[4] == -1) data[4] = 255;
                    eventTable[eventCount * 3 + 1] |= (data[4] & 0xFF) << 8;
                    eventTable[eventCount * 3 + 1] |= (data[5] & 0xFF) << 16;
                    eventTable[eventCount * 3 + 1] |= (data[8] & 0xFF) << 24;
                    eventTable[eventCount * 3 + 2] = data[7] & 0xFF;

                    // slotCount sizes the animations array, and case 10 fills one entry for each
                    // event with this byte below 255. Both counts must use the same test or case
                    // 10 runs past the array.
                    if (((eventTable[eventCount * 3 + 1] >> 8) & 0xFF) != 255) {
                        slotCount++;
                    }
                    eventCount++;
                }

                animations = new AnimationPlayer[slotCount];
                break;
            }

            case 8:
                GameBase.openPack("/7");
                frameSprites[0 + 3] = createPanel(3, 0);
                GameBase.closePack();

                // First pass marks every HUD index used by an event with a placeholder. The second
                // pass replaces only marked indices 0 to 8 with real panels, so unused panels are
                // never loaded.
                if (advanceMode == 0) {
                    for (int i = 0; i < eventCount; i++) {
                        int j2 = eventTable[i * 3 + 1] & 0xFF;
                        if (hudSprites[0 + j2] == null) {
                            hudSprites[0 + j2] = new Sprite();
                        }
                    }

                    GameBase.openPack("/13");
                    for (int i = 0; i < 9; i++) {
                        if (hudSprites[0 + i] != null) {
                            hudSprites[0 + i] = createPanel(i, 0);
                        }
                    }
                    GameBase.closePack();
                }
                break;

            case 9:
                GameBase.openPack("/13");
                overlaySprites[0 + 18] = createPanel(8, 0);
                GameBase.closePack();

                if (advanceMode == 0) {
                    for (int i = 0; i < eventCount; i++) {
                        int j3 = eventTable[i * 3 + 1] & 0xFF;
                        if (hudSprites[0 + j3] != null) {
                            if (j3 == 2) {
                                // HUD panel 2 follows currentFrame. The others use the frame
                                // stored in word 2 of their event.
                                int slot = currentFrame();
                                hudSprites[0 + j3].setFrame(slot);
                            } else {
                                hudSprites[0 + j3].setFrame(eventTable[i * 3 + 2] & 0xFF);
                            }
                        }
                    }
                }
                break;

            case 10:
                if (advanceMode == 0) {
                    int idx = 0;
                    for (int i = 0; i < eventCount; i++) {
                        if (((eventTable[i * 3 + 1] >> 8) & 0xFF) != 255) {
                            animations[idx] = new AnimationPlayer();
                            animations[idx].setSprite(hudSprites[0 + (eventTable[i * 3 + 1] & 0xFF)]);
                            // The layer is the top byte, read with >>> so it stays 0 to 255.
                            animations[idx].setLayer(eventTable[i * 3 + 1] >>> 24);
                            animations[idx].play(eventTable[i * 3 + 1] >> 8 & 0xFF, -1);
                            // The upper half of word 0 is sign-tested: from 32768 up, -~ of the
                            // arithmetically shifted word gives its signed value plus one, so
                            // 0xFFFE (-2) yields -1 and 0xFFFF yields 0. Below 32768 it is used as
                            // is.
                            animations[idx].setPosition(eventTable[i * 3] & 0xFFFF, ((eventTable[i * 3] >> 16) & 0xFFFF) >= 32768 ? -~(eventTable[i * 3] >> 16) : ((eventTable[i * 3] >> 16) & 0xFFFF));
                            idx++;
                        }
                    }
                }
                break;

            case 11: {
                GameBase.openPack("/9");

                if (!gameOver2) {
                    buttonSprites[0 + 0] = createPanel(0, 0);
                    buttonSprites[0 + 1] = createPanel(1, 0);
                    buttonSprites[0 + 2] = createPanel(2, 0);
                    buttonSprites[0 + 3] = createPanel(3, 0);
                    buttonSprites[0 + 4] = createPanel(4, 0);
                    buttonSprites[0 + 6] = createPanel(6, 0);
                    buttonSprites[0 + 7] = createPanel(7, 0);
                    buttonSprites[0 + 10] = createPanel(10, 0);
                }

                if (advanceMode == 0) {
                    buttonSprites[0 + 8] = createPanel(8, 0);
                } else {
                    buttonSprites[0 + 5] = createPanel(5, 0);

                    extraLoader = new AnimationPlayer();
                    extraLoader.setSprite(buttonSprites[0 + 5]);
                    // difficulty2 of 1 plays animation 9 and any other value plays animation 0.
                    if (difficulty2 == 1) {
                        extraLoader.play(9, -1);
                    } else {
                        extraLoader.play(0, -1);
                    }
                }

                if (!gameOver2) {
                    buttonSprites[0 + 9] = createPanel(9, 0);

                    // The three palettes for button 3 are read while pack /9 is open.
                    byte[] buf1 = GameBase.readBytes(11);
                    byte[] buf2 = GameBase.readBytes(12);
                    byte[] buf3 = GameBase.readBytes(13);

                    buttonSprites[0 + 3].setPalette(0, buf1);
                    buttonSprites[0 + 3].setPalette(1, buf2);
                    buttonSprites[0 + 3].setPalette(2, buf3);
                }

                GameBase.closePack();

                // An ended session skips the button panels above but still needs frame panel 3.
                if (gameOver2) {
                    GameBase.openPack("/7");
                    frameSprites[0 + 3] = createPanel(3, 0);
                    GameBase.closePack();
                }
                break;
            }

            case 12:
                if (gameOver2) {
                    phase2 = 15;
                    pauseFlag = true;
                }
                break;

            case 13:
                scrollOffset3 = currentFrame();
                // Entries 13 to 15 of /6 are not preloaded.
                AnimationPlayer.preload("/6", 1);
                AnimationPlayer.preload("/6", 2);
                AnimationPlayer.preload("/6", 11);
                AnimationPlayer.preload("/6", 3);
                AnimationPlayer.preload("/6", 4);
                AnimationPlayer.preload("/6", 5);
                AnimationPlayer.preload("/6", 6);
                AnimationPlayer.preload("/6", 7);
                AnimationPlayer.preload("/6", 8);
                AnimationPlayer.preload("/6", 9);
                AnimationPlayer.preload("/6", 10);
                AnimationPlayer.preload("/6", 12);
                AnimationPlayer.preload("/6", 16);
                AnimationPlayer.preload("/6", 17);
                AnimationPlayer.preload("/6", 18);
                AnimationPlayer.preload("/6", 19);
                AnimationPlayer.preload("/6", 20);
                AnimationPlayer.preload("/6", 21);
                AnimationPlayer.preload("/6", 22);
                AnimationPlayer.preload("/6", 23);
                AnimationPlayer.preload("/6", 24);
                AnimationPlayer.preload("/6", 25);
                AnimationPlayer.preload("/6", 26);
                AnimationPlayer.preload("/6", 27);
                AnimationPlayer.preload("/6", 28);
                AnimationPlayer.preload("/6", 29);
                AnimationPlayer.preload("/6", 30);
                break;

            case 14:
                GameBase.openPack("/1");
                BitStream.data = GameBase.readBytes(0);

                // The width and height ints take bytes 0 to 7 of the data, and bitPos starts at 8.
                BitStream.bitPos = 8;
                BitStream.width = GameBase.readInt(BitStream.data, 0);
                BitStream.height = GameBase.readInt(BitStream.data, 4);

                GameBase.closePack();

                BitStream.scaledRanges = new int[13][13];
                for (int x = 0; x < 13; x++) {
                    for (int y = 0; y < 13; y++) {
                        // The factor 1024 * 1000 / 10240 is exactly 100, so a range of 3 becomes
                        // 300. The intermediate 1024000 * r stays within int only while |r| is at
                        // most 2097.
                        BitStream.scaledRanges[x][y] = ((1024 * BattleState.rangeTable[x][y]) * 1000) / 10240;
                    }
                }
                break;

            case 15: {
                BitStream[] stream = player.pieces;

                // Only the first state of this range moves the selected piece into slot 1. Its old
                // cell is cleared and slot 1 takes over its type, bet level and card set. In mode
                // 2 the piece is left where it is.
                if (advanceMode != 0 && originalState == 15 && !adFlag && !buttonPressed) {
                    if (player.mode != 2) {
                        BitStream s = null;
                        for (int i = 0; i < stream.length; i++) {
                            if (stream[i] != null && stream[i].isSelected()) {
                                s = stream[i];
                                stream[i] = null;
                                break;
                            }
                        }

                        stream[1] = s;

                        int pos = s.slot;
                        player.cellTypes[pos] = -1;
                        player.betLevels[pos] = 0;
                        player.cardSets[pos] = 0;

                        player.cellTypes[1] = s.cellType;
                        player.betLevels[1] = (byte) s.betLevel;
                        player.cardSets[1] = (byte) s.cardSet;

                        s.slot = 1;
                    }

                    player.started = true;
                    activePiece = stream[1];
                    // The active piece starts from its base amount each time it is picked.
                    activePiece.setAmount(activePiece.baseAmount());
                    activePiece.setState((byte) 32);
                }

                // State 15 handles piece 0 and state 23 handles piece 8.
                int posIdx = originalState - 15;
                if (stream[posIdx] != null && stream[posIdx].isActive()) {
                    stream[posIdx].reset();
                    if (!adFlag && !buttonPressed) {
                        stream[posIdx].setState((byte) 1);
                    }
                    stream[posIdx].lastAmount = stream[posIdx].baseAmount();
                }
                // posIdx 8 is reached on the last piece state, so restore runs after every earlier
                // piece has been reset.
                if (dirtyA && posIdx == 8) {
                    if (!adFlag && !buttonPressed) {
                        player.restore();
                    }
                }
                break;
            }
        }
    }

}
