/*
 * Plays event 3 frame by frame. startSale finds a waiting customer and brings the seller there
 * until the price meter runs, and stopMeter stops the meter and waits for the seller to go idle.
 * The test compares stock and score after a low stop and a high stop, then runs out the clock.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: a round of event 3 (selling game): after the intro, customers take display spots; the seller walks to one,
// starts a sale and stops the sweeping price meter: inside the accepted range it sells (stock falls, the score rises
// by the rounded price), outside it does not; time-up ends the round with the end dialog.
public class Event3Test
{
    // One turn of the frame loop; the event must still be running (no in-game menu either).
    private static void frame(int key, int millis) throws Exception
    {
        MidletHarness.frame(key, millis);
        assertEquals(3, GameScreen.screenId);
        assertFalse("no in-game menu", GameScreen.menuUp);
    }

    // Serves a customer: waits for one at a spot, walks there, starts the sale; returns when the meter sweeps.
    private static void startSale() throws Exception
    {
        int spot = -1;
        // Allows up to 1500 frames of 20 ms, 30 s in all. All six spots are scanned every frame,
        // so the highest waiting spot wins.
        for (int i = 0; i < 1500 && spot == -1; i++) {
            frame(0, 20);
            for (int s = 0; s < 6; s++)
                if (GameScreen.modeFourFrames[s * 4 + 1] != -1 && GameScreen.modeFourFrames[s * 4 + 2] >= 0)
                    spot = s;
        }
        assertTrue("a customer waits at a spot", spot != -1);
        // One key per frame moves gameStats[8] one spot toward the customer.
        while (GameScreen.gameStats[8] != spot)
            frame(GameScreen.gameStats[8] < spot ? MidletHarness.RIGHT : MidletHarness.LEFT, 20);
        // The seller walks to the selected spot (96 ms a spot).
        for (int i = 0; i < 30; i++)
            frame(0, 20);
        // The 30 idle frames before this give 600 ms, more than the 480 ms needed to walk across
        // five spots.
        frame(MidletHarness.SELECT, 20);
        for (int i = 0; i < 100 && GameScreen.gameStats[0] != 6; i++)
            frame(0, 20);
        assertEquals("price meter", 6, GameScreen.gameStats[0]);
    }

    // Stops the meter and waits for the result (2 s) and the customer's leaving.
    private static void stopMeter() throws Exception
    {
        frame(MidletHarness.SELECT, 20);
        assertEquals(7, GameScreen.gameStats[0]);
        // Allows up to 150 frames, 3 s in all, for state 7 to return to 1.
        for (int i = 0; i < 150 && GameScreen.gameStats[0] != 1; i++)
            frame(0, 20);
        assertEquals(1, GameScreen.gameStats[0]);
    }

    @Test
    public void sellStopTheMeterAndTimeUp() throws Exception
    {
        MidletHarness.startSingleEvent(3);
        frame(0, 20);
        assertEquals("intro dialog", 1, GameScreen.dialogState);
        frame(MidletHarness.SELECT, 20);
        assertEquals(-1, GameScreen.dialogState);
        assertEquals(90000, GameScreen.timers[1]);
        // ps is the same array object as GameScreen.gameStats, so it sees every update for as long
        // as the event keeps that array.
        int[] ps = GameScreen.gameStats;
        assertEquals("kind 1 stock", 25, ps[6] + ps[18]);
        assertEquals("kind 2 stock", 10, ps[7] + ps[19]);

        // A sale stopped below the threshold always sells.
        startSale();
        // A kind's stock is spread over two stats: 6 and 18 for kind 1, 7 and 19 for kind 2.
        int kind = ps[10], stock = ps[kind == 1 ? 6 : 7] + ps[kind == 1 ? 18 : 19];
        // Waits for the meter value to pass halfway between ps[13] and ps[12].
        while (ps[16] < (ps[13] + ps[12]) / 2)
            frame(0, 20);
        int price = ps[16];
        assertTrue(price < ps[12]);
        stopMeter();
        assertEquals(stock - 1, ps[kind == 1 ? 6 : 7] + ps[kind == 1 ? 18 : 19]);
        // The price counts in hundredths; the score takes it rounded to whole units, halves up.
        int score = (price + 50) / 100;
        assertEquals("score rises by the rounded price", score, ps[20]);

        // Stopped at over 60 % of the span above the threshold (the record accepts 0..50 %), it does not sell.
        startSale();
        kind = ps[10];
        stock = ps[kind == 1 ? 6 : 7] + ps[kind == 1 ? 18 : 19];
        // Gives the percent of the span from ps[12] to ps[14]; e.g. 1000 to 2000 with the meter at
        // 1610 gives 61. The wait is capped at 200 frames, 4 s.
        for (int i = 0; i < 200 && 100 * (ps[16] - ps[12]) / (ps[14] - ps[12]) <= 60; i++)
            frame(0, 20);
        assertTrue(100 * (ps[16] - ps[12]) / (ps[14] - ps[12]) > 60);
        stopMeter();
        assertEquals(stock, ps[kind == 1 ? 6 : 7] + ps[kind == 1 ? 18 : 19]);
        assertEquals(score, ps[20]);

        // Time up: the end dialog shows, then the event ends and the dispatcher goes on to the summary.
        while (GameScreen.timers[0] < GameScreen.timers[1])
            frame(0, 100);
        frame(0, 100);
        assertTrue("end dialog", GameScreen.dialogState == 5 || GameScreen.dialogState == 6);
        // Calls the harness frame directly, because the wrapper would fail once the screen changes
        // to the summary.
        for (int i = 0; i < 40 && GameScreen.screenId == 3; i++)
            MidletHarness.frame(0, 100);
        assertEquals("summary", 9, GameScreen.screenId);
        assertEquals(score, GameScreen.score);
    }
}
