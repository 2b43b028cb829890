import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
	private static int menuId;

	private static int menuSubId;

	private static int[][] levelOptions;

	private static int stepCount;

	static Sprite[] frameSprites;

	private static Sprite[] hudSprites;

	private static Sprite[] screenSprites;

	static Sprite[] textSprites;

	public static boolean sfxEnabled;

	private static boolean inputLocked;

	private static int cursor;

	private static boolean layoutReady;

	private static StringBuffer nameBuffer;

	public static int[] settings;

	public static int demoTarget;

	private static int scrollRow;

	private static int screenId;

	private static int menuDepth;

	private static int menuTop;

	public static int tutorialState;

	private static int menuLeft;

	private static String pageText;

	public static boolean needsRedraw;

	private static boolean fullRedraw;

	private static int waitTime;

	public static boolean inGame;

	private static int blinkTimer;

	private static int keyRepeatTime;

	private static int lastKey;

	private static int listLeft;

	private static int listWidth;

	private static int listBottom;

	private static int itemHeight;

	private static int itemWidth;

	private static int visibleItems;

	private static int firstVisible;

	private static int scrollStep;

	private static int scrollTime;

	private static int titleX;

	private static int titleY;

	private static int footerY;

	private static int footerHeight;

	private static int headerHeight;

	public static boolean popupActive;

	private static int popupTimer;

	private static int[] menuStack;

	private static int stackDepth;

	private static int selectedItem;

	private static int itemCount;

	private static int listTop;

	private static int pageCount;

	private static int pageIndex;

	private static short[][] menuTable;

	private static int mapCount;

	private static int demoLength;

	private static int mapFrameBase;

	private static int cursorState;

	private static int cursorX;

	private static int cursorY;

	private static int targetX;

	private static int targetY;

	private static int slotCount;

	private static int slotIndex;

	private static int demoTimer;

	private static int blinkFrame;

	private static int redrawCounter;

	private static int selectedSlot;

	// bit 0: full screen dirty, bit 3: menu screen, bit 4: map buffer needs repaint
	static int dirtyFlags;

	private static boolean slotMenuOpen;

	private static String[] profileNames;

	public static int[][] profileStats;

	public static int currentSlot;

	private static int keyAction;

	private static int pageTotal;

	private static int titleTextId;

	private static int pageLimit;

	private static int returnX;

	private static int returnY;

	private static short[] lineBreaks;

	private static int chosenItem;

	private static boolean selectionAccepted;

	private static int listScroll;

	private static int listScrollMax;

	private static int typedKey;

	private static String[] letterNames;

	private static int softKeyTimer;

	private static Image bufferImage;

	protected static Graphics graphics;

	private static int[][] backButtonAreas;

	private static int[][] slotButtonAreas;

	private static boolean buildingButtons;

	private static boolean[] touchAreaEnabled;

	private static boolean[] arrowHighlighted;

	private static boolean[] arrowTapped;

	private static boolean[] softKeyTapped;

	private static void updateMenu() {
		if (screenId == 104) {
			needsRedraw = true;
		}
		// Screens 4, 36, 37 and 43 do not set fullRedraw on a full repaint.
		if (GameBase.fullRepaint) {
			layoutReady = false;
			needsRedraw = true;
			if (screenId != 4 && screenId != 37 && screenId != 36 && screenId != 43) {
				fullRedraw = true;
			}
		}
		keyAction = GameBase.readKey();
		// While a popup is up only the popup is updated. When it closes on screens 21 to 23 in
		// menu state (1, -1), a back press (19) is simulated before the saved state is restored.
		// The screen underneath is skipped unless a full repaint is pending.
		if (popupActive) {
			popupTimer = 0;
			updatePopup();
			if (!popupActive) {
				if (screenId >= 21 && screenId <= 23 && menuId == 1 && menuSubId == -1) {
					keyAction = 19;
					processCommands();
					GameBase.resetKeys();
				}
				setMenuState(returnX, returnY);
			}
			if (!GameBase.fullRepaint) {
				return;
			}
		}
		switch (screenId) {
		case -1:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 26:
		case 49:
		case 90:
		case 91:
		case 92:
		case 104:
			dirtyFlags |= 8;
			if (needsRedraw) {
				if (GameBase.appState == 9) {
					drawBackground();
				} else if (GameBase.appState == 28 && (screenId == 90 || screenId == 91 || screenId == 92)) {
					drawMenu();
				} else {
					screenSprites[6].drawFrame(GameBase.screenGraphics, 0, GameBase.screenWidth() >> 1,
							GameBase.screenHeight() >> 1, 0);
				}
			}
			if (screenId != 91 && screenId != 90) {
				setMenuState(1, 5);
			} else {
				setMenuState(-1, -1);
			}
			drawOverlay();
			// Screen 104 redraws fully every frame and returns before the popup and key handling
			// below.
			if (screenId == 104) {
				needsRedraw = true;
				fullRedraw = true;
				return;
			}
			if (needsRedraw && menuStack[stackDepth] == 36) {
				return;
			}
			break;
		case 2: {
			// Up comes from arrow 2 or key 1/8, down from arrow 3 or key 2/14. The cursor stays
			// within 0 to pageTotal - 1, but a press always requests a redraw.
			if (!arrowTapped[2] && keyAction != 1 && keyAction != 8) {
				if (arrowTapped[3] || keyAction == 2 || keyAction == 14) {
					if (cursor < pageTotal - 1) {
						cursor++;
						playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
					}
					needsRedraw = true;
				}
			} else {
				if (cursor > 0) {
					cursor--;
					playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
				}
				needsRedraw = true;
			}
			if (needsRedraw) {
				GameBase.screenGraphics.drawImage(bufferImage, 0, 0, 0);
				drawSoftKeys();
			}
			touchAreaEnabled[2] = true;
			touchAreaEnabled[3] = true;
			String titleText = GameBase.getText(titleTextId);
			String pageTextCopy = pageText;
			int cursorCopy = cursor;
			int pageLimitCopy = pageLimit;
			int page = cursorCopy;
			String bodyText = pageTextCopy;
			String heading = titleText;
			int upColor = 16776960;
			int downColor = 16776960;
			if (arrowHighlighted[2]) {
				upColor = 65535;
			}
			if (arrowHighlighted[3]) {
				downColor = 65535;
			}
			if (needsRedraw) {
				// The up arrow appears only on pages 1 to pageLimit - 1, and the down arrow only
				// before the last page.
				if (page > 0 && page < pageLimitCopy) {
					setTouchArea((byte) 2, new int[] { 370, 56, 50, 40 });
					drawArrow(2, 370, 56, 15, upColor);
				}
				if (page >= 0 && page < pageLimitCopy - 1) {
					setTouchArea((byte) 3, new int[] { 370, 180, 50, 40 });
					drawArrow(3, 370, 180, 15, downColor);
				}
				// Each page scrolls 14, for example page 3 gives 42.
				int scrollY = page * 14;
				drawTitle(heading);
				drawScrolledText(textSprites[0], 0, bodyText, 4, 37, 330, 164, scrollY, 14, 20);
			}
			needsRedraw = false;
			processCommands();
			break;
		}
		case 3:
			processCommands();
			if (needsRedraw) {
				GameBase.screenGraphics.drawImage(bufferImage, 0, 0, 0);
				drawString(textSprites[3], 5, GameBase.getText(12), 200, 23, 33);
				String text = pageText;
				int scrollY = pageIndex * 13;
				textSprites[0].drawLines(GameBase.screenGraphics, text, lineBreaks, GameBase.screenWidth() >> 1, 35,
						scrollY, 13, 17);
				textSprites[0].selectColor(0);
				textSprites[0].drawString(GameBase.screenGraphics,
						new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString(), 200, 235,
						33);
				int leftColor = 16776960;
				int rightColor = 16776960;
				if (arrowHighlighted[0]) {
					leftColor = 65535;
				}
				if (arrowHighlighted[1]) {
					rightColor = 65535;
				}
				touchAreaEnabled[0] = true;
				setTouchArea((byte) 0, new int[] { 175, 219, 40, 37 });
				touchAreaEnabled[1] = true;
				setTouchArea((byte) 1, new int[] { 220, 219, 40, 37 });
				drawArrow(0, 172, 221, 15, leftColor);
				drawArrow(1, 220, 221, 15, rightColor);
				softKeyTimer = 0;
				drawSoftKeys();
				needsRedraw = false;
			}
			break;
		case 4:
			needsRedraw = true;
			mapScreen: {
				if (settings[4] == 2) {
					// demo mode: the cursor walks through the areas by itself
					if ((cursor != demoTarget || cursorState == 0) && (demoTimer += GameBase.frameTime) >= 300) {
						demoTimer = 0;
						if (cursor - 1 == demoTarget || cursor >= demoLength - 1) {
							openScreen(12);
							break mapScreen;
						}
						cursor++;
						cursorState = 1;
						targetX = screenSprites[2].partX(0, cursor + mapFrameBase) + (GameBase.screenWidth() >> 1);
						targetY = screenSprites[2].partY(0, cursor + mapFrameBase) + 81;
						needsRedraw = true;
					}
				} else {
					blinkFrame = blinkFrame + 1 & 3;
					if (!arrowTapped[0] && keyAction != 3 && keyAction != 10) {
						if (!arrowTapped[1] && keyAction != 4 && keyAction != 12) {
							if (cursorState == 0
									&& (softKeyTapped[0] || keyAction == 5 || keyAction == 11 || keyAction == 18)) {
								playSound(1, 14, 1, sfxEnabled ? 100 : 0, 0);
								dirtyFlags |= 0x10;
								if (settings[4] == 0) {
									processCommands();
								} else if (settings[4] == 1) {
									selectedSlot = slotCount - 1;
									cursorState = 3;
									needsRedraw = true;
									keyAction = -1;
								}
								refreshSelection();
							} else if (softKeyTapped[1] || keyAction == 19) {
								playSound(1, 15, 1, sfxEnabled ? 100 : 0, 0);
								dirtyFlags |= 0x10;
								refreshSelection();
								// Back below state 3 leaves the map. From the slot list it only
								// returns the cursor to state 0.
								if (cursorState < 3) {
									processCommands();
									closeMap();
									break mapScreen;
								}
								cursorState = 0;
								needsRedraw = true;
								closeMap();
							}
						} else if (cursor < itemCount - 1) {
							cursor++;
							cursorState = 1;
							targetX = screenSprites[2].partX(0, cursor + mapFrameBase) + (GameBase.screenWidth() >> 1);
							targetY = screenSprites[2].partY(0, cursor + mapFrameBase) + 81;
							updateMapInfo();
							needsRedraw = true;
							dirtyFlags |= 0x10;
							refreshSelection();
						}
					} else if (cursor > 0 && settings[4] != 0 || cursor > 1 && settings[4] == 0) {
						cursor--;
						cursorState = 1;
						targetX = screenSprites[2].partX(0, cursor + mapFrameBase) + (GameBase.screenWidth() >> 1);
						targetY = screenSprites[2].partY(0, cursor + mapFrameBase) + 81;
						updateMapInfo();
						dirtyFlags |= 0x10;
						needsRedraw = true;
						refreshSelection();
					}
				}
				switch (cursorState) {
				case 1:
					// State 1 moves the cursor onto the target. Once both axes are within one
					// unit, state 2 snaps it exactly and returns to state 0, the only state that
					// accepts select.
					cursorX += targetX - cursorX;
					cursorY += targetY - cursorY;
					if (targetX - cursorX >> 1 == 0 && targetY - cursorY >> 1 == 0) {
						cursorState = 2;
					}
					needsRedraw = true;
					break;
				case 2:
					cursorX = targetX;
					cursorY = targetY;
					cursorState = 0;
					needsRedraw = true;
					break;
				case 3:
					// A selectedSlot of -1 cancels straight back to the idle state.
					if (selectedSlot == -1) {
						cursorState = 0;
						break;
					}
					cursorState = 4;
					slotMenuOpen = true;
					needsRedraw = true;
					break;
				case 4:
					if (!fullRedraw) {
						// The slot buttons are built once, with buildingButtons set only during
						// the call.
						if (slotButtonAreas == null) {
							buildingButtons = true;
							createButtonArea(ScreenMetrics.centerX - 40, 97, 80, 44, 0, 2);
							buildingButtons = false;
						}
						if (!arrowTapped[2] && keyAction != 1 && keyAction != 8) {
							if (!arrowTapped[3] && keyAction != 2 && keyAction != 14) {
								if (!softKeyTapped[0] && keyAction != 5 && keyAction != 11 && keyAction != 18) {
									break;
								}
								// If the command caused a full redraw, keys are reset so this
								// press does not carry into the next screen.
								processCommands();
								if (fullRedraw) {
									GameBase.resetKeys();
									keyAction = -1;
									break mapScreen;
								}
								if (popupActive) {
									break;
								}
								break mapScreen;
							}
							if (slotIndex < slotCount - 1) {
								dirtyFlags |= 0x10;
								slotIndex++;
								needsRedraw = true;
								playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
							}
							break;
						}
						if (slotIndex > 0) {
							dirtyFlags |= 0x10;
							slotIndex--;
							needsRedraw = true;
						}
					}
					break;
				default:
					break;
				}
				// The list scrolls only while the slot menu is closed, within 0 to listScrollMax -
				// 1.
				if (!slotMenuOpen) {
					if (keyAction == 2 || keyAction == 14) {
						if (listScroll < listScrollMax - 1) {
							listScroll++;
						}
						needsRedraw = true;
						dirtyFlags |= 0x10;
					}
					if (keyAction == 1 || keyAction == 8) {
						if (listScroll > 0) {
							listScroll--;
						}
						needsRedraw = true;
						dirtyFlags |= 0x10;
					}
				}
				// The current menu state is saved in returnX/returnY so the popup close path
				// restores it. tutorialState is set to -1 below, so this message shows once.
				if (settings[4] == 0 && tutorialState == 1) {
					returnX = menuId;
					returnY = menuSubId;
					setMenuState(1, -1);
					showMessage(new StringBuffer().append(GameBase.getText(316)).append(" \\3")
							.append(GameBase.getText(275 + currentArea() - 1)).toString(), false);
				}
				// Bit 0x10 repaints the map into the off-screen buffer. GameBase.screenGraphics is
				// pointed at the buffer's graphics so the shared draw helpers land there, and it
				// must be restored before the buffer is copied to the screen. The clip covers the
				// whole screen only when bit 0 is set, otherwise only the strip 0,147,400x105. The
				// bit is cleared once done.
				if ((dirtyFlags & 0x10) == 16) {
					// repaint the map into the off-screen buffer
					Graphics screen = GameBase.screenGraphics;
					GameBase.screenGraphics = graphics;
					if ((dirtyFlags & 1) == 1) {
						GameBase.setClip(graphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
					} else {
						GameBase.setClip(graphics, 0, 147, 400, 105);
					}
					screenSprites[6].drawFrame(graphics, 0, GameBase.screenWidth() >> 1, GameBase.screenHeight() >> 1,
							0);
					if (!slotMenuOpen) {
						drawMapOverlay();
					}
					GameBase.setClip(graphics, 0, 0, 400, 240);
					GameBase.screenGraphics = screen;
					screen.drawImage(bufferImage, 0, 0, 0);
					dirtyFlags &= ~0x10;
				}
				Sprite font;
				int lineHeight = (font = textSprites[0]).lineHeight();
				int lineGap = font.lineGap();
				// The counter forces needsRedraw on two of every three frames: 0 to 1 and 1 to 2
				// redraw, then it resets to 0.
				if (redrawCounter < 2) {
					redrawCounter++;
					needsRedraw = true;
				} else {
					redrawCounter = 0;
				}
				if (needsRedraw) {
					drawBackground();
				}
				int textX = GameBase.screenWidth() >> 4;
				int rowY = 49;
				if (settings[4] == 1) {
					if (needsRedraw) {
						Sprite nameFont = textSprites[0];
						int slot = currentSlot;
						drawString(nameFont, 0, profileNames[slot], textX, 14, 6);
					}
					// For example lineHeight 16 and lineGap 2 give statsY = 49 + 18 - 35 = 32.
					int statsY = 49 + (lineHeight + lineGap - 35);
					String scoreLabel = new StringBuffer().append(GameBase.getText(98)).append(": ").toString();
					font.measure(scoreLabel);
					if (needsRedraw) {
						drawString(textSprites[0], 0, scoreLabel, textX, statsY, 6);
						int score;
						drawString(textSprites[0], 0, formatScore(score = profileStats[currentSlot][1]),
								textX + Sprite.textWidth, statsY, 6);
					}
					rowY = statsY + (lineHeight + lineGap);
				}
				String areaLabel = new StringBuffer().append(GameBase.getText(99)).append(": ").toString();
				font.measure(areaLabel);
				// This reads the width left by measuring areaLabel. The later measure of areaName
				// overwrites it, so valueX must be taken here.
				int valueX = Sprite.textWidth + textX;
				if (needsRedraw) {
					int leftColor = 16776960;
					int rightColor = 16776960;
					if (arrowHighlighted[0]) {
						leftColor = 65535;
					}
					if (arrowHighlighted[1]) {
						rightColor = 65535;
					}
					drawString(textSprites[0], 0, areaLabel, textX, rowY - 5, 20);
					String areaName;
					if (cursor == 0) {
						areaName = GameBase.getText(343);
					} else {
						areaName = GameBase.getText(275 + cursor - 1);
					}
					font.measure(areaName);
					if (cursor > 0 && settings[4] != 0 || cursor > 1 && settings[4] == 0) {
						drawArrow(0, 15, rowY + 4 + 40, 15, leftColor);
					}
					touchAreaEnabled[0] = true;
					setTouchArea((byte) 0, new int[] { 15, rowY + 4 + 50, 40, 60 });
					valueX += 15;
					drawString(textSprites[0], 3, areaName, valueX, rowY - 5, 20);
					if (cursor != itemCount - 1) {
						drawArrow(1, GameBase.screenWidth() - 25, rowY + 4 + 40, 15, rightColor);
					}
					touchAreaEnabled[1] = true;
					setTouchArea((byte) 1, new int[] { GameBase.screenWidth() - 25, rowY + 4 + 50, 40, 60 });
				}
				drawMap();
				int crossX = cursorX;
				int crossY = cursorY;
				int boxWidth = screenSprites[3].frameWidth(0);
				int boxHeight = screenSprites[3].frameHeight(0);
				// crosshair lines around the cursor box, clipped to the map
				GameBase.setScreenClip(80, 52, GameBase.screenWidth() - 160, screenSprites[2].frameHeight(0) - 11);
				GameBase.setDrawColor(12255232);
				// The lines stop one pixel outside the cursor box, and the rectangle is drawn one
				// pixel around it.
				GameBase.drawLine(0, crossY, crossX - 1 - (boxWidth >> 1), crossY);
				GameBase.drawLine(crossX + (boxWidth >> 1) + 1, crossY, GameBase.screenWidth(), crossY);
				GameBase.drawLine(crossX, 1, crossX, crossY - 1 - (boxHeight >> 1));
				GameBase.drawLine(crossX, crossY + (boxHeight >> 1) + 1, crossX, GameBase.screenHeight() + 1);
				GameBase.drawRect(crossX - 1 - (boxWidth >> 1), crossY - 1 - (boxHeight >> 1), boxWidth + 1,
						boxHeight + 1);
				GameBase.setScreenClip(0, 0, GameBase.screenWidth(), GameBase.screenHeight());
				if (cursorState >= 3 && settings[4] == 1) {
					int upColor = 16776960;
					int downColor = 16776960;
					if (arrowHighlighted[2]) {
						upColor = 65535;
					}
					if (arrowHighlighted[3]) {
						downColor = 65535;
					}
					if (slotCount != 1) {
						if (slotIndex != 0) {
							drawArrow(2, GameBase.screenWidth() / 2, 120, 15, upColor);
						}
						if (slotIndex != slotCount - 1) {
							drawArrow(3, GameBase.screenWidth() / 2, 220, 15, downColor);
						}
					}
					touchAreaEnabled[2] = true;
					setTouchArea((byte) 2, new int[] { GameBase.screenWidth() / 2 + 8, 123, 35, 35 });
					touchAreaEnabled[3] = true;
					setTouchArea((byte) 3, new int[] { GameBase.screenWidth() / 2 + 8, 223, 35, 35 });
					drawSlotList();
				} else {
					drawMapOverlay();
				}
				if (settings[4] != 2) {
					drawSoftKeys();
				}
				if (!popupActive) {
					needsRedraw = false;
				}
				if (settings[4] == 0 && tutorialState == 1) {
					needsRedraw = true;
					tutorialState = -1;
				}
			}
			if (fullRedraw) {
				buildingButtons = true;
				drawOverlay();
			}
			break;
		case 28: {
			if (!arrowTapped[2] && keyAction != 1 && keyAction != 8) {
				if (arrowTapped[3] || keyAction == 2 || keyAction == 14) {
					if (cursor < pageTotal - 1) {
						cursor++;
						playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
					}
					needsRedraw = true;
				}
			} else {
				if (cursor > 0) {
					cursor--;
					playSound(1, 13, 1, sfxEnabled ? 100 : 0, 0);
				}
				needsRedraw = true;
			}
			if (needsRedraw) {
				GameBase.screenGraphics.drawImage(bufferImage, 0, 0, 0);
				drawSoftKeys();
			}
			touchAreaEnabled[2] = true;
			touchAreaEnabled[3] = true;
			String titleText = GameBase.getText(titleTextId);
			String pageTextCopy = pageText;
			int cursorCopy = cursor;
			int pageLimitCopy = pageLimit;
			int page = cursorCopy;
			String bodyText = pageTextCopy;
			String heading = titleText;
			int upColor = 16776960;
			int downColor = 16776960;
			if (arrowHighlighted[2]) {
				upColor = 65535;
			}
			if (arrowHighlighted[3]) {
				downColor = 65535;
			}
			if (needsRedraw) {
				if (page > 0 && page < pageLimitCopy) {
					setTouchArea((byte) 2, new int[] { 370, 56, 50, 40 });
					drawArrow(2, 370, 56, 15, upColor);
				}
				if (page >= 0 && page < pageLimitCopy - 1) {
					setTouchArea((byte) 3, new int[] { 370, 180, 50, 40 });
					drawArrow(3, 370, 180, 15, downColor);
				}
				// Each page scrolls 15, so the cases 0, 15, 30 and 45 are pages 0 to 3. Later
				// pages show no icons.
				int scrollY = page * 15;
				drawTitle(heading);
				// The clip ends 40 above the bottom, 200 on a 240 high screen, so the text stays
				// off the soft key row.
				GameBase.setClip(GameBase.screenGraphics, 0, 0, GameBase.screenWidth(),
						GameBase.screenHeight() - 45 + 5);
				drawTextArea(textSprites[0], 0, bodyText, 10, 68, 330, 184, scrollY, 20);
				GameBase.setClip(GameBase.screenGraphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
				frameSprites[2].selectColor(0);
				int offset = scrollY;
				// item icons shown next to each page of text
				switch (scrollY) {
				case 0:
					drawItemRow(60, loadItems(214), 5);
					drawItemRow(116, loadItems(215), 5);
					drawItemRow(172, loadItems(216), 4);
					break;
				case 15:
					drawItemRow(60, loadItems(217), 5);
					drawItemRow(116, loadItems(218), 5);
					drawItemRow(172, loadItems(219), 5);
					break;
				case 30:
					drawItemRow(60, loadItems(220), 3);
					drawItemRow(116, loadItems(221), 4);
					drawItemRow(172, loadItems(222), 2);
					break;
				case 45:
					drawItemRow(60, loadItems(223), 1);
					break;
				default:
					break;
				}
			}
			needsRedraw = false;
			processCommands();
			break;
		}
		case 29:
			if (needsRedraw) {
				GameBase.screenGraphics.drawImage(bufferImage, 0, 0, 0);
				drawTitle(GameBase.getText(178));
				drawSoftKeys();
				drawTextArea(textSprites[0], 0, GameBase.getText(129), GameBase.screenWidth() >> 1, 103,
						GameBase.screenWidth(), GameBase.screenHeight(), 0, 3);
			}
			needsRedraw = false;
			processCommands();
			break;
		case 36:
			handleScreen36();
			processCommands();
			break;
		case 37:
			handleScreen37();
			processCommands();
			break;
		case 38:
			handleScreen38();
			processMenuKeys();
			// Select is ignored at stack depth 10 or more. Back needs depth above 0 and a parent
			// entry whose field 5 is not -1.
			if (!softKeyTapped[0] && keyAction != 18 && keyAction != 5 && keyAction != 11 || stackDepth >= 10) {
				if (!softKeyTapped[1] && keyAction != 19 || stackDepth <= 0
						|| menuTable[menuStack[stackDepth]][5] == -1) {
					break;
				}
				stackDepth--;
				enterMenu(menuStack[stackDepth]);
				needsRedraw = true;
				break;
			}
			chosenItem = selectedItem;
			applySelection();
			// An accepted selection prepares the map and opens screen 4. Otherwise a back press is
			// simulated.
			if (selectionAccepted) {
				prepareMap();
				resetMap(0);
				needsRedraw = true;
				openScreen(4);
				selectionAccepted = false;
				break;
			}
			keyAction = 19;
			processCommands();
			GameBase.resetKeys();
			break;
		case 40: {
			int lineHeight = textSprites[3].lineHeight();
			int lineGap = textSprites[3].lineGap();
			if (needsRedraw) {
				int top = listTop;
				int level = settings[0];
				drawBackground();
				drawString(textSprites[2], 0, GameBase.getText(level + 275), GameBase.screenWidth() >> 1,
						GameBase.screenHeight() >> 4, 17);
				drawSoftKeys();
				int rowY = top + (lineHeight + lineGap);
				for (int option = 0; option < itemCount; option++) {
					int highlighted = 0;
					if (selectedItem == option) {
						highlighted = 1;
					}
					// Each level row holds (type, value) pairs from index 2, for example option 2
					// at indices 6 and 7. Type 0 and type 1 pick different labels.
					if (levelOptions[level][2 + (option << 1)] == 0) {
						drawMenuItem(new StringBuffer().append(GameBase.getText(257)).append(" ")
								.append(levelOptions[level][2 + (option << 1) + 1]).toString(), rowY, highlighted,
								false);
					}
					if (levelOptions[level][2 + (option << 1)] == 1) {
						drawMenuItem(new StringBuffer().append(GameBase.getText(258)).append(" ")
								.append(levelOptions[level][2 + (option << 1) + 1]).toString(), rowY, highlighted,
								false);
					}
					// Shift binds looser than +, so the step is twice (lineHeight + lineGap), for
					// example (16 + 2) << 1 = 36.
					rowY += lineHeight + lineGap << 1;
				}
				needsRedraw = false;
			}
			processMenuKeys();
			processCommands();
			break;
		}
		case 41:
			drawConfirm(false);
			processCommands();
			break;
		default:
			if (itemCount != 0 && selectedItem < itemCount) {
				short itemId = menuTable[menuStack[stackDepth]][6 + selectedItem];
				// type 9 is the name entry field
				if (menuTable[itemId][3] == 9) {
					int changed = 0;
					keyRepeatTime += GameBase.frameTime;
					if (typedKey >= 97 && typedKey <= 122) {
						if (nameBuffer.length() < 8 && (typedKey != lastKey || keyRepeatTime > 200)) {
							nameBuffer.append(letterNames[typedKey - 97]);
							keyRepeatTime = 0;
						} else if (nameBuffer.length() <= 11 && nameBuffer.length() > 0) {
							nameBuffer.setCharAt(nameBuffer.length() - 1, letterNames[typedKey - 97].charAt(0));
						}
						lastKey = typedKey;
						keyRepeatTime = 0;
						changed = 1;
						typedKey = -1;
					} else if (typedKey == 8) {
						keyRepeatTime = 0;
						typedKey = 0;
						if (nameBuffer.length() > 0 && nameBuffer.length() <= 11) {
							nameBuffer.deleteCharAt(nameBuffer.length() - 1);
							lastKey = 0;
							changed = 1;
						}
					}
					// A consumed keystroke clears keyAction so the same press is not also treated
					// as menu navigation.
					if (changed != 0) {
						keyAction = -1;
					}
				}
			}
			drawMenuScreen();
			processMenuKeys();
			processCommands();
			// These screens draw themselves, so they return before the generic menu drawing, popup
			// drawing and select/back handling below.
			if (!inGame && screenId == 24 || !inGame && screenId == 43 && GameBase.appState == 16 || screenId == 4
					|| screenId == 36 || screenId == 39 || screenId == 41 || screenId == 40 || screenId == 37) {
				if (screenId == 4) {
					finishMapScreen();
				}
				return;
			}
			if (screenId != 2 && screenId != 28 && screenId != 29 && screenId != 38 && screenId != 18
					&& screenId != -1 && screenId != 49) {
				drawMenu();
				needsRedraw = false;
			}
			if (screenId == 18) {
				GameBase.screenGraphics.setColor(524288);
				GameBase.fillRect(GameBase.screenGraphics, 0, 0, 400, 240);
			}
			break;
		}
		if (popupActive) {
			drawPopup();
		}
		// A select or back press on other screens repaints the background into the buffer. It sets
		// bit 0 so the next map buffer repaint uses the full-screen clip.
		if ((isTouched(backButtonAreas) || softKeyTapped[0] || softKeyTapped[1] || keyAction == 19 || keyAction == 5
				|| keyAction == 11 || keyAction == 18) && screenId != 24 && screenId != 49 && screenId != 26
				&& screenId != -1 && screenId != 25 && screenId != 4) {
			if (screenSprites[6] != null && screenId != 0) {
				screenSprites[6].drawFrame(graphics, 0, GameBase.screenWidth() >> 1, GameBase.screenHeight() >> 1,
						0);
			}
			dirtyFlags |= 1;
		}
	}
}
