/*
 * Checks the main menu's more-games link: with upsell enabled and Wap type 2 it asks, then exits
 * and requests the upsell URL, while Wap type 1 hides both the link and the trial's demo entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The more-games link, and the Wap type that gates it and the trial. */
public class UpsellTest {
    private static final int MORE_GAMES = 570360240;
    private static final String URL = "http://localhost/more";

    /** The ids of the main menu's items that its visibility mask shows. */
    private static int[] shownItems(Phone phone) throws Exception {
        Object[] layout = (Object[]) phone.get("currentMenu");
        int[] ids = (int[]) layout[0];
        // Word 0 of the menu's second array is the visibility mask: bit i shows ids[i], and bits
        // at or above ids.length are cut off before counting, so a mask of 0b1011 over four ids
        // shows ids 0, 1 and 3.
        int mask = ((int[]) layout[1])[0];
        int[] shown = new int[Integer.bitCount(mask & ((1 << ids.length) - 1))];
        for (int i = 0, n = 0; i < ids.length; i++) {
            if ((mask & 1 << i) != 0) {
                shown[n++] = ids[i];
            }
        }
        return shown;
    }

    @Test
    public void moreGamesAsksThenOpensTheUpsellUrlAndExits() throws Exception {
        // This class has no @Before, so requests is cleared here.
        synchronized (Phone.requests) {
            Phone.requests.clear();
        }
        Phone phone = Phone.start("Glu-Upsell-Enabled: true", "Glu-Wap-Type: 2", "Glu-Upsell-URL: " + URL);
        try {
            phone.toMainMenu();
            phone.choose(MORE_GAMES);
            assertTrue("the question", phone.reaches(40, 5000));
            assertTrue("yes exits and opens the URL", phone.yesExitsOpening(URL));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aWapTypeOtherThan2TurnsOffTheLinkAndTheTrial() throws Exception {
        Phone phone = Phone.start("Glu-Upsell-Enabled: true", "Glu-Demo-Enabled: true", "Glu-Wap-Type: 1",
                "Glu-Upsell-URL: " + URL, "Glu-Demo-URL: http://localhost/buy");
        try {
            phone.toMainMenu();
            // Six ids are shown; neither MORE_GAMES nor the demo entry is among them.
            assertEquals("[570360166, 570360167, 570360180, 570360181, 570360182, 570360183]",
                    Arrays.toString(shownItems(phone)));
        } finally {
            phone.stop();
        }
    }
}
