/*
 * Runs record-store commands through RecordStoreManager.execute against a Stores object, then
 * reads the record back through RecordStore to check its bytes. command() builds each one: an
 * opcode word with the mode in bits 4–7, then record, offset, pair count and byte length, the
 * type/index pairs, and a 0x7777 marker. execute must return the marker's index, which shows it
 * consumed exactly its operands. Before each test the store is closed and deleted, so every test
 * starts without it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Script opcodes 45/46 (RecordStoreManager.execute): the six modes and the byte layout of every
 * store type. Calls go straight to this class loader's RecordStoreManager once the emulator is up;
 * only rec.bin is read through the game's own loader, since "".getClass().getResourceAsStream
 * finds resources only there.
 */
public class RecordStoreManagerTest {
    /**
     * Modes go into bits 4–7 of the opcode word; for example, CLEAR gives 0x2D05 | 0x50 = 0x2D55.
     */
    static final int WRITE = 0, READ = 1, OVERWRITE = 2, INSERT = 3, CUT = 4, CLEAR = 5;
    static String storeName;

    /** A script object with every store that opcodes 45/46 can read or write. */
    static class Stores extends GameUtil {
        /**
         * Each array is two long, enough for index 1. unsignedBytes is the exception: it holds
         * eight so byteValues can fill indexes 0 to 6.
         */
        Stores() {
            booleans = new boolean[2];
            unsignedBytes = new byte[8];
            signedBytes = new byte[2];
            unsignedShorts = new short[2];
            variables = new short[2];
            intValues = new int[2];
            registers = new int[2];
            longValues = new long[2];
            shortCounters = new short[2];
            intCounters = new int[2];
            randomRanges = new short[2];
            intRandomRanges = new int[2];
        }
    }

    @BeforeClass
    public static void startPhoneAndReadStoreNames() throws Exception {
        Phone.midlet();
        Class loaded = Phone.type("RecordStoreManager");
        Method load = loaded.getDeclaredMethod("loadRecordNames");
        load.setAccessible(true);
        load.invoke(null);
        // execute runs in this test's own copy of RecordStoreManager, so the names filled in by
        // the game loader's copy are copied into its static fields.
        RecordStoreManager.recordNames = (String[]) Phone.get(loaded, null, "recordNames");
        RecordStoreManager.recordArgs = (String[]) Phone.get(loaded, null, "recordArgs");
        assertTrue("rec.bin names at least one store", RecordStoreManager.recordNames.length > 0);
        storeName = RecordStoreManager.recordNames[0];
    }

    @Before
    public void deleteStore() throws Exception {
        // RecordStore.deleteRecordStore fails on a store that is still open, so the manager's
        // store is closed first.
        RecordStoreManager.closeStore();
        if (Arrays.asList(listStores()).contains(storeName)) {
            RecordStore.deleteRecordStore(storeName);
        }
    }

    static String[] listStores() {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null, not an empty array, when the suite has no stores.
        return names == null ? new String[0] : names;
    }

    /** One 45/46 command on store 0 (closed afterwards), then a marker word that must come next. */
    static short[] command(int mode, int record, int offset, int length, int... typeIndexPairs) {
        // Five header words, then the pairs, then the marker; for example, one pair gives 5 + 2 +
        // 1 = 8 words, with the marker at index 7.
        short[] script = new short[6 + typeIndexPairs.length];
        script[0] = (short) (0x2D05 | mode << 4);
        script[1] = (short) record;
        script[2] = (short) offset;
        script[3] = (short) (typeIndexPairs.length / 2);
        script[4] = (short) length;
        for (int i = 0; i < typeIndexPairs.length; i++) {
            script[5 + i] = (short) typeIndexPairs[i];
        }
        script[script.length - 1] = 0x7777;
        return script;
    }

    /** Runs the command, checks that execute returns the marker's position, and gives the record. */
    static byte[] run(GameUtil target, short[] script, int record) throws Exception {
        assertEquals("next command", script.length - 1, RecordStoreManager.execute(script, 0, target));
        return record(record);
    }

