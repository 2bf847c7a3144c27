/*
 * Holds the static state of the running game scene and the helpers built around it. loadStage
 * fills tables from km.bin, ot.bin, oe.bin, da.bin and tra.bin in numbered steps, and later steps
 * depend on counts read in earlier ones; it also builds the entity pool, whose slot 0 is the
 * player. Each frame, updateGame handles the pause keys, the item banner queue, camera motion with
 * its clamp rules and shake, then hands control to the state machine, and paint draws the scene
 * with its overlays. The remaining helpers cover indexed sprite and layer loading, fixed-point
 * trigonometry, collision tests, three seedable random generators and PNG rebuilding with palette
 * swaps.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene
{
    /**
     * Set only by the constructor in this file, so it holds the most recently constructed scene.
     */
    static GameScene instance;

    /**
     * Passed by loadSprite as both mask arguments, and forced as the second mask for sheets at
     * index 3 and above.
     */
    static final int[] fullMask = {134217727};

    // PNG signature, chunk type names (IHDR, PLTE, tRNS, IDAT, IEND) and the IEND CRC
    static byte[] pngTemplate = {
            -119, 80, 78, 71, 13, 10, 26, 10,                  // PNG signature
            73, 72, 68, 82,                                    // IHDR
            80, 76, 84, 69,                                    // PLTE
            116, 82, 78, 83,                                   // tRNS
            73, 68, 65, 84,                                    // IDAT
            73, 69, 78, 68, -82, 66, 96, -126                  // IEND and its CRC
    };

    /**
     * Read in stage 1 and used in stage 2 to size entities, so stage 1 must run first; it also
     * bounds resetObjects.
     */
    static short spriteCount;
    /**
     * Flat triples of region id, first slot and end slot (exclusive), searched front to back by
     * findRegionIndex.
     */
    static short[] regionTable;

    /**
     * A null entry means the sheet is not loaded; loadSpriteSheet fills a null entry and
     * setSpriteFrame with a negative frame empties it again.
     */
    public static SpriteSheet[] sprites;       // Loaded sprite sheets
    /**
     * After stage 2, slot 0 holds the player object; findFreeObject treats a slot as free when its
     * objectId is -1.
     */
    public static GameObject[] entities;       // Active sprite instances
    public static GameObject focusTarget;      // Camera tracking target
    /**
     * Holds the items of every layer in one array: a layer's items start at layerStart[layer], and
     * a null entry means not loaded.
     */
    public static Frame[] layerItems;          // Map tile/layer resources
    /**
     * Entry 0 keeps its default of 0 because stage 1 fills the array from index 1; the last layer
     * runs to the end of layerItems.
     */
    public static short[] layerStart;          // Layer index boundaries
    /**
     * One buffer shared by all callers: every getLayerRange call overwrites it, including the
     * nested calls made by loadLayerObject's recursion, so values must be read out before the next
     * call.
     */
    public static int[] layerInfo = new int[2];  // Layer query result buffer
    public static CharacterSelect stateMachine;  // Main state machine

    /**
     * In screen pixels: set in stage 2 to the smaller of the design size and the screen size.
     */
    public static int viewWidth;   // Camera viewport width
    public static int viewHeight;  // Camera viewport height
    /**
     * Camera coordinates are world units, which are pixels shifted left by zoomShift; clampCamera
     * converts them to pixel view edges.
     */
    public static int cameraX;     // Camera X position
    public static int cameraY;     // Camera Y position
    public static int lastCameraX; // Previous frame camera X
    public static int lastCameraY; // Previous frame camera Y
    /**
     * The four view edges are in pixels and are recomputed by clampCamera every time the camera is
     * set or moved.
     */
    public static int viewLeft;    // Clamped view left edge
    public static int viewTop;     // Clamped view top edge
    public static int viewRight;   // Clamped view right edge
    public static int viewBottom;  // Clamped view bottom edge

    // Camera constraint flags
    public static boolean clampLeft;
    /**
     * moveCamera reads the four clamp flags. Each one blocks motion toward its side, or, when the
     * stored step points the other way, forces at least that step each frame. enterState mode 2
     * clears all of them.
     */
    public static boolean clampTop;
    public static boolean clampRight;
    public static boolean clampBottom;

    public static int targetX;     // Camera movement target X
    public static int targetY;     // Camera movement target Y
    /**
     * A signed per-frame step in world units. Scripted camera moves add it each frame, and under a
     * clamp flag it sets the forced scrolling speed.
     */
    public static int stepX;       // Camera movement step X
    public static int stepY;       // Camera movement step Y
    /**
     * While true, updateGame steps the camera toward targetX/targetY and ignores focusTarget.
     */
    public static boolean cameraMoving;  // Camera motion in progress
    /**
     * 0 means no overlay; paint uses only the low 24 bits as the fill colour.
     */
    public static int overlayColor;  // Overlay fill color
    public static int shakeX;      // Camera shake offset X
    public static int shakeY;      // Camera shake offset Y
    /**
     * The shake offset is drawn fresh each frame: an amplitude of 8 gives an offset from -4 to 3,
     * and 0 turns shake off on that axis.
     */
    public static byte shakeAmpX;  // Camera shake range X
    public static byte shakeAmpY;  // Camera shake range Y

    public static int mapWidth;    // Total map width in pixels
    public static int mapHeight;   // Total map height in pixels
    /**
     * paint draws black bars this wide on both sides and insets the overlay by it.
     */
    public static int borderX;     // Screen border X size
    public static int borderY;     // Screen border Y size
    public static int designWidth;   // Original design resolution X
    public static int designHeight;  // Original design resolution Y
    /**
     * Negative when the design size is larger than the screen, by half the overflow: a design
     * width of 320 on a 240 screen gives -40. Otherwise it keeps its previous value.
     */
    public static int offsetX;    // Centering offset X
    public static int offsetY;    // Centering offset Y
    /**
     * Positions are shifted right by this to get pixels, so a value of 1 means two world units per
     * pixel.
     */
    public static byte zoomShift;  // Coordinate scale shift

    /**
     * Value table from ot.bin.
     */
    public static short[] tileIds;
    /**
     * First value of each ot.bin entry.
     */
    public static short[] tileFirst;
    /**
     * Link of each ot.bin entry; -1 when there is none.
     */
    public static short[] tileLink;
    /**
     * Entry counts of the two ot.bin sections.
     */
    public static int[] tileCounts;
    /**
     * Second table from da.bin.
     */
    public static short[] dataB;
    /**
     * First table from da.bin.
     */
    public static short[] dataA;
    /**
     * Second table from tra.bin.
     */
    public static short[] transitionB;
    /**
     * First table from tra.bin.
     */
    public static short[] transitionA;
    /**
     * Extra data from oe.bin.
     */
    public static short[] extraData;
    /**
     * Created once when the class loads; stage 2 puts this same object into entities[0] every time
     * it runs.
     */
    public static Hero player = new Hero();        // Player character
    public static Calendar calendar;   // System calendar (GMT+8)
    /**
     * Ranges over 0 to 10, matching the 11 flags; paintCountdown draws item 10 without the title
     * strip.
     */
    public static int selectedItem;   // Index of the item whose banner is showing
    public static int animTimer;   // Banner animation timer, counts down from 85
    /**
     * enterState mode 2 allocates 11 entries, and it must run before startCountdown or
     * updateGame's banner step. An entry is true while that item's banner is showing or waiting.
     */
    public static boolean[] flags;  // Per-item state flags

    /**
     * State of each of the three generators.
     */
    static long[] randomState;
    /**
     * Per-generator multiplier for linear congruential generator.
     */
    static long[] randomMultiplier;
    /**
     * Per-generator increment for linear congruential generator.
     */
    static long[] randomIncrement;
    /**
     * Per-generator state width in bits.
     */
    static byte[] randomBits;
    /**
     * Per-generator number of output bits.
     */
    static byte[] randomShift;
    /**
     * 37 entries for angles 0 to 36, which is one quarter of the 144-unit turn; getCosine reuses
     * this table by reflection.
     */
    public static short[] sinTable;   // Sine lookup table
    /**
     * 36 entries for angles 0 to 35; angle 36 has no entry, and getTangent returns
     * Integer.MAX_VALUE for it.
     */
    public static short[] tanTable;   // Tangent lookup table
    /**
     * Read as unsigned by snapAngle and compared with |dy| * 1024 / |dx|, so its values must
     * ascend for the binary search to work.
     */
    public static short[] atanTable;  // Arc tangent lookup table

    /**
     * Built on the first writeCrc call and reused after that.
     */
    static int[] crcTable;       // PNG CRC32 lookup table
    /**
     * Constructor: initializes per-generator LCG random parameters and the calendar.
     */

    public GameScene()
    {
        randomState = new long[3];
        randomMultiplier = new long[3];
        randomIncrement = new long[3];
        randomBits = new byte[3];
        randomShift = new byte[3];
        // All three generators start as 48-bit linear congruential generators that output the top
        // 31 bits. They are all seeded from one clock reading, so they give identical sequences
        // until executeScript reseeds them or they are advanced unevenly.
        for (int i = 0; i < 3; i++)
        {
            randomMultiplier[i] = 25214903917L;
            randomIncrement[i] = 11L;
            randomBits[i] = 48;
            randomShift[i] = 31;
        }
        randomState[0] = System.currentTimeMillis();
        randomState[1] = randomState[0];
        randomState[2] = randomState[0];
        // calendar holds the time captured here; nothing in this file moves it later, so
        // getCalendarField reports this moment.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        instance = this;
    }

    /**
     * Loads stage-specific resources and game data.
     * Stage 1: km.bin (object data). Stage 2: entity array. Stage 3: ot.bin (tiles). Stage 4: oe.bin
     * (extra data). Stage 5: da.bin (content data). Stage 6: tra.bin (transition data).
     * Stage 7: state machine. Returns true at stage 11.
     */

    public static boolean loadStage(final int stage)
    {
        // Stage 1 parses the km.bin header in a fixed order: each shortAt or byteAt call takes the
        // next field from ptr. Adding, removing or reordering any read, including the discarded
        // ones, shifts every later field.
        if (stage == 1)
        {
            byte[] ptr = ResourceReader.readAllBytes("km.bin");
            final ResourceReader reader = new ResourceReader(0);
            sprites = new SpriteSheet[reader.shortAt(ptr)];
            // The layer count comes first, and then only the start offsets of layers 1 onward,
            // because layer 0 always starts at item 0.
            layerStart = new short[reader.shortAt(ptr)];
            for (int i = 1; i < GameScene.layerStart.length; ++i)
            {
                GameScene.layerStart[i] = reader.shortAt(ptr);
            }
            GameScene.layerItems = new Frame[reader.shortAt(ptr)];
            // This field is read only to step past it; its value is not used.
            reader.shortAt(ptr);
            SoundManager.initChannels(reader.byteAt(ptr));
            // Masked to unsigned, so design sizes up to 65535 stay positive.
            GameScene.designWidth = (reader.shortAt(ptr) & 0xffff);
            GameScene.designHeight = (reader.shortAt(ptr) & 0xffff);
            GameScene.zoomShift = reader.byteAt(ptr);
            reader.shortAt(ptr);
            GameScene.spriteCount = reader.shortAt(ptr);
            // The stored count is the number of regions; each region takes three shorts.
            GameScene.regionTable = new short[reader.shortAt(ptr) * 3];
            for (int i = 0; i < GameScene.regionTable.length; ++i)
            {
                GameScene.regionTable[i] = reader.shortAt(ptr);
            }
            // The trigonometry tables follow with fixed sizes of 37, 36 and 36 entries, and no
            // count is stored for them.
            GameScene.sinTable = new short[37];
            for (int i = 0; i < GameScene.sinTable.length; ++i)
            {
                GameScene.sinTable[i] = reader.shortAt(ptr);
            }
            GameScene.tanTable = new short[36];
            for (int i = 0; i < GameScene.tanTable.length; ++i)
            {
                GameScene.tanTable[i] = reader.shortAt(ptr);
            }
            GameScene.atanTable = new short[36];
            for (int i = 0; i < GameScene.atanTable.length; ++i)
            {
                GameScene.atanTable[i] = reader.shortAt(ptr);
            }
            // Drops the file buffer reference once all the fields are read.
            ptr = null;
        }
        else if (stage == 2)
        {
            // Needs spriteCount, designWidth and designHeight from stage 1. The loop starts at 1
            // because slot 0 receives the shared player object below.
            GameScene.entities = new GameObject[GameScene.spriteCount];
            for (int i = 1; i < GameScene.spriteCount; ++i)
            {
                GameScene.entities[i] = new GameObject();
            }
            GameScene.entities[0] = player;
            GameUtil.allocateSelection(GameScene.spriteCount);
            // Example: a design width of 320 on a 240-wide screen gives offsetX -40 and viewWidth
            // 240, while a 176 design width on the same screen gives viewWidth 176 and leaves
            // offsetX unchanged.
            if (GameScene.designWidth > GameScreen.screenWidth)
            {
                GameScene.offsetX = (GameScreen.screenWidth - GameScene.designWidth) / 2;
                GameScene.viewWidth = GameScreen.screenWidth;
            }
            else
            {
                GameScene.viewWidth = GameScene.designWidth;
            }
            if (GameScene.designHeight > GameScreen.screenHeight)
            {
                GameScene.offsetY = (GameScreen.screenHeight - GameScene.designHeight) / 2;
                GameScene.viewHeight = GameScreen.screenHeight;
            }
            else
            {
                GameScene.viewHeight = GameScene.designHeight;
            }
        }
        else if (stage == 3)
        {
            // ot.bin holds two section counts, then pairs of first value and link for every entry
            // of both sections, then an int-counted value table.
            final ResourceReader reader = new ResourceReader("ot.bin");
            GameScene.tileCounts = new int[2];
            GameScene.tileCounts[0] = (reader.readShort() & 0xffff);
            GameScene.tileCounts[1] = (reader.readShort() & 0xffff);
            GameScene.tileFirst = new short[GameScene.tileCounts[0] + GameScene.tileCounts[1]];
            GameScene.tileLink = new short[GameScene.tileCounts[0] + GameScene.tileCounts[1]];
            for (int i = 0; i < GameScene.tileFirst.length; ++i)
            {
                GameScene.tileFirst[i] = reader.readShort();
                GameScene.tileLink[i] = reader.readShort();
                // Links in the second section count from the start of that section, so adding the
                // first section's size turns them into indices into the combined arrays. For
                // example, with 50 entries in section one, a link of 3 at entry 60 becomes 53; -1
                // means no link and stays -1.
                if (i >= GameScene.tileCounts[0] && GameScene.tileLink[i] != -1)
                {
                    GameScene.tileLink[i] += GameScene.tileCounts[0];
                }
            }
            // The value table's length is a full int, unlike the short counts above.
            GameScene.tileIds = new short[reader.readInt()];
            for (int i = 0; i < GameScene.tileIds.length; ++i)
            {
                GameScene.tileIds[i] = reader.readShort();
            }
            reader.close();
        }
        else if (stage == 4)
        {
            final ResourceReader reader = new ResourceReader("oe.bin");
            GameScene.extraData = new short[reader.readInt()];
            for (int i = 0; i < GameScene.extraData.length; ++i)
            {
                GameScene.extraData[i] = reader.readShort();
            }
            reader.close();
        }
        else if (stage == 5)
        {
            final ResourceReader reader = new ResourceReader("da.bin");
            // Here the counts are read as signed shorts, so dataA, dataB and transitionA must stay
            // below 32768 entries; transitionB's count is masked and can reach 65535.
            GameScene.dataA = new short[reader.readShort()];
            for (int i = 0; i < GameScene.dataA.length; ++i)
            {
                GameScene.dataA[i] = reader.readShort();
            }
            GameScene.dataB = new short[reader.readShort()];
            for (int i = 0; i < GameScene.dataB.length; ++i)
            {
                GameScene.dataB[i] = reader.readShort();
            }
            reader.close();
        }
        else if (stage == 6)
        {
            final ResourceReader reader = new ResourceReader("tra.bin");
            GameScene.transitionA = new short[reader.readShort()];
            for (int i = 0; i < GameScene.transitionA.length; ++i)
            {
                GameScene.transitionA[i] = reader.readShort();
            }
            GameScene.transitionB = new short[(reader.readShort() & 0xffff)];
            for (int i = 0; i < GameScene.transitionB.length; ++i)
            {
                GameScene.transitionB[i] = reader.readShort();
            }
            reader.close();
        }
        else if (stage == 7)
        {
            // updateGame and paint both use the state machine, so this stage must complete before
            // either runs.
            GameScene.stateMachine = new CharacterSelect();
        }
        else if (stage == 11)
        {
            // Only 11 reports completion; 8, 9, 10 and any other value do nothing and return
            // false.
            return true;
        }
        return false;
    }

    /**
     * Finds the spawn range for a region ID and returns a free object slot.
     */

    public static int findRegionIndex(final int id)
    {
        // The first triple whose id is not above id and that isAncestorId accepts decides the
        // result. If its slot range is full, the method returns -1 without trying later triples.
        for (int n = 0; n < GameScene.regionTable.length; n += 3)
        {
            if (GameScene.regionTable[n] <= id && GameUtil.isAncestorId(id, GameScene.regionTable[n]))
            {
                return findFreeObject(GameScene.regionTable[n + 1], GameScene.regionTable[n + 2]);
            }
        }
        return -1;
    }

    /**
     * Finds a free object slot in the specified range.
     */

    public static int findFreeObject(final int start, final int end)
    {
        // The end index is exclusive, so end <= start returns -1 at once; entities must already exist
        // from stage 2.
        for (int i = start; i < end; ++i)
        {
            if (GameScene.entities[i].objectId == -1)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads a sprite sheet with full channel mask.
     */

    public static void loadSprite(final int sheet)
    {
        loadSpriteSheet(sheet, GameScene.fullMask, GameScene.fullMask);
    }

    /**
     * Loads the given sprite sheet if it is not loaded yet; sheets from index 3 on always use the full
     * second mask.
     */

    public static void loadSpriteSheet(final int sheet, final int[] frameIndices, final int[] palettes)
    {
        // Does nothing for an out-of-range index or a sheet that is already loaded, so repeated
        // calls never reload a sheet. The resource name is "s" followed by the base-36 index.
        if (sheet >= 0 && sheet < GameScene.sprites.length && GameScene.sprites[sheet] == null)
        {
            GameScene.sprites[sheet] = new SpriteSheet();
            final String name = new StringBuffer().append("s").append(ResourceReader.toBase36(sheet)).toString();
            int[] sheetPalettes;
            // Only sheets 0 to 2 use the caller's second mask.
            if (sheet < 3)
            {
                sheetPalettes = palettes;
            }
            else
            {
                sheetPalettes = GameScene.fullMask;
            }
            GameScene.sprites[sheet].load(name, frameIndices, sheetPalettes, true);
        }
    }

    /**
     * Updates a sprite sheet; a negative frame releases the sheet.
     */

    public static void setSpriteFrame(final int sheet, final int group, final int frame, final int paletteIndex)
    {
        // A negative frame unloads everything with -1 arguments and then clears the slot, so a
        // later loadSpriteSheet loads the sheet again. In either branch the sheet must already be
        // loaded.
        if (group < 0)
        {
            GameScene.sprites[sheet].unloadFrame(-1, -1, -1);
            GameScene.sprites[sheet] = null;
        }
        else
        {
            GameScene.sprites[sheet].unloadFrame(group, frame, paletteIndex);
        }
    }

    /**
     * Frees all loaded sprite sheets.
     */

    public static void releaseAllSprites()
    {
        for (int i = 0; i < GameScene.sprites.length; ++i)
        {
            if (GameScene.sprites[i] != null)
            {
                setSpriteFrame(i, -1, -1, -1);
            }
        }
    }

    /**
     * Frees sprite sheets with no active loaded positions.
     */

    public static void releaseFinishedSprites()
    {
        for (int i = 0; i < GameScene.sprites.length; ++i)
        {
            // A sheet whose loadedCount has dropped to zero or below counts as finished; unloaded
            // slots are skipped.
            if (GameScene.sprites[i] != null && GameScene.sprites[i].loadedCount <= 0)
            {
                setSpriteFrame(i, -1, -1, -1);
            }
        }
    }

    /**
     * Loads a map layer object. If the object is a reference (duration != -1),
     * recursively loads the target. Sub-layers use layerStart checkpoints.
     */

    public static void loadLayerObject(final int layer, final int index, final int palette, boolean prepare)
    {
        // item is copied into a local because the recursive calls below run getLayerRange again and
        // overwrite layerInfo.
        getLayerRange(layer, index);
        final int item = GameScene.layerInfo[0];
        // An unknown layer yields -1 and ends here, which is also how a reference of -1 stops the
        // recursion.
        if (item >= 0 && item < GameScene.layerItems.length)
        {
            String name = new StringBuffer().append("m").append(ResourceReader.toBase36(layer)).toString();
            // Layers with several items add the base-36 sub-index to the name, so layer 11, item 2
            // is named "mb2" while a single-item layer 11 is just "mb".
            if (GameScene.layerInfo[1] > 1)
            {
                name = new StringBuffer().append(name).append(ResourceReader.toBase36(index)).toString();
            }
            if (GameScene.layerItems[item] == null)
            {
                GameScene.layerItems[item] = (Frame) ModResource.load(name, palette, false, true);
            }
            else if (GameScene.layerItems[item].duration == -1)
            {
                GameScene.layerItems[item].loadImages(name, palette, false);
            }
            switch (GameScene.layerItems[item].type)
            {
                case 1:
                    // duration serves here as the number of a referenced layer, with -1 for none;
                    // a tile map reference first loads its target with the same sub-index and then
                    // prepares its own buffer.
                    if (GameScene.layerItems[item].duration != -1)
                    {
                        loadLayerObject(GameScene.layerItems[item].duration, index, palette, false);
                        ((TileMap) GameScene.layerItems[item]).prepareBuffer();
                        break;
                    }
                    // A tile map that is not a reference prepares its buffer only when the caller
                    // asks for it; recursive calls always pass false.
                    if (prepare)
                    {
                        ((TileMap) GameScene.layerItems[item]).prepareBuffer();
                    }
                    break;
                case 2:
                    if (GameScene.layerItems[item].duration != -1)
                    {
                        loadLayerObject(GameScene.layerItems[item].duration, index, palette, false);
                    }
                    break;
                default:
                    // Other types always recurse with sub-index 0; a duration of -1 makes
                    // getLayerRange return -1, which ends the chain.
                    loadLayerObject(GameScene.layerItems[item].duration, 0, -1, false);
                    break;
            }
        }
    }

    /**
     * Frees all map layer objects.
     */

    public static void releaseAllLayers()
    {
        for (int i = 0; i < GameScene.layerItems.length; ++i)
        {
            if (GameScene.layerItems[i] != null)
            {
                // Each item is disposed before its slot is cleared, so loadLayerObject will build
                // it again from the resource.
                GameScene.layerItems[i].dispose();
                GameScene.layerItems[i] = null;
            }
        }
    }

    /**
     * Sets a layer frame or frees the layer if frame is out of range.
     * If layer is out of range, calls releaseAllLayers.
     */

    public static void setLayerFrame(final int layer, final int index, final int frame)
    {
        // The layer's end comes from layerStart[layer + 1], so the last layer and any negative or
        // larger layer fall through to releasing every layer.
        if (layer >= 0 && layer < GameScene.layerStart.length - 1)
        {
            final short first = GameScene.layerStart[layer];
            final short end = GameScene.layerStart[layer + 1];
            if (index >= 0 && index < end - first)
            {
                // A frame outside the item's image count frees just that item instead of selecting
                // a frame.
                if (frame >= 0 && frame < GameScene.layerItems[first + index].images.length)
                {
                    GameScene.layerItems[first + index].releaseImage(frame);
                }
                else
                {
                    GameScene.layerItems[first + index].dispose();
                    GameScene.layerItems[first + index] = null;
                }
            }
            else
            {
                // A sub-index outside the layer frees its whole group. dispose is called without a
                // null check, so every item in the group must be loaded.
                for (int item = first; item < end; ++item)
                {
                    GameScene.layerItems[item].dispose();
                    GameScene.layerItems[item] = null;
                }
            }
        }
        else
        {
            releaseAllLayers();
        }
    }

    /**
     * Fills layerInfo with the first item index ([0], offset by the sub-index) and the item count ([1])
     * of a layer; [0] is -1 for an unknown layer.
     */

    public static int[] getLayerRange(final int layer, final int sub)
    {
        // Example with layerStart {0, 3, 4} and 10 items: layer 1 gives start 3 and count 1; layer
        // 2 gives start 4 and count 6; layer 0 with sub-index 2 gives start 2 and count 3.
        if (layer < 0 || layer >= GameScene.layerStart.length)
        {
            GameScene.layerInfo[0] = -1;
            return GameScene.layerInfo;
        }
        GameScene.layerInfo[1] = 1;
        if (layer == GameScene.layerStart.length - 1)
        {
            GameScene.layerInfo[1] = GameScene.layerItems.length - GameScene.layerStart[layer];
        }
        else
        {
            GameScene.layerInfo[1] = GameScene.layerStart[layer + 1] - GameScene.layerStart[layer];
        }
        GameScene.layerInfo[0] = GameScene.layerStart[layer];
        // The sub-index is added only for layers with several items and is not checked against the
        // count, so callers must keep it below layerInfo[1].
        if (GameScene.layerInfo[1] > 1 && sub > 0)
        {
            GameScene.layerInfo[0] += sub;
        }
        return GameScene.layerInfo;
    }

    /**
     * Resolves the actual layer index, handling reference chains (layers that alias other layers).
     */

    public static int resolveLayerIndex(final int layer, final int sub)
    {
        // Follows only one level of reference; the layer must be valid, because a start of -1
        // cannot index layerItems.
        int item = getLayerRange(layer, sub)[0];
        if (GameScene.layerItems[item].duration != -1)
        {
            item = getLayerRange(GameScene.layerItems[item].duration, sub)[0];
        }
        return item;
    }

    /**
     * Mode 1 resets the objects, mode 2 resets the camera state, other modes go to the state machine.
     * Returns true when the state machine did not accept the stage.
     */

    public static boolean enterState(final int stage, final int mode)
    {
        // Modes 1 and 2 always return false. Mode 2 also allocates a fresh set of banner flags,
        // which discards any queued banners.
        if (mode == 1)
        {
            resetObjects();
        }
        else if (mode == 2)
        {
            GameScene.clampLeft = false;
            GameScene.clampTop = false;
            GameScene.clampRight = false;
            GameScene.clampBottom = false;
            GameScene.cameraMoving = false;
            GameScene.focusTarget = null;
            GameScene.stepX = 0;
            GameScene.stepY = 0;
            GameScene.overlayColor = 0;
            GameScene.flags = new boolean[11];
        }
        else if (mode - 2 != GameScene.stateMachine.setStage(stage, mode - 2))
        {
            return true;
        }
        return false;
    }

    /**
     * Resets all game objects to their default state and releases loaded resources.
     */

    public static void resetObjects()
    {
        for (int i = 0; i < GameScene.spriteCount; ++i)
        {
            if (GameScene.entities[i] != null)
            {
                GameScene.entities[i].reset();
            }
        }
        releaseAllSprites();
    }

    /**
     * Checks key state based on mode flags. Returns true if the key condition matches.
     */

    public static boolean checkKeyState(final int mode, final int key)
    {
        // Each mode value selects a GameScreen key query. Unknown modes return true, so a script
        // step with no key condition always passes.
        if (mode == 16384)
        {
            return GameScreen.isKeyJustPressed(key);
        }
        if (mode == 16640)
        {
            return GameScreen.isKeyJustReleased(key);
        }
        if (mode == 16896)
        {
            return GameScreen.isKeyHeld(key);
        }
        if (mode == 17152)
        {
            return GameScreen.isKeyDoubleTapped(key);
        }
        if (mode == 17408)
        {
            return GameScreen.isKeyNotHeld(key);
        }
        return true;
    }

    /**
     * Main game update loop: handles the menu keys, camera movement, smooth scrolling,
     * clamp checks, banner animation, camera shake, and actor updates.
     */

    public static void updateGame()
    {
        // The first menu key either confirms leaving from the pause dialog, shown when the state
        // is 6 and the machine is finished, or pauses the game. Outside state 6, pausing also
        // switches to screen 5.
        if (GameScreen.isKeyJustReleased(65536))
        {
            if (GameScene.stateMachine.finished && CharacterSelect.state == 6)
            {
                MapData.setLayerState(12, 0, -1, -1, 0);
                GameScreen.resetKeyState(false);
                GameScreen.instance.currentScreen = 11;
                GameScreen.instance.setScreen(3);
            }
            else
            {
                GameScene.stateMachine.finished = true;
                if (CharacterSelect.state != 6)
                {
                    GameScreen.instance.changeScreen(5);
                }
            }
        }
        else if (GameScreen.isKeyJustReleased(131072))
        {
            // The second menu key closes the pause dialog and resumes the game, or else pauses
            // and, outside state 6, switches to screen 10.
            if (GameScene.stateMachine.finished && CharacterSelect.state == 6)
            {
                GameScene.stateMachine.finished = false;
            }
            else
            {
                GameScene.stateMachine.finished = true;
                if (CharacterSelect.state != 6)
                {
                    GameScreen.instance.changeScreen(10);
                }
            }
        }
        // While paused, banners, the camera, shake and actors all stay frozen.
        if (GameScene.stateMachine.finished)
        {
            return;
        }
        if (GameScene.animTimer > 0)
        {
            --GameScene.animTimer;
            // When a banner ends, its flag is cleared and the lowest-index item still flagged
            // starts next, so items queued by startCountdown play in index order, not request
            // order.
            if (GameScene.animTimer == 0)
            {
                GameScene.flags[GameScene.selectedItem] = false;
                for (int i = 0; i < GameScene.flags.length; ++i)
                {
                    if (GameScene.flags[i])
                    {
                        MapData.refreshLayer(12, 101 + i, 0, 0, false);
                        GameScene.selectedItem = i;
                        GameScene.animTimer = 85;
                        break;
                    }
                }
            }
        }
        // Saved before any motion, so the difference shows how far the camera moved this frame.
        GameScene.lastCameraX = GameScene.cameraX;
        GameScene.lastCameraY = GameScene.cameraY;
        if (GameScene.cameraMoving)
        {
            int newX = GameScene.cameraX;
            int newY = GameScene.cameraY;
            // stepX must carry the sign toward the target, and an overshoot snaps to the target.
            // Example: camera 100, target 130, step 12 gives 112, then 124, then 136, which is
            // clipped to 130.
            if (GameScene.targetX > GameScene.cameraX)
            {
                if (GameScene.cameraX + GameScene.stepX >= GameScene.targetX)
                {
                    newX = GameScene.targetX;
                }
                else
                {
                    newX = GameScene.cameraX + GameScene.stepX;
                }
            }
            else if (GameScene.targetX < GameScene.cameraX)
            {
                if (GameScene.cameraX + GameScene.stepX <= GameScene.targetX)
                {
                    newX = GameScene.targetX;
                }
                else
                {
                    newX = GameScene.cameraX + GameScene.stepX;
                }
            }
            if (GameScene.targetY > GameScene.cameraY)
            {
                if (GameScene.cameraY + GameScene.stepY > GameScene.targetY)
                {
                    newY = GameScene.targetY;
                }
                else
                {
                    newY = GameScene.cameraY + GameScene.stepY;
                }
            }
            else if (GameScene.targetY < GameScene.cameraY)
            {
                if (GameScene.cameraY + GameScene.stepY < GameScene.targetY)
                {
                    newY = GameScene.targetY;
                }
                else
                {
                    newY = GameScene.cameraY + GameScene.stepY;
                }
            }
            // The false flag skips easing, but clamp flags and map bounds still apply. If clamping
            // keeps the camera from reaching the target, the move goes on each frame.
            moveCamera(newX, newY, false);
            if (GameScene.cameraX == GameScene.targetX && GameScene.cameraY == GameScene.targetY)
            {
                GameScene.cameraMoving = false;
            }
        }
        else if (GameScene.focusTarget == null)
        {
            // A zero move still goes through moveCamera, so an active clamp flag with a nonzero
            // step keeps the camera scrolling even with no target.
            moveCamera(GameScene.cameraX, GameScene.cameraY, false);
        }
        else if (GameScene.focusTarget == GameScene.player && GameScene.player.signedBytes[2] == 18)
        {
            moveCamera(GameScene.cameraX, GameScene.cameraY, false);
        }
        else
        {
            // Followed targets use easing, so the camera closes half the gap per frame, up to a
            // cap.
            moveCamera(GameScene.focusTarget.posX, GameScene.focusTarget.posY, true);
        }
        if (GameScene.shakeAmpX != 0)
        {
            // nextRandom returns 0 to amp - 1, and subtracting half centres the shake; amp 5 gives
            // -2 to 2.
            GameScene.shakeX = nextRandom(GameScene.shakeAmpX, 0) - (GameScene.shakeAmpX >> 1);
        }
        else
        {
            GameScene.shakeX = 0;
        }
        if (GameScene.shakeAmpY != 0)
        {
            GameScene.shakeY = nextRandom(GameScene.shakeAmpY, 0) - (GameScene.shakeAmpY >> 1);
        }
        else
        {
            GameScene.shakeY = 0;
        }
        GameScene.stateMachine.updateActors();
    }

    /**
     * Sets camera position and clamps to view bounds.
     */

    public static void setCamera(final int cameraX, final int cameraY)
    {
        // Bypasses moveCamera, so there is no easing and no clamp flags, only the map bounds
        // applied by clampCamera.
        GameScene.cameraX = cameraX;
        GameScene.cameraY = cameraY;
        clampCamera();
    }

    /**
     * Clamps camera viewport to map boundaries. Adjusts camera if viewport exceeds map edges.
     */

    public static void clampCamera()
    {
        // Converts the camera centre to pixels and subtracts half the view. If the result is
        // negative, the view starts at 0 and the camera is set to half the view in world units;
        // viewWidth << (zoomShift - 1) equals (viewWidth / 2) << zoomShift.
        GameScene.viewLeft = (GameScene.cameraX >> GameScene.zoomShift) - (GameScene.viewWidth >> 1);
        if (GameScene.viewLeft < 0)
        {
            GameScene.viewLeft = 0;
            if (GameScene.zoomShift == 0)
            {
                GameScene.cameraX = GameScene.viewWidth >> 1;
            }
            else
            {
                GameScene.cameraX = GameScene.viewWidth << GameScene.zoomShift - 1;
            }
        }
        GameScene.viewRight = GameScene.viewLeft + GameScene.viewWidth;
        if (GameScene.viewRight > GameScene.mapWidth)
        {
            GameScene.viewRight = GameScene.mapWidth;
            GameScene.viewLeft = GameScene.mapWidth - GameScene.viewWidth;
            // Shift binds more loosely than minus, so this is (mapWidth - viewWidth / 2) <<
            // zoomShift. Example with zoomShift 1, view 240, map 400 and camera 760: viewLeft 260
            // and viewRight 500 give a view of 160 to 400 and a camera of 560.
            GameScene.cameraX = GameScene.mapWidth - (GameScene.viewWidth >> 1) << GameScene.zoomShift;
            // A map narrower than the view cannot fill it, so the view starts at 0 and the camera
            // centres on the map: a map width of 200 with zoomShift 1 gives a camera of 200.
            if (GameScene.viewLeft < 0)
            {
                GameScene.viewLeft = 0;
                GameScene.viewRight = GameScene.mapWidth;
                if (GameScene.zoomShift == 0)
                {
                    GameScene.cameraX = GameScene.mapWidth >> 1;
                }
                else
                {
                    GameScene.cameraX = GameScene.mapWidth << GameScene.zoomShift - 1;
                }
            }
        }
        // The vertical axis follows the same steps as the horizontal one, using height, top and
        // bottom.
        GameScene.viewTop = (GameScene.cameraY >> GameScene.zoomShift) - (GameScene.viewHeight >> 1);
        if (GameScene.viewTop < 0)
        {
            GameScene.viewTop = 0;
            if (GameScene.zoomShift == 0)
            {
                GameScene.cameraY = GameScene.viewHeight >> 1;
            }
            else
            {
                GameScene.cameraY = GameScene.viewHeight << GameScene.zoomShift - 1;
            }
        }
        GameScene.viewBottom = GameScene.viewTop + GameScene.viewHeight;
        if (GameScene.viewBottom > GameScene.mapHeight)
        {
            GameScene.viewBottom = GameScene.mapHeight;
            GameScene.viewTop = GameScene.mapHeight - GameScene.viewHeight;
            GameScene.cameraY = GameScene.mapHeight - (GameScene.viewHeight >> 1) << GameScene.zoomShift;
            if (GameScene.viewTop < 0)
            {
                GameScene.viewTop = 0;
                GameScene.viewBottom = GameScene.mapHeight;
                if (GameScene.zoomShift == 0)
                {
                    GameScene.cameraY = GameScene.mapHeight >> 1;
                }
                else
                {
                    GameScene.cameraY = GameScene.mapHeight << GameScene.zoomShift - 1;
                }
            }
        }
    }

    /**
     * Moves the camera toward a target position with optional smooth scrolling.
     * Applies boundary clamping before updating the camera position.
     */

    public static void moveCamera(final int x, final int y, final boolean ease)
    {
        // Deltas are in world units, so every threshold below is scaled by the zoom.
        int dx = x - GameScene.cameraX;
        int dy = y - GameScene.cameraY;
        // Easing caps large moves and halves small ones. With zoomShift 0, a gap of 50 moves 12, a
        // gap of 10 moves 5, and a gap of 1 moves all the way, so the camera settles exactly.
        if ((dx != 0 || dy != 0) && ease)
        {
            if (Math.abs(dx) > 24 << GameScene.zoomShift)
            {
                dx = ((dx >= 0) ? 12 : -12) << GameScene.zoomShift;
            }
            else if (Math.abs(dx) > 1 << GameScene.zoomShift)
            {
                dx >>= 1;
            }
            if (Math.abs(dy) > 24 << GameScene.zoomShift)
            {
                dy = ((dy >= 0) ? 12 : -12) << GameScene.zoomShift;
            }
            else if (Math.abs(dy) > 1 << GameScene.zoomShift)
            {
                dy >>= 1;
            }
        }
        // With clampLeft set, leftward motion is dropped while the stored step is zero or
        // negative. A positive step raises the motion to at least that step, which makes the
        // camera auto-scroll right. The other three flags mirror this rule.
        if (GameScene.clampLeft)
        {
            if (dx < 0 && GameScene.stepX <= 0)
            {
                dx = 0;
            }
            else if (GameScene.stepX > dx && GameScene.stepX > 0)
            {
                dx = GameScene.stepX;
            }
        }
        if (GameScene.clampRight)
        {
            if (dx > 0 && GameScene.stepX >= 0)
            {
                dx = 0;
            }
            else if (GameScene.stepX < dx && GameScene.stepX < 0)
            {
                dx = GameScene.stepX;
            }
        }
        if (GameScene.clampTop)
        {
            if (dy < 0 && GameScene.stepY <= 0)
            {
                dy = 0;
            }
            else if (GameScene.stepY > dy && GameScene.stepY > 0)
            {
                dy = GameScene.stepY;
            }
        }
        if (GameScene.clampBottom)
        {
            if (dy > 0 && GameScene.stepY >= 0)
            {
                dy = 0;
            }
            else if (GameScene.stepY < dy && GameScene.stepY < 0)
            {
                dy = GameScene.stepY;
            }
        }
        // clampCamera runs only when the camera actually moves, so the view edges keep their last
        // values otherwise.
        if (dx != 0 || dy != 0)
        {
            GameScene.cameraX += dx;
            GameScene.cameraY += dy;
            clampCamera();
        }
    }

    /**
     * QuickSort for depth sorting. Elements sorted by (layer << 16) + (posY >> zoomShift).
     */

    public static void sortByDepth(final Sprite[] list, final int low, final int high)
    {
        // Quicksort with Hoare partitioning around the middle element, over inclusive bounds low to
        // high. The key puts layer in the high bits: a sprite on layer 1 at pixel y 10 has key 65546
        // and sorts after any layer 0 sprite whose pixel y is below 65536.
        int left = low;
        int right = high;
        final int middle = low + high >> 1;
        Sprite leftSprite = list[left];
        Sprite rightSprite = list[right];
        final Sprite pivot = list[middle];
        while (true)
        {
            // Advances the left cursor past keys below the pivot; the right cursor below skips
            // keys above it.
            if ((leftSprite.layer << 16) + (leftSprite.posY >> GameScene.zoomShift) < (pivot.layer << 16) + (pivot.posY >> GameScene.zoomShift))
            {
                leftSprite = list[++left];
            }
            else
            {
                while ((rightSprite.layer << 16) + (rightSprite.posY >> GameScene.zoomShift) > (pivot.layer << 16) + (pivot.posY >> GameScene.zoomShift))
                {
                    rightSprite = list[--right];
                }
                if (left <= right)
                {
                    final Sprite swap = list[left];
                    list[left] = list[right];
                    list[right] = swap;
                    leftSprite = list[++left];
                    // Prevents reading index -1 when the right cursor passes the start of the
                    // array.
                    if (--right >= 0)
                    {
                        rightSprite = list[right];
                    }
                }
                if (left > right)
                {
                    break;
                }
            }
        }
        // Recurses into both sides only while they hold more than one element; the sort is not
        // stable.
        if (low < right)
        {
            sortByDepth(list, low, right);
        }
        if (left < high)
        {
            sortByDepth(list, left, high);
        }
    }

    /**
     * Renders the scene, then the pause dialog or the item banner, the overlay colour and the side borders.
     */

    public void paint(final Graphics graphics)
    {
        // Draws the scene first so that the dialog, banner, overlay and borders below appear on
        // top of it.
        if (GameScene.stateMachine != null)
        {
            GameScene.stateMachine.paint(graphics);
        }
        // The pause dialog replaces the banner, so a running banner is hidden while paused but
        // keeps its timer.
        if (CharacterSelect.state == 6 && GameScene.stateMachine.finished)
        {
            GameScreen.instance.drawDialog(graphics, 80, 80, true, 0);
        }
        else if (GameScene.animTimer != 0)
        {
            paintCountdown(graphics);
        }
        if (GameScene.overlayColor != 0)
        {
            graphics.setColor(GameScene.overlayColor & 0xFFFFFF);
            // On 240-wide screens the overlay height is fixed at 240 rather than following the
            // screen height and vertical border.
            if (GameScreen.screenWidth == 240)
            {
                graphics.fillRect(GameScene.borderX, GameScene.borderY, GameScreen.screenWidth - (GameScene.borderX << 1), 240);
            }
            else
            {
                graphics.fillRect(GameScene.borderX, GameScene.borderY, GameScreen.screenWidth - (GameScene.borderX << 1), GameScreen.screenHeight - (GameScene.borderY << 1));
            }
        }
        // The black side bars are drawn last so that nothing spills into the borders.
        graphics.setColor(0);
        if (GameScene.borderX > 0)
        {
            graphics.fillRect(0, 0, GameScene.borderX, GameScreen.screenHeight);
            graphics.fillRect(GameScreen.screenWidth - GameScene.borderX, 0, GameScene.borderX, GameScreen.screenHeight);
        }
    }

    /**
     * Paints the banner of the selected item, wiping in and out as animTimer runs down.
     */

    public void paintCountdown(final Graphics graphics)
    {
        // The banner box is 126 by 40 and centred. In the last 20 frames the clip shrinks from the
        // left by 6 pixels per frame; at timer 10 it shows the rightmost 60 pixels.
        if (GameScene.animTimer < 21)
        {
            graphics.setClip((GameScreen.screenWidth - 126) / 2 + (21 - GameScene.animTimer) * 6, (GameScreen.screenHeight - 40) / 2, GameScene.animTimer * 6, 40);
        }
        else if (GameScene.animTimer > 64)
        {
            // In the first 21 frames the clip grows from the left edge by 6 pixels per frame; at
            // timer 75 it is 60 wide. From 64 down to 21 no clip is set here.
            graphics.setClip((GameScreen.screenWidth - 126) / 2, (GameScreen.screenHeight - 40) / 2, (85 - GameScene.animTimer) * 6, 40);
        }
        // The background is one 63-wide half drawn to the right of centre, and the same half
        // mirrored and anchored right-top to the left of centre, giving the full 126 width.
        graphics.drawRegion(GameScreen.instance.spriteSheet, 159, 81, 63, 35, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 15, 0);
        graphics.drawRegion(GameScreen.instance.spriteSheet, 159, 81, 63, 35, 2, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 15, 8 | 0x10);
        // Item 10 has no title strip, so its layer text is drawn 6 pixels higher.
        if (GameScene.selectedItem != 10)
        {
            graphics.drawRegion(GameScreen.instance.fontSheet, 35, 149, 63, 17, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 20, 1 | 0x10);
            MapData.paintLayer(graphics, 12, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 2, 1 | 0x10);
        }
        else
        {
            MapData.paintLayer(graphics, 12, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 8, 1 | 0x10);
        }
        // Over each 8-frame cycle, the side icons play four 20-pixel frames forward and then the
        // same frames mirrored in reverse.
        final int frame = GameScene.animTimer % 8;
        if (frame < 4)
        {
            graphics.drawRegion(GameScreen.instance.fontSheet, 109 + frame % 4 * 20, 155, 20, 20, 0, GameScreen.screenWidth / 2 - 62, GameScreen.screenHeight / 2 - 10, 0);
            graphics.drawRegion(GameScreen.instance.fontSheet, 109 + frame % 4 * 20, 155, 20, 20, 0, GameScreen.screenWidth / 2 + 42, GameScreen.screenHeight / 2 - 10, 0);
        }
        else
        {
            graphics.drawRegion(GameScreen.instance.fontSheet, 109 + (3 - frame % 4) * 20, 155, 20, 20, 2, GameScreen.screenWidth / 2 - 62, GameScreen.screenHeight / 2 - 10, 0);
            graphics.drawRegion(GameScreen.instance.fontSheet, 109 + (3 - frame % 4) * 20, 155, 20, 20, 2, GameScreen.screenWidth / 2 + 42, GameScreen.screenHeight / 2 - 10, 0);
        }
        // Restores a full-screen clip so that later drawing is not cut by the banner clip.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Decodes image data to a MIDP Image.
     */

    public static Image decodeImage(final byte[] data)
    {
        Image image = null;
        try
        {
            // Any decoding exception is swallowed, so callers get null for bad data.
            image = Image.createImage(data, 0, data.length);
        }
        catch (Exception ex)
        {
        }
        return image;
    }

    /**
     * Loads an image resource by name; returns null if it cannot be loaded.
     */

    public static Image loadImage(final String name)
    {
        Image image = null;
        try
        {
            // The leading slash makes the name an absolute resource path; a missing resource gives
            // null.
            image = Image.createImage(new StringBuffer().append("/").append(name).toString());
        }
        catch (Exception ex)
        {
        }
        return image;
    }

    /**
     * Loads image data with conditional palette replacement. If patch is true, replaces palette via
     * applyPalette(). Otherwise, builds a new PNG with palette data if the source image has one.
     */

    public static Image loadImageWithPalette(final byte[] data, final boolean patch, final int[] palette, final boolean paletteOnly)
    {
        // The patch path passes false for copying, so the caller's byte array is changed in place.
        if (patch)
        {
            return applyPalette(data, palette, false, paletteOnly);
        }
        return buildPngWithPalette(data, palette);
    }

    /**
     * Builds a new PNG image with custom palette data. Rebuilds PLTE and tRNS chunks, then recalculates
     * IDAT CRC.
     */

    public static Image buildPngWithPalette(final byte[] data, final int[] palette)
    {
        // The compact input holds a width short, a height short, a bit depth byte and a colour
        // type byte. For indexed images it then holds a palette entry count, the RGB bytes, a
        // transparency count and the alpha bytes. Last come an int length and the compressed data.
        final ResourceReader reader = new ResourceReader(0);
        final int width = reader.shortAt(data) & 0xffff;
        final int height = reader.shortAt(data) & 0xffff;
        final byte bitDepth = reader.byteAt(data);
        final byte colorType = reader.byteAt(data);
        // position of the IDAT chunk, after IHDR and any PLTE/tRNS chunks
        int offset = 33;
        byte[] png = null;
        // Only colour type 3 (indexed) carries palette and transparency chunks.
        if (colorType == 3)
        {
            final int paletteSize = reader.shortAt(data) * 3;
            reader.skip(paletteSize);
            final short alphaCount = reader.shortAt(data);
            reader.skip(alphaCount);
            if (alphaCount > 0)
            {
                // The output adds 8 signature bytes, 25 for IHDR, 12 each for PLTE, tRNS and IDAT,
                // and 12 for IEND. The input had 14 header and count bytes, so the net growth is
                // 67, or 55 without tRNS. For non-indexed input the growth is 47.
                png = new byte[data.length + 67];
            }
            else
            {
                png = new byte[data.length + 55];
            }
            // Only the low two bytes of the PLTE length are written; the upper two stay zero from
            // the new array.
            png[35] = (byte) (paletteSize >> 8 & 0xFF);
            png[36] = (byte) (paletteSize & 0xFF);
            System.arraycopy(GameScene.pngTemplate, 12, png, 37, 4);
            if (palette == null)
            {
                // The source palette starts at byte 8, right after the six header bytes and the
                // two-byte count.
                System.arraycopy(data, 8, png, 41, paletteSize);
            }
            else
            {
                // Override colours are ARGB ints: PLTE takes their RGB bytes, and tRNS below takes
                // their top byte as alpha. palette needs at least as many entries as each chunk.
                for (int i = 0; i < paletteSize / 3; ++i)
                {
                    png[41 + i * 3] = (byte) (palette[i] >> 16 & 0xFF);
                    png[41 + i * 3 + 1] = (byte) (palette[i] >> 8 & 0xFF);
                    png[41 + i * 3 + 2] = (byte) (palette[i] & 0xFF);
                }
            }
            // The CRC covers the chunk type and data, as PNG requires, and is written right after
            // them at 41 + paletteSize.
            writeCrc(png, 37, 41 + paletteSize);
            offset += 12 + paletteSize;
            if (alphaCount > 0)
            {
                png[47 + paletteSize] = (byte) (alphaCount >> 8 & 0xFF);
                png[48 + paletteSize] = (byte) (alphaCount & 0xFF);
                System.arraycopy(GameScene.pngTemplate, 16, png, 49 + paletteSize, 4);
                if (palette == null)
                {
                    // The source transparency bytes start at 10 + paletteSize, after the palette and its
                    // two-byte count.
                    System.arraycopy(data, 10 + paletteSize, png, 53 + paletteSize, alphaCount);
                }
                else
                {
                    for (int j = 0; j < alphaCount; ++j)
                    {
                        png[53 + paletteSize + j] = (byte) (palette[j] >> 24 & 0xFF);
                    }
                }
                writeCrc(png, 49 + paletteSize, 53 + paletteSize + alphaCount);
                offset += 12 + alphaCount;
            }
        }
        else
        {
            png = new byte[data.length + 47];
        }
        // The IHDR bytes for compression, filter and interlace are left at zero, which PNG
        // requires for the first two and means no interlace.
        writePngHeader(png, width, height, bitDepth, colorType);
        // The IDAT length is written as four big-endian bytes ahead of the chunk type.
        final int dataLength = reader.intAt(data);
        png[offset] = (byte) (dataLength >> 24 & 0xFF);
        png[offset + 1] = (byte) (dataLength >> 16 & 0xFF);
        png[offset + 2] = (byte) (dataLength >> 8 & 0xFF);
        png[offset + 3] = (byte) (dataLength & 0xFF);
        offset += 4;
        System.arraycopy(GameScene.pngTemplate, 20, png, offset, 4);
        // Copies the dataLength compressed bytes from the source to just after the IDAT type.
        reader.copyBytes(png, data, offset + 4, dataLength);
        writeCrc(png, offset, offset + 4 + dataLength);
        return decodeImage(png);
    }

    /**
     * Rewrites the PLTE or tRNS chunk in-place with new palette data. Used for dynamic palette swapping
     * at runtime.
     */

    public static Image applyPalette(final byte[] data, final int[] palette, final boolean copy, final boolean paletteOnly)
    {
        // The scan starts at 33, the first byte after the signature and the full IHDR chunk.
        int pos = 33;
        if (palette == null)
        {
            return decodeImage(data);
        }
        byte[] png;
        // Copying keeps the caller's bytes unchanged; without it, each call overwrites the shared
        // data.
        if (copy)
        {
            png = new byte[data.length];
            System.arraycopy(data, 0, png, 0, data.length);
        }
        else
        {
            png = data;
        }
        // Chunk types are found by scanning for their four bytes. The length comes from the two
        // bytes before the type, so chunks longer than 65535 bytes are not handled.
        while (pos < png.length - 8)
        {
            if (png[pos] == GameScene.pngTemplate[12] && png[pos + 1] == GameScene.pngTemplate[13] && png[pos + 2] == GameScene.pngTemplate[14] && png[pos + 3] == GameScene.pngTemplate[15])
            {
                final int chunkLength = (png[pos - 2] & 0xFF) << 8 | (png[pos - 1] & 0xFF);
                for (int j = 0; j < palette.length; ++j)
                {
                    // Override entries beyond the chunk's length are ignored, so a longer colour
                    // array is allowed.
                    if (j * 3 < chunkLength)
                    {
                        png[pos + j * 3 + 4] = (byte) (palette[j] >> 16 & 0xFF);
                        png[pos + j * 3 + 5] = (byte) (palette[j] >> 8 & 0xFF);
                        png[pos + j * 3 + 6] = (byte) (palette[j] & 0xFF);
                    }
                }
                writeCrc(png, pos, pos + 4 + chunkLength);
                // Skips to the chunk's CRC so the tRNS test below starts past the palette data.
                pos += chunkLength + 4;
                // With paletteOnly set, only the palette changes, and any transparency chunk keeps its old
                // alpha values.
                if (paletteOnly)
                {
                    break;
                }
            }
            if (png[pos] == GameScene.pngTemplate[16] && png[pos + 1] == GameScene.pngTemplate[17] && png[pos + 2] == GameScene.pngTemplate[18] && png[pos + 3] == GameScene.pngTemplate[19])
            {
                final int chunkLength = (png[pos - 2] & 0xFF) << 8 | (png[pos - 1] & 0xFF);
                for (int k = 0; k < palette.length; ++k)
                {
                    if (k < chunkLength)
                    {
                        png[pos + k + 4] = (byte) (palette[k] >> 24 & 0xFF);
                    }
                }
                writeCrc(png, pos, pos + 4 + chunkLength);
                // Patching stops after tRNS; the IDAT and later chunks are never scanned.
                break;
            }
            ++pos;
        }
        return decodeImage(png);
    }

    /**
     * Extracts palette from PNG (PLTE/tRNS chunks) or raw data.
     */

    public static int[] readPalette(final byte[] data, final boolean opaqueOnly)
    {
        int[] palette = null;
        // A first byte matching the PNG signature marks a full PNG; anything else is read in the
        // compact format used by buildPngWithPalette.
        if (GameScene.pngTemplate[0] == data[0])
        {
            for (int i = 33; i < data.length - 8; ++i)
            {
                if (data[i] == GameScene.pngTemplate[12] && data[i + 1] == GameScene.pngTemplate[13] && data[i + 2] == GameScene.pngTemplate[14] && data[i + 3] == GameScene.pngTemplate[15])
                {
                    final int chunkLength = (data[i - 2] & 0xFF) << 8 | (data[i - 1] & 0xFF);
                    palette = new int[chunkLength / 3];
                    for (int j = 0; j < palette.length; ++j)
                    {
                        // Colours start fully opaque, and a tRNS chunk found later lowers alpha
                        // for its first chunkLength entries.
                        palette[j] = -16777216 | (data[i + j * 3 + 4] & 0xFF) << 16 | (data[i + j * 3 + 5] & 0xFF) << 8 | (data[i + j * 3 + 6] & 0xFF);
                    }
                    i += chunkLength + 4;
                    // With opaqueOnly set, the method returns opaque colours as soon as PLTE is read,
                    // ignoring transparency.
                    if (opaqueOnly)
                    {
                        return palette;
                    }
                }
                if (data[i] == GameScene.pngTemplate[16] && data[i + 1] == GameScene.pngTemplate[17] && data[i + 2] == GameScene.pngTemplate[18] && data[i + 3] == GameScene.pngTemplate[19])
                {
                    final int chunkLength = (data[i - 2] & 0xFF) << 8 | (data[i - 1] & 0xFF);
                    for (int k = 0; k < palette.length; ++k)
                    {
                        if (k < chunkLength)
                        {
                            palette[k] = (data[i + k + 4] & 0xFF) << 24 | (palette[k] & 0xFFFFFF);
                        }
                    }
                    // Returns as soon as tRNS is applied. Without tRNS the loop ends and the
                    // opaque palette is returned, or null if there was no PLTE.
                    return palette;
                }
            }
        }
        else
        {
            // In the compact format, the entry count sits at bytes 6 and 7, and the RGB triples
            // start at byte 8.
            final int count = (data[6] & 0xFF) << 8 | (data[7] & 0xFF);
            palette = new int[count];
            for (int i = 0; i < count; ++i)
            {
                palette[i] = -16777216 | (data[8 + i * 3] & 0xFF) << 16 | (data[9 + i * 3] & 0xFF) << 8 | (data[10 + i * 3] & 0xFF);
            }
            // The alpha count and alpha bytes follow the RGB triples; they are read only when opaqueOnly is
            // false.
            if (!opaqueOnly)
            {
                final int chunkLength = count * 3;
                final int alphaCount = (data[8 + chunkLength] & 0xFF) << 8 | (data[9 + chunkLength] & 0xFF);
                for (int l = 0; l < alphaCount; ++l)
                {
                    palette[l] = (data[10 + chunkLength + l] & 0xFF) << 24 | (palette[l] & 0xFFFFFF);
                }
            }
        }
        return palette;
    }

    /**
     * Writes a PNG header with the given image dimensions and color type.
     */

    public static void writePngHeader(final byte[] png, final int width, final int height, final byte bitDepth, final byte colorType)
    {
        System.arraycopy(GameScene.pngTemplate, 0, png, 0, 8);
        // IHDR data is always 13 bytes; the upper three length bytes stay zero from the new array.
        png[11] = 13;
        System.arraycopy(GameScene.pngTemplate, 8, png, 12, 4);
        png[18] = (byte) (width >> 8 & 0xFF);
        png[19] = (byte) (width & 0xFF);
        png[22] = (byte) (height >> 8 & 0xFF);
        png[23] = (byte) (height & 0xFF);
        png[24] = bitDepth;
        png[25] = colorType;
        // The CRC covers bytes 12 to 28 (IHDR type and data) and lands at bytes 29 to 32.
        writeCrc(png, 12, 29);
        // The IEND type and CRC fill the last 8 bytes, and the zero length before them comes from
        // the new array, so callers must size the array to include IEND.
        System.arraycopy(GameScene.pngTemplate, 24, png, png.length - 8, 8);
    }

    /**
     * Combines two transform codes by XOR; when the first has bit value 4 set and the low two bits
     * of the second are 1 or 2, those low two bits are inverted as well.
     */

    public static int scrambleIndex(final int first, final int second)
    {
        // Example: 4 with 1 gives 4 ^ 1 ^ 3 = 6, 4 with 3 gives 7, and 0 with 1 gives 1.
        if ((first & 0x4) == 0x0)
        {
            return first ^ second;
        }
        final int low = second & 0x3;
        if (low == 2 || low == 1)
        {
            return first ^ second ^ 0x3;
        }
        return first ^ second;
    }

    /**
     * Computes and writes a PNG CRC32 checksum for the given byte range.
     */

    public static int writeCrc(final byte[] data, final int start, final int end)
    {
        // Builds the standard reflected CRC-32 table used by PNG, one entry per byte value, on
        // first use.
        if (GameScene.crcTable == null)
        {
            GameScene.crcTable = new int[256];
            for (int i = 0; i < 256; ++i)
            {
                int c = i;
                for (int j = 8; j > 0; --j)
                {
                    if ((c & 0x1) == 0x0)
                    {
                        c >>>= 1;
                    }
                    else
                    {
                        c = (0xEDB88320 ^ c >>> 1);
                    }
                }
                GameScene.crcTable[i] = c;
            }
        }
        // The register starts at all ones and is complemented at the end; the range covers start up to
        // end - 1.
        int crc = -1;
        for (int k = start; k < end; ++k)
        {
            crc = (GameScene.crcTable[(crc ^ data[k]) & 0xFF] ^ crc >>> 8);
        }
        final int result = ~crc;
        // The CRC is stored big-endian in the four bytes at end, so the array must have room for
        // them.
        data[end] = (byte) (result >> 24);
        data[end + 1] = (byte) (result >> 16);
        data[end + 2] = (byte) (result >> 8);
        data[end + 3] = (byte) result;
        return result;
    }

    /**
     * Generates the next random integer from the given source (0-2). Algorithm:
     * state = state * multiplier + increment, then shifted right by (bits - shift).
     * If param < 0: result = (shifted % param) + param. Otherwise: result = shifted % param.
     */

    public static int nextRandom(int limit, int generator)
    {
        // Generator numbers outside 0 to 2 fall back to generator 0.
        if (generator > 2 || generator < 0)
        {
            generator = 0;
        }
        // Keeps only randomBits low bits of the state; with the defaults, the shift below leaves
        // the top 31 bits, which is a non-negative int.
        GameScene.randomState[generator] = ((GameScene.randomState[generator] * GameScene.randomMultiplier[generator] + GameScene.randomIncrement[generator]) & (1L << GameScene.randomBits[generator]) - 1L);
        if (limit < 0)
        {
            // Java's remainder takes the sign of the dividend, so a limit of -10 gives 0 to 9,
            // shifted to -10 to -1. A limit of 0 throws ArithmeticException.
            limit = (int) (GameScene.randomState[generator] >>> GameScene.randomBits[generator] - GameScene.randomShift[generator]) % limit + limit;
        }
        else
        {
            limit = (int) (GameScene.randomState[generator] >>> GameScene.randomBits[generator] - GameScene.randomShift[generator]) % limit;
        }
        return limit;
    }

    /**
     * Executes an inline random generator command.
     * Word 1 low byte: 1 = set state (0x10 from the clock, 0x20 from a variable, else a literal),
     * 2 = store state into a variable. Word 2: high byte 1 = multiplier, 2 = increment,
     * 4 = state bits, 8 = output bits; low byte = generator slot.
     */

    public static int executeScript(final short[] script, int stream, final GameUtil gameUtil)
    {
        // Word 1 supplies the command bits; word 2 supplies the field bits in its high byte and
        // the generator slot in its low byte. The slot is not checked against the three
        // generators.
        final int command = script[stream++] & 0xFF;
        final int fieldWord = script[stream++] & 0xFFFF;
        final int fields = fieldWord >> 8;
        final int slot = fieldWord & 0xFF;
        if ((command & 0x1) != 0x0)
        {
            if ((command & 0x10) != 0x0)
            {
                GameScene.randomState[slot] = System.currentTimeMillis();
            }
            else if ((command & 0x20) != 0x0)
            {
                GameScene.randomState[slot] = gameUtil.longValues[script[stream++] & 0xFFFF];
            }
            else
            {
                // A literal state takes four words, most significant first. It is not masked here;
                // the next nextRandom call masks it after the multiply.
                GameScene.randomState[slot] = (long) (script[stream++] & 0xFFFF) << 48 | (long) (script[stream++] & 0xFFFF) << 32 | (long) (script[stream++] & 0xFFFF) << 16 | (long) (script[stream++] & 0xFFFF);
            }
        }
        else if ((command & 0x2) != 0x0)
        {
            // Storing copies the state out without changing it, and it runs only when bit 1 is
            // clear.
            gameUtil.longValues[script[stream++] & 0xFFFF] = GameScene.randomState[slot];
        }
        if ((fields & 0x1) != 0x0)
        {
            GameScene.randomMultiplier[slot] = (long) (script[stream++] & 0xFFFF) << 48 | (long) (script[stream++] & 0xFFFF) << 32 | (long) (script[stream++] & 0xFFFF) << 16 | (long) (script[stream++] & 0xFFFF);
        }
        if ((fields & 0x2) != 0x0)
        {
            GameScene.randomIncrement[slot] = (long) (script[stream++] & 0xFFFF) << 48 | (long) (script[stream++] & 0xFFFF) << 32 | (long) (script[stream++] & 0xFFFF) << 16 | (long) (script[stream++] & 0xFFFF);
        }
        // State bits and output bits share one word. If both flags are set, only the state bits
        // are written from the high byte, and the output bits are left unchanged.
        if ((fields & 0xC) != 0x0)
        {
            final int bitsWord = script[stream++] & 0xFFFF;
            if ((fields & 0x4) != 0x0)
            {
                GameScene.randomBits[slot] = (byte) (bitsWord >> 8);
            }
            else
            {
                GameScene.randomShift[slot] = (byte) (bitsWord & 0xFF);
            }
        }
        // Returns the index just past the consumed words. For example, command 0x01 with field
        // word 0x0100 reads a four-word literal state and a four-word multiplier, returning stream +
        // 10.
        return stream;
    }

    /**
     * Reads a calendar field value as signed short.
     */

    public static short getCalendarField(int field)
    {
        short value = 0;
        switch (field)
        {
            // Cases 0 to 7 read YEAR, MONTH (0-based), DAY_OF_MONTH, DAY_OF_WEEK, HOUR_OF_DAY,
            // MINUTE, SECOND and MILLISECOND; any other value reads AM_PM.
            case 0:
                value = (short) GameScene.calendar.get(1);
                break;
            case 1:
                value = (short) GameScene.calendar.get(2);
                break;
            case 2:
                value = (short) GameScene.calendar.get(5);
                break;
            case 3:
                value = (short) GameScene.calendar.get(7);
                break;
            case 4:
                value = (short) GameScene.calendar.get(11);
                break;
            case 5:
                value = (short) GameScene.calendar.get(12);
                break;
            case 6:
                value = (short) GameScene.calendar.get(13);
                break;
            case 7:
                value = (short) GameScene.calendar.get(14);
                break;
            default:
                value = (short) GameScene.calendar.get(9);
                break;
        }
        return value;
    }

    /**
     * Returns sine using fixed-point angle units of 144 total.
     */

    public static int getSine(int angle)
    {
        // Negative angles wrap into 0 to 143: -10 becomes 134, and -144 becomes 144 and then 0
        // below.
        if (angle < 0)
        {
            angle = 144 - -angle % 144;
        }
        if (angle >= 144)
        {
            angle %= 144;
        }
        // Quadrants reflect into the 0 to 36 table: 50 reads entry 22, 100 reads entry 28 negated,
        // and 130 reads entry 14 negated.
        if (angle <= 36)
        {
            return GameScene.sinTable[angle];
        }
        if (angle <= 72)
        {
            return GameScene.sinTable[72 - angle];
        }
        if (angle <= 108)
        {
            return -GameScene.sinTable[angle - 72];
        }
        return -GameScene.sinTable[144 - angle];
    }

    /**
     * Returns cosine using fixed-point angle units of 144 total.
     */

    public static int getCosine(int angle)
    {
        if (angle < 0)
        {
            angle = 144 - -angle % 144;
        }
        if (angle >= 144)
        {
            angle %= 144;
        }
        // Cosine reflects the same table: 10 reads entry 26, 50 reads entry 14 negated, and 120
        // reads entry 12.
        if (angle <= 36)
        {
            return GameScene.sinTable[36 - angle];
        }
        if (angle <= 72)
        {
            return -GameScene.sinTable[angle - 36];
        }
        if (angle <= 108)
        {
            return -GameScene.sinTable[108 - angle];
        }
        return GameScene.sinTable[angle - 108];
    }

    /**
     * Returns tangent using angle normalized to 72 units.
     * Returns Integer.MAX_VALUE when the normalized angle is 36.
     */

    public static int getTangent(int angle)
    {
        // The tangent repeats every 72 units, so -10 maps to 62 and 80 maps to 8.
        if (angle < 0)
        {
            angle = 72 + angle % 72;
        }
        else
        {
            angle %= 72;
        }
        // Angles below 36 read the table directly. Those above 36 read the mirrored entry negated,
        // so 40 gives the negated entry 32.
        if (angle < 36)
        {
            return GameScene.tanTable[angle];
        }
        if (angle > 36)
        {
            return -GameScene.tanTable[72 - angle];
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns cotangent using angle normalized to 72 units.
     * Returns Integer.MAX_VALUE for multiples of 72.
     */

    public static int getCotangent(int angle)
    {
        if (angle < 0)
        {
            angle = (72 + angle % 72) % 72;
        }
        else
        {
            angle %= 72;
        }
        // The cotangent is the tangent read backward: 10 reads tangent entry 26, 36 reads entry 0,
        // and 50 reads entry 14 negated.
        if (angle == 0)
        {
            return Integer.MAX_VALUE;
        }
        if (angle <= 36)
        {
            return GameScene.tanTable[36 - angle];
        }
        return -GameScene.tanTable[angle - 36];
    }

    /**
     * Returns the angle (144 units per turn) of the vector (dx, dy), snapped to steps of step
     * starting at offset.
     */

    public static int snapAngle(int dx, int dy, final int offset, final int step)
    {
        int angle;
        if (dx != 0)
        {
            // The slope is fixed point with 10 fraction bits, so dx 4 and dy 2 give 512.
            final int slope = (Math.abs(dy) << 10) / Math.abs(dx);
            int low = 0;
            int high = 36;
            // The binary search narrows the range to two adjacent indices, then takes the lower
            // one if the slope fits under its entry, else the upper. A slope above every entry
            // gives 36.
            while (true)
            {
                final int mid = low + high >> 1;
                if (slope <= (GameScene.atanTable[mid] & 0xFFFF))
                {
                    if (mid == low)
                    {
                        angle = low;
                        break;
                    }
                    high = mid;
                }
                else
                {
                    if (mid == low)
                    {
                        angle = high;
                        break;
                    }
                    low = mid;
                }
            }
        }
        else
        {
            // A vertical vector has base angle 36, which the quadrant step turns into 36 for dy >=
            // 0 and 108 for dy < 0.
            angle = 36;
        }
        // Maps the first-quadrant angle k by sign: positive dx with negative dy gives 144 - k;
        // non-positive dx gives 72 - k or 72 + k.
        if (dx > 0)
        {
            if (dy < 0)
            {
                angle = 144 - angle;
            }
        }
        else if (dy >= 0)
        {
            angle = 72 - angle;
        }
        else
        {
            angle = 72 + angle;
        }
        // Rounds to the nearest step from the offset. With offset 0 and step 8, 45 becomes 48 and 40
        // stays 40; with offset 4, 45 becomes 44. Adding 144 keeps the modulo non-negative.
        return (angle + step / 2 - offset + 144) % 144 / step * step + offset;
    }

    /**
     * Tests if point lies inside rectangle defined by x,y,w,h.
     */

    public static boolean pointInRect(final int x, final int y, final int width, final int height, final int px, final int py)
    {
        // Edges count as inside: the rectangle at 0,0 sized 10 by 10 contains the point 10,10.
        if (px >= x && px <= x + width && py >= y && py <= y + height)
        {
            return true;
        }
        return false;
    }

    /**
     * Tests if two rectangles overlap. Sides defined by coordinate pairs;
     * zero-extent args yield false (line-segment semantics).
     */

    public static boolean rectsOverlap(final int aLeft, final int aRight, final int aTop, final int aBottom, final int bLeft, final int bRight, final int bTop, final int bBottom)
    {
        // Each range must be given low then high; a range of zero size never overlaps.
        if (aLeft == aRight || aTop == aBottom || bLeft == bRight || bTop == bBottom)
        {
            return false;
        }
        // Touching edges count as overlap: the ranges 0 to 10 and 10 to 20 overlap.
        if (aLeft <= bRight && aRight >= bLeft && aTop <= bBottom && aBottom >= bTop)
        {
            return true;
        }
        return false;
    }

    /**
     * Tests a sloped region against each rectangle of a flat int array (four values per rectangle);
     * false for null or the shared scratch array.
     */

    public static boolean pointInRects(final int x1, final int y1, final int x2, final int y2, final int angle, final int[] rects)
    {
        // The comparison is by identity, so a separate array with the same contents as
        // scratchValues is still tested.
        if (rects == null || rects == GameUtil.scratchValues)
        {
            return false;
        }
        // Each group of four is passed as left, top, right, bottom, and the first hit returns
        // true.
        for (int i = 0; i < rects.length; i += 4)
        {
            if (slopeCollides(x1, y1, x2, y2, angle, rects[i], rects[i + 1], rects[i + 2], rects[i + 3]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a trapezoid region defined by angle segments overlaps a rect defined by its sides.
     */

    public static boolean slopeCollides(final int x1, final int y1, final int x2, final int y2, final int angle, final int left, final int top, final int right, final int bottom)
    {
        // The four axis angles test the rectangle directly against the segment's x span and its y
        // value or y span, with no tangent.
        if (angle == 0)
        {
            if (right >= x1 && left <= x2 && bottom >= y1 && top <= y1)
            {
                return true;
            }
            return false;
        }
        else if (angle == 72)
        {
            if (right >= x2 && left <= x1 && bottom >= y1 && top <= y1)
            {
                return true;
            }
            return false;
        }
        else if (angle == 36)
        {
            if (right >= x1 && left <= x1 && bottom >= y2 && top <= y1)
            {
                return true;
            }
            return false;
        }
        else if (angle == 108)
        {
            if (right >= x1 && left <= x1 && bottom >= y1 && top <= y2)
            {
                return true;
            }
            return false;
        }
        else
        {
            if (angle < 36)
            {
                if (rectsOverlap(x1, x2, y2, y1, left, right, top, bottom) && top <= y1 - (getTangent(angle) * (left - x1) >> 10) && bottom >= y1 - (getTangent(angle) * (right - x1) >> 10))
                {
                    return true;
                }
            }
            else if (angle < 72)
            {
                if (rectsOverlap(x2, x1, y2, y1, left, right, top, bottom) && bottom >= y1 - (getTangent(angle) * (left - x1) >> 10) && top <= y1 - (getTangent(angle) * (right - x1) >> 10))
                {
                    return true;
                }
            }
            else if (angle < 108)
            {
                if (rectsOverlap(x2, x1, y1, y2, left, right, top, bottom) && top <= y1 - (getTangent(angle) * (left - x1) >> 10) && bottom >= y1 - (getTangent(angle) * (right - x1) >> 10))
                {
                    return true;
                }
            }
            else if (rectsOverlap(x1, x2, y1, y2, left, right, top, bottom) && bottom >= y1 - (getTangent(angle) * (left - x1) >> 10) && top <= y1 - (getTangent(angle) * (right - x1) >> 10))
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Pauses all sound, marks the state machine finished and asks for the activation.
     */

    public static void restartGame(final int endedState)
    {
        // Sound is paused before leaving, and the machine is marked finished so updateGame stops
        // advancing the scene.
        SoundManager.pauseAll();
        GameScene.stateMachine.finished = true;
        GameScreen.instance.requestActivation();
    }

    /**
     * Shows the banner of the given item at once if none is showing, otherwise queues it.
     */

    public static void startCountdown(final int index)
    {
        // When no banner is running, this one shows at once with a fresh 85-frame timer; otherwise
        // it waits in the flags.
        if (GameScene.animTimer == 0)
        {
            MapData.refreshLayer(12, 101 + index, 0, 0, false);
            GameScene.selectedItem = index;
            GameScene.animTimer = 85;
        }
        // The flag is set in both cases so updateGame can clear it when this banner ends. A repeat
        // request for a banner already showing neither restarts it nor queues it again.
        GameScene.flags[index] = true;
    }

}
