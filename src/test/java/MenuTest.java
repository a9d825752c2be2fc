import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class MenuTest {

    /** Starts the MIDlet (restart keeps the record stores) and opens the main menu with OK. */
    static Phone mainMenu(boolean keepStores) throws Exception {
        Phone p = keepStores ? Phone.restart() : Phone.start();
        p.awaitTitle();
        p.stopThread();
        return key(p, -6);
    }

    /** Presses a key and runs frames until the dial or the menu flip has come to rest. */
    static Phone key(Phone p, int code) throws Exception {
        return p.press(code).frames(25, 50);
    }

    static String item(Phone p) throws Exception {
        return ((String[]) p.get("mainMenuItems"))[p.i("displayedItem")];
    }

    static String[] text(Phone p) throws Exception {
        return (String[]) p.get("bodyPages");
    }

    /** Job 2: left and right turn the dial through the six items, the label is drawn, BACK asks to exit. */
    @Test
    public void dialTurnsThroughTheItemsAndDrawsTheLabel() throws Exception {
        Phone p = mainMenu(false);
        assertEquals(7, p.state());
        assertEquals(3, p.i("currentState"));
        int background = p.pixel(10, 10);
        assertEquals("PLAY", item(p));
        assertEquals(background, p.pixel(68, 112));
        String seen = "";
        for (int k = 0; k < 6; k++) {
            seen += item(key(p, -4)) + ",";
        }
        assertEquals("OPTIONS,EXIT,HELP,HIGH SCORES,ABOUT,PLAY,", seen);
        assertEquals("HIGH SCORES", item(key(key(p, -3), -3)));
        assertNotEquals(background, p.pixel(68, 112));
        assertNotEquals(background, p.pixel(5, 215));
        key(p, -7);
        assertEquals(6, p.i("currentState"));
        assertSame(p.get("endFigure"), p.get("activeFigure"));
    }

    /** Job 4: HELP and ABOUT page forward with NEXT and back with BACK; ABOUT shows the MIDlet-Version. */
    @Test
    public void helpAndAboutArePagedText() throws Exception {
        Phone p = mainMenu(false);
        key(key(key(key(p, -4), -4), -4), -5).frames(10, 50);
        assertEquals(8, p.i("currentState"));
        assertEquals("1\\7", p.get("footer"));
        assertEquals("2\\7", key(p, -6).get("footer"));
        assertEquals(12, p.i("pageStartLine"));
        assertEquals("1\\7", key(p, -7).get("footer"));
        assertEquals(3, key(p, -7).i("currentState"));
        key(key(key(p, -4), -4), -5).frames(10, 50);
        assertEquals(9, p.i("currentState"));
        assertEquals("VERSION 1.0.0", text(p)[text(p).length - 1]);
        assertEquals("2\\2", key(p, -5).get("footer"));
        assertEquals(3, key(p, -5).i("currentState"));
    }

    /** Job 5: HIGH SCORES shows six default entries from an empty store, and later the stored ones. */
    @Test
    public void highScoresComeFromTheStore() throws Exception {
        Phone p = key(key(key(mainMenu(false), -3), -3), -5);
        assertEquals(7, p.i("currentState"));
        assertEquals(12, text(p).length);
        assertEquals("AAA             6000", text(p)[0]);
        assertEquals("AAA             1000", text(p)[10]);
        assertEquals(3, key(p, -7).i("currentState"));
        RecordStore rs = RecordStore.openRecordStore("hiscores", false);
        byte[] r = rs.getRecord(1);
        r[52] = 0x27;
        r[53] = 0x10;
        r[55] = 'Z';
        rs.setRecord(1, r, 0, r.length);
        rs.closeRecordStore();
        p = key(key(key(mainMenu(true), -3), -3), -5);
        assertEquals("ZAA            10000", text(p)[0]);
        assertEquals(3, key(p, -5).i("currentState"));
    }

    /** Job 6: EXIT asks; NO returns to the dial, YES shows the exit screen and ends the MIDlet. */
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone p = key(key(mainMenu(false), -4), -4);
        assertEquals("EXIT", item(p));
        assertEquals(6, key(p, -5).i("currentState"));
        assertEquals(3, key(p, -5).i("currentState"));
        key(key(p, -7), -4).press(-5);
        assertEquals(26, p.state());
        assertSame(p.midlet, MIDletBridge.getCurrentMIDlet());
        p.frames(25, 50);
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(((Boolean) p.get("running")).booleanValue());
    }
}
