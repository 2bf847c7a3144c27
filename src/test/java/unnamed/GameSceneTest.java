package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Collision tests, fixed-point trigonometry, random generators, tile-map cell lookups, object
 * collisions, text cells, sprite sheets and drawing.
 */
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

    /** A tile map of 16 x 16 cells as the level's: tile in bits 0..8, collision nibble in bits 9..12. */
    private static TileMap tileMap(int columns, int rows, int[] cells) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0); // section bytes
        d.writeShort(columns);
        d.writeShort(rows);
        d.writeByte(16); // M: mask 15, empty cell 8192 / 16 - 1 = 511
        d.writeByte(9); // collision nibble at bits 9..12
        d.writeShort(1); // one rectangle of cells
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(columns);
        d.writeShort(rows);
        d.writeInt(0);
        d.writeInt(cells.length);
        for (int i = 0; i < cells.length; i++) {
            d.writeShort(cells[i]);
        }
        d.writeByte(16); // cell width
        d.writeByte(16); // cell height
        d.writeByte(4);
        d.writeShort(-1);
        ResourceReader r = new ResourceReader(0);
        r.input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        TileMap map = new TileMap();
        map.load(r);
        return map;
    }

    @Test
    public void tileMapCellValueDropsTransformBitsAndReadsQuarters() throws IOException {
        // transform 7, quarters top-left and bottom-right, tile 5; transform 3, no collision, tile 6
        TileMap map = tileMap(2, 1, new int[] {(7 << 13) | (0x9 << 9) | 5, (3 << 13) | 6});
        assertEquals(9, map.getCellValue(3, 3, 1));
        assertEquals(1, map.getCellValue(3, 3, 0)); // top-left
        assertEquals(0, map.getCellValue(8, 3, 0)); // top-right starts at half the width
        assertEquals(0, map.getCellValue(3, 12, 0)); // bottom-left
        assertEquals(1, map.getCellValue(15, 15, 0)); // bottom-right
        assertEquals(0, map.getCellValue(20, 3, 1));
        assertEquals(0, map.getCellValue(20, 3, 0));
        assertEquals(0, map.getCellValue(40, 3, 1)); // past the last column: the empty cell
        assertEquals(0, map.getCellValue(3, 16, 1)); // past the last row
        assertEquals(0, map.getCellValue(-3, 3, 1)); // before the first column: the empty cell
        assertEquals(0, map.getCellValue(-3, 3, 0));
        assertEquals(0, map.getCellValue(3, -3, 1)); // above the first row
        // Sub-cell mode sets or clears one quarter bit and keeps the tile, transform and other quarters.
        map.setCellRegion(1, 0, 1, 1, 0, 1); // top-right quarter of cell 0
        assertEquals(1, map.getCellValue(8, 3, 0));
        assertEquals(13, map.getCellValue(3, 3, 1));
        assertEquals((7 << 13) | (0xD << 9) | 5, map.getCell(0, 0));
        map.setCellRegion(0, 0, 1, 1, 0, 0); // clear the top-left quarter
        assertEquals(0, map.getCellValue(3, 3, 0));
        assertEquals((7 << 13) | (0x5 << 9) | 5, map.getCell(0, 0));
        assertEquals((3 << 13) | 6, map.getCell(1, 0));
    }

    @Test
    public void slopeCollidersAndTileSlidesSnapToTheRightEdges() throws IOException {
        loadTrigTables();
        GameScene.zoomShift = 0;
        GameObject o = new GameObject();
        o.hitbox = new RenderQueue(0);
        // Type 2 collider, angle 36 (upright), bottom-left 10,50, 20 wide, 30 high: spans y 20..50.
        o.hitbox.tileData = new short[][] {{2 << 8 | 36, 10, 50, 20, 30}};
        o.posX = 15;
        o.posY = 40;
        assertEquals(0, o.resolveCollision(0x40, 0, 0));
        assertEquals(20, o.posY); // snapped up onto its top
        o.posY = 40;
        o.resolveCollision(0x80, 0, 0);
        assertEquals(50, o.posY); // snapped down to its bottom
        // Type 4 collider at angle 120 from 50,20, 30 wide and high: at y 30 it spans x 20..55.
        o.hitbox.tileData = new short[][] {{4 << 8 | 120, 50, 20, 30, 30}};
        o.posX = 40;
        o.posY = 30;
        assertEquals(120, o.resolveCollision(0x200, 0, 0));
        assertEquals(55, o.posX); // snapped to its right edge
        // Full-cell slide down through a solid column of rows 1 and 2 ends at its bottom, y 48.
        GameScene.layerItems = new Frame[] {tileMap(1, 4, new int[] {511, 15 << 9, 15 << 9, 511})};
        GameScene.layerStart = new short[] {0};
        o.hitbox.visible = new SceneObject[] {sceneObject(0, 0, 0, 16, 64)};
        o.posX = 5;
        o.posY = 20;
        assertTrue(o.trySlide(0x480, 16 | 15, 0, 0));
        assertEquals(48, o.posY);
        o.posY = 20;
        assertTrue(o.trySlide(0x440, 16 | 15, 0, 0));
        assertEquals(16, o.posY);
    }

    private static SceneObject sceneObject(int flags, int left, int top, int right, int bottom) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(flags);
        d.writeShort(0); // velocities
        d.writeShort(0);
        d.writeShort(left);
        d.writeShort(top);
        d.writeShort(right);
        d.writeShort(bottom);
        d.writeInt(0); // extra
        d.writeShort(0); // frame info
        d.writeShort(0); // tiled objects: frame 0, no regions
        d.writeShort(0);
        return new SceneObject(bytes.toByteArray(), new ResourceReader(0));
    }

    private static ColorTransform style(int header, int firstWord, int seed) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(header);
        d.writeInt(firstWord);
        d.writeInt(0);
        d.writeInt(seed);
        ResourceReader r = new ResourceReader(0);
        r.input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        return new ColorTransform(r);
    }

    @Test
    public void textStylesDownTheBoxTakeItsHeightAndAcrossItItsWidth() throws IOException {
        int packed = 0x80000000 | 1 << 16; // a new value each entry, from an empty list
        assertEquals(30, style(packed | 4 << 24, 0, 9).buildIndices(null, 10, 30).length);
        assertEquals(10, style(packed | 5 << 24, 0, 9).buildIndices(null, 10, 30).length);
        assertEquals(30, style(packed | 6 << 24, 0, 9).buildIndices(null, 10, 30).length);
    }

    /** Records where regions are drawn. */
    private static class Recorder extends Graphics {
        final StringBuffer drawn = new StringBuffer();

        public void setClip(int x, int y, int width, int height) {
        }

        public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform,
            int x, int y, int anchor) {
            drawn.append(x).append(',').append(y).append(' ');
        }
    }

    @Test
    public void cellSpriteRotatedSequencesFlipTheirCellsBeforeSwappingAxes() {
        GameScene.borderX = 0;
        GameScene.borderY = 0;
        GameScene.viewWidth = 240;
        GameScene.viewHeight = 320;
        CellSprite sprite = new CellSprite();
        sprite.images = new Image[] {new Image()};
        sprite.shortData = new short[] {0, 0, 10, 4}; // one region, 10 x 4
        sprite.frameStarts = new short[] {0, 6};
        // Cell at 5,3 drawn as is (10 x 4), cell at 6,2 drawn transposed (4 x 10).
        sprite.cellData = new short[] {0, 5, 3, 4 << 12, 6, 2};
        sprite.seqStarts = new short[] {0, 4};
        sprite.seqData = new short[] {40, 20, 0, 1}; // sequence box 40 x 20, frame 0
        String[] expected = {
            "3,5 2,6 ", // transposed
            "13,5 8,6 ", // rotated 90: y flipped, then transposed
            "3,25 2,30 ", // rotated 270: x flipped, then transposed
            "13,25 8,30 ", // both flipped, then transposed
        };
        for (int trans = 4; trans < 8; trans++) {
            Recorder g = new Recorder();
            sprite.drawPacked(g, 0, 0, new short[] {(short) (trans << 12), 0, 0}, 0, 0, 0, -1);
            assertEquals("transform " + trans, expected[trans - 4], g.drawn.toString());
        }
    }

    /** Counts the regions it is asked to draw. */
    private static class CountingFrame extends Frame {
        int regions;

        public void drawRegion(Graphics g, int x, int y, int left, int top) {
            regions++;
        }
    }

    @Test
    public void scrollFlagsKeepOutOfViewRegionsDrawnOnlyOnTheirAxes() throws IOException {
        GameScene.zoomShift = 0;
        GameScene.viewLeft = 0;
        GameScene.viewTop = 0;
        GameScene.viewRight = 240;
        GameScene.viewBottom = 320;
        CountingFrame frame = new CountingFrame();
        frame.duration = -1;
        GameScene.layerItems = new Frame[] {frame};
        GameScene.layerStart = new short[] {0};
        RenderQueue queue = new RenderQueue(0);
        // Shown regions (0x8800) below the view: one scrolls on both axes, one only horizontally.
        queue.objects = new SceneObject[] {sceneObject(0x8800 | 0x2000 | 0x1000, 0, 400, 100, 500)};
        queue.paint(new Recorder(), 0, 0);
        assertEquals(1, frame.regions);
        queue.objects = new SceneObject[] {sceneObject(0x8800 | 0x2000, 0, 400, 100, 500)};
        queue.paint(new Recorder(), 0, 0);
        assertEquals(1, frame.regions);
    }

    @Test
    public void spriteSheetsReleaseFramesThatWereNeverLoaded() {
        TileLayer frame = new TileLayer(); // as s0.mod: an outside PNG, no palettes
        frame.flags = 0x33;
        frame.images = new Image[1];
        frame.loadImages("s0", 0, true);
        assertEquals(1, frame.images.length);
        SpriteSheet sheet = new SpriteSheet();
        sheet.frameOffsets = new short[] {0, 2}; // one group of two frames, only the first loaded
        sheet.frames = new TileLayer[] {frame, null};
        sheet.unloadFrame(0, 1, -1);
        sheet.unloadFrame(0, 0, 0); // its only image
        assertTrue(sheet.frames[0] == frame);
        sheet.unloadFrame(0, -1, -1); // the whole group
        assertTrue(sheet.frames[0] == null);
        sheet.frames[0] = frame;
        sheet.unloadFrame(-1, -1, -1); // every frame
        assertTrue(sheet.frames[0] == null);
        // A child state entry that also sets a cell value still removes the indexed child.
        Sprite sprite = new Sprite();
        sheet.frames[0] = new TileLayer();
        sheet.blockOffsets = new short[] {0, 1, 2};
        sprite.map = sheet;
        sprite.cellKinds = new byte[1];
        sprite.cellValues = new byte[1];
        sprite.indexedChildren = new Sprite[] {new Sprite(), new Sprite()};
        sprite.indexedChildIds = new byte[] {0, 1};
        short[] states = {1, 0x2000 | 2 << 8, 3, 1, 1}; // cell 0: value 3, remove indexed child 1
        assertEquals(5, sprite.readChildStates(null, false, states, 0, true));
        assertEquals(3, sprite.cellValues[0]);
        assertEquals(1, sprite.indexedChildIds.length);
        assertTrue(sprite.indexedChildren[1] == null);
    }
}
