/*
 * Drives the running game through the Phone helper and checks its state by reading fields of the
 * scene, the player and the state machine. Positions are fixed point and are turned into pixels by
 * px. Each level test starts from newLevel: it returns to the main menu, walks through the hero
 * and stage choice screens, and waits until the hero stands on the ground row. Screens are
 * numbered as the assertion messages show: 2 main menu, 3 loading, 4 play, 5 pause menu, 6 hero
 * choice, 7 stage choice. The last tests build the sheet, map, font and text classes by reflection
 * and read the shipped files without playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The level jobs through the running game: hero and stage choice, loading level 0 from the
 * shipped files, running, jumping and landing, losing health to the enemy, pausing, and the
 * activation gate at the level's right end. The last tests read the shipped sprite sheet, tile
 * map and font files directly.
 */
public class LevelTest {
    /**
     * Positions carry four fraction bits, so one pixel is 16 units: setPosition below is given 100
     * << ZOOM = 1600 for x 100.
     */
    static final int ZOOM = 4;
    static final int GROUND = 192;       // the map's ground row 12 starts at y 192
    static final int HERO_NODE = 1;      // ot.bin: class 0 is tree node 1, class 1 node 2
    static final int ENEMY_NODE = 2;

    static Object sceneField(String name) throws Exception {
        return Phone.get(Phone.type("GameScene"), null, name);
    }

    /**
     * Looked up again on every call rather than kept, so a test always sees the player the scene
     * holds at that moment, also after newLevel.
     */
    static Object hero() throws Exception {
        return sceneField("player");
    }

    static Object machine() throws Exception {
        return sceneField("stateMachine");
    }

    /**
     * As the tests use it, index 0 holds lives, 1 holds health and 2 the hero's state (0 while
     * standing); the byte is sign-extended to int.
     */
    static int heroByte(int index) throws Exception {
        return ((byte[]) Phone.get(hero(), "signedBytes"))[index];
    }

    /**
     * The arithmetic shift rounds down, so a posY of 3080 (192.5 pixels) reads as 192, and 3072
     * through 3087 all count as ground level.
     */
    static int px(Object sprite, String field) throws Exception {
        return ((Integer) Phone.get(sprite, field)).intValue() >> ZOOM;
    }

    /**
     * True while the pause menu is open and once the level end is reached, as the pause and
     * level-end tests assert.
     */
    static boolean finished() throws Exception {
        return ((Boolean) Phone.get(machine(), "finished")).booleanValue();
    }

    /** Opens the main menu's first item and confirms hero 0 and the only stage. */
    static void startGame() throws Exception {
        Phone.openMenuItem(0);
        assertTrue("hero choice", Phone.waitForScreen(6, 3000));
        // Each screen change is followed by a wait of three frames before the key is sent, so the
        // tap reaches a screen that has already run.
        Phone.waitForFrames(3, 3000);
        Phone.tap(Phone.SELECT);
        assertTrue("stage choice", Phone.waitForScreen(7, 3000));
        Phone.waitForFrames(3, 3000);
        Phone.tap(Phone.SELECT);
        // Play gets a longer limit because the loading screen comes between the stage choice and
        // play.
        assertTrue("play", Phone.waitForScreen(4, 10000));
    }

    /** The main menu, ready for keys: from play through the pause menu's "main menu" item. */
    static void toMainMenu() throws Exception {
        Phone.midlet();
        // Only the play screen needs the way out through the pause menu; any other screen goes
        // straight to Phone.toMenu below.
        if (Phone.screen() != null && Phone.currentScreen() == 4) {
            Phone.waitForFrames(3, 3000);
            Phone.tap(Phone.LEFT_SOFT);
            assertTrue("pause menu", Phone.waitForScreen(5, 3000));
            Phone.waitForFrames(3, 3000);
            // Four DOWN taps move the selection from item 0 to item 4, the pause menu's main menu
            // item.
            for (int i = 0; i < 4; i++) {
                Phone.tap(Phone.DOWN);
            }
            Phone.tap(Phone.SELECT);
            Phone.tap(Phone.SELECT);
            assertTrue("main menu", Phone.waitForScreen(2, 5000));
        }
        Phone.toMenu();
    }

