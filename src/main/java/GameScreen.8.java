import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intBuffer;
    public static int bufferPos;
    public static int bufferLen;
    public static final byte[] PNG_TYPE_PLTE = "PLTE".getBytes();
    public static final byte[] PNG_TYPE_IEND = "IEND".getBytes();
    public static int frameCounter;
    public static int currentLevel = -1;
    public static int pendingLevel = -1;
    public static int loadStep = 0;
    public static boolean needsRepaint;
    public static boolean isPaused;
    public static ByteArrayInputStream resourceStream;
    public static boolean firstRun;
    public static boolean soundOn;
    public static boolean vibraOn;
    public static boolean gameOver;
    public static boolean levelDone;
    public static boolean showHelp;
    public static boolean exitRequested;
    public static int gameState;
    public static int menuSelection;
    public static int menuItemCount;
    public static int listScroll;
    public static int listLength;
    public static int tickStart;
    public static int tickDelta;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int pressedKeys;
    public static String[] textLines;
    public static String[] messageLines = new String[100];
    public static int[] timers;
    public static int[] playerState;
    public static int[] cellTypes;
    public static int[] cellFlags;
    public static int[] edgeData;
    public static int[] sortedOrder;
    public static int[] levelTable;
    public static int[] tileTable;
    public static int[] unitTable;
    public static int[] pathTable;
    public static int[] bulletTable;
    public static int[] buildingSlots;
    public static int[] scanSlots;
    public static Sprite cursor2;
    public static boolean highlightOn;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int iconSize;
    public static int lineHeight;
    public static int textOffset;
    public static int scrollStep;
    public static int blinkTimer;
    public static int changeFlags;
    public static int firstVisibleColumn;
    public static int lastVisibleColumn;
    public static int[] viewport;
    public static String statusText;
    public static int difficulty;

    /**
     * Handles a direction key: the command must be allowed first, then the
     * selection moves to the neighbouring cell.
     */
    private static boolean handleDirectionKey(int keyCode) {
        switch (keyCode) {
            case 65536:
                if (!tryCommandAction(2)) {
                    return false;
                }
                return selectCellRight();
            case 131072:
                if (!tryCommandAction(4)) {
                    return false;
                }
                return selectCellLeft();
            case 1048576:
                if (!tryCommandAction(3)) {
                    return false;
                }
                return selectCellBelow();
            case 2097152:
                if (!tryCommandAction(1)) {
                    return false;
                }
                // Up selects the cell one row stride above directly.
                return selectCell(playerState[0] - playerState[9]);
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
        switch (playerState[1]) {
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
        int x = cursor2.x;
        // Cursor y is the bottom of the cell, so moving up half the frame height gives the
        // sprite's vertical centre.
        int y = cursor2.y - (frameHeight(cursor2.frame) >> 1);
        scrollViewTo(viewport, x, y, dx, dy);
    }

    private static void updateVisibleColumns() {
        int left = viewport[0] + colOf(0) * 34 - viewport[4];
        int viewLeft = viewport[0];
        int viewWidth = viewport[2];
        int first = 0;
        if (left < viewLeft) {
            // Columns are 34 pixels wide. Example: view left 100, field left 30 and view width 176
            // give first = 70/34 = 2 and last = 245/34 = 7.
            first = (viewLeft - left) / 34;
        }
        firstVisibleColumn = first;
        lastVisibleColumn = (viewLeft + viewWidth - left - 1) / 34;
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
            if (bulletTable[slot * 4] == 0) {
                bulletTable[slot * 4] = kind | direction;
                bulletTable[slot * 4 + 2] = edgeData[edge * 3];
                // Stored as -(origin + 1) so that origin 0 still gives -1. advanceAllBullets only
                // steps a slot once this field is non-negative.
                bulletTable[slot * 4 + 3] = -(origin + 1);
                changeFlags |= kind;
                switch (kind) {
                    case 1:
                        playerState[3]--;
                        playerState[4]++;
                        // MAX_VALUE marks the timer as taken by a shot in flight. Being positive,
                        // it is no longer counted by checkTargetCell and is not overwritten by
                        // boostTimers, and decayCooldown passes it through unchanged.
                        edgeData[edge * 3 + 1] = Integer.MAX_VALUE;
                        break;
                    case 2:
                        playerState[5]--;
                        playerState[6]++;
                        edgeData[edge * 3 + 2] = Integer.MAX_VALUE;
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
        int edge = cellFlags[bulletTable[slot * 4 + 2] * 2 + 1] & 0x7ffffff;
        int kindAndDir = bulletTable[slot * 4];
        switch (0xf & kindAndDir) {
            case 1:
                // Replaces the MAX_VALUE left by spawnBullet with a positive timestamp, which
                // decayCooldown clears once 7000 ms have passed.
                edgeData[edge * 3 + 1] = timers[0];
                break;
            case 2:
                edgeData[edge * 3 + 2] = timers[0];
                break;
            default:
                break;
        }
        setUnitSlotTarget(slot, -1);
        // kindAndDir was read before the slot is freed, so placeMarker still gets the shot's kind
        // and direction.
        bulletTable[slot * 4] = 0;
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
            current = NUM_DIRECTION2_BYDIR(current, direction);
            // A target is a cell with bit 31 clear and bit 0 set.
            if ((cellFlags[current * 2 + 1] & 0x80000000) != Integer.MIN_VALUE && (cellFlags[current * 2 + 1] & 1) == 1) {
                return true;
            }
            // Empty cells (flags 0) are passed over without counting as gaps.
            if (cellFlags[current * 2 + 1] == 0) {
                continue;
            }
            // An occupied cell resets the run, so only two other non-empty cells in a row end the
            // walk.
            if ((cellFlags[current * 2 + 1] & 0xc0000000) == -1073741824) {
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
        for (int s = 0; s < 30; s++) {
            if (buildingSlots[s * 3] == 0) {
                slot = s;
                break;
            }
            if (slot == -1 || buildingSlots[s * 3 + 2] < buildingSlots[slot * 3 + 2]) {
                slot = s;
            }
        }
        int kind = 0xf & kindAndDir;
        int dir;
        int newDir;
        // Directions are 16 up, 32 right, 64 down and 128 left, as in tryDirection. Candidates are
        // tried in order, and the last value is used when none leads to a target.
        switch (dir = 0xf0 & kindAndDir) {
            case 16:
                newDir = pathLeadsToTarget(edgeData[edge * 3], 64) ? 64 : pathLeadsToTarget(edgeData[edge * 3], 128) ? 128 : pathLeadsToTarget(edgeData[edge * 3], 32) ? 32 : 16;
                break;
            case 32:
                newDir = pathLeadsToTarget(edgeData[edge * 3], 128) ? 128 : pathLeadsToTarget(edgeData[edge * 3], 32) ? 32 : pathLeadsToTarget(edgeData[edge * 3], 64) ? 64 : 16;
                break;
            case 64:
                newDir = pathLeadsToTarget(edgeData[edge * 3], 16) ? 16 : pathLeadsToTarget(edgeData[edge * 3], 64) ? 64 : pathLeadsToTarget(edgeData[edge * 3], 32) ? 32 : 128;
                break;
            case 128:
                newDir = pathLeadsToTarget(edgeData[edge * 3], 32) ? 32 : pathLeadsToTarget(edgeData[edge * 3], 128) ? 128 : pathLeadsToTarget(edgeData[edge * 3], 64) ? 64 : 16;
                break;
            default:
                newDir = dir;
                break;
        }
        buildingSlots[slot * 3] = kind | newDir;
        setMarkerCell(slot, edgeData[edge * 3]);
        buildingSlots[slot * 3 + 2] = timers[0];
    }

    private static int collectBonus(int slot) {
        // Kind 1 is worth 550 points, any other kind 275.
        int points = (0xf & buildingSlots[slot * 3]) == 1 ? 550 : 275;
        playerState[7] += points;
        setMarkerCell(slot, -1);
        buildingSlots[slot * 3] = 0;
        return points;
    }

    private static boolean canMoveRight() {
        int next = playerState[0] + 1;
        boolean open = false;
        // cellFlags holds two ints per cell. The same-row check stops the move from wrapping to
        // the next row, and bit 31 marks a cell that can be entered.
        if (next < cellFlags.length / 2 && rowOf(playerState[0]) == rowOf(next) && (cellFlags[next * 2 + 1] & 0x80000000) == Integer.MIN_VALUE) {
            open = true;
        }
        return open;
    }

    private static boolean canMoveLeft() {
        int next = playerState[0] - 1;
        boolean open = false;
        if (next >= 0 && rowOf(playerState[0]) == rowOf(next) && (cellFlags[next * 2 + 1] & 0x80000000) == Integer.MIN_VALUE) {
            open = true;
        }
        return open;
    }

    private static boolean canMoveDown() {
        int next;
        // Skip empty cells below.
        for (next = playerState[0] + playerState[9]; next < cellFlags.length / 2 && cellFlags[next * 2 + 1] == 0; next += playerState[9]) {}
        boolean open = false;
        // The first non-empty cell below decides.
        if (next < cellFlags.length / 2 && (cellFlags[next * 2 + 1] & 0x80000000) == Integer.MIN_VALUE) {
            open = true;
        }
        return open;
    }

    private static boolean canMoveUp() {
        int next;
        // Skip empty cells above.
        for (next = playerState[0] - playerState[9]; next >= 0 && cellFlags[next * 2 + 1] == 0; next -= playerState[9]) {}
        boolean open = false;
        if (next >= 0 && (cellFlags[next * 2 + 1] & 0x80000000) == Integer.MIN_VALUE) {
            open = true;
        }
        return open;
    }

    private static boolean canMoveForward() {
        switch (playerState[1]) {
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
                return playerState[3] > 0;
            case 2:
                return playerState[5] > 0;
            default:
                return false;
        }
    }

    private static boolean tryDirection(int direction) {
        switch (direction) {
            case 16:
                return tryCommandAction(1);
            case 32:
                return tryCommandAction(2);
            case 64:
                return tryCommandAction(3);
            case 128:
                return tryCommandAction(4);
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
        // start is -timer. The window is 15000 ms when not selected and difficulty is at most 1,
        // else 10000 ms. Example: timer -20000 with the 10000 window matches from 20000 to 30000
        // ms. Only kind 1 also needs inRange.
        if (inRange && scanSlots[slot * 6 + 2] != 1 && scanSlots[slot * 6 + 3] != 1 && edgeData[edge * 3 + 1] < 0 && -edgeData[edge * 3 + 1] <= timers[0]
                && timers[0] <= -edgeData[edge * 3 + 1] + (!isSelected() && difficulty <= 1 ? 15000 : 10000)) {
            recordScanHit(slot, 1, edgeData[edge * 3]);
        }
        if (scanSlots[slot * 6 + 2] != 2 && scanSlots[slot * 6 + 3] != 2 && edgeData[edge * 3 + 2] < 0 && -edgeData[edge * 3 + 2] <= timers[0]
                && timers[0] <= -edgeData[edge * 3 + 2] + (!isSelected() && difficulty <= 1 ? 15000 : 10000)) {
            recordScanHit(slot, 2, edgeData[edge * 3]);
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
        int origin = scanSlots[slot * 6];
        int direction = scanSlots[slot * 6 + 1];
        int kind;
        if (hasAmmo(kind = scanSlots[slot * 6 + 2])) {
            int cell = scanSlots[slot * 6 + 4];
            if (!tryDirection(direction)) {
                return -1;
            }
            if (!spawnBullet(cellFlags[cell * 2 + 1] & 0x7ffffff, origin, kind, direction)) {
                return -2;
            }
            // The fired edge's timer is now MAX_VALUE and ammo has changed, so scanning again
            // keeps the same hit from being chosen twice.
            rescanTargets();
            return 1;
        }
        int secondKind;
        if (hasAmmo(secondKind = scanSlots[slot * 6 + 3])) {
            int cell = scanSlots[slot * 6 + 5];
            if (!tryDirection(direction)) {
                return -1;
            }
            if (!spawnBullet(cellFlags[cell * 2 + 1] & 0x7ffffff, origin, secondKind, direction)) {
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
        int start = playerState[0] + 1;
        resetScanSlot(slot, start, 32);
        // The walk stops at a cell without bit 31, at the end of the row, or where isOpenCell is
        // false.
        for (int cell = start; cell < cellFlags.length / 2 && (cellFlags[cell * 2 + 1] & 0x80000000) == Integer.MIN_VALUE
                && rowOf(playerState[0]) == rowOf(cell) && isOpenCell(cell); cell++) {
            if ((cellFlags[cell * 2 + 1] & 0xc0000000) == -1073741824) {
                gap = 0;
                checkTargetCell(slot, cellFlags[cell * 2 + 1] & 0x7ffffff, inRange);
                // Scanning ends once the second hit is filled.
                if (scanSlots[slot * 6 + 3] != 0) {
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
        int start = playerState[0] - 1;
        resetScanSlot(slot, start, 128);
        for (int cell = start; cell >= 0 && (cellFlags[cell * 2 + 1] & 0x80000000) == Integer.MIN_VALUE && rowOf(playerState[0]) == rowOf(cell)
                && isOpenCell(cell); cell--) {
            if ((cellFlags[cell * 2 + 1] & 0xc0000000) == -1073741824) {
                gap = 0;
                checkTargetCell(slot, cellFlags[cell * 2 + 1] & 0x7ffffff, inRange);
                if (scanSlots[slot * 6 + 3] != 0) {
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
        int start = playerState[0] - playerState[9];
        resetScanSlot(slot, start, 16);
        // playerState[9] is the row stride. Empty cells are skipped.
        for (int cell = start; cell >= 0; cell -= playerState[9]) {
            if (cellFlags[cell * 2 + 1] != 0) {
                if ((cellFlags[cell * 2 + 1] & 0x80000000) != Integer.MIN_VALUE) {
                    return;
                }
                int above;
                // The scan ends when the cell above this one is not open.
                if ((above = cell - playerState[9]) >= 0 && !isOpenCell(above)) {
                    return;
                }
                if ((cellFlags[cell * 2 + 1] & 0xc0000000) == -1073741824) {
                    checkTargetCell(slot, cellFlags[cell * 2 + 1] & 0x7ffffff, inRange);
                    if (scanSlots[slot * 6 + 3] != 0) {
                        return;
                    }
                }
                // Only the first non-empty cell above is in range for kind 1.
                inRange = false;
            }
        }
    }

    private static void scanForward(int slot) {
        switch (playerState[1]) {
            case 1:
                scanUp(slot);
                break;
            case 2:
                scanRight(slot);
                return;
            case 3:
                // Facing down gives no forward scan, so the slot is cleared.
                resetScanSlot(slot, -1, 0);
                return;
            case 4:
                scanLeft(slot);
                return;
            default:
                break;
        }
    }

    private static void scanSides(int first, int second) {
        switch (playerState[1]) {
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
                resetScanSlot(second, -1, 0);
                return;
            default:
                break;
        }
    }

    private static void rescanTargets() {
        // A negative playerState[8] holds a pending drop time, and no hits are kept while it
        // waits.
        if (playerState[8] < 0) {
            resetScanSlot(0, -1, 0);
            resetScanSlot(1, -1, 0);
            return;
        }
        // When the way ahead is open, only the forward line is scanned. Otherwise both sides are.
        if (canMoveForward()) {
            scanForward(0);
            resetScanSlot(1, -1, 0);
            return;
        }
        scanSides(0, 1);
    }

    /**
     * Fires from the scan slot that has a hit, preferring the nearer one when
     * both have; reports missing ammo if nothing could be fired.
     */
    private static void fireBestSlot() {
        // scanSlots[2] and [8] are the first hit kinds of slots 0 and 1. Missing ammo is reported
        // only for result 0, so a refused direction or a full bullet table stays silent.
        if (scanSlots[2] == 0 && scanSlots[8] == 0) {
            return;
        }
        if (scanSlots[8] == 0) {
            if (fireFromSlot(0) == 0) {
                reportNoAmmo(scanSlots[2]);
            }
            return;
        }
        if (scanSlots[2] == 0) {
            if (fireFromSlot(1) == 0) {
                reportNoAmmo(scanSlots[8]);
            }
            return;
        }
        // On equal distance, slot 1 is tried first.
        if (slotDistance(0) < slotDistance(1)) {
            if (fireFromSlot(0) == 0 && fireFromSlot(1) == 0) {
                reportNoAmmo(scanSlots[2]);
            }
            return;
        }
        if (fireFromSlot(1) == 0 && fireFromSlot(0) == 0) {
            reportNoAmmo(scanSlots[8]);
        }
    }

    /**
     * Per-tick logic for the cursor: moves the selection, applies queued
     * actions and runs the tween while the cursor moves to its target cell.
     */
    private static void updateCursorMove() {
        // The scheduled move down waits until its time has come and the command is allowed.
        if (playerState[8] < 0 && -playerState[8] <= timers[0]) {
            if (tryCommandAction(3)) {
                selectCellBelow();
                playerState[8] = 0;
            }
        }
        if ( // Tween idle: not running, or on the last lap of a loop.
        (cursor2.flags & 0x10000000) != 0x10000000 &&
                ((cursor2.flags & 0x40000000) != 0x40000000 || cursor2.loopCounters[cursor2.flags & 0xffff] == 1)) {
            // The cursor rests at x = col*34+17 and y = row*34+34. Example: column 2, row 1 gives
            // (85, 68).
            if (playerState[2] != 0) {
                startQueuedAction();
            } else if (colOf(playerState[0]) * 34 + 17 == cursor2.x &&
                    rowOf(playerState[0]) * 34 + 34 == cursor2.y) {
                // Already exactly on the target cell: apply queued orders, if any.
                if ((changeFlags & 0xf) == 0) {
                    return;
                }
                applyUnitOrders();
            } else {
                seekTweenLabel(cursor2, 2);
            }
        }
        int oldposx = cursor2.x;
        int oldposy = cursor2.y;
        // Always run one frame of the tween sequence.
        runTweenTrack(cursor2, 1);
        // Scroll only when the tween actually moved the cursor.
        if (oldposx != cursor2.x || oldposy != cursor2.y) {
            drawSelection();
        }
        if ( // Tween idle: not running, or on the last lap of a loop.
        (cursor2.flags & 0x10000000) != 0x10000000 &&
                ((cursor2.flags & 0x40000000) != 0x40000000 || cursor2.loopCounters[cursor2.flags & 0xffff] == 1)) {
            if ((playerState[2] & 0x80000000) == Integer.MIN_VALUE) {
                finishQueuedAction();
            } else if ((changeFlags & 0xf0000000) == 0xf0000000) {
                clearPendingActions();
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
        int decaytimer;
        // Zero and MAX_VALUE pass through unchanged. Example: timer -20000 with bound 10000 is
        // cleared once the time exceeds 31000.
        if (value <= 0 || value == Integer.MAX_VALUE) {
            if (value >= 0 || timers[0] <= -value + bound ||
                    (decaytimer = timers[0] - (-value + bound)) <= 1000) {
                return value;
            }
        } else {
            if ((decaytimer = timers[0] - value) < limit) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Resets every non-positive timer of the occupied cells to zero.
     */
    private static void clampCounters() {
        int ncells = cellFlags.length / 2;
        for (int i = 0; i < ncells; ++i) {
            // Only occupied cells carry an edgeData index, in their low 27 bits.
            if ((cellFlags[i * 2 + 1] & 0xc0000000) == -1073741824) {
                int j = cellFlags[i * 2 + 1] & 0x7ffffff;
                if (edgeData[j * 3 + 1] <= 0) {
                    edgeData[j * 3 + 1] = 0;
                }
                if (edgeData[j * 3 + 2] <= 0) {
                    edgeData[j * 3 + 2] = 0;
                }
            }
        }
    }

    /**
     * Sets randomized timers on an occupied cell for the kinds selected by the
     * bit mask, unless that timer is already active.
     */
    private static void boostTimers(int cellidx, int kind, int min1, int max1, int min2, int max2) {
        // cellidx indexes edgeData, not cellFlags. Nothing happens if its cell is no longer
        // occupied.
        if ((cellFlags[edgeData[cellidx * 3 + 0] * 2 + 1] & 0xc0000000) != -1073741824) {
            return;
        }
        boolean b;
        if (b = ((kind & 1) == 1)) {
            // A positive timer (recent or in flight) or one inside its active window is left
            // alone. An idle, expired or not yet started one is replaced.
            if (b && !(edgeData[cellidx * 3 + 1] > 0 ||
                    (edgeData[cellidx * 3 + 1] < 0 && -edgeData[cellidx * 3 + 1] <= timers[0] &&
                            timers[0] <= -edgeData[cellidx * 3 + 1] + (((!isSelected()) && difficulty <= 1) ? 15000 : 10000)))) {
                // The new window starts min1 to max1 ms from now. Example: now 5000 with range
                // 2000..4000 starts it between 7000 and 9000.
                edgeData[cellidx * 3 + 1] = -(timers[0] + randomInRange(min1, max1));
            }
        }
        if (b = ((kind & 2) == 2)) {
            if (b && !(edgeData[cellidx * 3 + 2] > 0 ||
                    (edgeData[cellidx * 3 + 2] < 0 && -edgeData[cellidx * 3 + 2] <= timers[0] &&
                            timers[0] <= -edgeData[cellidx * 3 + 2] + (((!isSelected()) && difficulty <= 1) ? 15000 : 10000)))) {
                edgeData[cellidx * 3 + 2] = -(timers[0] + randomInRange(min2, max2));
            }
        }
    }

    /**
     * Applies the same timer effect to every cell of a rectangular region; the
     * effect's kind and time ranges follow in the script.
     */
    private static void applyEffectRegion(int itemtimeoffset, int r1, int x1, int y1, int x2) {
        int type;
        // After the region come a type bit mask, then four times in seconds for min and max of
        // each kind, each added to itemtimeoffset. Example: values 3 and 6 give offset + 3000 and
        // offset + 6000.
        type = sortedOrder[playerState[13]++];
        int min1 = itemtimeoffset + 1000 * sortedOrder[playerState[13]++];
        int max1 = itemtimeoffset + 1000 * sortedOrder[playerState[13]++];
        int min2 = itemtimeoffset + 1000 * sortedOrder[playerState[13]++];
        int max2 = itemtimeoffset + 1000 * sortedOrder[playerState[13]++];
        // r1 and x1 are the first range's start and count, y1 and x2 the second range's start and
        // count, as runRectEffect passes them.
        for (int y = r1, ye = r1 + x1; y < ye; ++y) {
            for (int x = y1, xe = y1 + x2; x < xe; ++x) {
                boostTimers(cellFlags[findNthFreeCell(y, x) * 2 + 1] & 0x7ffffff, type, min1, max1, min2, max2);
            }
        }
    }

    private static void runRectEffect(int itemtimeoffset) {
        int x1, y1, x2, y2;

        x1 = sortedOrder[playerState[13]++]; // first range: start
        y1 = sortedOrder[playerState[13]++]; // first range: length
        x2 = sortedOrder[playerState[13]++]; // second range: start
        y2 = sortedOrder[playerState[13]++]; // second range: length

        applyEffectRegion(itemtimeoffset, x1, y1, x2, y2);
    }

    private static void runEdgeEffect(int tt) {
        int x1, y1, x2, y2;

        x1 = sortedOrder[playerState[13]++]; // first range: length
        // The block gets a random start so that it fits inside the extent. A block as large as the
        // extent starts at 0.
        if (x1 >= cellTypes[2]) {
            x2 = 0;
        } else {
            x2 = randomUpTo(cellTypes[2] - x1);
        }
        y1 = sortedOrder[playerState[13]++]; // second range: length
        if (y1 >= playerState[11]) {
            y2 = 0;
        } else {
            y2 = randomUpTo(playerState[11] - y1);
        }
        // Starts and lengths are passed in the order applyEffectRegion expects.
        applyEffectRegion(tt, x2, x1, y2, y1);
    }

    /**
     * "Random cells" effect: pick a number of random cells across the whole
     * field and apply the same effect to each of them.
     */
    private static void runRandomEffect(int itemtimeoffset) {
        int total = edgeData.length / 3;
        // The count is capped at the number of edges.
        int ccount = minInt(total, sortedOrder[playerState[13]++]);
        int type;
        type = sortedOrder[playerState[13]++];
        int min1 = itemtimeoffset + 1000 * sortedOrder[playerState[13]++];
        int max1 = itemtimeoffset + 1000 * sortedOrder[playerState[13]++];
        int min2 = itemtimeoffset + 1000 * sortedOrder[playerState[13]++];
        int max2 = itemtimeoffset + 1000 * sortedOrder[playerState[13]++];
        for (int i = 0; i < ccount; ++i) {
            // Random picks may hit the same cell more than once.
            boostTimers(randomUpTo(total - 1), type, min1, max1, min2, max2);
        }
    }

    /**
     * Executes the next command of the level script, if any, and marks the
     * script finished once its data is used up.
     */
    private static void runNextScriptCommand() {
        if (playerState[13] == -1) {
            return;
        }
        // Each command is a start time in seconds, a filter, then that filter's arguments.
        // playerState[13] is the read position, and -1 means the script is done.
        int itemtimeoffset = sortedOrder[playerState[13]++];
        int filter = sortedOrder[playerState[13]++];
        switch (filter) {
            case 1:
                runRectEffect(itemtimeoffset);
                break;
            case 2:
                runEdgeEffect(itemtimeoffset);
                break;
            case 3:
                runRandomEffect(itemtimeoffset);
                break;
            case 4:
                // Filter 4 takes no arguments.
                clampCounters();
                break;
        }
        // The script ends only when the read position reaches the end of the data.
        if (playerState[13] >= sortedOrder.length) {
            playerState[13] = -1;
        }
    }

    private static void runScriptUntilTick() {
        int ptimer;
        // Every command whose time has come runs, several in one tick if needed. Example: a value
        // of 12 runs at 12000 ms or later.
        while (playerState[13] != -1 &&
                timers[0] >= 1000 * sortedOrder[playerState[13]]) {
            runNextScriptCommand();
        }
        int ncells = edgeData.length / 3;
        for (int i = 0; i < ncells; ++i) {
            if ((cellFlags[edgeData[i * 3 + 0] * 2 + 1] & 0xc0000000) == -1073741824) {
                // Recent timestamps are cleared after 7000 ms, and active windows 1000 ms after
                // they close.
                edgeData[i * 3 + 1] = decayCooldown(edgeData[i * 3 + 1], 7000, ((!isSelected()) && difficulty <= 1) ? 15000 : 10000);
                edgeData[i * 3 + 2] = decayCooldown(edgeData[i * 3 + 2], 7000, ((!isSelected()) && difficulty <= 1) ? 15000 : 10000);
            }
        }
        ptimer = timers[0] % 500;
        // Pulse value rising and falling between 0 and 10 once per second.
        playerState[12] = ((timers[0] / 500) % 2) == 1 ? ptimer / 50 : (10 - ptimer / 50);
    }

    /**
     * Moves a shot one cell per step interval (400 ms for kind 1, 100 ms
     * otherwise) and releases it once it has reached its target cell.
     */
    private static void advanceBulletTimer(int a) {
        int d, itembtime;
        int addtime;

        itembtime = ((bulletTable[a * 4 + 0] & 0xf) == 1) ? 400 : 100;
        addtime = bulletTable[a * 4 + 3] + itembtime;
        // Catches up several steps after a long tick, with [3] keeping the time of the last step.
        // Example: kind 1, last step at 5000, now 5900: steps happen at 5400 and 5800, and [3]
        // ends at 5800.
        for (; timers[0] >= addtime; addtime += itembtime) {
            // Arrival is checked before each step, so the release comes one interval after the
            // shot reaches its target.
            if (bulletTable[a * 4 + 1] == bulletTable[a * 4 + 2]) {
                releaseBullet(a);
                return;
            } else {
                d = NUM_DIRECTION2_BYDIR(bulletTable[a * 4 + 1], bulletTable[a * 4 + 0] & 0xf0);
            }
            setUnitSlotTarget(a, d);
            bulletTable[a * 4 + 3] = addtime;
        }
    }

    private static void advanceAllBullets() {
        for (int a = 0; a < 10; ++a) {
            // Slots still holding the negated origin are not moved.
            if (bulletTable[a * 4 + 0] != 0 && bulletTable[a * 4 + 3] >= 0) {
                advanceBulletTimer(a);
            }
        }
    }

    private static int findNextTarget(int a, int b) {
        int origcell, d;

        origcell = buildingSlots[a * 3 + 1];
        // Stays put when already at b or on a target cell. Otherwise it returns the neighbour in
        // the marker's direction.
        if (origcell == b) {
            return origcell;
        }
        if ((cellFlags[origcell * 2 + 1] & 0x80000000) != Integer.MIN_VALUE &&
                (cellFlags[origcell * 2 + 1] & 1) == 1) {
            return origcell;
        }
        d = NUM_DIRECTION2_BYDIR(origcell, buildingSlots[a * 3 + 0] & 0xf0);
        return d;
    }
}
