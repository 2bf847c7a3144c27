/*
 * Buys items through the engine's purchase overlay while the game sits at its main menu; the game
 * thread runs the overlay and soft-key taps move it along. Each test starts unbought: overlay
 * inactive, fee mode 1, zeroed counts both in memory and in record 1 of the store, and signed byte
 * 45 at zero. After each test the original sender goes back in. Sends fail with the game's own
 * sender, while PaidSender, loaded into the game's class loader, makes them succeed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * GameCanvas's SMS purchases (startPurchase, advanceState, isPurchased, grantReward) on the running
 * game at the main menu. The game thread drives the overlay; keys are tapped as on the phone.
 */
public class PurchaseRulesTest {
    /**
     * The game's GameCanvas, taken from the menu screen and shared by all tests.
     */
    static Object engine;
    /**
     * The sender the engine started with; it is put back before and after each test because some
     * tests swap in PaidSender.
     */
    static Object unpaidSender;

    /** Test-only sender that reports every message as sent. It exists only in this test. */
    public static class PaidSender extends GameState {
        /**
         * Sets result 1 and clears busy at once, without sending anything, so the overlay finds a
         * finished successful send on its next check.
         */
        public void sendSms(String text, int count, String address) {
            result = 1;
            busy = false;
        }
    }

    @BeforeClass
    public static void loadTheGame() throws Exception {
        Phone.midlet();
        // Screen 1 is the sound prompt; the left soft key leaves it for screen 2, the menu.
        assertTrue("sound prompt", Phone.waitForScreen(1, 15000));
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue("menu", Phone.waitForScreen(2, 20000));
        engine = Phone.get(Phone.screen(), "engine");
        unpaidSender = Phone.get(engine, "gameState");
    }

    @Before
    public void nothingBought() throws Exception {
        set(engine, "active", Boolean.FALSE);
        set(engine, "feeMode", Integer.valueOf(1));
        set(engine, "gameState", unpaidSender);
        set(engine, "progress", new byte[3]);
        // Opens with createIfNecessary false, so the store must already exist; record 1 holds the
        // three counts and is zeroed to match progress.
        RecordStore store = RecordStore.openRecordStore(storeName(), false);
        store.setRecord(1, new byte[3], 0, 3);
        store.closeRecordStore();
        bytes()[45] = 0;
    }

    @After
    public void closeOverlay() throws Exception {
        set(engine, "active", Boolean.FALSE);
        set(engine, "gameState", unpaidSender);
        // Waits up to 20 s for the menu screen; the result is not asserted.
        Phone.waitForScreen(2, 20000);
    }

