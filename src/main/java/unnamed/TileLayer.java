/*
 * A ModResource whose shortData is loaded as an int-length-prefixed run of shorts and read as
 * records of type shorts each. Accessors unpack the word at record offset 2 into two bytes and
 * read offsets 3 and 4, which count as 0 for three-short records. drawPart skips parts lying fully
 * outside the GameScene view rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TileLayer extends ModResource {
    
    public boolean load(ResourceReader rr)
    {
        shortData = new short[rr.readInt()];
        for(int i = 0; i < shortData.length; i++) shortData[i] = rr.readShort();
        
        return false;
    }
    public int getHighByte(int index)
    {
        return (shortData[index * type + 2] & 0xFF00) >> 8;
    }
    public int getLowByte(int index)
    {
        return shortData[index * type + 2] & 255;
    }
    public int getThirdValue(int index)
    {
        return type == 3 ? 0 : shortData[index * type + 3];
    }
    public int getFourthValue(int index)
    {
        return type == 3 ? 0 : shortData[index * type + 4];
    }
    public void drawPart(Graphics g, int modelNum, int u, int v, int width, int height, int colorIndex, int x, int y)
    {
        if(x + width > GameScene.borderX && x < GameScene.borderX + GameScene.viewWidth
        && y + height > GameScene.borderY && y < GameScene.borderY + GameScene.viewHeight)
            super.drawPart(g, modelNum, u, v, width, height, colorIndex, x, y);
    }
}
