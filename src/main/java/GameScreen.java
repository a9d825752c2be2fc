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
import java.util.Random;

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
import com.mascotcapsule.micro3d.v3.Util3D;
import javax.microedition.midlet.MIDletStateChangeException;
import com.mascotcapsule.micro3d.v3.Light;
import java.io.ByteArrayInputStream;

/**
 * Game canvas that runs its own update and paint loop on a thread. It caches 3D figures, action
 * tables and textures by name, and keeps settings in the "settings" record store. Key callbacks
 * only change state while running is true.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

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
    public boolean rumbleEnabled;
    public int campaignLevel;
    public int gameMode;
    public int easyLevel;
    public boolean levelCleared;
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
    public Image flashImage2;
    public Image alertImage;
    public int animFrame;
    public int bossHealth;
    public int bossMaxHealth;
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
    public Image mascotImage;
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
    public int collectedCount;
    public int collectibleCount;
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
    public int livesLeft;
    public Image buttonImage;
    public int counter;
    public int charIndex;
    public Figure heroFigure;
    public ActionTable heroActions;
    public int countdown;
    public int combo4;
    public String[] bodyPages;
    public Image backgroundImage2;
    public int pageStartLine;
    public int ammoCount;
    public Image overlayImage;
    public Figure activeFigure;
    public AffineTrans menuTransform;
    public int stateCode;
    public Image bannerImage2;
    public Image pickupIconsImage;
    public Figure animatedFigure;
    public Figure accessoryFigure;
    public int bodyType;
    public ActionTable actionTable;
    public int aimPitch;
    public boolean bodyVisible;
    public int barWidth;
    public int weaponLevel;
    public int aimZ;
    public int score2;
    public int endIndex;
    public int[] frameIndex;
    public AffineTrans[] transforms;
    public boolean[] effectActive;
    public Figure armorFigure;
    public AffineTrans[] armorTrans;
    public Figure capFigure;
    public AffineTrans[] capTrans;
    public boolean[] capVisible;
    public Figure enemyLaserModel;
    public Figure bootFigure;
    public AffineTrans[] bootTrans;
    public boolean[] bootVisible;
    public Figure backpackFigure;
    public AffineTrans[] backpackTrans;
    public boolean[] backpackVisible;
    public AffineTrans[] propTrans;
    public boolean[] orbActive;
    public Figure crateFigure;
    public Figure barrelFigure;
    public Figure crystalFigure;
    public int[] bridgeTimers;
    public AffineTrans[] bridgeTransforms;
    public boolean[] bridgeActive;
    public Figure pillarFigure;
    public int gridCols;
    public int gridRows;
    public AffineTrans cameraTransform3;
        public int mode;
        public int difficulty;
        public int bufferCount;
        public int hitCount;
        public int stepCount;
        public int stepIndex;
        public int elapsedTicks;
        public Figure deathFigure;
        public int currentState;
        public int activeSubState;
        public int displayedItem;
        public int phaseCount;
        public Image offscreenImage;
        public boolean bonusActive;
        public int demoTimer;
        public Random random;
        public Vector3D[] homingDirections;
        public Vector3D[] minePositions;
        public Vector3D[] orbPositions;
        public int[] orbOffsetX;
        public int[] orbOffsetY;
        public boolean[] orbVisible;
        public Vector3D[] bridgePositions;
        public int bridgeIndex;
        public int bridgeStep;
	public int stage;
	public int bgX;
	public int bgY;
	public int ammo2;
	public boolean[] active;
	public Vector3D cameraPosition2;
    public int screenWidth;
    public int screenHeight;
    public int frameTime;
    public int lastTime;
    public int stageNumber;
    public int lives;
    public int menuIndex;
    public int keyState;
    public int lastKey;
    public int elapsedTime;
    /**
     * Milliseconds carried over toward the next animation frame. The remainder is kept so that
     * frame timing does not drift.
     */
    public int aimAngle;
    /**
     * Vertical step added to playerPos.y once per call, not scaled by d, within ±750.
     */
    public int aimX;
    /**
     * Sideways step added to playerPos.x once per call, not scaled by d. It builds up at 2250
     * units per second and stays within ±750.
     */
    public int aimY;
    public int shotTimer;
    public int gridSpacing;
  public int bulletCount;
  public int[] frameTicks;
  public int[] angleY2;
  public int[] angleX2;
  public int[] angleZ2;
    public        int    multiplier;
    public        int    gaugePhase;
    public        int    barOffset;
    public        int    introTimer;
    public        int    spawnCount;

    /**
     * A quarter turn in AffineTrans angle units, where 4096 is a full turn. It also serves as the
     * turn rate: one quarter turn per 1000 deltaT.
     */
    private static final int     ENEMY_ANGLE_Y   = 1024;
    private static final int     ENEMY_INIT_Z    = -11800;
    private static final int     PLAYER_Z_START  = 12288;
    private static final int     PLAYER_WORLD_Z  = 8192;
    /**
     * The side-, belly- and nose-gun flyers use both limits: one is the shot interval, the other the
     * length of the firing burst.
     */
    private static final int     FLYER_SHOT_INTERVAL = 99;
    private static final int     FLYER_BURST_LENGTH = 200;
    private static final int     ENEMY_BOSS_RISE_SPEED       = 11800;
    private static final int     BOSS_INITIAL_DELAY = 1000;
    private static final int     DELAY_DURATION     = 10;
   public int heroY;
    public Hashtable textureCache;
    public int levelSelection;
    public boolean initialized;
    public int menuSelection;
    public int droidTimer;
    public int comboCount;
    public Image admiralPortrait,  carnagePortrait;
    public int bonusCounter;
    public int titleOffset;
    public int titleStep;
    public Image skyGradientImage;
    public Image cloudImage;
    public int superCount;
  public String           appVersion;
  public int              splashTimer;
  public int              timer;
  public int              blinkCount;
  /**
   * Six names and scores held in parallel, ascending by score, with index 5 the best.
   */
  public String[]         highScoreNames;
  public int[]            highScoreValues;
  public int              phase;
  public int              hudStatus;
  public int              flashTimer;
  public Figure           menuFigure;
  public Figure           endFigure;
  /**
   * Flip angle: 0..1024 while turning out, -1024..0 while turning in.
   */
  public int              jumpTimer;

    // Target frames per second
    public int frameDelay;
    public int logoTimer;
    public DataInputStream dataStream;
    public int scrollOffset;
    public int textLine;
    public int textLineCount;
    public int pageIndex;
    public int keyDelay;
    public int keyRepeat;
    public int hudX;
    public int hudY;
    public int scoreX;
    public int scoreY;
    public int menuX;
    public int menuY;
    public int menuItem;
    public int menuCursor;
    public int menuState;
    public int selectedItem;
    public int hudWidth;
    public int hudHeight;
    public int hudFrame;
    public int burstCount;
    public int aimYaw;

    public int screenState;
    public int loadProgress;
    public int menuItemCount;
    public int menuScroll;
    public int menuTimer;
    public int titleTimer;
    public int textTimer;
    public int textOffset;
    public int footerTimer;
    public int footerOffset;
    public int bonusTimer;
    public int bonusValue;
    public int bonusX;
    public int bonusY;
    public boolean suspended;

    /**
     * fs selects full-screen mode. realFrameCounter is the target frame rate that run() divides
     * into 1000, so it must be above zero.
     */
    public GameScreen(boolean fs, int realFrameCounter) {
        // Passing false keeps the keyPressed and keyReleased callbacks enabled, which the key
        // handlers below rely on.
        super(false);

        setFullScreenMode(fs);
        frameDelay = realFrameCounter;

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
                if (rs != null) {
                    rs.closeRecordStore();
                }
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
            // Ten bytes: music, vibration, campaignLevel, livesLeft, attempts and levelCleared, then
            // highScore big-endian. The int fields keep only their low 8 bits. Example: highScore
            // 70000 (0x00011170) is stored as 0x00, 0x01, 0x11, 0x70. Record 1 is read back by
            // readState, so this layout must match what it decodes.
            byte[] data = {(byte) (musicEnabled ? 1 : 0), (byte) (rumbleEnabled ? 1 : 0), (byte) (campaignLevel), (byte) (livesLeft), (byte) attempts,
                            (byte) (levelCleared ? 1 : 0),(byte)((highScore&0xff000000)>>24),(byte)((highScore&0xff0000)>>16),(byte)((highScore&0xff00)>>8),(byte)((highScore&0xff)>>0)};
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
        // Frame period in ms. Example: frameDelay 15 gives 66 ms.
        final int realFrameCounter = 1000 / frameDelay;
        long beginTime;
        int realTimeDiff;

        running = true;

        while (running) {

            beginTime = System.currentTimeMillis();

            updateGame(realFrameCounter);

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
    public final void vibrateIfEnabled() {
        if (rumbleEnabled) {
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
                return sounds[midiId].getState() == Player.STARTED;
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
                        collectedCount = collectibleCount;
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
    private final void drawRightSoftkey(Graphics g, String title) {
        g.drawRegion(bannerImage, 0, 0, bannerImage.getWidth(), bannerImage.getHeight(), Sprite.TRANS_MIRROR,
            176 - bannerImage.getWidth(), bannerY, Graphics.TOP | Graphics.LEFT);

        drawText(g, title,
            176 - (bannerImage.getWidth() / 2),
            (bannerY + (bannerImage.getHeight() / 2)), 3);
    }

    /**
     * Left-aligned counterpart of drawRightSoftkey, with the title centred in the banner.
     */
    private final void drawLeftSoftkey(Graphics g, String title) {
        g.drawImage(bannerImage, 0, bannerY, Graphics.TOP | Graphics.LEFT);
        drawText(g, title, (bannerImage.getWidth() / 2), (bannerY + (bannerImage.getHeight() / 2)), 3);
    }

    // Draws text with the bitmap font: each glyph is a 7x9 cell in the font strip,
    // picked by its position in the character table.
    public final void drawText(Graphics graphics, String s, int i, int j, int k) {
        char ac[] = s.toCharArray();
        if ((k & 1) == 1) {
            i -= (7 * s.length()) / 2;
        }
        if ((k & 2) == 2) {
            j -= 4;
        }
        if ((k & 8) == 8) {
            i -= 7 * s.length();
        }
        for (int l = 0; l < s.length(); l++) {
            // The glyph's position in this table picks its 7 px column in the font strip, so the
            // table order must match the strip image.
            int i1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:;.,\\-?/@©#'\"!ÑÀÁÂÄÇÈÉÊÌÍÎÒÓÔÖÙÚÛÜß’ ".indexOf(ac[l]);
            // Glyphs starting past the right screen edge are skipped, but x still advances.
            if (i <= 176) {
                // The clip is one 7x9 cell. The strip is shifted left by i1*7 so only the chosen
                // glyph shows through it.
                graphics.setClip(i, j, 7, 9);
                graphics.drawImage(buttonImage, i - (i1 * 7), j, 20);
            }
            i += 7;
        }

        // This restores the full-screen clip. Without it, later drawing would be confined to the
        // last glyph cell.
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Centres the block of 9 px lines on y=110. For example, 3 lines start at 110 - 13 = 97.
     */
    public final void drawLines(Graphics graphics, String as[]) {
        int i = 110 - ((9 * as.length) / 2);
        for (int j = 0; j < as.length; j++) {
            drawText(graphics, as[j], 88, i, 1);
            i += 9;
        }

    }

    public final void drawMessage(Graphics graphics) {
        if (animPhase > 200) {
            drawText(graphics, (new StringBuffer()).append(message).append(" ").toString(), 88, 110, 1);
        } else {
            // Appends the character selected by charIndex, so charIndex must stay within 0..37 of
            // this table. Once animPhase passes 200, a space is drawn in its place.
            drawText(graphics, (new StringBuffer()).append(message).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789. ".charAt(charIndex)).toString(), 88, 110, 1);
        }
    }

    // Types out the title, body lines and footer one character at a time.
    private final void drawDialog(Graphics graphics) {
        if (combo4 == 3) {
            if (bodyPages == null) {
                return;
            }
            int i = 50;
            // While the title is still being typed, only the title is drawn.
            if (currentLine == pageStartLine && ammoCount < levelName.length()) {
                // Partial text is drawn left-aligned at the x that centres the full string, so the
                // letters don't shift as more appear. The same applies to the body and footer.
                drawText(graphics, levelName.substring(0, ammoCount), 88 - ((7 * levelName.length()) / 2), 50, 20);
                return;
            }
            drawText(graphics, levelName, 88, 50, 1);
            if (backgroundImage2 != null) {
                graphics.drawImage(backgroundImage2, 88 - backgroundImage2.getWidth() / 2, 59, 20);
                // The body starts 2 px below the picture, or 18 px below the title when there is
                // none.
                i = 59 + (backgroundImage2.getHeight() + 2);
            } else {
                i += 18;
            }
            // Fully typed lines run from the page start up to the line before the current one, and
            // never past linesPerPage.
            for (int j = pageStartLine; currentLine - 1 > j && j < pageStartLine + linesPerPage; j++) {
                drawText(graphics, bodyPages[j], 88, i, 1);
                i += 9;
            }

            if (currentLine > pageStartLine && currentLine <= pageStartLine + linesPerPage) {
                if (ammoCount <= bodyPages[currentLine - 1].length()) {
                    drawText(graphics, bodyPages[currentLine - 1].substring(0, ammoCount), 88 - (7 * bodyPages[currentLine - 1].length()) / 2, i, 20);
                } else {
                    drawText(graphics, bodyPages[currentLine - 1], 88 - (7 * bodyPages[currentLine - 1].length()) / 2, i, 20);
                }
            }
            // The footer at y=185 appears only for multi-page text. It is typed on the step after
            // the page's last line and drawn whole after that.
            if (pageCount > 1) {
                if (currentLine == pageStartLine + linesPerPage + 1) {
                    if (ammoCount <= footer.length()) {
                        drawText(graphics, footer.substring(0, ammoCount), 88 - (7 * footer.length()) / 2, 185, 20);
                        return;
                    } else {
                        drawText(graphics, footer, 88 - (7 * footer.length()) / 2, 185, 20);
                        return;
                    }
                }
                if (currentLine > pageStartLine + linesPerPage + 1) {
                    drawText(graphics, footer, 88, 185, 1);
                    return;
                }
            }
        }
    }

    private final void drawMenuScene(Graphics graphics) {
        AffineTrans affinetrans;
        graphics.drawImage(backgroundImage, 0, 0, 20);
        // The background covers the left half. A mirrored copy at x=88 fills the right half.
        graphics.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(),
                backgroundImage.getHeight(), Sprite.TRANS_MIRROR, 88, 0, 0x14);
        graphics3D.bind(graphics);
        // The try/finally makes sure the Graphics is released even if rendering throws.
        try {
            (affinetrans = new AffineTrans(cameraTransform3)).mul(menuTransform);
            figureLayout.setAffineTrans(affinetrans);
            graphics3D.renderFigure(activeFigure, 0, 0, figureLayout, effect);
            if (combo4 != 1) {
                affinetrans.set(cameraTransform3);
                affinetrans.mul(cameraTransform);
                figureLayout.setAffineTrans(affinetrans);
                // Posture frames are 16.16 fixed point, so the frame number is shifted into the
                // integer part.
                heroFigure.setPosture(heroActions, 0, countdown * 0x10000);
                graphics3D.renderFigure(heroFigure, 0, 0, figureLayout, playerEffect);
            }
            graphics3D.flush();
        } finally {
            graphics3D.release(graphics);
        }
    }

    private final void drawHud(Graphics graphics) {

        graphics.drawImage(bannerImage2, 0, hudOffsetY, 20);
        // Scales barWidth so that 50 maps to 54 px.
        int i = (54 * barWidth) / 50;
        graphics.setColor(0xffff00);
        graphics.fillRect(31, hudOffsetY + 6, i, 1);
        drawText(graphics, (new StringBuffer()).append("X").append(livesLeft).toString(), 28, hudOffsetY + 14, 20);
        if (aimZ > 0) {
            if (animFrame2 < 200) {
                // The red bar shrinks as aimZ grows. aimZ 1500 gives 17 - 8 = 9 px, growing
                // leftward from x=145.
                int k = 17 - (17 * aimZ) / 3000;
                graphics.setColor(0xff0000);
                graphics.fillRect(145 - k, hudOffsetY + 6, k, 1);
            }
        } else {
            // The green bar is 17 px at cameraDistance 18000 and 35 px at 27000.
            int j = 17 + ((cameraDistance - 18000) * 36) / 18000;
            graphics.setColor(0xff00);
            graphics.fillRect(145 - j, hudOffsetY + 6, j, 1);
        }
        if (boostActive) {
            graphics.drawImage(bossEnergyBarImage, 0 + gaugeX, hudOffsetY + boostLevel, 20);
            // bossMaxHealth must be non-zero. bossHealth equal to bossMaxHealth gives the full 39 px.
            int l = (39 * bossHealth) / bossMaxHealth;
            graphics.setColor(0xff0000);
            graphics.fillRect((0 + gaugeX) + 16, (hudOffsetY + boostLevel) + 6, l, 2);
        }

        graphics.drawImage(badgeImage, 73, hudBaseY, 20);
        // The clip is a 16x16 window, and the frame strip is shifted by weaponLevel*16 to show
        // frame weaponLevel. The next drawText call resets the clip.
        graphics.setClip(152, hudBaseY + 9, 16, 16);
        graphics.drawImage(pickupIconsImage, 152 - (weaponLevel * 16), hudBaseY + 9, 20);
        // The sum of highScore and score2 is right-aligned so that it ends at x=146.
        drawText(graphics, (new StringBuffer()).append("").append(highScore + score2).toString(), 146, hudBaseY + 19, 0x18);

        if (!isSpecialScreen() && isInGameState()) {

            drawText(graphics, (new StringBuffer()).append(collectedCount).append("/").append(collectibleCount).toString(), 147, hudOffsetY + 14, 0x18);
        }

    }

    private final void paintScene(Graphics graphics) {
        if (flashImage2 != null) {
            // A background narrower than the screen is mirrored into the right half, the same way
            // as in drawMenuScene.
            if (flashImage2.getWidth() < 176) {
                graphics.drawImage(flashImage2, 0, 0, 20);
                graphics.drawRegion(flashImage2, 0, 0, flashImage2.getWidth(),
                        flashImage2.getHeight(), Sprite.TRANS_MIRROR, 88, 0, 0x14);
            } else {
                graphics.drawImage(flashImage2, 0, 0, 20);
            }
        } else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 220);
        }
        // One transform is reused throughout. Each use first sets it to the camera and then
        // multiplies by the model's local transform.
        AffineTrans affinetrans = new AffineTrans();
        graphics3D.bind(graphics);
        try {
            // gridTransforms is indexed [column][row]. The pillar grid is flushed and released in
            // its own pass before the rest of the scene is rendered.
            if (pillarFigure != null) {
                for (int i = 0; i < gridRows; i++) {
                    for (int i2 = 0; i2 < gridCols; i2++) {
                        affinetrans.set(cameraTransform3);
                        affinetrans.mul(gridTransforms[i2][i]);
                        figureLayout.setAffineTrans(affinetrans);
                        graphics3D.renderFigure(pillarFigure, 0, 0, figureLayout, impactEffect);
                    }

                }
            }
            graphics3D.flush();
        } finally {
            graphics3D.release(graphics);
        }
        graphics3D.bind(graphics);
        try {

            if (bodyVisible) {
                affinetrans.set(cameraTransform3);
                affinetrans.mul(baseTransform);
                figureLayout.setAffineTrans(affinetrans);
                animatedFigure.setPosture(actionTable, 0, aimPitch * 0x10000);
                graphics3D.renderFigure(animatedFigure, 0, 0, figureLayout, impactEffect);

                if (bodyType == 2 || bodyType == 3 || bodyType == 4 || bodyType == 5 || bodyType == 6 || bodyType == 7) {
                    // The accessory reuses the body's layout, so it follows the body's transform.
                    graphics3D.renderFigure(accessoryFigure, 0, 0, figureLayout, deathEffect);
                }

                if (animating) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(dropTransform);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(dropFigure, 0, 0, figureLayout, deathEffect);
                }
            }


            // Objects are taken from the half-open range activePickups..endIndex-1.
            for (int i1 = activePickups; i1 < endIndex; i1++) {
                if (objectActive[i1]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(transforms[i1]);
                    figureLayout.setAffineTrans(affinetrans);
                    // Objects without an action table are drawn in their current posture.
                    if (objectActions[i1] != null) {
                        objectFigures[i1].setPosture(objectActions[i1], 0, frameIndex[i1] * 0x10000);
                    }
                    graphics3D.renderFigure(objectFigures[i1], 0, 0, figureLayout, impactEffect);
                }
            }


            // The fixed loop counts here and below must not exceed the lengths of the matching
            // arrays.
            for (int j = 0; j < 1; j++) {
                if (effectActive[j]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(altPartTransforms[j]);
                    figureLayout.setAffineTrans(affinetrans);
                    // effectTimers[j] chooses which figure from altPartFigures is drawn.
                    graphics3D.renderFigure(altPartFigures[effectTimers[j]], 0, 0, figureLayout, deathEffect);
                }
            }


            for (int k = 0; k < 6; k++) {
                if (debrisActive[k]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(armorTrans[k]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(armorFigure, 0, 0, figureLayout, deathEffect);
                }
            }


            for (int l = 0; l < 6; l++) {
                if (coinActive[l]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(enemyLaserTransforms[l]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(enemyLaserModel, 0, 0, figureLayout, deathEffect);
                }
            }

            for (int j1 = 0; j1 < 1; j1++) {
                if (backpackVisible[j1]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(backpackTrans[j1]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(backpackFigure, 0, 0, figureLayout, deathEffect);
                }
            }

            for (int k1 = 0; k1 < 6; k1++) {
                if (bootVisible[k1]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(bootTrans[k1]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(bootFigure, 0, 0, figureLayout, impactEffect);
                }
            }

            for (int l1 = 0; l1 < 3; l1++) {
                if (orbActive[l1]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(propTrans[l1]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(propFigure, 0, 0, figureLayout, impactEffect);
                }
            }

            for (int i2 = 0; i2 < 1; i2++) {
                if (capVisible[i2]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(capTrans[i2]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(capFigure, 0, 0, figureLayout, impactEffect);
                }
            }

            for (int j2 = 0; j2 < 2; j2++) {
                if (bridgeActive[j2]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(bridgeTransforms[j2]);
                    figureLayout.setAffineTrans(affinetrans);
                    // The value picks the model. Values outside 0..4 draw nothing.
                    switch (bridgeTimers[j2]) {
                        case 0:
                            graphics3D.renderFigure(crateFigure, 0, 0, figureLayout, deathEffect);
                            break;

                        case 1:
                            graphics3D.renderFigure(barrelFigure, 0, 0, figureLayout, deathEffect);
                            break;

                        case 2:
                            graphics3D.renderFigure(crystalFigure, 0, 0, figureLayout, deathEffect);
                            break;

                        case 3:
                            graphics3D.renderFigure(bridgeFigure, 0, 0, figureLayout, deathEffect);
                            break;

                        case 4:
                            graphics3D.renderFigure(lifeIconModel, 0, 0, figureLayout, deathEffect);
                            break;
                    }
                }
            }
            // The hero is rendered last and is skipped when combo4 is 1.
            if (combo4 != 1) {
                affinetrans.set(cameraTransform3);
                affinetrans.mul(cameraTransform);
                figureLayout.setAffineTrans(affinetrans);
                heroFigure.setPosture(heroActions, 0, countdown * 0x10000);
                graphics3D.renderFigure(heroFigure, 0, 0, figureLayout, playerEffect);
            }
            graphics3D.flush();
        } finally {
            graphics3D.release(graphics);
        }
        // The overlay is drawn centred on the screen, over the 3D scene.
        if (mascotImage != null) {
            graphics.drawImage(mascotImage, 88 - mascotImage.getWidth() / 2, 110 - mascotImage.getHeight() / 2, 20);
        }

        if (combo4 == 3 && bodyPages != null) {
            drawDialog(graphics);
        }
        // The HUD is left out on screens 9 and 23.
        if (stateCode != 9 && stateCode != 23) {
            drawHud(graphics);
        }

    }

        // paint()
        public final void paint(Graphics g) {
            if (g == null || this.graphics3D == null) return;
            if (running) {
                int barWidth;
                AffineTrans trans;
                switch (stateCode) {
                    case -1:
                        if (iconImage != null) {
                            g.drawImage(
                                    backgroundImage,
                                    0,
                                    0,
                                    Graphics.TOP | Graphics.LEFT
                            );
                            // Transform 2 is Sprite.TRANS_MIRROR in MIDP, so the background is
                            // drawn again, mirrored, from x = 88, half of the 176-pixel width.
                            g.drawRegion(
                                    backgroundImage,
                                    0,
                                    0,
                                    backgroundImage.getWidth(),
                                    backgroundImage.getHeight(),
                                    2,
                                    88,
                                    0,
                                    Graphics.TOP | Graphics.LEFT
                            );
                            // bonus picks the layout. 0 draws only the icon at y = elapsedTicks. 1
                            // puts the 3D figure under that icon. 2 fixes the icon at y = 2. Any
                            // other value leaves just the background.
                            switch (bonus) {
                                case 0:
                                    g.drawImage(
                                            iconImage,
                                            88 - iconImage.getWidth() / 2,
                                            elapsedTicks,
                                            Graphics.TOP | Graphics.LEFT
                                    );
                                    break;
                                case 1:
                                    // bind and release must pair, so the finally releases the
                                    // Graphics even if rendering throws. The icon is drawn only
                                    // after release so it lands on top of the 3D figure.
                                    this.graphics3D.bind(g);

                                    try {
                                        trans = new AffineTrans(this.cameraTransform3);
                                        // Matrix products don't commute. This order applies
                                        // baseTransform to the figure first, then
                                        // cameraTransform3.
                                        trans.mul(this.baseTransform);
                                        this.figureLayout.setAffineTrans(trans);
                                        // The frame argument is 16.16 fixed point, so aimPitch
                                        // picks a whole frame of action 0. For example, aimPitch 3
                                        // gives 196608.
                                        this.animatedFigure.setPosture(
                                                this.actionTable,
                                                0,
                                                this.aimPitch * 65536
                                        );
                                        this.graphics3D.renderFigure(
                                                this.animatedFigure,
                                                0,
                                                0,
                                                this.figureLayout,
                                                this.effect
                                        );
                                        // flush has to come before release, or the figure may
                                        // never reach the Graphics.
                                        this.graphics3D.flush();
                                    } finally {
                                        this.graphics3D.release(g);
                                    }
                                    g.drawImage(
                                            iconImage,
                                            88 - iconImage.getWidth() / 2,
                                            elapsedTicks,
                                            Graphics.TOP | Graphics.LEFT
                                    );
                                    drawLeftSoftkey(g, "OK");
                                    break;
                                case 2:
                                    // Same as bonus 1 except the icon sits at a fixed y = 2.
                                    this.graphics3D.bind(g);

                                    try {
                                        trans = new AffineTrans(this.cameraTransform3);
                                        trans.mul(this.baseTransform);
                                        this.figureLayout.setAffineTrans(trans);
                                        this.animatedFigure.setPosture(
                                                this.actionTable,
                                                0,
                                                this.aimPitch * 65536
                                        );
                                        this.graphics3D.renderFigure(
                                                this.animatedFigure,
                                                0,
                                                0,
                                                this.figureLayout,
                                                this.effect
                                        );
                                        this.graphics3D.flush();
                                    } finally {
                                        this.graphics3D.release(g);
                                    }
                                    g.drawImage(
                                            iconImage,
                                            88 - iconImage.getWidth() / 2,
                                            2,
                                            Graphics.TOP | Graphics.LEFT
                                    );
                                    drawLeftSoftkey(g, "OK");
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 6:
                    case 10:
                        this.paintScene(g);
                        break;
                    case 7:
                        switch (currentState) {
                            case 3:
                                this.drawMenuScene(g);
                                drawLeftSoftkey(g, "OK");
                                drawRightSoftkey(g, "EXIT");
                                if (activeSubState == currentState) {
                                    // displayedItem indexes the menu array directly. It must stay
                                    // within 0..5 here, 0..3 for options, 0..1 for yes/no and
                                    // retry, and 0..2 for pause. The selection is drawn only while
                                    // activeSubState equals currentState.
                                    drawLines(g, wrapText(mainMenuItems[displayedItem], 50));
                                }
                                break;
                            case 4:
                                this.drawMenuScene(g);
                                drawLeftSoftkey(g, "OK");
                                drawRightSoftkey(g, "BACK");
                                if (activeSubState == currentState) {
                                    // Only items 0 and 3 have different on and off labels. Item 0
                                    // follows rumbleEnabled and item 3 follows musicEnabled. Items
                                    // 1 and 2 are the same in both arrays, so the default takes
                                    // the on array.
                                    switch (displayedItem) {
                                        case 0:
                                            if (rumbleEnabled) {
                                                drawLines(g, wrapText(optionItemsOn[displayedItem], 50));
                                                break;
                                            }

                                            drawLines(g, wrapText(optionItemsOff[displayedItem], 50));
                                            break;
                                        case 3:
                                            if (musicEnabled) {
                                                drawLines(g, wrapText(optionItemsOn[displayedItem], 50));
                                                break;
                                            }

                                            drawLines(g, wrapText(optionItemsOff[displayedItem], 50));
                                            break;
                                        default:
                                            drawLines(g, wrapText(optionItemsOn[displayedItem], 50));
                                            break;
                                    }
                                }

                                break;
                            case 5:
                            case 6:
                                this.drawMenuScene(g);
                                drawLeftSoftkey(g, "OK");
                                drawRightSoftkey(g, "BACK");
                                if (activeSubState == currentState) {
                                    drawLines(g, wrapText(yesNoItems[displayedItem], 50));
                                }

                                break;
                            case 7:
                            case 8:
                            case 9:
                                this.drawMenuScene(g);
                                if (isMessageRevealing() || isMessageClosing()) {
                                    // NEXT appears only when there is more than one page to step
                                    // through.
                                    if (pageCount > 1) {
                                        drawLeftSoftkey(g, "NEXT");
                                    }

                                    drawRightSoftkey(g, "BACK");
                                }

                                if (isMessageOpening()) {
                                    drawLeftSoftkey(g, "OK");
                                    drawRightSoftkey(g, "BACK");
                                }

                                drawDialog(g);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                    case 17:
                        g.drawImage(
                                backgroundImage,
                                0,
                                0,
                                Graphics.TOP | Graphics.LEFT
                        );
                        g.drawRegion(
                                backgroundImage,
                                0,
                                0,
                                backgroundImage.getWidth(),
                                backgroundImage.getHeight(),
                                2,
                                88,
                                0,
                                Graphics.TOP | Graphics.LEFT
                        );
                        drawText(g, "LOADING...", 88, 165, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16776960);
                        barWidth = 0;
                        if (hitCount > 0) {
                            // Maps hitCount 0..100 to a bar 0..166 pixels wide starting at x = 5,
                            // which leaves 5 pixels at the right of the 176-wide screen. For
                            // example, 50 gives 83. Integer division truncates, and zero or
                            // negative counts keep the width at 0.
                            barWidth = hitCount * 166 / 100;
                        }

                        g.fillRect(5, 180, barWidth, 20);
                        drawLeftSoftkey(g, "PAUSE");
                        break;
                    case 9:
                        // The scene is rendered into offscreenImage only the first time after
                        // bonusActive is cleared. Later frames copy that image, so the scene
                        // behind the menu stays frozen and is not redrawn each frame.
                        if (!bonusActive) {
                            bonusActive = true;
                            this.paintScene(offscreenImage.getGraphics());
                        }

                        g.drawImage(
                                offscreenImage,
                                0,
                                0,
                                Graphics.TOP | Graphics.LEFT
                        );
                        this.drawHud(g);
                        switch (currentState) {
                            case 4:
                                // Menus drawn over the game place activeFigure with menuTransform
                                // rather than baseTransform.
                                this.graphics3D.bind(g);

                                try {
                                    trans = new AffineTrans(this.cameraTransform3);
                                    trans.mul(this.menuTransform);
                                    this.figureLayout.setAffineTrans(trans);
                                    this.graphics3D.renderFigure(activeFigure, 0, 0, this.figureLayout, this.effect);
                                    this.graphics3D.flush();
                                } finally {
                                    this.graphics3D.release(g);
                                }

                                drawLeftSoftkey(g, "OK");
                                drawRightSoftkey(g, "BACK");
                                if (activeSubState == currentState) {
                                    switch (displayedItem) {
                                        case 0:
                                            if (rumbleEnabled) {
                                                drawLines(g, wrapText(optionItemsOn[displayedItem], 50));
                                                break;
                                            }

                                            drawLines(g, wrapText(optionItemsOff[displayedItem], 50));
                                            break;
                                        case 3:
                                            if (musicEnabled) {
                                                drawLines(g, wrapText(optionItemsOn[displayedItem], 50));
                                                break;
                                            }

                                            drawLines(g, wrapText(optionItemsOff[displayedItem], 50));
                                            break;
                                        default:
                                            drawLines(g, wrapText(optionItemsOn[displayedItem], 50));
                                            break;
                                    }
                                }

                                break;
                            case 6:
                                this.graphics3D.bind(g);

                                try {
                                    trans = new AffineTrans(this.cameraTransform3);
                                    trans.mul(this.menuTransform);
                                    this.figureLayout.setAffineTrans(trans);
                                    this.graphics3D.renderFigure(activeFigure, 0, 0, this.figureLayout, this.effect);
                                    this.graphics3D.flush();
                                } finally {
                                    this.graphics3D.release(g);
                                }

                                drawLeftSoftkey(g, "OK");
                                drawRightSoftkey(g, "BACK");
                                if (activeSubState == currentState) {
                                    drawLines(g, wrapText(yesNoItems[displayedItem], 50));
                                }

                                break;
                            case 10:
                                this.graphics3D.bind(g);

                                try {
                                    trans = new AffineTrans(this.cameraTransform3);
                                    trans.mul(this.menuTransform);
                                    this.figureLayout.setAffineTrans(trans);
                                    this.graphics3D.renderFigure(activeFigure, 0, 0, this.figureLayout, this.effect);
                                    this.graphics3D.flush();
                                } finally {
                                    this.graphics3D.release(g);
                                }

                                drawLeftSoftkey(g, "OK");
                                drawRightSoftkey(g, "BACK");
                                if (activeSubState == currentState) {
                                    drawLines(g, wrapText(pauseItems[displayedItem], 50));
                                }

                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        this.paintScene(g);
                        drawLeftSoftkey(g, "OK");
                        // The message box is drawn only in the warning state; otherwise the scene
                        // gets just the OK banner.
                        if (isMessageRevealing()) {
                            this.drawMessage(g);
                        }

                        break;
                    case 12:
                        this.paintScene(g);
                        drawLeftSoftkey(g, "OK");
                        break;
                    case 23:
                        if (!bonusActive) {
                            bonusActive = true;
                            this.paintScene(offscreenImage.getGraphics());
                        }

                        g.drawImage(
                                offscreenImage,
                                0,
                                0,
                                Graphics.TOP | Graphics.LEFT
                        );
                        this.drawHud(g);
                        this.graphics3D.bind(g);

                        try {
                            trans = new AffineTrans(this.cameraTransform3);
                            trans.mul(this.menuTransform);
                            this.figureLayout.setAffineTrans(trans);
                            this.graphics3D.renderFigure(activeFigure, 0, 0, this.figureLayout, this.effect);
                            this.graphics3D.flush();
                        } finally {
                            this.graphics3D.release(g);
                        }

                        drawLeftSoftkey(g, "OK");
                        if (activeSubState == currentState) {
                            drawLines(g, wrapText(retryItems[displayedItem], 50));
                        }

                        break;
                    case 24:
                        g.setColor(16777215);
                        // Fills a 176 by 220 area whose centre is (88, 110). Anchor 20 is TOP |
                        // LEFT, so subtracting half the image size centres the image.
                        g.fillRect(0, 0, 176, 220);
                        if (loadingImage != null) {
                            g.drawImage(
                                    loadingImage,
                                    88 - loadingImage.getWidth() / 2,
                                    110 - loadingImage.getHeight() / 2,
                                    20
                            );
                        }

                        break;
                    case 25:
                    case 26:
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 220);
                        if (logoImage != null) {
                            g.drawImage(
                                    logoImage,
                                    88 - logoImage.getWidth() / 2,
                                    110 - logoImage.getHeight() / 2,
                                    20
                            );
                        }

                        break;
                    case 27:
                    case 28:
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 88, 0, Graphics.TOP | Graphics.LEFT);
                        drawText(g, "PAUSED", 88, 165, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16776960);
                        barWidth = 0;
                        if (this.hitCount > 0) {
                            barWidth = this.hitCount * 166 / 100;
                        }

                        g.fillRect(5, 180, barWidth, 20);
                        drawLeftSoftkey(g, "CONTINUE");
                        break;
                    default:
                        this.paintScene(g);
                        drawLeftSoftkey(g, "OK");
                        drawRightSoftkey(g, "BACK");
                        break;
                }

                if (this.canContinue) {
                    // Drawn after every mode, so it lies over whatever screen is shown.
                    drawText(g, "CHEATER!", 88, 0, Graphics.HCENTER);
                }

            }
        }

        // showNotify/hideNotify
        public final void showNotify() {
            super.showNotify();

            // startApp is called directly each time the canvas is shown, and any
            // MIDletStateChangeException it throws is ignored.
            try {
                gameMidlet.startApp();
            } catch (MIDletStateChangeException e) {
            }
        }

        /**
         * Hiding the canvas pauses the MIDlet through pauseApp.
         */
        public final void hideNotify() {
            super.hideNotify();
            gameMidlet.pauseApp();
        }

        // пауза
        public final void stopMusicOnExit() {
            // This only stops music and does not ask for a repaint.
            stopAllMusic();
        }

        public final void pauseGame() {
            // With running cleared, paint draws nothing until it is set again.
            running = false;
            stopAllMusic();

            // In modes 1 and 18 the previous mode is kept in demoTimer. The pause menu (state 10,
            // pauseItems) then opens on its first entry, with deathFigure as the figure. The
            // checks run in sequence, but none of the later ones match 9, so at most one switch
            // happens.
            if (stateCode == 1 || stateCode == 18) {
                demoTimer = stateCode;
                stateCode = 9;
                currentState = 10;
                activeSubState = 10;
                activeFigure = deathFigure;
                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
            }
            // The loading screens 8 and 17 become their paused forms 27 and 28. Those show PAUSED
            // and a CONTINUE banner over the same progress bar.
            if (stateCode == 8) {
                stateCode = 27;
            }
            if (stateCode == 17) {
                stateCode = 28;
            }

            clearKeys();
        }

        // вспомогательное
        public final int textWidth(String text) {
             // Assumes a fixed 7 pixels per character, so "PAUSED" measures 42.
             return text.length() * 7;
        }

        /**
         * Three orb slots. A new orb starts with orbOffsetX 0 and orbOffsetY 2500.
         */
        private void spawnSpaceHoop(int x, int y, int z) {
            for (int i = 0; i < 3; ++i) {
                if (!orbActive[i]) {
                    orbActive[i] = true;
                    orbVisible[i] = true;
                    orbPositions[i].setX(x);
                    orbPositions[i].setY(y);
                    orbPositions[i].setZ(z);
                    orbOffsetX[i] = 0;
                    orbOffsetY[i] = 2500;
                    return;
                }
            }
        }

        /**
         * Six spark slots, held in bootVisible and minePositions.
         */
        private void spawnSpark(int x, int y, int z) {
            for (int i = 0; i < 6; ++i) {
                if (!bootVisible[i]) {
                    bootVisible[i] = true;
                    minePositions[i].setX(x);
                    minePositions[i].setY(y);
                    minePositions[i].setZ(z);
                    return;
                }
            }
        }

        /**
         * Two ring slots. The transform is identity plus a translation read back from the stored
         * position, so it only moves the ring to (x, y, z). idx is kept in bridgeTimers[i].
         */
        private void spawnRing(int x, int y, int z, int idx) {
            for (int i = 0; i < 2; ++i) {
                if (!bridgeActive[i]) {
                    bridgeActive[i] = true;
                    bridgePositions[i].setX(x);
                    bridgePositions[i].setY(y);
                    bridgePositions[i].setZ(z);
                    bridgeTransforms[i].setIdentity();
                    bridgeTransforms[i].m03 = bridgePositions[i].getX();
                    bridgeTransforms[i].m13 = bridgePositions[i].getY();
                    bridgeTransforms[i].m23 = bridgePositions[i].getZ();
                    bridgeTimers[i] = idx;
                    return;
                }
            }
        }

        /**
         * Every call counts up bridgeIndex. When bridgeStep exceeds 15000, a kind-4 ring is
         * spawned at once and bridgeStep is reset, while bridgeIndex keeps counting. Otherwise
         * every 20th call tries a spawn and resets bridgeIndex, even if both ring slots are busy
         * and nothing appears.
         */
        private void tryDropRing(int x, int y, int z) {
            bridgeIndex++;
            if (bridgeStep > 15000) {
                spawnRing(x, y, z, 4);
                bridgeStep = 0;
            } else if (bridgeIndex >= 20) {
                // A value above -134217728 (-2^27) spawns kind 3. Otherwise the kind follows
                // weaponLevel 0, 1 or 2, and any other weaponLevel spawns nothing.
                if (random.nextInt() > -134217728) {
                    spawnRing(x, y, z, 3);
                } else if (weaponLevel == 0) {
                    spawnRing(x, y, z, 0);
                } else if (weaponLevel == 1) {
                    spawnRing(x, y, z, 1);
                } else if (weaponLevel == 2) {
                    spawnRing(x, y, z, 2);
                }

                bridgeIndex = 0;
            }
        }

        /**
         * One slot, so a new bullet is refused while another is in flight.
         */
        private void spawnBullet(int x, int y, int z, Vector3D direction) {
            for (int i = 0; i < 1; ++i) {
                if (!backpackVisible[i]) {
                    backpackVisible[i] = true;
                    bulletPositions[i].setX(x);
                    bulletPositions[i].setY(y);
                    bulletPositions[i].setZ(z);
                    bulletVelocities[i].set(direction);
                    return;
                }
            }
        }

        /**
         * Six enemy-shot slots, held in coinActive, coinPositions and enemyLaserVelocities.
         */
        private void spawnEnemyShot(int x, int y, int z, Vector3D direction) {
            for (int i = 0; i < 6; ++i) {
                if (!coinActive[i]) {
                    coinActive[i] = true;
                    coinPositions[i].setX(x);
                    coinPositions[i].setY(y);
                    coinPositions[i].setZ(z);
                    enemyLaserVelocities[i].set(direction);
                    return;
                }
            }
        }

        /**
         * Shares the single slot at index 0 with spawnPlayerShot, so only one of the two shots
         * exists at a time.
         */
        private void spawnHomingShot(int x, int y, int z, Vector3D direction) {
            for (int i = 0; i < 1; ++i) {
                if (!capVisible[i]) {
                    capVisible[i] = true;
                    homingPositions[i].setX(x);
                    homingPositions[i].setY(y);
                    homingPositions[i].setZ(z);
                    homingDirections[i].set(direction);

                    // first active object that a homing shot can lock on to
                    int target = -1;

                    // Picks the lowest-index active object whose type checkShotHits can hit,
                    // leaving out type 5. homingTargets gets -1 when none qualifies.
                    for (int j = activePickups; j < endIndex; ++j) {
                        if (objectActive[j]
                                && (objectTypes[j] == 7
                                || objectTypes[j] == 13
                                || objectTypes[j] == 20
                                || objectTypes[j] == 21
                                || objectTypes[j] == 22
                                || objectTypes[j] == 16
                                || objectTypes[j] == 17
                                || objectTypes[j] == 14
                                || objectTypes[j] == 18
                                || objectTypes[j] == 19
                                || objectTypes[j] == 8
                                || objectTypes[j] == 12
                                || objectTypes[j] == 9
                                || objectTypes[j] == 10
                                || objectTypes[j] == 11
                                || objectTypes[j] == 25
                                || objectTypes[j] == 26
                                || objectTypes[j] == 24)) {
                            target = j;
                            break;
                        }
                    }

                    homingTargets[i] = target;
                    break;
                }
            }
        }

        /**
         * Same slot as spawnHomingShot, but it chooses no target and leaves homingTargets[i] as it
         * was.
         */
        private void spawnPlayerShot(int x, int y, int z, Vector3D direction) {
            for (int i = 0; i < 1; ++i) {
                if (!capVisible[i]) {
                    capVisible[i] = true;
                    homingPositions[i].setX(x);
                    homingPositions[i].setY(y);
                    homingPositions[i].setZ(z);
                    homingDirections[i].set(direction);
                    return;
                }
            }
        }

        /**
         * Six debris slots.
         */
        private void spawnDebris(int x, int y, int z, Vector3D direction) {
            for (int i = 0; i < 6; ++i) {
                if (!debrisActive[i]) {
                    debrisActive[i] = true;
                    debrisPositions[i].setX(x);
                    debrisPositions[i].setY(y);
                    debrisPositions[i].setZ(z);
                    debrisVelocities[i].set(direction);
                    return;
                }
            }
        }

        /**
         * Only one explosion slot. While one is showing, any further explosion is dropped,
         * including one for a second hit in the same checkShotHits call.
         */
        private void spawnExplosion(int x, int y, int z) {
            for (int i = 0; i < 1; ++i) {
                if (!effectActive[i]) {
                    effectActive[i] = true;
                    altPartPositions[i].setX(x);
                    altPartPositions[i].setY(y);
                    altPartPositions[i].setZ(z);
                    return;
                }
            }
        }

        /**
         * Tests the shot in slot 0 against every active object from activePickups up to endIndex -
         * 1. A hit needs distance < objectRadii[j] + 512, so with a radius of 1000 anything closer
         * than 1512 counts. Each hit frees the shot slot and sets homingTargets[0] to -1. The
         * object loop keeps going after a hit, so other objects in range are hit in the same call.
         * The parameter is not read.
         */
        private void checkShotHits(int unused) {
            for (int i = 0; i < 1; ++i) {
                if (capVisible[i]) {
                    for (int j = activePickups; j < endIndex; ++j) {
                        if (objectActive[j]) {
                            int distance;
                            // The squared gaps are summed in int, so each axis gap must stay below
                            // about 26754 to avoid overflow. 3 × 26754² is 2147329548, just under
                            // 2^31.
                            distance = Util3D.sqrt(
                                    (objectPositions[j].getX() - homingPositions[i].getX())
                                            * (objectPositions[j].getX() - homingPositions[i].getX())
                                            + (objectPositions[j].getY() - homingPositions[i].getY())
                                            * (objectPositions[j].getY() - homingPositions[i].getY())
                                            + (objectPositions[j].getZ() - homingPositions[i].getZ())
                                            * (objectPositions[j].getZ() - homingPositions[i].getZ())
                            );
                            switch (objectTypes[j]) {
                                // Type 5 stops the shot and shows an explosion but takes no
                                // damage.
                                case 5:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 7:
                                case 8:
                                case 13:
                                case 16:
                                case 17:
                                case 20:
                                case 21:
                                case 22:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        // Health is cut by 15 with no clamp, so it can go below
                                        // zero.
                                        health[j] -= 15;
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 9:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        // Type 9 takes damage only in state 1, which also moves it
                                        // to state 6 at frame 11. In other states the shot is
                                        // still used up.
                                        if (states[j] == 1) {
                                            health[j] -= 15;
                                            // bossHealth falls by the same 15 whenever type 9, 10, 11,
                                            // 25 or 26 takes damage.
                                            bossHealth -= 15;
                                            states[j] = 6;
                                            frameIndex[j] = 11;
                                        }
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 10:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        // Type 10 takes damage only in states 1 to 4.
                                        if (states[j] == 4
                                                || states[j] == 2
                                                || states[j] == 1
                                                || states[j] == 3) {
                                            health[j] -= 15;
                                            bossHealth -= 15;
                                        }
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 11:
                                    // Type 11 is hit only while its z is below 28672, and the shot
                                    // passes it otherwise. Damage also needs state 1.
                                    if (distance < objectRadii[j] + 512
                                            && objectPositions[j].getZ() < 28672) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                        if (states[j] == 1) {
                                            health[j] -= 15;
                                            bossHealth -= 15;
                                        }
                                    }
                                    break;
                                case 12:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        health[j] -= 15;
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 14:
                                case 18:
                                case 19:
                                case 24:
                                    // These types stop the shot with an explosion but take no
                                    // damage.
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 25:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                        // Type 25 is damaged in every state.
                                        health[j] -= 15;
                                        bossHealth -= 15;
                                    }
                                    break;
                                case 26:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                        // Type 26 takes damage only in states 1 to 5.
                                        if (states[j] == 1
                                                || states[j] == 3
                                                || states[j] == 2
                                                || states[j] == 4
                                                || states[j] == 5) {
                                            health[j] -= 15;
                                            bossHealth -= 15;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

	/**
	 * Coleta as orbes proximas do jogador.
	 * @param dt tempo decorrido em ms.
	 */
	private final void collectOrbs(int dt) {
		for (int i = 0; i < 3; i++) {
			int dist;
			// The orb pickup radius is 3100, wider than the 2100 used for items and traps and the
			// 1600 used for power and enemy shots.
			if (orbActive[i] && orbVisible[i]
					&& (dist = Util3D.sqrt((playerPos.getX() - orbPositions[i].getX())
							* (playerPos.getX() - orbPositions[i].getX())
							+ (playerPos.getY() - orbPositions[i].getY())
							* (playerPos.getY() - orbPositions[i].getY())
							+ (playerPos.getZ() - orbPositions[i].getZ())
							* (playerPos.getZ() - orbPositions[i].getZ()))) < 3100) {
				// A pickup resets cameraDistance to 36000, while damage shrinks it toward 18000.
				cameraDistance = 36000;

				orbVisible[i] = false;
				// Offsets return to 0 so a reshown orb starts from its base position.
				orbOffsetX[i] = 0;
				orbOffsetY[i] = 0;
				score2 += 200;
				bridgeStep += 200;
			}
		}
	}

	/**
	 * Verifica se o jogador encostou em uma mina.
	 * @param dt tempo decorrido em ms.
	 */
	private final void hitTraps(int dt) {
		// Fixed loop bounds require at least 6 mines, 6 shots of each kind, 3 orbs, 2 items and 1
		// power slot in the arrays.
		for (int i = 0; i < 6; i++) {
			int dist;
			if (bootVisible[i] && (dist = Util3D.sqrt((playerPos.getX() - minePositions[i].getX())
					* (playerPos.getX() - minePositions[i].getX())
					+ (playerPos.getY() - minePositions[i].getY())
					* (playerPos.getY() - minePositions[i].getY())
					+ (playerPos.getZ() - minePositions[i].getZ())
					* (playerPos.getZ() - minePositions[i].getZ()))) < 2100) {
				if (cameraDistance > 18000) {
					cameraDistance -= (dt * 6000) / 1000;
				} else {
					cameraDistance = 18000;
				}

				bootVisible[i] = false;

				// The explosion is placed 600 in front of the player in -z, not at the trap.
				spawnExplosion(playerPos.getX(), playerPos.getY(), playerPos.getZ() - 600);

				reduceHealth(15);
			}
		}
	}

	/**
	 * Coleta os itens proximos do jogador e aplica o efeito de cada tipo.
	 * @param dt tempo decorrido em ms.
	 */
	private final void collectItems(int dt) {
		for (int i = 0; i < 2; i++) {
			int dist;
			if (bridgeActive[i]
					&& (dist = Util3D.sqrt((playerPos.getX() - bridgePositions[i].getX())
							* (playerPos.getX() - bridgePositions[i].getX())
							+ (playerPos.getY() - bridgePositions[i].getY())
							* (playerPos.getY() - bridgePositions[i].getY())
							+ (playerPos.getZ() - bridgePositions[i].getZ())
							* (playerPos.getZ() - bridgePositions[i].getZ()))) < 2100) {
				bridgeActive[i] = false;

				// bridgeTimers[i] selects the effect. Values outside 0..4 only deactivate the
				// item.
				switch (bridgeTimers[i]) {
					case 0:
						weaponLevel = 1;

						mascotImage = cursorImage;
						// animFrame 0 restarts the pickup banner for the new image.
						animFrame = 0;
						break;
					case 1:
						weaponLevel = 2;

						mascotImage = jumpImage;
						animFrame = 0;
						break;
					case 2:
						weaponLevel = 3;

						mascotImage = arrowImage;
						animFrame = 0;
						break;
					case 3:
						// recupera a barra, limitada a 50
						barWidth += 15;
						if (barWidth > 50) {
							barWidth = 50;
						}
						mascotImage = boostImage;
						animFrame = 0;
						break;
					case 4:
						livesLeft++;

						mascotImage = barImage;
						animFrame = 0;
						break;
				}
			}
		}
	}

	/**
	 * Coleta o item de energia proximo do jogador.
	 * @param dt tempo decorrido em ms.
	 */
	private final void checkWebHit(int dt) {
		for (int i = 0; i < 1; i++) {
			int dist;

			if (backpackVisible[i]
					&& (dist = Util3D.sqrt((playerPos.getX() - bulletPositions[i].getX())
							* (playerPos.getX() - bulletPositions[i].getX())
							+ (playerPos.getY() - bulletPositions[i].getY())
							* (playerPos.getY() - bulletPositions[i].getY())
							+ (playerPos.getZ() - bulletPositions[i].getZ())
							* (playerPos.getZ() - bulletPositions[i].getZ()))) < 1600) {
				backpackVisible[i] = false;
				// The 3000 is granted only when aimZ has run out. Picking this up while aimZ is
				// still positive does not refresh it.
				if (aimZ <= 0) {
					aimZ = 3000;
				}
			}
		}
	}

	/**
	 * Testa os tiros contra os objetos ativos e os tiros inimigos contra o jogador.
	 * @param dt tempo decorrido em ms.
	 */
	private final void checkCollisions(int dt) {
		// balas colidindo com objetos
		for (int b = 0; b < 6; b++) {
			if (debrisActive[b]) {
				// The inner loop does not recheck debrisActive[b], so one shot that overlaps
				// several objects in the same pass can hit each of them. Only objects with indices
				// from activePickups up to, but not including, endIndex are tested.
				for (int i = activePickups; i < endIndex; i++) {
					if (objectActive[i]) {
						// The squared sum must fit in an int. If the gap is equal on all three
						// axes, values above about 26750 per axis wrap the sum. The same holds for
						// every distance test in this class.
						int dist = Util3D.sqrt((objectPositions[i].getX() - debrisPositions[b].getX())
								* (objectPositions[i].getX() - debrisPositions[b].getX())
								+ (objectPositions[i].getY() - debrisPositions[b].getY())
								* (objectPositions[i].getY() - debrisPositions[b].getY())
								+ (objectPositions[i].getZ() - debrisPositions[b].getZ())
								* (objectPositions[i].getZ() - debrisPositions[b].getZ()));

						switch (objectTypes[i]) {
							// Type 5 absorbs the shot with no explosion and no damage.
							case 5:
								if (dist < objectRadii[i] + 1000) {
									debrisActive[b] = false;
								}
								break;
							case 25:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									// State 0 takes no damage here, but the explosion still spawns
									// and the shot is consumed either way.
									if (states[i] == 1 || states[i] == 3 || states[i] == 2 || states[i] == 4
											|| states[i] == 5) {
										health[i] -= 10;
										bossHealth -= 10;
										tryDropRing(objectPositions[i].getX(), objectPositions[i].getY(),
												objectPositions[i].getZ());
									}

									debrisActive[b] = false;
								}
								break;
							case 7:
							case 8:
							case 13:
							case 17:
							case 12:
							case 16:
							case 20:
							case 21:
							case 22:
								if (dist < objectRadii[i] + 1000) {
									health[i] -= 10;
									debrisActive[b] = false;
								}
								break;
							case 9:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									// so sofre dano no estado 1
									if (states[i] == 1) {
										health[i] -= 10;

										bossHealth -= 10;

										states[i] = 6;
										frameIndex[i] = 11;
										debrisActive[b] = false;

										tryDropRing(objectPositions[i].getX(), objectPositions[i].getY(),
												objectPositions[i].getZ());
									}
								}
								break;
							case 10:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									if (states[i] != 0) {
										health[i] -= 10;

										bossHealth -= 10;

										tryDropRing(objectPositions[i].getX(), objectPositions[i].getY(),
												objectPositions[i].getZ());
									}
									debrisActive[b] = false;
								}
								break;

							case 26:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									if (states[i] == 1 || states[i] == 3 || states[i] == 2 || states[i] == 5
											|| states[i] == 6 || states[i] == 4) {

										health[i] -= 10;

										bossHealth -= 10;

										tryDropRing(objectPositions[i].getX(), objectPositions[i].getY(),
												objectPositions[i].getZ());
									}

									debrisActive[b] = false;
								}
								break;

							case 11:
								if (dist < objectRadii[i] + 1000) {
									// so e atingido abaixo de z = 28672
									if (objectPositions[i].getZ() < 448 * 64) {
										spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
												objectPositions[i].getZ());

										debrisActive[b] = false;

										if (states[i] == 1) {

											health[i] -= 10;

											bossHealth -= 10;

											tryDropRing(objectPositions[i].getX(), objectPositions[i].getY(),
													objectPositions[i].getZ());
										}
									}
								}
								break;

							case 24:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());
									debrisActive[b] = false;

									tryDropRing(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());
								}
								break;
							case 18:
							case 14:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									debrisActive[b] = false;

									tryDropRing(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());
								}
								break;

							case 19:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									debrisActive[b] = false;

									tryDropRing(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());
								}
								break;

						}
					}
				}
			}
		}

		// tiros inimigos atingindo o jogador
		for (int b = 0; b < 6; b++) {
			int dist;
			if (coinActive[b]
					&& (dist = Util3D.sqrt((playerPos.getX() - coinPositions[b].getX())
							* (playerPos.getX() - coinPositions[b].getX())
							+ (playerPos.getY() - coinPositions[b].getY())
							* (playerPos.getY() - coinPositions[b].getY())
							+ (playerPos.getZ() - coinPositions[b].getZ())
							* (playerPos.getZ() - coinPositions[b].getZ()))) < 1600) {
				coinActive[b] = false;

				// This applies the same one-second gate as reduceHealth with a fixed loss of 5,
				// but it leaves bodyType and aimPitch unchanged. The shot is consumed even while
				// the gate is closed.
				if (dropTimer >= 1000) {
					if (!cheatToggled) {
						barWidth -= 5;
					}

					dropTimer = 0;
				}
			}
		}
	}

	/**
	 * Testa a colisao do jogador com cada objeto ativo conforme o tipo.
	 * @param dt tempo decorrido em ms.
	 */
	private final void updateObjects(int dt) {
		for (int i = activePickups; i < endIndex; i++) {
			if (objectActive[i]) {
				switch (objectTypes[i]) {
					case 2:
						// cilindro ao longo de y
						int dist;
						// This is a capsule-less cylinder test. Radial distance in x/z is compared
						// with radius + 600. Along y, the object spans from its position up to
						// position + objectHeights[i], padded by 600 on both ends.
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]
								&& playerPos.getY() + 600 > objectPositions[i].getY()
								&& playerPos.getY() - 600 < objectPositions[i].getY() + objectHeights[i]) {
							// Each contact pulls cameraDistance down at 6000 per second. A single
							// step can land below 18000, for example 18500 with dt 100 gives
							// 17900. It is set back to 18000 only on a later contact.
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							// This clears only active[i], and the object stays in the test.
							// Repeated contact keeps calling reduceHealth, and the one-second gate
							// limits the damage.
							active[i] = false;

							reduceHealth(5);
						}
						break;
					case 3:
						// cilindro ao longo de x
						if ((dist = Util3D.sqrt((playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]
								&& playerPos.getX() + 600 > objectPositions[i].getX()
								&& playerPos.getX() - 600 < objectPositions[i].getX() + objectHeights[i]) {
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							active[i] = false;

							reduceHealth(5);
						}
						break;
					case 4:
						// cilindro ao longo de z
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY()))) < 600 + objectRadii[i]
								&& playerPos.getZ() + 600 > objectPositions[i].getZ()
								&& playerPos.getZ() - 600 < objectPositions[i].getZ() + objectHeights[i]) {
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							active[i] = false;

							reduceHealth(5);
						}
						break;
					case 0:
					case 1:
					case 12:
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							active[i] = false;

							reduceHealth(5);
						}
						break;
					case 26:
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							// Types 25 and 26 deal 20 per gated hit and change neither the camera
							// nor active[i].
							reduceHealth(20);
						}
						break;
					case 25:
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							reduceHealth(20);
						}
						break;
					case 18:
					case 19:
					case 14:
					case 24:
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							reduceHealth(5);
						}
						break;
					case 5:
						// objeto destruido ao tocar o jogador
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							// Type 5 is removed from all further tests by clearing objectActive,
							// not only active.
							objectActive[i] = false;

							active[i] = false;

							spawnExplosion(playerPos.getX(), playerPos.getY(), playerPos.getZ() - 600);

							reduceHealth(15);
						}
						break;
					case 8:
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							active[i] = false;

							reduceHealth(5);
						}
						break;
					case 6:
						// objeto coletavel
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							// The active flag makes the pickup count once. Without it, every frame
							// in range would add 200 again.
							if (active[i]) {
								cameraDistance = 36000;

								active[i] = false;

								objectDelays[i] = 0;

								collectedCount++;

								score2 += 200;

								bridgeStep += 200;
							}
						}
						break;
				}
			}
		}
	}

	/**
	 * Posiciona a camera conforme o modo atual, seguindo o jogador com folga.
	 * @param dt tempo decorrido em ms.
	 */
	private final void updateCamera(int dt) {
		switch (stateCode) {
			case -1:
			// Modes -1 and 7 ignore the player and fix the camera at the origin.
			case 7:
				// camera fixa na origem
				cameraPosition2.setX(0);
				cameraPosition2.setY(0);
				cameraPosition2.setZ(0);

				// 4096 is unit length in this fixed-point format. lookAt takes position, view
				// direction (+z) and up (+y).
				axisX.set(4096, 0, 0);
				axisY.set(0, 4096, 0);

				axisZ.set(0, 0, 4096);

				cameraTransform3.setIdentity();
				cameraTransform3.lookAt(cameraPosition2, axisZ, axisY);
				break;
			case 2:
				// The camera trails inside a dead zone of 512 in x and 1210 in y. It moves only to
				// keep the player at that edge. For example, a gap of 800 in x snaps the camera to
				// player x ± 512.
				if (cameraPosition2.getX() > playerPos.getX()
						&& cameraPosition2.getX() - playerPos.getX() > 512) {
					cameraPosition2.setX(playerPos.getX() + 512);
				} else if (cameraPosition2.getX() < playerPos.getX()
						&& playerPos.getX() - cameraPosition2.getX() > 512) {
					cameraPosition2.setX(playerPos.getX() - 512);
				}

				if (cameraPosition2.getY() > playerPos.getY()
						&& cameraPosition2.getY() - playerPos.getY() > 1210) {
					cameraPosition2.setY(playerPos.getY() + 1210);
				} else if (cameraPosition2.getY() < playerPos.getY()
						&& playerPos.getY() - cameraPosition2.getY() > 1210) {
					cameraPosition2.setY(playerPos.getY() - 1210);
				}

				// camera logo atras do jogador em z
				cameraPosition2.setZ(playerPos.getZ() - 2688);

				axisX.set(4096, 0, 0);
				axisY.set(0, 4096, 0);
				axisZ.set(0, 0, 4096);
				cameraTransform3.setIdentity();
				cameraTransform3.lookAt(cameraPosition2, axisZ, axisY);
				break;
			default:
				if (cameraPosition2.getX() > playerPos.getX()
						&& cameraPosition2.getX() - playerPos.getX() > 512) {
					cameraPosition2.setX(playerPos.getX() + 512);
				} else if (cameraPosition2.getX() < playerPos.getX()
						&& playerPos.getX() - cameraPosition2.getX() > 512) {
					cameraPosition2.setX(playerPos.getX() - 512);
				}

				if (cameraPosition2.getY() > playerPos.getY()
						&& cameraPosition2.getY() - playerPos.getY() > 1210) {
					cameraPosition2.setY(playerPos.getY() + 1210);
				} else if (cameraPosition2.getY() < playerPos.getY()
						&& playerPos.getY() - cameraPosition2.getY() > 1210) {
					cameraPosition2.setY(playerPos.getY() - 1210);
				}

				cameraPosition2.setZ(0);

				axisX.set(4096, 0, 0);
				axisY.set(0, 4096, 0);
				axisZ.set(0, 0, 4096);
				cameraTransform3.setIdentity();
				cameraTransform3.lookAt(cameraPosition2, axisZ, axisY);
				break;
		}
	}

	/**
	 * Atualiza o temporizador de dano e gira o bonus nos tres eixos.
	 * @param dt tempo decorrido em ms.
	 */
	private final void updateRotation(int dt) {
		// Mode 5 spins the bonus without advancing dropTimer.
		if (stateCode == 5) {
			animating = true;
		} else {
			if (dropTimer < 1000) {
				dropTimer += dt;

				// no modo 2 a rotacao pisca aleatoriamente
				if (stateCode == 2) {
					// The threshold is 2^30. While the grace timer runs in mode 2, the spin
					// switches on and off per frame by this draw.
					if (random.nextInt() > 1073741824) {
						animating = true;
					} else {
						animating = false;
					}
				} else {
					animating = true;
				}
			} else {
				animating = false;
			}
		}

		if (animating) {
			// A full turn is 4096 units, so 128 per second takes 32 s per turn. The integer step
			// truncates: dt = 7 gives 7 * 128 / 1000 = 0, so frames under 8 ms never advance the
			// angles.
			angleY += (dt * 128) / 1000;

			// Wrapping sets the angle to 0 instead of subtracting 4096, so any overshoot is
			// dropped. For example, 4090 plus a step of 12 becomes 0, not 6.
			if (angleY >= 4096) {
				angleY = 0;
			}

			angleZ += (dt * 128) / 1000;

			if (angleZ >= 4096) {
				angleZ = 0;
			}

			angleX += (dt * 128) / 1000;

			if (angleX >= 4096) {
				angleX = 0;
			}

			AffineTrans trans;

			(trans = new AffineTrans()).setIdentity();
			dropTransform.set(baseTransform);
			trans.rotationX(angleX);
			dropTransform.mul(trans);

			trans.setIdentity();
			trans.rotationY(angleY);
			dropTransform.mul(trans);

			trans.setIdentity();
			trans.rotationZ(angleZ);
			dropTransform.mul(trans);
		}
	}

	/**
	 * Aplica dano ao jogador, no maximo uma vez a cada 1000 ms.
	 * @param damage quantidade retirada da barra.
	 */
	private final void reduceHealth(int damage) {
		// dropTimer doubles as a post-hit grace period. After any hit it restarts at 0, and
		// updateRotation adds dt while it is below 1000, so the next damage needs about one second
		// of frames outside camera mode 5. In mode 5 the timer is never advanced, so after a hit
		// no further damage lands until the mode changes.
		if (dropTimer >= 1000) {
			// With cheatToggled the bar is left alone, but the timer still resets and the body
			// change still runs, so the grace period and the hit pose behave the same.
			if (!cheatToggled) {
				barWidth -= damage;
			}
			dropTimer = 0;

			// This switches to body 7 and aimPitch 57 only when the body is not already 7 or 8. A
			// hit during that pose does not restart it.
			if (bodyType != 7 && bodyType != 8) {
				bodyType = 7;

				aimPitch = 57;
			}
		}
	}

    /*
     * Fires the player's shots when the fire key is pressed and the cooldown
     * has passed; the spread depends on the weapon level.
     */
    private final void firePlayerShots(int dt) {
        shotTimer += dt;
        // A press that comes early stays in actionKey and fires as soon as the 200 ms cooldown has
        // passed. Clearing it makes one press fire only once.
        if (actionKey == 7 && shotTimer > 200) {
            shotTimer = 0;
            actionKey = 0;
            switch (weaponLevel) {
            case 1:
            {
                // Side shot directions follow the current tilt, because they pass through the same
                // transform as the body.
                Vector3D v1 = cameraTransform2.transform(StageConfig.vectorRight);
                Vector3D v2 = cameraTransform2.transform(StageConfig.vectorLeft);
                spawnDebris(playerPos.getX(), playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                spawnDebris(playerPos.getX() + 384, playerPos.getY() + 256,
                        playerPos.getZ(), v1);
                spawnDebris(playerPos.getX() - 384, playerPos.getY() + 256,
                        playerPos.getZ(), v2);
                return;
            }
                
            // Level 0 fires two parallel shots 384 either side of the body. The other levels add a
            // centre shot and angle the side shots.
            case 0:
                spawnDebris(playerPos.getX() + 384, playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                spawnDebris(playerPos.getX() - 384, playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                return;

            case 2:
            {
                Vector3D v1 = cameraTransform2.transform(StageConfig.vectorRight);
                Vector3D v2 = cameraTransform2.transform(StageConfig.vectorLeft);
                spawnDebris(playerPos.getX(), playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                spawnDebris(playerPos.getX() + 384, playerPos.getY() + 256,
                        playerPos.getZ(), v1);
                spawnDebris(playerPos.getX() - 384, playerPos.getY() + 256,
                        playerPos.getZ(), v2);
                spawnPlayerShot(playerPos.getX(), playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                
                return;
            }
            case 3:
            {
                Vector3D v1 = cameraTransform2.transform(StageConfig.vectorRight);
                Vector3D v2 = cameraTransform2.transform(StageConfig.vectorLeft);
                spawnDebris(playerPos.getX(), playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                spawnDebris(playerPos.getX() + 384, playerPos.getY() + 256,
                        playerPos.getZ(), v1);
                spawnDebris(playerPos.getX() - 384, playerPos.getY() + 256,
                        playerPos.getZ(), v2);
                spawnHomingShot(playerPos.getX() + 384, playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                break;
            }

            // Any other weapon level fires nothing, but the cooldown and key have already been
            // reset.
            default:
                break;
            }
        }
    }

    /*
     * Picks the body animation for the current phase and input, then
     * advances its frame.
     */
    private final void updateAnimState(int ddd) {
        switch (stateCode) {
        case 0:
        case 5:
        case 6:
        case 19:
        case 21:
            if (campaignLevel != 1 && campaignLevel != 2 && stateCode != 21 && stateCode != 19) {
                bodyType = 0;
                break;
            }
            bodyType = 2;
            break;
        	
        case 1:
        case 18:
            // Type 7 locks out input until its animation, handled below, reaches frame 70.
            if (bodyType != 7) {
                // On the ground at cruising speed, outside campaign levels 1 and 2 and not in
                // phase 18, use the running body.
                if (playerPos.y <= 1112 && cameraDistance == 18000 && campaignLevel != 1 && campaignLevel != 2 && stateCode != 18) {
                    bodyType = 0;
                    break;
                }
                if (playerPos.y <= 1112 && cameraDistance == 18000 && campaignLevel != 1 && campaignLevel != 2 && stateCode != 18) {
                    bodyType = 2;
                    break;
                }
                // A press starts the side animation from its first frame only once, not on every
                // call while held.
                if (dpadDirection == 3 && playerPos.x < 9400 && bodyType != 3) {
                    bodyType = 3;
                    aimPitch = 21;
                }
                if (dpadDirection == 4 && playerPos.x > -9400 && bodyType != 5) {
                    bodyType = 5;
                    aimPitch = 38;
                }
                // On release, play the matching return animation. Leave type 4 or 6 alone while it
                // is still running.
                if (dpadDirection == 0) {
                    if (bodyType == 3) {
                        bodyType = 4;
                        aimPitch = 24;
                        break;
                    }
                    if (bodyType == 5) {
                        bodyType = 6;
                        aimPitch = 43;
                        break;
                    }
                    if (bodyType != 4 && bodyType != 6) {
                        bodyType = 2;
                    }
                }
            }
            break;
        	
        case 2:
            if (bodyType != 8) {
                bodyType = 8;
                aimPitch = 71;
            }
            break;
    		
        default:
            break;
        }

        // milliseconds per animation frame
        int reset = 30;
        // While aimZ runs down, frames last 80 ms instead of 30, so the animation plays slower.
        if (aimZ > 0) {
            reset = 80;
        }
        switch (bodyType) {
        case 0:
            aimAngle += ddd;
            if (aimAngle > reset) {
                // Advance by whole frames and keep the remainder. With reset 30, aimAngle 25 plus
                // ddd 40 gives 65: two frames are added and 5 ms is carried.
                aimPitch += aimAngle / reset;
                if (aimPitch >= 19) {
                    aimPitch = 1;
                }
                aimAngle -= (aimAngle / reset) * reset;
                return;
            }
            break;
        case 2:
            aimPitch = 21;
            aimAngle = 0;
            return;
        case 3:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 23) {
                    aimPitch = 23;
                    return;
                }
            }
            break;
        // Return animation: after frame 37 it drops back to idle type 2 at frame 21.
        case 4:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 37) {
                    bodyType = 2;
                    aimPitch = 21;
                    return;
                }
            }
            break;
        case 5:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 42) {
                    aimPitch = 42;
                    return;
                }
            }
            break;
        case 6:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 56) {
                    bodyType = 2;
                    aimPitch = 21;
                    return;
                }
            }
            break;
        case 7:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 70) {
                    if (playerPos.y <= 1112 && cameraDistance == 18000 && campaignLevel != 1 && campaignLevel != 2) {
                        bodyType = 0;
                        aimPitch = 1;
                        return;
                    }
                    bodyType = 2;
                    aimPitch = 21;
                    return;
                }
            }
            break;
        case 8:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 116) {
                    aimPitch = 116;
                    return;
                }
            }
            break;
        // Types 9 to 12 form a loop. Hold frame 117 for 10000 ms, play up to 129, hold 200 ms,
        // play back down to 117, then repeat.
        case 9:
            aimPitch = 117;
            aimAngle += ddd;
            if (aimAngle > 10000) {
                aimAngle -= (aimAngle / reset) * reset;
                bodyType = 10;
                aimPitch = 117;
                return;
            }
            break;
        case 10:
            aimAngle += ddd;
            // This threshold is fixed at 30 while the step uses reset. With reset 80, aimAngle /
            // reset stays 0 until aimAngle reaches 80.
            if (aimAngle > 30) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 129) {
                    bodyType = 11;
                    aimPitch = 129;
                    return;
                }
            }
            break;
        case 11:
            aimPitch = 129;
            aimAngle += ddd;
            if (aimAngle > 200) {
                aimAngle -= (aimAngle / reset) * reset;
                bodyType = 12;
                aimPitch = 129;
                return;
            }
            break;
        case 12:
            aimAngle += ddd;
            if (aimAngle > 30) {
                aimPitch -= aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch <= 117) {
                    bodyType = 9;
                    aimPitch = 117;
                }
            }
            break;
        default:
            break;
        }
    }
    
    /*
     * Moves the player for the current phase and rebuilds its transform.
     */
    private final void updatePlayerTransform(int d) {
        int deltaZ = 0;
        int deltaY = 0;

        // Runs first so that the bodyType checks below see this frame's animation state.
        updateAnimState(d);

        switch (stateCode) {
        case -1:
        case 7:
            cameraAngle += 64;
            // Spins by a fixed 64 per call regardless of d, and wraps back to 0 after 4096.
            if (cameraAngle > 4096) {
                cameraAngle = 0;
            }
            cameraTransform2.setIdentity();
            cameraTransform2.setRotation(new Vector3D(0, 4096, 0), cameraAngle);
            baseTransform.setIdentity();
            baseTransform.m03 = 0;
            baseTransform.m13 = -550;
            baseTransform.m23 = 1700;
            baseTransform.mul(cameraTransform2);
            return;

        case 0:
        case 6:
        case 19:
            // Speed is given per second and scaled by the elapsed milliseconds. At d = 50, 11800 /
            // s gives 590 units.
            deltaZ = -(d * 11800) / 1000;
            playerPos.z += deltaZ;
            if (playerPos.getZ() < 2688) {
                playerPos.setZ(2688);
            }

            baseTransform.setIdentity();
            baseTransform.m03 = playerPos.getX();
            baseTransform.m13 = playerPos.getY();
            baseTransform.m23 = playerPos.getZ();
            return;

        case 1:
        case 18:
        {
            int pitch = 0;
            int roll = 0;
            // The phase switches to 2 at once, but the rest of this branch still runs for the
            // current frame.
            if (barWidth <= 0) {
                stateCode = 2;
                stopMusic(1);
                playMusic(2);
                vibrateIfEnabled();
            }

            // slow down to cruising speed
            if (cameraDistance > 18000) {
                // Decays at 2000 per second until it settles at 18000.
                cameraDistance -= d * 2000 / 1000;
            } else {
                cameraDistance = 18000;
            }

            if (bodyType != 7) {
                if (dpadDirection == 3 && playerPos.x < 9400) {
                    pitch = 200;
                    // Starting from the running body, sideways speed jumps straight to 300 instead
                    // of building up from 0.
                    if (bodyType == 0) {
                        aimY = 300;
                    } else {
                        aimY += 2250 * d / 1000;
                    }
                    if (aimY > 750) {
                        aimY = 750;
                    }
                } else if (dpadDirection == 4 && playerPos.x > -9400) {
                    pitch = -200;
                    if (bodyType == 0) {
                        aimY = -300;
                    } else {
                        aimY -= 2250 * d / 1000;
                    }
                    if (aimY < -750) {
                        aimY = -750;
                    }
                } else if (dpadDirection == 0) {
                    // Eases back toward 0 on release and never overshoots past it.
                    if (aimY > 0) {
                        aimY -= 2250 * d / 1000;
                        if (aimY < 0) {
                            aimY = 0;
                        }
                    } else if (aimY < 0) {
                        aimY += 2250 * d / 1000;
                        if (aimY > 0) {
                            aimY = 0;
                        }
                    } else {
                        aimY = 0;
                    }
                }

                // Downward movement is allowed only above the floor at 1112. Upward movement is
                // allowed only below the ceiling at 14000.
                if (dpadHold == 6 && playerPos.y > 1112) {
                    roll = 150;
                    aimX -= 2250 * d / 1000;
                    if (aimX < -750) {
                        aimX = -750;
                    }
                } else if (dpadHold == 5 && playerPos.y < 14000) {
                    roll = -150;
                    aimX += 2250 * d / 1000;
                    if (aimX > 750) {
                        aimX = 750;
                    }
                } else if (dpadHold == 0) {
                    if (aimX > 0) {
                        aimX -= 2250 * d / 1000;
                        if (aimX < 0) {
                            aimX = 0;
                        }
                    } else if (aimX < 0) {
                        aimX += 2250 * d / 1000;
                        if (aimX > 0) {
                            aimX = 0;
                        }
                    } else {
                        aimX = 0;
                    }
                }
            }

            // Each call while aimZ is positive halves both steps again, so movement fades quickly.
            if (aimZ > 0) {
                // reduced movement while aimZ runs down
                aimZ -= d;
                aimY /= 2;
                aimX /= 2;
            }

            // Forward vector with 4096 as fixed-point one. It is tilted by the same yaw and roll
            // as the body and then used as the shot direction.
            cameraPosition.set(0, 0, 4096);
            cameraTransform2.setIdentity();
            if (pitch != 0) {
                cameraTransform2.rotationY(pitch);
            }
            if (roll != 0) {
                // Yaw is applied first and roll after it. Changing this order changes the combined
                // tilt.
                AffineTrans t = new AffineTrans();
                t.rotationX(roll);
                cameraTransform2.mul(t);
            }
            cameraPosition = cameraTransform2.transform(cameraPosition);

            baseTransform.setIdentity();

            // move and clamp to the playfield borders
            if (aimY != 0 || aimX != 0) {
                if (aimY != 0) {
                    playerPos.x += aimY;
                }
                if (playerPos.x >= 9400) {
                    playerPos.x = 9400;
                }
                if (playerPos.x <= -9400) {
                    playerPos.x = -9400;
                }

                if (aimX != 0) {
                    playerPos.y += aimX;
                }
                if (playerPos.y <= 1112) {
                    playerPos.y = 1112;
                }
                if (playerPos.y >= 14000) {
                    playerPos.y = 14000;
                }
            }

            baseTransform.m03 = playerPos.getX();
            baseTransform.m13 = playerPos.getY();
            baseTransform.m23 = playerPos.getZ();

            // Translation comes first, then the tilt, so the model rotates in place at playerPos.
            baseTransform.mul(cameraTransform2);

            // Fired last so that shots use this frame's position and tilted cameraPosition.
            firePlayerShots(d);
            return;
        }

        case 2:
            if (bodyVisible) {
                deltaY = -(d * 11800) / 1000;
                playerPos.y += deltaY;
                // Outside campaign levels 1 and 2, the fall stops on the floor and the scroll
                // halts. The transform is not rebuilt on that call.
                if (campaignLevel != 1 && campaignLevel != 2 && playerPos.getY() < 1112) {
                    cameraDistance = 0;
                    playerPos.y = 1112;
                    return;
                }
                if (campaignLevel != 1 && campaignLevel != 2 || playerPos.getY() >= 1112) {
                    deltaZ = d * 11800 / 1000;
                    playerPos.z += deltaZ;

                    spawnExplosion(playerPos.getX(), playerPos.getY(), playerPos.getZ());

                    baseTransform.setIdentity();
                    baseTransform.m03 = playerPos.getX();
                    baseTransform.m13 = playerPos.getY();
                    baseTransform.m23 = playerPos.getZ();
                    break;
                }
                // Levels 1 and 2 only: a last explosion behind the player once the body drops
                // below 1112, after which the body is hidden.
                spawnExplosion(playerPos.getX(), playerPos.getY(), playerPos.getZ() - 600);
                cameraDistance = 0;
                playerPos.y = 1112;
                bodyVisible = false;
                return;
            }
            break;

        case 5:
            baseTransform.setIdentity();
            baseTransform.m03 = playerPos.getX();
            baseTransform.m13 = playerPos.getY();
            baseTransform.m23 = playerPos.getZ();
            return;

        default:
            break;
        }
    }

    /*
     * Scrolls the ground grid towards the player and wraps it around.
     */
    private final void updateGroundTiles(int d) {
        if (pillarFigure != null) {
            int dx = -(d * cameraDistance) / 1000; // move towards player
            gridOrigin.z += dx;
            gridHeadX += dx;
            // Once the grid has scrolled more than one spacing, it jumps back to z 1024 so that
            // the tiles seem to repeat endlessly.
            if ((-gridHeadX) > gridSpacing) { // repeat
                gridHeadX = 0;
                gridOrigin.z = 1024;
            }
            for (int z = 0; z < gridRows; z++) {
                for (int x = 0; x < gridCols; x++) {
                    // Indexed [column][row], so the array must be at least gridCols by gridRows.
                    gridTransforms[x][z].setIdentity();
                    gridTransforms[x][z].m03 = gridOrigin.getX() + x * gridSpacing;
                    gridTransforms[x][z].m13 = gridOrigin.getY();
                    gridTransforms[x][z].m23 = gridOrigin.getZ() + z * gridSpacing;
                }
            }
        }
    }

    /*
     * Moves and spins the active rings.
     */
    private final void updateSpaceHoops(int d) {
        for (int jj = 0; jj < 3; jj++) {
            // Rings live only while 0 < z < 32768. Outside that range, the slot is freed.
            if (orbActive[jj] && orbPositions[jj].getZ() > 0 && orbPositions[jj].getZ() < 32768) {
                // Spin rate is orbOffsetY angle units per second, wrapping at 4096.
                orbOffsetX[jj] += d * orbOffsetY[jj] / 1000;
                if (orbOffsetX[jj] >= 4096) {
                    orbOffsetX[jj] = 0;
                }

                int dx = -(d * cameraDistance) / 1000;
                orbPositions[jj].z += dx;

                propTrans[jj].setIdentity();
                propTrans[jj].m03 = orbPositions[jj].getX();
                propTrans[jj].m13 = orbPositions[jj].getY();
                propTrans[jj].m23 = orbPositions[jj].getZ();

                AffineTrans k;
                (k = new AffineTrans()).setIdentity();
                k.rotationZ(orbOffsetX[jj]);
                propTrans[jj].mul(k);
            } else {
                orbActive[jj] = false;
            }
        }
    }

    /*
     * Spawns a new ring every second near the previous one, moves the
     * active rings and counts the missed ones; three misses end the phase.
     */
    private final void updateBonusHoops(int d) {
        cameraTimer += d;

        // The countdown restarts at 0, so any overshoot past 1000 ms is dropped and the interval
        // is slightly more than a second.
        if (cameraTimer > 1000) {
            // A random walk from the previous ring, clamped to x ±14400 and y 6112..9000.
            int x = cameraYaw - 4096 + random.nextInt(8192);
            int y = cameraPitch - 4096 + random.nextInt(8192);

            if (x < -14400) {
                x = -14400;
            }
            if (x > 14400) {
                x = 14400;
            }
            if (y < 6112) {
                y = 6112;
            }
            if (y > 9000) {
                y = 9000;
            }

            cameraYaw = x;
            cameraPitch = y;
            // Spawned at 32767, just inside the far limit of 32768 used by the ring checks.
            spawnSpaceHoop(x, y, 32767);

            cameraTimer = 0;
        }

        for (int jj = 0; jj < 3; jj++) {
            if (orbActive[jj] && orbPositions[jj].getZ() > 0 && orbPositions[jj].getZ() < 32768) {
                orbOffsetX[jj] += d * orbOffsetY[jj] / 1000;
                if (orbOffsetX[jj] >= 4096) {
                    orbOffsetX[jj] = 0;
                }

                int dy = -(d * cameraDistance) / 1000;
                orbPositions[jj].z += dy;
                propTrans[jj].setIdentity();
                propTrans[jj].m03 = orbPositions[jj].getX();
                propTrans[jj].m13 = orbPositions[jj].getY();
                propTrans[jj].m23 = orbPositions[jj].getZ();

                AffineTrans k;
                (k = new AffineTrans()).setIdentity();
                k.rotationZ(orbOffsetX[jj]);
                propTrans[jj].mul(k);
            } else {
                orbActive[jj] = false;
                if (orbVisible[jj]) {
                    cameraZ++;
                    orbVisible[jj] = false;
                }
            }
        }

        if (cameraZ >= 3) {
            stateCode = 22;
        }
    }

    private final void updateWings(int d) {
        for (int i = 0; i < 6; i++) {
            if (bootVisible[i] && minePositions[i].getZ() > 0 && minePositions[i].getZ() < 32768) {
                int dx = -(d * cameraDistance) / 1000;
                minePositions[i].z += dx;

                bootTrans[i].m03 = minePositions[i].getX();
                bootTrans[i].m13 = minePositions[i].getY();
                bootTrans[i].m23 = minePositions[i].getZ();
            } else {
                bootVisible[i] = false;
            }
        }
    }

    private final void updateCoins(int d) {
        for (int i = 0; i < 2; i++) {
            if (bridgeActive[i] && bridgePositions[i].getZ() > 0 && bridgePositions[i].getZ() < 32768) {
                // Moves at a fixed 8000 per second, independent of cameraDistance, so it keeps
                // moving even when the scroll has stopped.
                int dx = -(d * 8000) / 1000; // move towards player
                bridgePositions[i].z += dx;

                bridgeTransforms[i].m03 = bridgePositions[i].getX();
                bridgeTransforms[i].m13 = bridgePositions[i].getY();
                bridgeTransforms[i].m23 = bridgePositions[i].getZ();
            } else {
                bridgeActive[i] = false;
            }
        }
    }

    /*
     * Advances the effect animation and moves the effect with the scenery.
     */
    private final void updateSparks(int d) {
        for (int i = 0; i < 1; i++) {
            if (effectActive[i] && altPartPositions[i].getZ() > 0 && altPartPositions[i].getZ() < 32768) {
                effectFrames[i] += d;
                // Once past 49 ms, frames is not reset, so the count goes up on every call. The
                // effect ends about 50 ms plus ten calls after it starts.
                if (effectFrames[i] > 49) {
                    effectTimers[i]++;
                    if (effectTimers[i] >= 10) {
                        effectActive[i] = false;
                        effectFrames[i] = 0;
                        effectTimers[i] = 0;
                    }
                }

                altPartTransforms[i].setIdentity();

                int dx = -(d * cameraDistance) / 1000;
                altPartPositions[i].z += dx;

                altPartTransforms[i].m03 = altPartPositions[i].getX();
                altPartTransforms[i].m13 = altPartPositions[i].getY();
                altPartTransforms[i].m23 = altPartPositions[i].getZ();
            } else {
                effectActive[i] = false;
                effectFrames[i] = 0;
                effectTimers[i] = 0;
            }
        }
    }

    private final void updateHomingMissiles(int d) {
        for (int i = 0; i < 1; i++) {
            if (capVisible[i] && homingPositions[i].getZ() > 0 && homingPositions[i].getZ() < 32768) {

                // no target: fly straight along the stored direction
                if (homingTargets[i] == -1) {
                    capTrans[i].setIdentity();
                    int step = (d * 13800) / 1000;
                    // Direction components use 4096 as fixed-point one. At d = 50 the step is 690,
                    // and a component of 2048 moves 345.
                    homingPositions[i].x += step * homingDirections[i].getX() / 4096;
                    homingPositions[i].y += step * homingDirections[i].getY() / 4096;
                    homingPositions[i].z += step * homingDirections[i].getZ() / 4096;

                    capTrans[i].m03 = homingPositions[i].getX();
                    capTrans[i].m13 = homingPositions[i].getY();
                    capTrans[i].m23 = homingPositions[i].getZ();
                } else if (objectActive[homingTargets[i]]) {
                    Vector3D heading = new Vector3D(
                            (objectPositions[homingTargets[i]].getX() - homingPositions[i].getX()),
                            (objectPositions[homingTargets[i]].getY() - homingPositions[i].getY()),
                            (objectPositions[homingTargets[i]].getZ() - homingPositions[i].getZ()));
                    heading.unit();

                    // build an orientation facing the target
                    Vector3D up = new Vector3D(0, 4096, 0);
                    // The basis columns are left, up and heading, so the model's z axis points at
                    // the target.
                    Vector3D left = Vector3D.outerProduct(up, heading);
                    left.unit();

                    up = Vector3D.outerProduct(heading, left);
                    up.unit();

                    AffineTrans t = new AffineTrans();
                    t.setIdentity();
                    t.m00 = left.getX();
                    t.m10 = left.getY();
                    t.m20 = left.getZ();
                    t.m01 = up.getX();
                    t.m11 = up.getY();
                    t.m21 = up.getZ();
                    t.m02 = heading.getX();
                    t.m12 = heading.getY();
                    t.m22 = heading.getZ();

                    capTrans[i].setIdentity();
                    // Multiply before dividing to keep precision. A heading component of 4096 at d
                    // = 50 gives 13800 * 50 / 1000 = 690.
                    homingPositions[i].x += heading.x * 13800 / 4096 * d / 1000;
                    homingPositions[i].y += heading.y * 13800 / 4096 * d / 1000;
                    homingPositions[i].z += heading.z * 13800 / 4096 * d / 1000;
                    capTrans[i].m03 = homingPositions[i].getX();
                    capTrans[i].m13 = homingPositions[i].getY();
                    capTrans[i].m23 = homingPositions[i].getZ();
                    capTrans[i].mul(t);
                } else {
                    // target gone: explode
                    spawnExplosion(homingPositions[i].x, homingPositions[i].y, homingPositions[i].z);

                    // The target index is kept here. The next call takes the else branch below and
                    // resets it to -1.
                    capVisible[i] = false;
                }
            } else {
                capVisible[i] = false;
                homingTargets[i] = -1;
            }
        }
    }

    private final void updateRocks(int d) {
        for (int i = 0; i < 1; i++) {
            if (backpackVisible[i] && bulletPositions[i].getZ() > 0 && bulletPositions[i].getZ() < 32768) {
                backpackTrans[i].setIdentity();
                // Moves in a straight line at 11800 per second along a fixed-point unit velocity.
                int step = (d * 11800) / 1000;
                bulletPositions[i].x += step * bulletVelocities[i].getX() / 4096;
                bulletPositions[i].y += step * bulletVelocities[i].getY() / 4096;
                bulletPositions[i].z += step * bulletVelocities[i].getZ() / 4096;

                backpackTrans[i].m03 = bulletPositions[i].getX();
                backpackTrans[i].m13 = bulletPositions[i].getY();
                backpackTrans[i].m23 = bulletPositions[i].getZ();
            } else {
                backpackVisible[i] = false;
            }
        }
    }
  
  /**
   * Moves up to six debris and six coin entries along their velocities for the elapsed time and
   * writes the new position into each one's transform.
   */
  private final void updateDebris(int paramInt)
  {
    int j = 0;
    for (int i = 0; i < 6; i++)
    {
      // The z range is tested before moving. An entry that leaves the range is still moved and
      // placed once, then switched off on the next call. Entries already inactive simply stay
      // inactive.
      if ((this.debrisActive[i]) && (this.debrisPositions[i].getZ() > 0) && (this.debrisPositions[i].getZ() < 32768))
      {
        this.armorTrans[i].setIdentity();
        // The distance moved this call is elapsed time times 47200 per 1000 units of time.
        // Velocities are fixed-point with 4096 as 1.0, so 20 units elapsed gives j = 944, and a
        // velocity x of 4096 moves x by 944.
        j = paramInt * 47200 / 1000;
        this.debrisPositions[i].x += j * this.debrisVelocities[i].getX() / 4096;
        this.debrisPositions[i].y += j * this.debrisVelocities[i].getY() / 4096;
        this.debrisPositions[i].z += j * this.debrisVelocities[i].getZ() / 4096;
        this.armorTrans[i].m03 = this.debrisPositions[i].getX();
        this.armorTrans[i].m13 = this.debrisPositions[i].getY();
        this.armorTrans[i].m23 = this.debrisPositions[i].getZ();
      }
      else
      {
        this.debrisActive[i] = false;
      }
    }
    for (int i = 0; i < 6; i++)
    {
      if ((this.coinActive[i]) && (this.coinPositions[i].getZ() > 0) && (this.coinPositions[i].getZ() < 32768))
      {
        this.enemyLaserTransforms[i].setIdentity();
        // Same update as the debris loop, at 8850 per 1000 units of time. For example, 20 units
        // elapsed gives j = 177.
        j = paramInt * 8850 / 1000;
        this.coinPositions[i].x += j * this.enemyLaserVelocities[i].getX() / 4096;
        this.coinPositions[i].y += j * this.enemyLaserVelocities[i].getY() / 4096;
        this.coinPositions[i].z += j * this.enemyLaserVelocities[i].getZ() / 4096;
        this.enemyLaserTransforms[i].m03 = this.coinPositions[i].getX();
        this.enemyLaserTransforms[i].m13 = this.coinPositions[i].getY();
        this.enemyLaserTransforms[i].m23 = this.coinPositions[i].getZ();
      }
      else
      {
        this.coinActive[i] = false;
      }
    }
  }
  
  /**
   * Marks the slot active, advances its three spin angles by their rates and rebuilds its
   * transform from the position and rotations.
   */
  private final void updateTransform(int paramInt1, int paramInt2)
  {
    this.objectActive[paramInt2] = true;
    
    this.angleY2[paramInt2] += paramInt1 * this.objectScales[paramInt2] / 1000;
    // 4096 is one full turn. Wrapping resets to 0 and drops the overshoot, and a negative rate is
    // never wrapped.
    if (this.angleY2[paramInt2] >= 4096) {
      this.angleY2[paramInt2] = 0;
    }
    this.angleZ2[paramInt2] += paramInt1 * this.objectDelays[paramInt2] / 1000;
    if (this.angleZ2[paramInt2] >= 4096) {
      this.angleZ2[paramInt2] = 0;
    }
    this.angleX2[paramInt2] += paramInt1 * this.objectSpeeds[paramInt2] / 1000;
    if (this.angleX2[paramInt2] >= 4096) {
      this.angleX2[paramInt2] = 0;
    }
    this.transforms[paramInt2].setIdentity();
    // Every object drifts toward negative z at cameraDistance per 1000 units of time, regardless
    // of its own speed fields.
    int i = -(paramInt1 * this.cameraDistance) / 1000;
    this.objectPositions[paramInt2].z += i;
    this.transforms[paramInt2].m03 = this.objectPositions[paramInt2].getX();
    this.transforms[paramInt2].m13 = this.objectPositions[paramInt2].getY();
    this.transforms[paramInt2].m23 = this.objectPositions[paramInt2].getZ();
    // A new AffineTrans is allocated on every call.
    AffineTrans localAffineTrans = new AffineTrans();
    
    // Rotations are multiplied on the right in X, Y, Z order after the translation, so they turn
    // the object about its own origin. Reordering them changes the final orientation.
    localAffineTrans.setIdentity();
    localAffineTrans.rotationX(this.angleX2[paramInt2]);
    this.transforms[paramInt2].mul(localAffineTrans);
    
    localAffineTrans.setIdentity();
    localAffineTrans.rotationY(this.angleY2[paramInt2]);
    this.transforms[paramInt2].mul(localAffineTrans);
    
    localAffineTrans.setIdentity();
    localAffineTrans.rotationZ(this.angleZ2[paramInt2]);
    this.transforms[paramInt2].mul(localAffineTrans);
  }
  
  private final void stepFrame(int paramInt1, int paramInt2)
  {
    switch (this.states[paramInt2])
    {
    case 5: 
    case 6: 
      // Ticks accumulate and one frame passes per full 30. The remainder is kept, so 25 stored +
      // 40 elapsed = 65 advances 2 frames and leaves 5. States 5 and 6 run forward and hold at 69.
      this.frameTicks[paramInt2] += paramInt1;
      if (this.frameTicks[paramInt2] > 30)
      {
        this.frameIndex[paramInt2] += this.frameTicks[paramInt2] / 30;
        this.frameTicks[paramInt2] -= this.frameTicks[paramInt2] / 30 * 30;
        if (this.frameIndex[paramInt2] >= 69) {
          this.frameIndex[paramInt2] = 69;
        }
      }
      break;
    default: 
      // Every other state runs backward, restarting at 39 once it reaches 1 or below.
      this.frameTicks[paramInt2] += paramInt1;
      if (this.frameTicks[paramInt2] > 30)
      {
        this.frameIndex[paramInt2] -= this.frameTicks[paramInt2] / 30;
        this.frameTicks[paramInt2] -= this.frameTicks[paramInt2] / 30 * 30;
        if (this.frameIndex[paramInt2] <= 1) {
          this.frameIndex[paramInt2] = 39;
        }
      }
      break;
    }
  }
  
  /**
   * Per-call state machine for the boss using stepFrame animation. Time-driven steps act only
   * while phase is 1.
   */
  private final void updateFifthBoss(int paramInt1, int paramInt2)
  {
    // Death is checked before animation and state handling. It gives the reward once, sets phase 4
    // and moves the object to state 7, whose case spawns the explosions on the next call and
    // parks it in state 8, which no case handles.
    if ((this.health[paramInt2] <= 0) && (this.states[paramInt2] != 7))
    {
      stopMusic(1);
      playMusic(3);
      this.score2 += 15000;
      this.bridgeStep += 15000;
      this.stateCode = 4;
      this.states[paramInt2] = 7;
      
      return;
    }
    stepFrame(paramInt1, paramInt2);
    switch (this.states[paramInt2])
    {
    case 0: 
      // objectActive guards the one-time battle setup, so the images and delays are set only on
      // the first call.
      if (!this.objectActive[paramInt2])
      {
        this.objectActive[paramInt2] = true;
        this.boostActive = true;
        this.bossHealth = 3000;
        this.bossMaxHealth = 3000;
        this.mascotImage = this.finalBattleImage;
        this.animFrame = 0;
      }
      slideToZ(paramInt1, paramInt2, -11800, 12288, 1);
      
      break;
    case 1: 
      steerTowardTargetX(paramInt1, paramInt2, 2000, 7000, -7000);
      this.objectPhases[paramInt2] += paramInt1;
      // The timer keeps counting while phase is not 1, so the choice is made at once when phase
      // returns to 1.
      if ((this.stateCode == 1) && (this.objectPhases[paramInt2] > 1000))
      {
        int i;
        // With a value spread evenly over the int range: above 2^30 (about a quarter) picks state
        // 5, (0, 2^30] (about a quarter) picks state 4, and zero or below (about half) picks state
        // 2.
        if ((i = this.random.nextInt()) > 1073741824)
        {
          this.states[paramInt2] = 5;
          this.frameIndex[paramInt2] = 45;
          this.objectStates[paramInt2] = 0;
          this.hitCounts[paramInt2] = 0;
          this.objectPhases[paramInt2] = 0;
        }
        else if (i > 0)
        {
          this.states[paramInt2] = 4;
          this.objectStates[paramInt2] = 0;
          this.hitCounts[paramInt2] = 0;
          this.objectPhases[paramInt2] = 0;
        }
        else
        {
          this.states[paramInt2] = 2;
          this.objectStates[paramInt2] = 0;
          this.hitCounts[paramInt2] = 0;
          this.objectPhases[paramInt2] = 0;
        }
        return;
      }
      break;
    case 2: 
      if (this.stateCode == 1)
      {
        // Aim and spawn use the same offset (+1400, +4400, 0), so the shot leaves from that point
        // toward the player. unit() scales the direction to fixed-point length 4096.
        Vector3D localVector3D2 = new Vector3D(this.playerPos.getX() - (this.objectPositions[paramInt2].getX() + 1400), this.playerPos.getY() - (this.objectPositions[paramInt2].getY() + 4400), this.playerPos.getZ() - (this.objectPositions[paramInt2].getZ() + 0));
        
        localVector3D2.unit();
        spawnBullet(this.objectPositions[paramInt2].getX() + 1400, this.objectPositions[paramInt2].getY() + 4400, this.objectPositions[paramInt2].getZ() + 0, localVector3D2);
        
        this.states[paramInt2] = 3;
        this.objectStates[paramInt2] = 0;
        this.hitCounts[paramInt2] = 0;
        this.objectPhases[paramInt2] = 0;
        
        return;
      }
      break;
    case 3: 
      // Every 300 units, two shots leave from the same point with the same aim. After 3000 the
      // object returns to state 1 at frame 39.
      this.objectStates[paramInt2] += paramInt1;
      if ((this.stateCode == 1) && (this.objectStates[paramInt2] > 300))
      {
        Vector3D localVector3D1 = new Vector3D(this.playerPos.getX() - (this.objectPositions[paramInt2].getX() + 1400), this.playerPos.getY() - (this.objectPositions[paramInt2].getY() + 4400), this.playerPos.getZ() - (this.objectPositions[paramInt2].getZ() + 0));
        
        localVector3D1.unit();
        spawnEnemyShot(this.objectPositions[paramInt2].getX() + 1400, this.objectPositions[paramInt2].getY() + 4400, this.objectPositions[paramInt2].getZ() + 0, localVector3D1);
        
        localVector3D1.set(this.playerPos.getX() - (this.objectPositions[paramInt2].getX() + 1400), this.playerPos.getY() - (this.objectPositions[paramInt2].getY() + 4400), this.playerPos.getZ() - (this.objectPositions[paramInt2].getZ() + 0));
        
        localVector3D1.unit();
        spawnEnemyShot(this.objectPositions[paramInt2].getX() + 1400, this.objectPositions[paramInt2].getY() + 4400, this.objectPositions[paramInt2].getZ() + 0, localVector3D1);
        
        this.objectStates[paramInt2] = 0;
      }
      this.objectPhases[paramInt2] += paramInt1;
      if ((this.stateCode == 1) && (this.objectPhases[paramInt2] > 3000))
      {
        this.states[paramInt2] = 1;
        this.frameIndex[paramInt2] = 39;
        this.objectStates[paramInt2] = 0;
        this.hitCounts[paramInt2] = 0;
        this.objectPhases[paramInt2] = 0;
        
        return;
      }
      break;
    case 4: 
      steerTowardTargetX(paramInt1, paramInt2, 2000, 7000, -7000);
      // objectStates paces sparks every 100 units, while objectPhases picks which of six points
      // mirrored in x is used, cycling 0..5. hitCounts serves here as the 3000-unit limit for the
      // whole state, not as a count.
      this.objectStates[paramInt2] += paramInt1;
      if ((this.stateCode == 1) && (this.objectStates[paramInt2] > 100))
      {
        switch (this.objectPhases[paramInt2])
        {
        case 0: 
          spawnSpark(this.objectPositions[paramInt2].getX() + 1500, this.objectPositions[paramInt2].getY() + 2000, this.objectPositions[paramInt2].getZ() + 3000);
          
          break;
        case 1: 
          spawnSpark(this.objectPositions[paramInt2].getX() + 3000, this.objectPositions[paramInt2].getY() + 5000, this.objectPositions[paramInt2].getZ() + 3000);
          
          break;
        case 2: 
          spawnSpark(this.objectPositions[paramInt2].getX() + 1500, this.objectPositions[paramInt2].getY() + 8500, this.objectPositions[paramInt2].getZ() + 3000);
          
          break;
        case 3: 
          spawnSpark(this.objectPositions[paramInt2].getX() - 1500, this.objectPositions[paramInt2].getY() + 8500, this.objectPositions[paramInt2].getZ() + 3000);
          
          break;
        case 4: 
          spawnSpark(this.objectPositions[paramInt2].getX() - 3000, this.objectPositions[paramInt2].getY() + 5000, this.objectPositions[paramInt2].getZ() + 3000);
          
          break;
        case 5: 
          spawnSpark(this.objectPositions[paramInt2].getX() - 1500, this.objectPositions[paramInt2].getY() + 2000, this.objectPositions[paramInt2].getZ() + 3000);
        }
        this.objectPhases[paramInt2] += 1;
        if (this.objectPhases[paramInt2] > 5) {
          this.objectPhases[paramInt2] = 0;
        }
        this.objectStates[paramInt2] = 0;
      }
      this.hitCounts[paramInt2] += paramInt1;
      if ((this.stateCode == 1) && (this.hitCounts[paramInt2] > 3000))
      {
        this.states[paramInt2] = 1;
        this.objectStates[paramInt2] = 0;
        this.hitCounts[paramInt2] = 0;
        this.objectPhases[paramInt2] = 0;
        
        return;
      }
      break;
    case 5: 
      slideToZ(paramInt1, paramInt2, -11800, 4096, 6);
      
      break;
    case 6: 
      if (slideToZ(paramInt1, paramInt2, 11800, 12288, 1)) {
        this.frameIndex[paramInt2] = 39;
      }
      break;
    case 7: 
      // Seven explosions spread over the object using its radius: three up the centre line and two
      // on each side at a quarter radius.
      spawnExplosion(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2] / 2, this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2], this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() - this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() - this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getZ());
      
      this.objectActive[paramInt2] = false;
      this.active[paramInt2] = false;
      this.states[paramInt2] = 8;
    }
  }
  
  private final void animateFourthBoss(int paramInt1, int paramInt2)
  {
    switch (this.states[paramInt2])
    {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
      this.frameTicks[paramInt2] += paramInt1;
      // One frame per 49 ticks, remainder kept. States 0-3 run backward and restart at 30 below 1.
      // States 4-5 run forward over 31..55. Other states do not animate.
      if (this.frameTicks[paramInt2] > 49)
      {
        this.frameIndex[paramInt2] -= this.frameTicks[paramInt2] / 49;
        this.frameTicks[paramInt2] -= this.frameTicks[paramInt2] / 49 * 49;
        if (this.frameIndex[paramInt2] < 1) {
          this.frameIndex[paramInt2] = 30;
        }
      }
      break;
    case 4: 
    case 5: 
      this.frameTicks[paramInt2] += paramInt1;
      if (this.frameTicks[paramInt2] > 49)
      {
        this.frameIndex[paramInt2] += this.frameTicks[paramInt2] / 49;
        this.frameTicks[paramInt2] -= this.frameTicks[paramInt2] / 49 * 49;
        if (this.frameIndex[paramInt2] > 55) {
          this.frameIndex[paramInt2] = 31;
        }
      }
      break;
    }
  }
  
  /**
   * Same pattern as updateFifthBoss with animateFourthBoss animation, a single shot per volley and a 9000
   * reward.
   */
  private final void updateFourthBoss(int paramInt1, int paramInt2)
  {
    // The state-6 check stops the reward from repeating while that state is current. On the next
    // call case 6 spawns the explosions, switches the object off and leaves it in state 7, which no
    // case handles.
    if ((this.health[paramInt2] <= 0) && (this.states[paramInt2] != 6))
    {
      this.states[paramInt2] = 6;
      
      stopMusic(1);
      playMusic(3);
      this.score2 += 9000;
      this.bridgeStep += 9000;
      this.stateCode = 4;
      
      return;
    }
    animateFourthBoss(paramInt1, paramInt2);
    switch (this.states[paramInt2])
    {
    case 0: 
      if (!this.objectActive[paramInt2])
      {
        this.objectActive[paramInt2] = true;
        this.boostActive = true;
        this.bossHealth = 1000;
        this.bossMaxHealth = 1000;
        this.mascotImage = this.bossBattleImage;
        this.animFrame = 0;
      }
      slideToZ(paramInt1, paramInt2, -11800, 12288, 1);
      
      break;
    case 1: 
      steerTowardTargetX(paramInt1, paramInt2, 2000, 7000, -7000);
      
      this.objectPhases[paramInt2] += paramInt1;
      if ((this.stateCode == 1) && (this.objectPhases[paramInt2] > 1000))
      {
        // Above 2^30 enters state 4 with frame 31, the first frame of animateFourthBoss's forward
        // range. Anything else goes to the single aimed shot of state 2.
        if (this.random.nextInt() > 1073741824)
        {
          this.states[paramInt2] = 4;
          this.frameIndex[paramInt2] = 31;
          this.objectStates[paramInt2] = 0;
          this.objectPhases[paramInt2] = 0;
        }
        else
        {
          this.states[paramInt2] = 2;
          this.objectStates[paramInt2] = 0;
          this.objectPhases[paramInt2] = 0;
        }
        return;
      }
      break;
    case 2: 
      if (this.stateCode == 1)
      {
        Vector3D localVector3D1 = new Vector3D(this.playerPos.getX() - (this.objectPositions[paramInt2].getX() + 0), this.playerPos.getY() - (this.objectPositions[paramInt2].getY() + 0), this.playerPos.getZ() - (this.objectPositions[paramInt2].getZ() + 0));
        
        localVector3D1.unit();
        spawnBullet(this.objectPositions[paramInt2].getX() + 0, this.objectPositions[paramInt2].getY() + 0, this.objectPositions[paramInt2].getZ() + 0, localVector3D1);
        
        this.states[paramInt2] = 3;
        this.objectStates[paramInt2] = 0;
        this.objectPhases[paramInt2] = 0;
        
        return;
      }
      break;
    case 3: 
      steerTowardTargetX(paramInt1, paramInt2, 2000, 7000, -7000);
      
      this.objectStates[paramInt2] += paramInt1;
      if ((this.stateCode == 1) && (this.objectStates[paramInt2] > 300))
      {
        Vector3D localVector3D2 = new Vector3D(this.playerPos.getX() - (this.objectPositions[paramInt2].getX() + 0), this.playerPos.getY() - (this.objectPositions[paramInt2].getY() + 0), this.playerPos.getZ() - (this.objectPositions[paramInt2].getZ() + 0));
        
        localVector3D2.unit();
        spawnEnemyShot(this.objectPositions[paramInt2].getX() + 0, this.objectPositions[paramInt2].getY() + 0, this.objectPositions[paramInt2].getZ() + 0, localVector3D2);
        
        this.objectStates[paramInt2] = 0;
      }
      this.objectPhases[paramInt2] += paramInt1;
      if ((this.stateCode == 1) && (this.objectPhases[paramInt2] > 3000))
      {
        this.states[paramInt2] = 1;
        this.objectStates[paramInt2] = 0;
        this.objectPhases[paramInt2] = 0;
        
        return;
      }
      break;
    case 4: 
      slideToZ(paramInt1, paramInt2, -11800, 4096, 5);
      
      break;
    case 5: 
      if (slideToZ(paramInt1, paramInt2, 11800, 12288, 1)) {
        this.frameIndex[paramInt2] = 30;
      }
      break;
    case 6: 
      spawnExplosion(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2] / 2, this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2], this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() - this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() - this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getZ());
      
      this.objectActive[paramInt2] = false;
      this.active[paramInt2] = false;
      this.states[paramInt2] = 7;
    }
  }
  
  /**
   * Boss that holds a camera-linked depth and steers in x and y. It has no separate animation
   * step.
   */
  private final void updateThirdBoss(int paramInt1, int paramInt2)
  {
    // The reward is given once and the object waits in state 2. On the next call case 2 spawns the
    // explosions and leaves it in state 3.
    if ((this.health[paramInt2] <= 0) && (this.states[paramInt2] != 2))
    {
      this.states[paramInt2] = 2;
      this.objectStates[paramInt2] = 0;
      
      stopMusic(1);
      playMusic(3);
      this.score2 += 2000;
      this.bridgeStep += 2000;
      this.stateCode = 4;
      
      return;
    }
    switch (this.states[paramInt2])
    {
    case 0: 
      if (!this.objectActive[paramInt2])
      {
        this.objectActive[paramInt2] = true;
        this.boostActive = true;
        this.bossHealth = 1000;
        this.bossMaxHealth = 1000;
        this.mascotImage = this.bossBattleImage;
        this.animFrame = 0;
      }
      slideToZ(paramInt1, paramInt2, -11800, 28672, 1);
      
      break;
    case 1: 
      // Depth follows cameraDistance, mapping 18000..36000 onto 28672..8192. The ratio is taken in
      // thousandths first, so cameraDistance 27000 gives 9000*1000/18000 = 500, then
      // 500*20480/1000 = 10240, and z = 18432. The multiply by 1000 stays within int range for
      // distances up to about 2.1 million.
      this.objectPositions[paramInt2].z = (28672 - (this.cameraDistance - 18000) * 1000 / 18000 * 20480 / 1000);
      
      steerTowardTargetXY(paramInt1, paramInt2, 4000, 9400, -9400, 16048, 3160);
      
      this.objectStates[paramInt2] += paramInt1;
      if ((this.stateCode == 1) && (this.objectStates[paramInt2] > 1000))
      {
        Vector3D localVector3D2 = new Vector3D(this.playerPos.getX() - (this.objectPositions[paramInt2].getX() + 0), this.playerPos.getY() - (this.objectPositions[paramInt2].getY() + 0), this.playerPos.getZ() - (this.objectPositions[paramInt2].getZ() - 3000));
        
        localVector3D2.unit();
        spawnEnemyShot(this.objectPositions[paramInt2].getX() + 0, this.objectPositions[paramInt2].getY() + 0, this.objectPositions[paramInt2].getZ() - 3000, localVector3D2);
        
        this.objectStates[paramInt2] = 0;
      }
      this.objectPhases[paramInt2] += paramInt1;
      if ((this.stateCode != 1) || (this.objectPhases[paramInt2] <= 2000)) {
        break;
      }
      this.objectPhases[paramInt2] = 0;
      // The ratio truncates toward zero, so z equals 28672 only while cameraDistance is within 17
      // of 18000. Only in that band does the timed effect and spark fire. The timer is reset
      // before this check, so a missed window waits another 2000.
      if (this.objectPositions[paramInt2].getZ() != 28672) {
        break;
      }
      spawnSpaceHoop(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
      // Roughly half the effects also spawn a spark when the random source is spread evenly.
      if (this.random.nextInt() > 0) {
        spawnSpark(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ() + 0);
      }
      break;
    case 2: 
      spawnExplosion(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2] / 2, this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2], this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() - this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() - this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
      
      spawnExplosion(this.objectPositions[paramInt2].getX() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getY() + this.objectRadii[paramInt2] / 4, this.objectPositions[paramInt2].getZ());
      
      this.objectActive[paramInt2] = false;
      this.active[paramInt2] = false;
      this.states[paramInt2] = 3;
    }
  }
  
  private final void animateSecondBoss(int paramInt1, int paramInt2)
  {
    switch (this.states[paramInt2])
    {
    // States 0, 1 and 5 loop frames 1..60 at one frame per 49 ticks.
    case 0: 
    case 1: 
    case 5: 
      this.frameTicks[paramInt2] += paramInt1;
      if (this.frameTicks[paramInt2] > 49)
      {
        this.frameIndex[paramInt2] += this.frameTicks[paramInt2] / 49;
        this.frameTicks[paramInt2] -= this.frameTicks[paramInt2] / 49 * 49;
        if (this.frameIndex[paramInt2] > 60) {
          this.frameIndex[paramInt2] = 1;
        }
      }
      break;
    case 2: 
      // State 2 plays forward past 70, then hands over to state 3 at frame 71 with both timers
      // cleared.
      this.frameTicks[paramInt2] += paramInt1;
      if (this.frameTicks[paramInt2] > 49)
      {
        this.frameIndex[paramInt2] += this.frameTicks[paramInt2] / 49;
        this.frameTicks[paramInt2] -= this.frameTicks[paramInt2] / 49 * 49;
        if (this.frameIndex[paramInt2] > 70)
        {
          this.states[paramInt2] = 3;
          this.objectStates[paramInt2] = 0;
          this.objectPhases[paramInt2] = 0;
          this.frameIndex[paramInt2] = 71;
        }
      }
      break;
    case 3: 
      // State 3 loops frames 71..81 indefinitely.
      this.frameTicks[paramInt2] += paramInt1;
      if (this.frameTicks[paramInt2] > 49)
      {
        this.frameIndex[paramInt2] += this.frameTicks[paramInt2] / 49;
        this.frameTicks[paramInt2] -= this.frameTicks[paramInt2] / 49 * 49;
        if (this.frameIndex[paramInt2] > 81)
        {
          this.frameIndex[paramInt2] = 71;
          return;
        }
      }
      break;
    case 4: 
      // State 4 plays backward. Once below 61 it returns to state 1 at frame 1 with both timers
      // cleared.
      this.frameTicks[paramInt2] += paramInt1;
      if (this.frameTicks[paramInt2] > 49)
      {
        this.frameIndex[paramInt2] -= this.frameTicks[paramInt2] / 49;
        this.frameTicks[paramInt2] -= this.frameTicks[paramInt2] / 49 * 49;
        if (this.frameIndex[paramInt2] < 61)
        {
          this.states[paramInt2] = 1;
          this.objectStates[paramInt2] = 0;
          this.objectPhases[paramInt2] = 0;
          this.frameIndex[paramInt2] = 1;
        }
      }
      break;
    }
  }

    private final void updateSecondBoss(int deltaT, int i){
        // defeated: switch music, award points and end the stage
        if(health[i] <= 0 && states[i] != 5){
            states[i] = 5;
            objectStates[i] = 0;
            stopMusic(1);
            playMusic(3);
            score2 +=5000;
            // bridgeStep always gets the same amount as score2.
            bridgeStep +=  5000; 
            stateCode =4;
            return;
        }
        animateSecondBoss(deltaT, i);

        // States 2 and 4 have no case here, so nothing in this method moves them on.
        switch(states[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
                boostActive    = true;
                bossHealth    = BOSS_INITIAL_DELAY;
                bossMaxHealth     = BOSS_INITIAL_DELAY;
                mascotImage = bossBattleImage;
                animFrame = 0;
            }
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_WORLD_Z, 2);
            break;

        case 1:

            steerTowardTargetXY(deltaT, i, 4000, 9400, -9400, 16048, 3160);
            objectPhases[i]=objectPhases[i]+deltaT;
            // The timer keeps running while phase is not 1, but the transition waits. If the time
            // has already passed, the transition happens on the first update back in phase 1.
            if (stateCode == 1) {
                if(objectPhases[i]>2000){
                    states[i]    = 2;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                    frameIndex[i]  = 61;
                }
            }
            break;

        case 3:
            objectStates[i]=objectStates[i]+deltaT;
            if (stateCode == 1) {
                if(objectStates[i]>300){
                    Vector3D v = null;
                    // The aim runs from the muzzle offset, not the body centre. The offsets in the
                    // vector must match the ones given to spawnEnemyShot.
                    v = new Vector3D(playerPos.getX()-(objectPositions[i].getX()-3385), playerPos.getY()-(objectPositions[i].getY()+733), playerPos.getZ()-(objectPositions[i].getZ()-785));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()-3385, objectPositions[i].getY()+733, objectPositions[i].getZ()-785, v);
                    v.set(playerPos.getX()-(objectPositions[i].getX()+3691), playerPos.getY()-(objectPositions[i].getY()+516), playerPos.getZ()-(objectPositions[i].getZ()-803));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()+3691, objectPositions[i].getY()+516, objectPositions[i].getZ()-803, v);
                    objectStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (stateCode == 1) {
                if(objectPhases[i]>1000){
                    states[i]    = 4;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                    frameIndex[i]  = 70;
                }
            }
            break;

        case 5:
            fallWithRotation(deltaT, i, ENEMY_ANGLE_Y, 2950, 1112, 6);
            break;

        default:
            break;
        }
    }

    private final void animateFirstBoss(int deltaT, int i)
    {
        int speed;
        switch (states[i]) {
        case 0:
        case 1:
        case 2:
        case 4:
        case 5:
            frameTicks[i] += deltaT;
            // Only a total above 49 advances the frame. Exactly 49 waits for the next update, even
            // though it divides evenly.
            if (frameTicks[i] > 49) {
                speed = 49;
                frameIndex[i] += frameTicks[i] / speed;
                // Keeps the remainder so no time is lost between frames. For example, 130 ticks
                // advance two frames and leave 32.
                frameTicks[i] -= (frameTicks[i] / speed) * speed;
                // The wrap resets to 1 instead of taking a remainder, so any overshoot past 10 is
                // dropped.
                if (frameIndex[i] > 10) {
                    frameIndex[i] = 1;
                }
            }
            break;
        case 3:
            frameTicks[i] += deltaT;
            if (frameTicks[i] > 49) {
                speed = 49;
                frameIndex[i] += frameTicks[i] / speed;
                frameTicks[i] -= (frameTicks[i] / speed) * speed;
                if (frameIndex[i] > 30) {
                    frameIndex[i] = 20;
                }
            }
            break;
        case 6:
            frameTicks[i] += deltaT;
            if (frameTicks[i] > 49) {
                speed = 49;
                frameIndex[i] += frameTicks[i] / speed;
                frameTicks[i] -= (frameTicks[i] / speed) * speed;
                if (frameIndex[i] > 20) {
                    frameIndex[i] = 1;
                    // The caller runs this before its own switch, so the return to state 1 takes
                    // effect in the same update.
                    states[i] = 1;
                }
            }
            break;
        default:
            break;
        }
    }

    private final void updateFirstBoss(int deltaT, int i){

        // defeated: switch music, award points and end the stage
        if(health[i] <= 0 && states[i] != 5){
            states[i] = 5;
            objectStates[i] = 0;
            stopMusic(1);
            playMusic(3);
            score2 +=7500;
            bridgeStep +=  7500; 
            stateCode =4;  
            return;
        }

        // Runs before the switch, so a state change made by the animation (6 to 1) is acted on in
        // this update.
        animateFirstBoss(deltaT, i);
        switch(states[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
                boostActive    = true;
                // B's delays are 10 * 30 = 300, against 1000 for A.
                bossHealth    = DELAY_DURATION * 30;
                bossMaxHealth     = DELAY_DURATION * 30;
                mascotImage = bossBattleImage;
                animFrame = 0;
            }
            // The first and second bosses stop at PLAYER_WORLD_Z. The other enemies stop at PLAYER_Z_START.
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_WORLD_Z, 1);
            break;

        case 1:
        case 6:

            steerTowardTargetXY(deltaT, i, 4000, 9400, -9400, 16048, 3160);
            objectStates[i]=objectStates[i]+deltaT;
            if (stateCode == 1) {
                if(objectStates[i]>500){
                    Vector3D v = null;
                    v = new Vector3D(playerPos.getX()-objectPositions[i].getX(), playerPos.getY()-(objectPositions[i].getY()-1600), playerPos.getZ()-(objectPositions[i].getZ()-600));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()+0, objectPositions[i].getY()-1600, objectPositions[i].getZ()-600, v);
                    objectStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (stateCode == 1) {
                // After more than 4000 of cruising, B begins the half turn of state 2 and restarts
                // its frames at 0.
                if(objectPhases[i]>4000){
                    states[i]    = 2;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                    hitCounts[i]=0;
                    frameIndex[i]  = 0;
                }
            }
            break;

        case 2:

            // turn around while rising
            angleY2[i] += deltaT*ENEMY_ANGLE_Y/1000;
            // The turn ends at 2048, a half turn. For example, deltaT 50 adds 50 * 1024 / 1000 =
            // 51 per update. The clamp and the switch to state 3 happen in the same update.
            if(angleY2[i] >= ENEMY_ANGLE_Y*2){
                angleY2[i] = ENEMY_ANGLE_Y*2;
                states[i]    = 3;
                frameIndex[i] = 20;
                objectStates[i] = 0;
                objectPhases[i]    = 0;
                hitCounts[i]=0;
            }
            // From here on deltaT is reused as a z step. For example, 50 becomes 50 * 11800 / 1000
            // = 590. Nothing later in this case needs the raw time.
            deltaT = deltaT * ENEMY_BOSS_RISE_SPEED / 1000;
            objectPositions[i].z += deltaT;
            // The upper limit is 12288 * 4 / 3 = 16384.
            if(objectPositions[i].z > PLAYER_Z_START * 4/3){
                objectPositions[i].z = PLAYER_Z_START * 4/3;
            }
            // The matrix is rebuilt from scratch on every update: translation first, then the X, Y
            // and Z rotations multiplied in that order. Changing the order changes the final pose.
            transforms[i].setIdentity();
            transforms[i].m03 = objectPositions[i].getX();
            transforms[i].m13 = objectPositions[i].getY();
            transforms[i].m23 = objectPositions[i].getZ();

            AffineTrans tmpTransform = new AffineTrans();
            tmpTransform.setIdentity();
            tmpTransform.rotationX(angleX2[i]);
            transforms[i].mul(tmpTransform);
            tmpTransform.setIdentity();
            tmpTransform.rotationY(angleY2[i]);
            transforms[i].mul(tmpTransform);
            tmpTransform.setIdentity();
            tmpTransform.rotationZ(angleZ2[i]);
            transforms[i].mul(tmpTransform);

            break;


        case 3:
            steerTowardTargetXY(deltaT, i, 4000, 9400, -9400, 16048, 3160);
            objectStates[i]=objectStates[i]+deltaT;
            if (stateCode == 1) {
                if(objectStates[i]>400){
                    // objectPhases serves here as a spark index from 0 to 5, walking six points
                    // around the body. Its timer role passes to hitCounts.
                    switch(objectPhases[i]){
                    case 0:
                      spawnSpark(objectPositions[i].getX()+1500, objectPositions[i].getY()-400, objectPositions[i].getZ()-600);
                      break;
                    case 1:
                      spawnSpark(objectPositions[i].getX()+3000, objectPositions[i].getY()+2600, objectPositions[i].getZ()-600);
                      break;
                    case 2:
                      spawnSpark(objectPositions[i].getX()+1500, objectPositions[i].getY()+6100, objectPositions[i].getZ()-600);
                      break;
                    case 3:
                      spawnSpark(objectPositions[i].getX()-1500, objectPositions[i].getY()+6100, objectPositions[i].getZ()-600);
                      break;
                    case 4:
                      spawnSpark(objectPositions[i].getX()-3000, objectPositions[i].getY()+2600, objectPositions[i].getZ()-600);
                      break;
                    case 5:
                      spawnSpark(objectPositions[i].getX()-1500, objectPositions[i].getY()-400, objectPositions[i].getZ()-600);
                      break;
                    }objectPhases[i]++;
                    if (objectPhases[i]>5) objectPhases[i]=0;
                    objectStates[i] = 0;
                }
            }
            // In this enemy hitCounts is a plain timer, zeroed on every state change. Passing 3000
            // ends the spark volley.
            hitCounts[i]=hitCounts[i]+deltaT;
            if (stateCode == 1) {
                if(hitCounts[i]>3000){
                    states[i]    = 4;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                    hitCounts[i]  = 0;
                }
            }
            break;

        case 4:

            // turn back while sinking
            angleY2[i] -= deltaT*ENEMY_ANGLE_Y/1000;
            // The turn back stops at angle 0. The cycle then resumes in state 1 with all three
            // timers cleared.
            if(angleY2[i] <= 0){
                angleY2[i] = 0;
                states[i]    = 1;
                objectStates[i] = 0;
                objectPhases[i]    = 0;
                hitCounts[i]=0;
            }
            // The sign is applied after scaling, so the step has the same size as the rise: deltaT
            // 50 gives -590.
            deltaT = -(deltaT * ENEMY_BOSS_RISE_SPEED) / 1000;
            objectPositions[i].z += deltaT;
            // The lower limit is 12288 * 2 / 3 = 8192, the same value as PLAYER_WORLD_Z.
            if(objectPositions[i].z < PLAYER_Z_START * 2/3){
                objectPositions[i].z = PLAYER_Z_START * 2/3;
            }
            transforms[i].setIdentity();
            transforms[i].m03 = objectPositions[i].getX();
            transforms[i].m13 = objectPositions[i].getY();
            transforms[i].m23 = objectPositions[i].getZ();

            AffineTrans tmpTransform1 = new AffineTrans();
            tmpTransform1.setIdentity();
            tmpTransform1.rotationX(angleX2[i]);
            transforms[i].mul(tmpTransform1);
            tmpTransform1.setIdentity();
            tmpTransform1.rotationY(angleY2[i]);
            transforms[i].mul(tmpTransform1);
            tmpTransform1.setIdentity();
            tmpTransform1.rotationZ(angleZ2[i]);
            transforms[i].mul(tmpTransform1);

            break;

            // fall rolling
        case 5:
            fallWithRotation(deltaT, i, ENEMY_ANGLE_Y, 2950, 1112, 5);
            break;

        default:
            break;
        }
    }

    private final void advanceFrameReverse(int deltaT, int i)
    {
        frameTicks[i] += deltaT;
        if (frameTicks[i] > 49) {
            int speed = 49;
            frameIndex[i] -= frameTicks[i] / speed;
            frameTicks[i] -= (frameTicks[i] / speed) * speed;
            // Counts down. Going below 1 wraps to 30, and any overshoot is dropped.
            if (frameIndex[i] < 1) {
                frameIndex[i] = 30;
            }
        }
    }

    private final void updateSideGunFlyer(int deltaT, int i){

        advanceFrameReverse(deltaT, i);
        switch(states[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
            }
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_Z_START, 1);
            break;

        case 1:
            objectPhases[i]=objectPhases[i]+deltaT;
            if (stateCode == 1) {
                if(objectPhases[i]>1000){
                    states[i]    = 2;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            // hitCounts is the row index into sideGunAnchors and must stay below sideGunAnchors.length, which is
            // passed in alongside it.
            approachTarget(deltaT, i, new Vector3D(StageConfig.sideGunAnchors[hitCounts[i]][0], StageConfig.sideGunAnchors[hitCounts[i]][1], StageConfig.sideGunAnchors[hitCounts[i]][2]), StageConfig.sideGunAnchors.length, 3, 6000);
            break;

        case 2:

            objectStates[i]=objectStates[i]+deltaT;
            if (stateCode == 1) {
                // With deltaT 50, shots leave at 100 and 200, and the return to state 1 comes at
                // 250. Each burst is therefore two shots.
                if(objectStates[i]>FLYER_SHOT_INTERVAL){
                    Vector3D v = null;
                    v = new Vector3D(playerPos.getX()-(objectPositions[i].getX()-3385), playerPos.getY()-(objectPositions[i].getY()+733), playerPos.getZ()-(objectPositions[i].getZ()-785));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()-3385, objectPositions[i].getY()+733, objectPositions[i].getZ()-785, v);
                    objectStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (stateCode == 1) {
                if(objectPhases[i]>FLYER_BURST_LENGTH){
                    states[i]    = 1;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            approachTarget(deltaT, i, new Vector3D(StageConfig.sideGunAnchors[hitCounts[i]][0], StageConfig.sideGunAnchors[hitCounts[i]][1], StageConfig.sideGunAnchors[hitCounts[i]][2]), StageConfig.sideGunAnchors.length, 3, 6000);
            break;

        case 3:
            // On leaving, the enemy slides toward z 0 in the reverse direction. The slot is freed
            // only once slideToZ reports it is done.
            boolean isDone = slideToZ(deltaT, i ,ENEMY_INIT_Z, 0, -1);
            if (isDone) {
                active[i]  = false;
            }
            break;
        default:
            break;
        }
    }

    private final void advanceFrameUp(int deltaT, int i)
    {
        frameTicks[i] += deltaT;
        if (frameTicks[i] > 49) {
            int speed = 49;
            frameIndex[i] += frameTicks[i] / speed;
            frameTicks[i] -= (frameTicks[i] / speed) * speed;
            // Any overshoot past 10 is dropped when the frame wraps to 1.
            if (frameIndex[i] > 10) {
                frameIndex[i] = 1;
            }
        }
    }

    private final void updateBellyGunFlyer(int deltaT, int i){

        advanceFrameUp(deltaT, i);
        switch(states[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
            }
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_Z_START, 1);
            break;

        case 1:
            objectPhases[i]=objectPhases[i]+deltaT;
            if (stateCode == 1) {
                if(objectPhases[i]>1000){
                    states[i]    = 2;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            // hitCounts indexes bellyGunAnchors here and must stay below bellyGunAnchors.length.
            approachTarget(deltaT, i, new Vector3D(StageConfig.bellyGunAnchors[hitCounts[i]][0], StageConfig.bellyGunAnchors[hitCounts[i]][1], StageConfig.bellyGunAnchors[hitCounts[i]][2]), StageConfig.bellyGunAnchors.length, 3, 6000);
            break;

        case 2:

            objectStates[i]=objectStates[i]+deltaT;
            if (stateCode == 1) {
                if(objectStates[i]>FLYER_SHOT_INTERVAL){
                    Vector3D v = null;
                    v = new Vector3D(playerPos.getX()-(objectPositions[i].getX()+0), playerPos.getY()-(objectPositions[i].getY()-1600), playerPos.getZ()-(objectPositions[i].getZ()-600));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()+0, objectPositions[i].getY()-1600, objectPositions[i].getZ()-600, v);
                    objectStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (stateCode == 1) {
                if(objectPhases[i]>FLYER_BURST_LENGTH){
                    states[i]    = 1;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            approachTarget(deltaT, i, new Vector3D(StageConfig.bellyGunAnchors[hitCounts[i]][0], StageConfig.bellyGunAnchors[hitCounts[i]][1], StageConfig.bellyGunAnchors[hitCounts[i]][2]), StageConfig.bellyGunAnchors.length, 3, 6000);
            break;
        case 3:
             boolean isDone = slideToZ(deltaT, i ,ENEMY_INIT_Z, 0, -1);
            if (isDone) {
                active[i]  = false;
            } break;
        default:
            break;
        }
    }

    private final void animateTwinGunFlyer(int deltaT, int i)
    {
        int speed;
        switch (states[i]) {
        case 0:
        case 1:
            frameTicks[i] += deltaT;
            if (frameTicks[i] > 49) {
                speed = 49;
                frameIndex[i] += frameTicks[i] / speed;
                frameTicks[i] -= (frameTicks[i] / speed) * speed;
                if (frameIndex[i] > 60) {
                    frameIndex[i] = 1;
                }
            }
            break;
        case 2:
            frameTicks[i] += deltaT;
            if (frameTicks[i] > 49) {
                speed = 49;
                frameIndex[i] += frameTicks[i] / speed;
                frameTicks[i] -= (frameTicks[i] / speed) * speed;
                if (frameIndex[i] > 70) {
                    // The wind-up ends when the frame passes 70. State 3 then loops frames 71 to
                    // 81 while the enemy fires.
                    states[i]    = 3;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                    frameIndex[i]  = 71;
                }
            }
            break;
        case 3:
            frameTicks[i] += deltaT;
            if (frameTicks[i] > 49) {
                speed = 49;
                frameIndex[i] += frameTicks[i] / speed;
                frameTicks[i] -= (frameTicks[i] / speed) * speed;
                if (frameIndex[i] > 81) {
                    frameIndex[i]  = 71;
                }
            }
            break;
        case 4:
            frameTicks[i] += deltaT;
            if (frameTicks[i] > 49) {
                speed = 49;
                frameIndex[i] -= frameTicks[i] / speed;
                frameTicks[i] -= (frameTicks[i] / speed) * speed;
                // Counts down from 70. Dropping below 61 returns the enemy to the idle loop at
                // frame 1.
                if (frameIndex[i] < 61) {
                    states[i]    = 1;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                    frameIndex[i]  = 1;
                }
            }
            break;
        default:
            break;
        }
    }

    private final void updateTwinGunFlyer(int deltaT, int i){

        // The animation ends states 2 (after frame 70) and 4 (below frame 61); the switch below
        // only starts them. Calling the animation first applies its transition in this update.
        animateTwinGunFlyer(deltaT, i);
        switch(states[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
            }
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_Z_START, 1);
            break;

        case 1:
            objectPhases[i]=objectPhases[i]+deltaT;
            if (stateCode == 1) {
                if(objectPhases[i]>1000){
                    states[i]    = 2;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                    frameIndex[i] = 61;
                }
            }
            // hitCounts indexes twinGunAnchors here and must stay below twinGunAnchors.length.
            approachTarget(deltaT, i, new Vector3D(StageConfig.twinGunAnchors[hitCounts[i]][0], StageConfig.twinGunAnchors[hitCounts[i]][1], StageConfig.twinGunAnchors[hitCounts[i]][2]), StageConfig.twinGunAnchors.length, 5, 6000);
            break;

        case 2:
        case 4:
            approachTarget(deltaT, i, new Vector3D(StageConfig.twinGunAnchors[hitCounts[i]][0], StageConfig.twinGunAnchors[hitCounts[i]][1], StageConfig.twinGunAnchors[hitCounts[i]][2]), StageConfig.twinGunAnchors.length, 5, 6000);
            break;

        case 3:
            objectStates[i]=objectStates[i]+deltaT;
            if (stateCode == 1) {
                if(objectStates[i]>100){
                    Vector3D v = null;
                    v = new Vector3D(playerPos.getX()-(objectPositions[i].getX()-3385), playerPos.getY()-(objectPositions[i].getY()+733), playerPos.getZ()-(objectPositions[i].getZ()-785));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()-3385, objectPositions[i].getY()+733, objectPositions[i].getZ()-785, v);
                    v.set(playerPos.getX()-(objectPositions[i].getX()+3691), playerPos.getY()-(objectPositions[i].getY()+516), playerPos.getZ()-(objectPositions[i].getZ()-803));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()+3691, objectPositions[i].getY()+516, objectPositions[i].getZ()-803, v);
                    objectStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (stateCode == 1) {
                if(objectPhases[i]>200){
                    states[i]    = 4;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                    frameIndex[i] = 70;
                }
            }
            // While firing, the enemy uses an approach value of 9000 instead of 6000.
            approachTarget(deltaT, i, new Vector3D(StageConfig.twinGunAnchors[hitCounts[i]][0], StageConfig.twinGunAnchors[hitCounts[i]][1], StageConfig.twinGunAnchors[hitCounts[i]][2]), StageConfig.twinGunAnchors.length, 5, 9000);
            break;

        case 5:
            boolean isDone = slideToZ(deltaT, i,ENEMY_INIT_Z, 0, -1);
            if (isDone) {
                active[i]   = false;
            }
            break;
        default:
            break;
        }
    }

    /**
     * F calls no frame animation, so frameIndex stays wherever it was last set.
     */
    private final void updateNoseGunFlyer(int deltaT, int i){

        switch(states[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
            }
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_Z_START, 1);
            break;

        case 1:
            objectPhases[i]=objectPhases[i]+deltaT;
            if (stateCode == 1) {
                if(objectPhases[i]>1000){
                    states[i]    = 2;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            // hitCounts indexes noseGunAnchors here and must stay below noseGunAnchors.length.
            approachTarget(deltaT, i, new Vector3D(StageConfig.noseGunAnchors[hitCounts[i]][0], StageConfig.noseGunAnchors[hitCounts[i]][1], StageConfig.noseGunAnchors[hitCounts[i]][2]), StageConfig.noseGunAnchors.length, 3, 6000);
            break;

        case 2:

            objectStates[i]=objectStates[i]+deltaT;
            if (stateCode == 1) {
                if(objectStates[i]>FLYER_SHOT_INTERVAL){
                    Vector3D v = null;
                    v = new Vector3D(playerPos.getX()-(objectPositions[i].getX()+0), playerPos.getY()-(objectPositions[i].getY()+0), playerPos.getZ()-(objectPositions[i].getZ()-3000));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()+0, objectPositions[i].getY()+0, objectPositions[i].getZ()-3000, v);
                    objectStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (stateCode == 1) {
                if(objectPhases[i]>FLYER_BURST_LENGTH){
                    states[i]    = 1;
                    objectStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            approachTarget(deltaT, i, new Vector3D(StageConfig.noseGunAnchors[hitCounts[i]][0], StageConfig.noseGunAnchors[hitCounts[i]][1], StageConfig.noseGunAnchors[hitCounts[i]][2]), StageConfig.noseGunAnchors.length, 3, 6000);
            break;

        case 3:
            boolean isDone = slideToZ(deltaT, i ,ENEMY_INIT_Z, 0, -1);
            if (isDone) {
                active[i]  = false;
            }
            break;
        default:
            break;
        }
    }

    private final void updateFallingEnemy(int deltaT, int i)
    {
        // destroyed: award points and spawn effects
        if (health[i] <= 0) {
            objectActive[i]  = true;
            active[i] = false;
            score2 = score2 + 300;
            bridgeStep =   bridgeStep + 300; 
            tryDropRing(objectPositions[i].getX(), objectPositions[i].getY(), objectPositions[i].getZ());
            spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(), objectPositions[i].getZ());
            return;
        }

        // fire once at the player on first update
        if (!objectActive[i]) {
            Vector3D v = null;
            v = new Vector3D(playerPos.getX()-objectPositions[i].getX(), playerPos.getY()-objectPositions[i].getY(), playerPos.getZ()-objectPositions[i].getZ());
            v.unit();
            spawnEnemyShot(objectPositions[i].getX(), objectPositions[i].getY(), objectPositions[i].getZ(), v);
            objectStates[i] = 0;
        }

        objectActive[i]  = true;
        transforms[i].setIdentity();
        transforms[i].setIdentity();
        // Moves toward lower z by cameraDistance per 1000 deltaT. For example, cameraDistance 2000
        // and deltaT 50 give -100. The rotation angles are only read here, never changed.
        deltaT=-(deltaT * cameraDistance)/1000;
        objectPositions[i].z +=deltaT;
        transforms[i].m03 = objectPositions[i].getX();
        transforms[i].m13 = objectPositions[i].getY();
        transforms[i].m23 = objectPositions[i].getZ();

        AffineTrans tmpTransform = new AffineTrans();
        tmpTransform.setIdentity();
        tmpTransform.rotationX(angleX2[i]);
        transforms[i].mul(tmpTransform);
        tmpTransform.setIdentity();
        tmpTransform.rotationY(angleY2[i]);
        transforms[i].mul(tmpTransform);
        tmpTransform.setIdentity();
        tmpTransform.rotationZ(angleZ2[i]);
        transforms[i].mul(tmpTransform);
    }

   private final void updateChaser(int dt, int i) {
      // The kill check runs before the state switch, so a destroyed object does not move on the
      // frame it dies. The death effect and the explosion spawn at the same point.
      if (this.health[i] <= 0) {
         this.objectActive[i] = true;
         this.active[i] = false;
         this.score2 += 900;
         this.bridgeStep += 900;
         this.tryDropRing(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
      } else {
         switch (this.states[i]) {
            case 0:
               // objectActive marks that the entry position has been set, so the z placement
               // happens once, not every frame of the approach.
               if (!this.objectActive[i]) {
                  this.objectActive[i] = true;
                  // The object starts 600 units behind the player's z, then slides forward at 5900
                  // per second until z reaches 8192.
                  this.objectPositions[i].z = this.playerPos.z - 600;
               }
               this.slideToZ(dt, i, 5900, 8192, 1);
               break;
            case 1:
               this.steerTowardTargetXY(dt, i, 2000, 9400, -9400, 14000, 1112);
               this.objectStates[i] += dt;
               // The object pursues for 3000 ms and then leaves. The exit slide runs to z 32768
               // before the object is deactivated.
               if (this.objectStates[i] > 3000) {
                  this.states[i] = 2;
               }
               // objectPhases keeps accumulating while stateCode is not 1. If the mode
               // switches to 1, a shot fires on the next frame and the timer restarts.
               this.objectPhases[i] += dt;
               if (this.stateCode == 1 && this.objectPhases[i] > 1000) {
                  // The direction to the player is normalised to length 4096 before it is handed
                  // to spawnEnemyShot.
                  Vector3D dir = new Vector3D(this.playerPos.getX() - (this.objectPositions[i].getX() + 0), this.playerPos.getY() - (this.objectPositions[i].getY() + 0), this.playerPos.getZ() - (this.objectPositions[i].getZ() + 0));
                  dir.unit();
                  this.spawnEnemyShot(this.objectPositions[i].getX() + 0, this.objectPositions[i].getY() + 0, this.objectPositions[i].getZ() + 0, dir);
                  this.objectPhases[i] = 0;
               }
               break;
            case 2:
               if (this.slideToZ(dt, i, 5900, 32768, -1)) {
                  this.active[i] = false;
               }
         }
      }
   }

   private final void updateCircler(int dt, int i) {
      if (this.health[i] <= 0) {
         this.objectActive[i] = true;
         this.active[i] = false;
         this.score2 += 900;
         this.bridgeStep += 900;
         this.tryDropRing(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
      } else {
         switch (this.states[i]) {
            case 0:
               if (!this.objectActive[i]) {
                  this.objectActive[i] = true;
               }
               // A negative speed moves z down until z <= 12288, then the object enters the route
               // state 1.
               this.slideToZ(dt, i, -11800, 12288, 1);
               break;
            case 1:
               this.objectStates[i] += dt;
               // The object fires every 1500 ms while stateCode is 1, and keeps following its
               // route in between.
               if (this.stateCode == 1 && this.objectStates[i] > 1500) {
                  Vector3D dir = new Vector3D(this.playerPos.getX() - (this.objectPositions[i].getX() + 0), this.playerPos.getY() - (this.objectPositions[i].getY() + 0), this.playerPos.getZ() - (this.objectPositions[i].getZ() + 0));
                  dir.unit();
                  this.spawnEnemyShot(this.objectPositions[i].getX() + 0, this.objectPositions[i].getY() + 0, this.objectPositions[i].getZ() + 0, dir);
                  this.objectStates[i] = 0;
               }
               // hitCounts was reset to 0 when slideToZ entered this state, so the route starts
               // from its first waypoint.
               this.approachTarget(dt, i, new Vector3D(StageConfig.circlerRoute[this.hitCounts[i]][0], StageConfig.circlerRoute[this.hitCounts[i]][1], this.depthOffset - 1), StageConfig.circlerRoute.length, 2, 12000);
               break;
            case 2:
               // Once the route is finished, the object slides to z 0 and then deactivates.
               if (this.slideToZ(dt, i, -11800, 0, -1)) {
                  this.active[i] = false;
               }
         }
      }
   }

   private final void updateOrbitAlt(int dt, int i) {
      if (this.health[i] <= 0) {
         this.objectActive[i] = true;
         this.active[i] = false;
         this.score2 += 900;
         this.bridgeStep += 900;
         this.tryDropRing(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
      } else {
         switch (this.states[i]) {
            case 0:
               if (!this.objectActive[i]) {
                  this.objectActive[i] = true;
               }
               this.slideToZ(dt, i, -11800, 12288, 1);
               break;
            case 1:
               this.objectStates[i] += dt;
               if (this.stateCode == 1 && this.objectStates[i] > 1500) {
                  Vector3D dir = new Vector3D(this.playerPos.getX() - (this.objectPositions[i].getX() + 0), this.playerPos.getY() - (this.objectPositions[i].getY() + 0), this.playerPos.getZ() - (this.objectPositions[i].getZ() + 0));
                  dir.unit();
                  this.spawnEnemyShot(this.objectPositions[i].getX() + 0, this.objectPositions[i].getY() + 0, this.objectPositions[i].getZ() + 0, dir);
                  this.objectStates[i] = 0;
               }
               this.approachTarget(dt, i, new Vector3D(StageConfig.orbitAltRoute[this.hitCounts[i]][0], StageConfig.orbitAltRoute[this.hitCounts[i]][1], this.depthOffset - 1), StageConfig.orbitAltRoute.length, 2, 12000);
               break;
            case 2:
               if (this.slideToZ(dt, i, -11800, 0, -1)) {
                  this.active[i] = false;
               }
         }
      }
   }

   private final void updateHopper(int dt, int i) {
      if (this.health[i] <= 0) {
         this.objectActive[i] = true;
         this.active[i] = false;
         this.score2 += 150;
         this.bridgeStep += 150;
         // Only this enemy type sets bridgeIndex on death.
         this.bridgeIndex = 20;
         this.tryDropRing(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
      } else {
         switch (this.states[i]) {
            case 0:
               if (!this.objectActive[i]) {
                  this.objectActive[i] = true;
                  this.objectPositions[i].z = this.playerPos.z - 600;
               }
               this.slideToZ(dt, i, 5900, 8192, 1);
               break;
            case 1:
               this.steerTowardTargetXY(dt, i, 4000, 9400, -9400, 14000, 1112);
               this.objectStates[i] += dt;
               // The object tracks the player at 4000 units per second, twice the chaser's rate,
               // for only 1000 ms.
               if (this.objectStates[i] > 1000) {
                  this.states[i] = 2;
               }
               break;
            case 2:
               if (this.slideToZ(dt, i, 5900, 32768, -1)) {
                  this.active[i] = false;
               }
         }
      }
   }

   private final void updateDiver(int dt, int i) {
      if (this.health[i] <= 0) {
         this.objectActive[i] = true;
         this.active[i] = false;
         this.score2 += 150;
         this.bridgeStep += 150;
         this.tryDropRing(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
      } else {
         switch (this.states[i]) {
            case 0:
               if (!this.objectActive[i]) {
                  this.objectActive[i] = true;
                  this.objectPositions[i].z = this.playerPos.z - 600;
               }
               this.slideToZ(dt, i, 5900, 8192, 1);
               break;
            case 1:
               this.objectStates[i] += dt;
               // The object holds at z 8192 for 500 ms without moving, then leaves.
               if (this.objectStates[i] > 500) {
                  this.states[i] = 2;
               }
               break;
            case 2:
               if (this.slideToZ(dt, i, 5900, 32768, -1)) {
                  this.active[i] = false;
               }
         }
      }
   }

   private final void updateSpinner(int dt, int i) {
      if (this.health[i] <= 0) {
         this.objectActive[i] = true;
         this.active[i] = false;
         this.score2 += 500;
         this.bridgeStep += 500;
         this.tryDropRing(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
      } else {
         switch (this.states[i]) {
            case 0:
               Vector3D toPlayer = new Vector3D(this.playerPos.getX() - this.objectPositions[i].getX(), this.playerPos.getY() - this.objectPositions[i].getY(), this.playerPos.getZ() - this.objectPositions[i].getZ());
               toPlayer.unit();
               Vector3D up = new Vector3D(0, 4096, 0);
               // This builds a basis that faces the player: right = up × toPlayer, then upAx =
               // toPlayer × right. The three axes become the columns of rT, so the model's Z axis
               // points at the player.
               Vector3D rightAx = Vector3D.outerProduct(up, toPlayer);
               rightAx.unit();
               Vector3D upAx = Vector3D.outerProduct(toPlayer, rightAx);
               upAx.unit();
               // One full turn of 4096 takes 1000 ms. When the angle reaches 4096 it resets to 0,
               // and any overshoot past 4096 is dropped.
               this.angleZ2[i] += dt * 4096 / 1000;
               if (this.angleZ2[i] >= 4096) {
                  this.angleZ2[i] = 0;
               }
               AffineTrans rT = new AffineTrans();
               rT.setIdentity();
               // This rolls the side axes about the facing direction by angleZ2, which spins the
               // object while it homes in.
               rT.setRotation(toPlayer, this.angleZ2[i]);
               up = rT.transform(upAx);
               rightAx = rT.transform(rightAx);
               rT.setIdentity();
               rT.m00 = rightAx.getX();
               rT.m10 = rightAx.getY();
               rT.m20 = rightAx.getZ();
               rT.m01 = up.getX();
               rT.m11 = up.getY();
               rT.m21 = up.getZ();
               rT.m02 = toPlayer.getX();
               rT.m12 = toPlayer.getY();
               rT.m22 = toPlayer.getZ();
               this.transforms[i].setIdentity();
               // The speed is 5900 units per second along the unit direction. For example,
               // toPlayer.x 4096 and dt 50 move x by 295. The division by 4096 runs first, so
               // small components truncate toward 0.
               this.objectPositions[i].x += toPlayer.x * 5900 / 4096 * dt / 1000;
               this.objectPositions[i].y += toPlayer.y * 5900 / 4096 * dt / 1000;
               this.objectPositions[i].z += toPlayer.z * 5900 / 4096 * dt / 1000;
               this.transforms[i].m03 = this.objectPositions[i].getX();
               this.transforms[i].m13 = this.objectPositions[i].getY();
               this.transforms[i].m23 = this.objectPositions[i].getZ();
               // The translation is set first and the basis is multiplied on after it, so the
               // object turns in place rather than about the origin.
               this.transforms[i].mul(rT);
               break;
            case 1:
               // State 1 slides to z 8192 and then returns to state 0, the homing spin.
               if (!this.objectActive[i]) {
                  this.objectActive[i] = true;
               }
               this.slideToZ(dt, i, -11800, 8192, 0);
         }
      }
   }

   private final void updateLunger(int dt, int i) {
      if (this.health[i] <= 0) {
         this.objectActive[i] = true;
         this.active[i] = false;
         this.score2 += 150;
         this.bridgeStep += 150;
         this.tryDropRing(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
      } else {
         switch (this.states[i]) {
            case 0:
               if (!this.objectActive[i]) {
                  this.objectActive[i] = true;
               }
               this.slideToZ(dt, i, -11800, 8192, 1);
               break;
            case 1:
               this.objectStates[i] += dt;
               // After a 500 ms pause, the object fires exactly one aimed shot, because the state
               // changes in the same step.
               if (this.objectStates[i] > 500) {
                  this.states[i] = 2;
                  Vector3D dir = new Vector3D(this.playerPos.getX() - this.objectPositions[i].getX(), this.playerPos.getY() - this.objectPositions[i].getY(), this.playerPos.getZ() - this.objectPositions[i].getZ());
                  dir.unit();
                  this.spawnEnemyShot(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ(), dir);
               }
               break;
            case 2:
               if (this.slideToZ(dt, i, -11800, 0, -1)) {
                  this.active[i] = false;
               }
         }
      }
   }

   private final void updateCharger(int dt, int i) {
      if (this.health[i] <= 0) {
         this.objectActive[i] = true;
         this.active[i] = false;
         this.score2 += 150;
         this.bridgeStep += 150;
         this.tryDropRing(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
      } else {
         switch (this.states[i]) {
            case 0:
               if (!this.objectActive[i]) {
                  this.objectActive[i] = true;
                  this.objectPositions[i].z = this.playerPos.z - 600;
               }
               this.slideToZ(dt, i, 5900, 8192, 1);
               break;
            case 1:
               this.objectStates[i] += dt;
               if (this.objectStates[i] > 500) {
                  this.states[i] = 2;
                  Vector3D dir = new Vector3D(this.playerPos.getX() - this.objectPositions[i].getX(), this.playerPos.getY() - this.objectPositions[i].getY(), this.playerPos.getZ() - this.objectPositions[i].getZ());
                  dir.unit();
                  this.spawnEnemyShot(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ(), dir);
               }
               break;
            case 2:
               // nextState 1 differs from the other exit slides. Arrival still deactivates the
               // object through the return value.
               if (this.slideToZ(dt, i, 5900, 32768, 1)) {
                  this.active[i] = false;
               }
         }
      }
   }

   // Tumbles the object while it falls; on reaching floorY it bursts into debris and switches to nextState.
   private final void fallWithRotation(int dt, int i, int spinSpeed, int fallSpeed, int floorY, int nextState) {
      this.angleY2[i] += dt * spinSpeed * 4 / 1000;
      // The angle only resets when it lands exactly on 4096.
      if (this.angleY2[i] == 4096) {
         this.angleY2[i] = 0;
      }

      this.angleX2[i] += dt * spinSpeed * 4 / 1000;
      if (this.angleX2[i] == 4096) {
         this.angleX2[i] = 0;
      }

      // A positive fallSpeed moves the object down. For example, dt 50 and fallSpeed 2000 give a
      // drop of -100.
      int drop = -(dt * fallSpeed) / 1000;
      this.objectPositions[i].y += drop;
      if (this.objectPositions[i].y < floorY) {
         this.objectPositions[i].y = floorY;
         // Seven bursts spread across the wreck: three up the centre line, at base, half radius
         // and full radius, and four at a quarter radius to either side.
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY() + this.objectRadii[i] / 2, this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX(), this.objectPositions[i].getY() + this.objectRadii[i], this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX() - this.objectRadii[i] / 4, this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX() - this.objectRadii[i] / 4, this.objectPositions[i].getY() + this.objectRadii[i] / 4, this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX() + this.objectRadii[i] / 4, this.objectPositions[i].getY(), this.objectPositions[i].getZ());
         this.spawnExplosion(this.objectPositions[i].getX() + this.objectRadii[i] / 4, this.objectPositions[i].getY() + this.objectRadii[i] / 4, this.objectPositions[i].getZ());
         // Both flags are cleared, but the transform below is still rebuilt at floor height for
         // this frame.
         this.objectActive[i] = false;
         this.active[i] = false;
         this.states[i] = nextState;
      }

      this.transforms[i].setIdentity();
      this.transforms[i].m03 = this.objectPositions[i].getX();
      this.transforms[i].m13 = this.objectPositions[i].getY();
      this.transforms[i].m23 = this.objectPositions[i].getZ();
      AffineTrans rT = new AffineTrans();
      rT.setIdentity();
      rT.rotationX(this.angleX2[i]);
      this.transforms[i].mul(rT);
      rT.setIdentity();
      rT.rotationY(this.angleY2[i]);
      this.transforms[i].mul(rT);
      rT.setIdentity();
      rT.rotationZ(this.angleZ2[i]);
      this.transforms[i].mul(rT);
   }

   // Moves the object along X toward the player, clamped to the given limits.
   private final void steerTowardTargetX(int dt, int i, int speed, int maxX, int minX) {
      // step is units per second scaled by dt in milliseconds. For example, dt 40 and speed 2000
      // give 80.
      int step = dt * speed / 1000;
      if (this.playerPos.getX() < this.objectPositions[i].getX()) {
         // When the object is within one step of the player, it snaps to the player's X instead of
         // overshooting and oscillating.
         if (this.objectPositions[i].getX() - this.playerPos.getX() < step) {
            this.objectPositions[i].setX(this.playerPos.getX());
         } else {
            this.objectPositions[i].setX(this.objectPositions[i].getX() - step);
         }
         if (this.objectPositions[i].getX() < minX) {
            this.objectPositions[i].setX(minX);
         }
      } else {
         if (this.playerPos.getX() - this.objectPositions[i].getX() < step) {
            this.objectPositions[i].setX(this.playerPos.getX());
         } else {
            this.objectPositions[i].setX(this.objectPositions[i].getX() + step);
         }
         if (this.objectPositions[i].getX() > maxX) {
            this.objectPositions[i].setX(maxX);
         }
      }

      this.transforms[i].setIdentity();
      this.transforms[i].m03 = this.objectPositions[i].getX();
      this.transforms[i].m13 = this.objectPositions[i].getY();
      this.transforms[i].m23 = this.objectPositions[i].getZ();
      AffineTrans rT = new AffineTrans();
      rT.setIdentity();
      rT.rotationX(this.angleX2[i]);
      this.transforms[i].mul(rT);
      rT.setIdentity();
      rT.rotationY(this.angleY2[i]);
      this.transforms[i].mul(rT);
      rT.setIdentity();
      rT.rotationZ(this.angleZ2[i]);
      this.transforms[i].mul(rT);
   }

   // Moves the object along X and Y toward the player, clamped to the given limits.
   private final void steerTowardTargetXY(int dt, int i, int speed, int maxX, int minX, int maxY, int minY) {
      // One step size serves both axes, so diagonal pursuit is faster than pursuit along a single
      // axis.
      int step = dt * speed / 1000;
      if (this.playerPos.getX() < this.objectPositions[i].getX()) {
         if (this.objectPositions[i].getX() - this.playerPos.getX() < step) {
            this.objectPositions[i].setX(this.playerPos.getX());
         } else {
            this.objectPositions[i].setX(this.objectPositions[i].getX() - step);
         }
         if (this.objectPositions[i].getX() < minX) {
            this.objectPositions[i].setX(minX);
         }
      } else {
         if (this.playerPos.getX() - this.objectPositions[i].getX() < step) {
            this.objectPositions[i].setX(this.playerPos.getX());
         } else {
            this.objectPositions[i].setX(this.objectPositions[i].getX() + step);
         }
         if (this.objectPositions[i].getX() > maxX) {
            this.objectPositions[i].setX(maxX);
         }
      }

      if (this.playerPos.getY() < this.objectPositions[i].getY()) {
         if (this.objectPositions[i].getY() - this.playerPos.getY() < step) {
            this.objectPositions[i].setY(this.playerPos.getY());
         } else {
            this.objectPositions[i].setY(this.objectPositions[i].getY() - step);
         }
         if (this.objectPositions[i].getY() < minY) {
            this.objectPositions[i].setY(minY);
         }
      } else {
         if (this.playerPos.getY() - this.objectPositions[i].getY() < step) {
            this.objectPositions[i].setY(this.playerPos.getY());
         } else {
            this.objectPositions[i].setY(this.objectPositions[i].getY() + step);
         }
         if (this.objectPositions[i].getY() > maxY) {
            this.objectPositions[i].setY(maxY);
         }
      }

      this.transforms[i].setIdentity();
      this.transforms[i].m03 = this.objectPositions[i].getX();
      this.transforms[i].m13 = this.objectPositions[i].getY();
      this.transforms[i].m23 = this.objectPositions[i].getZ();
      AffineTrans rT = new AffineTrans();
      rT.setIdentity();
      rT.rotationX(this.angleX2[i]);
      this.transforms[i].mul(rT);
      rT.setIdentity();
      rT.rotationY(this.angleY2[i]);
      this.transforms[i].mul(rT);
      rT.setIdentity();
      rT.rotationZ(this.angleZ2[i]);
      this.transforms[i].mul(rT);
   }

   // Moves the object along Z; returns true once targetZ is reached, after resetting its timers and entering nextState.
   private final boolean slideToZ(int dt, int i, int speed, int targetZ, int nextState) {
      boolean arrived = false;
      // speed is in units per second and dt is in milliseconds. For example, dt 40 at speed 5900
      // moves z by 236. The sign of speed decides which side of targetZ counts as arrival.
      this.objectPositions[i].z += dt * speed / 1000;
      if (speed > 0) {
         if (this.objectPositions[i].z >= targetZ) {
            this.states[i] = nextState;
            // z is clamped to targetZ so an overshoot never carries into the next state. The
            // timers and the waypoint index restart at 0 for whatever state follows.
            this.objectPositions[i].z = targetZ;
            this.objectStates[i] = 0;
            this.objectPhases[i] = 0;
            this.hitCounts[i] = 0;
            arrived = true;
         }
      } else if (this.objectPositions[i].z <= targetZ) {
         this.states[i] = nextState;
         this.objectPositions[i].z = targetZ;
         this.objectStates[i] = 0;
         this.objectPhases[i] = 0;
         this.hitCounts[i] = 0;
         arrived = true;
      }

      this.transforms[i].setIdentity();
      this.transforms[i].m03 = this.objectPositions[i].getX();
      this.transforms[i].m13 = this.objectPositions[i].getY();
      this.transforms[i].m23 = this.objectPositions[i].getZ();
      AffineTrans rT = new AffineTrans();
      // The rotations are multiplied on after the translation in X, Y, Z order. Reordering them
      // changes the resulting orientation.
      rT.setIdentity();
      rT.rotationX(this.angleX2[i]);
      this.transforms[i].mul(rT);
      rT.setIdentity();
      rT.rotationY(this.angleY2[i]);
      this.transforms[i].mul(rT);
      rT.setIdentity();
      rT.rotationZ(this.angleZ2[i]);
      this.transforms[i].mul(rT);
      return arrived;
   }

   // Moves the object in the XY plane toward the waypoint; on reaching it, advances the waypoint index
   // and enters nextState after the last one.
   private final void approachTarget(int dt, int i, Vector3D target, int waypointCount, int nextState, int speed) {
      Vector3D delta = new Vector3D(target.x - this.objectPositions[i].x, target.y - this.objectPositions[i].y, 0);
      // The squared distance must fit in an int, so the XY distance to the waypoint must stay
      // below about 46340.
      int dist = Util3D.sqrt(delta.x * delta.x + delta.y * delta.y);
      // Callers pass depthOffset - 1 as target.z, so this test reduces to z >= 0: the waypoint
      // counts only once the object has reached z 0. Inside the radius but short of that depth,
      // neither branch runs and the object holds still.
      if (dist < this.objectRadii[i] && this.depthOffset + this.objectPositions[i].getZ() > target.z) {
         this.hitCounts[i]++;
         // hitCounts doubles as the waypoint index that callers read from orbitAltRoute or circlerRoute. Once
         // it equals waypointCount the state changes, so callers in that state must not index the
         // route again.
         if (this.hitCounts[i] == waypointCount) {
            this.states[i] = nextState;
         }
      } else if (dist >= this.objectRadii[i]) {
         delta.unit();
         // delta is a unit vector of length 4096, so this is speed units per second. For example,
         // delta.x 4096, speed 12000 and dt 50 give a step of 600.
         this.objectPositions[i].x += delta.x * speed / 4096 * dt / 1000;
         this.objectPositions[i].y += delta.y * speed / 4096 * dt / 1000;
      }

      this.transforms[i].setIdentity();
      this.transforms[i].m03 = this.objectPositions[i].getX();
      this.transforms[i].m13 = this.objectPositions[i].getY();
      this.transforms[i].m23 = this.objectPositions[i].getZ();
   }
    
    /**
     * Updates objects from activePickups upward. Only active objects with z in (0, 32768) get
     * their type's update. The first such object becomes the new activePickups, so the scan start
     * only moves forward and earlier objects are never visited again. All other objects are moved
     * toward the camera and get objectActive cleared.
     */
    private final void updateEntities(int dt) {        
        int findFirstActive = 0, findFirstOverThreshold = 0;
        // depthOffset advances at dt * cameraDistance / 1000 per call. For example, dt 50 at
        // cameraDistance 18000 adds 900.
        this.depthOffset += dt * this.cameraDistance / 1000;
        for (int idx = this.activePickups; idx < superCount; ++idx) {
            if (this.active[idx] && this.objectPositions[idx].getZ() > 0 && this.objectPositions[idx].getZ() < 1024 * 32 * 1) {
                if (findFirstActive == 0) {
                    this.activePickups = idx;
                    findFirstActive = 1;
                }
                switch (this.objectTypes[idx]) {
                    case 7:
                       updateCharger(dt, idx);
                        break;
                    case 8:
                       updateSpinner(dt, idx);
                        break;
                    case 9:
                        updateFirstBoss(dt, idx);
                        break;
                    case 10:
                        updateSecondBoss(dt, idx);
                        break;
                    case 11:
                       updateThirdBoss(dt, idx);
                        break;
                    case 12:
                       updateFallingEnemy(dt, idx);
                        break;
                    case 13:
                       updateLunger(dt, idx);
                        break;
                    case 14:
                       updateNoseGunFlyer(dt, idx);
                        break;
                    // Type 15 is a one-shot trigger: it swaps music, enters state 4 and
                    // deactivates itself so it fires only once.
                    case 15:
                        this.stopMusic(1);
                        this.playMusic(3);
                        this.stateCode = 4;
                        this.active[idx] = false;
                        break;
                    case 16:
                       updateDiver(dt, idx);
                        break;
                    case 17:
                      updateHopper(dt, idx);
                        break;
                    case 18:
                        updateTwinGunFlyer(dt, idx);
                        break;
                    case 19:
                       updateBellyGunFlyer(dt, idx);
                        break;
                    case 20:
                       updateOrbitAlt(dt, idx);
                        break;
                    case 21:
                       updateCircler(dt, idx);
                        break;
                    case 22:
                        updateChaser(dt, idx);
                        break;
                    // Type 23 is a one-shot trigger: it opens the next training message, restarts
                    // the lead-in timer, enters state 14 and deactivates itself.
                    case 23:
                        this.showTraining();
                        this.resetTimer();
                        this.stateCode = 14;
                        this.active[idx] = false;
                        break;
                    case 24:
                        updateSideGunFlyer(dt, idx);
                        break;
                    case 25:
                        updateFourthBoss(dt, idx);
                        break;
                    case 26:
                        this.updateFifthBoss(dt, idx);
                        break;
                    default:
                        updateTransform(dt, idx);
                        break;
                }
            } else {
                // endIndex becomes one past the first active object beyond the far limit that
                // comes after a visible one. It is set at most once per call and otherwise keeps
                // its earlier value.
                if (this.active[idx] == true && findFirstActive != 0 && findFirstOverThreshold == 0 && this.objectPositions[idx].z >= 32768) {
                    this.endIndex = idx + 1;
                    findFirstOverThreshold = 1;
                }
                // Moves at the same rate as depthOffset: dt 50 at 18000 moves the object 900
                // closer. Inactive objects and objects already at or below z 0 keep decreasing
                // too.
                int step = -(dt * this.cameraDistance) / 1000;
                this.objectPositions[idx].z += step;

                this.objectActive[idx] = false;
            }
        }
    }

    /**
     * HUD parts slide by dt * 64 / 1000 per call, e.g. 3 for dt 50.
     */
    private final void updateHud(int dt) {
        int var3;
        // Boost rises at the same rate, capped at 13. The division truncates, so a dt under 16
        // adds nothing.
        if (this.boostActive && this.boostLevel < 13) {
            var3 = dt * 64 * 1000 / 1000 / 1000;
            this.boostLevel += var3;
            if (this.boostLevel > 13) {
                this.boostLevel = 13;
            }
        }

        this.animFrame2 += dt;
        // animFrame2 cycles up to 400 and is set to 0, not wrapped, so any overshoot is dropped.
        if (this.animFrame2 > 400) {
            this.animFrame2 = 0;
        }
        
        var3 = dt * 64 / 1000;
        // In these states the banner slides up until hidden at minus its height, and hudBaseY
        // slides down to 220. In all other states they return to 0 and 187. Each end is clamped so
        // a large dt cannot overshoot.
        if (this.stateCode == 9 || this.stateCode == 6 || this.stateCode == 19 || this.stateCode == 23 || this.stateCode == 11 || this.stateCode == 12 || this.stateCode == 10 || this.stateCode == 20 || this.stateCode == 13 || this.stateCode == 14) {
            if (this.hudOffsetY > 0 - this.bannerImage2.getHeight()) {
                this.hudOffsetY -= var3;
                if (this.hudOffsetY < 0 - this.bannerImage2.getHeight()) {
                    this.hudOffsetY = 0 - this.bannerImage2.getHeight();
                }
            }

            if (this.hudBaseY < 220) {
                this.hudBaseY += var3;
                if (this.hudBaseY > 220) {
                    this.hudBaseY = 220;
                }
            }
        } else {
            if (this.hudOffsetY < 0) {
                this.hudOffsetY += var3;
                if (this.hudOffsetY > 0) {
                    this.hudOffsetY = 0;
                }
            }

            if (this.hudBaseY > 187) {
                this.hudBaseY -= var3;
                if (this.hudBaseY < 187) {
                    this.hudBaseY = 187;
                }
            }
        }

    }
    
  /**
   * Timed picture sequences per stateCode. animFrame gathers dt and is reset at each step. States
   * not listed are left unchanged.
   */
  private final void updatePictures(int dt) {
        switch(this.stateCode) {
        // Intro: sky, then cloud, then enemy picture, each after 1000, then state 1 at
        // cameraDistance 18000. Any other picture, null included, restarts from the sky.
        case 0:
            this.animFrame += dt;
            if( this.mascotImage == this.skyGradientImage ) {
                if( this.animFrame > 1000 ) {
                    this.mascotImage = this.cloudImage;
                    this.animFrame = 0;
                }
            } else if( this.mascotImage == this.cloudImage ) {
                if( this.animFrame > 1000 ) {
                    this.mascotImage = this.enemyImage;
                    this.stateCode = 1;
                    this.cameraDistance = 18000;
                    this.animFrame = 0;
                }
            } else {
                this.mascotImage = this.skyGradientImage;
            }
            break;
        case 16: // '\020'
            this.animFrame += dt;
            if( this.animFrame > 2000 ) {
                this.stateCode = 10;
                this.resetTimer();
                this.showBriefing();
                this.mascotImage = null;
            } else {
                this.mascotImage = this.bonusLevelImage;
            }
            break;
        case 18: // '\022'
        case 1: // '\001'
            this.animFrame += dt;
            if( this.animFrame > 500 ) {
                this.mascotImage = null;
                this.animFrame = 0;
            }
            break;
        case 2: // '\002'
            // After 2000 the state waits for actionKey 7 or 10. It then stops the camera,
            // sets player z to 2688 and clears keys before state 3.
            this.animFrame += dt;
            if( this.animFrame > 2000 ) {
                if( this.actionKey == 7 || this.actionKey == 10 ) {
                    this.stateCode = 3;
                    this.animFrame = 0;
                    this.cameraDistance = 0;
                    this.playerPos.setZ(2400 + 288);
                    this.mascotImage = null;
                    this.clearKeys();
                }
            } else {
                this.mascotImage = this.deadImage;
            }
            break;
        // Same sequence as state 0, but it hands over to state 18.
        case 21: // '\025'
            this.animFrame += dt;
            if( this.mascotImage == this.skyGradientImage ) {
                if( this.animFrame > 1000 ) {
                    this.mascotImage = this.cloudImage;
                    this.animFrame = 0;
                }
            } else if( this.mascotImage == this.cloudImage ) {
                if( this.animFrame > 1000 ) {
                    this.mascotImage = this.enemyImage;
                    this.stateCode = 18;
                    this.cameraDistance = 18000;
                    this.animFrame = 0;
                }
            } else {
                this.mascotImage = this.skyGradientImage;
            }
            break;
        case 22: // '\026'
            this.animFrame += dt;
            if( this.animFrame > 2000 ) {
                this.stateCode = 20;
                this.resetTimer();
                this.showScoreResult();
                this.mascotImage = null;
            } else {
                this.mascotImage = this.alertImage;
            }
            break;
        case 4: // '\004'
            this.animFrame += dt;
            if( this.animFrame > 2000 ) {
                // After 2000 this goes either to state 16, which shows the bonus picture for 2000
                // more, or straight to the briefing.
                if( this.isCurrentSelection()) {
                    this.stateCode = 16;
                    this.animFrame = 0;
                } else {
                    this.stateCode = 10;
                    this.resetTimer();
                    this.showBriefing();
                    this.mascotImage = null;
                }
            } else {
                this.mascotImage = this.alertImage;
            }
            break;
        // Ends like the intro, at state 1 with cameraDistance 18000, and also starts music 1.
        case 5: // '\005'
            this.animFrame += dt;
            if( this.animFrame > 1000 ) {
                this.mascotImage = this.enemyImage;
                this.stateCode = 1;
                this.cameraDistance = 18000;
                this.animFrame = 0;
                this.playMusic(1);
            } else {
                this.mascotImage = this.cloudImage;
            }
            break;
        }
    }

    
    
    /**
     * With bonusCounter 0, shows the end-of-level message for campaignLevel 1 to 6. After its
     * pages the counter is raised, and the next call sets state 13. Other levels do nothing.
     */
    private final void showBriefing() {
        switch (campaignLevel) {
            case 1:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "GOOD WORK, MAJOR. A LITTLE REFRESHER NEVER DID ANYONE ANY HARM.  MASH OUT!",
                                this.admiralPortrait);
                        break;
                   
                    default:
                        this.stateCode = 13;
                        break;
                }
                break;
            case 2:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "WELL DONE, MAJOR. YOU CERTAINLY TAUGHT THOSE CHAPS A LESSON IN MANNERS!",
                                this.admiralPortrait);
                        break;
                    
                    default:
                        this.stateCode = 13;
                }
                break;
            case 3:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "WELL DONE, MAJOR. THE HORDE HAS BEEN REPELLED ... FOR NOW.  MASH OUT!",
                                this.admiralPortrait);
                        break;
                    
                    default:
                        this.stateCode = 13;
                }
                break;
            case 4:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "WELL DONE, MAJOR. THAT WILL TEACH THEM A LESSON OR TWO!",
                                this.admiralPortrait);
                        break;
                    
                    default:
                        this.stateCode = 13;
                }
                break;
            case 5:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "SUPERB WORK, MAJOR. WE\u2019VE GOT THEM ON THE RUN NOW!",
                                this.admiralPortrait);
                        break;
                   
                    default:
                        this.stateCode = 13;
                }
                break;
            case 6:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "WELL DONE, MAJOR CARNAGE, THE EARTH FEDERATION OWES YOU A DEBT OF GRATITUDE.",
                                this.admiralPortrait);
                        break;
                    
                    default:
                        this.stateCode = 13;
                }
        }
    }

    /**
     * Walks the pre-level dialogue by bonusCounter. On level 1, steps 0, 1, 3, 5 and 7 show a
     * message. Steps 2, 4 and 6 start play and raise the counter themselves, so the next trigger
     * resumes with the following message. Step 8 ends with the counter back at 0. Counts past 8 do
     * nothing. Other levels show two messages, then reset and start state 0.
     */
    private final void showTraining() {
        switch (campaignLevel) {
            case 1:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "WELCOME BACK FROM VACATION, MAJOR.  THIS SIMPLE TRAINING WILL BLOW ANY COBWEBS AWAY.  USE YOUR JOYSTICK/D-PAD TO CONTROL YOUR DIRECTION AND THE 5 BUTTON TO FIRE YOUR WEAPON.  FLYING THROUGH THE RINGS WILL GIVE YOU AN INCREMENTAL SPEED BOOST\u2026FLYING THROUGH ALL OF THE RINGS DURING A MISSION WILL BE REWARDED.",
                                this.admiralPortrait);
                        break;
                    case 1:
                        this.showMessage("MAJOR CARNAGE", "THIS WILL BE A WALK IN THE PARK!",
                                this.carnagePortrait);
                        break;
                    case 2:
                        this.resetState();
                        ++this.bonusCounter;
                        this.stateCode = 0;
                        break;
                    case 3:
                        this.showMessage("GENERAL S. MASH",
                                "WATCH OUT FOR OBSTACLES, MAJOR. THEY CAN CAUSE AS MUCH DAMAGE AS ENEMY FIRE...",
                                this.admiralPortrait);
                        break;
                    case 4:
                        this.resetState();
                        ++this.bonusCounter;
                        this.stateCode = 15;
                        break;
                    case 5:
                        this.showMessage("GENERAL S. MASH",
                                "MAJOR, USE YOUR BLASTER TO TAKE OUT THE TRAINING DRONES.",
                                this.admiralPortrait);
                        break;
                    case 6:
                        this.resetState();
                        ++this.bonusCounter;
                        this.stateCode = 15;
                        break;
                    case 7:
                        this.showMessage("GENERAL S. MASH",
                                "SOME ENEMIES YOU\u2019LL FACE WILL BE MUCH HARDER TO DESTROY, BUT MAY DROP IMPORTANT PICKUPS...",
                                this.admiralPortrait);
                        break;
                    case 8:
                        this.resetState();
                        this.bonusCounter = 0;
                        this.stateCode = 15;
                }
                break;
            case 2:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "MAJOR, LONG RANGE SCANNING SHOWS SOME STRANGE OBJECTS HAVE ENTERED THE KUNIPER BELT, YOU\u2019RE THE NEAREST UNIT, PLEASE INVESTIGATE. MASH OUT!",
                                this.admiralPortrait);
                        break;
                    case 1:
                        this.showMessage("MAJOR CARNAGE", "I DON\u2019T LIKE THE SMELL OF THIS..",
                                this.carnagePortrait);
                        break;
                    default:
                        this.resetState();
                        this.bonusCounter = 0;
                        this.stateCode = 0;
                }
                break;
            case 3:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "AN ALIEN ATTACK FORCE IS ATTACKING THE ORBITAL DEFENCE RING. THEY ARE BEING OVERWHELMED, SORT THEM OUT WILL YOU, MAJOR. GOOD CHAP.  MASH OUT!",
                                this.admiralPortrait);
                        break;
                    case 1:
                        this.showMessage("MAJOR CARNAGE", "I\u2019LL STOMP ON THE ALIEN SCUM!",
                                this.carnagePortrait);
                        break;
                    default:
                        this.resetState();
                        this.bonusCounter = 0;
                        this.stateCode = 0;
                }
                break;
            case 4:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "MAJOR, IT\u2019S TIME TO TAKE THE FIGHT TO THE ALIEN\u2019S BACKYARD, PREPARE TO BE DEPLOYED BEHIND ENEMY LINES.  MASH OUT!",
                                this.admiralPortrait);
                        break;
                    case 1:
                        this.showMessage("MAJOR CARNAGE", "THEY WON\u2019T KNOW WHAT HIT \u2019EM.",
                                this.carnagePortrait);
                        break;
                    default:
                        this.resetState();
                        this.bonusCounter = 0;
                        this.stateCode = 0;
                }
                break;
            case 5:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "MAJOR, ALIEN FORCES HAVE RALLIED AND ARE ATTACKING OUR INSTALLATION ON THE EDEN POLAR COLONY, PLEASE PROCEED TO PROVIDE ANY ASSISTANCE YOU CAN.  MASH OUT!",
                                this.admiralPortrait);
                        break;
                    case 1:
                        this.showMessage("MAJOR CARNAGE", "ALIEN ICE POPS, MY FAVOURITE.",
                                this.carnagePortrait);
                        break;
                    default:
                        this.resetState();
                        this.bonusCounter = 0;
                        this.stateCode = 0;
                }
                break;
            case 6:
                switch (this.bonusCounter) {
                    case 0:
                        this.showMessage("GENERAL S. MASH",
                                "MAJOR, IT SEEMS THE ALIEN HORDE IS PLANNING AN ALL OUT FINAL ASSAULT ON THE COLONY GOBI-4, THIS COULD BE OUR LAST CHANCE TO NIP THE INVASION IN THE BUD.  WE ARE ALL COUNTING ON YOU. GOOD LUCK. MASH OUT!",
                                this.admiralPortrait);
                        break;
                    case 1:
                        this.showMessage("MAJOR CARNAGE", "I\u2019LL TAKE MY GUN. MY BIG GUN.",
                                this.carnagePortrait);
                        break;
                    default:
                        this.resetState();
                        this.bonusCounter = 0;
                        this.stateCode = 0;
                }
        }
    }

    /**
     * Count 0 shows the score. Count 1 does nothing, so one more page-forward is needed to reach
     * 2, which sets state 13.
     */
    private final void showScoreResult() {
        switch (this.bonusCounter) {
            case 0:
                this.showMessage("GENERAL S. MASH",
                        new StringBuffer().append("WELL DONE, MAJOR, YOU\u2019VE SCORED ").append(this.bridgeStep).toString(),
                        this.admiralPortrait);
                break;
            case 1:
            default:
                break;
            case 2:
                this.stateCode = 13;
        }
    }

    /**
     * Same pattern as the score result; count 2 clears the message and starts state 21, the bonus
     * intro sequence.
     */
    private final void showBonusResult() {
        switch (this.bonusCounter) {
            case 0:
                this.showMessage("GENERAL S. MASH",
                        "MAJOR, FLY THROUGH ALL THE RINGS TO SCORE BONUS POINTS.  MISS TWO SUCCESSIVE RINGS AND THE BONUS LEVEL WILL FINISH AND YOU'LL RETURN TO ACTIVE DUTY. MASH OUT!",
                        this.admiralPortrait);
                break;
            case 1:
            default:
                break;
            case 2:
                this.resetState();
                this.bonusCounter = 0;
                this.stateCode = 21;
        }
    }

    private final void updateTextPages(int dt) {
        AffineTrans sign;

        // Places the message at cameraPosition2 offset by -30 on x and +1500 on z. The camera
        // transform is rebuilt from identity on every call, so offsets do not accumulate.
        sign = new AffineTrans();
        sign.setIdentity();
        sign.m03 = this.cameraPosition2.getX() - 30;
        sign.m13 = this.cameraPosition2.getY() + 0;
        sign.m23 = this.cameraPosition2.getZ() + 1500;
        this.cameraTransform.setIdentity();
        this.cameraTransform.mul(sign);


        this.updateTimer(dt);
        // Text is revealed only in phase 3. bulletCount gathers dt, and each 15 adds one character
        // to ammoCount. For example, 32 adds 2; the leftover is dropped because bulletCount is
        // zeroed.
        if (this.isMessageRevealing()) {
            // Line 0 is the title, body lines map to bodyPages[currentLine - 1], and pageStartLine
            // + linesPerPage + 1 is the footer. Past the footer nothing more is revealed. A line
            // counts as done only once ammoCount exceeds its length, and the surplus carries into
            // the next line.
            if (this.currentLine <= this.pageStartLine + this.linesPerPage + 1) {
                this.bulletCount += dt;
                if (this.bulletCount > 15) {
                    this.ammoCount += this.bulletCount / 15;
                    this.bulletCount = 0;
                    if (this.currentLine == 0) {
                        if (this.ammoCount > this.levelName.length()) {
                            this.ammoCount -= this.levelName.length();
                            ++this.currentLine;
                        }
                    } else if (this.currentLine == this.pageStartLine + this.linesPerPage + 1) {
                        if (this.ammoCount > this.footer.length()) {
                            this.ammoCount -= this.footer.length();
                            ++this.currentLine;
                        }
                    } else if (this.ammoCount > this.bodyPages[this.currentLine - 1].length()) {
                        this.ammoCount -= this.bodyPages[this.currentLine - 1].length();
                        ++this.currentLine;
                    }
                }
            }

            // Values 7 and 10 page forward even if the page is not fully shown. After the last
            // page, bonusCounter is raised and the message routine for the current state picks
            // what follows. combo4 stays at 3, so a following message starts appearing at once.
            if (this.actionKey == 7 || this.actionKey == 10) {
                if (this.comboCount < this.pageCount) {
                    this.pageStartLine += this.linesPerPage;
                    ++this.comboCount;
                    // "\\" is one backslash, so the footer reads like "2\3".
                    this.footer = new StringBuffer().append(this.comboCount).append("\\").append(this.pageCount).toString();
                    this.ammoCount = 0;
                    this.bulletCount = 0;
                    // Later pages skip the title and resume with the page's first body line. The
                    // last page holds only what remains: 30 lines without an image give pages of
                    // 12, 12 and 6.
                    this.currentLine = this.pageStartLine + 1;
                    if (this.backgroundImage2 == null) {
                        if (this.bodyPages.length - this.pageStartLine < 12) {
                            this.linesPerPage = this.bodyPages.length - this.pageStartLine;
                        } else {
                            this.linesPerPage = 12;
                        }
                    } else if (this.bodyPages.length - this.pageStartLine < 4) {
                        this.linesPerPage = this.bodyPages.length - this.pageStartLine;
                    } else {
                        this.linesPerPage = 4;
                    }
                } else {
                    ++this.bonusCounter;
                    if (this.stateCode == 19) {
                        this.showBonusResult();
                    } else if (this.stateCode == 20) {
                        this.showScoreResult();
                    } else if (this.stateCode == 6 || this.stateCode == 14) {
                        this.showTraining();
                    } else {
                        this.showBriefing();
                    }
                }
            }

        }
    }

    /**
     * combo4 phases: 2 is the lead-in countdown, 3 is text reveal, 4 is the countdown after
     * resetState, and 1 follows it.
     */
    private final boolean isMessageClosing() {
        return this.combo4 == 4;
    }

    private final boolean isMessageClosed() {
        return this.combo4 == 1;
    }

    private final boolean isMessageOpening() {
        return this.combo4 == 2;
    }

    private final boolean isMessageRevealing() {
        return this.combo4 == 3;
    }

    /**
     * Closes the current message. Phase 4 starting at 11 takes 19 steps (1140 dt) to reach phase
     * 1. The text fields are cleared; reveal only runs in phase 3, which is not entered again
     * until a new message and its timer are set.
     */
    private final void resetState() {
        this.combo4 = 4;
        this.countdown = 11;
        this.droidTimer = 0;
        this.levelName = null;
        this.bodyPages = null;
        this.backgroundImage2 = null;
        this.linesPerPage = 0;
        this.ammoCount = 0;
        this.pageStartLine = 0;
        this.bulletCount = 0;
        this.currentLine = 0;
        this.footer = null;
    }

    /**
     * Loads a message for paging. A page holds 12 lines without an image and 4 with one. A shorter
     * body makes a single short page. title must be non-null, because the reveal reads its length,
     * and reveal starts at line 0, the title.
     */
    private final void showPagedMessage(String title,
            String[] body,
            Image img) {
        this.levelName = title;
        this.bodyPages = body;
        this.backgroundImage2 = img;
        if (this.backgroundImage2 == null) {
            if (this.bodyPages.length < 12) {
                this.linesPerPage = this.bodyPages.length;
            } else {
                this.linesPerPage = 12;
            }
        } else if (this.bodyPages.length < 4) {
            this.linesPerPage = this.bodyPages.length;
        } else {
            this.linesPerPage = 4;
        }

        // Needs at least one body line: an empty array leaves linesPerPage at 0, and this division
        // throws ArithmeticException. Example: 5 lines with an image give (5 - 1) / 4 + 1 = 2
        // pages.
        this.pageCount = (this.bodyPages.length - 1) / this.linesPerPage + 1;
        this.comboCount = 1;
        this.footer = new StringBuffer().append(this.comboCount).append("\\").append(this.pageCount).toString();
        this.ammoCount = 0;
        this.pageStartLine = 0;
        this.bulletCount = 0;
        this.currentLine = 0;
    }

    /**
     * Wraps the text at 140 and loads it without touching combo4. Callers start the lead-in with
     * resetTimer or leave the current phase running.
     */
    private final void showMessage(String title,
            String text,
            Image img) {
        this.showPagedMessage(title, this.wrapText(text, 140), img);
    }

    /**
     * Like showPagedMessage, but also starts the 30-to-10 lead-in.
     */
    private final void showTimedPagedMessage(String title,
            String[] body,
            Image img) {
        this.combo4 = 2;
        this.countdown = 30;
        this.droidTimer = 0;
        this.showPagedMessage(title, body, img);
    }

    private final void showTimedMessage(String title,
            String text,
            Image img) {
        this.showTimedPagedMessage(title, this.wrapText(text, 140), img);
    }

    /**
     * Starts the lead-in: countdown falls from 30 to 10, 20 steps or 1200 dt, before text starts
     * to appear.
     */
    private final void resetTimer() {
        this.combo4 = 2;
        this.countdown = 30;
        this.droidTimer = 0;
    }

    /**
     * Drives the message phases kept in combo4. Phase 2 counts countdown down to 10, then switches
     * to 3, where text is revealed. Phase 4 counts up to 30, then switches to 1. Other phases stay
     * where they are.
     */
    private final void updateTimer(int dt) {
        switch (this.combo4) {
            case 4:
                // One countdown step per 60 units of dt. Several steps can land in one call: 130
                // moves the count by 2.
                if ((this.droidTimer += dt) >= 60) {
                    this.countdown += this.droidTimer / 60;
                    if (this.countdown >= 30) {
                        this.combo4 = 1;
                        this.countdown = 30;
                    }

                    // Keeps only the remainder, 10 in the example above, so slow frames lose no
                    // time.
                    this.droidTimer -= this.droidTimer / 60 * 60;
                }
                break;
            case 2:
                if ((this.droidTimer += dt) >= 60) {
                    this.countdown -= this.droidTimer / 60;
                    if (this.countdown <= 10) {
                        this.combo4 = 3;
                        this.countdown = 10;
                    }

                    this.droidTimer -= this.droidTimer / 60 * 60;
                }
        }

    }



  /**
   * Variant of updateTextPages for messages that can be paged both ways and that close themselves
   * at either end.
   */
  private final void updateTextPagesBack(int dt) {
        AffineTrans sign = new AffineTrans();
        sign.setIdentity();
        sign.m03 = this.cameraPosition2.getX() - 30;
        sign.m13 = this.cameraPosition2.getY() + 0;
        sign.m23 = this.cameraPosition2.getZ() + 1500;
        this.cameraTransform.setIdentity();
        this.cameraTransform.mul(sign);




        this.updateTimer(dt);
        if (this.isMessageRevealing()) {
            if (this.currentLine <= this.pageStartLine + this.linesPerPage + 1) {
                this.bulletCount += dt;
                if (this.bulletCount > 15) {
                    this.ammoCount += this.bulletCount / 15;
                    this.bulletCount = 0;
                    if (this.currentLine == 0) {
                        if (this.ammoCount > this.levelName.length()) {
                            this.ammoCount -= this.levelName.length();
                            ++this.currentLine;
                        }
                    } else if (this.currentLine == this.pageStartLine + this.linesPerPage + 1) {
                        if (this.ammoCount > this.footer.length()) {
                            this.ammoCount -= this.footer.length();
                            ++this.currentLine;
                        }
                    } else if (this.ammoCount > this.bodyPages[this.currentLine - 1].length()) {
                        this.ammoCount -= this.bodyPages[this.currentLine - 1].length();
                        ++this.currentLine;
                    }
                }
            }

            // Same paging forward, except that leaving the last page closes the message with
            // resetState.
            if (this.actionKey == 7 || this.actionKey == 10) {
                if (this.comboCount < this.pageCount) {
                    this.pageStartLine += this.linesPerPage;
                    ++this.comboCount;
                    this.footer = new StringBuffer().append(this.comboCount).append("\\").append(this.pageCount).toString();
                    this.ammoCount = 0;
                    this.bulletCount = 0;
                    this.currentLine = this.pageStartLine + 1;
                    if (this.backgroundImage2 == null) {
                        if (this.bodyPages.length - this.pageStartLine < 12) {
                            this.linesPerPage = this.bodyPages.length - this.pageStartLine;
                        } else {
                            this.linesPerPage = 12;
                        }
                    } else if (this.bodyPages.length - this.pageStartLine < 4) {
                        this.linesPerPage = this.bodyPages.length - this.pageStartLine;
                    } else {
                        this.linesPerPage = 4;
                    }
                } else {
                    this.resetState();
                }
            }

            // Values 8 and 11 page back. Earlier pages are always full, so linesPerPage is
            // restored to full size before stepping. This keeps pageStartLine on a page boundary
            // even when leaving a short last page. On page 1 this closes the message.
            if (this.actionKey == 8 || this.actionKey == 11) {
                if (this.comboCount > 1) {
                    if (this.backgroundImage2 == null) {
                        this.linesPerPage = 12;
                    } else {
                        this.linesPerPage = 4;
                    }

                    this.pageStartLine -= this.linesPerPage;
                    --this.comboCount;
                    this.footer = new StringBuffer().append(this.comboCount).append("\\").append(this.pageCount).toString();
                    this.ammoCount = 0;
                    this.bulletCount = 0;
                    this.currentLine = this.pageStartLine;
                } else {
                    this.resetState();
                }
            }

        }
    }

    /**
     * In state 9, only current states 4, 6 and 10 act; 10 returns to the state saved in demoTimer.
     * Outside state 9, states 3 to 6 pick a sub-state. Each sub-state change zeroes displayedItem,
     * phaseCount and actionTimer.
     */
    private final void handleInput() {
        if (this.stateCode == 9) {
            if (this.currentState == 4) {
                this.activeSubState = 10;
                this.displayedItem = 0;
                this.phaseCount = 0;
                this.actionTimer = 0;
            } else if (this.currentState == 10) {
                this.stateCode = this.demoTimer;
                this.bonusActive = false;
                this.clearKeys();
            } else if (this.currentState == 6) {
                this.activeSubState = 10;
                this.displayedItem = 0;
                this.phaseCount = 0;
                this.actionTimer = 0;
            }
        } else if (this.currentState == 4) {
            this.activeSubState = 3;
            this.displayedItem = 0;
            this.phaseCount = 0;
            this.actionTimer = 0;
        } else if (this.currentState == 5) {
            this.activeSubState = 4;
            this.displayedItem = 0;
            this.phaseCount = 0;
            this.actionTimer = 0;
        } else if (this.currentState == 6) {
            this.activeSubState = 3;
            this.displayedItem = 0;
            this.phaseCount = 0;
            this.actionTimer = 0;
        } else if (this.currentState == 3) {
            this.activeSubState = 6;
            this.displayedItem = 0;
            this.phaseCount = 0;
            this.actionTimer = 0;
        }

    }
  /* the table is kept in ascending order, so the lowest entry drops out */
  private final boolean addHighScore(String name, int newScore)
  {
    // Walks up from the lowest entry, moving each beaten entry one slot down, and stores the score
    // just below the first entry it does not beat. The old lowest entry is overwritten. For
    // example, [10,20,30,40,50,60] with 35 becomes [20,30,35,40,50,60]. A score equal to an entry
    // ranks below it. The result is always false.
    for (int i = 0; i < 6; i++)
    {
      if (newScore > highScoreValues[i])
      {
        // The score beats the top entry too: the top moves down one slot and the new score takes
        // slot 5.
        if (i == 5)
        {
          highScoreNames[i - 1] = highScoreNames[i];
          highScoreValues[i - 1] = highScoreValues[i];

          highScoreNames[i] = name;
          highScoreValues[i] = newScore;
        }
        else if (i != 0)
        {
          highScoreNames[i - 1] = highScoreNames[i];
          highScoreValues[i - 1] = highScoreValues[i];
        }
      }
      else if (i != 0)
      {
        highScoreNames[i - 1] = name;
        highScoreValues[i - 1] = newScore;

        return false;
      }
    }

    return false;
  }


  private final boolean qualifiesForHighScore(int candidateScore)
  {
    boolean qualifies = false;

    // Because the table is ascending, this holds exactly when the score is above the lowest entry.
    // A tie does not qualify.
    for (int i = 0; i < 6; i++)
    {
      if (candidateScore > highScoreValues[i])
      {
        qualifies = true;
        break;
      }
    }

    return qualifies;
  }


  private final void showHighScores()
  {
    String[] lines = new String[12];

    // Entry i goes to slot 10 - 2i, so the best score (index 5) lands in slot 0 and the lowest in
    // slot 10.
    for (int i = 0; i < 6; i++)
    {
      String padding = "";
      // Name and score are padded to 20 characters together. For example, "ABC" and 1500 take 7,
      // leaving 13 spaces. Longer entries get no padding.
      int remaining = 20 - (highScoreNames[i] + highScoreValues[i]).length();

      for (int j = 0; j < remaining; j++)
      {
        padding += " ";
      }

      /* best score first, each entry followed by a blank line */
      lines[lines.length - (2 * i) - 2] = highScoreNames[i] + padding + highScoreValues[i];
      lines[lines.length - (2 * i) - 1] = " ";
    }

    showPagedMessage("HIGH SCORES", lines, null);
  }


  private final void updateNameEntry(int delta)
  {
    AffineTrans       at = new AffineTrans();

    /* initialise the matrices */
    at.setIdentity();

    /* update the view */
    at.m03 = cameraPosition2.getX() - 30;
    at.m13 = cameraPosition2.getY() + 0;
    at.m23 = cameraPosition2.getZ() + 1500;
    cameraTransform.setIdentity();
    cameraTransform.mul(at);

    /* calculate the text position */
    updateTimer(delta);

    // Revealing stops after the footer line.
    if (isMessageRevealing() && currentLine <= pageStartLine + linesPerPage + 1)
    {
      // bulletCount gathers milliseconds, and every 15 ms reveals one more character of the
      // current line. The remainder is dropped on reset, so 40 ms gives 2 characters and 10 ms
      // carries over.
      bulletCount = bulletCount + delta;

      if (bulletCount > 15)
      {
        ammoCount = ammoCount + bulletCount / 15;
        bulletCount = 0;

        // Line 0 is levelName, line pageStartLine + linesPerPage + 1 is footer, and the lines between
        // read bodyPages[currentLine - 1]. ammoCount holds the revealed count and carries the
        // excess into the next line.
        if (currentLine == 0)
        {
          if (ammoCount > levelName.length())
          {
            ammoCount = ammoCount - levelName.length();
            currentLine++;
          }
        }
        else if (currentLine == pageStartLine + linesPerPage + 1)
        {
          if (ammoCount > footer.length())
          {
            ammoCount -= footer.length();
            currentLine++;
          }
        }
        else
        {
          if (ammoCount > bodyPages[currentLine - 1].length())
          {
            ammoCount -= bodyPages[currentLine - 1].length();
            currentLine++;
          }
        }
      }
    }

    animPhase +=delta;

    // animPhase cycles through 0..400 ms.
    if (animPhase > 400)
    {
      animPhase = 0;
    }

    /* check for direct input */
    if (dpadDirection == 3)
    {
      charIndex--;

      if (charIndex == -1)
      {
        // The alphabet has 38 characters, so stepping left from 0 wraps to 37.
        charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789. ".length() - 1;
      }

      // Keys are cleared after each step so that one press moves exactly one character.
      clearKeys();

      return;
    }

    if (dpadDirection == 4)
    {
      charIndex++;

      if (charIndex == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789. ".length())
      {
        charIndex = 0;
      }

      clearKeys();

      return;
    }

    // ammo2 is the number of characters entered so far, and deleting trims message to match.
    if (actionKey == 8)
    {
      /* remove character */
      if (ammo2 > 0)
      {
        ammo2--;
        message = message.substring(0, ammo2);
      }

      clearKeys();

      return;
    }

    if (actionKey == 7 || actionKey == 10)
    {
      /* insert character */
      if (ammo2 < 2)
      {
        // The first two presses only extend message. The third completes three initials and
        // commits them below.
        message = message.substring(0, ammo2) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789. ".charAt(charIndex);
        ammo2++;
      }
      else
      {
        // A RecordStoreException is ignored. The save comes last, so the table is shown and the
        // entry made once even when it fails; only the stored copy misses the new entry.
        try
        {
          /* insert character */
          message = message.substring(0, ammo2) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789. ".charAt(charIndex);

          /* add high score if applicable */
          addHighScore(message, highScore + score2);

          /* show them */
          showHighScores();

          stateCode = 12;

          /* reset front end */
          ammo2 = 0;
          charIndex = 0;
          message = "";

          /* save the results */
          saveHighScores();
        }
        catch (RecordStoreException rse) { }
      }

      clearKeys();
    }
  }


  private final boolean isInGameState()
  {
    // Campaign levels 1 and 6 count as outside play.
    if (campaignLevel == 1 || campaignLevel == 6)
    {
      return false;
    }

    return true;
  }


  private final boolean isCurrentSelection()
  {
    // True only when collectibleCount is nonzero and equals collectedCount, and campaignLevel is neither 1
    // nor 6.
    if (collectibleCount == 0 || collectibleCount != collectedCount || campaignLevel == 1 || campaignLevel == 6)
    {
      return false;
    }
    return true;
  }


  private final boolean isSpecialScreen()
  {
    // True on screens 18 to 22, and on screen 9 when demoTimer holds one of those values.
    if (stateCode == 18 || stateCode == 19 || stateCode == 20 || stateCode == 21 || stateCode == 22 || (stateCode == 9 && (demoTimer == 18 || demoTimer == 19 || demoTimer == 20 || demoTimer == 21 || demoTimer == 22)))
    {
      return true;
    }

    return false;
  }


  private final void slideMenuPanel(int delta)
  {
    // The banner slides in on screen 7 while the dial is settled and the state is neither waiting
    // nor done, on screen 9 when settled, on screens 8, 17 and 23, and on screen -1 once bonus is
    // nonzero. Otherwise it slides back out.
    if (((currentState == activeSubState) && (stateCode == 7) && !isMessageOpening() && !isMessageClosing()) ||
        ((currentState == activeSubState) && (stateCode == 9)) ||
        (stateCode == 8) ||
        (stateCode == 17) ||
        (stateCode == 23) ||
        (stateCode == -1 && bonus != 0))
    {
      /* slide the banner in */
      bannerY -= 50 * delta / 1000;

      // The banner moves 50 px per second. With integer division a frame under 20 ms moves nothing
      // and 40 ms moves 2. Its position is clamped between fully shown (220 minus the image
      // height) and hidden (220).
      if (bannerY < 220 - bannerImage.getHeight())
      {
        bannerY = 220 - bannerImage.getHeight();
      }
    }
    else
    {
      /* slide the banner out */
      if (bannerY < 220)
      {
        bannerY += 50 * delta / 1000;

        if (bannerY > 220)
        {
          bannerY = 220;
        }
      }
    }
  }


  private final void animateMenuRotation(int delta)
  {
    AffineTrans       at;
    String[]          menuData = null;

    /* select the correct menu item list */
    switch (currentState)
    {
      case 3:          menuData = mainMenuItems; break;
      case 4:          menuData = optionItemsOn; break;
      case 5:
      case 6:
      case 11:         menuData = yesNoItems; break;
      case 10:         menuData = pauseItems; break;
      default:         break;
    }

    if (phaseCount != displayedItem)
    {
      // bossKillCount is the spin speed in angle units per second, set to +2048 or -2048 by left
      // and right. A 60 ms frame moves the dial 2048 * 60 / 1000 = 122.
      actionTimer += bossKillCount * delta / 1000;

      // Keeps the dial angle within 0..4095.
      if (actionTimer >= 4096)
      {
        actionTimer -= 4096;
      }
      else if (actionTimer < 0)
      {
        actionTimer = 4096 + actionTimer;
      }

      // Target angle for item phaseCount on a dial of 4096 units per turn. With six items each
      // step is 4096 / 6 = 682, so item 2 sits at 682 * 4 = 2728. Item 0 gives 4096, which is
      // folded to 0 below.
      int               max = (4096 / menuData.length) * (menuData.length - phaseCount);

      if (max >= 4096)
      {
        max = 0;
      }


      if (bossKillCount > 0)
      {
        // Going from item 1 to item 0 with positive speed means crossing 4096 and wrapping. So the
        // snap happens once the angle lands in the first slot, between 0 and 4096 / n, instead of
        // by comparing with max = 0.
        if (displayedItem == 1 && phaseCount == 0)
        {
          if (actionTimer > 0 && actionTimer < 4096 / menuData.length)
          {
            displayedItem = phaseCount;
            actionTimer = max;
          }
        }
        else if (stateCode == 9 && currentState == 4 && displayedItem == 2)
        {
          // On screen 9 the options dial skips item 1, so leaving item 2 with positive speed also
          // lands on item 0 and needs the same wrap test.
          if (actionTimer > 0 && actionTimer < 4096 / menuData.length)
          {
            displayedItem = phaseCount;
            actionTimer = max;
          }
        }
        else
        {
          // In every other case the item is reached once the angle passes max in the direction of
          // travel, and the angle then snaps exactly onto it.
          if (actionTimer > max)
          {
            displayedItem = phaseCount;
            actionTimer = max;
          }
        }
      }
      else
      {
        // With negative speed, going from the last item to item 0 passes below 0 and wraps to just
        // under 4096. The snap waits until the angle is inside the top slot.
        if (displayedItem == menuData.length - 1 && phaseCount == 0)
        {
          if (actionTimer < 4096 && actionTimer > (4096 / menuData.length) * (menuData.length - 1))
          {
            displayedItem = phaseCount;
            actionTimer = max;
          }
        }
        else
        {
          if (actionTimer < max)
          {
            displayedItem = phaseCount;
            actionTimer = max;
          }
        }
      }
    }

    if (activeSubState != currentState)
    {
      if (jumpTimer >= 0)
      {
        /* rotate out */
        jumpTimer += 4096 * delta / 1000;

        // The old figure is edge-on at a quarter turn (1024), so it is swapped there and the new
        // one comes in from -1024. Each half takes 1024 * 1000 / 4096 = 250 ms.
        if (jumpTimer > (4096 / 4))
        {
          // The figure must match the menu chosen for activeSubState. States outside this list
          // keep the current figure.
          switch (activeSubState)
          {
            case 3:        activeFigure = bossFigure; break;
            case 4:        activeFigure = menuFigure; break;
            case 5:
            case 6:
            case 11:       activeFigure = endFigure; break;
            case 10:       activeFigure = deathFigure; break;
            default:       break;
          }

          jumpTimer = -(4096 / 4);
        }
      }
      else
      {
        /* rotate in */
        jumpTimer += 4096 * delta / 1000;

        // currentState follows activeSubState only once the new figure faces front. Until then
        // handleMenuInput still reads the old menu's state and ignores left, right and most
        // selections.
        if (jumpTimer > 0)
        {
          /* set the sub state */
          currentState = activeSubState;
          jumpTimer = 0;
        }
      }
    }

    /* scroll down / up */
    slideMenuPanel(delta);

    /* perform other animations */
    at = new AffineTrans();
    at.setIdentity();

    /* initialise the matrices */
    menuTransform.setIdentity();

    /* perform changes in reverse order */
    at.setRotation(new Vector3D(0, 4096, 0), jumpTimer);
    menuTransform.setRotation(new Vector3D(0, 0, 4096), actionTimer);
    at.mul(menuTransform);
    menuTransform.setIdentity();
    menuTransform.m03 = cameraPosition2.getX();
    menuTransform.m13 = cameraPosition2.getY();
    menuTransform.m23 = 4096;
    menuTransform.mul(at);
  }


  private final void handleMenuInput(int delta)
  {
    switch (currentState)
    {
      case 3:
      {
        // Left and right are taken only when the dial rests on its target, no flip is running, and
        // dpadHold is neither 5 nor 6. A lower item gets positive speed because its target angle
        // is larger.
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          bossKillCount = 2048;

          phaseCount--;

          if (phaseCount < 0)
          {
            phaseCount = mainMenuItems.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          bossKillCount = -2048;

          phaseCount++;

          if (phaseCount > mainMenuItems.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && activeSubState == currentState && (actionKey == 7 || actionKey == 10))
          {
            // Case labels are indices into mainMenuItems, so reordering that array changes what
            // each entry does.
            switch (displayedItem)
            {
              case 0:
                /* load settings */
                loadSettings();

                counter = 0;
                stateCode = 8;
                break;

              case 1:
                /* options */
                activeSubState = 4;

                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
                break;

              case 2:
                /* quit */
                activeSubState = 6;

                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
                break;

              case 3:
                /* help */
                showTimedMessage("HELP", "THE YEAR IS 2103 AND THE EARTH FEDERATION IS UNDER ATTACK FROM THE WOLFMARL HORDES; A RACE OF RUTHLESS ALIENS BENT ON GALACTIC CONQUEST.  ONLY ONE MAN CAN SAVE THE DAY: MAJOR CARNAGE!  THE MENU SYSTEM CAN BE NAVIGATED USING THE PHONE\u2019S JOYSTICK/D-PAD BY PRESSING LEFT OR RIGHT TO ROTATE THE DIAL.  OPTIONS ARE SELECTED BY DEPRESSING THE JOYSTICK/D-PAD OR BY CHOOSING THE RELEVANT OPTION WITH THE PHONE\u2019S SELECTION BUTTONS.  YOU CAN ALSO USE 4 AND 6 TO MOVE THE MENU LEFT AND RIGHT, PRESSING 5 TO MAKE YOUR SELECTION.  USE THE JOYSTICK/D-PAD TO MOVE THE MAJOR AROUND THE SCREEN.  PRESS THE JOYSTICK/D-PAD TO FIRE HIS WEAPON.   ALTERNATIVELY, PRESS 1, 2, 3, 4, 6, 7, 8 AND 9 TO MOVE THE MAJOR AROUND IN THE RELEVANT DIRECTION. PRESSING 5 FIRES THE MAJOR\u2019S WEAPON.\nTIPS: USING BOTH HANDS, YOU CAN ALSO USE THE JOYSTICK/D-PAD TO MOVE THE MAJOR AROUND THE SCREEN AND PRESS NUMBER 5 ON THE KEYPAD TO FIRE.\nTIPS: SHOOTING ENEMIES WILL BE REWARDED WITH POINTS AND THEY MAY ALSO DROP IMPORTANT PICKUPS.\nTIPS: FLYING THROUGH THE GOLD RINGS FOUND IN EACH LEVEL IS REWARDED BY EXTRA POINTS AND WILL ALSO GIVE YOU A SPEED BOOST.  IF YOU PASS THROUGH ALL GOLD RINGS WITHIN THE LEVEL YOU WILL GAIN ACCESS TO A HIDDEN BONUS ROUND, AN EXCELLENT OPPORTUNITY TO EARN MORE POINTS.\nTIPS: EACH BOSS YOU FACE THROUGHOUT THE GAME HAS SPECIFIC ATTACK METHODS, LEARNING THESE IS THE KEY TO DEFEATING THEM.", null);

                // Setting both states together means no flip animation runs. States 7, 8 and 9
                // return to the main menu (3) once isMessageClosed holds.
                currentState = 8;
                activeSubState = 8;
                break;

              case 4:
                /* high scores */
                showHighScores();

                resetTimer();
                currentState = 7;
                activeSubState = 7;
                break;

              case 5:
                /* about */
                showTimedMessage("ABOUT", "WWW.STARLINGGAMES.EXAMPLE, TRADING NAME OF HARBOUR LANE MEDIA PLC. ALL RIGHTS RESERVED. MAJOR CARNAGE 3D IS PROVIDED UNDER LICENSE BY NORTHGATE SOFTWORKS INC. ALL RIGHTS RESERVED. MAJOR CARNAGE 3D WAS DEVELOPED BY NORTHGATE SOFTWORKS INC \u00a9 2005. ALL RIGHTS RESERVED.\nFOR SUPPORT PLEASE CONTACT CONTACT@STARLINGGAMES.EXAMPLE \nVERSION " + appVersion, null);

                currentState = 9;
                activeSubState = 9;
                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            /* back */
            handleInput();
          }
        }

        break;
      }

      case 4:
      {
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount--;

          bossKillCount = 2048;

          // On screen 9 the RESET GAME entry is stepped over in both directions.
          if (stateCode == 9 && phaseCount == 1)
          {
            phaseCount--;
          }

          if (phaseCount < 0)
          {
            phaseCount = optionItemsOn.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount++;

          bossKillCount = -2048;

          if (stateCode == 9 && phaseCount == 1)
          {
            phaseCount++;
          }

          if (phaseCount > optionItemsOn.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && (actionKey == 7 || actionKey == 10))
          {
            switch (displayedItem)
            {
              case 0:
                /* rumble on / off */
                rumbleEnabled = !rumbleEnabled;
                saveSettings();
                break;

              case 1:
                /* reset */
                activeSubState = 5;

                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
                break;

              case 2:
                /* back */
                handleInput();
                break;

              case 3:
                /* music on / off */
                musicEnabled = !musicEnabled;

                if (musicEnabled == false)
                {
                  stopAllMusic();
                }
                else
                {
                  if (stateCode == 9)
                  {
                    // Screen 9 uses track 1, and every other screen uses track 0.
                    playMusic(1);
                  }
                  else
                  {
                    playMusic(0);
                  }
                }

                saveSettings();
                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            /* back */
            handleInput();
          }
        }

        break;
      }

      case 5:
      {
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount--;

          bossKillCount = 2048;

          if (phaseCount < 0)
          {
            phaseCount = yesNoItems.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount++;

          bossKillCount = -2048;

          if (phaseCount > yesNoItems.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && (actionKey == 7 || actionKey == 10))
          {
            switch (displayedItem)
            {
              case 0:
                /* no */
                handleInput();
                break;

              case 1:
                /* yes */
                campaignLevel = 1;
                livesLeft = 3;
                levelCleared = false;
                highScore = 0;

                saveSettings();

                handleInput();
                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            /* no */
            handleInput();
          }
        }

        break;
      }

      case 6:
      {
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount--;

          bossKillCount = 2048;

          if (phaseCount < 0)
          {
            phaseCount = yesNoItems.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount++;

          bossKillCount = -2048;

          if (phaseCount > yesNoItems.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && (actionKey == 7 || actionKey == 10))
          {
            switch (displayedItem)
            {
              case 0:
                /* no */
                handleInput();
                break;

              case 1:
                /* main menu */
                if (stateCode == 9)
                {
                  stateCode = -1;

                  resetSpecialEffect();
                  resetRingSlots();
                  resetHero();
                  resetPickups();
                  resetSpaceHoops();
                  resetLasers();
                  resetMissiles();
                  resetHudStatus();
                  clearStage();
                  resetMenu();
                  resetDialogueStep();

                  bonusActive = false;

                  stopAllMusic();
                }
                else
                {
                  stateCode = 26;

                  splashTimer = 0;
                }

                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            /* no */
            handleInput();
          }
        }

        break;
      }

      case 7:
      {
        if (isMessageRevealing())
        {
          if (actionKey == 7 || actionKey == 10)
          {
            resetState();
          }
        }
        else if (isMessageClosed())
        {
          currentState = 3;
          activeSubState = 3;
        }
      }
      break;

      case 8:
      {
        if (isMessageClosed())
        {
          currentState = 3;
          activeSubState = 3;
        }
      }
      break;

      case 9:
      {
        if (isMessageClosed())
        {
          currentState = 3;
          activeSubState = 3;
        }
      }
      break;

      case 10:
      {
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          bossKillCount = 2048;

          phaseCount--;

          if (phaseCount < 0)
          {
            phaseCount = pauseItems.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          bossKillCount = -2048;

          phaseCount++;

          if (phaseCount > pauseItems.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && activeSubState == currentState && (actionKey == 7 || actionKey == 10))
          {
            switch (displayedItem)
            {
              case 0:
                /* resume */
                handleInput();
                break;

              case 1:
                /* quit */
                activeSubState = 6;

                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
                break;

              case 2:
                /* options */
                activeSubState = 4;

                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            /* resume */
            handleInput();
          }
        }

        break;
      }

      case 11:
      {
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount--;

          bossKillCount = 2048;

          if (phaseCount < 0)
          {
            phaseCount = yesNoItems.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount++;

          bossKillCount = -2048;

          if (phaseCount > yesNoItems.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && (actionKey == 7 || actionKey == 10))
          {
            switch (displayedItem)
            {
              case 0:
                /* no: enter a high score or start over */
                if (qualifiesForHighScore(highScore + score2))
                {
                  stateCode = 11;
                  showMessage("HIGH SCORE", "ENTER INITIALS USING THE JOYSTICK/D-PAD.", null);
                  resetTimer();
                  break;
                }

                stateCode = -1;
                livesLeft = 3;
                attempts = 1;
                bonusActive = false;

                // levelCleared selects the campaign level to restart from: 2 if set, 1 otherwise.
                if (levelCleared)
                {
                  campaignLevel = 2;
                }
                else
                {
                  campaignLevel = 1;
                }

                highScore = 0;

                saveSettings();

                resetSpecialEffect();
                resetRingSlots();
                resetHero();
                resetPickups();
                resetSpaceHoops();
                resetLasers();
                resetMissiles();
                resetHudStatus();
                clearStage();
                resetMines();
                resetWeb();
                resetMenu();
                break;

              case 1:
                /* yes: continue */
                highScore += score2;
                attempts--;
                counter = 0;
                stateCode = 8;
                livesLeft = 3;
                bonusActive = false;

                saveSettings();

                resetPickups();
                resetSpaceHoops();
                resetLasers();
                resetMissiles();
                resetHudStatus();
                resetHero();
                clearStage();
                clearKeys();
                resetDialogueStep();
                resetMines();
                resetWeb();
                resetRingSlots();
                resetMenu();
                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            handleInput();
          }
        }

        break;
      }

      default: break;
    }

    /* perform other animations */
    animateMenuRotation(delta);
  }


  private final void updateIntro(int delta)
  {
    /* intro */
    updatePlayerTransform(delta);
    updateCamera(delta);

    switch (bonus)
    {
      case 0:
        // Phase 0 waits for 1000 ms of accumulated delta before moving on to phase 1.
        introTimer += delta;

        if (introTimer > 1000)
        {
          bonus = 1;
        }
        break;

      case 1:
        // Phase 1 lowers elapsedTicks by 4 per call regardless of delta, and stops at 2.
        elapsedTicks -= 4;

        if (elapsedTicks < 2)
        {
          bonus = 2;
          elapsedTicks = 2;
        }
        break;

      default:
        break;
    }

    /* check for direct input */
    clearKeys();
  }


  private final void keepMusicPlaying(int delta)
  {
    switch (stateCode)
    {
      /* play music when deemed appropriate */
      case 0:
      case 1:
      case 5:
      case 9:
      case 18:
      case 21:
        // Checked on every call, so track 1 is started on these screens whenever it is not
        // playing.
        if (!isMusicPlaying(1))
        {
          playMusic(1);
        }
        break;

      default:
        break;
    }
  }

    /**
     * Runs one frame for the current stateCode. A branch that switches to a state which must act
     * at once calls itself again with the same elapsed value, so the new state runs in the same
     * frame.
     */
    public final void updateGame(int elapsed)
    {
        switch(stateCode)
        {
            case -1:
                // Keys 7 and 10 leave the title screen for menu screen 3. Any other key just keeps
                // the intro and panel animating.
                if(actionKey != 7 && actionKey != 10)
                {
                    updateIntro(elapsed);
                    slideMenuPanel(elapsed);
                    return;
                }
                // Jumping to state 7 with panelTimer zeroed restarts the menu panel slide. The key
                // state is cleared before recursing so the same press is not handled again by the
                // menu.
                stateCode = 7;
                activeSubState = 3;
                displayedItem = 0;
                clearKeys();
                updateGame(elapsed);
                return;

            case 0:
            case 21:
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updateGroundTiles(elapsed);
                updatePictures(elapsed);
                updateTextPagesBack(elapsed);
                keepMusicPlaying(elapsed);
                return;

            case 1:
                // Key 10 pauses. demoTimer remembers state 1 so the pause menu in state 9 can
                // return here. bannerY and the panel fields are reset so the pause panel slides in
                // from its start.
                if(actionKey == 10)
                {
                    demoTimer = stateCode;
                    stateCode = 9;
                    activeSubState = 10;
                    currentState = 10;
                    activeFigure = deathFigure;
                    displayedItem = 0;
                    phaseCount = 0;
                    actionTimer = 0;
                    bannerY = 220;
                    clearKeys();
                    updateGame(elapsed);
                    return;
                }
                // Key 9 only aborts when cheatToggled is set. It moves to state 4, which keeps the
                // world moving with no player updates.
                if(cheatToggled && actionKey == 9)
                {
                    stateCode = 4;
                    return;
                }
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updatePictures(elapsed);
                updateGroundTiles(elapsed);
                updateEntities(elapsed);
                updateCoins(elapsed);
                updateSparks(elapsed);
                updateDebris(elapsed);
                updateHomingMissiles(elapsed);
                updateRotation(elapsed);
                updateWings(elapsed);
                updateSpaceHoops(elapsed);
                updateHud(elapsed);
                updateRocks(elapsed);
                slideMenuPanel(elapsed);
                keepMusicPlaying(elapsed);
                updateObjects(elapsed);
                checkCollisions(elapsed);
                checkShotHits(elapsed);
                collectItems(elapsed);
                hitTraps(elapsed);
                collectOrbs(elapsed);
                checkWebHit(elapsed);
                return;

            case 2:
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updateSparks(elapsed);
                updateCoins(elapsed);
                updateDebris(elapsed);
                updateHomingMissiles(elapsed);
                updatePictures(elapsed);
                updateRotation(elapsed);
                updateObjects(elapsed);
                checkCollisions(elapsed);
                checkShotHits(elapsed);
                return;

            // State 3 is passed through once per death. Each pass uses up one of livesLeft, and
            // the branch always leaves state 3 before returning.
            case 3:
                livesLeft--;
                if(livesLeft == 0)
                {
                    // With attempts used up the run ends. score2 is not yet part of highScore
                    // here, so the two are added for the table check.
                    if(attempts <= 0)
                    {
                        if(qualifiesForHighScore(highScore + score2))
                        {
                            stateCode = 11;
                            showMessage("HIGH SCORE", "ENTER INITIALS USING THE JOYSTICK/D-PAD.", null);
                            resetTimer();
                            return;
                        }
                        // Back to the title. Once levelCleared has been set by clearing a level, the
                        // restart begins at level 2 instead of level 1.
                        stateCode = -1;
                        livesLeft = 3;
                        attempts = 1;
                        if(levelCleared)
                            campaignLevel = 2;
                        else
                            campaignLevel = 1;
                        highScore = 0;
                        saveSettings();
                        layoutTitle();
                        resetPlayerStats();
                        resetHero();
                        resetGameState();
                        resetSpecialEffect();
                        resetLasers();
                        resetMissiles();
                        resetHudStatus();
                        clearStage();
                        resetPickups();
                        resetSpaceHoops();
                        resetDialogueStep();
                        return;
                    }
                    // Attempts remain, so state 23 shows the end screen using endFigure. That
                    // screen decides how play goes on.
                    stateCode = 23;
                    activeSubState = 11;
                    currentState = 11;
                    activeFigure = endFigure;
                    displayedItem = 0;
                    phaseCount = 0;
                    actionTimer = 0;
                    updateGame(elapsed);
                    return;
                }
                // Respawn. Z is set after resetHero, because resetHero places the player at 24576.
                stateCode = 5;
                resetHero();
                playerPos.setZ(2688);
                resetGameState();
                resetSpecialEffect();
                resetLasers();
                resetMissiles();
                resetHudStatus();
                resetPickups();
                resetSpaceHoops();
                resetMenu();
                dropTimer = 0;
                updateGame(elapsed);
                return;

            case 4:
            case 16:
            case 22:
                updateCamera(elapsed);
                updateGroundTiles(elapsed);
                updateEntities(elapsed);
                updateSparks(elapsed);
                updateCoins(elapsed);
                updateDebris(elapsed);
                updateHomingMissiles(elapsed);
                updatePictures(elapsed);
                updateRotation(elapsed);
                updateWings(elapsed);
                updateSpaceHoops(elapsed);
                updateRocks(elapsed);
                return;

            case 5:
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updatePictures(elapsed);
                updateRotation(elapsed);
                keepMusicPlaying(elapsed);
                return;

            case 6:
            case 19:
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updateGroundTiles(elapsed);
                updateTextPages(elapsed);
                clearKeys();
                return;

            case 7:
                updateCamera(elapsed);
                handleMenuInput(elapsed);
                updateTextPagesBack(elapsed);
                clearKeys();
                return;

            case 8:
                if(actionKey == 10)
                {
                    stateCode = 27;
                    clearKeys();
                    return;
                }
                // The stage loads one step per frame. With campaignLevel 3 the file is
                // "/Level3.lvl". Key 10 parks loading in state 27 until 10 is pressed again.
                loadStage((new StringBuffer()).append("/Level").append(campaignLevel).append(".lvl").toString(), elapsed);
                slideMenuPanel(elapsed);
                return;

            case 9:
                updateCamera(elapsed);
                handleMenuInput(elapsed);
                updateHud(elapsed);
                keepMusicPlaying(elapsed);
                clearKeys();
                return;

            case 10:
            case 20:
                updateCamera(elapsed);
                updateGroundTiles(elapsed);
                updateEntities(elapsed);
                updateSparks(elapsed);
                updateDebris(elapsed);
                updateHomingMissiles(elapsed);
                updateRotation(elapsed);
                updateTextPages(elapsed);
                updateWings(elapsed);
                updateSpaceHoops(elapsed);
                updateRocks(elapsed);
                updateHud(elapsed);
                clearKeys();
                return;

            case 11:
                updateCamera(elapsed);
                updatePictures(elapsed);
                updateNameEntry(elapsed);
                slideMenuPanel(elapsed);
                updateHud(elapsed);
                return;

            case 12:
                updateCamera(elapsed);
                updatePictures(elapsed);
                updateTextPagesBack(elapsed);
                slideMenuPanel(elapsed);
                updateHud(elapsed);
                // Any of the three accept inputs returns to the title. The reset here also clears
                // bullets and mines where the state 3 reset clears enemies.
                if(actionKey == 7 || dpadDirection == 4 || dpadHold == 6)
                {
                    stateCode = -1;
                    livesLeft = 3;
                    attempts = 1;
                    if(levelCleared)
                        campaignLevel = 2;
                    else
                        campaignLevel = 1;
                    highScore = 0;
                    saveSettings();
                    layoutTitle();
                    resetPlayerStats();
                    resetHero();
                    resetGameState();
                    resetSpecialEffect();
                    resetLasers();
                    resetMissiles();
                    resetHudStatus();
                    clearStage();
                    resetRingSlots();
                    resetMines();
                    resetSpaceHoops();
                    resetMenu();
                    resetDialogueStep();
                }
                clearKeys();
                return;

            // A level is cleared. score2 is folded into highScore, and cleared, before any
            // high-score check.
            case 13:
                highScore += score2;
                score2 = 0;
                // Levels below 6 go on. Level 6 and above end the campaign.
                if(campaignLevel < 6)
                {
                    // For the bonus stage, the next level number is saved, but campaignLevel
                    // itself stays the same while the bonus stage loads in state 17.
                    if(isCurrentSelection())
                    {
                        campaignLevel++;
                        levelCleared = true;
                        saveSettings();
                        campaignLevel--;
                        hitCount = 0;
                        cameraYaw = 0;
                        cameraPitch = 0;
                        stateCode = 17;
                    } else
                    {
                        // Otherwise the next level is saved and kept, and loading starts in state
                        // 8.
                        campaignLevel++;
                        levelCleared = true;
                        saveSettings();
                        hitCount = 0;
                        stateCode = 8;
                        // Reaching level 2 through this path starts a fresh run: score,
                        // livesLeft and attempts go back to their starting values.
                        if(campaignLevel == 2)
                        {
                            highScore = 0;
                            livesLeft = 3;
                            attempts = 1;
                        }
                    }
                    resetGameState();
                    resetSpecialEffect();
                    resetLasers();
                    resetMissiles();
                    resetHudStatus();
                    resetHero();
                    clearStage();
                    clearKeys();
                    resetRingSlots();
                    resetMines();
                    resetSpaceHoops();
                    resetMenu();
                    resetDialogueStep();
                    hitCount = 0;
                    return;
                }
                // The campaign is finished. Only a score that qualifies goes to name entry in
                // state 11. Otherwise everything resets to the title.
                if(qualifiesForHighScore(highScore))
                {
                    stateCode = 11;
                    showMessage("HIGH SCORE", "ENTER INITIALS USING THE JOYSTICK/D-PAD.", null);
                    return;
                }
                stateCode = -1;
                livesLeft = 3;
                attempts = 1;
                if(levelCleared)
                    campaignLevel = 2;
                else
                    campaignLevel = 1;
                highScore = 0;
                saveSettings();
                layoutTitle();
                resetPlayerStats();
                resetHero();
                resetGameState();
                resetSpecialEffect();
                resetLasers();
                resetMissiles();
                resetHudStatus();
                clearStage();
                clearKeys();
                resetRingSlots();
                resetMines();
                resetSpaceHoops();
                resetMenu();
                resetDialogueStep();
                return;

            case 14:
                updateCamera(elapsed);
                updateTextPages(elapsed);
                updateHud(elapsed);
                clearKeys();
                return;

            // Play resumes in state 1 once isMessageClosed reports true. Until then the player and
            // text pages keep animating.
            case 15:
                if(isMessageClosed())
                {
                    stateCode = 1;
                    return;
                }
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updateTextPagesBack(elapsed);
                updateHud(elapsed);
                return;

            // The same pattern as state 8, for the bonus stage file. State 28 holds loading until
            // key 10 is pressed again.
            case 17:
                if(actionKey == 10)
                {
                    stateCode = 28;
                    clearKeys();
                    return;
                }
                loadStage("/bonus.lvl", elapsed);
                slideMenuPanel(elapsed);
                return;

            case 18:
                if(actionKey == 10)
                {
                    demoTimer = stateCode;
                    stateCode = 9;
                    activeSubState = 10;
                    currentState = 10;
                    activeFigure = deathFigure;
                    displayedItem = 0;
                    phaseCount = 0;
                    actionTimer = 0;
                    bannerY = 220;
                    clearKeys();
                    updateGame(elapsed);
                    return;
                }
                if(cheatToggled && actionKey == 9)
                {
                    stateCode = 22;
                    return;
                }
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updatePictures(elapsed);
                updateGroundTiles(elapsed);
                updateBonusHoops(elapsed);
                updateDebris(elapsed);
                updateHud(elapsed);
                slideMenuPanel(elapsed);
                keepMusicPlaying(elapsed);
                collectOrbs(elapsed);
                return;

            case 23:
                updateCamera(elapsed);
                handleMenuInput(elapsed);
                slideMenuPanel(elapsed);
                updateHud(elapsed);
                clearKeys();
                return;

            // Logo screen. It hands over to the title menu once more than 1000 of elapsed time has
            // built up.
            case 24:
                logoTimer += elapsed;
                if(logoTimer > 1000)
                {
                    stateCode = -1;
                    playMusic(0);
                    return;
                }
                break;

            // First splash screen. It goes on to the logo screen and resets splashTimer for reuse.
            case 25:
                splashTimer += elapsed;
                if(splashTimer > 1000)
                {
                    stateCode = 24;
                    splashTimer = 0;
                    return;
                }
                break;

            // Exit screen. If shutdown throws, the exception is dropped. Because splashTimer stays
            // above 1000, the shutdown is tried again on the next frame.
            case 26:
                splashTimer += elapsed;
                if(splashTimer > 1000)
                {
                    try
                    {
                        gameMidlet.destroyApp(false);
                        gameMidlet.notifyDestroyed();
                        return;
                    }
                    catch(Exception ex) { }
                }
                break;

            case 27:
                if(actionKey == 10)
                {
                    stateCode = 8;
                    clearKeys();
                    return;
                }
                break;

            case 28:
                if(actionKey == 10)
                {
                    stateCode = 17;
                    clearKeys();
                    return;
                }
                break;
        }
    }

    // Six entries of 10 bytes each: a 4-byte score followed by three 2-byte chars.
    private final void saveHighScores() throws RecordStoreException
    {
        RecordStore recordstore = RecordStore.openRecordStore("hiscores", true);
        try
        {
            byte data[] = new byte[60];
            for(int i = 0; i < 6; i++)
            {
                data[i * 10] = (byte)((highScoreValues[i] & 0xff000000) >> 24);
                data[i * 10 + 1] = (byte)((highScoreValues[i] & 0xff0000) >> 16);
                data[i * 10 + 2] = (byte)((highScoreValues[i] & 0xff00) >> 8);
                data[i * 10 + 3] = (byte)(highScoreValues[i] & 0xff);
                char name[] = highScoreNames[i].toCharArray();
                data[i * 10 + 4] = (byte)((name[0] & 0xff00) >> 8);
                data[i * 10 + 5] = (byte)(name[0] & 0xff);
                data[i * 10 + 6] = (byte)((name[1] & 0xff00) >> 8);
                data[i * 10 + 7] = (byte)(name[1] & 0xff);
                data[i * 10 + 8] = (byte)((name[2] & 0xff00) >> 8);
                data[i * 10 + 9] = (byte)(name[2] & 0xff);
            }

            recordstore.setRecord(1, data, 0, data.length);
        }
        finally
        {
            recordstore.closeRecordStore();
        }
    }
    
    /**
     * Reads the six entries from record 1. If the store is empty, it first writes the current
     * in-memory table as record 1, so the arrays must already hold defaults.
     */
    private final void loadHighScores() throws RecordStoreException
    {
        RecordStore recordstore = RecordStore.openRecordStore("hiscores", true);
        try
        {
            if(recordstore.getNumRecords() == 0)
            {
                byte data[] = new byte[60];
                for(int i = 0; i < 6; i++)
                {
                    data[i * 10] = (byte)((highScoreValues[i] & 0xff000000) >> 24);
                    data[i * 10 + 1] = (byte)((highScoreValues[i] & 0xff0000) >> 16);
                    data[i * 10 + 2] = (byte)((highScoreValues[i] & 0xff00) >> 8);
                    data[i * 10 + 3] = (byte)(highScoreValues[i] & 0xff);
                    char name[] = highScoreNames[i].toCharArray();
                    data[i * 10 + 4] = (byte)((name[0] & 0xff00) >> 8);
                    data[i * 10 + 5] = (byte)(name[0] & 0xff);
                    data[i * 10 + 6] = (byte)((name[1] & 0xff00) >> 8);
                    data[i * 10 + 7] = (byte)(name[1] & 0xff);
                    data[i * 10 + 8] = (byte)((name[2] & 0xff00) >> 8);
                    data[i * 10 + 9] = (byte)(name[2] & 0xff);
                }

                recordstore.addRecord(data, 0, data.length);
            } else
            {
                byte record[] = recordstore.getRecord(1);
                for(int j = 0; j < 6; j++)
                {
                    // The & 0xff masks undo sign extension of each byte, so bytes at 0x80 and
                    // above rebuild the int correctly.
                    highScoreValues[j] = (record[j * 10] & 0xff) << 24 | (record[j * 10 + 1] & 0xff) << 16 | (record[j * 10 + 2] & 0xff) << 8 | record[j * 10 + 3] & 0xff;
                    char chars[] = new char[3];
                    chars[0] = (char)((record[j * 10 + 4] & 0xff) << 8 | record[j * 10 + 5] & 0xff);
                    chars[1] = (char)((record[j * 10 + 6] & 0xff) << 8 | record[j * 10 + 7] & 0xff);
                    chars[2] = (char)((record[j * 10 + 8] & 0xff) << 8 | record[j * 10 + 9] & 0xff);
                    highScoreNames[j] = new String(chars);
                }

            }
        }
        finally
        {
            recordstore.closeRecordStore();
        }
    }
    
    /**
     * Fills defaults first, so they stay in place when the record store cannot be read. Entry i
     * gets (i + 1) * 1000, from 1000 for entry 0 up to 6000 for entry 5.
     */
    private final void initHighScores()
    {
        highScoreNames = new String[6];
        highScoreValues = new int[6];
        for(int i = 0; i < 6; i++)
        {
            highScoreNames[i] = "AAA";
            highScoreValues[i] = (i + 1) * 1000;
        }

        try
        {
            loadHighScores();
        }
        catch(RecordStoreException ex) { }

        ammo2 = 0;
        message = "";
        charIndex = 0;
        animPhase = 0;
    }

    // Loads a stage one step per call; returns false when the stage data cannot be read.
    private final boolean loadStage(String s, int elapsed)
    {
        switch(bgX)
        {
            // Per-stage data is released before the next step opens new archives. That way the old
            // stage's images and arrays can be collected first.
            case 0:
                limitFrameRate = false;
                releaseResources();
                hitCount = 0;
                resetStage();
                releaseStageObjects();
                bgX++;
                break;

            case 1:
                // Models come from models.pak. The level description stream is read from the
                // png.pak archive under the given path. Every later step reads that stream in
                // order.
                currentArchive = new PackedResources("/models.pak");
                imageArchive = new PackedResources("/png.pak");
                try
                {
                    byte data[] = imageArchive.readEntry(s);
                    dataStream = new DataInputStream(new ByteArrayInputStream(data));
                }
                catch(IOException ex)
                {
                    return false;
                }
                
                loadModels(currentArchive);
                loadLaserModels(currentArchive);
                loadMissileModel(currentArchive);
                loadExplosionModels(currentArchive);
                loadPlayerModel(currentArchive);
                loadMenuScreens(currentArchive);
                loadPickupModels(currentArchive);
                loadMineModel(currentArchive);
                loadSpaceHoopModel(currentArchive);
                loadWebModel(currentArchive);
                hitCount = 10;
                bgX++;
                break;

            case 2:
                try
                {
                    String imageName;
                    // An empty name means the stage has no flash image.
                    if((imageName = dataStream.readUTF()) != null && imageName.length() > 0)
                        flashImage2 = imageArchive.loadImage(imageName);
                    else
                        flashImage2 = null;
                }
                catch(IOException ex)
                {
                    return false;
                }
                bgX++;
                break;

            case 3:
                try
                {
                    skyGradientImage = imageArchive.loadImage(dataStream.readUTF());
                }
                catch(IOException ex)
                {
                    return false;
                }
                hitCount = 20;
                bgX++;
                break;

            case 4:
                try
                {
                    String modelName = dataStream.readUTF();
                    // The grid record is the model name, then columns, rows and spacing. These
                    // three ints are read even when the name is empty, which keeps the stream
                    // aligned.
                    gridCols = dataStream.readInt();
                    gridRows = dataStream.readInt();
                    gridSpacing = dataStream.readInt();
                    if(modelName != null && modelName.length() > 0)
                    {
                        pillarFigure = getFigure(currentArchive, modelName, null);
                        // This centers the grid on X. With spacing 512 and 5 columns, origin X is
                        // -(512 * 4 / 2) = -1024, so the columns run from -1024 to 1024.
                        gridOrigin = new Vector3D(-(gridSpacing * (gridCols - 1) / 2), 0, 1024);
                        // The array is indexed [column][row], even though the loops below run rows
                        // in the outer loop.
                        gridTransforms = new AffineTrans[gridCols][gridRows];
                        for(int row = 0; row < gridRows; row++)
                        {
                            for(int col = 0; col < gridCols; col++)
                            {
                                gridTransforms[col][row] = new AffineTrans();
                                gridTransforms[col][row].setIdentity();
                            }
                        }

                    } else
                    {
                        pillarFigure = null;
                    }
                }
                catch(IOException ex)
                {
                    return false;
                }
                hitCount = 30;
                bgX++;
                break;

            case 5:
                try
                {
                    // superCount sets the size of every per-object array. energy is the index of
                    // the next object to read. bgY is the share of the progress bar left for
                    // objects: 70 after the 30 already shown.
                    superCount = dataStream.readInt();
                    objectActive = new boolean[superCount];
                    active = new boolean[superCount];
                    frameTicks = new int[superCount];
                    frameIndex = new int[superCount];
                    health = new int[superCount];
                    transforms = new AffineTrans[superCount];
                    objectFigures = new Figure[superCount];
                    objectActions = new ActionTable[superCount];
                    objectRadii = new int[superCount];
                    objectHeights = new int[superCount];
                    angleX2 = new int[superCount];
                    objectSpeeds = new int[superCount];
                    objectPositions = new Vector3D[superCount];
                    angleZ2 = new int[superCount];
                    objectDelays = new int[superCount];
                    states = new int[superCount];
                    objectStates = new int[superCount];
                    objectPhases = new int[superCount];
                    hitCounts = new int[superCount];
                    objectTypes = new int[superCount];
                    angleY2 = new int[superCount];
                    objectScales = new int[superCount];
                    energy = 0;
                    bgY = 0;
                    if(superCount > 0)
                        bgY = 100 - hitCount;
                }
                catch(IOException ex)
                {
                    return false;
                }
                bgX++;
                break;

            case 6:
                if(energy < superCount)
                {
                    // Reads one object per call, in file order: type; model, texture and action
                    // names; radius; height; x, y, z; angles x, y, z; speed; scale; delay.
                    try
                    {
                        objectTypes[energy] = dataStream.readInt();
                        objectFigures[energy] = getFigure(currentArchive, dataStream.readUTF(), dataStream.readUTF());
                        objectActions[energy] = getActionTable(currentArchive, dataStream.readUTF());
                        objectRadii[energy] = dataStream.readInt();
                        objectHeights[energy] = dataStream.readInt();
                        objectPositions[energy] = new Vector3D();
                        objectPositions[energy].setX(dataStream.readInt());
                        objectPositions[energy].setY(dataStream.readInt());
                        objectPositions[energy].setZ(dataStream.readInt());
                        angleX2[energy] = dataStream.readInt();
                        angleY2[energy] = dataStream.readInt();
                        angleZ2[energy] = dataStream.readInt();
                        objectSpeeds[energy] = dataStream.readInt();
                        objectScales[energy] = dataStream.readInt();
                        objectDelays[energy] = dataStream.readInt();
                        transforms[energy] = new AffineTrans();
                        transforms[energy].rotationX(angleX2[energy]);
                        transforms[energy].rotationY(angleY2[energy]);
                        transforms[energy].rotationZ(angleZ2[energy]);
                        // The position goes into the translation column, m03, m13 and m23.
                        transforms[energy].m03 = objectPositions[energy].getX();
                        transforms[energy].m13 = objectPositions[energy].getY();
                        transforms[energy].m23 = objectPositions[energy].getZ();
                        objectActive[energy] = false;
                        active[energy] = true;
                        frameTicks[energy] = 0;
                        frameIndex[energy] = 0;
                        health[energy] = 0;
                        objectStates[energy] = 0;
                        objectPhases[energy] = 0;
                    }
                    catch(IOException ex)
                    {
                        return false;
                    }
                    energy++;
                } else
                {
                    // The step only advances on the call after the last object, so loading
                    // superCount objects takes superCount + 1 calls.
                    bgX++;
                }
                if(superCount > 0)
                    hitCount = 100 - bgY + energy * bgY / superCount;
                break;

            case 7:
                try
                {
                    // Both archive references are dropped once the stream is closed. Any later
                    // load opens them again in step 1.
                    dataStream.close();
                    imageArchive = null;
                    currentArchive = null;
                }
                catch(IOException ex)
                {
                    return false;
                }
                bgX++;
                break;

            case 8:
                resetHero();
                // The stage start position is set after the player reset and overrides resetHero's Z.
                playerPos.setZ(2688);
                resetGameState();
                resetSpecialEffect();
                resetLasers();
                resetMissiles();
                resetHudStatus();
                resetPickups();
                resetSpaceHoops();
                resetMenu();
                resetDialogueStep();
                resetPlayerStats();
                depthOffset = 0;
                score2 = 0;
                bannerY = 220;
                // The HUD panel starts fully above the screen, one image height up, so it can
                // slide in. This needs backgroundImage2 to be loaded already.
                hudOffsetY = 0 - bannerImage2.getHeight();
                hudBaseY = 220;
                // A bonus stage is known by stateCode 17 and goes to state 19. Any other stage
                // goes through the training text in state 6.
                if(stateCode == 17) {
                    showBonusResult();
                    resetTimer();
                    stateCode = 19;
                } else {
                    showTraining();
                    resetTimer();
                    stateCode = 6;
                }
                // bgX returns to 0 so the next loadStage call starts a full load again. The new
                // state runs right away in this frame.
                bgX = 0;
                cameraZ = 0;
                cameraTimer = 0;
                limitFrameRate = true;
                updateGame(elapsed);
                clearKeys();
                break;
        }
        return true;
    }
    
    /**
     * Drops every per-stage image, model and object array. The next load step fills them again.
     */
    private final void releaseStageObjects()
    {
        flashImage2 = null;
        skyGradientImage = null;
        pillarFigure = null;
        objectActive = null;
        active = null;
        frameTicks = null;
        frameIndex = null;
        health = null;
        transforms = null;
        objectFigures = null;
        objectActions = null;
        objectRadii = null;
        objectHeights = null;
        angleX2 = null;
        objectSpeeds = null;
        objectPositions = null;
        angleZ2 = null;
        objectDelays = null;
        states = null;
        objectStates = null;
        objectPhases = null;
        hitCounts = null;
        objectTypes = null;
        angleY2 = null;
        objectScales = null;
    }
    
    /**
     * Puts the player back at the default start: Z 24576, frame 21, body type 9 and dropTimer
     * 1000. baseTransform, cameraTransform2 and playerPos must already exist, which
     * initTransforms ensures.
     */
    private final void resetHero()
    {
        baseTransform.setIdentity();
        cameraTransform2.setIdentity();
        // 4096 is 1.0 in MascotCapsule fixed point, so this is a unit vector along +Z. A new
        // vector is allocated, while playerPos is reused in place.
        cameraPosition = new Vector3D(0, 0, 4096);
        playerPos.setX(0);
        playerPos.setY(1112);
        playerPos.setZ(24576);
        cameraDistance = 18000;
        barWidth = 50;
        bodyType = 9;
        bodyVisible = true;
        dropTimer = 1000;
        animating = false;
        weaponLevel = 0;
        aimPitch = 21;
        aimX = 0;
        aimY = 0;
        aimAngle = 0;
        shotTimer = 0;
        aimZ = 0;
    }

    private final void loadModels(PackedResources packedresources)
    {
        // The body and the shield share one texture file, and the jetpack uses its own.
        animatedFigure = getFigure(packedresources, "/majorcarnage.mbac", "/textures.bmp");
        accessoryFigure = getFigure(packedresources, "/jetpack.mbac", "/texture_3.bmp");
        actionTable = getActionTable(packedresources, "/majorcarnage.mtra");
        dropFigure = getFigure(packedresources, "/shield.mbac", "/textures.bmp");
    }
    
    /**
     * Must run before any call to resetHero, which writes into the objects created here.
     */
    private final void initTransforms()
    {
        baseTransform = new AffineTrans();
        cameraTransform2 = new AffineTrans();
        playerPos = new Vector3D();
        dropTransform = new AffineTrans();
        dropTransform.setIdentity();
        resetHero();
    }
    
    /**
     * Clears the grid scroll and drops the pillar model. gridTransforms is left in place.
     */
    private final void clearStage()
    {
        gridHeadX = 0;
        gridHeadOffset = 0;
        pillarFigure = null;
    }
    
    private final void resetStage()
    {
        clearStage();
    }
    
    private final void initLight()
    {
        // MascotCapsule uses 4096 as 1.0. The light gets full directional intensity and an ambient
        // level of 512, one eighth of full.
        Vector3D v = new Vector3D(0, 4096, 2048);
        Light light = new Light(v, 4096, 512);
        impactEffect = new Effect3D();
        // Transparency is turned on for this effect, so transparent parts of figures drawn with it
        // are handled.
        impactEffect.setTransparency(true);
        impactEffect.setLight(light);
    }

    private final void loadPickupModels(PackedResources res) {
        crateFigure = getFigure(res, "/threewaylaser.mbac", "/texture_3.bmp");
        barrelFigure = getFigure(res, "/missileicon.mbac", "/texture_3.bmp");
        crystalFigure = getFigure(res, "/homingmissileicon.mbac", "/texture_3.bmp");
        lifeIconModel = getFigure(res, "/life.mbac", "/texture_3.bmp");
        bridgeFigure = getFigure(res, "/shield-icon.mbac", "/texture_3.bmp");
    }

    private final void resetRingSlots() {
        shakingX = 0;
        shakingY = 0;
        // The bound 2 must match the array sizes set in initBullets.
        for (int idx = 0; idx < 2; idx++) {
            bridgeTransforms[idx].setIdentity();
            bridgeActive[idx] = false;
        }
    }

    /**
     * Allocates the two slots once. resetRingSlots reuses these same objects, so it must never run
     * before this method.
     */
    private final void initBullets() {
        bridgeActive = new boolean[2];
        bridgeTransforms = new AffineTrans[2];
        bridgePositions = new Vector3D[2];
        bridgeTimers = new int[2];
        for (int idx = 0; idx < 2; idx++) {
            bridgeTransforms[idx] = new AffineTrans();
            bridgePositions[idx] = new Vector3D();
        }
        resetRingSlots();
    }

    private final void resetSpecialEffect() {
        // There is one slot here. The bound must match the arrays allocated in initSpecialEffect.
        for (int idx = 0; idx < 1; idx++) {
            altPartTransforms[idx].setIdentity();
            effectTimers[idx] = 0;
            effectFrames[idx] = 0;
            effectActive[idx] = false;
        }
    }

    private final void loadExplosionModels(PackedResources res) {
        altPartFigures = new Figure[10];
        for (int idx = 0; idx < 10; idx++) {
            // Slot idx holds explosion idx + 1. Slot 0 loads /explosion1.mbac and slot 9 loads
            // /explosion10.mbac.
            String modelName = "/explosion" + (idx + 1) + ".mbac";
            altPartFigures[idx] = getFigure(res, modelName, "/texture_3.bmp");
        }
    }

    private final void initSpecialEffect() {
        altPartTransforms = new AffineTrans[1];
        effectActive = new boolean[1];
        altPartPositions = new Vector3D[1];
        effectTimers = new int[1];
        effectFrames = new int[1];
        for (int idx = 0; idx < 1; idx++) {
            altPartTransforms[idx] = new AffineTrans();
            altPartPositions[idx] = new Vector3D();
        }
        Vector3D lightDir = new Vector3D(0, 0, 4096);
        // Directional and ambient intensity are both 4096, which is full strength. Faces turned
        // away from the light are therefore not darkened.
        Light light = new Light(lightDir, 4096, 4096);
        deathEffect = new Effect3D();
        deathEffect.setLight(light);
        deathEffect.setTransparency(true);
        // The effect slot starts inactive with its timers at zero.
        resetSpecialEffect();
    }

    private final void resetMissiles() {
        for (int idx = 0; idx < 1; idx++) {
            capTrans[idx].setIdentity();
            capVisible[idx] = false;
        }
    }

    private final void loadMissileModel(PackedResources res) {
        capFigure = getFigure(res, "/missile.mbac", "/texture_3.bmp");
    }

    private final void initMissiles() {
        capTrans = new AffineTrans[1];
        capVisible = new boolean[1];
        homingPositions = new Vector3D[1];
        homingDirections = new Vector3D[1];
        homingTargets = new int[1];
        for (int idx = 0; idx < 1; idx++) {
            capTrans[idx] = new AffineTrans();
            homingPositions[idx] = new Vector3D();
            homingDirections[idx] = new Vector3D();
            // -1 marks a missile with no target. resetMissiles never touches homingTargets, so
            // this is the only place they return to -1.
            homingTargets[idx] = -1;
        }
        resetMissiles();
    }

    private final void resetSpaceHoops() {
        // The bound 3 must match initSpaceHoops. Each hoop restarts at offset (0, 2500).
        for (int idx = 0; idx < 3; idx++) {
            propTrans[idx].setIdentity();
            orbActive[idx] = false;
            orbVisible[idx] = false;
            orbOffsetX[idx] = 0;
            orbOffsetY[idx] = 2500;
        }
    }

    private final void loadSpaceHoopModel(PackedResources res) {
        propFigure = getFigure(res, "/spacehoop.mbac", StageConfig.hoopTexture);
    }

    private final void initSpaceHoops() {
        propTrans = new AffineTrans[3];
        orbActive = new boolean[3];
        orbVisible = new boolean[3];
        orbPositions = new Vector3D[3];
        orbOffsetX = new int[3];
        orbOffsetY = new int[3];
        for (int idx = 0; idx < 3; idx++) {
            propTrans[idx] = new AffineTrans();
            orbPositions[idx] = new Vector3D();
        }
        resetSpaceHoops();
    }

    private final void resetMines() {
        // The bound 6 must match the arrays created in initMines.
        for (int idx = 0; idx < 6; idx++) {
            bootTrans[idx].setIdentity();
            bootVisible[idx] = false;
        }
    }

    private final void loadMineModel(PackedResources res) {
        bootFigure = getFigure(res, "/mines.mbac", StageConfig.mineTexture);
    }

    private final void initMines() {
        bootTrans = new AffineTrans[6];
        bootVisible = new boolean[6];
        minePositions = new Vector3D[6];
        for (int idx = 0; idx < 6; idx++) {
            bootTrans[idx] = new AffineTrans();
            minePositions[idx] = new Vector3D();
        }
        resetMines();
    }

    private final void resetWeb() {
        for (int idx = 0; idx < 1; idx++) {
            backpackTrans[idx].setIdentity();
            backpackVisible[idx] = false;
        }
    }

    private final void loadWebModel(PackedResources res) {
        backpackFigure = getFigure(res, "/web.mbac", "/texture_3.bmp");
    }

    private final void initWeb() {
        backpackTrans = new AffineTrans[1];
        backpackVisible = new boolean[1];
        bulletPositions = new Vector3D[1];
        bulletVelocities = new Vector3D[1];
        for (int idx = 0; idx < 1; idx++) {
            backpackTrans[idx] = new AffineTrans();
            bulletPositions[idx] = new Vector3D();
            bulletVelocities[idx] = new Vector3D();
        }
        resetWeb();
    }

    private final void resetLasers() {
        // Both loops in this method rely on initLasers having sized these arrays to 6.
        for (int idx = 0; idx < 6; idx++) {
            armorTrans[idx].setIdentity();
            debrisActive[idx] = false;
        }
        for (int idx = 0; idx < 6; idx++) {
            enemyLaserTransforms[idx].setIdentity();
            coinActive[idx] = false;
        }
    }

    private final void loadLaserModels(PackedResources res) {
        armorFigure = getFigure(res, "/playerlaser.mbac", "/texture_3.bmp");
        enemyLaserModel = getFigure(res, "/enemylaser.mbac", "/texture_3.bmp");
    }

    private final void initLasers() {
        armorTrans = new AffineTrans[6];
        debrisActive = new boolean[6];
        debrisPositions = new Vector3D[6];
        debrisVelocities = new Vector3D[6];
        for (int idx = 0; idx < 6; idx++) {
            armorTrans[idx] = new AffineTrans();
            debrisPositions[idx] = new Vector3D();
            debrisVelocities[idx] = new Vector3D();
        }
        enemyLaserTransforms = new AffineTrans[6];
        coinActive = new boolean[6];
        coinPositions = new Vector3D[6];
        enemyLaserVelocities = new Vector3D[6];
        for (int idx = 0; idx < 6; idx++) {
            enemyLaserTransforms[idx] = new AffineTrans();
            coinPositions[idx] = new Vector3D();
            enemyLaserVelocities[idx] = new Vector3D();
        }
        resetLasers();
    }

    private final void resetHudStatus() {
        animFrame = 0;
        mascotImage = null;
    }

    private final void loadHudImages(PackedResources res) {
        try {
            // An IOException skips every remaining load in this block and leaves those images
            // null. resetHudStatus still runs afterwards.
            cloudImage = res.loadImage("/ready.png");
            enemyImage = res.loadImage("/go-go-go.png");
            deadImage = res.loadImage("/dead.png");
            alertImage = res.loadImage("/level-complete.png");
            cursorImage = res.loadImage("/3way.png");
            jumpImage = res.loadImage("/missile.png");
            arrowImage = res.loadImage("/homingmissile.png");
            boostImage = res.loadImage("/shield.png");
            barImage = res.loadImage("/extralife.png");
            bonusLevelImage = res.loadImage("/bonuslevel.png");
            bossBattleImage = res.loadImage("/boss_battle.png");
            finalBattleImage = res.loadImage("/final_battle.png");
        } catch (IOException e) {
        }
        resetHudStatus();
    }

    private final void resetPickups() {
        activePickups = 0;
        endIndex = superCount;
        collectibleCount = 0;
        // activeCount must not exceed the length of objectTypes or of any per-object array written
        // below.
        for (int idx = 0; idx < superCount; idx++) {
            switch (objectTypes[idx]) {
            // Each type 6 object adds one to collectibleCount and restarts its delay at 2500.
            case 6:
                objectDelays[idx] = 2500;
                collectibleCount++;
                break;
            case 7:
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                states[idx] = 0;
                health[idx] = 5;
                break;
            case 8:
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 1;
                health[idx] = 10;
                break;
            case 9:
                frameTicks[idx] = 49;
                frameIndex[idx] = 0;
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                health[idx] = 300;
                break;
            case 10:
                frameTicks[idx] = 49;
                frameIndex[idx] = 0;
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                health[idx] = 1000;
                break;
            case 11:
                frameIndex[idx] = 0;
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                health[idx] = 1000;
                break;
            case 12:
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                health[idx] = 3;
                break;
            case 13:
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                states[idx] = 0;
                health[idx] = 5;
                break;
            // Types 14, 18, 19 and 24 leave health as it was. Only their state fields are reset.
            case 14:
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                break;
            case 16:
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                health[idx] = 5;
                break;
            case 17:
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                health[idx] = 40;
                break;
            case 18:
                frameTicks[idx] = 49;
                frameIndex[idx] = 1;
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                break;
            case 19:
                frameTicks[idx] = 49;
                frameIndex[idx] = 1;
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                break;
            case 20:
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                health[idx] = 40;
                break;
            case 21:
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                health[idx] = 80;
                break;
            case 22:
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                health[idx] = 60;
                break;
            case 24:
                frameTicks[idx] = 49;
                frameIndex[idx] = 1;
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                break;
            case 25:
                frameIndex[idx] = 0;
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                health[idx] = 1000;
                break;
            case 26:
                frameIndex[idx] = 0;
                objectStates[idx] = 0;
                objectPhases[idx] = 0;
                hitCounts[idx] = 0;
                states[idx] = 0;
                health[idx] = 3000;
                break;
            // Types with no case, such as 15 and 23, keep every field unchanged.
            default:
            }
        }
    }

    private final void aimCamera() {
        cameraPosition2.setX(0);
        // The eye sits 2322 units up the Y axis above the origin. It looks toward cameraPosition
        // with +Y as up, and 4096 is 1.0 in Micro3D fixed point, so the up vector has unit length.
        cameraPosition2.setY(2322);
        cameraPosition2.setZ(0);
        Vector3D upVector = new Vector3D(0, 4096, 0);
        cameraTransform3.lookAt(cameraPosition2, cameraPosition, upVector);
    }

    private final void initCamera() {
        cameraPosition2 = new Vector3D();
        cameraTransform3 = new AffineTrans();
        // These are unit axes in the same 4096 = 1.0 scale. X and Z point in their negative
        // directions.
        axisX = new Vector3D(-4096, 0, 0);
        axisY = new Vector3D(0, 4096, 0);
        axisZ = new Vector3D(0, 0, -4096);
        figureLayout = new FigureLayout();
        // The near and far clip distances are 1024 and 32767. The last two arguments set the view
        // size.
        figureLayout.setPerspective(1024, 32767, 8388608, 9912320);
        // The projection centre is the middle of the 176x220 buffer: 176 / 2 = 88 and 220 / 2 =
        // 110.
        figureLayout.setCenter(88, 110);
        figureLayout.setAffineTrans(cameraTransform3);
        aimCamera();
    }

    private final void resetDialogueStep() {
        bonusCounter = 0;
    }

    private final void loadBossPortraits(PackedResources res) {
        try {
            admiralPortrait = res.loadImage("/admiralsmash.png");
            carnagePortrait = res.loadImage("/majorcarnagehead.png");
        } catch (IOException e) {
        }
    }

    private final void resetGameState() {
        combo4 = 1;
        countdown = 30;
        droidTimer = 0;
        bodyPages = null;
        charIndex = 0;
        pageStartLine = 0;
        textOffset = 0;
        backgroundImage2 = null;
        textTimer = 0;
        pageIndex = 0;
        footer = null;
        footerOffset = 0;
        footerTimer = 0;
    }

    private final void loadPlayerModel(PackedResources res) {
        heroFigure = getFigure(res, "/droid.mbac", "/textures.bmp");
        heroActions = getActionTable(res, "/droid.mtra");
    }

    private final void initPlayerEffect() {
        cameraTransform = new AffineTrans();
        Vector3D lightDir = new Vector3D(0, 0, 4096);
        // Ambient is 0, so faces turned away from the +Z light receive no light at all.
        Light light = new Light(lightDir, 4096, 0);
        playerEffect = new Effect3D();
        playerEffect.setLight(light);
        playerEffect.setTransparency(true);
        cameraTransform.setIdentity();
        resetGameState();
    }

    private final void loadSoftkeys(PackedResources res) {
        try {
            bannerImage = res.loadImage("/softkeys.png");
            // bannerY is set only when the image loads, so a failed load keeps its previous value.
            bannerY = 220;
        } catch (IOException e) {
        }
    }

    private final void loadMenuScreens(PackedResources res) {
        bossFigure = getFigure(res, "/menuscreen.mbac", "/texture_2.bmp");
        menuFigure = getFigure(res, "/optionscreen.mbac", "/texture_2.bmp");
        endFigure = getFigure(res, "/yesornooption.mbac", "/texture_2.bmp");
        deathFigure = getFigure(res, "/ingamemenu.mbac", "/texture_2.bmp");
        // The menu starts on the main menu screen figure.
        activeFigure = bossFigure;
    }

    private final void resetMenu() {
        // lives and shownLives both restart at 3, so the displayed count matches the real one.
        currentState = 3;
        activeSubState = 3;
        displayedItem = 0;
        phaseCount = 0;
        jumpTimer = 0;
        actionTimer = 0;
        bossKillCount = 0;
        // The hero reset also returns the menu display to the main screen figure.
        activeFigure = bossFigure;
    }

    private final void initScreenBuffer() {
        canContinue = false;
        offscreenImage = Image.createImage(176, 220);
        menuTransform = new AffineTrans();
        resetMenu();
    }

    private final void layoutTitle() {
        introTimer = 0;
        bonus = 0;
        // Centres the title vertically on the 220-pixel screen. For example, a 60-pixel-tall title
        // gives 110 - 30 = 80.
        elapsedTicks = 110 - iconImage.getHeight() / 2;
    }

    private final void loadMenuAssets(PackedResources res) {
        try {
            backgroundImage = res.loadImage("/menubackground.png");
            iconImage = res.loadImage("/title.png");
            Vector3D lightDir = new Vector3D(0, 4096, 4096);
            // Ambient 1024 is quarter strength. The light comes from the diagonal between +Y and
            // +Z.
            Light light = new Light(lightDir, 4096, 1024);
            effect = new Effect3D();
            effect.setTransparency(true);
            effect.setLight(light);
            layoutTitle();
        } catch (IOException e) {
        }
    }

    private final void resetPlayerStats() {
        boostActive = false;
        gaugeX = 49;
        boostLevel = -14;
        bossHealth = 0;
        bossMaxHealth = 0;
        collectedCount = 0;
        animFrame2 = 0;
    }

    private final void loadEnergyBars(PackedResources res) {
        try {
            bannerImage2 = res.loadImage("/energybar.png");
            pickupIconsImage = res.loadImage("/pickupicons.png");
            bossEnergyBarImage = res.loadImage("/energybar_boss.png");
            badgeImage = res.loadImage("/scorebar.png");
        } catch (IOException e) {
        }
        // Places the bar's top one image height above y = 0, so it starts fully off the top edge;
        // a 12-pixel bar gives -12. This line needs bannerImage2 to have loaded.
        hudOffsetY = 0-bannerImage2.getHeight();
        // 220 is the height of the 176x220 offscreen buffer.
        hudBaseY = 220;
        resetPlayerStats();
    }

    private final void initMusic() {
        // A session reset only reloads music. Other state is reset through the separate reset
        // methods.
        loadMusic();
    }

    private final void loadTextImage(PackedResources res) {
        try {
            buttonImage = res.loadImage("/text.png");
        } catch (IOException e) {
        }
    }

    private final void loadLoadingImage(PackedResources res) {
        try {
            loadingImage = res.loadImage("/loading.png");
            logoTimer = 0;
        } catch (IOException e) {
        }
    }

    private final void loadPlayImage(PackedResources res) {
        try {
            logoImage = res.loadImage("/iplay.png");
            splashTimer = 0;
            stateCode = 25;
            // serviceRepaints blocks until the pending paint finishes, so the logo is on screen
            // before loading continues.
            repaint();
            serviceRepaints();
        } catch (IOException e) {
        }
    }

    private final void loadAppVersion() {
        // getAppProperty returns null when the descriptor has no MIDlet-Version attribute.
        appVersion = gameMidlet.getAppProperty("MIDlet-Version");
    }

    public final void loadAllResources() {
    	// png.pak holds the images and models.pak holds the models. Each loader below gets the
    	// archive that contains its files.
    	PackedResources nse = new PackedResources("/png.pak"); 
        // Runs first so the logo can appear before the slower loads below. Its repaint and
        // serviceRepaints paint it now, on this thread, rather than after this method returns.
        loadPlayImage(nse);
    	loadSettings();
    	PackedResources nse2 = new PackedResources("/models.pak"); 
        loadLoadingImage(nse);
        loadTextImage(nse);
        // Must come before anything reads the title position, because layoutTitle inside it reads
        // iconImage's height.
        loadMenuAssets(nse);
        // resetMenu points activeFigure at bossFigure, which is still null on the first call.
        // loadMenuScreens on the next line assigns both, so these two calls must stay in this
        // order.
        initScreenBuffer();
        loadMenuScreens(nse2);
        loadSoftkeys(nse);
        initTransforms();
        loadModels(nse2);
        loadHudImages(nse);
        loadEnergyBars(nse);
        loadPlayerModel(nse2);
        initPlayerEffect();
        loadBossPortraits(nse);
        resetStage();
        // initCamera aims at cameraPosition but does not create it, so it has to run after
        // cameraPosition exists.
        initCamera();
        initLight();
        initSpecialEffect();
        initLasers();
        initMissiles();
        initMusic();
        initBullets();
        initHighScores();
        initMines();
        initSpaceHoops();
        initWeb();
        loadAppVersion();
    }

    // Settings record: six flag/level bytes followed by the big-endian high score.
    public final void readState(byte[] data) {
        // Expects at least 10 bytes in the order saveState writes them. A shorter array throws
        // ArrayIndexOutOfBoundsException partway through, leaving the fields before it already
        // changed.
        musicEnabled = data[0] == 1;
        rumbleEnabled = data[1] == 1;
        // These three values come back sign-extended, so a level saved as 200 reads back as -56.
        campaignLevel = data[2];
        livesLeft = data[3];
        attempts = data[4];
        levelCleared = data[5] == 1;
        // Masking each byte with 255 stops sign extension before the shift, so the bytes 0, 1, 17,
        // 112 rebuild 70000 and the score round-trips through saveState.
        highScore = (data[6] & 255) << 24 | (data[7] & 255) << 16
                | (data[8] & 255) << 8 | (data[9] & 255);
    }

    public final byte[] saveState() {
        // Ten bytes in the same order readState reads them. campaignLevel, livesLeft and
        // attempts keep only their low 8 bits, so values above 127 do not survive a round trip
        // unchanged.
        byte[] data = new byte[] { musicEnabled ? (byte) 1 : (byte) 0,
                rumbleEnabled ? (byte) 1 : (byte) 0,
                (byte) campaignLevel, (byte) livesLeft,
        		(byte) attempts, levelCleared ? (byte) 1 : (byte) 0,
                (byte) ((highScore & -16777216) >> 24),
                (byte) ((highScore & 16711680) >> 16),
                (byte) ((highScore & 65280) >> 8), (byte) (highScore & 255) };
        return data;
    }

    public GameScreen(MajorCarnage3DMidlet midlet) {
        this(midlet, true, 13);
        hitCount = 0;
        bgX = 0;
        currentArchive = null;
        imageArchive = null;
        dataStream = null;

        dpadDirection = 0;
        dpadHold = 0;
        actionKey = 0;
        
        new Command(" ", Command.OK, 1);
        new Command(" ", Command.CANCEL, 2);
        gameMidlet = midlet;
        random = new Random();
        stateCode = 25;
        campaignLevel = 1;
        score2 = 0;
        musicEnabled = false;
        rumbleEnabled = true;
        livesLeft = 3;
        attempts = 1;
        lastKeyTime = System.currentTimeMillis();
        ammo = 0;
        suspended = false;
        cheatToggled = false;
    }
}
