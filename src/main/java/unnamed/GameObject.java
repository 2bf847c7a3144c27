package unnamed;

public class GameObject extends Sprite
{

    public void setPosition(int x, int y, boolean convertToFixed)
    {
        super.setPosition(x, y, convertToFixed);
        cachedRects240 = null;
        cachedRects15 = null;
    }

    public void translate(int dx, int dy)
    {
        super.translate(dx, dy);
        cachedRects240 = null;
        cachedRects15 = null;
    }

    public boolean checkWithArg(short script[], int mode, int stream)
    {
        int ownMask = -1;
        if((mode & 4) == 0)
            ownMask = (mode & 2) == 0 ? 240 : 15;
        int otherMask = (mode & 1) == 0 ? 240 : 15;
        boolean findAll = (mode & 8) != 0;
        boolean collect = (mode & 0x10) != 0;
        int targetId = script[stream++];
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
            pointX = (posX >> GameScene.zoomShift) + script[stream++];
            pointY = (posY >> GameScene.zoomShift) + script[stream++];
        }
        targetId += GameScene.tileCounts[0];
        activeCount = 0;
        int region = -1;
        for(int entry = 0; entry < GameScene.regionTable.length; entry += 3)
        {
            if(!isAncestorId(targetId, GameScene.regionTable[entry]))
                continue;
            region = entry + 1;
            break;
        }

