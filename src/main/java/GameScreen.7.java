import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] intPool;
    public static int poolIndex;
    public static int poolSize;
    public static int poolLimit;
    public static final byte[] iendChunkType = "IEND".getBytes();
    public static byte[] pixelBuffer = new byte[65788];
    public static int loadCounter;
    public static int loadTotal;
    public static int lastKey = -1;
    public static int cachedFontKey = -1;
    public static int lastTime;
    public static boolean optionFlag;
    public static int tickCount;
    public static byte[] byteBuffer;
    public static int[] resourceTable;
    public static boolean resumeFlag;
    public static String[] texts = new String[138];
    public static Graphics graphics;
    public static boolean needsRedraw2;
    public static boolean cursorDirty;
    public static boolean fullRedraw;
    public static int regionLeft;
    public static int regionTop;
    public static int regionWidth;
    public static int regionHeight;
    public static int pointer;
    public static int maxScroll;
    public static String[] lineTexts = new String[100];
    public static int dialogX;
    public static int dialogWidth;
    public static int cursorX;
    public static int cursorY;
    public static int currentStyle;
    public static int bonusPoints;
    public static int menuIndex;
    public static int menuCount;
    public static byte[] saveBuffer;
    public static int[] timers;
    public static int menuOffset;
    // [0] target cell, [1] mode, [2] pending mode, [9] columns, [10] rows, [11] item columns, [14] gate start time
    public static int[] boardState;
    public static int[] levelLayout;
    // two ints per cell: tile, flags
    public static int[] cells;
    public static int[] cellItems;
    public static int[] spareTable;
    public static int[] modeOneFrames;
    public static int[] modeThreeFrames;
    public static int[] modeFourFrames;
    public static int[] modeTwoFrames;
    /**
     * Four ints per actor: [0] type in the low 4 bits, [1] cell or -1, [3] time or a pending cell
     * as -(cell + 1).
     */
    public static int[] actorSlots;
    public static int[] markerSlots;
    public static int[] trackSlots;
    public static Actor player;
    public static int scrollStep;
    public static int scrollLimit;
    public static int levelNumber;
    public static int score;
    public static int bestScore;
    public static int lives;
    public static int moveCount;
    public static int timeLeft;
    public static int bonusCount;
    public static int stageIndex;
    public static int itemCount;
    public static int keyCount;
    public static int coinCount;
    public static int stepCount;
    public static int comboCounter;
    public static int chainLength;
    public static int levelTime;
    public static int totalTime;
    public static int pauseTime;
    public static int screenState;
    public static int dialogState;
    public static int dialogDeadline;
    public static int dialogHeight;
    public static boolean aiming;
    public static int eventFlags;
    public static int viewFirstColumn;
    public static int viewLastColumn;
    public static int[] viewport;

    static final class Actor
    {
        public int x;
        public int y;
        public int graphicId;
        public int flags;
        public int state;
        public int timer;
        public int counter;
        public int[] sequence;
    }

    private static void paintScreen() {
        switch (screenState) {
            case 1:
                paintIntro();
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
                paintMain();
                return;
            case 8:
                // State 8 paints the backdrop first so the main view is drawn over it.
                paintBackdrop();
                paintMain();
                return;
            case 10:
                paintMenu();
                return;
            case 15:
                paintResults();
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

    private static void resetDialog() {
        dialogState = -1;
        dialogDeadline = -1;
        dialogHeight = 0;
    }

    private static int cellRow(int cell) {
        // boardState[9] must be non-zero, so buildBoard has to run before any cell lookup.
        return cell / boardState[9];
    }

    private static int cellColumn(int cell) {
        return cell % boardState[9];
    }

    // returns the cell of the index-th item in the given item row, or -1
    private static int findCellInRow(int row, int index) {
        int cell = (row + 2) * boardState[9];
        int found = -1;
        int column = 0;
        while (column < boardState[9]) {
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
                return cell - boardState[9];
            case 32:
                return cell + 1;
            case 64:
                return cell + boardState[9];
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
        if (viewFirstColumn <= cellColumn(cell) && cellColumn(cell) <= viewLastColumn && cellRow(cell) >= 0 && cellRow(cell) <= boardState[10] - 1) {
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

    private static void placeMarker(int marker, int cell) {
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
                return (trackSlots[track * 6] - trackSlots[track * 6 + 4]) / boardState[9];
            case 32:
                return trackSlots[track * 6 + 4] - trackSlots[track * 6];
            case 64:
                return (trackSlots[track * 6 + 4] - trackSlots[track * 6]) / boardState[9];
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
            int high = randomInt(2);
            int low = randomInt(4);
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
        for (int cell = 0; cell < boardState[9]; cell++) {
            if ((cells[cell * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cells[cell * 2 + 1] & 3) == 3) {
                cells[cell * 2] = (open ? 1 : 0) + 252;
                cells[(cell + boardState[9]) * 2] = open ? 254 : 243;
            }
        }
    }

    private static void setGateActive(boolean active) {
        boolean isActive = false;
        if (boardState[14] != 0) {
            isActive = true;
        }
        if (isActive == active) {
            return;
        }
        setGateTiles(active);
        int[] state = boardState;
        int startTime = 0;
        // A start time of 0 means inactive, so turning the gate off stores 0.
        if (active) {
            startTime = timers[0];
        }
        state[14] = startTime;
    }

    // toggles the gate tiles every 500 ms while the gate is active
    private static void updateGateBlink() {
        if (boardState[14] == 0) {
            return;
        }
        boolean shown = false;
        if (boardState[14] > 0) {
            shown = true;
        }
        boolean wasShown = shown;
        int elapsed = timers[0] - absValue(boardState[14]);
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
            boardState[14] = -boardState[14];
        }
    }

    private static void buildBoard() {
        levelLayout = loadInts(0, 2966, 24, (int[]) null);
        int variants;
        int patternIndex = (variants = levelLayout[0]) <= 0 ? -1 : levelLayout[1] + randomInt(variants - 1);
        int groupCount = levelLayout[3];
        boardState[11] = 0;
        boardState[9] = 0;
        // Columns are 1 + sum of (group width + 1), so a walkable separator sits before and after
        // every group. For example, groups 3 and 4 give 10 columns and 7 item columns.
        boardState[9]++;
        for (int group = 0; group < groupCount; group++) {
            int groupWidth = levelLayout[4 + group];
            boardState[11] += groupWidth;
            boardState[9] += groupWidth;
            boardState[9]++;
        }
        // Rows are two top rows, then the item rows, then one bottom row. For example, 5 item rows
        // give 8 rows.
        boardState[10] = levelLayout[2] + 2 + 1;
        cells = new int[boardState[9] * boardState[10] * 2];
        int cell = 0;
        int firstRowColumn = 0;
        while (firstRowColumn < boardState[9]) {
            cells[cell * 2 + 1] = 0;
            cells[cell * 2] = 248;
            firstRowColumn++;
            cell++;
        }
        int secondRowColumn = 0;
        while (secondRowColumn < boardState[9]) {
            cells[cell * 2 + 1] = 1;
            cells[cell * 2] = 243;
            secondRowColumn++;
            cell++;
        }
        byte[] patternBytes = null;
        int readPos = 0;
        int lastPos = -1;
        if (patternIndex != -1) {
            lastPos = (patternBytes = loadBytes(resourceTable[106 + patternIndex * 3], resourceTable[106 + (patternIndex * 3 + 1)], resourceTable[106 + (patternIndex * 3 + 2)], (byte[]) null)).length
                    - 1;
        }
        int totalItems;
        cellItems = new int[(totalItems = boardState[11] * levelLayout[2]) * 3];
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
        while (bottomColumn < boardState[9]) {
            cells[cell * 2 + 1] = 1;
            int[] cellData = cells;
            int tileIndex = cell * 2;
            int filledAbove = 0;
            if ((cells[(cell - boardState[9]) * 2 + 1] & 0xc0000000) == -1073741824) {
                filledAbove = 1;
            }
            cellData[tileIndex] = filledAbove + 243;
            // A bottom cell under a walkable non-item cell (a separator column) turns the row-0
            // cell of the same column into a gate (flags 3). The row check on the right neighbour
            // keeps it from wrapping into row 1.
            if ((cells[(cell - boardState[9]) * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cells[(cell - boardState[9]) * 2 + 1] & 1) == 1) {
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
        boardState[12] = 0;
    }

    private static void initBoardViewport() {
        viewport = new int[13];
        // The world is 34 px per cell in both directions.
        initViewport(viewport, boardState[9] * 34, boardState[10] * 34, 0, 17, 0, 34);
    }

    private static void spawnPlayer(int cell) {
        boardState[0] = cell;
        boardState[1] = 3;
        boardState[2] = 0;
        boardState[3] = 15;
        boardState[4] = 0;
        boardState[5] = 15;
        boardState[6] = 0;
        boardState[7] = 0;
        boardState[8] = 0;
        // Places the player on the target cell's anchor point in mode 3, with no change pending.
        setActorPosition(player, cellColumn(boardState[0]) * 34 + 17, cellRow(boardState[0]) * 34 + 34, 0);
        player.graphicId = 267;
        player.flags |= 0x80000000;
        setActorAnimation(player, modeThreeFrames);
    }

    private static void initPlayer() {
        modeOneFrames = loadInts(0, 2990, 480, (int[]) null);
        modeThreeFrames = loadInts(0, 3470, 424, (int[]) null);
        modeFourFrames = loadInts(0, 3894, 480, (int[]) null);
        modeTwoFrames = loadInts(0, 4374, 480, (int[]) null);
        player = new Actor();
        // boardState[9] is the first cell of row 1, the walkable row below the gate row.
        spawnPlayer(boardState[9]);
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
        if (boardState[3] == 15 && boardState[5] == 15) {
            return false;
        }
        boardState[3] = 15;
        boardState[5] = 15;
        // Visits are blocked until 3000 ms after now, which matches the message's timeout.
        boardState[8] = -(timers[0] + 3000);
        openDialog(4, texts[117], 3000);
        setGateActive(false);
        triggerEvent(11, 1);
        return true;
    }

    private static void activateGate(int kind) {
        int wasActive = 0;
        if (boardState[14] != 0) {
            wasActive = 1;
        }
        int alreadyActive = wasActive;
        setGateActive(true);
        // The message shows when the gate was inactive, or when at least 4000 ms have passed since
        // the dialog deadline.
        if (alreadyActive == 0 || timers[0] - dialogDeadline >= 4000) {
            openDialog(4, kind == 1 ? texts[118] : texts[119], 1000);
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
        if (boardState[0] != cell) {
            boardState[0] = cell;
            onPlayerStateChanged();
        }
    }

    private static boolean isAtTarget() {
        if (boardState[8] >= 0) {
            // Visits the cell holding the pixel just above the player's anchor point. A negative
            // boardState[8], as set by releaseSwitch, suppresses the visit.
            visitCell((player.y - 1) / 34 * boardState[9] + (player.x - 1) / 34);
        }
        boolean atTarget = false;
        // The anchor point of a cell is its horizontal centre and its bottom edge. For example,
        // column 2, row 3 gives x 85, y 136.
        if (cellColumn(boardState[0]) * 34 + 17 == player.x && cellRow(boardState[0]) * 34 + 34 == player.y) {
            atTarget = true;
        }
        return atTarget;
    }

    /**
     * Bits 0-30 of boardState[2] hold the pending mode and bit 31 marks an applied but unfinished
     * change. A different mode is only queued while the player stands exactly on the target cell's
     * anchor point.
     */
    private static boolean requestMode(int mode) {
        if (boardState[1] == mode) {
            // Same mode with nothing pending is accepted at once. A pending change is dropped only
            // at the anchor point.
            if ((boardState[2] & 0x7fffffff) == 0) {
                return true;
            }
            if (cellColumn(boardState[0]) * 34 + 17 == player.x && cellRow(boardState[0]) * 34 + 34 == player.y) {
                boardState[2] = boardState[2] & 0x80000000;
                return true;
            }
            return false;
        }
        if (cellColumn(boardState[0]) * 34 + 17 == player.x && cellRow(boardState[0]) * 34 + 34 == player.y) {
            boardState[2] = boardState[2] & 0x80000000 | mode;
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
            playActorAction(player, 9);
            triggerEvent(12, 1);
            return;
        }
        if ((eventFlags & 1) == 1) {
            triggerEvent(13, 1);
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
        if ((boardState[2] & 0x80000000) == Integer.MIN_VALUE) {
            return;
        }
        if ((boardState[2] & 0x7fffffff) == 0) {
            return;
        }
        // Moves the pending mode into the current mode and sets bit 31, so finishModeChange later
        // swaps in that mode's looping frames.
        boardState[1] = boardState[2] & 0x7fffffff;
        boardState[2] = boardState[2] & 0x80000000;
        boardState[2] |= 0x80000000;
        switch (boardState[1]) {
            case 1:
                playActorAction(player, 6);
                break;
            case 2:
                playActorAction(player, 7);
                break;
            case 3:
                playActorAction(player, 8);
                break;
            case 4:
                playActorAction(player, 5);
                break;
            default:
                break;
        }
        onPlayerStateChanged();
        onModeChanged();
    }

    private static void finishModeChange() {
        if ((boardState[2] & 0x80000000) != Integer.MIN_VALUE) {
            return;
        }
        boardState[2] &= 0x7fffffff;
        switch (boardState[1]) {
            case 1:
                setActorAnimation(player, modeOneFrames);
                return;
            case 2:
                setActorAnimation(player, modeTwoFrames);
                break;
            case 3:
                setActorAnimation(player, modeThreeFrames);
                return;
            case 4:
                setActorAnimation(player, modeFourFrames);
                return;
            default:
                break;
        }
    }

    private static boolean stepRight() {
        int next;
        // The same-row test stops a step off the last column from wrapping to the next row. Item
        // cells are skipped because their low bits hold an item index, not walk flags.
        if ((next = boardState[0] + 1) < cells.length / 2 && cellRow(boardState[0]) == cellRow(next)
                && (cells[next * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cells[next * 2 + 1] & 1) == 1) {
            setTargetCell(next);
            return true;
        }
        return false;
    }

    private static boolean stepLeft() {
        int next;
        if ((next = boardState[0] - 1) >= 0 && cellRow(boardState[0]) == cellRow(next) && (cells[next * 2 + 1] & 0x80000000) != Integer.MIN_VALUE
                && (cells[next * 2 + 1] & 1) == 1) {
            setTargetCell(next);
            return true;
        }
        return false;
    }

    private static boolean stepDown() {
        int next;
        // A downward step cannot wrap, so only the array bound is checked.
        if ((next = boardState[0] + boardState[9]) < cells.length / 2 && (cells[next * 2 + 1] & 0x80000000) != Integer.MIN_VALUE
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
            if (cellColumn(boardState[0]) * 34 + 17 == player.x && cellRow(boardState[0]) * 34 + 34 == player.y && releaseSwitch()) {
                setTargetCell(cell);
                return true;
            }
        } else if ((cells[cell * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cells[cell * 2 + 1] & 1) == 1) {
            setTargetCell(cell);
            return true;
        }
        return false;
    }
}
