package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashToSoundPrompt() throws Exception {
        Phone.midlet();
        assertTrue("splash", Phone.waitForScreen(0, 5000));
        assertTrue("sound prompt", Phone.waitForScreen(1, 10000));
    }
}
