/*
 * Defines a frame resource. Its load reads an 8-byte record and keeps only the last short as the
 * duration. Its size and draw hooks are empty defaults that a subclass can override: sizes of 0,
 * cells of 1 by 1, and draw methods that do nothing. drawIndexed sends a clipped draw either to
 * this frame or to an entry of GameScene.layerItems.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Frame extends ModResource
{
    short duration;
    Sprite linkedSprite;
    
    public boolean load(final ResourceReader resourceReader)
    {
        // The leading int and short are read and discarded, and load always reports false.
        resourceReader.readInt();
        resourceReader.readShort();
        this.duration = resourceReader.readShort();
        return false;
    }
    
    public int frameWidth(final int frame) {
        return 0;
    }
    
    public int frameHeight(final int frame) {
        return 0;
    }
    
    public int getCellWidth() {
        return 1;
    }
    
    public int getCellHeight() {
        return 1;
    }
    
    public void applyData(final short[] data, final int offset) {
    }
    
    public void setParams(final int clipLeft, final int clipTop, final int clipRight, final int clipBottom, final int x, final int y, final int extra, final int frameInfo, final int layerIndex) {
    }
    
    public void drawRegion(final Graphics graphics, final int x, final int y, final int left, final int top) {
    }
    
    public void drawPacked(final Graphics graphics, final int x, final int y, final short[] data, final int offset, final int extra, final int frameInfo, final int layerIndex) {
    }
    
    // A layer index of -1 draws with this frame, otherwise with the indexed layer item.
    public void drawIndexed(final Graphics graphics, final int clipLeft, final int clipTop, final int clipRight, final int clipBottom, final int x, final int y, final int extra, final int frameInfo, final int layerIndex)
    {
        if (layerIndex == -1) {
            this.drawPart(graphics, clipLeft, clipTop, clipRight, clipBottom, x, y, extra, frameInfo);
        }
        else {
            GameScene.layerItems[layerIndex].drawPart(graphics, clipLeft, clipTop, clipRight, clipBottom, x, y, extra, frameInfo);
        }
    }
}
