/*
 * Plays a level to its end, uploads the score from the score page and finds it at the top of the
 * ranking board. A second test feeds an error answer to the engine and checks that it asks to
 * reconnect. Screens use the game's numbers: 2 is the menu, 13 the score page and 14 the ranking.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The score upload and the ranking, through the game-centre stand-in. */
public class ServicesTest {
    private static int state(Object engine) throws Exception {
        return ((Integer) Phone.get(engine, "state")).intValue();
    }

    @Test
    public void uploadedScoreShowsOnTheRankingBoard() throws Exception {
        // the level's end earns achievement 0: 10 points of the score table, times 20
        Object engine = LevelTest.playToTheLevelEnd();
        // The first left soft key sends, which fails with the game's own sender (state 2); the
        // second returns to the main menu.
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue("sent and failed", Phone.waitFor(engine, "state", 2, 5000));
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue("unpaid: the main menu", Phone.waitForScreen(2, 5000));
        Phone.toMenu();
        Phone.openMenuItem(1);
        assertTrue("score page", Phone.waitForScreen(13, 3000));
        Object screen = Phone.screen();
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(((Boolean) Phone.get(screen, "showingResult")).booleanValue());
        Phone.tap(Phone.SELECT);
        assertTrue(((Boolean) Phone.get(screen, "uploadPending")).booleanValue());
        assertEquals("uploaded", 0, ((Integer) Phone.get(engine, "responseCode")).intValue());
        // Two right soft keys lead back to the menu, screen 2.
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForScreen(2, 3000));

        Phone.openMenuItem(3);
        assertTrue("ranking", Phone.waitForScreen(14, 3000));
        assertTrue("board", Phone.waitFor(engine, "state", 1, 5000));
        Object board = Phone.get(engine, "rankView");
        assertEquals("200", ((String[]) Phone.get(board, "scores"))[0]);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals("the game centre returns at once", 14, Phone.currentScreen());
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForScreen(2, 3000));
        // Leaving the ranking drops the engine's board.
        assertNull(Phone.get(engine, "rankView"));
    }

    @Test
    public void errorAnswerAsksToReconnectAtOnce() throws Exception {
        Phone.toMenu();
        Object engine = Phone.get(Phone.screen(), "engine");
        Class answer = Class.forName("com.tencent.mbox.cp.ResponseInfo", true, engine.getClass().getClassLoader());
        // Loaded through the engine's loader so that notify accepts it; a copy from the test's
        // loader would be a different class.
        Object error = answer.getConstructor(new Class[] {int.class, String.class}).newInstance(new Object[] {Integer.valueOf(-2), "busy"});
        Method notify = engine.getClass().getMethod("notify", new Class[] {int.class, answer});
        Method request = engine.getClass().getMethod("requestRanking", new Class[0]);
        Method update = engine.getClass().getMethod("updateRanking", new Class[0]);
        request.invoke(engine, new Object[0]);
        Thread.sleep(200);
        notify.invoke(engine, new Object[] {Integer.valueOf(3), error});
        update.invoke(engine, new Object[0]);
        // updateRanking acts on the stored error in the same call, so state is 2 with no further
        // wait.
        assertEquals("reconnect", 2, state(engine));
    }
}
