import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.Test;

public class StageTest {

    /** The title with the game thread stopped, and the given level saved as PLAY reads it. */
    static Phone title(int level) throws Exception {
        Phone p = Phone.start();
        p.awaitTitle();
        p.stopThread();
        p.set("campaignLevel", Integer.valueOf(level));
        p.call("saveSettings");
        return p;
    }

    /** Runs frames until the state is the one given, paging on through any text (6, 10, 14, 20). */
    static Phone reach(Phone p, int state, int maxFrames) throws Exception {
        for (int k = 0; k < maxFrames && p.state() != state; k++) {
            int s = p.state();
            if (s == 6 || s == 10 || s == 14 || s == 20) {
                p.press(-5);
            } else {
                p.frames(1, 50);
            }
        }
        assertEquals(state, p.state());
        return p;
    }

    /** From the title, PLAY, through loading and the texts to play (1). */
    static Phone play(int level) throws Exception {
        return reach(title(level).press(-5).frames(20, 50).press(-6), 1, 200);
    }

    static int pos(Phone p, String axis) throws Exception {
        Object v = p.get("playerPos");
        return v.getClass().getField(axis).getInt(v);
    }

    static void hold(Phone p, int key, int frames) throws Exception {
        p.call("keyPressed", Integer.valueOf(key));
        p.frames(frames, 50);
        p.call("keyReleased", Integer.valueOf(key));
    }

    /** Job 7: PLAY loads level 1 (OK pauses the loading), texts, intro, then play steers, fires, takes a ring. */
    @Test
    public void playsTheSavedStage() throws Exception {
        Phone p = title(1).press(-5).frames(20, 50).press(-6);
        assertEquals(8, p.state());
        int step = p.i("bgX");
        p.press(-6).frames(5, 50);
        assertEquals(27, p.state());
        assertEquals(step, p.i("bgX"));
        p.press(-6);
        assertEquals(0xffff00, p.pixel(6, 190));
        reach(p, 0, 100);
        assertSame(p.get("skyGradientImage"), p.get("mascotImage"));
        p.until(1, 60);
        assertSame(p.get("enemyImage"), p.get("mascotImage"));
        reach(reach(p, 14, 100), 1, 100);
        int y = pos(p, "y");
        hold(p, -3, 6);
        int x = pos(p, "x");
        assertTrue(x > 0);
        hold(p, -4, 12);
        assertTrue(pos(p, "x") < x);
        hold(p, -1, 5);
        assertTrue(pos(p, "y") > y + 1000);
        p.press(-5);
        int shots = 0;
        for (int k = 0; k < 6; k++) {
            shots += Array.getBoolean(p.get("debrisActive"), k) ? 1 : 0;
        }
        assertEquals(2, shots);
        for (int k = 0; k < 200 && p.i("cameraDistance") == 18000; k++) {
            p.frames(1, 50);
        }
        assertEquals(36000, p.i("cameraDistance"));
        assertEquals(200, p.i("score2"));
        y = pos(p, "y");
        hold(p, -2, 8);
        assertTrue(pos(p, "y") < y);
        assertEquals(0xffff00, p.pixel(40, p.i("hudOffsetY") + 6));
    }

    /** Job 8: the end of level 1 shows level complete and its text, saves level 2 and loads it. */
    @Test
    public void reachingTheEndLoadsTheNextLevel() throws Exception {
        Phone p = play(1);
        reach(p, 4, 2000).frames(1, 50);
        assertSame(p.get("alertImage"), p.get("mascotImage"));
        reach(p, 8, 200);
        assertEquals(2, p.i("campaignLevel"));
        p.set("campaignLevel", Integer.valueOf(0));
        p.call("loadSettings");
        assertEquals(2, p.i("campaignLevel"));
        reach(p, 1, 200);
    }

