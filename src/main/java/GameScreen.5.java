import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intBuffer;

    public static int bufferIndex;

    public static int bufferStart;

    public static int bufferEnd;

    public static final byte[] paletteChunkTag = "PLTE".getBytes();

    public static final byte[] transparencyChunkTag = "tRNS".getBytes();

    public static final byte[] dataChunkTag = "IDAT".getBytes();

    public static byte[] chunkBuffer = new byte[4096];

    public static byte[] imageBuffer = new byte[65788];

    public static int imageOffset;

    public static int imageLength;

    public static int selectedIndex = -1;

    public static boolean imageReady;

    public static int streamPos;

    public static boolean streamOpen;

    public static int streamLength;

    public static short[] shortTable;

    public static boolean busy;

    public static Graphics graphics;

    public static ByteArrayOutputStream outputStream;

    public static DataInputStream inputStream;

    public static boolean repaintNeeded;

    public static int textFirstLine;

    public static int textLastLine;

    public static int textMaxScroll;

    public static int textX;

    public static int textY;

    public static int textFont;

    public static int textScroll;

    public static int textWidth;

    public static int textHeight;

    public static int textLines;

    public static int textFlags;

    public static int textCursor;

    public static int textTimer;

    public static int textSpeed;

    public static int textMode;

    public static int[] timeValues;

    public static int sceneMode;

    public static int sceneStartTime;

    public static int lastScrollTime;

    public static int sceneDuration;

    public static int actorPose;

    public static int cameraOffset;

    public static boolean sceneHasText;

    public static int[] smallActors;

    public static int[] largeActors;

    public static int[] actorOrder;

    public static int panStartTime;

    public static int scrollX;

    public static int scrollY;

    public static boolean verticalPan;

    public static int panFrom;

    public static int panTo;

    public static Sprite[] sprites;

    public static Sprite[] spareSprites;

    public static boolean heroIsLarge;

    private static void drawBackdrop(int y) {
        fillGradient(0, y, 240, 132, 262913, 15064155, 66);
        drawImagePart(33, 0, y + 132, 36, 240, 86, 0, 0);
    }

    private static void buildActorOrder() {
        smallActors = loadTable(0, 182, 52, null);
        largeActors = loadTable(0, 234, 64, null);
        int largeCount = largeActors[0];
        int smallCount = smallActors[0];
        // Entry 0 of each table holds the count, and slot 0 of each set is kept out of the shuffle
        // because the hero is drawn with index 0. That leaves count - 1 actors per set, hence the
        // - 2.
        actorOrder = new int[(largeCount + smallCount) - 2];
        int index = 0;
        // the high bit marks an actor from the large set
        for (int actor = 1; actor < largeCount; actor++) {
            actorOrder[index++] = 0x80000000 | actor;
        }

        for (int actor = 1; actor < smallCount; actor++) {
            actorOrder[index++] = actor;
        }

        shuffle(actorOrder, 0, actorOrder.length - 1);
        largeActors = null;
        smallActors = null;
    }

    private static void createSprite(final int slot, final int x, final int y, final int kind) {
        sprites[slot] = new Sprite();
        placeSprite(sprites[slot], x, y, 0);
        final Sprite sprite = sprites[slot];
        int variant = 0;
        if (random(1) == 1) {
            variant = 1;
        }
        // depth is passed to drawImage as the image number in drawPanorama, so it picks image 48
        // or 49.
        sprite.depth = 49 - variant;
        sprites[slot].state |= 0x80000000;
        // The mask clears bits 16..27 before the kind is stored there. startPanorama and
        // updatePanorama read it back as the animation number.
        sprites[slot].state = (sprites[slot].state & 0xf000ffff) | kind << 16;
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
        loadImages(5);
        // -1 marks a panorama that has not started; startPanorama starts the sprites only once.
        panStartTime = -1;
        verticalPan = random(1) == 1;
        scrollY = 0;
        scrollX = 60;
        if (verticalPan) {
            if (random(1) == 1) {
                panFrom = 112;
                panTo = 0;
            } else {
                panFrom = 0;
                panTo = 112;
            }
            scrollY = panFrom;
        } else {
            if (random(1) == 1) {
                scrollY = ((random(1) == 1) ? 0 : 112);
                panFrom = ((random(1) == 1) ? 0 : 120);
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
            freeSprite(sprites[i]);
            sprites[i] = null;
        }
        sprites = null;
    }

    private static void startPanorama() {
        if (panStartTime == -1) {
            for (int i = 0, n = sprites.length; i < n; ++i) {
                setSpriteAnimation(sprites[i], (sprites[i].state & 0xfff0000) >> 16, 22);
                moveSprite(sprites[i], 360, false);
            }
            panStartTime = timeValues[0];
        }
        repaintNeeded = true;
    }

    private static void updatePanorama() {
        final int elapsed = timeValues[0] - panStartTime;
        if (verticalPan) {
            // The pan interpolates linearly over 2000 ms. For example, going from 0 to 112, 500 ms
            // in gives 0 + 500 * 112 / 2000 = 28.
            scrollY = ((elapsed >= 2000) ? panTo : (panFrom + (elapsed * (panTo - panFrom)) / 2000));
        } else if (panFrom != panTo) {
            scrollX = ((panFrom > panTo) ? max(panTo, panFrom + (elapsed * (panTo - panFrom)) / 2000) : min(panTo, panFrom + (elapsed * (panTo - panFrom)) / 2000));
        }
        for (int i = 0, n = sprites.length; i < n; ++i) {
            updateSprite(sprites[i]);
            // A sprite is sent back to -76 with a new image and restarted when bit 28 of its state
            // is clear and either bit 30 is clear or its current frame id is 1.
            if ((sprites[i].state & 0x10000000) != 268435456 && (((sprites[i].state & 0x40000000) != 1073741824) || sprites[i].frameIds[sprites[i].state & 0xFFFF] == 1)) {
                sprites[i].posX = -max(76, 65);
                final Sprite sprite = sprites[i];
                int variant = 0;
                if (random(1) == 1) {
                    variant = 1;
                }
                sprite.depth = 49 - variant;
                sprites[i].state |= 0x80000000;
                setSpriteAnimation(sprites[i], (sprites[i].state & 0xfff0000) >> 16, 22);
                moveSprite(sprites[i], 360, false);
            }
        }
        repaintNeeded = true;
    }

    private static void drawPanorama() {
        final int left = -scrollX;
        int ground = 226 + scrollY;
        // Drawing is clipped to the 151 px band starting at y 75; the clip is restored to the full
        // 240x320 screen afterwards.
        setClip(0, 75, 240, 151);
        int floorY;
        if ((floorY = ground - 17) < 226) {
            drawTiledImage(47, left, floorY, 360, 17);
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
                    drawImage(45, x, rowY, 20, 0);
                    x += 45;
                }
                x += 180;
                for (int n = 0; n < 2; n++) {
                    drawImage(45, x, rowY, 20, 0);
                    x += 45;
                }
            }
            rowY -= 37;
        }
        int topY;
        if ((topY = floorY - 222) < 226) {
            drawImage(44, left + 90, topY, 20, 0);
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
                    drawImage(45, x, y, 36, 0);
                    x += 45;
                }
                y -= 37;
            }
            for (; row < rows; row++) {
                int x = left;
                for (int n = 0; n < 8; n++) {
                    drawImage(46, x, y, 36, 0);
                    x += 45;
                }
                y -= 37;
            }
        }
        int spriteTop;
        if ((spriteTop = ground - 10 - max(23, 25)) < 226) {
            for (int i = 0, n = sprites.length; i < n; ++i) {
                final int x = sprites[i].posX - scrollX;
                final int y = 226 + sprites[i].posY + scrollY;
                drawImage(sprites[i].depth, x, y, 36, 0);
            }
        }
        setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // The scene is 360 px wide, so any part of the view outside 0..360 is blanked.
        if (left > 0) {
            graphics.fillRect(0, 75, left, 151);
        }
        int right;
        if ((right = 360 - scrollX) < 240) {
            graphics.fillRect(right, 75, 240 - right, 151);
        }
        finishDrawing(-1, -1);
    }

    static final class Sprite {
        public int posX, posY, depth, state, spriteId, frame, timer;

        public int[] frameIds;
    }

}
