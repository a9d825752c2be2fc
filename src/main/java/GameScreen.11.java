import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas. Each frame, updateState2 dispatches on stateCode, and most per-frame behavior
 * is picked by that value.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{

    public int frameDelay;
    public boolean stageReady;
    public volatile boolean running;
    public Hashtable resources;
    public Hashtable actionTableCache;
    public int campaignLevel;
    public int comboCount3;
    public int attempts;
    public boolean paused;
    public int highScore;
    public int splashTimer;
    public int logoTimer;
    public int hitCount;
    public int bgX;
    public PackedResources currentArchive;
    public PackedResources imageArchive;
    public DataInputStream dataStream;
    public int bgY;
    public int energy;
    public String[] highScoreNames;
    public int[] highScoreValues;
    public String message;
    public int charIndex;
    public int ammo2;
    public int animPhase;
    public int scrollOffset;
    public int textLine;
    public int textLineCount;
    public int pageIndex;
    public int pageCount;
    public int keyDelay;
    public int keyRepeat;
    public Image hudImage;
    public int hudX;
    public int hudY;
    public int scoreX;
    public int scoreY;
    public int menuX;
    public int menuY;
    public int menuItem;
    public int cameraTimer;
    public int cameraZ;
    public int bonusTimer;
    public int bonusCount;
    public Figure activeFigure;
    public Figure endFigure;
    public Figure deathFigure;
    public int menuScreen;
    public int targetScreen;
    public int menuCursor;
    public int panelOffset;
    public int panelTimer;
    public int panelStep;
    public int bannerY;
    public Image backgroundImage3;
    public int menuState;
    public int selectedItem;
    public boolean abortEnabled;
    /**
     * Current state of the updateState2 state machine. Negative and positive values both select
     * states, and several values share a branch.
     */
    public int stateCode;
    public int previousState;
    public Image flashImage;
    public Effect3D impactEffect;
    public Image backgroundImage2;
    public int hudOffsetY;
    public int hudBaseY;
    public int hudWidth;
    public int hudHeight;
    public int hudFrame;
    public Figure animatedFigure;
    public Figure accessoryFigure;
    public int bodyType;
    public ActionTable actionTable;
    public int aimX;
    public int aimY;
    public AffineTrans bodyTransform;
    public AffineTrans jetpackTransform;
    public int cameraDistance;
    public int aimZ;
    public int burstCount;
    public boolean bodyVisible;
    public Vector3D playerPosition;
    public Vector3D playerDirection;
    public int barWidth;
    public int aimAngle;
    public int aimPitch;
    public int aimYaw;
    public int score2;
    public Figure dropFigure;
    public AffineTrans dropTransform;
    public int dropTimer;
    public boolean animating;
    public int superCount;
    public int[] objectTypes;
    public Figure[] objectFigures;
    public ActionTable[] objectActions;
    public int[] objectRadii;
    public int[] objectHeights;
    public int[] frameTicks;
    public int[] frameIndex;
    public AffineTrans[] transforms;
    public int[] objectStates;
    public int[] objectPhases;
    public int[] hitCounts;
    public int[] states;
    public int[] health;
    public Vector3D[] objectPositions;
    public boolean[] objectActive;
    public boolean[] active;
    public int[] angleY2;
    public int[] angleX2;
    public int[] angleZ2;
    public int[] objectScales;
    public int[] objectSpeeds;
    public int[] objectDelays;
    public Figure pillarFigure;
    public Vector3D gridOrigin;
    public AffineTrans[][] gridTransforms;
    public int gridScrollX;
    public int gridScrollZ;
    public int gridCols;
    public int gridRows;
    public int gridSpacing;
    public int touchAction;
    public int menuKey;
    public int actionKey;
    /**
     * Used at exit to call destroyApp and notifyDestroyed.
     */
    public MajorCarnage3DMidlet gameMidlet;

    /**
     * Runs one frame for the current stateCode. A branch that switches to a state which must act
     * at once calls itself again with the same elapsed value, so the new state runs in the same
     * frame.
     */
    public final void updateState2(int elapsed)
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
                menuScreen = 3;
                panelTimer = 0;
                clearKeys();
                updateState2(elapsed);
                return;

            case 0:
            case 21:
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updateGroundTiles(elapsed);
                updateState(elapsed);
                updateTextPagesBack(elapsed);
                updateRumble(elapsed);
                return;

            case 1:
                // Key 10 pauses. previousState remembers state 1 so the pause menu in state 9 can
                // return here. bannerY and the panel fields are reset so the pause panel slides in
                // from its start.
                if(actionKey == 10)
                {
                    previousState = stateCode;
                    stateCode = 9;
                    menuScreen = 10;
                    targetScreen = 10;
                    activeFigure = deathFigure;
                    panelTimer = 0;
                    panelStep = 0;
                    panelOffset = 0;
                    bannerY = 220;
                    clearKeys();
                    updateState2(elapsed);
                    return;
                }
                // Key 9 only aborts when abortEnabled is set. It moves to state 4, which keeps the
                // world moving with no player updates.
                if(abortEnabled && actionKey == 9)
                {
                    stateCode = 4;
                    return;
                }
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updateState(elapsed);
                updateGroundTiles(elapsed);
                updateEntities(elapsed);
                updateCoins(elapsed);
                updateSparks(elapsed);
                updateDebris(elapsed);
                updateHomingMissiles(elapsed);
                updateRotation(elapsed);
                updateWings(elapsed);
                updateRings(elapsed);
                updateHud(elapsed);
                updateRocks(elapsed);
                slideMenuPanel(elapsed);
                updateRumble(elapsed);
                updateObjects(elapsed);
                checkCollisions(elapsed);
                checkShotHits(elapsed);
                collectItems(elapsed);
                hitTraps(elapsed);
                collectOrbs(elapsed);
                checkGoal(elapsed);
                return;

            case 2:
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updateSparks(elapsed);
                updateCoins(elapsed);
                updateDebris(elapsed);
                updateHomingMissiles(elapsed);
                updateState(elapsed);
                updateRotation(elapsed);
                updateObjects(elapsed);
                checkCollisions(elapsed);
                checkShotHits(elapsed);
                return;

            // State 3 is passed through once per death. Each pass uses up one of comboCount3, and
            // the branch always leaves state 3 before returning.
            case 3:
                comboCount3--;
                if(comboCount3 == 0)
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
                        // Back to the title. Once paused has been set by clearing a level, the
                        // restart begins at level 2 instead of level 1.
                        stateCode = -1;
                        comboCount3 = 3;
                        attempts = 1;
                        if(paused)
                            campaignLevel = 2;
                        else
                            campaignLevel = 1;
                        highScore = 0;
                        saveSettings();
                        layoutTitle();
                        resetPlayerStats();
                        resetHero();
                        resetCombos();
                        resetSpecialEffect();
                        resetLasers();
                        resetMissiones();
                        resetHudStatus();
                        clearStage();
                        resetEnemies();
                        resetSpaceHoops();
                        resetExtras();
                        return;
                    }
                    // Attempts remain, so state 23 shows the end screen using endFigure. That
                    // screen decides how play goes on.
                    stateCode = 23;
                    menuScreen = 11;
                    targetScreen = 11;
                    activeFigure = endFigure;
                    panelTimer = 0;
                    panelStep = 0;
                    panelOffset = 0;
                    updateState2(elapsed);
                    return;
                }
                // Respawn. Z is set after resetHero, because resetHero places the player at 24576.
                stateCode = 5;
                resetHero();
                playerPosition.setZ(2688);
                resetCombos();
                resetSpecialEffect();
                resetLasers();
                resetMissiones();
                resetHudStatus();
                resetEnemies();
                resetSpaceHoops();
                resetHudLayout();
                dropTimer = 0;
                updateState2(elapsed);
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
                updateState(elapsed);
                updateRotation(elapsed);
                updateWings(elapsed);
                updateRings(elapsed);
                updateRocks(elapsed);
                return;

            case 5:
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updateState(elapsed);
                updateRotation(elapsed);
                updateRumble(elapsed);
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
                updateRumble(elapsed);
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
                updateRings(elapsed);
                updateRocks(elapsed);
                updateHud(elapsed);
                clearKeys();
                return;

            case 11:
                updateCamera(elapsed);
                updateState(elapsed);
                updateNameEntry(elapsed);
                slideMenuPanel(elapsed);
                updateHud(elapsed);
                return;

            case 12:
                updateCamera(elapsed);
                updateState(elapsed);
                updateTextPagesBack(elapsed);
                slideMenuPanel(elapsed);
                updateHud(elapsed);
                // Any of the three accept inputs returns to the title. The reset here also clears
                // bullets and mines where the state 3 reset clears enemies.
                if(actionKey == 7 || touchAction == 4 || menuKey == 6)
                {
                    stateCode = -1;
                    comboCount3 = 3;
                    attempts = 1;
                    if(paused)
                        campaignLevel = 2;
                    else
                        campaignLevel = 1;
                    highScore = 0;
                    saveSettings();
                    layoutTitle();
                    resetPlayerStats();
                    resetHero();
                    resetCombos();
                    resetSpecialEffect();
                    resetLasers();
                    resetMissiones();
                    resetHudStatus();
                    clearStage();
                    resetBullet();
                    resetMine();
                    resetSpaceHoops();
                    resetHudLayout();
                    resetExtras();
                }
                clearKeys();
                return;

            // A level is cleared. score2 is folded into highScore before any high-score check.
            case 13:
                highScore += score2;
                // Levels below 6 go on. Level 6 and above end the campaign.
                if(campaignLevel < 6)
                {
                    // For the bonus stage, the next level number is saved, but campaignLevel
                    // itself stays the same while the bonus stage loads in state 17.
                    if(isCurrentSelection())
                    {
                        campaignLevel++;
                        paused = true;
                        saveSettings();
                        campaignLevel--;
                        hitCount = 0;
                        bonusTimer = 0;
                        bonusCount = 0;
                        stateCode = 17;
                    } else
                    {
                        // Otherwise the next level is saved and kept, and loading starts in state
                        // 8.
                        campaignLevel++;
                        paused = true;
                        saveSettings();
                        hitCount = 0;
                        stateCode = 8;
                        // Reaching level 2 through this path starts a fresh run: score,
                        // comboCount3 and attempts go back to their starting values.
                        if(campaignLevel == 2)
                        {
                            highScore = 0;
                            comboCount3 = 3;
                            attempts = 1;
                        }
                    }
                    resetCombos();
                    resetSpecialEffect();
                    resetLasers();
                    resetMissiones();
                    resetHudStatus();
                    resetHero();
                    clearStage();
                    clearKeys();
                    resetBullet();
                    resetMine();
                    resetSpaceHoops();
                    resetHudLayout();
                    resetExtras();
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
                comboCount3 = 3;
                attempts = 1;
                if(paused)
                    campaignLevel = 2;
                else
                    campaignLevel = 1;
                highScore = 0;
                saveSettings();
                layoutTitle();
                resetPlayerStats();
                resetHero();
                resetCombos();
                resetSpecialEffect();
                resetLasers();
                resetMissiones();
                resetHudStatus();
                clearStage();
                clearKeys();
                resetBullet();
                resetMine();
                resetSpaceHoops();
                resetHudLayout();
                resetExtras();
                return;

            case 14:
                updateCamera(elapsed);
                updateTextPages(elapsed);
                updateHud(elapsed);
                clearKeys();
                return;

            // Play resumes in state 1 once isStateActive reports true. Until then the player and
            // text pages keep animating.
            case 15:
                if(isStateActive())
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
                    previousState = stateCode;
                    stateCode = 9;
                    menuScreen = 10;
                    targetScreen = 10;
                    activeFigure = deathFigure;
                    panelTimer = 0;
                    panelStep = 0;
                    panelOffset = 0;
                    bannerY = 220;
                    clearKeys();
                    updateState2(elapsed);
                    return;
                }
                if(abortEnabled && actionKey == 9)
                {
                    stateCode = 22;
                    return;
                }
                updatePlayerTransform(elapsed);
                updateCamera(elapsed);
                updateState(elapsed);
                updateGroundTiles(elapsed);
                updateBoss(elapsed);
                updateState(elapsed);
                updateDebris(elapsed);
                updateHud(elapsed);
                slideMenuPanel(elapsed);
                updateRumble(elapsed);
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
                    showMenu(0);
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
                        ((MIDlet) gameMidlet).notifyDestroyed();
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
                stageReady = false;
                releaseResources();
                hitCount = 0;
                clearCaches();
                releaseResources2();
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
                        flashImage = imageArchive.loadImage(imageName);
                    else
                        flashImage = null;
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
                    backgroundImage3 = imageArchive.loadImage(dataStream.readUTF());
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
                prepareLevel();
                // The stage start position is set after prepareLevel and overrides resetHero's Z.
                playerPosition.setZ(2688);
                resetCombos();
                resetSpecialEffect();
                resetLasers();
                resetMissiones();
                resetHudStatus();
                resetEnemies();
                resetSpaceHoops();
                resetHudLayout();
                resetExtras();
                score2 = 0;
                bannerY = 220;
                // The HUD panel starts fully above the screen, one image height up, so it can
                // slide in. This needs backgroundImage2 to be loaded already.
                hudOffsetY = 0 - backgroundImage2.getHeight();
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
                stageReady = true;
                updateState2(elapsed);
                clearKeys();
                break;
        }
        return true;
    }
    
    /**
     * Drops every per-stage image, model and object array. The next load step fills them again.
     */
    private final void releaseResources2()
    {
        flashImage = null;
        backgroundImage3 = null;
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
     * Puts the player back at the default start: Z 24576, aim Y 21, body type 9 and dropTimer
     * 1000. bodyTransform, jetpackTransform and playerPosition must already exist, which
     * initTransforms ensures.
     */
    private final void resetHero()
    {
        bodyTransform.setIdentity();
        jetpackTransform.setIdentity();
        // 4096 is 1.0 in MascotCapsule fixed point, so this is a unit vector along +Z. A new
        // vector is allocated, while playerPosition is reused in place.
        playerDirection = new Vector3D(0, 0, 4096);
        playerPosition.setX(0);
        playerPosition.setY(1112);
        playerPosition.setZ(24576);
        cameraDistance = 18000;
        barWidth = 50;
        bodyType = 9;
        bodyVisible = true;
        dropTimer = 1000;
        animating = false;
        aimX = 0;
        aimY = 21;
        aimZ = 0;
        burstCount = 0;
        aimAngle = 0;
        aimPitch = 0;
        aimYaw = 0;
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
        bodyTransform = new AffineTrans();
        jetpackTransform = new AffineTrans();
        playerPosition = new Vector3D();
        dropTransform = new AffineTrans();
        dropTransform.setIdentity();
        resetHero();
    }
    
    /**
     * Clears the grid scroll and drops the pillar model. gridTransforms is left in place.
     */
    private final void clearStage()
    {
        gridScrollX = 0;
        gridScrollZ = 0;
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
}
