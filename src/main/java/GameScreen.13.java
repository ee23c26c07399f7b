import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] rgbBuffer;
    public static int bufferPos;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] chunkTypePLTE = "PLTE".getBytes();
    public static final byte[] chunkTypeTRNS = "tRNS".getBytes();
    public static final byte[] chunkTypeIEND = "IEND".getBytes();
    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
    public static byte[] imageData = new byte[65788];
    public static int dataLength;
    public static int dataOffset;
    public static int currentState = -1;
    public static int stateTimer = 0;
    public static int stateCounter = 0;
    public static boolean stateFlag;
    public static int keyCode;
    public static byte[] settings;
    public static byte[] recordData;
    public static int[] scoreTable;
    public static boolean firstOption;
    public static boolean secondOption;
    public static String[] texts = new String[138];
    public static Graphics graphics;
    public static boolean needsRedraw;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    public static int scrollOffset;
    public static int selectedItem;
    public static byte[] levelData;
    public static int[] gameClock;
    public static int resultClock;
    public static int[] inputState;
    public static int[] unitX;
    public static int[] unitY;
    public static int[] unitType;
    public static int[] unitFlags;
    public static int[] slotInfo;
    public static int[] slotTimers;
    public static int[] tweenX;
    public static int[] tweenY;
    public static int[] tweenStart;
    public static int[] tweenEnd;
    public static int[] tweenFlags;
    public static AnimSprite cursorSprite;
    public static AnimSprite[] slotSprites;
    public static boolean dragActive;
    public static int cursorX;
    public static int cursorY;
    public static int cursorSlot;
    public static boolean levelStarted;
    public static int targetX;
    public static int targetY;
    public static boolean touchMode;
    public static int touchX;
    public static int touchY;
    public static int[] stepTable;
    public static int[] reelFlags;
    public static int gamePhase;
    public static int spawnDeadline;
    public static int nextSpawnAt;
    public static int feedbackTime;
    public static int[] playField;
    public static AnimSprite[] fontLetters;
    public static int[] directionsList;
    public static int pivotYFirst;
    public static int score;
    public static int bannerWidth;
    public static boolean multiRun;

    static final class AnimSprite {
        public int posX;
        public int posY;
        public int frame;
        public int flags;
        public int sequence;
        public int tick;
        public int delay;
        public int[] frames;
    }

    private static int nextSpawnTime() {
        if (gameClock[0] >= spawnDeadline) {
            // MAX_VALUE keeps gameClock[0] >= nextSpawnAt false, so no further spawns are made.
            return Integer.MAX_VALUE;
        }

        // spawns get faster towards the middle of the round and slower again afterwards
        int stage = (gameClock[0] <= 38500 ? gameClock[0] : 77000 - gameClock[0]) / 7000;
        // For example, at clock 20000 the stage is 2, so lo is 1462 and hi is 1856. At 38500 the
        // stage peaks at 5, giving 616 to 783. Past 77000 the stage is negative, so the loop is
        // skipped and the base 2600-3300 applies.
        int lo = 2600;
        int hi = 3300;
        for (int i = 0; i < stage; i++) {
            lo = 3 * lo / 4;
            hi = 3 * hi / 4;
        }

        return gameClock[0] + randomInRange(lo, hi);
    }

    private static void setLayoutSlot(int slot, int originX, int originY) {
        playField[slot * 4] = 0;
        playField[slot * 4 + 1] = 0;
        playField[slot * 4 + 2] = originX;
        playField[slot * 4 + 3] = originY;
    }

    private static void initLayout2() {
        // three lanes, four values each: hit time, spawn time, x and y
        playField = new int[12];
        // The side lanes sit 30 pixels from the centre in multiRun, otherwise 24.
        int gap = (multiRun ? 30 : (30 - 3 * 2));
        setLayoutSlot(0, -gap, -60);
        setLayoutSlot(1, gap, -60);
        setLayoutSlot(2, 0, -94);
    }

    private static void initSlots2() {
        // per slot: lane (-1 when free), state time and golden flag
        fontLetters = new AnimSprite[12];
        directionsList = new int[36];
        for (int i = 0; i < 12; i++) {
            fontLetters[i] = new AnimSprite();
            directionsList[i * 3] = -1;
        }

        pivotYFirst = -1;
    }

    /**
     * Returns the slot just after the newest occupied one, so live slots stay one unbroken run
     * going forward from pivotYFirst. It walks backwards from the slot before the oldest and stops
     * at the first occupied slot. If that very first slot is occupied, the ring is full and -1
     * comes back. An empty ring starts at 0.
     */
    private static int findFreeSlot2() {
        if (pivotYFirst == -1) {
            return 0;
        }

        int len = fontLetters.length;
        int free = -1;
        int slot = pivotYFirst - 1;
        for (int scanned = 0; scanned < len; scanned++, slot--) {
            if (slot < 0) {
                slot = len - 1;
            }

            if (directionsList[slot * 3] != -1) {
                return free;
            }

            free = slot;
        }

        return 0;
    }

    private static boolean spawnSlot(int lane, boolean golden) {
        int slot = findFreeSlot2();
        if (slot == -1) {
            return false;
        }

        switch (lane) {
            case 0: {
                // Spawns start 44 pixels out, at the far end of the 52-pixel lane box, and move
                // toward the lane origin.
                int x0 = playField[2] - 52 + 1 + 7;
                int y0 = playField[3];
                placeSprite(fontLetters[slot], x0, y0, slot);
                setSpriteExtent(fontLetters[slot], 26, 20);
                setSpriteVelocity(fontLetters[slot], 36, false);
                break;
            }

            case 1: {
                int x0 = playField[6] + 52 - 1 - 7;
                int y0 = playField[7];
                placeSprite(fontLetters[slot], x0, y0, slot);
                setSpriteExtent(fontLetters[slot], 26, 19);
                setSpriteVelocity(fontLetters[slot], -36, false);
                break;
            }

            case 2: {
                int x0 = playField[10];
                int y0 = playField[11] - 52 + 1 + 7;
                placeSprite(fontLetters[slot], x0, y0, slot);
                setSpriteExtent(fontLetters[slot], 26, 18);
                setSpriteVelocity(fontLetters[slot], 36, true);
                break;
            }

            default:
                break;
        }

        fontLetters[slot].frame = golden ? 497 : 500;
        fontLetters[slot].flags |= 1 << 31;

        playField[lane * 4 + 1] = gameClock[0];

        directionsList[slot * 3] = lane;
        directionsList[slot * 3 + 1] = 0;
        directionsList[slot * 3 + 2] = golden ? 1 : 0;

        if (pivotYFirst == -1)
            pivotYFirst = slot;

        return true;
    }

    /**
     * When the oldest slot is freed, pivotYFirst moves forward to the next occupied slot. If none
     * is left it becomes -1, which findFreeSlot2, updateSlots and drawPlayfield read as an empty
     * ring.
     */
    private static void freeSlot(int slot) {
        directionsList[slot * 3] = -1;
        releaseSprite(fontLetters[slot]);

        if (pivotYFirst == slot) {
            int len = fontLetters.length;
            for (int scanned = 0; scanned < len; scanned++) {
                pivotYFirst = (pivotYFirst + 1) % len;
                if (directionsList[pivotYFirst * 3] != -1)
                    break;
            }

            if (directionsList[pivotYFirst * 3] == -1)
                pivotYFirst = -1;
        }
    }

    /**
     * The negative state time marks the slot as won for updateSlots.
     */
    private static void markSlotWon(int slot) {
        releaseSprite(fontLetters[slot]);
        directionsList[slot * 3 + 1] = -gameClock[0];
        // This moves 497 to 498 and 500 to 501, the first frames of the win animation.
        fontLetters[slot].frame++;
        fontLetters[slot].flags |= 1 << 31;

        int lane = directionsList[slot * 3];
        // Negating the hit time ends this press's reach and starts the lane's 52 ms cooldown.
        playField[lane * 4] = -playField[lane * 4];
        if (directionsList[slot * 3 + 2] != 0) {
            // A won golden slot adds nothing to the score. A golden slot that is lost adds 400 in
            // markSlotLost.
            score += 0;
            playSoundEffect(27, 1);
        } else {
            score += 200;
            playSoundEffect(28, 1);
        }

        score = maxInt(0, score);
    }

    private static void markSlotLost(int slot) {
        directionsList[slot * 3 + 1] = gameClock[0];

        if (directionsList[slot * 3 + 2] != 0) {
            score += 400;
            adjustMeter(2);
            // A positive feedbackTime lights the right arrow and the next reel frame for 250 ms. A
            // negative one lights the left arrow and the previous reel frame.
            feedbackTime = gameClock[0];
        } else {
            score += 0;
            adjustMeter(-5);
            feedbackTime = -gameClock[0];
        }

        score = maxInt(0, score);
    }

    private static int slotDistance(int slot) {
        switch (directionsList[slot * 3]) {
            case 0:
                return playField[2] - 1 - (fontLetters[slot].posX + 7);
            case 1:
                return fontLetters[slot].posX - 7 - (playField[6] + 1);
            case 2:
                return playField[11] - 1 - (fontLetters[slot].posY + 7);
            default:
                return 0;
        }
    }

    /**
     * Visits the ring oldest first from pivotYFirst. The state time decides the phase: 0 means
     * moving, negative means won at that clock value, positive means lost at that time.
     */
    private static void updateSlots(int lane, int hitReach) {
        if (pivotYFirst == -1)
            return;

        int len = fontLetters.length;
        int slot = pivotYFirst;
        for (int scanned = 0; scanned < len; scanned++) {
            if (directionsList[slot * 3] == lane) {
                if (directionsList[slot * 3 + 1] == 0) {
                    tickSprite(fontLetters[slot]);

                    if (slotDistance(slot) < hitReach) {
                        markSlotWon(slot);
                        // A press's reach is used up by the first, oldest slot it catches, so one
                        // press never wins two slots.
                        hitReach = 0;
                    } else if ((fontLetters[slot].flags & 0x10000000) != 268435456
                            && ((fontLetters[slot].flags & 0x40000000) != 1073741824
                            || fontLetters[slot].frames[fontLetters[slot].flags & 0xFFFF] == 1)) {
                        markSlotLost(slot);
                    }
                } else if (directionsList[slot * 3 + 1] < 0) {
                    int elapsed = gameClock[0] - -directionsList[slot * 3 + 1];
                    if (elapsed >= 104) {
                        freeSlot(slot);
                    } else {
                        // The win animation is two 52 ms frames. For example, 60 ms after the win
                        // this gives step 1, so 499 or 502 is shown. At 104 ms the slot is freed.
                        int step = elapsed / 52;
                        int frame = (directionsList[slot * 3 + 2] != 0) ? 498 : 501;
                        fontLetters[slot].frame = frame + step;
                        fontLetters[slot].flags |= 1 << 31;
                    }
                } else {
                    int elapsed = gameClock[0] - directionsList[slot * 3 + 1];
                    // A lost slot stays visible for 52 ms before its place in the ring is
                    // released.
                    if (elapsed >= 52)
                        freeSlot(slot);
                }
            }

            if (++slot >= len) {
                slot = 0;
            }
        }
    }

    /**
     * Key 131072 goes to lane 0, 65536 to lane 1 and 2097152 to lane 2.
     */
    private static void recordTime(int key) {
        switch (key) {
            case 65536:
                // A value of 0 or below lets a press start. This includes the negative cooldown
                // value, so a press during the cooldown starts fresh, while a live press is never
                // restarted.
                if (playField[4] <= 0)
                    playField[4] = gameClock[0];
                break;

            case 131072:
                if (playField[0] <= 0)
                    playField[0] = gameClock[0];
                break;

            case 2097152:
                if (playField[8] <= 0)
                    playField[8] = gameClock[0];
                break;

            default:
                break;
        }
    }

    private static void drawSymbols(int startTime, int x, int y, int direction) {
        if (startTime == 0)
            return;

        // The start time is negative once a win has been scored, so its magnitude is used.
        int elapsed = gameClock[0] - absoluteMagnitude(startTime);
        int stage = elapsed / 208;
        int first;
        if ((first = maxInt(0, stage - 1)) >= 3)
            return;

        int last = minInt(2, stage);
        int offset = 1 + first * 8;
        int frame = 503 + first;
        for (int i = first; i <= last; i++) {
            switch (direction) {
                case 0:
                    drawFrame(frame, x, y + offset, 33, direction);
                    break;
                case 1:
                    drawFrame(frame, x - offset, y - (getFrameHeight(frame) >> 1), 20, direction);
                    break;
                case 2:
                    drawFrame(frame, x, y - offset, 17, direction);
                    break;
                case 3:
                    drawFrame(frame, x + offset - getFrameWidth(frame), y - (getFrameHeight(frame) >> 1), 20, direction);
                    break;
                default:
                    break;
            }

            frame++;
            offset += 8;
        }
    }

    private static void drawFrame2() {
        int top = 0;
        if (!showsSoftBar()) {
            // The shift binds after the subtraction. Without the soft bar this gives (320 - 254)
            // >> 1 = 33, and the area runs from 33 to 287. With the soft bar the top is 0 and the
            // lower fill covers 254 to 320.
            top = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        tileSprite(37, 0, top, 240, 116);

        int groundTop = 0;
        if (!showsSoftBar()) {
            groundTop = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        int y = groundTop + 116;
        drawFrame(489, 120, y, 33, 0);
        int centerY = y + 57;
        drawFrame(490, 120, centerY, 40, 0);
        drawFrame(490, 120, centerY, 36, 4);
        drawFrame(490, 120, centerY, 20, 2);
        drawFrame(490, 120, centerY, 24, 5);

        graphics.setColor(0);
        int upperBorder = 0;
        if (!showsSoftBar()) {
            upperBorder = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        if (upperBorder > 0) {
            int borderHeight = 0;
            if (!showsSoftBar()) {
                borderHeight = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
            }
            graphics.fillRect(0, 0, 240, borderHeight);
        }

        int areaTop = 0;
        if (!showsSoftBar()) {
            areaTop = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        if (areaTop + minInt(254, 320 - (showsSoftBar() ? 19 : 0)) < 320) {
            int bottomTop = 0;
            if (!showsSoftBar()) {
                bottomTop = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
            }
            int bottomY = bottomTop + minInt(254, 320 - (showsSoftBar() ? 19 : 0));
            int heightTop = 0;
            if (!showsSoftBar()) {
                heightTop = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
            }
            graphics.fillRect(0, bottomY, 240, 320 - (heightTop + minInt(254, 320 - (showsSoftBar() ? 19 : 0))));
        }
    }

    private static void drawReels() {
        int top = 0;
        if (!showsSoftBar()) {
            top = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        int y = top + 116 + 114;
        int reel = multiRun ? 492 : 495;

        if (feedbackTime < 0) {
            if (gameClock[0] - -feedbackTime <= 250)
                reel--;
        } else if (feedbackTime > 0 && gameClock[0] - feedbackTime <= 250) {
            reel++;
        }

        drawFrame(reel, 120, y, 33, 0);

        // prevIndex is read below, so index must be at least 1. That needs currentReelIndex() >= 3
        // and a reelFlags length of at least 2.
        int index = minInt(reelFlags.length - 1, currentReelIndex() - 2);
        boolean mana1 = (reelFlags[index] & 0x80000000) == Integer.MIN_VALUE;
        drawFrame(mana1 ? 492 : 495, 226, y, 33, 0);

        int prevIndex = index - 1;
        boolean mana2 = (reelFlags[prevIndex] & 0x80000000) == Integer.MIN_VALUE;
        drawFrame(mana2 ? 492 : 495, 14, y, 33, 0);
    }

    private static void updateLane(int lane) {
        // A spawn blocks its lane for 832 ms. updateSpawns only picks lanes whose spawn time is
        // back at 0.
        if (playField[lane * 4 + 1] != 0 && gameClock[0] - playField[lane * 4 + 1] >= 832) {
            playField[lane * 4 + 1] = 0;
        }

        int hitReach = 0;
        // A lane's hit time is positive while a press is live. markSlotWon negates it, which
        // starts a 52 ms cooldown with no reach.
        if (playField[lane * 4] != 0) {
            if (playField[lane * 4] < 0) {
                if (gameClock[0] - -playField[lane * 4] >= 52) {
                    playField[lane * 4] = 0;
                }
            } else if (gameClock[0] - playField[lane * 4] >= 832) {
                playField[lane * 4] = 0;
            } else {
                // The reach grows in 8-pixel steps every 208 ms, matching the symbols drawn by
                // drawSymbols. At 0-207 ms it is 0, at 208-415 ms it is 8, and from 416 ms it is
                // 16. The press expires at 832 ms.
                hitReach = 1 + 8 * minInt(2, (gameClock[0] - playField[lane * 4]) / 208) - 1;
            }
        }

        updateSlots(lane, hitReach);
    }

    private static void updateSpawns() {
        for (int lane = 0; lane < 3; lane++) {
            updateLane(lane);
        }

        if (gameClock[0] >= nextSpawnAt) {
            boolean golden = false;
            if (randomInt(100) <= 20)
                golden = true;

            int lane = randomInt(2);
            // Starting at a random lane, the three lanes are tried in turn and only the first
            // unlocked one is used. If spawnSlot fails because the ring is full, nextSpawnAt stays
            // put and the spawn is retried next frame.
            for (int tries = 0; tries < 3; tries++) {
                if (playField[lane * 4 + 1] == 0) {
                    if (spawnSlot(lane, golden))
                        nextSpawnAt = nextSpawnTime();
                    return;
                }

                if (++lane >= 3) {
                    lane = 0;
                }
            }
        }
    }

    private static void drawPlayfield() {
        int x0 = 120 + playField[2];
        int top = 0;
        if (!showsSoftBar()) {
            top = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        int y0 = top + 116 + 114 + playField[3];
        fillFramedRect(x0 - 52, y0 - 11, 52, 22, 0, 0xFFFFFF, 1);
        drawSymbols(playField[0], x0, y0, 1);
        drawSymbols(playField[1], x0 - 52, y0, 3);

        int x1 = 120 + playField[6];
        int top1 = 0;
        if (!showsSoftBar()) {
            top1 = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        int y1 = top1 + 116 + 114 + playField[7];
        fillFramedRect(x1, y1 - 11, 52, 22, 0, 0xFFFFFF, 1);
        drawSymbols(playField[4], x1, y1, 3);
        drawSymbols(playField[5], x1 + 52, y1, 1);

        int x2 = 120 + playField[10];
        int top2 = 0;
        if (!showsSoftBar()) {
            top2 = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        int y2 = top2 + 116 + 114 + playField[11];
        fillFramedRect(x2 - 11, y2 - 52, 22, 52, 0, 0xFFFFFF, 1);
        drawSymbols(playField[8], x2, y2, 2);
        drawSymbols(playField[9], x2, y2 - 52, 0);

        if (pivotYFirst != -1) {
            int len = fontLetters.length;
            for (int slot = 0; slot < len; slot++) {
                if (directionsList[slot * 3] != -1) {
                    int x = 120 + fontLetters[slot].posX;
                    int slotTop = 0;
                    if (!showsSoftBar()) {
                        slotTop = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
                    }
                    int y = slotTop + 116 + 114 + fontLetters[slot].posY;
                    drawFrame(fontLetters[slot].frame, x, y, 3, 0);
                }
            }
        }
    }

    private static void drawStatusBar2() {
        int top = 0;
        if (!showsSoftBar()) {
            top = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        // With the lane y of -60 this is top + 181. The bar needs its last 24 pixels, starting at
        // top + 230.
        int laneBottom = top + 116 + 114 + playField[3] + 11;
        int areaTop = 0;
        if (!showsSoftBar()) {
            areaTop = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        // no room for the bar below the left and right lanes
        if (laneBottom > areaTop + minInt(254, 320 - (showsSoftBar() ? 19 : 0)) - 24) {
            return;
        }

        int barTop = 0;
        if (!showsSoftBar()) {
            barTop = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
        }
        int y0 = barTop + minInt(254, 320 - (showsSoftBar() ? 19 : 0)) - 24;
        graphics.setColor(0xDDDDDD);
        graphics.fillRect(0, y0, 240, 1);
        y0++;
        graphics.setColor(0xAAAAAA);
        graphics.fillRect(0, y0, 240, 1);
        y0++;
        graphics.setColor(0x222222);
        graphics.fillRect(0, y0, 240, 1);
        y0++;
        graphics.setColor(0x777777);
        graphics.fillRect(0, y0, 240, 1);
        y0++;
        graphics.setColor(0x1E242B);
        // The bar is 24 pixels high in total: four 1-pixel lines, this 16-pixel band, then four
        // more lines.
        graphics.fillRect(0, y0, 240, 16);

        drawFrame(42, 51, y0, 20, 0);

        int progress = maxInt(0, progressPercent());
        int blinkLeft = 0;
        int blinkRight = 0;

        if (progress == 0) {
            int blink = 0;
            // With no progress the left arrow blinks, switching every 250 ms.
            if (gameClock[0] / 250 % 2 == 1) {
                blink = 1;
            }
            blinkLeft = blink;
        } else if (feedbackTime < 0) {
            int elapsed = gameClock[0] - -feedbackTime;
            int lit = 0;
            if (elapsed <= 250) {
                lit = 1;
            }
            blinkLeft = lit;
        } else if (feedbackTime > 0) {
            int elapsed = gameClock[0] - feedbackTime;
            int lit = 0;
            if (elapsed <= 250) {
                lit = 1;
            }
            blinkRight = lit;
        }

        int arrowLeft = maxInt(0, 11);
        int arrowRight = minInt(240, 230);
        drawFrame(blinkLeft + 38, arrowLeft, y0, 20, 0);
        drawFrame(blinkRight + 40, arrowRight, y0, 24, 0);

        // The marker runs from 51 at 0 percent to 188 at 100 percent.
        int markerX = 51 + progress * 137 / 100;
        int markerY = y0 + 8;
        y0 += 16;

        graphics.setColor(0x777777);
        graphics.fillRect(0, y0, 240, 1);
        y0++;
        graphics.setColor(0xDDDDDD);
        graphics.fillRect(0, y0, 240, 1);
        y0++;
        graphics.setColor(0xAAAAAA);
        graphics.fillRect(0, y0, 240, 1);
        y0++;
        graphics.setColor(0x222222);
        graphics.fillRect(0, y0, 240, 1);

        drawFrame(43, markerX, markerY, 3, 0);
    }

    private static void drawBanner() {
        if (!showsSoftBar())
            return;

        // The width allows 3 pixels of padding and a 1-pixel border on each side of the digits.
        int width = bannerWidth + 6 + 2;
        int x, y;
        if ((showsSoftBar() ? 19 : 0) > 0) {
            x = 120 - (width >> 1);
            y = 301;
        } else {
            x = 240 - width;
            y = -3;
        }

        int upOffset;
        if ((showsSoftBar() ? 19 : 0) <= 0) {
            int top = 0;
            if (!showsSoftBar()) {
                top = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
            }
            int laneBottom = top + 116 + 114 + playField[3] + 11;
            int areaTop = 0;
            if (!showsSoftBar()) {
                areaTop = 320 - minInt(254, 320 - (showsSoftBar() ? 19 : 0)) >> 1;
            }
            if (laneBottom <= areaTop + minInt(254, 320 - (showsSoftBar() ? 19 : 0)) - 24)
                upOffset = 4;
            else
                upOffset = 1;
        } else
            upOffset = 1;

        drawFrame(506, 239, 320 - upOffset, 40, 0);

        drawPanel(x, y, width, 22, 0xDDDDDD, 1, 0xAAAAAA, 1, 0x777777, 1, 0);

        int numberX = x + 3 + 1 + bannerWidth;
        drawNumber(3, score, 0, numberX, y + 3 + 1, 24);
    }

    private static void startGame() {
        showMessage(1, texts[137], -1);
        // settings[7] marks that the first start has happened. It is saved at once so runComment
        // is shown only once.
        if (settings[7] == 0) {
            settings[7] = 1;
            persistSettings();
            runComment();
        }
    }

    private static void initGame6() {
        loadImageGroup(13);
        loadSprite(17);
        loadSoundGroup(8);
        spawnDeadline = -1;
        feedbackTime = 0;
        score = 0;
        // The digit area is sized for 99999.
        bannerWidth = measureDigits(3, 99999, 0);
        initLayout2();
        initSlots2();
        levelStarted = false;
    }

    /**
     * Releases only the sprites of live slots, then drops the ring and the lane table together.
     */
    private static void disposeSlots() {
        int len = fontLetters.length;
        for (int i = 0; i < len; i++) {
            if (directionsList[i * 3] != -1) {
                releaseSprite(fontLetters[i]);
            }

            fontLetters[i] = null;
        }

        directionsList = null;
        fontLetters = null;
        playField = null;
        stopSoundGroupSafe(8);
    }

}
