/*
 * Holds an RGB image shown at a screen position for a set number of frames. setData supplies the
 * buffers, setPosition places the image and arms it, and draw paints it each frame while counting
 * down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Layer {
    short[] pixels = null;
    short[] indexData = null;
    int[] rgbData;
    int width;
    int height;
    int posX;
    int posY;
    int anchor;
    int visibleFrames;

    public Layer() {
    }

    public void setData(short[] pixelData, short[] indices, int[] rgb) {
        pixels = pixelData;
        indexData = indices;
        rgbData = rgb;
    }

    /**
     * frames is the frame count: 0 leaves the layer hidden with its old position, and a negative
     * count shows it until reset. Bits 0x40 and 0x80 of flags add half the screen width and half
     * the screen height, and its low 6 bits are the anchor.
     */
    public void setPosition(int x, int y, int flags, int frames) {
        visibleFrames = frames;
        if (visibleFrames != 0) {
            if ((flags & 64) != 0) {
                x += GameScreen.screenWidth / 2;
            }

            if ((flags & 128) != 0) {
                y += GameScreen.screenHeight / 2;
            }

            posX = x;
            posY = y;
            anchor = flags & 63;
        }

    }

    public void draw(Graphics g) {
        if (visibleFrames != 0) {
            if (pixels != null && rgbData != null && width > 0 && height > 0) {
                // In state 6 on screen 4, a black band is filled before the image is drawn.
                if (CharacterSelect.state == 6 && GameScreen.instance.currentScreen == 4) {
                    g.setColor(0);
                    g.fillRect(0, 198, 432, 38);
                }

                drawImage(g, posX, posY, anchor);
                if (visibleFrames > 0) {
                    --visibleFrames;
                }
            }
        }
    }

    public void reset() {
        pixels = null;
        indexData = null;
        rgbData = null;
        width = 0;
        height = 0;
        visibleFrames = 0;
    }

    /**
     * Anchor bits match the Graphics constants: RIGHT (8) and HCENTER (1) shift x left by the full
     * or half width, and BOTTOM (32) and VCENTER (2) shift y up the same way. drawRGB processes
     * alpha, with a scan length equal to the width.
     */
    public void drawImage(Graphics g, int x, int y, int anchor) {
        if (pixels != null && rgbData != null && width > 0 && height > 0) {
            if ((anchor & 8) != 0) {
                x -= width;
            } else if ((anchor & 1) != 0) {
                x -= width >> 1;
            }

            if ((anchor & 32) != 0) {
                y -= height;
            } else if ((anchor & 2) != 0) {
                y -= height >> 1;
            }

            g.drawRGB(rgbData, 0, width, x, y, width, height, true);
        }
    }
}
