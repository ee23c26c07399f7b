import static org.junit.Assert.*;

import org.junit.Test;

// Job: a round of event 5 (pipe puzzle): after the intro, take tray pieces, place, swap, send one back to the
// queue, until every link is active; the end dialog shows and the event stops running.
public class Event5Test
{
    // One turn of the real frame loop; no key may open the in-game menu.
    private static void frame(int key) throws Exception
    {
        MidletHarness.frame(key, 50);
        assertFalse("in-game menu", GameScreen.active);
    }

    @Test
    public void placePiecesUntilAllLinksAreActive() throws Exception
    {
        MidletHarness.startSingleEvent(5);
        assertEquals("intro", 1, GameScreen.dialogState);
        frame(MidletHarness.SELECT);
        assertEquals("intro closed", -1, GameScreen.dialogState);
        assertEquals("links between the two pipes", 4, GameScreen.gameStats[2]);

        frame(MidletHarness.SELECT);   // take the tray piece
        frame(MidletHarness.SELECT);   // place it on the first pipe
        int placed = GameScreen.spareTable[1];
        assertTrue(placed != -1);
        frame(MidletHarness.RIGHT);
        frame(MidletHarness.SELECT);   // take the next piece on the empty second pipe
        frame(MidletHarness.LEFT);
        frame(MidletHarness.SELECT);   // swap: the placed piece is in hand now
        assertEquals(placed, GameScreen.gameStats[10]);
        int queued = GameScreen.gameStats[8];
        frame(-6);                     // left soft key: back to the queue
        assertEquals(-1, GameScreen.gameStats[10]);
        assertEquals(queued + 1, GameScreen.gameStats[8]);
        assertEquals("one pipe alone links nothing", 0, GameScreen.gameStats[3]);

        frame(MidletHarness.RIGHT);
        assertEquals("cursor on the second pipe", 1, GameScreen.gameStats[12]);
        frame(MidletHarness.SELECT);
        frame(MidletHarness.SELECT);
        assertEquals(100, 100 * GameScreen.gameStats[3] / GameScreen.gameStats[2]);
        assertTrue("end dialog", GameScreen.dialogState == 5 || GameScreen.dialogState == 6);

        for (int i = 0; i < 80 && GameScreen.screenId == 5; i++)
            frame(0);
        assertEquals("the event ends after the end dialog: summary", 9, GameScreen.screenId);
        assertEquals("all links active", 100, GameScreen.score);
        assertNull("the event was disposed", GameScreen.gameStats);
    }
}
