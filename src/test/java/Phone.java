import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built MIDlet in MicroEmulator headless, as the host starts it, with a JAD
 * of the test's own, and reaches its GameCore through the MIDlet's class loader.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Class core;

    private Phone(MIDlet midlet) throws ClassNotFoundException {
        this.midlet = midlet;
        this.core = midlet.getClass().getClassLoader().loadClass("GameCore");
    }

    /** Starts the MIDlet with the JAD properties given as "Name: value" lines. */
    static Phone start(String... properties) throws Exception {
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Game\nMIDlet-Vendor: Game developers\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Game, , DogDash\nGlu-Left-Key-Code: -6\nGlu-Right-Key-Code: -7\n");
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--appclasspath", new File("target/classes").getAbsolutePath(),
                "--propertiesjad", jad.getAbsolutePath(), "DogDash"});
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            if (now != null && now != before && now.getClass().getName().equals("DogDash")) {
                return new Phone(now);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Object get(String field) throws Exception {
        Field f = core.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    /** Waits until GameCore.state is the given state; false after the timeout. */
    boolean reaches(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == state) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Presses and releases a key as the host does, once the frame that changed state is over. */
    void press(int code) throws Exception {
        Field redraw = core.getDeclaredField("redrawNeeded");
        redraw.setAccessible(true);
        long end = System.currentTimeMillis() + 2000;
        while (redraw.getBoolean(null) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(30);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(120);
    }

    /** Presses the key until the given state is reached; false if it is not within the timeout. */
    boolean pressUntil(int code, int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == state) {
                return true;
            }
            press(code);
        }
        return state() == state;
    }

    /** Start-up as a user goes through it: answers the sound question, skips the splash. */
    void toMainMenu() throws Exception {
        if (!reaches(40, 10000)) {
            throw new AssertionError("no sound question, state " + state());
        }
        if (!pressUntil(FIRE, 18, 20000)) {
            throw new AssertionError("no main menu, state " + state());
        }
    }

    /** Ends the game loop so the next phone starts alone. */
    void stop() throws Exception {
        Field f = core.getDeclaredField("loaderThread");
        f.setAccessible(true);
        f.set(null, null);
    }
}
