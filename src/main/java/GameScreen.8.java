import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static-only screen renderer whose behaviour is selected by screenId. Most draw methods repaint
 * only while needsRedraw is set and clear it when done.
 */
public final class GameScreen extends GameBase {
  private static void loadStrings() {
    // Also stores the language code so bank 2 is loaded for the same language. The 18 labels must
    // be copied while bank 0 is loaded.
    loadTextBank(languageCode = itemNames[languageIndex], 0);
    for (int index = 0; index < 18; index++) {
      labels[index] = getString(index + 0);
    }
    loadTextBank(languageCode, 2);
  }

  private static void advanceTimer() {
    pendingCursor++;
    // Keeps the timer in 0..119, e.g. 119 wraps to 0.
    pendingCursor %= 120;
  }

  private static void drawCursorRow(int y, boolean unselected) {
    int lineWidth = textSprites[2].getWidth();
    int lineHeight = textSprites[2].getHeight();
    // Frame 11 is used only for the selected row when hasCustomSetting is set.
    int frame = (hasCustomSetting && !unselected) ? 11 : 10;
    // Example: a 30 px line width and 20 px height give rowY = y + 5 + 4.
    rowY = y + ((lineWidth - lineHeight) >> 1) + 4;
    if (screenId == 43) {
      // The button sheet is loaded from "/9" on first use and kept. The source image is released
      // right after the panel is built.
      if (buttonSprites[0] == null) {
        openResource("/9");
        buttonSprites[0] = createPanel(0, 0);
        unloadImage();
      }
      // Each arrow is hidden when bonusBase equals its bound for the current settings[6] row:
      // column 4 on the left, column 5 on the right.
      if (bonusBase != bidTable[settings[6]][4]) {
        if (buttonPressed2[0]) {
          frameSprites[6].draw(screenGraphics, 15, (width() >> 1) - 130 - 30, rowY - 14, 0);
        } else {
          frameSprites[6].draw(screenGraphics, 14, (width() >> 1) - 130 - 30, rowY - 14, 0);
        }
        buttonSprites[0].draw(screenGraphics, 8, (width() >> 1) - 130 - 10, rowY + 1, 0);
      }
      if (bonusBase != bidTable[settings[6]][5]) {
        if (buttonPressed2[1]) {
          frameSprites[6].draw(screenGraphics, 15, (width() >> 1) + 130, rowY - 14, 0);
        } else {
          frameSprites[6].draw(screenGraphics, 14, (width() >> 1) + 130, rowY - 14, 0);
        }
        buttonSprites[0].draw(screenGraphics, 7, (width() >> 1) + 130 + 10, rowY + 1, 0);
      }
    }
    frameSprites[6].draw(screenGraphics, frame, width() >> 1, rowY, 0);
  }

  private static void drawBackground() {
    if (screenId == 4) {
      String message = "";
      if (settings[4] == 1) {
        message = getString(4);
      } else {
        message = getString(5);
      }
      screenGraphics.drawImage(backgroundImage, 0, 0, 0);
      drawMessage(message);
      return;
    }
    // Screens 24 and 25 draw only actors[6] and skip the header band and background image.
    if (screenId == 24 || screenId == 25) {
      actors[6].draw(screenGraphics, 0, width() >> 1, height() >> 1, 0);
      return;
    }
    if (screenId == 0) {
      actors[0].draw(graphics, 0, width() >> 1, height() >> 1, 0);
      actors[0].draw(graphics, 1, width() >> 1, height() >> 1, 0);
      actors[0].draw(graphics, 2, width() >> 1, height() >> 1, 0);
      graphics.setColor(1180977);
      fillBand(graphics, 0, 98, width(), (height() - 108) + 10);
      graphics.setColor(16777215);
      drawLineOn(graphics, 0, 98, width(), 98);
    } else if (screenId != 13 || hasFocus) {
      actors[6].draw(graphics, 0, width() >> 1, height() >> 1, 0);
    }
    // Screen 7 gets the header band only when menuKey is not 22.
    if (screenId == 1 || screenId == 24 || screenId == 98 || screenId == 102 || screenId == 51
        || screenId == 9 || screenId == 25 || (screenId == 7 && menuKey != 22)
        || screenId == 13 || screenId == 11 || screenId == 50 || screenId == 53
        || screenId == 55 || screenId == 57 || screenId == 59) {
      actors[7].draw(graphics, 0, width() >> 1, 50, 0);
      graphics.setColor(1180977);
      fillBand(graphics, 0, 79, width(), (height() - 82) + 3);
      graphics.setColor(16777215);
      drawLineOn(graphics, 0, 79, width(), 79);
    }
    if (screenId != 13 || hasFocus) {
      screenGraphics.drawImage(backgroundImage, 0, 0, 0);
    }
  }

