import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] crcTable;
  public static int chunkOffset;
  public static int chunkLength;
  public static int chunkType;
  public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
  public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
  public static final byte[] CHUNK_IEND = "IEND".getBytes();
  public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
  public static byte[] imageBuffer = new byte[65788];
  public static int resourceOffset;
  public static int resourceLength;
  public static int currentScreen = -1;
  public static int frameCounter = 0;
  public static int pendingAction;
  public static int repaintCount;
  public static boolean soundEnabled;
  public static byte[] saveData;
  public static byte[] resourceData;
  public static short[] frameTable;
  public static int[] frameOffsets;
  public static boolean vibrationEnabled;
  public static boolean paused;
  public static String[] labels = new String[138];
  public static Image backBuffer;
  public static Graphics graphics;
  public static boolean needsRedraw;
  public static boolean hudDirty;
  public static int keyState;
  public static int keyPressed;
  public static int keyReleased;
  public static int lastKey;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static boolean showFps;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  public static byte[] levelData;
  public static boolean levelLoaded;
  public static boolean levelComplete;
  public static int[] timers;
  public static int lastTick;
  public static int[] playerState;
  public static int[] waveTable;
  public static int[] slotTable;
  public static int[] edgeData;
  public static int[] unitOrder;
  public static int[] unitData;
  public static int[] attackSlots;
  public static int[] modeTrack0;
  public static int[] modeTrack2;
  public static int[] modeTrack3;
  public static int[] modeTrack1;
  public static int[] mapTrack;
  public static Actor cursor2;
  public static Actor[] units;
  public static boolean drawGrid;
  public static int slotIconFrame;
  public static int scrollLimit;
  public static int scrollSpeed;
  public static boolean initialized;
  public static boolean bonusMode;
  public static int[] idleFrames;
  public static int[] walkFrames;
  public static int gameState;
  public static int lastHintTime;
  public static int score;
  public static int bestScore;
  public static int level;
  public static int lives;
  public static int difficulty;
  public static int combo;
  public static int bonus;
  public static int stageIndex;
  public static int menuIndex;
  public static int menuOffset;

  private static void drawStatusLine(int centerX, int y) {
        if (isInSpeedRange()) {
            drawFrame(378, centerX, y, 17, 0);
            y += 30 + 2;
            int vHUD = roundToHundreds(playerState[16]);
            // `+` binds before `>>`, so this halves the combined width of the 16-pixel icon and
            // the number. Example: a 40-pixel number starts 28 left of centerX.
            int startX = centerX - (16 + measureNumberWidth(16, vHUD, 0) >> 1);
            drawFrame(28, startX, y, 20, 0);
            startX += 16;
            drawNumber(16, vHUD, 0, startX, y, 20);
            return;
        }

        drawFrame(379, centerX, y, 17, 0);
    }
  private static void setupSlotIcons(int slotIndex) {
        switch (edgeData[slotIndex * 6 + 5]) {
            case 'P':
                slotIconFrame = 357;
                break;
            case 'p':
                slotIconFrame = 358;
                break;
            default:
                slotIconFrame = 356;
                break;
        }

        playerState[21] = 350;
        // Steps of 2 keep frame N free for its companion N + 1, which drawHudIcons draws next to
        // it. playerState[23] uses the same pairing.
        playerState[21] = playerState[21] + (randomInt(2) << 1);

        playerState[22] = 359;
        playerState[22] = playerState[22] + randomInt(1);

        playerState[23] = 361;
        playerState[23] = playerState[23] + (randomInt(4) << 1);

        drawGrid = false;
    }

  private static void drawHeaderBackdrop(int offset) {
        int verticalOffset = 25 + offset;
        // Paints the gap above the backdrop black when it is pushed down. The three tiles span 50
        // + 140 + 50 = 240.
        if (verticalOffset > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, verticalOffset);
        }

        tileSprite(371, 0, verticalOffset, 50, 221);
        tileSprite(372, 50, verticalOffset, 140, 221);
        tileSprite(373, 190, verticalOffset, 50, 221);
        drawFrame(374, 109, verticalOffset, 20, 0);
    }

  private static int measureHudOverflow() {
        int a = 0, b = 0;

        if (playerState[21] != -1) {
            // Each term is an icon's height above the HUD anchor. The added offsets must match
            // those in drawHudIcons.
            a = 56 + getFrameHeight(playerState[21]);
        }

        b = maxInt(b, a);
        a = 0;

        if (slotIconFrame != -1) {
            a = getFrameHeight(slotIconFrame);
        }

        b = maxInt(b, a);
        a = 0;

        if (playerState[22] != -1) {
            a = 83 + getFrameHeight(playerState[22]);
        }

        b = maxInt(b, a);
        a = 0;

        if (playerState[23] != -1) {
            a = 94 + getFrameHeight(playerState[23]);
        }

        b = maxInt(b, a);
        a = 0;

        if (playerState[21] + 1 != -1) {
            a = 67 + getFrameHeight(playerState[21] + 1);
        }

        b = maxInt(b, a);
        a = 0;
        // Returns how far the tallest icon reaches above y 246, or 0. Callers shift the backdrop
        // and icons down by it.
        if (b > 246) {
            a = b - 246;
        }

        return a;
    }

  private static void drawHudIcons(int offset) {
        int x = 7;
        if (playerState[0] == 5) {
            // Slides the icons in over 250 ms in mode 5. Example: 125 ms elapsed gives x 3, and x
            // stops at 7.
            x = minInt(7, (timers[0] - playerState[1]) * 7 / 250);
        }

        int anchor = 246 + offset;
        if (playerState[21] != -1) {
            drawFrame(playerState[21], x + 63, anchor - 56, 36, 0);
        }

        if (slotIconFrame != -1) {
            drawFrame(slotIconFrame, x, anchor, 36, 0);
        }

        if (playerState[22] != -1) {
            drawFrame(playerState[22], x + 26, anchor - 83, 36, 0);
        }

        if (drawGrid) {
            if (playerState[23] + 1 != -1) {
                drawFrame(
                        playerState[23] + 1,
                        x + 49,
                        anchor - 94,
                        36,
                        0
                );
            }
        } else if (playerState[23] != -1) {
            drawFrame(playerState[23], x + 49, anchor - 94, 36, 0);
        }

        if (playerState[21] + 1 != -1) {
            drawFrame(playerState[21] + 1, x + 22, anchor - 67, 36, 0);
        }
    }

  private static void drawBadgeRow() {
        int width = 7 + getFrameWidth(slotIconFrame);
        // Centres the badge in the span right of the slot icon. Example: icon 50 wide gives width
        // 57 and x = 57 + 91 = 148.
        int x = width + (240 - width >> 1);
        int y = 246;

        drawFrame(playerState[24], x, y, 33, 0);
        if (playerState[0] == 7) {
            // Places the status line 24 above the badge, but never above the top of the screen.
            y = maxInt(y - getFrameHeight(playerState[24]) - 24, 0);
            drawStatusLine(x, y);
        }
    }

  private static void renderPlayingFrame() {
        if (hudDirty) {
            int overflow = measureHudOverflow();
            drawHeaderBackdrop(overflow);
            drawHudIcons(overflow);
            drawBadgeRow();
        }

        drawOverlay();
        drawSoftKeys(-1, -1);
    }

  private static void startMainMenu() {
        openDialog(1, labels[121], -1);
        // saveData[4] is a once-only flag: options are synced just the first time.
        if (saveData[4] == 0) {
            saveData[4] = 1;
            syncOptions();
            updateFlagsB();
        }
    }

  private static void initNewGame() {
        loadSprite(12);
        loadGroup(9);
        loadSprite(14);
        loadSoundGroup(4);
        loadSprite(11);
        playerState = new int[25];

        playerState[0] = 1;
        playerState[1] = timers[0];

        loadLayouts(32);
        loadLevelData();
        initEnemies();
        unitData = readIntTable(0, 4854, 348, (int[]) null);
        attackSlots = readIntTable(0, 5202, 332, (int[]) null);
        initSlots();
        initialized = true;
        scrollLimit = 400;
        scrollSpeed = 150;
        // Time limit compared against timers[0] in tickGameLogic. playerState[1] holds the start
        // time in that same clock.
        timers[1] = 90000;
    }

  private static void releaseGameData() {
        modeTrack0 = null;
        attackSlots = null;
        unitData = null;
        unitOrder = null;

        for (int i = 0; i < 10; i++) {
            if (edgeData[i * 6] != 0) {
                resetTween(units[i]);
            }
            units[i] = null;
        }

        edgeData = null;
        units = null;
        resetTween(cursor2);
        cursor2 = null;
        slotTable = null;
        waveTable = null;
        releaseLayouts();
        playerState = null;
        stopSoundGroupSafe(4);
    }

  private static void updateStageByMode(int keys) {
        switch (playerState[0]) {
            case (byte) 1:
                handleKeyInput(keys);
                return;
            case (byte) 6:
                handleFireKey(keys);
                break;
        }
    }

  private static boolean isTapAccepted(int code1) {
        boolean b1 = false;

        switch (playerState[0]) {
            case (byte) 1:
                b1 = handleCursorKey(code1);
                break;
            case (byte) 6:
                b1 = handleToggleKey(code1);
                break;
            default:
                // Outside modes 1 and 6, a code is accepted only when bit 0x8000000 is set.
                b1 = (code1 & 0x8000000) == 0x8000000;
                break;
        }
        return b1;
    }

  private static boolean tickGameLogic() {
        if (gameState == 1) {
            if (!checkDialogTimeout()) {
                if (!isSelected()) {
                    openDialog(3 - (randomInt(1) == 1 ? 1 : 0), substituteArgument(labels[122],
                            formatCount(computeScaledSize())), -1);
                } else {
                    initSlotDefaults(timers);
                }
            }
            return true;
        }
        if (gameState == 2 || gameState == 3) {
            if (!checkDialogTimeout()) {
                initSlotDefaults(timers);
            }
            return true;
        }
        updateGameLogic();
        switch (playerState[0]) {
            case (byte) 1:
                needsRedraw = true;
                hudDirty = true;
                // In mode 1 the round ends when time runs out, or when all four counters have
                // reached zero.
                if (gameState != 5 && gameState != 6) {
                    if (timers[0] >= timers[1]) {
                        openDialog(6 - (randomInt(1) == 1 ? 1 : 0), labels[123], 3000);
                    } else if (playerState[18] <= 0
                            && playerState[19] <= 0
                            && playerState[6] <= 0
                            && playerState[7] <= 0) {
                        openDialog(6 - (randomInt(1) == 1 ? 1 : 0), labels[124], 3000);
                    }
                } else {
                    return checkDialogTimeout();
                }
                break;
            case (byte) 6:
                updateProgress();
                break;
            case (byte) 5:
                // Mode 5 lasts 250 of timers[0] from the start time in playerState[1], matching
                // the slide-in in drawHudIcons.
                if (timers[0] - playerState[1] >= 250) {
                    stepTicks(6);
                    playerState[17] = timers[0];
                }
                needsRedraw = true;
                hudDirty = true;
                break;
            case (byte) 7:
                if (timers[0] - playerState[1] >= 2000) {
                    finishLevelStep(isInSpeedRange());
                }
                break;
            default:
                needsRedraw = true;
                hudDirty = true;
                break;
        }
        // Fires once, on the tick where the time left drops to 10000 or below. The second test
        // equals timers[1] - lastTick > 10000, so it needs lastTick to be the previous tick's
        // timers[0]. Example: limit 90000, lastTick 79990, now 80010 gives 9990 left and 10010
        // before, so the sound plays; later ticks fail the second test.
        if (timers[1] - timers[0] <= 10000
                && timers[1] - timers[0] + (timers[0] - lastTick) > 10000) {
            playSoundEffect(42, 1);
        }
        return true;
    }

  private static void renderGame() {
        switch (playerState[0]) {
            case (byte) 1:
            case (byte) 2:
            case (byte) 3:
            case (byte) 4:
            case (byte) 8:
                drawScreen();
                return;
            case (byte) 6:
            case (byte) 5:
            case (byte) 7:
                renderPlayingFrame();
                return;
            default:
                return;
        }
    }

  private static void resetCursorState() {
        // Rightward direction code (524288) at column 0.
        playerState[8] = 524288;
        playerState[9] = 0;
    }

  private static void initWaveTable() {
        waveTable = new int[6];
        waveTable[0] = 391;
        waveTable[1] = 500;
        waveTable[2] = 394;
        waveTable[3] = 600;
        waveTable[4] = 397;
        waveTable[5] = 750;
    }

  private static int countUnitsOfType(int mode) {
        int count = 0;

        for (int i = 0; i < 4; i++) {
            int a = -1;
            if (unitData[i * 8] != -1) {
                a = -1;
                // A negative field 3 stores the negated time from which the unit counts as ready.
                // Example: -5000 becomes ready at timers[0] 5000. Zero, set at spawn, is never
                // ready.
                if (unitData[i * 8 + 3] < 0 && timers[0] >= -unitData[i * 8 + 3]) {
                    a = edgeData[unitData[i * 8] * 7 + 1];
                }

                if (a == mode) {
                    count++;
                }
            }
        }
        return count;
    }

  private static void initSlotTable() {
        slotTable = new int[30];

        for (int i = 0; i < 6; i++) {
            // Six slots of 5 ints: [0] mode or -1 if free, [2] count, [4] reward amount.
            slotTable[i * 5] = -1;
            slotTable[i * 5 + 4] = 0;
        }
    }

  private static int allocSlot(int mode) {
        for (int i = 0; i < 6; i++) {
            if (slotTable[i * 5] == -1) {
                // Marks the slot used with a count of 1. Returns -1 when all six are taken.
                slotTable[i * 5] = mode;
                slotTable[i * 5 + 2] = 1;
                return i;
            }
        }
        return -1;
    }

  private static void initUnitsAndSlots() {
        if (isSelected() || difficulty > 1) {
            // The edge table depends on isSelected() or a difficulty above 1.
            edgeData = readIntTable(0, 6378, 172, (int[]) null);
        } else {
            edgeData = readIntTable(0, 6206, 172, (int[]) null);
        }

        units = new Actor[4];
        unitData = new int[32];
        unitOrder = new int[4];

        for (int i = 0; i < 4; i++) {
            units[i] = new Actor();
            unitData[i * 8] = -1;
            unitOrder[i] = -1;
        }

        playerState[6] = 4;

        int a = -1;
        if (playerState[6] > 0) {
            // The first spawn comes randRange(500, 5500) after now.
            a = timers[0] + randomRange(500, 5500);
        }

        playerState[7] = a;
    }

  private static boolean spawnNextUnit() {
        if (playerState[6] <= 0) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            if (unitData[i * 8] == -1) {
                initTween(units[i], 30, 455, i);

                units[i].frame = 111 - 18;

                // The top flag bit is set with each frame change shown here.
                units[i].flags |= Integer.MIN_VALUE;

                // Field 0 indexes edgeData, field 3 = 0 means not yet ready, and field 5 is the
                // unit's queue position.
                unitData[i * 8] = randomInt(edgeData[0] - 1);

                unitData[i * 8 + 1] = 1;

                switch (randomInt(2)) {
                    case (byte) 1:
                        unitData[i * 8 + 7] = 80;
                        break;
                    case (byte) 2:
                        unitData[i * 8 + 7] = 112;
                        break;
                    default:
                        unitData[i * 8 + 7] = 40;
                        break;
                }

                unitData[i * 8 + 6] = 0;
                setTweenTrack(units[i], walkFrames);

                unitData[i * 8 + 2] = -2;
                unitData[i * 8 + 3] = 0;
                unitData[i * 8 + 4] = -1;

                // Uses the queue position equal to the number of units already out. This holds
                // only while releaseUnitSlot keeps unitOrder packed. Example: with 4 left,
                // position 0.
                int slot = 4 - playerState[6];
                unitOrder[slot] = i;
                unitData[i * 8 + 5] = slot;
                playerState[6]--;
                return true;
            }
        }

        return false;
    }

  private static void releaseUnitSlot(int index) {
        if (unitData[index * 8] == -1) {
            return;
        }
        // A unit whose field 4 is set is not released.
        if (unitData[index * 8 + 4] != -1) {
            return;
        }
        // -1 in field 0 marks the unit slot free for spawnNextUnit.
        unitData[index * 8] = -1;
        resetTween(units[index]);
        playerState[6]++;

        int i;

        // Closes the gap in unitOrder and rewrites each moved unit's position field so that
        // unitOrder stays packed from index 0. Example: order [2,0,3,-1], removing unit 0 at
        // position 1 gives [2,3,-1,-1], and unit 3 gets position 1.
        for (i = unitData[index * 8 + 5]; i < 3 && unitOrder[i + 1] != -1; i++) {
            unitOrder[i] = unitOrder[i + 1];
            unitData[unitOrder[i] * 8 + 5] = i;
        }

        unitOrder[i] = -1;

        // The count just rose from 0, so spawning had stopped and its timer is re-armed. Any other
        // count keeps its pending time.
        if (playerState[6] == 1) {
            playerState[7] = -1;
            if (playerState[6] > 0) {
                playerState[7] = timers[0] + randomRange(500, 5500);
            }
        }
    }

  private static void initAttackSlots() {
        attackSlots = new int[12];

        for (int i = 0; i < 4; i++) {
            // Four columns of 3 ints, all -1 when empty; [2] holds a slotTable index.
            attackSlots[i * 3] = -1;
            attackSlots[i * 3 + 1] = -1;
            attackSlots[i * 3 + 2] = -1;
        }

        playerState[5] = 4;
    }

  private static void initMapScreen() {
        mapTrack = readIntTable(0, 7462, 192, (int[]) null);
        modeTrack0 = readIntTable(0, 6550, 184, (int[]) null);
        modeTrack2 = readIntTable(0, 6734, 184, (int[]) null);
        modeTrack3 = readIntTable(0, 6918, 272, (int[]) null);
        modeTrack1 = readIntTable(0, 7190, 272, (int[]) null);
        cursor2 = new Actor();
        // playerState[9], when nonzero, overrides [8]. Both pack a direction code in the high 16
        // bits and a column 0..3 in the low 16 bits. 524288 moves right and starts mode 1; any
        // other code starts mode 3.
        playerState[0] = ((playerState[9] != 0 ? playerState[9] : playerState[8]) & 0xFFFF0000) == 524288 ? 1 : 3;
        // A column's centre is 30 + column * 60. Example: column 2 is at x 150. The y is 60 * 3 -
        // 72 = 108.
        initTween(cursor2, 30 + ((playerState[9] != 0 ? playerState[9] : playerState[8]) & 0x0000FFFF) * 60, 60 * 3 - 72, 0);
        cursor2.frame = playerState[0] == 1 ? 430 : 422;
        cursor2.flags |= Integer.MIN_VALUE;
        drawGrid = false;

        setTweenTrack(cursor2, playerState[0] == 1 ? modeTrack1 : modeTrack3);
        playerState[1] = -1;
        playerState[2] = -1;
        playerState[3] = -1;
        playerState[4] = 0;
    }

  private static void mapGo(int direction) {
        switch (direction) {
            case 65536:
                if ((playerState[8] & 0xFFFF0000) == 262144) {
                    // When reversing from leftward (262144), targets the first column strictly
                    // right of the cursor. Example: x 90 gives (90 + 30) / 60 = 2. 7 - 4 = 3 is
                    // the last column.
                    playerState[8] = 524288 | minInt(7 - 4, maxInt(0, minInt((cursor2.x + 30) / 60, 7 - 4)));
                } else {
                    int x = playerState[8] & 0x0000FFFF;
                    if (x < 7 - 4) {
                        playerState[8] = 524288 | x + 1;
                    }
                }
                return;
            case 131072:
                if ((playerState[8] & 0xFFFF0000) == 524288) {
                    // Mirror of the right case: the minus 1 makes a cursor sitting on a centre
                    // pick the column to its left. Example: x 90 gives 59 / 60 = 0.
                    playerState[8] = 262144 | maxInt(0, maxInt(0, minInt((cursor2.x - 30 - 1) / 60, 7 - 4)));
                } else {
                    int x = playerState[8] & 0x0000FFFF;
                    if (x > 0) {
                        playerState[8] = 262144 | x - 1;
                    }
                }
                return;
            case 1048576:
                int b = playerState[8] & 0x0000FFFF;
                int a = maxInt(0, minInt(cursor2.x / 60, 7 - 4));
                if (a < b) {
                    b = maxInt(0, minInt((cursor2.x - 30) / 60, 7 - 4)) + 1;
                } else if (a > b) {
                    b = maxInt(0, minInt((cursor2.x + 30 - 1) / 60, 7 - 4)) - 1;
                }
                // The chosen column is clamped to 0..3, like every other result in mapGo.
                playerState[8] = 131072 | b;
                return;
            case 2097152:
                int b1 = maxInt(0, minInt((30 + (playerState[8] & 0x0000FFFF) * 60) / 60, 7 - 4));
                int b2 = maxInt(0, minInt(cursor2.x / 60, 7 - 4));
                if (b2 < b1) {
                    b1 = maxInt(0, minInt((cursor2.x - 30) / 60, 7 - 4)) + 1;
                } else if (b2 > b1) {
                    b1 = maxInt(0, minInt((cursor2.x + 30 - 1) / 60, 7 - 4)) - 1;
                }
                playerState[8] = 65536 | b1;
                return;
        }

    }


  private static int findLinkedSlot(int mode) {
        if (playerState[1] != -1 && slotTable[playerState[1] * 5 + 2] > 0 && slotTable[playerState[1] * 5] == mode) {
            return 0;
        }
        if (playerState[2] != -1 && slotTable[playerState[2] * 5 + 2] > 0 && slotTable[playerState[2] * 5] == mode) {
            return 1;
        }
        return -1;
    }

  private static boolean isUnitAttackReady(int index) {
        int a = -1;

        if (unitData[index * 8 + 3] < 0 && timers[0] >= -unitData[index * 8 + 3]) {
            a = edgeData[unitData[index * 8] * 7 + 1];
        }

        boolean ready = false;
        if (a != -1 && findLinkedSlot(a) != -1) {
            ready = true;
        }

        return ready;
    }

  private static boolean claimSlot(int slotIndex) {
        if (playerState[2] == -1) {
            playerState[2] = slotIndex;
            return true;
        }
        if (playerState[1] == -1) {
            playerState[1] = slotIndex;
            return true;
        }

        return false;
    }

  private static void releaseSelectedSlots() {
        if (playerState[1] != -1 || playerState[2] != -1) {
            playSoundEffect(18, 1);
        }

        if (playerState[2] != -1) {
            slotTable[playerState[2] * 5] = -1;
            playerState[2] = -1;
        }
        if (playerState[1] != -1) {
            slotTable[playerState[1] * 5] = -1;
            playerState[1] = -1;
        }
    }

  private static void checkPairedSelection() {
        if (playerState[1] != -1 && playerState[2] != -1
                && slotTable[playerState[2] * 5 + 2] <= 0
                && slotTable[playerState[1] * 5 + 2] <= 0) {
            boolean first = false;
            if (playerState[3] == -1) {
                first = true;
            }

            playerState[3] = timers[0];

            // Shows the hint on the first detection, and afterwards only if 4000 have passed since
            // lastHintTime. playerState[3] records when the pair was last seen.
            if (first || timers[0] - lastHintTime >= 4000) {
                openDialog(4, labels[128], 2000);
            }
        }
    }

  private static void queueSelection(int mode) {
        int a;

        if (playerState[1] != -1 && playerState[2] != -1) {
            return;
        }
        if ((a = allocSlot(mode)) == -1) {
            return;
        }
        // Cannot fail here: the first return guarantees an empty selection, and claimSlot fills
        // playerState[2] before [1].
        if (claimSlot(a)) {
            playSoundEffect(17, 1);
        }
    }

  private static void unlinkUnitSlot(int index) {
        int a = -1;

        if (unitData[index * 8 + 3] < 0 && timers[0] >= -unitData[index * 8 + 3]) {
            a = edgeData[unitData[index * 8] * 7 + 1];
        }

        if (a == -1) {
            return;
        }
        // Hands the matching selected slot to spawnEnemy and empties that selection.
        switch (findLinkedSlot(a)) {
            case 0:
                spawnEnemy(index, playerState[1]);
                playerState[1] = -1;
                return;
            case 1:
                spawnEnemy(index, playerState[2]);
                playerState[2] = -1;
        }

    }

  private static void collectAttackReward(int col) {
        int b;

        if (attackSlots[col * 3 + 2] != -1 && claimSlot(b = attackSlots[col * 3 + 2])) {
            if (slotTable[b * 5 + 4] != 0) {
                // The top bit is cleared before the amount is shown and added.
                int a = slotTable[b * 5 + 4] & 0x7fffffff;

                int h = measureAmount(16, a, 0, 28);

                // Centres the reward label on column col and clamps it to the 240-wide screen.
                // Example: col 2 with h 40 gives x 130.
                spawnEffect(a, maxInt(0, minInt(30 + col * 60 - (h >> 1), 240 - h)), 121);

                playerState[4] += a;
                slotTable[b * 5 + 4] = 0;
            }

            attackSlots[col * 3 + 2] = -1;

            playSoundEffect(43, 1);
        }
    }


  private static boolean setScreenMode(int target) {
        // Returns false only when already in the target mode; callers then act on the arrival.
        // Returns true while a transition started here is still running.
        if (playerState[0] == target) {
            return false;
        }
        if (drawGrid) {
            return true;
        }
        playerState[0] = target;
        // drawGrid marks a mode transition in progress until finishScreenTransition installs the
        // new mode's track.
        drawGrid = true;
        switch (playerState[0]) {
            case 0:
                seekTweenLabel(cursor2, 6);
                break;
            case 3:
                seekTweenLabel(cursor2, 5);
                break;
            case 1:
                seekTweenLabel(cursor2, 7);
                break;
            case 2:
                seekTweenLabel(cursor2, 8);
                break;
        }
        return true;
    }

  private static void finishScreenTransition() {
        if (!drawGrid) {
            return;
        }
        drawGrid = false;
        switch (playerState[0]) {
            case 0:
                setTweenTrack(cursor2, modeTrack0);
                return;
            case 3:
                setTweenTrack(cursor2, modeTrack3);
                return;
            case 1:
                setTweenTrack(cursor2, modeTrack1);
                return;
            case 2:
                setTweenTrack(cursor2, modeTrack2);
                return;
        }
    }

  private static boolean advanceCursorToward(Actor sp) {
        int targetX;

        if ((targetX = 30 + ((playerState[9] != 0 ? playerState[9] : playerState[8]) & 0x0000FFFF) * 60) == sp.x) {
            return true;
        }
        switch (playerState[0]) {
            case 3:
                // Returns true once the cursor has reached or passed the target in its current
                // direction.
                if (targetX > sp.x) {
                    return true;
                }
                break;
            case 1:
                if (targetX < sp.x) {
                    return true;
                }
                break;
        }

        int nX = sp.frame + 1;
        // Loops through seven frames: 431..437 in mode 1, 423..429 otherwise. Example: after 437
        // comes 431.
        if (nX > (playerState[0] == 1 ? 431 : 423) + 7 - 1) {
            nX = playerState[0] == 1 ? 431 : 423;
        }

        sp.frame = nX;
        sp.flags |= Integer.MIN_VALUE;
        return false;
    }

  private static void animateCursorSlide() {
        // Acts only when the cursor is idle: flag 0x10000000 clear, and either 0x40000000 clear or
        // the current track entry equals 1.
        if ((cursor2.flags & 0x10000000) != 0x10000000
                && ((cursor2.flags & 0x40000000) != 0x40000000 || cursor2.track[cursor2.flags & 0x0000FFFF] == 1)) {
            int b;
            if ((b = 30 + ((playerState[9] != 0 ? playerState[9] : playerState[8]) & 0x0000FFFF) * 60) == cursor2.x) {
                // Once the cursor sits on the target column, the direction code picks the mode.
                // Codes 65536 and 131072 also apply the pending action once that mode is already
                // current.
                switch ((playerState[9] != 0 ? playerState[9] : playerState[8]) & 0xFFFF0000) {
                    case 65536:
                        if (!setScreenMode(0)) {
                            applyPending();
                            return;
                        }
                        break;
                    case 131072:
                        if (!setScreenMode(2)) {
                            applyPending();
                            return;
                        }
                        break;
                    case 262144:
                        if (!setScreenMode(3)) {
                            return;
                        }
                        break;
                    case 524288:
                        if (!setScreenMode(1)) {
                            return;
                        }
                        break;
                }
            } else {
                // Not yet on target: turn toward it. If already facing that way, jump to track
                // label 2.
                if (!setScreenMode(b > cursor2.x ? 1 : 3)) {
                    seekTweenLabel(cursor2, 2);
                }
            }
        }

        runTweenTrack(cursor2, 5);
        if ((cursor2.flags & 0x10000000) != 0x10000000
                && ((cursor2.flags & 0x40000000) != 0x40000000 || cursor2.track[cursor2.flags & 0x0000FFFF] == 1)) {
            if (drawGrid) {
                finishScreenTransition();
            }
            // Re-runs the decision in the same call when the step leaves the cursor idle again, so
            // a finished transition can chain into the next move.
            animateCursorSlide();
        }
    }

  /** Animated object: position, current frame, state flags and its frame track. */
  static class Actor {
        public int x;
        public int y;
        /**
         * The low 16 bits of flags index into track, and the top bit is set whenever frame
         * changes.
         */
        public int frame;
        public int flags;
        public int timer;
        public int delay;
        public int layer;
        public int[] track;
    }
}
