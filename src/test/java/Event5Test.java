import static org.junit.Assert.*;

import org.junit.Test;

// Job: a round of event 5 (pipe puzzle): after the intro, take tray pieces, place, swap, send one back to the
// queue, until every link is active; the end dialog shows and the event stops running.
public class Event5Test
{
    private static final Class<?>[] NONE = new Class<?>[0], INT = new Class<?>[] {int.class};

    // One frame as the dispatcher runs it: keys (to the dialog while one is open), clock, update, paint.
    private static boolean frame(int key) throws Exception
    {
        int flags = key == 0 ? 0 : MidletHarness.flags(key);
        boolean dialog = GameScreen.dialogState != -1 && GameScreen.dialogState != 4;
        MidletHarness.call(dialog ? "forwardDialogInput" : "tryMove", INT, flags & 0xFF0000);
        MidletHarness.call(dialog ? "handleSelectKey" : "handleActionKey", INT, flags & 0xFF000000);
        MidletHarness.advance(50);
        boolean running = (Boolean) MidletHarness.call("updatePhase", NONE);
        MidletHarness.call("paintEvent5", NONE);
        MidletHarness.call("drawDialog", NONE);
        return running;
    }

    @Test
    public void placePiecesUntilAllLinksAreActive() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.stopGameThread();
        GameScreen.singleEvent = 5;
        MidletHarness.call("initGame4", NONE);
        MidletHarness.call("onFirstRun", NONE);
        assertEquals(1, GameScreen.dialogState);
        assertTrue(frame(MidletHarness.SELECT));
        assertEquals("intro closed", -1, GameScreen.dialogState);
        assertEquals("links between the two pipes", 4, GameScreen.gameStats[2]);

        assertTrue(frame(MidletHarness.SELECT));   // take the tray piece
        assertTrue(frame(MidletHarness.SELECT));   // place it on the first pipe
        int placed = GameScreen.spareTable[1];
        assertTrue(placed != -1);
        assertTrue(frame(MidletHarness.RIGHT));
        assertTrue(frame(MidletHarness.SELECT));   // take the next piece on the empty second pipe
        assertTrue(frame(MidletHarness.LEFT));
        assertTrue(frame(MidletHarness.SELECT));   // swap: the placed piece is in hand now
        assertEquals(placed, GameScreen.gameStats[10]);
        int queued = GameScreen.gameStats[8];
        assertTrue(frame(-6));                      // left soft key: back to the queue
        assertEquals(-1, GameScreen.gameStats[10]);
        assertEquals(queued + 1, GameScreen.gameStats[8]);
        assertEquals("one pipe alone links nothing", 0, GameScreen.gameStats[3]);

        assertTrue(frame(MidletHarness.RIGHT));
        assertEquals("cursor on the second pipe", 1, GameScreen.gameStats[12]);
        assertTrue(frame(MidletHarness.SELECT));
        assertTrue(frame(MidletHarness.SELECT));
        assertEquals(100, 100 * GameScreen.gameStats[3] / GameScreen.gameStats[2]);
        assertTrue("end dialog", GameScreen.dialogState == 5 || GameScreen.dialogState == 6);

        boolean running = true;
        for (int i = 0; i < 80 && running; i++)
            running = frame(0);
        assertFalse("the event ends after the end dialog", running);
        MidletHarness.call("releaseGame2", NONE);
    }
}
