/*
 * Plays event 2 through MidletHarness frames. A scripted part checks movement, throws, rewards and
 * refills against exact values; then quickKey, an automated player, reads the board arrays each
 * frame to pick a key. play and finishRound wrap the frame loop with checks on the running event,
 * and target reads the goal through reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: a round of event 2 (shelf game), entered through the menu's single-event command and played
// through the real frame loop: a player who throws at a few requests and then idles misses the
// target, a player who serves the requests quickly reaches it.
public class Event2Test
{
    // A key, then frames for the given time; the event keeps running and no in-game menu comes up.
    private static void play(int key, int millis) throws Exception
    {
        // Each step is one 20 ms frame, and the key goes only into the first, so a 500 ms call is
        // one press followed by 24 idle frames.
        for (int t = 0; t < millis; t += 20)
        {
            MidletHarness.frame(t == 0 ? key : 0, 20);
            assertEquals(2, GameScreen.screenId);
            assertFalse("no in-game menu", GameScreen.menuUp);
        }
    }

    // Frames until the round's end dialog has closed: the summary shows the result.
    private static void finishRound() throws Exception
    {
        // Allows up to 1000 frames of 100 ms, 100 s in all, for the end dialog and the switch to
        // the summary.
        for (int i = 0; i < 1000 && GameScreen.screenId == 2; i++)
            MidletHarness.frame(0, 100);
        assertEquals("the summary", 9, GameScreen.screenId);
    }

    private static int target() throws Exception
    {
        return (Integer) MidletHarness.call("getTargetResult", new Class<?>[0]);
    }

    private static boolean open(int item, int kind)
    {
        // A negative entry marks a request, which is open from -t until 10 s later; e.g. t = -5000
        // is open while timers[0] runs from 5000 to 15000.
        int t = GameScreen.cellItems[item * 3 + kind], now = GameScreen.timers[0];
        return t < 0 && -t <= now && now <= -t + 10000;
    }

    // The key of a quick player: in the middle aisle (column 3) it goes to the item row with the most
    // open requests, faces the side that has them and throws, waits there until its rewards have come
    // back, and refills at the gate above the aisle once a kind runs short.
    private static int quickKey() throws Exception
    {
        int columns = GameScreen.gameStats[9], cell = GameScreen.gameStats[0];
        int row = cell / columns, column = cell % columns;
        Object player = GameScreen.class.getField("player").get(null);
        // Acts only when the player stands exactly on its cell's spot, 34 px per cell; e.g. column
        // 3, row 2 is x 119, y 102. Mid-walk, or with gameStats[8] negative, it returns no key.
        if (player.getClass().getDeclaredField("x").getInt(player) != column * 34 + 17
                || player.getClass().getDeclaredField("y").getInt(player) != row * 34 + 34 || GameScreen.gameStats[8] < 0)
            return 0;
        // Open requests are counted by board row and side: side 0 for items in columns 0 to 2,
        // side 1 for those right of the aisle.
        int[][] open = new int[6][2];
        for (int item = 0; item < GameScreen.cellItems.length / 3; item++)
            for (int kind = 1; kind <= 2; kind++)
                if (open(item, kind))
                    open[GameScreen.cellItems[item * 3] / columns][GameScreen.cellItems[item * 3] % columns < 3 ? 0 : 1]++;
        boolean waiting = false;
        // The player waits while any marker is in its row or any of the first 10 actor slots is in
        // use.
        for (int slot = 0; slot < 30; slot++)
            waiting |= GameScreen.markerSlots[slot * 3] != 0 && GameScreen.markerSlots[slot * 3 + 1] / columns == row
                    || slot < 10 && GameScreen.actorSlots[slot * 4] != 0;
        boolean refill = GameScreen.gameStats[3] < 3 || GameScreen.gameStats[5] < 3;
        // The search starts from the current row and only a strictly larger count moves it, so
        // ties keep the player where it is; only rows 2 to 4 are compared.
        int best = row;
        for (int r = 2; r <= 4; r++)
            if (open[r][0] + open[r][1] > open[best][0] + open[best][1])
                best = r;
        // Priority order: reach column 3, refill, wait, serve the left side, serve the right side,
        // then move toward the best row.
        if (column != 3)
            return column < 3 ? MidletHarness.RIGHT : MidletHarness.LEFT;
        if (refill)
            return MidletHarness.UP;
        if (waiting)
            return 0;
        // To throw left it presses LEFT until gameStats[1] reads 4 and then SELECT; the right side
        // does the same with 2 and RIGHT.
        if (open[row][0] > 0)
            return GameScreen.gameStats[1] == 4 ? MidletHarness.SELECT : MidletHarness.LEFT;
        if (open[row][1] > 0)
            return GameScreen.gameStats[1] == 2 ? MidletHarness.SELECT : MidletHarness.RIGHT;
        return best < row ? MidletHarness.UP : best > row ? MidletHarness.DOWN : 0;
    }

    @Test
    public void fewThrowsMissTheTargetQuickPlayReachesIt() throws Exception
    {
        MidletHarness.startSingleEvent(2);
        assertEquals("intro dialog", 1, GameScreen.dialogState);
        // A single event has no target dialog: select on the intro starts the round.
        play(MidletHarness.SELECT, 100);
        assertEquals(-1, GameScreen.dialogState);
        assertEquals(90000, GameScreen.timers[1]);
        assertTrue("the clock runs", GameScreen.timers[0] > 0 && GameScreen.timers[0] < 1000);

        // Board of 7x6 cells; the player starts in row 1 and walks down the left aisle beside the first item row.
        assertEquals(7, GameScreen.gameStats[0]);
        play(MidletHarness.DOWN, 500);
        assertEquals(14, GameScreen.gameStats[0]);
        // Fire throws kind 1, then kind 2, at the requests on the item beside the player.
        play(MidletHarness.SELECT, 40);
        // One throw of a kind leaves 14 of it, one below the 15 a refill gives.
        assertEquals(14, GameScreen.gameStats[3]);
        play(MidletHarness.SELECT, 40);
        assertEquals(14, GameScreen.gameStats[5]);
        // Kind 2 flies faster: its reward walks back to the player first and pays 275.
        play(0, 300);
        assertEquals(275, GameScreen.gameStats[7]);
        // The player steps away; kind 1's reward waits on the aisle cell, and stepping back on it pays 550.
        play(MidletHarness.DOWN, 2000);
        assertEquals(21, GameScreen.gameStats[0]);
        assertEquals(275, GameScreen.gameStats[7]);
        play(MidletHarness.UP, 500);
        // The total of 825 is 275 from kind 2 plus 550 from kind 1.
        assertEquals(825, GameScreen.gameStats[7]);

        // Out of ammo: fire opens the gates; walking up into a gate refills both kinds.
        GameScreen.gameStats[3] = 0;
        GameScreen.gameStats[5] = 0;
        play(MidletHarness.SELECT, 100);
        assertTrue("gates active", GameScreen.gameStats[14] != 0);
        play(MidletHarness.UP, 500);
        play(MidletHarness.UP, 500);
        // Cell 0 is row 0, column 0, where the refill takes place.
        assertEquals(0, GameScreen.gameStats[0]);
        assertEquals(15, GameScreen.gameStats[3]);
        assertEquals(15, GameScreen.gameStats[5]);

        // Idle to the time-up: the end dialog shows, then the summary, and the result misses the target.
        while (GameScreen.timers[0] < GameScreen.timers[1])
            play(0, 100);
        assertTrue("end dialog", GameScreen.dialogState == 5 || GameScreen.dialogState == 6);
        finishRound();
        assertEquals(825, GameScreen.score);
        assertTrue(GameScreen.score < target());

        // The result ranks in event 2's own table; from there back to the menu, and a new round played quickly.
        MidletHarness.confirmNameEntry();
        MidletHarness.frame(MidletHarness.SELECT, 100);
        MidletHarness.frame(0, 100);
        // scoreTable 1 is event 2's own table, whose top entry now holds 825.
        assertEquals("the event 2 table", 1, GameScreen.scoreTable);
        assertEquals(825, GameScreen.highScores[0]);
        MidletHarness.frame(MidletHarness.SELECT, 100);
        MidletHarness.frame(0, 100);
        MidletHarness.openSingleEvent(2);
        play(MidletHarness.SELECT, 100);
        // last holds the clock at the last key sent. A new key is asked for only 300 ms after it,
        // and frames with no key leave it unchanged.
        for (int last = 0; GameScreen.timers[0] < GameScreen.timers[1]; )
        {
            // About three keys a second.
            int key = GameScreen.timers[0] - last < 300 ? 0 : quickKey();
            if (key != 0)
                last = GameScreen.timers[0];
            play(key, 20);
        }
        finishRound();
        assertTrue(GameScreen.score + " reaches " + target(), GameScreen.score >= target());
    }
}
