/*
 * Builds ranking boards from score strings and checks how they parse rows, cut long names and turn
 * pages. A board string is a run of score|name|#| rows. pagedBoard lays a board out with configure
 * so that a chosen number of rows fits on each page, and paintWithKey feeds one key into a paint
 * call. Painting goes to an off-screen 240×320 image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RankingBoard with the running game's GameCanvas (GameScreen.instance.engine). Both live in the
 * emulator's MIDlet class loader, so they are reached by reflection.
 */
public class RankingBoardTest {
    /**
     * Key bits written into GameScreen.keysJustPressed to press up or down.
     */
    static final int UP = 4096, DOWN = 32768;
    static Object engine;
    static Graphics graphics;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.midlet();
        assertTrue("sound prompt", Phone.waitForScreen(1, 15000));
        engine = Phone.get(Phone.screen(), "engine");
        // Off-screen target for paint calls, so tests draw without touching the phone's display.
        graphics = Image.createImage(240, 320).getGraphics();
    }

    static Object board(String data) throws Exception {
        Constructor make = Phone.type("RankingBoard").getDeclaredConstructor(Phone.type("GameCanvas"), String.class);
        make.setAccessible(true);
        return make.newInstance(engine, data);
    }

    static String rows(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // Row i has score 1000 - i and name "p" followed by i; for example, rows(2) gives
            // "999|p1|#|998|p2|#|".
            s.append(1000 - i).append("|p").append(i).append("|#|");
        }
        return s.toString();
    }

    static int intOf(Object board, String name) throws Exception {
        return ((Integer) Phone.get(board, name)).intValue();
    }

    /** A board of the given rows laid out with a given number of rows per page. */
    static Object pagedBoard(int rows, int perPage) throws Exception {
        Object board = board(rows(rows));
        int fontHeight = ((Integer) Phone.get(engine, "fontHeight")).intValue();
        Method configure = board.getClass().getDeclaredMethod("configure", String.class,
            int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        configure.setAccessible(true);
        // A header of fontHeight + 18, plus fontHeight + 1 per row. With fontHeight 16 and 4 rows
        // that is 34 + 68 = 102, and the assert checks that the board gets back the same row
        // count.
        int height = fontHeight + 18 + perPage * (fontHeight + 1);
        configure.invoke(board, rows(rows), 0, fontHeight, 240, height, 10, 30, 60, 45, 118, 115, 1);
        assertEquals(perPage, intOf(board, "rowsPerPage"));
        return board;
    }

    /**
     * Paints one frame with the key just pressed. The game thread rebuilds the key bits at the
     * start of each frame, so this waits for a new frame before setting them.
     */
    static int paintWithKey(Object board, int key) throws Exception {
        Object screen = Phone.screen();
        // Waits up to 2 s for animTick to change, then 10 ms more, so the key is set after the
        // game thread has rebuilt its key bits for that frame.
        int tick = intOf(screen, "animTick");
        long end = System.currentTimeMillis() + 2000;
        while (intOf(screen, "animTick") == tick && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        Thread.sleep(10);
        Field pressed = Phone.type("GameScreen").getDeclaredField("keysJustPressed");
        pressed.setAccessible(true);
        pressed.setInt(null, key);
        try {
            Method paint = board.getClass().getDeclaredMethod("paint", Graphics.class);
            paint.setAccessible(true);
            paint.invoke(board, graphics);
        } finally {
            // Clears the key even if paint throws, so it cannot turn pages during the game's own
            // frames.
            pressed.setInt(null, 0);
        }
        return intOf(board, "pageIndex");
    }

    @Test
    public void rowsAreReadInOrderUpToTen() throws Exception {
        Object board = board(rows(12));
        String[] scores = (String[]) Phone.get(board, "scores");
        String[] names = (String[]) Phone.get(board, "names");
        // Twelve rows are given but only ten are kept, so the last kept row is row 10 with score
        // 990.
        assertEquals(10, scores.length);
        assertEquals(10, names.length);
        assertEquals("999", scores[0]);
        assertEquals("p1", names[0]);
        assertEquals("990", scores[9]);
        assertEquals("p10", names[9]);
    }

    @Test
    public void longNamesAreCutToTheColumnWithDots() throws Exception {
        String longName = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        Object board = board("5|" + longName + "|#|7|Bob|#|");
        String[] names = (String[]) Phone.get(board, "names");
        Font font = (Font) Phone.get(engine, "font");
        int max = intOf(board, "maxTextWidth");
        assertTrue(font.stringWidth(longName) > max);
        assertTrue(names[0], names[0].endsWith("..."));
        String kept = names[0].substring(0, names[0].length() - 3);
        assertTrue(longName.startsWith(kept));
        assertTrue("kept part fits", font.stringWidth(kept) <= max);
        // Adding one more character would no longer fit, so the cut keeps the longest prefix that
        // fits.
        assertTrue("longest part that fits", font.stringWidth(longName.substring(0, kept.length() + 1)) > max);
        assertEquals("short name kept", "Bob", names[1]);
    }

    @Test
    public void noRankingGivesOneEmptyPage() throws Exception {
        // "null", an empty string and a row without its closing |#| all give no rows: scores stays
        // null, there is one page, and DOWN cannot leave page 0.
        for (String data : new String[] {"null", "", "500|Bob"}) {
            Object board = board(data);
            assertNull(data, Phone.get(board, "scores"));
            assertEquals(data, 1, intOf(board, "pageCount"));
            assertEquals(data, 0, paintWithKey(board, DOWN));
        }
    }

    @Test
    public void upAndDownTurnPagesWithinTheBoard() throws Exception {
        Object board = pagedBoard(10, 4);
        // Ten rows at four per page make 3 pages (4, 4 and 2 rows); each key moves one page and
        // stops at either end.
        assertEquals(3, intOf(board, "pageCount"));
        assertEquals(0, intOf(board, "pageIndex"));
        assertEquals(1, paintWithKey(board, DOWN));
        assertEquals(2, paintWithKey(board, DOWN));
        assertEquals("stops at the last page", 2, paintWithKey(board, DOWN));
        assertEquals("no key, no turn", 2, paintWithKey(board, 0));
        assertEquals(1, paintWithKey(board, UP));
        assertEquals(0, paintWithKey(board, UP));
        assertEquals("stops at the first page", 0, paintWithKey(board, UP));
    }


}
