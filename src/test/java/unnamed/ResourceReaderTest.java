package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Checks ResourceReader's big-endian reads from a moving position, bounded copies, stream reads
 * that arrive piecemeal, 12-bit unpacking and base-36 names.
 */
public class ResourceReaderTest {
    @Test
    public void readsBigEndianValuesInTurn() {
        byte[] data = {(byte) 0x81, (byte) 0xFF, (byte) 0xFE, 0x12, 0x34, 0x56, 0x78,
            0x00, 0x00, 0x00, 0x01, (byte) 0x80, 0x00, 0x00, 0x00};
        ResourceReader reader = new ResourceReader(0);
        // Each read advances the position: 0x81 is -127 as a signed byte, FF FE is -2, and after 1
        // + 2 + 4 bytes the position is already 7, where the long starts.
        assertEquals(-127, reader.byteAt(data));
        assertEquals(-2, reader.shortAt(data));
        assertEquals(0x12345678, reader.intAt(data));
        reader.setPosition(7);
        assertEquals(0x0000000180000000L, reader.longAt(data));
    }

    @Test
    public void copiesNoMoreThanTheDataHolds() {
        byte[] data = {1, 2, 3};
        byte[] out = new byte[5];
        ResourceReader reader = new ResourceReader(1);
        // From position 1 only two bytes remain, so 2 of the 4 asked are copied; once at the end,
        // the call returns -1.
        assertEquals(2, reader.copyBytes(out, data, 0, 4));
        assertEquals(-1, reader.copyBytes(out, data, 0, 4));
    }

    @Test
    public void fillsTheWholeBufferFromAStreamThatHandsOutOneByteAtATime() {
        ResourceReader reader = new ResourceReader(0);
        reader.input = new DataInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4}) {
            public synchronized int read(byte[] b, int off, int len) {
                // Hands out at most one byte per read call, so readInto must loop until all 3
                // bytes are in.
                return super.read(b, off, len > 0 ? 1 : 0);
            }
        });
        byte[] out = new byte[3];
        assertEquals(3, reader.readInto(out));
        assertArrayEquals(new byte[] {1, 2, 3}, out);
        assertEquals(4, reader.readByte());
    }

    @Test
    public void unpacksTwelveBitHalvesWithSign() {
        byte[] data = {(byte) 0xFF, (byte) 0xE8, 0x01};
        // From FF E8 01, the first 12 bits are 0xFFE and the last 12 are 0x801. As signed values
        // they are 0xFFE - 0x1000 = -2 and 0x801 - 0x1000 = -2047.
        assertEquals(0xFFE, ResourceReader.unpack12(data, 0));
        assertEquals(0x801, ResourceReader.unpack12Low(data, 0));
        assertEquals(-2, ResourceReader.unpack12Signed(data, 0));
        assertEquals(-2047, ResourceReader.unpack12LowSigned(data, 0));
        assertEquals(0xFFE8, ResourceReader.readU16At(data, 0));
    }

    @Test
    public void namesNumbersInBase36() {
        assertEquals("0", ResourceReader.toBase36(0));
        assertEquals("a", ResourceReader.toBase36(10));
        assertEquals("10", ResourceReader.toBase36(36));
        // 1295 is 35 × 36 + 35, so two z digits; a negative number gives "0".
        assertEquals("zz", ResourceReader.toBase36(1295));
        assertEquals("0", ResourceReader.toBase36(-5));
    }
}
