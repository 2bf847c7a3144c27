/*
 * Interprets a compact event script stored as arrays of 16-bit words, for objects that each keep
 * typed value stores loaded by loadData and a set of timer slots. updateTimers picks slots whose
 * wait has run out and calls followJump. followJump reads an event record, evaluates its condition
 * list through evaluateBlock and evaluateEvent, and runs its body through runBlock and runCommand.
 * A command can suspend the body by returning a non-positive position, which followJump saves in
 * the per-event resume array so the next call continues there. Commands aimed at other objects go
 * through findTarget, which returns one object or fills the shared static selection. Value
 * commands go through executeCommand and the applyIntOp family.
 */
package unnamed;

/**
 * The check and query hooks in this class return fixed false or -1 results, and the interpreter
 * calls them on whatever subclass the object is. Commands that move or animate objects cast the
 * target to GameObject or Sprite.
 */
public abstract class GameUtil extends ScriptBase {

	/**
	 * Applies script operator op to v1 with an int operand. 20 assigns, 21 to 25 add, subtract,
	 * multiply, divide and take the remainder, 3, 4 and 6 are and, or and xor, 5 complements v2
	 * alone, and 7 to 9 shift. 36 and 37 give plus or minus the absolute sum, and any other code
	 * returns v1 unchanged. Codes 32 to 35 multiply v1 by a GameScene trig value and shift right
	 * by 10, so a returned factor of 512 turns v1 = 200 into 100. A zero v2 under 24 or 25 throws
	 * ArithmeticException to the caller.
	 */
	public static long applyLongOp(long v1, int op, int v2) {
		long ret = 0;
		switch (op) {
		case 20:
			return v2;
		case 21:
			ret = v1 + v2;
			break;
		case 22:
			ret = v1 - v2;
			break;
		case 23:
			ret = v1 * v2;
			break;
		case 24:
			ret = v1 / v2;
			break;
		case 25:
			ret = v1 % v2;
			break;
		case 5:
			ret = ~v2;
			break;
		case 3:
			ret = v1 & v2;
			break;
		case 4:
			ret = v1 | v2;
			break;
		case 6:
			ret = v1 ^ v2;
			break;
		case 7:
			// In long arithmetic the shift count uses only its low six bits, so a count of 65
			// shifts by 1.
			ret = v1 << v2;
			break;
		case 8:
			ret = v1 >> v2;
			break;
		case 9:
			ret = v1 >>> v2;
			break;
		case 32:
			// v1 is long, so the product is formed in 64 bits before the right shift.
			return v1 * GameScene.getSine(v2) >> 10;
		case 33:
			return v1 * GameScene.getCosine(v2) >> 10;
		case 34:
			return v1 * GameScene.getTangent(v2) >> 10;
		case 35:
			return v1 * GameScene.getCotangent(v2) >> 10;
		case 36:
			// Example: v1 = -7 and v2 = 3 give 4, and code 37 would give -4.
			return Math.abs(v1 + v2);
		case 37:
			return -Math.abs(v1 + v2);
		default:
			return v1;
		}
		return ret;
	}

	/**
	 * Same operator table as applyLongOp with a long operand. Shift counts and trig angles are
	 * narrowed to int first. Used when the right-hand side comes from an intValues or longValues
	 * entry, or from a literal of two or four words.
	 */
	public static long applyLongOpLong(long v1, int op, long v2) {
		long ret = 0;
		switch (op) {
		case 20:
			return v2;
		case 21:
			ret = v1 + v2;
			break;
		case 22:
			ret = v1 - v2;
			break;
		case 23:
			ret = v1 * v2;
			break;
		case 24:
			ret = v1 / v2;
			break;
		case 25:
			ret = v1 % v2;
			break;
		case 5:
			ret = ~v2;
			break;
		case 3:
			ret = v1 & v2;
			break;
		case 4:
			ret = v1 | v2;
			break;
		case 6:
			ret = v1 ^ v2;
			break;
		case 7:
			// The cast keeps the low 32 bits of the count, and Java then uses only its low six
			// bits as the shift.
			ret = v1 << v2;
			break;
		case 8:
			ret = v1 >> v2;
			break;
		case 9:
			ret = v1 >>> v2;
			break;
		case 32:
			return v1 * GameScene.getSine((int) v2) >> 10;
		case 33:
			return v1 * GameScene.getCosine((int) v2) >> 10;
		case 34:
			return v1 * GameScene.getTangent((int) v2) >> 10;
		case 35:
			return v1 * GameScene.getCotangent((int) v2) >> 10;
		case 36:
			return Math.abs(v1 + v2);
		case 37:
			return -Math.abs(v1 + v2);
		default:
			return v1;
		}
		return ret;
	}

	/**
	 * Fetches the right-hand operand from another object's store: types 5 and 7 are read as long,
	 * every other type as int. Any exception, such as a null other, an index out of range or a
	 * division by zero, is swallowed. The original v then comes back unchanged, so a bad operand
	 * leaves the target value as it was.
	 */
	public static long applyLongOperand(long v, int op, GameUtil other, int type, int idx) {
		try {
			if (type == 5 || type == 7)
				v = applyLongOpLong(v, op, other.getLongValue(type, idx));
			else
				return applyLongOp(v, op, other.getIntValue(type, idx));
		} catch (Exception e) {
		}
		// Reached after the long path or after a swallowed exception.
		return v;
	}

	/**
	 * Int version of the operator table, used for the byte, short, variable and register stores.
	 * Arithmetic wraps at 32 bits and shifts use the low five bits of v2. Example: v1 = 13 under
	 * op 25 with v2 = 5 gives 3, and op 7 with v2 = 33 shifts by 1.
	 */
	public static int applyIntOp(int v1, int op, int v2) {
		int ret = 0;
		switch (op) {
		case 20:
			return v2;
		case 21:
			ret = v1 + v2;
			break;
		case 22:
			ret = v1 - v2;
			break;
		case 23:
			ret = v1 * v2;
			break;
		case 24:
			ret = v1 / v2;
			break;
		case 25:
			ret = v1 % v2;
			break;
		case 5:
			ret = ~v2;
			break;
		case 3:
			ret = v1 & v2;
			break;
		case 4:
			ret = v1 | v2;
			break;
		case 6:
			ret = v1 ^ v2;
			break;
		case 7:
			ret = v1 << v2;
			break;
		case 8:
			ret = v1 >> v2;
			break;
		case 9:
			ret = v1 >>> v2;
			break;
		case 32:
			// The product stays int and is shifted right by 10 with its sign kept: v1 = 300 with a
			// factor of 1024 gives 300.
			return v1 * GameScene.getSine(v2) >> 10;
		case 33:
			return v1 * GameScene.getCosine(v2) >> 10;
		case 34:
			return v1 * GameScene.getTangent(v2) >> 10;
		case 35:
			return v1 * GameScene.getCotangent(v2) >> 10;
		case 36:
			return Math.abs(v1 + v2);
		case 37:
			return -Math.abs(v1 + v2);
		default:
			return v1;
		}
		return ret;
	}

	/**
	 * Int left side with a long right side. Arithmetic runs in long and the low 32 bits are kept,
	 * so v1 = 1 and v2 = 0x100000001 under op 21 give 2.
	 */
	public static int applyIntOpLong(int v1, int op, long v2) {
		int ret = 0;
		switch (op) {
		case 20:
			return (int) v2;
		case 21:
			ret = (int) (v1 + v2);
			break;
		case 22:
			ret = (int) (v1 - v2);
			break;
		case 23:
			ret = (int) (v1 * v2);
			break;
		case 24:
			ret = (int) (v1 / v2);
			break;
		case 25:
			ret = (int) (v1 % v2);
			break;
		case 5:
			ret = (int) ~v2;
			break;
		case 3:
			ret = (int) (v1 & v2);
			break;
		case 4:
			ret = (int) (v1 | v2);
			break;
		case 6:
			ret = (int) (v1 ^ v2);
			break;
		case 7:
			// Shifts stay in int; the long count is narrowed and then masked to five bits.
			ret = v1 << v2;
			break;
		case 8:
			ret = v1 >> v2;
			break;
		case 9:
			ret = v1 >>> v2;
			break;
		case 32:
			return v1 * GameScene.getSine((int) v2) >> 10;
		case 33:
			return v1 * GameScene.getCosine((int) v2) >> 10;
		case 34:
			return v1 * GameScene.getTangent((int) v2) >> 10;
		case 35:
			return v1 * GameScene.getCotangent((int) v2) >> 10;
		case 36:
			// The sum is narrowed before Math.abs, so the absolute value is taken of the wrapped
			// 32-bit sum.
			return Math.abs((int) (v1 + v2));
		case 37:
			return -Math.abs((int) (v1 + v2));
		default:
			return v1;
		}
		return ret;
	}

	/**
	 * Int counterpart of applyLongOperand. The other object's types 5 and 7 go through
	 * applyIntOpLong and the rest through applyIntOp. On any exception v is returned unchanged.
	 */
	public static int applyIntOperand(int v, int op, GameUtil other, int type, int idx) {
		try {
			if (type == 5 || type == 7)
				v = applyIntOpLong(v, op, other.getLongValue(type, idx));
			else
				return applyIntOp(v, op, other.getIntValue(type, idx));
		} catch (Exception e) {
		}
		return v;
	}

	/**
	 * Store type 0, per-object booleans, filled 16 per word by loadData.
	 */
	boolean[] booleans;
	/**
	 * The "no collision boxes" sentinel that getCollisionRects caches; callers compare with ==.
	 */
	static final int[] NO_RECTS = new int[0];
	/**
	 * Store type 1: bytes read back masked with 0xFF, so their range is 0..255.
	 */
	byte[] unsignedBytes;
	/**
	 * Store type 2: bytes read back sign-extended, -128..127.
	 */
	byte[] signedBytes;
	/**
	 * Store type 3: shorts read back masked to 0..65535.
	 */
	short[] unsignedShorts;
	/**
	 * Store type 4: signed 16-bit variables. Many commands take an operand word as an index into
	 * this array instead of as a literal.
	 */
	short[] variables;
	/**
	 * Store type 5: 32-bit values, handed to scripts as long through getLongValue.
	 */
	int[] intValues;
	/**
	 * Store type 7: 64-bit values. They also hold timestamps and saved generator states.
	 */
	long[] longValues;
	/**
	 * Store type 6: 32-bit values. Value commands write them through setRegister, and command 18
	 * stores positions here directly.
	 */
	int[] registers;
	/**
	 * Store type 8: read by command 51 as a direct value for MapData.setLine.
	 */
	short[] table;

	/**
	 * Store types 10 and 11: counters handed to GameScene.nextRandom when read.
	 */
	short[] shortCounters;
	int[] intCounters;
	/**
	 * Store type 12 generators. These parallel arrays share one index, and each entry is a linear
	 * congruential generator. Its range, state, multiplier, increment, state width and output
	 * shift are set by loadData and runRandomCommand.
	 */
	short[] randomRanges;
	long[] randomStates;
	long[] randomMultipliers;
	long[] randomIncrements;
	byte[] randomBitCounts;
	byte[] randomShifts;
	/**
	 * Store type 13 generators, laid out like the type 12 arrays but with a 32-bit range and int
	 * results.
	 */
	int[] intRandomRanges;
	long[] intRandomStates;
	long[] intRandomMultipliers;
	long[] intRandomIncrements;
	byte[] intRandomBitCounts;
	byte[] intRandomShifts;

