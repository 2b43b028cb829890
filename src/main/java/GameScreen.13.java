import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase
{
    private static int selectedIndex;
    private static int eventCount;
    private static int[][] levels;
    private static Sprite[] layerSprites;
    private static Sprite[] iconSprites;
    static Sprite[] bossSprites;
    private static boolean quickDeal;
    public static int[] settings;
    public static int[] communityCards;
    public static int communityCount;
    private static int stateTimer;
    private static int launchMode;
    private static int stateCounter;
    private static byte gamePhase;
    private static byte previousPhase;
    private static byte nextPhase;
    private static byte phaseStep;
    private static byte playerLevel;
    private static byte playerRank;
    private static int trackedChips;
    public static BattleState player;
    private static int chipsDelta;
    private static int earnedFlags;
    public static int gameMode;
    private static int roundCounter;
    public static boolean profileReady;
    private static boolean settingsLoaded;
    private static boolean canResume;
    private static int[] deckState;
    private static byte dealerPose;
    private static byte dealerDirection;
    private static byte dealerDelay;
    public static byte tableIndex;
    public static byte dealerVariant;
    private static byte shownVariant;
    private static byte tableOffset;
    public static byte dealerPalette;
    private static Sprite[] dealerSprites;
    private static Actor dealer;
    private static int dealerFrame;
    private static int dealerTick;
    private static int bestHandRank;
    private static int[] bestHandCards;
    private static int[] bestHandSuits;
    private static int biggestWin;
    private static int biggestWinRank;
    private static int[] biggestWinCards;
    private static int[] biggestWinSuits;
    private static int lowRecord;
    private static int lowRecordRank;
    private static int[] lowRecordCards;
    private static int[] lowRecordSuits;
    private static int cursorX;
    private static int cursorY;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static byte[][] saveData;
    private static int menuTimer;
    private static int[] handHistory;
    private static int[] menuStack;
    private static int menuDepth;
    private static int unlockFlags;
    private static String[] profileNames;
    private static int previousUnlockFlags;
    public static int[][] profileStats;
    public static int currentSlot;
    private static int messageTimer;
    private static int messageId;
    private static int messageDuration;
    private static boolean hintsDisabled;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int[] drawList;
    private static int drawCount;
    private static Actor[] actors;
    private static short[] lineBreaks;
    private static int language;
    public static boolean settingsApplied;
    private static boolean resumeRequested;
    private static boolean keepSettings;
    protected static Graphics graphics;
    public static int tableTheme;

    private static void showMessage(int kind, int textId, int duration)
    {
        messageTimer = 4;
        messageId = textId;
        messageDuration = 4;
    }

    // rebuilds the menu stack so that the given menu sits on top of the main menu
    private static void openMenuPath(int menu)
    {
        switch (menu) {
            case 1:
                {
                    // menuDepth is left on the top entry, not one past it, and that entry is what
                    // pushMenu opens.
                    menuDepth = 0;
                    menuStack[menuDepth++] = 0;
                    menuStack[menuDepth] = 1;
                    // Example: in game mode 1, with currentLevel() returning 2 and 5 levels, the
                    // stack becomes 0, 1, 28 with menuDepth 2.
                    int nextLevel = currentLevel() + 1;
                    if (gameMode == 1 && nextLevel <= levels.length) {
                        menuDepth++;
                        menuStack[menuDepth] = 28;
                    }
                    pushMenu(menuStack[menuDepth]);
                    return;
                }
            case 2:
                menuDepth = 0;
                menuStack[menuDepth++] = 0;
                menuStack[menuDepth] = 2;
                pushMenu(menuStack[menuDepth]);
                return;
            case 28:
                menuDepth = 0;
                menuStack[menuDepth++] = 0;
                menuStack[menuDepth] = 28;
                pushMenu(menuStack[menuDepth]);
                return;
            case 97:
                menuDepth = 0;
                menuStack[menuDepth++] = 0;
                menuStack[menuDepth] = 97;
                pushMenu(menuStack[menuDepth]);
                return;
            // Any other menu skips the stack and goes to state 0.
            default:
                setState(0);
                return;
        }
    }

    // cards are packed as 13 bits of rank plus 2 bits of suit
    private static void updateRecords()
    {
        unlockFlags |= earnedFlags;
        // The flags from before this round are kept so that newly earned ones can be found by
        // comparing against the stored value.
        previousUnlockFlags = profileStats[currentSlot][0];
        profileStats[currentSlot][0] |= earnedFlags;
        // Chips never go below 0. When a loss would push them under, the stat is set to 0 and
        // trackedChips is left unchanged.
        if (getStat(1) + chipsDelta >= 0) {
            setStat(1, getStat(1) + chipsDelta);
            if (settings[5] == 1) {
                trackedChips += chipsDelta;
            }
        } else {
            setStat(1, 0);
        }
        int bestRank;
        // Each record is stored as its rank or amount followed by five packed cards, at stats
        // 5-10, 11-16 and 17-22.
        if ((bestRank = getStat(5)) < bestHandRank) {
            profileStats[currentSlot][5] = bestHandRank;
            for (int card = 0; card < 5; card++) {
                int rank;
                // Example: card bits 0x0010 with suit 2 pack to 0x0010 | 2 << 13 = 0x4010.
                int packed = (rank = 0 | bestHandCards[card] & 0x1fff) & 0x1fff | (bestHandSuits[card] & 3) << 13;
                profileStats[currentSlot][card + 5 + 1] = packed;
            }
        }
        int biggest;
        if ((biggest = getStat(3)) < biggestWin) {
            setStat(3, biggestWin);
            profileStats[currentSlot][11] = biggestWinRank;
            for (int card = 0; card < 5; card++) {
                int rank;
                int packed = (rank = 0 | biggestWinCards[card] & 0x1fff) & 0x1fff | (biggestWinSuits[card] & 3) << 13;
                profileStats[currentSlot][card + 11 + 1] = packed;
            }
        }
        int lowest;
        // The low record is replaced only by a smaller value.
        if ((lowest = getStat(4)) > lowRecord) {
            setStat(4, lowRecord);
            profileStats[currentSlot][17] = lowRecordRank;
            for (int card = 0; card < 5; card++) {
                int rank;
                int packed = (rank = 0 | lowRecordCards[card] & 0x1fff) & 0x1fff | (lowRecordSuits[card] & 3) << 13;
                profileStats[currentSlot][card + 17 + 1] = packed;
            }
        }
    }

    private static void applyDealerLook()
    {
        // dealerSprites is indexed from table 5, so tableIndex must be 5 or more.
        int spriteIndex = tableIndex - 5;
        dealerSprites[spriteIndex].setVariant(dealerVariant);
        dealerSprites[spriteIndex].setPalette(dealerPalette);
        dealer.setSprite(dealerSprites[spriteIndex]);
        dealer.setAnimation(0, 1);
        dealerTick = 0;
    }

    private static void resetDealer()
    {
        tableIndex = 5;
        dealerPalette = 1;
        dealerVariant = 1;
        dealerFrame = 0;
        dealerTick = 0;
        TableInfo.isExtended(tableIndex);
        dealerPose = 2;
        TableInfo.isExtended(tableIndex);
        dealerDirection = 1;
        dealerDelay = 6;
        shownVariant = dealerVariant;
        // With tableIndex 5, the offset is 0 on an extended table and -2 otherwise.
        tableOffset = (byte) (tableIndex - (TableInfo.isExtended(tableIndex) ? 5 : 7));
        dealer.setPosition(200, 221);
        dealer.setSprite(dealerSprites[tableIndex - 5]);
        dealer.flags |= 1;
        dealer.setAnimation(0, 1);
    }

    // returns the index of the device locale in the language list, or -1
    private static int detectLanguage()
    {
        int found = -1;
        String locale;
        if ((locale = System.getProperty("microedition.locale")) == null) {
            return -1;
        }
        String[] codes = {"EN", "FR", "DE", "ES", "IT", "PT", "PL"};
        String upper = locale.toUpperCase();
        for (int i = 0; i < codes.length; i++) {
            // The first code in list order that appears anywhere in the locale wins, so a region
            // part can match. For example, "es-FR" gives 1.
            if (upper.indexOf(codes[i]) >= 0) {
                found = i;
                break;
            }
        }
        return found;
    }

    // header: options at 0-4, unlock flags at 5-8; full save adds name at 9, stats at 20 and trailer at 986
    private static void saveProfile(boolean full)
    {
        // The language is stored plus one, so -1 from detectLanguage becomes 0. For example,
        // language 2 is stored as 3.
        saveData[currentSlot][0] = (byte) (language + 1);
        saveData[currentSlot][1] = (byte) (soundOn ? 1 : 0);
        saveData[currentSlot][2] = (byte) (vibrationOn ? 1 : 0);
        // The hints flag is written into all three slots, so every profile shares it. The other
        // options belong only to the current slot.
        saveData[0][3] = (byte) (hintsDisabled ? 0 : 1);
        saveData[1][3] = (byte) (hintsDisabled ? 0 : 1);
        saveData[2][3] = (byte) (hintsDisabled ? 0 : 1);
        saveData[currentSlot][4] = (byte) (quickDeal ? 1 : 0);
        // Unlock flags are stored low byte first in bytes 5-8.
        saveData[currentSlot][5] = (byte) unlockFlags;
        saveData[currentSlot][6] = (byte) (unlockFlags >> 8 & 0xff);
        saveData[currentSlot][7] = (byte) (unlockFlags >> 16 & 0xff);
        saveData[currentSlot][8] = (byte) (unlockFlags >> 24);
        GameBase.writeInt(saveData[currentSlot], 989, 0);
        if (full) {
            int offset = 9;
            int index = 0;
            if (profileNames[currentSlot] != null) {
                byte[] bytes = profileNames[currentSlot].getBytes();
                while (index < bytes.length) {
                    saveData[currentSlot][offset++] = bytes[index++];
                }
            }
            // The name is padded with zeros up to 11 bytes, so the stats start at 20.
            for (; index < 11; index++) {
                saveData[currentSlot][offset++] = 0;
            }
            if (profileNames[currentSlot] != null) {
                // The 28 stats take 4 bytes each, low byte first, filling 20-131. readProfileStats
                // reads the same layout and skips these 112 bytes when the name is empty.
                for (int stat = 0; stat < 28; stat++) {
                    saveData[currentSlot][offset++] = (byte) profileStats[currentSlot][stat];
                    saveData[currentSlot][offset++] = (byte) (profileStats[currentSlot][stat] >> 8 & 0xff);
                    saveData[currentSlot][offset++] = (byte) (profileStats[currentSlot][stat] >> 16 & 0xff);
                    saveData[currentSlot][offset++] = (byte) (profileStats[currentSlot][stat] >> 24);
                }
                saveData[currentSlot][986] = playerLevel;
                saveData[currentSlot][987] = playerRank;
                GameBase.writeInt(saveData[currentSlot], 988, trackedChips);
            }
        }
        saveSlot(currentSlot);
    }

    private static int readProfileStats(int slot, int offset, byte[] data)
    {
        // profileNames[slot] must not be null here. The return value is the offset just after the
        // stats, whether they were read or skipped.
        if (profileNames[slot].length() != 0) {
            for (int stat = 0; stat < 28; stat++) {
                // Each byte is masked with 0xff so that a negative byte does not sign-extend into
                // the higher bytes.
                profileStats[slot][stat] = data[offset++] & 0xff;
                profileStats[slot][stat] |= (data[offset++] & 0xff) << 8;
                profileStats[slot][stat] |= (data[offset++] & 0xff) << 16;
                profileStats[slot][stat] |= (data[offset++] & 0xff) << 24;
            }
        } else {
            offset += 112;
        }
        return offset;
    }

    // stores the running game from offset 378 on; byte 378 marks a game that can be resumed
    private static void saveGame(boolean full)
    {
        int playerOut = 0;
        // The profile header and stats are written first. The game block starts at 378, so it
        // never overlaps them.
        saveProfile(true);
        saveData[currentSlot][378] = 1;
        // Byte 959 is the marker restoreDealer checks before it reads the dealer look from
        // 960-963.
        saveData[currentSlot][959] = 1;
        // Byte 379 is 1 only when the player is active and settings[4] is not 2. resumeSettings
        // needs it to be set.
        saveData[currentSlot][379] = (byte) (player.active && settings[4] != 2 ? 1 : 0);
        for (int i = 0; i < 17; i++) {
            saveData[currentSlot][i + 380] = (byte) settings[i];
        }
        saveData[currentSlot][397] = (byte) currentSlot;
        saveData[currentSlot][398] = player.dealerSeat;
        saveData[currentSlot][399] = player.bettingRound;
        GameBase.writeInt(saveData[currentSlot], 400, player.pot);
        // Each of the 9 seats takes 10 bytes starting at 401: six attribute bytes, then its chips
        // as an int at +6. Empty or busted seats store zeros and chips -1. Seat 8 ends at 490,
        // just before the blinds at 491.
        for (int seat = 0; seat < 9; seat++) {
            int base = seat * 10;
            if (player.seats[seat] != null) {
                int chips;
                // In phase 12 the chips come from currentChips() rather than the chips field.
                if (gamePhase != 12) {
                    chips = player.seats[seat].chips;
                } else {
                    chips = player.seats[seat].currentChips();
                }
                if (chips == 0) {
                    if (seat == 0) {
                        playerOut = 1;
                    } else {
                        for (int k = 0; k < 6; k++) {
                            saveData[currentSlot][base + 401 + k] = 0;
                        }
                        GameBase.writeInt(saveData[currentSlot], base + 401 + 6, -1);
                    }
                } else {
                    saveData[currentSlot][base + 401] = (byte) player.seats[seat].avatar;
                    saveData[currentSlot][base + 401 + 1] = (byte) player.seats[seat].color;
                    saveData[currentSlot][base + 401 + 2] = (byte) player.seats[seat].skill;
                    saveData[currentSlot][base + 401 + 3] = (byte) player.seats[seat].style;
                    saveData[currentSlot][base + 401 + 5] = (byte) player.seats[seat].status;
                    saveData[currentSlot][base + 401 + 4] = (byte) player.seats[seat].mood;
                    GameBase.writeInt(saveData[currentSlot], base + 401 + 6, chips);
                }
            } else {
                for (int k = 0; k < 6; k++) {
                    saveData[currentSlot][base + 401 + k] = 0;
                }
                GameBase.writeInt(saveData[currentSlot], base + 401 + 6, -1);
            }
        }
        // If seat 0 has no chips, the resume marker is cleared. The rest of the game data is still
        // written, but hasSavedGame then reports no game.
        if (playerOut != 0) {
            saveData[currentSlot][378] = 0;
        }
        int smallBlind = player.smallBlind;
        saveData[currentSlot][491] = (byte) smallBlind;
        saveData[currentSlot][492] = (byte) player.bigBlind;
        saveData[currentSlot][493] = (byte) player.handNumber;
        // The fixed offsets assume 9 hole-card and seat-state entries (at 494, 503 and 512), at
        // most 5 revealed flags, 5 community cards and 15 deck ints (581-640). A longer array
        // would write into the next field.
        for (int i = 0; i < player.holeCards1.length; i++) {
            saveData[currentSlot][i + 494] = player.holeCards1[i];
            saveData[currentSlot][i + 503] = player.holeCards2[i];
            saveData[currentSlot][i + 512] = player.seatStates[i];
        }
        for (int i = 0; i < 6; i++) {
            GameBase.writeInt(saveData[currentSlot], 521 + (i << 2), player.potTotals[i]);
        }
        for (int i = 0; i < 6; i++) {
            GameBase.writeInt(saveData[currentSlot], 545 + (i << 2), player.sidePots[i]);
        }
        for (int i = 0; i < player.revealed.length; i++) {
            saveData[currentSlot][i + 569] = (byte) (player.revealed[i] ? 1 : 0);
        }
        saveData[currentSlot][574] = (byte) player.turnIndex;
        for (int i = 0; i < communityCards.length; i++) {
            saveData[currentSlot][i + 575] = (byte) communityCards[i];
        }
        saveData[currentSlot][580] = (byte) communityCount;
        for (int i = 0; i < deckState.length; i++) {
            GameBase.writeInt(saveData[currentSlot], 581 + (i << 2), deckState[i]);
        }
        saveData[currentSlot][641] = (byte) bestHandRank;
        for (int i = 0; i < 5; i++) {
            saveData[currentSlot][i + 642] = (byte) bestHandCards[i];
            saveData[currentSlot][i + 647] = (byte) bestHandSuits[i];
        }
        GameBase.writeInt(saveData[currentSlot], 652, biggestWin);
        saveData[currentSlot][656] = (byte) biggestWinRank;
        for (int i = 0; i < 5; i++) {
            saveData[currentSlot][i + 657] = (byte) biggestWinCards[i];
            saveData[currentSlot][i + 662] = (byte) biggestWinSuits[i];
        }
        GameBase.writeInt(saveData[currentSlot], 667, lowRecord);
        saveData[currentSlot][671] = (byte) lowRecordRank;
        for (int i = 0; i < 5; i++) {
            saveData[currentSlot][i + 672] = (byte) lowRecordCards[i];
            saveData[currentSlot][i + 677] = (byte) lowRecordSuits[i];
        }
        // The 60 history ints fill 682-921. The blind level at 922 and the 9 last bets at 923-958
        // follow, which leaves 959 for the dealer marker.
        for (int i = 0; i < 60; i++) {
            GameBase.writeInt(saveData[currentSlot], 682 + (i << 2), handHistory[i]);
        }
        saveData[currentSlot][922] = (byte) BattleState.blindLevel;
        for (int i = 0; i < 9; i++) {
            GameBase.writeInt(saveData[currentSlot], 923 + (i << 2), BattleState.lastBets[i]);
        }
        saveSlot(currentSlot);
    }

    private static boolean hasSavedGame()
    {
        if (saveData != null && saveData[currentSlot] != null && saveData[currentSlot][378] != 0) {
            return true;
        }
        return false;
    }

    private static void loadSettings()
    {
        for (int i = 0; i < 17; i++) {
            // Bytes are copied sign-extended, so a stored value above 127 comes back negative.
            settings[i] = saveData[currentSlot][i + 380];
        }
    }

    private static void resumeSettings()
    {
        // The stored settings are loaded only when no resume was requested and the current
        // settings are not to be kept.
        if (!resumeRequested && !keepSettings) {
            loadSettings();
            settingsLoaded = true;
            settingsApplied = true;
        }
        // Resuming needs the marker at 378, the flag at 379, and settings[4] equal to 1.
        canResume = saveData[currentSlot][378] == 1 && saveData[currentSlot][379] != 0 && settings[4] == 1;
        profileReady = true;
        if (resumeRequested) {
            setPhase(12);
        }
    }

    private static void checkSavedSettings()
    {
        // The saved game is accepted only when it was saved from this slot with settings[4] equal
        // to 1, and settings 0, 5 and 6 match the current ones.
        if (hasSavedGame() && saveData[currentSlot][384] == 1 && currentSlot == saveData[currentSlot][397] && saveData[currentSlot][380] == settings[0]
                && saveData[currentSlot][386] == settings[6] && saveData[currentSlot][385] == settings[5]) {
            settingsLoaded = true;
            profileReady = true;
        }
    }

    private static void restoreDealer()
    {
        // Launch mode 7 always gets a fresh dealer look. The restore path leaves the sprite as it
        // is; only the fresh path calls applyDealerLook.
        if (launchMode != 7 && saveData != null && saveData[currentSlot] != null && saveData[currentSlot][959] == 1) {
            tableIndex = saveData[currentSlot][962];
            dealerPalette = saveData[currentSlot][960];
            dealerVariant = saveData[currentSlot][961];
            tableTheme = saveData[currentSlot][963];
            shownVariant = dealerVariant;
            return;
        }
        tableIndex = 5;
        dealerPalette = (byte) GameBase.random(0, 6);
        shownVariant = dealerVariant = (byte) GameBase.random(0, 2);
        applyDealerLook();
    }

    private static void saveSlot(int slot)
    {
        // Slots 0-2 map to the records "poker100" to "poker102".
        GameBase.saveRecord(new StringBuffer().append("poker10").append(slot).toString(), saveData[slot]);
    }

    private static void loadSaveData()
    {
        if (saveData == null) {
            saveData = new byte[3][];
        }
        saveData[0] = GameBase.loadRecord("poker100");
        // A missing record becomes a zeroed 998-byte buffer, so every marker in it reads as 0 and
        // no game or dealer is restored.
        if (saveData[0] == null) {
            saveData[0] = new byte[998];
        }
        saveData[1] = GameBase.loadRecord("poker101");
        if (saveData[1] == null) {
            saveData[1] = new byte[998];
        }
        saveData[2] = GameBase.loadRecord("poker102");
        if (saveData[2] == null) {
            saveData[2] = new byte[998];
        }
    }

    private static void saveLanguage()
    {
        // The language is always stored in slot 0.
        saveData[0][0] = (byte) (language + 1);
        saveSlot(0);
    }

    // each draw entry takes three ints: packed x and y, then sprite index, actor marker (255 = sprite), frame and flags
    public static void paintLayers()
    {
        int actorIndex = 0;
        for (int i = 0; i < drawCount; i++) {
            // Bit 3 of the flag byte sends an entry to paintOverlayLayers instead. Entries whose
            // marker is not 255 still advance actorIndex when skipped, so both passes give out the
            // actors array in the same draw-list order.
            if ((drawList[i * 3 + 1] >>> 24 & 8) != 8) {
                if ((drawList[i * 3 + 1] >> 8 & 0xff) != 255) {
                    if (actors[actorIndex] != null) {
                        actors[actorIndex].paint();
                    }
                    actorIndex++;
                } else if (layerSprites[drawList[i * 3 + 1] & 0xff] != null) {
                    // The arguments are the frame from bits 16-23 of word 1, x from the low half
                    // of word 0, and y from the high half. A high half of 32768 or more is read as
                    // negative. The top byte of word 1 is passed as draw flags.
                    layerSprites[drawList[i * 3 + 1] & 0xff]
                            .draw(graphics, drawList[i * 3 + 1] >> 16 & 0xff, drawList[i * 3] & 0xffff,
                            (drawList[i * 3] >> 16 & 0xffff) >= 32768 ? -~(drawList[i * 3] >> 16) : drawList[i * 3] >> 16 & 0xffff,
                            drawList[i * 3 + 1] >>> 24);
                }
            } else if ((drawList[i * 3 + 1] >> 8 & 0xff) != 255) {
                actorIndex++;
            }
        }
    }

    public static void paintOverlayLayers()
    {
        int actorIndex = 0;
        for (int i = 0; i < drawCount; i++) {
            // Only entries with bit 3 set are drawn here, onto the main graphics. Skipped actor
            // entries still advance actorIndex to stay in step with paintLayers.
            if ((drawList[i * 3 + 1] >>> 24 & 8) == 8) {
                if ((drawList[i * 3 + 1] >> 8 & 0xff) != 255) {
                    actors[actorIndex].paint();
                    actorIndex++;
                } else {
                    layerSprites[drawList[i * 3 + 1] & 0xff]
                            .draw(GameBase.mainGraphics, drawList[i * 3 + 1] >> 16 & 0xff, drawList[i * 3] & 0xffff,
                            (drawList[i * 3] >> 16 & 0xffff) >= 32768 ? -~(drawList[i * 3] >> 16) : drawList[i * 3] >> 16 & 0xffff,
                            drawList[i * 3 + 1] >>> 24);
                }
            } else if ((drawList[i * 3 + 1] >> 8 & 0xff) != 255) {
                actorIndex++;
            }
        }
    }

    private static void drawText(Sprite font, int palette, String text, int x, int y, int anchor)
    {
        font.setPalette(palette);
        font.drawString(GameBase.mainGraphics, text, x, y, anchor);
    }

    private static void drawWrappedText(Sprite font, int palette, String text, int x, int y, int wrapWidth, int wrapOption, int anchor, int style)
    {
        drawWrappedText(font, palette, text, x, y, wrapWidth, wrapOption, anchor, -1, style);
    }

    private static void drawWrappedText(Sprite font, int palette, String text, int x, int y, int wrapWidth, int wrapOption, int anchor, int startLine, int style)
    {
        // A null text draws nothing and leaves lineBreaks as it was.
        if (text == null) {
            return;
        }
        font.setPalette(palette);
        lineBreaks = font.wrapText(text, wrapWidth, wrapOption);
        font.drawWrappedString(GameBase.mainGraphics, text, lineBreaks, x, y, anchor, startLine, style);
    }
}
