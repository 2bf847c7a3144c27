/*
 * Loads a sprite sheet description from a binary resource and draws animation commands from it.
 * load parses the header into frame groups, child attachment blocks, command records and extra
 * data, then fetches each group's TileLayer frames through loadFrame, which must see baseName
 * already set. applyFrames and loadFrame later swap frames or palettes, and unloadFrame releases
 * them. paint walks one command's 6-byte parts, mirrors or swaps each part's offset by the
 * transform bits, draws it through a TileLayer and positions the sprite's indexed children around
 * it. The static stateFlags, defaultIndices and scratchIndices buffers are shared by every sheet
 * and only grow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteSheet {
   /**
    * Default per-layer frame shifts for paint when a sprite has no cellKinds; a larger replacement
    * array is zeroed, so earlier values are lost for all sheets.
    */
   static byte[] stateFlags;
   /**
    * Default palette index per layer for paint when sprite.cellValues is null; reallocated
    * together with stateFlags, so both keep the same length.
    */
   static byte[] defaultIndices;
   /**
    * Frames of all groups in one flat array; group g owns slots frameOffsets[g] up to
    * frameOffsets[g+1], and a null slot is an unloaded frame.
    */
   TileLayer[] frames;
   /**
    * Prefix sums of the per-group frame counts, one entry longer than the group count; counts 2
    * and 3 give 0, 2, 5.
    */
   short[] frameOffsets;
   /**
    * Two bytes per child block; paint matches the first byte against each part's layer index.
    */
   byte[] blockPairs;
   /**
    * Six-byte records: child frame in byte 0, a 12-bit tile read from byte 1, transform bits in
    * the low three bits of byte 2 with a front flag at value 8, and a packed x/y offset from byte
    * 3.
    */
   byte[] blockData;
   /**
    * End of each block counted in 6-byte records, so block b spans bytes blockOffsets[b]*6 up to
    * blockOffsets[b+1]*6; entry 0 stays 0.
    */
   short[] blockOffsets;
   byte[] commandData;
   /**
    * Byte offset of each command in commandData, computed in load by walking the command headers.
    */
   short[] commandOffsets;
   byte[] extraData;
   short[] extraOffsets;
   String baseName;
   int loadedCount;
   int paletteCount;
   /**
    * Reused buffer of (child index, record offset) pairs that paint defers until after a part;
    * sized to two ints per indexed child.
    */
   protected static int[] scratchIndices;

   /**
    * A one-element frameIndices/palettes pair applies to every group; otherwise each group takes
    * its own entry, and groups past either array get frame 0 with palette 0.
    */
   public void load(String name, int[] frameIndices, int[] palettes, boolean cached) {
      ResourceReader reader = new ResourceReader(name + ".bin");
      this.paletteCount = reader.readByte() & 255;
      int groupCount = reader.readByte() & 255;
      this.frameOffsets = new short[groupCount + 1];

      for (int i = 0; i < groupCount; ++i) {
         this.frameOffsets[i + 1] = (short) (this.frameOffsets[i] + (reader.readByte() & 255));
      }

      // The last prefix sum is the total frame count.
      this.frames = new TileLayer[this.frameOffsets[groupCount]];
      int blockCount = reader.readShort();
      // blockCount is read as a signed short; zero or less leaves blockPairs, blockOffsets and
      // blockData null.
      if (blockCount > 0) {
         this.blockPairs = new byte[blockCount * 2];
         this.blockOffsets = new short[blockCount + 1];

         for (int i = 0; i < blockCount; ++i) {
            this.blockPairs[i * 2] = reader.readByte();
            this.blockPairs[i * 2 + 1] = reader.readByte();
            this.blockOffsets[i + 1] = reader.readShort();
         }

         this.blockData = new byte[this.blockOffsets[blockCount] * 6];
         reader.readInto(this.blockData);
      }

      // Lengths and counts are masked to unsigned 16 bits, allowing up to 65535.
      this.commandData = new byte[reader.readShort() & 0xffff];
      int commandCount = reader.readShort() & 0xffff;
      this.commandOffsets = new short[commandCount + 1];
      reader.readInto(this.commandData);
      int pos = 0;

      // each command: a 2-byte header, 6 bytes per part and 5 bytes per entry of both nibble counts
      for (int i = 0; i < commandCount; ++i) {
         // Example: part count 2 and second byte 0x13 give 2*6 + 1*5 + 3*5 + 2 = 44, so the next
         // command starts 44 bytes later.
         this.commandOffsets[i + 1] = (short) (pos + (this.commandData[pos] & 255) * 6);
         this.commandOffsets[i + 1] += ((this.commandData[pos + 1] & 240) >> 4) * 5;
         this.commandOffsets[i + 1] += (this.commandData[pos + 1] & 15) * 5 + 2;
         pos = this.commandOffsets[i + 1] & 0xffff;
      }

      this.extraData = new byte[reader.readShort() & 0xffff];
      reader.readInto(this.extraData);
      int extraCount = reader.readShort() & 0xffff;
      this.extraOffsets = new short[extraCount + 1];

      for (int i = 0; i < extraCount; ++i) {
         this.extraOffsets[i + 1] = reader.readShort();
      }

      reader.close();
      Object last = null;
      // Set before the loop because loadFrame builds every resource name from it.
      this.baseName = name;

      // Each entry is a frame index; an index past the group's frame count makes loadFrame load
      // every frame of that group.
      for (int group = 0; group < this.frameOffsets.length - 1; ++group) {
         if (frameIndices != null && frameIndices.length == 1 && palettes != null && palettes.length == 1) {
            this.loadFrame(group, frameIndices[0], palettes[0], cached, true);
         } else if (frameIndices != null && group < frameIndices.length && palettes != null && group < palettes.length) {
            this.loadFrame(group, frameIndices[group], palettes[group], cached, true);
         } else {
            this.loadFrame(group, 0, 0, cached, true);
         }
      }

      // Grown only when shorter than this sheet's group count.
      if (stateFlags == null || stateFlags.length < this.frameOffsets.length - 1) {
         stateFlags = new byte[this.frameOffsets.length - 1];
         defaultIndices = new byte[stateFlags.length];
      }
   }

   /**
    * Same per-group choice as the end of load; reload is passed as true, so frames already present
    * reload their images with the new palette.
    */
   public void applyFrames(int[] frameIndices, int[] palettes, boolean cached) {
      for (int group = 0; group < this.frameOffsets.length - 1; ++group) {
         if (frameIndices != null && frameIndices.length == 1 && palettes != null && palettes.length == 1) {
            this.loadFrame(group, frameIndices[0], palettes[0], cached, true);
         } else if (frameIndices != null && group < frameIndices.length && palettes != null && group < palettes.length) {
            this.loadFrame(group, frameIndices[group], palettes[group], cached, true);
         } else {
            this.loadFrame(group, 0, 0, cached, true);
         }
      }
   }

   // Loads one frame of a group, or all of its frames when the frame index is out of range.
   public void loadFrame(int group, int frame, int palette, boolean cached, boolean reload) {
      // A negative frame or a group outside 0 to groupCount-1 does nothing.
      if (group >= this.frameOffsets.length - 1 || group < 0 || frame < 0) {
         return;
      }

      short start = this.frameOffsets[group];
      int count = this.frameOffsets[group + 1] - start;
      int end;
      // For a group of 3 frames, frame 1 loads only slot 1, while frame 7 loads slots 0 to 2.
      if (frame >= count) {
         end = count;
         frame = 0;
      } else {
         end = frame + 1;
      }

      // A sheet with a single group uses baseName alone; otherwise "_" plus
      // ResourceReader.toBase36(group) is appended.
      String groupName = this.baseName + (this.frameOffsets.length == 2 ? "" : "_"
         + ResourceReader.toBase36(group));

      // a later frame needs the group's first frame to be present
      if (frame != 0 && this.frames[start] == null) {
         // Loaded with palette 0 and cached true, whatever the caller passed.
         this.frames[start] = (TileLayer) ModResource.load(groupName
                  + (count > 1 ? "_0" : ""), 0, true, false);
      }

      for (int i = frame; i < end; ++i) {
         // The "_i" suffix is added only when the group has more than one frame.
         String frameName = groupName + (count > 1 ? "_" + i : "");
         // An empty slot gets a new layer; an existing layer reloads its images under frameName
         // with the given palette.
         if (this.frames[start + i] == null) {
            this.frames[start + i] = (TileLayer) ModResource.load(frameName, palette,
               cached, false);
         } else {
            this.frames[start + i].loadImages(frameName, palette, reload);
         }
      }

   }

   /**
    * A paletteIndex inside the frame's images releases only that image, otherwise the frame is
    * disposed and its slot cleared. A frame outside the group, such as -1, clears the whole group;
    * a group outside the range, such as -1, clears every slot.
    */
   public void unloadFrame(int group, int frame, int paletteIndex) {
      int slot;
      if (this.frames == null) {
         return;
      }

      releaseGroup:
      if (group >= 0 && group < this.frameOffsets.length) {
         short start = this.frameOffsets[group];
         int end;
         if (group == this.frameOffsets.length) {
            end = this.frames.length;
         } else {
            end = this.frameOffsets[group + 1];
         }

         if (frame >= 0 && frame < end - start) {
            if (this.frames[start + frame] == null) {
               break releaseGroup;
            } else if (paletteIndex >= 0 && paletteIndex < this.frames[start + frame].images.length) {
               this.frames[start + frame].releaseImage(paletteIndex);
            } else {
               this.frames[start + frame].dispose();
               this.frames[start + frame] = null;
            }
         } else {
            slot = start;

            while (true) {
               if (slot >= end) {
                  break releaseGroup;
               }

               if (this.frames[slot] != null) {
                  this.frames[slot].dispose();
               }
               this.frames[slot] = null;
               ++slot;
            }
         }
      } else {
         for (slot = 0; slot < this.frames.length; ++slot) {
            if (this.frames[slot] != null) {
               this.frames[slot].dispose();
            }
            this.frames[slot] = null;
         }
      }

   }

   public void paint(Graphics g, Sprite sprite, int command, int x, int y, int transform) {
      int offset = this.commandOffsets[command];
      int partCount = this.commandData[offset] & 255;
      // Skips the 2-byte header; the nibble-counted 5-byte entries after the parts are not read
      // here.
      offset += 2;
      Object first = null;
      Object second = null;
      byte[] frameShifts = sprite.cellKinds;
      if (frameShifts == null) {
         frameShifts = stateFlags;
      }

      byte[] paletteIndices = sprite.cellValues;
      if (paletteIndices == null) {
         paletteIndices = defaultIndices;
      }

      SpriteSheet childSheet = sprite.getMap();
      if (sprite.indexedChildIds != null) {
         // Two ints per child: its index and the offset of its packed position.
         if (scratchIndices == null || scratchIndices.length < (sprite.indexedChildIds.length << 1)) {
            scratchIndices = new int[sprite.indexedChildIds.length << 1];
         }
      }
      int anchorX = 0;
      int anchorY = 0;
      int deferredCount = 0;

      for (int part = 0; part < partCount; ++part) {
         int layerIndex = this.commandData[offset] & 255;
         int tile = ResourceReader.unpack12(this.commandData, offset + 1);
         TileLayer layer = this.frames[layerIndex];
         // + binds tighter than &, so the slot is (layerIndex + shift) & 255; layer 3 with shift 2
         // draws slot 5, while the sizes used for mirroring still come from slot 3.
         TileLayer shownLayer = this.frames[layerIndex + frameShifts[layerIndex] & 255];
         int dx = ResourceReader.unpack12Signed(this.commandData, offset + 3);
         int dy = ResourceReader.unpack12LowSigned(this.commandData, offset + 3);
         int partFlags = this.commandData[offset + 2] & 7;
         // Bit 2 mirrors x, bit 1 mirrors y and bit 4 swaps axes; a mirrored offset also subtracts
         // the tile's extent so the part flips about the origin. Example: dx 10, transform 2,
         // partFlags 0, getHighByte 16 gives dx = -10 - 16 = -26.
         if (transform != 0) {
            if ((transform & 2) != 0) {
               dx = -dx;
            }

            if ((transform & 1) != 0) {
               dy = -dy;
            }

            if ((transform & 4) != 0) {
               int temp = dy;
               dy = dx;
               dx = temp;
               // Part flag 4 makes the low and high byte extents trade axes.
               if ((partFlags & 4) != 0) {
                  if ((transform & 2) != 0) {
                     dy -= layer.getLowByte(tile);
                  }

                  if ((transform & 1) != 0) {
                     dx -= layer.getHighByte(tile);
                  }
               } else {
                  if ((transform & 2) != 0) {
                     dy -= layer.getHighByte(tile);
                  }

                  if ((transform & 1) != 0) {
                     dx -= layer.getLowByte(tile);
                  }
               }
            } else if ((partFlags & 4) != 0) {
               if ((transform & 2) != 0) {
                  dx -= layer.getLowByte(tile);
               }

               if ((transform & 1) != 0) {
                  dy -= layer.getHighByte(tile);
               }
            } else {
               if ((transform & 2) != 0) {
                  dx -= layer.getHighByte(tile);
               }

               if ((transform & 1) != 0) {
                  dy -= layer.getLowByte(tile);
               }
            }
         }

         // A type-5 replacement layer carries third and fourth values per tile to realign it:
         // unmirrored, the anchor is minus that value; mirrored, it is measured from the far edge
         // of the original tile.
         if (layer != shownLayer && shownLayer.type == 5) {
            if ((transform & 2) != 0) {
               anchorX = layer.getHighByte(tile) - (shownLayer.getHighByte(tile) - shownLayer.getThirdValue(tile));
            } else {
               anchorX = -shownLayer.getThirdValue(tile);
            }

            if ((transform & 1) != 0) {
               anchorY = layer.getLowByte(tile) - (shownLayer.getLowByte(tile) - shownLayer.getFourthValue(tile));
            } else {
               anchorY = -shownLayer.getFourthValue(tile);
            }

            if ((transform & 4) != 0) {
               dy += anchorX;
               dx += anchorY;
            } else {
               dx += anchorX;
               dy += anchorY;
            }
         }

         // The combined bits are used both to draw this part and as the base for each child's
         // transform.
         int flags = GameScene.scrambleIndex(partFlags, transform);
         if (sprite.indexedChildIds != null) {
            // Reset for each part, so only this part's children are deferred.
            deferredCount = 0;

            boolean firstMatch = true;

            for (int i = 0; i < sprite.indexedChildIds.length; ++i) {
               int childIndex = sprite.indexedChildIds[i] & 255;
               // A child belongs to this part when its block pair's first byte equals layerIndex;
               // the anchor is computed once per part, from the first such child.
               if (childSheet.blockPairs[childIndex * 2] == layerIndex) {
                  if (firstMatch) {
                     // The anchor is x + dx plus the tile extent on each mirrored axis, with the
                     // axes swapped under flag 4, and stays in world coordinates.
                     int high = (flags & 2) != 0 ? layer.getHighByte(tile) : 0;
                     int low = (flags & 1) != 0 ? layer.getLowByte(tile) : 0;
                     if ((flags & 4) != 0) {
                        anchorX = low + dx;
                        anchorY = high + dy;
                     } else {
                        anchorX = high + dx;
                        anchorY = low + dy;
                     }

                     anchorX += x;
                     anchorY += y;
                     firstMatch = false;
                  }

                  int pos = childSheet.blockOffsets[childIndex] * 6;

                  for (int end = childSheet.blockOffsets[childIndex + 1] * 6; pos < end; pos += 6) {
                     // The first record whose tile equals this part's tile wins; a child with no
                     // matching record is left untouched for this part.
                     if (ResourceReader.unpack12(childSheet.blockData, pos + 1) == tile) {
                        sprite.indexedChildren[childIndex].gotoFrameSilently(childSheet.blockData[pos] & 255);
                        sprite.indexedChildren[childIndex].applyTransformBits(GameScene.scrambleIndex(flags, childSheet.blockData[pos + 2] & 7));
                        // children without the front bit are drawn after this part
                        if ((childSheet.blockData[pos + 2] & 8) == 0) {
                           scratchIndices[deferredCount * 2] = childIndex;
                           scratchIndices[deferredCount * 2 + 1] = pos + 3;
                           ++deferredCount;
                        } else {
                           sprite.positionIndexedChild(g, childIndex, anchorX, anchorY,
                              ResourceReader.unpack12Signed(childSheet.blockData, pos + 3),
                              ResourceReader.unpack12LowSigned(childSheet.blockData, pos + 3),
                              flags);
                        }
                        break;
                     }
                  }
               }
            }
         }

         // shortData holds type shorts per tile; the first two are passed as-is and the third is
         // split into its high and low byte.
         int dataIndex = tile * shownLayer.type;
         // World x and y become screen coordinates by subtracting the view origin and adding the
         // border.
         shownLayer.drawPart(g, paletteIndices[layerIndex] & 255, shownLayer.shortData[dataIndex],
            shownLayer.shortData[dataIndex + 1], (shownLayer.shortData[dataIndex + 2] & 0xff00) >> 8,
            shownLayer.shortData[dataIndex + 2] & 255, flags, GameScene.borderX
               - GameScene.viewLeft + dx + x, GameScene.borderY
               - GameScene.viewTop + dy + y);
         // These children are positioned only after drawPart has drawn the part.
         if (deferredCount > 0) {
            for (int j = 0; j < deferredCount; ++j) {
               sprite.positionIndexedChild(g, scratchIndices[j * 2],
                  anchorX, anchorY,
                  ResourceReader.unpack12Signed(childSheet.blockData, scratchIndices[j * 2 + 1]),
                  ResourceReader.unpack12LowSigned(childSheet.blockData, scratchIndices[j * 2 + 1]),
                  flags);
            }
         }

         // Advances to the next 6-byte part.
         offset += 6;
      }

   }
}