    static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the target's own class, so inherited fields cannot be set
        // this way.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count. Overloads with the
        // same count are not told apart, and inherited methods are not searched.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean start(int option) throws Exception {
        return ((Boolean) invoke(engine, "startPurchase", Integer.valueOf(option))).booleanValue();
    }

    static boolean purchased(int option) throws Exception {
        return ((Boolean) invoke(engine, "isPurchased", Integer.valueOf(option))).booleanValue();
    }

    static String storeName() throws Exception {
        return (String) Phone.get(engine, "recordStoreName");
    }

    static byte[] savedCounts() throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName(), false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static byte[] counts() throws Exception {
        return (byte[]) Phone.get(engine, "progress");
    }

    static byte[] bytes() throws Exception {
        return (byte[]) Phone.get(LevelTest.machine(), "signedBytes");
    }

    static int points() throws Exception {
        return ((int[]) Phone.get(LevelTest.machine(), "intValues"))[3];
    }

    static void usePaidSender(Object engine) throws Exception {
        // The class must be defined by the MIDlet's loader so that it extends the game's
        // GameState. A copy loaded by the test's loader could not be stored in the engine's
        // gameState field. addClassURL lets the MIDlet's loader find the class.
        MIDletClassLoader loader = (MIDletClassLoader) Phone.midlet().getClass().getClassLoader();
        String name = PaidSender.class.getName();
        loader.addClassURL(name);
        set(engine, "gameState", Class.forName(name, true, loader).newInstance());
    }

    /** Taps the left soft key and waits until the overlay's state is the wanted one. */
    static void leftSoftKey(int wantedState) throws Exception {
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue("overlay state " + wantedState, Phone.waitFor(engine, "state", wantedState, 3000));
    }

    static void closeWithLeftSoftKey() throws Exception {
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue("overlay closed", waitInactive());
    }

    static boolean waitInactive() throws Exception {
        // At most 60 polls of 50 ms, about 3 s, stopping as soon as active turns false.
        for (int i = 0; i < 60 && ((Boolean) Phone.get(engine, "active")).booleanValue(); i++) {
            Thread.sleep(50);
        }
        return !((Boolean) Phone.get(engine, "active")).booleanValue();
    }

    @Test
    public void smsTextFollowsTheFeeMode() throws Exception {
        Object sdk = Phone.get(engine, "smsSdk");
        // The part of an activation text after the code word: fixed tokens, then the SDK's
        // channel, term and getQQ values, joined by single spaces.
        String tail = " 133 116 Z600 " + invoke(sdk, "getChannelFirst") + " " + invoke(sdk, "getChannelSecond")
            + " " + invoke(sdk, "getInterChannel") + " " + invoke(sdk, "getTerm") + " " + invoke(sdk, "getQQ");

        set(engine, "feeMode", Integer.valueOf(0));
        // In fee mode 0 the code word and destination come from requestSMS(2). Option 0 is sent as
        // option 2 with suffix " 01 01 Z600", and option 1 gets " 06 02 Z600".
        String[] codes = (String[]) invoke(sdk, "requestSMS", Integer.valueOf(2));
        assertTrue(start(0));
        assertEquals("activation is option 2 (2 messages)", 2, Phone.get(engine, "selectedOption"));
        assertEquals(codes[0] + tail + " 01 01 Z600", Phone.get(engine, "smsText"));
        assertEquals(codes[1], Phone.get(engine, "smsDestination"));
        assertTrue(start(1));
        assertEquals(codes[0] + tail + " 06 02 Z600", Phone.get(engine, "smsText"));

        set(engine, "feeMode", Integer.valueOf(1));
        // In fee mode 1 the whole text and address come from getDoFeeCode with the option plus one
        // and 133; for example, option 0 asks for code 1.
        assertTrue(start(0));
        assertEquals(0, Phone.get(engine, "selectedOption"));
        codes = (String[]) invoke(sdk, "getDoFeeCode", Integer.valueOf(1), Integer.valueOf(133));
        assertEquals(codes[0], Phone.get(engine, "smsText"));
        assertEquals(codes[1], Phone.get(engine, "smsDestination"));
        assertTrue(start(1));
        codes = (String[]) invoke(sdk, "getDoFeeCode", Integer.valueOf(2), Integer.valueOf(133));
        assertEquals(codes[0], Phone.get(engine, "smsText"));
    }

    @Test
    public void twoMessageActivationIsBoughtOnlyAfterTheSecond() throws Exception {
        set(engine, "feeMode", Integer.valueOf(0));
        usePaidSender(engine);
        int before = points();
        assertTrue(start(0));

        Phone.tap(Phone.LEFT_SOFT);
        // Fee mode 0 counts activation in slot 2. The first message is in once counts()[2] turns
        // 1, and this polls up to 60 × 50 ms for it.
        for (int i = 0; i < 60 && counts()[2] == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("offer shown again", Phone.waitFor(engine, "state", 0, 3000));
        assertArrayEquals("one counted and saved", new byte[] {0, 0, 1}, savedCounts());
        assertFalse(purchased(0));
        assertEquals("no reward yet", before, points());
        assertEquals(0, bytes()[45]);

        // The second message completes the activation: the count reaches 2, and the 2500 points
        // and byte 45 set to 1 arrive together.
        leftSoftKey(2);
        assertArrayEquals(new byte[] {0, 0, 2}, savedCounts());
        assertTrue(purchased(0));
        assertEquals(before + 2500, points());
        assertEquals(1, bytes()[45]);
        closeWithLeftSoftKey();
        assertFalse("bought once only", start(0));
    }

    @Test
    public void unpaidSendAddsNothing() throws Exception {
        int before = points();
        assertTrue(start(1));
        leftSoftKey(2);
        assertNothingBought(before, 1);
        closeWithLeftSoftKey();
        assertEquals("stays in the menu", 2, Phone.currentScreen());

        assertTrue(start(0));
        leftSoftKey(2);
        assertNothingBought(before, 0);
        // A failed activation closes into the level teardown (returnToMenu); only a level has one.
        set(engine, "active", Boolean.FALSE);
    }

    static void assertNothingBought(int pointsBefore, int option) throws Exception {
        // With the game's own sender, result is never 1 here, so points, byte 45, the in-memory
        // counts and the saved record must all stay unchanged.
        assertFalse("not sent", Integer.valueOf(1).equals(Phone.get(unpaidSender, "result")));
        assertEquals(pointsBefore, points());
        assertEquals(0, bytes()[45]);
        assertArrayEquals(new byte[3], counts());
        assertArrayEquals(new byte[3], savedCounts());
        assertFalse(purchased(option));
    }

    @Test
    public void paidSendAddsPointsAndSavesOnlyCountedOptions() throws Exception {
        // In fee mode 1, option 1 gives 5000 points and is never counted, so it can be bought
        // again. Option 0 adds 2500 more (7500 in all) and is counted in slot 0.
        usePaidSender(engine);
        int before = points();
        assertTrue(start(1));
        leftSoftKey(2);
        assertEquals("5000 points", before + 5000, points());
        assertArrayEquals("points are not counted", new byte[3], savedCounts());
        assertFalse("points can be bought again", purchased(1));
        closeWithLeftSoftKey();
        assertEquals("stays in the menu", 2, Phone.currentScreen());

        assertTrue(start(0));
        leftSoftKey(2);
        assertEquals(before + 7500, points());
        assertEquals("activated", 1, bytes()[45]);
        assertArrayEquals(new byte[] {1, 0, 0}, savedCounts());
        assertTrue(purchased(0));
        closeWithLeftSoftKey();
        assertFalse(start(0));
    }
}
