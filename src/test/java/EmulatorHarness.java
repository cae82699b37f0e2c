/*
 * Boots MicroEmulator inside the test JVM with a hand-built EmulatorContext whose display paints
 * every repaint request into a shared image. It then gives tests key taps, polling waits, a frame
 * counter and reflective access to the static fields and methods of GameCanvas. Each instance
 * wraps one started MIDlet. The screen image, the last frame, the frame count and the started flag
 * are static because every start shares one device. A test starts, acts and stops; restart reuses
 * the record store manager of the earlier run, so saved records survive while the game classes are
 * loaded again.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the MIDlet in this JVM the way the README's Headless command does (Common, the default
 * device, J2SE input method, --appclassloader system, --rms memory), except that its display paints
 * each frame into an image, as the Swing window would. Classes of the system class loader can't be
 * loaded anew in one JVM, so a later start in the same JVM, which stands for the MIDlet started again
 * in a new JVM, uses MicroEmulator's own MIDlet class loader, which loads the game classes anew. The
 * game is reached by reflection ({@link #get}, {@link #set}, {@link #call}), because after the first
 * start the classes a test sees are not the ones the MIDlet runs on.
 * <pre>
 *   EmulatorHarness h = EmulatorHarness.start();
 *   h.waitScene(50, 30000);                 // gameState = current scene; 50 = menus
 *   h.tap(EmulatorHarness.SOFT_LEFT);       // as the device's left soft key; '5' for key 5
 *   int menu = h.getInt("currentMenu");     // any GameCanvas static; call("name", args) for methods
 *   int[] argb = h.frame();                 // last painted frame, h.width() x h.height()
 *   EmulatorHarness again = h.restart();    // a new start on the same record stores
 * </pre>
 */
public final class EmulatorHarness {
    /**
     * These negative codes stand for the navigation and soft keys; a digit key is passed as its
     * char, so '5' arrives as 53.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final Common emulator;
    private final MIDlet midlet;
    // one MIDlet runs at a time, and MicroEmulator keeps one device (and display) for all starts
    private static final Object paintLock = new Object();
    /**
     * Created at the first paint, at the device's full size.
     */
    private static J2SEMutableImage screen;
    private static int[] lastFrame;
    /**
     * Volatile because the test thread polls it while the painting thread increments it;
     * paintFrame is its only writer.
     */
    private static volatile int frames;
    /**
     * Set by the first construction, so the system class loader option is passed only once per
     * JVM.
     */
    private static boolean started;

    static {
        // MicroEmulator logs every class it loads; only its errors are shown
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if (event.getLevel() == LoggingEvent.ERROR) {
                    System.err.println(event.getMessage());
                    if (event.getThrowable() != null) {
                        event.getThrowable().printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A null stores argument leaves the record stores that MicroEmulator creates from --rms
     * memory.
     */
    private EmulatorHarness(RecordStoreManager stores, String... args) {
        // the context Headless builds, with a display that paints like the Swing one
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new DisplayComponent() {
                // Listener registration is ignored, because paintFrame is called directly on each
                // request.
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    // Null until the first repaint request has been painted.
                    return screen;
                }

                public void repaintRequest(int x, int y, int w, int h) {
                    // The painting is done on the calling thread before the request returns.
                    paintFrame(x, y, w, h);
                }
            };
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are read through the current MIDlet's class, so each start uses its
                // own class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Every platform request is refused.
                return false;
            }
        };
        emulator = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        if (!started) {
            params.addAll(Arrays.asList("--appclassloader", "system"));
        }
        started = true;
        params.addAll(Arrays.asList(args));
        // The MIDlet class name comes after every option, including the extra args.
        params.add("Tekken2D");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (stores != null) {
            // Set after initParams and before initMIDlet, so the MIDlet that starts opens the
            // handed-over stores.
            emulator.setRecordStoreManager(stores);
        }
        emulator.initMIDlet(true);
        // Captured right after the start; later calls all go through this MIDlet, even after
        // another start has replaced the current one.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet on empty record stores; args are extra MicroEmulator options. */
    public static EmulatorHarness start(String... args) {
        return new EmulatorHarness(null, args);
    }

    /**
     * Starts the MIDlet anew on this run's record stores, as after the user closed and reopened it:
     * MicroEmulator destroys the running MIDlet first and loads the game classes again.
     */
    public EmulatorHarness restart() {
        // No extra args are passed, so options such as --propertiesjad from the earlier start are
        // not repeated.
        return new EmulatorHarness(emulator.getRecordStoreManager());
    }

    /** destroyApp(true), as when the device closes the MIDlet. */
    public void stop() throws Exception {
        access().destroyApp(true);
    }

    /** pauseApp, as when a call comes in; {@link #resume()} is the following startApp. */
    public void pause() {
        access().pauseApp();
    }

    public void resume() throws Exception {
        access().startApp();
    }

    private MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet());
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** The GameCanvas class this run executes. */
    public Class<?> game() throws ClassNotFoundException {
        // Resolves GameCanvas through the MIDlet's own loader, which after the first start may
        // differ from the class the test was compiled against; the true flag also initialises it.
        return Class.forName("GameCanvas", true, midlet().getClass().getClassLoader());
    }

