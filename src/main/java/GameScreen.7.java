import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * The screen holds one enemy per index across parallel arrays (state, positions, timers,
 * transforms and the rest). Each update method reads and writes only slot i. The arrays must all
 * be long enough for every i passed in.
 */
public final class GameScreen extends GameCanvas implements
        Runnable, CommandListener {

    public        int    mode;

    /**
     * Volatile, so a write made on one thread is seen by other threads without locking.
     */
    public volatile boolean   running;

    public Hashtable          resources;

    public boolean            paused;

    public Player[]           sounds;

    public        int    counter;
    public        int    bufferCount;
    public        int    hitCount;
    public        int    animPhase;
    public        int    elapsedTicks;
    public        int    multiplier;
    public        int    energy;
    public        int    gaugePhase;
    public        int    barOffset;
    public        int    charIndex;
    public        int    combo;
    public        int    spawnCount;
    public        int    bgX;
    public        int    bgY;

    public Image  bossBattleImage;
    public Image  activeImage;
    public int        animFrame;
    public        int    phase;

    // enlarge/shrink flag
    public        boolean    boostActive;
    public        int    delayA;
    public        int    delayB;

    public int                  cameraDistance;
    public Vector3D             playerPos;
    public int                  score2;

    public int[]                frameTicks; // per-enemy animation counter
    public int[]                frameIndex; // per-enemy frame cycle number
    public AffineTrans[]        transforms;
    public int[]                objectAnimationStates;
    public int[]                objectPhases;
    public int[]                health3;
    public int[]                state;
    public int[]                health;
    public Vector3D[]           objectPositions;
    public boolean[]            objectActive;
    public boolean[]            active;
    public int[]                angleY2; // Y-axis rotation (animation)
    public int[]                angleX2; // X-axis rotation (animation)
    public int[]                angleZ2; // Z-axis rotation (animation)
    public int                  bridgeStep;

    /**
     * A quarter turn in AffineTrans angle units, where 4096 is a full turn. It also serves as the
     * turn rate: one quarter turn per 1000 deltaT.
     */
    private static final int     ENEMY_ANGLE_Y   = 1024;
    private static final int     ENEMY_INIT_Z    = -11800;
    private static final int     PLAYER_Z_START  = 12288;
    private static final int     PLAYER_WORLD_Z  = 8192;
    /**
     * C, D and F use both limits: one is the shot interval, the other the length of the firing
     * burst.
     */
    private static final int     ENEMY_C_TRACK_TICKS = 99;
    private static final int     ENEMY_A_TRACK_TICKS = 200;
    private static final int     ENEMY_BOSS_RISE_SPEED       = 11800;
    private static final int     BOSS_INITIAL_DELAY = 1000;
    private static final int     DELAY_DURATION     = 10;

    private final void updateEnemyA(int deltaT, int i){
        // defeated: switch music, award points and end the stage
        if(health[i] <= 0 && state[i] != 5){
            state[i] = 5;
            objectAnimationStates[i] = 0;
            stopMusic(1);
            playMusic(3);
            score2 +=5000;
            // bridgeStep always gets the same amount as score2.
            bridgeStep +=  5000; 
            phase =4;
            return;
        }
        animateSpecial(deltaT, i);

        // States 2 and 4 have no case here, so nothing in this method moves them on.
        switch(state[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
                boostActive    = true;
                delayA    = BOSS_INITIAL_DELAY;
                delayB     = BOSS_INITIAL_DELAY;
                activeImage = bossBattleImage;
                animFrame = 0;
            }
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_WORLD_Z, 2);
            break;

        case 1:

            steerTowardTargetXY(deltaT, i, 4000, 9400, -9400, 16048, 3160);
            objectPhases[i]=objectPhases[i]+deltaT;
            // The timer keeps running while phase is not 1, but the transition waits. If the time
            // has already passed, the transition happens on the first update back in phase 1.
            if (phase == 1) {
                if(objectPhases[i]>2000){
                    state[i]    = 2;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                    frameIndex[i]  = 61;
                }
            }
            break;

        case 3:
            objectAnimationStates[i]=objectAnimationStates[i]+deltaT;
            if (phase == 1) {
                if(objectAnimationStates[i]>300){
                    Vector3D v = null;
                    // The aim runs from the muzzle offset, not the body centre. The offsets in the
                    // vector must match the ones given to spawnEnemyShot.
                    v = new Vector3D(playerPos.getX()-(objectPositions[i].getX()-3385), playerPos.getY()-(objectPositions[i].getY()+733), playerPos.getZ()-(objectPositions[i].getZ()-785));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()-3385, objectPositions[i].getY()+733, objectPositions[i].getZ()-785, v);
                    v.set(playerPos.getX()-(objectPositions[i].getX()+3691), playerPos.getY()-(objectPositions[i].getY()+516), playerPos.getZ()-(objectPositions[i].getZ()-803));
                    spawnEnemyShot(objectPositions[i].getX()+3691, objectPositions[i].getY()+516, objectPositions[i].getZ()-803, v);
                    objectAnimationStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (phase == 1) {
                if(objectPhases[i]>1000){
                    state[i]    = 4;
                    objectAnimationStates[i] = 0;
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

    private final void advanceFrame2(int deltaT, int i)
    {
        int speed;
        switch (state[i]) {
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
                    state[i] = 1;
                }
            }
            break;
        default:
            break;
        }
    }

    private final void updateEnemyB(int deltaT, int i){

        // defeated: switch music, award points and end the stage
        if(health[i] <= 0 && state[i] != 5){
            state[i] = 5;
            objectAnimationStates[i] = 0;
            stopMusic(1);
            playMusic(3);
            score2 +=7500;
            bridgeStep +=  7500; 
            phase =4;  
            return;
        }

        // Runs before the switch, so a state change made by the animation (6 to 1) is acted on in
        // this update.
        advanceFrame2(deltaT, i);
        switch(state[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
                boostActive    = true;
                // B's delays are 10 * 30 = 300, against 1000 for A.
                delayA    = DELAY_DURATION * 30;
                delayB     = DELAY_DURATION * 30;
                activeImage = bossBattleImage;
                animFrame = 0;
            }
            // A and B stop at PLAYER_WORLD_Z. The other enemies stop at PLAYER_Z_START.
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_WORLD_Z, 1);
            break;

        case 1:
        case 6:

            steerTowardTargetXY(deltaT, i, 4000, 9400, -9400, 16048, 3160);
            objectAnimationStates[i]=objectAnimationStates[i]+deltaT;
            if (phase == 1) {
                if(objectAnimationStates[i]>500){
                    Vector3D v = null;
                    v = new Vector3D(playerPos.getX()-objectPositions[i].getX(), playerPos.getY()-(objectPositions[i].getY()-1600), playerPos.getZ()-(objectPositions[i].getZ()-600));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()+0, objectPositions[i].getY()-1600, objectPositions[i].getZ()-600, v);
                    objectAnimationStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (phase == 1) {
                // After more than 4000 of cruising, B begins the half turn of state 2 and restarts
                // its frames at 0.
                if(objectPhases[i]>4000){
                    state[i]    = 2;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                    health3[i]=0;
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
                state[i]    = 3;
                frameIndex[i] = 20;
                objectAnimationStates[i] = 0;
                objectPhases[i]    = 0;
                health3[i]=0;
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
            objectAnimationStates[i]=objectAnimationStates[i]+deltaT;
            if (phase == 1) {
                if(objectAnimationStates[i]>400){
                    // objectPhases serves here as a spark index from 0 to 5, walking six points
                    // around the body. Its timer role passes to health3.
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
                    objectAnimationStates[i] = 0;
                }
            }
            // In this enemy health3 is a plain timer, zeroed on every state change. Passing 3000
            // ends the spark volley.
            health3[i]=health3[i]+deltaT;
            if (phase == 1) {
                if(health3[i]>3000){
                    state[i]    = 4;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                    health3[i]  = 0;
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
                state[i]    = 1;
                objectAnimationStates[i] = 0;
                objectPhases[i]    = 0;
                health3[i]=0;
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

    private final void updateEnemyC(int deltaT, int i){

        advanceFrameReverse(deltaT, i);
        switch(state[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
            }
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_Z_START, 1);
            break;

        case 1:
            objectPhases[i]=objectPhases[i]+deltaT;
            if (phase == 1) {
                if(objectPhases[i]>1000){
                    state[i]    = 2;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            // health3 is the row index into anchorsD and must stay below anchorsD.length, which is
            // passed in alongside it.
            approachTarget(deltaT, i, new Vector3D(EnemyPaths.anchorsD[health3[i]][0], EnemyPaths.anchorsD[health3[i]][1], EnemyPaths.anchorsD[health3[i]][2]), EnemyPaths.anchorsD.length, 3, 6000);
            break;

        case 2:

            objectAnimationStates[i]=objectAnimationStates[i]+deltaT;
            if (phase == 1) {
                // With deltaT 50, shots leave at 100 and 200, and the return to state 1 comes at
                // 250. Each burst is therefore two shots.
                if(objectAnimationStates[i]>ENEMY_C_TRACK_TICKS){
                    Vector3D v = null;
                    v = new Vector3D(playerPos.getX()-(objectPositions[i].getX()-3385), playerPos.getY()-(objectPositions[i].getY()+733), playerPos.getZ()-(objectPositions[i].getZ()-785));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()-3385, objectPositions[i].getY()+733, objectPositions[i].getZ()-785, v);
                    objectAnimationStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (phase == 1) {
                if(objectPhases[i]>ENEMY_A_TRACK_TICKS){
                    state[i]    = 1;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            approachTarget(deltaT, i, new Vector3D(EnemyPaths.anchorsD[health3[i]][0], EnemyPaths.anchorsD[health3[i]][1], EnemyPaths.anchorsD[health3[i]][2]), EnemyPaths.anchorsD.length, 3, 6000);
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

    private final void updateEnemyD(int deltaT, int i){

        advanceFrameUp(deltaT, i);
        switch(state[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
            }
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_Z_START, 1);
            break;

        case 1:
            objectPhases[i]=objectPhases[i]+deltaT;
            if (phase == 1) {
                if(objectPhases[i]>1000){
                    state[i]    = 2;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            // health3 indexes anchorsC here and must stay below anchorsC.length.
            approachTarget(deltaT, i, new Vector3D(EnemyPaths.anchorsC[health3[i]][0], EnemyPaths.anchorsC[health3[i]][1], EnemyPaths.anchorsC[health3[i]][2]), EnemyPaths.anchorsC.length, 3, 6000);
            break;

        case 2:

            objectAnimationStates[i]=objectAnimationStates[i]+deltaT;
            if (phase == 1) {
                if(objectAnimationStates[i]>ENEMY_C_TRACK_TICKS){
                    Vector3D v = null;
                    v = new Vector3D(playerPos.getX()-(objectPositions[i].getX()+0), playerPos.getY()-(objectPositions[i].getY()-1600), playerPos.getZ()-(objectPositions[i].getZ()-600));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()+0, objectPositions[i].getY()-1600, objectPositions[i].getZ()-600, v);
                    objectAnimationStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (phase == 1) {
                if(objectPhases[i]>ENEMY_A_TRACK_TICKS){
                    state[i]    = 1;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            approachTarget(deltaT, i, new Vector3D(EnemyPaths.anchorsC[health3[i]][0], EnemyPaths.anchorsC[health3[i]][1], EnemyPaths.anchorsC[health3[i]][2]), EnemyPaths.anchorsC.length, 3, 6000);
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

    private final void advanceAnimation(int deltaT, int i)
    {
        int speed;
        switch (state[i]) {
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
                    state[i]    = 3;
                    objectAnimationStates[i] = 0;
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
                    state[i]    = 1;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                    frameIndex[i]  = 1;
                }
            }
            break;
        default:
            break;
        }
    }

    private final void updateEnemyE(int deltaT, int i){

        // The animation ends states 2 (after frame 70) and 4 (below frame 61); the switch below
        // only starts them. Calling the animation first applies its transition in this update.
        advanceAnimation(deltaT, i);
        switch(state[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
            }
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_Z_START, 1);
            break;

        case 1:
            objectPhases[i]=objectPhases[i]+deltaT;
            if (phase == 1) {
                if(objectPhases[i]>1000){
                    state[i]    = 2;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                    frameIndex[i] = 61;
                }
            }
            // health3 indexes anchorsB here and must stay below anchorsB.length.
            approachTarget(deltaT, i, new Vector3D(EnemyPaths.anchorsB[health3[i]][0], EnemyPaths.anchorsB[health3[i]][1], EnemyPaths.anchorsB[health3[i]][2]), EnemyPaths.anchorsB.length, 5, 6000);
            break;

        case 2:
        case 4:
            approachTarget(deltaT, i, new Vector3D(EnemyPaths.anchorsB[health3[i]][0], EnemyPaths.anchorsB[health3[i]][1], EnemyPaths.anchorsB[health3[i]][2]), EnemyPaths.anchorsB.length, 5, 6000);
            break;

        case 3:
            objectAnimationStates[i]=objectAnimationStates[i]+deltaT;
            if (phase == 1) {
                if(objectAnimationStates[i]>100){
                    Vector3D v = null;
                    v = new Vector3D(playerPos.getX()-(objectPositions[i].getX()-3385), playerPos.getY()-(objectPositions[i].getY()+733), playerPos.getZ()-(objectPositions[i].getZ()-785));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()-3385, objectPositions[i].getY()+733, objectPositions[i].getZ()-785, v);
                    v.set(playerPos.getX()-(objectPositions[i].getX()+3691), playerPos.getY()-(objectPositions[i].getY()+516), playerPos.getZ()-(objectPositions[i].getZ()-803));
                    spawnEnemyShot(objectPositions[i].getX()+3691, objectPositions[i].getY()+516, objectPositions[i].getZ()-803, v);
                    objectAnimationStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (phase == 1) {
                if(objectPhases[i]>200){
                    state[i]    = 4;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                    frameIndex[i] = 70;
                }
            }
            // While firing, the enemy uses an approach value of 9000 instead of 6000.
            approachTarget(deltaT, i, new Vector3D(EnemyPaths.anchorsB[health3[i]][0], EnemyPaths.anchorsB[health3[i]][1], EnemyPaths.anchorsB[health3[i]][2]), EnemyPaths.anchorsB.length, 5, 9000);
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
    private final void updateEnemyF(int deltaT, int i){

        switch(state[i]){
        case 0:
            if(!objectActive[i]){
                objectActive[i] = true;
            }
            slideToZ(deltaT, i ,ENEMY_INIT_Z, PLAYER_Z_START, 1);
            break;

        case 1:
            objectPhases[i]=objectPhases[i]+deltaT;
            if (phase == 1) {
                if(objectPhases[i]>1000){
                    state[i]    = 2;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            // health3 indexes anchorsA here and must stay below anchorsA.length.
            approachTarget(deltaT, i, new Vector3D(EnemyPaths.anchorsA[health3[i]][0], EnemyPaths.anchorsA[health3[i]][1], EnemyPaths.anchorsA[health3[i]][2]), EnemyPaths.anchorsA.length, 3, 6000);
            break;

        case 2:

            objectAnimationStates[i]=objectAnimationStates[i]+deltaT;
            if (phase == 1) {
                if(objectAnimationStates[i]>ENEMY_C_TRACK_TICKS){
                    Vector3D v = null;
                    v = new Vector3D(playerPos.getX()-(objectPositions[i].getX()+0), playerPos.getY()-(objectPositions[i].getY()+0), playerPos.getZ()-(objectPositions[i].getZ()-3000));
                    v.unit();
                    spawnEnemyShot(objectPositions[i].getX()+0, objectPositions[i].getY()+0, objectPositions[i].getZ()-3000, v);
                    objectAnimationStates[i] = 0;
                }
            }
            objectPhases[i]=objectPhases[i]+deltaT;
            if (phase == 1) {
                if(objectPhases[i]>ENEMY_A_TRACK_TICKS){
                    state[i]    = 1;
                    objectAnimationStates[i] = 0;
                    objectPhases[i]    = 0;
                }
            }
            approachTarget(deltaT, i, new Vector3D(EnemyPaths.anchorsA[health3[i]][0], EnemyPaths.anchorsA[health3[i]][1], EnemyPaths.anchorsA[health3[i]][2]), EnemyPaths.anchorsA.length, 3, 6000);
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
            updateSpawner(objectPositions[i].getX(), objectPositions[i].getY(), objectPositions[i].getZ());
            spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(), objectPositions[i].getZ());
            return;
        }

        // fire once at the player on first update
        if (!objectActive[i]) {
            Vector3D v = null;
            v = new Vector3D(playerPos.getX()-objectPositions[i].getX(), playerPos.getY()-objectPositions[i].getY(), playerPos.getZ()-objectPositions[i].getZ());
            v.unit();
            spawnEnemyShot(objectPositions[i].getX(), objectPositions[i].getY(), objectPositions[i].getZ(), v);
            objectAnimationStates[i] = 0;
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
}
