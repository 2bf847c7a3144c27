/*
 * Base for loadable .mod resources. The static load picks a subclass from the flag byte, lets it
 * parse its own block, then reads optional inline pixel data and extra palettes before building
 * images. Images are kept one per palette, and palette 0 is read from rawData through
 * GameScene.readPalette. rawData can be fetched again later from the .mod file or an external .md0
 * file, so loadImages, releaseImage and dispose can build and drop images for single palettes on
 * demand.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ModResource {
    Image[] images;
    int[][] palettes;
    byte[] rawData;
    byte flags;
    byte type;
    short[] shortData;
    
    public static ModResource load(String name, int index, boolean typed, boolean create) {
		int size;
        ResourceReader r = new ResourceReader(name + ".mod");
        ModResource mod = null;
        //标识符
		// 0-1: 类型
		// 01 Tile Map
		// 10 Sprite
		// 其它 帧
		// 4: 是否外部PNG图像(.md1)
		// 5: 是否外部imgRaw(.md0)
		// 6: 是否存在pltRaw
		
        byte flag = r.readByte();
        // With create set, the low two flag bits pick TileMap (1), CellSprite (2) or Frame (0 or
        // 3). Without it a TileLayer is made whatever the flags say.
        if (create) {
            switch (flag & 3) {
                case 1:
                    mod = new TileMap();
                    break;
                case 2:
                    mod = new CellSprite();
                    break;
                case 0:
                default:
                    mod = new Frame();
                    break;
            }
        } else {
            mod = new TileLayer();
        }
        mod.flags = flag;
        mod.type = (byte)(flag & 7);
		
        // A true result skips both the inline data and the palettes and leaves images null, so
        // loadImages then does nothing.
        boolean empty = mod.load(r);
        if (!empty) {
			if((flag & 0x20) == 0){
				mod.rawData = new byte[r.readInt()];
				r.readInto(mod.rawData);
			}
            if ((flag & 0x40) != 0) {
                // Slot 0 stays empty here and is filled later from rawData. Each extra palette
                // holds size / 3 opaque RGB entries followed by alpha bytes for the first size_a
                // entries. For example size 48 and size_a 2 give 16 colours with the first two
                // alphas replaced.
                mod.palettes = new int[r.readByte() + 1][];
                if (mod.palettes.length > 1) {
                    size = r.readShort();//plt
					int size_a = r.readShort();
                    for (int pal = 1; pal < mod.palettes.length; pal++) {
                        mod.palettes[pal] = new int[size / 3];
                        for (int p = 0; p < mod.palettes[pal].length; p++) {
                            mod.palettes[pal][p] = (255 << 24) | ((r.readByte() & 255) << 16) | ((r.readByte() & 255) << 8) | (r.readByte() & 255);
                        }
						for (int m = 0; m < size_a; m++) {
							mod.palettes[pal][m] = ((r.readByte()&255) << 24) | (mod.palettes[pal][m] & 0xFFFFFF);
						}
                    }
                }
                mod.images = new Image[mod.palettes.length];
            } else {
                mod.images = new Image[1];
            }
        }
        r.close();
        r = null;
        if (!empty) {
            if (index != -1) {
                //外部PNG图像不使用调色板
                if ((flag & 0x20) != 0 && (flag & 0x10) != 0) {
                    mod.palettes = null;
                }
                mod.loadImages(name, index, false);
            }
            // rawData is kept only for a non-create load with several palettes, and loadRawData
            // can fetch it again later.
            if (create || mod.palettes == null || mod.palettes.length == 1) {
                mod.rawData = null;
            }
        }
        return mod;
    }
	
	public void loadRawData(String name){
		if (rawData != null) {
            return;
        }
        if ((flags & 0x20) != 0) {//只加载rawData
            if ((flags & 0x10) == 0) {
                rawData = ResourceReader.readAllBytes(name + ".md0");
            }
        } else {
            // The inline raw block follows the flag byte and the subclass block. That block's
            // leading int is its length, so skipping 1 and then that length reaches the raw block.
            ResourceReader in = new ResourceReader(name + ".mod");
            in.skip(1);
            in.skip(in.readInt());
            rawData = new byte[in.readInt()];
            in.readInto(rawData);
            in.close();
            in = null;
        }
	}
    
    public void loadImages(String name, int index, boolean force) {
        if (index < 0 || images == null) {
            return;
        }
        // Unless forced, the method returns early when the requested image already exists, or when
        // every image exists for an index past the palettes.
        if (force != true) {
            if (palettes == null) {
                if (images[0] != null) {
                    return;
                }
            } else if (index < palettes.length) {
                if (images[index] != null) {
                    return;
                }
            } else {
                boolean allLoaded = true;
                for (int i = 0; i < images.length; i++) {
                    if (images[i] == null) {
                        allLoaded = false;
                    }
                }
                if (allLoaded) {
                    return;
                }
            }
        } else if (force != true && index < palettes.length && images[index] != null) {
            return;
        }
        boolean bOutPng = (flags & 0x10) != 0;
		// Without raw data, only an external PNG can still be loaded.
		if (rawData == null) {
			if(name != null){
				loadRawData(name);
			}
            if (rawData == null && !bOutPng) {
                return;
            }
        }
        if (palettes == null) {
            if (force == true || images[0] == null) {
               if(bOutPng && (flags & 0x20) != 0){
				   images[0] = GameScene.loadImage(name + ".md1");
			   }
			   else{
				   images[0] = GameScene.loadImageWithPalette(rawData, bOutPng, null, (flags & 8) != 0);
			   }
            }
        } else {
            if (palettes[0] == null) {
                palettes[0] = GameScene.readPalette(rawData, (flags & 8) != 0);
            }
            // An index at or past the palette count builds every image, the same convention
            // releaseImage uses for releasing.
            if (index >= palettes.length) {
                for (index = 0; index < palettes.length; index++) {
                    if (force == true || images[index] == null) {
                        images[index] = GameScene.loadImageWithPalette(rawData, bOutPng, palettes[index], (flags & 8) != 0);
                    }
                }
            } else if (force == true || images[index] == null) {
                images[index] = GameScene.loadImageWithPalette(rawData, bOutPng, palettes[index], (flags & 8) != 0);
            }
        }
    }
    
    public void releaseImage(int index) {
        if (palettes == null) {
            images[0] = null;
        } else if (index < palettes.length && index >= 0) {
            images[index] = null;
        } else {
            for (index = 0; index < palettes.length; index++) {
                images[index] = null;
            }
        }
    }
    
    public abstract boolean load(ResourceReader resourceReader);
    
    public void dispose() {
        if (images != null) {
            // An index of 256 falls outside any palette range built from a one-byte count plus
            // one, so releaseImage clears every slot.
            releaseImage(256);
            images = null;
        }
        palettes = null;
        rawData = null;
        shortData = null;
    }
    
    public void drawPart(Graphics g, int palette, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY) {
        if (images[palette] == null) {
            if ((flags & 0x80) != 0) {}
        } else {
            g.drawRegion(images[palette], srcX, srcY, width, height, transform, dstX, dstY, 0);
        }
    }
}
