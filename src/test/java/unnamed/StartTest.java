/*
 * Starts the MIDlet and follows it through the splash (0), sound prompt (1), loading (3) and menu
 * (2) screens. It checks that answering the prompt with the right soft key leaves the sound
 * manager muted with group 0 at volume 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashAndSoundPromptWithSoundOff() throws Exception {
        Phone.midlet();
        assertTrue("splash", Phone.waitForScreen(0, 5000));
        assertTrue("sound prompt", Phone.waitForScreen(1, 10000));
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue("loading", Phone.waitForScreen(3, 3000));
        assertTrue("menu", Phone.waitForScreen(2, 15000));
        Class sound = Phone.type("SoundManager");
        assertTrue("muted", ((Boolean) Phone.get(sound, null, "muted")).booleanValue());
        assertEquals(0, ((byte[]) Phone.get(sound, null, "volumes"))[0]);
    }
}
