import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static final int TILE = 0x10;

    public static int[] pixelBuffer;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] PNG_PLTE = "PLTE".getBytes();
    public static final byte[] PNG_IEND = "IEND".getBytes();
    public static byte[] pngBuffer = new byte[65788];
    public static byte[] pngWorkBuffer = new byte[65788];
    public static int pngLength;
    public static int viewLeft = 0;
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    public static int frameCounter;
    public static boolean soundEnabled;
    public static byte[] recordData;
    public static byte[] settingsData;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static Graphics graphics;
    public static DataInputStream dataInput;
    public static boolean needsRedraw2;
    public static GameModule module;
    public static Thread gameThread;
    public static int frameStart;
    public static int frameDelay;
    public static boolean running;
    public static int keyCode;
    public static int keyStates;
    public static int keysPressed;
    public static int keysReleased;
    public static int pointerX;
    public static int pointerY;
    public static int pointerPressX;
    public static int pointerPressY;
    public static int pointerState;
    public static int lastKeyCode;
    public static String messageText;
    public static String titleText;
    public static boolean showMessage;
    public static int[] timers;
    public static int[] playerState;
    public static int[] edgeData;
    public static int[] sortedOrder;
    public static int[] bulletData;
    public static int[] attackSlots;
    public static int[] fontRows;
    public static int[] spawnTable;
    public static int[] waveTable;
    public static Sprite cursor2;
    public static Sprite[] units;
    public static boolean advancing;
    public static boolean isLoaded;
    public static int cursorMoveDirection;
    public static Sprite[] effects;
    public static int[] walkFrames;
    public static int[] attackFrames;
    public static int[] deathFrames;
    public static int[] cellXs;
    public static int score;
    public static int highScore;
    public static int level;
    public static int wave;
    public static int lives;
    public static int money;
    public static int kills;
    public static int combo;
    public static int bestCombo;
    public static int elapsedTime;
    public static int bonusTime;
    public static int menuIndex;
    public static int menuScroll;
    public static int menuCount;
    public static int dialogStep;
    public static int transitionTime;

    // true once the sprite has reached or passed the center of the selected slot in its move direction
    private static boolean hasReachedSelectedSlot(Sprite s) {
        int slotX;
        if ((slotX = playerState[8] >= 3 ? (playerState[8] - 3) * 32 + 16 : -((3 - playerState[8] - 1) * 32 + 16)) == s.x) {
            return true;
        }
        // Direction 1 reports true once the slot is left of the sprite, and 2 once it is right of
        // it. Any other value counts as reached.
        switch (cursorMoveDirection) {
            case 1:
                {
                    boolean reached = false;
                    if (slotX < s.x) {
                        reached = true;
                    }
                    return reached;
                }
            case 2:
                {
                    boolean reached = false;
                    if (slotX > s.x) {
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
        if ((cursor2.flags & 0x10000000) != 0x10000000
                && ((cursor2.flags & 0x40000000) != 0x40000000 || cursor2.states[cursor2.flags & 0xFFFF] == 1)) {
            int slotX;
            // Slot centers lie 32 apart around x 0: slot 0 is at -80, 1 at -48, 2 at -16, 3 at 16.
            // Screen x adds 120.
            if ((slotX = playerState[8] >= 3 ? (playerState[8] - 3) * 32 + 16 : -((3 - playerState[8] - 1) * 32 + 16)) == cursor2.x) {
                if (playerState[0] == 2) {
                    setState(3);
                }
                return;
            }
            int direction = 0;
            if (cursor2.x > slotX) {
                direction = 1;
            }
            // The argument is 1 when the slot lies to the right of the cursor and 2 when it lies
            // to the left.
            setCursorDirection(direction + 1);
            seekTweenLabel(cursor2, 2);
        }
        runTweenTrack(cursor2, 3);
        if ((cursor2.flags & 0x10000000) != 0x10000000
                && ((cursor2.flags & 0x40000000) != 0x40000000 || cursor2.states[cursor2.flags & 0xFFFF] == 1)) {
            // If the step already finished inside runTweenTrack, the next move starts in the same
            // call instead of waiting a frame.
            advanceActiveUnit();
        }
    }

    /**
     * The slot index is stored negated, so slot 0 becomes 0, which still passes the <= 0 test in
     * updateUnit. playerState[5] counts free slots and only releaseSlot gives one back.
     */
    private static void assignUnitToSlot(int unit, int slot) {
        edgeData[unit * 6 + 1] = -slot;
        fontRows[slot * 4 + 1] = unit;
        fontRows[slot * 4 + 2] = -2;
        --playerState[5];
    }

    private static void markSlotBusy(int slot) {
        fontRows[slot * 4 + 2] = timers[0];
    }

    private static void markSlotPending(int slot) {
        // Only an occupied slot, whose status is an arrival time and so not negative, can be
        // marked. Slots being entered, already pending or free stay as they are.
        if (fontRows[slot * 4 + 2] < 0) return;
        fontRows[slot * 4 + 2] = -3;
    }

    private static void releaseSlot(int slot) {
        // Acts only on a pending slot, so repeated calls free it once and raise playerState[5]
        // once. The unit is then switched to leaving.
        if (fontRows[slot * 4 + 2] != -3) {
            return;
        }
        int idx = fontRows[slot * 4 + 1];
        fontRows[slot * 4 + 1] = -1;
        fontRows[slot * 4 + 2] = -1;
        ++playerState[5];
        edgeData[idx * 6 + 1] = Integer.MAX_VALUE;
    }

    // searches, from a random start, for an empty slot of the type the unit wants
    private static int findFreeSlot(int unit) {
        // playerState[5] at 0 or below means no slot is free, so the scan is skipped.
        if (playerState[5] <= 0) {
            return -1;
        }
        // Only a positive wanted type that is neither sentinel is used; otherwise -1. That never
        // matches, because slots of type -1 are skipped, so leaving and waiting units never get a
        // slot.
        int wantedType = edgeData[unit * 6 + 1] > 0 && edgeData[unit * 6 + 1] != Integer.MAX_VALUE && edgeData[unit * 6 + 1] != 2147483646
                ? edgeData[unit * 6 + 1] : -1;
        int count;
        // Starting at a random slot and wrapping spreads units over the matching slots, while each
        // slot is still visited exactly once.
        int slot = randomUpTo((count = fontRows.length / 4) - 1);
        for (int i = 0; i < count; i++) {
            if (fontRows[slot * 4] != -1 && fontRows[slot * 4 + 1] == -1 && wantedType == fontRows[slot * 4]) {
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
        if (edgeData[unit * 6 + 0] == newState) return false;
        if ((edgeData[unit * 6 + 0] & (1 << 31)) == (1 << 31)) {
            return true;
        }
        edgeData[unit * 6 + 0] = newState | (1 << 31);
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
        if ((edgeData[unit * 6 + 0] & (1 << 31)) != (1 << 31)) return;
        edgeData[unit * 6 + 0] &= ~(1 << 31);
        switch (edgeData[unit * 6 + 0]) {
            case 1: {
                setTweenTrack(units[unit], walkFrames);
            }
            break;
            case 2: {
                setTweenTrack(units[unit], cellXs);
            }
            break;
            case 3: {
                setTweenTrack(units[unit], attackFrames);
            }
            break;
            case 4: {
                setTweenTrack(units[unit], deathFrames);
            }
            break;
        }
    }

    private static void advanceUnit(int unit, int targetCell) {
        edgeData[unit * 6 + 4] += targetCell;
        seekTweenLabel(units[unit], 3);
    }

    /**
     * Returns true once the step count added by advanceUnit is used up.
     */
    private static boolean decrementUnitTimer(Sprite s) {
        int j;
        j = s.index;
        --edgeData[j * 6 + 4];
        return (edgeData[j * 6 + 4] <= 0);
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
                && ((units[unit].flags & 0x40000000) != 0x40000000 || units[unit].states[units[unit].flags & 0xFFFF] == 1)) {
            if (edgeData[unit * 6 + 1] <= 0) { // assigned to a slot
                int slot;

                // edgeData[unit * 6 + 1] is 0 or negative for an assigned slot (slot 0 stores 0).
                // It is Integer.MAX_VALUE once leaving, MAX_VALUE - 1 while waiting, and otherwise
                // the positive slot type the unit wants.
                slot = edgeData[unit * 6 + 1] <= 0 ? -edgeData[unit * 6 + 1] : -1;

                // fontRows[slot * 4 + 2] is -2 while the unit walks in, -3 once the slot must be
                // vacated, -1 when free, and the timers[0] value at arrival while occupied.
                switch (fontRows[slot * 4 + 2]) {
                    case -3: { // slot marked pending removal; exiting
                        if (!setUnitState(unit, 1)) {
                            if (!isTrackFree(unit, units[unit].x, 199, absoluteMagnitude(units[unit].y - 199))) {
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
                        if (slot == playerState[8]) {
                            switch (playerState[0]) {
                                case 3: {
                                    setState(4);
                                    seekTweenLabel(units[unit], 10);
                                }
                                break;
                                case 4: {
                                    startTrackSelection();
                                    return;
                                }
                                case 8: {
                                    setState(1);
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
            } else if (edgeData[unit * 6 + 1] == Integer.MAX_VALUE - 1) { // waiting before leaving
                if (playerState[4] == -2) {
                    // The first idle call after the wait is set up picks the end time, 1000 to
                    // 3000 timer units ahead.
                    playerState[4] = timers[0] + randomInRange(1000, 3000);
                    if (!setUnitState(unit, 1)) return;
                } else {
                    if (timers[0] < playerState[4]) return;

                    if (!setUnitState(unit, 2)) {
                        // Resetting the token to -1 lets another unit wait, while this one leaves
                        // toward x 144.
                        playerState[4] = -1;
                        edgeData[unit * 6 + 1] = Integer.MAX_VALUE;
                        advanceUnit(unit, (144 - units[unit].x) / 32);
                    }
                }

            } else if (units[unit].x == -144) {
                if (!setUnitState(unit, 2))
                    advanceUnit(unit, (-80 - units[unit].x) / 32);

            } else if (units[unit].x == -80 && units[unit].y != 199) {
                // playerState[4] is shared by all units: -1 means nobody waits, -2 means a unit
                // was just told to wait, and any other value is the time its wait ends. Requiring
                // -1 here keeps at most one unit waiting. A walking unit diverts when no matching
                // slot is free, or when randomUpTo(100) is at most 25.
                if (edgeData[unit * 6 + 0] == 2 && playerState[4] == -1
                        && (findFreeSlot(unit) == -1 || randomUpTo(100) <= 25)) {
                    // decide whether to wait or walk past
                    if (randomUpTo(100) <= 25) {
                        playerState[4] = -2;
                        edgeData[unit * 6 + 1] = Integer.MAX_VALUE - 1;
                        advanceUnit(unit, randomInRange(2, 3));
                    } else {
                        edgeData[unit * 6 + 1] = Integer.MAX_VALUE;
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
                        removeEnemy(unit);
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
                && ((units[unit].flags & 0x40000000) != 0x40000000 || units[unit].states[units[unit].flags & 0xFFFF] == 1)) {
            if ((edgeData[unit * 6 + 0] & (1 << 31)) == (1 << 31)) {
                applyUnitState(unit);
            }

            updateUnit(unit);
        }
    }

    /**
     * Keeps sortedOrder ascending by y, with edgeData[unit * 6 + 3] always holding each unit's
     * position in it. Equal y values are not swapped. Only the moved unit can be out of place, so
     * one pass in one direction is enough.
     */
    private static void reorderUnit(int unit, int prevY) {
        int y;
        // keep units sorted by depth (Y)
        if ((y = units[unit].y) < prevY) { // bubble up
            for (int i = edgeData[unit * 6 + 3] - 1; (i >= 0)
                    && (units[sortedOrder[i]].y > y); --i) {
                int tmp = sortedOrder[i]; // swap unit order in array

                sortedOrder[i] = sortedOrder[i + 1];
                sortedOrder[i + 1] = tmp;

                // update unit stored index
                edgeData[sortedOrder[i] * 6 + 3] = i;
                edgeData[sortedOrder[i + 1] * 6 + 3] = i + 1;
            }
        } else { // bubble down
            // -1 marks the end of the used entries, so the downward pass stops there; drawUnits2
            // relies on the same marker.
            for (int i = edgeData[unit * 6 + 3] + 1; i < 10; ++i) {
                if ((sortedOrder[i] != -1)
                        && (units[sortedOrder[i]].y < y)) {
                    int j = sortedOrder[i]; // swap unit order in array

                    sortedOrder[i] = sortedOrder[i - 1];
                    sortedOrder[i - 1] = j;

                    // update unit stored index
                    edgeData[sortedOrder[i] * 6 + 3] = i;
                    edgeData[sortedOrder[i - 1] * 6 + 3] = i - 1;
                } else break;
            }
        }

    }

    private static void updateAllUnits() {
        /* == Spawn Enemies == */
        if (timers[0] >= playerState[3]) {

            spawnEnemy();
            // The next spawn comes 500 to 4500 timer units later while playerState[2] is positive;
            // otherwise the time is set to -1.
            playerState[3] = (playerState[2] > 0 ? timers[0]
                    + randomInRange(500, 4500) : -1);
        }

        /* == Update active units, re-sorting by depth when they moved == */
        for (int i = 0; i < 10; ++i)
            if (edgeData[i * 6 + 0] != 0) {
                int y;

                y = units[i].y;
                updateUnit(i);
                // State 0 means inactive, so a unit removed during its update is not re-sorted.
                if (edgeData[i * 6 + 0] != 0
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
        int j;
        if (playerState[8] < ((j = fontRows.length / 4) - 1)) {
            ++playerState[8];
        }
    }

    private static void moveCursorUp() { // select previous slot
        if (playerState[8] > 0) --playerState[8];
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
        if (playerState[0] != 1) return;
        int slot;

        if ((slot = tileToIndex(cursor2.x)) < playerState[8]) {
            playerState[8] = tileToIndex(cursor2.x - TILE) + 1;
        } else if (slot > playerState[8]) {
            playerState[8] = tileToIndex(cursor2.x + TILE - 1) - 1;
        }

        // The cursor only commits to a slot whose unit has finished entering and is not leaving.
        // State 2 then moves the cursor there.
        if (fontRows[playerState[8] * 4 + 1] != -1
                && fontRows[playerState[8] * 4 + 2] != -2
                && fontRows[playerState[8] * 4 + 2] != -3) {
            setState(2);
        }
    }

    private static void configureTrack(int slot) {
        // playerState[10] is the slot type. [11] is the offset of its range list, [12] the
        // threshold, [13] the minimum and [14] the maximum of the sweep.
        playerState[10] = fontRows[slot * 4];

        switch (playerState[10]) {
            case 1: {
                playerState[11] = skipDataBlock(bulletData);
                playerState[12] = 2500;
                playerState[13] = 625;
                playerState[14] = 10000;
            }
            break;
            case 2: {
                playerState[11] = skipDataBlock(attackSlots);
                playerState[12] = 8000;
                playerState[13] = 1600;
                playerState[14] = 50000;
            }
            break;
            default:
                break;
        }

        // current upper bound of the sweep
        playerState[15] = playerState[14];
        // current value, starting at the minimum
        playerState[16] = playerState[13] + 0;

        // isLoaded true means the sweep is moving up.
        isLoaded = true;

        playerState[17] = timers[0];
    }

    private static void startTrackSelection() {
        playerState[9] = 217;

        int slotUnit;

        slotUnit = fontRows[playerState[8] * 4 + 1];
        configureTrack(playerState[8]);
        setupSlotIcons(slotUnit);

        // track icon
        playerState[24] = playerState[10] == 1 ? 341
                + fontRows[playerState[8] * 4 + 3] : 336
                + ((fontRows[playerState[8] * 4 + 3]) << 1);

        setState(5);
    }

    private static void finishLevelStep(boolean purchased) {
        if (purchased) {
            // update remaining stores
            switch (playerState[10]) {
                case 1:
                    --playerState[6];
                    break;
                case 2:
                    --playerState[7];
                    break;
                default:
                    break;
            }

            playerState[20] += roundToHundreds(playerState[16]);
            assignSlot(playerState[8], playerState[10]);
        }
        setState(8);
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
            advancing = true;
        } else {
            playSoundEffect(15, 1);
            advancing = false;
        }

        setState(7);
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

        x = 120 + cursor2.x;
        y = cursor2.y;
        type = cursor2.type;

        drawFrame(type, x, y - 19 + getFrameHeight(type), 33, 0);
        drawFrame(type + 40, x, y, 33, 0);
    }

    private static void drawHud2() {
        drawFrame(345, 18, 206, 3, 0);
        drawFrame(324, 18, 206, 20, 0);
        drawFrame(325, 18, 238, 20, 0);

        for (int i = 0, curX; i < 3; ++i) {
            // i never reaches 3, so only the left-hand formula applies, giving x 40, 72 and 104.
            curX = 120 + (i >= 3 ? (i - 3) * 32 + 16
                    : -((3 - i - 1) * 32 + 16));

            if (fontRows[i * 4] != -1) { // slot occupied
                drawFrame(335 + (fontRows[i * 4 + 3] << 1), curX, 237, 33, 0);
            }
        }

        drawFrame(344, 222, 206, 3, 0);
        drawFrame(328, 120, 206, 20, 0);

        int stock;
        // Stock of 0 or less shows frame 329. Otherwise the frame steps every 25/3 units: stock 1
        // to 9 gives 330, 10 to 17 gives 331, and 18 to 25 gives 332.
        drawFrame((stock = playerState[18] + playerState[6]) <= 0 ? 329
                : 330 + (stock - 1) * 3 / 25, 124, 236, 36, 0);
    }

    private static void drawUnits2() {
        boolean pathDrawn = false;
        int idx;

        for (int i = 0; i < 10 && (idx = sortedOrder[i]) != -1; ++i) { // draw in depth order
            int y = units[idx].y;
            // Drawing the path once, at the first unit with y >= 199, puts it over units higher up
            // and under the rest. If no unit qualifies, it is drawn after all of them.
            if (!pathDrawn && y >= 199) { // path is drawn before the first unit standing on or below it
                drawFrame(326, 120, 158, 6, 0);
                drawFrame(326, 120, 158, 10, 0);
                pathDrawn = true;
            }
            int x = 120 + units[idx].x;
            if (y < 231) {
                drawFrame(346, x, y - 5, 3, 0);
            }

            int type;
            drawFrame(type = units[idx].type, x, y, 33, 0);
            drawFrame(type + edgeData[idx * 6 + 5], x, y - getFrameHeight(type) + 19, 33, 0);
        }

        if (!pathDrawn) {
            drawFrame(326, 120, 158, 6, 0);
            drawFrame(326, 120, 158, 10, 0);
        }
    }

    private static void drawStatusBar() {
        drawFrame(347, 0, 320, 36, 0);
        drawNumber(3, playerState[19] + playerState[7], 0, 50, 298, 24);

        drawFrame(348, 57, 320, 36, 0);
        drawNumber(3, playerState[18] + playerState[6], 0, 107, 298, 24);

        drawHud(114, playerState[20], 2);
    }

    private static void drawProgressBar() {
        tileSprite(233, 0, 286, 240, 34);
        drawFrame(234, 221, 319, 36, 0);

        // center the bar horizontally
        int x = ((240 - playerState[9]) >> 1) - 1;
        tileSprite(375, 0, 246, 240, 40);
        drawProgressSlider(x, 259, 246);

        int labelX = x + playerState[9] + 2;
        drawFrame(349, labelX, 277, 24, 0);
        drawNumber(3, roundToHundreds(playerState[16]), 0, labelX - 4, 294, 40);
    }

    private static void drawBackground() {
        int skyHeight = getScrollOffset(42, 77);
        int skyRest = 42 - skyHeight;
        drawImageRegion(321, 0, 0, 240, skyHeight, 0, skyRest);

        int top = 0 + skyHeight;
        int bottomY = 93 + skyRest;
        int height = 320 - top;
        tileSprite(320, 0, top, 240, height);
        drawFrame(322, 0, top + (height >> 1), 6, 0);
        drawFrame(323, 240, top, 24, 0);
        drawFrame(327, 120, 77, 33, 0);
        drawFrame(325, 120, 77, 17, 0);
        drawFrame(334, 240, bottomY, 40, 0);
        drawFrame(333, 0, bottomY, 36, 0);
    }

    private static void drawScreen() {
        drawBackground();
        drawUnits2();
        drawHud2();
        drawCursor();
        drawStatusBar();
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
        if (playerState[16] < playerState[12]) {
            return true;
        }

        // Any value below the threshold counts as inside. Above it, the value becomes a percentage
        // of the threshold-to-maximum span. For the first track type, 6250 gives 100 * 3750 / 7500
        // = 50, which is then checked against that track's ranges.
        int value = 100 * (playerState[16] - playerState[12]) / (playerState[14] - playerState[12]);

        if (playerState[10] == 1) {
            return isInRanges(value, bulletData, playerState[11]);
        }
        return isInRanges(value, attackSlots, playerState[11]);
    }

    // sweeps the current value up and down between the minimum and a shrinking upper bound
    private static void updateProgress() {
        int elapsed = timers[0] - playerState[17];
        int range;
        // maxInt(1, 3) is always 3, which splits the sweep into three speed bands. stepValue moves
        // the value by one bar pixel, e.g. 9375 / 217 = 43 for the first track type.
        int stepRange = (range = playerState[14] - playerState[13]) / maxInt(1, 3);
        int stepValue = range / playerState[9];
        while (true) {
            // Each step waits 7 timer units near the minimum and less higher up. For the first
            // track type the range is 9375 and stepRange is 3125, so the delay is 7, 6, 5, then 4
            // at the top. For both configured tracks the quotient never exceeds 3, so the delay
            // stays positive and the catch-up loop ends.
            int delay = 7 - (playerState[16] - playerState[13]) / stepRange;
            if (elapsed < delay) {
                return;
            }
            if (isLoaded) {
                int diff;
                if ((diff = playerState[15] - playerState[16]) <= stepValue) {
                    playerState[16] = playerState[15];
                    isLoaded = !isLoaded;
                } else {
                    playerState[16] += stepValue;
                }
            } else {
                int diff;
                if ((diff = playerState[16] - playerState[13]) <= stepValue) {
                    playerState[16] = playerState[13];
                    isLoaded = !isLoaded;
                    // Each time the value falls back to the minimum, the upper bound drops by 15
                    // steps (645 for the first track type). It never drops below the threshold in
                    // playerState[12], so the sweep keeps narrowing toward that threshold.
                    playerState[15] = maxInt(playerState[12], playerState[15] - 15 * stepValue);
                } else {
                    playerState[16] -= stepValue;
                }
            }

            // update step time
            playerState[17] += delay;
            // playerState[17] is advanced by the delay, not set to the current time. This keeps
            // leftover elapsed time, so a late frame runs several steps instead of drifting.
            elapsed -= delay;

            needsRedraw2 = true;
        }
    }

    private static void fillPercentRect(int centerX, int y, int width,
                                        int height, int startPercent, int endPercent) {
        // position at start
        int x = centerX + (startPercent * width) / 100, windowWidth = ((endPercent - startPercent) * width)
                / 100;

        graphics.fillRect(x, y, windowWidth, height);
    }

    private static void drawRangeBar(int barX, int barY, int barWidth,
                                     int[] data, int offset) {
        int j;
        int previous, mn, mx;

        graphics.setColor(0x0);

        // blank out the gaps between the ranges
        for (previous = 0, j = data[offset++]; j > 0; --j) {
            mn = data[offset++];
            mx = data[offset++];

            if (mn > previous) {
                fillPercentRect(barX, barY, barWidth,
                        14, previous, mn);
            }

            previous = mx;
        }
        if (previous < 100) {
            fillPercentRect(barX, barY, barWidth, 14,
                    previous, 100);
        }
    }

    private static void drawProgressSlider(int x, int y, int markerMinY) {
        // frame
        graphics.setColor(5083035);
        graphics.fillRect(x, y, playerState[9] + 2, 1);
        graphics.fillRect(x, y + 1, 1, 15);
        graphics.setColor(6534339);
        graphics.fillRect(x + 1, y + 14 + 1, playerState[9] + 1, 1);
        graphics.fillRect(x + playerState[9] + 1, y + 1, 1, 14);

        int barX = x + 1;
        int barY = y + 1;
        // Widths scale the playerState[13]..[14] span onto playerState[9] pixels. For the first
        // track type, 217 * 1875 / 9375 = 43 pixels lie below the threshold. The bar is blanked
        // past the current upper bound.
        int minWidth = playerState[9] * (playerState[12] - playerState[13]) / (playerState[14] - playerState[13]);
        int boundWidth;
        int activeWidth = (boundWidth = playerState[9] * (playerState[15] - playerState[13]) / (playerState[14] - playerState[13])) - minWidth;
        int rangeWidth = playerState[9] - minWidth;
        int valueWidth = playerState[9] * (playerState[16] - playerState[13]) / (playerState[14] - playerState[13]);
        int rangeX = barX + minWidth;

        fillSplitGradient(barX, barY, minWidth, 14, 4653570, 16537431, 14);
        fillSplitGradient(rangeX, barY, activeWidth, 14, 3707446, 2878845, 14);

        graphics.setColor(0);
        if (boundWidth < playerState[9]) {
            graphics.fillRect(barX + boundWidth, barY, playerState[9] - boundWidth, 14);
        }

        if (playerState[10] == 1) {
            drawRangeBar(rangeX, barY, rangeWidth, bulletData, playerState[11]);
        } else {
            drawRangeBar(rangeX, barY, rangeWidth, attackSlots, playerState[11]);
        }

        drawFrame(376, rangeX, y + 16 - 5, 17, 0);
        // The marker's y is y - 19 but never less than markerMinY; with y 259 and 246 passed in,
        // it sits at 246.
        drawFrame(377, barX + valueWidth, maxInt(markerMinY, y + 5 - 24), 17, 0);
    }
}
