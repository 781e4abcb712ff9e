import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: starts the built MIDlet in MicroEmulator headless, as the host starts it, with a JAD
 * of the test's own, presses keys as the host does and reaches GameCore through the MIDlet's class
 * loader.
 */
final class Phone {
    /**
     * Negative codes for the game keys; -6 and -7 match the Glu-Left-Key-Code and
     * Glu-Right-Key-Code lines that every JAD written here carries.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * STAR and POUND send their characters' own codes.
     */
    static final int STAR = '*';
    static final int POUND = '#';

    /** The URLs the MIDlet has asked the host to open, through platformRequest. */
    static final List<String> requests = new ArrayList<String>();

    static {
        // Registered once, when the class loads, so it collects messages from every phone in the
        // JVM until a test clears the list. It keeps only the text after the prefix.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                String prefix = "the following URL: ";
                if (text != null && text.indexOf(prefix) >= 0) {
                    // Every reader and writer of requests locks on it.
                    synchronized (requests) {
                        requests.add(text.substring(text.indexOf(prefix) + prefix.length()));
                    }
                }
            }
        });
    }

    final MIDlet midlet;
    final Class<?> core;

    private Phone(MIDlet midlet) throws ClassNotFoundException {
        this.midlet = midlet;
        // GameCore comes from the MIDlet's loader, not the test's. A copy loaded by the test would
        // be another class with its own statics.
        this.core = midlet.getClass().getClassLoader().loadClass("GameCore");
    }

    /** Starts the MIDlet with the JAD properties given as "Name: value" lines. */
    static Phone start(String... properties) throws Exception {
        // Every slot is null, so no store is written beforehand.
        return start(new byte[4][], properties);
    }

    /**
     * Starts the MIDlet with the JAD properties given, its stores ("dogdash_" + slot) holding the
     * given first records beforehand (null: no store).
     */
    static Phone start(byte[][] records, String... properties) throws Exception {
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Game\nMIDlet-Vendor: Game developers\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Game, , DogDash\nGlu-Left-Key-Code: -6\nGlu-Right-Key-Code: -7\n");
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        // Kept so that the wait below can't mistake the previous phone's MIDlet for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // As Headless.main does, with the stores filled between the emulator's set-up and the start.
        Headless headless = new Headless();
        // Headless keeps its emulator private; reflection lets the start be split between
        // parameter set-up and MIDlet start.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(headless);
        // "--rms memory" keeps the stores in memory. The classes path is relative, so the tests
        // must run from the project directory.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath",
                new File("target/classes").getAbsolutePath(), "--propertiesjad", jad.getAbsolutePath(), "DogDash"));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        // Written after initParams has set up the record stores and before initMIDlet, so the
        // game's first read sees them. Each store gets one record, id 1.
        for (int slot = 0; slot < records.length; slot++) {
            if (records[slot] != null) {
                RecordStore store = RecordStore.openRecordStore("dogdash_" + slot, true);
                store.addRecord(records[slot], 0, records[slot].length);
                store.closeRecordStore();
            }
        }
        common.initMIDlet(true);
        // Polls every 20 ms for up to 10 s, for a MIDlet that is new and of class DogDash.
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

    /**
     * GameCore's fields are static; get(null) reads them.
     */
    private Field field(String name) throws Exception {
        Field f = core.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(name).get(null);
    }

    int getInt(String name) throws Exception {
        return field(name).getInt(null);
    }

    boolean getBoolean(String name) throws Exception {
        return field(name).getBoolean(null);
    }

    /** A static field of another of the game's classes, such as Board. */
    Object get(String className, String name) throws Exception {
        Field f = core.getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Calls one of GameCore's static methods. */
    Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = core.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    int state() throws Exception {
        return getInt("state");
    }

    /** Waits until GameCore.state is the given state; false after the timeout. */
    boolean reaches(int state, long millis) throws Exception {
        // Polls every 5 ms, so a state the game passes through between two polls is missed.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == state) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** Waits until the condition holds, checking every 50 ms. */
    static boolean until(long millis, Callable<Boolean> condition) throws Exception {
        // The condition is checked at least once, even with a zero timeout, and once more after
        // the deadline has passed.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** Presses and releases a key as the host does, once the frame that changed state is over. */
    void press(int code) throws Exception {
        press(code, 30);
    }

    /** Presses the key and holds it for the given time before its release. */
    void press(int code, long held) throws Exception {
        // Waits up to 2 s for redrawNeeded to clear, so the key lands after the frame that changed
        // state. After that it presses anyway.
        long end = System.currentTimeMillis() + 2000;
        while (getBoolean("redrawNeeded") && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // The same display gets the release: a press that exits leaves the host no current display.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(held);
        display.keyReleased(code);
        // Gives the loop time to handle the release before the next press or state check.
        Thread.sleep(120);
    }

    /** Presses the key until the given state is reached; false if it is not within the timeout. */
    boolean pressUntil(int code, int state, long millis) throws Exception {
        // Each press takes at least 150 ms, so the loop can overrun the deadline. The state is
        // checked once more at the end.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == state) {
                return true;
            }
            press(code);
        }
        return state() == state;
    }

    /** The text id (or other id) of the menu item the cursor is on. */
    int selected() throws Exception {
        // currentMenu[0] holds the item ids, and element 3 of currentMenu[1] is the cursor's index
        // into them.
        Object[] layout = (Object[]) get("currentMenu");
        return ((int[]) layout[0])[((int[]) layout[1])[3]];
    }

    /** Moves the menu cursor down onto the item with the given id and selects it. */
    void choose(int id) throws Exception {
        // Moves down at most 12 times; an item further below the cursor is not reached.
        for (int i = 0; i < 12 && selected() != id; i++) {
            press(DOWN);
        }
        if (selected() != id) {
            throw new AssertionError("no menu item " + id + " in state " + state());
        }
        press(FIRE);
    }

    /** Start-up as a user goes through it: answers no to sound, skips the splash frames. */
    void toMainMenu() throws Exception {
        // Before state 7 it first waits for the sound question (40).
        if (state() < 7 && !reaches(40, 10000)) {
            throw new AssertionError("no sound question, state " + state());
        }
        long end = System.currentTimeMillis() + 30000;
        int state;
        // FIRE is pressed only on the sound question and in states 9 to 14. 17 ends the loop as
        // well, but then 18 must follow within 5 s.
        while ((state = state()) != 17 && state != 18 && System.currentTimeMillis() < end) {
            if (state == 40 || state >= 9 && state <= 14) {
                press(FIRE);
            } else {
                Thread.sleep(20);
            }
        }
        if (!reaches(18, 5000)) {
            throw new AssertionError("no main menu, state " + state());
        }
    }

    /** Main menu, Play, Career: the level select (24) with saved progress, else the intro (21). */
    void toCareer() throws Exception {
        if (state() != 18) {
            toMainMenu();
        }
        choose(570360166);
        if (!reaches(19, 5000)) {
            throw new AssertionError("no play menu, state " + state());
        }
        choose(570360190);
    }

    /** A new career into play (104): the intro alert, the first staff, the level's intros. */
    void toCareerPlay() throws Exception {
        toCareer();
        if (!reaches(21, 5000) || !pressUntil(FIRE, 104, 20000)) {
            throw new AssertionError("no play, state " + state());
        }
    }

    /** With saved progress: the level select (24). */
    void toLevelSelect() throws Exception {
        toCareer();
        if (!reaches(24, 5000)) {
            throw new AssertionError("no level select, state " + state());
        }
    }

    /** Answers yes to the question on screen: true once the MIDlet has exited (48) and asked the host to open only the URL. */
    boolean yesExitsOpening(String url) throws Exception {
        choose(570360346);
        if (!reaches(48, 5000)) {
            return false;
        }
        // The host destroys the MIDlet a second after platformRequest.
        Thread.sleep(1500);
        synchronized (requests) {
            // Equal to a one-item list, so any other URL, or the same one twice, fails.
            return requests.equals(Arrays.asList(url));
        }
    }

    /** The first record of the game's store for the slot ("dogdash_" + slot), or null. */
    static byte[] record(int slot) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore("dogdash_" + slot, false);
            // Record ids start at 1, so this is the first record added to the store.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // A missing store or record, or any other failure, gives null.
            return null;
        }
    }

    /** Ends the game loop so the next phone starts alone. */
    void stop() throws Exception {
        field("loopThread").set(null, null);
        // Gives the loop time to see the cleared thread before another phone starts.
        Thread.sleep(200);
    }
}