	/**
	 * Event table: entry n is the offset of event n's record in the script array, or -1 when the
	 * event is absent.
	 */
	short[] ids;
	/**
	 * Wait for each slot. 0 means run now, a small positive value counts frames down, and a value
	 * from 0x40000000 up counts time down by frame time. -1 waits until command 53 clears it.
	 */
	int[] delays;
	/**
	 * Resume position for each event, indexed by event id; 0 means the event's body is not
	 * part-way through a run.
	 */
	int[] counters;
	/**
	 * Event id for each slot. A set sign bit, as written by command 58, makes updateTimers skip
	 * the slot.
	 */
	short[] slots;
	/**
	 * Shared result of findTarget when it returns null; commands loop over the first selectedCount
	 * entries.
	 */
	public static short[] selectedIds;
	public static int selectedCount;
	/**
	 * When activeCount is non-zero, findTarget first limits its search to these entity indices.
	 * updateTimers resets the count to zero.
	 */
	public static short[] activeIds;
	public static int activeCount;
	public static int[] scratchValues = { 0, 0, 0, 0 };
	/**
	 * Node id matched against the GameScene.tileLink ancestry by findTarget; -1 marks an object
	 * outside that tree.
	 */
	int objectId = -1;

	/**
	 * Must run before findTarget fills a selection. Both arrays need room for the largest
	 * selection findTarget can produce.
	 */
	public static void allocateSelection(int size) {
		selectedIds = new short[size];
		activeIds = new short[size];
	}

	/**
	 * Runs commands from stream until size words are used. A non-positive return from runCommand
	 * stops the block, and its negation is handed back as the resume position; 0 means the block
	 * finished. Example: a body at 101..120 that suspends at 110 returns 110, which followJump
	 * stores in the event's resume slot.
	 */
	public int runBlock(short[] script, short[] ids, int stream, int size, int[] regs, int[] conds, int id, short[] keys) {
		int end = stream + size;
		int next = 0;
		while (stream < end) {
			next = runCommand(script, ids, stream, regs, conds, id, keys);
			if (next <= 0)
				return -next;
			stream = next;
		}
		return 0;
	}

