import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameBase {
	private static int[][] gridRects;
	private static int frameCounter;
	private static GloftTHM2 midlet;
	public static boolean musicEnabled;
	public static boolean soundEnabled;
	private static boolean vibrationEnabled;
	public static byte speedLevel;
	private static boolean needsRedraw2;
	private static StringBuffer nameBuffer;
	private static byte inputCase;
	public static int[] settings;
	private static int phase2;
	private static int screenId;
	private static byte gameMode;
	private static byte subMode;
	private static byte inputMode;
	private static int scrollOffset;
	private static int scrollLimit;
	public static BattleState player;
	private static int selectionIndex;
	private static int baseLevel;
	private static Hero hero;
	private static int stepCounter;
	public static boolean needsRedraw;
	private static boolean dirty3;
	private static int animFrame;
	private static boolean dirty4;
	private static int bonusCount;
	private static int frameTimer;
	private static int eventIndex;
	private static byte skinCount;
	private static byte bodyCount;
	private static byte hairCount;
	public static byte modelId;
	public static byte selectedSkin;
	private static byte skinIndex;
	private static byte bodyIndex;
	public static byte hairIndex;
	private static int[] scoreTable;
	private static int touchX;
	private static int touchY;
	private static int dragStartX;
	private static int dragStartY;
	private static int dragDelta;
	private static int tickCount;
	private static int blinkTimer;
	private static byte[][] saveData;
	private static int messageTimer;
	private static String moreGamesUrl;
	private static boolean hasExternalLink;
	private static String supportUrl;
	private static int[] currentMenu;
	private static int menuDepth;
	private static int selectedMenuAction;
	private static int menuItemCount;
	private static short[][] actionGrid;
	private static String[] labels3;
	public static int currentSlot;
	private static int inputType;
	private static int messageId;
	private static int messageArg1;
	private static int messageArg2;
	private static boolean musicPaused;
	private static boolean appActive;
	private static String languageName;
	private static int languageIndex;
	private static String languagePath;
	private static boolean languageChanged;
	private static boolean restartPending;
	private static boolean playerTurn;
	private static byte lastGameMode;
	private static boolean continueChosen;
	private static boolean quitChosen;
	private static boolean bonusPending;
	private static int[][] arrowRects;
	private static int[][] buttonRects;
	private static int pendingChoice;
	private static boolean exitRequested;
	private static boolean[] keysPressed;
	private static boolean[] keysReleased;
	public static int pageIndex;
	private static int dialogState;
	private static boolean launchedBrowser;

	// Cycles the speed level through 2, 6 and 9 in either direction
	private static void cycleSelector() {
		// A tap on arrow 1, key 4 or input type 3/10 steps backward (2→9, 6→2, 9→6). Key 5 or
		// input type 4/12 steps forward. With neither, nothing changes and no sound plays.
		if (!isRectTouched(arrowRects, 1) && !keysPressed[4] && inputType != 3 && inputType != 10) {
			if (keysPressed[5] || inputType == 4 || inputType == 12) {
				switch (speedLevel) {
					case 2:
						speedLevel = 6;
						break;
					case 6:
						speedLevel = 9;
						break;
					case 9:
						speedLevel = 2;
						break;
					// A speed level other than 2, 6 or 9 stays as it is, but the redraw and the
					// sound below still happen.
					default:
						break;
				}
				needsRedraw = true;
				startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
			}
			return;
		}
		switch (speedLevel) {
			case 2:
				speedLevel = 9;
				break;
			case 6:
				speedLevel = 2;
				break;
			case 9:
				speedLevel = 6;
				break;
			default:
				break;
		}
		needsRedraw = true;
		startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
	}

	// Handles the selected menu item according to its action id
	private static void processTileAction() {
		// An empty menu, or a selection index at or past the item count, does nothing.
		if (menuItemCount != 0 && selectedMenuAction < menuItemCount) {
			// The current menu's row lists its item ids from column 6 on, so selection 0 reads
			// column 6.
			short item = actionGrid[currentMenu[menuDepth]][6 + selectedMenuAction];
			// Only item types 2 and 8 react to input here.
			if (actionGrid[item][3] == 2 || actionGrid[item][3] == 8) {
				// On screen 11 every control is tested in turn, so one input can change the model,
				// skin and hair in the same pass.
				if (screenId == 11) {
					switch (actionGrid[item][1]) {
						case 14:
						case 437:
						case 438:
						case 440:
							if (isRectTouched(buttonRects, 0) || keysPressed[1] || keysPressed[0] || inputType == 4
									|| inputType == 12 || inputType == 3 || inputType == 10) {
								Hero.isAltModel(modelId = (byte) (Hero.isAltModel(modelId) ? modelId + 2 : modelId - 2));
								skinCount = 2;
								Hero.isAltModel(modelId);
								bodyCount = 1;
								hairCount = 6;
								// The counts were just reset, so each index is reduced into its
								// new range. With bodyCount 1, bodyIndex always becomes 0.
								skinIndex %= skinCount;
								bodyIndex %= bodyCount;
								hairIndex %= hairCount;
								selectedSkin = skinIndex;
								refreshAvatar();
								startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
							}
							if (!isRectTouched(buttonRects, 1) && !keysPressed[5] && inputType != 4 && inputType != 12) {
								if (keysPressed[4] || inputType == 3 || inputType == 10) {
									// Stepping back from 0 wraps to the last entry. With skinCount
									// 2, index 0 becomes 1.
									if (--skinIndex == -1) {
										skinIndex = (byte) (skinCount - 1);
									}
									selectedSkin = skinIndex %= skinCount;
									refreshAvatar();
									startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
								}
							} else {
								// Stepping forward wraps through the modulo. With skinCount 2,
								// index 1 becomes 2 % 2 = 0.
								selectedSkin = skinIndex = (byte) (++skinIndex % skinCount);
								refreshAvatar();
								startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
							}
							if (!isRectTouched(buttonRects, 2) && !keysPressed[7] && inputType != 4 && inputType != 12) {
								if (keysPressed[6] || inputType == 3 || inputType == 10) {
									if (--hairIndex == -1) {
										hairIndex = (byte) (hairCount - 1);
									}
									hairIndex %= hairCount;
									selectedSkin = skinIndex;
									refreshAvatar();
									startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
								}
							} else {
								hairIndex = (byte) (++hairIndex % hairCount);
								selectedSkin = skinIndex;
								refreshAvatar();
								startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
							}
							if (!isRectTouched(buttonRects, 3) && !keysPressed[8] && !keysPressed[9] && inputType != 3
									&& inputType != 10 && inputType != 4 && inputType != 12) {
								break;
							}
							// This flips pageIndex between 0 and 1.
							pageIndex = 1 - pageIndex;
							needsRedraw = true;
							return;
						default:
							return;
					}
				} else if (screenId == 7) {
					switch (actionGrid[item][1]) {
						case -2:
						case 14:
						case 251:
						case 252:
							if (isRectTouched(arrowRects, 0) || isRectTouched(buttonRects, 0) || keysPressed[0]
									|| keysPressed[1] || inputType == 3 || inputType == 10 || inputType == 4
									|| inputType == 12) {
								pageIndex = 1 - pageIndex;
								needsRedraw = true;
							}
							cycleSelector();
							// screenId is read again after cycleSelector. If it is no longer 7,
							// adjustSetting handles the item instead.
							if (screenId == 7) {
								if (!isRectTouched(arrowRects, 2) && !isRectTouched(buttonRects, 2) && !keysPressed[6]
										&& inputType != 3 && inputType != 10) {
									if (keysPressed[7] || inputType == 4 || inputType == 12) {
										// Adding the modulus before the step keeps the remainder
										// non-negative. From 0 this gives (0+2-1)%2 = 1, so the
										// value toggles between 0 and 1.
										settings[3] = (settings[3] + 2 + 1) % 2;
										needsRedraw = true;
									}
								} else {
									settings[3] = (settings[3] + 2 - 1) % 2;
									needsRedraw = true;
								}
							} else {
								adjustSetting(item);
							}
							if (!isRectTouched(arrowRects, 3) && !isRectTouched(buttonRects, 3) && !keysPressed[8]
									&& inputType != 3 && inputType != 10) {
								if (!keysPressed[9] && inputType != 4 && inputType != 12) {
									break;
								}
								// settings[1] cycles 0→1→2→0 here. The backward branch takes 0 to
								// (0+3-1)%3 = 2.
								settings[1] = (settings[1] + 3 + 1) % 3;
								needsRedraw = true;
								return;
							}
							settings[1] = (settings[1] + 3 - 1) % 3;
							needsRedraw = true;
							return;
						default:
							return;
					}
				} else {
					switch (actionGrid[item][1]) {
						case -2:
							adjustSetting(item);
							break;
						case 14:
							if (!isAnyRectTouched(arrowRects) && !isAnyRectTouched(buttonRects) && !keysPressed[0]
									&& !keysPressed[1] && inputType != 3 && inputType != 10 && inputType != 4
									&& inputType != 12) {
								break;
							}
							pageIndex = 1 - pageIndex;
							needsRedraw = true;
							return;
						case 101:
							if (!isAnyRectTouched(buttonRects) && inputType != 4 && inputType != 3 && inputType != 10
									&& inputType != 12 && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							// -1 matches none of the input types tested in this file, so later
							// checks in this pass ignore the consumed event.
							inputType = -1;
							musicEnabled = !musicEnabled;
							needsRedraw = true;
							if (!musicEnabled) {
								stopChannel(0);
								return;
							}
							// Turning music on clears both flags before channel 0 starts.
							launchedBrowser = false;
							musicPaused = false;
							startInput(0, 0, 0, musicEnabled ? 100 : 0, 0);
							return;
						case 102:
						case 112:
						case 544:
							if (!isAnyRectTouched(buttonRects) && inputType != 4 && inputType != 3 && inputType != 10
									&& inputType != 12 && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							inputType = -1;
							soundEnabled = !soundEnabled;
							needsRedraw = true;
							if (!soundEnabled) {
								stopChannel(1);
								return;
							}
							startInput(1, 14, 1, soundEnabled ? 100 : 0, 0);
							return;
						case 103:
						case 105:
							if (inputType != 4 && inputType != 3 && inputType != 10 && inputType != 12 && inputType != 11
									&& inputType != 5 && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							vibrationEnabled = !vibrationEnabled;
							needsRedraw = true;
							if (vibrationEnabled) {
								// The device vibrates once as a preview, only when vibration is
								// switched on.
								GameBase.vibrate(100);
							}
							startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
							return;
						case 108:
							if (!isAnyRectTouched(buttonRects) && inputType != 4 && inputType != 3 && inputType != 10
									&& inputType != 12 && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							inputType = -1;
							languageChanged = !languageChanged;
							needsRedraw = true;
							// The index cycles 0..6. A negative index would give a negative
							// remainder, which the default case maps to "/EN".
							switch (languageIndex = (languageIndex + 1) % 7) {
								case 0:
									languagePath = "/EN";
									break;
								case 1:
									languagePath = "/FR";
									break;
								case 2:
									languagePath = "/DE";
									break;
								case 3:
									languagePath = "/ES";
									break;
								case 4:
									languagePath = "/IT";
									break;
								case 5:
									languagePath = "/PT";
									break;
								case 6:
									languagePath = "/PL";
									break;
								default:
									languagePath = "/EN";
									break;
							}
							// Text 0 is read as the language name right after table 5 loads and
							// before table 2 loads.
							GameBase.loadStrings(languagePath, 5);
							languageName = GameBase.getText(0);
							GameBase.loadStrings(languagePath, 2);
							// Failures in reloadTexts are ignored so the slot header is still
							// written.
							try {
								reloadTexts();
							} catch (Exception e) {}
							writeSlotHeader(false);
							return;
						case 111:
						case 543:
							if (!isAnyRectTouched(buttonRects) && inputType != 4 && inputType != 3 && inputType != 10
									&& inputType != 12 && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							inputType = -1;
							musicEnabled = !musicEnabled;
							needsRedraw = true;
							if (!musicEnabled) {
								stopChannel(0);
								return;
							}
							startInput(0, 1, 1, musicEnabled ? 100 : 0, 0);
							return;
						case 246:
							if (inputType != 4 && inputType != 3 && inputType != 10 && inputType != 12 && inputType != 11
									&& inputType != 5 && inputType != 18) {
								break;
							}
							// The mask keeps inputCase at 0 or 1, so each press toggles it.
							inputCase = (byte) (inputCase + 1 & 1);
							needsRedraw = true;
							startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
							return;
						case 250:
							cycleOption(5, 2);
							return;
						case 251:
							cycleOption(1, 3);
							return;
						case 252:
							cycleSelector();
							return;
						case 437:
							{
								if (!isAnyRectTouched(buttonRects) && !keysPressed[1] && !keysPressed[0] && inputType != 4
										&& inputType != 12 && inputType != 3 && inputType != 10) {
									break;
								}
								Hero.isAltModel(modelId = (byte) (Hero.isAltModel(modelId) ? modelId + 2 : modelId - 2));
								skinCount = 2;
								Hero.isAltModel(modelId);
								bodyCount = 1;
								hairCount = 6;
								skinIndex %= skinCount;
								bodyIndex %= bodyCount;
								hairIndex %= hairCount;
								selectedSkin = skinIndex;
								refreshAvatar();
								startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
								return;
							}
						case 438:
							if (!isAnyRectTouched(buttonRects) && !keysPressed[1] && inputType != 4 && inputType != 12) {
								if (!keysPressed[0] && inputType != 3 && inputType != 10) {
									break;
								}
								if (--skinIndex == -1) {
									skinIndex = (byte) (skinCount - 1);
								}
								selectedSkin = skinIndex %= skinCount;
								refreshAvatar();
								startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
								return;
							}
							selectedSkin = skinIndex = (byte) (++skinIndex % skinCount);
							refreshAvatar();
							startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
							return;
						case 439:
							if (!keysPressed[1] && inputType != 4 && inputType != 12) {
								if (!keysPressed[0] && inputType != 3 && inputType != 10) {
									break;
								}
								if (--bodyIndex == -1) {
									bodyIndex = (byte) (bodyCount - 1);
								}
								if (Hero.isAltModel(modelId)) {
									// The body index is offset from 5 for the alt model and from 7
									// otherwise. Index 0 gives 5 or 7.
									modelId = (byte) (5 + bodyIndex);
								} else {
									modelId = (byte) (7 + bodyIndex);
								}
								selectedSkin = skinIndex;
								refreshAvatar();
								startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
								return;
							}
							bodyIndex = (byte) (++bodyIndex % bodyCount);
							if (Hero.isAltModel(modelId)) {
								modelId = (byte) (5 + bodyIndex);
							} else {
								modelId = (byte) (7 + bodyIndex);
							}
							selectedSkin = skinIndex;
							refreshAvatar();
							startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
							return;
						case 440:
							if (!isAnyRectTouched(buttonRects) && !keysPressed[1] && inputType != 4 && inputType != 12) {
								if (!keysPressed[0] && inputType != 3 && inputType != 10) {
									break;
								}
								if (--hairIndex == -1) {
									hairIndex = (byte) (hairCount - 1);
								}
								hairIndex %= hairCount;
								selectedSkin = skinIndex;
								refreshAvatar();
								startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
								return;
							}
							hairIndex = (byte) (++hairIndex % hairCount);
							selectedSkin = skinIndex;
							refreshAvatar();
							startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
							return;
						case 461:
						case 545:
							if (!isAnyRectTouched(buttonRects) && inputType != 11 && inputType != 5 && inputType != 18) {
								break;
							}
							inputType = -1;
							startInput(1, 14, 1, soundEnabled ? 100 : 0, 0);
							// Audio is stopped before the platform request. A failed request is
							// only logged.
							SoundPlayer.stopAll();
							try {
								((MIDlet) midlet).platformRequest(supportUrl);
								return;
							} catch (Exception e) {
								System.out.println("ERROR in URL-SUPPORT");
								return;
							}
						default:
							break;
					}
				}
			}
			return;
		}
	}

	// Sets the text ids shown by the dialog
	private static void setMessageArgs(int firstId, int secondId, int thirdId) {
		messageId = firstId;
		messageArg1 = secondId;
		messageArg2 = thirdId;
	}

	// Draws the confirmation dialog and acts on the chosen answer
	private static void updateScreen() throws ConnectionNotFoundException {
		if (pendingChoice != -1) {
			// A choice of 0 selects the first answer and any other value selects the second. With
			// -1 the current highlight is kept.
			needsRedraw2 = pendingChoice == 0;
		}

		if (screenId != 90 && screenId != 91 && screenId != 92) {
			String dialogText = "" + GameBase.getText(messageId);
			String softkeyLeft = GameBase.getText(messageArg1);
			String softkeyRight = GameBase.getText(messageArg2);
			drawDialog(dialogText, softkeyLeft, softkeyRight, needsRedraw2);
		} else {
			// Screens 90, 91 and 92 build their text with formatMessage instead of a plain text
			// lookup.
			String dialogText = formatMessage(messageId);
			String softkeyLeft = GameBase.getText(messageArg1);
			String softkeyRight = GameBase.getText(messageArg2);
			drawDialog(dialogText, softkeyLeft, softkeyRight, needsRedraw2);
		}

		// Set up the softkeys
		if (screenId != -1 && screenId != 92 || !hasExternalLink) {
			if (screenId != -1 && screenId != 92 || hasExternalLink) {
				if (screenId != 104 && screenId != 49 && screenId != -1 && screenId != 92 && screenId != 20
						&& screenId != 91 && screenId != 90 && inputMode != 3 && screenId != 88) {
					setSoftkeys(1, 5);
					paintSoftkeys();
				}
			} else {
				setSoftkeys(-1, -1);
				paintSoftkeys();
			}
		} else {
			setSoftkeys(-1, 5);
			paintSoftkeys();
		}

		// Screen 4 marks dirty3 and leaves needsRedraw set.
		if (screenId == 4) {
			dirty3 = true;
		} else {
			needsRedraw = false;
		}

		// Input types 1, 2, 8 and 14 skip to the toggle at the end. Every other type can confirm
		// or cancel.
		if (inputType != 1 && inputType != 2 && inputType != 8 && inputType != 14) {
			if (isConfirmPressed() || inputType == 18 || inputType == 5 || inputType == 11) {
				// Full screen restore
				GameBase.drawBuffer(GameBase.backBuffer, 0, 0, 400, 240);
				inputType = -1;
				startInput(1, 14, 1, soundEnabled ? 100 : 0, 0);

				// Messages 345 and 368 are handled after this block.
				if (messageId != 345 && messageId != 368) {
					if (messageId == 357) {
						// Answering no to 357 goes back two menu levels and reopens that menu.
						if (!needsRedraw2) {
							menuDepth -= 2;
							pushMenu(currentMenu[menuDepth]);
							needsRedraw = true;
							return;
						}
						saveData[currentSlot][378] = 0;
						writeSlotHeader(true);
						menuDepth--;
						// A slot with an empty label goes to name entry with a fresh buffer in
						// case 0. Otherwise menu 28 opens.
						if (labels3[currentSlot].length() == 0) {
							nameBuffer = new StringBuffer();
							inputCase = 0;
							pushMenu(58);
						} else {
							pushMenu(28);
						}
						needsRedraw = true;
						return;
					}

					if (needsRedraw2) {
						switch (screenId) {
							case -1:
								if (hasExternalLink) {
									prepareExit(0);
									SoundPlayer.stopAll();
									launchedBrowser = true;
									((MIDlet) midlet).platformRequest(moreGamesUrl);
									appActive = false;
									writeSlotHeader(false);
									exitRequested = true;
									return;
								}
								changeState(20);
								return;
							case 4:
								dirty3 = false;
								dirty4 = false;
								resumeGame();
								return;
							case 19:
								// Headers are written for slots 0, 1 and 2 in turn, which leaves
								// currentSlot at 2.
								currentSlot = 0;
								writeSlotHeader(true);
								currentSlot = 1;
								writeSlotHeader(true);
								currentSlot = 2;
								writeSlotHeader(true);
								menuDepth = 0;
								pushMenu(0);
								needsRedraw = true;
								return;
							case 20:
							case 21:
							case 22:
							case 23:
								// All three slots are reinitialised, then slot 0 becomes current
								// again.
								for (int slot = 0; slot < 3; slot++) {
									currentSlot = slot;
									initSlot(slot);
								}
								currentSlot = 0;
								refreshSlots();
								inputType = 19;
								pressKey();
								GameBase.flushInput();
								return;
							case 26:
							case 49:
								frameTimer = 0;
								if (settings[5] == 1) {
									baseLevel = hero.playBattleSimulation();
									animFrame = 2;
									startSimulation();
								} else {
									baseLevel = 0;
									animFrame = 3;
								}
								// Screen 49 overrides whichever frame the settings[5] choice
								// picked.
								if (screenId == 49) {
									animFrame = 4;
								}
								// Stage 1 saves first. playerTurn is set only when playerFlag is
								// not 1 and gameMode is 3..10, 21 or 22. lastGameMode records only
								// modes 3..10.
								if (player.stage == 1) {
									saveGameState(true);
									if (player.playerFlag != 1 && (gameMode >= 3 && gameMode <= 10 || gameMode == 22 || gameMode == 21)) {
										playerTurn = true;
										if (gameMode != 22 && gameMode != 21) {
											lastGameMode = gameMode;
										}
									}
								}
								phase2 = 0;
								needsRedraw = true;
								// A pending bonus is dropped unless it is the player's turn.
								if (!playerTurn && bonusPending) {
									bonusPending = false;
								}
								changeState(8);
								return;
							case 90:
							case 91:
								if (screenId == 91) {
									continueChosen = true;
								} else {
									continueChosen = false;
									quitChosen = true;
								}
								if (restartPending) {
									restartPending = false;
								}
								animFrame = 5;
								needsRedraw = true;
								changeState(8);
								return;
							case 92:
								if (hasExternalLink) {
									prepareExit(0);
									SoundPlayer.stopAll();
									launchedBrowser = true;
									((MIDlet) midlet).platformRequest(moreGamesUrl);
									appActive = false;
									writeSlotHeader(false);
									exitRequested = true;
									return;
								}
								changeState(20);
								break;
							case 104:
								// The menu is pushed before the slot's label, bytes 959..963 and
								// slot data are reset. menuDepth is then fixed at 1.
								pushMenu(148);
								labels3[currentSlot] = "";
								saveData[currentSlot][959] = 0;
								saveData[currentSlot][962] = 0;
								saveData[currentSlot][961] = 0;
								saveData[currentSlot][960] = 0;
								saveData[currentSlot][963] = 0;
								needsRedraw = true;
								initSlot(currentSlot);
								menuDepth = 1;
								return;
							default:
								break;
						}
						return;
					}

					if (screenId == 4) {
						dirty3 = false;
						needsRedraw = true;
						return;
					}
					if (screenId == -1) {
						if (hasExternalLink) {
							changeState(20);
							return;
						}
					} else if (screenId == 92 && hasExternalLink) {
						changeState(20);
						return;
					}
					dialogState = 0;
					inputType = 19;
					pressKey();
					GameBase.flushInput();
					return;
				}

				if (needsRedraw2 && messageId == 345) {
					// The slot loads only if its byte 384 equals settings[4]. When settings[4] is
					// 1, byte 397 must also equal currentSlot. Otherwise menu 0 opens.
					if (saveData[currentSlot][384] == settings[4]) {
						if (settings[4] == 1 && saveData[currentSlot][397] != currentSlot) {
							openMenu(0);
							needsRedraw = true;
							return;
						}
						applyLoadedState();
						return;
					}
					openMenu(0);
					needsRedraw = true;
					return;
				}

				// Message 368 with either answer, or 345 answered with the second choice, leads to
				// message 357 on screen 36.
				setMessageArgs(357, 242, 243);
				showScreen(36);
				needsRedraw = true;
				return;
			}

			// Input type 19 or a release of key 1 cancels. Screen 4 only clears its dirty flag.
			if (inputType == 19 || keysReleased[1]) {
				if (screenId == 4) {
					dirty3 = false;
					needsRedraw = true;
					return;
				}
				dialogState = 0;
				pressKey();
			}
			return;
		}

		// Toggle between the two answers
		needsRedraw2 = !needsRedraw2;
		dirty3 = true;
		needsRedraw = true;
		startInput(1, 13, 1, soundEnabled ? 100 : 0, 0);
	}
}
