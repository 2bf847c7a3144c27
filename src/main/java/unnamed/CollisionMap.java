/*
 * Loads a set of equal-sized 1-bit frames from a resource and unpacks any one of them into a
 * row-major boolean grid of width by height cells, in one of eight layouts. The constructor reads
 * the header and all packed frame bytes, then closes the reader, so decodeFrame works only from
 * memory. Each decodeFrame call overwrites and returns the same mask array, so a caller that needs
 * two frames at once must copy the first. The four static cursor fields hold decode state shared
 * by every instance and are reset at the start of each call, so decodes must not overlap.
 */
package unnamed;

public class CollisionMap
{
    int width;
    int height;
    /**
     * Bytes stored per frame: frame n starts at byte n * rowBytes, and within a frame the bits run
     * across byte boundaries with no padding at the end of a grid row.
     */
    int rowBytes;
    /**
     * All frames packed back to back, most significant bit first.
     */
    byte[] bits;
    boolean[] mask;
    
    public CollisionMap(final int id)
    {
        ResourceReader file;
        // The resource name is the id in base 36 between "f" and ".bin", so id 71 opens "f1z.bin".
        file = new ResourceReader("f" + ResourceReader.toBase36(id) + ".bin");
        this.width = (file.readByte() & 0xFF);
        // Width and height are unsigned bytes (0..255), then the frame count and bytes per frame
        // are unsigned big-endian shorts; a failed read returns -1, which these masks turn into
        // 255 or 65535 rather than a negative size.
        this.height = (file.readByte() & 0xFF);
        this.mask = new boolean[this.width * this.height];
        final int frameCount;
        frameCount = (file.readShort() & 0xFFFF);
        this.rowBytes = (file.readShort() & 0xFFFF);
        this.bits = new byte[frameCount * this.rowBytes];
        file.readInto(this.bits);
        file.close();
    }
    
    /**
     * byteIndex is the source byte and bitMask the current bit in it (128 down to 1); cursor and
     * lineCursor locate the target cell, and their meaning changes from mode to mode.
     */
    static int byteIndex;
    static int cursor;
    static int bitMask;
    static int lineCursor;

