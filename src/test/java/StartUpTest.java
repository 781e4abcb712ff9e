/*
 * Starts the MIDlet with no extra properties and checks that start-up passes, in order, through
 * the sound question, header, loading bar and splash to the main menu.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void theHostStartsTheMidletAndStartUpReachesTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        try {
            // GameCore must come from the MIDlet's own class loader, so every field read sees the
            // emulated game.
            assertNotSame(ClassLoader.getSystemClassLoader(), phone.core.getClassLoader());
            assertTrue("the loop leaves state 2 and asks about sound", phone.reaches(40, 10000));
            phone.press(Phone.FIRE);
            assertTrue("the header slides in", phone.reaches(9, 3000));
            assertTrue("the loading bar", phone.reaches(12, 5000));
            assertTrue("the splash", phone.reaches(14, 10000));
            assertTrue("the main menu", phone.reaches(18, 15000));
        } finally {
            phone.stop();
        }
    }
}