    /** Fires at the boss, the object at index, with its health lowered to one hit, until the stage is won (4). */
    static Phone killBoss(Phone p, int index) throws Exception {
        for (int k = 0; k < 1000 && p.state() == 1; k++) {
            if (Array.getBoolean(p.get("objectActive"), index) && Array.getInt(p.get("health"), index) > 10) {
                Array.setInt(p.get("health"), index, 10);
            }
            p.press(-5);
        }
        assertEquals(4, p.state());
        return p;
    }

    /** Puts the enemy at index, once it has come on, in its firing state; both shots of the volley fly at the unit speed 4096. */
    static void volley(Phone p, int index) throws Exception {
        for (int k = 0; k < 2000 && !Array.getBoolean(p.get("objectActive"), index); k++) {
            p.frames(1, 50);
        }
        Arrays.fill((boolean[]) p.get("coinActive"), false);
        Array.setInt(p.get("states"), index, 3);
        Array.setInt(p.get("objectStates"), index, 300);
        Array.setInt(p.get("objectPhases"), index, 0);
        p.frames(1, 50);
        for (int k = 0; k < 2; k++) {
            Object v = Array.get(p.get("enemyLaserVelocities"), k);
            double x = (Integer) Phone.get(v, "x"), y = (Integer) Phone.get(v, "y"), z = (Integer) Phone.get(v, "z");
            assertEquals(4096, Math.sqrt(x * x + y * y + z * z), 64);
        }
    }

    /** Job 7: the level-3 boss and level 5's type 18 fire paired volleys whose two shots fly alike. */
    @Test
    public void bothShotsOfAVolleyFlyAtOneSpeed() throws Exception {
        volley(BonusTest.cheat(play(3)), 8);
        volley(BonusTest.cheat(play(5)), 8);
    }

    /** Job 8: killing the level-6 boss ends the campaign: name entry stores the score made, no level 7. */
    @Test
    public void theLastBossEndsTheCampaign() throws Exception {
        Phone p = play(6);
        hold(p, -1, 7);
        killBoss(p, 5);
        int score = p.i("highScore") + p.i("score2");
        reach(p, 11, 200);
        assertEquals(6, p.i("campaignLevel"));
        p.frames(60, 50).press(-5).press(-5).press(-5);
        assertEquals(12, p.state());
        // The table is kept rising, so the best score is the last entry.
        assertEquals(score, ((int[]) p.get("highScoreValues"))[5]);
    }

    /** Jobs 8, 9, 7: a respawn keeps the rings and the boss bar; the next stage starts clean, and its route enemy holds at each anchor until the stage's depth passes it, then leaves. */
    @Test
    public void aNewStageStartsCleanAndItsRouteEnemyFliesItsAnchors() throws Exception {
        Phone p = BonusTest.cheat(play(3));
        hold(p, -1, 7);
        p.set("collectedCount", Integer.valueOf(1));
        for (int k = 0; k < 1000 && !(Boolean) p.get("boostActive"); k++) {
            p.frames(1, 50);
        }
        int depth = p.i("depthOffset");
        int rings = p.i("collectedCount");
        LifeTest.die(p).until(1, 40);
        assertTrue((Boolean) p.get("boostActive"));
        assertEquals(rings, p.i("collectedCount"));
        assertTrue(p.i("depthOffset") > depth);
        reach(killBoss(p, 8), 8, 200);
        reach(p, 1, 200);
        assertEquals(4, p.i("campaignLevel"));
        assertEquals(0, p.i("collectedCount"));
        assertFalse((Boolean) p.get("boostActive"));
        // Level 4's type 19 (index 8) follows StageConfig.bellyGunAnchors, whose last row is at depth 926208.
        while (Array.getInt(p.get("states"), 8) != 3) {
            assertTrue(p.i("depthOffset") < 926208 - 12288);
            p.frames(1, 50);
        }
        assertEquals(4, Array.getInt(p.get("hitCounts"), 8));
        p.until(1, 40).frames(40, 50);
        assertFalse(Array.getBoolean(p.get("active"), 8));
    }
}
