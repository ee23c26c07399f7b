/*
 * Drives the profile screen on the live game thread. It appends "BD" to the name by multi-tap,
 * toggles the option with right, and starts play to reach the briefing, screen 7. It then clears
 * the fields and calls loadProfile, so the values can only come back from the record store.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job: the profile screen edits the name with multi-tap keys and toggles the option; the profile
// is kept in the record store for the next start.
public class ProfileTest
{
    @Test
    public void profileIsEditedAndKept() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(1, GameScreen.screenId);
        String name = GameScreen.playerName;
        boolean option = GameScreen.optionEnabled;

        MidletHarness.press(MidletHarness.SELECT);
        assertTrue(GameScreen.inputActive);
        // Two presses of 2 give B. The 1100 ms pause closes the tap window, so 3 then starts a new
        // letter, D.
        MidletHarness.press(Canvas.KEY_NUM2);
        MidletHarness.press(Canvas.KEY_NUM2);
        Thread.sleep(1100);
        MidletHarness.press(Canvas.KEY_NUM3);
        MidletHarness.press(MidletHarness.SELECT);
        MidletHarness.waitFor("the name entry to end", new MidletHarness.Condition()
        {
            public boolean holds()
            {
                return !GameScreen.inputActive;
            }
        });
        assertEquals(name + "BD", GameScreen.playerName);
        // Right flips optionEnabled.
        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals(!option, GameScreen.optionEnabled);
        // Up then select picks the item that starts play, which leads to screen 7.
        MidletHarness.press(MidletHarness.UP);
        MidletHarness.press(MidletHarness.SELECT);
        MidletHarness.waitFor("the briefing", new MidletHarness.Condition()
        {
            public boolean holds()
            {
                return GameScreen.screenId == 7;
            }
        });

        // The next start reads the profile back from the record store.
        GameScreen.settingsState = 1;
        // The name is cleared and the option put back first, so matching values after loadProfile
        // come only from the stored profile.
        GameScreen.playerName = null;
        GameScreen.optionEnabled = option;
        MidletHarness.call("loadProfile", new Class<?>[0]);
        assertEquals(name + "BD", GameScreen.playerName);
        assertEquals(!option, GameScreen.optionEnabled);
    }
}