    /** A fresh level 0, with the hero standing on the ground. */
    static void newLevel() throws Exception {
        toMainMenu();
        startGame();
        // State 0 at y 192 is the standing hero, so the level is not handed to a test while the
        // hero is still falling or moving.
        assertTrue("the hero stands on the ground", waitForHero(GROUND, 0, 5000));
    }

    /** Waits for the hero to stand (state) at the height y (pixels). */
    static boolean waitForHero(int y, int state, long millis) throws Exception {
        // Polls every 50 ms until the deadline and returns false on timeout, so the caller's
        // assertTrue fails with its own message.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // An exception on the game thread is rethrown here, so the test fails with its cause
            // instead of waiting out the timeout.
            if (Phone.uncaught != null) {
                throw new AssertionError("uncaught exception in the game", Phone.uncaught);
            }
            if (px(hero(), "posY") == y && heroByte(2) == state) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void heroChoiceAndStageChoiceReachEnterState() throws Exception {
        toMainMenu();
        Phone.openMenuItem(0);
        assertTrue("hero choice", Phone.waitForScreen(6, 3000));
        Phone.waitForFrames(3, 3000);
        // This byte array is read once and checked again after the key taps, so those later
        // asserts see whatever the game has written into this same array.
        byte[] vars = (byte[]) Phone.get(machine(), "signedBytes");
        assertEquals(0, vars[25]);
        Object[] sheets = (Object[]) sceneField("sprites");
        assertNotNull("the speech bubble is the last sheet", sheets[sheets.length - 1]);
        // RIGHT moves to the locked second hero: the bubble shows index 1 while vars[0] stays 0,
        // so hero 0 remains chosen.
        Phone.tap(Phone.RIGHT);
        Object bubble = Phone.get(Phone.screen(), "speechBubble");
        assertTrue("the second hero is locked: the bubble says so",
                Phone.waitFor(bubble, "currentIndex", 1, 1000));
        assertEquals(0, vars[0]);
        assertTrue("after 32 frames the bubble closes",
                Phone.waitFor(bubble, "currentIndex", 0, 3000));
        Phone.tap(Phone.LEFT);
        assertEquals(0, vars[0]);
        Phone.tap(Phone.SELECT);
        assertTrue("stage choice", Phone.waitForScreen(7, 3000));
        Phone.waitForFrames(3, 3000);
        assertEquals("one unlocked stage: level 0", 0,
                ((Integer) Phone.get(Phone.type("CharacterSelect"), null, "state")).intValue());
        Phone.tap(Phone.RIGHT);
        assertEquals("one stage: the reel does not roll", 0,
                ((Integer) Phone.get(Phone.screen(), "pendingAction")).intValue());
        Phone.tap(Phone.SELECT);
        // The loading screen can already be gone when this is checked, so reaching play directly
        // is accepted as well.
        assertTrue("loading", Phone.waitForScreen(3, 3000) || Phone.currentScreen() == 4);
        assertTrue("play", Phone.waitForScreen(4, 10000));
        // The literal 0 is boxed, so this picks assertEquals(String, Object, Object) and passes
        // only if the field holds an Integer 0; a Short or Long 0 would not be equal.
        assertEquals("enterState set the level", 0,
                Phone.get(Phone.type("CharacterSelect"), null, "currentLevel"));
        assertNotNull(Phone.get(machine(), "groups"));
    }

    @Test
    public void levelLoadsFromTheShippedFiles() throws Exception {
        newLevel();
        assertEquals(4, Phone.currentScreen());
        // 480 by 240 pixels is 30 by 15 cells of 16 pixels, the ground row 12 starting at 12 * 16
        // = 192.
        assertEquals(480, ((Integer) sceneField("mapWidth")).intValue());
        assertEquals(240, ((Integer) sceneField("mapHeight")).intValue());
        Object[] layers = (Object[]) sceneField("layerItems");
        assertEquals("TileMap", layers[0].getClass().getSimpleName());
        Object[] sheets = (Object[]) sceneField("sprites");
        assertNotNull("hero sheet", sheets[0]);
        assertNotNull("enemy sheet", sheets[1]);
        int[] slots = (int[]) Phone.get(Phone.type("CharacterSelect"), null, "actorSlots");
        Object[] entities = (Object[]) sceneField("entities");
        assertEquals("slot 0 holds the hero", 0, slots[0]);
        assertSame(hero(), entities[0]);
        assertEquals(HERO_NODE, ((Integer) Phone.get(hero(), "objectId")).intValue());
        // Slot 1 holds an index into entities; 0 is the hero's own index, so an enemy must sit at
        // 1 or above.
        assertTrue("slot 1 holds an enemy", slots[1] >= 1);
        Object enemy = entities[slots[1]];
        assertEquals(ENEMY_NODE, ((Integer) Phone.get(enemy, "objectId")).intValue());
        assertEquals(GROUND, px(enemy, "posY"));
        assertSame("the camera follows the hero", hero(), sceneField("focusTarget"));
        int viewLeft = ((Integer) sceneField("viewLeft")).intValue();
        // The view is 240 pixels wide, the screen width used by the image in the scrolling test.
        assertEquals("the view", viewLeft + 240, ((Integer) sceneField("viewRight")).intValue());
        assertEquals("lives", 3, heroByte(0));
        assertEquals("health", 3, heroByte(1));
    }

    @Test
    public void heroRunsRightJumpsAndLandsOnTheMap() throws Exception {
        newLevel();
        int x = px(hero(), "posX");
        Phone.hold(Phone.RIGHT, 1000);
        int moved = px(hero(), "posX") - x;
        // One second of holding RIGHT must cover at least 40 pixels; posX is read before and after
        // the hold.
        assertTrue("ran right " + moved, moved >= 40);
        // booleans[0] is the facing flag: false after running right, true after the short hold of
        // LEFT.
        assertFalse("faces right", ((boolean[]) Phone.get(hero(), "booleans"))[0]);
        assertTrue("back to standing on the ground", waitForHero(GROUND, 0, 2000));
        Phone.hold(Phone.LEFT, 300);
        assertTrue("faces left", ((boolean[]) Phone.get(hero(), "booleans"))[0]);
        Phone.tap(Phone.SELECT);
        // Smaller y is higher, so the minimum posY sampled every 20 ms over one second is the top
        // of the jump, which must be over 40 pixels above 192.
        int top = GROUND;
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            top = Math.min(top, px(hero(), "posY"));
            Thread.sleep(20);
        }
        assertTrue("jumps " + top, top < GROUND - 40);
        assertTrue("lands", waitForHero(GROUND, 0, 3000));
    }

