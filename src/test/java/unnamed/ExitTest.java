/*
 * Drives the running MIDlet through three menu routes (exit, more games and a recommended game)
 * using the Phone helpers, confirms each dialog or screen before tapping, and then checks that the
 * MIDlet has ended.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDialogEndsTheMidlet() throws Exception {
        Object midlet = Phone.midlet();
        Phone.openMenuItem(9);
        // The exit dialog is recognised by pendingAction reaching -1 within 3 seconds.
        assertTrue("exit dialog", Phone.waitFor(null, "pendingAction", -1, 3000));
        Phone.tap(Phone.SELECT);
        assertEnded(midlet);
    }

    @Test
    public void moreGamesOpensTheGameCentreAddressAndExits() throws Exception {
        Object midlet = Phone.midlet();
        Phone.openMenuItem(4);
        assertTrue("more games dialog", Phone.waitFor(null, "pendingAction", 4, 3000));
        Phone.tap(Phone.LEFT_SOFT);
        assertEnded(midlet);
    }

    @Test
    public void recommendedGameOpensItsAddressAndExits() throws Exception {
        Object midlet = Phone.midlet();
        Phone.openMenuItem(2);
        // Screen 17 must appear first; two left soft-key taps then pass through it.
        assertTrue(Phone.waitForScreen(17, 3000));
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        assertEnded(midlet);
    }

    /**
     * Polls up to 40 times, 100 ms apart, so about 4 seconds, until MIDletBridge reports a MIDlet
     * other than the one captured before the test.
     */
    private static void assertEnded(Object midlet) throws Exception {
        for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertNotSame("the MIDlet was destroyed", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
