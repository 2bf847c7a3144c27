/*
 * Reads a colour-run description from a stream and expands it into an int array of packed ARGB
 * colours, changing the colour every period entries. The constructor decodes a header word, three
 * more words and a list of values. buildIndices takes the array length from the type, using either
 * the CollisionMap's size or one of the two lengths the caller gives, and fills the array from
 * index 0 or outward from the middle. Each colour step either takes the next stored value or adds
 * per-channel deltas through adjustColor.
 */
package unnamed;

public class ColorTransform
{
    byte type;
    boolean packed;
    short period;
    int seed;
    int firstWord;
    int secondWord;
    int[] values;
    
    public ColorTransform(final ResourceReader stream)
    {
        final int header = stream.readInt();
        // Header layout: bit 31 is the packed flag, bits 24-27 the type (0..15), bits 16-23 the
        // period and bits 0-7 the value count (0..255).
        this.type = (byte)(header >> 24 & 0xF);
        this.packed = ((header & 0x80000000) != 0x0);
        this.period = (short)(header >> 16 & 0xFF);
		final int valueCount;
        valueCount = (header & 0xFF);
        this.firstWord = stream.readInt();
        this.secondWord = stream.readInt();
        this.seed = stream.readInt();
        this.values = new int[valueCount];
        for (int i = 0; i < valueCount; ++i) {
            this.values[i] = stream.readInt();
        }
    }
    
    public int[] buildIndices(final CollisionMap cmap, final int defaultLength, final int alternateLength)
    {
        int[] indices = null;
        int value = this.seed;
        int valueIndex = 0;
        // Types 0 and 1 produce no array.
        if (this.type < 2) {
            return null;
        }
        if (this.type < 6) {
            if (this.type == 2) {
                indices = new int[cmap.height];
            }
            else if (this.type == 3) {
                indices = new int[cmap.width];
            }
            else if (this.type == 4) {
                indices = new int[alternateLength];
            }
            else {
                indices = new int[defaultLength];
            }
            // The colour starts at seed and changes at entries period, 2*period and so on. period
            // must be non-zero once there are two entries, or the % throws ArithmeticException. In
            // packed mode, once the value list runs out the last colour is kept.
            for (int i = 0; i < indices.length; ++i) {
                if (i != 0 && i % this.period == 0) {
                    if (this.packed) {
                        if (valueIndex < this.values.length) {
                            value = this.values[valueIndex++];
                        }
                    }
                    else {
                        // Unpacked mode reads values[0..3] as channel deltas, so it needs at least
                        // four values.
                        value = this.adjustColor(value);
                    }
                }
                indices[i] = value;
            }
        }
        else {
            if (this.type == 6) {
                indices = new int[alternateLength];
            }
            else {
                indices = new int[defaultLength];
            }
            // Fill symmetrically outwards from the middle.
            final int middle = indices.length >> 1;
            // middle is half the length rounded down and half is rounded up; step j writes both
            // middle + j and half - 1 - j. Length 5 fills 2, then 3 and 1, then 4 and 0; length 4
            // fills 2 and 1, then 3 and 0.
            final int half = indices.length + 1 >> 1;
            for (int j = 0; j < half; ++j) {
                if (j != 0 && j % this.period == 0) {
                    if (this.packed) {
                        if (valueIndex < this.values.length) {
                            value = this.values[valueIndex++];
                        }
                    }
                    else {
                        value = this.adjustColor(value);
                    }
                }
                indices[middle + j] = value;
                indices[half - j - 1] = value;
            }
        }
        return indices;
    }
    
    // Adds the per-channel deltas from values[0..3], clamping each channel to 0..255.
    public int adjustColor(final int color)
    {
        int alpha = (color >> 24 & 0xFF) + this.values[0];
        if (alpha > 255) {
            alpha = 255;
        }
        if (alpha < 0) {
            alpha = 0;
        }
        int red = (color >> 16 & 0xFF) + this.values[1];
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        int green = (color >> 8 & 0xFF) + this.values[2];
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        int blue = (color & 0xFF) + this.values[3];
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        // Example: 0xFF102030 with deltas 0, 16, -48, 0 gives 0xFF200030, with green clamped from
        // -16 to 0.
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