	// Returns the next stream position, or a non-positive value whose negation is where to resume.
	public int runCommand(short[] script, short[] ids, int stream, int[] regs, int[] conds, int id, short[] keys) {
		// Every command word carries its opcode in the high byte and a flag byte in the low byte.
		// Cases that ignore the flags start with stream++ to step past the word.
		int i = 0, j = 0, k = 0;
		int flag, l;
		GameUtil target;
		SpriteSheet sheet;
		SceneObject actor;
		int command = (script[stream] >> 8) & 255;
		switch (command) {
		case 0: {
			// Low-byte bit 0x40 turns on updating of the left and right clamps from bits 0x20 and
			// 0x10. Bit 0x4 does the same for top and bottom from bits 0x2 and 0x1. Example: 0x64
			// sets clampLeft, clears clampRight and clears both vertical clamps.
			i = script[stream++] & 0xFF;
			if ((i & 0x40) != 0) {
				if ((i & 0x20) != 0) {
					GameScene.clampLeft = true;
				} else {
					GameScene.clampLeft = false;
				}
				if ((i & 0x10) != 0) {
					GameScene.clampRight = true;
				} else {
					GameScene.clampRight = false;
				}
			}
			if ((i & 0x4) != 0) {
				if ((i & 0x2) != 0) {
					GameScene.clampTop = true;
				} else {
					GameScene.clampTop = false;
				}
				if ((i & 0x1) != 0) {
					GameScene.clampBottom = true;
				} else {
					GameScene.clampBottom = false;
				}
			}
		}
			break;
		case 1: {
			stream++;
			// setFocus acts only on -1, which makes this object the focus target.
			i = script[stream++];
			setFocus(i);
		}
			break;
		case 2: {
			// Bounds sit at words 1 and 2. When flag bit 0 is set, a target position follows at
			// words 3 and 4, so the command spans 5 words instead of 3.
			GameScene.stepX = script[stream + 1];
			GameScene.stepY = script[stream + 2];
			if ((script[stream] & 0x1) != 0) {
				stream += 2;
				GameScene.cameraMoving = true;
				// Targets are given in design units and shifted by zoomShift into camera units.
				GameScene.targetX = script[stream + 1] << GameScene.zoomShift;
				GameScene.targetY = script[stream + 2] << GameScene.zoomShift;
			} else {
				GameScene.cameraMoving = false;
			}
			stream += 3;
		}
			break;
		case 3: {
			GameScene.cameraMoving = (script[stream++] & 1) != 0;
			GameScene.targetX = script[stream++] << GameScene.zoomShift;
			GameScene.targetY = script[stream++] << GameScene.zoomShift;
			// With the moving flag clear, the camera jumps straight to the target instead of
			// travelling there.
			if (!GameScene.cameraMoving) {
				GameScene.setCamera(GameScene.targetX, GameScene.targetY);
			}
		}
			break;
		case 4: {
			// Flag bit 1 takes the X amplitude from the operand's high byte and bit 0 takes the Y
			// amplitude from its low byte. The operand word is used up even when neither bit is
			// set.
			i = script[stream++] & 15;
			if ((i & 2) != 0) {
				GameScene.shakeAmpX = (byte) ((script[stream] & 0xFF00) >> 8);
			}
			if ((i & 1) != 0) {
				GameScene.shakeAmpY = (byte) (script[stream] & 0xFF);
			}
			stream++;
		}
			break;
		case 5: {
			// The next word goes to setEnabledForAll, which sets spawned on every entity with a
			// non-negative objectId.
			if ((script[stream++] & 1) != 0) {
				setEnabledForAll(script[stream++], true);
			} else {
				setEnabledForAll(script[stream++], false);
			}
		}
			break;
		case 6: {
			// Whatever position skipOperands returns becomes the next position.
			stream = skipOperands(script, stream);
		}
			break;
		case 7: {
			// A 7-word command with no effect here; it is stepped over whole.
			stream += 7;
		}
			break;
		case 8: {
			stream++;
			// findTarget returns one object, or null with the matches placed in selectedIds.
			target = findTarget(script, script[stream++]);
			if (target != null) {
				// Runs the given event on the target with its own event table. The target's delays
				// serve as wait registers, its counters as resume positions and its slots as keys.
				target.followJump(GameScene.extraData, target.ids, script[stream++], target.delays, target.counters, target.slots);
			} else {
				// The selection is copied first because running an event can call findTarget again
				// and overwrite the shared selectedIds.
				short[] list = new short[selectedCount];
				System.arraycopy(selectedIds, 0, list, 0, selectedCount);
				for (i = 0; i < list.length; i++) {
					target = GameScene.entities[list[i]];
					// Every selected entity reads the same event id word, and the position moves
					// past it only once, after the loop.
					target.followJump(GameScene.extraData, target.ids, script[stream], target.delays, target.counters, target.slots);
				}
				stream++;
			}
		}
			break;
		case 9: {
			stream++;
			target = findTarget(script, script[stream++]);
			if (target != null) {
				target.reset();
			} else {
				for (i = 0; i < selectedCount; i++) {
					GameScene.entities[selectedIds[i]].reset();
				}
			}
		}
			break;
		case 10: {
			flag = script[stream++] & 0xFF;
			target = findTarget(script, script[stream++]);
			short x = script[stream++];
			short y = script[stream++];
			// Flags 128 and 64 turn x and y into variable indices, but only when the index is
			// non-negative; a negative value stays a literal coordinate. Flag bit 0 chooses a
			// relative move over an absolute placement.
			if ((flag & 128) != 0 && x >= 0)
				x = variables[x];
			if ((flag & 64) != 0 && y >= 0)
				y = variables[y];
			if ((flag & 1) != 0) {
				if (target != null) {
					((GameObject) target).translate(x, y);
				} else {
					for (k = 0; k < selectedCount; k++) {
						GameScene.entities[selectedIds[k]].translate(x, y);
					}
				}
			} else if (target != null) {
				((GameObject) target).setPosition(x, y, true);
			} else {
				for (k = 0; k < selectedCount; k++) {
					GameScene.entities[selectedIds[k]].setPosition(x, y, true);
				}
			}
		}
			break;
		case 11: {
			stream++;
			target = findTarget(script, script[stream++]);
			short seq = script[stream++];
			if (target != null) {
				// A sequence of -2 means cell data follows inline; readCellData parses it and
				// returns the position after it.
				if (seq == -2) {
					stream = ((GameObject) target).readCellData(script, stream);
				} else {
					((GameObject) target).loadSequence(seq);
				}
			} else {
				// Each selected entity parses the same inline data starting from k, and the
				// position after the last parse is kept.
				k = stream;
				for (j = 0; j < selectedCount; j++) {
					if (seq == -2) {
						stream = GameScene.entities[selectedIds[j]].readCellData(script, k);
					} else {
						GameScene.entities[selectedIds[j]].loadSequence(seq);
					}
				}
			}
		}
			break;
		case 12: {
			flag = script[stream++] & 0xFF;
			target = findTarget(script, script[stream++]);
			// Flag bit 5 adds a base from the next word, read literally with bit 6 or as a
			// variable index otherwise, and the word after it is always added. Example: bit 5 set,
			// bit 6 clear, variables[2] = 10 and a next word of 3 give 13.
			if ((flag & 1 << 5) != 0) {
				if ((flag & 1 << 6) != 0) {
					i = script[stream++];
				} else {
					i = variables[script[stream++]];
				}
			} else {
				i = 0;
			}
			i += script[stream++];
			// The list length picks the priority argument: -1 uses GameScene.fullMask, 0 passes
			// null, and a positive count reads that many words.
			l = script[stream++];
			int priorities[] = null;
			if (l == -1) {
				priorities = GameScene.fullMask;
			} else if (l > 0) {
				priorities = new int[l];
				for (k = 0; k < l; k++) {
					priorities[k] = script[stream++];
				}
			}
			// Flag bit 4 is passed as a boolean and the low nibble as a mode.
			if (target != null) {
				((GameObject) target).applyEventsMode(i, (flag & 1 << 4) != 0, priorities, flag & 15);
			} else {
				for (j = 0; j < selectedCount; j++) {
					GameScene.entities[selectedIds[j]].applyEventsMode(i, (flag & 1 << 4) != 0, priorities, flag & 15);
				}
			}
		}
			break;
		case 13: {
			stream++;
			target = findTarget(script, script[stream++]);
			// Both words are read before any target is touched, so the position is right whatever
			// the selection.
			short animated = script[stream++];
			short scale = script[stream++];
			if (target != null) {
				((GameObject) target).setAnimated(animated != 0);
				((GameObject) target).setTimeScale(scale);
			} else {
				for (k = 0; k < selectedCount; k++) {
					GameScene.entities[selectedIds[k]].setAnimated(animated != 0);
					GameScene.entities[selectedIds[k]].setTimeScale(scale);
				}
			}

		}
			break;
		case 14: {
			stream++;
			target = findTarget(script, script[stream++]);
			i = script[stream++];
			if (target != null) {
				((GameObject) target).setVisible(i != 0);
			} else {
				for (j = 0; j < selectedCount; j++) {
					GameScene.entities[selectedIds[j]].setVisible(i != 0);
				}
			}
		}
			break;
		case 15: {
			i = script[stream++] & 0xFF;
			target = findTarget(script, script[stream++]);
			short bits = script[stream++];
			if (target != null) {
				// A non-zero flag byte sends the bits through applyTransformBits, and zero sends
				// them through setTransform.
				if (i != 0)
					((GameObject) target).applyTransformBits(bits);
				else
					((GameObject) target).setTransform(bits);
			} else {
				for (k = 0; k < selectedCount; k++) {
					if (i != 0)
						GameScene.entities[selectedIds[k]].applyTransformBits(bits);
					else
						GameScene.entities[selectedIds[k]].setTransform(bits);
				}
			}
		}
			break;
		case 16: {
			flag = script[stream++] & 0xFF;
			target = findTarget(script, script[stream++]);
			// The sprite definition index is the top ten bits of the word, so 0x0143 selects
			// definition 5.
			sheet = GameScene.sprites[(script[stream++] & 0xFFFF) >> 6];
			if (target != null) {
				// Flag bits 0 and 1 are passed as the two boolean options. The call returns the
				// position after its inline state data.
				stream = ((Sprite) target).readChildStates(sheet, (flag & 1) != 0, script, stream, (flag & 2) != 0);
			} else {
				int next = stream;
				for (k = 0; k < selectedCount; k++) {
					next = GameScene.entities[selectedIds[k]].readChildStates(sheet, (flag & 1) != 0, script, stream, (flag & 2) != 0);
				}
				stream = next;
			}
		}
			break;
		case 17: {
			flag = script[stream++] & 0xFF;
			target = findTarget(script, script[stream++]);
			short state = script[stream++];
			if (target != null) {
				((GameObject) target).loadState(script, state, flag != 0);
			} else {
				for (k = 0; k < selectedCount; k++) {
					GameScene.entities[selectedIds[k]].loadState(script, state, flag != 0);
				}
			}
		}
			break;
		case 18: {
			flag = script[stream++] & 0xFF;
			target = findTarget(script, script[stream++]);
			// Sections are optional and read in a fixed order: bit 7 a parent word, bit 1 an
			// offset pair, bit 5 a register pair, bit 0 a control word. The same layout is
			// replayed for every selected entity and skipped word by word when the selection is
			// empty, so these three paths must stay in step.
			if (target != null) {
				GameObject go = (GameObject) target;
				if ((flag & 1 << 7) != 0) {
					// -2 clears the parent. Any other word is a target, and if it resolves to a
					// selection rather than one object the first selected entity is used.
					if (script[stream] == -2) {
						go.setParent(null);
					} else {
						go.setParent((GameObject) findSingleTarget(script, script[stream]));
					}
					stream++;
				}
				// Bits 3 and 4 read dx and dy from variables when the index is non-negative; bit 2
				// is passed on to setOffset.
				if ((flag & 1 << 1) != 0) {
					short dx = script[stream++];
					short dy = script[stream++];
					if ((flag & 1 << 3) != 0 && dx >= 0)
						dx = variables[dx];
					if ((flag & 1 << 4) != 0 && dy >= 0)
						dy = variables[dy];
					go.setOffset(go.posX, go.posY, dx, dy, (flag & 1 << 2) != 0);
				}
				if ((flag & 1 << 5) != 0) {
					// Stores the current position into the two register indices that follow.
					registers[script[stream++]] = go.posX;
					registers[script[stream++]] = go.posY;
				}
				if ((flag & 1) != 0) {
					// Control bits: 0x1 calls setNegation and 0x2 calls setClamp. 0x4 freezes or
					// unfreezes depending on bit 15, 0x8 resets tick, and 0x10 recomputes the
					// position.
					short bits = script[stream++];
					if ((bits & 0x1) != 0)
						go.setNegation(bits);
					if ((bits & 0x2) != 0)
						go.setClamp(bits);
					if ((bits & 0x4) != 0) {
						if ((bits & 1 << 15) != 0)
							go.freeze();
						else
							go.unfreeze();
					}
					if ((bits & 0x8) != 0) {
						go.tick = 0;
					}
					if ((bits & 0x10) != 0) {
						// computePosition leaves its result in outputX and outputY, which are
						// copied back as the new position.
						go.computePosition(go.posX, go.posY, true);
						go.posX = outputX;
						go.posY = outputY;
					}
				}
			} else if (selectedCount == 0) {
				// No object matched, so only the operand words are skipped, which keeps the
				// position aligned.
				if ((flag & 1 << 7) != 0)
					stream++;
				if ((flag & 1 << 1) != 0)
					stream += 2;
				if ((flag & 1 << 5) != 0)
					stream += 2;
				if ((flag & 1) != 0) {
					stream++;
				}
			} else {
				int start = stream;
				GameObject go = null;
				// A snapshot of the selection, because the parent lookup below calls findTarget
				// and rewrites selectedIds.
				short[] list = new short[selectedCount];
				System.arraycopy(selectedIds, 0, list, 0, selectedCount);
				for (k = 0; k < list.length; k++) {
					// Each entity rereads the operands from the same start position.
					stream = start;
					go = GameScene.entities[list[k]];
					if ((flag & 1 << 7) != 0) {
						if (script[stream] == -2) {
							go.setParent(null);
						} else {
							go.setParent((GameObject) findSingleTarget(script, script[stream]));
						}
						stream++;
					}
					if ((flag & 1 << 1) != 0) {
						short dx = script[stream++];
						short dy = script[stream++];
						if ((flag & 1 << 3) != 0 && dx >= 0)
							dx = variables[dx];
						if ((flag & 1 << 4) != 0 && dy >= 0)
							dy = variables[dy];
						go.setOffset(go.posX, go.posY, dx, dy, (flag & 1 << 2) != 0);
					}
					if ((flag & 1 << 5) != 0) {
						registers[script[stream++]] = go.posX;
						registers[script[stream++]] = go.posY;
					}
					if ((flag & 1) != 0) {
						short bits = script[stream++];
						if ((bits & 0x1) != 0)
							go.setNegation(bits);
						if ((bits & 0x2) != 0)
							go.setClamp(bits);
						if ((bits & 0x4) != 0) {
							if ((bits & 1 << 15) != 0)
								go.freeze();
							else
								go.unfreeze();
						}
						if ((bits & 0x8) != 0) {
							go.tick = 0;
						}
						if ((bits & 0x10) != 0) {
							go.computePosition(go.posX, go.posY, true);
							go.posX = outputX;
							go.posY = outputY;
						}
					}
				}
			}
		}
			break;
		case 19: {
			flag = script[stream++] & 0xFF;
			// A 21-bit mask is built from the operand word plus the flag's low five bits. It holds
			// seven groups of three bits, one group per parameter. In each group bit 0 sets the
			// parameter, bit 1 takes its value from variables, and bit 2 stores the parameter into
			// the variable index that follows. The flag's top three bits choose dest. Example: a
			// group of 0b101 sets parameter 0 from a literal and then stores it.
			l = (script[stream++] & 0xFFFF) | ((flag & 0x1F) << 16);
			int dest = flag >> 5;
			target = findTarget(script, script[stream++]);
			if (target != null) {
				for (k = 0; k < 7 * 3; k += 3) {
					if ((l & (1 << k)) != 0) {
						target.setParam(dest, k / 3, (l & (1 << (k + 1))) != 0 ? variables[script[stream++]] : script[stream++]);
					}
					if ((l & (1 << (k + 2))) != 0) {
						target.storeValue(dest, k / 3, script[stream++]);
					}
				}
			} else {
				int start = stream;
				short[] list = new short[selectedCount];
				System.arraycopy(selectedIds, 0, list, 0, selectedCount);
				for (i = 0; i < list.length; i++) {
					stream = start;
					target = GameScene.entities[list[i]];
					for (k = 0; k < 7 * 3; k += 3) {
						if ((l & (1 << k)) != 0) {
							target.setParam(dest, k / 3, (l & (1 << (k + 1))) != 0 ? variables[script[stream++]] : script[stream++]);
						}
						if ((l & (1 << (k + 2))) != 0) {
							target.storeValue(dest, k / 3, script[stream++]);
						}
					}
				}
			}
		}
			break;
		case 20: {
			flag = script[stream++] & 0xFF;
			target = findTarget(script, script[stream++]);
			if (target != null) {
				// executeCommand returns the position after its operands.
				stream = executeCommand(target, script, stream, flag, this);
			} else if (selectedCount > 0) {
				// The selection is copied because executeCommand resolves its other operand
				// through findTarget, which rewrites selectedIds.
				short[] list = new short[selectedCount];
				System.arraycopy(selectedIds, 0, list, 0, selectedCount);
				int start = stream;
				for (k = 0; k < list.length; k++) {
					// Each entity restarts from start. The operand layout does not depend on the
					// entity, so the final position is the same.
					stream = executeCommand(GameScene.entities[list[k]], script, start, flag, this);
				}
			} else {
				// With no target at all, executeCommand still runs with a null target, so its
				// operands are stepped over without writing anything.
				stream = executeCommand(null, script, stream, flag, this);
			}
		}
			break;
		case 21: {
			flag = script[stream++] & 0xFF;
			i = 0;
			j = 0;
			// Flag bit 5 supplies two extra arguments for checkObject, and bit 7 stores the result
			// into a flag of the checked object.
			if ((flag & 1 << 5) != 0) {
				i = script[stream++];
				j = script[stream++];
			}
			l = 0;
			target = findTarget(script, script[stream++]);
			if (target != null) {
				// The second target word names the object to check against.
				l = target.checkObject(flag, (GameObject) findTarget(script, script[stream++]), i, j) ? 1 : 0;
				if ((flag & (1 << 7)) != 0) {
					target.booleans[script[stream++]] = l == 1;
				}
			} else {
				short[] list = new short[selectedCount];
				System.arraycopy(selectedIds, 0, list, 0, selectedCount);
				GameObject other = (GameObject) findTarget(script, script[stream++]);
				for (k = 0; k < list.length; k++) {
					l = GameScene.entities[list[k]].checkObject(flag, other, i, j) ? 1 : 0;
					if ((flag & (1 << 7)) != 0) {
						GameScene.entities[list[k]].booleans[script[stream]] = l == 1;
					}
				}
				if ((flag & (1 << 7)) != 0) {
					stream++;
				}
			}
		}
			break;
		case 22: {
			flag = script[stream++] & 0xFF;
			target = findTarget(script, script[stream++]);
			l = 0;
			// Bit 1 supplies a high part shifted left by 7 and bit 0 the low 7 bits. Each is a
			// literal or, with bits 3 and 2, a variable index that is skipped when negative.
			// Example: high 3 and low 5 give 389. The same two low flag bits are then passed to
			// setBits as its mode.
			if ((flag & (1 << 1)) != 0) {
				i = script[stream++];
				if ((flag & (1 << 3)) != 0) {
					if (i >= 0)
						l |= variables[i] << 7;
				} else {
					l |= i << 7;
				}
			}
			if ((flag & (1 << 0)) != 0) {
				i = script[stream++];
				if ((flag & (1 << 2)) != 0) {
					if (i >= 0)
						l |= variables[i] & 127;
				} else {
					l |= i & 127;
				}
			}
			i = flag & 3;
			if (target != null) {
				((GameObject) target).setLayer(i, l);
			} else if (selectedCount > 0) {
				for (k = 0; k < selectedCount; k++) {
					GameScene.entities[selectedIds[k]].setLayer(i, l);
				}
			}
		}
			break;
		case 23: {
			stream++;
			target = findTarget(script, script[stream++]);
			// sheet is compared with the target's map to decide whether the indexed child or the
			// target itself receives the state data.
			sheet = GameScene.sprites[script[stream++]];
			if (target != null) {
				Sprite child = ((Sprite) target).getIndexedChild(script[stream++]);
				SpriteSheet childSheet = GameScene.sprites[(script[stream++] & 0xFFFF) >> 6];
				if (sheet == ((Sprite) target).map && child != null) {
					stream = child.readChildStates(childSheet, true, script, stream, true);
				} else {
					stream = ((Sprite) target).readChildStates(null, true, script, stream, true);
				}
			} else {
				short childIdx = script[stream++];
				SpriteSheet childSheet = GameScene.sprites[(script[stream++] & 0xFFFF) >> 6];
				// Every selected entity parses from the same start, and the position after the
				// last parse is kept.
				k = stream;
				for (j = 0; j < selectedCount; j++) {
					GameObject entity = GameScene.entities[selectedIds[j]];
					Sprite child = entity.getIndexedChild(childIdx);
					if (sheet == entity.map && child != null) {
						stream = child.readChildStates(childSheet, true, script, k, true);
					} else {
						stream = entity.readChildStates(null, true, script, k, true);
					}
				}
			}
		}
			break;
		case 24: {
			flag = script[stream++] & 0xFF;
			i = script[stream++];
			// An actor reference packs the group index in its high byte and the actor index in its
			// low byte, so 0x0203 is actor 3 of group 2.
			actor = GameScene.stateMachine.groups[(i & 0xFF00) >> 8].objects[i & 0xFF];
			// A zero flag hides the actor, and flag bit 1 adds an edge mask word.
			actor.setHidden(flag == 0);
			if ((flag & 2) != 0) {
				// Edge mask bits come in pairs for left, top, right and bottom. The lower bit of a
				// pair says the edge is present, and the upper bit says its word is a variable
				// index.
				j = script[stream++];
				if ((j & 1) != 0) {
					if ((j & 2) != 0) {
						actor.left = variables[script[stream++]];
					} else {
						actor.left = script[stream++];
					}
				}
				if ((j & 4) != 0) {
					if ((j & 8) != 0) {
						actor.top = variables[script[stream++]];
					} else {
						actor.top = script[stream++];
					}
				}
				if ((j & 16) != 0) {
					if ((j & 32) != 0) {
						actor.right = variables[script[stream++]];
					} else {
						actor.right = script[stream++];
					}
				}
				if ((j & 64) != 0) {
					if ((j & 128) != 0) {
						actor.bottom = variables[script[stream++]];
					} else {
						actor.bottom = script[stream++];
					}
				}
			}
		}
			break;
		case 25: {
			flag = script[stream++] & 0xFF;
			i = script[stream++];
			actor = GameScene.stateMachine.groups[(i & 0xFF00) >> 8].objects[i & 0xFF];
			// Clears actor flag bits 12 and 13, then ORs in the flag byte shifted up by 8. So flag
			// 0x30 sets both bits and 0x10 sets only bit 12.
			actor.flags = (short) ((actor.flags & 0xFFFFCFFF) | (flag << 8));
			actor.velocityX = script[stream++];
			actor.velocityY = script[stream++];
		}
			break;
		case 26: {
			flag = script[stream++] & 0xFF;
			i = script[stream++];
			actor = GameScene.stateMachine.groups[(i & 0xFF00) >> 8].objects[i & 0xFF];
			// Builds a 32-bit value from a high word and a low word.
			actor.extra = ((script[stream++] & 0xFFFF) << 16) | (script[stream++] & 0xFFFF);
		}
			break;
		case 28: {
			flag = script[stream++] & 0xFF;
			for (i = 0; i < GameScene.stateMachine.groups.length; i++) {
				final int objectCount = GameScene.stateMachine.groups[i].objects.length;
				for (j = 0; j < objectCount; j++) {
					actor = GameScene.stateMachine.groups[i].objects[j];
					actor.flags = (short) ((actor.flags & 0xFFFFCFFF) | (flag << 8));
					// Every actor in every group gets the same flags and velocity. The two
					// velocity words are read in place and skipped once, after the loops.
					actor.velocityX = script[stream];
					actor.velocityY = script[stream + 1];
				}
			}
			stream += 2;
		}
			break;
		case 29: {
			// Low byte 1 clears the overlay colour; otherwise a 32-bit colour follows in two
			// words.
			if ((script[stream++] & 0xFF) == 1) {
				GameScene.overlayColor = 0;
			} else {
				GameScene.overlayColor = ((script[stream++] << 16) | (script[stream++] & 0xFFFF));
			}
		}
			break;
		case 30: {
			flag = script[stream++] & 0xFF;
			if (flag == 1 || flag == 0) {
				i = script[stream++];
				// The actor's low 11 flag bits index layerStart, whose entry picks the tile map in
				// layerItems. The next five words and the flag go to setCellRegion.
				TileMap tiles = (TileMap) GameScene.layerItems[GameScene.layerStart[GameScene.stateMachine.groups[(i & 0xFF00) >> 8].objects[i & 0xFF].flags & 2047]];
				tiles.setCellRegion(script[stream++], script[stream++], script[stream++] & 0xFFFF, script[stream++] & 0xFFFF, flag, script[stream++]);
			} else if (flag == 2 || flag == 3) {
				i = script[stream++];
				// Flags 2 and 3 pick slotData table 0 or 1 in the actor's group. Records are five
				// shorts, so index 4 starts at word 20. The first short keeps its high byte and
				// takes the actor index as its low byte.
				short record[] = GameScene.stateMachine.groups[(i & 0xFF00) >> 8].tileData[flag - 2];
				j = script[stream++] * 5;
				record[j] &= 0xFF00;
				record[j] |= i & 0xFF;
				record[j + 1] = script[stream++];
				record[j + 2] = script[stream++];
				record[j + 3] = script[stream++];
				record[j + 4] = script[stream++];
			}
		}
			break;
		case 31: {
			GameScreen.resetKeyState((script[stream++] & 1) != 0);
		}
			break;
		case 32: {
			// Waits for a key state. On a mismatch the command's own position is returned negated,
			// so the event resumes here and tests again on its next run. The low byte is merged
			// into the 0x4000 check code, and two words give a 32-bit key mask.
			if (!GameScene.checkKeyState(0x4000 | ((script[stream] & 0xFF) << 8), (script[stream + 1] << 16) | (script[stream + 2] & 0xFFFF))) {
				return -stream;
			}
			stream += 3;
		}
			break;
		case 33: {
			i = script[stream++] & 0xFF;
			k = (script[stream++] << 16) | (script[stream++] & 0xFFFF);
			switch (i) {
			case 0:
				// Mode 4 clears the given bits from the held mask instead of replacing a mask.
				GameScreen.keysJustPressed = k;
				break;
			case 1:
				GameScreen.keysJustReleased = k;
				break;
			case 2:
				GameScreen.keysHeld = k;
				break;
			case 3:
				GameScreen.keysDoubleTap = k;
				break;
			case 4:
				GameScreen.keysHeld &= ~k;
				break;
			}
		}
			break;
		case 35: {
			i = script[stream++] & 0xFF;
			switch (i) {
			case 0:
				// Feeds a synthetic pointer event to the screen at the coordinates in the next two
				// words.
				GameScreen.instance.pointerPressed(script[stream++], script[stream++]);
				break;
			case 1:
				GameScreen.instance.pointerReleased(script[stream++], script[stream++]);
				break;
			}
		}
			break;
		case 36: {
			stream++;
			GameScene.stateMachine.counter = (script[stream++] << 16) | (script[stream++] & 0xFFFF);
		}
			break;
		case 37: {
			// Bit 0 reads the frame count from a variable, otherwise from a literal word.
			if ((script[stream++] & 1) != 0) {
				i = variables[script[stream++] & 0xFFFF] & 0xFFFF;
			} else {
				i = script[stream++] & 0xFFFF;
			}
			// The count goes into the wait register of the slot running this event. The negated
			// position after the operands then suspends the body, so it resumes after the wait.
			for (j = 0; j < keys.length; j++) {
				if (keys[j] == id) {
					regs[j] = i;
					break;
				}
			}
			return -stream;
		}
		case 38: {
			if ((script[stream++] & 0xFF) == 0) {
				// Mode 0 stores the current time in milliseconds. Any other mode writes calendar
				// fields 0 to 7 into the eight variable indices that follow.
				longValues[script[stream++] & 0xFFFF] = System.currentTimeMillis();
			} else {
				for (i = 0; i < 8; i++) {
					if ((1 << i) != 0) {
						variables[script[stream++] & 0xFFFF] = GameScene.getCalendarField(i);
					}
				}
			}
		}
			break;
		case 39: {
			if ((script[stream++] & 1) != 0) {
				i = registers[script[stream++] & 0xFFFF];
			} else {
				i = (script[stream++] << 16) | (script[stream++] & 0xFFFF);
			}
			// Time-based wait: the amount is tagged with 0x40000000 so updateTimers counts it down
			// by frame time instead of by frames. Example: 500 is stored as 0x400001F4 and, with a
			// frame time of 16, reaches zero after 32 updates.
			for (j = 0; j < keys.length; j++) {
				if (keys[j] == id) {
					regs[j] = i | 0x40000000;
					break;
				}
			}
			return -stream;
		}
		case 40: {
			flag = script[stream++] & 0xFF;
			// A flag of 0x10 or more means an extra word follows; otherwise -1 is passed.
			SoundManager.playSound(script[stream++], (short) flag, flag >= 0x10 ? script[stream++] : -1);
		}
			break;
		case 41: {
			SoundManager.updateChannel((short) (script[stream++] & 0xFF), script[stream++]);
		}
			break;
		case 42: {
			flag = script[stream++] & 0xFF;
			// Odd flags change muting: 5 and 3 pick their own settings and every other odd value
			// picks a third. Even flags set a volume whose two selectors are the flag's top nibble
			// and bits 2 and 3, and bit 1 reads the level from variables.
			if ((flag & 1) == 1) {
				if (flag == 5) {
					SoundManager.setMuted(false, false);
				} else if (flag == 3) {
					SoundManager.setMuted(false, true);
				} else {
					SoundManager.setMuted(true, false);
				}
			} else {
				l = (flag & 2) != 0 ? variables[script[stream++]] : script[stream++];
				SoundManager.setVolume(flag >> 4, (flag >> 2) & 3, l);
			}
		}
			break;
		case 43: {
			flag = script[stream++] & 0xFF;
			if (flag == 1) {
				GameScene.releaseAllSprites();
			} else if (flag == 2) {
				GameScene.releaseFinishedSprites();
			} else {
				// Flag bits 2, 3 and 4 each add one more frame argument, in that order; missing
				// ones are passed as -1.
				i = script[stream++] & 0xFF;
				if ((flag & 1 << 2) != 0) {
					if ((flag & 1 << 3) != 0) {
						if ((flag & 1 << 4) != 0)
							GameScene.setSpriteFrame(i, script[stream++], script[stream++], script[stream++]);
						else
							GameScene.setSpriteFrame(i, script[stream++], script[stream++], -1);
					} else
						GameScene.setSpriteFrame(i, script[stream++], -1, -1);
				} else
					GameScene.setSpriteFrame(i, -1, -1, -1);
			}
		}
			break;
		case 44: {
			flag = script[stream++] & 0xFF;
			if (flag == 1) {
				GameScene.releaseAllLayers();
			} else {
				// Bits 2 and 3 add the two frame arguments; missing ones are -1.
				i = script[stream++] & 0xFF;
				if ((flag & 1 << 2) != 0) {
					if ((flag & 1 << 3) != 0)
						GameScene.setLayerFrame(i, script[stream++], script[stream++]);
					else
						GameScene.setLayerFrame(i, script[stream++], -1);
				} else
					GameScene.setLayerFrame(i, -1, -1);
			}
		}
			break;
		case 45:
		case 46: {
			stream = RecordStoreManager.execute(script, stream, this);
		}
			break;
		case 47: {
			stream = GameScene.executeScript(script, stream, this);
		}
			break;
		case 48: {
			stream = runRandomCommand(script, stream);
		}
			break;
		case 49: {
			flag = script[stream++] & 0xFF;
			if (flag == 1) {
				// Mode 1 refreshes one layer with defaults, 2 resets one layer and 3 resets all of
				// them. Other modes refresh with explicit arguments, the first read literally
				// under mode 4 and as a variable otherwise.
				MapData.refreshLayer(script[stream++] & 0xFFFF, -1, -1, -1, true);
			} else if (flag == 2) {
				MapData.resetLayer(script[stream++] & 0xFFFF);
			} else if (flag == 3) {
				MapData.resetLayer(-1);
			} else {
				MapData.refreshLayer(script[stream++] & 0xFFFF, flag == 4 ? script[stream++] : variables[script[stream++]], script[stream++], script[stream++], false);
			}
		}
			break;
		case 50: {
			flag = script[stream++] & 0xFF;
			// The flag's top five bits give how many inline words buildLine reads, and those words
			// are skipped here afterwards.
			int wordCount = flag >> 3;
			MapData.buildLine(script[stream++] & 0xFFFF, script[stream++] & 0xFFFF,
					flag & 7, script, stream, wordCount);
			stream += wordCount;
		}
			break;
		case 51: {
			flag = script[stream++] & 0xFF;
			short line = script[stream++];
			// The low nibble is a store type for the source. 8 uses table directly, 0 lets
			// parseLine read inline data, 5 and 7 fetch a long value, and other types fetch an int
			// value. The high nibble is passed through.
			i = flag & 15;
			short source = script[stream++];
			if (i == 8) {
				MapData.copyPreset(line, table[source]);
			} else if (i != 5 && i != 7) {
				if (i == 0) {
					stream = MapData.writeStringLine(line, flag & 240, script, stream, source);
				} else {
					stream = MapData.writeIntLine(line, getIntValue(i, source), flag & 240, script, stream);
				}
			} else {
				stream = MapData.writeLongLine(line, getLongValue(i, source), flag & 240, script, stream);
			}
		}
			break;
		case 52: {
			flag = script[stream++] & 0xFF;
			short layer = script[stream++];
			// Flag 0 resets the layer state with fixed defaults and reads no more operands.
			if (flag == 0) {
				MapData.setLayerState(layer, 0, -1, -1, 0);
			} else {
				MapData.setLayerState(layer,
						script[stream++],
						script[stream++],
						script[stream++],
						flag);
			}
		}
			break;
		case 53: {
			flag = script[stream++] & 0xFF;
			// Bit 0 parks this event's slot with -1, a value no countdown branch in updateTimers
			// changes, and suspends. Otherwise the named event's slot gets 0 so it runs on the
			// next update. If this event owns no slot, the command just continues.
			if ((flag & 0x1) != 0) {
				for (i = 0; i < keys.length; i++) {
					if (keys[i] == id) {
						regs[i] = -1;
						return -stream;
					}
				}
			} else {
				i = script[stream++];
				for (j = 0; j < keys.length; j++) {
					if (keys[j] == i) {
						regs[j] = 0;
						break;
					}
				}
			}
		}
			break;
		case 54: {
			flag = script[stream++] & 0xFF;
			i = script[stream++];
			// Flag 1 takes the repeat count literally and other flags take it from a variable. A
			// count of 0 repeats the event until followJump reports false, 1 runs it once, and
			// larger values run it that many times.
			if (flag == 1) {
				j = script[stream++];
			} else {
				j = variables[script[stream++] & 0xFFFF] & 0xFFFF;
			}
			if (j == 0) {
				while (followJump(script, ids, i, regs, conds, keys))
					;
			} else if (j == 1) {
				followJump(script, ids, i, regs, conds, keys);
			} else {
				for (k = 0; k < j; k++) {
					followJump(script, ids, i, regs, conds, keys);
				}
			}
		}
			break;
		case 55: {
			// Waits until followJump reports true for the named event. A false result suspends at
			// this command, so it is tried again on the next run.
			if (!followJump(script, ids, script[stream + 1], regs, conds, keys)) {
				return -stream;
			}
			stream += 2;
		}
			break;
		case 56: {
			stream++;
			target = findTarget(script, script[stream++]);
			// A switch: count cases of four words each follow, holding a compare op, a 32-bit
			// value and an event id. The first matching case runs its event and the rest are
			// skipped.
			int attr = script[stream++];
			int index = script[stream++];
			int count = script[stream++];
			if (target == null) {
				stream += count * 4;
				break;
			}
			if (attr != 7 && attr != 5) {
				k = target.getIntValue(attr, index);
				for (i = 0; i < count; i++) {
					if (compareInts((script[stream++] & 0x7F), k, (script[stream++] << 16) | (script[stream++] & 0xFFFF))) {
						j = script[stream++];
						followJump(script, ids, j, regs, conds, keys);
						break;
					} else stream++;
				}
			} else {
				long value = target.getLongValue(attr, index);
				for (i = 0; i < count; i++) {
					if (compareLongs(script[stream++] & 0x7F, value, (script[stream++] << 16) | (script[stream++] & 0xFFFF))) {
						j = script[stream++];
						followJump(script, ids, j, regs, conds, keys);
						break;
					} else stream++;
				}
			}
			// Skips the cases after the match; for example, count 3 with a match at case 0 skips 8
			// words. With no match, every case was already used up.
			if (i < count - 1) {
				stream += (count - i - 1) * 4;
			}
		}
			break;
		case 57: {
			stream += 4;
		}
			break;
		case 58: {
			stream++;
			i = script[stream++];
			// Disables the named event's slot by setting the sign bit of its key, and clears its
			// wait and resume position. A later command 59 therefore restarts it from the top.
			for (j = 0; j < keys.length; j++) {
				if (keys[j] == i) {
					keys[j] |= 0x8000;
					regs[j] = 0;
					conds[i] = 0;
					break;
				}
			}
		}
			break;
		case 59: {
			stream++;
			// Looks for the disabled form of the id and clears its sign bit, letting updateTimers
			// run the slot again.
			i = (short) (script[stream++] | 0x8000);
			for (j = 0; j < keys.length; j++) {
				if (keys[j] == i) {
					keys[j] &= 0x7FFF;
					break;
				}
			}
		}
			break;
		case 60: {
			stream++;
			target = GameScene.stateMachine;
			// Runs an event on the shared state machine using that machine's own tables.
			target.followJump(GameScene.extraData, target.ids, script[stream++], target.delays, target.counters, target.slots);
		}
			break;
		case 61: {
			stream++;
			i = script[stream++] & 0xFFFF;
			GameScene.restartGame(i);
		}
			break;
		case 62: {
			stream++;
			i = script[stream++] & 0xFFFF;
			GameScene.startCountdown(i);
		}
			break;
		case 0x3f: {
			stream++;
			i = script[stream++] & 0xFFFF;
			CharacterSelect.state = i;
		}
			break;
		case 0x40: {
			stream++;
			k = (script[stream++] << 16) | (script[stream++] & 0xFFFF);
			// Debug output of a 32-bit value.
			System.out.println("Print:" + k);
		}
			break;
		default: {
			System.out.println("eventRunType" + command);
			// Unknown opcodes return 0, which runBlock treats as the block having finished.
			return 0;
		}
		}
		return stream;
	}