    @Test
    public void theMapScrollsWithTheCamera() throws Exception {
        newLevel();
        int viewLeft = 0;
        // viewLeft starts at 0, a multiple of 16, so the loop runs at least once and stops as soon
        // as the camera rests between cell columns, after at most eight runs.
        for (int i = 0; i < 8 && viewLeft % 16 == 0; i++) {
            Phone.hold(Phone.RIGHT, 300);
            Thread.sleep(600);
            viewLeft = ((Integer) sceneField("viewLeft")).intValue();
        }
        assertTrue("the camera left the first cell column: " + viewLeft, viewLeft % 16 != 0);
        // The camera keeps the hero centred: viewLeft is posX minus half the 240-pixel view, e.g.
        // posX 157 gives 37.
        assertEquals("the camera follows the hero", px(hero(), "posX") - 120, viewLeft);
        Phone.tap(Phone.LEFT_SOFT);
        // The level is paused before painting, so viewLeft cannot change between reading it and
        // checking the pixels.
        assertTrue("pause menu: the level stands still", Phone.waitForScreen(5, 3000));
        // The ground's tiles are cut from m0.md1, whose white border is each tile's column 0.
        Image image = Image.createImage(240, 320);
        Object session = Phone.get(Phone.screen(), "gameSession");
        Method paint = session.getClass().getDeclaredMethod("paint", new Class[] {Graphics.class});
        paint.invoke(session, image.getGraphics());
        // The sampled row lies 8 pixels into the ground cells, offset by the screen's borderY.
        int y = ((Integer) sceneField("borderY")).intValue() + GROUND + 8;
        int[] row = new int[240];
        image.getRGB(row, 0, 240, 0, y, 240, 1);
        for (int x = 0; x < 240; x++) {
            // A pixel is white exactly when its map column is a multiple of 16: with viewLeft 37,
            // screen x 11 is map x 48 and must be white. The mask drops the alpha byte.
            assertEquals("column " + x, (x + viewLeft) % 16 == 0, (row[x] & 0xFFFFFF) == 0xFFFFFF);
        }
        Phone.waitForFrames(3, 3000);
        Phone.tap(Phone.SELECT);
        assertTrue(Phone.waitForScreen(4, 3000));
    }

