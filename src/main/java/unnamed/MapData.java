/*
 * Loads three binary resources (tb.bin, txt.bin, tet.bin) into static tables and turns short-coded
 * scripts into int cell buffers for layers, which are then drawn. `refreshLayer` picks a script
 * and calls `buildCells` without a buffer. That call sizes the grid, runs `layoutLines` once to
 * precompute every row's start x and baseline, and then walks the script again to paint glyphs.
 * Both passes recurse into other scripts through control bit 14. `buildLine`, the `write*Line`
 * methods and `copyPreset` replace script slots at run time. `setLayerState` and `resetLayer` keep
 * `activeLayerCount` in step for `paintLayers`, and `load` must run first because every table is
 * null until then.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MapData {
   /**
    * Number of scripts and meta arrays read from txt.bin; the slots after them, up to the extra
    * count from tb.bin, start null and are filled at run time.
    */
   static int primaryLayerCount;
   /**
    * Default horizontal spacing for scripts whose header has no spacing word; `offsetY` is the
    * vertical counterpart.
    */
   static int offsetX;
   static int offsetY;
   static int defaultTileSetId;
   static int defaultStyleIndex;
   /**
    * Written as the header word of the scripts that `buildLine` (modes 2 and 3) and the
    * `write*Line` methods generate.
    */
   static short headerBase;
   /**
    * One script per slot. Word 0 is the header: its low byte is the alignment, bit 256 means a
    * tile set id follows, bit 512 a style index, and bit 1024 a packed spacing word. Word 1 is the
    * number of codes, then come the optional words, then the codes.
    */
   static short[][] lineData;
   /**
    * Passed to `buildCells` as `lineLengths`, where each entry is multiplied by the glyph advance
    * to size the grid.
    */
   static short[][] lineMeta;
   /**
    * Filled lazily by `getTileSet`; the length comes from tb.bin.
    */
   static CollisionMap[] tileSets;
   static ColorTransform[] styles;
   static Layer[] layers;
   static short[][] templates;
   /**
    * Counts the layers whose `visibleFrames` is nonzero, as tracked by `setLayerState` and
    * `resetLayer`; `paintLayers` skips all drawing while it is zero.
    */
   static int activeLayerCount;
   /**
    * Shared scratch space for number formatting. Twenty slots fit the longest long,
    * `Long.MIN_VALUE`: 19 digits plus a sign. Because the buffer is shared, the formatting methods
    * must not run concurrently.
    */
   static short[] digitBuffer;

   public static void load() {
      ResourceReader reader = new ResourceReader("tb.bin");
      // Reads the counts as unsigned 16-bit values, so a stored 0xFFFF means 65535 and not -1.
      primaryLayerCount = reader.readShort() & 0xffff;
      int extraLineCount = reader.readShort() & 0xffff;
      layers = new Layer[reader.readShort() & 0xffff];

      // Every layer object exists before any script is built, so later code can index `layers`
      // without null checks.
      for(int i = 0; i < layers.length; ++i) {
         layers[i] = new Layer();
      }

      // high byte is the horizontal spacing, low byte the vertical one
      offsetX = reader.readShort() & 0xffff;
      offsetY = offsetX & 255;
      offsetX >>= 8;
      headerBase = reader.readShort();
      // Tile sets are not read here; `getTileSet` constructs each one on first use.
      tileSets = new CollisionMap[reader.readShort()];
      defaultTileSetId = reader.readShort() & 0xffff;
      short styleCount = reader.readShort();
      defaultStyleIndex = reader.readShort() & 0xffff;
      styles = new ColorTransform[styleCount];

      for(int i = 0; i < styleCount; ++i) {
         styles[i] = new ColorTransform(reader);
      }

      reader.close();
      // txt.bin is only opened when there is at least one slot. `lineData` is sized for the loaded
      // scripts plus the runtime slots, and the runtime slots stay null.
      if (primaryLayerCount + extraLineCount > 0) {
         reader = new ResourceReader("txt.bin");
         lineData = new short[primaryLayerCount + extraLineCount][];

         // Each script is stored as a length followed by that many shorts; all scripts come first,
         // then all meta arrays in the same order.
         for(int i = 0; i < primaryLayerCount; ++i) {
            lineData[i] = new short[reader.readShort() & 0xffff];

            for(int j = 0; j < lineData[i].length; ++j) {
               lineData[i][j] = reader.readShort();
            }
         }

         lineMeta = new short[primaryLayerCount + extraLineCount][];

         for(int i = 0; i < primaryLayerCount; ++i) {
            lineMeta[i] = new short[reader.readShort()];

            for(int j = 0; j < lineMeta[i].length; ++j) {
               lineMeta[i][j] = reader.readShort();
            }
         }

         reader.close();
      }

      // Templates are read the same way and are later shared into `lineData` by `copyPreset`.
      reader = new ResourceReader("tet.bin");
      templates = new short[reader.readShort() & 0xffff][];

      for(int i = 0; i < templates.length; ++i) {
         templates[i] = new short[reader.readShort() & 0xffff];

         for(int j = 0; j < templates[i].length; ++j) {
            templates[i][j] = reader.readShort();
         }
      }

      reader.close();
      digitBuffer = new short[20];
      activeLayerCount = 0;
   }

   /**
    * Splits a script into rows. Each finished row is {width, startX, baseline};
    * a trailing unfinished row additionally holds its line height.
    */
   public static int[][] layoutLines(
      int glyphWidth, int glyphHeight, int lineHeight, int spacingX, int spacingY, int align, short[] script, int pos, int count, int startX, int y, int maxWidth, int maxHeight
   ) {
      // Returns one entry per row: {width reached, start x, baseline}. A trailing row that is
      // still open has a fourth value, its line height, so a caller can continue on it. Rows close
      // when a glyph does not fit, when the advance passes `maxWidth`, or on a forced break;
      // layout stops once the next row would pass `maxHeight`.
      int cursorX = startX;
      // An alignment change from bit 11 is held here and only applied to the row after the current
      // one closes.
      int nextAlign = align;
      short inheritFlags = 0;
      // Index of the code that closed the last row; used at the end to decide whether an open row
      // remains.
      int lastBreak = -1;
      boolean lineBreak = false;
      // `count` is a first guess for capacity; `expandRows` grows the array, and the result is
      // trimmed to `rowCount` at the end.
      int[][] rows = new int[count][];
      int rowCount = 0;

      for(int index = 0; index < count; ++index) {
         short code = script[pos++];
         if (code < 0) {
            // negative codes carry a bit mask of control commands
            for(int bit = 0; bit < 15; ++bit) {
               if ((code & 1 << bit) != 0) {
                  switch(bit) {
                     // These bits only affect painting, so layout just skips their one operand;
                     // the fall-through into the empty cases is what ends them. Bits 8 and 9 take
                     // no operand.
                     case 0:
                     case 2:
                     case 5:
                     case 6:
                     case 7:
                        ++pos;
                     case 8:
                     case 9:
                     default:
                        break;
                     case 1:
                        // A tile set switch changes the glyph size, and the current line height
                        // only grows to fit the taller glyph.
                        CollisionMap tileSet = getTileSet(script[pos++]);
                        glyphWidth = tileSet.width;
                        glyphHeight = tileSet.height;
                        if (tileSet.height > lineHeight) {
                           lineHeight = tileSet.height;
                        }
                        break;
                     case 3:
                        spacingX = script[pos++];
                        break;
                     case 4:
                        spacingY = script[pos++];
                        break;
                     case 10:
                        // A horizontal skip that reaches the right limit clamps to it and closes
                        // the row.
                        cursorX += script[pos++];
                        if (cursorX >= maxWidth) {
                           cursorX = maxWidth;
                           lineBreak = true;
                        }
                        break;
                     case 11:
                        short newAlign = script[pos++];
                        // Only 0 (start at `startX`), 1 (centered) and 2 (right) are accepted; any
                        // other value is ignored.
                        if (newAlign < 3) {
                           nextAlign = newAlign;
                        }
                        break;
                     case 12:
                        lineBreak = true;
                        break;
                     case 13:
                        inheritFlags = script[pos++];
                        break;
                     case 14:
                        // A pending break is flushed before the nested script starts, so that the
                        // nested script lays out from a fresh row.
                        if (lineBreak) {
                           int[] row = new int[3];
                           row[0] = cursorX;
                           if (align == 0) {
                              row[1] = startX;
                           } else if (align == 1) {
                              // Example: with `maxWidth` 100 and a width reached of 40, a centered
                              // row starts at (100-40)/2+1 = 31, and a right-aligned row starts at
                              // 61.
                              row[1] = (maxWidth - cursorX) / 2 + 1;
                           } else {
                              row[1] = maxWidth - cursorX + 1;
                           }

                           // The row just closed used the old alignment; the held value applies
                           // from here on.
                           align = nextAlign;
                           // New rows start at 1, which keeps a one-cell margin.
                           startX = 1;
                           cursorX = 1;
                           int baseline = y + lineHeight;
                           row[2] = baseline;
                           lineHeight = glyphHeight;
                           if (rows.length <= rowCount) {
                              rows = expandRows(rows, 2);
                           }

                           rows[rowCount++] = row;
                           lastBreak = index - 1;
                           y = baseline + spacingY;
                           if (y + lineHeight > maxHeight) {
                              // This leaves only the switch, so the nested script is skipped while
                              // `lineBreak` stays set.
                              break;
                           }

                           lineBreak = false;
                        }

                        // Lays out the referenced script recursively, continuing at the current
                        // cursor and y. Its header is parsed the same way `buildCells` parses one,
                        // and the tile size and spacing come from the nested header unless
                        // `inheritFlags` bits 2, 8 or 16 keep the outer values.
                        int lineIndex = script[pos++] & 0xffff;
                        if (lineData[lineIndex] != null) {
                           short[] subScript = lineData[lineIndex];
                           int subPos = 0;
                           short subHeader = subScript[subPos++];
                           short subCount = subScript[subPos++];
                           if (subCount > 0) {
                              CollisionMap subTileSet;
                              if ((subHeader & 256) != 0) {
                                 subTileSet = getTileSet(subScript[subPos++]);
                              } else {
                                 subTileSet = getTileSet(defaultTileSetId);
                              }

                              int subWidth = subTileSet.width;
                              int subHeight = subTileSet.height;
                              if ((subHeader & 512) != 0) {
                                 ++subPos;
                              }

                              int subSpacingX = offsetX;
                              int subSpacingY = offsetY;
                              if ((subHeader & 1024) != 0) {
                                 subSpacingX = (subScript[subPos] & 0xff00) >> 8;
                                 subSpacingY = subScript[subPos++] & 255;
                              }

                              int[][] subRows = layoutLines(
                                 (inheritFlags & 2) != 0 ? glyphWidth : subWidth,
                                 (inheritFlags & 2) != 0 ? glyphHeight : subHeight,
                                 lineHeight,
                                 (inheritFlags & 8) != 0 ? spacingX : subSpacingX,
                                 (inheritFlags & 16) != 0 ? spacingY : subSpacingY,
                                 align,
                                 subScript,
                                 subPos,
                                 subCount,
                                 cursorX,
                                 y,
                                 maxWidth,
                                 maxHeight
                              );
                              // A single row means the nested text stayed on the current line.
                              // Only the cursor and line height are taken from it, and the row
                              // itself is not stored.
                              if (subRows.length == 1) {
                                 cursorX = subRows[0][0];
                                 // The line height grows so the shared baseline covers the nested
                                 // row. Example: y 10, `lineHeight` 8, nested baseline 22 gives a
                                 // line height of 12.
                                 if (subRows[0][2] - lineHeight > y) {
                                    lineHeight = subRows[0][2] - y;
                                 }

                                 if (cursorX + spacingX >= maxWidth) {
                                    lineBreak = true;
                                 }
                                 break;
                              }

                              // The first nested row began mid-line, so its start is recomputed
                              // with the outer alignment and `startX`.
                              if (align == 0) {
                                 subRows[0][1] = startX;
                              } else if (align == 1) {
                                 subRows[0][1] = (maxWidth - subRows[0][0]) / 2 + 1;
                              } else {
                                 subRows[0][1] = maxWidth - subRows[0][0] + 1;
                              }

                              // An open last row (four values) is not stored. Layout continues on
                              // it, with y moved back to the row's top so that the baseline stays
                              // the same.
                              if (subRows[subRows.length - 1].length != 3) {
                                 // the nested script ended in an open row, continue on it
                                 cursorX = subRows[subRows.length - 1][0];
                                 int lastBaseline = subRows[subRows.length - 1][2];
                                 lineHeight = subRows[subRows.length - 1][3];
                                 y = lastBaseline - lineHeight;
                                 if (rows.length <= rowCount + subRows.length - 1) {
                                    rows = expandRows(rows, subRows.length);
                                 }

                                 for(int k = 0; k < subRows.length - 1; ++k) {
                                    rows[rowCount++] = subRows[k];
                                 }
                                 break;
                              }

                              // The nested script closed all its rows, so they are all appended
                              // and the next row begins below its last baseline.
                              if (rows.length <= rowCount + subRows.length) {
                                 rows = expandRows(rows, subRows.length);
                              }

                              for(int k = 0; k < subRows.length; ++k) {
                                 rows[rowCount++] = subRows[k];
                              }

                              cursorX = 1;
                              startX = 1;
                              y = subRows[subRows.length - 1][2] + spacingY;
                           }
                        }
                        break;
                  }
               }
            }
         } else if (cursorX + glyphWidth > maxWidth) {
            // glyph does not fit: retry it on the next row
            --index;
            --pos;
            lineBreak = true;
         } else {
            cursorX += glyphWidth;
            // The spacing is only added when it still fits; otherwise the row closes at the
            // glyph's right edge.
            if (cursorX + spacingX >= maxWidth) {
               lineBreak = true;
            } else {
               cursorX += spacingX;
            }
         }

         if (lineBreak) {
            int[] row = new int[3];
            row[0] = cursorX;
            if (align == 0) {
               row[1] = startX;
            } else if (align == 1) {
               row[1] = (maxWidth - cursorX) / 2 + 1;
            } else {
               row[1] = maxWidth - cursorX + 1;
            }

            align = nextAlign;
            startX = 1;
            cursorX = 1;
            // The baseline is the row top plus the tallest line height seen on the row; the next
            // row's top is that baseline plus `spacingY`.
            int baseline = y + lineHeight;
            row[2] = baseline;
            lineHeight = glyphHeight;
            if (rows.length <= rowCount) {
               rows = expandRows(rows, 2);
            }

            rows[rowCount++] = row;
            lastBreak = index;
            y = baseline + spacingY;
            // Stops all layout once another row of the current height would pass `maxHeight`.
            // `lineBreak` stays true, so no open row is added afterwards.
            if (y + lineHeight > maxHeight) {
               break;
            }

            lineBreak = false;
         }
      }

      // A final open row is only added when codes followed the last break and layout did not stop
      // on height.
      if (lastBreak != count - 1 && !lineBreak) {
         int[] row = new int[4];
         row[0] = cursorX;
         if (align == 0) {
            row[1] = startX;
         } else if (align == 1) {
            row[1] = (maxWidth - cursorX) / 2 + 1;
         } else {
            row[1] = maxWidth - cursorX + 1;
         }

         row[2] = y + lineHeight;
         row[3] = lineHeight;
         if (rows.length <= rowCount) {
            rows = expandRows(rows, 2);
         }

         rows[rowCount++] = row;
      }

      int[][] result = new int[rowCount][];

      for(int i = 0; i < rowCount; ++i) {
         result[i] = rows[i];
      }

      return result;
   }

   /**
    * Copies the row references into an array `extra` slots longer; the row arrays themselves are
    * shared, not copied.
    */
   public static int[][] expandRows(int[][] rows, int extra) {
      int[][] expanded = new int[rows.length + extra][];

      for(int i = 0; i < rows.length; ++i) {
         expanded[i] = rows[i];
      }

      return expanded;
   }

   /**
    * Renders a script into a cell buffer. A top-level call (cells == null) returns the
    * new buffer; a nested call returns {x, y, rowIndex}.
    */
   public static int[] buildCells(
      short[] script,
      short[] lineLengths,
      Layer layer,
      int x,
      int y,
      int[] cells,
      int align,
      int outline,
      CollisionMap tileSet,
      ColorTransform style,
      int spacingX,
      int spacingY,
      int underline,
      int strike,
      int frame,
      int[][] rows,
      int rowIndex
   ) {
      // With no script, a top-level call returns null, which `refreshLayer` reports as failure. A
      // nested call returns the unchanged position.
      if (script == null) {
         return cells == null ? null : new int[]{x, y};
      } else {
         int gridWidth = layer.width;
         int gridHeight = layer.height;
         short inheritFlags = 0;
         int pos = 0;
         short header = script[pos++];
         // `align` of -1 means "use the header's low byte".
         if (align == -1) {
            align = header & 255;
         }

         int count = script[pos++] & 0xffff;
         // A tile set passed in by an enclosing script overrides the header's tile set, but the
         // header's id word must still be skipped to keep `pos` aligned. The style and spacing
         // words are handled the same way.
         if (tileSet == null) {
            if ((header & 256) != 0) {
               tileSet = getTileSet(script[pos++]);
            } else {
               tileSet = getTileSet(defaultTileSetId);
            }
         } else if ((header & 256) != 0) {
            ++pos;
         }

         if (style == null) {
            if ((header & 512) != 0) {
               style = styles[script[pos++]];
            } else {
               style = styles[defaultStyleIndex];
            }
         } else if ((header & 512) != 0) {
            ++pos;
         }

         // Spacing values of 0 or more come from the caller, and negative ones mean "not given". A
         // packed word fills only the missing values from its high byte (x) and low byte (y); for
         // example, 0x0302 gives spacing 3 and 2. Without that word, the defaults from tb.bin are
         // used.
         if (spacingX >= 0 && spacingY >= 0) {
            if ((header & 1024) != 0) {
               ++pos;
            }
         } else if ((header & 1024) != 0) {
            if (spacingX < 0) {
               spacingX = (script[pos] & 0xff00) >> 8;
            }

            if (spacingY < 0) {
               spacingY = script[pos] & 255;
            }

            ++pos;
         } else {
            if (spacingX < 0) {
               spacingX = offsetX;
            }

            if (spacingY < 0) {
               spacingY = offsetY;
            }
         }

         int width = tileSet.width;
         int height = tileSet.height;
         boolean nested = true;
         // A null `cells` marks the top-level call. It sizes the grid, allocates the buffer and
         // precomputes the rows; nested calls reuse all three.
         if (cells == null) {
            if (gridWidth <= 0) {
               // Auto-sizing both axes. Example: line lengths {5, 8}, a 6x8 tile and spacing 1,2
               // give a height of 2*(8+2+2) = 24 and a width of 8*(6+1)+2 = 58.
               gridHeight = lineLengths.length * (height + spacingY + 2);

               for(int i = 0; i < lineLengths.length; ++i) {
                  if (lineLengths[i] > gridWidth) {
                     gridWidth = lineLengths[i];
                  }
               }

               gridWidth *= width + spacingX;
               gridWidth += 2;
            } else if (gridHeight <= 0) {
               // With a fixed width, each line's wrapped row count is rounded up. Example: a line
               // width of 130 in a grid 58 wide gives 2 rows plus 1 for the remainder, so 3 rows.
               int lineCount = 0;

               for(int i = 0; i < lineLengths.length; ++i) {
                  int lineWidth = lineLengths[i] * (width + spacingX);
                  if (lineWidth > gridWidth) {
                     lineCount += lineWidth / gridWidth;
                     if (lineWidth % gridWidth != 0) {
                        ++lineCount;
                     }
                  } else {
                     ++lineCount;
                  }
               }

               gridHeight = lineCount * (height + spacingY);
               gridHeight += 2;
            }

            // Nested calls read the grid size from `layer`, so it must be stored before any
            // recursion.
            layer.width = gridWidth;
            layer.height = gridHeight;
            cells = new int[gridWidth * gridHeight];
            // The layout is shifted one cell in and limited one cell short on each axis, leaving a
            // one-cell border in the buffer.
            rows = layoutLines(
               width, height, height, spacingX, spacingY, align, script, pos, count, x + 1, y + 1, gridWidth - 1, gridHeight - 1
            );
            if (rows.length <= 0) {
               return cells;
            }

            // `y` holds the row's baseline; each glyph is painted in the rows from `y - height` to
            // `y - 1`.
            x = rows[rowIndex][1];
            y = rows[rowIndex++][2];
            nested = false;
         }

         // The palette depends on both the tile set and the style, so it is rebuilt whenever
         // either one changes.
         int[] palette = style.buildIndices(tileSet, gridWidth, gridHeight);
         boolean wrap = false;

         for(int index = 0; index < count; ++index) {
            short code = script[pos++];
            if (code < 0) {
               // negative codes carry a bit mask of control commands
               for(int bit = 0; bit < 15; ++bit) {
                  if ((code & 1 << bit) != 0) {
                     switch(bit) {
                        case 0:
                           outline = script[pos++];
                           break;
                        case 1:
                           tileSet = getTileSet(script[pos++]);
                           width = tileSet.width;
                           height = tileSet.height;
                           palette = style.buildIndices(tileSet, gridWidth, gridHeight);
                           break;
                        case 2:
                           style = styles[script[pos++]];
                           palette = style.buildIndices(tileSet, gridWidth, gridHeight);
                           break;
                        case 3:
                           spacingX = script[pos++];
                           break;
                        case 4:
                           spacingY = script[pos++];
                           break;
                        case 5:
                           underline = script[pos++];
                           break;
                        case 6:
                           strike = script[pos++];
                           break;
                        case 7:
                           frame = script[pos++];
                           break;
                        case 10:
                           x += script[pos++];
                           if (x >= gridWidth) {
                              wrap = true;
                           }
                           break;
                        case 11:
                           // alignment is already applied by layoutLines
                           ++pos;
                           break;
                        case 12:
                           // A forced break only moves painting to the next precomputed row when
                           // the alignment is below 3.
                           if (align < 3) {
                              wrap = true;
                           }
                           break;
                        case 13:
                           inheritFlags = script[pos++];
                           break;
                        case 14:
                           int lineIndex = script[pos++] & 0xffff;
                           if (lineData[lineIndex] != null) {
                              // A pending wrap moves to the next precomputed row before recursing,
                              // which matches the flush in `layoutLines`.
                              if (wrap) {
                                 wrap = false;
                                 if (rowIndex >= rows.length) {
                                    break;
                                 }

                                 x = rows[rowIndex][1];
                                 y = rows[rowIndex++][2];
                              }

                              // Each `inheritFlags` bit passes one outer attribute into the nested
                              // script: 1 outline, 2 tile set, 4 style, 8 and 16 the spacing, 32
                              // underline, 64 strike and 128 frame. When a bit is clear, a neutral
                              // value is passed so the nested header or defaults apply. `cells`
                              // and `rows` are shared, and the returned x, y and row index
                              // continue painting.
                              int[] state = buildCells(
                                 lineData[lineIndex],
                                 lineMeta[lineIndex],
                                 layer,
                                 x,
                                 y,
                                 cells,
                                 align,
                                 (inheritFlags & 1) != 0 ? outline : 0,
                                 (inheritFlags & 2) != 0 ? tileSet : null,
                                 (inheritFlags & 4) != 0 ? style : null,
                                 (inheritFlags & 8) != 0 ? spacingX : -1,
                                 (inheritFlags & 16) != 0 ? spacingY : -1,
                                 (inheritFlags & 32) != 0 ? underline : 0,
                                 (inheritFlags & 64) != 0 ? strike : 0,
                                 (inheritFlags & 128) != 0 ? frame : 0,
                                 rows,
                                 rowIndex
                              );
                              x = state[0];
                              y = state[1];
                              rowIndex = state[2];
                           }
                           break;
                        default:
                           break;
                     }
                  }
               }
            } else {
               // The mask is read in row order, `width` entries per row, as the column counter
               // below shows.
               boolean[] mask = tileSet.decodeFrame(code, frame);
               // If the glyph would reach the right edge, painting moves to the next row. When no
               // rows are left, this `break` ends the whole code loop.
               if (x + width >= gridWidth) {
                  if (rowIndex >= rows.length) {
                     break;
                  }

                  x = rows[rowIndex][1];
                  y = rows[rowIndex++][2];
               }

               // Style type 1 fills the glyph box, including the spacing rows below it, with
               // `seed`. The glyph's pixels are then set to 0 in the loop that follows.
               if (style.type == 1) {
                  // inverted style: fill the glyph box first, the glyph is cut out below
                  int offset = (y - height) * gridWidth + x;

                  for(int row = 0; row < height + spacingY; ++row) {
                     for(int col = 0; col < width; ++col) {
                        cells[offset + col] = style.seed;
                     }

                     offset += gridWidth;
                     if (offset >= cells.length) {
                        break;
                     }
                  }
               }

               int maskRow = 0;
               int maskCol = 0;
               int rowStart = (y - height) * gridWidth + x;

               for(int i = 0; i < mask.length; ++i) {
                  if (style.type == 1) {
                     if (mask[i]) {
                        if (outline != 0) {
                           // For the inverted style the outline only recolors neighbors still
                           // holding `seed`; in the normal case below it only recolors empty cells
                           // (0).
                           paintNeighbors(outline, cells, rowStart + maskCol, gridWidth, style.firstWord, style.seed);
                        }

                        cells[rowStart + maskCol] = 0;
                     }
                  } else if (mask[i]) {
                     if (outline != 0) {
                        paintNeighbors(outline, cells, rowStart + maskCol, gridWidth, style.firstWord, 0);
                     }

                     switch(style.type) {
                        case 0:
                           cells[rowStart + maskCol] = style.seed;
                           break;
                        case 2:
                           // Type 2 picks the color by mask row and type 3 by mask column. Types 4
                           // and 6 use the grid row, which is `rowStart / gridWidth`.
                           cells[rowStart + maskCol] = palette[maskRow];
                           break;
                        case 3:
                           cells[rowStart + maskCol] = palette[maskCol];
                           break;
                        case 4:
                        case 6:
                           cells[rowStart + maskCol] = palette[rowStart / gridWidth];
                           break;
                        case 5:
                        case 7:
                           // `rowStart % gridWidth` is always the glyph's left column x, so every
                           // pixel of one glyph gets the same entry.
                           cells[rowStart + maskCol] = palette[rowStart % gridWidth];
                           break;
                        default:
                           break;
                     }
                  }

                  if (++maskCol == width) {
                     maskCol = 0;
                     ++maskRow;
                     rowStart += gridWidth;
                  }
               }

               // Outline bit 4 runs a second pass over the glyph box, recoloring `firstWord` cells
               // whose neighbors pass `computeEdgeMask`.
               if ((outline & 4) != 0) {
                  int offset = (y - height) * gridWidth + x;

                  for(int row = 0; row < height; ++row) {
                     for(int col = 0; col < width; ++col) {
                        if (cells[offset + col] == style.firstWord) {
                           computeEdgeMask(cells, offset + col, gridWidth, style.firstWord, style.secondWord, 0);
                        }
                     }

                     offset += gridWidth;
                  }
               }

               if (underline != 0) {
                  // The underline starts one row below the baseline row, is as thick as
                  // `underline`, and spans the glyph plus spacing, clipped at the grid's right
                  // edge.
                  int offset = (y + 1) * gridWidth + x;
                  int span = width + spacingX;
                  if (x + span >= gridWidth) {
                     span = gridWidth - x;
                  }

                  for(int row = 0; row < underline; ++row) {
                     for(int col = 0; col < span; ++col) {
                        cells[offset + col] = style.firstWord;
                     }

                     offset += gridWidth;
                  }
               }

               if (strike != 0) {
                  // `+` binds tighter than `>>`, so this is `(height + strike) / 2` above the
                  // baseline. Example: height 8 and strike 2 put the bar on rows y-5 and y-4.
                  int offset = (y - (height + strike >> 1)) * gridWidth + x;
                  int span = width + spacingX;
                  if (x + span >= gridWidth) {
                     span = gridWidth - x;
                  }

                  for(int row = 0; row < strike; ++row) {
                     for(int col = 0; col < span; ++col) {
                        cells[offset + col] = style.firstWord;
                     }

                     offset += gridWidth;
                  }
               }

               x += width + spacingX;
            }

            // Wraps requested by control bits take effect after the whole code has been handled;
            // if no rows are left, painting stops.
            if (wrap) {
               if (rowIndex >= rows.length) {
                  break;
               }

               x = rows[rowIndex][1];
               y = rows[rowIndex++][2];
               wrap = false;
            }
         }

         if (nested) {
            return new int[]{x, y, rowIndex};
         }

         return cells;
      }
   }

   /**
    * Recolors the four direct neighbors of `index`, plus the four diagonals when flag bit 2 is
    * set, but only those equal to `match`. Neighbors are indexed without bounds checks, so `index`
    * needs a cell on every side.
    */
   public static void paintNeighbors(int flags, int[] cells, int index, int stride, int color, int match) {
      if ((flags & 2) != 0) {
         if (cells[index - stride - 1] == match) {
            cells[index - stride - 1] = color;
         }

         if (cells[index + stride - 1] == match) {
            cells[index + stride - 1] = color;
         }
      }

      if (cells[index - 1] == match) {
         cells[index - 1] = color;
      }

      if ((flags & 2) != 0) {
         if (cells[index - stride + 1] == match) {
            cells[index - stride + 1] = color;
         }

         if (cells[index + stride + 1] == match) {
            cells[index + stride + 1] = color;
         }
      }

      if (cells[index + 1] == match) {
         cells[index + 1] = color;
      }

      if (cells[index - stride] == match) {
         cells[index - stride] = color;
      }

      if (cells[index + stride] == match) {
         cells[index + stride] = color;
      }
   }

   /**
    * Sets bits 1 (left), 2 (right), 4 (up) and 8 (down) for each neighbor that is none of
    * `background`, `color` or `edgeColor`.
    */
   public static void computeEdgeMask(int[] cells, int index, int stride, int color, int edgeColor, int background) {
      int edges = 0;
      if (cells[index - 1] != background && cells[index - 1] != color && cells[index - 1] != edgeColor) {
         edges |= 1;
      }

      if (cells[index + 1] != background && cells[index + 1] != color && cells[index + 1] != edgeColor) {
         edges |= 2;
      }

      if (cells[index - stride] != background && cells[index - stride] != color && cells[index - stride] != edgeColor) {
         edges |= 4;
      }

      if (cells[index + stride] != background && cells[index + stride] != color && cells[index + stride] != edgeColor) {
         edges |= 8;
      }

      // This test accepts exactly the masks with at least one horizontal bit and at least one
      // vertical bit. For example, left plus down gives 9 and is recolored, while up plus down
      // gives 12 and is not.
      if (edges > 4 && edges != 8 && edges != 12) {
         cells[index] = edgeColor;
      }
   }

   /**
    * Builds each tile set on first request and caches it; `id` must be below the count read from
    * tb.bin.
    */
   public static CollisionMap getTileSet(int id) {
      if (tileSets[id] == null) {
         tileSets[id] = new CollisionMap(id);
      }

      return tileSets[id];
   }

   public static void resetLayer(int layerIndex) {
      // A negative index resets every layer and clears the counter.
      if (layerIndex < 0) {
         for(int i = 0; i < layers.length; ++i) {
            layers[i].reset();
         }

         activeLayerCount = 0;
      } else {
         // The counter is decremented before the reset, while `visibleFrames` still shows whether
         // the layer was counted.
         if (layers[layerIndex].visibleFrames != 0) {
            --activeLayerCount;
         }

         layers[layerIndex].reset();
      }
   }

   public static boolean refreshLayer(int layerIndex, int lineIndex, int gridWidth, int gridHeight, boolean reuse) {
      short[] script;
      short[] meta;
      // With `reuse`, the layer is rebuilt from the script, meta and size it already holds.
      // Otherwise the slot's arrays are used with the given size, where a size of 0 or less makes
      // `buildCells` size that axis itself.
      if (reuse) {
         script = layers[layerIndex].pixels;
         meta = layers[layerIndex].indexData;
         gridWidth = layers[layerIndex].width;
         gridHeight = layers[layerIndex].height;
      } else {
         script = lineData[lineIndex];
         meta = lineMeta[lineIndex];
         // The check compares array identity, so writing a new array into the slot forces a
         // rebuild even if the contents match.
         if (layers[layerIndex].pixels == script && layers[layerIndex].indexData == meta && layers[layerIndex].rgbData != null) {
            return true;
         }
      }

      layers[layerIndex].reset();
      layers[layerIndex].width = gridWidth;
      layers[layerIndex].height = gridHeight;
      // Called with no buffer and no rows so it runs as a top-level build. The -1 values take the
      // alignment and spacing from the script header, and the nulls take the tile set and style
      // from the header.
      int[] cells = buildCells(script, meta, layers[layerIndex], 0, 0, null, -1, 0, null, null, -1, -1, 0, 0, 0, null, 0);
      if (cells != null) {
         layers[layerIndex].setData(script, meta, cells);
         return true;
      } else {
         return false;
      }
   }

   public static void buildLine(int sourceIndex, int targetIndex, int mode, short[] source, int offset, int length) {
      short[] original = lineData[sourceIndex];
      // An empty source slot leaves the target unchanged in every mode.
      if (original == null) {
         return;
      }

      short[] line = null;
      // Mode 0 copies the script. Mode 1 inserts `length` shorts from `source` before its codes.
      // Modes 2 and 3 build a script that nests `sourceIndex`. Any other mode stores null in the
      // target slot.
      if (mode == 0) {
         line = new short[original.length];
         System.arraycopy(original, 0, line, 0, original.length);
      } else if (mode == 1) {
         // skip the original header and prepend the given codes
         int headerLength = 0;
         // The header length is 2 plus one for each optional-word flag. Example: flags 256 and 512
         // give 4.
         int header = original[headerLength++] & 0xffff;
         ++headerLength;
         if ((header & 256) != 0) {
            ++headerLength;
         }

         if ((header & 512) != 0) {
            ++headerLength;
         }

         if ((header & 1024) != 0) {
            ++headerLength;
         }

         line = new short[original.length - headerLength + length + 2];
         // Only the alignment byte is kept, so the new script uses the default tile set, style and
         // spacing. The count grows by one whatever `length` is, so the inserted shorts are read
         // as one code with its operands.
         line[0] = (short)(original[0] & 255);
         line[1] = (short)(original[1] + 1);
         System.arraycopy(source, offset, line, 2, length);
         System.arraycopy(original, headerLength, line, 2 + length, original.length - headerLength);
      } else if (mode == 2) {
         line = new short[4];
         line[0] = headerBase;
         line[1] = 1;
         // The single code -16384 sets bits 14 and 15. Bit 15 makes it a control code, and bit 14
         // nests the script whose index follows.
         line[2] = -16384;
         line[3] = (short)sourceIndex;
      } else if (mode == 3) {
         // Mode 3 is the same as mode 2, with the shorts from `source` inserted first and counted
         // as one more code.
         line = new short[4 + length];
         line[0] = headerBase;
         line[1] = 2;
         System.arraycopy(source, offset, line, 2, length);
         line[2 + length] = -16384;
         line[3 + length] = (short)sourceIndex;
      }

      lineData[targetIndex] = line;
   }

   /**
    * Writes `value` into a script slot as one glyph code per digit (digit + 16) with a leading 13
    * for a minus sign. Flag bits 16, 32 and 64 each add one optional header word copied from
    * `source`. The return value is the next read position in `source`.
    */
   public static int writeIntLine(int lineIndex, int value, int flags, short[] source, int offset) {
      // digits are written backwards from the end of the buffer
      int pos = 19;
      if (value == 0) {
         digitBuffer[pos--] = 16;
      } else {
         boolean negative = value < 0;

         // `Math.abs` is applied to each remainder rather than to the value itself, so
         // `Integer.MIN_VALUE` formats without overflow. Example: -42 stores 18 and 20, then 13,
         // leaving `pos` at 16 and a digit count of 3.
         for(; value != 0; value /= 10) {
            digitBuffer[pos--] = (short)(Math.abs(value % 10) + 16);
         }

         if (negative) {
            digitBuffer[pos--] = 13;
         }
      }

      int extra = 0;
      if ((flags & 16) != 0) {
         ++extra;
      }

      if ((flags & 32) != 0) {
         ++extra;
      }

      if ((flags & 64) != 0) {
         ++extra;
      }

      short[] line = new short[extra + 19 - pos + 2];
      // With flag bit 128, the header's low part (the alignment byte) is read from `source`.
      // Otherwise `flags << 4` is added to `headerBase`; for example, flags 48 become header bits
      // 256 and 512, announcing a tile set word and a style word.
      if ((flags & 128) != 0) {
         line[0] = (short)((flags & 112) << 4 | source[offset++]);
      } else {
         line[0] = (short)((flags << 4) + headerBase);
      }

      line[1] = (short)(19 - pos);

      for(int i = 0; i < extra; ++i) {
         line[2 + i] = source[offset++];
      }

      // The digits start just after the last filled slot, at `pos + 1`, so the output reads most
      // significant first.
      System.arraycopy(digitBuffer, pos + 1, line, 2 + extra, 19 - pos);
      lineData[lineIndex] = line;
      return offset;
   }

   /**
    * Same scheme as `writeIntLine` for a long; up to 20 codes fill the whole of `digitBuffer`.
    */
   public static int writeLongLine(int lineIndex, long value, int flags, short[] source, int offset) {
      // digits are written backwards from the end of the buffer
      int pos = 19;
      if (value == 0L) {
         digitBuffer[pos--] = 16;
      } else {
         boolean negative = value < 0L;

         for(; value != 0L; value /= 10L) {
            digitBuffer[pos--] = (short)(int)(Math.abs(value % 10L) + 16L);
         }

         if (negative) {
            digitBuffer[pos--] = 13;
         }
      }

      int extra = 0;
      if ((flags & 16) != 0) {
         ++extra;
      }

      if ((flags & 32) != 0) {
         ++extra;
      }

      if ((flags & 64) != 0) {
         ++extra;
      }

      short[] line = new short[extra + 19 - pos + 2];
      // Like `writeIntLine`, except this uses `+` where `writeIntLine` uses `|`; the two differ
      // only if the value from `source` overlaps bits 256 to 1024.
      if ((flags & 128) != 0) {
         line[0] = (short)(((flags & 112) << 4) + source[offset++]);
      } else {
         line[0] = (short)((flags << 4) + headerBase);
      }

      line[1] = (short)(19 - pos);

      for(int i = 0; i < extra; ++i) {
         line[2 + i] = source[offset++];
      }

      System.arraycopy(digitBuffer, pos + 1, line, 2 + extra, 19 - pos);
      lineData[lineIndex] = line;
      return offset;
   }

   /**
    * Stores `length` character codes after the header and optional words, and returns the read
    * position after the packed characters.
    */
   public static int writeStringLine(int lineIndex, int flags, short[] source, int offset, int length) {
      int extra = 0;
      if ((flags & 16) != 0) {
         ++extra;
      }

      if ((flags & 32) != 0) {
         ++extra;
      }

      if ((flags & 64) != 0) {
         ++extra;
      }

      short[] line = new short[extra + 2 + length];
      if ((flags & 128) != 0) {
         line[0] = (short)(((flags & 112) << 4) + source[offset++]);
      } else {
         line[0] = (short)((flags << 4) + headerBase);
      }

      line[1] = (short)length;

      for(int i = 0; i < extra; ++i) {
         line[2 + i] = source[offset++];
      }

      // each source short packs two characters, high byte first
      int packed = 0;
      boolean highByte = true;
      int end = length + (extra + 2);

      for(int i = extra + 2; i < end; ++i) {
         if (highByte) {
            // Each source short yields up to two codes, so rounding up, length/2 shorts are
            // consumed. Example: 0x0102 gives codes 1 then 2; an odd length ignores the last low
            // byte.
            packed = source[offset++] & 0xffff;
            highByte = false;
            line[i] = (short)((packed & 0xff00) >> 8);
         } else {
            highByte = true;
            line[i] = (short)(packed & 255);
         }
      }

      lineData[lineIndex] = line;
      return offset;
   }

   public static void copyPreset(int lineIndex, int templateIndex) {
      // The slot shares the template array rather than copying it, so changing either one changes
      // both.
      lineData[lineIndex] = templates[templateIndex];
   }

   public static void setLayerState(int layerIndex, int active, int x, int y, int anchor) {
      // The counter only changes on transitions of `visibleFrames` between zero and nonzero, read
      // before `setPosition` runs. Repeated calls with the same state therefore leave it
      // unchanged.
      if (active == 0) {
         if (layers[layerIndex].visibleFrames != 0) {
            --activeLayerCount;
         }
      } else if (layers[layerIndex].visibleFrames == 0) {
         ++activeLayerCount;
      }

      layers[layerIndex].setPosition(x, y, anchor, active);
   }

   public static void paintLayers(Graphics graphics) {
      // When nothing is counted as visible, no layer's `draw` is called; otherwise every layer's
      // `draw` is called.
      if (activeLayerCount == 0) {
         return;
      }

      for(int i = 0; i < layers.length; ++i) {
         layers[i].draw(graphics);
      }
   }

   public static void paintLayer(Graphics graphics, int layerIndex, int x, int y, int anchor) {
      // Draws one layer at the given position, whatever the value of `activeLayerCount`.
      layers[layerIndex].drawImage(graphics, x, y, anchor);
   }
}
