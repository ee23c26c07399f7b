import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas code
 */
public final class GameScreen extends GameCanvas implements Runnable {
    
    public static int[] pixels;
    public static int bufferStart;
    public static int bufferEnd;
    public static int bufferPos;
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] imageBuffer = new byte[65788];
    public static int blockIndex;
    public static int blockCount;
    public static int lastKey = -1;
    public static int pressedKey = -1;
    public static int screenWidth = 240;
    public static boolean initialized;
    public static int lives;
    public static int bestScore;
    public static byte[] recordData;
    public static String[] labels = new String[138];
    public static boolean isLoaded;
    public static Graphics graphics;
    public static boolean hasKeyDown;
    public static boolean needsRedraw2;
    public static GameScreen instance;
    public static int[] keyStates = new int[8];
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static byte[] dataBytes;
    public static int dataLength;
    public static int[] timers;
    public static int dataIndex;
    // Board state: [0] rows, [1] columns, [2] possible links, [3] active links, [4] time of last change,
    // [5] change stamp, [6] placed pieces, [7] slot cursor, [8] queued slots, [9] start cell,
    // [12] start pipe, [13..16] visible column and row range
    public static int[] playerState;
    public static int[] cellTypes;
    /**
     * Bit layout per cell: 0x07 type (4 is empty), 0x1fff8 change stamp, 0x020000 lit, 0x040000
     * covered by a pipe, 0x00780000 which neighbour is lit (lower, right, upper, left from low to
     * high bit), 0x07800000 which neighbour can link (same order), 0x78000000 whether that edge
     * matches (same order).
     */
    public static int[] cellFlags;
    /**
     * Pairs of [cell index, 456 + value read from the stage data].
     */
    public static int[] edgeData;
    // Pairs of [top-left cell, assigned piece or -1]
    public static int[] sortedOrder;
    public static int[] bulletData;
    /**
     * Pairs of [offset into bulletData of the piece's four cell types, 0x01c0 plus an even random
     * part].
     */
    public static int[] attackSlots;
    /**
     * Queue of piece indices into attackSlots; -1 marks an empty place. playerState[8] counts the
     * queued entries and playerState[7] is the read cursor.
     */
    public static int[] cellLinks;
    /**
     * The four pieces on show; slot is the piece index or -1.
     */
    public static Sprite[] units;
    public static boolean bossActive;
    public static int bossX;
    public static int bossY;
    public static int bossPhase;
    public static boolean paused;
    public static int bossTimer;
    public static boolean soundOn;
    public static int itemTimer;
    public static int fadeAlpha;
    public static int bonusCount;
    public static int lastTick;
    public static int tickCount;
    public static int[] itemCounts;
    public static int[] cellYs;
    public static int[] cellStates;
    public static int[] collisionC;
    public static int gameState;
    public static int coinValue;
    public static int bgOffset;
    public static Sprite[] doors;
    public static int barX;
    public static int gemCount;
    public static int hudTopY;
    public static int hudBottomY;
    public static int[] viewport;
    public static int frameTime;
    public static int bottomBarHeight;
    public static int debugLevel;
    
    static final class Sprite {
        public int state;
        
        public int x;
        public int y;
        public int width;
        public int height;
        public int frame;
        
        public int slot;
        public int[] track;
    }
    
    private static boolean updateClock() {
        // In state 1 the end time is pushed to 56 seconds ahead on every update unless
        // checkDialogTimeout() returns true, so play cannot end there.
        if (GameScreen.gameState == 1) {
            if (!GameScreen.checkDialogTimeout()) {
                GameScreen.coinValue = GameScreen.timers[0] + 56000;
                GameScreen.bgOffset = GameScreen.nextSpawnTime();
            }
            
            return true;
        } else {
            GameScreen.updateSpawns();
            
            GameScreen.needsRedraw2 = true;
            
            // Play ends only once the clock has reached coinValue and barX is -1.
            if ((GameScreen.timers[0] >= GameScreen.coinValue) && 
             (GameScreen.barX == -1)) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    private static void redrawAll() {
        GameScreen.drawFrame2();
        GameScreen.drawReels();
        GameScreen.drawPlayfield();
        GameScreen.drawStatusBar2();
        GameScreen.drawBanner();
        GameScreen.drawSoftKeys(-1, -1);
    }
    
    private static void adjustScroll(final int delta) {
        if (delta == 0) return;
        
        final int oldLevel = GameScreen.debugLevel;
        
        // Only the upper limit is applied: hudBottomY minus frameTime and bottomBarHeight.
        GameScreen.debugLevel = 
         GameScreen.minInt(GameScreen.debugLevel + delta, 
         GameScreen.hudBottomY - (GameScreen.frameTime + GameScreen.bottomBarHeight));
        
        // Sound 26 plays when the value falls and 25 when it rises. A change that is capped back
        // to the old value stays silent.
        if (GameScreen.debugLevel < oldLevel) {
            playSoundEffect(26, 1);
            return;
        } else if (GameScreen.debugLevel > oldLevel) {
            playSoundEffect(25, 1);
            return;
        }
    }
    
    private static void showMenu() {
        GameScreen.initSlotDefaults(GameScreen.timers);
        
        GameScreen.setMode(GameScreen.isSelected() ? 6 : 1);
    }
    
    private static void initLevel() {
        GameScreen.startIntro();
        
        GameScreen.loadSprite(3);
        GameScreen.loadSprite(4);
        
        GameScreen.initGame2();
        GameScreen.initGame6();
        GameScreen.initResultState();
        
        GameScreen.startTimer(12);
        
        GameScreen.loadSoundGroup(7);
        
        GameScreen.gemCount = 0;
        
        GameScreen.debugLevel = 0;
        GameScreen.hudBottomY = 
         GameScreen.minInt(100, GameScreen.totalPoints() + 15);
        
        GameScreen.timers[1] = Integer.MAX_VALUE;
    }
    
    private static void prepareBoard() {
        GameScreen.stopSoundGroupSafe(7);
        
        GameScreen.releaseTables();
        GameScreen.disposeSlots();
    }
    
    /**
     * Switch to other scene.
     */
    private static void setMode(final int mode) {
        // Calls with the current mode do nothing, so a mode cannot be restarted by setting it
        // again.
        if (GameScreen.gemCount == mode) return;
        
        GameScreen.gemCount = mode;
        
        switch (GameScreen.gemCount) {
        case 1:
            GameScreen.restartIntroClock();
            
            GameScreen.playSoundEffect(9, 1);
            
            break;
        case 2:
            GameScreen.startMode(3, 
             GameScreen.substituteArgument(GameScreen.labels[133], 
             GameScreen.getPlayerEmail()), 2000);
            
            break;
        case 3:
            GameScreen.startMode(5, null, 2500);
            
            break;
        case 4:
            GameScreen.startMode(3, GameScreen.labels[134], 2000);
            
            break;
        case 5:
            GameScreen.startMode(8, null, 1500);
            
            break;
        case 6:
            GameScreen.stopAllSounds();
            GameScreen.startGame();
            
            break;
        case 7:
            // The collisionC index is remainingSteps() - 2, capped at the last element. A negative
            // entry takes its label index from cellStates, otherwise from cellYs, at 1 + 3 ×
            // (entry with its sign bit cleared).
            GameScreen.startMode(6, 
             GameScreen.substituteArgument(GameScreen.labels[135], 
             GameScreen.labels[GameScreen.collisionC[
             GameScreen.minInt(GameScreen.collisionC.length - 1, 
             GameScreen.remainingSteps() - 2)] < 0 ? 
             GameScreen.cellStates[1 + (GameScreen.collisionC[
             GameScreen.minInt(GameScreen.collisionC.length - 1, 
             GameScreen.remainingSteps() - 2)] & 0x7fffffff) * 3] : 
             GameScreen.cellYs[1 + (GameScreen.collisionC[
             GameScreen.minInt(GameScreen.collisionC.length - 1, 
             GameScreen.remainingSteps() - 2)] & 0x7fffffff) * 3]]), 
               1000 + GameScreen.absoluteMagnitude(
               GameScreen.computeScrollLimit()) * 21 + 
              1000);
            
            GameScreen.playSoundEffect(10, 1);
            
            break;
        case 8:
            GameScreen.startMode(5, 
             GameScreen.substituteArgument(GameScreen.labels[135], 
             GameScreen.getPlayerName()), 2500);
            
            GameScreen.playSoundEffect(10, 1);
            
            break;
        case 9:
            GameScreen.startMode(3, 
             GameScreen.substituteArgument(GameScreen.labels[136], 
             GameScreen.totalPoints() <= 0 ? GameScreen.getPlayerName() : 
             GameScreen.labels[GameScreen.collisionC[
             GameScreen.minInt(GameScreen.collisionC.length - 1, 
             GameScreen.remainingSteps() - 2)] < 0 ? 
             GameScreen.cellStates[1 + (GameScreen.collisionC[
             GameScreen.minInt(GameScreen.collisionC.length - 1, 
             GameScreen.remainingSteps() - 2)] & 0x7fffffff) * 3] : 
             GameScreen.cellYs[1 + (GameScreen.collisionC[
             GameScreen.minInt(GameScreen.collisionC.length - 1, 
             GameScreen.remainingSteps() - 2)] & 0x7fffffff) * 3]]), 3000);
            
            GameScreen.playSoundEffect(32, 1);
            
            break;
        case 10:
            GameScreen.startMode(
             GameScreen.totalPoints() <= 0 ? 5 : 7, null, 1500);
            
            break;
        case 11:
            GameScreen.startResultTimer();
            break;
        }
        
        // The mode start time; updateMode measures the elapsed time from it.
        GameScreen.hudTopY = GameScreen.timers[0];
        
        GameScreen.needsRedraw2 = true;
    }
    
    private static void handleKey(int key) {
        switch (GameScreen.gemCount) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
            return;
        // Keys are recorded only during play; other modes ignore them.
        case 6:
            GameScreen.recordTime(key);
            
            break;
        }
    }
    
    private static boolean handleInput(final int input) {
        switch (GameScreen.gemCount) {
        case 1:
            if ((input & 0x08000000) == 0x08000000) {
                GameScreen.setMode(2);
                return true;
            }
            
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
            return GameScreen.consumeFlag(input);
        case 6:
            return (input & 0x08000000) == 0x08000000;
        case 11:
            return GameScreen.handleResultKey(input);
        default:
            // Pressing the 0x08000000 key in mode 0 or 12 cuts short the wait before mode 12 ends.
            if ((input & 0x08000000) == 0x08000000) {
                GameScreen.hudTopY = -1;
                
                return true;
            }
            
            break;
        }
        
        return false;
    }
    
    private static boolean updateMode() {
        // A start time of -1 makes the elapsed time as large as possible, so mode 12 ends on the
        // next update.
        final int elapsed = (GameScreen.hudTopY == -1) ? Integer.MAX_VALUE : 
         GameScreen.timers[0] - GameScreen.hudTopY;
        
        switch (GameScreen.gemCount) {
        case 1:
            if (GameScreen.isIntroActive()) return true;
            
            GameScreen.setMode(2);
            
            return true;
        case 2:
            if (GameScreen.updateAnimation()) return true;
            
            GameScreen.setMode(3);
            
            return true;
        case 3:
            if (GameScreen.updateAnimation()) return true;
            
            GameScreen.setMode(4);
            
            return true;
        case 4:
            if (GameScreen.updateAnimation()) return true;
            
            GameScreen.setMode(5);
            
            return true;
        case 5:
            if (GameScreen.updateAnimation()) return true;
            
            GameScreen.setMode(6);
            
            return true;
        case 6:
            if (GameScreen.updateClock()) return true;
            
            GameScreen.stopAllSounds();
            
            // Play ends in mode 12 if isSelected(), else mode 7 with points above zero and mode 8
            // without.
            GameScreen.setMode(GameScreen.isSelected() ? 12 : 7 + (GameScreen.totalPoints() > 0 ? 0 : 1));
            
            return true;
        case 7:
            if (GameScreen.updateAnimation()) return true;
            
            GameScreen.setMode(9);
            
            return true;
        case 8:
            if (GameScreen.updateAnimation()) return true;
            
            GameScreen.setMode(9);
            
            return true;
        case 9:
            if (GameScreen.updateAnimation()) return true;
            
            GameScreen.setMode(GameScreen.totalPoints() <= 0 ? 12 : 10);
            
            return true;
        case 10:
            if (GameScreen.updateAnimation()) return true;
            
            GameScreen.setMode(11);
            
            return true;
        case 11:
            if (GameScreen.updateResultState()) return true;
            
            GameScreen.setMode(12);
            
            return true;
        case 12:
            // Mode 12 waits one second, then moves to 0 and reports that the scene is over.
            if (elapsed < 1000) return true;
            
            GameScreen.setMode(0);
            
            return false;
        default:
            return false;
        }
    }
    
    private static void paintMode() {
        switch (GameScreen.gemCount) {
        case 1:
            GameScreen.drawIntro();
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
            GameScreen.drawScene();
            break;
        case 6:
            GameScreen.redrawAll();
            break;
        case 11:
            GameScreen.drawResultScreen();
            break;
        case 12:
            GameScreen.graphics.setColor(0x000000);
            // Mode 12 clears the whole 240 by 320 screen to black.
            GameScreen.graphics.fillRect(0, 0, 240, 320);
            
            GameScreen.drawSoftKeys(-1, -1);
            
            break;
        }
    }

    private static void setCellType(final int offset, final int type) {
        if (type == (GameScreen.cellFlags[offset] & 0x07)) return;
        
        // The type sits in the low three bits; the stamp below records the change with the current
        // playerState[5].
        GameScreen.cellFlags[offset] = (GameScreen.cellFlags[offset] & ~0x07) | type;
        
        GameScreen.cellFlags[offset] = (GameScreen.cellFlags[offset] & ~0x01fff8) | (
         GameScreen.playerState[5] << 3);
    }
    
    private static int countConnections(final int cell) {
        // A cell that is not lit, or not part of a pipe, contributes no connections.
        if (((GameScreen.cellFlags[cell] & 0x020000) == 0x020000) && 
         ((GameScreen.cellFlags[cell] & 0x040000) == 0x040000)) {
            // A link counts only when all three agree: the edge matches (0x78000000 shifted down
            // 8), the link exists (0x07800000 shifted down 4) and the neighbour on that side is
            // lit.
            return countSetBits(((GameScreen.cellFlags[cell] & 0x078000000) >> 8) & (
             (GameScreen.cellFlags[cell] & 0x07800000) >> 4) & (
             (GameScreen.cellFlags[cell] & 0x00780000)));
        } else {
            return 0;
        }
    }

    private static void setCellFlag(
    final int cell, final int link, final boolean set) {
        boolean prev = false;
        
        if ((GameScreen.cellFlags[cell] & link) == link) prev = true;
        
        if (prev == set) return;
        
        // The count is taken before and after the change so playerState[3] moves by the
        // difference, which can be negative.
        final int prevCount = countConnections(cell);
        GameScreen.cellFlags[cell] = set ? GameScreen.cellFlags[cell] | link : 
                   GameScreen.cellFlags[cell] & ~link;
        
        final int nextCount;
        if ((nextCount = countConnections(cell)) != prevCount) {
            GameScreen.playerState[3] += nextCount - prevCount;
            
            // Restamp the cell only when its connection count actually changed.
            GameScreen.cellFlags[cell] = GameScreen.cellFlags[cell] & ~0x1fff8 | (GameScreen.playerState[5] << 3);
        }
    }
    
    private static void setCellLit(final int cell, final boolean lit) {
        boolean prev = false;
        
        if ((GameScreen.cellFlags[cell] & 0x020000) == 0x020000) prev = true;
        
        if (lit == prev) return;
        
        // The link bits tested below are only set by connectNeighbors when that neighbour exists
        // and lies in a pipe.
        GameScreen.setCellFlag(cell, 0x020000, lit);
        
        // Left neighbour
        if ((GameScreen.cellFlags[cell] & 0x04000000) == 0x04000000) {
            // Tell the left neighbour that its right side is lit.
            GameScreen.setCellFlag(cell % GameScreen.playerState[1] != 0 ? cell - 1 : 
             -1, 0x100000, lit);
        }
        
        // Upper neighbour
        if ((GameScreen.cellFlags[cell] & 0x02000000) == 0x02000000) {
            // Tell the upper neighbour that its lower side is lit.
            GameScreen.setCellFlag(cell >= GameScreen.playerState[1] ? 
             cell - GameScreen.playerState[1] : -1, 0x000080000, lit);
        }
        
        // Right neighbour
        if ((GameScreen.cellFlags[cell] & 0x01000000) == 0x01000000) {
            // Tell the right neighbour that its left side is lit.
            GameScreen.setCellFlag((cell + 1) % GameScreen.playerState[1] != 0 ? 
             cell + 1 : -1, 0x400000, lit);
        }
        
        // Lower neighbour
        if ((GameScreen.cellFlags[cell] & 0x00800000) == 0x00800000) {
            // Tell the lower neighbour that its upper side is lit.
            GameScreen.setCellFlag(
             cell < (GameScreen.cellFlags.length - GameScreen.playerState[1]) ? 
             cell + GameScreen.playerState[1] : -1, 0x200000, lit);
        }
    }
    
    private static void linkCells(
    final int cellA, final int cellB, final int linkA, final int linkB) {
        // A missing neighbour (-1) counts as type 4, so board edges and empty cells match any
        // type.
        int type = cellA == -1 ? 4 : (GameScreen.cellFlags[cellA] & 0x07);
        
        
        int typeB = cellB == -1 ? 4 : (GameScreen.cellFlags[cellB] & 0x07);
        
        boolean unbroken = false;
        // The edge matches if either side is empty or both types are equal; it is written to both
        // cells so they stay in agreement.
        if ((type == 4) || (typeB == 4) || (type == typeB)) unbroken = true;
        
        if (cellA != -1) GameScreen.setCellFlag(cellA, linkA, unbroken);
        
        if (cellB != -1) GameScreen.setCellFlag(cellB, linkB, unbroken);
    }

    private static int findPipe(final int start) {
        // Linear search for the pipe whose top-left cell is start; -1 if none.
        for (int n = 0; n < GameScreen.sortedOrder.length/2; n++) {
            if (GameScreen.sortedOrder[(n * 2) + 0] != start) continue;
            
            return n;
        }
        
        return -1;
    }
    
    private static boolean isPipeVisible(final int index) {
        int row = GameScreen.sortedOrder[index * 2] / GameScreen.playerState[1];
        int col = GameScreen.sortedOrder[index * 2] % GameScreen.playerState[1];
        
        boolean visible = false;
        
        // A pipe spans two rows and two columns, so it still counts as visible when only its lower
        // row or right column is inside the range.
        if ((row + 1 >= GameScreen.playerState[15]) && 
         (row <= GameScreen.playerState[16]) && 
         (col + 1 >= GameScreen.playerState[13]) && 
         (col <= GameScreen.playerState[14])) {
            visible = true;
        }
        
        return visible;
    }
    
    private static void addPipe(final int index, 
    final int row, final int col) {
        // row and col give the top-left cell; the pipe covers it plus the cells to the right,
        // below and diagonally below, so col must be below columns - 1 and row below rows - 1.
        GameScreen.sortedOrder[index * 2] = (row * GameScreen.playerState[1]) + col;
        GameScreen.sortedOrder[(index * 2) + 1] = -1;
        
        for (int n = 0; n < 4; n++) {
            // n / 2 gives the row offset and n % 2 the column offset: 0 top-left, 1 top-right, 2
            // bottom-left, 3 bottom-right.
            GameScreen.cellFlags[
             GameScreen.sortedOrder[
             index * 2] + (n / 2 * GameScreen.playerState[1]) + (n % 2)] |= 0x040000;
        }
    }

    private static void connectNeighbors(final int index) {
        
        // 0 ~ 1
        // 3 ~ 2
        
        final int start = GameScreen.sortedOrder[index * 2];
        final int end = start + 1;
        final int lowerEnd = start + GameScreen.playerState[1] + 1;
        final int lower = start + GameScreen.playerState[1];
        
        int nextIndex;
        
        // Each of the eight outer sides is checked on its own. A side counts only when the cell
        // beyond it is covered by a pipe, which makes loadStage add every pipe before any call
        // here.
        nextIndex = (start % GameScreen.playerState[1] != 0) ? start - 1 : -1;
        if ((nextIndex != -1) && ((GameScreen.cellFlags[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cellFlags[start] |= 0x04000000;
            // Adjacent pipes each count their shared side, so playerState[2] counts each link from
            // both ends, matching how playerState[3] counts active ones.
            GameScreen.playerState[2]++;
        }
        
        nextIndex = (start >= GameScreen.playerState[1]) ? start - GameScreen.playerState[1] : -1;
        if ((nextIndex != -1) && ((GameScreen.cellFlags[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cellFlags[start] |= 0x02000000;
            GameScreen.playerState[2]++;
        }
        
        // Upper neighbour of the top-right cell.
        nextIndex = (end + 0) >= GameScreen.playerState[1] ? end + 0 - GameScreen.playerState[1] : -1;
        if ((nextIndex != -1) && ((GameScreen.cellFlags[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cellFlags[end] |= 0x02000000;
            GameScreen.playerState[2]++;
        }
        
        nextIndex = (end + 1) % GameScreen.playerState[1] != 0 ? end + 1 : -1;
        if ((nextIndex != -1) && ((GameScreen.cellFlags[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cellFlags[end] |= 0x01000000;
            GameScreen.playerState[2]++;
        }
        
        // Right neighbour of the bottom-right cell.
        nextIndex = (lowerEnd + 1) % GameScreen.playerState[1] != 0 ? lowerEnd + 1 : -1;
        if ((nextIndex != -1) && ((GameScreen.cellFlags[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cellFlags[lowerEnd] |= 0x01000000;
            GameScreen.playerState[2]++;
        }
        
        // Lower neighbour of the bottom-right cell.
        nextIndex = lowerEnd < GameScreen.cellFlags.length - GameScreen.playerState[1] ? lowerEnd + GameScreen.playerState[1] : -1;
        if ((nextIndex != -1) && ((GameScreen.cellFlags[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cellFlags[lowerEnd] |= 0x00800000;
            GameScreen.playerState[2]++;
        }
        
        nextIndex = lower < GameScreen.cellFlags.length - GameScreen.playerState[1] ? lower + GameScreen.playerState[1] : -1;
        if ((nextIndex != -1) && ((GameScreen.cellFlags[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cellFlags[lower] |= 0x00800000;
            GameScreen.playerState[2]++;
        }
        
        nextIndex = lower % GameScreen.playerState[1] != 0 ? lower - 1 : -1;
        if ((nextIndex != -1) && ((GameScreen.cellFlags[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cellFlags[lower] |= 0x04000000;
            GameScreen.playerState[2]++;
        }
    }
    
    private static void loadStage() {
        // Layout read here: [0] rows, [1] columns, [2] and [3] start row and column, [4] pipe
        // count, then a (row, column) pair per pipe, then an edge count and a (row, column, value)
        // triple per edge.
        int[] data = loadData(0, 10186, 452, null);
        
        GameScreen.playerState[0] = data[0];
        GameScreen.playerState[1] = data[1];
        
        GameScreen.cellFlags = new int[GameScreen.playerState[0] * GameScreen.playerState[1]];
        for (int n = 0; n < GameScreen.cellFlags.length; n++) {
            // Every cell starts as type 4 with all four edges matching and no links.
            GameScreen.cellFlags[n] = 0x78000004;
        }
        
        final int pipeCount = data[4];
        GameScreen.sortedOrder = new int[pipeCount * 2];
        
        GameScreen.playerState[4] = -1;
        GameScreen.playerState[5] = 0;
        GameScreen.playerState[6] = 0;
        
        int n = 5;
        
        for (int i = 0; i < pipeCount; i++) {
            // Java evaluates arguments left to right, so the row is read before the column.
            GameScreen.addPipe(i, data[n++], data[n++]);
        }
        
        GameScreen.playerState[2] = 0;
        GameScreen.playerState[3] = 0;
        
        
        // Runs after all pipes are added so each pipe sees the coverage bit of every neighbour.
        for (int i = 0; i < pipeCount; i++) {
            GameScreen.connectNeighbors(i);
        }
        
        
        final int edgeCount = data[n++];
        GameScreen.edgeData = new int[edgeCount * 2];
        
        for (int i = 0; i < edgeCount; i++) {
            GameScreen.edgeData[i * 2] = 
                      data[n++] * GameScreen.playerState[1] + data[n++];
            GameScreen.edgeData[i * 2 + 1] = 456 + data[n++];
        }
        
        GameScreen.playerState[9] = data[2] * GameScreen.playerState[1] + data[3];
    }

    private static void loadPipeKinds() { 
        GameScreen.bulletData = loadData(0, 8338, 1848, null);
        
        // Skip a leading block of four values per entry, counted by bulletData[0].
        int n = 1 + GameScreen.bulletData[0] * 4;
        
        // Go through the pipes
        final int count = GameScreen.bulletData[n++];
        GameScreen.attackSlots = new int[count * 2];
        
        for (int i = 0; i < count; i++) {
            // Each piece records the offset of its four cell types; n += 3 then steps past the
            // other three.
            GameScreen.attackSlots[i * 2] = n++;
            GameScreen.attackSlots[i * 2 + 1] = 0x01c0;
            
            GameScreen.attackSlots[i * 2 + 1] += (randomUpTo(3) << 1);
            
            n += 3;
        }
    }
    
    private static void initSlots3() {
        GameScreen.playerState[8] = GameScreen.attackSlots.length/2;
        GameScreen.cellLinks = new int[GameScreen.playerState[8]];
        
        for (int n = 0; n < GameScreen.playerState[8]; n++) {
            GameScreen.cellLinks[n] = n;
        }
        
        GameScreen.playerState[7] = 0;
        
        GameScreen.units = new Sprite[4];
        
        for (int n = 0; n < 4; n++) {
            GameScreen.units[n] = new Sprite();
            
            GameScreen.initSprite(GameScreen.units[n], 8, 0x0112, -1);
        }
        
        // The queue is shuffled before the four shown pieces take their first entries. fillSlots
        // only fills a unit whose slot is -1.
        GameScreen.sortSlots();
        GameScreen.fillSlots();
        GameScreen.layoutSlots();
    }
    
    private static void updateSelection() {
        // playerState[12] is the pipe whose top-left cell is the start cell, or -1.
        GameScreen.playerState[12] = GameScreen.findPipe(GameScreen.playerState[9]);
        GameScreen.playerState[10] = -1;
        GameScreen.playerState[11] = 0;
    }
    
    private static void layoutButtons() {
        GameScreen.viewport = new int[13];
        int[] v = GameScreen.viewport;
        
        // Cells are 17 pixels wide and 21 high; the space available is 38 pixels per cellTypes
        // unit.
        final int boardWidth = GameScreen.playerState[1] * 17;
        final int boardHeight = GameScreen.playerState[0] * 21;
        
        int x = (GameScreen.cellTypes[1] * 38);
        int y = (GameScreen.cellTypes[0] * 38);
        
        int left = 0;
        
        if (x > boardWidth) {
            // Centre the board; any odd pixel goes to the right or bottom. Example: width 228
            // against a board of 221 gives left 3, right 4.
            left = (x - boardWidth) >> 1;
        }
        
        int top = 0;
        
        if (y > boardHeight) {
            top = (y - boardHeight) >> 1;
        }
        
        int right = 0;
        
        if (x > boardWidth) {
            right = (x - boardWidth) - (
             (x > boardWidth) ? 
             ((x - boardWidth) >> 1) : 0);
        }
        
        int bottom = 0;
        
        if (y > boardHeight) {
            bottom = (y - boardHeight) - (
             (y > boardHeight) ? 
             ((y - boardHeight) >> 1) : 0);
        }
        
        // The bottom margin always gets 34 extra pixels.
        GameScreen.initViewport(v, boardWidth, boardHeight, left, top, right, bottom + 34);
        
        GameScreen.placeCursor();
    }
    
    private static void compactSlots() {
        final int length = GameScreen.cellLinks.length;
        
        //Pull all slots forward
        for (int i = 0; i < length; i++) {
            if (GameScreen.cellLinks[i] != -1) continue;
            
            for (int j = i + 1; j < length; j++) {
                if (GameScreen.cellLinks[j] == -1) continue;
                
                GameScreen.cellLinks[i++] = GameScreen.cellLinks[j]; //Pull to front
                
                GameScreen.cellLinks[j] = -1;
            }
            
            break;
        }
        
        // After compacting, the first queued entry is at 0, so the cursor restarts there.
        GameScreen.playerState[7] = 0;
    }
    
    private static void sortSlots() {
        if (GameScreen.playerState[8] <= 0) return;
        
        GameScreen.compactSlots();
        // The queued entries now fill 0 to playerState[8] - 1, the range handed to the shuffle.
        GameScreen.shuffleRange(GameScreen.cellLinks, 0, GameScreen.playerState[8] - 1);
    }
    
    private static int pollSlot() { //Gets slot
        // Returns -1 when the queue is empty, which leaves a shown unit without a piece.
        if (GameScreen.playerState[8] <= 0) return -1;
        
        final int slot = GameScreen.cellLinks[GameScreen.playerState[7]];
        GameScreen.cellLinks[GameScreen.playerState[7]] = -1;
        GameScreen.playerState[8]--;
        
        if (GameScreen.playerState[8] > 0) {
            final int length = GameScreen.cellLinks.length;
            
            for (int i = 0; i < length; i++) {
                // Advance the cursor round the ring to the next filled place so it always points
                // at a queued entry while any remain.
                if (++GameScreen.playerState[7] >= length) {
                    GameScreen.playerState[7] = 0;
                }
                
                if (GameScreen.cellLinks[GameScreen.playerState[7]] != -1) return slot;
            }
        }
        
        return slot;
    }
    
    private static void addSlot(final int call) {
        // Searches backwards from just before the cursor, so a returned piece goes to the back of
        // the ring and is drawn after all others. If no place is free, nothing is added and no
        // sound plays.
        for (int i = GameScreen.playerState[7] - 1, length = 
         GameScreen.cellLinks.length, c = 0; 
               c < length; 
               c++, i--) {
            if (i < 0) i = length - 1;
            if (GameScreen.cellLinks[i] != -1) continue;
            
            GameScreen.cellLinks[i] = call;
            
            GameScreen.playerState[8]++;
            
            GameScreen.playSoundEffect(21, 1);
            
            return;
        }
    }
    
    private static void fillSlots() {
        for (int i = 0; i < 4; i++) {
            if (GameScreen.units[i].slot != -1) continue;
            
            GameScreen.units[i].slot = GameScreen.pollSlot();
        }
    }
    
    private static void layoutSlots() {
        int x = 98;
        
        GameScreen.setSpriteAnimation(GameScreen.units[0], 7, 22);
        GameScreen.moveSprite(GameScreen.units[0], x, false);
        // Units end up at x 98, 62, 35 and 8; the first sits 36 to the right of the next, the
        // others 27 apart.
        x -= 36;
        
        for (int i = 1; i < 4; i++) {
            GameScreen.setSpriteAnimation(GameScreen.units[i], 7, 22);
            GameScreen.moveSprite(GameScreen.units[i], x, false);
            x -= 27;
        }
    }
    
    private static void drawSlots() {
        for (int i = 0; i < 4; i++) {
            GameScreen.drawSprite(GameScreen.units[i]);
        }
    }
    
    private static int removeSlot(final int offset) {
        if (GameScreen.units[offset].slot == -1) return -1;
        
        final int slot = GameScreen.units[offset].slot;
        
        // Later pieces shift forward one place and the last place takes the next queued piece,
        // which may be -1.
        for (int i = offset; i < 3; i++) {
            GameScreen.units[i].slot = GameScreen.units[i + 1].slot;
            GameScreen.units[i].state = GameScreen.units[i + 1].state;
        }
        
        GameScreen.units[3].slot = GameScreen.pollSlot();
        GameScreen.units[3].state = 8;
        
        GameScreen.layoutSlots();
        
        return slot;
    }
    
    private static boolean isPipeComplete(final int index) {
        if (GameScreen.sortedOrder[(index * 2) + 1] == -1) return false;
        
        for (int n = 0; n < 4; n++) {
            if ((GameScreen.cellFlags[GameScreen.sortedOrder[index * 2] + (n / 2 * GameScreen.playerState[1]) + (n % 2)] & 0x78000000) != 0x78000000) return false;
        }
        
        return true;
    }
    
    private static void setPipeOwner(final int index, final int owner) {
        if (GameScreen.sortedOrder[(index * 2) + 1] == owner) return;
        
        GameScreen.playerState[4] = GameScreen.timers[0];
        // The stamp must fit the 14 bits of the 0x1fff8 field, so 0x3fff is the last value that
        // can be stored.
        GameScreen.playerState[5]++;
        
        // Change stamp overflowed: clear all stamps and start again
        if (GameScreen.playerState[5] > 0x03fff) {
            for (int n = 0, length = GameScreen.cellFlags.length; n < length; n++) {
                // After clearing every stamp, restarting at 1 keeps the current stamp newer than
                // every cleared cell.
                GameScreen.cellFlags[n] = GameScreen.cellFlags[n] & ~0x01fff8;
            }
            
            GameScreen.playerState[5] = 0x0001;
        }
        
        GameScreen.sortedOrder[(index * 2) + 1] = owner;
        boolean ends = (owner == -1) ? false : true;
        
        // playerState[6] counts placed pieces; this relies on the early return above, so the count
        // only moves when the owner changes.
        GameScreen.playerState[6] += ends ? 1 : -1;
        
        int type;
        
        // Top-left cell
        type = !ends ? 4 : GameScreen.bulletData[GameScreen.attackSlots[owner * 2]];
        
        final int base = (GameScreen.sortedOrder[index * 2] + 0);
        // The lit change comes before the type and edge updates; setCellFlag recounts connections
        // on each change, so playerState[3] stays in step whichever bit changes.
        GameScreen.setCellLit(base, ends);
        GameScreen.setCellType(base, type);
        // Only the outer edges of the 2x2 pipe are compared; links are only ever recorded towards
        // cells outside the pipe.
        GameScreen.linkCells(base, 
                  (base % GameScreen.playerState[1] != 0) ? base - 1 : -1, 
                  0x40000000, 
                  0x10000000);
        GameScreen.linkCells(base, 
                  (base >= GameScreen.playerState[1]) ? base - GameScreen.playerState[1] : -1, 
                  0x20000000, 
                  0x08000000);
        
        // Top-right cell
        type = !ends ? 4 : GameScreen.bulletData[GameScreen.attackSlots[owner * 2] + 1];
        
        final int body = ((GameScreen.sortedOrder[index * 2] + 0) + 1);
        GameScreen.setCellLit(body, ends);
        GameScreen.setCellType(body, type);
        GameScreen.linkCells(body, 
                  (body >= GameScreen.playerState[1]) ? body - GameScreen.playerState[1] : -1, 
                  0x20000000, 
                  0x08000000);
        GameScreen.linkCells(body, 
                  (body + 1) % GameScreen.playerState[1] != 0 ? body + 1 : -1, 
                  0x10000000, 
                  0x40000000);
        
        // Bottom-left cell
        type = !ends ? 4 : GameScreen.bulletData[GameScreen.attackSlots[owner * 2] + 2];
        
        final int peak = (GameScreen.sortedOrder[index * 2] + GameScreen.playerState[1]);
        GameScreen.setCellLit(peak, ends);
        GameScreen.setCellType(peak, type);
        GameScreen.linkCells(peak, 
                  (peak % GameScreen.playerState[1] != 0) ? peak - 1 : -1, 
                  0x40000000, 
                  0x10000000);
        GameScreen.linkCells(peak, 
                  (peak < (GameScreen.cellFlags.length - GameScreen.playerState[1])) ? peak + GameScreen.playerState[1] : -1, 
                  0x08000000, 
                  0x20000000);
        
        // Bottom-right cell
        type = !ends ? 4 : GameScreen.bulletData[GameScreen.attackSlots[owner * 2] + 3];
        
        final int peak2 = ((GameScreen.sortedOrder[index * 2] + GameScreen.playerState[1]) + 1);
        GameScreen.setCellLit(peak2, ends);
        GameScreen.setCellType(peak2, type);
        GameScreen.linkCells(peak2, 
                  (peak2 < (GameScreen.cellFlags.length - GameScreen.playerState[1])) ? peak2 + GameScreen.playerState[1] : -1, 
                  0x08000000, 
                  0x20000000);
        GameScreen.linkCells(peak2, 
                  (peak2 + 1) % GameScreen.playerState[1] != 0 ? peak2 + 1 : -1, 
                  0x10000000, 
                  0x40000000);
        
        // Complete means a piece is placed and all four cells match on every edge. Sound 24 plays
        // only when every possible link on the board is also active.
        if (GameScreen.isPipeComplete(index)) {
            int link = 0;
            
            if (GameScreen.playerState[2] > 0) {
                link = (100 * GameScreen.playerState[3]) / GameScreen.playerState[2];
            }
            
            if (link == 100) {
                GameScreen.playSoundEffect(24, 1);
            } else {
                GameScreen.playSoundEffect(22, 1);
            }
            
            return;
        }
        
        GameScreen.playSoundEffect(23, 1);
    }
}
