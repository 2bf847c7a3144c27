/*
 * Runs a level: a staged loader reads the level's slot, spawn and trigger tables from an e-file
 * and its render groups and layer objects from an l-file. After loading, each update runs timers,
 * triggers, render groups and actors, and then checks for the end of the level. Level scripts
 * spawn actors through skipOperands, which binds them to numbered slots so that findTarget,
 * setFocus, setEnabledForAll and parent links can address them later. The static and instance
 * tables are shared by all these methods, so setStage steps 1 and 2 must run before any spawn,
 * target lookup or update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CharacterSelect extends ActorBase {
    /**
     * The same array as GameScene.entities, assigned in the constructor; actor indices from
     * findRegionIndex and actorSlots index into it.
     */
    public GameObject[] actors;
    /**
     * Refers to the array GameScene.layerItems held at construction, so releasing and nulling
     * entries here empties them there too.
     */
    public Frame[] tileSets = GameScene.layerItems;
    public RenderQueue[] groups;
    /**
     * Spawn records from the e-file; a record at offset k holds type, layer, x, y and a sequence
     * selector, then optional cell data and a property block read by applyProperties.
     */
    public short[] tileIds;
    /**
     * For each slot, the offset of its spawn record in tileIds, or -1 when the slot has none.
     */
    public short[] tileIndex;
    public short[] tileFlags;
    /**
     * Entry table passed to followJump together with tileFlags when a trigger runs.
     */
    public short[] pageIndex;
    public static int currentLevel;
    /**
     * Holds the first value of the e-file, which setStage passes to loadGroups as the number that
     * names the l-file.
     */
    public static int mapWidth;
    public static int state;
    /**
     * Maps a slot number to an index in actors, or -1 while no actor is bound; filled by
     * skipOperands.
     */
    public static int[] actorSlots;
    /**
     * Per-trigger countdown parallel to triggers, allocated only when the e-file lists at least
     * one trigger.
     */
    int[] counters2;
    int[] timers;
    /**
     * For each trigger, the entry passed to followJump; a negative entry disables that trigger.
     */
    short[] triggers;
    /**
     * Set once updateActors has met the end condition and switched screens; blocks further updates
     * until setStage step 1 clears it.
     */
    boolean finished;

    public CharacterSelect() {
        this.actors = GameScene.entities;
        // When tileCounts[0] is positive, this object loads its data from the start of
        // GameScene.tileIds as object 0 and runs its script from entry 0 of GameScene.extraData.
        if (GameScene.tileCounts[0] > 0) {
            readData(GameScene.tileIds, 0);
            this.objectId = 0;
            followJump(GameScene.extraData, ids, 0, delays, counters, slots);
        }
    }

    /**
     * Staged loader called with param2 = 1, 2, 3 and so on: step 1 records the level, step 2 reads
     * the e-file, and steps 3 to 6 forward to loadGroups steps 0 to 3 and return param2 unchanged.
     * A later step makes loadGroups return a negated value, so the actors update once and -param2
     * is returned. For example, step 7 calls loadGroups(mapWidth, 4), gets -4, runs updateActors
     * and returns -7.
     */
    public int setStage(int param1, int param2) {
        if (param2 == 1) {
            currentLevel = param1;
            finished = false;
        } else if (param2 == 2) {
            // The file name is e plus the level number in base 36; counts are read as unsigned
            // 16-bit values.
            ResourceReader reader = new ResourceReader("e" + ResourceReader.toBase36(currentLevel) + ".bin");
            mapWidth = reader.readShort() & 0xffff;
            int trigCount = reader.readShort() & 0xffff;
            // Every slot starts unbound; skipOperands fills a slot when it spawns that slot's
            // actor.
            actorSlots = new int[trigCount];
            for (int j = 0; j < trigCount; ++j) {
                actorSlots[j] = -1;
            }

            int pageCount = reader.readShort() & 0xffff;
            tileIndex = new short[trigCount];
            for (int j = 0; j < trigCount; ++j) {
                tileIndex[j] = reader.readShort();
            }

            pageIndex = new short[pageCount];
            // timers gets one entry per page and goes to followJump along with counters2.
            timers = new int[pageCount];
            for (int j = 0; j < pageCount; ++j) {
                pageIndex[j] = reader.readShort();
            }

            // Both lengths are read before either array's contents, so the file stores two counts
            // and then two data runs.
            tileIds = new short[reader.readShort()];
            tileFlags = new short[reader.readShort()];

            int j;
            for (j = 0; j < tileIds.length; ++j) {
                tileIds[j] = reader.readShort();
            }

            for (j = 0; j < tileFlags.length; ++j) {
                tileFlags[j] = reader.readShort();
            }

            j = reader.readShort() & 0xffff;
            triggers = new short[j];
            // With no triggers, counters2 is not allocated; updateTimers2 never reads it because
            // its loop runs zero times.
            if (j > 0) {
                counters2 = new int[j];
                for (int k = 0; k < j; ++k) {
                    triggers[k] = reader.readShort();
                }
            }

            reader.close();
        } else if (param2 - 3 != loadGroups(mapWidth, param2 - 3)) {
            updateActors();
            return -param2;
        }

        return param2;
    }

    /**
     * Second staged loader: step 1 releases the old render groups and resets the counter, step 2
     * builds groups from the l-file named by param1, and step 3 clears every tile set's linked
     * sprite. Any other step returns -param2, which tells setStage that loading is done.
     */
    public int loadGroups(int param1, int param2) {
        int i;
        int j;
        if (param2 == 1) {
            if (groups != null) {
                releaseGroups();
            }

            this.counter = 0;
        } else if (param2 == 2) {
            // The whole file is read into memory and walked from offset 0; shortAt and byteAt
            // advance through it, so the order of the reads below is the file layout.
            byte[] arrayByte = ResourceReader.readAllBytes("l" + ResourceReader.toBase36(param1) + ".bin");
            ResourceReader reader = new ResourceReader(0);
            GameScene.mapWidth = reader.shortAt(arrayByte) & 0xffff;
            GameScene.mapHeight = reader.shortAt(arrayByte) & 0xffff;
            // Centres the smaller of map and view on the screen. For example, a 240-wide screen
            // and view with a 200-wide map gives borderX = (240 - 200) / 2 = 20.
            if (GameScene.viewWidth > GameScene.mapWidth) {
                GameScene.borderX = (GameScreen.screenWidth - GameScene.mapWidth) / 2;
            } else {
                GameScene.borderX = (GameScreen.screenWidth - GameScene.viewWidth) / 2;
            }

            if (GameScene.viewHeight > GameScene.mapHeight) {
                GameScene.borderY = (GameScreen.screenHeight - GameScene.mapHeight) / 2;
            } else {
                GameScene.borderY = (GameScreen.screenHeight - GameScene.viewHeight) / 2;
            }

            this.groups = new RenderQueue[reader.byteAt(arrayByte) & 0xff];

            for (i = 0; i < groups.length; ++i) {
                // Each group stores a queue size byte, two counts of 5-short records and then a
                // count of scene objects.
                this.groups[i] = new RenderQueue(reader.byteAt(arrayByte) & 0xff);
                short[][] arrayShort = new short[2][];
                arrayShort[0] = new short[(reader.byteAt(arrayByte) & 0xff) * 5];

                for (j = 0; j < arrayShort[0].length; ++j) {
                    arrayShort[0][j] = reader.shortAt(arrayByte);
                }

                arrayShort[1] = new short[(reader.byteAt(arrayByte) & 0xff) * 5];

                for (j = 0; j < arrayShort[1].length; ++j) {
                    arrayShort[1][j] = reader.shortAt(arrayByte);
                }

                SceneObject[] arrayObject = new SceneObject[reader.byteAt(arrayByte) & 0xff];

                for (j = 0; j < arrayObject.length; ++j) {
                    arrayObject[j] = new SceneObject(arrayByte, reader);
                    // Loads the layer resource this object uses: the low 11 flag bits select it,
                    // and the high and low bytes of frameInfo are the two further arguments.
                    GameScene.loadLayerObject(arrayObject[j].flags & 0x7ff, (arrayObject[j].frameInfo & '\uff00') >> 8, arrayObject[j].frameInfo & 255, true);
                }

                this.groups[i].setObjects(arrayObject, arrayShort);
            }
        } else {
            if (param2 != 3) {
                return -param2;
            }

            for (i = 0; i < tileSets.length; ++i) {
                if (tileSets[i] != null) {
                    tileSets[i].linkedSprite = null;
                }
            }
        }

        return param2;
    }

    /**
     * Leaving a level for the menu: releases the render groups and resets the counter, as
     * loadGroups step 1 does.
     */
    public void resetState() {
        loadGroups(mapWidth, 1);
    }

    /**
     * Frees the tile set of each scene object, found through GameScene.layerStart on the object's
     * low 11 flag bits. When objects share a tile set, it is released only once because its slot
     * is nulled after the first release.
     */
    public void releaseGroups() {
        if (groups != null) {
            for (int i = 0; i < groups.length; ++i) {
                for (int j = 0; j < groups[i].objects.length; ++j) {
                    int k = GameScene.layerStart[groups[i].objects[j].flags & 0x7ff];
                    if (tileSets[k] != null) {
                        tileSets[k].dispose();
                        tileSets[k] = null;
                    }
                }

                groups[i] = null;
            }

            groups = null;
        }
    }

    /**
     * Sets GameScene.focusTarget to the actor bound to slot param1; -1 or an unbound slot clears
     * it.
     */
    public void setFocus(int param1) {
        if (param1 != -1 && actorSlots[param1] != -1) {
            GameScene.focusTarget = actors[actorSlots[param1]];
        } else {
            GameScene.focusTarget = null;
        }
    }

    /**
     * A negative param1 goes to the superclass. A slot number sets spawned only on that slot's
     * actor while the actor is still bound. A larger number sets it on every live actor for which
     * isAncestorId(objectId, param1) holds.
     */
    public void setEnabledForAll(int param1, boolean param2) {
        if (param1 <= -1) {
            super.setEnabledForAll(param1, param2);
        } else if (param1 < actorSlots.length) {
            int i = actorSlots[param1];
            if (i != -1 && actors[i].objectId != -1 && actors[i].index == i) {
                actors[i].spawned = param2;
            }
        } else {
            for (int j = 0; j < GameScene.spriteCount; ++j) {
                if (actors[j].objectId >= 0 && isAncestorId(actors[j].objectId, param1)) {
                    actors[j].spawned = param2;
                }
            }
        }

    }

    // Decodes a spawn command and places the resulting actor; returns the offset after its operands.
    public int skipOperands(short[] param1, int param2) {
        // Scripts in GameScene.extraData use the superclass decoding; only level scripts are
        // decoded here.
        if (param1 == GameScene.extraData) {
            return super.skipOperands(param1, param2);
        }

        // Operand stream: a flags short (low byte used), a slot or type id, a second flags short
        // n, then optional operands chosen by those flags.
        int i = param1[param2++] & 0xff;
        short j = param1[param2++];
        short k = -1;
        int m = -1;
        short n;
        // An id at or past the slot count is a direct type, id minus the slot count, with no slot.
        // A slot id takes its type from its record, and a slot without a record spawns nothing
        // unless an override below sets m.
        if (j >= actorSlots.length) {
            m = j - actorSlots.length;
            j = -1;
        } else {
            k = tileIndex[j];
            if (k != -1) {
                m = tileIds[k];
            }
        }

        n = param1[param2++];
        int i1 = 0;
        // For x, bits 0x30 mean an operand follows, 0x40 makes it a variable index, and 0x30
        // together make it relative to the camera; with neither bit, the record's x at k + 2 is
        // used. For example, flags 0x70 with operand 5 give variables[5] + (cameraX >> zoomShift).
        if ((i & 48) != 0) {
            i1 = param1[param2++];
        }

        if ((i & 64) != 0 && i1 != -1) {
            i1 = variables[i1];
        }

        if ((i & 48) == 48) {
            i1 += GameScene.cameraX >> GameScene.zoomShift;
        } else if ((i & 48) == 0 && k != -1) {
            i1 = tileIds[k + 2];
        }

        int i2 = 0;
        // y works the same way with bits 0x03 and 0x04, using the record's y at k + 3.
        if ((i & 3) != 0) {
            i2 = param1[param2++];
        }

        if ((i & 4) != 0 && i2 != -1) {
            i2 = variables[i2];
        }

        if ((i & 3) == 3) {
            i2 += GameScene.cameraY >> GameScene.zoomShift;
        } else if ((i & 3) == 0 && k != -1) {
            i2 = tileIds[k + 3];
        }

        short i3 = -1;
        short i4 = -1;
        short i5 = -1;
        short i6 = -1;
        // -3 leaves the parent alone; -2 later clears it.
        short i7 = -3;
        short i8;
        short i9;
        int i10;
        // n bit 0x20 gives a literal value; 0x40 gives a variable index holding the value, and a
        // negative index leaves -1.
        if ((n & 32) != 0) {
            i4 = param1[param2++];
        } else if ((n & 64) != 0) {
            i = param1[param2++];
            if (i >= 0) {
                i4 = variables[i];
            }
        }

        if ((n & 128) != 0) {
            i7 = param1[param2++];
        }

        if ((n & 16) != 0) {
            i3 = param1[param2++];
        }

        // Argument: a header short whose low byte is the argument id, a second short, then the
        // value. Bit 0x04 reads the value inline, as two shorts high first when header bit 0x100
        // is set. Otherwise the value comes from this object's getIntValue or getLongValue with
        // type header >> 8, where types 5 and 7 are long. i is reused to hold it.
        if ((n & 12) != 0) {
            i8 = param1[param2++];
            i6 = param1[param2++];
            if ((n & 4) != 0) {
                if ((i8 & 256) != 0) {
                    i10 = (param1[param2++] & '\uffff') << 16;
                    i = i10 | param1[param2++] & '\uffff';
                } else {
                    i = param1[param2++];
                }
            } else {
                i9 = (short)(i8 >> 8);
                if (i9 != 5 && i9 != 7) {
                    i = getIntValue(i9, param1[param2++]);
                } else {
                    i = (int)getLongValue(i9, param1[param2++]);
                }
            }

            i5 = (short)(i8 & 255);
        }

        // n bits 0x03 derive the type from a value of another object: findTarget resolves the next
        // operand, and the value's type and index follow.
        if ((n & 3) != 0) {
            GameUtil dummyData = findTarget(param1, param1[param2++]);
            i9 = param1[param2++];
            short i12 = param1[param2++];
            // Bit 0x01 gives a case table: a count, then 7-short cases of op, 32-bit compare
            // value, type, value, parent and entry. The first match wins. A failed case skips its
            // last 4 shorts, and a match skips the remaining cases; a match at case 0 of 3 skips 2
            // * 7 = 14 shorts. With no match, i10 equals the count and nothing more is skipped.
            if ((n & 1) != 0) {
                short i14 = param1[param2++];
                i10 = 0;
                int i11;
                int i13;
                if (i9 != 7 && i9 != 5) {
                    i13 = dummyData.getIntValue(i9, i12);

                    for(; i10 < i14; ++i10) {
                        i11 = param1[param2++] & 255;
                        if (GameUtil.compareInts(i11 & 127, i13, (param1[param2++] << 16) | (param1[param2++] & '\uffff'))) {
                            m = param1[param2++];
                            i4 = param1[param2++];
                            // When the op's high bit is set, the value stays literal; otherwise it
                            // is a variable index.
                            if ((i11 & 128) == 0 && i4 >= 0) {
                                i4 = variables[i4];
                            }

                            i7 = param1[param2++];
                            i3 = param1[param2++];
                            break;
                        }

                        param2 += 4;
                    }
                } else {
                    long j4 = dummyData.getLongValue(i9, i12);

                    for(; i10 < i14; ++i10) {
                        i11 = param1[param2++] & 255;
                        if (GameUtil.compareLongs(i11 & 127, j4, (param1[param2++] << 16) | (param1[param2++] & '\uffff'))) {
                            m = param1[param2++];
                            i4 = param1[param2++];
                            if ((i11 & 128) == 0 && i4 >= 0) {
                                i4 = variables[i4];
                            }

                            i7 = param1[param2++];
                            i3 = param1[param2++];
                            break;
                        }

                        param2 += 4;
                    }
                }

                if (i10 < i14 - 1) {
                    param2 += (i14 - i10 - 1) * 7;
                }
            } else if (i9 != 7 && i9 != 5) {
                m += dummyData.getIntValue(i9, i12) + param1[param2++];
            } else {
                m = (int)((long)m + (dummyData.getLongValue(i9, i12) + (long)param1[param2++]));
            }
        }

        if (m != -1) {
            // Types are offset by tileCounts[0] to form the object id. When findRegionIndex
            // returns -1, the command is consumed without spawning anything.
            int actorId = m + GameScene.tileCounts[0];
            i10 = GameScene.findRegionIndex(actorId);
            if (i10 != -1) {
                GameObject object = actors[i10];
                i9 = GameScene.tileFirst[actorId];
                object.objectId = actorId;
                object.index = i10;
                object.setPosition(i1, i2, true);
                object.readData(GameScene.tileIds, i9);
                // A slot spawn binds the slot and takes its layer from k + 1 and a sequence
                // selector from k + 4. A selector of -2 means inline cell data, and readCellData
                // returns the offset after it; -1 uses the attribute; any other value names the
                // sequence. The property block follows.
                if (k != -1) {
                    actorSlots[j] = i10;
                    object.layer = tileIds[k + 1];
                    i8 = tileIds[k + 4];
                    int i11 = k + 5;
                    if (i8 == -2) {
                        i11 = object.readCellData(tileIds, i11);
                    } else if (i8 == -1) {
                        object.loadSequence(object.attribute);
                    } else {
                        object.loadSequence(i8);
                    }

                    applyProperties(tileIds, i11, object);
                } else {
                    object.loadSequence(object.attribute);
                }

                object.flags |= 0x40;
                if (i4 != -1) {
                    object.setValue(i4);
                }

                if (i5 != -1) {
                    object.setArrayValue(i5, i6, i);
                }

                // -2 clears the parent, and a slot with a bound actor sets it; -1, -3 or an
                // unbound slot leave it unchanged.
                if (i7 == -2) {
                    object.setParent((Sprite)null);
                } else if (i7 >= 0 && actorSlots[i7] >= 0) {
                    object.setParent(actors[actorSlots[i7]]);
                }

                // The new actor's script always starts at entry 0, then also at entry i3 when one
                // was given.
                object.followJump(GameScene.extraData, object.ids, 0, object.delays, object.counters, object.slots);
                if (i3 != -1) {
                    object.followJump(GameScene.extraData, object.ids, i3, object.delays, object.counters, object.slots);
                }
            }
        }

        // The returned offset is past all operands whether or not an actor spawned.
        return param2;
    }

    /**
     * A bound slot id yields its actor, and an id equal to the slot count yields
     * GameScene.stateMachine. Any other id, including unbound slots and negative ids, yields null.
     * selectedCount is reset first for all level scripts.
     */
    public GameUtil findTarget(short[] param1, int param2) {
        if (param1 == GameScene.extraData) {
            return super.findTarget(param1, param2);
        }

        this.selectedCount = 0;
        if (param2 >= actorSlots.length) {
            if (param2 == actorSlots.length) {
                return GameScene.stateMachine;
            }
        } else if (param2 >= 0) {
            int i = actorSlots[param2];
            if (i != -1 && actors[i].objectId != -1 && actors[i].index == i) {
                return actors[i];
            }
        }

        return null;
    }

    /**
     * Runs each enabled trigger whose counter is 0. Counters from 2^30 up count down by frameTime
     * per call and become 0 once they reach 2^30; smaller positive counters drop by one per call,
     * and negative ones never change here. For example, 2^30 + 100 with a frame time of 40 becomes
     * 2^30 + 20 after two calls and 0 on the third.
     */
    public void updateTimers2() {
        for (int i = 0; i < triggers.length; ++i) {
            short j = triggers[i];
            if (j >= 0) {
                if (this.counters2[i] == 0) {
                    followJump(tileFlags, pageIndex, j, this.counters2, timers, triggers);
                } else if (this.counters2[i] >= 1073741824) {
                    this.counters2[i] = (int)((long)this.counters2[i] - GameScreen.frameTime);
                    if (this.counters2[i] <= 1073741824) {
                        this.counters2[i] = 0;
                    }
                } else if (this.counters2[i] > 0) {
                    --this.counters2[i];
                }
            }
        }

    }

    /**
     * One frame: timers, triggers and groups update, then every live actor advances. An actor is
     * reset when advance returns true and is otherwise queued for paint.
     */
    public void updateActors() {
        if (!this.finished) {
            updateTimers();
            updateTimers2();

            for (int i = 0; i < groups.length; ++i) {
                groups[i].update();
            }

            for (int i = 0; i < GameScene.spriteCount; ++i) {
                if (actors[i].objectId >= 0) {
                    if (actors[i].advance()) {
                        actors[i].reset();
                    } else {
                        placeActor(actors[i]);
                    }
                }
            }

            // When actor 0's signedBytes[0] and variables[7] are both 0, the screen changes to 11
            // once and updates stop. If only signedBytes[0] is 0, nothing happens. Otherwise, a
            // state that differs from currentLevel shows the game.
            if (actors[0].signedBytes != null && actors[0].signedBytes[0] == 0) {
                if (actors[0].variables[7] == 0) {
                    finished = true;
                    GameScreen.instance.changeScreen(11);
                }
            } else if (state != currentLevel) {
                GameScreen.instance.showGame();
            }
        }
    }

    /**
     * Queues the actor in the group whose layerId equals layer >> 7, else with true in the first
     * group with a higher id, else in the last group; this relies on ascending layerIds. For
     * example, layer 300 gives 2, and groups with ids 0, 1, 3 put it in the third with true.
     */
    public void placeActor(GameObject param1) {
        int i = param1.layer >> 7;

        for (int j = 0; j < groups.length; ++j) {
            if (groups[j].layerId == i) {
                groups[j].enqueue(param1, false);
                break;
            }

            if (groups[j].layerId > i) {
                groups[j].enqueue(param1, true);
                break;
            }

            if (j == groups.length - 1) {
                groups[j].enqueue(param1, false);
            }
        }
    }

    /**
     * Groups are drawn in array order, so later groups paint over earlier ones, shifted by the
     * border plus the current shake.
     */
    public void paint(Graphics param1) {
        for (int i = 0; i < groups.length; ++i) {
            groups[i].paint(param1, GameScene.borderX + GameScene.shakeX, GameScene.borderY + GameScene.shakeY);
        }
    }

    // Each block is (type, count) followed by count (index, value) pairs written into the target's tables.
    public static void applyProperties(short[] param1, int param2, GameUtil param3) {
        // The first short is the block count. Types 0-4, 8, 10 and 12 take one value short per
        // pair; types 5, 6, 11 and 13 take two shorts, high half first; type 7 takes four shorts
        // into a long.
        short i = param1[param2++];

        for (int j = 0; j < i; ++j) {
            short k = param1[param2++];
            short m = param1[param2++];
            switch(k) {
                case 0:
                    for (int n = 0; n < m; ++n) {
                        param3.booleans[param1[param2++]] = param1[param2++] != 0;
                    }
                    break;
                case 1:
                    for (int n = 0; n < m; ++n) {
                        param3.unsignedBytes[param1[param2++]] = (byte)param1[param2++];
                    }
                    break;
                case 2:
                    for (int n = 0; n < m; ++n) {
                        param3.signedBytes[param1[param2++]] = (byte)param1[param2++];
                    }
                    break;
                case 3:
                    for (int n = 0; n < m; ++n) {
                        param3.unsignedShorts[param1[param2++]] = param1[param2++];
                    }
                    break;
                case 4:
                    for (int n = 0; n < m; ++n) {
                        param3.variables[param1[param2++]] = param1[param2++];
                    }
                    break;
                case 5:
                    for (int n = 0; n < m; ++n) {
                        param3.intValues[param1[param2++]] = (param1[param2++] & '\uffff') << 16 | param1[param2++] & '\uffff';
                    }
                    break;
                case 6:
                    for (int n = 0; n < m; ++n) {
                        param3.registers[param1[param2++]] = (param1[param2++] & '\uffff') << 16 | param1[param2++] & '\uffff';
                    }
                    break;
                case 7:
                    for (int n = 0; n < m; ++n) {
                        param3.longValues[param1[param2++]] = (long)(param1[param2++] & '\uffff') << 48 | (long)(param1[param2++] & '\uffff') << 32
                                | (long)(param1[param2++] & '\uffff') << 16 | param1[param2++] & '\uffff';
                    }
                    break;
                case 8:
                    for (int n = 0; n < m; ++n) {
                        param3.table[param1[param2++]] = param1[param2++];
                    }
                    break;
                // These types read no pairs, so the next block starts right after their count.
                case 9:
                case 14:
                case 15:
                default:
                    break;
                case 10:
                    for (int n = 0; n < m; ++n) {
                        param3.shortCounters[param1[param2++]] = param1[param2++];
                    }
                    break;
                case 11:
                    for (int n = 0; n < m; ++n) {
                        param3.intCounters[param1[param2++]] = (param1[param2++] & '\uffff') << 16 | param1[param2++] & '\uffff';
                    }
                    break;
                case 12:
                    for (int n = 0; n < m; ++n) {
                        param3.randomRanges[param1[param2++]] = param1[param2++];
                    }
                    break;
                case 13:
                    for (int n = 0; n < m; ++n) {
                        param3.intRandomRanges[param1[param2++]] = (param1[param2++] & '\uffff') << 16 | param1[param2++] & '\uffff';
                    }
            }
        }

    }
}
