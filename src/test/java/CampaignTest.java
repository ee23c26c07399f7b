/*
 * Drives a whole campaign through MidletHarness frames and checks the screen sequence, event 5's
 * outcome steps, the high-score entry and the unlocked single events. ContinueTest shares playWell
 * and nextScreen. nextScreen advances one screen at a time and calls playWell every frame so the
 * running event ends with a high result; it also records event 5's outcome steps in the static
 * finalSteps.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: a new campaign from the menu: profile, briefing, events in shuffled order, outcome against the
// target, the level rising after three rounds, event 5 deciding the run, summary and the name entry
// that puts the score in the campaign table; the events played open their single events.
public class CampaignTest
{
    // A player who beats every target: the running event's result is set high.
    static void playWell()
    {
        // The stats are touched only while a screen is active, so a briefing or dialog is left
        // alone.
        if (!GameScreen.screenActive)
            return;
        switch (GameScreen.screenId)
        {
            case 2: GameScreen.gameStats[7] = 30000; break;
            case 3: GameScreen.gameStats[20] = 5000; break;
            case 4: GameScreen.gameStats[4] = 30000; break;
            case 5: GameScreen.gameStats[3] = GameScreen.gameStats[2]; break;
        }
    }

    // The steps of event 5's outcome flow, each as it is entered.
    static StringBuffer finalSteps = new StringBuffer();

    // Frames until the screen changes, pressing select now and then as a player does; a select that
    // no screen takes brings up the in-game menu, which back closes again.
    static int nextScreen(boolean well) throws Exception
    {
        int screen = GameScreen.screenId;
        // The loop stops as soon as screenId differs from its value on entry; 5000 frames of 100
        // ms allow over eight minutes.
        for (int i = 0; GameScreen.screenId == screen; i++)
        {
            if (i > 5000)
                throw new AssertionError("screen " + screen + " never ended");
            if (well)
                playWell();
            // A step is appended only when it differs from the last one recorded, so each step
            // shows once however many frames it lasts.
            if (screen == 8 && GameScreen.continuing && !finalSteps.toString().endsWith(" " + GameScreen.outcomeStep))
                finalSteps.append(" " + GameScreen.outcomeStep);
            // Select goes on every tenth frame, starting with the sixth, so presses come 1 s
            // apart; back takes priority whenever the in-game menu is up.
            int key = GameScreen.menuUp ? MidletHarness.BACK : i % 10 == 5 ? MidletHarness.SELECT : 0;
            MidletHarness.frame(key, 100);
        }
        return GameScreen.screenId;
    }

    @Test
    public void campaignFromProfileToHighScoreTable() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.stopLoop();
        MidletHarness.frame(MidletHarness.SELECT, 20);
        assertFalse(GameScreen.menuUp);
        assertEquals(1, GameScreen.screenId);
        MidletHarness.frame(MidletHarness.DOWN, 20);
        MidletHarness.frame(MidletHarness.DOWN, 20);
        MidletHarness.frame(MidletHarness.SELECT, 20);

        StringBuffer screens = new StringBuffer();
        // Each screen is recorded as it is entered; the summary, 9, ends the loop and is not
        // recorded.
        while (GameScreen.screenId != 9)
        {
            screens.append(GameScreen.screenId);
            nextScreen(true);
        }
        // Three rounds at level 1 and 2, each a briefing, one of the events 2-4 and the outcome, then
        // event 5 with its briefing and outcome.
        String run = screens.toString();
        // Example of a match: 728 738 748 728 748 738 758, written without spaces, which is six
        // rounds of 7, an event and 8, then 7, 5, 8.
        assertTrue(run, run.matches("7[234]87[234]87[234]87[234]87[234]87[234]8758"));
        assertEquals(3, GameScreen.level);
        assertTrue(GameScreen.challengeWon);
        // A result at or above the target takes the won branch of the final outcome: 1, 3, 5, 7, 12.
        assertEquals(" 1 3 5 7 12 18", finalSteps.toString());

        // The summary shows the run as won; select goes on to the name entry, which a key confirms.
        MidletHarness.confirmNameEntry();
        MidletHarness.frame(MidletHarness.SELECT, 100);
        MidletHarness.frame(0, 100);
        assertEquals(10, GameScreen.screenId);
        assertEquals(GameScreen.score, GameScreen.highScores[0]);
        assertEquals(GameScreen.playerName, GameScreen.mapNames[0]);
        MidletHarness.frame(MidletHarness.SELECT, 100);
        MidletHarness.frame(0, 100);
        assertTrue("back in the main menu", GameScreen.menuUp);
        // saveData[2] must be 0 after a finished run, where ContinueTest sees 1 after one round.
        // In the check that follows, item 24 reads shortTable[729 + 96 + 2], index 827, and items
        // 25 and 26 read 831 and 835.
        assertEquals(0, GameScreen.saveData[2]);
        // Events 2 to 5 played open the single events: the menu item and events 5 and 6 in it.
        for (int item = 24; item <= 26; item++)
            assertEquals("item " + item + " selectable", 0, GameScreen.shortTable[729 + item * 4 + 2]);
    }
}
