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

    static final class Sprite {
        public int posX, posY, depth, state, spriteId, frame, timer;

        public int[] frameIds;
    }

}
