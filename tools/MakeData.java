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
 * Covers start-up (screens 0, 1), loading (3), the main menu (2) and the side screens
 * (8, 9, 12, 13, 17). Level data (e*.bin, l*.bin, sprite sheets, sp*, ss*, st*) is not written.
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
    static final int SHEET_COUNT = 1;
    static final int ENTITY_COUNT = 4;       // slot 0 is the Hero
    static final int EVENT_COUNT = 10;       // GameScreen runs state-machine events 0, 1, 3, 4, 5, 9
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
        km.u16(240);                 // design width
        km.u16(320);                 // design height
        km.s8(4);                    // zoomShift: 1 pixel = 16 world units
        km.s16(0);                   // unused
        km.s16(ENTITY_COUNT);
        km.s16(1);                   // one region: class 0 (node 1) spawns into slot 0 only
        km.s16(1);
        km.s16(0);
        km.s16(1);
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

        // ot.bin: node 0 holds the state machine's stores, node 1 is class 0
        Bin values = new Bin();
        values.s16(7);               // store records
        values.s16(2);               // signed bytes (GameScreen vars)
        values.s16(80);
        for (int i = 0; i < 80; i++) {
            values.s16(i == 26 ? 1 : 0);   // [26]: one unlocked stage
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
        eventTable(values, EVENT_COUNT);   // must be last: readData stops advancing here
        int classRecord = values.words();
        values.s16(0);               // layer
        values.s16(-1);              // default sequence: none
        values.s16(-1);              // motion: none
        values.s16(1);               // store records
        eventTable(values, 1);

        Bin ot = new Bin();
        ot.u16(1);                   // section 1: the state machine's node
        ot.u16(1);                   // section 2: classes
        ot.s16(0);                   // node 0: stores at value 0, root
        ot.s16(-1);
        ot.s16(classRecord);         // node 1 (class 0): its record, root
        ot.s16(-1);
        ot.s32(values.words());
        ot.bytes(values.toBytes());
        ot.save("ot.bin");

        // oe.bin: one harmless event record at offset 0:
        // condition length 0, fallback -1, empty condition list, empty body
        Bin oe = new Bin();
        oe.s32(4);
        oe.s16(0);
        oe.s16(-1);
        oe.s16(0);
        oe.s16(0);
        oe.save("oe.bin");

        Bin da = new Bin();          // no sequences
        da.s16(0);
        da.s16(0);
        da.save("da.bin");

        Bin tra = new Bin();         // no motions
        tra.s16(0);
        tra.u16(0);
        tra.save("tra.bin");
    }

    /** Store record 0x0E: n events all at oe.bin offset 0, no timer slots. */
    static void eventTable(Bin b, int n) throws IOException {
        b.s16(0x0E);
        b.s16(n);
        b.zeros(n);
        b.s16(0);
    }

    // ---------------------------------------------------------------- sounds (SoundManager)

    static void writeSounds() throws IOException {
        Bin bgm = new Bin();
        bgm.s16(SOUND_COUNT);
        for (int n = 0; n < SOUND_COUNT; n++) {
            int volume = 128;        // about 100 %
            int priority = 1;
            int loop = 0;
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