  private static void drawMessage(String message) {
    // menuStack may be null here. A trailing space is appended only when the top menu is 58.
    if (menuStack != null && menuStack[stackDepth] == 58) {
      textSprites[3].setText((new StringBuffer()).append(message).append(" ").toString());
    } else {
      textSprites[3].setText(message);
    }
    int offY = Sprite.offsetY;
    int textHeight = textSprites[3].getHeight();
    // Equals textHeight for any height below 2^30.
    int centerY = (textHeight << 1) >> 1;
    int y = (textSprites[3].getLineHeight() >> 1) + 70;
    setPaintColor(0);
    if (screenId == 4 || screenId == 2 || screenId == 18 || screenId == 47 || screenId == 29
        || screenId == 28 || screenId == 22 || (screenId == 7 && menuKey == 22)
        || screenId == 37 || screenId == 43 || screenId == 48 || screenId == 36) {
      // These screens place the text at centerY instead of 70 plus half a line.
      y = centerY;
    }
    if (screenId == 4) {
      drawLabel(textSprites[3], 5, message, 200, (y + offY) - 10, 17);
    } else if (screenId == 1) {
      drawLabel(textSprites[3], 5, message, 200, y + offY, 17);
    } else if (menuKey == 22) {
      drawLabel(textSprites[3], 5, message, 200, (y + offY) - 5, 17);
    } else {
      drawLabel(textSprites[3], 5, message, 200, y + offY, 17);
    }
  }

  private static void drawHint() {
    // An index of 0 or less means the entry has no hint.
    if (menuTable[menuStack[stackDepth]][2] <= 0) {
      return;
    }
    String hint = getString(menuTable[menuStack[stackDepth]][2]);
    // Screen 37 shows the fixed footer text instead of the entry's hint.
    if (screenId == 37) {
      drawFooter();
      return;
    } else {
      drawMessage(hint);
      return;
    }
  }

  private static void drawItemLabel(int item, int y) {
    // Label index -1 means no label. -2 means the label is built from the entry itself.
    if (menuTable[item][1] == -1) {
      return;
    }
    String label;
    if (menuTable[item][1] == -2) {
      label = getEntryLabel(item);
    } else {
      label = getString(menuTable[item][1]);
    }
    drawLabelCentered(textSprites[2], 0, label, width() >> 1, y, width(), height(), 0, 17);
  }

  private static void drawOption(int item, int y, int style) {
    if (menuTable[item][1] == -1) {
      return;
    }
    // Item 112 is never drawn as an option.
    if (item == 112) {
      return;
    }
    boolean scrolling = false;
    String label;
    if (menuTable[item][1] == -2) {
      // Entry types 5 and 6 appear only when the online status allows them. Type 5 also records
      // its row y and label for later use.
      if (menuTable[item][0] == 5) {
        if (!OnlineStatus.isReady()) {
          return;
        }
        label = getString(8).toUpperCase();
        scrolling = true;
        dragStartY = y;
        hintText = label;
      } else if (menuTable[item][0] == 6) {
        if (!OnlineStatus.isSupported()) {
          return;
        }
        label = getString(21).toUpperCase();
        scrolling = true;
      } else {
        label = getEntryLabel(item);
      }
    } else if (screenId == 98 && labels2[item - 149].trim().length() > 0) {
      label = labels2[item - 149].trim();
    } else {
      label = getString(menuTable[item][1]);
      if (screenId == 1 && menuTable[item][1] == 116 && (downKeys == null || downKeys.length == 2)) {
        layoutPanelRows(width() >> 2, 95, 200, 35, 0, 0, 3);
      }
    }
    drawTextLine(label, y, style, scrolling);
  }