	/**
	 * Hook for family 1024 in evaluateEvent; fixed to false here.
	 */
	public boolean testFlag(short[] script, int stream, int op) {
		return false;
	}

	/**
	 * Compares one of this object's stores with a literal or with another object's value. The
	 * first word's low byte selects the store and the second word its index. The third word holds
	 * the compare op in its low 7 bits, and bit 0x100 says the right side is another object's
	 * target, type and index rather than literal words. Literal width follows the store: one word
	 * for types 1 to 4, 10 and 12, two for 5, 6, 11 and 13, four for 7, none for flags.
	 */
	public boolean testCondition(short[] script, int stream) {
		boolean literal;
		GameUtil other = null;
		short otherIndex = -1;
		short otherType = -1;
		int key = (script[stream++] & 0xFF);
		short source = script[stream++];
		// literal is true when bit 0x100 is clear.
		literal = (script[stream] & 0x100) == 0;
		int op = script[stream++] & 0x7F;
		if (!literal) {
			other = findSingleTarget(script, script[stream++]);
			// The other side's type comes before its index.
			otherType = script[stream++];
			otherIndex = script[stream++];
		}
		switch (key) {
		case 3: {
			if (literal) {
				return compareInts(op, unsignedShorts[source] & 0xFFFF, script[stream++] & 0xFFFF);
			} else {
				if (otherType == 5 || otherType == 7)
					return compareInts(op, unsignedShorts[source] & 0xFFFF, (int) other.getLongValue(otherType, otherIndex));
				return compareInts(op, unsignedShorts[source] & 0xFFFF, other.getIntValue(otherType, otherIndex));
			}
		}
		case 2: {
			if (literal) {
				return compareInts(op, signedBytes[source], script[stream++]);
			} else {
				if (otherType == 5 || otherType == 7)
					return compareInts(op, signedBytes[source], (int) other.getLongValue(otherType, otherIndex));
				return compareInts(op, signedBytes[source], other.getIntValue(otherType, otherIndex));
			}
		}
		case 1: {
			if (literal) {
				return compareInts(op, unsignedBytes[source] & 0xFF, script[stream++]);
			} else {
				if (otherType == 5 || otherType == 7)
					return compareInts(op, unsignedBytes[source] & 0xFF, (int) other.getLongValue(otherType, otherIndex));
				return compareInts(op, unsignedBytes[source] & 0xFF, other.getIntValue(otherType, otherIndex));
			}
		}
		case 10:
		case 12:
		case 4: {
			int value = getIntValue(key, source);
			if (literal) {
				return compareInts(op, value, script[stream++]);
			} else {
				if (otherType == 5 || otherType == 7)
					return compareInts(op, value, (int) other.getLongValue(otherType, otherIndex));
				return compareInts(op, value, other.getIntValue(otherType, otherIndex));
			}
		}
		case 13:
		case 11:
		case 6: {
			int value = getIntValue(key, source);
			if (literal) {
				return compareInts(op, value, (script[stream++] << 16) | (script[stream++] & 0xFFFF));
			} else {
				if (otherType == 5 || otherType == 7)
					return compareInts(op, value, (int) other.getLongValue(otherType, otherIndex));
				return compareInts(op, value, other.getIntValue(otherType, otherIndex));
			}
		}
		case 5: {
			long value = ~0L & intValues[source];
			if (literal) {
				return compareLongs(op, value, (script[stream++] << 16) | (script[stream++] & 0xFFFF));
			} else {
				if (otherType == 5 || otherType == 7)
					return compareLongs(op, value, other.getLongValue(otherType, otherIndex));
				return compareLongs(op, value, other.getIntValue(otherType, otherIndex));
			}
		}
		case 7: {
			if (literal) {
				return compareLongs(op, longValues[source], ((long) script[stream++] << 48) | ((long) (script[stream++] & 0xFFFF) << 32) | ((long) (script[stream++] & 0xFFFF) << 16) | (script[stream++] & 0xFFFF));
			} else {
				if (otherType == 5 || otherType == 7)
					return compareLongs(op, longValues[source], other.getLongValue(otherType, otherIndex));
				return compareLongs(op, longValues[source], other.getIntValue(otherType, otherIndex));
			}
		}
		case 0: {
			if (!literal && other != null) {
				// Op 0x10 tests equality with the other object's flag, and any other op tests
				// inequality. Without another object, 0x10 tests that the flag is set and any
				// other op that it is clear.
				if (op == 0x10) {
					return booleans[source] == other.booleans[otherIndex];
				}
				return booleans[source] != other.booleans[otherIndex];
			}
			return ((booleans[source]) == (op == 0x10));
		}
		}
		return false;
	}