    // ---- keys, as the device's input method delivers them

    public void press(int keyCode) {
        access().getDisplayAccess().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        access().getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * Waits until the game takes keys again (inputLockFrames counts down the frames after a scene switch
     * in which it drops them), presses the key, holds it for two frames and releases it.
     */
    public void tap(int keyCode) throws Exception {
        waitUntil("input", 10000, () -> getInt("inputLockFrames") == 0);
        press(keyCode);
        waitFrames(2);
        release(keyCode);
        // The two frames after the release keep the next tap a separate press.
        waitFrames(2);
    }

    // ---- game state

    /** A static field of GameCanvas (or of obj's class for the three-argument form). */
    public Object get(String field) throws Exception {
        return get(null, field);
    }

    public int getInt(String field) throws Exception {
        // The value is read as a Number, so byte, short, int and long fields all work; a field
        // that holds null or a non-number throws.
        return ((Number) get(field)).intValue();
    }

    public Object get(Object obj, String field) throws Exception {
        return field(obj, field).get(obj);
    }

    public void set(String field, Object value) throws Exception {
        field(null, field).set(null, value);
    }

    private Field field(Object obj, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field f = (obj == null ? game() : obj.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static GameCanvas method by name (the first one of that name and arity). */
    public Object call(String name, Object... args) throws Exception {
        // getDeclaredMethods returns methods in no fixed order, so when two methods share a name
        // and argument count it is open which one runs.
        for (Method m : game().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // The receiver is null, so an instance method throws NullPointerException here.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The current scene (gameState). */
    public int scene() throws Exception {
        return getInt("gameState");
    }

    public void waitScene(int scene, long timeoutMs) throws Exception {
        waitUntil("scene " + scene, timeoutMs, () -> scene() == scene);
    }

    public void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the deadline, so one that holds returns even after the
        // time is up; it is polled every 20 ms.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // The message names the current scene, which shows where the game stalled.
                throw new AssertionError("timed out waiting for " + what + " (scene " + scene() + ")");
            }
            Thread.sleep(20);
        }
    }

    // ---- frames

    public void waitFrames(int n) throws Exception {
        // Counts from the value at call time: with frames at 100 and n = 2, it waits until 102
        // have been painted, for at most 10 s whatever n is.
        int target = frames + n;
        waitUntil(n + " frames", 10000, () -> frames >= target);
    }

    /** The ARGB pixels of the last painted frame (a copy), or null before the first one. */
    public int[] frame() {
        synchronized (paintLock) {
            // A clone, so callers cannot alter the array that the painting thread replaces.
            return lastFrame == null ? null : lastFrame.clone();
        }
    }

    public static int width() {
        return DeviceFactory.getDevice().getDeviceDisplay().getFullWidth();
    }

    public static int height() {
        return DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
    }

    // called on the event thread while the game waits in serviceRepaints, as the Swing display does
    private static void paintFrame(int x, int y, int w, int h) {
        synchronized (paintLock) {
            if (screen == null) {
                // Sized from the device display's full width and height.
                screen = new J2SEMutableImage(width(), height());
            }
            java.awt.Graphics g = screen.getImage().getGraphics();
            ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, x, y, w, h);
            g.dispose();
            lastFrame = ((java.awt.image.BufferedImage) screen.getImage()).getRGB(0, 0, width(), height(), null, 0, width());
        }
        // Incremented after the lock is released; waitFrames compares against this count.
        frames++;
    }
}
