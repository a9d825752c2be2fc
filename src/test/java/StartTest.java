import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    /** Job 1: the MIDlet goes from the logo splash through loading to the title on its own thread. */
    @Test
    public void startsAtTheSplashAndReachesTheTitle() throws Exception {
        Phone phone = Phone.start();
        int first = phone.state();
        phone.awaitTitle();
        assertEquals(25, first);
        assertEquals(-1, phone.state());
    }
}
