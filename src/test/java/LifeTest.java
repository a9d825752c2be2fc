import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LifeTest {

    /** Sets the energy to 0 and waits out the death (2); fire then goes on to what follows it. */
    static Phone die(Phone p) throws Exception {
        p.set("barWidth", Integer.valueOf(0));
        p.until(2, 2).frames(45, 50);
        assertSame(p.get("deadImage"), p.get("mascotImage"));
        return p.press(-5);
    }

    /** Job 9: energy 0 (set) shows the death, then READY and GO with one life less, the player at rest. */
    @Test
    public void losingEnergyCostsALife() throws Exception {
        Phone p = StageTest.play(3);
        StageTest.hold(p, -1, 8);
        die(p);
        assertEquals(5, p.state());
        assertEquals(2, p.i("livesLeft"));
        assertSame(p.get("cloudImage"), p.get("mascotImage"));
        p.until(1, 40);
        assertSame(p.get("enemyImage"), p.get("mascotImage"));
        p.frames(5, 50);
        assertEquals(1112, StageTest.pos(p, "y"));
        assertEquals(50, p.i("barWidth"));
    }

    /** Job 9: with no lives left RETRY YES reloads the stage with 3 lives and no continue; then game over. */
    @Test
    public void retryYesUsesTheContinue() throws Exception {
        Phone p = StageTest.play(2);
        die(p).until(1, 40);
        die(p).until(1, 40);
        die(p).until(23, 40).frames(10, 50).press(-4).frames(30, 50).press(-5);
        assertEquals(8, p.state());
        assertEquals(3, p.i("livesLeft"));
        assertEquals(0, p.i("attempts"));
        StageTest.reach(p, 1, 200);
        die(p).until(1, 40);
        die(p).until(1, 40);
        die(p).until(-1, 40);
    }

    /** Job 9: RETRY NO with a score too low for the table goes back to the title at level 1. */
    @Test
    public void retryNoEndsTheGame() throws Exception {
        Phone p = StageTest.play(2);
        die(p).until(1, 40);
        die(p).until(1, 40);
        die(p).until(23, 40).frames(10, 50).press(-5);
        assertEquals(-1, p.state());
        assertEquals(3, p.i("livesLeft"));
    }
}
