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

    /**
     * The test is picked by n2, and unknown codes count as false.
     */
    private static boolean evaluateCondition(final Sprite s, final int n, final int n2) {
        switch (n2) {
        case 1: {
            return checkTrackCondition();
        }
        case 2: {
            return checkTrackCondition(s);
        }
        case 3: {
            return checkTrackRule(s);
        }
        case 4: {
            return checkTrackState(s);
        }
        case 5: {
            return checkTrackTrigger(s);
        }
        default: {
            return false;
        }
        }
    }

    /**
     * Runs track opcodes until one has to wait: 1 halts in place, 2 is a label, 3 jumps, 4 jumps
     * when evaluateCondition holds, 5 stores its argument in labelPos and sets bit 31, 6 sets
     * ticks per step, 7 waits the argument's ticks, 17-22 are moves. Running off the end detaches
     * the track. Every jump needs a matching label and every opcode must be one of these, or the
     * position never advances and this loop does not exit.
     */
    private static void runTweenTrack(final Sprite s, final int n) {
        if ((s.flags & 0x40000000) != 0x40000000) {
            updateFrame(s);
            return;
        }
        for (int int1 = (s.flags & 0xFFFF), length = s.track.length; int1 < length; int1 = (s.flags & 0xFFFF)) {
            final int n2 = s.track[int1];
            final int n3 = s.track[int1 + 1];
            switch (n2) {
            case 1: {
                return;
            }
            case 2: {
                final Sprite sprite = s;
                sprite.flags = ((s.flags & 0xFFFF0000) | int1 + 2);
                break;
            }
            case 3: {
                seekTweenLabel(s, n3);
                break;
            }
            case 4: {
                if (evaluateCondition(s, n3, n)) {
                    seekTweenLabel(s, n3);
                    break;
                }
                final Sprite sprite2 = s;
                sprite2.flags = ((s.flags & 0xFFFF0000) | int1 + 2);
                break;
            }
            case 5: {
                final Sprite sprite3 = s;
                sprite3.labelPos = n3;
                final Sprite sprite4 = s;
                sprite4.flags |= Integer.MIN_VALUE;
                final Sprite sprite5 = s;
                sprite5.flags = ((s.flags & 0xFFFF0000) | int1 + 2);
                break;
            }
            case 6: {
                final Sprite sprite6 = s;
                // The argument must fit in 12 bits, as n does in playSpriteAnim.
                sprite6.flags = ((s.flags & 0xF000FFFF) | n3 << 16);
                final Sprite sprite7 = s;
                sprite7.flags = ((s.flags & 0xFFFF0000) | int1 + 2);
                break;
            }
            case 7: {
                if ((s.flags & 0x10000000) != 0x10000000 && (s.flags & 0x10000000) != 0x10000000) {
                    final Sprite sprite8 = s;
                    sprite8.flags |= 0x10000000;
                    if (s.target != GameScreen.timers[0]) {
                        s.startTick = GameScreen.timers[0];
                    }
                }
                final int n4;
                // The wait is measured from startTick. Adding back only n3 keeps the surplus ticks
                // for the next opcode.
                if ((n4 = GameScreen.timers[0] - s.startTick) < n3) {
                    return;
                }
                final Sprite sprite9 = s;
                sprite9.startTick += n3;
                if ((s.flags & 0x10000000) == 0x10000000) {
                    final Sprite sprite10 = s;
                    sprite10.flags &= 0xEFFFFFFF;
                    s.target = GameScreen.timers[0];
                }
                final Sprite sprite11 = s;
                sprite11.flags = ((s.flags & 0xFFFF0000) | int1 + 2);
                break;
            }
            case 17:
            case 18: {
                if ((s.flags & 0x10000000) != 0x10000000) {
                    // 17 and 19 negate the argument, so they move up or left.
                    initAnimTarget(s, (n2 == 17) ? (-n3) : n3, true);
                }
                updateRelative(s, true);
                // While still moving, the track resumes from this same opcode on a later call.
                if ((s.flags & 0x10000000) == 0x10000000) {
                    return;
                }
                final Sprite sprite12 = s;
                sprite12.flags = ((s.flags & 0xFFFF0000) | int1 + 2);
                break;
            }
            case 19:
            case 20: {
                if ((s.flags & 0x10000000) != 0x10000000) {
                    initAnimTarget(s, (n2 == 19) ? (-n3) : n3, false);
                }
                updateRelative(s, false);
                if ((s.flags & 0x10000000) == 0x10000000) {
                    return;
                }
                final Sprite sprite13 = s;
                sprite13.flags = ((s.flags & 0xFFFF0000) | int1 + 2);
                break;
            }
            case 21: {
                if ((s.flags & 0x10000000) != 0x10000000) {
                    initAnim(s, n3, true);
                }
                updateAbsolute(s, true);
                if ((s.flags & 0x10000000) == 0x10000000) {
                    return;
                }
                final Sprite sprite14 = s;
                sprite14.flags = ((s.flags & 0xFFFF0000) | int1 + 2);
                break;
            }
            case 22: {
                if ((s.flags & 0x10000000) != 0x10000000) {
                    initAnim(s, n3, false);
                }
                updateAbsolute(s, false);
                if ((s.flags & 0x10000000) == 0x10000000) {
                    return;
                }
                final Sprite sprite15 = s;
                sprite15.flags = ((s.flags & 0xFFFF0000) | int1 + 2);
                break;
            }
            }
        }
        completeAnimation(s);
    }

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
