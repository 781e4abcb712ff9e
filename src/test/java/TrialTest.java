/*
 * Runs the MIDlet as a trial by adding demo JAD properties, then drives its menus through Phone
 * and checks GameCore's state, its menu and message fields, store 2's first record and the URLs
 * gathered in Phone.requests. Store 2 holds the plays left once play begins, and store 1 is seeded
 * with a career save where a test needs saved progress. Each test starts its own Phone and stops
 * it in finally, so the next start finds no game loop still running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The trial: its limits stay in force, each test begins behind them. */
public class TrialTest {
    private static final int PLAY = 570360340;
    private static final int CAREER = 570360190;
    private static final int ENDLESS = 570360191;
    private static final int NO = 570360354;
    private static final String URL = "http://localhost/buy";

    /**
     * Phone.requests is static and shared by every Phone, so it is emptied before each test; a URL
     * left from an earlier test would fail yesExitsOpening's exact list comparison or the isEmpty
     * check.
     */
    @Before
    public void forgetRequests() {
        synchronized (Phone.requests) {
            Phone.requests.clear();
        }
    }

    /**
     * Every trial gets the enabling flag, Wap type 2 and the demo URL; any limits are appended
     * after them as further "Name: value" lines.
     */
    private static String[] demo(String... limits) {
        List<String> properties = new ArrayList<String>(Arrays.asList("Glu-Demo-Enabled: true", "Glu-Wap-Type: 2",
                "Glu-Demo-URL: " + URL, "Glu-Test-Localisation: true"));
        properties.addAll(Arrays.asList(limits));
        return properties.toArray(new String[0]);
    }

    /** From the main menu into a new career, up to the staff choice's answer. */
    private static void startCareer(Phone phone) throws Exception {
        phone.choose(PLAY);
        assertTrue("the play menu", phone.reaches(19, 5000));
        phone.choose(CAREER);
        assertTrue("the intro", phone.reaches(21, 5000));
        phone.press(Phone.FIRE);
        assertTrue("the staff choice", phone.reaches(22, 5000));
        // The second FIRE answers the staff choice; callers then wait for the limits screen (41)
        // or, with no plays left, the expiry (43).
        phone.press(Phone.FIRE);
    }

    /** From the limits screen into play. */
    private static void play(Phone phone) throws Exception {
        phone.press(Phone.FIRE);
        assertTrue("the level's intro", phone.reaches(103, 15000));
        assertTrue("play", phone.pressUntil(Phone.FIRE, 104, 10000));
    }

    /** A career save (store 1) whose furthest level is world 1, level 2. */
    private static byte[][] savedAtLevel2() {
        // Zero except at three offsets; it goes in slot 1 while slot 0 stays null, since
        // Phone.start creates a store only for non-null entries.
        byte[] save = new byte[160];
        save[3] = 1;
        save[15] = 1;
        save[19] = 2;
        return new byte[][] {null, save};
    }

