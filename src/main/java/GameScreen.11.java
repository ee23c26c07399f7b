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
