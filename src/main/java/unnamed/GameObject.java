/*
 * Collision and placement logic for scene objects: it builds world-space hit boxes from packed
 * sprite data and tests them against other entities, tile maps and the shape lists of the hitbox
 * render queue. It snaps the object's position onto the edges it finds and spawns child objects
 * from script operands. getCollisionRects is the hub: most queries fetch boxes through it. Its two
 * caches, one for mask 240 and one for mask 15, stay valid only until the position changes, so
 * every method that writes posX or posY either clears them or shifts the cached coordinates in
 * place. Positions are kept shifted left by GameScene.zoomShift, while boxes and probe points use
 * the unshifted scale. Script-driven methods read operands from a short array at a stream index
 * and consume only the operands their flags call for.
 */
package unnamed;

public class GameObject extends Sprite
{

    /**
     * Any move makes both cached box arrays stale, so they are dropped and rebuilt on the next
     * getCollisionRects call.
     */
    public void setPosition(int x, int y, boolean convertToFixed)
    {
        super.setPosition(x, y, convertToFixed);
        cachedRects240 = null;
        cachedRects15 = null;
    }

    /**
     * Same cache invalidation as setPosition, for relative moves.
     */
    public void translate(int dx, int dy)
    {
        super.translate(dx, dy);
        cachedRects240 = null;
        cachedRects15 = null;
    }

