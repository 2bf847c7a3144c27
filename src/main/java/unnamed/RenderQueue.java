/*
 * Holds one layer's scene objects and the game objects queued against it each frame, and draws in
 * three passes: queued immediate objects, then the layer's scene objects, then deferred objects.
 * Each frame expects update first, which moves scene objects and zeroes both queue counts, then
 * enqueue calls, then paint. update and paint apply the same visibility rule, so an object skipped
 * by one is skipped by the other. Scene object flags steer everything: bits 0-10 pick a layer
 * group, 0x800 marks the object shown, 0x1000 and 0x2000 make Y and X drift by velocity, and bits
 * 14-15 choose tiled (0), per-entry (0x4000) or region (0x8000) drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RenderQueue
{
    SceneObject[] objects;
    /**
     * Objects whose type bits are 0x8000, in their original order.
     */
    SceneObject[] visible;
    short[][] tileData;
    int layerId;
    /**
     * Number of live entries in drawNow and drawLater; update resets both to 0.
     */
    int drawNowCount;
    int drawLaterCount;
    /**
     * Both arrays are sized GameScene.spriteCount when setObjects runs, so at most that many
     * objects of each kind can be enqueued between updates before an
     * ArrayIndexOutOfBoundsException.
     */
    private GameObject[] drawNow;
    private GameObject[] drawLater;
    
    public RenderQueue(final int layerId) {
        this.layerId = layerId;
    }
    
    public void setObjects(final SceneObject[] objects, final short[][] tileData)
    {
        this.objects = objects;
        // The first pass records matching indices and the second copies them into an array of
        // exact size.
        final int[] visibleIds = new int[objects.length];
        int count = 0;
        for (int i = 0; i < this.objects.length; ++i) {
            if ((this.objects[i].flags & 0xC000) == 0x8000) {
                visibleIds[count++] = i;
            }
        }
        this.visible = new SceneObject[count];
        for (int j = 0; j < count; ++j) {
            this.visible[j] = this.objects[visibleIds[j]];
        }
        this.tileData = tileData;
        this.drawNow = new GameObject[GameScene.spriteCount];
        this.drawLater = new GameObject[GameScene.spriteCount];
    }
    
    public void update()
    {
        this.drawNowCount = 0;
        this.drawLaterCount = 0;
        for (int i = 0; i < this.objects.length; ++i) {
            final SceneObject sceneObject = this.objects[i];
            if (!sceneObject.isHidden()) {
                // Overlap test with strict comparisons on all four edges, so an object that only
                // touches the view's edge counts as out of view.
                final boolean inView = sceneObject.left < GameScene.viewRight && sceneObject.right > GameScene.viewLeft && sceneObject.top < GameScene.viewBottom && sceneObject.bottom > GameScene.viewTop;
                // With bit 0x2000 set, X drifts by velocityX on every update whether in view or
                // not. Otherwise X follows the camera, scaled by velocityX, only while in view,
                // and an object out of view is skipped entirely.
                if ((sceneObject.flags & 0x2000) != 0x0) {
                    sceneObject.worldX += sceneObject.velocityX;
                }
                else if (inView) {
                    sceneObject.worldX = (GameScene.viewLeft + GameScene.offsetX) * sceneObject.velocityX;
                }
                else {
                    continue;
                }
                // Y follows the same rule with bit 0x1000; an object skipped here has already had
                // its X updated.
                if ((sceneObject.flags & 0x1000) != 0x0) {
                    sceneObject.worldY += sceneObject.velocityY;
                }
                else if (inView) {
                    sceneObject.worldY = (GameScene.viewTop + GameScene.offsetY) * sceneObject.velocityY;
                }
                else {
                    continue;
                }
                // Uses the first layer item of the group given by the low 11 bits of flags.
                final Frame frame = GameScene.layerItems[GameScene.layerStart[sceneObject.flags & 0x7FF]];
                switch (sceneObject.flags & 0xC000) {
                    case 0: {
                        frame.applyData(sceneObject.data, 0);
                        break;
                    }
                    case 32768: {
                        // Passes the view edges (the sums reduce to viewRight and viewBottom), the
                        // object's top-left corner, the low byte of frameInfo and the layer index
                        // resolved from the group and frameInfo's high byte.
                        frame.setParams(GameScene.viewLeft, GameScene.viewTop, GameScene.viewLeft + GameScene.viewRight - GameScene.viewLeft, GameScene.viewTop + GameScene.viewBottom - GameScene.viewTop, sceneObject.left, sceneObject.top, sceneObject.extra, sceneObject.frameInfo & 0xFF, GameScene.resolveLayerIndex(sceneObject.flags & 0x7FF, (sceneObject.frameInfo & 0xFF00) >> 8));
                        break;
                    }
                    case 16384: {
                        final int scrollX = sceneObject.worldX >> GameScene.zoomShift;
                        final int scrollY = sceneObject.worldY >> GameScene.zoomShift;
                        // Entries are 5 shorts: x, y, then a word whose low 12 bits select the
                        // frame. The screen position is the entry position minus the scaled world
                        // position plus the view offset. Entries starting at or past the view
                        // width or height, or ending at or before 0, are skipped, and applyData
                        // gets the offset of the entry's third short.
                        for (int j = 0; j < sceneObject.data.length; j += 5) {
                            final int drawX = sceneObject.data[j + 0] - scrollX + GameScene.offsetX;
                            final int drawY = sceneObject.data[j + 1] - scrollY + GameScene.offsetY;
                            if (drawX < GameScene.viewWidth && drawY < GameScene.viewHeight) {
                                final int frameWidth = frame.frameWidth(sceneObject.data[j + 2] & 0xFFF);
                                final int frameHeight = frame.frameHeight(sceneObject.data[j + 2] & 0xFFF);
                                if (drawX + frameWidth <= 0 || drawY + frameHeight <= 0) {
                                    continue;
                                }
                                frame.applyData(sceneObject.data, j + 2);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
    
    public void enqueue(final GameObject gameObject, final boolean immediate)
    {
        // Immediate objects go to drawNow with hitbox cleared. Deferred objects go to drawLater
        // and keep this queue as hitbox only when layer >> 7 equals layerId, so layer 389 gives 3
        // and matches queue 3.
        if (immediate) {
            this.drawNow[this.drawNowCount++] = gameObject;
            gameObject.hitbox = null;
        }
        else {
            this.drawLater[this.drawLaterCount++] = gameObject;
            if (gameObject.layer >> 7 == this.layerId) {
                gameObject.hitbox = this;
            }
            else {
                gameObject.hitbox = null;
            }
        }
    }
    
    public void paint(final Graphics graphics, final int originX, final int originY)
    {
        if (this.drawNowCount > 0) {
            // sortByDepth takes an inclusive range, hence count - 1.
            GameScene.sortByDepth(this.drawNow, 0, this.drawNowCount - 1);
            for (int i = 0; i < this.drawNowCount; ++i) {
				
                final GameObject gameObj = this.drawNow[i];
                gameObj.paint(graphics);
            }
            // Slots are filled from 0 each frame, so references left by a fuller earlier frame
            // form a run just after the live ones, and clearing up to the first null releases
            // them.
            for (int j = this.drawNowCount; j < GameScene.spriteCount && this.drawNow[j] != null; ++j) {
                this.drawNow[j] = null;
            }
        }
        for (int k = 0; k < this.objects.length; ++k) {
            final SceneObject sceneObject = this.objects[k];
            if (!sceneObject.isHidden()) {
                final boolean inView = sceneObject.left < GameScene.viewRight && sceneObject.right > GameScene.viewLeft && sceneObject.top < GameScene.viewBottom && sceneObject.bottom > GameScene.viewTop;
                // Same per-axis rule as update: an axis passes if it drifts on its own or the
                // object is in view.
                if ((sceneObject.flags & 0x2000) != 0x0 || inView) {
                    if ((sceneObject.flags & 0x1000) != 0x0 || inView) {
                        final Frame frame = GameScene.layerItems[GameScene.layerStart[sceneObject.flags & 0x7FF]];
                        final int resolveLayerIndex = GameScene.resolveLayerIndex(sceneObject.flags & 0x7FF, (sceneObject.frameInfo & 0xFF00) >> 8);
                        int clipX = 0;
                        int clipY = 0;
                        int clipW = 0;
                        int clipH = 0;
                        switch (sceneObject.flags & 0xC000) {
                            case 0: {
                                // Tile the frame across every listed region that overlaps the view.
                                int tileWidth = frame.frameWidth(sceneObject.data[0]);
                                // Tile width and height must be positive, or the % below throws
                                // ArithmeticException.
                                int tileHeight = frame.frameHeight(sceneObject.data[0]);
                                // Scaled world position relative to the view's top-left corner.
                                final int scrollX = (sceneObject.worldX >> GameScene.zoomShift) - GameScene.viewLeft;
                                final int scrollY = (sceneObject.worldY >> GameScene.zoomShift) - GameScene.viewTop;
                                // Region records are four shorts from index 3: left, top, right
                                // and bottom in world coordinates.
                                for (int l = 3; l < sceneObject.data.length; l += 4) {
                                    if (sceneObject.data[l + 0] < GameScene.viewRight && sceneObject.data[l + 1] < GameScene.viewBottom && sceneObject.data[l + 2] > GameScene.viewLeft && sceneObject.data[l + 3] > GameScene.viewTop) {
                                        // Clip rectangle in view coordinates: its start is clamped
                                        // at 0 and its end is the nearer of the region's and the
                                        // view's right or bottom edge.
                                        clipX = sceneObject.data[l + 0] - GameScene.viewLeft;
                                        if (clipX < 0) {
                                            clipX = 0;
                                        }
                                        clipY = sceneObject.data[l + 1] - GameScene.viewTop;
                                        if (clipY < 0) {
                                            clipY = 0;
                                        }
                                        clipW = ((GameScene.viewRight <= sceneObject.data[l + 2]) ? (GameScene.viewRight - GameScene.viewLeft - clipX) : (sceneObject.data[l + 2] - GameScene.viewLeft - clipX));
                                        clipH = ((GameScene.viewBottom <= sceneObject.data[l + 3]) ? (GameScene.viewBottom - GameScene.viewTop - clipY) : (sceneObject.data[l + 3] - GameScene.viewTop - clipY));
                                        graphics.setClip(originX + clipX, originY + clipY, clipW, clipH);
                                        // Sets the tile phase so tiles line up with the object's
                                        // edge and scroll. Java's % keeps the sign of the
                                        // dividend, so a start of -37 with 16-pixel tiles wraps to
                                        // -5 and the first tile begins 5 pixels before the view
                                        // edge. A positive start while scrolled moves back one
                                        // tile so the clip's leading edge stays covered.
                                        int startX = sceneObject.data[l + 0] - (GameScene.viewLeft + GameScene.offsetX) - (sceneObject.data[l + 0] - sceneObject.left + scrollX - GameScene.offsetX) % tileWidth;
                                        if (startX <= 0) {
                                            startX %= tileWidth;
                                        }
                                        else if (scrollX != 0) {
                                            startX -= tileWidth;
                                        }
                                        int drawX = startX + GameScene.offsetX;
                                        int startY = sceneObject.data[l + 1] - (GameScene.viewTop + GameScene.offsetY) - (sceneObject.data[l + 1] - sceneObject.top + scrollY - GameScene.offsetY) % tileHeight;
                                        if (startY <= 0) {
                                            startY %= tileHeight;
                                        }
                                        else if (scrollY != 0) {
                                            startY -= tileHeight;
                                        }
                                        int firstY = startY + GameScene.offsetY;
                                        int drawY = 0;
                                        final int endX = clipX + clipW;
                                        final int endY = clipY + clipH;
                                        // Draws a grid of tiles from the phased start until both
                                        // clip ends are passed; the clip set above trims the
                                        // partial tiles.
                                        while (drawX < endX) {
                                            drawY = firstY;
                                            while (drawY < endY) {
                                                frame.drawPacked(graphics, originX + drawX, originY + drawY, sceneObject.data, 0, sceneObject.extra, sceneObject.frameInfo & 0xFF, resolveLayerIndex);
                                                drawY += tileHeight;
                                            }
                                            drawX += tileWidth;
                                        }
                                    }
                                }
                                continue;
                            }
                            case 16384: {
                                // Clips to the intersection of the object's bounds with the view.
                                if (sceneObject.left <= GameScene.viewLeft) {
                                    clipX = 0;
                                }
                                else {
                                    clipX = sceneObject.left - GameScene.viewLeft;
                                }
                                clipW = ((sceneObject.right >= GameScene.viewRight) ? (GameScene.viewRight - GameScene.viewLeft - clipX) : (sceneObject.right - GameScene.viewLeft - clipX));
                                if (sceneObject.top <= GameScene.viewTop) {
                                    clipY = 0;
                                }
                                else {
                                    clipY = sceneObject.top - GameScene.viewTop;
                                }
                                clipH = ((sceneObject.bottom >= GameScene.viewBottom) ? (GameScene.viewBottom - GameScene.viewTop - clipY) : (sceneObject.bottom - GameScene.viewTop - clipY));
                                graphics.setClip(originX + clipX, originY + clipY, clipW, clipH);
                                final int scrollX = sceneObject.worldX >> GameScene.zoomShift;
                                final int scrollY = sceneObject.worldY >> GameScene.zoomShift;
                                // Walks the entries as update does, drawing each visible entry
                                // with the data offset of its third short.
                                for (int index = 0; index < sceneObject.data.length; index += 5) {
                                    final int drawX = sceneObject.data[index + 0] - scrollX + GameScene.offsetX;
                                    final int drawY = sceneObject.data[index + 1] - scrollY + GameScene.offsetY;
                                    if (drawX < GameScene.viewWidth && drawY < GameScene.viewHeight) {
                                        final int frameWidth = frame.frameWidth(sceneObject.data[index + 2] & 0xFFF);
                                        final int frameHeight = frame.frameHeight(sceneObject.data[index + 2] & 0xFFF);
                                        if (drawX + frameWidth <= 0 || drawY + frameHeight <= 0) {
                                            continue;
                                        }
                                        frame.drawPacked(graphics, originX + drawX, originY + drawY, sceneObject.data, index + 2, sceneObject.extra, sceneObject.frameInfo & 0xFF, resolveLayerIndex);
                                    }
                                }
                                continue;
                            }
                            case 32768: {
                                // Draw position is the object's top-left corner minus its scaled
                                // world position plus the view offset, clamped at 0 on each axis.
                                int regionX = sceneObject.left - (sceneObject.worldX >> GameScene.zoomShift) + GameScene.offsetX;
                                if (regionX < 0) {
                                    regionX = 0;
                                }
                                int regionY = sceneObject.top - (sceneObject.worldY >> GameScene.zoomShift) + GameScene.offsetY;
                                if (regionY < 0) {
                                    regionY = 0;
                                }
                                frame.drawRegion(graphics, originX + regionX, originY + regionY, sceneObject.left, sceneObject.top);
                                continue;
                            }
                        }
                    }
                }
            }
        }
        // Restores a full-screen clip so deferred objects are not cut by the last scene object's
        // clip.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.drawLaterCount > 0) {
            // Deferred objects are sorted, drawn and cleared the same way as the immediate ones.
            GameScene.sortByDepth(this.drawLater, 0, this.drawLaterCount - 1);
            for (int i = 0; i < this.drawLaterCount; ++i) {
                final GameObject gameObject = this.drawLater[i];
                gameObject.paint(graphics);
            }
            for (int j = this.drawLaterCount; j < GameScene.spriteCount && this.drawLater[j] != null; ++j) {
                this.drawLater[j] = null;
            }
        }
    }
}
