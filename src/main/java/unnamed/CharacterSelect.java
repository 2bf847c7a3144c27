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
    public short[] spawnRecords;
    /**
     * For each slot, the offset of its spawn record in spawnRecords, or -1 when the slot has none.
     */
    public short[] slotRecords;
    public short[] triggerScript;
    /**
     * Entry table passed to followJump together with triggerScript when a trigger runs.
     */
    public short[] pageIndex;
    public static int currentLevel;
    /**
     * Holds the first value of the e-file, which setStage passes to loadGroups as the number that
     * names the l-file.
     */
    public static int groupFile;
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
    int[] triggerDelays;
    int[] pageResume;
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
     * Staged loader called with step = 1, 2, 3 and so on: step 1 records the level, step 2 reads
     * the e-file, and steps 3 to 6 forward to loadGroups steps 0 to 3 and return step unchanged.
     * A later step makes loadGroups return a negated value, so the actors update once and -step
     * is returned. For example, step 7 calls loadGroups(groupFile, 4), gets -4, runs updateActors
     * and returns -7.
     */
    public int setStage(int level, int step) {
        if (step == 1) {
            currentLevel = level;
            finished = false;
        } else if (step == 2) {
            // The file name is e plus the level number in base 36; counts are read as unsigned
            // 16-bit values.
            ResourceReader reader = new ResourceReader("e" + ResourceReader.toBase36(currentLevel) + ".bin");
            groupFile = reader.readShort() & 0xffff;
            int slotCount = reader.readShort() & 0xffff;
            // Every slot starts unbound; skipOperands fills a slot when it spawns that slot's
            // actor.
            actorSlots = new int[slotCount];
            for (int j = 0; j < slotCount; ++j) {
                actorSlots[j] = -1;
            }

            int pageCount = reader.readShort() & 0xffff;
            slotRecords = new short[slotCount];
            for (int j = 0; j < slotCount; ++j) {
                slotRecords[j] = reader.readShort();
            }

            pageIndex = new short[pageCount];
            // pageResume gets one entry per page and goes to followJump along with triggerDelays.
            pageResume = new int[pageCount];
            for (int j = 0; j < pageCount; ++j) {
                pageIndex[j] = reader.readShort();
            }

            // Both lengths are read before either array's contents, so the file stores two counts
            // and then two data runs.
            spawnRecords = new short[reader.readShort()];
            triggerScript = new short[reader.readShort()];

            int j;
            for (j = 0; j < spawnRecords.length; ++j) {
                spawnRecords[j] = reader.readShort();
            }

            for (j = 0; j < triggerScript.length; ++j) {
                triggerScript[j] = reader.readShort();
            }

            int triggerCount = reader.readShort() & 0xffff;
            triggers = new short[triggerCount];
            // With no triggers, triggerDelays is not allocated; updateTriggers never reads it
            // because its loop runs zero times.
            if (triggerCount > 0) {
                triggerDelays = new int[triggerCount];
                for (int k = 0; k < triggerCount; ++k) {
                    triggers[k] = reader.readShort();
                }
            }

            reader.close();
        } else if (step - 3 != loadGroups(groupFile, step - 3)) {
            updateActors();
            return -step;
        }

        return step;
    }

    /**
     * Second staged loader: step 1 releases the old render groups and resets the counter, step 2
     * builds groups from the l-file named by fileNumber, and step 3 clears every tile set's linked
     * sprite. Any other step returns -step, which tells setStage that loading is done.
     */
    public int loadGroups(int fileNumber, int step) {
        int i;
        int j;
        if (step == 1) {
            if (groups != null) {
                releaseGroups();
            }

            this.counter = 0;
        } else if (step == 2) {
            // The whole file is read into memory and walked from offset 0; shortAt and byteAt
            // advance through it, so the order of the reads below is the file layout.
            byte[] data = ResourceReader.readAllBytes("l" + ResourceReader.toBase36(fileNumber) + ".bin");
            ResourceReader reader = new ResourceReader(0);
            GameScene.mapWidth = reader.shortAt(data) & 0xffff;
            GameScene.mapHeight = reader.shortAt(data) & 0xffff;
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

            this.groups = new RenderQueue[reader.byteAt(data) & 0xff];

            for (i = 0; i < groups.length; ++i) {
                // Each group stores a queue size byte, two counts of 5-short records and then a
                // count of scene objects.
                this.groups[i] = new RenderQueue(reader.byteAt(data) & 0xff);
                short[][] tileData = new short[2][];
                tileData[0] = new short[(reader.byteAt(data) & 0xff) * 5];

                for (j = 0; j < tileData[0].length; ++j) {
                    tileData[0][j] = reader.shortAt(data);
                }

                tileData[1] = new short[(reader.byteAt(data) & 0xff) * 5];

                for (j = 0; j < tileData[1].length; ++j) {
                    tileData[1][j] = reader.shortAt(data);
                }

                SceneObject[] objects = new SceneObject[reader.byteAt(data) & 0xff];

                for (j = 0; j < objects.length; ++j) {
                    objects[j] = new SceneObject(data, reader);
                    // Loads the layer resource this object uses: the low 11 flag bits select it,
                    // and the high and low bytes of frameInfo are the two further arguments.
                    GameScene.loadLayerObject(objects[j].flags & 0x7ff, (objects[j].frameInfo & 0xff00) >> 8, objects[j].frameInfo & 255, true);
                }

                this.groups[i].setObjects(objects, tileData);
            }
        } else {
            if (step != 3) {
                return -step;
            }

            for (i = 0; i < tileSets.length; ++i) {
                if (tileSets[i] != null) {
                    tileSets[i].linkedSprite = null;
                }
            }
        }

        return step;
    }

    /**
     * Leaving a level for the menu: releases the render groups and resets the counter, as
     * loadGroups step 1 does.
     */
    public void resetState() {
        loadGroups(groupFile, 1);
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
                    int setIndex = GameScene.layerStart[groups[i].objects[j].flags & 0x7ff];
                    if (tileSets[setIndex] != null) {
                        tileSets[setIndex].dispose();
                        tileSets[setIndex] = null;
                    }
                }

                groups[i] = null;
            }

            groups = null;
        }
    }

    /**
     * Sets GameScene.focusTarget to the actor bound to slot; -1 or an unbound slot clears it.
     */
    public void setFocus(int slot) {
        if (slot != -1 && actorSlots[slot] != -1) {
            GameScene.focusTarget = actors[actorSlots[slot]];
        } else {
            GameScene.focusTarget = null;
        }
    }

    /**
     * A negative id goes to the superclass. A slot number sets spawned only on that slot's actor
     * while the actor is still bound. A larger number sets it on every live actor for which
     * isAncestorId(objectId, id) holds.
     */
    public void setEnabledForAll(int id, boolean on) {
        if (id <= -1) {
            super.setEnabledForAll(id, on);
        } else if (id < actorSlots.length) {
            int index = actorSlots[id];
            if (index != -1 && actors[index].objectId != -1 && actors[index].index == index) {
                actors[index].spawned = on;
            }
        } else {
            for (int j = 0; j < GameScene.spriteCount; ++j) {
                if (actors[j].objectId >= 0 && isAncestorId(actors[j].objectId, id)) {
                    actors[j].spawned = on;
                }
            }
        }

    }

    // Decodes a spawn command and places the resulting actor; returns the offset after its operands.
    public int skipOperands(short[] script, int stream) {
        // Scripts in GameScene.extraData use the superclass decoding; only level scripts are
        // decoded here.
        if (script == GameScene.extraData) {
            return super.skipOperands(script, stream);
        }

        // Operand stream: a flags short (low byte used), a slot or type id, a second flags short
        // (options), then optional operands chosen by those flags.
        int posFlags = script[stream++] & 0xff;
        short slot = script[stream++];
        short record = -1;
        int type = -1;
        short options;
        // An id at or past the slot count is a direct type, id minus the slot count, with no slot.
        // A slot id takes its type from its record, and a slot without a record spawns nothing
        // unless an override below sets type.
        if (slot >= actorSlots.length) {
            type = slot - actorSlots.length;
            slot = -1;
        } else {
            record = slotRecords[slot];
            if (record != -1) {
                type = spawnRecords[record];
            }
        }

        options = script[stream++];
        int x = 0;
        // For x, bits 0x30 mean an operand follows, 0x40 makes it a variable index, and 0x30
        // together make it relative to the camera; with neither bit, the record's x at record + 2
        // is used. For example, flags 0x70 with operand 5 give
        // variables[5] + (cameraX >> zoomShift).
        if ((posFlags & 48) != 0) {
            x = script[stream++];
        }

        if ((posFlags & 64) != 0 && x != -1) {
            x = variables[x];
        }

        if ((posFlags & 48) == 48) {
            x += GameScene.cameraX >> GameScene.zoomShift;
        } else if ((posFlags & 48) == 0 && record != -1) {
            x = spawnRecords[record + 2];
        }

        int y = 0;
        // y works the same way with bits 0x03 and 0x04, using the record's y at record + 3.
        if ((posFlags & 3) != 0) {
            y = script[stream++];
        }

        if ((posFlags & 4) != 0 && y != -1) {
            y = variables[y];
        }

        if ((posFlags & 3) == 3) {
            y += GameScene.cameraY >> GameScene.zoomShift;
        } else if ((posFlags & 3) == 0 && record != -1) {
            y = spawnRecords[record + 3];
        }

        short entry = -1;
        short value = -1;
        short argType = -1;
        short argIndex = -1;
        // -3 leaves the parent alone; -2 later clears it.
        short parentSlot = -3;
        int argValue = 0;
        // options bit 0x20 gives a literal value; 0x40 gives a variable index holding the value,
        // and a negative index leaves -1.
        if ((options & 32) != 0) {
            value = script[stream++];
        } else if ((options & 64) != 0) {
            int valueVar = script[stream++];
            if (valueVar >= 0) {
                value = variables[valueVar];
            }
        }

        if ((options & 128) != 0) {
            parentSlot = script[stream++];
        }

        if ((options & 16) != 0) {
            entry = script[stream++];
        }

        // Argument: a header short whose low byte is the argument id, a second short, then the
        // value. Bit 0x04 reads the value inline, as two shorts high first when header bit 0x100
        // is set. Otherwise the value comes from this object's getIntValue or getLongValue with
        // type header >> 8, where types 5 and 7 are long. argValue holds it.
        if ((options & 12) != 0) {
            short argHeader = script[stream++];
            argIndex = script[stream++];
            if ((options & 4) != 0) {
                if ((argHeader & 256) != 0) {
                    argValue = (script[stream++] & 0xffff) << 16 | script[stream++] & 0xffff;
                } else {
                    argValue = script[stream++];
                }
            } else {
                short valueType = (short)(argHeader >> 8);
                if (valueType != 5 && valueType != 7) {
                    argValue = getIntValue(valueType, script[stream++]);
                } else {
                    argValue = (int)getLongValue(valueType, script[stream++]);
                }
            }

            argType = (short)(argHeader & 255);
        }

        // options bits 0x03 derive the type from a value of another object: findTarget resolves
        // the next operand, and the value's type and index follow.
        if ((options & 3) != 0) {
            GameUtil other = findTarget(script, script[stream++]);
            short valueType = script[stream++];
            short valueIndex = script[stream++];
            // Bit 0x01 gives a case table: a count, then 7-short cases of op, 32-bit compare
            // value, type, value, parent and entry. The first match wins. A failed case skips its
            // last 4 shorts, and a match skips the remaining cases; a match at case 0 of 3 skips 2
            // * 7 = 14 shorts. With no match, caseIndex equals the count and nothing more is
            // skipped.
            if ((options & 1) != 0) {
                short caseCount = script[stream++];
                int caseIndex = 0;
                int op;
                int current;
                if (valueType != 7 && valueType != 5) {
                    current = other.getIntValue(valueType, valueIndex);

                    for(; caseIndex < caseCount; ++caseIndex) {
                        op = script[stream++] & 255;
                        if (GameUtil.compareInts(op & 127, current, (script[stream++] << 16) | (script[stream++] & 0xffff))) {
                            type = script[stream++];
                            value = script[stream++];
                            // When the op's high bit is set, the value stays literal; otherwise it
                            // is a variable index.
                            if ((op & 128) == 0 && value >= 0) {
                                value = variables[value];
                            }

                            parentSlot = script[stream++];
                            entry = script[stream++];
                            break;
                        }

                        stream += 4;
                    }
                } else {
                    long currentLong = other.getLongValue(valueType, valueIndex);

                    for(; caseIndex < caseCount; ++caseIndex) {
                        op = script[stream++] & 255;
                        if (GameUtil.compareLongs(op & 127, currentLong, (script[stream++] << 16) | (script[stream++] & 0xffff))) {
                            type = script[stream++];
                            value = script[stream++];
                            if ((op & 128) == 0 && value >= 0) {
                                value = variables[value];
                            }

                            parentSlot = script[stream++];
                            entry = script[stream++];
                            break;
                        }

                        stream += 4;
                    }
                }

                if (caseIndex < caseCount - 1) {
                    stream += (caseCount - caseIndex - 1) * 7;
                }
            } else if (valueType != 7 && valueType != 5) {
                type += other.getIntValue(valueType, valueIndex) + script[stream++];
            } else {
                type = (int)(type + (other.getLongValue(valueType, valueIndex) + script[stream++]));
            }
        }

        if (type != -1) {
            // Types are offset by tileCounts[0] to form the object id. When findRegionIndex
            // returns -1, the command is consumed without spawning anything.
            int actorId = type + GameScene.tileCounts[0];
            int actorIndex = GameScene.findRegionIndex(actorId);
            if (actorIndex != -1) {
                GameObject object = actors[actorIndex];
                short dataOffset = GameScene.tileFirst[actorId];
                object.objectId = actorId;
                object.index = actorIndex;
                object.setPosition(x, y, true);
                object.readData(GameScene.tileIds, dataOffset);
                // A slot spawn binds the slot and takes its layer from record + 1 and a sequence
                // selector from record + 4. A selector of -2 means inline cell data, and
                // readCellData returns the offset after it; -1 uses the attribute; any other value
                // names the sequence. The property block follows.
                if (record != -1) {
                    actorSlots[slot] = actorIndex;
                    object.layer = spawnRecords[record + 1];
                    short sequence = spawnRecords[record + 4];
                    int offset = record + 5;
                    if (sequence == -2) {
                        offset = object.readCellData(spawnRecords, offset);
                    } else if (sequence == -1) {
                        object.loadSequence(object.attribute);
                    } else {
                        object.loadSequence(sequence);
                    }

                    applyProperties(spawnRecords, offset, object);
                } else {
                    object.loadSequence(object.attribute);
                }

                object.flags |= 0x40;
                if (value != -1) {
                    object.setValue(value);
                }

                if (argType != -1) {
                    object.setArrayValue(argType, argIndex, argValue);
                }

                // -2 clears the parent, and a slot with a bound actor sets it; -1, -3 or an
                // unbound slot leave it unchanged.
                if (parentSlot == -2) {
                    object.setParent(null);
                } else if (parentSlot >= 0 && actorSlots[parentSlot] >= 0) {
                    object.setParent(actors[actorSlots[parentSlot]]);
                }

                // The new actor's script always starts at entry 0, then also at the given entry
                // when there is one.
                object.followJump(GameScene.extraData, object.ids, 0, object.delays, object.counters, object.slots);
                if (entry != -1) {
                    object.followJump(GameScene.extraData, object.ids, entry, object.delays, object.counters, object.slots);
                }
            }
        }

        // The returned offset is past all operands whether or not an actor spawned.
        return stream;
    }

    /**
     * A bound slot id yields its actor, and an id equal to the slot count yields
     * GameScene.stateMachine. Any other id, including unbound slots and negative ids, yields null.
     * selectedCount is reset first for all level scripts.
     */
    public GameUtil findTarget(short[] script, int targetID) {
        if (script == GameScene.extraData) {
            return super.findTarget(script, targetID);
        }

        this.selectedCount = 0;
        if (targetID >= actorSlots.length) {
            if (targetID == actorSlots.length) {
                return GameScene.stateMachine;
            }
        } else if (targetID >= 0) {
            int index = actorSlots[targetID];
            if (index != -1 && actors[index].objectId != -1 && actors[index].index == index) {
                return actors[index];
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
    public void updateTriggers() {
        for (int i = 0; i < triggers.length; ++i) {
            short entry = triggers[i];
            if (entry >= 0) {
                if (this.triggerDelays[i] == 0) {
                    followJump(triggerScript, pageIndex, entry, this.triggerDelays, pageResume, triggers);
                } else if (this.triggerDelays[i] >= 1073741824) {
                    this.triggerDelays[i] = (int)(this.triggerDelays[i] - GameScreen.frameTime);
                    if (this.triggerDelays[i] <= 1073741824) {
                        this.triggerDelays[i] = 0;
                    }
                } else if (this.triggerDelays[i] > 0) {
                    --this.triggerDelays[i];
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
            updateTriggers();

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
    public void placeActor(GameObject actor) {
        int layerId = actor.layer >> 7;

        for (int j = 0; j < groups.length; ++j) {
            if (groups[j].layerId == layerId) {
                groups[j].enqueue(actor, false);
                break;
            }

            if (groups[j].layerId > layerId) {
                groups[j].enqueue(actor, true);
                break;
            }

            if (j == groups.length - 1) {
                groups[j].enqueue(actor, false);
            }
        }
    }

    /**
     * Groups are drawn in array order, so later groups paint over earlier ones, shifted by the
     * border plus the current shake.
     */
    public void paint(Graphics g) {
        for (int i = 0; i < groups.length; ++i) {
            groups[i].paint(g, GameScene.borderX + GameScene.shakeX, GameScene.borderY + GameScene.shakeY);
        }
    }

    // Each block is (type, count) followed by count (index, value) pairs written into the target's tables.
    public static void applyProperties(short[] data, int offset, GameUtil target) {
        // The first short is the block count. Types 0-4, 8, 10 and 12 take one value short per
        // pair; types 5, 6, 11 and 13 take two shorts, high half first; type 7 takes four shorts
        // into a long.
        short blockCount = data[offset++];

        for (int j = 0; j < blockCount; ++j) {
            short type = data[offset++];
            short count = data[offset++];
            switch(type) {
                case 0:
                    for (int n = 0; n < count; ++n) {
                        target.booleans[data[offset++]] = data[offset++] != 0;
                    }
                    break;
                case 1:
                    for (int n = 0; n < count; ++n) {
                        target.unsignedBytes[data[offset++]] = (byte)data[offset++];
                    }
                    break;
                case 2:
                    for (int n = 0; n < count; ++n) {
                        target.signedBytes[data[offset++]] = (byte)data[offset++];
                    }
                    break;
                case 3:
                    for (int n = 0; n < count; ++n) {
                        target.unsignedShorts[data[offset++]] = data[offset++];
                    }
                    break;
                case 4:
                    for (int n = 0; n < count; ++n) {
                        target.variables[data[offset++]] = data[offset++];
                    }
                    break;
                case 5:
                    for (int n = 0; n < count; ++n) {
                        target.intValues[data[offset++]] = (data[offset++] & 0xffff) << 16 | data[offset++] & 0xffff;
                    }
                    break;
                case 6:
                    for (int n = 0; n < count; ++n) {
                        target.registers[data[offset++]] = (data[offset++] & 0xffff) << 16 | data[offset++] & 0xffff;
                    }
                    break;
                case 7:
                    for (int n = 0; n < count; ++n) {
                        target.longValues[data[offset++]] = (long)(data[offset++] & 0xffff) << 48 | (long)(data[offset++] & 0xffff) << 32
                                | (long)(data[offset++] & 0xffff) << 16 | data[offset++] & 0xffff;
                    }
                    break;
                case 8:
                    for (int n = 0; n < count; ++n) {
                        target.table[data[offset++]] = data[offset++];
                    }
                    break;
                // These types read no pairs, so the next block starts right after their count.
                case 9:
                case 14:
                case 15:
                default:
                    break;
                case 10:
                    for (int n = 0; n < count; ++n) {
                        target.shortCounters[data[offset++]] = data[offset++];
                    }
                    break;
                case 11:
                    for (int n = 0; n < count; ++n) {
                        target.intCounters[data[offset++]] = (data[offset++] & 0xffff) << 16 | data[offset++] & 0xffff;
                    }
                    break;
                case 12:
                    for (int n = 0; n < count; ++n) {
                        target.randomRanges[data[offset++]] = data[offset++];
                    }
                    break;
                case 13:
                    for (int n = 0; n < count; ++n) {
                        target.intRandomRanges[data[offset++]] = (data[offset++] & 0xffff) << 16 | data[offset++] & 0xffff;
                    }
            }
        }

    }
}
