/*
 * Drives the game's main menu in MicroEmulator through the Phone helper: each test presses keys or
 * calls touch handlers by reflection, then polls fields of GameScreen and other game classes until
 * a screen number or value shows up. Every test starts from the main menu through Phone.toMenu or
 * Phone.openMenuItem, which reuse the one running MIDlet. So each test has to leave the game back
 * on screen 2, the main menu, or the next test has to find its own way there. The screen numbers
 * seen here are 9 for help, 12 for about, 8 for sound settings and 17 for recommended games.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class MenuTest {
    @Test
    public void loadingBuildsTheTablesAndTheStateMachine() throws Exception {
        // toMenu returns only once screen 2 is up and pendingAction is 1, so loading has finished
        // before the tables are read.
        Phone.toMenu();
        Class scene = Phone.type("GameScene");
        // With a null target the three-argument get reads a static field. The two-argument form
        // used on machine below also searches superclasses.
        Object machine = Phone.get(scene, null, "stateMachine");
        assertNotNull(machine);
        assertTrue(((byte[]) Phone.get(machine, "signedBytes")).length >= 80);
        assertTrue(((int[]) Phone.get(machine, "intValues")).length >= 4);
        assertTrue(((short[]) Phone.get(machine, "ids")).length >= 10);
        assertEquals("event 0 ran to its end", 0, ((int[]) Phone.get(machine, "counters"))[0]);
        assertTrue(((short[]) Phone.get(scene, null, "sinTable")).length > 0);
    }

    @Test
    public void cursorMovesBothWaysAndWraps() throws Exception {
        Object screen = Phone.toMenu();
        int start = ((Integer) Phone.get(screen, "selectedItem")).intValue();
        Phone.tap(Phone.LEFT);
        // waitFor returns false on timeout instead of failing, so the assertion after it is what
        // catches a cursor that never settled.
        Phone.waitFor(null, "pendingAction", 1, 5000);
        // The menu has ten items and wraps, so one step left is (start + 9) % 10: from 0 it lands
        // on 9.
        assertEquals((start + 9) % 10, ((Integer) Phone.get(screen, "selectedItem")).intValue());
        Phone.tap(Phone.RIGHT);
        Phone.waitFor(null, "pendingAction", 1, 5000);
        assertEquals(start, ((Integer) Phone.get(screen, "selectedItem")).intValue());
    }

    @Test
    public void helpAndAboutOpenAndComeBack() throws Exception {
        // openMenuItem takes the shorter way round. From item 0 to 7, (7 - 0 + 10) % 10 = 7 is
        // more than 5, so it taps LEFT three times.
        Phone.openMenuItem(7);
        assertTrue("help", Phone.waitForScreen(9, 3000));
        // Help is left with the right soft key, while about is left with SELECT.
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForScreen(2, 3000));
        Phone.openMenuItem(8);
        assertTrue("about", Phone.waitForScreen(12, 3000));
        Phone.tap(Phone.SELECT);
        assertTrue(Phone.waitForScreen(2, 3000));
    }

    /** Touches a point of the screen and lifts, as a touch phone does, a few frames apart. */
    static void touch(int x, int y) throws Exception {
        Object screen = Phone.screen();
        // getDeclaredMethod finds only methods that GameScreen itself declares, not inherited
        // ones.
        Method press = screen.getClass().getDeclaredMethod("pointerPressed", new Class[] {int.class, int.class});
        Method lift = screen.getClass().getDeclaredMethod("pointerReleased", new Class[] {int.class, int.class});
        Object[] at = new Object[] {Integer.valueOf(x), Integer.valueOf(y)};
        press.invoke(screen, at);
        Thread.sleep(150);
        lift.invoke(screen, at);
        Thread.sleep(150);
    }

    @Test
    public void touchedSoftKeyCornersActAsTheSoftKeysInEitherKeyLayout() throws Exception {
        // keyMode is a static int, so setInt with a null target changes it for the whole game.
        Field layout = Phone.type("GameScreen").getDeclaredField("keyMode");
        layout.setAccessible(true);
        int width = ((Integer) Phone.get(Phone.screen(), "screenWidth")).intValue();
        int height = ((Integer) Phone.get(Phone.screen(), "screenHeight")).intValue();
        try {
            for (int mode = 0; mode < 2; mode++) {
                Phone.openMenuItem(7);
                assertTrue("help", Phone.waitForScreen(9, 3000));
                // The layout is switched only after help is showing and is reset to 0 before
                // openMenuItem. That way menu navigation always runs under layout 0.
                layout.setInt(null, mode);
                // Both corners are 10 pixels in from the bottom edge. On the 240x320 device that
                // Phone starts, they are (10, 310) and (230, 310).
                touch(10, height - 10);
                assertTrue("left corner: left soft key, key layout " + mode, Phone.waitForScreen(2, 3000));
                layout.setInt(null, 0);
                Phone.openMenuItem(8);
                assertTrue("about", Phone.waitForScreen(12, 3000));
                layout.setInt(null, mode);
                touch(width - 10, height - 10);
                assertTrue("right corner: right soft key, key layout " + mode, Phone.waitForScreen(2, 3000));
                layout.setInt(null, 0);
            }
        } finally {
            // Resetting in finally keeps a failed assertion from leaving a non-default layout for
            // later tests.
            layout.setInt(null, 0);
        }
    }

    @Test
    public void volumeChosenOnTheSoundScreenReachesTheSoundManager() throws Exception {
        Phone.openMenuItem(6);
        assertTrue("sound settings", Phone.waitForScreen(8, 3000));
        Class sound = Phone.type("SoundManager");
        // On entry the level the screen shows must match channel 0's volume.
        assertEquals("what the screen shows is what plays", ((Integer) Phone.get(Phone.screen(), "soundLevel")).intValue(),
            ((byte[]) Phone.get(sound, null, "volumes"))[0]);
        Phone.tap(Phone.RIGHT);
        // No wait between the two taps, because each tap already spends 300 ms pressing and
        // releasing.
        Phone.tap(Phone.SELECT);
        assertTrue(Phone.waitForScreen(2, 3000));
        assertEquals(25, ((byte[]) Phone.get(sound, null, "volumes"))[0]);
        assertFalse(((Boolean) Phone.get(sound, null, "muted")).booleanValue());
        Phone.openMenuItem(6);
        assertTrue(Phone.waitForScreen(8, 3000));
        Phone.tap(Phone.RIGHT);
        // After the same RIGHT step, the left soft key is expected to leave with volume 0 and
        // sound muted instead of keeping 25.
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForScreen(2, 3000));
        assertEquals(0, ((byte[]) Phone.get(sound, null, "volumes"))[0]);
        assertTrue(((Boolean) Phone.get(sound, null, "muted")).booleanValue());
    }

    @Test
    public void recommendedGamesPageThroughAndGoBack() throws Exception {
        Phone.openMenuItem(2);
        assertTrue("recommended games", Phone.waitForScreen(17, 3000));
        // The screen's engine holds adIndex, which one RIGHT tap is expected to move from the
        // first page to 1.
        Object engine = Phone.get(Phone.screen(), "engine");
        Phone.tap(Phone.RIGHT);
        assertEquals(1, ((Integer) Phone.get(engine, "adIndex")).intValue());
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForScreen(2, 3000));
    }

    @Test
    public void gameCentreReturnsToTheMenu() throws Exception {
        Phone.openMenuItem(5);
        // Half a second after choosing item 5, the game is expected to still be on screen 2 rather
        // than on a new screen.
        Thread.sleep(500);
        assertEquals(2, Phone.currentScreen());
        assertTrue(Phone.waitFor(null, "pendingAction", 1, 3000));
    }
}