	/**
	 * Compare op codes: 0x10 is ==, 0x13 !=, 0x11 <, 0x0F >, 0x12 <= and 0x0E >=. 0x1A means no
	 * shared bits, 0x1B some shared bit, 0x1C all of b's bits set in a, 0x1F a divisible by b, and
	 * 0x7F always true; any other code is false. Example: op 0x1C with a = 0x0F and b = 0x05 is
	 * true. 0x1F with b = 0 throws ArithmeticException.
	 */
	public static boolean compareInts(int op, int a, int b) {
		boolean ret = false;
		switch (op) {
		case 0x10:
			return a == b;
		case 0x13:
			return a != b;
		case 0x11:
			return a < b;
		case 0x0F:
			return a > b;
		case 0x12:
			return a <= b;
		case 0x0E:
			return a >= b;
		case 0x1A:
			return (a & b) == 0;
		case 0x1B:
			return (a & b) != 0;
		case 0x1C:
			return (a & b) == b;
		case 0x1F:
			return ((a % b) == 0);
		case 0x7F:
			return true;
		}
		return ret;
	}

	/**
	 * Long version of the same op codes.
	 */
	public static boolean compareLongs(int op, long a, long b) {
		boolean ret = false;
		switch (op) {
		case 0x10:
			return a == b;
		case 0x13:
			return a != b;
		case 0x11:
			return a < b;
		case 0x0F:
			return a > b;
		case 0x12:
			return a <= b;
		case 0x0E:
			return a >= b;
		case 0x1A:
			return (a & b) == 0;
		case 0x1B:
			return (a & b) != 0;
		case 0x1C:
			return (a & b) == b;
		case 0x1F:
			return ((a % b) == 0);
		case 0x7F:
			return true;
		}
		return ret;
	}

