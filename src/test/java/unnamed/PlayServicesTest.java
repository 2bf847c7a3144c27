/*
 * Checks services used during play after LevelTest.newLevel: the shop's SMS offer, the level's
 * looping music, and pausing that music. The SMS test swaps the engine's gameState field for a
 * HeldSender, which records the send request and withholds it until the test releases it. That
 * lets the test see the engine waiting in state 1 before the send ends in state 2, and the real
 * sender is always put back in a finally block. The music tests read SoundManager's static arrays
 * and flags, using polls bounded at about two seconds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** Services used in play: the shop's SMS offer, the level's music, and pausing it. */
public class PlayServicesTest {
    /** The game's own sender, held until the test lets it send (it cannot: the emulator has no sms:). */
    public static class HeldSender extends GameState {
        /**
         * Only records the arguments in GameState's fields, so nothing is sent and the engine
         * keeps waiting until release is called.
         */
        public void sendSms(String text, int count, String address) {
            this.text = text;
            this.count = count;
            this.address = address;
        }

        public void release() {
            // Passes the recorded arguments to GameState's own sendSms. The test then expects its
            // result field to be 2.
            super.sendSms(text, count, address);
        }
    }

    static Object sound(String name) throws Exception {
        return Phone.get(Phone.type("SoundManager"), null, name);
    }

    static boolean flag(Class owner, Object target, String name) throws Exception {
        return ((Boolean) Phone.get(owner, target, name)).booleanValue();
    }

    static boolean soundPaused() throws Exception {
        return flag(Phone.type("SoundManager"), null, "paused");
    }

    /** Waits for the level's music: sound 0 playing on channel 0. */
    static Player music() throws Exception {
        // Polls at most 40 times, 50 ms apart, so about two seconds. It returns null if no player
        // appeared, which the caller asserts against.
        for (int i = 0; i < 40 && ((Player[]) sound("players"))[0] == null; i++) {
            Thread.sleep(50);
        }
        return ((Player[]) sound("players"))[0];
    }

    static boolean waitActive(Object engine, boolean wanted) throws Exception {
        // Same two-second bound. It reports whether the flag reached the wanted value instead of
        // throwing.
        for (int i = 0; i < 40 && flag(engine.getClass(), engine, "active") != wanted; i++) {
            Thread.sleep(50);
        }
        return flag(engine.getClass(), engine, "active") == wanted;
    }

    static int points() throws Exception {
        return ((int[]) Phone.get(LevelTest.machine(), "intValues"))[3];
    }