  private static void drawTextLine(String text, int y, int style, boolean scrolling) {
    Sprite textSprite = textSprites[3];
    textSprite.setText(text);
    if (scrolling) {
      // Scrolling entries always use style 2.
      style = 2;
    }
    int left = 57;
    if (screenId == 1) {
      left = width() >> 4;
    }
    if (screenId == 9) {
      y -= 15;
    }
    textSprite.setText(text);
    int textWidth = Sprite.screenWidth;
    // Example: 400 px of text gives 64 px overflow. The text is then left-anchored (20 is
    // Graphics.LEFT|TOP) and shifted by cursorX2 inside the 336 px window.
    int overflow = textWidth - 336;
    // Text wider than the 336 px box scrolls inside a clip window.
    if (scrolling && overflow > 0) {
      setClip(left, 0, 336, height());
      drawLabel(textSprite, style, text, left - cursorX2, y, 20);
      // The clip must be reset, or everything drawn afterwards stays confined to the text window.
      setClip(0, 0, width(), height());
      return;
    }
    drawLabel(textSprite, style, text, width() >> 1, y, 17);
  }

  private static void drawSmallLabel(int item, int y, int style) {
    if (menuTable[item][1] == -1) {
      return;
    }
    String label;
    if (menuTable[item][1] == -2) {
      label = getEntryLabel(item);
    } else {
      label = getString(menuTable[item][1]);
    }
    textSprites[2].setText(label);
    drawLabelCentered(textSprites[2], 0, label, width() >> 1, y, width() - 10, 28, 0, 3);
  }

  private static int drawEntryHeight(int item, int y, int maxWidth, boolean centered) {
    Sprite textSprite = textSprites[0];
    int lineWidth = textSprite.getWidth();
    int lineHeight = textSprite.getHeight();
    int extraHeight = 0;
    String label;
    if (menuTable[item][1] == -2) {
      label = getEntryLabel(item);
    } else if (menuTable[item][1] == 50) {
      label = formatMessage(menuTable[item][1]);
    } else {
      label = getString(menuTable[item][1]);
    }
    int anchor = 17;
    if (centered) {
      anchor = 3;
    }
    drawLabelCentered(textSprite, 0, label, width() >> 1, y, maxWidth, height() - y, 0, anchor);
    if (textWidths != null) {
      // Extra height is (lines - 1) line steps, halved when centered. Example: 3 lines of 10+8 px
      // give 36, or 18 when centered.
      extraHeight = (textWidths[0] - 1) * (lineWidth + lineHeight);
      if (centered) {
        extraHeight >>= 1;
      }
    }
    return extraHeight;
  }

  private static void drawPanel(int y, boolean showCursor) {
    Sprite textSprite = textSprites[0];
    int lineWidth = textSprite.getWidth();
    int lineHeight = textSprite.getHeight();
    setPaintColor(0);
    // Centred 150 px box, e.g. x = 125 on a 400 px screen.
    fillBox((width() - 150) >> 1, y - 30, 150, lineWidth + lineHeight + 1);
    setPaintColor(16777215);
    drawBox((width() - 150) >> 1, (y - 1) - 29, 150, lineWidth + lineHeight + 1);
    int textY = y + (lineHeight >> 1);
    drawLabel(textSprite, 0, nameBuffer.toString(), width() >> 1, textY - 29, 17);
    textSprites[0].setText(nameBuffer.toString());
    if (showCursor) {
      int cursorLeft = ((width() + Sprite.getBaseWidth()) >> 1) + 2;
      int cursorLength = textSprites[0].getWidth() - 6;
      int cursorTop = textY - 27;
      // The caret is drawn only in alternate 500 ms phases, which makes it blink.
      if (tickBlink(500)) {
        setPaintColor(16777215);
        drawLine(cursorLeft, cursorTop, cursorLeft, cursorTop + cursorLength);
      }
    }
  }

