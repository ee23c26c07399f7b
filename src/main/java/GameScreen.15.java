import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] table;
    public static int mainState;
    public static int subState;
    public static boolean active = false;
    public static byte[] pixelBuffer = new byte[65788];
    public static int resourceIndex;
    public static Font font = Font.getFont(0, 0, 8);
    public static int offsetX = 0;
    public static int stepCount;
    public static boolean soundOn;
    public static int timer;
    public static int layoutWidth;
    public static int layoutX;
    public static int[] bounds = new int[4];
    public static byte[] flags;
    public static short[] itemStates;
    public static int[] offsets;
    public static boolean ready;
    public static boolean storageReady;
    public static String[] labels = new String[138];
    public static int[] dragOffsetX = new int[20];
    public static int bgIndex = 0;
    public static Graphics bufferGraphics;
    public static Graphics graphics;
    public static boolean loading = false;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean loaded;
    public static MainMidlet currentScreen;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean needsRedraw;
    public static boolean repaintPending;
    public static int menuBottom;
    public static int[] menuStack = new int[5];
    public static int messageIndex;
    public static int[] positions;
    public static int phase;
    public static int frameIndex;
    public static int maxScrollLine;
    public static int[] slots = new int[100];
    public static int variant;
    public static int textTop;
    public static int textLines;
    public static int textIndex;
    public static int scrollLine;
    public static int cursor;
    public static int overlaySoftKey;
    public static byte[] resourceData;
    public static boolean paused;
    public static boolean overlayVisible;
    public static int[] keyStates;
    public static int[] gameStats;
    public static boolean keyLocked;
    public static int transitionX;
    public static int transitionY;
    public static boolean transitionActive;
    public static boolean inputEnabled;
    public static int counter;
    public static boolean finished;
    public static boolean splashVisible;
    public static int animFrame;
    public static int animDelay;
    public static int animX;
    public static int animY;
    public static int targetX;
    public static int targetY;
    public static int[] spriteXs;
    public static int[] spriteYs;
    public static int selection;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int elapsed;
    public static int duration;
    public static int[] eventRecords;
    public static int power;
    public static int angle;
    public static int speed;
    public static int distance;
    public static int attempt;
    public static Element[] elements;
    public static int elementCount;
    public static int activeElement;
    public static int spawnTimer;
    public static int optionsCursor;
    public static int dialogState;
    public static int playerX;
    public static int playerY;
    public static int velocityX;
    public static int[] trackXs;
    public static int[] trackYs;
    public static int velocityY;
    public static int bonusScore;
    public static int summaryStep;
    public static int resultType;
    public static boolean highScoresDone;
    public static int[] scoreDigits;
    public static int settingsState;
    public static boolean optionEnabled;
    public static String playerName;
    public static String playerInfo;
    public static boolean screenActive;
    public static int singleEvent;
    public static int screenId;
    public static int[] eventOrder;
    public static int roundIndex;
    public static int level;
    public static int score;
    public static int previousScore;
    public static int retries;
    public static int baseRating;
    public static int ratingChange;
    public static int ratingBonus;
    public static int lastResult;
    public static int gameState;
    public static boolean challengeWon;

    /**
     * Writes the profile only while it is dirty (settingsState 2). Success moves it to 3. A failed
     * write leaves it at 2, so a later call tries again.
     */
    private static void saveProfile() {
        if (settingsState != 2) {
            return;
        }
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // The write order must match the read order in loadProfile.
            dataOut.writeBoolean(optionEnabled);
            dataOut.writeUTF(playerName);
            dataOut.writeUTF(playerInfo);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            if (data != null && saveRecord("bizdata", data)) {
                settingsState = 3;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the campaign so it can resume at nextScreen. flags[2] is cleared first, so the
     * Continue item is disabled unless the record is written.
     */
    private static void saveGame(int nextScreen) {
        flags[2] = 0;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            int length = eventRecords.length;
            // Layout: record count, the records, the 3 event-order entries, then roundIndex,
            // level, score, baseRating, retries, ratingChange, nextScreen. loadGame reads them
            // back in this order.
            dataOut.writeInt(length);
            for (int i = 0; i < length; i++) {
                dataOut.writeInt(eventRecords[i]);
            }
            for (int i = 0; i < 3; i++) {
                dataOut.writeInt(eventOrder[i]);
            }
            dataOut.writeInt(roundIndex);
            dataOut.writeInt(level);
            dataOut.writeInt(score);
            dataOut.writeInt(baseRating);
            dataOut.writeInt(retries);
            dataOut.writeInt(ratingChange);
            dataOut.writeInt(nextScreen);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            if (data != null && saveRecord("bizgame", data)) {
                flags[2] = 1;
            }
        } catch (Exception e) {
        }
        // Runs whether or not the write succeeded, so the stored flag and the menu always reflect
        // flags[2].
        saveFlags();
        updateContinueItem();
    }

    /**
     * The profile is loaded before a run starts. The event order is shuffled per run. The rating
     * starts at 50 with 2 retries.
     */
    private static void resetGame() {
        loadProfile();
        resetStats();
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
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                int count = dataIn.readInt();
                for (int i = 0; i < count; i++) {
                    eventRecords[i] = dataIn.readInt();
                }
                for (int i = 0; i < 3; i++) {
                    eventOrder[i] = dataIn.readInt();
                }
                roundIndex = dataIn.readInt();
                level = dataIn.readInt();
                score = dataIn.readInt();
                baseRating = dataIn.readInt();
                retries = dataIn.readInt();
                ratingChange = dataIn.readInt();
                nextScreen = dataIn.readInt();
                byteIn = null;
                dataIn = null;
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
    private static void startGame() {
        if (!isSingleEvent()) {
            if (gameState == 1) {
                resetGame();
                switchScreen(1);
            }
        } else {
            resetGame();
        }
        enterScreen();
    }

    private static void stopGame() {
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
            reshuffle(eventOrder, 0, eventOrder.length - 1);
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
                        flags[2] = 0;
                        saveFlags();
                        updateContinueItem();
                    }
                    // Entry screen 10 opens only when the score ranks in the table.
                    if (highScoreRank(getHighScoreCategory(), score) >= 0) {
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
     * keyStates is cleared so keys held on the previous screen do not carry into the new one. An
     * unknown id is left again at once.
     */
    private static void enterScreen() {
        if (!screenActive && screenId != -1) {
            screenActive = true;
            clearArray(keyStates);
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
                    prepareHighScores(getHighScoreCategory());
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
                disposeSummary();
                break;
            case 10:
                disposeHighScores();
                break;
            default:
                break;
        }
        releaseResources();
        transitionActive = true;
        transitionX = 400;
        transitionY = 150;
    }

    private static void keyPressedScreen(int key) {
        if (!screenActive) {
            return;
        }
        // While a dialog is open (any state but -1 or 4), it takes all input.
        if (dialogState != -1 && dialogState != 4) {
            keyPressedDialog(key);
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
                keyPressedSummary(key);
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
            return keyHeldDialog(key);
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
                running = isEvent2Running();
                break;
            case 3:
                running = isEvent3Running();
                break;
            case 4:
                running = isEvent4Running();
                break;
            case 5:
                running = isEvent5Running();
                break;
            case 6:
                running = isEvent6Running();
                break;
            case 7:
                running = isBriefingShowing();
                break;
            case 8:
                running = isOutcomeShowing();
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

    private static void paintScreen() {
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
        paintOverlay();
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
        if (!splashVisible) {
            return;
        }
        // Until loading finishes, the splash shows the background and two sprites. After that it
        // shows the label chosen by messageIndex.
        if (!loaded) {
            paintBackground(30);
            drawSprite(35, 36, 20, 20, 0);
            drawSprite(36, 135, 82, 20, 0);
            return;
        }
        graphics.setColor(13421772);
        drawText(1, labels[messageIndex], 120, 20, 17);
    }
}
