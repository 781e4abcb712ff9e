/*
 * Checks the rules the menus rest on, each from a fresh Phone: a held key repeats until its
 * release, a soft key acts only where it carries a label, back returns to the parent on the item
 * left and the stack depth falls, and the settings record is read at start and written back
 * unchanged, or removed when it cannot be read. Raw key events stand apart from Phone.press where
 * a key has to stay down.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;


import org.junit.Test;

/** The rules the front end rests on: keys, soft keys, dialogs, the back stack, the settings. */
public class FrontEndRulesTest {
    @Test
    public void aHeldKeyRepeatsAndItsReleaseStopsIt() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toMainMenu();
            int before = phone.getInt("cursor");
            // The raw press keeps down held for 900 ms, which Phone.press would not show.
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
            Thread.sleep(900);
            // Bit 128 of heldKeys is down's bit, set while it is held.
            assertTrue("held, it is a key held", (phone.getInt("heldKeys") & 128) != 0);
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
            Thread.sleep(100);
            // The main menu has six items, so the cursor wraps; adding 6 before % 6 keeps the step
            // count between 0 and 5, so from 4 to 1 gives (1 − 4 + 6) % 6 = 3.
            int moved = (phone.getInt("cursor") - before + 6) % 6;
            // In 900 ms there is one step on the press, then repeats from 500 ms, so at least two
            // steps but fewer than a full round.
            assertTrue("one step, then repeats after half a second: " + moved, moved >= 2 && moved < 6);
            assertEquals("its release clears its hold", 0, phone.getInt("heldKeys") & 128);
            int after = phone.getInt("cursor");
            // No step in the next 600 ms shows the repeat stopped with the release.
            Thread.sleep(600);
            assertEquals(after, phone.getInt("cursor"));
            assertEquals(18, phone.state());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aSoftKeyActsOnlyWhereItHasALabel() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toMainMenu();
            // assertSame: the soft key fields hold the very label objects.
            assertSame(phone.get("okLabel"), phone.get("leftSoftkeyLabel"));
            assertSame(phone.get("backLabel"), phone.get("rightSoftkeyLabel"));
            phone.press(Phone.LEFT_SOFT);
            assertTrue("the left soft key selects", phone.reaches(19, 3000));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(18, 3000));
            phone.choose(FrontEndTest.HIGH_SCORES);
            assertTrue(phone.reaches(30, 3000));
            phone.press(Phone.FIRE);
            assertTrue(phone.reaches(31, 3000));
            // On the table screen the left label is spaceChars and its frame is -1, and a press of
            // that key does nothing.
            assertSame("the table has no left label", phone.get("spaceChars"), phone.get("leftSoftkeyLabel"));
            assertEquals(-1, phone.getInt("leftSoftkeyFrame"));
            phone.press(Phone.LEFT_SOFT);
            Thread.sleep(300);
            assertEquals("so the left soft key does nothing", 31, phone.state());
            phone.press(Phone.RIGHT_SOFT);
            assertTrue("and the right one goes back", phone.reaches(30, 3000));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void backReturnsToTheParentOnItsItemAndADialogsNoStays() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toMainMenu();
            phone.choose(FrontEndTest.HIGH_SCORES);
            assertTrue(phone.reaches(30, 3000));
            // 570360188 opens the endless table from the high score menu, as in FrontEndTest's
            // tables test.
            phone.choose(570360188);
            assertTrue(phone.reaches(32, 3000));
            // stackDepth counts the screens opened under the main menu: the high score menu, then
            // the table.
            assertEquals(2, phone.getInt("stackDepth"));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(30, 3000));
            assertEquals("the parent reopens on the item left", 570360188, phone.selected());
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(18, 3000));
            assertEquals(FrontEndTest.HIGH_SCORES, phone.selected());
            assertEquals(0, phone.getInt("stackDepth"));
            phone.choose(FrontEndTest.QUIT);
            assertTrue(phone.reaches(40, 3000));
            // The quit dialog keeps 48 as its yes target; answering no must reset it to 0.
            assertEquals(48, phone.getInt("dialogYesState"));
            phone.press(Phone.FIRE);
            assertTrue("no goes back", phone.reaches(18, 3000));
            assertEquals(FrontEndTest.QUIT, phone.selected());
            assertEquals("and clears the dialog's answer", 0, phone.getInt("dialogYesState"));
            assertEquals(0, phone.getInt("stackDepth"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theSettingsRecordIsReadAtStartAndWrittenBack() throws Exception {
        // Builds a settings record: a boolean, an int, then two tables of five name-score pairs,
        // padded with zeros to 512 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true);
        out.writeInt(0);
        for (int table = 0; table < 2; table++) {
            for (int i = 0; i < 5; i++) {
                out.writeUTF("n" + table + i);
                // Scores fall by 100 and add the table's index, so the endless fifth is 500 − 400
                // + 1 = 101.
                out.writeInt(500 - 100 * i + table);
            }
        }
        while (bytes.size() < 512) {
            out.writeByte(0);
        }
        Phone phone = Phone.start(new byte[][]{bytes.toByteArray(), null, null, null});
        try {
            phone.toMainMenu();
            assertEquals("n00", ((String[]) phone.get("careerNames"))[0]);
            assertEquals(101, ((int[]) phone.get("endlessScores"))[4]);
            phone.choose(FrontEndTest.OPTIONS);
            assertTrue(phone.reaches(33, 3000));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue(phone.reaches(18, 3000));
            // Leaving the options writes the record; byte-for-byte equality, padding included,
            // shows the write keeps the same layout and length.
            assertArrayEquals(bytes.toByteArray(), Phone.record(0));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aCorruptSettingsRecordIsDeletedAtStart() throws Exception {
        // Three bytes are too short for the layout above, so the record must go, and the tables
        // keep a name of a space and a score of 0.
        Phone phone = Phone.start(new byte[][]{{1, 0, 0}, null, null, null});
        try {
            phone.toMainMenu();
            assertNull(Phone.record(0));
            assertEquals(" ", ((String[]) phone.get("careerNames"))[0]);
            assertEquals(0, ((int[]) phone.get("careerScores"))[0]);
        } finally {
            phone.stop();
        }
    }
}
