/*
 * Turns sound off in the options menu on the live game thread and reloads the settings to check
 * that the choice was kept. It then opens event 5 with the loop stopped, places a piece and
 * asserts that none of the 46 sound entries started a player. Sound is switched on from the
 * in-game menu, and lifting the piece must start the player of sound 23.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

// Job: the sound item toggles On/Off and the choice is saved for the next start; an event's sound effects
// start their players only while sound is on.
public class SoundToggleTest
{
    private static boolean started(int entry)
    {
        // The shortTable entry at 589 plus entry gives the index into players; only a created
        // player in the STARTED state counts.
        Player player = GameScreen.players[GameScreen.shortTable[589 + entry]];
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void soundChoiceIsSavedAndReloaded() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.selectItem(3);
        // Item 3 opens a menu whose cursor starts on item 4.
        assertEquals(4, GameScreen.menuItemIds[GameScreen.cursor]);
        MidletHarness.press(MidletHarness.SELECT);
        // Select on item 4 turns sound off (saveData[0] 0); right and select afterwards leave it
        // off.
        assertEquals(0, GameScreen.saveData[0]);
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(0, GameScreen.saveData[0]);

        // A new start reads the defaults (sound on) and then the saved settings over them.
        MidletHarness.call("loadTables", new Class<?>[0]);
        assertEquals(0, GameScreen.saveData[0]);

        // Sound off: placing a piece in event 5 starts no player.
        MidletHarness.stopLoop();
        MidletHarness.openSingleEvent(5);
        // Three selects close the intro, take the tray piece and place it.
        MidletHarness.frame(MidletHarness.SELECT, 50);
        MidletHarness.frame(MidletHarness.SELECT, 50);
        MidletHarness.frame(MidletHarness.SELECT, 50);
        assertTrue("a piece is placed", GameScreen.spareTable[1] != -1);
        for (int entry = 0; entry < 46; entry++)
            assertFalse("sound " + entry + " started", started(entry));

        // Sound on from the in-game menu: lifting the piece again starts the player of its sound.
        MidletHarness.frame(MidletHarness.BACK, 50);
        // Item 4 in the in-game menu turns sound back on.
        MidletHarness.selectItemInFrames(4);
        assertEquals(1, GameScreen.saveData[0]);
        MidletHarness.frame(MidletHarness.BACK, 50);
        assertFalse("resumed", GameScreen.menuUp);
        // Select on the placed piece lifts it, which plays sound 23.
        MidletHarness.frame(MidletHarness.SELECT, 50);
        assertEquals("the piece is lifted", -1, GameScreen.spareTable[1]);
        assertTrue("sound 23 started", started(23));
    }
}
