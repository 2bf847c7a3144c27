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
    
    public SceneObject(final byte[] array, final ResourceReader resourceReader)
    {
        this.flags = resourceReader.shortAt(array);
        this.velocityX = resourceReader.shortAt(array);
        this.velocityY = resourceReader.shortAt(array);
        this.left = resourceReader.shortAt(array);
        this.top = resourceReader.shortAt(array);
        this.right = resourceReader.shortAt(array);
        this.bottom = resourceReader.shortAt(array);
        this.extra = resourceReader.intAt(array);
        this.frameInfo = resourceReader.shortAt(array);
        switch (this.flags & 0xC000) {
            case 0: {
                final short frameIndex = resourceReader.shortAt(array);
                this.data = new short[3 + (resourceReader.shortAt(array) & 0xFFFF) * 4];
                this.data[0] = frameIndex;
                for (int i = 3; i < this.data.length; i += 4) {
                    this.data[i + 0] = resourceReader.shortAt(array);
                    this.data[i + 1] = resourceReader.shortAt(array);
                    this.data[i + 2] = resourceReader.shortAt(array);
                    this.data[i + 3] = resourceReader.shortAt(array);
                }
                break;
            }
            case 16384: {
                this.data = new short[(resourceReader.shortAt(array) & 0xFFFF) * 5];
                for (int j = 0; j < this.data.length; j += 5) {
                    this.data[j + 0] = resourceReader.shortAt(array);
                    this.data[j + 1] = resourceReader.shortAt(array);
                    this.data[j + 2] = resourceReader.shortAt(array);
                }
                break;
            }
        }
        this.worldX = (this.left & 0xFFFF) << GameScene.zoomShift;
        this.worldY = (this.top & 0xFFFF) << GameScene.zoomShift;
        return;
    }
    
    public void setHidden(final boolean b)
    {
        if (b) {
            this.flags &= 0xFFFFF7FF;
        }
        else {
            this.flags |= 0x800;
        }
        return;
    }
    
    public boolean isHidden()
    {
        return (this.flags & 0x800) == 0x0;
    }
}
