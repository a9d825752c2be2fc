import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BonusTest {

    /** Types the cheat code * # 4 3 8 7 3 2 3 9 #, one key right after the other. */
    static Phone cheat(Phone p) throws Exception {
        for (int key : new int[] {42, 35, 52, 51, 56, 55, 51, 50, 51, 57, 35}) {
            p.press(key);
        }
        return p;
    }

    /** Job 14: the cheat code turns on no-damage and CHEATER!, * then ends the stage, and the code again turns it off. */
    @Test
    public void cheatCodeTogglesNoDamageAndSkipsTheStage() throws Exception {
        Phone p = cheat(GameOverTest.playing());
        assertTrue((Boolean) p.get("cheatToggled"));
        assertTrue((Boolean) p.get("canContinue"));
        // Without the cheat, the first stage's enemies take energy off the full bar of 50.
        GameOverTest.playTo(p, 4, 3000);
        assertEquals(50, p.i("barWidth"));
        GameOverTest.playTo(p, 1, 600).press(42);
        assertEquals(4, p.state());
        assertEquals(2, p.i("campaignLevel"));
        // That * began a code; another key clears it, so that the whole code can follow.
        cheat(p.press(-5));
        assertFalse((Boolean) p.get("cheatToggled"));
        assertFalse((Boolean) p.get("canContinue"));
    }

    /** Job 11: with every ring of stage 2 collected (# with the cheat), level complete leads through the bonus stage to stage 3. */
    @Test
    public void allRingsOpenTheBonusStage() throws Exception {
        Phone p = cheat(GameOverTest.playing());
        GameOverTest.playTo(p, 1, 600).press(42);
        GameOverTest.playTo(p, 8, 600);
        GameOverTest.playTo(p, 1, 600).press(35).press(42);
        List<Integer> seen = new ArrayList<Integer>();
        for (int k = 0; k < 2000 && p.state() != 8; k++) {
            int s = p.state();
            if (s == 18 && seen.get(seen.size() - 1) == 21) {
                // The stage banner shows for 500 ms of play, and a ring turns by its own angle alone.
                assertNotNull(p.frames(1, 300).get("mascotImage"));
                Object ring = Array.get(p.frames(20, 50).get("propTrans"), 0);
                double angle = Array.getInt(p.get("orbOffsetX"), 0) * Math.PI / 2048;
                assertEquals(4096 * Math.cos(angle), (Integer) Phone.get(ring, "m00"), 2);
                assertEquals(4096 * Math.sin(angle), (Integer) Phone.get(ring, "m10"), 2);
            }
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            if (s == 10 || s == 19 || s == 20) {
                p.press(-5);
            } else {
                p.frames(1, 50);
            }
        }
        assertEquals(Arrays.asList(4, 16, 10, 17, 19, 21, 18, 22, 20), seen);
        assertEquals(3, p.i("campaignLevel"));
    }
}
