import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameBase {
	private static GloftTHM2 midlet;

	private static int cursorX;

	private static int cursorY;

	private static int actionCode;

	private static int[][] grid;

	static Sprite[] frameSprites;

	static Sprite[] buttonSprites;

	private static Sprite[] hudSprites;

	private static Sprite[] buttonSprites2;

	static Sprite[] textSprites;

	static Sprite[] effectSprites;

	static Sprite[] allSlots;

	static Sprite[] bossSprites;

	private static String[] labels;

	public static boolean soundEnabled;

	public static boolean sfxEnabled;

	private static boolean dirty2;

	public static byte phase;

	private static int[] levelData2;

	public static int[] settings;

	public static int[] randomPicks;

	public static int currentWaypoint;

	private static int timer;

	private static byte phase2;

	private static int screenState;

	private static int screenId;

	private static byte gameMode;

	private static byte inputMode;

	private static int animFrame2;

	private static int animFrame4;

	public static BattleState player;

	private static int baseLevel;

	private static int betBonus;

	private static BitStream battleData;

	private static BitStream activePiece;

	private static int activeSlot;

	public static boolean needsRedraw;

	private static boolean dirty3;

	private static int animFrame;

	private static boolean confirmPending2;

	private static boolean gameOver2;

	public static boolean backRequested;

	private static boolean blinkState;

	private static int[] actionCounts;

	private static AnimationPlayer extraLoader;

	private static int elapsedTime;

	private static int[] bestScoresA;
	private static int[] bestTurnsA;
	private static int[] bestScoresB;
	private static int[] bestTurnsB;
	private static int[] bestScoresC;
	private static int[] bestTurnsC;

	public static int[] inputFlags;

	private static int gaugeValue;

	private static GameScreen instance;

	private static int pendingActionId;

	private static boolean forceFold;

	private static String messageText;

	public static boolean finished;

	private static int fadeAlpha;

	private static int animTick;

	private static String headerText;

	private static String bodyText;

	private static boolean messageHasTitle;

	private static String messageTitle;

	private static String moreGamesUrl;

	private static String moreGamesStatus;

	private static boolean active;

	private static boolean hasBonus;

	private static String shopUrl;

	private static boolean isActive;

	private static int animFrame3;

	private static int menuType;

	static int dirtyFlags;

	private static int activeAction;

	private static boolean deferredQuit;

	private static int[] eventTable;

	private static short[] textWidths;

	private static int fadeTimer;

	private static int languageIndex;

	private static int elapsed2;

	private static int dirtyMask;

	private static Image backgroundImage;

	private static boolean hasSecondaryMenu;

	private static boolean debugFlag;

	private static int gridHitIndex;

	private static boolean[] keyPressed;

	private static boolean[] cmdFlags;

	private static boolean flagB;

	private static int touchX;

	private static int touchY;

	private static Sprite[] overlaySprites;

	public static int difficulty2;

	private static void drawPlayerStatus(int x, int y,
			boolean showCards, int highlight) {
		Sprite sprite;
		sprite = textSprites[4];
		if ((!(battleData.isRevealed()))
				&& (!(player.busy))) {
			Cell[] cells = ((BitStream) battleData).getCells();
			if (!showCards) {
				if ((inputMode != 2) && (inputMode != 3)
						&& (inputMode != 4)) {
					// elapsed2 stops accumulating once past 2000 ms of idle time. After that
					// tickBlink drives the hint with a 1000 ms period. Input modes 2 to 4 keep it
					// hidden.
					if (elapsed2 <= 2000) {
						elapsed2 += deltaTime;
					}
					if (elapsed2 >= 2000) {
						tickBlink(1000);
					}
				} else {
					blinkState = false;
				}

				if (difficulty2 == 1) {
					buttonSprites[3].paintFrameEx(graphics, 54, 55, 230, 0, 0, 0);
				} else {
					buttonSprites[3].paintFrameEx(graphics, 0, 55, 230, 0, 0, 0);
				}

				// Blinking hint label once the idle delay has elapsed
				if ((gaugeValue == -1) && (elapsed2 >= 2000) && (blinkState)
						&& (!hasSecondaryMenu)
						&& (gameMode != 1)
						&& (!backRequested)) {
					int spacing = sprite.getLineSpacing();
					drawLabelCentered(sprite, 0, getText(13), 55, 225,
							100, 65, 0,
							3);
					sprite.setLineSpacing(spacing);
				}
			} else {
				if ((highlight <= 0) && (elapsed2 > 0)) {
					elapsed2 = 0;
				}
				if ((!flagB) || (touchX == -1) || (touchY == -1)) {
					if (difficulty2 == 1) {
						buttonSprites[3].paintFrameEx(graphics, highlight > 0 ? 55
								: 54,
								55, 230, 0, 0, 0);
					} else {
						buttonSprites[3].paintFrameEx(graphics, highlight > 0 ? 1
								: 0, 55,
								230, 0, 0, 0);
					}
				}

				if ((highlight > 0)
						&& (cells != null)
						&& ((!flagB) || (touchX == -1)
								|| (touchY == -1) || (cmdFlags[9]))) {
					for (int slot = 0; slot < battleData.slots.length; slot++) {
						if ((difficulty2 != 0)
								|| (slot <= 1)) {
							if (cells[slot] != null) {
								// Frame = 2 + kind * 4 + (highlight - 1). Example: kind 1 with
								// highlight 2 gives frame 7.
								int frame = 2 + (
										(cells[slot]
												.getKind() << 2) + (highlight - 1));
								buttonSprites[3]
										.setVariant(((Cell) cells[slot])
												.getColor() - 1);
								// x = 200 - (1 - slot) * 15 - 145, so slot 0 is drawn at 40 and
								// slot 1 at 55. With difficulty2 == 0 only these two slots are
								// drawn.
								buttonSprites[3].paintFrameEx(graphics, frame,
										200 - (1 - slot)
												* 15 - 145, 230, 0, 0, 0);
							}
						}
					}

				}

			}

		} else if (battleData.isRevealed()) {
			Cell[] cells = ((BitStream) battleData).getCells();
			int palette = buttonSprites[3].getPalette();
			// The revealed state draws with palette 1. The previous palette is restored after
			// drawing, so later users of this sprite are unaffected.
			buttonSprites[3].setPalette(1);

			if (!showCards) {
				if ((inputMode != 2) && (inputMode != 3)
						&& (inputMode != 4)) {
					if (elapsed2 <= 2000) {
						elapsed2 += deltaTime;
					}
					if (elapsed2 >= 2000) {
						tickBlink(1000);
					}
				} else {
					blinkState = false;
				}

				if (difficulty2 == 1) {
					buttonSprites[3].paintFrameEx(graphics, 54, 55, 230, 0, 0, 0);
				} else {
					buttonSprites[3].paintFrameEx(graphics, 0, 55, 230, 0, 0, 0);
				}

				if ((gaugeValue == -1) && (elapsed2 >= 2000) && (blinkState)
						&& (!hasSecondaryMenu)
						&& (gameMode != 1)
						&& (!backRequested)) {
					int spacing = sprite.getLineSpacing();
					drawLabelCentered(sprite, 0, getText(13), 55, 225,
							100, 65, 0,
							3);
					sprite.setLineSpacing(spacing);
				}
			} else {
				if (elapsed2 > 0) {
					elapsed2 = 0;
				}
				if (difficulty2 == 1) {
					buttonSprites[3].paintFrameEx(graphics, highlight > 0 ? 55 : 54,
							200, 230, 0, 0, 0);
				} else {
					buttonSprites[3].paintFrameEx(graphics, highlight > 0 ? 1 : 0, 55,
							230, 0, 0, 0);
				}

				if (highlight > 0) {
					for (int slot = 0; slot < battleData.slots.length; slot++) {
						if ((difficulty2 != 0) || (slot <= 1)) {
							int frame = 2 + ((
									cells[slot].getKind() << 2) + (
									highlight - 1));
							buttonSprites[3].setVariant(cells[slot]
									.getColor() - 1);
							buttonSprites[3].paintFrameEx(graphics, frame, 200 - (1 - slot) * 15
									- 145, 230, 0, 0, 0);
						}
					}

				}

			}

			buttonSprites[3].setPalette(palette);
		}
	}

	public static void showMessage(String text, boolean queued) {
		// A queued text waits in messageTitle until the current message closes. Otherwise the text
		// replaces an empty or "\n" message, or is appended on a new line.
		if (queued) {
			messageHasTitle = true;
			messageTitle = text;
		} else if ((messageText == null) || (messageText.equals("\n"))
				|| (messageText.length() < 1)) {
			messageText = text;
		} else {
			messageText = new StringBuffer().append(messageText).append("\n")
					.append(text).toString();
		}
		finished = true;
		// Resetting fadeAlpha restarts the display timeout in tickMessage.
		fadeAlpha = 0;
		needsRedraw = true;
	}

	private static void tickMessage() {
		try {
			paintSoftkeys();
		} catch (Exception e) {
		}
		// Keep the message on screen until it times out or a key dismisses it
		if (((fadeAlpha += deltaTime) < 3000)
				&& (messageText != null)
				&& (keyStates[5] <= 0)
				&& (keyStates[11] <= 0)
				&& ((keyStates[19] >= 0)
						|| ((gameMode != 0)
								&& (gameMode != 21)
								&& (gameMode != 22) && (gameMode != 17)))
				&& ((keyStates[18] >= 0) || (gameMode != -1) || (screenId != 4))
				&& (!keyPressed[0])) {
			// Key 18 did not dismiss in this mode, so its state is cleared to stop it leaking to
			// the screen underneath.
			if (keyStates[18] < 0) {
				resetKeys();
			}
			return;
		}
		needsRedraw = true;
		resetKeys();
		if (messageHasTitle) {
			// messageText must be null before this call, so showMessage replaces the text instead
			// of appending to it. The call also sets finished again and restarts the 3000 ms
			// timeout for the queued title.
			messageText = null;
			showMessage(messageTitle, false);
			messageHasTitle = false;
			messageTitle = null;
		} else {
			finished = false;
			messageText = null;
		}

		resetFlags();
	}

	private static void drawMessage2() {
		if ((messageText == null) || (backRequested)) {
			return;
		}
		Sprite overlay = overlaySprites[18];
		int height = getScreenHeight();
		short[] lines;
		// Box height is (lines[0] + 1) rows of lineHeight + spacing, centred on y = 91. Example:
		// lines[0] = 2 with rows of 12 gives 36, so top = 73.
		int textHeight = ((lines = textSprites[4].wrapText(messageText, 300,
				height))[0] + 1)
				* (textSprites[4].getLineHeight() + textSprites[4].getLineSpacing());
		int top = 91 - (textHeight >> 1);
		setColor(0);
		fillRect(0, top, getScreenWidth(), textHeight);
		setColor(16777215);
		overlay.setPalette(1);
		overlay.paintFrame(graphics, 6, getScreenWidth() >> 1, top + 102, 1);
		overlay.paintFrame(graphics, 7, getScreenWidth() >> 1, top + textHeight + 61, 1);
		drawLabelCentered(textSprites[4], 0, messageText, getScreenWidth() >> 1, 91, 300,
				getScreenHeight(), 0, 3);
	}

	private static void setMenu(int menu) {
		animTick = menu;
		headerText = null;
		bodyText = null;
		switch (animTick) {
		case 0:
			headerText = getText(332);
			bodyText = getText(336);
			break;

		case 2:
			headerText = getText(333);
			if (settings[4] != 0)
				bodyText = getText(334);
			else
				bodyText = getText(335);
			break;

		case 3:
		// States 3 and any unknown value leave both header and body null.
		default:
			break;

		case 4:
			headerText = getText(337);
			break;

		case 1:
			headerText = getText(333);
			if (settings[4] == 1)
				bodyText = formatMessage(325);
			else if (settings[4] == 2)
				bodyText = formatMessage(326);
			else
				bodyText = formatMessage(327);
			break;
		}
	}

	private static void restartGame() {
		animFrame = 2;
		setSoftkeys(-1, -1);
		needsRedraw = true;
		setState(8);
	}

	// Draws a message box with two selectable options below it
	private static void drawDialog(String message, String firstOption,
			String secondOption, boolean firstSelected) {
		// The trailing "\n " adds a blank row below the text, which the wrap count includes.
		message = new StringBuffer().append(message).append("\n ")
				.toString();
		// Drawing happens only while dirty3 is set; deactivate sets it again for most screens.
		if (dirty3) {
			Sprite font;
			Sprite frame = frameSprites[6];

			(font = textSprites[2]).setPalette(0);

			int lineHeight = font.getLineHeight();

			int spacing = font.getLineSpacing() + 4;

			// Height is (wrapped lines + 4) rows plus 45 px, where a row is lineHeight +
			// lineSpacing + 4. Example: 3 lines with 10 + 2 + 4 per row gives 7 * 16 + 45 = 157.
			int boxHeight = ((textWidths = font.wrapText(message,
					(getScreenWidth() << 1) / 3, getScreenHeight()))[0] + 4)
					* (lineHeight + spacing) + 45;

			int boxTop = (getScreenHeight() - boxHeight >> 1) - 10;

			if (currentState == 9) {
				graphics.drawImage(backgroundImage, 0, 0, 0);
			}
			if (menuType == 4 || (currentState == 16 && menuType == 0)) {
				buttonSprites2[6].paintFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
			}
			setClip(0, 0, getScreenWidth(), getScreenHeight());
			graphics.setColor(1180977);
			fillRect(0, boxTop, getScreenWidth(), boxHeight);
			graphics.setColor(16777215);
			fillRect(0, boxTop + 102 - 102, getScreenWidth(), 1);
			fillRect(0, boxTop + boxHeight + 61 - 62, getScreenWidth(), 1);
			font.drawWrappedText(graphics, message, textWidths, Display.centerX, 50, 0, -1,
					3);
			// With the pointer outside both ranges, neither option is drawn as selected.
			if (!isPointerInVerticalRange() && !isPointerInScreen()) {
				gridHitIndex = -1;
			}

			if (gridHitIndex == -1) {
				// For screen -1 or 92 with the bonus enabled, a centred layout is used (frames
				// 10/11, first option in palette 2). Otherwise frames 0/1 are offset left of
				// centre.
				if ((screenId != -1) && (screenId != 92)
						|| (!hasBonus)) {
					frame.paintFrame(graphics, 0, Display.centerX - 40 + 3,
							100, 0);
					frame.paintFrame(graphics, 0, Display.centerX - 40 + 3,
							145, 0);
					font.setPalette(0);
					font.drawString(graphics, firstOption, Display.centerX, 119, 3);
					font.drawString(graphics, secondOption, Display.centerX, 160, 3);
				} else {
					frame.paintFrame(graphics, 10, getScreenWidth() >> 1,
							118, 0);
					frame.paintFrame(graphics, 10, getScreenWidth() >> 1,
							159, 0);
					font.setPalette(2);
					font.drawString(graphics, firstOption, Display.centerX, 119, 3);
					font.setPalette(0);
					font.drawString(graphics, secondOption, Display.centerX, 160, 3);
				}
			} else if (firstSelected) {
				if ((screenId != -1) && (screenId != 92)
						|| (!hasBonus)) {
					frame.paintFrame(graphics, 1, Display.centerX - 40 + 3,
							100, 0);
					frame.paintFrame(graphics, 0, Display.centerX - 40 + 3,
							145, 0);
					font.setPalette(0);
					font.drawString(graphics, firstOption, Display.centerX, 119, 3);
					font.drawString(graphics, secondOption, Display.centerX, 160, 3);
				} else {
					frame.paintFrame(graphics, 11, getScreenWidth() >> 1,
							118, 0);
					frame.paintFrame(graphics, 10, getScreenWidth() >> 1,
							159, 0);
					font.setPalette(2);
					font.drawString(graphics, firstOption, Display.centerX, 119, 3);
					font.setPalette(0);
					font.drawString(graphics, secondOption, Display.centerX, 160, 3);
				}
			} else if ((screenId != -1) && (screenId != 92)
					|| (!hasBonus)) {
				frame.paintFrame(graphics, 0, Display.centerX - 40 + 3,
						100, 0);
				frame.paintFrame(graphics, 1, Display.centerX - 40 + 3,
						145, 0);
				font.setPalette(0);
				font.drawString(graphics, firstOption, Display.centerX, 119, 3);
				font.drawString(graphics, secondOption, Display.centerX, 160, 3);
			} else {
				frame.paintFrame(graphics, 10, getScreenWidth() >> 1,
						118, 0);
				frame.paintFrame(graphics, 11, getScreenWidth() >> 1,
						159, 0);
				font.setPalette(2);
				font.drawString(graphics, firstOption, Display.centerX, 119, 3);
				font.setPalette(0);
				font.drawString(graphics, secondOption, Display.centerX, 160, 3);
			}
		}

	}

	// Draws a small triangular arrow line by line in the given direction
	private static void drawArrow(int direction, int x, int y,
			int size, int color) {
		// Eight lines whose length steps by 2 between 1 and 15, giving an 8 by 15 triangle.
		// Direction 0 grows rightward (tip on the left), 1 shrinks (tip on the right), 2 grows
		// downward (tip on top) and 3 shrinks (tip at the bottom).
		setColor(color);
		switch (direction) {
		case 0:
			y += 7;
			for (int len = 1; len <= 15; len += 2) {
				drawLine(x, y, x, y + len);
				y--;
				x++;
			}

			break;

		case 1:
			for (int len = 15; len > 0; len -= 2) {
				drawLine(x, y, x, y + len);
				y++;
				x++;
			}

			break;

		case 2:
			x += 7;
			for (int len = 1; len <= 15; len += 2) {
				drawLine(x, y, x + len, y);
				x--;
				y++;
			}

			break;

		case 3:
			for (int len = 15; len > 0; len -= 2) {
				drawLine(x, y, x + len, y);
				y++;
				x++;
			}
			break;
		}
	}

	public static void setProgress(int index) {
		if (extraLoader == null) {
			return;
		}
		extraLoader.setAnim(-1, -1);
		// Animations for difficulty2 == 1 sit 9 indices above the others. The reset to -1 comes
		// first so the new animation starts cleanly.
		if (difficulty2 == 1)
			extraLoader.setAnim(index + 9, 1);
		else
			extraLoader.setAnim(index, 1);
		elapsedTime = 0;
	}

	public static void clearProgress(int index) {
		if (extraLoader == null) {
			return;
		}
		extraLoader.setAnim(-1, -1);
		// The index argument is not used; the bar always returns to its base animation.
		if (difficulty2 == 1)
			extraLoader.setAnim(9, -1);
		else
			extraLoader.setAnim(0, -1);
		elapsedTime = 0;
	}

	private static boolean isBarActive() {
		// The bar counts as active while off frame 0, or right after a set/clear has zeroed
		// elapsedTime.
		return (extraLoader != null)
				&& ((extraLoader.getFrame() != 0) || (elapsedTime == 0));
	}

	public static void updateBar(int x, int y, int delta) {
		if (extraLoader == null) {
			return;
		}
		extraLoader.paint(x, y);
		// Advances one frame once elapsedTime reaches frameDuration * 80 ms. Example: a duration
		// of 2 steps every 160 ms.
		if ((isBarActive())
				&& ((elapsedTime += delta) >= extraLoader.getFrameDuration()
						* 80)) {
			elapsedTime = 0;
			extraLoader.step(1);
		}
		if ((gameMode >= 3) && (gameMode <= 11)
				&& (player.getActiveCount() > 1)
				&& ((!activePiece.isRevealed()) || ((activePiece.isRevealed())
						&& (isBarActive())))) {
			extraLoader.update();
		}
		if (extraLoader.isDone()) {
			clearProgress(0);
		}
	}

	public GameScreen(Object app, Object display) {
		super(app, display);
		instance = this;
		midlet = (GloftTHM2) app;
		frameSprites = new Sprite[7];
		pendingActionId = -1;
		actionCode = -1;
		activeAction = -1;
		forceFold = false;
		active = false;

		moreGamesUrl = ((MIDlet) midlet).getAppProperty("more_games_url");
		moreGamesStatus = ((MIDlet) midlet).getAppProperty("more_games_status");

		// The bonus is enabled only when both properties exist and the status equals "on" in any
		// letter case.
		hasBonus = ((moreGamesUrl != null) && (moreGamesStatus != null) && ((moreGamesStatus
				.toLowerCase()).equals("on"
				.toLowerCase())));

		// The flag is true for any URL-SUPPORT value except a missing one or "0".
		debugFlag = (shopUrl = ((MIDlet) midlet).getAppProperty("URL-SUPPORT")) != null
				&& !(shopUrl.equals("0"));
		System.out.println(new StringBuffer().append("").append(
				debugFlag).append(" ").append(shopUrl).toString());
	}

	private static void initSprites() {
		buttonSprites = new Sprite[14];
		hudSprites = new Sprite[9];
		buttonSprites2 = new Sprite[9];
		effectSprites = new Sprite[29];
		allSlots = new Sprite[29];
		bossSprites = new Sprite[7];
		textSprites = new Sprite[8];
		labels = new String[18];
		settings = new int[17];
		actionCounts = new int[15];
		animFrame = 0;
		confirmPending2 = false;
		gameOver2 = false;
		phase = 9;
		soundEnabled = false;
		sfxEnabled = false;

		dirty2 = true;
		needsRedraw = true;

		dirty3 = true;
		levelData2 = new int[54];
		eventTable = new int[60];
		textWidths = new short[400];
		randomPicks = new int[5];

		bestScoresA = new int[5];
		bestTurnsA = new int[5];
		inputFlags = new int[5];

		bestScoresB = new int[5];
		bestTurnsB = new int[5];

		bestScoresC = new int[5];
		bestTurnsC = new int[5];

		clearKeyMap();
		mapKey(true, -1, 1);
		mapKey(true, -2, 2);
		mapKey(true, -3, 3);
		mapKey(true, -4, 4);
		mapKey(false, -7, 19);
		// Digit keys '0'..'9'
		for (int i = 0; i < 10; i++) {
			// Key codes 48 to 57 ('0' to '9') map to actions 6 to 15.
			mapKey(false, i + 48, i + 6);
		}

		// The '*' (42) and '#' (35) keys map to actions 16 and 17.
		mapKey(false, 42, 16);
		mapKey(false, 35, 17);
	}

	public static GameScreen getInstance() {
		return instance;
	}

	public static String getLocalizedText(int id) {
		return getString(id);
	}

	public final void activate() {
		// Repeated calls are ignored, so channels are stopped only on the inactive-to-active
		// transition.
		if (isActive)
			return;
		isActive = true;
		AnimationPlayer.stopChannel(0);
		AnimationPlayer.stopAll();
	}

	public final void deactivate() {
		if (!isActive)
			return;
		isActive = false;
		repaintAll = true;
		needsRedraw = true;
		dirtyFlags |= 8;
		// Screens 4, 36, 37 and 43 keep dirty3 unchanged, so their dialog box is not redrawn on
		// resume.
		if ((screenId != 4) && (screenId != 37)
				&& (screenId != 36)
				&& (screenId != 43)) {
			dirty3 = true;
		}
		dirtyMask |= 1;
		fadeTimer = 10;
	}

	private static void releaseResources() {
		// A failed write is ignored, so teardown always continues.
		try {
			Connection.write(" ", languageIndex);
		} catch (Exception e) {
		}
		setState(21);
		if (!hasBonus) {
			releaseWidgets();
		}
		deferredQuit = false;
		writeSlotHeader(false);
		needsRedraw = false;
		System.gc();
	}

	public static byte getGameMode() {
		return gameMode;
	}

	// Picks five distinct entries from the pool without repetition
	private static void shuffleSlots() {
		// Five distinct picks, tracked as bits in used. Each draw is turned into the choice-th
		// still-unused index. Example: used = 0b00101 and choice = 1 skips indices 0 and 2 and
		// lands on index 3. remaining drops by one per pick, so the draw range shrinks along with
		// the unused set.
		int used = 0;
		int remaining = BitStream.pool.length;
		for (int pick = 0; pick < 5; pick++) {
			int choice = random(0, remaining);
			int free = 0;
			for (int bit = 0; bit < 5; bit++) {
				if ((used & 1 << bit) != 0) {
					continue;
				}
				if (choice == free) {
					choice = bit;
					break;
				}
				free++;
			}

			used |= 1 << choice;
			remaining--;
			randomPicks[pick] = BitStream.pool[choice];
		}

		currentWaypoint = 0;
	}
}