    static byte[] record(int record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        try {
            // RecordStore IDs start at 1, while commands count records from 0.
            return store.getRecord(record + 1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Byte-store values 10, 20, ... at indexes 0..6; a command writing them by index. */
    static short[] bytes(int mode, int record, int offset, int... indexes) {
        int[] pairs = new int[indexes.length * 2];
        for (int i = 0; i < indexes.length; i++) {
            // Type 1 is unsignedBytes, one byte per value, so the byte length equals the number of
            // indexes.
            pairs[2 * i] = 1;
            pairs[2 * i + 1] = indexes[i];
        }
        return command(mode, record, offset, indexes.length, pairs);
    }

    static Stores byteValues() {
        Stores s = new Stores();
        for (int i = 0; i < 7; i++) {
            s.unsignedBytes[i] = (byte) (10 * (i + 1));
        }
        return s;
    }

    @Test
    public void everyStoreTypeIsWrittenBigEndianAndReadBack() throws Exception {
        Stores out = new Stores();
        out.booleans[1] = true;
        out.unsignedBytes[1] = (byte) 200;
        out.signedBytes[1] = -2;
        out.unsignedShorts[1] = (short) 0xBEEF;
        out.variables[1] = -300;
        out.intValues[1] = 0x12345678;
        out.registers[1] = -2;
        out.longValues[1] = 0x8123456789ABCDEFL;
        out.shortCounters[1] = 0x0102;
        out.intCounters[1] = 0x0A0B0C0D;
        out.randomRanges[1] = (short) 0x8001;
        out.intRandomRanges[1] = 0xF0E0D0C0;
        // Type codes 0–7 and 10–13, each at index 1. Their sizes, 1+1+1+2+2+4+4+8+2+4+2+4, add up
        // to the length 35.
        int[] pairs = {0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1, 10, 1, 11, 1, 12, 1, 13, 1};

        byte[] written = run(out, command(WRITE, 0, 2, 35, pairs), 0);
        // Offset 2 leaves two zero bytes before the values. All values are written most
        // significant byte first: -300 becomes FE D4 and -2 becomes FF FF FF FE.
        assertArrayEquals(new byte[] {0, 0,
            1, (byte) 200, -2, (byte) 0xBE, (byte) 0xEF, (byte) 0xFE, (byte) 0xD4,
            0x12, 0x34, 0x56, 0x78, -1, -1, -1, -2,
            (byte) 0x81, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF,
            1, 2, 10, 11, 12, 13, (byte) 0x80, 1, (byte) 0xF0, (byte) 0xE0, (byte) 0xD0, (byte) 0xC0}, written);

        Stores in = new Stores();
        run(in, command(READ, 0, 2, 35, pairs), 0);
        assertTrue(in.booleans[1]);
        assertEquals(200, in.unsignedBytes[1] & 0xFF);
        assertEquals(-2, in.signedBytes[1]);
        assertEquals((short) 0xBEEF, in.unsignedShorts[1]);
        assertEquals(-300, in.variables[1]);
        assertEquals(0x12345678, in.intValues[1]);
        assertEquals(-2, in.registers[1]);
        assertEquals(0x8123456789ABCDEFL, in.longValues[1]);
        assertEquals(0x0102, in.shortCounters[1]);
        assertEquals(0x0A0B0C0D, in.intCounters[1]);
        assertEquals((short) 0x8001, in.randomRanges[1]);
        assertEquals(0xF0E0D0C0, in.intRandomRanges[1]);
        assertFalse("index 0 untouched", in.booleans[0] || in.longValues[0] != 0);
    }

    @Test
    public void writeNewReplacesTheRecordAndAddsMissingOnes() throws Exception {
        Stores s = byteValues();
        // Writing record 2 of an empty store first adds records 0 and 1 (IDs 1 and 2), each a
        // single zero byte.
        assertArrayEquals(new byte[] {30, 40}, run(s, bytes(WRITE, 2, 0, 2, 3), 2));
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        assertEquals("records 1 and 2 added before record 3", 3, store.getNumRecords());
        store.closeRecordStore();
        assertArrayEquals(new byte[] {0}, record(0));
        // WRITE replaces the whole record: the old 30 and 40 are gone, and offset 2 becomes two
        // leading zeros before 10.
        assertArrayEquals(new byte[] {0, 0, 10}, run(s, bytes(WRITE, 2, 2, 0), 2));
    }

    @Test
    public void overwriteAndInsertKeepTheRestOfTheRecord() throws Exception {
        Stores s = byteValues();
        run(s, bytes(WRITE, 0, 0, 0, 1), 0);
        // From {10, 20}, overwriting at 1 with 30 and 40 replaces 20 and adds one byte. Later,
        // INSERT at 6 on a 4-byte record fills positions 4 and 5 with zeros.
        assertArrayEquals("overwrite past the end grows", new byte[] {10, 30, 40}, run(s, bytes(OVERWRITE, 0, 1, 2, 3), 0));
        assertArrayEquals("overwrite inside", new byte[] {50, 30, 40}, run(s, bytes(OVERWRITE, 0, 0, 4), 0));
        assertArrayEquals("insert inside", new byte[] {50, 60, 30, 40}, run(s, bytes(INSERT, 0, 1, 5), 0));
        assertArrayEquals("insert past the end pads", new byte[] {50, 60, 30, 40, 0, 0, 70},
            run(s, bytes(INSERT, 0, 6, 6), 0));
    }

    @Test
    public void cutRemovesBytesAndClearEmptiesTheRecord() throws Exception {
        Stores s = byteValues();
        run(s, bytes(WRITE, 0, 0, 0, 1, 2, 3, 4), 0);
        // From {10, 20, 30, 40, 50}, cutting 2 bytes at 1 removes 20 and 30. A length of 9 stops
        // at the record's end, and an offset past the end changes nothing.
        assertArrayEquals("cut inside", new byte[] {10, 40, 50}, run(s, command(CUT, 0, 1, 2), 0));
        assertArrayEquals("cut past the end truncates", new byte[] {10}, run(s, command(CUT, 0, 1, 9), 0));
        assertArrayEquals("cut beyond the record", new byte[] {10}, run(s, command(CUT, 0, 5, 1), 0));

        // CLEAR takes only a record word before the next command. Clearing record 0 leaves one
        // zero byte, and record 3, which does not exist, is not created.
        short[] clear = {0x2D55, 0, 0x7777};
        assertArrayEquals(new byte[] {0}, run(s, clear, 0));
        short[] clearMissing = {0x2D55, 3, 0x7777};
        run(s, clearMissing, 0);
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        assertEquals("clearing a missing record adds none", 1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void readWithoutTheRecordSkipsItsOperands() throws Exception {
        Stores s = byteValues();
        short[] read = bytes(READ, 0, 0, 0, 1);
        // With no record, the first read creates the store, leaves the values alone and still
        // steps past all operands.
        assertEquals("first read, no record", read.length - 1, RecordStoreManager.execute(read, 0, s));
        assertTrue("store created", Arrays.asList(listStores()).contains(storeName));

        run(new Stores(), bytes(WRITE, 0, 0, 0), 0);
        // Record 0 is now one byte, too short for the two bytes asked, so nothing is read; record
        // 1 does not exist. The checks below show the values stayed 10 and 20.
        assertEquals("record too short", read.length - 1, RecordStoreManager.execute(read, 0, s));
        short[] readRecord1 = bytes(READ, 1, 0, 0);
        assertEquals("record missing", readRecord1.length - 1, RecordStoreManager.execute(readRecord1, 0, s));
        assertEquals(10, s.unsignedBytes[0]);
        assertEquals(20, s.unsignedBytes[1]);

        // A store that cannot be opened (another suite's, not there): reads and writes step past
        // their operands all the same.
        String[] args = RecordStoreManager.recordArgs;
        RecordStoreManager.recordArgs = new String[] {"nosuch", "vendor", "suite"};
        try {
            for (int mode = WRITE; mode <= INSERT; mode++) {
                short[] other = bytes(mode, 0, 0, 0, 1);
                // Bit 3 of the opcode word, together with recordArgs naming a suite that does not
                // exist, points the command at that store; WRITE, READ, OVERWRITE and INSERT are
                // each tried.
                other[0] |= 8;
                assertEquals("mode " + mode, other.length - 1, RecordStoreManager.execute(other, 0, s));
            }
        } finally {
            // Restored even on failure, so later tests use the names read from rec.bin.
            RecordStoreManager.recordArgs = args;
        }
    }
}
