/*
 * Keeps a tile map as one or more rectangular blocks of 16-bit cells. Each cell holds a tile index
 * in the bits under transparentCell, three transform bits at the top, and attribute bits starting
 * at shiftBits. getCell and setCellRegion find cells by searching the blocks, while getCellBits,
 * getCellValue and findEdge read attribute bits per whole cell or per 2x2 quarter. Drawing goes
 * through a wrap-around buffer one cell larger than the view: prepareBuffer creates it and marks
 * it dirty, setParams redraws only newly exposed cells, and drawRegion copies the buffer to the
 * screen across its seams.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//tile地图类
public class TileMap extends Frame {
    /**
     * This value is both the no-tile index and the mask that selects tile-index bits. getCell
     * returns it for cells outside the map or outside every block.
     */
    private short transparentCell = 0x1FFF;
    
    private byte shiftBits = 9;
    private byte maskBits = 0xf;
	
    private Image buffer;
	//实现缓冲区
    private Graphics bufferGraphics;
    byte cellWidth;
    byte cellHeight;
    byte tilesPerRow;
    int bufferWidth;
    int bufferHeight;
    int columns;
    int rows;
    int pixelWidth;
    int pixelHeight;
    
    short[] rectMinX;
    short[] rectMaxX;
    short[] rectMinY;
    short[] rectMaxY;
    /**
     * Each entry is the offset of a block's first cell in shortData. Cells are stored row by row,
     * rectRowStride wide, and the max bounds are exclusive.
     */
    int[] rectDataOffset;
    short[] rectRowStride;
    
    /**
     * When set, the next setParams redraws the whole visible range instead of only the new cells.
     */
    boolean dirty;
    private int lastStartCol, lastEndCol, lastStartRow, lastEndRow;
    private int viewX, viewY, viewRight, viewBottom;

    public boolean load(ResourceReader r) {
        // This skips the block length, which ModResource.loadRawData uses instead.
        r.readInt();
		//瓦片地图宽和高
        columns = r.readShort() & 0xffff;
        rows = r.readShort() & 0xffff;

        maskBits = r.readByte();
        if (maskBits != 0) {
            // A non-zero byte n sets the tile mask to 8192 / n - 1 and the attribute mask to n -
            // 1. For example n = 2 gives 4095 and 1, and n = 16 gives 511 and 15.
            transparentCell = (short) ((8192 / maskBits) - 1);
            --maskBits;
        }
        shiftBits = r.readByte();

        rectDataOffset = new int[r.readShort()];
        rectMinX = new short[rectDataOffset.length];
        rectMinY = new short[rectDataOffset.length];
        rectMaxX = new short[rectDataOffset.length];
        rectMaxY = new short[rectDataOffset.length];
        rectRowStride = new short[rectDataOffset.length];
        for (int i = 0; i < rectDataOffset.length; ++i) {
            rectMinX[i] = r.readShort();
            rectMinY[i] = r.readShort();
            rectMaxX[i] = r.readShort();
            rectMaxY[i] = r.readShort();
            rectRowStride[i] = (short) (rectMaxX[i] - rectMinX[i]);
            rectDataOffset[i] = r.readInt();
        }
        
        shortData = new short[r.readInt()];
        for (int i = 0; i < shortData.length; ++i) {
            shortData[i] = r.readShort();
        }
        cellWidth = r.readByte();
        cellHeight = r.readByte();
        tilesPerRow = r.readByte();
        
        pixelWidth = columns * cellWidth;
        pixelHeight = rows * cellHeight;
        
        duration = r.readShort();
        
        return duration != -1;
    }

    public void prepareBuffer() {
        // Each axis holds the view rounded up to whole cells plus one more cell, so a view
        // straddling cell edges still fits. For example a 176-pixel view with 16-pixel cells gives
        // (176 + 15) / 16 + 1 = 12 cells, or 192 pixels.
        if (buffer == null) {
			//创建缓冲区
            buffer = Image.createImage(((GameScene.viewWidth + cellWidth - 1) / cellWidth + 1) * cellWidth, ((GameScene.viewHeight + cellHeight - 1) / cellHeight + 1) * cellHeight);
            bufferGraphics = buffer.getGraphics();
            bufferWidth = buffer.getWidth();
            bufferHeight = buffer.getHeight();
        }
        invalidate();
    }

	

    public int frameWidth(int index) {
        return pixelWidth;
    }

    public int frameHeight(int index) {
        return pixelHeight;
    }

	//返回单位图块宽度
    public int getCellWidth() {
        return cellWidth;
    }
	//返回单位图块高度
    public int getCellHeight() {
        return cellHeight;
    }

    public int getCell(int column, int row) {
        if (column < 0 || column >= columns || row < 0 || row >= rows) {
            return transparentCell;
        }
		//查找包含该格的矩形区域
        for (int i = 0; i < rectDataOffset.length; ++i) {
            if (column >= rectMinX[i] && row >= rectMinY[i] && column < rectMaxX[i] && row < rectMaxY[i]) {
                // Blocks are scanned in order and the first one holding the cell wins. A block at
                // (2,1) with stride 4 and offset 100 stores cell (3,2) at 100 + 1 + 1 * 4 = 105.
                // The mask makes the result unsigned.
                return shortData[rectDataOffset[i] + (column - rectMinX[i]) + (row - rectMinY[i]) * rectRowStride[i]] & 0xffff;
            }
        }
        return transparentCell;
    }

    /**
     * 设置区域内格子的数据
     * @param x
     * @param y
     * @param width
     * @param height
     * @param bQuadMode 0：按子格（每格四个子格）设置位；否则按整格设置属性值
     * @param val
     */
	public void setCellRegion(int x, int y, int width, int height, int bQuadMode, int val) {
        if (x < 0) {
            x = 0;
        }
		//如果起点在上方，y=0
        if (y < 0) {
            y = 0;
        }
        // In quarter mode, coordinates count half cells, so the map is columns * 2 by rows * 2 and
        // each cell carries four flag bits. Negative starts are clamped to 0 and ends to the map
        // edge, and the range is then clipped to each overlapping block.
        if (bQuadMode == 0) {
            int x1;
            if ((x + width) >= (columns << 1)) {
                x1 = columns << 1;
            } else {
                x1 = width + x;
            }
			//如果不越界
            int y1;
            if ((y + height) >= (rows << 1)) {
                y1 = rows << 1;
            } else {
                y1 = height + y;
            }
            
            for (int i = 0; i < rectDataOffset.length; ++i) {
                if (GameScene.rectsOverlap(x, x1, y, y1, rectMinX[i] << 1, rectMaxX[i] << 1, rectMinY[i] << 1, rectMaxY[i] << 1)) {
					//与矩形区域求交（子格坐标）
					int x0, y0, x2, y2;
                    if (x >= (rectMinX[i] << 1)) {
                        x0 = x;
                    } else {
                        x0 = rectMinX[i] << 1;
                    }
                    if (y >= (rectMinY[i] << 1)) {
                        y0 = y;
                    } else {
                        y0 = rectMinY[i] << 1;
                    }
                    if (x1 < (rectMaxX[i] << 1)) {
                        x2 = x1;
                    } else {
                        x2 = rectMaxX[i] << 1;
                    }
                    if (y1 < (rectMaxY[i] << 1)) {
                        y2 = y1;
                    } else {
                        y2 = rectMaxY[i] << 1;
                    }
                    for (int bit, yy = y0; yy < y2; ++yy) {
                        for (bit = x0; bit < x2; ++bit) {
							int control;
							int shift, shortIdx;
                            shortIdx = rectDataOffset[i] + ((bit >> 1) - rectMinX[i]) + ((yy >> 1) - rectMinY[i]) * rectRowStride[i];
                            control = 0;
                            if ((bit & 1) != 0) {
                                control = control | 1;
                            }
                            if ((yy & 1) != 0) {
                                control = control | 2;
                            }
                            // Odd x selects the right half and odd y the lower half. The shift is
                            // shiftBits + 3 - quarter, so top-left gets the highest bit and
                            // bottom-right gets shiftBits itself. For example shiftBits 9 and
                            // half-cell (5,2) give quarter 1 and bit 11.
                            shift = 3 - control + shiftBits;
                            control = 1 << shift;
                            // A zero val clears the chosen bit, and any other value sets it.
                            if (val == 0) {
                                shortData[shortIdx] = (short) (shortData[shortIdx] & ~control);
                            } else {
                                shortData[shortIdx] = (short) (shortData[shortIdx] | control);
                            }
                        }
                    }
                }
            }
        } else {
            int x1;
			//如果不越界
            if ((x + width) >= columns) {
                x1 = columns;
            } else {
                x1 = width + x;
            }
			//如果不越界
            int y1;
            if ((y + height) >= rows) {
                y1 = rows;
            } else {
                y1 = height + y;
            }
            // In whole-cell mode, val is a new attribute value placed at shiftBits.
            val <<= shiftBits;
            for (int i = 0; i < rectDataOffset.length; ++i) {
                if (GameScene.rectsOverlap(x, x1, y, y1, rectMinX[i], rectMaxX[i], rectMinY[i], rectMaxY[i])) {
					int x0, y0, x2, y2;
                    if (x >= rectMinX[i]) {
                        x0 = x;
                    } else {
                        x0 = rectMinX[i];
                    }
                    if (y >= rectMinY[i]) {
                        y0 = y;
                    } else {
                        y0 = rectMinY[i];
                    }
                    if (x1 < rectMaxX[i]) {
                        x2 = x1;
                    } else {
                        x2 = rectMaxX[i];
                    }
                    if (y1 < rectMaxY[i]) {
                        y2 = y1;
                    } else {
                        y2 = rectMaxY[i];
                    }
					
                    for (int yy = y0; yy < y2; ++yy) {
                        for (int bit = x0; bit < x2; ++bit) {
							int shortIdx;
                            shortIdx = rectDataOffset[i] + (bit - rectMinX[i]) + (yy - rectMinY[i]) * rectRowStride[i];
                            // Masking with transparentCell keeps only the tile index, which clears
                            // the transform bits and the old attribute bits before val is merged
                            // in.
                            shortData[shortIdx] = (short) (shortData[shortIdx] & transparentCell);
                            shortData[shortIdx] = (short) (shortData[shortIdx] | val);
                        }
                    }
                }
            }
        }
    }

    public byte getCellBits(int column, int row) {
        // A shiftBits of -1 means the map has no attribute bits. Out-of-map cells read the
        // attributes held in transparentCell, so with shiftBits 9 and maskBits 15 they give 0x1FFF
        // >> 9 & 15 = 15.
        if (shiftBits == -1) {
            return 0;
        }
        return (byte) ((getCell(column, row) >> shiftBits) & maskBits);
    }

    public void invalidate() {
        dirty = true;
    }

    public void setParams(int x, int y, int width, int height, int prevX, int prevY, int bgColor, int noRotImage, int flipImage) {
        viewX = x;
        viewY = y;
        viewRight = width;
        viewBottom = height;

        // The width and height arguments act as the view's right and bottom edges. Subtracting the
        // map origin prevX, prevY gives cell indices relative to the map.
        int startCol = (x - prevX) / cellWidth;
        int startRow = (y - prevY) / cellHeight;
        int endCol = (width - prevX) / cellWidth;
        int endRow = (height - prevY) / cellHeight;

        if (dirty) {
            redrawRegion(startCol, startRow, endCol, endRow, bgColor, noRotImage, flipImage);
            lastStartCol = startCol;
            lastEndCol = endCol;
            lastStartRow = startRow;
            lastEndRow = endRow;
            dirty = false;
        } else {
            // Only the columns that scrolled into view are redrawn. Moving left redraws startCol
            // up to lastStartCol - 1, and otherwise lastEndCol + 1 up to endCol. For example going
            // from 3..14 to 4..15 redraws column 15 alone, into the wrapped slot the old column
            // used.
            if (lastStartCol != startCol || lastEndCol != endCol) {
				int startCol_fix, endCol_fix;
                if (lastStartCol >= startCol && lastEndCol >= endCol) {
                    startCol_fix = startCol;
                    endCol_fix = lastStartCol - 1;
                } else {
                    startCol_fix = lastEndCol + 1;
                    endCol_fix = endCol;
                }
				redrawRegion(startCol_fix, startRow, endCol_fix, endRow, bgColor, noRotImage, flipImage);
                lastStartCol = startCol;
                lastEndCol = endCol;
            }
			
            if (lastStartRow != startRow || lastEndRow != endRow) {
				int startRow_fix, endRow_fix;
                if (lastStartRow >= startRow && lastEndRow >= endRow) {
                    startRow_fix = startRow;
                    endRow_fix = lastStartRow - 1;
                } else {
                    startRow_fix = lastEndRow + 1;
                    endRow_fix = endRow;
                }
                // The row pass runs after the column range is updated, so new rows are drawn
                // across the current columns.
                redrawRegion(startCol, startRow_fix, endCol, endRow_fix, bgColor, noRotImage, flipImage);
                lastStartRow = startRow;
                lastEndRow = endRow;
            }
        }
    }

    private void redrawRegion(int startCol, int startRow, int endCol, int endRow, int bgColor, int noRotImage, int flipImage) {
        if (buffer == null) {
            return;
        }
		//缓冲区为环形，起点取模
        int bufferX0 = ((startCol * cellWidth) % bufferWidth + bufferWidth) % bufferWidth;
        int bufferY0 = ((startRow * cellHeight) % bufferHeight + bufferHeight) % bufferHeight;
        int bufferX = bufferX0;
        int bufferY = bufferY0;

        bufferGraphics.setColor(bgColor);
        for (int row = startRow; row <= endRow; ++row) {
            for (int col = startCol; col <= endCol; ++col) {
                int cell = getCell(col, row);
                int tile = cell & transparentCell;
                // Each cell is cleared to bgColor first, so empty cells cover whatever the wrapped
                // slot held before.
                bufferGraphics.fillRect(bufferX, bufferY, cellWidth, cellHeight);
                if (tile != transparentCell) {
                    // Tile n sits at column n % tilesPerRow and row n / tilesPerRow of the tile
                    // sheet. Tile 13 with 8 per row and 16-pixel cells is at (80, 16), and the
                    // cell's top three bits give the transform.
                    drawIndexed(
                        bufferGraphics, noRotImage,
                        (tile % tilesPerRow) * cellWidth, (tile / tilesPerRow) * cellHeight, cellWidth, cellHeight,
                        (cell & 0xe000) >> 13,
                        bufferX, bufferY,
                        flipImage
                    );
                }
                bufferX += cellWidth;
                if (bufferX >= bufferWidth) {
                    bufferX -= bufferWidth;
                }
            }
            bufferX = bufferX0;
            bufferY += cellHeight;
            if (bufferY >= bufferHeight) {
                bufferY -= bufferHeight;
            }
        }
    }

    public void drawRegion(Graphics g, int x, int y, int prevX, int prevY) {
        if (GameScene.viewWidth <= -viewX || viewX >= prevX + pixelWidth
            || GameScene.viewHeight <= -viewY || viewY >= prevY + pixelHeight) {
            return;
        }
		//需要填满的区域
        int sx = (viewX - prevX) % bufferWidth;
        int tx = (viewRight - prevX) % bufferWidth;

        int sy = (viewY - prevY) % bufferHeight;
        int ty = (viewBottom - prevY) % bufferHeight;
		
        // The clip stops at the map's right or bottom edge when the view reaches past it.
        g.setClip(
            x, y,
            (viewRight > prevX + pixelWidth)
                ? ((prevX + pixelWidth) - viewX)
                : GameScene.viewWidth,
            (viewBottom > prevY + pixelHeight)
                ? ((prevY + pixelHeight) - viewY)
                : GameScene.viewHeight
        );

        // When the far edge wraps below the near one, the view straddles the buffer seam and is
        // copied in two pieces on that axis. With a 192-pixel buffer, a 176-pixel view, sx 100 and
        // tx 84, buffer 100..191 fills the first 92 pixels and 0..83 fills the last 84. When both
        // axes wrap, four copies are needed.
        if (tx > sx) {
            if (ty > sy) {
                drawBuffer(g, sx, sy, GameScene.viewWidth, GameScene.viewHeight, x, y);
            } else {
                drawBuffer(g, sx, sy, GameScene.viewWidth, GameScene.viewHeight - ty, x, y);
                drawBuffer(g, sx, 0, GameScene.viewWidth, ty, x, y + GameScene.viewHeight - ty);
            }
        } else {
            if (ty > sy) {
                drawBuffer(g, sx, sy, GameScene.viewWidth - tx, GameScene.viewHeight, x, y);
                drawBuffer(g, 0, sy, tx, GameScene.viewHeight, x + GameScene.viewWidth - tx, y);
            } else {
                drawBuffer(g, sx, sy, GameScene.viewWidth - tx, GameScene.viewHeight - ty, x, y);
                drawBuffer(g, sx, 0, GameScene.viewWidth - tx, ty, x, y + GameScene.viewHeight - ty);
                drawBuffer(g, 0, sy, tx, GameScene.viewHeight - ty, x + GameScene.viewWidth - tx, y);
                drawBuffer(
                    g,
                    0, 0, tx, ty,
                    x + GameScene.viewWidth - tx,
                    y + GameScene.viewHeight - ty
                );
            }
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public void drawBuffer(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
        // A negative source start, which % yields for positions left of or above the map origin,
        // is moved to 0 and the size shrinks to match.
        if(sx<0){w+=sx;sx=0;}
        if(sy<0){h+=sy;sy=0;}
        g.drawRegion(buffer, sx,sy, w, h, 0, dx, dy, 0);
    }

	//最后一个参数为0时按子格取位
    public byte getCellValue(int x, int y, int bQuadMode) {
        // Negative pixels map to column or row -1 because integer division rounds toward zero, so
        // -5 / 16 would otherwise land in column 0.
        byte tile_cell = getCellBits(x < 0 ? -1 : x / cellWidth, y < 0 ? -1 : y / cellHeight);
        if (bQuadMode == 0) {
            int tilePixelX = x % cellWidth;
            int tilePixelY = y % cellHeight;
            byte shift = 0;
			if (tilePixelX >= (cellWidth >> 1)) {
				shift = (byte) (shift | 1);
			}
			if(tilePixelY >= (cellHeight >> 1)) {
				shift |= 2;
			}
            // This picks the quarter's flag in the same layout setCellRegion writes: top-left is
            // attribute bit 3 and bottom-right is bit 0.
            tile_cell = (byte) ((byte) (tile_cell >> (3 - shift)) & 1);
        }
        return tile_cell;
    }

    public int findEdge(int x, int y, int dir, int stepLength, int cell) {
        // Walks from (x, y) in steps of stepLength: up for dir 0, down for 1, left for 2 and right
        // for 3. It returns the coordinate where the walk stops at 0 or at the map's pixel size,
        // or 0 for any other dir. A step equal to the cell size compares whole-cell attributes
        // with cell. Any other step tests quarter flags: up and left compare them with cell, while
        // down and right continue as long as the flag is non-zero.
        if (dir == 0) {
            if (stepLength != cellHeight) {
                while (getCellValue(x, y - stepLength, 0) == cell && y > 0) {
                    y -= stepLength;
                }
                return y;
            }
            while (getCellValue(x, y - stepLength, 1) == cell && y > 0) {
                y -= stepLength;
            }
            return y;
        } else if (dir == 1) {
            if (stepLength != cellHeight) {
                while (getCellValue(x, y, 0) != 0 && y < pixelHeight) {
                    y += stepLength;
                }
                return y;
            }
            while (getCellValue(x, y, 1) == cell && y < pixelHeight) {
                y += stepLength;
            }
            return y;
        } else if (dir == 2) {
            if (stepLength != cellWidth) {
                while (getCellValue(x - stepLength, y, 0) == cell && x > 0) {
                    x -= stepLength;
                }
                return x;
            }
            while (getCellValue(x - stepLength, y, 1) == cell && x > 0) {
                x -= stepLength;
            }
            return x;
        } else if (dir == 3) {
            if (stepLength != cellWidth) {
                while (getCellValue(x, y, 0) != 0 && x < pixelWidth) {
                    x += stepLength;
                }
                return x;
            }
            while (getCellValue(x, y, 1) == cell && x < pixelWidth) {
                x += stepLength;
            }
            return x;
        }
        return 0;
    }
}
