package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The script interpreter: operators, compares, store lists, conditions, events and targets. */
public class GameUtilTest {

    /** Script words written as ints; values above 0x7FFF become their 16-bit form. */
    private static short[] w(int... v) {
        short[] s = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            s[i] = (short) v[i];
        }
        return s;
    }

    private static GameUtil actor() {
        return new GameUtil() {
        };
    }

    // Command words of opcode 20 (value assignment): low byte 0x80 = literal operand, low 7 bits = op.
    /** Four class nodes: 1 and 2 under 0, 3 under 1; node 0 owns entities 0..3. */
    private static void classTree() {
        GameScene.tileCounts = new int[] {0, 4};
        GameScene.tileLink = w(-1, 0, 0, 1);
        GameScene.regionTable = w(0, 0, 4);
    }

    private static final int SET = 0x1494, ADD = 0x1495, SET_NOT = 0x1485, COPY = 0x1414;
    // Condition-list operators.
    private static final int AND = 0x8B00, OR = 0x8C00, NOT = 0x8D00, GROUP = 0x8100;

    @Test
    public void intOperatorsWrapAt32BitsAndShiftByFiveBits() {
        assertEquals(9, GameUtil.applyIntOp(5, 20, 9));
        assertEquals(10, GameUtil.applyIntOp(7, 21, 3));
        assertEquals(4, GameUtil.applyIntOp(7, 22, 3));
        assertEquals(21, GameUtil.applyIntOp(7, 23, 3));
        assertEquals(-3, GameUtil.applyIntOp(-7, 24, 2));
        assertEquals(-1, GameUtil.applyIntOp(-7, 25, 3));
        assertEquals(8, GameUtil.applyIntOp(12, 3, 10));
        assertEquals(14, GameUtil.applyIntOp(12, 4, 10));
        assertEquals(6, GameUtil.applyIntOp(12, 6, 10));
        assertEquals(~10, GameUtil.applyIntOp(12, 5, 10)); // complements v2 alone
        assertEquals(2, GameUtil.applyIntOp(1, 7, 33));
        assertEquals(-4, GameUtil.applyIntOp(-16, 8, 2));
        assertEquals(15, GameUtil.applyIntOp(-16, 9, 28));
        assertEquals(4, GameUtil.applyIntOp(-7, 36, 3));
        assertEquals(-4, GameUtil.applyIntOp(-7, 37, 3));
        assertEquals(-7, GameUtil.applyIntOp(-7, 99, 3));
        assertEquals(Integer.MIN_VALUE, GameUtil.applyIntOp(Integer.MAX_VALUE, 21, 1));
        // A long operand: the low 32 bits are kept, shifts still use five bits, abs of the wrapped sum.
        assertEquals(5, GameUtil.applyIntOpLong(9, 20, 0x700000005L));
        assertEquals(2, GameUtil.applyIntOpLong(1, 21, 0x100000001L));
        assertEquals(2, GameUtil.applyIntOpLong(1, 7, 33L));
        assertEquals(1, GameUtil.applyIntOpLong(0, 36, 0xFFFFFFFFL));
    }

    @Test
    public void longOperatorsKeep64BitsAndShiftBySixBits() {
        assertEquals(9L, GameUtil.applyLongOp(5L, 20, 9));
        assertEquals(0x100000000L, GameUtil.applyLongOp(0xFFFFFFFFL, 21, 1));
        assertEquals(-1L, GameUtil.applyLongOp(1L, 22, 2));
        assertEquals(3L << 32, GameUtil.applyLongOp(1L << 32, 23, 3));
        assertEquals(-3L, GameUtil.applyLongOp(-7L, 24, 2));
        assertEquals(-1L, GameUtil.applyLongOp(-7L, 25, 3));
        assertEquals(8L, GameUtil.applyLongOp(12L, 3, 10));
        assertEquals(14L, GameUtil.applyLongOp(12L, 4, 10));
        assertEquals(6L, GameUtil.applyLongOp(12L, 6, 10));
        assertEquals(~10L, GameUtil.applyLongOp(12L, 5, 10));
        assertEquals(1L << 33, GameUtil.applyLongOp(1L, 7, 33));
        assertEquals(2L, GameUtil.applyLongOp(1L, 7, 65));
        assertEquals(-1L, GameUtil.applyLongOp(Long.MIN_VALUE, 8, 63));
        assertEquals(1L, GameUtil.applyLongOp(Long.MIN_VALUE, 9, 63));
        assertEquals(4L, GameUtil.applyLongOp(-7L, 36, 3));
        assertEquals(-4L, GameUtil.applyLongOp(-7L, 37, 3));
        assertEquals(-7L, GameUtil.applyLongOp(-7L, 99, 3));
        // A long operand is used whole; only a shift count is narrowed to int first.
        assertEquals(0x100000001L, GameUtil.applyLongOpLong(1L, 21, 0x100000000L));
        assertEquals(1L << 33, GameUtil.applyLongOpLong(1L, 7, 0x100000021L));
        assertEquals(0x7FFFFFFFFL, GameUtil.applyLongOpLong(-3L, 36, 0x800000002L));
    }

    @Test
    public void compareOpCodes() {
        // op, a, b, expected
        int[][] cases = {
            {0x10, 3, 3, 1}, {0x10, 3, 4, 0}, {0x13, 3, 4, 1}, {0x13, 3, 3, 0},
            {0x11, 3, 4, 1}, {0x11, 3, 3, 0}, {0x0F, 4, 3, 1}, {0x0F, 3, 3, 0},
            {0x12, 3, 3, 1}, {0x12, 4, 3, 0}, {0x0E, 3, 3, 1}, {0x0E, 2, 3, 0},
            {0x1A, 0x0F, 0x30, 1}, {0x1A, 0x0F, 0x18, 0}, {0x1B, 0x0F, 0x18, 1}, {0x1B, 0x0F, 0x30, 0},
            {0x1C, 0x0F, 0x05, 1}, {0x1C, 0x0F, 0x15, 0}, {0x1F, 12, 4, 1}, {0x1F, 13, 4, 0},
            {0x7F, 1, 2, 1}, {0x00, 3, 3, 0}, {0x14, 3, 3, 0},
        };
        for (int[] c : cases) {
            String name = "op 0x" + Integer.toHexString(c[0]) + " " + c[1] + "," + c[2];
            assertEquals(name, c[3] == 1, GameUtil.compareInts(c[0], c[1], c[2]));
            // The same relations hold on values that need all 64 bits.
            assertEquals("long " + name, c[3] == 1, GameUtil.compareLongs(c[0], (long) c[1] << 32, (long) c[2] << 32));
        }
    }

    @Test
    public void storeListReadsEveryRecordTypeIncludingOneAfterTheEventTable() {
        GameUtil a = actor();
        short[] src = w(-7, -7, // words before the list
            10,
            0, 20, 0x8001, 0x0018, // 20 flags: 0 and 15 in word 1, 19 in word 2 (bit 4 lies past the store)
            1, 2, 0x00FF, 0x0180, // unsigned bytes from each word's low 8 bits
            2, 1, -3,
            3, 1, 0xFFFE,
            4, 2, -5, 7,
            5, 1, 0x0001, 0x0002, // ints: high word first
            6, 1, 0x8000, 0x0001,
            7, 1, 0x0123, 0x4567, 0x89AB, 0xCDEF,
            0x0E, 3, 10, -1, 30, 2, 2, 0, // events at 10, none, 30; two slots running events 2 and 0
            8, 1, 42); // a record after the event table
        a.readData(src, 2);
        assertEquals(20, a.booleans.length);
        for (int i = 0; i < 20; i++) {
            assertEquals("flag " + i, i == 0 || i == 15 || i == 19, a.booleans[i]);
        }
        assertEquals(255, a.getIntValue(1, 0));
        assertEquals(128, a.getIntValue(1, 1));
        assertEquals(-3, a.getIntValue(2, 0));
        assertEquals(65534, a.getIntValue(3, 0));
        assertEquals(-5, a.getIntValue(4, 0));
        assertEquals(7, a.getIntValue(4, 1));
        assertEquals(0x10002L, a.getLongValue(5, 0));
        assertEquals(0x80000001, a.getIntValue(6, 0));
        assertEquals(0x0123456789ABCDEFL, a.getLongValue(7, 0));
        assertArrayEquals(w(10, -1, 30), a.ids);
        assertEquals(3, a.counters.length);
        assertArrayEquals(w(2, 0), a.slots);
        assertArrayEquals(new int[2], a.delays);
        assertArrayEquals(w(42), a.table);
        // A later list without an event table replaces what it holds and drops the timer slots.
        a.readData(w(1, 4, 1, 9), 0);
        assertNull(a.slots);
        assertEquals(9, a.getIntValue(4, 0));
        assertEquals(65534, a.getIntValue(3, 0));
    }

    @Test
    public void storeGeneratorsStayInTheirRanges() {
        GameUtil a = actor();
        a.readData(w(2, 12, 2, 6, -6, 13, 1, 0x0001, 0x0000), 0); // ranges 6, -6 and 65536
        boolean[] seen = new boolean[6];
        for (int n = 0; n < 2000; n++) {
            int v = a.getIntValue(12, 0);
            assertTrue("type 12 range 6: " + v, v >= 0 && v < 6);
            seen[v] = true;
            int m = a.getIntValue(12, 1);
            assertTrue("type 12 range -6: " + m, m >= -6 && m <= -1);
            int r = a.getIntValue(13, 0);
            assertTrue("type 13 range 65536: " + r, r >= 0 && r < 65536);
        }
        for (int v = 0; v < 6; v++) {
            assertTrue("value " + v + " drawn", seen[v]);
        }
        // Command 48 on type 12 generator 0 with both the width and the shift bit: one word sets both.
        short[] config = w(0x3000, 0x0C0C, 0, 0x2010, 0x7777);
        assertEquals(4, a.runCommand(config, null, 0, null, null, 0, null));
        assertEquals(32, a.randomBitCounts[0]);
        assertEquals(16, a.randomShifts[0]);
    }

    @Test
    public void conditionComparesOwnStoreWithALiteralOfTheStoreWidth() {
        GameUtil a = actor();
        a.booleans = new boolean[] {false, true};
        a.unsignedBytes = new byte[] {(byte) 200};
        a.unsignedShorts = w(0xFFFE);
        a.variables = w(5, 5);
        a.registers = new int[] {0x10000};
        a.longValues = new long[] {1L << 48};
        assertTrue(a.testCondition(w(0x0500, 1, 0x10), 0)); // flag set
        assertTrue(a.testCondition(w(0x0500, 0, 0x13), 0)); // flag clear
        assertTrue(a.testCondition(w(0x0501, 0, 0x0F, 127), 0)); // byte 200 read unsigned
        assertTrue(a.testCondition(w(0x0503, 0, 0x10, 0xFFFE), 0));
        assertTrue(a.testCondition(w(0x0504, 0, 0x12, 5), 0));
        assertFalse(a.testCondition(w(0x0504, 0, 0x11, 5), 0));
        assertTrue(a.testCondition(w(0x0506, 0, 0x10, 1, 0), 0)); // two-word literal
        assertTrue(a.testCondition(w(0x0507, 0, 0x10, 1, 0, 0, 0), 0)); // four-word literal
        // 0x100 on the op: the other side is target, type, index (-1 = self, variables[1]).
        assertTrue(a.testCondition(w(0x0504, 0, 0x110, -1, 4, 1), 0));
        a.variables[1] = 6;
        assertFalse(a.testCondition(w(0x0504, 0, 0x110, -1, 4, 1), 0));
    }

    // Event 0 at 0: if variables[0] == 5 then variables[1] = 100, else fall back to event 1.
    // Event 1 at 14: no conditions and an empty list (true); variables[1] = 200.
    private static final short[] EVENTS = w(
        4, 0x0504, 0, 0x10, 5, // condition area
        1, // fallback event
        1, 0, // list: the condition at offset 0
        5, SET, -1, 4, 1, 100, // body
        0, -1, 0,
        5, SET, -1, 4, 1, 200);

    @Test
    public void eventBodyRunsWhenItsConditionHoldsElseTheFallbackRuns() {
        GameUtil a = actor();
        a.variables = w(5, 0);
        int[] conds = new int[2];
        assertTrue(a.followJump(EVENTS, w(0, 14), 0, new int[0], conds, new short[0]));
        assertEquals(100, a.variables[1]);
        assertEquals(0, conds[0]);
        a.variables[0] = 4;
        assertFalse(a.followJump(EVENTS, w(0, 14), 0, new int[0], conds, new short[0]));
        assertEquals(200, a.variables[1]);
        // A missing fallback event does nothing.
        a.variables[1] = 0;
        assertFalse(a.followJump(EVENTS, w(0, -1), 0, new int[0], conds, new short[0]));
        assertEquals(0, a.variables[1]);
    }

    @Test
    public void suspendedBodyResumesWithoutRetestingItsCondition() {
        // if variables[0] == 0: variables[0] = 7; wait 3 frames; variables[0] += 1
        short[] script = w(4, 0x0504, 0, 0x10, 0, -1, 1, 0,
            12, SET, -1, 4, 0, 7, 0x2500, 3, ADD, -1, 4, 0, 1);
        GameUtil a = actor();
        a.variables = w(0);
        int[] delays = new int[1];
        int[] conds = new int[1];
        short[] slots = w(0);
        assertTrue(a.followJump(script, w(0), 0, delays, conds, slots));
        assertEquals(7, a.variables[0]);
        assertEquals(3, delays[0]);
        assertEquals(16, conds[0]); // resume at the add
        assertTrue(a.followJump(script, w(0), 0, delays, conds, slots));
        assertEquals(8, a.variables[0]);
        assertEquals(0, conds[0]);
        // Finished: the next run tests the condition again, which is now false.
        assertFalse(a.followJump(script, w(0), 0, delays, conds, slots));
        assertEquals(8, a.variables[0]);
    }

    /** Runs a condition list over two conditions: T (offset 0, always true) and F (offset 1). */
    private static boolean list(int... words) {
        GameUtil a = actor();
        a.variables = w(0);
        short[] conditions = w(0xFF00, 0x0504, 0, 0x13, 0); // T; F: variables[0] != 0
        short[] s = new short[conditions.length + words.length];
        System.arraycopy(conditions, 0, s, 0, conditions.length);
        for (int i = 0; i < words.length; i++) {
            s[conditions.length + i] = (short) words[i];
        }
        return a.evaluateBlock(s, conditions.length, s.length, 0);
    }

    @Test
    public void conditionListOperators() {
        final int T = 0, F = 1;
        assertTrue(list());
        assertTrue(list(T));
        assertFalse(list(F));
        assertTrue(list(T, AND, T));
        assertFalse(list(T, AND, F));
        assertFalse(list(F, AND, T));
        assertTrue(list(F, OR, T));
        assertTrue(list(T, OR, F));
        assertFalse(list(F, OR, F));
        // Without a group the list nests to the right; a group nests to the left.
        assertTrue(list(T, OR, F, AND, F));
        assertFalse(list(GROUP | 3, T, OR, F, AND, F));
        // NOT before a plain word negates the whole result, before a group only the group.
        assertFalse(list(NOT, T));
        assertTrue(list(NOT, F));
        assertTrue(list(NOT, F, AND, F));
        assertFalse(list(NOT, GROUP | 1, F, AND, F));
        assertTrue(list(NOT, GROUP | 3, T, AND, F));
        assertTrue(list(T, AND, GROUP | 2, NOT, F)); // a NOT inside a group stays inside it
    }

    @Test
    public void assignCommandsUseTheOperandWidthOfTheirStore() {
        GameScene.tileCounts = new int[] {0, 4};
        GameUtil.selectedCount = 0;
        GameUtil a = actor();
        a.booleans = new boolean[1];
        a.unsignedBytes = new byte[] {(byte) 250};
        a.intValues = new int[1];
        a.longValues = new long[1];
        a.variables = w(0, 0);
        a.registers = new int[1];
        a.intCounters = new int[1];
        a.intRandomRanges = new int[1];
        short[] body = w(
            SET, -1, 11, 0, 1, 2, // int counter and generator range, not a register
            SET, -1, 13, 0, 0, 7,
            ADD, -1, 1, 0, 10, // byte 250 + 10 narrows to 4
            SET, -1, 5, 0, 1, 2,
            SET, -1, 7, 0, 1, 0, 0, 3,
            SET_NOT, -1, 0, 0, 0, // op 5 stores the inverted boolean
            SET, -2, 4, 0, 77, // no target: operands are stepped over
            COPY, -1, 4, 1, -1, 1, 0, // variables[1] = own unsignedBytes[0]
            SET, -1, 4, 0, 1);
        assertEquals(0, a.runBlock(body, null, 0, body.length, null, null, 0, null));
        assertEquals(4, a.getIntValue(1, 0));
        assertEquals(0x10002, a.intValues[0]);
        assertEquals(0x0001000000000003L, a.longValues[0]);
        assertTrue(a.booleans[0]);
        assertArrayEquals(w(1, 4), a.variables);
        assertEquals(0x10002, a.intCounters[0]);
        assertEquals(7, a.intRandomRanges[0]);
        assertEquals(0, a.registers[0]);
    }

    @Test
    public void timedWaitsEndWhenTheirTimeIsUp() {
        // wait 512 ms; variables[0] += 1; wait registers[0] ms (0); variables[0] += 1
        GameScene.extraData = w(0, -1, 0, 15, 0x2700, 0, 512, ADD, -1, 4, 0, 1,
            0x2701, 0, ADD, -1, 4, 0, 1);
        GameScreen.frameTime = 16;
        GameUtil a = actor();
        a.variables = w(0);
        a.registers = new int[1];
        a.ids = w(0);
        a.counters = new int[1];
        a.slots = w(0);
        a.delays = new int[1];
        a.updateTimers(); // runs up to the wait
        for (int i = 0; i < 32; i++) {
            assertEquals("waiting, frame " + i, 0, a.variables[0]);
            a.updateTimers();
        }
        assertEquals("512 ms are 32 frames of 16 ms", 0, a.delays[0]);
        a.updateTimers();
        assertEquals(1, a.variables[0]);
        a.updateTimers();
        a.updateTimers();
        assertEquals("a wait of 0 ms takes one frame", 2, a.variables[0]);
    }

    /** A class-1 entity that answers the checks and parses "length, words" as its inline data. */
    static class Probe extends GameObject {
        int argChecks, regionChecks, boundsChecks, parsedFrom = -1;

        public boolean checkObject(int key, GameObject obj, int a, int b) {
            return true;
        }

        public boolean checkWithArg(short[] script, int arg, int offset) {
            argChecks++;
            return script[offset] == 9;
        }

        public boolean checkRegion(int a, int b, int left, int right) {
            regionChecks++;
            return left == 7 && right == 8;
        }

        public boolean checkBounds(short[] script, int offset, int length) {
            boundsChecks++;
            return script[offset] == 9;
        }

        public Sprite getIndexedChild(int index) {
            return null;
        }

        public int readChildStates(SpriteSheet map, boolean filterByMap, short[] data, int index, boolean updateExisting) {
            parsedFrom = index;
            return index + 1 + data[index];
        }
    }

    @Test
    public void commandsAndConditionsOnASelectionStepPastTheirOperands() {
        classTree();
        GameScene.sprites = new SpriteSheet[1];
        int[] classes = {1, 3, 2, -1};
        GameScene.entities = new GameObject[4];
        for (int i = 0; i < 4; i++) {
            GameScene.entities[i] = new Probe();
            GameScene.entities[i].objectId = classes[i];
            GameScene.entities[i].booleans = new boolean[2];
        }
        GameUtil.allocateSelection(4);
        GameUtil.activeCount = 0;
        Probe first = (Probe) GameScene.entities[0];
        Probe second = (Probe) GameScene.entities[1];
        GameUtil a = actor();
        a.variables = w(0);
        // 21: class 1 checked against no object, the result kept in its flag 1; then a marker
        short[] check = w(0x1580, 1, -2, 1, SET, -1, 4, 0, 9);
        assertEquals(0, a.runBlock(check, null, 0, check.length, null, null, 0, null));
        assertTrue(first.booleans[1] && second.booleans[1]);
        assertFalse(first.booleans[0] || second.booleans[0]);
        assertEquals(9, a.variables[0]);
        // 23: both entities parse the same inline data (length 2), and the marker runs after it
        short[] states = w(0x1700, 1, 0, 0, 0, 2, 0x7777, 0x7777, SET, -1, 4, 0, 8);
        assertEquals(0, a.runBlock(states, null, 0, states.length, null, null, 0, null));
        assertEquals(5, first.parsedFrom);
        assertEquals(5, second.parsedFrom);
        assertEquals(8, a.variables[0]);
        // 56: a switch on no object, or on a selection, skips its two cases
        short[] noSwitch = w(0x3800, -2, 4, 0, 2, 0x10, 0, 0, 0, 0x10, 0, 1, 0, 0x7777);
        assertEquals(13, a.runCommand(noSwitch, null, 0, null, null, 0, null));
        noSwitch[1] = 1;
        assertEquals(13, a.runCommand(noSwitch, null, 0, null, null, 0, null));
        // 4096, 4864 and 20480 on a selection test its first entity; on nothing they are false
        assertTrue(a.evaluateEvent(w(0x1000, 1, 9), 0));
        assertEquals(1, first.argChecks);
        assertFalse(a.evaluateEvent(w(0x1000, -2, 9), 0));
        assertEquals(0, second.argChecks);
        assertTrue(a.evaluateEvent(w(0x1300, 3, 1, 7, 8), 0));
        assertEquals(1, first.regionChecks);
        assertEquals(0, second.regionChecks);
        assertFalse(a.evaluateEvent(w(0x1300, 3, -2, 7, 8), 0));
        assertTrue(a.evaluateEvent(w(0x5001, 1, 9), 0));
        assertEquals(1, first.boundsChecks);
        assertFalse(a.evaluateEvent(w(0x5001, -2, 9), 0));
        assertEquals(0, second.boundsChecks);
    }

    @Test
    public void motionAngleIsReadAndRebasedForEveryAngledType() {
        GameUtil a = actor();
        // Types 5 and 6 turn at p4 a tick from p5, as setValue and computePosition use them.
        for (int type = 5; type <= 6; type++) {
            a.typeFlags = (short) type;
            a.params = w(0, 0, 0, 0, 2, 10);
            a.tick = 3;
            assertEquals("type " + type, 16, a.getValue());
            a.tick = 0;
            a.setValue((short) 20);
            assertEquals("type " + type, 20, a.getValue());
        }
        // Type 3's angle p6 + (p4 * t + p5) * t: a new p4 starts from the angle reached, as in type 1.
        a.typeFlags = 3;
        a.params = w(0, 0, 0, 0, 1, 2, 5);
        a.tick = 10;
        assertEquals(125, a.getValue());
        a.setParam(3, 4, (short) 3);
        a.tick = 0;
        assertEquals(125, a.getValue());
        assertEquals(3, a.params[4]);
        assertEquals(12, a.params[5]);
    }

    @Test
    public void classTargetReachesEveryEntityOfThatClassOrASubclass() {
        classTree();
        int[] classes = {1, 3, 2, -1};
        GameScene.entities = new GameObject[4];
        for (int i = 0; i < 4; i++) {
            GameScene.entities[i] = new GameObject();
            GameScene.entities[i].objectId = classes[i];
            GameScene.entities[i].variables = w(0);
        }
        GameUtil.allocateSelection(4);
        GameUtil.activeCount = 0;
        assertTrue(GameUtil.isAncestorId(3, 0));
        assertFalse(GameUtil.isAncestorId(2, 1));
        assertFalse(GameUtil.isAncestorId(3, -1));
        short[] body = w(SET, 1, 4, 0, 9); // class 1 (and its subclass 3) gets variables[0] = 9
        actor().runBlock(body, null, 0, body.length, null, null, 0, null);
        for (int i = 0; i < 4; i++) {
            assertEquals("entity " + i, i < 2 ? 9 : 0, GameScene.entities[i].variables[0]);
        }
        // With an active list (set by collision checks), only its matching entities are reached.
        GameUtil.activeIds[0] = 2;
        GameUtil.activeIds[1] = 1;
        GameUtil.activeCount = 2;
        actor().runBlock(w(SET, 1, 4, 0, 5), null, 0, 5, null, null, 0, null);
        GameUtil.activeCount = 0;
        assertEquals(9, GameScene.entities[0].variables[0]);
        assertEquals(5, GameScene.entities[1].variables[0]);
        assertEquals(0, GameScene.entities[2].variables[0]);
    }

    @Test
    public void distanceCheckFiltersOnTheNamedVariableAndNeedsTheTargetsBoxes() {
        classTree();
        GameScene.entities = new GameObject[4];
        for (int i = 0; i < 4; i++) {
            GameScene.entities[i] = new GameObject();
            GameScene.entities[i].objectId = i == 1 ? 1 : 2;
            GameScene.entities[i].variables = w(0, 0);
        }
        GameScene.entities[1].variables = w(5, 0); // the only object of class 1
        GameUtil.allocateSelection(4);
        GameUtil.activeCount = 0;
        GameObject self = GameScene.entities[0];
        // Mode 8: a filter of (variables, literal, ==) on variable 1 of each object of class 1.
        int filter = 0x400 | 0x80 | 0x10;
        assertFalse(self.checkBounds(w(1, 0, filter, 1, 5), 0, 8));
        assertTrue(self.checkBounds(w(1, 0, filter, 1, 0), 0, 8));
        // An explicit target without collision boxes (kind 1) is no match, with or without storing
        // the offset.
        assertFalse(self.checkBounds(w(-1, 0x100), 0, 0));
        assertFalse(self.checkBounds(w(-1, 0x4100, 1), 0, 0));
    }
}
