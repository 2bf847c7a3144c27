/*
 * Drives the running game by its keys into the shop, the game-over screen and the score page, then
 * checks shared state through reflection: the state machine's byte and int stores, the hero's
 * bytes and timers, and fields of the current screen and its engine. The helpers chain together:
 * openShop starts a fresh level and enters the shop, buy walks the cursor and confirms the spend
 * dialog, backToPlay leaves the shop, and loseTheLastLife steers the hero into the enemy until
 * screen 11 shows. Each test ends in play or on screen 2. The two tests that change fields by hand
 * put them back in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The shop (screen 10), game over (11) and the score page (13) through the running game and its
 * keys. Game over is reached only behind a paid activation, bought with a test-only sender.
 */
public class ShopTest {
    /**
     * The state machine's signed byte store. The tests below show that [22] counts lives upgrades
     * (0 to 3, ten lives each on a continue), [45] marks the activation and [79] holds the item
     * stock.
     */
    static byte[] bytes() throws Exception {
        return (byte[]) Phone.get(LevelTest.machine(), "signedBytes");
    }

    /**
     * The state machine's int store. Purchases spend from [3]. The score page adds [0] / 100 to
     * [3].
     */
    static int[] ints() throws Exception {
        return (int[]) Phone.get(LevelTest.machine(), "intValues");
    }

    static byte[] heroBytes() throws Exception {
        return (byte[]) Phone.get(LevelTest.hero(), "signedBytes");
    }

    static Object engine() throws Exception {
        return Phone.get(Phone.screen(), "engine");
    }

    /**
     * Phone.screen() is asked on every call, so the field is read from whichever screen is current
     * at that moment.
     */
    static int screenInt(String name) throws Exception {
        return ((Integer) Phone.get(Phone.screen(), name)).intValue();
    }

    /**
     * True while the engine shows an offer, such as the SMS offer or the activation gate.
     */
    static boolean active() throws Exception {
        return ((Boolean) Phone.get(engine(), "active")).booleanValue();
    }

    /**
     * getDeclaredField finds only fields declared by the target's own class, not inherited ones;
     * setAccessible lets private fields be written.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A fresh level with no upgrades bought and the points given, as if earned; RSK: the shop. */
    static void openShop(int points) throws Exception {
        LevelTest.newLevel();
        // All three upgrade levels start at 0, so three buys of item 1 reach MAX and the counts in
        // the tests start from a known value.
        bytes()[22] = bytes()[23] = bytes()[24] = 0;
        ints()[3] = points;
        // In play, the right soft key opens the shop (screen 10), and the level must stand still
        // while the shop shows.
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue("shop", Phone.waitForScreen(10, 3000));
        assertTrue("the level stands still", LevelTest.finished());
        // Waits up to 3 s for three frames before the caller's taps reach the shop.
        Phone.waitForFrames(3, 3000);
    }

    /** Moves the shop's cursor down to the item and buys it through the "spend?" dialog. */
    static void buy(int item) throws Exception {
        // The cursor only moves downward here, so a cursor already below the item stays there and
        // that row is bought instead.
        while (screenInt("cursor") < item) {
            Phone.tap(Phone.DOWN);
        }
        // The first SELECT opens the spend dialog (dialogState 1) and the second confirms it. The
        // dialog must then close back to 0 within a second.
        Phone.tap(Phone.SELECT);
        assertEquals("spend 1500?", 1, screenInt("dialogState"));
        Phone.tap(Phone.SELECT);
        assertTrue(Phone.waitFor(null, "dialogState", 0, 1000));
    }

    static void backToPlay() throws Exception {
        // From the shop, the right soft key returns to play (screen 4) and the level runs again.
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue("play", Phone.waitForScreen(4, 3000));
        assertFalse(LevelTest.finished());
    }

