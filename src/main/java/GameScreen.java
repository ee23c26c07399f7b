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

/**
 * All fields and helpers are static, so frames, players and the decode buffers are shared by every
 * caller, and loading and encoding are not reentrant.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] crcTable;
    public static int crc;
    public static int bufferOffset;
    public static int cursor3;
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
    public static int bufferPos;
    public static boolean transposed;
    public static int borderWidth;
    public static int bufferOffset1;
    public static byte[] outputBuffer = new byte[65788];
    public static int bufferOffset2;
    public static Image[] frames = new Image[519];
    public static int[] frameFlags = new int[519];
    public static int bufferPos2;
    public static boolean[] charAllowed;
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static boolean soundReady = false;
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lastKey = -1;
    public static int cachedFontKey = -1;
    public static Graphics backGraphics = null;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int frameTick;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static boolean initialized;
    public static int clipHeight;
    public static boolean soundEnabled;
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int lineCount;
    public static int[] cursorPos2 = new int[4];
    public static byte[] saveData;
    public static byte[] charStartIndex;
    public static short[] glyphWidths;
    public static int[] colorTable;
    public static boolean musicOn;
    public static boolean inMenu;
    public static boolean hasKeyDown;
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
    public static GameMidlet midlet;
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
    public static int[] cursorPos = new int[5];
    public static int[] cursorLimits = new int[5];
    public static int[] timers = new int[8];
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
    public static int bestScore;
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
    public static Entity player;
    public static Entity[] enemies;
    public static boolean playerAlive;
    public static boolean playerHit;
    public static int enemyCount;
    public static int maxEnemies;
    public static Entity[] bullets;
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
    public static int playerX;
    public static int playerY;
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
    public static int bonusPoints;
    public static int bonusTimer;
    public static int hitCount;
    public static boolean bossActive;
    public static int[] bossParts;
    public static int[] bossPartX;
    public static int[] bossPartY;
    public static int bossHealth;
    public static int bossState;
    public static int bossTimer;
    public static boolean warningShown;
    public static int waveIndex;
    public static int waveTimer;
    public static Entity[] items;
    public static int itemCount;
    public static int itemTimer;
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
    public static Entity[] decorations;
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

    private static void updateCrc(final byte[] data, final int n) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < n; ++i) {
            // Masking with 0xFF cancels the sign extension of the byte.
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
        }
    }

    private static void writeIntAt(final int n, final int n2) {
        readBuffer[n] = (byte) (n2 >>> 24);
        readBuffer[n + 1] = (byte) (n2 >>> 16 & 0xFF);
        readBuffer[n + 2] = (byte) (n2 >>> 8 & 0xFF);
        readBuffer[n + 3] = (byte) (n2 & 0xFF);
    }

    private static void appendBytes(final byte[] array, final int n) {
        for (int i = 0; i < n; ++i) {
            pixelBuffer[bufferOffset++] = array[i];
        }
    }

    private static void appendInt(final int n) {
        pixelBuffer[bufferOffset++] = (byte) (n >>> 24);
        pixelBuffer[bufferOffset++] = (byte) (n >>> 16);
        pixelBuffer[bufferOffset++] = (byte) (n >>> 8);
        pixelBuffer[bufferOffset++] = (byte) n;
    }

    // Writes one PNG chunk (length, type, data from readBuffer, CRC).
    private static void writeChunk(final byte[] array, final int n) {
        // The PNG CRC covers the type and data but not the length. It starts as all ones and is
        // inverted when written. The data must already be in readBuffer, and n may not exceed
        // 4096.
        crc = -1;
        appendInt(n);
        appendBytes(array, 4);
        appendBytes(readBuffer, n);
        updateCrc(array, 4);
        updateCrc(readBuffer, n);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of pixelBuffer from the raw pixels starting at n.
    private static int encodePng(int n) throws Exception {
        bufferOffset = 0;
        final byte[] array = {
            -119,
            80,
            78,
            71,
            13,
            10,
            26,
            10
        };
        appendBytes(array, 8);
        // After rotateBlock the pixels are laid out with width and height exchanged, and
        // transposed swaps them back for IHDR.
        final int n2 = transposed ? bufferOffset1 : borderWidth;
        final int n3 = transposed ? borderWidth : bufferOffset1;
        final int n4 = bufferPos;
        writeIntAt(0, n2);
        writeIntAt(4, n3);
        // Bit depth 8, colour type 3 (indexed), then default compression, filter and interlace.
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(ihdrTag, 13);
        // RGB565 palette entries expanded to 8 bits per channel
        for (int i = 1; i < palettes[n4].length; ++i) {
            final int n5 = palettes[n4][i];
            final int n6 = n5 >> 11 & 0x1F;
            // A 5-bit channel widens to 8 bits by repeating its top bits, so 31 becomes 248 + 7 =
            // 255. The 6-bit green channel does the same: 63 becomes 252 + 3 = 255.
            readBuffer[i * 3] = (byte) ((n6 << 3) + (n6 >> 2));
            final int n7 = n5 >> 5 & 0x3F;
            readBuffer[i * 3 + 1] = (byte) ((n7 << 2) + (n7 >> 4));
            final int n8 = n5 & 0x1F;
            readBuffer[i * 3 + 2] = (byte) ((n8 << 3) + (n8 >> 2));
        }
        writeChunk(paletteChunkType, palettes[n4].length * 3 + 3);
        // One tRNS byte sets alpha only for palette index 0, so all other indices stay opaque.
        // That byte is readBuffer[0], which the palette loop never writes. It still holds the top
        // byte of the IHDR width, which is 0 for any width below 2^24, so index 0 is fully
        // transparent.
        writeChunk(TRNS_CHUNK, 1);
        // bufferPos2 is how far the raw read position lies past the block start saved by
        // extractBlock. It is 0 when both are the same offset.
        bufferPos2 = n - bufferOffset2;
        // zlib header
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        writeChunk(idatChunkType, 2);
        int n9 = 1;
        int n10 = 0;
        // Each row is the width in pixels plus one filter byte. A 10x4 image, for example, gives
        // 11 * 4 = 44 bytes to deflate.
        int n11 = (n2 + 1) * n3;
        int n12 = 0;
        // uncompressed deflate blocks, one filter byte per row, Adler-32 kept alongside
        do {
            int n13 = n11;
            // A stored deflate block needs a 5-byte header in readBuffer, so 4087 data bytes plus
            // 5 header bytes fill at most 4092 of its 4096 bytes.
            if (n11 > 4087) {
                n13 = 4087;
            }
            n11 -= n13;
            for (int j = 0; j < n13; ++j) {
                int n14 = 0;
                // Column 0 of every row is filter type 0 and reads no pixel. Every other column
                // takes the next raw byte, so n advances by exactly width * height.
                if (n12 % (n2 + 1) != 0) {
                    n14 = pixelBuffer[n];
                    ++n;
                }
                ++n12;
                readBuffer[j + 5] = (byte) n14;
                if (n14 < 0) {
                    n14 += 256;
                }
                // Adler-32 runs over the uncompressed stream, filter bytes included. s1 starts at
                // 1 and s2 at 0, and both are reduced modulo 65521 after each byte.
                final int n15 = n9 + n14;
                final int n16 = n10 + n15;
                n9 = n15 % 65521;
                n10 = n16 % 65521;
            }
            // The BFINAL bit is set only on the block that empties n11.
            if (n11 == 0) {
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }
            readBuffer[1] = (byte) (n13 & 0xFF);
            readBuffer[2] = (byte) (n13 >>> 8 & 0xFF);
            // NLEN is the ones' complement of LEN. LEN 4087 (0x0FF7) gives NLEN 0xF008, and both
            // are stored little-endian.
            readBuffer[3] = (byte) ((char) -1 - n13 & 0xFF);
            readBuffer[4] = (byte) ((char) -1 - n13 >>> 8 & 0xFF);
            writeChunk(idatChunkType, n13 + 5);
        } while (n11 > 0);
        // The Adler-32 trailer is big-endian with s2 in the high half. It goes out as its own IDAT
        // chunk, since PNG readers join consecutive IDAT chunks into one zlib stream.
        writeIntAt(0, (n10 << 16) + n9);
        writeChunk(idatChunkType, 4);
        writeChunk(iendChunkType, 0);
        // cursor3 is the PNG length for Image.createImage. The return value is the raw read
        // position just past the last consumed pixel.
        cursor3 = bufferOffset;
        return n;
    }

    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openStream("p", 0L);
            int n;
            // This gives the same result as reading an unsigned byte, so there are 0 to 255
            // palettes.
            if ((n = dataStream.readByte()) < 0) {
                n += 256;
            }
            palettes = new short[n][];
            for (int i = 0; i < n; ++i) {
                int n2;
                if ((n2 = dataStream.readByte()) < 0) {
                    n2 += 256;
                }
                palettes[i] = new short[n2];
                // Entry 0 is never read and stays 0.
                for (int j = 1; j < n2; ++j) {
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

    private static void extractBlock(int n, final int n2) {
        bufferOffset2 = n;
        for (int i = 0; i < n2; ++i) {
            outputBuffer[i] = pixelBuffer[i + n];
        }
    }

    private static void flipBlock(final boolean b, final boolean b2) {
        transposed = false;
        int n = 1;
        int n2 = 0;
        int i = bufferOffset2 + bufferPos2;
        int n3 = bufferPos2;
        // b mirrors each row by writing it backwards from its right end.
        if (b) {
            n = -1;
            i += borderWidth - 1;
            if (!b2) {
                // After a backwards row, i sits one before that row's start, so adding 2 * width
                // lands on the next row's last pixel.
                n2 = borderWidth * 2;
            }
        }
        // With both flags set, i steps by -1 throughout and reverses the whole block, leaving n2
        // at 0.
        if (b2) {
            i += borderWidth * (bufferOffset1 - 1);
            if (!b) {
                // After a forward row, i is at the next row's start, so subtracting 2 * width
                // moves it to the start of the previous row.
                n2 = -borderWidth * 2;
            }
        }
        for (int j = 0; j < bufferOffset1; ++j) {
            for (int k = 0; k < borderWidth; ++k) {
                pixelBuffer[i] = outputBuffer[n3];
                i += n;
                ++n3;
            }
            i += n2;
        }
    }

    private static void rotateBlock(final boolean b, final boolean b2) {
        // The result is stored transposed, so encodePng uses the height as the width.
        transposed = true;
        pixelBuffer[bufferOffset2] = outputBuffer[2];
        pixelBuffer[bufferOffset2 + 1] = outputBuffer[3];
        pixelBuffer[bufferOffset2 + 2] = outputBuffer[0];
        pixelBuffer[bufferOffset2 + 3] = outputBuffer[1];
        // Each source row is written down a destination column: the step is bufferOffset1 per
        // pixel, and n2 moves to the top of the next column. In the default case a 3x2 source
        // pixel (x, y) lands at index x * 2 + y.
        int n = bufferOffset1;
        int n2 = -borderWidth * bufferOffset1 + 1;
        int i = bufferOffset2 + bufferPos2;
        int n3 = bufferPos2;
        if (b && b2) {
            n = -bufferOffset1;
            n2 = bufferOffset1 * borderWidth - 1;
            i += borderWidth * bufferOffset1 - 1;
        } else if (b) {
            n2 = -bufferOffset1 * borderWidth - 1;
            i += bufferOffset1 - 1;
        } else if (b2) {
            n2 = bufferOffset1 * borderWidth + 1;
            n = -bufferOffset1;
            i += bufferOffset1 * (borderWidth - 1);
        }
        for (int j = 0; j < bufferOffset1; ++j) {
            for (int k = 0; k < borderWidth; ++k) {
                pixelBuffer[i] = outputBuffer[n3];
                i += n;
                ++n3;
            }
            i += n2;
        }
    }

    private static void applyTransform(final int n) throws Exception {
        for (int i = 0; i < bufferPos2; ++i) {
            pixelBuffer[i + bufferOffset2] = outputBuffer[i];
        }
        // Cases 1, 3, 6 and 7 transpose and must match the width/height swap list in drawFrame.
        // Cases 2, 4 and 5 are flips. Case 0 and unlisted values encode the block as it stands.
        switch (n) {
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
        encodePng(bufferOffset2);
    }

    // Index of the frame for the given transform; the list of variants ends with flag 15.
    private static int findFrameIndex(final int n, final int n2) {
        // frameFlags[k] holds the transform of frame k + 1, so a match at slot k leaves n3 on the
        // matching frame. For example, base 10 with variants 4 and 6 stores flags 4, 6, 15 at
        // slots 10 to 12. Asking for 6 returns 12, and asking for an absent 2 stops at 12 as well,
        // the last variant.
        int n3 = glyphWidths[64 + n];
        // Transform 0 always means the base frame itself.
        if (n2 != 0) {
            int n4;
            do {
                if ((n4 = frameFlags[n3]) == 15) {
                    return n3;
                }
                ++n3;
            } while (n4 != n2);
        }
        return n3;
    }

    private static int getFrameHeight(final int n) {
        final int frameIndex = findFrameIndex(n, 0);
        return frames[frameIndex].getHeight();
    }

    private static int getFrameWidth(final int n) {
        final int frameIndex = findFrameIndex(n, 0);
        return frames[frameIndex].getWidth();
    }

    private static void loadSprite(final int n) {
        int frameIndex = glyphWidths[45 + n];
        loadPalettes();
        // A loaded base frame means the whole sprite is loaded.
        if (frames[frameIndex] != null) {
            return;
        }
        try {
            openStream(new StringBuffer("g").append(n).toString(), 0L);
            // Sprite n fills frame slots from glyphWidths[45 + n] up to glyphWidths[46 + n].
            // readSpriteFrame returns the next slot.
            for (int i = frameIndex; i < glyphWidths[45 + (n + 1)]; i = readSpriteFrame(i)) {
                readFrameGroup(2, i);
            }
            finishLoading();
        } catch (Exception ex) {
        }
    }

    private static int readSpriteFrame(int n) {
        try {
            borderWidth = dataStream.readUnsignedShort();
            bufferOffset1 = dataStream.readUnsignedShort();
            bufferPos = dataStream.readUnsignedByte();
            // With bufferPos 255, each row holds four bytes per unit of width.
            final int n2 = ((bufferPos == 255) ? (borderWidth * 4) : borderWidth) * bufferOffset1;
            // raw pixels are read to the end of the buffer, the PNG is built from its start
            final int start = 65788 - n2 - 1;
            readBytes(start, n2, pixelBuffer);
            transposed = false;
            // This keeps an unmodified copy of the raw pixels, because the transforms rewrite
            // pixelBuffer in place.
            extractBlock(start, n2);
            encodePng(start);
            frames[n] = makeImage(pixelBuffer, 0, cursor3);
            final int n4;
            // The low four bits give the number of transformed variants. They take the frame slots
            // right after the base frame.
            if ((n4 = dataStream.readByte() & 0xF) > 0) {
                final int[] array = new int[n4];
                for (int i = 0; i < n4; ++i) {
                    array[i] = dataStream.readByte();
                }
                for (int j = 0; j < n4; ++j) {
                    // Every variant starts from the untouched copy in outputBuffer, so transforms
                    // never stack on each other.
                    applyTransform(array[j]);
                    frames[n + 1] = makeImage(pixelBuffer, 0, cursor3);
                    frameFlags[n++] = array[j];
                }
                // 15 ends the variant list for findFrameIndex. It sits in the last variant's slot,
                // which no flag otherwise uses because slot k describes frame k + 1.
                frameFlags[n] = 15;
            }
        } catch (Exception ex) {
        }
        // This is the next free frame slot, one past the base frame or past its last variant.
        return n + 1;
    }

    private static void drawAnchoredFrame(final int n, final int n2, final int n3, final int n4, int n5, final int n6, final int n7, final int n8) {
        final int n9 = n2 - getOffsetX(n4, n5);
        final int n10 = n3 - getOffsetY(n4, n6);
        // Nothing is drawn when the rectangle lies wholly outside a 240x320 area.
        if (n9 >= 240 || n10 >= 320 || n9 + n5 < 0 || n10 + n6 < 0) {
            return;
        }
        setClipRect(n9, n10, n5, n6);
        // Under the clip, the shift by n7, n8 shows the n5 x n6 part of the frame that starts at
        // (n7, n8).
        drawFrame(n, n9 - n7, n10 - n8, 0, 0);
        resetClip();
    }

    private static void drawFrame(final int n, final int n2, final int n3, final int n4, int n5) {
        int n6 = getFrameWidth(n);
        int n7 = getFrameHeight(n);
        // rotated transforms swap width and height
        if (n5 == 1 || n5 == 3 || n5 == 6 || n5 == 7) {
            final int n8 = n6;
            n6 = n7;
            n7 = n8;
        }
        // The anchor is turned into a top-left corner, so drawImage always gets anchor 0.
        final int n9 = n2 - getOffsetX(n4, n6);
        final int n10 = n3 - getOffsetY(n4, n7);
        graphics.drawImage(frames[findFrameIndex(n, n5)], n9, n10, 0);
    }

    private static int getSoundCount() {
        return 29;
    }

    private static void initSound() {
        // There is one loaded flag per sound group, 9 groups in all.
        charAllowed = new boolean[9];
        playerListener = new PlayerListener() {
            public final void playerUpdate(final Player player, final String s, final Object o) {
            }
        };
        // There are 29 player slots, and every glyphWidths[589 + i] used as a slot must be below
        // 29.
        players = new Player[getSoundCount()];
        for (int i = 0; i < 9; ++i) {
            charAllowed[i] = false;
        }
        soundReady = true;
    }

    private static void loadSoundGroup(final int n) {
        if (!soundReady) {
            initSound();
        }
        if (charAllowed[n]) {
            return;
        }
        // These are the group's first entry index and its entry count. The stream offset comes
        // from colorTable for that first entry.
        final short n2 = glyphWidths[580 + n];
        final short n3 = glyphWidths[571 + n];
        final int n4 = colorTable[14 + n2];
        try {
            openStream("s", n4);
            for (int i = n2; i < n2 + n3; ++i) {
                final byte b = charStartIndex[i];
                final int n5 = colorTable[60 + i];
                String s;
                switch (b) {
                    case 1: {
                        s = "audio/midi";
                        break;
                    }
                    case 16: {
                        s = "audio/mp4";
                        break;
                    }
                    case 3: {
                        s = "audio/x-wav";
                        break;
                    }
                    case 9: {
                        s = "audio/mpeg";
                        break;
                    }
                    case 4: {
                        s = "audio/amr";
                        break;
                    }
                    case 11: {
                        final short n6 = glyphWidths[589 + i];
                        if (players[n6] != null) {
                            continue;
                        }
                        final byte[] array = new byte[n5];
                        readBytes(0, n5, array);
                        (players[n6] = Manager.createPlayer("device://tone")).realize();
                        toneControls[n6] = (ToneControl) players[n6].getControl("ToneControl");
                        toneControls[n6].setSequence(array);
                        continue;
                    }
                    default: {
                        skipBytes(n5);
                        continue;
                    }
                }
                final short n7;
                // A slot that already holds a player is not created again.
                if (players[n7 = glyphWidths[589 + i]] == null) {
                    final byte[] array2 = new byte[n5];
                    readBytes(0, n5, array2);
                    (players[n7] = Manager.createPlayer(new ByteArrayInputStream(array2, 0, n5), s)).prefetch();
                    players[n7].addPlayerListener(playerListener);
                }
            }
            // This is set only after the whole group loads. On failure the next call tries the
            // group again.
            charAllowed[n] = true;
        } catch (Exception ex) {
        }
    }

    private static void stopSoundGroupSafe(final int n) {
        if (!soundReady) {
            return;
        }
        stopSoundGroup(n);
    }

    private static void playSoundLooped(final int n, int n2) {
        try {
            // A loop count of 1 keeps the default single play. 0 becomes -1, which MMAPI treats as
            // looping until stopped.
            if (n2 != 1) {
                if (n2 == 0) {
                    n2 = -1;
                }
                players[n].setLoopCount(n2);
            }
            players[n].start();
        } catch (Exception ex) {
        }
    }

    private static void resumeSound(final int n) {
        try {
            players[n].start();
        } catch (Exception ex) {
        }
    }

    private static void playSoundEffect(final int n, int n2) {
        final byte b = charStartIndex[n];
        // Nothing plays when saveData[0] is 0 or the entry's type code is 0.
        if (saveData[0] == 0 || b == 0) {
            return;
        }
        // Every group is stopped first, so at most one sound plays at a time.
        stopAllSounds();
        switch (b) {
            case 1:
            case 16:
            case 3:
            case 9:
            case 4: {
                playSoundLooped(glyphWidths[589 + n], n2);
                break;
            }
            case 11: {
                // Tone players ignore the loop count.
                resumeSound(glyphWidths[589 + n]);
                break;
            }
        }
    }

    private static void stopSoundEffect(final int n) {
        final short n2 = glyphWidths[589 + n];
        switch (charStartIndex[n]) {
            case 1:
            case 16:
            case 3:
            case 9:
            case 4:
                try {
                    players[n2].stop();
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 11:
                try {
                    players[n2].stop();
                } catch (Exception ex2) {
                }
                return;
        }
    }

    private static void stopSoundGroup(final int n) {
        if (!charAllowed[n]) {
            return;
        }
        final int n2 = glyphWidths[580 + n];
        final int n3 = glyphWidths[571 + n];
        for (int i = n2; i < n2 + n3; ++i) {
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
    private static int getOffsetX(final int n, final int n2) {
        if ((n & 0x1) != 0x0) {
            return n2 >> 1;
        }
        if ((n & 0x8) != 0x0) {
            return n2;
        }
        return 0;
    }

    /**
     * VCENTER (2) gives half the height and BOTTOM (32) the full height. VCENTER wins if both are
     * set.
     */
    private static int getOffsetY(final int n, final int n2) {
        if ((n & 0x2) != 0x0) {
            return n2 >> 1;
        }
        if ((n & 0x20) != 0x0) {
            return n2;
        }
        return 0;
    }

    private static void drawText(final int style, final String s, final int x, final int y, final int anchor) {
        applyFont(graphics, style);
        graphics.drawString(s, x, y, anchor);
    }

    private static int getTextWidth(final int n, final String s) {
        return getFontForStyle(n).stringWidth(s);
    }

    private static Font getFontForStyle(final int n) {
        switch (n & 0x7F) {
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
    private static void applyFont(final Graphics highGraphics, final int n) {
        final int n2 = n & 0x7F;
        // The cache is dropped whenever frameTick changes, so each target gets setFont at least
        // once per frame even if other code changed its font.
        if (highGraphics == backGraphics && cachedFontKey == frameTick && lastKey == n2) {
            return;
        }
        backGraphics = highGraphics;
        cachedFontKey = frameTick;
        lastKey = n2;
        highGraphics.setFont(getFontForStyle(n2));
    }
}
