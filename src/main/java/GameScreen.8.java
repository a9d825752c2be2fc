import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Enemy update routines. Each takes dt in milliseconds and a slot index i into the parallel
 * per-object arrays.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   public int score;
   public volatile boolean running;
   public Graphics3D graphics3D;
   public Hashtable resources;
   public int campaignLevel;
   public Player[] sounds;
   public int countdown;
   public int heroY;
   public int comboCount4;
   public int linesPerPage;
   public int boostTimer;
   public int ammoCount;
   public int currentLine;
   public int bulletCount;
   public int enemyFireMode;
   public Vector3D playerPos;
   public int score2;
   /**
    * These arrays are indexed by object slot and must all share one length. Angles use 4096 per
    * full turn.
    */
   public int[] objectRadii;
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
   public int bridgeIndex;
   public int bridgeStep;
   public int depthOffset;

   private final void updateChaser(int dt, int i) {
      // The kill check runs before the state switch, so a destroyed object does not move on the
      // frame it dies. The death effect and the explosion spawn at the same point.
      if (this.health[i] <= 0) {
         this.objectActive[i] = true;
         this.active[i] = false;
         this.score2 += 900;
         this.bridgeStep += 150;
         this.spawnDeathEffect(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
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
               // objectPhases keeps accumulating while enemyFireMode is not 1. If the mode
               // switches to 1, a shot fires on the next frame and the timer restarts.
               this.objectPhases[i] += dt;
               if (this.enemyFireMode == 1 && this.objectPhases[i] > 1000) {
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
         this.spawnDeathEffect(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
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
               // The object fires every 1500 ms while enemyFireMode is 1, and keeps following its
               // route in between.
               if (this.enemyFireMode == 1 && this.objectStates[i] > 1500) {
                  Vector3D dir = new Vector3D(this.playerPos.getX() - (this.objectPositions[i].getX() + 0), this.playerPos.getY() - (this.objectPositions[i].getY() + 0), this.playerPos.getZ() - (this.objectPositions[i].getZ() + 0));
                  dir.unit();
                  this.spawnEnemyShot(this.objectPositions[i].getX() + 0, this.objectPositions[i].getY() + 0, this.objectPositions[i].getZ() + 0, dir);
                  this.objectStates[i] = 0;
               }
               // hitCounts was reset to 0 when slideToZ entered this state, so the route starts
               // from its first waypoint.
               this.approachTarget(dt, i, new Vector3D(StageConfig.routeB[this.hitCounts[i]][0], StageConfig.routeB[this.hitCounts[i]][1], this.depthOffset - 1), StageConfig.routeB.length, 2, 12000);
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
         this.spawnDeathEffect(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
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
               if (this.enemyFireMode == 1 && this.objectStates[i] > 1500) {
                  Vector3D dir = new Vector3D(this.playerPos.getX() - (this.objectPositions[i].getX() + 0), this.playerPos.getY() - (this.objectPositions[i].getY() + 0), this.playerPos.getZ() - (this.objectPositions[i].getZ() + 0));
                  dir.unit();
                  this.spawnEnemyShot(this.objectPositions[i].getX() + 0, this.objectPositions[i].getY() + 0, this.objectPositions[i].getZ() + 0, dir);
                  this.objectStates[i] = 0;
               }
               this.approachTarget(dt, i, new Vector3D(StageConfig.routeA[this.hitCounts[i]][0], StageConfig.routeA[this.hitCounts[i]][1], this.depthOffset - 1), StageConfig.routeA.length, 2, 12000);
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
         this.spawnDeathEffect(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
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
         this.spawnDeathEffect(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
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
         this.spawnDeathEffect(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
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
         this.spawnDeathEffect(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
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
         this.spawnDeathEffect(this.objectPositions[i].getX(), this.objectPositions[i].getY(), this.objectPositions[i].getZ());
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
         if (this.objectPositions[i].getX() > maxX) {
            this.objectPositions[i].setX(maxX);
         }
      } else {
         if (this.playerPos.getX() - this.objectPositions[i].getX() < step) {
            this.objectPositions[i].setX(this.playerPos.getX());
         } else {
            this.objectPositions[i].setX(this.objectPositions[i].getX() + step);
         }
         if (this.objectPositions[i].getX() < minX) {
            this.objectPositions[i].setX(minX);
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
         if (this.objectPositions[i].getX() > maxX) {
            this.objectPositions[i].setX(maxX);
         }
      } else {
         if (this.playerPos.getX() - this.objectPositions[i].getX() < step) {
            this.objectPositions[i].setX(this.playerPos.getX());
         } else {
            this.objectPositions[i].setX(this.objectPositions[i].getX() + step);
         }
         if (this.objectPositions[i].getX() < minX) {
            this.objectPositions[i].setX(minX);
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
         // hitCounts doubles as the waypoint index that callers read from routeA or routeB. Once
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
}