    /**
     * Scans the entity slot range of the first regionTable triple that matches the target id. It
     * reports a hit against entities that pass isAncestorId and share bit 7 of layer with this
     * object. Mode bits: 4 tests a point instead of own boxes; 2 selects own mask 15 over 240; 1
     * does the same for the other object's boxes; 8 keeps scanning for every hit; 0x10 records hit
     * slots in activeIds; 0x20 and 0x40 write the box numbers of the first hit into variables.
     * Without 0x10, the first hit returns true even when 8 is set.
     */
    public boolean checkWithArg(short script[], int mode, int stream)
    {
        int ownMask = -1;
        // Point mode leaves ownMask at -1. For example, mode 2 picks own mask 15 and other mask
        // 240, and mode 5 tests a point against the others' mask-15 boxes.
        if((mode & 4) == 0)
            ownMask = (mode & 2) == 0 ? 240 : 15;
        int otherMask = (mode & 1) == 0 ? 240 : 15;
        boolean findAll = (mode & 8) != 0;
        boolean collect = (mode & 0x10) != 0;
        int targetId = script[stream++];
        // The operand stream must be the scene's shared extraData array itself. Identity, not
        // content, is compared, and any other array yields false after the id has been read.
        if(script != GameScene.extraData)
            return false;
        int ownRects[] = null;
        int pointX = 0;
        int pointY = 0;
        if(ownMask != -1)
        {
            ownRects = getCollisionRects(ownMask);
            if(ownRects == null || ownRects == GameUtil.NO_RECTS)
                return false;
        } else
        {
            // Probe point in the unshifted scale: the origin plus the two offsets that follow the
            // id.
            pointX = (posX >> GameScene.zoomShift) + script[stream++];
            pointY = (posY >> GameScene.zoomShift) + script[stream++];
        }
        // Script ids are relative; adding the first tile count turns them into the absolute ids
        // that regionTable and objectId use.
        targetId += GameScene.tileCounts[0];
        // Results of an earlier call are discarded before the scan.
        activeCount = 0;
        int region = -1;
        // regionTable holds triples: an id to match, then the first slot and the exclusive end
        // slot of the entity range to scan.
        for(int entry = 0; entry < GameScene.regionTable.length; entry += 3)
        {
            if(!isAncestorId(targetId, GameScene.regionTable[entry]))
                continue;
            region = entry + 1;
            break;
        }

        // With no matching triple, no entity can be a candidate.
        if(region < 0)
            return false;
        if(ownMask == -1)
        {
            for(short slot = GameScene.regionTable[region]; slot < GameScene.regionTable[region + 1]; slot++)
            {
                GameObject other = GameScene.entities[slot];
                // Skips empty slots, this object itself, objects whose layer bit 7 differs and
                // objects that fail the id family test.
                if(other == null || other == this || (other.layer >> 7) != (layer >> 7) || !isAncestorId(other.objectId, targetId))
                    continue;
                int otherRects[] = other.getCollisionRects(otherMask);
                if(otherRects == null || otherRects == GameUtil.NO_RECTS)
                    continue;
                for(int rect = 0; rect < otherRects.length; rect += 4)
                {
                    // Boxes are stored as left, top, right, bottom, so width and height are
                    // derived here for pointInRect.
                    if(!GameScene.pointInRect(otherRects[rect], otherRects[rect + 1], otherRects[rect + 2] - otherRects[rect], otherRects[rect + 3] - otherRects[rect + 1], pointX, pointY))
                        continue;
                    // Only the first hit writes output variables, so in find-all mode their
                    // operands are never consumed.
                    if(!findAll)
                    {
                        if((mode & 0x20) != 0)
                            variables[script[stream++]] = -1;
                        if((mode & 0x40) != 0)
                            variables[script[stream++]] = (short)(rect / 4);
                    }
                    if(!collect)
                        return true;
                    activeIds[activeCount++] = slot;
                    if(!findAll)
                        return true;
                    // One entry per entity: stop testing this entity's boxes once it is recorded.
                    break;
                }

            }

        } else
        {
            for(short slot = GameScene.regionTable[region]; slot < GameScene.regionTable[region + 1]; slot++)
            {
                GameObject other = GameScene.entities[slot];
                // Unlike the point branch, this branch also skips slots whose objectId is -1, the
                // value reset leaves.
                if(other == null || other == this || other.objectId == -1 || (other.layer >> 7) != (layer >> 7) || !isAncestorId(other.objectId, targetId))
                    continue;
                int otherRects[] = other.getCollisionRects(otherMask);
                if(otherRects == null || otherRects == GameUtil.NO_RECTS)
                    continue;
                // Cleared once this entity is recorded, so the outer own-box loop also exits and
                // the scan moves to the next entity.
                boolean searching = true;
                for(int ownRect = 0; ownRect < ownRects.length; ownRect += 4)
                {
                    int otherRect = 0;
                    while(otherRect < otherRects.length) 
                    {
                        // rectsOverlap takes each box as left, right, top, bottom, hence the
                        // interleaved indices.
                        if(!GameScene.rectsOverlap(ownRects[ownRect], ownRects[ownRect + 2], ownRects[ownRect + 1], ownRects[ownRect + 3], otherRects[otherRect], otherRects[otherRect + 2], otherRects[otherRect + 1], otherRects[otherRect + 3]))
                        {
                            otherRect += 4;
                        } else
                        {
                            if(!findAll)
                            {
                                if((mode & 0x20) != 0)
                                    variables[script[stream++]] = (short)(ownRect / 4);
                                if((mode & 0x40) != 0)
                                    variables[script[stream++]] = (short)(otherRect / 4);
                            }
                            if(collect)
                            {
                                activeIds[activeCount++] = slot;
                                if(!findAll)
                                    return true;
                                searching = false;
                                break;
                            } else
                            {
                                return true;
                            }
                        }
                    }
                    if(!searching)
                        break;
                }

            }

        }
        // activeCount can only be positive here in collect-and-find-all mode; every other kind of
        // hit has already returned true.
        if(activeCount > 0)
            return true;
        return false;
    }

/**
 * Builds the object's boxes for one nibble mask (240 or 15) as a flat array of left, top, right,
 * bottom quadruples in the unshifted world scale, and caches the result per mask. Returns null
 * with no map or with index -1. Returns the NO_RECTS marker when neither the sequence entry nor
 * the tile frame defines boxes for the mask; callers treat both results as no boxes.
 */
public int[] getCollisionRects(int mask)
{
    if(map == null || index == -1)
        return null;
    // A cached array is returned as is. Callers that move the object either clear it or shift it
    // in place, as findNearestCollider and resolveRectOverlap do.
    if(mask == 15 && cachedRects15 != null)
        return cachedRects15;
    if(mask == 240 && cachedRects240 != null)
        return cachedRects240;
    // The second byte of a record packs two box counts: the high nibble counts mask-240 boxes and
    // the low nibble counts mask-15 boxes.
    int count = map.extraData[sequenceOffset + 1] & mask;
    int shiftX = 0;
    int shiftY = 0;
    // Low three bits of flags: 2 negates x, 1 negates y, 4 swaps the axes.
    int transform = flags & 7;
    byte data[];
    int pos;
    if(count == 0)
    {
        // the sequence entry has no boxes for this mask: use the tile's frame data
        int frameStart = map.commandOffsets[tileId] & 0xffff;
        // Same count packing as the sequence record.
        count = map.commandData[frameStart + 1] & mask;
        // Caching NO_RECTS spares later calls this lookup until the next move.
        if(count == 0)
        {
            if(mask == 15)
                cachedRects15 = NO_RECTS;
            else
            if(mask == 240)
                cachedRects240 = NO_RECTS;
            return NO_RECTS;
        }
        // Frame boxes are relative to the frame, so the object's frame offset is transformed like
        // the boxes and added to the origin.
        shiftX = offsetX;
        shiftY = offsetY;
        if((transform & 2) != 0)
            shiftX = -shiftX;
        if((transform & 1) != 0)
            shiftY = -shiftY;
        if((transform & 4) != 0)
        {
            int swap = shiftY;
            shiftY = shiftX;
            shiftX = swap;
        }
        // From here on, the frame boxes use a transform that GameScene.scrambleIndex combines from
        // flags bits 28 to 30 and the object's own bits; the offset above used the unmodified
        // bits.
        transform = GameScene.scrambleIndex(flags >> 28 & 7, transform);
        data = map.commandData;
        // Boxes follow a two-byte header and a block of six-byte entries whose count is the first
        // byte. Mask-240 boxes come first, so mask-15 boxes start after the high-nibble count
        // times five bytes. For example, a first byte of 2 and a count byte of 0x21 put the single
        // mask-15 box at offset 2 + 12 + 10 = 24.
        pos = frameStart + 2 + (data[frameStart] & 0xff) * 6;
        // Shifts the mask-240 count down so count is a plain box number.
        if(mask == 240)
            count >>= 4;
        else
            pos += ((data[frameStart + 1] & 0xf0) >> 4) * 5;
    } else
    {
        data = map.extraData;
        // Same layout as the frame data, read from the sequence record.
        pos = sequenceOffset + 2 + (data[sequenceOffset] & 0xff) * 6;
        if(mask == 240)
            count >>= 4;
        else
            pos += ((data[sequenceOffset + 1] & 0xf0) >> 4) * 5;
    }
    // Box origin in the unshifted scale, including the frame offset in the fallback case.
    int originX = (posX >> GameScene.zoomShift) + shiftX;
    int originY = (posY >> GameScene.zoomShift) + shiftY;
    int rects[] = new int[count << 2];
    // each box record is 5 bytes: packed x/y offsets, then width and height
    for(int box = 0; box < count; box++)
    {
        int rx = ResourceReader.unpack12Signed(data, pos);
        int ry = ResourceReader.unpack12LowSigned(data, pos);
        int rw = data[pos + 3] & 0xff;
        int rh = data[pos + 4] & 0xff;
        // Mirroring negates the offset and then subtracts the extent, so the box keeps its size on
        // the far side. With origin 20, rx 2 and rw 6, the box spans 22 to 28; mirrored, it spans
        // 12 to 18.
        if((transform & 2) != 0)
            rx = -rx;
        if((transform & 1) != 0)
            ry = -ry;
        // With the axis swap, the offsets trade places and each mirror subtracts the extent that
        // now lies along its axis (rh along x, rw along y). This matches the swapped width and
        // height written below.
        if((transform & 4) != 0)
        {
            int swap = ry;
            ry = rx;
            rx = swap;
            if((transform & 2) != 0)
                ry -= rw;
            if((transform & 1) != 0)
                rx -= rh;
        } else
        {
            if((transform & 2) != 0)
                rx -= rw;
            if((transform & 1) != 0)
                ry -= rh;
        }
        rects[box << 2] = originX + rx;
        rects[(box << 2) + 1] = originY + ry;
        // Right and bottom are stored as absolute coordinates, not sizes.
        rects[(box << 2) + 2] = rects[box << 2] + ((transform & 4) != 0 ? rh : rw);
        rects[(box << 2) + 3] = rects[(box << 2) + 1] + ((transform & 4) != 0 ? rw : rh);
        pos += 5;
    }

    // Only the two standard masks are cached; any other mask is rebuilt on each call.
    if(mask == 15)
        cachedRects15 = rects;
    else
    if(mask == 240)
        cachedRects240 = rects;
    return rects;
}

/**
 * Alias for trySlide with the same arguments.
 */
public boolean checkRegion(int mode, int tileMode, int dx, int dy)
{
    return trySlide(mode, tileMode, dx, dy);
}

/**
 * Alias for resolveCollision.
 */
public short queryShort(int mode, int dx, int dy)
{
    return resolveCollision(mode, dx, dy);
}

/**
 * Alias for findNearestCollider.
 */
public short queryShortAlt(int mode, int dx, int dy)
{
    return findNearestCollider(mode, dx, dy);
}

/**
 * Probes the tile maps of the hitbox's hidden items at the origin plus (dx, dy) for the cell value
 * in the low nibble of cellSpec, stopping at the first map that has it. On a hit with mode 64 or
 * above, findEdge moves the probe coordinate onto a cell edge: 0x40 and 0x80 choose a vertical
 * search, 0x100 and 0x200 a horizontal one. Bit 0x400 then writes the result back into the
 * position. Returns whether the cell value was found, and false without a hitbox.
 */
public boolean trySlide(int mode, int cellSpec, int dx, int dy)
{
    short found = -1;
    if(hitbox == null)
        return false;
    // Bit 0 of the high part is passed to getCellValue. When the whole high part is zero, the edge
    // searches step in half cells.
    int wholeCells = cellSpec >> 4;
    int cell = cellSpec & 0xf;
    int cellWidth = 1;
    int cellHeight = 1;
    int x = (posX >> GameScene.zoomShift) + dx;
    int y = (posY >> GameScene.zoomShift) + dy;
    TileMap tilemap = null;
    SceneObject item = null;
    for(int n = 0; n < hitbox.visible.length; n++)
    {
        item = hitbox.visible[n];
        if(item.isHidden())
        {
            // Each hidden item names, through its low eleven flag bits, the layer whose first item
            // is its tile map.
            tilemap = (TileMap)GameScene.layerItems[GameScene.layerStart[item.flags & 0x7ff]];
            short value = tilemap.getCellValue(x - item.left, y - item.top, wholeCells & 1);
            if(value == cell)
            {
                found = value;
                cellWidth = tilemap.getCellWidth();
                cellHeight = tilemap.getCellHeight();
                // The probe switches to map-local coordinates here, and the edge searches below
                // work in them.
                x -= item.left;
                y -= item.top;
                break;
            }
        }
    }

    // found starts at -1 and cell lies in 0 to 15, so this is true only after a matching map.
    boolean hit = found == cell;
    if(mode >= 64 && hit)
    {
        // Vertical searches start at the current cell's top (direction 0) or the next cell's top
        // (direction 1). With cellHeight 16 and half steps, y 37 starts at 32 for 0x40 and at 40
        // for 0x80.
        if((mode & 0x40) != 0)
        {
            if(wholeCells == 0)
                y = tilemap.findEdge(x, (y / (cellHeight >> 1)) * (cellHeight >> 1), 0, cellHeight >> 1, cell);
            else
                y = tilemap.findEdge(x, (y / cellHeight) * cellHeight, 0, cellHeight, cell);
        } else
        if((mode & 0x80) != 0)
            if(wholeCells == 0)
                y = tilemap.findEdge(x, (y / (cellHeight >> 1) + 1) * (cellHeight >> 1), 1, cellHeight >> 1, cell);
            else
                y = tilemap.findEdge(x, (y / cellHeight + 1) * cellHeight, 1, cellHeight, cell);
        // Horizontal searches run after the vertical one and use its updated y.
        if((mode & 0x100) != 0)
        {
            if(wholeCells == 0)
                x = tilemap.findEdge((x / (cellWidth >> 1)) * (cellWidth >> 1), y, 3, cellWidth >> 1, cell);
            else
                x = tilemap.findEdge((x / cellWidth) * cellWidth, y, 3, cellWidth, cell);
        } else
        if((mode & 0x200) != 0)
            if(wholeCells == 0)
                x = tilemap.findEdge((x / (cellWidth >> 1) + 1) * (cellWidth >> 1), y, 2, cellWidth >> 1, cell);
            else
                x = tilemap.findEdge((x / cellWidth + 1) * cellWidth, y, 2, cellWidth, cell);
        // Converts the snapped map-local point back to world space and subtracts the probe offset,
        // so the origin plus (dx, dy) lands on the edge.
        if((mode & 0x400) != 0)
        {
            int worldX = x + item.left;
            int worldY = y + item.top;
            posX = (worldX - dx) << GameScene.zoomShift;
            posY = (worldY - dy) << GameScene.zoomShift;
            cachedRects240 = null;
            cachedRects15 = null;
        }
    }
    return hit;
}

/**
 * Tests the probe point (origin plus dx, dy) against the shape records in hitbox.tileData[0].
 * Returns -1 for no hit, 0 for a hit that no snap reported, or an angle value from the snap rules
 * below. Each record is five shorts: kind in the high byte and angle in the low byte of the first,
 * then left, top, width and height. Kind 0 is an axis-aligned box; kinds 1 to 4 have a sloped edge
 * whose offset is a distance times GameScene's tangent or cotangent, shifted right by ten.
 */
public short resolveCollision(int mode, int dx, int dy)
{
    if(hitbox == null)
        return -1;
    int width = 1;
    int height = 1;
    boolean hit = false;
    int x = (posX >> GameScene.zoomShift) + dx;
    int y = (posY >> GameScene.zoomShift) + dy;
    int left = 0;
    int top = 0;
    short kind = 0;
    short angle = 0;
    short shapes[] = hitbox.tileData[0];
    for(int n = 0; n < shapes.length; n += 5)
    {
        left = shapes[n + 1];
        top = shapes[n + 2];
        width = shapes[n + 3];
        height = shapes[n + 4];
        short packed = shapes[n];
        angle = (short)(packed & 0xff);
        kind = (short)(packed >> 8);
        // On a hit, left, top, width and height are rewritten to the hit shape's extent at the
        // probe point, so the snap code uses one set of edges for all kinds.
        if(kind == 0)
        {
            if(GameScene.pointInRect(left, top, width, height, x, y))
            {
                hit = true;
                break;
            }
        } else
        if(kind == 1)
        {
            // Kind 1 is a band of the given height below a sloped edge. edgeY is that edge at the
            // probe x, and a positive tangent lowers it as x grows.
            if(x >= left && x <= left + width)
            {
                int edgeY = top - ((GameScene.getTangent(angle) * (x - left)) >> 10);
                if(y >= edgeY && y <= edgeY + height)
                {
                    top = edgeY;
                    hit = true;
                    break;
                }
            }
        } else
        if(kind == 2)
        {
            // Kind 2 is a band of the given width to the right of a sloped edge, spanning height
            // above top; edgeX is that edge at the probe y.
            if(y >= top - height && y <= top)
            {
                int edgeX = left + ((GameScene.getCotangent(angle) * (top - y)) >> 10);
                if(x >= edgeX && x <= edgeX + width)
                {
                    top -= height;
                    left = edgeX;
                    hit = true;
                    break;
                }
            }
        } else
        if(kind == 3)
        {
            // Kind 3 is a sloped edge with a box on one side. Angles below 36 or above 108 extend
            // right from left, the rest extend left. Angles below 72 take the region from the edge
            // to top + height; others take the region from top - height to the edge.
            if(angle < 36 || angle > 108)
            {
                if(x >= left && x <= left + width)
                {
                    int edgeY = top - ((GameScene.getTangent(angle) * (x - left)) >> 10);
                    if(angle < 36)
                    {
                        if(y >= edgeY && y <= top + height)
                        {
                            // top moves to the edge, and height grows by the difference, so the
                            // far side stays at top + height.
                            height += top - edgeY;
                            top = edgeY;
                            hit = true;
                            break;
                        }
                    } else
                    if(y >= top - height && y <= edgeY)
                    {
                        top -= height;
                        height = edgeY - top;
                        hit = true;
                        break;
                    }
                }
            } else
            if(x >= left - width && x <= left)
            {
                int edgeY = top - ((GameScene.getTangent(angle) * (x - left)) >> 10);
                if(angle < 72)
                {
                    if(y >= edgeY && y <= top + height)
                    {
                        height += top - edgeY;
                        top = edgeY;
                        left -= width;
                        hit = true;
                        break;
                    }
                } else
                if(y >= top - height && y <= edgeY)
                {
                    top -= height;
                    height = edgeY - top;
                    left -= width;
                    hit = true;
                    break;
                }
            }
        } else
        if(kind == 4)
        {
            // Kind 4 is the horizontal counterpart of kind 3, with the edge x taken from the
            // cotangent. Angles up to 72 use the rows from top - height to top, larger ones the
            // rows from top to top + height. Angles up to 36, or from 108 on, take the part left
            // of the edge.
            if(angle <= 72)
            {
                if(y >= top - height && y <= top)
                {
                    int edgeX = left + ((GameScene.getCotangent(angle) * (top - y)) >> 10);
                    if(angle <= 36)
                    {
                        if(x >= left - width && x <= edgeX)
                        {
                            left -= width;
                            width = edgeX - left;
                            top -= height;
                            hit = true;
                            break;
                        }
                    } else
                    if(x >= edgeX && x <= left + width)
                    {
                        width += left - edgeX;
                        left = edgeX;
                        top -= height;
                        hit = true;
                        break;
                    }
                }
            } else
            if(y >= top && y <= top + height)
            {
                int edgeX = left + ((GameScene.getCotangent(angle) * (top - y)) >> 10);
                if(angle >= 108)
                {
                    if(x >= left - width && x <= edgeX)
                    {
                        left -= width;
                        width = edgeX - left;
                        hit = true;
                        break;
                    }
                } else
                if(x >= edgeX && x <= left + width)
                {
                    width += left - edgeX;
                    left = edgeX;
                    hit = true;
                    break;
                }
            }
        }
    }

    // Snap bits: 0x40 puts the probe on the shape's top and 0x80 on its bottom. Cases that return
    // an angle end there; the others fall through, so 0x100 (left) or 0x200 (right) can also
    // apply.
    if(mode >= 64 && hit)
    {
        if((mode & 0x40) != 0)
        {
            // posY is chosen so the origin plus dy equals the top edge: top 100 and dy 8 put the
            // origin at 92 before the shift.
            posY = (top - dy) << GameScene.zoomShift;
            cachedRects240 = null;
            cachedRects15 = null;
            if(kind == 1)
                return angle;
            if(kind == 3 && angle < 72)
                return angle;
        } else
        if((mode & 0x80) != 0)
        {
            posY = (top + height - dy) << GameScene.zoomShift;
            cachedRects240 = null;
            cachedRects15 = null;
            if(kind == 1)
                return angle;
            if(kind == 3 && angle >= 72)
                return angle;
        }
        if((mode & 0x100) != 0)
        {
            posX = (left - dx) << GameScene.zoomShift;
            cachedRects240 = null;
            cachedRects15 = null;
            // After a horizontal snap, kinds 0, 1 and 3 report 36 and kind 2 reports its own
            // angle. Kind 4 depends on whether its angle lies between 36 and 108; the left snap
            // tests that range exclusively and the right snap inclusively.
            if(kind == 0 || kind == 1 || kind == 3)
                return 36;
            if(kind == 2)
                return angle;
            if(kind == 4)
            {
                if(angle > 36 && angle < 108)
                    return angle;
                return 36;
            }
        } else
        if((mode & 0x200) != 0)
        {
            posX = ((left + width) - dx) << GameScene.zoomShift;
            cachedRects240 = null;
            cachedRects15 = null;
            if(kind == 0 || kind == 1 || kind == 3)
                return 36;
            if(kind == 2)
                return angle;
            if(kind == 4)
            {
                if(angle >= 36 && angle <= 108)
                    return 36;
                return angle;
            }
        }
    }
    // A hit that no snap branch returned from reports 0.
    if(hit)
        return 0;
    return -1;
}

/**
 * Searches the kind-5 records of hitbox.tileData[1] for segments that pass pointInRects with the
 * object's own boxes (mask 240 with mode bit 4, mask 15 with bit 8). Bits 0x800 and 0x1000 limit
 * the search to segments spanning the probe x or probe y. Without a direction bit, the first such
 * segment's angle is returned. With 0x40, 0x80, 0x100 or 0x200, one segment is chosen by its
 * edges, and 0x400 then moves the object so its boxes touch that segment. Returns the chosen
 * angle, or -1.
 */
public short findNearestCollider(int mode, int dx, int dy)
{
    if(hitbox == null)
        return -1;
    int ownRects[] = null;
    if((mode & 4) != 0)
        ownRects = getCollisionRects(240);
    else
    if((mode & 8) != 0)
        ownRects = getCollisionRects(15);
    if(ownRects == null || ownRects == GameUtil.NO_RECTS)
        return -1;
    int best = -1;
    short lines[] = hitbox.tileData[1];
    short angle = -1;
    int bound = 0;
    // High start value for the searches that keep smaller coordinates (0x40, 0x100), low for those
    // that keep larger ones.
    if((mode & 0x140) != 0)
        bound = 23768;
    else
    if((mode & 0x280) != 0)
        bound = -23769;
    // The filters below add dx and dy, but the snap math uses the bare origin.
    int x = posX >> GameScene.zoomShift;
    int y = posY >> GameScene.zoomShift;
    for(int n = 0; n < lines.length; n += 5)
    {
        short left = lines[n + 1];
        short top = lines[n + 2];
        short right = lines[n + 3];
        short bottom = lines[n + 4];
        short packed = lines[n];
        short lineAngle = (short)(packed & 0xff);
        short kind = (short)(packed >> 8);
        if(kind != 5)
            continue;
        if((mode & 0x800) != 0 && (x + dx < left || x + dx > right))
            continue;
        if((mode & 0x1000) != 0 && (y + dy < top || y + dy > bottom))
            continue;
        if(!GameScene.pointInRects(left, top, right, bottom, lineAngle, ownRects))
            continue;
        // A later segment replaces the pick only when its bottom is at or above the pick's top,
        // and that top becomes the new limit. 0x80, 0x100 and 0x200 apply the same rule toward
        // larger y, smaller x and larger x.
        if((mode & 0x40) != 0)
        {
            if(bottom <= bound)
            {
                bound = top;
                angle = lineAngle;
                best = n;
            }
        } else
        if((mode & 0x80) != 0)
        {
            if(top >= bound)
            {
                bound = bottom;
                angle = lineAngle;
                best = n;
            }
        } else
        if((mode & 0x100) != 0)
        {
            if(right <= bound)
            {
                bound = left;
                angle = lineAngle;
                best = n;
            }
        } else
        if((mode & 0x200) != 0)
        {
            if(left >= bound)
            {
                bound = right;
                angle = lineAngle;
                best = n;
            }
        } else
        {
            // With no direction bit, the first passing segment decides.
            return lineAngle;
        }
    }

    if(best == -1)
        return -1;
    if((mode & 0x400) != 0)
    {
        short bestLeft = lines[best + 1];
        short bestTop = lines[best + 2];
        short bestRight = lines[best + 3];
        short bestBottom = lines[best + 4];
        if((mode & 0xc0) != 0)
        {
            // Angle 108, or a non-zero angle whose span misses the origin's x, reports the angle
            // without moving the object.
            if(angle != 0 && (angle == 108 || x < bestLeft || x > bestRight))
                return angle;
            int offset;
            if((mode & 0x40) != 0)
            {
                // Reference edge: the smallest top of the own boxes for 0x40, the largest bottom
                // for 0x80.
                bound = 23768;
                for(offset = 1; offset < ownRects.length; offset += 4)
                    if(ownRects[offset] < bound)
                        bound = ownRects[offset];

            } else
            if((mode & 0x80) != 0)
            {
                bound = -23768;
                for(offset = 3; offset < ownRects.length; offset += 4)
                    if(ownRects[offset] > bound)
                        bound = ownRects[offset];

            }
            // Distance from that edge to the segment's y at the origin's x. With a smallest top of
            // 50 and a segment y of 44, the object moves by 6 toward smaller y.
            offset = bound - (bestTop - ((GameScene.getTangent(angle) * (x - bestLeft)) >> 10));
            posY -= offset << GameScene.zoomShift;
            // The cached boxes are shifted in place rather than dropped; y values sit at odd
            // indices. ownRects is one of these cache arrays, so it moves with them.
            if(cachedRects240 != null && cachedRects240 != GameUtil.NO_RECTS)
            {
                for(int n = 1; n < cachedRects240.length; n += 2)
                    cachedRects240[n] -= offset;

            }
            if(cachedRects15 != null && cachedRects15 != GameUtil.NO_RECTS)
            {
                for(int n = 1; n < cachedRects15.length; n += 2)
                    cachedRects15[n] -= offset;

            }
        } else
        if((mode & 0x300) != 0)
        {
            // Horizontal counterpart: angle 0, or an angle other than 108 whose vertical span
            // misses the origin's y, returns without moving.
            if(angle != 108 && (angle == 0 || y < bestTop || y > bestBottom))
                return angle;
            int pos;
            if((mode & 0x100) != 0)
            {
                bound = 23768;
                for(pos = 0; pos < ownRects.length; pos += 4)
                    if(ownRects[pos] < bound)
                        bound = ownRects[pos];

            } else
            if((mode & 0x200) != 0)
            {
                bound = -23768;
                for(pos = 2; pos < ownRects.length; pos += 4)
                    if(ownRects[pos] > bound)
                        bound = ownRects[pos];

            }
            // Horizontal distance from the smallest left or largest right own edge to the
            // segment's x at the origin's y, computed with the cotangent.
            int shift = bound - (bestLeft + ((GameScene.getCotangent(angle) * (y - bestTop)) >> 10));
            posX -= shift << GameScene.zoomShift;
            // x values sit at even indices.
            if(cachedRects240 != null && cachedRects240 != GameUtil.NO_RECTS)
            {
                for(int n = 0; n < cachedRects240.length; n += 2)
                    cachedRects240[n] -= shift;

            }
            if(cachedRects15 != null && cachedRects15 != GameUtil.NO_RECTS)
            {
                for(int n = 0; n < cachedRects15.length; n += 2)
                    cachedRects15[n] -= shift;

            }
        }
    }
    return angle;
}

/**
 * Aligns this object with the boxes of one target, or of every selected entity when target is
 * null. With mode bit 0x20, the probe point is tested against the other's boxes (mask 240 with
 * 0x40, else 15). The first box containing it snaps the object: low nibble 0 to the centre, 1 top,
 * 2 bottom, 4 left, 8 right. Otherwise, resolveRectOverlap pushes the own boxes (mask 240 with
 * 0x10) against the others' boxes using the same low nibble. Returns whether any snap or push
 * happened.
 */
public boolean checkObject(int mode, GameObject target, int dx, int dy)
{
    boolean moved = false;
    if((mode & 0x20) != 0)
    {
        int x = (posX >> GameScene.zoomShift) + dx;
        int y = (posY >> GameScene.zoomShift) + dy;
        if(target == null)
        {
            for(int n = 0; n < selectedCount; n++)
            {
                GameObject other = GameScene.entities[selectedIds[n]];
                if(other == this)
                    continue;
                int rects[];
                if((mode & 0x40) != 0)
                    rects = other.getCollisionRects(240);
                else
                    rects = other.getCollisionRects(15);
                if(rects == null || rects == GameUtil.NO_RECTS)
                    continue;
                for(int rect = 0; rect < rects.length; rect += 4)
                {
                    if(!GameScene.pointInRect(rects[rect], rects[rect + 1], rects[rect + 2] - rects[rect], rects[rect + 3] - rects[rect + 1], x, y))
                        continue;
                    // Other nibble values still count as a match but leave the position as is, and
                    // true is returned.
                    switch(mode & 0xf)
                    {
                    case 0:
                        // Centre snap: the box midpoint minus the probe offset becomes the origin.
                        // A box from 10 to 30 with dx 4 gives 16 before the shift.
                        posX = ((rects[rect] + rects[rect + 2] >> 1) - dx) << GameScene.zoomShift;
                        posY = ((rects[rect + 1] + rects[rect + 3] >> 1) - dy) << GameScene.zoomShift;
                        break;

                    case 1:
                        posY = (rects[rect + 1] - dy) << GameScene.zoomShift;
                        break;

                    case 2:
                        posY = (rects[rect + 3] - dy) << GameScene.zoomShift;
                        break;

                    case 4:
                        posX = (rects[rect] - dx) << GameScene.zoomShift;
                        break;

                    case 8:
                        posX = (rects[rect + 2] - dx) << GameScene.zoomShift;
                        break;
                    }
                    cachedRects240 = null;
                    cachedRects15 = null;
                    // Only the first containing box of the first matching entity is used.
                    return true;
                }

            }

        } else
        {
            int rects[];
            if((mode & 0x40) != 0)
                rects = target.getCollisionRects(240);
            else
                rects = target.getCollisionRects(15);
            if(rects == null || rects == GameUtil.NO_RECTS)
                return false;
            for(int rect = 0; rect < rects.length; rect += 4)
            {
                if(!GameScene.pointInRect(rects[rect], rects[rect + 1], rects[rect + 2] - rects[rect], rects[rect + 3] - rects[rect + 1], x, y))
                    continue;
                switch(mode & 0xf)
                {
                case 0:
                    posX = ((rects[rect] + rects[rect + 2] >> 1) - dx) << GameScene.zoomShift;
                    posY = ((rects[rect + 1] + rects[rect + 3] >> 1) - dy) << GameScene.zoomShift;
                    break;

                case 1:
                    posY = (rects[rect + 1] - dy) << GameScene.zoomShift;
                    break;

                case 2:
                    posY = (rects[rect + 3] - dy) << GameScene.zoomShift;
                    break;

                case 4:
                    posX = (rects[rect] - dx) << GameScene.zoomShift;
                    break;

                case 8:
                    posX = (rects[rect + 2] - dx) << GameScene.zoomShift;
                    break;
                }
                cachedRects240 = null;
                cachedRects15 = null;
                return true;
            }

        }
    } else
    {
        int ownRects[];
        if((mode & 0x10) != 0)
            ownRects = getCollisionRects(240);
        else
            ownRects = getCollisionRects(15);
        if(ownRects == null || ownRects == GameUtil.NO_RECTS)
            return false;
        if(target == null)
        {
            for(int n = 0; n < selectedCount; n++)
            {
                GameObject other = GameScene.entities[selectedIds[n]];
                if(other == this)
                    continue;
                int otherRects[];
                if((mode & 0x40) != 0)
                    otherRects = other.getCollisionRects(240);
                else
                    otherRects = other.getCollisionRects(15);
                // The own array is the cached one and each push shifts it in place, so later
                // entities see the already corrected boxes.
                if(resolveRectOverlap(ownRects, otherRects, mode & 0xf))
                    moved = true;
            }

        } else
        {
            int otherRects[];
            if((mode & 0x40) != 0)
                otherRects = target.getCollisionRects(240);
            else
                otherRects = target.getCollisionRects(15);
            if(resolveRectOverlap(ownRects, otherRects, mode & 0xf))
                moved = true;
        }
    }
    return moved;
}

/**
 * Pushes the object for every overlapping pair of own and other boxes. It moves posX or posY and
 * shifts every coordinate in own by the same amount, so later pairs are tested at the new place.
 * side 0 centres the own box on the other; 1 moves own top to the other's bottom; 2 own bottom to
 * the other's top; 4 own left to the other's right; 8 own right to the other's left; any other
 * side does nothing. Returns false for null or NO_RECTS input.
 */
public boolean resolveRectOverlap(int own[], int other[], int side)
{
    boolean moved = false;
    if(other == null || other == GameUtil.NO_RECTS)
        return false;
    for(int ownRect = 0; ownRect < own.length; ownRect += 4)
        for(int otherRect = 0; otherRect < other.length; otherRect += 4)
        {
            switch(side)
            {
            case 0:
                if(own[ownRect] > other[otherRect + 2] || own[ownRect + 2] < other[otherRect] || own[ownRect + 1] > other[otherRect + 3] || own[ownRect + 3] < other[otherRect + 1])
                    break;
                moved = true;
                // Centre offset on each axis: the other's midpoint minus the own midpoint.
                int dx = (other[otherRect] + other[otherRect + 2] >> 1) - (own[ownRect] + own[ownRect + 2] >> 1);
                posX += dx << GameScene.zoomShift;
                // Even indices hold x values, odd indices y values.
                for(int n = 0; n < own.length; n += 2)
                    own[n] += dx;

                int dy = (other[otherRect + 1] + other[otherRect + 3] >> 1) - (own[ownRect + 1] + own[ownRect + 3] >> 1);
                posY += dy << GameScene.zoomShift;
                for(int n = 1; n < own.length; n += 2)
                    own[n] += dy;

                break;

            case 1:
                // Example: own top 10 against other bottom 14 moves the object by 4, so own top
                // becomes 14. A box whose top already equals the other's bottom still passes this
                // test, gets a push of 0 and counts as moved.
                if(own[ownRect] >= other[otherRect + 2] || own[ownRect + 2] <= other[otherRect] || own[ownRect + 1] > other[otherRect + 3] || own[ownRect + 3] <= other[otherRect + 1])
                    break;
                moved = true;
                int pushDown = other[otherRect + 3] - own[ownRect + 1];
                posY += pushDown << GameScene.zoomShift;
                for(int n = 1; n < own.length; n += 2)
                    own[n] += pushDown;

                break;

            case 2:
                if(own[ownRect] >= other[otherRect + 2] || own[ownRect + 2] <= other[otherRect] || own[ownRect + 1] >= other[otherRect + 3] || own[ownRect + 3] < other[otherRect + 1])
                    break;
                moved = true;
                int pushUp = own[ownRect + 3] - other[otherRect + 1];
                // Same amount as pushUp, subtracted because the push goes toward smaller y.
                posY -= (own[ownRect + 3] - other[otherRect + 1]) << GameScene.zoomShift;
                for(int n = 1; n < own.length; n += 2)
                    own[n] -= pushUp;

                break;

            case 4:
                if(own[ownRect] > other[otherRect + 2] || own[ownRect + 2] <= other[otherRect] || own[ownRect + 1] >= other[otherRect + 3] || own[ownRect + 3] <= other[otherRect + 1])
                    break;
                moved = true;
                int pushRight = other[otherRect + 2] - own[ownRect];
                posX += pushRight << GameScene.zoomShift;
                for(int n = 0; n < own.length; n += 2)
                    own[n] += pushRight;

                break;

            case 8:
                if(own[ownRect] >= other[otherRect + 2] || own[ownRect + 2] < other[otherRect] || own[ownRect + 1] >= other[otherRect + 3] || own[ownRect + 3] <= other[otherRect + 1])
                    break;
                moved = true;
                int pushLeft = own[ownRect + 2] - other[otherRect];
                // Same amount as pushLeft, subtracted because the push goes toward smaller x.
                posX -= (own[ownRect + 2] - other[otherRect]) << GameScene.zoomShift;
                for(int n = 0; n < own.length; n += 2)
                    own[n] -= pushLeft;

                break;

            default:
                break;
            }
        }

    return moved;
}

/**
 * Reads a spawn instruction. When a template id results and a slot is found, it initialises that
 * entity as a child at the computed position. The returned index lies past all operands read,
 * including case entries that were not chosen, so the caller can continue after it.
 */
public int skipOperands(short script[], int stream)
{
    // Operand byte: bits 0x30 give the x mode (0 relative, 16 random relative, 48 camera relative,
    // 32 not offset). The low two bits give the y mode with the same meanings at 0, 1, 3 and 2.
    // Bits 0x40 and 4 mark x and y as variable indices.
    int operand = script[stream++] & 0xff;
    int templateId = script[stream++];
    int options = script[stream++];
    int transform = flags & 7;
    int x = script[stream++];
    if((operand & 0x40) != 0 && x != -1)
        x = variables[x];
    if((operand & 0x30) == 16)
        x = GameScene.nextRandom(x << 1, 2) - x;
    // Offsets are read in the unshifted scale and shifted to the position scale before posX or the
    // camera is added.
    x <<= GameScene.zoomShift;
    switch(operand & 0x30)
    {
    case 0:
    case 16:
        if((transform & 2) != 0)
            x = -x;
        // When both coordinates are relative and the axes are swapped, the offsets stay relative
        // here and are exchanged below.
        if((operand & 3) <= 1 && (transform & 4) != 0)
            break;
        x += posX;
        break;

    case 48:
        x += GameScene.cameraX;
        break;
    }
    int y = script[stream++];
    if((operand & 4) != 0 && y != -1)
        y = variables[y];
    if((operand & 3) == 1)
        y = GameScene.nextRandom(y << 1, 2) - y;
    y <<= GameScene.zoomShift;
    switch(operand & 3)
    {
    case 0:
    case 1:
        if((transform & 1) != 0)
            y = -y;
        if((operand & 0x30) <= 16 && (transform & 4) != 0)
            break;
        y += posY;
        break;

    case 3:
        y += GameScene.cameraY;
        break;
    }
    // rotated by 90 degrees: swap the relative offsets
    if((operand & 0x30) <= 16 && (operand & 3) <= 1 && (transform & 4) != 0)
    {
        int relX = x;
        x = posX + y;
        y = posY + relX;
    }
    // -1 means not given. parentMode -3 leaves the child's parent untouched.
    short jumpTarget = -1;
    short value = -1;
    short arrayType = -1;
    short arrayIndex = -1;
    short parentMode = -3;
    if((options & 0x20) != 0)
        value = script[stream++];
    else
    if((options & 0x40) != 0)
    {
        operand = script[stream++];
        if(operand >= 0)
            value = variables[operand];
    }
    if((options & 0x80) != 0)
        parentMode = script[stream++];
    if((options & 0x10) != 0)
        jumpTarget = script[stream++];
    // Bits 4 and 8 of options supply one array value. valueSpec's low byte is the array type. With
    // bit 4, its 0x100 bit selects a 32-bit literal read high short then low short. With bit 8,
    // its high byte names the field type read from this object, and types 5 and 7 are read as
    // longs.
    if((options & 0xc) != 0)
    {
        short valueSpec = script[stream++];
        arrayIndex = script[stream++];
        if((options & 4) != 0)
        {
            if((valueSpec & 0x100) != 0)
                operand = (script[stream++] & 0xffff) << 16 | script[stream++] & 0xffff;
            else
                operand = script[stream++];
        } else
        {
            int valueType = valueSpec >> 8;
            if(valueType == 5 || valueType == 7)
                operand = (int)getLongValue(valueType, script[stream++]);
            else
                operand = getIntValue(valueType, script[stream++]);
        }
        arrayType = (short)(valueSpec & 0xff);
    }
    // Bits 1 and 2 use a field of another object found by findTarget: bit 1 picks the template
    // through a case table, bit 2 adds the field plus a literal to templateId.
    if((options & 3) != 0)
    {
        GameUtil source = findTarget(script, script[stream++]);
        short sourceType = script[stream++];
        short sourceIndex = script[stream++];
        if((options & 1) != 0)
        {
            // Each case is seven shorts: the comparison op (low seven bits, with bit 0x80 marking
            // value as a literal), a 32-bit constant as two shorts, then template id, value,
            // parent mode and jump target.
            int caseCount = script[stream++];
            int caseIndex = 0;
            if(sourceType == 7 || sourceType == 5)
            {
                long longValue = source.getLongValue(sourceType, sourceIndex);
                while(caseIndex < caseCount) 
                {
                    int op = script[stream++] & 0xff;
                    if(GameUtil.compareLongs(op & 0x7f, longValue, script[stream++] << 16 | script[stream++] & 0xffff))
                    {
                        templateId = script[stream++];
                        value = script[stream++];
                        if((op & 0x80) == 0 && value >= 0)
                            value = variables[value];
                        parentMode = script[stream++];
                        jumpTarget = script[stream++];
                        break;
                    }
                    // A failed case has consumed three shorts; skipping four more reaches the next
                    // case.
                    stream += 4;
                    caseIndex++;
                }
            } else
            {
                int intValue = source.getIntValue(sourceType, sourceIndex);
                while(caseIndex < caseCount) 
                {
                    int op = script[stream++] & 0xff;
                    if(GameUtil.compareInts(op & 0x7f, intValue, script[stream++] << 16 | script[stream++] & 0xffff))
                    {
                        templateId = script[stream++];
                        value = script[stream++];
                        if((op & 0x80) == 0 && value >= 0)
                            value = variables[value];
                        parentMode = script[stream++];
                        jumpTarget = script[stream++];
                        break;
                    }
                    stream += 4;
                    caseIndex++;
                }
            }
            // After a match, the remaining cases are skipped: with three cases and a match at
            // index 0, 14 shorts. With no match, caseIndex equals caseCount and nothing is left to
            // skip.
            if(caseIndex < caseCount - 1)
                stream += (caseCount - caseIndex - 1) * 7;
        } else
        if(sourceType == 7 || sourceType == 5)
            templateId += (int)(source.getLongValue(sourceType, sourceIndex) + script[stream++]);
        else
            templateId += source.getIntValue(sourceType, sourceIndex) + script[stream++];
    }
    if(templateId != -1)
    {
        // Template ids are relative, like those in checkWithArg. When findRegionIndex returns -1
        // nothing is spawned, but the operands have still been consumed.
        templateId += GameScene.tileCounts[0];
        int slot = GameScene.findRegionIndex(templateId);
        if(slot != -1)
        {
            GameObject child = GameScene.entities[slot];
            short dataStart = GameScene.tileFirst[templateId];
            // Order matters: identity and slot come first, then the position (x and y are already
            // shifted, so it is passed with false), then readData from tileIds and loadSequence
            // with child.attribute. Values, parent and scripts are applied last.
            child.objectId = templateId;
            child.index = slot;
            child.setPosition(x, y, false);
            child.readData(GameScene.tileIds, dataStart);
            child.loadSequence(child.attribute);
            child.flags |= 0x40;
            if(value != -1)
                child.setValue(value);
            if(arrayType != -1)
                child.setArrayValue(arrayType, arrayIndex, operand);
            if(parentMode == -2)
                child.setParent(null);
            else
            if(parentMode == -1)
                child.setParent(this);
            else
            if(parentMode == 0)
                child.setParent(parent);
            // Spawned status passes down, so syncPosition treats the child the same way.
            if(spawned)
                child.spawned = true;
            // The child's script starts at entry 0 and, when a jump target was given, also follows
            // that target.
            child.followJump(GameScene.extraData, child.ids, 0, child.delays, child.counters, child.slots);
            if(jumpTarget != -1)
                child.followJump(GameScene.extraData, child.ids, jumpTarget, child.delays, child.counters, child.slots);
            // A child placed in a slot below this object's own index has flag 0x1000, which reset
            // sets, cleared and is handed to stateMachine.placeActor.
            if(slot < index)
            {
                child.flags &= 0xffffefff;
                GameScene.stateMachine.placeActor(child);
            }
        }
    }
    return stream;
}

/**
 * Drops both box caches. For a spawned object without a parent, it first adds the camera movement
 * since lastCameraX and lastCameraY to both the current and the base position, so the object moves
 * with the camera; then Sprite's own sync runs.
 */
public void syncPosition()
{
    cachedRects240 = null;
    cachedRects15 = null;
    if(spawned && parent == null)
    {
        posX += GameScene.cameraX - GameScene.lastCameraX;
        baseX += GameScene.cameraX - GameScene.lastCameraX;
        posY += GameScene.cameraY - GameScene.lastCameraY;
        baseY += GameScene.cameraY - GameScene.lastCameraY;
    }
    super.syncPosition();
}

/**
 * Finds a target relative to this object and tests the offset between their reference points.
 * Without an explicit target, each selected entity is a candidate: it is filtered by an optional
 * field comparison (mode bit 8), checked by the range rule, and chosen by the low three mode bits.
 * The mode bits from 16 up select the range rule and an optional angle window. Returns true when a
 * target passes every test; storeX and storeY write its offset into variables.
 */
public boolean checkBounds(short script[], int stream, int mode)
{
    GameObject target = (GameObject)findTarget(script, script[stream++]);
    short candidates[] = null;
    if(target == null)
    {
        candidates = new short[selectedCount];
        System.arraycopy(selectedIds, 0, candidates, 0, selectedCount);
    }
    short spec = script[stream++];
    // Spec layout: own box choice in bits 12 to 15 and other box choice in bits 8 to 11 (1 means
    // mask 240, 2 mask 15). 0x4000 and 0x8000 request storing x and y, and the low seven bits pick
    // the range test.
    int ownBox = spec >> 12 & 0xf;
    int otherBox = spec >> 8 & 0xf;
    boolean storeX = (spec & 0x4000) != 0;
    boolean storeY = (spec & 0x8000) != 0;
    int test = spec & 0x7f;
    int x = posX >> GameScene.zoomShift;
    int y = posY >> GameScene.zoomShift;
    int ownRects[] = null;
    if(ownBox == 1)
        ownRects = getCollisionRects(240);
    else
    if(ownBox == 2)
        ownRects = getCollisionRects(15);
    // A requested mask without boxes fails the whole test; with no mask, the origin stays the
    // reference point.
    if(ownRects == null || ownRects == GameUtil.NO_RECTS)
    {
        if(ownBox == 1 || ownBox == 2)
            return false;
    } else
    {
        // Reference point is the centre of the first own box only.
        x = ownRects[0] + ownRects[2] >> 1;
        y = ownRects[1] + ownRects[3] >> 1;
    }
    int offset[] = null;
    int pick = mode & 7;
    int filter = -1;
    short filterIndex = 0;
    int filterValue = 0;
    // Filter operands come first: a word whose bits 8 to 11 give the candidate field type (0 is
    // boolean) and whose low seven bits give the comparison. Next comes the field index. Last
    // comes either a literal (bit 0x80) or a field of another object named by the next operand,
    // with its type in bits 12 to 15.
    if((mode & 8) != 0)
    {
        filter = script[stream++] & 0xffff;
        filterIndex = script[stream++];
        if((filter & 0x80) != 0)
        {
            if((filter & 0xf00) >> 8 != 0)
                filterValue = script[stream++];
            else
                filterValue = 1;
        } else
        {
            GameObject filterSource = (GameObject)findSingleTarget(script, script[stream++]);
            filterValue = script[stream++];
            if(filterSource != null && filterValue >= 0)
            {
                switch((filter & 0xf000) >> 12)
                {
                case 0:
                    if(filterSource.booleans[filterValue])
                        filterValue = 1;
                    else
                        filterValue = 0;
                    break;

                case 1:
                    filterValue = filterSource.unsignedBytes[filterValue] & 0xff;
                    break;

                case 2:
                    filterValue = filterSource.signedBytes[filterValue];
                    break;

                case 3:
                    filterValue = filterSource.unsignedShorts[filterValue] & 0xffff;
                    break;

                case 4:
                    filterValue = filterSource.variables[filterValue];
                    break;

                case 5:
                    filterValue = filterSource.intValues[filterValue];
                    break;

                case 6:
                    filterValue = filterSource.registers[filterValue];
                    break;

                case 7:
                    filterValue = (int)filterSource.longValues[filterValue];
                    break;
                }
                // Once the value is fetched, the source type bits are cleared.
                filter &= 0xfff;
            }
        }
    }
    int rangeMode = mode >> 4;
    if(candidates != null)
    {
        int candidate[] = new int[2];
        boolean better = false;
        for(int n = 0; n < candidates.length; n++)
        {
            GameObject other = GameScene.entities[candidates[n]];
            if(other == this)
                continue;
            if(filter != -1)
            {
                if((filter & 0xf00) >> 8 == 0)
                {
                    // Boolean filter: with comparison code 16, only candidates whose flag matches
                    // the filter value are kept; with any other code, only those whose flag
                    // differs.
                    if((filter & 0x7f) == 16 ? other.booleans[filterIndex] && filterValue == 0 || !other.booleans[filterIndex] && filterValue == 1
                            : other.booleans[filterIndex] && filterValue == 1 || !other.booleans[filterIndex] && filterValue == 0)
                        continue;
                } else
                {
                    int field = filterIndex;
                    switch((filter & 0xf00) >> 8)
                    {
                    case 1:
                        if(!compareInts(filter & 0x7f, other.unsignedBytes[field] & 0xff, filterValue))
                            continue;
                        break;

                    case 2:
                        if(!compareInts(filter & 0x7f, other.signedBytes[field], filterValue))
                            continue;
                        break;

                    case 3:
                        if(!compareInts(filter & 0x7f, other.unsignedShorts[field] & 0xffff, filterValue))
                            continue;
                        break;

                    case 4:
                        if(!compareInts(filter & 0x7f, other.variables[field], filterValue))
                            continue;
                        break;

                    case 5:
                        // Types 5 and 7 are compared through compareLongs.
                        if(!compareLongs(filter & 0x7f, other.intValues[field] & ~0L, filterValue))
                            continue;
                        break;

                    case 6:
                        if(!compareInts(filter & 0x7f, other.registers[field], filterValue))
                            continue;
                        break;

                    case 7:
                        if(!compareLongs(filter & 0x7f, other.longValues[field] & ~0L, filterValue))
                            continue;
                        break;
                    }
                }
            }
            // computeOffset fills the reused candidate array; null means the other lacks the
            // requested boxes.
            if(computeOffset(other, otherBox, x, y, candidate) == null || !checkBounds(script, stream, rangeMode, test, candidate[0], candidate[1]))
                continue;
            // pick 0 keeps the first passing candidate. Picks 1 to 3 keep the smallest |dx| +
            // |dy|, |dx| or |dy|; picks 4 to 6 keep the largest. Ties keep the earlier candidate,
            // and pick 7 keeps the first because no rule replaces it.
            if(pick == 0)
            {
                // The scratch array is kept directly because the loop stops here; the other picks
                // copy it into offset, since the next candidate overwrites it.
                offset = candidate;
                target = other;
                break;
            }
            if(offset == null)
            {
                offset = new int[2];
                better = true;
            } else
            if(pick == 1)
            {
                if(Math.abs(candidate[0]) + Math.abs(candidate[1]) < Math.abs(offset[0]) + Math.abs(offset[1]))
                    better = true;
            } else
            if(pick == 2)
            {
                if(Math.abs(candidate[0]) < Math.abs(offset[0]))
                    better = true;
            } else
            if(pick == 3)
            {
                if(Math.abs(candidate[1]) < Math.abs(offset[1]))
                    better = true;
            } else
            if(pick == 4)
            {
                if(Math.abs(candidate[0]) + Math.abs(candidate[1]) > Math.abs(offset[0]) + Math.abs(offset[1]))
                    better = true;
            } else
            if(pick == 5)
            {
                if(Math.abs(candidate[0]) > Math.abs(offset[0]))
                    better = true;
            } else
            if(pick == 6)
                if(Math.abs(candidate[1]) > Math.abs(offset[1]))
                    better = true;
            if(better)
            {
                offset[0] = candidate[0];
                offset[1] = candidate[1];
                target = other;
                better = false;
            }
        }

    } else
    {
        int found[] = computeOffset(target, otherBox, x, y, offset);
        if(found != null)
        {
            offset = found;
            if(!checkBounds(script, stream, rangeMode, test, offset[0], offset[1]))
                target = null;
        } else
        {
            target = null;
        }
    }
    // The range operands are skipped whether or not a target was found, because the store and
    // angle operands follow them.
    if((rangeMode & 1) != 0)
        stream++;
    else
    if((rangeMode & 2) != 0)
        stream += 2;
    if(target != null)
    {
        if(storeX)
            variables[script[stream++]] = (short)offset[0];
        // offset[1] is positive when the other lies at smaller y, so the stored y is otherY - y.
        if(storeY)
            variables[script[stream++]] = (short)-offset[1];
        // Angle window: snapAngle takes the offset and the two bytes of the next operand, and the
        // result may be stored in the variable named three operands on. It must lie between the
        // next two operands inclusive. When the first exceeds the second, it must instead be at
        // most the first or at least the second.
        if((rangeMode & 4) != 0)
        {
            int angle = GameScene.snapAngle(offset[0], offset[1], script[stream] & 0xff, (script[stream] & 0xff00) >> 8);
            if((rangeMode & 8) != 0)
                variables[script[stream + 3]] = (short)angle;
            if(script[stream + 1] <= script[stream + 2])
            {
                if(angle >= script[stream + 1] && angle <= script[stream + 2])
                    return true;
            } else
            if(angle <= script[stream + 1] || angle >= script[stream + 2])
                return true;
        } else
        {
            return true;
        }
    }
    return false;
}

/**
 * Returns the vector from (x, y) to the other object's reference point, with y counted positive
 * toward smaller y: self at (100, 80) and other at (130, 60) give (30, 20). Writes into offset
 * when given, otherwise into a new array. Returns null when the requested box mask (1 for 240, 2
 * for 15) has no boxes.
 */
public int[] computeOffset(GameObject other, int box, int x, int y, int offset[])
{
    int otherX = other.posX >> GameScene.zoomShift;
    int otherY = other.posY >> GameScene.zoomShift;
    int rects[] = null;
    if(box == 1)
        rects = other.getCollisionRects(240);
    else
    if(box == 2)
        rects = other.getCollisionRects(15);
    if(rects == null || rects == GameUtil.NO_RECTS)
    {
        if(box == 1 || box == 2)
            return null;
    } else
    {
        otherX = rects[0] + rects[2] >> 1;
        otherY = rects[1] + rects[3] >> 1;
    }
    if(offset == null)
        offset = new int[2];
    offset[0] = otherX - x;
    offset[1] = y - otherY;
    return offset;
}

/**
 * Applies the range rule to an offset: rangeMode bit 1 reads one threshold t, bit 2 reads two, and
 * with neither bit every offset passes. Tests 0 and 1 require a distance of at least or at most
 * the threshold. Tests 2 and 3 require an offset of at least t toward smaller or larger y, and
 * tests 4 and 5 the same toward smaller or larger x. The two-threshold form adds a limit on the
 * other axis.
 */
public boolean checkBounds(short script[], int stream, int rangeMode, int test, int dx, int dy)
{
    if((rangeMode & 1) != 0)
    {
        if(test == 0)
        {
            // A single threshold uses the Manhattan distance: offset (3, -4) against 6 passes test
            // 0, since 7 >= 6.
            if(Math.abs(dx) + Math.abs(dy) >= script[stream])
                return true;
        } else
        if(test == 1)
        {
            if(Math.abs(dx) + Math.abs(dy) <= script[stream])
                return true;
        } else
        if(test == 2)
        {
            if(dy >= script[stream])
                return true;
        } else
        if(test == 3)
        {
            if(dy <= -script[stream])
                return true;
        } else
        if(test == 4)
        {
            if(dx <= -script[stream])
                return true;
        } else
        if(test == 5)
            if(dx >= script[stream])
                return true;
    } else
    {
        if((rangeMode & 2) == 0)
            return true;
        if(test == 0)
        {
            // Two thresholds bound each axis separately; tests 2 and 3 read only the first one.
            if(Math.abs(dx) >= script[stream] && Math.abs(dy) >= script[stream + 1])
                return true;
        } else
        if(test == 1)
        {
            if(Math.abs(dx) <= script[stream] && Math.abs(dy) <= script[stream + 1])
                return true;
        } else
        if(test == 2)
        {
            if(dy >= script[stream] && Math.abs(dx) <= script[stream])
                return true;
        } else
        if(test == 3)
        {
            if(dy <= -script[stream] && Math.abs(dx) <= script[stream])
                return true;
        } else
        if(test == 4)
        {
            if(dx <= -script[stream] && Math.abs(dy) <= script[stream + 1])
                return true;
        } else
        if(test == 5)
            if(dx >= script[stream] && Math.abs(dy) <= script[stream + 1])
                return true;
    }
    return false;
}

