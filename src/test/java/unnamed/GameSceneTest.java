package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Collision tests, fixed-point trigonometry, random generators and tile-map cell lookups. */
public class GameSceneTest {

    /** The km.bin tables: sin 0..90 degrees in 2.5 degree steps (1024 = 1.0), tan, and atan thresholds. */
    private static void loadTrigTables() {
        GameScene.sinTable = new short[37];
        GameScene.tanTable = new short[36];
        GameScene.atanTable = new short[36];
        for (int k = 0; k < 37; k++) {
            GameScene.sinTable[k] = (short) Math.round(1024 * Math.sin(Math.toRadians(k * 2.5)));
        }
        for (int k = 0; k < 36; k++) {
            GameScene.tanTable[k] = (short) Math.round(1024 * Math.tan(Math.toRadians(k * 2.5)));
            // Half-step thresholds; the last ones pass 32767 and are stored as unsigned words.
            GameScene.atanTable[k] = (short) Math.round(1024 * Math.tan(Math.toRadians((k + 0.5) * 2.5)));
        }
    }

    @Test
    public void pointAndRectangleTestsCountTheirEdgesAsInside() {
        // pointInRect(x, y, w, h, px, py): the rectangle 10,20 sized 30 by 40 spans 10..40, 20..60.
        assertTrue(GameScene.pointInRect(10, 20, 30, 40, 25, 30));
        assertTrue(GameScene.pointInRect(10, 20, 30, 40, 10, 20));
        assertTrue(GameScene.pointInRect(10, 20, 30, 40, 40, 60));
        assertFalse(GameScene.pointInRect(10, 20, 30, 40, 41, 30));
        assertFalse(GameScene.pointInRect(10, 20, 30, 40, 9, 30));
        assertFalse(GameScene.pointInRect(10, 20, 30, 40, 25, 61));
        assertFalse(GameScene.pointInRect(10, 20, 30, 40, 25, 19));
        // rectsOverlap(left1, right1, top1, bottom1, left2, right2, top2, bottom2)
        assertTrue(GameScene.rectsOverlap(0, 10, 0, 10, 5, 15, 5, 15));
        assertTrue(GameScene.rectsOverlap(0, 10, 0, 10, 10, 20, 10, 20)); // touching corner
        assertTrue(GameScene.rectsOverlap(0, 10, 0, 10, 2, 4, -5, 15)); // crossing, no corner inside
        assertFalse(GameScene.rectsOverlap(0, 10, 0, 10, 11, 20, 0, 10));
        assertFalse(GameScene.rectsOverlap(0, 10, 0, 10, 0, 10, 11, 20));
        assertFalse(GameScene.rectsOverlap(0, 10, 0, 10, 5, 5, 0, 10)); // zero width never overlaps
    }

    @Test
    public void segmentHitsOnlyTheRectanglesItCrosses() {
        loadTrigTables();
        // Flat segment (angle 0) from 0,10 to 20,10; rectangles are left, top, right, bottom.
        assertTrue(GameScene.pointInRects(0, 10, 20, 10, 0, new int[] {5, 5, 8, 12}));
        assertTrue(GameScene.pointInRects(0, 10, 20, 10, 0, new int[] {20, 10, 25, 15})); // end point
        assertFalse(GameScene.pointInRects(0, 10, 20, 10, 0, new int[] {5, 11, 8, 15}));
        assertFalse(GameScene.pointInRects(0, 10, 20, 10, 0, new int[] {21, 5, 25, 15}));
        assertTrue(GameScene.pointInRects(0, 10, 20, 10, 0, new int[] {5, 11, 8, 15, 5, 5, 8, 12}));
        assertFalse(GameScene.pointInRects(0, 10, 20, 10, 0, null));
        int[] hit = {5, 5, 8, 12};
        System.arraycopy(hit, 0, GameUtil.scratchValues, 0, 4);
        assertFalse(GameScene.pointInRects(0, 10, 20, 10, 0, GameUtil.scratchValues)); // the sentinel
        // 45 degree slope (angle 18) from 0,0 to 10,-10: inside its box, only rectangles on the line hit.
        assertTrue(GameScene.pointInRects(0, 0, 10, -10, 18, new int[] {2, -3, 3, -2}));
        assertFalse(GameScene.pointInRects(0, 0, 10, -10, 18, new int[] {0, -10, 3, -6}));
        assertFalse(GameScene.pointInRects(0, 0, 10, -10, 18, new int[] {7, -1, 9, 0}));
    }

