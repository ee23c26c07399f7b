/*
 * Runs the MIDlet and drives it in one of two ways. press hands keys to the live game thread and
 * waits for keyQueueLength to drop to 0. After stopLoop, frame instead runs one turn of the frame
 * loop on the test thread, calling GameScreen's private static methods through call. Once the loop
 * is stopped, tests use frame and selectItemInFrames. All state is read from GameScreen's static
 * fields, and waitFor polls them every 20 ms for up to 15 seconds.
 */
import java.lang.reflect.Method;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host, in this JVM, and drives it with keys.
 */
public class MidletHarness
{
    /**
     * Key codes as keyPressed receives them; tests also pass -6, the left soft key, directly.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int BACK = -7;

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static void start() throws Exception
    {
        // Runs the emulator in this JVM with an in-memory record store and a 240x320 screen. The
        // system class loader means the MIDlet shares GameScreen's statics with the tests.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "MainMidlet"});
        waitFor("the game thread to reach the title", new Condition()
        {
            public boolean holds()
            {
                // All three flags must hold, so the title has been painted at least once before a
                // test sends keys.
                return GameScreen.menuUp && GameScreen.titleShown && GameScreen.frameRendered;
            }
        });
    }

    // Starts the MIDlet and leaves the title for the main menu.
    public static void startToMenu() throws Exception
    {
        start();
        press(SELECT);
        waitFor("the main menu", new Condition()
        {
            public boolean holds()
            {
                return !GameScreen.titleShown && GameScreen.menuDepth == 0;
            }
        });
    }

    public static void press(int key) throws Exception
    {
        // Press and release go back to back; the game thread queues the key and handles it.
        GameScreen.instance.keyPressed(key);
        GameScreen.instance.keyReleased(key);
        // The game thread hands the queued key on within a frame or two.
        waitFor("the key to be handled", new Condition()
        {
            public boolean holds()
            {
                return GameScreen.keyQueueLength == 0;
            }
        });
        // The extra 60 ms lets the game thread act on the key after taking it off the queue.
        Thread.sleep(60);
    }

    public static void waitFor(String what, Condition condition) throws Exception
    {
        // The condition is tested before any sleep, so a condition that already holds returns at
        // once; otherwise it fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    // Stops the game thread so that a test turns the frame loop itself (frame).
    public static void stopLoop() throws Exception
    {
        Thread thread = GameScreen.gameThread;
        // Clearing gameThread lets the loop end, and join waits up to 5 s. A 240x320 off-screen
        // image then supplies the graphics that frame paints into.
        GameScreen.gameThread = null;
        thread.join(5000);
        GameScreen.graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
    }

    // A new campaign from the menu, with the frame loop stopped: New game, then Play on the profile.
    public static void startCampaign() throws Exception
    {
        startToMenu();
        stopLoop();
        // Select on New game, up, then select on Play, each frame with 20 ms of clock.
        frame(SELECT, 20);
        frame(UP, 20);
        frame(SELECT, 20);
    }

    // Event 2..6 opened from the menu through its Single events item, with the frame loop stopped and
    // the single events unlocked as after playing them.
    public static void startSingleEvent(int event) throws Exception
    {
        startToMenu();
        stopLoop();
        openSingleEvent(event);
    }

    // The same from whichever menu is up, with the frame loop stopped.
    public static void openSingleEvent(int event) throws Exception
    {
        // Sets saveData 3 to 7 to 1 and stores them. initMenus then rebuilds the menus, so the
        // Single events item 26 and event items 19 + event are enabled; event 5 is item 24.
        for (int i = 3; i <= 7; i++)
            GameScreen.saveData[i] = 1;
        call("saveFlags", new Class<?>[0]);
        call("initMenus", new Class<?>[0]);
        selectItemInFrames(26);
        selectItemInFrames(19 + event);
        // Fails when the wrong screen opened or the run is not marked as a single event.
        if (GameScreen.screenId != event || GameScreen.singleEvent != event)
            throw new AssertionError("event " + event + " did not start as a single event");
    }

    // selectItem with the game thread stopped.
    public static void selectItemInFrames(int itemId) throws Exception
    {
        // At most ten downs, each with 20 ms of clock. If the item was never reached, assertItem
        // fails.
        for (int i = 0; i < 10 && GameScreen.menuItemIds[GameScreen.cursor] != itemId; i++)
            frame(DOWN, 20);
        assertItem(itemId);
        frame(SELECT, 20);
    }

    private static void assertItem(int itemId)
    {
        if (GameScreen.menuItemIds[GameScreen.cursor] != itemId)
            throw new AssertionError("item " + itemId + " is not in the menu");
    }

    // One turn of the frame loop with the game thread stopped: keys, clocks, update and paint.
    public static void frame(int key, int millis) throws Exception
    {
        // Key 0 sends nothing, so frame(0, ms) only advances the clocks, updates and paints.
        if (key != 0)
        {
            GameScreen.instance.keyPressed(key);
            GameScreen.instance.keyReleased(key);
        }
        // The game's own clock step reads the wall clock and takes at most 200 ms at a time.
        for (int step = 0; step < millis; step += 200)
        {
            // Each step backdates lastTimeMillis so tickTimers sees at most 200 ms. 500 ms runs
            // three steps of 200, 200 and 100; 0 ms runs none.
            GameScreen.lastTimeMillis = (int) System.currentTimeMillis() - Math.min(200, millis - step);
            call("tickTimers", new Class<?>[0]);
        }
        call("updateInput", new Class<?>[0]);
        // The splash update runs only when tickFrame returns false while the splash is running and
        // not yet ended.
        if (!(Boolean) call("tickFrame", new Class<?>[0]) && GameScreen.splashRunning && !GameScreen.splashEnded)
            call("updateSplash", new Class<?>[0]);
        GameScreen.instance.paint(GameScreen.graphics);
    }

    // The name entry runs its own loop on the thread that opened it: another thread confirms it.
    public static void confirmNameEntry()
    {
        // The caller is blocked in the entry's loop, so a separate thread waits for inputActive,
        // pauses 300 ms and sends only keyPressed(SELECT). Any exception, including a timeout, is
        // swallowed in that thread.
        new Thread()
        {
            public void run()
            {
                try
                {
                    waitFor("the name entry", new Condition()
                    {
                        public boolean holds()
                        {
                            return GameScreen.inputActive;
                        }
                    });
                    Thread.sleep(300);
                    GameScreen.instance.keyPressed(SELECT);
                }
                catch (Exception e)
                {
                }
            }
        }.start();
    }

    // The action (high byte) and direction (bits 16-23) flags the frame loop makes of a key.
    public static int flags(int key) throws Exception
    {
        // Unboxes the int that keyToFlags returns for this key.
        return (Integer) call("keyToFlags", new Class<?>[] {int.class}, key);
    }

    public static Object call(String name, Class<?>[] types, Object... args) throws Exception
    {
        // getDeclaredMethod needs the exact parameter types, so int parameters take int.class. The
        // null receiver limits this to static methods.
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    // Moves the cursor of the current list menu onto the item with this id.
    public static void selectItem(int itemId) throws Exception
    {
        // Like selectItemInFrames, but it waits on the live game thread after each key.
        for (int i = 0; i < 10 && GameScreen.menuItemIds[GameScreen.cursor] != itemId; i++)
            press(DOWN);
        assertItem(itemId);
        press(SELECT);
    }
}
