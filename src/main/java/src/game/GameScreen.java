import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase {
   private static int cursorX3;
   /**
    * Column 4 of each row is read as the stage's minimum bet.
    */
   public static final int[][] bidTable;
   /**
    * Each stage row holds the reward placement count in column 6. Placement k's pair sits in
    * columns 7 + 2(k-1) and 8 + 2(k-1).
    */
   private static int[][] fallbackStageTable;
   private static int[][] stageTable;
   private static int modeIndex;
   static Sprite[] buttonSprites;
   private static Sprite[] iconSprites;
   private static Sprite[] buttonSprites2;
   static Sprite[] cardSprites;
   public static boolean soundEnabled;
   public static boolean sfxEnabled;
   public static byte gameType;
   public static int[] settings;
   private static int screenId;
   private static int stackDepth;
   private static byte phase;
   private static byte inputMode;
   private static byte attackStat;
   private static byte columnIndex2;
   public static Player player;
   private static int boxTop;
   private static int boxLeft;
   public static int selectedIndex;
   private static BattleState battleData;
   private static boolean canBuy;
   public static boolean raising;
   private static int fourthValue;
   private static byte rounds;
   private static boolean showOverlay;
   public static boolean needsRedraw;
   private static boolean dirty3;
   private static boolean hasSecondaryMenu;
   public static boolean finished;
   private static boolean autoMode;
   private static boolean lastRound;
   private static boolean endingTurn;
   private static boolean introDone;
   private static byte prevAction;
   private static int elapsedTicks;
   private static int scrollOffset;
   private static int itemCount;
   private static int dropTimer;
   private static int minLevel;
   private static int itemScrollWait;
   private static boolean actionPending;
   private static int[] actionCounts;
   public static byte defaultCellA;
   public static byte betLevel;
   public static byte cardSet;
   private static int pageStart;
   private static int[] valueTable;
   private static int slotValue;
   private static byte[][] saveData;
   private static String messageText;
   public static boolean ready;
   private static int endTimer;
   private static boolean roundDone;
   private static int introTimer;
   private static int introStep;
   private static int fadeLevel;
   private static int fadeTarget;
   private static int flashTimer;
   private static int blinkTimer;
   public static int[][] betTable;
   public static int currentSlot;
   private static String languageCode;
   private static int retryCounter;
   private static boolean musicOn;
   private static int menuTimer;
   private static int waitTimer;
   private static boolean hasSave;
   private static boolean resumeGame;
   private static boolean resetPending;
   private static byte lastDirection;
   private static int loadMode;
   private static int loadIndex;
   private static int loadCount;
   private static boolean loadingDone;
   protected static Graphics graphics;
   private static Cell[][] slotGrid;
   private static Cell[] slotRow;
   private static int[] pageStars;
   private static int drawnMask;
   private static Actor[] actors;
   private static int[] actorFrames;
   private static int[] actorStates;
   private static Sprite focusItem;
   private static boolean confirmed;
   private static boolean slideReverse;
   private static int slidePos;
   private static String titleText;
   private static int slideOffset;
   private static int slideRange;
   private static int[] actorOffsets;
   private static int[] defaultStates;
   private static int[] defaultFrames;
   private static int[] actorSetup;
   private static boolean reloadPending;
   private static int[] actorCoords;
   private static boolean dragging;
   private static Sprite[] overlaySprites;
   private static Sprite[] extraSprites;
   private static int returnScreen;
   private static int lastSelection;

   // Switches the game to the given phase and sets up its state and soft keys.
   private static void setPhase(byte newPhase) {
      // This checks the old phase before the switch. Leaving phase 12 silences channel 0 even when
      // the target has no case and phase stays unchanged.
      if (phase == 12 && isSoundPlaying(0) && AnimationPlayer.getCurrent(0) == 11) {
         stopSound(0);
      }

      switch (newPhase) {
         case 1:
            musicOn = false;
            if (player.mode != 1) {
               // Outside mode 1, a request for phase 1 is stored as phase 2. Only the resets below
               // run, so phase 2's own setup (scrollOffset, endingTurn, elapsedTicks) is skipped.
               newPhase = 2;
               autoMode = false;
            }

            canBuy = false;
            fourthValue = 0;
            raising = false;
            finished = false;
            needsRedraw = true;
            roundDone = false;
            lastRound = false;
            introDone = false;
            rounds = 0;
            inputMode = -1;
            itemCount = 2000;
            // This compares with the possibly redirected phase, so entering the phase that is
            // already current does not count again.
            if (phase != newPhase) {
               ++actionCounts[0];
            }

            prevAction = 6;
            // Soft keys are set only while actionCounts[0] is at most 1. Later entries keep
            // whatever keys are showing.
            if (actionCounts[0] <= 1) {
               if (autoMode) {
                  setSoftKeys(-1, 2);
               } else {
                  setSoftKeys(4, 11);
               }
            }

            // A negative lastDirection clears the retry count on every entry to this phase.
            if (lastDirection < 0) {
               retryCounter = 0;
            }
            phase = newPhase;
            break;
         case 2:
            lastRound = false;
            introDone = false;
            scrollOffset = 0;
            endingTurn = true;
            elapsedTicks = 0;
            needsRedraw = true;
            phase = newPhase;
            setSoftKeys(4, 11);
            break;
         case 3:
            itemScrollWait = 0;
            actionPending = true;
            // For stages 3 to 5, minLevel is only raised to the stage floor (0, 3 and 4). It is
            // never lowered there. Any other stage resets it to 0.
            if (player.getStage() == 3) {
               if (minLevel < 0) {
                  minLevel = 0;
               }
            } else if (player.getStage() == 4) {
               if (minLevel < 3) {
                  minLevel = 3;
               }
            } else if (player.getStage() == 5) {
               if (minLevel < 4) {
                  minLevel = 4;
               }
            } else {
               minLevel = 0;
            }

            showOverlay = false;
            if (player.getStage() > 1) {
               musicOn = false;
            }

            elapsedTicks = 0;
            needsRedraw = true;
            drawTitle2();
            if (player.getStage() >= 3) {
               inputMode = -1;
               cursorX3 = 4;
            }
            phase = newPhase;
            break;
         case 4:
            needsRedraw = true;
            if (player.getActiveCount() > 1 || battleData.hasFolded()) {
               inputMode = 5;
               setSoftKeys(4, 11);
            } else {
               inputMode = -1;
               cursorX3 = 4;
            }
            phase = newPhase;
            break;
         case 5:
            if (player.getStage() == 1) {
               if (player.getActiveCount() > 1 || battleData.hasFolded()) {
                  inputMode = 5;
                  setSoftKeys(4, 11);
               } else {
                  inputMode = -1;
                  cursorX3 = 4;
               }
            }

            musicOn = true;
            needsRedraw = true;
            phase = newPhase;
            break;
         case 6:
            elapsedTicks = 0;
            actionPending = true;
            showOverlay = false;
            needsRedraw = true;
            if (player.getStage() >= 3) {
               if (player.getActiveCount() > 1 || battleData.hasFolded()) {
                  inputMode = 5;
                  setSoftKeys(4, 11);
               } else {
                  inputMode = -1;
                  cursorX3 = 4;
               }
            }
            phase = newPhase;
            break;
         case 7:
            if (player.getCurrentSeat().isHuman()) {
               if (!introDone) {
                  dropTimer = 0;
                  actionPending = false;
                  inputMode = 5;
                  setSoftKeys(4, 11);
               } else {
                  actionPending = true;
                  setSoftKeys(4, 11);
               }

               pageStart = GameBase.random(0, 3);
               scrollOffset = 0;
            } else {
               dropTimer = 0;
               scrollOffset = 0;
               actionPending = false;
            }

            needsRedraw = true;
            phase = newPhase;
            break;
         case 8:
            elapsedTicks = 0;
            if (player.getCurrentSeat().isHuman()) {
               if (!introDone) {
                  inputMode = 5;
                  setSoftKeys(4, 11);
               }
            } else {
               musicOn = false;
               if (inputMode != 1) {
                  cursorX3 = 4;
               }
            }

            needsRedraw = true;
            phase = newPhase;
            break;
         case 9:
            if (player.getCurrentSeat().isHuman()) {
               if (!introDone) {
                  // Human and AI turns here both start the drop timer at 52, where phase 7 starts
                  // it at 0.
                  dropTimer = 52;
                  actionPending = false;
                  inputMode = 5;
                  setSoftKeys(4, 11);
               } else {
                  actionPending = true;
               }
            } else {
               dropTimer = 52;
               actionPending = false;
            }

            needsRedraw = true;
            phase = newPhase;
            break;
         case 10:
            needsRedraw = true;
            if (player.getStage() > 5) {
               inputMode = -1;
               cursorX3 = 4;
            }
            phase = newPhase;
            break;
         case 11:
            showOverlay = false;
            needsRedraw = true;
            inputMode = -1;
            cursorX3 = 4;
            phase = newPhase;
            introDone = false;
            musicOn = true;
            menuTimer = 0;
            break;
         case 12:
            // Closing the round, the stage-6 counters and the result jingle happen only on the
            // first entry. Setting phase 12 again only redraws and resets the soft keys.
            if (phase != 12) {
               elapsedTicks = 0;
               player.closeRound();
               if (player.getStage() == 6 && !battleData.hasFolded()) {
                  ++actionCounts[8];
               }

               if (battleData.isWinner()) {
                  if (player.getStage() == 6) {
                     ++actionCounts[9];
                  }

                  // With effects off, the jingle still starts, at volume 0.
                  GameBase.playMusic(1, 17, 1, sfxEnabled ? 100 : 0, 0);
               } else {
                  GameBase.playMusic(1, 18, 1, sfxEnabled ? 100 : 0, 0);
               }
            }

            if (player.bonusWon) {
               musicOn = true;
            }

            needsRedraw = true;
            inputMode = 5;
            setSoftKeys(4, 11);
            phase = newPhase;
            break;
         case 13:
         case 14:
            if (screenId != 7) {
               screenId = 7;
            }

            musicOn = false;
            needsRedraw = true;
            phase = newPhase;
            endTimer = 0;
            // Progress is written only in mode 1 outside match type 1. Byte 378 of the slot record
            // is cleared before the header is written, so each slot record needs at least 379
            // bytes.
            if (player.mode == 1 && player.matchType != 1) {
               applySlotBits();
               saveData[currentSlot][378] = 0;
               writeSlotHeader(true);
            }

            // phase already holds newPhase here, so this tests the requested phase: 14 picks menu
            // 0 and 13 picks menu 1.
            if (phase == 14) {
               setMenu(0);
            } else {
               setMenu(1);
            }

            inputMode = -1;
            setSoftKeys(1, -1);
            roundDone = true;
            computeStatistics();
            break;
         case 15:
            System.out.print("~~~~~~~~~~~~~@@@@@~~~~~~~~~~~~~~~~~~~");
            needsRedraw = true;
            dirty3 = true;
            ready = false;
            phase = newPhase;
            dragging = true;
            layoutGridCells(GameCanvas.width - 40, 97, 80, 44, 0, 2);
            return;
         case 16:
            needsRedraw = true;
            musicOn = false;
            inputMode = -1;
            phase = newPhase;
            setSoftKeys(-1, -1);
            String text;
            // String 66 is used when there is more than one result, string 65 otherwise.
            if (player.getResultCount() > 1) {
               text = GameBase.getString(66);
            } else {
               text = GameBase.getString(65);
            }

            // A leading newline keeps the result on its own line when a message is already
            // present.
            if (messageText != null && messageText.length() >= 1) {
               showMessage("\n" + text, false);
            } else {
               showMessage(text, false);
            }
            break;
         case 18:
            waitTimer = 0;
            setSoftKeys(-1, -1);
            phase = newPhase;
            needsRedraw = true;
            dirty3 = true;
            break;
         case 21:
            waitTimer = 0;
            setSoftKeys(1, -1);
            phase = newPhase;
            needsRedraw = true;
            dirty3 = true;
            GameBase.clearKeys();
            break;
         case 22:
            waitTimer = 0;
            setSoftKeys(1, 5);
            phase = newPhase;
            needsRedraw = true;
            dirty3 = true;
            break;
         // Phases without a case, such as 0, 17, 19 and 20, return without changing phase.
         default:
            return;
      }

   }

   // Settles the finished hand and, when changePhase is set, moves on to the matching phase.
   private static void resolveHand(boolean changePhase, boolean forced) {
      // endHand receives true only for a forced end that does not change phase.
      player.endHand(!changePhase && forced);
      // This stays true only when no non-null seat has chips left while not out. Null seats are
      // skipped.
      boolean othersOut = true;

      for (int i = 0; i < player.getSeatCount(); ++i) {
         if (player.seats[i] != null && player.seats[i].getChips() > 0 && !player.seats[i].isOut()) {
            othersOut = false;
            break;
         }
      }

      // There are three outcomes. If battleData keeps chips and no seat can play, this is the win
      // path. If battleData has no chips, this is the loss path. Otherwise play continues.
      if (battleData.getChips() > 0 && othersOut) {
         hasSave = true;
         if (player.matchType == 0) {
            // A win always uses the first reward pair, columns 7 and 8 of the stage row.
            selectedIndex = 1;
            if (player.mode == 1) {
               int stage = settings[6];
               boxTop = fallbackStageTable[stage][7];
               boxLeft = fallbackStageTable[stage][8];
               ++attackStat;
            }

            if (player.mode == 2 && player.seats[1].getChips() == 0 && forced) {
               boxTop = 1;
            }
         } else if (player.mode == 1 && player.matchType == 1) {
            boxTop = battleData.getChips();
         }

         if (changePhase) {
            setPhase((byte)13);
            GameBase.playMusic(0, 1, 1, soundEnabled ? 100 : 0, 0);
         }

         stackDepth = 1;
      } else if (battleData.getChips() <= 0) {
         int passed = 0;
         hasSave = false;
         if (player.matchType == 0) {
            if (player.mode == 1) {
               // A forced loss in mode 1 touches no counters and leaves passed at 0, so it leads
               // to phase 14.
               if (!forced) {
                  int stage = settings[6];
                  int targetCount = fallbackStageTable[stage][6];
                  // Column 6 of a stage row holds how many placements earn a reward. A placement
                  // beyond that count adds to columnIndex2 instead of attackStat.
                  if (selectedIndex <= targetCount) {
                     // Shift binds looser than minus, so this is (selectedIndex - 1) * 2.
                     // Placement 1 reads columns 7 and 8, and placement 2 reads columns 9 and 10.
                     // selectedIndex must be at least 1.
                     boxTop = fallbackStageTable[stage][7 + (selectedIndex - 1 << 1)];
                     boxLeft = fallbackStageTable[stage][7 + (selectedIndex - 1 << 1) + 1];
                     passed = 1;
                  }

                  if (passed != 0) {
                     ++attackStat;
                  } else {
                     ++columnIndex2;
                  }
               }
            } else {
               if (player.mode == 2 && forced) {
                  boxTop = 0;
               }

               // Outside mode 1, placements 1 to 3 pass. When settings[4] is 2, only placement 1
               // passes.
               if (selectedIndex <= 3) {
                  if (settings[4] != 2) {
                     passed = 1;
                  } else if (selectedIndex == 1) {
                     passed = 1;
                  } else {
                     passed = 0;
                  }
               }
            }

            if (passed != 0) {
               if (changePhase) {
                  setPhase((byte)13);
                  GameBase.playMusic(0, 1, 1, soundEnabled ? 100 : 0, 0);
               }
            } else if (changePhase) {
               setPhase((byte)14);
               GameBase.playMusic(0, 2, 1, soundEnabled ? 100 : 0, 0);
            }

            stackDepth = 1;
         } else {
            // Column 4 of bidTable is the stage's minimum bet. With settings[4] equal to 1, a slot
            // bank below it ends in phase 14 instead of settling.
            int minimumBet = bidTable[settings[6]][4];
            if (settings[4] == 1 && betTable[currentSlot][1] < minimumBet) {
               if (changePhase) {
                  setPhase((byte)14);
                  GameBase.playMusic(0, 2, 1, soundEnabled ? 100 : 0, 0);
               }

            } else {
               autoMode = false;
               if (changePhase) {
                  player.settle();
                  setPhase((byte)15);
               }
            }
         }
      } else {
         autoMode = false;
         if (changePhase) {
            player.settle();
            // Game over jumps straight to phase 16 and skips the next-hand setup.
            if (player.isGameOver()) {
               setPhase((byte)16);
               return;
            }
         }

         if (player.hasNextHand()) {
            if (changePhase) {
               setPhase((byte)1);
            }

            // This redraw happens even when changePhase is false. Only the state switch waits for
            // changePhase.
            hasSecondaryMenu = true;
            needsRedraw = true;
            renderFrame();
            if (changePhase) {
               setState(12);
            }
         } else if (changePhase) {
            setPhase((byte)1);
         }

      }
   }

   // Runs one step of the asset loading sequence; loadingDone is set once all steps have run.
   private static void runLoadStep() {
      // Each call runs the single step chosen by loadIndex. Indices without a case do nothing but
      // still count. Sprites must load between their pack's openPack and closePack: steps 8 to 11
      // read "/13", 12 to 17 read "/9", and 18 to 25 read "/10". Moving a step across those bounds
      // breaks the pairing.
      if (loadMode == 1) {
         switch (loadIndex) {
            case 0:
               if (resetPending) {
                  resetPending = false;
                  if (reloadPending) {
                     reloadPending = false;
                  }
               }

               // Failures while loading or starting a game are swallowed, so the sequence keeps
               // going.
               if (resumeGame) {
                  try {
                     loadGame(true);
                  } catch (Exception e) {
                  }
               } else {
                  try {
                     initNewGame();
                  } catch (Exception e) {
                  }
               }

               GameBase.openPack("/2");
               break;
            case 4:
               // Both slots hold the same sprite object as cardSprites[0]. Frame or palette
               // changes through one show in all three.
               overlaySprites[2] = cardSprites[0];
               cardSprites[4] = cardSprites[0];
               break;
            case 5:
               GameBase.closePack();
               break;
            case 6:
               GameBase.openPack("/17");
               extraSprites[3] = loadSprite(1, 0);
               break;
            case 7:
               GameBase.closePack();
               break;
            case 8:
               GameBase.openPack("/13");
               overlaySprites[14] = loadSprite(0, 0);
               overlaySprites[14].setFrame(0);
               break;
            case 9:
               overlaySprites[15] = loadSprite(4, 0);
               overlaySprites[15].setFrame(1);
               overlaySprites[16] = loadSprite(3, 0);
               overlaySprites[16].setFrame(0);
               break;
            case 11:
               overlaySprites[18] = loadSprite(8, 0);
               GameBase.closePack();
               break;
            case 12:
               GameBase.openPack("/9");
               overlaySprites[22] = loadSprite(4, 0);
               break;
            case 13:
               buttonSprites[8] = loadSprite(8, 0);
               break;
            case 14:
               overlaySprites[23] = loadSprite(1, 0);
               overlaySprites[23].setFrame(0);
               break;
            case 15:
               overlaySprites[24] = loadSprite(2, 0);
               break;
            case 16:
               buttonSprites[0] = loadSprite(0, 0);
               break;
            case 17:
               overlaySprites[20] = loadSprite(6, 0);
               overlaySprites[20].setFrame(0);
               GameBase.closePack();
               break;
            case 18:
               GameBase.openPack("/10");
               overlaySprites[37] = loadSprite(5, 0);
               break;
            case 20:
               overlaySprites[39] = loadSprite(7, 0);
               break;
            case 22:
               // The palettes go onto the sprite from step 18 while pack "/10" is still open. A
               // missing sprite is skipped.
               if (overlaySprites[37] != null) {
                  for (int i = 0; i < 2; i++) {
                     byte[] palette = GameBase.readBytes(i + 9);
                     overlaySprites[37].setPalette(i, palette);
                  }
               }
               break;
            case 24:
               if (overlaySprites[39] != null) {
                  for (int i = 0; i < 2; i++) {
                     byte[] palette = GameBase.readBytes(i + 19);
                     overlaySprites[39].setPalette(i, palette);
                  }
               }
               break;
            case 25:
               GameBase.closePack();
               break;
            case 26:
               defaultCellA = 5;
               cardSet = 0;
               betLevel = 0;
               // actorSetup and actorCoords hold two entries per actor, at 2i and 2i+1, so each
               // needs at least 18 entries.
               for (int i = 0; i < 9; i++) {
                  int spriteOffset;
                  if (i != 0) {
                     spriteOffset = actorOffsets[i];
                     // The byte casts keep only values from -128 to 127.
                     actorFrames[i] = (byte) defaultFrames[i];
                     actorStates[i] = (byte) defaultStates[i];
                  } else {
                     actorFrames[i] = (byte) defaultFrames[i];
                     actorStates[i] = (byte) defaultStates[i];
                     // defaultCellA is 5 here, so actor 0 uses offset 0, which is
                     // overlaySprites[37]. Other actors use actorOffsets[i] + 37. Actor 0's
                     // defaults just written are then replaced by betLevel and cardSet.
                     spriteOffset = defaultCellA - 5;
                     actorFrames[i] = betLevel;
                     actorStates[i] = cardSet;
                  }

                  actors[i] = new Actor();
                  actors[i].view.setSprite(overlaySprites[spriteOffset + 37]);
                  actors[i].setAnimation(actorSetup[i << 1], -1);
                  actors[i].view.flags |= actorSetup[(i << 1) + 1];
                  actors[i].setPosition(actorCoords[i << 1], actorCoords[(i << 1) + 1]);
               }

               // Frames are applied only after all nine actors exist. Actor 0 takes betLevel.
               for (int i = 0; i < 9; i++) {
                  int frame = actorFrames[i];
                  if (i == 0) {
                     frame = betLevel;
                  }

                  actors[i].view.getAnimation().setFrame(frame);
               }
               break;
            case 27:
               GameBase.openPack("/7");
               overlaySprites[21] = loadSprite(2, 0);
               overlaySprites[21].setFrame(0);
               GameBase.closePack();
               break;
            case 29:
               GameBase.openPack("/8");
               buttonSprites2[5] = loadSprite(5, 0);
               GameBase.closePack();
               break;
            case 30:
               try {
                  GameBase.loadText(languageCode, 1);
                  if (returnScreen == 33) {
                     loadTextLayout();
                     // currentGraphics points at this class's graphics while the panels draw and
                     // is put back afterwards. Panels 0, 2 and 7 are marked in drawnMask as bits
                     // 0, 2 and 7, value 133.
                     Graphics savedGraphics = GameBase.currentGraphics;
                     drawBackground(GameBase.currentGraphics = graphics);
                     for (int i = 0; i < 9; i++) {
                        if (i == 0 || i == 2 || i == 7) {
                           drawnMask |= 1 << i;
                           drawPanel(GameBase.currentGraphics, i, false);
                        }
                     }
                     GameBase.currentGraphics = savedGraphics;
                  }
               } catch (Exception e) {
                  System.out.println("Error loading text : " + e.getMessage());
               }
               break;
            default:
               break;
         }

         try {
            // Memory is reclaimed and the thread pauses 20 ms between steps.
            GameBase.collectGarbage();
            Thread.sleep(20L);
         } catch (Exception e) {
         }
      }

      // Once loadingDone is set, loadIndex stops advancing. The last handled step is 30, so
      // loadCount must be at least 31 for it to run.
      if (!loadingDone && ++loadIndex >= loadCount) {
         loadingDone = true;
      }
   }

   /**
    * This drops the assets loaded by runLoadStep so their memory can be reclaimed.
    * overlaySprites[18] and buttonSprites2[5] keep their references but have the listed images
    * freed.
    */
   private static void unloadAssets() {
      extraSprites[3] = null;
      freeImage(overlaySprites[18], 0);
      freeImage(overlaySprites[18], 2);
      freeImage(overlaySprites[18], 3);
      freeImage(buttonSprites2[5], 1);
      buttonSprites[8] = null;
      buttonSprites[0] = null;
      overlaySprites[22] = null;
      overlaySprites[23] = null;
      overlaySprites[24] = null;
      overlaySprites[37] = null;
      overlaySprites[38] = null;
      overlaySprites[39] = null;
      overlaySprites[40] = null;
      overlaySprites[21] = null;
      overlaySprites[20] = null;
      overlaySprites[14] = null;
      overlaySprites[15] = null;
      overlaySprites[16] = null;
      slotGrid = null;
      slotRow = null;
      pageStars = null;

      for (int i = 0; i < 9; ++i) {
         actors[i] = null;
      }

      try {
         GameBase.collectGarbage();
      } catch (Exception e) {
      }

   }

   private static String getText(int index) {
      // Index 0 maps to string 547.
      return GameBase.getString(index + 546 + 1);
   }

   private static String formatMoney(int amount) {
      String text;
      // For example, -1234567 gives "-$1,234,567".
      if (amount < 0) {
         text = "-$" + addCommas(Math.abs(amount));
      } else {
         text = "$" + addCommas(amount);
      }

      return text;
   }

   private static String addCommas(int value) {
      String text = "" + value;

      // Commas go in from the right so earlier split points stay valid: "1234567" becomes
      // "1234,567", then "1,234,567". A value must be non-negative; formatMoney passes the
      // absolute value.
      for (int pos = text.length() - 3; pos > 0; pos -= 3) {
         text = text.substring(0, pos) + "," + text.substring(pos);
      }

      return text;
   }

   /**
    * Starts a sliding text animation on the given sprite.
    */
   private static void startSlideText(String name, int gridX, int gridY, Sprite slideSprite) {
      focusItem = slideSprite;
      confirmed = true;
      slideReverse = false;
      slidePos = 0;
      titleText = name;
      slideOffset = gridX;
      focusItem.setText(titleText);
      slideRange = 8;
   }

   private static void drawBackground(Graphics graphics) {
      // Drawing is clipped to the top 140 rows, and the clip is reset to the full screen at the
      // end.
      GameBase.setClip(graphics, 0, 0, GameBase.screenWidth(), 140);
      if (GameBase.currentScreen != 33 && GameBase.currentScreen != 34 && (GameBase.currentScreen != 27 || lastSelection != 33)) {
         overlaySprites[14].draw(graphics, 0, 0, -11, 0);
         overlaySprites[15].setFrame(1);
         overlaySprites[15].draw(graphics, 0, 200, 76, 0);
         overlaySprites[16].draw(graphics, 0, 200, 75, 0);
      } else {
         overlaySprites[14].draw(graphics, 0, 0, -11, 0);
         overlaySprites[15].setFrame(1);
         overlaySprites[15].draw(graphics, 0, 200, 76, 0);
         overlaySprites[16].draw(graphics, 0, 200, 75, 0);
      }

      GameBase.setClip(graphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
   }
}