    @Test
    public void theTrialShowsItsLimitsEndsAtTheTimeLimitAndItsUpgradeOpensTheDemoUrl() throws Exception {
        Phone phone = Phone.start(demo("Glu-Demo-Time-Limit: 2000"));
        try {
            phone.toMainMenu();
            // selected() reads the id under the cursor, so FIRE below opens the demo entry's
            // upgrade prompt.
            assertEquals("the demo entry comes first", -3, phone.selected());
            assertEquals("570360408", ((Object[]) ((Object[]) phone.get("currentMenu"))[3])[0]);
            phone.press(Phone.FIRE);
            assertTrue("the upgrade prompt", phone.reaches(40, 5000));
            phone.choose(NO);
            assertTrue("no returns to the main menu", phone.reaches(18, 5000));
            phone.choose(PLAY);
            assertTrue(phone.reaches(19, 5000));
            // Choosing endless leaves the state at 19 with the cursor still on it, so UP moves
            // back to Career before FIRE.
            phone.choose(ENDLESS);
            assertEquals("no endless mode in a trial", 19, phone.state());
            phone.press(Phone.UP);
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(21, 5000));
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(22, 5000));
            phone.press(Phone.FIRE);
            assertTrue("the limits screen", phone.reaches(41, 5000));
            play(phone);
            // When the time limit ends play, FIRE leads to the upgrade prompt, where yes must exit
            // and request only the demo URL.
            assertTrue("the time limit ends play", phone.reaches(43, 10000));
            phone.press(Phone.FIRE);
            assertTrue("the upgrade prompt", phone.reaches(40, 5000));
            assertTrue("yes exits and opens the URL", phone.yesExitsOpening(URL));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aPlayIsCountedOncePerSessionAndTheSpentTimeStaysSpent() throws Exception {
        Phone phone = Phone.start(demo("Glu-Demo-Play-Limit: 3", "Glu-Demo-Time-Limit: 1000"));
        try {
            phone.toMainMenu();
            startCareer(phone);
            assertTrue(phone.reaches(41, 5000));
            play(phone);
            assertArrayEquals("plays left in store 2", new byte[] {2}, Phone.record(2));
            assertTrue(phone.reaches(43, 10000));
            // RIGHT_SOFT on the expiry screen returns to the main menu, where FIRE in the first
            // test gave the upgrade prompt.
            phone.press(Phone.RIGHT_SOFT);
            assertTrue("back to the main menu", phone.reaches(18, 5000));
            startCareer(phone);
            assertTrue(phone.reaches(41, 5000));
            // One FIRE on the limits screen: the time already spent runs out again, and the second
            // session does not lower the count.
            phone.press(Phone.FIRE);
            assertTrue("the time limit stays spent", phone.reaches(43, 10000));
            assertArrayEquals("counted once", new byte[] {2}, Phone.record(2));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void withNoPlaysLeftTheExpiryComesBeforePlay() throws Exception {
        // Slot 2 starts holding 0, so no plays remain before the first career.
        Phone phone = Phone.start(new byte[][] {null, null, {0}}, demo("Glu-Demo-Play-Limit: 3"));
        try {
            phone.toMainMenu();
            startCareer(phone);
            assertTrue("the expiry message", phone.reaches(43, 5000));
            assertEquals("570360382", phone.get("msgText"));
            phone.press(Phone.FIRE);
            assertTrue("the upgrade prompt", phone.reaches(40, 5000));
            phone.choose(NO);
            // Here no exits as well; the half-second wait lets a late platformRequest reach
            // requests before checking it stayed empty.
            assertTrue("no exits too", phone.reaches(48, 5000));
            Thread.sleep(500);
            assertTrue(Phone.requests.isEmpty());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theLevelLimitEndsPlayPastItAndNoLimitsMeanOneLevel() throws Exception {
        // With no limits the trial allows one level, so the saved level 2 gives the expiry (43)
        // instead of play.
        Phone phone = Phone.start(savedAtLevel2(), demo());
        try {
            phone.toMainMenu();
            phone.choose(PLAY);
            assertTrue(phone.reaches(19, 5000));
            phone.choose(CAREER);
            assertTrue("the level select", phone.reaches(24, 5000));
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(41, 5000));
            phone.press(Phone.FIRE);
            assertTrue("level 2 is past the one level", phone.reaches(43, 15000));
        } finally {
            phone.stop();
        }
        // A game limit of 2 lets the same level reach its intro (103) and stay there half a second
        // later, with no expiry cutting in.
        phone = Phone.start(savedAtLevel2(), demo("Glu-Demo-Game-Limit: 2"));
        try {
            phone.toMainMenu();
            phone.choose(PLAY);
            assertTrue(phone.reaches(19, 5000));
            phone.choose(CAREER);
            assertTrue(phone.reaches(24, 5000));
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(41, 5000));
            phone.press(Phone.FIRE);
            assertTrue("level 2 is within the limit", phone.reaches(103, 15000));
            Thread.sleep(500);
            assertEquals(103, phone.state());
        } finally {
            phone.stop();
        }
    }
}