	/**
	 * Evaluates one condition whose family sits in the high byte of its first word. Most families
	 * pass the work to hooks, or to another object named by a target word. Unknown families print
	 * a message and count as true.
	 */
	public boolean evaluateEvent(short[] script, int stream) {
		int command = script[stream] & 0xFF00;
		int check;
		short mode, query, result, region;
		GameUtil target;
		switch (command) {
		case 0: {
			check = script[stream] & 255;
			// The low byte goes to checkWithArg together with the position of the next word.
			return checkWithArg(script, check, stream + 1);
		}
		case 256: {
			return checkSimple(script, script[stream] & 255, stream + 1);
		}
		case 512: {
			stream++;
			region = script[stream++];
			// The region word's bits 0 and 1 say whether left and right words follow;
			// script[stream - 2] is the header word.
			return checkRegion(region, script[stream - 2] & 255,
					(region & 1) != 0 ? script[stream++] : 0, (region & 2) != 0 ? script[stream++] : 0);
		}
		case 768:
		case 5120: {
			result = -1;
			// 768 queries this object and 5120 a target. Query bits 0 and 1, or 0x800 and 0x1000
			// in the alternate mode set by mode bit 0x10, add argument words. Query bit 0x10
			// stores the result into the queried object's variables. A result of -1 counts as
			// false.
			mode = script[stream++];
			if (command == 768) {
				query = script[stream++];
				target = this;
			} else {
				query = script[stream++];
				target = findTarget(script, script[stream++]);
			}
			if (target != null) {
				if ((mode & 0x10) != 0)
					result = target.queryShortAlt(query, (query & 0x800) != 0 ? script[stream++] : 0, (query & 0x1000) != 0 ? script[stream++] : 0);
				else
					result = target.queryShort(query, (query & 1) != 0 ? script[stream++] : 0, (query & 2) != 0 ? script[stream++] : 0);
				if ((query & 0x10) != 0) {
					target.variables[script[stream++]] = result;
				}
			}
			return result != -1;
		}
		case 1024: {
			return testFlag(script, stream + 1, script[stream] & 255);
		}
		case 1280: {
			return testCondition(script, stream);
		}
		case 1536: {
			return checkBounds(script, stream + 1, script[stream] & 0x0F);
		}
		case 4096: {
			check = script[stream++] & 0xFF;
			target = findSingleTarget(script, script[stream++]);
			if (target != null) {
				return ((GameObject) target).checkWithArg(script, check, stream);
			}
			return false;
		}
		case 4352: {
			// Tests the camera position converted to design units.
			return testCompareOperands(script, script[stream] & 255, stream + 1, GameScene.cameraX >> GameScene.zoomShift,
					GameScene.cameraY >> GameScene.zoomShift);
		}
		case 4608: {
			return checkSimple(script, script[stream] & 255, stream + 1);
		}
		case 4864: {
			stream++;
			region = script[stream++];
			target = findSingleTarget(script, script[stream++]);
			// One that resolves to nothing fails. The header word is three words back.
			return target != null && target.checkRegion(region, script[stream - 3] & 255,
					(region & 1) != 0 ? script[stream++] : 0, (region & 2) != 0 ? script[stream++] : 0);
		}
		case 8192:
		case 8448: {
			stream++;
			target = findTarget(script, script[stream++]);
			if (target != null)
				return target.testCondition(script, stream);
			return false;
		}
		case 12288:
		case 12544: {
			return checkWithOffset(script, stream);
		}
		case 16384:
		case 16640:
		case 16896:
		case 17152:
		case 17408: {
			// The whole high byte is passed as the key check code, together with a 32-bit mask.
			return GameScene.checkKeyState(command,
					(script[stream + 1] << 16) | (script[stream + 2] & 0xFFFF));
		}
		case 20480: {
			target = findSingleTarget(script, script[stream + 1]);
			return target != null && target.checkBounds(script, stream + 2, script[stream] & 0x0F);
		}
		case 65280:
			return true;
		default: {
			System.out.println("checkEvent" + command);
			break;
		}
		}
		return true;
	}

