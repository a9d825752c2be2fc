import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game's JAD in MicroEmulator with no window, as Headless does, and drives the
 * GameScreen that the MIDlet creates. The game classes come from the emulator's MIDlet class
 * loader, so they are reached by name. The game thread is stopped after the start; the tests
 * then run frames themselves with updateGame and paint.
 */
public final class Phone {

    private static Common emulator;

    public final Object midlet;
    public final Object game;
    private final Image screen = Image.createImage(176, 220);

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        this.game = get(midlet, "game");
    }

    /** Starts the MIDlet on a phone with empty record stores. */
    public static Phone start() throws Exception {
        if (emulator != null) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        return restart();
    }

    /** Starts the MIDlet again, keeping the emulator and its record stores. */
    public static synchronized Phone restart() throws Exception {
        if (emulator == null) {
            emulator = (Common) get(new Headless(), "emulator");
            ArrayList params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            params.add(System.getProperty("game.jad", "target/Shooter3D.jad"));
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("MajorCarnage3DMidlet")) {
            throw new AssertionError("the MIDlet did not start: " + midlet);
        }
        return new Phone(midlet);
    }

    /** Waits, with the game thread running, until the title (-1) shows. */
    public Phone awaitTitle() throws Exception {
        for (int k = 0; k < 200 && state() != -1; k++) {
            Thread.sleep(50);
        }
        return this;
    }

    /** Ends the game thread that startApp started, so that the test runs the frames. */
    public Phone stopThread() throws Exception {
        Thread thread = (Thread) get(midlet, "gameThread");
        set("running", Boolean.FALSE);
        thread.join(5000);
        set("running", Boolean.TRUE);
        return this;
    }

    public int state() throws Exception {
        return i("stateCode");
    }

    public int i(String field) throws Exception {
        return ((Integer) get(game, field)).intValue();
    }

    public Object get(String field) throws Exception {
        return get(game, field);
    }

    public void set(String field, Object value) throws Exception {
        field(game.getClass(), field).set(game, value);
    }

    public Object call(String method, Object... args) throws Exception {
        for (Class c = game.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(game, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        if (e.getCause() instanceof Exception) {
                            throw (Exception) e.getCause();
                        }
                        throw (Error) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Runs n frames of dt milliseconds, each updated and painted as the game thread does. */
    public Phone frames(int n, int dt) throws Exception {
        for (int k = 0; k < n; k++) {
            call("updateGame", Integer.valueOf(dt));
            call("paint", screen.getGraphics());
        }
        return this;
    }

    /** Runs frames until the state is the one given, or fails after the limit. */
    public Phone until(int state, int maxFrames) throws Exception {
        for (int k = 0; k < maxFrames && state() != state; k++) {
            frames(1, 50);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + ", not " + state);
        }
        return this;
    }

    /** Presses and releases a key, with frames in between as a player's press lasts. */
    public Phone press(int key) throws Exception {
        call("keyPressed", Integer.valueOf(key));
        frames(2, 50);
        call("keyReleased", Integer.valueOf(key));
        frames(2, 50);
        return this;
    }

    /** The screen's pixel at x, y after the last frame. */
    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    private static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