        if(region < 0)
            return false;
        if(ownMask == -1)
        {
            for(short slot = GameScene.regionTable[region]; slot < GameScene.regionTable[region + 1]; slot++)
            {
                GameObject other = GameScene.entities[slot];
                if(other == null || other == this || (other.layer >> 7) != (layer >> 7) || !isAncestorId(other.objectId, targetId))
                    continue;
                int otherRects[] = other.getCollisionRects(otherMask);
                if(otherRects == null || otherRects == GameUtil.NO_RECTS)
                    continue;
                for(int rect = 0; rect < otherRects.length; rect += 4)
                {
                    if(!GameScene.pointInRect(otherRects[rect], otherRects[rect + 1], otherRects[rect + 2] - otherRects[rect], otherRects[rect + 3] - otherRects[rect + 1], pointX, pointY))
                        continue;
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
                    break;
                }

            }

        } else
        {
            for(short slot = GameScene.regionTable[region]; slot < GameScene.regionTable[region + 1]; slot++)
            {
                GameObject other = GameScene.entities[slot];
                if(other == null || other == this || other.objectId == -1 || (other.layer >> 7) != (layer >> 7) || !isAncestorId(other.objectId, targetId))
                    continue;
                int otherRects[] = other.getCollisionRects(otherMask);
                if(otherRects == null || otherRects == GameUtil.NO_RECTS)
                    continue;
                boolean searching = true;
                for(int ownRect = 0; ownRect < ownRects.length; ownRect += 4)
                {
                    int otherRect = 0;
                    while(otherRect < otherRects.length) 
                    {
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
        if(activeCount > 0)
            return true;
        return false;
    }

public int[] getCollisionRects(int mask)
{
    if(map == null || index == -1)
        return null;
    if(mask == 15 && cachedRects15 != null)
        return cachedRects15;
    if(mask == 240 && cachedRects240 != null)
        return cachedRects240;
    int count = map.extraData[sequenceOffset + 1] & mask;
    int shiftX = 0;
    int shiftY = 0;
    int transform = flags & 7;
    byte data[];
    int pos;
    if(count == 0)
    {
        // the sequence entry has no boxes for this mask: use the tile's frame data
        int frameStart = map.commandOffsets[tileId] & 0xffff;
        count = map.commandData[frameStart + 1] & mask;
        if(count == 0)
        {
            if(mask == 15)
                cachedRects15 = NO_RECTS;
            else
            if(mask == 240)
                cachedRects240 = NO_RECTS;
            return NO_RECTS;
        }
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
        transform = GameScene.scrambleIndex(flags >> 28 & 7, transform);
        data = map.commandData;
        pos = frameStart + 2 + (data[frameStart] & 0xff) * 6;
        if(mask == 240)
            count >>= 4;
        else
            pos += ((data[frameStart + 1] & 0xf0) >> 4) * 5;
    } else
    {
        data = map.extraData;
        pos = sequenceOffset + 2 + (data[sequenceOffset] & 0xff) * 6;
        if(mask == 240)
            count >>= 4;
        else
            pos += ((data[sequenceOffset + 1] & 0xf0) >> 4) * 5;
    }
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
        if((transform & 2) != 0)
            rx = -rx;
        if((transform & 1) != 0)
            ry = -ry;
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
        rects[(box << 2) + 2] = rects[box << 2] + ((transform & 4) != 0 ? rh : rw);
        rects[(box << 2) + 3] = rects[(box << 2) + 1] + ((transform & 4) != 0 ? rw : rh);
        pos += 5;
    }

    if(mask == 15)
        cachedRects15 = rects;
    else
    if(mask == 240)
        cachedRects240 = rects;
    return rects;
}

public boolean checkRegion(int mode, int tileMode, int dx, int dy)
{
    return trySlide(mode, tileMode, dx, dy);
}

public short queryShort(int mode, int dx, int dy)
{
    return resolveCollision(mode, dx, dy);
}

public short queryShortAlt(int mode, int dx, int dy)
{
    return findNearestCollider(mode, dx, dy);
}

public boolean trySlide(int mode, int cellSpec, int dx, int dy)
{
    short found = -1;
    if(hitbox == null)
        return false;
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
            tilemap = (TileMap)GameScene.layerItems[GameScene.layerStart[item.flags & 0x7ff]];
            short value = tilemap.getCellValue(x - item.left, y - item.top, wholeCells & 1);
            if(value == cell)
            {
                found = value;
                cellWidth = tilemap.columns();
                cellHeight = tilemap.rows();
                x -= item.left;
                y -= item.top;
                break;
            }
        }
    }

    boolean hit = found == cell;
    if(mode >= 64 && hit)
    {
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
            if(angle < 36 || angle > 108)
            {
                if(x >= left && x <= left + width)
                {
                    int edgeY = top - ((GameScene.getTangent(angle) * (x - left)) >> 10);
                    if(angle < 36)
                    {
                        if(y >= edgeY && y <= top + height)
                        {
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

    if(mode >= 64 && hit)
    {
        if((mode & 0x40) != 0)
        {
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
    if(hit)
        return 0;
    return -1;
}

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
    if((mode & 0x140) != 0)
        bound = 23768;
    else
    if((mode & 0x280) != 0)
        bound = -23769;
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
            if(angle != 0 && (angle == 108 || x < bestLeft || x > bestRight))
                return angle;
            int offset;
            if((mode & 0x40) != 0)
            {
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
            offset = bound - (bestTop - ((GameScene.getTangent(angle) * (x - bestLeft)) >> 10));
            posY -= offset << GameScene.zoomShift;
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
            int shift = bound - (bestLeft + ((GameScene.getCotangent(angle) * (y - bestTop)) >> 10));
            posX -= shift << GameScene.zoomShift;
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
                    switch(mode & 0xf)
                    {
                    case 0: // '\0'
                        posX = ((rects[rect] + rects[rect + 2] >> 1) - dx) << GameScene.zoomShift;
                        posY = ((rects[rect + 1] + rects[rect + 3] >> 1) - dy) << GameScene.zoomShift;
                        break;

                    case 1: // '\001'
                        posY = (rects[rect + 1] - dy) << GameScene.zoomShift;
                        break;

                    case 2: // '\002'
                        posY = (rects[rect + 3] - dy) << GameScene.zoomShift;
                        break;

                    case 4: // '\004'
                        posX = (rects[rect] - dx) << GameScene.zoomShift;
                        break;

                    case 8: // '\b'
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
                case 0: // '\0'
                    posX = ((rects[rect] + rects[rect + 2] >> 1) - dx) << GameScene.zoomShift;
                    posY = ((rects[rect + 1] + rects[rect + 3] >> 1) - dy) << GameScene.zoomShift;
                    break;

                case 1: // '\001'
                    posY = (rects[rect + 1] - dy) << GameScene.zoomShift;
                    break;

                case 2: // '\002'
                    posY = (rects[rect + 3] - dy) << GameScene.zoomShift;
                    break;

                case 4: // '\004'
                    posX = (rects[rect] - dx) << GameScene.zoomShift;
                    break;

                case 8: // '\b'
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
            case 0: // '\0'
                if(own[ownRect] > other[otherRect + 2] || own[ownRect + 2] < other[otherRect] || own[ownRect + 1] > other[otherRect + 3] || own[ownRect + 3] < other[otherRect + 1])
                    break;
                moved = true;
                int dx = (other[otherRect] + other[otherRect + 2] >> 1) - (own[ownRect] + own[ownRect + 2] >> 1);
                posX += dx << GameScene.zoomShift;
                for(int n = 0; n < own.length; n += 2)
                    own[n] += dx;

                int dy = (other[otherRect + 1] + other[otherRect + 3] >> 1) - (own[ownRect + 1] + own[ownRect + 3] >> 1);
                posY += dy << GameScene.zoomShift;
                for(int n = 1; n < own.length; n += 2)
                    own[n] += dy;

                break;

            case 1: // '\001'
                if(own[ownRect] >= other[otherRect + 2] || own[ownRect + 2] <= other[otherRect] || own[ownRect + 1] > other[otherRect + 3] || own[ownRect + 3] <= other[otherRect + 1])
                    break;
                moved = true;
                int pushDown = other[otherRect + 3] - own[ownRect + 1];
                posY += pushDown << GameScene.zoomShift;
                for(int n = 1; n < own.length; n += 2)
                    own[n] += pushDown;

                break;

            case 2: // '\002'
                if(own[ownRect] >= other[otherRect + 2] || own[ownRect + 2] <= other[otherRect] || own[ownRect + 1] >= other[otherRect + 3] || own[ownRect + 3] < other[otherRect + 1])
                    break;
                moved = true;
                int pushUp = own[ownRect + 3] - other[otherRect + 1];
                posY -= (own[ownRect + 3] - other[otherRect + 1]) << GameScene.zoomShift;
                for(int n = 1; n < own.length; n += 2)
                    own[n] -= pushUp;

                break;

            case 4: // '\004'
                if(own[ownRect] > other[otherRect + 2] || own[ownRect + 2] <= other[otherRect] || own[ownRect + 1] >= other[otherRect + 3] || own[ownRect + 3] <= other[otherRect + 1])
                    break;
                moved = true;
                int pushRight = other[otherRect + 2] - own[ownRect];
                posX += pushRight << GameScene.zoomShift;
                for(int n = 0; n < own.length; n += 2)
                    own[n] += pushRight;

                break;

            case 8: // '\b'
                if(own[ownRect] >= other[otherRect + 2] || own[ownRect + 2] < other[otherRect] || own[ownRect + 1] >= other[otherRect + 3] || own[ownRect + 3] <= other[otherRect + 1])
                    break;
                moved = true;
                int pushLeft = own[ownRect + 2] - other[otherRect];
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

public int skipOperands(short aword0[], int i)
{
    int j = aword0[i++] & 0xff;
    int k = aword0[i++];
    int l = aword0[i++];
    int i1 = flags & 7;
    int j1 = aword0[i++];
    if((j & 0x40) != 0 && j1 != -1)
        j1 = variables[j1];
    if((j & 0x30) == 16)
        j1 = GameScene.nextRandom(j1 << 1, 2) - j1;
    j1 <<= GameScene.zoomShift;
    switch(j & 0x30)
    {
    case 0: // '\0'
    case 16: // '\020'
        if((i1 & 2) != 0)
            j1 = -j1;
        if((j & 3) <= 1 && (i1 & 4) != 0)
            break;
        j1 += posX;
        break;

    case 48: // '0'
        j1 += GameScene.cameraX;
        break;
    }
    int k1 = aword0[i++];
    if((j & 4) != 0 && k1 != -1)
        k1 = variables[k1];
    if((j & 3) == 1)
        k1 = GameScene.nextRandom(k1 << 1, 2) - k1;
    k1 <<= GameScene.zoomShift;
    switch(j & 3)
    {
    case 0: // '\0'
    case 1: // '\001'
        if((i1 & 1) != 0)
            k1 = -k1;
        if((j & 0x30) <= 16 && (i1 & 4) != 0)
            break;
        k1 += posY;
        break;

    case 3: // '\003'
        k1 += GameScene.cameraY;
        break;
    }
    // rotated by 90 degrees: swap the relative offsets
    if((j & 0x30) <= 16 && (j & 3) <= 1 && (i1 & 4) != 0)
    {
        int k2 = j1;
        j1 = posX + k1;
        k1 = posY + k2;
    }
    short l1 = -1;
    short l2 = -1;
    short j2 = -1;
    short i3 = -1;
    short k3 = -3;
    if((l & 0x20) != 0)
        l2 = aword0[i++];
    else
    if((l & 0x40) != 0)
    {
        j = aword0[i++];
        if(j >= 0)
            l2 = variables[j];
    }
    if((l & 0x80) != 0)
        k3 = aword0[i++];
    if((l & 0x10) != 0)
        l1 = aword0[i++];
    if((l & 0xc) != 0)
    {
        short word0 = aword0[i++];
        i3 = aword0[i++];
        if((l & 4) != 0)
        {
            if((word0 & 0x100) != 0)
                j = (aword0[i++] & 0xffff) << 16 | aword0[i++] & 0xffff;
            else
                j = aword0[i++];
        } else
        {
            int l3 = word0 >> 8;
            if(l3 == 5 || l3 == 7)
                j = (int)getLongValue(l3, aword0[i++]);
            else
                j = getIntValue(l3, aword0[i++]);
        }
        j2 = (short)(word0 & 0xff);
    }
    if((l & 3) != 0)
    {
        GameUtil gameobject = findTarget(aword0, aword0[i++]);
        short word1 = aword0[i++];
        short k4 = aword0[i++];
        if((l & 1) != 0)
        {
            int i5 = aword0[i++];
            int l4 = 0;
            if(word1 == 7 || word1 == 5)
            {
                long l5 = gameobject.getLongValue(word1, k4);
                while(l4 < i5) 
                {
                    int j5 = aword0[i++] & 0xff;
                    if(GameUtil.compareLongs(j5 & 0x7f, l5, aword0[i++] << 16 | aword0[i++] & 0xffff))
                    {
                        k = aword0[i++];
                        l2 = aword0[i++];
                        if((j5 & 0x80) == 0 && l2 >= 0)
                            l2 = variables[l2];
                        k3 = aword0[i++];
                        l1 = aword0[i++];
                        break;
                    }
                    i += 4;
                    l4++;
                }
            } else
            {
                int i6 = gameobject.getIntValue(word1, k4);
                while(l4 < i5) 
                {
                    int k6 = aword0[i++] & 0xff;
                    if(GameUtil.compareInts(k6 & 0x7f, i6, aword0[i++] << 16 | aword0[i++] & 0xffff))
                    {
                        k = aword0[i++];
                        l2 = aword0[i++];
                        if((k6 & 0x80) == 0 && l2 >= 0)
                            l2 = variables[l2];
                        k3 = aword0[i++];
                        l1 = aword0[i++];
                        break;
                    }
                    i += 4;
                    l4++;
                }
            }
            if(l4 < i5 - 1)
                i += (i5 - l4 - 1) * 7;
        } else
        if(word1 == 7 || word1 == 5)
            k += (int)(gameobject.getLongValue(word1, k4) + aword0[i++]);
        else
            k += gameobject.getIntValue(word1, k4) + aword0[i++];
    }
    if(k != -1)
    {
        k += GameScene.tileCounts[0];
        int i4 = GameScene.findRegionIndex(k);
        if(i4 != -1)
        {
            GameObject gameobject1 = GameScene.entities[i4];
            short word2 = GameScene.tileFirst[k];
            gameobject1.objectId = k;
            gameobject1.index = i4;
            gameobject1.setPosition(j1, k1, false);
            gameobject1.readData(GameScene.tileIds, word2);
            gameobject1.loadSequence(gameobject1.attribute);
            gameobject1.flags |= 0x40;
            if(l2 != -1)
                gameobject1.setValue(l2);
            if(j2 != -1)
                gameobject1.setArrayValue(j2, i3, j);
            if(k3 == -2)
                gameobject1.setParent((Sprite)null);
            else
            if(k3 == -1)
                gameobject1.setParent(this);
            else
            if(k3 == 0)
                gameobject1.setParent(parent);
            if(spawned)
                gameobject1.spawned = true;
            gameobject1.followJump(GameScene.extraData, gameobject1.ids, 0, gameobject1.delays, gameobject1.counters, gameobject1.slots);
            if(l1 != -1)
                gameobject1.followJump(GameScene.extraData, gameobject1.ids, l1, gameobject1.delays, gameobject1.counters, gameobject1.slots);
            if(i4 < index)
            {
                gameobject1.flags &= 0xffffefff;
                GameScene.stateMachine.placeActor(gameobject1);
            }
        }
    }
    return i;
}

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

public boolean checkBounds(short aword0[], int i, int j)
{
    GameObject gameobject = (GameObject)findTarget(aword0, aword0[i++]);
    short aword1[] = null;
    if(gameobject == null)
    {
        aword1 = new short[selectedCount];
        System.arraycopy(selectedIds, 0, aword1, 0, selectedCount);
    }
    short word0 = aword0[i++];
    int k = word0 >> 12 & 0xf;
    int l = word0 >> 8 & 0xf;
    boolean flag = (word0 & 0x4000) != 0;
    boolean flag1 = (word0 & 0x8000) != 0;
    int i1 = word0 & 0x7f;
    int j1 = posX >> GameScene.zoomShift;
    int k1 = posY >> GameScene.zoomShift;
    int ai1[] = null;
    if(k == 1)
        ai1 = getCollisionRects(240);
    else
    if(k == 2)
        ai1 = getCollisionRects(15);
    if(ai1 == null || ai1 == GameUtil.NO_RECTS)
    {
        if(k == 1 || k == 2)
            return false;
    } else
    {
        j1 = ai1[0] + ai1[2] >> 1;
        k1 = ai1[1] + ai1[3] >> 1;
    }
    int ai[] = null;
    int i2 = j & 7;
    int l2 = -1;
    short word1 = 0;
    int i3 = 0;
    if((j & 8) != 0)
    {
        l2 = aword0[i++] & 0xffff;
        word1 = aword0[i++];
        if((l2 & 0x80) != 0)
        {
            if((l2 & 0xf00) >> 8 != 0)
                i3 = aword0[i++];
            else
                i3 = 1;
        } else
        {
            GameObject gameobject3 = (GameObject)findTarget(aword0, aword0[i++]);
            if(gameobject3 == null && selectedCount > 0)
                gameobject3 = GameScene.entities[selectedIds[0]];
            i3 = aword0[i++];
            if(gameobject3 != null && i3 >= 0)
            {
                switch((l2 & 0xf000) >> 12)
                {
                case 0: // '\0'
                    if(gameobject3.booleans[i3])
                        i3 = 1;
                    else
                        i3 = 0;
                    break;

                case 1: // '\001'
                    i3 = gameobject3.unsignedBytes[i3] & 0xff;
                    break;

                case 2: // '\002'
                    i3 = gameobject3.signedBytes[i3];
                    break;

                case 3: // '\003'
                    i3 = gameobject3.unsignedShorts[i3] & 0xffff;
                    break;

                case 4: // '\004'
                    i3 = gameobject3.variables[i3];
                    break;

                case 5: // '\005'
                    i3 = gameobject3.intValues[i3];
                    break;

                case 6: // '\006'
                    i3 = gameobject3.registers[i3];
                    break;

                case 7: // '\007'
                    i3 = (int)gameobject3.longValues[i3];
                    break;
                }
                l2 &= 0xfff;
            }
        }
    }
    int j3 = j >> 4;
    if(aword1 != null)
    {
        int ai2[] = new int[2];
        boolean flag3 = false;
        for(int j2 = 0; j2 < aword1.length; j2++)
        {
            GameObject gameobject2 = GameScene.entities[aword1[j2]];
            if(gameobject2 == this)
                continue;
            if(l2 != -1)
            {
                if((l2 & 0xf00) >> 8 == 0)
                {
                    if((l2 & 0x7f) == 16 ? gameobject2.booleans[word1] && i3 == 0 || !gameobject2.booleans[word1] && i3 == 1
                            : gameobject2.booleans[word1] && i3 == 1 || !gameobject2.booleans[word1] && i3 == 0)
                        continue;
                } else
                {
                    int k2 = word1;
                    switch((l2 & 0xf00) >> 8)
                    {
                    case 1: // '\001'
                        if(!compareInts(l2 & 0x7f, gameobject2.unsignedBytes[k2] & 0xff, i3))
                            continue;
                        break;

                    case 2: // '\002'
                        if(!compareInts(l2 & 0x7f, gameobject2.signedBytes[k2], i3))
                            continue;
                        break;

                    case 3: // '\003'
                        if(!compareInts(l2 & 0x7f, gameobject2.unsignedShorts[k2] & 0xffff, i3))
                            continue;
                        break;

                    case 4: // '\004'
                        if(!compareInts(l2 & 0x7f, gameobject2.variables[k2], i3))
                            continue;
                        break;

                    case 5: // '\005'
                        if(!compareLongs(l2 & 0x7f, gameobject2.intValues[k2] & ~0L, i3))
                            continue;
                        break;

                    case 6: // '\006'
                        if(!compareInts(l2 & 0x7f, gameobject2.registers[k2], i3))
                            continue;
                        break;

                    case 7: // '\007'
                        if(!compareLongs(l2 & 0x7f, gameobject2.longValues[k2] & ~0L, i3))
                            continue;
                        break;
                    }
                }
            }
            if(computeOffset(gameobject2, l, j1, k1, ai2) == null || !checkBounds(aword0, i, j3, i1, ai2[0], ai2[1]))
                continue;
            if(i2 == 0)
            {
                ai = ai2;
                gameobject = gameobject2;
                break;
            }
            if(ai == null)
            {
                ai = new int[2];
                flag3 = true;
            } else
            if(i2 == 1)
            {
                if(Math.abs(ai2[0]) + Math.abs(ai2[1]) < Math.abs(ai[0]) + Math.abs(ai[1]))
                    flag3 = true;
            } else
            if(i2 == 2)
            {
                if(Math.abs(ai2[0]) < Math.abs(ai[0]))
                    flag3 = true;
            } else
            if(i2 == 3)
            {
                if(Math.abs(ai2[1]) < Math.abs(ai[1]))
                    flag3 = true;
            } else
            if(i2 == 4)
            {
                if(Math.abs(ai2[0]) + Math.abs(ai2[1]) > Math.abs(ai[0]) + Math.abs(ai[1]))
                    flag3 = true;
            } else
            if(i2 == 5)
            {
                if(Math.abs(ai2[0]) > Math.abs(ai[0]))
                    flag3 = true;
            } else
            if(i2 == 6)
                if(Math.abs(ai2[1]) > Math.abs(ai[1]))
                    flag3 = true;
            if(flag3)
            {
                ai[0] = ai2[0];
                ai[1] = ai2[1];
                gameobject = gameobject2;
                flag3 = false;
            }
        }

    } else
    {
        int ai3[] = computeOffset(gameobject, l, j1, k1, ai);
        if(ai3 != null)
        {
            ai = ai3;
            if(!checkBounds(aword0, i, j3, i1, ai[0], ai[1]))
                gameobject = null;
        } else
        {
            gameobject = null;
        }
    }
    if((j3 & 1) != 0)
        i++;
    else
    if((j3 & 2) != 0)
        i += 2;
    if(gameobject != null)
    {
        if(flag)
            variables[aword0[i++]] = (short)ai[0];
        if(flag1)
            variables[aword0[i++]] = (short)-ai[1];
        if((j3 & 4) != 0)
        {
            int l1 = GameScene.snapAngle(ai[0], ai[1], aword0[i] & 0xff, (aword0[i] & 0xff00) >> 8);
            if((j3 & 8) != 0)
                variables[aword0[i + 3]] = (short)l1;
            if(aword0[i + 1] <= aword0[i + 2])
            {
                if(l1 >= aword0[i + 1] && l1 <= aword0[i + 2])
                    return true;
            } else
            if(l1 <= aword0[i + 1] || l1 >= aword0[i + 2])
                return true;
        } else
        {
            return true;
        }
    }
    return false;
}

public int[] computeOffset(GameObject gameobject, int i, int j, int k, int ai[])
{
    int l = gameobject.posX >> GameScene.zoomShift;
    int i1 = gameobject.posY >> GameScene.zoomShift;
    int ai1[] = null;
    if(i == 1)
        ai1 = gameobject.getCollisionRects(240);
    else
    if(i == 2)
        ai1 = gameobject.getCollisionRects(15);
    if(ai1 == null || ai1 == GameUtil.NO_RECTS)
    {
        if(i == 1 || i == 2)
            return null;
    } else
    {
        l = ai1[0] + ai1[2] >> 1;
        i1 = ai1[1] + ai1[3] >> 1;
    }
    if(ai == null)
        ai = new int[2];
    ai[0] = l - j;
    ai[1] = k - i1;
    return ai;
}

public boolean checkBounds(short aword0[], int i, int j, int k, int l, int i1)
{
    if((j & 1) != 0)
    {
        if(k == 0)
        {
            if(Math.abs(l) + Math.abs(i1) >= aword0[i])
                return true;
        } else
        if(k == 1)
        {
            if(Math.abs(l) + Math.abs(i1) <= aword0[i])
                return true;
        } else
        if(k == 2)
        {
            if(i1 >= aword0[i])
                return true;
        } else
        if(k == 3)
        {
            if(i1 <= -aword0[i])
                return true;
        } else
        if(k == 4)
        {
            if(l <= -aword0[i])
                return true;
        } else
        if(k == 5)
            if(l >= aword0[i])
                return true;
    } else
    {
        if((j & 2) == 0)
            return true;
        if(k == 0)
        {
            if(Math.abs(l) >= aword0[i] && Math.abs(i1) >= aword0[i + 1])
                return true;
        } else
        if(k == 1)
        {
            if(Math.abs(l) <= aword0[i] && Math.abs(i1) <= aword0[i + 1])
                return true;
        } else
        if(k == 2)
        {
            if(i1 >= aword0[i] && Math.abs(l) <= aword0[i])
                return true;
        } else
        if(k == 3)
        {
            if(i1 <= -aword0[i] && Math.abs(l) <= aword0[i])
                return true;
        } else
        if(k == 4)
        {
            if(l <= -aword0[i] && Math.abs(i1) <= aword0[i + 1])
                return true;
        } else
        if(k == 5)
            if(l >= aword0[i] && Math.abs(i1) <= aword0[i + 1])
                return true;
    }
    return false;
}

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

    boolean spawned;
    RenderQueue hitbox;
    int index;
    public int[] cachedRects240;
    public int[] cachedRects15;
}
