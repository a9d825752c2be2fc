import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

    /** run() sets running on entry, and keys and a pause act only after that. */
    static boolean awaitRunning(Phone p) throws Exception {
        for (int k = 0; k < 100 && !((Boolean) p.get("running")); k++) {
            Thread.sleep(10);
        }
        return (Boolean) p.get("running");
    }

    /** Job 12: OK in play opens the pause dial; OPTIONS and EXIT's NO come back to it, RESUME returns to play, EXIT's YES to the title. */
    @Test
    public void okPausesPlayAndTheDialResumesOrExits() throws Exception {
        Phone p = GameOverTest.playing();
        GameOverTest.dial(p, -6);
        assertEquals(9, p.state());
        assertEquals(10, p.i("currentState"));
        GameOverTest.dial(p, -3, -5);
        assertEquals(4, p.i("currentState"));
        GameOverTest.dial(p, -7, -4, -5);
        assertEquals(6, p.i("currentState"));
        GameOverTest.dial(p, -5);
        assertEquals(10, p.i("currentState"));
        p.press(-5);
        assertEquals(1, p.state());
        GameOverTest.dial(p, -6, -4, -5, -4, -5);
        assertEquals(-1, p.state());
    }

    /** Job 13: pauseApp and hideNotify stop the thread and the music; startApp and showNotify run a new thread on the same game. */
    @Test
    public void hostPauseStopsTheThreadAndResumesOnTheSameGame() throws Exception {
        Phone p = Phone.start();
        p.awaitTitle();
        // MUSIC: ON in the options, then PLAY: the stage loads (state 8) with the title tune on.
        GameOverTest.dial(p.stopThread(), -5, -4, -5, -3, -5, -7).press(-5);
        assertEquals(8, p.state());
        assertTrue((Boolean) p.call("isMusicPlaying", 0));
        Object midlet = p.midlet;
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        assertEquals(27, p.state());
        assertFalse((Boolean) p.call("isMusicPlaying", 0));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        Thread first = (Thread) Phone.get(midlet, "gameThread");
        assertTrue(awaitRunning(p) && first.isAlive());
        p.call("hideNotify");
        first.join(2000);
        assertFalse(first.isAlive());
        p.call("showNotify");
        Thread second = (Thread) Phone.get(midlet, "gameThread");
        assertTrue(awaitRunning(p) && second != first && second.isAlive());
        assertSame(p.game, Phone.get(midlet, "game"));
        // OK resumes loading on the new thread, which runs the stage on to its first text page.
        p.call("keyPressed", Integer.valueOf(-6));
        for (int k = 0; k < 100 && p.state() != 6; k++) {
            Thread.sleep(50);
        }
        assertEquals(6, p.state());
        GameOverTest.playTo(p.stopThread(), 1, 600);
        assertTrue((Boolean) p.call("isMusicPlaying", 1));
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        assertEquals(9, p.state());
        assertEquals(10, p.i("currentState"));
        assertFalse((Boolean) p.call("isMusicPlaying", 1));
    }
}
