package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run as the README does (KMain in MicroEmulator, headless, at
 * 240x320) and reaches into the classes that the emulator's MIDlet class loader loaded.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static Throwable uncaught;
    private static Object midlet;

    private Phone() {
    }

    static synchronized Object midlet() {
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable e) {
                    uncaught = e;
                    e.printStackTrace();
                }
            });
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                "--propertiesjad", "unnamed.jad", "--appclasspath", "target/classes", "unnamed.KMain"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static Class type(String name) throws Exception {
        return Class.forName("unnamed." + name, true, midlet().getClass().getClassLoader());
    }

    static Object screen() throws Exception {
        return get(type("GameScreen"), null, "instance");
    }

    static Object get(Class owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static Object get(Object target, String name) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return get(c, target, name);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int currentScreen() throws Exception {
        return ((Integer) get(screen(), "currentScreen")).intValue();
    }

    /** Presses and releases a key as the phone does, a few frames apart. */
    static void tap(int keyCode) throws Exception {
        Object screen = screen();
        call(screen, "keyPressed", keyCode);
        Thread.sleep(150);
        call(screen, "keyReleased", keyCode);
        Thread.sleep(150);
    }

    /** Goes through the sound prompt (sound on) and loading to the main menu, ready for keys. */
    static Object toMenu() throws Exception {
        midlet();
        if (screen() == null || currentScreen() < 2) {
            if (!waitForScreen(1, 15000)) {
                throw new AssertionError("the sound prompt did not show");
            }
            tap(LEFT_SOFT);
        }
        if (!waitForScreen(2, 20000) || !waitFor(null, "pendingAction", 1, 10000)) {
            throw new AssertionError("the main menu did not open");
        }
        return screen();
    }

    /** Moves the main menu's cursor to a position and confirms it. */
    static void openMenuItem(int position) throws Exception {
        Object screen = toMenu();
        int item;
        while ((item = ((Integer) get(screen, "selectedItem")).intValue()) != position) {
            tap((position - item + 10) % 10 <= 5 ? RIGHT : LEFT);
            waitFor(null, "pendingAction", 1, 5000);
        }
        tap(SELECT);
    }

    static void call(Object target, String name, int value) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, new Class[] {int.class});
        method.setAccessible(true);
        method.invoke(target, new Object[] {Integer.valueOf(value)});
    }

    /** Calls a static method of one of the game's classes, found by name and argument count. */
    static Object invokeStatic(String type, String name, Object[] args) throws Exception {
        Method[] methods = type(type).getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits up to the given time for the screen, and fails on any uncaught exception. */
    static boolean waitForScreen(int wanted, long millis) throws Exception {
        return waitFor(null, "currentScreen", wanted, millis);
    }

    /** Waits for an int field of the target (the GameScreen when null) to hold the value. */
    static boolean waitFor(Object target, String name, int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (uncaught != null) {
                throw new AssertionError("uncaught exception in the game", uncaught);
            }
            Object owner = target == null ? screen() : target;
            if (owner != null && ((Number) get(owner, name)).intValue() == wanted) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Holds a key down for the given time, then releases it as the phone does. */
    static void hold(int keyCode, long millis) throws Exception {
        Object screen = screen();
        call(screen, "keyPressed", keyCode);
        Thread.sleep(millis);
        call(screen, "keyReleased", keyCode);
        Thread.sleep(150);
    }

    /**
     * Waits until the current screen has run the given number of frames, so that a key is not
     * pressed and released within one long frame (such as one that loads a screen's images).
     */
    static boolean waitForFrames(int frames, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (uncaught != null) {
                throw new AssertionError("uncaught exception in the game", uncaught);
            }
            if (((Integer) get(screen(), "animTick")).intValue() >= frames) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
