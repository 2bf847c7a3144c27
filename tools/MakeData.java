import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources in their plainest working form: blank placeholder images of the
 * sizes the drawing code cuts from, and minimal data files that follow the readers in
 * src/main/java/unnamed. Everything is big-endian (DataOutputStream).
 *
 * Run: java tools/MakeData.java src/main/resources
 *
 * Covers start-up (screens 0, 1), loading (3), the main menu (2), the side screens
 * (8, 9, 12, 13, 17), and one level: hero choice (6), stage choice (7), level loading (3) and
 * play (4) with a hero, one enemy, a tile map with collision and the activation gate at its end.
 */
public class MakeData {

    static File outDir;

    // Text: GameScreen/GameCanvas use line ids up to 123 and layers up to 30.
    static final int LINE_COUNT = 124;
    static final int LAYER_COUNT = 31;
    static final int STYLE_COUNT = 5;        // built lines name styles 2, 3 and 4
    static final int FONT_COUNT = 2;         // font 1 is used for built numbers

    // Fonts: 4x6 cells, 3x5 digit shapes; writeIntLine uses glyph = digit + 16, '-' = 13.
    static final int GLYPH_W = 4;
    static final int GLYPH_H = 6;
    static final int GLYPH_COUNT = 32;
    static final int DIGIT_BASE = 16;
    static final int MINUS_GLYPH = 13;
    static final String[] DIGITS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"
    };
    static final String MINUS = "000000111000000";

    // Scene (km.bin / ot.bin)
    static final int SHEET_COUNT = 3;        // s0 hero, s1 enemy, s2 speech bubble (the last sheet)
    static final int ENTITY_COUNT = 4;       // slot 0 is the Hero, slots 1..3 enemies
    static final int EVENT_COUNT = 10;       // GameScreen runs state-machine events 0, 1, 3, 4, 5, 9
    static final int ZOOM = 4;               // zoomShift: 1 pixel = 16 world units

    // Classes (ot.bin section 2): class m is tree node 1 + m
    static final int HERO_CLASS = 0;
    static final int ENEMY_CLASS = 1;
    static final int HERO_EVENTS = 64;       // Hero runs events up to 63 (ids.length - 1)
    static final int HERO_ANIMATIONS = 22;   // Hero shows states 0..21
    static final int TOUCH_EVENT = 2;        // hero slot event: touching an enemy costs health
    static final int OE_TOUCH = 4;           // its oe.bin offset
    static final int HERO_HEALTH = 3;
    // The save (state-machine events 0 and 1): the byte store from [22] on (upgrades, second hero,
    // unlocked stages, weapon levels, activation, achievements) and ints [2], [3] (high score, points)
    static final int SAVED_FIRST_BYTE = 22;
    static final int SAVED_BYTES = 80 - SAVED_FIRST_BYTE;
    static final int REWARD = 2000;          // score and points the level's end awards
    static final int BLINK_TICKS = 40;       // frames without damage after a hit (Hero blinks)

    // Level 0 (e0.bin, l0.bin, m0.mod): 30 x 15 cells of 16 px, ground from row 12 down
    static final int CELL = 16;
    static final int MAP_COLS = 30;
    static final int MAP_ROWS = 15;
    static final int GROUND_ROW = 12;
    static final int MAP_W = MAP_COLS * CELL;
    static final int MAP_H = MAP_ROWS * CELL;  // the play area GameScreen draws is 240 tall
    static final int VIEW_W = 240;
    static final int SOUND_COUNT = 20;       // screen 6 plays 18 and 19
    static final int CHANNELS = 2;
    static final int VOLUME_GROUPS = 1;

    public static void main(String[] args) throws IOException {
        outDir = new File(args.length > 0 ? args[0] : "src/main/resources");
        outDir.mkdirs();
        writeText();
        writeFonts();
        writeScene();
        writeSounds();
        writeRecordStores();
        writeImages();
        writeSprites();
        writeLevel();
    }

    // ---------------------------------------------------------------- text (MapData.load)

    static void writeText() throws IOException {
        Bin tb = new Bin();
        tb.u16(LINE_COUNT);          // primary lines (in txt.bin)
        tb.u16(0);                   // extra lines
        tb.u16(LAYER_COUNT);
        tb.u16(0x0101);              // spacing: x 1, y 1
        tb.s16(0);                   // header of built lines: align 0, no optional words
        tb.s16(FONT_COUNT);
        tb.u16(0);                   // default font
        tb.s16(STYLE_COUNT);
        tb.u16(0);                   // default style
        for (int i = 0; i < STYLE_COUNT; i++) {
            tb.s32(0);               // type 0 (solid seed colour), no values
            tb.s32(0xFF000000);      // outline colour
            tb.s32(0xFF000000);      // edge colour
            tb.s32(0xFFFFFFFF);      // seed colour
        }
        tb.save("tb.bin");

        // Each line shows its own id in digits (a marker, not game text): header, count, glyphs.
        // Its meta is one row of that many glyphs.
        Bin txt = new Bin();
        for (int line = 0; line < LINE_COUNT; line++) {
            int[] glyphs = digitGlyphs(line);
            txt.u16(2 + glyphs.length);
            txt.s16(0);
            txt.s16(glyphs.length);
            for (int g : glyphs) {
                txt.s16(g);
            }
        }
        for (int line = 0; line < LINE_COUNT; line++) {
            txt.s16(1);
            txt.s16(digitGlyphs(line).length);
        }
        txt.save("txt.bin");

        Bin tet = new Bin();
        tet.u16(0);                  // no templates
        tet.save("tet.bin");
    }

    static int[] digitGlyphs(int n) {
        String s = Integer.toString(n);
        int[] glyphs = new int[s.length()];
        for (int i = 0; i < s.length(); i++) {
            glyphs[i] = DIGIT_BASE + (s.charAt(i) - '0');
        }
        return glyphs;
    }

    // ---------------------------------------------------------------- fonts (CollisionMap)

    static void writeFonts() throws IOException {
        for (int id = 0; id < FONT_COUNT; id++) {
            int bytesPerGlyph = (GLYPH_W * GLYPH_H + 7) / 8;
            Bin f = new Bin();
            f.u8(GLYPH_W);
            f.u8(GLYPH_H);
            f.u16(GLYPH_COUNT);
            f.u16(bytesPerGlyph);
            for (int g = 0; g < GLYPH_COUNT; g++) {
                String shape = null;
                if (g >= DIGIT_BASE && g < DIGIT_BASE + 10) {
                    shape = DIGITS[g - DIGIT_BASE];
                } else if (g == MINUS_GLYPH) {
                    shape = MINUS;
                }
                f.bytes(glyphBits(shape, bytesPerGlyph));
            }
            f.save("f" + id + ".bin");
        }
    }

    /** 1 bit a pixel, MSB first, rows continue across bytes; shape is 3x5 in the top-left. */
    static byte[] glyphBits(String shape, int bytesPerGlyph) {
        byte[] bits = new byte[bytesPerGlyph];
        if (shape == null) {
            return bits;
        }
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 3; x++) {
                if (shape.charAt(y * 3 + x) == '1') {
                    int bit = y * GLYPH_W + x;
                    bits[bit / 8] |= 0x80 >> (bit % 8);
                }
            }
        }
        return bits;
    }

    // ---------------------------------------------------------------- scene (GameScene.loadStage)

    static void writeScene() throws IOException {
        // km.bin (length-prefixed)
        Bin km = new Bin();
        km.s16(SHEET_COUNT);
        km.s16(1);                   // layer count; layer 0 starts at item 0, no more starts
        km.s16(1);                   // layer item count
        km.s16(0);                   // unused
        km.s8(CHANNELS << 4 | VOLUME_GROUPS);
        km.u16(VIEW_W);              // design width
        km.u16(MAP_H);               // design height: the 240 x 240 play area
        km.s8(ZOOM);                 // zoomShift: Hero's world constants (1024 = 64 px) fit
        km.s16(0);                   // unused
        km.s16(ENTITY_COUNT);
        km.s16(2);                   // regions: class node, first slot, end slot (exclusive)
        km.s16(1 + HERO_CLASS);      // the hero spawns into slot 0 only
        km.s16(0);
        km.s16(1);
        km.s16(1 + ENEMY_CLASS);     // enemies into slots 1..3
        km.s16(1);
        km.s16(ENTITY_COUNT);
        // 144 angle units a turn: 2.5 degrees a unit, 1024 = 1.0
        for (int a = 0; a <= 36; a++) {
            km.s16((int) Math.round(Math.sin(Math.toRadians(a * 2.5)) * 1024));
        }
        for (int a = 0; a < 36; a++) {
            km.s16((int) Math.round(Math.tan(Math.toRadians(a * 2.5)) * 1024));
        }
        // snapAngle picks the first entry >= |dy| * 1024 / |dx|: thresholds halfway between angles
        for (int a = 0; a < 36; a++) {
            km.u16((int) Math.round(Math.tan(Math.toRadians((a + 0.5) * 2.5)) * 1024));
        }
        km.saveWithLength("km.bin");

        // ot.bin: node 0 holds the state machine's stores, nodes 1 and 2 are classes 0 (hero) and 1
        Bin values = new Bin();
        values.s16(7);               // store records
        values.s16(2);               // signed bytes (GameScreen vars)
        values.s16(80);
        for (int i = 0; i < 80; i++) {
            int v = 0;
            if (i == 1) {
                v = HERO_HEALTH;     // [1]: the health Hero.onHurt refills
            } else if (i >= 22 && i <= 24) {
                v = 1;               // [22..24]: the lives, items and invincibility upgrades, level 1
            } else if (i == 26) {
                v = 1;               // [26]: one unlocked stage
            }
            values.s16(v);           // [0] hero 0, [25] 0: the second hero is locked (bubble sheet)
        }
        values.s16(5);               // ints (score, shown score, high score, points)
        values.s16(4);
        values.zeros(8);
        values.s16(6);               // registers
        values.s16(4);
        values.zeros(8);
        values.s16(0);               // booleans, 16 a word
        values.s16(16);
        values.zeros(1);
        values.s16(3);               // unsigned shorts
        values.s16(16);
        values.zeros(16);
        values.s16(4);               // shorts (variables)
        values.s16(16);
        values.zeros(16);
        // events (last: readData stops advancing here): 0 at boot reads the save, 1 writes it
        int[] machineEvents = new int[EVENT_COUNT];
        machineEvents[0] = OE_TOUCH + 23;
        machineEvents[1] = machineEvents[0] + 9 + 2 * (SAVED_BYTES + 2);
        values.s16(0x0E);
        values.s16(EVENT_COUNT);
        for (int i = 0; i < EVENT_COUNT; i++) {
            values.s16(machineEvents[i]);
        }
        values.s16(0);

        // Hero (class 0): layer 0, sequence 0, no motion; the stores Hero indexes
        int heroRecord = values.words();
        values.s16(0);               // layer (group 0)
        values.s16(0);               // default sequence: da.bin 0
        values.s16(-1);              // motion: none (Hero drives its own position)
        values.s16(4);               // store records
        values.s16(0);               // booleans: [0] facing left, [1] .. [5] modes, all off
        values.s16(6);
        values.zeros(1);
        values.s16(2);               // signed bytes: [0] lives, [1] health, [2] state 0 (standing)
        values.s16(16);
        for (int i = 0; i < 16; i++) {
            values.s16(i == 0 ? 3 : i == 1 ? HERO_HEALTH : 0);
        }
        values.s16(4);               // shorts: [4] body height (world units), [5] step (px), [7] blink
        values.s16(16);
        for (int i = 0; i < 16; i++) {
            values.s16(i == 4 ? 32 << ZOOM : i == 5 ? 8 : 0);
        }
        eventTable(values, HERO_EVENTS, TOUCH_EVENT, OE_TOUCH);   // one slot runs the touch event

        // Enemy (class 1): layer 0, sequence 1, motion 0 (patrol); a harmless event table
        int enemyRecord = values.words();
        values.s16(0);
        values.s16(1);
        values.s16(0);
        values.s16(1);
        eventTable(values, 1, -1, 0);

        Bin ot = new Bin();
        ot.u16(1);                   // section 1: the state machine's node
        ot.u16(2);                   // section 2: classes
        ot.s16(0);                   // node 0: stores at value 0, root
        ot.s16(-1);
        ot.s16(heroRecord);          // node 1 (class 0): its record, root
        ot.s16(-1);
        ot.s16(enemyRecord);         // node 2 (class 1): its record, root
        ot.s16(-1);
        ot.s32(values.words());
        ot.bytes(values.toBytes());
        ot.save("ot.bin");

        // oe.bin, the global script: at 0 the harmless record (condition length 0, fallback -1,
        // empty condition list, empty body); at OE_TOUCH the hero's touch event:
        //   if variables[7] (blink) == 0 and a 240-box of the hero overlaps a 240-box of an
        //   enemy (class 1) on its layer: signedBytes[1] (health) -= 1; variables[7] = BLINK_TICKS
        Bin oe = new Bin();
        oe.s16(0);
        oe.s16(-1);
        oe.s16(0);
        oe.s16(0);
        oe.s16(6);                   // OE_TOUCH: condition area, 6 words
        oe.s16(0x0000);              //   +0: checkWithArg, own 240 boxes against class boxes
        oe.s16(ENEMY_CLASS);
        oe.s16(0x0504);              //   +2: own store compare, type 4 (variables)
        oe.s16(7);                   //       index 7
        oe.s16(0x0010);              //       == literal
        oe.s16(0);
        oe.s16(-1);                  // no fallback
        oe.s16(3);                   // condition list: blink == 0, exit if false, touching
        oe.s16(2);
        oe.s16(0x8B00);
        oe.s16(0);
        oe.s16(10);                  // body
        oe.s16(0x1400 | 0x80 | 22);  //   assign, literal, subtract: self signedBytes[1] -= 1
        oe.s16(-1);
        oe.s16(2);
        oe.s16(1);
        oe.s16(1);
        oe.s16(0x1400 | 0x80 | 20);  //   assign, literal, set: self variables[7] = BLINK_TICKS
        oe.s16(-1);
        oe.s16(4);
        oe.s16(7);
        oe.s16(BLINK_TICKS);
        if (oe.words() != machineEvents[0]) {
            throw new IllegalStateException("event 0 is at " + oe.words());
        }
        recordEvent(oe, 0x2D11);     // event 0: read (op 1), close after
        recordEvent(oe, 0x2E05);     // event 1: write new (op 0), writable, close after
        Bin oeFile = new Bin();
        oeFile.s32(oe.words());
        oeFile.bytes(oe.toBytes());
        oeFile.save("oe.bin");

        // da.bin: sequences 0 (hero: sheet 0) and 1 (enemy: sheet 1), each looping (flag 8)
        // animation 0 at normal speed, one frame mapping (group 0: frame 0, palette 0)
        Bin seqs = new Bin();
        int[] seqStart = new int[2];
        for (int sheet = 0; sheet < 2; sheet++) {
            seqStart[sheet] = seqs.words();
            seqs.s16(sheet << 6 | 8);
            seqs.s16(0);
            seqs.s16(256);
            seqs.s16(1);
            seqs.s16(0 << 8 | 0);    // group 0: frame 0, palette 0
            seqs.s16(0);             // no children
            seqs.s16(0);             // no indexed children
        }
        Bin da = new Bin();
        da.s16(seqStart.length);
        for (int i = 0; i < seqStart.length; i++) {
            da.s16(seqStart[i]);
        }
        da.s16(seqs.words());
        da.bytes(seqs.toBytes());
        da.save("da.bin");

        // tra.bin: motion 0, the enemy's patrol: type 5, radius p0 + p1 * sin(p2 * t + p3) at
        // angle p4 * t + p5 = 0, so it swings 32 px left and right of its spawn point
        Bin motions = new Bin();
        motions.s16(5);              // type 5
        motions.s16(-1);             // relative to itself (no parent)
        motions.s16(0);              // dx, dy from the spawn point
        motions.s16(0);
        motions.s16(0);              // p0 radius
        motions.s16(32 << ZOOM);     // p1 swing (world units)
        motions.s16(2);              // p2 phase step a frame (144 a turn)
        motions.s16(0);              // p3
        motions.s16(0);              // p4 angle step
        motions.s16(0);              // p5 angle: 0, along x
        Bin tra = new Bin();
        tra.s16(1);
        tra.s16(0);
        tra.u16(motions.words());
        tra.bytes(motions.toBytes());
        tra.save("tra.bin");
    }

    /**
     * An event with no conditions whose body is one record-store command on the save: store 0
     * (rec.bin's first name), record 0, from offset 0, the saved bytes and ints.
     */
    static void recordEvent(Bin oe, int header) throws IOException {
        oe.s16(0);
        oe.s16(-1);
        oe.s16(0);
        oe.s16(5 + 2 * (SAVED_BYTES + 2));
        oe.s16(header);
        oe.s16(0);
        oe.s16(0);
        oe.s16(SAVED_BYTES + 2);
        oe.s16(SAVED_BYTES + 2 * 4);
        for (int i = SAVED_FIRST_BYTE; i < 80; i++) {
            oe.s16(2);
            oe.s16(i);
        }
        oe.s16(5);
        oe.s16(2);
        oe.s16(5);
        oe.s16(3);
    }

    /**
     * Store record 0x0E: n events at oe.bin offset 0 except event special (-1 none) at offset
     * specialOffset, and one timer slot running that event, or none.
     */
    static void eventTable(Bin b, int n, int special, int specialOffset) throws IOException {
        b.s16(0x0E);
        b.s16(n);
        for (int i = 0; i < n; i++) {
            b.s16(i == special ? specialOffset : 0);
        }
        if (special < 0) {
            b.s16(0);
        } else {
            b.s16(1);
            b.s16(special);
        }
    }

    // ---------------------------------------------------------------- sounds (SoundManager)

    static void writeSounds() throws IOException {
        Bin bgm = new Bin();
        bgm.s16(SOUND_COUNT);
        for (int n = 0; n < SOUND_COUNT; n++) {
            int volume = 128;        // about 100 %
            int priority = 1;
            int loop = n == 0 ? 1 : 0;   // sound 0 is the level's music
            int channel = 0;
            int group = 0;
            int wave = 0;            // 0 = audio/midi
            bgm.u24(wave << 23 | group << 19 | channel << 16 | loop << 15 | priority << 8 | volume);
            writeMidi("a" + Integer.toString(n, 36) + ".bin", 60 + n % 12);
        }
        bgm.save("bgm.bin");
    }

    /** A format-0 standard MIDI file with three short notes. */
    static void writeMidi(String name, int note) throws IOException {
        Bin track = new Bin();
        int[] notes = {note, note + 4, note + 7};
        for (int k : notes) {
            track.bytes(new byte[] {0, (byte) 0x90, (byte) k, 100});   // delta 0, note on
            track.bytes(new byte[] {48, (byte) 0x80, (byte) k, 0});    // delta 48, note off
        }
        track.bytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});             // end of track

        Bin midi = new Bin();
        midi.ascii("MThd");
        midi.s32(6);
        midi.s16(0);                 // format 0
        midi.s16(1);                 // one track
        midi.s16(96);                // ticks per quarter note
        midi.ascii("MTrk");
        midi.s32(track.size());
        midi.bytes(track.toBytes());
        midi.save(name);
    }

    // ---------------------------------------------------------------- sprite sheets (SpriteSheet)

    static void writeSprites() throws IOException {
        // s0, the hero: a 16 x 32 module drawn with its feet at the position, and one animation
        // for each state Hero shows (applyEventsMode(state), 0..21), each with the 240-box that
        // Hero and the touch test use. A state's animation runs to its end when Hero makes it
        // play once: the roll (16) for 8 frames, the fall after losing all health (18) for 20.
        Bin hero = new Bin();
        pose(hero, 0, 0, -8, -32);
        Bin heroAnims = new Bin();
        int[] heroEnds = new int[HERO_ANIMATIONS];
        for (int a = 0; a < HERO_ANIMATIONS; a++) {
            int ticks = a == 16 ? 8 : a == 18 ? 20 : 4;
            heroEnds[a] = animation(heroAnims, 0, ticks, -8, -32, 16, 32);
        }
        sheet("s0", hero, 1, heroAnims, heroEnds, 16, 32);

        // s1, the enemy: a 16 x 16 module standing on its position, one box
        Bin enemy = new Bin();
        pose(enemy, 0, 0, -8, -16);
        Bin enemyAnims = new Bin();
        int[] enemyEnds = {animation(enemyAnims, 0, 4, -8, -16, 16, 16)};
        sheet("s1", enemy, 1, enemyAnims, enemyEnds, 16, 16);

        // s2, the hero choice's speech bubble (the last sheet; GameScreen.enterHeroChoice loads it
        // while signedBytes[25] < 5): pose 0 is empty, pose 1 a 40 x 24 bubble above the
        // second portrait. gotoFrame 0: nothing; 1: "locked"; 2: "unlocked"; 3: closing.
        Bin bubble = new Bin();
        bubble.u8(0);                // pose 0: no parts, no boxes
        bubble.u8(0);
        pose(bubble, 0, 0, -20, -24);
        Bin bubbleAnims = new Bin();
        int[] bubbleEnds = new int[4];
        for (int a = 0; a < 4; a++) {
            bubbleEnds[a] = animation(bubbleAnims, a == 0 ? 0 : 1, 4, 0, 0, 0, 0);
        }
        sheet("s2", bubble, 2, bubbleAnims, bubbleEnds, 40, 24);
    }

    /** A pose of one part: one module of a frame, untransformed, at dx, dy; no boxes. */
    static void pose(Bin b, int frame, int module, int dx, int dy) throws IOException {
        b.u8(1);                     // parts
        b.u8(0);                     // box counts (240 high nibble, 15 low nibble)
        b.u8(frame);
        b.bytes(pack12(module, dx, dy, 0));
    }

    /**
     * Appends a one-step animation (a pose for some ticks) with one 240-box when w > 0; returns
     * its end offset.
     */
    static int animation(Bin b, int pose, int ticks, int boxX, int boxY, int w, int h)
            throws IOException {
        b.u8(1);                     // steps
        b.u8(w > 0 ? 0x10 : 0);      // one 240-box
        b.u8(ticks);                 // duration in ticks
        b.bytes(pack12(pose, 0, 0, 0));
        if (w > 0) {
            b.bytes(box(boxX, boxY, w, h));
        }
        return b.size();
    }

    /**
     * 5 bytes: a 12-bit value and a 3-bit transform (in the low nibble of the second byte),
     * then signed 12-bit dx and dy.
     */
    static byte[] pack12(int value, int dx, int dy, int transform) {
        return new byte[] {
            (byte) (value >> 4), (byte) ((value & 15) << 4 | transform),
            (byte) (dx >> 4), (byte) ((dx & 15) << 4 | (dy >> 8 & 15)), (byte) dy
        };
    }

    /** A collision box: signed 12-bit x and y, u8 width and height. */
    static byte[] box(int x, int y, int w, int h) {
        return new byte[] {
            (byte) (x >> 4), (byte) ((x & 15) << 4 | (y >> 8 & 15)), (byte) y, (byte) w, (byte) h
        };
    }

    /**
     * s<n>.bin with no child slots, one frame group of one frame and no blocks, then its frame
     * file s<n>.mod: a TileLayer of one module (0, 0, w, h) whose image is the real PNG s<n>.md1.
     */
    static void sheet(String name, Bin poses, int poseCount, Bin anims, int[] ends, int w, int h)
            throws IOException {
        Bin b = new Bin();
        b.u8(0);                     // child slots
        b.u8(1);                     // frame groups
        b.u8(1);                     // frames in group 0
        b.s16(0);                    // blocks
        b.u16(poses.size());
        b.u16(poseCount);
        b.bytes(poses.toBytes());
        b.u16(anims.size());
        b.bytes(anims.toBytes());
        b.u16(ends.length);
        for (int i = 0; i < ends.length; i++) {
            b.s16(ends[i]);
        }
        b.save(name + ".bin");

        Bin mod = new Bin();
        mod.u8(0x30 | 3);            // external real PNG (.md1), 3 shorts a module
        mod.s32(3);
        mod.s16(0);
        mod.s16(0);
        mod.s16(w << 8 | h);
        mod.save(name + ".mod");
        png(name + ".md1", w, h);
    }

    // ---------------------------------------------------------------- level 0 (CharacterSelect)

    static void writeLevel() throws IOException {
        // m0.mod: a TileMap (flag 1) with an external real PNG of two 16 x 16 tiles. Cells hold
        // the tile in bits 0-8 (511 = empty), the collision nibble in bits 9-12 (M 16, S 9):
        // 15 = all four quarters solid. Sky is empty; ground rows are tile 0 on top, then 1.
        Bin cells = new Bin();
        for (int row = 0; row < MAP_ROWS; row++) {
            for (int col = 0; col < MAP_COLS; col++) {
                if (row < GROUND_ROW) {
                    cells.s16(511);
                } else {
                    cells.s16((row == GROUND_ROW ? 0 : 1) | 15 << 9);
                }
            }
        }
        Bin map = new Bin();
        map.u16(MAP_COLS);
        map.u16(MAP_ROWS);
        map.s8(16);                  // M: tile mask 8192 / 16 - 1 = 511
        map.s8(9);                   // S: collision bits from bit 9
        map.s16(1);                  // one rectangle of cells: the whole map
        map.s16(0);
        map.s16(0);
        map.s16(MAP_COLS);
        map.s16(MAP_ROWS);
        map.s32(0);
        map.s32(MAP_COLS * MAP_ROWS);
        map.bytes(cells.toBytes());
        map.s8(CELL);
        map.s8(CELL);
        map.s8(2);                   // tiles a row in the image
        map.s16(-1);                 // its own image
        Bin m0 = new Bin();
        m0.u8(0x30 | 1);
        m0.s32(map.size());
        m0.bytes(map.toBytes());
        m0.save("m0.mod");
        png("m0.md1", 2 * CELL, CELL);

        // l0.bin: the map size and one group (layer 0) with no terrain or lines and two scene
        // objects on layer 0: the shown TileMap draws it, the hidden one is the collision map
        // that GameObject.trySlide reads
        Bin l = new Bin();
        l.u16(MAP_W);
        l.u16(MAP_H);
        l.u8(1);                     // groups
        l.u8(0);                     // layerId 0
        l.u8(0);                     // terrain records
        l.u8(0);                     // line records
        l.u8(2);                     // scene objects
        sceneObject(l, 0x8000 | 0x800);   // TileMap, shown
        sceneObject(l, 0x8000);           // TileMap, hidden: collision
        l.saveWithLength("l0.bin");

        // e0.bin: two slots (0 hero, 1 enemy), two level events, both run by triggers
        Bin spawns = new Bin();
        int[] slotRecord = new int[2];
        slotRecord[0] = spawnRecord(spawns, HERO_CLASS, 40, GROUND_ROW * CELL - 40);
        slotRecord[1] = spawnRecord(spawns, ENEMY_CLASS, 200, GROUND_ROW * CELL);

        Bin script = new Bin();
        int[] events = new int[2];
        // event 0, the start: camera to the map's left, spawn slots 0 and 1, focus on the hero,
        // then disable itself
        events[0] = script.words();
        script.s16(0);               // no conditions
        script.s16(-1);
        script.s16(0);
        script.s16(15);
        script.s16(0x2805);          // play sound 0, the level's music (looping)
        script.s16(0);
        script.s16(0x0300);          // camera jumps to 120, 120
        script.s16(VIEW_W / 2);
        script.s16(MAP_H / 2);
        script.s16(0x0600);          // spawn slot 0 (position from its record)
        script.s16(0);
        script.s16(0);
        script.s16(0x0600);          // spawn slot 1
        script.s16(1);
        script.s16(0);
        script.s16(0x0100);          // camera follows slot 0
        script.s16(0);
        script.s16(0x3A00);          // disable event 0
        script.s16(0);
        // event 1, the level's right end: once the camera (following the hero) reaches the
        // right edge of the map, score, points and achievement 0, the save, the activation gate
        // (opcode 61); then disable itself
        events[1] = script.words();
        script.s16(2);
        script.s16(0x1100 | 0x20 | 0x0E);   // camera x (pixels) >= the last view's centre
        script.s16(MAP_W - VIEW_W / 2);
        script.s16(-1);
        script.s16(1);
        script.s16(0);
        script.s16(23);
        script.s16(0x1400 | 0x80 | 21);   // the state machine's score += REWARD
        script.s16(2);
        script.s16(5);
        script.s16(0);
        script.s16(0);
        script.s16(REWARD);
        script.s16(0x1400 | 0x80 | 21);   // and its points
        script.s16(2);
        script.s16(5);
        script.s16(3);
        script.s16(0);
        script.s16(REWARD);
        script.s16(0x1400 | 0x80 | 20);   // achievement 0 done: its signedBytes[46] = 1
        script.s16(2);
        script.s16(2);
        script.s16(46);
        script.s16(1);
        script.s16(0x3C00);          // state-machine event 1: save
        script.s16(1);
        script.s16(0x3D00);
        script.s16(0);
        script.s16(0x3A00);
        script.s16(1);

        Bin e = new Bin();
        e.u16(0);                    // l0.bin
        e.u16(slotRecord.length);
        e.u16(events.length);
        for (int i = 0; i < slotRecord.length; i++) {
            e.s16(slotRecord[i]);
        }
        for (int i = 0; i < events.length; i++) {
            e.s16(events[i]);
        }
        e.s16(spawns.words());
        e.s16(script.words());
        e.bytes(spawns.toBytes());
        e.bytes(script.toBytes());
        e.u16(2);                    // triggers: events 0 and 1, every frame while enabled
        e.s16(0);
        e.s16(1);
        e.save("e0.bin");
    }

    /** A TileMap scene object of layer 0 over the whole map, scrolling with the view. */
    static void sceneObject(Bin l, int flags) throws IOException {
        l.s16(flags);
        l.s16(1 << ZOOM);            // velocity: normal scrolling
        l.s16(1 << ZOOM);
        l.s16(0);
        l.s16(0);
        l.s16(MAP_W);
        l.s16(MAP_H);
        l.s32(0x6080C0);             // background colour behind empty cells
        l.s16(0);                    // sub-item 0, palette 0
    }

    /** Spawn record: class, layer 0, x, y in pixels, the class's default sequence, no properties. */
    static int spawnRecord(Bin b, int classId, int x, int y) throws IOException {
        int at = b.words();
        b.s16(classId);
        b.s16(0);
        b.s16(x);
        b.s16(y);
        b.s16(-1);
        b.s16(0);
        return at;
    }

    // ---------------------------------------------------------------- record stores

    static void writeRecordStores() throws IOException {
        Bin rec = new Bin();
        rec.s16(1);
        rec.utf("save");
        rec.s16(0);                  // no openRecordStore(name, vendor, suite) triples
        rec.save("rec.bin");
    }

    // ---------------------------------------------------------------- images

    static void writeImages() throws IOException {
        // start-up
        png("s.png", 24, 71);        // soft keys: 24-px cells at y 0, 23, 47
        png("fo.png", 211, 180);     // UI glyph sheet
        png("qqGameLogo.png", 120, 60);
        for (int i = 0; i < 4; i++) {
            png("k" + i + ".png", 120, 60);
        }
        png("konami_bg1.png", 32, 32);   // tiled background

        // loading and menu
        png("me.png", 329, 116);     // loading bar, frames, arrows, backgrounds
        for (int i = 0; i < 10; i++) {
            png("m" + i + ".png", 80, 20);   // menu items
        }
        png("m10.png", 16, 24);      // item bracket
        png("m11.png", 16, 16);      // not drawn
        png("m12.png", 318, 40);     // title: 3 frames of 106
        png("m13.png", 8, 8);        // title tile
        png("m14.png", 100, 30);
        png("m15.png", 4, 4);        // sparkle
        png("m16.png", 240, 50);

        // side screens
        png("help.png", 200, 150);
        png("about.png", 200, 150);
        png("fo1.png", 100, 20);     // "more games" dialog picture
        for (int i = 0; i < 4; i++) {
            png("tj" + i + ".png", 120, 160);
        }

        // hero choice (6): a portrait half, drawn twice (mirrored), and the selector
        png("sp0.png", 120, 150);
        png("sp1.png", 16, 16);
        // stage choice (7): ss0 title half (drawn twice), ss1 reel overlay (32 rows and a 5-row
        // strip at y 32), ss2..ss7 stage pictures; narrower than 141 px, or the reel oscillates
        png("ss0.png", 120, 60);
        png("ss1.png", 140, 37);
        for (int i = 2; i < 8; i++) {
            png("ss" + i + ".png", 140, 60);
        }
        // play HUD (4): st.png panel parts and digits (3 rows of 10 at y 58), st<hero> weapon icons
        png("st.png", 90, 85);
        png("st0.png", 58, 28);
        png("st3.png", 58, 28);
    }

    /** A flat placeholder with a 1-px border, its colour derived from the name. */
    static void png(String name, int w, int h) throws IOException {
        int hash = name.hashCode();
        int fill = 0xFF000000 | (0x404040 + (hash & 0x7F7F7F));
        int border = 0xFFFFFFFF;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                image.setRGB(x, y, edge ? border : fill);
            }
        }
        ImageIO.write(image, "png", new File(outDir, name));
    }

    // ---------------------------------------------------------------- binary writer

    /** A big-endian byte buffer. */
    static class Bin {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);

        void u8(int v) throws IOException { out.writeByte(v); }
        void s8(int v) throws IOException { out.writeByte(v); }
        void u16(int v) throws IOException { out.writeShort(v); }
        void s16(int v) throws IOException { out.writeShort(v); }
        void s32(int v) throws IOException { out.writeInt(v); }
        void bytes(byte[] b) throws IOException { out.write(b); }
        void ascii(String s) throws IOException { out.writeBytes(s); }
        void utf(String s) throws IOException { out.writeUTF(s); }

        void u24(int v) throws IOException {
            out.writeByte(v >> 16);
            out.writeShort(v);
        }

        void zeros(int words) throws IOException {
            for (int i = 0; i < words; i++) {
                out.writeShort(0);
            }
        }

        int size() { return buffer.size(); }
        int words() { return buffer.size() / 2; }
        byte[] toBytes() { return buffer.toByteArray(); }

        void save(String name) throws IOException {
            try (FileOutputStream f = new FileOutputStream(new File(outDir, name))) {
                f.write(toBytes());
            }
        }

        /** For files read by ResourceReader.readAllBytes: s32 length, then the bytes. */
        void saveWithLength(String name) throws IOException {
            Bin framed = new Bin();
            framed.s32(size());
            framed.bytes(toBytes());
            framed.save(name);
        }
    }
}