    @Test
    public void upgradeTakesItsPointsUpToMaxAndIsSaved() throws Exception {
        openShop(5000);
        // Each buy costs 1500, so after level n the points are 5000 - 1500n: 3500, then 2000, then
        // 500.
        for (int level = 1; level <= 3; level++) {
            buy(1);
            assertEquals(level, bytes()[22]);
            assertEquals(5000 - 1500 * level, ints()[3]);
        }
        // At level 3 (MAX), SELECT opens no dialog and no SMS offer, and spends nothing.
        Phone.tap(Phone.SELECT);
        assertEquals("MAX: no dialog", 0, screenInt("dialogState"));
        assertFalse("MAX: no offer either", active());
        assertEquals(3, bytes()[22]);
        assertEquals(500, ints()[3]);
        // event 1 saved: a reload through event 0 brings the last purchase back
        bytes()[22] = 0;
        ints()[3] = 0;
        ProgressTest.runEvent(LevelTest.machine(), 0);
        assertEquals(3, bytes()[22]);
        assertEquals(500, ints()[3]);
        backToPlay();
    }

    @Test
    public void tooFewPointsLeadToTheSmsOfferForPoints() throws Exception {
        // 1400 is below the 1500 price, so selecting the item one step down opens the SMS offer
        // with option 1 instead of the spend dialog.
        openShop(1400);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        assertTrue("the SMS offer", active());
        assertEquals("5000 points", 1, Phone.get(engine(), "selectedOption"));
        assertEquals("no spend dialog", 0, screenInt("dialogState"));
        // Declining with the right soft key closes the offer and stays in the shop, with points
        // and upgrade level unchanged.
        Phone.tap(Phone.RIGHT_SOFT);
        assertFalse("declined", active());
        assertEquals("back in the shop", 10, Phone.currentScreen());
        assertEquals(1400, ints()[3]);
        assertEquals(0, bytes()[22]);
        backToPlay();
    }

    @Test
    public void upgradesBoughtInPlayAddLivesItemsAndInvincibility() throws Exception {
        LevelTest.newLevel();
        // the enemy's touch starts the blink (invincibility) timer; the shop freezes it
        Object screen = Phone.screen();
        // RIGHT is held until the hero's health byte leaves 3 or 8 s pass; the key is released
        // whether or not the touch happened.
        Phone.call(screen, "keyPressed", Phone.RIGHT);
        long end = System.currentTimeMillis() + 8000;
        while (heroBytes()[1] == 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Phone.call(screen, "keyReleased", Phone.RIGHT);
        // Upgrades are cleared and 4500 points are set by hand, as openShop does, but without
        // newLevel, so the blink timer started by the touch keeps running.
        bytes()[22] = bytes()[23] = bytes()[24] = 0;
        ints()[3] = 4500;
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue("shop", Phone.waitForScreen(10, 3000));
        Phone.waitForFrames(3, 3000);
        // The hero array and timers are read once, and the later assertions look at these same
        // arrays, so each purchase has to change them in place.
        byte[] hero = heroBytes();
        short[] timers = (short[]) Phone.get(LevelTest.hero(), "variables");
        int lives = hero[0];
        int stock = bytes()[79];
        int blink = timers[7];
        assertTrue("the timer runs: " + blink, blink > 0);
        buy(1);
        assertEquals("+10 lives", lives + 10, hero[0]);
        buy(2);
        assertEquals("+3 items kept by the state machine", stock + 3, bytes()[79]);
        assertEquals("and copied to the hero", stock + 3, hero[7]);
        buy(3);
        assertEquals("+100 frames of invincibility", blink + 100, timers[7]);
        // Three buys at 1500 each use up exactly the 4500 points that were given.
        assertEquals(0, ints()[3]);
        backToPlay();
    }

    @Test
    public void secondHerosWeaponLevelChangesWithNoHeroPlaced() throws Exception {
        openShop(5000);
        // Row 5 of the first page opens the weapons page (mode 1), where the cursor is moved down
        // to row 5 again.
        while (screenInt("cursor") < 5) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.SELECT);
        assertEquals("weapons page", 1, screenInt("mode"));
        while (screenInt("cursor") < 5) {
            Phone.tap(Phone.DOWN);
        }
        byte[] hero = heroBytes();
        // The chosen hero and both weapon bytes are saved here and restored in the finally block,
        // together with the hero's store.
        byte chosen = bytes()[0], bought = bytes()[32], inUse = bytes()[60];
        bytes()[0] = 3;      // the second hero chosen
        bytes()[32] = 2;     // weapon 5 bought up to level 2, level 1 in use
        bytes()[60] = 1;
        // The field is looked up on GameUtil, so set only applies if the hero object is a GameUtil
        // or a subclass of it.
        Field stats = Phone.type("GameUtil").getDeclaredField("signedBytes");
        stats.setAccessible(true);
        stats.set(LevelTest.hero(), null);   // as while no hero is placed
        try {
            // RIGHT raises the weapon in use to the bought level 2 and LEFT lowers it back to 1.
            // The cursor stays on row 5 and the hero's store is null throughout.
            Phone.tap(Phone.RIGHT);
            assertTrue(Phone.waitFor(null, "cursor", 5, 1000));
            assertEquals("level 2 in use", 2, bytes()[60]);
            Phone.tap(Phone.LEFT);
            assertTrue(Phone.waitFor(null, "cursor", 5, 1000));
            assertEquals("level 1 in use", 1, bytes()[60]);
        } finally {
            stats.set(LevelTest.hero(), hero);
            bytes()[0] = chosen;
            bytes()[32] = bought;
            bytes()[60] = inUse;
        }
        // On the weapons page, the right soft key returns to the first page (mode 0); backToPlay's
        // right soft key then leaves the shop.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals("back to the first page", 0, screenInt("mode"));
        backToPlay();
        LevelTest.toMainMenu();
    }