    @Test
    public void regionIndexGivesAFreeSlotOfTheFirstAncestorRegion() {
        GameScene.tileLink = new short[] {-1, 0, 0, 1, 2}; // 1, 2 under 0; 3 under 1; 4 under 2
        GameScene.regionTable = new short[] {1, 0, 2, 2, 2, 4, 0, 4, 5}; // node, first slot, end slot
        GameScene.entities = new GameObject[5];
        for (int i = 0; i < 5; i++) {
            GameScene.entities[i] = new GameObject();
        }
        GameScene.entities[0].objectId = 3;
        assertEquals(1, GameScene.findRegionIndex(3));
        assertEquals(2, GameScene.findRegionIndex(4));
        assertEquals(4, GameScene.findRegionIndex(0));
        GameScene.entities[1].objectId = 1;
        assertEquals(-1, GameScene.findRegionIndex(3)); // own region full: no other region is tried
    }

    @Test
    public void sineAndCosineFollowTheQuadrantSymmetries() {
        loadTrigTables();
        assertEquals(0, GameScene.getSine(0));
        assertEquals(512, GameScene.getSine(12));
        assertEquals(1024, GameScene.getSine(36));
        assertEquals(-1024, GameScene.getSine(108));
        assertEquals(1024, GameScene.getCosine(0));
        assertEquals(-1024, GameScene.getCosine(72));
        for (int a = -300; a <= 300; a++) {
            int sin = GameScene.getSine(a);
            assertEquals("sin period " + a, sin, GameScene.getSine(a + 144));
            assertEquals("sin(72-a) " + a, sin, GameScene.getSine(72 - a));
            assertEquals("sin(a+72) " + a, -sin, GameScene.getSine(a + 72));
            assertEquals("sin(-a) " + a, -sin, GameScene.getSine(-a));
            assertEquals("cos(a) = sin(a+36) " + a, GameScene.getSine(a + 36), GameScene.getCosine(a));
            assertEquals("cos(-a) " + a, GameScene.getCosine(a), GameScene.getCosine(-a));
        }
    }

    @Test
    public void tangentAndCotangentRepeatEvery72AndHaveMaxValuePoles() {
        loadTrigTables();
        assertEquals(0, GameScene.getTangent(0));
        assertEquals(1024, GameScene.getTangent(18));
        assertEquals(-1024, GameScene.getTangent(54));
        assertEquals(1024, GameScene.getCotangent(18));
        for (int a = -300; a <= 300; a++) {
            if (a % 36 != 0) {
                int tan = GameScene.getTangent(a);
                assertEquals("tan period " + a, tan, GameScene.getTangent(a + 72));
                assertEquals("tan(-a) " + a, -tan, GameScene.getTangent(-a));
                assertEquals("cot(a) = tan(36-a) " + a, GameScene.getTangent(36 - a), GameScene.getCotangent(a));
            }
        }
        for (int a = -288; a <= 288; a += 36) {
            boolean tanPole = (a / 36) % 2 != 0;
            assertEquals("tan " + a, tanPole ? Integer.MAX_VALUE : 0, GameScene.getTangent(a));
            assertEquals("cot " + a, tanPole ? 0 : Integer.MAX_VALUE, GameScene.getCotangent(a));
        }
    }

