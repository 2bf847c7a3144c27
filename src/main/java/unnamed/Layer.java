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

    public void setData(short[] param1, short[] param2, int[] param3) {
        pixels = param1;
        indexData = param2;
        rgbData = param3;
    }

    /**
     * param4 is the frame count: 0 leaves the layer hidden with its old position, and a negative
     * count shows it until reset. Bits 0x40 and 0x80 of param3 add half the screen width and half
     * the screen height, and its low 6 bits are the anchor.
     */
    public void setPosition(int param1, int param2, int param3, int param4) {
        visibleFrames = param4;
        if (visibleFrames != 0) {
            if ((param3 & 64) != 0) {
                param1 += GameScreen.screenWidth / 2;
            }

            if ((param3 & 128) != 0) {
                param2 += GameScreen.screenHeight / 2;
            }

            posX = param1;
            posY = param2;
            anchor = param3 & 63;
        }

    }

    public void draw(Graphics param1) {
        if (visibleFrames != 0) {
            if (pixels != null && rgbData != null && width > 0 && height > 0) {
                // In state 6 on screen 4, a black band is filled before the image is drawn.
                if (CharacterSelect.state == 6 && GameScreen.instance.currentScreen == 4) {
                    param1.setColor(0);
                    param1.fillRect(0, 198, 432, 38);
                }

                drawImage(param1, posX, posY, anchor);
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
    public void drawImage(Graphics param1, int param2, int param3, int param4) {
        if (pixels != null && rgbData != null && width > 0 && height > 0) {
            if ((param4 & 8) != 0) {
                param2 -= width;
            } else if ((param4 & 1) != 0) {
                param2 -= width >> 1;
            }

            if ((param4 & 32) != 0) {
                param3 -= height;
            } else if ((param4 & 2) != 0) {
                param3 -= height >> 1;
            }

            param1.drawRGB(rgbData, 0, width, param2, param3, width, height, true);
        }
    }
}