    @Test
    public void touchingTheEnemyCostsHealth() throws Exception {
        newLevel();
        assertEquals(3, heroByte(1));
        Object screen = Phone.screen();
        // keyPressed and keyReleased are called directly so RIGHT stays down for as long as the
        // loop needs, up to 8 seconds, instead of a fixed hold.
        Phone.call(screen, "keyPressed", Phone.RIGHT);
        long end = System.currentTimeMillis() + 8000;
        while (heroByte(1) == 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Phone.call(screen, "keyReleased", Phone.RIGHT);
        // Exactly one point is lost even though the hero keeps running into the enemy, because
        // blinking (variables[7] above 0) blocks further damage.
        assertEquals("one touch, one point of health", 2, heroByte(1));
        short[] shorts = (short[]) Phone.get(hero(), "variables");
        assertTrue("blinks, and takes no damage meanwhile", shorts[7] > 0);
        assertEquals("no lives are lost before activation", 3, heroByte(0));
    }

    /** From a fresh level 0, runs right until the level's end opens the purchase dialog. */
    static Object playToTheLevelEnd() throws Exception {
        newLevel();
        Object screen = Phone.screen();
        Object engine = Phone.get(screen, "engine");
        Phone.call(screen, "keyPressed", Phone.RIGHT);
        long end = System.currentTimeMillis() + 12000;
        // Runs right until the engine's active flag turns on, the sign that the purchase dialog is
        // open, or until 12 seconds pass.
        while (!((Boolean) Phone.get(engine, "active")).booleanValue()
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.call(screen, "keyReleased", Phone.RIGHT);
        assertTrue("the purchase dialog", ((Boolean) Phone.get(engine, "active")).booleanValue());
        return engine;
    }

    @Test
    public void levelEndReachesTheActivationGateAndUnpaidTheMainMenu() throws Exception {
        Object engine = playToTheLevelEnd();
        assertTrue("the level stops", finished());
        // 480 - 240 / 2 - 24 = 336: the hero must be within the last half view of the map, less 24
        // pixels.
        assertTrue("at the map's right end", px(hero(), "posX") >= 480 - 240 / 2 - 24);
        Phone.tap(Phone.LEFT_SOFT);
        // The first LEFT_SOFT sends the request; the engine's state and its game state's result
        // are both 2, which the messages name as sent and failed.
        assertTrue("sent and failed", Phone.waitFor(engine, "state", 2, 5000));
        assertEquals(2, ((Integer) Phone.get(Phone.get(engine, "gameState"), "result")).intValue());
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue("unpaid: the main menu", Phone.waitForScreen(2, 5000));
        assertFalse(((Boolean) Phone.get(engine, "active")).booleanValue());
        // signedBytes[45] of the state machine stays 0 after the unpaid end.
        assertEquals("not activated", 0, ((byte[]) Phone.get(machine(), "signedBytes"))[45]);
    }

    @Test
    public void leftSoftKeyPausesAndResumeReturnsToPlay() throws Exception {
        newLevel();
        Phone.waitForFrames(3, 3000);
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue("pause menu", Phone.waitForScreen(5, 3000));
        assertTrue(finished());
        assertEquals(0, ((Integer) Phone.get(Phone.screen(), "selectedItem")).intValue());
        int x = px(hero(), "posX");
        Phone.hold(Phone.RIGHT, 300);
        // Holding RIGHT while paused must leave posX unchanged; after resuming the same hold must
        // move the hero past x.
        assertEquals("the level stands still", x, px(hero(), "posX"));
        Phone.waitForFrames(3, 3000);
        Phone.tap(Phone.SELECT);
        assertTrue("play", Phone.waitForScreen(4, 3000));
        assertFalse(finished());
        Phone.hold(Phone.RIGHT, 300);
        assertTrue("runs again", px(hero(), "posX") > x);
    }

    @Test
    public void spawnPropertiesAndTimedTriggersKeepTheirValues() throws Exception {
        // A spawn's property block: long 0 from four words whose third has its high bit set.
        GameObject spawned = new GameObject();
        spawned.longValues = new long[1];
        // The expected value shows the four data words taken high word first, each as 16 unsigned
        // bits: 0x8000 fills bits 16 to 31 without setting the bits above it.
        CharacterSelect.applyProperties(new short[] {1, 7, 1, 0, 0x0000, 0x1234, (short) 0x8000, 0x0001},
                0, spawned);
        assertEquals(0x0000123480000001L, spawned.longValues[0]);
        // Trigger 0 runs level event 0, which waits 512 ms: 32 frames of 16 ms.
        GameScene.tileCounts = new int[] {0, 0};
        GameScreen.frameTime = 16;
        CharacterSelect level = new CharacterSelect();
        // The trigger script holds one event whose command 0x2700 waits 512 ms, as in the timed
        // waits test of the script interpreter.
        level.triggerScript = new short[] {0, -1, 0, 3, 0x2700, 0, 512};
        level.pageIndex = new short[] {0};
        level.pageResume = new int[1];
        level.triggers = new short[] {0};
        level.triggerDelays = new int[1];
        level.updateTriggers();
        // The delay holds the 512 ms with bit 30 set: 0x40000000 | 512 = 0x40000200.
        assertEquals(0x40000000 | 512, level.triggerDelays[0]);
        for (int i = 0; i < 32; i++) {
            level.updateTriggers();
        }
        // 32 further updates of 16 ms each use up the 512 ms and bring the delay back to 0.
        assertEquals("the trigger runs again on the next frame", 0, level.triggerDelays[0]);
    }

    // ------------------------------------------------------------ the shipped files, read directly
    // (in the MIDlet's class loader: only its classes find the resources)

    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static method; matching is by name and parameter count only, so
        // the arguments must suit the first method found from the class up through its
        // superclasses. setAccessible reaches private methods.
        Class owner = target instanceof Class ? (Class) target : target.getClass();
        for (Class c = owner; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name)
                        && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int[] ints(Object... values) {
        // Reflection returns boxed values of differing types (Integer, Short), so each is read
        // through Number.
        int[] out = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = ((Number) values[i]).intValue();
        }
        return out;
    }

    @Test
    public void heroSheetHasOnePoseAndAnAnimationWithABoxForEachState() throws Exception {
        Phone.midlet();
        Object sheet = Phone.type("SpriteSheet").newInstance();
        call(sheet, "load", "s0", null, null, true);
        Object[] frames = (Object[]) Phone.get(sheet, "frames");
        assertEquals("one frame", 1, frames.length);
        short[] modules = (short[]) Phone.get(frames[0], "shortData");
        // One module is 16 pixels wide and 32 high, packed as 16 << 8 | 32 = 4128, width in the
        // high byte.
        assertEquals("module 0 is 16 x 32", 16 << 8 | 32, modules[2]);
        // Offset tables hold one entry more than their items: 2 offsets for one pose, 23 for 22
        // animations.
        assertEquals("one pose", 2, ((short[]) Phone.get(sheet, "commandOffsets")).length);
        assertEquals("of one part", 1, ((byte[]) Phone.get(sheet, "commandData"))[0]);
        assertEquals("22 animations", 23, ((short[]) Phone.get(sheet, "extraOffsets")).length);
        Object hero = Phone.type("GameObject").newInstance();
        call(hero, "setMap", sheet);
        call(hero, "setPosition", 100 << ZOOM, 50 << ZOOM, false);
        call(hero, "gotoFrame", 16, false, false);
        assertEquals(16, ((Short) Phone.get(hero, "currentIndex")).intValue());
        assertEquals("pose 0", 0, ((Short) Phone.get(hero, "tileId")).intValue());
        int[] box = (int[]) call(hero, "getCollisionRects", 240);
        assertEquals("feet at the position", 4, box.length);
        // At position 100, 50 the 16 by 32 box spans x 92 to 108 and y 18 to 50: centred on x with
        // its bottom at the position.
        assertEquals(92, box[0]);
        assertEquals(18, box[1]);
        assertEquals(108, box[2]);
        assertEquals(50, box[3]);
        assertEquals("no 15-boxes", 0, ((int[]) call(hero, "getCollisionRects", 15)).length);
        call(hero, "applyTransformBits", 2);
        call(hero, "translate", 0, 0);
        box = (int[]) call(hero, "getCollisionRects", 240);
        // The box is centred on x, so mirroring by transform bit 2 leaves its left edge at 92.
        assertEquals("mirrored, the same box", 92, box[0]);
    }

    @Test
    public void groundCellsOfTheShippedMapAreSolidAndTheSkyIsNot() throws Exception {
        Phone.midlet();
        Object map = call(Phone.type("ModResource"), "load", "m0", -1, false, true);
        assertEquals("TileMap", map.getClass().getSimpleName());
        assertEquals("its own image", -1, ((Short) Phone.get(map, "duration")).intValue());
        assertEquals(480, ((Integer) call(map, "frameWidth", 0)).intValue());
        assertEquals(240, ((Integer) call(map, "frameHeight", 0)).intValue());
        int[] values = ints(
                call(map, "getCellValue", 40, GROUND - 1, 0),
                call(map, "getCellValue", 40, GROUND, 0),
                call(map, "getCellValue", 479, 239, 0),
                call(map, "getCellValue", 200, GROUND + 20, 1),
                call(map, "findEdge", 40, GROUND + 24, 0, 8, 1));
        // Row 191 is sky and row 192 ground, down to the last cell at 479, 239, confirming the
        // ground height used by the level tests.
        assertEquals("sky", 0, values[0]);
        assertEquals("ground", 1, values[1]);
        assertEquals("the last cell", 1, values[2]);
        assertEquals("a whole solid cell: all four quarters", 15, values[3]);
        assertEquals("the ground's top edge", GROUND, values[4]);
    }

    @Test
    public void fontBitmapsDecodeTheDigitShapes() throws Exception {
        Phone.midlet();
        Object font = Phone.type("CollisionMap").getConstructor(new Class[] {int.class})
                .newInstance(new Object[] {Integer.valueOf(1)});
        assertEquals(4, ((Integer) Phone.get(font, "width")).intValue());
        assertEquals(6, ((Integer) Phone.get(font, "height")).intValue());
        // Glyph 16 + 1 is the digit 1; the result is copied so the mirrored decode below cannot
        // change the values being compared.
        boolean[] one = ((boolean[]) call(font, "decodeFrame", 16 + 1, 0)).clone();
        String shape = "010110010010111";
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 3; x++) {
                // Glyph pixels are stored row by row with the font's width of 4, so x, y is index
                // y * 4 + x; the 3 by 5 shape leaves column 3 clear.
                assertEquals("1 at " + x + "," + y, shape.charAt(y * 3 + x) == '1', one[y * 4 + x]);
            }
            assertFalse(one[y * 4 + 3]);
        }
        boolean[] mirrored = (boolean[]) call(font, "decodeFrame", 16 + 1, 2);
        // Mode 2 mirrors horizontally, mapping x to 3 - x: index 1 (x 1, y 0) becomes index 2, and
        // index 4 (x 0, y 1) becomes index 7.
        assertEquals(one[1], mirrored[2]);
        assertEquals(one[4], mirrored[7]);
    }

    @Test
    public void strikeThroughCrossesTheMiddleOfTheGlyphInItsOwnThickness() throws Exception {
        Phone.midlet();
        Class text = Phone.type("MapData");
        // Waits up to 10 seconds, in steps of 100 ms, for the game to fill MapData.styles before
        // building text.
        for (int i = 0; i < 100 && Phone.get(text, null, "styles") == null; i++) {
            Thread.sleep(100);
        }
        Object box = Phone.type("Layer").newInstance();
        // The Layer's width and height are set through reflection to 20, matching the 400-cell
        // buffer read row by row.
        for (int i = 0; i < 2; i++) {
            java.lang.reflect.Field size = Phone.type("Layer").getDeclaredField(i == 0 ? "width" : "height");
            size.setAccessible(true);
            size.setInt(box, 20);
        }
        int[] cells = new int[400];
        // The blank glyph 0 of the default font (4 x 6) at x 2 on baseline 10 (rows 4..9), in the
        // default style, with spacing 1 and a 2-row strike-through.
        call(text, "buildCells", new short[] {0, 1, 0}, null, box, 2, 10, cells, 0, 0, null, null,
            1, 0, 0, 2, 0, null, 0);
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 20; col++) {
                // Rows 4 to 9 have their middle at rows 6 and 7 for a 2-row bar; columns 2 to 6
                // are the glyph's 4 pixels plus spacing 1. The blank glyph leaves every other cell
                // 0, and the bar is opaque black.
                boolean bar = (row == 6 || row == 7) && col >= 2 && col < 7;
                assertEquals("row " + row + " col " + col, bar ? 0xFF000000 : 0, cells[row * 20 + col]);
            }
        }
    }
}