    @Test
    public void snapAngleInvertsSineAndCosineAndRoundsToSteps() {
        loadTrigTables();
        for (int a = 0; a < 144; a++) {
            assertEquals("angle " + a, a, GameScene.snapAngle(GameScene.getCosine(a), GameScene.getSine(a), 0, 1));
        }
        assertEquals(36, GameScene.snapAngle(0, 5, 0, 1));
        assertEquals(108, GameScene.snapAngle(0, -5, 0, 1));
        assertEquals(48, GameScene.snapAngle(GameScene.getCosine(45), GameScene.getSine(45), 0, 8));
        assertEquals(40, GameScene.snapAngle(GameScene.getCosine(40), GameScene.getSine(40), 0, 8));
        assertEquals(44, GameScene.snapAngle(GameScene.getCosine(45), GameScene.getSine(45), 4, 8));
        assertEquals(0, GameScene.snapAngle(GameScene.getCosine(141), GameScene.getSine(141), 0, 8));
    }

    @Test
    public void randomGeneratorsStayInRangeAndReplayFromASeed() {
        new GameScene(); // sets up the three generators
        boolean[] seen = new boolean[6];
        boolean[] seenNegative = new boolean[6];
        for (int n = 0; n < 3000; n++) {
            int v = GameScene.nextRandom(6, n % 3);
            assertTrue("range 6: " + v, v >= 0 && v < 6);
            seen[v] = true;
            int m = GameScene.nextRandom(-6, n % 3);
            assertTrue("range -6: " + m, m >= -6 && m <= -1);
            seenNegative[m + 6] = true;
            int big = GameScene.nextRandom(Integer.MAX_VALUE, 0);
            assertTrue("range max: " + big, big >= 0);
            int other = GameScene.nextRandom(10, 7); // unknown generator: generator 0
            assertTrue("generator 7: " + other, other >= 0 && other < 10);
        }
        for (int v = 0; v < 6; v++) {
            assertTrue("value " + v, seen[v]);
            assertTrue("value " + (v - 6), seenNegative[v]);
        }
        // Generators 1 and 2 seeded with the same literal state give the same sequence.
        short[] seed = {0x01, 0x0001, 0, 0, 0x1234, 0x5678};
        assertEquals(6, GameScene.executeScript(seed, 0, null));
        seed[1] = 0x0002;
        GameScene.executeScript(seed, 0, null);
        for (int n = 0; n < 50; n++) {
            assertEquals("draw " + n, GameScene.nextRandom(1000, 1), GameScene.nextRandom(1000, 2));
        }
    }

    @Test
    public void tileMapCellValueDropsTransformBitsAndReadsQuarters() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0); // section bytes
        d.writeShort(2); // columns
        d.writeShort(1); // rows
        d.writeByte(16); // M: mask 15, empty cell 8192 / 16 - 1 = 511
        d.writeByte(9); // collision nibble at bits 9..12
        d.writeShort(1); // one rectangle of cells
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(2);
        d.writeShort(1);
        d.writeInt(0);
        d.writeInt(2); // cells
        d.writeShort((7 << 13) | (0x9 << 9) | 5); // transform 7, quarters top-left and bottom-right, tile 5
        d.writeShort((3 << 13) | 6); // transform 3, no collision, tile 6
        d.writeByte(16); // cell width
        d.writeByte(16); // cell height
        d.writeByte(4);
        d.writeShort(-1);
        ResourceReader r = new ResourceReader(0);
        r.input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        TileMap map = new TileMap();
        map.load(r);
        assertEquals(9, map.getCellValue(3, 3, 1));
        assertEquals(1, map.getCellValue(3, 3, 0)); // top-left
        assertEquals(0, map.getCellValue(8, 3, 0)); // top-right starts at half the width
        assertEquals(0, map.getCellValue(3, 12, 0)); // bottom-left
        assertEquals(1, map.getCellValue(15, 15, 0)); // bottom-right
        assertEquals(0, map.getCellValue(20, 3, 1));
        assertEquals(0, map.getCellValue(20, 3, 0));
        assertEquals(0, map.getCellValue(40, 3, 1)); // past the last column: the empty cell
        assertEquals(0, map.getCellValue(3, 16, 1)); // past the last row
    }
}
