/*
 * Plays event 4 with 50 ms frames and reads the customer records in modeOneFrames, eight ints
 * each. It finds two seated customers who want different dishes, then serves one first with the
 * wrong dish and then the right one. It collects the tip and runs the round out while counting
 * customers who leave unserved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: a round of event 4, the serving game. After the intro customers walk in and sit down; another's dish does not
// serve one, the player takes the dish it wants, serves it and later collects plate and tip (the score, gameStats[4]);
// customers left waiting go unpaid; at time-up the end dialog shows and the event stops running.
public class Event4Test
{
    // One turn of the real frame loop, 50 ms long; no key may fall through to the in-game menu.
    static void frame(int key) throws Exception
    {
        // frame does not check the screen, so it keeps working after the switch to the summary at
        // the end.
        MidletHarness.frame(key, 50);
        assertFalse("the in-game menu stays closed", GameScreen.menuUp);
    }

    static int waiting(int unit)
    {
        int[] units = GameScreen.modeOneFrames;
        // A customer waits when its record is in use (first int not -1), its field 3 is negative
        // and the clock has reached -field 3. The test treats a positive field 3 as served.
        return units[unit * 8] != -1 && units[unit * 8 + 3] < 0 && GameScreen.timers[0] >= -units[unit * 8 + 3] ? 1 : 0;
    }

    static int wants(int unit)
    {
        // The record's first int indexes cellItems in steps of 7, and the next int there is the
        // wanted dish, which takeDish also uses as the counter column.
        return GameScreen.cellItems[GameScreen.modeOneFrames[unit * 8] * 7 + 1];
    }

    static void walkTo(int column) throws Exception
    {
        // The low 16 bits of gameStats[8] hold the column, and one key per frame steps toward the
        // target. The 30 frames that follow, 1.5 s, cover five columns at 300 ms each.
        while ((GameScreen.gameStats[8] & 0xFFFF) != column)
            frame(column > (GameScreen.gameStats[8] & 0xFFFF) ? MidletHarness.RIGHT : MidletHarness.LEFT);
        // The player walks 60 px a column at 5 ms a pixel.
        for (int i = 0; i < 30; i++)
            frame(0);
    }

    // Takes a dish from its counter into a hand (gameStats[2] fills first, then [1]).
    static void takeDish(int dish, int hand) throws Exception
    {
        walkTo(dish);
        frame(MidletHarness.UP);
        // Allows up to 20 frames, 1 s in all, for the dish to reach the hand.
        for (int i = 0; i < 20 && GameScreen.gameStats[hand] == -1; i++)
            frame(0);
        assertTrue("dish " + dish + " in hand", GameScreen.gameStats[hand] != -1);
    }

    @Test
    public void serveOneCustomer() throws Exception
    {
        MidletHarness.startSingleEvent(4);
        assertEquals(1, GameScreen.dialogState);
        frame(MidletHarness.SELECT);
        assertEquals(-1, GameScreen.dialogState);

        // Two customers sit and order different dishes; the one who ordered last is served.
        int[] units = GameScreen.modeOneFrames;
        int unit = -1, other = -1;
        // Allows up to 1000 frames, 50 s in all. Every pair is checked each frame, and the last
        // match found is kept.
        for (int i = 0; i < 1000 && other < 0; i++)
        {
            frame(0);
            for (int u = 0; u < 4; u++)
                for (int v = 0; v < 4; v++)
                    if (waiting(u) == 1 && waiting(v) == 1 && wants(u) != wants(v) && units[u * 8 + 3] <= units[v * 8 + 3])
                    {
                        unit = u;
                        other = v;
                    }
        }
        assertTrue("two customers sit and order", other >= 0);
        // The seat number serves both as a column for walkTo and as an index into modeThreeFrames.
        int seat = units[unit * 8 + 4];
        // The other customer's dish does not serve this one; its own, taken in the other hand, does.
        takeDish(wants(other), 2);
        walkTo(seat);
        frame(MidletHarness.DOWN);
        for (int i = 0; i < 20; i++)
            frame(0);
        assertTrue("not served", units[unit * 8 + 3] <= 0);
        takeDish(wants(unit), 1);
        walkTo(seat);
        frame(MidletHarness.DOWN);
        for (int i = 0; i < 20 && units[unit * 8 + 3] <= 0; i++)
            frame(0);
        assertTrue("the customer is served", units[unit * 8 + 3] > 0);
        for (int i = 0; i < 100 && GameScreen.modeThreeFrames[seat * 3 + 2] == -1; i++)
            frame(0);
        // The entry at modeThreeFrames[seat*3+2] indexes cells in steps of 5; field 4, with the
        // sign bit masked off, is the amount expected in gameStats[4].
        int tip = GameScreen.cells[GameScreen.modeThreeFrames[seat * 3 + 2] * 5 + 4] & 0x7fffffff;
        assertTrue(tip >= 500);
        frame(MidletHarness.DOWN);
        for (int i = 0; i < 20 && GameScreen.gameStats[4] == 0; i++)
            frame(0);
        assertEquals(tip, GameScreen.gameStats[4]);

        // The rest of the round: customers nobody serves run out of patience and leave unpaid.
        int[] was = new int[4];
        int unpaid = 0;
        boolean endShown = false;
        for (int frames = 0; GameScreen.screenId == 4; frames++)
        {
            // 3000 frames of 50 ms allow 150 s for the event to end.
            assertTrue("the event stops", frames < 3000);
            for (int u = 0; u < 4; u++)
            {
                // A customer counts as unpaid when it was waiting on the previous frame and its
                // field 3 has now dropped to 0.
                if (was[u] == 1 && units[u * 8 + 3] == 0)
                    unpaid++;
                was[u] = waiting(u);
            }
            endShown |= GameScreen.dialogState == 5 || GameScreen.dialogState == 6;
            frame(0);
        }
        assertTrue("the end dialog showed", endShown);
        assertTrue(unpaid > 0);
        // The dispatcher disposed of the event and went on to the summary with the tip as the score.
        assertEquals(9, GameScreen.screenId);
        assertNull(GameScreen.gameStats);
        assertEquals(tip, GameScreen.score);
    }
}
