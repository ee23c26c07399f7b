import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] lookupTable;
    public static int bufferPos;
    public static int bufferEnd;
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static int readOffset;
    public static int readLength;
    public static byte[] imageData = new byte[65788];
    public static int dataOffset;
    public static int dataLength;
    public static boolean[] flags;
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static int activeIndex = -1;
    public static Graphics currentGraphics = null;
    public static int screenHeight = 320;
    public static int cameraX2;
    public static int lastTime;
    public static boolean deleteHeld;
    public static boolean paused;
    public static int[] rectValues = new int[4];
    public static byte[] resourceBytes;
    public static byte[] auxBytes;
    public static short[] resourceShorts;
    public static int[] resourceInts;
    public static boolean needsRedraw;
    public static boolean redrawPending;
    public static String[] labels = new String[138];
    public static int[] intSlots = new int[20];
    public static boolean[] switches = new boolean[111];
    public static boolean frameReady;
    public static Graphics backGraphics;
    public static Graphics graphics;
    public static boolean frameRendered;
    public static boolean hasKeyDown;
    public static boolean hasKeyUp;
    public static boolean fireHeld;
    public static boolean dirty;
    public static boolean needsRedraw2;
    public static boolean cursorDirty;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int[] menuStack = new int[5];
    public static int[] savedCursorStack = new int[5];
    public static int coinCount;
    public static int coinCount2;
    public static int coinCount3;
    public static int layoutMode;
    public static int maxScroll;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int cursorX;
    public static int cursorY;
    public static int cursorIndex;
    public static int currentStyle;
    public static int bonusPoints;
    public static String footerText;
    public static int cursorPos;
    public static boolean inputActive;
    public static int bonusAmount;
    public static int enemyCount;
    public static int baseY;
    public static int bonus2;
    public static byte[] charStartIndex;
    public static byte[] saveData2;
    public static boolean inMenu2;
    public static Random randomSource;
    public static boolean cheatEnabled;
    public static int measuredWidth;

    // Alignment bits: 1 and 2 shrink horizontally, 4 and 8 shrink vertically (only in layout mode 1).
    private static void layoutText(int style, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean wrap) {
        cursorIndex = 0;
        // cursorIndex is zeroed here and read after wrapText as the text width used for horizontal
        // shrinking.
        wrapText(style, text, width - (padX << 1), height - (padY << 1), wrap);
        clipX = x + padX;
        clipY = y + padY;
        clipWidth = width - (padX << 1);
        clipHeight = height - (padY << 1);
        cursorX = clipX;
        cursorY = clipY;
        int textHeight;
        // Text shorter than the clip starts vertically centred; taller text starts at the top.
        if ((textHeight = coinCount3 * fontHeight(style)) < clipHeight) {
            cursorY = cursorY + (clipHeight >> 1) - (textHeight >> 1);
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
                    cursorY = clipY + clipHeight - textHeight;
                    clipY = cursorY;
                    clipHeight = textHeight;
                } else if ((align & 8) != 0) {
                    cursorY = clipY;
                    clipHeight = textHeight;
                }
            }

            int spareWidth = width - (padX << 1) - cursorIndex;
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
        bonusPoints = 0;
    }

    private static boolean scrollStep(int direction) {
        // Direction 2 advances and 4 steps back, clamped to 0..maxScroll; false means the limit
        // was hit and nothing moved. Other directions change nothing and return true.
        if (direction == 2 && ++bonusPoints > maxScroll) {
            bonusPoints = maxScroll;
            return false;
        } else if (direction == 4 && --bonusPoints < 0) {
            bonusPoints = 0;
            return false;
        } else {
            return true;
        }
    }

    // Runs a modal text-entry loop until input is confirmed or the game thread stops.
    private static String readTextInput(String title, String initialText, int inputMode, int maxLength) {
        cursorPos = inputMode;
        // The first table holds the characters and the second 11 start offsets; group g spans
        // charStartIndex[g] up to charStartIndex[g + 1].
        saveData2 = loadResource(0, 0, 51, (byte[])null);
        charStartIndex = loadResource(0, 51, 11, (byte[])null);
        bonusAmount = maxLength;
        if (initialText == null) {
            footerText = "";
        } else {
            footerText = initialText;
        }

        bonus2 = 0;
        inputActive = true;
        inMenu2 = false;
        enemyCount = -1;
        // The one-second multi-tap window is measured against cameraX2 from here.
        baseY = cameraX2;
        // hasKeyUp is restored on every exit, including when the game thread stops.
        boolean savedKeyUp = hasKeyUp;
        hasKeyUp = false;
        beginEdit();
        needsRedraw2 = true;
        cursorDirty = true;

        while (!inMenu2 && gameThread != null) {
            // Waits in 100 ms steps while dirty is set, leaving early if the game thread stops.
            while (dirty) {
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
                frameReady = false;

                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            } while (!frameRendered || frameReady);

            needsRedraw2 = false;
        }

        // The tables are released here, and handleTextKey indexes them, so it only works while
        // this loop runs.
        saveData2 = null;
        charStartIndex = null;
        inputActive = false;
        hasKeyUp = savedKeyUp;
        return footerText;
    }

    // Multi-tap entry: pressing the same key within a second cycles through its characters.
    private static void handleTextKey(int key) {
        // Key 46 ends the current multi-tap run, so the next press starts a new character.
        if (keyMatches(key, 46)) {
            enemyCount = -1;
        } else {
            int group;
            if ((group = keyGroupFor(key)) != -1) {
                if (enemyCount == group && cameraX2 - baseY < 1000) {
                    // After the group's last character it wraps to the first; the group size is
                    // the gap between neighbouring offsets.
                    if (++bonus2 == charStartIndex[group + 1] - charStartIndex[group]) {
                        bonus2 = 0;
                    }

                    // Cycling replaces the last character instead of appending, so the length does
                    // not grow here.
                    if (footerText.length() > 0) {
                        footerText = footerText.substring(0, footerText.length() - 1);
                    }

                    String current = footerText;
                    footerText = new StringBuffer().append(current).append((char)saveData2[charStartIndex[group] + bonus2]).toString();
                } else if (enemyCount != group || cameraX2 - baseY >= 1000) {
                    bonus2 = 0;
                    // At maxLength a new character overwrites the last one instead of lengthening
                    // the text.
                    if (footerText.length() == bonusAmount) {
                        footerText = footerText.substring(0, footerText.length() - 1);
                    }

                    String current = footerText;
                    footerText = new StringBuffer().append(current).append((char)saveData2[charStartIndex[group] + bonus2]).toString();
                }

                baseY = cameraX2;
                enemyCount = group;
            } else {
                // 196612 confirms entry and ends the loop in readTextInput.
                if (keyMatches(key, 196612)) {
                    inMenu2 = true;
                    return;
                }

                // Key 43 deletes one character and ends any multi-tap run; on empty text only the
                // run is reset.
                if (keyMatches(key, 43)) {
                    if (footerText.length() > 0) {
                        footerText = footerText.substring(0, footerText.length() - 1);
                        bonus2 = 0;
                        deleteHeld = true;
                    }

                    baseY = cameraX2;
                    enemyCount = -1;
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
        cheatEnabled = false;
        measuredWidth = measureWideText(8);
    }

    private static String enterName(String initialText) {
        cheatEnabled = true;
        // Mode 58 with at most 8 characters matches the eight-character width measured in
        // resetNameEntry; cheatEnabled is set only during this call.
        String result = readTextInput(null, initialText, 58, 8);
        cheatEnabled = false;
        needsRedraw2 = true;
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
        String text = footerText;
        // An underscore follows the text while deleteHeld is set.
        if (deleteHeld) {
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

}
