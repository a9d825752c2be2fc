import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable,
        CommandListener {

    public int screenState;
    public boolean initialized;
    public volatile boolean running;
    public Hashtable textureCache;
    public Hashtable figureCache;
    public boolean musicEnabled;
    public boolean musicEnabled2;
    public int campaignLevel;
    public int comboCount3;
    public int attempts;
    public boolean paused;
    public int highScore;
    public String appVersion;
    public Image logoImage;
    public int counter;
    public Image loadingImage;
    public int bufferCount;
    public Image buttonImage;
    public int hitCount;
    public int bgX;
    public PackedResources currentArchive;
    public PackedResources imageArchive;
    public DataInputStream dataStream;
    public int loadProgress;
    public int menuSelection;
    public int menuItemCount;
    public int menuScroll;
    public int menuTimer;
    public Image backgroundImage;
    public Image iconImage;
    public int elapsedTicks;
    public int combo;
    public int bonus;
    public int titleTimer;
    public Effect3D effect;
    public Figure heroFigure;
    public ActionTable heroActions;
    public AffineTrans cameraTransform;
    public int droidDelay;
    public int droidTimer;
    public Effect3D playerEffect;
    public int droidState;
    public String[] bodyPages;
    public int pageIndex;
    public Image speakerImage;
    public int lineIndex;
    public int charIndex;
    public int textTimer;
    public int textOffset;
    public String footer;
    public int footerTimer;
    public int footerOffset;
    public Image admiralPortrait;
    public Image carnagePortrait;
    public int bonusCounter;
    public int bonusTimer;
    public int bonusValue;
    public int bonusX;
    public int bonusY;
    public Figure activeFigure;
    public Figure bossFigure;
    public Figure menuFigure;
    public Figure endFigure;
    public Figure deathFigure;
    public AffineTrans menuTransform;
    public int lives;
    public int shownLives;
    public int jumpTimer;
    public int actionTimer;
    public int bossKillCount;
    public int displayedItem;
    public int phaseCount;
    public Image offscreenImage;
    public boolean canContinue;
    public Image backgroundImage2;
    public int bannerY;
    public Image fadeImageB;
    public Image enemyImage;
    public Image deadImage;
    public Image alertImage;
    public Image cursorImage;
    public Image jumpImage;
    public Image arrowImage;
    public Image boostImage;
    public Image barImage;
    public Image bonusLevelImage;
    public Image bossBattleImage;
    public Image finalBattleImage;
    public Image activeImage;
    public int animFrame;
    public long lastKeyTime;
    public int ammo;
    public boolean suspended;
    public boolean resumePending;
    public int introTimer;
    public int frameTime;
    public RandomSource random;
    public FigureLayout figureLayout;
    public Image bannerImage2;
    public Image gaugeFrame;
    public Image bossEnergyBarImage;
    public Image badgeImage;
    public int hudOffsetY;
    public int hudBaseY;
    public boolean cheatToggled;
    public int delayA;
    public int delayB;
    public int gaugeX;
    public int boostLevel;
    public int comboCount2;
    public int focusedItem;
    public int animFrame2;
    public Vector3D cameraPosition;
    public int score;
    public int activePickups;
    public int endIndex;
    public int activeCount;
    public int[] objectTypes;
    public int[] frameTicks;
    public int[] frameIndex;
    public int[] objectStates;
    public int[] objectPhases;
    public int[] hitCounts;
    public int[] states;
    public int[] health;
    public int[] objectDelays;
    public Figure[] altPartFigures;
    public AffineTrans[] altPartTransforms;
    public Vector3D[] altPartPositions;
    public int[] effectTimers;
    public int[] effectFrames;
    public boolean[] effectActive;
    public Effect3D deathEffect;
    public Figure armorFigure;
    public AffineTrans[] armorTrans;
    public Vector3D[] debrisPositions;
    public Vector3D[] debrisVelocities;
    public boolean[] debrisActive;
    public Figure capFigure;
    public AffineTrans[] capTrans;
    public Vector3D[] homingPositions;
    public Vector3D[] homingDirections;
    public boolean[] capVisible;
    public int[] homingTargets;
    public Figure enemyLaserModel;
    public AffineTrans[] enemyLaserTransforms;
    public Vector3D[] coinPositions;
    public Vector3D[] enemyLaserVelocities;
    public boolean[] enemyLaserActive;
    public Figure bootFigure;
    public AffineTrans[] backpackTrans;
    public Vector3D[] minePositions;
    public boolean[] bootVisible;
    public Figure backpackFigure;
    public AffineTrans[] bootTrans;
    public Vector3D[] bulletPositions;
    public Vector3D[] bulletVelocities;
    public boolean[] backpackVisible;
    public Figure propFigure;
    public AffineTrans[] propTrans;
    public Vector3D[] orbPositions;
    public int[] orbOffsetX;
    public int[] orbOffsetY;
    public boolean[] orbActive;
    public boolean[] orbVisible;
    public Figure crateFigure;
    public Figure barrelFigure;
    public Figure crystalFigure;
    public Figure lifeIconModel;
    public Figure bridgeFigure;
    public int[] bridgeTimers;
    public AffineTrans[] bridgeTransforms;
    public Vector3D[] bridgePositions;
    public boolean[] bridgeActive;
    public int currentState;
    public int activeSubState;
    public int dpadDirection;
    public int dpadHold;
    public int actionKey;
    public Vector3D cameraPosition2;
    public AffineTrans cameraTransform3;
    public Vector3D axisX;
    public Vector3D axisY;
    public Vector3D axisZ;
    public MajorCarnage3DMidlet gameMidlet;

    private final void loadPickupModels(PackedResources res) {
        crateFigure = getFigure(res, "/threewaylaser.mbac", "/texture_3.bmp");
        barrelFigure = getFigure(res, "/missileicon.mbac", "/texture_3.bmp");
        crystalFigure = getFigure(res, "/homingmissileicon.mbac", "/texture_3.bmp");
        lifeIconModel = getFigure(res, "/life.mbac", "/texture_3.bmp");
        bridgeFigure = getFigure(res, "/shield-icon.mbac", "/texture_3.bmp");
    }

    private final void resetBullets() {
        currentState = 0;
        activeSubState = 0;
        // The bound 2 must match the array sizes set in initBullets.
        for (int idx = 0; idx < 2; idx++) {
            bridgeTransforms[idx].setIdentity();
            bridgeActive[idx] = false;
        }
    }

    /**
     * Allocates the two slots once. resetBullets reuses these same objects, so it must never run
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
        resetBullets();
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
        propFigure = getFigure(res, "/spacehoop.mbac", Loading.hoopTexture);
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
            backpackTrans[idx].setIdentity();
            bootVisible[idx] = false;
        }
    }

    private final void loadMineModel(PackedResources res) {
        bootFigure = getFigure(res, "/mines.mbac", Loading.mineTexture);
    }

    private final void initMines() {
        backpackTrans = new AffineTrans[6];
        bootVisible = new boolean[6];
        minePositions = new Vector3D[6];
        for (int idx = 0; idx < 6; idx++) {
            backpackTrans[idx] = new AffineTrans();
            minePositions[idx] = new Vector3D();
        }
        resetMines();
    }

    private final void resetWeb() {
        for (int idx = 0; idx < 1; idx++) {
            bootTrans[idx].setIdentity();
            backpackVisible[idx] = false;
        }
    }

    private final void loadWebModel(PackedResources res) {
        backpackFigure = getFigure(res, "/web.mbac", "/texture_3.bmp");
    }

    private final void initWeb() {
        bootTrans = new AffineTrans[1];
        backpackVisible = new boolean[1];
        bulletPositions = new Vector3D[1];
        bulletVelocities = new Vector3D[1];
        for (int idx = 0; idx < 1; idx++) {
            bootTrans[idx] = new AffineTrans();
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
            enemyLaserActive[idx] = false;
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
        enemyLaserActive = new boolean[6];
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
        activeImage = null;
    }

    private final void loadHudImages(PackedResources res) {
        try {
            // An IOException skips every remaining load in this block and leaves those images
            // null. resetHudStatus still runs afterwards.
            fadeImageB = res.loadImage("/ready.png");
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
        endIndex = activeCount;
        focusedItem = 0;
        // activeCount must not exceed the length of objectTypes or of any per-object array written
        // below.
        for (int idx = 0; idx < activeCount; idx++) {
            switch (objectTypes[idx]) {
            // Each type 6 object adds one to focusedItem and restarts its delay at 2500.
            case 6:
                objectDelays[idx] = 2500;
                focusedItem++;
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

    private final void resetCounter() {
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
        droidState = 1;
        droidDelay = 30;
        droidTimer = 0;
        bodyPages = null;
        charIndex = 0;
        lineIndex = 0;
        textOffset = 0;
        speakerImage = null;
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
            backgroundImage2 = res.loadImage("/softkeys.png");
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

    private final void resetHero() {
        // lives and shownLives both restart at 3, so the displayed count matches the real one.
        lives = 3;
        shownLives = 3;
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
        resetHero();
    }

    private final void layoutTitle() {
        combo = 0;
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
        cheatToggled = false;
        gaugeX = 49;
        boostLevel = -14;
        delayA = 0;
        delayB = 0;
        comboCount2 = 0;
        animFrame2 = 0;
    }

    private final void loadEnergyBars(PackedResources res) {
        try {
            bannerImage2 = res.loadImage("/energybar.png");
            gaugeFrame = res.loadImage("/pickupicons.png");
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

    private final void resetSession() {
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
            bufferCount = 0;
        } catch (IOException e) {
        }
    }

    private final void loadPlayImage(PackedResources res) {
        try {
            logoImage = res.loadImage("/iplay.png");
            counter = 0;
            introTimer = 25;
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
        // resetHero points activeFigure at bossFigure, which is still null on the first call.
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
        resetSession();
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
        musicEnabled2 = data[1] == 1;
        // These three values come back sign-extended, so a level saved as 200 reads back as -56.
        campaignLevel = data[2];
        comboCount3 = data[3];
        attempts = data[4];
        paused = data[5] == 1;
        // Masking each byte with 255 stops sign extension before the shift, so the bytes 0, 1, 17,
        // 112 rebuild 70000 and the score round-trips through saveState.
        highScore = (data[6] & 255) << 24 | (data[7] & 255) << 16
                | (data[8] & 255) << 8 | (data[9] & 255);
    }

    public final byte[] saveState() {
        // Ten bytes in the same order readState reads them. campaignLevel, comboCount3 and
        // attempts keep only their low 8 bits, so values above 127 do not survive a round trip
        // unchanged.
        byte[] data = new byte[] { musicEnabled ? (byte) 1 : (byte) 0,
                musicEnabled2 ? (byte) 1 : (byte) 0,
                (byte) campaignLevel, (byte) comboCount3,
        		(byte) attempts, paused ? (byte) 1 : (byte) 0,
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
        random = new RandomSource();
        introTimer = 25;
        campaignLevel = 1;
        score = 0;
        musicEnabled = false;
        musicEnabled2 = true;
        comboCount3 = 3;
        attempts = 1;
        lastKeyTime = System.currentTimeMillis();
        ammo = 0;
        suspended = false;
        resumePending = false;
    }

}
