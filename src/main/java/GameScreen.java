import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * All fields and helpers are static, so frames, players and the decode buffers are shared by every
 * caller, and loading and encoding are not reentrant.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] crcTable;
    public static int crc;
    public static int pngWritePos;
    public static int pngLength;
    public static final byte[] ihdrTag = "IHDR".getBytes();
    public static final byte[] paletteChunkType = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] iendChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * This holds one chunk's data at a time, which limits every PNG chunk to 4096 bytes.
     */
    public static byte[] readBuffer = new byte[4096];
    /**
     * This holds the raw pixels at its end and the PNG being built at its start.
     */
    public static byte[] pixelBuffer = new byte[65788];
    public static int framePalette;
    public static boolean transposed;
    public static int rawFrameWidth;
    public static int rawFrameHeight;
    public static byte[] rawPixelCopy = new byte[65788];
    public static int rawPixelStart;
    public static Image[] frames = new Image[519];
    public static int[] frameFlags = new int[519];
    public static int rawStartShift;
    public static boolean[] soundGroupLoaded;
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static boolean soundReady = false;
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int cachedFontStyle = -1;
    public static int cachedFontTick = -1;
    public static Graphics cachedFontTarget = null;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int frameTick;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static boolean keyRepeatEnabled;
    public static int clipHeight;
    public static boolean soundEnabled;
    public static int textBlockX;
    public static int textBlockY;
    public static int scrollX;
    public static int scrollY;
    public static int lineCount;
    public static int[] savedClip = new int[4];
    public static byte[] saveData;
    public static byte[] soundTypes;
    public static short[] shortTable;
    public static int[] intTable;
    public static boolean softKeysHidden;
    public static boolean inMenu;
    public static boolean inGameMenu;
    public static int pressedKey;
    public static DataInputStream dataStream;
    public static String[] labels = new String[138];
    public static int[] counters = new int[20];
    public static boolean[] flagArray = new boolean[111];
    public static boolean[] keysDown = new boolean[20];
    public static int textIndex = 0;
    public static boolean hasKeyUp;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics graphics;
    public static boolean loading = false;
    public static boolean anyKeyPressed;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean needsRedraw;
    public static boolean repaintAll;
    public static boolean running;
    public static boolean firstFrame;
    public static boolean gameOver;
    public static boolean levelDone;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int gameState;
    public static Object lock = new Object();
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static boolean softKeyHeld;
    public static int nextState;
    public static String currentText;
    public static int[] menuStack = new int[5];
    public static int[] savedCursorStack = new int[5];
    public static int[] menuItemIds = new int[8];
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int itemHeight;
    public static int selection;
    public static int prevSelection;
    public static int dialogType;
    public static int dialogResult;
    public static int[] menuIds;
    public static String[] menuItems;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int[] history = new int[100];
    public static String[] messages = new String[100];
    public static String[] messageTitles = new String[100];
    public static boolean textWrapped;
    public static int pageIndex;
    public static int pageCount;
    public static int lineIndex;
    public static int linesPerPage;
    public static int scrollPos;
    public static int scrollMax;
    public static int scrollSpeed;
    public static int arrowTimer;
    public static int blinkTimer;
    public static int fadeAlpha;
    public static int fadeStep;
    public static int fadeTarget;
    public static int transitionTimer;
    public static String titleText;
    public static String subtitleText;
    public static int score;
    public static boolean newRecord;
    public static int splashStepTicks;
    public static int level;
    public static int levelCount;
    public static int lives;
    public static byte[] recordData;
    public static byte[] levelData;
    public static boolean recordLoaded;
    public static Random randomSource;
    public static boolean levelLoaded;
    public static int mapWidth;
    public static int[] mapTiles;
    public static int mapHeight;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entitySpeedX;
    public static int[] entitySpeedY;
    public static int[] entityType;
    public static int[] entityState;
    public static int[] entityTimer;
    public static int[] entityFrame;
    public static int[] entityWidth;
    public static int[] entityHeight;
    public static int[] entityHealth;
    public static int[] entityFlags;
    public static Sprite player;
    public static Sprite[] enemies;
    public static boolean playerAlive;
    public static boolean playerHit;
    public static int lastTapGroup;
    public static int maxEnemies;
    public static Sprite[] bullets;
    public static int bulletCount;
    public static int maxBullets;
    public static int cameraX;
    public static int cameraY;
    public static boolean cameraLocked;
    public static int shakeTimer;
    public static boolean shooting;
    public static boolean jumping;
    public static int jumpTimer;
    public static boolean onGround;
    public static boolean facingLeft;
    public static int playEndTime;
    public static int nextSpawnAt;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerFrame;
    public static int playerAnimTimer;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectType;
    public static int[] effectTimer;
    public static int[] effectFrame;
    public static int effectCount;
    public static int comboCount;
    public static int comboTimer;
    public static int textScrollLine;
    public static int bonusTimer;
    public static int hitCount;
    public static boolean splashEnded;
    public static int[] bossParts;
    public static int[] bossPartX;
    public static int[] bossPartY;
    public static int bossHealth;
    public static int bossState;
    public static int splashBandY;
    public static boolean warningShown;
    public static int waveIndex;
    public static int waveTimer;
    public static Sprite[] popups;
    public static int itemCount;
    public static int repeatDelay;
    public static boolean paused;
    public static int pauseTime;
    public static int levelTime;
    public static int timeLeft;
    public static int startTime;
    public static int lastTimeMillis;
    public static int frameTime;
    public static int elapsedTime;
    public static int totalPausedTime;
    public static int sleepTime;
    public static int fps;
    public static boolean timeUp;
    public static int tileSize;
    public static int tileCols;
    public static int tileRows;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static boolean mapDirty;
    public static int viewOffset;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int backgroundX;
    public static int backgroundY;
    public static int backgroundSpeed;
    public static int[] layerOffsets;
    public static Sprite[] decorations;
    public static int[] decorationFrames;
    public static int decorationCount;
    public static int animTick;
    public static int animFrame;
    public static int animSpeed;
    public static int soundIndex;
    public static int musicIndex;
    public static int volume;
    public static int vibrateTime;
    public static int language;
    public static boolean introForward;
    public static int[] introFrames;
    public static int introState;
    public static boolean creditsShown;
    public static String creditsText;
    public static String versionText;
    public static boolean confirmPending;
    public static int option;
    public static int optionCount;
    public static int[] optionValues;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxColor;
    public static int labelLeft;
    public static int labelTop;
    public static int labelWidth;
    public static int labelHeight;
    public static int labelColor;
    public static boolean canContinue;
    public static boolean challengeWon;
    public static boolean loaded;
    public static int messageIndex;
    public static int previousScore;
    public static int summaryStep;
    public static int outcomeStep;
    public static int briefingEvent;
    public static boolean continuing;
    public static int dialogPhase;
    public static int lastInputMs;
    public static int mainState;
    public static int mainText;
    public static int mainTextMax;
    public static int mainTextProgress;
    public static int optionsCursor;
    public static int panFrom;
    public static int panStartTime;
    public static int panTo;
    public static int retries;
    public static Sprite[] sprites;
    public static boolean verticalPan;
    public static final int TILE = 0x10;
    public static int currentView;
    public static boolean sweepMovingUp;
    public static int slotIconFrame;
    public static int actorPose;
    public static int scoreDigitsWidth;
    public static int cameraOffset;
    public static int introStartTime;
    public static int introOffset;
    public static int lastResult;
    public static int lastScrollTime;
    public static boolean levelStarted;
    public static int resultAge;
    public static int resultState;
    public static int sceneDuration;
    public static boolean sceneHasText;
    public static int sceneMode;
    public static int sceneStartTime;
    public static int resultCountValue;
    public static int reelFlashTime;
    public static int baseRating;
    public static int bonusScore;
    public static int[] eventRecords;
    public static Sprite[] laneItemSprites;
    public static int event6Mode;
    public static int ratingCap;
    public static int modeStartTime;
    public static int[] largeActors;
    public static int ratingBonus;
    public static int ratingChange;
    public static int[] smallActors;
    public static int[] laneStates;
    public static int[] laneItemStates;
    public static int oldestLaneItem;
    public static int eventFlags;
    public static int viewFirstColumn;
    public static int viewLastColumn;
    public static int[] actorSlots;
    public static boolean modeChangePending;
    public static int[] markerSlots;
    public static int[] modeTwoFrames;
    public static int[] trackSlots;
    public static boolean aiming;
    public static int dialogDeadline;
    public static int dialogHeight;
    public static int dialogState;
    public static int roundIndex;
    public static int[] cellItems;
    public static int[] levelLayout;
    public static int[] modeFourFrames;
    public static int[] modeOneFrames;
    public static int[] modeThreeFrames;
    public static Sprite[] units;
    public static int[] viewport;
    public static int[] cells;
    public static int[] gameStats;
    public static int[] spareTable;
    public static int bestTime;
    public static boolean highScoresDone;
    public static int[] keyQueue = new int[16];
    public static int keyQueueLength;
    private static final int HIGHSCORE_SLOTS = 6;
    private static final int HOW_TO_PLAY_LINES = 100;
    public static int ammo2;
    public static String boxTitle;
    public static String[] eventLabels = new String[HOW_TO_PLAY_LINES];
    public static int[] eventOrder;
    public static boolean optionEnabled;
    public static String playerInfo;
    public static String playerName;
    public static int resultType;
    public static boolean screenActive;
    public static int screenId;
    public static int settingsState;
    public static int singleEvent;
    private static final int HIGHSCORE_LENGTH = 10;
    private static final int HSC_DATE = 30;
    private static final int HSC_LEVEL = 20;
    private static final int HSC_MODE = 40;
    private static final int HSC_POSITION = 10;
    private static final int HSC_VALUE = 0;
    public static boolean bottomPanelShown;
    public static int menuRowsPerScreen;
    public static int deferredFlag;
    public static boolean dirtyFrame;
    public static int firstVisibleItem;
    public static int[] highScores;
    public static String[] mapNames;
    public static int scoreTable;
    public static boolean menuUp;
    public static int menuEntryCount;
    public static int[] unitDownTrack;
    public static boolean labelsLoaded;
    public static int nextRepeatTime;
    public static int splashSlideX;
    public static int splashSlideStart;
    public static int splashClock;
    public static int splashStage;
    public static int[] unitRightTrack;
    public static int menuType;
    public static int cursor;
    public static int[] unitLeftTrack;
    public static boolean pagedTextShown;
    public static boolean splashRunning;
    public static boolean titleShown;
    public static int menuTextScroll;
    public static int menuDepth;
    public static int lastTick;
    public static int[] splashPieces;
    public static int textPageCount;
    public static int loadingDotsTime;
    public static int[] unitUpTrack;
    public static int nextPopup;
    public static int lastTapTime;
    public static int repeatInterval;
    public static int tapCharIndex;
    public static int inputMaxLength;
    public static byte[] charGroupStart;
    public static boolean nameEntryOpen;
    public static int wrappedLineCount;
    public static int currentStyle;
    public static boolean cursorDirty;
    public static int widestLineWidth;
    public static int inputSoftKey;
    public static boolean caretShown;
    public static boolean appPaused;
    public static String inputText;
    public static boolean extraRepaintPending;
    public static boolean frameRendered;
    public static int heldKey;
    public static boolean inputConfirmed;
    public static boolean inputActive;
    public static boolean keyRepeatArmed;
    public static int lastTime;
    public static int layoutMode;
    public static int maxScroll;
    public static int inputFieldWidth;
    public static boolean redrawRequested;
    public static byte[] tapChars;
    public static int[] timers;

    // Builds the CRC-32 lookup table used for PNG chunks.
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int w1 = i;
            for (int w2 = 0; w2 < 8; w2++) {
                if ((w1 & 1) != 0) {
                    // >>> binds tighter than ^, so this is (w1 >>> 1) ^ 0xEDB88320, the reflected
                    // CRC-32 that PNG uses.
                    w1 = 0xedb88320 ^ w1 >>> 1;
                } else {
                    w1 >>>= 1;
                }
            }
            crcTable[i] = w1;
        }
    }

    private static void updateCrc(final byte[] data, final int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; ++i) {
            // Masking with 0xFF cancels the sign extension of the byte.
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
        }
    }

    private static void writeIntAt(final int offset, final int value) {
        readBuffer[offset] = (byte) (value >>> 24);
        readBuffer[offset + 1] = (byte) (value >>> 16 & 0xFF);
        readBuffer[offset + 2] = (byte) (value >>> 8 & 0xFF);
        readBuffer[offset + 3] = (byte) (value & 0xFF);
    }

    private static void appendBytes(final byte[] bytes, final int length) {
        for (int i = 0; i < length; ++i) {
            pixelBuffer[pngWritePos++] = bytes[i];
        }
    }

    private static void appendInt(final int value) {
        pixelBuffer[pngWritePos++] = (byte) (value >>> 24);
        pixelBuffer[pngWritePos++] = (byte) (value >>> 16);
        pixelBuffer[pngWritePos++] = (byte) (value >>> 8);
        pixelBuffer[pngWritePos++] = (byte) value;
    }

    // Writes one PNG chunk (length, type, data from readBuffer, CRC).
    private static void writeChunk(final byte[] type, final int length) {
        // The PNG CRC covers the type and data but not the length. It starts as all ones and is
        // inverted when written. The data must already be in readBuffer, and length may not exceed
        // 4096.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(readBuffer, length);
        updateCrc(type, 4);
        updateCrc(readBuffer, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of pixelBuffer from the raw pixels starting at readPos.
    private static int encodePng(int readPos) throws Exception {
        pngWritePos = 0;
        final byte[] signature = {
            -119,
            80,
            78,
            71,
            13,
            10,
            26,
            10
        };
        appendBytes(signature, 8);
        // After rotateBlock the pixels are laid out with width and height exchanged, and
        // transposed swaps them back for IHDR.
        final int width = transposed ? rawFrameHeight : rawFrameWidth;
        final int height = transposed ? rawFrameWidth : rawFrameHeight;
        final int palette = framePalette;
        writeIntAt(0, width);
        writeIntAt(4, height);
        // Bit depth 8, colour type 3 (indexed), then default compression, filter and interlace.
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(ihdrTag, 13);
        // RGB565 palette entries expanded to 8 bits per channel
        for (int i = 1; i < palettes[palette].length; ++i) {
            final int color = palettes[palette][i];
            final int red = color >> 11 & 0x1F;
            // A 5-bit channel widens to 8 bits by repeating its top bits, so 31 becomes 248 + 7 =
            // 255. The 6-bit green channel does the same: 63 becomes 252 + 3 = 255.
            readBuffer[i * 3] = (byte) ((red << 3) + (red >> 2));
            final int green = color >> 5 & 0x3F;
            readBuffer[i * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            final int blue = color & 0x1F;
            readBuffer[i * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(paletteChunkType, palettes[palette].length * 3 + 3);
        // One tRNS byte sets alpha only for palette index 0, so all other indices stay opaque.
        // That byte is readBuffer[0], which the palette loop never writes. It still holds the top
        // byte of the IHDR width, which is 0 for any width below 2^24, so index 0 is fully
        // transparent.
        writeChunk(TRNS_CHUNK, 1);
        // rawStartShift is how far the raw read position lies past the block start saved by
        // extractBlock. It is 0 when both are the same offset.
        rawStartShift = readPos - rawPixelStart;
        // zlib header
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        writeChunk(idatChunkType, 2);
        int adlerLow = 1;
        int adlerHigh = 0;
        // Each row is the width in pixels plus one filter byte. A 10x4 image, for example, gives
        // 11 * 4 = 44 bytes to deflate.
        int remaining = (width + 1) * height;
        int streamIndex = 0;
        // uncompressed deflate blocks, one filter byte per row, Adler-32 kept alongside
        do {
            int blockLength = remaining;
            // A stored deflate block needs a 5-byte header in readBuffer, so 4087 data bytes plus
            // 5 header bytes fill at most 4092 of its 4096 bytes.
            if (remaining > 4087) {
                blockLength = 4087;
            }
            remaining -= blockLength;
            for (int j = 0; j < blockLength; ++j) {
                int byteValue = 0;
                // Column 0 of every row is filter type 0 and reads no pixel. Every other column
                // takes the next raw byte, so readPos advances by exactly width * height.
                if (streamIndex % (width + 1) != 0) {
                    byteValue = pixelBuffer[readPos];
                    ++readPos;
                }
                ++streamIndex;
                readBuffer[j + 5] = (byte) byteValue;
                if (byteValue < 0) {
                    byteValue += 256;
                }
                // Adler-32 runs over the uncompressed stream, filter bytes included. s1 starts at
                // 1 and s2 at 0, and both are reduced modulo 65521 after each byte.
                final int sum1 = adlerLow + byteValue;
                final int sum2 = adlerHigh + sum1;
                adlerLow = sum1 % 65521;
                adlerHigh = sum2 % 65521;
            }
            // The BFINAL bit is set only on the block that empties remaining.
            if (remaining == 0) {
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }
            readBuffer[1] = (byte) (blockLength & 0xFF);
            readBuffer[2] = (byte) (blockLength >>> 8 & 0xFF);
            // NLEN is the ones' complement of LEN. LEN 4087 (0x0FF7) gives NLEN 0xF008, and both
            // are stored little-endian.
            readBuffer[3] = (byte) ((char) -1 - blockLength & 0xFF);
            readBuffer[4] = (byte) ((char) -1 - blockLength >>> 8 & 0xFF);
            writeChunk(idatChunkType, blockLength + 5);
        } while (remaining > 0);
        // The Adler-32 trailer is big-endian with s2 in the high half. It goes out as its own IDAT
        // chunk, since PNG readers join consecutive IDAT chunks into one zlib stream.
        writeIntAt(0, (adlerHigh << 16) + adlerLow);
        writeChunk(idatChunkType, 4);
        writeChunk(iendChunkType, 0);
        // pngLength is the PNG length for Image.createImage. The return value is the raw read
        // position just past the last consumed pixel.
        pngLength = pngWritePos;
        return readPos;
    }

    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openStream("p", 0L);
            int paletteCount;
            // This gives the same result as reading an unsigned byte, so there are 0 to 255
            // palettes.
            if ((paletteCount = dataStream.readByte()) < 0) {
                paletteCount += 256;
            }
            palettes = new short[paletteCount][];
            for (int i = 0; i < paletteCount; ++i) {
                int entryCount;
                if ((entryCount = dataStream.readByte()) < 0) {
                    entryCount += 256;
                }
                palettes[i] = new short[entryCount];
                // Entry 0 is never read and stays 0.
                for (int j = 1; j < entryCount; ++j) {
                    palettes[i][j] = dataStream.readShort();
                }
            }
            // The flag is set only after a complete read. After an exception it stays false and
            // the next call reads the stream again.
            palettesLoaded = true;
        } catch (Exception ex) {
        }
    }

    private static Image makeImage(final byte[] imageData, final int imageOffset, final int imageLength) {
        return Image.createImage(imageData, imageOffset, imageLength);
    }

    private static void extractBlock(int start, final int length) {
        rawPixelStart = start;
        for (int i = 0; i < length; ++i) {
            rawPixelCopy[i] = pixelBuffer[i + start];
        }
    }

    private static void flipBlock(final boolean flipHorizontal, final boolean flipVertical) {
        transposed = false;
        int step = 1;
        int rowStep = 0;
        int dest = rawPixelStart + rawStartShift;
        int src = rawStartShift;
        // flipHorizontal mirrors each row by writing it backwards from its right end.
        if (flipHorizontal) {
            step = -1;
            dest += rawFrameWidth - 1;
            if (!flipVertical) {
                // After a backwards row, dest sits one before that row's start, so adding 2 * width
                // lands on the next row's last pixel.
                rowStep = rawFrameWidth * 2;
            }
        }
        // With both flags set, dest steps by -1 throughout and reverses the whole block,
        // leaving rowStep at 0.
        if (flipVertical) {
            dest += rawFrameWidth * (rawFrameHeight - 1);
            if (!flipHorizontal) {
                // After a forward row, dest is at the next row's start, so subtracting 2 * width
                // moves it to the start of the previous row.
                rowStep = -rawFrameWidth * 2;
            }
        }
        for (int j = 0; j < rawFrameHeight; ++j) {
            for (int k = 0; k < rawFrameWidth; ++k) {
                pixelBuffer[dest] = rawPixelCopy[src];
                dest += step;
                ++src;
            }
            dest += rowStep;
        }
    }

    private static void rotateBlock(final boolean flipHorizontal, final boolean flipVertical) {
        // The result is stored transposed, so encodePng uses the height as the width.
        transposed = true;
        pixelBuffer[rawPixelStart] = rawPixelCopy[2];
        pixelBuffer[rawPixelStart + 1] = rawPixelCopy[3];
        pixelBuffer[rawPixelStart + 2] = rawPixelCopy[0];
        pixelBuffer[rawPixelStart + 3] = rawPixelCopy[1];
        // Each source row is written down a destination column: the step is rawFrameHeight per
        // pixel, and columnStep moves to the top of the next column. In the default case a 3x2
        // source pixel (x, y) lands at index x * 2 + y.
        int step = rawFrameHeight;
        int columnStep = -rawFrameWidth * rawFrameHeight + 1;
        int dest = rawPixelStart + rawStartShift;
        int src = rawStartShift;
        if (flipHorizontal && flipVertical) {
            step = -rawFrameHeight;
            columnStep = rawFrameHeight * rawFrameWidth - 1;
            dest += rawFrameWidth * rawFrameHeight - 1;
        } else if (flipHorizontal) {
            columnStep = -rawFrameHeight * rawFrameWidth - 1;
            dest += rawFrameHeight - 1;
        } else if (flipVertical) {
            columnStep = rawFrameHeight * rawFrameWidth + 1;
            step = -rawFrameHeight;
            dest += rawFrameHeight * (rawFrameWidth - 1);
        }
        for (int j = 0; j < rawFrameHeight; ++j) {
            for (int k = 0; k < rawFrameWidth; ++k) {
                pixelBuffer[dest] = rawPixelCopy[src];
                dest += step;
                ++src;
            }
            dest += columnStep;
        }
    }

    private static void applyTransform(final int transform) throws Exception {
        for (int i = 0; i < rawStartShift; ++i) {
            pixelBuffer[i + rawPixelStart] = rawPixelCopy[i];
        }
        // Cases 1, 3, 6 and 7 transpose and must match the width/height swap list in drawFrame.
        // Cases 2, 4 and 5 are flips. Case 0 and unlisted values encode the block as it stands.
        switch (transform) {
            case 0: {
                break;
            }
            case 6: {
                rotateBlock(false, false);
                break;
            }
            case 1: {
                rotateBlock(true, false);
                break;
            }
            case 3: {
                rotateBlock(false, true);
                break;
            }
            case 7: {
                rotateBlock(true, true);
                break;
            }
            case 4: {
                flipBlock(true, false);
                break;
            }
            case 5: {
                flipBlock(false, true);
                break;
            }
            case 2: {
                flipBlock(true, true);
                break;
            }
        }
        encodePng(rawPixelStart);
    }

    // Index of the frame for the given transform; the list of variants ends with flag 15.
    private static int findFrameIndex(final int frame, final int transform) {
        // frameFlags[k] holds the transform of frame k + 1, so a match at slot k leaves index on the
        // matching frame. For example, base 10 with variants 4 and 6 stores flags 4, 6, 15 at
        // slots 10 to 12. Asking for 6 returns 12, and asking for an absent 2 stops at 12 as well,
        // the last variant.
        int index = shortTable[64 + frame];
        // Transform 0 always means the base frame itself.
        if (transform != 0) {
            int flag;
            do {
                if ((flag = frameFlags[index]) == 15) {
                    return index;
                }
                ++index;
            } while (flag != transform);
        }
        return index;
    }

    private static int getFrameHeight(final int frame) {
        final int frameIndex = findFrameIndex(frame, 0);
        return frames[frameIndex].getHeight();
    }

    private static int getFrameWidth(final int frame) {
        final int frameIndex = findFrameIndex(frame, 0);
        return frames[frameIndex].getWidth();
    }

    private static void loadSprite(final int spriteId) {
        int frameIndex = shortTable[45 + spriteId];
        loadPalettes();
        // A loaded base frame means the whole sprite is loaded.
        if (frames[frameIndex] != null) {
            return;
        }
        try {
            openStream(new StringBuffer("g").append(spriteId).toString(), 0L);
            // Sprite spriteId fills frame slots from shortTable[45 + spriteId] up to
            // shortTable[46 + spriteId]. readSpriteFrame returns the next slot.
            for (int i = frameIndex; i < shortTable[45 + (spriteId + 1)]; i = readSpriteFrame(i)) {
                readFrameGroup(2, i);
            }
            finishLoading();
        } catch (Exception ex) {
        }
    }

    private static int readSpriteFrame(int slot) {
        try {
            rawFrameWidth = dataStream.readUnsignedShort();
            rawFrameHeight = dataStream.readUnsignedShort();
            framePalette = dataStream.readUnsignedByte();
            // With framePalette 255, each row holds four bytes per unit of width.
            final int size = ((framePalette == 255) ? (rawFrameWidth * 4) : rawFrameWidth) * rawFrameHeight;
            // raw pixels are read to the end of the buffer, the PNG is built from its start
            final int start = 65788 - size - 1;
            readBytes(start, size, pixelBuffer);
            transposed = false;
            // This keeps an unmodified copy of the raw pixels, because the transforms rewrite
            // pixelBuffer in place.
            extractBlock(start, size);
            encodePng(start);
            frames[slot] = makeImage(pixelBuffer, 0, pngLength);
            final int variantCount;
            // The low four bits give the number of transformed variants. They take the frame slots
            // right after the base frame.
            if ((variantCount = dataStream.readByte() & 0xF) > 0) {
                final int[] transforms = new int[variantCount];
                for (int i = 0; i < variantCount; ++i) {
                    transforms[i] = dataStream.readByte();
                }
                for (int j = 0; j < variantCount; ++j) {
                    // Every variant starts from the untouched copy in rawPixelCopy, so transforms
                    // never stack on each other.
                    applyTransform(transforms[j]);
                    frames[slot + 1] = makeImage(pixelBuffer, 0, pngLength);
                    frameFlags[slot++] = transforms[j];
                }
                // 15 ends the variant list for findFrameIndex. It sits in the last variant's slot,
                // which no flag otherwise uses because slot k describes frame k + 1.
                frameFlags[slot] = 15;
            }
        } catch (Exception ex) {
        }
        // This is the next free frame slot, one past the base frame or past its last variant.
        return slot + 1;
    }

    private static void drawAnchoredFrame(final int frame, final int x, final int y, final int anchor, int width, final int height, final int srcX, final int srcY) {
        final int left = x - getOffsetX(anchor, width);
        final int top = y - getOffsetY(anchor, height);
        // Nothing is drawn when the rectangle lies wholly outside a 240x320 area.
        if (left >= 240 || top >= 320 || left + width < 0 || top + height < 0) {
            return;
        }
        setClipRect(left, top, width, height);
        // Under the clip, the shift by srcX, srcY shows the width x height part of the frame
        // that starts at (srcX, srcY).
        drawFrame(frame, left - srcX, top - srcY, 0, 0);
        resetClip();
    }

    private static void drawFrame(final int frame, final int x, final int y, final int anchor, int transform) {
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        // rotated transforms swap width and height
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            final int swap = width;
            width = height;
            height = swap;
        }
        // The anchor is turned into a top-left corner, so drawImage always gets anchor 0.
        final int left = x - getOffsetX(anchor, width);
        final int top = y - getOffsetY(anchor, height);
        graphics.drawImage(frames[findFrameIndex(frame, transform)], left, top, 0);
    }

    private static int getSoundCount() {
        return 29;
    }

    private static void initSound() {
        // There is one loaded flag per sound group, 9 groups in all.
        soundGroupLoaded = new boolean[9];
        playerListener = new PlayerListener() {
            public final void playerUpdate(final Player player, final String event, final Object eventData) {
            }
        };
        // There are 29 player slots, and every shortTable[589 + i] used as a slot must be below
        // 29.
        players = new Player[getSoundCount()];
        toneControls = new ToneControl[getSoundCount()];
        for (int i = 0; i < 9; ++i) {
            soundGroupLoaded[i] = false;
        }
        soundReady = true;
    }

    private static void loadSoundGroup(final int group) {
        if (!soundReady) {
            initSound();
        }
        if (soundGroupLoaded[group]) {
            return;
        }
        // These are the group's first entry index and its entry count. The stream offset comes
        // from intTable for that first entry.
        final short first = shortTable[580 + group];
        final short count = shortTable[571 + group];
        final int streamOffset = intTable[14 + first];
        try {
            openStream("s", streamOffset);
            for (int i = first; i < first + count; ++i) {
                final byte format = soundTypes[i];
                final int dataLength = intTable[60 + i];
                String mimeType;
                switch (format) {
                    case 1: {
                        mimeType = "audio/midi";
                        break;
                    }
                    case 16: {
                        mimeType = "audio/mp4";
                        break;
                    }
                    case 3: {
                        mimeType = "audio/x-wav";
                        break;
                    }
                    case 9: {
                        mimeType = "audio/mpeg";
                        break;
                    }
                    case 4: {
                        mimeType = "audio/amr";
                        break;
                    }
                    case 11: {
                        final short slot = shortTable[589 + i];
                        if (players[slot] != null) {
                            skipBytes(dataLength);
                            continue;
                        }
                        final byte[] data = new byte[dataLength];
                        readBytes(0, dataLength, data);
                        (players[slot] = Manager.createPlayer("device://tone")).realize();
                        toneControls[slot] = (ToneControl) players[slot].getControl("ToneControl");
                        toneControls[slot].setSequence(data);
                        continue;
                    }
                    default: {
                        skipBytes(dataLength);
                        continue;
                    }
                }
                final short slot;
                // A slot that already holds a player is not created again; its data is skipped.
                if (players[slot = shortTable[589 + i]] == null) {
                    final byte[] data = new byte[dataLength];
                    readBytes(0, dataLength, data);
                    (players[slot] = Manager.createPlayer(new ByteArrayInputStream(data, 0, dataLength), mimeType)).prefetch();
                    players[slot].addPlayerListener(playerListener);
                } else {
                    skipBytes(dataLength);
                }
            }
            // This is set only after the whole group loads. On failure the next call tries the
            // group again.
            soundGroupLoaded[group] = true;
        } catch (Exception ex) {
        }
    }

    private static void stopSoundGroupSafe(final int group) {
        if (!soundReady) {
            return;
        }
        stopSoundGroup(group);
    }

    private static void playSoundLooped(final int slot, int loopCount) {
        try {
            // A loop count of 1 keeps the default single play. 0 becomes -1, which MMAPI treats as
            // looping until stopped.
            if (loopCount != 1) {
                if (loopCount == 0) {
                    loopCount = -1;
                }
                players[slot].setLoopCount(loopCount);
            }
            players[slot].start();
        } catch (Exception ex) {
        }
    }

    private static void resumeSound(final int slot) {
        try {
            players[slot].start();
        } catch (Exception ex) {
        }
    }

    private static void playSoundEffect(final int sound, int loopCount) {
        final byte format = soundTypes[sound];
        // Nothing plays when saveData[0] is 0 or the entry's type code is 0.
        if (saveData[0] == 0 || format == 0) {
            return;
        }
        // Every group is stopped first, so at most one sound plays at a time.
        stopAllSounds();
        switch (format) {
            case 1:
            case 16:
            case 3:
            case 9:
            case 4: {
                playSoundLooped(shortTable[589 + sound], loopCount);
                break;
            }
            case 11: {
                // Tone players ignore the loop count.
                resumeSound(shortTable[589 + sound]);
                break;
            }
        }
    }

    private static void stopSoundEffect(final int sound) {
        final short slot = shortTable[589 + sound];
        switch (soundTypes[sound]) {
            case 1:
            case 16:
            case 3:
            case 9:
            case 4:
                try {
                    players[slot].stop();
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 11:
                try {
                    players[slot].stop();
                } catch (Exception ex2) {
                }
                return;
        }
    }

    private static void stopSoundGroup(final int group) {
        if (!soundGroupLoaded[group]) {
            return;
        }
        final int first = shortTable[580 + group];
        final int count = shortTable[571 + group];
        for (int i = first; i < first + count; ++i) {
            stopSoundEffect(i);
        }
    }

    private static void stopAllSounds() {
        if (!soundReady) {
            return;
        }
        for (int i = 0; i < 9; ++i) {
            stopSoundGroup(i);
        }
    }

    /**
     * The bits follow the Graphics anchors: HCENTER (1) gives half the width and RIGHT (8) the
     * full width. HCENTER wins if both are set.
     */
    private static int getOffsetX(final int anchor, final int width) {
        if ((anchor & 0x1) != 0x0) {
            return width >> 1;
        }
        if ((anchor & 0x8) != 0x0) {
            return width;
        }
        return 0;
    }

    /**
     * VCENTER (2) gives half the height and BOTTOM (32) the full height. VCENTER wins if both are
     * set.
     */
    private static int getOffsetY(final int anchor, final int height) {
        if ((anchor & 0x2) != 0x0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            return height;
        }
        return 0;
    }

    private static void drawText(final int style, final String text, final int x, final int y, final int anchor) {
        applyFont(graphics, style);
        graphics.drawString(text, x, y, anchor);
    }

    private static int getTextWidth(final int style, final String text) {
        return getFontForStyle(style).stringWidth(text);
    }

    private static Font getFontForStyle(final int style) {
        switch (style & 0x7F) {
            case 0: {
                return smallFont;
            }
            case 1: {
                return fontMedium;
            }
            case 2: {
                return boldFont;
            }
            case 16: {
                return font;
            }
            default: {
                // Styles other than 0, 1, 2 and 16 (after masking with 0x7F) give null.
                return null;
            }
        }
    }

    // Sets the font only when the target, frame or style changed since the last call.
    private static void applyFont(final Graphics target, final int style) {
        final int maskedStyle = style & 0x7F;
        // The cache is dropped whenever frameTick changes, so each target gets setFont at least
        // once per frame even if other code changed its font.
        if (target == cachedFontTarget && cachedFontTick == frameTick && cachedFontStyle == maskedStyle) {
            return;
        }
        cachedFontTarget = target;
        cachedFontTick = frameTick;
        cachedFontStyle = maskedStyle;
        target.setFont(getFontForStyle(maskedStyle));
    }

    // Alignment bits: 1 and 2 shrink horizontally, 4 and 8 shrink vertically (only in layout mode 1).
    private static void layoutText(int style, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean wrap) {
        widestLineWidth = 0;
        // widestLineWidth is zeroed here and read after wrapText as the text width used for horizontal
        // shrinking.
        wrapText(style, text, width - (padX << 1), height - (padY << 1), wrap);
        clipX = x + padX;
        clipY = y + padY;
        clipWidth = width - (padX << 1);
        clipHeight = height - (padY << 1);
        textBlockX = clipX;
        textBlockY = clipY;
        int textHeight;
        // Text shorter than the clip starts vertically centred; taller text starts at the top.
        if ((textHeight = wrappedLineCount * fontHeight(style)) < clipHeight) {
            textBlockY = textBlockY + (clipHeight >> 1) - (textHeight >> 1);
        }

        if (align != 0) {
            if (layoutMode == 1) {
                int spareHeight = height - (padY << 1) - textHeight;
                // With both bits the clip keeps the text height and is centred; 4 alone pins it to
                // the bottom and 8 alone to the top.
                if ((align & 4) != 0 && (align & 8) != 0) {
                    clipY += spareHeight >> 1;
                    clipHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    textBlockY = clipY + clipHeight - textHeight;
                    clipY = textBlockY;
                    clipHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textBlockY = clipY;
                    clipHeight = textHeight;
                }
            }

            int spareWidth = width - (padX << 1) - widestLineWidth;
            // For width 100 and text width 60 the spare is 40: both bits give clipX + 20 and width
            // 60, bit 1 alone gives clipX + 20 and width 80, and bit 2 alone keeps clipX with
            // width 80.
            if ((align & 1) != 0 && (align & 2) != 0) {
                clipX += spareWidth >> 1;
                clipWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                clipX += spareWidth >> 1;
                clipWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                clipWidth -= spareWidth >> 1;
            }
        }

        // Padding is added back so the clip covers the padded box, not just the text.
        clipX -= padX;
        clipY -= padY;
        clipWidth += padX << 1;
        clipHeight += padY << 1;
        currentStyle = style;
        textScrollLine = 0;
    }

    private static boolean scrollStep(int direction) {
        // Direction 2 advances and 4 steps back, clamped to 0..maxScroll; false means the limit
        // was hit and nothing moved. Other directions change nothing and return true.
        if (direction == 2 && ++textScrollLine > maxScroll) {
            textScrollLine = maxScroll;
            return false;
        } else if (direction == 4 && --textScrollLine < 0) {
            textScrollLine = 0;
            return false;
        } else {
            return true;
        }
    }

    // Runs a modal text-entry loop until input is confirmed or the game thread stops.
    private static String readTextInput(String title, String initialText, int inputMode, int maxLength) {
        inputSoftKey = inputMode;
        // The first table holds the characters and the second 11 start offsets; group g spans
        // charGroupStart[g] up to charGroupStart[g + 1].
        tapChars = loadResource(0, 0, 51, null);
        charGroupStart = loadResource(0, 51, 11, null);
        inputMaxLength = maxLength;
        if (initialText == null) {
            inputText = "";
        } else {
            inputText = initialText;
        }

        tapCharIndex = 0;
        inputActive = true;
        inputConfirmed = false;
        lastTapGroup = -1;
        // The one-second multi-tap window is measured against frameTick from here.
        lastTapTime = frameTick;
        // hasKeyUp is restored on every exit, including when the game thread stops.
        boolean savedKeyUp = hasKeyUp;
        hasKeyUp = false;
        beginEdit();
        redrawRequested = true;
        cursorDirty = true;

        while (!inputConfirmed && gameThread != null) {
            // Waits in 100 ms steps while appPaused is set, leaving early if the game thread stops.
            while (appPaused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }

                if (gameThread == null) {
                    break;
                }
            }

            updateInput();
            tickTimers();
            if (gameThread == null) {
                break;
            }

            instance.renderFrame();
            // Yields until a frame has been rendered and no new frame was flagged in the meantime.
            do {
                extraRepaintPending = false;

                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            } while (!frameRendered || extraRepaintPending);

            redrawRequested = false;
        }

        // The tables are released here, and handleTextKey indexes them, so it only works while
        // this loop runs.
        tapChars = null;
        charGroupStart = null;
        inputActive = false;
        hasKeyUp = savedKeyUp;
        return inputText;
    }

    // Multi-tap entry: pressing the same key within a second cycles through its characters.
    private static void handleTextKey(int key) {
        // Key 46 ends the current multi-tap run, so the next press starts a new character.
        if (keyMatches(key, 46)) {
            lastTapGroup = -1;
        } else {
            int group;
            if ((group = keyGroupFor(key)) != -1) {
                if (lastTapGroup == group && frameTick - lastTapTime < 1000) {
                    // After the group's last character it wraps to the first; the group size is
                    // the gap between neighbouring offsets.
                    if (++tapCharIndex == charGroupStart[group + 1] - charGroupStart[group]) {
                        tapCharIndex = 0;
                    }

                    // Cycling replaces the last character instead of appending, so the length does
                    // not grow here.
                    if (inputText.length() > 0) {
                        inputText = inputText.substring(0, inputText.length() - 1);
                    }

                    String current = inputText;
                    inputText = new StringBuffer().append(current).append((char)tapChars[charGroupStart[group] + tapCharIndex]).toString();
                } else if (lastTapGroup != group || frameTick - lastTapTime >= 1000) {
                    tapCharIndex = 0;
                    // At maxLength a new character overwrites the last one instead of lengthening
                    // the text.
                    if (inputText.length() == inputMaxLength) {
                        inputText = inputText.substring(0, inputText.length() - 1);
                    }

                    String current = inputText;
                    inputText = new StringBuffer().append(current).append((char)tapChars[charGroupStart[group] + tapCharIndex]).toString();
                }

                lastTapTime = frameTick;
                lastTapGroup = group;
            } else {
                // 196612 confirms entry and ends the loop in readTextInput.
                if (keyMatches(key, 196612)) {
                    inputConfirmed = true;
                    return;
                }

                // Key 43 deletes one character and ends any multi-tap run; on empty text only the
                // run is reset.
                if (keyMatches(key, 43)) {
                    if (inputText.length() > 0) {
                        inputText = inputText.substring(0, inputText.length() - 1);
                        tapCharIndex = 0;
                        caretShown = true;
                    }

                    lastTapTime = frameTick;
                    lastTapGroup = -1;
                }
            }

        }
    }

    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    private static int nextRandom() {
        if (randomSource == null) {
            randomSource = new Random();
        }

        return abs(randomSource.nextInt());
    }

    private static int randomUpTo(int max) {
        int result = 0;
        // Result lies in 0..max inclusive; max 0 returns 0 without touching the generator.
        if (max != 0) {
            result = nextRandom() % (max + 1);
        }
        return result;
    }

    private static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    private static int min(int first, int second) {
        return first <= second ? first : second;
    }

    private static int max(int first, int second) {
        return first >= second ? first : second;
    }

    // Moves current towards target by at most step.
    private static int approach(int target, int step, int current) {
        if (current == target) {
            return target;
        } else {
            // The result is current clamped to within step of target: with target 10 and step 3,
            // current 0 becomes 7, current 8 stays 8 and current 15 becomes 13.
            return current < target ? max(current, target - step) : min(current, target + step);
        }
    }

    private static int randomBetween(int low, int high) {
        if (low > high) {
            return randomBetween(high, low);
        } else {
            // Both bounds are inclusive and may be given in either order.
            return low == high ? low : low + randomUpTo(high - low);
        }
    }

    private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        boolean overlap = false;
        // Comparisons are strict: rectangles that only share an edge, such as (0,0,10,10) and
        // (10,0,10,10), do not overlap.
        if (x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2) {
            overlap = true;
        }

        return overlap;
    }

    private static int roundHundredths(int value) {
        int result = value / 100;
        int remainder;
        // Halves round up for non-negative values: 149 gives 1, 150 gives 2.
        if ((remainder = value % 100) >= 50) {
            result++;
        }

        return result;
    }

    private static int digitCount(int value) {
        int count;
        // Zero counts as one digit and the sign is not counted, so -45 gives 2.
        for(count = 1; (value /= 10) != 0; ++count) {
            ;
        }

        return count;
    }

    private static int bitCount(int value) {
        int count = 0;
        // A negative value counts one for the sign plus the bits of its magnitude: -5 gives 3.
        if (value < 0) {
            count++;
            value = -value;
        }

        while(value != 0) {
            if ((value & 1) == 1) {
                ++count;
            }

            value >>= 1;
        }

        return count;
    }

    private static void shuffle(int[] values, int from, int to) {
        // The range includes to: index stops before it, but values[to] can still be swapped in.
        for(int index = from; index < to; ++index) {
            int other = randomBetween(index, to);
            if (index != other) {
                int swap = values[index];
                values[index] = values[other];
                values[other] = swap;
            }
        }

    }

    // Shuffles, then keeps the previous last value from landing first.
    private static void shuffleNoRepeat(int[] values, int from, int to) {
        // Read before shuffling so the new order never starts with the value that ended the
        // previous one; if values[to] holds that value too, nothing changes.
        int last = values[to];
        shuffle(values, from, to);
        if (from != to && values[from] == last) {
            values[from] = values[to];
            values[to] = last;
        }

    }

    private static String fillSingle(String template, String argument) {
        return fillTemplate(template, new String[]{argument});
    }

    private static String fillNumber(String template, int value) {
        return fillSingle(template, new StringBuffer().append(value).toString());
    }

    private static String padZeros(String text, int count) {
        if (count <= 0) {
            return text;
        } else {
            String zeros = "";

            for(int index = 0; index < count; ++index) {
                zeros = new StringBuffer().append(zeros).append('0').toString();
            }

            return new StringBuffer().append(zeros).append(text).toString();
        }
    }

    private static String formatThousands(int value) {
        // Groups are built from the right and each lower part is zero-padded to three digits by
        // its group's digit count, so 1005 passes "1" and "005" to labels[30]. Negative values
        // skip the loop.
        int group = value % 1000;
        String result = new StringBuffer().append(group).toString();

        while(value >= 1000) {
            String lower = padZeros(result, 3 - digitCount(group));
            group = (value /= 1000) % 1000;
            String upper = new StringBuffer().append(group).toString();
            result = fillTemplate(labels[30], new String[]{upper, lower});
        }

        return result;
    }

    private static String formatTime(int millis) {
        // 125000 ms gives minutes "2" and seconds "05"; minutes are not wrapped at 60.
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String minutesText = new StringBuffer().append(minutes).toString();
        String secondsText = "";
        if (seconds < 10) {
            secondsText = new StringBuffer().append(secondsText).append('0').toString();
        }

        secondsText = new StringBuffer().append(secondsText).append(seconds).toString();
        return fillTemplate(labels[29], new String[]{minutesText, secondsText});
    }

    private static String formatGrouped(int value) {
        String grouped = formatThousands(value);
        return fillTemplate(labels[31], new String[]{grouped});
    }

    private static String formatHundredths(int value) {
        // 12345 passes "123" and "45"; 1205 passes "12" and "05".
        int whole = value / 100;
        int cents = value % 100;
        String wholeText = formatThousands(whole);
        String centsText = "";
        if (cents < 10) {
            centsText = new StringBuffer().append(centsText).append('0').toString();
        }

        centsText = new StringBuffer().append(centsText).append(cents).toString();
        return fillTemplate(labels[32], new String[]{wholeText, centsText});
    }

    private static String formatPlain(int value) {
        String text = new StringBuffer().append(value).toString();
        return fillTemplate(labels[33], new String[]{text});
    }

    private static String formatSigned(int value) {
        // Zero uses the unsigned template; other values pass their magnitude to labels[34] when
        // positive or labels[35] when negative.
        if (value == 0) {
            return formatPlain(value);
        } else {
            boolean positive = false;
            if (value > 0) {
                positive = true;
            }

            String digits = new StringBuffer().append(absValue(value)).toString();
            return fillTemplate(positive ? labels[34] : labels[35], new String[]{digits});
        }
    }

    // Blends two RGB colors; weight runs from 0 (first color) to 256 (second color).
    private static int blendColor(int from, int to, int weight) {
        // Red and blue are masked together and green alone, so each channel, scaled by weights
        // that sum to 256, moves one byte up without carrying into its neighbour; the final shift
        // brings them back. Blending 0x000000 toward 0xFFFFFF at weight 128 gives 0x7F7F7F.
        return ((from & 0xff00ff) * (256 - weight) + (to & 0xff00ff) * weight & ~0xff00ff | ((from & 0xff00) * (256 - weight) + (to & 0xff00) * weight & 0xff0000)) >> 8;
    }

    private static void drawFramedBox(int x, int y, int width, int height, int fillColor, int borderColor, int borderWidth) {
        graphics.setColor(borderColor);
        drawBorder(borderWidth, x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x + borderWidth, y + borderWidth, width - (borderWidth << 1), height - (borderWidth << 1));
    }

    private static void drawBorder(int thickness, int x, int y, int width, int height) {
        if (thickness == 1) {
            // drawRect covers width + 1 by height + 1 pixels, so one is taken off each.
            graphics.drawRect(x, y, width - 1, height - 1);
        } else {
            // Each edge is capped at half the size rounded up, so opposite edges meet instead of
            // spilling out: height 5 with thickness 4 gives edges of 3, no side bars, and the
            // bottom edge overlapping the top by one row.
            int edgeHeight = thickness <= height + 1 >> 1 ? thickness : height + 1 >> 1;
            int edgeWidth = thickness <= width + 1 >> 1 ? thickness : width + 1 >> 1;
            graphics.fillRect(x, y, width, edgeHeight);
            int sideY = y + edgeHeight;
            int sideHeight;
            if ((sideHeight = height - (edgeHeight << 1)) > 0) {
                graphics.fillRect(x, sideY, edgeWidth, sideHeight);
                graphics.fillRect(x + width - edgeWidth, sideY, edgeWidth, sideHeight);
            }

            graphics.fillRect(x, sideY + sideHeight, width, edgeHeight);
        }
    }

    private static void drawTripleBorderBox(int x, int y, int width, int height, int outerColor, int outerWidth, int middleColor, int middleWidth, int innerColor, int innerWidth, int fillColor) {
        graphics.setColor(outerColor);
        drawBorder(outerWidth, x, y, width, height);
        x += outerWidth;
        y += outerWidth;
        width -= outerWidth << 1;
        height -= outerWidth << 1;
        graphics.setColor(middleColor);
        drawBorder(middleWidth, x, y, width, height);
        x += middleWidth;
        y += middleWidth;
        width -= middleWidth << 1;
        height -= middleWidth << 1;
        graphics.setColor(innerColor);
        drawBorder(innerWidth, x, y, width, height);
        x += innerWidth;
        y += innerWidth;
        width -= innerWidth << 1;
        height -= innerWidth << 1;
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
    }

    // Fills an area with a frame, clipping the last row and column.
    private static void tileFrame(int frame, int x, int y, int width, int height) {
        // Anchor 20 is TOP | LEFT. Full tiles come first, then the partial bottom row, then the
        // partial right column with its corner. Frame width and height must be non-zero.
        int frameWidth = getFrameWidth(frame);
        int frameHeight = getFrameHeight(frame);
        int rows = height / frameHeight;
        int columns = width / frameWidth;
        int drawX = x;
        int drawY = y;

        for(int row = 0; row < rows; ++row) {
            drawX = x;

            for(int column = 0; column < columns; ++column) {
                drawFrame(frame, drawX, drawY, 20, 0);
                drawX += frameWidth;
            }

            drawY += frameHeight;
        }

        int restHeight;
        if ((restHeight = height - (drawY - y)) > 0) {
            drawX = x;

            for(int column = 0; column < columns; ++column) {
                drawAnchoredFrame(frame, drawX, drawY, 20, frameWidth, restHeight, 0, 0);
                drawX += frameWidth;
            }
        }

        int restWidth;
        // drawX is left where the last horizontal pass ended, so the remaining width is measured
        // from after the final full column.
        if ((restWidth = width - (drawX - x)) > 0) {
            int columnY = y;

            for(int row = 0; row < rows; ++row) {
                drawAnchoredFrame(frame, drawX, columnY, 20, restWidth, frameHeight, 0, 0);
                columnY += frameHeight;
            }

            if (restHeight > 0) {
                drawAnchoredFrame(frame, drawX, columnY, 20, restWidth, restHeight, 0, 0);
            }
        }

    }

    // Like tileFrame, but the tiling starts at the given offset inside the frame.
    private static void tileFrameOffset(int frame, int x, int y, int width, int height, int offsetX, int offsetY) {
        // Zero or negative offsets go straight to plain tiling.
        if (offsetX > 0 || offsetY > 0) {
            int frameWidth = getFrameWidth(frame);
            int frameHeight = getFrameHeight(frame);
            int startX = x;
            int drawY = y;
            int firstWidth = 0;
            if (offsetX > 0) {
                // The first cell is what remains of the frame after the offset, capped to the
                // area.
                firstWidth = max(0, min(frameWidth - offsetX, width));
            }

            int firstHeight = 0;
            if (offsetY > 0) {
                firstHeight = max(0, min(frameHeight - offsetY, height));
            }

            if (firstWidth > 0 && firstHeight > 0) {
                drawAnchoredFrame(frame, startX, drawY, 20, firstWidth, firstHeight, offsetX, offsetY);
                if (firstWidth >= width && firstHeight >= height) {
                    return;
                }
            }

            // The rest of the first row keeps only the source y offset.
            if (offsetY > 0 && firstHeight > 0 && firstWidth < width) {
                int drawX = startX + firstWidth;
                int count = (width - firstWidth) / frameWidth;
                for(int index = 0; index < count; ++index) {
                    drawAnchoredFrame(frame, drawX, drawY, 20, frameWidth, firstHeight, 0, offsetY);
                    drawX += frameWidth;
                }

                int rest;
                if ((rest = width - (drawX - x)) > 0) {
                    drawAnchoredFrame(frame, drawX, drawY, 20, rest, firstHeight, 0, offsetY);
                }

                if (firstHeight >= height) {
                    return;
                }

                drawY += firstHeight;
            }

            // The rest of the first column keeps only the source x offset.
            if (offsetX > 0 && firstWidth > 0 && firstHeight < height) {
                int drawX = x;
                drawY = y + firstHeight;
                int count = (height - firstHeight) / frameHeight;
                for(int index = 0; index < count; ++index) {
                    drawAnchoredFrame(frame, drawX, drawY, 20, firstWidth, frameHeight, offsetX, 0);
                    drawY += frameHeight;
                }

                int rest;
                if ((rest = height - (drawY - y)) > 0) {
                    drawAnchoredFrame(frame, drawX, drawY, 20, firstWidth, rest, offsetX, 0);
                }

                if (firstWidth >= width) {
                    return;
                }
            }

            // What is left starts at the frame origin, so plain tiling can finish it.
            x += firstWidth;
            width -= firstWidth;
            y += firstHeight;
            height -= firstHeight;
        }

        tileFrame(frame, x, y, width, height);
    }

    private static void verticalGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        // steps must be above zero. The remainder of the integer division is painted in toColor:
        // height 100 with 3 steps gives bands 33 high at weights 0, 85 and 170, then one row of
        // toColor.
        int bandHeight = height / steps;
        int weight = 0;
        int weightStep = 256 / steps;
        int bandY = y;

        for(int step = 0; step < steps; ++step) {
            graphics.setColor(blendColor(fromColor, toColor, weight));
            graphics.fillRect(x, bandY, width, bandHeight);
            bandY += bandHeight;
            weight += weightStep;
        }

        int rest;
        if ((rest = y + height - bandY) > 0) {
            graphics.setColor(toColor);
            graphics.fillRect(x, bandY, width, rest);
        }

    }

    // Gradient to the middle and back again.
    private static void mirroredGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        // Odd heights and step counts give the extra to the second half. steps must be at least 2,
        // since the first half gets steps >> 1 and divides by it.
        int halfHeight = height >> 1;
        int halfSteps = steps >> 1;
        verticalGradient(x, y, width, halfHeight, fromColor, toColor, halfSteps);
        verticalGradient(x, y + halfHeight, width, height - halfHeight, toColor, fromColor, steps - halfSteps);
    }

    private static void horizontalGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        int bandWidth = width / steps;
        int weight = 0;
        int weightStep = 256 / steps;
        int bandX = x;

        for(int step = 0; step < steps; ++step) {
            graphics.setColor(blendColor(fromColor, toColor, weight));
            graphics.fillRect(bandX, y, bandWidth, height);
            bandX += bandWidth;
            weight += weightStep;
        }

        int rest;
        if ((rest = x + width - bandX) > 0) {
            graphics.setColor(toColor);
            graphics.fillRect(bandX, y, rest, height);
        }

    }

    // Width of the widest text of the given length, plus a margin.
    private static int measureWideText(int length) {
        String upper = "";
        for(int index = 0; index < length; ++index) {
            upper = new StringBuffer().append(upper).append('W').toString();
        }

        String lower = "";
        for(int index = 0; index < length; ++index) {
            lower = new StringBuffer().append(lower).append('w').toString();
        }

        // Both letter cases are measured and the wider one kept.
        return max(getTextWidth(0, upper), getTextWidth(0, lower)) + 4;
    }

    private static void resetNameEntry() {
        nameEntryOpen = false;
        inputFieldWidth = measureWideText(8);
    }

    private static String enterName(String initialText) {
        nameEntryOpen = true;
        // Mode 58 with at most 8 characters matches the eight-character width measured in
        // resetNameEntry; nameEntryOpen is set only during this call.
        String result = readTextInput(null, initialText, 58, 8);
        nameEntryOpen = false;
        redrawRequested = true;
        return result;
    }

    private static void drawTextField(String text, int x, int y, int width, int color) {
        graphics.setColor(color);
        // The field is 22 pixels high with a 2-pixel inset, leaving 18 for text; the clip is reset
        // to the full 240 by 320 area afterwards.
        graphics.fillRect(x, y, width, 22);
        int textX = x + 2;
        int textY = y + 2;
        setClipArea(textX, textY, width - 4, 18);
        graphics.setColor(16777215);
        drawText(0, text, textX, textY, 20);
        setClipArea(0, 0, 240, 320);
    }

    private static void drawInputField(int x, int y, int width, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, 22);
        int textX = x + 2;
        int textY = y + 2;
        setClipArea(textX, textY, width - 4, 18);
        graphics.setColor(16777215);
        String text = inputText;
        // An underscore follows the text while caretShown is set.
        if (caretShown) {
            text = new StringBuffer().append(text).append('_').toString();
        }

        drawText(0, text, textX, textY, 20);
        setClipArea(0, 0, 240, 320);
    }

    private static void refreshScreen() {
        repaintAll();
    }

    // Digit frames are frameBase + digit; frameBase + 10 is the thousands separator.
    private static int numberWidth(int frameBase, int value, int spacing) {
        int width = 0;
        int digitIndex = 0;

        do {
            // A separator comes before the fourth, seventh and later digits counted from the
            // right. A value of 0 still counts one digit, and spacing follows every frame, so 1234
            // costs four digits, one separator and five spacings.
            if (digitIndex > 0 && digitIndex % 3 == 0) {
                width += getFrameWidth(frameBase + 10) + spacing;
            }

            int digit = value % 10;
            value /= 10;
            width += getFrameWidth(frameBase + digit) + spacing;
            ++digitIndex;
        } while(value > 0);

        return width;
    }

    // frameBase + 11 is the decimal point.
    private static int decimalWidth(int frameBase, int value, int spacing, int suffixFrame) {
        int width = 0;
        int whole = value / 100;
        int cents = value % 100;
        // This extra spacing matches the gap drawDecimal leaves after the cents.
        width += numberWidth(frameBase, cents, spacing) + spacing;
        if (cents < 10) {
            width += getFrameWidth(frameBase) + spacing;
        }

        width += getFrameWidth(frameBase + 11) + spacing;
        width += numberWidth(frameBase, whole, spacing);
        if (suffixFrame != -1) {
            width += getFrameWidth(suffixFrame) + spacing;
        }

        return width;
    }

    /**
     * Shift that moves x to the right edge of the number: the full width for left anchors, half of
     * it for horizontally centred ones, none otherwise.
     */
    private static int alignOffset(int width, int anchor) {
        switch(anchor) {
            case 3:
            case 17:
            case 33:
                return width >> 1;
            case 6:
            case 20:
            case 36:
                return width;
            default:
                return 0;
        }
    }

    /**
     * Digits are drawn right to left, so left and centred anchors become the right anchor with the
     * same vertical part (3 and 6 to 10, 17 and 20 to 24, 33 and 36 to 40); any other anchor
     * passes through unchanged.
     */
    private static int anchorFor(int anchor) {
        switch(anchor) {
            case 3:
            case 6:
                return 10;
            case 17:
            case 20:
                return 24;
            case 33:
            case 36:
                return 40;
            default:
                return anchor;
        }
    }

    // Draws digits right to left.
    private static void drawNumber(int frameBase, int value, int spacing, int x, int y, int anchor) {
        int drawX = x + alignOffset(numberWidth(frameBase, value, spacing), anchor);
        int frameAnchor = anchorFor(anchor);
        int digitIndex = 0;

        do {
            if (digitIndex > 0 && digitIndex % 3 == 0) {
                drawFrame(frameBase + 10, drawX, y, frameAnchor, 0);
                drawX -= getFrameWidth(frameBase + 10) + spacing;
            }

            int digit = value % 10;
            value /= 10;
            drawFrame(frameBase + digit, drawX, y, frameAnchor, 0);
            drawX -= getFrameWidth(frameBase + digit) + spacing;
            ++digitIndex;
        } while(value > 0);

    }

    private static void drawDecimal(int frameBase, int value, int spacing, int suffixFrame, int x, int y, int anchor) {
        int drawX = x + alignOffset(decimalWidth(frameBase, value, spacing, suffixFrame), anchor);
        int frameAnchor = anchorFor(anchor);
        int whole = value / 100;
        int cents = value % 100;
        // frameAnchor is already a right anchor, so drawNumber adds no further offset and keeps it
        // as is.
        drawNumber(frameBase, cents, spacing, drawX, y, frameAnchor);
        drawX -= numberWidth(frameBase, cents, spacing) + spacing;
        // Cents below 10 get a leading zero frame, so 1205 draws as 12.05.
        if (cents < 10) {
            drawFrame(frameBase, drawX, y, frameAnchor, 0);
            drawX -= getFrameWidth(frameBase) + spacing;
        }

        drawFrame(frameBase + 11, drawX, y, frameAnchor, 0);
        drawX -= getFrameWidth(frameBase + 11) + spacing;
        drawNumber(frameBase, whole, spacing, drawX, y, frameAnchor);
        if (suffixFrame != -1) {
            // The suffix frame sits to the left of the whole part.
            drawFrame(suffixFrame, drawX - (numberWidth(frameBase, whole, spacing) + spacing), y, frameAnchor, 0);
        }

    }

    private static void resetCounter(int[] counter) {
        counter[0] = 0;
        counter[3] = 1;
    }

    private static void startCounter(int[] counter) {
        counter[0] = 0;
        // startCounter records lastTime in [2] and clears [3]; resetCounter sets [3] to 1 and
        // leaves [2] alone.
        counter[2] = lastTime;
        counter[3] = 0;
    }

    // Tween state. flags: bit 31 label value pending, bit 30 track attached, bit 28 tween running,
    // bits 16-27 ticks per step, low 16 bits tween mode or position in the track.
    private static final class Sprite {
        public int x;
        public int y;
        public int drawnFrame;
        public int flags;
        public int startTick;
        public int target;
        public int type;
        public int[] track;
    }

    /**
     * Game clock: clock[0] counts game ticks, clock[2] is the lastTime value already consumed,
     * and a nonzero clock[3] freezes the clock. For example, clock[2]=1000 and lastTime=1040 move
     * clock[0] on by 40 and set clock[2] to 1040.
     */
    private static void syncTimer(final int[] clock) {
        if (clock[3] != 0) {
            return;
        }
        final int delta;
        if ((delta = GameScreen.lastTime - clock[2]) == 0) {
            return;
        }
        clock[0] += delta;
        clock[2] += delta;
    }

    /**
     * Stops a running tween and detaches any track. Setting target to the current tick marks the
     * tween as finished this tick. A tween started again in the same tick keeps its old startTick,
     * so ticks left over from the finished step carry into the next one.
     */
    private static void completeAnimation(final Sprite sprite) {
        if ((sprite.flags & 0x10000000) == 0x10000000) {
            sprite.flags &= 0xEFFFFFFF;
            sprite.target = GameScreen.timers[0];
        }
        if ((sprite.flags & 0x40000000) == 0x40000000) {
            sprite.flags &= 0xBFFFFFFF;
        }
    }

    /**
     * Relative move by target units. With zero ticks per step the move is applied at once.
     * Otherwise target becomes the remaining distance, which updateRelative consumes. A zero
     * target does nothing.
     */
    private static void initAnimTarget(final Sprite sprite, final int target, final boolean vertical) {
        if (target != 0) {
            if (((sprite.flags & 0xFFF0000) >> 16) <= 0) {
                if (vertical) {
                    sprite.y += target;
                }
                else {
                    sprite.x += target;
                }
            }
            else {
                if ((sprite.flags & 0x10000000) != 0x10000000) {
                    sprite.flags |= 0x10000000;
                    if (sprite.target != GameScreen.timers[0]) {
                        sprite.startTick = GameScreen.timers[0];
                    }
                }
                sprite.target = target;
            }
        }
    }

    /**
     * Moves one unit per elapsed step, capped at the remaining distance. For example, with 4 ticks
     * per step, 10 ticks elapsed and target -5, it moves -2, startTick advances 8 so 2 ticks carry
     * over, and target becomes -3.
     */
    private static void updateRelative(final Sprite sprite, final boolean vertical) {
        if ((sprite.flags & 0x10000000) == 0x10000000) {
            final int ticksPerStep = (sprite.flags & 0xFFF0000) >> 16;
            final int elapsed;
            if ((elapsed = GameScreen.timers[0] - sprite.startTick) < ticksPerStep) {
                return;
            }
            final int target = sprite.target;
            final int steps = min(elapsed / ticksPerStep, abs(target));
            final int move = (target < 0) ? (-steps) : steps;
            if (vertical) {
                sprite.y += move;
            }
            else {
                sprite.x += move;
            }
            sprite.startTick += steps * ticksPerStep;
            sprite.target -= move;
            if (sprite.target == 0 && (sprite.flags & 0x10000000) == 0x10000000) {
                sprite.flags &= 0xEFFFFFFF;
                sprite.target = GameScreen.timers[0];
            }
        }
    }

    /**
     * Absolute move to coordinate destination, with the same immediate or tweened split as
     * initAnimTarget. Here target holds the destination rather than the remaining distance.
     */
    private static void initAnim(final Sprite sprite, final int destination, final boolean vertical) {
        final int current;
        if ((current = (vertical ? sprite.y : sprite.x)) != destination) {
            if (((sprite.flags & 0xFFF0000) >> 16) <= 0) {
                if (vertical) {
                    sprite.y = destination;
                }
                else {
                    sprite.x = destination;
                }
            }
            else {
                if ((sprite.flags & 0x10000000) != 0x10000000) {
                    sprite.flags |= 0x10000000;
                    if (sprite.target != GameScreen.timers[0]) {
                        sprite.startTick = GameScreen.timers[0];
                    }
                }
                sprite.target = destination;
            }
        }
    }

    /**
     * Like updateRelative, but the distance from the current coordinate to the destination is
     * measured again on each call.
     */
    private static void updateAbsolute(final Sprite sprite, final boolean vertical) {
        if ((sprite.flags & 0x10000000) == 0x10000000) {
            final int ticksPerStep = (sprite.flags & 0xFFF0000) >> 16;
            final int elapsed;
            if ((elapsed = GameScreen.timers[0] - sprite.startTick) < ticksPerStep) {
                return;
            }
            final int distance = sprite.target - (vertical ? sprite.y : sprite.x);
            final int steps = min(elapsed / ticksPerStep, abs(distance));
            final int move = (distance < 0) ? (-steps) : steps;
            if (vertical) {
                sprite.y += move;
            }
            else {
                sprite.x += move;
            }
            sprite.startTick += steps * ticksPerStep;
            if (distance - move == 0 && (sprite.flags & 0x10000000) == 0x10000000) {
                sprite.flags &= 0xEFFFFFFF;
                sprite.target = GameScreen.timers[0];
            }
        }
    }

    private static void resetSprite(final Sprite sprite, final int x, final int y, final int type) {
        sprite.x = x;
        sprite.y = y;
        sprite.flags = 0;
        sprite.target = -1;
        sprite.type = type;
    }

    private static void setAnimCycle(final Sprite sprite, final int[] track) {
        completeAnimation(sprite);
        sprite.track = track;
        sprite.flags |= 0x40000000;
        sprite.flags &= ~0xFFFF;
    }

    /**
     * ticksPerStep must fit in 12 bits, because it is shifted unmasked and larger values spill
     * into the flag bits. mode is the mode that updateFrame reads.
     */
    private static void playSpriteAnim(final Sprite sprite, final int ticksPerStep, final int mode) {
        completeAnimation(sprite);
        sprite.flags = ((sprite.flags & 0xF000FFFF) | ticksPerStep << 16);
        sprite.flags = ((sprite.flags & 0xFFFF0000) | mode);
    }

    private static void updateFrame(final Sprite sprite) {
        if ((sprite.flags & 0x10000000) != 0x10000000) {
            return;
        }
        // 17 and 18 move vertically and 19 and 20 horizontally by a relative amount. 21 and 22
        // move to an absolute y or x.
        switch (sprite.flags & 0xFFFF) {
        case 17:
        case 18: {
            updateRelative(sprite, true);
            break;
        }
        case 19:
        case 20: {
            updateRelative(sprite, false);
            break;
        }
        case 21: {
            updateAbsolute(sprite, true);
            break;
        }
        case 22: {
            updateAbsolute(sprite, false);
            break;
        }
        }
    }

    /**
     * The track is a list of (opcode, argument) pairs. This jumps to the pair (2, label) and stops
     * any running tween. If no such label exists, the position stays where it was.
     */
    private static void seekTweenLabel(final Sprite sprite, final int label) {
        if ((sprite.flags & 0x40000000) != 0x40000000) {
            return;
        }
        for (int length = sprite.track.length, i = 0; i < length; i += 2) {
            if (sprite.track[i] == 2 && sprite.track[i + 1] == label) {
                if ((sprite.flags & 0x10000000) == 0x10000000) {
                    sprite.flags &= 0xEFFFFFFF;
                    sprite.target = GameScreen.timers[0];
                }
                sprite.flags = ((sprite.flags & 0xFFFF0000) | i);
                return;
            }
        }
    }

    /**
     * Layout of view: [0],[1] view origin; [2],[3] view size; [4],[5] current scroll; [6],[7]
     * minimum and [8],[9] maximum scroll; [10],[11] scroll target; [12] tick of the last scroll
     * step. contentWidth and contentHeight are the content size, and marginLeft to marginBottom are
     * the left, top, right and bottom margins on a 240x320 screen.
     */
    private static void initScrollView(final int[] view, final int contentWidth, final int contentHeight, final int marginLeft, final int marginTop, final int marginRight, final int marginBottom) {
        view[2] = 240 - (marginLeft + marginRight);
        view[6] = 0;
        view[0] = marginLeft;
        // Content larger than the free space scrolls; smaller content is centered and never
        // scrolls. For example, margins of 10 and 10 leave 220: content 300 gives a maximum scroll
        // of 80, while content 200 gives origin 20 and width 200.
        if (view[2] <= contentWidth) {
            view[8] = contentWidth - view[2];
        }
        else {
            view[8] = view[6];
            view[0] += view[2] - contentWidth >> 1;
            view[2] = contentWidth;
        }
        view[3] = 320 - (marginTop + marginBottom);
        view[7] = 0;
        view[1] = marginTop;
        if (view[3] <= contentHeight) {
            view[9] = contentHeight - view[3];
        }
        else {
            view[9] = view[7];
            view[1] += view[3] - contentHeight >> 1;
            view[3] = contentHeight;
        }
        view[4] = view[6];
        view[5] = view[7];
        view[10] = view[4];
        view[11] = view[5];
    }

    /**
     * Aims the scroll so that point (x, y) lands percentX or percentY percent into the view, and
     * -1 leaves that axis alone. For example, a view of 220, point 150 and 50 percent give target
     * 40, which is then clamped to the scroll range.
     */
    private static void aimScrollView(final int[] view, final int x, final int y, final int percentX, final int percentY) {
        int wasMoving = 0;
        if (view[4] != view[10] || view[5] != view[11]) {
            wasMoving = 1;
        }
        if (percentX != -1) {
            view[10] = x - percentX * view[2] / 100;
            view[10] = max(view[6], min(view[10], view[8]));
        }
        if (percentY != -1) {
            view[11] = y - percentY * view[3] / 100;
            view[11] = max(view[7], min(view[11], view[9]));
        }
        // The step clock restarts only when the view was at rest, so retargeting a move already
        // underway keeps its timing.
        if (wasMoving == 0 && (view[4] != view[10] || view[5] != view[11])) {
            view[12] = GameScreen.timers[0];
        }
    }

    private static boolean stepScrollView(final int[] view) {
        if (view[4] == view[10] && view[5] == view[11]) {
            return false;
        }
        // Farther targets step more often: distance 0 gives 20 ticks per step, 60 gives 13, and
        // 120 or more gives 5.
        final int distance = max(abs(view[10] - view[4]), abs(view[11] - view[5]));
        final int ticksPerStep;
        if (distance <= 0) {
            ticksPerStep = 20;
        }
        else if (distance <= 120) {
            ticksPerStep = 20 - distance * 15 / 120;
        }
        else {
            ticksPerStep = 5;
        }
        final int elapsed;
        if ((elapsed = GameScreen.timers[0] - view[12]) < ticksPerStep) {
            return false;
        }
        // Several steps may fall due at once, and the leftover ticks stay in view[12].
        final int steps = elapsed / ticksPerStep;
        view[4] = approach(view[4], steps, view[10]);
        view[5] = approach(view[5], steps, view[11]);
        view[12] += steps * ticksPerStep;
        return true;
    }

    private static void initPopups(final int count) {
        GameScreen.popups = new Sprite[count];
        for (int i = 0; i < count; ++i) {
            GameScreen.popups[i] = new Sprite();
            resetSprite(GameScreen.popups[i], -1, -1, 0);
        }
        GameScreen.nextPopup = 0;
    }

    private static void releasePopups() {
        for (int length = GameScreen.popups.length, i = 0; i < length; ++i) {
            completeAnimation(GameScreen.popups[i]);
            GameScreen.popups[i] = null;
        }
        GameScreen.popups = null;
    }

    /**
     * Reuses popups as a ring, so initPopups must have run with a nonzero count. The sprite
     * rises by its y at 7 ticks per unit, capped at 160 units.
     */
    private static void showNumberPopup(final int type, final int x, final int y) {
        completeAnimation(GameScreen.popups[GameScreen.nextPopup]);
        resetSprite(GameScreen.popups[GameScreen.nextPopup], x, y, type);
        final int rise = min(160, y);
        playSpriteAnim(GameScreen.popups[GameScreen.nextPopup], 7, 17);
        initAnimTarget(GameScreen.popups[GameScreen.nextPopup], -rise, true);
        ++GameScreen.nextPopup;
        if (GameScreen.nextPopup >= GameScreen.popups.length) {
            GameScreen.nextPopup = 0;
        }
    }

    private static void updatePopups() {
        for (int length = GameScreen.popups.length, i = 0; i < length; ++i) {
            updateFrame(GameScreen.popups[i]);
        }
    }

    private static void drawPopups() {
        for (int length = GameScreen.popups.length, i = 0; i < length; ++i) {
            // Drawn while tweening, or while a track is attached and not parked on a halt opcode.
            if ((GameScreen.popups[i].flags & 0x10000000) == 0x10000000 || ((GameScreen.popups[i].flags & 0x40000000) == 0x40000000 && GameScreen.popups[i].track[GameScreen.popups[i].flags & 0xFFFF] != 1)) {
                drawDecimal(16, GameScreen.popups[i].type, 0, 28, GameScreen.popups[i].x, GameScreen.popups[i].y, 36);
            }
        }
    }

    /**
     * Key repeat waits 400 ticks before the first repeat, then repeats every 150.
     */
    private static void resetKeyRepeat() {
        GameScreen.keyRepeatArmed = false;
        GameScreen.keyRepeatEnabled = true;
        GameScreen.repeatDelay = 400;
        GameScreen.repeatInterval = 150;
    }

    private static void startKeyRepeat(final int heldKey) {
        GameScreen.heldKey = heldKey;
        GameScreen.keyRepeatArmed = true;
        GameScreen.nextRepeatTime = GameScreen.timers[0] + GameScreen.repeatDelay;
    }

    private static void updateKeyRepeat() {
        // Releasing the key cancels the repeat.
        if (GameScreen.keyRepeatArmed && !GameScreen.isKeyHeld(GameScreen.heldKey)) {
            GameScreen.keyRepeatArmed = false;
        }
    }

    /**
     * The high byte carries action bits and bits 16-23 carry directions. Combined values set two
     * direction bits, and some keys set two action bits.
     */
    private static int keyToFlags(final int key) {
        int flags = 0;
        if (keyMatches(key, 44)) {
            flags |= 0x1000000;
        }
        else if (keyMatches(key, 43)) {
            flags |= 0x2000000;
        }
        else if (keyMatches(key, 196612)) {
            flags |= 0x4000000;
        }
        if (keyMatches(key, 196612)) {
            flags |= 0x8000000;
        }
        else if (keyMatches(key, 43)) {
            flags |= 0x10000000;
        }
        if (keyMatches(key, 131093)) {
            flags |= 0x10000;
        }
        else if (keyMatches(key, 103)) {
            flags |= 0x800000;
        }
        else if (keyMatches(key, 131091)) {
            flags |= 0x20000;
        }
        else if (keyMatches(key, 131095)) {
            flags |= 0x100000;
        }
        else if (keyMatches(key, 131089)) {
            flags |= 0x200000;
        }
        else if (keyMatches(key, 107)) {
            flags |= 0x110000;
        }
        else if (keyMatches(key, 105)) {
            flags |= 0x120000;
        }
        else if (keyMatches(key, 101)) {
            flags |= 0x210000;
        }
        else if (keyMatches(key, 99)) {
            flags |= 0x220000;
        }
        return flags;
    }

    private static int getPendingKeys() {
        int flags = 0;
        if (GameScreen.keyRepeatArmed) {
            flags = keyToFlags(GameScreen.heldKey);
        }
        return flags;
    }

    private static boolean keyRepeatDue() {
        if (GameScreen.keyRepeatArmed && GameScreen.timers[0] >= GameScreen.nextRepeatTime) {
            GameScreen.nextRepeatTime = GameScreen.timers[0] + GameScreen.repeatInterval;
            return GameScreen.keyRepeatEnabled;
        }
        return false;
    }

    private static void initGame() {
        loadSprite(2);
        loadSoundGroup(1);
        GameScreen.menuUp = true;
        GameScreen.timers = new int[4];
        startCounter(GameScreen.timers);
        GameScreen.lastTick = GameScreen.timers[0];
        resetKeyRepeat();
        resetSplash();
        startSession();
    }

    private static void raiseMenu() {
        GameScreen.menuUp = true;
    }

    private static void updateScrollStep() {
        // frameTick went backwards, so the interval starts over.
        if (GameScreen.loadingDotsTime > GameScreen.frameTick) {
            GameScreen.loadingDotsTime = 0;
        }
        final int elapsed;
        // Only one scrollStep runs per call even when several 500-tick intervals have passed, and
        // all of them are consumed.
        if ((elapsed = GameScreen.frameTick - GameScreen.loadingDotsTime) >= 500) {
            final int intervals = elapsed / 500;
            GameScreen.loadingDotsTime += intervals * 500;
            scrollStep();
        }
    }

    private static void drawLoadingBar() {
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(0, 0, 240, 320);
        // Zero to six dots or blocks, with one more every 500 ticks.
        final int dotCount = GameScreen.loadingDotsTime / 500 % 7;
        if (GameScreen.labelsLoaded) {
            String text = GameScreen.labels[18];
            for (int i = 0; i < dotCount; ++i) {
                text = new StringBuffer().append(text).append('.').toString();
            }
            GameScreen.graphics.setColor(16777215);
            drawText(0, text, 7, 320 - (fontHeight(0) + 1), 20);
        }
        else {
            GameScreen.graphics.setColor(16777215);
            int blockX = 7;
            // 9-pixel blocks on a 13-pixel pitch, centered vertically in the bottom text line. For
            // example, with font height 15 the line top is 304 and the blocks sit at y 307.
            final int blockY = 320 - (fontHeight(0) + 1) + (fontHeight(0) + 1 - 9 >> 1);
            for (int j = 0; j < dotCount; ++j) {
                GameScreen.graphics.fillRect(blockX, blockY, 9, 9);
                blockX += 13;
            }
        }
    }

    private static void resetSplash() {
        GameScreen.splashRunning = false;
        GameScreen.splashEnded = false;
        GameScreen.splashStage = 0;
    }

    private static void initSplash() {
        GameScreen.splashRunning = true;
        GameScreen.splashClock = -1;
        GameScreen.splashSlideStart = -216;
        GameScreen.splashSlideX = GameScreen.splashSlideStart;
        GameScreen.splashBandY = 320;
        GameScreen.splashPieces = readIntTable(0, 62, 120, null);
    }

    private static void endSplash() {
        GameScreen.splashPieces = null;
        GameScreen.splashEnded = true;
    }

    /**
     * Stage machine in splashStage: 0 waits 3000 ticks, 1 moves splashBandY from 320 up to 94, 2 waits
     * 2000, 3 moves splashSlideX from -216 to 0, 4 waits 1000, 5 waits 2000 and then sends a key
     * press, and 6 stays put. splashClock is the tick time already consumed, so the recursive call below
     * can finish several stages in one frame.
     */
    private static void updateSplash() {
        if (GameScreen.splashClock == -1) {
            GameScreen.splashClock = GameScreen.frameTick;
            playSoundEffect(5, 1);
        }
        final int elapsed = GameScreen.frameTick - GameScreen.splashClock;
        switch (GameScreen.splashStage) {
        case 0: {
            if (elapsed < 3000) {
                return;
            }
            GameScreen.splashStage = 1;
            GameScreen.splashStepTicks = 3;
            GameScreen.splashClock += 3000;
            break;
        }
        case 1: {
            if (GameScreen.splashBandY <= 94) {
                GameScreen.splashStage = 2;
                break;
            }
            if (elapsed < GameScreen.splashStepTicks) {
                return;
            }
            final int steps = min(elapsed / GameScreen.splashStepTicks, GameScreen.splashBandY - 94);
            final int bandY = GameScreen.splashBandY - steps;
            GameScreen.splashBandY = bandY;
            GameScreen.splashClock += steps * GameScreen.splashStepTicks;
            // Steps slow down as the band rises, from 3 ticks per pixel at 320 to 14 at 94.
            GameScreen.splashStepTicks = 3 + 11 * (bandY - 320) / -226;
            break;
        }
        case 2: {
            if (elapsed < 2000) {
                return;
            }
            GameScreen.splashStage = 3;
            GameScreen.splashStepTicks = 3;
            GameScreen.splashClock += 2000;
            break;
        }
        case 3: {
            if (GameScreen.splashSlideX >= 0) {
                GameScreen.splashStage = 4;
                break;
            }
            if (elapsed < GameScreen.splashStepTicks) {
                return;
            }
            final int steps = min(elapsed / GameScreen.splashStepTicks, -GameScreen.splashSlideX);
            final int slideX = GameScreen.splashSlideX + steps;
            GameScreen.splashSlideX = slideX;
            GameScreen.splashClock += steps * GameScreen.splashStepTicks;
            // The same slowdown from 3 to 14 ticks per step, spread over splashSlideX from -216 to 0.
            GameScreen.splashStepTicks = 3 + 11 * (slideX - GameScreen.splashSlideStart) / -GameScreen.splashSlideStart;
            break;
        }
        case 4: {
            if (elapsed < 1000) {
                return;
            }
            GameScreen.splashStage = 5;
            GameScreen.splashClock += 1000;
            break;
        }
        case 5: {
            if (elapsed < 2000) {
                return;
            }
            GameScreen.splashStage = 6;
            GameScreen.splashClock += 2000;
            GameScreen.instance.keyPressed(GameScreen.shortTable[4] - 50);
            break;
        }
        case 6: {
            return;
        }
        }
        updateSplash();
    }

    /**
     * A 132-pixel gradient band starts at y splashBandY, with black above and below it. splashPieces
     * holds 5 ints per entry: the first stage, the stage it ends before, the frame, the x offset
     * from splashSlideX and the y offset from the band top.
     */
    private static void drawSplash() {
        final int bandHeight = min(132, 320 - GameScreen.splashBandY);
        GameScreen.graphics.setColor(0);
        if (GameScreen.splashBandY > 0) {
            GameScreen.graphics.fillRect(0, 0, 240, GameScreen.splashBandY);
        }
        final int belowHeight;
        if ((belowHeight = 320 - (GameScreen.splashBandY + bandHeight)) > 0) {
            GameScreen.graphics.fillRect(0, GameScreen.splashBandY + bandHeight, 240, belowHeight);
        }
        verticalGradient(0, GameScreen.splashBandY, 240, 132, 262913, 15064155, 66);
        for (int length = GameScreen.splashPieces.length / 5, i = 0; i < length; ++i) {
            if (GameScreen.splashStage >= GameScreen.splashPieces[i * 5]) {
                if (GameScreen.splashStage < GameScreen.splashPieces[i * 5 + 1]) {
                    final int frame = GameScreen.splashPieces[i * 5 + 2];
                    final int frameX = GameScreen.splashSlideX + GameScreen.splashPieces[i * 5 + 3];
                    final int y;
                    final int frameY = y = GameScreen.splashBandY + GameScreen.splashPieces[i * 5 + 4];
                    drawFrame(frame, frameX, y, 20, 0);
                    // Frame 33 also stretches image 34 from x+455 to the right screen edge while
                    // that start is still on screen.
                    if (frame != 33 || frameX + 455 >= 240) {
                        continue;
                    }
                    tileFrame(34, frameX + 455, frameY + 86 - 47, 240 - (frameX + 455), 47);
                }
            }
        }
    }

    private static void drawTitle() {
        switch (GameScreen.splashStage) {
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
     * In place, fills the -1 arguments of relative moves 17-20 with distance/4; for example, distance of 100
     * gives 25. Absolute moves keep their values.
     */
    private static void fillMoveDistances(final int[] track, final int distance) {
        final int step = distance / 4;
        for (int length = track.length, i = 0; i < length; i += 2) {
            switch (track[i]) {
            case 17:
            case 18:
            case 19:
            case 20: {
                if (track[i + 1] == -1) {
                    track[i + 1] = step;
                    break;
                }
                break;
            }
            }
        }
    }

    private static void loadLayouts(final int distance) {
        loadSprite(10);
        GameScreen.unitUpTrack = readIntTable(0, 298, 624, null);
        GameScreen.unitDownTrack = readIntTable(0, 922, 544, null);
        GameScreen.unitLeftTrack = readIntTable(0, 1466, 440, null);
        GameScreen.unitRightTrack = readIntTable(0, 1906, 440, null);
        fillMoveDistances(GameScreen.unitUpTrack, distance);
        fillMoveDistances(GameScreen.unitDownTrack, distance);
        fillMoveDistances(GameScreen.unitLeftTrack, distance);
        fillMoveDistances(GameScreen.unitRightTrack, distance);
    }

    private static void releaseLayouts() {
        GameScreen.unitRightTrack = null;
        GameScreen.unitLeftTrack = null;
        GameScreen.unitDownTrack = null;
        GameScreen.unitUpTrack = null;
    }

  private static void menuKeyPressed(int pressed)
  {
    // Paged text view: confirm, back and page up/down
    if (pagedTextShown)
    {
      if (keyMatches(pressed, 196612))
      {
        playSoundEffect(29, 1);
        triggerAction(13, 1);
      }
      if (keyMatches(pressed, 43))
      {
        playSoundEffect(29, 1);
        triggerAction(14, 1);
      }
      if (keyMatches(pressed, 131072))
      {
        if (--pageIndex < 0)
          pageIndex = 0;
      }
      if (keyMatches(pressed, 131074))
      {
        // Paging down stops at the last page.
        if (++pageIndex >= textPageCount - 1)
          pageIndex = textPageCount - 1;
      }
      return;
    }
    // Title screen: only the confirm key is handled, once it is allowed
    if (titleShown)
    {
      if (confirmPending && keyMatches(pressed, 262153))
      {
        titleShown = false;
        resetKeyRepeat();
        endSplash();
      }
      return;
    }
    // Current screen type specific handlers after this point
    switch (menuType)
    {
      case 0:
      {
        int arrowPressed = 0;
        // Check UP/DOWN
        if (keyMatches(pressed, 131072))
          arrowPressed = -1;
        if (keyMatches(pressed, 131074))
          arrowPressed = 1;
        // Move with wrapping until the cursor lands on an enabled item
        while (arrowPressed != 0)
        {
          // Loops until an item with state 0 is reached, so a list needs at least one such item.
          caretShown = true;
          scrollOffset = frameTick;// Reset scrolling box
          cursor += arrowPressed;
          if (cursor < 0)
            cursor = menuEntryCount - 1;
          if (cursor >= menuEntryCount)
            cursor = 0;
          short itemState;
          // Item state 0 is selectable, 1 is shown grey, 2 is hidden by loadMenu.
          if ((itemState = shortTable[729 + (menuItemIds[cursor] * 4 + 2)]) == 0)
            arrowPressed = 0;
        }
        // Check for SELECT/LEFT/RIGHT
        int itemId = menuItemIds[cursor];
        if (keyMatches(pressed, 196612) || keyMatches(pressed, 131085) || keyMatches(pressed, 131087))
        {
          int keyMode = 1;
          if (keyMatches(pressed, 196612))
          {
            playSoundEffect(29, 1);
          }
          else if (keyMatches(pressed, 131085))
            keyMode = 2;
          else if (keyMatches(pressed, 131087))
            keyMode = 3;
          triggerAction(itemId, keyMode);
        }
        break;
      }
      // Text menu: scroll line by line
      case 1:
        if (keyMatches(pressed, 131074))
          menuTextScroll++;
        if (keyMatches(pressed, 131072))
          menuTextScroll--;
        if (menuTextScroll > maxScroll)
          menuTextScroll = maxScroll;
        // This clamp runs after the maxScroll clamp, so a negative maxScroll still leaves menuTextScroll
        // at 0.
        if (menuTextScroll < 0)
          menuTextScroll = 0;
        break;
      // Custom menus handle their keys themselves
      case 2:
        // Returning here also skips the back key handling below.
        onEntryCommand(pressed, menuStack[menuDepth]);
        if (keyMatches(pressed, 131072) || keyMatches(pressed, 131074))
        {
          caretShown = true;
          scrollOffset = frameTick;// Reset scrolling box
        }
        return;
      default:
        break;
    }
    if (keyMatches(pressed, 43))
    {
      playSoundEffect(0, 1);
      // Leaving the top menu
      if (menuDepth == 0)
      {
        // At the top menu, back triggers a different action depending on inGameMenu.
        if (inGameMenu)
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
    // With menuDepth at -1, the first pushMenu saves no cursor and lands on slot 0.
    menuDepth = -1;
  }

  // Load the menu on top of the stack from the menu definitions
  private static void loadMenu()
  {
    int menuId = menuStack[menuDepth];
    // A menu record starts with its type and a flag, then an entry count, then that many item ids
    // or text arguments. Each item record is four shorts at 729 + id * 4: type, option, state,
    // label.
    short menuRecord = shortTable[714 + menuId];
    menuType = shortTable[635 + menuRecord];
    deferredFlag = shortTable[635 + (menuRecord + 1)];
    menuEntryCount = 0;
    firstVisibleItem = 0;
    switch (menuType)
    {
      // Item list
      case 0:
      {
        int firstItem = -1;
        // Item ids start at offset 3; an id of -1 is an empty slot.
        for (int k = 3; k < shortTable[635 + (menuRecord + 2)] + 3; k++)
        {
          short itemId;
          // Skip missing and hidden items
          if ((itemId = shortTable[635 + (menuRecord + k)]) != -1 &&
              shortTable[729 + (itemId * 4 + 2)] != 2)
          {
            menuItemIds[menuEntryCount] = itemId;
            // Remembers the first listed item as the cursor fallback when a shorter list leaves
            // the cursor past the end.
            if (firstItem == -1)
            {
              firstItem = menuEntryCount;
            }
            menuEntryCount++;
          }
        }
        // Keep the cursor within the list
        if (cursor >= menuEntryCount)
          if (firstItem > -1)
            cursor = firstItem;
        break;
      }
      // Text
      case 1:
      {
        String text = "";
        short textKind = shortTable[635 + (menuRecord + 2)];
        short textArg = shortTable[635 + (menuRecord + 3)];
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
              text = getInfoText(textArg);
            break;
          default:
            break;
        }
        int clipHeight = 319 - fontHeight(0);
        wrapText(0, text, 226, clipHeight - (bottomPanelShown ? (inGameMenu ? (20 + fontHeight(1) + 5) : 103) : 0),
                 false);
        menuTextScroll = 0;
        // A text menu counts as a single entry.
        menuEntryCount++;
        break;
      }
      // Custom menu
      case 2:
        onHighScoresCommand(menuId);
        break;
    }
  }

  private static void pushMenu(int menuId)
  {
    // Remember the cursor of the current menu
    if (menuDepth >= 0)
      savedCursorStack[menuDepth] = cursor;
    // Load next menu
    menuDepth++;
    // menuStack holds 5 entries, so menus nest at most 5 deep.
    menuStack[menuDepth] = menuId;
    cursor = 0;
    loadMenu();
  }

  private static void popMenu()
  {
    // Needs menuDepth of at least 1; there must be a menu below to return to.
    menuDepth--;
    // Restore the cursor & reload previous menu
    cursor = savedCursorStack[menuDepth];
    loadMenu();
  }

  // Draw the up/down scroll arrows with a black shadow
  private static void drawScrollArrows(boolean up, boolean down)
  {
    if (softKeysHidden)
      return;
    // This works out to (font height + 1) / 2, e.g. 8 for a 15 px font, so the arrows sit at y 312
    // and are 16 px wide.
    int arrowHeight = (320 - (319 - fontHeight(0))) >> 1;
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
    if (softKeysHidden)
      return;
    // Anchor 20 puts the left label against x 3, anchor 24 puts the right label against x 237.
    graphics.setColor(0xffffff);
    if (left != -1)
      drawText(0, labels[left], 3, 319 - fontHeight(0), 20);
    if (right != -1)
      drawText(0, labels[right], 237, 319 - fontHeight(0), 24);
  }

  // Draw the current menu, text page or custom screen
  private static void drawMenu()
  {
    clearScreen(0, 0, 240, 320);
    if (pagedTextShown)
    {
      paintSplash();
      // Center the text vertically if it is shorter than the free area
      int textHeight = wrappedLineCount * fontHeight(0);
      int textY = (bottomPanelShown ? (inGameMenu ? (20 + fontHeight(1) + 5) : 103) : 0);
      // Shorter content is centred in the free area, e.g. with no top space, a 15 px font and 4
      // lines: 152 - 30 = 122.
      if (textHeight < 319 - fontHeight(0) - (bottomPanelShown ? (inGameMenu ? (20 + fontHeight(1) + 5) : 103) : 0))
      {
        textY = (bottomPanelShown ? (inGameMenu ? (20 + fontHeight(1) + 5) : 103) : 0)
                + ((319 - fontHeight(0) - (bottomPanelShown ? (inGameMenu ? (20 + fontHeight(1) + 5) : 103) : 0)) >> 1)
                - (textHeight >> 1);
      }
      graphics.setColor(0xffffff);
      drawLines(0, 7, textY, pageIndex * linesPerPage);
      boolean canScrollUp = false;
      if (pageIndex > 0)
        canScrollUp = true;
      boolean canScrollDown = false;
      if (pageIndex < textPageCount - 1)
        canScrollDown = true;
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeys(1, 2);
      return;
    }
    if (titleShown)
    {
      drawTitle();
      drawSoftKeys(61, -1);
      return;
    }
    dirtyFrame = true;
    paintSplash();
    int textY = (bottomPanelShown ? (inGameMenu ? (20 + fontHeight(1) + 5) : 103) : 0);
    int leftKey = -1;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    int rightKey;
    if (menuDepth > 0)
      rightKey = 5;
    else if (inGameMenu)
      rightKey = 8;
    else
      rightKey = 7;
    switch (menuType)
    {
      // Item list
      case 0:
      {
        int listHeight = menuEntryCount * fontHeight(0);
        if (listHeight < 319 - fontHeight(0) - (bottomPanelShown ? (inGameMenu ? (20 + fontHeight(1) + 5) : 103) : 0))
        {
          textY = (bottomPanelShown ? (inGameMenu ? (20 + fontHeight(1) + 5) : 103) : 0)
                  + ((319 - fontHeight(0) - (bottomPanelShown ? (inGameMenu ? (20 + fontHeight(1) + 5) : 103) : 0)) >> 1)
                  - (listHeight >> 1);
        }
        for (int i = firstVisibleItem; (i < menuEntryCount) && (i - firstVisibleItem < menuRowsPerScreen); i++)
        {
          int offset = menuItemIds[i] * 4;
          short itemType = shortTable[729 + offset];
          short option = shortTable[729 + (offset + 1)];
          short itemState = shortTable[729 + (offset + 2)];
          short labelId = shortTable[729 + (offset + 3)];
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
          textY += fontHeight(0);
        }
        // Arrows show hidden items above or below
        if (firstVisibleItem > 0)
          canScrollUp = true;
        // menuRowsPerScreen items fit on screen, so more remain below while firstVisibleItem is under
        // menuEntryCount - menuRowsPerScreen.
        if (firstVisibleItem < menuEntryCount - menuRowsPerScreen)
          canScrollDown = true;
        drawScrollArrows(canScrollUp, canScrollDown);
        drawSoftKeys(leftKey, rightKey);
        return;
      }
      // Text
      case 1:
      {
        graphics.setColor(0xffffff);
        drawLines(0, 7, (bottomPanelShown ? (inGameMenu ? (20 + fontHeight(1) + 5) : 103) : 0), menuTextScroll);
        if (menuTextScroll > 0)
          canScrollUp = true;
        if (menuTextScroll < maxScroll)
          canScrollDown = true;
        drawScrollArrows(canScrollUp, canScrollDown);
        drawSoftKeys(-1, rightKey);
        return;
      }
      case 2:
        onPaintCommand(menuStack[menuDepth]);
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

  private static int insertScoreEntry(int table, String name, int score, int levelValue, int owner, String article)
  {
    if (scoreTable != table || highScores == null)
    {
      loadScores(table);
    }
    int insertedAt = -1;
    for (int pos = 0; pos < HIGHSCORE_LENGTH; pos++)
    {
      if (score <= highScores[pos + HSC_VALUE])
        continue;
      // Move down lower scores in list to make space at this position
      if (owner == 0)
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
          if (highScores[row + HSC_MODE] == owner)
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
      highScores[pos + HSC_LEVEL] = levelValue;
      highScores[pos + HSC_DATE] = (int) (System.currentTimeMillis() / 1000);
      highScores[pos + HSC_MODE] = owner;
      mapNames[pos] = name;
      // writeUTF cannot write null, so a missing article is stored as an empty string.
      mapNames[pos + HIGHSCORE_LENGTH] = (article == null) ? "" : article;
      insertedAt = pos;
      break;
    }
    if (insertedAt < 0)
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
    return insertedAt;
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
    if ((data = loadRecord(new StringBuffer("420").append(scoreTable).toString())) == null)
    {
      // With no stored record, defaults are built and saved, and the caller gets false. The record
      // name is "420" followed by the table number, e.g. "4203" for table 3.
      initDefaultScores(table);
      return false;
    }
    try
    {
      byteInput = new ByteArrayInputStream(data);
      dataInput = new DataInputStream(byteInput);
      // The read order must match saveScores: all 50 ints first, then all 20 strings.
      for (int i = 0; i < highScores.length; i++)
      {
        highScores[i] = dataInput.readInt();
      }
      for (int i = 0; i < mapNames.length; i++)
      {
        mapNames[i] = dataInput.readUTF();
      }
      byteInput = null;
      dataInput = null;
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
      byteOutput = new ByteArrayOutputStream();
      dataOutput = new DataOutputStream(byteOutput);
      for (int i = 0; i < highScores.length; i++)
      {
        dataOutput.writeInt(highScores[i]);
      }
      for (int i = 0; i < mapNames.length; i++)
      {
        dataOutput.writeUTF(mapNames[i]);
      }
      byte[] data = byteOutput.toByteArray();
      byteOutput = null;
      dataOutput = null;
      success = saveRecord(new StringBuffer("420").append(scoreTable).toString(), data);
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
      highScores[i + HSC_VALUE] = defaultScoreValue();
      highScores[i + HSC_LEVEL] = defaultScoreLevel();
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
    if (scoreTable != table || highScores == null)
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
    linesPerPage = width / fontHeight(fontKind);
    if (linesPerPage < 1)
      linesPerPage = 1;
    wrappedLineCount = 0;
    String columnLabel = null;
    int columnSplit = -1;
    boolean hasText = false;
    int lastProgress = (int) System.currentTimeMillis();
    textWrapped = false;
    for (; pos < text.length(); pos++)
    {
      // Keep the progress display alive while long texts are wrapped
      if ((!inGameMenu || !hasKeyUp && inGameMenu) && (int) (System.currentTimeMillis() - lastProgress) > 250)
      {
        // The progress display is refreshed at most every 250 ms while wrapping.
        updateScrollStep();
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
          messages[wrappedLineCount] = columnLabel;
          eventLabels[wrappedLineCount] = text.substring(columnSplit + 1, lineEnd);
          // -65535 marks a two-column line; drawLines draws it left aligned with the right column
          // at the far edge.
          history[wrappedLineCount] = -65535;// Two-column line
          columnSplit = -1;
        }
        else
        {
          messages[wrappedLineCount] = text.substring(lineStart + 1, lineEnd);
          history[wrappedLineCount] = alignment;
        }
        lineStart = lineEnd;
        pos = lineEnd;
        if (cutMidWord)
        {
          // Moving lineStart back makes the next line begin at the character cut off here.
          lineStart--;
        }
        wrappedLineCount++;
        lastSpace = -1;
        hasText = false;
        if (nextAlignment != -1)
        {
          alignment = nextAlignment;
        }
        int lineWidth;
        if ((lineWidth = getTextWidth(fontKind, messages[wrappedLineCount - 1])) > widestLineWidth)
        {
          widestLineWidth = lineWidth;
        }
      }
    }
    textPageCount = 0;
    // Rounds up, e.g. 45 lines at 20 per page gives 3 pages.
    while (textPageCount * linesPerPage < wrappedLineCount)
    {
      textPageCount++;
    }
    // Negative when all lines fit; the scroll clamps then keep the offset at 0.
    maxScroll = wrappedLineCount - linesPerPage;
    textWrapped = true;
    softKeysHidden = false;
    System.gc();
  }

  // Draw one screen of wrapped lines starting at firstLine
  private static void drawLines(int fontKind, int x, int y, int firstLine)
  {
    if (!textWrapped)
      return;
    // Lines outside 0..HOW_TO_PLAY_LINES - 1 are skipped, not drawn.
    for (int i = firstLine; (i < firstLine + linesPerPage) && (i < wrappedLineCount); i++)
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
      y += fontHeight(fontKind);
    }
  }

    /**
     * Draws the high-score table. The side arrows and the second soft key appear only when
     * resultType >= 0. A visible overlay prompt replaces the normal soft keys and ends the paint
     * early.
     */
    private static void paintHighScores() {
        verticalGradient(0, 0, 240, 320, 4604434, 12103277, 80);
        tileFrame(50, 0, 179, 240, 141);
        drawBanner(labels[21], 12);
        graphics.setColor(16777215);
        drawText(0, getModeName(), 120, 47, 17);
        if (resultType >= 0) {
            drawFrame(2, 233, 56, 10, 0);
            drawFrame(2, 7, 56, 6, 4);
        }
        graphics.setColor(16777215);
        drawLines(currentStyle, textBlockX, textBlockY, textScrollLine);
        drawScrollArrows(textScrollLine > 0, textScrollLine < maxScroll);
        if (nameEntryOpen) {
            drawScoreEntryPrompt();
            // The overlay's own soft keys are drawn last so they sit on top of the prompt.
            drawSoftKeys(inputSoftKey, 59);
            return;
        }
        drawSoftKeys(resultType >= 0 ? 44 : 57, resultType >= 0 ? 5 : -1);
    }

    private static String formatResultValue(int value) {
        // negative result types are stored as -(type + 1)
        switch (resultType < 0 ? -resultType - 1 : resultType) {
            case 0:
                return formatThousands(value);
            case 1:
                return formatHundredths(value);
            case 2:
                return formatGrouped(value);
            case 3:
                return formatHundredths(value);
            case 4:
                return formatThousands(value);
            case 5:
                return formatPlain(value);
            default:
                return new StringBuffer().append(value).toString();
        }
    }

    /**
     * Builds one table row. The four-part template labels[47] is used only when mark is non-zero
     * and the type is 0 or 5; every other row uses the three-part labels[46].
     */
    private static String formatScoreLine(int rank, String name, int value, int mark) {
        String rankText = new StringBuffer().append(rank).toString();
        String valueText = formatResultValue(value);
        if (mark != 0) {
            // Same decoding as formatResultValue, so -1 maps to type 0 and -6 to type 5.
            switch (resultType < 0 ? -resultType - 1 : resultType) {
                case 0:
                    {
                        String markText = mark == 1 ? labels[48] : labels[49];
                        String[] parts = {rankText, name, valueText, markText};
                        return fillTemplate(labels[47], parts);
                    }
                case 5:
                    {
                        String markText = formatTime(mark);
                        String[] parts = {rankText, name, valueText, markText};
                        return fillTemplate(labels[47], parts);
                    }
                default:
                    break;
            }
        }
        String[] parts = {rankText, name, valueText};
        return fillTemplate(labels[46], parts);
    }

    /**
     * Loads the profile once: only while still unloaded (state 1) and only after storage is ready.
     * Because updateScreen and the getters call this, the load happens on the first call after
     * storage comes up.
     */
    private static void loadProfile() {
        if (settingsState != 1) {
            return;
        }
        if (!labelsLoaded) {
            return;
        }
        // The state is set to loaded before reading. A missing or unreadable record therefore
        // still counts as loaded. Fields read before a failure keep their stored values; the rest
        // keep the defaults set below.
        settingsState = 3;
        optionEnabled = readSetting(1) == 1;
        playerName = labels[36];
        playerInfo = labels[37];
        byte[] data;
        if ((data = loadRecord("bizdata")) != null) {
            try {
                byteInput = new ByteArrayInputStream(data);
                dataInput = new DataInputStream(byteInput);
                optionEnabled = dataInput.readBoolean();
                playerName = dataInput.readUTF();
                playerInfo = dataInput.readUTF();
                byteInput = null;
                dataInput = null;
            } catch (Exception e) {
            }
        }
    }

    private static void startSession() {
        screenActive = false;
        screenId = -1;
        singleEvent = -1;
        gameState = 1;
        // The three rotating campaign events. Event 5 replaces them once level passes 2.
        eventOrder = new int[3];
        eventOrder[0] = 2;
        eventOrder[1] = 3;
        eventOrder[2] = 4;
        // Marks the profile as unloaded so the loadProfile call below can run.
        settingsState = 1;
        loadProfile();
        initMenus();
    }

    private static void updateContinueItem() {
        // 0 when a saved campaign exists, otherwise 2.
        int state = saveData[2] == 1 ? 0 : 2;
        shortTable[731] = (short) state;
    }

    private static void updateUnlockItems() {
        int allCleared = 0;
        if (saveData[3] >= 1 && saveData[4] >= 1 && saveData[5] >= 1) {
            allCleared = 1;
        }
        // Each item gets 0 when its condition is met and 1 otherwise. This one needs saveData 3, 4
        // and 5 all at least 1.
        shortTable[835] = (short) (1 - allCleared);
        int anyCleared = 0;
        if (saveData[7] >= 1 || saveData[6] >= 1) {
            anyCleared = 1;
        }
        shortTable[831] = (short) (1 - anyCleared);
        int sixthCleared = 0;
        if (saveData[6] >= 1) {
            sixthCleared = 1;
        }
        shortTable[827] = (short) (1 - sixthCleared);
    }

    private static void refreshMenuItems() {
        // The saveData are reloaded before the items that depend on them are recomputed.
        loadFlags();
        updateContinueItem();
        updateUnlockItems();
    }

    private static String getInfoText(int index) {
        switch (index) {
            case 0:
                return new StringBuffer().append(labels[62]).append(labels[64]).append(labels[70]).toString();
            default:
                return "";
        }
    }

    private static void onHighScoresCommand(int command) {
        if (command == 13) {
            openScoreTable(-1);
        }
    }

    private static void onPaintCommand(int command) {
        if (command == 13) {
            paintHighScores();
        }
    }

    private static void onEntryCommand(int entry, int command) {
        if (command == 13) {
            handleAction(entry);
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(MainMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // The game thread is created here but not started.
        gameThread = new Thread(this);
    }

    // Opens resource name and skips offset bytes; the stream stays in dataStream until finishLoading.
    private static void openStream(final String name, final long offset) throws Exception {
        finishLoading();
        dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
        skipBytes((int) offset);
    }

    private static void readBytes(final int offset, final int length, final byte[] target) throws Exception {
        dataStream.readFully(target, offset, length);
    }

    private static void skipBytes(int count) throws Exception {
        while (count > 0) {
            final int skipped = dataStream.skipBytes(count);
            if (skipped <= 0) {
                throw new java.io.EOFException();
            }
            count -= skipped;
        }
    }

    // Called before each frame of a group is read; it reads nothing and keeps the loading bar moving.
    private static void readFrameGroup(final int group, final int slot) {
        if (loading) {
            tickTimers();
            updateScrollStep();
        }
    }

    private static void finishLoading() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
            dataStream = null;
        }
    }

    // length bytes of data resource res from offset, into target (allocated when null).
    private static byte[] loadResource(final int res, final int offset, final int length, byte[] target) {
        if (target == null) {
            target = new byte[length];
        }
        try {
            openStream(String.valueOf(res), offset);
            readBytes(0, length, target);
            finishLoading();
        } catch (Exception ex) {
        }
        return target;
    }

    // length bytes of data resource res from offset as 4-byte big-endian ints.
    private static int[] readIntTable(final int res, final int offset, final int length, int[] target) {
        if (target == null) {
            target = new int[length / 4];
        }
        try {
            openStream(String.valueOf(res), offset);
            for (int i = 0; i < length / 4; ++i) {
                target[i] = dataStream.readInt();
            }
            finishLoading();
        } catch (Exception ex) {
        }
        return target;
    }

    // The short table, the int table, the sound types, the default settings and the labels.
    private static void loadTables() {
        try {
            openStream("t", 0L);
            shortTable = new short[dataStream.readInt()];
            for (int i = 0; i < shortTable.length; ++i) {
                shortTable[i] = dataStream.readShort();
            }
            intTable = new int[dataStream.readInt()];
            for (int i = 0; i < intTable.length; ++i) {
                intTable[i] = dataStream.readInt();
            }
            soundTypes = new byte[dataStream.readInt()];
            readBytes(0, soundTypes.length, soundTypes);
            saveData = new byte[dataStream.readInt()];
            readBytes(0, saveData.length, saveData);
            openStream("l", 0L);
            final int count = dataStream.readInt();
            for (int i = 0; i < count; ++i) {
                labels[i] = dataStream.readUTF();
            }
            finishLoading();
        } catch (Exception ex) {
        }
        loadFlags();
    }

    private static byte[] loadRecord(final String name) {
        byte[] data = null;
        try {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return data;
    }

    private static boolean saveRecord(final String name, final byte[] data) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // The settings keep their defaults from the tables until a stored copy is read over them.
    private static void loadFlags() {
        final byte[] data = loadRecord("bizflags");
        if (data != null) {
            System.arraycopy(data, 0, saveData, 0, min(data.length, saveData.length));
        }
    }

    private static int readSetting(final int index) {
        return saveData[index];
    }

    private static void saveFlags() {
        saveRecord("bizflags", saveData);
    }

    // The absolute clip, for the whole screen or a text box.
    private static void setClipArea(final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
    }

    // Narrows the clip; resetClip puts back the one that was set before.
    private static void setClipRect(final int x, final int y, final int width, final int height) {
        savedClip[0] = graphics.getClipX();
        savedClip[1] = graphics.getClipY();
        savedClip[2] = graphics.getClipWidth();
        savedClip[3] = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
    }

    private static void resetClip() {
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    private static void clearScreen(final int x, final int y, final int width, final int height) {
        setClipArea(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
    }

    private static int fontHeight(final int style) {
        return getFontForStyle(style).getHeight();
    }

    // Placeholders %0, %1 ... take the arguments in order.
    private static String fillTemplate(final String template, final String[] args) {
        String result = template;
        for (int i = 0; i < args.length; ++i) {
            final String placeholder = new StringBuffer("%").append(i).toString();
            final int at = result.indexOf(placeholder);
            if (at >= 0) {
                result = new StringBuffer(result.substring(0, at)).append(args[i]).append(result.substring(at + placeholder.length())).toString();
            }
        }
        return result;
    }

    /**
     * An id below 65536 is a key code plus 50; a larger one is (count << 16 | start), the key codes
     * plus 50 listed in the short table from start. For example, 196612 is the 3 codes from entry 4.
     */
    private static boolean keyMatches(final int key, final int id) {
        if (id < 65536) {
            return key + 50 == id;
        }
        final int start = id & 0xFFFF;
        for (int i = start; i < start + (id >> 16); ++i) {
            if (shortTable[i] == key + 50) {
                return true;
            }
        }
        return false;
    }

    // The multi-tap group of a digit key, 0 to 9, or -1 for any other key.
    private static int keyGroupFor(final int key) {
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            return key - KEY_NUM0;
        }
        return -1;
    }

    private static boolean isKeyHeld(final int key) {
        return pressedKey == key;
    }

    // Keys queued before the text entry began are dropped.
    private static void beginEdit() {
        synchronized (lock) {
            keyQueueLength = 0;
        }
    }

    // Hands the queued keys on, on the game thread.
    private static void updateInput() {
        while (true) {
            final int key;
            synchronized (lock) {
                if (keyQueueLength == 0) {
                    return;
                }
                key = keyQueue[0];
                --keyQueueLength;
                System.arraycopy(keyQueue, 1, keyQueue, 0, keyQueueLength);
            }
            if (inputActive) {
                handleTextKey(key);
            }
            else if (menuUp) {
                menuKeyPressed(key);
            }
            else {
                playKeyPressed(key);
            }
        }
    }

    // frameTick counts the milliseconds of the interface and lastTime those of the game.
    private static void tickTimers() {
        final int now = (int) System.currentTimeMillis();
        final int delta = max(0, min(now - lastTimeMillis, 200));
        lastTimeMillis = now;
        frameTick += delta;
        // The game clock stands still while the menu is up.
        if (!menuUp) {
            lastTime += delta;
        }
    }

    private static void repaintAll() {
        extraRepaintPending = true;
        redrawRequested = true;
    }

    private final void renderFrame() {
        frameRendered = false;
        repaint();
        serviceRepaints();
    }

    // The loading screen is redrawn on each step of its bar.
    private static void scrollStep() {
        if (loading) {
            instance.renderFrame();
        }
    }

    public static void clearPlayers() {
        if (players == null) {
            return;
        }
        stopAllSounds();
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
        for (int i = 0; i < soundGroupLoaded.length; ++i) {
            soundGroupLoaded[i] = false;
        }
    }

    /**
     * Select on a menu item: on/off items toggle and are saved, sub-menus open, 12 goes back, 5
     * exits; commands go to handleCommand, and those of type 0 then bring the menu down to play.
     */
    private static void triggerAction(final int id, final int keyMode) {
        final int type = shortTable[729 + id * 4];
        final int option = shortTable[729 + (id * 4 + 1)];
        if (type == 4 || type == 5) {
            saveData[option] = (byte) (saveData[option] == 0 ? 1 : 0);
            saveFlags();
            return;
        }
        if (keyMode != 1) {
            return;
        }
        if (type == 1) {
            pushMenu(option);
            return;
        }
        switch (id) {
        case 5: {
            midlet.quit();
            break;
        }
        case 12: {
            popMenu();
            break;
        }
        default: {
            handleCommand(id);
            if (type == 0) {
                dismissMenu();
            }
        }
        }
    }

    private static void initMenus() {
        refreshMenuItems();
        clearMenuStack();
        pushMenu(0);
        menuRowsPerScreen = (319 - fontHeight(0)) / fontHeight(0);
        resetDialog();
    }

    public void run() {
        loading = true;
        tickTimers();
        renderFrame();
        loadTables();
        labelsLoaded = true;
        tickTimers();
        updateScrollStep();
        loading = false;
        initGame();
        initSplash();
        titleShown = true;
        confirmPending = true;
        while (gameThread != null) {
            while (appPaused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            tickTimers();
            updateInput();
            if (!tickFrame()) {
                if (splashRunning && !splashEnded) {
                    updateSplash();
                }
                redrawRequested = true;
            }
            if (redrawRequested || needsRedraw) {
                renderFrame();
                redrawRequested = false;
                needsRedraw = false;
            }
            try {
                Thread.sleep(20L);
            } catch (Exception ex) {
            }
        }
    }

    public void paint(final Graphics g) {
        graphics = g;
        if (loading) {
            drawLoadingBar();
        }
        else if (menuUp) {
            drawMenu();
        }
        else {
            finishFrame();
        }
        frameRendered = true;
    }

    // Keys are only queued here; the game thread hands them on.
    protected void keyPressed(final int key) {
        pressedKey = key;
        synchronized (lock) {
            if (keyQueueLength < keyQueue.length) {
                keyQueue[keyQueueLength++] = key;
            }
        }
    }

    protected void keyReleased(final int key) {
        if (pressedKey == key) {
            pressedKey = 0;
        }
    }

    public void hideNotify() {
        keyRepeatArmed = false;
        pressedKey = 0;
        beginEdit();
        if (players != null) {
            stopAllSounds();
        }
    }

    public void showNotify() {
        lastTimeMillis = (int) System.currentTimeMillis();
        cursorDirty = true;
        redrawRequested = true;
    }

    private static void drawBanner(String text, int y) {
        int width = getTextWidth(1, text);
        // The text is centred on x 120, half the 240 px width.
        int textLeft = 120 - (width >> 1);
        int boxX = textLeft - 1;
        int boxY = y - 1;
        int boxWidth = width + 2;
        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, boxWidth, 24);
        graphics.setColor(12564342);
        graphics.drawRect(boxX - 1, boxY - 1, (boxWidth + 2) - 1, 25);
        graphics.setColor(16777215);
        drawText(1, text, textLeft, y, 20);
        graphics.setColor(8485695);
        graphics.fillRect(boxX - 2, boxY, 1, 26);
        graphics.fillRect(boxX - 1, (boxY + 24) + 1, boxWidth + 2, 1);
        graphics.fillRect(boxX + boxWidth + 1, boxY, 1, 26);
        int leftX = boxX - 2;
        int rightX = boxX + boxWidth + 2;
        int stepY = boxY + 1;
        int stepHeight = 24;
        final int[] colors = {
                15525283, 12103277, 6577958
        };
        int[] widths = {
                7, 6, 5
        };
        // three steps on each side, each one lower than the last
        for (int step = 0; step < 3; step++) {
            leftX -= widths[step];
            graphics.setColor(colors[step]);
            graphics.fillRect(leftX, stepY + 1, widths[step], stepHeight - 2);
            graphics.fillRect(rightX, stepY + 1, widths[step], stepHeight - 2);
            graphics.setColor(8485695);
            graphics.fillRect(leftX, stepY, widths[step], 1);
            graphics.fillRect(rightX, stepY, widths[step], 1);
            graphics.fillRect(leftX, (stepY + stepHeight) - 1, widths[step], 1);
            graphics.fillRect(rightX, (stepY + stepHeight) - 1, widths[step], 1);
            leftX--;
            rightX += widths[step];
            graphics.fillRect(leftX, stepY, 1, stepHeight);
            graphics.fillRect(rightX, stepY, 1, stepHeight);
            rightX++;
            stepY++;
            stepHeight -= 2;
        }

        // Black strips out to the screen edges are drawn only when the steps leave room on the
        // left.
        if (leftX > 0) {
            int leftWidth = leftX;
            int rightWidth = 240 - rightX;
            graphics.setColor(0);
            graphics.fillRect(0, stepY + 1, leftWidth, stepHeight - 2);
            graphics.fillRect(rightX, stepY + 1, rightWidth, stepHeight - 2);
            graphics.setColor(8485695);
            graphics.fillRect(0, stepY, leftWidth, 1);
            graphics.fillRect(rightX, stepY, rightWidth, 1);
            graphics.fillRect(0, (stepY + stepHeight) - 1, leftWidth, 1);
            graphics.fillRect(rightX, (stepY + stepHeight) - 1, rightWidth, 1);
        }
    }

    private static void handleScrollKey(int key) {
        switch (key) {
            case 1048576:
                // Scrolling stops at maxScroll in one direction and at 0 in the other.
                if (textScrollLine < maxScroll) {
                    scrollStep(2);
                    needsRedraw = true;
                }
                break;
            case 2097152:
                if (textScrollLine > 0) {
                    scrollStep(4);
                    needsRedraw = true;
                    break;
                }
                break;
            default:
                break;
        }
    }


  private static String getHeaderText() {
    return labels[51];
  }


  private static int defaultScoreValue() {
    return 0;
  }


  private static int defaultScoreLevel() {
    return 0;
  }


  private static void showScores() {
    String text = "";
    for (int i = 0; i < HIGHSCORE_LENGTH; i++) {
      // Rank i reads highScores[i], [i+10] and [i+20], so the array holds three blocks of ten.
      text = text
          + formatScoreLine(highScores[i + HSC_POSITION],
              mapNames[i], highScores[i],
              highScores[i + HSC_LEVEL])
          + '\n';
    }
    layoutText(0, text, 7, 75, 226,
      319 - fontHeight(0) - 75, 0, 0, 15, true);
    redrawRequested = true;
  }


  private static void handleAction(int key) {
    int keyFlags = keyToFlags(key);
    // The top byte holds action keys and bits 16..23 hold directions. The key with value 268435456
    // leaves the table before any other handling.
    if ((keyFlags & (-1 ^ 0xFFFFFF)) != 0) {
      if ((keyFlags & 268435456) == 268435456) {
        closeScoreTable();
        triggerAction(12, 1);
        playSoundEffect(0, 1);
        return;
      } else if (keyHeldHighScores(keyFlags & -16777216)) {
        return;
      }
    }
    if ((keyFlags & 16711680) != 0) {
      keyPressedHighScores(keyFlags & 16711680);
    }
  }


  private static void openScoreTable(int table) {
    loadSprite(6);
    // A negative resultType encodes table -resultType-1 with paging disabled. -1 as input opens table 0
    // with paging allowed.
    resultType = table == -1 ? 0 : -table - 1;
    highScoresDone = false;
    resetNameEntry();
    loadScores(resultType < 0 ? -resultType - 1 : resultType);
    showScores();
  }


  private static void closeScoreTable() {
    releaseScores();
    redrawRequested = true;
  }


  private static void nextScoreTable() {
    // Paging works only when resultType >= 0, and wraps through tables 0..5.
    if (resultType >= 0) {
      releaseScores();
      resultType++;
      if (resultType >= HIGHSCORE_SLOTS) {
        resultType = 0;
      }
      loadScores(resultType < 0 ? -resultType - 1 : resultType);
      showScores();
      playSoundEffect(31, 1);
    }
  }


  private static void previousScoreTable() {
    if (resultType >= 0) {
      releaseScores();
      resultType--;
      if (resultType < 0) {
        resultType = 5;
      }
      loadScores(resultType < 0 ? -resultType - 1 : resultType);
      showScores();
      playSoundEffect(31, 1);
    }
  }


  private static void keyPressedHighScores(int direction) {
    switch (direction) {
      case 65536:
        nextScoreTable();
        return;
      case 131072:
        previousScoreTable();
        return;
      default:
        handleScrollKey(direction);
    }
  }


  private static boolean keyHeldHighScores(int keyFlags) {
    if ((keyFlags & 134217728) == 134217728) {
      if (resultType >= 0) {
        nextScoreTable();
      } else {
        // In locked mode the menu key ends the view instead of paging.
        highScoresDone = true;
      }
      return true;
    }
    return false;
  }


  private static void drawScoreEntryPrompt() {
    int boxTop;
    boxTop = 110;
    int boxBottom = 211;
    // The 101px box would end at 211, so it is moved up if that passes the side panel limit.
    if (boxBottom > 319 - fontHeight(0)) {
      boxTop = 110 - ((boxBottom - (319 - fontHeight(0))));
    }
    drawTripleBorderBox(0, boxTop,
      240, 101, 0x4D525C, 1, 0x323641, 1, 0x818899, 2, 0x303643);
    int labelY = boxTop + 14;
    graphics.setColor(0xFFFFFF);
    drawText(
      0, labels[50], 240 >> 1, labelY, 16 | 1);
    int valueY = labelY + 28;
    graphics.setColor(0xFFFFFF);
    drawText(
      0, formatResultValue(score),
      240 >> 1, valueY, 16 | 1);
    drawInputField((240 >> 1) - (inputFieldWidth >> 1),
        valueY + 23, inputFieldWidth, 0);
  }


  private static String getModeName() {
    switch (resultType < 0 ? -resultType - 1 : resultType) {
      case 0:
        return labels[45];
      case 1:
        return labels[52];
      case 2:
        return labels[53];
      case 3:
        return labels[54];
      case 4:
        return labels[56];
      case 5:
        return labels[55];
      default:
        return null;
    }
  }

    private static void setCellType(final int offset, final int type) {
        if (type == (GameScreen.cells[offset] & 0x07)) return;
        
        // The type sits in the low three bits; the stamp below records the change with the current
        // gameStats[5].
        GameScreen.cells[offset] = (GameScreen.cells[offset] & ~0x07) | type;
        
        GameScreen.cells[offset] = (GameScreen.cells[offset] & ~0x01fff8) | (
         GameScreen.gameStats[5] << 3);
    }
    
    private static int countConnections(final int cell) {
        // A cell that is not lit, or not part of a pipe, contributes no connections.
        if (((GameScreen.cells[cell] & 0x020000) == 0x020000) && 
         ((GameScreen.cells[cell] & 0x040000) == 0x040000)) {
            // A link counts only when all three agree: the edge matches (0x78000000 shifted down
            // 8), the link exists (0x07800000 shifted down 4) and the neighbour on that side is
            // lit.
            return bitCount(((GameScreen.cells[cell] & 0x078000000) >> 8) & (
             (GameScreen.cells[cell] & 0x07800000) >> 4) & (
             (GameScreen.cells[cell] & 0x00780000)));
        } else {
            return 0;
        }
    }

    private static void setCellFlag(
    final int cell, final int link, final boolean set) {
        boolean prev = false;
        
        if ((GameScreen.cells[cell] & link) == link) prev = true;
        
        if (prev == set) return;
        
        // The count is taken before and after the change so gameStats[3] moves by the
        // difference, which can be negative.
        final int prevCount = countConnections(cell);
        GameScreen.cells[cell] = set ? GameScreen.cells[cell] | link : 
                   GameScreen.cells[cell] & ~link;
        
        final int nextCount;
        if ((nextCount = countConnections(cell)) != prevCount) {
            GameScreen.gameStats[3] += nextCount - prevCount;
            
            // Restamp the cell only when its connection count actually changed.
            GameScreen.cells[cell] = GameScreen.cells[cell] & ~0x1fff8 | (GameScreen.gameStats[5] << 3);
        }
    }
    
    private static void setCellLit(final int cell, final boolean lit) {
        boolean prev = false;
        
        if ((GameScreen.cells[cell] & 0x020000) == 0x020000) prev = true;
        
        if (lit == prev) return;
        
        // The link bits tested below are only set by connectNeighbors when that neighbour exists
        // and lies in a pipe.
        GameScreen.setCellFlag(cell, 0x020000, lit);
        
        // Left neighbour
        if ((GameScreen.cells[cell] & 0x04000000) == 0x04000000) {
            // Tell the left neighbour that its right side is lit.
            GameScreen.setCellFlag(cell % GameScreen.gameStats[1] != 0 ? cell - 1 : 
             -1, 0x100000, lit);
        }
        
        // Upper neighbour
        if ((GameScreen.cells[cell] & 0x02000000) == 0x02000000) {
            // Tell the upper neighbour that its lower side is lit.
            GameScreen.setCellFlag(cell >= GameScreen.gameStats[1] ? 
             cell - GameScreen.gameStats[1] : -1, 0x000080000, lit);
        }
        
        // Right neighbour
        if ((GameScreen.cells[cell] & 0x01000000) == 0x01000000) {
            // Tell the right neighbour that its left side is lit.
            GameScreen.setCellFlag((cell + 1) % GameScreen.gameStats[1] != 0 ? 
             cell + 1 : -1, 0x400000, lit);
        }
        
        // Lower neighbour
        if ((GameScreen.cells[cell] & 0x00800000) == 0x00800000) {
            // Tell the lower neighbour that its upper side is lit.
            GameScreen.setCellFlag(
             cell < (GameScreen.cells.length - GameScreen.gameStats[1]) ? 
             cell + GameScreen.gameStats[1] : -1, 0x200000, lit);
        }
    }
    
    private static void linkCells(
    final int cellA, final int cellB, final int linkA, final int linkB) {
        // A missing neighbour (-1) counts as type 4, so board edges and empty cells match any
        // type.
        int type = cellA == -1 ? 4 : (GameScreen.cells[cellA] & 0x07);
        
        
        int typeB = cellB == -1 ? 4 : (GameScreen.cells[cellB] & 0x07);
        
        boolean unbroken = false;
        // The edge matches if either side is empty or both types are equal; it is written to both
        // cells so they stay in agreement.
        if ((type == 4) || (typeB == 4) || (type == typeB)) unbroken = true;
        
        if (cellA != -1) GameScreen.setCellFlag(cellA, linkA, unbroken);
        
        if (cellB != -1) GameScreen.setCellFlag(cellB, linkB, unbroken);
    }

    private static int findPipe(final int start) {
        // Linear search for the pipe whose top-left cell is start; -1 if none.
        for (int i = 0; i < GameScreen.spareTable.length/2; i++) {
            if (GameScreen.spareTable[(i * 2) + 0] != start) continue;
            
            return i;
        }
        
        return -1;
    }
    
    private static boolean isPipeVisible(final int index) {
        int row = GameScreen.spareTable[index * 2] / GameScreen.gameStats[1];
        int col = GameScreen.spareTable[index * 2] % GameScreen.gameStats[1];
        
        boolean visible = false;
        
        // A pipe spans two rows and two columns, so it still counts as visible when only its lower
        // row or right column is inside the range.
        if ((row + 1 >= GameScreen.gameStats[15]) && 
         (row <= GameScreen.gameStats[16]) && 
         (col + 1 >= GameScreen.gameStats[13]) && 
         (col <= GameScreen.gameStats[14])) {
            visible = true;
        }
        
        return visible;
    }
    
    private static void addPipe(final int index, 
    final int row, final int col) {
        // row and col give the top-left cell; the pipe covers it plus the cells to the right,
        // below and diagonally below, so col must be below columns - 1 and row below rows - 1.
        GameScreen.spareTable[index * 2] = (row * GameScreen.gameStats[1]) + col;
        GameScreen.spareTable[(index * 2) + 1] = -1;
        
        for (int corner = 0; corner < 4; corner++) {
            // corner / 2 gives the row offset and corner % 2 the column offset: 0 top-left, 1 top-right, 2
            // bottom-left, 3 bottom-right.
            GameScreen.cells[
             GameScreen.spareTable[
             index * 2] + (corner / 2 * GameScreen.gameStats[1]) + (corner % 2)] |= 0x040000;
        }
    }

    private static void connectNeighbors(final int index) {
        
        // 0 ~ 1
        // 3 ~ 2
        
        final int start = GameScreen.spareTable[index * 2];
        final int end = start + 1;
        final int lowerEnd = start + GameScreen.gameStats[1] + 1;
        final int lower = start + GameScreen.gameStats[1];
        
        int nextIndex;
        
        // Each of the eight outer sides is checked on its own. A side counts only when the cell
        // beyond it is covered by a pipe, which makes loadStage add every pipe before any call
        // here.
        nextIndex = (start % GameScreen.gameStats[1] != 0) ? start - 1 : -1;
        if ((nextIndex != -1) && ((GameScreen.cells[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cells[start] |= 0x04000000;
            // Adjacent pipes each count their shared side, so gameStats[2] counts each link from
            // both ends, matching how gameStats[3] counts active ones.
            GameScreen.gameStats[2]++;
        }
        
        nextIndex = (start >= GameScreen.gameStats[1]) ? start - GameScreen.gameStats[1] : -1;
        if ((nextIndex != -1) && ((GameScreen.cells[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cells[start] |= 0x02000000;
            GameScreen.gameStats[2]++;
        }
        
        // Upper neighbour of the top-right cell.
        nextIndex = (end + 0) >= GameScreen.gameStats[1] ? end + 0 - GameScreen.gameStats[1] : -1;
        if ((nextIndex != -1) && ((GameScreen.cells[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cells[end] |= 0x02000000;
            GameScreen.gameStats[2]++;
        }
        
        nextIndex = (end + 1) % GameScreen.gameStats[1] != 0 ? end + 1 : -1;
        if ((nextIndex != -1) && ((GameScreen.cells[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cells[end] |= 0x01000000;
            GameScreen.gameStats[2]++;
        }
        
        // Right neighbour of the bottom-right cell.
        nextIndex = (lowerEnd + 1) % GameScreen.gameStats[1] != 0 ? lowerEnd + 1 : -1;
        if ((nextIndex != -1) && ((GameScreen.cells[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cells[lowerEnd] |= 0x01000000;
            GameScreen.gameStats[2]++;
        }
        
        // Lower neighbour of the bottom-right cell.
        nextIndex = lowerEnd < GameScreen.cells.length - GameScreen.gameStats[1] ? lowerEnd + GameScreen.gameStats[1] : -1;
        if ((nextIndex != -1) && ((GameScreen.cells[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cells[lowerEnd] |= 0x00800000;
            GameScreen.gameStats[2]++;
        }
        
        nextIndex = lower < GameScreen.cells.length - GameScreen.gameStats[1] ? lower + GameScreen.gameStats[1] : -1;
        if ((nextIndex != -1) && ((GameScreen.cells[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cells[lower] |= 0x00800000;
            GameScreen.gameStats[2]++;
        }
        
        nextIndex = lower % GameScreen.gameStats[1] != 0 ? lower - 1 : -1;
        if ((nextIndex != -1) && ((GameScreen.cells[nextIndex] & 0x040000) == 0x040000)) {
            GameScreen.cells[lower] |= 0x04000000;
            GameScreen.gameStats[2]++;
        }
    }
    
    private static void loadStage() {
        // Layout read here: [0] rows, [1] columns, [2] and [3] start row and column, [4] pipe
        // count, then a (row, column) pair per pipe, then an edge count and a (row, column, value)
        // triple per edge.
        int[] data = readIntTable(0, 10186, 452, null);
        
        GameScreen.gameStats[0] = data[0];
        GameScreen.gameStats[1] = data[1];
        
        GameScreen.cells = new int[GameScreen.gameStats[0] * GameScreen.gameStats[1]];
        for (int i = 0; i < GameScreen.cells.length; i++) {
            // Every cell starts as type 4 with all four edges matching and no links.
            GameScreen.cells[i] = 0x78000004;
        }
        
        final int pipeCount = data[4];
        GameScreen.spareTable = new int[pipeCount * 2];
        
        GameScreen.gameStats[4] = -1;
        GameScreen.gameStats[5] = 0;
        GameScreen.gameStats[6] = 0;
        
        int pos = 5;
        
        for (int i = 0; i < pipeCount; i++) {
            // Java evaluates arguments left to right, so the row is read before the column.
            GameScreen.addPipe(i, data[pos++], data[pos++]);
        }
        
        GameScreen.gameStats[2] = 0;
        GameScreen.gameStats[3] = 0;
        
        
        // Runs after all pipes are added so each pipe sees the coverage bit of every neighbour.
        for (int i = 0; i < pipeCount; i++) {
            GameScreen.connectNeighbors(i);
        }
        
        
        final int edgeCount = data[pos++];
        GameScreen.cellItems = new int[edgeCount * 2];
        
        for (int i = 0; i < edgeCount; i++) {
            GameScreen.cellItems[i * 2] = 
                      data[pos++] * GameScreen.gameStats[1] + data[pos++];
            GameScreen.cellItems[i * 2 + 1] = 456 + data[pos++];
        }
        
        GameScreen.gameStats[9] = data[2] * GameScreen.gameStats[1] + data[3];
    }

    private static void loadPipeKinds() { 
        GameScreen.modeOneFrames = readIntTable(0, 8338, 1848, null);
        
        // Skip a leading block of four values per entry, counted by modeOneFrames[0].
        int pos = 1 + GameScreen.modeOneFrames[0] * 4;
        
        // Go through the pipes
        final int count = GameScreen.modeOneFrames[pos++];
        GameScreen.modeThreeFrames = new int[count * 2];
        
        for (int i = 0; i < count; i++) {
            // Each piece records the offset of its four cell types; pos += 3 then steps past the
            // other three.
            GameScreen.modeThreeFrames[i * 2] = pos++;
            GameScreen.modeThreeFrames[i * 2 + 1] = 0x01c0;
            
            GameScreen.modeThreeFrames[i * 2 + 1] += (randomUpTo(3) << 1);
            
            pos += 3;
        }
    }
    
    private static void initEvent5PieceQueue() {
        GameScreen.gameStats[8] = GameScreen.modeThreeFrames.length/2;
        GameScreen.modeFourFrames = new int[GameScreen.gameStats[8]];
        
        for (int i = 0; i < GameScreen.gameStats[8]; i++) {
            GameScreen.modeFourFrames[i] = i;
        }
        
        GameScreen.gameStats[7] = 0;
        
        GameScreen.units = new Sprite[4];
        
        for (int i = 0; i < 4; i++) {
            GameScreen.units[i] = new Sprite();
            
            GameScreen.resetSprite(GameScreen.units[i], 8, 0x0112, -1);
        }
        
        // The queue is shuffled before the four shown pieces take their first entries. fillSlots
        // only fills a unit whose slot is -1.
        GameScreen.sortSlots();
        GameScreen.fillSlots();
        GameScreen.layoutSlots();
    }
    
    private static void updateSelection() {
        // gameStats[12] is the pipe whose top-left cell is the start cell, or -1.
        GameScreen.gameStats[12] = GameScreen.findPipe(GameScreen.gameStats[9]);
        GameScreen.gameStats[10] = -1;
        GameScreen.gameStats[11] = 0;
    }
    
    private static void layoutBoard() {
        GameScreen.viewport = new int[13];
        int[] v = GameScreen.viewport;
        
        // Cells are 17 pixels wide and 21 high; the space available is 38 pixels per levelLayout
        // unit.
        final int boardWidth = GameScreen.gameStats[1] * 17;
        final int boardHeight = GameScreen.gameStats[0] * 21;
        
        int x = (GameScreen.levelLayout[1] * 38);
        int y = (GameScreen.levelLayout[0] * 38);
        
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
        GameScreen.initScrollView(v, boardWidth, boardHeight, left, top, right, bottom + 34);
        
        GameScreen.placeCursor();
    }
    
    private static void compactSlots() {
        final int length = GameScreen.modeFourFrames.length;
        
        //Pull all slots forward
        for (int i = 0; i < length; i++) {
            if (GameScreen.modeFourFrames[i] != -1) continue;
            
            for (int j = i + 1; j < length; j++) {
                if (GameScreen.modeFourFrames[j] == -1) continue;
                
                GameScreen.modeFourFrames[i++] = GameScreen.modeFourFrames[j]; //Pull to front
                
                GameScreen.modeFourFrames[j] = -1;
            }
            
            break;
        }
        
        // After compacting, the first queued entry is at 0, so the cursor restarts there.
        GameScreen.gameStats[7] = 0;
    }
    
    private static void sortSlots() {
        if (GameScreen.gameStats[8] <= 0) return;
        
        GameScreen.compactSlots();
        // The queued entries now fill 0 to gameStats[8] - 1, the range handed to the shuffle.
        GameScreen.shuffle(GameScreen.modeFourFrames, 0, GameScreen.gameStats[8] - 1);
    }
    
    private static int pollSlot() { //Gets slot
        // Returns -1 when the queue is empty, which leaves a shown unit without a piece.
        if (GameScreen.gameStats[8] <= 0) return -1;
        
        final int slot = GameScreen.modeFourFrames[GameScreen.gameStats[7]];
        GameScreen.modeFourFrames[GameScreen.gameStats[7]] = -1;
        GameScreen.gameStats[8]--;
        
        if (GameScreen.gameStats[8] > 0) {
            final int length = GameScreen.modeFourFrames.length;
            
            for (int i = 0; i < length; i++) {
                // Advance the cursor round the ring to the next filled place so it always points
                // at a queued entry while any remain.
                if (++GameScreen.gameStats[7] >= length) {
                    GameScreen.gameStats[7] = 0;
                }
                
                if (GameScreen.modeFourFrames[GameScreen.gameStats[7]] != -1) return slot;
            }
        }
        
        return slot;
    }
    
    private static void addSlot(final int piece) {
        // Searches backwards from just before the cursor, so a returned piece goes to the back of
        // the ring and is drawn after all others. If no place is free, nothing is added and no
        // sound plays.
        for (int i = GameScreen.gameStats[7] - 1, length = 
         GameScreen.modeFourFrames.length, tried = 0; 
               tried < length; 
               tried++, i--) {
            if (i < 0) i = length - 1;
            if (GameScreen.modeFourFrames[i] != -1) continue;
            
            GameScreen.modeFourFrames[i] = piece;
            
            GameScreen.gameStats[8]++;
            
            GameScreen.playSoundEffect(21, 1);
            
            return;
        }
    }
    
    private static void fillSlots() {
        for (int i = 0; i < 4; i++) {
            if (GameScreen.units[i].type != -1) continue;
            
            GameScreen.units[i].type = GameScreen.pollSlot();
        }
    }
    
    private static void layoutSlots() {
        int x = 98;
        
        GameScreen.playSpriteAnim(GameScreen.units[0], 7, 22);
        GameScreen.initAnim(GameScreen.units[0], x, false);
        // Units end up at x 98, 62, 35 and 8; the first sits 36 to the right of the next, the
        // others 27 apart.
        x -= 36;
        
        for (int i = 1; i < 4; i++) {
            GameScreen.playSpriteAnim(GameScreen.units[i], 7, 22);
            GameScreen.initAnim(GameScreen.units[i], x, false);
            x -= 27;
        }
    }
    
    private static void updateSlotAnims() {
        for (int i = 0; i < 4; i++) {
            GameScreen.updateFrame(GameScreen.units[i]);
        }
    }
    
    private static int removeSlot(final int offset) {
        if (GameScreen.units[offset].type == -1) return -1;
        
        final int slot = GameScreen.units[offset].type;
        
        // Later pieces shift forward one place and the last place takes the next queued piece,
        // which may be -1.
        for (int i = offset; i < 3; i++) {
            GameScreen.units[i].type = GameScreen.units[i + 1].type;
            GameScreen.units[i].x = GameScreen.units[i + 1].x;
        }
        
        GameScreen.units[3].type = GameScreen.pollSlot();
        GameScreen.units[3].x = 8;
        
        GameScreen.layoutSlots();
        
        return slot;
    }
    
    private static boolean isPipeComplete(final int index) {
        if (GameScreen.spareTable[(index * 2) + 1] == -1) return false;
        
        for (int corner = 0; corner < 4; corner++) {
            if ((GameScreen.cells[GameScreen.spareTable[index * 2] + (corner / 2 * GameScreen.gameStats[1]) + (corner % 2)] & 0x78000000) != 0x78000000) return false;
        }
        
        return true;
    }
    
    private static void setPipeOwner(final int index, final int owner) {
        if (GameScreen.spareTable[(index * 2) + 1] == owner) return;
        
        GameScreen.gameStats[4] = GameScreen.timers[0];
        // The stamp must fit the 14 bits of the 0x1fff8 field, so 0x3fff is the last value that
        // can be stored.
        GameScreen.gameStats[5]++;
        
        // Change stamp overflowed: clear all stamps and start again
        if (GameScreen.gameStats[5] > 0x03fff) {
            for (int i = 0, length = GameScreen.cells.length; i < length; i++) {
                // After clearing every stamp, restarting at 1 keeps the current stamp newer than
                // every cleared cell.
                GameScreen.cells[i] = GameScreen.cells[i] & ~0x01fff8;
            }
            
            GameScreen.gameStats[5] = 0x0001;
        }
        
        GameScreen.spareTable[(index * 2) + 1] = owner;
        boolean placed = (owner == -1) ? false : true;
        
        // gameStats[6] counts placed pieces; this relies on the early return above, so the count
        // only moves when the owner changes.
        GameScreen.gameStats[6] += placed ? 1 : -1;
        
        int type;
        
        // Top-left cell
        type = !placed ? 4 : GameScreen.modeOneFrames[GameScreen.modeThreeFrames[owner * 2]];
        
        final int topLeft = (GameScreen.spareTable[index * 2] + 0);
        // The lit change comes before the type and edge updates; setCellFlag recounts connections
        // on each change, so gameStats[3] stays in step whichever bit changes.
        GameScreen.setCellLit(topLeft, placed);
        GameScreen.setCellType(topLeft, type);
        // Only the outer edges of the 2x2 pipe are compared; links are only ever recorded towards
        // cells outside the pipe.
        GameScreen.linkCells(topLeft, 
                  (topLeft % GameScreen.gameStats[1] != 0) ? topLeft - 1 : -1, 
                  0x40000000, 
                  0x10000000);
        GameScreen.linkCells(topLeft, 
                  (topLeft >= GameScreen.gameStats[1]) ? topLeft - GameScreen.gameStats[1] : -1, 
                  0x20000000, 
                  0x08000000);
        
        // Top-right cell
        type = !placed ? 4 : GameScreen.modeOneFrames[GameScreen.modeThreeFrames[owner * 2] + 1];
        
        final int topRight = ((GameScreen.spareTable[index * 2] + 0) + 1);
        GameScreen.setCellLit(topRight, placed);
        GameScreen.setCellType(topRight, type);
        GameScreen.linkCells(topRight, 
                  (topRight >= GameScreen.gameStats[1]) ? topRight - GameScreen.gameStats[1] : -1, 
                  0x20000000, 
                  0x08000000);
        GameScreen.linkCells(topRight, 
                  (topRight + 1) % GameScreen.gameStats[1] != 0 ? topRight + 1 : -1, 
                  0x10000000, 
                  0x40000000);
        
        // Bottom-left cell
        type = !placed ? 4 : GameScreen.modeOneFrames[GameScreen.modeThreeFrames[owner * 2] + 2];
        
        final int bottomLeft = (GameScreen.spareTable[index * 2] + GameScreen.gameStats[1]);
        GameScreen.setCellLit(bottomLeft, placed);
        GameScreen.setCellType(bottomLeft, type);
        GameScreen.linkCells(bottomLeft, 
                  (bottomLeft % GameScreen.gameStats[1] != 0) ? bottomLeft - 1 : -1, 
                  0x40000000, 
                  0x10000000);
        GameScreen.linkCells(bottomLeft, 
                  (bottomLeft < (GameScreen.cells.length - GameScreen.gameStats[1])) ? bottomLeft + GameScreen.gameStats[1] : -1, 
                  0x08000000, 
                  0x20000000);
        
        // Bottom-right cell
        type = !placed ? 4 : GameScreen.modeOneFrames[GameScreen.modeThreeFrames[owner * 2] + 3];
        
        final int bottomRight = ((GameScreen.spareTable[index * 2] + GameScreen.gameStats[1]) + 1);
        GameScreen.setCellLit(bottomRight, placed);
        GameScreen.setCellType(bottomRight, type);
        GameScreen.linkCells(bottomRight, 
                  (bottomRight < (GameScreen.cells.length - GameScreen.gameStats[1])) ? bottomRight + GameScreen.gameStats[1] : -1, 
                  0x08000000, 
                  0x20000000);
        GameScreen.linkCells(bottomRight, 
                  (bottomRight + 1) % GameScreen.gameStats[1] != 0 ? bottomRight + 1 : -1, 
                  0x10000000, 
                  0x40000000);
        
        // Complete means a piece is placed and all four cells match on every edge. Sound 24 plays
        // only when every possible link on the board is also active.
        if (GameScreen.isPipeComplete(index)) {
            int linkPercent = 0;
            
            if (GameScreen.gameStats[2] > 0) {
                linkPercent = (100 * GameScreen.gameStats[3]) / GameScreen.gameStats[2];
            }
            
            if (linkPercent == 100) {
                GameScreen.playSoundEffect(24, 1);
            } else {
                GameScreen.playSoundEffect(22, 1);
            }
            
            return;
        }
        
        GameScreen.playSoundEffect(23, 1);
    }


  // Returns the cell the cursor moves to for the given direction flags, wrapping at the board edges.
  private static int nextCursorCell(int direction) {
    // The cursor cell is the top-left of a 2x2 block, so it stays within columns 0..width-2 and
    // rows 0..rows-2. Horizontal flags are applied before vertical ones, so a combined flag moves
    // diagonally from the new column.
    int cell = gameStats[9];
    if ((direction & 65536) == 65536) {
      int right = (cell + 1) % gameStats[1] != 0 ? cell + 1 : -1;
      // A right move is taken only if the column after it is still inside the row. Otherwise the
      // cursor wraps to column 0. Example: width 6, cell 4 gives 5, and 5 is the last column, so
      // the cursor goes to 0.
      if (right != -1 && ((right + 1) % gameStats[1] == 0 ? -1 : right + 1) != -1) {
        cell = right;
      } else {
        cell = cell / gameStats[1] * gameStats[1];
      }
    }
    if ((direction & 131072) == 131072) {
      int left = cell % gameStats[1] != 0 ? cell - 1 : -1;
      if (left != -1) {
        cell = left;
      } else {
        // Moving left from column 0 wraps to column width-2, the last column a 2x2 block can start
        // in.
        cell = (cell / gameStats[1] * gameStats[1])
            + (gameStats[1] - 2);
      }
    }
    if ((direction & 1048576) == 1048576) {
      int below = (cell < cells.length - gameStats[1]) ? cell
          + gameStats[1] : -1;
      if (below != -1) {
        // The row below is taken only if another row still lies under it within cells.
        // Otherwise the cursor wraps to row 0 in the same column.
        if ((below < cells.length - gameStats[1]
            ? below + gameStats[1] : -1) != -1) {
          cell = below;
        } else {
          cell = 0 + (cell % gameStats[1]);
        }
      } else {
        cell = 0 + (cell % gameStats[1]);
      }
    }
    if ((direction & 2097152) == 2097152) {
      int above = cell >= gameStats[1] ? cell - gameStats[1] : -1;
      if (above != -1) {
        cell = above;
      } else {
        // Moving up from row 0 wraps to row rows-2 in the same column.
        cell = ((gameStats[0] - 2) * gameStats[1])
            + (cell % gameStats[1]);
      }
    }
    return cell;
  }


  private static void moveCursor(int direction) {
    int cell = nextCursorCell(direction);
    if (cell == gameStats[9]) {
      return;
    }
    gameStats[9] = cell;
    gameStats[12] = findPipe(gameStats[9]);
    // On a cell with no pipe, try one more step in the same direction. That step is kept only if
    // it lands on a pipe. Otherwise the cursor stays on the empty cell.
    if (gameStats[12] == -1) {
      int nextCell = nextCursorCell(direction);
      if (nextCell != gameStats[9]) {
        gameStats[12] = findPipe(nextCell);
        if (gameStats[12] != -1) {
          gameStats[9] = nextCell;
        }
      }
    }
    placeCursor();
  }


  private static void placeCursor() {
    // This is the shared corner of the 2x2 block (cells are 17x21), so the view keeps the block's
    // centre visible.
    int x = (gameStats[9] % gameStats[1]) * 17 + 17;
    int y = (gameStats[9] / gameStats[1]) * 21
        + 21;
    aimScrollView(viewport, x, y, 50, 50);
  }


  private static void computeViewBounds() {
    // `0 % w * 17` evaluates to 0, so boardLeft is the screen x of column 0.
    int boardLeft = (viewport[0] + 0
      % gameStats[1] * 17)
      - viewport[4];
    int boardRight = (viewport[0]
      + (gameStats[1] - 1)
      % gameStats[1]
      * 17)
      - viewport[4]
      + 17;
    // This is the first column at least partly on screen. Example: column 0 at x=-40 gives 40/17 =
    // 2, and column 2 starts at x=-6.
    gameStats[13] = boardLeft < 0 ? -boardLeft / 17 : 0;
    gameStats[14] = (gameStats[1] - 1)
        - (240 < boardRight ? (boardRight - 240) / 17 : 0);
    int boardTop = (viewport[1] + 0
      / gameStats[1] * 21)
      - viewport[5];
    int boardBottom = ((viewport[1]
      + ((gameStats[0] - 1) / gameStats[1] * 21)) - viewport[5])
      + 21;
    gameStats[15] = boardTop < 0 ? -boardTop / 21 : 0;
    gameStats[16] = (gameStats[0] - 1)
        - (320 < boardBottom ? (boardBottom - 320) / 21 : 0);
  }


  /**
   * With nothing held, the selected slot's piece is removed and passed to addSlot. Otherwise the
   * held piece goes there and the hand is emptied.
   */
  private static void confirmSelection() {
    if (gameStats[10] == -1) {
      int piece = removeSlot(gameStats[11]);
      addSlot(piece);
    } else {
      addSlot(gameStats[10]);
      gameStats[10] = -1;
    }
  }


  /**
   * spareTable holds pairs of (cell, piece or -1). Off a pipe, this only picks from the slot. On
   * an empty pipe it picks or places. On an occupied pipe it lifts the piece, or swaps it with the
   * held one.
   */
  private static void dropOrPick() {
    if (gameStats[12] == -1) {
      if (gameStats[10] == -1) {
        gameStats[10] = removeSlot(gameStats[11]);
      }
    } else if (spareTable[(gameStats[12] * 2) + 1] == -1) {
      if (gameStats[10] == -1) {
        gameStats[10] = removeSlot(gameStats[11]);
      } else {
        setPipeOwner(gameStats[12], gameStats[10]);
        gameStats[10] = -1;
      }
    } else {
      if (gameStats[10] == -1) {
        gameStats[10] = spareTable[(gameStats[12] * 2)
            + 1];
        setPipeOwner(gameStats[12], -1);
      } else {
        int held = gameStats[10];
        gameStats[10] = spareTable[(gameStats[12] * 2)
            + 1];
        setPipeOwner(gameStats[12], held);
      }
    }
  }


  private static void drawBackgroundTiles() {
    int firstCol = 0;
    int rows = levelLayout[0];
    int columns = levelLayout[1];
    int firstRow = 0;
    int startX = viewport[0] - viewport[4];
    // Background tiles are 38px square and stored row-major from levelLayout[2]. When the tile layer
    // is wider than the board, it is centred on it.
    if (levelLayout[1] * 38 > gameStats[1] * 17) {
      startX -= ((levelLayout[1] * 38) - (gameStats[1] * 17)) >> 1;
    }
    // Skip tile columns lying wholly left of the screen, and fill any uncovered screen edge with
    // the plain background colour.
    while (firstCol < columns && startX + 38 <= 0) {
      startX += 38;
      firstCol++;
    }
    if (firstCol >= columns) {
      graphics.setColor(0x6C8F65);
      graphics.fillRect(0, 0, 240, 320);
      return;
    }
    if (startX > 0) {
      graphics.setColor(0x6C8F65);
      graphics.fillRect(0, 0, startX, 320);
    }
    int remainingCols = columns - firstCol;
    int colCount = remainingCols;
    int endX = startX + (colCount * 38);
    // Drop tile columns lying wholly past the 240px screen width, keeping at least one.
    while (colCount > 1 && endX - 38 >= 240) {
      endX -= 38;
      colCount--;
    }
    if (endX < 240) {
      graphics.setColor(0x6C8F65);
      graphics.fillRect(endX, 0, 240 - endX, 320);
    }
    int y = viewport[1] - viewport[5];
    if (levelLayout[0] * 38 > gameStats[0] * 21) {
      y -= ((levelLayout[0] * 38) - (gameStats[0] * 21)) >> 1;
    }
    int rowStart = 2;
    while (y + 38 <= 0) {
      firstRow++;
      y += 38;
      rowStart += columns;
    }
    if (y > 0) {
      int fillX = max(startX, 0);
      int fillWidth = min(endX, 240) - fillX;
      graphics.setColor(0x6C8F65);
      graphics.fillRect(fillX, 0, fillWidth, y);
    }
    for (int row = firstRow; row < rows; row++) {
      int x = startX;
      int tileIndex = rowStart + firstCol;
      for (int col = 0; col < colCount; col++) {
        drawFrame(levelLayout[tileIndex + col], x, y,
          20, 0);
        x += 38;
      }
      y += 38;
      if (y >= 320) {
        break;
      }
      // This advances rowStart by exactly one tile row (columns entries).
      rowStart = tileIndex + ((columns - firstCol) * 1);
    }
    if (y < 320) {
      int fillX = max(startX, 0);
      int fillWidth = min(endX, 240) - fillX;
      graphics.setColor(0x6C8F65);
      graphics.fillRect(fillX, y, fillWidth, 320 - y);
    }
  }


  /**
   * Draws the piece as four 16x20 quarters. cell is the board cell the piece sits on, or -1 when it is
   * drawn off the board. With -1 every quarter counts as fully flagged and uses the final colour.
   */
  private static void drawPieceCell(int piece, int x, int y, int cell) {
    int quarter = 0;
    int quarterY = y + 1;
    boolean allConnected = true;
    for (int row = 0; row < 2; row++) {
      int quarterX = x + 1;
      for (int col = 0; col < 2; col++) {
        int quarterCell = cell + ((quarter / 2) * gameStats[1]) + (quarter % 2);
        boolean connected = true;
        if (cell != -1) {
          // A quarter counts as connected only when all four bits of this mask are set on its
          // cell. allConnected stays true only if all four quarters are connected.
          connected = (cells[quarterCell] & 2013265920) == 2013265920;
        }
        boolean bothConnected = allConnected && connected;
        allConnected = bothConnected;
        int quarterType = modeOneFrames[modeThreeFrames[piece * 2] + quarter];
        if (quarterType == 4) {
          drawAnchoredFrame(447, quarterX, quarterY, 20, 16, 20, quarterX - x,
              quarterY - y);
        } else {
          int color;
          // Bits 3..16 of the cell flags must match gameStats[5] for the timed colour fade to
          // apply. Other cells use the pair's second colour straight away.
          if (cell != -1
              && ((cells[quarterCell] & 131064) >> 3) == gameStats[5]) {
            if (connected && countConnections(quarterCell) <= 0) {
              if (timers[0] - gameStats[4] >= 1000) {
                // Each quarter type owns four colours at modeOneFrames[1+type*4]. The first pair is
                // for connected cells and the second for unconnected ones, and each pair fades
                // from its first to its second colour.
                color = modeOneFrames[(1 + (quarterType * 4))
                    + ((1 - (connected ? 1 : 0)) << 1) + 1];
              } else {
                color = blendColor(
                    blendColor(
                        modeOneFrames[1 + (quarterType * 4)
                            + ((1 - (connected ? 1 : 0)) << 1)],
                        modeOneFrames[(1 + (quarterType * 4))
                            + ((1 - (connected ? 1 : 0)) << 1) + 1],
                        128),
                    modeOneFrames[(1 + (quarterType * 4))
                        + ((1 - (connected ? 1 : 0)) << 1) + 1],
                    ((timers[0] - gameStats[4]) * 256)
                        / 1000);
              }
            } else if (timers[0] - gameStats[4] >= 1000) {
              color = modeOneFrames[(1 + (quarterType * 4))
                  + ((1 - (connected ? 1 : 0)) << 1) + 1];
            } else {
              color = blendColor(
                  modeOneFrames[1 + (quarterType * 4)
                      + ((1 - (connected ? 1 : 0)) << 1)],
                  modeOneFrames[(1 + (quarterType * 4))
                      + ((1 - (connected ? 1 : 0)) << 1) + 1],
                  ((timers[0] - gameStats[4]) * 256)
                      / 1000);
            }
          } else {
            color = modeOneFrames[(1 + (quarterType * 4))
                + ((1 - (connected ? 1 : 0)) << 1) + 1];
          }
          graphics.setColor(color);
          graphics.fillRect(quarterX, quarterY, 16, 20);
        }
        quarterX += 16;
        quarter++;
      }
      quarterY += 20;
    }
    // The border frame is 440 when all four quarters are connected and 441 otherwise. The corner
    // frame is offset the same way.
    drawFrame(441 - (allConnected ? 1 : 0), x, y, 20, 0);
    drawFrame(modeThreeFrames[(piece * 2) + 1] + (1 - (allConnected ? 1 : 0)),
        x + 17, y + 21, 3, 0);
  }


  private static void drawPieces() {
    int length = spareTable.length / 2;
    for (int i = 0; i < length; i++) {
      if (isPipeVisible(i)) {
        int x = (viewport[0]
          + (spareTable[i * 2] % gameStats[1]
          * 17))
          - viewport[4];
        int y = (viewport[1]
          + (spareTable[i * 2] / gameStats[1]
          * 21))
          - viewport[5];
        if (spareTable[(i * 2) + 1] == -1) {
          drawFrame(439, x, y, 20, 0);
        } else {
          drawPieceCell(spareTable[(i * 2) + 1], x, y,
              spareTable[i * 2]);
        }
      }
    }
  }


  private static void drawItems() {
    int length = cellItems.length / 2;
    for (int i = 0; i < length; i++) {
      int cell = cellItems[i * 2];
      int frame = cellItems[(i * 2) + 1];
      int x = (viewport[0]
        + (cell % gameStats[1] * 17))
        - viewport[4];
      int y = (viewport[1]
        + (cell / gameStats[1] * 21))
        - viewport[5];
      if (intersects(0, 0, 240, 320,
        x, y, getFrameWidth(frame),
        getFrameHeight(frame))) {
        drawFrame(frame, x, y, 20, 0);
      }
    }
  }


  private static void drawBoardFrame() {
    drawFrame(438, 0, 320, 36, 0);
    if (gameStats[8] > 0) {
      int copies = min(gameStats[8], 3);
      // At most three stacked copies are drawn, each 2px apart, and they start further left as the
      // count grows. Example: with 3 copies, x = 2, 4, 6.
      int x = 8 - (copies * 2);
      for (int copy = 0; copy < copies; copy++) {
        drawFrame(442, x, 274, 20, 0);
        x += 2;
      }
    }
    // Units are drawn from 3 down to 0, so unit 0 ends up on top.
    for (int slot = 3; slot >= 0; slot--) {
      int x = units[slot].x;
      int y = units[slot].y;
      if (units[slot].type != -1) {
        drawPieceCell(units[slot].type, x, y, -1);
        // The slot marker appears only in the state where dropOrPick would take from this slot:
        // hand empty, and the cursor not on an occupied pipe.
        if (slot == gameStats[11] && gameStats[10] == -1 && (gameStats[12] == -1 || spareTable[(gameStats[12] * 2) + 1] == -1)) {
          drawFrame(443, x + 17, y + 21, 3, 0);
        }
      }
    }
    drawFrame(446, 1, 319, 36, 0);
  }


  private static void drawEvent5Cursor() {
    int x = (viewport[0] + (gameStats[9] % gameStats[1] * 17)) - viewport[4];
    int y = (viewport[1] + (gameStats[9] / gameStats[1] * 21)) - viewport[5];
    int cornerX = x + 17;
    int cornerY = y + 21;
    if (gameStats[10] == -1) {
      drawFrame(443, cornerX, cornerY, 3, 0);
    } else {
      drawPieceCell(gameStats[10], x, y, -1);
      drawFrame(444, cornerX, cornerY, 3, 0);
    }
  }


  private static void initEvent5() {
    openDialog(1, labels[129], -1);
    // The dialog shows on every call, but the flag is set and saved only once.
    if (saveData[6] == 0) {
      saveData[6] = 1;
      saveFlags();
      updateUnlockItems();
    }
  }


  private static void loadEvent5() {
    loadSprite(12);
    loadSprite(11);
    loadSprite(16);
    loadSoundGroup(6);
    // Indices 0..16 are used, and viewport code reads up to gameStats[16].
    gameStats = new int[17];
    levelLayout = readIntTable(0, 7654, 684,
        null);
    loadStage();
    loadPipeKinds();
    initEvent5PieceQueue();
    updateSelection();
    layoutBoard();
    computeViewBounds();
    keyRepeatEnabled = true;
    repeatDelay = 400;
    repeatInterval = 150;
    // timers[0] is compared against this limit. bestTime starts at the limit and is replaced by
    // timers[0] only when the board reaches 100%.
    timers[1] = 480000;
    bestTime = timers[1];
  }


  private static void disposeEvent5() {
    viewport = null;
    for (int i = 0; i < 4; i++) {
      completeAnimation(units[i]);
      units[i] = null;
    }
    units = null;
    modeFourFrames = null;
    modeThreeFrames = null;
    modeOneFrames = null;
    cellItems = null;
    spareTable = null;
    cells = null;
    levelLayout = null;
    gameStats = null;
    stopSoundGroupSafe(6);
  }


  private static void keyPressedEvent5(int direction) {
    // Moves are ignored while timers[3] is non-zero or once time has run out.
    if (timers[3] == 0 && timers[0] < timers[1]) {
      moveCursor(direction);
    }
  }


  private static boolean keyHeldEvent5(int keyFlags) {
    if ((keyFlags & 16777216) == 16777216) {
      if (timers[3] == 0 && timers[0] < timers[1]) {
        confirmSelection();
      }
      // The key is consumed even when the action is blocked.
      return true;
    }
    if ((keyFlags & 67108864) == 67108864) {
      if (timers[3] == 0 && timers[0] < timers[1]) {
        dropOrPick();
      }
      return true;
    }
    return false;
  }


  private static boolean updateEvent5() {
    if (dialogState == 1) {
      if (!checkDialogTimeout()) {
        if (!isSingleEvent()) {
          int variant = randomUpTo(1) == 1 ? 1 : 0;
          openDialog(3 - variant, fillSingle(
              labels[130],
              formatPlain(variedBaseAmount())),
              -1);
        } else {
          startCounter(timers);
        }
      }
      return true;
    }
    if (dialogState != 2 && dialogState != 3) {
      if (stepScrollView(viewport)) {
        computeViewBounds();
      }
      updateSlotAnims();
      redrawRequested = true;
      if (dialogState != 5 && dialogState != 6) {
        // Time-out is checked before completion, so running out of time wins when both happen on
        // the same tick.
        if (timers[0] >= timers[1]) {
          int variant = randomUpTo(1) == 1 ? 1 : 0;
          openDialog(6 - variant, labels[131], 3000);
        } else {
          // The percentage is 0 when gameStats[2] is 0, which avoids dividing by zero.
          int percent = gameStats[2] > 0
              ? (100 * gameStats[3]) / gameStats[2] : 0;
          if (percent == 100) {
            bestTime = timers[0];
            int variant = randomUpTo(1) == 1 ? 1 : 0;
            openDialog(6 - variant, labels[132], 3000);
          } else {
            // The warning sound plays only on the tick where the remaining time drops to 10000 or
            // below. Example: limit 480000, lastTick 469500, now 470500 gives remaining 9500 and
            // 9500+1000 > 10000, so it plays once.
            if (timers[1] - timers[0] <= 10000
                && (timers[1] - timers[0])
                + (timers[0] - lastTick)
                > 10000) {
              playSoundEffect(45, 1);
            }
          }
        }
        return true;
      }
      return checkDialogTimeout();
    }
    if (!checkDialogTimeout()) {
      startCounter(timers);
    }
    return true;
  }


  private static void paintEvent5() {
    drawBackgroundTiles();
    drawItems();
    drawPieces();
    drawEvent5Cursor();
    drawBoardFrame();
    int percent = gameStats[2] > 0
        ? (100 * gameStats[3]) / gameStats[2] : 0;
    drawStatusBar(140, percent, 3);
    drawSoftKeys(-1, -1);
  }

    private static int variedBaseAmount() {
        // Picks between 100 % and 110 % of the base amount. For example, base 200 gives bounds 200
        // and 220.
        return randomBetween(100 * getTargetResult() / 100, 110 * getTargetResult() / 100);
    }

    // grows the text box line by line until the text fits or the height limit is reached
    private static void showDialogText(final String text, final int clipX, final int clipWidth, final int startHeight, final int maxHeight, final boolean fallback) {
        GameScreen.aiming = true;
        int lines;
        if (startHeight > 0) {
            lines = startHeight / 18;
            GameScreen.dialogHeight = startHeight;
        }
        else {
            lines = 1;
            GameScreen.dialogHeight = 18;
        }
        while (true) {
            // Lines are 18 px tall and the box is centred on y 160. The fourth argument is used as
            // the starting height, and values of 0 or less start with one line.
            layoutText(0, text, clipX, 160 - (GameScreen.dialogHeight >> 1), clipWidth, GameScreen.dialogHeight, 0, 0, 15, true);
            // The text fits once textScrollLine has reached maxScroll.
            if (GameScreen.textScrollLine >= GameScreen.maxScroll) {
                return;
            }
            ++lines;
            final int height = lines * 18;
            if (height > maxHeight) {
                break;
            }
            GameScreen.dialogHeight = height;
        }
        // If the text still does not fit, fall back to nearly the full screen height from y 1.
        // Clearing aiming makes drawDialog fill the whole screen instead of framing a box.
        if (fallback) {
            GameScreen.dialogHeight = 320 - fontHeight(0) - 1 - 1;
            layoutText(0, text, clipX, 1, clipWidth, GameScreen.dialogHeight, 0, 0, 15, true);
            GameScreen.aiming = false;
        }
    }

    private static void openDialog(final int kind, final String text, final int timeoutMs) {
        closeDialog();
        GameScreen.dialogState = kind;
        // A timeout of -1 gives MAX_VALUE, and checkDialogTimeout never expires that value.
        GameScreen.dialogDeadline = ((timeoutMs != -1) ? (GameScreen.lastTime + timeoutMs) : Integer.MAX_VALUE);
        switch (GameScreen.dialogState) {
            case 1: {
                int left = 0;
                int top = 0;
                showDialogText(text, 24, 192, 0, 302, false);
                // Kind 1 first tries a 192 px column without fallback. If the text overflows, it
                // retries 222 px wide from the height already reached.
                if (GameScreen.textScrollLine < GameScreen.maxScroll) {
                    showDialogText(text, 9, 222, GameScreen.dialogHeight, 302, true);
                }
                break;
            }
            case 2:
            case 5: {
                int left = 0;
                int top = 0;
                showDialogText(text, 75, 161, 52, 302, true);
                break;
            }
            case 3:
            case 6: {
                int left = 0;
                int top = 0;
                showDialogText(text, 4, 181, 50, 302, true);
                break;
            }
            case 4: {
                final int width = min(222, getTextWidth(0, text) + 1);
                // Shift binds after subtraction, so this centres the box. For example, text 100 px
                // wide gives width 101 and x 69.
                showDialogText(text, 240 - width >> 1, width, 0, 302, true);
                break;
            }
            default:
                break;
        }
        GameScreen.redrawRequested = true;
        GameScreen.cursorDirty = true;
    }

    private static void closeDialog() {
        if (GameScreen.dialogState == -1) {
            return;
        }
        // The deadline is clipped to the closing time, so it records when the dialog ended.
        GameScreen.dialogDeadline = min(GameScreen.lastTime, GameScreen.dialogDeadline);
        GameScreen.dialogState = -1;
        GameScreen.redrawRequested = true;
        GameScreen.cursorDirty = true;
    }

    private static void forwardDialogInput(final int key) {
        if (GameScreen.dialogState == -1) {
            return;
        }
        handleScrollKey(key);
    }

    private static boolean handleSelectKey(final int key) {
        if (GameScreen.dialogState == -1) {
            return false;
        }
        if ((key & 0x8000000) == 0x8000000) {
            // Key bit 0x8000000 expires the dialog now. The next checkDialogTimeout then closes
            // it, and true tells the caller the key was used.
            GameScreen.dialogDeadline = GameScreen.lastTime;
            return true;
        }
        return false;
    }

    private static boolean checkDialogTimeout() {
        if (GameScreen.dialogState == -1) {
            return false;
        }
        // Returns true only while a dialog stays open after this check.
        if (GameScreen.dialogDeadline != Integer.MAX_VALUE && GameScreen.lastTime >= GameScreen.dialogDeadline) {
            closeDialog();
            return false;
        }
        return true;
    }

    private static void drawDialog() {
        if (GameScreen.dialogState == -1) {
            return;
        }
        switch (GameScreen.dialogState) {
            case 1: {
                if (GameScreen.aiming) {
                    // The frame extends 9 px beyond the text on each side. For example, height 54
                    // gives top 124 and frame height 72.
                    drawTripleBorderBox(GameScreen.clipX - 4 - 5, 160 - (GameScreen.dialogHeight >> 1) - 4 - 5, GameScreen.clipWidth + 8 + 10, GameScreen.dialogHeight + 8 + 10, 0x4D525C, 1, 0x323641, 1, 0x818899, 2, 0x303643);
                    break;
                }
                GameScreen.graphics.setColor(0x303643);
                GameScreen.graphics.fillRect(0, 0, 240, 320);
                break;
            }
            case 2:
            case 5: {
                if (GameScreen.aiming) {
                    drawTripleBorderBox(0, 160 - (GameScreen.dialogHeight >> 1) - 4 - 5, 240, GameScreen.dialogHeight + 8 + 10, 0x4D525C, 1, 0x323641, 1, 0x818899, 2, 0x303643);
                    drawFrame(0, 4, 160 - (GameScreen.dialogHeight >> 1) - 4 - 5 + (GameScreen.dialogHeight + 8 + 10) - 4, 36, 0);
                    break;
                }
                GameScreen.graphics.setColor(0x303643);
                GameScreen.graphics.fillRect(0, 0, 240, 320);
                drawFrame(0, 1, 319, 36, 0);
                break;
            }
            case 3:
            case 6: {
                if (GameScreen.aiming) {
                    drawTripleBorderBox(0, 160 - (GameScreen.dialogHeight >> 1) - 4 - 5, 240, GameScreen.dialogHeight + 8 + 10, 0x4D525C, 1, 0x323641, 1, 0x818899, 2, 0x303643);
                    drawFrame(1, 236, 160 - (GameScreen.dialogHeight >> 1) - 4 - 5 + (GameScreen.dialogHeight + 8 + 10) - 4, 40, 0);
                    break;
                }
                GameScreen.graphics.setColor(0x303643);
                GameScreen.graphics.fillRect(0, 0, 240, 320);
                drawFrame(1, 239, 319, 40, 0);
                break;
            }
            case 4: {
                if (GameScreen.aiming) {
                    drawTripleBorderBox(GameScreen.clipX - 4 - 5, 160 - (GameScreen.dialogHeight >> 1) - 4 - 5, GameScreen.clipWidth + 8 + 10, GameScreen.dialogHeight + 8 + 10, 0x4D525C, 1, 0x323641, 1, 0x818899, 2, 0x303643);
                    break;
                }
                GameScreen.graphics.setColor(0x303643);
                GameScreen.graphics.fillRect(0, 0, 240, 320);
                break;
            }
            default:
                break;
        }
        GameScreen.graphics.setColor(0xFFFFFF);
        drawLines(GameScreen.currentStyle, GameScreen.textBlockX, GameScreen.textBlockY, GameScreen.textScrollLine);
        int scrollUp = 0;
        if (GameScreen.textScrollLine > 0) {
            scrollUp = 1;
        }
        int scrollDown = 0;
        if (GameScreen.textScrollLine < GameScreen.maxScroll) {
            scrollDown = 1;
        }
        drawScrollArrows(scrollUp != 0, scrollDown != 0);
    }

    private static void drawStatusBar(int top, int value, int mode) {
        tileFrame(233, top, 286, 240 - top, 34);
        drawFrame(234, 221, 319, 36, 0);
        int labelWidth = 0;
        switch (mode) {
            case 1:
                labelWidth = 0 + decimalWidth(3, value, 0, -1);
                break;
            case 3:
                // Mode 3 deliberately falls through to mode 2 and adds 13 px for the icon, which
                // is drawn at 208 while its number is drawn 13 px further left, at 195.
                labelWidth += 13;
            case 2:
                labelWidth += numberWidth(3, value, 0);
                break;
            default:
                break;
        }
        final int labelLeft = 208 - labelWidth;
        int innerLeft = top + 1;
        int barLeft = innerLeft + 16 + 1;
        int fillLeft = barLeft;
        int labelY = 287;
        switch (mode) {
            case 1:
            case 2:
                labelY += 10;
                // The cap image is drawn only when it fits right of innerLeft; otherwise the fill
                // starts 1 px left of the label.
                if ((labelLeft - 12) >= innerLeft) {
                    fillLeft = min(barLeft, labelLeft - 12);
                    drawFrame(238, fillLeft, 297, 6, 0);
                    fillLeft += 12;
                } else {
                    fillLeft = (labelLeft - 1);
                }
                break;
            case 3:
                labelY += 10;
                if ((labelLeft - 20) >= innerLeft) {
                    fillLeft = min(barLeft, labelLeft - 20);
                    drawFrame(239, fillLeft, 297, 6, 0);
                    fillLeft += 20;
                } else {
                    fillLeft = (labelLeft - 1);
                }
                break;
            default:
                break;
        }
        final int labelTop = labelY - 10;
        final int fillWidth = 208 - fillLeft;
        tileFrame(240, fillLeft, labelTop, fillWidth, 20);
        drawFrame(241, fillLeft + fillWidth, labelY, 6, 0);
        switch (mode) {
            case 1:
                drawDecimal(3, value, 0, -1, 208, labelY, 10);
                break;
            case 2:
                drawNumber(3, value, 0, 208, labelY, 10);
                break;
            case 3:
                drawFrame(15, 208, labelY, 10, 0);
                drawNumber(3, value, 0, 195, labelY, 10);
                break;
            default:
                break;
        }
        int timeLeft = top + 1;
        int timeWidth;
        if ((labelTop + 20) < 311) {
            drawFrame(235, timeLeft, 311, 6, 0);
            timeLeft += 16;
            timeWidth = 218 - timeLeft;
        } else {
            timeWidth = 16;
        }
        // part of the time bar already used up
        int used = 0;
        if (timers[0] < timers[1]) {
            // This is a ceiling division that is never below 1 while timers[0] <
            // timers[1]. For example, values 250 and 1000 with a 100 px bar give (75000 - 1) /
            // 1000 + 1 = 75. Once timers[0] reaches timers[1], the fill is 0.
            used = 1 + (((timers[1] - timers[0]) * timeWidth) - 1) / timers[1];
        }
        int filled = used;
        tileFrame(236, timeLeft, 306, filled, 10);
        tileFrame(237, timeLeft + filled, 306, timeWidth - filled, 10);
    }

    private static boolean isSingleEvent() {
        return singleEvent != -1;
    }

    /**
     * The targets are higher from level 2 on. Event 5 needs 70 percent at any level.
     */
    private static int getTargetResult() {
        // current event: the chosen single event, event 5 after level 2, else this round's event
        switch (isSingleEvent() ? singleEvent : level > 2 ? 5 : eventOrder[roundIndex]) {
            case 2:
                if (level == 1) {
                    return 9000;
                }
                return 16500;
            case 3:
                if (level == 1) {
                    return 1500;
                }
                return 2700;
            case 4:
                if (level == 1) {
                    return 9000;
                }
                return 22500;
            case 5:
                return 70;
            default:
                return 0;
        }
    }

  private static void resetCursorState() {
        // Rightward direction code (524288) at column 0.
        gameStats[8] = 524288;
        gameStats[9] = 0;
    }

  private static void initItemTable() {
        levelLayout = new int[6];
        levelLayout[0] = 391;
        levelLayout[1] = 500;
        levelLayout[2] = 394;
        levelLayout[3] = 600;
        levelLayout[4] = 397;
        levelLayout[5] = 750;
    }

  private static int countUnitsOfType(int itemType) {
        int count = 0;

        for (int i = 0; i < 4; i++) {
            int wanted = -1;
            if (modeOneFrames[i * 8] != -1) {
                wanted = -1;
                // A negative field 3 stores the negated time from which the unit counts as ready.
                // Example: -5000 becomes ready at timers[0] 5000. Zero, set at spawn, is never
                // ready.
                if (modeOneFrames[i * 8 + 3] < 0 && timers[0] >= -modeOneFrames[i * 8 + 3]) {
                    wanted = cellItems[modeOneFrames[i * 8] * 7 + 1];
                }

                if (wanted == itemType) {
                    count++;
                }
            }
        }
        return count;
    }

  private static void initSlotTable() {
        cells = new int[30];

        for (int i = 0; i < 6; i++) {
            // Six slots of 5 ints: [0] mode or -1 if free, [2] count, [4] reward amount.
            cells[i * 5] = -1;
            cells[i * 5 + 4] = 0;
        }
    }

  private static int allocSlot(int itemType) {
        for (int i = 0; i < 6; i++) {
            if (cells[i * 5] == -1) {
                // Marks the slot used with a count of 1. Returns -1 when all six are taken.
                cells[i * 5] = itemType;
                cells[i * 5 + 2] = 1;
                return i;
            }
        }
        return -1;
    }

  private static void initUnitsAndSlots() {
        if (isSingleEvent() || level > 1) {
            // The edge table depends on isSingleEvent() or a level above 1.
            cellItems = readIntTable(0, 6378, 172, null);
        } else {
            cellItems = readIntTable(0, 6206, 172, null);
        }

        units = new Sprite[4];
        modeOneFrames = new int[32];
        spareTable = new int[4];

        for (int i = 0; i < 4; i++) {
            units[i] = new Sprite();
            modeOneFrames[i * 8] = -1;
            spareTable[i] = -1;
        }

        gameStats[6] = 4;

        int nextSpawn = -1;
        if (gameStats[6] > 0) {
            // The first spawn comes randRange(500, 5500) after now.
            nextSpawn = timers[0] + randomBetween(500, 5500);
        }

        gameStats[7] = nextSpawn;
    }

  private static boolean spawnNextUnit() {
        if (gameStats[6] <= 0) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            if (modeOneFrames[i * 8] == -1) {
                resetSprite(units[i], 30, 455, i);

                units[i].drawnFrame = 111 - 18;

                // The top flag bit is set with each frame change shown here.
                units[i].flags |= Integer.MIN_VALUE;

                // Field 0 indexes cellItems, field 3 = 0 means not yet ready, and field 5 is the
                // unit's queue position.
                modeOneFrames[i * 8] = randomUpTo(cellItems[0] - 1);

                modeOneFrames[i * 8 + 1] = 1;

                switch (randomUpTo(2)) {
                    case 1:
                        modeOneFrames[i * 8 + 7] = 80;
                        break;
                    case 2:
                        modeOneFrames[i * 8 + 7] = 112;
                        break;
                    default:
                        modeOneFrames[i * 8 + 7] = 40;
                        break;
                }

                modeOneFrames[i * 8 + 6] = 0;
                setAnimCycle(units[i], unitUpTrack);

                modeOneFrames[i * 8 + 2] = -2;
                modeOneFrames[i * 8 + 3] = 0;
                modeOneFrames[i * 8 + 4] = -1;

                // Uses the queue position equal to the number of units already out. This holds
                // only while releaseUnitSlot keeps spareTable packed. Example: with 4 left,
                // position 0.
                int slot = 4 - gameStats[6];
                spareTable[slot] = i;
                modeOneFrames[i * 8 + 5] = slot;
                gameStats[6]--;
                return true;
            }
        }

        return false;
    }

  private static void releaseUnitSlot(int index) {
        if (modeOneFrames[index * 8] == -1) {
            return;
        }
        // A unit whose field 4 is set is not released.
        if (modeOneFrames[index * 8 + 4] != -1) {
            return;
        }
        // -1 in field 0 marks the unit slot free for spawnNextUnit.
        modeOneFrames[index * 8] = -1;
        completeAnimation(units[index]);
        gameStats[6]++;

        int i;

        // Closes the gap in spareTable and rewrites each moved unit's position field so that
        // spareTable stays packed from index 0. Example: order [2,0,3,-1], removing unit 0 at
        // position 1 gives [2,3,-1,-1], and unit 3 gets position 1.
        for (i = modeOneFrames[index * 8 + 5]; i < 3 && spareTable[i + 1] != -1; i++) {
            spareTable[i] = spareTable[i + 1];
            modeOneFrames[spareTable[i] * 8 + 5] = i;
        }

        spareTable[i] = -1;

        // The count just rose from 0, so spawning had stopped and its timer is re-armed. Any other
        // count keeps its pending time.
        if (gameStats[6] == 1) {
            gameStats[7] = -1;
            if (gameStats[6] > 0) {
                gameStats[7] = timers[0] + randomBetween(500, 5500);
            }
        }
    }

  private static void initSeats() {
        modeThreeFrames = new int[12];

        for (int i = 0; i < 4; i++) {
            // Four columns of 3 ints, all -1 when empty; [2] holds a cells index.
            modeThreeFrames[i * 3] = -1;
            modeThreeFrames[i * 3 + 1] = -1;
            modeThreeFrames[i * 3 + 2] = -1;
        }

        gameStats[5] = 4;
    }

  private static void initMapScreen() {
        trackSlots = readIntTable(0, 7462, 192, null);
        modeFourFrames = readIntTable(0, 6550, 184, null);
        modeTwoFrames = readIntTable(0, 6734, 184, null);
        actorSlots = readIntTable(0, 6918, 272, null);
        markerSlots = readIntTable(0, 7190, 272, null);
        player = new Sprite();
        // gameStats[9], when nonzero, overrides [8]. Both pack a direction code in the high 16
        // bits and a column 0..3 in the low 16 bits. 524288 moves right and starts mode 1; any
        // other code starts mode 3.
        gameStats[0] = ((gameStats[9] != 0 ? gameStats[9] : gameStats[8]) & 0xFFFF0000) == 524288 ? 1 : 3;
        // A column's centre is 30 + column * 60. Example: column 2 is at x 150. The y is 60 * 3 -
        // 72 = 108.
        resetSprite(player, 30 + ((gameStats[9] != 0 ? gameStats[9] : gameStats[8]) & 0x0000FFFF) * 60, 60 * 3 - 72, 0);
        player.drawnFrame = gameStats[0] == 1 ? 430 : 422;
        player.flags |= Integer.MIN_VALUE;
        modeChangePending = false;

        setAnimCycle(player, gameStats[0] == 1 ? markerSlots : actorSlots);
        gameStats[1] = -1;
        gameStats[2] = -1;
        gameStats[3] = -1;
        gameStats[4] = 0;
    }

  private static void moveCursorTarget(int direction) {
        switch (direction) {
            case 65536:
                if ((gameStats[8] & 0xFFFF0000) == 262144) {
                    // When reversing from leftward (262144), targets the first column strictly
                    // right of the cursor. Example: x 90 gives (90 + 30) / 60 = 2. 7 - 4 = 3 is
                    // the last column.
                    gameStats[8] = 524288 | min(7 - 4, max(0, min((player.x + 30) / 60, 7 - 4)));
                } else {
                    int column = gameStats[8] & 0x0000FFFF;
                    if (column < 7 - 4) {
                        gameStats[8] = 524288 | column + 1;
                    }
                }
                return;
            case 131072:
                if ((gameStats[8] & 0xFFFF0000) == 524288) {
                    // Mirror of the right case: the minus 1 makes a cursor sitting on a centre
                    // pick the column to its left. Example: x 90 gives 59 / 60 = 0.
                    gameStats[8] = 262144 | max(0, max(0, min((player.x - 30 - 1) / 60, 7 - 4)));
                } else {
                    int column = gameStats[8] & 0x0000FFFF;
                    if (column > 0) {
                        gameStats[8] = 262144 | column - 1;
                    }
                }
                return;
            case 1048576:
                int column = gameStats[8] & 0x0000FFFF;
                int playerColumn = max(0, min(player.x / 60, 7 - 4));
                if (playerColumn < column) {
                    column = max(0, min((player.x - 30) / 60, 7 - 4)) + 1;
                } else if (playerColumn > column) {
                    column = max(0, min((player.x + 30 - 1) / 60, 7 - 4)) - 1;
                }
                // The chosen column is clamped to 0..3, like every other result in moveCursorTarget.
                gameStats[8] = 131072 | column;
                return;
            case 2097152:
                int targetColumn = max(0, min((30 + (gameStats[8] & 0x0000FFFF) * 60) / 60, 7 - 4));
                int currentColumn = max(0, min(player.x / 60, 7 - 4));
                if (currentColumn < targetColumn) {
                    targetColumn = max(0, min((player.x - 30) / 60, 7 - 4)) + 1;
                } else if (currentColumn > targetColumn) {
                    targetColumn = max(0, min((player.x + 30 - 1) / 60, 7 - 4)) - 1;
                }
                gameStats[8] = 65536 | targetColumn;
                return;
        }

    }


  private static int findLinkedSlot(int itemType) {
        if (gameStats[1] != -1 && cells[gameStats[1] * 5 + 2] > 0 && cells[gameStats[1] * 5] == itemType) {
            return 0;
        }
        if (gameStats[2] != -1 && cells[gameStats[2] * 5 + 2] > 0 && cells[gameStats[2] * 5] == itemType) {
            return 1;
        }
        return -1;
    }

  private static boolean isWantedItemHeld(int unit) {
        int wanted = -1;

        if (modeOneFrames[unit * 8 + 3] < 0 && timers[0] >= -modeOneFrames[unit * 8 + 3]) {
            wanted = cellItems[modeOneFrames[unit * 8] * 7 + 1];
        }

        boolean ready = false;
        if (wanted != -1 && findLinkedSlot(wanted) != -1) {
            ready = true;
        }

        return ready;
    }

  private static boolean claimSlot(int slotIndex) {
        if (gameStats[2] == -1) {
            gameStats[2] = slotIndex;
            return true;
        }
        if (gameStats[1] == -1) {
            gameStats[1] = slotIndex;
            return true;
        }

        return false;
    }

  private static void releaseSelectedSlots() {
        if (gameStats[1] != -1 || gameStats[2] != -1) {
            playSoundEffect(18, 1);
        }

        if (gameStats[2] != -1) {
            cells[gameStats[2] * 5] = -1;
            gameStats[2] = -1;
        }
        if (gameStats[1] != -1) {
            cells[gameStats[1] * 5] = -1;
            gameStats[1] = -1;
        }
    }

  private static void checkPairedSelection() {
        if (gameStats[1] != -1 && gameStats[2] != -1
                && cells[gameStats[2] * 5 + 2] <= 0
                && cells[gameStats[1] * 5 + 2] <= 0) {
            boolean first = false;
            if (gameStats[3] == -1) {
                first = true;
            }

            gameStats[3] = timers[0];

            // Shows the hint on the first detection, and afterwards only if 4000 have passed since
            // dialogDeadline. gameStats[3] records when the pair was last seen.
            if (first || timers[0] - dialogDeadline >= 4000) {
                openDialog(4, labels[128], 2000);
            }
        }
    }

  private static void queueSelection(int itemType) {
        int slot;

        if (gameStats[1] != -1 && gameStats[2] != -1) {
            return;
        }
        if ((slot = allocSlot(itemType)) == -1) {
            return;
        }
        // Cannot fail here: the first return guarantees an empty selection, and claimSlot fills
        // gameStats[2] before [1].
        if (claimSlot(slot)) {
            playSoundEffect(17, 1);
        }
    }

  private static void serveSeatedUnit(int unit) {
        int wanted = -1;

        if (modeOneFrames[unit * 8 + 3] < 0 && timers[0] >= -modeOneFrames[unit * 8 + 3]) {
            wanted = cellItems[modeOneFrames[unit * 8] * 7 + 1];
        }

        if (wanted == -1) {
            return;
        }
        // Hands the matching selected slot to serveUnit and empties that selection.
        switch (findLinkedSlot(wanted)) {
            case 0:
                serveUnit(unit, gameStats[1]);
                gameStats[1] = -1;
                return;
            case 1:
                serveUnit(unit, gameStats[2]);
                gameStats[2] = -1;
        }

    }

  private static void collectSeatReward(int col) {
        int cell;

        if (modeThreeFrames[col * 3 + 2] != -1 && claimSlot(cell = modeThreeFrames[col * 3 + 2])) {
            if (cells[cell * 5 + 4] != 0) {
                // The top bit is cleared before the amount is shown and added.
                int amount = cells[cell * 5 + 4] & 0x7fffffff;

                int width = decimalWidth(16, amount, 0, 28);

                // Centres the reward label on column col and clamps it to the 240-wide screen.
                // Example: col 2 with width 40 gives x 130.
                showNumberPopup(amount, max(0, min(30 + col * 60 - (width >> 1), 240 - width)), 121);

                gameStats[4] += amount;
                cells[cell * 5 + 4] = 0;
            }

            modeThreeFrames[col * 3 + 2] = -1;

            playSoundEffect(43, 1);
        }
    }


  private static boolean setScreenMode(int target) {
        // Returns false only when already in the target mode; callers then act on the arrival.
        // Returns true while a transition started here is still running.
        if (gameStats[0] == target) {
            return false;
        }
        if (modeChangePending) {
            return true;
        }
        gameStats[0] = target;
        // modeChangePending marks a mode transition in progress until finishScreenTransition installs the
        // new mode's track.
        modeChangePending = true;
        switch (gameStats[0]) {
            case 0:
                seekTweenLabel(player, 6);
                break;
            case 3:
                seekTweenLabel(player, 5);
                break;
            case 1:
                seekTweenLabel(player, 7);
                break;
            case 2:
                seekTweenLabel(player, 8);
                break;
        }
        return true;
    }

  private static void finishScreenTransition() {
        if (!modeChangePending) {
            return;
        }
        modeChangePending = false;
        switch (gameStats[0]) {
            case 0:
                setAnimCycle(player, modeFourFrames);
                return;
            case 3:
                setAnimCycle(player, actorSlots);
                return;
            case 1:
                setAnimCycle(player, markerSlots);
                return;
            case 2:
                setAnimCycle(player, modeTwoFrames);
                return;
        }
    }

  private static boolean advanceCursorToward(Sprite sp) {
        int targetX;

        if ((targetX = 30 + ((gameStats[9] != 0 ? gameStats[9] : gameStats[8]) & 0x0000FFFF) * 60) == sp.x) {
            return true;
        }
        switch (gameStats[0]) {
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

        int frame = sp.drawnFrame + 1;
        // Loops through seven frames: 431..437 in mode 1, 423..429 otherwise. Example: after 437
        // comes 431.
        if (frame > (gameStats[0] == 1 ? 431 : 423) + 7 - 1) {
            frame = gameStats[0] == 1 ? 431 : 423;
        }

        sp.drawnFrame = frame;
        sp.flags |= Integer.MIN_VALUE;
        return false;
    }

  private static void animateCursorSlide() {
        // Acts only when the cursor is idle: flag 0x10000000 clear, and either 0x40000000 clear or
        // the current track entry equals 1.
        if ((player.flags & 0x10000000) != 0x10000000
                && ((player.flags & 0x40000000) != 0x40000000 || player.track[player.flags & 0x0000FFFF] == 1)) {
            int targetX;
            if ((targetX = 30 + ((gameStats[9] != 0 ? gameStats[9] : gameStats[8]) & 0x0000FFFF) * 60) == player.x) {
                // Once the cursor sits on the target column, the direction code picks the mode.
                // Codes 65536 and 131072 also apply the pending action once that mode is already
                // current.
                switch ((gameStats[9] != 0 ? gameStats[9] : gameStats[8]) & 0xFFFF0000) {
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
                if (!setScreenMode(targetX > player.x ? 1 : 3)) {
                    seekTweenLabel(player, 2);
                }
            }
        }

        runTweenTrack(player, 5);
        if ((player.flags & 0x10000000) != 0x10000000
                && ((player.flags & 0x40000000) != 0x40000000 || player.track[player.flags & 0x0000FFFF] == 1)) {
            if (modeChangePending) {
                finishScreenTransition();
            }
            // Re-runs the decision in the same call when the step leaves the cursor idle again, so
            // a finished transition can chain into the next move.
            animateCursorSlide();
        }
    }

   // The high bits of the action select its kind, the low 16 bits hold a column or slot.
   private static boolean isPlacementValid(int action) {

      switch (action & 0xFFFF0000) {

         case 65536: {
            int rawColumn = (30 + (action & 0xFFFF) * 60) / 60;
            int column = max(0, min(rawColumn, 3));

            switch (column) {
               case 3: {
                  boolean handsEmpty = (gameStats[1] == -1 && gameStats[2] == -1);

                  return !handsEmpty;
               }

               default: {
                  if (gameStats[1] != -1 && gameStats[2] != -1) {
                     return false;
                  }

                  int count = countUnitsOfType(column);

                  return (count > 1 || (count == 1 && findLinkedSlot(column) == -1));
               }
            }
         }

         case 131072: {
            int slot = action & 0xFFFF;
            boolean seatHasCell = (modeThreeFrames[(slot * 3) + 2] != -1);
            int seatedUnit = modeThreeFrames[(slot * 3)];
            boolean seatedUnitReady = seatedUnit != -1 && isWantedItemHeld(seatedUnit);

            if (seatedUnitReady || (seatHasCell && (gameStats[1] == -1 || gameStats[2] == -1)))
               return true;

            return false;
         }

         case 262144:
         case 524288: {
            return true;
         }

         default: {
            return false;
         }
      }
   }

   private static void queuePending() {
      gameStats[9] = gameStats[8];
   }

   private static int takePending() {
      if (gameStats[9] == 0)
         return 0;
      int action = gameStats[9];
      gameStats[9] = 0;
      return action;
   }

   private static void applyPending() {
      int action;
      if ((action = takePending()) != 0) {
         if (!isPlacementValid(action)) {
            checkPairedSelection();
            return;
         }
      } else {
         return;
      }
      switch (action & 0xFFFF0000) {
         case 65536: {
            int rawColumn = (30 + (action & 0xFFFF) * 60) / 60;
            int column = max(0, min(rawColumn, 3));

            switch (column) {
               case 3:
                  releaseSelectedSlots();
                  break;

               default:
                  queueSelection(column);
            }
            break;
         }

         case 131072: {
            int slot = action & 0xFFFF;
            int seatedUnit = modeThreeFrames[(slot * 3)];
            if (seatedUnit != -1)
               serveSeatedUnit(seatedUnit);
            collectSeatReward(slot);
            break;
         }
      }
   }

   private static void seatUnit(int numUnitIdx, int slot) {
      modeOneFrames[(numUnitIdx * 8) + 4] = slot;
      modeThreeFrames[slot * 3] = numUnitIdx;
      modeThreeFrames[(slot * 3) + 1] = -2;
      gameStats[5] -= 1;
   }

   private static void resetCooldown(int slot) {
      int numUnitIdx = modeThreeFrames[slot * 3];

      modeThreeFrames[(slot * 3) + 1] = timers[0];
      modeOneFrames[(numUnitIdx * 8) + 3] = -timers[0];
   }

   private static void markDeparting(int slot) {
      if (modeThreeFrames[(slot * 3) + 1] < 0)
         return;
      modeThreeFrames[(slot * 3) + 1] = -3;
   }

   private static void clearDeparting(int slot) {
      if (modeThreeFrames[(slot * 3) + 1] != -3)
         return;
      int numUnitIdx = modeThreeFrames[(slot * 3)];

      modeThreeFrames[(slot * 3)] = -1;
      modeThreeFrames[(slot * 3) + 1] = -1;
      gameStats[5] += 1;
      modeOneFrames[(numUnitIdx * 8) + 4] = -1;
      modeOneFrames[(numUnitIdx * 8) + 2] = -1;
   }

   private static void serveUnit(int numUnitIdx, int slot) {
      int waitedPercent = 0;

      if (modeOneFrames[(numUnitIdx * 8) + 3] < 0 && timers[0] >= -modeOneFrames[(numUnitIdx * 8) + 3])
         waitedPercent = min(100, (timers[0] - -modeOneFrames[(numUnitIdx * 8) + 3]) * 100 / cellItems[(modeOneFrames[(numUnitIdx * 8)] * 7) + 1 + 1]);

      // Worked example: a 20% depleted wait with a bonus of 50 gives 100 + 80*50/100 = 140, and an
      // item value of 30 gives 140*30/100 = 42.
      int reward = (100 + (100 - waitedPercent) * cellItems[(modeOneFrames[(numUnitIdx * 8)] * 7) + 1 + 3] / 100) * levelLayout[(cells[(slot * 5)] * 2) + 1] / 100;
      // Serves made before 36% of the wait has passed carry the high bit, which drawEvent4Units reads to
      // show the tag for 1000 time units.
      cells[(slot * 5) + 4] = (waitedPercent <= 35) ? (0x80000000 | reward) : reward;
      // From here the unit counts as served at this cell, so updateUnitTimer switches to the
      // attack-interval branch.
      modeOneFrames[(numUnitIdx * 8) + 3] = slot + 1;
      cells[(slot * 5) + 1] = timers[0];
      cells[(slot * 5) + 3] = timers[0];
      playSoundEffect(16, 1);
   }

   private static int updateUnitTimer(int numUnitIdx) {
      int slot;

      // modeOneFrames[+3] encodes three states: positive is served at cell value-1 (the +1 keeps cell 0
      // apart from idle), negative is minus the time waiting begins, and 0 is idle.
      if ((slot = (modeOneFrames[(numUnitIdx * 8) + 3] > 0) ? modeOneFrames[(numUnitIdx * 8) + 3] - 1 : -1) != -1) {
         int interval = cellItems[(modeOneFrames[(numUnitIdx * 8)] * 7) + 1 + 2];
         int elapsed;

         if ((elapsed = timers[0] - cells[(slot * 5) + 3]) >= interval) {
            // Advancing by the interval rather than setting the time to now keeps later intervals
            // on the same schedule when a frame runs late.
            cells[(slot * 5) + 3] += interval;
            cells[(slot * 5) + 2] = 0;
            if (modeOneFrames[(numUnitIdx * 8) + 4] != -1)
               modeThreeFrames[(modeOneFrames[(numUnitIdx * 8) + 4] * 3) + 2] = slot;
            if (randomUpTo(100) <= cellItems[(modeOneFrames[(numUnitIdx * 8)] * 7) + 1 + 4]) {
               modeOneFrames[(numUnitIdx * 8) + 3] = -(timers[0] + randomBetween(cellItems[(modeOneFrames[(numUnitIdx * 8)] * 7) + 1 + 5], cellItems[(modeOneFrames[(numUnitIdx * 8)] * 7) + 1 + 6]));
            } else {
               modeOneFrames[(numUnitIdx * 8) + 3] = 0;
            }
         }

      } else if (modeOneFrames[(numUnitIdx * 8) + 3] < 0 && timers[0] >= -modeOneFrames[(numUnitIdx * 8) + 3]) {
         int waitStart = -modeOneFrames[(numUnitIdx * 8) + 3];

         int waited;
         if ((waited = timers[0] - waitStart) >= cellItems[(modeOneFrames[(numUnitIdx * 8)] * 7) + 1 + 1]) {
            modeOneFrames[(numUnitIdx * 8) + 3] = 0;
            playSoundEffect(20, 1);
         } else if (waitStart >= lastTick) {
            playSoundEffect(19, 1);
         }
      }
      return modeOneFrames[(numUnitIdx * 8) + 3];
   }

   private static int findFreeSlot() {
      if (gameStats[5] <= 0)
         return -1;

      for (int i = randomUpTo(3), validated = 0; validated < 4;) {
         if (modeThreeFrames[i * 3] == -1)
            return i;
         if (++i >= 4)
            i = 0;

         validated++;
      }

      return -1;
   }

   // The high bit marks a state change whose animation has not been applied yet.
   private static boolean setEvent4UnitState(int numUnitIdx, int nextState) {
      // Returns false only when the state is already settled, so callers act only after any
      // pending change has been applied. Returns true while a change is pending or has just
      // started.
      if (modeOneFrames[(numUnitIdx * 8) + 1] == nextState)
         return false;
      if ((modeOneFrames[(numUnitIdx * 8) + 1] & 0x80000000) == Integer.MIN_VALUE)
         return true;

      modeOneFrames[(numUnitIdx * 8) + 1] = (0x80000000 | nextState);
      switch (nextState) {
         case 1:
            seekTweenLabel(units[numUnitIdx], 5);
            break;

         case 2:
            seekTweenLabel(units[numUnitIdx], 6);
            break;

         case 3:
            seekTweenLabel(units[numUnitIdx], 7);
            break;

         case 4:
            seekTweenLabel(units[numUnitIdx], 4);
         // Case 4 falls through to default, which does nothing.
         default:
            break;
      }

      return true;
   }

   private static void playUnitAnim(int numUnitIdx) {
      if ((modeOneFrames[(numUnitIdx * 8) + 1] & 0x80000000) != Integer.MIN_VALUE)
         return;

      // Clears the pending bit before switching, so the switch sees the plain state number.
      modeOneFrames[(numUnitIdx * 8) + 1] &= 0x7fffffff;
      switch (modeOneFrames[(numUnitIdx * 8) + 1]) {
         case 1:
            setAnimCycle(units[numUnitIdx], unitUpTrack);
            break;

         case 2:
            setAnimCycle(units[numUnitIdx], unitRightTrack);
            break;

         case 3:
            setAnimCycle(units[numUnitIdx], unitDownTrack);
            break;

         case 4:
            setAnimCycle(units[numUnitIdx], unitLeftTrack);
         default:
            break;
      }
   }

   private static void advanceEvent4Unit(int numUnitIdx, int steps) {
      modeOneFrames[(numUnitIdx * 8) + 6] += steps;
      seekTweenLabel(units[numUnitIdx], 3);
   }

   private static boolean countdownExpired(Sprite unit) {
      int numUnitIdx = unit.type;

      modeOneFrames[(numUnitIdx * 8) + 6] -= 1;
      return (modeOneFrames[(numUnitIdx * 8) + 6] <= 0);
   }

   private static void updateUnitMovement(int numUnitIdx) {
      // The unit only decides its next move when its sprite is not busy: the 0x10000000 flag is
      // clear, and either the 0x40000000 flag is clear or the current track value is 1.
      if ((units[numUnitIdx].flags & 0x10000000) != 0x10000000 && ((units[numUnitIdx].flags & 0x40000000) != 0x40000000 || units[numUnitIdx].track[units[numUnitIdx].flags & 0xFFFF] == 1)) {

         if (modeOneFrames[(numUnitIdx * 8) + 4] != -1) {
            int slot = modeOneFrames[(numUnitIdx * 8) + 4];

            switch (modeThreeFrames[(slot * 3) + 1]) {
               case -3: {
                  if (!setEvent4UnitState(numUnitIdx, 1)) {
                     clearDeparting(slot);
                     seekTweenLabel(units[numUnitIdx], 9);
                  }
                  break;
               }

               case -2: {
                  int seatX;

                  // Slot columns are 60 wide with centres at 30, 90, 150 and 210. A unit at x 210
                  // heading for slot 1 steps (90-210)/60 = -2 columns.
                  if ((seatX = (30 + slot * 60)) != units[numUnitIdx].x) {
                     if (!setEvent4UnitState(numUnitIdx, 2)) {
                        advanceEvent4Unit(numUnitIdx, (seatX - units[numUnitIdx].x) / 60);
                     }
                  } else {
                     if (215 == units[numUnitIdx].y) {
                        if (!setEvent4UnitState(numUnitIdx, 1)) {
                           seekTweenLabel(units[numUnitIdx], 8);
                        }
                     } else {
                        // Arriving at the slot with y off 215 stores the seat time, which moves
                        // slot state out of -2 and starts the unit's wait.
                        resetCooldown(slot);
                        return;
                     }
                  }
                  break;
               }

               default: {
                  // A seated unit leaves only once its timer code is 0, meaning it is neither
                  // served nor waiting.
                  if (modeOneFrames[(numUnitIdx * 8) + 3] != 0)
                     return;
                  markDeparting(slot);
                  break;
               }
            }
         } else {
            if (modeOneFrames[(numUnitIdx * 8) + 2] == -2) {
               if (!setEvent4UnitState(numUnitIdx, 1)) {
                  int freeSlot;

                  // With no free slot the unit is removed right away and no slot count changes.
                  if ((freeSlot = findFreeSlot()) == -1) {
                     releaseUnitSlot(numUnitIdx);
                     return;
                  }
                  modeOneFrames[(numUnitIdx * 8) + 2] = timers[0];
                  seatUnit(numUnitIdx, freeSlot);
                  advanceEvent4Unit(numUnitIdx, (units[numUnitIdx].y - 215) / 60);
               }
            } else {
               if (units[numUnitIdx].y == 215) {
                  if (units[numUnitIdx].x != 210) {
                     if (!setEvent4UnitState(numUnitIdx, 2)) {
                        advanceEvent4Unit(numUnitIdx, (210 - units[numUnitIdx].x) / 60);
                     }
                  } else {
                     if (!setEvent4UnitState(numUnitIdx, 3)) {
                        // From y 215 to the exit row at 455 is (455-215)/60 = 4 steps.
                        advanceEvent4Unit(numUnitIdx, (455 - units[numUnitIdx].y) / 60);
                     }
                  }
               } else {
                  if (units[numUnitIdx].y == 455) {
                     releaseUnitSlot(numUnitIdx);
                     return;
                  }
                  return;
               }
            }
         }
      }
      // After stepping the tween, a newly idle sprite applies its pending animation and decides
      // again. The call repeats until the sprite is busy or a branch returns.
      runTweenTrack(units[numUnitIdx], 4);
      if ((units[numUnitIdx].flags & 0x10000000) != 0x10000000 && ((units[numUnitIdx].flags & 0x40000000) != 0x40000000 || units[numUnitIdx].track[units[numUnitIdx].flags & 0xFFFF] == 1)) {
         if ((modeOneFrames[(numUnitIdx * 8) + 1] & 0x80000000) == Integer.MIN_VALUE) {
            playUnitAnim(numUnitIdx);
         }
         updateUnitMovement(numUnitIdx);
      }
   }

   private static void reorderEvent4Unit(int numUnitIdx, int previousY) {
      int unitY;

      // spareTable stays sorted by ascending y with -1 entries only at the end, and modeOneFrames[+5]
      // mirrors each unit's index. Both must be updated together on every swap.
      if ((unitY = units[numUnitIdx].y) < previousY) {

         for (int position = modeOneFrames[(numUnitIdx * 8) + 5] - 1; position >= 0 && units[spareTable[position]].y > unitY; position--) {
            int temp;

            temp = spareTable[position];
            spareTable[position] = spareTable[position + 1];
            spareTable[position + 1] = temp;

            modeOneFrames[(spareTable[position] * 8) + 5] = position;
            modeOneFrames[(spareTable[position + 1] * 8) + 5] = position + 1;
         }
      } else {

         for (int position = modeOneFrames[(numUnitIdx * 8) + 5] + 1; position < 4; position++) {

            if (spareTable[position] == -1)
               break;
            if (units[spareTable[position]].y >= unitY)
               break;
            int temp;

            temp = spareTable[position];
            spareTable[position] = spareTable[position - 1];
            spareTable[position - 1] = temp;

            modeOneFrames[(spareTable[position] * 8) + 5] = position;
            modeOneFrames[(spareTable[position - 1] * 8) + 5] = position - 1;
         }
      }
   }

   private static void updateUnits() {
      // Once gameStats[6] is no longer positive, the next spawn time becomes -1.
      if (timers[0] >= gameStats[7]) {
         spawnNextUnit();
         gameStats[7] = (gameStats[6] > 0) ? (timers[0] + randomBetween(500, 5500)) : -1;
      }

      for (int numUnitIdx = 0; numUnitIdx < 4; numUnitIdx++) {

         if (modeOneFrames[numUnitIdx * 8] != -1) {
            updateUnitTimer(numUnitIdx);

            int previousY;

            previousY = units[numUnitIdx].y;
            updateUnitMovement(numUnitIdx);

            // The unit may have been released during movement, so it is checked again before
            // reordering.
            if (modeOneFrames[(numUnitIdx * 8)] != -1 && previousY != units[numUnitIdx].y)
               reorderEvent4Unit(numUnitIdx, previousY);
         }
      }
   }

   private static void drawLabel(int x, int y, int width, int label) {

      int centerX = x + (width >> 1);

      drawFrame(384, centerX, y, 33, 0);
      drawFrame(label, centerX, y - 15, 3, 0);
   }

   private static void drawGrid(int x, int y, int width, int height, int spriteId) {

      tileFrame(387, x + 1, y + ((height >> 1) - 12), width - 2, 25);
      int w = getFrameWidth(spriteId);
      int h = getFrameHeight(spriteId);
      // Fits as many frames as possible with a 1 px gap. Example: height 28 with h 13 gives 29/14
      // = 2 rows.
      int rows = max(1, (height + 1) / (h + 1));
      int cols = max(1, (width + 1) / (w + 1));
      // Shift binds looser than addition, so this halves the whole block height (rows*h + rows-1).
      int rowY = y + (height - (rows * h + (rows - 1) >> 1));

      for (int iy = 0; iy < rows; iy++) {

         // Centres the row horizontally. Example: width 60 and w 11 give 5 columns using 59 px, so
         // the offset is (60-59)>>1 = 0.
         int cellX = x + (width - (cols * w) - (cols - 1) >> 1);

         for (int ix = 0; ix < cols; ix++) {
            drawFrame(spriteId, cellX, rowY, 36, 0);
            cellX += w + 1;
         }
         rowY += h + 1;
      }
   }

   private static void drawEvent4Background() {
      tileFrame(383, 0, 0, 240, 40);
   }

   private static void drawEvent4Screen() {
      drawEvent4Background();

      int x = 0;
      int frame = 381;

      // alternate between frames 381 and 382
      do {
         drawFrame(frame, x, 0, 17, 0);
         int next = 0;
         if (frame == 381) {
            next = 1;
         }
         frame = next + 381;
         x += 36;
      } while ((x + 7) < 240);

      tileFrame(385, 0, 40, 240, 28);

      int labelX = 0;
      drawFrame(388, 210, 68, 33, 0);

      for (int item = 0; item < 3; item++) {
         drawLabel(labelX, 40, 60, levelLayout[item * 2] + 1);
         drawGrid(labelX, 40, 60, 28, levelLayout[item * 2]);
         labelX += 60;
      }

      tileFrame(386, 0, 68, 240, 40);
      tileFrame(411, 0, 108, 240, 35);
      tileFrame(412, 0, 143, 240, min(51, 143));

      for (int slot = 0; slot < 4; slot++) {

         int slotX;

         slotX = 30 + slot * 60;
         if (modeThreeFrames[(slot * 3) + 2] != -1) {
            int cell = modeThreeFrames[(slot * 3) + 2];

            if (cells[(cell * 5) + 4] != 0)
               drawFrame(410, slotX, 138, 33, 0);
            drawFrame((cells[(cell * 5) + 2] <= 0) ? 390 : levelLayout[cells[(cell * 5)] * 2], slotX, 113, 17, 0);
         }
         drawFrame(413, slotX, 153, 17, 0);
         drawFrame(414, slotX, 170, 17, 0);
      }

      tileFrame(380, 0, 194, 240, 92);
   }

   private static int getDragFrame() {

      int currentFrame = player.drawnFrame;

      switch (currentFrame) {

         case 417:
            return 7;
         case 418:
            return 4;
         case 420:
            return 6;
         case 421:
            return 5;
         default:
            // Cursor frames 417, 418, 420 and 421 pick fixed rows of trackSlots. Any other frame
            // uses gameStats[0].
            return gameStats[0];
      }
   }

   private static void drawSlotOverlay(int x, int y, int frame) {

      // Frame 390 replaces the item art whenever the cell's [2] value is zero or below.
      int firstItem = (gameStats[1] != -1) ? ((cells[(gameStats[1] * 5) + 2] <= 0) ? 390 : levelLayout[cells[gameStats[1] * 5] * 2]) : -1;
      int secondItem = (gameStats[2] != -1) ? ((cells[(gameStats[2] * 5) + 2] <= 0) ? 390 : levelLayout[cells[gameStats[2] * 5] * 2]) : -1;

      // Each trackSlots row has six ints: [0..1] first item offset, [2..3] second item offset,
      // [4] nonzero draws the items behind the cursor, [5] nonzero draws the first item beneath
      // the second.
      if (trackSlots[(frame * 6) + 5] != 0) {
         if (firstItem != -1)
            drawFrame(firstItem, x + trackSlots[frame * 6], y + trackSlots[(frame * 6) + 1], 33, 0);
         if (secondItem != -1)
            drawFrame(secondItem, x + trackSlots[(frame * 6) + 2], y + trackSlots[(frame * 6) + 3], 33, 0);
      } else {
         if (secondItem != -1)
            drawFrame(secondItem, x + trackSlots[(frame * 6) + 2], y + trackSlots[(frame * 6) + 3], 33, 0);
         if (firstItem != -1)
            drawFrame(firstItem, x + trackSlots[frame * 6], y + trackSlots[(frame * 6) + 1], 33, 0);
      }
   }

   private static void drawDragUnit() {

      int frame = getDragFrame();
      int x = player.x;
      int y = player.y;
      boolean itemsBehind = (trackSlots[(frame * 6) + 4] != 0);

      if (itemsBehind)
         drawSlotOverlay(x, y, frame);

      drawFrame(player.drawnFrame, x, y, 33, 0);

      if (!itemsBehind)
         drawSlotOverlay(x, y, frame);

      if (gameStats[3] != -1) {
         if (gameStats[1] != -1 && gameStats[2] != -1) {
            int elapsed = timers[0] - gameStats[3];

            if (elapsed <= 1000) {
               // This clamp always yields 3, so the marker sits over the last column at x 210, the
               // column that accepts an action only while a hand is full.
               int column = max(0, min(3, 3));
               int markerX = 30 + column * 60;

               drawFrame(415, markerX, 35, 33, 0);
            }
         }
      }
   }

   private static void drawUnitLabel(int labelSprite, int xPos, int yPos) {
      drawFrame(labelSprite, xPos + 18, yPos - 21, 3, 0);
   }

   private static void drawWaitBar(int numUnitIdx, int xPos, int yPos, int unitFrame) {
      int w = getFrameWidth(unitFrame);
      // The bar sits 20% of the frame width right of its left edge. Example: w 50 at centre 100
      // gives 100-25+10 = 85.
      int offset = (w * 20) / 100;
      int left = xPos - (w >> 1);

      xPos = left + offset;
      int waitedPercent = 0;

      if (modeOneFrames[(numUnitIdx * 8) + 3] < 0 && timers[0] >= -modeOneFrames[(numUnitIdx * 8) + 3])
         waitedPercent = min(100, (timers[0] - -modeOneFrames[(numUnitIdx * 8) + 3]) * 100 / cellItems[(modeOneFrames[(numUnitIdx * 8)] * 7) + 1 + 1]);

      // Example: 40% depleted leaves (60*35)/100 = 21 px filled and 14 px emptied.
      int remainingHeight = (100 - waitedPercent) * 35 / 100;
      int depletedHeight = 35 - remainingHeight;
      int top = yPos - 35;

      drawAnchoredFrame(407, xPos, top, 20, 37, remainingHeight, 0, 0);
      drawAnchoredFrame(408, xPos, top + remainingHeight, 20, 37, depletedHeight, 0, remainingHeight);

      int wantedItem = -1;
      // This caller runs only while the unit is waiting, so wantedItem is the wanted item type and
      // never -1 here.
      if (modeOneFrames[(numUnitIdx * 8) + 3] < 0 && timers[0] >= -modeOneFrames[(numUnitIdx * 8) + 3])
         wantedItem = cellItems[(modeOneFrames[(numUnitIdx * 8)] * 7) + 1];

      drawUnitLabel(levelLayout[wantedItem * 2] + 1, xPos, yPos);
   }

   private static void drawQuickServeTag(int xPos, int yPos, int unitFrame) {
      int w = getFrameWidth(unitFrame);

      int offset = (w * 20) / 100;
      int left = xPos - (w >> 1);

      xPos = left + offset;
      drawFrame(407, xPos, yPos, 36, 0);
      drawUnitLabel(409, xPos, yPos);
   }

   private static void drawEvent4Units() {
      for (int position = 0; position < 4; position++) {
         int numUnitIdx;

         // Entries after the first -1 are all empty, so drawing stops there. Drawing in ascending
         // y lets lower units overlap higher ones.
         if ((numUnitIdx = spareTable[position]) == -1) {
            return;
         }

         // Draw slot first
         if (modeOneFrames[(numUnitIdx * 8) + 3] > 0 && modeOneFrames[(numUnitIdx * 8) + 4] != -1) {
            int seatX = 30 + modeOneFrames[(numUnitIdx * 8) + 4] * 60;

            drawFrame((cells[((modeOneFrames[(numUnitIdx * 8) + 3] > 0) ? modeOneFrames[(numUnitIdx * 8) + 3] - 1 : -1) * 5 + 2] <= 0) ? 390 : levelLayout[cells[(((modeOneFrames[(numUnitIdx * 8) + 3] > 0) ? modeOneFrames[(numUnitIdx * 8) + 3] - 1 : -1) * 5)] * 2], seatX, 113, 17, 0);
         }

         int uiUnitX = units[numUnitIdx].x;
         int uiUnitY = units[numUnitIdx].y;
         int baseFrame;
         int frameId;

         if ((baseFrame = units[numUnitIdx].drawnFrame) != -1) {
            if (uiUnitY >= 215) {
               drawFrame(406, uiUnitX, uiUnitY - 5, 3, 0);
            }
            drawFrame(baseFrame, uiUnitX, uiUnitY, 33, 0);
            uiUnitY = uiUnitY - getFrameHeight(baseFrame) + 19;
            frameId = baseFrame + modeOneFrames[(numUnitIdx * 8) + 7];
         } else {
            switch (modeOneFrames[(numUnitIdx * 8) + 7]) {
               case 0x50: {
                  frameId = 404;
                  break;
               }
               case 0x70: {
                  frameId = 405;
                  break;
               }
               default: {
                  frameId = 403;
               }
            }
         }
         drawFrame(frameId, uiUnitX, uiUnitY, 33, 0);
         if (modeOneFrames[(numUnitIdx * 8) + 3] < 0 && timers[0] >= -modeOneFrames[(numUnitIdx * 8) + 3]) {
            drawWaitBar(numUnitIdx, uiUnitX, uiUnitY - getFrameHeight(frameId), frameId);
         } else {
            int sinceServed = 0;

            if (modeOneFrames[(numUnitIdx * 8) + 3] > 0 && modeOneFrames[(numUnitIdx * 8) + 3] > 0 && (cells[(((modeOneFrames[(numUnitIdx * 8) + 3] > 0) ? modeOneFrames[(numUnitIdx * 8) + 3] - 1 : -1) * 5 + 4)] & 0x80000000) == Integer.MIN_VALUE && ((sinceServed = timers[0] - ((modeOneFrames[(numUnitIdx * 8) + 3] > 0) ? cells[(((modeOneFrames[(numUnitIdx * 8) + 3] > 0) ? modeOneFrames[(numUnitIdx * 8) + 3] - 1 : -1) * 5) + 1] : -1)) <= 1000)) {
               drawQuickServeTag(uiUnitX, uiUnitY - getFrameHeight(frameId), frameId);
            }
         }
      }

   }

   private static void drawSideBar() {
      tileFrame(233, 0, 286, 7, 34);
      drawFrame(402, 7, 320, 36, 0);
      // gameStats[2] is drawn on the left (x 31) and gameStats[1] on the right (x 86).
      if (gameStats[2] != -1) {
         int itemFrame;
         drawFrame(itemFrame = ((cells[(gameStats[2] * 5) + 2] <= 0) ? 389 : levelLayout[cells[gameStats[2] * 5] * 2] + 2), 31, 297, 3, 0);
      } else {
         drawFrame(401, 31, 320, 33, 0);
      }
      tileFrame(233, 55, 286, 7, 34);
      drawFrame(402, 62, 320, 36, 0);
      if (gameStats[1] != -1) {
         int itemFrame;
         drawFrame(itemFrame = ((cells[(gameStats[1] * 5) + 2] <= 0) ? 389 : levelLayout[cells[gameStats[1] * 5] * 2] + 2), 86, 297, 3, 0);
      } else {
         drawFrame(400, 86, 320, 33, 0);
      }
      drawStatusBar(110, gameStats[4], 1);
   }

   private static void initEvent4() {
      openDialog(1, labels[125], -1);
      // saveData[5] marks first-time setup, so the save modeThreeFrames and flags are refreshed only once.
      if (saveData[5] == 0) {
         saveData[5] = 1;
         saveFlags();
         updateUnlockItems();
      }
   }

   private static void loadEvent4() {
      loadSprite(12);
      loadSprite(10);
      loadSprite(15);
      loadSoundGroup(5);
      loadSprite(11);
      // Ten entries, covering indices 0 to 9 used by the queue and spawn logic.
      gameStats = new int[10];
      loadLayouts(60);
      resetCursorState();
      initMapScreen();
      initItemTable();
      initSlotTable();
      initUnitsAndSlots();
      initSeats();
      initPopups(4);
      keyRepeatEnabled = true;
      repeatDelay = 400;
      repeatInterval = 150;
      timers[1] = 90000;
   }

    private static void disposeEvent4() {
        releasePopups();
        modeThreeFrames = null;
        spareTable = null;
        for (int i = 0; i < 4; i++) {
            // Only occupied slots hold a sprite to release. modeOneFrames is read here, so it must be
            // nulled after this loop.
            if (modeOneFrames[i * 8] != -1) {
                completeAnimation(units[i]);
            }
            units[i] = null;
        }
        modeOneFrames = null;
        units = null;
        cellItems = null;
        cells = null;
        levelLayout = null;
        completeAnimation(player);
        player = null;
        markerSlots = null;
        actorSlots = null;
        modeTwoFrames = null;
        modeFourFrames = null;
        trackSlots = null;
        releaseLayouts();
        gameStats = null;
        stopSoundGroupSafe(5);
    }

    private static void keyPressedEvent4(int pressedKey) {
        // Input acts only while timers[3] is 0 and the round time is not used up.
        if (timers[3] == 0 && timers[0] < timers[1]) {
            moveCursorTarget(pressedKey);
            switch (pressedKey) {
                case 1048576:
                case 2097152:
                    queuePending();
                    break;
                default:
                    break;
            }
        }
    }

    private static boolean keyHeldEvent4(int pressedKey) {
        // Any key with this bit is consumed, even when the time check stops it from acting.
        if ((pressedKey & 0x8000000) == 134217728) {
            if (timers[3] == 0 && timers[0] < timers[1]) {
                switch (gameStats[8] & ~0xffff) {
                    case 65536:
                    case 131072:
                        queuePending();
                        break;
                    default:
                        break;
                }
            }

            return true;
        }

        return false;
    }

    private static boolean updateEvent4() {
        if (dialogState == 1) {
            if (!checkDialogTimeout()) {
                if (!isSingleEvent()) {
                    int ran = 0;
                    if (randomUpTo(1) == 1) {
                        ran = 1;
                    }

                    openDialog(3 - ran,
                            fillSingle(labels[126], formatGrouped(roundHundredths(getTargetResult()))), -1);
                } else {
                    startCounter(timers);
                }
            }

            return true;
        }

        if (dialogState != 2 && dialogState != 3) {
            animateCursorSlide();
            updateUnits();
            updatePopups();
            redrawRequested = true;
            if (dialogState != 5 && dialogState != 6) {
                checkDialogTimeout();
                // Once the clock reaches the limit, the end message is shown for 3000 ms.
                if (timers[0] >= timers[1]) {
                    int ran = 0;
                    if (randomUpTo(1) == 1) {
                        ran = 1;
                    }

                    openDialog(6 - ran, labels[127], 3000);
                } else if (timers[1] - timers[0] <= 10000
                        && timers[1] - timers[0] + (timers[0] - lastTick) > 10000) {
                    // the remaining time has just dropped to ten seconds
                    playSoundEffect(44, 1);
                }

                return true;
            }

            return checkDialogTimeout();
        }

        if (!checkDialogTimeout()) {
            startCounter(timers);
        }

        return true;
    }

    private static void paintEvent4() {
        drawEvent4Screen();
        drawDragUnit();
        drawEvent4Units();
        drawPopups();
        drawSideBar();
        drawSoftKeys(-1, -1);
    }

    /**
     * The test is picked by condition, and unknown codes count as false.
     */
    private static boolean evaluateCondition(final Sprite sprite, final int arg, final int condition) {
        switch (condition) {
        case 1: {
            return isAtTarget();
        }
        case 2: {
            return decrementUnitTimer(sprite);
        }
        case 3: {
            return hasReachedSelectedSlot(sprite);
        }
        case 4: {
            return countdownExpired(sprite);
        }
        case 5: {
            return advanceCursorToward(sprite);
        }
        default: {
            return false;
        }
        }
    }

    /**
     * Runs track opcodes until one has to wait: 1 halts in place, 2 is a label, 3 jumps, 4 jumps
     * when evaluateCondition holds, 5 stores its argument in drawnFrame and sets bit 31, 6 sets
     * ticks per step, 7 waits the argument's ticks, 17-22 are moves. Running off the end detaches
     * the track. Every jump needs a matching label and every opcode must be one of these, or the
     * position never advances and this loop does not exit.
     */
    private static void runTweenTrack(final Sprite sprite, final int condition) {
        if ((sprite.flags & 0x40000000) != 0x40000000) {
            updateFrame(sprite);
            return;
        }
        for (int pos = (sprite.flags & 0xFFFF), length = sprite.track.length; pos < length; pos = (sprite.flags & 0xFFFF)) {
            final int opcode = sprite.track[pos];
            final int arg = sprite.track[pos + 1];
            switch (opcode) {
            case 1: {
                return;
            }
            case 2: {
                sprite.flags = ((sprite.flags & 0xFFFF0000) | pos + 2);
                break;
            }
            case 3: {
                seekTweenLabel(sprite, arg);
                break;
            }
            case 4: {
                if (evaluateCondition(sprite, arg, condition)) {
                    seekTweenLabel(sprite, arg);
                    break;
                }
                sprite.flags = ((sprite.flags & 0xFFFF0000) | pos + 2);
                break;
            }
            case 5: {
                sprite.drawnFrame = arg;
                sprite.flags |= Integer.MIN_VALUE;
                sprite.flags = ((sprite.flags & 0xFFFF0000) | pos + 2);
                break;
            }
            case 6: {
                // The argument must fit in 12 bits, as n does in playSpriteAnim.
                sprite.flags = ((sprite.flags & 0xF000FFFF) | arg << 16);
                sprite.flags = ((sprite.flags & 0xFFFF0000) | pos + 2);
                break;
            }
            case 7: {
                if ((sprite.flags & 0x10000000) != 0x10000000 && (sprite.flags & 0x10000000) != 0x10000000) {
                    sprite.flags |= 0x10000000;
                    if (sprite.target != GameScreen.timers[0]) {
                        sprite.startTick = GameScreen.timers[0];
                    }
                }
                final int waited;
                // The wait is measured from startTick. Adding back only arg keeps the surplus ticks
                // for the next opcode.
                if ((waited = GameScreen.timers[0] - sprite.startTick) < arg) {
                    return;
                }
                sprite.startTick += arg;
                if ((sprite.flags & 0x10000000) == 0x10000000) {
                    sprite.flags &= 0xEFFFFFFF;
                    sprite.target = GameScreen.timers[0];
                }
                sprite.flags = ((sprite.flags & 0xFFFF0000) | pos + 2);
                break;
            }
            case 17:
            case 18: {
                if ((sprite.flags & 0x10000000) != 0x10000000) {
                    // 17 and 19 negate the argument, so they move up or left.
                    initAnimTarget(sprite, (opcode == 17) ? (-arg) : arg, true);
                }
                updateRelative(sprite, true);
                // While still moving, the track resumes from this same opcode on a later call.
                if ((sprite.flags & 0x10000000) == 0x10000000) {
                    return;
                }
                sprite.flags = ((sprite.flags & 0xFFFF0000) | pos + 2);
                break;
            }
            case 19:
            case 20: {
                if ((sprite.flags & 0x10000000) != 0x10000000) {
                    initAnimTarget(sprite, (opcode == 19) ? (-arg) : arg, false);
                }
                updateRelative(sprite, false);
                if ((sprite.flags & 0x10000000) == 0x10000000) {
                    return;
                }
                sprite.flags = ((sprite.flags & 0xFFFF0000) | pos + 2);
                break;
            }
            case 21: {
                if ((sprite.flags & 0x10000000) != 0x10000000) {
                    initAnim(sprite, arg, true);
                }
                updateAbsolute(sprite, true);
                if ((sprite.flags & 0x10000000) == 0x10000000) {
                    return;
                }
                sprite.flags = ((sprite.flags & 0xFFFF0000) | pos + 2);
                break;
            }
            case 22: {
                if ((sprite.flags & 0x10000000) != 0x10000000) {
                    initAnim(sprite, arg, false);
                }
                updateAbsolute(sprite, false);
                if ((sprite.flags & 0x10000000) == 0x10000000) {
                    return;
                }
                sprite.flags = ((sprite.flags & 0xFFFF0000) | pos + 2);
                break;
            }
            }
        }
        completeAnimation(sprite);
    }

    private static void resetDialog() {
        dialogState = -1;
        dialogDeadline = -1;
        dialogHeight = 0;
    }

    private static int cellRow(int cell) {
        // gameStats[9] must be non-zero, so buildBoard has to run before any cell lookup.
        return cell / gameStats[9];
    }

    private static int cellColumn(int cell) {
        return cell % gameStats[9];
    }

    // returns the cell of the index-th item in the given item row, or -1
    private static int findCellInRow(int row, int index) {
        int cell = (row + 2) * gameStats[9];
        int found = -1;
        int column = 0;
        while (column < gameStats[9]) {
            // The search starts at row + 2 because the first two board rows hold no items. Only
            // cells with bit 31 set are counted.
            if ((cells[cell * 2 + 1] & 0x80000000) == Integer.MIN_VALUE && index == ++found) {
                return cell;
            }
            column++;
            cell++;
        }
        return -1;
    }

    private static int neighborCell(int cell, int direction) {
        switch (direction) {
            case 16:
                return cell - gameStats[9];
            case 32:
                return cell + 1;
            case 64:
                return cell + gameStats[9];
            case 128:
                return cell - 1;
            default:
                return cell;
        }
    }

    private static boolean isCellInView(int cell) {
        boolean inView = false;
        // A cell counts as visible when its column is in the visible column range and its row lies
        // on the board.
        if (viewFirstColumn <= cellColumn(cell) && cellColumn(cell) <= viewLastColumn && cellRow(cell) >= 0 && cellRow(cell) <= gameStats[10] - 1) {
            inView = true;
        }
        return inView;
    }

    private static void placeActor(int actor, int cell) {
        if (actorSlots[actor * 4 + 1] == cell) {
            return;
        }
        if (actorSlots[actor * 4 + 1] != -1) {
            // The old cell's presence bit is cleared before the new one is set. Type 1 actors use
            // bit 28 and all others use bit 29. Cell -1 means the actor is off the board.
            cells[actorSlots[actor * 4 + 1] * 2 + 1] &= ~((0xf & actorSlots[actor * 4]) == 1 ? 268435456 : 536870912);
        }
        actorSlots[actor * 4 + 1] = cell;
        if (actorSlots[actor * 4 + 1] != -1) {
            cells[actorSlots[actor * 4 + 1] * 2 + 1] |= (0xf & actorSlots[actor * 4]) == 1 ? 268435456 : 536870912;
        }
    }

    private static void setMarkerCell(int marker, int cell) {
        if (markerSlots[marker * 3 + 1] == cell) {
            return;
        }
        if (markerSlots[marker * 3 + 1] != -1) {
            // Markers use flag bit 27 of their cell, with -1 meaning no cell.
            cells[markerSlots[marker * 3 + 1] * 2 + 1] &= 0xf7ffffff;
        }
        markerSlots[marker * 3 + 1] = cell;
        if (markerSlots[marker * 3 + 1] != -1) {
            cells[markerSlots[marker * 3 + 1] * 2 + 1] |= 0x8000000;
        }
    }

    /**
     * Six ints per track: start cell, direction (16 up, 32 right, 64 down, 128 left), first step,
     * latest step, first cell, latest cell.
     */
    private static void initTrack(int track, int start, int direction) {
        trackSlots[track * 6] = start;
        trackSlots[track * 6 + 1] = direction;
        trackSlots[track * 6 + 2] = 0;
        trackSlots[track * 6 + 3] = 0;
        trackSlots[track * 6 + 4] = -1;
        trackSlots[track * 6 + 5] = -1;
    }

    private static void recordTrackStep(int track, int step, int cell) {
        // The first call fixes slots 2 and 4, and later calls only overwrite the latest step and
        // cell in slots 3 and 5.
        if (trackSlots[track * 6 + 2] == 0) {
            trackSlots[track * 6 + 2] = step;
            trackSlots[track * 6 + 4] = cell;
            return;
        }
        trackSlots[track * 6 + 3] = step;
        trackSlots[track * 6 + 5] = cell;
    }

    private static int trackDistance(int track) {
        // Step 0 marks an empty track, so a track with nothing recorded reports the largest
        // possible distance.
        if (trackSlots[track * 6 + 2] == 0) {
            return Integer.MAX_VALUE;
        }
        if (trackSlots[track * 6] == trackSlots[track * 6 + 4]) {
            return 0;
        }
        switch (trackSlots[track * 6 + 1]) {
            case 16:
                // Distance in cells from the start to the first recorded cell along the direction.
                // For example, with 10 columns, start 25, first cell 5 and direction up: (25 - 5)
                // / 10 = 2.
                return (trackSlots[track * 6] - trackSlots[track * 6 + 4]) / gameStats[9];
            case 32:
                return trackSlots[track * 6 + 4] - trackSlots[track * 6];
            case 64:
                return (trackSlots[track * 6 + 4] - trackSlots[track * 6]) / gameStats[9];
            case 128:
                return trackSlots[track * 6] - trackSlots[track * 6 + 4];
            default:
                return Integer.MAX_VALUE;
        }
    }

    private static void createCellItem(int cell, int item, boolean filled) {
        cellItems[item * 3] = cell;
        cellItems[item * 3 + 1] = 0;
        cellItems[item * 3 + 2] = 0;
        if (filled) {
            int high = randomUpTo(2);
            int low = randomUpTo(4);
            // A filled item packs two random values into the tile as high << 16 | low. Its flags
            // set bit 31 (item) and bit 30 (filled) above the item index.
            cells[cell * 2] = high << 16 | low;
            cells[cell * 2 + 1] = 0xc0000000 | item;
            return;
        }
        // An empty item keeps bit 31 and its index but has no filled bit.
        cells[cell * 2] = 242;
        cells[cell * 2 + 1] = 0x80000000 | item;
    }

    private static void setGateTiles(boolean open) {
        // Only row 0 can hold gates. Each gate also retiles the row-1 cell below it.
        for (int cell = 0; cell < gameStats[9]; cell++) {
            if ((cells[cell * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cells[cell * 2 + 1] & 3) == 3) {
                cells[cell * 2] = (open ? 1 : 0) + 252;
                cells[(cell + gameStats[9]) * 2] = open ? 254 : 243;
            }
        }
    }

    private static void setGateActive(boolean active) {
        boolean isActive = false;
        if (gameStats[14] != 0) {
            isActive = true;
        }
        if (isActive == active) {
            return;
        }
        setGateTiles(active);
        int[] state = gameStats;
        int startTime = 0;
        // A start time of 0 means inactive, so turning the gate off stores 0.
        if (active) {
            startTime = timers[0];
        }
        state[14] = startTime;
    }

    // toggles the gate tiles every 500 ms while the gate is active
    private static void updateGateBlink() {
        if (gameStats[14] == 0) {
            return;
        }
        boolean shown = false;
        if (gameStats[14] > 0) {
            shown = true;
        }
        boolean wasShown = shown;
        int elapsed = timers[0] - absValue(gameStats[14]);
        boolean oddPhase = false;
        // For example, 1200 ms elapsed gives phase 2, which is even, so the tiles are shown. 1700
        // ms gives 3, so they are hidden.
        if (elapsed / 500 % 2 == 1) {
            oddPhase = true;
        }
        boolean show = !oddPhase;
        if (wasShown != show) {
            setGateTiles(show);
            // The sign of the start time records whether the tiles are shown (positive) or hidden.
            // Negating it keeps the absolute start time that the elapsed time is measured from.
            gameStats[14] = -gameStats[14];
        }
    }

    private static void buildBoard() {
        levelLayout = readIntTable(0, 2966, 24, null);
        int variants;
        int patternIndex = (variants = levelLayout[0]) <= 0 ? -1 : levelLayout[1] + randomUpTo(variants - 1);
        int groupCount = levelLayout[3];
        gameStats[11] = 0;
        gameStats[9] = 0;
        // Columns are 1 + sum of (group width + 1), so a walkable separator sits before and after
        // every group. For example, groups 3 and 4 give 10 columns and 7 item columns.
        gameStats[9]++;
        for (int group = 0; group < groupCount; group++) {
            int groupWidth = levelLayout[4 + group];
            gameStats[11] += groupWidth;
            gameStats[9] += groupWidth;
            gameStats[9]++;
        }
        // Rows are two top rows, then the item rows, then one bottom row. For example, 5 item rows
        // give 8 rows.
        gameStats[10] = levelLayout[2] + 2 + 1;
        cells = new int[gameStats[9] * gameStats[10] * 2];
        int cell = 0;
        int firstRowColumn = 0;
        while (firstRowColumn < gameStats[9]) {
            cells[cell * 2 + 1] = 0;
            cells[cell * 2] = 248;
            firstRowColumn++;
            cell++;
        }
        int secondRowColumn = 0;
        while (secondRowColumn < gameStats[9]) {
            cells[cell * 2 + 1] = 1;
            cells[cell * 2] = 243;
            secondRowColumn++;
            cell++;
        }
        byte[] patternBytes = null;
        int readPos = 0;
        int lastPos = -1;
        if (patternIndex != -1) {
            lastPos = (patternBytes = loadResource(intTable[106 + patternIndex * 3], intTable[106 + (patternIndex * 3 + 1)], intTable[106 + (patternIndex * 3 + 2)], null)).length
                    - 1;
        }
        int totalItems;
        cellItems = new int[(totalItems = gameStats[11] * levelLayout[2]) * 3];
        int item = 0;
        for (int row = 0; row < levelLayout[2]; row++) {
            cells[cell * 2 + 1] = 1;
            cells[cell * 2] = 245;
            cell++;
            for (int group = 0; group < groupCount; group++) {
                int groupWidth = levelLayout[4 + group];
                int offset = 0;
                while (offset < groupWidth) {
                    boolean filled = false;
                    // Once the pattern bytes run out, every remaining item is filled. With no
                    // pattern, lastPos stays -1 and all items are filled. The short-circuit keeps
                    // patternBytes from being read when it is null.
                    if (readPos > lastPos || patternBytes[readPos++] != 0) {
                        filled = true;
                    }
                    boolean filledCell = filled;
                    createCellItem(cell, item, filledCell);
                    offset++;
                    item++;
                    cell++;
                }
                cells[cell * 2 + 1] = 1;
                cells[cell * 2] = 245;
                cell++;
            }
        }
        int bottomColumn = 0;
        while (bottomColumn < gameStats[9]) {
            cells[cell * 2 + 1] = 1;
            int[] cellData = cells;
            int tileIndex = cell * 2;
            int filledAbove = 0;
            if ((cells[(cell - gameStats[9]) * 2 + 1] & 0xc0000000) == -1073741824) {
                filledAbove = 1;
            }
            cellData[tileIndex] = filledAbove + 243;
            // A bottom cell under a walkable non-item cell (a separator column) turns the row-0
            // cell of the same column into a gate (flags 3). The row check on the right neighbour
            // keeps it from wrapping into row 1.
            if ((cells[(cell - gameStats[9]) * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cells[(cell - gameStats[9]) * 2 + 1] & 1) == 1) {
                int gateCell = bottomColumn;
                cells[gateCell * 2 + 1] = 3;
                cells[gateCell * 2] = 252;
                int leftCell;
                if ((leftCell = gateCell - 1) >= 0) {
                    cells[leftCell * 2] = 250;
                }
                int rightCell = gateCell + 1;
                if (cellRow(gateCell) == cellRow(rightCell)) {
                    cells[rightCell * 2] = 251;
                }
            }
            bottomColumn++;
            cell++;
        }
        gameStats[12] = 0;
    }

    private static void initBoardViewport() {
        viewport = new int[13];
        // The world is 34 px per cell in both directions.
        initScrollView(viewport, gameStats[9] * 34, gameStats[10] * 34, 0, 17, 0, 34);
    }

    private static void spawnPlayer(int cell) {
        gameStats[0] = cell;
        gameStats[1] = 3;
        gameStats[2] = 0;
        gameStats[3] = 15;
        gameStats[4] = 0;
        gameStats[5] = 15;
        gameStats[6] = 0;
        gameStats[7] = 0;
        gameStats[8] = 0;
        // Places the player on the target cell's anchor point in mode 3, with no change pending.
        resetSprite(player, cellColumn(gameStats[0]) * 34 + 17, cellRow(gameStats[0]) * 34 + 34, 0);
        player.drawnFrame = 267;
        player.flags |= 0x80000000;
        setAnimCycle(player, modeThreeFrames);
    }

    private static void initPlayer() {
        modeOneFrames = readIntTable(0, 2990, 480, null);
        modeThreeFrames = readIntTable(0, 3470, 424, null);
        modeFourFrames = readIntTable(0, 3894, 480, null);
        modeTwoFrames = readIntTable(0, 4374, 480, null);
        player = new Sprite();
        // gameStats[9] is the first cell of row 1, the walkable row below the gate row.
        spawnPlayer(gameStats[9]);
        trackSlots = new int[12];
        initTrack(0, -1, 0);
        initTrack(1, -1, 0);
    }

    private static void initActors() {
        actorSlots = new int[40];
        for (int actor = 0; actor < 10; actor++) {
            actorSlots[actor * 4] = 0;
            actorSlots[actor * 4 + 1] = -1;
        }
    }

    private static void initMarkers() {
        markerSlots = new int[90];
        for (int marker = 0; marker < 30; marker++) {
            markerSlots[marker * 3] = 0;
            markerSlots[marker * 3 + 1] = -1;
        }
    }

    private static boolean releaseSwitch() {
        // Both slots at 15 is the idle value set by spawnPlayer, so there is nothing to release.
        if (gameStats[3] == 15 && gameStats[5] == 15) {
            return false;
        }
        gameStats[3] = 15;
        gameStats[5] = 15;
        // Visits are blocked until 3000 ms after now, which matches the message's timeout.
        gameStats[8] = -(timers[0] + 3000);
        openDialog(4, labels[117], 3000);
        setGateActive(false);
        playSoundEffect(11, 1);
        return true;
    }

    private static void activateGate(int kind) {
        int wasActive = 0;
        if (gameStats[14] != 0) {
            wasActive = 1;
        }
        int alreadyActive = wasActive;
        setGateActive(true);
        // The message shows when the gate was inactive, or when at least 4000 ms have passed since
        // the dialog deadline.
        if (alreadyActive == 0 || timers[0] - dialogDeadline >= 4000) {
            openDialog(4, kind == 1 ? labels[118] : labels[119], 1000);
        }
    }

    private static void updateActors() {
        for (int actor = 0; actor < 10; actor++) {
            if (actorSlots[actor * 4] != 0 && actorSlots[actor * 4 + 3] < 0) {
                // A negative slot [3] encodes a pending placement as -(cell + 1). For example, -6
                // places the actor on cell 5. After placing, the slot holds the placement time.
                placeActor(actor, absValue(actorSlots[actor * 4 + 3]) - 1);
                actorSlots[actor * 4 + 3] = timers[0];
            }
        }
    }

    private static void setTargetCell(int cell) {
        if (gameStats[0] != cell) {
            gameStats[0] = cell;
            rescanTargets();
        }
    }

    private static boolean isAtTarget() {
        if (gameStats[8] >= 0) {
            // Visits the cell holding the pixel just above the player's anchor point. A negative
            // gameStats[8], as set by releaseSwitch, suppresses the visit.
            collectMarkersAt((player.y - 1) / 34 * gameStats[9] + (player.x - 1) / 34);
        }
        boolean atTarget = false;
        // The anchor point of a cell is its horizontal centre and its bottom edge. For example,
        // column 2, row 3 gives x 85, y 136.
        if (cellColumn(gameStats[0]) * 34 + 17 == player.x && cellRow(gameStats[0]) * 34 + 34 == player.y) {
            atTarget = true;
        }
        return atTarget;
    }

    /**
     * Bits 0-30 of gameStats[2] hold the pending mode and bit 31 marks an applied but unfinished
     * change. A different mode is only queued while the player stands exactly on the target cell's
     * anchor point.
     */
    private static boolean requestMode(int mode) {
        if (gameStats[1] == mode) {
            // Same mode with nothing pending is accepted at once. A pending change is dropped only
            // at the anchor point.
            if ((gameStats[2] & 0x7fffffff) == 0) {
                return true;
            }
            if (cellColumn(gameStats[0]) * 34 + 17 == player.x && cellRow(gameStats[0]) * 34 + 34 == player.y) {
                gameStats[2] = gameStats[2] & 0x80000000;
                return true;
            }
            return false;
        }
        if (cellColumn(gameStats[0]) * 34 + 17 == player.x && cellRow(gameStats[0]) * 34 + 34 == player.y) {
            gameStats[2] = gameStats[2] & 0x80000000 | mode;
            return true;
        }
        return false;
    }

    private static void resolveEventFlags() {
        if ((eventFlags & 0xf0000000) == -268435456) {
            return;
        }
        // The top nibble latches the outcome so it fires once until clearEventFlags. Flag 2 takes
        // precedence over flag 1.
        eventFlags |= 0xf0000000;
        if ((eventFlags & 2) == 2) {
            seekTweenLabel(player, 9);
            playSoundEffect(12, 1);
            return;
        }
        if ((eventFlags & 1) == 1) {
            playSoundEffect(13, 1);
        }
    }

    private static void clearEventFlags() {
        // Clears the latch before updateActors runs. The low four flag bits are cleared only after
        // that.
        eventFlags &= 0xfffffff;
        updateActors();
        eventFlags &= ~0xf;
    }

    private static void applyPendingMode() {
        // A set bit 31 means the last change still waits for finishModeChange, so no new mode is
        // applied until then.
        if ((gameStats[2] & 0x80000000) == Integer.MIN_VALUE) {
            return;
        }
        if ((gameStats[2] & 0x7fffffff) == 0) {
            return;
        }
        // Moves the pending mode into the current mode and sets bit 31, so finishModeChange later
        // swaps in that mode's looping frames.
        gameStats[1] = gameStats[2] & 0x7fffffff;
        gameStats[2] = gameStats[2] & 0x80000000;
        gameStats[2] |= 0x80000000;
        switch (gameStats[1]) {
            case 1:
                seekTweenLabel(player, 6);
                break;
            case 2:
                seekTweenLabel(player, 7);
                break;
            case 3:
                seekTweenLabel(player, 8);
                break;
            case 4:
                seekTweenLabel(player, 5);
                break;
            default:
                break;
        }
        rescanTargets();
        drawSelection();
    }

    private static void finishModeChange() {
        if ((gameStats[2] & 0x80000000) != Integer.MIN_VALUE) {
            return;
        }
        gameStats[2] &= 0x7fffffff;
        switch (gameStats[1]) {
            case 1:
                setAnimCycle(player, modeOneFrames);
                return;
            case 2:
                setAnimCycle(player, modeTwoFrames);
                break;
            case 3:
                setAnimCycle(player, modeThreeFrames);
                return;
            case 4:
                setAnimCycle(player, modeFourFrames);
                return;
            default:
                break;
        }
    }

    private static boolean stepRight() {
        int next;
        // The same-row test stops a step off the last column from wrapping to the next row. Item
        // cells are skipped because their low bits hold an item index, not walk flags.
        if ((next = gameStats[0] + 1) < cells.length / 2 && cellRow(gameStats[0]) == cellRow(next)
                && (cells[next * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cells[next * 2 + 1] & 1) == 1) {
            setTargetCell(next);
            return true;
        }
        return false;
    }

    private static boolean stepLeft() {
        int next;
        if ((next = gameStats[0] - 1) >= 0 && cellRow(gameStats[0]) == cellRow(next) && (cells[next * 2 + 1] & 0x80000000) != Integer.MIN_VALUE
                && (cells[next * 2 + 1] & 1) == 1) {
            setTargetCell(next);
            return true;
        }
        return false;
    }

    private static boolean stepDown() {
        int next;
        // A downward step cannot wrap, so only the array bound is checked.
        if ((next = gameStats[0] + gameStats[9]) < cells.length / 2 && (cells[next * 2 + 1] & 0x80000000) != Integer.MIN_VALUE
                && (cells[next * 2 + 1] & 1) == 1) {
            setTargetCell(next);
            return true;
        }
        return false;
    }

    private static boolean stepTo(int cell) {
        // Gate cells (flags 3) are caught here before the plain walkable test. So a gate is
        // entered only from the anchor point and only when releaseSwitch actually released
        // something.
        if ((cells[cell * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cells[cell * 2 + 1] & 3) == 3) {
            if (cellColumn(gameStats[0]) * 34 + 17 == player.x && cellRow(gameStats[0]) * 34 + 34 == player.y && releaseSwitch()) {
                setTargetCell(cell);
                return true;
            }
        } else if ((cells[cell * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cells[cell * 2 + 1] & 1) == 1) {
            setTargetCell(cell);
            return true;
        }
        return false;
    }

    /**
     * Handles a direction key: the command must be allowed first, then the
     * selection moves to the neighbouring cell.
     */
    private static boolean handleDirectionKey(int keyCode) {
        switch (keyCode) {
            case 65536:
                if (!requestMode(2)) {
                    return false;
                }
                return stepRight();
            case 131072:
                if (!requestMode(4)) {
                    return false;
                }
                return stepLeft();
            case 1048576:
                if (!requestMode(3)) {
                    return false;
                }
                return stepDown();
            case 2097152:
                if (!requestMode(1)) {
                    return false;
                }
                // Up selects the cell one row stride above directly.
                return stepTo(gameStats[0] - gameStats[9]);
            default:
                return false;
        }
    }

    /**
     * Scrolls the viewport so the cursor stays visible; the margins depend on
     * the facing direction.
     */
    private static void drawSelection() {
        // Only the axis of the facing direction gets a margin. The other stays -1.
        int dx = -1;
        int dy = -1;
        switch (gameStats[1]) {
            case 1:
                dy = 65;
                break;
            case 2:
                dx = 35;
                break;
            case 3:
                dy = 35;
                break;
            case 4:
                dx = 65;
                break;
            default:
                break;
        }
        int x = player.x;
        // Cursor y is the bottom of the cell, so moving up half the frame height gives the
        // sprite's vertical centre.
        int y = player.y - (getFrameHeight(player.drawnFrame) >> 1);
        aimScrollView(viewport, x, y, dx, dy);
    }

    private static void updateVisibleColumns() {
        int left = viewport[0] + cellColumn(0) * 34 - viewport[4];
        int viewLeft = viewport[0];
        int viewWidth = viewport[2];
        int first = 0;
        if (left < viewLeft) {
            // Columns are 34 pixels wide. Example: view left 100, field left 30 and view width 176
            // give first = 70/34 = 2 and last = 245/34 = 7.
            first = (viewLeft - left) / 34;
        }
        viewFirstColumn = first;
        viewLastColumn = (viewLeft + viewWidth - left - 1) / 34;
    }

    /**
     * Puts a shot into a free bullet slot and uses up one item of its kind.
     * The origin cell is stored negated until the shot starts moving.
     */
    private static boolean spawnBullet(int edge, int origin, int kind, int direction) {
        // With all ten slots in use, the shot is refused and no ammo is spent.
        for (int slot = 0; slot < 10; slot++) {
            // Each slot holds four ints: kind|direction (0 when free), the cell it is on, the
            // target cell, and the origin or last step time.
            if (actorSlots[slot * 4] == 0) {
                actorSlots[slot * 4] = kind | direction;
                actorSlots[slot * 4 + 2] = cellItems[edge * 3];
                // Stored as -(origin + 1) so that origin 0 still gives -1. advanceAllBullets only
                // steps a slot once this field is non-negative.
                actorSlots[slot * 4 + 3] = -(origin + 1);
                eventFlags |= kind;
                switch (kind) {
                    case 1:
                        gameStats[3]--;
                        gameStats[4]++;
                        // MAX_VALUE marks the timer as taken by a shot in flight. Being positive,
                        // it is no longer counted by checkTargetCell and is not overwritten by
                        // armItemTimers, and decayCooldown passes it through unchanged.
                        cellItems[edge * 3 + 1] = Integer.MAX_VALUE;
                        break;
                    case 2:
                        gameStats[5]--;
                        gameStats[6]++;
                        cellItems[edge * 3 + 2] = Integer.MAX_VALUE;
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
        return false;
    }

    private static void releaseBullet(int slot) {
        int edge = cells[actorSlots[slot * 4 + 2] * 2 + 1] & 0x7ffffff;
        int kindAndDir = actorSlots[slot * 4];
        switch (0xf & kindAndDir) {
            case 1:
                // Replaces the MAX_VALUE left by spawnBullet with a positive timestamp, which
                // decayCooldown clears once 7000 ms have passed.
                cellItems[edge * 3 + 1] = timers[0];
                break;
            case 2:
                cellItems[edge * 3 + 2] = timers[0];
                break;
            default:
                break;
        }
        placeActor(slot, -1);
        // kindAndDir was read before the slot is freed, so placeMarker still gets the shot's kind
        // and direction.
        actorSlots[slot * 4] = 0;
        placeMarker(edge, kindAndDir);
    }

    /**
     * Walks from a cell in the given direction and tells whether a target cell
     * is reached before more than one blocked cell in a row.
     */
    private static boolean pathLeadsToTarget(int cell, int direction) {
        int gaps = 0;
        int current = cell;
        while (true) {
            current = neighborCell(current, direction);
            // A target is a cell with bit 31 clear and bit 0 set.
            if ((cells[current * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cells[current * 2 + 1] & 1) == 1) {
                return true;
            }
            // Empty cells (flags 0) are passed over without counting as gaps.
            if (cells[current * 2 + 1] == 0) {
                continue;
            }
            // An occupied cell resets the run, so only two other non-empty cells in a row end the
            // walk.
            if ((cells[current * 2 + 1] & 0xc0000000) == -1073741824) {
                gaps = 0;
                continue;
            }
            if (++gaps > 1) {
                return false;
            }
        }
    }

    /**
     * Places a marker on an edge, reusing a free slot or else the oldest one,
     * and picks the direction in which it leads to a target.
     */
    private static void placeMarker(int edge, int kindAndDir) {
        int slot = -1;
        // The first free slot wins at once. With none free, the slot with the smallest placement
        // time in [2] is reused. Each slot holds kind|direction, cell and placement time.
        for (int candidate = 0; candidate < 30; candidate++) {
            if (markerSlots[candidate * 3] == 0) {
                slot = candidate;
                break;
            }
            if (slot == -1 || markerSlots[candidate * 3 + 2] < markerSlots[slot * 3 + 2]) {
                slot = candidate;
            }
        }
        int kind = 0xf & kindAndDir;
        int dir;
        int newDir;
        // Directions are 16 up, 32 right, 64 down and 128 left, as in tryDirection. Candidates are
        // tried in order, and the last value is used when none leads to a target.
        switch (dir = 0xf0 & kindAndDir) {
            case 16:
                newDir = pathLeadsToTarget(cellItems[edge * 3], 64) ? 64 : pathLeadsToTarget(cellItems[edge * 3], 128) ? 128 : pathLeadsToTarget(cellItems[edge * 3], 32) ? 32 : 16;
                break;
            case 32:
                newDir = pathLeadsToTarget(cellItems[edge * 3], 128) ? 128 : pathLeadsToTarget(cellItems[edge * 3], 32) ? 32 : pathLeadsToTarget(cellItems[edge * 3], 64) ? 64 : 16;
                break;
            case 64:
                newDir = pathLeadsToTarget(cellItems[edge * 3], 16) ? 16 : pathLeadsToTarget(cellItems[edge * 3], 64) ? 64 : pathLeadsToTarget(cellItems[edge * 3], 32) ? 32 : 128;
                break;
            case 128:
                newDir = pathLeadsToTarget(cellItems[edge * 3], 32) ? 32 : pathLeadsToTarget(cellItems[edge * 3], 128) ? 128 : pathLeadsToTarget(cellItems[edge * 3], 64) ? 64 : 16;
                break;
            default:
                newDir = dir;
                break;
        }
        markerSlots[slot * 3] = kind | newDir;
        setMarkerCell(slot, cellItems[edge * 3]);
        markerSlots[slot * 3 + 2] = timers[0];
    }

    private static int collectBonus(int slot) {
        // Kind 1 is worth 550 points, any other kind 275.
        int points = (0xf & markerSlots[slot * 3]) == 1 ? 550 : 275;
        gameStats[7] += points;
        setMarkerCell(slot, -1);
        markerSlots[slot * 3] = 0;
        return points;
    }

    private static boolean canMoveRight() {
        int next = gameStats[0] + 1;
        boolean open = false;
        // cells holds two ints per cell. The same-row check stops the move from wrapping to
        // the next row, and bit 31 marks a cell that can be entered.
        if (next < cells.length / 2 && cellRow(gameStats[0]) == cellRow(next) && (cells[next * 2 + 1] & 0x80000000) == Integer.MIN_VALUE) {
            open = true;
        }
        return open;
    }

    private static boolean canMoveLeft() {
        int next = gameStats[0] - 1;
        boolean open = false;
        if (next >= 0 && cellRow(gameStats[0]) == cellRow(next) && (cells[next * 2 + 1] & 0x80000000) == Integer.MIN_VALUE) {
            open = true;
        }
        return open;
    }

    private static boolean canMoveDown() {
        int next;
        // Skip empty cells below.
        for (next = gameStats[0] + gameStats[9]; next < cells.length / 2 && cells[next * 2 + 1] == 0; next += gameStats[9]) {}
        boolean open = false;
        // The first non-empty cell below decides.
        if (next < cells.length / 2 && (cells[next * 2 + 1] & 0x80000000) == Integer.MIN_VALUE) {
            open = true;
        }
        return open;
    }

    private static boolean canMoveUp() {
        int next;
        // Skip empty cells above.
        for (next = gameStats[0] - gameStats[9]; next >= 0 && cells[next * 2 + 1] == 0; next -= gameStats[9]) {}
        boolean open = false;
        if (next >= 0 && (cells[next * 2 + 1] & 0x80000000) == Integer.MIN_VALUE) {
            open = true;
        }
        return open;
    }

    private static boolean canMoveForward() {
        switch (gameStats[1]) {
            case 1:
                return canMoveUp();
            case 2:
                return canMoveRight();
            case 3:
                return canMoveDown();
            case 4:
                return canMoveLeft();
            default:
                return false;
        }
    }

    private static boolean hasAmmo(int kind) {
        switch (kind) {
            case 1:
                return gameStats[3] > 0;
            case 2:
                return gameStats[5] > 0;
            default:
                return false;
        }
    }

    private static boolean tryDirection(int direction) {
        switch (direction) {
            case 16:
                return requestMode(1);
            case 32:
                return requestMode(2);
            case 64:
                return requestMode(3);
            case 128:
                return requestMode(4);
            default:
                return false;
        }
    }

    /**
     * Records a hit for each timer of the edge that is in its active window,
     * unless the scan slot already holds that kind.
     */
    private static void checkTargetCell(int slot, int edge, boolean inRange) {
        // A hit needs a negative timer and the current time within [start, start + window], where
        // start is -timer. The window is 15000 ms when not selected and level is at most 1,
        // else 10000 ms. Example: timer -20000 with the 10000 window matches from 20000 to 30000
        // ms. Only kind 1 also needs inRange.
        if (inRange && trackSlots[slot * 6 + 2] != 1 && trackSlots[slot * 6 + 3] != 1 && cellItems[edge * 3 + 1] < 0 && -cellItems[edge * 3 + 1] <= timers[0]
                && timers[0] <= -cellItems[edge * 3 + 1] + (!isSingleEvent() && level <= 1 ? 15000 : 10000)) {
            recordTrackStep(slot, 1, cellItems[edge * 3]);
        }
        if (trackSlots[slot * 6 + 2] != 2 && trackSlots[slot * 6 + 3] != 2 && cellItems[edge * 3 + 2] < 0 && -cellItems[edge * 3 + 2] <= timers[0]
                && timers[0] <= -cellItems[edge * 3 + 2] + (!isSingleEvent() && level <= 1 ? 15000 : 10000)) {
            recordTrackStep(slot, 2, cellItems[edge * 3]);
        }
    }

    /**
     * Fires the first hit of a scan slot for which ammo is left.
     * Returns 1 on success, -1 if the direction is not allowed, -2 if no
     * bullet slot is free and 0 if there is no ammo.
     */
    private static int fireFromSlot(int slot) {
        // Slot layout is origin, direction, first and second hit kind, then first and second hit
        // cell. A kind of 0 means no hit.
        int origin = trackSlots[slot * 6];
        int direction = trackSlots[slot * 6 + 1];
        int kind;
        if (hasAmmo(kind = trackSlots[slot * 6 + 2])) {
            int cell = trackSlots[slot * 6 + 4];
            if (!tryDirection(direction)) {
                return -1;
            }
            if (!spawnBullet(cells[cell * 2 + 1] & 0x7ffffff, origin, kind, direction)) {
                return -2;
            }
            // The fired edge's timer is now MAX_VALUE and ammo has changed, so scanning again
            // keeps the same hit from being chosen twice.
            rescanTargets();
            return 1;
        }
        int secondKind;
        if (hasAmmo(secondKind = trackSlots[slot * 6 + 3])) {
            int cell = trackSlots[slot * 6 + 5];
            if (!tryDirection(direction)) {
                return -1;
            }
            if (!spawnBullet(cells[cell * 2 + 1] & 0x7ffffff, origin, secondKind, direction)) {
                return -2;
            }
            rescanTargets();
            return 1;
        }
        return 0;
    }

    private static void scanRight(int slot) {
        int gap = 0;
        boolean inRange = true;
        int start = gameStats[0] + 1;
        initTrack(slot, start, 32);
        // The walk stops at a cell without bit 31, at the end of the row, or where isCellInView is
        // false.
        for (int cell = start; cell < cells.length / 2 && (cells[cell * 2 + 1] & 0x80000000) == Integer.MIN_VALUE
                && cellRow(gameStats[0]) == cellRow(cell) && isCellInView(cell); cell++) {
            if ((cells[cell * 2 + 1] & 0xc0000000) == -1073741824) {
                gap = 0;
                checkTargetCell(slot, cells[cell * 2 + 1] & 0x7ffffff, inRange);
                // Scanning ends once the second hit is filled.
                if (trackSlots[slot * 6 + 3] != 0) {
                    return;
                }
            } else {
                gap++;
                // After two unoccupied cells in a row, inRange stays false for the rest of the
                // scan, so kind 1 is only hit near the player.
                inRange = inRange && gap <= 1;
            }
        }
    }

    private static void scanLeft(int slot) {
        int gap = 0;
        boolean inRange = true;
        int start = gameStats[0] - 1;
        initTrack(slot, start, 128);
        for (int cell = start; cell >= 0 && (cells[cell * 2 + 1] & 0x80000000) == Integer.MIN_VALUE && cellRow(gameStats[0]) == cellRow(cell)
                && isCellInView(cell); cell--) {
            if ((cells[cell * 2 + 1] & 0xc0000000) == -1073741824) {
                gap = 0;
                checkTargetCell(slot, cells[cell * 2 + 1] & 0x7ffffff, inRange);
                if (trackSlots[slot * 6 + 3] != 0) {
                    return;
                }
            } else {
                gap++;
                inRange = inRange && gap <= 1;
            }
        }
    }

    private static void scanUp(int slot) {
        boolean inRange = true;
        int start = gameStats[0] - gameStats[9];
        initTrack(slot, start, 16);
        // gameStats[9] is the row stride. Empty cells are skipped.
        for (int cell = start; cell >= 0; cell -= gameStats[9]) {
            if (cells[cell * 2 + 1] != 0) {
                if ((cells[cell * 2 + 1] & 0x80000000) != Integer.MIN_VALUE) {
                    return;
                }
                int above;
                // The scan ends when the cell above this one is not open.
                if ((above = cell - gameStats[9]) >= 0 && !isCellInView(above)) {
                    return;
                }
                if ((cells[cell * 2 + 1] & 0xc0000000) == -1073741824) {
                    checkTargetCell(slot, cells[cell * 2 + 1] & 0x7ffffff, inRange);
                    if (trackSlots[slot * 6 + 3] != 0) {
                        return;
                    }
                }
                // Only the first non-empty cell above is in range for kind 1.
                inRange = false;
            }
        }
    }

    private static void scanForward(int slot) {
        switch (gameStats[1]) {
            case 1:
                scanUp(slot);
                break;
            case 2:
                scanRight(slot);
                return;
            case 3:
                // Facing down gives no forward scan, so the slot is cleared.
                initTrack(slot, -1, 0);
                return;
            case 4:
                scanLeft(slot);
                return;
            default:
                break;
        }
    }

    private static void scanSides(int first, int second) {
        switch (gameStats[1]) {
            case 1:
            case 3:
                scanRight(first);
                scanLeft(second);
                break;
            case 2:
            case 4:
                // Facing right or left, only the column above is scanned and the second slot is
                // cleared.
                scanUp(first);
                initTrack(second, -1, 0);
                return;
            default:
                break;
        }
    }

    private static void rescanTargets() {
        // A negative gameStats[8] holds a pending drop time, and no hits are kept while it
        // waits.
        if (gameStats[8] < 0) {
            initTrack(0, -1, 0);
            initTrack(1, -1, 0);
            return;
        }
        // When the way ahead is open, only the forward line is scanned. Otherwise both sides are.
        if (canMoveForward()) {
            scanForward(0);
            initTrack(1, -1, 0);
            return;
        }
        scanSides(0, 1);
    }

    /**
     * Fires from the scan slot that has a hit, preferring the nearer one when
     * both have; reports missing ammo if nothing could be fired.
     */
    private static void fireBestSlot() {
        // trackSlots[2] and [8] are the first hit kinds of slots 0 and 1. Missing ammo is reported
        // only for result 0, so a refused direction or a full bullet table stays silent.
        if (trackSlots[2] == 0 && trackSlots[8] == 0) {
            return;
        }
        if (trackSlots[8] == 0) {
            if (fireFromSlot(0) == 0) {
                activateGate(trackSlots[2]);
            }
            return;
        }
        if (trackSlots[2] == 0) {
            if (fireFromSlot(1) == 0) {
                activateGate(trackSlots[8]);
            }
            return;
        }
        // On equal distance, slot 1 is tried first.
        if (trackDistance(0) < trackDistance(1)) {
            if (fireFromSlot(0) == 0 && fireFromSlot(1) == 0) {
                activateGate(trackSlots[2]);
            }
            return;
        }
        if (fireFromSlot(1) == 0 && fireFromSlot(0) == 0) {
            activateGate(trackSlots[8]);
        }
    }

    /**
     * Per-tick logic for the cursor: moves the selection, applies queued
     * actions and runs the tween while the cursor moves to its target cell.
     */
    private static void updateCursorMove() {
        // The scheduled move down waits until its time has come and the command is allowed.
        if (gameStats[8] < 0 && -gameStats[8] <= timers[0]) {
            if (requestMode(3)) {
                stepDown();
                gameStats[8] = 0;
            }
        }
        if ( // Tween idle: not running, or on the last lap of a loop.
        (player.flags & 0x10000000) != 0x10000000 &&
                ((player.flags & 0x40000000) != 0x40000000 || player.track[player.flags & 0xffff] == 1)) {
            // The cursor rests at x = col*34+17 and y = row*34+34. Example: column 2, row 1 gives
            // (85, 68).
            if (gameStats[2] != 0) {
                applyPendingMode();
            } else if (cellColumn(gameStats[0]) * 34 + 17 == player.x &&
                    cellRow(gameStats[0]) * 34 + 34 == player.y) {
                // Already exactly on the target cell: apply queued orders, if any.
                if ((eventFlags & 0xf) == 0) {
                    return;
                }
                resolveEventFlags();
            } else {
                seekTweenLabel(player, 2);
            }
        }
        int oldX = player.x;
        int oldY = player.y;
        // Always run one frame of the tween sequence.
        runTweenTrack(player, 1);
        // Scroll only when the tween actually moved the cursor.
        if (oldX != player.x || oldY != player.y) {
            drawSelection();
        }
        if ( // Tween idle: not running, or on the last lap of a loop.
        (player.flags & 0x10000000) != 0x10000000 &&
                ((player.flags & 0x40000000) != 0x40000000 || player.track[player.flags & 0xffff] == 1)) {
            if ((gameStats[2] & 0x80000000) == Integer.MIN_VALUE) {
                finishModeChange();
            } else if ((eventFlags & 0xf0000000) == 0xf0000000) {
                clearEventFlags();
            }
            // After a finished tween, the method runs again in the same tick so the next action
            // starts at once.
            updateCursorMove();
        }
    }

    /**
     * Clears a positive timestamp once limit ms have passed since it, and a
     * negative one once more than 1000 ms have passed beyond its start plus bound.
     */
    private static int decayCooldown(int value, int limit, int bound) {
        int elapsed;
        // Zero and MAX_VALUE pass through unchanged. Example: timer -20000 with bound 10000 is
        // cleared once the time exceeds 31000.
        if (value <= 0 || value == Integer.MAX_VALUE) {
            if (value >= 0 || timers[0] <= -value + bound ||
                    (elapsed = timers[0] - (-value + bound)) <= 1000) {
                return value;
            }
        } else {
            if ((elapsed = timers[0] - value) < limit) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Resets every non-positive timer of the occupied cells to zero.
     */
    private static void clearIdleTimers() {
        int cellCount = cells.length / 2;
        for (int i = 0; i < cellCount; ++i) {
            // Only occupied cells carry an cellItems index, in their low 27 bits.
            if ((cells[i * 2 + 1] & 0xc0000000) == -1073741824) {
                int edge = cells[i * 2 + 1] & 0x7ffffff;
                if (cellItems[edge * 3 + 1] <= 0) {
                    cellItems[edge * 3 + 1] = 0;
                }
                if (cellItems[edge * 3 + 2] <= 0) {
                    cellItems[edge * 3 + 2] = 0;
                }
            }
        }
    }

    /**
     * Sets randomized timers on an occupied cell for the kinds selected by the
     * bit mask, unless that timer is already active.
     */
    private static void armItemTimers(int edge, int kind, int min1, int max1, int min2, int max2) {
        // edge indexes cellItems, not cells. Nothing happens if its cell is no longer
        // occupied.
        if ((cells[cellItems[edge * 3 + 0] * 2 + 1] & 0xc0000000) != -1073741824) {
            return;
        }
        boolean hasKind;
        if (hasKind = ((kind & 1) == 1)) {
            // A positive timer (recent or in flight) or one inside its active window is left
            // alone. An idle, expired or not yet started one is replaced.
            if (hasKind && !(cellItems[edge * 3 + 1] > 0 ||
                    (cellItems[edge * 3 + 1] < 0 && -cellItems[edge * 3 + 1] <= timers[0] &&
                            timers[0] <= -cellItems[edge * 3 + 1] + (((!isSingleEvent()) && level <= 1) ? 15000 : 10000)))) {
                // The new window starts min1 to max1 ms from now. Example: now 5000 with range
                // 2000..4000 starts it between 7000 and 9000.
                cellItems[edge * 3 + 1] = -(timers[0] + randomBetween(min1, max1));
            }
        }
        if (hasKind = ((kind & 2) == 2)) {
            if (hasKind && !(cellItems[edge * 3 + 2] > 0 ||
                    (cellItems[edge * 3 + 2] < 0 && -cellItems[edge * 3 + 2] <= timers[0] &&
                            timers[0] <= -cellItems[edge * 3 + 2] + (((!isSingleEvent()) && level <= 1) ? 15000 : 10000)))) {
                cellItems[edge * 3 + 2] = -(timers[0] + randomBetween(min2, max2));
            }
        }
    }

    /**
     * Applies the same timer effect to every cell of a rectangular region; the
     * effect's kind and time ranges follow in the script.
     */
    private static void applyEffectRegion(int timeOffset, int firstRow, int rowCount, int firstColumn, int columnCount) {
        int type;
        // After the region come a type bit mask, then four times in seconds for min and max of
        // each kind, each added to timeOffset. Example: values 3 and 6 give offset + 3000 and
        // offset + 6000.
        type = spareTable[gameStats[13]++];
        int min1 = timeOffset + 1000 * spareTable[gameStats[13]++];
        int max1 = timeOffset + 1000 * spareTable[gameStats[13]++];
        int min2 = timeOffset + 1000 * spareTable[gameStats[13]++];
        int max2 = timeOffset + 1000 * spareTable[gameStats[13]++];
        // firstRow and rowCount are the first range's start and count, firstColumn and columnCount
        // the second range's start and count, as runRectEffect passes them.
        for (int y = firstRow, ye = firstRow + rowCount; y < ye; ++y) {
            for (int x = firstColumn, xe = firstColumn + columnCount; x < xe; ++x) {
                armItemTimers(cells[findCellInRow(y, x) * 2 + 1] & 0x7ffffff, type, min1, max1, min2, max2);
            }
        }
    }

    private static void runRectEffect(int timeOffset) {
        int firstRow, rowCount, firstColumn, columnCount;

        firstRow = spareTable[gameStats[13]++]; // first range: start
        rowCount = spareTable[gameStats[13]++]; // first range: length
        firstColumn = spareTable[gameStats[13]++]; // second range: start
        columnCount = spareTable[gameStats[13]++]; // second range: length

        applyEffectRegion(timeOffset, firstRow, rowCount, firstColumn, columnCount);
    }

    private static void runEdgeEffect(int timeOffset) {
        int rowCount, columnCount, firstRow, firstColumn;

        rowCount = spareTable[gameStats[13]++]; // first range: length
        // The block gets a random start so that it fits inside the extent. A block as large as the
        // extent starts at 0.
        if (rowCount >= levelLayout[2]) {
            firstRow = 0;
        } else {
            firstRow = randomUpTo(levelLayout[2] - rowCount);
        }
        columnCount = spareTable[gameStats[13]++]; // second range: length
        if (columnCount >= gameStats[11]) {
            firstColumn = 0;
        } else {
            firstColumn = randomUpTo(gameStats[11] - columnCount);
        }
        // Starts and lengths are passed in the order applyEffectRegion expects.
        applyEffectRegion(timeOffset, firstRow, rowCount, firstColumn, columnCount);
    }

    /**
     * "Random cells" effect: pick a number of random cells across the whole
     * field and apply the same effect to each of them.
     */
    private static void runRandomEffect(int timeOffset) {
        int total = cellItems.length / 3;
        // The count is capped at the number of edges.
        int count = min(total, spareTable[gameStats[13]++]);
        int type;
        type = spareTable[gameStats[13]++];
        int min1 = timeOffset + 1000 * spareTable[gameStats[13]++];
        int max1 = timeOffset + 1000 * spareTable[gameStats[13]++];
        int min2 = timeOffset + 1000 * spareTable[gameStats[13]++];
        int max2 = timeOffset + 1000 * spareTable[gameStats[13]++];
        for (int i = 0; i < count; ++i) {
            // Random picks may hit the same cell more than once.
            armItemTimers(randomUpTo(total - 1), type, min1, max1, min2, max2);
        }
    }

    /**
     * Executes the next command of the level script, if any, and marks the
     * script finished once its data is used up.
     */
    private static void runNextScriptCommand() {
        if (gameStats[13] == -1) {
            return;
        }
        // Each command is a start time in seconds, a filter, then that filter's arguments.
        // gameStats[13] is the read position, and -1 means the script is done.
        int timeOffset = spareTable[gameStats[13]++];
        int filter = spareTable[gameStats[13]++];
        switch (filter) {
            case 1:
                runRectEffect(timeOffset);
                break;
            case 2:
                runEdgeEffect(timeOffset);
                break;
            case 3:
                runRandomEffect(timeOffset);
                break;
            case 4:
                // Filter 4 takes no arguments.
                clearIdleTimers();
                break;
        }
        // The script ends only when the read position reaches the end of the data.
        if (gameStats[13] >= spareTable.length) {
            gameStats[13] = -1;
        }
    }

    private static void runScriptUntilTick() {
        int phaseTime;
        // Every command whose time has come runs, several in one tick if needed. Example: a value
        // of 12 runs at 12000 ms or later.
        while (gameStats[13] != -1 &&
                timers[0] >= 1000 * spareTable[gameStats[13]]) {
            runNextScriptCommand();
        }
        int edgeCount = cellItems.length / 3;
        for (int i = 0; i < edgeCount; ++i) {
            if ((cells[cellItems[i * 3 + 0] * 2 + 1] & 0xc0000000) == -1073741824) {
                // Recent timestamps are cleared after 7000 ms, and active windows 1000 ms after
                // they close.
                cellItems[i * 3 + 1] = decayCooldown(cellItems[i * 3 + 1], 7000, ((!isSingleEvent()) && level <= 1) ? 15000 : 10000);
                cellItems[i * 3 + 2] = decayCooldown(cellItems[i * 3 + 2], 7000, ((!isSingleEvent()) && level <= 1) ? 15000 : 10000);
            }
        }
        phaseTime = timers[0] % 500;
        // Pulse value rising and falling between 0 and 10 once per second.
        gameStats[12] = ((timers[0] / 500) % 2) == 1 ? phaseTime / 50 : (10 - phaseTime / 50);
    }

    /**
     * Moves a shot one cell per step interval (400 ms for kind 1, 100 ms
     * otherwise) and releases it once it has reached its target cell.
     */
    private static void advanceBulletTimer(int slot) {
        int next, stepInterval;
        int stepTime;

        stepInterval = ((actorSlots[slot * 4 + 0] & 0xf) == 1) ? 400 : 100;
        stepTime = actorSlots[slot * 4 + 3] + stepInterval;
        // Catches up several steps after a long tick, with [3] keeping the time of the last step.
        // Example: kind 1, last step at 5000, now 5900: steps happen at 5400 and 5800, and [3]
        // ends at 5800.
        for (; timers[0] >= stepTime; stepTime += stepInterval) {
            // Arrival is checked before each step, so the release comes one interval after the
            // shot reaches its target.
            if (actorSlots[slot * 4 + 1] == actorSlots[slot * 4 + 2]) {
                releaseBullet(slot);
                return;
            } else {
                next = neighborCell(actorSlots[slot * 4 + 1], actorSlots[slot * 4 + 0] & 0xf0);
            }
            placeActor(slot, next);
            actorSlots[slot * 4 + 3] = stepTime;
        }
    }

    private static void advanceAllBullets() {
        for (int slot = 0; slot < 10; ++slot) {
            // Slots still holding the negated origin are not moved.
            if (actorSlots[slot * 4 + 0] != 0 && actorSlots[slot * 4 + 3] >= 0) {
                advanceBulletTimer(slot);
            }
        }
    }

    private static int findNextTarget(int marker, int playerCell) {
        int cell, next;

        cell = markerSlots[marker * 3 + 1];
        // Stays put when already at playerCell or on a target cell. Otherwise it returns the neighbour in
        // the marker's direction.
        if (cell == playerCell) {
            return cell;
        }
        if ((cells[cell * 2 + 1] & 0x80000000) != Integer.MIN_VALUE &&
                (cells[cell * 2 + 1] & 1) == 1) {
            return cell;
        }
        next = neighborCell(cell, markerSlots[marker * 3 + 0] & 0xf0);
        return next;
    }

	private static void showPointsPopup(int points) {
		int textWidth = decimalWidth(16, points, 0, 28);

		// The text is centred on the cursor, clamped to the 240 px screen width, and placed at the
		// top of the cursor's frame.
		showNumberPopup(points, max(0, min(viewport[0] + player.x - viewport[4] - (textWidth >> 1), 240 - textWidth)),
				viewport[1] + player.y - viewport[5] - getFrameHeight(player.drawnFrame));

		playSoundEffect(41, 1);
	}

	private static void collectMarkersAt(int cell) {
		int points = 0;

		for (int i = 0; i < 30; ++i)
			if (markerSlots[(i * 3) + 0] != 0)
				if (cell == markerSlots[(i * 3) + 1])
					points += collectBonus(i);

		if (points > 0)
			showPointsPopup(points);
	}
	
	private static void updateMarkers() {
		int row = (player.y - 1) / 34;
		// The cursor is anchored at the bottom centre of its 34 px cell (x = col*34+17, y =
		// row*34+34), so 1 is subtracted first to keep the bottom edge in its own row. Example:
		// row 2 has y = 102, and 101/34 = 2. Cells are numbered row by row, gameStats[9] per
		// row.
		int playerCell = (player.x - 1) / 34 + row * gameStats[9];
		int points = 0;

		for (int i = 0; i < 30; ++i)
			if (markerSlots[i * 3] != 0) {
				// Each slot is three ints: active flag, current cell, time of the last step. Steps
				// fall every 200 ms after that time, and the loop runs every step missed since
				// then, so a slow frame doesn't slow the slots down.
				for (int j = markerSlots[i * 3 + 2] + 200; timers[0] >= j; j += 200) {
					int next = findNextTarget(i, playerCell);

					if (next == playerCell) {
						points += collectBonus(i);
						break;
					} else if (next == markerSlots[i * 3 + 1]) {
						// When the next target is the slot's own cell, the slot is released once
						// it has gone 15000 ms (not selected and level 1 or less) or else
						// 10000 ms without a step. drawMarkers blinks over the last 2500 ms of
						// this same window, so the two limits must match.
						if (timers[0] - markerSlots[i * 3 + 2] >= (!isSingleEvent()
								&& level <= 1 ? 15000 : 10000)) {
							setMarkerCell(i, -1);
							markerSlots[i * 3] = 0;
						}
						break;
					} else {
						setMarkerCell(i, next);
						markerSlots[i * 3 + 2] = j;
					}
				}
			}

		if (points > 0)
			showPointsPopup(points);
	}

	private static void drawMarkers() {
		for (int i = 0; i < 30; ++i)
			if (markerSlots[i * 3] != 0
					&& isCellInView(markerSlots[i * 3 + 1])
					&& (cells[markerSlots[i * 3 + 1] * 2 + 1] & 0x80000000) != 0x80000000) {
				// blinkTime is negative until 2500 ms before the limit, and the marker is drawn all that
				// time. After that it shows on odd 250 ms periods. Example: limit 10000 and 8000
				// ms elapsed gives blinkTime = 500, and 500/250 = 2 is even, so it is hidden.
				int blinkTime = timers[0] - markerSlots[i * 3 + 2]
						- ((!isSingleEvent() && level <= 1 ? 15000 : 10000) - 2500);

				// Blinks during the last 2.5 s
				if (blinkTime < 0 || blinkTime / 250 % 2 == 1)
					drawFrame(310, viewport[0] + (cellColumn(markerSlots[i * 3 + 1]) * 34 + 17) - viewport[4],
							viewport[1] + (cellRow(markerSlots[i * 3 + 1]) * 34 + 34) - viewport[5], 33, 0);
			}
	}

	private static void drawItemStatus(int edge, int x, int y) {
		int activeKinds = 0;
		int expired = 0;
		int blinkTime = -1;

		// A negative value at +1 or +2 holds a start time stored as -time. It is active through
		// the same 15000/10000 ms window and expired after it. The last 2000 ms of the window set
		// blinkTime, which blinks the icon with a 500 ms period.
		if (cellItems[edge * 3 + 1] < 0 && -cellItems[edge * 3 + 1] <= timers[0]
				&& timers[0] <= -cellItems[edge * 3 + 1] + (!isSingleEvent()
						&& level <= 1 ? 15000 : 10000)) {
			activeKinds = 1;
			blinkTime = timers[0] - -cellItems[edge * 3 + 1]
					- ((!isSingleEvent() && 1 >= level ? 15000 : 10000) - 2000);
		} else if (cellItems[edge * 3 + 1] < 0 && timers[0] > -cellItems[edge * 3 + 1]
						+ (!isSingleEvent() && 1 >= level ? 15000 : 10000))
			expired = 1;

		if (cellItems[edge * 3 + 2] < 0 && -cellItems[edge * 3 + 2] <= timers[0]
				&& timers[0] <= -cellItems[edge * 3 + 2] + (!isSingleEvent()
						&& 1 >= level ? 15000 : 10000)) {
			activeKinds |= 2;
			blinkTime = max(blinkTime,
					timers[0] - -cellItems[edge * 3 + 2]
							- ((!isSingleEvent() && 1 >= level ? 15000 : 10000) - 2000));
		} else if (cellItems[edge * 3 + 2] < 0 && timers[0] > -cellItems[edge * 3 + 2]
						+ (!isSingleEvent() && level <= 1 ? 15000 : 10000))
			expired = 1;

		if (activeKinds != 0 || expired != 0) {
			int iconX = x + 17;
			int iconY = y - 29;

			if (activeKinds != 0) {
				int frame = 303;
				int direction = 0;

				if (trackSlots[4] != cellItems[edge * 3 + 0]
						&& trackSlots[5] != cellItems[edge * 3 + 0]) {
					if (trackSlots[10] == cellItems[edge * 3 + 0]
							|| trackSlots[11] == cellItems[edge * 3 + 0])
						direction = trackSlots[7];
				} else
					direction = trackSlots[1];

				switch (direction) {
					case 16:
						frame = 306;
						break;
					case 32:
						frame = 304;
						break;
					case 128:
						frame = 305;
						break;
				}

				if (frame != 303)
					iconY -= gameStats[12];

				drawFrame(frame, iconX, iconY, 17, 0);

				if (blinkTime < 0 || blinkTime / 500 % 2 == 1) {
					int overlayY = iconY + 2;

					switch (activeKinds) {
						case 1:
							drawFrame(307, iconX, overlayY, 17, 0);
							break;
						case 2:
							drawFrame(308, iconX, overlayY, 17, 0);
							break;
						case 3:
							// Both effects are active, so two icons are drawn side by side, 12 px
							// left of centre and 1 px left of centre.
							int overlayX = iconX - 12;
							drawFrame(308, overlayX, overlayY, 20, 0);
							overlayX += 11;
							drawFrame(307, overlayX, overlayY, 20, 0);
							break;
					}
				}
			} else if (expired != 0) {
				drawFrame(303, iconX, iconY, 17, 0);
				drawFrame(309, iconX, iconY + 2, 17, 0);
			}
		}
	}

	private static void drawItemIcons(int edge, int x, int y) {
		int transform = 0;
		int highBits = 0;
		int lowBits = 0;

		// The first int of each cell pair packs two frame offsets: the high 16 bits for base 311
		// and the low 16 bits for base 314.
		highBits = (cells[cellItems[edge * 3 + 0] * 2 + 0] & 0xFFFF0000) >> 16;
		drawFrame(311 + highBits, x, y, 20, transform);
		drawItemBadge(cellItems[edge * 3], x, y);

		lowBits = cells[cellItems[edge * 3 + 0] * 2 + 0] & 0x0000FFFF;
		drawFrame(314 + lowBits, x + 4, y - 16, 20, transform);
		drawItemStatus(edge, x, y);
	}

	private static void drawItemBadge(int cell, int x, int y) {
		// This reads the cell one row above cell. The badge shows only when both top flag bits of
		// that cell are set.
		int flags = (cells[(cell - gameStats[9]) * 2 + 1] & 0xC0000000);

		if (flags != 0xC0000000)
			return;

		drawFrame(255, x, y, 20, 0);
	}

	private static void drawLetterbox() {
		int bandTop = 0;
		int bandBottom = 320;
		int boardHeight;
		int mapEnd;
		int mapStart;

		graphics.setColor(0);

		// The screen is 240x320. Everything outside the map area is painted black. bandTop and
		// bandBottom bound the band between the top and bottom bars, so the side bars only
		// cover that band.
		if ((boardHeight = 17 + gameStats[10] * 34) < 320) {
			if ((mapStart = viewport[1] - viewport[5] - 17) > 0) {
				bandTop = mapStart;
				graphics.fillRect(0, 0, 240, mapStart);
			}

			if ((mapEnd = mapStart + boardHeight) < 320) {
				bandBottom = mapEnd;
				graphics.fillRect(0, mapEnd, 240, 320 - mapEnd);
			}
		}

		if (gameStats[9] * 34 < 240) {
			if ((mapStart = viewport[0] - viewport[4]) > 0)
				graphics.fillRect(0, bandTop, mapStart, bandBottom - bandTop);

			if ((mapEnd = mapStart + gameStats[9] * 34) < 240)
				graphics.fillRect(mapEnd, bandTop, 240 - mapEnd, bandBottom - bandTop);
		}
	}

	private static void drawMapRow() {
		int cell = 0 + viewFirstColumn;
		int y = viewport[1] + cellRow(cell) * 34 - viewport[5];
		int x;
		int column;
		int tile;

		if (y > 0) {
			x = viewport[0] + cellColumn(cell) * 34 - viewport[4];

			for (column = viewFirstColumn; column <= viewLastColumn; x += 34, ++column, ++cell) {
				tile = cells[cell * 2 + 0];

				if (tile == 253)
					tile = 252;

				drawAnchoredFrame(tile, x, y, 36, 34, 17, 0, 0);
			}
		}
	}

	private static void drawMap(boolean shouldDrawGems) {
		int cell = 0 + viewFirstColumn;
		int left = viewport[0] + cellColumn(cell) * 34 - viewport[4];
		int top = viewport[1] + cellRow(cell) * 34 - viewport[5];
		// skipped is the number of columns skipped in each row. Adding it after a row moves cell to
		// the first drawn column of the next row. Example: 10 columns with 2..6 drawn gives
		// skipped = 5, and 5 steps plus 5 comes to the next row, same column.
		int skipped = gameStats[9] - (viewLastColumn - viewFirstColumn + 1);
		int rowY = top;
		int filledValue;
		byte filled;

		for (int i = 0; i <= gameStats[10] - 1; ++i) {
			int x = left;

			for (int j = viewFirstColumn; j <= viewLastColumn; x += 34, ++j, ++cell)
				if ((cells[cell * 2 + 1] & 0x80000000) == 0x80000000) {
					if (shouldDrawGems) {
						int y = rowY - 17;

						// When both top bits are set, the low 27 bits hold the index passed to
						// drawItemIcons.
						filledValue = (cells[cell * 2 + 1] & 0xC0000000) == 0xC0000000 ? 1 : 0;
						filled = (byte) filledValue;

						if ((cells[(cell - gameStats[9]) * 2 + 1] & 0x80000000) != 0x80000000)
							drawFrame(249, x, y, 36, 0);

						if (filled != 0)
							drawItemIcons(cells[cell * 2 + 1] & 0x7FFFFFF, x, y);
						else {
							drawFrame(cells[cell * 2 + 0], x, y, 20, 0);
							drawItemBadge(cell, x, y);
						}

						if ((cells[(cell + gameStats[9]) * 2 + 1] & 0x80000000) != 0x80000000)
							drawFrame(246 + filled, x, y + 34, 20, 0);

						// Bits 29, 28 and 27 each add their own marker on top of the cell.
						if ((cells[cell * 2 + 1] & 0x20000000) == 536870912)
							drawFrame(302, x + 17, y - 16, 3, 0);
						if ((cells[cell * 2 + 1] & 0x10000000) == 268435456)
							drawFrame(301, x + 17, y + 17, 33, 0);
						if ((cells[cell * 2 + 1] & 0x08000000) == 134217728)
							drawFrame(310, x + 17, y + 17, 3, 0);
					}
				} else if (!shouldDrawGems)
					drawFrame(cells[cell * 2 + 0], x, rowY, 20, 0);

			rowY += 34;
			cell += skipped;
		}
	}

	private static void drawCursorSprite() {
		// The cursor is hidden only while gameStats[8] is negative and the cursor sits exactly
		// on the player's cell anchor.
		if (gameStats[8] >= 0 || cellColumn(gameStats[0]) * 34 + 17 != player.x
				|| cellRow(gameStats[0]) * 34 + 34 != player.y)
			drawFrame(player.drawnFrame, viewport[0] + player.x - viewport[4], viewport[1] + player.y - viewport[5],
					33, 0);
	}

	private static void drawEvent2Hud() {
		drawFrame(319, 0, 320, 36, 0);
		drawNumber(3, gameStats[5], 0, 57, 298, 24);
		drawNumber(3, gameStats[3], 0, 117, 298, 24);
		drawStatusBar(127, gameStats[7], 1);
	}

	private static void initEvent2() {
		openDialog(1, labels[115], -1);

		if (saveData[3] == 0) {
			saveData[3] = 1;

			saveFlags();
			updateUnlockItems();
		}
	}

	private static void loadEvent2Script() {
		spareTable = readIntTable(0, 2546, 420, null);
		// 0 when script data is present, -1 when it is empty.
		gameStats[13] = (spareTable.length > 0 ? 1 : 0) - 1;
	}

	private static void loadEvent2() {
		loadSprite(12);
		loadSprite(8);
		loadSprite(13);
		loadSoundGroup(3);

		gameStats = new int[15];
		gameStats[14] = 0;

		buildBoard();
		initBoardViewport();
		initPlayer();
		initActors();
		initMarkers();
		initPopups(5);
		loadEvent2Script();
		updateVisibleColumns();

		keyRepeatEnabled = true;
		repeatDelay = 400;
		repeatInterval = 175;
		timers[1] = 90000;
	}

	private static void disposeEvent2() {
		gameStats[13] = -1;
		spareTable = null;

		releasePopups();

		markerSlots = actorSlots = trackSlots = null;
		completeAnimation(player);
		player = null;

		modeTwoFrames = modeFourFrames = modeThreeFrames = null;
		modeOneFrames = viewport = cellItems = null;
		cells = levelLayout = null;
		gameStats = null;

		stopSoundGroupSafe(3);
	}

	private static void keyPressedEvent2(int keyCode) {
		if (timers[3] == 0 && timers[0] < timers[1] && gameStats[8] >= 0 && !handleDirectionKey(keyCode) && canMoveForward())
			fireBestSlot();
	}

	private static boolean keyHeldEvent2(int key) {
		// This returns true whenever bit 27 is set, whether or not fireBestSlot ran.
		if ((key & 0x08000000) == 134217728) {
			if (timers[3] == 0 && timers[0] < timers[1] && gameStats[8] >= 0)
				fireBestSlot();
			return true;
		}

		return false;
	}
	
	private static boolean updateEvent2() {
		boolean result = true;
		int penalty;

		if (dialogState == 1) {
			if (!checkDialogTimeout()) {
				if (!isSingleEvent()) {
					penalty = 0;

					if (randomUpTo(1) == 1)
						penalty = 1;

					openDialog(3 - penalty, fillSingle(labels[116], formatGrouped(roundHundredths(variedBaseAmount()))), -1);
				} else
					startCounter(timers);
			}
		} else if (dialogState == 2 || dialogState == 3) {
			if (!checkDialogTimeout()) {
				startCounter(timers);
			}
		} else {
			updateGateBlink();
			updateCursorMove();

			if (stepScrollView(viewport)) {
				updateVisibleColumns();
			}

			runScriptUntilTick();
			rescanTargets();
			advanceAllBullets();
			updateMarkers();
			updatePopups();

			redrawRequested = true;

			if (dialogState == 5 || dialogState == 6) {
				result = checkDialogTimeout();
			} else {
				checkDialogTimeout();

				if (timers[0] >= timers[1]) {
					penalty = 0;

					if (randomUpTo(1) == 1)
						penalty = 1;

					openDialog(6 - penalty, labels[120], 3000);
				} else if (timers[1] - timers[0] <= 10000
						&& timers[1] - timers[0] + (timers[0] - lastTick) > 10000)
					playSoundEffect(40, 1);
			}
		}

		// This is false only in states 5 and 6 when checkDialogTimeout returns false.
		return result;
	}

	private static void paintEvent2() {
		drawLetterbox();
		drawMapRow();
		drawMap(false);

		int cursorBehind = 0;
		int cell = (player.y - 1) / 34 * gameStats[9] + (player.x - 1) / 34;
		int row = cellRow(cell);

		// In the first two rows the cursor stays behind the map objects
		if (row < 2)
			cursorBehind = 1;

		if (cursorBehind != 0)
			drawCursorSprite();

		drawMap(true);
		drawMarkers();

		if (cursorBehind == 0)
			drawCursorSprite();

		drawPopups();
		drawEvent2Hud();
		drawSoftKeys(-1, -1);
	}
    
    private static boolean updateClock() {
        // In state 1 the end time is pushed to 56 seconds ahead on every update unless
        // checkDialogTimeout() returns true, so play cannot end there.
        if (GameScreen.dialogState == 1) {
            if (!GameScreen.checkDialogTimeout()) {
                GameScreen.playEndTime = GameScreen.timers[0] + 56000;
                GameScreen.nextSpawnAt = GameScreen.nextSpawnTime();
            }
            
            return true;
        } else {
            GameScreen.updateSpawns();
            
            GameScreen.redrawRequested = true;
            
            // Play ends only once the clock has reached playEndTime and oldestLaneItem is -1.
            if ((GameScreen.timers[0] >= GameScreen.playEndTime) && 
             (GameScreen.oldestLaneItem == -1)) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    private static void redrawAll() {
        GameScreen.drawEvent6Backdrop();
        GameScreen.drawReels();
        GameScreen.drawPlayfield();
        GameScreen.drawEvent6StatusBar();
        GameScreen.drawBanner();
        GameScreen.drawSoftKeys(-1, -1);
    }
    
    private static void adjustRatingBonus(final int delta) {
        if (delta == 0) return;
        
        final int oldLevel = GameScreen.ratingBonus;
        
        // Only the upper limit is applied: ratingCap minus baseRating and ratingChange.
        GameScreen.ratingBonus = 
         GameScreen.min(GameScreen.ratingBonus + delta, 
         GameScreen.ratingCap - (GameScreen.baseRating + GameScreen.ratingChange));
        
        // Sound 26 plays when the value falls and 25 when it rises. A change that is capped back
        // to the old value stays silent.
        if (GameScreen.ratingBonus < oldLevel) {
            playSoundEffect(26, 1);
            return;
        } else if (GameScreen.ratingBonus > oldLevel) {
            playSoundEffect(25, 1);
            return;
        }
    }
    
    private static void initEvent6() {
        GameScreen.startCounter(GameScreen.timers);
        
        GameScreen.setEvent6Mode(GameScreen.isSingleEvent() ? 6 : 1);
    }
    
    private static void loadEvent6() {
        GameScreen.startIntro();
        
        GameScreen.loadSprite(3);
        GameScreen.loadSprite(4);
        
        GameScreen.enterScene();
        GameScreen.loadEvent6Round();
        GameScreen.initResultState();
        
        GameScreen.loadSprite(12);
        
        GameScreen.loadSoundGroup(7);
        
        GameScreen.event6Mode = 0;
        
        GameScreen.ratingBonus = 0;
        GameScreen.ratingCap = 
         GameScreen.min(100, GameScreen.getRating() + 15);
        
        GameScreen.timers[1] = Integer.MAX_VALUE;
    }
    
    private static void disposeEvent6() {
        GameScreen.stopSoundGroupSafe(7);
        
        GameScreen.exitScene();
        GameScreen.disposeEvent6Lanes();
    }
    
    /**
     * Switch to other scene.
     */
    private static void setEvent6Mode(final int mode) {
        // Calls with the current mode do nothing, so a mode cannot be restarted by setting it
        // again.
        if (GameScreen.event6Mode == mode) return;
        
        GameScreen.event6Mode = mode;
        
        switch (GameScreen.event6Mode) {
        case 1:
            GameScreen.restartIntroClock();
            
            GameScreen.playSoundEffect(9, 1);
            
            break;
        case 2:
            GameScreen.startSceneStep(3, 
             GameScreen.fillSingle(GameScreen.labels[133], 
             GameScreen.getPlayerInfo()), 2000);
            
            break;
        case 3:
            GameScreen.startSceneStep(5, null, 2500);
            
            break;
        case 4:
            GameScreen.startSceneStep(3, GameScreen.labels[134], 2000);
            
            break;
        case 5:
            GameScreen.startSceneStep(8, null, 1500);
            
            break;
        case 6:
            GameScreen.stopAllSounds();
            GameScreen.showEvent6Intro();
            
            break;
        case 7:
            // The eventRecords index is getEventsLeft() - 2, capped at the last element. A negative
            // entry takes its label index from largeActors, otherwise from smallActors, at 1 + 3 ×
            // (entry with its sign bit cleared).
            GameScreen.startSceneStep(6, 
             GameScreen.fillSingle(GameScreen.labels[135], 
             GameScreen.labels[GameScreen.eventRecords[
             GameScreen.min(GameScreen.eventRecords.length - 1, 
             GameScreen.getEventsLeft() - 2)] < 0 ? 
             GameScreen.largeActors[1 + (GameScreen.eventRecords[
             GameScreen.min(GameScreen.eventRecords.length - 1, 
             GameScreen.getEventsLeft() - 2)] & 0x7fffffff) * 3] : 
             GameScreen.smallActors[1 + (GameScreen.eventRecords[
             GameScreen.min(GameScreen.eventRecords.length - 1, 
             GameScreen.getEventsLeft() - 2)] & 0x7fffffff) * 3]]), 
               1000 + GameScreen.abs(
               GameScreen.neighbourOffset()) * 21 + 
              1000);
            
            GameScreen.playSoundEffect(10, 1);
            
            break;
        case 8:
            GameScreen.startSceneStep(5, 
             GameScreen.fillSingle(GameScreen.labels[135], 
             GameScreen.getPlayerName()), 2500);
            
            GameScreen.playSoundEffect(10, 1);
            
            break;
        case 9:
            GameScreen.startSceneStep(3, 
             GameScreen.fillSingle(GameScreen.labels[136], 
             GameScreen.getRating() <= 0 ? GameScreen.getPlayerName() : 
             GameScreen.labels[GameScreen.eventRecords[
             GameScreen.min(GameScreen.eventRecords.length - 1, 
             GameScreen.getEventsLeft() - 2)] < 0 ? 
             GameScreen.largeActors[1 + (GameScreen.eventRecords[
             GameScreen.min(GameScreen.eventRecords.length - 1, 
             GameScreen.getEventsLeft() - 2)] & 0x7fffffff) * 3] : 
             GameScreen.smallActors[1 + (GameScreen.eventRecords[
             GameScreen.min(GameScreen.eventRecords.length - 1, 
             GameScreen.getEventsLeft() - 2)] & 0x7fffffff) * 3]]), 3000);
            
            GameScreen.playSoundEffect(32, 1);
            
            break;
        case 10:
            GameScreen.startSceneStep(
             GameScreen.getRating() <= 0 ? 5 : 7, null, 1500);
            
            break;
        case 11:
            GameScreen.startResultTimer();
            break;
        }
        
        // The mode start time; updateEvent6 measures the elapsed time from it.
        GameScreen.modeStartTime = GameScreen.timers[0];
        
        GameScreen.redrawRequested = true;
    }
    
    private static void keyPressedEvent6(int key) {
        switch (GameScreen.event6Mode) {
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
    
    private static boolean keyHeldEvent6(final int input) {
        switch (GameScreen.event6Mode) {
        case 1:
            if ((input & 0x08000000) == 0x08000000) {
                GameScreen.setEvent6Mode(2);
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
            return GameScreen.skipOnKey(input);
        case 6:
            return (input & 0x08000000) == 0x08000000;
        case 11:
            return GameScreen.handleResultKey(input);
        default:
            // Pressing the 0x08000000 key in mode 0 or 12 cuts short the wait before mode 12 ends.
            if ((input & 0x08000000) == 0x08000000) {
                GameScreen.modeStartTime = -1;
                
                return true;
            }
            
            break;
        }
        
        return false;
    }
    
    private static boolean updateEvent6() {
        // A start time of -1 makes the elapsed time as large as possible, so mode 12 ends on the
        // next update.
        final int elapsed = (GameScreen.modeStartTime == -1) ? Integer.MAX_VALUE : 
         GameScreen.timers[0] - GameScreen.modeStartTime;
        
        switch (GameScreen.event6Mode) {
        case 1:
            if (GameScreen.isIntroActive()) return true;
            
            GameScreen.setEvent6Mode(2);
            
            return true;
        case 2:
            if (GameScreen.updateScene()) return true;
            
            GameScreen.setEvent6Mode(3);
            
            return true;
        case 3:
            if (GameScreen.updateScene()) return true;
            
            GameScreen.setEvent6Mode(4);
            
            return true;
        case 4:
            if (GameScreen.updateScene()) return true;
            
            GameScreen.setEvent6Mode(5);
            
            return true;
        case 5:
            if (GameScreen.updateScene()) return true;
            
            GameScreen.setEvent6Mode(6);
            
            return true;
        case 6:
            if (GameScreen.updateClock()) return true;
            
            GameScreen.stopAllSounds();
            
            // Play ends in mode 12 if isSingleEvent(), else mode 7 with points above zero and mode 8
            // without.
            GameScreen.setEvent6Mode(GameScreen.isSingleEvent() ? 12 : 7 + (GameScreen.getRating() > 0 ? 0 : 1));
            
            return true;
        case 7:
            if (GameScreen.updateScene()) return true;
            
            GameScreen.setEvent6Mode(9);
            
            return true;
        case 8:
            if (GameScreen.updateScene()) return true;
            
            GameScreen.setEvent6Mode(9);
            
            return true;
        case 9:
            if (GameScreen.updateScene()) return true;
            
            GameScreen.setEvent6Mode(GameScreen.getRating() <= 0 ? 12 : 10);
            
            return true;
        case 10:
            if (GameScreen.updateScene()) return true;
            
            GameScreen.setEvent6Mode(11);
            
            return true;
        case 11:
            if (GameScreen.updateResultState()) return true;
            
            GameScreen.setEvent6Mode(12);
            
            return true;
        case 12:
            // Mode 12 waits one second, then moves to 0 and reports that the scene is over.
            if (elapsed < 1000) return true;
            
            GameScreen.setEvent6Mode(0);
            
            return false;
        default:
            return false;
        }
    }
    
    private static void paintEvent6() {
        switch (GameScreen.event6Mode) {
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

    private static int nextSpawnTime() {
        if (timers[0] >= playEndTime) {
            // MAX_VALUE keeps timers[0] >= nextSpawnAt false, so no further spawns are made.
            return Integer.MAX_VALUE;
        }

        // spawns get faster towards the middle of the round and slower again afterwards
        int stage = (timers[0] <= 38500 ? timers[0] : 77000 - timers[0]) / 7000;
        // For example, at clock 20000 the stage is 2, so lo is 1462 and hi is 1856. At 38500 the
        // stage peaks at 5, giving 616 to 783. Past 77000 the stage is negative, so the loop is
        // skipped and the base 2600-3300 applies.
        int lo = 2600;
        int hi = 3300;
        for (int i = 0; i < stage; i++) {
            lo = 3 * lo / 4;
            hi = 3 * hi / 4;
        }

        return timers[0] + randomBetween(lo, hi);
    }

    private static void setLayoutSlot(int slot, int originX, int originY) {
        laneStates[slot * 4] = 0;
        laneStates[slot * 4 + 1] = 0;
        laneStates[slot * 4 + 2] = originX;
        laneStates[slot * 4 + 3] = originY;
    }

    private static void initEvent6Lanes() {
        // three lanes, four values each: hit time, spawn time, x and y
        laneStates = new int[12];
        // The side lanes sit 30 pixels from the centre in optionEnabled, otherwise 24.
        int gap = (optionEnabled ? 30 : (30 - 3 * 2));
        setLayoutSlot(0, -gap, -60);
        setLayoutSlot(1, gap, -60);
        setLayoutSlot(2, 0, -94);
    }

    private static void initEvent6LaneItems() {
        // per slot: lane (-1 when free), state time and golden flag
        laneItemSprites = new Sprite[12];
        laneItemStates = new int[36];
        for (int i = 0; i < 12; i++) {
            laneItemSprites[i] = new Sprite();
            laneItemStates[i * 3] = -1;
        }

        oldestLaneItem = -1;
    }

    /**
     * Returns the slot just after the newest occupied one, so live slots stay one unbroken run
     * going forward from oldestLaneItem. It walks backwards from the slot before the oldest and stops
     * at the first occupied slot. If that very first slot is occupied, the ring is full and -1
     * comes back. An empty ring starts at 0.
     */
    private static int findFreeLaneItem() {
        if (oldestLaneItem == -1) {
            return 0;
        }

        int len = laneItemSprites.length;
        int free = -1;
        int slot = oldestLaneItem - 1;
        for (int scanned = 0; scanned < len; scanned++, slot--) {
            if (slot < 0) {
                slot = len - 1;
            }

            if (laneItemStates[slot * 3] != -1) {
                return free;
            }

            free = slot;
        }

        return 0;
    }

    private static boolean spawnSlot(int lane, boolean golden) {
        int slot = findFreeLaneItem();
        if (slot == -1) {
            return false;
        }

        switch (lane) {
            case 0: {
                // Spawns start 44 pixels out, at the far end of the 52-pixel lane box, and move
                // toward the lane origin.
                int x0 = laneStates[2] - 52 + 1 + 7;
                int y0 = laneStates[3];
                resetSprite(laneItemSprites[slot], x0, y0, slot);
                playSpriteAnim(laneItemSprites[slot], 26, 20);
                initAnimTarget(laneItemSprites[slot], 36, false);
                break;
            }

            case 1: {
                int x0 = laneStates[6] + 52 - 1 - 7;
                int y0 = laneStates[7];
                resetSprite(laneItemSprites[slot], x0, y0, slot);
                playSpriteAnim(laneItemSprites[slot], 26, 19);
                initAnimTarget(laneItemSprites[slot], -36, false);
                break;
            }

            case 2: {
                int x0 = laneStates[10];
                int y0 = laneStates[11] - 52 + 1 + 7;
                resetSprite(laneItemSprites[slot], x0, y0, slot);
                playSpriteAnim(laneItemSprites[slot], 26, 18);
                initAnimTarget(laneItemSprites[slot], 36, true);
                break;
            }

            default:
                break;
        }

        laneItemSprites[slot].drawnFrame = golden ? 497 : 500;
        laneItemSprites[slot].flags |= 1 << 31;

        laneStates[lane * 4 + 1] = timers[0];

        laneItemStates[slot * 3] = lane;
        laneItemStates[slot * 3 + 1] = 0;
        laneItemStates[slot * 3 + 2] = golden ? 1 : 0;

        if (oldestLaneItem == -1)
            oldestLaneItem = slot;

        return true;
    }

    /**
     * When the oldest slot is freed, oldestLaneItem moves forward to the next occupied slot. If none
     * is left it becomes -1, which findFreeLaneItem, updateSlots and drawPlayfield read as an empty
     * ring.
     */
    private static void freeSlot(int slot) {
        laneItemStates[slot * 3] = -1;
        completeAnimation(laneItemSprites[slot]);

        if (oldestLaneItem == slot) {
            int len = laneItemSprites.length;
            for (int scanned = 0; scanned < len; scanned++) {
                oldestLaneItem = (oldestLaneItem + 1) % len;
                if (laneItemStates[oldestLaneItem * 3] != -1)
                    break;
            }

            if (laneItemStates[oldestLaneItem * 3] == -1)
                oldestLaneItem = -1;
        }
    }

    /**
     * The negative state time marks the slot as won for updateSlots.
     */
    private static void markSlotWon(int slot) {
        completeAnimation(laneItemSprites[slot]);
        laneItemStates[slot * 3 + 1] = -timers[0];
        // This moves 497 to 498 and 500 to 501, the first frames of the win animation.
        laneItemSprites[slot].drawnFrame++;
        laneItemSprites[slot].flags |= 1 << 31;

        int lane = laneItemStates[slot * 3];
        // Negating the hit time ends this press's reach and starts the lane's 52 ms cooldown.
        laneStates[lane * 4] = -laneStates[lane * 4];
        if (laneItemStates[slot * 3 + 2] != 0) {
            // A won golden slot adds nothing to the bonusScore. A golden slot that is lost adds 400 in
            // markSlotLost.
            bonusScore += 0;
            playSoundEffect(27, 1);
        } else {
            bonusScore += 200;
            playSoundEffect(28, 1);
        }

        bonusScore = max(0, bonusScore);
    }

    private static void markSlotLost(int slot) {
        laneItemStates[slot * 3 + 1] = timers[0];

        if (laneItemStates[slot * 3 + 2] != 0) {
            bonusScore += 400;
            adjustRatingBonus(2);
            // A positive reelFlashTime lights the right arrow and the next reel frame for 250 ms. A
            // negative one lights the left arrow and the previous reel frame.
            reelFlashTime = timers[0];
        } else {
            bonusScore += 0;
            adjustRatingBonus(-5);
            reelFlashTime = -timers[0];
        }

        bonusScore = max(0, bonusScore);
    }

    private static int slotDistance(int slot) {
        switch (laneItemStates[slot * 3]) {
            case 0:
                return laneStates[2] - 1 - (laneItemSprites[slot].x + 7);
            case 1:
                return laneItemSprites[slot].x - 7 - (laneStates[6] + 1);
            case 2:
                return laneStates[11] - 1 - (laneItemSprites[slot].y + 7);
            default:
                return 0;
        }
    }

    /**
     * Visits the ring oldest first from oldestLaneItem. The state time decides the phase: 0 means
     * moving, negative means won at that clock value, positive means lost at that time.
     */
    private static void updateSlots(int lane, int hitReach) {
        if (oldestLaneItem == -1)
            return;

        int len = laneItemSprites.length;
        int slot = oldestLaneItem;
        for (int scanned = 0; scanned < len; scanned++) {
            if (laneItemStates[slot * 3] == lane) {
                if (laneItemStates[slot * 3 + 1] == 0) {
                    updateFrame(laneItemSprites[slot]);

                    if (slotDistance(slot) < hitReach) {
                        markSlotWon(slot);
                        // A press's reach is used up by the first, oldest slot it catches, so one
                        // press never wins two slots.
                        hitReach = 0;
                    } else if ((laneItemSprites[slot].flags & 0x10000000) != 268435456
                            && ((laneItemSprites[slot].flags & 0x40000000) != 1073741824
                            || laneItemSprites[slot].track[laneItemSprites[slot].flags & 0xFFFF] == 1)) {
                        markSlotLost(slot);
                    }
                } else if (laneItemStates[slot * 3 + 1] < 0) {
                    int elapsed = timers[0] - -laneItemStates[slot * 3 + 1];
                    if (elapsed >= 104) {
                        freeSlot(slot);
                    } else {
                        // The win animation is two 52 ms frames. For example, 60 ms after the win
                        // this gives step 1, so 499 or 502 is shown. At 104 ms the slot is freed.
                        int step = elapsed / 52;
                        int frame = (laneItemStates[slot * 3 + 2] != 0) ? 498 : 501;
                        laneItemSprites[slot].drawnFrame = frame + step;
                        laneItemSprites[slot].flags |= 1 << 31;
                    }
                } else {
                    int elapsed = timers[0] - laneItemStates[slot * 3 + 1];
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
                if (laneStates[4] <= 0)
                    laneStates[4] = timers[0];
                break;

            case 131072:
                if (laneStates[0] <= 0)
                    laneStates[0] = timers[0];
                break;

            case 2097152:
                if (laneStates[8] <= 0)
                    laneStates[8] = timers[0];
                break;

            default:
                break;
        }
    }

    private static void drawSymbols(int startTime, int x, int y, int direction) {
        if (startTime == 0)
            return;

        // The start time is negative once a win has been scored, so its magnitude is used.
        int elapsed = timers[0] - abs(startTime);
        int stage = elapsed / 208;
        int first;
        if ((first = max(0, stage - 1)) >= 3)
            return;

        int last = min(2, stage);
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

    private static void drawEvent6Backdrop() {
        int top = 0;
        if (!isSingleEvent()) {
            // The shift binds after the subtraction. Without the soft bar this gives (320 - 254)
            // >> 1 = 33, and the area runs from 33 to 287. With the soft bar the top is 0 and the
            // lower fill covers 254 to 320.
            top = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
        }
        tileFrame(37, 0, top, 240, 116);

        int groundTop = 0;
        if (!isSingleEvent()) {
            groundTop = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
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
        if (!isSingleEvent()) {
            upperBorder = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
        }
        if (upperBorder > 0) {
            int borderHeight = 0;
            if (!isSingleEvent()) {
                borderHeight = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
            }
            graphics.fillRect(0, 0, 240, borderHeight);
        }

        int areaTop = 0;
        if (!isSingleEvent()) {
            areaTop = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
        }
        if (areaTop + min(254, 320 - (isSingleEvent() ? 19 : 0)) < 320) {
            int bottomTop = 0;
            if (!isSingleEvent()) {
                bottomTop = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
            }
            int bottomY = bottomTop + min(254, 320 - (isSingleEvent() ? 19 : 0));
            int heightTop = 0;
            if (!isSingleEvent()) {
                heightTop = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
            }
            graphics.fillRect(0, bottomY, 240, 320 - (heightTop + min(254, 320 - (isSingleEvent() ? 19 : 0))));
        }
    }

    private static void drawReels() {
        int top = 0;
        if (!isSingleEvent()) {
            top = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
        }
        int y = top + 116 + 114;
        int heroFrame = optionEnabled ? 492 : 495;

        if (reelFlashTime < 0) {
            if (timers[0] - -reelFlashTime <= 250)
                heroFrame--;
        } else if (reelFlashTime > 0 && timers[0] - reelFlashTime <= 250) {
            heroFrame++;
        }

        drawFrame(heroFrame, 120, y, 33, 0);

        // prevIndex is read below, so index must be at least 1. That needs getEventsLeft() >= 3
        // and a eventRecords length of at least 2.
        int index = min(eventRecords.length - 1, getEventsLeft() - 2);
        boolean rightLarge = (eventRecords[index] & 0x80000000) == Integer.MIN_VALUE;
        drawFrame(rightLarge ? 492 : 495, 226, y, 33, 0);

        int prevIndex = index - 1;
        boolean leftLarge = (eventRecords[prevIndex] & 0x80000000) == Integer.MIN_VALUE;
        drawFrame(leftLarge ? 492 : 495, 14, y, 33, 0);
    }

    private static void updateLane(int lane) {
        // A spawn blocks its lane for 832 ms. updateSpawns only picks lanes whose spawn time is
        // back at 0.
        if (laneStates[lane * 4 + 1] != 0 && timers[0] - laneStates[lane * 4 + 1] >= 832) {
            laneStates[lane * 4 + 1] = 0;
        }

        int hitReach = 0;
        // A lane's hit time is positive while a press is live. markSlotWon negates it, which
        // starts a 52 ms cooldown with no reach.
        if (laneStates[lane * 4] != 0) {
            if (laneStates[lane * 4] < 0) {
                if (timers[0] - -laneStates[lane * 4] >= 52) {
                    laneStates[lane * 4] = 0;
                }
            } else if (timers[0] - laneStates[lane * 4] >= 832) {
                laneStates[lane * 4] = 0;
            } else {
                // The reach grows in 8-pixel steps every 208 ms, matching the symbols drawn by
                // drawSymbols. At 0-207 ms it is 0, at 208-415 ms it is 8, and from 416 ms it is
                // 16. The press expires at 832 ms.
                hitReach = 1 + 8 * min(2, (timers[0] - laneStates[lane * 4]) / 208) - 1;
            }
        }

        updateSlots(lane, hitReach);
    }

    private static void updateSpawns() {
        for (int lane = 0; lane < 3; lane++) {
            updateLane(lane);
        }

        if (timers[0] >= nextSpawnAt) {
            boolean golden = false;
            if (randomUpTo(100) <= 20)
                golden = true;

            int lane = randomUpTo(2);
            // Starting at a random lane, the three lanes are tried in turn and only the first
            // unlocked one is used. If spawnSlot fails because the ring is full, nextSpawnAt stays
            // put and the spawn is retried next frame.
            for (int tries = 0; tries < 3; tries++) {
                if (laneStates[lane * 4 + 1] == 0) {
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
        int x0 = 120 + laneStates[2];
        int top = 0;
        if (!isSingleEvent()) {
            top = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
        }
        int y0 = top + 116 + 114 + laneStates[3];
        drawFramedBox(x0 - 52, y0 - 11, 52, 22, 0, 0xFFFFFF, 1);
        drawSymbols(laneStates[0], x0, y0, 1);
        drawSymbols(laneStates[1], x0 - 52, y0, 3);

        int x1 = 120 + laneStates[6];
        int top1 = 0;
        if (!isSingleEvent()) {
            top1 = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
        }
        int y1 = top1 + 116 + 114 + laneStates[7];
        drawFramedBox(x1, y1 - 11, 52, 22, 0, 0xFFFFFF, 1);
        drawSymbols(laneStates[4], x1, y1, 3);
        drawSymbols(laneStates[5], x1 + 52, y1, 1);

        int x2 = 120 + laneStates[10];
        int top2 = 0;
        if (!isSingleEvent()) {
            top2 = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
        }
        int y2 = top2 + 116 + 114 + laneStates[11];
        drawFramedBox(x2 - 11, y2 - 52, 22, 52, 0, 0xFFFFFF, 1);
        drawSymbols(laneStates[8], x2, y2, 2);
        drawSymbols(laneStates[9], x2, y2 - 52, 0);

        if (oldestLaneItem != -1) {
            int len = laneItemSprites.length;
            for (int slot = 0; slot < len; slot++) {
                if (laneItemStates[slot * 3] != -1) {
                    int x = 120 + laneItemSprites[slot].x;
                    int slotTop = 0;
                    if (!isSingleEvent()) {
                        slotTop = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
                    }
                    int y = slotTop + 116 + 114 + laneItemSprites[slot].y;
                    drawFrame(laneItemSprites[slot].drawnFrame, x, y, 3, 0);
                }
            }
        }
    }

    private static void drawEvent6StatusBar() {
        int top = 0;
        if (!isSingleEvent()) {
            top = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
        }
        // With the lane y of -60 this is top + 181. The bar needs its last 24 pixels, starting at
        // top + 230.
        int laneBottom = top + 116 + 114 + laneStates[3] + 11;
        int areaTop = 0;
        if (!isSingleEvent()) {
            areaTop = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
        }
        // no room for the bar below the left and right lanes
        if (laneBottom > areaTop + min(254, 320 - (isSingleEvent() ? 19 : 0)) - 24) {
            return;
        }

        int barTop = 0;
        if (!isSingleEvent()) {
            barTop = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
        }
        int y0 = barTop + min(254, 320 - (isSingleEvent() ? 19 : 0)) - 24;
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

        int progress = max(0, getRating());
        int blinkLeft = 0;
        int blinkRight = 0;

        if (progress == 0) {
            int blink = 0;
            // With no progress the left arrow blinks, switching every 250 ms.
            if (timers[0] / 250 % 2 == 1) {
                blink = 1;
            }
            blinkLeft = blink;
        } else if (reelFlashTime < 0) {
            int elapsed = timers[0] - -reelFlashTime;
            int lit = 0;
            if (elapsed <= 250) {
                lit = 1;
            }
            blinkLeft = lit;
        } else if (reelFlashTime > 0) {
            int elapsed = timers[0] - reelFlashTime;
            int lit = 0;
            if (elapsed <= 250) {
                lit = 1;
            }
            blinkRight = lit;
        }

        int arrowLeft = max(0, 11);
        int arrowRight = min(240, 230);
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
        if (!isSingleEvent())
            return;

        // The width allows 3 pixels of padding and a 1-pixel border on each side of the digits.
        int width = scoreDigitsWidth + 6 + 2;
        int x, y;
        if ((isSingleEvent() ? 19 : 0) > 0) {
            x = 120 - (width >> 1);
            y = 301;
        } else {
            x = 240 - width;
            y = -3;
        }

        int upOffset;
        if ((isSingleEvent() ? 19 : 0) <= 0) {
            int top = 0;
            if (!isSingleEvent()) {
                top = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
            }
            int laneBottom = top + 116 + 114 + laneStates[3] + 11;
            int areaTop = 0;
            if (!isSingleEvent()) {
                areaTop = 320 - min(254, 320 - (isSingleEvent() ? 19 : 0)) >> 1;
            }
            if (laneBottom <= areaTop + min(254, 320 - (isSingleEvent() ? 19 : 0)) - 24)
                upOffset = 4;
            else
                upOffset = 1;
        } else
            upOffset = 1;

        drawFrame(506, 239, 320 - upOffset, 40, 0);

        drawTripleBorderBox(x, y, width, 22, 0xDDDDDD, 1, 0xAAAAAA, 1, 0x777777, 1, 0);

        int numberX = x + 3 + 1 + scoreDigitsWidth;
        drawNumber(3, bonusScore, 0, numberX, y + 3 + 1, 24);
    }

    private static void showEvent6Intro() {
        openDialog(1, labels[137], -1);
        // saveData[7] marks that the first start has happened. It is saved at once so updateUnlockItems
        // is shown only once.
        if (saveData[7] == 0) {
            saveData[7] = 1;
            saveFlags();
            updateUnlockItems();
        }
    }

    private static void loadEvent6Round() {
        loadSprite(13);
        loadSprite(17);
        loadSoundGroup(8);
        playEndTime = -1;
        reelFlashTime = 0;
        bonusScore = 0;
        // The digit area is sized for 99999.
        scoreDigitsWidth = numberWidth(3, 99999, 0);
        initEvent6Lanes();
        initEvent6LaneItems();
        levelStarted = false;
    }

    /**
     * Releases only the sprites of live slots, then drops the ring and the lane table together.
     */
    private static void disposeEvent6Lanes() {
        int len = laneItemSprites.length;
        for (int i = 0; i < len; i++) {
            if (laneItemStates[i * 3] != -1) {
                completeAnimation(laneItemSprites[i]);
            }

            laneItemSprites[i] = null;
        }

        laneItemStates = null;
        laneItemSprites = null;
        laneStates = null;
        stopSoundGroupSafe(8);
    }

    private static void drawActor(int actor, int x, int y, boolean alternate, int pose) {
        // Callers pass an eventRecords entry: the high bit selects the large table and the low 31
        // bits index it. Both tables must still be loaded, which is only true between enterScene
        // and exitScene.
        final boolean large = (actor & 0x80000000) == Integer.MIN_VALUE;
        final int index = actor & 0x7fffffff;
        // Each actor takes three ints starting at offset 1. Callers use the second as the vertical
        // offset, and the third is the head image, plus 1 for the alternate look.
        final int headImage = (large ? largeActors : smallActors)[1 + index * 3 + 2] + (alternate ? 1 : 0);
        final int left = x - ((large ? 106 : 81) >> 1);
        final int headX = large ? 22 : 9;
        final int headY = large ? -87 : -60;
        final int baseY = y + (getFrameHeight(headImage) - headY);
        drawFrame(headImage, left + headX, baseY + headY, 36, 0);
        drawFrame(large ? 66 + index % 2 : 54, left, baseY, 36, 0);
        if (large && index == 3) {
            drawFrame(80, left + 35, baseY - 15, 36, 0);
        }
        switch (pose) {
            case 0:
                drawFrame(large ? 68 + index % 2 : 55, left + (large ? 1 : 0), baseY + 0, 36, 0);
                break;
            case 1:
                drawFrame(large ? 70 + index % 2 : 56, left - 5, baseY + (large ? 7 : -7), 36, 0);
                break;
            case 2:
                drawFrame(large ? 72 + index % 2 : 57, left + (large ? -28 : -21), baseY + (large ? 0 : -8), 36, 0);
                break;
            default:
                break;
        }
    }

    private static void enterScene() {
        loadSprite(8);
        loadSoundGroup(3);
        loadSprite(7);
        loadSoundGroup(2);
        smallActors = readIntTable(0, 182, 52, null);
        largeActors = readIntTable(0, 234, 64, null);
        sceneMode = 1;
        sceneStartTime = timers[0];
        lastScrollTime = sceneStartTime;
        sceneDuration = 0;
        cameraOffset = 0;
        sceneHasText = false;
        actorPose = 0;
    }

    private static void exitScene() {
        smallActors = null;
        largeActors = null;
        stopSoundGroupSafe(2);
    }

    private static int neighbourOffset() {
        // This is the negative distance between the hero's centre and the centre of the neighbour
        // drawn on the left: half of each width plus a 1 px gap. For example, a small hero (40)
        // beside a large neighbour (53) gives -94. The neighbour index must match the one
        // drawScene uses.
        final int offset = -(((optionEnabled ? 106 : 81) >> 1) + 1 + (((eventRecords[min(eventRecords.length - 1, getEventsLeft() - 2)] & 0x80000000) == Integer.MIN_VALUE ? 106 : 81) >> 1));
        return offset;
    }

    private static void startSceneStep(int mode, String text, int duration) {
        actorPose = 0;
        lastScrollTime = sceneStartTime = timers[0];
        cameraOffset = 0;
        // Mode 7 starts with the camera already on the neighbour, while mode 6 slides there in
        // updateScene.
        if ((sceneMode = mode) == 7 && getEventsLeft() > 1) {
            cameraOffset = -neighbourOffset();
        }
        boolean noText = false;
        if (text == null) {
            noText = true;
        }
        sceneHasText = !noText ? true : false;
        if (sceneHasText) {
            layoutText(0, text, 0, 226, 240, 94, 0, 0, 15, true);
        }
        needsRedraw = true;
        sceneDuration = duration;
    }

    private static boolean skipOnKey(int keys) {
        // Zeroing the duration makes the next updateScene return false.
        if ((keys & 0x8000000) == 134217728) {
            sceneDuration = 0;
            return true;
        }
        return false;
    }

    private static boolean updateScene() {
        final int elapsed = timers[0] - sceneStartTime;
        if (elapsed < sceneDuration) {
            switch (sceneMode) {
                case 6: {
                    // after one second the camera slides towards the neighbour
                    if (elapsed > 1000) {
                        final int target = -neighbourOffset();
                        if (target != cameraOffset) {
                            // The camera moves 1 px per 21 ms and is clamped at the target for
                            // either sign. For example, a target of 94 is reached at 1000 + 94 *
                            // 21 = 2974 ms.
                            final int step = (elapsed - 1000) / 21;
                            cameraOffset = (target >= 0) ? min(step, target) : max(-step, target);
                            needsRedraw = true;
                        }
                    }
                    break;
                }
                case 9: {
                    // Pose steps 0, 1, 2 at 0, 200 and 400 ms, then holds at 2.
                    final int pose = min(2, elapsed / 200);
                    if (pose != actorPose) {
                        actorPose = pose;
                        needsRedraw = true;
                    }
                    break;
                }
                default:
                    break;
            }
            final int lines = wrappedLineCount - linesPerPage;
            if (lines > 0) {
                // The interval splits the scene duration evenly over one more than the line count,
                // e.g. 4000 ms and 3 lines gives a scroll every 1000 ms. The loop catches up on
                // several lines after a late frame, and it advances lastScrollTime by whole
                // intervals so the schedule does not drift.
                for (int interval = sceneDuration / (lines + 1); textScrollLine < maxScroll && timers[0] - lastScrollTime >= interval; lastScrollTime += interval) {
                    scrollStep(2);
                    needsRedraw = true;
                }
            }
            return true;
        }
        return false;
    }

    private static void drawScene() {
        boolean alternate = false;
        switch (sceneMode) {
            case 2: {
                tileFrame(37, 0, 75, 240, 151);
                drawFrame(53, 33, 226, 36, 0);
                break;
            }
            case 3: {
                tileFrame(37, 0, 75, 240, 151);
                drawFrame(52, -22, 226, 36, 0);
                break;
            }
            // Mode 9 falls through to mode 4, drawing the same line-up with the alternate heads
            // and the hero's pose.
            case 9:
                alternate = true;
            case 4: {
                tileFrameOffset(37, 0, 75, 240, 151, 70, 0);
                // For example, getEventsLeft 5 shows min(4, max(2, 2)) = 2 actors. slotWidth is then
                // min(81, 80) = 80 and start is 40, and the hero takes the second slot at 120.
                final int shown = min(getEventsLeft() - 1, max(2, (getEventsLeft() - 1) / 2));
                final int slotWidth = min(min(106, 81), 240 / (shown + 1));
                // The shift binds after the subtraction, so the leftover width is halved and the
                // slots end up centred.
                final int start = (240 - (shown + 1) * slotWidth >> 1) + (slotWidth >> 1);
                int index = min(eventRecords.length - 1, getEventsLeft() - 2);
                int x = start;
                for (int slot = 0; slot < shown; ++slot, --index) {
                    // the second slot is left free for the hero
                    if (slot == 1) {
                        x += slotWidth;
                    }
                    drawActor(eventRecords[index], x,
                            75 + ((eventRecords[index] & 0x80000000) == Integer.MIN_VALUE
                            ? largeActors[1 + (eventRecords[index] & 0x7fffffff) * 3 + 1]
                            : smallActors[1 + (eventRecords[index] & 0x7fffffff) * 3 + 1]),
                            alternate, 0);
                    x += slotWidth;
                }
                final int hero = optionEnabled ? Integer.MIN_VALUE : 0;
                drawActor(hero, start + slotWidth,
                        75 + ((hero & 0x80000000) == Integer.MIN_VALUE
                        ? largeActors[1 + (hero & 0x7fffffff) * 3 + 1]
                        : smallActors[1 + (hero & 0x7fffffff) * 3 + 1]), alternate, actorPose);
                break;
            }
            case 5:
            case 6:
            case 7: {
                final int centerX = 120 + cameraOffset;
                int scroll;
                // Java's % keeps the sign of the dividend, so a negative remainder is moved into
                // 0..139. For example, cameraOffset 94 gives -24, which becomes 116, and the
                // background shifts against the camera. An offset of 0 gives 70, the same fixed
                // scroll the other modes use.
                if ((scroll = (70 - cameraOffset) % 140) < 0) {
                    scroll = 140 + scroll;
                }
                tileFrameOffset(37, 0, 75, 240, 151, scroll, 0);
                final int heroWidth = optionEnabled ? 106 : 81;
                if (getEventsLeft() > 1) {
                    final int left = min(eventRecords.length - 1, getEventsLeft() - 2);
                    final int leftX = centerX - (heroWidth >> 1) - 1 - (((eventRecords[left] & 0x80000000) == Integer.MIN_VALUE ? 106 : 81) >> 1);
                    drawActor(eventRecords[left], leftX,
                            75 + ((eventRecords[left] & 0x80000000) == Integer.MIN_VALUE
                            ? largeActors[1 + (eventRecords[left] & 0x7fffffff) * 3 + 1]
                            : smallActors[1 + (eventRecords[left] & 0x7fffffff) * 3 + 1]),
                            false, 0);
                    if (getEventsLeft() > 2) {
                        final int right = left - 1;
                        final int rightX = centerX + (heroWidth >> 1) + 1
                                + (((eventRecords[right] & 0x80000000) == Integer.MIN_VALUE ? 106 : 81) >> 1);
                        drawActor(eventRecords[right], rightX,
                                75 + ((eventRecords[right] & 0x80000000) == Integer.MIN_VALUE
                                ? largeActors[1 + (eventRecords[right] & 0x7fffffff) * 3 + 1]
                                : smallActors[1 + (eventRecords[right] & 0x7fffffff) * 3 + 1]),
                                false, 0);
                    }
                }
                final int hero = optionEnabled ? Integer.MIN_VALUE : 0;
                drawActor(hero, centerX,
                        75 + ((hero & 0x80000000) == Integer.MIN_VALUE
                        ? largeActors[1 + (hero & 0x7fffffff) * 3 + 1]
                        : smallActors[1 + (hero & 0x7fffffff) * 3 + 1]), false, actorPose);
                break;
            }
            case 8: {
                tileFrameOffset(37, 0, 75, 240, 151, 70, 0);
                drawFrame(86 - (optionEnabled ? 1 : 0), 120, 226, 33, 0);
                if (getEventsLeft() > 1) {
                    final int left = min(eventRecords.length - 1, getEventsLeft() - 2);
                    final int leftImage = 86 - (((eventRecords[left] & 0x80000000) == Integer.MIN_VALUE) ? 1 : 0);
                    drawFrame(leftImage, getFrameWidth(leftImage) / 5, 226, 40, 0);
                    if (getEventsLeft() > 2) {
                        final int right = left - 1;
                        final int rightImage = 86 - (((eventRecords[right] & 0x80000000) == Integer.MIN_VALUE) ? 1 : 0);
                        drawFrame(rightImage, 240 - getFrameWidth(rightImage) / 5, 226, 36, 0);
                    }
                }
                break;
            }
            default:
                break;
        }
        // The bands above and below the play area are painted after the actors, so any part of an
        // actor drawn outside 75..226 is covered.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 75);
        graphics.fillRect(0, 226, 240, 94);
        if (sceneHasText) {
            graphics.setColor(16777215);
            drawLines(currentStyle, textBlockX, textBlockY, textScrollLine);
        }
        drawSoftKeys(-1, -1);
    }

	private static void startIntro( ) 
	{
		loadSprite( 6 );
	
		introStartTime    = -1;
		// Start position within the 454 px wrap used by drawIntro.
		introOffset = randomBetween( 0, 453 );
		introForward = randomUpTo( 1 ) == 1;
	}
	
	/**
	 * Starts the 2500 ms intro window checked by isIntroActive.
	 */
	private static void restartIntroClock( ) 
	{
		introStartTime    = timers[ 0 ];
		needsRedraw = true;
	}

	private static boolean isIntroActive( ) 
	{
		needsRedraw = true;
		return ( timers[ 0 ] - introStartTime < 2500 );
	}

	private static void drawIntro( ) 
	{
		verticalGradient( 0, 75, 240, 151, 0x06293E, 0x0082D3, 75 );
		drawFrame( 51, 0, 75, 20, 0 );
	
		// The strip moves one pixel for every 42 ms of intro age, so 2100 ms gives 50 px.
		int scrollOffset = ( timers[ 0 ] - introStartTime ) / 42;
			
		// Java's % keeps the sign of the dividend, so scrolling backward can give a negative
		// remainder, and the next step folds it into 0..453. Example: introOffset 10 scrolled back
		// by 30 gives -20, which becomes 434.
		int basePositionX = ( introOffset + ( introForward ? scrollOffset : -scrollOffset ) ) % 454;
	
		if ( basePositionX < 0 ) 
		{ basePositionX = 454 + basePositionX; }
	
		tileFrameOffset( 50, 
					   0, 
					   85, 
					   240, 
					   141, 
					   basePositionX,
					   0
					);

		// These fills black out the areas above and below the 151 px band that starts at 75; 75 +
		// 151 + 94 = 320 covers the screen.
		graphics.setColor( 0 );
		graphics.fillRect( 0, 
						   0, 
						   240, 
						   75
						 );
		graphics.fillRect( 0, 
						   226, 
						   240, 
						   94
						 );

		drawSoftKeys( -1, -1 );
	}

	private static void initResultState( ) 
	{
		loadSprite( 7 );
		
		// 7 is also the idle state. updateResultState returns false until startResultTimer moves
		// the card to 1.
		resultState= 7;
		resultAge  =-1;
		resultCountValue= 0;
	}

	private static void startResultTimer( ) 
	{
		setResultState( 1 );
	
		resultAge  = timers[ 0 ];
		needsRedraw= true;
	}

	private static boolean handleResultKey( int keys ) 
	{
		if ( ( keys & 0x8000000 ) == 0x8000000 )
		{
			setResultState( 7 );
			playSoundEffect( 38, 1 );
		
			return true;
		}

		return false;
	}

	/**
	 * Switches the result card to a new state, resetting its age clock and
	 * starting or stopping the counting sound.
	 */
	private static void setResultState( int state ) 
	{
		// Same guard as setMainState. Sound 39 is shared by the two counting states 2 and 4.
		if ( resultState == state )
		{ return; }
		
		switch( resultState )
		{ 
			case 2:
			case 4:
			{ 
				stopSoundEffect( 39 ); 
				break;
			}
		}
	
		resultState= state;
		resultAge  = timers[ 0 ];
		resultCountValue= 0;
	
		switch( resultState )
		{ 
			case 2:
			case 4:
			{
				playSoundEffect( 39, 1 ); 
				break;
			}
		}
	
		needsRedraw= true;
	}

   /**
	* Advances the result card animation. Returns {@code false} once the
	* card has been dismissed.
	*/
	private static boolean updateResultState( ) 
	{
		int elapsed = timers[ 0 ] - resultAge;
	
		switch( resultState ) 
		{
			case 1:
			{
				if ( elapsed >= 1000 )
				{ setResultState( 2 ); }
				break;
			}
	
			case 2:
			{
				int frames  = elapsed / 50;

				// A target of zero ends this state on its first update. Each 50 ms moves the shown
				// value one step, so a target of -12 takes 600 ms and shows -6 at 300 ms.
				if ( frames >= abs( ratingChange ) )
				{ setResultState( 3 ); }
				else 
				{
					// Count toward the target in the direction of its sign.
					resultCountValue= ( ratingChange < 0 )
						? -frames
						: frames;
					needsRedraw= true;
				}
				break;
			}
	
			case 3:
			{
				if ( elapsed >= 1000 )
				{
					// At or above the threshold the second row is skipped.
					int followingState= ( lastResult >= getTargetResult( ) ) 
								? 6 
								: 4;

					setResultState( followingState );
				}
				break;
			}

			case 4:
			{
				int frames = elapsed / 50;

				// Same timing as state 2, applied to the second row's target.
				if ( frames >= abs( ratingBonus ) )
				{ setResultState( 5 ); }
				else 
				{
					resultCountValue= ratingBonus < 0 
						? -frames 
						: frames;
					
					needsRedraw= true;
				}
				
				break;
			}

			case 5:
			{
				if ( elapsed >= 1000 )
				{ setResultState( 6 ); }
				break;
			}

			case 7:
			{ return false; }

			default:
				break;
		}

		return true;
	}

	private static void drawResultScreen( ) 
	{
		int shownChange= 0;
		int shownBonus= 0;
	
		if ( resultState >= 2 )
		{
			shownChange = ( resultState == 2 )
							? resultCountValue 
							: ratingChange;
		}
	
		if ( resultState >= 4 ) 
		{
			shownBonus = ( resultState == 4 )
							? resultCountValue 
							: ratingBonus;
		}
	
		// Running total shown while the rows count; a row adds nothing before it starts counting.
		// Example: baseRating 40, a finished ratingChange of 10 and a shownBonus of -3 give 47, which
		// puts the marker at 52 + 47 * 137 / 100 = 116.
		int nextValue = baseRating + shownChange + shownBonus;

		tileFrame( 37, 
				   0, 
				   0, 
				   240, 
				   320
				 );
		drawBanner( fillNumber( labels[ 108 ], getEventNumber( )  ), 
						 42 
					   );

		graphics.setColor( 0x293442 );
		graphics.fillRect( 0,
							104,
							240,
							112
						   );
		graphics.setColor( 0xBFB776 );
		graphics.drawRect( 1,
							105,
							237,
							109
						  );
	
		graphics.setColor( 0xC0CBE5 );
		drawText( 0, labels[ 109 ], 120, 111, Graphics.TOP | Graphics.HCENTER );

		graphics.setColor( 0x505E71 );
		graphics.fillRect( 2, 
						   133, 
						   236, 
						   20
				         );

		graphics.setColor( 0xC0CBE5 );
		drawText( 0, labels[ 110 ], 9, 134, Graphics.TOP | Graphics.LEFT );
		drawText( 0, formatPlain( baseRating ), 231, 134, Graphics.TOP | Graphics.RIGHT );
	
		if ( resultState >= 2 ) 
		{
			graphics.setColor( 0xC0CBE5 );
			drawText( 0, fillNumber( labels[ 111 ], getEventNumber( )  ), 9, 154, Graphics.TOP | Graphics.LEFT );
	
			graphics.setColor( shownChange == 0 
						? 0xC0CBE5 
						: ( shownChange < 0 
							? 0xE0391E 
							: 0x1EE042 
						  )
					  );

			// A zero change with baseRating at 100 shows label 112 instead of a signed number.
			drawText( 0, 
					  ratingChange == 0 && baseRating == 100 
					  	? labels[ 112 ] 
					  	: formatSigned( shownChange ), 
					  231, 
					  154, 
					  Graphics.TOP | Graphics.RIGHT 
					);
		}
	
		graphics.setColor( 0x505E71 );
		graphics.fillRect( 2, 
						   173, 
						   236, 
						   20
						 );

		// Shown only below the threshold, matching updateResultState, which skips states 4 and 5
		// otherwise.
		if ( lastResult < getTargetResult( )
					  && resultState >= 4 ) 
		{
			graphics.setColor( 0xC0CBE5 );
			drawText( 0, labels[ 113 ], 9, 174, Graphics.TOP | Graphics.LEFT );
			graphics.setColor( shownBonus == 0 
								? 0xC0CBE5 
								: ( shownBonus < 0 
									? 0xE0391E 
									: 0x1EE042 
								  )
						  	 );

			drawText( 0, formatSigned( shownBonus ), 231, 174, Graphics.TOP | Graphics.RIGHT );
		}
	
		graphics.setColor( 0xC0CBE5 );
		drawText( 0, labels[ 114 ], 120, 194, Graphics.TOP | Graphics.HCENTER );
		drawText( 0, formatPlain( nextValue ), 231, 194, Graphics.TOP | Graphics.RIGHT );
	
		// Example: with fontHeight(0) of 14 the bar sits at 320 - 15 - 23 = 282.
		int meterY= 320 - ( fontHeight( 0 ) + 1 ) - 2 - 5 - 16;

		graphics.setColor( 0x293442 );
		graphics.fillRect( 0, meterY - 5 - 2, 240, 30 );
		graphics.setColor( 0xBFB776 );
		graphics.drawRect( 1, meterY - 5 - 1, 237, 27 );

		drawFrame( 42, 52, meterY, 20, 0 );

		int leftEndX = max( 2, 12 );
		int rightEndX = min( 238, 231 );

		drawFrame( 38, leftEndX, meterY, 20, 0 );
		drawFrame( 40, rightEndX, meterY, 24, 0 );

		// Marker on the meter, scaled from percent to the meter's width.
		drawFrame( 43, 
				   52 + nextValue * 137 / 100, 
				   meterY + 8, 
				   3, 
				   0 
				 );
	
		drawSoftKeys( 44, -1 );
	}

    private static String getPlayerName() {
        loadProfile();
        // Still unloaded (storage not ready): an empty name is returned instead of the defaults.
        if (settingsState == 1) {
            return "";
        }
        return playerName;
    }

    private static String getPlayerInfo() {
        loadProfile();
        if (settingsState == 1) {
            return "";
        }
        return playerInfo;
    }

    private static int getRating() {
        return baseRating + ratingChange + ratingBonus;
    }

    private static int getEventNumber() {
        // Events run 3 per level, numbered from 1. For example, level 2, round 1 gives 3*1 + 1 + 1
        // = 5.
        return 3 * (level - 1) + roundIndex + 1;
    }

    private static int getEventsLeft() {
        // Equals 9 minus the event number. Event 5, for example, leaves 4.
        return 7 - getEventNumber() + 2;
    }
	
	/**
	 * Converte uma coordenada em pixels no indice da faixa de 32 px.
	 *
	 * @param coord Coordenada (px)
	 *
	 * @return Indice da faixa.
	 */
	private static int tileToIndex(int coord) {
		// This holds for coord >= -96. From -96 to -1 it gives bands 0..2, and from 0 up it gives 3
		// onward. Example: -40 gives 56/32 = 1, and 40 gives 3 + 1 = 4.
		return (coord < 0 ? (coord - -96) / 32 : 3 + coord / 32);
	}
	
	private static void setEvent3Phase(int phase) {
		if (gameStats[0] == phase)
			return;

		gameStats[0] = phase;
		gameStats[1] = timers[0];

		redrawRequested = true;
		cursorDirty = true;
	}

	private static void assignSlot(int slot, int kind) {
		// The kind is cleared first, so an early return when stock runs out leaves the slot empty
		// instead of keeping its old kind.
		if (modeFourFrames[(slot * 4) + 0] != -1)
			modeFourFrames[(slot * 4) + 0] = -1;

		switch (kind) {
			case 1:
				if (gameStats[18] <= 0)
					return;

				--gameStats[18];
				++gameStats[6];

				modeFourFrames[(slot * 4) + 3] = randomUpTo(2);
				break;
			case 2:
				if (gameStats[19] <= 0)
					return;

				--gameStats[19];
				++gameStats[7];

				modeFourFrames[(slot * 4) + 3] = randomUpTo(2);
				break;
		}

		modeFourFrames[(slot * 4) + 0] = kind;
		++gameStats[5];
	}

	private static boolean spawnUnit() {
		if (gameStats[2] <= 0)
			return false;

		for (int i = 0; i < 10; ++i) {
			if (cellItems[i * 6] == 0) {
				resetSprite(units[i], -144, 167, i);

				units[i].drawnFrame = 111;
				units[i].flags |= 0x80000000;
				cellItems[i * 6] = 2;

				switch (randomUpTo(2)) {
					case 1:
						cellItems[i * 6 + 5] = 80;
						break;
					case 2:
						cellItems[i * 6 + 5] = 112;
						break;
					default:
						cellItems[i * 6 + 5] = 40;
						break;
				}

				cellItems[i * 6 + 4] = 0;
				setAnimCycle(units[i], unitRightTrack);
				// The value is always 1 or 2, which is above 0, so removeUnit accepts every
				// spawned unit.
				cellItems[i * 6 + 1] = (randomUpTo(100) <= 30 ? 1 : 0) + 1;
				cellItems[i * 6 + 2] = randomBetween(6000, 15000);
				--gameStats[2];

				// Inserts the new unit at the start of the order and shifts the others
				int pos = i;
				// cellItems[unit*6+3] stores each unit's position in spareTable, and it is rewritten
				// for every entry that moves. The list stays packed, with -1 after the last entry.
				int cur = spareTable[0];

				spareTable[0] = pos;
				cellItems[pos * 6 + 3] = 0;
				pos = 1;

				while (pos < 10 && cur != -1) {
					int tmp = spareTable[pos];

					spareTable[pos] = cur;
					cur = tmp;
					cellItems[spareTable[pos] * 6 + 3] = pos;
					++pos;
				}

				return true;
			}
		}

		return false;
	}

	private static void removeUnit(int unit) {
		if (cellItems[unit * 6] == 0)
			return;
		if (cellItems[unit * 6 + 1] <= 0)
			return;

		cellItems[unit * 6] = 0;

		completeAnimation(units[unit]);

		++gameStats[2];

		int pos;
		
		// Later entries move one place left to close the gap, and their stored positions follow.
		// The freed last place becomes -1.
		for (pos = cellItems[unit * 6 + 3]; pos < 9 && spareTable[pos + 1] != -1; ++pos) {
			spareTable[pos] = spareTable[pos + 1];
			cellItems[spareTable[pos] * 6 + 3] = pos;
		}

		spareTable[pos] = -1;

		// When the first unit comes back to the pool, the next spawn is set 500 to 4500 ms from
		// now.
		if (gameStats[2] == 1)
			gameStats[3] = (gameStats[2] > 0 ? timers[0] + randomBetween(500, 4500) : -1);
	}

	/**
	 * A point on the two-leg path becomes one distance along it. The spawn point (-144, 167) gives
	 * 0, and anything below y = 199 is off the path (-1).
	 */
	private static int computeTrackPosition(int x, int y) {
		if (y > 199)
			return -1;

		int distance = x + 144;

		if (x < 80)
			distance += y - 167;
		else
			distance += 32 + (199 - y);

		return distance;
	}

	/**
	 * The track is blocked when another active unit lies within half a frame width either side of
	 * distance - offset.
	 */
	private static boolean isTrackFree(int unit, int x, int y, int offset) {
		int distance = computeTrackPosition(x, y);
		int width = getFrameWidth(units[unit].drawnFrame);
		int lo = distance - offset - width;
		int hi = distance - offset + width;

		for (int i = 0; i < 10; ++i) {
			if (i != unit && cellItems[i * 6] != 0) {
				int otherDistance = computeTrackPosition(units[i].x, units[i].y);

				if (otherDistance != -1 && lo <= otherDistance && otherDistance <= hi)
					return false;
			}
		}

		return true;
	}

	private static boolean isSlotReady(int slot) {
		int unit = modeFourFrames[(slot * 4) + 1];

		// Field +1 of a slot holds a unit index and +2 a start time. The slot is ready once that
		// unit's delay (6000 to 15000 ms, set at spawn) has passed since the start.
		return !(timers[0] < modeFourFrames[(slot * 4) + 2] + cellItems[(unit * 6) + 2]);
	}

	private static void loadLevelData() {
		levelLayout = readIntTable(0, 5534, 336, null);
		cells = readIntTable(0, 5870, 336, null);
		player = new Sprite();

		resetSprite(player, -80, 286, 0);

		player.drawnFrame = 93;
		player.flags |= 0x80000000;
		currentView = 1;

		setAnimCycle(player, cells);

		gameStats[18] = 25;
		gameStats[19] = 10;
		gameStats[20] = 0;
	}

	private static void initEvent3Units() {
		units = new Sprite[10];
		cellItems = new int[60];
		spareTable = new int[10];

		for (int i = 0; i < 10; ++i) {
			units[i] = new Sprite();
			cellItems[i * 6] = 0;
			spareTable[i] = -1;
		}

		gameStats[2] = 10;
		gameStats[3] = (gameStats[2] > 0 ? timers[0] + randomBetween(500, 4500) : -1);
		gameStats[4] = -1;
	}

	/**
	 * blob[0] is the record count. Each record is a length n followed by 2n ints. A random number
	 * of records is skipped, and the index of the next record's length is returned. Example: {3,
	 * 1, a, b, ...} with one record skipped returns 4.
	 */
	private static int skipDataBlock(int[] blob) {
		int idx = 0;

		++idx;

		int count = randomUpTo(blob[0] - 1);

		for (int i = 0; i < count; ++i) {
			int len = blob[idx++] << 1;
			idx += len;// skip
		}

		return idx;
	}

	private static void initSlots() {
		gameStats[5] = 0;
		gameStats[6] = 0;
		gameStats[7] = 0;
		gameStats[8] = 0;
		// There are 6 slots of 4 ints each: kind, unit index, start time, random variant.
		modeFourFrames = new int[24];

		int slot = 0;

		// The first three slots take kind 2 and the next three kind 1. All fields are reset to -1
		// first, because assignSlot may return early and leave them as they are.
		for (slot = 0; slot < 3; ++slot) {
			modeFourFrames[slot * 4 + 1] = -1;
			modeFourFrames[slot * 4 + 2] = -1;
			modeFourFrames[slot * 4 + 0] = -1;

			assignSlot(slot, 2);
		}

		int k = 0;
		slot = 3;

		while (k < 3) {
			modeFourFrames[slot * 4 + 1] = -1;
			modeFourFrames[slot * 4 + 2] = -1;
			modeFourFrames[slot * 4 + 0] = -1;

			assignSlot(slot, 1);
			++k;
			++slot;
		}
	}

	private static void setView(int view) {
		// Returning early here keeps the cursor's animation track from restarting when the view is
		// unchanged.
		if (currentView == view)
			return;

		currentView = view;

		switch (currentView) {
			case 1:
				setAnimCycle(player, cells);
				break;
			case 2:
				setAnimCycle(player, levelLayout);
				break;
		}
	}

    // true once the sprite has reached or passed the center of the selected slot in its move direction
    private static boolean hasReachedSelectedSlot(Sprite sprite) {
        int slotX;
        if ((slotX = gameStats[8] >= 3 ? (gameStats[8] - 3) * 32 + 16 : -((3 - gameStats[8] - 1) * 32 + 16)) == sprite.x) {
            return true;
        }
        // Direction 1 reports true once the slot is left of the sprite, and 2 once it is right of
        // it. Any other value counts as reached.
        switch (currentView) {
            case 1:
                {
                    boolean reached = false;
                    if (slotX < sprite.x) {
                        reached = true;
                    }
                    return reached;
                }
            case 2:
                {
                    boolean reached = false;
                    if (slotX > sprite.x) {
                        reached = true;
                    }
                    return reached;
                }
            default:
                return true;
        }
    }

    // moves the cursor sprite toward the selected slot while its animation is idle
    private static void advanceActiveUnit() {
        // Idle means bit 0x10000000 is clear and either bit 0x40000000 is clear or the current
        // state entry equals 1. The same test guards every unit update.
        if ((player.flags & 0x10000000) != 0x10000000
                && ((player.flags & 0x40000000) != 0x40000000 || player.track[player.flags & 0xFFFF] == 1)) {
            int slotX;
            // Slot centers lie 32 apart around x 0: slot 0 is at -80, 1 at -48, 2 at -16, 3 at 16.
            // Screen x adds 120.
            if ((slotX = gameStats[8] >= 3 ? (gameStats[8] - 3) * 32 + 16 : -((3 - gameStats[8] - 1) * 32 + 16)) == player.x) {
                if (gameStats[0] == 2) {
                    setEvent3Phase(3);
                }
                return;
            }
            int direction = 0;
            if (player.x > slotX) {
                direction = 1;
            }
            // The argument is 1 when the slot lies to the right of the cursor and 2 when it lies
            // to the left.
            setView(direction + 1);
            seekTweenLabel(player, 2);
        }
        runTweenTrack(player, 3);
        if ((player.flags & 0x10000000) != 0x10000000
                && ((player.flags & 0x40000000) != 0x40000000 || player.track[player.flags & 0xFFFF] == 1)) {
            // If the step already finished inside runTweenTrack, the next move starts in the same
            // call instead of waiting a frame.
            advanceActiveUnit();
        }
    }

    /**
     * The slot index is stored negated, so slot 0 becomes 0, which still passes the <= 0 test in
     * updateUnit. gameStats[5] counts free slots and only releaseSlot gives one back.
     */
    private static void assignUnitToSlot(int unit, int slot) {
        cellItems[unit * 6 + 1] = -slot;
        modeFourFrames[slot * 4 + 1] = unit;
        modeFourFrames[slot * 4 + 2] = -2;
        --gameStats[5];
    }

    private static void markSlotBusy(int slot) {
        modeFourFrames[slot * 4 + 2] = timers[0];
    }

    private static void markSlotPending(int slot) {
        // Only an occupied slot, whose status is an arrival time and so not negative, can be
        // marked. Slots being entered, already pending or free stay as they are.
        if (modeFourFrames[slot * 4 + 2] < 0) return;
        modeFourFrames[slot * 4 + 2] = -3;
    }

    private static void releaseSlot(int slot) {
        // Acts only on a pending slot, so repeated calls free it once and raise gameStats[5]
        // once. The unit is then switched to leaving.
        if (modeFourFrames[slot * 4 + 2] != -3) {
            return;
        }
        int idx = modeFourFrames[slot * 4 + 1];
        modeFourFrames[slot * 4 + 1] = -1;
        modeFourFrames[slot * 4 + 2] = -1;
        ++gameStats[5];
        cellItems[idx * 6 + 1] = Integer.MAX_VALUE;
    }

    // searches, from a random start, for an empty slot of the type the unit wants
    private static int findFreeSlot(int unit) {
        // gameStats[5] at 0 or below means no slot is free, so the scan is skipped.
        if (gameStats[5] <= 0) {
            return -1;
        }
        // Only a positive wanted type that is neither sentinel is used; otherwise -1. That never
        // matches, because slots of type -1 are skipped, so leaving and waiting units never get a
        // slot.
        int wantedType = cellItems[unit * 6 + 1] > 0 && cellItems[unit * 6 + 1] != Integer.MAX_VALUE && cellItems[unit * 6 + 1] != 2147483646
                ? cellItems[unit * 6 + 1] : -1;
        int count;
        // Starting at a random slot and wrapping spreads units over the matching slots, while each
        // slot is still visited exactly once.
        int slot = randomUpTo((count = modeFourFrames.length / 4) - 1);
        for (int i = 0; i < count; i++) {
            if (modeFourFrames[slot * 4] != -1 && modeFourFrames[slot * 4 + 1] == -1 && wantedType == modeFourFrames[slot * 4]) {
                return slot;
            }
            if (++slot >= count) {
                slot = 0;
            }
        }
        return -1;
    }

    /**
     * Returns false only when the unit already has this state, which lets the caller start moving.
     * Otherwise it returns true, either because a change is still pending (bit 31 set) or because
     * one just began. A new state is stored with bit 31 set and its turn label is sought;
     * applyUnitState installs the matching track once the animation is idle.
     */
    private static boolean setUnitState(int unit, int newState) {
        if (cellItems[unit * 6 + 0] == newState) return false;
        if ((cellItems[unit * 6 + 0] & (1 << 31)) == (1 << 31)) {
            return true;
        }
        cellItems[unit * 6 + 0] = newState | (1 << 31);
        switch (newState) {
            case 1: {
                seekTweenLabel(units[unit], 5);
            }
            break;
            case 2: {
                seekTweenLabel(units[unit], 6);
            }
            break;
            case 3: {
                seekTweenLabel(units[unit], 7);
            }
            break;
            case 4: {
                seekTweenLabel(units[unit], 4);
            }
            break;
        }
        return true;
    }

    /**
     * Runs only for a pending change. Clearing bit 31 first leaves the plain state value for the
     * switch and for the equality test in setUnitState.
     */
    private static void applyUnitState(int unit) {
        if ((cellItems[unit * 6 + 0] & (1 << 31)) != (1 << 31)) return;
        cellItems[unit * 6 + 0] &= ~(1 << 31);
        switch (cellItems[unit * 6 + 0]) {
            case 1: {
                setAnimCycle(units[unit], unitUpTrack);
            }
            break;
            case 2: {
                setAnimCycle(units[unit], unitRightTrack);
            }
            break;
            case 3: {
                setAnimCycle(units[unit], unitDownTrack);
            }
            break;
            case 4: {
                setAnimCycle(units[unit], unitLeftTrack);
            }
            break;
        }
    }

    private static void advanceUnit(int unit, int steps) {
        cellItems[unit * 6 + 4] += steps;
        seekTweenLabel(units[unit], 3);
    }

    /**
     * Returns true once the step count added by advanceUnit is used up.
     */
    private static boolean decrementUnitTimer(Sprite sprite) {
        int unit;
        unit = sprite.type;
        --cellItems[unit * 6 + 4];
        return (cellItems[unit * 6 + 4] <= 0);
    }

    /**
     * The route is encoded in coordinates. Units enter at x -144, walk to -80, go down to y 199
     * and walk along it toward x 80 looking for a slot; a slot is entered one row lower, at y 231.
     * Leaving units go back to y 199, walk to x 80, go up to y 167 and walk right to x 144, where
     * they are removed. Step counts are in 32-pixel units.
     */
    private static void updateUnit(int unit) {
        // act only while the unit's animation is idle
        if ((units[unit].flags & 0x10000000) != 0x10000000
                && ((units[unit].flags & 0x40000000) != 0x40000000 || units[unit].track[units[unit].flags & 0xFFFF] == 1)) {
            if (cellItems[unit * 6 + 1] <= 0) { // assigned to a slot
                int slot;

                // cellItems[unit * 6 + 1] is 0 or negative for an assigned slot (slot 0 stores 0).
                // It is Integer.MAX_VALUE once leaving, MAX_VALUE - 1 while waiting, and otherwise
                // the positive slot type the unit wants.
                slot = cellItems[unit * 6 + 1] <= 0 ? -cellItems[unit * 6 + 1] : -1;

                // modeFourFrames[slot * 4 + 2] is -2 while the unit walks in, -3 once the slot must be
                // vacated, -1 when free, and the timers[0] value at arrival while occupied.
                switch (modeFourFrames[slot * 4 + 2]) {
                    case -3: { // slot marked pending removal; exiting
                        if (!setUnitState(unit, 1)) {
                            if (!isTrackFree(unit, units[unit].x, 199, abs(units[unit].y - 199))) {
                                return;
                            }
                            releaseSlot(slot);
                            advanceUnit(unit, (units[unit].y - 199) / 32);
                        }
                    }
                    break;
                    case -2: { // moving into the slot
                        final int slotX = slot >= 3 ? (slot - 3) * 32 + 16 : -((3 - slot - 1) * 32 + 16);

                        if (units[unit].x == slotX) {
                            if (units[unit].y == 231) {
                                markSlotBusy(slot);
                                return;
                            }

                            if (!setUnitState(unit, 3)) {
                                advanceUnit(unit, (231 - units[unit].y) / 32);
                            }
                            break;
                        }
                        if (!setUnitState(unit, 2)) {
                            advanceUnit(unit, (slotX - units[unit].x) / 32);
                        }
                    }
                    break;
                    default: { // in slot
                        // Flow for the selected slot: state 3 starts the unit's animation and
                        // moves to 4, state 4 opens the track selection, and state 8 returns to 1
                        // and sends the unit away.
                        if (slot == gameStats[8]) {
                            switch (gameStats[0]) {
                                case 3: {
                                    setEvent3Phase(4);
                                    seekTweenLabel(units[unit], 10);
                                }
                                break;
                                case 4: {
                                    startTrackSelection();
                                    return;
                                }
                                case 8: {
                                    setEvent3Phase(1);
                                    markSlotPending(slot);
                                    seekTweenLabel(units[unit], 11);
                                }
                                break;
                                default:
                                    return;
                            }
                            break;
                        }
                        if (!isSlotReady(slot)) return;
                        markSlotPending(slot);
                    }
                    break;
                }
            } else if (cellItems[unit * 6 + 1] == Integer.MAX_VALUE - 1) { // waiting before leaving
                if (gameStats[4] == -2) {
                    // The first idle call after the wait is set up picks the end time, 1000 to
                    // 3000 timer units ahead.
                    gameStats[4] = timers[0] + randomBetween(1000, 3000);
                    if (!setUnitState(unit, 1)) return;
                } else {
                    if (timers[0] < gameStats[4]) return;

                    if (!setUnitState(unit, 2)) {
                        // Resetting the token to -1 lets another unit wait, while this one leaves
                        // toward x 144.
                        gameStats[4] = -1;
                        cellItems[unit * 6 + 1] = Integer.MAX_VALUE;
                        advanceUnit(unit, (144 - units[unit].x) / 32);
                    }
                }

            } else if (units[unit].x == -144) {
                if (!setUnitState(unit, 2))
                    advanceUnit(unit, (-80 - units[unit].x) / 32);

            } else if (units[unit].x == -80 && units[unit].y != 199) {
                // gameStats[4] is shared by all units: -1 means nobody waits, -2 means a unit
                // was just told to wait, and any other value is the time its wait ends. Requiring
                // -1 here keeps at most one unit waiting. A walking unit diverts when no matching
                // slot is free, or when randomUpTo(100) is at most 25.
                if (cellItems[unit * 6 + 0] == 2 && gameStats[4] == -1
                        && (findFreeSlot(unit) == -1 || randomUpTo(100) <= 25)) {
                    // decide whether to wait or walk past
                    if (randomUpTo(100) <= 25) {
                        gameStats[4] = -2;
                        cellItems[unit * 6 + 1] = Integer.MAX_VALUE - 1;
                        advanceUnit(unit, randomBetween(2, 3));
                    } else {
                        cellItems[unit * 6 + 1] = Integer.MAX_VALUE;
                        advanceUnit(unit, (144 - units[unit].x) / 32);
                    }

                } else if (!setUnitState(unit, 3)) {
                    advanceUnit(unit, (199 - units[unit].y) / 32);
                }

            } else if (units[unit].y == 199 && units[unit].x != 80) {
                int slot;

                if ((slot = findFreeSlot(unit)) != -1) {
                    assignUnitToSlot(unit, slot);
                } else if (!setUnitState(unit, 2)) {
                    advanceUnit(unit, (80 - units[unit].x) / 32);
                }
            } else if (units[unit].x == 80 && units[unit].y != 167) {
                if (!setUnitState(unit, 1))
                    advanceUnit(unit, (units[unit].y - 167) / 32);

            } else {
                if (units[unit].y != 167 || units[unit].x == 144) {
                    if (units[unit].x == 144) {
                        removeUnit(unit);
                    }
                    return;
                }
                if (!setUnitState(unit, 2)) {
                    advanceUnit(unit, (144 - units[unit].x) / 32);
                }
            }
        }

        // update unit animation
        runTweenTrack(units[unit], 2);

        if ((units[unit].flags & 0x10000000) != 0x10000000
                && ((units[unit].flags & 0x40000000) != 0x40000000 || units[unit].track[units[unit].flags & 0xFFFF] == 1)) {
            if ((cellItems[unit * 6 + 0] & (1 << 31)) == (1 << 31)) {
                applyUnitState(unit);
            }

            updateUnit(unit);
        }
    }

    /**
     * Keeps spareTable ascending by y, with cellItems[unit * 6 + 3] always holding each unit's
     * position in it. Equal y values are not swapped. Only the moved unit can be out of place, so
     * one pass in one direction is enough.
     */
    private static void reorderUnit(int unit, int prevY) {
        int y;
        // keep units sorted by depth (Y)
        if ((y = units[unit].y) < prevY) { // bubble up
            for (int i = cellItems[unit * 6 + 3] - 1; (i >= 0)
                    && (units[spareTable[i]].y > y); --i) {
                int tmp = spareTable[i]; // swap unit order in array

                spareTable[i] = spareTable[i + 1];
                spareTable[i + 1] = tmp;

                // update unit stored index
                cellItems[spareTable[i] * 6 + 3] = i;
                cellItems[spareTable[i + 1] * 6 + 3] = i + 1;
            }
        } else { // bubble down
            // -1 marks the end of the used entries, so the downward pass stops there; drawEvent3Units
            // relies on the same marker.
            for (int i = cellItems[unit * 6 + 3] + 1; i < 10; ++i) {
                if ((spareTable[i] != -1)
                        && (units[spareTable[i]].y < y)) {
                    int tmp = spareTable[i]; // swap unit order in array

                    spareTable[i] = spareTable[i - 1];
                    spareTable[i - 1] = tmp;

                    // update unit stored index
                    cellItems[spareTable[i] * 6 + 3] = i;
                    cellItems[spareTable[i - 1] * 6 + 3] = i - 1;
                } else break;
            }
        }

    }

    private static void updateAllUnits() {
        /* == Spawn Units == */
        if (timers[0] >= gameStats[3]) {

            spawnUnit();
            // The next spawn comes 500 to 4500 timer units later while gameStats[2] is positive;
            // otherwise the time is set to -1.
            gameStats[3] = (gameStats[2] > 0 ? timers[0]
                    + randomBetween(500, 4500) : -1);
        }

        /* == Update active units, re-sorting by depth when they moved == */
        for (int i = 0; i < 10; ++i)
            if (cellItems[i * 6 + 0] != 0) {
                int y;

                y = units[i].y;
                updateUnit(i);
                // State 0 means inactive, so a unit removed during its update is not re-sorted.
                if (cellItems[i * 6 + 0] != 0
                        && y != units[i].y) reorderUnit(i, y);
            }
    }

    /* == High-Level Game Logic Updates == */
    private static void updateGameLogic() {
        advanceActiveUnit();
        updateAllUnits();
    }

    /* == Cursor Input Handlers == */
    private static void moveCursorDown() { // select next slot
        int slotCount;
        if (gameStats[8] < ((slotCount = modeFourFrames.length / 4) - 1)) {
            ++gameStats[8];
        }
    }

    private static void moveCursorUp() { // select previous slot
        if (gameStats[8] > 0) --gameStats[8];
    }

    /* == Keyboard Input Handler == */
    private static void handleKeyInput(int gamePad) {
        // Keys act only while timers[3] is 0 and timers[0] is before timers[1].
        if ((timers[3] == 0) && (timers[0] < timers[1])) switch (gamePad) {
            case 65536:
                moveCursorDown();
                return;
            case 131072:
                moveCursorUp();
                return;
            case 2097152:
                snapCursorToSlot();
                break;
            default:
                break;
        }
    }

    /* == Slot Selection == */
    private static void snapCursorToSlot() {
        if (gameStats[0] != 1) return;
        int slot;

        if ((slot = tileToIndex(player.x)) < gameStats[8]) {
            gameStats[8] = tileToIndex(player.x - TILE) + 1;
        } else if (slot > gameStats[8]) {
            gameStats[8] = tileToIndex(player.x + TILE - 1) - 1;
        }

        // The cursor only commits to a slot whose unit has finished entering and is not leaving.
        // State 2 then moves the cursor there.
        if (modeFourFrames[gameStats[8] * 4 + 1] != -1
                && modeFourFrames[gameStats[8] * 4 + 2] != -2
                && modeFourFrames[gameStats[8] * 4 + 2] != -3) {
            setEvent3Phase(2);
        }
    }

    private static void configureTrack(int slot) {
        // gameStats[10] is the slot type. [11] is the offset of its range list, [12] the
        // threshold, [13] the minimum and [14] the maximum of the sweep.
        gameStats[10] = modeFourFrames[slot * 4];

        switch (gameStats[10]) {
            case 1: {
                gameStats[11] = skipDataBlock(modeOneFrames);
                gameStats[12] = 2500;
                gameStats[13] = 625;
                gameStats[14] = 10000;
            }
            break;
            case 2: {
                gameStats[11] = skipDataBlock(modeThreeFrames);
                gameStats[12] = 8000;
                gameStats[13] = 1600;
                gameStats[14] = 50000;
            }
            break;
            default:
                break;
        }

        // current upper bound of the sweep
        gameStats[15] = gameStats[14];
        // current value, starting at the minimum
        gameStats[16] = gameStats[13] + 0;

        // sweepMovingUp true means the sweep is moving up.
        sweepMovingUp = true;

        gameStats[17] = timers[0];
    }

    private static void startTrackSelection() {
        gameStats[9] = 217;

        int slotUnit;

        slotUnit = modeFourFrames[gameStats[8] * 4 + 1];
        configureTrack(gameStats[8]);
        setupSlotIcons(slotUnit);

        // track icon
        gameStats[24] = gameStats[10] == 1 ? 341
                + modeFourFrames[gameStats[8] * 4 + 3] : 336
                + ((modeFourFrames[gameStats[8] * 4 + 3]) << 1);

        setEvent3Phase(5);
    }

    private static void finishLevelStep(boolean purchased) {
        if (purchased) {
            // update remaining stores
            switch (gameStats[10]) {
                case 1:
                    --gameStats[6];
                    break;
                case 2:
                    --gameStats[7];
                    break;
                default:
                    break;
            }

            gameStats[20] += roundHundredths(gameStats[16]);
            assignSlot(gameStats[8], gameStats[10]);
        }
        setEvent3Phase(8);
    }

    private static boolean handleCursorKey(int gamePad) {
        if ((gamePad & 0x08000000) == 0x08000000) {
            // The key is reported as consumed even when the timer gate blocks the snap.
            if ((timers[3] == 0) && (timers[0] < timers[1])) snapCursorToSlot();
            return true;
        }
        return false;
    }

    private static void toggleAdvanceDirection() {
        if (isInSpeedRange()) {
            playSoundEffect(14, 1);
            modeChangePending = true;
        } else {
            playSoundEffect(15, 1);
            modeChangePending = false;
        }

        setEvent3Phase(7);
    }

    private static void handleFireKey(int gamePad) {
        if (gamePad == 2097152) toggleAdvanceDirection();
    }

    private static boolean handleToggleKey(int gamePad) {
        if ((gamePad & 0x08000000) != 0x08000000) return false;
        toggleAdvanceDirection();
        return true;
    }

    private static void drawCursor() {
        int x, y, type;

        x = 120 + player.x;
        y = player.y;
        type = player.drawnFrame;

        drawFrame(type, x, y - 19 + getFrameHeight(type), 33, 0);
        drawFrame(type + 40, x, y, 33, 0);
    }

    private static void drawEvent3Hud() {
        drawFrame(345, 18, 206, 3, 0);
        drawFrame(324, 18, 206, 20, 0);
        drawFrame(325, 18, 238, 20, 0);

        for (int i = 0, curX; i < 3; ++i) {
            // i never reaches 3, so only the left-hand formula applies, giving x 40, 72 and 104.
            curX = 120 + (i >= 3 ? (i - 3) * 32 + 16
                    : -((3 - i - 1) * 32 + 16));

            if (modeFourFrames[i * 4] != -1) { // slot occupied
                drawFrame(335 + (modeFourFrames[i * 4 + 3] << 1), curX, 237, 33, 0);
            }
        }

        drawFrame(344, 222, 206, 3, 0);
        drawFrame(328, 120, 206, 20, 0);

        int stock;
        // Stock of 0 or less shows frame 329. Otherwise the frame steps every 25/3 units: stock 1
        // to 9 gives 330, 10 to 17 gives 331, and 18 to 25 gives 332.
        drawFrame((stock = gameStats[18] + gameStats[6]) <= 0 ? 329
                : 330 + (stock - 1) * 3 / 25, 124, 236, 36, 0);
    }

    private static void drawEvent3Units() {
        boolean pathDrawn = false;
        int unit;

        for (int i = 0; i < 10 && (unit = spareTable[i]) != -1; ++i) { // draw in depth order
            int y = units[unit].y;
            // Drawing the path once, at the first unit with y >= 199, puts it over units higher up
            // and under the rest. If no unit qualifies, it is drawn after all of them.
            if (!pathDrawn && y >= 199) { // path is drawn before the first unit standing on or below it
                drawFrame(326, 120, 158, 6, 0);
                drawFrame(326, 120, 158, 10, 0);
                pathDrawn = true;
            }
            int x = 120 + units[unit].x;
            if (y < 231) {
                drawFrame(346, x, y - 5, 3, 0);
            }

            int type;
            drawFrame(type = units[unit].drawnFrame, x, y, 33, 0);
            drawFrame(type + cellItems[unit * 6 + 5], x, y - getFrameHeight(type) + 19, 33, 0);
        }

        if (!pathDrawn) {
            drawFrame(326, 120, 158, 6, 0);
            drawFrame(326, 120, 158, 10, 0);
        }
    }

    private static void drawEvent3StatusBar() {
        drawFrame(347, 0, 320, 36, 0);
        drawNumber(3, gameStats[19] + gameStats[7], 0, 50, 298, 24);

        drawFrame(348, 57, 320, 36, 0);
        drawNumber(3, gameStats[18] + gameStats[6], 0, 107, 298, 24);

        drawStatusBar(114, gameStats[20], 2);
    }

    private static void drawProgressBar() {
        tileFrame(233, 0, 286, 240, 34);
        drawFrame(234, 221, 319, 36, 0);

        // center the bar horizontally
        int x = ((240 - gameStats[9]) >> 1) - 1;
        tileFrame(375, 0, 246, 240, 40);
        drawProgressSlider(x, 259, 246);

        int labelX = x + gameStats[9] + 2;
        drawFrame(349, labelX, 277, 24, 0);
        drawNumber(3, roundHundredths(gameStats[16]), 0, labelX - 4, 294, 40);
    }

    private static void drawEvent3Background() {
        int skyHeight = getScrollOffset(42, 77);
        int skyRest = 42 - skyHeight;
        tileFrameOffset(321, 0, 0, 240, skyHeight, 0, skyRest);

        int top = 0 + skyHeight;
        int bottomY = 93 + skyRest;
        int height = 320 - top;
        tileFrame(320, 0, top, 240, height);
        drawFrame(322, 0, top + (height >> 1), 6, 0);
        drawFrame(323, 240, top, 24, 0);
        drawFrame(327, 120, 77, 33, 0);
        drawFrame(325, 120, 77, 17, 0);
        drawFrame(334, 240, bottomY, 40, 0);
        drawFrame(333, 0, bottomY, 36, 0);
    }

    private static void drawEvent3Screen() {
        drawEvent3Background();
        drawEvent3Units();
        drawEvent3Hud();
        drawCursor();
        drawEvent3StatusBar();
        drawSoftKeys(-1, -1);
    }

    private static boolean isInRanges(int value, int[] data, int offset) {
        // contents: #ranges, then (min, max) for each range

        int i = offset;
        // Layout is a count, then inclusive min and max pairs; the first match wins.
        int count = data[i++];

        for (int j = 0; j < count; ++j) {
            int min = data[i++];
            int max = data[i++];
            if ((min <= value) && (value <= max)) return true;
        }

        return false;
    }

    private static boolean isInSpeedRange() {
        if (gameStats[16] < gameStats[12]) {
            return true;
        }

        // Any value below the threshold counts as inside. Above it, the value becomes a percentage
        // of the threshold-to-maximum span. For the first track type, 6250 gives 100 * 3750 / 7500
        // = 50, which is then checked against that track's ranges.
        int value = 100 * (gameStats[16] - gameStats[12]) / (gameStats[14] - gameStats[12]);

        if (gameStats[10] == 1) {
            return isInRanges(value, modeOneFrames, gameStats[11]);
        }
        return isInRanges(value, modeThreeFrames, gameStats[11]);
    }

    // sweeps the current value up and down between the minimum and a shrinking upper bound
    private static void updateProgress() {
        int elapsed = timers[0] - gameStats[17];
        int range;
        // max(1, 3) is always 3, which splits the sweep into three speed bands. stepValue moves
        // the value by one bar pixel, e.g. 9375 / 217 = 43 for the first track type.
        int stepRange = (range = gameStats[14] - gameStats[13]) / max(1, 3);
        int stepValue = range / gameStats[9];
        while (true) {
            // Each step waits 7 timer units near the minimum and less higher up. For the first
            // track type the range is 9375 and stepRange is 3125, so the delay is 7, 6, 5, then 4
            // at the top. For both configured tracks the quotient never exceeds 3, so the delay
            // stays positive and the catch-up loop ends.
            int delay = 7 - (gameStats[16] - gameStats[13]) / stepRange;
            if (elapsed < delay) {
                return;
            }
            if (sweepMovingUp) {
                int diff;
                if ((diff = gameStats[15] - gameStats[16]) <= stepValue) {
                    gameStats[16] = gameStats[15];
                    sweepMovingUp = !sweepMovingUp;
                } else {
                    gameStats[16] += stepValue;
                }
            } else {
                int diff;
                if ((diff = gameStats[16] - gameStats[13]) <= stepValue) {
                    gameStats[16] = gameStats[13];
                    sweepMovingUp = !sweepMovingUp;
                    // Each time the value falls back to the minimum, the upper bound drops by 15
                    // steps (645 for the first track type). It never drops below the threshold in
                    // gameStats[12], so the sweep keeps narrowing toward that threshold.
                    gameStats[15] = max(gameStats[12], gameStats[15] - 15 * stepValue);
                } else {
                    gameStats[16] -= stepValue;
                }
            }

            // update step time
            gameStats[17] += delay;
            // gameStats[17] is advanced by the delay, not set to the current time. This keeps
            // leftover elapsed time, so a late frame runs several steps instead of drifting.
            elapsed -= delay;

            redrawRequested = true;
        }
    }

    private static void fillPercentRect(int barX, int y, int width,
                                        int height, int startPercent, int endPercent) {
        // position at start
        int x = barX + (startPercent * width) / 100, windowWidth = ((endPercent - startPercent) * width)
                / 100;

        graphics.fillRect(x, y, windowWidth, height);
    }

    private static void drawRangeBar(int barX, int barY, int barWidth,
                                     int[] data, int offset) {
        int j;
        int previous, rangeMin, rangeMax;

        graphics.setColor(0x0);

        // blank out the gaps between the ranges
        for (previous = 0, j = data[offset++]; j > 0; --j) {
            rangeMin = data[offset++];
            rangeMax = data[offset++];

            if (rangeMin > previous) {
                fillPercentRect(barX, barY, barWidth,
                        14, previous, rangeMin);
            }

            previous = rangeMax;
        }
        if (previous < 100) {
            fillPercentRect(barX, barY, barWidth, 14,
                    previous, 100);
        }
    }

    private static void drawProgressSlider(int x, int y, int markerMinY) {
        // frame
        graphics.setColor(5083035);
        graphics.fillRect(x, y, gameStats[9] + 2, 1);
        graphics.fillRect(x, y + 1, 1, 15);
        graphics.setColor(6534339);
        graphics.fillRect(x + 1, y + 14 + 1, gameStats[9] + 1, 1);
        graphics.fillRect(x + gameStats[9] + 1, y + 1, 1, 14);

        int barX = x + 1;
        int barY = y + 1;
        // Widths scale the gameStats[13]..[14] span onto gameStats[9] pixels. For the first
        // track type, 217 * 1875 / 9375 = 43 pixels lie below the threshold. The bar is blanked
        // past the current upper bound.
        int minWidth = gameStats[9] * (gameStats[12] - gameStats[13]) / (gameStats[14] - gameStats[13]);
        int boundWidth;
        int activeWidth = (boundWidth = gameStats[9] * (gameStats[15] - gameStats[13]) / (gameStats[14] - gameStats[13])) - minWidth;
        int rangeWidth = gameStats[9] - minWidth;
        int valueWidth = gameStats[9] * (gameStats[16] - gameStats[13]) / (gameStats[14] - gameStats[13]);
        int rangeX = barX + minWidth;

        mirroredGradient(barX, barY, minWidth, 14, 4653570, 16537431, 14);
        mirroredGradient(rangeX, barY, activeWidth, 14, 3707446, 2878845, 14);

        graphics.setColor(0);
        if (boundWidth < gameStats[9]) {
            graphics.fillRect(barX + boundWidth, barY, gameStats[9] - boundWidth, 14);
        }

        if (gameStats[10] == 1) {
            drawRangeBar(rangeX, barY, rangeWidth, modeOneFrames, gameStats[11]);
        } else {
            drawRangeBar(rangeX, barY, rangeWidth, modeThreeFrames, gameStats[11]);
        }

        drawFrame(376, rangeX, y + 16 - 5, 17, 0);
        // The marker's y is y - 19 but never less than markerMinY; with y 259 and 246 passed in,
        // it sits at 246.
        drawFrame(377, barX + valueWidth, max(markerMinY, y + 5 - 24), 17, 0);
    }

  private static void drawStatusLine(int centerX, int y) {
        if (isInSpeedRange()) {
            drawFrame(378, centerX, y, 17, 0);
            y += 30 + 2;
            int value = roundHundredths(gameStats[16]);
            // `+` binds before `>>`, so this halves the combined width of the 16-pixel icon and
            // the number. Example: a 40-pixel number starts 28 left of centerX.
            int startX = centerX - (16 + numberWidth(16, value, 0) >> 1);
            drawFrame(28, startX, y, 20, 0);
            startX += 16;
            drawNumber(16, value, 0, startX, y, 20);
            return;
        }

        drawFrame(379, centerX, y, 17, 0);
    }
  private static void setupSlotIcons(int unit) {
        switch (cellItems[unit * 6 + 5]) {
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

        gameStats[21] = 350;
        // Steps of 2 keep frame N free for its companion N + 1, which drawHudIcons draws next to
        // it. gameStats[23] uses the same pairing.
        gameStats[21] = gameStats[21] + (randomUpTo(2) << 1);

        gameStats[22] = 359;
        gameStats[22] = gameStats[22] + randomUpTo(1);

        gameStats[23] = 361;
        gameStats[23] = gameStats[23] + (randomUpTo(4) << 1);

        modeChangePending = false;
    }

  private static void drawHeaderBackdrop(int offset) {
        int verticalOffset = 25 + offset;
        // Paints the gap above the backdrop black when it is pushed down. The three tiles span 50
        // + 140 + 50 = 240.
        if (verticalOffset > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, verticalOffset);
        }

        tileFrame(371, 0, verticalOffset, 50, 221);
        tileFrame(372, 50, verticalOffset, 140, 221);
        tileFrame(373, 190, verticalOffset, 50, 221);
        drawFrame(374, 109, verticalOffset, 20, 0);
    }

  private static int measureHudOverflow() {
        int height = 0, tallest = 0;

        if (gameStats[21] != -1) {
            // Each term is an icon's height above the HUD anchor. The added offsets must match
            // those in drawHudIcons.
            height = 56 + getFrameHeight(gameStats[21]);
        }

        tallest = max(tallest, height);
        height = 0;

        if (slotIconFrame != -1) {
            height = getFrameHeight(slotIconFrame);
        }

        tallest = max(tallest, height);
        height = 0;

        if (gameStats[22] != -1) {
            height = 83 + getFrameHeight(gameStats[22]);
        }

        tallest = max(tallest, height);
        height = 0;

        if (gameStats[23] != -1) {
            height = 94 + getFrameHeight(gameStats[23]);
        }

        tallest = max(tallest, height);
        height = 0;

        if (gameStats[21] + 1 != -1) {
            height = 67 + getFrameHeight(gameStats[21] + 1);
        }

        tallest = max(tallest, height);
        height = 0;
        // Returns how far the tallest icon reaches above y 246, or 0. Callers shift the backdrop
        // and icons down by it.
        if (tallest > 246) {
            height = tallest - 246;
        }

        return height;
    }

  private static void drawHudIcons(int offset) {
        int x = 7;
        if (gameStats[0] == 5) {
            // Slides the icons in over 250 ms in mode 5. Example: 125 ms elapsed gives x 3, and x
            // stops at 7.
            x = min(7, (timers[0] - gameStats[1]) * 7 / 250);
        }

        int anchor = 246 + offset;
        if (gameStats[21] != -1) {
            drawFrame(gameStats[21], x + 63, anchor - 56, 36, 0);
        }

        if (slotIconFrame != -1) {
            drawFrame(slotIconFrame, x, anchor, 36, 0);
        }

        if (gameStats[22] != -1) {
            drawFrame(gameStats[22], x + 26, anchor - 83, 36, 0);
        }

        if (modeChangePending) {
            if (gameStats[23] + 1 != -1) {
                drawFrame(
                        gameStats[23] + 1,
                        x + 49,
                        anchor - 94,
                        36,
                        0
                );
            }
        } else if (gameStats[23] != -1) {
            drawFrame(gameStats[23], x + 49, anchor - 94, 36, 0);
        }

        if (gameStats[21] + 1 != -1) {
            drawFrame(gameStats[21] + 1, x + 22, anchor - 67, 36, 0);
        }
    }

  private static void drawBadgeRow() {
        int width = 7 + getFrameWidth(slotIconFrame);
        // Centres the badge in the span right of the slot icon. Example: icon 50 wide gives width
        // 57 and x = 57 + 91 = 148.
        int x = width + (240 - width >> 1);
        int y = 246;

        drawFrame(gameStats[24], x, y, 33, 0);
        if (gameStats[0] == 7) {
            // Places the status line 24 above the badge, but never above the top of the screen.
            y = max(y - getFrameHeight(gameStats[24]) - 24, 0);
            drawStatusLine(x, y);
        }
    }

  private static void renderPlayingFrame() {
        if (cursorDirty) {
            int overflow = measureHudOverflow();
            drawHeaderBackdrop(overflow);
            drawHudIcons(overflow);
            drawBadgeRow();
        }

        drawProgressBar();
        drawSoftKeys(-1, -1);
    }

  private static void initEvent3() {
        openDialog(1, labels[121], -1);
        // saveData[4] is a once-only flag: options are synced just the first time.
        if (saveData[4] == 0) {
            saveData[4] = 1;
            saveFlags();
            updateUnlockItems();
        }
    }

  private static void loadEvent3() {
        loadSprite(12);
        loadSprite(9);
        loadSprite(14);
        loadSoundGroup(4);
        loadSprite(11);
        gameStats = new int[25];

        gameStats[0] = 1;
        gameStats[1] = timers[0];

        loadLayouts(32);
        loadLevelData();
        initEvent3Units();
        modeOneFrames = readIntTable(0, 4854, 348, null);
        modeThreeFrames = readIntTable(0, 5202, 332, null);
        initSlots();
        keyRepeatEnabled = true;
        repeatDelay = 400;
        repeatInterval = 150;
        // Time limit compared against timers[0] in updateEvent3. gameStats[1] holds the start
        // time in that same clock.
        timers[1] = 90000;
    }

  private static void disposeEvent3() {
        modeFourFrames = null;
        modeThreeFrames = null;
        modeOneFrames = null;
        spareTable = null;

        for (int i = 0; i < 10; i++) {
            if (cellItems[i * 6] != 0) {
                completeAnimation(units[i]);
            }
            units[i] = null;
        }

        cellItems = null;
        units = null;
        completeAnimation(player);
        player = null;
        cells = null;
        levelLayout = null;
        releaseLayouts();
        gameStats = null;
        stopSoundGroupSafe(4);
    }

  private static void keyPressedEvent3(int keys) {
        switch (gameStats[0]) {
            case 1:
                handleKeyInput(keys);
                return;
            case 6:
                handleFireKey(keys);
                break;
        }
    }

  private static boolean keyHeldEvent3(int keys) {
        boolean accepted = false;

        switch (gameStats[0]) {
            case 1:
                accepted = handleCursorKey(keys);
                break;
            case 6:
                accepted = handleToggleKey(keys);
                break;
            default:
                // Outside modes 1 and 6, a code is accepted only when bit 0x8000000 is set.
                accepted = (keys & 0x8000000) == 0x8000000;
                break;
        }
        return accepted;
    }

  private static boolean updateEvent3() {
        if (dialogState == 1) {
            if (!checkDialogTimeout()) {
                if (!isSingleEvent()) {
                    openDialog(3 - (randomUpTo(1) == 1 ? 1 : 0), fillSingle(labels[122],
                            formatGrouped(variedBaseAmount())), -1);
                } else {
                    startCounter(timers);
                }
            }
            return true;
        }
        if (dialogState == 2 || dialogState == 3) {
            if (!checkDialogTimeout()) {
                startCounter(timers);
            }
            return true;
        }
        updateGameLogic();
        switch (gameStats[0]) {
            case 1:
                redrawRequested = true;
                cursorDirty = true;
                // In mode 1 the round ends when time runs out, or when all four counters have
                // reached zero.
                if (dialogState != 5 && dialogState != 6) {
                    if (timers[0] >= timers[1]) {
                        openDialog(6 - (randomUpTo(1) == 1 ? 1 : 0), labels[123], 3000);
                    } else if (gameStats[18] <= 0
                            && gameStats[19] <= 0
                            && gameStats[6] <= 0
                            && gameStats[7] <= 0) {
                        openDialog(6 - (randomUpTo(1) == 1 ? 1 : 0), labels[124], 3000);
                    }
                } else {
                    return checkDialogTimeout();
                }
                break;
            case 6:
                updateProgress();
                break;
            case 5:
                // Mode 5 lasts 250 of timers[0] from the start time in gameStats[1], matching
                // the slide-in in drawHudIcons.
                if (timers[0] - gameStats[1] >= 250) {
                    setEvent3Phase(6);
                    gameStats[17] = timers[0];
                }
                redrawRequested = true;
                cursorDirty = true;
                break;
            case 7:
                if (timers[0] - gameStats[1] >= 2000) {
                    finishLevelStep(isInSpeedRange());
                }
                break;
            default:
                redrawRequested = true;
                cursorDirty = true;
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

  private static void paintEvent3() {
        switch (gameStats[0]) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
                drawEvent3Screen();
                return;
            case 6:
            case 5:
            case 7:
                renderPlayingFrame();
                return;
            default:
                return;
        }
    }

    // Visible height of the top strip (height px) drawn above the shop; nothing scrolls it here, so all of it.
    private static int getScrollOffset(final int height, final int limit) {
        return min(height, limit);
    }

	private static void initMainState( ) 
	{
		mainState       = 4;
		mainText        = -1;
		mainTextProgress= 0;

		int scoreThreshold = getTargetResult( );

		// The target always lands on the other side of the threshold from lastResult. At or above
		// the threshold it falls between 90% of one less and one less; below it, between the
		// threshold and 110% of it. With a threshold of 50 that is 44..49 or 50..55, since integer
		// division truncates.
		mainTextMax= ( lastResult >= scoreThreshold ) 
					  ? randomBetween( 90 * ( scoreThreshold - 1  ) / 100, 
					  				   ( scoreThreshold - 1  ) )
					  : randomBetween( scoreThreshold, 
					  				   110 * scoreThreshold / 100 
					  				 );
	}

	private static void startCountUp( ) 
	{
		setMainState( 1 );

		needsRedraw = true;
	}

	private static boolean handleConfirmKey( int keys ) 
	{
		if ( ( keys & 0x8000000 )  == 0x8000000 ) 
		{
			setMainState( 4 );
			
			playSoundEffect( 37, 1  );
			
			return true;
		}
		
		return false;
	}

	private static void setMainState( int state ) 
	{
		// Re-entering the same state is ignored, so the counting sound is not restarted and the
		// clock is kept.
		if ( mainState == state ) 
		{ return; }
	
		// States 1 and 2 share sound 36. It is stopped on leaving either state and started on
		// entering either, so moving from 1 to 2 restarts it.
		switch( mainState ) 
		{
			case 1:
			case 2:
			{
				stopSoundEffect( 36  );
				break;
			}
		}
	
		mainState= state;
		mainText = timers[ 0 ];
		mainTextProgress= 0;
	
		switch( mainState ) 
		{
			case 1:
			case 2:
			{
				playSoundEffect( 36, 1  );
				break;
			}
		}
	}

	private static boolean updateMainState( ) 
	{
		int elapsed = timers[ 0 ] - mainText;
	
		switch( mainState ) 
		{
			case 4:
				// State 4 is both the starting state set by initMainState and the state the
				// confirm key reaches, and it is the only state that lets the flow move on. Any
				// other state, including 3, keeps returning true.
				return false;
	
			case 1:
			{
				// A lastResult of zero ends the count at once. Otherwise the count runs linearly
				// over 1500 ms: with lastResult 300, 750 ms shows 150.
				if ( ( lastResult == 0 ) 
				 	|| ( elapsed >= 1500 ) 
				 ) 
				{ setMainState( 2 ); }
				else
				{ mainTextProgress= elapsed * lastResult / 1500; }
	
				needsRedraw = true;
				break;
			}
	
			case 2: 
			{
				if ( elapsed >= 1500) 
				{ setMainState( 3 ); }
				else 
				{ mainTextProgress= elapsed * mainTextMax / 1500; }
	
				needsRedraw = true;
				break;
			}
		}
	
		return true; 
	}

	/**
	 * Draws a bordered panel split into a gradient upper row and a black
	 * lower row, each with its text centred on the screen.
	 *
	 * @param topText       text drawn in the upper row
	 * @param bottomText    text drawn in the lower row
	 * @param x             panel left edge
	 * @param y             panel top edge
	 * @param w             panel width
	 * @param totalH        total panel height
	 * @param topH          height of the upper row
	 * @param bottomH       height of the lower row
	 * @param reversed      reverses the direction of the upper gradient
	 */
	private static void drawOptionPair( String topText, 
										String bottomText, 
										int x, 
										int y, 
										int w, 
										int totalH, 
										int topH, 
										int bottomH, 
										boolean reversed
									  )
	{
		graphics.setColor( 0xBFB776 );
		drawBorder( 1, x, y, w, totalH );
	
		// Skips the border's top row so the fill starts inside it.
		y++;

		horizontalGradient( x + 1,
								y,
								w - 2,
								topH,
								reversed ? 0xECE5A3 : 0x908A4B,
								reversed ? 0x908A4B : 0xECE5A3,
								30
							  );
	
		graphics.setColor( 0 );
		drawText( 0, topText, 120, y + 5, Graphics.TOP | Graphics.HCENTER );
	
		// The one-pixel divider sits directly under the upper row, and the lower row starts after
		// it.
		int dividerY = y + topH;
		graphics.setColor( 0xBFB776 );
		graphics.fillRect( x + 1,
						   dividerY, 
						   w - 2, 
						   1
				         );
	
		int bottomFillY = dividerY + 1;
	
		graphics.setColor( 0 );
		graphics.fillRect( x + 1,
						   bottomFillY,
						   w - 2, 
						   bottomH
						 );
	
		graphics.setColor( 0xFFFFFF );
		drawText( 0, bottomText, 120, bottomFillY + 5, Graphics.TOP | Graphics.HCENTER );
	}

	private static void drawMainScreen( )
	{
		// Same black bands as in drawIntro, around the 151 px tiled area.
		graphics.setColor( 0 );
		graphics.fillRect( 0, 
						   0, 
						   240, 
						   75 
						 );
		graphics.fillRect( 0, 
						   226, 
						   240, 
						   94
						 );

		tileFrame( 37, 
					0, 
					75, 
					240, 
					151 
				  );
	
		int playerValue   = 0;
		int rivalValue= 0;
	
		playerValue   = ( mainState == 1 ) 
						? mainTextProgress 
						: lastResult;
	
		if ( mainState >= 2 )
		{
			rivalValue = ( mainState == 2 ) 
							? mainTextProgress 
							: mainTextMax;
		}
	
		drawOptionPair( getPlayerInfo( ), 
						formatEventResult( playerValue ), 
						0, 
						75,
						225, 
						59, 
						28, 
						28, 
						false
					  );

		drawFrame( 0, 
				   1, 
				   133, 
				   36, 
				   0
				 );
	
		drawOptionPair( labels[ 38 ], 
						formatEventResult( rivalValue ), 
						15, 
						167, 
						225, 
						59, 
						28, 
						28, 
						true
					  );

		drawFrame( 1, 
				   239, 
				   225, 
				   40, 
				   0
				 );
		
		drawSoftKeys( 44, -1 );
	}

	private static void handleTitleSelect( ) 
	{
		switch( optionsCursor )
		{
			case 0:
			{
				playSoundEffect( 34, 1 );
	
				setPlayerName( enterName( getPlayerName( )  ) );
				break;
			}
	
			case 1: 
			{
				playSoundEffect( 34, 1  );
				
				setPlayerInfo( enterName( getPlayerInfo( )  ) );
				break;
			}
		}
	}

	private static void initOptions( ) 
	{
		loadSprite( 3 );
		loadSprite( 8 );
	
		loadSprite( 4 );
		
		loadSprite( 9 );
		resetNameEntry( );
	
		optionsCursor= 0;
		keyRepeatEnabled= false;
		needsRedraw= true;
	}

	/** Key handling for moving the focus on the title menu. */
	private static void keyPressedOptions( int keys ) 
	{
		// Whole key values are matched, so a combination of keys does nothing here. 1048576 steps
		// forward and 2097152 steps back through the three entries, wrapping at each end.
		switch( keys )
		{
			case 65536:
			case 131072: 
			{
				toggleOption();
				needsRedraw= true;
	
				break;
			}
	
			case 1048576: 
			{
				optionsCursor++;
		
				if ( optionsCursor >= 3 )
				{ optionsCursor = 0; }
				
				needsRedraw= true;
		
				break;
			}
	
			case 2097152: 
			{
				optionsCursor--;
		
				if ( optionsCursor < 0 )
				{ optionsCursor= 2; }
				
				needsRedraw= true;
		
				break;
			}
		}
	}

	private static boolean keyHeldOptions( int keys ) 
	{
		if ( ( keys & 0x8000000 ) == 0x8000000 ) 
		{
			switch( optionsCursor ) 
			{
				case 0:
				case 1:
				{
					handleTitleSelect( );
					return true;
				}
	
				case 2: 
				{
					playSoundEffect( 35, 1 );
					// -1 matches none of the three entries, so nothing is highlighted and the
					// confirm key is no longer handled here.
					optionsCursor= -1;
	
					return true;
				}
			}
		} 
		else if ( ( keys & 0x10000000 ) == 0x10000000 ) 
		{
			raiseMenu( );
			return true;
		}
	
		return false;
	}

	/**
	 * Draws the four L-shaped corner marks around a selected field.
	 */
	private static void drawCornerMarks( int x, int y, int w, int h )
	{
		// Each horizontal arm is armLength pixels long. The vertical arms are one pixel shorter and start
		// past the horizontal one, so each corner pixel is drawn only once.
		int armLength = 8;
		graphics.setColor( 0x00BFF3 );
	
		// Top-left.
		graphics.fillRect(x, y, armLength, 1);      
		graphics.fillRect(x, y + 1, 1, armLength - 1);
	
		// Bottom-left.
		graphics.fillRect(x, y + h - 1, armLength, 1);      
		graphics.fillRect(x, y + h - armLength, 1, armLength - 1);
		
		// Top-right.
		graphics.fillRect(x + w - armLength, y, armLength, 1);      
		graphics.fillRect(x + w - 1, y + 1, 1, armLength - 1);
	
		// Bottom-right.
		graphics.fillRect(x + w - armLength, y + h - 1, armLength, 1);      
		graphics.fillRect(x + w - 1, y + h - armLength, 1, armLength - 1);
	}

	private static void paintOptions( ) 
	{
		verticalGradient( 0, 
							  0, 
							  240,
							  320,
							  0x464212,
							  0xB8AE6D,
							  80  
						    );

		graphics.setColor( 0xB8AE6D );
		
		drawBorder( 1,
						1,
						1,
						238,
						318 
					  );
	
		// The layout is fixed: imageH 126, freeSpace 78, imageTop 51 and frameH 128.
		int imageH = min( 204, 126 );
		int freeSpace = 320 - ( 116 + imageH );
		int imageTop = 12 + ( freeSpace >> 1 );
		int frameH = imageH + 2;
	
		graphics.setColor( 0xB8AE6D );
		drawBorder( 1, 
						51, 
						imageTop, 
						139, 
						frameH 
					  );

		graphics.setColor( 0 );
		graphics.fillRect( 190, 
						   imageTop + 1, 
						   1, 
						   frameH 
						 );
		graphics.fillRect( 52, 
						   imageTop + frameH, 
						   138, 
						   1 
						 );
	
		// Moves inside the one-pixel border so the tiles do not cover it.
		imageTop++;

		tileFrame( 37, 
					52,
					imageTop,
					137,
					imageH 
				  );
	
		drawAnchoredFrame( 86 - ( optionEnabled ? 1 : 0 ), 
						   120, 
						   imageTop,
						   17,
						   optionEnabled ? 137 : 110,
						   imageH,
						   0,
						   0 
						 );
	
		int spriteY = imageTop + ( imageH >> 1 );

		drawFrame( 87, 
				   44, 
				   spriteY, 
				   10, 
				   0 
				 );

		drawFrame( 88, 
				   197, 
				   spriteY, 
				   6, 
				   0 
				 );
	
		// With the numbers above, boxY0 is 52 + 126 + 1 + 10 + 39 = 228. The second field sits 32
		// below at 260 and the play button at 292.
		int boxY0 = imageTop + ( imageH + 1 + 10 + ( freeSpace >> 1 ) );
		int labelW = max( getTextWidth( 0, labels[ 80 ] ),
							 getTextWidth( 0, labels[ 81 ] )
						   );
		// The field is capped so that label, 2 px gap and field fit in 240 with 10 px to spare.
		// Example: labelW 60 caps the field at 168, and labelRight is then 60 + (240 - 230) / 2 =
		// 65.
		int inputW = min( inputFieldWidth, 240 - ( 10 + labelW + 2 ) );
		// Labels are right-aligned so that label and field together are centred.
		int labelRight = labelW + ( ( 240 - ( labelW + 2 + inputW ) ) >> 1 );
		int inputX = labelRight + 2;

		boolean player = false;
		
		if ( optionsCursor == 0 )
		{
			player = true;
		}

        int playerSelected = player ? 1 : 0;
		
		graphics.setColor( ( playerSelected != 0 ) 
										? 0x00BFF3 
										: 0xFFFFFF
							 );
		drawText( 0, 
				  labels[ 80 ], 
				  labelRight, 
				  boxY0 + 2, 
				  Graphics.TOP | Graphics.RIGHT 
				);

		if ( ( playerSelected != 0  )
						&& ( nameEntryOpen ) 
				 ) 
		{ drawInputField( inputX, boxY0, inputW, 0x464212 ); }
		else
		{ drawTextField( getPlayerName( ), inputX, boxY0, inputW, 0x464212 ); }

		if ( playerSelected != 0 ) 
		{ drawCornerMarks( inputX, boxY0, inputW, 22 ); }

		int boxY1 = boxY0 + 32;

		boolean email = false;
	
		if ( optionsCursor == 1 ) 
		{ email = true; }
	
		int emailSelected= email ? 1 : 0;

		graphics.setColor( ( emailSelected != 0  )
										? 0x00BFF3
										: 0xFFFFFF
							);
			
		drawText( 0,
			      labels[ 81 ], 
			      labelRight,
			      boxY1 + 2,
			      Graphics.TOP | Graphics.RIGHT 
				);
	
		if ( ( emailSelected != 0  )
						&& ( nameEntryOpen ) 
				 ) 
		{ drawInputField( inputX, boxY1, inputW, 0x464212 ); }
		else
		{ drawTextField( getPlayerInfo( ), inputX, boxY1, inputW, 0x464212 ); }
	
		if ( emailSelected != 0 )
		{ drawCornerMarks( inputX, boxY1, inputW, 22 ); }

		int backPanelY = boxY1 + 32;
		int backPanelW = getTextWidth( 0, labels[ 78 ] ) + 4 + 2;
		int backPanelX = 120 - ( backPanelW >> 1 );

		graphics.setColor( 0 );
		drawBorder( 1,
						backPanelX,
						backPanelY, 
						backPanelW,
						24 
					  );

		// Drop shadow on the right and bottom edges.
		graphics.setColor( 0 );
		graphics.fillRect( backPanelX + backPanelW,
						   backPanelY + 1,
						   1,
						   24 
						 );
		graphics.fillRect( backPanelX + 1,
						   backPanelY + 24, 
						   backPanelW - 1, 
						   1
						 );

		boolean play= false;
	
		if ( optionsCursor == 2 )
		{ play = true; }

		int playSelected = play ? 1 : 0;

		graphics.setColor( 0x464212 );
		graphics.fillRect( backPanelX + 1,
						   backPanelY + 1,
						   backPanelW - 2,
						   22
						 );

		graphics.setColor( ( playSelected != 0 )
						? 0x00BFF3 
						: 0xFFFFFF
					   );

		drawText( 0,
				  labels[ 78 ], 
				  backPanelX + 1 + 2, 
				  backPanelY + 1 + 2, 
				  Graphics.TOP | Graphics.LEFT 
				);

		if ( playSelected != 0 )
		{ drawCornerMarks( backPanelX, 
						   backPanelY, 
						   backPanelW, 
						   24 
						 ); 
		}
	
		// In this mode the selected field shows the input bar and these soft keys take the place
		// of the usual ones. The return keeps the usual ones from being drawn over them.
		if (nameEntryOpen) 
		{
			drawSoftKeys( inputSoftKey, 59 );
			return;
		}

		drawSoftKeys( playSelected != 0 ? 58 : 79, 5 );
	}

	private static void initBriefing( ) 
	{
		startCounter( timers );

		setDialogState( 1 );
	}

	private static void prepareBriefing( int event ) 
	{
		initPanorama( );
		loadSprite( 3 );
		enterScene( );
	
		loadSprite( 5 );
	
		briefingEvent= event;
	
		dialogPhase= 0;
		timers[ 1 ]= Integer.MAX_VALUE;
	}

	private static void disposeBriefing( ) 
	{
		exitScene(  );
		releaseSprites( );
	}

    /**
	 * Returns the closing message for the current sub menu, in its singular
	 * or plural form depending on the player count.
	 */
	private static String getSubMenuTitle( ) 
	{
		switch( briefingEvent ) 
		{
			case 2:
			{
				if ( retries == 1 )
				{ return labels[ 86 ]; }

				return labels[ 89 ];
			}

			case 3:
			{
				if ( retries == 1 )
				{ return labels[ 87 ]; }

				return labels[ 90 ];
			}

			case 4:
			{
				if ( retries == 1 )
				{ return labels[ 88 ]; }

				return labels[ 91 ];
			}

			case 5:
			{ return labels[ 92 ]; }
		}

		// Any other sub menu state gives null.
		return null;
	}

	/**
	 * Switches the sub menu flow to the given phase and starts what that
	 * phase shows.
	 */
	private static void setDialogState( int phase ) 
	{
		// Re-entering the current phase is ignored, so its text and sound are not restarted.
		if ( dialogPhase == phase ) 
		{ return; }
	
		dialogPhase = phase;
	
		switch( dialogPhase )
		{
			case 1: 
			{
				startSceneStep( 1, fillNumber( labels[ 83 ], getEventsLeft( ) ), 2000 );
				startPanorama();
				playSoundEffect( 6, 1 );
				break;
			}

			case 2:
			{
				sceneStartTime= timers[ 0 ];
				lastScrollTime= sceneStartTime;
				sceneDuration= 2500;
				needsRedraw= true;
				break;
			}

			case 3:
			{ startSceneStep( 2, labels[ 84 ], 1500 ); break; }
	
			case 4:
			{ startSceneStep( 2, labels[ 85 ], 2250 ); break; }
	
			case 5: 
			{ startSceneStep( 2, getSubMenuTitle( ), 5500 ); break; }

			case 6: 
			{ startSceneStep( 2, labels[ 93 ], 1250 ); break; }
		}
	
		needsRedraw= true;
	}

	/**
	 * Advances the sub menu flow. Returns {@code false} once it has ended.
	 */
	private static boolean updateBriefing( ) 
	{
		switch( dialogPhase ) 
		{
			case 1: 
			{
				updatePanorama( );
	
				if ( timers[ 0 ]
						 - sceneStartTime 
					 < sceneDuration 
				   ) 
				{ return true; }
	
				setDialogState( 2 );
				
				return true;
			}

			case 2: 
			{
				updatePanorama( );
	
				if ( updateScene( ) ) 
				{ return true; }

				// Levels 1 and below go through phases 3 and 4; later levels go straight to 5.
				int next= ( getEventNumber( ) <= 1 )
					? 3
					: 5;

				setDialogState( next );
				return true;
			}

			case 3:
			{
				if ( updateScene( ) ) 
				{ return true; }
	
				setDialogState( 4 );
				return true;
			}

			case 4: 
			{
				if ( updateScene( ) ) 
				{ return true; }
	
				setDialogState( 5 );
				return true;
			}

			case 5: 
			{
				if ( updateScene( ) )
				{ return true; }
	
				setDialogState( 6 );
				return true;
            }

			case 6:
			{
				if ( updateScene( ) ) 
				{ return true; }
	
				setDialogState( 0 );
				// Phase 0 ends the flow, and further updates fall to the default case and keep
				// returning false.
				return false;
			}

			default:
			{
				return false;
			}
		}
	}

	private static void paintBriefing( ) 
	{
		switch( dialogPhase ) 
		{
			case 1:
			{
				drawPanorama( );
				graphics.setColor( 0 );
				graphics.fillRect( 0, 
								   0, 
								   240, 
								   75
								 );
				graphics.fillRect( 0, 
								   226, 
								   240, 
								   94 
								 );
					
				graphics.setColor( 0xFFFFFF );
				drawText( 0, 
						  fillNumber( labels[ 82 ], getEventNumber( )  ), 
						  120, 
						  264, 
						  Graphics.TOP | Graphics.HCENTER 
						);
				return;
			}

			case 2:
			{
				drawPanorama( );
				drawScene( );
				return;
			}
	
			default: 
				drawScene( );
		}
	}

	private static void initOutcome( ) 
	{
		startCounter( timers );

		// A continued game opens at the intro, step 1; otherwise the flow opens at step 8.
		setOutcomeStep( continuing
							? 1
							: 8
						    );
	}

	/**
	 * Brings up the game flow.
	 *
	 * @param event mode the flow was entered with; 5 marks a continued game
	 */
	private static void prepareOutcome( int event ) 
	{
		initPanorama( );
		
		startIntro( );

		loadSprite( 3 );
		loadSprite( 4 );
		enterScene( );
	
		initMainState( );
		initResultState( );
	
		loadSprite( 6 );
	
		// initOutcome reads this to choose step 1 or step 8.
		continuing= ( event == 5 );
	
		outcomeStep= 0;
	
		timers[ 1 ]= Integer.MAX_VALUE;
	}

	private static void disposeOutcome( ) 
	{
		exitScene(  );
		releaseSprites( );
	}

	/**
	 * Switches the game flow to {@code to}, starting what that step shows,
	 * and resets the step's age clock.
	 */
	private static void setOutcomeStep( int to ) 
	{
		// Re-entering the current step is ignored, so its sound and text are not restarted and its
		// age clock is kept.
		if ( outcomeStep == to ) 
		{ return; }
	
		outcomeStep= to;
		
		switch( outcomeStep )
		{
			case 1: 
			{
				restartIntroClock( );
				playSoundEffect( 9, 1 );
				break;
			}

			case 2:
			{ startSceneStep( 2, labels[ 94 ], 2000 ); 
				break; }

			case 3: 
			{
				startSceneStep( 2, labels[ 95 ], 2000 ); 
				break;
			}

			case 4: 
			{
				startSceneStep( 4, labels[ 96 ], 2000 ); 
				break; 
			}

			case 5:
			{ startSceneStep( 4, labels[ 97 ], 3500 ); 
				break; }

			case 6:
			{ startSceneStep( 3, labels[ 98 ], 2000 ); 
				break; }

			case 7: 
			{
				startSceneStep( 8, 
						   fillSingle( labels[ 99 ], getPlayerName( )  ), 
						   2500 
						 );
				stopAllSounds( );
				playSoundEffect( 10, 1 );
				break;
			}

			case 8: 
			{ 
				startSceneStep( 1, 
						   null, 
						   3000
						 );
				startPanorama( );
				playSoundEffect( 6, 1 );
				break;
			}

			case 9: 
			{ 
				startSceneStep( 2, 
						   labels[ 100 ], 
						   2000 
						 );
				break; 
			}

			case 10: 
			{ startCountUp( ); 
				break; }

			case 11:
			{ startSceneStep( 3, labels[ 101 ], 
				5500  
				);
				playSoundEffect( 32, 1 );
				break;
			}

			case 12:
			{ startSceneStep( 3, labels[ 102 ], 
				5500 
				  );
				playSoundEffect( 33, 1 );
				break;
			}

			case 13: 
			{
				startSceneStep( 2,
						   lastResult >= getTargetResult( )
								? fillSingle( labels[ 103 ], getPlayerInfo( )  )
								: fillSingle( labels[ 104 ], labels[ 38 ]  ), 
							2500 
						 );
				break;
			}

			case 14: 
			{
				startSceneStep( 9, labels[ 105 ], 4000 );
				playSoundEffect( 8, 1 );
				break;
			}

			case 15: 
			{
				startResultTimer( ); 
				break; 
			}

			case 16: 
			{ 
				startSceneStep( 4,
						   fillSingle( labels[ 106 ], getPlayerInfo( )  ),
						   3500
						 );
				playSoundEffect( 7, 1 );
				break;
			}

			case 17: 
			{ 
				startSceneStep( 2, 
						   labels[ 107 ], 
						   2500 
						 );
				break;
			}

		}
		
		// Every step restarts the age clock that step 18 reads, including steps with no case
		// above.
		lastInputMs= timers[ 0 ];
		needsRedraw= true;
	}

	private static boolean keyHeldOutcome( int keys ) 
	{
		switch( outcomeStep ) 
		{
			case 1:
			{
				if ( ( keys & 0x8000000 ) == 0x8000000 ) 
				{
					// Skip the intro; at or above the threshold step 2 is skipped too.
					int skip = 0;
					if ( lastResult >= getTargetResult( ) )
					{ skip = 1; }

					// Takes the same branch as the timed end of the intro in
					// updateOutcome, so skipping and waiting lead to the same step.
					setOutcomeStep( 2 + skip );
					return true;
				}
				break;
			}

			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
				return skipOnKey( keys );

			case 10:
				return handleConfirmKey( keys );

			case 15:
				return handleResultKey( keys );

			default:
			{
				if ( ( keys & 0x8000000 ) == 0x8000000 ) 
				{
					// Marks the wait as over, as read by the age check in updateOutcome.
					lastInputMs= -1;
					return true;
				}
				break;
			}
		}

		return false;
	}

	/**
	 * Advances the game flow. Returns {@code false} once the flow has
	 * finished.
	 */
	private static boolean updateOutcome( ) 
	{
		// lastInputMs is -1 only after the confirm key is pressed in a step that has no handler of
		// its own. The age then reads as Integer.MAX_VALUE, so step 18 ends on the next update
		// instead of waiting out its second.
		boolean clockRunning= ( lastInputMs != -1 );

		int age = clockRunning
				   ? timers[ 0 ] - lastInputMs 
				   : Integer.MAX_VALUE;
	
		// Step order: 1 → 2 → 4 → 6 → 7, or 1 → 3 → 5 → 7 when lastResult is at or above the
		// threshold. Step 7 goes to 11 below the threshold or 12 at or above it. Steps 8 → 9 → 10
		// → 13, then 14 → 15 or 16 → 17. Every branch ends in 18, then 0 and false.
		switch( outcomeStep ) 
		{
			case 1: 
			{
				if ( isIntroActive( ) ) 
				{ return true; }
	
				int skip = 0;
				if ( lastResult >= getTargetResult( ) )
				{ skip = 1; }

				setOutcomeStep( 2 + skip );

				return true;
			}
	
			case 2:
			{
				if ( updateScene( ) )
				{ return true; }
	
				setOutcomeStep( 4 );
				return true;
			}
	
			case 3:
			{
				if ( updateScene( ) ) 
				{ return true; }
	
				setOutcomeStep( 5 );
				return true;
			}
	
			case 4:
			{
				if ( updateScene( ) )
				{ return true; }
	
				setOutcomeStep( 6 );
				return true;
			}
	
			case 5: 
			{
				if ( updateScene( ) )
				{ return true; }
	
				setOutcomeStep( 7 );
				return true;
			}
	
			case 6:
			{
				if ( updateScene( ) )
				{ return true; }
	
				setOutcomeStep( 7 );
				return true;
			}
	
			case 7:
			{
				if ( updateScene( ) ) 
				{ return true; }
	
				int reached = 0;
				if ( lastResult >= getTargetResult( ) )
				{ reached = 1; }

				setOutcomeStep( reached + 11 );
				return true;
			}
	
			case 8:
			{
				updatePanorama( );

				if ( updateScene( ) )
				{ return true; }
	
				setOutcomeStep( 9 );
				return true;
			}
	
			case 9:
			{
				if ( updateScene( ) ) 
				{ return true; }
	
				setOutcomeStep( 10 );
				return true; 
			}
	
			case 10:
			{
				if ( updateMainState( ) ) 
				{ return true; }
	
				setOutcomeStep( 13 );
				return true;
			}
	
			case 11:
			{
				if ( updateScene( ) ) 
				{ return true; }
	
				setOutcomeStep( 18 );
				return true;
			}
	
			case 12:
			{
				if ( updateScene( ) )
				{ return true; }
	
				setOutcomeStep( 18 );
				return true;
			}
	
			case 13:
			{
				if ( updateScene( ) ) 
				{ return true; }
	
				// 14 leads on to the result card at 15; 16 leads to 17.
				int next = ( lastResult >= getTargetResult( ) )
					       ? 14
						   : 16;

				setOutcomeStep( next );
	
				return true;
			}
	
			case 14:
			{
				if ( updateScene( ) )
				{ return true; }
	
				setOutcomeStep( 15 );
				return true;
			}
	
			case 15:
			{
				if ( updateResultState( ) ) 
				{ return true; }
	
				setOutcomeStep( 18 );
				return true;
			}
	
			case 16:
			{
				if ( updateScene( ) )
				{ return true; }
	
				setOutcomeStep( 17 );
				return true;
			}
	
			case 17:
			{
				if ( updateScene( ) ) 
				{ return true; }
	
				setOutcomeStep( 18 );
				return true;
			}
	
			// Step 18 has no case in setOutcomeStep, but lastInputMs is still stamped on
			// entry, so this waits 1000 ms from entering the step.
			case 18: 
			{
				if ( age < 1000 )
				{ return true; }
	
				setOutcomeStep( 0 );
				// Step 0 ends the flow, and further updates fall to the default case and keep
				// returning false.
				return false;
			}
	
			default: 
			{
				return false;
			}
		}
	}

    private static void paintOutcome() {
        switch (outcomeStep) {
            case 1:
                drawIntro();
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
                drawScene();
                return;
            case 8:
                // State 8 paints the backdrop first so the main view is drawn over it.
                drawPanorama();
                drawScene();
                return;
            case 10:
                drawMainScreen();
                return;
            case 15:
                drawResultScreen();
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

    private static void createSprite(final int slot, final int x, final int y, final int kind) {
        sprites[slot] = new Sprite();
        resetSprite(sprites[slot], x, y, 0);
        final Sprite sprite = sprites[slot];
        int variant = 0;
        if (randomUpTo(1) == 1) {
            variant = 1;
        }
        // depth is passed to drawFrame as the image number in drawPanorama, so it picks image 48
        // or 49.
        sprite.drawnFrame = 49 - variant;
        sprites[slot].flags |= 0x80000000;
        // The mask clears bits 16..27 before the kind is stored there. startPanorama and
        // updatePanorama read it back as the animation number.
        sprites[slot].flags = (sprites[slot].flags & 0xf000ffff) | kind << 16;
    }

    private static void createSprites() {
        // max(76, 65) is 76, giving 3 near, 4 middle and 4 far sprites, 11 in all, spaced 91, 83
        // and 79 px apart. Every row starts one width off the left edge.
        final int nearCount = 344 / (max(76, 65) + 15);
        final int middleCount = 352 / (max(76, 65) + 7);
        final int farCount = 356 / (max(76, 65) + 3);
        int count = nearCount + middleCount + farCount;
        int slot = 0;
        sprites = new Sprite[count];
        int farX = -max(76, 65);
        // The far row is created first, so it is drawn first and the nearer rows overlap it.
        for (int n = 0; n < farCount; ++n, farX += max(76, 65) + 3, ++slot) {
            createSprite(slot, farX, -10, 14);
        }

        int middleX = -max(76, 65);
        for (int n = 0; n < middleCount; ++n, middleX += max(76, 65) + 7, ++slot) {
            createSprite(slot, middleX, -5, 7);
        }

        int nearX = -max(76, 65);
        for (int n = 0; n < nearCount; ++n, nearX += max(76, 65) + 15, ++slot) {
            createSprite(slot, nearX, 0, 3);
        }
    }

    private static void initPanorama() {
        loadSprite(5);
        // -1 marks a panorama that has not started; startPanorama starts the sprites only once.
        panStartTime = -1;
        verticalPan = randomUpTo(1) == 1;
        scrollY = 0;
        scrollX = 60;
        if (verticalPan) {
            if (randomUpTo(1) == 1) {
                panFrom = 112;
                panTo = 0;
            } else {
                panFrom = 0;
                panTo = 112;
            }
            scrollY = panFrom;
        } else {
            if (randomUpTo(1) == 1) {
                scrollY = ((randomUpTo(1) == 1) ? 0 : 112);
                panFrom = ((randomUpTo(1) == 1) ? 0 : 120);
            } else {
                // panTo is always 60 in horizontal mode. When panFrom equals it, updatePanorama
                // leaves scrollX unchanged.
                panFrom = scrollX;
            }
            panTo = scrollX;
            scrollX = panFrom;
        }
        createSprites();
    }

    private static void releaseSprites() {
        for (int i = 0, n = sprites.length; i < n; ++i) {
            // After this call sprites is null, so initPanorama must run again before the panorama
            // is updated or drawn.
            completeAnimation(sprites[i]);
            sprites[i] = null;
        }
        sprites = null;
    }

    private static void startPanorama() {
        if (panStartTime == -1) {
            for (int i = 0, n = sprites.length; i < n; ++i) {
                playSpriteAnim(sprites[i], (sprites[i].flags & 0xfff0000) >> 16, 22);
                initAnim(sprites[i], 360, false);
            }
            panStartTime = timers[0];
        }
        needsRedraw = true;
    }

    private static void updatePanorama() {
        final int elapsed = timers[0] - panStartTime;
        if (verticalPan) {
            // The pan interpolates linearly over 2000 ms. For example, going from 0 to 112, 500 ms
            // in gives 0 + 500 * 112 / 2000 = 28.
            scrollY = ((elapsed >= 2000) ? panTo : (panFrom + (elapsed * (panTo - panFrom)) / 2000));
        } else if (panFrom != panTo) {
            scrollX = ((panFrom > panTo) ? max(panTo, panFrom + (elapsed * (panTo - panFrom)) / 2000) : min(panTo, panFrom + (elapsed * (panTo - panFrom)) / 2000));
        }
        for (int i = 0, n = sprites.length; i < n; ++i) {
            updateFrame(sprites[i]);
            // A sprite is sent back to -76 with a new image and restarted when bit 28 of its state
            // is clear and either bit 30 is clear or its current frame id is 1.
            if ((sprites[i].flags & 0x10000000) != 268435456 && (((sprites[i].flags & 0x40000000) != 1073741824) || sprites[i].track[sprites[i].flags & 0xFFFF] == 1)) {
                sprites[i].x = -max(76, 65);
                final Sprite sprite = sprites[i];
                int variant = 0;
                if (randomUpTo(1) == 1) {
                    variant = 1;
                }
                sprite.drawnFrame = 49 - variant;
                sprites[i].flags |= 0x80000000;
                playSpriteAnim(sprites[i], (sprites[i].flags & 0xfff0000) >> 16, 22);
                initAnim(sprites[i], 360, false);
            }
        }
        needsRedraw = true;
    }

    private static void drawPanorama() {
        final int left = -scrollX;
        int ground = 226 + scrollY;
        // Drawing is clipped to the 151 px band starting at y 75; the clip is restored to the full
        // 240x320 screen afterwards.
        setClipArea(0, 75, 240, 151);
        int floorY;
        if ((floorY = ground - 17) < 226) {
            tileFrame(47, left, floorY, 360, 17);
        }
        int rowY = floorY - 37;
        for (int row = 0; row < 6; row++) {
            if (rowY < 226) {
                // Rows are 37 px tall, and once a row lies wholly above the band, every later row
                // does too.
                if (rowY + 37 <= 75) {
                    break;
                }
                int x = left;
                for (int n = 0; n < 2; n++) {
                    drawFrame(45, x, rowY, 20, 0);
                    x += 45;
                }
                x += 180;
                for (int n = 0; n < 2; n++) {
                    drawFrame(45, x, rowY, 20, 0);
                    x += 45;
                }
            }
            rowY -= 37;
        }
        int topY;
        if ((topY = floorY - 222) < 226) {
            drawFrame(44, left + 90, topY, 20, 0);
        }
        if (topY > 75) {
            // This is a ceiling of (topY - 75) / 37. For example, topY 150 gives 74 / 37 + 1 = 3
            // rows: the first two use image 45 and the rest use image 46.
            int rows = (topY - 75 - 1) / 37 + 1;
            int y = topY;
            int row;
            for (row = 0; row < min(2, rows); row++) {
                int x = left;
                for (int n = 0; n < 8; n++) {
                    drawFrame(45, x, y, 36, 0);
                    x += 45;
                }
                y -= 37;
            }
            for (; row < rows; row++) {
                int x = left;
                for (int n = 0; n < 8; n++) {
                    drawFrame(46, x, y, 36, 0);
                    x += 45;
                }
                y -= 37;
            }
        }
        int spriteTop;
        if ((spriteTop = ground - 10 - max(23, 25)) < 226) {
            for (int i = 0, n = sprites.length; i < n; ++i) {
                final int x = sprites[i].x - scrollX;
                final int y = 226 + sprites[i].y + scrollY;
                drawFrame(sprites[i].drawnFrame, x, y, 36, 0);
            }
        }
        setClipArea(0, 0, 240, 320);
        graphics.setColor(0);
        // The scene is 360 px wide, so any part of the view outside 0..360 is blanked.
        if (left > 0) {
            graphics.fillRect(0, 75, left, 151);
        }
        int right;
        if ((right = 360 - scrollX) < 240) {
            graphics.fillRect(right, 75, 240 - right, 151);
        }
        drawSoftKeys(-1, -1);
    }

    /**
     * All profile setters are ignored until the profile has loaded, so a later load cannot
     * overwrite an edit. A successful edit marks the profile dirty for saveProfile.
     */
    private static void toggleOption() {
        if (settingsState == 1) {
            return;
        }
        optionEnabled = !optionEnabled;
        settingsState = 2;
    }

    private static void setPlayerName(String name) {
        if (settingsState == 1) {
            return;
        }
        playerName = name;
        settingsState = 2;
    }

    private static void setPlayerInfo(String info) {
        if (settingsState == 1) {
            return;
        }
        playerInfo = info;
        settingsState = 2;
    }

    private static String formatEventResult(int value) {
        switch (isSingleEvent() ? singleEvent : level > 2 ? 5 : eventOrder[roundIndex]) {
            case 2:
                return formatHundredths(value);
            case 3:
                return formatGrouped(value);
            case 4:
                return formatHundredths(value);
            case 5:
                return formatPlain(value);
            case 6:
                return formatThousands(value);
            default:
                return null;
        }
    }

    private static void dismissMenu() {
        stopSoundGroupSafe(1);
        GameScreen.menuUp = false;
        restart();
    }

    private static void endRunForMenu() {
        stopSession();
        loadSprite(2);
        loadSoundGroup(1);
        playSoundEffect(5, 1);
    }

    private static boolean tryKeyAction(final int keys) {
        boolean handled;
        // An action that no handler takes is still consumed, through openGameMenu and a sound.
        if (!(handled = keyHeldScreen(keys)) && (keys & 0xFF000000) != 0x0) {
            openGameMenu();
            handled = true;
            playSoundEffect(30, 1);
        }
        return handled;
    }

    private static boolean processPendingKeys() {
        final int pendingKeys;
        if ((pendingKeys = getPendingKeys()) != 0) {
            // Actions win over directions; a direction is handled only when no action was taken.
            if ((pendingKeys & 0xFF000000) != 0x0 && tryKeyAction(pendingKeys & 0xFF000000)) {
                return true;
            }
            if ((pendingKeys & 0xFF0000) != 0x0) {
                keyPressedScreen(pendingKeys & 0xFF0000);
                return true;
            }
        }
        return false;
    }

    /**
     * A new press acts at once rather than waiting for the first repeat.
     */
    private static void playKeyPressed(final int key) {
        updateKeyRepeat();
        startKeyRepeat(key);
        processPendingKeys();
    }

    /**
     * While menuUp is true nothing advances and false is returned. The clock is synced before
     * keyRepeatDue, which compares against timers[0].
     */
    private static boolean tickFrame() {
        if (GameScreen.menuUp) {
            return false;
        }
        syncTimer(GameScreen.timers);
        updateKeyRepeat();
        if (keyRepeatDue()) {
            processPendingKeys();
        }
        updateScreen();
        GameScreen.lastTick = GameScreen.timers[0];
        if (GameScreen.cursorDirty) {
            GameScreen.redrawRequested = true;
        }
        return true;
    }

    private static void finishFrame() {
        paintState();
        GameScreen.cursorDirty = false;
    }



  private static void showResultScreen(int step) {
    summaryStep = step;
    // Mode 3 shows no text.
    if (summaryStep != 3) {
      String text = summaryStep == 1 ? labels[40]
          : challengeWon ? labels[43] : labels[39];
      int lines = 1;
      // Grow the text box one line at a time until the whole text fits.
      while (true) {
        layoutText(0, text, 0, 162,
          240, lines * 18, 0, 0, 15, true);
        if (textScrollLine < maxScroll) {
          lines++;
        } else {
          // If the grown box runs past the area above the side panel, it is moved up by the
          // overflow. Example: 12 lines end at 378. With a limit of 299 the top moves to 83.
          if (162 + (lines * 18) > 319 - fontHeight(0)) {
            layoutText(0, text, 0,
              162 - ((162 + (lines * 18)) - (319 - fontHeight(0))),
              240, lines * 18, 0, 0, 15, true);
            return;
          }
          return;
        }
      }
    }
  }


  private static void initSummary() {
    loadSprite(2);
    showResultScreen(canRetry() ? 1 : 2);
  }


  private static void requestRepaint() {
    redrawRequested = true;
  }


  private static boolean keyHeldSummary(int keys) {
    switch (summaryStep) {
      case 1:
        if ((keys & 134217728) == 134217728) {
          useRetry();
          showResultScreen(3);
          return true;
        }
        // Goes to mode 2 without calling useRetry.
        if ((keys & 268435456) == 268435456) {
          showResultScreen(2);
          redrawRequested = true;
          return true;
        }
        break;
      case 2:
        if ((keys & 134217728) == 134217728
            || (keys & 268435456) == 268435456) {
          showResultScreen(3);
          return true;
        }
        break;
    }
    return false;
  }


  private static void paintSummary() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    drawBackdrop(30);
    if (summaryStep != 3) {
      graphics.setColor(0xFFFFFF);
      drawLines(currentStyle, textBlockX, textBlockY,
          textScrollLine);
    }
    if (summaryStep == 1) {
      drawSoftKeys(41, 42);
    } else {
      drawSoftKeys(44, -1);
    }
  }


  private static void initHighScores() {
    int levelValue = 0;
    boolean twoRows = false;
    switch (resultType < 0 ? -resultType - 1 : resultType) {
      case 0:
        levelValue = challengeWon ? 1 : -1;
        twoRows = true;
        break;
      case 5:
        levelValue = bestTime;
        twoRows = true;
        break;
    }
    String name = enterName(getPlayerName());
    int position = insertScoreEntry(
        resultType < 0 ? -resultType - 1 : resultType,
        name,
        score, levelValue, 0, null);
    showScores();
    // In tables 0 and 5 each entry takes two rows, so the index is doubled. The cursor then steps
    // down until that row is on the page.
    int row = twoRows ? position << 1
        : position;
    for (int stepsLeft = row >= linesPerPage
        ? (row - linesPerPage) + 1 : 0; stepsLeft > 0; stepsLeft--) {
      scrollStep(2);
    }
  }

    /**
     * Writes the profile only while it is dirty (settingsState 2). Success moves it to 3. A failed
     * write leaves it at 2, so a later call tries again.
     */
    private static void saveProfile() {
        if (settingsState != 2) {
            return;
        }
        try {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            // The write order must match the read order in loadProfile.
            dataOutput.writeBoolean(optionEnabled);
            dataOutput.writeUTF(playerName);
            dataOutput.writeUTF(playerInfo);
            byte[] data = byteOutput.toByteArray();
            byteOutput = null;
            dataOutput = null;
            if (data != null && saveRecord("bizdata", data)) {
                settingsState = 3;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the campaign so it can resume at nextScreen. saveData[2] is cleared first, so the
     * Continue item is disabled unless the record is written.
     */
    private static void saveGame(int nextScreen) {
        saveData[2] = 0;
        try {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            int length = eventRecords.length;
            // Layout: record count, the records, the 3 event-order entries, then roundIndex,
            // level, score, baseRating, retries, ratingChange, nextScreen. loadGame reads them
            // back in this order.
            dataOutput.writeInt(length);
            for (int i = 0; i < length; i++) {
                dataOutput.writeInt(eventRecords[i]);
            }
            for (int i = 0; i < 3; i++) {
                dataOutput.writeInt(eventOrder[i]);
            }
            dataOutput.writeInt(roundIndex);
            dataOutput.writeInt(level);
            dataOutput.writeInt(score);
            dataOutput.writeInt(baseRating);
            dataOutput.writeInt(retries);
            dataOutput.writeInt(ratingChange);
            dataOutput.writeInt(nextScreen);
            byte[] data = byteOutput.toByteArray();
            byteOutput = null;
            dataOutput = null;
            if (data != null && saveRecord("bizgame", data)) {
                saveData[2] = 1;
            }
        } catch (Exception e) {
        }
        // Runs whether or not the write succeeded, so the stored flag and the menu always reflect
        // saveData[2].
        saveFlags();
        updateContinueItem();
    }

    /**
     * The profile is loaded before a run starts. The event order is shuffled per run. The rating
     * starts at 50 with 2 retries.
     */
    private static void resetGame() {
        loadProfile();
        buildActorOrder();
        shuffle(eventOrder, 0, eventOrder.length - 1);
        roundIndex = 0;
        level = 1;
        score = 0;
        // previousScore is the value a retry of event 5 restores.
        previousScore = score;
        baseRating = 50;
        retries = 2;
        ratingChange = 0;
        ratingBonus = 0;
        challengeWon = false;
    }

    /**
     * resetGame runs first, so a missing or short record leaves the defaults in place. Resuming
     * goes to the briefing (7) unless the record names another screen.
     */
    private static void loadGame() {
        resetGame();
        int nextScreen = 7;
        byte[] data;
        if ((data = loadRecord("bizgame")) != null) {
            try {
                byteInput = new ByteArrayInputStream(data);
                dataInput = new DataInputStream(byteInput);
                int count = dataInput.readInt();
                for (int i = 0; i < count; i++) {
                    eventRecords[i] = dataInput.readInt();
                }
                for (int i = 0; i < 3; i++) {
                    eventOrder[i] = dataInput.readInt();
                }
                roundIndex = dataInput.readInt();
                level = dataInput.readInt();
                score = dataInput.readInt();
                baseRating = dataInput.readInt();
                retries = dataInput.readInt();
                ratingChange = dataInput.readInt();
                nextScreen = dataInput.readInt();
                byteInput = null;
                dataInput = null;
            } catch (Exception e) {
            }
        }
        switchScreen(nextScreen);
        // gameState is set after switchScreen, so it applies to the resumed screen.
        gameState = 2;
    }

    /**
     * Event 5 multiplies the score rather than adding to it, so its retry restores the score from
     * before that event. Other events keep the score.
     */
    private static boolean useRetry() {
        if (!canRetry()) {
            return false;
        }
        ratingBonus = 0;
        if ((isSingleEvent() ? singleEvent : level > 2 ? 5 : eventOrder[roundIndex]) == 5) {
            score = previousScore;
        }
        retries--;
        // State 3 tells the summary screen to replay instead of ending the run.
        gameState = 3;
        return true;
    }

    private static boolean canRetry() {
        // Retries apply only in a campaign, only from the summary (state 4), only with retries
        // left, and never after the challenge is won.
        return !isSingleEvent() && gameState == 4 && retries > 0 && !challengeWon;
    }

    /**
     * In a campaign, a new run starts only from idle (state 1) and opens the options screen first.
     * Otherwise the current screen is simply re-entered.
     */
    private static void restart() {
        if (!isSingleEvent()) {
            if (gameState == 1) {
                resetGame();
                switchScreen(1);
                // The run is under way, so a later call only re-enters its screen.
                gameState = 2;
            }
        } else {
            resetGame();
        }
        enterScreen();
    }

    private static void stopSession() {
        leaveScreen();
        gameState = 1;
        singleEvent = -1;
        eventRecords = null;
    }

    /**
     * Selecting the current id does nothing. Because enterScreen also requires an inactive screen,
     * an active screen is never re-initialised this way.
     */
    private static void switchScreen(int id) {
        if (id == screenId) {
            return;
        }
        leaveScreen();
        screenId = id;
    }

    private static void startSingleEvent(int id) {
        switchScreen(id);
        // Set after the switch, so it records the screen actually selected.
        singleEvent = screenId;
    }

    /**
     * The finished event's change is folded into baseRating before being cleared. After every
     * third round the level rises and the order is reshuffled.
     */
    private static void advanceEvent() {
        baseRating = getRating();
        ratingChange = 0;
        ratingBonus = 0;
        roundIndex++;
        if (roundIndex >= 3) {
            level++;
            shuffleNoRepeat(eventOrder, 0, eventOrder.length - 1);
            roundIndex = 0;
        }
    }

    private static int getEventResult() {
        if (!screenActive) {
            return 0;
        }
        switch (screenId) {
            case 2:
                return gameStats[7];
            case 3:
                return gameStats[20];
            case 4:
                return gameStats[4];
            case 5:
                {
                    int percent = 0;
                    if (gameStats[2] > 0) {
                        // Guarded against zero attempts. For example, 7 of 10 gives 70, which just
                        // meets the event 5 target.
                        percent = 100 * gameStats[3] / gameStats[2];
                    }
                    return percent;
                }
            case 6:
                return bonusScore;
            default:
                return 0;
        }
    }

    private static int getHighScoreCategory() {
        if (isSingleEvent()) {
            switch (isSingleEvent() ? singleEvent : level > 2 ? 5 : eventOrder[roundIndex]) {
                case 2:
                    return 1;
                case 3:
                    return 2;
                case 4:
                    return 3;
                case 5:
                    return 5;
                case 6:
                    return 4;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Sets ratingChange from how far the result lies from the target, one point per step, with
     * integer division truncating toward zero. For example, event 2 at level 1 with result 12500:
     * reached gives +5, and (12500-9000)/1750 adds 2, so the change is +7. A result of 5500 gives
     * -10 + (-2) = -12.
     */
    private static void updateRatingChange(int result) {
        int change = 0;
        int step = 0;
        int target = getTargetResult();
        boolean reached = result >= target;
        switch (isSingleEvent() ? singleEvent : level > 2 ? 5 : eventOrder[roundIndex]) {
            case 2:
                step = level == 1 ? 1750 : 1250;
                change = reached ? level == 1 ? 5 : 10 : level == 1 ? -10 : -20;
                break;
            case 3:
                step = level == 1 ? 200 : 100;
                change = reached ? level == 1 ? 5 : 10 : level == 1 ? -10 : -20;
                break;
            case 4:
                step = level == 1 ? 2500 : 1500;
                change = reached ? level == 1 ? 5 : 10 : level == 1 ? -10 : -20;
                break;
            default:
                break;
        }
        int lowest = -baseRating;
        int extra = 0;
        if (step != 0) {
            extra = (result - target) / step;
        }
        // Clamped so baseRating + ratingChange stays within 0..100 while baseRating is in that
        // range. For example, with base 95 the change is at most +5.
        ratingChange = max(lowest, min(change + extra, 100 - baseRating));
    }

    private static void showSummary() {
        gameState = 4;
        switchScreen(9);
        enterScreen();
    }

    /**
     * Called when the active screen reports it is done; picks and enters the next screen.
     */
    private static void finishScreen() {
        switch (screenId) {
            case 1:
                saveProfile();
                switchScreen(7);
                enterScreen();
                return;
            case 2:
            case 3:
            case 4:
                // The change is computed here, before the outcome screen, so the outcome can show
                // it. It is folded into baseRating only by advanceEvent.
                updateRatingChange(getEventResult());
                break;
            case 5:
                break;
            // Screen 6 ends a campaign when the rating has dropped to 0 or below. Otherwise the
            // run moves on and is saved pointing at the next briefing.
            case 6:
                if (isSingleEvent()) {
                    score = getEventResult();
                    showSummary();
                } else if (getRating() <= 0) {
                    challengeWon = false;
                    showSummary();
                } else {
                    advanceEvent();
                    saveGame(7);
                    switchScreen(7);
                    enterScreen();
                }
                return;
            case 7:
                switchScreen(isSingleEvent() ? singleEvent : level > 2 ? 5 : eventOrder[roundIndex]);
                enterScreen();
                return;
            case 8:
                {
                    // Event 5 is the final challenge: passing or failing it ends the run. For the
                    // other events, a miss sends the run to screen 6 and a pass advances. The save
                    // is made before the switch so a resume lands on the same screen.
                    int target = getTargetResult();
                    if ((isSingleEvent() ? singleEvent : level > 2 ? 5 : eventOrder[roundIndex]) == 5) {
                        if (lastResult < target) {
                            challengeWon = false;
                            showSummary();
                        } else {
                            challengeWon = true;
                            showSummary();
                        }
                        return;
                    }
                    if (lastResult < target) {
                        saveGame(6);
                        switchScreen(6);
                    } else {
                        advanceEvent();
                        saveGame(7);
                        switchScreen(7);
                    }
                    enterScreen();
                    return;
                }
            case 9:
                // After a retry (state 3), event 5 replays its briefing and the others go to
                // screen 6. Otherwise the run is over and its save is deleted so Continue is
                // disabled.
                if (gameState == 3) {
                    int offset = 0;
                    if ((isSingleEvent() ? singleEvent : level > 2 ? 5 : eventOrder[roundIndex]) == 5) {
                        offset = 1;
                    }
                    switchScreen(offset + 6);
                    enterScreen();
                } else {
                    if (!isSingleEvent()) {
                        deleteRecord("bizgame");
                        saveData[2] = 0;
                        saveFlags();
                        updateContinueItem();
                    }
                    // Entry screen 10 opens only when the score ranks in the table.
                    if (findScoreRank(getHighScoreCategory(), score) >= 0) {
                        switchScreen(10);
                        enterScreen();
                    } else {
                        returnToMenu();
                    }
                }
                return;
            case 10:
                returnToMenu();
                return;
            default:
                return;
        }
        // Reached by events 2-5. A single event just shows its result. A campaign accumulates the
        // score and shows the outcome screen.
        lastResult = getEventResult();
        if (isSingleEvent()) {
            score = lastResult;
            showSummary();
        } else {
            previousScore = score;
            // event 5 scales the score by its percentage result
            score = screenId != 5 ? score + lastResult : score * (100 + lastResult) / 100;
            switchScreen(8);
            enterScreen();
        }
    }

    /**
     * timers is cleared so keys held on the previous screen do not carry into the new one. An
     * unknown id is left again at once.
     */
    private static void enterScreen() {
        if (!screenActive && screenId != -1) {
            screenActive = true;
            startCounter(timers);
            switch (screenId) {
                case 1:
                    initOptions();
                    return;
                case 2:
                    loadEvent2();
                    initEvent2();
                    return;
                case 3:
                    loadEvent3();
                    initEvent3();
                    return;
                case 4:
                    loadEvent4();
                    initEvent4();
                    return;
                case 5:
                    loadEvent5();
                    initEvent5();
                    return;
                case 6:
                    loadEvent6();
                    initEvent6();
                    return;
                case 7:
                    prepareBriefing(isSingleEvent() ? singleEvent : level > 2 ? 5 : eventOrder[roundIndex]);
                    initBriefing();
                    return;
                case 8:
                    prepareOutcome(isSingleEvent() ? singleEvent : level > 2 ? 5 : eventOrder[roundIndex]);
                    initOutcome();
                    return;
                case 9:
                    initSummary();
                    return;
                case 10:
                    openScoreTable(getHighScoreCategory());
                    initHighScores();
                    return;
                default:
                    leaveScreen();
                    return;
            }
        }
    }

    /**
     * Safe to call repeatedly: only an active screen is disposed. Every exit also starts the
     * transition from (400, 150).
     */
    private static void leaveScreen() {
        if (!screenActive) {
            return;
        }
        screenActive = false;
        switch (screenId) {
            case 2:
                disposeEvent2();
                break;
            case 3:
                disposeEvent3();
                break;
            case 4:
                disposeEvent4();
                break;
            case 5:
                disposeEvent5();
                break;
            case 6:
                disposeEvent6();
                break;
            case 7:
                disposeBriefing();
                break;
            case 8:
                disposeOutcome();
                break;
            case 9:
                requestRepaint();
                break;
            case 10:
                closeScoreTable();
                break;
            default:
                break;
        }
        releaseResources();
        keyRepeatEnabled = true;
        repeatDelay = 400;
        repeatInterval = 150;
    }

    private static void keyPressedScreen(int key) {
        if (!screenActive) {
            return;
        }
        // While a dialog is open (any state but -1 or 4), it takes all input.
        if (dialogState != -1 && dialogState != 4) {
            forwardDialogInput(key);
            return;
        }
        switch (screenId) {
            case 1:
                keyPressedOptions(key);
                return;
            case 2:
                keyPressedEvent2(key);
                return;
            case 3:
                keyPressedEvent3(key);
                return;
            case 4:
                keyPressedEvent4(key);
                return;
            case 5:
                keyPressedEvent5(key);
                return;
            case 6:
                keyPressedEvent6(key);
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                handleScrollKey(key);
                return;
            case 10:
                keyPressedHighScores(key);
                break;
            default:
                break;
        }
    }

    private static boolean keyHeldScreen(int key) {
        if (!screenActive) {
            return false;
        }
        if (dialogState != -1 && dialogState != 4) {
            return handleSelectKey(key);
        }
        switch (screenId) {
            case 1:
                return keyHeldOptions(key);
            case 2:
                return keyHeldEvent2(key);
            case 3:
                return keyHeldEvent3(key);
            case 4:
                return keyHeldEvent4(key);
            case 5:
                return keyHeldEvent5(key);
            case 6:
                return keyHeldEvent6(key);
            case 7:
                return keyHeldBriefing(key);
            case 8:
                return keyHeldOutcome(key);
            case 9:
                return keyHeldSummary(key);
            case 10:
                return keyHeldHighScores(key);
            default:
                return false;
        }
    }

    private static void updateScreen() {
        // Called every update so the profile loads as soon as storage becomes ready.
        loadProfile();
        if (!screenActive) {
            return;
        }
        boolean running = true;
        switch (screenId) {
            case 1:
                running = optionsCursor != -1;
                break;
            case 2:
                running = updateEvent2();
                break;
            case 3:
                running = updateEvent3();
                break;
            case 4:
                running = updateEvent4();
                break;
            case 5:
                running = updateEvent5();
                break;
            case 6:
                running = updateEvent6();
                break;
            case 7:
                running = updateBriefing();
                break;
            case 8:
                running = updateOutcome();
                break;
            case 9:
                running = summaryStep != 3;
                break;
            case 10:
                running = !highScoresDone;
                break;
            default:
                break;
        }
        // The screen ends by reporting that it is no longer running. finishScreen then moves on.
        if (!running) {
            finishScreen();
        }
    }

    private static void paintState() {
        if (!screenActive) {
            return;
        }
        switch (screenId) {
            case 1:
                paintOptions();
                break;
            case 2:
                paintEvent2();
                break;
            case 3:
                paintEvent3();
                break;
            case 4:
                paintEvent4();
                break;
            case 5:
                paintEvent5();
                break;
            case 6:
                paintEvent6();
                break;
            case 7:
                paintBriefing();
                break;
            case 8:
                paintOutcome();
                break;
            case 9:
                paintSummary();
                break;
            case 10:
                paintHighScores();
                break;
            default:
                break;
        }
        // The overlay is drawn after every screen so it stays on top.
        drawDialog();
    }

    private static void handleCommand(int command) {
        switch (command) {
            case 0:
                // Falls through to the redraw below. The event commands set it themselves and
                // return.
                loadGame();
                break;
            case 1:
                break;
            case 11:
                needsRedraw = true;
                returnToMenu();
                return;
            case 21:
                startSingleEvent(2);
                needsRedraw = true;
                return;
            case 22:
                startSingleEvent(3);
                needsRedraw = true;
                return;
            case 23:
                startSingleEvent(4);
                needsRedraw = true;
                return;
            case 24:
                startSingleEvent(5);
                needsRedraw = true;
                return;
            case 25:
                startSingleEvent(6);
                needsRedraw = true;
                return;
            default:
                return;
        }
        needsRedraw = true;
    }

    private static void paintSplash() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (!splashEnded) {
            return;
        }
        // Until loading finishes, the splash shows the background and two sprites. After that it
        // shows the label chosen by messageIndex.
        if (!loaded) {
            drawBackdrop(30);
            drawFrame(35, 36, 20, 20, 0);
            drawFrame(36, 135, 82, 20, 0);
            return;
        }
        graphics.setColor(13421772);
        drawText(1, labels[messageIndex], 120, 20, 17);
    }

    private static void drawBackdrop(int y) {
        verticalGradient(0, y, 240, 132, 262913, 15064155, 66);
        drawAnchoredFrame(33, 0, y + 132, 36, 240, 86, 0, 0);
    }

    private static void buildActorOrder() {
        smallActors = readIntTable(0, 182, 52, null);
        largeActors = readIntTable(0, 234, 64, null);
        int largeCount = largeActors[0];
        int smallCount = smallActors[0];
        // Entry 0 of each table holds the count, and slot 0 of each set is kept out of the shuffle
        // because the hero is drawn with index 0. That leaves count - 1 actors per set, hence the
        // - 2.
        eventRecords = new int[(largeCount + smallCount) - 2];
        int index = 0;
        // the high bit marks an actor from the large set
        for (int actor = 1; actor < largeCount; actor++) {
            eventRecords[index++] = 0x80000000 | actor;
        }

        for (int actor = 1; actor < smallCount; actor++) {
            eventRecords[index++] = actor;
        }

        shuffle(eventRecords, 0, eventRecords.length - 1);
        largeActors = null;
        smallActors = null;
    }

    // The in-game menu: an action key that no screen takes brings the menu up over the round.
    private static void openGameMenu() {
        raiseMenu();
        inGameMenu = true;
        clearMenuStack();
        pushMenu(1);
    }

    // Ends the run and brings the main menu back up.
    private static void returnToMenu() {
        endRunForMenu();
        inGameMenu = false;
        initMenus();
        raiseMenu();
    }

    // The dialog of the screen just left goes with it.
    private static void releaseResources() {
        resetDialog();
    }

    // Select skips the text scenes of the briefing (phases 3 to 6).
    private static boolean keyHeldBriefing(final int keys) {
        if (dialogPhase >= 3) {
            return skipOnKey(keys);
        }
        return false;
    }

    private static void deleteRecord(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }
}