    /** Sets the hero's lives to 1 (test setup) and keeps it on the enemy until game over shows. */
    static void loseTheLastLife() throws Exception {
        heroBytes()[0] = 1;
        Object screen = Phone.screen();
        Object[] entities = (Object[]) Phone.get(Phone.type("GameScene"), null, "entities");
        int[] slots = (int[]) Phone.get(Phone.type("CharacterSelect"), null, "actorSlots");
        // actorSlots[1] gives the enemy's index in the scene's entity array.
        Object enemy = entities[slots[1]];
        int held = 0;
        // Waits at most 30 s; the loop stops as soon as screen 11 shows.
        long end = System.currentTimeMillis() + 30000;
        while (Phone.currentScreen() != 11 && System.currentTimeMillis() < end) {
            // Steers toward the enemy: more than 4 px to the right presses RIGHT, more than 4 px
            // to the left presses LEFT, and within 4 px no key is held. For example, dx = 10 gives
            // RIGHT and dx = -3 gives none. Key events are sent only when the wanted key changes,
            // so a held key stays down across polls.
            int dx = LevelTest.px(enemy, "posX") - LevelTest.px(LevelTest.hero(), "posX");
            int wanted = dx < -4 ? Phone.LEFT : dx > 4 ? Phone.RIGHT : 0;
            if (wanted != held) {
                if (held != 0) {
                    Phone.call(screen, "keyReleased", held);
                }
                if (wanted != 0) {
                    Phone.call(screen, "keyPressed", wanted);
                }
                held = wanted;
            }
            Thread.sleep(20);
        }
        // Releases the last held key so that it is not left pressed on the game-over screen.
        if (held != 0) {
            Phone.call(screen, "keyReleased", held);
        }
        assertEquals("game over", 11, Phone.currentScreen());
        assertEquals(0, heroBytes()[0]);
        Phone.waitForFrames(3, 3000);
    }

