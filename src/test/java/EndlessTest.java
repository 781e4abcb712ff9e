/*
 * Drives endless mode from the menus through play to its score table, and checks its parts one by
 * one: world, difficulty and staff choice, five lives, the pacing of arrivals, and the endless
 * table and its saving. Tests start a Phone, sometimes with records for stores 0 to 3, pick menu
 * items with choose and keys with press, and wait on state numbers. Some tests reach into game
 * classes by name through the core's class loader, to set static fields or call Board.update
 * directly, so pacing can be checked without waiting on real arrivals. progress builds a career
 * record, and endlessTable reads a settings record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Job 12, endless mode: world, difficulty and staff choice, play with lives, the endless table. */
public class EndlessTest {
    /**
     * Menu item ids passed to choose and compared with selected.
     */
    static final int PLAY = 570360166;
    static final int ENDLESS = 570360191;
    static final int HARD = 570360196;

    @Test
    public void endlessRunsFromTheReachedWorldToTheEndlessTable() throws Exception {
        // progress(3, 2) makes world 3 the furthest reached; test localisation shows text as its
        // id, which the name check below reads.
        Phone phone = Phone.start(new byte[][] {null, progress(3, 2), null, null}, "Glu-Test-Localisation: true");
        try {
            phone.toMainMenu();
            phone.choose(PLAY);
            assertTrue(phone.reaches(19, 3000));
            phone.choose(ENDLESS);
            assertTrue("world select", phone.reaches(20, 3000));
            // The cursor counts from zero, so 2 is the third world.
            assertEquals("it opens on the furthest world", 2, phone.getInt("cursor"));
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            Thread.sleep(300);
            // Down moves to world 4, beyond the reached one, so fire is refused and the state
            // stays 20.
            assertEquals("world 4 is not reached", 20, phone.state());
            phone.press(Phone.UP);
            phone.press(Phone.FIRE);
            assertTrue("difficulty", phone.reaches(23, 3000));
            phone.choose(HARD);
            assertTrue("staff choice", phone.reaches(22, 3000));
            // Right picks the second staff, whose name id the table entry carries at the end.
            phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);
            assertTrue("the level's intro", phone.reaches(103, 20000));
            phone.press(Phone.FIRE);
            assertTrue("play", phone.reaches(104, 3000));
            assertEquals(3, phone.getInt("worldNum"));
            // assertSame, not equals: Board must pace from the very table object that the hard
            // difficulty picks.
            assertSame("hard paces by table C", phone.get("difficultyTableC"), phone.get("Board", "paceTable"));
            // Lives left are maxLives less lostCount.
            assertEquals("five lives", 5, phone.getInt("maxLives") - phone.getInt("lostCount"));
            phone.press(Phone.LEFT_SOFT);
            assertTrue("the shop key opens the shop", phone.reaches(110, 3000));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue("back to play", phone.reaches(104, 3000));
            // Alternates the 0 and 1 keys, with pauses for the game to act, until a pet is served
            // and the bank rises, or a minute passes.
            long end = System.currentTimeMillis() + 60000;
            while (phone.getInt("bank") == 0 && System.currentTimeMillis() < end) {
                phone.press('0');
                Thread.sleep(600);
                phone.press('1');
                Thread.sleep(1500);
            }
            assertTrue("a served pet pays", phone.getInt("bank") > 0);
            // Play then runs on unattended until five pets are lost and it ends, state 105, within
            // 150 s.
            assertTrue("five pets lost end play", phone.reaches(105, 150000));
            int bank = phone.getInt("bank");
            assertEquals(5, phone.getInt("lostCount"));
            phone.press(Phone.FIRE);
            assertTrue("the endless table", phone.reaches(32, 5000));
            // The store held no settings at start, so the final bank must land first in the
            // endless table.
            assertEquals(bank, ((int[]) phone.get("endlessScores"))[0]);
            assertEquals("named by the second staff", "570360310", ((String[]) phone.get("endlessNames"))[0]);
            // Phone.record(0) reads the settings store itself, so this checks the saved bytes, not
            // only the field.
            assertEquals("saved with the settings", bank, endlessTable(Phone.record(0))[0]);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void arrivalsSpeedUpAsTheBankPassesEachRowOfTheRouteTable() throws Exception {
        Phone phone = Phone.start();
        try {
            toPlay(phone);
            assertSame("the first difficulty paces by table A", phone.get("difficultyTableA"), phone.get("Board", "paceTable"));
            // Pausing first keeps the game loop from changing the fields that arrival sets and
            // reads.
            phone.press(Phone.RIGHT_SOFT);
            assertTrue("paused, play stands still", phone.reaches(39, 3000));
            // Table A's first rows: {2500, 9000, 12000}, {5000, 7000, 10000}; 0..500 ms are added.
            arrival(phone, 0, 0, 8999, 12500);
            // Bank 2000 is still under row 0's 2500; the upper bound is 12000 − (12000 − 9000) ×
            // 2000 / 2500 + 500 = 10100.
            arrival(phone, 2000, 0, 8999, 10100);
            // The first arrival past 2500 moves paceRow to 1 but is still bounded by row 0's whole
            // range; the next one, at the same bank, falls in row 1's.
            arrival(phone, 3000, 1, 8999, 12500);
            arrival(phone, 3000, 1, 6999, 8700);
            // In row 1 the bound is 10000 − (10000 − 7000) × 4900 / 5000 + 500 = 7560.
            arrival(phone, 4900, 1, 6999, 7560);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void eachLostPetCostsOneOfFiveLivesAndANewGameStartsAfresh() throws Exception {
        Phone phone = Phone.start();
        try {
            toPlay(phone);
            int lost = 0;
            // Polls the creature queue every 5 ms while play lasts. No keys are pressed, so each
            // pet that leaves the queue has gone unserved.
            List<?> before = queue(phone);
            long end = System.currentTimeMillis() + 150000;
            while (phone.state() == 104 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                List<?> now = queue(phone);
                lost += lostFrom(before, now);
                before = now;
            }
            // A last comparison catches pets that left between the final poll and the end of play.
            lost += lostFrom(before, queue(phone));
            assertEquals("one life per pet that left the queue unserved", lost, phone.getInt("lostCount"));
            assertEquals(5, lost);
            assertTrue("five lost end play", phone.reaches(105, 3000));
            phone.press(Phone.FIRE);
            // With a bank of 0, fire after the end goes straight to the main menu, and the endless
            // table stays at 0.
            assertTrue("a bank of 0 enters no table", phone.reaches(18, 5000));
            assertEquals(0, ((int[]) phone.get("endlessScores"))[0]);
            set(phone, "Board", "paceRow", 3);
            toPlay(phone);
            Thread.sleep(1000);
            assertEquals("five lives again", 0, phone.getInt("lostCount"));
            assertEquals("the first pet comes at once", 1, queue(phone).size());
            assertEquals("paced from the first row", 0, ((Integer) phone.get("Board", "paceRow")).intValue());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theEndlessTableKeepsTheFiveBestInOrder() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toMainMenu();
            int[] banks = {300, 500, 300, 100, 200, 50, 400};
            String[] names = {"a", "b", "c", "d", "e", "f", "g"};
            for (int i = 0; i < banks.length; i++) {
                // The last argument 1 picks the endless table, as the career table staying at
                // zeros shows.
                if ((Boolean) phone.call("isAboveThreshold", new Class<?>[] {int.class, int.class}, banks[i], 1)) {
                    phone.call("insertEntry", new Class<?>[] {int.class, String.class, int.class}, banks[i], names[i], 1);
                }
            }
            // Traced: 500 b, 300 a, 300 c, 200 e, 100 d fill the table; 50 f falls below the
            // lowest and is refused; 400 g goes in after b and pushes d out.
            assertArrayEquals(new int[] {500, 400, 300, 300, 200}, (int[]) phone.get("endlessScores"));
            assertArrayEquals("an equal bank goes after", new String[] {"b", "g", "a", "c", "e"}, (String[]) phone.get("endlessNames"));
            assertArrayEquals("the career table is apart", new int[5], (int[]) phone.get("careerScores"));
        } finally {
            phone.stop();
        }
    }

    /** From the main menu through Play, Endless, the first world, difficulty and staff into play. */
    private static void toPlay(Phone phone) throws Exception {
        if (phone.state() != 18) {
            phone.toMainMenu();
        }
        phone.choose(PLAY);
        assertTrue(phone.reaches(19, 3000));
        phone.choose(ENDLESS);
        assertTrue(phone.reaches(20, 3000));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(23, 3000));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(22, 3000));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(103, 20000));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(104, 3000));
    }

    /** An arrival with the given bank: the next one comes within min..max ms, from the given row. */
    private static void arrival(Phone phone, int bank, int row, int min, int max) throws Exception {
        set(phone, "GameCore", "bank", bank);
        set(phone, "Board", "arrivalTimer", Integer.MAX_VALUE);
        // A timer at Integer.MAX_VALUE is far past any arrival time, so this one update call
        // brings the arrival and sets nextArrivalTime and paceRow.
        phone.core.getClassLoader().loadClass("Board").getMethod("update", int.class).invoke(null, 0);
        int next = (Integer) phone.get("Board", "nextArrivalTime");
        assertTrue("bank " + bank + ": " + next, next >= min && next <= max);
        assertEquals(row, ((Integer) phone.get("Board", "paceRow")).intValue());
    }

    private static List<?> queue(Phone phone) throws Exception {
        // Copies the Vector, so each snapshot stays fixed while the game keeps changing the queue.
        return new ArrayList<Object>((Vector<?>) phone.get("CreatureHand", "queue"));
    }

    /**
     * Counts the pets of before that now no longer holds, by equals: before [a, b, c] and now [c,
     * d] give 2.
     */
    private static int lostFrom(List<?> before, List<?> now) {
        int lost = 0;
        for (Object pet : before) {
            lost += now.contains(pet) ? 0 : 1;
        }
        return lost;
    }

    private static void set(Phone phone, String className, String name, int value) throws Exception {
        // The class is loaded through the loader of phone.core, so the static field written is the
        // running game's.
        Field f = phone.core.getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /** Career progress as GameCore.saveState writes it: the furthest world and level reached. */
    private static byte[] progress(int world, int level) {
        byte[] data = new byte[160];
        data[3] = 1;
        data[15] = (byte) world;
        // Each value fits one byte, so the world and level stay under 128 to keep their sign.
        data[19] = (byte) level;
        return data;
    }

    /** The endless scores of a settings record (store 0), as GameCore.readScores reads it. */
    private static int[] endlessTable(byte[] record) throws Exception {
        // Skips a boolean and an int, then the career table's five name-score pairs, and reads the
        // endless scores. This is the order FrontEndRulesTest writes a settings record in.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.readBoolean();
        in.readInt();
        for (int i = 0; i < 5; i++) {
            in.readUTF();
            in.readInt();
        }
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            in.readUTF();
            scores[i] = in.readInt();
        }
        return scores;
    }
}
