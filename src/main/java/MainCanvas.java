import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
  public static int[]      pngTable;
  public static int        pngPosition;
  public static int        pngLength;
  public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
  public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
  public static final byte[] IEND_CHUNK = "IEND".getBytes();
  public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
  public static byte[]     chunkBuffer  = new byte[4096];
  public static byte[]     imageBuffer  = new byte[65788];
  public static int        imageWidth;
  public static int        imageHeight;
  public static int        imageFormat;
  public static Font       smallFont    = Font.getFont(64, 1, 8);
  public static Font       largeFont    = Font.getFont(64, 1, 16);
  public static int        currentIndex = -1;
  public static Graphics   offscreenGraphics = null;
  public static int        tickCount    = 0;
  public static boolean    dragging;
  public static int        scrollY;
  public static boolean    overlayShown;
  public static int        scrollStep;
  public static int        lineCount;
  public static byte[]     saveData;
  public static boolean    dirty;
  public static String[]   strings      = new String[138];
  public static Graphics   graphics;
  public static DataInputStream is;
  public static boolean    inputLocked;
  public static boolean    needsRedraw2;
  public static int[]      menuStack    = new int[5];
  public static int        menuDepth;
  public static int        menuCursor;
  public static int[]      highScores;
  public static String[]   scoreNames;
  public static int        pageIndex;
  public static int        textLineTotal;
  public static int        cursorX;
  public static int        cursorY;
  public static int        currentStyle;
  public static int        bonusPoints;
  public static byte[]     stageBytes;
  public static int        measuredWidth;
  public static int[]      timers;
  public static int        lastTick;
  public static int[]      playerState;
  public static int[]      cellTypes;
  public static int[]      cellFlags;
  public static int[]      edgeData;
  public static int[]      sortedOrder;
  public static int[]      bulletData;
  public static int[]      attackSlots;
  public static int[]      cellLinks;
  public static Sprite[]   units;
  public static int        itemTimer;
  public static int        blockCount;
  public static boolean    initialized;
  public static boolean    boardReady;
  public static boolean    boardLocked;
  public static boolean    boardCleared;
  public static boolean    boardFailed;
  public static int        puzzleCounter;
  public static int        puzzleTimer;
  public static int        puzzleScore;
  public static int        puzzleLevel;
  public static int        puzzleMoves;
  public static int        puzzleBonus;
  public static int        puzzleHints;
  public static int[]      pipeCells;
  public static int[]      pipeKinds;
  public static int[]      pipeOrder;
  public static Sprite[]   spareUnits;
  public static int        gameState;
  public static int[]      advanceList;
  public static int[]      advanceFlags;
  public static int        bestTime;
  public static int        resultMode;
  public static int        bounce;
  public static boolean    finished;
  public static int[]      viewport;
  public static int        leftPanelX;
  public static boolean    debugOn;


  // Returns the cell the cursor moves to for the given direction flags, wrapping at the board edges.
  private static int nextCursorCell(int i) {
    // The cursor cell is the top-left of a 2x2 block, so it stays within columns 0..width-2 and
    // rows 0..rows-2. Horizontal flags are applied before vertical ones, so a combined flag moves
    // diagonally from the new column.
    int i2 = playerState[9];
    if ((i & 65536) == 65536) {
      int i3 = (i2 + 1) % playerState[1] != 0 ? i2 + 1 : -1;
      // A right move is taken only if the column after it is still inside the row. Otherwise the
      // cursor wraps to column 0. Example: width 6, cell 4 gives 5, and 5 is the last column, so
      // the cursor goes to 0.
      if (i3 != -1 && ((i3 + 1) % playerState[1] == 0 ? -1 : i3 + 1) != -1) {
        i2 = i3;
      } else {
        i2 = i2 / playerState[1] * playerState[1];
      }
    }
    if ((i & 131072) == 131072) {
      int i4 = i2 % playerState[1] != 0 ? i2 - 1 : -1;
      if (i4 != -1) {
        i2 = i4;
      } else {
        // Moving left from column 0 wraps to column width-2, the last column a 2x2 block can start
        // in.
        i2 = (i2 / playerState[1] * playerState[1])
            + (playerState[1] - 2);
      }
    }
    if ((i & 1048576) == 1048576) {
      int i5 = (i2 < cellFlags.length - playerState[1]) ? i2
          + playerState[1] : -1;
      if (i5 != -1) {
        // The row below is taken only if another row still lies under it within cellFlags.
        // Otherwise the cursor wraps to row 0 in the same column.
        if ((i5 < cellFlags.length - playerState[1]
            ? i5 + playerState[1] : -1) != -1) {
          i2 = i5;
        } else {
          i2 = 0 + (i2 % playerState[1]);
        }
      } else {
        i2 = 0 + (i2 % playerState[1]);
      }
    }
    if ((i & 2097152) == 2097152) {
      int i6 = i2 >= playerState[1] ? i2 - playerState[1] : -1;
      if (i6 != -1) {
        i2 = i6;
      } else {
        // Moving up from row 0 wraps to row rows-2 in the same column.
        i2 = ((playerState[0] - 2) * playerState[1])
            + (i2 % playerState[1]);
      }
    }
    return i2;
  }


  private static void moveCursor(int i) {
    int i2 = nextCursorCell(i);
    if (i2 == playerState[9]) {
      return;
    }
    playerState[9] = i2;
    playerState[12] = findPipe(playerState[9]);
    // On a cell with no pipe, try one more step in the same direction. That step is kept only if
    // it lands on a pipe. Otherwise the cursor stays on the empty cell.
    if (playerState[12] == -1) {
      int i3 = nextCursorCell(i);
      if (i3 != playerState[9]) {
        playerState[12] = findPipe(i3);
        if (playerState[12] != -1) {
          playerState[9] = i3;
        }
      }
    }
    placeCursor();
  }


  private static void placeCursor() {
    // This is the shared corner of the 2x2 block (cells are 17x21), so the view keeps the block's
    // centre visible.
    int i = (playerState[9] % playerState[1]) * 17 + 17;
    int i2 = (playerState[9] / playerState[1]) * 21
        + 21;
    ensureVisible(viewport, i, i2, 50, 50);
  }


  private static void computeViewBounds() {
    // `0 % w * 17` evaluates to 0, so i is the screen x of column 0.
    int i = (viewport[0] + 0
      % playerState[1] * 17)
      - viewport[4];
    int i2 = (viewport[0]
      + (playerState[1] - 1)
      % playerState[1]
      * 17)
      - viewport[4]
      + 17;
    // This is the first column at least partly on screen. Example: column 0 at x=-40 gives 40/17 =
    // 2, and column 2 starts at x=-6.
    playerState[13] = i < 0 ? -i / 17 : 0;
    playerState[14] = (playerState[1] - 1)
        - (240 < i2 ? (i2 - 240) / 17 : 0);
    int i3 = (viewport[1] + 0
      / playerState[1] * 21)
      - viewport[5];
    int i4 = ((viewport[1]
      + ((playerState[0] - 1) / playerState[1] * 21)) - viewport[5])
      + 21;
    playerState[15] = i3 < 0 ? -i3 / 21 : 0;
    playerState[16] = (playerState[0] - 1)
        - (320 < i4 ? (i4 - 320) / 21 : 0);
  }


  /**
   * With nothing held, the selected slot's piece is removed and passed to addSlot. Otherwise the
   * held piece goes there and the hand is emptied.
   */
  private static void confirmSelection() {
    if (playerState[10] == -1) {
      int iRemoveSlot = removeSlot(playerState[11]);
      addSlot(iRemoveSlot);
    } else {
      addSlot(playerState[10]);
      playerState[10] = -1;
    }
  }


  /**
   * sortedOrder holds pairs of (cell, piece or -1). Off a pipe, this only picks from the slot. On
   * an empty pipe it picks or places. On an occupied pipe it lifts the piece, or swaps it with the
   * held one.
   */
  private static void dropOrPick() {
    if (playerState[12] == -1) {
      if (playerState[10] == -1) {
        playerState[10] = removeSlot(playerState[11]);
      }
    } else if (sortedOrder[(playerState[12] * 2) + 1] == -1) {
      if (playerState[10] == -1) {
        playerState[10] = removeSlot(playerState[11]);
      } else {
        setPipeOwner(playerState[12], playerState[10]);
        playerState[10] = -1;
      }
    } else {
      if (playerState[10] == -1) {
        playerState[10] = sortedOrder[(playerState[12] * 2)
            + 1];
        setPipeOwner(playerState[12], -1);
      } else {
        int i = playerState[10];
        playerState[10] = sortedOrder[(playerState[12] * 2)
            + 1];
        setPipeOwner(playerState[12], i);
      }
    }
  }


  private static void drawBackgroundTiles() {
    int i = 0;
    int i2 = cellTypes[0];
    int i3 = cellTypes[1];
    int i4 = 0;
    int i5 = viewport[0] - viewport[4];
    // Background tiles are 38px square and stored row-major from cellTypes[2]. When the tile layer
    // is wider than the board, it is centred on it.
    if (cellTypes[1] * 38 > playerState[1] * 17) {
      i5 -= ((cellTypes[1] * 38) - (playerState[1] * 17)) >> 1;
    }
    // Skip tile columns lying wholly left of the screen, and fill any uncovered screen edge with
    // the plain background colour.
    while (i < i3 && i5 + 38 <= 0) {
      i5 += 38;
      i++;
    }
    if (i >= i3) {
      graphics.setColor(0x6C8F65);
      graphics.fillRect(0, 0, 240, 320);
      return;
    }
    if (i5 > 0) {
      graphics.setColor(0x6C8F65);
      graphics.fillRect(0, 0, i5, 320);
    }
    int i6 = i3 - i;
    int i7 = i6;
    int i8 = i5 + (i7 * 38);
    // Drop tile columns lying wholly past the 240px screen width, keeping at least one.
    while (i7 > 1 && i8 - 38 >= 240) {
      i8 -= 38;
      i7--;
    }
    if (i8 < 240) {
      graphics.setColor(0x6C8F65);
      graphics.fillRect(i8, 0, 240 - i8, 320);
    }
    int i9 = viewport[1] - viewport[5];
    if (cellTypes[0] * 38 > playerState[0] * 21) {
      i9 -= ((cellTypes[0] * 38) - (playerState[0] * 21)) >> 1;
    }
    int i10 = 2;
    while (i9 + 38 <= 0) {
      i4++;
      i9 += 38;
      i10 += i3;
    }
    if (i9 > 0) {
      int iMaxInt = maxInt(i5, 0);
      int iMinInt = minInt(i8, 240) - iMaxInt;
      graphics.setColor(0x6C8F65);
      graphics.fillRect(iMaxInt, 0, iMinInt, i9);
    }
    for (int i11 = i4; i11 < i2; i11++) {
      int i12 = i5;
      int i13 = i10 + i;
      for (int i14 = 0; i14 < i7; i14++) {
        drawFrame(cellTypes[i13 + i14], i12, i9,
          20, 0);
        i12 += 38;
      }
      i9 += 38;
      if (i9 >= 320) {
        break;
      }
      // This advances i10 by exactly one tile row (i3 entries).
      i10 = i13 + ((i3 - i) * 1);
    }
    if (i9 < 320) {
      int iMaxInt2 = maxInt(i5, 0);
      int iMinInt2 = minInt(i8, 240) - iMaxInt2;
      graphics.setColor(0x6C8F65);
      graphics.fillRect(iMaxInt2, i9, iMinInt2, 320 - i9);
    }
  }


  /**
   * Draws piece i as four 16x20 quarters. i4 is the board cell the piece sits on, or -1 when it is
   * drawn off the board. With -1 every quarter counts as fully flagged and uses the final colour.
   */
  private static void drawPieceCell(int i, int i2, int i3, int i4) {
    int i5 = 0;
    int i6 = i3 + 1;
    boolean z = true;
    for (int i7 = 0; i7 < 2; i7++) {
      int i8 = i2 + 1;
      for (int i9 = 0; i9 < 2; i9++) {
        int i10 = i4 + ((i5 / 2) * playerState[1]) + (i5 % 2);
        boolean z2 = true;
        if (i4 != -1) {
          // A quarter counts as connected only when all four bits of this mask are set on its
          // cell. z stays true only if all four quarters are connected.
          z2 = (cellFlags[i10] & 2013265920) == 2013265920;
        }
        boolean z3 = z && z2;
        z = z3;
        int i11 = bulletData[attackSlots[i * 2] + i5];
        if (i11 == 4) {
          drawFrameRegion(447, i8, i6, 20, 16, 20, i8 - i2,
              i6 - i3);
        } else {
          int i12;
          // Bits 3..16 of the cell flags must match playerState[5] for the timed colour fade to
          // apply. Other cells use the pair's second colour straight away.
          if (i4 != -1
              && ((cellFlags[i10] & 131064) >> 3) == playerState[5]) {
            if (z2 && cellDelay(i10) <= 0) {
              if (timers[0] - playerState[4] >= 1000) {
                // Each quarter type owns four colours at bulletData[1+type*4]. The first pair is
                // for connected cells and the second for unconnected ones, and each pair fades
                // from its first to its second colour.
                i12 = bulletData[(1 + (i11 * 4))
                    + ((1 - (z2 ? 1 : 0)) << 1) + 1];
              } else {
                i12 = blendColors(
                    blendColors(
                        bulletData[1 + (i11 * 4)
                            + ((1 - (z2 ? 1 : 0)) << 1)],
                        bulletData[(1 + (i11 * 4))
                            + ((1 - (z2 ? 1 : 0)) << 1) + 1],
                        128),
                    bulletData[(1 + (i11 * 4))
                        + ((1 - (z2 ? 1 : 0)) << 1) + 1],
                    ((timers[0] - playerState[4]) * 256)
                        / 1000);
              }
            } else if (timers[0] - playerState[4] >= 1000) {
              i12 = bulletData[(1 + (i11 * 4))
                  + ((1 - (z2 ? 1 : 0)) << 1) + 1];
            } else {
              i12 = blendColors(
                  bulletData[1 + (i11 * 4)
                      + ((1 - (z2 ? 1 : 0)) << 1)],
                  bulletData[(1 + (i11 * 4))
                      + ((1 - (z2 ? 1 : 0)) << 1) + 1],
                  ((timers[0] - playerState[4]) * 256)
                      / 1000);
            }
          } else {
            i12 = bulletData[(1 + (i11 * 4))
                + ((1 - (z2 ? 1 : 0)) << 1) + 1];
          }
          graphics.setColor(i12);
          graphics.fillRect(i8, i6, 16, 20);
        }
        i8 += 16;
        i5++;
      }
      i6 += 20;
    }
    // The border frame is 440 when all four quarters are connected and 441 otherwise. The corner
    // frame is offset the same way.
    drawFrame(441 - (z ? 1 : 0), i2, i3, 20, 0);
    drawFrame(attackSlots[(i * 2) + 1] + (1 - (z ? 1 : 0)),
        i2 + 17, i3 + 21, 3, 0);
  }


  private static void drawPieces() {
    int length = sortedOrder.length / 2;
    for (int i = 0; i < length; i++) {
      if (isPipeVisible(i)) {
        int i2 = (viewport[0]
          + (sortedOrder[i * 2] % playerState[1]
          * 17))
          - viewport[4];
        int i3 = (viewport[1]
          + (sortedOrder[i * 2] / playerState[1]
          * 21))
          - viewport[5];
        if (sortedOrder[(i * 2) + 1] == -1) {
          drawFrame(439, i2, i3, 20, 0);
        } else {
          drawPieceCell(sortedOrder[(i * 2) + 1], i2, i3,
              sortedOrder[i * 2]);
        }
      }
    }
  }


  private static void drawItems() {
    int length = edgeData.length / 2;
    for (int i = 0; i < length; i++) {
      int i2 = edgeData[i * 2];
      int i3 = edgeData[(i * 2) + 1];
      int i4 = (viewport[0]
        + (i2 % playerState[1] * 17))
        - viewport[4];
      int i5 = (viewport[1]
        + (i2 / playerState[1] * 21))
        - viewport[5];
      if (rectanglesOverlap(0, 0, 240, 320,
        i4, i5, getFrameWidth(i3),
        getFrameHeight(i3))) {
        drawFrame(i3, i4, i5, 20, 0);
      }
    }
  }


  private static void drawBoardFrame() {
    drawFrame(438, 0, 320, 36, 0);
    if (playerState[8] > 0) {
      int iMinInt = minInt(playerState[8], 3);
      // At most three stacked copies are drawn, each 2px apart, and they start further left as the
      // count grows. Example: with 3 copies, x = 2, 4, 6.
      int i = 8 - (iMinInt * 2);
      for (int i2 = 0; i2 < iMinInt; i2++) {
        drawFrame(442, i, 274, 20, 0);
        i += 2;
      }
    }
    // Units are drawn from 3 down to 0, so unit 0 ends up on top.
    for (int i3 = 3; i3 >= 0; i3--) {
      int i4 = units[i3].posX;
      int i5 = units[i3].posY;
      if (units[i3].frame != -1) {
        drawPieceCell(units[i3].frame, i4, i5, -1);
        // The slot marker appears only in the state where dropOrPick would take from this slot:
        // hand empty, and the cursor not on an occupied pipe.
        if (i3 == playerState[11] && playerState[10] == -1 && (playerState[12] == -1 || sortedOrder[(playerState[12] * 2) + 1] == -1)) {
          drawFrame(443, i4 + 17, i5 + 21, 3, 0);
        }
      }
    }
    drawFrame(446, 1, 319, 36, 0);
  }


  private static void drawCursor2() {
    int i = (viewport[0] + (playerState[9] % playerState[1] * 17)) - viewport[4];
    int i2 = (viewport[1] + (playerState[9] / playerState[1] * 21)) - viewport[5];
    int i3 = i + 17;
    int i4 = i2 + 21;
    if (playerState[10] == -1) {
      drawFrame(443, i3, i4, 3, 0);
    } else {
      drawPieceCell(playerState[10], i, i2, -1);
      drawFrame(444, i3, i4, 3, 0);
    }
  }


  private static void onFirstRun() {
    openDialog(1, strings[129], -1);
    // The dialog shows on every call, but the flag is set and saved only once.
    if (saveData[6] == 0) {
      saveData[6] = 1;
      saveProgress();
      updateFlagsB();
    }
  }


  private static void initGame4() {
    loadSprite(12);
    setLoadPhase(11);
    loadSprite(16);
    loadSoundGroup(6);
    // Indices 0..16 are used, and viewport code reads up to playerState[16].
    playerState = new int[17];
    cellTypes = buildCellMap(0, 7654, 684,
        (int[]) null);
    loadStage();
    loadPipeKinds();
    initSlots3();
    updateSelection();
    layoutButtons();
    computeViewBounds();
    initialized = true;
    itemTimer = 400;
    blockCount = 150;
    // timers[0] is compared against this limit. bestTime starts at the limit and is replaced by
    // timers[0] only when the board reaches 100%.
    timers[1] = 480000;
    bestTime = timers[1];
  }


  private static void releaseGame2() {
    viewport = null;
    for (int i = 0; i < 4; i++) {
      freeSprite(units[i]);
      units[i] = null;
    }
    units = null;
    cellLinks = null;
    attackSlots = null;
    bulletData = null;
    edgeData = null;
    sortedOrder = null;
    cellFlags = null;
    cellTypes = null;
    playerState = null;
    stopSoundGroupSafe(6);
  }


  private static void tryMove(int i) {
    // Moves are ignored while timers[3] is non-zero or once time has run out.
    if (timers[3] == 0 && timers[0] < timers[1]) {
      moveCursor(i);
    }
  }


  private static boolean handleActionKey(int i) {
    if ((i & 16777216) == 16777216) {
      if (timers[3] == 0 && timers[0] < timers[1]) {
        confirmSelection();
      }
      // The key is consumed even when the action is blocked.
      return true;
    }
    if ((i & 67108864) == 67108864) {
      if (timers[3] == 0 && timers[0] < timers[1]) {
        dropOrPick();
      }
      return true;
    }
    return false;
  }


  private static boolean updatePhase() {
    if (gameState == 1) {
      if (!checkDialogTimeout()) {
        if (!isSelected()) {
          int i = randomUpTo(1) == 1 ? 1 : 0;
          openDialog(3 - i, substituteInt(
              strings[130],
              formatPlainInt(computeScaledSize())),
              -1);
        } else {
          resetTimers(timers);
        }
      }
      return true;
    }
    if (gameState != 2 && gameState != 3) {
      if (stepViewScroll(viewport)) {
        computeViewBounds();
      }
      drawSlots();
      needsRedraw2 = true;
      if (gameState != 5 && gameState != 6) {
        // Time-out is checked before completion, so running out of time wins when both happen on
        // the same tick.
        if (timers[0] >= timers[1]) {
          int i2 = randomUpTo(1) == 1 ? 1 : 0;
          openDialog(6 - i2, strings[131], 3000);
        } else {
          // The percentage is 0 when playerState[2] is 0, which avoids dividing by zero.
          int iMax = playerState[2] > 0
              ? (100 * playerState[3]) / playerState[2] : 0;
          if (iMax == 100) {
            bestTime = timers[0];
            int i3 = randomUpTo(1) == 1 ? 1 : 0;
            openDialog(6 - i3, strings[132], 3000);
          } else {
            // The warning sound plays only on the tick where the remaining time drops to 10000 or
            // below. Example: limit 480000, lastTick 469500, now 470500 gives remaining 9500 and
            // 9500+1000 > 10000, so it plays once.
            if (timers[1] - timers[0] <= 10000
                && (timers[1] - timers[0])
                + (timers[0] - lastTick)
                > 10000) {
              playSoundEffect(45, 1);
            }
          }
        }
        return true;
      }
      return checkDialogTimeout();
    }
    if (!checkDialogTimeout()) {
      resetTimers(timers);
    }
    return true;
  }


  private static void renderFrame() {
    drawBackgroundTiles();
    drawItems();
    drawPieces();
    drawCursor2();
    drawBoardFrame();
    int iMax = playerState[2] > 0
        ? (100 * playerState[3]) / playerState[2] : 0;
    drawHud(140, iMax, 3);
    drawSoftKeys(-1, -1);
  }


  private static void showResultScreen(int i) {
    resultMode = i;
    // Mode 3 shows no text.
    if (resultMode != 3) {
      String str = resultMode == 1 ? strings[40]
          : debugOn ? strings[43] : strings[39];
      int i2 = 1;
      // Grow the text box one line at a time until the whole text fits.
      while (true) {
        layoutTextBlock(0, str, 0, 162,
          240, i2 * 18, 0, 0, 15, true);
        if (bonusPoints < textLineTotal) {
          i2++;
        } else {
          // If the grown box runs past the area above the side panel, it is moved up by the
          // overflow. Example: 12 lines end at 378. With a limit of 299 the top moves to 83.
          if (162 + (i2 * 18) > 319 - sidePanelWidth(0)) {
            layoutTextBlock(0, str, 0,
              162 - ((162 + (i2 * 18)) - (319 - sidePanelWidth(0))),
              240, i2 * 18, 0, 0, 15, true);
            return;
          }
          return;
        }
      }
    }
  }


  private static void showStartMenu() {
    loadSprite(2);
    showResultScreen(canAdvance() ? 1 : 2);
  }


  private static void requestRepaint() {
    needsRedraw2 = true;
  }


  private static boolean handleKeyInState(int i) {
    switch (resultMode) {
      case 1:
        if ((i & 134217728) == 134217728) {
          tryAdvance();
          showResultScreen(3);
          return true;
        }
        // Goes to mode 2 without calling tryAdvance.
        if ((i & 268435456) == 268435456) {
          showResultScreen(2);
          needsRedraw2 = true;
          return true;
        }
        break;
      case 2:
        if ((i & 134217728) == 134217728
            || (i & 268435456) == 268435456) {
          showResultScreen(3);
          return true;
        }
        break;
    }
    return false;
  }


  private static void paintSummary() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    drawMenuBackground(30);
    if (resultMode != 3) {
      graphics.setColor(0xFFFFFF);
      drawLines(currentStyle, cursorX, cursorY,
          bonusPoints);
    }
    if (resultMode == 1) {
      drawSoftKeys(41, 42);
    } else {
      drawSoftKeys(44, -1);
    }
  }


  private static void scrollPage() {
    int i = 0;
    boolean z = false;
    switch (bounce < 0 ? -bounce - 1 : bounce) {
      case 0:
        i = debugOn ? 1 : -1;
        z = true;
        break;
      case 5:
        i = bestTime;
        z = true;
        break;
    }
    String name = promptForText(getPlayerName());
    int iInsertScoreEntry = insertScoreEntry(
        bounce < 0 ? -bounce - 1 : bounce,
        name,
        leftPanelX, i, 0, null);
    showScores();
    // In tables 0 and 5 each entry takes two rows, so the index is doubled. The cursor then steps
    // down until that row is on the page.
    int i2 = z ? iInsertScoreEntry << 1
        : iInsertScoreEntry;
    for (int i3 = i2 >= pageIndex
        ? (i2 - pageIndex) + 1 : 0; i3 > 0; i3--) {
      stepCursorBounded(2);
    }
  }
}
