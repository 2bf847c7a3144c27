/*
 * Parses one scene object from a byte array through ResourceReader's cursor and holds its flags,
 * bounds and per-type data. Its world position starts at the top-left corner scaled up by
 * GameScene.zoomShift.
 */
package unnamed;

public class SceneObject
{
    short flags;
    short velocityX;
    short velocityY;
    short left;
    short top;
    short right;
    short bottom;
    int extra;
    short frameInfo;
    short[] data;
    int worldX;
    int worldY;
    
    public SceneObject(final byte[] bytes, final ResourceReader resourceReader)
    {
        // The fixed part is eight shorts and one int, 20 bytes, read in this order.
        this.flags = resourceReader.shortAt(bytes);
        this.velocityX = resourceReader.shortAt(bytes);
        this.velocityY = resourceReader.shortAt(bytes);
        this.left = resourceReader.shortAt(bytes);
        this.top = resourceReader.shortAt(bytes);
        this.right = resourceReader.shortAt(bytes);
        this.bottom = resourceReader.shortAt(bytes);
        this.extra = resourceReader.intAt(bytes);
        this.frameInfo = resourceReader.shortAt(bytes);
        switch (this.flags & 0xC000) {
            case 0: {
                final short frameIndex = resourceReader.shortAt(bytes);
                // Type 0 keeps the frame index in data[0], leaves data[1] and data[2] at 0, then
                // reads count records of four shorts from index 3, so a count of 2 gives length
                // 11.
                this.data = new short[3 + (resourceReader.shortAt(bytes) & 0xFFFF) * 4];
                this.data[0] = frameIndex;
                for (int i = 3; i < this.data.length; i += 4) {
                    this.data[i + 0] = resourceReader.shortAt(bytes);
                    this.data[i + 1] = resourceReader.shortAt(bytes);
                    this.data[i + 2] = resourceReader.shortAt(bytes);
                    this.data[i + 3] = resourceReader.shortAt(bytes);
                }
                break;
            }
            case 16384: {
                // Type 0x4000 uses 5-short entries and reads only the first three of each; the
                // last two stay 0. Other types leave data null.
                this.data = new short[(resourceReader.shortAt(bytes) & 0xFFFF) * 5];
                for (int j = 0; j < this.data.length; j += 5) {
                    this.data[j + 0] = resourceReader.shortAt(bytes);
                    this.data[j + 1] = resourceReader.shortAt(bytes);
                    this.data[j + 2] = resourceReader.shortAt(bytes);
                }
                break;
            }
        }
        // left and top are taken unsigned, so 0xFFFF scales from 65535.
        this.worldX = (this.left & 0xFFFF) << GameScene.zoomShift;
        this.worldY = (this.top & 0xFFFF) << GameScene.zoomShift;
    }
    
    public void setHidden(final boolean b)
    {
        // Bit 0x800 set means shown, so hiding clears it.
        if (b) {
            this.flags &= 0xFFFFF7FF;
        }
        else {
            this.flags |= 0x800;
        }
    }
    
    public boolean isHidden()
    {
        return (this.flags & 0x800) == 0x0;
    }
}