	/**
	 * Runs one frame of this object's timer slots. A slot with a non-negative event id and a wait
	 * of 0 runs its event. Waits from 0x40000000 up drop by the frame time and snap to 0 once they
	 * reach that tag, other positive waits drop by one per frame, and -1 stays parked. When
	 * objectId is -1 it stops after the first active slot and returns true; otherwise it handles
	 * every slot and returns false.
	 */
	public boolean updateTimers() {
		// Empties the shared active list that findTarget consults.
		activeCount = 0;
		if (slots != null) {
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] >= 0) {
					if (delays[i] == 0) {
						// A wait that reaches 0 only runs its event on the next update, since
						// counting down and running are separate branches.
						followJump(GameScene.extraData, ids, slots[i], delays, counters, slots);
					} else if (delays[i] >= 0x40000000) {
						delays[i] -= GameScreen.frameTime;
						if (delays[i] <= 0x40000000)
							delays[i] = 0;
					} else if (delays[i] > 0)
						delays[i]--;
					if (objectId == -1)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs event id. The record at ids[id] holds a condition-area length, the condition words, a
	 * fallback event id, a condition-list length, the list, a body length and the body. A saved
	 * resume position in conds skips the conditions and continues the body; otherwise a true
	 * condition runs the body from its start. Either way the new resume position, 0 when the body
	 * finished, is saved and true is returned. A false condition follows the fallback chain and
	 * returns false.
	 */
	public boolean followJump(short[] script, short[] ids, int id, int[] regs, int[] conds, short[] keys) {
		// Negative ids and missing events do nothing.
		if (id < 0)
			return false;
		if (ids[id] == -1) {
			return false;
		}
		int offset = ids[id] & 0xFFFF;
		// Evaluated left to right: the length word is read, offset moves past it, and then the
		// length is added. With ids[id] = 40 and script[40] = 5, offset becomes 41 and size 46.
		int size = (script[offset++] + offset);
		// Continuing the example, script[47] = 3 puts the condition list at 48..50 and end at 51,
		// which holds the body length.
		int end = (size + 2 + script[size + 1]);
		if (conds[id] > 0) {
			int resume = conds[id];
			// The remaining length is measured so the run still stops at end + 1 + body length.
			// With end 100, a body length of 20 and a resume at 110, eleven words are run.
			conds[id] = runBlock(script, ids, resume, (script[end] & 0xFFFF) - (resume - end - 1), regs, conds, id, keys);
			return true;
		} else if (evaluateBlock(script, size + 2, end, offset)) {
			conds[id] = runBlock(script, ids, end + 1, script[end] & 0xFFFF, regs, conds, id, keys);
			return true;
		} else {
			// -1 ends the fallback chain, and the fallback's own result is not returned.
			if (script[size] != -1) {
				followJump(script, ids, script[size], regs, conds, keys);
			}
			return false;
		}
	}

	/**
	 * Evaluates the condition list from start to end. Non-negative words are offsets from position
	 * to conditions for evaluateEvent. Negative words are operators in bits 8 to 14. 0x0B returns
	 * early when the running value is false and 0x0C when it is true. 0x0D negates the next group,
	 * when the following word's high byte is 0x81, or else the whole result. 0x01 opens a group
	 * whose length is in its low byte.
	 */
	public boolean evaluateBlock(short[] script, int start, int end, int position) {
		boolean b = true;
		boolean result = true;
		int i;
		int instruction = start;
		while (instruction < end) {
			if (script[instruction] < 0) {
				switch ((script[instruction] & 0x7F00) >> 8) {
				case 0x0B:
					// Early exits return the same value the final expression would give for the
					// current b.
					if (!b)
						return !result;
					break;
				case 0x0C:
					if (b)
						return result;
					break;
				case 0x0D:
					if ((script[instruction + 1] & 0xFF00) == 0x8100) {
						i = instruction + 2;
						// The group's words follow the 0x81 word, so instruction jumps past both
						// that word and the group.
						instruction += (script[instruction + 1] & 0xFF) + 2;
						b = !evaluateBlock(script, i, instruction, position);
						continue;
					} else {
						result = false;
					}
					break;
				case 0x01:
					i = instruction + 1;
					// The group body starts just after this word and spans as many words as its
					// low byte says.
					instruction += (script[instruction] & 0xFF) + 1;
					b = evaluateBlock(script, i, instruction, position);
					continue;
				}
			} else {
				b = evaluateEvent(script, position + script[instruction]);
			}
			instruction++;
		}
		// The final value is b, inverted when a whole-result negation cleared result.
		return !result ^ b;
	}

	/**
	 * Only -1 is handled. It makes this object the focus target, so the object must then be a
	 * GameObject.
	 */
	public void setFocus(int id) {
		if (id == -1) {
			GameScene.focusTarget = (GameObject) this;
		}
	}

	/**
	 * Sets spawned for every entity below spriteCount that has a tree node id; entities with
	 * objectId -1 are left alone.
	 */
	public void setEnabledForAll(int id, boolean on) {
		for (int i = 0; i < GameScene.spriteCount; i++) {
			if (GameScene.entities[i].objectId >= 0)
				GameScene.entities[i].spawned = on;
		}
	}

	public int skipOperands(short[] script, int stream) {
		return stream;
	}

	public void reset() {

	}

	/**
	 * Tests a point x, y against script operands. The flag's top three bits pick the test and the
	 * low five bits its variant or compare op. 0x00 tests equality with a literal point (variant
	 * 0x10) or inequality, 0x20 and 0x40 compare x or y through compareInts, 0x60 tests a literal
	 * rectangle, and 0x80 tests against the camera view widened by margins.
	 */
	public boolean testCompareOperands(short[] script, int flags, int stream, int x, int y) {
		switch (flags & 0xE0) {
		case 0x00: {
			if ((flags & 0x1F) == 0x10) {
				int px = script[stream++];
				int py = script[stream++];
				if (x == px && y == py) {
					return true;
				}
			} else {
				int px = script[stream++];
				int py = script[stream++];
				if (x != px || y != py) {
					return true;
				}
			}
		}
			break;
		case 0x20: {
			int value = script[stream++];
			return compareInts((flags & 0x1F), x, value);
		}
		case 0x40: {
			int value = script[stream++];
			return compareInts((flags & 0x1F), y, value);
		}
		case 0x60: {
			boolean inside = GameScene.pointInRect(script[stream++], script[stream++], script[stream++], script[stream++], x, y);
			// Variant 0 inverts the rectangle test.
			if ((flags & 0x1F) == 0) {
				return !inside;
			} else {
				return inside;
			}
		}
		case 0x80: {
			int w = script[stream++];
			int h = script[stream++];
			switch (flags & 0x1F) {
			case 0: {
				// The view rectangle is centred on the camera in design units and widened by w on
				// each side horizontally and by h vertically. Example: camera x 160, design width
				// 240 and w 10 give a left edge of 30 and a width of 260. Variant 0 is true
				// outside the rectangle and 1 inside, and 2 to 5 test above, below, left of and
				// right of it.
				if (!GameScene.pointInRect(
						(GameScene.cameraX >> GameScene.zoomShift) - (GameScene.designWidth >> 1) - w,
						(GameScene.cameraY >> GameScene.zoomShift) - (GameScene.designHeight >> 1) - h,
						GameScene.designWidth + w * 2, GameScene.designHeight + h * 2, x, y)) {
					return true;
				}
			}
				break;
			case 1: {
				return GameScene.pointInRect(
						(GameScene.cameraX >> GameScene.zoomShift) - (GameScene.designWidth >> 1) - w,
						(GameScene.cameraY >> GameScene.zoomShift) - (GameScene.designHeight >> 1) - h,
						GameScene.designWidth + w * 2, GameScene.designHeight + h * 2, x, y);
			}
			case 2: {
				return y <= (GameScene.cameraY >> GameScene.zoomShift) - (GameScene.designHeight >> 1) - h;
			}
			case 3: {
				return y >= (GameScene.cameraY >> GameScene.zoomShift) + (GameScene.designHeight >> 1) + h;
			}
			case 4: {
				return x <= (GameScene.cameraX >> GameScene.zoomShift) - (GameScene.designWidth >> 1) - w;
			}
			case 5: {
				return x >= (GameScene.cameraX >> GameScene.zoomShift) + (GameScene.designWidth >> 1) + w;
			}
			}
		}
			break;
		case 0xC0:
		case 0xE0: {
			int from = script[stream++];
			int to = script[stream++];
			// Ranges test the value from getValue, and form 0xE0 can first save it to the variable
			// index that follows unless that index is negative. With from <= to the range is
			// inclusive, so from = 2 and to = 5 accept 2 to 5. Variant 0 inverts the answer.
			short current = getValue();
			if ((flags & 0xE0) == 0xE0) {
				if (script[stream] >= 0) {
					variables[script[stream++]] = current;
				}
			}
			boolean res = from <= to ? current >= from && current <= to : !(current > from && current < to);
			if ((flags & 0x1F) == 0) res = !res;
			return res;
		}
		}
		return false;
	}

	public boolean checkWithArg(short[] script, int arg, int offset) {
		return false;
	}

	public boolean checkWithOffset(short[] script, int offset) {
		return false;
	}

	public boolean checkSimple(short[] script, int value, int offset) {
		return false;
	}

	public short queryShort(int arg, int i, int j) {
		return -1;
	}

	public short queryShortAlt(int arg, int i, int j) {
		return -1;
	}

	public boolean checkRegion(int a, int b, int left, int right) {
		return false;
	}

	public boolean checkBounds(short[] script, int offset, int length) {
		return false;
	}

	public void storeValue(int type, int idx, int source) {
		// Copies parameter idx into the variable at source, but only when type equals the low byte
		// of typeFlags and source is non-negative.
		if (type == (typeFlags & 255) && source >= 0) {
			variables[source] = params[idx];
		}
	}

	public boolean checkObject(int key, GameObject other, int a, int b) {
		return false;
	}

	/**
	 * Walks up the tileLink parent chain from linkID until it meets ancestorID or drops below it,
	 * which depends on every parent id being smaller than its child's. Example: tileLink[7] = 3
	 * and tileLink[3] = 1 make 1 an ancestor of 7. -1 is never an ancestor.
	 */
	public static boolean isAncestorId(int linkID, int ancestorID) {
		if (ancestorID <= linkID && ancestorID != -1) {
			if (ancestorID == linkID) {
				return true;
			}
			return isAncestorId(GameScene.tileLink[linkID], ancestorID);
		}
		return false;
	}

	// findTarget, except that a target that resolves to a selection gives its first entity.
	public GameUtil findSingleTarget(short[] script, int targetID) {
		GameUtil target = findTarget(script, targetID);
		if (target == null && selectedCount > 0) {
			target = GameScene.entities[selectedIds[0]];
		}
		return target;
	}

	// Returns a single target, or null with the matching entities collected in selectedIds.
	public GameUtil findTarget(short[] script, int targetID) {
		// Target words: -1 is this object, tileCounts[1] is the state machine, and values from 0
		// up to it are tree nodes offset by tileCounts[0]. Any other negative value clears the
		// selection. Values above tileCounts[1] return null without touching the selection.
		if (targetID == -1) {
			return this;
		}
		if (targetID >= GameScene.tileCounts[1]) {
			if (targetID == GameScene.tileCounts[1])
				return GameScene.stateMachine;
		} else if (targetID >= 0) {
			targetID += GameScene.tileCounts[0];
			selectedCount = 0;
			// While an active list exists, matches are looked for there first. Only if none match
			// does the search fall back to the region table.
			if (activeCount > 0) {
				for (int i = 0; i < activeCount; i++) {
					final short objID = activeIds[i];
					if (isAncestorId(GameScene.entities[objID].objectId, targetID)) {
						selectedIds[selectedCount++] = objID;
					}
				}
				if (selectedCount > 0) {
					return null;
				}
			}
			// regionTable holds triples of node id, first entity and end entity. The first triple
			// whose node is an ancestor of the target limits the scan to that entity range: a
			// triple (4, 10, 20) scans entities 10 to 19.
			for (int i = 0; i < GameScene.regionTable.length; i += 3) {
				if (isAncestorId(targetID, GameScene.regionTable[i])) {
					for (int j = GameScene.regionTable[i + 1]; j < GameScene.regionTable[i + 2]; j++) {
						if (GameScene.entities[j] != null && isAncestorId(GameScene.entities[j].objectId, targetID)) {
							selectedIds[selectedCount++] = (short) j;
						}
					}
					// A matching region returns null even when no entity was selected.
					return null;
				}
			}
		} else {
			selectedCount = 0;
		}
		return null;
	}

	/**
	 * Reads an int from a store type at index. 1 is an unsigned byte, 2 a signed byte, 3 an
	 * unsigned short, 4 a variable and 6 a register. 10 and 11 apply GameScene.nextRandom to a
	 * counter, and 12 and 13 advance this object's generators. Missing arrays, bad indices and
	 * unknown types all yield 0.
	 */
	public int getIntValue(int type, int index) {
		try {
			switch (type) {
			case 1:
				return unsignedBytes[index] & 0xFF;
			case 2:
				return signedBytes[index];
			case 3:
				return unsignedShorts[index] & 0xFFFF;
			case 4:
				return variables[index];
			case 6:
				return registers[index];
			case 10:
				return GameScene.nextRandom(shortCounters[index], 1);
			case 11:
				return GameScene.nextRandom(intCounters[index], 2);
			case 12:
				// Reading types 12 and 13 advances the generator state, so every read gives a new
				// value.
				return nextShort(index);
			case 13:
				return nextInt(index);
			default: {
			}
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Handles types 5 and 7 only; any other type, or a failing read, yields 0.
	 */
	public long getLongValue(int type, int index) {
		try {
			switch (type) {
			case 5:
				return ~0L & intValues[index];
			case 7:
				return longValues[index];
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Applies one value assignment to target's store. The words are store type and index, then
	 * either the literal operand (flag bit 0x80) or another object's target, type and index
	 * resolved in caller's context. op is the flag's low 7 bits. Literal width follows the type:
	 * one word for 0 to 4, 10 and 12, two for 5, 6, 11 and 13, four for 7. With a null target the
	 * operands are still used up, so the returned position stays right.
	 */
	public int executeCommand(GameUtil target, short[] script, int stream, int flag, GameUtil caller) {
		short type = script[stream++];
		short index = script[stream++];
		boolean literal = (flag & 0x80) != 0;
		int op = flag & 0x7F;
		GameUtil other = null;
		short otherType = -1;
		short otherIndex = -1;
		int value = 0;
		long longValue = 0L;
		if (!literal) {
			other = caller.findTarget(script, script[stream++]);
			otherType = script[stream++];
			otherIndex = script[stream++];
		}
		switch (type) {
		case 0: {
			boolean flagValue = false;
			if (literal) {
				flagValue = script[stream++] != 0;
			} else if (other != null && otherType == 0) {
				flagValue = other.booleans[otherIndex];
			}
			if (op == 5) {
				// Op 5 stores the inverted boolean.
				flagValue = !flagValue;
			}
			if (target != null) {
				target.booleans[index] = flagValue;
			}
		}
			break;
		case 1:
		case 2:
		case 4:
		case 10:
		case 12: {
			if (target != null) {
				value = target.getIntValue(type, index);
			}
			int result;
			if (literal) {
				// The literal is a signed 16-bit word here, while type 3 below masks it to
				// 0..65535.
				result = applyIntOp(value, op, script[stream++]);
			} else {
				result = applyIntOperand(value, op, other, otherType, otherIndex);
			}
			if (target != null) {
				// setArrayValue narrows the result to the store's width, so 250 plus 10 in type 1
				// stores 4.
				target.setArrayValue(type, index, result);
			}
		}
			break;
		case 3: {
			if (target != null) {
				value = target.getIntValue(type, index);
			}
			int result;
			if (literal) {
				result = applyIntOp(value, op, script[stream++] & 0xFFFF);
			} else {
				result = applyIntOperand(value, op, other, otherType, otherIndex);
			}
			if (target != null) {
				target.setArrayValue(type, index, result);
			}
		}
			break;
		case 5: {
			if (target != null) {
				longValue = target.getLongValue(type, index);
			}
			long result;
			if (literal) {
				// Two words form a 32-bit literal, and only the low 32 bits of the result are
				// stored.
				result = applyLongOpLong(longValue, op, ~0L & ((script[stream++] << 16) | (script[stream++] & 0xFFFF)));
			} else {
				result = applyLongOperand(longValue, op, other, otherType, otherIndex);
			}
			if (target != null) {
				target.intValues[index] = (int) result;
			}
		}
			break;
		case 6:
		case 11:
		case 13: {
			if (target != null) {
				value = target.getIntValue(type, index);
			}
			int result;
			if (literal) {
				result = applyIntOp(value, op, (script[stream++] << 16) | (script[stream++] & 0xFFFF));
			} else {
				result = applyIntOperand(value, op, other, otherType, otherIndex);
			}
			if (target != null) {
				// Registers are written through setRegister, counters and ranges into their own
				// stores.
				if (type == 6)
					target.setRegister(index, result);
				else
					target.setArrayValue(type, index, result);
			}
		}
			break;
		case 7: {
			if (target != null) {
				longValue = target.getLongValue(type, index);
			}
			long result;
			if (literal) {
				result = applyLongOpLong(longValue, op,
						((long) script[stream++] << 48) | ((long) (script[stream++] & 0xFFFF) << 32) | ((long) (script[stream++] & 0xFFFF) << 16)
						| (script[stream++] & 0xFFFF));
			} else {
				result = applyLongOperand(longValue, op, other, otherType, otherIndex);
			}
			if (target != null) {
				target.longValues[index] = result;
			}
		}
			break;
		default:
			break;
		}
		return stream;
	}

	/**
	 * Writes value into a store type at index, narrowed to the element type; a negative index or
	 * type is ignored. Types 12 and 13 set generator ranges.
	 */
	public void setArrayValue(int type, int index, int value) {
		if (index < 0 || type < 0)
			return;
		switch (type) {
		case 1:
			unsignedBytes[index] = (byte) (value & 0xFF);
			break;
		case 2:
			signedBytes[index] = (byte) value;
			break;
		case 3:
			unsignedShorts[index] = (short) (value & 0xFFFF);
			break;
		case 4:
			variables[index] = (short) value;
			break;
		case 5:
			intValues[index] = value;
			break;
		case 6:
			setRegister(index, value);
			break;
		case 7:
			longValues[index] = value;
			break;
		case 10:
			shortCounters[index] = (short) value;
			break;
		case 11:
			intCounters[index] = value;
			break;
		case 12:
			randomRanges[index] = (short) value;
			break;
		case 13:
			intRandomRanges[index] = value;
			break;
		}
	}

	public void setRegister(int index, int value) {
		registers[index] = value;
	}

	/**
	 * Advances generator index: state becomes state * multiplier + increment, kept to bitCount
	 * bits. The output is the top shift bits of the state, reduced modulo the range. A negative
	 * range moves the result down by the range size: range -6 gives -6..-1, while 6 gives 0..5. A
	 * zero range throws ArithmeticException.
	 */
	public short nextShort(int index) {
		long ret = (randomStates[index] * randomMultipliers[index]) + randomIncrements[index];
		randomStates[index] = (ret & ((1L << randomBitCounts[index]) - 1));
		if (randomRanges[index] < 0)
			return (short) (((randomStates[index] >>> (randomBitCounts[index] - randomShifts[index])) % randomRanges[index]) + randomRanges[index]);
		else
			return (short) ((randomStates[index] >>> (randomBitCounts[index] - randomShifts[index])) % randomRanges[index]);
	}

	/**
	 * Int version of nextShort with a 32-bit range. With the default 48-bit state and 31-bit
	 * output, the shifted value fits in a non-negative int.
	 */
	public int nextInt(int index) {
		long ret = (intRandomStates[index] * intRandomMultipliers[index]) + intRandomIncrements[index];
		intRandomStates[index] = (ret & ((1L << intRandomBitCounts[index]) - 1));
		if (intRandomRanges[index] < 0) {
			return ((int) (intRandomStates[index] >>> (intRandomBitCounts[index] - intRandomShifts[index])) % intRandomRanges[index]) + intRandomRanges[index];
		} else return (int) (intRandomStates[index] >>> (intRandomBitCounts[index] - intRandomShifts[index])) % intRandomRanges[index];
	}

	/**
	 * Configures the linear congruential generators. The second word's low byte kind picks the
	 * target: 0xC a type 12 generator, 0xD a type 13 generator, 0x0A and 0x0B
	 * GameScene.randomState entries 1 and 2. Its high byte paramBits says which parameters follow,
	 * and the third word is the generator index. Flag bit 0 seeds the state from the clock (0x10), from
	 * longValues (0x20) or from four literal words; otherwise bit 1 saves the state into
	 * longValues.
	 */
	public int runRandomCommand(short[] script, int stream) {
		int flag, word, paramBits, index, kind;
		long value;
		flag = script[stream++] & 0xFF;
		word = script[stream++] & 0xFFFF;
		paramBits = word >> 8;
		kind = word & 0xFF;
		index = script[stream++] & 0xFFFF;
		if ((flag & 1) != 0) {
			if ((flag & 0x10) != 0) {
				value = System.currentTimeMillis();
			} else if ((flag & 0x20) != 0) {
				value = longValues[script[stream++] & 0xFFFF];
			} else {
				// Four words are joined high word first into one 64-bit value.
				value = ((long) (script[stream++] & 0xFFFF) << 48) | ((long) (script[stream++] & 0xFFFF) << 32) | ((long) (script[stream++] & 0xFFFF) << 16) | (script[stream++] & 0xFFFF);
			}
			if (kind == 0xC) {
				randomStates[index] = value;
			} else if (kind == 0xD) {
				intRandomStates[index] = value;
			} else if (kind == 0x0A) {
				GameScene.randomState[1] = value;
			} else if (kind == 0x0B) {
				GameScene.randomState[2] = value;
			}
		} else {
			if ((flag & 2) != 0) {
				if (kind == 0xC) {
					longValues[script[stream++] & 0xFFFF] = randomStates[index];
				} else if (kind == 0xD) {
					longValues[script[stream++] & 0xFFFF] = intRandomStates[index];
				} else if (kind == 0x0A) {
					longValues[script[stream++] & 0xFFFF] = GameScene.randomState[1];
				} else if (kind == 0x0B) {
					longValues[script[stream++] & 0xFFFF] = GameScene.randomState[2];
				} else {
					// An unknown target still uses up the destination word.
					stream++;
				}
			}
		}
		// paramBits bit 0 sets the multiplier and bit 1 the increment, four words each; only the 0xC
		// and 0xD generators take them.
		if ((paramBits & 1) != 0) {
			value = ((long) (script[stream++] & 0xFFFF) << 48) | ((long) (script[stream++] & 0xFFFF) << 32) | ((long) (script[stream++] & 0xFFFF) << 16) | (script[stream++] & 0xFFFF);
			if (kind == 0xC)
				randomMultipliers[index] = value;
			else if (kind == 0xD)
				intRandomMultipliers[index] = value;
		}
		if ((paramBits & 2) != 0) {
			value = ((long) (script[stream++] & 0xFFFF) << 48) | ((long) (script[stream++] & 0xFFFF) << 32) | ((long) (script[stream++] & 0xFFFF) << 16) | (script[stream++] & 0xFFFF);
			if (kind == 0xC)
				randomIncrements[index] = value;
			else if (kind == 0xD)
				intRandomIncrements[index] = value;
		}
		// Bits 2 and 3 share one word. Bit 2 sets the state width from its high byte and bit 3
		// the output shift from its low byte.
		if ((paramBits & 0xC) != 0) {
			int widthWord = script[stream++] & 0xFFFF;
			if ((paramBits & 4) != 0) {
				if (kind == 0xC) {
					randomBitCounts[index] = (byte) (widthWord >> 8);
				} else if (kind == 0xD) {
					intRandomBitCounts[index] = (byte) (widthWord >> 8);
				}
			}
			if ((paramBits & 8) != 0) {
				if (kind == 0xC) {
					randomShifts[index] = (byte) (widthWord & 0xFF);
				} else if (kind == 0xD) {
					intRandomShifts[index] = (byte) (widthWord & 0xFF);
				}
			}
		}
		return stream;
	}

	/**
	 * Builds the stores from a record list: a count word, then for each record a type word, a size
	 * word and its data. Types follow the store numbering of getIntValue, plus 8 for table and
	 * 0x0E for the event table. Stores missing from the data keep what they held. The exception is
	 * slots, which is cleared first so an object without an event table has no timers.
	 */
	public void readData(short[] src, int srcOffset) {
		slots = null;
		short type, size, wordCount, i, j, recordCount;
		i = 0;
		recordCount = src[srcOffset++];
		for (; i < recordCount; i++) {
			type = src[srcOffset];
			srcOffset++;
			size = src[srcOffset++];
			switch (type) {
			case 0: {
				booleans = new boolean[size];
				// Flags are packed 16 per word, low bit first, so 20 flags take 2 words and use
				// only 4 bits of the second.
				wordCount = (short) (size + 0xF >> 4);
				for (j = 0; j < wordCount; j++) {
					short word = src[srcOffset];
					srcOffset++;
					int bitCount = 16;
					if (j == wordCount - 1 && (booleans.length & 15) != 0)
						bitCount = booleans.length & 15;
					for (int bit = 0; bit < bitCount; bit++) {
						booleans[(j << 4) + bit] = (word & (1 << bit)) != 0;
					}
				}
			}
				break;
			case 1: {
				unsignedBytes = new byte[size];
				for (j = 0; j < size; j++) {
					// Each byte comes from the low 8 bits of its own word.
					unsignedBytes[j] = (byte) src[srcOffset++];
				}
			}
				break;
			case 2: {
				signedBytes = new byte[size];
				for (j = 0; j < size; j++) {
					signedBytes[j] = (byte) src[srcOffset++];
				}
			}
				break;
			case 3: {
				unsignedShorts = new short[size];
				System.arraycopy(src, srcOffset, unsignedShorts, 0, size);
				srcOffset += size;
			}
				break;
			case 4: {
				variables = new short[size];
				System.arraycopy(src, srcOffset, variables, 0, size);
				srcOffset += size;
			}
				break;
			case 5: {
				intValues = new int[size];
				for (j = 0; j < size; j++) {
					// Two words per value, high word first.
					intValues[j] = ((src[srcOffset++] & 0xFFFF) << 16) | ((src[srcOffset++] & 0xFFFF));
				}
			}
				break;
			case 6: {
				registers = new int[size];
				for (j = 0; j < size; j++) {
					registers[j] = ((src[srcOffset++] & 0xFFFF) << 16) | ((src[srcOffset++] & 0xFFFF));
				}
			}
				break;
			case 7: {
				longValues = new long[size];
				for (j = 0; j < size; j++) {
					longValues[j] = (((long) (src[srcOffset++] & 0xFFFF)) << 48) | (((long) (src[srcOffset++] & 0xFFFF)) << 32)
							| ((long) (src[srcOffset++] & 0xFFFF) << 16) | (src[srcOffset++] & 0xFFFF);
				}
			}
				break;
			case 8: {
				table = new short[size];
				System.arraycopy(src, srcOffset, table, 0, size);
				srcOffset += size;
			}
				break;
			case 10: {
				shortCounters = new short[size];
				System.arraycopy(src, srcOffset, shortCounters, 0, size);
				srcOffset += size;
			}
				break;
			case 11: {
				intCounters = new int[size];
				for (j = 0; j < size; j++) {
					intCounters[j] = ((src[srcOffset++] & 0xFFFF) << 16) | ((src[srcOffset++] & 0xFFFF));
				}
			}
				break;
			case 12: {
				randomRanges = new short[size];
				randomStates = new long[size];
				randomMultipliers = new long[size];
				randomIncrements = new long[size];
				randomBitCounts = new byte[size];
				randomShifts = new byte[size];
				for (j = 0; j < size; j++) {
					// Generators start from the clock with fixed default parameters; only the
					// ranges come from the data, copied after the defaults are set.
					randomStates[j] = System.currentTimeMillis();
					randomMultipliers[j] = 0x5DEECE66DL;
					randomIncrements[j] = 11L;
					randomBitCounts[j] = 48;
					randomShifts[j] = 31;
				}
				System.arraycopy(src, srcOffset, randomRanges, 0, size);
				srcOffset += size;
			}
				break;
			case 13: {
				intRandomRanges = new int[size];
				intRandomStates = new long[size];
				intRandomMultipliers = new long[size];
				intRandomIncrements = new long[size];
				intRandomBitCounts = new byte[size];
				intRandomShifts = new byte[size];
				for (j = 0; j < size; j++) {
					// Type 13 ranges take two words each and are read inside the same loop.
					intRandomRanges[j] = (int) (((long) (src[srcOffset++] & 0xFFFF) << 16) | (src[srcOffset++] & 0xFFFF));
					intRandomStates[j] = System.currentTimeMillis();
					intRandomMultipliers[j] = 0x5DEECE66DL;
					intRandomIncrements[j] = 11L;
					intRandomBitCounts[j] = 48;
					intRandomShifts[j] = 31;
				}
			}
				break;
			case 0x0E: {
				// Event offsets come first, with one resume counter per event, followed by a slot
				// count and that many slot event ids. Delays start at 0, so every slot runs its
				// event on the first updateTimers call.
				ids = new short[size];
				counters = new int[size];
				System.arraycopy(src, srcOffset, ids, 0, size);
				srcOffset += size;
				size = src[srcOffset++];
				if (size > 0) {
					slots = new short[size];
					delays = new int[size];
					System.arraycopy(src, srcOffset, slots, 0, size);
					srcOffset += size;
				}
			}
				break;
			}
		}
	}
}
