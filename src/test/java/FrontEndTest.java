/*
 * Plays the front end as a user would from start-up: the language list, the main menu and its quit
 * dialog, both high score tables, options with sound and reset, help and about, the pause menu,
 * the host's suspend and resume, and when music plays. Each test starts a Phone, waits on state
 * numbers with reaches and picks items with choose by the ids kept here, which FrontEndRulesTest
 * reuses. pause and timerRuns first close the tutorial messages that would take the keys;
 * suspendAndResume and assertShown wait on the game's own paused and wasHidden flags. The join
 * helpers turn arrays into comma lists for one-line asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The front end's jobs, each driven from start-up as a phone user drives it. */
public class FrontEndTest {
    /**
     * Menu item ids; choose and selected work with these.
     */
    static final int HIGH_SCORES = 570360167;
    static final int OPTIONS = 570360180;
    static final int HELP = 570360181;
    static final int ABOUT = 570360182;
    static final int QUIT = 570360183;
    static final int SOUND = 570360168;
    static final int RESET = 570360175;
    static final int YES = 570360346;
    static final int RESUME = 570360184;
    static final int QUIT_GAME = 570360171;

    @Test
    public void theLanguageListSelectsTheTablePicked() throws Exception {
        // multi makes start-up stop on a language list, state 4.
        Phone phone = Phone.start("Glu-Locale: multi");
        try {
            assertTrue(phone.reaches(4, 10000));
            Object[] layout = (Object[]) phone.get("currentMenu");
            // Index 3 of currentMenu holds the item texts, here the two locale codes.
            assertEquals("en,fr", join((Object[]) layout[3]));
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(40, 5000));
            // Down then fire picks the second entry, so tableIndex is 1, and start-up goes on to
            // the dialog at 40.
            assertEquals(1, phone.getInt("tableIndex"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theMainMenuShowsItsItemsAndQuitAsksFirst() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toMainMenu();
            // Neither the demo entry nor the more-games link is offered without their settings.
            assertEquals("1,3,4,5,6,7", join((int[]) phone.get("contentOffsets")));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue("back asks to quit", phone.reaches(40, 3000));
            phone.press(Phone.FIRE);
            assertTrue("no stays", phone.reaches(18, 3000));
            phone.choose(QUIT);
            assertTrue(phone.reaches(40, 3000));
            phone.choose(YES);
            assertTrue("yes exits", phone.reaches(48, 3000));
            // Waits until the bridge's current MIDlet is no longer this phone's, which shows the
            // MIDlet was destroyed.
            assertTrue("the MIDlet is destroyed", Phone.until(5000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theHighScoresShowBothTablesOfFive() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toMainMenu();
            phone.choose(HIGH_SCORES);
            assertTrue(phone.reaches(30, 3000));
            phone.press(Phone.FIRE);
            assertTrue("the career table", phone.reaches(31, 3000));
            assertEquals(5, ((int[]) phone.get("listScores")).length);
            // assertEquals on two arrays compares references, so listScores must be the very
            // career array, not a copy.
            assertEquals(phone.get("careerScores"), phone.get("listScores"));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(30, 3000));
            phone.choose(570360188);
            assertTrue("the endless table", phone.reaches(32, 3000));
            assertEquals(phone.get("endlessScores"), phone.get("listScores"));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(30, 3000));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(18, 3000));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void optionsToggleSoundAndResetProgress() throws Exception {
        byte[] progress = new byte[160];
        progress[3] = 1;
        // Career progress in store 1 and a one-byte record in store 2 exist at start, so reset has
        // something to clear.
        Phone phone = Phone.start(new byte[][]{null, progress, {3}, null}, "Glu-Test-Localisation: true");
        try {
            phone.toMainMenu();
            phone.choose(OPTIONS);
            assertTrue(phone.reaches(33, 3000));
            assertFalse(phone.getBoolean("soundOn"));
            phone.press(Phone.FIRE);
            assertTrue(phone.getBoolean("soundOn"));
            // Test localisation shows ids, so the first item's text starts with SOUND's id and
            // then another id.
            assertTrue(join((Object[]) ((Object[]) phone.get("currentMenu"))[3]).startsWith("570360168 570360164,"));
            phone.choose(RESET);
            assertTrue(phone.reaches(40, 3000));
            phone.choose(YES);
            assertTrue("reset returns to the options", phone.reaches(33, 3000));
            // Reset deletes stores 1 and 2 and puts reachedWorld and reachedLevel back to 1.
            assertNull("career progress cleared", Phone.record(1));
            assertNull("demo plays cleared", Phone.record(2));
            assertEquals(1, phone.getInt("reachedWorld"));
            assertEquals(1, phone.getInt("reachedLevel"));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(18, 3000));
            // Store 0 was empty at start, so a record here was written on the way out of options.
            assertNotNull("the settings are written on leaving the options", Phone.record(0));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        Phone phone = Phone.start("Glu-Test-Localisation: true");
        try {
            phone.toMainMenu();
            phone.choose(HELP);
            assertTrue(phone.reaches(35, 3000));
            // The help text's first entry, shown as its id under test localisation.
            assertEquals("570360179", ((Object[]) phone.get("contentItems"))[0]);
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(18, 3000));
            phone.choose(ABOUT);
            assertTrue(phone.reaches(36, 3000));
            assertEquals("1.0.0", phone.get("midletVersion"));
            // Down scrolls first, so back is checked from a scrolled page.
            phone.press(Phone.DOWN);
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(18, 3000));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void thePauseMenuResumesOpensOptionsAndQuitsToTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toCareerPlay();
            assertTrue("the menu key pauses", pause(phone));
            phone.choose(RESUME);
            assertTrue(phone.reaches(104, 3000));
            assertTrue(pause(phone));
            phone.choose(OPTIONS);
            assertTrue(phone.reaches(33, 3000));
            // Reset is left out here, so only offset 0, the sound entry, stays.
            assertEquals("reset is hidden in the pause menu's options", "0",
                    join((int[]) phone.get("contentOffsets")));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(39, 3000));
            phone.choose(QUIT_GAME);
            assertTrue(phone.reaches(40, 3000));
            phone.choose(YES);
            assertTrue("quit goes to the main menu", phone.reaches(18, 3000));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aSuspendStopsSoundAndPlayComesBackThroughThePauseMenu() throws Exception {
        Phone phone = Phone.start();
        try {
            assertTrue(phone.reaches(40, 10000));
            // Down moves the start-up dialog to yes, as the sound test shows, so sound is on and
            // the splash music plays.
            phone.press(Phone.DOWN);
            phone.toMainMenu();
            assertNotNull("the splash music plays on", phone.get("audioPlayer"));
            // The host's own pause and resume, as when its window is minimised and restored.
            MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
            // pauseApp and startApp are called straight on the MIDlet through the bridge, unlike
            // suspendAndResume, which hides the canvas.
            host.pauseApp();
            assertNull("a suspend stops it", phone.get("audioPlayer"));
            host.startApp();
            assertShown(phone);
            assertEquals(18, phone.state());
            phone.toCareerPlay();
            // A hide during play must come back through the pause menu, not straight to play.
            suspendAndResume(phone);
            assertTrue("play returns through the pause menu", phone.reaches(39, 5000));
            phone.choose(RESUME);
            assertTrue(phone.reaches(104, 3000));
            // Tutorial messages hold the timer, so they are closed and the timer seen running
            // before the host pauses.
            assertTrue(timerRuns(phone));
            host.pauseApp();
            // The 100 ms sleep lets the pause take hold before the first sample; the value must
            // then stay put for 500 ms.
            Thread.sleep(100);
            Object timeLeft = phone.get("Board", "timeLeft");
            Thread.sleep(500);
            assertEquals("the level timer holds", timeLeft, phone.get("Board", "timeLeft"));
            host.startApp();
            assertTrue("play returns through the pause menu", phone.reaches(39, 5000));
            phone.choose(RESUME);
            assertTrue(phone.reaches(104, 3000));
            assertTrue("the timer runs again", timerRuns(phone));
        } finally {
            phone.stop();
        }
    }

    /** Closes the tutorial messages that hold the menu key, then presses it. */
    static boolean pause(Phone phone) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (phone.state() != 39 && System.currentTimeMillis() < end) {
            // Fire closes a visible message; otherwise the right soft key, the menu key in play,
            // is pressed. This repeats until state 39 or ten seconds pass.
            phone.press(phone.getBoolean("dialogVisible") ? Phone.FIRE : Phone.RIGHT_SOFT);
        }
        // A timeout returns false rather than failing here, so the caller's assert gives the
        // message.
        return phone.state() == 39;
    }