    @Test
    public void gameOverAfterThePaidActivationContinuesOrQuitsToTheScorePage() throws Exception {
        LevelTest.newLevel();
        Object engine = engine();
        // The engine's gameState from before usePaidSender is kept and written back in the finally
        // block.
        Object unpaid = Phone.get(engine, "gameState");
        PurchaseRulesTest.usePaidSender(engine);
        try {
            Object screen = Phone.screen();
            // Walking right reaches the activation gate at the level's end. The wait stops as soon
            // as an offer is active or after 12 s.
            Phone.call(screen, "keyPressed", Phone.RIGHT);
            long end = System.currentTimeMillis() + 12000;
            while (!active() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            Phone.call(screen, "keyReleased", Phone.RIGHT);
            assertTrue("the activation gate", active());
            // The first LEFT_SOFT sends the purchase (engine state 2 within 3 s); the second
            // closes the gate.
            Phone.tap(Phone.LEFT_SOFT);
            assertTrue("sent", Phone.waitFor(engine, "state", 2, 3000));
            Phone.tap(Phone.LEFT_SOFT);
            assertFalse(active());
        } finally {
            set(engine, "gameState", unpaid);
        }
        assertEquals("activated by the purchase", 1, bytes()[45]);
        assertEquals("play goes on", 4, Phone.currentScreen());
        assertFalse(LevelTest.finished());

        bytes()[22] = 2; // two lives upgrades, as if bought: a continue gives 20 lives
        loseTheLastLife();
        int points = ints()[3];
        // The points at game over include the level's end and the activation, so they are at least
        // the 1500 that a continue costs.
        assertTrue("the level's end and the activation paid " + points, points >= 1500);
        // SELECT asks whether to continue (pendingAction 1) and a second SELECT accepts. This
        // spends 1500 points and gives 2 * 10 = 20 lives.
        Phone.tap(Phone.SELECT);
        assertEquals("continue?", 1, screenInt("pendingAction"));
        Phone.tap(Phone.SELECT);
        assertTrue("play", Phone.waitForScreen(4, 3000));
        assertEquals(points - 1500, ints()[3]);
        assertEquals("lives = signedBytes[22] * 10", 20, heroBytes()[0]);
        assertFalse(LevelTest.finished());

        loseTheLastLife();
        points = ints()[3];
        // Quitting adds score / 100 to the points; for example, a score of 2000 adds 20.
        int added = ints()[0] / 100;
        assertTrue("the score is worth points", added > 0);
        // UP moves the selection to quit, item 2.
        Phone.tap(Phone.UP);
        assertEquals("quit", 2, screenInt("selectedItem"));
        // The key is pressed and released by hand, 100 ms apart.
        Phone.call(Phone.screen(), "keyPressed", Phone.SELECT);
        Thread.sleep(100);
        Phone.call(Phone.screen(), "keyReleased", Phone.SELECT);
        // Polls every 10 ms. countedUp catches a value strictly between the start and the final
        // total, which shows the points are added in steps and not all at once.
        boolean countedUp = false;
        long end = System.currentTimeMillis() + 10000;
        while (Phone.currentScreen() != 13 && System.currentTimeMillis() < end) {
            countedUp |= ints()[3] > points && ints()[3] < points + added;
            Thread.sleep(10);
        }
        assertTrue("counted up", countedUp);
        assertEquals("score page", 13, Phone.currentScreen());
        assertEquals(points + added, ints()[3]);
        Phone.waitForFrames(3, 3000);
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForScreen(2, 3000));
    }

    @Test
    public void scorePageListsTenRowsAndTheCursorKeepsThemInView() throws Exception {
        // Menu item 1 opens the score page directly.
        Phone.openMenuItem(1);
        assertTrue("score page", Phone.waitForScreen(13, 3000));
        Phone.waitForFrames(3, 3000);
        assertEquals(10, screenInt("itemCount"));
        // Ten DOWN taps move the cursor 1 to 9 and then hold it at 9; ten UP taps give 18 - i,
        // which is 8 at i = 10 and then 0 from i = 18 on. With ten rows and four shown, the scroll
        // offset stays between 0 and 6 and keeps the cursor among rows top to top + 3.
        for (int i = 0; i < 20; i++) {
            Phone.tap(i < 10 ? Phone.DOWN : Phone.UP);
            int cursor = screenInt("cursor");
            int top = screenInt("scrollOffset");
            assertEquals(i < 10 ? Math.min(i + 1, 9) : Math.max(18 - i, 0), cursor);
            assertTrue("row " + cursor + " in the four shown from " + top, top <= cursor && cursor < top + 4);
            assertTrue(top >= 0 && top <= 6);
        }
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue("menu", Phone.waitForScreen(2, 3000));
    }
}
