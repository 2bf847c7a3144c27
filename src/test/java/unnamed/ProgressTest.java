/*
 * Saves values through the state machine's event 1, overwrites them, then loads them back with
 * event 0 and checks that they come back. runEvent calls the machine's private followJump by
 * reflection. It passes GameScene's static extraData and the machine's own ids, delays, counters
 * and slots arrays, so each event runs on the live game state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Saved progress: the state machine's events 1 (save) and 0 (load) through the record store. */
public class ProgressTest {
    static void runEvent(Object machine, int id) throws Exception {
        Method run = null;
        // getDeclaredMethod sees only a class's own methods. So the search starts at the machine's
        // class and climbs the superclasses until one declares followJump with exactly these six
        // parameter types.
        for (Class c = machine.getClass(); run == null; c = c.getSuperclass()) {
            try {
                run = c.getDeclaredMethod("followJump", new Class[] {short[].class, short[].class, int.class, int[].class, int[].class, short[].class});
            } catch (NoSuchMethodException e) {
            }
        }
        run.setAccessible(true);
        run.invoke(machine, new Object[] {Phone.get(Phone.type("GameScene"), null, "extraData"), Phone.get(machine, "ids"),
            Integer.valueOf(id), Phone.get(machine, "delays"), Phone.get(machine, "counters"), Phone.get(machine, "slots")});
    }

    @Test
    public void savedPointsAndUnlocksComeBackWhenLoaded() throws Exception {
        Phone.toMenu();
        Object machine = Phone.get(Phone.type("GameScene"), null, "stateMachine");
        byte[] bytes = (byte[]) Phone.get(machine, "signedBytes");
        int[] ints = (int[]) Phone.get(machine, "intValues");
        bytes[25] = 5;
        bytes[26] = 2;
        bytes[46] = 1;
        bytes[79] = -3;
        ints[2] = 123456;
        ints[3] = 4500;
        runEvent(machine, 1);
        // Overwrites every saved value, and sets bytes[1], which lies outside the saved range, so
        // the check can show that loading leaves it alone.
        bytes[25] = 0;
        bytes[26] = 1;
        bytes[46] = 0;
        bytes[79] = 0;
        bytes[1] = 7;
        ints[2] = 0;
        ints[3] = 0;
        runEvent(machine, 0);
        assertEquals(5, bytes[25]);
        assertEquals(2, bytes[26]);
        assertEquals(1, bytes[46]);
        assertEquals(-3, bytes[79]);
        assertEquals(123456, ints[2]);
        assertEquals(4500, ints[3]);
        assertEquals("bytes before the saved range are not touched", 7, bytes[1]);
    }
}
