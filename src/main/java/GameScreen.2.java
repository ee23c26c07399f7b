import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable
{
  private static final int HOW_TO_PLAY_LINES = 100;
  private static final int HOW_TO_PLAY_SETUP_NUM = 138;
  ///*******************************////
  // SCOREBOARD
  ///*******************************////
  private static final int HIGHSCORE_LENGTH = 10;
  private static final int HIGHSCORE_SLOTS = 6;
  /**
   * The table is stored field by field: field f of row r sits at r + f * HIGHSCORE_LENGTH, so each
   * HSC_ constant is a field offset (value, position, level, date, mode). In mapNames the name of
   * row r is at r and its article at r + HIGHSCORE_LENGTH.
   */
  private static final int HSC_VALUE = 0;
  private static final int HSC_POSITION = 10;
  private static final int HSC_LEVEL = 20;
  private static final int HSC_DATE = 30;
  private static final int HSC_MODE = 40;

  public static int[] values;
  public static int bonus;
  public static final byte[] iendChunkType = new byte[]{'I', 'E', 'N', 'D'};
  public static byte[] buffer4k = new byte[4096];
  public static byte[] buffer64k = new byte[65788];
  public static int borderWidth;
  public static boolean[] charAllowed;
  // MUSIC PLAYER
  public static PlayerListener playerListener;
  // Standard ways of specifying the font
  public static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  // Screen
  public static int cameraX = 0;
  public static int cameraY = 0;
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static int cameraX2;
  public static boolean deleteHeld;
  public static int scrollOffset;
  public static int selectedIndex;
  public static byte[] saveData;
  // Menu definitions
  public static short[] glyphWidths;
  // Hides the scroll arrows and soft keys
  public static boolean musicOn;
  public static String[] labels = new String[HOW_TO_PLAY_SETUP_NUM];
  public static int mode = 0;
  public static Graphics graphics;
  public static ByteArrayOutputStream pngBytes;
  public static DataOutputStream pngOut;
  public static ByteArrayInputStream loadBytes;
  public static DataInputStream dataStream2;
  public static boolean hasKeyDown;
  public static boolean hasKeyUp;
  public static int stunTimer;
  public static boolean dirtyFrame;
  // Title screen is shown
  public static boolean hasFocus;
  // Paged text view is shown
  public static boolean dirty2;
  public static boolean confirmPending;
  public static int highlightedAction;
  ///*******************************////
  // MENU STACK
  // Current menu history, holding menu ids
  public static int[] menuStack = new int[5];
  public static int[] savedCursorStack = new int[5];
  // Selectable items of the current list menu
  public static int[] itemCounts = new int[8];
  // How many levels deep in the menu we are currently
  public static int hp;
  public static int cursor;
  // Number of entries in the current menu
  public static int attack;
  // Type of the current menu: 0 list, 1 text, 2 custom
  public static int coinCount;
  public static int deferredFlag;
  public static int firstVisibleItem;
  // First shown line of a text menu
  public static int hitTimer;
  // Number of list items that fit on the screen
  public static int deathTimer;
  // Current page of the paged text view
  public static int pageIndex;
  // High score table that is currently loaded
  public static int scoreTable;
  public static int[] highScores;
  public static String[] mapNames;
  ///*******************************////
  // TEXT DISPLAY
  // Amount of lines on each screen
  public static int linesPerPage;
  // Number of wrapped lines
  public static int coinCount3;
  // Number of pages
  public static int rowCount;
  public static int maxScroll;
  // Alignment of each wrapped line
  public static int[] history = new int[HOW_TO_PLAY_LINES];
  public static String[] messages = new String[HOW_TO_PLAY_LINES];
  // Right column of two-column lines
  public static String[] eventLabels = new String[HOW_TO_PLAY_LINES];
  // Wrapped text is ready to be drawn
  public static boolean endingFlag;
  public static int fireRate;
  // Width of longest string on the screen
  public static int cursorIndex;
  public static int fadeAlpha;
  public static int ammo2;
  public static int boxY;
  public static int boxWidth;
  public static String boxTitle;
  // Space at the bottom of the screen is reserved
  public static boolean bottomPanelShown;
  public static int cursorY;
  public static int offsetX;

  private static void handleKey2(int pressed)
  {
    // Paged text view: confirm, back and page up/down
    if (dirty2)
    {
      if (isKeyPressed(pressed, 196612))
      {
        playSoundEffect(29, 1);
        triggerAction(13, 1);
      }
      if (isKeyPressed(pressed, 43))
      {
        playSoundEffect(29, 1);
        triggerAction(14, 1);
      }
      if (isKeyPressed(pressed, 131072))
      {
        if (--pageIndex < 0)
          pageIndex = 0;
      }
      if (isKeyPressed(pressed, 131074))
      {
        // Paging down stops at the last page.
        if (++pageIndex >= rowCount - 1)
          pageIndex = rowCount - 1;
      }
      return;
    }
    // Title screen: only the confirm key is handled, once it is allowed
    if (hasFocus)
    {
      if (confirmPending && isKeyPressed(pressed, 262153))
      {
        hasFocus = false;
        clearInput();
        finishTransition();
      }
      return;
    }
    // Current screen type specific handlers after this point
    switch (coinCount)
    {
      case 0:
      {
        int arrowPressed = 0;
        // Check UP/DOWN
        if (isKeyPressed(pressed, 131072))
          arrowPressed = -1;
        if (isKeyPressed(pressed, 131074))
          arrowPressed = 1;
        // Move with wrapping until the cursor lands on an enabled item
        while (arrowPressed != 0)
        {
          // Loops until an item with state 0 is reached, so a list needs at least one such item.
          deleteHeld = true;
          scrollOffset = cameraX2;// Reset scrolling box
          cursor += arrowPressed;
          if (cursor < 0)
            cursor = attack - 1;
          if (cursor >= attack)
            cursor = 0;
          short itemState;
          // Item state 0 is selectable, 1 is shown grey, 2 is hidden by loadMenu.
          if ((itemState = glyphWidths[729 + (itemCounts[cursor] * 4 + 2)]) == 0)
            arrowPressed = 0;
        }
        // Check for SELECT/LEFT/RIGHT
        int itemId = itemCounts[cursor];
        if (isKeyPressed(pressed, 196612) || isKeyPressed(pressed, 131085) || isKeyPressed(pressed, 131087))
        {
          int keyMode = 1;
          if (isKeyPressed(pressed, 196612))
          {
            playSoundEffect(29, 1);
          }
          else if (isKeyPressed(pressed, 131085))
            keyMode = 2;
          else if (isKeyPressed(pressed, 131087))
            keyMode = 3;
          triggerAction(itemId, keyMode);
        }
        break;
      }
      // Text menu: scroll line by line
      case 1:
        if (isKeyPressed(pressed, 131074))
          hitTimer++;
        if (isKeyPressed(pressed, 131072))
          hitTimer--;
        if (hitTimer > maxScroll)
          hitTimer = maxScroll;
        // This clamp runs after the maxScroll clamp, so a negative maxScroll still leaves hitTimer
        // at 0.
        if (hitTimer < 0)
          hitTimer = 0;
        break;
      // Custom menus handle their keys themselves
      case 2:
        // Returning here also skips the back key handling below.
        onKeyAction(pressed, menuStack[hp]);
        if (isKeyPressed(pressed, 131072) || isKeyPressed(pressed, 131074))
        {
          deleteHeld = true;
          scrollOffset = cameraX2;// Reset scrolling box
        }
        return;
      default:
        break;
    }
    if (isKeyPressed(pressed, 43))
    {
      playSoundEffect(0, 1);
      // Leaving the top menu
      if (hp == 0)
      {
        // At the top menu, back triggers a different action depending on hasKeyDown.
        if (hasKeyDown)
          triggerAction(10, 1);
        else
          triggerAction(5, 1);
        return;
      }
      // Go back one screen
      triggerAction(12, 1);
    }
  }

  private static void clearMenuStack()
  {
    // With hp at -1, the first pushMenu saves no cursor and lands on slot 0.
    hp = -1;
  }

  // Load the menu on top of the stack from the menu definitions
  private static void loadMenu()
  {
    int menuId = menuStack[hp];
    // A menu record starts with its type and a flag, then an entry count, then that many item ids
    // or text arguments. Each item record is four shorts at 729 + id * 4: type, option, state,
    // label.
    short menuRecord = glyphWidths[714 + menuId];
    coinCount = glyphWidths[635 + menuRecord];
    deferredFlag = glyphWidths[635 + (menuRecord + 1)];
    attack = 0;
    firstVisibleItem = 0;
    switch (coinCount)
    {
      // Item list
      case 0:
      {
        int currentMenu = -1;
        // Item ids start at offset 3; an id of -1 is an empty slot.
        for (int k = 3; k < glyphWidths[635 + (menuRecord + 2)] + 3; k++)
        {
          short itemId;
          // Skip missing and hidden items
          if ((itemId = glyphWidths[635 + (menuRecord + k)]) != -1 &&
              glyphWidths[729 + (itemId * 4 + 2)] != 2)
          {
            itemCounts[attack] = itemId;
            // Remembers the first listed item as the cursor fallback when a shorter list leaves
            // the cursor past the end.
            if (currentMenu == -1)
            {
              currentMenu = attack;
            }
            attack++;
          }
        }
        // Keep the cursor within the list
        if (cursor >= attack)
          if (currentMenu > -1)
            cursor = currentMenu;
        break;
      }
      // Text
      case 1:
      {
        String text = "";
        short textKind = glyphWidths[635 + (menuRecord + 2)];
        short textArg = glyphWidths[635 + (menuRecord + 3)];
        switch (textKind)
        {
          // Text from labels[]
          case 1:
            text = labels[textArg];
            if (menuId == 3)
              text = text + "\n\n" + labels[64];
            break;
          // High score table
          case 2:
            if (textArg < 256)
              text = serializeScores(textArg);
            break;
          case 3:
            if (textArg < 256)
              text = buildTitle(textArg);
            break;
          default:
            break;
        }
        int clipHeight = 319 - getFontHeight(0);
        wrapText(0, text, 226, clipHeight - (bottomPanelShown ? (hasKeyDown ? (20 + getFontHeight(1) + 5) : 103) : 0),
                 false);
        hitTimer = 0;
        // A text menu counts as a single entry.
        attack++;
        break;
      }
      // Custom menu
      case 2:
        handleBack(menuId);
        break;
    }
  }

  private static void pushMenu(int menuId)
  {
    // Remember the cursor of the current menu
    if (hp >= 0)
      savedCursorStack[hp] = cursor;
    // Load next menu
    hp++;
    // menuStack holds 5 entries, so menus nest at most 5 deep.
    menuStack[hp] = menuId;
    cursor = 0;
    loadMenu();
  }

  private static void popMenu()
  {
    // Needs hp of at least 1; there must be a menu below to return to.
    hp--;
    // Restore the cursor & reload previous menu
    cursor = savedCursorStack[hp];
    loadMenu();
  }

  // Draw the up/down scroll arrows with a black shadow
  private static void drawScrollArrows(boolean up, boolean down)
  {
    if (musicOn)
      return;
    // This works out to (font height + 1) / 2, e.g. 8 for a 15 px font, so the arrows sit at y 312
    // and are 16 px wide.
    int arrowHeight = (320 - (319 - getFontHeight(0))) >> 1;
    int arrowY = 320 - arrowHeight;
    int halfWidth = arrowHeight;
    graphics.setColor(0);
    if (up)
    {
      // fillTriangle takes an ARGB colour, so full alpha is added to the RGB value.
      DirectUtils.getDirectGraphics(graphics)
          .fillTriangle(120 - halfWidth, arrowY - 1, 120, arrowY - arrowHeight - 1, 120 + halfWidth, arrowY - 1,
                        graphics.getColor() & 0xffffff | 0xff000000);
    }
    if (down)
    {
      DirectUtils.getDirectGraphics(graphics)
          .fillTriangle(120 - halfWidth, arrowY + 1, 120, arrowY + arrowHeight + 1, 120 + halfWidth, arrowY + 1,
                        graphics.getColor() & 0xffffff | 0xff000000);
    }
    // The white arrows are drawn one pixel up and right of the black ones, which stay visible as a
    // shadow.
    arrowY--;
    graphics.setColor(0xffffff);
    if (up)
    {
      DirectUtils.getDirectGraphics(graphics)
          .fillTriangle(121 - halfWidth, arrowY - 1, 121, arrowY - arrowHeight - 1, 121 + halfWidth, arrowY - 1,
                        graphics.getColor() & 0xffffff | 0xff000000);
    }
    if (down)
    {
      DirectUtils.getDirectGraphics(graphics)
          .fillTriangle(121 - halfWidth, arrowY + 1, 121, arrowY + arrowHeight + 1, 121 + halfWidth, arrowY + 1,
                        graphics.getColor() & 0xffffff | 0xff000000);
    }
  }

  // Draw the soft key labels; -1 leaves a side empty
  private static void drawSoftKeys(int left, int right)
  {
    if (musicOn)
      return;
    // Anchor 20 puts the left label against x 3, anchor 24 puts the right label against x 237.
    graphics.setColor(0xffffff);
    if (left != -1)
      drawText(0, labels[left], 3, 319 - getFontHeight(0), 20);
    if (right != -1)
      drawText(0, labels[right], 237, 319 - getFontHeight(0), 24);
  }

  // Draw the current menu, text page or custom screen
  private static void drawMenu()
  {
    clearScreen(0, 0, 240, 320);
    if (dirty2)
    {
      drawBackground();
      // Center the text vertically if it is shorter than the free area
      int textHeight = coinCount3 * getFontHeight(0);
      int textY = (bottomPanelShown ? (hasKeyDown ? (20 + getFontHeight(1) + 5) : 103) : 0);
      // Shorter content is centred in the free area, e.g. with no top space, a 15 px font and 4
      // lines: 152 - 30 = 122.
      if (textHeight < 319 - getFontHeight(0) - (bottomPanelShown ? (hasKeyDown ? (20 + getFontHeight(1) + 5) : 103) : 0))
      {
        textY = (bottomPanelShown ? (hasKeyDown ? (20 + getFontHeight(1) + 5) : 103) : 0)
                + ((319 - getFontHeight(0) - (bottomPanelShown ? (hasKeyDown ? (20 + getFontHeight(1) + 5) : 103) : 0)) >> 1)
                - (textHeight >> 1);
      }
      graphics.setColor(0xffffff);
      drawLines(0, 7, textY, pageIndex * linesPerPage);
      boolean canScrollUp = false;
      if (pageIndex > 0)
        canScrollUp = true;
      boolean canScrollDown = false;
      if (pageIndex < rowCount - 1)
        canScrollDown = true;
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeys(1, 2);
      return;
    }
    if (hasFocus)
    {
      drawTitle();
      drawSoftKeys(61, -1);
      return;
    }
    dirtyFrame = true;
    drawBackground();
    int textY = (bottomPanelShown ? (hasKeyDown ? (20 + getFontHeight(1) + 5) : 103) : 0);
    int leftKey = -1;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    int rightKey;
    if (hp > 0)
      rightKey = 5;
    else if (hasKeyDown)
      rightKey = 8;
    else
      rightKey = 7;
    switch (coinCount)
    {
      // Item list
      case 0:
      {
        int listHeight = attack * getFontHeight(0);
        if (listHeight < 319 - getFontHeight(0) - (bottomPanelShown ? (hasKeyDown ? (20 + getFontHeight(1) + 5) : 103) : 0))
        {
          textY = (bottomPanelShown ? (hasKeyDown ? (20 + getFontHeight(1) + 5) : 103) : 0)
                  + ((319 - getFontHeight(0) - (bottomPanelShown ? (hasKeyDown ? (20 + getFontHeight(1) + 5) : 103) : 0)) >> 1)
                  - (listHeight >> 1);
        }
        for (int i = firstVisibleItem; (i < attack) && (i - firstVisibleItem < deathTimer); i++)
        {
          int offset = itemCounts[i] * 4;
          short itemType = glyphWidths[729 + offset];
          short option = glyphWidths[729 + (offset + 1)];
          short itemState = glyphWidths[729 + (offset + 2)];
          short labelId = glyphWidths[729 + (offset + 3)];
          String text = labels[labelId];
          int textColor = 0xFFFFFF;
          // Toggle items show their on/off state
          if (itemType == 4)
          {
            String prefix = text + " : ";
            if (saveData[option] == 1)
              text = prefix + labels[9];
            else
              text = prefix + labels[10];
          }
          // Disabled items are grey
          if (itemState == 1)
            textColor = 0x555555;
          else if (i == cursor)
          {
            textColor = 0xBFF3;
            // Soft key label for the selected item
            if (itemType == 4)
              leftKey = 6;
            else if (itemType == 5)
            {
              int isOn = 0;
              if (saveData[option] != 0)
                isOn = 1;
              leftKey = isOn + 9;
            }
            else
              leftKey = 4;
          }
          graphics.setColor(textColor);
          // Anchor 17 centres each item on x 120, the middle of the screen.
          drawText(0, text, 120, textY, 17);
          textY += getFontHeight(0);
        }
        // Arrows show hidden items above or below
        if (firstVisibleItem > 0)
          canScrollUp = true;
        // deathTimer items fit on screen, so more remain below while firstVisibleItem is under
        // attack - deathTimer.
        if (firstVisibleItem < attack - deathTimer)
          canScrollDown = true;
        drawScrollArrows(canScrollUp, canScrollDown);
        drawSoftKeys(leftKey, rightKey);
        return;
      }
      // Text
      case 1:
      {
        graphics.setColor(0xffffff);
        drawLines(0, 7, (bottomPanelShown ? (hasKeyDown ? (20 + getFontHeight(1) + 5) : 103) : 0), hitTimer);
        if (hitTimer > 0)
          canScrollUp = true;
        if (hitTimer < maxScroll)
          canScrollDown = true;
        drawScrollArrows(canScrollUp, canScrollDown);
        drawSoftKeys(-1, rightKey);
        return;
      }
      case 2:
        handleEnter(menuStack[hp]);
        break;
      default:
        break;
    }
  }

  private static int findScoreRank(int table, int score)
  {
    if (scoreTable != table || highScores == null)
    {
      loadScores(table);
    }
    for (int i = 0; i < HIGHSCORE_LENGTH; i++)
    {
      // A score must be strictly higher to rank, so a tie is placed below the existing entry.
      // Returns -1 when the score does not make the table.
      if (score > highScores[i + HSC_VALUE])
        return i;// Is a new high score
    }
    return -1;
  }

  private static int insertScoreEntry(int table, String name, int score, int kills, int activist, String article)
  {
    if (scoreTable != table || highScores == null)
    {
      loadScores(table);
    }
    int valueLength = -1;
    for (int pos = 0; pos < HIGHSCORE_LENGTH; pos++)
    {
      if (score <= highScores[pos + HSC_VALUE])
        continue;
      // Move down lower scores in list to make space at this position
      if (activist == 0)
      {
        // Shifting starts at the second-to-last row, so the last entry drops off the table.
        for (int row = HIGHSCORE_LENGTH - 2; row >= pos; row--)
        {
          for (int field = 0; field < 5; field++)
          {
            highScores[row + 1 + (field * HIGHSCORE_LENGTH)] = highScores[row + (field * HIGHSCORE_LENGTH)];
          }
          for (int field = 0; field < 2; field++)
          {
            mapNames[row + 1 + (field * HIGHSCORE_LENGTH)] = mapNames[row + (field * HIGHSCORE_LENGTH)];
          }
        }
      }
      else
      {
        // An owner keeps at most one entry
        int existing = -1;
        for (int row = 0; row < HIGHSCORE_LENGTH; row++)
        {
          if (highScores[row + HSC_MODE] == activist)
            existing = row;
        }
        // When existing equals pos, no branch moves rows, and the owner's entry is overwritten in
        // place.
        if (existing == -1)
        {
          for (int row = HIGHSCORE_LENGTH - 2; row >= pos; row--)
          {
            for (int field = 0; field < 5; field++)
            {
              highScores[row + 1 + (field * HIGHSCORE_LENGTH)] = highScores[row + (field * HIGHSCORE_LENGTH)];
            }
            for (int field = 0; field < 2; field++)
            {
              mapNames[row + 1 + (field * HIGHSCORE_LENGTH)] = mapNames[row + (field * HIGHSCORE_LENGTH)];
            }
          }
        }
        else if (existing < pos)// Better entry already present
        {
          // The owner already ranks higher, so nothing is stored and the method returns -1.
          break;
        }
        else if (existing > pos)// Replace the owner's lower entry
        {
          // Only the rows between pos and the owner's old row move down; the old row is
          // overwritten, so the table keeps one entry per owner.
          for (int row = existing - 1; row >= pos; row--)
          {
            for (int field = 0; field < 5; field++)
            {
              highScores[row + 1 + (field * HIGHSCORE_LENGTH)] = highScores[row + (field * HIGHSCORE_LENGTH)];
            }
            for (int field = 0; field < 2; field++)
            {
              mapNames[row + 1 + (field * HIGHSCORE_LENGTH)] = mapNames[row + (field * HIGHSCORE_LENGTH)];
            }
          }
        }
      }
      // Put new high score in the newly-created space
      highScores[pos + HSC_VALUE] = score;
      // This position is provisional; the renumbering pass below overwrites it.
      highScores[pos + HSC_POSITION] = pos;
      highScores[pos + HSC_LEVEL] = kills;
      highScores[pos + HSC_DATE] = (int) (System.currentTimeMillis() / 1000);
      highScores[pos + HSC_MODE] = activist;
      mapNames[pos] = name;
      // writeUTF cannot write null, so a missing article is stored as an empty string.
      mapNames[pos + HIGHSCORE_LENGTH] = (article == null) ? "" : article;
      valueLength = pos;
      break;
    }
    if (valueLength < 0)
    {
      return -1;
    }
    // Renumber positions; equal scores of owned entries share a position
    int rank = 1;
    // Positions are 1-based. An entry with a nonzero owner that ties the score above it shares
    // that rank, so scores 500, 500 (owned), 400 get positions 1, 1, 3.
    int lastScore = -1;
    for (int i = 0; i < HIGHSCORE_LENGTH; i++)
    {
      if (highScores[i + HSC_VALUE] == lastScore && highScores[i + HSC_MODE] != 0)
      {
        highScores[i + HSC_POSITION] = rank;
      }
      else
      {
        highScores[i + HSC_POSITION] = i + 1;
        rank = i + 1;
        lastScore = highScores[i + HSC_VALUE];
      }
    }
    saveScores();
    return valueLength;
  }

  private static boolean loadScores(int table)
  {
    if (highScores == null)
    {
      highScores = new int[HIGHSCORE_LENGTH * 5];
      mapNames = new String[HIGHSCORE_LENGTH * 2];
    }
    scoreTable = table;
    byte[] data;
    // No saved table yet: create the default one
    if ((data = readScoreBytes(new StringBuffer("420").append(scoreTable).toString())) == null)
    {
      // With no stored record, defaults are built and saved, and the caller gets false. The record
      // name is "420" followed by the table number, e.g. "4203" for table 3.
      initDefaultScores(table);
      return false;
    }
    try
    {
      loadBytes = new ByteArrayInputStream(data);
      dataStream2 = new DataInputStream(loadBytes);
      // The read order must match saveScores: all 50 ints first, then all 20 strings.
      for (int i = 0; i < highScores.length; i++)
      {
        highScores[i] = dataStream2.readInt();
      }
      for (int i = 0; i < mapNames.length; i++)
      {
        mapNames[i] = dataStream2.readUTF();
      }
      loadBytes = null;
      dataStream2 = null;
    }
    catch (Exception e1)
    {
    }
    // Read errors are ignored and still return true, so a short record leaves later entries
    // unchanged.
    return true;
  }

  private static boolean saveScores()
  {
    // No table?
    if (scoreTable < 0)
      return false;
    boolean success = false;
    try
    {
      pngBytes = new ByteArrayOutputStream();
      pngOut = new DataOutputStream(pngBytes);
      for (int i = 0; i < highScores.length; i++)
      {
        pngOut.writeInt(highScores[i]);
      }
      for (int i = 0; i < mapNames.length; i++)
      {
        pngOut.writeUTF(mapNames[i]);
      }
      byte[] data = pngBytes.toByteArray();
      pngBytes = null;
      pngOut = null;
      success = writeScoreBytes(new StringBuffer("420").append(scoreTable).toString(), data);
    }
    catch (Exception e)
    {
    }
    return success;
  }

  // Reset every score table
  private static void resetAllScores()
  {
    // initDefaultScores switches scoreTable to each table it resets, so the previous table number
    // is put back afterwards.
    int savedTable = scoreTable;
    for (int i = 0; i < HIGHSCORE_SLOTS; i++)
    {
      initDefaultScores(i);
    }
    scoreTable = savedTable;
  }

  private static void initDefaultScores(int table)
  {
    if (highScores == null)
    {
      highScores = new int[HIGHSCORE_LENGTH * 5];
      mapNames = new String[HIGHSCORE_LENGTH * 2];
    }
    scoreTable = table;
    for (int i = 0; i < HIGHSCORE_LENGTH; i++)
    {
      highScores[i + HSC_POSITION] = i + 1;
      highScores[i + HSC_VALUE] = getDefaultOffset();
      highScores[i + HSC_LEVEL] = getDefaultSpacing();
      mapNames[i] = getHeaderText();
      highScores[i + HSC_MODE] = 0;
      highScores[i + HSC_DATE] = (int) (System.currentTimeMillis() / 1000);
      mapNames[i + HIGHSCORE_LENGTH] = "";
    }
    saveScores();
  }

  private static void releaseScores()
  {
    if (highScores != null)
    {
      for (int i = 0; i < HIGHSCORE_LENGTH * 2; i++)
      {
        mapNames[i] = null;
      }
      // The score lookups check for null, so the next lookup reloads the table.
      highScores = null;
      mapNames = null;
    }
  }

  // Format a whole high score table as text lines
  private static String serializeScores(int table)
  {
    if (scoreTable != table)
      loadScores(table);
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < HIGHSCORE_LENGTH; i++)
    {
      buffer.append((char) 0x14);// Left aligned line
      buffer.append(highScores[HSC_POSITION + i]);
      buffer.append(' ');
      buffer.append(mapNames[i]);
      buffer.append((char) 0x15);// Start of the right column
      buffer.append(highScores[HSC_VALUE + i]);
    }
    return buffer.toString();
  }

  // Word-wrap text into messages[]; 0x14, 0x15 and 0x16 switch the alignment
  private static void wrapText(int fontKind, String text, int x, int width, boolean keepLayout)
  {
    if (keepLayout)
    {
      ammo2 = fontKind;
      boxTitle = text;
      boxY = x;
      boxWidth = width;
    }
    int pos = 0;
    int lineStart = -1;
    int lastSpace = -1;
    // Alignments are Graphics anchor values: 17 is HCENTER|TOP, 20 is LEFT|TOP, 24 is RIGHT|TOP.
    int alignment = 17;
    for (int i = 0; i < HOW_TO_PLAY_LINES; i++)
    {
      messages[i] = null;// Clear old strings
      eventLabels[i] = null;
    }
    System.gc();
    fadeAlpha = x;
    // The third argument is the line width in pixels and the fourth the text area height, e.g.
    // height 300 with a 15 px font gives 20 lines per page. The text must wrap into at most
    // HOW_TO_PLAY_LINES lines.
    linesPerPage = width / getFontHeight(fontKind);
    if (linesPerPage < 1)
      linesPerPage = 1;
    coinCount3 = 0;
    String columnLabel = null;
    int columnSplit = -1;
    boolean hasText = false;
    int lastProgress = (int) System.currentTimeMillis();
    endingFlag = false;
    for (; pos < text.length(); pos++)
    {
      // Keep the progress display alive while long texts are wrapped
      if ((!hasKeyDown || !hasKeyUp && hasKeyDown) && (int) (System.currentTimeMillis() - lastProgress) > 250)
      {
        // The progress display is refreshed at most every 250 ms while wrapping.
        updateProgress();
        lastProgress = (int) System.currentTimeMillis();
      }
      boolean endLine = true;
      boolean cutMidWord = false;
      int lineEnd = pos;
      int nextAlignment = -1;
      char ch;
      if ((ch = text.charAt(pos)) != '\n')
      {
        if (ch == '\u0014')
          nextAlignment = 20;
        else if (ch == '\u0016')
          nextAlignment = 17;
        else if (ch == '\u0015')
        {
          // In a left aligned line this starts the right column
          if (alignment == 20 && columnSplit < 0)
          {
            // The text before the marker becomes the left column. The marker only splits a line
            // once, and only in a left-aligned line.
            columnLabel = text.substring(lineStart + 1, pos);
            columnSplit = pos;
            endLine = false;
            // The split counts as a space, so the line can also break there.
            ch = ' ';
          }
          else
            nextAlignment = 24;
        }
        else
        {
          hasText = true;
          endLine = false;
        }
      }
      if (!hasText && nextAlignment != -1)
      {
        // Alignment change at the start of a line
        alignment = nextAlignment;
        endLine = false;
        nextAlignment = -1;
        // The alignment character is skipped so it is not part of the line text.
        lineStart++;
      }
      else if (!endLine && getTextWidth(fontKind, text.substring(lineStart + 1, pos + 1)) >= fadeAlpha)
      {
        // Line too long: break at the column, the last space or inside the word
        endLine = true;
        if (columnSplit >= 0)
        {
          lineEnd = columnSplit;
          columnSplit = -1;
          nextAlignment = 24;
        }
        else if (lastSpace != -1)
          lineEnd = lastSpace;
        else
        {
          lineEnd = pos - 1;
          // The character that overflowed and the one before it go to the next line, since
          // substring excludes lineEnd.
          cutMidWord = true;
        }
      }
      if (ch == ' ')
      {
        lastSpace = pos;
      }
      if (!endLine && pos == text.length() - 1)
      {
        endLine = true;
        // At the last character the end index is the text length, so that character is kept.
        lineEnd = text.length();
      }
      if (endLine)
      {
        if (columnSplit >= 0)
        {
          messages[coinCount3] = columnLabel;
          eventLabels[coinCount3] = text.substring(columnSplit + 1, lineEnd);
          // -65535 marks a two-column line; drawLines draws it left aligned with the right column
          // at the far edge.
          history[coinCount3] = -65535;// Two-column line
          columnSplit = -1;
        }
        else
        {
          messages[coinCount3] = text.substring(lineStart + 1, lineEnd);
          history[coinCount3] = alignment;
        }
        lineStart = lineEnd;
        pos = lineEnd;
        if (cutMidWord)
        {
          // Moving lineStart back makes the next line begin at the character cut off here.
          lineStart--;
        }
        coinCount3++;
        lastSpace = -1;
        hasText = false;
        if (nextAlignment != -1)
        {
          alignment = nextAlignment;
        }
        int lineWidth;
        if ((lineWidth = getTextWidth(fontKind, messages[coinCount3 - 1])) > cursorIndex)
        {
          cursorIndex = lineWidth;
        }
      }
    }
    rowCount = 0;
    // Rounds up, e.g. 45 lines at 20 per page gives 3 pages.
    while (rowCount * linesPerPage < coinCount3)
    {
      rowCount++;
    }
    // Negative when all lines fit; the scroll clamps then keep the offset at 0.
    maxScroll = coinCount3 - linesPerPage;
    endingFlag = true;
    musicOn = false;
    System.gc();
  }

  // Draw one screen of wrapped lines starting at firstLine
  private static void drawLines(int fontKind, int x, int y, int firstLine)
  {
    if (!endingFlag)
      return;
    // Lines outside 0..HOW_TO_PLAY_LINES - 1 are skipped, not drawn.
    for (int i = firstLine; (i < firstLine + linesPerPage) && (i < coinCount3); i++)
    {
      if ((i < 0) || (i >= HOW_TO_PLAY_LINES))
      {
        continue;
      }
      int alignment = history[i];
      int lineX = x;
      boolean twoColumns = false;
      if (alignment == -65535)
      {
        alignment = 20;
        twoColumns = true;
      }
      // The anchor bits pick the x: HCENTER draws at half the wrap width, RIGHT at its end.
      if ((alignment & 1) != 0)// is center aligned
      {
        lineX = x + (fadeAlpha >> 1);
      }
      if ((alignment & 8) != 0)// is right aligned
      {
        lineX = x + fadeAlpha;
      }
      drawText(fontKind, messages[i], lineX, y, alignment);
      if (twoColumns)
      {
        // The right column ends at the line's right edge, x + wrap width.
        drawText(fontKind, eventLabels[i], lineX + fadeAlpha, y, 24);
      }
      y += getFontHeight(fontKind);
    }
  }
}
