/*
 * Opens menu item 6 on the live game thread and checks the high-score page, which is menu 13. Rows
 * 0 to 9 of highScores hold the scores and rows 10 to 19 the values 1 to 10. Each row starts with
 * the default name labels[51] and score 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: the high-score page shows the six tables, left/right page between them, default rows.
public class HighScoreTest
{
    @Test
    public void sixTablesWithDefaultRows() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.selectItem(6);
        assertEquals(13, GameScreen.menuStack[GameScreen.menuDepth]);
        assertEquals(0, GameScreen.resultType);
        assertEquals(GameScreen.labels[45], MidletHarness.call("getModeName", new Class<?>[0]));
        for (int row = 0; row < 10; row++)
        {
            assertEquals(GameScreen.labels[51], GameScreen.mapNames[row]);
            assertEquals(0, GameScreen.highScores[row]);
            assertEquals(row + 1, GameScreen.highScores[10 + row]);
        }
        // Right moves both resultType and scoreTable on to table 1.
        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals(1, GameScreen.resultType);
        assertEquals(1, GameScreen.scoreTable);
        MidletHarness.press(MidletHarness.LEFT);
        // Two lefts from table 1 go to 0 and then to 5, so paging wraps over six tables.
        MidletHarness.press(MidletHarness.LEFT);
        assertEquals("paging wraps to the last table", 5, GameScreen.resultType);
        MidletHarness.press(MidletHarness.BACK);
        assertEquals(0, GameScreen.menuDepth);
        // Leaving the page releases highScores, so serializeScores has to read the table again.
        assertNull(GameScreen.highScores);
        // The released table is read again when its text is asked for.
        assertTrue(((String) MidletHarness.call("serializeScores", new Class<?>[] {int.class}, 5)).contains(GameScreen.labels[51]));
    }
}