  private static void drawDialog() {
    int lineWidth = textSprites[3].getWidth();
    int lineHeight = textSprites[3].getHeight();
    // Clears the full 400x240 area before redrawing the rows. Rows advance by one line step plus
    // 15 px.
    if (needsRedraw) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 400, 240);
      drawLabel(textSprites[2], 0, categoryNames[(activeItem << 1) + 1], width() >> 1,
          height() >> 4, 17);
      int y = height() >> 2;
      y -= 20;
      for (int item = 0; item < itemNames.length; item++) {
        int style = 0;
        if (hitIndex == item) {
          style = 1;
        }
        drawCursorRow(y - 4, hitIndex != item);
        drawTextLine(categoryNames[item << 1], y, style, false);
        y += lineWidth + lineHeight + 15;
      }
      needsRedraw = false;
    }
    // The hit grid is built only once, on the first call.
    if (!introShown) {
      buildHitGrid(ScreenMetrics.width - 100, 34, 200, lineWidth + lineHeight + 15, 0, 0, 7);
      introShown = true;
    }
  }

  private static void drawFooter() {
    drawMessage(getString(289));
  }

  private static void drawSlots(int y, Card[] cards, int count) {
    if (!needsRedraw) {
      return;
    }
    int iconY = y + (frameSprites[2].getFrameHeight(0) >> 1);
    // Example with a 40 px frame: 200 - 40 + 40 = 200 px of row, first centre at (400-200)/2 + 20
    // = 120, then every 50 px.
    int iconsWidth = frameSprites[2].getFrameWidth(0) * 5 - 40;
    int rowWidth = iconsWidth + ((frameSprites[2].getFrameWidth(0) >> 2) << 2);
    int x = ((width() - rowWidth) >> 1) + (frameSprites[2].getFrameWidth(0) >> 1);
    for (int slot = 0; slot < 5; slot++) {
      // Slots at or past count show the empty frame 3.
      if (slot >= count) {
        buttonSprites[4].drawFrame(screenGraphics, 3, x, iconY, 0, 0, 0);
      } else {
        int frame;
        // Frame is type*4 + index, e.g. type 2, index 1 gives frame 9. Negative results are
        // skipped.
        if ((frame = (cards[slot].getType() << 2) + cards[slot].getIndex()) >= 0) {
          frameSprites[2].drawFrame(screenGraphics, frame, x, iconY, 0, 0, 0);
        }
      }
      x += frameSprites[2].getFrameWidth(0) + (frameSprites[2].getFrameWidth(0) >> 2);
    }
  }

  private static void drawStatusScreen(boolean detailed) {
    if (!needsRedraw) {
      return;
    }
    int firstLineWidth = textSprites[0].getWidth();
    int y = (height() >> 2) - ((firstLineWidth << 1) + 12);
    // Screen 4 shows only the image behind the status text.
    if (screenId != 4) {
      drawBackground();
    } else if (screenId == 4) {
      screenGraphics.drawImage(backgroundImage, 0, 0, 0);
    }
    paintSoftkeys();
    drawFooter();
    Sprite textSprite = textSprites[0];
    int lineWidth = textSprite.getWidth();
    int lineHeight = textSprite.getHeight();
    int row = 0;
    System.out.println("renderMenuCommonStatusScreen");
    int firstMessage;
    int rowCount;
    // The short form shows messages 292..294, each with a rank and five cards. The detailed form
    // shows 295..300 as label/value rows two line-steps apart.
    if (!detailed) {
      firstMessage = 292;
      rowCount = 3;
    } else {
      y += lineWidth + lineHeight;
      firstMessage = 295;
      rowCount = 6;
    }
    for (; row < rowCount; row++) {
      String label = formatMessage(firstMessage + row);
      if (rowCount == 6) {
        drawLabel(textSprite, 0, label, lineWidth, y, 20);
        String value = "";
        switch (firstMessage + row) {
          default:
            break;
          case 295:
            value = (new StringBuffer()).append(value).append(fadeLevel).toString();
            break;
          case 296:
            value = (new StringBuffer()).append(value).append(blinkCounter).append("%").toString();
            break;
          case 297:
            value = (new StringBuffer()).append(value).append(fadeTicks).append("%").toString();
            break;
          case 298:
            value = (new StringBuffer()).append(value).append(barX).append("%").toString();
            break;
          case 299:
            value = (new StringBuffer()).append(value).append(fourthValue).append("%").toString();
            break;
          case 300:
            value = (new StringBuffer()).append(value).append(barY).append("%").toString();
            break;
        }
        drawLabel(textSprite, 2, value, width() - lineWidth, y, 24);
        y += (lineWidth + lineHeight) << 1;
      } else {
        drawLabelCentered(textSprite, 0, label, width() >> 1, y - 2, width(), height() - y, 0, 17);
        // textWidths[0] is used as the number of wrapped lines of the label just drawn.
        y += ((lineWidth + lineHeight) * textWidths[0]) - 2;
      }
      if (firstMessage + row == 292 || firstMessage + row == 294 || firstMessage + row == 293) {
        int rank;
        if (firstMessage + row == 293) {
          // rank is 10 minus the stored best turn. Only 0..9 picks one of strings 204..213.
          // Anything else switches the sprite to secondary 1 and shows placeholder frame 163.
          rank = 10 - bestTurnB;
        } else if (firstMessage + row == 292) {
          rank = 10 - bestTurnA;
        } else {
          rank = 10 - bestTurnC;
        }
        if (rank < 10 && rank >= 0) {
          drawLabel(textSprite, 0, getString(204 + rank), width() >> 1, y + 2, 17);
        }
        y += lineWidth + lineHeight;
        int iconY = y + (frameSprites[2].getFrameHeight(0) >> 1);
        int iconsWidth = frameSprites[2].getFrameWidth(0) * 5;
        int rowWidth = iconsWidth + ((frameSprites[2].getFrameWidth(0) >> 2) << 2);
        int x = ((width() - rowWidth) >> 1) + (frameSprites[2].getFrameWidth(0) >> 1);
        if (rank < 10 && rank >= 0) {
          frameSprites[2].setSecondary(0);
        } else {
          frameSprites[2].setSecondary(1);
        }
        for (int slot = 0; slot < 5; slot++) {
          int frame;
          if (firstMessage + row == 293) {
            frame = (bestScoresB[slot] << 2) + bestTurnsB[slot];
          } else if (firstMessage + row == 292) {
            frame = (bestScoresA[slot] << 2) + bestTurnsA[slot];
          } else {
            frame = (bestScoresC[slot] << 2) + bestTurnsC[slot];
          }
          // A negative frame or a set sprite flag draws the placeholder instead of the card.
          if (frame >= 0 && frameSprites[2].getFlags() == 0) {
            frameSprites[2].drawFrame(screenGraphics, frame, x, iconY, 0, 0, 0);
          } else {
            buttonSprites[4].drawFrame(screenGraphics, 163, x, iconY - 9, 0, 0, 0);
          }
          x += frameSprites[2].getFrameWidth(0) + (frameSprites[2].getFrameWidth(0) >> 2);
        }
        y += frameSprites[2].getFrameHeight(0) + lineHeight + 4;
      }
    }
    needsRedraw = false;
  }

  private static void drawRowList() {
    int lineWidth = textSprites[0].getWidth();
    int lineHeight = textSprites[0].getHeight();
    paintSoftkeys();
    if (!needsRedraw) {
      return;
    }
    drawBackground();
    paintSoftkeys();
    drawHint();
    int y = textSprites[2].getWidth() << 1;
    y += 10;
    int iconsWidth = frameSprites[2].getFrameWidth(0) * 5;
    int rowWidth = iconsWidth + ((frameSprites[2].getFrameWidth(0) >> 2) << 2);
    int startX = ((width() - rowWidth) >> 1) + (frameSprites[2].getFrameWidth(0) >> 1);
    frameSprites[2].setSecondary(0);
    for (int group = 0; group < 3; group++) {
      int x = startX;
      drawLabel(textSprites[0], 2, formatMessage(group + 95), width() >> 1, y, 17);
      int labelY = y + (lineWidth + lineHeight - 2);
      int rank;
      int iconY;
      // Each group owns six stats starting at 5 + group*6: a header, then five slots. Example:
      // group 1 reads stat 11 for its rank and 12..16 for its icons. A rank of 10 or more means
      // the stat is 0 or less, so placeholders are shown.
      if ((rank = 10 - getStat(5 + group * 6)) >= 10) {
        drawLabel(textSprites[0], 0, getString(288), width() >> 1, labelY, 17);
        iconY = labelY + ((frameSprites[2].getFrameHeight(0) >> 1) + lineWidth + lineHeight - 3);
        for (int slot = 1; slot <= 5; slot++) {
          buttonSprites[4].drawFrame(screenGraphics, 163, x, iconY + 7 - 9, 0, 0, 0);
          x += frameSprites[2].getFrameWidth(0) + (frameSprites[2].getFrameWidth(0) >> 2);
        }
      } else {
        drawLabel(textSprites[0], 0, getString(rank + 204), width() >> 1, labelY, 17);
        iconY = labelY + ((frameSprites[2].getFrameHeight(0) >> 1) + lineWidth - 3);
        for (int slot = 1; slot <= 5; slot++) {
          int stat;
          // Low 13 bits hold the value, bits 13-14 the variant; 32767 and up means empty.
          if ((stat = getStat(5 + group * 6 + slot)) < 32767) {
            frameSprites[2].drawFrame(screenGraphics, ((stat & 0x1fff) << 2) + ((stat >> 13) & 3), x,
                iconY + 7, 0, 0, 0);
          } else {
            buttonSprites[4].drawFrame(screenGraphics, 3, x, iconY + 7, 0, 0, 0);
          }
          x += frameSprites[2].getFrameWidth(0) + (frameSprites[2].getFrameWidth(0) >> 2);
        }
      }
      y = iconY + (lineWidth + lineHeight + (frameSprites[2].getFrameHeight(0) >> 1) - 5);
    }
    needsRedraw = false;
  }

  private static int countVisible() {
    int count = 0;
    int mode = settings[4];
    for (int row = 0; row < grid.length; row++) {
      if (countFlags(row) != 0) {
        count++;
      }
    }
    // In mode 0 at least two choices stay available even if fewer rows have flags set.
    if (mode == 0 && count < 2) {
      count = 2;
    }
    return count;
  }

  private static int countFlags(int row) {
    int count = 0;
    for (int entry = 0; entry < grid[row][1]; entry++) {
      // Each entry names a byte and a bit inside the slot's flag word.
      if (((betTable[currentSlot][0] >> ((grid[row][2 + (entry << 1)] << 3) + grid[row][2 + (entry << 1) + 1])) & 1) == 1) {
        count++;
      }
    }
    return count;
  }

  private static void initSelection() {
    if (settings[4] == 2) {
      // In mode 2 the choices follow the current waypoint, e.g. waypoint 3 gives 5 choices with
      // the cursor on 3.
      choiceCount2 = currentWaypoint + 2;
      cursorIndex = currentWaypoint;
      choiceBase = 0;
    } else {
      choiceCount2 = countVisible() + 1;
      if (settings[4] == 0) {
        cursorIndex = 1;
      } else if (cursorIndex == -15) {
        cursorIndex = 0;
      } else {
        cursorIndex = choiceCount2 - 1;
      }
      updateHighlight();
    }
    // The +81 matches the vertical offset drawList adds to the same part positions, so the cursor
    // lands on its slot.
    cursorX = actors[2].getPartX(0, cursorIndex + bonusIndex) + (width() >> 1);
    cursorY = actors[2].getPartY(0, cursorIndex + bonusIndex) + 81;
    menuType = 0;
    onSelectionChanged();
  }

  private static void updateHighlight() {
    if (cursorIndex == 0) {
      // Choice 0 is fixed at 2. Choice n counts the flags of grid row n-1.
      flagTotal = 2;
    } else {
      flagTotal = countFlags(cursorIndex - 1);
    }
    detailIndex = 0;
  }

  private static void drawList() {
    int centerX = width() >> 1;
    int slot = 0;
    int x = 0;
    int y = 0;
    // slot counts only parts with id 8. Slot 0 uses actors[4], slots at or past choiceCount2 use
    // the disabled frame 2, and the cursor slot records its position for the overlay.
    for (int part = 0; part < actors[2].getPartCount(0); part++) {
      int partId = actors[2].getPartId(0, part);
      int partX = actors[2].getPartX(0, part);
      int partY = actors[2].getPartY(0, part);
      if (partId == 8) {
        if (slot == 0) {
          // Bit 0 of dirtyFlags gates every static part of the list. It is cleared after the loop
          // while other bits are kept, so the list is repainted once per set bit, but the cursor
          // overlay is drawn on every call.
          if ((dirtyFlags & 1) == 1) {
            actors[4].draw(graphics, 0, centerX + partX, partY + 81, 0);
          }
        } else if (slot >= choiceCount2) {
          if ((dirtyFlags & 1) == 1) {
            actors[3].draw(graphics, 2, centerX + partX, partY + 81, 0);
          }
        } else if (slot == cursorIndex) {
          if ((dirtyFlags & 1) == 1) {
            actors[3].draw(graphics, 0, centerX + partX, partY + 81, 0);
          }
          x = centerX + partX;
          y = partY + 81;
        } else if ((dirtyFlags & 1) == 1) {
          actors[3].draw(graphics, 0, centerX + partX, partY + 81, 0);
        }
        slot++;
      } else {
        // Non-slot parts are clipped to the band y 52..141. The clip is reset right after so the
        // slot icons are not cut.
        clipTo(graphics, 0, 52, 400, 90);
        if ((dirtyFlags & 1) == 1) {
          actors[2].drawPart(graphics, partId, centerX + partX, partY + 81, 0);
        }
        clipTo(graphics, 0, 0, 400, 240);
      }
    }
    // -2 is ~1, so only bit 0 is cleared.
    dirtyFlags &= -2;
    clipTo(screenGraphics, width() - 80, 52, width() - 160, 90);
    // Choice 0 never gets the cursor overlay.
    if (cursorIndex != 0) {
      clipTo(screenGraphics, 0, 0, width(), height());
      actors[3].draw(screenGraphics, 1, x, y, 0);
    }
  }

  public static final int[][] bidTable;

  private static int[][] grid;

  private static int frameCount;

  static Sprite[] frameSprites;

  static Sprite[] buttonSprites;

  private static Sprite[] actors;

  static Sprite[] textSprites;

  static Sprite[] bossSprites;

  private static String[] labels;

  private static boolean dirty2;

  public static byte phase;

  private static int cursorIndex;

  private static StringBuffer nameBuffer;

  public static int[] settings;

  public static int currentWaypoint;

  private static int screenId;

  private static byte animPhase;

  public static boolean needsRedraw;

  private static int blinkTimer;

  private static int animFrame2;

  private static int lastScreen;

  private static int exitCode;

  private static int elapsedTicks;

  private static int scrollOffset;

  private static int itemCount;

  private static int animStep;

  private static int boxTop;

  private static int boxLeft;

  private static int choiceCount;

  private static int bestTurnA;

  private static int[] bestScoresA;

  private static int[] bestTurnsA;

  private static int bestTurnB;

  private static int[] bestScoresB;

  private static int[] bestTurnsB;

  private static int bestTurnC;

  private static int[] bestScoresC;

  private static int[] bestTurnsC;

  private static int fadeLevel;

  private static int fadeTicks;

  private static int blinkCounter;

  private static int fourthValue;

  private static int barX;

  private static int barY;

  private static int[] menuStack;

  private static int stackDepth;

  private static int activeItem;

  private static int choiceCount2;

  private static int cursorX2;

  private static boolean hasFocus;

  private static int dragStartY;

  private static String hintText;

  private static short[][] menuTable;

  private static int bonusIndex;

  private static int menuType;

  private static int cursorX;

  private static int cursorY;

  private static int flagTotal;

  private static int detailIndex;

  private static int choiceBase;

  static int dirtyFlags;

  private static String[] labels2;

  public static int[][] betTable;

  public static int currentSlot;

  private static int rowY;

  private static int pendingCursor;

  private static int bonusBase;

  private static short[] textWidths;

  private static int languageIndex;

  private static String languageCode;

  private static String[] categoryNames;

  private static boolean introShown;

  private static String[] itemNames;

  private static Image backgroundImage;

  protected static Graphics graphics;

  private static int hitIndex;

  private static int[][] downKeys;

  private static boolean[] buttonPressed2;

  private static boolean hasCustomSetting;
}
