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

    // Tween state. flags: bit 31 label value pending, bit 30 track attached, bit 28 tween running,
    // bits 16-27 ticks per step, low 16 bits tween mode or position in the track.
    private static final class Sprite {
        public int x;
        public int y;
        public int labelPos;
        public int flags;
        public int startTick;
        public int target;
        public int type;
        public int[] track;
    }

    /**
     * Game clock in t: t[0] counts game ticks, t[2] is the lastTime value already consumed, and a
     * nonzero t[3] freezes the clock. For example, t[2]=1000 and lastTime=1040 move t[0] on by 40
     * and set t[2] to 1040.
     */
    private static void syncTimer(final int[] t) {
        if (t[3] != 0) {
            return;
        }
        final int delta;
        if ((delta = GameScreen.lastTime - t[2]) == 0) {
            return;
        }
        final int[] array = t;
        final int n = 0;
        array[n] += delta;
        final int[] array2 = t;
        final int n2 = 2;
        array2[n2] += delta;
    }

    /**
     * Stops a running tween and detaches any track. Setting target to the current tick marks the
     * tween as finished this tick. A tween started again in the same tick keeps its old startTick,
     * so ticks left over from the finished step carry into the next one.
     */
    private static void completeAnimation(final Sprite s) {
        if ((s.flags & 0x10000000) == 0x10000000) {
            final Sprite sprite = s;
            sprite.flags &= 0xEFFFFFFF;
            s.target = GameScreen.timers[0];
        }
        if ((s.flags & 0x40000000) == 0x40000000) {
            final Sprite sprite2 = s;
            sprite2.flags &= 0xBFFFFFFF;
        }
    }

    /**
     * Relative move by target units. With zero ticks per step the move is applied at once.
     * Otherwise target becomes the remaining distance, which updateRelative consumes. A zero
     * target does nothing.
     */
    private static void initAnimTarget(final Sprite s, final int target, final boolean vertical) {
        if (target != 0) {
            if (((s.flags & 0xFFF0000) >> 16) <= 0) {
                if (vertical) {
                    final Sprite sprite = s;
                    sprite.y += target;
                }
                else {
                    final Sprite sprite2 = s;
                    sprite2.x += target;
                }
            }
            else {
                if ((s.flags & 0x10000000) != 0x10000000) {
                    final Sprite sprite4 = s;
                    sprite4.flags |= 0x10000000;
                    if (s.target != GameScreen.timers[0]) {
                        s.startTick = GameScreen.timers[0];
                    }
                }
                s.target = target;
            }
        }
    }

    /**
     * Moves one unit per elapsed step, capped at the remaining distance. For example, with 4 ticks
     * per step, 10 ticks elapsed and target -5, it moves -2, startTick advances 8 so 2 ticks carry
     * over, and target becomes -3.
     */
    private static void updateRelative(final Sprite s, final boolean vertical) {
        if ((s.flags & 0x10000000) == 0x10000000) {
            final int n = (s.flags & 0xFFF0000) >> 16;
            final int n2;
            if ((n2 = GameScreen.timers[0] - s.startTick) < n) {
                return;
            }
            final int target = s.target;
            final int n3 = min(n2 / n, abs(target));
            final int n4 = (target < 0) ? (-n3) : n3;
            if (vertical) {
                final Sprite sprite = s;
                sprite.y += n4;
            }
            else {
                final Sprite sprite2 = s;
                sprite2.x += n4;
            }
            final Sprite sprite3 = s;
            sprite3.startTick += n3 * n;
            final Sprite sprite4 = s;
            sprite4.target -= n4;
            if (s.target == 0 && (s.flags & 0x10000000) == 0x10000000) {
                final Sprite sprite5 = s;
                sprite5.flags &= 0xEFFFFFFF;
                s.target = GameScreen.timers[0];
            }
        }
    }

    /**
     * Absolute move to coordinate n, with the same immediate or tweened split as initAnimTarget.
     * Here target holds the destination rather than the remaining distance.
     */
    private static void initAnim(final Sprite s, final int n, final boolean vertical) {
        final int n2;
        if ((n2 = (vertical ? s.y : s.x)) != n) {
            if (((s.flags & 0xFFF0000) >> 16) <= 0) {
                if (vertical) {
                    s.y = n;
                }
                else {
                    s.x = n;
                }
            }
            else {
                if ((s.flags & 0x10000000) != 0x10000000) {
                    final Sprite sprite = s;
                    sprite.flags |= 0x10000000;
                    if (s.target != GameScreen.timers[0]) {
                        s.startTick = GameScreen.timers[0];
                    }
                }
                s.target = n;
            }
        }
    }

    /**
     * Like updateRelative, but the distance from the current coordinate to the destination is
     * measured again on each call.
     */
    private static void updateAbsolute(final Sprite s, final boolean vertical) {
        if ((s.flags & 0x10000000) == 0x10000000) {
            final int n = (s.flags & 0xFFF0000) >> 16;
            final int n2;
            if ((n2 = GameScreen.timers[0] - s.startTick) < n) {
                return;
            }
            final int n3 = s.target - (vertical ? s.y : s.x);
            final int n4 = min(n2 / n, abs(n3));
            final int n5 = (n3 < 0) ? (-n4) : n4;
            if (vertical) {
                final Sprite sprite = s;
                sprite.y += n5;
            }
            else {
                final Sprite sprite2 = s;
                sprite2.x += n5;
            }
            final Sprite sprite3 = s;
            sprite3.startTick += n4 * n;
            if (n3 - n5 == 0 && (s.flags & 0x10000000) == 0x10000000) {
                final Sprite sprite4 = s;
                sprite4.flags &= 0xEFFFFFFF;
                s.target = GameScreen.timers[0];
            }
        }
    }

    private static void loadSprite(final Sprite s, final int x, final int y, final int type) {
        s.x = x;
        s.y = y;
        s.flags = 0;
        s.target = -1;
        s.type = type;
    }

    private static void setAnimCycle(final Sprite s, final int[] track) {
        completeAnimation(s);
        s.track = track;
        final Sprite sprite = s;
        sprite.flags |= 0x40000000;
        final Sprite sprite2 = s;
        sprite2.flags &= ~0xFFFF;
    }

    /**
     * n is ticks per step and must fit in 12 bits, because it is shifted unmasked and larger
     * values spill into the flag bits. n2 is the mode that updateFrame reads.
     */
    private static void playSpriteAnim(final Sprite s, final int n, final int n2) {
        completeAnimation(s);
        final Sprite sprite = s;
        sprite.flags = ((s.flags & 0xF000FFFF) | n << 16);
        final Sprite sprite2 = s;
        sprite2.flags = ((s.flags & 0xFFFF0000) | n2);
    }

    private static void updateFrame(final Sprite s) {
        if ((s.flags & 0x10000000) != 0x10000000) {
            return;
        }
        // 17 and 18 move vertically and 19 and 20 horizontally by a relative amount. 21 and 22
        // move to an absolute y or x.
        switch (s.flags & 0xFFFF) {
        case 17:
        case 18: {
            updateRelative(s, true);
            break;
        }
        case 19:
        case 20: {
            updateRelative(s, false);
            break;
        }
        case 21: {
            updateAbsolute(s, true);
            break;
        }
        case 22: {
            updateAbsolute(s, false);
            break;
        }
        }
    }

    /**
     * The track is a list of (opcode, argument) pairs. This jumps to the pair (2, n) and stops any
     * running tween. If no such label exists, the position stays where it was.
     */
    private static void seekTweenLabel(final Sprite s, final int n) {
        if ((s.flags & 0x40000000) != 0x40000000) {
            return;
        }
        for (int length = s.track.length, i = 0; i < length; i += 2) {
            if (s.track[i] == 2 && s.track[i + 1] == n) {
                if ((s.flags & 0x10000000) == 0x10000000) {
                    final Sprite sprite = s;
                    sprite.flags &= 0xEFFFFFFF;
                    s.target = GameScreen.timers[0];
                }
                final Sprite sprite2 = s;
                sprite2.flags = ((s.flags & 0xFFFF0000) | i);
                return;
            }
        }
    }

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

    /**
     * Layout of array: [0],[1] view origin; [2],[3] view size; [4],[5] current scroll; [6],[7]
     * minimum and [8],[9] maximum scroll; [10],[11] scroll target; [12] tick of the last scroll
     * step. n and n2 are the content size, and n3 to n6 are the left, top, right and bottom
     * margins on a 240x320 screen.
     */
    private static void setClipArea(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        array[2] = 240 - (n3 + n5);
        array[6] = 0;
        array[0] = n3;
        // Content larger than the free space scrolls; smaller content is centered and never
        // scrolls. For example, margins of 10 and 10 leave 220: content 300 gives a maximum scroll
        // of 80, while content 200 gives origin 20 and width 200.
        if (array[2] <= n) {
            array[8] = n - array[2];
        }
        else {
            array[8] = array[6];
            array[0] += array[2] - n >> 1;
            array[2] = n;
        }
        array[3] = 320 - (n4 + n6);
        array[7] = 0;
        array[1] = n4;
        if (array[3] <= n2) {
            array[9] = n2 - array[3];
        }
        else {
            array[9] = array[7];
            array[1] += array[3] - n2 >> 1;
            array[3] = n2;
        }
        array[4] = array[6];
        array[5] = array[7];
        array[10] = array[4];
        array[11] = array[5];
    }

    /**
     * Aims the scroll so that point (n, n2) lands n3 or n4 percent into the view, and -1 leaves
     * that axis alone. For example, a view of 220, point 150 and 50 percent give target 40, which
     * is then clamped to the scroll range.
     */
    private static void calculatePosition(final int[] array, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        if (array[4] != array[10] || array[5] != array[11]) {
            n5 = 1;
        }
        if (n3 != -1) {
            array[10] = n - n3 * array[2] / 100;
            array[10] = max(array[6], min(array[10], array[8]));
        }
        if (n4 != -1) {
            array[11] = n2 - n4 * array[3] / 100;
            array[11] = max(array[7], min(array[11], array[9]));
        }
        // The step clock restarts only when the view was at rest, so retargeting a move already
        // underway keeps its timing.
        if (n5 == 0 && (array[4] != array[10] || array[5] != array[11])) {
            array[12] = GameScreen.timers[0];
        }
    }

    private static boolean moveBobbingTowardTarget(final int[] array) {
        if (array[4] == array[10] && array[5] == array[11]) {
            return false;
        }
        // Farther targets step more often: distance 0 gives 20 ticks per step, 60 gives 13, and
        // 120 or more gives 5.
        final int distance = max(abs(array[10] - array[4]), abs(array[11] - array[5]));
        final int b;
        if (distance <= 0) {
            b = 20;
        }
        else if (distance <= 120) {
            b = 20 - distance * 15 / 120;
        }
        else {
            b = 5;
        }
        final int n;
        if ((n = GameScreen.timers[0] - array[12]) < b) {
            return false;
        }
        // Several steps may fall due at once, and the leftover ticks stay in array[12].
        final int n2 = n / b;
        array[4] = approach(array[4], n2, array[10]);
        array[5] = approach(array[5], n2, array[11]);
        array[12] += n2 * b;
        return true;
    }

    private static void initPartyAnimation(final int count) {
        GameScreen.items = new Sprite[count];
        for (int i = 0; i < count; ++i) {
            GameScreen.items[i] = new Sprite();
            loadSprite(GameScreen.items[i], -1, -1, 0);
        }
        GameScreen.animPhase = 0;
    }

    private static void releasePartyAnimation() {
        for (int length = GameScreen.items.length, i = 0; i < length; ++i) {
            completeAnimation(GameScreen.items[i]);
            GameScreen.items[i] = null;
        }
        GameScreen.items = null;
    }

    /**
     * Reuses items as a ring, so initPartyAnimation must have run with a nonzero count. The sprite
     * rises by its y at 7 ticks per unit, capped at 160 units.
     */
    private static void showDamageIndicator(final int type, final int x, final int y) {
        completeAnimation(GameScreen.items[GameScreen.animPhase]);
        loadSprite(GameScreen.items[GameScreen.animPhase], x, y, type);
        final int c = min(160, y);
        playSpriteAnim(GameScreen.items[GameScreen.animPhase], 7, 17);
        initAnimTarget(GameScreen.items[GameScreen.animPhase], -c, true);
        ++GameScreen.animPhase;
        if (GameScreen.animPhase >= GameScreen.items.length) {
            GameScreen.animPhase = 0;
        }
    }

    private static void updatePartyAnimation() {
        for (int length = GameScreen.items.length, i = 0; i < length; ++i) {
            updateFrame(GameScreen.items[i]);
        }
    }

    private static void renderPartyAnimation() {
        for (int length = GameScreen.items.length, i = 0; i < length; ++i) {
            // Drawn while tweening, or while a track is attached and not parked on a halt opcode.
            if ((GameScreen.items[i].flags & 0x10000000) == 0x10000000 || ((GameScreen.items[i].flags & 0x40000000) == 0x40000000 && GameScreen.items[i].track[GameScreen.items[i].flags & 0xFFFF] != 1)) {
                drawSprite(16, GameScreen.items[i].type, 0, 28, GameScreen.items[i].x, GameScreen.items[i].y, 36);
            }
        }
    }

    /**
     * Key repeat waits 400 ticks before the first repeat, then repeats every 150.
     */
    private static void resetTimer() {
        GameScreen.isSoundReady = false;
        GameScreen.initialized = true;
        GameScreen.itemTimer = 400;
        GameScreen.blockCount = 150;
    }

    private static void startTimer(final int heldKey) {
        GameScreen.heldKey = heldKey;
        GameScreen.isSoundReady = true;
        GameScreen.blockIndex = GameScreen.timers[0] + GameScreen.itemTimer;
    }

    private static void updateTimer() {
        // Releasing the key cancels the repeat.
        if (GameScreen.isSoundReady && !GameScreen.isKeyHeld(GameScreen.heldKey)) {
            GameScreen.isSoundReady = false;
        }
    }

    /**
     * The high byte carries action bits and bits 16-23 carry directions. Combined values set two
     * direction bits, and some keys set two action bits.
     */
    private static int keyToFlags(final int n) {
        int n2 = 0;
        if (keyMatches(n, 44)) {
            n2 |= 0x1000000;
        }
        else if (keyMatches(n, 43)) {
            n2 |= 0x2000000;
        }
        else if (keyMatches(n, 196612)) {
            n2 |= 0x4000000;
        }
        if (keyMatches(n, 196612)) {
            n2 |= 0x8000000;
        }
        else if (keyMatches(n, 43)) {
            n2 |= 0x10000000;
        }
        if (keyMatches(n, 131093)) {
            n2 |= 0x10000;
        }
        else if (keyMatches(n, 103)) {
            n2 |= 0x800000;
        }
        else if (keyMatches(n, 131091)) {
            n2 |= 0x20000;
        }
        else if (keyMatches(n, 131095)) {
            n2 |= 0x100000;
        }
        else if (keyMatches(n, 131089)) {
            n2 |= 0x200000;
        }
        else if (keyMatches(n, 107)) {
            n2 |= 0x110000;
        }
        else if (keyMatches(n, 105)) {
            n2 |= 0x120000;
        }
        else if (keyMatches(n, 101)) {
            n2 |= 0x210000;
        }
        else if (keyMatches(n, 99)) {
            n2 |= 0x220000;
        }
        return n2;
    }

    private static int getPendingKeys() {
        int keyToFlags = 0;
        if (GameScreen.isSoundReady) {
            keyToFlags = keyToFlags(GameScreen.heldKey);
        }
        return keyToFlags;
    }

    private static boolean shouldTick() {
        if (GameScreen.isSoundReady && GameScreen.timers[0] >= GameScreen.blockIndex) {
            GameScreen.blockIndex = GameScreen.timers[0] + GameScreen.blockCount;
            return GameScreen.initialized;
        }
        return false;
    }

    private static void initGame() {
        loadImageGroup(2);
        loadSoundGroup(1);
        GameScreen.active = true;
        GameScreen.timers = new int[4];
        startClock(GameScreen.timers);
        GameScreen.lastTick = GameScreen.timers[0];
        resetTimer();
        resetSplash();
        startSession();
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

    private static void pauseGame() {
        GameScreen.active = true;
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

    private static void updateScrollStep() {
        // frameTick went backwards, so the interval starts over.
        if (GameScreen.scrollY2 > GameScreen.frameTick) {
            GameScreen.scrollY2 = 0;
        }
        final int n;
        // Only one scrollStep runs per call even when several 500-tick intervals have passed, and
        // all of them are consumed.
        if ((n = GameScreen.frameTick - GameScreen.scrollY2) >= 500) {
            final int n2 = n / 500;
            GameScreen.scrollY2 += n2 * 500;
            scrollStep();
        }
    }

    private static void drawLoadingBar() {
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(0, 0, 240, 320);
        // Zero to six dots or blocks, with one more every 500 ticks.
        final int n = GameScreen.scrollY2 / 500 % 7;
        if (GameScreen.autoPlay) {
            String s = GameScreen.labels[18];
            for (int i = 0; i < n; ++i) {
                s = new StringBuffer().append(s).append('.').toString();
            }
            GameScreen.graphics.setColor(16777215);
            drawText(0, s, 7, 320 - (fontHeight(0) + 1), 20);
        }
        else {
            GameScreen.graphics.setColor(16777215);
            int n2 = 7;
            // 9-pixel blocks on a 13-pixel pitch, centered vertically in the bottom text line. For
            // example, with font height 15 the line top is 304 and the blocks sit at y 307.
            final int n3 = 320 - (fontHeight(0) + 1) + (fontHeight(0) + 1 - 9 >> 1);
            for (int j = 0; j < n; ++j) {
                GameScreen.graphics.fillRect(n2, n3, 9, 9);
                n2 += 13;
            }
        }
    }

    private static void resetSplash() {
        GameScreen.endingFlag = false;
        GameScreen.bossActive = false;
        GameScreen.bossY = 0;
    }

    private static void initSplash() {
        GameScreen.endingFlag = true;
        GameScreen.bossX = -1;
        GameScreen.bossStartPhase = -216;
        GameScreen.bossPhase = GameScreen.bossStartPhase;
        GameScreen.bossTimer = 320;
        GameScreen.projectileX = buildTrack(0, 62, 120, null);
    }

    private static void endSplash() {
        GameScreen.projectileX = null;
        GameScreen.bossActive = true;
    }

    /**
     * Stage machine in bossY: 0 waits 3000 ticks, 1 moves bossTimer from 320 up to 94, 2 waits
     * 2000, 3 moves bossPhase from -216 to 0, 4 waits 1000, 5 waits 2000 and then sends a key
     * press, and 6 stays put. bossX is the tick time already consumed, so the recursive call below
     * can finish several stages in one frame.
     */
    private static void updateSplash() {
        if (GameScreen.bossX == -1) {
            GameScreen.bossX = GameScreen.frameTick;
            playSoundEffect(5, 1);
        }
        final int n = GameScreen.frameTick - GameScreen.bossX;
        switch (GameScreen.bossY) {
        case 0: {
            if (n < 3000) {
                return;
            }
            GameScreen.bossY = 1;
            GameScreen.bestScore = 3;
            GameScreen.bossX += 3000;
            break;
        }
        case 1: {
            if (GameScreen.bossTimer <= 94) {
                GameScreen.bossY = 2;
                break;
            }
            if (n < GameScreen.bestScore) {
                return;
            }
            final int n2 = min(n / GameScreen.bestScore, GameScreen.bossTimer - 94);
            final int bossTimer = GameScreen.bossTimer - n2;
            GameScreen.bossTimer = bossTimer;
            GameScreen.bossX += n2 * GameScreen.bestScore;
            // Steps slow down as the band rises, from 3 ticks per pixel at 320 to 14 at 94.
            GameScreen.bestScore = 3 + 11 * (bossTimer - 320) / -226;
            break;
        }
        case 2: {
            if (n < 2000) {
                return;
            }
            GameScreen.bossY = 3;
            GameScreen.bestScore = 3;
            GameScreen.bossX += 2000;
            break;
        }
        case 3: {
            if (GameScreen.bossPhase >= 0) {
                GameScreen.bossY = 4;
                break;
            }
            if (n < GameScreen.bestScore) {
                return;
            }
            final int n3 = min(n / GameScreen.bestScore, -GameScreen.bossPhase);
            final int bossPhase = GameScreen.bossPhase + n3;
            GameScreen.bossPhase = bossPhase;
            GameScreen.bossX += n3 * GameScreen.bestScore;
            // The same slowdown from 3 to 14 ticks per step, spread over bossPhase from -216 to 0.
            GameScreen.bestScore = 3 + 11 * (bossPhase - GameScreen.bossStartPhase) / -GameScreen.bossStartPhase;
            break;
        }
        case 4: {
            if (n < 1000) {
                return;
            }
            GameScreen.bossY = 5;
            GameScreen.bossX += 1000;
            break;
        }
        case 5: {
            if (n < 2000) {
                return;
            }
            GameScreen.bossY = 6;
            GameScreen.bossX += 2000;
            GameScreen.instance.keyPressed(GameScreen.clipWidth[4] - 50);
            break;
        }
        case 6: {
            return;
        }
        }
        updateSplash();
    }

    /**
     * A 132-pixel gradient band starts at y bossTimer, with black above and below it. projectileX
     * holds 5 ints per entry: the first stage, the stage it ends before, the frame, the x offset
     * from bossPhase and the y offset from the band top.
     */
    private static void drawSplash() {
        final int d = min(132, 320 - GameScreen.bossTimer);
        GameScreen.graphics.setColor(0);
        if (GameScreen.bossTimer > 0) {
            GameScreen.graphics.fillRect(0, 0, 240, GameScreen.bossTimer);
        }
        final int n;
        if ((n = 320 - (GameScreen.bossTimer + d)) > 0) {
            GameScreen.graphics.fillRect(0, GameScreen.bossTimer + d, 240, n);
        }
        drawVerticalGradient(0, GameScreen.bossTimer, 240, 132, 262913, 15064155, 66);
        for (int length = GameScreen.projectileX.length / 5, i = 0; i < length; ++i) {
            if (GameScreen.bossY >= GameScreen.projectileX[i * 5]) {
                if (GameScreen.bossY < GameScreen.projectileX[i * 5 + 1]) {
                    final int n2 = GameScreen.projectileX[i * 5 + 2];
                    final int bosspatterntimer = GameScreen.bossPhase + GameScreen.projectileX[i * 5 + 3];
                    final int y;
                    final int n3 = y = GameScreen.bossTimer + GameScreen.projectileX[i * 5 + 4];
                    drawFrame(n2, bosspatterntimer, y, 20, 0);
                    // Frame 33 also stretches image 34 from x+455 to the right screen edge while
                    // that start is still on screen.
                    if (n2 != 33 || bosspatterntimer + 455 >= 240) {
                        continue;
                    }
                    drawImageRegion(34, bosspatterntimer + 455, n3 + 86 - 47, 240 - (bosspatterntimer + 455), 47);
                }
            }
        }
    }

    private static void drawTitle() {
        switch (GameScreen.bossY) {
        case 0: {
            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(0, 0, 240, 320);
            // Anchor 3 is HCENTER|VCENTER, so the frame is centered on the screen.
            drawFrame(29, 120, 160, 3, 0);
            break;
        }
        default: {
            drawSplash();
            break;
        }
        }
    }

    /**
     * In place, fills the -1 arguments of relative moves 17-20 with n/4; for example, n of 100
     * gives 25. Absolute moves keep their values.
     */
    private static void scaleTimers(final int[] array, final int n) {
        final int n2 = n / 4;
        for (int length = array.length, i = 0; i < length; i += 2) {
            switch (array[i]) {
            case 17:
            case 18:
            case 19:
            case 20: {
                if (array[i + 1] == -1) {
                    array[i + 1] = n2;
                    break;
                }
                break;
            }
            }
        }
    }

    private static void loadLayouts(final int n) {
        loadImageGroup(10);
        GameScreen.walkFrames = buildTrack(0, 298, 624, null);
        GameScreen.attackFrames = buildTrack(0, 922, 544, null);
        GameScreen.deathFrames = buildTrack(0, 1466, 440, null);
        GameScreen.cellXs = buildTrack(0, 1906, 440, null);
        scaleTimers(GameScreen.walkFrames, n);
        scaleTimers(GameScreen.attackFrames, n);
        scaleTimers(GameScreen.deathFrames, n);
        scaleTimers(GameScreen.cellXs, n);
    }

    private static void releaseLayouts() {
        GameScreen.cellXs = null;
        GameScreen.deathFrames = null;
        GameScreen.attackFrames = null;
        GameScreen.walkFrames = null;
    }

    static {
        // PNG chunk type names, kept as bytes for comparing against chunk data.
        TRNS_CHUNK = "tRNS".getBytes();
        iendChunkType = "IEND".getBytes();
        idatChunkType = "IDAT".getBytes();
    }
}
