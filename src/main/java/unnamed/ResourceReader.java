/*
 * Reads big-endian data in two modes: a classpath resource through a DataInputStream, or a
 * caller's byte array read at an internal cursor that each *At method advances. Stream reads catch
 * any exception, close the reader and return -1, or null for readUTF. After that input is null, so
 * every later stream read also fails and returns -1. Static helpers convert ints to base 36 and
 * read 12- and 16-bit fields at a given position without moving the cursor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class ResourceReader
{
    
    private int cursor;
    DataInputStream input;
    InputStream stream;
    
    /**
     * Array mode: the cursor starts at position, with negative values raised to 0.
     */
    public ResourceReader(int position)
    {
        this.setPosition(position);
    }
    
    public ResourceReader(final String fileName)
    {
        this.stream = openResource(fileName);
        this.input = new DataInputStream(this.stream);
    }
    
    public static InputStream openResource(final String fileName)
    {
        // The leading slash makes the name absolute from the classpath root. A missing resource
        // gives null, and every read on it then fails and returns -1.
        return fileName.getClass().getResourceAsStream("/" + fileName);
    }
    
    public static byte[] readAllBytes(final String fileName)
    {
        byte[] data = null;
        ResourceReader file = null;
        
        file = new ResourceReader(fileName);
        try {
            // The format is a 4-byte length followed by that many bytes. A failed length read
            // returns -1, the allocation then throws, and the method returns null. The finally
            // block closes the reader on every path.
            data = new byte[file.readInt()];
            file.readInto(data);
            return data;
        }
        catch (final Exception exception) {
            return null;
        }
        finally {
            file.close();
            file = null;
        }
    }
    
    public void setPosition(final int newCursor)
    {
        int cursor = newCursor;
        if (cursor < 0) {
            cursor = 0;
        }
        this.cursor = cursor;
    }
    
    public void skip(final int bytes)
    {
        if (this.input != null) {
            try {
                // Stream mode skips on the stream and ignores errors; array mode only moves the
                // cursor.
                this.input.skip(bytes);
            }
            catch (final Exception exception) {}
        }
        else {
            this.cursor += bytes;
        }
    }
    
    public byte byteAt(final byte[] data)
    {
        return data[this.cursor++];
    }
    
    public short shortAt(final byte[] data)
    {
        // Two bytes combined big-endian and cast to a signed short, so 0xFF 0xFE gives -2.
        return (short)(((data[this.cursor++] & 0xFF) << 8) | (data[this.cursor++] & 0xFF));
    }
    
    public int intAt(final byte[] data)
    {
        return ((data[this.cursor++] & 0xFF) << 24) | ((data[this.cursor++] & 0xFF) << 16) | ((data[this.cursor++] & 0xFF) << 8) | (data[this.cursor++] & 0xFF);
    }
    
    public long longAt(final byte[] data) {
        return (long)(data[this.cursor++] & 0xFF) << 56 | (long)(data[this.cursor++] & 0xFF) << 48 | (long)(data[this.cursor++] & 0xFF) << 40 | (long)(data[this.cursor++] & 0xFF) << 32 | (long)(data[this.cursor++] & 0xFF) << 24 | (data[this.cursor++] & 0xFF) << 16 | (data[this.cursor++] & 0xFF) << 8 | (data[this.cursor++] & 0xFF);
    }
    
    public int copyBytes(final byte[] output, final byte[] data, final int outputOffset, final int length)
    {
        // Copies at most length bytes, limited by the room after outputOffset and the bytes left
        // after the cursor. For example, an output of 10 with offset 6 and length 8 limits the
        // copy to 4; with the cursor at 98 of 100 bytes, 2 are copied, the cursor reaches 100, and
        // the next call returns -1.
        int size = length;
        if (output.length - outputOffset < size) {
            size = output.length - outputOffset;
        }
        if (this.cursor + size > data.length) {
            size = data.length - this.cursor;
        }
        if (size <= 0) {
            return -1;
        }
        System.arraycopy(data, this.cursor, output, outputOffset, size);
        this.cursor += size;
        return size;
    }
    
    public byte readByte()
    {
        try {
            return this.input.readByte();
        }
        catch (final Exception exception) {
            this.close();
            return -1;
        }
    }
    
    public short readShort()
    {
        try {
            return this.input.readShort();
        }
        catch (final Exception exception) {
            this.close();
            return -1;
        }
    }
    
    // Reads an unsigned big-endian 3-byte value.
    public int readInt24()
    {
        try {
            // Bytes 0x12 then 0x3456 give 0x123456.
            return ((this.input.readByte() & 0xFF) << 16) | (this.input.readShort() & 0xFFFF);
        }
        catch (final Exception exception) {
            this.close();
            return -1;
        }
    }
    
    public int readInt()
    {
        try {
            return this.input.readInt();
        }
        catch (final Exception exception) {
            this.close();
            return -1;
        }
    }
    
    public String readUTF()
    {
        try {
            return this.input.readUTF();
        }
        catch (final Exception exception) {
            this.close();
            return null;
        }
    }
    
    public int readInto(final byte[] output)
    {
        try {
            this.input.readFully(output);
            return output.length;
        }
        catch (final Exception exception) {
            this.close();
            return -1;
        }
    }
    
    public void close()
    {
        // Each field is nulled after closing, so a repeated call closes nothing twice.
        this.cursor = -1;
        if (this.input != null) {
            try {
                this.input.close();
            }
            catch (final Exception exception) {}
            this.input = null;
        }
        if (this.stream != null) {
            try {
                this.stream.close();
            }
            catch (final Exception exception2) {}
            this.stream = null;
        }
    }
    
    /**
     * Builds the digits most significant first by recursing on value / 36: 71 gives 'z' for 35
     * after the recursive "1", so "1z". Both 0 and negative values give "0".
     */
    public static String toBase36(final int value)
    {
        int remaining = value;
        String digits = "";
        if (remaining < 0) {
            return "0";
        }
        final int digit = remaining % 36;
		char ch;
        ch = ((digit > 9)
                ? ((char)(97 + digit - 10))
                : ((char)(48 + digit)));
        digits += ch;
        remaining /= 36;
        if (remaining != 0) {
            digits = toBase36(remaining) + digits;
        }
        return digits;
    }
    
    // Upper 12 bits of the 3-byte group starting at pos.
    public static int unpack12(final byte[] data, final int pos) {
        // Bytes 0xAB 0xCD 0xEF give 0xABC here and 0xDEF from unpack12Low.
        return ((data[pos] & 0xFF) << 4) | (data[pos + 1] & 0xF0) >> 4;
    }
    
    // Lower 12 bits of the 3-byte group starting at pos.
    public static int unpack12Low(final byte[] data, final int pos) {
        return ((data[pos + 1] & 0xF) << 8) | (data[pos + 2] & 0xFF);
    }
    
    public static int unpack12Signed(final byte[] data, final int pos)
    {
        // Bit 7 of the first byte is the sign; filling the top nibble and casting to short extends
        // it, so 0xABC becomes -1348.
        return ((data[pos] & 0x80) != 0x0) ? ((short)(0xF000 | unpack12(data, pos))) : unpack12(data, pos);
    }
    
    public static int unpack12LowSigned(final byte[] data, final int pos)
    {
        // The sign is bit 3 of the middle byte, so 0xDEF becomes -529.
        return ((data[pos + 1] & 0x8) != 0x0) ? ((short)(0xF000 | unpack12Low(data, pos))) : unpack12Low(data, pos);
    }
    
    public static int readU16At(final byte[] data, final int pos) {
        // Unsigned big-endian 16 bits at pos, 0..65535.
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }
}
