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
