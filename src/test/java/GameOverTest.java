import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class GameOverTest {

    /** Starts the MIDlet and picks PLAY: the first stage is loaded and played from state 1. */
    static Phone playing() throws Exception {
        Phone p = Phone.start();
        p.awaitTitle();
        p.stopThread().press(-5).frames(20, 50).press(-5);
        return playTo(p, 1, 600);
    }

    /** Plays on without steering until the state is reached; fire leaves text pages and the death. */
    static Phone playTo(Phone p, int state, int maxFrames) throws Exception {
        for (int k = 0; k < maxFrames && p.state() != state; k++) {
            int s = p.state();
            if (s == 2 || s == 6 || s == 10 || s == 14 || s == 19 || s == 20) {
                p.press(-5);
            } else {
                p.frames(1, 50);
            }
        }
        assertEquals(state, p.state());
        return p;
    }

    /** Presses each key, then lets a menu dial turn to rest. */
    static Phone dial(Phone p, int... keys) throws Exception {
        for (int key : keys) {
            p.press(key).frames(20, 50);
        }
        return p;
    }

    /** Job 10: RETRY NO with a high score asks for three initials, stores them in hiscores and shows the table. */
    @Test
    public void highScoreInitialsAreStoredAndShown() throws Exception {
        Phone p = playTo(playing(), 23, 8000);
        assertEquals(1, p.i("attempts"));
        // Unsteered play scores a few hundred points: the score is raised past the lowest entry (1000).
        p.set("score2", Integer.valueOf(5000));
        dial(p, -5);
        assertEquals(11, p.state());
        // The message is typed out in full; its reveal must stop at its own page.
        p.frames(60, 50);
        p.press(-4).press(-4).press(-5).press(-3).press(-3).press(-5).press(-4).press(-6);
        assertEquals(12, p.state());
        p.press(-5);
        assertEquals(-1, p.state());
        Phone q = Phone.restart();
        String[] names = (String[]) q.get("highScoreNames");
        int[] scores = (int[]) q.get("highScoreValues");
        int slot = Arrays.asList(names).indexOf("CAB");
        assertTrue(slot >= 0 && scores[slot] >= 5000);
    }

    /** Job 10: RETRY NO with a low score goes to the title; RETRY YES spends the continue and saves what PLAY restores. */
    @Test
    public void retryNoEndsTheRunAndRetryYesIsSaved() throws Exception {
        Phone p = playTo(playing(), 23, 8000);
        dial(p, -5);
        assertEquals(-1, p.state());
        assertEquals(3, p.i("livesLeft"));
        // The first stage was cleared, so the run starts over at stage 2.
        playTo(p.press(-5).frames(20, 50).press(-5), 23, 8000);
        dial(p, -4).press(-5);
        assertEquals(8, p.state());
        assertEquals(0, p.i("attempts"));
        int score = p.i("highScore");
        assertTrue(score > 0);
        Phone q = Phone.restart();
        q.awaitTitle();
        q.stopThread().press(-5).frames(20, 50).press(-5);
        assertEquals(2, q.i("campaignLevel"));
        assertEquals(3, q.i("livesLeft"));
        assertEquals(0, q.i("attempts"));
        assertEquals(score, q.i("highScore"));
        // With no continue left, the last life lost ends the run at the title.
        playTo(q, -1, 8000);
        assertEquals(1, q.i("attempts"));
    }
}
