/*
 * Launches the game MIDlet inside MicroEmulator's Headless host with a test script copied in as
 * INITIALIZE.STX, then lets tests drive and inspect it by reflection. start builds a temp
 * directory and class path, waits for the bridge to report a new MIDlet and wraps it. The call and
 * get methods reach static or instance members by name. c and s convert between Java strings and
 * the NUL-terminated UTF-8 byte arrays passed to the engine. number, string, await, line, shown
 * and window are built on them to read script variables and windows. Timing is plain sleeping, 60
 * ms per frame, so checks that race the game loop poll instead.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real CApplet in MicroEmulator's Headless host with one of the test scripts as its
 * INITIALIZE.STX, and reaches the running engine through the MIDlet's own class loader.
 */
public class Harness {
    /**
     * Negative key codes handed to the canvas's keyPressed; digit keys are passed elsewhere as
     * their char values, so '5' arrives as 53.
     */
    public static final int SELECT = -5, SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public final MIDlet midlet;
    /**
     * Engine classes are looked up through this loader, so the static fields read are the ones the
     * running MIDlet uses.
     */
    public final ClassLoader loader;

    private Harness(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /**
     * script names a file of src/test/resources/scripts that runs as INITIALIZE.STX (null: the
     * game's own); extra arguments go to the host.
     */
    public static Harness start(String script, String... hostArgs) throws Exception {
        // The temp directory is put first on the app class path, so the INITIALIZE.STX copied here
        // comes before the scripts folder and the game's classes; with a null script nothing is
        // copied.
        Path dir = Files.createTempDirectory("stx");
        if (script != null) {
            Files.copy(Paths.get("target/test-classes/scripts", script), dir.resolve("INITIALIZE.STX"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        String cp = dir + File.pathSeparator + new File("target/test-classes/scripts").getAbsolutePath()
                + File.pathSeparator + new File("target/test-classes").getAbsolutePath()
                + File.pathSeparator + new File("target/classes").getAbsolutePath();
        // A resizable 240x320 screen and the test jad; hostArgs are placed after these, so
        // NetTest's --propertiesjad follows the default one on the command line.
        String[] base = { "--logCallLocation", "false", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/test-classes/test.jad", "--appclasspath", cp };
        String[] args = new String[base.length + hostArgs.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(hostArgs, 0, args, base.length, hostArgs.length);
        // The MIDlet class name goes last, after all options.
        args[args.length - 1] = "CApplet";
        // The previous MIDlet is remembered so one left from an earlier start in this JVM isn't
        // taken for the new one; the loop waits up to 10 s for a different, non-null MIDlet.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        Harness h = new Harness(MIDletBridge.getCurrentMIDlet());
        // Three frames (180 ms) give the game loop time to begin before tests touch it.
        h.frames(3);
        return h;
    }

    /** Ends the game loop thread, which the game itself never stops. */
    @SuppressWarnings("deprecation")
    public void stop() throws Exception {
        ((Thread) get("GameScreen", "loopThread")).stop();
    }

    /**
     * Invokes the first static method that has this name and argument count; overloads with the
     * same count are not told apart by type, and boxed arguments are unboxed by invoke.
     */
    public Object call(String cls, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + method);
    }

    /**
     * Walks from the object's class up through its superclasses, so private and inherited methods
     * are found; the first match by name and count wins.
     */
    public Object call(Object target, String method, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    public Object get(String cls, String field) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Same walk for fields: a miss in one class moves on to its superclass, and the field is
     * reported missing only after Object has been searched.
     */
    public Object get(Object target, String field) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    /**
     * Adds one zero byte as terminator: "AB" gives {65, 66, 0}.
     */
    public static byte[] c(String s) throws Exception {
        byte[] b = s.getBytes("UTF-8");
        byte[] r = new byte[b.length + 1];
        System.arraycopy(b, 0, r, 0, b.length);
        return r;
    }

    /**
     * Stops at the first zero byte or the array's end, so {72, 105, 0, 9} gives "Hi".
     */
    public static String s(Object cString) throws Exception {
        byte[] b = (byte[]) cString;
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, "UTF-8");
    }

    /**
     * A frame is only 60 ms of sleep and is not synced to the game loop.
     */
    public void frames(int n) throws Exception {
        Thread.sleep(60L * n);
    }

    /**
     * The key goes to whatever Displayable is current, then two frames pass for the loop to react.
     */
    public void press(int keyCode) throws Exception {
        Object canvas = Display.getDisplay(midlet).getCurrent();
        call(canvas, "keyPressed", keyCode);
        frames(2);
    }

    private Object table(String name) throws Exception {
        // Names beginning with "@" are read from the global table, all others from the local one.
        return call("AudioScriptEngine", name.startsWith("@") ? "getGlobalVars" : "getLocalVars");
    }

    /** The number variable, or null when it is missing or a string. */
    public Integer number(String name) throws Exception {
        Object v = call(table(name), "getEntryByName", c(name));
        // Type 0 is read as a number; a missing entry or any other type gives null.
        return v == null || (Integer) call(v, "getType") != 0 ? null : (Integer) call(v, "getInt");
    }

    public String string(String name) throws Exception {
        Object v = call(table(name), "getEntryByName", c(name));
        return v == null || (Integer) call(v, "getType") != 1 ? null : s(call(v, "getBytes"));
    }

    /** Waits up to fifteen seconds for the number variable to hold the value. */
    public void await(String name, int value) throws Exception {
        // 300 polls of 50 ms make the fifteen seconds; the final assertion puts the engine's
        // lastError in its message so a script failure shows.
        for (int i = 0; i < 300 && !Integer.valueOf(value).equals(number(name)); i++) Thread.sleep(50);
        org.junit.Assert.assertEquals(name + " (engine error: " + get("GameScreen", "lastError") + ")",
                Integer.valueOf(value), number(name));
    }

    public Object screen() throws Exception {
        return call("AudioScriptEngine", "getCurrentScript");
    }

    /** The colour (0xRRGGBB) the headless host's screen shows at (x, y). */
    public int pixel(int x, int y) throws Exception {
        Object context = get(MIDletBridge.getMicroEmulator(), "emulatorContext");
        // Reads the image the host actually rendered, not engine state.
        Object image = ((org.microemu.EmulatorContext) context).getDisplayComponent().getDisplayImage();
        int[] rgb = new int[1];
        ((org.microemu.device.MutableImage) image).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so callers compare plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    /** Reads the pixel again while it differs from color (it may be read mid-paint), up to half a second. */
    public int pixel(int x, int y, int color) throws Exception {
        int seen = pixel(x, y);
        // 25 retries of 20 ms make the half second; the last reading is returned even if it still
        // differs, so the caller's assertion shows it.
        for (int i = 0; i < 25 && seen != color; i++) {
            Thread.sleep(20);
            seen = pixel(x, y);
        }
        return seen;
    }

    /** The index of the script line the engine stands on. */
    public int line() throws Exception {
        return (Integer) call(get("AudioScriptEngine", "currentPage"), "getIndex");
    }

    /** The text of each line the window shows, "|" between them. */
    public String shown(String window) throws Exception {
        Object w = window(window);
        Object[] lines = (Object[]) get(w, "lines");
        StringBuilder b = new StringBuilder();
        // Only the first lineCount entries are joined: lines "A" and "B" give "A|B".
        for (int i = 0; i < (Integer) get(w, "lineCount"); i++) {
            b.append(i == 0 ? "" : "|").append(get(lines[i], "name"));
        }
        return b.toString();
    }

    public Object window(String name) throws Exception {
        // The window is found among the current script's texts by its NUL-terminated name.
        return call(call(screen(), "getTexts"), "findWindow", c(name));
    }
}
