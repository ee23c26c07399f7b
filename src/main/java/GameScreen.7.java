import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] intPool;
    public static int poolIndex;
    public static int poolSize;
    public static int poolLimit;
    public static final byte[] iendChunkType = "IEND".getBytes();
    public static byte[] pixelBuffer = new byte[65788];
    public static int loadCounter;
    public static int loadTotal;
    public static int lastKey = -1;
    public static int cachedFontKey = -1;
    public static int lastTime;
    public static boolean optionFlag;
    public static int tickCount;
    public static byte[] byteBuffer;
    public static int[] resourceTable;
    public static boolean resumeFlag;
    public static String[] texts = new String[138];
    public static Graphics graphics;
    public static boolean needsRedraw2;
    public static boolean cursorDirty;
    public static boolean fullRedraw;
    public static int regionLeft;
    public static int regionTop;
    public static int regionWidth;
    public static int regionHeight;
    public static int pointer;
    public static int maxScroll;
    public static String[] lineTexts = new String[100];
    public static int dialogX;
    public static int dialogWidth;
    public static int cursorX;
    public static int cursorY;
    public static int currentStyle;
    public static int bonusPoints;
    public static int menuIndex;
    public static int menuCount;
    public static byte[] saveBuffer;
    public static int[] timers;
    public static int menuOffset;
    // [0] target cell, [1] mode, [2] pending mode, [9] columns, [10] rows, [11] item columns, [14] gate start time
    public static int[] boardState;
    public static int[] levelLayout;
    // two ints per cell: tile, flags
    public static int[] cells;
    public static int[] cellItems;
    public static int[] spareTable;
    public static int[] modeOneFrames;
    public static int[] modeThreeFrames;
    public static int[] modeFourFrames;
    public static int[] modeTwoFrames;
    /**
     * Four ints per actor: [0] type in the low 4 bits, [1] cell or -1, [3] time or a pending cell
     * as -(cell + 1).
     */
    public static int[] actorSlots;
    public static int[] markerSlots;
    public static int[] trackSlots;
    public static Actor player;
    public static int scrollStep;
    public static int scrollLimit;
    public static int levelNumber;
    public static int score;
    public static int bestScore;
    public static int lives;
    public static int moveCount;
    public static int timeLeft;
    public static int bonusCount;
    public static int stageIndex;
    public static int itemCount;
    public static int keyCount;
    public static int coinCount;
    public static int stepCount;
    public static int comboCounter;
    public static int chainLength;
    public static int levelTime;
    public static int totalTime;
    public static int pauseTime;
    public static int screenState;
    public static int dialogState;
    public static int dialogDeadline;
    public static int dialogHeight;
    public static boolean aiming;
    public static int eventFlags;
    public static int viewFirstColumn;
    public static int viewLastColumn;
    public static int[] viewport;

    static final class Actor
    {
        public int x;
        public int y;
        public int graphicId;
        public int flags;
        public int state;
        public int timer;
        public int counter;
        public int[] sequence;
    }

    private static void paintScreen() {
        switch (screenState) {
            case 1:
                paintIntro();
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
                paintMain();
                return;
            case 8:
                // State 8 paints the backdrop first so the main view is drawn over it.
                paintBackdrop();
                paintMain();
                return;
            case 10:
                paintMenu();
                return;
            case 15:
                paintResults();
                return;
            case 18:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawSoftKeys(-1, -1);
                break;
            default:
                break;
        }
    }
}
