/*
 * JUnit tests that drive the whole game through a Phone harness: each test starts it (optionally
 * with saved records and the cheat flag), presses keys, waits for numbered screen states and reads
 * game fields by reflection, then stops it in a finally block so a failed assertion never leaves a
 * game running. The helpers build a career record byte for byte in the layout saveState writes,
 * read it back, and walk the fixed screen path from the level select through intro, story and shop
 * into play. The tests check both what a player sees (states, money, saved bytes) and the board
 * rules underneath (queue, stations, timer, ring buffer).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Career mode as a phone user drives it: start, play, level select, results, saved progress, shop,
 * cheats, and the rules of play they rest on.
 */
public class CareerTest {
    /**
     * Passed to Phone.start by the tests that press # or *, which in play add 1000 money and pass
     * the level, and * in the menus also opens every level.
     */
    private static final String CHEATS = "Glu-Cheats-Enable: true";

    /** The career record (store 1) as saveState writes it; stages are -1 for an empty slot. */
    private static byte[] save(int world, int level, int cash, int bank, int tutorials, boolean[] expert, int... stages) {
        // Layout: five big-endian ints at 0-19, 25 expert flags as ints at 20-119, tutorials at
        // 120, then one stage byte per slot at 137, 139, ... 153, so 160 bytes hold all nine with
        // room to spare.
        byte[] data = new byte[160];
        // Order on disk: the leading 1, then cash at 4, bank at 8, world at 12 and level at 16,
        // which is where readInt looks in the pass test.
        int[] head = {1, cash, bank, world, level};
        for (int i = 0; i < 5; i++) {
            putInt(data, i * 4, head[i]);
        }
        for (int i = 0; i < 25; i++) {
            // Flags past the end of expert are written as 0, so new boolean[0] gives a record with
            // no stars at all.
            putInt(data, 20 + i * 4, i < expert.length && expert[i] ? 1 : 0);
        }
        putInt(data, 120, tutorials);
        for (int slot = 0; slot < 9; slot++) {
            // saveState steps two bytes per slot after the spare byte at 136
            data[137 + slot * 2] = (byte) (slot < stages.length ? stages[slot] : -1);
        }
        return data;
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Big-endian, high byte first: 700 is written as 0, 0, 2, 188.
            data[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    private static int readInt(byte[] data, int offset) {
        // Only the first byte is left unmasked, so its sign carries through the shift and negative
        // values such as a -1 tutorials field read back as -1.
        return (data[offset] << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
    }

    private static Phone withSave(byte[] record) throws Exception {
        // Index 1 of the array is record store 1, the career record; store 0 is left empty.
        return Phone.start(new byte[][] {null, record}, CHEATS);
    }

    private static Object field(Object target, String name) throws Exception {
        // Returning null lets chained lookups such as field(field(station, "item"), "active") be
        // polled while a station is still empty instead of throwing.
        if (target == null) {
            return null;
        }
        // Walks up the class chain because fields such as item may be declared in a superclass; at
        // the root, with no superclass left, the NoSuchFieldException is thrown, so the loop ends
        // only by return or throw.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static Object unit(Phone phone, int slot) throws Exception {
        // Board.stations is indexed by slot, the same number the player presses to send the staff
        // there.
        return ((Object[]) phone.get("Board", "stations"))[slot];
    }

    /** Level intro (103) → story (107) → the shop or, on a world's first level, play. */
    private static void throughIntro(Phone phone, int then) throws Exception {
        // The long wait covers loading between levels; the next two steps each press FIRE until
        // the wanted state appears.
        assertTrue("the level intro", phone.reaches(103, 30000));
        assertTrue(phone.pressUntil(Phone.FIRE, 107, 5000));
        assertTrue(phone.pressUntil(Phone.FIRE, then, 5000));
    }

    /** From the level select: the level at the cursor, its intro, the shop's station upgrades (109). */
    private static void toStationUpgrades(Phone phone) throws Exception {
        phone.toLevelSelect();
        phone.press(Phone.FIRE);
        throughIntro(phone, 110);
        phone.press(Phone.FIRE);
        assertTrue("station upgrades", phone.reaches(109, 3000));
        // Tutorial messages can hold the shop as well as play, so they are closed before the
        // caller presses shop keys.
        dismiss(phone);
    }

    /** Closes the tutorial messages that hold play. */
    private static void dismiss(Phone phone) throws Exception {
        // Capped at ten presses so a message that never clears fails the following assertion
        // instead of hanging the test.
        for (int i = 0; i < 10 && phone.getInt("activeTutorial") != 0; i++) {
            phone.press(Phone.FIRE);
        }
    }

    private static Object hand(Phone phone, String holder) throws Exception {
        return field(phone.get(holder), "item");
    }

    private static int queued(Phone phone) throws Exception {
        // The number of pets waiting for the staff, the list that key 0 takes from.
        return ((java.util.Vector<?>) phone.get("CreatureHand", "queue")).size();
    }

    /** From the level select: the level at the cursor, past its intro and shop, into play. */
    private static void playSelected(final Phone phone) throws Exception {
        phone.press(Phone.FIRE);
        throughIntro(phone, 110);
        // The right soft key leaves the shop menu (110) and starts play (104).
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(104, 3000));
    }

    /** Takes the first pet in the queue to the station at the slot (key 0, then the slot's key). */
    private static void serve(final Phone phone, final int slot) throws Exception {
        // Up to 15 seconds for an arrival; the short sleep lets an arrival's tutorial message open
        // so dismiss can close it before keys are sent.
        assertTrue("a pet arrives", Phone.until(15000, () -> queued(phone) > 0));
        Thread.sleep(200);
        dismiss(phone);
        phone.press('0');
        assertTrue("the staff picks it up", Phone.until(5000, () -> hand(phone, "staff") != null));
        // '0' + slot turns a slot number into its digit key, so slot 2 presses '2'; the staff must
        // first have picked up the pet, or this key would be taken as a fresh order.
        phone.press('0' + slot);
        assertTrue("the staff puts it down", Phone.until(5000, () -> hand(phone, "staff") == null));
    }

    @Test
    public void careerWithoutProgressShowsTheIntroAndStaffChoiceThenLevelOne() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toCareer();
            assertTrue("the intro alert", phone.reaches(21, 5000));
            phone.press(Phone.FIRE);
            assertTrue("the staff choice", phone.reaches(22, 5000));
            // RIGHT moves the choice to the second staff, which staffChoice then reports as 1; a
            // world's first level skips the shop and goes from the story straight to play.
            phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);
            throughIntro(phone, 104);
            assertEquals("the second staff", 1, phone.getInt("staffChoice"));
            assertEquals(1, phone.getInt("worldNum"));
            assertEquals(1, phone.getInt("levelNum"));
            assertEquals(200, phone.getInt("goalLimit"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theLevelSelectOpensReachedLevelsOnlyAndReadsTheStars() throws Exception {
        // World 1 level 3, cash 700, bank 900, only 1-1 starred. The asserted cursors here and
        // below fit (world - 1) * 6 + level: 1-2 gives 2, 1-3 gives 3 and 5-5 gives 29.
        Phone phone = withSave(save(1, 3, 700, 900, 0, new boolean[] {true}, 1, 0));
        try {
            phone.toLevelSelect();
            assertEquals("opens on the furthest level", 3, phone.getInt("cursor"));
            boolean[] stars = (boolean[]) phone.get("expertPassed");
            assertTrue("1-1 passed as expert", stars[0]);
            assertFalse(stars[1]);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            Thread.sleep(500);
            // A locked level leaves the select screen in state 24 after FIRE.
            assertEquals("1-4 is locked", 24, phone.state());
            phone.press(Phone.UP);
            phone.press(Phone.FIRE);
            throughIntro(phone, 110);
            assertEquals(3, phone.getInt("levelNum"));
            assertEquals("cash read from the record", 700, phone.getInt("cash"));
            assertEquals("the bath's stage read from the record", 1, field(unit(phone, 1), "stage"));
            assertEquals("the groom station bought", 1, field(unit(phone, 2), "kind"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aPassSavesProgressThatTheNextRunReadsBackAtTheLevelReached() throws Exception {
        // Starts with no record, so the run goes through the first-career intro and writes store 1
        // fresh.
        Phone phone = Phone.start(CHEATS);
        byte[] record;
        try {
            phone.toCareer();
            assertTrue(phone.reaches(21, 5000));
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(22, 5000));
            phone.press(Phone.FIRE);
            throughIntro(phone, 104);
            dismiss(phone);
            // With cash at 1000 after #, the * pass counts 1-1 as passed at expert level, which
            // the saved flag at offset 20 then shows.
            phone.press(Phone.POUND);
            assertEquals("# adds 1000 money", 1000, phone.getInt("cash"));
            phone.press(Phone.STAR);
            assertTrue("* passes the level", phone.reaches(108, 3000));
            phone.press(Phone.FIRE);
            assertTrue("the results", phone.reaches(106, 3000));
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(103, 30000));
            // Read at the next level's intro, after the results have been left, so the saved world
            // and level already point at 1-2.
            record = Phone.record(1);
            assertNotNull("progress saved in store 1", record);
            assertEquals(1, readInt(record, 12));
            assertEquals("the next level", 2, readInt(record, 16));
            assertEquals("1-1 starred: 1000 beats the expert goal", 1, readInt(record, 20));
            assertEquals(1000, readInt(record, 4));
        } finally {
            phone.stop();
        }
        // A second run fed the exact bytes the first one saved, checking the record round-trips
        // into cursor, level and cash.
        phone = withSave(record);
        try {
            phone.toLevelSelect();
            assertEquals(2, phone.getInt("cursor"));
            phone.press(Phone.FIRE);
            throughIntro(phone, 110);
            assertEquals(1, phone.getInt("worldNum"));
            assertEquals(2, phone.getInt("levelNum"));
            assertEquals(1000, phone.getInt("cash"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aFailRetriesTheLevelWithTheMoneyPutBack() throws Exception {
        // Cash 500 and a saved tutorials value of -1, so no tutorial messages are expected to
        // interfere beyond what dismiss clears.
        Phone phone = withSave(save(1, 2, 500, 500, -1, new boolean[0], 0));
        try {
            toStationUpgrades(phone);
            // Key 2 picks the groom station; 114 is the purchase confirmation, after which the
            // shop returns to 109 with 150 taken.
            phone.press('2');
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(114, 3000));
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(109, 3000));
            assertEquals("a groom station for 150", 350, phone.getInt("cash"));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(110, 3000));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(104, 3000));
            dismiss(phone);
            phone.press(Phone.STAR);
            // With earnings below the goal the * pass ends in a fail; FIRE is pressed until the
            // results appear.
            assertTrue(phone.pressUntil(Phone.FIRE, 106, 5000));
            phone.press(Phone.FIRE);
            throughIntro(phone, 110);
            assertEquals("the same level again", 2, phone.getInt("levelNum"));
            assertEquals("the money put back", 500, phone.getInt("cash"));
            // A kind of -1 marks the station as not bought, so the failed attempt rolled back both
            // the money and the purchase.
            assertEquals("the purchase undone", -1, field(unit(phone, 2), "kind"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void passingTheLastLevelShowsTheEndingAndEntersTheCareerTable() throws Exception {
        // The last level, 5-5, with a bank of 90000 so the ending path runs from a large total.
        Phone phone = withSave(save(5, 5, 0, 90000, -1, new boolean[0], 0, 0, 0));
        try {
            phone.toLevelSelect();
            assertEquals(29, phone.getInt("cursor"));
            phone.press(Phone.FIRE);
            throughIntro(phone, 110);
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(104, 3000));
            dismiss(phone);
            // Presses # at most ten times, stopping once earnings reach the goal so * gives a pass
            // rather than a fail.
            for (int i = 0; i < 10 && phone.getInt("levelEarnings") < phone.getInt("goalLimit"); i++) {
                phone.press(Phone.POUND);
            }
            phone.press(Phone.STAR);
            assertTrue(phone.pressUntil(Phone.FIRE, 106, 5000));
            phone.press(Phone.FIRE);
            assertTrue("the ending", phone.reaches(117, 5000));
            phone.press(Phone.FIRE);
            assertTrue("the career table", phone.reaches(31, 5000));
            // The career table's first score is the bank total, which must have grown past the
            // starting 90000 from this level's earnings.
            assertEquals(phone.getInt("bank"), ((int[]) phone.get("careerScores"))[0]);
            assertTrue(phone.getInt("bank") > 90000);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theShopSellsStationsDecorAndStaffSpeed() throws Exception {
        Phone phone = withSave(save(1, 2, 5000, 5000, -1, new boolean[0], 0));
        try {
            toStationUpgrades(phone);
            // The station's sprite object is kept so the test can tell that an upgrade swaps it
            // rather than leaving the old one.
            Object before = ((Object[]) phone.get("sprites"))[1];
            phone.press('1');
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(114, 3000));
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(109, 3000));
            // 5000 minus 300 for the first upgrade of station 1; its stage goes from 0 to 1.
            assertEquals("the upgrade costs 300", 4700, phone.getInt("cash"));
            assertEquals(1, field(unit(phone, 1), "stage"));
            assertNotSame("the station's sprite changes", before, ((Object[]) phone.get("sprites"))[1]);
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(110, 3000));

            phone.press(Phone.DOWN);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertTrue("decor", phone.reaches(111, 3000));
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(113, 3000));
            // In the colour picker (113) RIGHT moves to the second colour, so the confirmed top
            // colour must equal topColors[1].
            phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(111, 3000));
            assertEquals(((int[]) phone.get("topColors"))[1], phone.getInt("colorTop"));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(110, 3000));

            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertTrue("staff speed", phone.reaches(112, 3000));
            // Prices of the three staff speed steps; the fourth try costs 0, so cash runs 4700,
            // 3900, 2700, 900 and then stays 900.
            int[] paid = {800, 1200, 1800, 0};
            int cash = 4700;
            for (int step = 0; step < 4; step++) {
                phone.pressUntil(Phone.FIRE, 115, 3000);
                phone.press(Phone.FIRE);
                cash -= paid[step];
                assertEquals("staff speed step " + step, cash, phone.getInt("cash"));
            }
            // After the fourth try the screen is still the confirmation (115), showing no further
            // step was bought.
            assertEquals("three steps at most", 115, phone.state());
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(112, 3000));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(110, 3000));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue("back to play", phone.reaches(104, 3000));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void cheatsOpenEveryLevelAndShowTheBuildTag() throws Exception {
        Phone phone = withSave(save(1, 1, 0, 0, 0, new boolean[0], 0));
        try {
            phone.toMainMenu();
            // The main menu entry is chosen by its id; 36 is the screen it opens.
            phone.choose(570360182);
            assertTrue(phone.reaches(36, 3000));
            // Holding * for 400 ms on that screen puts the build tag into the first content item.
            phone.press(Phone.STAR, 400);
            assertTrue("the build tag", ((Object[]) phone.get("contentItems"))[0].toString().indexOf("$Name:") >= 0);
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(18, 3000));
            // * on the menu unlocks every level; from the opening cursor of the 1-1 record, UP
            // then reaches 29, which is 5-5.
            phone.press(Phone.STAR);
            phone.toLevelSelect();
            phone.press(Phone.UP);
            assertEquals("5-5", 29, phone.getInt("cursor"));
            phone.press(Phone.FIRE);
            throughIntro(phone, 110);
            assertEquals(5, phone.getInt("worldNum"));
            assertEquals(5, phone.getInt("levelNum"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void playingLevelOneWithTheKeysServesEveryPetAndPassesOnceTheBoardIsClear() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toCareer();
            assertTrue(phone.reaches(21, 5000));
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(22, 5000));
            phone.press(Phone.FIRE);
            throughIntro(phone, 104);
            // The first level opens a tutorial message early, giving a frame in which a message is
            // showing.
            assertTrue("a tutorial message", Phone.until(5000, () -> phone.getBoolean("dialogVisible")));
            Object bar = phone.get("Board", "timerBar");
            Object[] timer = {phone.get("Board", "timeLeft"), phone.get("Board", "timerTick"), field(bar, "position")};
            // A frame in which a message opens, as when a pet's arrival shows one during Board.update.
            phone.core.getClassLoader().loadClass("Board").getMethod("update", int.class).invoke(null, 1100);
            Object[] held = {phone.get("Board", "timeLeft"), phone.get("Board", "timerTick"), field(bar, "position")};
            assertArrayEquals("a message holds the timer and its bar", timer, held);
            int most = 0;
            long end = System.currentTimeMillis() + 120000;
            // Each pass takes one action by priority: close a message, wait while the cursor
            // moves, drop a held pet at station 1, pick up a waiting pet, or idle. The loop ends
            // when play leaves state 104 or after two minutes.
            while (phone.state() == 104 && System.currentTimeMillis() < end) {
                most = Math.max(most, phone.getInt("levelEarnings"));
                if (phone.getInt("activeTutorial") != 0) {
                    phone.press(Phone.FIRE);
                } else if ((Integer) phone.get("CursorController", "moveState") != 0) {
                    Thread.sleep(50);
                } else if (hand(phone, "staff") != null) {
                    phone.press('1');
                } else if (queued(phone) > 0) {
                    phone.press('0');
                } else {
                    Thread.sleep(100);
                }
            }
            assertTrue("the timer ran out", (Integer) phone.get("Board", "timeLeft") <= 0);
            assertTrue("passed, state " + phone.state(), phone.reaches(108, 3000));
            // Four pets served and none lost, with the best earnings seen reported if the 200 goal
            // is missed.
            assertEquals("served by the helper at checkout", 4, phone.getInt("servedCount"));
            assertEquals("none lost", 0, phone.getInt("lostCount"));
            assertTrue("the goal of 200 reached: " + most, phone.getInt("levelEarnings") >= 200);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aPetsStopsAreReadInOrderRoundTheEndOfTheirRing() throws Exception {
        Phone phone = Phone.start();
        try {
            Class<?>[] ring = {int[].class, int.class};
            // A ring buffer of four stops; after pushing 0-3 and popping three, only stop 3 is
            // left at the front.
            int[] stops = (int[]) phone.call("makeBuffer", new Class<?>[] {int.class}, 4);
            for (int stop = 0; stop < 4; stop++) {
                phone.call("pushLast", ring, stops, stop);
            }
            for (int i = 0; i < 3; i++) {
                phone.call("popFirst", new Class<?>[] {int[].class}, stops);
            }
            // Stop 4 is written past the end of the array and wraps to its start, yet peekAt index
            // 1 must still read it as the item after stop 3.
            phone.call("pushLast", ring, stops, 4);
            assertEquals("the stop after the last item slot is the first", 4, phone.call("peekAt", ring, stops, 1));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aPetAtAStationOfTheWrongServiceWaitsUnpaidUntilTakenToTheRightOne() throws Exception {
        // World 2 level 3 with slots 0 and 1 at stage 0; the pet is first put at the groom station
        // (slot 2), which does not give its service.
        final Phone phone = withSave(save(2, 3, 0, 0, -1, new boolean[0], 0, 0));
        try {
            phone.toLevelSelect();
            playSelected(phone);
            serve(phone, 2);
            Object pet = field(unit(phone, 2), "item");
            assertNotNull("parked at the groom station", pet);
            // A pet parked at the wrong station stays inactive and earns nothing until moved.
            assertEquals("not worked", false, field(pet, "active"));
            assertEquals("unpaid", 0, phone.getInt("levelEarnings"));
            phone.press('2');
            assertTrue("picked up again", Phone.until(5000, () -> hand(phone, "staff") != null));
            phone.press('1');
            assertTrue("worked at the bath", Phone.until(5000, () -> Boolean.TRUE.equals(field(field(unit(phone, 1), "item"), "active"))));
            assertTrue("paid", phone.getInt("levelEarnings") > 0);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void waitingPetsFillTheQueueToFiveAndOneIsLostWhenItsCountReachesZero() throws Exception {
        // No stations in the record, so no pet can be served and the queue only fills.
        final Phone phone = withSave(save(3, 4, 0, 0, -1, new boolean[0]));
        try {
            phone.toLevelSelect();
            playSelected(phone);
            // Waits up to 40 seconds for the sixth arrival; the queue must still hold five, and
            // the first pet's count must have dropped below 7.
            assertTrue("a sixth pet arrives", Phone.until(40000, () -> (Integer) phone.get("Board", "arrivalIndex") >= 6));
            assertEquals("the queue holds five", 5, queued(phone));
            Object first = ((java.util.Vector<?>) phone.get("CreatureHand", "queue")).elementAt(0);
            assertTrue("its count falls while it waits", (Integer) field(first, "count") < 7);
            assertTrue("lost", Phone.until(20000, () -> phone.getInt("lostCount") == 1));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void anEvolvedStationWorksACatAndADogAtOnceAndPaysForEach() throws Exception {
        // Slot 0 at stage 3, the evolved bath, which has a partner half for a second pet.
        final Phone phone = withSave(save(3, 2, 0, 0, -1, new boolean[0], 3, 0));
        try {
            phone.toLevelSelect();
            playSelected(phone);
            serve(phone, 1);
            final Object bath = unit(phone, 1);
            // The first pet served here is a cat (category 1) and lands in the partner half, not
            // the station's own item.
            Object cat = field(field(bath, "partner"), "item");
            assertNotNull("the cat goes to the second half", cat);
            assertEquals(1, field(cat, "category"));
            int paid = phone.getInt("levelEarnings");
            assertTrue("the cat's bath is paid", paid > 0);
            serve(phone, 1);
            Object dog = field(bath, "item");
            assertNotNull("the dog goes to the first half", dog);
            assertEquals(0, field(dog, "category"));
            // The dog (category 0) takes the first half while the cat stays in the partner half,
            // and earnings rise again, so both halves pay.
            assertTrue("the cat still there", field(field(bath, "partner"), "item") == cat);
            assertTrue("the dog's bath is paid", phone.getInt("levelEarnings") > paid);
        } finally {
            phone.stop();
        }
    }
}
