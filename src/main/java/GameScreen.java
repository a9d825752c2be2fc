import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game canvas that runs its own update and paint loop on a thread. It caches 3D figures, action
 * tables and textures by name, and keeps settings in the "settings" record store. Key callbacks
 * only change state while running is true.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    // Target frames per second
    public int score;
    public boolean limitFrameRate;
    public volatile boolean running;
    public Graphics3D graphics3D;
    public Hashtable figureCache;
    public Hashtable actionTableCache;
    // Texture cache
    public Hashtable resources;
    public boolean musicEnabled;
    // Vibration setting
    public boolean musicEnabled2;
    public int campaignLevel;
    public int gameMode;
    public int easyLevel;
    public boolean paused;
    public int highScore;
    public Player[] sounds;
    public MIDlet midlet;
    public String levelName;
    public Image logoImage;
    public int logoY;
    public Image backgroundImage;
    public int backgroundY;
    public Image loadingImage;
    public int loadingY;
    public int loadingProgress;
    public PackedResources currentArchive;
    public PackedResources imageArchive;
    public DataInputStream levelStream;
    public int loadStep;
    public int loadTotal;
    public String[] bodyLines;
    public int[] bodyLineWidths;
    public String footer;
    public int currentLine;
    public int pageCount;
    public int linesPerPage;
    public Image arrowImage;
    public Image cursorImage;
    public int cursorX;
    public int cursorY;
    public int arrowX;
    public int arrowY;
    public Effect3D effect;
    public Figure titleFigure;
    public ActionTable titleAction;
    public AffineTrans titleTransform;
    public int titleFrame;
    public int titleAngle;
    public Effect3D playerEffect;
    public int selected;
    public String message;
    public String[] messageLines;
    public int messageLineCount;
    public Image panelImage;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public String headerText;
    public int headerX;
    public int headerY;
    public Image flashImage;
    public Image alertImage;
    public int animFrame;
    public int delayA;
    public int delayB;
    public int animFrame2;
    public int animPhase;
    public Figure playerFigure;
    public Figure groundFigure;
    public static final String[] mainMenuItems = {"PLAY", "OPTIONS", "EXIT", "HELP", "HIGH SCORES", "ABOUT"};
    public Figure bossFigure;
    public static final String[] optionItemsOn = {"RUMBLE: ON", "RESET GAME", "BACK", "MUSIC: ON"};
    public static final String[] optionItemsOff = {"RUMBLE: OFF", "RESET GAME", "BACK", "MUSIC: OFF"};
    public Figure propFigure;
    public static final String[] yesNoItems = {"NO", "YES"};
    public static final String[] retryItems = {"RETRY: NO", "RETRY: YES"};
    public Figure bridgeFigure;
    public static final String[] pauseItems = {"RESUME", "EXIT TO MAIN MENU", "OPTIONS"};
    public AffineTrans baseTransform;
    public int cameraAngle;
    public int cameraDistance;
    public int cameraPitch;
    public int cameraYaw;
    public int cameraZ;
    public int cameraTimer;
    public int bannerTimer;
    public Image fadeImage;
    public boolean fadeActive;
    public Image bannerImage;
    public int bannerY;
    public Image boostImage;
    public Image barImage;
    public Image bossBattleImage;
    public Image finalBattleImage;
    public Image deadImage;
    public Image activeImage;
    public Image laserImage;
    public Image gaugeFrameImage;
    public Image bossEnergyBarImage;
    public Image iconImage;
    public Image badgeImage;
    public Image bonusLevelImage;
    public Image jumpImage;
    public Image enemyImage;
    public int gaugeX;
    public long lastKeyTime;
    // Progress through the cheat key sequence
    public int ammo;
    public boolean canContinue;
    public boolean cheatToggled;
    public int hudOffsetY;
    public int hudBaseY;
    public Image hudImage;
    public Level level;
    public FigureLayout figureLayout;
    public Effect3D deathEffect;
    public Image skyImage;
    public Image groundImage;
    public Image healthBarImage;
    public Image ammoBarImage;
    public int boostLevel;
    public int boostTimer;
    public boolean boostActive;
    public int energy;
    public int attempts;
    public int bonus;
    public int levelWon;
    public int comboCount2;
    public int focusedItem;
    public int bossKillCount;
    public Figure skyFigure;
    public Figure lifeIconModel;
    public int playerId;
    public ActionTable playerAction;
    public int actionTimer;
    public int speedMod;
    public AffineTrans cameraTransform;
    public AffineTrans dropTransform;
    public int angleX;
    public int angleY;
    public int angleZ;
    public boolean shake;
    public Vector3D playerPos;
    public Vector3D cameraPosition;
    public int battleVelocityX;
    public int battleVelocityY;
    public int battleVelocityWeight;
    public int dropValue;
    public int dropParam;
    public Figure dropFigure;
    public AffineTrans cameraTransform2;
    public int dropTimer;
    public boolean animating;
    public int shotsActive;
    public int cycleWeapons;
    public int cannonMode;
    public int axisCountdown;
    public int axisValue;
    public int orbAngle;
    public int[] objectTypes;
    public Figure[] objectFigures;
    public ActionTable[] objectActions;
    public int[] health;
    public int[] states;
    public int[] objectSpeeds;
    public int[] objectScales;
    public AffineTrans[] objectTransforms;
    public int[] objectPhases;
    public int[] objectDelays;
    public int[] objectStates;
    public int[] hitCounts;
    public int[] objectRadii;
    public Vector3D[] objectPositions;
    public boolean[] objectActive;
    public boolean[] objectVisible;
    public int[] objectHeights;
    public int[] objectAnglesX;
    public int[] objectAnglesY;
    public int[] objectAnglesZ;
    public int[] effectTimers;
    public int[] effectFrames;
    public Figure[] altPartFigures;
    public AffineTrans[] altPartTransforms;
    public Vector3D[] altPartPositions;
    public int[] altPartAngles;
    public int[] altPartParams;
    public boolean[] altPartActive;
    public Effect3D impactEffect;
    public Figure laserFigure;
    public AffineTrans[] laserTransforms;
    public Vector3D[] laserPositions;
    public Vector3D[] laserVelocities;
    public boolean[] laserActive;
    public Figure bulletFigure;
    public AffineTrans[] bulletTransforms;
    public Vector3D[] bulletPositions;
    public Vector3D[] bulletVelocities;
    public boolean[] bulletVisible;
    public int[] bulletType;
    public Figure enemyLaserFigure;
    public AffineTrans[] enemyLaserTransforms;
    public Vector3D[] enemyLaserPositions;
    public Vector3D[] enemyLaserVelocities;
    public boolean[] enemyLaserActive;
    public Figure coinFigure;
    public AffineTrans[] coinTransforms;
    public Vector3D[] coinPositions;
    public boolean[] coinActive;
    public Figure debrisFigure;
    public AffineTrans[] debrisTransforms;
    public Vector3D[] debrisPositions;
    public Vector3D[] debrisVelocities;
    public boolean[] debrisActive;
    public Figure homingFigure;
    public AffineTrans[] homingTransforms;
    public Vector3D[] homingPositions;
    public int[] homingTimers;
    public int[] homingTargets;
    public boolean[] homingActive;
    public boolean[] homingLocked;
    public Figure figureCapsule;
    public Figure figureHealth;
    public Figure figureBomb;
    public Figure figureShield;
    public Figure figureLightning;
    public int[] pickupTypes;
    public AffineTrans[] pickupTransforms;
    public Vector3D[] pickupPositions;
    public boolean[] pickupActive;
    public int activePickups;
    public int pickupTimer;
    public Figure gridFigure;
    public Vector3D gridOrigin;
    public AffineTrans[][] gridTransforms;
    public int gridHeadX;
    public int gridHeadOffset;
    public int depthOffset;
    public int shakingX;
    public int shakingY;
    public int dpadDirection;
    public int dpadHold;
    public int actionKey;
    public Vector3D axisX;
    public AffineTrans rotationTransform;
    public Vector3D axisY;
    public Vector3D axisZ;
    public Vector3D hitPos;
    public MajorCarnage3DMidlet gameMidlet;

    /**
     * fs selects full-screen mode. realFrameCounter is the target frame rate that run() divides
     * into 1000, so it must be above zero.
     */
    public GameScreen(boolean fs, int realFrameCounter) {
        // Passing false keeps the keyPressed and keyReleased callbacks enabled, which the key
        // handlers below rely on.
        super(false);

        setFullScreenMode(fs);
        score = realFrameCounter;

        figureCache = new Hashtable();
        actionTableCache = new Hashtable();

        resources = new Hashtable();

        graphics3D = new Graphics3D();
        limitFrameRate = true;
    }

    /**
     * On first run this creates record 1 from saveState(); otherwise it restores record 1 with
     * readState(). It must run before saveSettings, which only overwrites record 1. Record store
     * errors are ignored and leave the fields unchanged.
     */
    public final void loadSettings() {
        RecordStore rs = null;
        byte[] data;
        try {
            rs = RecordStore.openRecordStore("settings", true);
            if (rs.getNumRecords() == 0) {
                data = saveState();
                rs.addRecord(data, 0, data.length);
            } else {
                data = rs.getRecord(1);
                readState(data);
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Overwrites record 1 in place. If loadSettings has not created that record, setRecord fails
     * and the save is dropped silently.
     */
    public final void saveSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("settings", true);
            // Ten bytes: music, vibration, campaignLevel, gameMode, easyLevel and paused, then
            // highScore big-endian. The int fields keep only their low 8 bits. Example: highScore
            // 70000 (0x00011170) is stored as 0x00, 0x01, 0x11, 0x70. Record 1 is read back by
            // readState, so this layout must match what it decodes.
            byte[] data = {(byte) (musicEnabled ? 1 : 0), (byte) (musicEnabled2 ? 1 : 0), (byte) (campaignLevel), (byte) (gameMode), (byte) easyLevel,
                            (byte) (paused ? 1 : 0),(byte)((highScore&0xff000000)>>24),(byte)((highScore&0xff0000)>>16),(byte)((highScore&0xff00)>>8),(byte)((highScore&0xff)>>0)};
            rs.setRecord(1, data, 0, data.length);
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }

        }
    }

    /**
     * Returns null for an empty resource name or when the pack read fails. Failures are not
     * cached, so the next call retries.
     */
    public final Figure getFigure(PackedResources pack, String szResource, String szTexture) {

        if (szResource == null || szResource.length() == 0) {
            return null;
        }

        // Cache all Figure objects
        Figure f = null;
        // The texture is resolved before the cache lookup so the same mesh can be cached once per
        // texture.
        Texture texture = getTexture(szTexture);
        byte[] data;
        if (texture == null) {
            f = (Figure) figureCache.get(szResource);
        } else {
            f = (Figure) figureCache.get(szResource + szTexture);
        }

        if (f == null) {
            try {
                data = pack.readEntry(szResource);
                f = new Figure(data);
                if (texture != null) {
                    f.setTexture(texture);
                }

                // The key is the resource name alone when untextured, otherwise the resource name
                // followed by the texture name, matching the lookups above.
                figureCache.put(texture == null ? szResource : szResource + szTexture, f);
            } catch (IOException ioe) {
            }
        }

        return f;
    }

    /**
     * Returns null for an empty name or a failed load. Only successful loads are cached, so after
     * a failure the figure is cached untextured under its plain name.
     */
    private final Texture getTexture(String szTexture) {
        Texture texture;
        if (szTexture == null || szTexture.length() == 0) {
            return null;
        }
        // Cache all Texture objects
        if ((texture = (Texture) resources.get(szTexture)) == null) {
            try {
                // true loads it as a model texture, the kind Figure.setTexture takes.
                texture = new Texture(szTexture, true);
                resources.put(szTexture, texture);
            } catch (IOException ioe) { }
        }
        return texture;
    }

    /**
     * Returns null for an empty name or a failed read. As in getFigure, only successful loads
     * enter the cache.
     */
    public final ActionTable getActionTable(PackedResources pack, String resourceName) {
        ActionTable a;
        if (resourceName == null || resourceName.length() == 0) {
            return null;
        }

        if ((a = (ActionTable) actionTableCache.get(resourceName)) == null) {
            try {
                byte data[] = pack.readEntry(resourceName);
                a = new ActionTable(data);
                actionTableCache.put(resourceName, a);
            } catch (IOException ioe) { }
        }

        return a;
    }

    /**
     * Disposes every cached texture, figure and action table and empties the caches. References
     * obtained earlier from the getters are disposed too and must not be drawn afterwards.
     */
    public final void releaseResources() {
        Enumeration textures = resources.elements();
        while (textures.hasMoreElements()) {
            ((Texture) textures.nextElement()).dispose();
        }
        resources.clear();
        Enumeration figures = figureCache.elements();
        while (figures.hasMoreElements()) {
            ((Figure) figures.nextElement()).dispose();
        }
        figureCache.clear();
        Enumeration actionTables = actionTableCache.elements();
        while (actionTables.hasMoreElements()) {
            ((ActionTable) actionTables.nextElement()).dispose();
        }
        actionTableCache.clear();
    }

    /**
     * Fixed-step loop: update, repaint synchronously, then sleep out the rest of the frame. After
     * running is cleared, the loop ends once the current frame finishes.
     */
    public final void run() {
        // Frame period in ms. Example: score 15 gives 66 ms. A score of 0 throws
        // ArithmeticException here.
        final int realFrameCounter = 1000 / score;
        long beginTime;
        int realTimeDiff;

        running = true;

        while (running) {

            beginTime = System.currentTimeMillis();

            updateState2(realFrameCounter);

            repaint(0, 0, getWidth(), getHeight());
            // Forces the paint to finish inside this frame, so the timing below includes drawing.
            serviceRepaints();

            realTimeDiff = (int) (System.currentTimeMillis() - beginTime);

            // Example: with a 66 ms period and a 40 ms frame, this sleeps 26 ms. When the frame
            // overruns or limiting is off, the 5 ms sleep still yields the CPU to the event
            // thread.
            if (limitFrameRate && (realTimeDiff < realFrameCounter)) {
                try {
                    Thread.sleep(realFrameCounter - realTimeDiff);
                } catch (Exception e) {
                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Breaks text into lines no wider than maxSize as measured by textWidth. A "\n" ends the
     * current line and adds an empty line after it. A single word wider than maxSize still gets a
     * line of its own and overflows it.
     */
    public final String[] wrapText(String text, int maxSize) {
        Vector buffers = new Vector(10, 10);

        String string = "";
        String uh[] = splitWords(text);

        for (int i = 0; i < uh.length; i++) {

            if (uh[i].equals("\n")) {
                buffers.addElement(string);
                buffers.addElement("");
                string = "";
                continue;
            }

            string = string + ((string.length() > 0) ? (" " + uh[i]) : uh[i]);

            if (textWidth(string) > maxSize) {
                if (string.length() == uh[i].length()) {
                    buffers.addElement(string);
                    string = "";
                } else {
                    // Emit the line without the overflowing word and retry that word on a new line
                    buffers.addElement(string.substring(0, string.length() - uh[i].length() - 1));
                    // The substring drops the overflowing word plus the space before it.
                    string = "";
                    i--;
                }
            } else {
                // Lines that still fit are held back until a later word overflows. The last token
                // flushes whatever remains and ends the loop.
                if (i != uh.length - 1) {
                    continue;
                }

                buffers.addElement(string);
                break;
            }
        }

        uh = new String[buffers.size()];
        buffers.copyInto(uh);

        return uh;
    }

    /**
     * Splits on spaces and newlines. Each separator ends a word, so consecutive spaces produce
     * empty words, and each newline is followed by a "\n" marker token. Example: "a b\nc" gives
     * "a", "b", "\n", "c". Empty text gives one empty word.
     */
    public final String[] splitWords(String text) {
        Vector list = new Vector();
        StringBuffer sb = new StringBuffer();
        String[] parts;
        int len;

        if ((len = text.length()) == 0) {
            list.addElement("");
        } else {
            for (int i = 0; i < len; i++) {
                if (text.charAt(i) != ' ' && text.charAt(i) != '\n') {
                    sb.append(text.charAt(i));
                }
                if (text.charAt(i) == ' ' || text.charAt(i) == '\n' || (i == len - 1)) {
                    list.addElement(sb.toString());
                    sb = new StringBuffer();
                    if (text.charAt(i) == '\n') {
                        list.addElement("\n");
                    }
                }
            }
        }

        parts = new String[list.size()];
        list.copyInto(parts);

        return parts;
    }

    /**
     * Vibrates for 400 ms, but only when the vibration setting is on. It needs midlet, which only
     * the three-argument constructor sets.
     */
    public final void vibrate2() {
        if (musicEnabled2) {
            Display.getDisplay(midlet).vibrate(400);
        }
    }

    public final void stopAllMusic() {
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                stopMusic(i);
            }
        }
    }

    /**
     * midiId must be 0 to 3 once loadMusic has run. Only a playing track is stopped, and it is
     * rewound so the next playMusic starts from the beginning. Unlike playMusic, this ignores
     * musicEnabled, so a track can still be stopped after music is turned off.
     */
    public final void stopMusic(int midiId) {
        try {
            if (sounds != null) {
                if (sounds[midiId] != null) {
                    if (isMusicPlaying(midiId)) {
                        sounds[midiId].stop();
                        sounds[midiId].setMediaTime(0);
                    }
                }
            }

        } catch (MediaException e) {
        }
    }

    public final boolean isMusicPlaying(int midiId) {
        if (sounds != null) {
            if (sounds[midiId] != null) {
                // 400 is Player.STARTED.
                if (sounds[midiId].getState() == 400)
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    /**
     * Does nothing when music is off or the player failed to load. Media errors are ignored.
     */
    public final void playMusic(int midiId) {
        if (musicEnabled) {

            try {
                if (sounds != null) {
                    if (sounds[midiId] != null) {
                        sounds[midiId].start();
                    }
                }

            } catch (MediaException e) {
            }
        }
    }

    /**
     * Slots: 0 title, 1 in-game loop, 2 game lost, 3 game won. A failure stops loading and leaves
     * that slot and all later ones null, which the playback methods skip.
     */
    public final void loadMusic() {
        try {
            sounds = new Player[4];
            sounds[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/title_tune.mid"), "audio/midi");
            sounds[0].realize();
            sounds[1] = Manager.createPlayer(this.getClass().getResourceAsStream("/carnage.mid"), "audio/midi");
            // -1 loops until stopped. It is set before realize and before any start.
            sounds[1].setLoopCount(-1);
            sounds[1].realize();
            sounds[2] = Manager.createPlayer(this.getClass().getResourceAsStream("/game_over_lose.mid"), "audio/midi");
            sounds[2].realize();
            sounds[3] = Manager.createPlayer(this.getClass().getResourceAsStream("/game_over_win.mid"), "audio/midi");
            sounds[3].realize();
        } catch (IOException e) {
        } catch (MediaException e) {
        }
    }

    /**
     * Use this constructor when vibration is needed, since the other leaves midlet null.
     */
    public GameScreen(MIDlet midlet, boolean fs, int realFrameCounter) {
        this(fs, realFrameCounter);
        this.midlet = midlet;
    }

    /**
     * Clears the state field the matching press set. Releasing either key of a pair clears the
     * field even if the other key is still held.
     */
    public final void keyReleased(int keyCode) {
        if (running) {
            switch (keyCode) {
                case -7:
                case -6:
                case -5:
                    actionKey = 0;
                    break;
                case -4:
                case -3:
                    dpadDirection = 0;
                    break;
                case -2:
                case -1:
                    dpadHold = 0;
                    break;
                case Canvas.KEY_POUND:
                    actionKey = 0;
                    break;
                case Canvas.KEY_STAR:
                    actionKey = 0;
                    break;
                case Canvas.KEY_NUM1:
                    dpadHold = 0;
                    dpadDirection = 0;
                    break;
                case Canvas.KEY_NUM2:
                    dpadHold = 0;
                    break;
                case Canvas.KEY_NUM3:
                    dpadHold = 0;
                    dpadDirection = 0;
                    break;
                case Canvas.KEY_NUM4:
                    dpadDirection = 0;
                    break;
                case Canvas.KEY_NUM5:
                    actionKey = 0;
                    break;
                case Canvas.KEY_NUM6:
                    dpadDirection = 0;
                    break;
                case Canvas.KEY_NUM7:
                    dpadHold = 0;
                    dpadDirection = 0;
                    break;
                case Canvas.KEY_NUM8:
                    dpadHold = 0;
                    break;
                case Canvas.KEY_NUM9:
                    dpadHold = 0;
                    dpadDirection = 0;
                    break;
                default:
                    break;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (running) {
            // Cheat sequence * # 4 3 8 7 3 2 3 9 #, each key within a second of the previous one
            if (keyCode == Canvas.KEY_STAR && ammo == 0) {
                ammo = 1;
                lastKeyTime = System.currentTimeMillis();
            } else {
                // The one-second window is measured from the previous key, because lastKeyTime is
                // updated on every press below. Any key out of order resets progress to 0,
                // including a star pressed mid-sequence.
                if (System.currentTimeMillis() - lastKeyTime <= 1000) {
                    switch (keyCode) {
                        case Canvas.KEY_POUND:
                            if (ammo == 1) {
                                ammo = 2;
                            } else if (ammo == 10) {
                                ammo = 0;
                                canContinue = !canContinue;
                                cheatToggled = !cheatToggled;
                                lastKeyTime = System.currentTimeMillis();
                                // Clearing keyCode keeps the completing # from also reaching the #
                                // case below, which would act on the just-toggled canContinue.
                                keyCode = 0;
                            } else {
                                ammo = 0;
                            }
                            break;
                        case Canvas.KEY_NUM2:
                            ammo = (ammo == 7 ? 8 : 0);
                            break;
                        case Canvas.KEY_NUM3:
                            ammo = (ammo == 3 ? 4 : ammo == 6 ? 7 : ammo == 8 ? 9 : 0);
                            break;
                        case Canvas.KEY_NUM4:
                            ammo = (ammo == 2 ? 3 : 0);
                            break;
                        case Canvas.KEY_NUM7:
                            ammo = (ammo == 5 ? 6 : 0);
                            break;
                        case Canvas.KEY_NUM8:
                            ammo = (ammo == 4 ? 5 : 0);
                            break;
                        case Canvas.KEY_NUM9:
                            ammo = (ammo == 9 ? 10 : 0);
                            break;
                        default:
                            ammo = 0;
                            break;
                    }
                } else {
                    ammo = 0;
                }

                lastKeyTime = System.currentTimeMillis();
            }

            // Cheat tracking does not consume keys. Apart from the completing #, every press still
            // sets its input state here.
            switch (keyCode) {
                case -7:
                    actionKey = 11;
                    break;
                case -6:
                    actionKey = 10;
                    break;
                case -5:
                    actionKey = 7;
                    break;
                case -4:
                    dpadDirection = 4;
                    break;
                case -3:
                    dpadDirection = 3;
                    break;
                case -2:
                    dpadHold = 6;
                    break;
                case -1:
                    dpadHold = 5;
                    break;
                case Canvas.KEY_POUND:
                    if (canContinue) {
                        comboCount2 = focusedItem;
                    }
                    break;
                case Canvas.KEY_STAR:
                    actionKey = 9;
                    break;
                // The digit keys mirror the negative key codes: 2 and 8 match -1 and -2, 4 and 6
                // match -3 and -4, and 5 matches -5. The corner digits set hold and direction
                // together.
                case Canvas.KEY_NUM1:
                    dpadHold = 5;
                    dpadDirection = 3;
                    break;
                case Canvas.KEY_NUM2:
                    dpadHold = 5;
                    break;
                case Canvas.KEY_NUM3:
                    dpadHold = 5;
                    dpadDirection = 4;
                    break;
                case Canvas.KEY_NUM4:
                    dpadDirection = 3;
                    break;
                case Canvas.KEY_NUM5:
                    actionKey = 7;
                    break;
                case Canvas.KEY_NUM6:
                    dpadDirection = 4;
                    break;
                case Canvas.KEY_NUM7:
                    dpadHold = 6;
                    dpadDirection = 3;
                    break;
                case Canvas.KEY_NUM8:
                    dpadHold = 6;
                    break;
                case Canvas.KEY_NUM9:
                    dpadHold = 6;
                    dpadDirection = 4;
                    break;
                default:
                    break;
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
    }

    private final void clearKeys() {
        dpadHold = dpadDirection = actionKey = 0;
    }

    /**
     * Draws the banner mirrored with its right edge at x 176 and centres the title inside it.
     */
    private final void drawTitleBanner(Graphics g, String title) {
        g.drawRegion(bannerImage, 0, 0, bannerImage.getWidth(), bannerImage.getHeight(), Sprite.TRANS_MIRROR,
            176 - bannerImage.getWidth(), bannerY, Graphics.TOP | Graphics.LEFT);

        drawText(g, title,
            176 - (bannerImage.getWidth() / 2),
            (bannerY + (bannerImage.getHeight() / 2)), 3);
    }

    /**
     * Left-aligned counterpart of drawTitleBanner, with the title centred in the banner.
     */
    private final void drawBanner(Graphics g, String title) {
        g.drawImage(bannerImage, 0, bannerY, Graphics.TOP | Graphics.LEFT);
        drawText(g, title, (bannerImage.getWidth() / 2), (bannerY + (bannerImage.getHeight() / 2)), 3);
    }

}
