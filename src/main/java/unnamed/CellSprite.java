/*
 * Loads and plays cell-built sprite animations held in flat short arrays: an atlas of source
 * regions, per-frame lists of placed cells, and per-sequence lists of {frame, duration} pairs,
 * each addressed through a start table. applyData advances a three-short record owned by the
 * caller, {transform and sequence, frame position, tick}. drawPacked reads that same record to
 * draw the current frame, mirroring and swapping cell offsets to match the sprite transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Cell-based sprite composed of multiple frame regions.
 */
public class CellSprite extends Frame {
    
    /** 每帧的cellData起始位置[] */
	short[] frameStarts;
    /** cell数据{帧区域,x,y}[] */
	short[] cellData;
    /** 每个seq在seqData中的起始位置[] */
	short[] seqStarts;
    
    /** seq数据{宽,高,{帧索引,时长}[]}[] */
    short[] seqData;
    
    

    /**
     * Only format 5 fills the tables, and any other value leaves them null. The method returns
     * true unless the trailing duration is -1, and ModResource.load skips the raw image and
     * palette data on a true result.
     */
    public boolean load(ResourceReader in) {
        in.readInt();
        if (in.readShort() == 5) {
            int i;
            //图集数据
            shortData = new short[in.readShort() * 4];
            for (i = 0; i < shortData.length; ++i) {
                shortData[i] = in.readShort();
            }
            //帧起始位置
            frameStarts = new short[in.readShort() + 1];
            for (i = 0; i < frameStarts.length; ++i) {
                frameStarts[i] = in.readShort();
                // The stored values count cells. Times 3 they index cellData, where each cell is
                // {region with transform, x, y}, and the last entry is cellData's length.
                frameStarts[i] *= 3;
            }
            //cell帧区数据
            cellData = new short[frameStarts[frameStarts.length - 1]];
            for (i = 0; i < cellData.length; ++i) {
                cellData[i] = in.readShort();
            }
            //seq起始位置
            seqStarts = new short[in.readShort() + 1];
            for (i = 0; i < seqStarts.length; ++i) {
                seqStarts[i] = in.readShort();
                // Doubling turns pair counts into seqData indices.
                seqStarts[i] <<= 1;
            }
            //seq数据
            seqData = new short[seqStarts[seqStarts.length - 1]];
            for (i = 0; i < seqData.length; ++i) {
                seqData[i] = in.readShort();
            }
        }
        duration = in.readShort();
        return duration != -1;
    }
    
    public int frameWidth(int index) {
        return seqData[seqStarts[index] + 0];
    }

    public int frameHeight(int index) {
        return seqData[seqStarts[index] + 1];
    }

    //推进动画帧
    public void applyData(short[] data, int ptr) {
        // Only the low 12 bits name the sequence. The frame count drops the two-short width and
        // height header and halves the rest, so starts of 10 and 18 give (18 - 10 - 2) >> 1 = 3
        // frames. Single-frame sequences are never advanced, and a frame lasting 4 ticks moves on
        // once the counter reaches 4.
        int seq = data[ptr + 0] & 0xfff;
        //seq数据起始地址
        int pStart = seqStarts[seq];
        //帧总数
        int len = (seqStarts[seq + 1] - pStart - 2) >> 1;
        //如果有多个帧
        if (len > 1) {
            //当前帧数据位置
            int p = pStart + (2 + (data[ptr + 1] << 1));
            //帧计时++
            data[ptr + 2]++;
            //计时达到该帧时长
            if (data[ptr + 2] >= seqData[p + 1]) {
                //下一帧
                data[ptr + 1]++;
                //超过帧数则回到第0帧
                if (data[ptr + 1] >= len) {
                    data[ptr + 1] = 0;
                }
                data[ptr + 2] = 0;
            }
        }
    }
    //渲染
    public void drawPacked(Graphics g, int x, int y, short[] data, int ptr, int colorKey, int noRotImage, int flipImage) {
        // The high four bits are the sprite transform: value 4 swaps the axes, value 2 mirrors x
        // and value 1 mirrors y inside the sequence's w by h box.
        int seq = data[ptr + 0];
        int trans = seq >> 12;

        int pStart = seqStarts[seq & 0xfff];
        int w = seqData[pStart + 0];
        int h = seqData[pStart + 1];

        if ((colorKey & 0xff000000) != 0) {
            g.setColor(colorKey & 0x00ffffff);
            g.fillRect(x, y, w, h);
        }

        pStart = seqData[pStart + 2 + (data[ptr + 1] << 1)];

        for (int i = frameStarts[pStart]; i < frameStarts[pStart + 1]; i += 3) {
            int f = cellData[i + 0];
            int dTrans = f >> 12;
            int src = (f & 0xfff) << 2;

            int dx = cellData[i + 1];
            int dy = cellData[i + 2];
            int mx;
            int sw = shortData[src + 2];
            int sh = shortData[src + 3];

            // A cell whose own transform has value 4 is drawn sh wide and sw high, so mirroring
            // uses those sizes. For example w = 32, dx = 4 and sw = 8 mirrored in x give 32 - 4 -
            // 8 = 20. Both branches mirror alike and differ only in the final swap of dx and dy.
            if ((trans & 4) != 0) {
                if ((dTrans & 4) != 0) {
                    if ((trans & 2) != 0) {
                        dx = w - dx - sh;
                    }
                    if ((trans & 1) != 0) {
                        dy = h - dy - sw;
                    }
                } else {
                    if ((trans & 2) != 0) {
                        dx = w - dx - sw;
                    }
                    if ((trans & 1) != 0) {
                        dy = h - dy - sh;
                    }
                }
                mx = dx;
                dx = dy;
                dy = mx;
            } else {
                if ((dTrans & 4) != 0) {
                    if ((trans & 2) != 0) {
                        dx = w - dx - sh;
                    }
                    if ((trans & 1) != 0) {
                        dy = h - dy - sw;
                    }
                } else {
                    if ((trans & 2) != 0) {
                        dx = w - dx - sw;
                    }
                    if ((trans & 1) != 0) {
                        dy = h - dy - sh;
                    }
                }
            }

            drawIndexed(g, noRotImage, shortData[src + 0], shortData[src + 1], sw, sh, GameScene.scrambleIndex(dTrans, trans), x + dx, y + dy, flipImage);
        }
    }

    public void drawIndexed(Graphics g, int palette, int tx, int ty, int w, int h, int trans, int x, int y, int flipImage) {
        // Regions that lie wholly outside the GameScene view rectangle are skipped, while partial
        // overlaps are drawn whole.
        if (x + w <= GameScene.borderX || x >= GameScene.borderX + GameScene.viewWidth || y + h <= GameScene.borderY
                || y >= GameScene.borderY + GameScene.viewHeight) {
            return;
        } else {
            super.drawIndexed(g, palette, tx, ty, w, h, trans, x, y, flipImage);
        }
    }
}
