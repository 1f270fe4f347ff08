package ObdaRel;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game as MicroEmulator's headless host does: the MIDlet is loaded by the host's MIDlet
 * class loader, keys go through the host's display, and each frame is one paint of the canvas.
 * The game's classes are the loader's own, so their fields are reached by name.
 */
final class GameHost {
    /**
     * These are negative codes for the navigation and soft keys as the host's display passes them
     * on. Digit keys are sent as their characters instead.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /**
     * This is static, so one emulator serves the whole JVM run. Its in-memory record stores
     * therefore outlive one MIDlet and carry into the next start.
     */
    private static Common common;
    final MIDlet midlet;
    final Canvas canvas;
    /**
     * This off-screen surface has the same 240x320 size the host is given below.
     */
    private final Graphics graphics = Image.createImage(240, 320).getGraphics();

    private GameHost(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the MIDlet; a second start in the same run keeps the first one's record stores. */
    static GameHost start() throws Exception {
        if (common == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, so it is read reflectively.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            common = (Common) emulator.get(headless);
            // "--rms memory" keeps record stores in memory only, so nothing survives the JVM. The
            // 240 320 device size matches the frames the test paints.
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                    "ObdaRel.GameMidlet")), new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        // The running MIDlet is remembered so that the wait below holds out for a new instance
        // instead of returning the old one.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        common.initMIDlet(false);
        MIDlet midlet = previous;
        // It waits up to 100 × 50 ms = 5 s for a new MIDlet whose current screen is a Canvas. If
        // that runs out, the cast below fails.
        for (int wait = 0; wait < 100 && (midlet == previous || !(Display.getDisplay(midlet).getCurrent() instanceof Canvas));
                wait++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        GameHost host = new GameHost(midlet, (Canvas) Display.getDisplay(midlet).getCurrent());
        // The frames are driven by the test: the canvas's own loop is ended.
        host.stopLoop();
        return host;
    }

    /** Starts the game and takes it through the music prompt, loading and splashes to the main menu. */
    static GameHost toMainMenu() throws Exception {
        GameHost host = start();
        // The first frame shows the music prompt, which FIRE answers.
        host.frame();
        host.press(FIRE);
        host.framesUntil(51);
        return host;
    }

    void frame() throws Exception {
        // paint is looked up on the canvas's runtime class, since that class belongs to the MIDlet
        // loader.
        Method paint = canvas.getClass().getMethod("paint", Graphics.class);
        // The clip is reset before every paint, so each frame starts with the full screen whatever
        // the last paint left.
        graphics.setClip(0, 0, 240, 320);
        paint.invoke(canvas, graphics);
    }

    /** Frames until the game reaches state; fails after 20 s: loading and splashes take real time. */
    void framesUntil(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Each frame is followed by 5 ms, so steps driven by real time can advance.
        while (state() != state) {
            assertTrue("state " + state + " not reached in 20 s, still " + state(), System.currentTimeMillis() < end);
            frame();
            Thread.sleep(5);
        }
    }

    /** Frames from a race's loading to the end of the start lights, when the player can drive. */
    void raceUntilGreen() throws Exception {
        framesUntil(2);
        long end = System.currentTimeMillis() + 20000;
        while (getInt("countdownTimer") > 0 || getInt("startDelay") < 2) {
            assertTrue("the start lights did not turn green in 20 s", System.currentTimeMillis() < end);
            frame();
        }
    }

    /**
     * Ends the race in place: the player is on the last lap with the start/finish line just
     * ahead, and crosses it on the next frame; then frames until the car has stopped and the
     * results show.
     */
    void finishRace(int place) throws Exception {
        ((int[]) get("lapCount"))[0] = getInt("maxLaps");
        // Slot 29 becomes an object of type 2 placed 20 × 16 + 8 = 328 ahead of the player at
        // relative depth 20. Speed 40 carries the car to it on the next frame.
        int[] distance = (int[]) get("distance");
        ((int[]) get("objectType"))[29] = 2;
        distance[29] = distance[0] + 20 * 16 + 8;
        ((int[]) get("relativeZ"))[29] = 20;
        ((int[]) get("speed"))[0] = 40;
        set("playerPosition", place);
        frame();
        // The car gets up to 20 frames to stop, and the extra frame after that paints the results.
        for (int frame = 0; frame < 20 && ((int[]) get("speed"))[0] > 0; frame++) {
            frame();
        }
        frame();
    }

    /** Another screen comes to the front: the host hides the canvas (its onHide takes a while). */
    void hide() throws Exception {
        Display.getDisplay(midlet).setCurrent(new Form(""));
        waitFor("paused", false);
    }

    /** The canvas comes back, and its own loop starts. */
    void show() throws Exception {
        Display.getDisplay(midlet).setCurrent(canvas);
        waitFor("paused", true);
    }

    /** Ends the canvas's own loop, so that the test drives the frames again. */
    void stopLoop() throws Exception {
        set("threadOwner", null);
        // The 100 ms lets the running loop leave before the test paints frames itself.
        Thread.sleep(100);
    }

    /**
     * This gives up quietly after 300 × 10 ms = 3 s, so callers check the state themselves.
     */
    private void waitFor(String name, Object value) throws Exception {
        for (int wait = 0; wait < 300 && !value.equals(get(name)); wait++) {
            Thread.sleep(10);
        }
    }

    /** Runs the canvas's own loop on this thread, as the host's thread would, until it ends. */
    void runLoop() throws Exception {
        set("threadOwner", Thread.currentThread());
        ((Runnable) canvas).run();
    }

    void frames(int count) throws Exception {
        for (int frame = 0; frame < count; frame++) {
            frame();
        }
    }

    /** A key pressed for one frame, through the host's display. */
    void press(int keyCode) throws Exception {
        hold(keyCode);
        frame();
        release(keyCode);
        frame();
    }

    void pressAll(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** The host hands keys to the canvas on its event thread: these wait until it has. */
    void hold(int keyCode) throws Exception {
        set("keyPressed", 0);
        // keyPressed was cleared just above, so this wait sees the event thread's write for this
        // key, not an earlier one. It waits at most 200 × 5 ms = 1 s.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        for (int wait = 0; wait < 200 && getInt("keyPressed") == 0; wait++) {
            Thread.sleep(5);
        }
    }

    void release(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        // keyState returns to 0 once the release has reached the canvas. The wait is also capped
        // at 1 s.
        for (int wait = 0; wait < 200 && getInt("keyState") != 0; wait++) {
            Thread.sleep(5);
        }
    }

    int state() throws Exception {
        return (Integer) get("state");
    }

    /** A field of the canvas, its base class, or a static field of a game class: "Class.field". */
    Object get(String name) throws Exception {
        // owner gives {target, field}, and the target is null for a static field.
        Object[] owner = owner(name);
        return ((Field) owner[1]).get(owner[0]);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        Object[] owner = owner(name);
        ((Field) owner[1]).set(owner[0], value);
    }

    Object call(String name, Object... arguments) throws Exception {
        return invoke(canvas, name, arguments);
    }

    /** Calls a method of target's class or its superclasses by name and argument count. */
    static Object invoke(Object target, String name, Object... arguments) throws Exception {
        // The first method with a matching name and argument count wins, so overloads with the
        // same count are not told apart.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == arguments.length) {
                    method.setAccessible(true);
                    return method.invoke(target, arguments);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of target's own class. */
    static Object field(Object target, String name) throws Exception {
        // Unlike owner, this does not search superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    Class<?> gameClass(String simpleName) throws ClassNotFoundException {
        // The class must come from the canvas's loader. The same name in the test's loader is a
        // separate class with its own static fields.
        return Class.forName("ObdaRel." + simpleName, true, canvas.getClass().getClassLoader());
    }

    private Object[] owner(String name) throws Exception {
        Object target = canvas;
        Class<?> type = canvas.getClass();
        int dot = name.indexOf('.');
        // "track.x" reads the canvas's track object. Any other prefix names a game class whose
        // static field is read with a null target.
        if (dot > 0) {
            String owner = name.substring(0, dot);
            name = name.substring(dot + 1);
            if (owner.equals("track")) {
                Field track = type.getDeclaredField("track");
                track.setAccessible(true);
                target = track.get(canvas);
                type = target.getClass();
            } else {
                target = null;
                type = gameClass(owner);
            }
        }
        // Superclasses are searched so that fields of the canvas's base class are reached by a
        // plain name.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return new Object[] {target, field};
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new NoSuchFieldException(name);
    }
}
