import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void theHostStartsTheMidletAndItsLoopRuns() throws Exception {
        Phone phone = Phone.start();
        try {
            long end = System.currentTimeMillis() + 5000;
            while (phone.state() == 2 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue("GameCore.state left 2", phone.state() != 2);
            assertTrue(phone.core.getClassLoader() != ClassLoader.getSystemClassLoader());
        } finally {
            phone.stop();
        }
    }
}