    // Unpacks one frame's bit mask; decodeMode selects the orientation it is written in.
    public boolean[] decodeFrame(final int frame, final int decodeMode)
    {
        // Every mode consumes exactly width * height bits from this frame's first byte; only the
        // order of the target cells differs.
        byteIndex = frame * this.rowBytes;
        CollisionMap.cursor = 0;
        CollisionMap.bitMask = 128;
        CollisionMap.lineCursor = 0;
        switch (decodeMode) {
            case 1: {
                // Mode 1 flips vertically: rows are written from the last grid row upward, each
                // left to right, so with width 3 and height 2 bits 0,1,2 land in cells 3,4,5 and
                // bits 3,4,5 in cells 0,1,2.
                CollisionMap.cursor = this.mask.length - this.width;
                for (int i = 0; i < this.mask.length; ++i) {
                    if ((this.bits[CollisionMap.byteIndex] & CollisionMap.bitMask) != 0x0) {
                        this.mask[CollisionMap.cursor + CollisionMap.lineCursor] = true;
                    }
                    else {
                        this.mask[CollisionMap.cursor + CollisionMap.lineCursor] = false;
                    }
                    // Moves to the next bit and, after bit 1, to the next byte; every mode repeats
                    // this step after each bit.
                    CollisionMap.bitMask >>= 1;
                    if (CollisionMap.bitMask == 0) {
                        CollisionMap.bitMask = 128;
                        ++CollisionMap.byteIndex;
                    }
                    if (CollisionMap.lineCursor == this.width - 1) {
                        CollisionMap.cursor -= this.width;
                        CollisionMap.lineCursor = 0;
                    }
                    else {
                        ++CollisionMap.lineCursor;
                    }
                }
                break;
            }
            case 2: {
                // Mode 2 mirrors horizontally: rows go top to bottom, each filled right to left,
                // so width 3 sends bits 0,1,2 to cells 2,1,0.
                CollisionMap.lineCursor = this.width - 1;
                for (int i = 0; i < this.mask.length; ++i) {
                    if ((this.bits[CollisionMap.byteIndex] & CollisionMap.bitMask) != 0x0) {
                        this.mask[CollisionMap.cursor + CollisionMap.lineCursor] = true;
                    }
                    else {
                        this.mask[CollisionMap.cursor + CollisionMap.lineCursor] = false;
                    }
                    CollisionMap.bitMask >>= 1;
                    if (CollisionMap.bitMask == 0) {
                        CollisionMap.bitMask = 128;
                        ++CollisionMap.byteIndex;
                    }
                    if (CollisionMap.lineCursor == 0) {
                        CollisionMap.cursor += this.width;
                        CollisionMap.lineCursor = this.width - 1;
                    }
                    else {
                        --CollisionMap.lineCursor;
                    }
                }
                break;
            }
            case 3: {
                // Mode 3 reverses the whole grid, so bit i lands in cell length - 1 - i.
                CollisionMap.cursor = this.mask.length - 1;
                for (int i = 0; i < this.mask.length; ++i) {
                    if ((this.bits[CollisionMap.byteIndex] & CollisionMap.bitMask) != 0x0) {
                        this.mask[CollisionMap.cursor] = true;
                    }
                    else {
                        this.mask[CollisionMap.cursor] = false;
                    }
                    CollisionMap.bitMask >>= 1;
                    if (CollisionMap.bitMask == 0) {
                        CollisionMap.bitMask = 128;
                        ++CollisionMap.byteIndex;
                    }
                    --CollisionMap.cursor;
                }
                break;
            }
            case 4: {
                // Mode 4 fills column by column, each top to bottom: cursor moves down one row per
                // bit and, once past the end, wraps to the top of the next column, so width 3 and
                // height 2 give cells 0,3,1,4,2,5.
                for (int i = 0; i < this.mask.length; ++i) {
                    if ((this.bits[CollisionMap.byteIndex] & CollisionMap.bitMask) != 0x0) {
                        this.mask[CollisionMap.cursor] = true;
                    }
                    else {
                        this.mask[CollisionMap.cursor] = false;
                    }
                    CollisionMap.bitMask >>= 1;
                    if (CollisionMap.bitMask == 0) {
                        CollisionMap.bitMask = 128;
                        ++CollisionMap.byteIndex;
                    }
                    CollisionMap.cursor += this.width;
                    if (CollisionMap.cursor >= this.mask.length) {
                        CollisionMap.cursor = ++CollisionMap.lineCursor;
                    }
                }
                break;
            }
            case 5: {
                // Mode 5 fills columns from the rightmost leftward, each top to bottom, giving
                // cells 2,5,1,4,0,3 for width 3 and height 2.
                CollisionMap.lineCursor = this.width - 1;
                CollisionMap.cursor = CollisionMap.lineCursor;
                for (int i = 0; i < this.mask.length; ++i) {
                    if ((this.bits[CollisionMap.byteIndex] & CollisionMap.bitMask) != 0x0) {
                        this.mask[CollisionMap.cursor] = true;
                    }
                    else {
                        this.mask[CollisionMap.cursor] = false;
                    }
                    CollisionMap.bitMask >>= 1;
                    if (CollisionMap.bitMask == 0) {
                        CollisionMap.bitMask = 128;
                        ++CollisionMap.byteIndex;
                    }
                    CollisionMap.cursor += this.width;
                    if (CollisionMap.cursor >= this.mask.length) {
                        CollisionMap.cursor = --CollisionMap.lineCursor;
                    }
                }
                break;
            }
            case 6: {
                // Mode 6 fills columns left to right, each bottom to top. lineCursor counts down
                // from width, so length - lineCursor is the last-row cell of the next column:
                // width 3 and height 2 give 3,0,4,1,5,2. After the final bit cursor points past
                // the end, but it is not read.
                CollisionMap.cursor = (CollisionMap.lineCursor = this.width);
                CollisionMap.cursor = this.mask.length - CollisionMap.cursor;
                for (int i = 0; i < this.mask.length; ++i) {
                    if ((this.bits[CollisionMap.byteIndex] & CollisionMap.bitMask) != 0x0) {
                        this.mask[CollisionMap.cursor] = true;
                    }
                    else {
                        this.mask[CollisionMap.cursor] = false;
                    }
                    CollisionMap.bitMask >>= 1;
                    if (CollisionMap.bitMask == 0) {
                        CollisionMap.bitMask = 128;
                        ++CollisionMap.byteIndex;
                    }
                    CollisionMap.cursor -= this.width;
                    if (CollisionMap.cursor < 0) {
                        --CollisionMap.lineCursor;
                        CollisionMap.cursor = this.mask.length - CollisionMap.lineCursor;
                    }
                }
                break;
            }
            case 7: {
                // Mode 7 fills columns right to left, each bottom to top. Here lineCursor is the
                // absolute index of the current column's last-row cell, giving 5,2,4,1,3,0 for
                // width 3 and height 2.
                CollisionMap.lineCursor = this.mask.length - 1;
                CollisionMap.cursor = CollisionMap.lineCursor;
                for (int i = 0; i < this.mask.length; ++i) {
                    if ((this.bits[CollisionMap.byteIndex] & CollisionMap.bitMask) != 0x0) {
                        this.mask[CollisionMap.cursor] = true;
                    }
                    else {
                        this.mask[CollisionMap.cursor] = false;
                    }
                    CollisionMap.bitMask >>= 1;
                    if (CollisionMap.bitMask == 0) {
                        CollisionMap.bitMask = 128;
                        ++CollisionMap.byteIndex;
                    }
                    CollisionMap.cursor -= this.width;
                    if (CollisionMap.cursor < 0) {
                        --CollisionMap.lineCursor;
                        CollisionMap.cursor = CollisionMap.lineCursor;
                    }
                }
                break;
            }
            default: {
                // Mode 0, and any value outside 1..7, copies the bits straight into row-major
                // order.
                for (int i = 0; i < this.mask.length; ++i) {
                    if ((this.bits[CollisionMap.byteIndex] & CollisionMap.bitMask) != 0x0) {
                        this.mask[i] = true;
                    }
                    else {
                        this.mask[i] = false;
                    }
                    CollisionMap.bitMask >>= 1;
                    if (CollisionMap.bitMask == 0) {
                        CollisionMap.bitMask = 128;
                        ++CollisionMap.byteIndex;
                    }
                }
                break;
            }
        }
        return this.mask;
    }
}
