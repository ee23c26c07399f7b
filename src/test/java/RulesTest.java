/*
 * Checks GameScreen's helpers one at a time through reflection, after starting the MIDlet and
 * stopping its loop once for the whole class. The tests share GameScreen's static state, so each
 * test sets every field it relies on before its calls, and JUnit's order does not matter.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on: keys, number formats, multi-tap entry, high-score ranking, the rating
// and retries.
public class RulesTest
{
    /**
     * Parameter type arrays reused for the reflective calls.
     */
    private static final Class<?>[] NONE = {}, INT = {int.class}, INT2 = {int.class, int.class};

    @BeforeClass
    public static void start() throws Exception
    {
        // Runs once before all tests; with the loop stopped, no game thread changes the fields the
        // tests set.
        MidletHarness.startToMenu();
        MidletHarness.stopLoop();
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception
    {
        return MidletHarness.call(name, types, args);
    }

    @Test
    public void keysMatchSingleCodesAndTableSets() throws Exception
    {
        // 196612: the 3 codes from entry 4 (fire, 5, left soft); 43/44 the right and left soft key.
        assertTrue("the left soft key selects", (Boolean) call("keyMatches", INT2, -6, 196612));
        // -1 is not among the set's codes.
        assertFalse((Boolean) call("keyMatches", INT2, -1, 196612));
        assertTrue((Boolean) call("keyMatches", INT2, -7, 43));
        assertFalse((Boolean) call("keyMatches", INT2, -6, 43));
        // Masking with 0xFF000000 keeps only the action byte, so any direction bits of -6 cannot
        // affect this check.
        assertEquals("left soft and select", 0x1000000 | 0x8000000, MidletHarness.flags(-6) & 0xFF000000);
        assertEquals(0x20000, MidletHarness.flags(MidletHarness.LEFT));
        assertEquals(0x110000, MidletHarness.flags(57));
    }

    @Test
    public void numbersFillTheirTemplates() throws Exception
    {
        // 12345 splits into 123 and 45, and 1205 keeps its leading zero as 12.05. formatTime takes
        // milliseconds: 125000 is 2 minutes 5 seconds.
        assertEquals("1,005", call("formatThousands", INT, 1005));
        assertEquals("123.45", call("formatHundredths", INT, 12345));
        assertEquals("12.05", call("formatHundredths", INT, 1205));
        assertEquals("2:05", call("formatTime", INT, 125000));
        // Only positive values get a plus sign; zero has none.
        assertEquals("+7", call("formatSigned", INT, 7));
        assertEquals("-12", call("formatSigned", INT, -12));
        assertEquals("0", call("formatSigned", INT, 0));
    }

    @Test
    public void multiTapCyclesWithinASecondAndKeepsTheLength() throws Exception
    {
        // Loads resource 0 into tapChars (51 bytes from offset 0) and charGroupStart (11 bytes
        // from offset 51) by hand.
        GameScreen.tapChars = (byte[]) call("loadResource", new Class<?>[] {int.class, int.class, int.class, byte[].class}, 0, 0, 51, null);
        GameScreen.charGroupStart = (byte[]) call("loadResource", new Class<?>[] {int.class, int.class, int.class, byte[].class}, 0, 51, 11, null);
        GameScreen.inputText = "";
        // A limit of 3 and lastTapGroup -1 start a fresh entry with no key pending.
        GameScreen.inputMaxLength = 3;
        GameScreen.lastTapGroup = -1;
        // Five presses of key code 50 within one tap window cycle in place, so the text stays one
        // character long.
        for (int key : new int[] {50, 50, 50, 50, 50})
            call("handleTextKey", INT, key);
        assertEquals("A B C 2 and back to A", "A", GameScreen.inputText);
        // Moving frameTick on by 1000 ends the tap window, so the next 50 appends a new A; 51 is a
        // different key and appends D.
        GameScreen.frameTick += 1000;
        call("handleTextKey", INT, 50);
        call("handleTextKey", INT, 51);
        assertEquals("AAD", GameScreen.inputText);
        call("handleTextKey", INT, 52);
        assertEquals("a full field takes the new character in place of the last", "AAG", GameScreen.inputText);
        // -7 deletes the last character.
        call("handleTextKey", INT, -7);
        assertEquals("AA", GameScreen.inputText);
    }

    @Test
    public void highScoresRankStrictlyAndKeepOneEntryPerOwner() throws Exception
    {
        Class<?>[] insert = {int.class, String.class, int.class, int.class, int.class, String.class};
        // Resets table 3 to defaults. A score of 0 gets rank -1, since ties go below the default
        // rows.
        call("initDefaultScores", INT, 3);
        assertEquals(-1, call("findScoreRank", INT2, 3, 0));
        assertEquals(0, call("insertScoreEntry", insert, 3, "A", 500, 0, 0, null));
        assertEquals("a tie goes below", 1, call("insertScoreEntry", insert, 3, "B", 500, 0, 0, null));
        assertEquals("a higher entry shifts the rows below down", 0, call("insertScoreEntry", insert, 3, "D", 600, 0, 0, null));
        // C owns entry 7 and lands at row 3 below D, A and B. The same owner at 900 replaces that
        // row and moves to the top. At 300 it is rejected with -1 because it is lower than the
        // owner's 900.
        assertEquals(3, call("insertScoreEntry", insert, 3, "C", 400, 0, 7, null));
        assertEquals("the owner's lower entry is replaced", 0, call("insertScoreEntry", insert, 3, "C", 900, 0, 7, null));
        assertEquals(-1, call("insertScoreEntry", insert, 3, "C", 300, 0, 7, null));
        assertArrayEquals(new String[] {"C", "D", "A", "B", GameScreen.labels[51]}, java.util.Arrays.copyOf(GameScreen.mapNames, 5));
        // Row 3's rank value is still 4 after the moves.
        assertEquals(4, GameScreen.highScores[10 + 3]);

        // The table is stored: read back from the record store it is the same.
        call("releaseScores", NONE);
        // releaseScores drops the table, so loadScores must read row 0 back from the record store.
        call("loadScores", INT, 3);
        assertEquals("C", GameScreen.mapNames[0]);
        assertEquals(900, GameScreen.highScores[0]);
    }

    @Test
    public void ratingChangeFollowsTheTargetAndClamps() throws Exception
    {
        // singleEvent -1 marks campaign play. eventOrder, roundIndex and level fix the target at
        // 9000 for level 1.
        GameScreen.singleEvent = -1;
        GameScreen.eventOrder = new int[] {2, 3, 4};
        GameScreen.roundIndex = 0;
        GameScreen.level = 1;
        GameScreen.baseRating = 50;
        assertEquals(9000, call("getTargetResult", NONE));
        // With baseRating 50, 12500 against the 9000 target gives +7, and 5500 gives -12.
        call("updateRatingChange", INT, 12500);
        assertEquals(7, GameScreen.ratingChange);
        call("updateRatingChange", INT, 5500);
        assertEquals(-12, GameScreen.ratingChange);
        // From 95 the change clamps at +5; from 5 it clamps at -5.
        GameScreen.baseRating = 95;
        call("updateRatingChange", INT, 30000);
        assertEquals("up to 100 at most", 5, GameScreen.ratingChange);
        GameScreen.baseRating = 5;
        call("updateRatingChange", INT, 0);
        assertEquals("down to 0 at least", -5, GameScreen.ratingChange);
        // Level 2 raises the target to 16500.
        GameScreen.level = 2;
        assertEquals(16500, call("getTargetResult", NONE));
        GameScreen.level = 3;
        assertEquals("the final event", 70, call("getTargetResult", NONE));
    }

    @Test
    public void retriesOnlyFromACampaignSummary() throws Exception
    {
        GameScreen.singleEvent = -1;
        // gameState 4 with one retry, the challenge not won, in a campaign. useRetry restores
        // score from previousScore, uses the retry and sets gameState 3.
        GameScreen.gameState = 4;
        GameScreen.retries = 1;
        GameScreen.challengeWon = false;
        GameScreen.level = 3;
        GameScreen.score = 2000;
        GameScreen.previousScore = 1500;
        assertTrue((Boolean) call("useRetry", NONE));
        assertEquals("event 5 is retried from the score before it", 1500, GameScreen.score);
        assertEquals(0, GameScreen.retries);
        assertEquals(3, GameScreen.gameState);
        GameScreen.gameState = 4;
        // Each following check changes one condition from the allowed case.
        assertFalse("no retries left", (Boolean) call("canRetry", NONE));
        GameScreen.retries = 2;
        GameScreen.challengeWon = true;
        assertFalse("never after the challenge is won", (Boolean) call("canRetry", NONE));
        GameScreen.challengeWon = false;
        GameScreen.singleEvent = 2;
        assertFalse("not in a single event", (Boolean) call("canRetry", NONE));
    }
}
