import static org.junit.Assert.*;

import org.junit.Test;

// Job: a single event, once unlocked, runs from the menu and its result goes through the summary
// to its own high-score table.
public class SingleEventTest
{
    @Test
    public void singleEventToItsHighScoreTable() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.stopLoop();
        GameScreen.saveData[3] = 1;
        GameScreen.saveData[4] = 1;
        GameScreen.saveData[5] = 1;
        MidletHarness.call("saveFlags", new Class<?>[0]);
        MidletHarness.call("initMenus", new Class<?>[0]);
        MidletHarness.selectItemInFrames(26);
        assertEquals(2, GameScreen.menuStack[GameScreen.hp]);
        assertEquals("event 5 stays locked", 1, GameScreen.glyphWidths[729 + 24 * 4 + 2]);
        MidletHarness.selectItemInFrames(22);
        assertEquals(3, GameScreen.screenId);
        assertEquals(3, GameScreen.singleEvent);
        while (GameScreen.screenId != 9)
            CampaignTest.nextScreen(true);
        assertEquals(5000, GameScreen.score);

        MidletHarness.confirmNameEntry();
        MidletHarness.frame(MidletHarness.SELECT, 100);
        MidletHarness.frame(0, 100);
        assertEquals(10, GameScreen.screenId);
        assertEquals("the event 3 table", 2, GameScreen.scoreTable);
        assertEquals(5000, GameScreen.highScores[0]);
    }
}
