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
}
