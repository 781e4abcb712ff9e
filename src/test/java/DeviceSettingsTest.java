/*
 * Starts the game under the Phone harness with JAD attributes and checks what each one changes:
 * custom key codes and key translation, swapped soft keys, the two key-release policies, a cut
 * screen height with a back buffer, the frame delay, the idle pause and the exit key. Each test
 * starts its own Phone, drives it by key presses, waits on state numbers with reaches and reads
 * game fields by name. Its finally block stops the phone, so the next test starts fresh. hold and
 * release send the raw press and release separately, so a key can stay down across sleeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The device settings a JAD gives. */
public class DeviceSettingsTest {
    /**
     * Sends only the press through the MIDlet bridge's display access; the key stays down until
     * release sends the matching release.
     */
    private static void hold(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    /**
     * The other half of hold. Each hold needs one release, or the game keeps the key down.
     */
    private static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** A career save (store 1), so that Play, Career opens the level select. */
    private static byte[][] saved() {
        byte[] save = new byte[160];
        // Same layout as EndlessTest.progress: byte 3 set to 1, world 1 at byte 15 and level 1 at
        // byte 19.
        save[3] = 1;
        save[15] = 1;
        save[19] = 1;
        // Index 0 is the settings store, left null so no settings record exists; index 1 is the
        // career store.
        return new byte[][] {null, save};
    }

    /** Holds down, releases another key, and tells whether down still repeats after that. */
    private static boolean downRepeatsAfterAnotherKeyIsReleased(Phone phone) throws Exception {
        // The 300 ms sleep lets down take its first step before the other key comes into play.
        hold(Phone.DOWN);
        Thread.sleep(300);
        phone.press(Phone.POUND);
        // The cursor is sampled after the pound press, so only moves in the following second count
        // as repeats.
        int cursor = phone.getInt("cursor");
        Thread.sleep(1000);
        boolean moved = phone.getInt("cursor") != cursor;
        // Down is released whatever the result, so no key stays held when this returns.
        release(Phone.DOWN);
        return moved;
    }

    @Test
    public void theJadsKeyCodesWorkTheMenus() throws Exception {
        // Each attribute maps a role to a key code; Glu-Key-Trans pairs -10 with -2, and the test
        // expects -10 to act as down.
        Phone phone = Phone.start("Glu-Left-Key-Code: -21", "Glu-Right-Key-Code: -22", "Glu-Back-Key-Code: -8",
                "Glu-Key-Trans: -10 -2");
        try {
            phone.toMainMenu();
            // -8 is the back code just set, so on the main menu it opens the quit dialog, state
            // 40.
            phone.press(-8);
            assertTrue("back asks to quit", phone.reaches(40, 5000));
            phone.press(-22);
            assertTrue("the right soft key goes back", phone.reaches(18, 5000));
            // The menu opens on 570360166, EndlessTest's PLAY; one step down must land on
            // 570360167, FrontEndTest's HIGH_SCORES.
            int first = phone.selected();
            phone.press(-10);
            assertEquals("translated to down", 570360167, phone.selected());
            assertEquals(570360166, first);
            // With high scores selected, the left soft key -21 opens it, state 30, as the high
            // score tests reach it.
            phone.press(-21);
            assertTrue("the left soft key selects", phone.reaches(30, 5000));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void softkeyReverseSwapsTheSoftKeys() throws Exception {
        // With the soft keys swapped, the left one acts as back on the main menu and the right one
        // answers the quit dialog, which is on no.
        Phone phone = Phone.start("Glu-Softkey-Reverse: true");
        try {
            phone.toMainMenu();
            phone.press(Phone.LEFT_SOFT);
            assertTrue("the left soft key goes back", phone.reaches(40, 5000));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue("the right soft key selects no", phone.reaches(18, 5000));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aBadKeyTransTokenLeavesTheTableUnset() throws Exception {
        // The second pair ends in the word down, which is not a number, so the whole table stays
        // unset, not only that pair.
        Phone phone = Phone.start("Glu-Key-Trans: -10 -2 -11 down");
        try {
            phone.toMainMenu();
            assertNull(phone.get("customKeyTable"));
            int selected = phone.selected();
            phone.press(-10);
            // With no table, -10 is an unknown key: the selection and the main menu state both
            // stay.
            assertEquals(selected, phone.selected());
            assertEquals(18, phone.state());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void releasingAKeyKeepsOtherKeysHeldUnlessReleaseAllKeys() throws Exception {
        // Two phones in turn compare the default with Glu-Release-All-Keys on the same saved
        // career; the first is stopped in its finally before the second starts.
        Phone phone = Phone.start(saved());
        try {
            phone.toLevelSelect();
            assertTrue(downRepeatsAfterAnotherKeyIsReleased(phone));
        } finally {
            phone.stop();
        }
        phone = Phone.start(saved(), "Glu-Release-All-Keys: true");
        try {
            phone.toLevelSelect();
            assertTrue(!downRepeatsAfterAnotherKeyIsReleased(phone));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void clearAllKeysStopsAHeldKeyRepeating() throws Exception {
        // Down steps once on its press; with Glu-Clear-All-Keys its repeats never come, though it
        // stays held for 1.3 s.
        Phone phone = Phone.start(saved(), "Glu-Clear-All-Keys: true");
        try {
            phone.toLevelSelect();
            int cursor = phone.getInt("cursor");
            hold(Phone.DOWN);
            Thread.sleep(300);
            // 300 ms is under the half-second repeat delay, so only the press's own step shows.
            assertEquals("one step", cursor + 1, phone.getInt("cursor"));
            Thread.sleep(1000);
            release(Phone.DOWN);
            assertEquals("no repeat", cursor + 1, phone.getInt("cursor"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theCanvasVarianceAndTheDoubleBufferShapeTheScreen() throws Exception {
        // The variance is taken from the canvas height: a 320-pixel canvas gives a screenHeight of
        // 300, and the back buffer must take that height.
        Phone phone = Phone.start("Glu-Canvas-Variance: 20", "Glu-Use-Double-Buffer: true");
        try {
            phone.toMainMenu();
            Canvas canvas = (Canvas) phone.get("canvas");
            assertEquals(canvas.getHeight() - 20, phone.getInt("screenHeight"));
            Image buffer = (Image) phone.get("backBuffer");
            assertEquals(phone.getInt("screenHeight"), buffer.getHeight());
            int[] rgb = new int[buffer.getWidth() * buffer.getHeight()];
            buffer.getRGB(rgb, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
            // Counts pixels whose RGB part is not black, ignoring alpha; more than half lit shows
            // the menu was painted into the buffer.
            int lit = 0;
            for (int pixel : rgb) {
                lit += (pixel & 0xFFFFFF) != 0 ? 1 : 0;
            }
            assertTrue("the menu is painted into the buffer", lit > rgb.length / 2);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theMinimumDelaySetsTheFrameTime() throws Exception {
        Phone phone = Phone.start("Glu-Minimum-Delay: 300");
        try {
            phone.toMainMenu();
            long frame = ((Long) phone.get("lastTime")).longValue();
            // lastTime is read as the last frame's length; a 300 ms minimum puts it at 300 or
            // more, and the bound of 1000 catches a stall.
            assertTrue("frame " + frame, frame >= 300 && frame < 1000);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aFrameGapOverTheIdleThresholdPausesPlay() throws Exception {
        Phone phone = Phone.start("Glu-Idle-Threshold: 1000");
        try {
            phone.toCareerPlay();
            Thread.sleep(500);
            // Play is state 104; half a second of normal frames stays under the 1000 ms threshold.
            assertEquals("frames under the threshold", 104, phone.state());
            // Holding the MIDlet's lock for 1.5 s is how the test stalls frames past the
            // threshold, after which play must go to the pause menu, 39.
            synchronized (phone.midlet) {
                Thread.sleep(1500);
            }
            assertTrue("the pause menu", phone.reaches(39, 3000));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theWalkmanButtonEndsTheGame() throws Exception {
        Phone phone = Phone.start("Glu-Walkman-Button-Kill: true");
        try {
            phone.toMainMenu();
            // With the setting, -22 on the main menu goes straight to 48, the state FrontEndTest
            // reaches on answering yes to quit.
            phone.press(-22);
            assertTrue(phone.reaches(48, 3000));
            // Gives the exit time to run before stop.
            Thread.sleep(500);
        } finally {
            phone.stop();
        }
    }
}