    static byte[] savedCounts(Object engine) throws Exception {
        // false means the store is not created; getRecord(1) reads the first record. Closing in
        // finally keeps the store's open count balanced.
        RecordStore store = RecordStore.openRecordStore((String) Phone.get(engine, "recordStoreName"), false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void setSender(Object engine, Object sender) throws Exception {
        // getDeclaredField looks only in the engine's runtime class, so gameState must be declared
        // there.
        Field field = engine.getClass().getDeclaredField("gameState");
        field.setAccessible(true);
        field.set(engine, sender);
    }

    @Test
    public void smsPointsOfferFromTheShopEndsUnpaidBackInTheShop() throws Exception {
        LevelTest.newLevel();
        Object engine = Phone.get(Phone.screen(), "engine");
        Object realSender = Phone.get(engine, "gameState");
        int points = points();
        // The clone keeps a snapshot that later changes to the engine's array cannot alter.
        byte[] counts = ((byte[]) Phone.get(engine, "progress")).clone();
        byte[] saved = savedCounts(engine);
        Phone.waitForFrames(3, 3000);
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue("shop", Phone.waitForScreen(10, 3000));
        Phone.waitForFrames(3, 3000);
        assertEquals("item 0: 5000 points by SMS", 0, ((Integer) Phone.get(Phone.screen(), "cursor")).intValue());

        Phone.tap(Phone.SELECT);
        assertTrue("the offer", waitActive(engine, true));
        assertEquals("5000 points", 1, ((Integer) Phone.get(engine, "selectedOption")).intValue());
        assertEquals(0, ((Integer) Phone.get(engine, "state")).intValue());
        // The right soft key cancels the offer and leaves the shop open.
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue("cancelled", waitActive(engine, false));
        assertEquals(10, Phone.currentScreen());

        MIDletClassLoader loader = (MIDletClassLoader) Phone.midlet().getClass().getClassLoader();
        loader.addClassURL(HeldSender.class.getName());
        // The sender is built through the MIDlet's loader. A HeldSender from the test's own loader
        // would extend a different GameState class, and Field.set on gameState would reject it.
        Object held = Class.forName(HeldSender.class.getName(), true, loader).newInstance();
        Phone.tap(Phone.SELECT);
        assertTrue("the offer again", waitActive(engine, true));
        // The sender is swapped only once the offer is open, just before the left soft key
        // confirms it.
        setSender(engine, held);
        try {
            Phone.tap(Phone.LEFT_SOFT);
            assertTrue("sending", Phone.waitFor(engine, "state", 1, 3000));
            // After 300 ms the engine must still be in state 1, which shows it waits on the sender
            // rather than ending by itself.
            Thread.sleep(300);
            assertEquals("sending until the sender has a result", 1, ((Integer) Phone.get(engine, "state")).intValue());
            // Reflection is needed because this class comes from another loader and cannot be cast
            // to the test's HeldSender.
            held.getClass().getMethod("release").invoke(held);
            assertTrue("ended", Phone.waitFor(engine, "state", 2, 5000));
        } finally {
            setSender(engine, realSender);
        }
        assertEquals("failed: no sms: here", 2, ((Integer) Phone.get(held, "result")).intValue());
        assertEquals("no points", points, points());
        assertArrayEquals("nothing counted", counts, (byte[]) Phone.get(engine, "progress"));
        assertArrayEquals("nothing saved", saved, savedCounts(engine));
        // With the send ended, the left soft key closes the offer.
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue("closed", waitActive(engine, false));
        assertEquals("back in the shop", 10, Phone.currentScreen());
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue("play", Phone.waitForScreen(4, 3000));
    }

    @Test
    public void levelStartPlaysItsMusicLooping() throws Exception {
        LevelTest.newLevel();
        Player music = music();
        assertNotNull("a player on channel 0", music);
        assertEquals("sound 0", 0, ((short[]) sound("channelSounds"))[0]);
        assertTrue("looping", ((boolean[]) sound("channelLoops"))[0]);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void pausingPlayPausesTheMusicAndResumingStartsItAgain() throws Exception {
        LevelTest.newLevel();
        Player music = music();
        assertNotNull(music);
        Phone.waitForFrames(3, 3000);
        // The left soft key during play opens the pause menu, screen 5.
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue("pause menu", Phone.waitForScreen(5, 3000));
        assertTrue(soundPaused());
        assertTrue("stopped", music.getState() != Player.STARTED);
        Phone.waitForFrames(3, 3000);
        Phone.tap(Phone.SELECT);
        assertTrue("resumed", Phone.waitForScreen(4, 3000));
        assertFalse(soundPaused());
        // The player is expected to be resumed, not replaced by a new one.
        assertSame("the same player, started again", music, ((Player[]) sound("players"))[0]);
        assertEquals(Player.STARTED, music.getState());

        Object screen = Phone.screen();
        // hideNotify is called directly, as the platform does when the canvas is hidden.
        Method hide = screen.getClass().getDeclaredMethod("hideNotify", new Class[0]);
        hide.setAccessible(true);
        hide.invoke(screen, new Object[0]);
        Class type = Phone.type("GameScreen");
        // paused is a static flag of GameScreen, separate from SoundManager's flag of the same
        // name.
        assertTrue("hidden: paused", flag(type, null, "paused"));
        assertEquals("under the pause menu", 5, Phone.currentScreen());
        assertTrue(soundPaused());
        assertTrue("stopped", music.getState() != Player.STARTED);
        // Any key clears the hidden-pause flag but keeps the pause menu, so SELECT is still needed
        // to resume.
        Phone.tap(Phone.LEFT);
        assertFalse("any key un-pauses", flag(type, null, "paused"));
        assertEquals(5, Phone.currentScreen());
        Phone.waitForFrames(3, 3000);
        Phone.tap(Phone.SELECT);
        assertTrue("resumed", Phone.waitForScreen(4, 3000));
        assertEquals(Player.STARTED, music.getState());
    }
}
