import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
        implements Runnable, CommandListener {
    public int counter;
    /**
     * volatile, so a write from one thread is seen by others without locking.
     */
    public volatile boolean running;
    public Hashtable textureCache,  actionTableCache;
    public boolean musicEnabled;
    public int campaignLevel;
    public int levelSelection;
    public boolean initialized;
    public MIDlet midlet;
    public int cameraAngle,  attempts,  hitCount,  animPhase,  cameraZ,  cameraTimer,  bgY,  boostTimer,  bonus,  combo,  menuSelection;
    public AffineTrans cameraTransform;
    public int countdown,  elapsedTicks,  combo4;
    public String levelName;
    public String[] bodyPages;
    public int linesPerPage;
    public Image backgroundImage2;
    public int pageStartLine,  ammoCount,  currentLine,  bulletCount;
    public String footer;
    public int comboCount,  pageCount;
    public Image admiralPortrait,  carnagePortrait;
    public int bonusCounter,  titleOffset,  titleStep,  currentState,  activeSubState,  actionTimer,  displayedItem,  phaseCount;
    public boolean bonusActive;
    public Image skyGradientImage,  cloudImage,  enemyImage,  enemyImage1,  enemyImage2,  bonusLevelImage,  mascotImage;
    public int animFrame,  stateCode,  demoTimer;
    public Image bannerImage2;
    public int hudOffsetY,  hudBaseY;
    public boolean boostActive;
    public int boostLevel,  animFrame2,  cameraDistance;
    public Vector3D playerPos;
    public int activePickups,  endIndex,  objectCount;
    public int[] objectTypes;
    public Vector3D[] objectPositions;
    public boolean[] objectActive;
    public boolean[] active;
    public int bridgeStep,  depthOffset,  activeBackground;
    public Vector3D cameraPosition2;
    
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
        for (int idx = this.activePickups; idx < objectCount; ++idx) {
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
                        updateEnemyB(dt, idx);
                        break;
                    case 10:
                        updateEnemyA(dt, idx);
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
                       updateEnemyF(dt, idx);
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
                        updateEnemyE(dt, idx);
                        break;
                    case 19:
                       updateEnemyD(dt, idx);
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
                        updateEnemyC(dt, idx);
                        break;
                    case 25:
                        updateSecondBoss(dt, idx);
                        break;
                    case 26:
                        this.updateAttack(dt, idx);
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
  private final void updateState(int dt) {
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
            // After 2000 the state waits for activeBackground 7 or 10. It then stops the camera,
            // sets player z to 2688 and clears keys before state 3.
            this.animFrame += dt;
            if( this.animFrame > 2000 ) {
                if( this.activeBackground == 7 || this.activeBackground == 10 ) {
                    this.stateCode = 3;
                    this.animFrame = 0;
                    this.cameraDistance = 0;
                    this.playerPos.setZ(2400 + 288);
                    this.mascotImage = null;
                    this.clearKeys();
                }
            } else {
                this.mascotImage = this.enemyImage1;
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
                this.mascotImage = this.enemyImage2;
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
                this.mascotImage = this.enemyImage2;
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
        if (this.isStateWarning()) {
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
            if (this.activeBackground == 7 || this.activeBackground == 10) {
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
    private final boolean isStateDone() {
        return this.combo4 == 4;
    }

    private final boolean isStateActive() {
        return this.combo4 == 1;
    }

    private final boolean isStateWaiting() {
        return this.combo4 == 2;
    }

    private final boolean isStateWarning() {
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
        this.elapsedTicks = 0;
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
        this.elapsedTicks = 0;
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
        this.elapsedTicks = 0;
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
                if ((this.elapsedTicks += dt) >= 60) {
                    this.countdown += this.elapsedTicks / 60;
                    if (this.countdown >= 30) {
                        this.combo4 = 1;
                        this.countdown = 30;
                    }

                    // Keeps only the remainder, 10 in the example above, so slow frames lose no
                    // time.
                    this.elapsedTicks -= this.elapsedTicks / 60 * 60;
                }
                break;
            case 2:
                if ((this.elapsedTicks += dt) >= 60) {
                    this.countdown -= this.elapsedTicks / 60;
                    if (this.countdown <= 10) {
                        this.combo4 = 3;
                        this.countdown = 10;
                    }

                    this.elapsedTicks -= this.elapsedTicks / 60 * 60;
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
        if (this.isStateWarning()) {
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
            if (this.activeBackground == 7 || this.activeBackground == 10) {
                if (this.comboCount < this.pageCount) {
                    this.pageStartLine += this.linesPerPage;
                    ++this.comboCount;
                    this.footer = new StringBuffer().append(this.comboCount).append("\\").append(this.pageCount).toString();
                    this.ammoCount = 0;
                    this.bulletCount = 0;
                    this.currentLine = this.pageStartLine;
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
            if (this.activeBackground == 8 || this.activeBackground == 11) {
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
}
