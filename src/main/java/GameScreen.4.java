import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int cursorIndex;
    public static int canvasWidth;
    public static int canvasHeight;
    public static final byte[] TRNS_CHUNK;
    public static final byte[] iendChunkType;
    public static final byte[] idatChunkType;
    public static byte[] chunkBuffer = new byte[4096];
    public static int chunkLength;
    public static int chunkOffset;
    public static Image[] images = new Image[519];
    public static boolean[] imageFlags;
    public static int startTime;
    public static int frameTick;
    public static int lastTime;
    public static int elapsedTime;
    public static int frameCount;
    public static boolean settingEnabled;
    public static int level;
    public static byte[] resourceData;
    public static short[] clipWidth;
    public static boolean loading;
    public static boolean autoPlay;
    public static DataInputStream resourceStream;
    public static String[] labels = new String[138];
    public static boolean[] switches = new boolean[20];
    public static Image offscreenImage;
    public static Graphics graphics;
    public static boolean shown;
    public static boolean needsRedraw2;
    public static boolean cursorDirty;
    public static Thread thread;
    public static GameScreen instance;
    public static int state;
    public static int subState;
    public static int selected;
    public static int offset;
    public static int total;
    public static int amount;
    public static int limit;
    public static int progress;
    public static int target;
    public static int cursor;
    public static int page;
    public static int pageCount;
    public static String[] texts = new String[100];
    public static int rows;
    public static int columns;
    public static int startX;
    public static int startY;
    public static int cellWidth;
    public static int cellHeight;
    public static int spacing;
    public static int[] timers;
    public static int lastTick;
    public static int[] indices;
    public static Sprite[] items;
    public static int animPhase;
    public static int itemTimer;
    public static int blockCount;
    public static int blockIndex;
    public static boolean initialized;
    public static int heldKey;
    public static boolean isSoundReady;
    public static boolean active;
    public static int scrollY2;
    public static boolean endingFlag;
    public static boolean bossActive;
    public static int bossX;
    public static int bossY;
    public static int bossStartPhase;
    public static int bossPhase;
    public static int bossTimer;
    public static int bestScore;
    public static int[] projectileX;
    public static int[] walkFrames;
    public static int[] attackFrames;
    public static int[] deathFrames;
    public static int[] cellXs;
    public static int mode;
    public static int[] order;
    public static String message;

    private static void stopGame() {
        stopSoundGroupSafe(1);
        GameScreen.active = false;
        restart();
    }

    private static void resumeGame() {
        stopSession();
        loadImageGroup(2);
        loadSoundGroup(1);
        playSoundEffect(5, 1);
    }

    private static boolean tryKeyAction(final int n) {
        boolean b;
        // An action that no handler takes is still consumed, through handleLoss and a sound.
        if (!(b = handlePress(n)) && (n & 0xFF000000) != 0x0) {
            handleLoss();
            b = true;
            playSoundEffect(30, 1);
        }
        return b;
    }

    private static boolean processPendingKeys() {
        final int pendingKeys;
        if ((pendingKeys = getPendingKeys()) != 0) {
            // Actions win over directions; a direction is handled only when no action was taken.
            if ((pendingKeys & 0xFF000000) != 0x0 && tryKeyAction(pendingKeys & 0xFF000000)) {
                return true;
            }
            if ((pendingKeys & 0xFF0000) != 0x0) {
                handleDirection(pendingKeys & 0xFF0000);
                return true;
            }
        }
        return false;
    }

    /**
     * A new press acts at once rather than waiting for the first repeat.
     */
    private static void restartTimer(final int n) {
        updateTimer();
        startTimer(n);
        processPendingKeys();
    }

    /**
     * While active is true nothing advances and false is returned. The clock is synced before
     * shouldTick, which compares against timers[0].
     */
    private static boolean tickFrame() {
        if (GameScreen.active) {
            return false;
        }
        syncTimer(GameScreen.timers);
        updateTimer();
        if (shouldTick()) {
            processPendingKeys();
        }
        tickState();
        GameScreen.lastTick = GameScreen.timers[0];
        if (GameScreen.cursorDirty) {
            GameScreen.needsRedraw2 = true;
        }
        return true;
    }

    private static void finishFrame() {
        paintState();
        GameScreen.cursorDirty = false;
    }

    static {
        // PNG chunk type names, kept as bytes for comparing against chunk data.
        TRNS_CHUNK = "tRNS".getBytes();
        iendChunkType = "IEND".getBytes();
        idatChunkType = "IDAT".getBytes();
    }
}