    /**
     * Clears the object back to defaults: objectId -1, which checkWithArg's box scan skips; flags
     * 0x1000; speed 256; and no map, parent or spawn status.
     */
    public void reset()
    {
        objectId = -1;
        currentIndex = -1;
        sequenceStep = 0;
        sequenceTime = 0;
        flags = 0x1000;
        tileId = 0;
        offsetX = 0;
        offsetY = 0;
        sequenceOffset = 0;
        childRecordBase = 0;
        layer = 0;
        attribute = 0;
        speed = 256;
        sequenceIndex = 0;
        lastIndex = -1;
        spawned = false;
        setMap(null);
        resetIndex = -1;
        typeFlags = -1;
        parent = null;
        baseX = 0;
        baseY = 0;
    }

    /**
     * Passed from parent to child in skipOperands and cleared by reset; syncPosition moves spawned
     * objects without a parent along with the camera.
     */
    boolean spawned;
    /**
     * Supplies the hidden tile-map items for trySlide and the shape lists in tileData[0] and
     * tileData[1]. Queries that need it return false or -1 when it is null.
     */
    RenderQueue hitbox;
    /**
     * Slot in GameScene.entities, set by skipOperands; -1 makes getCollisionRects return null.
     */
    int index;
    /**
     * Cached boxes per mask: null means rebuild, NO_RECTS means none. They are public, and the
     * movement code shifts them in place.
     */
    public int[] cachedRects240;
    public int[] cachedRects15;
}