    /** Closes the tutorial messages, which hold the level timer; true once the timer runs. */
    static boolean timerRuns(Phone phone) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass either closes a message or samples timeLeft 300 ms apart; a drop shows the
            // timer runs, and ten seconds without one give false.
            if (phone.getBoolean("dialogVisible")) {
                phone.press(Phone.FIRE);
            } else {
                int timeLeft = (Integer) phone.get("Board", "timeLeft");
                Thread.sleep(300);
                if ((Integer) phone.get("Board", "timeLeft") < timeLeft) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The host hides the canvas behind another screen, then shows it again. */
    static void suspendAndResume(Phone phone) throws Exception {
        Display display = Display.getDisplay(phone.midlet);
        Displayable canvas = display.getCurrent();
        // A blank Form as the current screen hides the canvas, and the game must set paused;
        // putting the same canvas back shows it again.
        display.setCurrent(new Form(""));
        assertTrue("hidden", Phone.until(3000, () -> phone.getBoolean("paused")));
        display.setCurrent(canvas);
        assertShown(phone);
    }

    /** Waits for the loop's first frame after a resume, which drops the keys pressed before it. */
    static void assertShown(Phone phone) throws Exception {
        // wasHidden stays true until the loop's first frame after showing; waiting on it keeps
        // later key presses from being dropped.
        assertTrue("shown, and the loop runs again", Phone.until(3000, () -> !phone.getBoolean("wasHidden")));
    }

    @Test
    public void soundPlaysOnTheSplashWhenOnAndNotWhenOff() throws Exception {
        // Two phones in turn: down then fire on the start-up dialog means yes, fire alone means
        // no.
        Phone on = Phone.start();
        try {
            assertTrue(on.reaches(40, 10000));
            on.press(Phone.DOWN);
            on.press(Phone.FIRE);
            assertTrue("yes turns sound on", on.reaches(9, 3000));
            assertTrue(on.getBoolean("soundOn"));
            assertNotNull("the header sound's player", on.get("audioPlayer"));
            // Fire is pressed until state 14 within 10 s, which holds only if a player that cannot
            // play is skipped and not waited on.
            assertTrue("a player that cannot play is skipped", on.pressUntil(Phone.FIRE, 14, 10000));
            on.toCareerPlay();
            // Play holds no player; quitting to the main menu must start the menu music's.
            assertNull("no music in play", on.get("audioPlayer"));
            assertTrue(pause(on));
            on.choose(QUIT_GAME);
            on.choose(YES);
            assertTrue(on.reaches(18, 3000));
            assertNotNull("the menu music's player", on.get("audioPlayer"));
        } finally {
            on.stop();
        }
        Phone off = Phone.start();
        try {
            assertTrue(off.reaches(40, 10000));
            off.press(Phone.FIRE);
            assertTrue("no turns sound off", off.reaches(9, 3000));
            assertFalse(off.getBoolean("soundOn"));
            assertTrue(off.pressUntil(Phone.FIRE, 14, 10000));
            // With sound off no player is held, even on the splash.
            assertNull(off.get("audioPlayer"));
        } finally {
            off.stop();
        }
    }

    /**
     * Joins each element's toString with commas and no spaces; an empty array gives an empty
     * string.
     */
    static String join(Object[] items) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            out.append(i > 0 ? "," : "").append(items[i]);
        }
        return out.toString();
    }

    /**
     * The same for int arrays, which the Object[] form cannot take.
     */
    static String join(int[] items) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            out.append(i > 0 ? "," : "").append(items[i]);
        }
        return out.toString();
    }
}
