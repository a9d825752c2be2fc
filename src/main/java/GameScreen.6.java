import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Game canvas whose per-object data lives in parallel arrays indexed by the same slot number.
 * Every array passed the same index must have at least that many entries.
 */
public final class GameScreen
  extends GameCanvas
  implements Runnable, CommandListener
{
  public int score;
  public volatile boolean running;
  public Hashtable resources;
  public boolean paused;
  public Player[] sounds;
  public int counter;
  public int bufferCount;
  public int currentLine;
  public int bulletCount;
  public Image bossBattleImage;
  public Image finalBattleImage;
  public Image activeImage;
  public int animFrame;
  public int phase;
  public RandomSource random;
  public boolean boostActive;
  public int delayA;
  public int delayB;
  public int cameraDistance;
  public Vector3D playerPos;
  public int score2;
  public int[] objectRadii;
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
  public AffineTrans[] armorTrans;
  public Vector3D[] debrisPositions;
  public Vector3D[] debrisVelocities;
  public boolean[] debrisActive;
  public AffineTrans[] enemyLaserTransforms;
  public Vector3D[] coinPositions;
  public Vector3D[] enemyLaserVelocities;
  public boolean[] coinActive;
  public int bridgeStep;
  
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
  private final void updateAttack(int paramInt1, int paramInt2)
  {
    // Death is checked before animation and state handling. It gives the reward, sets phase 4 and
    // parks the object in state 8, which no case handles, so later calls do nothing but animate.
    if (this.health[paramInt2] <= 0)
    {
      stopMusic(1);
      playMusic(3);
      this.score2 += 15000;
      this.bridgeStep += 15000;
      this.phase = 4;
      this.objectActive[paramInt2] = false;
      this.active[paramInt2] = false;
      this.states[paramInt2] = 8;
      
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
        this.delayA = 3000;
        this.delayB = 3000;
        this.activeImage = this.finalBattleImage;
        this.animFrame = 0;
      }
      slideToZ(paramInt1, paramInt2, -11800, 12288, 1);
      
      break;
    case 1: 
      steerTowardTargetX(paramInt1, paramInt2, 2000, 7000, -7000);
      this.objectPhases[paramInt2] += paramInt1;
      // The timer keeps counting while phase is not 1, so the choice is made at once when phase
      // returns to 1.
      if ((this.phase == 1) && (this.objectPhases[paramInt2] > 1000))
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
      if (this.phase == 1)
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
      if ((this.phase == 1) && (this.objectStates[paramInt2] > 300))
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
      if ((this.phase == 1) && (this.objectPhases[paramInt2] > 3000))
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
      if ((this.phase == 1) && (this.objectStates[paramInt2] > 100))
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
      if ((this.phase == 1) && (this.hitCounts[paramInt2] > 3000))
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
  
  private final void advanceFrame(int paramInt1, int paramInt2)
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
   * Same pattern as updateAttack with advanceFrame animation, a single shot per volley and a 9000
   * reward.
   */
  private final void updateSecondBoss(int paramInt1, int paramInt2)
  {
    // The state-6 check stops the reward from repeating while that state is current. The object is
    // then switched off and left in state 7, which no case handles.
    if ((this.health[paramInt2] <= 0) && (this.states[paramInt2] != 6))
    {
      this.states[paramInt2] = 6;
      
      stopMusic(1);
      playMusic(3);
      this.score2 += 9000;
      this.bridgeStep += 9000;
      this.phase = 4;
      this.objectActive[paramInt2] = false;
      this.active[paramInt2] = false;
      this.states[paramInt2] = 7;
      
      return;
    }
    advanceFrame(paramInt1, paramInt2);
    switch (this.states[paramInt2])
    {
    case 0: 
      if (!this.objectActive[paramInt2])
      {
        this.objectActive[paramInt2] = true;
        this.boostActive = true;
        this.delayA = 1000;
        this.delayB = 1000;
        this.activeImage = this.bossBattleImage;
        this.animFrame = 0;
      }
      slideToZ(paramInt1, paramInt2, -11800, 12288, 1);
      
      break;
    case 1: 
      steerTowardTargetX(paramInt1, paramInt2, 2000, 7000, -7000);
      
      this.objectPhases[paramInt2] += paramInt1;
      if ((this.phase == 1) && (this.objectPhases[paramInt2] > 1000))
      {
        // Above 2^30 enters state 4 with frame 31, the first frame of advanceFrame's forward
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
      if (this.phase == 1)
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
      if ((this.phase == 1) && (this.objectStates[paramInt2] > 300))
      {
        Vector3D localVector3D2 = new Vector3D(this.playerPos.getX() - (this.objectPositions[paramInt2].getX() + 0), this.playerPos.getY() - (this.objectPositions[paramInt2].getY() + 0), this.playerPos.getZ() - (this.objectPositions[paramInt2].getZ() + 0));
        
        localVector3D2.unit();
        spawnEnemyShot(this.objectPositions[paramInt2].getX() + 0, this.objectPositions[paramInt2].getY() + 0, this.objectPositions[paramInt2].getZ() + 0, localVector3D2);
        
        this.objectStates[paramInt2] = 0;
      }
      this.objectPhases[paramInt2] += paramInt1;
      if ((this.phase == 1) && (this.objectPhases[paramInt2] > 3000))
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
      this.phase = 4;
      
      return;
    }
    switch (this.states[paramInt2])
    {
    case 0: 
      if (!this.objectActive[paramInt2])
      {
        this.objectActive[paramInt2] = true;
        this.boostActive = true;
        this.delayA = 1000;
        this.delayB = 1000;
        this.activeImage = this.bossBattleImage;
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
      if ((this.phase == 1) && (this.objectStates[paramInt2] > 1000))
      {
        Vector3D localVector3D2 = new Vector3D(this.playerPos.getX() - (this.objectPositions[paramInt2].getX() + 0), this.playerPos.getY() - (this.objectPositions[paramInt2].getY() + 0), this.playerPos.getZ() - (this.objectPositions[paramInt2].getZ() - 3000));
        
        localVector3D2.unit();
        spawnEnemyShot(this.objectPositions[paramInt2].getX() + 0, this.objectPositions[paramInt2].getY() + 0, this.objectPositions[paramInt2].getZ() - 3000, localVector3D2);
        
        this.objectStates[paramInt2] = 0;
      }
      this.objectPhases[paramInt2] += paramInt1;
      if ((this.phase != 1) || (this.objectPhases[paramInt2] <= 2000)) {
        break;
      }
      this.objectPhases[paramInt2] = 0;
      // The ratio truncates toward zero, so z equals 28672 only while cameraDistance is within 17
      // of 18000. Only in that band does the timed effect and spark fire. The timer is reset
      // before this check, so a missed window waits another 2000.
      if (this.objectPositions[paramInt2].getZ() != 28672) {
        break;
      }
      spawnEffect(this.objectPositions[paramInt2].getX(), this.objectPositions[paramInt2].getY(), this.objectPositions[paramInt2].getZ());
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
  
  private final void animateSpecial(int paramInt1, int paramInt2)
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
}
