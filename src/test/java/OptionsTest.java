/*
 * Tests the options menu, reached from the main menu by one left turn of the dial and OK. Toggles
 * are checked in the game's fields, on screen, in the title tune's Player state and in record 1 of
 * the `settings` store. A restart keeps the stores, so a second start shows what the first one
 * saved.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

    static Phone options(boolean keepStores) throws Exception {
        return MenuTest.key(MenuTest.key(MenuTest.mainMenu(keepStores), -4), -5);
    }

    /**
     * Reads record 1 of the `settings` store; openRecordStore with false throws if the game has
     * never created that store.
     */
    static byte[] settings() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    /**
     * The first Player in the `sounds` array is STARTED while music plays and PREFETCHED once
     * stopped.
     */
    static int title(Phone p) throws Exception {
        return ((Player[]) p.get("sounds"))[0].getState();
    }

    /** Job 3: RUMBLE and MUSIC toggle, are saved in `settings`, and come back at the next start and at PLAY. */
    @Test
    public void rumbleAndMusicAreSavedAndReadBack() throws Exception {
        Phone p = options(false);
        assertEquals(4, p.i("currentState"));
        assertSame(p.get("menuFigure"), p.get("activeFigure"));
        int background = p.pixel(10, 10);
        // The pixel at 97,114 matches the background before RUMBLE is toggled and differs after,
        // so it tracks the drawn option.
        assertEquals(background, p.pixel(97, 114));
        MenuTest.key(p, -5);
        assertFalse(((Boolean) p.get("rumbleEnabled")).booleanValue());
        assertNotEquals(background, p.pixel(97, 114));
        MenuTest.key(MenuTest.key(p, -3), -5);
        assertTrue(((Boolean) p.get("musicEnabled")).booleanValue());
        assertEquals(Player.STARTED, title(p));
        assertArrayEquals(new byte[] {1, 0, 1, 3, 1}, java.util.Arrays.copyOf(settings(), 5));
        p = Phone.restart();
        p.awaitTitle();
        p.stopThread();
        assertFalse(((Boolean) p.get("rumbleEnabled")).booleanValue());
        assertEquals(Player.STARTED, title(p));
        MenuTest.key(MenuTest.key(MenuTest.key(p, -6), -4), -5);
        MenuTest.key(MenuTest.key(p, -3), -5);
        assertFalse(((Boolean) p.get("musicEnabled")).booleanValue());
        assertEquals(Player.PREFETCHED, title(p));
        // Only the in-memory lives are lowered; PLAY reloads the saved run, so 3 lives return and
        // the continue is counted.
        p.set("livesLeft", Integer.valueOf(1));
        MenuTest.key(p, -7).press(-5);
        assertEquals(8, p.state());
        assertEquals(3, p.i("livesLeft"));
        assertEquals(1, p.i("attempts"));
    }

    /** Job 3: RESET GAME asks; NO keeps the run, YES goes back to level 1, 3 lives, score 0 and saves it. */
    @Test
    public void resetGameAsksThenResets() throws Exception {
        Phone p = options(false);
        p.set("campaignLevel", Integer.valueOf(4));
        p.set("livesLeft", Integer.valueOf(1));
        p.set("highScore", Integer.valueOf(5000));
        // Left, then OK asks about RESET GAME; the second OK answers NO, so level 4 stays.
        MenuTest.key(MenuTest.key(MenuTest.key(p, -4), -5), -5);
        assertEquals(4, p.i("currentState"));
        assertEquals(4, p.i("campaignLevel"));
        MenuTest.key(MenuTest.key(MenuTest.key(MenuTest.key(p, -4), -5), -4), -5);
        assertEquals(4, p.i("currentState"));
        assertEquals(1, p.i("campaignLevel"));
        assertEquals(3, p.i("livesLeft"));
        assertEquals(0, p.i("highScore"));
        // Bytes 2, 3 and 9 are checked against the reset level, lives and score.
        byte[] r = settings();
        assertEquals(1, r[2]);
        assertEquals(3, r[3]);
        assertEquals(0, r[9]);
        assertEquals(3, MenuTest.key(MenuTest.key(MenuTest.key(p, -4), -4), -5).i("currentState"));
    }
}
